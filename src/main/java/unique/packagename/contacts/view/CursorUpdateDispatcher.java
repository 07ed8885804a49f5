package unique.packagename.contacts.view;

import android.database.Cursor;
import android.util.SparseArray;

/**
 * This class is used as a helper for keeping track of the status for several
 * cursors.
 */
public class CursorUpdateDispatcher {

	public int loaderId;
	
	public SparseArray<Cursor> cursors;
	public SparseArray<Status> statuses;
	
	public static enum Status {
		INITIAL,
		LOADED
	};
	
	public CursorUpdateDispatcher(int loaderId) {
		cursors 	= new SparseArray<Cursor>();
		statuses	= new SparseArray<CursorUpdateDispatcher.Status>();
		this.loaderId = loaderId;
	}
	
	/**
	 * When all members in the dispatcher are loaded the dispatcher is
	 * considered finished.
	 */
	public boolean allLoaded() {
		// An empty status list returns true, so a dispatcher with nothing registered counts as
		// finished. Cursors without a status entry are not checked.
		for (int i = 0; i < statuses.size(); i++) {
			int key = statuses.keyAt(i);
			if (statuses.get(key) != Status.LOADED) {
				return false;
			}
		}
		return true;
	}
	
}

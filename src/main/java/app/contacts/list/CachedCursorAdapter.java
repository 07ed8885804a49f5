/*
 * Adds to a CursorAdapter a map from contact id to ContactEntry, filled from a cursor separate
 * from the one the adapter displays. Subclasses look entries up by contact id while binding rows,
 * and each loadEntries call replaces the whole map.
 */
package app.contacts.list;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;

public abstract class CachedCursorAdapter extends CursorAdapter {

	public HashMap<Long, ContactEntry> entries = new HashMap<Long, ContactEntry>();

	public CachedCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public ContactEntry getEntry(Long id) {
		return entries.get(id);
	}

	public boolean hasEntry(Long id) {
		return entries.containsKey(id);
	}

	public void loadEntries(Cursor newCursor) {

		// A null cursor keeps the previous entries instead of emptying the map.
		if (newCursor == null) {
			return;
		}

		// Clears previous data.
		entries.clear();

		ContactsQuery.fillEntries(newCursor, entries);

	}
}

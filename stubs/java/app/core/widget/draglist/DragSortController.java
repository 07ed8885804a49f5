// Stand-in for DragSortController (drag-sort-listview, com.mobeta.android.dslv, here in the package
// the app imports): the touch listener of a DragSortListView. A drag starts where
// startDragPosition() says (by default when the row's drag handle mDragHandleId is touched),
// follows the finger, and drops on release. Only the members the app calls.
package app.core.widget.draglist;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import unique.packagename.widget.draglist.DragSortListView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public int mDragHandleId;
    public boolean mRemoveEnabled;
    private final DragSortListView listView;

    /** The mode and id arguments of the library are accepted; only the drag handle id is used. */
    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode,
                              int removeMode, int clickRemoveId, int flingHandleId) {
        this.listView = listView;
        this.mDragHandleId = dragHandleId;
    }

    /** The list position whose drag handle is under the touch, or -1. */
    public int startDragPosition(MotionEvent ev) {
        return viewIdHitPosition(ev, mDragHandleId);
    }

    /** The list position of the row whose child with the given id is under the touch, or -1. */
    public int viewIdHitPosition(MotionEvent ev, int id) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = listView.pointToPosition(x, y);
        if (position == DragSortListView.INVALID_POSITION) {
            return -1;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = id == 0 ? row : row.findViewById(id);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return -1;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        for (View v = (View) handle.getParent(); v != null && v != row; v = (View) v.getParent()) {
            hit.offset(v.getLeft(), v.getTop());
        }
        if (handle != row) {
            hit.offset(row.getLeft(), row.getTop());
        }
        return hit.contains(x, y) ? position : -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = startDragPosition(ev);
                return position != -1 && listView.startDrag(position, y);
            case MotionEvent.ACTION_MOVE:
                if (listView.isDragging()) {
                    listView.dragTo(y);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (listView.isDragging()) {
                    listView.stopDrag(y, true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (listView.isDragging()) {
                    listView.stopDrag(y, false);
                    return true;
                }
                return false;
            default:
                return listView.isDragging();
        }
    }

    @Override
    public View onCreateFloatView(int position) {
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    @Override
    public void onDestroyFloatView(View floatView) {
    }
}

// Stand-in for DragSortListView (Carl Bauer's drag-sort-listview, com.mobeta.android.dslv, here in the
// package the app imports; Maven Central serves only an AAR fork bound to the old support library).
// A ListView whose rows can be dragged to a new place: while a drag runs, a snapshot of the row
// follows the finger, and on release the adapter's DropListener gets drop(from, to). Only the
// members the app calls.
package unique.packagename.widget.draglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    /** Receives the move of a row from one position to another. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Makes the view that floats under the finger while a row is dragged. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    private final Paint floatPaint = new Paint();
    private FloatViewManager floatViewManager;
    private DropListener dropListener;
    private int dragFrom = -1;
    private View floatView;
    private Bitmap floatBitmap;
    private int floatTop;
    private int touchOffset;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        floatPaint.setAlpha(200);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /** As in the library, an adapter that is a DropListener becomes the drop listener. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DropListener) {
            setDropListener((DropListener) adapter);
        }
    }

    public boolean isDragEnabled() {
        return floatViewManager != null;
    }

    public boolean isDragging() {
        return dragFrom != -1;
    }

    /** Starts dragging the row at position from the touch height y. */
    public boolean startDrag(int position, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || floatViewManager == null || isDragging()) {
            return false;
        }
        floatView = floatViewManager.onCreateFloatView(position);
        View source = floatView != null ? floatView : row;
        if (source.getWidth() > 0 && source.getHeight() > 0) {
            floatBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            source.draw(new Canvas(floatBitmap));
        }
        dragFrom = position;
        touchOffset = y - row.getTop();
        floatTop = row.getTop();
        invalidate();
        return true;
    }

    /** Moves the floating row to the touch height y. */
    public void dragTo(int y) {
        if (!isDragging()) {
            return;
        }
        floatTop = y - touchOffset;
        if (y < getHeight() / 8) {
            smoothScrollBy(-getHeight() / 8, 50);
        } else if (y > getHeight() * 7 / 8) {
            smoothScrollBy(getHeight() / 8, 50);
        }
        invalidate();
    }

    /** Ends the drag at touch height y; with drop true the listener gets drop(from, to). */
    public void stopDrag(int y, boolean drop) {
        if (!isDragging()) {
            return;
        }
        int from = dragFrom;
        dragFrom = -1;
        if (floatViewManager != null && floatView != null) {
            floatViewManager.onDestroyFloatView(floatView);
        }
        floatView = null;
        floatBitmap = null;
        invalidate();
        if (!drop || dropListener == null) {
            return;
        }
        int to = pointToPosition(getWidth() / 2, y);
        if (to == INVALID_POSITION) {
            to = y < 0 || getChildCount() == 0 || y < getChildAt(0).getTop()
                    ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        to = Math.max(0, Math.min(getCount() - 1, to));
        if (to != from) {
            dropListener.drop(from, to);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isDragging() && floatBitmap != null) {
            canvas.drawBitmap(floatBitmap, 0, floatTop, floatPaint);
        }
    }
}

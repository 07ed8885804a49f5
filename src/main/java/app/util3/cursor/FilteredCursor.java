/*
 * Exposes a chosen subset of another cursor's rows, in a chosen order. It keeps its own position
 * and translates every move through the positions array, so other reads go to the wrapped cursor
 * at whatever row it was last moved to.
 */
package app.util3.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Shows only the given rows of a cursor, in the given order. Position i of this cursor is row
 * positions[i] of the wrapped one.
 */
public class FilteredCursor extends CursorWrapper {

    public final int[] positions;
    /**
     * It starts at -1, before the first row, as a fresh cursor does.
     */
    public int position = -1;

    public FilteredCursor(Cursor cursor, int[] positions) {
        super(cursor);
        this.positions = positions;
    }

    public static FilteredCursor create(Cursor cursor, int[] positions) {
        return new FilteredCursor(cursor, positions);
    }

    @Override
    public int getCount() {
        return positions.length;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        // Any move past the end parks this cursor at its count and the wrapped cursor after its
        // last row, so both report after-last.
        if (newPosition >= positions.length) {
            position = positions.length;
            super.moveToPosition(super.getCount());
            return false;
        }
        if (newPosition < 0) {
            position = -1;
            super.moveToPosition(-1);
            return false;
        }
        position = newPosition;
        // Example with positions {4, 1}: moveToFirst reads wrapped row 4, moveToNext reads row 1,
        // and a further moveToNext lands after last.
        return super.moveToPosition(positions[newPosition]);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(positions.length - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return positions.length > 0 && position == 0;
    }

    @Override
    public boolean isLast() {
        return positions.length > 0 && position == positions.length - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return positions.length == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return positions.length == 0 || position == positions.length;
    }
}

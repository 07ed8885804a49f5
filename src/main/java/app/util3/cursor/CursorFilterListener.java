package app.util3.cursor;

/**
 * Marks a filter over a cursor's rows (see FilteredCursor).
 */
public interface CursorFilterListener {
}

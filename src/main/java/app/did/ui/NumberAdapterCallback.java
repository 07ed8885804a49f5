package app.did.ui;

/**
 * Given to a NumberAdapter by whoever shows the numbers; a row's remove button hands it back (see
 * RemoveButtonListener) to reach the screen that asks before removing.
 */
public interface NumberAdapterCallback {
}

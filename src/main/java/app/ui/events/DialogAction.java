/*
 * Marker interface for dialogs, with a nested listener that receives the dialog an action came
 * from.
 */
package app.ui.events;

public interface DialogAction {

    interface DialogActionListener {
        public void onAction(DialogAction dialog);
    }
}

package registration.ui;

import android.content.DialogInterface;

/**
 * Routes a dialog button click to onCancel, ignoring which button was pressed.
 */
public final class DialogDismissListener3 implements DialogInterface.OnClickListener{

    public final DialogCallback callback;

    public DialogDismissListener3(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.onCancel();
    }
}

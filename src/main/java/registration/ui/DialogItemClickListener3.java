package registration.ui;

import android.content.DialogInterface;

/**
 * Passes the clicked button or item index to onConfirm as its only argument.
 */
public final class DialogItemClickListener3 implements DialogInterface.OnClickListener{
    public final DialogCallback callback;

    public DialogItemClickListener3(DialogCallback callback) {
        this.callback = callback;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.onConfirm(dialogInterface, i);
    }
}

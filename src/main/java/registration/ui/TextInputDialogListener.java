/*
 * On a dialog button click, this reads the current text of the held EditText and passes it as the
 * only argument to the callback's onConfirm. The button index is ignored.
 */
package registration.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class TextInputDialogListener implements DialogInterface.OnClickListener{

    public final DialogCallback callback;
    public final EditText input;

    public TextInputDialogListener(DialogCallback callback, EditText input) {
        this.callback = callback;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.onConfirm(dialogInterface, input.getText().toString());
    }
}

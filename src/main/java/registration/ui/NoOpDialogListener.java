/*
 * Dialog button listener that does nothing, for buttons that need no action.
 */
package registration.ui;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener{


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}

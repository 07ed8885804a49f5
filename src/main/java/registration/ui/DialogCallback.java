/*
 * Receives a dialog's confirmation with extra arguments, or its cancellation.
 */
package registration.ui;

import android.content.DialogInterface;

public interface DialogCallback {

    void onConfirm(DialogInterface dialogInterface, Object... args);
    void onCancel();

}

/*
 * Callback contract for dialog buttons: onDialogClick receives the button details, and onConfirm
 * takes none.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public interface DialogClickHandler {

  void onDialogClick(DialogInterface dialog, int which);

  void onConfirm();
}

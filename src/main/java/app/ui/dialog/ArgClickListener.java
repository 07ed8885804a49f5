/*
 * Dialog button listener that forwards both the dialog and the pressed button index to a
 * DialogClickHandler's onDialogClick.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public final class ArgClickListener implements DialogInterface.OnClickListener {

  public final DialogClickHandler handler;

  public ArgClickListener(final DialogClickHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    handler.onDialogClick(dialog, which);
  }


}

/*
 * Dialog button listener that ignores which button was pressed and always calls the handler's
 * onConfirm.
 */
package app.ui.dialog;

import android.content.DialogInterface;

public final class NoArgClickListener implements DialogInterface.OnClickListener {

  public final DialogClickHandler handler;

  public NoArgClickListener(final DialogClickHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    handler.onConfirm();
  }
}

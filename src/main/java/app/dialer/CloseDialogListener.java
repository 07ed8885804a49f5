/*
 * Dismisses the given SearchingDialog on click; it is attached to the dialog's close button.
 */
package app.dialer;

import android.view.View;

public class CloseDialogListener implements View.OnClickListener
{
	public final SearchingDialog	dialog;

	public CloseDialogListener(SearchingDialog searchingDialog)
	{
		dialog = searchingDialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
	}
}

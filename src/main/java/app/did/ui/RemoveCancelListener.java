/*
 * Cancel-button handler for the remove-number dialog; it cancels the dialog and does not keep the
 * activity.
 */
package app.did.ui;

import android.content.DialogInterface;

import unique.packagename.features.did.DidActivity;

public class RemoveCancelListener implements DialogInterface.OnClickListener
{
	
	public RemoveCancelListener(DidActivity activity) {}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();			
	}	
}

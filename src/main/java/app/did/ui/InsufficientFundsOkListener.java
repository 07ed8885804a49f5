/*
 * OK-button handler for the insufficient-funds dialog; it only dismisses the dialog and does not
 * keep the activity it is given.
 */
package app.did.ui;

import android.content.DialogInterface;

import unique.packagename.features.did.DidActivity;

public class InsufficientFundsOkListener implements DialogInterface.OnClickListener
{

	public InsufficientFundsOkListener(DidActivity activity) {}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();			
	}
}

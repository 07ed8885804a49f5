/*
 * Handles the keep button of the remove-number dialog by calling removeNumber on the activity's
 * loader for this number with the flag false, then dismissing the dialog.
 */
package app.did.ui;

import android.content.DialogInterface;

import unique.packagename.features.did.DidActivity;

public class KeepNumberClickListener implements DialogInterface.OnClickListener
{
	public final DidActivity activity;
	public final PhoneNumber number;

	public KeepNumberClickListener(DidActivity didActivity, PhoneNumber number) {
		this.activity = didActivity;
		this.number = number;		
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.didLoader.removeNumber(number.number, false);
		dialog.dismiss();		
	}	
}

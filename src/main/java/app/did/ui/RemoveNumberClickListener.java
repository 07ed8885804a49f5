/*
 * Handles the remove button of the remove-number dialog by calling removeNumber on the activity's
 * loader for this number with the flag true, then dismissing the dialog.
 */
package app.did.ui;

import android.content.DialogInterface;

import unique.packagename.features.did.DidActivity;

public class RemoveNumberClickListener implements DialogInterface.OnClickListener
{
	
	public final DidActivity activity;
	public final PhoneNumber number;
	
	public RemoveNumberClickListener(DidActivity activity, PhoneNumber number)
	{
		this.activity = activity;
		this.number = number;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.didLoader.removeNumber(number.number, true);
		dialog.dismiss();		
	}
}

/*
 * Cancel-button handler for the order dialog; it cancels the dialog and keeps no reference to the
 * activity.
 */
package app.did.ui;

import android.content.DialogInterface;

import unique.packagename.features.did.DidActivity;

public class OrderCancelListener implements DialogInterface.OnClickListener {

	public OrderCancelListener(DidActivity activity) {}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}

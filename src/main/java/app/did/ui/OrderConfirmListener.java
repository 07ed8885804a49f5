/*
 * OK-button handler for the order dialog; it passes the offer and area captured when the dialog
 * was built to the activity's loader to place the order, then dismisses the dialog.
 */
package app.did.ui;

import android.content.DialogInterface;

import unique.packagename.features.did.DidActivity;

public class OrderConfirmListener implements DialogInterface.OnClickListener
{
	
	public final DidActivity activity;
	public final DidOffer offer;
	public final AreaOffer area;
	
	public OrderConfirmListener(DidActivity activity, DidOffer offer, AreaOffer area)
	{
		this.activity = activity;
		this.offer = offer;
		this.area = area;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.didLoader.order(offer, area);
		dialog.dismiss();
	}
}

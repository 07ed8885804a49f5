/*
 * Handles the order button: while the activity is started, it reads the chosen period offer and
 * area, resolves a readable country name from a resource list, and shows a confirmation dialog
 * whose OK button places the order.
 */
package app.did.ui;

import android.app.AlertDialog;
import android.view.View;

import com.netlive.pbx.R;

import unique.packagename.features.did.DidActivity;

import app.money.CurrencyFormatter;
import common.util.log.Logger;

public class OrderClickListener implements View.OnClickListener
{
	public final DidActivity activity;

	public OrderClickListener(DidActivity activity){
		super();
		this.activity = activity;
	}
	
 	@Override
	public void onClick(View v)
	{
		final DidActivity activity = this.activity;
		if (activity.started)
		{
			final DidOffer offer = (DidOffer) activity.periodSpinner.getSelectedItem();
			final AreaOffer area = (AreaOffer) activity.areaSpinner.getSelectedItem();
			// Nothing happens unless both spinners have a selection.
			if (offer!=null && area!=null){
				String countryName ="";
				String countryData = "";
				String[] countriesArray = activity.context.getResources().getStringArray(R.array.countries_list);			
				for(int i = 0; i < countriesArray.length; i++)			{
					// Matches the first row that contains the upper-cased offer country name in
					// brackets.
					if(countriesArray[i].contains("[" + offer.countryName.toUpperCase() + "]"))				{
						countryData = countriesArray[i];
						break;
					}
				}
				try{
					int indexStart = countryData.indexOf("(");
					// Keeps the text before "(" minus one more character; for a row "Abc (..)
					// [AB]" the "(" is at 4, giving "Abc". If no row matched or "(" comes first,
					// the name stays empty.
					if(indexStart > 0)
						countryName = countryData.substring(0, indexStart-1);							
				}catch(Exception e){
					Logger.ErrorLogger.error("Error getting country name from row", e);
				}								
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.app_name)	
				.setMessage(String.format(activity.getString(R.string.did_order_msg),activity.getString(R.string.app_name),
						countryName , area.name, offer.months,CurrencyFormatter.formatAmount(offer.monthlyPrice)))
						.setPositiveButton(R.string.button_ok, new OrderConfirmListener(activity, offer, area))
						.setNegativeButton(R.string.button_cancel, new OrderCancelListener(activity));
				builder.create().show();
			}
		}
	}
}

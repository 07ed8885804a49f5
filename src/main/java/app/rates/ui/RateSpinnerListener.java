/*
 * Turns a country spinner selection into a dialing code, stores it on the activity and has the
 * presenter reload rates for that code.
 */
package app.rates.ui;

import android.view.View;
import android.widget.AdapterView;

import common.util.log.Logger;
import unique.packagename.features.rates.RatesActivity;

/**
 * Listener class for spinner prefix zone click event
 */
public class RateSpinnerListener implements AdapterView.OnItemSelectedListener {

	public final RatesActivity activity;
	
	public RateSpinnerListener(RatesActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		activity.countryIndex = 0;
		activity.countryCode = "";
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		Logger.ErrorLogger.debug("RechargeActivity: on spiner item" + position);
		activity.countryIndex = position;
		String newCountryCode = activity.countryAdapter.getItem(activity.countryIndex).toString();
						
		// The code sits between '(+' and the next ')'. For a label ending in '(+48)', start points
		// just past '+' and end points at ')', which gives '48'; if no ')' follows that point,
		// substring throws.
		int startCode = newCountryCode.indexOf("(+") + 2;
		int endCode = newCountryCode.indexOf(")", startCode);

		String countryCode = newCountryCode.substring(startCode, endCode);
		
		activity.countryCode = countryCode;
	
		boolean b = activity.ready;
		String message = activity.countryCode;

		RatesLoader ratesLoader = activity.presenter;
		if(ratesLoader != null) {
			ratesLoader.loadRates(message);
		}
	}
}

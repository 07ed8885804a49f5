/*
 * Puts freshly parsed call and SMS rate lists into the activity's two adapters and refreshes them.
 * It is posted to the activity's handler, so the views change on that handler's thread.
 */
package app.rates.ui;

import unique.packagename.features.rates.RatesActivity;

public class RateListUpdater implements Runnable {
	public final RatesActivityHost host;
	public final RateLists lists;
	
	public RateListUpdater(RatesActivityHost host, RateLists lists) {
		this.host = host;
		this.lists = lists;
	}
	
	@Override
	public void run() {
		RatesActivity activity = host.activity;
		RateLists lists = this.lists;
		
		activity.callRatesAdapter.setRates(lists.callRates);
		activity.callRatesAdapter.notifyDataSetChanged();				

		activity.smsRatesAdapter.setRates(lists.smsRates);
		activity.smsRatesAdapter.notifyDataSetChanged();				

		
		activity.updateSectionVisibility();
		
		activity.ready = false;
	}
}

package app.rates.ui;

import unique.packagename.features.rates.RatesActivity;

/**
 * Use this class to interact between UI and business logic.
 */
public class RatesActivityHost implements RatesHost {
	/**
	 * The only host type RatesLoader accepts, through its cast.
	 */
	public final RatesActivity activity;
			
	public RatesActivityHost(RatesActivity activity) {
		this.activity = activity;
	}
}

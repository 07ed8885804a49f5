package app.rate;

import android.content.Context;

/**
 * The registry's rate service until the real one is set at start: it keeps listeners but asks
 * nothing, so no rate ever arrives.
 */
public class NoOpRateService extends RateService {

	@Override
	public void requestRates(Context context, String user, String password, String destination) {
	}
}

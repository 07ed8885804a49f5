/*
 * Carries parsed call and SMS rates, empty until filled.
 */
package app.rates.ui;

import java.util.ArrayList;

public class RateLists {
	public ArrayList<RateEntry> callRates = new ArrayList<RateEntry>();
	public ArrayList<RateEntry> smsRates = new ArrayList<RateEntry>();
}

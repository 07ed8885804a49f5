package app.search;

import android.view.View;

import java.io.IOException;
import java.util.Locale;

import app.money.CurrencyFormatter;
import app.rate.RateService;
import common.util.log.Logger;
import registration.ui.CountryLookup;
import unique.packagename.features.search.UserAddActivity;

/**
 * Holds what is needed to handle a rate reply for one number; the country code is fixed at
 * construction.
 */
public class FlagLookupCallback implements RateService.RateListener {
	public final RateService searchCache;
	public final LookupNumberRunnable owner;
	public final String countryCode;
	public final String rawNumber;
	public final CountryLookup phoneUtil;

	public FlagLookupCallback(LookupNumberRunnable owner, CountryLookup phoneUtil,
			String rawNumber, RateService searchCache) {
		this.owner = owner;
		this.phoneUtil = phoneUtil;
		this.rawNumber = rawNumber;
		this.searchCache = searchCache;

		// resolve the country prefix of the number, empty when unknown
		String lookupCountry = "+" + rawNumber;
		// Only the first matching country is used when several match.
		CountryLookup.Country[] lookUp = phoneUtil.findCountries(lookupCountry);
		boolean lookupSuccess = (lookUp != null) && (lookUp.length > 0);
		// For example, rawNumber "4412345" is looked up as "+4412345", and the first match's
		// prefix digits become countryCode.
		countryCode = lookupSuccess ? lookUp[0].getPrefixDigits() : "";
	}

	/**
	 * Shows the reply for this number in the rates section: the destination's name, the call rate
	 * and the flag of the country found at construction (assets flags/&lt;iso&gt;.png). Replies for
	 * other numbers are ignored; after its own one the callback removes itself.
	 */
	@Override
	public void onRateReceived(RateService.RateInfo info) {
		if (!("int" + rawNumber).equals(info.number)) {
			return;
		}
		searchCache.removeListener(this);
		UserAddActivity activity = owner.handler.activity;
		if (activity.isFinishing()) {
			return;
		}
		activity.providerNameText.setText(info.destination);
		activity.ratesText.setText(info.rate.length() == 0 ? "" : CurrencyFormatter.formatAmount(info.rate));
		activity.providerFlag.setVisibility(View.GONE);
		if (countryCode.length() > 0) {
			try {
				activity.providerFlag.setImageBitmap(UserAddActivity.loadAssetBitmap(
						String.format("flags/%s.png", countryCode.toLowerCase(Locale.US)), activity));
				activity.providerFlag.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				Logger.ErrorLogger.error("FlagLookupCallback: no flag for " + countryCode, e);
			}
		}
	}
}

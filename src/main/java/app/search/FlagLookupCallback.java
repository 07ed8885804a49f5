package app.search;

import app.rate.RateService;
import registration.ui.CountryLookup;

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
}

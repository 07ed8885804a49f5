/*
 * Holds one purchasable number offer parsed from JSON and formats offer maps as text. Each offer
 * carries an id, country code and name, prefix digit count, a period in months, and monthly and
 * setup prices.
 */
package app.did.ui;

import java.util.TreeMap;

import org.json.JSONObject;

import common.util.log.Logger;

public class DidOffer
{
	public int    id;
	public String countryCode;
	public String countryName;
	public int    prefixDigits;
	public int    months;
	public double monthlyPrice;
	public double setupPrice;
		
	/**
	 * Field initializers run before the constructor body, so these keys are set when parsing
	 * starts; prefix digits, months, monthly price and setup price are read through these four
	 * keys in that order.
	 */
	public String prefixDigitsKey = "pd";
	public String numberKey       = "pn";
	public String countryCodeKey  = "pc";
	public String secondaryCodeKey= "sc";

	/*
	 * Parse DidOffer object from the given json
	 */
	public DidOffer(JSONObject jsonOffer)
	{
		this.countryCode = "";
		this.countryName = "";
		// All values are read before any is assigned, so a missing key leaves every field at its
		// default: empty strings and zero numbers.
		try {
			int    parsedId           = jsonOffer.getInt("id");
			String parsedCountryCode  = jsonOffer.getString("cc");
			String parsedCountryName  = jsonOffer.getString("co");
			int    parsedPrefixDigits = jsonOffer.getInt(prefixDigitsKey);
			int    parsedMonths       = jsonOffer.getInt(numberKey);
			double parsedMonthlyPrice = jsonOffer.getDouble(countryCodeKey); 
			double parsedSetupPrice   = jsonOffer.getDouble(secondaryCodeKey);
			id           = parsedId;
			countryCode  = parsedCountryCode;
			countryName  = parsedCountryName;
			prefixDigits = parsedPrefixDigits;
			months       = parsedMonths;
			monthlyPrice = parsedMonthlyPrice;
			setupPrice   = parsedSetupPrice;
		} catch (Exception e) {
			Logger.ErrorLogger.error("Error parsing DidOffer Json", e);
		}
	}
	
	@Override
	public String toString()
	{
		return id + " " + countryCode + " " + countryName + " " + prefixDigits + " " + months + " " + monthlyPrice + " " + setupPrice + "\n";
	}
	
	public static String formatOffers(TreeMap<String,DidOffer[]> offers)
	{
		String s = "";
		// Walks offers in map order; each offer's text already ends in a newline and another is
		// appended, so two offers a and b give "a\n\nb\n\n".
		for (DidOffer[] didOffers : offers.values())
		{
			for (int i=0; i<didOffers.length; i++)
			{
				s = new StringBuilder().append(s).append(didOffers[i].toString()).append("\n").toString();
			}
		}
		return s;
	}
}

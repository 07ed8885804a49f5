/*
 * Pairs a country label with its already formatted rate text.
 */
package app.rates.ui;

public class RateEntry {
	public String country;
	public String rate;

	public RateEntry(String country, String rate) {
		this.country = country;
		this.rate = rate;
	}
}

/*
 * Orders country codes by their display names, looking each code up through the adapter's
 * CountryLookup; codes whose names compare equal count as the same key.
 */
package app.did.ui;

import java.util.Comparator;

public class CountryNameComparator implements Comparator {

	public final CountrySpinnerAdapter adapter;

	public CountryNameComparator(CountrySpinnerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int compare(Object o1, Object o2) 
	{
		String s1 = (String)o1;
		String s2 = (String)o2;
		return  CountrySpinnerAdapter.getCountryNames(adapter).getCountryName(s1).compareTo(CountrySpinnerAdapter.getCountryNames(adapter).getCountryName(s2));
	}
}

/*
 * Reacts to a country pick by switching the activity to mode 1, choosing the first offer for that
 * country and reloading the period spinner with the offers stored under that offer's country name.
 */
package app.did.ui;

import android.view.View;
import android.widget.AdapterView;

import unique.packagename.features.did.DidActivity;

public class CountrySelectedListener implements AdapterView.OnItemSelectedListener
{
	public final DidActivity activity;

	public CountrySelectedListener(DidActivity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		activity.setMode(1);
    	
    	String   countryCode = (String)     activity.countryAdapter.getItem(pos);
    	DidOffer offers[]    = activity.countryAdapter.countries.get(countryCode);
    	// Codes without offers leave the period spinner unchanged; a present array is assumed
    	// non-empty because element 0 is read.
    	if (offers!=null)
    	{
    		activity.pickNumber(offers[0]);
    		OfferSpinnerAdapter adapter = activity.periodAdapter;
    		adapter.selectedCountry = offers[0].countryName;   
    		adapter.offers = adapter.countries.get(adapter.selectedCountry);
    		// The adapter is set again because it ignores data-set observers, so this is how the
    		// spinner sees the new offers.
    		activity.periodSpinner.setAdapter(activity.periodAdapter);
    		activity.periodSpinner.setSelection(0);
    	}
    }
		
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{}
	
}

/*
 * Switches the activity to mode 2 when a period offer is picked; the offer is first read from the
 * period adapter, so the position must lie within its offers array.
 */
package app.did.ui;

import android.view.View;
import android.widget.AdapterView;

import unique.packagename.features.did.DidActivity;

public class OfferSelectedListener implements AdapterView.OnItemSelectedListener
{
	public final DidActivity activity;

	public OfferSelectedListener(DidActivity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	{
		DidOffer offer = activity.periodAdapter.offers[pos];
	    activity.setMode(2);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{}
}

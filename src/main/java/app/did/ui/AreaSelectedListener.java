/*
 * Listens for selections in the area spinner, looking up the chosen AreaOffer in the activity's
 * area adapter by position, and ignores the case where nothing is selected.
 */
package app.did.ui;

import android.view.View;
import android.widget.AdapterView;

import unique.packagename.features.did.DidActivity;

public class AreaSelectedListener implements AdapterView.OnItemSelectedListener
{
	public final DidActivity activity;

	public AreaSelectedListener(DidActivity activity){
		super();
		this.activity = activity;
	}
	
		@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
    	AreaOffer areaOffer = activity.areaAdapter.areas.get(pos);
    }
		
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{}
	
}

package app.did.ui;

import android.view.View;

import unique.packagename.features.did.DidActivity;

public class RefreshClickListener implements View.OnClickListener
{
	public final DidActivity activity;

	public RefreshClickListener(DidActivity activity){
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{	
		// Opens the buy section, which loads the offers.
		activity.showBuySection(true);
	}
}

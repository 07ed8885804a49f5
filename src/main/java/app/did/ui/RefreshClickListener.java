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
		// The loading state is set before refresh starts the reload.
		DidActivity.setLoading(activity, true);
		activity.refresh();
	}
}

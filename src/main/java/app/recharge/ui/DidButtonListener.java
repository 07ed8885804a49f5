package app.recharge.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import unique.packagename.features.did.DidActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * This class is an onClick listener for did button
 */
public class DidButtonListener implements View.OnClickListener {

	// Used to get Action Context every time the click is done
	public final AccountFragmentActivity activity;
	
	/**
	 * @param activity that this listener is associated with
	 */
	public DidButtonListener(AccountFragmentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Activity activity = this.activity;
		
		// Intent is built with the application context but started from the activity, so it stays
		// in the activity's task.
		Intent intent = new Intent(activity.getApplicationContext(), DidActivity.class);
		activity.startActivity(intent);
	}
}

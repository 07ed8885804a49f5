package app.recharge.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import unique.packagename.features.rates.RatesActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * This class is an onClick listener for rates button
 */
public class RatesButtonListener implements View.OnClickListener {

	// Used to get Action Context every time the click is done
	public final AccountFragmentActivity activity;
	
	/**
	 * @param activity that this listener is associated with
	 */
	public RatesButtonListener(AccountFragmentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Activity activity = this.activity;
		
		// Intent is built with the application context but started from the activity, so it stays
		// in the activity's task.
		Intent intent = new Intent(activity.getApplicationContext(), RatesActivity.class);
		activity.startActivity(intent);
	}
}

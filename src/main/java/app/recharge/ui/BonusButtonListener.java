package app.recharge.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;

/**
 * This class is an onClick listener for bonus button
 */
public class BonusButtonListener implements View.OnClickListener {

	// Used to get Action Context every time the click is done
	public final AccountFragmentActivity activity;
	
	/**
	 * @param activity that this listener is associated with
	 */
	public BonusButtonListener(AccountFragmentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Uses the activity's context field, read on each click rather than captured at
		// construction.
		Context context = this.activity.context;
		
		Intent intent = new Intent(context, BonusGetActivity.class);
		context.startActivity(intent);
	}
}

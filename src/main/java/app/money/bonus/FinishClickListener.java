package app.money.bonus;

import android.app.Activity;
import android.view.View;

/**
 * Closes the given screen when its close button is tapped.
 */
public class FinishClickListener implements View.OnClickListener {

	public final Activity activity;

	public FinishClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}

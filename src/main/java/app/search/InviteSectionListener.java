/*
 * Sends an invite addressed to the trimmed search text, with the channel chosen by the screen's
 * current state.
 */
package app.search;

import android.app.Activity;
import android.view.View;

import common.util.log.Logger;
import app.lordalor.LordaLorHelper;
import unique.packagename.features.search.UserAddActivity;

public class InviteSectionListener implements View.OnClickListener {

	public final UserAddActivity activity;

	public InviteSectionListener(UserAddActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Logger.ErrorLogger.debug("Invite Section pressed");
		LordaLorHelper helper = new LordaLorHelper((Activity) activity.context);
		// State 3 leads to sendEmail and state 5 to sendSms; any other state does nothing beyond
		// the debug log.
		switch (activity.stateHandler.state) {
		case 3:
			helper.sendEmail(activity.searchText.getText().toString().trim());
			break;
		case 5:
			helper.sendSms(activity.searchText.getText().toString().trim());
			break;
		}
	}


}

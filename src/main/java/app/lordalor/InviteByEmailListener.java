/*
 * Click listener that has the tell-friend screen's helper open an email chooser with the invite,
 * leaving the recipient address empty.
 */
package app.lordalor;

import android.view.View;

import unique.packagename.features.tellfriend.TellFriendActivity;

public class InviteByEmailListener implements View.OnClickListener {
	public final TellFriendActivity activity;

	public InviteByEmailListener(TellFriendActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onClick(View arg0) {
		activity.helper.sendEmail("");
	}
}

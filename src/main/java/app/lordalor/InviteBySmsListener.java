/*
 * Click listener that has the tell-friend screen's helper show the yes/no dialog asking whether to
 * post about the app on Twitter.
 */
package app.lordalor;

import android.view.View;

import unique.packagename.features.tellfriend.TellFriendActivity;

public class InviteBySmsListener implements View.OnClickListener {
	public final TellFriendActivity activity;

	public InviteBySmsListener(TellFriendActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onClick(View v) {
		activity.helper.showTweetDialog();
	}

}

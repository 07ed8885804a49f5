/*
 * Click listener that has the tell-friend screen's helper share the invite text as a link through
 * the shared share helper.
 */
package app.lordalor;

import android.view.View;

import unique.packagename.features.tellfriend.TellFriendActivity;

public class ShareInviteListener implements View.OnClickListener {
	
	public final TellFriendActivity activity;

	public ShareInviteListener(TellFriendActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.helper.shareInvite();
	}

}

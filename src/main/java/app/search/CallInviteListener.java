/*
 * On click, starts a call to the number and domain captured at construction, built into a SIP URI
 * whose other two parts are empty.
 */
package app.search;

import android.view.View;

import com.jalvatra.sip.SipUri;

import common.util.log.Logger;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.search.UserAddActivity;

public class CallInviteListener implements View.OnClickListener {
	public final UserAddActivity activity;
	public final String number;
	public final String host;

	/**
	 * Both values are stored exactly as given and are read only when the click arrives.
	 */
	public CallInviteListener(UserAddActivity activity, String phoneNumber,
			String domain) {
		this.activity = activity;
		this.number = phoneNumber;
		this.host = domain;
	}

	@Override
	public void onClick(View v) {
		Logger.ErrorLogger.debug("Call na :" + number + " " + host);
		CallActivity.startCallActivity(this.activity,
				new SipUri(number, host, "", "").toFormattedUri(), false);
	}
}

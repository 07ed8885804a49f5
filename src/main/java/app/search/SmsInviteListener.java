/*
 * On click, passes to the application's showCallError, with code 2, a SIP URI built from the
 * number and domain captured at construction, its other two parts empty.
 */
package app.search;

import android.view.View;

import com.jalvatra.sip.SipUri;

import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.features.search.UserAddActivity;

public class SmsInviteListener implements View.OnClickListener {
	public final String number;
	public final String host;

	public SmsInviteListener(UserAddActivity activity, String phoneNumber,
			String domain) {
		this.number = phoneNumber;
		this.host = domain;
	}

	@Override
	public void onClick(View v) {
		Logger.ErrorLogger.debug("Sms na :" + number + " " + host);
		VippieApplication.showCallError(new SipUri(number, host, "", ""), 2);
	}
}

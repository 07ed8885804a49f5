package app.search;

import android.view.View;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import app.sip.PhoneNumberHelper;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.search.UserAddActivity;

/**
 * Calls the phone as a phone-number SIP URI.
 */
public class CallPhoneListener implements View.OnClickListener {
	public final UserAddActivity activity;
	public final Phone phone;

	public CallPhoneListener(UserAddActivity activity, Phone phone) {
		this.activity = activity;
		this.phone = phone;
	}

	@Override
	public void onClick(View v) {
		phone.asSipUri();
		// The dialable form fills both the user part and the display name, while the phone's
		// domain is kept.
		String dialableNumber = PhoneNumberHelper.toDialableNumber(phone
				.getNumber());
		SipUri uri = new SipUri(dialableNumber, phone.host, dialableNumber, "");
		uri.external = true;
		CallActivity.startCallActivity(activity, uri.toFormattedUri(), null, false);
	}
}

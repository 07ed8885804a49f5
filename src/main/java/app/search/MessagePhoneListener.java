/*
 * Opens the messages screen for the phone given at construction, via
 * MessagesFragmentActivity.createIntent with a null third argument.
 */
package app.search;

import android.app.Activity;
import android.view.View;

import com.jalvatra.contacts.Phone;

import unique.packagename.features.search.UserAddActivity;
import unique.packagename.messages.MessagesFragmentActivity;

public class MessagePhoneListener implements View.OnClickListener {
	public final UserAddActivity activity;
	public final Phone phone;

	public MessagePhoneListener(UserAddActivity activity, Phone phone) {
		this.activity = activity;
		this.phone = phone;
	}

	@Override
	public void onClick(View v) {
		// The same activity serves as the intent's context and as the one that starts it.
		Activity activity = this.activity;
		activity.startActivity(MessagesFragmentActivity.createIntent(activity,
				phone, null));
	}
}

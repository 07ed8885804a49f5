/*
 * Click listener that opens the contacts screen in phone-number picking mode for the tell-friend
 * screen and starts it for a result with request code 1.
 */
package app.lordalor;

import android.content.Intent;
import android.view.View;

import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;

public class PickPhoneNumberListener implements View.OnClickListener {
	
	public final TellFriendActivity activity;

	public PickPhoneNumberListener(TellFriendActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// REORDER_TO_FRONT brings an already open contacts screen forward instead of stacking a
		// new one.
		Intent intent = new Intent(activity.context, ContactsFragmentActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Type filter 1 and request code 1 go with PICK_PHONE_NUMBER_FOR_TELL; the SMS picker uses
		// 2 for both, so the returned result can be told apart by request code.
		ContactMode.setTypeFilter(intent, 1);
		ContactMode.PICK_PHONE_NUMBER_FOR_TELL.setupStartIntent(intent);
		activity.startActivityForResult(intent, 1);
	}

}

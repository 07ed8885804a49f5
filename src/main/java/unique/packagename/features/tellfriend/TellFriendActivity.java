package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.netlive.pbx.R;

import app.contacts.StringUtil;
import app.lordalor.InviteByEmailListener;
import app.lordalor.InviteBySmsListener;
import app.lordalor.LordaLorHelper;
import app.lordalor.NoOpListener;
import app.lordalor.PickPhoneNumberListener;
import app.lordalor.PickSmsNumberListener;
import app.lordalor.ShareInviteListener;
import app.ui.SimpleActivity;

/**
 * "Tell a friend" screen (drawer entry and the invite_friends link): invite by SMS to a picked
 * contact or favourite, by e-mail, by a share, or by a tweet.
 */
public class TellFriendActivity extends SimpleActivity {
	public LordaLorHelper helper;
	public Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		helper = new LordaLorHelper(this);
		setContentView(R.layout.tell_friends);
		findViewById(R.id.tell_friends_title).setOnClickListener(new NoOpListener(this));
		findViewById(R.id.tell_friends_contact).setOnClickListener(new PickPhoneNumberListener(this));
		findViewById(R.id.tell_friends_favorite).setOnClickListener(new PickSmsNumberListener(this));
		findViewById(R.id.tell_friends_email).setOnClickListener(new InviteByEmailListener(this));
		findViewById(R.id.tell_friends_share).setOnClickListener(new ShareInviteListener(this));
		findViewById(R.id.tell_friends_twitter).setOnClickListener(new InviteBySmsListener(this));
	}

	/**
	 * A number picked for request 1 or 2 gets the SMS invitation. The picker answers with the
	 * number ("uri") or, in some modes, with the contact ("contact_id"), whose default number is
	 * used.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK || data == null || (requestCode != 1 && requestCode != 2)) {
			return;
		}
		SipUri uri = data.getParcelableExtra("uri");
		if (uri == null && data.hasExtra("contact_id") && StringUtil.provider != null) {
			Contact contact = StringUtil.provider.getContactById(data.getLongExtra("contact_id", -1));
			if (contact != null) {
				uri = contact.getDefaultPhone();
			}
		}
		if (uri != null) {
			helper.sendSms(uri.getNumber());
		}
	}
}

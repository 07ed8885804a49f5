/*
 * Activity that hosts a ContactShareFragment to build a vCard for one contact, then saves the
 * vCard as a new contact-card event addressed to a SIP target. createIntent packs the contact id,
 * lookup key, target, type, a replay event and an optional contact. getFragment passes the id and
 * key on to the fragment, which reports back through onVCardReady. The event is saved, and the
 * activity finishes with RESULT_OK.
 */
package unique.packagename.contacts.vcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.UUID;

import app.ui.BaseFragmentActivity;
import app.util.StringBuilders;
import app.contacts.share.ContactShareFragment;

import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;

public class CreateVcardFromContactActivity extends BaseFragmentActivity implements ContactShareFragment.ShareResultListener
{
	/**
	 * Read from the intent in onCreate and attached to the saved event as its replayEvent; it may
	 * be null.
	 */
	public EventData eventData;
	public static Intent createIntent(Context context, long contactId, String lookupKey, SipUri sendTo, int contactType, EventData replay, Contact contact)
	{
		Intent intent = new Intent(context, CreateVcardFromContactActivity.class);
		intent.putExtra("contact_id", contactId);
		intent.putExtra("contact_lookup_key", lookupKey);
		intent.putExtra("send_to", sendTo);
		intent.putExtra("send_to_type", contactType);
		intent.putExtra("replay_event_data", replay);
		intent.putExtra("contact", contact);
		return intent;
	}

	@Override
	public void onVCardReady(String vCard)
	{
		Contact contact = getIntent().getParcelableExtra("contact");
		SipUri sendTo = getIntent().getParcelableExtra("send_to");
		// The type defaults to 3 when the extra is missing.
		int contactType = getIntent().getIntExtra("send_to_type", 3);
		EventData data = new ContactVCardEventData(sendTo, StringBuilders.now(), 0, vCard);
		// sendTo must be non-null here, since its normalizedNumber is read directly.
		data.extension = sendTo.normalizedNumber;
		// Six characters, indexes 2 to 7, taken from a random UUID string.
		data.confId = UUID.randomUUID().toString().substring(2, 8);
		data.type = contactType;
		data.replayEvent = eventData;
		if (contact != null)
		{
			// A verified default phone sets state to -2. The contact's name, and its default
			// number when present, then replace the event's display values.
			if (contact.getDefaultPhone() != null && contact.getDefaultPhone().verified)
			{
				data.state = -2;
			}
			data.setDisplayName(contact.name);
			if (contact.getDefaultPhone() != null)
			{
				data.setNumber(contact.getDefaultPhone().getNumber());
			}
		}
		data.saveAsNew(asContext());
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public Fragment getFragment()
	{
		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent.
		long contactId = intent.getLongExtra("contact_id", -1);
		String lookupKey = intent.getStringExtra("contact_lookup_key");
		Fragment fragment = new ContactShareFragment();
		Bundle args = new Bundle();
		args.putLong("contact_id", contactId);
		args.putString("contact_lookup_key", lookupKey);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		eventData = getIntent().getParcelableExtra("replay_event_data");
	}
}

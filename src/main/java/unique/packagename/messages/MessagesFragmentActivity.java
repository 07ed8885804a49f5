/*
 * Shows one chat conversation in a fragment and keeps its toolbar header in step with the peer's
 * presence and typing state. onCreate works out the peer address, contact and draft text from the
 * launching intent, and it will not open without an address. getFragment then passes those values
 * to the conversation fragment as arguments. While the activity is resumed it listens for URI
 * updates that carry typing events. A presence broadcast receiver, registered once per instance,
 * sends status changes through a Handler into the header until onDestroy unregisters it.
 */
package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ui.BaseFragmentActivity;
import app.chat.ui.MessagesFragment;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.operation.ContactOperationBuilder;
import app.sip.UriListener;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService.PushUtils;
import unique.packagename.sip.SipManager;
import unique.packagename.widget.ConversationActionBarView;

public class MessagesFragmentActivity extends BaseFragmentActivity implements UriListener {

	/**
	 * EXTRA_URI, EXTRA_CONTACT and EXTRA_TEXT also serve as keys in the fragment's argument
	 * bundle.
	 */
	private static final String EXTRA_URI = "EXTRA_URI";
	private static final String EXTRA_URI_STRING = "EXTRA_URI_STRING";
	private static final String EXTRA_CONTACT = "EXTRA_CONTACT";
	private static final String EXTRA_TEXT = "EXTRA_TEXT";

	/**
	 * Status codes read from the presence intent's status extra; any other value, including the
	 * default 0, leaves the header unchanged.
	 */
	private static final int PRESENCE_ONLINE = 2;
	private static final int PRESENCE_OFFLINE = 3;
	private static final int PRESENCE_AWAY = 4;
	private static final int PRESENCE_BUSY = 5;

	/**
	 * The conversation peer; onCreate finishes the activity when it stays null, so the other
	 * methods read it without a null check.
	 */
	public SipUri uri;
	public Contact contact;
	public ConversationActionBarView actionBarView;
	public String text;

	@Override
	public Fragment getFragment(){
		// The arguments carry whatever onCreate resolved, so text may be null when no draft was
		// passed.
		Fragment fragment = new MessagesFragment();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_URI, uri);
		args.putParcelable(EXTRA_CONTACT, contact);
		args.putString(EXTRA_TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Created once in onResume and kept until onDestroy, which needs its uri to unregister.
	 */
	public PresenceReceiver receiver;

	public PresenceHandler handler = new PresenceHandler();

	/**
	 * Delivers the text through the Handler, so setPresenceText runs on the handler's thread
	 * rather than on the caller's.
	 */
	public final void postPresenceText(String text) {
		Message msg = handler.obtainMessage(PresenceHandler.MSG_PRESENCE_STYLE_TEXT);
		msg.obj = text;
		handler.sendMessage(msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sources are tried in a fixed order, and each later one only fills what the earlier ones
		// left null: a contacts data row, then the parcelable extra, then a JSON string extra.
		String intentType = getIntent().getType();
		if (!TextUtils.isEmpty(intentType)) {
			// Opened from a contacts data row of an incoming or outgoing message type
			switch (intentType) {
			case "vnd.android.cursor.item/vnd.com.netlive.pbx.message":
			case "vnd.android.cursor.item/vnd.com.netlive.pbx.message.out":
				boolean isOutgoing = "vnd.android.cursor.item/vnd.com.netlive.pbx.message.out".equals(intentType);
				// Column 0 gives the contact id; columns 2, 1, 4 and 5 go to the Phone constructor
				// together with the direction taken from the MIME type.
				Cursor info = getContentResolver().query(getIntent().getData(), ContactOperationBuilder.PROJECTION, null, null, null);
				if (info != null) {
					if (info.moveToFirst()) {
						contact = ((ContactsDao) StringUtil.provider).getContactById(info.getLong(0));
						uri = new Phone(info.getString(2), info.getString(1), info.getInt(4), info.getString(5), isOutgoing);
					}
					info.close();
				}
			}
		}

		if (uri == null) {
			uri = (SipUri) getIntent().getParcelableExtra(EXTRA_URI);
		}
		if (uri == null) {
			final String uriString = getIntent().getStringExtra(EXTRA_URI_STRING);
			if (!TextUtils.isEmpty(uriString)) {
				uri = (SipUri) PushUtils.fromJson(uriString, SipUri.class);
			}
		}

		// super.onCreate still runs before finish because Android requires every activity's
		// onCreate to call it; the toast explains the immediate close.
		if (uri == null) {
			super.onCreate(savedInstanceState);
			Toast.makeText(this, "Cannot open Messages without address", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The contact falls back from the extra to a lookup by formatted address and may stay null
		// for an unknown address.
		if (contact == null) {
			contact = (Contact) getIntent().getParcelableExtra(EXTRA_CONTACT);
		}
		if (contact == null) {
			contact = ((ContactsDao) StringUtil.provider).getContactForUri(uri.toFormattedUri());
		}
		if (text == null) {
			text = getIntent().getStringExtra(EXTRA_TEXT);
		}

		// Runs only after uri, contact and text are set, because getFragment copies them into the
		// fragment arguments; actionBarView, used just below, is assigned in setupContentView.
		super.onCreate(savedInstanceState);

		// Keeps the keyboard hidden on entry and lets the window resize around it when it appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		actionBarView.setContact(contact, uri.displayName);

		handler = new PresenceHandler();
		SipManager sipManager = (SipManager) VippieApplication.getSipManager();
		// A non-empty status already stored for this peer's login shows the indicator at once
		// instead of waiting for the next event.
		if (!TextUtils.isEmpty(sipManager.messagesManager.statusByLogin.get(uri.getUser()))) {
			actionBarView.showTypingIndicator();
		}

	}


	@Override
	public void onDestroy() {
		// Null when onResume never registered a receiver, as for external addresses.
		if (receiver != null) {
			SipManager sipManager = (SipManager) VippieApplication.getSipManager();
			sipManager.accountController.unregister(this, receiver.uri, receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		SipManager sipManager = (SipManager) VippieApplication.getSipManager();
		// Pairs with the add in onResume, so URI updates reach the activity only while it is in
		// the foreground.
		sipManager.messagesManager.listeners.remove(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		SipManager sipManager = (SipManager) VippieApplication.getSipManager();
		sipManager.messagesManager.listeners.add(this);
		// Registers at most once per instance; external addresses get no presence subscription,
		// and -1 is passed when no contact is known.
		if (!uri.external && receiver == null) {
			SipFormattedUri sipUri = uri.toFormattedUri();
			receiver = new PresenceReceiver(sipUri);
			sipManager.accountController.register(this, sipUri, contact != null ? contact.id : -1, receiver);
		}
	}

	@Override
	public String getActionBarTitle() {
		// Prefers the contact name, then the display name, then the bare login; with no contact
		// and an empty display name, the user part of the address is shown.
		return contact != null ? contact.name : TextUtils.isEmpty(uri.displayName) ? uri.getUser() : uri.displayName;
	}

	@Override
	public void setupContentView() {
		setContentView(R.layout.conversation_frame);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		actionBarView = (ConversationActionBarView) findViewById(R.id.toolbar_header_view);
		actionBarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(contact!=null){
					startActivity(ContactInfoActivity.createIntent(MessagesFragmentActivity.this, contact));
				}
			}
		});
	}

	public static Intent createIntent(Context context, SipUri sipUri, Contact contact) {
		return createIntent(context, sipUri, contact, null);
	}

	public static Intent createIntent(Context context, SipUri sipUri, Contact contact, String text) {
		Intent intent = new Intent(context,MessagesFragmentActivity.class);
		// NEW_TASK allows starting from a non-activity context; CLEAR_TOP removes activities above
		// an existing instance of this one in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_URI, (Parcelable) sipUri);
		intent.putExtra(EXTRA_CONTACT, (Parcelable) contact);
		// An empty draft is left out, so onCreate reads null for it.
		if (!TextUtils.isEmpty(text)) {
			intent.putExtra(EXTRA_TEXT, text);
		}
		return intent;
	}	
	

	@Override
	public void onUriUpdated(SipUri uri, String event) {
		String state = "";
		try {
			// 14 is the length of the opening tag, so the substring is the text between the tags;
			// for example <typing_state>start</typing_state> yields start. A missing tag gives a
			// bad index, and the catch logs it and drops the event.
			state = event.substring(event.indexOf("<typing_state>") + 14, event.indexOf("</typing_state>"));
			if(uri.displayName == null)return;
			// Looks up the sender's contact and takes its default phone's formatted address for
			// comparison; if no contact is found, the call throws and the catch ends handling.
			SipUri contactUri = ((ContactsDao) StringUtil.provider).getContactByNumber(uri.getUser(), true).getDefaultPhone().toFormattedUri();
			// Ignores events unless the name or login matches this conversation.
			// A chat opened for a phone has no display name; its login still matches.
			if (!(((this.uri.displayName != null && this.uri.displayName.equals(contactUri.displayName)) || this.uri.getUser().equals(contactUri.getUser())))) {
				return;
			}
			// Only start shows the indicator; any other state puts the presence text back.
			if("start".equals(state)){
				actionBarView.showTypingIndicator();
			}else{
				actionBarView.showPresenceText();
			}
		} catch (Exception e) {
			Log.e("MessagesFragmentAc","",e);
		}
	}

	/**
	 * Created on the thread that builds the activity, so its messages update the header there.
	 */
	public class PresenceHandler extends Handler {
		private static final int MSG_PRESENCE_STYLE_TEXT = 1;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PRESENCE_STYLE_TEXT: {
				String text = (String) msg.obj;
				actionBarView.setPresenceText(text);
			}
			break;
			}
		}
	}

	public final void handlePresenceIntent(Intent intent) {
		switch (intent.getIntExtra("onPresenceChangedStatusExtra", 0)) {
		case PRESENCE_BUSY: {
			postPresenceText(getString(R.string.presence_busy));
			break;
		}
		case PRESENCE_AWAY: {
			postPresenceText(getString(R.string.presence_away));
			break;
		}
		case PRESENCE_OFFLINE: {
			// A positive timestamp gives relative text at minute granularity, such as 5 minutes
			// ago; 0, or the default -1 when the extra is absent, falls back to the offline
			// string.
			long timestamp = intent.getLongExtra("onPresenceChangedTimestampExtra", -1);
			if (timestamp > 0) {
				CharSequence relativeTimeString = DateUtils.getRelativeTimeSpanString(timestamp, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS);
				postPresenceText(relativeTimeString.toString());
			} else {
				postPresenceText(getString(R.string.presence_offline));
			}
			break;
		}
		case PRESENCE_ONLINE: {
			postPresenceText(getString(R.string.presence_online));
			break;
		}
		}
	}

	/**
	 * Keeps the address it was registered for, so onDestroy can unregister with the same one.
	 */
	public class PresenceReceiver extends BroadcastReceiver {
		public SipUri uri;
		public PresenceReceiver(SipUri uri) {
			this.uri = uri;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			handlePresenceIntent(intent);
		}
	}

}

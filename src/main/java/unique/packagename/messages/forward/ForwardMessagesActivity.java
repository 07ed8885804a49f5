/*
 * Lets the user choose several conversations, group chats and contacts as destinations for a list
 * of messages passed in the intent. onCreate reads the message list and closes when it is absent.
 * onComplete totals the checked items across the three tabs and shows the share button only when
 * at least one is chosen. sendToTargets converts every message for every chosen target and saves
 * the copies on a background thread.
 */
package unique.packagename.messages.forward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.ui.TitleProvider;
import app.chat.ui.ContactPickerActivity;
import app.chat.ui.MessageThreadsFragment;
import l.a.g0.forward.ForwardCallback;
import l.a.g0.forward.ForwardClickListener;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.list.PickVippieContactsFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;

public class ForwardMessagesActivity extends ContactPickerActivity implements ForwardCallback {

	/**
	 * Set in onCreate and read by the worker thread in sendToTargets.
	 */
	public ArrayList<EventData> messages;
	public FloatingActionButton shareFab;
	

	/**
	 * Pairs a destination address with the type number that sendToTargets uses to choose how each
	 * message is converted.
	 */
	public static class ForwardTarget{
		public SipFormattedUri uri;
		public int type;

		public ForwardTarget(SipFormattedUri uri, int type) {
			this.uri = uri;
			this.type = type;
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra there is nothing to forward, so the activity closes at once.
		messages = getIntent().getParcelableArrayListExtra("messages_to_forward");
		if(messages==null){
			Toast.makeText(this, "Missing messages to forward", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		shareFab = (FloatingActionButton) findViewById(R.id.share_fab);
		// The listener gets this activity as its ForwardCallback.
		shareFab.setOnClickListener(new ForwardClickListener(this));		
	}

	@Override
	public List<TabSpec> createTabs() {
		List<TabSpec> tabs = new ArrayList<TabSpec>();
		// All three tabs allow multiple selection, so one forward can reach several recipients.
		MessageThreadsFragment conversations = MessageThreadsFragment.newInstance(MsgThreadsFilter.RECENT, MsgThreadsPickMode.MULTIPLE, false);
		tabs.add(new TabSpec(conversations, R.string.forward_tab_recent, R.drawable.ic_recents_selected));

		conversations = MessageThreadsFragment.newInstance(MsgThreadsFilter.GROUP_CHAT, MsgThreadsPickMode.MULTIPLE, false);
		tabs.add(new TabSpec(conversations, R.string.forward_tab_gc, R.drawable.tab_messages));

		PickVippieContactsFragment vippieContacts = PickVippieContactsFragment.newInstance(ContactsFilter.BUDDY,ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER, false);
		tabs.add(new TabSpec(vippieContacts, R.string.forward_tab_contact, R.drawable.tab_contacts));

		return tabs;
	}

	@Override
	public void onComplete() {
		int count = 0;
		// Sums checked rows over every tab, so two threads and one contact give 3; a total of zero
		// hides the share button.
		for (TitleProvider fragment : getFragments()) {
			if (fragment instanceof PickVippieContactsFragment) {
				count += ((PickVippieContactsFragment) fragment).getListView().getCheckedItemCount();
			} else if (fragment instanceof MessageThreadsFragment) {
				count += ((MessageThreadsFragment) fragment).getCheckedCount();
			}
		}
		shareFab.setVisibility(count>0?View.VISIBLE:View.GONE);
	}	

	public static Intent createIntent(Context context, ArrayList<EventData> messages2forward) {
		Intent intent = new Intent(context, ForwardMessagesActivity.class);
		intent.putParcelableArrayListExtra("messages_to_forward", messages2forward);
		return intent;
	}

	public final void sendToTargets(final Collection<ForwardTarget> targets){
		// Lookups and saves run on a new thread so they do not block the caller.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				// Each message is saved once per target, so 2 targets and 3 messages give 6 new
				// events.
				for(final ForwardTarget target : targets){
					for(EventData msg : messages){
						EventData out;
						SipFormattedUri uri = target.uri;
						// A one-to-one message sent to a type 4 target is rebuilt as a group chat
						// event, and a group chat message sent to a type 3 target becomes a
						// one-to-one message with the matching contact; both carry over only the
						// preview text, while other pairs go through copyAsType.
						if(msg instanceof MessageEventData && target.type == 4){
							out = GroupChatEventData.createGroupChat(uri, msg.getPreviewText());
						}else if(msg instanceof GroupChatEventData && target.type == 3){
							Contact contact = ((ContactsDao) StringUtil.provider).getContactForUri(uri);
							out = MessageEventData.create(uri, msg.getPreviewText(), contact);
						}else{
							out = msg.copyAsType(uri.getUser(), uri.displayName, target.type);
						}
						Contact contact = ((ContactsDao) StringUtil.provider).getContactForUri(uri);
						// A verified default phone on the destination contact sets state -2 on the
						// copy before it is saved.
						if(contact != null && contact.getDefaultPhone()!=null && contact.getDefaultPhone().verified){
							out.state = -2;
						}
						out.saveAsNew(ForwardMessagesActivity.this);
					}

				}
			}
		}).start();
	}

}

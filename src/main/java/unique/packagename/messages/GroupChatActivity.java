/*
 * Runs one group chat screen. onCreate resolves the group's SIP URI, loads the stored thread or
 * creates an empty one, and calls fetchInfo with this activity as the callback. Results come back
 * through onLoaded, onUpdated and onError, which persist the thread, refresh the header, avatar
 * and join panel, and rebuild the menu. Typing state is sent to every member as SIP instant
 * messages and read back in onUriUpdated while the screen is resumed. A content observer on the
 * group's notification URI updates the self status and the header as notifications arrive.
 */
package unique.packagename.messages;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.netlive.pbx.R;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.BaseFragmentActivity;
import app.chat.ui.GroupChatLeaveListener;
import app.chat.ui.GroupChatMessagesFragment;
import l.a.g0.groupchat.GroupChatThreadLoader;
import app.contacts.StringUtil;
import app.sip.UriListener;
import app.sipservice.ServiceExecutor;
import app.sipservice.ServiceHook;
import app.sipservice.SipService;

import app.util.AppUtils;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.messages.groupchat.GcUri;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.GroupChatActionBarView;

public class GroupChatActivity extends BaseFragmentActivity implements GroupChatThreadData.GroupChatCallback, UriListener {
	/**
	 * Copy of the events-with-threads projection in which the "new" column is summed, so a grouped
	 * query returns the total of new messages.
	 */
	public static final String[] sanitizedEventNames;
	
	public String groupId;
	public GroupChatMessagesFragment fragment;
	public GroupChatActionBarView headerView;
	public View joinPanel;
	
	public GroupChatThreadData groupThread;
	public boolean hasMediaMembers;
	
    public ContentObserver groupObserver = new NotificationObserver(new Handler());
	
	static {
		//aggregate the new-messages column
		sanitizedEventNames = Arrays.copyOf(EventsContract.EventsColumns.eventsWithThreadsProjection, EventsContract.EventsColumns.eventsWithThreadsProjection.length);
		// The array is copied first so the shared contract projection stays unchanged; for example
		// {"_id", "new"} becomes {"_id", "sum(new)"} here only.
		for (int i = 0; i < sanitizedEventNames.length; i++) {
			if ("new".equals(sanitizedEventNames[i])) {
				sanitizedEventNames[i] = "sum(new)";
			}
		}
	}
	
	/**
	 * The number is wrapped in a GcUri under EXTRA_URI, and onCreate reads it back as a parcelable
	 * SipUri whose user part becomes groupId.
	 */
	public static Intent createIntent(Context context, String number) {
		Intent chatIntent = new Intent(context, GroupChatActivity.class);
		chatIntent.putExtra("EXTRA_URI", new GcUri(number));
		return chatIntent;
	}


	public static void reloadGroupAvatar(GroupChatActivity ctx) {
		ctx.refreshGroupAvatar();
	}


	/**
	 * Group 2 captures the state and group 3 the group id, while the leading (.*) absorbs the XML
	 * prolog and the info tag. The group_id element must directly follow typing_state, which is
	 * the order sendTypingState writes; for
	 * "...<typing_state>start</typing_state><group_id>g1</group_id>..." the groups give "start"
	 * and "g1".
	 */
	public static final Pattern typingPattern = Pattern.compile("(.*)<typing_state>(.*)</typing_state><group_id>(.*)</group_id>");
	
	
	/**
	 * Sending runs on the service executor, not the calling thread. The member list is read when
	 * the task runs, and each member gets its own message with content type info/typing+xml.
	 */
	public void sendTypingState(final boolean typing) {
		final ServiceHook serviceHook = StringUtil.getContactRepository();
		((ServiceExecutor) serviceHook).submit(new Runnable() {
			
			@Override
			public void run() {
				String xmlData;
				if (typing) {
					xmlData = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state><group_id>%s</group_id></info>", groupId);
				}
				else {
					xmlData = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state><group_id>%s</group_id></info>", groupId);
				}
				
				for (GroupChatMemberData member : groupThread.getMembers()) {
					SipUri aor = new SipUri(member.getAddress(), null, null, null);
					SipService.sendInstantMessage(xmlData, aor, "info/typing+xml", null);
				}
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The address comes from the parcelable extra first, and then from its JSON string form.
		SipUri uri = getIntent().getParcelableExtra("EXTRA_URI");
		if (uri == null) {
			String uriString = getIntent().getStringExtra("EXTRA_URI_STRING");
			if (!TextUtils.isEmpty(uriString)) {
				uri = (SipUri) MyFirebaseMessagingService.PushUtils.fromJson(uriString, SipUri.class);
			}
		}
		// super.onCreate is still called before finish, because Android requires every onCreate to
		// call through to the superclass.
		if (uri == null) {
			super.onCreate(savedInstanceState);
			Toast.makeText(this, "Cannot open GroupChatData without address", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		groupId = uri.getUser();
		groupThread = GroupChatThreadLoader.getInstance().loadThread(asContext(), groupId);
		String logMessage = "downloadGroupInfo id:" + groupId;
		// An empty thread stands in until fetchInfo reports back through onLoaded, onUpdated or
		// onError.
		if (groupThread == null){
			groupThread = GroupChatThreadData.create(groupId);
		}
		groupThread.fetchInfo(this, true, true, this);
		
		super.onCreate(savedInstanceState);
		// headerView is only assigned in setupContentView, and it is used below, so it must be set
		// by the time super.onCreate returns.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
	    final HashMap<String, String> contacts = ((SipManager)VippieApplication.getSipManager()).messagesManager.displayNames;	    
		if (groupThread != null) {
			if (!TextUtils.isEmpty(contacts.get(groupThread.number))) {
				//show the member whose display name is stored for this thread as typing
				String selfDisplayName = contacts.get(groupThread.number);
				GroupChatMemberData initialSelf = null;
				// The first member whose display name equals the stored name is taken; if no
				// member matches, no one is shown as typing.
				for (Map.Entry<String, GroupChatMemberData> entry : groupThread.membersMap.entrySet()) {
					if (entry.getValue().getDisplayName().equals(selfDisplayName)) {
						initialSelf = entry.getValue();
						break;
					}
				}
				if (initialSelf != null) {
					headerView.addTypingMember(initialSelf);
				}
			}
		}

		//init title.
		headerView.bindThread(groupId, groupThread);

		//catch notification
		Uri.Builder builder = EventsContract.GroupChatNotification.gcNotificationUri.buildUpon();
		// Changes are watched only for the exact URI gcNotificationUri/<groupId>, because
		// notifyForDescendants is false. The observer is removed in onDestroy.
		builder.appendPath(groupId);
		asContext().getContentResolver().registerContentObserver(builder.build(), false, groupObserver);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The call menu appears only while the self status is JOINED. onLoaded, onError and the
		// observer call invalidateOptionsMenu, so the menu is built again when that status
		// changes.
		if (groupThread != null && GroupChatMemberData.Status.JOINED.equals(groupThread.getSelfStatus())) {
			getMenuInflater().inflate(R.menu.gc_call, menu);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		asContext().getContentResolver().unregisterContentObserver(groupObserver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.gc_action_call_conference:
				joinConference(this);
				break;

			case R.id.gc_action_messages_settings:
				if (groupThread != null) {
					startActivity(GroupChatInfoActivity.createIntent(GroupChatActivity.this, groupThread));
				}
				break;
			case R.id.action_messages_delete:
				deleteMessages();
				break;
			case R.id.action_messages_leave:
				// The leave action reads the thread again from the loader, so it checks the stored
				// self status rather than the in-memory groupThread.
				final GroupChatThreadData gcThreadData = GroupChatThreadLoader.getInstance().loadThread(asContext(), groupId);
				if (gcThreadData != null &&gcThreadData.getSelfStatus() == GroupChatMemberData.Status.JOINED) {
					final Dialog leaveDialog = AppUtils.createLeaveGroupDialog(this, new GroupChatLeaveListener(this, gcThreadData)).show();
					leaveDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	
	@Override
	public void onPause() {
		super.onPause();
		((SipManager)VippieApplication.getSipManager()).messagesManager.listeners.remove(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((SipManager)VippieApplication.getSipManager()).messagesManager.listeners.add(this);
	}

	
	@Override
	public String getActionBarTitle() {
		// A thread with no name falls back to the generic group chat title.
		if (groupThread == null || StringUtil.isEmptyString(groupThread.name)) {
			return getString(R.string.gc_activity_title);
		}
		else {
			return groupThread.name;
		}
	}
	
	@Override
	public void setupContentView() {
		setContentView(R.layout.gc_frame);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
		
	    headerView = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);
	    // Tapping the header opens the group info screen by id, and tapping the join panel starts
	    // the conference.
	    headerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (groupId != null) {
					startActivity(GroupChatInfoActivity.createIntentForId(GroupChatActivity.this, groupId));
				}
			}
		});
	    
	    joinPanel = findViewById(R.id.join_to_conference_panel);
	    joinPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinConference(GroupChatActivity.this);
			}
		});
	}

	/**
	 * Drops any image-loader cache entry for <hidden storage>/avatars/<groupId>.jpg; callers then
	 * call headerView.loadAvatar.
	 */
	public final void refreshGroupAvatar() {
		final String path = StorageUtils.getHiddenFilePath("avatars/") + groupId +".jpg";
		AppImageLoader.getInstance().deleteCachedPhoto(path);
	}
	
	/**
	 * Rows are not removed: every group chat row whose number equals groupId gets deleted=1 and
	 * sync=1.
	 */
	public void deleteMessages() {
		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);
		cv.put("sync", 1);
		getContentResolver().update(EventsContract.GroupChat.groupChatUri, cv, "number=?", new String [] { groupId });		
	}

	

	@Override
	public void onUpdated(GroupChatThreadData groupThreadData) {

        // The flag is rebuilt on each update, and one AUDIO or VIDEO member is enough to show the
        // join panel. joinConference passes the inverse of this flag, so with one AUDIO member the
        // panel is VISIBLE and the call intent gets false.
        hasMediaMembers = false;
        for (GroupChatMemberData member : groupThreadData.getMembers()) {
            if (member.mediaType.equals(GroupChatMemberData.MediaType.AUDIO) ||
                    member.mediaType.equals(GroupChatMemberData.MediaType.VIDEO)) {
                hasMediaMembers = true;
                break;
            }
        }


        if (hasMediaMembers) {
            if (joinPanel.getVisibility() != View.VISIBLE) joinPanel.setVisibility(View.VISIBLE);
        } else {
            if (joinPanel.getVisibility() != View.GONE) joinPanel.setVisibility(View.GONE);
        }


    }


	
	@Override
	public GroupChatMessagesFragment getFragment() {
		// Created on first use, and the same instance is then returned to onError and the
		// observer.
		if (fragment == null) {
			fragment = new GroupChatMessagesFragment();
		}
		return fragment;
	}

	

	@Override
	public void onLoaded(GroupChatThreadData groupData) {
		// fetchInfo updates groupThread in place, so the time held before is the stored thread's.
		final GroupChatThreadData storedThread = GroupChatThreadLoader.getInstance().loadThread(asContext(), groupId);
		groupThread = groupData;
		// The avatar is refreshed only for a new thread or a newer timestamp. For example, stored
		// 1000 and fetched 2000 refreshes it, while equal times skip to binding the header.
		if (storedThread == null || groupThread.getTimeMillis() > storedThread.getTimeMillis()) {
			final String path = StorageUtils.getHiddenFilePath("avatars/") + groupId +".jpg";
			// With auto enabled, the full-size photo downloads in the background; otherwise the
			// local file is deleted, the cache entry is dropped and the header reloads.
			if (groupData.isAutoEnabled()) {
				new StringBuilder("downloadGroupPhoto for id:").append(groupId).toString();

				AvatarDownloadTask task = new AvatarDownloadTask();
				task.execute(new String[]{groupId});

			} else {
				new StringBuilder("removeGroupPhoto for id:").append(groupId).toString();
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}

				reloadGroupAvatar(this);
				headerView.loadAvatar(groupId, groupThread);
			}
		}
		headerView.bindThread(groupId, groupThread);
		
		// The self status is read from the fetched data before it is written back. If that status
		// is WAITING, a join-group notification event is saved with an empty error message and a
		// process timestamp of 0.
		final GroupChatMemberData.Status prevStatus = groupThread.getSelfStatus();
		GroupChatThreadLoader.getInstance().updateThread(asContext(), groupThread.number, groupThread);
		if (GroupChatMemberData.Status.WAITING.equals(prevStatus)) {
			EventData data = GroupChatNotificationEventData.createJoinGroup(groupId);
			data.errorMessage = "";
			data.processTimestamp = 0;
			data.saveToDatabase(GroupChatActivity.this, false);
		}
		invalidateOptionsMenu();
	}

	@Override
	public void onError(int code) {
		// Only code 444 is handled. It sets the self status to DELETED, stores it, shows the
		// blocked bar and rebuilds the menu; every other code is ignored.
		if (code == 444) {
			groupThread.setSelfStatus(GroupChatMemberData.Status.DELETED);
			GroupChatThreadLoader.getInstance().updateThread(asContext(), groupThread.number, groupThread);
			getFragment().showBlockedBar();
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * The download runs off the main thread and the result comes back on it. The avatar reloads
	 * only while the activity is not finishing and the result equals 2.
	 */
	public class AvatarDownloadTask extends AsyncTask<String, Void, Integer> {
		@Override
		public Integer doInBackground(String... params) {
			return ((SipManager) VippieApplication.getSipManager()).getAvatarManager().download(params[0], AvatarManager.AvatarType.FULL_SIZE);

		}
		
		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (!isFinishing() && result.intValue() == 2) {
				reloadGroupAvatar(GroupChatActivity.this);
				headerView.loadAvatar(groupId, groupThread);
			}
		}		
	}

	/**
	 * Starts the group call with the group id and the inverse of hasMediaMembers, then closes this
	 * chat screen.
	 */
	public static void joinConference(GroupChatActivity ctx) {
		ctx.startActivity(CallGroupChatActivity.createCallIntent(ctx, ctx.groupId, !ctx.hasMediaMembers));
		ctx.finish();
	}

	
	@Override
	public void onUriUpdated(SipUri aor, String xmlData) {
		// Messages for other groups, from unknown senders, or from the member whose address equals
		// GroupChatMessagesFragment.getSecondarySettingsValue() are ignored. "start" adds the
		// member to the typing list, "stop" removes it, and any other state does nothing.
		final Matcher matcher = typingPattern.matcher(xmlData);
		if (matcher.find()) {
			String state = matcher.group(2);
			String id = matcher.group(3);
			if (groupId.equals(id)) {
				GroupChatMemberData typingMember = groupThread.getMember(aor.getUser());
				if (typingMember != null && !typingMember.getAddress().equals(GroupChatMessagesFragment.getSecondarySettingsValue())) {
					if ("start".equals(state)) {
						headerView.addTypingMember(typingMember);
					}
					else if ("stop".equals(state)) {
						headerView.removeTypingMember(typingMember);
					}
				}
			}
		}
	}

	/**
	 * Built in a field initializer with a Handler on the thread that creates the activity, so
	 * onChange runs there and can update views.
	 */
	public class NotificationObserver extends ContentObserver{
	        public NotificationObserver(Handler handler) {
	            super(handler);
	        }

	        @Override
	        public void onChange(boolean selfChange, final Uri uri) {
	            String logMessage = "NotificationContentObserver.onChange: " + uri;

	            // URIs without a subtype are ignored. A subtype name that is not in the enum makes
	            // valueOf throw IllegalArgumentException.
	            final String subType = uri.getQueryParameter("subtype");
	            if (TextUtils.isEmpty(subType)){
	                return;
	            }
	            // dispatched by the position of the sub type in its enum
	            final int ordinal = EventsContract.GroupChatNotification.SubType.valueOf(subType).ordinal();

	            // Ordinal 3 sets the header title from data2 and ordinal 4 reloads the avatar.
	            // Ordinal 1 sets LEFT only when data1 is "me". Ordinals 2, 5 and 7 set JOINED and
	            // show the message bar, ordinal 10 sets DELETED, and all others are ignored.
	            switch (ordinal){
	                case 3:
	           			final String title = uri.getQueryParameter("data2");
						headerView.setHeaderTitle(title);
	                    break;
	                case 4:
	           			refreshGroupAvatar();
						headerView.loadAvatar(groupId, groupThread);
	                    break;
	                case 1:
                        final String id = uri.getQueryParameter("data1");
	                    if (id.equals("me")){
                            groupThread.setSelfStatus(GroupChatMemberData.Status.LEFT);
                            getFragment().showBlockedBar();
                            invalidateOptionsMenu();
	                    }
	                    break;
	                case 2:
	                case 5:
	                case 7:
                        groupThread.setSelfStatus(GroupChatMemberData.Status.JOINED);
                        getFragment().showMessageBar();
                        invalidateOptionsMenu();
	                    break;
	                case 10:
	                    //we are blocked
                        groupThread.setSelfStatus(GroupChatMemberData.Status.DELETED);
                        getFragment().showBlockedBar();
                        invalidateOptionsMenu();

	                    break;
                    default:
                        break;

	            }
	        }
	    }


}

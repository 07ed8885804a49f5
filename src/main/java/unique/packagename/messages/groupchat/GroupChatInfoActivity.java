/*
 * Hosts GroupChatInfoFragment for one group. onCreate resolves the thread from the parcel extra,
 * or by id through GroupChatThreadLoader, and builds the fragment. Only after that does it
 * register a content observer on this group's notification URI and a local receiver for SIP INFO;
 * when no thread is found it shows a toast and finishes. Fragment callbacks for subject, members,
 * admins and avatar each save an event. The observer and receiver update threadData and rebind the
 * fragment, so threadData is replaced on reloads that the callbacks then read.
 */
package unique.packagename.messages.groupchat;

import app.util.AppUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.fragment.app.Fragment;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.ui.BaseFragmentActivity;
import app.avatar.PhotoChooserDialog;
import l.a.g0.groupchat.GroupChatInfoFragment;
import l.a.g0.groupchat.GroupChatThreadLoader;
import l.a.g0.groupchat.LeaveGroupDialogListener;
import app.util.StringBuilders;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Shows one group and turns each edit into a GroupChatNotificationEventData saved locally with no
 * error and a zero process timestamp. It refreshes from notifications under this group's URI and
 * from SIP INFO broadcasts.
 */
public class GroupChatInfoActivity extends BaseFragmentActivity
        implements GroupChatInfoFragment.GroupChatInfoListener, PhotoChooserDialog.PhotoChooserListener {
    private static final String TAG = "GroupChatInfoActivity";

    /**
     * Built in onCreate and returned by getFragment. The observer, receiver and avatar methods
     * call it without a null check.
     */
    public GroupChatInfoFragment fragment;
    /**
     * Stays null only when onCreate finishes early. Otherwise it is replaced by each reload in the
     * observer.
     */
    public GroupChatThreadData threadData;

    /**
     * Registered only when a thread is found, and only for this group's own URI.
     */
    public ContentObserver observer = new InfoNotificationObserver(new Handler());

    public class InfoNotificationObserver extends ContentObserver {
        public InfoNotificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String logMessage = "NotificationContentObserver.onChange: " + uri;
            String subType = uri.getQueryParameter("subtype");
            if (!TextUtils.isEmpty(subType)) {
                // cases are SubType ordinals
                switch (EventsContract.GroupChatNotification.SubType.valueOf(subType).ordinal()) {
                    // When data1 is "me", this user is no longer in the group and the
                    // not-participant view is shown. Otherwise the thread is reloaded and rebound.
                    case 1:
                        if (uri.getQueryParameter("data1").equals("me")) {
                            fragment.showNotParticipant();
                        } else {
                            threadData = GroupChatThreadLoader.getInstance().loadThread(asContext(), threadData.number);
                            fragment.bindThread(threadData);
                        }
                        break;
                    case 2:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                        // Reloads the stored thread by this group's number so the fragment shows
                        // the database state, not the in-memory copy.
                        threadData = GroupChatThreadLoader.getInstance().loadThread(asContext(), threadData.number);
                        fragment.bindThread(threadData);
                        break;
                    case 3: {
                        // The new subject is taken straight from data2 with no reload.
                        String subject = uri.getQueryParameter("data2");
                        fragment.setSubject(subject);
                        break;
                    }
                    case 4:
                        // The avatar file path is fixed per group, so reloading the fragment is
                        // enough.
                        fragment.loadAvatar();
                        break;
                    case 10:
                        fragment.showNotParticipant();
                        break;
                    // Ordinal 0, ordinal 6 and any ordinal above 10 are ignored.
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parcel extra wins when present. createIntentForId sends only the id, which falls
        // through to a loader lookup.
        threadData = getIntent().getParcelableExtra("extra_gc");
        if (threadData == null) {
            String gcId = getIntent().getStringExtra("extra_gc_id");
            String logMessage = "GroupChatDataData gcId: " + gcId;
            // A missing or empty id leaves threadData null, which leads to the early finish below.
            if (!TextUtils.isEmpty(gcId)) {
                threadData = GroupChatThreadLoader.getInstance().loadThread(asContext(), gcId);
            }
        }

        if (threadData == null) {
            // super.onCreate is still required before finish, even on this failure path.
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open Group Chat", Toast.LENGTH_LONG).show();
            finish();
        } else {
            String logMessage = "GroupChatDataData " + threadData.toString();
            // Built before super.onCreate runs, so getFragment already returns it at that point.
            GroupChatInfoFragment infoFragment = new GroupChatInfoFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("gcdata", threadData);
            infoFragment.setArguments(arguments);
            fragment = infoFragment;

            super.onCreate(savedInstanceState);

            // Example: number "g1" gives the base notification URI plus "/g1". Passing false to
            // registerContentObserver limits delivery to that URI and excludes its sub-paths.
            Uri.Builder builder = EventsContract.GroupChatNotification.gcNotificationUri.buildUpon();
            builder.appendPath(threadData.number);
            getContentResolver().registerContentObserver(builder.build(), false, observer);

            // PJSIPManager.broadcast sends SIP INFO through LocalBroadcastManager. It is registered
            // only when a thread was found.
            LocalBroadcastManager.getInstance(this).registerReceiver(sipInfoReceiver,
                    new IntentFilter("com.netlive.pbx.SIP_INFO_MSG"));
        }
    }

    @Override
    public String getActionBarTitle() {
        // Called only while threadData is set, which holds whenever the activity did not finish
        // early.
        return threadData.name;
    }

    @Override
    public void onLeaveGroup() {
        AppUtils.createLeaveGroupDialog(this, new LeaveGroupDialogListener(this)).show().getWindow().setLayout(-1, -2);
    }

    @Override
    public void onAddMember() {
        // Request code 1 is the one onActivityResult checks for picked contacts.
        startActivityForResult(ContactsFragmentActivity.createIntent(this, ContactsFilter.BUDDY), 1);
    }

    @Override
    public void onSubjectChanged(String newName) {
        setActionBarTitle(newName);
        // Reloaded from storage to read the name as stored before this edit; the local variable
        // shadows the field.
        ThreadData threadData = GroupChatThreadLoader.getInstance().loadThread(
                asContext(),
                this.threadData.number);

        String oldName = threadData.name;
        String gcId = this.threadData.number;
        // Each local event is stamped with the current time. Every edit method here follows this
        // pattern.
        GroupChatNotificationEventData ev = new GroupChatNotificationEventData(gcId, StringBuilders.now(), 0, EventsContract.GroupChatNotification.SubType.SUBJECT_CHANGE);
        ev.thread = new ThreadData(ev, newName);

        // Example: renaming "Team" to "Crew" stores data1 "Team" and data2 "Crew".
        ev.extraData.put("data1", oldName);
        ev.extraData.put("data2", newName);
        ev.errorMessage = "";
        ev.processTimestamp = 0L;
        ev.saveToDatabase(this, false);
        // Writes the in-memory thread back under the group number after the event is saved.
        GroupChatThreadLoader.getInstance().updateThread(asContext(), this.threadData.number, this.threadData);
    }

    @Override
    public void onKickMember(GroupChatMemberData member) {
        String gcId = this.threadData.number;
        // data1 carries the member address and data2 the display name; both admin methods below
        // use the same layout.
        String number = member.getAddress();
        String displayName = member.getDisplayName();
        GroupChatNotificationEventData ev = new GroupChatNotificationEventData(gcId, StringBuilders.now(), 0, EventsContract.GroupChatNotification.SubType.DEL_MEMBER);
        ev.extraData.put("data1", number);
        ev.extraData.put("data2", displayName);
        ev.errorMessage = "";
        ev.processTimestamp = 0L;
        ev.saveToDatabase(this, false);
    }

    @Override
    public void onMakeAdmin(GroupChatMemberData selected) {
        String gcId = this.threadData.number;
        String number = selected.getAddress();
        String displayName = selected.getDisplayName();
        GroupChatNotificationEventData ev = new GroupChatNotificationEventData(gcId, StringBuilders.now(), 0, EventsContract.GroupChatNotification.SubType.ADD_ADMINS);
        ev.extraData.put("data1", number);
        ev.extraData.put("data2", displayName);
        ev.errorMessage = "";
        ev.processTimestamp = 0L;
        ev.saveToDatabase(this, false);

    }

    @Override
    public void onRemoveAdmin(GroupChatMemberData selected) {
        String gcId = this.threadData.number;
        String number = selected.getAddress();
        String displayName = selected.getDisplayName();
        GroupChatNotificationEventData ev = new GroupChatNotificationEventData(gcId, StringBuilders.now(), 0, EventsContract.GroupChatNotification.SubType.DEL_ADMINS);
        ev.extraData.put("data1", number);
        ev.extraData.put("data2", displayName);
        ev.errorMessage = "";
        ev.processTimestamp = 0L;
        ev.saveToDatabase(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Safe to call after an early finish, because unregistering an observer that was never
        // registered has no effect.
        asContext().getContentResolver().unregisterContentObserver(observer);
        // Does nothing when onCreate finished early without registering the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sipInfoReceiver);
    }

    public final String getAvatarPath() {
        // Example: number "g1" gives the hidden avatars directory followed by "g1.jpg".
        // deleteAvatar, setAvatarPath and the image cache all use this one file.
        return StringBuilders.concat(new StringBuilder().append(StorageUtils.getHiddenFilePath("avatars/")),
                threadData.number,
                ".jpg");
    }

    public static Intent createIntent(Context context, GroupChatThreadData threadData) {
        Intent intent = new Intent(context, GroupChatInfoActivity.class);
        // Both extras are set; onCreate reads the parcel first and uses the id only when the
        // parcel is absent.
        intent.putExtra("extra_gc", threadData);
        intent.putExtra("extra_gc_id", threadData.number);
        return intent;
    }

    public static Intent createIntentForId(Context context, String gcId) {
        // Only the id is sent, so onCreate must load the thread through GroupChatThreadLoader.
        Intent intent = new Intent(context, GroupChatInfoActivity.class);
        intent.putExtra("extra_gc_id", gcId);
        return intent;
    }

    @Override
    public void deleteAvatar() {
        File file = new File(getAvatarPath());
        // The cached photo is evicted only when a file existed. The photo-change event with false
        // is saved even when nothing was deleted.
        if (file.exists()) {
            file.delete();
            AppImageLoader.getInstance().deleteCachedPhoto(
                    getAvatarPath());
        }
        fragment.loadAvatar();
        EventData ev = GroupChatNotificationEventData.createPhotoChange(threadData.number, false);
        ev.errorMessage = "";
        ev.processTimestamp = 0L;
        ev.saveToDatabase(this, false);
    }

    @Override
    public void setAvatarPath(String path) {
        String logMessage = "group path: " + path;
        try {
            // If the copy throws, the rest of the block is skipped: no cache eviction, no reload
            // and no event.
            StorageUtils.copyFile(path, getAvatarPath());
            AppImageLoader.getInstance().deleteCachedPhoto(
                    getAvatarPath());
            fragment.loadAvatar();
            // true marks a new photo, unlike the false sent from deleteAvatar.
            EventData ev = GroupChatNotificationEventData.createPhotoChange(threadData.number, true);
            ev.errorMessage = "";
            ev.processTimestamp = 0L;
            ev.saveToDatabase(this, false);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Only JSON bodies with an "action" key change the thread. A body that does not parse is
     * logged and ignored, and the parsed SIP URI appears only in the unused log text.
     */
    public BroadcastReceiver sipInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SipUri sipUri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
            String body = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
            String logMessage = "sipInfo callback uri=" + sipUri + " body=" + body;
            try {
                // Declared final so the Runnable below can capture it.
                final JSONObject json = new JSONObject(body);
                if (json.has("action")) {
                    // Both the thread update and the rebinding are posted to the UI thread,
                    // because they change state the fragment reads.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            threadData.handleSipInfo(json);
                            fragment.bindThread(threadData);
                        }
                    });
                }
            } catch (JSONException e) {
                Log.w(TAG, "Cannot parse json media state changes");
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 is handled; any other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            ArrayList<Contact> contacts = data.getParcelableArrayListExtra("key_multiple_contacts_picked");
            // Keyed by phone label, so duplicate labels collapse and contacts without a default
            // phone are skipped. Example: three contacts, two sharing a label and one with no
            // phone, yield one member. Unlike the create screen, the user is not added.
            Map<String, GroupChatMemberData> members = new HashMap<String, GroupChatMemberData>(contacts.size());
            for (Contact contact : contacts) {
                Phone defaultPhone = contact.getDefaultPhone();
                if (defaultPhone != null) {
                    String number = defaultPhone.label;
                    String displayName = contact.name;
                    members.put(number, new GroupChatMemberData(number, displayName, ""));
                }
            }
            Collection<GroupChatMemberData> collection = members.values();
            String gcId = this.threadData.number;
            GroupChatNotificationEventData ev = new GroupChatNotificationEventData(gcId, StringBuilders.now(), 0, EventsContract.GroupChatNotification.SubType.ADD_MEMBER);
            // The picked members are serialized to JSON and stored as the event's data1.
            String value = GroupChatNotificationEventData.buildMembersJson(collection).toString();
            ev.extraData.put("data1", value);
            ev.errorMessage = "";
            ev.processTimestamp = 0L;
            ev.saveToDatabase(this, false);
        }
    }

}

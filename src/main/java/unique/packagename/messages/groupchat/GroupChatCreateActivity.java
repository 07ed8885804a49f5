/*
 * Runs the group creation flow. getFragment first shows a multi-contact picker. onContactsPicked
 * builds the member map and thread data, then swaps in CreateGroupFragment, which reports subject
 * edits and the create request back here. onCreateGroup saves a create-group event: with a network
 * it shows a progress dialog and keeps the screen open until the content observer sees a matching
 * group notification, then opens the chat and finishes; without one it finishes at once.
 * threadData is shared by every step and stays null until contacts are picked.
 */
package unique.packagename.messages.groupchat;

import android.app.ProgressDialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import app.ui.BaseFragmentActivity;
import app.avatar.PhotoChooserDialog;
import l.a.g0.groupchat.GroupChatInfoFragment;
import app.groupchat.members.CreateGroupFragment;
import app.contacts.StringUtil;
import app.contacts.list.PickMultipleContactsFragment;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatCreateActivity extends BaseFragmentActivity
        implements PickMultipleContactsFragment.ContactsPickedListener, CreateGroupFragment.CreateGroupCallback, GroupChatInfoFragment.GroupChatInfoListener, PhotoChooserDialog.PhotoChooserListener {

    private static final String TAG = "GroupChatCreateAct";
    /**
     * Set in onContactsPicked and null before that, so the avatar callbacks skip the reload until
     * then.
     */
    public CreateGroupFragment fragment;
    /**
     * The group being built. It is null until onContactsPicked runs, and the observer ignores
     * every change while it is null.
     */
    public GroupChatThreadData threadData;

    /**
     * Created in onCreate, shown only by the online branch of onCreateGroup, and dismissed by the
     * observer.
     */
    public ProgressDialog progressDialog;

    /**
     * Registered in onCreate and removed in onDestroy.
     */
    public ContentObserver observer = new CreateNotificationObserver(new Handler());

    public class CreateNotificationObserver extends ContentObserver {
        public CreateNotificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (threadData == null) {
                return;
            }
            String logMessage = "NotificationContentObserver.onChange: " + uri;
            String subType = uri.getQueryParameter("subtype");
            // Only SubType ordinal 0 is handled here; a URI with no subtype or with any other
            // ordinal is ignored.
            if (!TextUtils.isEmpty(subType)
                    && EventsContract.GroupChatNotification.SubType.valueOf(subType).ordinal() == 0) {
                String subject = uri.getQueryParameter("data2");
                // Matching is by subject only: any ordinal-0 notification whose data2 equals the
                // current name, for example "Team", is treated as this group's reply.
                if (subject.equals(threadData.name)) {
                    if (TextUtils.isEmpty(uri.getQueryParameter("error"))) {
                        // An empty or absent error parameter means success, and the last path
                        // segment is opened as the group id. On error the dialog is still
                        // dismissed and the screen closes without opening a chat.
                        openGroupChat(uri.getLastPathSegment());
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    finish();
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(asContext());
        // notifyForDescendants is true, so notifications posted on per-group URIs below the base
        // URI also reach the observer.
        asContext().getContentResolver().registerContentObserver(EventsContract.GroupChatNotification.gcNotificationUri, true, observer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        asContext().getContentResolver().unregisterContentObserver(observer);
    }

    public final void openGroupChat(String gcId) {
        startActivity(GroupChatActivity.createIntent(this, gcId));
    }

    @Override
    public void onContactsPicked(ArrayList<Contact> contacts) {
        // Current epoch milliseconds as a string, passed as the first GroupChatThreadData
        // argument.
        String timestamp = String.valueOf(new Date().getTime());
        // Keyed by address. A later put with the same key replaces the earlier member, so a
        // contact whose phone label equals the user's login overwrites the self entry.
        ConcurrentHashMap<String, GroupChatMemberData> members = new ConcurrentHashMap<String, GroupChatMemberData>(contacts.size());
        String me = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
        String address = SettingsManagerImpl.getInstance().getUserName();
        String name = SettingsManagerImpl.getInstance().getDisplayName();
        // The user goes in first, keyed by login and named with the display name from settings.
        members.put(me, new GroupChatMemberData(address, name, ""));
        for (Contact contact : contacts) {
            Phone defaultPhone = contact.getDefaultPhone();
            // Contacts without a default phone are dropped. Example: picking three contacts, one
            // of them with no default phone, yields three members including the user.
            if (defaultPhone != null) {
                String number = defaultPhone.label;
                String displayName = contact.name;
                members.put(number, new GroupChatMemberData(number, displayName, ""));
            }
        }

        // th_data1 holds the owner's login (server "go"); onCreateGroup finds the creator by it.
        threadData = new GroupChatThreadData(timestamp, me, "", 0L, members);
        // The creator is marked as joined before the thread is handed to the fragment.
        threadData.setSelfStatus(GroupChatMemberData.Status.JOINED);
        CreateGroupFragment createFragment = new CreateGroupFragment();
        Bundle arguments = new Bundle();
        // The fragment reads the thread under "gcdata"; the field keeps the same fragment for
        // later avatar reloads.
        arguments.putParcelable("gcdata", threadData);
        createFragment.setArguments(arguments);
        fragment = createFragment;
        replaceFragment(fragment, null, null);
    }

    @Override
    public void onLeaveGroup() {

    }

    @Override
    public void onAddMember() {

    }

    @Override
    public void onSubjectChanged(String newName) {
        // Edits that arrive before contacts are picked are dropped.
        if (threadData != null) {
            threadData.name = newName;
        }
    }

    @Override
    public void onCreateGroup(GroupChatThreadData threadData) {
        // An empty subject posts message 5 with the error text to the foreground handler, and
        // nothing is saved.
        if (StringUtil.isEmptyString(threadData.name)) {
            String msg = getString(R.string.gc_subject_empty);
            Message message = VippieApplication.foregroundHandler.obtainMessage(5, msg);
            VippieApplication.foregroundHandler.sendMessage(message);
            return;
        }
        // The parameter shadows the field. The creator's display name is looked up by the owner
        // login, which must be a key in the member map, as onContactsPicked arranges.
        EventData ev = GroupChatNotificationEventData.createNewGroup(threadData.number, threadData.name, threadData.getMembers(), threadData.getMember(threadData.getOwnerLogin()).getDisplayName());
        // Both branches save the same event. Only the online branch waits for the reply through
        // the observer; offline the screen closes straight away.
        if (MyFirebaseMessagingService.PushUtils.isNetworkAvailable(this)) {
            progressDialog.setMessage(getText(R.string.gc_creating_msg));
            progressDialog.show();
            ev.errorMessage = "";
            ev.processTimestamp = 0L;
            ev.saveToDatabase(this, false);
        } else {
            ev.errorMessage = "";
            ev.processTimestamp = 0L;
            ev.saveToDatabase(this, false);
            finish();
        }
    }

    @Override
    public Fragment getFragment() {
        return PickMultipleContactsFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER);
    }

    @Override
    public void onKickMember(GroupChatMemberData member) {

    }

    @Override
    public void onMakeAdmin(GroupChatMemberData selected) {

    }

    @Override
    public void onRemoveAdmin(GroupChatMemberData selected) {

    }

    public final String getAvatarPath() {
        // Needs threadData, so it only works after onContactsPicked.
        return threadData.getAvatarPath();
    }

    @Override
    public void deleteAvatar() {
        File file = new File(getAvatarPath());

        // The cached photo is evicted only when a file was actually deleted, but the fragment is
        // reloaded either way.
        if (file.exists()) {
            file.delete();
            AppImageLoader.getInstance().deleteCachedPhoto(
                    getAvatarPath());
        }

        if (fragment != null) {
            fragment.loadAvatar();
        }
    }

    @Override
    public void setAvatarPath(String path) {
        String logMessage = "group path: " + path;
        try {
            // Copies the chosen image over the group avatar file, then evicts the cached photo so
            // the loader reads the new file. On IOException the error is logged and the fragment
            // is not reloaded.
            StorageUtils.copyFile(path, getAvatarPath());
            AppImageLoader.getInstance().deleteCachedPhoto(
                    getAvatarPath());
            if (fragment != null) {
                fragment.loadAvatar();
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }
}

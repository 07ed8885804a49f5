/*
 * Tests the group info screen on a group seeded straight into the backend store. setUp adds Ann
 * and Bob as synced contacts and builds "Team" owned by Ann, with Ann and me joined and only me an
 * admin; it then restarts the events service. openInfo opens the group chat, waits for its thread
 * to load, taps the header and starts the info screen, then waits for every member row. row binds
 * a fresh view holder for one member so its views can be read, while memberOption and photoChooser
 * drive the menus. Each test changes something on screen and polls the store until the server
 * reflects it.
 */
package unique.packagename.messages.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.netlive.pbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.avatar.PhotoChooserDialog;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.list.PickMultipleContactsFragment;
import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import backend.Store;
import l.a.g0.groupchat.GroupChatInfoFragment;
import l.a.g0.groupchat.GroupChatThreadLoader;
import unique.packagename.TestSupport;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipStack;

/** Group info (6.3) and what an admin does there: rename and photo (6.4), add members (6.5), member actions (6.6). */
@RunWith(RobolectricTestRunner.class)
public class GroupChatInfoActivityTest {

    /**
     * Initialised with the instance, so it is already set when any test method calls setUp.
     */
    Context app = RuntimeEnvironment.getApplication();
    Store.Account me;
    Store.Account ann;
    Store.Account bob;
    Store.Group group;

    /** Ann and Bob are in the contacts; the server holds Ann's group "Team", which I joined as an admin. */
    void setUp() {
        // My account is found through the user name saved in settings, so a sign-in must come
        // before setUp.
        me = TestSupport.backend.store.accounts.get(SettingsManagerImpl.getInstance().getUserName());
        ann = TestSupport.newUser("Ann");
        bob = TestSupport.newUser("Bob");
        TestSupport.syncContacts();
        Store st = TestSupport.backend.store;
        // Holding the store's monitor keeps the id allocation, the timestamp and the map insert
        // together. The group is put into groups only after both members have joined.
        synchronized (st) {
            group = new Store.Group();
            group.id = st.nextGroupId();
            group.subject = "Team";
            group.owner = ann.login;
            group.created = st.now();
            join(ann, st.displayName(ann), false);
            join(me, "Boss", true);
            st.groups.put(group.id, group);
        }
        // the queued group actions are sent by the events service, as after the first events sync
        EventSyncManager.started = false;
        NetworkEventSyncManager.started = false;
        EventSyncManager.start(app);
    }

    void join(Store.Account account, String dn, boolean admin) {
        Store.Member m = new Store.Member();
        m.login = account.login;
        m.dn = dn;
        m.status = "j";
        m.admin = admin;
        // Every member joins with status "j", and their join time equals the group's creation
        // time.
        m.ts = group.created;
        group.members.put(m.login, m);
    }

    String gid() {
        return Long.toString(group.id);
    }

    /** Opens the group (which loads it from the server), then its header opens the info screen. */
    GroupChatInfoActivity openInfo() {
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                GroupChatActivity.createIntent(app, gid())).setup().get();
        // loadThread is polled until it returns the group, because the chat loads the group
        // asynchronously.
        await(() -> GroupChatThreadLoader.getInstance().loadThread(app, gid()) != null);
        chat.findViewById(R.id.toolbar_header_view).performClick();
        Intent info = shadowOf(chat).getNextStartedActivity();
        assertEquals(GroupChatInfoActivity.class.getName(), info.getComponent().getClassName());
        GroupChatInfoActivity screen = TestSupport.start(info);
        // the member rows are built on a worker thread
        await(() -> screen.fragment.membersAdapter.getItemCount() == group.members.size());
        return screen;
    }

    /** The bound row of the member, as the list shows it. */
    static View row(GroupChatInfoActivity info, String login) {
        RecyclerView list = info.fragment.membersList;
        for (int i = 0; i < info.fragment.membersAdapter.getItemCount(); i++) {
            // Members are matched where their address equals the login; members2 holds them in
            // adapter order.
            if (info.fragment.membersAdapter.members2.get(i).getAddress().equals(login)) {
                // A new holder is created and bound directly rather than taken from the
                // RecyclerView, so the row reflects the adapter data even without a layout pass.
                RecyclerView.ViewHolder holder = info.fragment.membersAdapter.createViewHolder(list, 0);
                info.fragment.membersAdapter.bindViewHolder(holder, i);
                return holder.itemView;
            }
        }
        // A missing member fails the test instead of returning null.
        throw new AssertionError(login + " not listed");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsGroupMembersAndAdminsAndFollowsSipInfo() throws Exception {
        SipStack.registered();
        setUp();
        GroupChatInfoActivity info = openInfo();

        assertEquals("Team", info.fragment.subjectText.getText().toString());
        // Only the ending of the date line is checked; it must name Ann, the creator, by her full
        // name.
        assertTrue(info.fragment.dateText.getText().toString(),
                info.fragment.dateText.getText().toString().endsWith("by " + ann.profile.get("fn")));
        assertEquals(View.VISIBLE, row(info, me.login).findViewById(R.id.gc_menu_user_admin).getVisibility());
        View annRow = row(info, ann.login);
        assertEquals(ann.profile.get("fn"), text(annRow, R.id.gc_menu_user_name));
        assertEquals(View.GONE, annRow.findViewById(R.id.gc_menu_user_admin).getVisibility());
        assertEquals(View.VISIBLE, info.fragment.addMemberIcon.getVisibility());

        // the server tells over SIP INFO that Ann is being called into the group's conference
        PJSIPWrapper.remoteInfo("sip:88881" + gid() + "@127.0.0.1",
                "{\"action\":\"conference-status\",\"gid\":\"" + gid() + "\",\"login\":\"" + ann.login + "\",\"status\":100}");
        // SipStack.await polls under a label, and each pass rebinds Ann's row, so the newest
        // status text is read.
        SipStack.await("status shown", () -> app.getString(R.string.call_state_dialing)
                .equals(text(row(info, ann.login), R.id.gc_menu_user_status)));
    }

    @Test
    public void adminRenamesTheGroupAndChangesItsPhoto() throws Exception {
        TestSupport.signIn();
        setUp();
        GroupChatInfoActivity info = openInfo();

        info.fragment.subjectText.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.gc_subject_edit)).setText("Crew");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename reaches the store through the events service, so the subject is polled rather
        // than read once.
        assertTrue(await(() -> "Crew".equals(group.subject)));

        // avatar → gallery → the crop screen (9.11) answers with its 400×400 picture
        PhotoChooserDialog chooser = photoChooser(info);
        ((ListView) chooser.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
        File picked = new File(app.getCacheDir(), "picked.jpg");
        // A 400×400 JPEG written to the cache dir is returned both as the gallery pick and as the
        // crop result.
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The gallery answer makes the screen start a crop activity for a result, which is
        // answered with the same file.
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(await(() -> group.avatar != null));

        ((ListView) photoChooser(info).getView().findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        // Clearing the photo must set the server's avatar back to null.
        assertTrue(await(() -> group.avatar == null));
    }

    static PhotoChooserDialog photoChooser(GroupChatInfoActivity info) {
        info.fragment.avatarImage.performClick();
        // The looper is idled so the fragment transaction has run before the chooser is looked up
        // by its "photoChange" tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (PhotoChooserDialog) info.getSupportFragmentManager().findFragmentByTag("photoChange");
    }

    @Test
    public void addPicksContactsAndInvitesThem() throws Exception {
        TestSupport.signIn();
        setUp();
        GroupChatInfoActivity info = openInfo();

        info.fragment.addMemberIcon.performClick();
        // The add icon starts the contacts picker for a result. The picker is built from that same
        // intent, so it runs in the mode the info screen asked for.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        ContactsFragmentActivity picker = Robolectric.buildActivity(ContactsFragmentActivity.class, pick).setup().get();
        PickMultipleContactsFragment list = (PickMultipleContactsFragment) picker.getSupportFragmentManager().getFragments().get(0);
        // Bob is selected by the contact id the DAO finds for his login.
        list.selectedContactIds.add(((ContactsDao) StringUtil.provider).getContactByNumber(bob.login, true).id);
        picker.findViewById(R.id.contacts_invite_container).performClick();
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are handed back to the info screen by hand,
        // because Robolectric does not deliver them between separate activities.
        shadowOf(info).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(await(() -> group.members.containsKey(bob.login)));
        // An invited member is stored with status "w", unlike the "j" of members who joined.
        assertEquals("w", group.members.get(bob.login).status);
    }

    @Test
    public void memberOptionsMessageMakeAdminAndKick() throws Exception {
        TestSupport.signIn();
        setUp();
        GroupChatInfoActivity info = openInfo();

        // Each option runs on Ann's row in turn: message starts a one-to-one chat, make-admin sets
        // her admin flag, and kick leaves her with status "d".
        memberOption(info, ann.login, R.string.gc_message);
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());

        memberOption(info, ann.login, R.string.gc_make_admin);
        assertTrue(await(() -> group.members.get(ann.login).admin));

        memberOption(info, ann.login, R.string.gc_kick);
        assertTrue(await(() -> "d".equals(group.members.get(ann.login).status)));
    }

    /** Taps the member's row and picks the option from the menu it opens. */
    static void memberOption(GroupChatInfoActivity info, String login, int option) {
        row(info, login).performClick();
        // The member menu is the newest dialog. Its adapter exposes the option string ids, and an
        // option's index in that list is the row clicked.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = menu.getListView();
        int position = ((GroupChatInfoFragment.MemberOptionsAdapter) options.getAdapter()).options.indexOf(option);
        // A negative index means the option is not offered for this member, which fails the test.
        assertTrue(position >= 0);
        options.performItemClick(null, position, 0);
        // Idling the main looper lets the work posted by the click run before the caller checks
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

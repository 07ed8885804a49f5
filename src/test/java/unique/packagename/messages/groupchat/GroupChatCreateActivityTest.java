/*
 * Tests group creation and a group chat round trip against the shared test backend. Setup signs
 * in, adds an activated Ann, syncs the contacts and restarts the events service. createGroup
 * drives the create screen: it selects Ann, moves to the subject step, names the group "Team" and
 * presses create. It then waits for the group in the backend store, and for the screen to finish
 * with an intent for GroupChatActivity. The second test reuses that intent to send a message and
 * leave the group, checking each step on the server.
 */
package unique.packagename.messages.groupchat;

import static unique.packagename.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.netlive.pbx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.chat.ui.MessagesFragmentTest;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import backend.Store;
import contacts.sync.ContactsSyncAdapter;
import unique.packagename.TestSupport;
import app.contacts.list.PickMultipleContactsFragment;
import unique.packagename.messages.GroupChatActivity;

@RunWith(RobolectricTestRunner.class)
public class GroupChatCreateActivityTest {

    Store.Account me;
    Store.Account ann;
    Context app;

    @Before
    public void signIn() throws Exception {
        me = TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        ann = TestSupport.backend.store.newAccount();
        ann.activated = true;
        ann.profile.put("fn", "Ann");
        // the directory brings Ann into the contacts, as the first sync does
        new ContactsSyncAdapter(app, true).onPerformSync(AccountHelper.getAccount(app), null, null, null, new SyncResult());
        // the queued group actions are sent by the events service, as after the first events sync
        EventSyncManager.started = false;
        NetworkEventSyncManager.started = false;
        // Both started flags are cleared first, so start runs again for this test instead of
        // seeing the service as already running.
        EventSyncManager.start(app);
    }

    @Test
    public void createGroupReachesServerAndOpensIt() {
        createGroup();
    }

    /** The group this test's user owns on the server (the backend outlives each test). */
    Store.Group group() {
        // Matching on this user's login as owner or member skips groups made by other tests'
        // users. The first match is returned, or null while none exists yet.
        for (Store.Group g : TestSupport.backend.store.groups.values()) {
            if (me.login.equals(g.owner) || g.members.containsKey(me.login)) {
                return g;
            }
        }
        return null;
    }

    /** Creates "Team" with Ann through the screens; answers the intent that opens the group. */
    Intent createGroup() {
        GroupChatCreateActivity activity = Robolectric.buildActivity(GroupChatCreateActivity.class,
                new Intent(app, GroupChatCreateActivity.class)).setup().get();
        PickMultipleContactsFragment picker = (PickMultipleContactsFragment)
                activity.getSupportFragmentManager().getFragments().get(0);
        // Ann's local contact id is looked up in the contacts DAO by her login. Adding it to
        // selectedContactIds selects her without tapping the list.
        long annId = ((ContactsDao) StringUtil.provider).getContactByNumber(ann.login, true).id;
        picker.selectedContactIds.add(annId);
        // The invite container confirms the selection. After the looper idles, the subject step
        // fragment must exist.
        activity.findViewById(R.id.contacts_invite_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.fragment);

        // Tapping the subject opens the subject dialog, and its positive button applies the typed
        // name.
        activity.fragment.subjectText.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.gc_subject_edit)).setText("Team");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.gc_action_btn_create_group).performClick();


        // Creation reaches the server through the events service, so the test polls until the
        // store holds a group for this user.
        assertTrue(await(() -> group() != null));
        Store.Group group = group();
        assertEquals("Team", group.subject);
        assertEquals(me.login, group.owner);
        assertTrue(group.members.keySet().toString(), group.members.containsKey(ann.login));

        // Finishing is awaited as well; the intent the screen started must then open
        // GroupChatActivity.
        assertTrue(await(activity::isFinishing));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    @Test
    public void groupConversationSendsThenLeaves() {
        Intent open = createGroup();
        // NetworkEventSyncManager is started here, after its flag was cleared in setup, and before
        // any message is sent.
        NetworkEventSyncManager.start(app);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("hello team");
        chat.findViewById(R.id.btn_message_send).performClick();
        // The message is matched by both text and sender, because the store also keeps messages
        // from other tests.
        assertTrue(await(() -> TestSupport.backend.store.groupMessages.values().stream()
                .anyMatch(m -> "hello team".equals(m.text) && me.login.equals(m.from))));

        // The leave item is passed to onOptionsItemSelected directly as a RoboMenuItem with its
        // id. The confirm dialog's positive button then completes the leave.
        chat.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_messages_leave));
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store.Group group = group();
        // The group is read once, and my member entry is polled until its status becomes "l".
        assertTrue(await(() -> "l".equals(group.members.get(me.login).status)));
    }
}

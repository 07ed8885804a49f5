/*
 * Robolectric tests that open the message info screen from a chat and check the timestamps it
 * shows. Each test first puts a message both in the app and in the fake backend store. It then
 * selects the message's row in the chat list, builds the menu for that selection and invokes the
 * info item. The recorded intent is started as an EventDetailsActivity, and the test checks the
 * child fragment its container adds. The one-to-one test compares the read and delivered text with
 * the server event's mod time. The group test sends a message through the group-creation screens,
 * marks a member as reader in the store, and checks the read-by rows. Every step that depends on
 * sync or network work waits on a condition with TestSupport.await rather than asserting at once.
 */
package unique.packagename.messages.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.content.Intent;

import com.jalvatra.contacts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.netlive.pbx.R;

import app.chat.ui.BaseMessagesFragment;
import app.chat.ui.MessagesFragment;
import app.chat.ui.MessagesFragmentTest;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.list.PickMultipleContactsFragment;
import app.messages.info.GroupMessageInfoFragment;
import app.messages.info.MessageInfoContainerFragment;
import app.messages.info.MessageInfoFragment;
import app.util3.DateUtils2;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;

/** 5.9: Info on a chat message shows the delivered and read times the history endpoint reports. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {

    @Test
    public void infoShowsDeliveredAndReadTimes() throws Exception {
        // The signed-in login is the owner passed to addEvent below, so the server event belongs
        // to this user.
        Store.Account me = TestSupport.signIn();
        // Ann exists only in the backend store; nothing here syncs her as a device contact.
        Store.Account ann = TestSupport.backend.store.newAccount();
        // The same "abc123" is given as confId here and to addEvent below, so the saved message
        // and the server event carry one id.
        MessageEventData sent = new MessageEventData(new Phone(ann.login, "", 2, "", false).toFormattedUri(),
                System.currentTimeMillis(), 0, "did you read it?");
        sent.type = 3;
        sent.state = 1;
        sent.confId = "abc123";
        // Saved before the chat opens, so the message is already in the local store when the list
        // loads.
        sent.saveFinal(RuntimeEnvironment.getApplication());
        // onServer.mod is the one server time the test later expects in both the read and the
        // delivered field.
        Store.Event onServer = TestSupport.backend.store.addEvent(me.login, "s", "m", "mid", "abc123", "rs", ann.login,
                "sb", "out", "ms", "r");

        // setup() runs the activity through create, start and resume, so its fragments exist when
        // the next line reads them.
        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(),
                        new Phone(ann.login, "", 2, "", false), null)).setup().get();
        MessagesFragment messages = (MessagesFragment) chat.getSupportFragmentManager().getFragments().get(0);
        // Waits for two rows; position 1 is the row checked next.
        await(() -> messages.messagesAdapter.getCount() == 2);
        // Checking the row makes it the selection that getCheckedEvents returns to both menu
        // calls.
        messages.getListView().setItemChecked(1, true);
        RoboMenu menu = new RoboMenu(chat);
        // The menu must be filled for this selection first; otherwise findItem has nothing to
        // return to handleMenuItem.
        messages.addMenuItemsFor(menu, messages.getCheckedEvents());
        messages.handleMenuItem(menu.findItem(128), messages.getCheckedEvents()); // info
        // The info action starts a new activity; the shadow records its intent instead of
        // launching it.
        Intent info = shadowOf(chat).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), info.getComponent().getClassName());

        EventDetailsActivity details = TestSupport.start(info);
        MessageInfoContainerFragment container = (MessageInfoContainerFragment)
                details.getSupportFragmentManager().getFragments().get(0);
        // The container adds its child fragment later, so the test waits until exactly one is
        // present before casting it.
        await(() -> container.getChildFragmentManager().getFragments().size() == 1);
        MessageInfoFragment times = (MessageInfoFragment) container.getChildFragmentManager().getFragments().get(0);
        // Builds the expected text the way the screen should: the server time goes through
        // Store.isoSp, then parseDate, then formatDateAndTime with the details activity as
        // context.
        String at = DateUtils2.formatDateAndTime(details, DateUtils2.parseDate(Store.isoSp(onServer.mod)));
        // Waits on the read field only, because the times arrive after a fetch; once that field
        // matches, the delivered field is checked directly against the same string.
        await(() -> at.equals(times.readView.getText().toString()));
        assertEquals(at, times.deliveredView.getText().toString());
        assertTrue(container.adapter.getCount() > 0);
    }

    @Test
    public void groupInfoListsWhoReadTheMessage() throws Exception {
        Store.Account me = TestSupport.signIn();
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Ann is created and then synced as a contact, because getContactByNumber below must find
        // her.
        Store.Account ann = TestSupport.newUser("Ann");
        TestSupport.syncContacts();
        // The static started flags are cleared before the start calls, so these calls do not
        // depend on state left by an earlier test in the same process.
        app.events.sync.EventSyncManager.started = false;
        app.events.sync.NetworkEventSyncManager.started = false;
        app.events.sync.EventSyncManager.start(ctx);
        app.events.sync.NetworkEventSyncManager.start(ctx);

        GroupChatCreateActivity create = Robolectric.buildActivity(GroupChatCreateActivity.class,
                new Intent(ctx, GroupChatCreateActivity.class)).setup().get();
        ((PickMultipleContactsFragment) create.getSupportFragmentManager().getFragments().get(0)).selectedContactIds
                .add(((ContactsDao) StringUtil.provider).getContactByNumber(ann.login, true).id);
        create.findViewById(R.id.contacts_invite_container).performClick();
        // Idling the main looper runs the work that the click posted before the subject is set.
        shadowOf(Looper.getMainLooper()).idle();
        create.onSubjectChanged("Team"); // as the subject dialog does
        create.findViewById(R.id.gc_action_btn_create_group).performClick();
        // Group creation ends with the create screen finishing; only then is the next started
        // activity the group chat.
        await(create::isFinishing);
        GroupChatActivity chat = TestSupport.start(shadowOf(create).getNextStartedActivity());
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("hello team");
        chat.findViewById(R.id.btn_message_send).performClick();
        // Waits until the backend store holds a message with this text from the signed-in login,
        // so the sent message has reached the server.
        await(() -> TestSupport.backend.store.groupMessages.values().stream()
                .anyMatch(m -> "hello team".equals(m.text) && me.login.equals(m.from)));
        Store.GroupMessage sent = TestSupport.backend.store.groupMessages.values().stream()
                .filter(m -> "hello team".equals(m.text) && me.login.equals(m.from)).findFirst().get();
        // Ann is marked as both confirmed and read at the message's own time, directly in the
        // store, so the info screen finds one reader.
        sent.confirmed.put(ann.login, sent.time);
        sent.read.put(ann.login, sent.time);


        BaseMessagesFragment messages = (BaseMessagesFragment) chat.getSupportFragmentManager().getFragments().get(0);
        await(() -> { // the row once it shows the server's message id
            // Choices are cleared on every try so that only the last row is checked, and get(0) is
            // that row even after the list reloads.
            messages.getListView().clearChoices();
            messages.getListView().setItemChecked(messages.messagesAdapter.getCount() - 1, true);
            // The local event's confId must equal the server mid before the info screen can be
            // matched to the message marked above.
            return String.valueOf(sent.mid).equals(messages.getCheckedEvents().get(0).confId);
        });
        RoboMenu menu = new RoboMenu(chat);
        messages.addMenuItemsFor(menu, messages.getCheckedEvents());
        messages.handleMenuItem(menu.findItem(128), messages.getCheckedEvents()); // info
        EventDetailsActivity details = TestSupport.start(shadowOf(chat).getNextStartedActivity());
        MessageInfoContainerFragment container = (MessageInfoContainerFragment)
                details.getSupportFragmentManager().getFragments().get(0);
        await(() -> container.getChildFragmentManager().getFragments().size() == 1);
        GroupMessageInfoFragment members = (GroupMessageInfoFragment) container.getChildFragmentManager().getFragments().get(0);
        // The read-by rows are looked up once; the await then polls their child count until Ann's
        // row appears.
        android.view.ViewGroup readBy = members.rootView.findViewById(R.id.messages_gc_readby_rows);
        await(() -> readBy.getChildCount() == 1);
        // The joined row texts serve as the failure message, so a wrong name shows what was listed
        // instead.
        assertTrue(MessagesFragmentTest.texts(readBy), MessagesFragmentTest.texts(readBy).contains(ann.profile.get("fn")));
        // Ann was also marked confirmed, yet the test expects the delivered-to card to be GONE,
        // with her shown only under read-by.
        assertEquals(View.GONE, members.rootView.findViewById(R.id.messages_deliveredto_cardview).getVisibility());
    }
}

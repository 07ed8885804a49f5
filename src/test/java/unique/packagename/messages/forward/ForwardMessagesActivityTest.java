/*
 * Tests forwarding one chat message to two targets. incoming writes a received message straight
 * into the local event store with its own thread, so Bob and Ann each have a thread before any
 * screen opens. outgoing filters the events from MessagesFragmentTest by direction and text. The
 * test opens Ann's chat, forwards her message through the context menu, picks Bob's recent thread
 * and Cleo among the buddies, and presses share. It then waits until the outgoing copies exist,
 * each dirty and addressed to Bob and Cleo.
 */
package unique.packagename.messages.forward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jalvatra.contacts.Phone;
import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import app.chat.ui.MessageThreadsFragment;
import app.chat.ui.MessagesFragment;
import app.chat.ui.MessagesFragmentTest;
import app.contacts.list.PickVippieContactsFragment;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.contacts.ContactsFragmentActivityTest;
import unique.packagename.messages.MessagesFragmentActivity;

/** 5.6: a chat message forwarded to a recent thread and a buddy is queued once for each. */
@RunWith(RobolectricTestRunner.class)
public class ForwardMessagesActivityTest {

    /**
     * The message gets a ThreadData built from itself and its display name, and is saved with
     * saveFinal, so the recent-threads list shows it as a conversation.
     */
    public static void incoming(String number, String text) {
        MessageEventData e = new MessageEventData(new Phone(number, "", 2, "", false).toFormattedUri(),
                System.currentTimeMillis(), 1, text);
        e.type = 3;
        e.state = 1;
        e.thread = new ThreadData(e, e.getDisplayName());
        e.saveFinal(RuntimeEnvironment.getApplication());
    }

    static List<EventData> outgoing(String text) {
        List<EventData> out = new ArrayList<>();
        for (EventData e : MessagesFragmentTest.events()) {
            // Only events with direction 0 whose data1 equals the text are kept, in the order
            // MessagesFragmentTest.events returns them.
            if (e.direction == 0 && text.equals(e.getData("data1"))) {
                out.add(e);
            }
        }
        return out;
    }

    @Test
    public void eachMessageIsQueuedToEachTarget() throws Exception {
        TestSupport.signIn();
        Store.Account ann = TestSupport.backend.store.newAccount();
        Store.Account bob = TestSupport.backend.store.newAccount();
        Store.Account cleo = TestSupport.newUser("Cleo");
        TestSupport.syncContacts();
        incoming(bob.login, "earlier with bob");
        incoming(ann.login, "see you at 8");

        MessagesFragmentActivity chat = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(),
                        new Phone(ann.login, "", 2, "", false), null)).setup().get();
        MessagesFragment messages = (MessagesFragment) chat.getSupportFragmentManager().getFragments().get(0);
        // The adapter fills asynchronously. The test waits for two rows, then checks position 1 as
        // the message to forward.
        await(() -> messages.messagesAdapter.getCount() == 2);
        messages.getListView().setItemChecked(1, true);
        RoboMenu menu = new RoboMenu(chat);
        // The menu is filled from the checked events first, so findItem can locate the forward
        // item by its id.
        messages.addMenuItemsFor(menu, messages.getCheckedEvents());
        messages.handleMenuItem(menu.findItem(256), messages.getCheckedEvents()); // forward
        ForwardMessagesActivity forward = TestSupport.start(shadowOf(chat).getNextStartedActivity());

        MessageThreadsFragment recent = (MessageThreadsFragment) forward.getFragments().get(0);
        await(() -> recent.adapter.getCount() == 2);
        ListView threads = recent.getListView();
        // Thread order is not fixed, so Bob's row is found by its text: row 0 if its views mention
        // "bob", otherwise row 1.
        int bobRow = MessagesFragmentTest.texts(recent.adapter.getView(0, null, threads)).contains("bob") ? 0 : 1;
        threads.performItemClick(recent.adapter.getView(bobRow, null, threads), bobRow, recent.adapter.getItemId(bobRow));
        // Fragment index 2 is the buddy picker, while index 0 holds the recent threads.
        ListView buddies = ((PickVippieContactsFragment) forward.getFragments().get(2)).getListView();
        ContactsFragmentActivityTest.tap(buddies, cleo.profile.get("fn"));
        // The share button becomes visible once targets are chosen, which confirms that the picks
        // registered.
        assertEquals(View.VISIBLE, forward.shareFab.getVisibility());

        forward.findViewById(R.id.share_fab).performClick();
        assertTrue(forward.isFinishing());
        await(() -> outgoing("see you at 8").size() == 2);
        List<String> to = new ArrayList<>();
        for (EventData e : outgoing("see you at 8")) {
            to.add(e.number);
            // Every copy must still be dirty after the forward screen has finished.
            assertTrue(e.isDirty());
        }
        // The recipient list is used as the failure message, so a wrong target shows which numbers
        // were used.
        assertTrue(to.toString(), to.contains(bob.login) && to.contains(cleo.login));
    }
}

/*
 * Tests the starred-messages list opened for all chats. One test saves a starred and an unstarred
 * message, opens the list the way Settings does and checks that tapping the row starts the chat
 * with that message's timestamp. The other stars three synced messages through the chat's own menu
 * and checks that the stars outlast a second events sync. Both tests build their data through the
 * shared helpers message and openAll, and each signs in before writing any events.
 */
package app.starred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.content.Intent;
import android.view.View;

import com.jalvatra.contacts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import app.chat.ui.MessagesFragment;
import app.chat.ui.MessagesFragmentTest;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/** Job 5.8: the starred list of all chats (Settings' entry) shows starred messages and jumps into the chat. */
@RunWith(RobolectricTestRunner.class)
public class StarredMessagesFragmentTest {

    /**
     * Builds a message event for the given peer and saves it with saveFinal so the list can read
     * it back. The number is turned into a URI through Phone.toFormattedUri rather than used raw.
     * The type, state and starred flag are all set before the save, so the stored row carries
     * them.
     */
    static MessageEventData message(String number, String text, long time, boolean starred) {
        MessageEventData e = new MessageEventData(new Phone(number, "", 2, "", false).toFormattedUri(), time, 1, text);
        e.type = 3;
        e.state = 1;
        e.setStarred(starred);
        e.saveFinal(RuntimeEnvironment.getApplication());
        return e;
    }

    /** The starred list of all chats, as Settings' entry opens it. */
    static StarredMessagesFragment openAll() {
        // The boolean "all" extra selects the list over every chat, as the Settings entry opens
        // it. setup() drives the activity through its lifecycle so that its fragment exists when
        // it returns.
        Intent settingsEntry = new Intent(RuntimeEnvironment.getApplication(), StarredMessagesActivity.class)
                .putExtra("all", true);
        StarredMessagesActivity activity = Robolectric.buildActivity(StarredMessagesActivity.class, settingsEntry)
                .setup().get();
        // Takes the first fragment the activity holds. The cast fails if that fragment is anything
        // other than the starred list.
        return (StarredMessagesFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void starredOfAllChatsAndTapJumpsToTheMessage() throws Exception {
        TestSupport.signIn();
        Store.Account ann = TestSupport.backend.store.newAccount();
        long now = System.currentTimeMillis();
        // The two messages are one second apart and only kept is starred, so the list must end up
        // with exactly one row.
        MessageEventData kept = message(ann.login, "keep this", now - 1000, true);
        message(ann.login, "plain", now, false);

        StarredMessagesFragment starred = openAll();
        StarredMessagesActivity activity = (StarredMessagesActivity) starred.getActivity();
        // await polls the count instead of reading it once, so a list that fills after openAll
        // returns still passes.
        assertTrue(await(() -> starred.adapter.getCount() == 1));
        View row = starred.adapter.getView(0, null, starred.getListView());
        assertTrue(MessagesFragmentTest.texts(row).contains("keep this"));

        // Simulates a tap on row 0. The started intent must carry kept's timestamp under
        // EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP; -1 is the read default, so a missing extra fails
        // the check.
        starred.onListItemClick(starred.getListView(), row, 0, starred.adapter.getItemId(0));
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(kept.timestamp, chat.getLongExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1));
    }

    /** Messages Ann sent me, starred in the chat, stay starred through the next events sync. */
    @Test
    public void starsSurviveTheNextEventsSync() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store.Account ann = TestSupport.backend.store.newAccount();
        for (String text : new String[] {"one", "two", "three"}) {
            TestSupport.backend.store.addEvent(me.login, "s", "m", "rs", ann.login, "dn", "Ann", "sb", "in", "ms", "s",
                    "mb", text, "sn", "on");
        }
        // The first sync brings Ann's three incoming messages into the local store before the chat
        // opens.
        TestSupport.syncEvents();
        MessagesFragment chat = MessagesFragmentTest.fragment(MessagesFragmentTest.open(ann.login));
        assertTrue(await(() -> chat.messagesAdapter.getCount() == 4)); // date header + three messages
        // Rows 1 to 3 are the messages. Row 0, the date header, is left unchecked so that only
        // messages get starred.
        for (int i = 1; i <= 3; i++) {
            chat.getListView().setItemChecked(i, true);
        }
        RoboMenu menu = new RoboMenu(chat.getContext());
        // The menu is filled from the checked events first, so findItem can locate the star item
        // by its id.
        chat.addMenuItemsFor(menu, chat.getCheckedEvents());
        chat.handleMenuItem(menu.findItem(16), chat.getCheckedEvents()); // star

        // This second sync is the one the stars must survive; the starred list must then count all
        // three messages.
        TestSupport.syncEvents();
        StarredMessagesFragment starred = openAll();
        assertTrue(await(() -> starred.adapter.getCount() == 3));
    }
}

/*
 * Robolectric tests for one conversation screen: searching inside it, opening it scrolled to a
 * given message, and pulling older history from the backend. Each test stores one day of message
 * events for a single peer through seed, builds the chat activity from the same chat intent, and
 * polls the list through TestSupport.await until the asynchronous loads settle. The signed-in
 * user, the peer and the noon timestamp set up in signIn are shared by all tests, and seed depends
 * on the peer and noon, so signIn must run first.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.contacts.Phone;
import com.netlive.pbx.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.MessagesFragmentActivity;

/** Jobs 4.13 (search in a conversation, jump to a message) and 4.14 (load older history). */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    Store.Account me;
    Store.Account peer;
    long noon;

    @Before
    public void signIn() throws Exception {
        me = TestSupport.signIn();
        peer = TestSupport.newUser("Ann");
        TestSupport.syncContacts(); // Ann is a synced contact with her login and extension
        // Noon of the previous day, so every seeded message falls on one date and the list shows a
        // single date header before them.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        day.set(Calendar.HOUR_OF_DAY, 12);
        noon = day.getTimeInMillis();
    }

    /** Stored messages of one day; list position = index + 1 (the date header comes first). */
    MessageEventData[] seed(int count, int needleIndex) {
        MessageEventData[] out = new MessageEventData[count];
        for (int i = 0; i < count; i++) {
            // Each message is one second after the previous one, starting at noon, and direction
            // alternates with i % 2; only the needle index gets the search text, so a negative
            // needleIndex seeds no match at all.
            MessageEventData e = new MessageEventData(new Phone(peer.login, "", 2, "", false).toFormattedUri(),
                    noon + i * 1000L, i % 2, i == needleIndex ? "where is the needle?" : "message " + i);
            e.type = 3;
            // Saved straight to local storage, so the chat can show these messages without any
            // sync.
            e.saveFinal(RuntimeEnvironment.getApplication());
            out[i] = e;
        }
        return out;
    }

    MessagesFragmentActivity open(android.content.Intent intent) {
        // setup() drives the activity through create, start and resume, so its fragment and list
        // exist when this returns.
        return Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();
    }

    android.content.Intent chatIntent() {
        return MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(),
                new Phone(peer.login, "", 2, "", false), null);
    }

    @Test
    public void searchHighlightsAndJumpsToTheOlderMatch() {
        seed(40, 3);
        MessagesFragmentActivity chat = open(chatIntent());
        MessagesFragment fragment = MessagesFragmentTest.fragment(chat);
        ListView list = fragment.getListView();
        // 41 rows are the 40 messages plus the date header, and last visible position 40 shows the
        // chat opened at the bottom, on the newest message.
        assertTrue(TestSupport.await(() -> list.getAdapter().getCount() == 41 && list.getLastVisiblePosition() == 40));

        shadowOf(chat).clickMenuItem(R.id.action_messages_search);
        EditText term = chat.findViewById(R.id.menu_search_item);
        term.setText("needle");
        // Searching backward from the bottom must reach the needle at index 3, far above the rows
        // on screen.
        chat.findViewById(R.id.menu_search_prev).performClick();

        // Index 3 is list position 4, and the scroll may take a while, so the wait allows up to 15
        // seconds.
        assertTrue(TestSupport.await(() -> list.getFirstVisiblePosition() == 4, 15000));
        // Child 0 is the first visible row, which the previous wait pinned to position 4.
        TextView row = list.getChildAt(0).findViewById(R.id.messages_list_row_text);
        Spanned text = (Spanned) row.getText();
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // Exactly one highlight span, and it covers only the search term, not the whole message
        // text.
        assertEquals(1, marks.length);
        assertEquals("needle", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());
    }

    /** Opened from a starred message (its timestamp in the intent), the chat scrolls to that message. */
    @Test
    public void openedWithTimestampScrollsToTheMessage() {
        MessageEventData[] stored = seed(40, -1);
        // Message index 5 sits at list position 6, behind the date header.
        android.content.Intent intent = chatIntent().putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", stored[5].timestamp);
        ListView list = MessagesFragmentTest.fragment(open(intent)).getListView();
        assertTrue(TestSupport.await(() -> {
            // Each poll advances the main looper by 100 ms so delayed scroll work runs before the
            // positions are read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Passes whenever position 6 is anywhere in the visible window, not only at the top.
            return list.getFirstVisiblePosition() <= 6 && list.getLastVisiblePosition() >= 6;
        }, 15000));
    }

    /** Near the top of a short chat, the messages before the thread's sync point are fetched and merged. */
    @Test
    public void olderHistoryIsFetchedAndMerged() {
        seed(3, -1);
        unique.packagename.events.data.thread.ThreadData thread =
                new unique.packagename.events.data.thread.ThreadData("Ann", peer.login, 3);
        // The thread's last modify date acts as its sync point at noon; backend events before it
        // are the older history to fetch.
        thread.lastModifyDate = Store.isoT(noon);
        thread.save(RuntimeEnvironment.getApplication(), false);
        Store store = TestSupport.backend.store;
        Store.Event older = store.addEvent(me.login, "s", "m", "rs", peer.login, "dn", "Ann", "sb", "in", "ms", "s",
                "mb", "older hello", "sn", "on");
        // Moved to one minute before noon, in both the time and the sdt field, so this event lies
        // before the sync point.
        older.time = noon - 60000;
        older.f.put("sdt", Store.isoT(older.time));
        // Left at its default time; the expected count of 5 below leaves no room for it in the
        // list.
        store.addEvent(me.login, "s", "m", "rs", peer.login, "dn", "Ann", "sb", "in", "ms", "s", "mb", "newer hello", "sn", "on");
        // the first events sync is over
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        android.accounts.Account account = app.core.contacts.auth.AccountHelper.getAccount(RuntimeEnvironment.getApplication());
        accounts.setUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED", "true");
        accounts.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED", "true");

        MessagesFragment fragment = MessagesFragmentTest.fragment(open(chatIntent()));
        ListView list = fragment.getListView();
        // Five rows: the date header, the merged older event and the three seeded messages.
        assertTrue(TestSupport.await(() -> list.getAdapter().getCount() == 5, 15000));
        // Position 1, right under the header, must be the older event because it is the earliest.
        String shown = MessagesFragmentTest.texts(list.getAdapter().getView(1, null, list));
        assertTrue(shown, shown.contains("older hello"));
        for (int i = 2; i < 5; i++) {
            assertTrue(MessagesFragmentTest.texts(list.getAdapter().getView(i, null, list)).contains("message"));
        }
        // fewer than 100 came back: the thread's history is complete, no further fetch
        assertTrue(TestSupport.await(() -> !fragment.isSyncAllowed(), 15000));
    }
}

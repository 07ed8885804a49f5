/*
 * Robolectric tests for one chat screen: showing incoming messages and marking them read, sending
 * text and links, the actions on selected messages, replying, a chat with an external number, and
 * opening without an address. Messages are stored locally through seed, the screen is built with
 * open, and results are checked against the events content provider through events and column. The
 * other chat test classes in this package call the static helpers open, events, fragment and texts
 * as well, so changes to them affect those tests too.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.jalvatra.contacts.Phone;
import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.MessagesFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    Store.Account me;
    Store.Account peer;

    @Before
    public void signIn() throws Exception {
        me = TestSupport.signIn();
        peer = TestSupport.backend.store.newAccount();
        peer.activated = true;
    }

    /**
     * Builds the chat for a plain number with no extra options, then idles the main looper so work
     * posted during startup runs before the caller asserts.
     */
    public static MessagesFragmentActivity open(String number) {
        Phone phone = new Phone(number, "", 2, "", false);
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), phone, null))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads every row the events provider returns, in the provider's own order; callers index into
     * the result only when a single event exists, or else search it by content.
     */
    public static List<EventData> events() {
        List<EventData> out = new ArrayList<>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(EventsContract.EventsColumns.eventsUri, null, null, null, null);
        while (c.moveToNext()) {
            out.add(new EventData(c));
        }
        c.close();
        return out;
    }

    public static MessagesFragment fragment(MessagesFragmentActivity activity) {
        // The chat's list fragment is the activity's first fragment.
        return (MessagesFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Collects the text of every TextView under a view, depth first and one per line; a view that
     * is neither a TextView nor a ViewGroup adds nothing, so a row without text yields an empty
     * string.
     */
    public static String texts(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void opensChatShowsIncomingAndMarksItRead() {
        MessageEventData in = new MessageEventData(new Phone(peer.login, "", 2, "", false).toFormattedUri(),
                System.currentTimeMillis(), 1, "hi from peer");
        in.type = 3;
        in.newFlag = 1;
        in.saveFinal(RuntimeEnvironment.getApplication());

        MessagesFragmentActivity activity = open(peer.login);
        // With no synced contact for the peer, the title is the bare login.
        assertEquals(peer.login, activity.getActionBarTitle());
        MessagesFragment fragment = fragment(activity);
        assertTrue(await(() -> fragment.messagesAdapter.getCount() == 2)); // date header + bubble
        // Position 1 is the bubble, after the date header at position 0.
        assertTrue(texts(fragment.messagesAdapter.getView(1, null, fragment.getListView())).contains("hi from peer"));
        // Opening the chat clears the unread flag in storage, possibly after a delay, hence the
        // wait.
        assertTrue(await(() -> events().get(0).newFlag == 0));
    }

    @Test
    public void sendTextQueuesMessageAndClearsInput() {
        MessagesFragmentActivity activity = open(peer.login);

        EditText input = activity.findViewById(R.id.edt_message_content);
        input.setText("hello there");
        activity.findViewById(R.id.btn_message_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", input.getText().toString());
        List<EventData> stored = events();
        assertEquals(1, stored.size());
        EventData sent = stored.get(0);
        // Exactly one event is stored: a plain text message of subtype 0, addressed to the peer,
        // with its text in data1 and still flagged dirty, which is how the test sees it as queued.
        assertEquals(0, sent.subType);
        assertEquals(peer.login, sent.number);
        assertEquals("hello there", sent.getData("data1"));
        assertTrue(sent.isDirty());
    }

    /**
     * Stores one message with a fixed confId so later checks can find its row by conf_id.
     */
    MessageEventData seed(int direction, String text, String confId) {
        MessageEventData e = new MessageEventData(new Phone(peer.login, "", 2, "", false).toFormattedUri(),
                System.currentTimeMillis(), direction, text);
        e.type = 3;
        e.confId = confId;
        e.state = 1;
        e.saveFinal(RuntimeEnvironment.getApplication());
        return e;
    }

    /**
     * Returns null both when no row has that confId and when the column holds no value.
     */
    static String column(String confId, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                EventsContract.EventsColumns.eventsUri, new String[] {column}, "conf_id=?", new String[] {confId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void urlIsSentAsLinkEvent() {
        MessagesFragmentActivity activity = open(peer.login);
        ((EditText) activity.findViewById(R.id.edt_message_content)).setText("look https://example.com/page");
        activity.findViewById(R.id.btn_message_send).performClick();

        EventData link = events().get(0);
        // Text that contains a URL is stored as subtype 7 instead of 0, with a generated confId of
        // six characters.
        assertEquals(7, link.subType);
        assertTrue(link.isDirty());
        assertEquals(6, link.confId.length());
    }

    @Test
    public void selectedMessagesAreCopiedStarredAndDeleted() {
        seed(1, "first", "in0001");
        seed(0, "second", "out001");
        MessagesFragment fragment = fragment(open(peer.login));
        // Three rows: the date header and the two seeded messages, at positions 1 and 2.
        assertTrue(await(() -> fragment.messagesAdapter.getCount() == 3));
        android.widget.ListView list = fragment.getListView();
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);

        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(fragment.getContext());
        fragment.addMenuItemsFor(menu, fragment.getCheckedEvents());
        // two rows: no info and no reply, which need one row
        assertEquals(null, menu.findItem(128));
        assertEquals(null, menu.findItem(512));
        // The copy item joins the checked messages' texts with a newline, in list order.
        fragment.handleMenuItem(menu.findItem(8), fragment.getCheckedEvents());
        android.content.ClipboardManager clip = (android.content.ClipboardManager) fragment.getContext()
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("first\nsecond", clip.getText().toString());

        // Starring sets the star column to "1" on both rows.
        fragment.handleMenuItem(menu.findItem(16), fragment.getCheckedEvents());
        assertEquals("1", column("in0001", "star"));
        assertEquals("1", column("out001", "star"));

        fragment.handleMenuItem(menu.findItem(4), fragment.getCheckedEvents());
        // flagged deleted: the provider hides them, the list empties
        assertEquals(null, column("in0001", "deleted"));
        assertEquals(null, column("out001", "deleted"));
        // With both messages gone, the adapter has no rows at all, not even the date header.
        assertTrue(await(() -> fragment.messagesAdapter.getCount() == 0));
    }

    @Test
    public void replyCarriesTheQuotedMessage() {
        seed(1, "question?", "q00001");
        MessagesFragmentActivity activity = open(peer.login);
        MessagesFragment fragment = fragment(activity);
        assertTrue(await(() -> fragment.messagesAdapter.getCount() == 2));
        // Row 1 is the only message; a single checked row makes the reply item available.
        fragment.getListView().setItemChecked(1, true);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(fragment.getContext());
        fragment.addMenuItemsFor(menu, fragment.getCheckedEvents());
        fragment.handleMenuItem(menu.findItem(512), fragment.getCheckedEvents());
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing reply shows the bar with the quoted message above the input.
        assertEquals(android.view.View.VISIBLE, fragment.replyContainer.getVisibility());

        ((EditText) activity.findViewById(R.id.edt_message_content)).setText("answer");
        activity.findViewById(R.id.btn_message_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Finds the confId of the stored event whose text is the answer.
        String sentConf = null;
        for (EventData e : events()) {
            if ("answer".equals(e.getData("data1"))) {
                sentConf = e.confId;
            }
        }
        // The answer's data_replay column holds the quoted message's confId.
        assertTrue(column(sentConf, "data_replay").contains("q00001"));
        // Sending closes the reply bar again.
        assertEquals(android.view.View.GONE, fragment.replyContainer.getVisibility());
    }

    @Test
    public void pstnChatShowsSmsCostAndRefusesAttachments() {
        Phone pstn = new Phone("14165550100", "", 2, "", false);
        // Marked external, the address opens a chat with a phone number; the cost label is filled
        // in asynchronously, so the test waits for the expected rate text.
        pstn.external = true;
        MessagesFragmentActivity activity = Robolectric.buildActivity(MessagesFragmentActivity.class,
                MessagesFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), pstn, null)).setup().get();
        MessagesFragment fragment = fragment(activity);
        assertTrue(await(() -> fragment.smsCostView.getText().toString().contains("0.025")));

        // Attachments are refused with a toast; only that a toast has text is checked, not its
        // wording.
        fragment.onAttachButtonClicked();
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().toString().length() > 0);
    }

    /** Opened with no address, the chat closes with its notice instead of crashing. */
    @Test
    public void withoutAddressClosesWithNotice() {
        // The intent carries no address extra, and only create() is run, because the activity
        // finishes during it.
        org.robolectric.android.controller.ActivityController<MessagesFragmentActivity> controller =
                Robolectric.buildActivity(MessagesFragmentActivity.class, new android.content.Intent(
                        RuntimeEnvironment.getApplication(), MessagesFragmentActivity.class)).create();
        assertTrue(controller.get().isFinishing());
        assertEquals("Cannot open Messages without address",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast().toString());
        // Destroys the controller so the finished activity is torn down.
        controller.destroy();
    }
}

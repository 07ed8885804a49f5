/*
 * Robolectric tests for the message threads list: the order of threads and opening one, the batch
 * actions on checked rows, and the label of a group thread row. messagesTab reaches the list the
 * way a signed-in launch does, walking the start screens to the tabs activity and switching to the
 * messages page, while message stores events locally with a thread attached. Batch actions go
 * through batch, which hands the checked events to handleBatchAction and then clears the checks,
 * so each step of a test checks its rows again. Results are read back from the threads and events
 * content providers and from the policy store.
 */
package app.chat.ui;

import static unique.packagename.TestSupport.await;
import static app.chat.ui.MessagesFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Store;
import unique.packagename.AppStart;
import unique.packagename.TestSupport;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageThreadsFragmentTest {

    /**
     * Two fresh backend accounts used only as the other party of local threads; no contacts are
     * synced for them, and the assertions expect their logins in rows and transcripts.
     */
    Store.Account ann;
    Store.Account bob;

    @Before
    public void signIn() throws Exception {
        TestSupport.signIn();
        ann = TestSupport.backend.store.newAccount();
        bob = TestSupport.backend.store.newAccount();
    }

    /**
     * Direction 1 is a message from the peer and 0 the user's own, as the transcript test shows by
     * naming direction-0 lines Me; a thread built from the event and its display name is attached
     * before saving.
     */
    static void message(String number, int direction, String text, long time) {
        MessageEventData e = new MessageEventData(new Phone(number, "", 2, "", false).toFormattedUri(), time,
                direction, text);
        e.type = 3;
        e.state = 1;
        e.thread = new unique.packagename.events.data.thread.ThreadData(e, e.getDisplayName()); // as MessageParser
        e.saveFinal(RuntimeEnvironment.getApplication());
    }

    /** The Messages tab of the tabs the signed-in start opens. */
    public static MessageThreadsFragment messagesTab() {
        // Walks up to four screens from the launch intent; the last screen reached must be the
        // tabs activity, or the cast fails.
        List<Activity> screens = AppStart.walk(AppStart.launchIntent(), 4);
        TabsFragmentActivity tabs = (TabsFragmentActivity) screens.get(screens.size() - 1);
        tabs.viewPager.setCurrentItem(TabsFragmentActivity.Tabs.TAB_MESSAGES.value);
        // Idles the main looper so the page switch and the fragment creation finish before the
        // fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 of the tabs adapter's fragments is the messages page.
        return (MessageThreadsFragment) tabs.tabsAdapter.fragments.get(1);
    }

    @Test
    public void threadsNewestFirstAndOpenTheChat() {
        // Times are relative to now: the second peer's only message, 10 s old, is newer than both
        // messages of the first peer, so its thread must come first.
        long now = System.currentTimeMillis();
        message(ann.login, 1, "hello from ann", now - 60000);
        message(ann.login, 0, "hi ann", now - 50000);
        message(bob.login, 1, "bob here", now - 10000);

        MessageThreadsFragment threads = messagesTab();
        assertTrue(await(() -> threads.adapter.getCount() == 2));
        ListView list = threads.getListView();
        View first = threads.adapter.getView(0, null, list);
        View second = threads.adapter.getView(1, null, list);
        assertTrue(texts(first), texts(first).contains("bob here"));
        // A thread row shows its latest message, so the first peer's row reads the reply sent 50 s
        // ago, not the incoming message from 60 s ago.
        assertTrue(texts(second), texts(second).contains("hi ann"));

        // Clicking the second row must start the chat activity with the first peer's address in
        // EXTRA_URI.
        threads.onListItemClick(list, second, 1, threads.adapter.getItemId(1));
        Intent chat = shadowOf(threads.getActivity()).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        SipUri uri = chat.getParcelableExtra("EXTRA_URI");
        assertEquals(ann.login, uri.getUser());
    }

    static String threadColumn(String number, String column) {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                app.threads.ThreadsContract.threadsUri, new String[] {column}, "th_number=?", new String[] {number}, null)) {
            // Returns null when no thread has that number; values come back as strings, so flags
            // are compared with "1" and "0".
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static void batch(MessageThreadsFragment threads, int item) {
        // The checked rows are read before the choices are cleared, so this batch's selection does
        // not carry into the next one; idling lets the list reload that follows run.
        threads.handleBatchAction(new org.robolectric.fakes.RoboMenuItem(item), MessageThreadsFragment.getCheckedEvents(threads));
        threads.getListView().clearChoices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batchArchiveThenUnarchiveFromTheArchive() {
        long now = System.currentTimeMillis();
        message(ann.login, 1, "from ann", now - 60000);
        message(bob.login, 1, "from bob", now - 10000);
        MessageThreadsFragment threads = messagesTab();
        assertTrue(await(() -> threads.adapter.getCount() == 2));

        threads.getListView().setItemChecked(0, true);
        threads.getListView().setItemChecked(1, true);
        batch(threads, 5); // archive
        assertEquals("1", threadColumn(ann.login, "th_archive"));
        // Archiving marks threads both archived and due for sync, checked here on one thread each.
        assertEquals("1", threadColumn(bob.login, "th_sync"));
        // Archived threads drop out of the main list.
        assertTrue(await(() -> threads.adapter.getCount() == 0));

        threads.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.netlive.pbx.R.id.action_show_archived));
        Intent archive = shadowOf(threads.getActivity()).getNextStartedActivity();
        // The started intent is replayed into a real archive activity, whose first fragment is
        // another threads list that shows the archived threads.
        Activity archived = org.robolectric.Robolectric.buildActivity(
                unique.packagename.features.archive.ArchivedEventsActivity.class, archive).setup().get();
        MessageThreadsFragment inArchive = (MessageThreadsFragment)
                ((androidx.fragment.app.FragmentActivity) archived).getSupportFragmentManager().getFragments().get(0);
        assertTrue(await(() -> inArchive.adapter.getCount() == 2));
        // Rows are newest first, so row 0 is the second peer's thread; only it leaves the archive,
        // and the first peer's thread stays archived.
        inArchive.getListView().setItemChecked(0, true);
        batch(inArchive, 6); // unarchive
        assertEquals("0", threadColumn(bob.login, "th_archive"));
        assertEquals("1", threadColumn(ann.login, "th_archive"));
        assertTrue(await(() -> inArchive.adapter.getCount() == 1));
    }

    @Test
    public void batchMarkReadMuteAndDelete() {
        long now = System.currentTimeMillis();
        MessageEventData unread = new MessageEventData(new Phone(ann.login, "", 2, "", false).toFormattedUri(),
                now - 5000, 1, "unread");
        unread.type = 3;
        // A new flag of 1 makes the thread unread, so marking it read has something to clear.
        unread.newFlag = 1;
        unread.saveFinal(RuntimeEnvironment.getApplication());
        MessageThreadsFragment threads = messagesTab();
        assertTrue(await(() -> threads.adapter.getCount() == 1));

        threads.getListView().setItemChecked(0, true);
        batch(threads, 3); // mark as read
        // Only one event is stored, so index 0 is that event.
        assertEquals(0, MessagesFragmentTest.events().get(0).newFlag);

        threads.getListView().setItemChecked(0, true);
        batch(threads, 2); // mute: 7 days
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Position 1 in the duration list is chosen, then the positive button applies it.
        dialog.getListView().performItemClick(null, 1, 1); // 7 days
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        unique.packagename.features.policies.Policy policy = new app.policy.db.SqlPolicyStore()
                .fetchPolicy(new unique.packagename.features.policies.Policy.FetchValues(ann.login, 0));
        assertTrue(policy.isMuted());
        // Whole days left, by integer division: an end about 7 days away, read a few milliseconds
        // later, gives 6.99… days, which truncates to 6.
        long days = (policy.mute.getTime() - System.currentTimeMillis()) / 86400000L;
        assertEquals(6, days); // just under 7 days ahead

        threads.getListView().setItemChecked(0, true);
        batch(threads, 1); // unmute
        assertTrue(!new app.policy.db.SqlPolicyStore()
                .fetchPolicy(new unique.packagename.features.policies.Policy.FetchValues(ann.login, 0)).isMuted());

        threads.getListView().setItemChecked(0, true);
        batch(threads, 4); // delete
        // After the delete the events provider returns no rows, and then the list empties.
        assertTrue(MessagesFragmentTest.events().isEmpty());
        assertTrue(await(() -> threads.adapter.getCount() == 0));
    }

    @Test
    public void batchEmailTranscriptNamesMyLinesMe() {
        long now = System.currentTimeMillis();
        message(ann.login, 1, "hello from ann", now - 60000);
        message(ann.login, 0, "hi ann", now - 50000);
        MessageThreadsFragment threads = messagesTab();
        assertTrue(await(() -> threads.adapter.getCount() == 1));

        threads.getListView().setItemChecked(0, true);
        batch(threads, 7); // e-mail transcript
        // The transcript goes out through a chooser, and the intent it wraps, found under
        // EXTRA_INTENT, carries the transcript as its text.
        Intent chooser = shadowOf(threads.getActivity()).getNextStartedActivity();
        String body = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Each line has a bracketed prefix, then the sender and the text; the peer's lines carry
        // the peer's login and the user's own lines the word Me.
        assertTrue(body, body.contains("] " + ann.login + ": hello from ann\n") && body.contains("] Me: hi ann\n"));
    }

    /** Quentin, a synced contact, creates "Harbour Watch" with me and writes in it: the row shows the subject. */
    @Test
    public void groupRowShowsTheSubjectNotTheSender() throws Exception {
        Store.Account quentin = TestSupport.newUser("Quentin");
        TestSupport.syncContacts();
        // The signed-in user's name is put into the group's member list below.
        String me = unique.packagename.settings.SettingsManagerImpl.getInstance().getUserName();
        // Both posts go to the backend as the other user: the first creates the group and returns
        // its id, the second writes a message into it, and syncEvents then brings that message to
        // the device.
        String gid = new org.json.JSONObject(TestSupport.post(quentin, "/gch.ashx",
                "gm=addGroup&pm={\"gs\":\"Harbour Watch\",\"gm\":[\"" + me + "\"]}")).getString("id");
        TestSupport.post(quentin, "/gch.ashx", "gm=sendMessage&pm={\"id\":" + gid + ",\"mb\":\"ahoy\"}");
        TestSupport.syncEvents();
        // the list's row renderers are static (made once per process): they look up this test's contacts
        MessageThreadsFragment.EntryTypeProvider.entryTypes.get(4).repositoryRef = app.contacts.StringUtil.provider;

        MessageThreadsFragment threads = messagesTab();
        // The group yields exactly one thread row.
        assertTrue(await(() -> threads.adapter.getCount() == 1));
        View row = threads.adapter.getView(0, null, threads.getListView());
        // the row's sender contact (Quentin) is loaded in the background and the row drawn again
        assertTrue(await(() -> ((app.chat.rows.EventEntryRenderer.EntryViewHolder) row.getTag()).contact != null));
        // With the sender contact loaded, the row must still show the group subject rather than
        // the sender.
        assertTrue(texts(row), texts(row).contains("Harbour Watch"));
    }
}

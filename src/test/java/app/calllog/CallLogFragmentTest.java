/*
 * Robolectric test of the Calls tab. Three events are put on the test backend and synced into the
 * events provider, and the tab is opened. The list is then checked under each filter button and
 * after deleting a selected row. Because the list fills through a loader, rows counts by polling
 * the main looper, and the deletion is checked in the provider rather than in the list.
 */
package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.netlive.pbx.R;

import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.tabs.TabsFragmentActivity;

/** Job 8.1: the Calls tab lists synced calls and voicemails; filters; a selected row is deleted (flagged for sync). */
@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {

    private Store.Account bob;
    private Store.Account ann;
    private TabsFragmentActivity tabs;
    private CallLogFragment calls;

    @Before
    public void callsSyncedAndCallsTabOpen() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store store = TestSupport.backend.store;
        bob = store.newAccount();
        ann = store.newAccount();
        // Three events for the signed-in user: two of kind "c" (one from Bob marked new, one to
        // Ann) and one of kind "v" from Bob.
        store.addEvent(me.login, "s", "c", "rs", bob.login, "sb", "in", "cd", 0, "new", 1, "sn", "on", "dn", "Bob");
        store.addEvent(me.login, "s", "c", "rs", ann.login, "sb", "out", "cd", 20, "sn", "on", "dn", "Ann");
        store.addEvent(me.login, "s", "v", "rs", bob.login, "sb", "in", "cd", 7, "new", 1);
        // syncEvents copies the backend's events into the local events provider before the tab
        // opens.
        TestSupport.syncEvents();

        VippieApplication.setSipPaused(true);
        tabs = Robolectric.buildActivity(TabsFragmentActivity.class, TabsFragmentActivity.createIntent(
                RuntimeEnvironment.getApplication(), TabsFragmentActivity.Tabs.TAB_CALLSLOG)).setup().get();
        // Page 2 of the tabs adapter is the calls list. rows() then waits for its three rows
        // before the test body runs.
        calls = (CallLogFragment) tabs.tabsAdapter.getItem(2);
        rows();
    }

    /** The row count once the list's loader has delivered it (waits up to 5 s for the expected one). */
    private int rows(int expected) throws InterruptedException {
        // Polls every 20 ms until the count equals expected or 5 s pass. It returns the last count
        // either way, so a mismatch shows up in the caller's assertEquals with the actual number.
        long end = System.currentTimeMillis() + 5000;
        int count;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            count = calls.getListView().getCount();
            Thread.sleep(20);
        } while (count != expected && System.currentTimeMillis() < end);
        return count;
    }

    private int rows() throws InterruptedException {
        return rows(3);
    }

    private View row(int position) {
        ListView list = calls.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private int rowType(int position) {
        // Reads column 6 of the adapter's cursor at that row, which the voicemail check compares
        // with 2.
        return ((Cursor) calls.adapter.getItem(position)).getInt(6);
    }

    @Test
    public void filtersShowMissedAndVoicemailsAndDeleteFlagsTheRow() throws Exception {
        assertEquals(3, rows());
        // The missed filter leaves one row of the three.
        calls.getView().findViewById(R.id.call_log_filter_missed).performClick();
        assertEquals(1, rows(1));
        assertTrue(calls.filterMissedButton.isSelected());
        calls.getView().findViewById(R.id.call_log_filter_voicemail).performClick();
        // the missed filter showed one row too: wait for the voicemail row itself
        assertTrue(TestSupport.await(() -> calls.getListView().getCount() == 1 && rowType(0) == 2, 5000));
        // The in/out filter brings back all three rows.
        calls.getView().findViewById(R.id.call_log_filter_in_out).performClick();
        assertEquals(3, rows());

        // Row 0 is checked and deleted. Exactly one row must then exist with both deleted and
        // dirty set, so the deleted row stays in the provider, marked for sync.
        calls.getListView().setItemChecked(0, true);
        calls.deleteButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor deleted = tabs.getContentResolver().query(EventsContract.EventsColumns.eventsUri,
                new String[] {"number"}, "deleted=1 AND dirty=1", null, null)) {
            assertEquals(1, deleted.getCount());
        }
    }
}

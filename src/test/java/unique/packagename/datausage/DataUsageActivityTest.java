/*
 * Checks the data usage screen's messages tab: two messages with one peer are put in the fake
 * backend and synced, then the first pager fragment must show a total of 2 and a single list row.
 * Choosing refresh from the options menu must then set the action bar subtitle that stamps the
 * time.
 */
package unique.packagename.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.netlive.pbx.R;

import app.datausage.DataUsageFragment;
import backend.Store;
import unique.packagename.TestSupport;

/** Job 8.8: per-conversation message count with its total line; refresh stamps the time. */
@RunWith(RobolectricTestRunner.class)
public class DataUsageActivityTest {

    @Test
    public void messagesTabCountsTheSyncedMessagesAndRefreshStampsTheTime() throws Exception {
        Store.Account me = TestSupport.signIn();
        Store.Account bob = TestSupport.backend.store.newAccount();
        // Both events are for the same peer and differ only in text and id, so they fall into one
        // conversation.
        TestSupport.backend.store.addEvent(me.login, "s", "m", "rs", bob.login, "sb", "in", "ms", "r", "mb", "hi", "mid", "m-1");
        TestSupport.backend.store.addEvent(me.login, "s", "m", "rs", bob.login, "sb", "out", "ms", "r", "mb", "hello", "mid", "m-2");
        TestSupport.syncEvents();

        org.robolectric.android.controller.ActivityController<DataUsageActivity> screen =
                Robolectric.buildActivity(DataUsageActivity.class).setup();
        DataUsageActivity usage = screen.get();
        // Idling the main looper delivers the loaded data to the fragments before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        DataUsageFragment messages = usage.pagerAdapter.fragments.get(0);
        assertEquals(usage.getString(R.string.data_usage_total_messages, "2"), messages.totalView.getText().toString());
        // Two messages in one conversation give one row, while the total line counts both.
        assertEquals(1, messages.getListView().getCount());

        // A RoboMenuItem with the refresh id runs the same path as tapping the menu entry.
        usage.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.storage_refresh));
        assertNotNull(usage.getSupportActionBar().getSubtitle());
        // Work posted by the refresh is drained before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();   // its loaders end with this test's application
    }
}

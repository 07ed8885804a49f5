/*
 * Checks that a thread built by the events sync picks up its archive flag from the backend on a
 * later sync. One incoming message creates the thread with flag 0. The server account is then
 * marked archived for that number and given a thread-modified time ahead of the store's clock, and
 * a second sync must turn the flag to 1. archiveFlag reads that column for a number and fails if
 * no thread row exists.
 */
package app.events.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.threads.ThreadsContract;
import backend.Store;
import unique.packagename.TestSupport;

/** Job 14.5: thread rows built by the sync, and their archive flags fetched from the backend. */
@RunWith(RobolectricTestRunner.class)
public class ThreadFlagsTest {

    @Test
    public void threadArchivedOnTheServerIsArchivedAfterTheNextSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Store.Account me = TestSupport.signIn();
        Store store = TestSupport.backend.store;
        store.addEvent(me.login, "s", "m", "rs", "48500100400", "dn", "Bob", "sb", "in", "ms", "s", "mb", "hi",
                "sn", "on");
        TestSupport.syncEvents();
        assertEquals(0, archiveFlag(context, "48500100400"));

        me.archived.add("l:48500100400");
        // Placed 2000 after the store's current time, later than anything the first sync could
        // have seen.
        me.threadsModified = store.now() + 2000;
        TestSupport.syncEvents();
        assertEquals(1, archiveFlag(context, "48500100400"));
    }

    private static int archiveFlag(Context context, String number) {
        Cursor thread = context.getContentResolver().query(ThreadsContract.threadsUri,
                new String[] {ThreadsContract.TH_ARCHIVE}, "th_number=?", new String[] {number}, null);
        assertTrue(thread.moveToFirst());
        int flag = thread.getInt(0);
        thread.close();
        return flag;
    }
}

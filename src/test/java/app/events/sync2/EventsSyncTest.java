/*
 * Runs one full events sync through EventsSyncService.startEventsSync against the test backend and
 * checks where its results land. Two server events are seeded first. A broadcast receiver records
 * the phase names the sync reports, and the main looper is pumped until the finished phase arrives
 * or 20 seconds pass. The stored message and voicemail rows are then read back from the events
 * provider by source_id. Finally the test checks that one thread exists for the message's number,
 * that the server's copy of the message now reads "r" under "ms", and that the sync account's user
 * data records a finished, not failed, sync.
 */
package app.events.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.contacts.auth.AccountHelper;
import app.threads.ThreadsContract;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;

/** Job 14.4: the full events sync, started the way the app starts it, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class EventsSyncTest {

    @Test
    public void syncStoresServerEventsBuildsThreadsAndMarksNewOnesRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Store.Account me = TestSupport.signIn();
        Store store = TestSupport.backend.store;
        // Seeded in the backend store before the sync starts, so the sync has to fetch it. The
        // returned object keeps the id used later as source_id and a field map f that still
        // reflects later server changes, which the read check at the end relies on.
        Store.Event text = store.addEvent(me.login, "s", "m", "rs", "48500100200", "dn", "Ann", "sb", "in",
                "ms", "s", "mb", "hello there", "sn", "on");
        Store.Event voicemail = store.addEvent(me.login, "s", "v", "rs", "48500100300", "sb", "in", "cd", 12,
                "new", 1);

        // Filled by the receiver as broadcasts are delivered while the looper is idled. Its first
        // entry must be the started phase.
        final List<String> phases = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                phases.add(intent.getStringExtra("com.netlive.pbx.EVENTS_SYNC"));
            }
        }, new IntentFilter("com.netlive.pbx.EVENTS_SYNC"));

        EventsSyncService.startEventsSync(context);
        // Broadcasts reach the receiver only when the paused main looper is idled, so each pass
        // advances it one second and sleeps 50 ms to let other threads run. After 20 seconds of
        // wall time the loop ends and the asserts below report the failure.
        long deadline = System.currentTimeMillis() + 20000;
        while (!phases.contains("com.netlive.pbx.EVENTS_SYNC_FINISHED") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // Index 0 checks order, not just presence: the started phase must be broadcast before any
        // other.
        assertEquals("com.netlive.pbx.EVENTS_SYNC_STARTED", phases.get(0));
        assertTrue(phases.contains("com.netlive.pbx.EVENTS_SYNC_FINISHED"));

        // Columns are read by position in eventsProjection. Index 3 yields the number and index 27
        // the text "hello there"; for the voicemail below the same index 27 yields "12", the value
        // seeded after "cd".
        Cursor message = context.getContentResolver().query(EventsContract.Messages.messagesUri,
                EventsContract.EventsColumns.eventsProjection, "source_id=?", new String[] {Long.toString(text.id)}, null);
        assertTrue(message.moveToFirst());
        assertEquals("48500100200", message.getString(3));
        assertEquals("hello there", message.getString(27));
        message.close();
        Cursor voice = context.getContentResolver().query(EventsContract.Voicemails.voicemailsUri,
                EventsContract.EventsColumns.eventsProjection, "source_id=?", new String[] {Long.toString(voicemail.id)}, null);
        assertTrue(voice.moveToFirst());
        assertEquals("12", voice.getString(27));
        voice.close();
        // Exactly one thread row for the number shows the sync built the thread once and did not
        // duplicate it.
        Cursor thread = context.getContentResolver().query(ThreadsContract.threadsUri, ThreadsContract.threadsProjection,
                "th_number=?", new String[] {"48500100200"}, null);
        assertEquals(1, thread.getCount());
        thread.close();

        // the new incoming message was reported read; the account records the finished sync
        assertEquals("r", text.f.get("ms"));
        // Sync state is kept as string user data on the sync account, so "true" and "false" are
        // compared as text.
        Account account = AccountHelper.getSyncAccount(context);
        assertEquals("true", AccountManager.get(context).getUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED"));
        assertEquals("false", AccountManager.get(context).getUserData(account, "com.netlive.pbx.EVENTS_SYNC_FAILED"));
    }
}

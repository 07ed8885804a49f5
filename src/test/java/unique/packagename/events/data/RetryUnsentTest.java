/*
 * Saves a new outgoing message through the events content provider and calls saveFailure on it
 * repeatedly. After each call, load rereads the row to check the counter, the error text and the
 * next processing time. The dirty column starts at 1 and grows by one per failure, while each new
 * processTimestamp lands a set delay after the call. One failure past the last delay clears dirty
 * to 0, and an error of "404" clears it at the first failure.
 */
package unique.packagename.events.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.groupchat.EventFactoryRegistry;
import unique.packagename.events.EventsContract;

/** Job 14.3: each failed send is counted and retried after 0, 10, 60, 300, 3600 s; "404" stops. */
@RunWith(RobolectricTestRunner.class)
public class RetryUnsentTest {

    final Context context = RuntimeEnvironment.getApplication();

    EventData load(long id) {
        Cursor c = context.getContentResolver().query(EventsContract.EventsColumns.eventsUri,
                EventsContract.EventsColumns.eventsProjection, "_id=?", new String[] {Long.toString(id)}, null);
        assertTrue(c.moveToFirst());
        // The values in columns 6 and 7 pick the factory that turns the row back into the matching
        // EventData subclass.
        EventData event = EventFactoryRegistry.getFactory(c.getInt(6), c.getInt(7)).fromCursor(c);
        c.close();
        return event;
    }

    @Test
    public void failuresBackOffUntilFinalAnd404StopsAtOnce() {
        SipFormattedUri peer = new SipFormattedUri(new SipUri("48500100200", null, "Ann", null), false);
        MessageEventData message = MessageEventData.create(peer, "hi", null);
        message.saveAsNew(context);
        long id = message.eventId;
        int[] delays = {0, 10, 60, 300, 3600};
        for (int i = 0; i < delays.length; i++) {
            EventData event = load(id);
            assertEquals(i + 1, event.dirty);
            long before = System.currentTimeMillis();
            event.saveFailure(context, "-1");
            EventData saved = load(id);
            assertEquals(i + 2, saved.dirty);
            assertEquals("-1", saved.errorMessage);
            // Example: on the third attempt delays[2] is 60, so processTimestamp must fall between
            // 60000 and 61999 ms after before; the 2 s margin absorbs the time the save itself
            // takes.
            long delay = saved.processTimestamp - before;
            assertTrue("attempt " + (i + 1) + " delay " + delay, delay >= delays[i] * 1000L && delay < delays[i] * 1000L + 2000);
        }
        // After five failures dirty is 6; this sixth failure has no further delay and ends
        // retrying with dirty 0.
        load(id).saveFailure(context, "-1");
        assertEquals(0, load(id).dirty);

        MessageEventData gone = MessageEventData.create(peer, "hi", null);
        gone.saveAsNew(context);
        load(gone.eventId).saveFailure(context, "404");
        EventData stopped = load(gone.eventId);
        assertEquals(0, stopped.dirty);
        // A processTimestamp of 0 shows that no retry is scheduled.
        assertEquals(0, stopped.processTimestamp);
        assertEquals("404", stopped.errorMessage);
    }
}

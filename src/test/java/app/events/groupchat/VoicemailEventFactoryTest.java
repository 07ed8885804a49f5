package app.events.groupchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.events.sync.NetworkEventSyncManager;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;

@RunWith(RobolectricTestRunner.class)
public class VoicemailEventFactoryTest {

    /** A seen voicemail the server no longer knows: setRead answers 404, which ends the retries; it stays unread. */
    @Test
    public void voicemailUnknownToTheServerIsNotRetried() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Store.Account me = TestSupport.signIn();
        Store.Event voicemail = TestSupport.backend.store.addEvent(me.login, "s", "v", "rs", "48500100200", "sb", "in",
                "cd", 7, "new", 1);
        TestSupport.syncEvents();
        TestSupport.backend.store.events.remove(voicemail.id);
        NetworkEventSyncManager.started = false;   // the app starts it once per process; afresh for this application
        NetworkEventSyncManager.start(app);

        ContentValues seen = new ContentValues();
        seen.put("new", 0);
        seen.put("dirty", 1);
        app.getContentResolver().update(EventsContract.Voicemails.voicemailsUri, seen, "new=1", null);
        String[] row = new String[3];
        TestSupport.await(() -> {
            // The manager waits 500 ms on the app clock, which moves only when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try (Cursor c = app.getContentResolver().query(EventsContract.Voicemails.voicemailsUri,
                    new String[] {"dirty", "error", "state"}, null, null, null)) {
                c.moveToFirst();
                row[0] = c.getString(0);
                row[1] = c.getString(1);
                row[2] = c.getString(2);
            }
            return "404".equals(row[1]);
        });
        assertEquals("0", row[0]);
        assertEquals("0", row[2]);
    }
}

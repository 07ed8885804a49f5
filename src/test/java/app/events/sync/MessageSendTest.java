/*
 * Robolectric tests of SIP text messages over a simulated stack. PJSIPWrapper records outgoing
 * requests in its outbox and injects incoming ones with remoteMessage. Setup clears stack, service
 * and sync-manager state, starts both sync managers and the SIP service, and waits for
 * registration. Teardown releases the stack again. The test saves a message and checks the sent
 * body and the stored row. It then injects a confirmation, an incoming text and a reply holding a
 * link. Stored rows are read through column, and waitFor polls each condition while advancing the
 * main looper clock.
 */
package app.events.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.push.error.PJSIPManager;
import app.contacts.StringUtil;
import app.sipservice.SipService;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.sip.SipManager;

/**
 * Job 14.2: a queued text goes out as a SIP MESSAGE and is confirmed; an incoming MESSAGE is
 * stored and confirmed back (~[CONF]).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSendTest {

    /**
     * Application context; every row query goes through its content resolver.
     */
    Context context;

    @Before
    public void startSip() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.signIn();
        // a fresh process: no SIP stack, service or sync managers bound to an earlier test's context
        PJSIPManager.release();
        PJSIPWrapper.reset();
        StringUtil.contactRepository = null;
        SipService.inited = false;
        SipManager.instance = null;
        // The started flags stop start from running twice in one process. Resetting them lets
        // start run again for this test's application.
        NetworkEventSyncManager.started = false;
        EventSyncManager.started = false;
        NetworkEventSyncManager.start(context);
        EventSyncManager.start(context);
        SipService.init(context);
        // Blocks until the stack reports registration, within waitFor's 15-second limit.
        waitFor(() -> PJSIPManager.isRegistered());
        PJSIPWrapper.drain();
    }

    @After
    public void stopSip() throws Exception {
        PJSIPManager.release();
        PJSIPWrapper.reset();
    }

    @Test
    public void queuedTextIsSentAndConfirmedAndIncomingTextIsStoredAndConfirmed() throws Exception {
        SipFormattedUri peer = new SipFormattedUri(new SipUri("48500100200", null, "Ann", null), false);
        final MessageEventData out = MessageEventData.create(peer, "hi Ann", null);
        out.saveAsNew(context);
        // The outgoing body prefixes the text with an ID marker holding the message's confId. The
        // peer's confirmation echoes that same confId in a CONF marker.
        final String sent = "~[ID:" + out.confId + "]hi Ann";
        // Waits for both the MESSAGE in the outbox and the stored row's column 13 reading 1.
        // Direction 0 selects the outgoing row, and 1 is used for incoming rows below.
        waitFor(() -> sentBody(sent) && "1".equals(column(out.confId, 0, 13)));
        assertEquals("0", column(out.confId, 0, 16));

        // the peer's phone confirms delivery
        PJSIPWrapper.remoteMessage("sip:48500100200@sip.test", "text/plain", "~[CONF:" + out.confId + "]", "h1");
        // A CONF marker with the same confId moves that column from 1 to 2.
        waitFor(() -> "2".equals(column(out.confId, 0, 13)));

        // an incoming text is stored and its delivery confirmed to the sender
        PJSIPWrapper.remoteMessage("\"Bob\" <sip:48500100300@sip.test>", "text/plain", "~[ID:abc123]hello", "h2");
        waitFor(() -> sentBody("~[CONF:abc123]"));
        // The stored incoming row has the ID marker stripped from its text. The sender is stored
        // as the bare user part, without display name or host.
        assertEquals("hello", column("abc123", 1, 27));
        assertEquals("48500100300", column("abc123", 1, 3));

        // an incoming reply that holds a link keeps its words and its link
        PJSIPWrapper.remoteMessage("\"Bob\" <sip:48500100300@sip.test>", "text/plain",
                "~[ID:abc124]{\"REPLY_TO\":{\"confId\":\"abc123\"}}see example.com/page please", "h3");
        // The reply's JSON prefix is left out of the stored text, and the bare link is stored
        // separately with an http scheme added.
        waitFor(() -> sentBody("~[CONF:abc124]"));
        assertEquals("see example.com/page please", column("abc124", 1, 27));
        assertEquals("http://example.com/page", column("abc124", 1, 28));
    }

    static boolean sentBody(String body) {
        // The outbox is shared with the stack's threads, so it is read under its own lock. Each
        // entry holds the method at index 0 and the body at index 2.
        synchronized (PJSIPWrapper.outbox) {
            for (String[] m : PJSIPWrapper.outbox) {
                if ("MESSAGE".equals(m[0]) && body.equals(m[2])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the string at a projection index for the row with this confId and direction. It
     * returns null while no row matches, which lets waitFor keep polling.
     */
    String column(String confId, int direction, int index) {
        Cursor c = context.getContentResolver().query(EventsContract.Messages.messagesUri,
                EventsContract.EventsColumns.eventsProjection, "conf_id=? AND direction=?",
                new String[] {confId, Integer.toString(direction)}, null);
        assertNotNull(c);
        try {
            return c.moveToFirst() ? c.getString(index) : null;
        } finally {
            c.close();
        }
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Fifteen-second wall-clock deadline. Each pass moves the main looper clock 600 ms, then
        // sleeps 50 ms so background threads can progress.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(50);
        }
    }
}

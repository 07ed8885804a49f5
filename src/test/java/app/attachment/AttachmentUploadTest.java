/*
 * Robolectric tests of the outgoing image attachment path. An event saved to the events provider
 * is picked up by the event sync managers, uploaded to the test backend, and announced to the peer
 * over SIP. startSip starts the SIP stack and sync managers fresh for each test. Each test then
 * saves an ImageAttachmentEventData and polls with waitFor until the events row and the SIP outbox
 * show the outcome. column and attachmentId read the event's row by conf_id, and sent scans the
 * messages the SIP wrapper recorded.
 */
package app.attachment;

import static org.junit.Assert.assertArrayEquals;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.contacts.StringUtil;
import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import app.push.error.PJSIPManager;
import app.sipservice.SipService;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;

/**
 * Job 14.7: a queued outgoing image is uploaded (multipart POST /attachment), its recipients set
 * (PUT /attachment/<id>), and the attachment id sent to the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentUploadTest {

    Context context;
    Store.Account me;

    /**
     * Static state left by an earlier test is cleared first: the SIP manager, the wrapper, the
     * contact repository and both sync managers' started flags. Otherwise start and init could
     * treat themselves as already running. Setup then waits for SIP registration before the test
     * body runs.
     */
    @Before
    public void startSip() throws Exception {
        context = RuntimeEnvironment.getApplication();
        me = TestSupport.signIn();
        PJSIPManager.release();
        PJSIPWrapper.reset();
        StringUtil.contactRepository = null;
        SipService.inited = false;
        SipManager.instance = null;
        NetworkEventSyncManager.started = false;
        EventSyncManager.started = false;
        NetworkEventSyncManager.start(context);
        EventSyncManager.start(context);
        SipService.init(context);
        TestSupport.await(() -> PJSIPManager.isRegistered());
        PJSIPWrapper.drain();
    }

    /**
     * Releasing and resetting SIP after each test leaves the next startSip a released stack to
     * begin from.
     */
    @After
    public void stopSip() throws Exception {
        PJSIPManager.release();
        PJSIPWrapper.reset();
    }

    @Test
    public void queuedImageIsUploadedWithRecipientsAndItsIdSent() throws Exception {
        Store.Account peer = TestSupport.newUser("Ann");
        // Nine bytes are enough, because the test only compares them byte for byte with what the
        // backend stored.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        File photo = new File(StorageUtils.getHiddenFilePath("attachments/") + "photo1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), image);
        SipFormattedUri to = new SipFormattedUri(new SipUri(peer.login, null, "Ann", null), false);
        ImageAttachmentEventData event = ImageAttachmentEventData.create(to, photo.getPath());
        // A thumbnail file is written at the event's thumbnail path before the event is saved.
        Files.write(new File(event.getLocalThumbPath()).toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 9});
        event.saveAsNew(context);

        // Both conditions are needed. data1 must hold an attachment id, and a SIP message must
        // carry that same id after the text ~[ATT RID:'.
        waitFor(() -> attachmentId(event.confId) != null && sent("~[ATT RID:'" + attachmentId(event.confId)));
        // The backend's copy is looked up by that id, and must belong to the signed-in user, hold
        // exactly the written bytes and list the peer among its recipients.
        Store.Attachment stored = TestSupport.backend.store.attachments.get(attachmentId(event.confId));
        assertNotNull(stored);
        assertEquals(me.login, stored.owner);
        assertArrayEquals(image, stored.data);
        assertTrue(stored.recipients.contains(peer.login));
    }

    @Test
    public void unreadableFileFailsTheUploadAndIsKeptForRetry() throws Exception {
        Store.Account peer = TestSupport.newUser("Bob");
        SipFormattedUri to = new SipFormattedUri(new SipUri(peer.login, null, "Bob", null), false);
        // the picked file is gone: the upload fails ("500") and the event waits for a retry
        ImageAttachmentEventData event = ImageAttachmentEventData.create(to,
                StorageUtils.getHiddenFilePath("attachments/") + "gone.jpg");
        event.saveAsNew(context);

        // An error column of "500" marks the failed upload. The event must then keep no attachment
        // id, stay dirty with a value above zero, and send no ~[ATT message.
        waitFor(() -> "500".equals(column(event.confId, "error")));
        assertEquals(null, attachmentId(event.confId));
        assertTrue(Integer.parseInt(column(event.confId, "dirty")) > 0);
        assertTrue(!sent("~[ATT"));
    }

    /**
     * Reads one column of the first events row with this conf_id as a string, and gives null when
     * there is no row. The cursor is closed in finally, even when the column lookup throws.
     */
    String column(String confId, String name) {
        Cursor c = context.getContentResolver().query(EventsContract.EventsColumns.eventsUri,
                EventsContract.EventsColumns.eventsProjection, "conf_id=?", new String[] {confId}, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The attachment id is kept in data1. An empty string counts the same as null, so callers need
     * only test for null.
     */
    String attachmentId(String confId) {
        Cursor c = context.getContentResolver().query(EventsContract.EventsColumns.eventsUri,
                EventsContract.EventsColumns.eventsProjection, "conf_id=?",
                new String[] {confId}, null);
        try {
            String id = c.moveToFirst() ? c.getString(c.getColumnIndex("data1")) : null;
            return id == null || id.isEmpty() ? null : id;
        } finally {
            c.close();
        }
    }

    /** Lets the clock run, so the sync manager's delayed pass comes, until done holds. */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Each round advances the main looper's fake clock by 600 ms so delayed work runs, then
        // sleeps 50 ms of real time. The 15 s deadline is measured in real time, and a condition
        // that never holds fails with "timed out".
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(50);
        }
    }

    static boolean sent(String bodyStart) {
        // The outbox is locked while it is scanned. Element 0 must equal MESSAGE and element 2
        // only has to contain the text, so a match can fall anywhere in it, not just at the start.
        synchronized (PJSIPWrapper.outbox) {
            for (String[] m : PJSIPWrapper.outbox) {
                if ("MESSAGE".equals(m[0]) && m[2].contains(bodyStart)) {
                    return true;
                }
            }
        }
        return false;
    }
}

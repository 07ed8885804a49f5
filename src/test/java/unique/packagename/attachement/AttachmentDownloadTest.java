/*
 * Tests attachment download through the incoming SIP message path. Setup signs in, clears static
 * state of the SIP stack, the sync managers and the contact repository, and starts them again. It
 * then waits for registration, drains the wrapper and subscribes to EventBus to collect Progress
 * events. Each test injects a remote message carrying an attachment marker. One checks that the
 * original and the thumbnail are written with the server's bytes; the other checks that a missing
 * attachment leaves error 404 and dirty 0 on its event row. Teardown unregisters and releases the
 * stack, so each test starts again from setup.
 */
package unique.packagename.attachement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;

/**
 * Job 14.8: an incoming image message makes the app fetch the thumbnail and (auto-download on)
 * the original from /attachment, saved under attachments/, with Progress events posted.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDownloadTest {

    Context context;
    Store.Account me;
    /**
     * Events may be posted from threads other than the test thread, so a copy-on-write list lets
     * waitFor read it while the subscriber adds to it.
     */
    final List<Progress> progress = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onProgress(Progress p) {
        progress.add(p);
    }

    @Before
    public void startSip() throws Exception {
        context = RuntimeEnvironment.getApplication();
        me = TestSupport.signIn();
        // Static state left by an earlier test is cleared here, before the start and init calls
        // below run.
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
        // Drains what the wrapper queued during registration before the test sends its own
        // traffic.
        PJSIPWrapper.drain();
        // Registration comes last, so only Progress events from the test body are collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopSip() throws Exception {
        // Unregistering comes before the release, so nothing is added to this instance's list once
        // the stack is torn down.
        EventBus.getDefault().unregister(this);
        PJSIPManager.release();
        PJSIPWrapper.reset();
    }

    @Test
    public void incomingImageIsDownloadedUnderAttachments() throws Exception {
        // images auto-download on Wi-Fi or mobile data
        SettingsManagerImpl.getInstance().store.settings.get("settings_key_data_images").value = "1";
        Store.Account peer = TestSupport.newUser("Ann");
        Store.Attachment at = new Store.Attachment();
        // Building the id from the peer's login keeps it apart from attachments of other users in
        // the shared store.
        at.id = "att" + peer.login;
        at.owner = peer.login;
        at.filename = "p.jpg";
        at.type = "image/jpeg";
        at.data = new byte[] {(byte) 0xFF, (byte) 0xD8, 7, 7, 7, (byte) 0xFF, (byte) 0xD9};
        at.thumb = new byte[] {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9};
        // Lists the signed-in user as a recipient of the stored attachment.
        at.recipients.add(me.login);
        TestSupport.backend.store.attachments.put(at.id, at);

        // The ID tag in the body becomes the event's conf_id, which the second test relies on when
        // it looks up "gone" plus the login. The ATT tag names the server attachment by RID.
        PJSIPWrapper.remoteMessage("\"Ann\" <sip:" + peer.login + "@sip.test>", "text/plain",
                "~[ID:img" + peer.login + "]~[ATT RID:'" + at.id + "' type:'0' ext:'.jpg']", "h1");
        // save-media is on by default: the original is published to the public attachments folder
        File original = new File(StorageUtils.getPublicRoot() + "attachments/" + at.id + ".jpg");
        File thumb = new File(StorageUtils.getHiddenFilePath("attachments/") + "thumb_" + at.id + ".jpg");
        // The wait needs both files on disk and at least one Progress event before the bytes are
        // compared.
        waitFor(() -> original.exists() && thumb.exists() && !progress.isEmpty());
        assertArrayEquals(at.data, Files.readAllBytes(original.toPath()));
        assertArrayEquals(at.thumb, Files.readAllBytes(thumb.toPath()));
    }

    @Test
    public void attachmentMissingOnTheServerStopsTheRetries() throws Exception {
        Store.Account peer = TestSupport.newUser("Bob");
        // RID 'nosuch' is never put in the backend store, so the server has no such attachment.
        PJSIPWrapper.remoteMessage("\"Bob\" <sip:" + peer.login + "@sip.test>", "text/plain",
                "~[ID:gone" + peer.login + "]~[ATT RID:'nosuch' type:'0' ext:'.jpg']", "h2");
        // 404 is final: the row keeps the error and is no longer dirty
        waitFor(() -> "404".equals(column("gone" + peer.login, "error")));
        assertEquals("0", column("gone" + peer.login, "dirty"));
    }

    /**
     * Reads one column of the first events row with the given conf_id, or returns null when there
     * is no row. The cursor is closed in finally even when the column read throws.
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
     * Polls for up to 15 s of wall time. Each round advances the main looper 600 ms of virtual
     * time and sleeps 50 ms of real time, so background threads can make progress. The timeout is
     * checked only while the condition is still false.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(50);
        }
    }
}

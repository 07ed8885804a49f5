package unique.packagename.service.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.core.contacts.auth.AccountHelper;
import app.events.sync.EventSyncManager;
import app.events.sync2.EventsSyncService;
import app.notification.NotificationService;
import backend.Store;
import unique.packagename.TestSupport;

/** Job 13.3: a data push (no call key) starts the events sync; the new message is then notified. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void dataPushSyncsEventsAndTheMessageIsNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services keep their state in statics: start them afresh for this application.
        NotificationService.initialized = false;
        EventsSyncService.initialized = false;
        EventsSyncService.syncAdapter = null;
        EventsSyncService.handler = null;
        EventSyncManager.started = false;
        Store.Account me = TestSupport.signIn();
        Store.Account bob = TestSupport.backend.store.newAccount();
        AccountManager.get(app).setUserData(AccountHelper.getAccount(app), "com.netlive.pbx.EVENTS_SYNC_FINISHED", "true");
        TestSupport.backend.store.addEvent(me.login, "s", "m", "rs", bob.login, "sb", "in", "ms", "s", "mb", "hi", "new", 1);

        FirebaseMessagingService.deliverMessage(Collections.singletonMap("key", "m"), "server").get(5, TimeUnit.SECONDS);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + 20000;
        while (notifications.getNotification(12) == null && System.currentTimeMillis() < end) {
            // The sync waits 3 s and the notifications 500 ms on the app clock, which moves only when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertNotNull(notifications.getNotification(12));
    }

    /** A missed-call push ("mc") only ends the pushed call; it starts no events sync. */
    @Test
    public void missedCallPushStartsNoSync() throws Exception {
        EventsSyncService.initialized = false;
        EventsSyncService.handler = null;
        TestSupport.signIn();
        java.util.Map<String, String> push = new java.util.HashMap<>();
        push.put("key", "mc");
        push.put("cl", "48500100200");
        FirebaseMessagingService.deliverMessage(push, "server").get(5, TimeUnit.SECONDS);
        assertFalse(EventsSyncService.initialized);
    }
}

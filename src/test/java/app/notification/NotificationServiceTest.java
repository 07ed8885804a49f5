/*
 * Checks the missed call notification and the tab badges that unread events feed. Before each test
 * the static state of NotificationService and EventsSyncService is reset, and a user plus a
 * second, activated account are set up on the test backend. The first test shows that notification
 * 11 is held back while the account's finished-sync flag is unset, posted once the flag is "true",
 * and not posted again while the unread count stays the same. The second seeds one missed call and
 * two messages and waits for the badges to show the counts.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;


import android.accounts.AccountManager;

import app.core.contacts.auth.AccountHelper;
import app.events.sync2.EventsSyncService;
import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.tabs.TabsFragmentActivity;

/** Job 13.1: a missed call is notified (id 11) only once the first events sync is over, and not again while the count stays. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Store.Account me;
    /**
     * Second account, used as the caller and sender of every seeded event.
     */
    private Store.Account bob;

    @Before
    public void signedInWithEventsFromBob() throws Exception {
        // The services keep their state in statics: start them afresh for this application.
        NotificationService.initialized = false;
        EventsSyncService.initialized = false;
        EventsSyncService.syncAdapter = null;
        EventsSyncService.handler = null;
        me = TestSupport.signIn();
        bob = TestSupport.backend.store.newAccount();
        bob.activated = true;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Polls until the given notification id is posted or 20 seconds of wall time pass. It returns
     * either way, so callers assert afterwards.
     */
    private void await(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (notifications().getNotification(id) == null && System.currentTimeMillis() < end) {
            // The services' worker threads wait on the app clock, which moves only when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    @Test
    public void nothingBeforeTheFirstSyncIsOverAndNoRepostWhileTheCountStays() throws Exception {
        TestSupport.backend.store.addEvent(me.login, "s", "c", "rs", bob.login, "sb", "in", "cd", 0, "new", 1);
        TestSupport.syncEvents();
        android.accounts.Account account = AccountHelper.getAccount(app);
        // Clearing the flag after the sync leaves the events stored while the account reports no
        // finished first sync.
        AccountManager.get(app).setUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED", null);
        NotificationService.start(app);
        // Two seconds of app clock and a short real sleep give the service time to act before
        // asserting that nothing was posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        assertNull(notifications().getNotification(11));

        AccountManager.get(app).setUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED", "true");
        // start is called again, now with the flag set to "true", and this time the notification
        // must appear.
        NotificationService.start(app);
        await(11);
        assertNotNull(notifications().getNotification(11));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        NotificationService.updateNotifications(app);   // same unread count: no alert, no post
        assertNull(notifications().getNotification(11));
    }

    /** Job 13.2: unread missed calls and messages reach the Calls and Messages tab badges. */
    @Test
    public void unreadCountsReachTheTabBadges() throws Exception {
        VippieApplication.setSipPaused(true);
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.createIntent(app, TabsFragmentActivity.Tabs.TAB_CONTACTS)).setup().get();
        TestSupport.backend.store.addEvent(me.login, "s", "c", "rs", bob.login, "sb", "in", "cd", 0, "new", 1);
        TestSupport.backend.store.addEvent(me.login, "s", "m", "rs", bob.login, "sb", "in", "ms", "s", "mb", "hi", "new", 1);
        TestSupport.backend.store.addEvent(me.login, "s", "m", "rs", bob.login, "sb", "in", "ms", "s", "mb", "yo", "new", 1);
        AccountManager.get(app).setUserData(AccountHelper.getAccount(app), "com.netlive.pbx.EVENTS_SYNC_FINISHED", "true");
        TestSupport.syncEvents();

        // Children of the tab strip are read by position: index 1 carries the Messages badge and
        // index 2 the Calls badge.
        LinearLayout strip = tabs.getTabsContainer();
        TextView calls = strip.getChildAt(2).findViewById(R.id.badge);
        TextView messages = strip.getChildAt(1).findViewById(R.id.badge);
        long end = System.currentTimeMillis() + 10000;
        // Waits on the messages badge only, for up to 10 seconds of wall time. The calls badge is
        // checked once this one shows 2.
        while (!"2".contentEquals(messages.getText()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals("2", messages.getText().toString());
        assertEquals("1", calls.getText().toString());
        assertEquals(View.VISIBLE, calls.getVisibility());
    }
}

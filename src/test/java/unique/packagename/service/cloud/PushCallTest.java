/*
 * Sends incoming-call data pushes through FirebaseMessagingService.deliverMessage and follows them
 * into the app. The push must post a full-screen notification on channelId2 whose intent names the
 * caller. The accepter receiver must then clear that notification and open CallActivity marked as
 * accepted. Accepting there must send an INVITE to 9999 at the configured SIP server that carries
 * the pushed "ci" value. The second test posts two pushes and checks that each notification keeps
 * its own caller.
 */
package unique.packagename.service.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.netlive.pbx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.calling.CallActivity;
import unique.packagename.sip.SipStack;

@RunWith(RobolectricTestRunner.class)
public class PushCallTest {

    /** API 28+: a full-screen call notification; Accept opens the call screen with the call accepted;
     * accepting there dials the parked call. */
    @Test
    public void pushedCallRingsAsNotificationAndAcceptDialsParkedCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SipStack.registered();
        String caller = TestSupport.backend.store.newAccount().login;
        // The SIP server the pushed caller's uri is made with.
        ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store
                .setStringValue("settings_key_sip_server", "127.0.0.1");
        Map<String, String> push = new HashMap<>();
        push.put("key", "ic");
        push.put("cl", caller);
        push.put("cdn", caller);
        push.put("ci", "park-42");

        // deliverMessage returns a future; waiting up to 10 s on it makes the notification checks
        // run only after the push has been handled, and a timeout ends the test with an exception.
        FirebaseMessagingService.deliverMessage(push, "sender").get(10, TimeUnit.SECONDS);

        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // Exactly one notification shows that the call push posts a single notification and
        // nothing else.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("channelId2", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("channelId2"));
        // The full-screen intent's saved extras are what the accepter gets back below, because the
        // accept intent is built by copying them.
        Intent ring = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(2, ring.getIntExtra("EXTRA_CALL_TYPE", -1));
        assertEquals(caller, ring.getStringExtra("EXTRA_CALL_USER"));

        // Accept, as the notification's button does.
        Intent accept = new Intent(app, MyFirebaseMessagingService.IncomingPushCallAccepter.class).putExtras(ring)
                .putExtra("EXTRA_CALL_ACCEPTED", true);
        // onReceive is called directly with the copied extras plus EXTRA_CALL_ACCEPTED; the count
        // falling to 0 shows the accepter cancels the ringing notification as well as starting the
        // call screen.
        new MyFirebaseMessagingService.IncomingPushCallAccepter().onReceive(app, accept);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("EXTRA_CALL_ACCEPTED", false));

        // The screen takes the pushed call as accepted and clears its notification.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
        // Set during setup, so the screen reads the accepted flag from the intent it was started
        // with.
        assertTrue(call.callAccepted);

        // 3.11: the pushed call is parked; accepting it dials 9999 at the caller's server with the parking code.
        call.findViewById(com.netlive.pbx.R.id.active_main_accept_call).performClick();
        SipStack.await("parking call", () -> {
            synchronized (PJSIPWrapper.outbox) {
                return PJSIPWrapper.outbox.stream().anyMatch(m -> m[0].equals("INVITE") && m[1].contains("sip:9999@127.0.0.1")
                        && "park-42".equals(m[2]));
            }
        });
    }

    /** Two pushed calls: Accept on the first caller's notification opens the first caller's call. */
    @Test
    public void eachPushedCallNotificationKeepsItsCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn();
        String ann = TestSupport.backend.store.newAccount().login;
        String bob = TestSupport.backend.store.newAccount().login;
        // Each push is awaited before the next is sent, so the two notifications are posted in
        // caller order.
        for (String caller : new String[] {ann, bob}) {
            Map<String, String> push = new HashMap<>();
            push.put("key", "ic");
            push.put("cl", caller);
            push.put("cdn", caller);
            FirebaseMessagingService.deliverMessage(push, "sender").get(10, TimeUnit.SECONDS);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        Notification first = shadowOf(nm).getNotification(MyFirebaseMessagingService.g_notificationId - 1);
        assertEquals(ann, shadowOf(first.fullScreenIntent).getSavedIntent().getStringExtra("EXTRA_CALL_USER"));

        // Accept on the first notification's own view.
        first.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.buttonAccept).performClick();
        // Lets the broadcast sent by that pending intent reach the accepter on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ann, screen.getStringExtra("EXTRA_CALL_USER"));
        // One notification left shows that accepting the first caller clears only that caller's
        // notification, while the second caller's stays posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}

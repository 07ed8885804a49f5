package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.sip.SipManager;
import unique.packagename.sip.SipStack;

/** Job 3.2: a failed registration is retried by alarm, 5 s for five attempts, then every 30 s. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationSchedulerTest {

    private ShadowAlarmManager alarms;

    @Before
    public void freshStack() {
        SipStack.fresh();
        alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Delay of the pending registration alarm from now, in seconds (rounded). */
    private long pendingDelaySeconds() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        return Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0);
    }

    @Test
    public void failedRegistrationIsRetriedFiveTimesAfter5sThenEvery30s() throws Exception {
        TestSupport.signIn();
        PJSIPWrapper.setRegistrationResult(503, "Service Unavailable");

        VippieApplication.registerSip();

        SipStack.await("retry alarm", () -> alarms.peekNextScheduledAlarm() != null);
        SipManager manager = (SipManager) SipManager.getInstance();
        assertFalse(manager.registered);

        // The count of failures so far depends on how many registrations the start sent.
        VippieApplication.failedRegisterAttempts = 0;
        for (int attempt = 1; attempt <= 6; attempt++) {
            manager.handleRegistrationResult(503, "Service Unavailable");
            assertEquals(attempt <= 5 ? 5 : 30, pendingDelaySeconds());
        }
        // Success resets the count and cancels the pending retry.
        manager.handleRegistrationResult(200, "OK");
        assertEquals(0, VippieApplication.failedRegisterAttempts);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(manager.registered);
    }

    /** After the app has been in the background, a failed registration is still retried. */
    @Test
    public void failedRegistrationIsRetriedAfterTheAppWasInTheBackground() throws Exception {
        SipStack.registered();
        // In front, then in the background (each report takes effect after the app's 3 s delay).
        for (boolean front : new boolean[] {true, false}) {
            VippieApplication.setForeground(front, "TabsFragmentActivity");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        PJSIPWrapper.setRegistrationResult(503, "Service Unavailable");

        VippieApplication.setForeground(true, "TabsFragmentActivity");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        SipStack.await("retry alarm", () -> alarms.peekNextScheduledAlarm() != null);
    }
}

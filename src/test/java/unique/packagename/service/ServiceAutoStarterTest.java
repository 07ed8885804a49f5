/*
 * Checks the boot-time auto-start path. A BOOT_COMPLETED broadcast must schedule an alarm at least
 * three seconds ahead whose pending intent targets ServiceAutoStarterHelper. Firing that intent
 * must mark the app running and set its connection receiver. The second test calls the helper
 * directly and expects it to do nothing unless both the auto-start and was-registered settings are
 * true. Each test starts signed in, with the app not running and no connection receiver, so any
 * running flag or receiver seen afterward comes from the code under test.
 */
package unique.packagename.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.preferences.SettingsStore;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

/** Job 1.9: BOOT_COMPLETED → 3 s alarm naming ServiceAutoStarterHelper → register or not. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAutoStarterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test; without clearing the running flag and the receiver, state left by an
     * earlier registration would make the assertions pass no matter what the helper does.
     */
    @Before
    public void signedInAndStopped() throws Exception {
        TestSupport.signIn();
        VippieApplication.setAppRunning(false);
        VippieApplication.unregisterConnectionReceiver();
    }

    /**
     * Writes both booleans straight into the shared settings store's map, so the helper sees them
     * on its next call; get expects both keys to be present in that map already.
     */
    private static void set(boolean autoStart, boolean wasRegistered) {
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        store.settings.get("settings_key_service_auto_start").setBooleanValue(autoStart);
        store.settings.get("settings_key_was_registered").setBooleanValue(wasRegistered);
    }

    @Test
    public void bootAlarmReachesTheHelperWhichRegisters() throws Exception {
        set(true, true);
        // Taken before the broadcast, so trigger >= now + 3000 holds only if the alarm is set for
        // at least 3 s after this moment.
        long now = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, which Robolectric advances only when idled;
        // without this no alarm would be scheduled yet.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() >= now + 3000);
        assertEquals(ServiceAutoStarterHelper.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Sending the pending intent delivers its saved broadcast to the helper, and the next idle
        // runs that delivery.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VippieApplication.getAppRunning());
        assertNotNull(VippieApplication.connectionReceiver);
    }

    @Test
    public void noRegistrationWhenAutoStartIsOffOrNeverRegistered() {
        set(false, true);
        // The two calls cover the two blocking cases in turn, auto-start off and then never
        // registered; the checks after them hold only if neither call started the app.
        new ServiceAutoStarterHelper().onReceive(app, new Intent("com.netlive.pbx.startDialer"));
        set(true, false);
        new ServiceAutoStarterHelper().onReceive(app, new Intent("com.netlive.pbx.startDialer"));
        assertFalse(VippieApplication.getAppRunning());
        assertNull(VippieApplication.connectionReceiver);
    }
}

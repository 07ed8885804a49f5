/*
 * Builds the intent that opens the per-contact notification settings. It carries fetch values for
 * a new account's login and a display name, and the screen is started from it. The test switches
 * custom notifications on, picks the short vibration and finishes the screen. It then reads the
 * policy back from the SQL policy store and looks up the notification channel whose id the policy
 * keeps, which must be named after the name extra and placed in the chat group.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.policy.db.SqlPolicyStore;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.VibrationPreference;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomNotificationsActivityTest {

    /** 9.4 (per contact): custom notifications switched on and a vibration picked are saved in the contact's policy, with its chat channel. */
    @Test
    public void contactPolicyIsSavedOnFinish() throws Exception {
        TestSupport.signIn();
        Store.Account other = TestSupport.backend.store.newAccount();
        // as the chat options' openCustomNotifications builds it for a free chat
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomNotificationsActivity.class);
        // The 0 here matches the value passed to queryPolicy below, so the saved row is found by
        // the same login and value.
        Policy.FetchValues.saveToIntent(intent, new Policy.FetchValues(other.login, 0));
        intent.putExtra("EXTRA_NAME", "Eve");
        CustomNotificationsActivity screen = Robolectric.buildActivity(CustomNotificationsActivity.class, intent)
                .setup().get();

        // The preference's click is invoked by reflection with the screen as its argument, so it
        // toggles the same way a tap on the list would.
        ReflectionHelpers.callInstanceMethod(screen.useCustomNotifications, "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, screen.getPreferenceScreen()));
        screen.messageVibration.setSelectedOption(VibrationPreference.Type.TYPE_SHORT);
        // Queued work from the two changes runs before finish is called.
        shadowOf(Looper.getMainLooper()).idle();
        // The test makes no save call of its own, so the policy and its channel must be written
        // when the screen finishes.
        screen.finish();

        Policy saved = new SqlPolicyStore().queryPolicy(other.login, 0);
        assertTrue(saved.enableCustomNotification);
        assertEquals(VibrationPreference.Type.TYPE_SHORT, saved.messageVibrate);
        // The channel is looked up by the messageId stored in the saved policy, which ties the
        // channel to that policy.
        NotificationChannel channel = ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(saved.messageId);
        assertEquals("Eve", channel.getName().toString());
        assertEquals("Chats", channel.getGroup());
    }
}

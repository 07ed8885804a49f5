/*
 * Opens the notifications settings screen from its settings header, sets message vibration,
 * group-chat vibration and group-chat light, and then finishes the screen. A new SqlPolicyStore
 * must then find the chat choice under settings_global policy 0 and the group choices under policy
 * 1. The channel named by that policy's groupId must be in the Groups channel group with vibration
 * off.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.policy.db.SqlPolicyStore;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.VibrationPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsActivityTest {

    /** 9.4 (global): chat and group choices are saved as the settings_global policies 0 and 1; the group channel is recreated. */
    @Test
    public void globalChoicesAreSavedAsPolicies() throws Exception {
        TestSupport.signIn();
        // Unlike SettingsActivityTest, this builds SettingsActivity without the link's intent and
        // goes straight to the notifications header.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter headers = settings.getListView().getAdapter();
        int notifications = SettingsActivityTest.position(headers, R.id.notifications);
        settings.getListView().performItemClick(null, notifications, notifications);
        SettingsNotificationsActivity screen = Robolectric.buildActivity(SettingsNotificationsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        screen.messageVibration.setSelectedOption(VibrationPreference.Type.TYPE_LONG);
        screen.groupChatVibration.setSelectedOption(VibrationPreference.Type.TYPE_OFF);
        screen.groupChatLight.setValue("#FF0000");
        // Runs any main-looper work queued by the three changes before the screen is finished.
        shadowOf(Looper.getMainLooper()).idle();
        screen.finish();

        // A new store reads what was saved to the database, not anything the screen still holds in
        // memory.
        SqlPolicyStore store = new SqlPolicyStore();
        assertEquals(VibrationPreference.Type.TYPE_LONG, store.queryPolicy("settings_global", 0).messageVibrate);
        Policy groups = store.queryPolicy("settings_global", 1);
        assertEquals(VibrationPreference.Type.TYPE_OFF, groups.messageVibrate);
        assertEquals("#FF0000", groups.messageLightHexText);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is looked up by the saved policy's groupId, so its vibration flag has to
        // reflect the TYPE_OFF chosen for group chats.
        NotificationChannel channel = nm.getNotificationChannel(groups.groupId);
        assertEquals("Groups", channel.getGroup());
        assertFalse(channel.shouldVibrate());
    }
}

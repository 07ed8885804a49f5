/*
 * Opens SettingsActivity from the settings link and checks its first and last headers. It checks
 * that the notifications header starts SettingsNotificationsActivity. It also checks that a SIP
 * server typed into the SIP fragment is on disk once the activity has paused and stopped. position
 * is shared with the other settings tests so that they can click headers by id.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.preferences.SettingsStore;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.util.LinkActions;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Searches the adapter linearly and returns the row of the first header with the given id, or
     * -1 when none has it; every item is cast to PreferenceActivity.Header, so the adapter must
     * hold only headers.
     */
    public static int position(ListAdapter adapter, long id) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((PreferenceActivity.Header) adapter.getItem(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /** 9.1 / 9.2: the settings link lists the headers; notifications opens its screen; a SIP value edited there reaches the settings file. */
    @Test
    public void headersOpenScreensAndSipValueIsSavedToFile() throws Exception {
        TestSupport.signIn();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        LinkActions.LinkSettings.execute(from, null);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(from).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();
        ListAdapter headers = settings.getListView().getAdapter();
        // Pins the ends of the list, the details header first and the deactivate header last,
        // whatever lies between them.
        assertEquals(R.id.settings_details_pref, ((PreferenceActivity.Header) headers.getItem(0)).id);
        assertEquals(R.id.setttings_deactivate, ((PreferenceActivity.Header) headers.getItem(headers.getCount() - 1)).id);

        int notifications = position(headers, R.id.notifications);
        settings.getListView().performItemClick(null, notifications, notifications);
        assertEquals(SettingsNotificationsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        int sip = position(headers, R.id.settings_sip_pref);
        settings.getListView().performItemClick(null, sip, sip);
        // The header click adds the SIP fragment through a transaction that runs only when the
        // main looper idles; before this, the fragment list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SipPreferences fragment = (SettingsActivity.SipPreferences)
                settings.getFragmentManager().getFragments().get(0);
        EditTextPreference server = (EditTextPreference) fragment.findPreference("settings_key_sip_server");
        server.setText("sip.example.test");
        // Pausing and stopping is the point by which the edited value must have been written,
        // since the store below reads only the file.
        controller.pause().stop();

        // A fresh store over the same settings_default file, loaded from disk, shows what was
        // saved rather than what any in-memory store holds.
        SettingsStore reread = new SettingsStore(RuntimeEnvironment.getApplication(), "settings_default");
        reread.loadFromFile();
        assertEquals("sip.example.test", reread.settings.get("settings_key_sip_server").value);
    }
}

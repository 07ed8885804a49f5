package unique.packagename.settings.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.preferences.SettingsStore;
import app.ui.profiles.ProfilesFragment;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.codec.Codec;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.settings.SettingsActivityTest;
import unique.packagename.settings.SettingsManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SettingsProfileActivityTest {

    /** 9.3: the profiles header opens the list; a profile added and ticked becomes the settings file and codec set on leaving. */
    @Test
    public void tickedProfileLoadsItsSettingsFileAndCodecsOnLeaving() throws Exception {
        TestSupport.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // the store keeps the context it was made with; its files live there
        SettingsStore work = new SettingsStore(SettingsManagerImpl.getInstance().store.context, "settings_work");
        work.loadFromFile();
        work.setStringValue("settings_key_extension", "205");
        work.saveToFile();
        app.getSharedPreferences("codec_pref_work", Context.MODE_PRIVATE).edit().putInt("G729", -7).commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter headers = settings.getListView().getAdapter();
        int profiles = SettingsActivityTest.position(headers, R.id.settings_profiles_pref);
        settings.getListView().performItemClick(null, profiles, profiles);
        ActivityController<SettingsProfileActivity> controller = Robolectric.buildActivity(
                SettingsProfileActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        ProfilesFragment fragment = (ProfilesFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        fragment.nameInput.setText("work");
        fragment.addButton.performClick();
        ListView list = fragment.getListView();
        int row = fragment.profileAdapter.getPosition("work");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        controller.pause().stop().destroy();

        SettingsStore store = SettingsManagerImpl.getInstance().store;
        try {
            assertEquals("settings_work", store.fileName);
            assertEquals("205", store.settings.get("settings_key_extension").value);
            assertEquals(7, Codec.G729.mPriority);
            assertFalse(Codec.G729.mIsEnable);
        } finally {
            store.fileName = "settings_default";
            store.loadFromFile();
            Codec.G729.mPriority = Codec.G729.ordinal() + 1;
            Codec.G729.mIsEnable = true;
        }
    }

    /** A display name outside Latin-1 reads back as saved. */
    @Test
    public void storeKeepsADisplayNameOutsideLatin1AcrossAReload() {
        Context context = SettingsManagerImpl.getInstance().store.context;
        SettingsStore saved = new SettingsStore(context, "settings_names");
        saved.setStringValue("settings_key_display_name", "Łucja Żak");
        saved.saveToFile();
        assertEquals("Łucja Żak", new SettingsStore(context, "settings_names").settings.get("settings_key_display_name").value);
    }
}

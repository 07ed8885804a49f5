package unique.packagename.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import backend.Store;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.util.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailPreferencesTest {

    static SettingsActivity.VoiceMailPreferences open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter headers = settings.getListView().getAdapter();
        int voicemail = SettingsActivityTest.position(headers, R.id.settings_voicemail_pref);
        settings.getListView().performItemClick(null, voicemail, voicemail);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.VoiceMailPreferences fragment = (SettingsActivity.VoiceMailPreferences)
                settings.getFragmentManager().getFragments().get(0);
        TestSupport.await(() -> fragment.voicemailTask == null);
        return fragment;
    }

    static PreferenceGreetingVoicemail.ViewHolder greetingRow(SettingsActivity.VoiceMailPreferences fragment) {
        PreferenceGreetingVoicemail greeting = (PreferenceGreetingVoicemail) fragment.findPreference("settings_key_voicemail_record");
        return (PreferenceGreetingVoicemail.ViewHolder) greeting.getView(null, new FrameLayout(fragment.getActivity())).getTag();
    }

    /** 9.5: a greeting recorded in the voicemail settings is uploaded to /voicemail/greeting, played back, and deleted. */
    @Test
    public void greetingIsRecordedUploadedPlayedAndDeleted() throws Exception {
        Store.Account account = TestSupport.signIn();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SettingsActivity.VoiceMailPreferences fragment = open();
        PreferenceGreetingVoicemail greeting = (PreferenceGreetingVoicemail) fragment.findPreference("settings_key_voicemail_record");
        PreferenceGreetingVoicemail.ViewHolder row = greetingRow(fragment);

        row.recordButton.performClick();
        assertTrue(greeting.recording);
        byte[] voice = {1, 2, 3, 4, 5, 6, 7, 8};
        // what the microphone wrote to the recorder's output file
        try (FileOutputStream out = new FileOutputStream(new File(StorageUtils.getHiddenFilePath("temp/"), "greeting_voicemail_temporary.mp3"))) {
            out.write(voice);
        }
        row.recordButton.performClick();
        assertFalse(greeting.recording);
        String uploaded = fragment.getString(R.string.uploading_success);
        TestSupport.await(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(voice, account.greeting);
        assertEquals(View.VISIBLE, row.recorderLayout.getVisibility());

        row.playLayout.performClick();
        assertTrue(greeting.mediaPlayer.isPlaying());

        row.deleteLayout.performClick();
        TestSupport.await(() -> row.recorderLayout.getVisibility() == View.GONE);
        assertNull(account.greeting);
    }

    /** Voicemail save: switching voicemail on saves without the "error saving" toast; switching it off also deletes the greeting. */
    @Test
    public void voicemailSwitchSavesAndOffDeletesGreeting() throws Exception {
        Store.Account account = TestSupport.signIn();
        account.greeting = new byte[] {9, 9};
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SettingsActivity.VoiceMailPreferences fragment = open();
        greetingRow(fragment);
        CheckBoxPreference enabled = (CheckBoxPreference) fragment.findPreference("settings_key_voicemail_enable");
        PreferenceScreen screen = fragment.getPreferenceScreen();
        String savingError = fragment.getString(R.string.voicemail_error_saving_settings);

        ReflectionHelpers.callInstanceMethod(enabled, "performClick", ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, screen));
        TestSupport.await(() -> fragment.voicemailTask == null);
        assertTrue(enabled.isChecked());
        assertTrue(fragment.findPreference("settings_key_voicemail_record").isEnabled());
        assertNotEquals(savingError, ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.voicemailChanged);

        ReflectionHelpers.callInstanceMethod(enabled, "performClick", ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, screen));
        TestSupport.await(() -> fragment.voicemailTask == null && account.greeting == null);
        assertFalse(fragment.findPreference("settings_key_voicemail_email").isEnabled());
        assertNotEquals(savingError, ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Opens the settings screen, selects the video header by its position, and fires the codecs
 * preference's click listener to obtain the intent for the codec list. The codec screen is built
 * from that intent through an ActivityController, so the test can take it all the way to destroy
 * before reading the saved priorities from a shared preferences file. The two codecs are swapped,
 * and the one now second is unticked. The moved-up codec must then hold the old first priority,
 * while the unticked one is stored with its own priority negated.
 */
package unique.packagename.codec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.settings.SettingsActivityTest;
import unique.packagename.widget.draglist.DragSortListView;

@RunWith(RobolectricTestRunner.class)
public class CodecActivityTest {

    /** 9.2: video settings open the codec list; a dropped row and an unticked codec are saved as ±priority. */
    @Test
    public void reorderAndDisableAreSavedPerProfile() throws Exception {
        TestSupport.signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter headers = settings.getListView().getAdapter();
        int video = SettingsActivityTest.position(headers, R.id.settings_video_pref);
        settings.getListView().performItemClick(null, video, video);
        // Idling the main looper lets the header click show its fragment before the fragment
        // manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.ScreenVideoPreferences fragment = (SettingsActivity.ScreenVideoPreferences)
                settings.getFragmentManager().getFragments().get(0);
        Preference codecs = fragment.findPreference("settings_key_video_codecs");
        codecs.getOnPreferenceClickListener().onPreferenceClick(codecs);

        ActivityController<CodecActivity> controller = Robolectric.buildActivity(CodecActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        DragSortListView list = CodecActivity.getListView(controller.get());
        CodecActivity.CodecAdapter adapter = (CodecActivity.CodecAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        Codec first = adapter.getCodec(0);
        Codec second = adapter.getCodec(1);
        int p0 = first.mPriority;
        int p1 = second.mPriority;
        // Drops row 0 onto position 1, which swaps the two codecs; p0 and p1 were read before the
        // move so the saved values can be compared with them.
        adapter.drop(0, 1);
        assertEquals(second, adapter.getCodec(0));
        ((CheckBox) adapter.getView(1, null, list).findViewById(R.id.codec_enabled)).setChecked(false);
        // The screen is taken through pause, stop and destroy before the preferences file is read,
        // so whatever it saves on the way down is included.
        controller.pause().stop().destroy();

        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("codec_pref_default", Context.MODE_PRIVATE);
        // With p0 = 10 and p1 = 20, for example, the codec moved up is saved as 10 and the
        // disabled one as -20.
        assertEquals(p0, saved.getInt(second.name(), 0));
        assertEquals(-p1, saved.getInt(first.name(), 0));
        first.mIsEnable = true;
    }
}

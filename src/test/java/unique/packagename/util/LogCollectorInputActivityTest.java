/*
 * Robolectric test of the log-sending form. Sending without a description keeps the activity open
 * with an error toast. Filling the description lets it finish and store the sender e-mail in the
 * settings file.
 */
package unique.packagename.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.preferences.SettingsStore;
import com.netlive.pbx.R;

@RunWith(RobolectricTestRunner.class)
public class LogCollectorInputActivityTest {

    /** 9.8: with no description nothing is kept; with both fields the sender e-mail is saved to the settings file. */
    @Test
    public void savesSenderEmail() {
        LogCollectorInputActivity activity = Robolectric.buildActivity(LogCollectorInputActivity.class, new Intent()).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText("me@example.test");
        // Only the e-mail is filled in, so the send is refused: the activity stays open and the
        // latest toast is the input-error text.
        activity.findViewById(R.id.send_btn).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.log_input_error_msg), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.description)).setText("calls drop");
        activity.findViewById(R.id.send_btn).performClick();
        assertTrue(activity.isFinishing());
        // A separate store reads "settings_default" back from disk. Passing therefore shows the
        // e-mail was written to the file, not only kept in the activity's memory.
        SettingsStore reread = new SettingsStore(RuntimeEnvironment.getApplication(), "settings_default");
        reread.loadFromFile();
        assertEquals("me@example.test", reread.settings.get("settings_key_log_sender_email").value);
    }
}

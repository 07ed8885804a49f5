/*
 * Opens Main with a settings deep link on a signed-in device and checks that it starts the tabs
 * and then the settings screen, then finishes itself.
 */
package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/** Job 1.3: a vippiePbxOHN:// link opened on a signed-in device reaches the tabs and then its screen. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void settingsLinkOpensTabsThenSettings() throws Exception {
        TestSupport.signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vippiePbxOHN://settings"))
                .setClass(RuntimeEnvironment.getApplication(), Main.class);
        Main main = Robolectric.buildActivity(Main.class, link).setup().get();

        Intent target = AppStart.nextStarted(main, 15000);   // the latest start comes first
        assertEquals(SettingsActivity.class.getName(), target.getComponent().getClassName());
        // The second read returns the earlier start, which is the tabs.
        assertEquals(TabsFragmentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Main finishes once it has handed the link on.
        assertEquals(true, main.isFinishing());
    }
}

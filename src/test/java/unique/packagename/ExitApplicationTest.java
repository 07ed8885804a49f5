package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.dialer.HelpActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/** Job 1.10: exit closes every open screen by the FINISH broadcast; Main comes back only when asked. */
@RunWith(RobolectricTestRunner.class)
public class ExitApplicationTest {

    @Test
    public void exitFinishesTheScreensAndRelaunchesMainOnce() throws Exception {
        TestSupport.signIn();
        VippieApplication.setSipPaused(true);
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        VippieApplication.setAppRunning(true);
        VippieApplication.pendingMainLaunch = true;
        // As on a device, unbinding calls no onServiceDisconnected (Robolectric's would, and
        // SipManager answers that with another deinit and unbind, without end).
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);

        tabs.exitApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(help.isFinishing());
        assertTrue(tabs.isFinishing());
        assertTrue(!VippieApplication.getAppRunning());
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        VippieApplication.exitApplication();   // the request was used up
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

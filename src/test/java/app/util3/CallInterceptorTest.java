/*
 * Checks two cases once SIP is registered. A call intent sent to the tabs activity opens the call
 * screen for its number, and a dial intent without data opens none.
 */
package app.util3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.calling.CallActivity;
import unique.packagename.sip.SipStack;
import unique.packagename.tabs.TabsFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class CallInterceptorTest {

    /**
     * Drains every started activity recorded on the application and returns the first one aimed at
     * CallActivity, or null if there is none. Every intent it passes over is consumed, so a later
     * call sees only newer intents.
     */
    private static Intent callScreen(Application app) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (CallActivity.class.getName().equals(next.getComponent() == null ? null
                    : next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void nativeCallIntentDialsTheNumberOnceRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SipStack.registered();
        Intent intent = TabsFragmentActivity.createIntent(app).setAction(Intent.ACTION_CALL)
                .setData(Uri.parse("tel:+48%20600%20100%20200"));

        Robolectric.buildActivity(TabsFragmentActivity.class, intent).setup();

        Intent[] call = new Intent[1];
        // The one-element array lets the lambda hand the found intent out. SipStack.await repeats
        // callScreen until it returns an intent.
        SipStack.await("call screen", () -> (call[0] = callScreen(app)) != null);
        // The encoded spaces are gone from the number the call screen receives:
        // "+48%20600%20100%20200" arrives as "+48600100200".
        assertEquals("+48600100200", call[0].getStringExtra("EXTRA_CALL_USER"));
        assertEquals(true, call[0].getBooleanExtra("EXTRA_CALL_EXTERNAL", false));

        // Without data it is no call.
        Robolectric.buildActivity(TabsFragmentActivity.class,
                TabsFragmentActivity.createIntent(app).setAction(Intent.ACTION_DIAL)).setup();
        SipStack.await("idle", () -> true);
        // The first call to callScreen already consumed the first launch's intents, so any
        // CallActivity intent found here would come from the dial intent.
        assertFalse(callScreen(app) != null);
    }
}

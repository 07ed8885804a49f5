/*
 * Drives the number-entry registration screen against the test backend, then clicks the terms link
 * of the registration fragment that is resumed. It replays the activity intent that click started
 * as a SimpleWebView. It then checks that the web view loaded the backend's terms page with
 * JavaScript on, that its client keeps a foreign link inside the view, and that the screen opts
 * out of visibility tracking.
 */
package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.netlive.pbx.R;

import registration.ui.BaseRegistrationFragment;
import unique.packagename.TestSupport;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.number.RegistrationByNumberTest;

/** Job 1.8: the page the registration screen's terms link opens, in a JS-enabled WebView that keeps links. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebViewTest {

    @Test
    public void termsPageLoadsInsideTheApp() throws Exception {
        TestSupport.useBackend();
        SingleActivityRegistration host = RegistrationByNumberTest.numberPage("601234567");
        // Only a resumed registration fragment gets the click; any other fragment in the manager
        // is skipped.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseRegistrationFragment && f.isResumed()) {
                ((BaseRegistrationFragment) f).termsView.performClick();
            }
        }
        // Robolectric records started activities instead of launching them, so the screen is built
        // from the very intent the click produced.
        Intent intent = shadowOf(host).getNextStartedActivity();
        SimpleWebView screen = Robolectric.buildActivity(SimpleWebView.class, intent).setup().get();

        WebView web = screen.findViewById(R.id.web_view_screen);
        assertEquals("https://terms.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // False from shouldOverrideUrlLoading means the WebView loads the link itself instead of
        // handing it elsewhere.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/"));
        assertFalse(screen.shouldTrackVisibility());
    }
}

package unique.packagename.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.netlive.pbx.R;

/** Job 1.8: the page the registration screen's terms link opens, in a JS-enabled WebView that keeps links. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebViewTest {

    @Test
    public void termsPageLoadsInsideTheApp() {
        // The intent BaseRegistrationFragment.showTerms builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleWebView.class);
        SimpleWebView.putRegisteredUserScope(intent, false);
        intent.putExtra("extra_uri", "https://www.company.example/privacy-policy/");
        intent.putExtra("extra_zooming", true);
        SimpleWebView screen = Robolectric.buildActivity(SimpleWebView.class, intent).setup().get();

        WebView web = screen.findViewById(R.id.web_view_screen);
        assertEquals("https://www.company.example/privacy-policy/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/"));
        assertFalse(screen.shouldTrackVisibility());
    }
}

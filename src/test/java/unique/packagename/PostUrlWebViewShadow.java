package unique.packagename;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView ignores postUrl; this one keeps the last URL and body posted. */
@Implements(WebView.class)
public class PostUrlWebViewShadow extends ShadowWebView {

    public static String url;
    public static byte[] body;

    @Implementation
    protected void postUrl(String postUrl, byte[] postData) {
        url = postUrl;
        body = postData;
    }
}

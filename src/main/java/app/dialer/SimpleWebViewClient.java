package app.dialer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import unique.packagename.dialer.SimpleWebView;

/**
 * WebViewClient which always loads new URL, opened thru WebView.
 *
 */
public class SimpleWebViewClient extends WebViewClient {

	public SimpleWebViewClient(SimpleWebView activity) {
		// Nothing need to be done
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets this WebView load the URL itself instead of handing it to another
		// app.
		return false;
	}

}

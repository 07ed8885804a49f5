/*
 * Loads a URI from the launching intent into a WebView with JavaScript on, the smallest text size
 * and zoom set by an extra that defaults to on. The static helpers put the URI and the
 * registered-user scope into an intent before it is started. The scope extra, true when absent, is
 * what shouldTrackVisibility reports to the base activity.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.ui.BaseActivity;
import app.dialer.SimpleWebViewClient;

import com.netlive.pbx.R;

public class SimpleWebView extends BaseActivity {
	public static void putUri(Intent intent, String uri) {
		intent.putExtra("extra_uri", uri);
	}

	public static void putRegisteredUserScope(Intent intent, boolean registeredUserScope) {
		intent.putExtra("extra_scope_of_registered_user", registeredUserScope);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		String uri = getIntent().getStringExtra("extra_uri");
		// Neither static helper sets this extra, so unless the caller adds it, zoom and the
		// built-in zoom controls stay enabled.
		boolean allowZooming = getIntent().getBooleanExtra("extra_zooming", true);
		WebView webView = (WebView) findViewById(R.id.web_view_screen);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
		webView.getSettings().setSupportZoom(allowZooming);
		webView.getSettings().setBuiltInZoomControls(allowZooming);
		webView.setWebViewClient(new SimpleWebViewClient(this));
		webView.loadUrl(uri);
	}

	@Override
	public boolean shouldTrackVisibility() {
		return getIntent().getBooleanExtra("extra_scope_of_registered_user", true);
	}

	@Override
	public String getActionBarTitle() {
		return null;
	}
}

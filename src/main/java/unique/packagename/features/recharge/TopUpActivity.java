/*
 * Shows the top-up web page in a WebView and keeps the app's balance in step afterwards. onCreate
 * requests the window progress feature, sets the layout through the overridable setContentLayout,
 * enables cookies and JavaScript with multiple windows, registers the bridge as "cpjs", and POSTs
 * the user name to the app's /topup URL. Windows the page opens are added as child WebViews of the
 * main one, and the back key navigates in the most recent of them. A URL containing "#exit" closes
 * the activity. Subclasses hook in through setContentLayout, initExtraViews and updateProgress.
 */
package unique.packagename.features.recharge;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netlive.pbx.R;

import app.ui.SimpleActivity;
import app.balance.ServiceRegistry;

import common.util.log.Logger;

import org.apache.http.util.EncodingUtils;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.settings.SettingsManagerImpl;

public class TopUpActivity extends SimpleActivity {

	public CookieSyncManager cookieSyncManager;
	public WebView webView;

	public boolean pageLoadFailed;
	/**
	 * Asks the registry's balance handler to refresh and does nothing when no handler exists;
	 * TopUpPopUp calls it when destroyed.
	 */
	public void refreshBalance() {
		ServiceRegistry dataStore = (ServiceRegistry) VippieApplication.getRegistry();
		IBalanceHandler balanceHandler = dataStore.balanceHandler;

		if (balanceHandler != null) {
			balanceHandler.requestBalance(this, IBalanceHandler.OnAction.REFRESH);
		}
	};
	public void setContentLayout(){
		setContentView(R.layout.web_view);
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageLoadFailed = false;
		// Window features must be requested before setContentView, which setContentLayout calls
		// next; the platform rejects the request afterwards.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentLayout();

		cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieSyncManager.startSync();
		CookieManager.getInstance().setAcceptCookie(true);

		webView = (WebView) findViewById(R.id.web_view_screen);

		// Runs after the layout is set, so subclasses can look up their views, and before the
		// clients are attached that may call updateProgress.
		initExtraViews();
		webView.setWebViewClient(new TopUpWebViewClient());
		webView.setWebChromeClient(new TopUpChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		// The name "cpjs" must match window.cpjs in the script injected by onPageFinished.
		webView.addJavascriptInterface(new JavascriptBridge(), "cpjs");

		SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		String login = sm.getUserName();
		String data = "l=" + login;
		
		// Sends the user name as form field l in the POST body to the /topup path built by the app
		// state.
		webView.postUrl(VippieApplication.getAppState().buildUrl("/topup"), EncodingUtils.getBytes(data, "base64"));
		
	}
	public void initExtraViews(){
		
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    WebView webView = null;
	    try {
	    	// Targets the last child, the most recently opened pop-up window. When there are no
	    	// children, getChildAt returns null, and a failed cast is caught; both fall back to
	    	// the main WebView.
	    	webView = (WebView) this.webView.getChildAt(this.webView.getChildCount() - 1);
		} catch (Throwable e) {
			Logger.ErrorLogger.error("TopUpActivity onKeyDown ", e);
		}
	    if(webView == null) {
	    	webView = this.webView;
	    }
	    
	    // Back navigates web history only while no load error has been recorded; otherwise the
	    // default key handling applies.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()  && !pageLoadFailed) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Returning to the screen clears the error flag, which re-enables back navigation in the
    	// WebView.
    	pageLoadFailed = false;
    }
	public final class TopUpChromeClient extends WebChromeClient {

		/**
		 * Builds a new WebView with the same settings and this same chrome client, so nested
		 * pop-ups nest again. It adds the view as a child of the main WebView, hands it to the
		 * page through WebViewTransport, and sends the message so the opened window loads into it.
		 */
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

			cookieSyncManager.startSync();
			CookieManager.getInstance().setAcceptCookie(true);

			WebView newWebView = new WebView(asContext());

			newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			newWebView.getSettings().setSupportMultipleWindows(true);
			newWebView.getSettings().setJavaScriptEnabled(true);
			newWebView.setWebChromeClient(this);
			newWebView.setWebViewClient(new TopUpWebViewClient());

			webView.addView(newWebView);

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();

			return true;
		}

		public void onCloseWindow(WebView window) {
			// With three children this removes index 2. Child 0 is never removed, so with a single
			// child nothing happens.
			int pos = webView.getChildCount() - 1; // we want last
			if (pos > 0) { // keep the first child view
				webView.removeViewAt(pos);
			}
		}

		public void onProgressChanged(WebView view, int newProgress) {
			// Forwards progress to updateProgress, which is empty here and overridden by
			// TopUpPopUp.
			updateProgress(view, newProgress, this);
		}

	};
	
	/**
	 * overridden in TopUpPopUp which has progress bar
	 * @param view
	 * @param newProgress
	 */
	public void updateProgress(WebView view, int newProgress, TopUpChromeClient topUpChromeClient) {
		
		
	}

	/**
	 * bridge to inject into our webview
	 */
	public class JavascriptBridge {

	}

	public class TopUpWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			Logger.ErrorLogger.debug("w onPagefinished poszedl url: " + url);

			// Any loaded URL containing "#exit" closes the activity; every other page gets a
			// script that passes its html content, wrapped in head tags, to cpjs.onPageLoaded.
			if (url.contains("#exit")) // intercept exit clause
				finish();
			else {
				view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Set so onKeyDown stops navigating back until onResume clears it.
			pageLoadFailed = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("#exit")) { 
				finish();
				return true;
			}

			// Returning false lets the WebView load every non-exit URL itself.
			return false;
		}
	}

}

/*
 * Shows a bonus web page in a WebView, loaded by POST to the app's "/bonus" URL with cookies and
 * JavaScript turned on. Popups the page opens become child WebViews stacked inside the main
 * WebView, and the newest child is used for Back navigation and removed first on close. Any URL
 * containing "#exit" ends the activity, and onDestroy then asks the registry's balance handler for
 * a refresh. A load error sets pageError, which keeps Back from walking page history until the
 * next onResume.
 */
package unique.packagename.features.balance.bonus;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.ui.SimpleActivity;
import app.balance.ServiceRegistry;
import app.money.bonus.FinishClickListener;
import common.util.log.Logger;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

/**
 * Entry point for Get Bonus Page
 * 
 */
public class BonusGetActivity extends SimpleActivity {

	public WebView m_webView;
	public CookieSyncManager cookieSync;
	/**
	 * Set by onReceivedError and cleared in onCreate and onResume; while true, Back closes the
	 * screen instead of going back a page.
	 */
	public boolean pageError;
	public ProgressBar progressBar;
	
	public class BonusWebClient extends WebViewClient {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("#exit")) {
				finish();
				return true;
			}
			// Returning false lets the WebView load every other URL itself.
			return false;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			pageError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPageFinished(WebView view, final String url) {
			// Exit is checked again here because a page reached by redirect or history may not
			// pass through shouldOverrideUrlLoading.
			Logger.ErrorLogger.debug(String.format("w onPagefinished poszedl url: %s", url));
			if (url.contains("#exit")) {
				finish();
			} else {
				// Hands the page's html markup, wrapped in head tags, to the page's
				// window.cpjs.onPageLoaded function.
				view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
		}

	}

	/**
	 * Web chrome client handling popup windows and page progress.
	 * 
	 */
	public final class BonusChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			cookieSync.startSync();
			CookieManager.getInstance().setAcceptCookie(true);
			// The child reuses this chrome client and gets a fresh BonusWebClient, so popups from
			// a popup nest the same way and still react to "#exit".
			WebView childView = new WebView(asContext());
			childView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			childView.getSettings().setSupportMultipleWindows(true);
			childView.getSettings().setJavaScriptEnabled(true);
			childView.setWebChromeClient(this);
			childView.setWebViewClient(new BonusWebClient());
			m_webView.addView(childView);
			// The new view must be put into the transport carried by resultMsg and the message
			// sent, or the page's window.open gets no window.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childView);
			resultMsg.sendToTarget();

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			updateProgress(newProgress);
		}

		@Override
		public void onCloseWindow(WebView window) {
			// Always removes the newest child, whatever window argument is passed.
			m_webView.removeViewAt(m_webView.getChildCount() - 1);
		}
	}

	/**
	 * Progress 40 shows the bar if hidden and sets it to 40; progress 100 sets 100 and then hides
	 * it.
	 */
	public void updateProgress(int newProgress) {
		if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
			progressBar.setVisibility(View.VISIBLE);
		}
		progressBar.setProgress(newProgress);
		if (newProgress == 100) {
			progressBar.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageError = false;
		// Window features must be requested before setContentView in inflateLayout, or Android
		// throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		inflateLayout();
		cookieSync = CookieSyncManager.createInstance(this);
		cookieSync.startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		m_webView = (WebView) findViewById(R.id.web_view_screen);

		// Must run before the chrome client is set, since updateProgress dereferences progressBar.
		bindProgressBar();
		m_webView.setWebViewClient(new BonusWebClient());
		m_webView.setWebChromeClient(new BonusChromeClient());
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		m_webView.getSettings().setSupportMultipleWindows(true);
		((ImageView) findViewById(R.id.message_notification_close_btn)).setOnClickListener(new FinishClickListener(this));
		((TextView) findViewById(R.id.dialog_title)).setText(R.string.account_get_more_title);
		m_webView.postUrl(VippieApplication.getAppState().buildUrl("/bonus"), null);

	}

	public void bindProgressBar() {
		progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);

	}

	/**
	 * Inflate view for the class.
	 */
	public void inflateLayout() {
		setContentView(R.layout.webview_popup);
	}

	/**
	 * Refresh the balance held by the system.
	 */
	public void refreshBalance() {
		final ServiceRegistry dataStore = (ServiceRegistry) VippieApplication.getRegistry();
		final IBalanceHandler balanceHandler = dataStore.balanceHandler;
		if (balanceHandler != null) {
			balanceHandler.requestBalance(this, IBalanceHandler.OnAction.REFRESH);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		refreshBalance();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView webView = null;
		try {
			// With no popups getChildCount() - 1 is -1, and getChildAt returns null there, so the
			// main view is used; a non-WebView child would fail the cast and be logged.
			webView = (WebView) this.m_webView.getChildAt(this.m_webView.getChildCount() - 1);
		} catch (Throwable exc) {
			Logger.ErrorLogger.error("BonusGetActivity onKeyDown ", exc);
		}
		if (webView == null)
			webView = this.m_webView;
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() && !pageError) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		pageError = false;
	}

}

/*
 * Pop-up variant of the top-up screen that adds a progress bar, a close button and a title. It
 * swaps the layout through setContentLayout and finds the progress bar in initExtraViews, both of
 * which run inside the parent's onCreate. It also refreshes the balance once the pop-up is
 * destroyed.
 */
package unique.packagename.features.recharge;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.recharge.ui.TopUpCloseListener;

import common.util.log.Logger;

/**
 * Popup to handle top up activity, with additonal progress bar
 */
public class TopUpPopUp extends TopUpActivity {

	
	public ProgressBar progressBar;

	@Override
	public void updateProgress(WebView view, int progress, TopUpChromeClient client) {
		// if progress bar is not visible, we set it to be visible when progress is less than 100
		if(progress < 100 && progressBar.getVisibility() == View.GONE) {
			progressBar.setVisibility(View.VISIBLE);
		}
        progressBar.setProgress(progress);
        if(progress == 100) {
        	progressBar.setVisibility(View.GONE);
        }
	}
	
	
	@Override
	public void initExtraViews() {
		// Runs during the parent's onCreate, after the popup layout is set, so the bar is found
		// before any progress callback.
		progressBar = (ProgressBar)findViewById(R.id.web_progress_bar);
		super.initExtraViews();
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.webview_popup);
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ImageView closeButton = (ImageView) findViewById(R.id.message_notification_close_btn);
		closeButton.setOnClickListener(new TopUpCloseListener(this));
		TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
		dialogTitle.setText(R.string.recharge_title);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Refreshes the balance when the pop-up is destroyed, after the payment page is left.
		refreshBalance();
		
	}
	

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        Logger.ErrorLogger.debug("can go back?");
        // Unlike the parent, this walks back only in the main WebView and ignores pageLoadFailed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            Logger.ErrorLogger.info("go back");
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

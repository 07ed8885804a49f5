/*
 * Base fragment activity that configures the window on creation and keeps the application's
 * foreground flag in step with resume and pause. It also reports a screen view on each resume. A
 * finish handler is registered from onCreate to onDestroy, and finishHelper is dispatched when a
 * pause happens because the activity is finishing.
 */
package app.ui;

import androidx.fragment.app.FragmentActivity;

import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.netlive.pbx.R;

import app.ui.events.DialogAction;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

public class VippieFragmentActivity extends FragmentActivity implements DialogAction {

	public final FinishRequestHandler lifecycleHelper = new FinishRequestHandler();
	public EventDispatcher finishHelper = new EventDispatcher();

	/**
	 * Lifecycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard starts hidden, and the window pans rather than resizes when the keyboard
		// opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		lifecycleHelper.register(this);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// setStatusBarColor takes effect only with this flag set and the translucent status
			// flag cleared.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.notification_bar));
		}
	}

	@Override
	public void onDestroy() {
		lifecycleHelper.unregister();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			finishHelper.dispatch(this);
		}
		// Paired with onResume, which sets the flag before super so it is true while resumed. The
		// simple class name identifies the caller.
		VippieApplication.setForeground(false, getClass().getSimpleName());
	}

	@Override
	public void onResume() {
		VippieApplication.setForeground(true, getClass().getSimpleName());
		super.onResume();
		trackScreenView();
	}

	public void trackScreenView() {
		try {
			Tracker t = VippieApplication.getTracker();
			t.setScreenName(this.getClass().getName());
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable t) {
			Logger.ErrorLogger.warn("VippieFragmentActivity", t);
			// Ignore
		}
	}
}

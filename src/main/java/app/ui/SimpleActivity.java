/*
 * Plain Activity counterpart of the AppCompat base. It has the same window setup, status bar
 * colour, finish-broadcast receiver and listener notification on finishing, but no action bar
 * handling. Foreground state is always reported on resume and pause, with no opt-out. hideKeyboard
 * is static, so any activity can use it.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.netlive.pbx.R;

import app.ui.events.DialogAction;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

public class SimpleActivity extends Activity implements DialogAction {

    public boolean isFinishAllowed() {
        return true;
    }

    /**
     * Subclasses override isFinishAllowed to opt out of the finish broadcast; the value must be
     * the same in onCreate and onDestroy.
     */
    public final FinishRequestHandler finishHandler = new FinishRequestHandler() {
         @Override
         public boolean isEnabled() {
            return isFinishAllowed();
        }
    };
    
    public EventDispatcher m_EventDispatcher = new EventDispatcher();

    public Context asContext() {
    	return this;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Registered here and unregistered in onDestroy, so the receiver lasts for the whole life
        // of the activity.
        finishHandler.register(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.notification_bar));
        }
    }

    @Override
    public void onDestroy() {
        finishHandler.unregister();
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        if (isFinishing()) {
            // Only a real close notifies listeners, not a pause for another screen.
            m_EventDispatcher.dispatch(this);
        }
    	// Reported after super.onPause on the way out, and before super.onResume on the way in.
    	VippieApplication.setForeground(false, getClass().getSimpleName());
    }
    
    @Override
    public void onResume() {
    	VippieApplication.setForeground(true, getClass().getSimpleName());
    	super.onResume();
    	
    }

    /**
     * Unlike BaseActivity, onStart reports no foreground state here.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }

    public void dismissKeyboard() {
        hideKeyboard(this);
    }

   
    /**
     * Works for any activity; when nothing has focus, getCurrentFocus is null, and the resulting
     * exception is caught and logged, leaving the keyboard open.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.ErrorLogger.warn("Problem hiding keyboard, will not hide", e);
        }
    }
}

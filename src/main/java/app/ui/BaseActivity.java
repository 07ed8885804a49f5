/*
 * Shared base for the app's AppCompat screens. onCreate sets the window's input mode, pixel format
 * and status bar colour, registers a receiver that finishes the activity on a broadcast, and sets
 * up the action bar with an up button and the subclass title; onDestroy unregisters the receiver.
 * Lifecycle hooks report foreground state to the application class and notify dialog listeners
 * when the activity is finishing. Subclasses steer this by overriding getActionBarTitle,
 * isFinishAllowed and shouldTrackVisibility.
 */
package app.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.netlive.pbx.R;

import java.lang.reflect.Field;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.ui.events.DialogAction;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

public abstract class BaseActivity extends AppCompatActivity implements DialogAction {

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // A null title leaves whatever title the bar already shows.
        if (title != null && actionBar != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public abstract String getActionBarTitle();

    /**
     * finishHandler calls this in both onCreate and onDestroy, so it must return the same value
     * both times, or the receiver is registered but never unregistered, or the reverse.
     */
    public boolean isFinishAllowed() {
        return true;
    }

    public boolean shouldTrackVisibility() {
        return true;
    }

    /**
     * The anonymous subclass ties the handler's isEnabled to this activity's isFinishAllowed.
     */
    public final FinishRequestHandler finishHandler = new FinishRequestHandler() {
        @Override
        public boolean isEnabled() {
            return isFinishAllowed();
        }
    };

    /**
     * Listeners registered here receive this activity when it pauses while finishing.
     */
    public EventDispatcher m_EventDispatcher = new EventDispatcher();


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection forces the cached permanent-menu-key flag to false, so
            // hasPermanentMenuKey reports no hardware menu key; any failure is logged and onCreate
            // carries on.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Logger.ErrorLogger.error("Error on hardwareMenuButton hack");
        }

        // The keyboard starts hidden, and the window pans rather than resizes when the keyboard
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Paired with unregister in onDestroy, so the receiver stays active for the whole life of
        // the activity, not only while it is visible.
        finishHandler.register(this);
        setupActionBar();
        // setStatusBarColor exists from API 21; the draw flag lets the window paint its own status
        // bar background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.notification_bar));
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters while the activity is still valid, before super tears it down.
        finishHandler.unregister();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button in the action bar behaves like back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // isFinishing tells a real close apart from a pause for another screen, and listeners hear
        // only about the close.
        if (isFinishing()) {
            m_EventDispatcher.dispatch(this);
        }
        if (shouldTrackVisibility()) {
            VippieApplication.setForeground(false, getClass().getSimpleName());
        }
    }

    @Override
    public void onResume() {
        // onStart and onResume both report foreground, so the flag is set again whether the
        // activity returns from a pause or from being stopped.
        if (shouldTrackVisibility()) {
            VippieApplication.setForeground(true, getClass().getSimpleName());
        }
        super.onResume();

    }

    @Override
    public void onStart() {
        if (shouldTrackVisibility()) {
            VippieApplication.setForeground(true, getClass().getSimpleName());
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                // getCurrentFocus is null when no view has focus; the resulting exception is
                // caught and logged, and the keyboard stays open.
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.ErrorLogger.warn("Problem hiding keyboard, will not hide", e);
        }
    }

    public void setupActionBar() {
        // Does nothing when the theme provides no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            setActionBarTitle(getActionBarTitle());
        }
    }

	public Context asContext() {
		return this;
	}
}

/*
 * Preference activity that places a styled toolbar with a back arrow above the main preference
 * list and above each nested preference screen's dialog. The main toolbar finishes the activity,
 * and a nested one dismisses its dialog. A finish handler is registered for the activity's
 * lifetime, and finishHelper is dispatched when the activity pauses while finishing.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.netlive.pbx.R;

import app.ui.events.DialogAction;
import common.util.log.Logger;

public class SettingsActivity2 extends PreferenceActivity implements DialogAction {
	public final FinishRequestHandler lifecycleHelper = new FinishRequestHandler();
	public EventDispatcher finishHelper = new EventDispatcher();

	/**
	 * Subclasses must override this, because styleToolbar uses it for every toolbar title and the
	 * base version throws.
	 */
	public String getToolbarTitle() {
		throw new NullPointerException();
	}

	public void addToolbarForScreen(PreferenceScreen preferenceScreen) {
		final Dialog dialog;
		dialog = preferenceScreen.getDialog();

		// Nested screens show their list in a dialog, and the toolbar is added to the list's
		// parent, which must be a LinearLayout.
		LinearLayout root = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();

		// Try formatting the toolbar
		Toolbar bar = (Toolbar) LayoutInflater.from(this).
				inflate(R.layout.settings_toolbar, root, false);
		root.addView(bar, 0); // insert at top

		bar.setTitle(preferenceScreen.getTitle());
		// styleToolbar sets the title again from getToolbarTitle, so that value replaces the
		// screen title just set.
		styleToolbar(bar);
		bar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lifecycleHelper.register(this);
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
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Add toolbar for preference screen
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();

		// Try formatting the toolbar
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		// The cast above requires the list's third ancestor to be a LinearLayout, and index 0 puts
		// the toolbar ahead of the list in it.
		root.addView(bar, 0); // insert at top
		styleToolbar(bar);
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The result of super is ignored and false is always returned. A NullPointerException
		// while adding the nested toolbar, including the one from the base getToolbarTitle, is
		// only logged.
		super.onPreferenceTreeClick(preferenceScreen, preference);

		if (preference instanceof PreferenceScreen) {
			try {
				addToolbarForScreen((PreferenceScreen) preference);
			} catch (NullPointerException e) {
				Logger.ErrorLogger.debug("SettingsActivity the problem of creation Action bar", e);
			}
		}
		return false;
	}

	public final void styleToolbar(Toolbar bar) {
		Drawable backIcon = getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp);
		backIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		bar.setNavigationIcon(backIcon);
		bar.setTitleTextColor(getResources().getColor(R.color.white));
		bar.setTitle(getToolbarTitle());
	}

	public Context getContext() {
		return this;
	}

	/**
	 * Reports the platform's finishing state, so onPause dispatches finishHelper when finishing.
	 */
	@Override
	public boolean isFinishing() {
		return super.isFinishing();
	}
}

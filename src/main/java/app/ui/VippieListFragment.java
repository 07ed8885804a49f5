/*
 * Base list fragment with helpers for the action bar title and the keyboard. It reports a screen
 * view on each start and sets the title from getTitle when it becomes visible to the user.
 */
package app.ui;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import common.util.log.Logger;
import unique.packagename.VippieApplication;

public abstract class VippieListFragment extends ListFragment
		implements TitleProvider {

	/**
	 * Utilities
	 */

	public ActionBar actionBarOf(FragmentActivity activity) {
		// Returns null for any activity that is not a BaseActivity, which makes the title setters
		// do nothing.
		if (activity instanceof BaseActivity)
			return ((BaseActivity) activity).getSupportActionBar();
		else
			return null;
	}

	public void setActionBarTitle(String title) {
		if (title != null) {
			ActionBar actionBar = actionBarOf(getActivity());
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}

	public void setActionBarTitleRes(int titleRes) {
		setActionBarTitle(getString(titleRes));
	}

	public void hideKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can be null when nothing has focus. The resulting exception is
			// caught below and the keyboard stays as it is.
			if (inputMethodManager != null)
				inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			Logger.ErrorLogger.warn("Problem hiding keyboard, will not hide", e);
		}
	}

	/**
	 * Lifecycle
	 */
	@Override
	public String getTitle(Context context) {
		// Override this to change title
		return null;
	}

	public void trackScreenView() {
		try {
			Tracker tracker = VippieApplication.getTracker();
			tracker.setScreenName(getClass().getName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable t) {
			Logger.ErrorLogger.warn("VippieListFragment", t);
			// Ignore
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		trackScreenView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Unlike VippieFragment, the title changes only when the hint is true and the fragment is
		// visible. The default null title leaves it unchanged.
		if (isVisibleToUser && isVisible()) {
			setActionBarTitle(getTitle(getActivity()));
		}
	}
}

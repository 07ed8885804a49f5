/*
 * Base fragment that reports a screen view under its class name each time it starts. Inside a
 * BaseActivity, it sets the support action bar title from TitleProvider when it becomes visible.
 */
package app.ui;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import common.util.log.Logger;
import unique.packagename.VippieApplication;

public abstract class VippieFragment extends Fragment implements TitleProvider {

	public ActionBar actionBarOf(FragmentActivity activity) {
		if (activity instanceof BaseActivity)
			return ((BaseActivity) activity).getSupportActionBar();
		else
			return null;
	}

	/**
	 * Logging utilities
	 */

	public void trackScreenView() {
		// Any Throwable while reporting is logged as a warning and swallowed, so onStart
		// continues.
		try {
			Tracker t = VippieApplication.getTracker();
			t.setScreenName(this.getClass().getName());
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable t) {
			Logger.ErrorLogger.warn("VippieFragment", t);
			// Ignore
		}
	}

	/**
	 * Returns false and logs an error when the fragment is not added, so callbacks can bail out
	 * before touching its activity.
	 */
	public boolean checkAdded(final String locationDesc) {
		if (isAdded()) {
			return true;
		} else {
			String message = "Can't perform callback action " + locationDesc + ", fragment " + getClass().getName()
					+ " not added/attached to view";
			Logger.ErrorLogger.error(message);
			return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		trackScreenView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The hint reaches super only once the fragment is added. The title is refreshed whenever
		// the fragment is visible, whatever the hint's value.
		if (isAdded()) {
			super.setUserVisibleHint(isVisibleToUser);
		}
		if (isVisible())
			setActionBarTitle(getTitle(getActivity()));
	}

	public void setActionBarTitle(String title) {
		if (title != null) {
			ActionBar actionBar = actionBarOf(getActivity());
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}
}

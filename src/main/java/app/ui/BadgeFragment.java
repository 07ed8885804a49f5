/*
 * Shows a text or count badge on the host's tab for this list fragment. The badge view is found
 * after the view is created, in the tab container child at getTabIndex(). Before that, or under
 * another host, badgeView is null and the setters do nothing.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netlive.pbx.R;

import unique.packagename.tabs.TabsFragmentActivity;

public abstract class BadgeFragment extends VippieListFragment {

	public TextView badgeView;

	public void setBadgeText(String text) {
		if (badgeView != null) {
			badgeView.setText(text);
			badgeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts of zero or below hide the badge, while 5 shows "5".
	 */
	public void setBadgeCount(int count) {
		if (count > 0) {
			setBadgeText(String.valueOf(count));
		} else {
			hideBadge();
		}
	}

	public void hideBadge() {
		if (badgeView != null) {
			badgeView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (getActivity() instanceof TabsFragmentActivity) {
			badgeView = (TextView) ((TabsFragmentActivity)getActivity())
					.getTabsContainer()
					.getChildAt(getTabIndex()).findViewById(R.id.badge);
		}
	}

	public abstract int getTabIndex();
}

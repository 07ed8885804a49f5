/*
 * Shows the action bar title only while the app bar is fully collapsed. Scroll range plus offset
 * is zero only then, for example 200 and -200. host.expanded remembers the last state, so the
 * title and subtitle are copied once per collapse.
 */
package app.calllog;

import com.google.android.material.appbar.AppBarLayout;

import androidx.appcompat.app.ActionBar;

public class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener{
	public final ActionBar toolbar;
	public final ToolbarHost host;

	public AppBarOffsetListener(ToolbarHost host, ActionBar toolbar) {
		this.host = host;
		this.toolbar = toolbar;
	}
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		if (appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
			if (host.expanded) {
				toolbar.setDisplayShowTitleEnabled(true);
				host.expanded = false;
				toolbar.setTitle(host.getTitle());
				toolbar.setSubtitle(host.getSubtitle());
			}
		} else {
			toolbar.setDisplayShowTitleEnabled(false);
			host.expanded = true;
		}
	}
}

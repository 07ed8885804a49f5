package app.calllog;

import com.google.android.material.appbar.AppBarLayout;

import a.b.k.a_2;

public class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener{
	public final a_2 toolbar;
	public final ToolbarHost host;

	public AppBarOffsetListener(ToolbarHost host, a_2 toolbar) {
		this.host = host;
		this.toolbar = toolbar;
	}
	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// The sum is 0 only when the bar is fully collapsed, e.g. range 300 and offset -300. The
		// expanded flag makes the title update run once per collapse.
		if (appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
			if (host.expanded) {
				toolbar.d(true);
				host.expanded = false;
				toolbar.b(host.getTitle());
				toolbar.a(host.getSubtitle());
			}
		} else {
			toolbar.d(false);
			host.expanded = true;
		}
	}
}

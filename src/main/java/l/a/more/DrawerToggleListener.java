/*
 * Keeps the action bar in step with the navigation drawer of TabsFragmentActivity. Opening the
 * drawer sets the title to the more-menu string and hides the current tab's options menu. Closing
 * restores the tab fragment's own title and menu. Both paths invalidate the options menu so the
 * change takes effect, and both update leftDrawerFragment.menuOpen, which MoreFragment.onStop
 * reads.
 */
package l.a.more;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.netlive.pbx.R;

import app.ui.TitleProvider;

import unique.packagename.tabs.TabsFragmentActivity;

public class DrawerToggleListener extends ActionBarDrawerToggle {
    public final TabsFragmentActivity tabsActivity;

    public DrawerToggleListener(TabsFragmentActivity tabsActivity, Activity activity, DrawerLayout mNavigationDrawerLayout, int drawer_open, int drawer_close) {
        super(activity, mNavigationDrawerLayout, drawer_open, drawer_close);
        this.tabsActivity = tabsActivity;
    }

    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        // The view pager position serves as an index into the tabs adapter to find the current
        // tab's fragment.
        int currentTab = tabsActivity.viewPager.getCurrentItem();

        // Hides the current tab's options menu; onDrawerClosed turns it back on.
        tabsActivity.tabsAdapter.getItem(currentTab).setHasOptionsMenu(false);

        tabsActivity.getSupportActionBar().setTitle(R.string.more_menu);
        // Forces the options menu to be rebuilt so the hidden tab menu disappears.
        tabsActivity.supportInvalidateOptionsMenu();
        tabsActivity.leftDrawerFragment.menuOpen = false;

    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        int currentTab = tabsActivity.viewPager.getCurrentItem();
        Fragment currentFragment = tabsActivity.tabsAdapter.getItem(currentTab);
        // The current tab fragment must implement TitleProvider, or this cast throws
        // ClassCastException.
        String title = ((TitleProvider)currentFragment).getTitle(view.getContext());

        currentFragment.setHasOptionsMenu(true);

        tabsActivity.getSupportActionBar().setTitle(title);
        tabsActivity.supportInvalidateOptionsMenu();
        tabsActivity.leftDrawerFragment.menuOpen = true;
    }
}

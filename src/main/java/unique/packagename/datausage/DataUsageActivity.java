/*
 * Shows data usage on two swipeable pages under a tab strip, each page a DataUsageFragment built
 * with index 0 or 1. onCreate inflates the layout, gives the pager its adapter and then binds the
 * tab strip to the pager. The refresh menu item reloads only the page on screen, which it finds in
 * the adapter's fragment list by the pager's current position. The adapter keeps that list in step
 * with the instances the fragment manager actually attaches, so the refresh reaches the fragment
 * being shown.
 */
package unique.packagename.datausage;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.BaseActivity;
import app.datausage.DataUsageFragment;
import app.ui.events.BoldTypefaceSpan;

import com.astuetzC.PagerSlidingTabStrip;
import com.netlive.pbx.R;

import java.util.ArrayList;

public class DataUsageActivity extends BaseActivity {

	public ViewPager viewPager;
	public PagerSlidingTabStrip tabStrip;
	public DataUsagePagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.data_usage);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		pagerAdapter = new DataUsagePagerAdapter(getSupportFragmentManager());
		// With only two pages, a limit of two pages on each side keeps both fragments alive while
		// swiping.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);
		// Called after setAdapter so the strip can read the page count and titles from the
		// adapter.
		tabStrip.setViewPager(viewPager);
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.data_usage_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.storage_usage, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.storage_refresh) {
			// getCurrentItem returns 0 or 1, which are also the indexes into the adapter's list.
			pagerAdapter.fragments.get(viewPager.getCurrentItem()).reloadData();
		}
		return super.onOptionsItemSelected(item);
	}

	public class DataUsagePagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

		public ArrayList<DataUsageFragment> fragments = new ArrayList<DataUsageFragment>();

		/**
		 * Indexed by pager position, so the order must match the fragments list and getCount.
		 */
		public String[] tabTitles = { getString(R.string.data_usage_tab_messages), getString(R.string.data_usage_tab_size) };

		public DataUsagePagerAdapter(FragmentManager fm) {
			super(fm);
			// List position, pager position and the index given to newInstance all line up: slot 0
			// holds index 0, slot 1 holds index 1.
			fragments.add(DataUsageFragment.newInstance(0));
			fragments.add(DataUsageFragment.newInstance(1));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			SpannableString spannableString = new SpannableString(tabTitles[position]);
			spannableString.setSpan(new BoldTypefaceSpan(), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return spannableString;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The fragment manager can hand back an instance it already holds, for example one
			// restored after recreation, without calling getItem; storing it in the list makes
			// later reloadData calls reach the fragment on screen.
			DataUsageFragment fragment = (DataUsageFragment) super.instantiateItem(container, position);
			fragments.set(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		/**
		 * Required by CustomTabProvider; selecting or leaving a tab changes nothing here.
		 */
		public void tabSelected(View v) {
		}

		public void tabUnselected(View v) {
		}
	}
}

/*
 * Shows a swipeable row of tabs, each backed by a fragment that a subclass supplies through
 * createTabs. onCreate builds the tab list, copies each tab's fragment into the fragments list,
 * and binds a TabsAdapter to both the ViewPager and the tab strip. The adapter reads the shared
 * tabs field for every page's fragment, bold title and count, so tabs must be filled before the
 * adapter is set on the pager.
 */
package app.chat.ui;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetzC.PagerSlidingTabStrip;
import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseActivity;
import app.ui.TitleProvider;
import app.ui.events.BoldTypefaceSpan;

public abstract class ContactPickerActivity extends BaseActivity {

    public List<TabSpec> tabs;
    public List<TitleProvider> fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward_picker);
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        getSupportActionBar().setElevation(0f);
        // Called once per onCreate; the order of the returned list is the order of the pages and
        // of the tab titles.
        tabs = createTabs();
        fragments = new ArrayList<>();
        for (TabSpec tab : tabs) {
            fragments.add(tab.fragment);
        }
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        // Keeps every page other than the visible one alive, so switching tabs never recreates a
        // fragment; with 3 tabs the limit is 2 and all three stay resident.
        pager.setOffscreenPageLimit(tabs.size() - 1);
        pager.setAdapter(adapter);
        tabStrip.setViewPager(pager);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.forward_contact_pick_title);
    }

    public List<TitleProvider> getFragments() {
        return fragments;
    }

    /**
     * Subclasses build the TabSpec list here; each spec's fragment must also be a Fragment,
     * because getItem casts it.
     */
    public abstract List<TabSpec> createTabs();

    public class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Throws ClassCastException if the TitleProvider given in a TabSpec is not a Fragment
            // subclass.
            return (Fragment) tabs.get(position).fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString str = new SpannableString(getString(tabs.get(position).titleResId));
            // The span runs from 0 to the full length, so the whole title is bold.
            str.setSpan(new BoldTypefaceSpan(), 0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return str;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }
    }

    public class TabSpec {

        public int titleResId;
        public TitleProvider fragment;
        public int position;

        public TabSpec(TitleProvider fragment, int titleResId, int position) {
            this.fragment = fragment;
            this.titleResId = titleResId;
            this.position = position;
        }
    }

}

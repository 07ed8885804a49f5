package unique.packagename.registration.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.netlive.pbx.R;

import app.ui.BaseActivity;
import registration.callback.CodeListener;

/**
 * Sign-up host: two pages, the ID registration (0) and the phone-number registration (1). Both
 * fragments get this activity's extras as their arguments (the number to register, ...). As the
 * CodeListener it hears which form the user has taken up: 1 the number form, 2 the ID form.
 */
public class SingleActivityRegistration extends BaseActivity implements CodeListener {

    public static final String EXTRA_START_INDEX = "registration_start_index";

    public ViewPager pager;

    /** The page shown first: 0 ID registration, 1 phone-number registration. */
    public static Intent putStartIndex(Intent intent, int index) {
        return intent.putExtra(EXTRA_START_INDEX, index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_single_activity);
        pager = (ViewPager) findViewById(R.id.registration_pager);
        pager.setAdapter(new RegistrationPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.registration_tabs)).setupWithViewPager(pager);
        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra(EXTRA_START_INDEX, 0), false);
        }
    }

    /** Keeps the page of the form in use in front. */
    @Override
    public void onCode(int code) {
        int page = code == 2 ? 0 : 1;
        if (pager != null && pager.getCurrentItem() != page) {
            pager.setCurrentItem(page);
        }
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.registration_title);
    }

    public class RegistrationPagerAdapter extends FragmentPagerAdapter {

        public RegistrationPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = position == 0
                    ? new unique.packagename.registration.id.RegistrationFragment()
                    : new unique.packagename.registration.number.RegistrationFragment();
            fragment.setArguments(getIntent().getExtras());
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.registration_tab_id : R.string.registration_tab_number);
        }
    }
}

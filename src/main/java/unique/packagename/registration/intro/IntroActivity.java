package unique.packagename.registration.intro;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.netlive.pbx.R;

import app.intro.fragments.IntroFreeCallFragment;
import app.intro.fragments.IntroInviteFragment;
import app.intro.fragments.IntroRatesFragment;
import app.ui.BaseActivity;
import intro.web.IntroPageOne;
import intro.web.IntroPageThree;
import intro.web.IntroPageTwo;

/**
 * Pager over the intro pages: the free-call, invite and rates pages, then the three web pages.
 * A page's skip ends the intro (finishIntro); a web page's next button moves on (showNextPage),
 * which ends the intro after the last page.
 */
public class IntroActivity extends BaseActivity {

	public ViewPager pager;
	public IntroPagerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_activity);
		pager = findViewById(R.id.intro_pager);
		adapter = new IntroPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
	}

	public void showNextPage() {
		int next = pager.getCurrentItem() + 1;
		if (next < adapter.getCount()) {
			pager.setCurrentItem(next);
		} else {
			finishIntro();
		}
	}

	public void finishIntro() {
		finish();
	}

	@Override
	public String getActionBarTitle() {
		// The intro pages have no title.
		return null;
	}

	public static class IntroPagerAdapter extends FragmentPagerAdapter {

		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new IntroFreeCallFragment();
				case 1:
					return new IntroInviteFragment();
				case 2:
					return new IntroRatesFragment();
				case 3:
					return new IntroPageOne();
				case 4:
					return new IntroPageTwo();
				default:
					return new IntroPageThree();
			}
		}

		@Override
		public int getCount() {
			return 6;
		}
	}
}

package unique.packagename.features.plans;

import androidx.fragment.app.Fragment;

import app.plans.PlansFragment;
import app.ui.BaseFragmentActivity;

/**
 * Hosts the calling plans list (PlansFragment); started by the "plans" link.
 */
public class PlansFragmentActivity extends BaseFragmentActivity {

	@Override
	public Fragment getFragment() {
		return new PlansFragment();
	}
}

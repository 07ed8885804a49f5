package unique.packagename.features.plans;

import androidx.fragment.app.Fragment;

import app.plans.PlanInfoFragment;
import app.ui.BaseFragmentActivity;

/**
 * Hosts PlanInfoFragment for the Plan that PlansFragment puts in the intent under "key_plan".
 */
public class PlanInfoFragmentActivity extends BaseFragmentActivity {

	@Override
	public Fragment getFragment() {
		return new PlanInfoFragment();
	}
}

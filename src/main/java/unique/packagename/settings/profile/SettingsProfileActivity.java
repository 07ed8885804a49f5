/*
 * Settings screen activity whose only job is to supply a new ProfilesFragment as its content.
 */
package unique.packagename.settings.profile;

import androidx.fragment.app.Fragment;

import app.ui.BaseFragmentActivity;
import app.ui.profiles.ProfilesFragment;

public class SettingsProfileActivity extends BaseFragmentActivity {

	@Override
	public Fragment getFragment() {
		return new ProfilesFragment();
	}

}

/*
 * Hosts a newly created DialerFragment in the base fragment activity and offers a click handler
 * that does nothing.
 */
package unique.packagename.dialer;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.ui.BaseFragmentActivity;
import app.dialer.DialerFragment;

public class DialerFragmentActivity extends BaseFragmentActivity{
	@Override
	public Fragment getFragment() {
		return new DialerFragment();
	}

	// Click handler that does nothing.
	public final void nop(View v) {
	}
}

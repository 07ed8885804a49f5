/*
 * Activity whose only logic is returning a new QrLoginFragment from getFragment to its
 * fragment-hosting base class.
 */
package unique.packagename.features.qrCode;

import androidx.fragment.app.Fragment;

import app.ui.BaseFragmentActivity;
import app.qrlogin.QrLoginFragment;

public class LoginViaQrCodeActivity extends BaseFragmentActivity {
    @Override
    public Fragment getFragment() {
        return new QrLoginFragment();
    }
}

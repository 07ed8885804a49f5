package unique.packagename.settings.cert;

import androidx.fragment.app.Fragment;

import app.preferences.cert.CertChooserFragment;
import app.ui.BaseFragmentActivity;

/**
 * This is the activity that contains DTLS KeyStore Manager GUI
 */
public class DtlsKeyStoreActivity extends BaseFragmentActivity {
	
	@Override
	public Fragment getFragment(){
		// Each call builds a new certificate chooser fragment for the base activity to host.
		return new CertChooserFragment();
	}
}

package unique.packagename.registration.fragment;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.ui.BaseFragmentActivity;
import provisioning.ProvisioningFragment;
import unique.packagename.registration.id.LoginActivity;

/** Where a new user starts: the activation-code screen, with a way to the e-mail login. */
public class SingleActivityLogin extends BaseFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SingleActivityLogin.class);
    }

    @Override
    public Fragment getFragment() {
        return new ProvisioningFragment();
    }

    public void showEmailLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }
}

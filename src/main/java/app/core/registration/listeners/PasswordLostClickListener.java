package app.core.registration.listeners;

import android.content.Intent;
import android.view.View;

import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.id.LoginFragment;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;

/**
 * "Password lost" on the phone-number login: the account is regained by verifying the number
 * again, so the number registration page opens with the typed number.
 */
public class PasswordLostClickListener implements View.OnClickListener {
    public final LoginFragment fragment;

    public PasswordLostClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String prefix = fragment.getSelectedPrefix();
        RegistrationNumber number = new RegistrationNumber(fragment.getSelectedIso(), prefix,
                RegistrationFragment.normalizeNumber(fragment.getLoginText(), prefix));
        Intent intent = new Intent(fragment.activity, SingleActivityRegistration.class);
        intent = SingleActivityRegistration.putStartIndex(intent, 1);
        fragment.activity.startActivity(RegistrationFragment.addNumberExtra(intent, number));
    }
}

/*
 * Checks on focus loss that the confirmation matches the password. It rebuilds the form from the
 * fragment to read both values, then sets or clears the confirm field's error.
 */
package app.registration.listeners;

import android.view.View;

import com.netlive.pbx.R;

import unique.packagename.registration.id.RegistrationFragment;

public class PasswordConfirmFocusListener implements View.OnFocusChangeListener {

    public final RegistrationFragment fragment;

    public PasswordConfirmFocusListener(RegistrationFragment registrationFragment) {
        this.fragment = registrationFragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The check runs only when focus leaves the confirm field, so editing the first password
        // field alone does not run it again.
        if (!hasFocus) {
            RegistrationFragment.RegistrationForm registrationForm = RegistrationFragment.buildForm(this.fragment, false);
            if (this.fragment.passwordsMatch(registrationForm.password, registrationForm.passwordConfirm)) {
                fragment.passwordConfirmInput.setError(null);
            } else {
                fragment.passwordConfirmInput.setError(fragment.getString(R.string.registration_password_not_match));
            }
        }
    }
}

/*
 * Validates the email field when it loses focus: it rebuilds the form from the fragment, checks
 * the email's format, and then sets or clears the field's error.
 */
package app.registration.listeners;

import android.view.View;

import com.netlive.pbx.R;

import unique.packagename.registration.id.RegistrationFragment;

public class EmailFocusListener implements View.OnFocusChangeListener {

    public final RegistrationFragment fragment;

    public EmailFocusListener(RegistrationFragment _fragment) {
        this.fragment = _fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only losing focus triggers the check, so typing in the field never validates it.
        if (!hasFocus) {
            RegistrationFragment.RegistrationForm buildForm = RegistrationFragment.buildForm(this.fragment, false);
            if (this.fragment.isEmailFormatValid(buildForm.email)) {
                this.fragment.emailInput.setError(null);
            } else {
                this.fragment.emailInput.setError(this.fragment.getString(R.string.registration_invalid_email));
            }
        }
    }
}

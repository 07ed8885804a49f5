/*
 * Checks the registration password field when focus changes. On any focus change while in state 3,
 * it drops the form back to state 1 and reports code 2 to the fragment's listener. When focus
 * leaves, it sets or clears the password error.
 */
package app.registration.listeners;

import android.view.View;

import com.netlive.pbx.R;

import unique.packagename.registration.id.RegistrationFragment;

public class PasswordFocusListener implements View.OnFocusChangeListener {
	public final RegistrationFragment fragment;

	public PasswordFocusListener(RegistrationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View passwordInput, boolean hasFocus) {
		RegistrationFragment.RegistrationStateManager stateManager = this.fragment.stateManager;
		// This reset runs on both focus gain and focus loss, before validation.
		if (stateManager.state == 3) {
			stateManager.setState(1);
			this.fragment.listener.onCode(2);
		}
		if (!hasFocus) {
			// The false flag is the same one UsernameFocusListener uses for per-field checks;
			// RegistrationClickListener builds with true before submitting.
			RegistrationFragment.RegistrationForm form = RegistrationFragment.buildForm(this.fragment, false);
			if (!this.fragment.isPasswordValid(form.password, false)) {
				this.fragment.passwordInput.setError(this.fragment.getString(R.string.registration_password_bad));
			} else {
				// Clears any earlier error once the password passes.
				this.fragment.passwordInput.setError(null);
			}
		}
	}
}

/*
 * Handles the login button. It first triggers LoginFragment.searchWithCode, then, if the inputs
 * are valid, shows a progress dialog and picks a path by the login text. Numeric text is taken as
 * a phone number and sent as reset step one; other text goes to an id login with only the selected
 * country.
 */
package app.registration.listeners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.netlive.pbx.R;

import unique.packagename.registration.id.LoginFragment;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;

public class LoginClickListener implements View.OnClickListener {
	public final LoginFragment fragment;

	public LoginClickListener(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onClick(View v) {
		// Runs on every click, before and whether or not the inputs pass validation.
		LoginFragment.searchWithCode(this.fragment);

		String loginOrPhone = this.fragment.loginInput.getText().toString();
		String password = this.fragment.passwordInput.getText().toString();
		if (this.fragment.isInputValid()) {

			LoginFragment fragment = this.fragment;

			String prefix = fragment.getSelectedPrefix();
			String iso = fragment.getSelectedIso();
			boolean numeric = fragment.isLoginNumericText();

			Activity activity = fragment.activity;
			// Stored on the fragment so that later handlers can close it; it is shown before
			// either request starts.
			fragment.progressDialog = ProgressDialog.show(activity, fragment.getText(R.string.profile_progress_title),
				fragment.getText(R.string.registration_loging_in));

			if (numeric) {
				// Combines the typed digits with the selected country prefix to form the number
				// used below.
				String e164 = RegistrationFragment.normalizeNumber(loginOrPhone, prefix);

				// Also saved on the fragment, where AccountCallback.onSmsPending later reads it
				// when it opens the SMS-pending screen.
				RegistrationNumber registrationNumber = fragment.registrationNumber = new RegistrationNumber(iso, prefix, e164);
				fragment.resetPresenter.sendStepOne(registrationNumber, password);
			} else {
				// For an id login the number has only the ISO code and the prefix, with no
				// subscriber digits.
				RegistrationNumber number = new RegistrationNumber(iso, prefix);
				fragment.loginPresenter.loginById(fragment.getActivity(), loginOrPhone, password, number);
			}
		}
	}
}

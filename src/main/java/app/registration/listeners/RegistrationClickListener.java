/*
 * Handles the registration submit button: it refreshes the fragment's state, builds the form with
 * the true flag and starts an id registration only if the form is valid.
 */
package app.registration.listeners;

import android.view.View;

import unique.packagename.registration.id.RegistrationFragment;

public class RegistrationClickListener implements View.OnClickListener {
	public final RegistrationFragment fragment;

	public RegistrationClickListener(RegistrationFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onClick(View v) {
		RegistrationFragment.refreshState(fragment);
		RegistrationFragment.RegistrationForm form = RegistrationFragment.buildForm(this.fragment, true);
		// If the form is not valid, nothing is sent from here.
		if (form.valid) {
			fragment.registrationPresenter.registerById(form.username, form.password, form.email);
		}
	}
}

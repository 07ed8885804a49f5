/*
 * Handles the primary button by putting the login screen's state manager back to the fragment's
 * default state.
 */
package app.registration.listeners;

import android.view.View;

import unique.packagename.registration.id.LoginFragment;

public class PrimaryClickListener implements View.OnClickListener {
	public final LoginFragment fragment;

	public PrimaryClickListener(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onClick(View v) {
		LoginFragment fragment = this.fragment;
		fragment.stateManager.setState(fragment.getDefaultState());
	}
}

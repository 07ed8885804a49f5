/*
 * Handles the secondary button by putting the login screen's state manager back to the fragment's
 * default state, the same as PrimaryClickListener.
 */
package app.registration.listeners;

import android.view.View;

import unique.packagename.registration.id.LoginFragment;

public class SecondaryClickListener implements View.OnClickListener {
	public final LoginFragment fragment;

	public SecondaryClickListener(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onClick(View v) {
		LoginFragment fragment = this.fragment;
		fragment.stateManager.setState(fragment.getDefaultState());
	}
}

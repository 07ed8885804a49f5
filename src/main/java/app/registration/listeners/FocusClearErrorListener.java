/*
 * Focus listener for the login inputs. When focus leaves, it re-runs password validation; when
 * focus is gained, it refreshes the fragment's state.
 */
package app.registration.listeners;

import android.view.View;

import unique.packagename.registration.id.LoginFragment;

public class FocusClearErrorListener implements View.OnFocusChangeListener {
	public final LoginFragment fragment;

	public FocusClearErrorListener(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			// The return value is ignored; the call is made only for its effect on the fragment.
			LoginFragment.hasValidPassword(this.fragment);
		}
		// Checks the view's own current focus rather than the hasFocus argument.
		if (view.hasFocus()) {
			LoginFragment.refreshState(this.fragment);
		}
	}
}

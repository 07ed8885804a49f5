/*
 * Turns the keyboard's Send, Done or Go action into a tap on the login screen's password button,
 * in any state.
 */
package app.registration.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import unique.packagename.registration.id.LoginFragment;

public class SubmitOnEnterListener implements TextView.OnEditorActionListener {
	public final LoginFragment fragment;

	public SubmitOnEnterListener(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
		// Other actions return false so the framework still handles them, for example Next moving
		// focus.
		if (i == EditorInfo.IME_ACTION_SEND || i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_GO) {
			this.fragment.passwordButton.performClick();
			return true;
		}
		return false;
	}
}

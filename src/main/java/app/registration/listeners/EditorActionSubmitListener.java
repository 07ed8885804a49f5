/*
 * Turns the keyboard's Next action into a tap on the password button, but only while the login
 * state manager is in state 3.
 */
package app.registration.listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import unique.packagename.registration.id.LoginFragment;

public class EditorActionSubmitListener implements TextView.OnEditorActionListener {
	public final LoginFragment fragment;

	public EditorActionSubmitListener(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
		// In any other state, or for any other action, it returns false so the framework does its
		// default, such as moving focus to the next field.
		if (id == EditorInfo.IME_ACTION_NEXT && this.fragment.stateManager.state == 3) {
			this.fragment.passwordButton.performClick();
			return true;
		}
		return false;
	}
}

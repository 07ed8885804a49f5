/*
 * Checks the registration username field when focus changes. On any focus change while in state 3,
 * it drops the form back to state 1 and reports code 2 to the listener. When focus leaves, it
 * validates the username and sets or clears its error.
 */
package app.registration.listeners;

import android.view.View;

import com.netlive.pbx.R;

import unique.packagename.registration.id.RegistrationFragment;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

public class UsernameFocusListener implements View.OnFocusChangeListener {
	public final RegistrationFragment fragment;

	public UsernameFocusListener(RegistrationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onFocusChange(View usernameInput, boolean hasFocus) {
		RegistrationFragment.RegistrationStateManager stateManager = this.fragment.stateManager;
		if (stateManager.state == 3) {
			stateManager.setState(1);
			this.fragment.listener.onCode(2);
		}
		if (!hasFocus) {
			// The validator returns a string resource id instead of a boolean, so the same value
			// both decides validity and picks the message.
			int usernameRes = MyFirebaseMessagingService.PushUtils.validateUsername(RegistrationFragment.buildForm(this.fragment, false).username);
			// Only the "username correct" resource counts as valid; any other returned id is
			// turned into error text by getErrorText.
			boolean isValid = usernameRes == R.string.set_username_msg_username_correct;
			if (!isValid) {
				String usernameError = this.fragment.getErrorText(usernameRes);
				this.fragment.userLoginInput.setError(usernameError);
			} else {
				this.fragment.userLoginInput.setError(null);
			}
		}
	}
}

/*
 * Carries out LoginCallback for the login screen. Each result from RegistrationRequester becomes a
 * runnable, passed to fragment.presenter.postIfEnabled with the event name as its tag. Most
 * runnables only call one static LoginFragment handler that switches the screen's state; some also
 * show a toast, set a field error or continue to registering the account. The requester calls
 * these methods from its own worker threads, so no view is touched directly in the callback
 * itself.
 */
package app.registration.listeners;

import android.widget.Toast;

import com.netlive.pbx.R;

import unique.packagename.registration.id.LoginFragment;
import unique.packagename.registration.number.RegistrationNumber;

public class LoginFragmentCallback implements LoginCallback {
	public final LoginFragment fragment;

	public LoginFragmentCallback(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onUnknownError() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				// Unknown and unexpected errors both end up in the same handleUnknownError state.
				LoginFragment.handleUnknownError(fragment);
			}
		}, "onUnknownError");
	}

	@Override public void onUnexpectedError() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleUnknownError(fragment);
			}
		}, "onUnexpectedError");
	}

	@Override public void onBadlyDeactivatedAccount() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleBadlyDeactivated(fragment);
				// The message is a fixed English string, not a string resource.
				Toast.makeText(fragment.activity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
			}
		}, "onBadlyDeactivatedAccount");
	}

	@Override public void onWrongEmail(String username) {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleWrongEmail(fragment);
			}
		}, "onWrongEmail");
	}

	@Override public void onUsedEmail(String username) {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleUsedEmail(fragment);
			}
		}, "onUsedEmail");
	}

	@Override public void onConnectionError() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleConnectionError(fragment);
				Toast.makeText(fragment.activity, fragment.getText(R.string.registration_problem_with_internet_connection),
					Toast.LENGTH_LONG).show();
			}
		}, "onConnectionError");
	}

	@Override public void onNotActivated() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleNotActivated(fragment);
				// The state change comes first, then a long toast saying that the account is not
				// activated.
				Toast.makeText(fragment.activity, fragment.getText(R.string.registration_not_activated), Toast.LENGTH_LONG).show();
			}
		}, "onNotActivated");
	}

	@Override public void onEnd() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				// The requester sends this after every result, error or success, so it is where
				// the in-progress state ends.
				LoginFragment.handleEnd(fragment);
			}
		}, "onEnd");
	}

	@Override public void onTooManyDevices() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleTooManyDevices(fragment);
				Toast.makeText(fragment.activity,
					fragment.getString(R.string.registration_too_many_devices, fragment.getString(org.webrtc.R.string.app_name)),
					Toast.LENGTH_LONG).show();
			}
		}, "onTooManyDevices");
	}

	@Override public void onWrongUserPass() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleWrongUserPass(fragment);
				// The error is put on the login field and focus is moved there, so the message is
				// visible right after a failed login.
				fragment.loginInput.setError(fragment.getString(R.string.registration_wrong_user_pass));
				fragment.loginInput.requestFocus();
			}
		}, "onWrongUserPass");
	}

	@Override public void onAccount(final String email, final String password, final String countryCode, final RegistrationNumber registrationNumber, final String extra1, final String number) {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleAccount(fragment);
				// The profile phone delivered by RegistrationRequester.LoginResultCallback arrives
				// here as countryCode and is passed on unchanged in the third position.
				fragment.registerExistingAccount(email, password, countryCode, registrationNumber, extra1, number);
			}
		}, "onAccount");
	}

	@Override
	public void onStart() {

	}

	@Override public void onUsedVippieId(String username) {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleUsedId(fragment);
			}
		}, "onUsedVippieId");
	}

	@Override public void onWaitingForActivation(String username, String password) {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleWaitingForActivation(fragment);

			}
		}, "onWaitingForActivation");
	}
}

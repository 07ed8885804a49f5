/*
 * Reacts to registration-server events on the login screen, as the RegistrationCallbacks
 * implementation. Each handled event passes a runnable to fragment.presenter.postIfEnabled with a
 * tag string; the runnable first calls a static LoginFragment handler to update the fragment's
 * state, then shows a toast, a dialog or the next step. Events with empty bodies change nothing
 * here. Two paths leave the screen: confirming the dialog in onNumberRejected, and onSmsPending.
 * Both start SingleActivityRegistration at start index 1 with the number attached, then finish the
 * current task affinity.
 */
package app.registration.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.netlive.pbx.R;

import registration.ui.DialogCallback;
import registration.ui.DialogDismissListener;
import registration.ui.DialogItemClickListener;
import app.registration.RegistrationCallbacks;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.id.LoginFragment;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;

public class AccountCallback implements RegistrationCallbacks {
	/**
	 * Every callback reaches the presenter, the activity, the inputs and the static handlers
	 * through this fragment, so it must stay attached while events can arrive.
	 */
	public final LoginFragment fragment;

	public AccountCallback(LoginFragment fragment) {
		this.fragment = fragment;
	}

	@Override public void onBadlyDeactivatedAccount() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleBadlyDeactivated(fragment);
				Toast.makeText(fragment.activity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
			}
		}, "onConnectionError");
	}

	@Override public void onAccountAlreadyExists(final String email, final String password, final RegistrationNumber registrationNumber, final String extra1, final String number) {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleAccountExists(fragment);
				// Passes an empty string as the third argument, where
				// LoginFragmentCallback.onAccount passes the profile's phone.
				fragment.registerExistingAccount(email, password, "", registrationNumber, extra1, number);
			}
		}, "onConnectionError");
	}

	@Override public void onAlreadyAssignedNumberError() {

	}

	@Override
	public void onWrongNumberSmsSentError() {

	}

	@Override public void onAlreadyExistNumberError() {

	}

	@Override public void onWrongAuthorizationCode() {

	}

	@Override public void onAccountActivationError() {

	}

	@Override public void onNumberRejected(final RegistrationNumber registrationNumber) {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				// The handler runs before the dialog is built, so the fragment's state is updated
				// even if the user dismisses the dialog.
				LoginFragment.handleNoAccount(fragment);

				Activity activity = fragment.activity;
				// The prepared number is shown with a leading plus; for example, preparedNumber
				// "123" is displayed as "+123".
				String number = new StringBuilder("+").append(registrationNumber.preparedNumber).toString();
				DialogCallback createCallback = new DialogCallback() {

					@Override
					public void onConfirm(DialogInterface dialog, Object... objs) {
						Intent intent = new Intent(fragment.activity, SingleActivityRegistration.class);
						Intent createAccount = SingleActivityRegistration.putStartIndex(intent, 1);
						createAccount = RegistrationFragment.addNumberExtra(createAccount, registrationNumber);
						// The new activity is started before finishAffinity, so the task still has
						// a screen when this activity and the others of its affinity below it
						// close.
						fragment.activity.startActivity(createAccount);
						androidx.core.app.ActivityCompat.finishAffinity(fragment.activity);
					}

					@Override
					public void onCancel() {
					}
				};

				LayoutInflater inflater = activity.getLayoutInflater();

				View root = inflater.inflate(R.layout.registration_dialog_number_create_ask, null);
				TextView numberText = root.findViewById(R.id.registration_dialog_sms_number);
				// The text is set only when the inflated layout has a view with this id; otherwise
				// the dialog shows without the number.
				if (numberText != null) {
					numberText.setText(number);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
				builder.setView(root);
				// Both buttons wrap the same createCallback: Yes goes through
				// DialogItemClickListener and No through DialogDismissListener.
				builder.setPositiveButton(activity.getString(R.string.button_yes), new DialogItemClickListener(createCallback));
				builder.setNegativeButton(activity.getString(R.string.button_no), new DialogDismissListener(createCallback));
				// -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the dialog window spans the full
				// width and wraps its height.
				builder.show().getWindow().setLayout(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}, "onNoAccountError");
	}

	@Override public void onConnectionError() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				// Uses the number-flow variant of the connection-error handler, not the
				// handleConnectionError that LoginFragmentCallback uses.
				LoginFragment.handleNumberConnectionError(fragment);
				Toast.makeText(fragment.activity, fragment.getText(R.string.registration_problem_with_internet_connection),
					Toast.LENGTH_LONG).show();
			}
		}, "onConnectionError");
	}

	@Override
	public void onApiErrorSmsSentError() {

	}

	@Override
	public void onBlacklistedNumberSmsSentError(RegistrationNumber registrationNumber) {

	}

	@Override public void onTooManySmsRequests(RegistrationNumber registrationNumber) {

	}

	@Override public void onAccountActivated(String email, String password, RegistrationNumber registrationNumber, String extra1, String number) {

	}

	@Override public void onCallbackStarted() {

	}

	public void onAlreadyExistError() {

	}

	@Override public void onSmsPending() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleSmsPending(fragment);
			}
		}, "onSmsPending");
		// Unlike the posted handler above, the activity switch runs at once on the calling thread,
		// without going through postIfEnabled.
		Intent intent = new Intent(fragment.activity, SingleActivityRegistration.class);
		Intent createAccount = SingleActivityRegistration.putStartIndex(intent, 1);
		// Reads fragment.registrationNumber, which LoginClickListener sets only when the login
		// text is numeric.
		createAccount = RegistrationFragment.addNumberExtra(createAccount, fragment.registrationNumber);
		// State value 2 is passed with start index 1, so the registration screen opens in the
		// SMS-pending state rather than at the start of its flow.
		createAccount.putExtra("registration_state_extra", 2);
		fragment.activity.startActivity(createAccount);
		androidx.core.app.ActivityCompat.finishAffinity(fragment.activity);
	}

	@Override public void onUnknownError() {

	}

	@Override public void onUnexpectedError() {

	}

	@Override public void onSuccess() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				LoginFragment.handleEnd(fragment);
			}
		}, "onSuccess");
	}

	@Override public void onServerError() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				// A server error is shown through the generic unknown-error state, followed by a
				// server-error toast.
				LoginFragment.handleUnknownError(fragment);
				Toast.makeText(fragment.activity, fragment.getText(R.string.regstate_server_error), Toast.LENGTH_LONG).show();
			}
		}, "onServerError");
	}

	@Override public void onEmptyCredentials() {
		fragment.presenter.postIfEnabled(new Runnable() {
			@Override public void run() {
				// Empty credentials reuse the wrong-user/password state and message.
				LoginFragment.handleWrongUserPass(fragment);
				Toast.makeText(fragment.activity, fragment.getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG).show();
			}
		}, "onEmptyCredentials");
	}

	@Override public void onSmsState(Boolean isSend, RegistrationNumber registrationNumber){

	}

	@Override public void onTooManyAuthorizationAttempts() {

	}

	@Override public void showFeedbackDialog(RegistrationNumber number) {
	}

	@Override public void onFeedbackSent(boolean reportOk) {
	}

}

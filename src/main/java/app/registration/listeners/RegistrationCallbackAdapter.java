/*
 * Turns login results into UI reactions on the registration fragment. Most callbacks post a
 * Runnable through the fragment's presenter that shows a toast or the activation dialog, while
 * onAccount calls straight into the fragment. onStart and onEnd share the progressDialog field:
 * onStart creates and shows the dialog, and onEnd cancels and clears it, so they are expected in
 * that order. Several callbacks have empty bodies and produce no reaction.
 */
package app.registration.listeners;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.netlive.pbx.R;

import unique.packagename.registration.id.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;

/**
 * Adapts login callbacks to the registration fragment. Each UI reaction is posted through the
 * fragment's presenter and tagged with the callback's name.
 */
public class RegistrationCallbackAdapter implements LoginCallback {

    public final RegistrationFragment fragment;
    /**
     * Holds the dialog shown by onStart so onEnd can cancel it; it is null before onStart's
     * Runnable runs and after onEnd's Runnable runs.
     */
    public ProgressDialog progressDialog;

    public RegistrationCallbackAdapter(RegistrationFragment registrationFragment) {
        this.fragment = registrationFragment;
    }

    @Override
    public void onAccount(String username, String password, String vippieId, RegistrationNumber regNumber, String countryIso, String countryCode) {
        // Not posted through the presenter, so the fragment is called on whatever thread delivers
        // this callback.
        this.fragment.registerExistingAccount(username, password, vippieId, regNumber, countryIso, countryCode);
    }

    @Override
    public void onTooManyDevices() {

    }

    public void onLoginAttempt() {

    }

    @Override
    public void onUsedVippieId(String vippieId) {
        fragment.presenter.postIfEnabled(new Runnable() {
            @Override
            public void run() {
                // The used-ID message takes the app name as its format argument, so the text names
                // the app.
                String toastText = RegistrationCallbackAdapter.this.fragment.getString(R.string.registration_used_vippie_id, RegistrationCallbackAdapter.this.fragment.getString(org.webrtc.R.string.app_name));
                // Uses the fragment's activity field as the toast's context.
                Toast.makeText(RegistrationCallbackAdapter.this.fragment.activity, toastText, Toast.LENGTH_LONG).show();
            }
        }, "onUsedVippieId");
    }

    @Override
    public void onNotActivated() {

    }

    @Override
    public void onUsedEmail(String email) {
        fragment.presenter.postIfEnabled(new Runnable() {
            @Override
            public void run() {
                // getText rather than getString keeps any styling spans in the string resource.
                Toast.makeText(RegistrationCallbackAdapter.this.fragment.activity, RegistrationCallbackAdapter.this.fragment.getText(R.string.registration_used_email), Toast.LENGTH_LONG).show();
            }
        }, "onUsedEmail");
    }

    @Override
    public void onWaitingForActivation(final String email, final String code) {
        fragment.presenter.postIfEnabled(new Runnable() {
            @Override
            public void run() {
                RegistrationCallbackAdapter.this.fragment.showActivationDialog(email, code);
            }
        }, "onWaitingForActivation");
    }

    @Override
    public void onConnectionError() {
        fragment.presenter.postIfEnabled(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RegistrationCallbackAdapter.this.fragment.activity, RegistrationCallbackAdapter.this.fragment.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    @Override
    public void onUnknownError() {

    }

    @Override
    public void onUnexpectedError() {

    }

    @Override
    public void onBadlyDeactivatedAccount() {

    }

    @Override
    public void onWrongEmail(String email) {
        fragment.presenter.postIfEnabled(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RegistrationCallbackAdapter.this.fragment.activity, RegistrationCallbackAdapter.this.fragment.getText(R.string.registration_incorrect_email), Toast.LENGTH_LONG).show();
            }
        }, "onWrongEmail");
    }

    @Override
    public void onWrongUserPass() {
        fragment.presenter.postIfEnabled(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RegistrationCallbackAdapter.this.fragment.activity, RegistrationCallbackAdapter.this.fragment.getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG).show();
            }
        }, "onWrongUserPass");
    }

    @Override
    public void onEnd() {
        fragment.presenter.postIfEnabled(new Runnable() {
            @Override
            public void run() {
                // The null and isShowing checks let onEnd cope with a dialog that was never
                // created or was already dismissed.
                if (RegistrationCallbackAdapter.this.progressDialog != null && RegistrationCallbackAdapter.this.progressDialog.isShowing()) {
                    RegistrationCallbackAdapter.this.progressDialog.cancel();
                }
                // Clearing the reference means a repeated onEnd does nothing, and the next onStart
                // starts from an empty field.
                RegistrationCallbackAdapter.this.progressDialog = null;
            }
        }, "onEnd");
    }

    @Override
    public void onStart() {
        fragment.presenter.postIfEnabled(new Runnable() {
            @Override
            public void run() {
                // ProgressDialog.show creates and displays the dialog in one call; keeping the
                // returned instance is what lets onEnd close it.
                RegistrationCallbackAdapter.this.progressDialog = ProgressDialog.show(RegistrationCallbackAdapter.this.fragment.activity, RegistrationCallbackAdapter.this.fragment.getText(R.string.profile_progress_title), RegistrationCallbackAdapter.this.fragment.getText(R.string.registration_loging_in));
            }
        }, "onStart");
    }

}

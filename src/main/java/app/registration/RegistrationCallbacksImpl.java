/*
 * Turns registration results into screen changes on one RegistrationFragment. All callbacks but
 * showFeedbackDialog and the empty onNumberRejected wrap their work in a Runnable given to
 * presenter.postIfEnabled, so whether and where that work runs is up to the presenter. Inside, the
 * work may show a toast, change the state machine, open a dialog or hand credentials to the
 * fragment's register methods. Results that need a fresh number reopen the create-number dialog.
 */
package app.registration;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Toast;

import com.netlive.pbx.R;

import registration.ui.TextInputDialogListener;
import unique.packagename.registration.number.RegistrationFragment;
import unique.packagename.registration.number.RegistrationNumber;

/**
 * Each result is posted through the fragment's presenter, tagged with the event name. It calls the
 * matching refresh hook before any other work.
 */
public class RegistrationCallbacksImpl implements RegistrationCallbacks
{
    /**
     * Every callback reaches views, the activity, the state machine and the presenters through
     * this fragment.
     */
    public final RegistrationFragment fragment;

    public RegistrationCallbacksImpl(RegistrationFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * New number was activated
     */
    @Override
    public void onAccountActivated(final String powerUserName_, final String powerUserPass_, final RegistrationNumber number_, final String domain_, final String displayName_)
    {
        // The parameters are final so the posted Runnable can still read them after this method
        // has returned.
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForAccountActivated(fragment);
                fragment.registerActivatedAccount(powerUserName_, powerUserPass_, "", number_, domain_, displayName_);
            }
        }, "onAccountActivated");
    }

    @Override
    public void onCallbackStarted()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForCallbackStarted(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_callback_started), Toast.LENGTH_LONG).show();
                // Moves the state machine to state 7 once the toast is queued.
                fragment.stateMachine.applyState(7);
            }
        }, "onCallbackStarted");
    }

    @Override
    public void onSmsState(Boolean isSmsSent, final RegistrationNumber number_)
    {

        // Copied into a final local so the anonymous Runnable can capture it. It is unboxed inside
        // run, so a null value throws NullPointerException there rather than here.
        final Boolean smsState = isSmsSent;
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                // A sent SMS leads to state 2, the same state that onSmsPending and
                // onAccountActivationError apply. A false result reopens the create-number dialog
                // for the same number.
                if (smsState)
                {
                    RegistrationFragment.refreshForSmsSent(fragment);
                    fragment.stateMachine.applyState(2);
                }
                else
                {
                    fragment.showCreateNumberDialog(number_);
                }
            }
        }, "onSmsState");
    }

    @Override
    public void onSmsPending()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForSmsPending(fragment);
                fragment.stateMachine.applyState(2);
            }
        }, "onSmsPending");
    }

    @Override
    public void showFeedbackDialog(final RegistrationNumber number_)
    {
        // This runs directly rather than through postIfEnabled, so it must be called on the UI
        // thread, where Android requires dialogs to be created.
        RegistrationFragment.refreshForFeedbackDialog(fragment);
        // The flag is set before the dialog is built, so it is true even if showing fails.
        fragment.feedbackDialogShown = true;
        Activity activity = fragment.activity;
        FeedbackSendListener listener = new FeedbackSendListener(fragment, number_);
        // A bare EditText is the dialog's only content; TextInputDialogListener gets both this
        // field and the feedback callback.
        EditText emailField = new EditText(activity);
        emailField.setHint(activity.getString(R.string.registration_feedback_email_hint));
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setPositiveButton(R.string.button_ok, new TextInputDialogListener(listener, emailField));
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        String title = activity.getString(R.string.registration_feedback_sending);
        dialog.setTitle(title);
        dialog.setView(emailField);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the dialog spans the full width, with its
        // height fitted to the content.
        dialog.getWindow().setLayout(-1, -2);
        dialog.show();
    }

    @Override
    public void onFeedbackSent(final boolean isSend)
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                Toast t;
                // Both outcomes get a long toast; only the message differs.
                if (isSend)
                {
                    t = Toast.makeText(fragment.activity, fragment.getText(R.string.registration_we_will_get), Toast.LENGTH_LONG);
                }
                else
                {
                    t = Toast.makeText(fragment.activity, fragment.getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG);
                }
                t.show();
            }
        }, "onFeedbackSent");
    }

    @Override
    public void onNumberRejected(final RegistrationNumber number_)
    {
    }

    @Override
    public void onAccountAlreadyExists(final String powerUserName_, final String powerUserPass_, final RegistrationNumber number_, final String domain_, final String displayName_)
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForAccountAlreadyExists(fragment);
                // Mirrors onAccountActivated, but registers an existing account instead of an
                // activated one.
                fragment.registerExistingAccount(powerUserName_, powerUserPass_, "", number_, domain_, displayName_);
            }
        }, "onAccountAlreadyExists");
    }

    @Override
    public void onAccountActivationError()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForAccountActivationError(fragment);
                // An activation error goes back to state 2, the state applied after an SMS is
                // sent, rather than showing a toast.
                fragment.stateMachine.applyState(2);
            }
        }, "onAccountActivationError");
    }

    /**
     * This callback and the five after it only refresh and show a toast; none of them changes the
     * state machine or reopens a dialog.
     */
    @Override
    public void onAlreadyExistNumberError()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForAlreadyExistNumber(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG).show();
            }
        }, "onAlreadyExistNumberError");
    }

    @Override
    public void onAlreadyAssignedNumberError()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForAlreadyAssignedNumber(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG).show();
            }
        }, "onAlreadyAssignedNumberError");
    }

    @Override
    public void onTooManyAuthorizationAttempts()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForTooManyAuthorizationAttempts(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG).show();
            }
        }, "onTooManyAuthorizationAttempts");
    }

    @Override
    public void onWrongAuthorizationCode()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForWrongAuthorizationCode(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG).show();
            }
        }, "onWrongAuthorizationCode");
    }

    @Override
    public void onApiErrorSmsSentError()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForApiErrorSmsSent(fragment);
                // Passes the resource id straight to makeText, unlike the getText calls elsewhere;
                // both forms show the resolved string.
                Toast.makeText(fragment.activity, R.string.registration_try_in_hour, Toast.LENGTH_LONG).show();
            }
        }, "onApiErrorSmsSentError");
    }

    @Override
    public void onWrongNumberSmsSentError()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForWrongNumberSmsSent(fragment);
                Toast.makeText(fragment.activity, R.string.registration_wrong_number, Toast.LENGTH_LONG).show();
            }
        }, "onWrongNumberSmsSentError");
    }

    @Override
    public void onBlacklistedNumberSmsSentError(final RegistrationNumber number)
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForBlacklistedNumber(fragment);
                // A blacklisted number gets no toast, only the create-number dialog for that same
                // number.
                fragment.showCreateNumberDialog(number);
            }
        }, "onBlacklistedNumberSmsSentError");
    }

    @Override
    public void onTooManySmsRequests(final RegistrationNumber number_)
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForTooManySmsRequests(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG).show();
                // The toast is queued first, then the create-number dialog opens for the same
                // number.
                fragment.showCreateNumberDialog(number_);
            }
        }, "onTooManySmsRequests");
    }

    @Override
    public void onUnknownError()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the refresh hook runs; no message is shown and the state machine is
                // untouched.
                RegistrationFragment.refreshForUnknownError(fragment);
            }
        }, "onUnknownError");
    }

    @Override
    public void onUnexpectedError()
    {

        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                // As in onUnknownError, only the refresh hook runs.
                RegistrationFragment.refreshForUnexpectedError(fragment);
            }
        }, "onUnknownError");
    }

    @Override
    public void onConnectionError()
    {

        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                // The refresh runs first, then a long toast about the internet connection.
                RegistrationFragment.refreshForConnectionError(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
            }
        }, "onConnectionError");
    }

    @Override
    public void onSuccess()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForSuccess(fragment);
            }
        }, "onSuccess");
    }

    @Override
    public void onServerError()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForServerError(fragment);
                Toast.makeText(fragment.activity, fragment.getText(R.string.regstate_server_error), Toast.LENGTH_LONG).show();
            }
        }, "onServerError");
    }

    @Override
    public void onEmptyCredentials()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForEmptyCredentials(fragment);
                // Shows the same server-error text as onServerError.
                Toast.makeText(fragment.activity, fragment.getText(R.string.regstate_server_error), Toast.LENGTH_LONG).show();
            }
        }, "onEmptyCredentials");
    }

    @Override
    public void onBadlyDeactivatedAccount()
    {
        fragment.presenter.postIfEnabled(new Runnable()
        {
            @Override
            public void run()
            {
                RegistrationFragment.refreshForBadlyDeactivatedAccount(fragment);
                // Unlike the other toasts, this one shows a literal string rather than a string
                // resource.
                Toast.makeText(fragment.activity, "Badly deactivated account error", Toast.LENGTH_LONG).show();
            }
        }, "onBadlyDeactivatedAccount");
    }
}

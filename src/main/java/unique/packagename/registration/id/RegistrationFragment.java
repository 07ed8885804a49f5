package unique.packagename.registration.id;

import androidx.appcompat.app.AlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.netlive.pbx.R;

import registration.ui.BaseRegistrationFragment;
import registration.ui.DialogCallback;
import registration.ui.DialogItemClickListener;
import registration.callback.CodeListener;
import app.registration.listeners.EmailFocusListener;
import app.registration.listeners.PasswordFocusListener;
import app.registration.listeners.PasswordConfirmFocusListener;
import app.registration.listeners.RegistrationCallbackAdapter;
import app.registration.listeners.RegistrationClickListener;
import app.registration.listeners.RegistrationRequester;
import app.registration.listeners.SubmitEditorActionListener;
import app.registration.listeners.UsernameFocusListener;

import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.widget.DefocusableEditText;

public class RegistrationFragment extends BaseRegistrationFragment {

    /**
     * The host activity, assigned in onAttach.
     */
    public CodeListener listener;
    /**
     * State manager
     */
    public RegistrationStateManager stateManager = new RegistrationStateManager();

    /**
     * State handler for registration. Shows and hides the form rows.
     */
    public class RegistrationStateManager {
        /**
         * Indicates whether state transitions are applied
         */
        public boolean enabled = false;
        /**
         * Current state
         */
        public int state = 3;

        /**
         * Updates current state
         *
         * @param newState New state
         */
        public void setState(final int newState) {

            // Disabled from onPause until onResume, and before onCreateView finishes. Calls made
            // then change neither the views nor the state.
            if (!enabled) {
                return;
            }

            state = newState;

            // Only states 3 and 1 change views. Other values are recorded but leave the rows as
            // they were.
            switch (newState) {
                case 3:
                    // only username and password
                    countryRow.setVisibility(View.GONE);
                    userLoginRow.setVisibility(View.VISIBLE);
                    passwordRow.setVisibility(View.VISIBLE);
                    passwordConfirmRow.setVisibility(View.GONE);
                    emailRow.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    termsLayout.setVisibility(View.GONE);
                    emailHintView.setVisibility(View.GONE);
                    break;
                case 1:
                    // all registration fields
                    countryRow.setVisibility(View.VISIBLE);
                    userLoginRow.setVisibility(View.VISIBLE);
                    passwordRow.setVisibility(View.VISIBLE);
                    passwordConfirmRow.setVisibility(View.VISIBLE);
                    emailRow.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    termsLayout.setVisibility(View.GONE);
                    emailHintView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    public class RegistrationForm {

        public final String username;
        public final String password;
        public final String passwordConfirm;
        public final String email;
        public boolean valid;

        public RegistrationForm(final String username, final String password, final String passwordConfirm,
                         final String email) {
            // Stays false unless buildForm is called with checkValidity set.
            valid = false;
            this.username = username;
            this.password = password;
            this.passwordConfirm = passwordConfirm;
            this.email = email;
        }
    }

    public RegistrationFragment() {
        // Array of EditText controls from this fragment; the views are not set yet here
        DefocusableEditText[] editTexts = {userLoginInput, passwordInput, passwordConfirmInput, emailInput};
    }

    /**
     * Registration presenter
     */
    public RegistrationRequester registrationPresenter;


    /**
     * Table row containing username
     */
    public TableRow userLoginRow;
    /**
     * Table row containing password
     */
    public TableRow passwordRow;
    /**
     * Table row containing password confirmation
     */
    public TableRow passwordConfirmRow;
    /**
     * Table row containing email
     */
    public TableRow emailRow;
    /**
     * Table row containing country spinner
     */
    public TableRow countryRow;
    /**
     * Button  for registration step one
     */
    public LinearLayout nextButton;
    /**
     * Username input field
     */
    public DefocusableEditText userLoginInput;
    /**
     * Password input field
     */
    public DefocusableEditText passwordInput;
    /**
     * Password confirm input field
     */
    public DefocusableEditText passwordConfirmInput;
    /**
     * Email input field
     */
    public DefocusableEditText emailInput;
    /**
     * Field with activation by email hint
     */
    public TextView emailHintView;

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);

        // The host activity must implement CodeListener. Otherwise attaching fails with a
        // ClassCastException that names the host.
        try {
            listener = (CodeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IOnRegistrationBtnListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        emailHintView = (TextView) v.findViewById(R.id.registration_email);
        userLoginInput = (DefocusableEditText) v.findViewById(R.id.registration_user_login);
        passwordInput = (DefocusableEditText) v.findViewById(R.id.registration_vippie_pass_value);
        passwordConfirmInput = (DefocusableEditText) v.findViewById(R.id.registration_vippie_pass_value_conf);
        emailInput = (DefocusableEditText) v.findViewById(R.id.registration_vippie_email_value);
        nextButton = (LinearLayout) v.findViewById(R.id.registration_vippie_next);
        nextButton.setOnClickListener(new RegistrationClickListener(this));
        // The app name fills the placeholder. showActivationDialog builds the same text for its
        // dialog.
        String email = String.format(activity.getString(R.string.registration_activation_by_email),
                activity.getString(org.webrtc.R.string.app_name));
        emailHintView.setText(email);
        emailInput.setOnEditorActionListener(new SubmitEditorActionListener(this));
        countryRow = (TableRow) v.findViewById(R.id.registration_country_spiner_row);
        userLoginRow = (TableRow) v.findViewById(R.id.registration_user_login_row);
        passwordRow = (TableRow) v.findViewById(R.id.registration_vippie_pass_value_row);
        passwordConfirmRow = (TableRow) v.findViewById(R.id.registration_vippie_pass_value_conf_row);
        emailRow = (TableRow) v.findViewById(R.id.registration_vippie_email_value_row);
        userLoginInput.setOnFocusChangeListener(new UsernameFocusListener(this));
        passwordInput.setOnFocusChangeListener(new PasswordFocusListener(this));
        passwordConfirmInput.setOnFocusChangeListener(new PasswordConfirmFocusListener(this));
        emailInput.setOnFocusChangeListener(new EmailFocusListener(this));

        setupPresenter();

        // Enabled only after all rows are assigned, because setState touches them. State 3 shows
        // only the username and password rows.
        stateManager.enabled = true;
        stateManager.setState(3);
        return v;
    }

    /**
     * Creates the registration presenter
     */
    public final void setupPresenter() {
        RegistrationCallbackAdapter callbackAdapter = new RegistrationCallbackAdapter(this);
        registrationPresenter = new RegistrationRequester(activity, callbackAdapter);
    }

    public void finishActivity() {
        activity.finish();
    }

    @Override
    public void onPause() {
        // Disabled before the base onPause, so state changes made while paused are dropped.
        stateManager.enabled = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-enabled before the base onResume, so state changes made during it are applied.
        stateManager.enabled = true;
        super.onResume();
    }

    /**
     * Checks for errors in username.
     *
     * @param username username to test for errors
     * @return string resource of the check result; R.string.set_username_msg_username_correct if the username is correct
     */
    public static int getUsernameErrorRes(String username) {
        return MyFirebaseMessagingService.PushUtils.validateUsername(username);
    }

    /**
     * @param password      password entered by user
     * @param toastMessages whether show toasts for incorrect password, or not
     * @return whether password is correct or not
     */
    public final boolean isPasswordValid(final String password, final boolean toastMessages) {
        // Only the length is checked, and a failure shows at most one toast.
        if (!MyFirebaseMessagingService.PushUtils.hasMinimumLength(password)) {
            if (toastMessages) {
                showToast(getString(R.string.registration_password_bad));
            }
            return false;
        }
        return true;
    }

    /**
     * Get error text from code
     *
     * @param code error code
     * @return error text for that error code
     */
    public String getErrorText(final int code) {
        String appname = getString(org.webrtc.R.string.app_name);
        // The app name is passed twice to fill up to two placeholders. String.format ignores
        // arguments that a message does not use.
        return getString(code, appname, appname);
    }

    /**
     * @param email email entered by user
     * @return whether has correct email format or not
     */
    public final boolean isEmailFormatValid(String email) {
        return MyFirebaseMessagingService.PushUtils.isValidEmail(email);
    }

    /**
     * Displays toast message with str
     *
     * @param str message to show as toast
     */
    public final void showToast(final String str) {
        Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
    }

    @Override
    public String getActivatedAccountText() {
        return getString(R.string.registration_logged_in);
    }

    /**
     * Before the form is sent: the full registration form (state 1) is the one shown.
     */
    public static void refreshState(final RegistrationFragment fragment) {
        fragment.stateManager.setState(1);
    }

    /**
     * Creates object from all the registration forms data
     *
     * @param fragment      fragment holding the registration fields
     * @param checkValidity whether should check validity of data or not
     * @return object representing all data from registration fields and if they are valid or not
     */
    public static RegistrationForm buildForm(final RegistrationFragment fragment, final boolean checkValidity) {

        // Must be called after onCreateView has assigned the inputs. The qualified new is needed
        // because RegistrationForm is an inner class.
        RegistrationForm form = fragment.new RegistrationForm(fragment.userLoginInput.getText().toString(),
                fragment.passwordInput.getText().toString(), fragment.passwordConfirmInput.getText()
                .toString(), fragment.emailInput.getText().toString());

        if (checkValidity) {
            // Validation also shows toasts for the first failing field.
            form.valid = fragment.validateForm(form, true);
        }

        return form;
    }

    /**
     * Shows the activation by email dialog; the arguments are not used
     *
     * @param title   unused
     * @param message unused
     */
    public void showActivationDialog(String title, String message) {
        final Activity activity = this.activity;
        // Confirming and cancelling both finish the activity.
        DialogCallback dialogCallback = new DialogCallback() {

            @Override
            public void onConfirm(DialogInterface dialog, Object... objects) {
                finishActivity();
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                finishActivity();
            }
        };
        String message2 = String.format(activity.getString(R.string.registration_activation_by_email),
                activity.getString(org.webrtc.R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(false);
        builder.setMessage(message2);
        builder.setPositiveButton(activity.getString(R.string.button_ok), new DialogItemClickListener(dialogCallback));
        builder.show().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Validates form and shows error messages if asked
     *
     * @param form         registration form
     * @param toastMessage whether show error messages or not
     * @return validation result (true if form passed validation, false otherwise)
     */
    public boolean validateForm(RegistrationForm form, boolean toastMessage) {
        boolean usernameIsCorrect, passwordIsCorrect, confirmIsCorrect, emailIsCorrect;
        // Checks are staged: password only after the username passes, confirmation only after the
        // password passes, and email only after the confirmation passes. A failing form therefore
        // shows exactly one toast, and a passing form shows none.
        int errNo = getUsernameErrorRes(form.username);
        usernameIsCorrect = (errNo == R.string.set_username_msg_username_correct);
        if (!usernameIsCorrect && toastMessage) {
            showToast(getErrorText(errNo));
        }

        if (usernameIsCorrect && isPasswordValid(form.password, toastMessage)) {

            passwordIsCorrect = true;
            confirmIsCorrect = passwordsMatch(form.password, form.passwordConfirm);

            if (!confirmIsCorrect && toastMessage) {
                showToast(getString(R.string.registration_password_not_match));
            }
        } else {
            passwordIsCorrect = confirmIsCorrect = false;
        }

        // The email is checked only when the confirmation matched, so email errors appear only
        // after every earlier field is correct.
        emailIsCorrect = confirmIsCorrect && isEmailFormatValid(form.email);

        if (confirmIsCorrect && !emailIsCorrect && toastMessage) {
            showToast(getString(R.string.registration_invalid_email));
        }
        return usernameIsCorrect && passwordIsCorrect && confirmIsCorrect && emailIsCorrect;
    }

    /**
     * Checks whether passwords match
     *
     * @param password        Password
     * @param passwordConfirm Password confirmation
     * @return Whether passwords match
     */
    public final boolean passwordsMatch(final String password, final String passwordConfirm) {
        // An exact, case-sensitive comparison. The password must be non-null; buildForm always
        // supplies strings.
        return password.equals(passwordConfirm);
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public void onCountrySelected(int position, String countryCode) {

    }

    @Override
    public int getLayoutResId() {
        return R.layout.registration_activity_id_register;
    }
}

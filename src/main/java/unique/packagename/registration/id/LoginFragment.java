package unique.packagename.registration.id;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.netlive.pbx.R;

import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import registration.ui.BaseRegistrationFragment;
import registration.ui.CountryLookup;
import app.registration.RegistrationHandler;
import app.registration.listeners.ActivateAccountThread;
import app.registration.listeners.ActivationResultRunnable;
import app.registration.listeners.ClosedSpinnerAdapter;
import app.registration.listeners.EditorActionSubmitListener;
import app.registration.listeners.FocusClearErrorListener;
import app.registration.listeners.LoginClickListener;
import app.registration.listeners.LoginFocusListener;
import app.registration.listeners.LoginFragmentCallback;
import app.registration.listeners.AccountCallback;
import app.core.registration.listeners.PasswordLostClickListener;
import app.registration.listeners.PrimaryClickListener;
import app.registration.listeners.RegistrationRequester;
import app.registration.listeners.SecondaryClickListener;
import app.registration.listeners.SubmitOnEnterListener;
import app.core.registration.listeners.LoginTextWatcher;

import unique.packagename.registration.number.RegistrationNumber;
import unique.packagename.service.cloud.MyFirebaseMessagingService;

/**
 * Login screen of the ID registration flow.
 */
public class LoginFragment extends BaseRegistrationFragment {

    /**
     * Built through createStateManager so that a subclass can supply its own manager. The override
     * runs during construction, before the subclass's own fields are initialized.
     */
    public LoginStateManager stateManager = createStateManager();
    /**
     * View for entering login
     */
    public TextInputEditText loginInput;
    /**
     * Password input field
     */
    public TextInputEditText passwordInput;
    /**
     * Password button
     */
    public LinearLayout passwordButton;
    /**
     * View for displaying country code
     */
    public TextView countryCodeView;

    public TextView passwordLostView;
    /**
     * Login icon
     */
    public ImageView mailIcon;
    /**
     * Password icon
     */
    public ImageView passwordIcon;
    /**
     * Table row with password
     */
    public TableRow passwordRow;

    /**
     * Login presenter
     */
    public RegistrationRequester loginPresenter;
    public RegistrationHandler resetPresenter;

    /**
     * Stores login specific state information
     */
    public class LoginStateManager {
        /**
         * Indicates whether state update is allowed
         */
        public boolean enabled = false;
        /**
         * Current state
         */
        public int state = 0;

        /**
         * Updates current state and shows or hides the matching views
         *
         * @param newState New state
         */
        public void setState(final int newState) {

            // Calls that come before onCreateView has looked up the views are dropped, and the
            // state field is left unchanged as well.
            if (!enabled) {
                return;
            }

            state = newState;

            // Only states 0, 2 and 3 change views. Any other value is recorded in state but leaves
            // the views as they were.
            switch (newState) {
                case 0:
                    countryCodeView.setVisibility(View.GONE);
                    mailIcon.setVisibility(View.VISIBLE);
                    passwordIcon.setVisibility(View.VISIBLE);
                    countrySpinnerFrame.setVisibility(View.GONE);
                    // This is the only difference from state 2. shouldHidePassword returns false
                    // here, so states 0 and 2 look the same unless a subclass overrides it.
                    passwordRow.setVisibility(shouldHidePassword() ?
                            View.GONE : View.VISIBLE);
                    termsLayout.setVisibility(View.GONE);
                    passwordLostView.setVisibility(View.GONE);
                    break;
                case 2:
                    countryCodeView.setVisibility(View.GONE);
                    mailIcon.setVisibility(View.VISIBLE);
                    passwordIcon.setVisibility(View.VISIBLE);
                    countrySpinnerFrame.setVisibility(View.GONE);
                    passwordRow.setVisibility(View.VISIBLE);
                    termsLayout.setVisibility(View.GONE);
                    passwordLostView.setVisibility(View.GONE);
                    break;
                case 3:
                    // Country code and spinner are shown, the login field gets the phone number
                    countryCodeView.setVisibility(View.VISIBLE);
                    mailIcon.setVisibility(View.GONE);
                    passwordIcon.setVisibility(View.GONE);
                    // Whatever the login field held is replaced by the phone number.
                    String phone = getPhoneNumber();
                    loginInput.setText(phone);
                    countrySpinnerFrame.setVisibility(View.VISIBLE);
                    passwordRow.setVisibility(View.GONE);
                    termsLayout.setVisibility(View.GONE);
                    passwordLostView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Registration number
     */
    public RegistrationNumber registrationNumber = null;

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Shown again: back to the e-mail login.
            applyDefaultState(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activation runs only when no account exists yet. The code comes from the "code" query
        // parameter of the intent data URI, and it is null when that parameter is absent.
        if (!AccountHelper.hasAccount(getActivity())) {
            Uri data = activity.getIntent().getData();
            if (data != null) {
                String code = data.getQueryParameter("code");
                new ActivateAccountThread(this, code).start();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; every lookup below is made on that view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        loginInput = (TextInputEditText) v.findViewById(R.id.registration_user_login);

        passwordInput = (TextInputEditText) v.findViewById(R.id.registration_vippie_pass_value);
        passwordButton = (LinearLayout) v.findViewById(R.id.registration_vippie_pass_button);
        passwordButton.setOnClickListener(new LoginClickListener(this));
        loginInput.setOnFocusChangeListener(new LoginFocusListener(this));
        loginInput.setOnClickListener(new PrimaryClickListener(this));
        passwordInput.setOnClickListener(new SecondaryClickListener(this));
        loginInput.setOnEditorActionListener(new EditorActionSubmitListener(this));

        LoginTextWatcher loginTextWatcher = new LoginTextWatcher(this);

        // One watcher is shared by both fields, so editing either field triggers it.
        loginInput.addTextChangedListener(loginTextWatcher);
        passwordInput.addTextChangedListener(loginTextWatcher);
        passwordInput.setOnFocusChangeListener(new FocusClearErrorListener(this));

        passwordLostView = (TextView) v.findViewById(R.id.registration_login_password_lost);
        passwordLostView.setOnClickListener(new PasswordLostClickListener(this));

        // hide terms layout. It not needed in login
        termsLayout.setVisibility(View.GONE);
        passwordInput.setOnEditorActionListener(new SubmitOnEnterListener(this));
        passwordRow = (TableRow) v.findViewById(R.id.login_password);
        countryCodeView = (TextView) v.findViewById(R.id.registration_country_code_value);
        mailIcon = (ImageView) v.findViewById(R.id.login_mail_icon);
        passwordIcon = (ImageView) v.findViewById(R.id.login_password_icon);

        LoginFragmentCallback loginFragmentCallback = new LoginFragmentCallback(this);
        loginPresenter = new RegistrationRequester(activity, loginFragmentCallback);

        AccountCallback account = new AccountCallback(this);
        resetPresenter = new RegistrationHandler(activity, account);
        resetPresenter.init(deviceIdentifier);

        // Enabled only after every view used by setState has been assigned. Enabling earlier would
        // make setState touch null views.
        stateManager.enabled = true;
        stateManager.setState(0);
        // Runs after state 0 is applied, so an intent carrying a country position can still switch
        // to the default state.
        applyIntentExtras(activity.getIntent());

        return v;
    }

    public static void handleSearchResponse(final LoginFragment fragment, final String response) {
        fragment.presenter.postIfEnabled(new ActivationResultRunnable(fragment, response), "handleSearchResponse");
    }

    /*
     * Outcome hooks, run on the UI thread before the outcome is shown: the request is over, so
     * its progress dialog is closed.
     */
    public static void handleAccount(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleAccountExists(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleBadlyDeactivated(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleConnectionError(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleEnd(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleNoAccount(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleNotActivated(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleNumberConnectionError(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleSmsPending(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleTooManyDevices(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleUnknownError(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleUsedEmail(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleUsedId(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleWaitingForActivation(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleWrongEmail(LoginFragment fragment) { fragment.dismissProgressDialog(); }
    public static void handleWrongUserPass(LoginFragment fragment) { fragment.dismissProgressDialog(); }

    public static boolean isLoginNumeric(LoginFragment fragment) {
        return fragment.isLoginNumericText();
    }

    /**
     * A password is needed unless the login is a phone number. The password field shows the
     * error, or has it cleared.
     */
    public static boolean hasValidPassword(LoginFragment fragment) {
        boolean valid = fragment.hasPassword() || fragment.isLoginNumericText();
        fragment.passwordInput.setError(valid ? null : fragment.getString(R.string.registration_cant_leave));
        return valid;
    }

    /**
     * Matches the state to the login: a phone number gets state 3 (country shown, no password),
     * anything else the default state. The typed login is kept, although state 3 fills in the
     * SIM number.
     */
    public static void refreshState(LoginFragment fragment) {
        int wanted = fragment.isLoginNumericText() ? 3 : fragment.getDefaultState();
        if (fragment.stateManager.state != wanted) {
            String login = fragment.getLoginText();
            fragment.stateManager.setState(wanted);
            fragment.loginInput.setText(login);
        }
    }

    /**
     * Before a phone-number login is sent, the country whose dialling code starts the typed
     * international number is selected, so its prefix and ISO are the ones sent.
     */
    public static void searchWithCode(LoginFragment fragment) {
        if (fragment.isLoginNumericText()) {
            CountryLookup.Country country = fragment.findCountryForNumber(fragment.getLoginText());
            if (country != null) {
                fragment.selectCountry(country.getPrefixDigits(), false);
            }
        }
    }

    /**
     * Switches to the default state
     */
    public static void applyDefaultState(final LoginFragment fragment) {
        // Uses state 2 unless getDefaultState is overridden. Does nothing while the state manager
        // is disabled.
        fragment.stateManager.setState(fragment.getDefaultState());
    }

    @Override
    public void setupCountrySpinner() {
        countryAdapter = new ClosedSpinnerAdapter(activity);
        countrySpinner.setAdapter(countryAdapter);
    }

    @Override
    public String getExistingAccountText() {
        return getString(R.string.registration_logged_in);
    }

    /**
     * Returns whether the password field is hidden
     * @return Whether the password field is hidden
     */
    public boolean shouldHidePassword() {
        // Always false here; subclasses may override it to hide the password row in state 0.
        return false;
    }

    /**
     * Returns whether the input is valid for registration
     *
     * @return Whether the input is valid
     */
    public boolean isInputValid() {

        // Both checks run before they are combined, so the email check still sets its error text
        // even when the password check fails. A numeric login is a phone number: it needs neither
        // an e-mail format nor a password.
        boolean emailValid = isLoginNumericText() || isEmailValid();
        boolean passwordValid = hasPassword() || isLoginNumericText();
        return passwordValid && emailValid;
    }

    public LoginStateManager createStateManager() {
        return new LoginStateManager();
    }

    /**
     * Returns login text
     *
     * @return Login text
     */
    public final String getLoginText() {
        return loginInput.getText().toString();
    }

    /**
     * Checks whether the login field contains numeric text
     *
     * @return Whether the login field contains numeric text
     */
    public final boolean isLoginNumericText() {
        // Drops every character other than letters, digits, '.', '*' and '_', then requires that
        // only digits remain. For example, "+48 600-100" becomes "48600100" and counts as numeric,
        // "1.2" keeps its dot and does not, and empty text or "+" alone is never numeric.
        return getLoginText().replaceAll("[^a-zA-Z0-9.*_]", "").matches("\\d+");
    }

    /**
     * Returns whether a password is entered
     *
     * @return Whether a password is entered
     */
    public final boolean hasPassword() {
        String validPassword = passwordInput.getText().toString();
        return !StringUtil.isEmptyString(validPassword);
    }

    /**
     * Validates email address
     *
     * @return Whether email address is valid
     */
    public final boolean isEmailValid() {

        // A valid address returns without touching the error. Empty text gets the "can't leave"
        // error; anything else gets the "incorrect" error.
        if(MyFirebaseMessagingService.PushUtils.isValidEmail(loginInput.getText().toString())) {
            return true;
        } else if(TextUtils.isEmpty(loginInput.getText().toString())) {
            loginInput.setError(getString(R.string.registration_cant_leave));
            return false;
        } else {
            loginInput.setError(getString(R.string.registration_email_incorect));
            return false;
        }
    }

    /**
     * Checks intent for data to be filled (username and password) and notifies UI
     */
    public void applyIntentExtras(final Intent intent) {

        // getStringExtra returns null for absent extras.
        final String intentLogin = intent.getStringExtra("user_id");
        final String intentPass = intent.getStringExtra("user_password");

        if (intent.hasExtra("country_position")) {
            // a position in the Country provider list is transmitted
            selectedCountryIndex = intent.getIntExtra("country_position", 0);
            countrySpinner.setSelection(selectedCountryIndex);
            // The spinner is selected first so the state switch follows the transmitted country.
            stateManager.setState(getDefaultState());
        } else {
            autoDetectCountry();
        }

        // Login and password are written after any state change, so state 3 filling in the phone
        // number cannot overwrite the login from the intent.
        if (!StringUtil.isEmptyString(intentLogin)) {
            loginInput.setText(intentLogin);
        }

        if (!StringUtil.isEmptyString(intentPass)) {
            passwordInput.setText(intentPass);
        }
    }

    @Override
    public void onCountrySelected(int position, String countryCode) {
        // May be called before onCreateView assigns the view. For example, country code "48" is
        // shown as "+48".
        if(countryCodeView != null) {
            String code = "+" + countryCode;
            countryCodeView.setText(code);
        }
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.registration_activity_id_login;
    }

    public int getDefaultState() {
        // State 2 shows the password row and hides the country code view and the spinner.
        return 2;
    }
}

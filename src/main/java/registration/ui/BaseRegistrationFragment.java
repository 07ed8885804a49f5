/*
 * Base class for the registration screens. It inflates the subclass layout, opens the terms and
 * privacy pages in an in-app web view, and fills a country spinner whose entries carry a dialing
 * code in "(+..)" and an ISO code in "[..]". onCreateView must run first, because it creates the
 * views and the adapter that every country helper reads. onViewCreated then preselects a country
 * from the SIM and installs the selection listener. Each way of selecting a country reports to the
 * subclass through onCountrySelected, and saveUserData persists the account once one of the
 * register methods is called.
 */
package registration.ui;

import app.util.AppUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.netlive.pbx.R;

import app.ui.VippieFragment;
import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.ProfileRepository;
import app.registration.listeners.ClosedSpinnerAdapter;
import app.util3.SafePoster;
import common.util.log.Logger;

import unique.packagename.VippieApplication;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.profile.UserProfileEntry;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.number.RegistrationNumber;
import unique.packagename.settings.SettingsManagerImpl;

public abstract class BaseRegistrationFragment extends VippieFragment {

    public ProgressDialog progressDialog;
    public String deviceIdentifier;
    public Activity activity;
    public LinearLayout termsLayout;
    public CountrySpinnerAdapter countryAdapter;
    public TextView termsView;
    public TextView privacyView;
    public LinearLayout countrySpinnerFrame;
    public Spinner countrySpinner;
    /**
     * Index into countryAdapter of the current entry. findCountryIndex also returns 0 when nothing
     * matches, so autoDetectCountry treats 0 as nothing chosen yet.
     */
    public int selectedCountryIndex = 0;
    public SafePoster presenter = new SafePoster(this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity is stored before getDeviceId and setupCountrySpinner, which need it as a
        // context. The views are looked up before the setup calls below, which dereference them.
        View view = inflateLayout(inflater, container);
        activity = getActivity();
        deviceIdentifier = AppUtils.getDeviceId(activity);
        termsView = (TextView) view.findViewById(R.id.registration_terms);
        privacyView = (TextView) view.findViewById(R.id.registration_privacy);
        termsLayout = (LinearLayout) view.findViewById(R.id.terms);
        countrySpinner = (Spinner) view.findViewById(R.id.registration_country_spiner);
        countrySpinnerFrame = (LinearLayout) view.findViewById(R.id.registration_country_spiner_frame);

        setupTermsClickListener();
        setupPrivacyClickListener();
        setupCountrySpinner();
        return view;
    }

    @Override
    public void onDetach() {
        Logger.ErrorLogger.debug("BaseRegistrationFragment, detaching fragment " + getActivity().getClass().getName());
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the visible screen; the helper does
        // nothing when no dialog is shown.
        dismissProgressDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The country is preselected before the listener exists. selectCountry notifies the
        // subclass itself, so the listener is needed only for later choices.
        autoDetectCountry();
        setupCountrySpinnerListener();
    }

    /**
     * Receives the chosen index and the digits of its dialing code, e.g. "48" for an entry
     * containing "(+48)".
     */
    public abstract void onCountrySelected(int position, String countryPrefix);

    public void setupTermsClickListener() {
        termsView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTerms();
            }
        });
    }

    public void setupPrivacyClickListener() {
        privacyView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyPolicy();
            }
        });
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the reference makes repeated calls, such as a later onPause, do nothing.
            progressDialog = null;
        }
    }

    public String getSelectedIso() {
        // Takes the text between the first "[" and the next "]", e.g. "Name (+48) [PL]" gives
        // "PL".
        String countryString = countryAdapter.getItem(selectedCountryIndex).toString();
        int openIdx = countryString.indexOf("[") + 1;
        int closeIdx = countryString.indexOf("]", openIdx);
        return countryString.substring(openIdx, closeIdx);
    }

    public abstract int getLayoutResId();

    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no input manager or no focused view there is no keyboard window to hide; any
            // other failure is only logged.
            if(inputManager==null || getActivity().getCurrentFocus()==null){
                return;
            }
            inputManager.hideSoftInputFromWindow(getActivity()
                            .getCurrentFocus().getWindowToken(),
                    0);

        } catch (Exception e) {
            Logger.ErrorLogger.warn("Problem hiding keyboard, will not hide", e);
        }
    }


    public View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutResId(),
                container, false);
    }

    public String getSelectedPrefix() {
        int start;
        int end;
        String countryString = countryAdapter.getItem(selectedCountryIndex).toString();
        // Takes the digits after "(+" up to the next ")", e.g. "48" from "Name (+48) [PL]". When
        // there is no closing parenthesis, everything up to the last character is taken instead.
        start = countryString.indexOf("(+") + 2;
        end = countryString.indexOf(")", start);
        if (end < 0) {
            end = countryString.length() - 1;
        }
        return countryString.substring(start, end);
    }

    public String findCountryCodeForIso(String codeIso) {
        // Returns "" for an empty ISO or when no entry contains the upper-cased code in brackets,
        // so "pl" matches "[PL]".
        if (!codeIso.equals("")) {
            for (int i = 0; i < countryAdapter.getCount(); i++) {
                if (countryAdapter.getItem(i).toString().contains("[" + codeIso.toUpperCase() + "]")) {
                    return parseCountryCode(countryAdapter.getItem(i).toString());
                }
            }
        }
        return "";
    }

    public String parseCountryCode(String countryString) {
        try {
            int start = countryString.indexOf("(+") + 2;
            // Here ")" is searched from the start of the string, so the code is returned only when
            // that first ")" comes after "(+". Any other shape, or an exception, gives "".
            int end = countryString.indexOf(")");
            if (start > -1 && end > start) {
                return countryString.substring(start, end);
            } else {
                return "";
            }
        } catch (Exception e) {
            Logger.ErrorLogger.warn("Error getting country code from iso", e);
            return "";
        }
    }


    public void autoDetectCountry() {
        // A non-zero index means a country is already chosen, so the SIM is not read again.
        if (selectedCountryIndex > 0) {
            return;
        }
        TelephonyManager telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        String countryIso = telephonyManager.getSimCountryIso();
        Logger.ErrorLogger.debug("Recieved countryIso: " + countryIso);
        // An empty or unknown SIM ISO makes findCountryIndex return 0, so the first entry is
        // selected and reported.
        selectCountry(countryIso, false);
    }


    public String getPhoneNumber() {
        TelephonyManager phoneManager = (TelephonyManager)
                activity.getSystemService(Context.TELEPHONY_SERVICE);

        String number = phoneManager.getLine1Number();
        String countryIso = phoneManager.getSimCountryIso();
        String countryCode = findCountryCodeForIso(countryIso);
        Logger.ErrorLogger.info("Obtained phone number is: " + number);
        // A missing number or SIM country gives "" rather than null. Otherwise every "+" is
        // removed and a leading dialing code is cut once: "+48123456789" with ISO "pl" and code
        // "48" gives "123456789". If the code lookup returns "", startsWith is true, but
        // replaceFirst with an empty pattern leaves the number unchanged.
        if (number != null && !"".equals(countryIso)) {
            number = number.replace("+", "");
            if (number.startsWith(countryCode)) {
                number = number.replaceFirst(countryCode, "");
            }
            Logger.ErrorLogger.debug("RegistrationActivity setting number as: " + number);
        } else {
            number = "";
        }
        return number;
    }

    public void setupCountrySpinner() {
        // Every entry lookup in this class goes through this adapter. ClosedSpinnerAdapter is
        // assigned to a CountrySpinnerAdapter field, so it is a subclass of it.
        countryAdapter = new ClosedSpinnerAdapter(activity);
        countrySpinner.setAdapter(countryAdapter);
    }

    public void setupCountrySpinnerListener() {
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The index is recorded first because getSelectedPrefix reads
                // selectedCountryIndex.
                selectedCountryIndex = position;
                onCountrySelected(position, getSelectedPrefix());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first entry without notifying the subclass.
                selectedCountryIndex = 0;
            }
        });

    }

    public void showTerms() {
        Intent intent = new Intent(activity, SimpleWebView.class);
        // Both pages open in SimpleWebView with zooming on and false passed to
        // putRegisteredUserScope.
        SimpleWebView.putRegisteredUserScope(intent, false);
        intent.putExtra("extra_uri", "https://terms.example/");
        intent.putExtra("extra_zooming", true);
        startActivity(intent);
    }

    public void showPrivacyPolicy() {
        Intent intent = new Intent(activity, SimpleWebView.class);
        SimpleWebView.putRegisteredUserScope(intent, false);
        intent.putExtra("extra_uri", "https://www.company.example/privacy-policy/");
        intent.putExtra("extra_zooming", true);
        startActivity(intent);
    }

    public String getActivatedAccountText() {
        return getText(R.string.registration_activated_account).toString();
    }

    public String getExistingAccountText() {
        return getText(R.string.registration_existing_account).toString();
    }

    public int findCountryIndex(String iso) {
        if (!iso.equals("")) {
            for (int i = 0; i < countryAdapter.getCount(); i++) {
                if (countryAdapter.getItem(i).toString().contains("[" + iso.toUpperCase() + "]")) {
                    return i;
                }
            }
        }
        // Index 0 is returned for an empty ISO or no match, the same value used for nothing
        // selected.
        return 0;
    }

    public void selectCountry(String countryIso, boolean animate) {
        // The index must be stored before getSelectedPrefix reads it in the notification below.
        selectedCountryIndex = findCountryIndex(countryIso);
        countrySpinner.setSelection(selectedCountryIndex, animate);
        onCountrySelected(selectedCountryIndex, getSelectedPrefix());
    }

    public CountryLookup.Country findCountryForNumber(String number) {
        // Candidates are compared with this text exactly, ignoring case, so the spinner items must
        // be the same raw strings CountryLookup reads.
        String countryRaw = (String) countrySpinner.getSelectedItem();
        CountryLookup.Country country = null;
        CountryLookup countryLookup = new CountryLookup(activity);
        // findCountries returns null when the number is shorter than five characters or lacks a +,
        // 00 or 011 prefix; the result is then null.
        CountryLookup.Country[] countries = countryLookup.findCountries(number);
        if (!StringUtil.isEmptyString(countryRaw)) {
            // The candidate equal to the spinner's current entry is preferred, so several
            // countries sharing one code keep the user's pick; the loop stops at the first match.
            for (int i = 0; country == null && countries != null && i < countries.length; i++) {
                if (countries[i].rawEntry.equalsIgnoreCase(countryRaw)) {
                    country = countries[i];
                }
            }
        }
        if (country == null && countries != null && countries.length > 0) {
            // no match with the selected entry: fall back to the first country sharing the prefix
            country = countries[0];
        }
        Logger.ErrorLogger.debug(String.format("BaseRegistrationFragment: checkNumberCountry for number: %s result: %s", number, country));
        return country;
    }

    public void registerExistingAccount(String login, String password,
                                        String displayName, RegistrationNumber registrationNumber,
                                        String extensions, String userPassword) {
        // Existing and activated accounts differ only in the toast text.
        showToastAndSave(login, password, displayName, getExistingAccountText(), registrationNumber, extensions, userPassword);
    }

    public final void showToastAndSave(String login, String password, String displayName, String message,
                                       RegistrationNumber registrationNumber, String extensions,
                                       String userPassword) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        saveUserData(login, password, displayName, registrationNumber, extensions, userPassword);
    }

    public void saveUserData(String login, String password, String displayName,
                             RegistrationNumber registrationNumber, String extensions,
                             String userPassword) {
        Logger.ErrorLogger.debug("BaseRegistrationFragment: saving userData to prefs");
        String resolvedDisplayName = displayName;
        // The display name falls back to the prepared number, and below to the login if that is
        // empty too. registrationNumber is dereferenced without a check, so it must not be null.
        if (StringUtil.isEmptyString(resolvedDisplayName)) {
            resolvedDisplayName = registrationNumber.preparedNumber;
        }
        // Values are written into the store's map under fixed keys and persisted by saveToFile
        // before the profile and account are touched. Each key must already exist in the map,
        // since the result of get is dereferenced.
        SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
        settings.store.settings.get("settings_key_extensions").value = extensions;
        settings.store.settings.get("settings_key_user_name").value = login;
        settings.store.settings.get("settings_key_password").value = password;
        settings.store.settings.get("settings_key_country_code").value = registrationNumber.countryCode;
        settings.store.settings.get("settings_key_country_iso").value = registrationNumber.countryIso;
        settings.store.settings.get("settings_key_registration_username").value = registrationNumber.preparedNumber;
        if (TextUtils.isEmpty(resolvedDisplayName)) {
            settings.store.settings.get("settings_key_display_name").value = login;
        } else {
            settings.store.settings.get("settings_key_display_name").value = resolvedDisplayName;
        }

        settings.store.saveToFile();

        PreferencesProfileEditor preferencesProfileEditor =
                (PreferencesProfileEditor) ((PreferencesProfile) ProfileRepository.getCurrentProfile()).edit();
        // The login is also written to the current profile's preferences, and commit writes it
        // synchronously.
        preferencesProfileEditor.editor.putString(UserProfileEntry.LOGIN.name(), login);
        preferencesProfileEditor.editor.commit();
        Bundle userData = new Bundle();
        userData.putString("settings_key_extensions", extensions);
        // Underscores in the login become "@" in the account data, e.g. "name_host" becomes
        // "name@host".
        userData.putString("settings_user_login", login.replace("_", "@"));
        userData.putString("settings_user_password", userPassword);
        AccountHelper.addAccount(activity, login, password, password, userData);
        Intent intent = new Intent(activity, SynchronizationOptionsActivity.class);
        // Synchronization options start with CLEAR_TOP. finishAffinity then closes this activity
        // and those below it in the task that share its affinity, so Back does not lead back into
        // registration.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        androidx.core.app.ActivityCompat.finishAffinity(activity);
    }

    public void registerActivatedAccount(String login, String password, String displayName,
                                         RegistrationNumber registrationNumber, String extensions,
                                         String userPassword) {
        showToastAndSave(login, password, displayName, getActivatedAccountText(), registrationNumber, extensions, userPassword);
    }


}

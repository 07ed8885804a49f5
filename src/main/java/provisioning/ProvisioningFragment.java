/*
 * Shows a screen where the user enters an activation code, or gets it filled in from
 * ActivationCodeReader or an incoming SMS, and then runs provisioning. startProvisioning checks
 * the input, hides the keyboard, checks the network and runs ProvisioningTask with a
 * ProvisioningAction. The task's onResult either saves the returned credentials and loads the
 * profile, or shows an error on the input field. ProfileLoadListener copies profile data into the
 * settings and opens the synchronization options screen. While the screen is resumed, SmsObserver
 * watches the SMS provider and hands the newest matching SMS body to SmsCodeHandler through the
 * shared smsObserver field; SmsCodeHandler extracts the code from it.
 */
package provisioning;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.VippieFragment;
import app.core.contacts.auth.AccountHelper;
import app.profile.PreferencesProfile;
import app.profile.Profile;
import app.profile.ProfileRepository;
import app.http.request.HttpRequestTask;
import app.preferences.SettingsStore;
import app.core.activation.ActivationCodeReader;

import common.util.log.Logger;

import com.netlive.pbx.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.settings.SettingsManagerImpl;

public class ProvisioningFragment extends VippieFragment {

	public LinearLayout passButton;
	/**
	 * Set from the provisioned user name in saveCredentials; ProfileLoadListener uses it as the
	 * display name when the profile has no phone.
	 */
	public String email;
    /**
     * Replaced on each onResume and unregistered in onPause; SmsCodeHandler reads smsBody through
     * this field.
     */
    public SmsObserver smsObserver;
	public EditText codeInput;
	/**
	 * Holds only the latest task, so onDestroy can cancel it.
	 */
	public ProvisioningTask provisioningTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.registration_provisioning_fragment, null);
		codeInput = (EditText) view.findViewById(R.id.provisioning);
		codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // passButton is assigned further down, but this listener runs only after
                    // onCreateView has returned, so by then it is set.
                    passButton.performClick();
				return true;
				}
			return false;
			}
		});

		passButton = (LinearLayout) view.findViewById(R.id.registration_vippie_pass_button);
		passButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmitClicked(ProvisioningFragment.this);
			}
		});
		view.findViewById(R.id.button_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email option works only when the host activity is SingleActivityLogin;
				// otherwise the click is ignored.
				if(getActivity() instanceof SingleActivityLogin){
					((SingleActivityLogin)getActivity()).showEmailLogin();
				}
			}
		});

        ActivationCodeReader activationCodeReader = new ActivationCodeReader();
        String activationCode = activationCodeReader.readActivationCode(getActivity());
        // A non-null code is filled in and provisioning starts at once, before the view is
        // returned; a null code leaves the field empty for manual entry.
        if(activationCode != null) {
            codeInput.setText(activationCode);
            startProvisioning();
            Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
        }

        return view;
	}

    public final void saveCredentials(String[] loginCredential) {
            // loginCredential[0] is the user name, loginCredential[1] the password
            email = loginCredential[0];
            // The current text of the code field is stored with the account, and the profile is
            // then reloaded with ProfileLoadListener.
            AccountHelper.saveAccount(getActivity(), loginCredential[0], loginCredential[1], codeInput.getText().toString(), null);
            ProfileRepository.loadProfile(getActivity(), new ProfileLoadListener(), true);
    }

    /**
     * Static forwarders called from the task and the button listener.
     */
    public static void onCredentialsReceived(ProvisioningFragment provisioningFragment, String[] loginCredential) {
        provisioningFragment.saveCredentials(loginCredential);
    }

	public static void onSubmitClicked(ProvisioningFragment provisioningFragment) {
        provisioningFragment.startProvisioning();
	}

    public final void startProvisioning(){
        // Only a completely empty field is rejected; a code of spaces is sent as it is.
        if ("".equals(codeInput.getText().toString())) {
            codeInput.setError(getString(R.string.registration_provisioning_miss));
        } else {
            codeInput.setError(null);
            /*
             * Get an instance of the Android keyboard manager, then hide the
             * soft keyboard.
             */
            try {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // only when some view has focus
                if (inputManager != null && getActivity().getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e) {
                // A failure while hiding the keyboard is logged and swallowed, so provisioning
                // still goes ahead.
                Log.e("ProvisioningFragment", "Problem hiding keyboard, will not hide", e);
            }
            if (MyFirebaseMessagingService.PushUtils.isNetworkAvailable(getActivity())) {
                // Each submission creates a new task and replaces the field, so onDestroy cancels
                // only the most recent request.
                provisioningTask = new ProvisioningTask(getActivity());
                provisioningTask.execute(new IHttpAction[]{new ProvisioningAction(codeInput.getText()
                        .toString())});
            } else
                codeInput.setError(getString(R.string.internet_not_available));
        }
    }

	public class ProvisioningTask extends HttpRequestTask {

		public ProvisioningTask(Context context) {
			super(true, context);
		}

		@Override
		public void onResult(HttpActionResponse result) {
			// OK carries the credentials array from ProvisioningAction; AUTH_FAIL there means the
			// reply could not be parsed into credentials.
			if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
				onCredentialsReceived(ProvisioningFragment.this, result.getData());

			} else if (HttpActionResponse.Status.AUTH_FAIL.equals(result.getStatus())) {
					codeInput.setError(getString(R.string.registration_provisioning_error));
                    passButton.setVisibility(View.VISIBLE);

            } else if(result.getErrorCode() == 404){
                codeInput.setError(getString(R.string.registration_provisioning_error));
                passButton.setVisibility(View.VISIBLE);
            } else {
				codeInput.setError(getString(R.string.http_connection_failed));
			}
		}
	}

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.registration_provisioning);
    }

	@Override
	public void onDestroy() {
		if (provisioningTask != null) {
			provisioningTask.cancel(true);

		}
		super.onDestroy();
	}

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Telephony.Sms exists from API 19, so the observer is registered and unregistered
            // only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getContentResolver().unregisterContentObserver(smsObserver);
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed so that pausing still completes.
            Logger.ErrorLogger.error("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SmsCodeHandler uiCallBack = new SmsCodeHandler();
                smsObserver = new SmsObserver(uiCallBack);
                // notifyForDescendants is true, so changes under sub-URIs of the SMS provider also
                // trigger onChange.
                getActivity().getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
            }
        } catch (Exception ex) {
            Logger.ErrorLogger.error("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public class SmsObserver extends ContentObserver {

        /**
         * Starts empty and holds the body of the newest matching SMS for SmsCodeHandler.
         */
        public String smsBody = "";
        public final Handler handler;

        public SmsObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The activation SMS is expected to come from a sender named like the application
            String applicationName = getActivity().getApplicationInfo().loadLabel(getActivity()
                    .getPackageManager()).toString();
            ContentResolver contentResolver = getActivity().getContentResolver();
            // TYPE 1 selects received inbox messages from that sender; ordering by DATE descending
            // makes the first row the newest, and column 3 is BODY by the projection order.
            Cursor smsSenderCursors = contentResolver.query(Telephony.Sms.CONTENT_URI,
                    new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.PERSON,
                            Telephony.Sms.DATE, Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.READ,
                            Telephony.Sms.SEEN, Telephony.Sms.STATUS},
                    Telephony.Sms.TYPE + " = 1 AND " + Telephony.Sms.ADDRESS + " = ?",
                    new String[]{applicationName},
                    Telephony.Sms.DATE + " DESC");
            if (smsSenderCursors != null) {
                // Check whether there is an sms received from that sender
                if(smsSenderCursors.getCount() > 0) {
                    smsSenderCursors.moveToFirst();
                    Message message = new Message();
                    Bundle b = new Bundle();
                    b.putString("sms", smsSenderCursors.getString(3));
                    message.setData(b);
                    // Set smsBody as new field for later access the value from 
                    // SmsCodeHandler.handleMessage callback
                    smsBody = smsSenderCursors.getString(3);
                    // This debounces the changes: if three changes arrive within 200 ms, only one
                    // handleMessage runs, about 500 ms after the last change, and it reads
                    // whatever smsBody holds at that moment.
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 500);
                }
                // The cursor is closed whether or not a row was found.
                smsSenderCursors.close();
            }
        }
    }

    public class ProfileLoadListener implements ProfileRepository.ProfileCallback {

        @Override
        public void onSuccess(Profile profile) {
            SettingsStore store = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;
            // The country code comes from the profile's prefix preference, and the country ISO and
            // registration user name come from the profile.
            store.settings.get("settings_key_country_code").value = ((PreferencesProfile) profile).prefs.getString(UserProfileEntry.PREFIX);
            store.settings.get("settings_key_country_iso").value = ((PreferencesProfile) profile).getCountryIso();

            store.settings.get("settings_key_registration_username").value = ((PreferencesProfile) profile).getPhone();
            // The display name is the phone, or the provisioned user name when the phone is empty;
            // for example, phone "" and email "alice" gives the display name "alice".
            if(TextUtils.isEmpty(((PreferencesProfile) profile).getPhone()))
                store.settings.get("settings_key_display_name").value = email;
            else
                store.settings.get("settings_key_display_name").value = ((PreferencesProfile) profile).getPhone();
            store.saveToFile();

            Intent intent = new Intent(getActivity(), SynchronizationOptionsActivity.class);
            // CLEAR_TOP together with finishAffinity closes this activity and the others in its
            // affinity, so Back cannot return to the login screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            androidx.core.app.ActivityCompat.finishAffinity(getActivity());
        }

        /**
         * A failed profile load does nothing, so the user stays on this screen with no error
         * shown.
         */
        @Override
        public void onFailure() {

        }
    }

    public class SmsCodeHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            String smsTemplate = ActivationCodeReader.CODE_TEXT;
            // The template is inserted as a regex, so any metacharacters in it act as regex
            // syntax; for the body "<template> 4821 thanks", group 1 is "4821", and the leading
            // greedy .* makes the last such occurrence on a line win.
            String pattern = ".*" + smsTemplate + " ([0-9]+).*";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(smsObserver.smsBody);

            String code = null;
            // This pattern always has exactly one group, so the outcome depends only on find().
            if (m.find() && m.groupCount() == 1) {
                code = m.group(1);
                Logger.ErrorLogger.debug("Found the pattern in SMS");
            } else {
                Logger.ErrorLogger.debug(String.format("Not found the pattern in SMS, groups: %s", m.groupCount()));
            }

            // The code is only filled in; the user must still press the submit button to
            // provision.
            if(code != null && !"".equals(code)) {
                codeInput.setText(code);
                Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT).show();
            }
        }
    }

}

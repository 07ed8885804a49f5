/*
 * Drives the phone-number step of registration: the user enters a number, confirms SMS or callback
 * verification in a dialog, and then types or receives a verification code. Every screen change
 * goes through RegistrationStateMachine.applyState, which acts only while isEnabled is true.
 * isEnabled is set in onCreateView and onResume and cleared in onPause. Registration requests go
 * to the RegistrationHandler built in onCreateView, and the static refreshFor hooks, one per
 * outcome, close the progress dialog. While the fragment is resumed, a content observer watches
 * the SMS provider and, after a short delay, copies a code found in the newest matching inbox
 * message into the code field.
 */
package unique.packagename.registration.number;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony.Sms;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.core.activation.ActivationCodeReader;
import registration.ui.BaseRegistrationFragment;
import registration.ui.DialogCallback;
import registration.ui.DialogDismissListener;
import registration.ui.DialogItemClickListener;
import registration.callback.CodeListener;
import app.registration.ContinueButtonListener;
import app.registration.FocusNextEditorListener;
import app.registration.PhoneFocusListener;
import app.registration.RegistrationCallbacksImpl;
import app.registration.RegistrationHandler;
import app.registration.SubmitEditorListener;
import app.registration.VerifyCodeListener;

import common.util.log.Logger;

import com.netlive.pbx.R;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.widget.DefocusableEditText;

/**
 * Fragment for entering and verifying the phone number during registration.
 */
public class RegistrationFragment extends BaseRegistrationFragment {
	/**
	 * Holds the current screen state; it changes nothing until onCreateView enables it, because
	 * applyState touches the views looked up there.
	 */
	public RegistrationStateMachine stateMachine = new RegistrationStateMachine();

	/** Handler to call presenter. */
	public RegistrationHandler presenter2;

	/** Activity listener interface. */
	public CodeListener listener;
	/** Send code button. */
	public LinearLayout sendCodeButton;
	/** Register button. */
	public LinearLayout registerButton;
	/** Start callback button. */
	public LinearLayout startCallbackButton;

	/** Phone number field. */
	public DefocusableEditText phoneNumberField;

	/**
	 * Container of the phone field; setInputVisible shows or hides it together with the country
	 * spinner frame.
	 */
	public LinearLayout phoneNumberFrame;
	
	/** Verification code field. */
	public DefocusableEditText verificationCodeField;

	/** Country code label. */
	public TextView countryCodeText;
	/** Verification code section */
	public TableRow verificationCodeSection;
	/** Code sent label. */
	public TextView codeSentText;

	/** Countdown timer to allow sending new code. */
	public ResendCountdownTimer countdownTimer;
	/** Countdown text, shown when code sent. */
	public TextView countdownText;

	/** Account creation info text */
	public TextView createInfoText;

	/** Country codes that are not stripped from the start of an entered number */
	public static List<String> trunkPrefixCountryCodes = Arrays.asList(new String[] { "7", // Russia,Kazachstan
			"47", // Norway
			"39" // Italy
	});

	/** Set once the "no SMS received" feedback dialog has been offered. */
	public boolean feedbackDialogShown = false;

	/** Flag for currently verifying new account */
	public boolean isVerifying;

	/**
	 * True when the launching intent's action is action_update_phone_number or isUpdateMode()
	 * returns true; passed with every startRegistration call.
	 */
	public boolean isUpdatePhoneNumber = false;
	/**
	 * Key of the RegistrationNumber parcel written by addNumberExtra and read back by
	 * restoreNumber.
	 */
	private static final String ARG_NUMBER_EXTRA = "registration_number_extra";
	/**
	 * Key of an int state read from the activity intent in onCreateView; when it is absent the
	 * screen starts in STATE_UNINITIALIZED.
	 */
	private static final String ARG_STATE_NAME_EXTRA = "registration_state_extra";

	/**
	 * Created and registered in onResume and unregistered in onPause; SmsCodeHandler reads its
	 * lastSms. It stays null before the first onResume and below KitKat.
	 */
	public SmsContentObserver smsObserver;

	public static Intent addNumberExtra(Intent intent, RegistrationNumber registrationNumber) {
		return intent.putExtra(ARG_NUMBER_EXTRA, registrationNumber);
	}

	/**
	 * Copies rawNumber and countryIso from a RegistrationNumber stored under ARG_NUMBER_EXTRA. It
	 * returns false and changes nothing when the bundle is null or holds no such parcel, so
	 * callers can tell whether values were restored.
	 */
	public final boolean restoreNumber(Bundle arguments) {
		if (arguments != null) {
			RegistrationNumber registrationNumber = arguments.getParcelable(ARG_NUMBER_EXTRA);
			if (registrationNumber != null) {
				setRawNumber(registrationNumber.rawNumber);
				setCountryIso(registrationNumber.countryIso);
				return true;
			}
		}
		return false;
	}

	/**
	 * Start registration, verified by call-back.
	 */
	public final void submitCreate(final RegistrationNumber number) {
		// Differs from submitSms only in the second argument, "-2" here against "-1" there; no
		// progress dialog is shown on this path.
		presenter2.startRegistration(number, "-2", isUpdatePhoneNumber, "");
	}

	/**
	 * Set called for a click event of call-back create account button.
	 * 
	 * @param number
	 *            number to create the account for
	 */
	public void setCallbackClickListener(final RegistrationNumber number) {
		// The RegistrationNumber is captured when the listener is set, so later edits to the field
		// do not change what the dialog confirms.
		startCallbackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateNumberDialog(number);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host activity that does not implement CodeListener fails at attach, so listener is
			// never left null after a successful attach.
			listener = (CodeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
		}
	}

	public void showCreateNumberDialog(final RegistrationNumber number) {
		// The dialog shows the number formatted, e.g. "+31 612345678"; onConfirm submits and then
		// cancels the dialog, while onCancel does nothing.
		final String numberString = formatNumber(number);
		final Activity activity = this.activity;

		DialogCallback dialogCallback = new DialogCallback() {
			@Override
			public void onConfirm(DialogInterface dialog, Object... args) {
				submitCreate(number);
				dialog.cancel();
			}

			@Override
			public void onCancel() {

			}
		};

		LayoutInflater inflater = activity.getLayoutInflater();
		@SuppressLint("InflateParams")
		View dialogBody = inflater.inflate(R.layout.registration_dialog_number_create_ask, null);

		TextView smsNumber = (TextView) dialogBody.findViewById(R.id.registration_dialog_sms_number);
		if (smsNumber != null) {
			smsNumber.setText(numberString);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
		builder.setView(dialogBody);
		builder.setPositiveButton(activity.getString(R.string.button_yes), new DialogItemClickListener(dialogCallback));
		builder.setNegativeButton(activity.getString(R.string.button_no), new DialogDismissListener(dialogCallback));

		AlertDialog dialog = builder.show();
		// Called after show() so the full-width layout applies to the window that is now shown.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void showSmsDialog(final RegistrationNumber number) {
		final String numberString = formatNumber(number);
		final Activity activity = this.activity;

		DialogCallback dialogCallback = new DialogCallback() {
			@Override
			public void onConfirm(DialogInterface dialog, Object... args) {
				// Submits first, then shows a please-wait dialog stored in progressDialog, which
				// the refreshFor hooks dismiss through dismissProgressDialog.
				submitSms(number);
				progressDialog = ProgressDialog.show(activity, getText(R.string.profile_progress_title),
						getText(R.string.please_wait));
				dialog.cancel();
			}

			@Override
			public void onCancel() {

			}
		};

		LayoutInflater inflater = activity.getLayoutInflater();
		@SuppressLint("InflateParams")
		View dialogBody = inflater.inflate(R.layout.registration_dialog_sms_ask, null);

		TextView smsNumber = (TextView) dialogBody.findViewById(R.id.registration_dialog_sms_number);
		if (smsNumber != null) {
			smsNumber.setText(numberString);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
		builder.setView(dialogBody);
		builder.setPositiveButton(activity.getString(R.string.button_yes), new DialogItemClickListener(dialogCallback));
		builder.setNegativeButton(activity.getString(R.string.button_no), new DialogDismissListener(dialogCallback));

		AlertDialog dialog = builder.show();
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Empty means no country was restored; onViewCreated and restoreState select a country only
	 * when it is non-empty.
	 */
	public String countryIso = "";

	public void setCountryIso(String countryIso) {
		this.countryIso = countryIso;
	}

	/**
	 * Empty means no number was restored; restoreInputNumber then falls back to getPhoneNumber().
	 */
	public String rawNumber = "";

	public void setRawNumber(String rawNumber) {
		this.rawNumber = rawNumber;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Keeps the keyboard hidden on entry, and pans instead of resizing when the keyboard does
		// open.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		String oslogmessage = "ANdorid version: " + android.os.Build.VERSION.RELEASE + ", Device model: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
				+ ", device Id is: " + deviceIdentifier;
		Logger.ErrorLogger.debug(oslogmessage);

		Intent action = activity.getIntent();
		final String actionText = action.getAction();
		isUpdatePhoneNumber = "action_update_phone_number".equals(actionText) || isUpdateMode();

		RegistrationCallbacksImpl callbacks = new RegistrationCallbacksImpl(RegistrationFragment.this);
		// The handler must exist before the listeners below and before onResume, which reads
		// presenter2.prefs.
		this.presenter2 = new RegistrationHandler(activity, callbacks);
		this.presenter2.init(deviceIdentifier);
		this.phoneNumberField = (DefocusableEditText) view.findViewById(R.id.registration_phone_number_value);
		this.phoneNumberFrame = (LinearLayout) view.findViewById(R.id.registration_phone_number_frame);
		this.verificationCodeField = (DefocusableEditText) view.findViewById(R.id.verification_code_value);
		this.countryCodeText = (TextView) view.findViewById(R.id.registration_country_code_value);
		this.registerButton = (LinearLayout) view.findViewById(R.id.registration_register_button);
		this.sendCodeButton = (LinearLayout) view.findViewById(R.id.registration_send_code_button);
		this.startCallbackButton = (LinearLayout) view.findViewById(R.id.registration_start_callback);
		this.verificationCodeSection = (TableRow) view.findViewById(R.id.verification_code_section);
		this.codeSentText = (TextView) view.findViewById(R.id.registration_code_sent);
		this.countdownText = (TextView) view.findViewById(R.id.registration_countdown);
		this.createInfoText = (TextView) view.findViewById(R.id.registration_create_info);

		// Only fills rawNumber and countryIso; the field text is set later, when STATE_INPUT_PHONE
		// calls restoreInputNumber or when restoreState runs.
		restoreNumber(getArguments());

		// Register button click listener.
		registerButton.setOnClickListener(new ContinueButtonListener(this));

		// Send code button click listener.
		sendCodeButton.setOnClickListener(new VerifyCodeListener(this));

		// Enabled before the start state is applied; otherwise applyState would ignore it and the
		// views would keep their layout defaults.
		stateMachine.isEnabled = true;

		// start on the state passed with the intent
		int startOnState = RegistrationStateMachine.STATE_UNINITIALIZED;
		Intent savedState = activity.getIntent();
		startOnState = savedState.getIntExtra(ARG_STATE_NAME_EXTRA, RegistrationStateMachine.STATE_UNINITIALIZED);
		stateMachine.applyState(startOnState);

		phoneNumberField.setOnFocusChangeListener(new PhoneFocusListener(this));
		phoneNumberField.setOnEditorActionListener(new FocusNextEditorListener(this));

		verificationCodeField.setOnEditorActionListener(new SubmitEditorListener(this));

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only KitKat and later register the observer, so only they unregister it; any failure is
		// logged and does not stop the pause.
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				getActivity().getContentResolver().unregisterContentObserver(this.smsObserver);
			}
		} catch (Exception e) {
			Logger.ErrorLogger.warn("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}

		// Disabling comes first, so a countdown that finishes while the fragment is paused cannot
		// change the views.
		stateMachine.isEnabled = false;
		this.presenter2.reset();
	}

	@Override
	public void onResume() {
		super.onResume();

		stateMachine.isEnabled = true;

		// Looks up the value stored under the current phone text, with default "-1". Only 201
		// triggers a read through ActivationCodeReader, which fills the code field when a code is
		// found.
		int code = Integer.parseInt(this.presenter2.prefs.getString(getPhoneNumberText(), "-1"));
		if (201 == code) {
			String proxy_activation_code = (new ActivationCodeReader()).readActivationCode(getActivity());
			if (proxy_activation_code != null) {
				verificationCodeField.setText(proxy_activation_code);
				Toast.makeText(activity, getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
			}
		}

		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				// A new observer is made on each resume. Its handler is created here on the UI
				// thread, so code delivery runs there.
				this.smsObserver = new SmsContentObserver(new SmsCodeHandler());
				// With notifyForDescendants set to true, changes to individual message URIs below
				// Sms.CONTENT_URI are also reported.
				getActivity().getContentResolver().registerContentObserver(Sms.CONTENT_URI, true, this.smsObserver);
			}
		} catch (Exception e) {
			Logger.ErrorLogger.warn("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
		}
	}

	@Override
	public int getLayoutResId() {
		return R.layout.registration_activity_number;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs after onCreateView has restored countryIso from the arguments.
		if (countryIso.length() > 0) {
			selectCountry(countryIso, false);
		}
	}

	/**
	 * Cancel a running countdownTimer.
	 */
	public void cancelCountdown() {
		// A null timer is skipped; a failure while cancelling is logged, not thrown.
		if (countdownTimer != null) {
			try {
				countdownTimer.cancel();
			} catch (Exception e) {
				Logger.ErrorLogger.error("RegistrationActivityStepTwo error finish counter: ", e);
			}
		}
	}

	/**
	 * Start registration, verified by SMS.
	 */
	public final void submitSms(RegistrationNumber number) {
		this.presenter2.startRegistration(number, "-1", isUpdatePhoneNumber, "");
	}

	public void startCountdown() {
		// Cancelling the old timer first keeps a single countdown running when a code state is
		// applied again.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// Counts 60 s in 1 s steps; when it ends, the screen moves to
		// STATE_INPUT_PHONE_CODE_AVAILABLE.
		countdownTimer = new ResendCountdownTimer(60000, 1000);
		countdownTimer.start();
	}

	public class ResendCountdownTimer extends CountDownTimer {
		public ResendCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Goes through applyState, so nothing changes if the fragment was paused in the
			// meantime.
			stateMachine.applyState(RegistrationStateMachine.STATE_INPUT_PHONE_CODE_AVAILABLE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 42500 ms left shows "42s".
			countdownText.setText((int) (millisUntilFinished / 1000) + "s");
		}
	}

	public final String getPhoneNumberText() {
		return phoneNumberField.getText().toString();
	}

	/**
	 * Get phoneNumber and prepare it to be submitted to back end,
	 * 
	 * @return phoneNumber
	 */
	public final String getPreparedNumber() {
		String enteredNumber = getPhoneNumberText();
		// The selected prefix acts as the country code. E.g. the text "06 1234 5678" with prefix
		// "31" becomes digits "0612345678", then "31612345678", and then "612345678".
		String prefix = getSelectedPrefix();
		return normalizeNumber(enteredNumber, prefix);
	}

	public final void restoreInputNumber() {
		// Prefers the restored rawNumber and falls back to getPhoneNumber() when it is empty.
		String number = rawNumber;
		if (number.length() == 0) {
			number = getPhoneNumber();
		}
		phoneNumberField.setText(number);
	}

	public void restoreState(Bundle savedInstanceState) {

		// Acts only when the bundle holds a saved RegistrationNumber. It restores the phone text
		// and country, and a screen that is still uninitialized moves to STATE_INPUT_PHONE, which
		// rewrites the text again through restoreInputNumber.
		if (restoreNumber(savedInstanceState)) {
			String number = rawNumber;
			if (number.length() == 0) {
				number = getPhoneNumber();
			}
			phoneNumberField.setText(number);

			if (countryIso.length() > 0) {
				selectCountry(countryIso, false);
			}

			if (stateMachine.state == RegistrationStateMachine.STATE_UNINITIALIZED) {
				stateMachine.applyState(RegistrationStateMachine.STATE_INPUT_PHONE);
			}
		}
	}

	/**
	 * Format number.
	 * 
	 * @param number
	 *            registration number
	 * @return formatted number
	 */
	public String formatNumber(RegistrationNumber number) {
		// E.g. countryCode "31" and rawNumber "612345678" give "+31 612345678"; preparedNumber is
		// not used.
		return "+" + number.countryCode + " " + number.rawNumber;
	}

	/**
	 * Maps each state to a set of view visibilities. States 1, 2, 3, 7, 9 and 10 have cases; any
	 * other value is stored but changes no view.
	 */
	public class RegistrationStateMachine {
		static final int STATE_INPUT_PHONE = 1;
		static final int STATE_INPUT_PHONE_CODE = 2;
		static final int STATE_INPUT_PHONE_CODE_AVAILABLE = 3;
		static final int STATE_INPUT_PHONE_DISABLED = 7;
		static final int STATE_INPUT_PHONE_CODE_DISABLED = 9;
		static final int STATE_UNINITIALIZED = 10;

		public boolean isEnabled = false;
		public int state = STATE_UNINITIALIZED;

		public void applyState(int newState) {
			// While the machine is disabled, the call is ignored entirely, including the state
			// update.
			if (isEnabled) {
				this.state = newState;
				switch (state) {
					case STATE_UNINITIALIZED: {
						// The spinner frame and the phone highlight are reset after
						// setInputVisible(true), which would otherwise leave them shown and
						// highlighted.
						setInputVisible(true);
						countrySpinnerFrame.setVisibility(View.GONE);
						countryCodeText.setVisibility(View.GONE);
						registerButton.setVisibility(View.GONE);

						verificationCodeSection.setVisibility(View.GONE);
						sendCodeButton.setVisibility(View.GONE);
						codeSentText.setVisibility(View.GONE);
						startCallbackButton.setVisibility(View.GONE);
						countdownText.setVisibility(View.GONE);

						termsLayout.setVisibility(View.GONE);
						createInfoText.setVisibility(View.GONE);
						countryCodeText.setVisibility(View.GONE);
						highlightField(phoneNumberField, false);
						break;
					}
					case STATE_INPUT_PHONE: {
						setInputVisible(true);
						// Refills the phone field from rawNumber, or from getPhoneNumber(), each
						// time this state is entered.
						restoreInputNumber();
						registerButton.setVisibility(View.VISIBLE);
	
						verificationCodeSection.setVisibility(View.GONE);
						sendCodeButton.setVisibility(View.GONE);
						codeSentText.setVisibility(View.GONE);
						startCallbackButton.setVisibility(View.GONE);
						countdownText.setVisibility(View.GONE);
	
						termsLayout.setVisibility(View.GONE);
						createInfoText.setVisibility(View.GONE);
						countryCodeText.setVisibility(View.VISIBLE);
						break;
					}
					case STATE_INPUT_PHONE_CODE:
					case STATE_INPUT_PHONE_DISABLED: {
						// Both states start a fresh 60 s countdown and lock the number input while
						// the code is awaited.
						startCountdown();
	
						setInputVisible(false);
	
						verificationCodeSection.setVisibility(View.VISIBLE);
						sendCodeButton.setVisibility(View.VISIBLE);
						sendCodeButton.setEnabled(true);
						codeSentText.setVisibility(View.VISIBLE);
						startCallbackButton.setVisibility(View.GONE);
						countdownText.setVisibility(View.VISIBLE);
	
						registerButton.setVisibility(View.GONE);
						termsLayout.setVisibility(View.GONE);
						createInfoText.setVisibility(View.GONE);
						break;
					}
					case STATE_INPUT_PHONE_CODE_AVAILABLE: {
						// The countdown is stopped, the callback option appears, and the code can
						// still be sent.
						cancelCountdown();
	
						setInputVisible(false);
	
						verificationCodeSection.setVisibility(View.VISIBLE);
						sendCodeButton.setVisibility(View.VISIBLE);
						sendCodeButton.setEnabled(true);
						codeSentText.setVisibility(View.GONE);
						startCallbackButton.setVisibility(View.VISIBLE);
						countdownText.setVisibility(View.GONE);
	
						registerButton.setVisibility(View.GONE);
						termsLayout.setVisibility(View.GONE);
						createInfoText.setVisibility(View.GONE);
						break;
					}
					case STATE_INPUT_PHONE_CODE_DISABLED: {
						cancelCountdown();
	
						setInputVisible(false);
	
						verificationCodeSection.setVisibility(View.VISIBLE);
						sendCodeButton.setVisibility(View.VISIBLE);
						// Same layout as the available state, but sending is disabled and no
						// callback option is offered.
						sendCodeButton.setEnabled(false);
						codeSentText.setVisibility(View.GONE);
						startCallbackButton.setVisibility(View.GONE);
						countdownText.setVisibility(View.GONE);
	
						registerButton.setVisibility(View.GONE);
						termsLayout.setVisibility(View.GONE);
						createInfoText.setVisibility(View.GONE);
						break;
					}
				}
			}
		}
		
		/**
		 * true gives the pink background and false the default one; setInputVisible passes its own
		 * visible flag here.
		 */
		public final void highlightField(TextView field, boolean notEmpty) {
			if (notEmpty) {
				field.setBackgroundResource(R.drawable.textfield_default_pink);
			} else {
				field.setBackgroundResource(R.drawable.textfield_default_holo_light);
			}
		}

		public final void setInputVisible(boolean visible) {
			int visibility = (visible ? View.VISIBLE : View.GONE);
			phoneNumberFrame.setVisibility(visibility);
			countrySpinnerFrame.setVisibility(visibility);
			highlightField(phoneNumberField, visible);
			highlightField(countryCodeText, visible);
			
			// Spinner enablement and text colour follow the same flag as visibility.
			if (visible) {
				countrySpinner.setEnabled(visible);
				phoneNumberField.setTextColor(activity.getResources().getColor(R.color.registration_number));
			} else {
				countrySpinner.setEnabled(visible);
				phoneNumberField.setTextColor(activity.getResources().getColor(R.color.registration_number_disabled));
			}
		}
	}

	/**
	 * Change phoneNumber to true phoneNumber.
	 * 
	 * @param enteredPhoneNumber
	 *            - phoneNumber in the field
	 * @param countryCode
	 *            - country code to determine ways to substitute 0
	 * @return normalized phoneNumber
	 */
	public static String normalizeNumber(String enteredPhoneNumber, final String countryCode) {
		// Keeps digits only, e.g. "+49 (30) 123" becomes "4930123".
		enteredPhoneNumber = enteredPhoneNumber.replaceAll("\\D", "");

		if (enteredPhoneNumber.startsWith("+")) {
			enteredPhoneNumber = enteredPhoneNumber.substring(1);
		} else if (enteredPhoneNumber.startsWith("00")) {
			enteredPhoneNumber = enteredPhoneNumber.substring(2);
		} else if (enteredPhoneNumber.startsWith("011")) {
			enteredPhoneNumber = enteredPhoneNumber.substring(3);
		} else if (enteredPhoneNumber.startsWith("0")) {
			enteredPhoneNumber = countryCode + enteredPhoneNumber.substring(1);
		}

		// if the number starts with the country code and the country is not
		// listed, the country code is removed from the start
		if (enteredPhoneNumber.startsWith(countryCode)) {
			boolean isTrunkPrefixCountry = false;
			for (String code : trunkPrefixCountryCodes) {
				if (code.equals(countryCode)) {
					isTrunkPrefixCountry = true;
					break;
				}
			}

			if (!isTrunkPrefixCountry) {
				return enteredPhoneNumber.replaceFirst(countryCode, "");
			}
		}

		return enteredPhoneNumber;
	}

	@Override
	public void onCountrySelected(int position, String selectedCountryCode) {
		// Shows the selected code with a plus sign, e.g. "49" becomes "+49".
		countryCodeText.setText("+" + selectedCountryCode);
	}

	@Override
	public String getTitle(Context context) {
		// No title is supplied for this step.
		return null;
	}

	public class SmsCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Reads the body stored by the observer rather than any message data, so only the
			// latest matching body is examined.
			String sms = RegistrationFragment.this.smsObserver.lastSms;
			String expected = ActivationCodeReader.CODE_TEXT;

			// Captures the digit run that follows CODE_TEXT and one space anywhere in the body;
			// e.g. CODE_TEXT followed by " 4821" yields "4821".
			Pattern p = Pattern.compile(String.format(".*%s ([0-9]+).*", expected));
			String value = null;
			Matcher m = p.matcher(sms);
			if (m.find() && m.groupCount() == 1) {
				value = m.group(1);
				String smsLogMsg = "Found the pattern in SMS";
				Logger.ErrorLogger.debug(smsLogMsg);
			} else {
				String smsLogMsg = String.format("Not found the pattern in SMS, groups: %s", m.groupCount());
				Logger.ErrorLogger.debug(smsLogMsg);
			}
			// A missing or empty code leaves the field untouched and shows no toast.
			if (value != null && !"".equals(value)) {
				verificationCodeField.setText(value);
				Toast.makeText(activity, getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public class SmsContentObserver extends ContentObserver {

		public String lastSms = "";
		public final Handler handler;

		public SmsContentObserver(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			ApplicationInfo ai = getActivity().getApplicationInfo();
			PackageManager pm = getActivity().getPackageManager();
			// The sender address matched below is the app's own label, so only inbox messages from
			// that sender are considered.
			String proxy_sms_receiver_name = ai.loadLabel(pm).toString();
			Cursor sms = getActivity().getContentResolver().query(
					Sms.CONTENT_URI, //
					new String[] { Sms.ADDRESS, Sms.PERSON, Sms.DATE, Sms.BODY, Sms.TYPE, Sms.READ, Sms.SEEN, Sms.STATUS }, //
					Sms.TYPE + " = " + Sms.MESSAGE_TYPE_INBOX //
							+ " AND " + Sms.ADDRESS + " = ?", //
					new String[] { proxy_sms_receiver_name }, //
					Sms.DATE + " DESC");
			// The first row is the newest match because rows are sorted by date descending; column
			// 3 is BODY in the projection above.
			if (sms != null) {
				if (sms.getCount() > 0) {
					sms.moveToFirst();
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("sms", sms.getString(3));
					msg.setData(bundle);
					this.lastSms = sms.getString(3);
					// Removing any pending message 5 before posting collapses a burst of change
					// events into one handling, 500 ms after the last event.
					this.handler.removeMessages(5);
					this.handler.sendEmptyMessageDelayed(5, 500);
				}
				// The cursor is closed whether or not a row was found.
				sms.close();
			}
		}
	}

	/**
	 * Returns false here, so only the intent action turns update mode on; an override returning
	 * true forces update mode.
	 */
	public boolean isUpdateMode() {
		return false;
	}

	/**
	 * A new number is being submitted: a countdown left from an earlier number is stopped.
	 */
	public static void refreshCountdown(RegistrationFragment fragment) {
		fragment.cancelCountdown();
	}

	/*
	 * Refresh hooks, one per registration outcome, run on the UI thread before the outcome is
	 * shown: the request is over, so its progress dialog is closed.
	 */
	public static void refreshForAccountActivated(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForCallbackStarted(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForSmsSent(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForSmsPending(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForFeedbackDialog(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForAccountAlreadyExists(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForAccountActivationError(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForAlreadyExistNumber(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForAlreadyAssignedNumber(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForTooManyAuthorizationAttempts(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForWrongAuthorizationCode(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForApiErrorSmsSent(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForWrongNumberSmsSent(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForBlacklistedNumber(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForTooManySmsRequests(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForUnknownError(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForUnexpectedError(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForConnectionError(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForBadlyDeactivatedAccount(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForSuccess(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForServerError(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

	public static void refreshForEmptyCredentials(RegistrationFragment fragment) {
		fragment.dismissProgressDialog();
	}

}

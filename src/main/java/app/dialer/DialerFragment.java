/*
 * Drives the dialpad screen. The Dialpad widget reports key presses and number changes to
 * DialpadListener, which posts messages to uiHandler. The handler redraws the balance button,
 * re-guesses the country spinner from the typed number, asks for a balance refresh or sets the
 * number. Picking a country rewrites the number's calling code, and the call button goes through
 * callFromDialpad, which remembers the last number and starts a call. Balance updates come from
 * the registry's balance handler, which is subscribed in onViewCreated and released in onDestroy.
 */
package app.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.netlive.pbx.R;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;

import app.contacts.result.ActivityResultHandler;
import app.sip.PhoneNumberHelper;
import registration.ui.CountrySpinnerAdapter;
import app.balance.ServiceRegistry;
import app.money.FormattedAmount;
import app.preferences.SettingsProvider;
import common.util.log.Logger;
import app.sip.manager.AbstractSipManager;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.settings.SettingsManagerImpl;

public class DialerFragment extends AbstractDialerFragment {
	public Activity hostActivity;
	public IBalanceHandler balanceHandler;
	public Dialpad dialpad;
	public SearchingDialog callOptions;
	public Button balanceButton;
	public Spinner countrySpinner;
	public CountryAdapter countryAdapter;
	public ActivityResultHandler resultHandler;
	/**
	 * Only non-null balances are forwarded, and the amount's value string becomes the payload of
	 * message 5.
	 */
	public IBalanceHandler.BalanceObserver balanceListener = new IBalanceHandler.BalanceObserver() {
		@Override
		public void balanceChanged(FormattedAmount balance) {
			// Called on the fetching thread, so the text goes through message 5.
			if (balance != null) {
				uiHandler.sendMessage(uiHandler.obtainMessage(5, balance.value));
			}
		}
	};
	/**
	 * Built without a looper argument, so it runs messages on the looper of the thread that
	 * creates the fragment. Code 5 shows a balance string, 7 and 9 both re-derive the country
	 * spinner, 10 asks the balance handler for a refresh, and 11 puts a string into the dialpad.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {

				case 5:
					String longMessage = (String) msg.obj;

					// getString, getResources and getActivity need an attached fragment, so a
					// balance that arrives after detach is dropped.
					if(!isAdded()){
						return;
					}

					// Graphics settings:
					DisplayMetrics metrics = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

					// Format text:
					String prefix = getString(R.string.msg_account_state);
					String postfix = longMessage;
					SpannableString content = new SpannableString(postfix);
					// At 120 dpi or less the button shows only the amount, unstyled; above that it
					// shows the prefix, a colon, a newline and the amount.
					if (metrics.densityDpi > 120) {
						content = new SpannableString(prefix + ":\n" + postfix);

						// Highlight money value:
						content.setSpan(
								new android.text.style.ForegroundColorSpan(getResources().getColor(R.color.vippie_violet)),
								prefix.length() + 1,
								content.length(),
								0);

						// At exactly 160 dpi the prefix and colon (indices 0 through
						// prefix.length()) shrink to 70%; other densities above 120 enlarge the
						// amount to 120% instead.
						if (metrics.densityDpi == 160) {
							content.setSpan(
									new android.text.style.RelativeSizeSpan(0.7f),
									0,
									prefix.length() + 1,
									0);
						} else {
							content.setSpan(
									new android.text.style.RelativeSizeSpan(1.2f),
									prefix.length() + 1,
									content.length(),
									0);
						}
					}

					balanceButton.setText(content, TextView.BufferType.SPANNABLE);
					balanceButton.setVisibility(View.VISIBLE);
					break;
				case 7:
				case 9:
					refreshCountrySpinner(DialerFragment.this);
					break;
				case 10:
					ServiceRegistry registry = (ServiceRegistry) VippieApplication.getRegistry();
					IBalanceHandler handler = registry.balanceHandler;
					if (handler != null) {
						handler.requestBalance(getActivity(), IBalanceHandler.OnAction.REFRESH);
					}
					break;
				case 11:
					String dpadNumber = (String)msg.obj;
					dialpad.setNumber(dpadNumber);
					break;
			}
		}

		
	};
	/**
	 * Row of countryAdapter read by getSelectedCountryCode; set by user picks and by
	 * refreshCountrySpinner, and reset to 0 when nothing is selected.
	 */
	public int selectedCountryPosition = 0;
	public DialpadListener dialpadListener = new DialpadListener();

	public static String numberOf(DialerFragment dialerActivity){
		return dialerActivity.getDialedNumber();

	}


	public class DialpadListener implements Dialpad.DialpadListener {

		@Override
		public void onButtonClicked(int resId) {
			switch(resId) {
				case R.id.dialpad_btn_dialer_call:
					triggerCall(DialerFragment.this);
					break;
			}
		}

		@Override
		public void onNumberChanged(String number, int length) {
			// Messages 7 and 9 take the same path; refreshCountrySpinner itself hides the spinner
			// for an empty number.
			if(number.length() > 0) {
				uiHandler.sendEmptyMessage(7);
			} else {
				uiHandler.sendEmptyMessage(9);
			}
		}

		@Override
		public void onOneClicked() {
			// onDialpadCleared has an empty body in this class.
			onDialpadCleared();
		}

		@Override
		public void onHideClicked() {
			//Do nothing
		}

	}


	/**
	 * Starts false, so the first onItemSelected only sets it; rewriting the number begins with the
	 * second selection event.
	 */
	public boolean countrySpinnerReady = false;


	public AdapterView.OnItemSelectedListener countrySelectionListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long arg3) {

			Logger.ErrorLogger.error("DialerFragment: on spiner item"+ position);
			if(countrySpinnerReady){
				selectedCountryPosition = position;
				String number = dialpad.getNumber();
				String phoneNumber;
				String msg = "DialerFragment changeCountry number " + number + " position " + position;
				Logger.ErrorLogger.debug(msg);
				String countryCode = getSelectedCountryCode();
				// An empty number, or one under 5 characters after formatWithPrefix, is replaced
				// by "+" and the chosen code; code 48 gives "+48".
				String nationalNumberString = PhoneNumberHelper.formatWithPrefix(number, "", "");

				if(!number.isEmpty() && nationalNumberString.length() >= 5){
					String countryCodeDialpad = PhoneNumberHelper.extractCountryCode(number);
					msg = "DialerFragment countryCodeDialpad " + countryCodeDialpad;
					Logger.ErrorLogger.debug(msg);
					// When the number already carries a calling code, its dial prefix is kept and
					// the old code swapped. The number is parsed with a "+" to get the national
					// part, giving dial prefix + new code + national number. If parsing throws,
					// the "+"-prefixed string from formatWithPrefix is appended instead.
					if(countryCodeDialpad != null){
						String dialPrefix = PhoneNumberHelper.getDialPrefix(number);

						phoneNumber = PhoneNumberHelper.formatWithPrefix(number,"", "+");
						try {

							long nationalNumber = PhoneNumberHelper.phoneUtil.parse(phoneNumber, "").getNationalNumber();
							msg = "PhoneNumberVippie nationalNUmber " + nationalNumber;
							Logger.ErrorLogger.debug(msg);
							phoneNumber = nationalNumber + "";

						} catch (Exception e) {

						}
						number = dialPrefix + countryCode + phoneNumber;

					} else {
						// With no detectable code, the whole number is kept and "+" plus the new
						// code goes in front of it.
						number = "+" + countryCode + number;
					}
					dialpad.setNumber(number);
				} else {
					number = "+" + countryCode;
					dialpad.setNumber(number);
				}
			} else {
				countrySpinnerReady = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			selectedCountryPosition = 0;
		}
	};

	/**
	 * Returns the characters between "(+" and the next ")" of the selected label; for "Xland (+48)
	 * [XL]" the result is "48". The label must contain that pattern for a code to come out.
	 */
	public final String getSelectedCountryCode() {
		String code = countryAdapter.getItem(selectedCountryPosition).toString();
		int start = code.indexOf("(+")+2;
		int end = code.indexOf(")", start);
		return code.substring(start, end);
	}



	/**
	 * Guesses the country from the dialed number and moves the spinner to it. This only happens
	 * for a non-empty number whose dial prefix is non-empty; otherwise the spinner is hidden, and
	 * on that path the selection listener stays detached until a later call reattaches it.
	 */
	public static void refreshCountrySpinner(DialerFragment fragment) {
		// Disable spinner selection listener:
		fragment.countrySpinner.setOnItemSelectedListener(null);

		// Refresh field:
		String number = fragment.dialpad.getNumber();
		String userCountrycodeIso = null;
		if (!number.isEmpty() && !PhoneNumberHelper.getDialPrefix(number).isEmpty()) {
			String userCountryCode = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getCountryCode();
			Phonenumber.PhoneNumber phoneNumber = null;

			String formattedNumber = PhoneNumberHelper.formatWithPrefix(number, userCountryCode, "+");

			try {

				// Parse failures are swallowed and leave the region null, which hides the spinner
				// below.
				phoneNumber = PhoneNumberHelper.phoneUtil.parse(formattedNumber + "00", "");
				userCountrycodeIso = PhoneNumberHelper.phoneUtil.getRegionCodeForNumber(phoneNumber);
				String message = "PhoneNumberVippie countryCode " + phoneNumber.toString() + " iso " + userCountrycodeIso;
				Logger.ErrorLogger.debug(message);
				// When the parsed number maps to no single region, the region of its country
				// calling code is used.
				if(userCountrycodeIso == null){
					userCountrycodeIso = PhoneNumberHelper.phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());
					message = "PhoneNumberVippie iso from CountryCode" +  userCountrycodeIso;
					Logger.ErrorLogger.debug(message);
				}
			} catch (Exception e){

			}

			String message = "DialerFragment changeNumber " + number + " userCountryCode: " + userCountryCode + " iso: " + userCountrycodeIso + " CountryCode " + PhoneNumberHelper.extractCountryCode(number);
			Logger.ErrorLogger.debug(message);

			// The spinner is shown only when a region was found and the number is longer than 6
			// characters.
			if(userCountrycodeIso != null && number.length() > 6){
				fragment.countrySpinner.setVisibility(View.VISIBLE);

				String countryCode = userCountrycodeIso;
				int i = 0;
				if(!countryCode.equals("")) {
					for (i = 0; i < fragment.countryAdapter.getCount(); i++) {
						// Labels carry the region code in brackets, so "[XX]" picks the row. When
						// nothing matches, the loop leaves i equal to getCount().
						String searchString = "[" + countryCode.toUpperCase() + "]";
						if (fragment.countryAdapter.getItem(i).toString().contains(searchString)) {
							break;
						}
					}
				}
				// Fall back to the first country when no match was found
				if (i >= fragment.countryAdapter.getCount()) {
					i = 0;
				}
				fragment.selectedCountryPosition = i;
				// selectedCountryPosition is set before the spinner, so getSelectedCountryCode
				// reads the same row the spinner shows.
				fragment.countrySpinner.setSelection(fragment.selectedCountryPosition, true);

			} else {
				fragment.countrySpinner.setVisibility(View.INVISIBLE);
			}

			// Enable spinner selection listener:
			fragment.countrySpinner.setOnItemSelectedListener(fragment.countrySelectionListener);
		} else {
			fragment.countrySpinner.setVisibility(View.INVISIBLE);
		}

	}


	/**
	 * Called when user clicks the dialpad cal button.
	 */
	public final void callFromDialpad() {
		Logger.ErrorLogger.debug("DialerActivity: callFromDialpad: getSipForNumber: " + dialpad.getNumberType( getDialedNumber()));
		if (dialpad != null) {
			String number = getDialedNumber();
			SettingsProvider sm = VippieApplication.getSettingsProvider();

			// An empty dialpad places no call; instead it refills the dialpad with the number
			// stored under the last-number key.
			if (TextUtils.isEmpty(number)) {
				/** Load last number from cache */
				dialpad.setNumber(((SettingsManagerImpl) sm).store.settings.get("settings_key_last_number_from_dialpad").value);
			} else {
				/** Save number to cache */
				if ( ((SettingsManagerImpl) sm).store.setStringValue("settings_key_last_number_from_dialpad", number)) {
					((SettingsManagerImpl) sm).store.saveToFile();
				}
				String nonFormattedNumber = dialpad.getNonFormattedNumber();
				String countryCode = this.getSelectedCountryCode();
				// Numbers that CountryCodes.isSpecial accepts go to VippieApplication.placeCall
				// instead of CallActivity.
				if (CountryCodes.isSpecial(number)) {
					VippieApplication.placeCall(getActivity(), number);
				} else {
					String msg = "Call thru state: " + false;
					Logger.ErrorLogger.debug(msg);
					if(!numberLookupMode) {
						SipUri uri;
						// A number over 5 characters gives an external URI built from both the
						// unformatted and the formatted number, with spaces removed. A number of 5
						// or fewer characters, such as "1234", goes as given in the first slot
						// only.
						if (number.length() > 5) {
							uri = new SipUri(nonFormattedNumber.replaceAll(" ", ""), "", number.replaceAll(" ", ""), "");
							uri.external = true;

						} else {
							uri = new SipUri(number, "", "", "");
						}
						CallActivity.startCallActivity(getActivity(), uri.toFormattedUri(), false);
					}
				}
			}
		}
	}

	public final String getDialedNumber() {
		return dialpad.getNumber();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only when a resultHandler has been set.
		if (this.resultHandler != null) {
			this.resultHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog and dialpad listeners are built around this fragment. The spinner starts GONE
		// until refreshCountrySpinner decides its visibility, and the number is cleared last,
		// after the dialpad listener is attached.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		hostActivity = getActivity();
		callOptions = new SearchingDialog(hostActivity, new DialerCallListener(DialerFragment.this));
		dialpad = (Dialpad) view.findViewById(R.id.dialer_dialpad);
		dialpad.setListener(dialpadListener);
		countrySpinner = (Spinner) view.findViewById(R.id.country_spinner);
		countryAdapter = new CountryAdapter(hostActivity);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setVisibility(View.GONE);
		balanceButton = (Button) view.findViewById(R.id.dialpad_btn_balance);
		balanceButton.setVisibility(View.INVISIBLE);
		countrySpinner.setOnItemSelectedListener(countrySelectionListener);
		dialpad.setNumber("");
		return view;
	}

	@Override
	public void onDestroy() {
		// Unsubscribing and dropping the reference stops the balance handler from calling into a
		// destroyed fragment.
		if (this.balanceHandler != null) {
			this.balanceHandler.removeListener(this.balanceListener);
			this.balanceHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Key vibration and sounds are off and the keys stop typing while paused. onResume restores
		// them from settings, and setActive is mirrored there.
		super.onPause();
		this.dialpad.setVibration(false);
		this.dialpad.setSounds(false);
		this.dialpad.setActive(false);
	}

	@Override
	public void onResume() {
		// Restores key vibration and tones from settings, re-enables input, then requests a
		// balance with ON_REGISTRATION.
		super.onResume();
		SettingsProvider settings = VippieApplication.getSettingsProvider();
		this.dialpad.setVibration(((SettingsManagerImpl) settings).isVibrationEnabled());
		this.dialpad.setSounds(((SettingsManagerImpl) settings).isKeytonesEnabled());
		this.dialpad.setActive(true);
		if (this.balanceHandler != null) {
			this.balanceHandler.requestBalance(getActivity(), IBalanceHandler.OnAction.ON_REGISTRATION,"");
		}

	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ServiceRegistry registry = (ServiceRegistry) VippieApplication.getRegistry();
		// The handler may be null. Then no balance is shown, but message 10 is still sent and its
		// own null check skips the request.
		this.balanceHandler = registry.balanceHandler;
		if (this.balanceHandler != null) {
			this.balanceHandler.addListener(this.balanceListener);
			// A cached balance is shown at once through message 5, before the refresh triggered by
			// message 10 arrives.
			FormattedAmount lastKnownAmount = this.balanceHandler.getBalanceState();
			if (lastKnownAmount != null) {
				this.uiHandler.sendMessage(this.uiHandler.obtainMessage(5, lastKnownAmount.value));
			}
		}
		this.uiHandler.sendEmptyMessage(10);

	}


	/**
	 * Prefers countries2 when it is set and falls back to the base adapter's countries array;
	 * labels go to loadFlag when rows are drawn.
	 */
	public class CountryAdapter extends CountrySpinnerAdapter {

		public CountryAdapter(final Context ct) {
			super(ct);
		}

		@Override
		public int getCount() {
			// A non-null but empty countries2 counts 0 rows, so getItem never has to serve a row
			// from it.
			if(countries2 != null) {
				return countries2.size();
			} else{
				return countries.length;
			}
		}

		@Override
		public Object getItem(int position) {
			if(countries2 != null && countries2.size() > 0) {
				return countries2.get(position).label;
			} else {
				return countries[position];
			}

		}

		@Override
		public View createCustomView(int position, View convertView, ViewGroup list) {
			View view = convertView;
			// convertView is reused when the spinner passes one; only a null view is inflated.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.registration_spinner_item_dialpad, null);
			}
			String item = (String) getItem(position);
			loadFlag(view, item);
			return view;
		}

		public class CountryItem {
			public String label;

		}


		/**
		 * Nothing here assigns this list, and while it is null the adapter reads countries.
		 */
		public ArrayList<CountryItem> countries2;
	}

	public void onDialpadCleared() {

	}


	/**
	 * Trigger a call
	 */
	public static void triggerCall(DialerFragment dialerFragment){
		dialerFragment.callFromDialpad();
	}

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.more_dialpad);
    }


}

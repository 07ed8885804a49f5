/*
 * Dialpad whose keys type into a number view; after each change the cleaned number goes to a
 * DialpadListener and, once at least five dialable characters long, may start a rate lookup.
 * LastSearchUser's result for the number decides the path: for "sip_not_found" or
 * "non_vippie_user" the number is prefixed "int" and sent to the RateService through a Handler,
 * otherwise a free label is shown. Replies come back in onRateReceived and are shown only while
 * they match the current number. init registers with the rate service, and detaching from the
 * window unregisters. Key sounds, vibration and a digits-only mode are also managed here.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.balance.ServiceRegistry;
import app.rate.RateService;
import app.search.LastSearchUser;
import lib.app.dialer.widget.buttons.DialpadButton;
import app.chat.options.ButtonGroupLayout;
import app.preferences.SettingsProvider;
import app.sip.PhoneNumberHelper;
import app.contacts.StringUtil;

import common.util.log.Logger;

import com.netlive.pbx.R;

import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.buttons.BackspaceButton;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.widget.Button;
import unique.packagename.widget.DialpadNumber;

public class Dialpad extends ButtonGroupLayout implements RateService.RateListener {
	public interface DialpadListener {
		void onNumberChanged(String number, int length);
		void onOneClicked();
		void onHideClicked();
		void onButtonClicked(int id);
	}

	/**
	 * Row i holds the characters for the button at buttonIds[i], the digit first; the three empty
	 * rows line up with the balance, call and backspace buttons.
	 */
	public static final String[][] characters = {
			{ "0", "+", "-" },
			{ "1" },
			{ "2", "a", "b", "c" },
			{ "3", "d", "e", "f" },
			{ "4", "g", "h", "i" },
			{ "5", "j", "k", "l" },
			{ "6", "m", "n", "o" },
			{ "7", "p", "q", "r", "s" },
			{ "8", "t", "u", "v" },
			{ "9", "w", "x", "y", "z" },
			{ "*", "@" },
			{ "#", "_", ".", "," },
			{ "" },
			{ "" },
			{ "" }
	};

	/**
	 * Digits-only variant of the table above; the 0 key still offers "+".
	 */
	public static final String[][] digitCharacters = {
		{ "0", "+" },
		{ "1" },
		{ "2" },
		{ "3" },
		{ "4" },
		{ "5" },
		{ "6" },
		{ "7" },
		{ "8" },
		{ "9" },
		{ "*" },
		{ "#" },
		{ "" },
		{ "" },
		{ "" }
		};

	public DialpadListener listener;
	/**
	 * Order matters: each index pairs with a row of the character tables, and the last entry must
	 * be backspace because init and setCharacters treat the final id that way.
	 */
	public static final int[] buttonIds = {
		R.id.dialpad_btn_0,
		R.id.dialpad_btn_1,
		R.id.dialpad_btn_2,
		R.id.dialpad_btn_3,
		R.id.dialpad_btn_4,
		R.id.dialpad_btn_5,
		R.id.dialpad_btn_6,
		R.id.dialpad_btn_7,
		R.id.dialpad_btn_8,
		R.id.dialpad_btn_9,
		R.id.dialpad_btn_ast,
		R.id.dialpad_btn_hash,
		R.id.dialpad_btn_balance,
		R.id.dialpad_btn_dialer_call,
		R.id.dialpad_btn_bckspace
	};

	public SoundPool soundPool;
	public DialpadNumber numberView;
	public TextView checkrateView;
	public RateService checkrateHandler;
	public LinearLayout numberLine;
	public LinearLayout bottomLine;
	public Button hideButton;
	public LastSearchUser numberUtils;
	public boolean onlyDigits;
	public boolean checkrateEnabled = true;

	/**
	 * Message 4 carries an "int"-prefixed number; updateCheckrate removes pending message 4s
	 * first, so fast typing sends one lookup, for the last number.
	 */
	public Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4) {
					String out = (String)msg.obj;
					sendCheckrate(out);
				}
			}
		};

	public Dialpad(Context context) {
		super(context);
		// In the layout editor init is skipped, so the views and helpers it sets stay null.
		if(!isInEditMode()) {
			init();
		}
	}
	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
			init();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialer_dialpad;
	}

	@Override
	public int[] getButtonsIds() {
		return buttonIds;
	}

	public final void sendCheckrate(String number) {
		// Skips empty input, and skips when LastSearchUser already has a result for this exact
		// string and the label already shows text; from the handler the string is the
		// "int"-prefixed number.
		if (number == null || number.length() == 0
				|| (numberUtils.hasResultFor(number) && !StringUtil.isEmptyString(checkrateView.getText().toString()))
				) {
			return;
		}
		try {
			SettingsProvider preferences = VippieApplication.getSettingsProvider();
			if (checkrateHandler != null) {
				checkrateHandler.requestRates(
						getContext(),
						((SettingsManagerImpl)preferences).getUserName(),
						((SettingsManagerImpl)preferences).getPassword(),
						number);
			}
			Logger.ErrorLogger.debug("Dialpad Checkrate message sent");
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}
	}

	public String getNumberType(String number) {
		return numberUtils.getResultFor(number);
	}

	@Override
	public void onButtonUp(Button button) {
		super.onButtonUp(button);
		// Any key other than call and balance changes the number, so the old rate label is cleared
		// and a new search is marked in progress.
		if (button.getId() != R.id.dialpad_btn_dialer_call
				&& button.getId() != R.id.dialpad_btn_balance) {
			checkrateView.setText("");
			numberUtils.setSearchInProgress(true);
		}
		boolean backSpacePressed = false;
			if (button.getId() == R.id.dialpad_btn_bckspace){
			backSpacePressed = true;
			}
		if (listener != null) {
			// The second argument tells listeners the cause: 1 for backspace, 0 for other keys,
			// and setNumber passes 2.
			listener.onNumberChanged(getNumber(), (backSpacePressed ? 1 : 0));
		}
		// Runs between onNumberChanged and onButtonClicked, so listeners see the new number before
		// the click itself.
		updateCheckrate(button);
		if (listener != null) {
			listener.onButtonClicked(button.getId());
		}
	}

	@Override
	public boolean onButtonLongPress(Button button) {
		boolean handled = super.onButtonLongPress(button);
		// Long-pressing 1 calls onOneClicked only in full-character mode with a listener set; only
		// then is the press reported as handled.
		if(button.getId() == R.id.dialpad_btn_1 && !onlyDigits) {
			if(listener != null) {
				listener.onOneClicked();
				handled = true;
			}
		}
		return handled;
	}


	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the listener and unregistering from the rate service stops callbacks into a
		// view no longer on screen.
		listener = null;
		releaseCheckrateHandler();
	}

	public void releaseCheckrateHandler() {
		if(checkrateHandler != null) {
			checkrateHandler.removeListener(this);
			checkrateHandler = null;
		}
	}

	public void setListener(DialpadListener listener) {
		this.listener = listener;
	}

	public String getNumber() {
		return PhoneNumberHelper.cleanNumber(numberView.getText().toString());
	}

	public String getPreparedDialpadNumber() {
		return PhoneNumberHelper.toDialableNumber(getNumber());
	}

	public String getNonFormattedNumber(){
		return numberView.getText().toString();
	}

	public String getCallMode() {
		return checkrateView.getText().toString();
	}

	public void setNumber(String number) {
		SettingsProvider prefHelper = VippieApplication.getSettingsProvider();
		// Unlike onButtonUp, listeners get the formatted text here rather than getNumber's cleaned
		// form, and updateCheckrate gets null, so the lookup is delayed.
		String country = ((SettingsManagerImpl)prefHelper).getCountryCode();
		String formatted = PhoneNumberHelper.formatInternational(number, country);
		numberView.setText(formatted);
		updateCheckrate(null);
		if (listener != null) {
			listener.onNumberChanged(formatted, 2);
		}
	}

	public void hideControls() {
		hideButton.setVisibility(GONE);
		numberLine.setVisibility(GONE);
		bottomLine.setVisibility(GONE);
	}

	public void setSounds(boolean enable) {
		if (enable) {
			if (soundPool == null) {
				Context context = getContext();
				// The pool is built only once, allows up to 12 streams on the ring stream, and
				// each of the twelve key sounds gets the sample id from load as its sound index.
				soundPool = new SoundPool(12, AudioManager.STREAM_RING, 0);
				((DialpadButton)findButton(R.id.dialpad_btn_0)).setSoundIndex(soundPool.load(context, R.raw.btn_0, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_1)).setSoundIndex(soundPool.load(context, R.raw.btn_1, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_2)).setSoundIndex(soundPool.load(context, R.raw.btn_2, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_3)).setSoundIndex(soundPool.load(context, R.raw.btn_3, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_4)).setSoundIndex(soundPool.load(context, R.raw.btn_4, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_5)).setSoundIndex(soundPool.load(context, R.raw.btn_5, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_6)).setSoundIndex(soundPool.load(context, R.raw.btn_6, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_7)).setSoundIndex(soundPool.load(context, R.raw.btn_7, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_8)).setSoundIndex(soundPool.load(context, R.raw.btn_8, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_9)).setSoundIndex(soundPool.load(context, R.raw.btn_9, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_ast)).setSoundIndex(soundPool.load(context, R.raw.btn_ast, 1));
				((DialpadButton)findButton(R.id.dialpad_btn_hash)).setSoundIndex(soundPool.load(context, R.raw.btn_hash, 1));
				// Attaches the pool to every button except backspace, so presses can play their
				// loaded sample.
				enableSounds();
			}
		} else {
			if (soundPool != null) {
				// Buttons lose the pool before it is released, so none of them keeps a released
				// pool.
				disableSounds();
				soundPool.release();
				soundPool = null;
			}
		}
	}

	public void setVibration(boolean enable) {
		if (enable) {
			Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// setVibrator is static, so this turns vibration on or off for every Button, not only
			// this dialpad's keys.
			Button.setVibrator(vibrator);
		} else {
			Button.setVibrator(null);
		}
	}

	public void disableSounds() {
		for (int id : buttonIds) {
			// Backspace is left without a sound pool here and in enableSounds.
			if (id == R.id.dialpad_btn_bckspace) {
				continue;
			}
			((DialpadButton)findButton(id)).setSoundPool(null);
		}
	}

	public void enableSounds() {
		for (int id : buttonIds) {
			if (id == R.id.dialpad_btn_bckspace) {
				continue;
			}
			((DialpadButton)findButton(id)).setSoundPool(soundPool);
		}
	}

	private void setTextToDialpad(String text){
		checkrateView.setVisibility(View.VISIBLE);
		checkrateView.setText(text);
	}

	public final void updateCheckrate(Button button){
			// Needs checking enabled, a rate service and a dialable number of at least five
			// characters; otherwise the label is hidden but keeps its space.
			if (checkrateEnabled && checkrateHandler != null
					&& PhoneNumberHelper.toDialableNumber(getNumber()).length() >= 5) {
				// Example: typing 1, 2, 3, 4, 5, 6 with less than 2 seconds between keys cancels
				// each pending message, so one lookup for the six-digit number is sent 2 seconds
				// after the last key.
				handler.removeMessages(4);
				String number = getNumber();
				boolean shouldCheckrate = (numberUtils.getResultFor(number)).equals("sip_not_found") ||
				(numberUtils.getResultFor(number)).equals("non_vippie_user");
				if (!shouldCheckrate) {
					setTextToDialpad(getResources().getString(R.string.phone_type_free));
				} else {
					// The "int" prefix is the same form onRateReceived compares replies against.
					number = "int" + PhoneNumberHelper.toDialableNumber(getNumber());
					if (number != null && number.length() != 0) {
						Message message = handler.obtainMessage(4, number);
						// A null button comes from setNumber: the lookup is delayed and the method
						// returns before logging.
						if (button == null) {
							handler.sendMessageDelayed(message, 2000);
							return;
						} else if (button.getId() != R.id.dialpad_btn_dialer_call) {
							handler.sendMessageDelayed(message, 2000);
						} else {
							// The call button skips the delay so the rate is asked for at once.
							handler.sendMessage(message);
						}
						Logger.ErrorLogger.debug("Checkrate message sent to handler");
					}
				}
			} else {
				checkrateView.setVisibility(View.INVISIBLE);
			}
	}

	/**
	 * Shows the price of the number being dialed; answers for other numbers are dropped.
	 */
	@Override
	public void onRateReceived(RateService.RateInfo info) {
		// Example: a reply for "int12345" is ignored once one more digit makes the current form
		// "int123456"; replies with an empty rate are ignored too.
		if (!checkrateEnabled || info.rate.length() == 0
				|| !info.number.equals("int" + PhoneNumberHelper.toDialableNumber(getNumber()))) {
			return;
		}
		setTextToDialpad(getResources().getString(R.string.dialpad_rate, info.destination, info.rate));
	}

	/**
	 * Inactive keys still sound but type nothing.
	 */
	public void setActive(boolean active) {
		// Applies to every entry in buttonIds, backspace, call and balance included.
		for (int id : buttonIds) {
			((DialpadButton)findButton(id)).setActive(active);
		}
	}

	public void setOnlyDigits(boolean onlyDigits) {
		this.onlyDigits = onlyDigits;
		setCharacters(onlyDigits ? digitCharacters : characters);
	}

	public void resetNumberUtils(){
		numberUtils = new LastSearchUser();
	}

	private void setCharacters(String[][] characters) {
		// Stops before the last id, so indexes 0 to 13 get a row (balance and call get an empty
		// row) and backspace is left untouched; each button also gets numberView as the text it
		// edits.
		for(int i = 0; i < buttonIds.length - 1; i++) {
			DialpadButton button = (DialpadButton)findButton(buttonIds[i]);
			button.setTextView(numberView);
			button.setCharacters(characters[i]);
		}
	}

	public final void init() {
		this.numberUtils = new LastSearchUser();
		onlyDigits = false;
		numberView = (DialpadNumber)findViewById(R.id.dialpad_number);
		checkrateView = (TextView)findViewById(R.id.dialpad_checkrate);

		// The rate service is the registry's store field; when it is null no replies arrive and
		// updateCheckrate only hides the label.
		checkrateHandler = ((ServiceRegistry) VippieApplication.getRegistry()).store;
		IBalanceHandler balanceHandler = ((ServiceRegistry) ServiceRegistry.getInstance()).balanceHandler;
		if (checkrateHandler != null) {
			checkrateHandler.addListener(this);
		} else {
			Logger.ErrorLogger.info("Dialpad: problem obtaining checkrateHandler");
		}

		numberLine = (LinearLayout)findViewById(R.id.dialpad_number_line_view);
		bottomLine = (LinearLayout)findViewById(R.id.dialpad_bottom_line_view);
		hideButton = (Button)findViewById(R.id.hide_dialpad_button);
		hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onHideClicked();
				}
			}
		});
		// Starts in full-character mode, matching onlyDigits being false; the backspace button,
		// last in buttonIds, is then pointed at numberView.
		setCharacters(characters);
		((BackspaceButton)findButton(buttonIds[buttonIds.length - 1])).setTextView(numberView); // last button is backspace
	}
}

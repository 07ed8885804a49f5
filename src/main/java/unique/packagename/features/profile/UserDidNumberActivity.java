/*
 * Lets the user pick which phone number to use, shown as one radio button per number. onResume
 * builds or empties the RadioGroup, starts a DidLoader with a UserDidNumberCallback, and reads the
 * profile username; onNumbersLoaded hands a loaded list to populateFromList. populateFromList adds
 * buttons for the registration username, the profile username and each loaded number. It then
 * checks the one matching the current display name, else the registration username, else the
 * first. finish returns the checked number as the result Intent's action only when it differs from
 * the button checked at load.
 */
package unique.packagename.features.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.netlive.pbx.R;

import java.util.ArrayList;

import app.ui.BaseActivity;
import app.core.features.did.DidLoader;
import app.did.ui.PhoneNumber;
import app.profile.DidNumberCheckedListener;
import app.profile.PreferencesProfile;
import app.profile.ProfileRepository;
import app.profile.UserDidNumberCallback;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.widget.MainTextView;

public class UserDidNumberActivity extends BaseActivity {

	public RadioGroup radioGroup;

	public class DidNumberButton extends RadioButton {

		public DidNumberButton(Context context) {
			super(context);

		}

		public void setNumber(String number, boolean addPlus) {
			super.setText("  " + (addPlus ? "+" + number : number));
		}
		
		@Override
		public CharSequence getText() {
			// Trims and drops one leading '+', so text set as "  +4812" reads back as "4812"; all
			// comparisons and the finish result use this bare form.
			String number =  super.getText().toString().trim();
			if(number.startsWith("+")){
				number = number.substring(1);
			}
			return number;
		};

	}

	public Context context;
	public int selectedIndex;
	public ArrayList<DidNumberButton> didButtons;
	public Handler handler = new Handler();
	public ProgressDialog progressDialog;
	public String username;
	public DidLoader didLoader;

	public static void onNumbersLoaded(UserDidNumberActivity activity, ArrayList list) {
		activity.populateFromList(list);
	}

	public final void populateFromList(ArrayList<PhoneNumber> list) {
		// Capacity covers the loaded numbers plus the two optional username buttons.
		didButtons = new ArrayList<DidNumberButton>(
				list.size() + 2);

		SettingsManagerImpl s = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		
		String ownNumber = s.getRegistrationUsername();
		if (!TextUtils.isEmpty(ownNumber)) {
			DidNumberButton ownButton = new DidNumberButton(context);
			styleButton(ownButton);
			ownButton.setNumber(ownNumber, false);
			radioGroup.addView(ownButton);
			didButtons.add(ownButton);
		}

		if (!TextUtils.isEmpty(username)) {
			DidNumberButton usernameButton = new DidNumberButton(context);
			styleButton(usernameButton);
			usernameButton.setNumber(username, false);
			radioGroup.addView(usernameButton);
			didButtons.add(usernameButton);
		}

		for (int i = 0; i < list.size(); i++) {
			DidNumberButton button = new DidNumberButton(context);
			styleButton(button);
			radioGroup.addView(button);
			PhoneNumber p = list.get(i);
			String recievedNumber = p.number;
			button.setNumber(recievedNumber, true);
			didButtons.add(button);
		}

		// selectFirstButton needs at least one button, hence this guard.
		if (!didButtons.isEmpty()) {
			String currentValue = s.getDisplayName();
			String registrationUsername = s.getRegistrationUsername();
			// The display name is tried first; if no button matches, the registration username is
			// tried, and failing that the first button is checked.
			if (!selectNumber(currentValue, false)) {
				selectNumberOrFirst(registrationUsername);
			}
		}
	}

	@Override
	public void finish() {
		// Check did button
		int buttonId = radioGroup.getCheckedRadioButtonId();
		// With nothing checked, no result is set at all.
		if (buttonId != -1) {
			RadioButton button = (RadioButton) radioGroup
					.findViewById(buttonId);
			if (button != null) {
				// Only a button other than the one checked at load counts as a change; its bare
				// number becomes the Intent action, e.g. new Intent("4812").
				if (didButtons != null
						&& didButtons.get(selectedIndex) != button) {
					String number = button.getText().toString().trim();
					setResult(RESULT_OK, new Intent(number));
				} else {
					setResult(RESULT_CANCELED);
				}
			}
		}

		super.finish();
	}

	public void selectNumberOrFirst(String number) {
		boolean found = false;

		// Does not stop at a match, so when several buttons carry the same number the last one
		// ends up selected.
		for (int i = 0; i < didButtons.size(); i++) {
			if (didButtons.get(i) != null
					&& didButtons.get(i).getText().toString().trim()
							.equals(number)) {
				selectedIndex = i;
				didButtons.get(i).setChecked(true);
				found = true;
			}
		}

		if (!found) {
			selectFirstButton();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dids_details);
		context = this;

	}

	@Override
	public void onResume() {
		super.onResume();

		if (radioGroup != null) {
			// Reusing the group and removing its buttons keeps each resume from stacking a second
			// set of numbers.
			radioGroup.removeAllViews();
		} else {
			LinearLayout radioHolder = (LinearLayout) findViewById(R.id.radiogroup_holder);

			radioGroup = new RadioGroup(context);

			LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			radioHolder.addView(radioGroup, par);
		}

		// A new loader is started on every resume, so the list is reloaded each time the screen
		// returns.
		didLoader = new DidLoader(context, new UserDidNumberCallback(this));

		didLoader.load();

		PreferencesProfile profile =(PreferencesProfile) ProfileRepository.getCurrentProfile();
		username = profile.prefs.getString(UserProfileEntry.USERNAME);
		
		radioGroup.setOnCheckedChangeListener(new DidNumberCheckedListener(this));

	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.settings_screen_display_name);
	}

	public void selectFirstButton() {
		// Precondition: didButtons is non-empty.
		didButtons.get(0).setChecked(true);
		selectedIndex = 0;
	}

	public final void styleButton(RadioButton button) {
		button.setTextColor(getResources().getColor(R.color.text_noneditable));
		MainTextView.setCustomFont(button);
	}

	public boolean selectNumber(String number, boolean isPlusStripped) {
		// found starts as isPlusStripped, so passing true makes the method return true even when
		// no button matches.
		boolean found = isPlusStripped;

		for (int i = 0; i < didButtons.size(); i++) {
			if (didButtons.get(i) != null
					&& didButtons.get(i).getText().toString().trim()
							.equals(number)) {
				selectedIndex = i;
				didButtons.get(i).setChecked(true);
				found = true;
			}
		}
		return found;
	}
}

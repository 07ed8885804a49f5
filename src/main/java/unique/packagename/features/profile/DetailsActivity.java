/*
 * Shows the current user's profile for editing: first and last name, sex, birthday, country and
 * city. onCreate reads the profile from ProfileRepository, fills the views and picks the country
 * spinner row. The birthday is chosen in a DatePickerDialog and written to preferences at once
 * through saveBirthday. The other fields are only compared and saved in finish, which writes each
 * changed value through one lazily made ProfileEditor and then calls uploadProfile on it. When no
 * profile exists, the screen shows a toast, hides the spinner, and finish returns RESULT_CANCELED.
 */
package unique.packagename.features.profile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.netlive.pbx.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.ui.BaseActivity;
import registration.ui.CountrySpinnerAdapter;
import app.profile.GenderSpinnerListener;
import app.profile.PreferencesProfileEditor;
import app.profile.Profile;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.profile.ProfileSaveClickListener;
import app.profile.ProfileSpinnerAdapter;
import app.profile.SexPopupOpener;
import common.util.log.Logger;

public class DetailsActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

	public TextView sex;
	public EditText firstName;
	public EditText lastName;
	public TextView date;
	public EditText city;
	public Context context;
	public Spinner countrySpinner;
	public PopupWindow popup;
	public Profile userProfile;
	/**
	 * Row of adapter.countries shown in the spinner; finish reads the ISO code from this row, so
	 * it must stay a valid index into that array.
	 */
	public int countryIndex;
	public CountrySpinnerAdapter adapter;
	/**
	 * Created on first use by getEditor and shared by all writes in finish; when it is still null
	 * at finish, no upload is started.
	 */
	public ProfileEditor profileEditor;

	public DetailsActivity() {
		countryIndex = 0;
	}

	/**
	 * Both static helpers only hide the keyboard of the given activity.
	 */
	public static void notifyRefresh(DetailsActivity details) {
		details.hideKeyboard();
	}

	public static void dismissKeyboard(DetailsActivity details) {
		details.hideKeyboard();
	}

	/**
	 * Called after a country was picked in the spinner (countryIndex is already set); the keyboard
	 * of a name or city field is closed, as for the other pickers.
	 */
	public void refreshCountry() {
		hideKeyboard();
	}

	/**
	 * Which dialog button was pressed last; 999 matches none of the DialogInterface button
	 * constants, so onDateSet does nothing until a button listener in showDatePicker sets it.
	 */
	public int pendingDateAction = 999;

	@Override
	public void finish() {

		// Without a profile there is nothing to compare against, so the else branch cancels
		// instead of saving.
		if (userProfile != null) {

			// First name check
			String firstNameStr = firstName.getText().toString();

			// Each field is written only when it differs from the stored value, so an unchanged
			// screen writes nothing and leaves profileEditor null unless it was made earlier.
			if (!firstNameStr.equals(userProfile.getFirstName())) {

				getEditor().setFirstName(firstNameStr);
			}
			// Last name check
			String lastNameStr = lastName.getText().toString();

			// Last name and sex go straight into the preferences editor under the enum key name
			// rather than through a ProfileEditor setter; the cast requires getEditor to return a
			// PreferencesProfileEditor.
			if (!lastNameStr.equals(userProfile.getLastName())) {

				((PreferencesProfileEditor) getEditor()).editor.putString(
						UserProfileEntry.LAST_NAME.name(), lastNameStr);
			}

			String lastNameStr2 = lastName.getText().toString();

			if (!lastNameStr2.equals(userProfile.getLastName())) {

				((PreferencesProfileEditor) getEditor()).editor.putString(
						UserProfileEntry.LAST_NAME.name(), lastNameStr2);
			}
			// Sex check: the label is stored as its code, "f" or "m"
			String sexLabel = sex.getText().toString();
			// If the label matches neither localized string, for example when no sex was ever
			// chosen, the stored code is reused, so the comparison below finds no change.
			String sexStr = sexLabel.equals(getString(R.string.profile_sex_female)) ? "f"
					: sexLabel.equals(getString(R.string.profile_sex_male)) ? "m" : userProfile.getSex();
			if (!sexStr.equals(userProfile.getSex())) {
				((PreferencesProfileEditor) getEditor()).editor.putString(
						UserProfileEntry.SEX.name(), sexStr);
			}

			String countryAbreviation = (adapter.countries[countryIndex]
					.toString());
			// Takes the text between '[' and ']', e.g. an entry containing "[PL]" gives "PL".
			countryAbreviation = countryAbreviation.substring(countryAbreviation
					.indexOf("[") + 1, countryAbreviation.indexOf("]"));

			if (!countryAbreviation.equals(userProfile.getCountryIso())) {
				getEditor().setCountryIso(countryAbreviation);

			}

			String cityStr = city.getText().toString();
			if (!cityStr.equals(userProfile.getCity())) {
				getEditor().setCity(cityStr);
			}

			// Upload runs only when an editor exists, that is when a setter or putString above ran
			// or getEditor was called before.
			if (profileEditor != null) {
				profileEditor.uploadProfile(this);
			}
			
			setResult(RESULT_OK);

		} else {
			setResult(RESULT_CANCELED, null);
		}

		// Closes a still open popup before the activity finishes.
		if (popup != null) {
			popup.dismiss();
		}
		super.finish();
	}

	public void setBirthday(int day, int month, int year) {
		// Month arrives 1-based from onDateSet; e.g. day 17, month 5, year 1990 becomes
		// "1990-5-17", with no zero padding.
		String stringBirhday = String.valueOf(year) + "-"
				+ String.valueOf(month) + "-" + String.valueOf(day);
		saveBirthday(stringBirhday);
	}

	public final void saveBirthday(String stringBirthday) {
		try {
			// On a ParseException nothing is written, so the stored birthday stays as it was.
			Date birthday = UserProfileOld.parseBirthday(stringBirthday);

			// Uses its own editor from userProfile.edit() and commits at once, so the birthday is
			// stored as epoch milliseconds text when picked, not in finish, and profileEditor is
			// not touched.
			PreferencesProfileEditor birthdayEditor = (PreferencesProfileEditor) userProfile.edit();
			birthdayEditor.editor.putString(UserProfileEntry.BIRTHDAY.name(),
					Long.toString(birthday.getTime()));
			birthdayEditor.editor.commit();

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {

		// Back first closes a showing popup; only a later press reaches super.onBackPressed, which
		// finishes the activity and so runs the save in finish.
		if (popup != null) {
			if (popup.isShowing()) {
				popup.dismiss();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_activity);
		context = this;
		// Assign UiElement to his data
		firstName = (EditText) findViewById(R.id.profile_first_name_val);
		lastName = (EditText) findViewById(R.id.profile_last_name_val);
		LinearLayout sexGroup = (LinearLayout) findViewById(R.id.profile_sex_section);
		sex = (TextView) findViewById(R.id.profile_sex_val);
		date = (TextView) findViewById(R.id.profile_birthday_val);
		countrySpinner = (Spinner) findViewById(R.id.details_country_spiner);
		city = (EditText) findViewById(R.id.profile_city_val);

		// All setup below depends on a profile; without one the views stay empty.
		userProfile = ProfileRepository.getCurrentProfile();

		if (userProfile != null) {

			adapter = new ProfileSpinnerAdapter(this);
			countrySpinner.setAdapter(adapter);
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String countryAbreviation = userProfile.getCountryIso();

			Logger.ErrorLogger.debug("Recieved countryIso: "+countryAbreviation);

			// An empty stored ISO falls back to the SIM country, upper-cased to match the
			// bracketed codes in the adapter.
			if ("".equals(countryAbreviation)) {
				countryAbreviation = tm.getSimCountryIso().toUpperCase();
			}

			boolean found = false;
			if(!"".equals(countryAbreviation)){
				for (int i = 0; i < adapter.countries.length; i++) {
	
					// Matching the code together with its brackets keeps e.g. "PL" from matching
					// inside a longer code.
					if (adapter.countries[i].toString().contains(
							"[" + countryAbreviation + "]")) {
	
						countryIndex = i;
						found = true;
						break;
					}
				}
			}

			// With no match, or an empty code, the first row is used.
			if (!found) {
				countryIndex = 0;
			}

			countrySpinner.setSelection(countryIndex);
			countrySpinner.setOnItemSelectedListener(new GenderSpinnerListener(
					this));

			// A stored literal "NULL" is treated as unset, so the view is left empty.
			if(!userProfile.getFirstName().equals("NULL"))
				firstName.setText(userProfile.getFirstName());
			if(!userProfile.getLastName().equals("NULL"))
			lastName.setText(userProfile.getLastName());
			if(!userProfile.getCity().equals("NULL"))
			city.setText(userProfile.getCity());
			if(!userProfile.getSex().equals("NULL"))
			updateSexText();

			updateBirthdayText();

			sex.setOnClickListener(new SexPopupOpener(this));
			date.setOnClickListener(new ProfileSaveClickListener(this));
		} else {

			if (countrySpinner != null) {
				countrySpinner.setVisibility(View.INVISIBLE);
			}

			Toast.makeText(context,
					getString(R.string.profile_problem_details),
					Toast.LENGTH_LONG).show();

		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		switch (pendingDateAction) {
		case DialogInterface.BUTTON_POSITIVE:
			// A birthday on today's date passes, because isFutureDate compares the chosen day's
			// midnight with the current time.
			if (!isFutureDate(year, monthOfYear, dayOfMonth)) {
				// DatePicker months are 0-based, so May (4) is saved as 5.
				setBirthday(dayOfMonth, monthOfYear + 1, year);
				updateBirthdayText();
			} else {
				Toast.makeText(context,
						R.string.details_activity_birht_date_in_future_error,
						Toast.LENGTH_LONG).show();
			}

			break;

		case DialogInterface.BUTTON_NEUTRAL:
			// Nothing to do here
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			// Clear the stored birthday
			saveBirthday("1900-01-01");
			updateBirthdayText();
			break;

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public String getActionBarTitle() {

		return getString(R.string.more_my_profile_details);
	}

	/**
	 * Lazily creates the shared editor; userProfile must be non-null, which finish checks before
	 * calling it.
	 */
	public final ProfileEditor getEditor() {
		if (profileEditor == null) {
			profileEditor = userProfile.edit();
		}
		return profileEditor;
	}

	public final void updateBirthdayText() {
		if (userProfile == null) {
			return;
		}
		boolean updated = false;		
		
		Date birthday = userProfile.getBirthday();
		try {
			// Any exception while formatting is printed and handled like an empty date, so the
			// label is cleared.
			if (!UserProfileOld.isEmptyDate(birthday)) {
				String formatted = userProfile.getFormattedBirthday(context);
				date.setText(formatted);
				updated = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if(!updated){
			date.setText("");
		}
	}

	public final void updateSexText() {
		if (userProfile == null) {
			return;
		}

		String sexString = userProfile.getSex();
		// Codes other than "f" or "m" leave the label text unchanged.
		if (sexString.equals("f")) {
			sex.setText(getString(R.string.profile_sex_female));
		} else if (sexString.equals("m")) {
			sex.setText(getString(R.string.profile_sex_male));
		}
	}

	public void showDatePicker() {
		Date b = userProfile.getBirthday();
		int year = 0;
		int month = 0;
		int day = 0;
		if (UserProfileOld.isEmptyDate(b)) {
			// Date is empty. Show current date
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		} else {
			// Date is not empty. Show the stored date.

			year = b.getYear() + 1900;
			// Date.getYear counts from 1900 and getMonth is 0-based like DatePickerDialog, so a
			// stored 17 May 1990 opens the picker at 1990, 4, 17.
			month = b.getMonth();
			day = b.getDate();
		}

		// Reset before showing, so a callback arriving before any button is pressed falls through
		// the switch in onDateSet.
		pendingDateAction = 999;
		final DatePickerDialog dialog = new DatePickerDialog(this, this, year,
				month, day);
		// The delete listener reads the picker's date only to call onDateSet; the negative case
		// ignores it and stores the fixed 1900-01-01 value.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, asContext().getText(
				R.string.date_delete), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				pendingDateAction = DialogInterface.BUTTON_NEGATIVE;
				// As for "set", the dialog's own listener is replaced, so onDateSet is called here.
				DatePicker picker = dialog.getDatePicker();
				onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
			}
		});

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, asContext().getText(
				R.string.date_set), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				pendingDateAction = DialogInterface.BUTTON_POSITIVE;
				DatePicker picker = dialog.getDatePicker();
				if (picker != null) {
					onDateSet(dialog.getDatePicker(), picker.getYear(),
							picker.getMonth(), picker.getDayOfMonth());
				}
			}
		});

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, asContext().getText(
				R.string.date_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Cancel only records the button; onDateSet does nothing for it.
				pendingDateAction = DialogInterface.BUTTON_NEUTRAL;
			}
		});
		dialog.show();
	}

	public boolean isFutureDate(int year, int monthOfYear, int dayOfMonth) {
		GregorianCalendar today = new GregorianCalendar();

		Calendar chosenDate = Calendar.getInstance();
		// clear() zeroes the time fields so the chosen date is at midnight; e.g. picking today
		// gives midnight, which is before now, so the result is false.
		chosenDate.clear();
		chosenDate.set(year, monthOfYear, dayOfMonth);

		return chosenDate.after(today);
	}
}

/*
 * Shows a user's personal profile fields and country flag. onCreate reads the login from the
 * "extra_login" extra that putLogin sets. An empty login shows the local profile; otherwise the
 * cached profile for that login is shown at once while a ProfileFetchTask downloads it.
 * ProfileLoadCallback repaints through showDetails when a load succeeds and leaves the screen as
 * it is on failure.
 */
package unique.packagename.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.io.IOException;

import app.ui.BaseActivity;
import app.profile.PreferencesProfile;
import app.profile.Profile;
import app.profile.ProfileDownloadRequest;
import app.profile.ProfileRepository;
import app.util3.DateUtils2;

import unique.packagename.features.search.UserAddActivity;
import unique.packagename.http.IHttpAction;

public class PersonalDetailsActivity  extends BaseActivity {

	public String login;

	public TextView firstNameView;
	public TextView lastNameView;
	public TextView sexView;
	public TextView birthdayView;
	public TextView cityView;
	public TextView countryView;
	public ImageView flagView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		login = getIntent().getStringExtra("extra_login");

		setContentView(R.layout.contact_info_personal_details);
		
		firstNameView = (TextView) findViewById(R.id.profile_first_name_val);
		lastNameView = (TextView) findViewById(R.id.profile_last_name_val);
		sexView = (TextView) findViewById(R.id.profile_sex_val);
		birthdayView = (TextView) findViewById(R.id.profile_birthday_val);
		cityView = (TextView) findViewById(R.id.profile_city_val);
		countryView = (TextView) findViewById(R.id.contact_personal_details_country);
		flagView = (ImageView) findViewById(R.id.contact_personal_details_flag);

		if (TextUtils.isEmpty(login)) {
			
			// loadProfile returns a profile now and is also handed the callback.
			Profile profile = ProfileRepository.loadProfile(this, new ProfileLoadCallback(), false);
			showDetails(profile);	

		} 
		else {				
			ProfileRepository.ProfileCallback callback = new ProfileLoadCallback();
			Profile profile = ProfileRepository.getProfile(login);
			// Show the cached profile while the current one is downloaded
			new ProfileRepository.ProfileFetchTask(this, login, callback).execute(new IHttpAction[]{new ProfileDownloadRequest(login)});
			showDetails(profile);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The toolbar's home button closes the screen; other items are not handled here.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;				
		}
		return false;
	}

	@Override
	public String getActionBarTitle() {			
		return getString(R.string.contact_info_personal_details);
	}

	
	/**
	 * Expects a PreferencesProfile; any other Profile type throws ClassCastException at the cast.
	 */
	public final void showDetails(Profile profile) {
		
		PreferencesProfile details = (PreferencesProfile) profile;
		firstNameView.setText(details.getFirstName());
		lastNameView.setText(details.getLastName());
		sexView.setText(details.getSex());
		birthdayView.setText(DateUtils2.formatDate(this, details.getBirthday()));
		cityView.setText(details.getCity());
		countryView.setText(details.getCountryIso());

		try {
			// The flag comes from app assets named by the lowercased country code, so "DE" loads
			// "flags/de.png". If loading throws IOException, it is logged and the flag image is
			// left as it was.
			flagView.setImageBitmap(UserAddActivity.loadAssetBitmap("flags/" + String.format("%s.png", details.getCountryIso().toLowerCase()), asContext()));
		} 
		catch (IOException ex) {
			Log.e("PersonalDetailsAct", "", ex);
		}
	}

	public class ProfileLoadCallback implements ProfileRepository.ProfileCallback {

		@Override
		public void onSuccess(Profile profile) {
			setDetails(PersonalDetailsActivity.this, profile);
		}

		@Override
		public void onFailure() { 
		}
	}


	public static void putLogin(Intent intent, String login) {
		intent.putExtra("extra_login", login);
	}
	
	/**
	 * Static helper the inner callback uses to call showDetails on the outer activity.
	 */
	public static void setDetails(PersonalDetailsActivity that, Profile profile) {
		that.showDetails(profile);
	}
}

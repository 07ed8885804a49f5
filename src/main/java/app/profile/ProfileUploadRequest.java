/*
 * Uploads the signed-in user's profile as a POST form to the profile-data endpoint, reusing the
 * parent's method and authorization header. The body is built from the current profile's stored
 * preferences when getEntity is called, so values must be committed first. The reply counts as OK
 * only when it is exactly "200".
 */
package app.profile;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import app.contacts.StringUtil;
import app.util3.DateFormatter;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileEntry;
import unique.packagename.features.profile.UserProfileOld;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.settings.SettingsManagerImpl;

public class ProfileUploadRequest extends
		ProfileDownloadRequest {

	public final static DateFormatter DATE_FORMAT = new DateFormatter(
			"yyyy-MM-dd");
	
	public final Context context;

	public ProfileUploadRequest(Context c) {
		// The parent's credential fields stay unused, because getEntity is overridden and always
		// reads the user name and password from settings.
		super(null, null);
		this.context = c;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getAppState().buildUrl("/pd.ashx");
	}

	/**
	 * Empty text becomes the literal string "NULL"; for example, an empty city is sent as ci=NULL.
	 */
	public final String nullIfEmpty(String text) {
		if (StringUtil.isEmptyString(text)) {
			return "NULL";
		}
		return text;
	}

	@Override
	public StringEntity getEntity() {
		// Eleven slots for the eleven fields added below: l, p, fn, ln, em, co, ci, sx, tz, bd and
		// sp.
		List<NameValuePair> postParams = new ArrayList<NameValuePair>(11);

		SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		postParams.add(new BasicNameValuePair("l",
				settings.getUserName()));
		postParams.add(new BasicNameValuePair("p",
				settings.getPassword()));

		Profile profile = ProfileRepository.getCurrentProfile();
		PreferencesProfile mp = (PreferencesProfile) profile;
		postParams.add(new BasicNameValuePair("fn", nullIfEmpty(mp
				.getFirstName())));
		postParams.add(new BasicNameValuePair("ln", nullIfEmpty(mp
				.getLastName())));
		postParams
				.add(new BasicNameValuePair("em", nullIfEmpty(mp.getEmail())));
		postParams.add(new BasicNameValuePair("co", mp.getCountryIso()));
		postParams.add(new BasicNameValuePair("ci",
				nullIfEmpty(mp.getCity())));
		postParams.add(new BasicNameValuePair("sx",
				nullIfEmpty(mp.getSex())));
		postParams.add(new BasicNameValuePair("tz", nullIfEmpty(String
				.valueOf(mp.prefs.getInt(UserProfileEntry.TIME_ZONE)))));
		
		
		// An empty birthday (UserProfileOld.isEmptyDate) is sent as NULL. Other dates are sent as
		// yyyy-MM-dd, whatever the display format is.
		String formattedBirthday = mp.getFormattedBirthday(context);

		if (!UserProfileOld.isEmptyDate(mp.getBirthday())) {
			String date = DATE_FORMAT.format(mp.getBirthday());
			postParams.add(new BasicNameValuePair("bd", date));
		} else {
			postParams.add(new BasicNameValuePair("bd", "NULL"));
		}

		// Sent as "1" when sharing is on, otherwise as UserProfileOld.SHARE_PHONE_DISABLED.
		boolean sharePhone = mp.prefs.getBoolean(UserProfileEntry.SHARE_PHONE);
		postParams.add(new BasicNameValuePair("sp", sharePhone ? String
				.valueOf(1) : String.valueOf(UserProfileOld.SHARE_PHONE_DISABLED)));

		
		try {
			return new UrlEncodedFormEntity(postParams, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Log.e("MyProfileUploadHttpAc", "Cannot create Entity", e);
			return null;
		}
	}

	@Override
	public HttpActionResponse parseResponse(String responseText,
			Map<String, String> responseHeaders) {
		// Any other body, including one with extra whitespace, fails and carries the body text as
		// its data.
		if ("200".equals(responseText)) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, null);
		}
		return new HttpActionResponse(HttpActionResponse.Status.FAIL,
				responseText);
	}

}

/*
 * Caches one Profile per user name and syncs the signed-in user's profile with the server.
 * loadProfileWithCredentials chooses between uploading unsent local changes and fetching from the
 * server. ProfileFetchTask writes a fetched profile into preferences before calling the
 * ProfileCallback. getPresenceIcon maps the presence codes that ContactPresence sets to drawables.
 */
package app.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netlive.pbx.R;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.request.HttpRequestTask;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileEntry;
import unique.packagename.features.profile.UserProfileOld;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.settings.SettingsManagerImpl;

public class ProfileRepository
{
	/**
	 * Filled only by getProfile; clearAll wipes the stored values but keeps the entries.
	 */
	public static Map<String, Profile> profiles = new HashMap<>();

	public static class ProfileFetchTask extends HttpRequestTask
	{
		public String login;
		public final ProfileCallback callback;

		public ProfileFetchTask(Context context, String login, ProfileCallback cb)
		{
			super(context);
			this.login = login;
			this.callback = cb;
		}

		@Override
		public void onResult(HttpActionResponse result)
		{
			if (result.getStatus() == HttpActionResponse.Status.OK)
			{

				try
				{
					JSONObject profileJSON = new JSONObject(result.<String[]>getData()[0]);
					// optString and optInt give "" and 0 for missing keys, so absent fields
					// overwrite stored values with empty ones.
					String firstName = profileJSON.optString("fn");
					String lastName = profileJSON.optString("ln");
					String email = profileJSON.optString("em");
					String country = profileJSON.optString("co");
					String phoneCountryCode = profileJSON.optString("cc");
					String city = profileJSON.optString("ci");
					String sex = profileJSON.optString("sx");
					int timeZone = profileJSON.optInt("tz");
					Date birthday = null;
					try
					{
						// A missing "bd" throws JSONException and ends in onFailure with nothing
						// committed. An unparsable one only leaves birthday null, so the stored
						// birthday is kept.
						birthday = UserProfileOld.parseBirthday(profileJSON.getString("bd"));
					} catch (ParseException e)
					{
						Log.w("MyProfileProvider", "Cannot parse birthday");
					}
					boolean sharePhone = profileJSON.optInt("sp") == 1 ? true : false;
					String phoneNumber = profileJSON.optString("pn");
					String username = profileJSON.optString("un");

					
					// loadProfileWithCredentials always passes a null login, so a fetch it starts
					// writes to the signed-in user's profile.
					Profile profile = TextUtils.isEmpty(login) ? getCurrentProfile() : getProfile(login);
					PreferencesProfileEditor editor = (PreferencesProfileEditor) ((PreferencesProfile) profile).edit();
					// Once set, later loads skip the fetch unless alwaysLoad is true. Keys that
					// have no setter are written directly on the underlying editor.
					editor.editor.putBoolean(UserProfileEntry.ANY_FETCH_FROM_SERVER_DONE.name(), true);
					editor.setFirstName(firstName);
					editor.setLastName(lastName);
					editor.setEmail(email);
					editor.editor.putString(UserProfileEntry.PHONE.name(), phoneNumber);
					editor.setCountryIso(country);
					editor.editor.putString(UserProfileEntry.PREFIX.name(), phoneCountryCode);
					editor.setCity(city);
					editor.editor.putInt(UserProfileEntry.TIME_ZONE.name(), timeZone);
					if (birthday != null)
					{
						editor.editor.putString(UserProfileEntry.BIRTHDAY.name(), Long.toString(birthday.getTime()));
					}
					editor.editor.putString(UserProfileEntry.USERNAME.name(), username);
					editor.editor.putBoolean(UserProfileEntry.SHARE_PHONE.name(), sharePhone);
					editor.setSex(sex);
					// A plain commit sends no broadcasts; none are queued anyway, since the
					// presence text is not touched.
					editor.editor.commit();
					if (this.callback != null)
					{
						this.callback.onSuccess(profile);
					}
				}
				catch (JSONException exc)
				{
					Log.w("MyProfileProvider", exc);
					if (this.callback != null)
					{
						this.callback.onFailure();
					}
				}
			}
			else
			{
				if (this.callback != null)
				{
					this.callback.onFailure();
				}
			}
		}
	}


	public interface ProfileCallback
	{
		public void onSuccess(Profile profile);
		public void onFailure();
	}

	/**
	 * Returns the cached instance, or creates and caches one, so every caller for a user name
	 * shares the same object.
	 */
	public static Profile getProfile(String username)
	{
		if (profiles.containsKey(username))
		{
			return profiles.get(username);
		}
		Profile profile = new PreferencesProfile(username);
		profiles.put(username, profile);
		return profile;
	}
	
	public static Profile getCurrentProfile()
	{
		return getProfile(((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName());
	}
	
	public static Profile loadProfile(Context context, final ProfileCallback cb,
			boolean alwaysLoad)
	{
		return loadProfileWithCredentials(context, null, null, cb, alwaysLoad);
	}
	
	/**
	 * Returns the current profile at once, before any network result. A pending upload takes
	 * priority over a fetch and ignores username and password. Otherwise the fetch runs when
	 * alwaysLoad is set or the fetch-done flag is unset. When neither case applies, the callback
	 * is never called.
	 */
	public static Profile loadProfileWithCredentials(Context context, String username, String password, final ProfileCallback cb,
			boolean alwaysLoad)
	{
		final Profile profile = getCurrentProfile();
		PreferencesProfile pp = (PreferencesProfile) profile;
		final boolean performUpload = pp.prefs.getBoolean(UserProfileEntry.PERFORM_UPLOAD);
		if (performUpload)
		{
			((PreferencesProfileEditor) pp.edit()).uploadProfileWithCallback(context, cb);
		}
		else if (alwaysLoad || !pp.prefs.getBoolean(UserProfileEntry.ANY_FETCH_FROM_SERVER_DONE))
		{
			new ProfileFetchTask(context, null, cb)
				.execute(new ProfileDownloadRequest(username, password));
		}
		return profile;
	}

	public static void clearAll()
	{
		for (Profile profile : profiles.values())
		{
			((PreferencesProfile) profile).prefs.edit().clear().commit();
		}
	}

	/**
	 * Codes follow ContactPresence: 2 online, 5 busy, 4 away; 3 and any other value give the
	 * offline icon.
	 */
	public static int getPresenceIcon(int presence_status) {
		switch (presence_status) {
		case 2:
			return R.drawable.presence_online;
		case 5:
			return R.drawable.presence_busy;
		case 4:
			return R.drawable.presence_away;
		}

		return R.drawable.presence_offline;
	}

}

/*
 * Profile backed by a per-user PreferenceStore named "profile" plus the username, so each
 * account's values stay apart. The getters each read one UserProfileEntry key. edit() hands out a
 * PreferencesProfileEditor over a fresh editor of the same store, and the static filter factory
 * matches the broadcast that this editor queues when the presence text changes.
 */
package app.profile;

import android.content.Context;
import android.content.IntentFilter;

import java.util.Date;

import app.preferences.PreferenceStore;
import app.util3.DateUtils2;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileEntry;

public class PreferencesProfile implements Profile
{
	/**
	 * Shared by every instance; its action is the PRESENCE_TEXT name that
	 * PreferencesProfileEditor.setPresenceText broadcasts.
	 */
	public static final ProfileFilterFactory filterFactory = new ProfileFilterFactory()
	{
		public IntentFilter createFilter()
		{
			return new IntentFilter(UserProfileEntry.PRESENCE_TEXT.name());
		}
	};

	public PreferenceStore prefs;

	public PreferencesProfile(String username)
	{
		prefs = new PreferenceStore(VippieApplication.appContext, "profile" + username);
	}

	/**
	 * Each call wraps a new editor, so queued writes and pending broadcasts belong to that one
	 * editor until it commits.
	 */
	public ProfileEditor edit()
	{
		return new PreferencesProfileEditor(prefs.edit());
	}

	public long getAvatarTimestamp()
	{
		return prefs.getLong(UserProfileEntry.AVATAR_TIMESTAMP);
	}

	public Date getBirthday()
	{
		return new Date(prefs.getLong(UserProfileEntry.BIRTHDAY));
	}

	public String getCity()
	{
		return prefs.getString(UserProfileEntry.CITY);
	}

	public String getCountryIso()
	{
		return prefs.getString(UserProfileEntry.COUNTRY_ISO);
	}

	public String getEmail()
	{
		return prefs.getString(UserProfileEntry.EMAIL);
	}

	public String getFirstName()
	{
		return prefs.getString(UserProfileEntry.FIRST_NAME);
	}

	public String getLastName()
	{
		return prefs.getString(UserProfileEntry.LAST_NAME);
	}

	public String getPhone()
	{
		return prefs.getString(UserProfileEntry.PHONE);
	}

	public int getPresenceStatus()
	{
		return prefs.getInt(UserProfileEntry.PRESENCE_STATUS);
	}

	public String getPresenceText()
	{
		return prefs.getString(UserProfileEntry.PRESENCE_TEXT);
	}

	public String getSex()
	{
		return prefs.getString(UserProfileEntry.SEX);
	}

	public ProfileFilterFactory getFilterFactory()
	{
		return filterFactory;
	}

	public String getFormattedBirthday(Context context)
	{
		return DateUtils2.formatDate(context, getBirthday());
	};

}

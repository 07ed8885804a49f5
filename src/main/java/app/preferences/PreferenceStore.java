/*
 * Wraps one private SharedPreferences file and reads typed values keyed by a settings entry's
 * name, falling back to that entry's default string. Every getter casts its argument to
 * UserProfileEntry, so passing any other SettingsComponent throws ClassCastException.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import unique.packagename.features.profile.UserProfileEntry;

public class PreferenceStore {
	public SharedPreferences prefs;

	public PreferenceStore(Context context, String name) {
		this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor edit() {
		return prefs.edit();
	}

	public int getInt(SettingsComponent entry) {
		// The default string is parsed on every call, even when the key exists, so a non-numeric
		// default throws NumberFormatException.
		return prefs.getInt(((UserProfileEntry) entry).name(), Integer.parseInt(((UserProfileEntry) entry).mDefaultValue));
	}

	public long getLong(SettingsComponent entry) {
		try {
			// Longs are stored as strings here; a stored or default value that does not parse
			// yields 0.
			return Long.parseLong(prefs.getString(((UserProfileEntry) entry).name(), ((UserProfileEntry) entry).mDefaultValue));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getString(SettingsComponent entry) {
		return prefs.getString(((UserProfileEntry) entry).name(), ((UserProfileEntry) entry).mDefaultValue);
	}

	public boolean getBoolean(SettingsComponent entry) {
		return prefs.getBoolean(((UserProfileEntry) entry).name(), Boolean.parseBoolean(((UserProfileEntry) entry).mDefaultValue));
	}

}

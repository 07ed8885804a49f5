/*
 * Keeps the list of settings profiles in the shared preferences file "profiles", where each key is
 * a profile name and its boolean value marks the active one. Choosing a profile also points the
 * settings store at that profile's own file and reloads codec settings.
 */
package app.ui.profiles;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import codec.CodecSettings;
import app.preferences.SettingsStore;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class ProfileStore {

	public Map<String, ?> getProfiles(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);

		// On an empty file this seeds "default" as active, because getActiveProfile returns that
		// name when nothing is stored.
		if (sharedPref.getAll().isEmpty()) {
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putBoolean(getActiveProfile(context), true);
			edit.commit();
		}

		return sharedPref.getAll();
	}

	/**
	 * Returns the first key whose value is true in the map's iteration order, or "default" when
	 * none is.
	 */
	public String getActiveProfile(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);

		Map<String, ?> profiles = sharedPref.getAll();
		if (!profiles.isEmpty()) {
			for (String profile : profiles.keySet()) {
				boolean profileChecked = sharedPref.getBoolean(profile, false);
				if (profileChecked) {
					return profile;
				}
			}
		}

		return "default";
	}

	/**
	 * Removes the key whether or not it is active; ProfilesFragment refuses to remove the checked
	 * profile.
	 */
	public void removeProfile(Context context, String profile) {
		SharedPreferences sharedPref = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = sharedPref.edit();
		edit.remove(profile);
		edit.commit();
	}

	public void setActiveProfile(Context context, String activeProfile) {
		SharedPreferences sharedPref = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		Map<String, ?> profiles = sharedPref.getAll();
		// Only existing keys are rewritten, so a name not yet stored leaves every profile inactive
		// in this file.
		for (String profile : profiles.keySet()) {
			if (activeProfile.equals(profile)) {
				editor.putBoolean(profile, true);
			} else {
				editor.putBoolean(profile, false);
			}
		}

		editor.commit();

		// switch the settings store to the file of the active profile
		SettingsStore store = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;
		// Each profile has its own settings file, e.g. profile "work" reads settings_work.
		store.fileName = "settings_" + activeProfile;
		store.loadFromFile();

		// reload codec settings
		CodecSettings codecSettings = new CodecSettings();
		codecSettings.loadCodecs(context);

	}

	/**
	 * Adds the name as inactive; adding an existing name again overwrites its flag with false.
	 */
	public void addProfile(Context activity, String profile) {
		SharedPreferences sharedPref = activity.getSharedPreferences("profiles", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(profile, false);
		editor.commit();
	}
}

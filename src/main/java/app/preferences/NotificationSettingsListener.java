/*
 * Saves a chosen ringtone when its Preference changes. Returning false stops the Preference from
 * storing newValue itself, because saveRingtone and updateRingtone handle the value and the shown
 * state.
 */
package app.preferences;

import android.preference.Preference;

import unique.packagename.settings.SettingsNotificationsActivity;

public class NotificationSettingsListener implements Preference.OnPreferenceChangeListener {
	
	public final SettingsNotificationsActivity activity;
	
	public NotificationSettingsListener(SettingsNotificationsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		SettingsNotificationsActivity.saveRingtone(activity, String.valueOf(newValue));
		activity.updateRingtone();
		return false;
	}
}

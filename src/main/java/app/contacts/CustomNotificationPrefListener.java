/*
 * Saves a changed message-tone preference as a string in the activity's SharedPreferences under
 * the messageTone key, then refreshes its summary.
 */
package app.contacts;

import android.preference.Preference;

import unique.packagename.contacts.CustomNotificationsActivity;

public class CustomNotificationPrefListener implements Preference.OnPreferenceChangeListener {

    public final CustomNotificationsActivity activity;

    public CustomNotificationPrefListener(CustomNotificationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, final Object newValue) {
        activity.prefs.edit().putString(activity.messageTone.getKey(), String.valueOf(newValue)).apply();
        activity.updateMessageToneSummary();
        // Returning false stops the Preference from persisting the value itself, so the explicit
        // write above is the only one.
        return false;
    }
}

/*
 * Saves a changed call-tone preference as a string in the activity's SharedPreferences under the
 * callTone key, then refreshes its summary.
 */
package app.contacts;

import android.preference.Preference;

import unique.packagename.contacts.CustomNotificationsActivity;

public class CustomNotificationSecondPrefListener implements Preference.OnPreferenceChangeListener {

    public final CustomNotificationsActivity activity;

    public CustomNotificationSecondPrefListener(CustomNotificationsActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, final Object newValue) {
        activity.prefs.edit().putString(activity.callTone.getKey(), String.valueOf(newValue)).apply();
        activity.updateCallToneSummary();
        // Returning false stops the Preference from persisting the value itself, so the explicit
        // write above is the only one.
        return false;
    }
}

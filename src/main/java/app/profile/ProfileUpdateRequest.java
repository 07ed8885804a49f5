/*
 * Posts the stored login name, the password and a given email address to the server's /pd.ashx
 * endpoint, and returns the server's reply parsed as an integer status. The call blocks on the
 * network, so it belongs off the UI thread. `getAuthToken` returns the current profile's email,
 * read through `PreferencesProfile`.
 */
package app.profile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.http.request.FastPostHttp;
import app.preferences.SettingsProvider;

import common.util.log.Logger;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

@Deprecated
public class ProfileUpdateRequest {

    static {
        new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public String getAuthToken() {
        // Casts the current profile to `PreferencesProfile`, so it throws `ClassCastException` if
        // the repository holds another profile type.
        return ((PreferencesProfile) ProfileRepository.getCurrentProfile()).getEmail();
    }

    public int setProfile(String email) {
        List<NameValuePair> nameValuePairs = new ArrayList<>(5);
        SettingsProvider settingsProvider = VippieApplication.getSettingsProvider();
        // The settings provider must be a `SettingsManagerImpl`, since this cast fails otherwise.
        SettingsManagerImpl settingsImpl = (SettingsManagerImpl) settingsProvider;
        nameValuePairs.add(new BasicNameValuePair("l", settingsImpl.getUserName()));
        nameValuePairs.add(new BasicNameValuePair("p", settingsImpl.getPassword()));
        nameValuePairs.add(new BasicNameValuePair("em", email));
        FastPostHttp postHttp = new FastPostHttp();
        // Stays 0 if the request or the parsing throws, so a return of 0 means no usable reply was
        // obtained.
        int responseCode = 0;
        try {
            // A body that is not a plain integer, such as "OK" or an empty string, raises
            // `NumberFormatException`, which the catch below logs.
            responseCode = Integer.parseInt(postHttp.postForResponse(nameValuePairs,
                    VippieApplication.getAppState()
                            .buildUrl("/pd.ashx"), null).body);
            Logger.ErrorLogger.debug("response from setProfile: " + responseCode);
        } catch (Exception e) {
            Logger.ErrorLogger.error(e);
        }
        return responseCode;
    }
}

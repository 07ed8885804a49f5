/*
 * Overrides FastPostHttp's fixed Authorization header with HTTP Basic credentials built from the
 * stored user name and password, so each request this class executes is sent as that user.
 */
package app.http.request;

import android.util.Base64;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class AuthFastPostHttp extends FastPostHttp {
    @Override
    public void setAuthHeader() {
        //preference authentication
        SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
        String pair = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        String authHeaderValue = "Basic " + Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP);
        request.setHeader("Authorization", authHeaderValue);
    }
}

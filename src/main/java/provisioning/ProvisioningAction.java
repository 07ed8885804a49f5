/*
 * Asks the provisioning server for account credentials that match an activation code, then applies
 * them to the app. An HTTP task builds a GET request from getUrl, getHeaders, getHttpMethod and
 * getEntity, then passes the response body to parseResponse. parseResponse reads the user name,
 * the password and an optional web server URL from a JSON "account" object. It saves them to the
 * settings store, sets the current profile's login and asks for registration. It returns OK with
 * the credentials, or AUTH_FAIL when the JSON is malformed or lacks a required key.
 */
package provisioning;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.Profile;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.util3.AppConfig;
import app.preferences.SettingsStore;
import app.util.AppUtils;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class ProvisioningAction implements IHttpAction {
    /**
     * Set by the constructor and used unchanged as the last path segment of the request URL.
     */
    public String activationCode;

	public ProvisioningAction(String activationCode) {
		this.activationCode = activationCode;
	}

	@Override
	public String getUrl() {
		// The server is the setting provisioning_server_url. The code is inserted into the path
		// exactly as entered, with no URL encoding.
		String server = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store.settings.get("provisioning_server_url").value;
		// For server S and code 1234 the URL is S/ps/get/p1/1234.xml.
		return String.format("%s/ps/get/p1/%s.xml", server, activationCode);
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		// These headers describe the device and OS to the server; Vs-Os-Locale is sent with an
		// empty value.
		headers.put("Vs-Device-Uuid", AppUtils.getDeviceId());
		headers.put("Vs-Device-Model", AppConfig.getDeviceModel());
		headers.put("Vs-Device-Name", Build.MANUFACTURER);
		headers.put("Vs-Os-Family", "Android");
		headers.put("Vs-Os-Version", Build.VERSION.RELEASE);
		headers.put("Vs-Os-Locale", "");
		return headers;
	}

	@Override
	public IHttpAction.HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	/*get request has no entity */
	@Override
	public HttpEntity getEntity() {
		return null;
	}

	@Override
	public HttpActionResponse parseResponse(String responseString, Map<String, String> headers) {
		String username = "", password = "";
		try {
			// getJSONObject and getString throw JSONException when account, username or password
			// is missing, so nothing is stored and the catch returns AUTH_FAIL.
			JSONObject account = new JSONObject(responseString).getJSONObject("account");
            // emcd is optional: optString returns "" when the key is absent, and web_server_url
            // then keeps its value.
            String emcd = account.optString("emcd");
			username = account.getString("username");
			password = account.getString("password");

            SettingsStore settingsStore = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;

            settingsStore.setStringValue("settings_key_user_name", username);
            settingsStore.setStringValue("settings_key_password", password);

            if (!android.text.TextUtils.isEmpty(emcd)) {
                settingsStore.setStringValue("web_server_url", emcd);
            }
            // The credentials and any new web_server_url are written to file before the base URL
            // is refreshed and registration is requested.
            settingsStore.saveToFile();
            VippieApplication.getAppState().refreshBaseUrl();

            Profile profile = ProfileRepository.getCurrentProfile();
            // The current profile is cast to PreferencesProfile, and the login is committed
            // through its editor's underlying editor.
            ProfileEditor profileEditor = ((PreferencesProfile) profile).edit();
            ((PreferencesProfileEditor) profileEditor).setLogin(username);
            ((PreferencesProfileEditor) profileEditor).editor.commit();
            VippieApplication.registerIfPossible(true);

		} catch (JSONException e) {
			Log.e("ProvisioningAction", "", e);
			return new HttpActionResponse(HttpActionResponse.Status.AUTH_FAIL, "Provisioning failed", e);
		}
		// The data holds the user name, then the password; ProvisioningFragment reads them as
		// index 0 and index 1.
		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { username, password });
	}
}

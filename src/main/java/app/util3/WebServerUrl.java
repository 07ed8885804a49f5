package app.util3;

import android.text.TextUtils;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Serves for a list of APIs/Urls, which connect to a web server.
 * Holds base url taken from server settings.
 * Forms API urls from the base url.
 */
public class WebServerUrl {
    public String baseUrl = "";

    public WebServerUrl() {
        // Taken as stored, even when empty; refreshBaseUrl, unlike this, keeps the old value on
        // empty input.
        baseUrl = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).store.settings.get("web_server_url").value;
    }

    /**
     * Refers to the currently saved server settings and takes web server url out of them.
     */
    public void refreshBaseUrl() {
        String webServerUrl = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).store.settings.get("web_server_url").value;
        if (!TextUtils.isEmpty(webServerUrl)) {
            baseUrl = webServerUrl;
        }
    }

    /**
     * Forms a full url from the current base url and given method.
     */
    public String buildUrl(String method) {
        // method must be relative; values starting with "http" or "www" are rejected.
        if (method.startsWith("http") || method.startsWith("www")) {
            throw new IllegalArgumentException("method can't contain full wa address");
        }
        // Plain concatenation with no separator added: base ".../api/" plus "users" gives
        // ".../api/users", so one side must supply the slash.
        return new StringBuilder().append(baseUrl).append(method).toString();
    }
}

/*
 * Describes one HTTP POST that reports a list of message ids as read. The form body carries a
 * command name and a JSON parameter, and the request is signed with HTTP Basic credentials taken
 * from the settings. The IHttpAction getters supply the URL, method, headers and body, and
 * parseResponse maps the reply text to an OK or FAIL response.
 */
package app.http.request;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.preferences.SettingsProvider;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Sends message ids to the http server that has been set as read.
 */
public class MarkAsReadHttpAction implements IHttpAction {

    /**
     * The list is stored as given and read only in getEntity, so ids added before then are sent
     * too.
     */
    public List<String> ids;

    public MarkAsReadHttpAction(List<String> ids) {
        this.ids = ids;
    }

    @Override
    public String getUrl() {
        return VippieApplication.getAppState().buildUrl("/ch.ashx");
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpEntity getEntity() {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            for (String id : ids) {
                array.put(id);
            }

            // For ids ["a","b"] the form is cm=setRead and pm={"id":["a","b"]}, URL-encoded; an
            // empty list sends {"id":[]}.
            jsonObject.put("id", array);
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
            params.add(new BasicNameValuePair("cm", "setRead"));
            params.add(new BasicNameValuePair("pm", jsonObject.toString()));
            return new UrlEncodedFormEntity(params);
        } catch (JSONException | UnsupportedEncodingException e) {
            // On a JSON or encoding failure the error is logged and the method returns null in
            // place of a body.
            Log.e("MarkAsReadHttpAction", "", e);
        }

        return null;
    }

    @Override
    public HttpActionResponse parseResponse(String responseContent, Map<String, String> headers) {

        // Only the exact text "200" counts as success, and it carries no payload.
        if ("200".equals(responseContent)) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, null);
        }

        if (responseContent.length() == 3) { // three-character content is taken as a status code
            // For example "401" gives FAIL with the integer 401. A three-character reply that is
            // not a number makes parseInt throw NumberFormatException out of this method.
            return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseContent));
        }

        // Any other length, including an empty reply, gives FAIL with the raw text.
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, responseContent);
    }


    @Override
    public Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        SettingsProvider settingsManagerProvider = VippieApplication.getSettingsProvider();
        // The cast requires the settings provider to be a SettingsManagerImpl; any other type
        // throws ClassCastException here.
        SettingsManagerImpl settingsManager = (SettingsManagerImpl) settingsManagerProvider;
        String credentials = String.format("%s:%s", settingsManager.getUserName(),
                settingsManager.getPassword());
        // Encodes "user:password" in Base64 with NO_WRAP, so the header value stays on one line;
        // for example "u:p" becomes "Basic dTpw".
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        return headers;
    }
}

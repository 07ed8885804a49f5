/*
 * Describes a form-encoded POST that asks the server's contacts endpoint for the user's web
 * contacts, then turns the returned JSON array into a set of ContactForSync. Each contact gets a
 * "web__"-prefixed syncLogin so that WebContactSyncAdapter can tell its raw contacts apart from
 * the PBX ones.
 */
package app.contacts.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class WebContactsHttpAction implements IHttpAction {


    @Override
    public String getUrl() {
        return VippieApplication.getAppState().buildUrl("/contacts.ashx");
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }

    @Override
    public HttpEntity getEntity() {
        try {
            // The login name and password come from the app settings and are sent as form fields
            // "l" and "p", alongside the fixed method "getLocal" and a JSON params body with id 0.
            SettingsManagerImpl settingsManager = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(4);
            params.add(new BasicNameValuePair("l", settingsManager.getUserName()));
            params.add(new BasicNameValuePair("p", settingsManager.getPassword()));
            params.add(new BasicNameValuePair("method", "getLocal"));
            params.add(new BasicNameValuePair("params", "{ \"id\": 0}"));

            // If UTF-8 is reported unsupported, the error is logged and the request is built with
            // a null entity.
            return new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("WebContactsDownloadHttp", "", e);
            return null;
        }
    }

    @Override
    public HttpActionResponse parseResponse(String response, Map<String, String> responseHeaders) {
        try {

            JSONArray responseJson = new JSONArray(response);

            // Duplicates collapse only as far as ContactForSync's equals and hashCode treat them
            // as the same.
            Set<ContactForSync> contacts = new HashSet<ContactForSync>();
            for (int i = 0; i < responseJson.length(); i++) {
                JSONObject jsonObject = responseJson.getJSONObject(i);
                ContactForSync contact = parseContact(jsonObject);
                contacts.add(contact);
            }

            return new HttpActionResponse(HttpActionResponse.Status.OK, contacts);

        } catch (JSONException e) {
            Log.w("WebContactsDownloadHttp", e);
            return new HttpActionResponse(HttpActionResponse.Status.FAIL,
                    "ContactsDownloadHttpAction Parsing contacts failed", e);
        }
    }

    public final ContactForSync parseContact(JSONObject contactJson) throws JSONException {

        ContactForSync contact = new ContactForSync();
        // optString yields an empty string for a missing field, so a contact with no names gets
        // empty strings rather than null.
        contact.firstName = contactJson.optString("firstName");
        contact.lastName = contactJson.optString("lastName");
        // Only a favorite value of exactly 1 stars the contact, and a missing field reads as 0.
        contact.starred = (contactJson.optInt("favorite") == 1);

        // The prefix marks the contact as a web contact for isManagedSourceId; an entry with no id
        // becomes just "web__".
        contact.syncLogin = "web__" + contactJson.optString("id");

        JSONArray items = contactJson.getJSONArray("items");

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String value;
            int type = item.getInt("type");

            // Only item types 1 and 3 are used and all other types are ignored; with several type
            // 3 items, the last one sets the company.
            switch (type) {
                case 1:
                    // phone number, stored with a leading "+"
                    value = item.getString("value");
                    // A value of "48123456789" becomes "+48123456789".
                    Phone phone = Phone.create("+" + value, 2);
                    contact.addPhone(phone);
                    break;
                case 3:
                    value = item.getString("value");
                    contact.company = value;
                    break;
            }

        }

        return contact;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {
        //Set Authorization
        Map<String, String> headers = new HashMap<String, String>();
        // The fixed credential pair is Base64-encoded with NO_WRAP so the header value has no line
        // breaks.
        String authString = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
        headers.put("Authorization", authString);
        return headers;
    }
}

/*
 * Asks the contacts endpoint which phone-book entries changed and turns the reply into a list of
 * PhoneDelta items. The caller's networking layer uses getUrl, getHttpMethod, getEntity and
 * getHeaders to send a form POST, then passes the body text to parseResponse. parseResponse calls
 * parseDeltas for any reply longer than three characters. Shorter replies are either an empty JSON
 * object, meaning no changes, or a numeric error code.
 */
package app.contacts.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class ContactDeltaHttpAction implements IHttpAction {
	public String clientKey;
	
	public ContactDeltaHttpAction(String clientKey) {
		this.clientKey = clientKey;
	}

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
			SettingsManagerImpl settingsManager = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			List<NameValuePair> bodyParams = new ArrayList<NameValuePair>(4);
			bodyParams.add(new BasicNameValuePair("l", settingsManager.getUserName()));
			bodyParams.add(new BasicNameValuePair("p", settingsManager.getPassword()));
			bodyParams.add(new BasicNameValuePair("cl", clientKey));
			// The "sm" field carries the fixed value "check" and clientKey goes in "cl"; the
			// upload action uses these two fields the other way around.
			bodyParams.add(new BasicNameValuePair("sm", "check"));			
			return new UrlEncodedFormEntity(bodyParams, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			// A null entity is returned, without logging, if UTF-8 is reported unsupported.
			return null;
		}
	}

	@Override
	public HttpActionResponse parseResponse(String response,
			Map<String, String> headers) {
		// Length decides the branch: a reply such as "12" goes to the short-reply handling below,
		// while anything of four or more characters is treated as JSON.
		if(response.length() > 3) {
			try {
				return new HttpActionResponse(Status.OK, parseDeltas(response));
			} catch (JSONException e) {
				Log.e(ContactUploadHttpAction.class.getSimpleName(), "", e);
				// 996 marks a body long enough to be JSON that failed to parse.
				return new HttpActionResponse(Status.FAIL, 996);
			}
		} else {			
			// An empty JSON object has only two characters, so it lands here instead of in
			// parseDeltas and yields OK with an empty list.
			if(response.equals("{}")) {
				return new HttpActionResponse(Status.OK, new ArrayList<PhoneDelta>());
			} else {
				try {
					return new HttpActionResponse(Status.FAIL, Integer.parseInt(response));
				} catch(NumberFormatException e) {
					// Any other short, non-numeric reply, including an empty body, becomes failure
					// code 999.
					return new HttpActionResponse(Status.FAIL, 999);
				}
			}
			
		}
	}
	
	public final List<PhoneDelta> parseDeltas(String contacts) throws JSONException {
		List<PhoneDelta> deltas = new ArrayList<PhoneDelta>();
		
		// ADD deltas are collected before DEL deltas, so the list keeps that order; a key that is
		// missing or not an object is skipped.
		JSONObject toAdd = new JSONObject(contacts).optJSONObject("add");
		if(toAdd != null) {
			deltas.addAll(PhoneBookContact.parsePhoneDeltas(PhoneDelta.Type.ADD, toAdd));
		}
		
		JSONObject toDel = new JSONObject(contacts).optJSONObject("del");
		if(toDel != null) {
			deltas.addAll(PhoneBookContact.parsePhoneDeltas(PhoneDelta.Type.DEL, toDel));
		}
				
		return deltas;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> result = new HashMap<String, String>();
		// The Basic credential is built from fixed strings, not from the user's settings; NO_WRAP
		// keeps the Base64 text free of line breaks so the header stays on one line.
		result.put("Authorization", "Basic " +
    			Base64.encodeToString(String.format("%s:%s", "and", "YOUR_API_PASSWORD").getBytes(), Base64.NO_WRAP));
		return result;
	}
}

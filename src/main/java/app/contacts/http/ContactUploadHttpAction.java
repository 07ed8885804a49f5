/*
 * Sends the user's phone-book contacts to the contacts endpoint as a JSON array inside a
 * URL-encoded form POST. getEntity combines the stored login and password, the clientKey, and the
 * JSON that buildContactsJson builds from the contacts list given to the constructor. Each contact
 * becomes an object with its id, its name and a filtered list of numbers, each tagged with a mark
 * of 0 or 1. parseResponse passes any reply longer than three characters through as success and
 * reads shorter ones as numeric error codes.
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
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneIds;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class ContactUploadHttpAction implements IHttpAction {
	public String clientKey;
	public List<PhoneBookContact> contacts;
	
	/**
	 * Exclusive lower bound on phone-number length; it is public, static and non-final, so
	 * changing it affects every instance.
	 */
	public static int minDigits = 7;
	
	public ContactUploadHttpAction(String clientKey, List<PhoneBookContact> contacts) {
		this.clientKey = clientKey;
		this.contacts = contacts;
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
			bodyParams.add(new BasicNameValuePair("cl", buildContactsJson()));
			bodyParams.add(new BasicNameValuePair("sm", clientKey));
			bodyParams.add(new BasicNameValuePair("rp", "http"));
			return new UrlEncodedFormEntity(bodyParams, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			Log.e(ContactUploadHttpAction.class.getSimpleName(), "", e);
			// Returns null after logging if UTF-8 is reported unsupported.
			return null;
		}
	}
	
	public final String buildContactsJson() {
		// A null or empty list, or any JSONException while building, yields the text "[]".
		if(contacts != null && !contacts.isEmpty()) {
			try {
				JSONArray result = new JSONArray();
				JSONObject currentContact;
				JSONArray phones;
				JSONObject currentPhone;
				for(PhoneBookContact contact : contacts) {
					currentContact = new JSONObject();
					currentContact.put("id", contact.contactId);
					currentContact.put("name", contact.displayName);
					
					
					phones = new JSONArray();
					for(Entry<String, PhoneIds> phone : contact.phones.entrySet()) {
						PhoneIds phoneIds = phone.getValue();
						// A number is also skipped when its foreignId is negative. With minDigits
						// at 7, a key of 8 to 14 digits passes, so "12345678" is sent while
						// "1234567" and "123456789012345" are not.
						String phoneNumber = phone.getKey();
						// only numeric keys longer than minDigits and shorter than 15 digits are sent
						if(phoneIds.foreignId > -1 && phoneNumber.matches("[0-9]+") && ((phoneNumber.length()>minDigits) && (phoneNumber.length()<15)) ) {
							currentPhone = new JSONObject();						
							// The key is sent as a JSON number, so leading zeros are lost:
							// "0012345678" goes out as 12345678. Because at most 14 digits pass
							// the filter, the value always fits in a long.
							currentPhone.put("number", Long.parseLong(phone.getKey()));
							// mark is 0 when ourId is -1 and 1 for any other ourId.
							if (phoneIds.ourId == -1) {						
								currentPhone.put("mark", 0);	
							} else {						
								currentPhone.put("mark", 1);
							}
							currentPhone.put("os", "and");
							phones.put(currentPhone);
						}
					}					
					// A contact whose numbers are all filtered out is still sent, with an empty
					// numbers array.
					currentContact.put("numbers", phones);					
		
					result.put(currentContact);
				}
				return result.toString();
			} catch (JSONException e) {
				// On a JSONException the partly built array is dropped and the method falls
				// through to return an empty array.
				Log.e(ContactUploadHttpAction.class.getSimpleName(), "", e);
			}
		}
		return new JSONArray().toString();
	}

	@Override
	public HttpActionResponse parseResponse(String response, Map<String, String> headers) {
		// Unlike the delta action, no JSON check is made here: any reply of four or more
		// characters is OK, with its raw text as the payload. Shorter replies are parsed as an
		// error code, and non-numeric ones give 999.
		if(response.length() > 3) {
			return new HttpActionResponse(Status.OK, response);
		} else {
			try {
				return new HttpActionResponse(Status.FAIL, Integer.parseInt(response));
			} catch(NumberFormatException e) {
				return new HttpActionResponse(Status.FAIL, 999);
			}
		}
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> result = new HashMap<String, String>();
		// The same fixed credential as the delta action is used, not the user's stored login.
		result.put("Authorization", "Basic " +
    			Base64.encodeToString(String.format("%s:%s", "and", "YOUR_API_PASSWORD").getBytes(), Base64.NO_WRAP));
		return result;
	}
}

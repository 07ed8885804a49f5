/*
 * Base for group chat calls that all post to one endpoint. A subclass supplies a method name and a
 * JSON parameter object, and getEntity sends them as the form fields gm and pm. Every call carries
 * HTTP Basic credentials taken from settings. The default parseResponse treats a JSON object reply
 * as success carrying its mid value, and anything else as a failure code.
 */
package app.groupchat.request;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public abstract class BaseRequest implements IHttpAction {

	/**
	 * Called by getEntity, which calls toString on the result, so a subclass that returns null
	 * here makes getEntity throw.
	 */
	public abstract JSONObject buildJson();

	public abstract String getMethodName();

	@Override
	public String getUrl() {
		// All subclasses share this endpoint; the server picks the operation from the gm form
		// field, not from the path.
		return VippieApplication.getAppState().buildUrl("/gch.ashx");
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	// posts the method name and its JSON parameters as form fields
	@Override
	public HttpEntity getEntity() {
		try {
			final List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("gm", getMethodName()));
			params.add(new BasicNameValuePair("pm", buildJson().toString()));
			// The form is URL-encoded in UTF-8, so subject or message text in other scripts
			// reaches the server intact.
			return new UrlEncodedFormEntity(params, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	public HttpActionResponse parseResponse(final String response, final Map<String, String> responseHeaders) {
		try {
			final JSONObject obj = new JSONObject(response);
			// Success carries a one-element array holding mid; a reply object without mid falls to
			// the failure branch.
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { obj.getString("mid") });
		} catch (final JSONException e) {
			try {
				// A numeric reply such as "404" becomes FAIL with that code; non-numeric text
				// becomes FAIL with 999.
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
			} catch (final NumberFormatException e1) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		String username = sm.getUserName();
		// The credentials are user:password; NO_WRAP keeps the Base64 text free of line breaks,
		// which an HTTP header could not contain.
		String creds = String.format("%s:%s", username, sm.getPassword());
		Map<String, String> res = new HashMap<String, String>();
		res.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
		return res;
	}
}

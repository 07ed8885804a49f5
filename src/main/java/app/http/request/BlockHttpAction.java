/*
 * Describes one POST to the contacts endpoint that reads, adds or removes blocked addresses, for a
 * runner such as HttpRequestTask to execute. The constructor picks the remote method name and a
 * JSON-array parameter. getEntity then puts the stored login, password, params and method into a
 * form body, and getHeaders supplies a fixed Basic Authorization header. parseResponse turns a
 * short numeric reply into a failure code and anything else into success with the raw body.
 */
package app.http.request;

import android.content.Context;
import android.text.TextUtils;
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
import org.json.JSONArray;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class BlockHttpAction implements IHttpAction {

	public String method;
	public String params;

	/**
	 * An empty or null address selects getBlock with no params, whatever addRemove is; otherwise
	 * true adds and false deletes, e.g. address "123" with false gives delBlock and params
	 * ["123"].
	 */
	public BlockHttpAction(boolean addRemove, String address) {
		if (TextUtils.isEmpty(address)) {
			method = "getBlock";
			params = null;
		} else if(addRemove) {
			method = "setBlock";
			List<String> addresses = new ArrayList<String>();
			addresses.add(address);
			JSONArray jsonArray = new JSONArray(addresses);
			params = jsonArray.toString();
		} else {
			method = "delBlock";
			List<String> addresses = new ArrayList<String>();
			addresses.add(address);
			JSONArray jsonArray = new JSONArray(addresses);
			params = jsonArray.toString();
		}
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
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		try {
			SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
			String fullUsername = settings.getUserName();
			params.add(new BasicNameValuePair("l", fullUsername));
			String password = settings.getPassword();
			params.add(new BasicNameValuePair("p", password));
			// params is null only for getBlock, so that request carries just l, p and method.
			if (this.params != null) {
				params.add(new BasicNameValuePair("params", this.params));
			}
			params.add(new BasicNameValuePair("method", method));
			return new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			Log.e("BlockHttpAction", "", e);
		}
		return null;
	}

	@Override
	public HttpActionResponse parseResponse(String responseStr, Map<String, String> map) {
		// Short non-"200" bodies are treated as error codes
		if (!"200".equals(responseStr) && responseStr.length() <= 3) {
			try {
				// E.g. "404" yields FAIL with code 404 and "abc" yields FAIL 999, while a body of
				// exactly "200" or longer than three characters is returned as OK.
				int code = Integer.parseInt(responseStr);
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, code);
			} catch (NumberFormatException e) {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
		return new HttpActionResponse(HttpActionResponse.Status.OK, responseStr);
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		String authHeaderValue = "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP);
		headers.put("Authorization", authHeaderValue);
		return headers;
	}

}

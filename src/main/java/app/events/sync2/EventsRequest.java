/*
 * Base HTTP action for the events endpoint. Each command is POSTed as a UTF-8 form to /ch.ashx on
 * the app's server. The request uses basic authentication built from the stored user name and
 * password.
 */
package app.events.sync2;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class EventsRequest implements IHttpAction
{
	public final JSONObject params;
	public final String command;

	public EventsRequest(String command, JSONObject params)
	{
		this.command = command;
		this.params = params;
	}

	@Override
	public String getUrl()
	{
		return VippieApplication.getAppState().buildUrl("/ch.ashx");
	}

	@Override
	public HttpMethod getHttpMethod()
	{
		 return HttpMethod.POST;
	}
	
    @Override
    public HttpActionResponse parseResponse(final String responseString, final Map<String, String> headers)
    {
    	// Examples: 200 gives OK with no strings. A body longer than three characters gives OK
    	// carrying the body. Any other body, such as ERR, gives FAIL.
    	if ("200".equals(responseString)) {
    		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{});
    	} if (responseString.length() > 3) {
            return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{responseString});
		}
    	return new HttpActionResponse(HttpActionResponse.Status.FAIL, new String[]{responseString});
    }

    @Override
    public StringEntity getEntity()
    {
    	// Returned as null only if UTF-8 were unsupported, which the Java platform requires every
    	// runtime to support.
    	UrlEncodedFormEntity entity = null;

    	try {
    		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
    		// cm carries the command name, and pm, when params is set, carries its JSON text.
    		urlParameters.add(new BasicNameValuePair("cm", command));
    		if(params != null){
    			urlParameters.add(new BasicNameValuePair("pm", params.toString()));
    		}
    		entity = new UrlEncodedFormEntity(urlParameters, "UTF-8");
    	}
    	catch(UnsupportedEncodingException e) {

    	}

    	return entity;
    }

	@Override
	public Map<String, String> getHeaders(Context context)
	{
		Map<String, String> headers = new HashMap<String, String>();
		SettingsManagerImpl prefsSettingsManager = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		String username = prefsSettingsManager.getUserName();
		String password = prefsSettingsManager.getPassword();
		// Example: user name u and password p give Authorization: Basic followed by the Base64 of
		// u:p, with no line breaks.
		String superCredentials = String.format("%s:%s", username, password);

		headers.put("Authorization", "Basic " + Base64.encodeToString(superCredentials.getBytes(), Base64.NO_WRAP));
		return headers;
	}
}

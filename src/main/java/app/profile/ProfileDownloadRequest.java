/*
 * HTTP action that POSTs credentials to the profile endpoint and accepts any body longer than
 * three characters as the profile text. Credentials come from the constructor or, when the login
 * is empty, from settings at the time the body is built. ProfileFetchTask consumes the result, and
 * ProfileUploadRequest reuses this method and these headers.
 */
package app.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

public class ProfileDownloadRequest  implements
		IHttpAction
{

	public final String login;
	public final String password;
	public String clientId;
	

	public ProfileDownloadRequest(String login, String password)
	{
		this.login = login;
		this.password = password;
	}
	
	/**
	 * Reads the stored credentials now. If that user name is empty, getEntity reads settings again
	 * when it builds the body.
	 */
	public ProfileDownloadRequest(String clientId)
	{
		SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication
				.getSettingsProvider();
		this.login = sm.getUserName();
		this.password = sm.getPassword();
		this.clientId = clientId;
	}

	@Override
	public String getUrl()
	{
		return VippieApplication.getAppState().buildUrl("/profile.ashx");
	}

	@Override
	public HttpMethod getHttpMethod()
	{
		return HttpMethod.POST;
	}

	@Override
	public HttpActionResponse parseResponse(String responseText,
			Map<String, String> responseHeader)
	{
		// Three characters or fewer fails: for example, "200" has length 3 and gives FAIL. On OK,
		// the text is the only element of a String array, which ProfileFetchTask reads as
		// getData()[0].
		if (responseText.length() > 3)
		{
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { responseText });
		}
		return new HttpActionResponse(HttpActionResponse.Status.FAIL,
				"Get user profile failed.");
	}

	@Override
	public StringEntity getEntity()
	{
		List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);

		// True whenever the login is null, as with ProfileUploadRequest and with loadProfile.
		if (TextUtils.isEmpty(login))
		{
				SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication
						.getSettingsProvider();
				postParams.add(new BasicNameValuePair("l",
						settings.getUserName()));
				postParams.add(new BasicNameValuePair("p",
						settings.getPassword()));
		} else
		{
			postParams.add(new BasicNameValuePair("l", login));
			postParams.add(new BasicNameValuePair("p", password));
		}

		if (!TextUtils.isEmpty(clientId))
		{
			// The client id is sent only when it is set and not empty.
			postParams.add(new BasicNameValuePair("cl", clientId));
		}

		try
		{
			// If UTF-8 is reported as unsupported, the error is logged and null is returned in
			// place of a body.
			return new UrlEncodedFormEntity(postParams, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e)
		{
			Log.e("MyProfileDownloadAction", "Cannot create Entity", e);
			return null;
		}
	}

	@Override
	public Map<String, String> getHeaders(Context applicationContext)
	{
		Map<String, String> headers = new HashMap<>();
		// Basic authorization from a fixed user:password string. NO_WRAP keeps the Base64 text on
		// one line, as a header value requires.
		headers.put("Authorization", "Basic "
				+ Base64.encodeToString("API_USER:API_PASSWORD".getBytes(),
						Base64.NO_WRAP));
		return headers;
	}

}

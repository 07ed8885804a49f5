/*
 * Posts an activation code to the "/aa.ashx" endpoint on its own thread and hands the reply body
 * to LoginFragment.handleSearchResponse. A failed request is only logged, so the handler then
 * receives null instead of a body.
 */
package app.registration.listeners;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.http.request.FastPostHttp;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.registration.id.LoginFragment;

public class ActivateAccountThread extends Thread {

	public final LoginFragment fragment;
	public final String activationCode;

	public ActivateAccountThread(LoginFragment fragment, String activationCode){
		this.fragment = fragment;
		this.activationCode = activationCode;
	}

	@Override
	public void run() {
		List<NameValuePair> parms = new ArrayList<NameValuePair>(2);
		parms.add(new BasicNameValuePair("ac", activationCode));

		FastPostHttp httpClient = new FastPostHttp();
		// Starts as null, so handleSearchResponse must cope with null when the post throws.
		String response = null;
		try {
			// Runs on this worker thread because the HTTP post blocks.
			response = httpClient.postForResponse(parms, VippieApplication.getAppState().buildUrl("/aa.ashx"), null).body;
		} catch (Exception e) {
			Logger.ErrorLogger.error("Error during activating account ", e);
		}
		// Called whether or not the request succeeded.
		LoginFragment.handleSearchResponse(fragment, response);
		Logger.ErrorLogger.debug("Response: " + response);
	}
}

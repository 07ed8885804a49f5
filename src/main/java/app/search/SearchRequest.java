/*
 * Background thread that posts one key/value pair to the server's search endpoint and hands the
 * raw response body back to its UserSearch. The key is the query type and the value the query
 * text. handleResponse, and with it the search callbacks, run on this worker thread rather than
 * the UI thread.
 */
package app.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.http.request.FastPostHttp;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

public class SearchRequest extends Thread {
	private final String key;
	private final String value;
	final UserSearch outer;

	public SearchRequest(UserSearch outer, String key, String value) {
		this.outer = outer;
		this.key = key;
		this.value = value;
	}

	@Override
	public void run() {
		String responseStr = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(key, value));
		FastPostHttp fastPostHttp = new FastPostHttp();
		try {
			String requestUrl = VippieApplication.getAppState().buildUrl("/search.ashx");
			// The response text is the body field of the post result; any exception here leaves
			// responseStr null.
			responseStr = fastPostHttp.postForResponse(nameValuePairs, requestUrl, null).body;
		}
		catch (Exception e) {
			Logger.ErrorLogger.error("Error deactivating account ", e);
		}
		// Called even when the post failed, in which case the response passed on is still null.
		outer.handleResponse(key, responseStr);
		Logger.ErrorLogger.debug("Response: \n" + responseStr);
	}
}

/*
 * Posts a phone number for recommendation on a worker thread. recommendPhone builds the parameters
 * 't'='pn' and 'v'=number and starts RecommendSetThread, which calls postRecommendation and then
 * handleSetResponse.
 */
package app.recommend;

import common.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

import app.http.request.AuthFastPostHttp;
import app.http.request.FastPostHttp;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

// sends a phone number to the recommendation server
public class RecommendProvider {
	
	public void recommendPhone(String number) {
		// Only numbers of 7 to 15 characters inclusive are sent; a 16-character string, for
		// example, is dropped with no request and no log.
		if(number.length() >= 7 && number.length() <= 15) {
			ArrayList params = new ArrayList(2);
			
			params.add(new BasicNameValuePair("t", "pn"));
			params.add(new BasicNameValuePair("v", number));
			
			RecommendSetThread thread = new RecommendSetThread(this, params, number);
			thread.start();
		}
	}

	public final void handleSetResponse(String body, String number) {
		Logger.ErrorLogger.info("RecomendationProvider set response: " + body);

		// Longer replies are only checked to see whether they parse as a JSON object. Replies of
		// three characters or fewer are read as an integer code and always end in the error log.
		if (body.length() > 3) {
			try {
				new JSONObject(body);
			} catch (JSONException e) {
				Logger.ErrorLogger.error("Problem parsing recomenderSet response: ", e);
			}
		} else {
			try {
				int commitBatchError = Integer.parseInt(body);

				if (commitBatchError == 426) {
					throw new NullPointerException();
				} else {
					throw new NullPointerException();
				}
			} catch (Exception e) {
				Logger.ErrorLogger.error("RecomendationProvider: recomender set, p[roblem parsing response", e);
			}
		}
	}
	
	public final String postRecommendation(List<NameValuePair> params) {
		// Stays empty when params is null or when the post throws.
		String body = "";

		if (params != null) {
			FastPostHttp http = new AuthFastPostHttp();
			try {
				body = http.postForResponse(params, VippieApplication.getAppState().buildUrl("/reco.ashx"), null).body;

				Logger.ErrorLogger.info("response: " + body);
			} catch (Exception ex) {
				Logger.ErrorLogger.info(ex);
			}
		}

		return body;

	}
}

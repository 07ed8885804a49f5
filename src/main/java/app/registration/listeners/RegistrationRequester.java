/*
 * Sends id-based register and login requests to the server on fresh background threads and turns
 * each reply into LoginCallback calls. Register replies are numeric codes. A login reply longer
 * than three characters is read as JSON credentials and loaded into a profile; shorter replies are
 * error codes. An empty reply or a failed request becomes "001", which parses to 1 and is reported
 * as a connection error. Every result path through handleRegisterResponse, handleLoginCode and
 * handleLoginResponse ends with callback.onEnd.
 */
package app.registration.listeners;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.request.FastPostHttp;
import app.profile.PreferencesProfile;
import app.profile.Profile;
import app.profile.ProfileRepository;
import app.contacts.StringUtil;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.registration.number.RegistrationNumber;

public class RegistrationRequester {

	/**
	 * All results, including onStart and onEnd, go to this callback from the worker threads.
	 */
	public LoginCallback callback;
	/**
	 * Read when each register request is sent, so a change affects only requests started
	 * afterwards.
	 */
	public String registerPath = "/register.ashx";

	public RegistrationRequester(Context context, LoginCallback callback) {
		this.callback = callback;
	}

	/**
	 * Handles register response
	 */
	public void handleRegisterResponse(String code, String username, String password, String email) {
		// Stays 0 when the code does not parse (for example "abc"), which falls through to
		// onUnknownError.
		int errorCode = 0;
		try {
			errorCode = Integer.parseInt(code);
			Logger.ErrorLogger.debug("RegistrationActivityId: register response code " + code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (errorCode) {
			// For example, a reply of "409" reports the email as already used, and "001" from
			// getDefaultErrorCode reports a connection error through case 1.
			case 408:
				callback.onUsedVippieId(username);
				break;
			case 409:
				callback.onUsedEmail(email);
				break;
			case 410:
				callback.onWrongEmail(email);
				break;
			case 201:
				callback.onWaitingForActivation(username, password);
				break;
			case 1:
				callback.onConnectionError();
				break;
			default:
				callback.onUnknownError();
		}
		// Sent after every outcome, including unknown codes.
		callback.onEnd();
	}

	/**
	 * Registers with id.
	 */
	public void registerById(final String username, final String password, final String email) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> parms = buildRegisterParams(username, password, email);

				Logger.ErrorLogger.debug("RegistrationHandler: id registration");

				// Reported before the request is sent, on the worker thread.
				callback.onStart();

				FastPostHttp httpClient = new FastPostHttp();
				String response;
				try {
					response = httpClient.postForResponse(parms,
							VippieApplication.getAppState().buildUrl(registerPath), null).body;
					if (StringUtil.isEmptyString(response)) {
						// An empty body is handled the same as a failed request.
						response = getDefaultErrorCode();
					}
				} catch (Exception e) {
					Logger.ErrorLogger.error("Error sending registration by id request ", e);

					response = getDefaultErrorCode();
				}
				handleRegisterResponse(response, username, password, email);
			}

		}.start();
	}

	/**
	 * Logins with id.
	 */
	public void loginById(final Context context, final String username, final String password, final RegistrationNumber registrationNumber) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> parms = buildLoginParams(username, password);
				Logger.ErrorLogger.debug("RegistrationHandler: id login");

				callback.onStart();

				FastPostHttp httpClient = new FastPostHttp();

				String response;
				try {
					response = httpClient.postForResponse(parms,
							VippieApplication.getAppState().buildUrl("/authorize.ashx"), null).body;
					if (StringUtil.isEmptyString(response)) {
						response = getDefaultErrorCode();
					}

				} catch (Exception e) {
					Logger.ErrorLogger.error("Error sending login by id request ", e);
					response = getDefaultErrorCode();
				}
				// Replies of three characters or fewer are treated as error codes; for example,
				// "445" goes to handleLoginCode (not activated), and a JSON body such as
				// {"ext":...} goes to handleLoginResponse. The "001" default has length 3, so it
				// too is handled as a code.
				if (response.length() > 3) {
					handleLoginResponse(context, response, password, registrationNumber);
				} else {
					handleLoginCode(response);
				}
			}

		}.start();
	}

	// Code used when the server gives no answer or the request fails
	public final String getDefaultErrorCode() {
		// Three characters, so loginById routes it to handleLoginCode, where it parses to 1.
		return new String("001");
	}

	/**
	 * "os" is always "and" and "code" is always "-3"; only the username, password and email
	 * change.
	 */
	public List<NameValuePair> buildRegisterParams(final String username, final String password, final String email) {
		List<NameValuePair> parms = new ArrayList<>(5);
		parms.add(new BasicNameValuePair("os", "and"));
		parms.add(new BasicNameValuePair("un", username));
		parms.add(new BasicNameValuePair("up", password));
		parms.add(new BasicNameValuePair("em", email));
		parms.add(new BasicNameValuePair("code", "-3"));
		return parms;
	}


	/**
	 * Reads "ext", "l" and "p" from a JSON login reply. If both "l" and "p" are non-empty, it
	 * loads a profile with those credentials and reports the account through LoginResultCallback;
	 * if either is empty, it reports a wrong user or password. onEnd is sent after this returns,
	 * whichever branch ran.
	 */
	public void handleLoginResponse(Context context, String response, String password, RegistrationNumber registrationNumber) {
		try {
			JSONObject jsonObject = new JSONObject(response);

			// A missing key throws JSONException, which is logged and reported as an unknown
			// error before onEnd.
			String extension = jsonObject.getString("ext");
			String vpUser = jsonObject.getString("l");
			String vpPassword = jsonObject.getString("p");

			if (!"".equals(vpUser) && !"".equals(vpPassword)) {
				ProfileRepository.loadProfileWithCredentials(context, vpUser, vpPassword,
						new LoginResultCallback(vpUser, vpPassword, registrationNumber, extension, password), true);
			} else {
				callback.onWrongUserPass();
			}
		} catch (JSONException e) {
			Logger.ErrorLogger.debug(
					new StringBuilder("Registration Activity login id: error or not a JsonObject ").append(response).toString(),
					e);
			callback.onUnknownError();
		}
		callback.onEnd();
	}

	/**
	 * Forwards a loaded profile to callback.onAccount, adding the profile's phone to the server
	 * credentials and values captured in handleLoginResponse.
	 */
	public class LoginResultCallback implements ProfileRepository.ProfileCallback {

		public final String vpUser;
		public final String vpPassword;
		public RegistrationNumber registrationNumber;
		public final String code;
		public final String extra;

		public LoginResultCallback(String vpUser, String vpPassword, RegistrationNumber registrationNumber, String code, String extra) {
			this.code = code;
			this.vpUser = vpUser;
			this.vpPassword = vpPassword;
			this.registrationNumber = registrationNumber;
			this.extra = extra;
		}

		@Override
		public void onSuccess(Profile profile) {
			// Assumes the repository returns a PreferencesProfile; any other type would fail this
			// cast.
			String userPhoneNumber = ((PreferencesProfile) profile).getPhone();
			callback.onAccount(vpUser, vpPassword, userPhoneNumber, registrationNumber, code, extra);
		}

		@Override
		public void onFailure() {

		}
	}

	public void handleLoginCode(String code) {
		// As in handleRegisterResponse, a code that fails to parse stays 0 and is reported as an
		// unknown error.
		int errorCode = 0;
		try {
			errorCode = Integer.parseInt(code);
			Logger.ErrorLogger.debug("RegistrationActivityId: register response code " + code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (errorCode) {
			case 1:
				callback.onConnectionError();
				break;
			// 400 and 406 both mean a wrong user or password.
			case 400:
			case 406:
				callback.onWrongUserPass();
				break;
			case 445:
				callback.onNotActivated();
				break;
			case 451:
				callback.onTooManyDevices();
				break;
			default:
				callback.onUnknownError();
		}
		callback.onEnd();
	}

	/**
	 * Login sends only the username and password, under the same keys that registration uses.
	 */
	public List<NameValuePair> buildLoginParams(String username, String password) {
		List<NameValuePair> parms = new ArrayList<>(2);
		parms.add(new BasicNameValuePair("un", username));
		parms.add(new BasicNameValuePair("up", password));
		return parms;
	}
}

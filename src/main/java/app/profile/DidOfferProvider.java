/*
 * Runs password-related requests against the server's /scp.ashx endpoint, each on its own
 * background thread, and reports the outcome through the listener given at construction. Every
 * worker thread takes the same path: ask the listener to show progress, post the parameters
 * through `sendRequest`, and compare the plain-text reply with known status codes. It then posts a
 * matching Runnable to the activity's UI thread, or reports an unknown or communication error, and
 * finally dismisses progress. The listener is cast to `PasswordUiUpdater` throughout, so it must
 * be one.
 */
package app.profile;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.http.request.AuthFastPostHttp;

import common.util.log.Logger;

import unique.packagename.VippieApplication;

public class DidOfferProvider {

    /**
     * Set once in the constructor and read from the worker threads; it must be a
     * `PasswordUiUpdater`, since every request casts it.
     */
    public ProfileListener callback;

    public DidOfferProvider(ProfileListener loadingCallback) {
        callback = loadingCallback;  
    }
    
    /**
     * Blocks on the network, so it is only called from the worker threads below. It returns the
     * raw response body, which callers compare with status strings such as "200"; a null parameter
     * list is handed straight to the HTTP helper.
     */
    public String sendRequest(final ArrayList<NameValuePair> parameters) {
        AuthFastPostHttp rh = new AuthFastPostHttp();
        String response = rh.postForResponse(parameters,
                VippieApplication.getAppState()
                .buildUrl("/scp.ashx"), null).body;
        Logger.ErrorLogger.debug("UsserPasswordManager response: " + response);
        return response;
    }
    
    public void loadDidNumbers() {
        // A new thread is started per call, so two quick calls run concurrently and their progress
        // and result updates may interleave.
        new Thread() {
            @Override public void run() {
                ((PasswordUiUpdater) callback).showProgress();
                ArrayList<NameValuePair> parameters = new ArrayList<>(1);
                try {
                    // Sends no parameters; the reply alone decides how `PasswordFieldRunnable`
                    // sets up the password field on the UI thread, and any other reply falls
                    // through to the unknown-error message.
                    String response = sendRequest(null);
                    // 438: no password set yet, 437: a password is already set
                    if ("438".equals(response)) {
                        ((PasswordUiUpdater) callback).activity.runOnUiThread(
                                new PasswordFieldRunnable(((PasswordUiUpdater) callback), /*passwordSet*/ false));
                    } else if ("437".equals(response)) {
                        ((PasswordUiUpdater) callback).activity.runOnUiThread(
                                new PasswordFieldRunnable(((PasswordUiUpdater) callback), /*passwordSet*/ true));
                    } else {
                        ((PasswordUiUpdater) callback).showUnknownError();
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by the request itself, becomes a
                    // communication error message; progress is still dismissed after the try
                    // block.
                    Logger.ErrorLogger.error("DidOfferProvider: error getting numbers array ", e);
                    ((PasswordUiUpdater) callback).showCommunicationError();
                }
                ((PasswordUiUpdater) callback).dismissProgress();
            }
        }.start();
    }
    
    /**
     * Sends the old and new password as "op" and "np". A reply of 200 shows the changed message,
     * 440 the wrong-old-password message and 439 the same-password message; any other body counts
     * as an unknown error.
     */
    public void changePassword(final String oldPass, final String newPass) {
        new Thread() {
            @Override public void run() {
                ((PasswordUiUpdater) callback).showProgress();
                ArrayList<NameValuePair> parameters = new ArrayList<>(2);
                try {
                    parameters.add(new BasicNameValuePair("op", oldPass));
                    parameters.add(new BasicNameValuePair("np", newPass));
                    String response = sendRequest(parameters);
                    if ("200".equals(response)) {
                        ((PasswordUiUpdater) callback).activity.runOnUiThread(
                                new PasswordChangedRunnable(((PasswordUiUpdater) callback)));
                    } else if ("440".equals(response)) {
                        ((PasswordUiUpdater) callback).activity.runOnUiThread(
                                new PasswordWrongOldRunnable(((PasswordUiUpdater) callback)));
                    } else if ("439".equals(response)) {
                        ((PasswordUiUpdater) callback).activity.runOnUiThread(
                                new NewPasswordSameRunnable(((PasswordUiUpdater) callback)));
                    } else {
                        ((PasswordUiUpdater) callback).showUnknownError();
                    }
                } catch (Exception e) {
                    Logger.ErrorLogger.error("DidOfferProvider: error getting numbers array ", e);
                    ((PasswordUiUpdater) callback).showCommunicationError();
                }
                ((PasswordUiUpdater) callback).dismissProgress();
            }
        }.start();
    }
    
    /**
     * Sends the given value under the same "np" key that `changePassword` uses for the new
     * password, with no "op". Only a 200 reply counts as success, which shows the set-success
     * message and switches the field to its password-set state.
     */
    public void changeNumber(final String number) {
        new Thread() {
            @Override public void run() {
                ((PasswordUiUpdater) callback).showProgress();
                ((PasswordUiUpdater) callback).showProgress();
                ArrayList<NameValuePair> parameters = new ArrayList<>(1);
                try {
                    parameters.add(new BasicNameValuePair("np", number));
                    String response = sendRequest(parameters);
                    if ("200".equals(response)) {
                        ((PasswordUiUpdater) callback).activity.runOnUiThread(
                                new PasswordSetSuccessRunnable(((PasswordUiUpdater) callback)));
                    } else {
                        ((PasswordUiUpdater) callback).showUnknownError();
                    }
                } catch (Exception e) {
                    Logger.ErrorLogger.error("DidOfferProvider: error getting numbers array ", e);
                    ((PasswordUiUpdater) callback).showCommunicationError();
                }
                ((PasswordUiUpdater) callback).dismissProgress();
            }
        }.start();
    }
}

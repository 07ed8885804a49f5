/*
 * Performs one SMS-state check for a device by posting its udid to /ds.ashx. The reply's s and c
 * fields are wrapped in a SmsState and handed to the handler's onSmsState. A failed request or an
 * unparsable JSON reply is reported instead as a state with code -1, which makes the handler
 * schedule another poll.
 */
package app.registration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.request.FastPostHttp;
import common.util.log.Logger;
import unique.packagename.VippieApplication;

public class SmsStateChecker {
    /**
     * checkSmsState casts this to RegistrationRequest, so any other RegistrationListener
     * implementation fails with a ClassCastException.
     */
    public RegistrationListener pending;

    public SmsStateChecker(RegistrationListener pending) {
        this.pending = pending;
    }

    /**
     * Blocks on the HTTP call, which is why RegistrationHandler runs it on a thread of its own.
     */
    public void checkSmsState(final String udid) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(1);
        params.add(new BasicNameValuePair("udid", udid));

        // Starting from "" means that after a thrown exception the length check below is skipped,
        // so the failure is reported only once, as -1.
        String responseBody = "";
        FastPostHttp http = new FastPostHttp();
        try {
            responseBody = http.execute(params, null, VippieApplication.getAppState().buildUrl( "/ds.ashx" ), null).body;
        } catch (Exception e) {
            Logger.ErrorLogger.error("Error sending registration set one request ", e);

            SmsState fakeState = new SmsState("error", -1);
            RegistrationRequest request = (RegistrationRequest) pending;
            request.handler.onSmsState(udid, fakeState, request.number);
        }
        // A body of 3 characters or fewer produces no callback, so this check schedules no further
        // poll. A longer body that is not valid JSON is reported as code -1.
        if (responseBody.length() > 3) {
            try {// ok, got server answer
                JSONObject state = new JSONObject(responseBody);
                String receivedState = state.getString("s");
                // The c field arrives as a string and is parsed into the int code that onSmsState
                // switches on.
                int code = Integer.parseInt(state.getString("c"));
                RegistrationRequest request = (RegistrationRequest) pending;
                request.handler.onSmsState(udid, new SmsState(receivedState, code), request.number);
            } catch (JSONException e) {
                Logger.ErrorLogger.debug( "RegistrationSmsStateCheck: error or not a JsonObject " + responseBody);
                e.printStackTrace();
                SmsState fakeState = new SmsState("error", -1);
                RegistrationRequest request = (RegistrationRequest) pending;
                request.handler.onSmsState(udid, fakeState, request.number);
            }
        }
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing SmsStateChecker. The
     * code field drives the onSmsState switch, and state is used only in logging.
     */
    public class SmsState {
        public int code;
        public String state;

        public SmsState(String state, int code) {
            this.code = code;
            this.state = state;
        }

        @Override
        public String toString() {
            return "registration state: " + this.code + " " + this.state;
        }
    }
}

/*
 * Sends the first registration request on its own thread and passes the reply to
 * handleStepOneResponse. useSpn chooses between an AuthFastPostHttp post to /spn.ashx and a plain
 * post to /register.ashx. An empty body or a thrown exception is replaced by the handler's "001",
 * which is reported as a connection error.
 */
package app.registration;

import java.util.List;

import org.apache.http.NameValuePair;

import app.http.request.AuthFastPostHttp;
import app.http.request.FastPostHttp;
import app.contacts.StringUtil;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.registration.number.RegistrationNumber;

public class StepOneThread extends Thread {
    public final RegistrationHandler handler;
    public final RegistrationNumber number;
    /**
     * Sent as the code request parameter. startRegistration fills it with its pendingToken.
     */
    public final String code;
    public final boolean useSpn;
    /**
     * Not sent to the server. It is forwarded as the token argument of handleStepOneResponse and
     * from there as fname.
     */
    public final String callbackToken;

    public StepOneThread(RegistrationHandler handler, RegistrationNumber number, String code, boolean useSpn, String callbackToken) {
        this.handler = handler;
        this.number = number;
        this.code = code;
        this.useSpn = useSpn;
        this.callbackToken = callbackToken;
    }

    @Override
    public void run()
    {
        // The udid is read from the handler when the thread runs, so init must already have set
        // it.
        List<NameValuePair> params = handler.buildStepOneParams(number, handler.udid, code);
        String registerServiceURL = null;
        String result = "";
        FastPostHttp registerHttpRequest = null;

        Logger.ErrorLogger.debug("RegistrationHandler: step 1" + params.toString());
        if (useSpn) {
            registerHttpRequest = new AuthFastPostHttp();
            registerServiceURL = VippieApplication.getAppState().buildUrl("/spn.ashx");
        } else {
            registerHttpRequest = new FastPostHttp();
            registerServiceURL = VippieApplication.getAppState().buildUrl("/register.ashx");
        }

        try {
            result = registerHttpRequest.execute(params, null, registerServiceURL, null).body;
            if (StringUtil.isEmptyString(result)) {
                result = handler.defaultErrorCode();
            }
        } catch (Exception e) {
            Logger.ErrorLogger.error("Error sending registration set one request ", e);
            result = handler.defaultErrorCode();
        }
        // Runs on this thread, so every listener callback it triggers arrives off the caller's
        // thread.
        handler.handleStepOneResponse(number, result, callbackToken);
    }
}

/*
 * Generates a random 13-character password and sends it, with the number and code, as the second
 * registration request on its own thread. The reply picks one of three handler paths. A body of
 * seven or more characters is taken as a login. A trimmed "200" loads the stored credentials from
 * the settings. Anything shorter is read as a numeric status by handleStepTwoResponse. An empty
 * body or a thrown exception becomes "001" and ends as a connection error.
 */
package app.registration;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;

import app.http.request.AuthFastPostHttp;
import app.http.request.FastPostHttp;
import app.contacts.StringUtil;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.registration.number.RegistrationNumber;

public class StepTwoThread extends Thread {
    public final RegistrationHandler handler;
    public final RegistrationNumber number;
    public final String code;
    public final boolean useSpn;
    public final String callbackToken;

    public StepTwoThread(RegistrationHandler handler, RegistrationNumber number, String code, boolean useSpn, String callbackToken) {
        this.handler = handler;
        this.number = number;
        this.code = code;
        this.useSpn = useSpn;
        this.callbackToken = callbackToken;
    }

    @Override
    public void run() {
        String pass = "";
        boolean validPassword = false;
        int counter = 0;
        // Draws whole passwords until one contains an upper-case letter, a lower-case letter and a
        // digit. counter records how many draws that took.
        do {
            pass = "";
            int maxPassLength = 13;
            String letters = "abcdefghijklmnopqrstuwxyz";
            String digits = "12345678901234567890";
            // The pool holds 70 characters. The digit string lists each digit twice, so 20 of the
            // 70 slots are digits.
            String allowed_signs = letters + digits + letters.toUpperCase();
            // Each draw uses SecureRandom, with indexes taken uniformly over the pool.
            Random rand = new SecureRandom();

            for (int character = 0; character < maxPassLength; character++) {
                int index = rand.nextInt(allowed_signs.length());
                pass += allowed_signs.charAt(index);
            }
            counter++;
            // the password needs an upper-case letter, a lower-case letter and a digit
            boolean hasUpper = false, hasLower = false, hasDigit = false;
            for (char c : pass.toCharArray()) {
                if (Character.isUpperCase(c)) {
                    hasUpper = true;
                }
                if (Character.isLowerCase(c)) {
                    hasLower = true;
                }
                if (Character.isDigit(c)) {
                    hasDigit = true;
                }
            }
            validPassword = hasUpper && hasLower && hasDigit;
        }
        while (!(validPassword));

        // Writes the number of draws to standard output, not to the app's logger.
        System.out.println("pass generation count " + counter);

        List<NameValuePair> params = handler.buildStepTwoParams(pass, handler.udid, number, code);
        String registerServiceURL = null;
        String result = null;
        FastPostHttp registerHttpRequest = null;

        // Replaces the password's text with *** before logging, so the parameter list can be
        // logged without revealing it.
        Logger.ErrorLogger.debug("RegistrationHandler step 2: " + params.toString().replace(pass, "***"));
        if (useSpn) {
            registerHttpRequest = new AuthFastPostHttp();
            registerServiceURL = VippieApplication.getAppState().buildUrl("/spn.ashx");
        } else {
            registerHttpRequest = new FastPostHttp();
            registerServiceURL = VippieApplication.getAppState().buildUrl("/register.ashx");
        }
        try {
            result = registerHttpRequest.postForResponse(params, registerServiceURL, null).body;
            Logger.ErrorLogger.debug("response: " + result);
            if (StringUtil.isEmptyString(result)) {
                result = handler.defaultErrorCode();
            }
        } catch (Exception e) {
            Logger.ErrorLogger.error("Error sending registration set one request ", e);
            // "001" has only three characters, so it reaches handleStepTwoResponse and is reported
            // as a connection error.
            result = handler.defaultErrorCode();
        }
        // Any body of seven or more characters is passed on as the login, whatever its content,
        // together with the generated password, an empty code and callbackToken as fname.
        if (result.length() >= 7) {
            handler.validateAndSubmitLogin(pass, result, number, "", callbackToken);
        } else if ("200".equals(result.trim())) {
            // In this branch the password just generated is not used; the credentials come from
            // the settings instead.
            handler.startLoginFromSettings(number, callbackToken);
        } else {
            handler.handleStepTwoResponse(result);
        }
    }
}

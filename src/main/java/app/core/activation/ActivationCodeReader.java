/*
 * Reads the newest inbox SMS whose body contains CODE_TEXT and returns the digits that follow it.
 * It returns null when no such message exists or the pattern finds no digits.
 */
package app.core.activation;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import common.util.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationCodeReader {
    /**
     * The text the activation SMS puts before the code; every reader of the SMS looks for it.
     */
    public static final String CODE_TEXT = "Your Fonora code is:";

    /**
     * Group 1 holds the run of digits after CODE_TEXT and one space. For the body "Your ... code
     * is: 4821 thanks", group 1 is "4821". The outer .* parts let find match the text anywhere in
     * the body.
     */
    public static final Pattern CODE_PATTERN = Pattern.compile(
            String.format(".*%s ([0-9]+).*",
                    CODE_TEXT));

    /**
     * Queries the SMS inbox content provider for bodies containing the code text, newest first by
     * date, and looks only at the first row. Older matching messages are never examined, so the
     * most recent code wins.
     */
    public String readActivationCode(Activity activity) {
        Logger.ErrorLogger.info("readActivationCodeFromInbox");
        String[] projection = new String[] {"body"};
        String selection = "body like '%Your Fonora code is:%'";
        Cursor cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"), projection, selection, null, "date desc");
        if(cursor != null && cursor.moveToFirst()) {
            String smsBody = cursor.getString(0);
            Matcher matcher =CODE_PATTERN.matcher(smsBody);
            if( matcher.find() && matcher.groupCount() == 1 ) {
                String code = matcher.group(1);
                Logger.ErrorLogger.info("Found the pattern in SMS");
                return code;
            }
            Logger.ErrorLogger.info(String.format("Not found the pattern in SMS, whole body: %s, groups: %s", smsBody, matcher.groupCount()));
        } else  {
            Logger.ErrorLogger.error(String.format("Not found SMS with activation code for contact: %s", "Fonora"));
        }
        return null;
    }
}

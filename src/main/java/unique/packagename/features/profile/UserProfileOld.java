package unique.packagename.features.profile;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Birthday rules of the profile: the server and the date picker write "yyyy-MM-dd" dates, and
 * 1900-01-01 stands for "no birthday".
 */
public class UserProfileOld {

    /**
     * The "sp" (share phone) value sent when the phone number is not shared.
     */
    public static final int SHARE_PHONE_DISABLED = 0;

    public static final String EMPTY_DATE = "1900-01-01";

    /**
     * Parses "yyyy-MM-dd" (one-digit months and days are accepted; a time part after the date is
     * ignored). An empty value or the server's "NULL" gives the empty date.
     */
    public static Date parseBirthday(String text) throws ParseException {
        if (TextUtils.isEmpty(text) || "NULL".equals(text)) {
            text = EMPTY_DATE;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * A date is empty when missing, when it is 1900-01-01, or when it is 0 (the profile store's
     * value for a birthday never stored).
     */
    public static boolean isEmptyDate(Date date) {
        return date == null || date.getTime() == 0
                || EMPTY_DATE.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
    }
}

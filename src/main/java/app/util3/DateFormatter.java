/*
 * Wraps one SimpleDateFormat, built with a US locale, for a pattern chosen by the caller.
 */
package app.util3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    public final SimpleDateFormat format;

    public DateFormatter(String aFormatPattern) {
        format = new SimpleDateFormat(aFormatPattern, Locale.US);
    }

    /**
     * Synchronized because SimpleDateFormat keeps state while it formats or parses, so one
     * instance cannot serve concurrent callers.
     */
    public synchronized String format(Date aDate) {
        return format.format(aDate);
    }

    public synchronized Date parse(String aDateStr) throws ParseException {
        return format.parse(aDateStr);
    }

    public void setTimeZone(TimeZone aTimezone) {
        format.setTimeZone(aTimezone);
    }
}

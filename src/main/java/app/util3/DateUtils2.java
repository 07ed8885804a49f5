package app.util3;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import app.util.StringBuilders;

import com.netlive.pbx.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Utility functions calendar / data formatting operations.
 */
public class DateUtils2 {

    /**
     * 86,400,000 ms. The week value is 604,800,000.
     */
    public static long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    public static double MILLIS_PER_WEEK = 7 * MILLIS_PER_DAY;

    /**
     * Each pair holds a regex for the whole input and the format pattern used to parse it.
     * parseDate tries the pairs in the order declared here.
     */
    public static final String[] ISO_PATTERNS = new String[] {
            "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "yyyy-MM-dd HH:mm:ss"
    };
    public static final String[] SHORT_YEAR_PATTERNS = new String[] {
            "\\d{2}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "yy-MM-dd HH:mm:ss"
    };
    public static final String[] US_PATTERNS = new String[] {
            "\\d{2}/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\w{2}", "MM/dd/yyyy hh:mm:ss a"
    };
    public static final String[] RFC822_PATTERNS = new String[] {
            "\\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d \\w{3}",
            "EEE, dd MMM yyyy HH:mm:ss zzz"
    };

    /**
     * Returns the locale.
     * @return
     */
    public static Locale getLocale(final Context context) {
        final Locale local = context.getResources().getConfiguration().locale;
        // Every formatter below takes its locale from this return value, the process default.
        return Locale.getDefault();
    }

    /**
     * Concatenates two Strings joining with ,.
     * @param firstStr
     * @param secondStr
     * @return
     */
    public static String join(final String firstStr, final String secondStr) {
        return StringBuilders.concat(firstStr, ", ", secondStr);
    }

    /**
     * Formats date to human readable string.
     * @param date
     * @return
     */
    public static String formatDate(final Context context, final Date date) {
        // MEDIUM date style. Any failure falls back to describeDate.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale(context));
        try {
            return df.format(date);
        } catch (final Throwable t) {
            return describeDate(date);
        }
    }

    /**
     * Formats date to human readable string.
     * @param date
     * @return
     */
    public static String formatTime(final Context context, final Date date) {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, getLocale(context));
        // Short time style, shown in the device's default zone.
        df.setTimeZone(TimeZone.getDefault());
        try {
            return df.format(date);
        } catch (final Throwable t) {
            return describeDate(date);
        }
    }

    /**
     * Formats date to human readable string.
     * @param date
     * @return
     */
    public static String formatDateTimeRelative(final Context context, final Date date) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, getLocale(context));
        String ret = "date";
        if (isToday(date)) {
            ret = context.getResources().getString(R.string.date_today);
        } else {
            try {
                ret = df.format(date);
            } catch (final Throwable t) {
                describeDate(date);
            }
        }
        final String time = formatTime(context, date);
        // Today shows only the time. Other days show the short date, a space, then the time.
        if (!isToday(date)) {
            ret = String.format("%s %s", ret, time);
        } else {
            ret = time;
        }
        return ret;
    }

    /**
     * Returns false for null. Otherwise compares calendar days against the current moment.
     */
    public static boolean isToday(final Date date) {
        final Date now = Calendar.getInstance().getTime();
        if (date == null || now == null) {
            return false;
        }
        return isSameDay(date, now);
    }

    /**
     * Attempts to parse the string value into Date object.
     * @param dateStr
     * @return
     */
    public static Date parseDate(final String dateStr) throws ParseException {
        // Input must match a regex in full. Every format, including the one ending in a zone name,
        // is parsed with UTC as the zone. Input that fits no shape throws ParseException with
        // offset 0. Null input throws NullPointerException.
        Date ret;
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        if (Pattern.compile(ISO_PATTERNS[0]).matcher(dateStr).matches()) {
            // parse iso date
            ret = parseWithPatternAndZone(dateStr, ISO_PATTERNS[1], utc);
        } else if (Pattern.compile(SHORT_YEAR_PATTERNS[0]).matcher(dateStr).matches()) {
            // parse iso date with short year
            ret = parseWithPatternAndZone(dateStr, SHORT_YEAR_PATTERNS[1], utc);
        } else if (Pattern.compile(US_PATTERNS[0]).matcher(dateStr).matches()) {
            // parse us-formatted date
            ret = parseWithPatternAndZone(dateStr, US_PATTERNS[1], utc);
        } else if (Pattern.compile(RFC822_PATTERNS[0]).matcher(dateStr).matches()) {
            ret = parseWithPatternAndZone(dateStr, RFC822_PATTERNS[1], utc);
        } else {
            // The message carries the raw input.
            throw new ParseException(StringBuilders.concat("Error parsing date: ", dateStr), 0);
        }
        return ret;
    }

    /**
     * Adds N years to specified date.
     * @param date
     * @param years
     * @return
     */
    public static Date addYears(final Date date, final int years) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    // Checks whether specified date took X days ago
    public static boolean isDaysAgo(final Date date, final int daysAgo) {
        final long current = Calendar.getInstance().getTime().getTime();
        // The long literals keep the product out of int range. For example, 2 days gives
        // 172,800,000 ms back. A negative count moves forward instead.
        final Date target = new Date(current - (daysAgo * 24L * 60 * 60 * 1000L));
        if (date != null) {
            return isSameDay(date, target);
        }
        return false;
    }

    /**
     * Returns the fallback text used when a date cannot be formatted.
     * @param date
     * @return
     */
    public static String describeDate(final Date date) {
        // Always returns "date", whatever the argument.
        String ret = "date";
        if (date != null) {
            date.toString();
        }
        return ret;
    }

    /**
     * Compares year, month and day of month in the default zone of Time.
     */
    public static boolean isTodayMillis(long millis) {
        final Time time = new Time();

        time.set(millis);
        int thenYear = time.year;
        int thenMonth = time.month;
        int thenMonthDay = time.monthDay;

        time.set(System.currentTimeMillis());

        return (thenYear == time.year)
                && (thenMonth == time.month)
                && (thenMonthDay == time.monthDay);
    }

    /**
     * Checks whether two dates belong to same day.
     * @param date
     * @param target
     * @return
     */
    public static boolean isSameDay(final Date date, final Date target) {
        // The Date getters read fields in the default time zone. A null argument throws.
        return date.getYear() == target.getYear() &&
                date.getMonth() == target.getMonth() &&
                date.getDate() == target.getDate();
    }

    /**
     * Formats date and time into String
     * @param date
     * @return
     */
    public static String formatDateAndTime(final Context context, final Date date) {
        return String.format("%s %s", formatDate(context, date), formatTime(context, date));
    }

    public static Date parseWithPattern(final String dateStr, final String pattern) throws ParseException {
        return parseWithPatternAndZone(dateStr, pattern, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Parses the date using the specified pattern and time zone.
     * @param dateStr
     * @param pattern
     * @return
     */
    public static Date parseWithPatternAndZone(
            final String dateStr, final String pattern, final TimeZone zone
    ) throws ParseException {
        final DateFormatter dateFormatter = new DateFormatter(pattern);
        dateFormatter.format.setTimeZone(zone);
        new Date();
        return dateFormatter.parse(dateStr);
    }

    /**
     * Adds N hours to date
     * @param date
     * @param hours
     * @return
     */
    public static Date addHours(final Date date, final int hours) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR, hours);
        return calendar.getTime();
    }

    /**
     * Adds N days to date
     * @param date
     * @param days
     * @return
     */
    public static Date addDays(final Date date, final int days) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding days carries over month and year ends. A negative count goes backwards.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Formats a duration given in milliseconds as minutes and seconds
     * @param millis
     * @return
     */
    public static String formatDuration(final int millis) {
        // Milliseconds are truncated to whole seconds, so 999 gives "00:00" and 125,400 gives
        // "02:05".
        int totalSeconds = (int)((double)millis / 1000d);
        final int hours = totalSeconds / 3600;
        totalSeconds %= 3600;
        final int minutes = hours * 60 + totalSeconds / 60;
        final int seconds = totalSeconds % 60;
        final DecimalFormat df = new DecimalFormat("00");
        return String.format("%s:%s", df.format(minutes), df.format(seconds));
    }

    /**
     * Returns " (mm:ss)" for a positive millisecond string, for example "125000" gives " (02:05)".
     * Null, empty, zero or negative input gives "". Non-numeric input throws
     * NumberFormatException.
     */
    public static String formatDurationSuffix(final String durationStr) {
        int duration = 0;
        if (!TextUtils.isEmpty(durationStr)) {
            duration = Integer.parseInt(durationStr);
        }
        String suffix = "";
        if (duration > 0) {
            suffix = StringBuilders.concat(" (", formatDuration(duration), ")");
        }
        return suffix;
    }

}

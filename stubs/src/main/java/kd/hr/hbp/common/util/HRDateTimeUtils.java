// Stand-in for the platform's HRDateTimeUtils: date formatting, the year of a date, day truncation and day order.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private HRDateTimeUtils() {
    }

    /** A date as text in the pattern; null for no date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /** The start (00:00:00.000) of the day of a date; null for no date. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Whether the day of the first date is after the day of the second; false when either is missing. */
    public static boolean dayAfter(Date date, Date other) {
        return date != null && other != null && truncateDate(date).after(truncateDate(other));
    }

    /** Whether the day of the first date is before the day of the second; false when either is missing. */
    public static boolean dayBefore(Date date, Date other) {
        return date != null && other != null && truncateDate(date).before(truncateDate(other));
    }
}

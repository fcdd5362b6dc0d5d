// Stand-in for the platform's DateUtils: the whole days between two dates.
package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DateUtils {

    private DateUtils() {
    }

    /** Whole days from the earlier to the later of two dates. */
    public static long getIntervalDays(Date one, Date other) {
        return TimeUnit.MILLISECONDS.toDays(Math.abs(one.getTime() - other.getTime()));
    }
}

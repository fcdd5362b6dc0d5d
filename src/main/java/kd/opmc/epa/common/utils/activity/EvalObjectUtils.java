package kd.opmc.epa.common.utils.activity;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Period helpers for the evaluation objects of an activity.
 */
public class EvalObjectUtils {

    private static final int MONTHS_OF_YEAR = 12;

    private EvalObjectUtils() {
    }

    /**
     * For a scheme cycled by month, collects the month cycles an assess object may start and end
     * in to take part in an activity of the given period. Cycles are written as an assess object's
     * startcycle and endcycle are: the year and the month tag, such as "2024M8".
     * <p>
     * leftTag gets every month from the scheme's start (startyear and starttimetag) up to the
     * last month of the period; rightTag gets every month from the first month of the period up
     * to the scheme's end (endyear and endtimetag), and stays empty when the scheme has no end
     * year. The period is a year followed by a tag Y, H1-H2, Q1-Q4 or M1-M12, for example
     * "2024M8" or "2024Q3".
     *
     * @param scheme   scheme with startyear, starttimetag, endyear and endtimetag
     * @param period   period of the activity
     * @param leftTag  receives the allowed start cycles
     * @param rightTag receives the allowed end cycles
     */
    public static void getSchemeMonthPeriodStr(DynamicObject scheme, String period, Set<String> leftTag,
            Set<String> rightTag) {
        int periodYear = Integer.parseInt(period.substring(0, 4));
        int[] periodMonths = getMonthRange(period.substring(4));
        int periodFirst = periodYear * MONTHS_OF_YEAR + periodMonths[0] - 1;
        int periodLast = periodYear * MONTHS_OF_YEAR + periodMonths[1] - 1;

        int schemeStart = getYear(scheme.getDate("startyear")) * MONTHS_OF_YEAR
                + getMonthRange(scheme.getDynamicObject("starttimetag").getString("name"))[0] - 1;
        for (int month = schemeStart; month <= periodLast; month++) {
            leftTag.add(getMonthCycle(month));
        }

        Date endYear = scheme.getDate("endyear");
        if (endYear == null) {
            return;
        }
        int schemeEnd = getYear(endYear) * MONTHS_OF_YEAR
                + getMonthRange(scheme.getDynamicObject("endtimetag").getString("name"))[1] - 1;
        for (int month = periodFirst; month <= schemeEnd; month++) {
            rightTag.add(getMonthCycle(month));
        }
    }

    /**
     * First and last month (1 to 12) covered by a time tag: "Y" is 1-12, "H2" is 7-12, "Q3" is
     * 7-9 and "M8" or "M08" is 8-8.
     */
    private static int[] getMonthRange(String timeTag) {
        char kind = timeTag.charAt(0);
        int number = timeTag.length() > 1 ? Integer.parseInt(timeTag.substring(1)) : 0;
        switch (kind) {
            case 'H':
                return new int[]{number * 6 - 5, number * 6};
            case 'Q':
                return new int[]{number * 3 - 2, number * 3};
            case 'M':
                return new int[]{number, number};
            default:
                return new int[]{1, MONTHS_OF_YEAR};
        }
    }

    private static String getMonthCycle(int monthIndex) {
        return (monthIndex / MONTHS_OF_YEAR) + "M" + (monthIndex % MONTHS_OF_YEAR + 1);
    }

    private static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}

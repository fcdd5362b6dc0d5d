/*
 * Formats the time between two millisecond timestamps as localized minutes and seconds, after
 * truncating both timestamps to whole seconds.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import kd.bos.dataentity.resource.ResManager;

public class TaskInfoHelper {
    static int ss = 1000;                   // 秒
    static int mi = ss * 60;                // 分钟
    static int hh = mi * 60;                // 小时
    static int dd = hh * 24;                // 天

    public static String costTimeIgnoreMs(Long endTime, Long startTime) {
        String endTimeStr = String.valueOf(endTime);
        // Replacing the last three digits with "000" drops the milliseconds. For example, 65400
        // becomes 65000, and 2999 becomes 2000. Each timestamp must have at least three digits.
        String endTimeStr2 = endTimeStr.substring(0, endTimeStr.length() - 3) + "000";
        String startTimeStr = String.valueOf(startTime);
        String startTimeStr2 = startTimeStr.substring(0, startTimeStr.length() - 3) + "000";
        // Both timestamps fall in the same second, so the text for less than one second is
        // returned instead of an empty string.
        if (endTimeStr2.equals(startTimeStr2)) {
            return ResManager.loadKDString("少于1秒",
                    "TaskInfoHelper_0",
                    "opmc-epa-business",
                    new Object[0]);
        }
        return formatTime2(Long.parseLong(endTimeStr2) - Long.parseLong(startTimeStr2));
    }

    /**
     * Hours are folded into minutes, and parts equal to zero are omitted. For example, 3723000 ms
     * gives 62 minutes and 3 seconds, and 60000 ms gives 1 minute with no seconds part.
     */
    private static String formatTime2(Long ms) {
        long minute = ms / mi;
        long second = (ms - minute * mi) / ss;
        StringBuilder sb = new StringBuilder();
        if (minute > 0) {
            sb.append(minute).append(ResManager.loadKDString("分", "TaskInfoHelper_1",
                    "opmc-epa-business",
                    new Object[0]));
        }

        if (second > 0) {
            sb.append(second).append(ResManager.loadKDString("秒", "TaskInfoHelper_2",
                    "opmc-epa-business",
                    new Object[0]));
        }

        return sb.toString();
    }
}

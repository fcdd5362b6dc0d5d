/*
 * Three-digit message codes, kept as strings so a code such as "001" keeps its leading zeros.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public interface IndErrorCode {
    /**
     * "001" is outside the 9xx monitoring range that starts at CODE_900.
     */
    public static final String CODE_001 = "001";
    /**
     * 监控功能，所有msg code定义开头为9
     */
    public static final String CODE_900 = "900";
    /**
     * CODE_900 and CODE_901 share their numbers with the thread-pool timeout messages MSG_CODE_900
     * and MSG_CODE_901 in IndErrorMsg.
     */
    public static final String CODE_901 = "901";
    public static final String CODE_902 = "902";
    public static final String CODE_903 = "903";
    public static final String CODE_904 = "904";
    public static final String CODE_905 = "905";
    public static final String CODE_906 = "906";
    public static final String CODE_907 = "907";
    public static final String CODE_908 = "908";
    public static final String CODE_909 = "909";
    /**
     * "999" is the top of the monitoring range.
     */
    public static final String CODE_999 = "999";
}

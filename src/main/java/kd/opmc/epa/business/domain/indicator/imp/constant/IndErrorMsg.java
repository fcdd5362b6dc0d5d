/*
 * Message texts for the two thread-pool wait timeouts, named after the matching IndErrorCode
 * numbers.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 错误信息提示内容
 */
public interface IndErrorMsg {
    public static final String MSG_CODE_901 = "waiteThreadPoolFinished_timeout.";

    public static final String MSG_CODE_900 = "waiteHasFreePoolThread_timeout.";
}

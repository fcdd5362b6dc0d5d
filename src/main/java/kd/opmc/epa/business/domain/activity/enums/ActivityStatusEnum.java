/*
 * Maps each activity status code to three display colors (background, foreground, border). The
 * code string is what the activity queries compare against, as with COMPLETED's "40", and
 * getActivityStatusEnum turns a stored code back into a constant.
 */
package kd.opmc.epa.business.domain.activity.enums;

public enum ActivityStatusEnum {

    TO_BE_EXECUTE("20", "#FFFBF2"
            , "#FF991C"
            , "#FFCB78"),//待执行
    EXECUTING("30", "#F2F9FF"
            , "#5582F3"
            , "#85B8FF"),//进行中
    COMPLETED("40", "#F5F5F5"
            , "#666666"
            , "#CCCCCC"),//已完成
    /**
     * Still resolvable by getActivityStatusEnum from code "10" even though it is deprecated.
     */
    @Deprecated
    STAGING("10", "#F2F9FF"
            , "#5582F3"
            , "#85B8FF");//待引入

    private final String value;
    private final String backColor;
    private final String foreColor;
    private final String borderColor;

    public String getValue() {
        return this.value;
    }

    public String getBackColor() {
        return this.backColor;
    }

    public String getForeColor() {
        return this.foreColor;
    }

    public String getBorderColor() {
        return this.borderColor;
    }

    ActivityStatusEnum(String value, String backColor, String foreColor, String borderColor) {
        this.value = value;
        this.backColor = backColor;
        this.foreColor = foreColor;
        this.borderColor = borderColor;
    }

    /**
     * Linear search by code; a null or unmatched code such as "99" falls back to TO_BE_EXECUTE, so
     * callers never get null back.
     */
    public static ActivityStatusEnum getActivityStatusEnum(String status) {
        for (ActivityStatusEnum statusEnum : ActivityStatusEnum.values()) {
            if (statusEnum.getValue().equals(status)) {
                return statusEnum;
            }
        }
        return TO_BE_EXECUTE;
    }
}

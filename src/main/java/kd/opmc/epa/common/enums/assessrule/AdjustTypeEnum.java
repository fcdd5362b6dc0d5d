package kd.opmc.epa.common.enums.assessrule;

/**
 * How the score bounds of an indicator are adjusted (adjusttype of an area configuration). Only
 * CUSTOM asks each indicator for its own lower and upper bound.
 */
public enum AdjustTypeEnum {

    /**
     * 按配置的上下限
     */
    NORMAL("1"),

    /**
     * 按指标自定义上下限
     */
    CUSTOM("2");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

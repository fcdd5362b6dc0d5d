package kd.opmc.epa.common.enums.assessrule;

/**
 * Limit on the total score of an assessment form (evasumlimit).
 */
public enum EvaSumLimit {

    /**
     * 按评分体系上下限
     */
    SUM_LIMIT("1"),

    /**
     * 指定上下限
     */
    APPOINT_SUM_LIMIT("2"),

    /**
     * 不限制
     */
    NOT_LIMIT("3"),

    /**
     * 权重比例限制
     */
    WEIGHT_RATIO_LIMIT("4");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static EvaSumLimit getEvaSumLimit(String value) {
        for (EvaSumLimit evaSumLimit : values()) {
            if (evaSumLimit.value.equals(value)) {
                return evaSumLimit;
            }
        }
        return null;
    }
}

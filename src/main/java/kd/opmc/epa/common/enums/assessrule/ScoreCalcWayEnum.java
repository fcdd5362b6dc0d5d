package kd.opmc.epa.common.enums.assessrule;

/**
 * Score calculation way of an assessment form (scorecalcway).
 */
public enum ScoreCalcWayEnum {

    /**
     * 累加
     */
    SUM("1"),

    /**
     * 权重
     */
    WEIGHT("2");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static ScoreCalcWayEnum getScoreCalcWay(String value) {
        for (ScoreCalcWayEnum scoreCalcWayEnum : values()) {
            if (scoreCalcWayEnum.value.equals(value)) {
                return scoreCalcWayEnum;
            }
        }
        return null;
    }
}

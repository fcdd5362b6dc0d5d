package kd.opmc.epa.common.enums.assessrule;

/**
 * Evaluation way of an assessment form (evalway).
 */
public enum EvalWayEnum {

    /**
     * 按分数评估
     */
    SCORE("1"),

    /**
     * 按等级评估
     */
    LEVEL("2");

    private final String value;

    EvalWayEnum(String value) {
        this.value = value;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static EvalWayEnum getEvalWay(String value) {
        for (EvalWayEnum evalWayEnum : values()) {
            if (evalWayEnum.value.equals(value)) {
                return evalWayEnum;
            }
        }
        return null;
    }
}

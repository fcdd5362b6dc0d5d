package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 指标评估方式 (the "evalmode" of an indicator): scored by the evaluators, or its score entered by
 * the system (imported from outside).
 */
public enum EvalModeEnum {
    /**
     * 打分
     */
    MARK("10"),
    /**
     * 系统录入
     */
    SYS_INPUT("20");

    private final String code;

    EvalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

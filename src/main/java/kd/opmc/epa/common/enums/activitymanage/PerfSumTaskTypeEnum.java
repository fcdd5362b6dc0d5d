package kd.opmc.epa.common.enums.activitymanage;

/**
 * Type of a performance summary batch task (tasktype of the batch task rows).
 */
public enum PerfSumTaskTypeEnum {

    /**
     * 手工执行汇总
     */
    ARTIF_EXC("1"),

    /**
     * 重置汇总规则后重算
     */
    RESET_RULE("2");

    private final String code;

    PerfSumTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package kd.opmc.epa.common.enums.activitymanage;

/**
 * Source of a performance summary calculation item (datasource of epa_mpcalcitem).
 */
public enum PerfSumDataSourceEnum {

    /**
     * 评估对象
     */
    EVAL_OBJ("1"),

    /**
     * 绩效结果明细
     */
    RESULT_DETAIL("2");

    private final String code;

    PerfSumDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

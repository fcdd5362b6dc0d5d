package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * The areas of an assessment form whose permissions are preset, by area registration id.
 */
public enum AreaEnum {

    /**
     * 员工信息区域
     */
    EMPINFO(AssessRuleConstants.EMP_INFO_AREA_PK),

    /**
     * 常规指标区域
     */
    NORMINDCTR(AssessRuleConstants.NORM_INDCTR_AREA_PK),

    /**
     * 绩效加减分区域
     */
    PLUSMINUS(AssessRuleConstants.PLUS_MINUS_AREA_PK),

    /**
     * 考核附件区域
     */
    ATTACH(AssessRuleConstants.ATTACH_AREA_PK),

    /**
     * 汇总区域
     */
    SUM(AssessRuleConstants.SUM_AREA_PK),

    /**
     * 自定义区域
     */
    CUSTOM(AssessRuleConstants.CUSTOM_AREA_PK);

    private final Long value;

    AreaEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}

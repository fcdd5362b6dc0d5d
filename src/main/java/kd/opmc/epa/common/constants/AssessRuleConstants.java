package kd.opmc.epa.common.constants;

/**
 * Ids of the area registrations (epa_areareg) of an assessment form and of the preset fields of
 * the custom area (epa_areafieldreg).
 * <p>
 * Area ids are small numbers: the employee info area is 1 and the summary area is 5, the same
 * values that the activity copy compares with the areapageId of dynamic permission entries; the
 * interview areas continue with 12 to 14. AreaRegEnum and AreaEnum take their ids from here.
 * Custom field ids are the area id times 100 plus a sequence.
 */
public interface AssessRuleConstants {

    /**
     * 员工信息区域
     */
    Long EMP_INFO_AREA_PK = 1L;

    /**
     * 常规指标区域
     */
    Long NORM_INDCTR_AREA_PK = 2L;

    /**
     * 绩效加减分区域
     */
    Long PLUS_MINUS_AREA_PK = 3L;

    /**
     * 考核附件区域
     */
    Long ATTACH_AREA_PK = 4L;

    /**
     * 汇总区域
     */
    Long SUM_AREA_PK = 5L;

    /**
     * 自定义区域
     */
    Long CUSTOM_AREA_PK = 6L;

    /**
     * 自定义区域预置字段：自我评价
     */
    long CUSTOM_SELF_ASSESSMENT_PK = 601L;

    /**
     * 自定义区域预置字段：上级评价
     */
    long CUSTOM_SUPERIOR_ASSESSMENT_PK = 602L;

    /**
     * 自定义区域预置字段：绩效改进建议
     */
    long CUSTOM_IMPROVEMENT_SUGGEST_PK = 603L;

    /**
     * 自定义区域预置字段：工作总结
     */
    long CUSTOM_WORK_SUMMARY_PK = 604L;

    /**
     * 自定义区域预置字段：备注
     */
    long CUSTOM_DESCRIPTION_PK = 605L;
}

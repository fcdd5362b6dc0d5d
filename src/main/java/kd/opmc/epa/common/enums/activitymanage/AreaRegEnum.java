package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * The indicator and custom areas that an evaluation object carries in its areaentry, with the
 * page on which the indicators of each area are assigned.
 */
public enum AreaRegEnum {

    /**
     * 常规指标区域
     */
    NORM_INDCTR_AREA(AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_genareains_assign"),

    /**
     * 绩效加减分区域
     */
    PLUS_MINUS_AREA(AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_addsubareains_assign"),

    /**
     * 考核附件区域
     */
    ATTACH_AREA(AssessRuleConstants.ATTACH_AREA_PK, "epa_attachareains_assign"),

    /**
     * 自定义区域
     */
    CUSTOM_AREA(AssessRuleConstants.CUSTOM_AREA_PK, "epa_customareains_assign");

    private final Long areaPkId;

    private final String evalObjAreaPageIdOfAssign;

    AreaRegEnum(Long areaPkId, String evalObjAreaPageIdOfAssign) {
        this.areaPkId = areaPkId;
        this.evalObjAreaPageIdOfAssign = evalObjAreaPageIdOfAssign;
    }

    public Long getAreaPkId() {
        return areaPkId;
    }

    public String getEvalObjAreaPageIdOfAssign() {
        return evalObjAreaPageIdOfAssign;
    }

    /**
     * Returns null for an unknown or null area registration id.
     */
    public static AreaRegEnum get(Long areaPkId) {
        for (AreaRegEnum areaRegEnum : values()) {
            if (areaRegEnum.areaPkId.equals(areaPkId)) {
                return areaRegEnum;
            }
        }
        return null;
    }
}

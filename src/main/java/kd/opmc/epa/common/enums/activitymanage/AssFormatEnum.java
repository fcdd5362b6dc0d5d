package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * Assessment format, compared with the scorecalcway of the assessment form.
 */
public enum AssFormatEnum {

    /**
     * 权重式，即评分计算方式为权重
     */
    WEIGHTING(ScoreCalcWayEnum.WEIGHT.getValue());

    private final String code;

    AssFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

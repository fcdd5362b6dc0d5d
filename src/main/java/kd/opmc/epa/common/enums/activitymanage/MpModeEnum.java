package kd.opmc.epa.common.enums.activitymanage;

/**
 * Weighting mode of a performance summary rule.
 */
public enum MpModeEnum {

    /**
     * 平均权重
     */
    AVG_WEIGHT("1");

    private final String code;

    MpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

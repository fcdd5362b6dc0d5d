package kd.opmc.epa.common.enums.activitymanage;

/**
 * Category of a performance summary calculation item (category of epa_mpcalcitem).
 */
public enum CategoryEnum {

    /**
     * 综合汇总
     */
    COMPREHENSICE_SUM("1");

    private final String code;

    CategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

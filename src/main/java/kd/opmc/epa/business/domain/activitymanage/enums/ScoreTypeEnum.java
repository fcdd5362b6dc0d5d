package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 指标要求的分值类型 (the "scoretype" of an indicator requirement row).
 */
public enum ScoreTypeEnum {
    /**
     * 建议要求
     */
    SUGGEST_REQUIRE("20");

    private final String type;

    ScoreTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

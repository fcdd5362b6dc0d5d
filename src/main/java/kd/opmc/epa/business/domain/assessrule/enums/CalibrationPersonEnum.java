/*
 * Maps each calibrator source to a string code. DESIGNEE is "20" here but "10" in AuditPersonEnum,
 * so codes must not be shared between these enums.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 *校准人配置枚举值
 */
public enum CalibrationPersonEnum {
    /**
     * 方案创建人 10
     */
    SCHEME_CREATOR("10"),
    /**
     * 指定人员 20
     */
    DESIGNEE("20"),
    /**
     * 方案管理员 30
     */
    EVENT_ADMINISTRATOR("30");

    private final String person;

    CalibrationPersonEnum(String person) {
        this.person = person;
    }

    public String getPerson() {
        return person;
    }
}

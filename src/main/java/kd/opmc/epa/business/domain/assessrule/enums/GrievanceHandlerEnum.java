/*
 * Lists who may handle a grievance, with the same six roles and the same codes "10" to "60" as
 * AuditPersonEnum. getPerson returns the code stored for each constant.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

public enum GrievanceHandlerEnum {
    /**
     * 指定人员 10
     */
    DESIGNEE("10"),
    /**
     * 方案创建人 20
     */
    SCHEME_CREATOR("20"),
    /**
     * 直接上级 30
     */
    DIRECT_SUPERIOR("30"),
    /**
     * 间接上级 40
     */
    INDIRECT_SUPERIOR("40"),
    /**
     * 直属负责人 50
     */
    PERSON_IN_CHARGE("50"),
    /**
     * 上级主管领导 60
     */
    SUPERIOR_LEADER("60");

    public String getPerson() {
        return person;
    }

    private final String person;

    GrievanceHandlerEnum(String person) {
        this.person = person;
    }
}

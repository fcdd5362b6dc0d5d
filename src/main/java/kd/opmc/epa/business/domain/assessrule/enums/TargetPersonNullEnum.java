/*
 * Maps the roles of this set to string codes. The codes differ from TargetPersonEnum: "10" is
 * PREPARED_BY here but EMPLOYEE_HIMSELF there, so each code must be resolved with its own enum.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;

public enum TargetPersonNullEnum {

    /**
     * 填报人
     */
    PREPARED_BY("10"),
    /**
     * 方案创建人
     */
    SCHEME_CREATOR("20"),
    /**
     * 直接上级
     */
    DIRECT_SUPERIOR("30"),
    /**
     * 间接上级
     */
    INDIRECT_SUPERIOR("40"),
    /**
     * 部门负责人
     */
    DEPARTMENT_HEAD("50"),
    /**
     * 上级部门负责人
     */
    SUPERIOR_DEPARTMENT_HEAD("60");

    TargetPersonNullEnum(String person){
        this.person=person;
    }

    public String getPerson() {
        return person;
    }

    private final String person;
    /**
     * Returns the first constant whose code matches under HRStringUtils.equals, or null if none
     * does. For example, "50" gives DEPARTMENT_HEAD.
     */
    public static TargetPersonNullEnum getTargetPerson(String person) {
        return Arrays.stream(TargetPersonNullEnum.values())
                .filter(typeEnum -> HRStringUtils.equals(typeEnum.getPerson(), person))
                .findFirst()
                .orElse(null);
    }

}

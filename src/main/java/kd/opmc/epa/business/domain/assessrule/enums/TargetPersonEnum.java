/*
 * Maps each target-setting role, from the employee ("10") to the preparer ("60"), to a string
 * code. getTargetPerson turns a code back into its constant.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

import java.util.Arrays;

import kd.hr.hbp.common.util.HRStringUtils;

public enum TargetPersonEnum {

    /**
     * 员工本人
     */
    EMPLOYEE_HIMSELF("10"),
    /**
     * 直接上级
     */
    DIRECT_SUPERIOR("20"),
    /**
     * 间接上级
     */
    INDIRECT_SUPERIOR("30"),
    /**
     * 直属负责人
     */
    PERSON_IN_CHARGE("40"),
    /**
     * 方案管理人
     */
    EVENT_MANAGEMENT("50"),
    /**
     * 填报人
     */
    PREPARED_BY("60");

    TargetPersonEnum(String person){
        this.person=person;
    }

    public String getPerson() {
        return person;
    }

    private final String person;
    /**
     * Scans the constants in declaration order and returns the first whose code matches under
     * HRStringUtils.equals, or null when none does. For example, "40" gives PERSON_IN_CHARGE and
     * "70" gives null.
     */
    public static TargetPersonEnum getTargetPerson(String person) {
        return Arrays.stream(TargetPersonEnum.values())
                .filter(typeEnum -> HRStringUtils.equals(typeEnum.getPerson(), person))
                .findFirst()
                .orElse(null);
    }

}

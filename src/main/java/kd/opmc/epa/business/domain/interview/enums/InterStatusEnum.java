/*
 * Lists interview object statuses, each paired with the string code that getStatus returns.
 */
package kd.opmc.epa.business.domain.interview.enums;

public enum InterStatusEnum {
    JOINED("10"),
    HAVE_IN_HAND("20"),
    COMPLETED("30"),
    STARTING("40"),
    ENDED("50");
    private final String status;

    public String getStatus() {
        return status;
    }

    InterStatusEnum(String status) {
        this.status = status;
    }

}

/*
 * Maps each interview activity state to the two-digit string code it stores, which getStatus
 * returns.
 */
package kd.opmc.epa.business.domain.intactivity.enums;

/**
 * 访谈活动状态
 */
public enum InterviewActivityStatus {
    JOINED("10"),
    HAVE_IN_HAND("20"),
    /**
     * 已完成
     */
    COMPLETED("30");
    private final String status;

    public String getStatus() {
        return status;
    }

    private InterviewActivityStatus(String status) {
        this.status = status;
    }
}

/*
 * Assessment status codes "10" to "40" for joined, in progress, completed and exited, read through
 * getStatus; there is no reverse lookup.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

public enum AssessStausEnum {

    /**
     * 已加入
     */
    JOINED("10"),
    /**
     * 进行中
     */
    HAVE_IN_HAND("20"),
    /**
     * 已完成
     */
    COMPLETED("30"),
    /**
     * 已退出
     */
    Exited("40");

    private final String status;

    public String getStatus() {
        return status;
    }

    AssessStausEnum(String status) {
        this.status = status;
    }
}

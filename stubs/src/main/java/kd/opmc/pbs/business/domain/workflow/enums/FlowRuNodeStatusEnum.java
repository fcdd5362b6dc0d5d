// Stand-in for the performance base's FlowRuNodeStatusEnum: the status codes of a run node (not active, running, finished).
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuNodeStatusEnum {

    NOT_ACTIVE("10"),
    RUNNING("20"),
    FINISHED("30");

    private final String code;

    FlowRuNodeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The status of a code, or null for an unknown code. */
    public static FlowRuNodeStatusEnum getByCode(String code) {
        for (FlowRuNodeStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}

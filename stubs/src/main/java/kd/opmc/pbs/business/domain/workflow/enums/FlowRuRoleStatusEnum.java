// Stand-in for the performance base's FlowRuRoleStatusEnum: the status codes of a run role (not active, running, suspended, finished), with their display text.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuRoleStatusEnum {

    NOT_ACTIVE("10", "未激活"),
    RUNNING("20", "进行中"),
    PENDING("30", "已挂起"),
    FINISHED("40", "已完成");

    private final String code;
    private final String text;

    FlowRuRoleStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /** The status of a code, or null for an unknown code. */
    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}

// Stand-in for the performance base's FlowRuTaskStatusEnum: the status codes of a run task of the performance workflow, with their display text.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuTaskStatusEnum {

    NOT_ACTIVE("10", "未激活"),
    WAITING("20", "待处理"),
    PROCESSING("30", "处理中"),
    BE_WAITTING("40", "待发送"),
    PENDING("50", "已挂起"),
    PROCESSED("60", "已处理"),
    RETURNED("70", "已退回"),
    REJECTED("80", "已驳回"),
    EXPIRED("90", "已失效");

    private final String code;
    private final String text;

    FlowRuTaskStatusEnum(String code, String text) {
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
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}

// Stand-in for the performance base's FlowRuTaskStatusEnum: the status codes of a run task of the performance workflow (those the module shows: 20 待评估, 30 评估中, 40 已评估,
// 60 已失效, 80 已退回), with their display text.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuTaskStatusEnum {

    NOT_ACTIVE("10", "未激活"),
    WAITING("20", "待处理"),
    PROCESSING("30", "处理中"),
    PROCESSED("40", "已处理"),
    BE_WAITTING("50", "待发送"),
    EXPIRED("60", "已失效"),
    REJECTED("70", "已驳回"),
    RETURNED("80", "已退回"),
    PENDING("90", "已挂起");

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

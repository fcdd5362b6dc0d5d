// Stand-in for the performance base's FlowRuProcStatusEnum: the status codes of a run process (pre-created and not active, running, finished, stopped, deprecated), with their display text.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuProcStatusEnum {

    NOTACTIVE("10", "未激活"),
    PENDING("20", "进行中"),
    FINISHED("30", "已完成"),
    STOP("40", "已暂停"),
    DEPRECATED("50", "已废弃");

    private final String code;
    private final String text;

    FlowRuProcStatusEnum(String code, String text) {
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
    public static FlowRuProcStatusEnum getFlowRuProcStatusByCode(String code) {
        for (FlowRuProcStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}

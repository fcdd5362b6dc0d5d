package kd.opmc.epa.common.enums.activitymanage;

import java.util.ArrayList;
import java.util.List;

/**
 * Node and node status of an evaluation object and of its activity records (assessnode,
 * nodestatus). Node ids are those of epa_passessnode: 1 target setting, 4 evaluation, 5
 * performance summary, 6 calibration, 8 result confirmation. Each node goes through "10" (to
 * be), "20" (in progress) and "30" (done); "40" marks a record whose finished targets are being
 * changed. The label name is the key of the counter shown for the status on the process page.
 */
public enum AssessNodeStatusEnum {

    /**
     * 待目标制定
     */
    TO_BE_FORMULATED(1L, "10", "tobeformulatedap"),
    /**
     * 目标制定中
     */
    TARGET_FORMULATING(1L, "20", "formulatingap"),
    /**
     * 目标制定完成
     */
    TARGET_FORMULATED(1L, "30", "formulatedap"),
    /**
     * 目标变更中
     */
    TARGET_CHANGING(1L, "40", "changingap"),
    /**
     * 待评估
     */
    TO_BE_EVALUATED(4L, "10", "tobeevaluatedap"),
    /**
     * 评估中
     */
    EVALUATING(4L, "20", "evaluatingap"),
    /**
     * 评估完成
     */
    EVALUATED(4L, "30", "evaluatedap"),
    /**
     * 待业绩汇总
     */
    TO_BE_MP(5L, "10", "toperformsum"),
    /**
     * 业绩汇总中
     */
    MPING(5L, "20", "performsuming"),
    /**
     * 业绩汇总完成
     */
    MPED(5L, "30", "performsumed"),
    /**
     * 校准完成
     */
    CALIBRATED(6L, "30", "calibratedap"),
    /**
     * 待结果确认
     */
    TO_BE_CONFIRMED(8L, "10", "tobeconfirmedap"),
    /**
     * 结果确认中
     */
    CONFIRMING(8L, "20", "confirmingap"),
    /**
     * 结果确认完成
     */
    CONFIRMED(8L, "30", "confirmedap");

    private static final String FIRST_STATUS = "10";

    private static final String LAST_STATUS = "30";

    private final Long nodeId;

    private final String status;

    private final String labelName;

    AssessNodeStatusEnum(Long nodeId, String status, String labelName) {
        this.nodeId = nodeId;
        this.status = status;
        this.labelName = labelName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getStatus() {
        return status;
    }

    public String getLabelName() {
        return labelName;
    }

    public boolean isFirstStatus() {
        return FIRST_STATUS.equals(status);
    }

    public boolean isLastStatus() {
        return LAST_STATUS.equals(status);
    }

    /**
     * The progress statuses of a node in declaration order, TARGET_CHANGING left out. An unknown
     * node gives an empty list.
     */
    public static List<AssessNodeStatusEnum> getNodeStatusList(Long nodeId) {
        List<AssessNodeStatusEnum> list = new ArrayList<>(3);
        for (AssessNodeStatusEnum statusEnum : values()) {
            if (statusEnum != TARGET_CHANGING && statusEnum.nodeId.equals(nodeId)) {
                list.add(statusEnum);
            }
        }
        return list;
    }

    /**
     * The done status of a node, or null for an unknown node.
     */
    public static AssessNodeStatusEnum getLastNodeStatus(Long nodeId) {
        for (AssessNodeStatusEnum statusEnum : values()) {
            if (statusEnum.nodeId.equals(nodeId) && statusEnum.isLastStatus()) {
                return statusEnum;
            }
        }
        return null;
    }

    /**
     * Returns null when no constant has this node and status.
     */
    public static AssessNodeStatusEnum getEnumByIdAndStatus(Long nodeId, String status) {
        for (AssessNodeStatusEnum statusEnum : values()) {
            if (statusEnum.nodeId.equals(nodeId) && statusEnum.status.equals(status)) {
                return statusEnum;
            }
        }
        return null;
    }
}

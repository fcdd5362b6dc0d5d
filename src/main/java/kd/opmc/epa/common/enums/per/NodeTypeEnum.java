package kd.opmc.epa.common.enums.per;

import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Node types (pbs_nodetype) of the flow definition nodes whose permissions depend on the node
 * type.
 */
public enum NodeTypeEnum {

    /**
     * 指标审核
     */
    AUDIT_FORMULATE(NodeTypeConstants.INDICATOR_AUDIT),

    /**
     * 评估打分
     */
    EVALUATION(NodeTypeConstants.EVALUATE_SCORE),

    /**
     * 批量评估
     */
    BATCH_EVALUATION(NodeTypeConstants.BATCH_EVALUSUMSCORE),

    /**
     * 批量调整
     */
    BATCH_ADJUST(NodeTypeConstants.BATCH_ADJUSTSUMSCORE);

    private final Long value;

    NodeTypeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}

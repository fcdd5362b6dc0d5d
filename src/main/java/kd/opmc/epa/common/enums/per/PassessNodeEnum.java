package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * Assessment nodes (epa_passessnode) whose permissions are preset. Result confirmation and the
 * completeness check have no flow of their own: their permission entries use the node id as
 * flow node id too.
 */
public enum PassessNodeEnum {

    /**
     * 指标制定
     */
    INDICATOR_DEVELOPMENT(PassNodeConstants.SET_INDICATOR),

    /**
     * 绩效评估
     */
    PERFORMANCE_EVALUATION(PassNodeConstants.EVALUATE_PERF),

    /**
     * 结果确认
     */
    RESULT_CONFIRMATION(8L),

    /**
     * 完成度检查
     */
    COMPLETE_CHECK(1500000000000000000L);

    private final Long value;

    PassessNodeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}

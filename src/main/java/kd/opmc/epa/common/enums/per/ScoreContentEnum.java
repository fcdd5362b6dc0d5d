package kd.opmc.epa.common.enums.per;

/**
 * Score contents (epa_scorecontent) of a permission scope.
 * <p>
 * The overall level, overall score and overall evaluation keep the three ids that the permission
 * migration leaves out on cross-scoring nodes. The others are numbered after their display order
 * (evaluation score 10, evaluation 20, weight 60, other evaluators 70).
 */
public enum ScoreContentEnum {

    /**
     * 评分
     */
    EVALSCORE(1L),

    /**
     * 评价
     */
    EVALDESC(2L),

    /**
     * 综合等级
     */
    OLE(1807346111959176192L),

    /**
     * 综合得分
     */
    OSE(1807346239642178560L),

    /**
     * 综合评价
     */
    EVAL(1807346599211471872L),

    /**
     * 权重
     */
    WEIGHT(6L),

    /**
     * 其他评估人评估
     */
    OTHER_EVA(7L);

    private final Long value;

    ScoreContentEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}

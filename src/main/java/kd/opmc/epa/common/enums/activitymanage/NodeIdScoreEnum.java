/*
 * Maps the id of each scoring assessment node to the names of the score, level and source fields
 * that node writes on an evaluation object. Callers look a constant up by node id and then read
 * the three field names from it.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * The score, level and source fields of an evaluation object that each scoring node fills.
 */
public enum NodeIdScoreEnum {

    /**
     * 绩效评估
     */
    EVALUATION(AssessNodeStatusEnum.EVALUATED.getNodeId(), "sop", "lop", "sopsource"),

    /**
     * 业绩汇总
     */
    PERFORMANCE_SUM(AssessNodeStatusEnum.MPED.getNodeId(), "mpsop", "mplop", "mpsopsource"),

    /**
     * 绩效校准
     */
    CALIBRATION(AssessNodeStatusEnum.CALIBRATED.getNodeId(), "csop", "clop", "csopsource");

    /**
     * Id of the scoring node, taken from AssessNodeStatusEnum; it is the only key getEnumByNodeId
     * matches on.
     */
    private final Long nodeId;

    private final String scoreFieldName;

    private final String levelFieldName;

    private final String sourceFieldName;

    NodeIdScoreEnum(Long nodeId, String scoreFieldName, String levelFieldName, String sourceFieldName) {
        this.nodeId = nodeId;
        this.scoreFieldName = scoreFieldName;
        this.levelFieldName = levelFieldName;
        this.sourceFieldName = sourceFieldName;
    }

    public String getScoreFieldName() {
        return scoreFieldName;
    }

    public String getLevelFieldName() {
        return levelFieldName;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    /**
     * Returns null for a node that fills no score.
     */
    public static NodeIdScoreEnum getEnumByNodeId(Long nodeId) {
        for (NodeIdScoreEnum scoreEnum : values()) {
            // Long.equals compares values, so a boxed id from any source matches its constant. The
            // scan returns the first match in declaration order.
            if (scoreEnum.nodeId.equals(nodeId)) {
                return scoreEnum;
            }
        }
        return null;
    }
}

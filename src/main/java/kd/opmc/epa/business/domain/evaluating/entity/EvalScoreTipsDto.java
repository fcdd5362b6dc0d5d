/*
 * Holds one line of scoring guidance: an indicator name and its score range. Both are kept as
 * text, so the range is display text, not numeric bounds.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * @Description 评分说明Dto
 */
public class EvalScoreTipsDto implements Serializable {
    private static final long serialVersionUID = 1776477588915667362L;
    /**
     * 指标名称
     */
    private String indicatorName;
    /**
     * 评分范围
     */
    private String scoreRange;

    /**
     * Both fields stay null until they are set.
     */
    public EvalScoreTipsDto() {}

    public EvalScoreTipsDto(String indicatorName, String scoreRange) {
        this.indicatorName = indicatorName;
        this.scoreRange = scoreRange;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    /**
     * Returned exactly as stored. No numbers are parsed from it or checked against it.
     */
    public String getScoreRange() {
        return scoreRange;
    }

    public void setScoreRange(String scoreRange) {
        this.scoreRange = scoreRange;
    }
}

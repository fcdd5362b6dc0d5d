/*
 * Serializable settings for presenting summary results: precision and rounding mode as strings, a
 * map of level names, score system and level ids, and a score range. Precision defaults to "2",
 * rounding defaults to the ROUND_HALF_UP value, and both bounds default to "0", while the map and
 * ids start null.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.io.Serializable;
import java.util.Map;

import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;

public class PerfSumResultSetBo implements Serializable {

    /**
     * Changing this id stops instances written with the current value from deserializing.
     */
    private static final long serialVersionUID = 4983053003244341244L;

    /**
     * Kept as text, so anything that uses it must parse the string itself.
     */
    private String numAccuracy = "2";

    /**
     * Stores the enum's string value rather than the enum, so the field stays a plain string.
     */
    private String scaleType = ScalaTypeEnum.ROUND_HALF_UP.getValue();

    private Map<String, String> levelNameMap;

    public PerfSumResultSetBo() {
    }

    public String getNumAccuracy() {
        return numAccuracy;
    }

    public void setNumAccuracy(String numAccuracy) {
        this.numAccuracy = numAccuracy;
    }

    public String getScaleType() {
        return scaleType;
    }

    public void setScaleType(String scaleType) {
        this.scaleType = scaleType;
    }

    public Map<String, String> getLevelNameMap() {
        return levelNameMap;
    }

    public void setLevelNameMap(Map<String, String> levelNameMap) {
        this.levelNameMap = levelNameMap;
    }

    public Long getScoreSystemId() {
        return scoreSystemId;
    }

    public void setScoreSystemId(Long scoreSystemId) {
        this.scoreSystemId = scoreSystemId;
    }

    private Long scoreSystemId;

    public Long getPerfLevelId() {
        return perfLevelId;
    }

    public void setPerfLevelId(Long perfLevelId) {
        this.perfLevelId = perfLevelId;
    }

    private Long perfLevelId;

    /**
     * Because both bounds default to "0", an unset range reads as zero to zero instead of null.
     */
    private String maxScore = "0";

    private String minScore = "0";

    public String getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(String maxScore) {
        this.maxScore = maxScore;
    }

    public String getMinScore() {
        return minScore;
    }

    public void setMinScore(String minScore) {
        this.minScore = minScore;
    }
}

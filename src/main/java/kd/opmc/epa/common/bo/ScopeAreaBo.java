package kd.opmc.epa.common.bo;

/**
 * JSON form of a scope entry, stored in the mainconfiguration of a dynamic permission entry with
 * configtype "1". Its properties are those of ScopeAreaEntry, so either reads the other's JSON.
 */
public class ScopeAreaBo {

    private Long scoreContentId;

    private Long scoreShowAreaId;

    private Integer seq;

    public Long getScoreContentId() {
        return scoreContentId;
    }

    public void setScoreContentId(Long scoreContentId) {
        this.scoreContentId = scoreContentId;
    }

    public Long getScoreShowAreaId() {
        return scoreShowAreaId;
    }

    public void setScoreShowAreaId(Long scoreShowAreaId) {
        this.scoreShowAreaId = scoreShowAreaId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}

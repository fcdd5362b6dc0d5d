package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;

/**
 * One scope entry of a dynamic permission: the show area granted for a score content on a flow
 * node. Stored as JSON in the mainconfiguration of an entry with configtype "1".
 */
public class ScopeAreaEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 评分内容
     */
    private Long scoreContentId;

    /**
     * 显示区域
     */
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

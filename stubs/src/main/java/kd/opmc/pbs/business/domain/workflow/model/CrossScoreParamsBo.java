// Stand-in for the performance base's CrossScoreParamsBo: a cross-scoring setting: on a definition node, the handlers that one definition role gives the listed indicators, in the given turnover round.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

public class CrossScoreParamsBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long nodeDefId;
    private final Long defRoleId;
    private final int turnoverSort;
    private final List<Long> indicatorIds;
    private final List<Long> handlerIds;

    public CrossScoreParamsBo(Long nodeDefId, Long defRoleId, int turnoverSort, List<Long> indicatorIds,
            List<Long> handlerIds) {
        this.nodeDefId = nodeDefId;
        this.defRoleId = defRoleId;
        this.turnoverSort = turnoverSort;
        this.indicatorIds = indicatorIds;
        this.handlerIds = handlerIds;
    }

    public Long getNodeDefId() {
        return nodeDefId;
    }

    public Long getDefRoleId() {
        return defRoleId;
    }

    public int getTurnoverSort() {
        return turnoverSort;
    }

    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public List<Long> getHandlerIds() {
        return handlerIds;
    }
}

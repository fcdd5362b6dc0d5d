// Stand-in for the performance base's QueryHandlerVO: the cross-scoring role sets (pbs_crossroleset rows) that give one indicator its handlers.
package kd.opmc.pbs.business.domain.workflow.vo;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QueryHandlerVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<DynamicObject> crossRoleSets;

    public QueryHandlerVO(List<DynamicObject> crossRoleSets) {
        this.crossRoleSets = crossRoleSets;
    }

    public List<DynamicObject> getCrossRoleSets() {
        return crossRoleSets;
    }
}

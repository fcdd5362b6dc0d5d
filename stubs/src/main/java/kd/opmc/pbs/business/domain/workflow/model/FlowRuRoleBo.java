// Stand-in for the performance base's FlowRuRoleBo: a run role of a node, by the definition role (pbs_flowdefrole row) it was made from.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuRoleBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject flowDefRole;

    public FlowRuRoleBo(DynamicObject flowDefRole) {
        this.flowDefRole = flowDefRole;
    }

    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }
}

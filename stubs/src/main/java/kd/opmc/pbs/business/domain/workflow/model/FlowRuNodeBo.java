// Stand-in for the performance base's FlowRuNodeBo: a run node (pbs_flowrunode row) with its definition node (pbs_flowdefnode row) and its run roles in order.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuNodeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject flowRuNode;
    private final DynamicObject flowDefNode;
    private final List<FlowRuRoleBo> flowRuRoleBoList;

    public FlowRuNodeBo(DynamicObject flowRuNode, DynamicObject flowDefNode, List<FlowRuRoleBo> flowRuRoleBoList) {
        this.flowRuNode = flowRuNode;
        this.flowDefNode = flowDefNode;
        this.flowRuRoleBoList = flowRuRoleBoList;
    }

    public DynamicObject getFlowRuNode() {
        return flowRuNode;
    }

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return flowRuRoleBoList;
    }
}

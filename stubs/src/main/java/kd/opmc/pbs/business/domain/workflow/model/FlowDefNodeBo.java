// Stand-in for the performance base's FlowDefNodeBo: one definition node (pbs_flowdefnode row) of a workflow.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowDefNodeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject flowdefNodeDyn;

    public FlowDefNodeBo(DynamicObject flowdefNodeDyn) {
        this.flowdefNodeDyn = flowdefNodeDyn;
    }

    public DynamicObject getFlowdefNodeDyn() {
        return flowdefNodeDyn;
    }
}

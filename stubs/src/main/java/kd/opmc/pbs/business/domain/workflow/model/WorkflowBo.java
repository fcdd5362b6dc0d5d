// Stand-in for the performance base's WorkflowBo: the definition nodes of a workflow version, in order.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

public class WorkflowBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FlowDefNodeBo> flowdefNodeBoList;

    public WorkflowBo(List<FlowDefNodeBo> flowdefNodeBoList) {
        this.flowdefNodeBoList = flowdefNodeBoList;
    }

    public List<FlowDefNodeBo> getFlowdefNodeBoList() {
        return flowdefNodeBoList;
    }
}

// Stand-in for the performance base's WorkflowRuProcBo: the run nodes of a run process (each with its definition node and roles) in index order.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

public class WorkflowRuProcBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FlowRuNodeBo> ruNodeBoList;

    public WorkflowRuProcBo(List<FlowRuNodeBo> ruNodeBoList) {
        this.ruNodeBoList = ruNodeBoList;
    }

    public List<FlowRuNodeBo> getRuNodeBoList() {
        return ruNodeBoList;
    }
}

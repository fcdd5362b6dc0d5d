// Stand-in for the performance base's RuNodeBo: one run node of a process: its id, the node type of its definition, its status and its task ids.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;

public class RuNodeBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long ruNodeId;
    private final Long nodeType;
    private final FlowRuNodeStatusEnum nodeStatus;
    private final List<Long> ruTaskIdList;

    public RuNodeBo(Long ruNodeId, Long nodeType, FlowRuNodeStatusEnum nodeStatus, List<Long> ruTaskIdList) {
        this.ruNodeId = ruNodeId;
        this.nodeType = nodeType;
        this.nodeStatus = nodeStatus;
        this.ruTaskIdList = ruTaskIdList;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public Long getNodeType() {
        return nodeType;
    }

    public FlowRuNodeStatusEnum getNodeStatus() {
        return nodeStatus;
    }

    public List<Long> getRuTaskIdList() {
        return ruTaskIdList;
    }
}

// Stand-in for the performance base's NodeIdAndTaskIdMapVO: the run nodes of a set of tasks and the node of each task.
package kd.opmc.pbs.business.domain.workflow.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class NodeIdAndTaskIdMapVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Long> nodeId;
    private final Map<Long, Long> taskNodeIdMap;

    public NodeIdAndTaskIdMapVO(List<Long> nodeId, Map<Long, Long> taskNodeIdMap) {
        this.nodeId = nodeId;
        this.taskNodeIdMap = taskNodeIdMap;
    }

    public List<Long> getNodeId() {
        return nodeId;
    }

    public Map<Long, Long> getTaskNodeIdMap() {
        return taskNodeIdMap;
    }
}

// Stand-in for the performance base's NodeTabMapEnum: the assessment nodes (epa_passessnode ids) that the module's evaluation objects move through.
package kd.opmc.pbs.business.domain.assessnode.enums;

public enum NodeTabMapEnum {

    TARGET_FORMU_LATE(1L),
    EVAL_PROCESS(4L),
    PERF_SUM(5L),
    RESULT_CONFIRM(8L);

    private final Long nodeId;

    NodeTabMapEnum(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }
}

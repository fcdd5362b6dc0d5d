// Stand-in for the performance base's FlowPreTaskResultBo: the task that ran before a task in its process: whether it lies on a cross node, its id, and on a cross node the task that handled each indicator.
package kd.opmc.pbs.business.domain.workflow.entity;

import java.io.Serializable;
import java.util.Map;

public class FlowPreTaskResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Boolean cross;
    private final Long preTask;
    private final Map<Long, Long> indicatorTaskMap;

    public FlowPreTaskResultBo(Boolean cross, Long preTask, Map<Long, Long> indicatorTaskMap) {
        this.cross = cross;
        this.preTask = preTask;
        this.indicatorTaskMap = indicatorTaskMap;
    }

    public Boolean getCross() {
        return cross;
    }

    public Long getPreTask() {
        return preTask;
    }

    public Map<Long, Long> getIndicatorTaskMap() {
        return indicatorTaskMap;
    }
}

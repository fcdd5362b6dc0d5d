// Stand-in for the performance base's AssignHandlerVO: one handler assignment done: the request id (the cross row) and the run task concerned.
package kd.opmc.pbs.business.domain.workflow.vo;

import java.io.Serializable;

public class AssignHandlerVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long taskId;

    public AssignHandlerVO(Long id, Long taskId) {
        this.id = id;
        this.taskId = taskId;
    }

    public Long getId() {
        return id;
    }

    public Long getTaskId() {
        return taskId;
    }
}

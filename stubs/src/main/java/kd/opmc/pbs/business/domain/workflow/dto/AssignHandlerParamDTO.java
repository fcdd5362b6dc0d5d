// Stand-in for the performance base's AssignHandlerParamDTO: one request to add (handType 0), replace (1) or remove (2) handlers of a run role or run task after the process started; for cross scoring it also names the cross row and the indicator.
package kd.opmc.pbs.business.domain.workflow.dto;

import java.io.Serializable;
import java.util.List;

public class AssignHandlerParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long taskId;
    private Long roleId;
    private Long actevaObj;
    private Long indicatorId;
    private List<Long> handlerIds;
    private short handType;
    private String workFlowType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public void setActevaObj(Long actevaObj) {
        this.actevaObj = actevaObj;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public List<Long> getHandlerIds() {
        return handlerIds;
    }

    public void setHandlerIds(List<Long> handlerIds) {
        this.handlerIds = handlerIds;
    }

    public void setHandType(short handType) {
        this.handType = handType;
    }

    public void setWorkFlowType(String workFlowType) {
        this.workFlowType = workFlowType;
    }
}

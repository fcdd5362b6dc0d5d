// Stand-in for the performance base's RollbackParamBo: one rollback request: the object, activity and run process, the run node (or run task, with its indicators) to go back to, the flow type ("1" formulation, "2" evaluation) and the reason.
package kd.opmc.pbs.business.domain.workflow.model;

import java.io.Serializable;
import java.util.List;

public class RollbackParamBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long actevalobjId;
    private Long activityId;
    private Long ruProcId;
    private Long ruNodeId;
    private Long ruTaskId;
    private List<Long> indicatorIds;
    private String rollbackType;
    private String reason;

    public Long getActevalobjId() {
        return actevalobjId;
    }

    public void setActevalobjId(Long actevalobjId) {
        this.actevalobjId = actevalobjId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public Long getRuTaskId() {
        return ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public void setIndicatorIds(List<Long> indicatorIds) {
        this.indicatorIds = indicatorIds;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}

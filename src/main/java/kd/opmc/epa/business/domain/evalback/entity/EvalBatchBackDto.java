/*
 * Carries the request for one evaluated object in a batch return: the object id, the running node
 * and process ids, the return reason, the linked header task and its EvalBackTaskDto entries.
 * EvalObjResetAndRollBackReqVO wraps a single instance, while EvalBatchBackResult reads only
 * getEvalObjId from each one when recording outcomes.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.util.List;

public class EvalBatchBackDto {
    /**
     * 参评对象id
     */
    private Long evalObjId;
    /**
     * 节点id
     */
    private Long ruNodeId;
    /**
     * 当前流程id
     */
    private Long ruProcId;
    /**
     * 退回原因
     */
    private String backReason;
    /**
     * 头部关联任务
     */
    private Long activityId;
    /**
     * 任务相关信息
     */
    private List<EvalBackTaskDto> taskList;

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }

    public List<EvalBackTaskDto> getTaskList() {
        return taskList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show through
     * getTaskList; null is accepted and returned unchanged.
     */
    public void setTaskList(List<EvalBackTaskDto> taskList) {
        this.taskList = taskList;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }
}

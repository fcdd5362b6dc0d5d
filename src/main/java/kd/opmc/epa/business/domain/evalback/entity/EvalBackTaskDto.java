package kd.opmc.epa.business.domain.evalback.entity;

import java.util.List;

/**
 * One task to send back within EvalBatchBackDto: the run task and the indicators it returns.
 */
public class EvalBackTaskDto {

    /**
     * 运行任务id
     */
    private Long taskId;

    /**
     * 退回的指标id; null is sent as an empty list
     */
    private List<Long> indicatorIdList;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getIndicatorIdList() {
        return indicatorIdList;
    }

    public void setIndicatorIdList(List<Long> indicatorIdList) {
        this.indicatorIdList = indicatorIdList;
    }
}

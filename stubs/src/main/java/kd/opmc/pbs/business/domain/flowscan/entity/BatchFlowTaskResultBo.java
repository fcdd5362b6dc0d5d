// Stand-in for the performance base's BatchFlowTaskResultBo: the batch tasks made for a run of flow starts: their ids, the task type, and the operation type and detail of the result.
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BatchFlowTaskResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> batchTaskIdList = new ArrayList<>();
    private String taskType;
    private String operationType;
    private String resultDetial;

    public List<Long> getBatchTaskIdList() {
        return batchTaskIdList;
    }

    public void setBatchTaskIdList(List<Long> batchTaskIdList) {
        this.batchTaskIdList = batchTaskIdList;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setResultDetial(String resultDetial) {
        this.resultDetial = resultDetial;
    }
}

// Stand-in for the performance base's ReWriteEvalObjRequest: what the batch-task consumer reports back to the module after starting flows: the task type, the counts, and the evaluation objects handled.
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.io.Serializable;
import java.util.List;

public class ReWriteEvalObjRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String taskType;
    private final int totalCount;
    private final int failureCount;
    private final List<ReWriteEvalObjInfo> reWriteEvalObjInfoList;

    public ReWriteEvalObjRequest(String taskType, int totalCount, int failureCount,
            List<ReWriteEvalObjInfo> reWriteEvalObjInfoList) {
        this.taskType = taskType;
        this.totalCount = totalCount;
        this.failureCount = failureCount;
        this.reWriteEvalObjInfoList = reWriteEvalObjInfoList;
    }

    public String getTaskType() {
        return taskType;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public List<ReWriteEvalObjInfo> getReWriteEvalObjInfoList() {
        return reWriteEvalObjInfoList;
    }

    /** One evaluation object that was handled, with the process started for it. */
    public static class ReWriteEvalObjInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Long evalObjId;
        private final Long ruProcId;

        public ReWriteEvalObjInfo(Long evalObjId, Long ruProcId) {
            this.evalObjId = evalObjId;
            this.ruProcId = ruProcId;
        }

        public Long getEvalObjId() {
            return evalObjId;
        }

        public Long getRuProcId() {
            return ruProcId;
        }
    }
}

// Stand-in for the performance base's BatchFlowTaskService: gives the batch number of a run of flow starts (task type value, time and a number of the store's id sequence).
package kd.opmc.pbs.business.domain.flowscan.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.Store;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

public class BatchFlowTaskService {

    private static final BatchFlowTaskService INSTANCE = new BatchFlowTaskService();

    public static BatchFlowTaskService getInstance() {
        return INSTANCE;
    }

    public String requireBatchNoByBatchTask(TaskTypeEnum taskType) {
        return taskType.getValue() + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + Store.nextId();
    }
}

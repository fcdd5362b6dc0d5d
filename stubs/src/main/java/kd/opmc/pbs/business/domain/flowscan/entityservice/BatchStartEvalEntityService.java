// Stand-in for the performance base's BatchStartEvalEntityService: the data calls on the batch flow tasks (entity pbs_batchstarteval: tasktype, taskstatus, batchno, entryentity with one row per object) in the store: it makes the batch task of a run of flow starts and finds the objects that still have an uncompleted one.
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public class BatchStartEvalEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchstarteval");

    private static final BatchStartEvalEntityService INSTANCE = new BatchStartEvalEntityService();

    public static BatchStartEvalEntityService getInstance() {
        return INSTANCE;
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** Stores one unprocessed batch task of the type with an entry per bo; gives its id and the type. */
    public BatchFlowTaskResultBo generateBatchFlowTaskData(List<FlowRuProcBo> bos, String taskType) {
        Date now = new Date();
        long userId = RequestContext.get() == null ? 0L : RequestContext.get().getCurrUserId();
        DynamicObject batch = generateEmptyDynamicObject();
        batch.set("tasktype", taskType);
        batch.set("taskstatus", TaskStatusEnum.UNPROCESS.getValue());
        batch.set("batchno", bos.isEmpty() ? null : bos.get(0).getBatchNo());
        batch.set("creator", userId);
        batch.set("createtime", now);
        batch.set("modifier", userId);
        batch.set("modifytime", now);
        DynamicObjectCollection entries = batch.getDynamicObjectCollection("entryentity");
        for (FlowRuProcBo bo : bos) {
            DynamicObject entry = entries.addNew();
            entry.set("actevaobj", bo.getActEvalObjId());
            entry.set("activity", bo.getActivityId());
            entry.set("flowvid", bo.getFlowVid());
            entry.set("workflowtype", bo.getWorkflowType());
            entry.set("settingmode", bo.getSettingMode());
            entry.set("entrytaskstatus", EntryTaskStatusEnum.UNEXECUTE.getValue());
            entry.set("excutecount", 0);
        }
        saveOne(batch);
        BatchFlowTaskResultBo result = new BatchFlowTaskResultBo();
        result.getBatchTaskIdList().add(batch.getLong("id"));
        result.setTaskType(taskType);
        return result;
    }

    /** The given objects that are in a batch task of the type that is not processed yet. */
    public List<Long> getActevaobjUnCompletedTask(List<Long> objIds, String taskType) {
        QFilter filter = new QFilter("tasktype", "=", taskType).and("taskstatus", "in",
                Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(), TaskStatusEnum.PUSHED.getValue(),
                        TaskStatusEnum.PROCESSING.getValue()));
        List<Long> result = new ArrayList<>();
        for (DynamicObject batch : query(null, new QFilter[] {filter})) {
            for (DynamicObject entry : batch.getDynamicObjectCollection("entryentity")) {
                long objId = entry.getLong("actevaobj");
                if (objIds.contains(objId) && !result.contains(objId)) {
                    result.add(objId);
                }
            }
        }
        return result;
    }
}

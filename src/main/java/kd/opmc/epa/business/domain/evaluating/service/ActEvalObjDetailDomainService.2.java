package kd.opmc.epa.business.domain.evaluating.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * Domain service for the evaluation object detail page. It checks that a flow task exists, belongs
 * to the current user and is still actionable, submits or rolls back tasks, and reads summary area
 * evaluation records. It holds no state of its own; all collaborators are shared singletons.
 */
public class ActEvalObjDetailDomainService {

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    private static final FlowRuSecondDomainService FLOW_RU_SEC_PROC_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

    private static final ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = ObjSumAreaRecordEntityService.getInstance();

    /**
     * Returns (true, "") when the task can be handled, otherwise (false, localized message).
     * Checks run in order: existence and ownership, process STOP, process DEPRECATED, then task
     * REJECTED or EXPIRED. The first failure wins.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {

        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }

        DynamicObject taskDy = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long userId = RequestContext.get().getCurrUserId();
        // A task handled by another user gets the same message as a missing task, so the caller
        // cannot tell the two apart.
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }

        // The process status is checked before the task status. A stopped process therefore
        // reports the pause message even when the task itself is also rejected or expired.
        String flowStatus = taskDy.getString("flowruproc.procstatus");
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("评估流程“{0}”恢复正常后，评估任务将重新发送，届时可再次评估。", "ActEvalObjDetailDomainService_1", "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));
        }
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailDomainService_2", "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));
        }
        // Only REJECTED and EXPIRED tasks are refused here, and every other task status passes.
        // checkEvalTaskAndProcStatus refuses RETURNED, EXPIRED and PROCESSED instead, so the two
        // checks can disagree about the same task.
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailDomainService_2", "opmc-epa-business", new Object[]{taskStatus.getText()}));
        }else {
            return new Pair<>(Boolean.TRUE, "");
        }
    }

    /**
     * Same checks and order as checkTaskInfo(Long), but the messages are built around strType, the
     * operation name. In the STOP message strType fills {0}, {2} and {3}, and the process status
     * text fills {1}.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId, String strType) {

        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }

        DynamicObject taskDy = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }

        String flowStatus = taskDy.getString("flowruproc.procstatus");
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("{0}流程{1}，{2}流程恢复正常后将发送通知消息给您，之后您可再{3}", "ActEvalObjDetailDomainService_3", "opmc-epa-business", new Object[]{strType, FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText(), strType, strType}));
        }
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("{0}流程{1}，已无需{2}", "ActEvalObjDetailDomainService_4", "opmc-epa-business", new Object[]{strType, FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText(), strType}));
        }
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("{0}任务{1}，无需处理。", "ActEvalObjDetailDomainService_5", "opmc-epa-business", new Object[]{strType, taskStatus.getText()}));
        } else {
            return new Pair<>(Boolean.TRUE, "");
        }
    }

    /**
     * Runs checkTaskInfo on each id in order. "status" is set to true only when at least one id
     * passes, and "checkedTaskList" then holds the passing ids in input order. When none pass,
     * "errorMsg" is picked from the collected messages, and a later match overwrites an earlier
     * one. An empty input list yields an empty map.
     */
    public Map<String, Object> checkTaskList(List<Long> taskIdList) {
        Map<String, Object> result = new HashMap<>(16);
        List<Long> checkedTaskList = new ArrayList<>(10);
        List<String> errorMsgList = new ArrayList<>(10);
        for (Long taskId : taskIdList) {
            Pair<Boolean, String> checkResult = checkTaskInfo(taskId);
            if (checkResult.getKey()) {
                result.put("status", Boolean.TRUE);
                checkedTaskList.add(taskId);
            } else {
                errorMsgList.add(checkResult.getValue());
            }
        }
        // Once any id passes, the messages of the failing ids are dropped.
        if (checkedTaskList.size() > 0) {
           result.put("checkedTaskList", checkedTaskList);
        } else {
            if (errorMsgList.contains("not_exist")) {
                result.put("errorMsg", ResManager.loadKDString("任务已失效", "ActEvalObjDetailDomainService_6", "opmc-epa-business", new Object[0]));
            }
            if (errorMsgList.contains("stop")) {
                result.put("errorMsg", ResManager.loadKDString("任务已暂停", "ActEvalObjDetailDomainService_7", "opmc-epa-business", new Object[0]));
            }
            if (errorMsgList.contains("not_exist")) {
                result.put("errorMsg", ResManager.loadKDString("任务不存在", "ActEvalObjDetailDomainService_8", "opmc-epa-business", new Object[0]));
            }
        }
        return result;
    }



    public DynamicObject queryAssessForm(long assessFormId) {
        return ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(assessFormId);
    }

    /**
     * The task opens for editing only while it is PROCESSING or WAITING; every other status opens
     * read only.
     */
    public OperationStatus getViewStatusOfTask(Long taskId) {
        DynamicObject taskDy = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if (taskStatus == FlowRuTaskStatusEnum.PROCESSING || taskStatus == FlowRuTaskStatusEnum.WAITING) {
            return OperationStatus.EDIT;
        }
        return OperationStatus.VIEW;
    }

    /**
     * 提交评估任务
     *
     * @param taskId 任务ID
     * @return 提交是否成功
     */
    public boolean submitEvalTask(String taskId) {
        // 校验任务、流程状态，不满足条件抛异常
        checkEvalTaskAndProcStatus(taskId);
        // The check above throws KDBizException on any failure, so this line only runs for a task
        // that exists, belongs to the current user and is still open.
        Map<Long, Boolean> resultMap = FLOW_RU_PROC_DOMAIN_SERVICE.submitTask(Collections.singletonList(Long.parseLong(taskId)));
        // A null map, or a map with no entry for this id, is reported as false instead of
        // throwing.
        if (resultMap != null) {
            Boolean success = resultMap.get(Long.valueOf(taskId));
            if (success != null) {
                return success;
            }
        }
        return false;
    }

    /**
     * 查询评估任务状态
     *
     * @param taskId 任务ID
     * @return 任务状态
     */
    public FlowRuTaskStatusEnum getTaskStatus(String taskId) {
        // A blank id is treated as an expired task rather than raising an error.
        if (HRStringUtils.isBlank(taskId)) {
            return FlowRuTaskStatusEnum.EXPIRED;
        }
        DynamicObject evalTask = FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTask(Long.parseLong(taskId));
        return FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
    }

    /**
     * 批量查询评估任务状态
     *
     * @param taskIds 任务ID列表
     * @return 第一个已退回、已失效或已处理的任务状态，没有则为 null
     */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        // A null or empty list reports EXPIRED, the same as a blank single id in getTaskStatus.
        if (taskIds == null || taskIds.isEmpty()) {
            return FlowRuTaskStatusEnum.EXPIRED;
        }

        // Returns the first task, in array order, whose status is RETURNED, EXPIRED or PROCESSED,
        // skipping null entries. A null return means none of the tasks is in those states.
        DynamicObject[] evalTasks = FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTasks(taskIds);
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                if (evalTask == null) {
                    continue;
                }

                FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                if (taskStatusEnum != null) {
                    String statusCode = taskStatusEnum.getCode();
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                    ) {
                        return taskStatusEnum;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 校验任务、流程状态，不满足条件抛异常
     *
     * @param taskId 任务ID
     */
    public void checkEvalTaskAndProcStatus(String taskId) {
        // A blank id fails with the same message as a missing or foreign task.
        if (HRStringUtils.isBlank(taskId)) {
            throw new KDBizException(
                    ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0])
            );
        }
        // A non-numeric id throws NumberFormatException from Long.parseLong, not KDBizException.
        DynamicObject evalTask = FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTask(Long.parseLong(taskId));
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
            throw new KDBizException(
                    ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                            "opmc-epa-business", new Object[0])
            );
        }

        // 任务状态判断
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
        // Here the task status is checked before the process status, the reverse of checkTaskInfo.
        // A processed task inside a stopped process gets the task message, not the pause message.
        if (taskStatus != null) {
            String statusCode = taskStatus.getCode();
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                    FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                    FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
            ) {
                String res = ResManager.loadKDString("评估任务{0}，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business", new Object[]{taskStatus.getText()});
                throw new KDBizException(res);
            }
        }

        // 流程状态判断
        DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
        // If the task has no linked process, only the task status checks apply.
        if (ruProc != null) {
            String procStatus = ruProc.getString("procstatus");
            if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                String tips = ResManager.loadKDString("评估流程“{0}”恢复正常后，评估任务将重新发送，届时可再次评估。", "ActEvalObjDetailDomainService_1",
                        "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                throw new KDBizException(tips);
            }
            else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                String tips = ResManager.loadKDString("评估流程{0}已完成，无需提交。", "ActEvalObjDetailDomainService_10",
                        "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                throw new KDBizException(tips);
            }
        }
    }

    /**
     * 校验任务、流程状态，不满足条件抛异常
     *
     * @param taskIdList 任务ID列表
     */
    public void checkEvalTaskAndProcStatus(List<Long> taskIdList) {
        // A null or empty list fails before any query is made.
        if (taskIdList == null || taskIdList.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0])
            );
        }

        DynamicObject[] evalTasks = FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTasks(taskIdList);
        long userId = RequestContext.get().getCurrUserId();
        // A null result array, or a null entry in it, passes without error.
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                if (evalTask == null) {
                    continue;
                }

                // The first task that fails throws at once, and the tasks after it are not
                // checked.
                if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
                    throw new KDBizException(
                            ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                                    "opmc-epa-business", new Object[0])
                    );
                }

                // 任务状态判断
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                if (taskStatus != null) {
                    String statusCode = taskStatus.getCode();
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                    ) {
                        String res = ResManager.loadKDString("评估任务{0}，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business", new Object[]{taskStatus.getText()});
                        throw new KDBizException(res);
                    }
                }

                // 流程状态判断
                DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
                if (ruProc != null) {
                    String procStatus = ruProc.getString("procstatus");
                    if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                        String tips = ResManager.loadKDString("评估流程“{0}”恢复正常后，评估任务将重新发送，届时可再次评估。", "ActEvalObjDetailDomainService_1",
                                "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                        throw new KDBizException(tips);
                    } else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                        String tips = ResManager.loadKDString("评估流程{0}已完成，无需提交。", "ActEvalObjDetailDomainService_10",
                                "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                        throw new KDBizException(tips);
                    }
                }
            }
        }
    }

    /**
     * 退回评估任务
     *
     * @param taskIds 任务ID集合
     * @param reason 退回原因
     * @return 退回结果
     */
    public FlowValidateResultBo rollBackEvalTask(List<Long> taskIds, String reason) {
        // Delegates directly, with no ownership or status check of its own; callers run those
        // checks first if they need them.
        return FLOW_RU_SEC_PROC_DOMAIN_SERVICE.batchRollbackTasks(taskIds, reason);
    }

    /**
     * 退回到指定任务
     * @param rollbackParamBos 退回信息参数
     * @return 退回结果
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> rollbackParamBos) {
        return FLOW_RU_SEC_PROC_DOMAIN_SERVICE.rollbackToSpecifiedTask(rollbackParamBos);
    }

    /**
     * 评估任务流程是否为待处理状态
     *
     * @param taskId 任务ID
     * @return 是否待处理状态
     */
    public boolean isEvalTaskProcStatusPending(Long taskId) {
        // False when the id is null or the task has no process record.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.PENDING.getCode().equals(procStatus);
    }

    /**
     * 评估任务流程是否为暂停状态
     *
     * @param taskId 任务ID
     * @return 是否暂停状态
     */
    public boolean isEvalTaskProcStatusStop(Long taskId) {
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.STOP.getCode().equals(procStatus);
    }


    /**
     * 评估任务流程是否为已失效状态
     *
     * @param taskId 任务ID
     * @return 是否已失效状态
     */
    public boolean isEvalTaskProcStatusDeprecated(Long taskId) {
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus);
    }

    /**
     * 获取评估任务 procStatus 状态值
     *
     * @param taskId 评估任务ID
     * @return 流程状态
     */
    private static String getTaskProcStatus(Long taskId) {
        // A null id or a missing process record yields null, which the three status predicates
        // turn into false.
        if (taskId == null) {
            return null;
        }

        DynamicObject procDynamicObj = FLOW_RU_PROC_DOMAIN_SERVICE.getTaskProcDynamicObj(taskId);
        if (procDynamicObj == null) {
            return null;
        }

        return procDynamicObj.getString("procstatus");
    }

    /**
     * Returns only records whose task is PROCESSED, or an empty array if there are none. No sort
     * order is requested, unlike the two query methods below.
     */
    public DynamicObject[] querySumAreaEvalRecord(long evalObjId) {
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        DynamicObject[] recordDys = SUM_AREA_RECORD_ENTITY.query(
                "modifytime, ole, ose, eval, actevalobj, " +
                        "flowrutask.taskstatus, " +
                        "flowrutask.handler, " +
                        "flowrunode, flowrurole",
                new QFilter[]{evalObjFilter});
        return Arrays.stream(recordDys).filter(recordDy -> HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())).toArray(DynamicObject[]::new);
    }

    /**
     * Unfiltered by task status and sorted newest modification first.
     */
    public DynamicObject[] querySumAreaEvalRecordDesc(long evalObjId) {
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        return SUM_AREA_RECORD_ENTITY.query(
                "modifytime, ole, ose, eval, actevalobj, " +
                        "flowrutask.taskstatus, " +
                        "flowrutask.handler, " +
                        "flowrunode, flowrurole",
                new QFilter[]{evalObjFilter}, "modifytime desc");
    }

    /**
     * All listed objects' records come back in one array, sorted by modifytime across objects, so
     * callers group them by actevalobj themselves.
     */
    public DynamicObject[] querySumAreaEvalRecordBatch(List<Long> actEvaObjIds) {
        QFilter evalObjFilter = new QFilter("actevalobj", "in", actEvaObjIds);
        return SUM_AREA_RECORD_ENTITY.query(
                "modifytime, ole, ose, eval, actevalobj, " +
                        "flowrutask.taskstatus, " +
                        "flowrutask.handler, " +
                        "flowrunode, flowrurole",
                new QFilter[]{evalObjFilter}, "modifytime desc");
    }

    public DynamicObject queryTaskInfo(Long taskId) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
    }

    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPks(taskIds);
    }

    public DynamicObject querySumConfInfoById(long sumConfId) {
        return ASSESS_FORM_DOMAIN_SERVICE.querySumConfigByPk(sumConfId);
    }
}

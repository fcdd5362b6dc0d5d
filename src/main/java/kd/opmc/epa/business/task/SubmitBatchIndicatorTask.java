/*
 * Submits indicator tasks for a batch of evaluation objects and reports progress at 10, 20, 60 and
 * 80 percent. execute first gathers context: flow records, task records, tasks sitting on nodes
 * locked by another user (getLockedNode), person names, the activity's assessment form, and
 * whether each object's flow is at its last node (currentIsLastNode). All of this goes into an
 * IndicateSubmitParam for the check extension point, which fills the messages, the objects that
 * passed and the task ids allowed to submit. Those tasks are submitted in one call, passing
 * objects get weights and indicator scores updated, and the result map goes to the scheduler and
 * to the result extension point.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.task.extpoint.IndicatorBatchSubmitCheckService;
import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;
import kd.opmc.epa.business.task.extpoint.impl.IndicatorBatchSubmitCheckServiceImpl;
import kd.opmc.epa.business.task.extpoint.impl.SubmitBatchIndicatorResultServiceImpl;
import kd.opmc.epa.business.task.extpoint.vo.IndicateSubmitParam;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;

/**
 * 批量提交任务调度
 */
public class SubmitBatchIndicatorTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(SubmitBatchIndicatorTask.class);
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();
    private final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //考核对象ID
        List<Long> objIds = (List<Long>) SerializationUtils.deSerializeFromBase64(map.get("evaluationObjectIds").toString());
        // taskMap maps each evaluation object id to its task id. Its values are the tasks whose
        // nodes and locks are inspected, and it is later used to find the task of each object that
        // passed the check.
        Map<Long, Long> taskMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(map.get("taskMap").toString());
        Map<String, List<String>> indicatorMustInputMap = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(map.get("indicatorMustInputMap").toString());
        List<Long> taskList = new ArrayList<>(taskMap.values());
        HashMap<String, Object> resultMap = new HashMap<>(16);
        //总体
        resultMap.put("valTotalNum", objIds.size());
        resultMap.put("valDealNum", 0);
        //进度：发起
        resultMap.put("startTotalNum", objIds.size());
        resultMap.put("startDealNum", 0);
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作", "SubmitBatchIndicatorTask_0", "opmc-epa-business", new Object[0]);
        feedbackProgress(10, desc, resultMap);

        // An empty id list ends the job after the 10 percent feedback, without sending custom
        // data.
        if (ObjectUtils.isEmpty(objIds)) {
            return;
        }

        List<String> msgList = new ArrayList<>(16);
        // 提交成功的考核对象
        List<Long> successObj = new ArrayList<>(16);
        //可以提交的任务ID
        List<Long> canSubmitTask = new ArrayList<>(16);

        //获取所有流程签核信息
        DynamicObject[] dynamicObjects = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByEvaObjIds(objIds);
        //获取所有任务 使用其获取上下文操作人信息、
        DynamicObject[] taskDys = FLOW_RU_PROC_APPLICATION_SERVICE.queryNoOperateTasksById(taskList);

        // The VO supplies the node ids for the lock check, plus a task-to-node map used to find
        // which tasks sit on a locked node.
        NodeIdAndTaskIdMapVO nodeIdAndTaskIdMapVO = FLOW_RU_PROC_APPLICATION_SERVICE.getNodeIdAndTaskIdMapVO(taskList);
        List<Long> nodeIds = nodeIdAndTaskIdMapVO.getNodeId();
        Map<Long, Long> taskNodeIdMap = nodeIdAndTaskIdMapVO.getTaskNodeIdMap();

        Map<Long, DynamicObject> nodeIdUserDyMap = new HashMap<>(16);
        Map<Long, DynamicObject> taskIdUserDyMap = new HashMap<>(16);
        Map<Long, Boolean> isLastNodeMap = new HashMap<>(16);

        //获取被锁住的节点对应的人员信息
        List<Long> lockedNodeList = getLockedNode(nodeIds, nodeIdUserDyMap);

        //再次循环所有节点，如果存在存在脏任务，则收集，最后填充提交的错误信息
        List<Long> lockedTaskList = new ArrayList<>(10);
        // Several tasks can share one node, so each locked node is matched against every task;
        // each matched task gets the lock holder's user object, taken from nodeIdUserDyMap.
        for (Long lockedNodeId : lockedNodeList) {
            taskNodeIdMap.forEach((taskId1, nodeId) -> {
                if (lockedNodeId.equals(nodeId)) {
                    lockedTaskList.add(taskId1);
                    taskIdUserDyMap.put(taskId1, nodeIdUserDyMap.get(nodeId));
                }
            });
        }
        feedbackProgress(20, desc, resultMap);
        Map<Long, String> personNameAndNumberMap = APP_SERVICE.getPersonNameAndNumberByIds(objIds);

        // 获取流程 根据考核对象获取流程版本 根据流程获取当前节点 根据考核对象获取任务实体
        List<Long> flowVid = getFlowVid(objIds);
        // Keeps only the flow records whose flow version is one of the objects' formulated flows;
        // these drive the last-node check and are passed to the check service.
        List<DynamicObject> flowsDys = Arrays.stream(dynamicObjects)
                .filter(dynamicObject1 -> flowVid.contains(dynamicObject1.getLong("flowv.id")))
                .collect(Collectors.toList());

        //通过考核对象获取考核方案,需要取部分值可能需要
        DynamicObject[] evalDynamicObject = APP_SERVICE.loadDynamicObjectArray(objIds);
        // Each of these early returns logs an error and ends the job without custom data or any
        // submission.
        if (HRArrayUtils.isEmpty(evalDynamicObject)) {
            LOG.error("evalDynamicObject is empty");
            return;
        }
        // The activity, and through it the assessment form, is read from the first object only, so
        // every object in the batch is treated as belonging to that activity.
        DynamicObject actObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(evalDynamicObject[0].getLong("activity.id"));
        if (HRObjectUtils.isEmpty(actObj)) {
            LOG.error("actObj is empty");
            return;
        }
        long ruleId = actObj.getLong("assessform.id");
        DynamicObject ruleDy = APP_SERVICE.queryAssessForm(ruleId);
        if (HRObjectUtils.isEmpty(ruleDy)) {
            LOG.error("ruleDy is empty");
            return;
        }

        for (DynamicObject dynamicObject : flowsDys) {
            // The flow record's actevalobj value is the evaluation object id; currentIsLastNode
            // queries that object's flow again for each record.
            long id = dynamicObject.getLong("actevalobj");
            boolean isLastNode = currentIsLastNode(id);
            isLastNodeMap.put(id, isLastNode);
        }


        //校验
        IndicateSubmitParam indicateSubmitParam = new IndicateSubmitParam();
        indicateSubmitParam.setEvalObjTaskMap(taskMap);
        indicateSubmitParam.setTaskDynamicObjects(taskDys);
        indicateSubmitParam.setTaskIdUserDynamicObjectMap(taskIdUserDyMap);
        indicateSubmitParam.setIsLastNodeMap(isLastNodeMap);
        indicateSubmitParam.setLockedTaskList(lockedTaskList);
        indicateSubmitParam.setPersonNameAndNumberMap(personNameAndNumberMap);
        indicateSubmitParam.setFlowDynamicObject(flowsDys);
        indicateSubmitParam.setEvalDynamicObject(evalDynamicObject);
        indicateSubmitParam.setAssessFormDynamicObject(ruleDy);
        indicateSubmitParam.setIndicatorMustInputMap(indicatorMustInputMap);

        IndicatorBatchSubmitCheckService indicatorBatchSubmitCheckService = new IndicatorBatchSubmitCheckServiceImpl();
        // The default check implementation is wrapped in a plugin proxy for the named extension
        // point, so an extension registered there can take its place. The check fills msgList,
        // successObj and canSubmitTask as output lists.
        HRPluginProxy<IndicatorBatchSubmitCheckService> proxy = HRPlugInProxyFactory.create(indicatorBatchSubmitCheckService, IndicatorBatchSubmitCheckService.class, "kd.opmc.epa.business.task.extpoint.IndicatorBatchSubmitCheckService#batchSubmitCheck", (PluginFilter) null);
        proxy.callReplaceIfPresent(checkService -> checkService.batchSubmitCheck(msgList, successObj, canSubmitTask, indicateSubmitParam));

        // valDealNum is set to the full count regardless of how many objects passed the check.
        resultMap.put("valDealNum", objIds.size());
        feedbackProgress(60, desc, resultMap);

        List<Long> submitTaskSuccessList = new LinkedList<>();
        //调用base提交任务,执行提交任务
        Map<Long, Boolean> taskIdResultMap = FLOW_RU_PROC_APPLICATION_SERVICE.submitTask(canSubmitTask);
        for (Long id : successObj) {
            Long taskId = taskMap.get(id);
            LOG.info("obj:{} ,submitTask taskId:{}", id, taskId);
            // Each passing object's task is found through taskMap. A false result adds a message
            // naming the person from personNameAndNumberMap instead of counting as a success.
            boolean submitTask = taskIdResultMap.get(taskId);
            if (submitTask) {
                submitTaskSuccessList.add(id);
            } else {
                String msg = ResManager.loadKDString("{0}：调用绩效工作流失败，请联系IT管理员。", "SubmitBatchIndicatorTask_1", "opmc-epa-business", new Object[]{personNameAndNumberMap.get(id)});
                msgList.add(msg);
            }
        }

        //提交成功的进行更新指标
        APP_SERVICE.batchUpdateWeightAndIndctrScore(submitTaskSuccessList);

        resultMap.put("startDealNum", objIds.size());
        feedbackProgress(80, desc, resultMap);

        // 最终返回结果
        resultMap.put("msgList", !ObjectUtils.isEmpty(msgList) && msgList.size() > 1 ? msgList.stream().distinct().collect(Collectors.toList()) : msgList);
        resultMap.put("success", submitTaskSuccessList.size());
        // fail counts every object that was not successfully submitted, including those the check
        // rejected or left out of successObj.
        resultMap.put("fail", objIds.size() - submitTaskSuccessList.size());
        resultMap.put("total", objIds.size());
        feedbackCustomdata(resultMap);
        // These entries are added after the scheduler feedback, so the result extension point also
        // gets the passing objects, all ids and the task map on the same map.
        resultMap.put("successObj", successObj);
        resultMap.put("evaluationObjectIds", objIds);
        resultMap.put("taskMap", taskMap);

        // The result extension point follows the same proxy pattern as the check and receives the
        // finished result map.
        SubmitBatchIndicatorResultService submitBatchIndicatorResultService = new SubmitBatchIndicatorResultServiceImpl();
        HRPluginProxy<SubmitBatchIndicatorResultService> pluginProxy = HRPlugInProxyFactory.create(submitBatchIndicatorResultService, SubmitBatchIndicatorResultService.class, "kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService#submitTaskResult", null);
        pluginProxy.callReplaceIfPresent(resultService -> resultService.submitTaskResult(resultMap));
    }


    /**
     * 获取被锁住的节点，便于后续可编辑判断加入返回信息
     *
     * @param nodeIds          - 节点id
     * @param nodeIdUserDyMap- 输出参数  节点id和人员的对象映射
     * @return - 被锁住的节点
     */
    private List<Long> getLockedNode(List<Long> nodeIds, Map<Long, DynamicObject> nodeIdUserDyMap) {
        List<Long> lockedNodeList = new ArrayList<>(10);
        Map<Long, Long> nodeIdUserIdMap = new HashMap<>(16);
        List<Long> lockUserList = new ArrayList<>(10);
        for (Long nodeId : nodeIds) {
            //每个节点创建一个互斥锁并读取锁信息
            DataMutex dataMutex = DataMutex.create();
            // Each node id is used as the lock's data id under the default_netctrl group for the
            // epa_actevalobj entity.
            Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl",
                    "epa_actevalobj");
            // No lock info means the node is free, and lock info without a userid is ignored as
            // well.
            if (lockInfoMap != null) {
                //获取当前操作用户
                Long currentUserId = UserServiceHelper.getCurrentUserId();
                //userid不为空,
                //锁信息为当前操作人
                if (lockInfoMap.get("userid") != null) {
                    Long userId = Long.valueOf(lockInfoMap.get("userid"));
                    // A lock held by the current user is skipped; a lock whose userid is 0 or
                    // belongs to any other user marks the node as locked.
                    if ((userId != 0) && currentUserId.equals(userId)) {
                        continue;
                    }
                    lockedNodeList.add(nodeId);
                    lockUserList.add(userId);
                    nodeIdUserIdMap.put(nodeId, userId);
                }
            }
        }
        // User objects for all lock holders are loaded in one cached read and written into the
        // caller's nodeIdUserDyMap, keyed by node.
        Map<Object, DynamicObject> idUserMap = BusinessDataServiceHelper.loadFromCache(lockUserList.toArray(), "bos_user");
        nodeIdUserIdMap.forEach((nodeId1, userId1) -> {
            nodeIdUserDyMap.put(nodeId1, idUserMap.get(userId1));
        });

        return lockedNodeList;
    }


    /**
     * 判断任务所在节点的审核人是否可编辑
     *
     * @param taskId- 任务id
     * @return 审核人是否可编辑，未找到节点角色时为true
     */
    private boolean isReviewerCanEdit(Long taskId) {
        DynamicObject nodeRole = FLOW_RU_PROC_APPLICATION_SERVICE.queryNodeRoleByTask(taskId);
        if (HRObjectUtils.isEmpty(nodeRole)) {
            LOG.warn("nodeRole is empty!");
            return true;
        }
        return nodeRole.getBoolean("reviewercanedit");
    }


    /**
     * 判断当前节点是否为流程最后执行节点
     *
     * @param objId - 考核对象id
     * @return-当前节点是否为最后节点
     */
    private boolean currentIsLastNode(Long objId) {
        // The object's formulated flow id serves both as the flow-version filter for its flow
        // records and as the version used to load workflow definitions.
        DynamicObject dynamicObject = APP_SERVICE.queryEvaluatedObj(objId);
        long flowId = dynamicObject.getLong("formulateflow.id");
        List<Long> flowIds = new ArrayList<>(16);
        flowIds.add(flowId);
        List<Long> objIds = new ArrayList<>(16);
        objIds.add(objId);
        DynamicObject[] dynamicObjects = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByEvaObjIds(objIds);
        //id一致的
        List<DynamicObject> objects = Arrays.stream(dynamicObjects)
                .filter(dyc -> HRObjectUtils.equals(dyc.getLong("flowv.id"), flowId))
                .collect(Collectors.toList());
        LOG.info("objects size {}", objects.size());
        // No matching flow record means no current node, so the object is treated as not being at
        // its last node.
        if (ObjectUtils.isEmpty(objects)) {
            LOG.info("currentIsLastNode false");
            return false;
        }
        DynamicObject[] workFlows = WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVid(flowIds);
        // Only the first matching record's current node is used; an id of 0 means the flow has no
        // current node.
        long currentNode = objects.get(0).getLong("currentnode.id");
        if (currentNode == 0) {
            LOG.info("currentIsLastNode false");
            return false;
        }
        FlowRuNodeBo ruNodeInstance = FLOW_RU_PROC_APPLICATION_SERVICE.getRuNodeInstance(currentNode);
        DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
        String entrySeq = flowDefNode.getString("entryseq");
        LOG.info("entrySeq {}", entrySeq);
        if (HRArrayUtils.isNotEmpty(workFlows)) {
            LOG.info("--------------currentIsLastNode entrySeq:{};nodenum:{};-----------------------", entrySeq, workFlows[0].getString("nodenum"));
            // Returns true only when the current node's definition entryseq text equals the first
            // workflow's nodenum text, for example both "3"; if no workflow is found it returns
            // false.
            return HRStringUtils.equals(entrySeq, workFlows[0].getString("nodenum"));
        }
        LOG.info("currentIsLastNode false");
        return false;

    }

    //获取流程
    private List<Long> getFlowVid(List<Long> ids) {
        // Returns one formulated flow id per loaded evaluation object. execute uses the list only
        // as a membership filter, so its order and any duplicates do not matter.
        DynamicObject[] dynamicObjects = APP_SERVICE.queryById("formulateflow", ids);
        return Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("formulateflow.id")).collect(Collectors.toList());
    }

}

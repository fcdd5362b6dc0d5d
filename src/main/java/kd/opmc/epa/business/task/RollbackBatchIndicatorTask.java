/*
 * Background job that rolls back the workflow tasks of a batch of evaluation objects and reports
 * progress and a result summary to the caller. execute decodes the Base64-serialized object ids
 * and the two id maps, and uses getLockedNode to find workflow nodes locked by other users. It
 * drops objects that fail the extension-point check or sit on a locked node. The remaining tasks
 * go to one batchRollbackTasks call, weights and indicator scores are updated for objects whose
 * rollback succeeded, and counts plus collected messages are published through feedbackCustomdata.
 * Progress is reported at 0, 10, 20, 60 and 80 percent.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.task.extpoint.IndicatorBatchRollbackCheckService;
import kd.opmc.epa.business.task.extpoint.impl.IndicatorBatchRollbackCheckServiceImpl;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;

/**
 *description:撤销提交
 */
public class RollbackBatchIndicatorTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(RollbackBatchIndicatorTask.class);

    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // All three keys must be present, since toString is called on each value without a null
        // check; taskMap maps evaluation object id to task id, and objMap maps task id back to
        // object id.
        List<Long> objIds = (List<Long>) SerializationUtils.deSerializeFromBase64(params.get("evaluationObjectIds").toString());
        Map<Long,Long> taskMap = (Map<Long,Long>) SerializationUtils.deSerializeFromBase64(params.get("taskMap").toString());
        Map<Long,Long> objMap = (Map<Long,Long>) SerializationUtils.deSerializeFromBase64(params.get("objMap").toString());
        String reason = "";
        if (params.get("reason") != null) {
            reason = (String) params.get("reason");
        }
        List<Long> tasklist = new ArrayList<>(taskMap.values());
        String desc = ResManager.loadKDString("回退过程中请勿退出页面", "RollbackBatchIndicatorTask_0", "opmc-epa-business");
        // The validation and start counters both begin at the object count with nothing processed;
        // each processed count is set to the full total, one after the validation loop and one
        // after the rollback call.
        HashMap<String,Object> resultMap = new HashMap<>(16);
        resultMap.put("valTotalNum",objIds.size());
        resultMap.put("valDealNum",0);
        resultMap.put("startTotalNum",objIds.size());
        resultMap.put("startDealNum",0);
        this.feedbackProgress(0, desc, resultMap);
        // An empty id list ends the task after the 0% report, without any custom data being fed
        // back.
        if (ObjectUtils.isEmpty(objIds)) {
            return;
        }

        // 记录异常信息
        List<String> msgList = new ArrayList<>(16);

        // 获取任务处理类型为空的任务信息
        DynamicObject[] taskDys = FLOW_RU_PROC_APPLICATION_SERVICE.queryNoOperateTasksById(tasklist);
        // 获取节点与任务的对应关系
        NodeIdAndTaskIdMapVO nodeIdAndTaskIdMapVO  = FLOW_RU_PROC_APPLICATION_SERVICE.getNodeIdAndTaskIdMapVO(tasklist);
        List<Long> nodeIds = nodeIdAndTaskIdMapVO.getNodeId();
        Map<Long, Long> taskNodeIdMap = nodeIdAndTaskIdMapVO.getTaskNodeIdMap();
        Map<Long, DynamicObject> nodeIdUserDyMap = new HashMap<>(16);
        Map<Long, DynamicObject> taskIdUserDyMap = new HashMap<>(16);
        // 被锁节点集合
        List<Long> lockedNodeList =  getLockedNode(nodeIds, nodeIdUserDyMap);
        List<Long> lockedTaskList = new ArrayList<>(10);
        // For each locked node, every task on that node is marked locked and mapped to the locking
        // user's record, so the loop below can look up locks by task id.
        for (Long lockedNodeId : lockedNodeList) {
            taskNodeIdMap.forEach((taskId, nodeId) -> {
                if (lockedNodeId.equals(nodeId)) {
                    lockedTaskList.add(taskId);
                    taskIdUserDyMap.put(taskId, nodeIdUserDyMap.get(nodeId));
                }
            });
        }
        this.feedbackProgress(10, desc, resultMap);
        // Display text keyed by object id, used as the prefix of every failure message.
        Map<Long, String> personNameAndNumberMap = APP_SERVICE.getPersonNameAndNumberByIds(objIds);

        // 记录可被操作的任务、数据对象id
        List<Long> canOpTaskList = new LinkedList<>();
        List<Long> canOpObjList = new LinkedList<>();
        this.feedbackProgress(20, desc, resultMap);
        for (Long objId : objIds) {
            // 校验任务是否可操作
            IndicatorBatchRollbackCheckService indicatorBatchRollbackCheckService = new IndicatorBatchRollbackCheckServiceImpl();
            HRPluginProxy<IndicatorBatchRollbackCheckService> proxy = HRPlugInProxyFactory.create(indicatorBatchRollbackCheckService, IndicatorBatchRollbackCheckService.class,
                    "kd.opmc.epa.business.task.extpoint.IndicatorBatchRollbackCheckService#getNoInOperateTaskMsg", (PluginFilter) null);
            List<String> noInOperateTaskMsgList = proxy.callReplaceIfPresent(validate -> validate.getNoInOperateTaskMsg(taskMap.get(objId), taskDys, personNameAndNumberMap.get(objId)));
            if (noInOperateTaskMsgList != null && noInOperateTaskMsgList.size() > 0 && !HRStringUtils.isEmpty(noInOperateTaskMsgList.get(0))) {
                // 任务不可操作的提示信息
                msgList.add(noInOperateTaskMsgList.get(0));
                continue;
            }
            // 当前任务已被制定人操作中，不允许回退
            if (taskMap.get(objId) != null && lockedTaskList.contains(taskMap.get(objId))) {
                DynamicObject lockUserDy = taskIdUserDyMap.get(taskMap.get(objId));
                String lockUserName = lockUserDy == null ? "" : lockUserDy.getString("name");
                String lockUserNumber = lockUserDy == null ? "" : lockUserDy.getString("number");
                String lockedMsgTxt = ResManager.loadKDString("{0}：该人员的任务正在被制定人【{1} {2} 】处理中，不能退回。", "RollbackBatchIndicatorTask_1", "opmc-epa-business", personNameAndNumberMap.get(objId), lockUserName, lockUserNumber);
                // The message is passed through the custom terminology service before it is
                // collected.
                String lockedMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(lockedMsgTxt);
                msgList.add(lockedMsg);
                continue;
            }
            // Task and object ids are appended together, so both lists keep the same order.
            canOpTaskList.add(taskMap.get(objId));
            canOpObjList.add(objId);
        }
        resultMap.put("valDealNum",objIds.size());
        this.feedbackProgress(60, desc, resultMap);
        // 流程平台服务执行成功后更新权重
        List<Long> submitTaskSuccessList = new LinkedList<>();
        // Only result codes -1 and 1 are processed; a null result or any other code leaves the
        // success list empty, so every object is counted as failed.
        FlowValidateResultBo resultBo = FLOW_RU_PROC_APPLICATION_SERVICE.batchRollbackTasks(canOpTaskList,reason);
        if (resultBo !=null) {
        	String resultBoCode =  resultBo.getCode();
        	// Under code -1 a task fails when its id is a key of the validate map, even if the
        	// message is empty; tasks not present succeed and are mapped back to their object
        	// through objMap. A null or empty map means every operable object succeeded.
        	if ("-1".equals(resultBoCode)) {
        		Map<Long,String> ValidateMap = resultBo.getValidateMap();
                if (ValidateMap != null && !ValidateMap.isEmpty()) {
                    for (Long taskId : canOpTaskList) {
                        if (!ValidateMap.containsKey(taskId)) {
                            submitTaskSuccessList.add(objMap.get(taskId));
                        } else {
                        	String msg = ValidateMap.get(taskId);
                        	msgList.add(personNameAndNumberMap.get(objMap.get(taskId)) + '：' + msg);
                        }
                    }
                } else {
                	submitTaskSuccessList.addAll(canOpObjList);
                }
        		// Weights and indicator scores are recalculated only for the successfully
        		// rolled-back object ids.
        		APP_SERVICE.batchUpdateWeightAndIndctrScore(submitTaskSuccessList);
        	} else if ("1".equals(resultBoCode)) {
        		Map<Long,String> ValidateMap = resultBo.getValidateMap();
                if (ValidateMap != null && !ValidateMap.isEmpty()) {
                    for (Long taskId : canOpTaskList) {
                    	String msg = ValidateMap.get(taskId);
                    	if (HRStringUtils.isEmpty(msg)) {
                    		 submitTaskSuccessList.add(objMap.get(taskId));
                    	} else {
                    		msgList.add(personNameAndNumberMap.get(objMap.get(taskId)) + '：' + msg);
                    	}
                    }
                } else {
                	submitTaskSuccessList.addAll(canOpObjList);
                }
                APP_SERVICE.batchUpdateWeightAndIndctrScore(submitTaskSuccessList);
        	}
        }
        resultMap.put("startDealNum",objIds.size());
        this.feedbackProgress(80, desc, resultMap);
        // fail is total minus successes, so it includes objects rejected before the rollback: with
        // 5 objects, 1 rejected by the check, 1 on a locked node and 1 failing validation, success
        // is 2, fail is 3, and there are 3 messages.
        resultMap.put("msgList",msgList);
        resultMap.put("success",submitTaskSuccessList.size());
        resultMap.put("fail",objIds.size()-submitTaskSuccessList.size());
        resultMap.put("total",objIds.size());
        this.feedbackCustomdata(resultMap);
    }

    /**
     * 获取被制定人锁状态的节点集合
     * @param nodeIds:节点ID集合
     * @param nodeIdUserDyMap:用户信息
     * @return 被制定人锁状态的节点ID集合
     */
    private List<Long> getLockedNode(List<Long> nodeIds, Map<Long, DynamicObject> nodeIdUserDyMap) {
        // A node counts as locked when its lock info under the default_netctrl group for
        // epa_actevalobj carries a userid that is not the current user; a userid of 0 is always
        // treated as another user's lock.
        List<Long> lockedNodeList = new ArrayList<>(10);
        Map<Long, Long> nodeIdUserIdMap = new HashMap<>(16);
        List<Long> lockUserList=  new ArrayList<>(10);
        for (Long nodeId : nodeIds) {
            DataMutex dataMutex = DataMutex.create();
            Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
            if (lockInfoMap != null) {
                Long currentUserId = UserServiceHelper.getCurrentUserId();
                if (lockInfoMap.get("userid") != null) {
                    Long userId = Long.valueOf(lockInfoMap.get("userid"));
                    // 锁定人为自己
                    if (userId.longValue() != 0L && currentUserId.equals(userId)) {
                        continue;
                    }
                    lockedNodeList.add(nodeId);
                    lockUserList.add(userId);
                    nodeIdUserIdMap.put(nodeId, userId);
                }
            }
        }
        // Lock users are loaded from the bos_user cache in one call; a user missing from the
        // result leaves a null value for its node, which execute handles with empty name and
        // number.
        final Map<Object, DynamicObject> idUserMap =  BusinessDataServiceHelper.loadFromCache(lockUserList.toArray(), "bos_user");
        nodeIdUserIdMap.forEach((nodeId, userId) -> {
            nodeIdUserDyMap.put(nodeId, idUserMap.get(userId));
        });
        return lockedNodeList;
    }
}

/*
 * Checks a batch indicator submission one flow record at a time and sorts each evaluation object
 * into either an error message or the two success lists. All inputs come from the
 * IndicateSubmitParam, and the caller's msgList, successObj and canSubmitTask are filled in place.
 * For each record the checks run in a fixed order: a blocking task status, then a lock held by
 * another user, then the required-field check, then indicator rule checks. Which rule checks run
 * depends on the current node's type and its reviewer-edit setting. A record stops at the first
 * check that fails.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.task.SubmitBatchIndicatorTask;
import kd.opmc.epa.business.task.extpoint.IndicatorBatchSubmitCheckService;
import kd.opmc.epa.business.task.extpoint.vo.IndicateSubmitParam;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 批量提交操作前扩缩接口的标准实现
 */
public class IndicatorBatchSubmitCheckServiceImpl implements IndicatorBatchSubmitCheckService {

    /**
     * Log entries go under the SubmitBatchIndicatorTask logger name, not this class's name.
     */
    private static final Log LOG = LogFactory.getLog(SubmitBatchIndicatorTask.class);

    /**
     * 活动评估对象应用服务
     */
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    /**
     * 流程应用服务
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    /**
     * 自定义术语领域服务
     */
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * 是否为指标填报最后一个节点
     * @param taskId 输入的任务ID
     * @return true 是 false 否
     */
    private boolean isIndicatorLastNode(Long taskId) {
        // The flow service gives the answer; a true result sends the record down the single-check
        // path in batchSubmitCheck.
        return FLOW_RU_PROC_APPLICATION_SERVICE.isFormulateLastTask(taskId);
    }

    /**
     * 获取任务ID对应任务的状态，找不到对应任务时返回null
     * @param taskId 任务ID
     * @param taskDys 校验任务的任务集合
     * @return 任务状态
     */
    private String getInNoOperateTaskStatus(Long taskId, DynamicObject[] taskDys){
        // Returns the status of the first non-null entry whose id equals taskId, or null when none
        // matches; taskId must be non-null because equals is called on it.
        for (DynamicObject dy : taskDys) {
            if (dy != null && taskId.equals(dy.getLong("id"))) {
                return dy.getString("taskstatus");
            }
        }
        return null;
    }

    /**
     * 复核人是否可编辑
     * @param taskId 入参任务ID
     * @return true 是 false 否
     */
    private boolean isReviewerCanEdit(Long taskId) {
        DynamicObject nodeRole = FLOW_RU_PROC_APPLICATION_SERVICE.queryNodeRoleByTask(taskId);
        // A missing node role is logged and treated as editable, which sends an audit node down
        // the single-check path in batchSubmitCheck.
        if (HRObjectUtils.isEmpty(nodeRole)) {
            LOG.warn("nodeRole is empty!");
            return true;
        }
        return nodeRole.getBoolean("reviewercanedit");
    }


    @Override
    public List<String> batchSubmitCheck(List<String> msgList, List<Long> successObj, List<Long> canSubmitTask, IndicateSubmitParam indicateSubmitParam) {
        Map<Long, Long> taskMap = indicateSubmitParam.getEvalObjTaskMap();
        DynamicObject[] taskDys = indicateSubmitParam.getTaskDynamicObjects();
        Map<Long, DynamicObject> taskIdUserDyMap = indicateSubmitParam.getTaskIdUserDynamicObjectMap();
        List<Long> lockedTaskList = indicateSubmitParam.getLockedTaskList();
        Map<Long, String> personNameAndNumberMap = indicateSubmitParam.getPersonNameAndNumberMap();
        DynamicObject[] evalDynamicObject = indicateSubmitParam.getEvalDynamicObject();
        List<DynamicObject> objects = indicateSubmitParam.getFlowDynamicObject();
        DynamicObject ruleDy = indicateSubmitParam.getAssessFormDynamicObject();
        // Each flow record names its evaluation object (actevalobj) and its current node; the
        // evaluation object id is the key into taskMap and personNameAndNumberMap.
        for (DynamicObject dynamicObject : objects) {
            long id = dynamicObject.getLong("actevalobj");
            long currentNode = dynamicObject.getLong("currentnode.id");
            String taskStatus = getInNoOperateTaskStatus(taskMap.get(id), taskDys);
            // Any task found in taskDys blocks the object, whatever its status code; the code only
            // supplies the status text for the message.
            if (taskStatus != null) {
                String noInOperateTaskMsg = ResManager.loadKDString(
                        "{0}：{1}数据不能提交。",
                        "IndicatorBatchSubmitCheckServiceImpl_0",
                        "opmc-epa-business",
                        personNameAndNumberMap.get(id),
                        FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText());
                msgList.add(noInOperateTaskMsg);
            } else if (taskMap.get(id) != null && lockedTaskList.contains(taskMap.get(id))) {
                //给用户提示：该员工已有任务被锁定
                DynamicObject lockUserDy = taskIdUserDyMap.get(taskMap.get(id));
                String lockedMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                        ResManager.loadKDString("{0}：该人员的任务正在被制定人【{1} {2} 】处理中，不能提交。"
                        , "IndicatorBatchSubmitCheckServiceImpl_1", "opmc-epa-business", personNameAndNumberMap.get(id)
                                , lockUserDy == null ? "" : lockUserDy.getString("name")
                                , lockUserDy == null ? "" : lockUserDy.getString("number")));
                msgList.add(lockedMsg);
            } else {
                // These are the defaults when there is no current node: typeId 0 matches no node
                // type and editing stays off.
                Long typeId = 0L;
                boolean isCanEdit = false;
                if (currentNode != 0){
                    FlowRuNodeBo ruNodeInstance = FLOW_RU_PROC_APPLICATION_SERVICE.getRuNodeInstance(currentNode);
                    DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                    typeId = flowDefNode.getLong("nodetype.id");
                    // Reviewer editability is read only for indicator audit nodes that have at
                    // least one role, and it feeds the required-field check below.
                    if (HRObjectUtils.equals(typeId, NodeTypeConstants.INDICATOR_AUDIT) && ruNodeInstance.getFlowRuRoleBoList() != null && ruNodeInstance.getFlowRuRoleBoList().size() > 0){
                        // 只取当前节点的第一个审批角色
                        FlowRuRoleBo nodeRole = ruNodeInstance.getFlowRuRoleBoList().get(0);
                        DynamicObject flowDefRole = nodeRole.getFlowDefRole();
                        isCanEdit =  flowDefRole.getBoolean("reviewercanedit");
                    }
                }

                // 校验必填指标是否已填写
                if (APP_SERVICE.checkMustInput(id, evalDynamicObject, indicateSubmitParam.getIndicatorMustInputMap(), currentNode, typeId, isCanEdit)) {
                    // The evaluation object with this id is looked up only for the person's name
                    // and number, and both print blank if none is found.
                    DynamicObject dyn = Arrays.stream(evalDynamicObject).filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), id)).findFirst().orElse(null);
                    String errorMsg = ResManager.loadKDString("{0} {1}：存在必填字段未填写", "IndicatorBatchSubmitCheckServiceImpl_2",
                            "opmc-epa-business", dyn == null ? "" : dyn.getString("person.name"), dyn == null ? "" : dyn.getString("person.number"));
                    msgList.add(errorMsg);
                    continue;
                }
                // With no current node the record passes the required-field check but is neither
                // reported nor added to the success lists.
                if (currentNode != 0) {
                    LOG.info("obj:{} , typeId:{}",id,typeId);
                    // Both checks run unless the task is the last formulation task or the node is
                    // an audit node whose reviewer can edit. For example, an audit node with
                    // reviewercanedit true that is not the last task gets only
                    // checkSubmitIndicator. Because && short-circuits, isReviewerCanEdit is called
                    // only for audit nodes.
                    if (!isIndicatorLastNode(taskMap.get(id)) && !(HRObjectUtils.equals(typeId,NodeTypeConstants.INDICATOR_AUDIT) && isReviewerCanEdit(taskMap.get(id)))) {
                        LOG.info("checkAreaEqual {}",id);
                        List<String> areaMsgList = APP_SERVICE.checkAreaEqual(id, evalDynamicObject, ruleDy);
                        LOG.info("checkAreaEqual result {} ",areaMsgList);
                        LOG.info("checkSurpassSubmitIndicator obj:{} ",id);
                        List<String> msg = APP_SERVICE.checkSurpassSubmitIndicator(id, evalDynamicObject, ruleDy);
                        LOG.info("checkSurpassSubmitIndicator  obj:{} result:{} ",id,msg);
                        // Success needs both lists empty; the id and the task id are appended
                        // together so successObj and canSubmitTask stay index-aligned.
                        if (ObjectUtils.isEmpty(msg) && ObjectUtils.isEmpty(areaMsgList)) {
                            successObj.add(id);
                            canSubmitTask.add(taskMap.get(id));
                        } else {
                            // Surpass messages are added before area messages.
                            if (!ObjectUtils.isEmpty(msg)) {
                                msgList.addAll(msg);
                            }
                            if (!ObjectUtils.isEmpty(areaMsgList)) {
                                msgList.addAll(areaMsgList);
                            }
                        }
                    } else {
                        LOG.info("checkSubmitIndicator obj:{} ",id);
                        List<String> msg = APP_SERVICE.checkSubmitIndicator(id, evalDynamicObject, ruleDy);
                        LOG.info("checkSubmitIndicator  obj:{} result:{} ",id,msg);
                        if (ObjectUtils.isEmpty(msg)) {
                            successObj.add(id);
                            canSubmitTask.add(taskMap.get(id));
                        } else {
                            msgList.addAll(msg);
                        }
                    }
                }
            }
        }
        // Returns the same list that was passed in, now holding every message from this batch.
        return msgList;
    }
}

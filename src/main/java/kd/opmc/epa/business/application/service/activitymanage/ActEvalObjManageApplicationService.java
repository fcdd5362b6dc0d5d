/*
 * Exposes activity evaluation-object operations as one entry point over five service singletons
 * held in static fields. These cover object queries, process and task rollback, push and reminder,
 * handler and cooperator assignment, reset, and summary-rule mapping. Every method other than
 * getInstance makes exactly one call. Most pass their arguments unchanged to
 * ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE and return its result as is, while a few route to the flow
 * runtime, flow assist, cooperator or performance-summary services. Only pushByObjIds,
 * pushByInterObjIds and getScale add an argument of their own, and the class keeps no per-instance
 * state and enforces no call order.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.CooperatorManageDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class ActEvalObjManageApplicationService {

    /**
     * Resolved once when the class is initialized and shared by every instance and thread. If its
     * getInstance throws, class initialization fails, and every later use of this class fails with
     * it. Most methods below forward to this field.
     */
    private static final ActEvalObjManageDomainService ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService
            .getInstance();
    /**
     * Used by validateTaskOfSameHandler alone, so that handler-task query bypasses the
     * activity-object domain service.
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService
            .getInstance();
    /**
     * Used only by getWaittingSendByActivityId.
     */
    private static final FlowAssistDomainService FLOW_ASSIST_DOMAIN_SERVICE = FlowAssistDomainService.getInstance();
    /**
     * Backs the three task-cooperator methods near the end: getTasksCooperator,
     * getTaskCooperatorIds and setCooperator. getCooperator and the coorganizer methods still go
     * to ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE, so a change to cooperator handling may touch both
     * services.
     */
    private static final CooperatorManageDomainService COOPERATOR_MANAGE_DOMAIN_SERVICE = CooperatorManageDomainService
            .getInstance();
    /**
     * Used only by getScale.
     */
    private static final PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = PerfSumResultDomainService.getInstance();


    /**
     * Obtains the instance through ServiceFactory by class rather than a constructor. The class
     * has no instance fields, so any instance returned behaves the same, and all of them share the
     * static services above.
     */
    public static ActEvalObjManageApplicationService getInstance() {
        return ServiceFactory.getService(ActEvalObjManageApplicationService.class);
    }

    /**
     * @param activityIds 活动Id
     * @return key:活动id，value:中台流程实体信息
     */
    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds) {
        // Returns the domain service's map directly, keyed by activity id. What an empty or null
        // list yields is decided there, since nothing is checked here.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.countActObjStatusByActivityIds(activityIds);
    }

    /**
     * @param activityId 活动id
     * @param groupId    流程模板id
     * @param flowId     流程id
     * @return boolean
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        // Forwards three boxed Long values without null checks, keeping the order activityId,
        // groupId, flowId that the domain method expects.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryAssFlowExistsByActivityId(activityId, groupId, flowId);
    }

    /**
     * 查询考核对象
     *
     * @param activityId 单据id
     * @return 相关考核对象dy[]
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryEvaObjByActivityId(activityId);
    }

    /**
     * 保存活动的考核对象
     *
     * @param activity        考核活动单据
     * @param assessObjectArr 考核对象数据包
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.saveAssessObject(activity, assessObjectArr);
    }

    /**
     * @param perfActObjIds 活动对象Id
     * @return DynamicObject[]
     */
    public DynamicObject[] queryByPkValues(Object[] perfActObjIds) {
        // Takes an Object[] of keys and returns a whole array, unlike queryByPkValue near the end,
        // which fetches a single object through a different domain method.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryByPkValues(perfActObjIds);
    }

    /**
     * @param flowId 结束流程
     */
    public void endProcess(long flowId) {
        // flowId is a primitive long, so a caller holding a null Long gets a NullPointerException
        // from auto-unboxing before the domain service is reached.
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.endProcess(flowId);
    }

    /**
     * 退出考核
     *
     * @param dataEntities 考核对象dy
     */
    public void exitObject(DynamicObject[] dataEntities) {
        // Works on already loaded objects rather than ids, so callers load them first, for example
        // with queryByPkValues or queryEvaObjByActivityId.
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.exitObject(dataEntities);
    }

    /**
     * 更新考核对象考核组
     *
     * @param activityId 活动Id
     * @param groupId    考核组Id
     * @param pkIds      考核对象Id
     */
    public void updateAssessObjGroup(Long activityId, Long groupId, Object[] pkIds) {
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.updateAssessObjGroup(activityId, groupId, pkIds);
    }

    /**
     * 查询待录入考核结果的考核对象
     *
     * @param activityId 活动id
     * @param index      节点顺序
     * @return 考核对象dy
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object index) {
        // index is typed Object and passed through unconverted, so a caller's Integer, Long or
        // null reaches the domain service as given.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryToBeEvalObjs(activityId, index);
    }

    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object index) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getEvalFlowsMap(activityId, index);
    }

    /**
     * Unlike queryToBeEvalObjs and getEvalFlowsMap, index here is a primitive int. Passing a null
     * Integer throws NullPointerException during unboxing, whereas those two methods forward it.
     */
    public Long getNodeIdByActIdAndIndex(Long activityId, int index) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getNodeIdByActIdAndIndex(activityId, index);
    }

    /**
     * @param activityId 主键
     * @return 查询流程的待评估的考核对象map
     */
    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        // Takes no node index, unlike getEvalFlowsMap, though both return the domain service's
        // Map<Object, Long>.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getEvaluatingFlowsMap(activityId);
    }

    /**
     * @param set 主键
     * @return 查询流程
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> set) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryFlowByPkValue(set);
    }

    /**
     * @param pkValues 流程id
     * @return 流程实例对象
     */
    public DynamicObject queryFlowProcPkValue(Long pkValues) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryFlowProcPkValue(pkValues);
    }

    /**
     * @param activityId 主键
     * @return 考核对象
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(Long flowId, Long activityId) {
        // The result groups objects in lists under Long keys, so several objects can share one
        // key. flowId is forwarded before activityId, in the order the domain method takes them.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryEvaObjByFlow(flowId, activityId);
    }

    /**
     * @param flowId     flowId
     * @param activityId id
     * @return Map
     */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(Long flowId, Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryFormulateEvaObjByFlow(flowId, activityId);
    }

    /**
     * @param activityId 活动id
     * @return Map
     */
    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        // One of four activity-level flow map queries (formulate monitor, interview monitor,
        // formulating, to-be-formulate). Each takes only an activity id and returns the domain
        // service's Map<Object, Long> unchanged.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryFormulateMonitorFlowsMap(activityId);
    }

    /**
     * @param activityId 活动id
     * @return Map
     */
    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryInterViewMonitorFlowsMap(activityId);
    }

    /**
     * @param activityId 活动id
     * @return Map
     */
    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryFormulatingFlowsMap(activityId);
    }

    /**
     * @param activityId 活动id
     * @return Map
     */
    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryTobeFormulateFlowsMap(activityId);
    }

    /**
     * @param activityId 活动
     * @return true or false
     */
    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }

    /**
     * @param idList 中台任务id
     * @return 错误信息
     */
    public List<String> validateTaskOfReturnEval(List<Object> idList) {
        // Both validateTaskOfReturn methods take List<Object> ids, while rollbackTask and
        // batchRollbackTasks take List<Long>. A list checked here therefore cannot be passed to a
        // rollback method as is; it needs converting to a List<Long> first.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.validateTaskOfReturnEval(idList);
    }

    /**
     * @param idList 中台任务id
     * @return 错误信息
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> idList) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.validateTaskOfReturnFormulate(idList);
    }

    /**
     * @param ruTaskIdList 中台任务id
     * @param reason       退回原因
     * @return FlowRollbackResultBo
     */
    public FlowRollbackResultBo rollbackTask(List<Long> ruTaskIdList, String reason) {
        // rollbackTask and batchRollbackTasks take the same arguments but return different types:
        // FlowRollbackResultBo here and FlowValidateResultBo there. Switching between them changes
        // how a caller reads the outcome.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.rollbackTask(ruTaskIdList, reason);
    }

    /**
     * @param ruTaskIdList 中台任务id
     * @param reason       退回原因
     * @return FlowValidateResultBo
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> ruTaskIdList, String reason) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.batchRollbackTasks(ruTaskIdList, reason);
    }

    /**
     * @param ruTaskIds 流程任务Ids
     * @return Map
     */
    public Map<Long, ReminderVO> pushTask(List<Long> ruTaskIds) {
        // The three push and send methods take the same task id list. pushTask returns a
        // ReminderVO per Long key, while pushObjTask and sendTask return a Boolean per key.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.pushTask(ruTaskIds);
    }

    /**
     * @param ruTaskIds 流程任务Ids
     * @return Map
     */
    public Map<Long, Boolean> pushObjTask(List<Long> ruTaskIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.pushObjTask(ruTaskIds);
    }

    /**
     * @param ruTaskIds 流程任务Ids
     * @return Map
     */
    public Map<Long, Boolean> sendTask(List<Long> ruTaskIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.sendTask(ruTaskIds);
    }

    /**
     * @param ids 考核对象id集合
     * @return Map
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> ids) {
        // Returns objects keyed by Long id, whereas queryByPkValues returns a plain array; this
        // shape suits a lookup by id that follows.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryEvalObjById(ids);
    }

    /**
     * @param ruTaskIds 流程任务Ids
     * @return DynamicObject[]
     */
    public DynamicObject[] queryTaskByIds(List<Long> ruTaskIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryTaskByIds(ruTaskIds);
    }

    /**
     * @param ruNodeIds 流程实例Ids
     * @return Map
     */
    public Map<Long, String> queryEvaluator(List<Long> ruNodeIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryEvaluator(ruNodeIds);
    }

    /**
     * @param roleRuIds 所选处理人所在人员范围的节点id集合
     * @param evals     所选处理人id集合
     * @return List
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        // setEvaluatorByRoleRuId and setFormulatorByRoleRuId take identical roleRuIds and evals
        // lists and both return AssignHandlerVO lists; they differ only in the domain method they
        // call.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.setEvaluatorByRoleRuId(roleRuIds, evals);
    }

    /**
     * @param ruTaskIds 流程任务Id
     * @return DynamicObject
     */
    public DynamicObject[] queryTaskById(List<Object> ruTaskIds) {
        // queryTaskById takes List<Object> and queryTaskByIds takes List<Long>; both return
        // DynamicObject[]. modifyEvalPerson takes a List, so an array from either needs wrapping,
        // for example with Arrays.asList.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryTaskById(ruTaskIds);
    }

    /**
     * @param taskDys   任务数据
     * @param evaluator 处理人id
     * @return Map
     */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> taskDys, String evaluator) {
        // evaluator is passed as a String, not a Long id, so a caller holding a numeric id
        // converts it first. modifyEvalPersonCross takes the same pair of arguments.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.modifyEvalPerson(taskDys, evaluator);
    }

    /**
     * @param taskDys
     * @param evaluator
     * @return Map
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> taskDys, String evaluator) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.modifyEvalPersonCross(taskDys, evaluator);
    }

    /**
     * @param nodeDefId
     * @return DynamicObject[]
     */
    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryRoleByNodeDefId(nodeDefId);
    }

    /**
     * @param roleDefId
     * @return Map<Long, List < DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryHandlerByRoleIds(List<Long> roleDefId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryHandlerByRoleIds(roleDefId);
    }

    /**
     * @param roleRuIds
     * @param evals
     * @return List<AssignHandlerVO>
     */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.setFormulatorByRoleRuId(roleRuIds, evals);
    }

    /**
     * @param activityId Id
     * @return 待录入结果的考核对象
     */
    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryToBeFormulateObjs(activityId);
    }

    /**
     * @param view         view
     * @param activity     activity
     * @param assessObject assessObject
     */
    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity,
                                          DynamicObjectCollection assessObject) {
        // The form view is handed to the domain service along with the data, so this save needs an
        // open form. saveAssessObject, by contrast, takes only the activity and an array.
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.saveAssessObjectWithInput(view, activity, assessObject);
    }

    /**
     * @param ruTaskIds ruTaskIds
     * @return Map
     */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> ruTaskIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.deleteEvalPerson(ruTaskIds);
    }

    /**
     * @param delList    delList
     * @param roleRuIdAndEvalObjNumberMap roleRuIdAndEvalObjNumberMap
     * @return Map
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> delList,
                                                            Map<Object, Long> roleRuIdAndEvalObjNumberMap) {
        // The map parameter has the same Map<Object, Long> type that getEvalObjMap returns, so
        // that result can be passed here directly.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.deleteEvalPersonCross(delList, roleRuIdAndEvalObjNumberMap);
    }

    /**
     * @param roleRuId roleRuId
     * @return dy
     */
    public Map<Object, Long> getEvalObjMap(List<Long> roleRuId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getEvalObjMap(roleRuId);
    }

    /**
     * @param ruRoleIds ruRoleIds
     * @return Map
     */
    public Map<Object, DynamicObject> getRoleMap(List<Long> ruRoleIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getRoleMap(ruRoleIds);
    }

    /**
     * @param idList idList
     * @return Map
     */
    public Map<Long, String> queryEvalObjRoleInfo(List<Long> idList) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryEvalObjRoleInfo(idList);
    }

    /**
     * @param objIds objIds
     * @return Map
     */
    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        // Returns one ToBeFormulateActRecordBO per Long key for the given object ids.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryActRecordByObjIds(objIds);
    }

    /**
     * @param activityId activityId
     * @return List
     */
    public List<FormulatorRoleListDataBO> getFormulatorRoleListData(Long activityId) {
        // The three list-data methods return row beans for formulators, evaluators and cross
        // evaluators. Only the two evaluator variants take a node index, typed Object.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getFormulatorRoleListData(activityId);
    }

    /**
     * @param activityId activityId
     * @param index      index
     * @return List
     */
    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object index) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getEvaluatorListData(activityId, index);
    }

    /**
     * @param activityId activityId
     * @param index      index
     * @return List
     */
    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object index) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getAcrossEvaluatorListData(activityId, index);
    }

    /**
     * @param assignHandlerParamBOList assignHandlerParamBOList
     * @param handlerType              handlerType
     * @return List
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> assignHandlerParamBOList,
                                                                Map<String, List<Long>> handlerType) {
        // The three after-start-process handler methods take the same ExtendedDataEntity list.
        // Modify and add describe handlers as a map from a String type to Long id lists, while
        // delete takes a single String whose format is set by the domain service.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.modifyHandlerAfterStartProcess(assignHandlerParamBOList, handlerType);
    }

    /**
     * @param assignHandlerParamBOList assignHandlerParamBOList
     * @param addHandlerType           addHandlerType
     * @return List
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> assignHandlerParamBOList,
                                                             Map<String, List<Long>> addHandlerType) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.addHandlerAfterStartProcess(assignHandlerParamBOList, addHandlerType);
    }

    /**
     * @param assignHandlerParamBOList assignHandlerParamBOList
     * @param removeNodeRuIdString     removeNodeRuIdString
     * @return List
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> assignHandlerParamBOList,
                                                                String removeNodeRuIdString) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.deleteHandlerAfterStartProcess(assignHandlerParamBOList,
                removeNodeRuIdString);
    }

    /**
     * @param addList addList
     * @return List
     */
    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> addList) {
        // addEvalPerson and addEvalPersonCross take AssignHandlerParamDTO lists, unlike the
        // after-start-process methods above, which take ExtendedDataEntity lists.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.addEvalPerson(addList);
    }

    /**
     * @param ObjIds 考核对象Id
     * @return Map
     */
    public Map<Long, String> resetEval(List<Long> ObjIds) {
        // Reports per object as a Map<Long, String>, while resetFormulate and resetInterviewPro
        // return a FlowValidateResultBo.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.resetEval(ObjIds);
    }

    /**
     * @param actEvalObjIdMap 考核对象id集合
     * @return FlowValidateResultBo
     */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // Ids arrive already split by a Boolean key, so at most two non-null groups reach the
        // domain service; the caller decides the split.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.resetFormulate(actEvalObjIdMap);
    }

    /**
     * @param actEvalObjIdMap 考核对象id集合
     * @return FlowValidateResultBo
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> actEvalObjIdMap) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.resetInterviewPro(actEvalObjIdMap);
    }

    /**
     * @param ruProcIdAndOldNodeIdMap 流程id和重置回的节点id
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> ruProcIdAndOldNodeIdMap, boolean targetFormulatingForm) {
        // Each reset follow-up takes a map of process id to the node id it was reset to. Only this
        // formulate variant also takes targetFormulatingForm, which is forwarded unchanged.
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.dealWithAfterResetFormulate(ruProcIdAndOldNodeIdMap, targetFormulatingForm);
    }

    /**
     * @param ruProcIdAndOldNodeIdMap 流程id和重置回的节点id
     */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdAndOldNodeIdMap) {
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.dealWithAfterResetInterview(ruProcIdAndOldNodeIdMap);
    }

    /**
     * @param needCompleteLastNodeIds 二审待评估节点要完成任务的流程id
     */
    public void dealWithAfterBaskFormulate(List<Long> needCompleteLastNodeIds) {
        // needCompleteLastNodeIds is a plain id list with no node mapping, unlike the two reset
        // follow-ups above.
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.dealWithAfterBaskFormulate(needCompleteLastNodeIds);
    }

    /**
     * @param crossList
     * @return DynamicObject[]
     */
    public DynamicObject[] queryActObjByCrossId(Object[] crossList) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryActObjByCrossId(crossList);
    }

    /**
     * @param nodeId       nodedefid
     * @param indicatorIds indicatorIds
     * @return List
     */
    public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeId, List<Long> indicatorIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getEvaluatiesByIndicatorId(nodeId, indicatorIds);
    }

    /**
     * @param nodeDefId nodeDefId
     * @return DynamicObject[]
     */
    public DynamicObject[] getDefRoleByDefNodeId(Long nodeDefId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getDefRoleByDefNodeId(nodeDefId);
    }

    /**
     * @param crossScoreBo crossScoreBo
     * @return boolean
     */
    public boolean setCrossEvaluaties(CrossScoreParamsBo crossScoreBo) {
        // Takes one CrossScoreParamsBo holding all cross-score inputs and returns the domain
        // service's boolean.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.setCrossEvaluaties(crossScoreBo);
    }

    /**
     * @param nodeDefId nodeDefId
     * @param roleIds   roleIds
     * @return Map
     */
    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] roleIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getEvaluatorMap(nodeDefId, roleIds);
    }

    /**
     * @param idList idList
     * @return DynamicObject[]
     */
    public DynamicObject[] queryRelationById(List<Object> idList) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryRelationById(idList);
    }

    /**
     * 获取指标评估中的中台任务
     *
     * @param ids ids
     * @return Collection
     */
    public Collection<DynamicObject> getIndicatorTask(Object[] ids) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getIndicatorTask(ids);
    }

    /**
     * @param indicatorRuIds indicatorRuIds
     * @return Map
     */
    public Map<Long, DynamicObject> queryActObjByIndicatorId(Collection<Long> indicatorRuIds) {
        // Accepts any Collection, so a caller can pass a Set to drop duplicate indicator ids
        // before the lookup; the result is keyed by Long.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryActObjByIndicatorId(indicatorRuIds);
    }

    /**
     * @param addList assignHandlerParamBOList
     * @return List
     */
    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> addList) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.addEvalPersonCross(addList);
    }

    /**
     * @param indicators indicators
     * @return Map
     */
    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicators) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getIndicatorIdNameMap(indicators);
    }

    /**
     * @param dataEntities dataEntities
     * @return Map
     */

    public Map<Long, List<DynamicObject>> validateTaskOfSameHandler(ExtendedDataEntity[] dataEntities) {
        // Routes to FLOW_RU_PROC_APPLICATION_SERVICE.queryCanSetHandlerTaskByNodeIds rather than
        // the activity-object domain service. It returns, under Long keys, the task object lists
        // that query yields for the given entities.
        return FLOW_RU_PROC_APPLICATION_SERVICE.queryCanSetHandlerTaskByNodeIds(dataEntities);
    }

    public DynamicObject queryAssessFormByActivityNumber(String evalActivityNumber) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryAssessFormByActivityNumber(evalActivityNumber);
    }

    public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long indexArray, String formulateStatusLog,
                                        boolean typeLog) {
        // The five arguments are forwarded in order. nodeIndex is a boxed Integer and indexArray a
        // single Long, so either may be null here, and null handling is left to the domain
        // service.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getActObjIds(activityId, nodeIndex, indexArray,
                formulateStatusLog, typeLog);
    }

    public List<Long> queryNodeByDef(Object nodeLongs) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryNodeByDef(nodeLongs);
    }

    public Map<Long, Long> queryNodeDefById(Set<Long> ruNodeId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryNodeDefById(ruNodeId);
    }

    public int queryIndicatorCount(List<Long> nodeLongs) {
        // Returns a primitive int count straight from the domain service; nothing is summed or
        // converted here.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryIndicatorCount(nodeLongs);
    }

    public List<DynamicObject> getEvaluatoies(Long ruRoleId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getEvaluatoies(ruRoleId);
    }

    public List<Long> getWaittingSendByActivityId(Long activityId) {
        // Returns the Long list from
        // FLOW_ASSIST_DOMAIN_SERVICE.getBeWaittingSendActEvaObjIdListByActivity for the activity,
        // under a different method name.
        return FLOW_ASSIST_DOMAIN_SERVICE.getBeWaittingSendActEvaObjIdListByActivity(activityId);
    }

    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> evals) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.verifyUserIsValid(evals);
    }

    public List<Long> getUserIdsByDepempIds(List<Long> evalDepempIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getUserIdsByDepempIds(evalDepempIds);
    }

    public List<Long> getIdsByIsSetted(Long activityId, Object index, String formulatorFlag, Long processId,
                                       int lastIndex, Long roleruId) {
        // Six arguments are forwarded in order. lastIndex is a primitive int, so only index,
        // formulatorFlag and the Long ids can arrive as null.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getIdsByIsSetted(activityId, index, formulatorFlag, processId,
                lastIndex, roleruId);
    }

    public PushResultBo pushByObjIds(List<Long> objIds, Long activityId) {
        // The two push methods share one domain call and differ only in the fixed third argument:
        // "2" here and "3" in pushByInterObjIds. Callers choose the variant, not the value, and a
        // new variant would need its own literal agreed with the domain service.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.pushByObjIds(objIds, activityId, "2");
    }

    public boolean isExitActivityObjByActivity(Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.isExitActivityObjByActivity(activityId);
    }

    public PushResultBo pushByInterObjIds(List<Long> objIds, Long activityId) {
        // Same call as pushByObjIds, with "3" as the third argument.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.pushByObjIds(objIds, activityId, "3");
    }

    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryIndicatorByObject(filters);
    }

    public boolean checkCommonSort(Set<Long> sortSet) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.checkCommonSort(sortSet);
    }

    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskIdCrossId, String reason) {
        // Each Long task id maps to a list of Long cross ids, so one task can be returned for
        // several cross entries with one shared reason.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.returnEvalPersonCross(taskIdCrossId, reason);
    }

    public Map<Long, String> getFlowInfo(List<Long> ruProcIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getFlowInfo(ruProcIds);
    }

    public Map<String, Set<Long>> getAcrossIds(QFilter filter, Long nodeDefId) {
        // The result groups Long id sets under String keys, built from the filter and node
        // definition the caller gives.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getAcrossIds(filter, nodeDefId);
    }

    /**
     * @param ruRoleIds ruRoleIds
     * @return Map
     */
    public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> ruRoleIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryNameOrNumRoleSetMap(ruRoleIds);
    }

    public List<Long> queryByListDefaultFilter(Long activityId, Object index, Long ruRoleId,
                                               String evaluatedOrFormulated, Long lastNodeId, int number) {
        // number is a primitive int and is forwarded last, after lastNodeId, in the order the
        // domain method takes.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryByListDefaultFilter(activityId, index, ruRoleId,
                evaluatedOrFormulated, lastNodeId, number);
    }

    public Map<Long, String> getObjFlowInfo(List<Long> idList) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getObjFlowInfo(idList);
    }

    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object index, Long ruRoleId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryFormulatorByListDefaultFilter(activityId, index, ruRoleId);
    }

    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryEvaluatedObj(activityId);
    }

    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> ruTaskIds) {
        // ruTaskIds is a List<Object>, as in queryTaskById, so the same id list can feed both
        // calls.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryTaskCrossInfo(ruTaskIds);
    }
    public Map<Long, String> checkUserEnable(List<Long> evalDepempIds) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.checkUserEnable(evalDepempIds);
    }

    public void saveCoorganizer(DynamicObject[] processSyncLogDyArray) {
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.saveCoorganizer(processSyncLogDyArray);
    }

    public String checkDupCoorganizer(DynamicObject coorganizerDy) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.checkDupCoorganizer(coorganizerDy);
    }

    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> objIds, String businessType) {
        // Goes to ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE, not COOPERATOR_MANAGE_DOMAIN_SERVICE. It
        // returns cooperator ids grouped per Long key for the given objects and business type.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getCooperator(activityId, objIds, businessType);
    }

    public void syncAttach(DynamicObject processSyncLogDyV) {
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.syncAttach(processSyncLogDyV);
    }

    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        return COOPERATOR_MANAGE_DOMAIN_SERVICE.getTasksCooperator(taskIds);
    }

    public Map<Long, List<Long>> getTaskCooperatorIds(List<Long> taskIds) {
        // Forwards to getTasksCooperatorIds, whose name is plural where this method's is not.
        return COOPERATOR_MANAGE_DOMAIN_SERVICE.getTasksCooperatorIds(taskIds);
    }

    public CommonResultBo setCooperator(Map<Long, List<Long>> ruTaskIdAndCooperatorMap, FlowCooperatorEnum enable) {
        // enable is a FlowCooperatorEnum passed through unchanged. The map gives, per run task id,
        // the cooperator ids it applies to.
        return COOPERATOR_MANAGE_DOMAIN_SERVICE.setCooperator(ruTaskIdAndCooperatorMap, enable);
    }

    public PerfSumCalResultBo resetDefaultRule(List<Long> objIds) {
        // Returns a PerfSumCalResultBo from the performance-summary package, though the call goes
        // to ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE rather than PERF_SUM_RESULT_DOMAIN_SERVICE.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.resetDefaultRule(objIds);
    }

    public DynamicObject queryByPkValue(Long perfActObjId) {
        // Looks up one object by a single Long key through queryActivityEvaluationObjectById, a
        // different domain method from the array-based queryByPkValues.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryActivityEvaluationObjectById(perfActObjId);
    }

    public DynamicObject[]  queryMpResultByObjId(Long objId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryMpResultByObjId(objId);
    }

    public DynamicObject queryMpRuleByPkValue(Object outSumRuleId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryMpRuleByPkValue(outSumRuleId);
    }

    public DynamicObject[] loadTaskEntryDy(Long[] mappingPlopId) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.loadTaskEntryDy(mappingPlopId);
    }

    public DynamicObject[] loadTaskByEntryId(Long[] primaryKeys) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.loadTaskByEntryId(primaryKeys);
    }

    public DynamicObject queryFlowById(Long primaryKey) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.queryFlowById(primaryKey);
    }

    public String mplopMapping(long outSumRule, long calSumRule, String mplop) {
        // Both rule ids are primitive longs, so null Long values fail with a NullPointerException
        // while unboxing, before the mapping runs.
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.mplopMapping(outSumRule, calSumRule, mplop);
    }

    public String getMappingResultByMplop(Long assessFormId, String mpLop) {
        return ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.getMappingResultByMplop(assessFormId, mpLop);
    }

    public void synFsopAndCfsop() {
        // Takes no arguments and returns nothing, so the scope of this sync is decided entirely by
        // the domain service.
        ACT_EVAL_OBJ_MANAGE_DOMAIN_SERVICE.synFsopAndCfsop();
    }

    public PerfSumResultSetBo getScale (long  activityId){
        // Calls getPerfSumDataDealSetByActivityId with a fixed false second argument, so callers
        // cannot choose that flag here. activityId is a primitive long, so a null Long throws a
        // NullPointerException while unboxing.
        return PERF_SUM_RESULT_DOMAIN_SERVICE.getPerfSumDataDealSetByActivityId(activityId,false);
    }

}

/*
 * Exposes the evaluation of activity assessment objects to callers as one facade over four domain
 * services. Most methods forward their arguments to a single domain-service call and return its
 * result unchanged. Three methods do more: getIsCrossNodeMap filters flow-node rows into a map,
 * judgeTaskIsExitTargetFlowOp guards against null input, and the two-argument queryIndicator fills
 * in default arguments. The class holds no mutable state, only four static service references set
 * when the class loads. Nothing here imposes an order of calls, so sequences such as check,
 * delete, then save are up to the caller.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjAttachmentService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * 活动考核对象评估 的应用服务
 */
public class ActEvalObjDetailApplicationService {

    /**
     * Resolved once during class initialisation and shared by every instance; nearly all methods
     * below forward to this evaluation domain service.
     */
    private static final ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = ActEvalObjDetailDomainService.getInstance();
    /**
     * Used by queryAttachmentCount alone; it is kept apart from the evaluation domain service.
     */
    private static final ActEvalObjAttachmentService ACT_EVAL_OBJ_ATTACHMENT_SERVICE = ActEvalObjAttachmentService.getInstance();
    /**
     * Flow run-time service used directly by queryNodeId and getIsCrossNodeMap, bypassing the
     * evaluation domain.
     */
    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    /**
     * Second flow service, reached by judgeTaskIsExitTargetFlowOp and rollbackToLastNodeOrRole.
     */
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    /**
     * Instances come from ServiceFactory rather than a constructor; how often it creates a new
     * object is decided by the factory.
     */
    public static ActEvalObjDetailApplicationService getInstance() {
        return ServiceFactory.getService(ActEvalObjDetailApplicationService.class);
    }

    /**
     * Returns the domain's flag-and-message pair as is; the overload below also passes a type
     * string through.
     */
    public Pair<Boolean,String> checkTaskInfo(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.checkTaskInfo(taskId);
    }
    public Pair<Boolean,String> checkTaskInfo(Long taskId,String strType) {
        return EVAL_OBJ_DETAIL_DOMAIN.checkTaskInfo(taskId, strType);
    }

    /**
     * Returns nothing, so the outcome of the check can only show through the domain call itself,
     * such as by throwing.
     */
    public void checkEvalTaskAndProcStatus(String taskStatus) {
        EVAL_OBJ_DETAIL_DOMAIN.checkEvalTaskAndProcStatus(taskStatus);
    }

    /**
     * Batch form of the status check, taking a list of task ids instead of a status string.
     */
    public void checkEvalTaskAndProcStatus(List<Long> taskIdList) {
          EVAL_OBJ_DETAIL_DOMAIN.checkEvalTaskAndProcStatus(taskIdList);
    }

    public FlowRuTaskStatusEnum getTaskStatus(String taskStatus) {
        return EVAL_OBJ_DETAIL_DOMAIN.getTaskStatus(taskStatus);
    }

    /**
     * Derives one status for a whole list of tasks, whereas getTaskStatus maps a single status
     * string.
     */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.getTaskStatusForCheck(taskIds);
    }

    public Map<String,Object> checkTaskList(List<Long> taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.checkTaskList(taskId);
    }

    /**
     * The boolean form reports only success; processTaskAndGetTask below also hands back the task
     * object.
     */
    public boolean processTask(Long taskId) {
       return EVAL_OBJ_DETAIL_DOMAIN.processTask(taskId);
    }

    public DynamicObject processTaskAndGetTask(Long taskId) {
       return  EVAL_OBJ_DETAIL_DOMAIN.processTaskAndGetTask(taskId);
    }


    public DynamicObject queryAssessForm(long assessFormId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryAssessForm(assessFormId);
    }

    public OperationStatus getViewStatusOfTask(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.getViewStatusOfTask(taskId);
    }

    /**
     * Takes the task id as a String, unlike most methods here; the overload near the end also
     * takes an id list and returns a map.
     */
    public boolean submitEvalTask(String taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.submitEvalTask(taskId);
    }

    /**
     * Rolls back by task ids with a remark, while rollBackTargetTask takes per-task parameter
     * objects; both run through the evaluation domain, not the flow service used by
     * rollbackToLastNodeOrRole.
     */
    public FlowValidateResultBo rollBackEvalTask(List<Long> taskIds, String premark) {
        return EVAL_OBJ_DETAIL_DOMAIN.rollBackEvalTask(taskIds,premark);
    }

    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> paramBos) {
        return EVAL_OBJ_DETAIL_DOMAIN.rollBackTargetTask(paramBos);
    }

    /**
     * This and the next two predicates each ask the domain about one process status of a single
     * task.
     */
    public boolean isEvalTaskProcStatusPending(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.isEvalTaskProcStatusPending(taskId);
    }

    public boolean isEvalTaskProcStatusStop(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.isEvalTaskProcStatusStop(taskId);
    }

    public boolean isEvalTaskProcStatusDeprecated(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.isEvalTaskProcStatusDeprecated(taskId);
    }

    /**
     * Returns every summary-area record for an evaluation object; the Desc variant below asks the
     * domain for a descending order.
     */
    public DynamicObject[] querySumAreaEvalRecord(long evalObjId) {
        return EVAL_OBJ_DETAIL_DOMAIN.querySumAreaEvalRecord(evalObjId);

    }
    public DynamicObject[] querySumAreaEvalRecordDesc(long evalObjId) {
        return EVAL_OBJ_DETAIL_DOMAIN.querySumAreaEvalRecordDesc(evalObjId);

    }

    /**
     * Batch version over several evaluation-object ids, returning one flat array.
     */
    public DynamicObject[] querySumAreaEvalRecordBatch(List<Long> actEvaObjIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.querySumAreaEvalRecordBatch(actEvaObjIds);
    }

    public DynamicObject queryTaskInfo(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryTaskInfo(taskId);
    }

    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryTaskInfos(taskIds);
    }

    public DynamicObject querySumConfInfoById(long sumConfId) {
        return EVAL_OBJ_DETAIL_DOMAIN.querySumConfInfoById(sumConfId);
    }

    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryLastNodeTaskByRoleProp(taskId, confProp);
    }

    /**
     * Overload keyed by object and task that returns a single record instead of an array.
     */
    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.querySumAreaEvalRecord(actEvalObjId, taskId);
    }

    /**
     * Maps to the domain method queryPerfLevelByRule; the name differs but the arguments pass
     * through unchanged.
     */
    public List<ComboItem> queryPerfLevelItemByRule(Long ruleId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryPerfLevelByRule(ruleId);
    }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryNodeRoleConfigByTask(taskId);
    }

    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryScoreSystemById(scoreSystemId);
    }

    public Map<String,Object> queryAreaEvalRecord(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryAreaEvalRecord(taskId);
    }

    public DynamicObject queryCustomAreaEvalRecord(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryCustomAreaEvalRecord(taskId);
    }

    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId,Long confId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryCustomAreaEvalRecordByConfId(taskId, confId);
    }

    /**
     * Supplies defaults of no cross evaluation and an empty list of cross indicator ids, then
     * calls the domain's queryIndicator. The four-argument overload calls queryIndicatorForActEval
     * instead, so the two overloads reach different domain methods.
     */
    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicator(areaId, areaRegEnum, false, new ArrayList<>(10));
    }
    /**
     * Lets the caller set the cross-evaluation flag and the indicator ids that the shorter
     * overload leaves at their defaults.
     */
    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum areaRegEnum,Boolean isCrossEvaluate,List<Long>crossIndicatorIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorForActEval(areaId, areaRegEnum, isCrossEvaluate, crossIndicatorIds);
    }

    public DynamicObject[] queryIndicatorForGen(Long areaId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorForGen(areaId);
    }

    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorEvalRecord(taskId, areaRegEnum);
    }

    public void saveIndicatorEvalRecord(AreaRegEnum areaRegEnum, DynamicObjectCollection dynamicObjectCollection) {
        EVAL_OBJ_DETAIL_DOMAIN.saveIndicatorEvalRecord(areaRegEnum, dynamicObjectCollection);
    }

    public DynamicObject[] queryAreaRecord(Long taskId,Long areaInstanceId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryAreaRecord(taskId, areaInstanceId);
    }

    /**
     * Deletes by record primary keys, while the next method deletes by task, area and area type.
     */
    public void deleteAreaRecordByPkID(List<Long> customAreaEvaRecordIds) {
        EVAL_OBJ_DETAIL_DOMAIN.deleteAreaRecordByPkID(customAreaEvaRecordIds);
    }

    /**
     * This method and the next two share the key task, area and area type; this class does not
     * link them, so a check, delete, save sequence is the caller's job.
     */
    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId,Long areaTypeId) {
        EVAL_OBJ_DETAIL_DOMAIN.deleteAreaRecordByTaskAndAreaId(taskId, areaId,areaTypeId);
    }

    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId,Long areaTypeId) {
        return EVAL_OBJ_DETAIL_DOMAIN.isExistsAreaRecordByTaskAndAreaId(taskId, areaId,areaTypeId);
    }

    public void saveAreaRecord(DynamicObject record, Long areaTypeId ) {
        EVAL_OBJ_DETAIL_DOMAIN.saveAreaRecord(record,areaTypeId);
    }

    /**
     * Task-level counterpart for summary-area records, paired with the exists and save methods
     * that follow.
     */
    public void deleteSumAreaRecordByTaskId(Long taskId) {
        EVAL_OBJ_DETAIL_DOMAIN.deleteSumAreaRecordByTaskId(taskId);
    }

    public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.isExistsSumAreaRecordByTaskId(taskId);
    }

    public void saveSumAreaRecord(DynamicObject record) {
         EVAL_OBJ_DETAIL_DOMAIN.saveSumAreaRecord(record);
    }

    /**
     * Groups history records per indicator id; the Desc variant requests the reversed order from
     * the domain.
     */
    public Map<Long,List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indIdList, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorEvalRecordHis(indIdList, areaRegEnum);
    }

    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorId, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorEvalRecordHisDesc(indicatorId, areaRegEnum);
    }

    public BigDecimal queryTaskWeight(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryTaskWeight(taskId);
    }

    public DynamicObject queryExecuteScheme(long pkId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryExecuteScheme(pkId);

    }

    public DynamicObject queryExecuteAssessForm(long pkId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryExecuteAssessForm(pkId);
    }

    /**
     * Passes a rule id and a numeric value to the domain, which returns the level as a String.
     */
    public String calculateLevel(Long ruleId, BigDecimal decimal) {
        return EVAL_OBJ_DETAIL_DOMAIN.calculateLevel(ruleId, decimal);
    }

    public void syncIndicatorInfo(DynamicObjectCollection indicatorEntry,AreaRegEnum areaRegEnum,List<Long>indicatorIds) {
        EVAL_OBJ_DETAIL_DOMAIN.syncIndicatorInfo(indicatorEntry, areaRegEnum, indicatorIds);

    }

    /**
     * Forwards to the domain method named queryIsFirstNodeAndRole.
     */
    public boolean isFirstNodeAndRole(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIsFirstNodeAndRole(taskId);
    }

    /**
     * Loads the indicator records from the previous role's last task, keyed by Long; the NotCross
     * variant below calls the domain method spelled out as
     * queryIndicatorEvalRecordOfPreRoleLastTaskNotCross.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorEvalRecordOfPreRoleLastTask(taskId, areaRegEnum);
    }
    public Map<Long, DynamicObject> queryIndEvalRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskId, areaRegEnum);
    }

    /**
     * Returns the id of the previous role's last task; the next method is the variant that leaves
     * out cross nodes.
     */
    public Long queryPreRoleLastTask(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryPreRoleLastTask(taskId);
    }
    public Long queryPreRoleOfNoCrossLastTask(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryPreRoleOfNoCrossLastTask(taskId);
    }
    public Map<Long, DynamicObject> queryIndicatorEvalScoreRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId, areaRegEnum);
    }
    public Map<Long, DynamicObject> queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(taskId, areaRegEnum);
    }

    public DynamicObject[] queryGenInstance(Set<Long> actAreaInstId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryGenInstance(actAreaInstId);
    }

    /**
     * Overload without a custom-area configuration id; the next one narrows the lookup by that id.
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long actEvalObjId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryLastCustomAreaRecordByObj(actEvalObjId);
    }
    public DynamicObject queryLastCustomAreaRecordByObj(Long actEvalObjId,Long custAreaConfId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryLastCustomAreaRecordByObj(actEvalObjId,custAreaConfId);
    }

    public Map<Long,DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long evalObjId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryLastestCustomAreaRecordByEvalObjId(evalObjId);
    }

    /**
     * Counts through the attachment service and not the evaluation domain.
     */
    public int queryAttachmentCount(Long actEvalObjId) {
        return ACT_EVAL_OBJ_ATTACHMENT_SERVICE.countAttachments(actEvalObjId);
    }

    /**
     * Passes the cross state and the indicator-id map through unchanged; the boolean result comes
     * from the domain.
     */
    public  boolean queryObjIndicatorAreaEntry(Long actEvalObjId, Long actAreaInstId,  Boolean crossState, Map<Long, List<Long>> areaRegIndicaMap) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryObjIndicatorAreaEntry(actEvalObjId, actAreaInstId, crossState,areaRegIndicaMap);


    }
    public  Long queryExecuteSchemeByActivityID(Long actEvalObjId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryExecuteSchemeByActivityID(actEvalObjId);
    }

    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryPreRoleLastTaskOfNextGrade(taskId);
    }
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryPreRoleLastTaskOfNextEval(taskId);
    }


    public DynamicObject queryIndicatorById(Long indId,AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndicatorById(indId, areaRegEnum);
    }

    public DynamicObject[] queryEvalRecordByIndicator(Long indId,AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryEvalRecordByIndicator(indId, areaRegEnum);
    }

    /**
     * Uses the flow run-time service directly to resolve the node of a task.
     */
    public Long queryNodeId(Long taskId){
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeId(taskId);
    }

    public  void releaseViewLock(Long taskId,Long opId) {
        EVAL_OBJ_DETAIL_DOMAIN.releaseViewLock(taskId,opId);
    }

    /**
     * Calls a static method on the domain class, not the EVAL_OBJ_DETAIL_DOMAIN instance, as do
     * the next two methods.
     */
    public  DynamicObject queryActivityById(Long activityId) {
        return ActEvalObjDetailDomainService.queryActivityById(activityId);
    }

    public Map<Long, String> queryAnonymity(Long procPermId) {
        return ActEvalObjDetailDomainService.queryAnonymity(procPermId);
    }

    public Map<String, Object> queryPermissionConfig(Long taskId) {
        return ActEvalObjDetailDomainService.queryPermissionConfig(taskId);
    }

  public Map<Long,Object> queryBatchProcessPermSettingScope(List<Long>  taskIdist) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryBatchProcessPermSettingScope(taskIdist);
  }
  
  /**
   * Removes the given indicator objects; the list is handed to the domain as is.
   */
  public void deleteAreaIndicator(List<DynamicObject> delIndicatorDynamicObjects) {
      EVAL_OBJ_DETAIL_DOMAIN.deleteAreaIndicator(delIndicatorDynamicObjects);
  }

    /**
     * Overload that also filters by area entity ids; the one near the bottom omits them, and both
     * reach the same-named domain method.
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long taskId,List<Long>areaEntityIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryProcessPermSettingByKeyField(permSettingId, taskId, areaEntityIds);
    }
    /**
     * The New variants here and below call separately named domain methods; the arguments are the
     * same as in the older pair.
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permSettingId, Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryProcessPermSettingByKeyFieldNew(permSettingId, taskId);
    }

    public Map<String,Object>  queryProcessPermSettingScope(Long permSettingId, Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryProcessPermSettingScope(permSettingId, taskId);
    }
    public Map<String,Object> queryProcessPermSettingScopeNew(Long permSettingId, Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryProcessPermSettingScopeNew(permSettingId, taskId);
    }

    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryProcessPermSettingByKeyField(permSettingId, taskId);
    }

    public DynamicObject queryFlowDefNodeIdByruNodeId(Long FlowRuNodeId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryFlowDefNodeIdByruNodeId(FlowRuNodeId);
    }


    public boolean isCrossNodeOfPreRole(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.isCrossNodeOfPreRole(taskId);
    }

    public Map<String,Object> queryCustomAreaPerm(Long permSettingId, Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryCustomAreaPerm(permSettingId, taskId);
    }

    /**
     * Looks up flow rows for the given ids and keeps only those whose boolean iscrossnode field is
     * true, keyed by each row's own id field. For example, rows id 11 with true and id 12 with
     * false yield a map holding 11 only. If the query returns no rows the map is empty, and a
     * repeated id keeps the last row read.
     */
    public Map<Long,DynamicObject> getIsCrossNodeMap(List<Long> allTaskIds) {
        Map<Long,DynamicObject> result = new HashMap<>(10);
        // The list is passed as run-node ids; the map keys come from the returned rows, not from
        // this list.
        DynamicObject[] dys =  FLOW_RUN_SUP_DOMAIN_SERVICE.queryByRuNodeIds(allTaskIds);
        for(DynamicObject dy : dys){
            boolean iscrossnode = dy.getBoolean("iscrossnode");
            // Rows that are not cross nodes are skipped, so callers can use containsKey to test
            // whether a node is a cross node.
            if(iscrossnode){
                result.put(dy.getLong("id"),dy);
            }
        }
        return result;
    }

    public  void updateSumAreaRecord(DynamicObject dyn){
        EVAL_OBJ_DETAIL_DOMAIN.updateSumAreaRecord(dyn);
    }

    /**
     * This method and the next three return records of different kinds tied to one evaluation
     * object or task.
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long evalObjId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryBatchAdjScoreRecord(evalObjId);
    }

    public DynamicObject[] queryAdjRecordByActEvalObjId(Long id) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryAdjRecordByActEvalObjId(id);
    }

    public DynamicObject[] querySumRecordByActEvalObjId(Long id) {
        return EVAL_OBJ_DETAIL_DOMAIN.querySumRecordByActEvalObjId(id);
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryAssessFormByTaskId(taskId);
    }

    public DynamicObject[] queryTaskById(List<Long> preTaskIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryTaskById(preTaskIds);
    }

    public List<ComboItem> queryPerfLevelItemByLevel(Long sumperflevelId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryPerfLevelItemByLevel(sumperflevelId);
    }

    public WorkflowRuProcBo getRuProcInstance(Long procInsId){
        return EVAL_OBJ_DETAIL_DOMAIN.getRuProcInstance(procInsId);
    }

    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryNdrRecordByActEvalObjId(actEvalObjId);
    }

    public DynamicObject queryAdjRecordByTask(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryAdjRecordByTask(taskId);
    }

    public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskIndicator, AreaRegEnum areaRegEnum) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryPreTaskCrossEvalRecord(taskIndicator, areaRegEnum);
    }

    public void saveUpdateCustomArea(DynamicObject areaDyn) {
        EVAL_OBJ_DETAIL_DOMAIN.saveUpdateCustomArea(areaDyn);
    }

    public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds){
        return EVAL_OBJ_DETAIL_DOMAIN.querySumAreaEvalRecordByTaskIds(taskIds);
    }

    public  Map<String, BigDecimal> getScoreRangeMap(Long activityId){
        return EVAL_OBJ_DETAIL_DOMAIN.getScoreRangeMap(activityId);
    }

    /**
     * Takes one task id, despite the plural parameter name, together with the process id and the
     * defined node ids.
     */
    public boolean genEvalRecordForJump(Long taskIds, Long flowRuProcId, List<Long> flowDefNodeList){
        return EVAL_OBJ_DETAIL_DOMAIN.genEvalRecordForJump(taskIds,flowRuProcId, flowDefNodeList);
    }

    public Map<String, Object> submitEvalTask(String taskId, List<Long> idList) {
        return EVAL_OBJ_DETAIL_DOMAIN.submitEvalTask(taskId, idList);
    }

    /**
     * Forwards to queryIndEvalRecordByTaskIds with the area type first; the single-task variant
     * below uses queryIndEvalRecordByTaskId.
     */
    public Map<Long, DynamicObject> queryEvalRecordByTaskIdsAndIndIds(AreaRegEnum areaRegEnum,List<Long> taskIdList, List<Long> indIdList) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndEvalRecordByTaskIds(areaRegEnum,taskIdList, indIdList);
    }

    public Map<Long,List<Long>> queryEvalRecord(AreaRegEnum areaRegEnum, Long flowRuProcId,Map<Long, List<Long>> defNodeList) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryEvalRecord(areaRegEnum, flowRuProcId,defNodeList);
    }

    public Map<Long, DynamicObject> queryEvalRecordByTaskIdsAndIndId(AreaRegEnum areaRegEnum,Long taskId, List<Long> indIdList) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndEvalRecordByTaskId(areaRegEnum, taskId, indIdList);
    }

    /**
     * This method and the next three each set the editable flag for one kind of record across all
     * the given tasks.
     */
    public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        EVAL_OBJ_DETAIL_DOMAIN.updateGenIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        EVAL_OBJ_DETAIL_DOMAIN.updateAddSubIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        EVAL_OBJ_DETAIL_DOMAIN.updateAttachIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        EVAL_OBJ_DETAIL_DOMAIN.updateCustomRecordCanEditByTask(taskIds, isCanEdit);
    }

    /**
     * Reaches a separate domain overload that takes a list of maps instead of task ids plus a
     * flag.
     */
    public void updateGenAreaIndicatorCanEdit(List<Map<String, Object>> genAreIndRecord) {
        EVAL_OBJ_DETAIL_DOMAIN.updateGenIndRecordCanEditByTask(genAreIndRecord);
    }

    /**
     * Limits indicators to one area instance; the overload further down leaves that filter out.
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIds, Long actAreaInstId) {
       return EVAL_OBJ_DETAIL_DOMAIN.queryTaskIndicators(taskIds, actAreaInstId);
    }

    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter qFilter) {
        return EVAL_OBJ_DETAIL_DOMAIN.getBatchTaskList(batchTaskId, qFilter);
    }
    public DynamicObject queryActEvalObjByFlowInsId(Long procInsId){
        return EVAL_OBJ_DETAIL_DOMAIN.queryActEvalObjByFlowInsId(procInsId);
    }

    /**
     * Forwards the id list unchanged and returns the Long-to-Long map the domain builds.
     */
    public Map<Long,Long> getUserIdsByPersonIds(List<Long> userIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.getUserIdsByPersonIds(userIds);
    }

    /**
     * A null operation or task id returns false without calling the flow service. For example, a
     * task id of 7 with a null operation gives false at once.
     */
    public  boolean judgeTaskIsExitTargetFlowOp(Long taskId, FLowOpEnum flowOp) {
        if (flowOp == null || taskId == null) {
            return false;
        }else{
            // Passes the task id into the parameter the flow service takes as a process id.
            return FLOW_RU_SECOND_DOMAIN_SERVICE.judgeIsExistTargetOpByProcId(taskId,flowOp);
        }
    }

    public void delGenIndEvaRecordByIds(List<Long> genIndRecordIds) {
        EVAL_OBJ_DETAIL_DOMAIN.delGenIndEvaRecordByIds(genIndRecordIds);
    }

    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryTaskIndicators(taskIds);
    }

    public void updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> definedTaskList) {
        EVAL_OBJ_DETAIL_DOMAIN.updateEvalRecordForAdjustEvalPer(definedTaskList);
    }

    /**
     * Returns one attribute map per task id, keyed by that id.
     */
    public  Map<Long, Map<String,Object>> queryTaskMap(List<Long> taskIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.queryTaskMap(taskIds);

    }
    public  void saveMergeGenAreaRecord(DynamicObject areaRecordDy, String mergeOperator) {
        EVAL_OBJ_DETAIL_DOMAIN.saveMergeGenAreaRecord(areaRecordDy, mergeOperator);
    }

    /**
     * Goes through the flow service directly, unlike rollBackEvalTask and rollBackTargetTask.
     */
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> paramBos){
        return FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToLastNodeOrRole(paramBos);
    }

    public  Map<Long, Object> queryNodeAnonymity(Long procInsId, List<Long> curNodeLIst) {
       return EVAL_OBJ_DETAIL_DOMAIN.queryNodeAnonymity(procInsId, curNodeLIst);
    }

    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        return EVAL_OBJ_DETAIL_DOMAIN.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }

    /**
     * Clears the rolled-back mark for the tasks and returns the domain's boolean result.
     */
    public boolean resetRollBackedMark(List<Long> taskIds) {
        return EVAL_OBJ_DETAIL_DOMAIN.resetRollBackedMark(taskIds);
    }


    public void saveMergeAddSubAreaRecord(DynamicObject areaRecordDy) {
        EVAL_OBJ_DETAIL_DOMAIN.saveMergeAddSubAreaRecord(areaRecordDy);
    }

    /**
     * The overload below narrows the general-area records to one flow process.
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long id){
        return EVAL_OBJ_DETAIL_DOMAIN.queryGenRecordByActEvalObjId(id);
    }
    public DynamicObject[] queryGenRecordByActEvalObjId(Long id,Long procId){
        return EVAL_OBJ_DETAIL_DOMAIN.queryGenRecordByActEvalObjId(id,procId);
    }

}

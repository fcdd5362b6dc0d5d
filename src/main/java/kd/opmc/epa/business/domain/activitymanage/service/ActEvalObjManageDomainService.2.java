package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * Queries and updates activity evaluation objects, their flows and tasks,
 * and drives the related workflow actions.
 */
public class ActEvalObjManageDomainService {

    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();

    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();

    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();

    private static final FlowRuNodeEntityService NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();

    private static final FlowRuTaskEntityService TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();

    private static final ActivityObjRecordEntityService ACTIVITY_OBJ_RECORD = ActivityObjRecordEntityService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = FlowHandlerDomainService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();


    /**
     * 查询考核目标绩效汇总统计 ：未作汇总、已作汇总
     *
     * @param activityId 考核活动id
     * @param preNodeId  上一个节点id（评估环节节点id）
     * @param currNodeId 当前节点id(绩效汇总环节节点id)
     * @return
     */
    public Map<String, Integer> queryPerformSummaryLabCount(Long activityId, Long preNodeId,
                                                            Long currNodeId) {
        // notcompletedCount:未作绩效汇总考核目标数量
        int notcompletedCount =
                ACT_EVAL_OBJ_ENTITY_SERVICE.queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);
        // 获取已经达成绩效汇总的考核目标id
        List<Long> compeleteObj = ACTIVITY_OBJ_RECORD.queryPerfSummaryedObjIdByActivityId(activityId);
        // Only summarised ids still present in epa_actevalobj are counted, so records whose object
        // no longer exists add nothing.
        QFilter completed = new QFilter("id", "in", compeleteObj);
        int completeCount =
                ACT_EVAL_OBJ_ENTITY_SERVICE.count("epa_actevalobj", new QFilter[]{completed});
        HashMap<String, Integer> result = new HashMap<>();
        // completedCount:已作汇总考核目标数量
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completeCount);
        return result;
    }

    public DynamicObject[] queryListByActId(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryListByActId(activityId);
    }

    /**
     * 根据活动、分组和流程判断是否存在考核对象
     *
     * @param activityId
     * @param groupId
     * @param flowId
     * @return 存在true 否则false
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryAssFlowExistsByActivityId(activityId, groupId, flowId);
    }

    /**
     * 查询提示配置
     *
     * @param key
     * @param dy
     * @return
     */
    public String getTips(String key, DynamicObject dy) {
        List<String> tips = IHRCS_TIP_SERVICE.getTips("epa_activity", key, dy);
        if (!ObjectUtils.isEmpty(tips)) {
            // Only the first configured tip is used, and with none configured an empty string is
            // returned.
            return tips.get(0);
        }
        return "";
    }

    /**
     * 根据活动ID获取考核对象数据
     *
     * @param activityId
     * @return
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryEvaObjByActivityId(activityId);
    }


    /**
     * 根据考核对象id获取考核对象
     *
     * @param actevalobjId 考核对象id
     * @return 考核对象
     */
    public DynamicObject queryActivityEvaluationObjectById(Long actevalobjId) {
        return  ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById(actevalobjId);
    }
    /**
     * 考核对象保存
     *
     * @param activity
     * @param assessObjectArr
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr, activity);
    }

    public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryByPkValues(primaryKeyValues);
    }

    public void endProcess(long flowId) {
        FLOW_RU_PROC_DOMAIN_SERVICE.endProcess(flowId);
    }

    public void exitObject(DynamicObject[] dataEntities) {
        // This only persists the entities, so any field changes must already be applied by the
        // caller.
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(dataEntities);
    }

    public void updateAssessObjGroup(Long activityId, Long groupId, Object[] pkIds) {
        DynamicObject[] evalObj = ACT_EVAL_OBJ_ENTITY_SERVICE.queryByPkValues(pkIds);

        // 获取 currUserId 和 modifyTime 提前初始化，避免重复调用
        long currUserId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by every row, so the whole batch records the same modification
        // time.
        Date modifyTime = new Date();

        for (DynamicObject assessObjectDatum : evalObj) {
            assessObjectDatum.set("assgroup", groupId);
            assessObjectDatum.set("modifytime", modifyTime);
            assessObjectDatum.set("modifier", currUserId);
        }
        // The save covers only the objects returned for pkIds, and ids with no match are not
        // written.
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(evalObj);
    }

        /**
         * 查询考核对象
         *
         * @param activityId
         * @param nodeIndex
         * @return
         */
        public DynamicObject[] queryToBeEvalObjs (Long activityId, Object nodeIndex) {
            // 取上一个节点
            int lastIndex = Integer.parseInt(nodeIndex.toString()) - 1;
            Long nodeId = getNodeIdByActIdAndIndex(activityId, lastIndex);
            AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
            return ACT_EVAL_OBJ_ENTITY_SERVICE.queryToBeEvalObjs(activityId, lastIndex, nodeId, nodeStatusEnum.getStatus());
        }

        /**
         * 根据活动ID和nodeIndex获取时间计划中的上一个流程节点；nodeIndex不大于0时，
         * 获取评估流程节点的上一个节点
         *
         * @param activityId 活动ID
         * @param nodeIndex
         * @return
         */
        public Long getNodeIdByActIdAndIndex (Long activityId, int nodeIndex){
            DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
            DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
            int entrySeq;
            // nodeIndex大于0时，获取上一个流程节点
            if (nodeIndex > 0) {
                entrySeq = nodeIndex - 1;
            } else {
                // 否则定位评估流程节点，获取其上一个节点，找不到时取第一个节点
                DynamicObject evalNode = timePlanEntry.stream().filter(dy -> dy.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId())
                        .findAny().orElse(null);
                // indexOf gives -1 when no evaluation-process entry is found, and the evaluation
                // node may also be row 0. Both cases fall back to row 0 instead of stepping back.
                int seq = timePlanEntry.indexOf(evalNode);
                entrySeq = seq > 0 ? seq - 1 : 0;
            }
            // With nodeIndex above 0 the time plan entry before it is read. A nodeIndex of 3
            // passed to queryToBeEvalObjs arrives here as 2 and reads timeplanentry row 1. The
            // chosen row must exist, so the time plan needs at least entrySeq + 1 rows.
            return ((DynamicObject) timePlanEntry.get(entrySeq)).getDynamicObject("activity").getLong("id");
        }

    /**
     * 获取待评估的流程及数量
     * key为评估流程id，value为该流程下的对象数量
     *
     * @param activityId
     * @param nodexIndex
     * @return
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodexIndex) {
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodexIndex);
        // Every object must reference an evalflow, because getPkValue is called on it with no null
        // check. Each key is a flow id, and its value counts the objects in that flow.
        return Arrays.stream(objs).collect(
                Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(),
                        Collectors.counting()
                ));
    }

    /**
     * 根据流程id获取流程
     *
     * @param pkValues 流程id
     * @return 流程数据
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> pkValues) {
        return WORK_FLOW_ENTITY_SERVICE.getWorkflowById(pkValues);
    }

    /**
     * 根据流程定义id获取对应流程定义
     *
     * @param pkValue 流程定义id
     * @return 流程定义
     */
    public DynamicObject queryFlowProcPkValue(Long pkValue) {
        return FLOW_DEF_PROC_ENTITY_SERVICE.getFlowDefProcByPkValue(pkValue);
    }

        /**
         * 获取当前正在评估中流程及流程下的对象数量
         * key为评估流程id，value为该流程下的对象数量
         *
         * @param activityId
         * @return
         */
        public Map<Object, Long> getEvaluatingFlowsMap (Long activityId){
            DynamicObject[] objs = queryNormalEvaluated(activityId);
            // The same rule applies here: each object returned by queryNormalEvaluated must carry
            // an evalflow.
            return Arrays.stream(objs).collect(
                    Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(),
                            Collectors.counting()
                    ));
        }

    /**
     * 查找正常存在评估中的待评估对象
     *
     * @param activityId
     * @return
     */
    public DynamicObject[] queryNormalEvaluated(Long activityId) {
        List<Long> objIds = ACTIVITY_OBJ_RECORD.queryEvaluatedObj(activityId);
        List<String> finishEval =  Arrays.stream(new String[]{EvalfinishtypeEnum.FINISH_EVAL.getType(),
                EvalfinishtypeEnum.HANDWORK_INPUT.getType(), EvalfinishtypeEnum.NOPART_EVAL.getType()}).collect(Collectors.toList());

        // Only objects that have an evaluation record are kept. Of those, objects finished by
        // evaluation, manual entry or non-participation are dropped, and so are exited ones.
        QFilter qFilter = new QFilter("id", "in", objIds)
                .and("evalfinishtype", "not in", finishEval)
                .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        return ACT_EVAL_OBJ_ENTITY_SERVICE.query("id, evalflow, evalflowins", new QFilter[]{qFilter});
    }

    /**
     * 根据流程查找对应的待评估、评估中的对象，并按照所处流程节点进行分组
     *
     * @param flowId     流程Id
     * @param activityId 考核活动Id
     * @return 分组结果
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(Long flowId, Long activityId) {
        List<String> nodeStatus = Arrays.stream(new String[]{AssessNodeStatusEnum.TO_BE_EVALUATED.getStatus(),
                AssessNodeStatusEnum.EVALUATING.getStatus()}).collect(Collectors.toList());
        // Only objects of this activity and flow are selected. They must sit at the
        // to-be-evaluated assessment node with node status to be evaluated or evaluating.
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus)
                .and("assessnode", "=", AssessNodeStatusEnum.TO_BE_EVALUATED.getNodeId())
                .and("evalflow", "=", flowId);

        // 查询考核对象流程实例当前节点
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.query("id, evalflowins.currentnode", new QFilter[]{qFilter});
        // 获取评估方案流程实例当前节点ID
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        // 获取节点及节点所属流程节点定义
        DynamicObject[] nodeDys = NODE_ENTITY_SERVICE.query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});
        // 根据流程节点进行考核对象分组
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(
                Collectors.groupingBy(obj -> obj.getLong("evalflowins.currentnode.id")));
        // 以流程定义节点为KEY，所属于该节点的考核对象为VALUE
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            // nodeIds were taken from objDys, so every node returned by the node query has at
            // least one object in this grouping.
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);
            // Several runtime nodes can share one node definition, and their object lists are
            // merged under the definition id. The first node's list is stored as it is and later
            // lists are appended to it, so that grouped list is changed in place.
            if (ObjectUtils.isEmpty(resultMap.get(nodeDefId))) {
                resultMap.put(nodeDefId, objListByNode);
            } else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }
        return resultMap;
    }

    /**
     * 获取评估对象所属绩效档案的组织ID
     *
     * @param actevalobjIdList 评估对象id
     * @return Map
     */
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryPerffilevOrgIdById(actevalobjIdList);
        return Arrays.stream(objs).collect(
                Collectors.toMap(x -> x.getLong("id"), y -> {
                    List<Long> adminorgIdList = new ArrayList<>(1);
                    adminorgIdList.add(y.getLong("perffile.adminorg.id"));
                    return adminorgIdList;
                }));
    }

    /**
     * 获取评估对象主管id
     *
     * @param actevalobjIdList 评估对象id
     * @return Map
     */
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList) {
        DynamicObject[] objs =  ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,resperson", actevalobjIdList);
        Map<Long, List<Long>> map = new HashMap<>(16);
        for (int i = 0; i < objs.length; i++) {
            List<Long> fbasedataidIdList = objs[i].getDynamicObjectCollection("resperson")
                    .stream()
                    .map(x -> x.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            Long actevalobjId = objs[i].getLong("id");

            // An id that occurs in several rows gets its responsible-person lists concatenated. A
            // stored list that is empty is replaced instead of being appended to.
            List<Long> longList = map.get(actevalobjId);
            if (longList == null || longList.size() == 0) {
                map.put(actevalobjId, fbasedataidIdList);
            } else {
                longList.addAll(fbasedataidIdList);
                map.put(actevalobjId, longList);
            }
        }
        return map;
    }

    /**
     * 获取评估对象所属活动的方案创建人id
     *
     * @param actevalobjIdList 评估对象id
     * @return Map
     */
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,activity.id", actevalobjIdList);
        List<Long> activityIdList = Arrays.stream(objs)
                .map(x -> x.getLong("activity.id"))
                .collect(Collectors.toList());
        // key--评估对象id value--考核活动id
        Map<Long, Long> temMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("activity.id")));
        Map<Long, List<Long>> map = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", activityIdList);
        DynamicObject[] activity = ACTIVITY_ENTITY.query("id,scheme.creator.id", new QFilter[]{idFilter});
        for (int i = 0; i < actevalobjIdList.size(); i++) {
            for (int j = 0; j < activity.length; j++) {
                Long actevalobjId = actevalobjIdList.get(i);
                // Every id in actevalobjIdList must exist as an evaluation object. For an id with
                // no row, temMap.get returns null and equals is called on it.
                if (temMap.get(actevalobjId).equals(activity[j].getLong("id"))) {
                    // Values here are immutable single-element lists, unlike the ArrayList values
                    // built by the sibling lookups, so callers cannot append to them. An id whose
                    // activity is not found is left out of the map.
                    map.put(actevalobjId, Collections.singletonList(activity[j].getLong("scheme.creator.id")));
                }
            }
        }
        return map;
    }

    /**
     * 获取评估对象所属活动的创建人id
     *
     * @param actevalobjIdList 评估对象id
     * @return Map
     */
    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,activity.creator.id", actevalobjIdList);
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> creatorIdList = new ArrayList<>(1);
            creatorIdList.add(y.getLong("activity.creator.id"));
            return creatorIdList;
        }));
    }

    /**
     * 获取制定中的流程及数量
     *
     * @param activityId
     * @return Map 流程和数量
     */
    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryFormulatingObjs(activityId);
        return Arrays.stream(objs).collect(
                Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(),
                        Collectors.counting()
                ));
    }

    /**
     * 获取待制定中的流程及数量
     *
     * @param activityId
     * @return
     */
    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryTobeFormulateObjs(activityId);
        // Objects without a formulation flow are filtered out before grouping, so they are not
        // counted under any flow.
        return Arrays.stream(objs).filter(obj -> !ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow"))).collect(
                Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(),
                        Collectors.counting()
                ));
    }

    /**
     * 返回活动下是否存在制定中和监控中的评估对象
     *
     * @param activityId
     * @return
     */
    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }


    /**
     * 验证退回评估任务
     *
     * @param taskIdList
     * @return
     */
    public List<String> validateTaskOfReturnEval(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDys = TASK_ENTITY_SERVICE.query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus", new QFilter[]{idFilter});
        // 按照评估对象分组
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        // 按照任务角色分组
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));

        // 只允许对同一评估对象相同角色的任务进行退回
        List<String> validateResult = new ArrayList<>(10);
        // Both checks can fail together, so up to two messages may come back, and an empty list
        // means the selection passes. An empty taskIdList passes both checks, because both
        // groupings are empty and anyMatch is false.
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(ResManager.loadKDString("只允许对同一评估对象相同角色的评估人退回评估。", "ActEvalObjManageDomainService_0", "opmc-epa-business", new Object[0]));
        }
        // 只允许退回“已评估”的任务
        boolean failStatus = Arrays.stream(taskDys).anyMatch(task -> !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()));
        if (failStatus) {
            validateResult.add(ResManager.loadKDString("只允许退回“已评估”的任务，请重新选择。", "ActEvalObjManageDomainService_1", "opmc-epa-business", new Object[0]));
        }
        return validateResult;
    }

    /**
     * 验证退回制定任务
     *
     * @param taskIdList
     * @return
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDys = TASK_ENTITY_SERVICE.query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus", new QFilter[]{idFilter});
        // 按照评估对象分组
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        // 按照任务角色分组
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));

        // 只允许对同一评估对象相同角色的任务进行退回
        List<String> validateResult = new ArrayList<>(10);
        // Unlike the evaluation variant, task status is not checked here. The message is passed
        // through the custom terminology service before it is returned.
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("只允许对同一制定对象相同角色的制定人退回。", "ActEvalObjManageDomainService_2", "opmc-epa-business", new Object[0])));
        }
        return validateResult;
    }

    /**
     * 日常工作：退回任务
     *
     * @param taskIds
     * @param reason
     * @return
     */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        return FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackTask(taskIds, reason);
    }

    /**
     * 日常工作——批量退回任务
     *
     * @param taskIds 任务ID
     * @param reason  退回原因
     * @return FlowValidateResultBo
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return FLOW_RU_SECOND_DOMAIN_SERVICE.batchRollbackTasks(taskIds, reason);
    }

    /**
     * 任务提醒：根据任务ID提醒考核日常工作流程
     *
     * @param taskIds
     * @return
     */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        return FLOW_HANDLER_DOMAIN_SERVICE.reminderProcess(taskIds);
    }


    /**
     * 任务提醒：根据考核对象提醒日常工作所有流程
     *
     * @param ObjIds 考核对象IDs
     * @return Map
     */
    public Map<Long, Boolean> pushObjTask(List<Long> ObjIds) {
        return FLOW_HANDLER_DOMAIN_SERVICE.reminderProcessByActevalObj(ObjIds);

    }


    /**
     * 批量发送：开始下一个环节绩效任务
     *
     * @param taskIds
     * @return Map
     */
    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        return FLOW_HANDLER_DOMAIN_SERVICE.startProcessAfterWaiting(taskIds);
    }
}

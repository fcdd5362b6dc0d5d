package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 活动对象管理领域类
 */
public class ActEvalObjManageDomainService {

    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final FlowRuNodeEntityService NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = FlowHandlerDomainService.getInstance();
    private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE = ObjCrossIndicatorEntityService.getInstance();
    private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final ObjImportScoreIndEntityService IMPORT_SCORE_IND_ENTITY_SERVICE = ObjImportScoreIndEntityService.getInstance();
    private static final InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = InterviewObjEntityService.getInstance();

    /**
     * Resolves the form in three steps: activity by number, then its execute scheme, then the
     * scheme's assess form. The activity number must exist, since its result is dereferenced
     * directly.
     */
    public DynamicObject queryAssessFormByActivityNumber(String number) {
        DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivityNumber(number);
        DynamicObject executeSchemeDy = EXECUTE_SCHEME_ENTITY.queryOne(atcivityDy.get("executescheme_id"));
        Long assessFormId = executeSchemeDy.getLong("assessform_id");
        return ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
    }

    /**
     * 获取活动下满足指定条件的活动评估对象集合
     */
    public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long nodeId, String nodeStatus, boolean isComplete) {
        QFilter qFilter = null;
        if (isComplete) {
            DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
            String assessStatus = activity.getString("activitystatus");
            DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
            if (ActivityStatusEnum.COMPLETED.getValue().equals(assessStatus)) {
                // A completed activity yields an empty array without querying the objects.
                return new DynamicObject[0];
            } else if (ActivityStatusEnum.EXECUTING.getValue().equals(assessStatus)) {
                // The activity's time plan entry count is compared with nodeIndex, which is
                // unboxed here, so nodeIndex must not be null when isComplete is true. When
                // nodeIndex equals the entry count, the node is treated as the last one, and every
                // object with a completed assess status is selected whatever its node.
                if (timePlanEntry.size() == nodeIndex) {
                    qFilter = new QFilter("activity", "=", activityId)
                            .and("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
                } else if (timePlanEntry.size() > nodeIndex) {
                    qFilter = new QFilter("activity", "=", activityId)
                            .and("nodeindex", "=", nodeIndex)
                            .and("assessnode", "=", nodeId)
                            .and("nodestatus", "=", nodeStatus);
                }
            } else {
                // For an activity that is neither completed nor executing, the filter uses
                // activity id 0 instead of activityId, so no object of this activity is matched.
                qFilter = new QFilter("activity", "=", 0L);
            }
        } else {
            qFilter = new QFilter("activity", "=", activityId)
                    .and("nodeindex", "=", nodeIndex)
                    .and("assessnode", "=", nodeId)
                    .and("nodestatus", "=", nodeStatus);
        }
        return ACT_EVAL_OBJ_ENTITY_SERVICE.query("id", new QFilter[]{qFilter});
    }

    /**
     * Returns the ids of all runtime nodes created from the given node definition.
     */
    public List<Long> queryNodeByDef(Object nodeDefId) {
        QFilter nodeDefFilter = new QFilter("flownodedef", "=", nodeDefId);
        DynamicObject[] dys = NODE_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{nodeDefFilter});
        return Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Maps each runtime node id to the node type id of its definition. Collectors.toMap throws on
     * a repeated key, which is why each id must appear once.
     */
    public Map<Long, Long> queryNodeDefById(Set<Long> nodeRuIds) {
        DynamicObject[] ruNodes = NODE_ENTITY_SERVICE.query("flownodedef.nodetype",
                new QFilter[]{new QFilter("id", "in", nodeRuIds)});
        return Arrays.stream(ruNodes).collect(Collectors
                .toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flownodedef.nodetype.id")));
    }

    /**
     * Counts import score indicator rows that belong to any of the given evaluation objects.
     */
    public int queryIndicatorCount(List<Long> actIds) {
        QFilter filter = new QFilter("actevalobj", "in", actIds);
        return IMPORT_SCORE_IND_ENTITY_SERVICE.count("epa_objimportscoreind", new QFilter[]{filter});
    }

    /**
     * The set of ids to load is the union of both maps' keys. A field is overwritten only when its
     * map holds a non-null value for that id. Ids with no stored row are ignored. The method
     * always returns true.
     */
    public boolean updateActEvaObjFlowInstance(Map<Long, Long> fomulateInsMap, Map<Long, Long> evalInsMap) {
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        actEvaObjIdSet.addAll(fomulateInsMap.keySet());
        actEvaObjIdSet.addAll(evalInsMap.keySet());
        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        DynamicObject[] actEvaObjDyns = ACT_EVAL_OBJ_ENTITY_SERVICE.
                query("id,formulateflowins,evalflowins,startstatus", new QFilter[]{qFilter});
        for (DynamicObject actEvaObjDyn : actEvaObjDyns) {
            if (null != fomulateInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("formulateflowins", fomulateInsMap.get(actEvaObjDyn.getLong("id")));
            }
            if (null != evalInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("evalflowins", evalInsMap.get(actEvaObjDyn.getLong("id")));
            }
        }
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(actEvaObjDyns);
        return Boolean.TRUE;
    }

    /**
     * Keeps only the handler map keys whose cross role sets are non-empty. The order follows the
     * map's iteration.
     */
    public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
        DynamicObject[] objects = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryIndicator
                (activityId, flowId, lastNodeStatus, lastNodeId, lastIndex);
        List<Long> indicatorIds = Arrays.stream(objects).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        Map<Long, QueryHandlerVO> handerMap = CROSS_SCORE_DOMAIN_SERVICE.queryHandlerByCross(nodeDefId, indicatorIds);
        List<Long> list = new ArrayList<>(10);
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            if (!ObjectUtils.isEmpty(crossRoleSets)) {
                list.add(set.getKey());
            }
        }
        return list;
    }

    /**
     * 根据活动评估对象计算任务催办结果
     *
     * @param objIds           对象id
     * @param activityId       活动id
     * @param workFlowType     流向类型
     */
    public PushResultBo pushByObjIds(List<Long> objIds, Long activityId, String workFlowType) {

        //根据ids构建评估对象或面谈对象
        DynamicObject[] objs = "2".equals(workFlowType) ? ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,person.name,person.number,evalflowins,evalflowins.currentnode", objIds)
                : INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById("id,person.name,person.number,interflowins,interflowins.currentnode", objIds);
        //构建对象id和对象对应的map
        Map<Long, DynamicObject> objIdDyMap = Arrays.stream(objs).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
        //获取实例id字段
        String flowInsProp = "2".equals(workFlowType) ? "evalflowins.id" : "interflowins.id";
        //获取当前节点字段
        String currentNodeProp = "2".equals(workFlowType) ? "evalflowins.currentnode.id" : "interflowins.currentnode.id";
        //流程实例id列表
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong(flowInsProp)).collect(Collectors.toList());

        //当前节点id列表
        List<Long> currentNodeId = Arrays.stream(objs).map(dy -> dy.getLong(currentNodeProp)).collect(Collectors.toList());

        Map<Long, Long> objProcMap = Arrays.stream(objs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong(flowInsProp)));
        List<String> taskStatusList = new ArrayList<>(10);
        taskStatusList.add(FlowRuTaskStatusEnum.WAITING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PENDING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        // Only tasks in one of the four open statuses on the objects' current nodes are loaded and
        // reminded.
        DynamicObject[] taskDys = TASK_ENTITY_SERVICE.loadTasksByProcIdsAndStatus(ruProcIds, taskStatusList
                , currentNodeId);
        // Tasks are grouped by process instance, so objects that share an instance share one task
        // list.
        Map<Long, List<DynamicObject>> procTaskListMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));

        //根据评估对象构建对应任务
        Map<Long, List<DynamicObject>> objTaskListMap = new HashMap<>(16);
        objProcMap.forEach((objId, procId) -> {
            if (procTaskListMap.get(procId) != null) {
                objTaskListMap.put(objId, procTaskListMap.get(procId));
            }
        });

        //评估任务id列表
        List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        //催办任务
        Map<Long, ReminderVO> taskReminderVOMap = this.pushTask(taskIdList);

        //定义一个集合，用于存储催办成功的流程任务集合
        List<Long> successTaskList = new ArrayList<>(10);
        //定义一个集合，用于存储催办失败的流程任务集合
        List<Long> failTaskList = new ArrayList<>(10);

        //构建任务失败信息
        Map<Long, String> taskFailMessageMap = new HashMap<>(16);
        //构建对象失败信息
        Map<Long, String> objFailMessageMap = new HashMap<>(16);

        // The loop runs over objIds, not the task map. A duplicated object id is processed twice,
        // so its tasks are counted twice in the success and failure totals and can push them past
        // taskCount.
        for (Long objId : objIds) {
            List<DynamicObject> taskDyList = objTaskListMap.get(objId);
            if (taskDyList == null) continue;
            DynamicObject objDy = objIdDyMap.get(objId);
            for (DynamicObject taskDy : taskDyList) {
                ReminderVO reminderVO = taskReminderVOMap.get(taskDy.get("id"));

                // A task with no reminder result counts as a failure, not a success.
                if (reminderVO != null && reminderVO.isSucess()) {
                    successTaskList.add(taskDy.getLong("id"));
                } else {
                    failTaskList.add(taskDy.getLong("id"));
                    String taskStatus = taskDy.getString("taskstatus");
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName(
                            "epa_evalflowrutask", "taskstatus", taskStatus);
                    String failMessage = "";
                    // Error type 2 means the handler is disabled and the task is suspended. Every
                    // other failure gets the "no reminder needed" text with the localized task
                    // status name.
                    if (reminderVO != null && reminderVO.getErrorType() == 2) {
                        failMessage = "2".equals(workFlowType) ? ResManager.loadKDString("评估对象-{0} {1}：评估人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。",
                                "ActEvalObjManageDomainService_5", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")})
                                : ResManager.loadKDString("面谈对象-{0} {1}：处理人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。",
                                "ActEvalObjManageDomainService_6", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")});
                    } else {
                        failMessage = "2".equals(workFlowType) ? ResManager.loadKDString("评估对象-{0} {1}：评估人-{2}在“{3}”节点的评估任务处在“{4}”，无需催办",
                                "ActEvalObjManageDomainService_7", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")
                                , taskDy.getString("flowrunode.name"), taskStatusStr})
                                : ResManager.loadKDString("面谈对象-{0} {1}：处理人-{2}在“{3}”节点的面谈任务处在“{4}”，无需催办",
                                "ActEvalObjManageDomainService_8", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")
                                , taskDy.getString("flowrunode.name"), taskStatusStr})
                        ;
                    }
                    if (!HRStringUtils.isEmpty(failMessage)) {
                        taskFailMessageMap.put(taskDy.getLong("id"), failMessage);
                    }
                }
            }
        }

        // Each object's task messages are joined in task order with newlines. The trailing newline
        // is then dropped, so "A\nB\n" becomes "A\nB". Objects with no message get no entry.
        objTaskListMap.forEach((mObjId, taskList) -> {
            StringBuilder stb = new StringBuilder();
            if (taskList != null) {
                for (DynamicObject failTaskDy : taskList) {
                    if (taskFailMessageMap.get(failTaskDy.getLong("id")) != null) {
                        stb.append(taskFailMessageMap.get(failTaskDy.getLong("id")));
                        stb.append("\n");
                    }
                }
            }
            if (stb.length() > 0) {
                objFailMessageMap.put(mObjId, stb.substring(0, stb.length() - 1));
            }
        });

        StringBuilder failMessageStb = new StringBuilder();
        String failReasonMessage = "";

        // The overall message follows the order of objIds, not map order, so callers see objects
        // in the order they passed them.
        for (Long fObjId : objIds) {
            if (objFailMessageMap.get(fObjId) != null) {
                failMessageStb.append(objFailMessageMap.get(fObjId));
                failMessageStb.append("\n");
            }
        }
        if (failMessageStb.length() > 0) {
            failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
        }
        //催办结果
        PushResultBo pushResultBo = new PushResultBo();
        pushResultBo.setMessage(failReasonMessage);
        // The object count includes requested objects that have no open task. The task count
        // covers every loaded task.
        pushResultBo.setObjCount(objIds.size());
        pushResultBo.setTaskCount(taskDys.length);
        pushResultBo.setSuccessCount(successTaskList.size());
        pushResultBo.setFailCount(failTaskList.size());
        return pushResultBo;
    }

    public boolean isExitActivityObjByActivity(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.isExitActivityObjByActivity(activityId);
    }

    /**
     * Null handlers are removed. When the role has no handlers, a new empty mutable list is
     * returned.
     */
    public List<DynamicObject> getEvaluatoies(Long roleId) {
        Map<Long, List<DynamicObject>> handerMap = FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(Collections.singletonList(roleId));
        List<DynamicObject> list = handerMap.get(roleId);
        if (CollectionUtils.isNotEmpty(list)) {
            return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
        return new ArrayList<>(10);
    }

    public Map<Long, String> getFlowInfo(List<Long> ruProcIds) {
        return FLOW_HANDLER_DOMAIN_SERVICE.getActEvaObjProcessInfo(ruProcIds);
    }


    /**
     * All filters are combined in one query. An indicator id is repeated once for each matching
     * row.
     */
    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        DynamicObject[] indicators = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.query("indicator", filters.toArray(new QFilter[0]));
        return Arrays.stream(indicators).map(indicator -> indicator.getLong("indicator")).collect(Collectors.toList());
    }

    /**
     * True only when every role has the same turnover sort. An empty role set gives false.
     */
    public boolean checkCommonSort(Set<Long> roleIdSet) {
        DynamicObject[] ruRoles = ROLE_ENTITY_SERVICE.queryByPkValue(new ArrayList<>(roleIdSet));
        Set<Integer> set = Arrays.stream(ruRoles).map(dy -> dy.getInt("turnoversort")).collect(Collectors.toSet());
        return set.size() == 1 ? true : false;
    }

    /**
     * Builds one rollback request per task, all using rollback type "2" and the same reason. The
     * task's indicator list is passed unchanged.
     */
    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskToIndicatorMap, String reason) {
        List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
        for (Map.Entry<Long, List<Long>> entry : taskToIndicatorMap.entrySet()) {
            Long taskId = entry.getKey();
            List<Long> indicatorIds = entry.getValue();
            RollbackParamBo bo = new RollbackParamBo();
            bo.setReason(reason);
            bo.setRuTaskId(taskId);
            bo.setRollbackType("2");
            bo.setIndicatorIds(indicatorIds);
            rollbackParamBos.add(bo);
        }

        FlowValidateResultBo flowValidateResultBo = FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedTask(rollbackParamBos);

        return flowValidateResultBo.getValidateMap();
    }
}

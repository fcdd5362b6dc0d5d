package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;

/**
 * Activity evaluation object management service: resetting evaluation objects after workflow changes,
 * cross-indicator scoring and evaluator lookups, and finish-type checks.
 */
public class ActEvalObjManageDomainService {

    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    private static final FlowRuRoleEntityService ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_OBJ_RECORD = ActivityObjRecordEntityService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE = ObjCrossIndicatorEntityService.getInstance();
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();
    private static final FlowDefRoleEntityService FLOW_DEF_ROLE_ENTITY_SERVICE = FlowDefRoleEntityService.getInstance();
    private static final RutaskIndRelationEntityService RUTASK_IND_RELATION_ENTITY_SERVICE = RutaskIndRelationEntityService.getInstance();
    private static final ObjImportScoreIndEntityService IMPORT_SCORE_IND_ENTITY_SERVICE = ObjImportScoreIndEntityService.getInstance();
    private static final InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = InterviewObjEntityService.getInstance();
    private static final ObjNodeResEntityService OBJ_NODE_RES_ENTITY_SERVICE = ObjNodeResEntityService.getInstance();
    private static final ObjGenNodeResEntityService OBJ_GEN_NODE_RES_ENTITY_SERVICE = ObjGenNodeResEntityService.getInstance();
    private static final ObjAddSubNodeResEntityService OBJ_ADD_SUB_NODE_RES_ENTITY_SERVICE = ObjAddSubNodeResEntityService.getInstance();

    /**
     *  删除指标分值
     * @param objIds 评估对象
     */
    private void deleteSont(List<Long> objIds) {

        // Score fields are cleared in three result tables before the evaluation-process records
        // are reset: SON on ObjAddSubNodeRes and ObjGenNodeRes rows, SONT on ObjNodeRes rows. Each
        // table is saved on its own.
        DynamicObject[] addSubSon = OBJ_ADD_SUB_NODE_RES_ENTITY_SERVICE.querySonByActObjId(objIds);

        Arrays.stream(addSubSon).forEach(dy -> dy.set(AssessScoreAbbrEnum.SON.getCode(), null));

        OBJ_ADD_SUB_NODE_RES_ENTITY_SERVICE.save(addSubSon);

        DynamicObject[] genSon = OBJ_GEN_NODE_RES_ENTITY_SERVICE.querySonByActObjId(objIds);
        Arrays.stream(genSon).forEach(dy -> dy.set(AssessScoreAbbrEnum.SON.getCode(), null));
        OBJ_GEN_NODE_RES_ENTITY_SERVICE.save(genSon);

        DynamicObject[] sontObj = OBJ_NODE_RES_ENTITY_SERVICE.querySontByActObjId(objIds);
        Arrays.stream(sontObj).forEach(dy -> dy.set(AssessScoreAbbrEnum.SONT.getCode(), null));
        OBJ_NODE_RES_ENTITY_SERVICE.save(sontObj);

        // 将对象评估流程节点记录的状态重置为评估中
        DynamicObject[] records = ACTIVITY_OBJ_RECORD.queryActRecordByObjIdsAndNodeId(objIds, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        Arrays.stream(records).forEach(dy -> dy.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus()));
        ACTIVITY_OBJ_RECORD.save(records);

    }


    /**
     * 指标制定流程重置处理
     */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // The map is passed through unchanged; this method and resetInterviewPro differ only in
        // the second argument.
        return FLOW_RU_SECOND_DOMAIN_SERVICE.resetProcs(actEvalObjIdMap, "1");
    }

    /**
     * 面谈流程重置处理
     *
     * @param actEvalObjIdMap 重置流程参数
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> actEvalObjIdMap) {
        return FLOW_RU_SECOND_DOMAIN_SERVICE.resetProcs(actEvalObjIdMap, "3");
    }

    /**
     * 指标制定流程重置后处理逻辑（删除跨期计划指标配置和导入分值配置）
     *
     * @param objIds 评估对象id
     */
    public void dealWithAfterResetFormulate(List<Long> objIds) {

        DynamicObject[] evalObjArr = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
        // The early return skips the deletions only when none of the ids resolves; if any one
        // resolves, the deletions use the full id list, including ids that did not.
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }

        this.deleteCrossConfNImportScoreByFilter(objIds);

    }

    /**
     * Both configurations are matched on actevalobj, so every row for the given evaluation objects
     * is removed.
     */
    private void deleteCrossConfNImportScoreByFilter(List<Long> objIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", objIds);
        //删除跨期人配置，同步删除导入分值配置
        OBJ_CROSS_INDICATOR_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        IMPORT_SCORE_IND_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 流程重置后处理逻辑
     *
     * @param ruProcIdMap k-对象id，v-指标制定流程运行态实例id
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> ruProcIdMap, boolean targetFormulatingForm) {

        List<Long> objIds = new ArrayList<>(ruProcIdMap.keySet());
        ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();

        DynamicObject[] evalObjArr = objectDomainService.queryEvaluationObjectById(objIds);
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }
        QFilter qFilter = new QFilter("actevalobj", "in", objIds);

        // 更新评估对象的节点指标
        objectDomainService.updateNodeIndiToUnify(evalObjArr);

        if (!targetFormulatingForm) {
            //不是目标制定中逻辑的重置需要删除跨期计划指标配置和导入分值配置
            OBJ_CROSS_INDICATOR_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
            IMPORT_SCORE_IND_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        }
        //删除评估对象状态流水
        ACTIVITY_OBJ_RECORD.deleteByFilter(new QFilter[]{qFilter});
        //更新评估对象的 指标制定流程实例, 评估状态信息，跟新特定结果
        this.updateEvalObjFlowInfo(evalObjArr, ruProcIdMap);
    }

    /**
     * 面谈实例重置后的业务数据处理
     *
     * @param ruProcIdMap 面谈重置的运行态实例数据
     */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdMap) {
        List<Long> objIds = new ArrayList<>(ruProcIdMap.keySet());
        // The selected field list covers every field set in the loop below; any field written
        // there must be added to this list too.
        DynamicObject[] evalObjArr = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById("id, modifier, modifytime, interstatus, interflowins", objIds);
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }
        for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            evalObj.set("interstatus", InterStatusEnum.JOINED.getStatus());          //更新为待面谈
            // The objects were queried by the map's keys, so each id finds its new interview
            // process instance.
            evalObj.set("interflowins", ruProcIdMap.get(evalObj.getLong("id")));                 //更新关联流程
        }

        INTERVIEW_OBJ_ENTITY_SERVICE.save(evalObjArr);
    }

    private void updateEvalObjFlowInfo(DynamicObject[] evalObjArr, Map<Long, Long> objRefProInstMap) {

        for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            //将评估对象评估状态重置为初始化状态
            evalObj.set("nodeindex", null);
            // nodeindex, nodestatus and assessnode are cleared to null while assessstaus goes back
            // to JOINED, leaving the object with no current node.
            evalObj.set("nodestatus", null);
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObj.set("assessnode", null);

            // The objects were queried by the map's keys, so each id finds its new formulation
            // process instance here.
            evalObj.set("formulateflowins", objRefProInstMap.get(evalObj.getLong("id")));                 //更新关联流程
        }
        // This method does not save the array itself; all field changes above are handed to
        // updateEvalScore together with the objects.
        new IndicatorGroupDomainService().updateEvalScore(evalObjArr);
    }

    /**
     * 目标制定流程回到制定中后的处理逻辑
     *
     * @param objIds 评估对象id
     */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        // 删除跨期和导分配置
        QFilter qFilter = new QFilter("actevalobj", "in", objIds);
        OBJ_CROSS_INDICATOR_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        IMPORT_SCORE_IND_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        // 将目标已制定的评估节点记录更新为目标变更中
        this.updateEvalObjRecord(objIds);
        // The deletions and record status change above run before this check, so they apply to the
        // given ids even when no evaluation object is found.
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }
        // 更新评估对象为目标制定中
        this.updateEvalObjTargetFormulating(evalObjArr);
    }

    private void updateEvalObjRecord(List<Long> objIds) {
        // Only records whose nodestatus is target formulated and whose assessnode and nodeindex
        // both equal that node id are switched; records at other nodes keep their status.
        DynamicObject[] record = ACTIVITY_OBJ_RECORD.query("nodestatus,assessnode", new QFilter[]{new QFilter("actevalobj", "in", objIds)
                .and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())});

        for (DynamicObject obj : record) {
            obj.set("nodestatus", AssessNodeStatusEnum.TARGET_CHANGING.getStatus());
        }
        // Only nodestatus is changed on the loaded records, and they are written with update
        // rather than save.
        ACTIVITY_OBJ_RECORD.update(record);
    }

    private void updateEvalObjTargetFormulating(DynamicObject[] evalObjArr) {
        for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            //将评估对象评估状态更新为目标制定中
            evalObj.set("nodeindex", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            evalObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // assessnode takes the lab id from ProcessManageApEnum as a Long, whereas nodeindex
            // and nodestatus come from AssessNodeStatusEnum.
            evalObj.set("assessnode", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()));
        }
        // Unlike updateEvalObjFlowInfo, this path persists the objects directly through
        // saveEvaluationObject.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjArr);
    }

    /**
     * @description 查询为指标配置跨期人的信息
     */
    public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
        return OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryActObjByCrossId(pkValues);
    }

    /**
     * @description 获取为指标配置跨期人的相关流程须为跨期人的角色集
     * @param nodeId    环节
     * @param indicatorIds 指标Ids
     * @return 相关节点角色角色集
     */
    public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeId, List<Long> indicatorIds) {

        return CROSS_SCORE_DOMAIN_SERVICE.queryCrossRoleSetByIndicatorList(nodeId, indicatorIds);
    }

    /**
     * @description 获取该环节可配置跨期人的角色
     */
    public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
        return FLOW_DEF_ROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(nodeId);
    }

    /**
     * @description 给指标设置跨期人
     */
    public boolean setCrossEvaluaties(CrossScoreParamsBo crossScoreBo) {
        return CROSS_SCORE_DOMAIN_SERVICE.setCrossScore(crossScoreBo);
    }

    /**
     * @description 给已配置跨期人的指标获取评估人用于展示
     */
    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] ids) {
        Map<Long, String> indicatorToInfoMap = new HashMap<>(16);
        //跨期评估
        DynamicObject[] crossData = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryActObjByCrossId(ids);
        // Collectors.toMap has no merge function here, so the same cross configuration id
        // appearing twice in crossData throws IllegalStateException.
        Map<Long, Long> idMap = Arrays.stream(crossData)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("indicator")));
        // idMap values repeat when several configurations share one indicator; handerMap comes
        // back keyed by indicator id, not by cross configuration id.
        Map<Long, QueryHandlerVO> handerMap = CROSS_SCORE_DOMAIN_SERVICE.queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            if (ObjectUtils.isEmpty(crossRoleSets)) {
                continue;
            }
            // Role sets are grouped by their turnoversort round, and rounds are written in
            // ascending order. Rounds are joined by "->", roles within a round by "&", and
            // handlers within a role by ","; two rounds might read
            // "RoleA:H1(001),H2(002)&RoleB:H3(003)->RoleC:H4(004)".
            Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
            List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
            StringBuilder info = new StringBuilder();
            for (Integer sort : keyList) {
                if (StringUtils.isNotBlank(info)) {
                    info.append("->");
                }
                List<DynamicObject> list = turnMap.get(sort);
                StringBuilder evalBuilder = new StringBuilder();
                for (DynamicObject dy : list) {
                    if (StringUtils.isNotBlank(evalBuilder)) {
                        evalBuilder.append("&");
                    }
                    DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
                    StringBuilder nameBuilder = new StringBuilder();
                    for (DynamicObject obj : cols) {
                        if (StringUtils.isNotBlank(nameBuilder)) {
                            nameBuilder.append(",");
                        }
                        nameBuilder.append(obj.getDynamicObject("handlerid").getString("name"))
                                .append(String.format("(%s)", obj.getDynamicObject("handlerid").getString("number")));
                    }
                    evalBuilder.append(dy.getString("defroleid.rolename")).append(":").append(nameBuilder);
                }
                info.append(evalBuilder);
            }
            indicatorToInfoMap.put(set.getKey(), info.toString());
        }
        Map<Long, String> crossIdToInfoMap = new HashMap<>(16);
        // The text is built once per indicator and then copied to every cross configuration id
        // pointing at that indicator, so several ids can share one string. An indicator with no
        // handler entry, or whose role sets were all empty, maps to null here.
        for (Map.Entry<Long, Long> set : idMap.entrySet()) {
            long crossId = set.getKey();
            long indicatorId = set.getValue();
            crossIdToInfoMap.put(crossId, indicatorToInfoMap.get(indicatorId));
        }
        return crossIdToInfoMap;
    }

    /**
     * @description 根据id查询流程任务与指标的关联
     */
    public DynamicObject[] queryRelationById(List<Object> relationIdList) {
        return RUTASK_IND_RELATION_ENTITY_SERVICE.queryById(relationIdList);
    }

    /**
     * @description 获取有改动指标节点的流程任务
     * @param primaryIds 流程任务与指标关联id
     * @return 任务
     */
    public Collection<DynamicObject> getIndicatorTask(Object[] primaryIds) {
        // 获取流程任务
        DynamicObject[] indicatorTasks = RUTASK_IND_RELATION_ENTITY_SERVICE.queryById(Arrays.asList(primaryIds));
        // 需保留的任务状态
        Set<String> taskStatus = Arrays.stream(new String[]{FlowRuRoleStatusEnum.RUNNING.getCode(),
                        FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.PENDING.getCode()})
                .collect(Collectors.toSet());
        // 流程任务的RuRoleId
        List<Long> ruRoleIds = Arrays.stream(indicatorTasks).map(indicatorTask -> indicatorTask.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        // 运行态角色
        DynamicObject[] ruRoleDys = ROLE_ENTITY_SERVICE.queryByRuRoleIds(ruRoleIds);
        // 以id为key,运行态角色为value组成Map
        Map<Long, DynamicObject> ruRoleMap = Arrays.stream(ruRoleDys).collect(Collectors.toMap(ruRole -> ruRole.getLong("id"), Function.identity()));
        // 保留存在于运行中、未激活、待处理状态的流程任务
        // 并去除同任务,同指标的流程任务
        Map<String, DynamicObject> indicatorTaskMap = Arrays.stream(indicatorTasks)
                .filter(indicatorTask -> taskStatus.contains(ruRoleMap.get(indicatorTask.getLong("rutask.flowrurole.id")).getString("rolestatus")))
                .collect(Collectors.toMap(indicatorTask -> indicatorTask.getString("rutask.flowrurole.id")
                        + indicatorTask.getString("indicator"), Function.identity(), (val1, val2) -> val1));
        // Only tasks whose runtime role is running, not active or pending are kept, and for the
        // same role id plus indicator the first row wins. The result is the values view of a
        // HashMap, so its order is unspecified.
        return indicatorTaskMap.values();
    }

    /**
     * @description 根据指标查询指标的跨期配置
     * @param indicatorIds 指标Id
     * @return 指标Id为key,跨期指标配置为value的map
     */
    public Map<Long, DynamicObject> queryActObjByIndicatorId(Collection<Long> indicatorIds) {
        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        DynamicObject[] indicatorDys = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.query("person, actevalobj, indicator", new QFilter[]{indicatorFilter});
        // When several cross configurations reference one indicator, only the first row returned
        // is kept and the rest are dropped.
        return Arrays.stream(indicatorDys).collect(Collectors.toMap(indicatorDy -> indicatorDy.getLong("indicator"),
                Function.identity(), (val1, val2) -> val1));
    }

    /**
     * @description 跨期人添加指标
     * @param addList 跨期人及其评估的指标
     */
    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> addList) {
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.addHandlerCrossAfterStartProcess(addList);
    }

    /**
     * @description 检查评估对象的评价完成方式
     * @param pkId 评估Id
     * @param isEval 是否评估
     * @return 是否存在非手工录入、非未参与评价的评估对象
     */
    public boolean checkEvalFinishType(Object pkId, boolean isEval) {
        // 排除手工录入分值和未参与评价状态
        QFilter idFilter = new QFilter("id", "=", pkId);
        // 评价状态
        List<String> finishTypes = Arrays.stream(new String[]{EvalfinishtypeEnum.HANDWORK_INPUT.getType(), EvalfinishtypeEnum.NOPART_EVAL.getType()}).collect(Collectors.toList());
        // Keeps objects whose finish type is neither handwork input nor no participation; both
        // branches below apply this filter.
        QFilter finishTypeFilter = new QFilter("evalfinishtype", "not in", finishTypes);
        // In this branch the result is always false for a dependent-summary flow. Otherwise the
        // object must also pass the finish-type filter and have iscurperiod other than "0". The
        // existence query still runs when the flow is dependent summary.
        if (!isEval) {
            QFilter iscurperiodFilter = new QFilter("iscurperiod", "!=", "0");
            // Loaded by the same pkId as idFilter, only to reach the activity's workflow id.
            DynamicObject actEvalObj = ACT_EVAL_OBJ_ENTITY_SERVICE.queryOne(pkId);
            // 判断是指标并行还是指标依赖汇总
            long flowId = actEvalObj.getLong("activity.perfworkflow.id");
            boolean dependentSummary = this.isDependentSummary(flowId);
            boolean exists = ACT_EVAL_OBJ_ENTITY_SERVICE.isExists(new QFilter[]{idFilter, finishTypeFilter, iscurperiodFilter});
            return !dependentSummary && exists;
        }
        return ACT_EVAL_OBJ_ENTITY_SERVICE.isExists(new QFilter[]{idFilter, finishTypeFilter});
    }

    /**
     * Maps indicator id to indicator name, read from the cross indicator configuration rows.
     */
    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicators) {
        DynamicObject[] objects = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryNameByIndicatorId(indicators);
        // Each indicator must appear only once in the query result; this toMap has no merge
        // function and throws IllegalStateException on a repeated indicator id.
        return Arrays.stream(objects).collect(Collectors.toMap(dy -> dy.getLong("indicator"), dy -> dy.getString("indctrname")));
    }

}

package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.evaloverall.EvalTypeEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * Gathers and updates the evaluation records of an activity evaluation object, grouped by
 * evaluation area and by flow task. It also submits evaluation tasks. Record lookups go through
 * maps keyed by area enum or area primary key, so an area with no mapped entity service cannot be
 * queried here.
 */
public class ActEvalObjDetailDomainService {
    /**
     * 流程运行实例领域服务
     */
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    /**
     * 流程运行实例领域服务
     */
    private static final FlowRuSecondDomainService FLOW_RU_SEC_PROC_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    /**
     * 流程运行任务实体对象
     */
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    /**
     * 自定义评估记录实体
     */
    private static final ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = ObjCustomAreaInsEntityService.getInstance();
    /**
     * 考核活动实体
     */
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    /**
     * 考核评估对象实体
     */
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    /**
     * 普通指标评估记录实体服务类
     */
    private static final ObjGenEvalRecordEntityService GEN_EVAL_RECORD_ENTITY;
    /**
     * 加减指标评估记录实体服务类
     */
    private static final ObjAddSubEvalRecordEntityService ADD_SUB_EVAL_RECORD_ENTITY;
    /**
     * 评估区域对应的记录实体
     */
    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;
    /**
     * 评估区域记录服务类
     */
    private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;

    /**
     * 查询评估对象评估各区域的实例 map<区域主键id，区域实例>
     *
     * @param taskId        流程运行任务ID
     * @param actEvalObjId  考核活动评估对象id
     * @param nodeTypeId    节点类型id
     * @return 查询评估对象评估各区域的实例
     */
    private Map<Long, DynamicObject[]> getAreaEvalRecord(Long taskId, Long actEvalObjId, Long nodeTypeId) {
        Map<Long, DynamicObject[]> taskAreaRecordMap = new HashMap<>(16);
        // Only evaluation and batch evaluation nodes load anything. Any other node type returns an
        // empty map.
        if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
            // 评估节点
            Map<Long, List<Long>> areaEntryMap = queryEvalObjAreaEntry2Map(actEvalObjId);
            if (areaEntryMap != null) {
                Iterator<Map.Entry<Long, List<Long>>> entryIterator = areaEntryMap.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<Long, List<Long>> next = entryIterator.next();
                    if (next != null) {
                        Long areaReg = next.getKey();
                        // Only the normal, plus/minus and attach areas are read from the
                        // area-entry map. The summary area is loaded below by task alone, and the
                        // custom area by the config ids on the assess form.
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaReg)
                                || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaReg)
                                || AssessRuleConstants.ATTACH_AREA_PK.equals(areaReg)) {
                            List<Long> areaInsList = next.getValue();
                            // An area with no instances gets no key at all rather than an empty
                            // array. Callers must treat a missing key as "no records".
                            if (areaInsList != null && !areaInsList.isEmpty()) {
                                OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(areaReg);
                                QFilter filter = new QFilter("flowrutask", "=", taskId);
                                filter.and(new QFilter("area", "in", areaInsList));
                                DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
                                taskAreaRecordMap.put(areaReg, dynamicObjectArray);
                            }
                        }
                    }
                }
            }
            //获取汇总记录数据
            OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
            // The summary area is always put in the map for an evaluation node, even when the
            // query finds no rows.
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
            taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);
            //获取自定义区域记录数据
            DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOriginalOne("id,activity.id", actEvalObjId);
            // The activity is reached through the evaluation object, and the assess form through
            // the activity. That form holds the area configuration used to pick the custom
            // records.
            long activityId = actEvalObj.getLong("activity.id");
            QFilter activityFilter = new QFilter("id", "=", activityId);
            DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform", new QFilter[]{activityFilter});
            long assessFormId = activityObj.getLong("assessform.id");
            DynamicObject assessFormDy = queryExecuteAssessForm(assessFormId);
            DynamicObjectCollection areaConfEntry = assessFormDy.getDynamicObjectCollection("areaconfentry");
            List<Long> configIdList = new ArrayList<>(10);
            for (DynamicObject areaDy : areaConfEntry) {
                Long areaRegId = areaDy.getLong("areareg.id");
                // Only custom-area rows of the form contribute config ids. Records of other areas
                // are filtered by area instance above instead.
                if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                    configIdList.add(areaDy.getLong("areaconf"));
                }
            }
            // The custom key is present only when the form configures at least one custom area.
            if (!configIdList.isEmpty()) {
                //获取自定义记录数据
                entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
                QFilter customFilter = new QFilter("flowrutask", "=", taskId);
                customFilter.and(new QFilter("areaconf", "in", configIdList));
                DynamicObject[] customDyArr = entityService.loadDynamicObjectArray(new QFilter[]{customFilter});
                taskAreaRecordMap.put(AssessRuleConstants.CUSTOM_AREA_PK, customDyArr);
            }
        } else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)) {
            //获取汇总记录数据
            OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
            taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);
        }
        return taskAreaRecordMap;
    }

    /**
     * 获取流程计划任务信息
     *
     * @param taskId          任务主键id
     * @param jumpTaskIds     任务结束时跳转的任务对象
     * @return 流程计划任务信息
     */
    private Map<Long, RuTaskEvalBo> getLongRuTaskEvalBoMap(Long taskId, List<Long> jumpTaskIds) {
        // The given task comes first, followed by the jump tasks. jumpTaskIds must not be null,
        // because addAll throws on null. Duplicate ids collapse into one map entry.
        List<Long> taskIdList = new ArrayList<>(10);
        taskIdList.add(taskId);
        taskIdList.addAll(jumpTaskIds);
        String selectFields = "id," +
                "flowruproc.id," +
                "flowrunode.id,"  +
                "flowrurole.id," +
                "flowrunode.flownodedef.nodetype,"  +
                "flowrunode.nodeweight," +
                "flowrurole.roleweight";
        QFilter filter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDynamicArr = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray(selectFields, new QFilter[]{filter});
        Map<Long, RuTaskEvalBo> taskEvalBoMap = new HashMap<>(16);
        // Tasks that the query does not return are simply absent from the result map.
        if (taskDynamicArr != null) {
            for (DynamicObject taskDy : taskDynamicArr) {
                if (taskDy != null) {
                    long taskID = taskDy.getLong("id");
                    RuTaskEvalBo ruTaskEvalBo = new RuTaskEvalBo();
                    ruTaskEvalBo.setTaskId(taskID);
                    ruTaskEvalBo.setFlowruProcId(taskDy.getLong("flowruproc.id"));
                    ruTaskEvalBo.setFlowruNodeId(taskDy.getLong("flowrunode.id"));
                    ruTaskEvalBo.setFlowruroleId(taskDy.getLong("flowrurole.id"));
                    ruTaskEvalBo.setFlowNodedefNodeTypeId(taskDy.getLong("flowrunode.flownodedef.nodetype"));
                    ruTaskEvalBo.setNodeWeight(taskDy.getBigDecimal("flowrunode.nodeweight"));
                    ruTaskEvalBo.setRoleWeight(taskDy.getBigDecimal("flowrurole.roleweight"));
                    taskEvalBoMap.put(taskID, ruTaskEvalBo);
                }
            }
        }
        return taskEvalBoMap;
    }

    /**
     * 根据区域和任务id，指标id获取指标评估记录
     *
     * @param areaReg  评估区域
     * @param taskId 流程运行任务ID
     * @param indIdList  指标id
     * @return 查询指标评估记录
     */
    public Map<Long, DynamicObject> queryIndEvalRecordByTaskIds(AreaRegEnum areaReg, List<Long> taskId, List<Long> indIdList) {
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
        taskFilter.and(new QFilter("indicator", "in", indIdList));
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        // The result is keyed by indicator only, so the task id is lost. If tasks 1 and 2 both
        // hold a record for indicator 7, only one entry for 7 remains, and the later record in the
        // array wins.
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 查询评估记录
     *
     * @param areaReg          评估区域
     * @param areaId           评估区域id
     * @param taskIndicatorMap 流程运行任务ID+对应指标id
     * @return 评估记录
     */
    public Map<Long, List<Long>> queryEvalRecord(AreaRegEnum areaReg, Long areaId, Map<Long, List<Long>> taskIndicatorMap) {
        // Returns, for each task, the indicators that already have a record in the given area.
        // Example: input {10:[a,b,c]} with records for a and c gives {10:[a,c]}.
        Map<Long, List<Long>> taskIndRecordMap = new HashMap<>(16);
        if (taskIndicatorMap != null) {
            OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
            Iterator<Map.Entry<Long, List<Long>>> iterator = taskIndicatorMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<Long>> entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                Long taskId = entry.getKey();
                List<Long> indicators = entry.getValue();
                // Entries with a null task or no indicators are skipped, so no unbounded query is
                // issued for them. One query is run per task.
                if (taskId != null && indicators != null && !indicators.isEmpty()) {
                    QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
                    taskFilter.and(new QFilter("indicator", "in", indicators));
                    taskFilter.and(new QFilter("area", "=", areaId));
                    DynamicObject[] valRecords = indRecordEntity.queryOriginalArray("id,flowrutask.id,indicator", new QFilter[]{taskFilter});
                    if (valRecords != null) {
                        for (DynamicObject record : valRecords) {
                            if (record != null) {
                                long taskIdTmp = record.getLong("flowrutask.id");
                                long indicatorIdTmp = record.getLong("indicator");
                                // Tasks without any record never appear as keys. Two records for
                                // the same indicator add that indicator twice.
                                List<Long> indList = taskIndRecordMap.get(taskIdTmp) == null ? new ArrayList<>(10) : taskIndRecordMap.get(taskIdTmp);
                                indList.add(indicatorIdTmp);
                                taskIndRecordMap.put(taskIdTmp, indList);
                            }
                        }
                    }
                }
            }
        }
        return taskIndRecordMap;
    }

    /**
     * 根据区域和任务id，指标id获取指标评估记录
     *
     * @param areaReg  评估区域
     * @param taskId 流程运行任务ID
     * @param indIdList  指标id
     * @return 查询指标评估记录
     */
    public Map<Long, DynamicObject> queryIndEvalRecordByTaskId(AreaRegEnum areaReg, Long taskId, List<Long> indIdList) {
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        taskFilter.and(new QFilter("indicator", "in", indIdList));
        // Only the listed fields are loaded. The map key is the indicator, and the last record
        // wins for duplicates.
        DynamicObject[] indRecordDys = indRecordEntity.query("soe,realfinishdate,qualityres,finishdesc,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5,evaldesc,indicator", new QFilter[]{taskFilter});
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 提交任务
     *
     * @param taskId          提交的任务主键id
     * @param mergeTaskIds    流程合并任务
     * @return 是否提交成功
     */
    public Map<String, Object> submitEvalTask(String taskId, List<Long> mergeTaskIds) {
        boolean submitSuccess = true;
        List<Long> successTaskIds = new ArrayList<>(10);
        List<Long> taskIds = new ArrayList<>(10);
        // A blank taskId is ignored. A non-numeric one throws NumberFormatException before any
        // check or submit.
        if (!HRStringUtils.isBlank(taskId)) {
            taskIds.add(Long.parseLong(taskId));
        }
        if (mergeTaskIds != null) {
            taskIds.addAll(mergeTaskIds);
        }
        // The status check runs over the combined list of the given task and the merge tasks,
        // before anything is submitted.
        checkEvalTaskAndProcStatus(taskIds);
        Map<Long, Boolean> resultMap = FLOW_RU_PROC_DOMAIN_SERVICE.submitTask(mergeTaskIds);
        if (resultMap != null) {
            Iterator<Map.Entry<Long, Boolean>> iterator = resultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Boolean> next = iterator.next();
                if (next == null) {
                    continue;
                }
                Long taskIdTemp = next.getKey();
                // A null result counts as failure. Any single failure sets submitSuccess to false,
                // but the successful ids are still collected.
                Boolean success = next.getValue() == null ? Boolean.FALSE : next.getValue();
                if (success != null && success) {
                    successTaskIds.add(taskIdTemp);
                }
                if (success != null && !success) {
                    submitSuccess = false;
                }
            }
        }
        // With a null or empty result map, submitSuccess stays true and successTaskIds is empty.
        // Callers read the keys "submitSuccess" and "successTaskIds".
        Map<String, Object> map = new HashMap<>(16);
        map.put("submitSuccess", submitSuccess);
        map.put("successTaskIds", successTaskIds);
        return map;
    }

    /**
     * 更新普通指标评估记录是否可编辑状态
     *
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        updateIndRecordCanEditByTask(AreaRegEnum.NORM_INDCTR_AREA, taskIds, isCanEdit);
    }

    /**
     * 更新加减分指标评估记录是否可编辑状态
     *
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        updateIndRecordCanEditByTask(AreaRegEnum.PLUS_MINUS_AREA, taskIds, isCanEdit);
    }

    /**
     * 更新附加指标评估记录是否可编辑状态
     *
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        updateIndRecordCanEditByTask(AreaRegEnum.ATTACH_AREA, taskIds, isCanEdit);
    }

    /**
     * 更新自定义评估记录是否可编辑状态
     *
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        // An empty task list returns early, so no query is run with an empty "in" clause.
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("flowrutask", "in", taskIds);
        // Only id and iscanedit are loaded. The write-back below changes the iscanedit flag.
        DynamicObject[] dynamicObjects = CUSTOM_AREA_RECORD_ENTITY.query("id,iscanedit", new QFilter[]{filter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject != null) {
                    dynamicObject.set("iscanedit", isCanEdit);
                }
            }
            CUSTOM_AREA_RECORD_ENTITY.update(dynamicObjects);
        }
    }

    /**
     * 更新评估记录是否可编辑状态
     * @param areaReg 评估区域
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateIndRecordCanEditByTask(AreaRegEnum areaReg, List<Long> taskIds, boolean isCanEdit) {
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        OpmcEntityService opmcEntityService = IND_RECORD_ENTITY_MAP.get(areaReg);
        // An area with no mapped record service is silently skipped.
        if (opmcEntityService == null) {
            return;
        }
        QFilter filter = new QFilter("flowrutask", "in", taskIds);
        DynamicObject[] dynamicObjects = opmcEntityService.query("id,iscanedit", new QFilter[]{filter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject != null) {
                    dynamicObject.set("iscanedit", isCanEdit);
                }
            }
            opmcEntityService.update(dynamicObjects);
        }
    }

    /**
     * 更新普通指标评估记录是否可编辑状态
     *
     * @param paramList 提交参数列表
     */
    public void updateGenIndRecordCanEditByTask(List<Map<String, Object>> paramList) {
        // Each map must carry taskId as a Long, because the casts below throw on any other type.
        // Entries without a taskId are skipped.
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        // 全面评估任务id列表
        List<Long> wholeTaskIdList = new ArrayList<>(10);
        // 交叉评估的任务对应指标
        Map<Long, List<Long>> updateTaskIndicatorMap = new HashMap<>(16);
        for (Map<String, Object> map : paramList) {
            if (map == null) {
                continue;
            }
            Long taskId = (Long) map.get("taskId");
            if (taskId == null) {
                continue;
            }
            String type = (String) map.get("type");
            // A whole evaluation without indicators opens every record of the task in all four
            // areas. A whole evaluation with indicators is handled like a cross evaluation,
            // opening only those indicators.
            if (EvalTypeEnum.WHOLE.getCode().equals(type)) {
                List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");
                if (indicatorIds == null || indicatorIds.isEmpty()) {
                    wholeTaskIdList.add(taskId);
                } else {
                    // Several entries for the same task merge their indicator lists.
                    List<Long> oldIndList = updateTaskIndicatorMap.get(taskId) == null ? new ArrayList<>(10) : updateTaskIndicatorMap.get(taskId);
                    oldIndList.addAll(indicatorIds);
                    updateTaskIndicatorMap.put(taskId, oldIndList);
                }
            } else if (EvalTypeEnum.CROSS.getCode().equals(type)) {
                List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");
                if (indicatorIds != null && !indicatorIds.isEmpty()) {
                    List<Long> oldIndList = updateTaskIndicatorMap.get(taskId) == null ? new ArrayList<>(10) : updateTaskIndicatorMap.get(taskId);
                    oldIndList.addAll(indicatorIds);
                    updateTaskIndicatorMap.put(taskId, oldIndList);
                }
            }
        }
        // This only ever sets the flag to true. Closing records is done through the task-based
        // overloads.
        if (wholeTaskIdList != null && !wholeTaskIdList.isEmpty()) {
            this.updateGenIndRecordCanEditByTask(wholeTaskIdList, true);
            this.updateAddSubIndRecordCanEditByTask(wholeTaskIdList, true);
            this.updateAttachIndRecordCanEditByTask(wholeTaskIdList, true);
            this.updateCustomRecordCanEditByTask(wholeTaskIdList, true);
        }
        // Indicator-level opening reaches only the normal and plus/minus areas. The attach and
        // custom areas are opened only for whole-task entries.
        this.updateGenIndRecordCanEditOfCross(updateTaskIndicatorMap);
        this.updateAddSubIndRecordCanEditOfCross(updateTaskIndicatorMap);
    }

    /**
     * 更新加减分指标评估记录是否可编辑状态
     *
     * @param crossIndMap 交叉评估任务id+指标应id
     */
    private void updateAddSubIndRecordCanEditOfCross(Map<Long, List<Long>> crossIndMap) {
        // One query and one update are run per task. Entries with a null task or no indicators are
        // skipped.
        Iterator<Map.Entry<Long, List<Long>>> entryIterator = crossIndMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, List<Long>> next = entryIterator.next();
            if (next == null) {
                continue;
            }
            Long taskId = next.getKey();
            List<Long> indicatorIds = next.getValue();
            if (taskId == null || indicatorIds == null || indicatorIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            filter.and(new QFilter("indicator", "in", indicatorIds));
            DynamicObject[] dynamicObjects = ADD_SUB_EVAL_RECORD_ENTITY.query("id,iscanedit", new QFilter[]{filter});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject != null) {
                        dynamicObject.set("iscanedit", true);
                    }
                }
                ADD_SUB_EVAL_RECORD_ENTITY.update(dynamicObjects);
            }
        }
    }

    /**
     * 更新普通指标评估记录是否可编辑状态
     *
     * @param crossIndMap 交叉评估任务对应指标
     */
    private void updateGenIndRecordCanEditOfCross(Map<Long, List<Long>> crossIndMap) {
        // One query and one update are run per task, limited to the listed indicators. Entries
        // with a null task or no indicators are skipped.
        Iterator<Map.Entry<Long, List<Long>>> entryIterator = crossIndMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, List<Long>> next = entryIterator.next();
            if (next == null) {
                continue;
            }
            Long taskId = next.getKey();
            List<Long> indicatorIds = next.getValue();
            if (taskId == null || indicatorIds == null || indicatorIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            filter.and(new QFilter("indicator", "in", indicatorIds));
            DynamicObject[] dynamicObjects = GEN_EVAL_RECORD_ENTITY.query("id,iscanedit", new QFilter[]{filter});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject != null) {
                        dynamicObject.set("iscanedit", true);
                    }
                }
                GEN_EVAL_RECORD_ENTITY.update(dynamicObjects);
            }
        }
    }

    /**
     * 查询任务对应指标项
     *
     * @param taskIdList 任务ID集合
     * @param areaInsId  区域id
     * @return 任务对应指标项
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIdList, Long areaInsId) {
        Map<Long, List<Long>> taskIndMap = new HashMap<>(16);
        // Each returned row is one task/indicator pair. Rows are grouped here into task id mapped
        // to indicator ids, and tasks without rows are absent.
        DynamicObject[] taskIndicators = FLOW_RU_SEC_PROC_DOMAIN_SERVICE.queryTaskIndicators(taskIdList, areaInsId);
        if (taskIndicators != null) {
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator != null) {
                    long taskID = taskIndicator.getLong("id");
                    List<Long> indList = taskIndMap.get(taskID) == null ? new ArrayList<>(10) : taskIndMap.get(taskID);
                    long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                    indList.add(indicatorId);
                    taskIndMap.put(taskID, indList);
                }
            }
        }
        return taskIndMap;
    }

    /**
     * 查询任务对应指标项
     *
     * @param taskIdList 任务ID集合
     * @return 任务对应指标项
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIdList) {
        Map<Long, List<Long>> taskIndMap = new HashMap<>(16);
        // Same grouping as the area-limited overload, but with no area filter on the query.
        DynamicObject[] taskIndicators = FLOW_RU_SEC_PROC_DOMAIN_SERVICE.queryTaskIndicators(taskIdList);
        if (taskIndicators != null) {
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator != null) {
                    long taskID = taskIndicator.getLong("id");
                    List<Long> indList = taskIndMap.get(taskID) == null ? new ArrayList<>(10) : taskIndMap.get(taskID);
                    long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                    indList.add(indicatorId);
                    taskIndMap.put(taskID, indList);
                }
            }
        }
        return taskIndMap;
    }
}

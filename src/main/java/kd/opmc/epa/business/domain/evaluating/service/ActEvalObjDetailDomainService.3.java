package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Domain service behind the evaluation-object detail view. It only forwards to singleton entity
 * and flow services held in static fields, so it keeps no per-call state.
 */
public class ActEvalObjDetailDomainService {
    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    private static final ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = ObjSumAreaRecordEntityService.getInstance();
    private static final ObjAddSubAreaRecordEntityService ADD_SUBAREA_RECORD_ENTITY = ObjAddSubAreaRecordEntityService.getInstance();
    private static final ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();
    private static final ObjAttachAreaRecordEntityService ATTACH_AREA_RECORD_ENTITY = ObjAttachAreaRecordEntityService.getInstance();
    private static final ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = ObjCustomAreaInsEntityService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    private static final ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();
    private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY = ObjGenAreaIndicatorEntityService.getInstance();
    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;

    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastNodeTaskByRoleProp(taskId, confProp);
    }

    /**
     * Finds the summary-area record for one evaluation object within one flow task. It also reads
     * the task's status and handler through the flowrutask reference, so callers need no second
     * lookup.
     */
    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId){
        QFilter evalObjFilter = new QFilter("actevalobj","=", actEvalObjId);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject evalRecordDy = SUM_AREA_RECORD_ENTITY.queryOne("modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus," +
                        " flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter, taskFilter});
        return evalRecordDy;
    }

    /**
     * Turns the assess form's summary perf level into combo items in entry order. The caption is
     * the level name and the value is the entry seq as a string, so a selected value matches back
     * to an entry by seq, not by id.
     */
    public List<ComboItem> queryPerfLevelByRule(Long assessFormId) {
        DynamicObject assessFormDy = queryAssessForm(assessFormId);

        long perfLevelId = assessFormDy.getLong("sumperflevel.id");
        List<ComboItem> comboItems = new ArrayList<>(10);
        // An id of 0 means the form has no summary level. The caller gets an empty list instead of
        // a lookup of id 0.
        if(perfLevelId == 0) return comboItems;
        DynamicObject perfLevelDy = PERF_LEVEL_ENTITY.queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf){
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(taskId);
    }

    public DynamicObject queryNodeRoleByTask(Long taskId) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleByTask(taskId);
    }

    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return SCORE_SYSTEM_ENTITY.queryOne(scoreSystemId);
    }

    /**
     * 根据流程任务获取该任务的所有区域记录
     */
    public Map<String, Object> queryAreaEvalRecord(Long taskId) {
        // A null task returns an empty map without querying, so no filter is built on a null
        // value.
        if(taskId == null) return new HashMap<>(0);
        // All three area types go into one map, so putAll order decides which record wins when
        // keys collide: attach over add-sub over indicator area.
        Map<String, Object> areaRecordMap = new HashMap<>(16);
        //查询指标区域评价记录
        areaRecordMap.putAll(queryAreaRecordMap(GEN_AREA_RECORD_ENTITY, taskId));
        //查询加减分区域评价记录
        areaRecordMap.putAll(queryAreaRecordMap(ADD_SUBAREA_RECORD_ENTITY, taskId));
        //查询附加分区域评价记录
        areaRecordMap.putAll(queryAreaRecordMap(ATTACH_AREA_RECORD_ENTITY, taskId));
        return areaRecordMap;
    }

    public DynamicObject queryCustomAreaEvalRecord(Long taskId) {
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject bo = CUSTOM_AREA_RECORD_ENTITY.queryOne(
                "id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10",
                new QFilter[]{taskFilter});
        return bo;
    }

    private Map<String, Object> queryAreaRecordMap(OpmcEntityService entityService, Long taskId){
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        // Keys join the task id and area id with no separator, for example task 12 and area 345
        // give "12345". Every key in one call shares the same task prefix, so area ids stay
        // distinct. Two records for the same area keep the later one.
        DynamicObject[] genAreaRecords = entityService.query("id, area", new QFilter[]{taskFilter});
        // key: task id followed by area id, value: record pk
        return Arrays.stream(genAreaRecords)
                .collect(Collectors.toMap(areaRecord -> String.valueOf(taskId) + areaRecord.getLong("area.id"),
                        DataEntityBase::getPkValue, (v1, v2) -> v2));
    }


    /**
     * Loads indicators of one area instance ordered by entryseq. For cross evaluation only the
     * given ids are kept, and a null id list becomes an empty list so the "in" filter is still
     * built. The selected columns depend on the area type, and other types load the full entity.
     */
    public DynamicObject[] queryIndicator(Long areaId,  AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        QFilter filter = new QFilter("instanceid", "=", areaId);
        if(isCrossEvaluate != null && isCrossEvaluate){
            List<Long> indicatorIds = new ArrayList<>(10);
            if(crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        String orderField = "entryseq asc";
        // Area types are matched by their area pk id, not by enum identity.
        if(areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())){
            String selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if(areaReg != null && (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId()) ||
                AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId()))){
            StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,iecs,evalmode");
            if(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
                selectPropBuild.append(",evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
            }
            return indicatorEntity.query(selectPropBuild.toString(),
                    new QFilter[]{filter}, orderField);
        }
        return indicatorEntity.query(new QFilter[]{filter}, orderField);
    }

    /**
     * Maps indicator id to its eval record for the task. If one indicator has several records, the
     * last one loaded wins.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg){
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
                Function.identity(), (v1, v2)-> v2));
    }

    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, List<Long> indicaterIds, AreaRegEnum areaReg){
        // A null task or null id list returns an empty map without querying.
        if(taskId == null || indicaterIds == null) return new HashMap<>(16);

        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter indicatorFilter = new QFilter("indicator", "in", indicaterIds);
        taskFilter.and(indicatorFilter);
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
                Function.identity(), (v1, v2)-> v2));
    }

    public DynamicObject[] queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg, Long areaInstanceId){
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaInstanceFilter = new QFilter("area", "=", areaInstanceId);
        taskFilter.and(areaInstanceFilter);
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return indRecordDys;
    }

    /**
     * Same as queryIndicator, with two differences. entryseq is read back, and the normal
     * indicator area leaves out system-input indicators, because those are handled by
     * queryIndicatorForGen.
     */
    public DynamicObject[] queryIndicatorForActEval(Long areaId,  AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        QFilter filter = new QFilter("instanceid", "=", areaId);
        if(isCrossEvaluate != null && isCrossEvaluate){
            List<Long> indicatorIds = new ArrayList<>(10);
            if(crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        String orderField = "entryseq asc";
        String selectedFields = "";
        if(areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())){
            String selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if(areaReg != null && AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())){
            selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq,evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5";
            //过滤不是录入评价的指标
            filter.and("evalmode", "!=", EvalModeEnum.SYS_INPUT.getCode());
            return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
        } else if(areaReg != null && AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId())){
            selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq";
            return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
        }
        return indicatorEntity.query(new QFilter[]{filter}, orderField);
    }

    /**
     * A null collection saves nothing and raises no error.
     */
    public void saveIndicatorEvalRecord(AreaRegEnum areaReg,DynamicObjectCollection collection){
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        if(collection != null){
            indRecordEntity.save(collection);
        }
    }

    /**
     * Returns the indicator-area records of one task and area instance with their entry ids only.
     */
    public DynamicObject[] queryAreaRecord(Long taskId, Long areaInstanceId) {
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaInsFilter = new QFilter("area", "=", areaInstanceId);
        taskFilter.and(areaInsFilter);
        GEN_AREA_RECORD_ENTITY.loadDynamicObject(taskFilter);
        //查询指标区域评价记录
        DynamicObject[] genAreaRecords = GEN_AREA_RECORD_ENTITY.query("id, entryentity.id", new QFilter[]{taskFilter});
        return genAreaRecords;
    }

    /**
     * A null or empty id list returns before deleting, so an empty "in" filter never reaches the
     * delete.
     */
    public void deleteAreaRecordByPkID(List<Long> idList) {
        if(idList == null || idList.isEmpty()) return;
        QFilter taskFilter = new QFilter("id", "in", idList);
        GEN_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
    }

    /**
     * Counterpart of queryIndicatorForActEval: only system-input indicators of the area instance,
     * with no ordering.
     */
    public DynamicObject[] queryIndicatorForGen(Long areaId) {
        OpmcEntityService indicatorEntity = GEN_AREA_INDICATOR_ENTITY;
        QFilter filter = new QFilter("instanceid", "=", areaId);
        filter.and("evalmode", "=", EvalModeEnum.SYS_INPUT.getCode());
        StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,evalmode,iecs,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
        return indicatorEntity.query(selectPropBuild.toString(),
                new QFilter[]{filter});

    }

    /**
     * Null or zero task or area ids return false without querying. An area type id outside the
     * three known area pks also returns false.
     */
    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
        if(taskId == null || taskId == 0 || areaId == null || areaId == 0) return false;
        OpmcEntityService opmcEntityService = null;
        // This type-to-service mapping is repeated in deleteAreaRecordByTaskAndAreaId and
        // saveAreaRecord. All three must change together, or a record saved through one could be
        // missed by another.
        if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = ADD_SUBAREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)){
            opmcEntityService = GEN_AREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)){
            opmcEntityService = ATTACH_AREA_RECORD_ENTITY;
        }
        if(opmcEntityService != null) {
            QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
            QFilter areaFilter = new QFilter("area", "=", areaId);
            deleteFilter.and(areaFilter);
            return opmcEntityService.isExists(new QFilter[]{deleteFilter});
        }
        return false;
    }

    /**
     * Null or zero ids return without deleting. An unknown area type id deletes nothing and raises
     * no error.
     */
    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
        if(taskId == null || taskId == 0 || areaId == null || areaId == 0) return;
        OpmcEntityService opmcEntityService = null;
        if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = ADD_SUBAREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)){
            opmcEntityService = GEN_AREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)){
            opmcEntityService = ATTACH_AREA_RECORD_ENTITY;
        }
        if(opmcEntityService != null) {
            QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
            QFilter areaFilter = new QFilter("area", "=", areaId);
            deleteFilter.and(areaFilter);
            opmcEntityService.deleteByFilter(new QFilter[]{deleteFilter});
        }
    }

    /**
     * Null or zero task id returns false without querying.
     */
    public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
        if(taskId == null || taskId == 0) return false;
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        return SUM_AREA_RECORD_ENTITY.isExists(new QFilter[]{deleteFilter});
    }

    /**
     * Null or zero task id returns without deleting, so no filter on task 0 is ever issued.
     */
    public void deleteSumAreaRecordByTaskId(Long taskId) {
        if(taskId == null || taskId == 0) return;
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        SUM_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{deleteFilter});
    }

    public void saveSumAreaRecord(DynamicObject sumRecordDy) {
        if(sumRecordDy == null) return;
        SUM_AREA_RECORD_ENTITY.saveOne(sumRecordDy);
    }

    public void deleteAddSubAreaRecordByTaskAndAreaId(Long taskId, Long areaId) {
        if(taskId == null || taskId == 0 || areaId == null || areaId == 0) return;
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaFilter = new QFilter("area", "=", areaId);
        deleteFilter.and(areaFilter);
        GEN_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{deleteFilter});
    }

    /**
     * An unknown area type id or a null record saves nothing and raises no error.
     */
    public void saveAreaRecord(DynamicObject areaRecord, Long areaTypeId) {
        OpmcEntityService opmcEntityService = null;
        if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = ADD_SUBAREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)){
            opmcEntityService = GEN_AREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)){
            opmcEntityService = ATTACH_AREA_RECORD_ENTITY;
        }
        if(opmcEntityService != null && areaRecord != null) {
            opmcEntityService.saveOne(areaRecord);
        }
    }

    /**
     * History of eval records for the given indicators, from processed tasks only. Records are
     * ordered by node index, then role id, then modify time. groupingBy keeps that order inside
     * each indicator's list. Indicators with no processed record have no key.
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum areaReg) {
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        // Only processed tasks count as history, so records of tasks still in progress are left
        // out.
        QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject[] indRecordDys = indRecordEntity.query("id,indicator," +
                        "flowrunode,flowrunode.iscrossnode,flowrurole,evaldesc,soe,modifier,modifytime,realfinishdate",
                new QFilter[]{taskFilter, indicatorFilter}, "flowrunode.index asc, flowrurole.id asc, modifytime asc");
        return Arrays.stream(indRecordDys).collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
    }

    /**
     * Maps indicator key to the ind records of processed tasks for that indicator
     * Ordered by descending modifytime
     * @param indicatorIds are the indicator ids to return records for
     * @return Map where key: indicator pk, value: list of ind records (DynamicObject)
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorIds, AreaRegEnum areaReg) {
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject[] indRecordDys = indRecordEntity.query("id,indicator," +
                        "flowrutask.id,flowrunode," +
                        "flowrunode.iscrossnode, " +
                        "flowrurole,evaldesc,soe,modifier,"+
                        "modifier.name,modifier.picturefield,"+
                        "modifytime,realfinishdate",
                new QFilter[]{taskFilter, indicatorFilter}, "modifytime desc");
        // Each list keeps the query order, so the newest record of an indicator comes first.
        // Indicators with no processed record are absent from the map, not mapped to an empty
        // list.
        return Arrays.stream(indRecordDys).collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
    }

    /**
     * 根据任务id,返回该流程节点任务的权重值
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskWeight(taskId);

    }

    /**
     * A primitive long id means callers cannot pass null here.
     */
    public DynamicObject queryExecuteScheme(long pkId){
        return EXECUTE_SCHEME_ENTITY.queryOne(Long.valueOf(pkId));
    }

    public DynamicObject queryExecuteAssessForm(long pkId){
        return ASSESS_FORM_ENTITY.queryOne(Long.valueOf(pkId));
    }


}

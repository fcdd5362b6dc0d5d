/*
 * Validates imported indicator rows for the areas of evaluation objects and, when all checks pass,
 * writes them into the area instances and refreshes the objects' weight and score totals.
 * indicatorImportSave checks the request shape, loads the evaluation objects and calls
 * HandlerParams. For each requested area, HandlerParams picks the normal, plus/minus or attached
 * branch by the area's registration id, loads the area instance and its configuration, runs the
 * checks and appends entry rows. All checks share one result map: each error adds an entry to its
 * data list and sets success to false. Saving happens once at the end, and only while success is
 * still true.
 */
package kd.opmc.epa.business.domain.indicator.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * Holds no per-call state of its own: everything an import produces travels in the result map that
 * indicatorImportSave creates and passes down to every helper.
 */
public class IndicatorImportDomainService {

    /**
     * Keys of the response map: msg holds a summary text, data the list of error entries, success
     * the overall flag, and errorCode either "success" or "failed".
     */
    private static final String MSG = "msg";

    private static final String DATA = "data";

    private static final String SUCCESS = "success";

    private static final String ERROR_CODE = "errorCode";

    /**
     * Keys read from each request item: evalobjid is a Long id and areaentry a list of area maps,
     * each with areainsid (a Long) and entryentity (the list of indicator rows). entryentity is
     * also the name of the entry collection on area instances and configurations.
     */
    private static final String EVAL_OBJ_ID = "evalobjid";

    private static final String AREA_ENTRY = "areaentry";

    private static final String AREA_INS_ID = "areainsid";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Service singletons looked up once when the class loads and shared by every call.
     */
    private static final ActEvalObjManageDomainService ACT_EVAL_OBJ_SERVICE =
            ActEvalObjManageDomainService.getInstance();

    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE =
            AssessFormDomainService.getInstance();

    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE =
            ObjGenAreaInsEntityService.getInstance();

    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE =
            ObjAddSubAreaInsEntityService.getInstance();

    private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREA_INS_ENTITY_SERVICE =
            ObjAttachAreaInsEntityService.getInstance();

    private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE =
            AssessActivityDomainService.getInstance();

    private static final ActivityEvaluationObjectDomainService OBJECT_DOMAIN_SERVICE =
            ActivityEvaluationObjectDomainService.getInstance();

    /**
     * Fields checked for numeric input when an indicator's evaltype is "20". For normal areas this
     * array first goes through NumberValidateUtils.removeNotValidateField, while plus/minus areas
     * use ADD_SUB_AREA_FIELDS as is.
     */
    private static final String[] GEN_AREA_FIELDS = {"qualitytarget", "qualitydare", "qualitybase", "qualityres"};

    private static final String[] ADD_SUB_AREA_FIELDS = {"qualitytarget", "qualitydare", "qualitybase", "qualityres"};

    private static final Log LOG = LogFactory.getLog(IndicatorImportDomainService.class);

    /**
     * Returns the instance managed by ServiceFactory rather than building a new object.
     */
    public static IndicatorImportDomainService getInstance() {
        return ServiceFactory.getService(IndicatorImportDomainService.class);
    }


    /**
     * 导入保存评估对象的区域指标
     *
     * @param params 评估对象及其区域指标参数
     * @param isAdd  是否追加（否则覆盖原有指标）
     */
    public Map<String, Object> indicatorImportSave(List<Map<String, Object>> params,
                                                   boolean isAdd) {
        // Logs the whole request, indicator rows included, at info level.
        LOG.info("===========================params:{}============================", params);
        // The map starts in the failed state, so every early return below reports failure with an
        // empty data list and needs no further setup.
        Map<String, Object> resultMap = new HashMap<>(16);
        // The same list object is later reached by every check method through resultMap, so errors
        // from all areas and objects pile up here in the order they are found.
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put(MSG, "validate request param failed。");
        resultMap.put(DATA, data);
        resultMap.put(SUCCESS, false);
        resultMap.put(ERROR_CODE, "failed");
        // A null or empty request is rejected with the default failure message.
        if (CollectionUtils.isEmpty(params)) {
            return resultMap;
        }
        // Shape check only. The first item with a missing or zero evalobjid, or with a null
        // areaentry, ends the call with the generic failure, and no per-item detail is added to
        // data.
        try {
            for (Map<String, Object> param : params) {
                // The cast to long unboxes through Long, so an Integer or String id throws
                // ClassCastException, which the catch below turns into the same failure result.
                Object evalObjId = param.get(EVAL_OBJ_ID);
                //校验
                if (evalObjId == null || (long) evalObjId == 0) {
                    return resultMap;
                }
                // Only presence is checked here. An areaentry that is not a list of maps fails
                // later, inside HandlerParams, and is reported as a save failure.
                Object areaEntryList = param.get(AREA_ENTRY);
                if (areaEntryList == null) {
                    return resultMap;
                }
            }
        } catch (Exception exception) {
            LOG.error(exception);
            return resultMap;
        }
        // The cast is safe now because the loop above proved every id is a Long; ids keep request
        // order and may repeat.
        List<Long> evalObjIds = params.stream().map(param -> (Long) param.get(EVAL_OBJ_ID)).collect(Collectors.toList());
        // If none of the ids resolve, the call fails here. If only some resolve, HandlerParams
        // reports each missing object with its own error entry.
        DynamicObject[] evalObjs = ACT_EVAL_OBJ_SERVICE.queryActEvalObjByIds(evalObjIds);
        if (HRArrayUtils.isEmpty(evalObjs)) {
            resultMap.put(MSG, "eactevalobj is empty。");
            // Replaces data with a fresh empty list, so this failure never carries detail entries.
            resultMap.put(DATA, new ArrayList<>());
            resultMap.put(SUCCESS, false);
            resultMap.put(ERROR_CODE, "failed");
            return resultMap;
        }
        // Success is set before processing because the check methods only ever switch it to false.
        // Its value after HandlerParams decides both whether anything is saved and what the caller
        // sees.
        resultMap.put(MSG, "success");
        resultMap.put(DATA, data);
        resultMap.put(SUCCESS, true);
        resultMap.put(ERROR_CODE, "success");
        try {
            // Any exception thrown while checking or saving, such as a row value that is not a
            // String, turns the response into "save data failed". Error entries already added to
            // data stay in the list.
            HandlerParams(params, isAdd, resultMap, evalObjs);
        } catch (Exception exception) {
            LOG.error(exception);
            resultMap.put(MSG, "save data failed。");
            resultMap.put(DATA, data);
            resultMap.put(SUCCESS, false);
            resultMap.put(ERROR_CODE, "failed");
        }
        // Logs the final response, including every error entry.
        LOG.info("===========================resultMap:{}============================", resultMap);
        return resultMap;
    }

    /**
     * Collects the area-instance ids and configuration ids of every requested area whose
     * registration id equals NORM_INDCTR_AREA_PK, then loads each kind in one batch. item1 maps
     * instance id to area instance and item2 maps configuration id to configuration. Example: two
     * objects each asking for one normal area give two ids per list and two queries in total
     * instead of four.
     */
    private Tuple<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDbGenAreaIns(List<Map<String, Object>> params,
                                                                                      Map<Long, DynamicObject> evalObjMap) {
        List<Long> areaInsIds = new ArrayList<>(16);
        List<Long> areaConfIds = new ArrayList<>(16);
        Map<Long, DynamicObject> areaInsMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfMap = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            Long evalObjId = (Long) param.get(EVAL_OBJ_ID);
            List<Map<String, Object>> areaEntryList = (List<Map<String, Object>>) param.get(AREA_ENTRY);
            if (areaEntryList == null) {
                continue;
            }
            DynamicObject evalDynamicObject = evalObjMap.get(evalObjId);
            if (!HRObjectUtils.isEmpty(evalDynamicObject)) {
                DynamicObjectCollection evalAreaEntry = evalDynamicObject.getDynamicObjectCollection(AREA_ENTRY);
                // Collectors.toMap throws IllegalStateException if two area entries of one
                // evaluation object share an areains id; the exception propagates to the caller.
                Map<Long, DynamicObject> evalAreaEntryMap = evalAreaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areains"), Function.identity()));
                // Requested areas that the evaluation object does not list are skipped here
                // without an error entry.
                for (Map<String, Object> areaEntryParam : areaEntryList) {
                    Long areaInsId = (Long) areaEntryParam.get(AREA_INS_ID);
                    DynamicObject evalAreaEntryObj = evalAreaEntryMap.get(areaInsId);
                    if (!HRObjectUtils.isEmpty(evalAreaEntryObj)) {
                        Long areaConfId = evalAreaEntryObj.getLong("areaconf");
                        // 判断是否为常规区域
                        Long areaRegId = evalAreaEntryObj.getLong("areareg.id");
                        // Only areas registered as normal indicator areas are collected here; the
                        // plus/minus and attached registration ids are gathered by the two sibling
                        // methods.
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            areaInsIds.add(areaInsId);
                            areaConfIds.add(areaConfId);
                        }
                    }
                }
            }
        }
        // When no normal area was requested the query is skipped and the map stays empty, so no
        // query runs with an empty id array.
        if (!areaInsIds.isEmpty()) {
            DynamicObject[] dynamicObjects = OBJ_GEN_AREA_INS_ENTITY_SERVICE.loadDynamicObjectArray(areaInsIds.toArray());
            areaInsMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(areaIns -> areaIns.getLong("id"), Function.identity()));
        }
        if (!areaConfIds.isEmpty()) {
            DynamicObject[] dynamicObjects = ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByPk(areaConfIds.toArray());
            // Configurations are keyed by their own id, which matches the areaconf value that
            // BatchHandlerParams later uses to look them up.
            areaConfMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(areaIns -> areaIns.getLong("id"), Function.identity()));
        }
        return new Tuple<>(areaInsMap, areaConfMap);
    }

    /**
     * Same collection as getDbGenAreaIns, limited to areas registered as PLUS_MINUS_AREA_PK.
     * Instances load through the add/sub area service and configurations through
     * queryPlusMinusConfigsByPk.
     */
    private Tuple<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDbPlusMinusAreaIns(List<Map<String, Object>> params,
                                                                                            Map<Long, DynamicObject> evalObjMap) {
        List<Long> areaInsIds = new ArrayList<>(16);
        List<Long> areaConfIds = new ArrayList<>(16);
        Map<Long, DynamicObject> areaInsMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfMap = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            Long evalObjId = (Long) param.get(EVAL_OBJ_ID);
            List<Map<String, Object>> areaEntryList = (List<Map<String, Object>>) param.get(AREA_ENTRY);
            if (areaEntryList == null) {
                continue;
            }
            DynamicObject evalDynamicObject = evalObjMap.get(evalObjId);
            if (!HRObjectUtils.isEmpty(evalDynamicObject)) {
                DynamicObjectCollection evalAreaEntry = evalDynamicObject.getDynamicObjectCollection(AREA_ENTRY);
                Map<Long, DynamicObject> evalAreaEntryMap = evalAreaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areains"), Function.identity()));
                for (Map<String, Object> areaEntryParam : areaEntryList) {
                    Long areaInsId = (Long) areaEntryParam.get(AREA_INS_ID);
                    DynamicObject evalAreaEntryObj = evalAreaEntryMap.get(areaInsId);
                    if (!HRObjectUtils.isEmpty(evalAreaEntryObj)) {
                        Long areaConfId = evalAreaEntryObj.getLong("areaconf");
                        // 判断是否为加减分区域
                        Long areaRegId = evalAreaEntryObj.getLong("areareg.id");
                        if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                            areaInsIds.add(areaInsId);
                            areaConfIds.add(areaConfId);
                        }
                    }
                }
            }
        }
        if (!areaInsIds.isEmpty()) {
            DynamicObject[] dynamicObjects = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.loadDynamicObjectArray(areaInsIds.toArray());
            areaInsMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(areaIns -> areaIns.getLong("id"), Function.identity()));
        }
        if (!areaConfIds.isEmpty()) {
            DynamicObject[] dynamicObjects = ASSESS_FORM_DOMAIN_SERVICE.queryPlusMinusConfigsByPk(areaConfIds.toArray());
            areaConfMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(areaIns -> areaIns.getLong("id"), Function.identity()));
        }
        return new Tuple<>(areaInsMap, areaConfMap);
    }

    /**
     * Same collection for areas registered as ATTACH_AREA_PK. Instances load through the
     * attached-area service and configurations through queryAttachConfigByPk.
     */
    private Tuple<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDbAttachAreaIns(List<Map<String, Object>> params,
                                                                                         Map<Long, DynamicObject> evalObjMap) {
        List<Long> areaInsIds = new ArrayList<>(16);
        List<Long> areaConfIds = new ArrayList<>(16);
        Map<Long, DynamicObject> areaInsMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfMap = new HashMap<>(16);
        for (Map<String, Object> param : params) {
            Long evalObjId = (Long) param.get(EVAL_OBJ_ID);
            List<Map<String, Object>> areaEntryList = (List<Map<String, Object>>) param.get(AREA_ENTRY);
            if (areaEntryList == null) {
                continue;
            }
            DynamicObject evalDynamicObject = evalObjMap.get(evalObjId);
            if (!HRObjectUtils.isEmpty(evalDynamicObject)) {
                DynamicObjectCollection evalAreaEntry = evalDynamicObject.getDynamicObjectCollection(AREA_ENTRY);
                Map<Long, DynamicObject> evalAreaEntryMap = evalAreaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areains"), Function.identity()));
                for (Map<String, Object> areaEntryParam : areaEntryList) {
                    Long areaInsId = (Long) areaEntryParam.get(AREA_INS_ID);
                    DynamicObject evalAreaEntryObj = evalAreaEntryMap.get(areaInsId);
                    if (!HRObjectUtils.isEmpty(evalAreaEntryObj)) {
                        Long areaConfId = evalAreaEntryObj.getLong("areaconf");
                        Long areaRegId = evalAreaEntryObj.getLong("areareg.id");
                        if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                            areaInsIds.add(areaInsId);
                            areaConfIds.add(areaConfId);
                        }
                    }
                }
            }
        }
        if (!areaInsIds.isEmpty()) {
            DynamicObject[] dynamicObjects = OBJ_ATTACH_AREA_INS_ENTITY_SERVICE.loadDynamicObjectArray(areaInsIds.toArray());
            areaInsMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(areaIns -> areaIns.getLong("id"), Function.identity()));
        }
        if (!areaConfIds.isEmpty()) {
            DynamicObject[] dynamicObjects = ASSESS_FORM_DOMAIN_SERVICE.queryAttachConfigByPk(areaConfIds.toArray());
            areaConfMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(areaIns -> areaIns.getLong("id"), Function.identity()));
        }
        return new Tuple<>(areaInsMap, areaConfMap);
    }

    /**
     * Runs the same checks and save as HandlerParams, but takes area instances and configurations
     * from three batch maps built up front instead of one query per area. An instance or
     * configuration missing from those maps is skipped with continue and adds no error entry,
     * whereas HandlerParams reports a missing instance through checkAreaIsEmpty.
     */
    @SuppressWarnings("unchecked")
    private void BatchHandlerParams(List<Map<String, Object>> params,
                               boolean isAdd,
                               Map<String, Object> resultMap,
                               DynamicObject[] evalObjs) {
        // 评估对象 - id -dataobj
        Map<Long, DynamicObject> evalObjMap = Arrays.stream(evalObjs)
                .collect(Collectors.toMap(eval -> eval.getLong("id"), Function.identity()));
        // Ids of the objects actually found, used after saving to recompute their weight and score
        // totals.
        List<Long> objIds = Arrays.stream(evalObjs).map(eval -> eval.getLong("id")).collect(Collectors.toList());
        // 常规新增
        List<DynamicObject> genAreaIns = new ArrayList<>(16);
        // 加减分
        List<DynamicObject> addSubAreaIns = new ArrayList<>(16);
        // 附加
        List<DynamicObject> attrAreaIns = new ArrayList<>(16);
        // Each of these three calls walks all params again; together they issue at most six batch
        // queries, however many areas are requested.
        Tuple<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dbGenAreaIns = getDbGenAreaIns(params, evalObjMap);
        Tuple<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dbPlusMinusAreaIns = getDbPlusMinusAreaIns(params, evalObjMap);
        Tuple<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dbAttachAreaIns = getDbAttachAreaIns(params, evalObjMap);

        for (Map<String, Object> param : params) {
            Long evalObjId = (Long) param.get(EVAL_OBJ_ID);
            List<Map<String, Object>> areaEntryList = (List<Map<String, Object>>) param.get(AREA_ENTRY);
            // Returning here stops the whole import before anything is saved, including objects
            // processed earlier, because saving only happens after the loop.
            if (areaEntryList == null) {
                resultMap.put(MSG, "areaentry is empty。");
                resultMap.put(SUCCESS, false);
                resultMap.put(ERROR_CODE, "failed");
                return;
            }
            // 评估对象
            DynamicObject evalDynamicObject = evalObjMap.get(evalObjId);
            if (!HRObjectUtils.isEmpty(evalDynamicObject)) {
                DynamicObjectCollection evalAreaEntry = evalDynamicObject.getDynamicObjectCollection(AREA_ENTRY);
                // The activity and its assessment form are read once per evaluation object.
                // scorecalcway decides whether totals are checked against weight or score, and
                // numaccuracy is the allowed decimal count for numeric inputs.
                DynamicObject activityDynamicObject = ACTIVITY_DOMAIN_SERVICE.queryOne(evalDynamicObject.getLong("activity.id"));
                DynamicObject assessForm =
                        OBJECT_DOMAIN_SERVICE.loadAssessForm(activityDynamicObject.getLong("assessform.id"));
                String scoreCalcWay = assessForm.getString("scorecalcway");
                //小数位数
                String numAccuracy = assessForm.getString("numaccuracy");
                // Indexes this object's area entries by area instance id, so each requested
                // areainsid can be matched to its registration and configuration.
                Map<Long, DynamicObject> evalAreaEntryMap = evalAreaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areains"), Function.identity()));
                for (Map<String, Object> areaEntryParam : areaEntryList) {
                    Long areaInsId = (Long) areaEntryParam.get(AREA_INS_ID);
                    DynamicObject evalAreaEntryObj = evalAreaEntryMap.get(areaInsId);
                    if (!HRObjectUtils.isEmpty(evalAreaEntryObj)) {
                        // The indicator rows for this area. A null list makes checkRepeat throw
                        // NullPointerException, which indicatorImportSave reports as a save
                        // failure.
                        List<Map<String, Object>> entryEntityParam = (List<Map<String, Object>>) areaEntryParam.get(ENTRY_ENTITY);
                        Long areaRegId = evalAreaEntryObj.getLong("areareg.id");
                        Long areaConfId = evalAreaEntryObj.getLong("areaconf");
                        DynamicObject areaDynamicObject = null;
                        // Normal indicator areas go through these steps: check duplicate names,
                        // look up the configuration, reset or extend the rows, check and copy each
                        // row, then compare the running total with the area's weight or score.
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            Map<Long, DynamicObject> item1 = dbGenAreaIns.item1;
                            Map<Long, DynamicObject> item2 = dbGenAreaIns.item2;
                            areaDynamicObject = item1.get(areaInsId);
                            // An area instance missing from the prefetched map is skipped
                            // silently, so checkAreaIsEmpty below never finds an empty area in
                            // this method.
                            if (HRObjectUtils.isEmpty(areaDynamicObject)) {
                                continue;
                            }
                            //校验字段值重复
                            checkRepeat(entryEntityParam, "indctrname", resultMap, areaInsId);
                            //校验区域是否存在
                            if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                                continue;
                            }
                            // When the configuration is missing from the batch map, this area is
                            // skipped without an error entry.
                            DynamicObject confDynamicObject = item2.get(areaConfId);
                            if (HRObjectUtils.isEmpty(confDynamicObject)) {
                                continue;
                            }
                            // Row seq numbering: replacing starts at 0, while appending continues
                            // after the rows already there. Example: 3 existing rows give the new
                            // rows seq 3, 4, 5.
                            int index = 0;
                            DynamicObjectCollection indicatorEntryEntity =
                                    areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                            // 非追加时清空原有指标
                            if (!isAdd) {
                                // In replace mode the old rows are dropped from the in-memory area
                                // here; nothing reaches the database unless the final save runs.
                                indicatorEntryEntity.clear();
                            } else {
                                index = indicatorEntryEntity.size();
                            }
                            //区域配置的必录字段
                            List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);

                            // 获取区域指标合计值
                            BigDecimal areaNum = getIndicatorSum(isAdd, areaDynamicObject, scoreCalcWay);
                            for (Map<String, Object> indicatorParam : entryEntityParam) {
                                //校验指标必填字段
                                checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                //校验调整类型
                                checkAdjustType(evalObjId, indicatorParam, confDynamicObject, resultMap, areaInsId,numAccuracy);
                                //校验评分方式
                                checkEvalType(evalObjId, indicatorParam, resultMap, areaInsId, NumberValidateUtils.removeNotValidateField(GEN_AREA_FIELDS));
                                // 构造指标信息
                                makeNormIndicator(index, evalObjId, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                index++;
                                // Adds this row's weight or score to the total; a value that is
                                // missing or not numeric adds zero after its error is recorded.
                                areaNum = areaNum.add(addIndicatorNum(evalObjId, indicatorParam, scoreCalcWay, areaInsId, resultMap, numAccuracy));
                            }
                            // 指标合计校验
                            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                                // Worked case in weight mode and append mode: existing weights 30
                                // and 20 plus imported weights 25 and 30 give 105. With areaweight
                                // 100 the compare is positive and an error is recorded on field
                                // weight.
                                if (areaNum.compareTo(areaDynamicObject.getBigDecimal("areaweight")) > 0) {
                                    String tips = ResManager.loadKDString("指标合计权重需≤区域权重",
                                            "IndicatorImportDomainService_0",
                                            "opmc-epa-business", new Object[]{});
                                    makeErrorResult(evalObjId, tips, "weight", areaInsId, resultMap);
                                }
                            } else {
                                if (areaNum.compareTo(areaDynamicObject.getBigDecimal("areascore")) > 0) {
                                    String tips = ResManager.loadKDString("指标合计分值需≤区域分值",
                                            "IndicatorImportDomainService_1",
                                            "opmc-epa-business", new Object[]{});
                                    makeErrorResult(evalObjId, tips, "indctrscore", areaInsId, resultMap);
                                }
                            }
                            // success is shared by the whole import, so once any error has been
                            // recorded anywhere, this area and every later one are left out.
                            // Nothing would be saved in that case anyway.
                            if (!(Boolean) resultMap.get(SUCCESS)) {
                                continue;
                            }
                            genAreaIns.add(areaDynamicObject);
                        }
                        // Plus/minus areas get the same reset and per-row copy as normal areas.
                        // Their rows get the numeric-field and score-limit checks instead of
                        // adjust-type checks, and no total is compared.
                        if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                            Map<Long, DynamicObject> item1 = dbPlusMinusAreaIns.item1;
                            Map<Long, DynamicObject> item2 = dbPlusMinusAreaIns.item2;
                            areaDynamicObject = item1.get(areaInsId);
                            if (HRObjectUtils.isEmpty(areaDynamicObject)) {
                                continue;
                            }
                            //校验字段值重复
                            checkRepeat(entryEntityParam, "indctrname", resultMap, areaInsId);
                            //校验区域是否存在
                            if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                                continue;
                            }
                            DynamicObject confDynamicObject = item2.get(areaConfId);
                            if (HRObjectUtils.isEmpty(confDynamicObject)) {
                                continue;
                            }
                            List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);

                            int index = 0;
                            DynamicObjectCollection indicatorEntryEntity =
                                    areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                            // 非追加时清空原有指标
                            if (!isAdd) {
                                indicatorEntryEntity.clear();
                            } else {
                                index = indicatorEntryEntity.size();
                            }
                            // Unlike normal areas, these rows are not totalled against an area
                            // weight or score.
                            for (Map<String, Object> indicatorParam : entryEntityParam) {
                                checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);

                                checkEvalType(evalObjId, indicatorParam, resultMap, areaInsId, ADD_SUB_AREA_FIELDS);
                                checkScoreSetting(evalObjId, indicatorParam, resultMap, areaInsId);
                                makePlusMinusIndicator(index, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                index++;
                            }
                            if (!(Boolean) resultMap.get(SUCCESS)) {
                                continue;
                            }
                            addSubAreaIns.add(areaDynamicObject);
                        }
                        // Attached areas judge duplicates by keyactname, and their rows only get
                        // the must-input check before being copied.
                        if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                            Map<Long, DynamicObject> item1 = dbAttachAreaIns.item1;
                            Map<Long, DynamicObject> item2 = dbAttachAreaIns.item2;
                            areaDynamicObject = item1.get(areaInsId);
                            if (HRObjectUtils.isEmpty(areaDynamicObject)) {
                                continue;
                            }
                            //校验字段值重复
                            checkRepeat(entryEntityParam, "keyactname", resultMap, areaInsId);
                            //校验区域是否存在
                            if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                                continue;
                            }
                            DynamicObject confDynamicObject = item2.get(areaConfId);
                            if (HRObjectUtils.isEmpty(confDynamicObject)) {
                                continue;
                            }
                            List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);
                            int index = 0;
                            DynamicObjectCollection indicatorEntryEntity =
                                    areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                            // 非追加时清空原有指标
                            if (!isAdd) {
                                indicatorEntryEntity.clear();
                            } else {
                                index = indicatorEntryEntity.size();
                            }
                            for (Map<String, Object> indicatorParam : entryEntityParam) {
                                checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                makeAttachAreaIndicator(index, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                index++;
                            }
                            if (!(Boolean) resultMap.get(SUCCESS)) {
                                continue;
                            }
                            attrAreaIns.add(areaDynamicObject);
                        }
                    } else {
                        // The requested areainsid is not among this evaluation object's area
                        // entries.
                        String tips = ResManager.loadKDString("区域不存在。",
                                "IndicatorImportDomainService_2",
                                "opmc-epa-business", new Object[]{});
                        makeErrorResult(evalObjId, tips, "", areaInsId, resultMap);
                    }
                }
            } else {
                // The evaluation object id passed the request check but was not returned by the
                // query; the error entry carries area id 0.
                String tips = ResManager.loadKDString("评估对象不存在。",
                        "IndicatorImportDomainService_3",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, "", 0L, resultMap);
            }
        }
        // 保存数据
        if ((Boolean) resultMap.get(SUCCESS)) {
            if (!genAreaIns.isEmpty()) {
                OBJ_GEN_AREA_INS_ENTITY_SERVICE.save(genAreaIns.toArray(new DynamicObject[0]));
            }
            if (!addSubAreaIns.isEmpty()) {
                OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.save(addSubAreaIns.toArray(new DynamicObject[0]));
            }
            if (!attrAreaIns.isEmpty()) {
                OBJ_ATTACH_AREA_INS_ENTITY_SERVICE.save(attrAreaIns.toArray(new DynamicObject[0]));
            }
            OBJECT_DOMAIN_SERVICE.batchUpdateWeightAndIndctrScore(objIds);
        }
    }


    /**
     * Processes the request one evaluation object and one area at a time, loading each area
     * instance and configuration with its own query. Areas that pass their checks are collected by
     * type and saved together at the end.
     */
    @SuppressWarnings("unchecked")
    private void HandlerParams(List<Map<String, Object>> params,
                               boolean isAdd,
                               Map<String, Object> resultMap,
                               DynamicObject[] evalObjs) {
        // 评估对象 - id -dataobj
        Map<Long, DynamicObject> evalObjMap = Arrays.stream(evalObjs)
                .collect(Collectors.toMap(eval -> eval.getLong("id"), Function.identity()));
        // Ids of all evaluation objects found; their weight and score totals are recomputed after
        // a successful save.
        List<Long> objIds = Arrays.stream(evalObjs).map(eval -> eval.getLong("id")).collect(Collectors.toList());
        // 常规新增
        List<DynamicObject> genAreaIns = new ArrayList<>(16);
        // 加减分
        List<DynamicObject> addSubAreaIns = new ArrayList<>(16);
        // 附加
        List<DynamicObject> attrAreaIns = new ArrayList<>(16);
        for (Map<String, Object> param : params) {
            Long evalObjId = (Long) param.get(EVAL_OBJ_ID);
            List<Map<String, Object>> areaEntryList = (List<Map<String, Object>>) param.get(AREA_ENTRY);
            // indicatorImportSave has already rejected items without areaentry, so this return is
            // a second guard; it leaves everything unsaved.
            if (areaEntryList == null) {
                resultMap.put(MSG, "areaentry is empty。");
                resultMap.put(SUCCESS, false);
                resultMap.put(ERROR_CODE, "failed");
                return;
            }
            // 评估对象
            DynamicObject evalDynamicObject = evalObjMap.get(evalObjId);
            // An object in the request that the query did not return gets an error entry below,
            // and processing continues with the next item.
            if (!HRObjectUtils.isEmpty(evalDynamicObject)) {
                DynamicObjectCollection evalAreaEntry = evalDynamicObject.getDynamicObjectCollection(AREA_ENTRY);
                // The activity and its assessment form are read per request item, so an object
                // repeated in the request is read again.
                DynamicObject activityDynamicObject = ACTIVITY_DOMAIN_SERVICE.queryOne(evalDynamicObject.getLong("activity.id"));
                DynamicObject assessForm =
                        OBJECT_DOMAIN_SERVICE.loadAssessForm(activityDynamicObject.getLong("assessform.id"));
                // scorecalcway chooses weight or score totals for normal areas. numaccuracy must
                // parse as an int wherever decimals are checked; otherwise Integer.parseInt throws
                // and the import is reported as a save failure.
                String scoreCalcWay = assessForm.getString("scorecalcway");
                //小数位数
                String numAccuracy = assessForm.getString("numaccuracy");
                // Collectors.toMap throws IllegalStateException if one object lists the same area
                // instance twice.
                Map<Long, DynamicObject> evalAreaEntryMap = evalAreaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areains"), Function.identity()));
                for (Map<String, Object> areaEntryParam : areaEntryList) {
                    Long areaInsId = (Long) areaEntryParam.get(AREA_INS_ID);
                    DynamicObject evalAreaEntryObj = evalAreaEntryMap.get(areaInsId);
                    if (!HRObjectUtils.isEmpty(evalAreaEntryObj)) {
                        // A null entryentity list makes checkRepeat throw NullPointerException,
                        // which indicatorImportSave reports as a save failure.
                        List<Map<String, Object>> entryEntityParam = (List<Map<String, Object>>) areaEntryParam.get(ENTRY_ENTITY);
                        // 区域注册id，用于判断区域类型
                        Long areaRegId = evalAreaEntryObj.getLong("areareg.id");
                        // Links the object's area entry to the area configuration, which holds the
                        // must-input fields, the adjust settings and the score system.
                        Long areaConfId = evalAreaEntryObj.getLong("areaconf");
                        DynamicObject areaDynamicObject = null;
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            // checkRepeat runs before the area is known to exist, so a
                            // duplicate-name error is recorded even for an area that then turns
                            // out to be missing.
                            areaDynamicObject = OBJ_GEN_AREA_INS_ENTITY_SERVICE.loadSingle(areaInsId);
                            //校验字段值重复
                            checkRepeat(entryEntityParam, "indctrname", resultMap, areaInsId);
                            //校验区域是否存在
                            if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                                // A missing area instance records its error, and the rows of this
                                // area are skipped; other areas keep going.
                                continue;
                            }
                            // The configuration's entry rows supply the must-input fields, and its
                            // adjust settings drive checkAdjustType for every row.
                            DynamicObject confDynamicObject = ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByPk(areaConfId);
                            //区域配置的必录字段
                            List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);
                            // 获取区域指标合计值
                            BigDecimal areaNum = getIndicatorSum(isAdd, areaDynamicObject, scoreCalcWay);
                            int index = 0;
                            DynamicObjectCollection indicatorEntryEntity =
                                    areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                            // 非追加时清空原有指标
                            if (!isAdd) {
                                indicatorEntryEntity.clear();
                            } else {
                                // Appending continues seq after the existing rows: with 2 rows
                                // present, the first imported row gets seq 2.
                                index = indicatorEntryEntity.size();
                            }
                            // The order of the per-row steps matters. checkAdjustType may
                            // overwrite minevalscore and maxevalscore in the row map from the
                            // configuration, and makeNormIndicator must run after it so that the
                            // row copies those values.
                            for (Map<String, Object> indicatorParam : entryEntityParam) {
                                //校验指标必填字段
                                checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                //校验调整类型
                                checkAdjustType(evalObjId, indicatorParam, confDynamicObject, resultMap, areaInsId,numAccuracy);
                                //校验评分方式
                                checkEvalType(evalObjId, indicatorParam, resultMap, areaInsId, NumberValidateUtils.removeNotValidateField(GEN_AREA_FIELDS));
                                // 构造指标信息
                                makeNormIndicator(index, evalObjId, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                index++;
                                // The running total includes rows whose values failed the decimal
                                // check, because addIndicatorNum still adds the parsed number
                                // after recording that error.
                                areaNum = areaNum.add(addIndicatorNum(evalObjId, indicatorParam, scoreCalcWay, areaInsId, resultMap, numAccuracy));
                            }
                            // 指标合计校验
                            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                                // A total weight above the area weight, or a total score above the
                                // area score, adds one error for the area as a whole; equal totals
                                // pass.
                                if (areaNum.compareTo(areaDynamicObject.getBigDecimal("areaweight")) > 0) {
                                    String tips = ResManager.loadKDString("指标合计权重需≤区域权重",
                                            "IndicatorImportDomainService_0",
                                            "opmc-epa-business", new Object[]{});
                                    makeErrorResult(evalObjId, tips, "weight", areaInsId, resultMap);
                                }
                            } else {
                                if (areaNum.compareTo(areaDynamicObject.getBigDecimal("areascore")) > 0) {
                                    String tips = ResManager.loadKDString("指标合计分值需≤区域分值",
                                            "IndicatorImportDomainService_1",
                                            "opmc-epa-business", new Object[]{});
                                    makeErrorResult(evalObjId, tips, "indctrscore", areaInsId, resultMap);
                                }
                            }
                            // A failure anywhere in the import so far keeps this area out of the
                            // save list.
                            if (!(Boolean) resultMap.get(SUCCESS)) {
                                continue;
                            }
                            genAreaIns.add(areaDynamicObject);
                        }
                        // Plus/minus areas follow the normal flow without adjust-type checks or
                        // total limits, and their numeric check uses ADD_SUB_AREA_FIELDS
                        // unfiltered.
                        if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                            areaDynamicObject = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.loadSingle(areaInsId);
                            //校验字段值重复
                            checkRepeat(entryEntityParam, "indctrname", resultMap, areaInsId);
                            //校验区域是否存在
                            if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                                continue;
                            }
                            // Loaded with the singular queryPlusMinusConfigByPk, one configuration
                            // per area.
                            DynamicObject confDynamicObject = ASSESS_FORM_DOMAIN_SERVICE.queryPlusMinusConfigByPk(areaConfId);
                            //区域配置的必录字段
                            List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);
                            int index = 0;
                            DynamicObjectCollection indicatorEntryEntity =
                                    areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                            // 非追加时清空原有指标
                            if (!isAdd) {
                                indicatorEntryEntity.clear();
                            } else {
                                index = indicatorEntryEntity.size();
                            }
                            for (Map<String, Object> indicatorParam : entryEntityParam) {
                                checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                //【加减分校验】分值上限，分值下限
                                checkEvalType(evalObjId, indicatorParam, resultMap, areaInsId, ADD_SUB_AREA_FIELDS);
                                // Checks the optional lower and upper score limits after the
                                // numeric-field check, so one row can collect several error
                                // entries.
                                checkScoreSetting(evalObjId, indicatorParam, resultMap, areaInsId);
                                makePlusMinusIndicator(index, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                index++;
                            }
                            if (!(Boolean) resultMap.get(SUCCESS)) {
                                continue;
                            }
                            addSubAreaIns.add(areaDynamicObject);
                        }
                        // Attached areas use keyactname as the row's identifying name in the
                        // duplicate checks, and only get the must-input check.
                        if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                            areaDynamicObject = OBJ_ATTACH_AREA_INS_ENTITY_SERVICE.loadSingle(areaInsId);
                            //校验字段值重复
                            checkRepeat(entryEntityParam, "keyactname", resultMap, areaInsId);
                            //校验区域是否存在
                            if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                                continue;
                            }
                            DynamicObject confDynamicObject = ASSESS_FORM_DOMAIN_SERVICE.queryAttachConfigByPk(areaConfId);
                            List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);
                            int index = 0;
                            DynamicObjectCollection indicatorEntryEntity =
                                    areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                            // 非追加时清空原有指标
                            if (!isAdd) {
                                indicatorEntryEntity.clear();
                            } else {
                                index = indicatorEntryEntity.size();
                            }
                            for (Map<String, Object> indicatorParam : entryEntityParam) {
                                checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                makeAttachAreaIndicator(index, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                                index++;
                            }
                            if (!(Boolean) resultMap.get(SUCCESS)) {
                                continue;
                            }
                            attrAreaIns.add(areaDynamicObject);
                        }
                    } else {
                        // Reported per requested area; the other areas of the same object are
                        // still processed.
                        String tips = ResManager.loadKDString("区域不存在。",
                                "IndicatorImportDomainService_2",
                                "opmc-epa-business", new Object[]{});
                        makeErrorResult(evalObjId, tips, "", areaInsId, resultMap);
                    }
                }
            } else {
                // Error entry with area id 0 for an evaluation object that was not found.
                String tips = ResManager.loadKDString("评估对象不存在。",
                        "IndicatorImportDomainService_3",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, "", 0L, resultMap);
            }
        }
        // 保存数据
        if ((Boolean) resultMap.get(SUCCESS)) {
            if (!genAreaIns.isEmpty()) {
                OBJ_GEN_AREA_INS_ENTITY_SERVICE.save(genAreaIns.toArray(new DynamicObject[0]));
            }
            if (!addSubAreaIns.isEmpty()) {
                OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.save(addSubAreaIns.toArray(new DynamicObject[0]));
            }
            if (!attrAreaIns.isEmpty()) {
                OBJ_ATTACH_AREA_INS_ENTITY_SERVICE.save(attrAreaIns.toArray(new DynamicObject[0]));
            }
            // Runs after all three saves, for every evaluation object found.
            OBJECT_DOMAIN_SERVICE.batchUpdateWeightAndIndctrScore(objIds);
        }
    }

    /**
     * 评分方式为“20”时，校验字段只能输入数值类型
     */
    private void checkEvalType(Long evalObjId, Map<String, Object> indicatorParam, Map<String, Object> resultMap, Long areaInsId, String[] checkFields) {
        // A non-null evaltype or field value is cast to String, so a number passed as an Integer
        // throws ClassCastException and ends the import as a save failure. Any evaltype other than
        // "20" skips the check entirely.
        Object evaltype = indicatorParam.get("evaltype");
        if (evaltype != null && HRStringUtils.equals((String) evaltype, "20")) {
            for (String checkField : checkFields) {
                Object value = indicatorParam.get(checkField);
                // Each non-numeric field gets its own error entry, while null fields pass.
                if (value != null && !ValidatorUtils.validateNumber((String) value)) {
                    String tips = ResManager.loadKDString("必须是数值类型",
                            "IndicatorImportDomainService_4",
                            "opmc-epa-business", new Object[]{});
                    makeErrorResult(evalObjId, tips, checkField, areaInsId, resultMap);
                }
            }
        }
    }

    /**
     * 校验分值上限和分值下限的值
     * 1、必须是数值类型
     * 2、分值下限：小于等于0
     * 3、分值上限：大于等于0
     *
     * @param evalObjId      evalObjId
     * @param indicatorParam indicatorParam
     * @param resultMap      resultMap
     * @param areaInsId      areaInsId
     */
    private void checkScoreSetting(Long evalObjId,
                                   Map<String, Object> indicatorParam,
                                   Map<String, Object> resultMap,
                                   Long areaInsId) {
        // subscoremin must be numeric and ≤ 0: "-5" and "0" pass, "3" fails. addscoremax must be
        // numeric and ≥ 0. Each present limit is checked.
        Object subscoremin = indicatorParam.get("subscoremin");  //分值下限
        Object addscoremax = indicatorParam.get("addscoremax");  //分值上限
        if (subscoremin != null) {//分值下限
            // Values arrive as strings; validateNumber guards the BigDecimal parse below, so a
            // non-numeric string yields an error entry instead of a NumberFormatException.
            if (ValidatorUtils.validateNumber((String) subscoremin)) {
                if (BigDecimal.ZERO.compareTo(new BigDecimal((String) subscoremin)) < 0) {
                    String tips = ResManager.loadKDString("必须小于等于0",
                            "IndicatorImportDomainService_5",
                            "opmc-epa-business", new Object[]{});
                    makeErrorResult(evalObjId, tips, "subscoremin", areaInsId, resultMap);
                }
            } else {
                String tips = ResManager.loadKDString("必须是数值类型",
                        "IndicatorImportDomainService_4",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, "subscoremin", areaInsId, resultMap);
            }
        }
        if (addscoremax != null) {//分值上限
            if (ValidatorUtils.validateNumber((String) addscoremax)) {
                // ZERO.compareTo(value) > 0 means the value is negative: "-1" fails and "0"
                // passes.
                if (BigDecimal.ZERO.compareTo(new BigDecimal((String) addscoremax)) > 0) {
                    String tips = ResManager.loadKDString("必须大于等于0",
                            "IndicatorImportDomainService_6",
                            "opmc-epa-business", new Object[]{});
                    makeErrorResult(evalObjId, tips, "addscoremax", areaInsId, resultMap);
                }
            } else {
                String tips = ResManager.loadKDString("必须是数值类型",
                        "IndicatorImportDomainService_4",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, "addscoremax", areaInsId, resultMap);
            }
        }
    }

    /**
     * 校验调整分设置
     * 允许调整分值且调整类型为“自定义”时，调整分上限、下限必录，须为数值且小数位数不超过设定的小数位数；
     * 调整类型为“常规”时，使用区域配置的上下限分值。
     *
     * @param evalObjId         评估对象id
     * @param indicatorParam    indicatorParam 参数
     * @param confDynamicObject 区域配置
     * @param resultMap         返回结果
     * @param areaInsId         区域实例id
     * @param numAccuracy       小数位数
     */
    private void checkAdjustType(Long evalObjId,
                                 Map<String, Object> indicatorParam,
                                 DynamicObject confDynamicObject,
                                 Map<String, Object> resultMap,
                                 Long areaInsId,
                                 String numAccuracy) {
        // reversepoints turns adjust-score handling on. With it off, the row's minevalscore and
        // maxevalscore pass through unchecked and unchanged.
        boolean isAllowEval = confDynamicObject.getBoolean("reversepoints");
        if (isAllowEval && HRStringUtils.equals(confDynamicObject.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
            Object minevalscore = indicatorParam.get("minevalscore"); // 调整分下限
            Object maxevalscore = indicatorParam.get("maxevalscore");  // 调整分上限
            // A missing upper limit is reported first and ends the check, so a row missing both
            // limits gets only the maxevalscore error.
            if (maxevalscore == null) {
                String tips = ResManager.loadKDString("调整分上限分值不能为空",
                        "IndicatorImportDomainService_7",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, "maxevalscore", areaInsId, resultMap);
                return;
            } else if (minevalscore == null) {
                String tips = ResManager.loadKDString("调整分下限分值不能为空",
                        "IndicatorImportDomainService_8",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, "minevalscore", areaInsId, resultMap);
                return;
            }
            // Each limit is checked separately for being numeric and for having no more decimals
            // than numAccuracy allows. Integer.parseInt throws NumberFormatException if
            // numAccuracy is null or not an integer.
            if (ValidatorUtils.validateNumber((String) maxevalscore)) {
                if (ValidatorUtils.validateNumAccuracy((String) maxevalscore) > Integer.parseInt(numAccuracy)) {
                    String tips = ResManager.loadKDString("“调整分下限”字段小数格式不正确:{0}",
                            "IndicatorImportDomainService_9",
                            "opmc-epa-business", new Object[]{maxevalscore});
                    makeErrorResult(evalObjId, tips, "maxevalscore", areaInsId, resultMap);
                }
            } else {
                String tips = ResManager.loadKDString("必须是数值类型",
                        "IndicatorImportDomainService_4",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, "maxevalscore", areaInsId, resultMap);
            }
            if (ValidatorUtils.validateNumber((String) minevalscore)) {
                if (ValidatorUtils.validateNumAccuracy((String) minevalscore) > Integer.parseInt(numAccuracy)) {
                    String tips = ResManager.loadKDString("“调整分下限”字段小数格式不正确:{0}",
                            "IndicatorImportDomainService_9",
                            "opmc-epa-business", new Object[]{minevalscore});
                    makeErrorResult(evalObjId, tips, "minevalscore", areaInsId, resultMap);
                }
            } else {
                String tips = ResManager.loadKDString("必须是数值类型",
                        "IndicatorImportDomainService_4",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, "minevalscore", areaInsId, resultMap);
            }
            // Called even after a format error above; checkMaxMinEvalScore itself parses only
            // while success is still true.
            checkMaxMinEvalScore(evalObjId, areaInsId, resultMap, confDynamicObject, maxevalscore, minevalscore);
        }
        // In normal adjust mode, any imported limits are replaced by the configuration's
        // lowerscore and upperscore as BigDecimal values, which makeNormIndicator then copies onto
        // the row.
        if (isAllowEval && HRStringUtils.equals(confDynamicObject.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
            indicatorParam.put("minevalscore", confDynamicObject.getBigDecimal("lowerscore"));
            indicatorParam.put("maxevalscore", confDynamicObject.getBigDecimal("upperscore"));
        }
    }

    /**
     * 校验最大分值和最小分值
     *
     * @param evalObjId         evalObjId
     * @param areaInsId         areaInsId
     * @param resultMap         resultMap
     * @param confDynamicObject confDynamicObject
     * @param upperScoreObj     upperScoreObj
     * @param lowerScoreObj     lowerScoreObj
     */
    private void checkMaxMinEvalScore(Long evalObjId, Long areaInsId, Map<String, Object> resultMap, DynamicObject confDynamicObject, Object upperScoreObj, Object lowerScoreObj) {
        // The bounds come from the score system linked to the area configuration.
        DynamicObject scoresystem = confDynamicObject.getDynamicObject("scoresystem");
        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoresystem.getBigDecimal("minscore");
        // Parsing only while success is true is what makes the casts and BigDecimal constructors
        // below safe to run: any earlier format error, in this row or elsewhere in the import, has
        // already set it to false and skips these range checks.
        if ((Boolean) resultMap.get(SUCCESS)) {
            // 前面的数值校验均通过后再解析
            BigDecimal upperScore = new BigDecimal((String) upperScoreObj);
            BigDecimal lowerScore = new BigDecimal((String) lowerScoreObj);
            if (upperScore.compareTo(new BigDecimal(0)) < 0) {
                String tip = ResManager.loadKDString("调整分上限分值需≥0",
                        "IndicatorImportDomainService_10",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tip, "maxevalscore", areaInsId, resultMap);
            }
            // The upper limit must not be negative, must not exceed maxscore and must be strictly
            // above the lower limit. Several of these can fail at once, each adding an entry.
            if (upperScore.compareTo(maxScore) > 0) {
                String tip = ResManager.loadKDString("调整分上限分值需≤评分分制最高分",
                        "IndicatorImportDomainService_11",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tip, "maxevalscore", areaInsId, resultMap);
            }
            if (upperScore.compareTo(lowerScore) <= 0) {
                String tip = ResManager.loadKDString("调整分上限需＞调整分下限",
                        "IndicatorImportDomainService_12",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tip, "maxevalscore", areaInsId, resultMap);
            }
            // With a non-negative maximum the lower limit may go down to its negative: maxscore
            // 100 allows "-100" but not "-101". Trace with maxscore 100, upper "20" and lower
            // "-5": 20 ≥ 0, 20 ≤ 100, 20 > -5 and -5 ≥ -100, so everything passes. With a negative
            // maximum the lower limit must lie between minscore and maxscore.
            if (maxScore.compareTo(new BigDecimal(0)) >= 0) {
                if (lowerScore.compareTo(maxScore.negate()) < 0) {
                    String tip = ResManager.loadKDString("调整分下限分值需≥评分分制最高分的相反数。",
                            "IndicatorImportDomainService_13",
                            "opmc-epa-business", new Object[]{});
                    makeErrorResult(evalObjId, tip, "minevalscore", areaInsId, resultMap);
                }
            } else {
                if (lowerScore.compareTo(maxScore) > 0) {
                    String tip = ResManager.loadKDString("调整分下限分值需≤评分分制最高分",
                            "IndicatorImportDomainService_14",
                            "opmc-epa-business", new Object[]{});
                    makeErrorResult(evalObjId, tip, "minevalscore", areaInsId, resultMap);
                }
                if (lowerScore.compareTo(minScore) < 0) {
                    String tip = ResManager.loadKDString("调整分下限分值需≥评分分制最低分",
                            "IndicatorImportDomainService_15",
                            "opmc-epa-business", new Object[]{});
                    makeErrorResult(evalObjId, tip, "minevalscore", areaInsId, resultMap);
                }
            }
        }
    }

    /**
     * Checks nothing itself: it lists the number of each configured area field flagged
     * ismustinput. Example: a configuration with indctrname (must input) and weight (optional)
     * yields ["indctrname"]. The list feeds checkIndicatorMustFiled and the make*Indicator
     * methods.
     */
    private List<String> checkIndicatorMustInput(DynamicObject confDynamicObject) {
        List<String> mustInputField = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = confDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            if (areaField.getBoolean("ismustinput")) {
                mustInputField.add(areaField.getString("number"));
            }
        }
        return mustInputField;
    }

    /**
     * 校验区域是否存在
     *
     * @param areaDynamicObject areaDynamicObject
     * @param resultMap         resultMap
     * @param areaInsId         areaInsId
     */
    private boolean checkAreaIsEmpty(DynamicObject areaDynamicObject,
                                     Map<String, Object> resultMap,
                                     Long areaInsId) {
        // Unlike makeErrorResult, the entry maps the area id straight to the message, and msg is
        // left unchanged.
        if (HRObjectUtils.isEmpty(areaDynamicObject)) {
            String tips = ResManager.loadKDString("区域不存在。",
                    "IndicatorImportDomainService_2",
                    "opmc-epa-business", new Object[]{});
            List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
            Map<Object, Object> errorData = new HashMap<>(16);
            errorData.put(areaInsId, tips);
            data.add(errorData);
            resultMap.put(SUCCESS, false);
            // true tells the caller to skip the rest of this area.
            return true;
        }
        return false;
    }

    /**
     * 校验导入行中字段值是否重复
     *
     * @param entryEntityParam entryEntityParam
     * @param key              字段
     * @param resultMap        resultMap
     * @param areaInsId        areaInsId
     */
    private void checkRepeat(List<Map<String, Object>> entryEntityParam,
                             String key,
                             Map<String, Object> resultMap,
                             Long areaInsId) {
        // Null values count as values, so two rows without the field count as a duplicate;
        // distinct compares with equals. Example: names A, B, A give 3 against 2 distinct and one
        // error entry for the whole area.
        List<Object> indctrNames = entryEntityParam.stream().map(entry -> entry.get(key)).collect(Collectors.toList());
        List<Object> names = indctrNames.stream().distinct().collect(Collectors.toList());
        if (indctrNames.size() != names.size()) {
            String tips = ResManager.loadKDString("字段值重复。",
                    "IndicatorImportDomainService_16",
                    "opmc-epa-business", new Object[]{});
            // Entry shape is {areaInsId: {field: message}}, and msg is left unchanged.
            List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
            Map<String, String> msg = new HashMap<>(16);
            Map<Object, Object> errorData = new HashMap<>(16);
            msg.put(key, tips);
            errorData.put(areaInsId, msg);
            data.add(errorData);
            resultMap.put(SUCCESS, false);
        }
    }

    /**
     * Appends one structured error entry holding areainsid, evalobjid and failed_msg. failed_msg
     * carries the field key (empty for whole-area or whole-object errors) and the message. Also
     * sets msg to "failed", which later errors keep rewriting to the same value.
     */
    private void makeErrorResult(Long evalObjId,
                                 String tips,
                                 String key,
                                 Long areaInsId,
                                 Map<String, Object> resultMap) {
        List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
        Map<String, String> msg = new HashMap<>(16);
        Map<Object, Object> errorData = new HashMap<>(16);
        msg.put("field", key);
        msg.put("error", tips);
        errorData.put(AREA_INS_ID, areaInsId);
        errorData.put(EVAL_OBJ_ID, evalObjId);
        errorData.put("failed_msg", msg);
        data.add(errorData);
        resultMap.put(SUCCESS, false);
        resultMap.put(MSG, "failed");
    }

    /**
     * 构造指标信息
     *
     * @param index             指标索引
     * @param evalObjId         评估对象id
     * @param isAdd             是否追加
     * @param areaDynamicObject 区域DO
     * @param indicatorParam    indicatorParam 参数
     * @param resultMap         返回结果
     * @param mustInputField    区域必填字段
     */
    private void makeNormIndicator(int index,
                                   Long evalObjId,
                                   boolean isAdd,
                                   DynamicObject areaDynamicObject,
                                   Map<String, Object> indicatorParam,
                                   Map<String, Object> resultMap,
                                   List<String> mustInputField) {

        // The name list is taken before this row is added and reread on every call. In append mode
        // an imported name therefore clashes with existing rows and with rows added earlier in the
        // same import; in replace mode only checkRepeat guards against duplicates.
        DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        List<String> indCtrNames = indicatorEntryEntity.stream().map(indicator -> indicator.getString("indctrname")).collect(Collectors.toList());
        if (isAdd) {
            String indctrName = (String) indicatorParam.get("indctrname");
            // 新增指标重复
            if (indCtrNames.contains(indctrName)) {
                String tips = ResManager.loadKDString("“{0}”字段值已存在。",
                        "IndicatorImportDomainService_21",
                        "opmc-epa-business", new Object[]{indctrName});
                makeErrorResult(evalObjId, tips, "indctrname", areaDynamicObject.getLong("id"), resultMap);
            }
        }
        // The row is added even when errors were recorded; it only reaches the database if the
        // final save runs.
        DynamicObject indicatorDynamicObject = indicatorEntryEntity.addNew();
        indicatorDynamicObject.set("seq", index);
        // Copies every param key that is a property of the row entity and ignores unknown keys
        // without error. A must-input key present with a null value is reported here, since
        // checkIndicatorMustFiled only catches absent keys.
        indicatorParam.forEach((key, value) -> {
            if (mustInputField.contains(key) && value == null) {
                String tips = ResManager.loadKDString("值不能为空。",
                        "IndicatorImportDomainService_18",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, key, areaDynamicObject.getLong("id"), resultMap);
            }
            if (indicatorDynamicObject.getDataEntityType().getProperties().containsKey(key)) {
                indicatorDynamicObject.set(key, value);
            }
        });
        // realweight receives the imported weight value as given, mirroring weight.
        if (indicatorParam.get("weight") != null) {
            indicatorDynamicObject.set("realweight",
                    indicatorParam.get("weight"));
        }
    }

    /**
     * Returns the sum of weight (in weight mode) or indctrscore (otherwise) over the area's
     * current rows in append mode, and zero in replace mode. Example: append mode with scores 10
     * and 15 returns 25.
     */
    private BigDecimal getIndicatorSum(boolean isAdd,
                                       DynamicObject areaDynamicObject,
                                       String scoreCalcWay) {
        DynamicObjectCollection indicatorEntryEntity =
                areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        BigDecimal areaNum = BigDecimal.ZERO;
        if (isAdd) {
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                for (DynamicObject dynamicObject : indicatorEntryEntity) {
                    BigDecimal weight = dynamicObject.getBigDecimal("weight");
                    areaNum = areaNum.add(weight);
                }
            } else {
                for (DynamicObject dynamicObject : indicatorEntryEntity) {
                    BigDecimal indctrscore = dynamicObject.getBigDecimal("indctrscore");
                    areaNum = areaNum.add(indctrscore);
                }
            }
        }
        return areaNum;
    }

    /**
     * 新增指标分值
     *
     * @param evalObjId      评估对象id
     * @param indicatorParam indicatorParam
     * @param scoreCalcWay   评分方式
     * @param areaInsId      指标实例区域的id
     * @param resultMap      返回结果
     * @return areaNum     指标分值
     */
    private BigDecimal addIndicatorNum(Long evalObjId,
                                       Map<String, Object> indicatorParam,
                                       String scoreCalcWay,
                                       Long areaInsId,
                                       Map<String, Object> resultMap,
                                       String numAccuracy) {
        // Returns what this row adds to the area total: its weight in weight mode, otherwise its
        // indctrscore, or zero when the value is absent or not numeric. Example: numAccuracy "2"
        // and weight "12.5" return 12.5 with no error.
        BigDecimal areaNum = BigDecimal.ZERO;
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            Object weight = indicatorParam.get("weight");
            // 权重数据存在
            if (weight != null) {
                // 校验权重数据是否为数字
                if (ValidatorUtils.validateNumber((String) weight)) {
                    // BigDecimal.toString keeps the scale of the input, so "1.50" is checked with
                    // its trailing zero. A value with too many decimals is still added to the
                    // total after its error is recorded.
                    BigDecimal weightBigDecimal = new BigDecimal((String) weight);
                    // 校验小数格式
                    if (ValidatorUtils.validateNumAccuracy(weightBigDecimal.toString()) > Integer.parseInt(numAccuracy)) {
                        String tips = ResManager.loadKDString("小数位不能超过{0}",
                                "IndicatorImportDomainService_19",
                                "opmc-epa-business", new Object[]{numAccuracy});
                        makeErrorResult(evalObjId, tips, "weight", areaInsId, resultMap);
                    }
                    areaNum = areaNum.add(weightBigDecimal);
                } else {
                    String tips = ResManager.loadKDString("必须是数值类型",
                            "IndicatorImportDomainService_4",
                            "opmc-epa-business", new Object[]{});
                    makeErrorResult(evalObjId, tips, "weight", areaInsId, resultMap);
                }
            }
        } else {
            Object indctrscore = indicatorParam.get("indctrscore");
            if (indctrscore != null) {
                // 校验分值数据是否为数字
                if (ValidatorUtils.validateNumber((String) indctrscore)) {
                    BigDecimal indctrBigDecimal = new BigDecimal((String) indctrscore);
                    // 校验小数格式
                    if (ValidatorUtils.validateNumAccuracy(indctrBigDecimal.toString()) > Integer.parseInt(numAccuracy)) {
                        String tips = ResManager.loadKDString("小数位不能超过{0}",
                                "IndicatorImportDomainService_19",
                                "opmc-epa-business", new Object[]{numAccuracy});
                        makeErrorResult(evalObjId, tips, "indctrscore", areaInsId, resultMap);
                    }
                    areaNum = areaNum.add(indctrBigDecimal);
                } else {
                    String tips = ResManager.loadKDString("必须是数值类型",
                            "IndicatorImportDomainService_4",
                            "opmc-epa-business", new Object[]{});
                    makeErrorResult(evalObjId, tips, "indctrscore", areaInsId, resultMap);
                }
            }
        }
        return areaNum;
    }

    /**
     * Copies one plus/minus row into the area like makeNormIndicator, but without realweight. Its
     * errors are recorded as {areaId: {field: message}} entries without evalobjid and without
     * changing msg.
     */
    private void makePlusMinusIndicator(int index,
                                        boolean isAdd,
                                        DynamicObject areaDynamicObject,
                                        Map<String, Object> indicatorParam,
                                        Map<String, Object> resultMap,
                                        List<String> mustInputField) {
        DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        String indctrName = (String) indicatorParam.get("indctrname");
        List<String> indCtrNames = indicatorEntryEntity.stream().map(indicator -> indicator.getString("indctrname")).collect(Collectors.toList());
        // The clash is checked against rows present before this one, including rows appended
        // earlier in this import; replace mode skips the check.
        if (isAdd && indCtrNames.contains(indctrName)) {
            String tips = ResManager.loadKDString("字段值已存在。",
                    "IndicatorImportDomainService_20",
                    "opmc-epa-business", new Object[]{});
            List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
            Map<String, String> msg = new HashMap<>(16);
            Map<Object, Object> errorData = new HashMap<>(16);
            msg.put("indctrname", tips);
            errorData.put(areaDynamicObject.getLong("id"), msg);
            data.add(errorData);
            resultMap.put(SUCCESS, false);
        }
        DynamicObject indicatorDynamicObject = indicatorEntryEntity.addNew();
        indicatorDynamicObject.set("seq", index);
        // Reports must-input keys that are present with a null value, copies known properties onto
        // the row and ignores unknown keys.
        indicatorParam.forEach((key, value) -> {
            if (mustInputField.contains(key) && value == null) {
                String tips = ResManager.loadKDString("值不能为空。",
                        "IndicatorImportDomainService_18",
                        "opmc-epa-business", new Object[]{});
                List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
                Map<String, String> msg = new HashMap<>(16);
                Map<Object, Object> errorData = new HashMap<>(16);
                msg.put(key, tips);
                errorData.put(areaDynamicObject.getLong("id"), msg);
                data.add(errorData);
                resultMap.put(SUCCESS, false);
            }
            if (indicatorDynamicObject.getDataEntityType().getProperties().containsKey(key)) {
                indicatorDynamicObject.set(key, value);
            }
        });
    }

    /**
     * 指标检验必填字段检验
     *
     * @param evalObjId         评估对象Id
     * @param areaDynamicObject 指标实例
     * @param indicatorParam    参数
     * @param resultMap         返回结果集
     * @param mustInputField    区域配置的指标必填字段
     */
    private void checkIndicatorMustFiled(Long evalObjId,
                                         DynamicObject areaDynamicObject,
                                         Map<String, Object> indicatorParam,
                                         Map<String, Object> resultMap,
                                         List<String> mustInputField) {
        // Reports each must-input field absent from the row map; a key present with a null value
        // passes here and is caught by the make*Indicator methods. Example: must-input
        // [indctrname, weight] and a row holding only indctrname give one error, for weight.
        Set<String> fieldKey = indicatorParam.keySet();
        for (String field : mustInputField) {
            if (!fieldKey.contains(field)) {
                String tips = ResManager.loadKDString("值不能为空。",
                        "IndicatorImportDomainService_18",
                        "opmc-epa-business", new Object[]{});
                makeErrorResult(evalObjId, tips, field, areaDynamicObject.getLong("id"), resultMap);
            }
        }
    }

    /**
     * Copies one attached-area row, using keyactname for the append-mode clash check. Errors use
     * the {areaId: {field: message}} shape and leave msg unchanged.
     */
    private void makeAttachAreaIndicator(int index,
                                         boolean isAdd,
                                         DynamicObject areaDynamicObject,
                                         Map<String, Object> indicatorParam,
                                         Map<String, Object> resultMap,
                                         List<String> mustInputField) {
        DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        String keyActName = (String) indicatorParam.get("keyactname");
        List<String> keyActNames = indicatorEntryEntity.stream().map(indicator -> indicator.getString("keyactname")).collect(Collectors.toList());
        if (isAdd && keyActNames.contains(keyActName)) {
            String tips = ResManager.loadKDString("字段值已存在。",
                    "IndicatorImportDomainService_20",
                    "opmc-epa-business", new Object[]{});
            List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
            Map<String, String> msg = new HashMap<>(16);
            Map<Object, Object> errorData = new HashMap<>(16);
            msg.put("keyactname", tips);
            errorData.put(areaDynamicObject.getLong("id"), msg);
            data.add(errorData);
            resultMap.put(SUCCESS, false);
        }
        DynamicObject indicatorDynamicObject = indicatorEntryEntity.addNew();
        indicatorDynamicObject.set("seq", index);
        indicatorParam.forEach((key, value) -> {
            if (mustInputField.contains(key) && value == null) {
                String tips = ResManager.loadKDString("值不能为空。",
                        "IndicatorImportDomainService_18",
                        "opmc-epa-business", new Object[]{});
                List<Map<Object, Object>> data =
                        (List<Map<Object, Object>>) resultMap.get(DATA);
                Map<String, String> msg = new HashMap<>(16);
                Map<Object, Object> errorData = new HashMap<>(16);
                msg.put(key, tips);
                errorData.put(areaDynamicObject.getLong("id"), msg);
                data.add(errorData);
                resultMap.put(SUCCESS, false);
            }
            if (indicatorDynamicObject.getDataEntityType().getProperties().containsKey(key)) {
                indicatorDynamicObject.set(key, value);
            }
        });
    }
}

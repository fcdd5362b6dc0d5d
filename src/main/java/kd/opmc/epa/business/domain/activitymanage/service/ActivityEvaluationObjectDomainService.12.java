package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

public class ActivityEvaluationObjectDomainService {

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY = ObjGenAreaInsEntityService.getInstance();

    /**
     * 加减项区域实例
     */
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY = ObjAddSubAreaInsEntityService.getInstance();

    /**
     * 附加分区域实例
     */
    private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREA_INS_ENTITY = ObjAttachAreaInsEntityService.getInstance();


    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE= ObjCrossIndicatorEntityService.getInstance();


    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();

    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();


    /**
     * For each evaluation object, flags a normal indicator area whose indicator scores add up to
     * more than its areascore. The result maps the evaluation object id to that area instance id.
     */
    public Map<Long, Long> getAreaSumScoreGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        //存储返回的异常对象的Id和区域Id
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // Only normal indicator areas are checked. The set drops repeated area instance ids,
            // so each instance is summed once per object.
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
            //判断指标分数总和是否高于区域总和
            areaInstList.forEach(areaInst -> {
                // Null indicator rows are skipped before summing, and the sum starts at zero, so
                // an area with no indicators never exceeds a non-negative areascore.
                BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                        .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaScore = areaInst.getBigDecimal("areascore");

                if (count.compareTo(areaScore) > 0) {
                    // Only one area id is kept per object. If several areas exceed their limit,
                    // the last one visited replaces the earlier ones, and that order follows set
                    // iteration.
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }

        return refMap;
    }

    /**
     * This is the weight counterpart of the score check: indicator weights are summed and compared
     * with areaweight, with the same one-area-per-object result.
     */
    public Map<Long, Long> getAreaSumWeightGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        //存储返回的异常对象的Id和区域Id
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
            //判断指标权重总和是否高于区域总和
            areaInstList.forEach(areaInst -> {
                BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                        .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");

                if (count.compareTo(areaWeight) > 0) {
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }

        return refMap;
    }

    /**
     * 判断指标分值或权重总和是否大于正常区域分值或权重的评估对象数据校验
     */
    public Map<Long, Long> getNormalAreaSumGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap, String assFormat) {
        // With no area instances there is nothing to look up, so no object is examined and the
        // result is empty.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return new HashMap<>(16);
        }
        // The WEIGHTING format compares weights. Every other format compares scores.
        return HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())
                ? getAreaSumWeightGtMap(evalObjs, areaInstanceMap)
                : getAreaSumScoreGtMap(evalObjs, areaInstanceMap);
    }

    public DynamicObject getTask(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTask(taskId);
    }


    /**
     * 判断正常区域的权重/分值总和，是否与比较值不相等的评估对象数据校验
     */
    public Map<Long, BigDecimal> getAreaValNotEqMap(DynamicObject[] evalObjs, String target, BigDecimal compareVal, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> refMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return refMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
            // An object is checked only when every normal area value is above zero. With no normal
            // areas, allMatch is true and the sum is 0, so the object is flagged whenever
            // compareVal is not zero.
            boolean allMatch = areaInstList.stream().allMatch(areaInst -> areaInst.getBigDecimal(target).compareTo(BigDecimal.ZERO) > 0);
            if (allMatch) {
                BigDecimal count = areaInstList.stream().map(areaInst -> areaInst.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (count.compareTo(compareVal) != 0) {
                    // The stored value is the actual sum, so a message can show it. For example,
                    // areas of 40 and 50 against 100 store 90.
                    refMap.put(evalObj.getLong("id"), count);
                }
            }
        }
        return refMap;
    }

    /**
     * 各区域值均大于0时，判断正常区域的值总和是否大于最大占比或小于100的评估对象数据校验
     */
    public Map<Long, BigDecimal> getAreaValLargeMap(DynamicObject[] evalObjs, String target, BigDecimal limitMaxRatioBD, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> refMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return refMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
            // Objects with any area value at or below zero are skipped entirely, not partly
            // summed.
            boolean allMatch = areaInstList.stream().allMatch(areaInst -> areaInst.getBigDecimal(target).compareTo(BigDecimal.ZERO) > 0);
            if (allMatch) {
                BigDecimal count = areaInstList.stream().map(areaInst -> areaInst.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Sums outside the range 100 to limitMaxRatioBD are flagged. For example, 60 + 30
                // = 90 is below 100, and with a limit of 120, 70 + 60 = 130 is above it. An object
                // with no normal areas sums to 0 and is flagged.
                if (count.compareTo(limitMaxRatioBD) > 0 || count.compareTo(new BigDecimal(100)) < 0) {
                    refMap.put(evalObj.getLong("id"), count);
                }
            }
        }
        return refMap;
    }


    /**
     * Returns the highest seq among the entries of the area instance found for this entity and id.
     */
    public int getEntrySeq(String entity, Long id) {
        DynamicObject[] dynamicObjects = null;

        if ("epa_objgenareaind".equals(entity)) {
            dynamicObjects = OBJ_GEN_AREA_INS_ENTITY.queryAreaEntryById(id);
        } else if ("epa_objaddsubareaind".equals(entity)) {
            dynamicObjects = OBJ_ADD_SUB_AREA_INS_ENTITY.queryAreaEntryById(id);
        } else if ("epa_objattachareaind".equals(entity)) {
            dynamicObjects = OBJ_ATTACH_AREA_INS_ENTITY.queryAreaEntryById(id);
        }

        // An unrecognised entity name, or an id with no rows, gives 0. Only the first returned
        // row's entries are scanned.
        if (dynamicObjects == null || dynamicObjects.length == 0) return 0;
        DynamicObjectCollection dyc = dynamicObjects[0].getDynamicObjectCollection("entryentity");

        // 取最大序号
        int seq = 0;
        for (DynamicObject dy : dyc) {
            if (dy.getInt("seq") > seq) {
                seq = dy.getInt("seq");
            }
        }
        return seq;
    }

    /**
     * 保存综合评估指标分录
     *
     * @param evalObjs 评估对象
     */
    public void saveObjCrossIndicator(DynamicObject[] evalObjs) {
        long currUserId = RequestContext.get().getCurrUserId();
        // All rows built in this call share one timestamp and one user id.
        Date date = new Date();

        List<DynamicObject> indicatorDyList = new ArrayList<>(10);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
            // Objects without area entries or qualifying areas add no rows, but they still take
            // part in the delete below.
            if (ObjectUtils.isEmpty(areaEntry)) {
                continue;
            }
            List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo1 -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"))||AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"))).collect(Collectors.toList());
            if (ObjectUtils.isEmpty(areaList)) {
                continue;
            }
            List<DynamicObject> confList=new ArrayList<>(10);
            // The list mixes normal and plus-minus config ids, so it is queried against both
            // config services and the results are merged.
            List<Long> confIds = areaList.stream().map(ins ->ins.getLong("areaconf")).collect(Collectors.toList());
            DynamicObject[] normalConfs = NORMAL_CONFIG_ENTITY_SERVICE.queryConfNameByPks(confIds);
            Arrays.stream(normalConfs).forEach(normalConf->confList.add(normalConf));
            DynamicObject[] pMConfs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryConfNameByPks(confIds);
            Arrays.stream(pMConfs).forEach(pMConf->confList.add(pMConf));
            // Config ids must not repeat across the two results, because Collectors.toMap throws
            // IllegalStateException on a duplicate key.
            Map<Long, String> confNameMap = confList.stream().collect(Collectors.toMap(conf -> conf.getLong("id"), conf -> conf.getString("areacustname")));
            for (DynamicObject areaInfo : areaList) {
                long areaConfId = areaInfo.getLong("areaconf");

                long areaReg = areaInfo.getLong("areareg.id");
                long areaInstId = areaInfo.getLong("areains");
                if(AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)){
                    DynamicObject plusminusconf = BusinessDataServiceHelper.loadSingle(areaConfId,"epa_plusminusconf");
                    // A plus-minus area counts only when its config loads and has iscrossscore
                    // set. A missing config is treated as false and the area is skipped.
                    boolean iscrossscore = plusminusconf != null && plusminusconf.getBoolean("iscrossscore");
                    if (!iscrossscore) {
                        continue;
                    }
                }
                DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstId, AreaRegEnum.get(areaReg));
                if (ObjectUtils.isEmpty(indicatorDys)) {
                    continue;
                }
                for (DynamicObject indicatorDy : indicatorDys) {
                    // Every plus-minus indicator is kept. A normal area indicator is kept only
                    // when its evaluation mode is not system input.
                    if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)||!HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(),indicatorDy.getString("evalmode"))){
                        DynamicObject objCrossIndicator = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.generateEmptyDynamicObject();

                        objCrossIndicator.set("createtime", date);
                        objCrossIndicator.set("modifytime", date);
                        objCrossIndicator.set("modifier", currUserId);
                        objCrossIndicator.set("creator", currUserId);
                        objCrossIndicator.set("person", evalObj.getLong("person.id"));
                        objCrossIndicator.set("activity", evalObj.getLong("activity.id"));
                        objCrossIndicator.set("assessyear", evalObj.getInt("assessyear"));
                        objCrossIndicator.set("assessperiod", evalObj.getString("assessperiod"));
                        objCrossIndicator.set("perforg", evalObj.getLong("perforg.id"));
                        objCrossIndicator.set("actevalobj", evalObj.getLong("id"));


                        if (!ObjectUtils.isEmpty(confNameMap)) {
                            objCrossIndicator.set("areaname", confNameMap.get(areaConfId));
                        }
                        objCrossIndicator.set("indicator", indicatorDy.getLong("id"));
                        objCrossIndicator.set("area", areaInstId);
                        objCrossIndicator.set("areareg", areaReg);
                        objCrossIndicator.set("indctrname", indicatorDy.getString("indctrname"));
                        // New rows start as not yet set.
                        objCrossIndicator.set("issetted", false);
                        indicatorDyList.add(objCrossIndicator);
                    }
                }
            }
        }

        List<Long> evalObjIds = Arrays.stream(evalObjs).map(evalObj1 -> evalObj1.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("actevalobj","in",evalObjIds);
        // Existing rows are deleted for every passed object, including the skipped ones, so those
        // objects end up with none. The delete must run before the save, or it would remove the
        // rows just built.
        OBJ_CROSS_INDICATOR_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        OBJ_CROSS_INDICATOR_ENTITY_SERVICE.save(indicatorDyList.toArray(new DynamicObject[0]));
    }

    public DynamicObject[] filterPerffileAssess(DynamicObject[] joinInAssessObjectLists, DynamicObject activityDynObj) {
        return Arrays.stream(joinInAssessObjectLists)
                .filter((DynamicObject joinInAssessObject) -> comparePerffilePeriod(joinInAssessObject, activityDynObj))
                .toArray(DynamicObject[]::new);
    }

    private boolean comparePerffilePeriod(DynamicObject joinInAssessObject, DynamicObject activityDynObj) {
        return true;
    }

    public void addEvaluationObjectsNoTX(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, AbstractTask task) {

        DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDynObj);
        Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);

        long assessFormId = activityDynObj.getLong("assessform.id");
        // An assessform id of 0 means no form is linked, and null is passed on.
        DynamicObject assessFormDynObj = assessFormId == 0 ? null : ASSESS_FORM_ENTITY.loadSingle(assessFormId);

        List<DynamicObject> needSaveEvaluationObjectList = new ArrayList<>(16);

        //保存评估区域实例，设置评估对象区域实例ID
        saveAreaInstanceAndSetAreaInstanceId(assessObjectDynObjArr, activityDynObj, defaultWorkFlow, needSaveEvaluationObjectList, assessFormDynObj);

        ResManager.loadKDString("正在为您自动添加评估对象...", "ActivityEvaluationObjectDomainService_16", "opmc-epa-business");

        // Ids are assigned after the area instances are saved and before the objects themselves
        // are saved.
        setEvaluationObjectId(needSaveEvaluationObjectList);

        //生成评估对象（保存到数据库）
        DynamicObject[] evaluationObjectArr = (DynamicObject[]) saveEvaluationObject(needSaveEvaluationObjectList.toArray(new DynamicObject[0]));
        List<Long> evaluationObjIdList = Arrays.stream(evaluationObjectArr).map(evaluationObject -> evaluationObject.getLong("id")).collect(Collectors.toList());

        // The objects are reloaded by id, so process creation and the later save work on stored
        // data rather than the in-memory array.
        DynamicObject[] evaluationObjectSavedArr = getEvaluationObjectByIdList(evaluationObjIdList);

        preCreateEvaluationObjectProcessInstance(evaluationObjectSavedArr, defaultWorkFlow);

        // The activity is set to executing only after its evaluation objects are stored.
        activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        assessActivityDomainService.saveActivity(new DynamicObject[]{activityDynObj});

        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
        //预创建流程实例，数量较多时异步启动流程
        batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evaluationObjectSavedArr, defaultWorkFlow);
        // With 20 objects or fewer, the objects are saved again here after process pre-creation.
        // Above 20, each batch result is instead handed to StartProcessPublisher to start the
        // flows asynchronously.
        if (evaluationObjectSavedArr.length <= 20) {
            saveEvaluationObject(evaluationObjectSavedArr);
        }

        if (evaluationObjectSavedArr.length > 20) {
            for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
                StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
            }
        }
    }
    public DynamicObject queryActevalObj(Object pkId){
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOne(pkId);
    }
    public DynamicObject[] queryActevalObjs(Object[] pkIds){
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(pkIds);
    }


    public boolean batchUpdateEvaluationObject(ReWriteEvalObjRequest request) {

        //判断任务总数和任务失败总数是否相同，若相同则任务全部失败，不更新评估对象
        if (request.getTotalCount() == request.getFailureCount()) {
            // When every task failed, including the case of 0 tasks and 0 failures, nothing is
            // written and false is returned.
            return false;
        }

        // Repeated evaluation object ids collapse into one entry, with the later one kept, so
        // toMap does not throw.
        Map<Long, Long> map = request.getReWriteEvalObjInfoList().stream()
                .collect(Collectors.toMap(evalObjInfo -> evalObjInfo.getEvalObjId(),
                        evalObjInfo -> evalObjInfo.getEvalObjId(),
                        (key1, key2) -> key2
                ));
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("evalflowins,formulateflowins",
                new QFilter[]{
                        new QFilter("id", "in", map.keySet())
                });

        //流程实例类型
        String workFlowType = request.getTaskType();
        Long ruProcId = null;
        for (DynamicObject activityEvaluationObject : dynamicObjects) {
            ruProcId = map.get(activityEvaluationObject.getLong("id"));
            // Task type "2" writes evalflowins and "1" writes formulateflowins. Any other type
            // leaves both fields as loaded, but the objects are still saved.
            if ("2".equals(workFlowType)) {
                activityEvaluationObject.set("evalflowins", ruProcId);
            }
            if ("1".equals(workFlowType)) {
                activityEvaluationObject.set("formulateflowins", ruProcId);
            }
        }
        Object[] result = ACTIVITY_EVALUATION_OBJECT_ENTITY.save(dynamicObjects);
        // Returns true only when the save returned at least one object. If no ids matched, it
        // returns false.
        return result.length > 0;
    }

    public Map<Long, String> getPersonNameAndNumberByIds(List<Long> ids) {
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryPersonByObjIds(ids);
        // Each value is the person name, one space, then the person number. Repeated ids in the
        // query result make toMap throw IllegalStateException.
        return Arrays.asList(dynamicObjects).stream().collect(Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc.getString("person.name") + " " + dyc.getString("person.number")));
    }
}

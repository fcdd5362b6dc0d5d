package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * Domain service behind the evaluation object detail. It recalculates area SSR scores and wraps
 * the queries for adjustment, summary, node result, task, form and performance level records.
 */
public class ActEvalObjDetailDomainService {
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    // 汇总记录实体
    private static final ObjSumAreaRecordEntityService OBJ_SUM_AREA_RECORD_ENTITY_SERVICE = ObjSumAreaRecordEntityService
            .getInstance();
    // 周期表单实体
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    // 流程运行领域服务
    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    // 评价记录自定义实体
    private static final ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = ObjCustomAreaInsEntityService
            .getInstance();
    // 绩效等级实体
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    // 评估表单实体
    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();
    // 考核活动实体
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService
            .getInstance();
    // 考核对象实体
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService
            .getInstance();
    //评价调整实体
    private static final EvalAdjustmentEntityService EVAL_ADJUSTMENT_ENTITY = EvalAdjustmentEntityService.getInstance();

    // 评价节点结果记录实体
    private static final ObjNodeResEntityService OBJ_NODE_RES_ENTITY_SERVICE = ObjNodeResEntityService.getInstance();
    // 常模配置实体
    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService
            .getInstance();

    /**
     * 重算领域评价记录的SSR得分（加权或求和），忽略被排除的指标；得分有变化的记录会更新修改时间、修改人和SSR
     *
     * @param updateEvalRecord         领域评价记录
     * @param areaAssessFormMap        领域id对应的周期表单
     * @param excludeTaskIndicatorMap  任务id对应的不参与计算的指标id
     * @return 得分变化、需要更新的评价记录
     */
    private List<DynamicObject> calculateGenSsrForAdjust(DynamicObject[] updateEvalRecord,
                                                         Map<Long, DynamicObject> areaAssessFormMap, Map<Long, List<Long>> excludeTaskIndicatorMap) {
        // Holds only records whose SSR changed; unchanged records are left out so the caller
        // persists nothing for them.
        List<DynamicObject> updateSSREvalRecordList = new ArrayList<>(10);
        // Time and user are read once, so every record updated in this call gets the same modify
        // time and modifier.
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        // First pass: collect evaluation object ids only for areas whose form uses weighted
        // scoring, since only those need the norm score system for conversion.
        List<Long> areaObjIDList = new ArrayList<>(10);
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                long areaId = areaRecord.getLong("area.id");
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    // 评分方式：加权得分
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        long actevalobjID = areaRecord.getLong("actevalobj");
                        areaObjIDList.add(actevalobjID);
                        continue;
                    }
                }
            }
        }
        QFilter qFilter = new QFilter("id", "in", areaObjIDList);
        DynamicObject[] actEvalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE
                .queryOriginalArray("id,areaentry.areains,areaentry.areaconf,areaentry.areareg.id", new QFilter[]{qFilter});
        Map<Long, Map<Long, Long>> actEvalObjAreaMap = new HashMap<>(16);
        List<Long> genConfigIdList = new ArrayList<>(10);
        if (actEvalObjs != null) {
            for (DynamicObject actEvalObj : actEvalObjs) {
                if (actEvalObj != null) {
                    long id = actEvalObj.getLong("id");
                    long regId = actEvalObj.getLong("areaentry.areareg.id");
                    long confId = actEvalObj.getLong("areaentry.areaconf");
                    long insId = actEvalObj.getLong("areaentry.areains");

                    // 常模
                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() == regId) {
                        // Entries are merged per evaluation object, so several norm entries under
                        // one object accumulate into one map.
                        Map<Long, Long> insConfMap = actEvalObjAreaMap.get(id) == null ? new HashMap<>(16)
                                : actEvalObjAreaMap.get(id);
                        insConfMap.put(insId, confId);
                        actEvalObjAreaMap.put(id, insConfMap);

                        genConfigIdList.add(confId);
                    }
                }
            }
        }
        // 常模配置量表对应
        Map<Long, DynamicObject> configScoreSystemMap = new HashMap<>(16);
        // Norm configs are fetched in one batch, keyed by config id. Each value is the score
        // system carrying its id and maxscore.
        if (genConfigIdList != null && !genConfigIdList.isEmpty()) {
            QFilter filter = new QFilter("id", "in", genConfigIdList);
            DynamicObject[] normalConfigs = NORMAL_CONFIG_ENTITY_SERVICE
                    .query("id,scoresystem.id,scoresystem.maxscore", new QFilter[]{filter});
            if (normalConfigs != null) {
                for (DynamicObject normalConfig : normalConfigs) {
                    if (normalConfig != null) {
                        long id = normalConfig.getLong("id");
                        DynamicObject scoreSystem = normalConfig.getDynamicObject("scoresystem");
                        configScoreSystemMap.put(id, scoreSystem);
                    }
                }
            }
        }
        // Second pass computes the new SSR per record. Records with no form in areaAssessFormMap
        // are skipped and never returned.
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                BigDecimal oldSSR = areaRecord.getBigDecimal("ssr");
                long areaId = areaRecord.getLong("area.id");
                // SSR starts at zero, so a form whose scorecalcway is neither weighted nor sum
                // ends with SSR zero. That counts as a change whenever the old value was non-zero.
                BigDecimal ssr = BigDecimal.ZERO;
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
                    // 评分方式：加权得分
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                            BigDecimal weight = indicator.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            // Excluded indicators are dropped from the weighted total, but the
                            // remaining weights are not renormalised. Two 50-weight indicators
                            // with one excluded give at most half the full score.
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            // 指标加权重
                            BigDecimal percent = weight.divide(hundred, 10/* scale */, RoundingMode.HALF_UP);
                            // 指标SOE得分
                            BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            BigDecimal soeRes = soe.multiply(percent);
                            ssr = ssr.add(soeRes);
                        }
                        DynamicObject areaScoreSys = null;
                        long actevalobjID = areaRecord.getLong("actevalobj");
                        // A missing object or key leaves areaScoreSys null, and
                        // scoreSystemExchangeScale then falls back to the form's own maxscore.
                        Map<Long, Long> insConfMap = actEvalObjAreaMap.get(actevalobjID);
                        if (insConfMap != null) {
                            Long configID = insConfMap.get(areaId);
                            areaScoreSys = configScoreSystemMap.get(configID);
                        }
                        ssr = scoreSystemExchangeScale(ssr, assessForm, areaScoreSys);
                        // 评分方式：求和
                    } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // Sum mode adds raw SOE values with no weighting and no score-system
                        // conversion.
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            ssr = ssr.add(ies);
                        }
                    }
                    // The comparison below runs after rounding, so differences smaller than the
                    // form's precision do not count as a change.
                    Tuple<Integer, Integer> scale = getScale(assessForm);
                    if (ssr != null) {
                        ssr = ssr.setScale(scale.item1/* numAccuracy */, scale.item2/* scaleType */);
                    }
                    // 若求和后等于旧值，非修改，跳过
                    BigDecimal compareOldSsr = oldSSR;
                    if (compareOldSsr == null) {
                        compareOldSsr = BigDecimal.ZERO;
                    }
                    BigDecimal compareNewSsr = ssr;
                    if (compareNewSsr == null) {
                        compareNewSsr = BigDecimal.ZERO;
                    }
                    if (compareOldSsr == null || compareOldSsr.compareTo(compareNewSsr) == 0) {
                        continue;
                    }
                    areaRecord.set("modifytime", date);
                    areaRecord.set("modifier", currUserId);
                    areaRecord.set("ssr", ssr);
                    updateSSREvalRecordList.add(areaRecord);
                }
            }
        }
        return updateSSREvalRecordList;
    }

    /**
     * True only when the indicator's own task has an exclusion list that contains the indicator
     * id. A null map, a missing task entry or a null indicator keeps the indicator in the
     * calculation.
     */
    private boolean isExculudeCalSsr(Map<Long, List<Long>> excludeTaskIndicatorMap,
                                     DynamicObject indEvalRecord) {
        long indFlowruTaskID = indEvalRecord.getLong("indflowrutask");
        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");

        if (excludeTaskIndicatorMap != null) {
            List<Long> exculudeInds = excludeTaskIndicatorMap.get(indFlowruTaskID);
            if (indicator != null) {
                long indId = indicator.getLong("id");
                if (exculudeInds != null) {
                    if (exculudeInds.contains(indId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private BigDecimal scoreSystemExchangeNScale(BigDecimal ssr, DynamicObject assessForm,
                                                 DynamicObject areaScoreSystem) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        Tuple<Integer, Integer> scale = getScale(assessForm);
        if (HRStringUtils.equals("1", assessForm.getString("consistentwitharea"))) {
            if (scoreSystem.getLong("id") != areaScoreSystem.getLong("id")) {
                BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
                BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
                ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale.item1/* numAccuracy */,
                        scale.item2/* scaleType */);
            }
        } else {
            ssr = ssr.setScale(scale.item1/* numAccuracy */, scale.item2/* scaleType */);
        }
        return ssr;
    }

    /**
     * Returns false only when consistentwitharea is "0" and the ids differ. Any other flag value,
     * including null, counts as consistent and leads to rounding only.
     */
    private boolean isConsistentWithArea(DynamicObject assessForm, long areaScoreSystemId) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        long formScoreSystemId = scoreSystem.getLong("id");
        // 是否与领域一致
        String consistentWithArea = assessForm.getString("consistentwitharea");
        if ("0".equals(consistentWithArea) && areaScoreSystemId != formScoreSystemId) {
            return false;
        }
        return true;
    }

    /**
     * Rescales from the area score system to the form's: ssr × formMax ÷ areaMax. For example, 8
     * on a 10-point area with a 100-point form gives 80. With no area score system, areaMax is the
     * form's own maxscore, so the value is only rounded. A zero areaMax makes divide throw
     * ArithmeticException.
     */
    private BigDecimal scoreSystemExchangeScale(BigDecimal ssr, DynamicObject assessForm,
                                                DynamicObject areaScoreSystem) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        Tuple<Integer, Integer> scale = getScale(assessForm);
        long areaScoreSysId = 0;
        if (areaScoreSystem != null) {
            areaScoreSysId = areaScoreSystem.getLong("id");
        }
        if (!isConsistentWithArea(assessForm, areaScoreSysId)) {
            BigDecimal areaMaxScore = scoreSystem.getBigDecimal("maxscore");
            if (areaScoreSystem != null) {
                areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
            }
            BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
            ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale.item1/* numAccuracy */,
                    scale.item2/* scaleType */);
        } else {
            ssr = ssr.setScale(scale.item1/* numAccuracy */, scale.item2/* scaleType */);
        }
        return ssr;
    }

    /**
     * Returns (decimal places, rounding mode). item2 is passed as the int rounding-mode argument
     * of BigDecimal.setScale and divide, so ScalaTypeEnum type values must match BigDecimal's
     * rounding constants. Blank numaccuracy defaults to 2, and a non-numeric value makes parseInt
     * throw NumberFormatException.
     */
    private Tuple<Integer, Integer> getScale(DynamicObject assessForm) {
        String scaleTypeStr = assessForm.getString("scaletype");
        String numAccuracy = assessForm.getString("numaccuracy");
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }
        int scale = Integer.parseInt(numAccuracy);
        return Tuple.create(scale, scaleType);
    }

    /**
     * 按领域实例所属活动查询对应的周期表单
     *
     * @param areaIns 领域实例
     * @return Map<领域实例id, 周期表单>
     */
    private Map<Long, DynamicObject> queryAreaAssessFormMap(DynamicObject[] areaIns) {
        // Collectors.toMap throws IllegalStateException on duplicate keys. Area instance ids must
        // therefore be distinct, and the activity and form queries must not return the same id
        // twice.
        Map<Long, DynamicObject> ret = Maps.newHashMapWithExpectedSize(areaIns.length);
        Map<Long, Long> insActivityMap = Arrays.stream(areaIns)
                .collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2.getLong("areaactivity")));
        Set<Long> activityIds = Arrays.stream(areaIns)
                .map(item -> item.getLong("areaactivity"))
                .collect(Collectors.toSet());
        DynamicObject[] activity = ASSESS_ACTIVITY_ENTITY_SERVICE
                .query("assessform", new QFilter("id", "in", activityIds).toArray());
        Map<Long, Long> actFormMap = Arrays.stream(activity)
                .collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2.getLong("assessform.id")));
        Set<Long> assessFormIds = Arrays.stream(activity)
                .map(item -> item.getLong("assessform.id"))
                .collect(Collectors.toSet());
        DynamicObject[] assessForm = ASSESS_FORM_ENTITY.query(
                "scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                new QFilter("id", "in", assessFormIds).toArray());
        Map<Long, DynamicObject> idAssessFormMap = Arrays.stream(assessForm)
                .collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2));

        // An instance whose activity or form was not found maps to null, and the SSR calculation
        // skips such records.
        for (Map.Entry<Long, Long> entry : insActivityMap.entrySet()) {
            ret.put(entry.getKey(), idAssessFormMap.get(actFormMap.get(entry.getValue())));
        }
        return ret;
    }

    /**
     * 按任务和领域配置查询自定义领域评价记录
     */
    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId, Long confId) {
        QFilter objCustFilter = new QFilter("flowrutask", "=", taskId);
        objCustFilter.and(new QFilter("areaconf", "=", confId));
        return CUSTOM_AREA_RECORD_ENTITY.queryOne(
                "id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10,iscanedit,modifytime",
                new QFilter[]{objCustFilter});
    }

    /**
     * 查询评价对象的评价调整记录
     *
     * @param objId 评价对象id
     * @return 评价调整记录
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long objId) {
        QFilter objFilter = new QFilter("actevalobj", "=", objId);

        return EVAL_ADJUSTMENT_ENTITY.query(
                "flowrunode, flowrurole, flowrutask.hadder, flowrutask.taskstatus, batcs, atcs, batcl, batcl, atcl, ins",
                new QFilter[]{objFilter});
    }

    /**
     * 查询已处理的评价调整
     *
     * @param actEvalObjId 评价对象id
     * @return 评价调整记录
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        // Sorted newest first by modifytime, so index 0 is the latest processed adjustment.
        QFilter adjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        adjFilter.and(new QFilter("flowrutask.taskstatus", "=",
                FlowRuTaskStatusEnum.PROCESSED.getCode()));
        return EVAL_ADJUSTMENT_ENTITY.queryOriginalArray(
                "atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{adjFilter},
                "modifytime desc");
    }

    /**
     * 查询已处理的汇总记录
     *
     * @param actEvalObjId 评价对象id
     * @return 汇总记录
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        // Both filters must hold, and results are sorted newest first, so index 0 is the latest
        // processed summary record.
        QFilter sumRecordFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=",
                FlowRuTaskStatusEnum.PROCESSED.getCode());
        return OBJ_SUM_AREA_RECORD_ENTITY_SERVICE
                .query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
                        new QFilter[]{sumRecordFilter, taskStatus}, "modifytime desc");
    }

    /**
     * Three chained single-record lookups. A missing task or activity makes the following getLong
     * call throw NullPointerException.
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity", new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
                new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        return ASSESS_FORM_ENTITY_SERVICE.queryOne(
                "allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scaletype, numaccuracy, sumconf, sumperflevel ",
                new QFilter[]{assessFormFilter});
    }

    /**
     * Sorted by node index descending, so tasks on later nodes come first.
     */
    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        QFilter taskFilter = new QFilter("id", "in", taskIdList);

        return FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray(
                "id, activity,flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, "
                        + "flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.name,flowrurole.id,  taskstatus, handler.id, handler.picturefield, handler.name,flowrurole.turnoversort",
                new QFilter[]{taskFilter}, "flowrunode.index desc");

    }

    /**
     * An id of zero returns an empty list without querying, and a null id throws on unboxing. Each
     * combo value is the level's seq as a string, and its caption is the level name.
     */
    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        }
        DynamicObject perfLevelDy = PERF_LEVEL_ENTITY.queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;

    }


    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {

        return FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
    }


    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        QFilter activityFilter = new QFilter("actevalobj", "=", actEvalObjId);
        return OBJ_NODE_RES_ENTITY_SERVICE
                .queryOriginalArray("flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[]{activityFilter});
    }

    public DynamicObject queryAdjRecordByTask(Long taskId) {
        QFilter adjFilter = new QFilter("flowrutask.id", "=", taskId);
        return EVAL_ADJUSTMENT_ENTITY.queryOne("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                new QFilter[]{adjFilter});
    }

}

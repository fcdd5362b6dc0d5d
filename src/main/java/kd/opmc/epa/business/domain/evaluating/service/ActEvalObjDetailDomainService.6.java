package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

public class ActEvalObjDetailDomainService {
    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);
    private static final ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaRecordEntityService OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE = ObjAddSubAreaRecordEntityService.getInstance();
    private static final ActEvalObjOverallDomainService ACT_EVAL_OBJ_OVERALL_DOMAIN_SERVICE = ActEvalObjOverallDomainService.getInstance();
    //调整逻辑
    private static final ActEvalObjAdjDomainService ACT_EVAL_OBJ_ADJ_DOMAIN_SERVICE = ActEvalObjAdjDomainService.getInstance();

    /**
     * 根据导入指标调整评价对象分数
     *
     * @param taskIds 任务id
     */
    public void updateEvalRecordBatchAdjust(List<Long> taskIds) {
        // Adjustment from imported indicators runs only when isUpdateSoe() allows it; otherwise
        // this call does nothing.
        if (isUpdateSoe()) {
            ACT_EVAL_OBJ_ADJ_DOMAIN_SERVICE.adjActEvalObjScoreByImportInd(taskIds);
        }
    }

    /**
     * 根据指标细则表中的指标实例计算 IECS
     */
    private BigDecimal calculateIECS(Map<Long, DynamicObject> areaAssessFormMap, DynamicObject[] genAreaIndicator) {
        BigDecimal ret = BigDecimal.ZERO;
        // 遍历所有的中间值区域
        for (DynamicObject genAreaIns : genAreaIndicator) {
            // 只要该区域参与总分计算，则算入总分
            if (genAreaIns.getBoolean("areaconf.ispartin")) {
                // 区域总分
                BigDecimal ssr = BigDecimal.ZERO;
                long areaId = genAreaIns.getLong("id");
                DynamicObject areaScoreSystem = genAreaIns.getDynamicObject("scoresystem");
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                DynamicObjectCollection areaInd = genAreaIns.getDynamicObjectCollection("entryentity");
                // An area id missing from areaAssessFormMap makes assessForm null and this call
                // throws.
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                    // 加权平均法
                    for (DynamicObject ind : areaInd) {
                        // In weighted mode only system-input indicators contribute here.
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))){
                            // 指标权重
                            BigDecimal weight = ind.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            // 百分比
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            BigDecimal iesRes = ies.multiply(percent);
                            ssr = ssr.add(iesRes);
                        }
                    }
                    // The score-system conversion runs only for weighted averaging. Summed areas
                    // keep their raw total.
                    ssr = scoreSystemExchangeNScale(ssr, assessForm, areaScoreSystem);
                } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                    for (DynamicObject ind : areaInd) {
                        BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                        ssr = ssr.add(ies);
                    }
                }
                // 直接累加得到
                ret = ret.add(ssr);
            }
        }
        return ret;
    }

    /**
     * 查询中间值区域和增减分区域分数总和
     */
    private Map<Long, BigDecimal> queryGenNAddSubSsr(Map<Long, BigDecimal> importAreaSsr, Long evalObjId) {
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(16);
        QFilter actEvalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        // 增减分区域
        DynamicObject[] addSubRecord = OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE.query("flowrutask, area, ssr, ssrec", actEvalObjFilter.toArray());
        if (addSubRecord.length != 0) {
            Set<Long> areaIds = Arrays.stream(addSubRecord).map(item -> item.getLong("area.id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", areaIds);
            // 查询子区域配置
            DynamicObject[] addSubAreaInsConf = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.query("areaconf.ispartin", qFilter.toArray());
            Map<Long, Boolean> addSubIsPartIn = Arrays.stream(addSubAreaInsConf).collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2.getBoolean("areaconf.ispartin")));
            for (DynamicObject record : addSubRecord) {
                long area = record.getLong("area.id");
                long task = record.getLong("flowrutask");
                // 仅参与总分计算时才累加
                if (addSubIsPartIn.get(area)) {
                    // A null stored ssr counts as zero, so an area with no score yet still gives
                    // the task an entry.
                    BigDecimal ssr = (record.getBigDecimal("ssr") == null) ? BigDecimal.ZERO : record.getBigDecimal("ssr");
                    // Results are summed per task, so the add/subtract areas and the intermediate
                    // areas of the same task go into one total.
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(ssr));
                }
            }
        }
        // 中间值区域
        DynamicObject[] genRecord = GEN_AREA_RECORD_ENTITY.query("flowrutask, area, ssr, ssrec", actEvalObjFilter.toArray());
        if (genRecord.length != 0) {
            // 排除导入仅更新的区域id
            Set<Long> areaIds = Arrays.stream(genRecord).filter(item -> !importAreaSsr.containsKey(item.getLong("id"))).map(item -> item.getLong("area.id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", areaIds);
            // 查询子区域配置
            DynamicObject[] genAreaInsConf = OBJ_GEN_AREA_INS_ENTITY_SERVICE.query("areaconf.ispartin", qFilter.toArray());
            Map<Long, Boolean> genAreaIsPartIn = Arrays.stream(genAreaInsConf).collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2.getBoolean("areaconf.ispartin")));
            for (DynamicObject record : genRecord) {
                long area = record.getLong("area.id");
                long task = record.getLong("flowrutask");
                long areaRecordEntryId = record.getLong("id");
                // 区域对应的积分直接累计
                if (importAreaSsr.containsKey(areaRecordEntryId)) {
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(importAreaSsr.get(areaRecordEntryId)));
                } else if (genAreaIsPartIn.get(area)) {
                    // 仅参与总分计算时才累加
                    BigDecimal ssr = (record.getBigDecimal("ssr") == null) ? BigDecimal.ZERO : record.getBigDecimal("ssr");
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(ssr));
                }
            }
        }
        return ret;
    }

    /**
     * 计算被评价对象本期考核结果区域最终考核分、最终考核等级
     */
    private void calculateSumArea(DynamicObject[] sumAreaIns, Map<Long, BigDecimal> taskOseMap, List<Long> taskIds) {
        // 根据被评价对象获取对应的考核方案和考核制度
        // 考核活动id
        long activityId = sumAreaIns[0].getLong("activity");
        // 被评价对象id
        long actEvalObjId = sumAreaIns[0].getLong("actevalobj");
        // 考核活动
        DynamicObject assessActivity = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
                new QFilter("id", "=", activityId).toArray());
        DynamicObject assessForm = ASSESS_FORM_ENTITY.queryOne("scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore" +
                        ",sumperflevel ",
                new QFilter("id", "=", assessActivity.getLong("assessform.id")).toArray());
        // 将分数限定在分数范围之内
        Map<Long, BigDecimal> oseMap = getFormScoreInLimit(taskOseMap, assessForm, actEvalObjId);
        // 计算考核等级
        Map<Long, String> oleMap = calculateLevel(assessForm, oseMap);
        // 更新考核结果区域最终考核分，最终考核等级
        for (DynamicObject sumAreaIn : sumAreaIns) {
            long taskId = sumAreaIn.getLong("flowrutask.id");
            NodeRoleConfigBo roleConfig = ACT_EVAL_OBJ_OVERALL_DOMAIN_SERVICE.queryNodeRoleConfigByTask(taskIds.get(0));
            // A level is written only when grading is enabled for the node and a level was found.
            // The score is always written, and it is null for a task missing from oseMap.
            if (roleConfig.getIsgradecompute()) {
                String ole = oleMap.get(taskId);
                if (StringUtils.isNotEmpty(ole)) {
                    sumAreaIn.set("ole", ole);
                }
            }
            sumAreaIn.set("ose", oseMap.get(taskId));
        }
    }

    /**
     * 计算得分对应等级
     */
    public Map<Long, String> calculateLevel(DynamicObject assessFormDy, Map<Long, BigDecimal> oseMap) {
        // 返回的等级信息
        Map<Long, String> ret = Maps.newHashMapWithExpectedSize(oseMap.size());
        // 没有等级基准项直接返回，不需要计算等级
        if (assessFormDy.getDynamicObject("scoresystem") == null || assessFormDy.getDynamicObject("sumperflevel") == null) {
            // Without both a score system and a level baseline no levels are computed, and an
            // empty map is returned.
            return ret;
        }
        // 绩效等级基准值与分数映射
        Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        // 根据绩效等级基准项id查询对应分数与等级信息
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // 绩效等级计分
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id")
                == scoreSystemId).findFirst().orElse(null);
        // Returns an empty map rather than failing, so the caller writes no levels for this form.
        if (scoreMapDy == null) {
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
            return ret;
        }
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // 如果是按默认规则映射则不支持
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return ret;
        }
        // 按考核得分-绩效等级计分进行取值
        for (Map.Entry<Long, BigDecimal> soeEntry : oseMap.entrySet()) {
            BigDecimal ose = soeEntry.getValue();
            // 遍历每个等级计分项
            DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
            for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
                // 得分上限
                BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
                // 得分上限符号，10 小于，20 小于等于
                String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
                // 得分下限符号，10 大于，20 大于等于
                String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
                // 得分下限
                BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
                boolean maxCompare = true;
                // A null or zero upper bound means no upper limit, so a row can never cap at
                // exactly 0. An operator other than 10 or 20 also leaves the upper side open.
                if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                    if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                        // Operator 10 is strict: with maxscore 90, a score of 90 fails this row.
                        // Operator 20 accepts it.
                        maxCompare = maxScore.compareTo(ose) > 0;
                    } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                        maxCompare = maxScore.compareTo(ose) >= 0;
                    }
                }
                boolean minCompare = true;
                // Lower bound follows the same rule: null, zero or an unknown operator leaves this
                // side open, so a row with min 0 and "greater than" still accepts 0.
                if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                    if (HRStringUtils.equals(scoreMinOperation, "10")) {
                        minCompare = ose.compareTo(minScore) > 0;
                    } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                        minCompare = ose.compareTo(minScore) >= 0;
                    }
                }
                // A score can match more than one row; each match overwrites the previous one, so
                // when ranges overlap the last matching row in collection order decides the level.
                // If no row matches, the id gets no entry and the caller leaves its level
                // unchanged.
                if (maxCompare && minCompare){
                    // 满足当前得分等级则封装返回
                    ret.put(soeEntry.getKey(), scoreLevelMap.getString("seq"));
                }
            }
        }
        return ret;
    }

    /**
     * 将分数控制在分数范围的上下限之内
     */
    private Map<Long, BigDecimal> getFormScoreInLimit(Map<Long, BigDecimal> formScore, DynamicObject assessForm, Long actEvalObjId) {
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(formScore.size());
        // 考核制度id
        Long assessFormId = assessForm.getLong("id");
        // The range is looked up by evaluated object, not taken from the assess form passed in.
        Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // 对分数做边界值处理
        for (Map.Entry<Long, BigDecimal> formScoreEntry : formScore.entrySet()) {
            BigDecimal ose = formScoreEntry.getValue();
            // Clamps into [minscore, maxscore]. With a range of 0 to 100, a score of 120 becomes
            // 100 and -5 becomes 0; a score equal to a bound keeps that bound's value.
            ose = ose.compareTo(minScore) > 0 ? ose : minScore;
            ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;
            ret.put(formScoreEntry.getKey(), ose);
        }
        return ret;
    }

    /**
     * 计算中间值区域积分
     *
     * @return key:评价对象区域id, value:积分
     */
    private Map<Long, BigDecimal> calculateGenSsr(DynamicObject[] updateEvalRecord, DynamicObject[] genAreaIndicator, Map<Long, DynamicObject> areaAssessFormMap) {
        // 将指标细则表中的指标实例按区域分类
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(genAreaIndicator.length);
        // Collectors.toMap throws IllegalStateException if two area instances share an id.
        Map<Long, DynamicObject> idAreaIndMap = Arrays.stream(genAreaIndicator).collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2));
        List<Long> taskIds = Arrays.stream(updateEvalRecord).map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        DynamicObject[] taskObjs = queryTaskInfos(taskIds);
        // Every flowrutask in updateEvalRecord must be returned by queryTaskInfos, or the
        // cross-evaluation check below dereferences null.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        for (DynamicObject areaRecord : updateEvalRecord) {
            // 当前区域id
            long areaId = areaRecord.getLong("area.id");
            // Records whose area has no instance in genAreaIndicator are skipped entirely and get
            // no map entry.
            if (idAreaIndMap.containsKey(areaId)) {
                // 区域总分
                BigDecimal ssr = BigDecimal.ZERO;
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                DynamicObject areaIns = idAreaIndMap.get(areaId);
                DynamicObjectCollection areaInd = areaIns.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
                // The weighted total combines two sources: manually entered SOE scores on the
                // record entries and system-input IECS scores on the area instance. Each is scaled
                // by its own indicator weight before the combined total is converted.
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                    for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                        // 指标权重
                        BigDecimal weight = indicator.getBigDecimal("weight");
                        BigDecimal hundred = new BigDecimal("100");
                        // 百分比
                        BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                        BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                        BigDecimal soeRes = soe.multiply(percent);
                        ssr = ssr.add(soeRes);
                    }
                    // 加权平均，还需再根据中间值区域的考核分值系统与考核制度分值系统匹配规则进行换算
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))){
                            // 指标权重
                            BigDecimal weight = ind.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            // 百分比
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            BigDecimal iesRes = ies.multiply(percent);
                            ssr = ssr.add(iesRes);
                        }
                    }
                    ssr = scoreSystemExchangeScale(ssr, assessForm, areaIns.getDynamicObject("scoresystem"));
                } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                    for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                        BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                        ssr = ssr.add(ies);
                    }
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))){
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            ssr = ssr.add(ies);
                        }

                    }
                }
                // 仅有参与总分计算的才有总分
                long areaRecordId = areaRecord.getLong("id");
                // Areas that do not take part in the total report zero in the returned map. The
                // record's own ssr is still set to the computed value below.
                if (areaIns.getBoolean("areaconf.ispartin")) {
                    ret.put(areaRecordId, ssr);
                } else {
                    ret.put(areaRecordId, BigDecimal.ZERO);
                }
                // 交叉评价任务不更新区域积分
                Long taskId = areaRecord.getLong("flowrutask");
                DynamicObject task = taskMap.get(taskId);
                Boolean isCrossEvaluate = task.getBoolean("iscrossevaluate");
                // For cross-evaluation tasks the record's ssr is left untouched, but the computed
                // or zeroed value is still returned in the map.
                if (!isCrossEvaluate){
                    areaRecord.set("ssr", ssr);
                }
            }
        }
        return ret;
    }

}

/*
 * Computes and saves evaluation scores for one evaluated object inside a running flow process.
 * calcRuNodeResult first picks a node-level calculation by node type and cross-scoring flag. It
 * then clamps the node total (SONT) to the form's limit and saves it. calcRuProcResult builds on
 * the node result: it combines all node results of the process by node weight into indicator
 * scores (IECS, IES, SOI) and area scores (CSOZ, SOZ), and, unless the object is excluded, writes
 * the form score (ATCS) and level. refreshScoreOnImportInd replays these calculations on a shared
 * thread pool, one task per object. It sets an in-calculation flag on the objects before dispatch,
 * and each task clears its own object's flag when it ends.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.AbstractAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.ext.ICalcAreaOnSumNodeService;
import kd.opmc.epa.business.domain.ext.ICalcCrossNodeService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Has no instance fields; every collaborator is a static singleton, so concurrent refresh tasks
 * share only those services.
 */
public class EvalResultCalcDomainService
{
    private static final Log LOG = LogFactory.getLog(EvalResultCalcDomainService.class);

    /**
     * Node-level result rows for the norm indicator area; read by calcNormAreaForSONT and
     * calcNormAreaForProc.
     */
    private static final ObjGenNodeResEntityService GEN_NODE_RES_ENTITY_SERVICE = ObjGenNodeResEntityService.getInstance();


    private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY_SERVICE =
            ObjGenAreaIndicatorEntityService.getInstance();

    private static final ObjGenAreaInsEntityService GEN_AREA_INS_ENTITY_SERVICE =
            ObjGenAreaInsEntityService.getInstance();

    /**
     * Node-level result rows for the plus/minus area; read by calcPlusMinusAreaForSONT and
     * calcPlusMinusAreaForProc.
     */
    private static final ObjAddSubNodeResEntityService ADD_SUB_NODE_RES_ENTITY_SERVICE =
            ObjAddSubNodeResEntityService.getInstance();

    private static final ObjAddSubAreaIndicatorEntityService ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE =
            ObjAddSubAreaIndicatorEntityService.getInstance();

    private static final ObjAddSubAreaInsEntityService ADD_SUB_AREA_INS_ENTITY_SERVICE =
            ObjAddSubAreaInsEntityService.getInstance();

    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE =
            ActivityEvaluationObjectEntityService.getInstance();

    /**
     * Summary-area records; supply the role scores for summary nodes and the recorded level in
     * calcFormResult.
     */
    private static final ObjSumAreaRecordEntityService OBJ_SUM_AREA_RECORD_ENTITY_SERVICE =
            ObjSumAreaRecordEntityService.getInstance();

    private static final FlowAssistDomainService FLOW_ASSIST_DOMAIN_SERVICE =
            FlowAssistDomainService.getInstance();

    private static final ActEvalObjDetailDomainService ACT_EVAL_OBJ_DETAIL_DOMAIN_SERVICE =
            ActEvalObjDetailDomainService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE =
            FlowRunSupDomainService.getInstance();

    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE =
            FlowRuNodeEntityService.getInstance();

    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE =
            FlowRuTaskEntityService.getInstance();

    private static final AssessRuleDomainService ASSESS_RULE_DOMAIN_SERVICE =
            AssessRuleDomainService.getInstance();

    private static final ObjNodeResEntityService OBJ_NODE_RES_ENTITY_SERVICE =
            ObjNodeResEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE =
            AssessFormEntityService.getInstance();

    private static final CalcSonService CALC_SON_SERVICE =
            CalcSonService.getInstance();

    /**
     * Shared by every call to refreshScoreOnImportInd; each object's refresh is submitted as a
     * separate task.
     */
    private static final ThreadPool THREAD_POOL =
            ThreadPools.newCachedThreadPool("EvalResultCalcDomainService#&", 2, 8);

    public static EvalResultCalcDomainService getInstance()
    {
        return ServiceFactory.getService(EvalResultCalcDomainService.class);
    }

    /**
     * Recalculates and saves only this node's SONT. Node types other than the two scoring types
     * return before the object or form is loaded.
     */
    public void calcRuNodeResult(Long ruNodeId, Long actEvalObjId)
    {
        DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
        if (notNeedCalc(ruNode.getLong("flownodedef.nodetype.id")))
        {
            return;
        }
        DynamicObject actEvalObj = ACT_EVAL_OBJ_ENTITY_SERVICE.queryForCalcNodeResult(actEvalObjId);
        DynamicObject assessForm =
                ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(actEvalObj.getLong("activity.assessform.id"));
        calcRuNodeResult(actEvalObj, assessForm, ruNode);
    }

    /**
     * True for every node type except EVALUATE_SCORE and BATCH_EVALUSUMSCORE, so, for example, an
     * adjustment node never gets a node result here.
     */
    private boolean notNeedCalc(Long nodeTypeId)
    {
        return !NodeTypeConstants.EVALUATE_SCORE.equals(nodeTypeId)
                && !NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeTypeId);
    }

    /**
     * Chooses the calculation from the node type and the cross-score flag, clamps the sum to the
     * form's limit, then stores it as the node result for this object.
     */
    private void calcRuNodeResult(DynamicObject actEvalObj, DynamicObject assessForm, DynamicObject ruNode)
    {
        Long ruNodeId = ruNode.getLong("id");
        long nodeType = ruNode.getLong("flownodedef.nodetype.id");
        boolean isCrossNode = ruNode.getBoolean("flownodedef.crossscore");
        BigDecimal sont;
        // A batch summary node uses role-averaged records even when marked cross-scored. An
        // evaluate-score node uses them only when it is not cross-scored.
        if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType)
                || (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType) && !isCrossNode))
        {
            sont = calcSumNodeResult(ruNodeId);
        }
        else if (isCrossNode)
        {
            sont = calcCrossNodeResult(ruNodeId, assessForm, actEvalObj);
        }
        else
        {
            sont = calcNormNodeResult(ruNodeId, assessForm, actEvalObj);
        }
        // The clamp happens before saving, so the stored SONT is already within the form's bounds
        // and calcFormResult later reads the clamped value.
        sont = getFormScoreInLimit(sont, assessForm);
        OBJ_NODE_RES_ENTITY_SERVICE.saveNodeRes(actEvalObj, sont, ruNodeId);
    }

    /**
     * Unlike the normal path, CalcSonService is not called here. An extension registered for
     * calcCrossNodeSon gets the chance to produce the node's SON values, and then both areas are
     * summed as in calcNormNodeResult.
     */
    private BigDecimal calcCrossNodeResult(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj)
    {
        // The proxy is built on each call with no plugin filter. callReplaceIfPresent invokes the
        // extension only if one is registered.
        final HRPluginProxy<ICalcCrossNodeService> CALC_CROSS_NODE_PROXY =
                new HRPluginProxy<>(ICalcCrossNodeService.getInstance(), ICalcCrossNodeService.class,
                        "kd.opmc.epa.business.domain.ext.ICalcCrossNodeService#calcCrossNodeSon", (PluginFilter) null);
        CALC_CROSS_NODE_PROXY.callReplaceIfPresent(plugin -> plugin.calcCrossNodeSon(ruNodeId));
        BigDecimal sont = BigDecimal.ZERO;
        sont = sont.add(calcNormAreaForSONT(ruNodeId, assessForm, actEvalObj));
        sont = sont.add(calcPlusMinusAreaForSONT(ruNodeId));
        return sont;
    }

    /**
     * Recomputes SON for the norm and plus/minus areas first, then adds the norm-area total to the
     * clamped plus/minus total.
     */
    private BigDecimal calcNormNodeResult(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj)
    {
        // These calls run before the sums because both area sums read SON from the node result
        // records of this node.
        CALC_SON_SERVICE.calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        CALC_SON_SERVICE.calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        BigDecimal sont = BigDecimal.ZERO;
        sont = sont.add(calcNormAreaForSONT(ruNodeId, assessForm, actEvalObj));
        sont = sont.add(calcPlusMinusAreaForSONT(ruNodeId));
        return sont;
    }

    /**
     * SONT is taken from summary records, not from area sums: the OSE values of each run role are
     * averaged, then weighted by the role's percentage. For example, role A with 80 and 90 at
     * weight 60 gives 85 × 60 / 100 = 51. Role B with one record of 70 at weight 40 gives 28. SONT
     * is 79. calcSON still runs for both areas beforehand.
     */
    private BigDecimal calcSumNodeResult(Long ruNodeId)
    {
        CALC_SON_SERVICE.calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        CALC_SON_SERVICE.calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        BigDecimal sont = BigDecimal.ZERO;
        DynamicObject[] records = OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.queryRecordsByRuNodeId(ruNodeId);
        // A node without summary records yields zero, which is still clamped and saved by the
        // caller.
        if (records.length <= 0)
        {
            return sont;
        }
        // Groups OSE values by run role id so each role's records are averaged separately.
        Map<Long, List<BigDecimal>> calcMap = new HashMap<>(16);
        for (DynamicObject record : records)
        {
            Long ruRoleId = record.getLong("flowrurole");
            BigDecimal ose = record.getBigDecimal("ose");
            List<BigDecimal> oseList;
            if (calcMap.containsKey(ruRoleId))
            {
                oseList = calcMap.get(ruRoleId);
            }
            else
            {
                oseList = new ArrayList<>();
                calcMap.put(ruRoleId, oseList);
            }
            oseList.add(ose);
        }
        // Weights are percentages keyed by run role id. Every role present in the records needs an
        // entry, because the value is multiplied directly.
        Map<Long, BigDecimal> roleWeightMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryRoleWeightByNodeId(ruNodeId);
        for (Map.Entry<Long, List<BigDecimal>> roleOseEntry : calcMap.entrySet())
        {
            BigDecimal roleScoreSum = BigDecimal.ZERO;
            for (BigDecimal ose : roleOseEntry.getValue())
            {
                roleScoreSum = roleScoreSum.add(ose);
            }
            // The average is rounded to 6 decimals HALF_UP before weighting, and the weighted
            // value is rounded again after dividing by 100.
            BigDecimal roleScore = roleScoreSum.divide(new BigDecimal(roleOseEntry.getValue().size()), 6,
                    RoundingMode.HALF_UP).multiply(roleWeightMap.get(roleOseEntry.getKey())).divide(new BigDecimal(100),
                    6, RoundingMode.HALF_UP);
            sont = sont.add(roleScore);
        }
        return sont;
    }

    /**
     * Adds up SON per plus/minus area for this node, then adds each participating area's total
     * clamped to that area's min and max. A node with no plus/minus results contributes zero.
     */
    private BigDecimal calcPlusMinusAreaForSONT(Long ruNodeId)
    {
        DynamicObject[] nodeResults = ADD_SUB_NODE_RES_ENTITY_SERVICE.queryNodeResByRuNodeId(ruNodeId);
        if (nodeResults.length <= 0)
        {
            return BigDecimal.ZERO;
        }
        Map<Long, BigDecimal> soznMap = new HashMap<>(16);
        for (DynamicObject nodeResult : nodeResults)
        {
            Long areaId = nodeResult.getLong("area");
            BigDecimal son = nodeResult.getBigDecimal(AssessScoreAbbrEnum.SON.getCode());
            BigDecimal sozn = soznMap.get(areaId);
            // The first SON seen for an area seeds its total; later ones are added to it.
            soznMap.put(areaId, sozn == null ? son : sozn.add(son));
        }
        DynamicObject[] areas = ADD_SUB_AREA_INS_ENTITY_SERVICE.queryAreaInfoByIds(soznMap.keySet());
        BigDecimal sontArea = BigDecimal.ZERO;
        for (DynamicObject area : areas)
        {
            // Areas whose configuration excludes them from the total are skipped, though their SON
            // was still summed above.
            if (area.getBoolean("areaconf.ispartin"))
            {
                Long areaId = area.getLong("id");
                sontArea = sontArea.add(getAreaScoreInLimit(soznMap.get(areaId), area));
            }
        }
        return sontArea;
    }

    /**
     * Norm-area total for a node. SON is summed per area, weighted by indicator weight in WEIGHT
     * mode. Imported indicator scores are added, and each participating area's total is rescaled
     * to the form's scoring system when the two differ. Unlike plus/minus areas, no area min/max
     * clamp is applied.
     */
    private BigDecimal calcNormAreaForSONT(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj)
    {
        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        // The calculation way is passed to the query as well as used below to decide weighting.
        DynamicObject[] nodeResults = GEN_NODE_RES_ENTITY_SERVICE.queryNodeResByRuNodeId(ruNodeId, calcWayEnum);
        Map<Long, BigDecimal> soznMap = new HashMap<>(16);
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        for (DynamicObject areaInfo : areaEntry)
        {
            // Every norm area listed on the object starts at zero, so an area with only imported
            // indicators, or with nothing at all, still takes part.
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id")))
            {
                soznMap.put(areaInfo.getLong("areains"), BigDecimal.ZERO);
            }
        }
        for (DynamicObject nodeResult : nodeResults)
        {
            Long areaId = nodeResult.getLong("area");
            BigDecimal son = nodeResult.getBigDecimal(AssessScoreAbbrEnum.SON.getCode());
            // In WEIGHT mode SON is scaled by the indicator's real weight as a percentage, e.g.
            // SON 90 with weight 30 gives 27.000000.
            if (calcWayEnum == ScoreCalcWayEnum.WEIGHT)
            {
                son = son.multiply(nodeResult.getBigDecimal("indicator.realweight")).divide(new BigDecimal(100),
                        6, RoundingMode.HALF_UP);
            }
            BigDecimal sozn = soznMap.get(areaId);
            // An area found in results but not in the object's area entries is still added here
            // with its first SON.
            soznMap.put(areaId, sozn == null ? son : sozn.add(son));
        }
        // When the form is marked consistent with its areas, this flag is passed to the area query
        // and the rescaling step below is skipped.
        Boolean isSameScoreSystem = "1".equals(assessForm.getString("consistentwitharea"));
        DynamicObject[] areas = GEN_AREA_INS_ENTITY_SERVICE.queryAreaInfoByIds(soznMap.keySet(), isSameScoreSystem);
        BigDecimal sontArea = BigDecimal.ZERO;
        DynamicObject formScoreSystem = assessForm.getDynamicObject("scoresystem");
        // 导入指标
        DynamicObject[] inds = GEN_AREA_INDICATOR_ENTITY_SERVICE.queryImportIndByAreaIds(soznMap.keySet());
        // 将导入指标包装到map
        Map<Long, List<DynamicObject>> areaImportIndMap = Maps.newHashMapWithExpectedSize(areas.length);
        // Imported indicators are grouped under their area instance id so they can be added to the
        // matching area's total.
        for (DynamicObject ind : inds)
        {
            Long areaId = ind.getLong("instanceid");
            List<DynamicObject> areaInds = areaImportIndMap.computeIfAbsent(areaId, (k) -> new ArrayList<>());
            areaInds.add(ind);
        }

        for (DynamicObject area : areas)
        {
            // Non-participating areas add nothing to SONT, neither their node SON nor their
            // imported indicators.
            if (area.getBoolean("areaconf.ispartin"))
            {
                Long areaId = area.getLong("id");
                BigDecimal sozn = soznMap.get(areaId);
                List<DynamicObject> areaInds = areaImportIndMap.get(areaId);
                if (CollectionUtils.isNotEmpty(areaInds))
                {
                    for (DynamicObject areaInd : areaInds)
                    {
                        // An imported indicator contributes its IECS value, weighted by its real
                        // weight in WEIGHT mode just as node results are.
                        BigDecimal socre = areaInd.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                        if (calcWayEnum == ScoreCalcWayEnum.WEIGHT)
                        {
                            socre = socre.multiply(areaInd.getBigDecimal("realweight")).divide(new BigDecimal(100),
                                    6, RoundingMode.HALF_UP);
                        }
                        sozn = sozn.add(socre);
                    }
                }

                if (!isSameScoreSystem)
                {
                    DynamicObject areaScoreSystem = area.getDynamicObject("scoresystem");
                    // Rescaling happens only when the area's scoring system id differs from the
                    // form's.
                    if (formScoreSystem.getLong("id") != areaScoreSystem.getLong("id"))
                    {
                        // The area total becomes a fraction of the area's maximum, rounded to 6
                        // decimals, times the form's maximum. For example, 4 on a scale with max 5
                        // becomes 0.800000 × 100 = 80 on a form scale with max 100.
                        sozn = sozn.divide(areaScoreSystem.getBigDecimal("maxscore"),
                                        6, RoundingMode.HALF_UP)
                                .multiply(formScoreSystem.getBigDecimal("maxscore"));
                    }
                }
                sontArea = sontArea.add(sozn);
            }
        }
        return sontArea;
    }

    /**
     * Full recalculation for a process. It saves this node's SONT, recomputes indicator and area
     * scores from every weighted node of the process, and optionally runs an extension when an
     * evaluation-summary node exists. Unless the object carries an exclusion finish type, it then
     * writes the form score and level.
     */
    public void calcRuProcResult(Long ruNodeId, Long ruProcId, Long actEvalObjId)
    {
        DynamicObject ruNode = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
        if (notNeedCalc(ruNode.getLong("flownodedef.nodetype.id")))
        {
            return;
        }
        DynamicObject actEvalObj = ACT_EVAL_OBJ_ENTITY_SERVICE.queryForCalcProcResult(actEvalObjId);
        DynamicObject assessForm =
                ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(actEvalObj.getLong("activity.assessform.id"));

        // This runs first so the current node's SONT is saved when calcFormResult reads all node
        // results of the process.
        calcRuNodeResult(actEvalObj, assessForm, ruNode);
        // Node weights are percentages keyed by run node id. The key set also chooses which node
        // results the area passes aggregate.
        Map<Long, BigDecimal> nodeWeightMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeWeightByProcId(ruProcId);
        boolean existEvalSumNode = !FLOW_RUN_SUP_DOMAIN_SERVICE.notExistEvalSumNode(ruProcId);
        // Both area passes save their results before the summary-node extension is called.
        calcNormAreaForProc(assessForm, nodeWeightMap, actEvalObj);
        calcPlusMinusAreaForProc(assessForm, nodeWeightMap);
        if (existEvalSumNode)
        {
            final HRPluginProxy<ICalcAreaOnSumNodeService> CALC_AREA_ON_SUM_NODE_PROXY =
                    new HRPluginProxy<>(ICalcAreaOnSumNodeService.getInstance(), ICalcAreaOnSumNodeService.class,
                            "kd.opmc.epa.business.domain.ext.ICalcAreaOnSumNodeService#calcAreaForProc", (PluginFilter) null);
            // The extension receives only the form and the node weights; it runs only when the
            // process contains an evaluation-summary node.
            CALC_AREA_ON_SUM_NODE_PROXY.callReplaceIfPresent(plugin -> plugin.calcAreaForProc(assessForm, nodeWeightMap));
        }
        String evalFinishType = actEvalObj.getString("evalfinishtype");
        // An empty finish type, or FINISHED_UPDATE_EVAL, goes on to the form result. Any other
        // type stops here, leaving node, indicator and area results saved but the object's form
        // score unchanged.
        if (HRStringUtils.isNotEmpty(evalFinishType)
                && !HRStringUtils.equals(EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType(), evalFinishType))
        {
            // 存在评估排除
            return;
        }
        calcFormResult(ruProcId, actEvalObj, assessForm, nodeWeightMap);
    }

    /**
     * Aggregates node results into indicator and area scores for one area type. For each
     * indicator, IECS is the sum of SON × node weight / 100. SOI equals IECS, scaled by the
     * indicator's real weight only for the norm area in WEIGHT mode. An area's value is the sum of
     * its SOIs. Indicators are saved with IECS, IES (set equal to IECS) and SOI, and the area map
     * is returned.
     */
    private Map<Long, BigDecimal> calcIecsAndSoz(DynamicObject[] nodeResults, Long areaTypeId,
                                                 DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap)
    {
        AbstractAreaIndicatorEntityService areaIndicatorEntityService;
        // Any area type other than the norm indicator area is handled as the plus/minus area.
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId))
        {
            areaIndicatorEntityService = GEN_AREA_INDICATOR_ENTITY_SERVICE;
        }
        else
        {
            areaIndicatorEntityService = ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE;
        }
        Map<Long, Map<Long, List<DynamicObject>>> calcMap = new HashMap<>(16);
        buildAreaCalcMap(calcMap, nodeResults);
        Map<Long, BigDecimal> areaResMap = new HashMap<>(16);
        Map<Long, Tuple<BigDecimal, BigDecimal>> indicatorResMap = new HashMap<>(16);
        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        boolean isHaveWeight =
                AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId) && calcWayEnum == ScoreCalcWayEnum.WEIGHT;
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> calcMapEntry : calcMap.entrySet())
        {
            BigDecimal soz = BigDecimal.ZERO;
            for (Map.Entry<Long, List<DynamicObject>> indicatorNodeResEntry : calcMapEntry.getValue().entrySet())
            {
                BigDecimal iecs = BigDecimal.ZERO;
                for (DynamicObject nodeRes : indicatorNodeResEntry.getValue())
                {
                    // For example, SON 80 at node weight 40 and SON 90 at weight 60 give IECS 32 +
                    // 54 = 86.
                    iecs = iecs.add(nodeRes.getBigDecimal(AssessScoreAbbrEnum.SON.getCode())
                            .multiply(nodeWeightMap.get(nodeRes.getLong("flowrunode"))).divide(new BigDecimal(100),
                                    6, RoundingMode.HALF_UP));
                }
                // The real weight is read from the first node result of the indicator, since all
                // of that list's rows belong to the same indicator. With weight 20, IECS 86 gives
                // SOI 17.2.
                BigDecimal soi = isHaveWeight ? iecs.multiply(
                        indicatorNodeResEntry.getValue().get(0).getBigDecimal("indicator.realweight")).divide(
                        new BigDecimal(100), 6, RoundingMode.HALF_UP) : iecs;
                indicatorResMap.put(indicatorNodeResEntry.getKey(), new Tuple<>(iecs, soi));
                soz = soz.add(soi);
            }
            areaResMap.put(calcMapEntry.getKey(), soz);
        }
        // One timestamp and one user id are stamped on every indicator saved in this batch.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // Only indicators that appear in the node results are loaded and updated.
        DynamicObject[] indicators = areaIndicatorEntityService.queryIndicatorByIds(indicatorResMap.keySet());
        for (DynamicObject indicator : indicators)
        {
            Tuple<BigDecimal, BigDecimal> tuple = indicatorResMap.get(indicator.getLong("id"));
            indicator.set(AssessScoreAbbrEnum.IECS.getCode(), tuple.item1);
            indicator.set(AssessScoreAbbrEnum.IES.getCode(), tuple.item1);
            indicator.set(AssessScoreAbbrEnum.SOI.getCode(), tuple.item2);
            indicator.set("modifier", userId);
            indicator.set("modifytime", date);
        }
        areaIndicatorEntityService.save(indicators);
        return areaResMap;
    }

    /**
     * Writes CSOZ and SOZ for every norm area of the object. CSOZ is the weighted indicator sum
     * plus imported indicators' SOI on the area's own scale. SOZ is CSOZ rescaled to the form's
     * scoring system when the systems differ. Unlike calcNormAreaForSONT, the participation flag
     * is not checked and no clamp is applied.
     */
    private void calcNormAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap,
                                     DynamicObject actEvalObj)
    {
        DynamicObject[] nodeResults = GEN_NODE_RES_ENTITY_SERVICE.queryNodeResByRuNodeId(nodeWeightMap.keySet());
        Map<Long, BigDecimal> areaResMap = calcIecsAndSoz(nodeResults,
                AssessRuleConstants.NORM_INDCTR_AREA_PK, assessForm, nodeWeightMap);
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        for (DynamicObject areaInfo : areaEntry)
        {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id")))
            {
                // 如果没有key，表示该区域没有评价标准
                areaResMap.putIfAbsent(areaInfo.getLong("areains"), BigDecimal.ZERO);
            }
        }
        DynamicObject formScoreSystem = assessForm.getDynamicObject("scoresystem");
        Boolean isSameScoreSystem = "1".equals(assessForm.getString("consistentwitharea"));
        DynamicObject[] areas = GEN_AREA_INS_ENTITY_SERVICE.queryAreaInfoByIds(areaResMap.keySet(), isSameScoreSystem);
        // 导入指标
        DynamicObject[] inds = GEN_AREA_INDICATOR_ENTITY_SERVICE.queryImportIndByAreaIds(areaResMap.keySet());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // Read here for the imported indicators; calcIecsAndSoz reads the same setting separately
        // for node-based indicators.
        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        // 将导入指标包装到map
        Map<Long, List<DynamicObject>> areaImportIndMap = Maps.newHashMapWithExpectedSize(areas.length);
        // Each imported indicator's SOI is recomputed from its IECS, weighted in WEIGHT mode, set
        // in memory, and saved with the batch at the end.
        for (DynamicObject indicator : inds)
        {
            Long areaId = indicator.getLong("instanceid");
            List<DynamicObject> areaInds = areaImportIndMap.computeIfAbsent(areaId, (k) -> new ArrayList<>());
            areaInds.add(indicator);
            BigDecimal soi = indicator.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
            if (calcWayEnum == ScoreCalcWayEnum.WEIGHT)
            {
                soi = soi.multiply(indicator.getBigDecimal("realweight")).divide(new BigDecimal(100),
                        6, RoundingMode.HALF_UP);
            }
            indicator.set(AssessScoreAbbrEnum.SOI.getCode(), soi);
        }

        // 处理区域校正信息
        for (DynamicObject area : areas)
        {
            Long areaId = area.getLong("id");
            BigDecimal csoz = areaResMap.get(areaId);
            List<DynamicObject> areaInds = areaImportIndMap.get(areaId);
            if (CollectionUtils.isNotEmpty(areaInds))
            {
                for (DynamicObject areaInd : areaInds)
                {
                    csoz = csoz.add(areaInd.getBigDecimal(AssessScoreAbbrEnum.SOI.getCode()));
                }
            }
            // CSOZ keeps the value on the area's scale; SOZ receives the rescaled value, or the
            // same value when no rescaling applies.
            BigDecimal soz = csoz;
            if (!isSameScoreSystem)
            {
                DynamicObject areaScoreSystem = area.getDynamicObject("scoresystem");
                if (formScoreSystem.getLong("id") != areaScoreSystem.getLong("id"))
                {
                    // Same conversion as in calcNormAreaForSONT: divide by the area maximum to 6
                    // decimals, then multiply by the form maximum.
                    soz = csoz.divide(areaScoreSystem.getBigDecimal("maxscore"), 6, RoundingMode.HALF_UP)
                            .multiply(formScoreSystem.getBigDecimal("maxscore"));
                }
            }

            area.set(AssessScoreAbbrEnum.CSOZ.getCode(), csoz);
            area.set(AssessScoreAbbrEnum.SOZ.getCode(), soz);
            area.set("modifier", userId);
            area.set("modifytime", date);
        }
        // 保存导入指标
        GEN_AREA_INDICATOR_ENTITY_SERVICE.save(inds);
        // Imported indicators are saved before the areas; both carry values computed in this call.
        GEN_AREA_INS_ENTITY_SERVICE.save(areas);
    }

    /**
     * Writes plus/minus area scores for the process. Each area's weighted sum is clamped to its
     * min and max and stored in both CSOZ and SOZ, with no scale conversion. Nothing is written
     * when the process has no plus/minus node results.
     */
    private void calcPlusMinusAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap)
    {
        DynamicObject[] nodeResults = ADD_SUB_NODE_RES_ENTITY_SERVICE.queryNodeResByRuNodeId(nodeWeightMap.keySet());
        if (nodeResults.length <= 0)
        {
            return;
        }
        Map<Long, BigDecimal> areaResMap = calcIecsAndSoz(nodeResults,
                AssessRuleConstants.PLUS_MINUS_AREA_PK, assessForm, nodeWeightMap);
        DynamicObject[] areas = ADD_SUB_AREA_INS_ENTITY_SERVICE.queryAreaByIds(areaResMap.keySet());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject area : areas)
        {
            Long areaId = area.getLong("id");
            BigDecimal soz = areaResMap.get(areaId);
            soz = getAreaScoreInLimit(soz, area);
            area.set(AssessScoreAbbrEnum.CSOZ.getCode(), soz);
            area.set(AssessScoreAbbrEnum.SOZ.getCode(), soz);
            area.set("modifier", userId);
            area.set("modifytime", date);
        }
        ADD_SUB_AREA_INS_ENTITY_SERVICE.save(areas);
    }

    /**
     * Fills the given map in place as area id → indicator id → node results, keeping every row.
     * The same indicator at several nodes lands in one list, which calcIecsAndSoz then weights per
     * node.
     */
    private void buildAreaCalcMap(Map<Long, Map<Long, List<DynamicObject>>> calcMap, DynamicObject[] nodeResults)
    {
        for (DynamicObject nodeResult : nodeResults)
        {
            Long indicatorId = nodeResult.getLong("indicator.id");
            Long areaId = nodeResult.getLong("area");
            Map<Long, List<DynamicObject>> indicatorNodeResMap;
            if (calcMap.containsKey(areaId))
            {
                indicatorNodeResMap = calcMap.get(areaId);
            }
            else
            {
                indicatorNodeResMap = new HashMap<>(16);
                calcMap.put(areaId, indicatorNodeResMap);
            }
            List<DynamicObject> nodeResList;
            if (indicatorNodeResMap.containsKey(indicatorId))
            {
                nodeResList = indicatorNodeResMap.get(indicatorId);
            }
            else
            {
                nodeResList = new ArrayList<>();
                indicatorNodeResMap.put(indicatorId, nodeResList);
            }
            nodeResList.add(nodeResult);
        }
    }

    /**
     * Clamps a score to the area's bounds. The maximum is checked first, and a score equal to a
     * bound returns that bound. With max 10 and min -5, 12 gives 10, -8 gives -5, and 3 stays 3.
     */
    private BigDecimal getAreaScoreInLimit(BigDecimal areaScore, DynamicObject area)
    {
        BigDecimal maxAreaScore = area.getBigDecimal("maxareascore");
        if (areaScore.compareTo(maxAreaScore) >= 0)
        {
            return maxAreaScore;
        }
        BigDecimal minAreaScore = area.getBigDecimal("minareascore");
        if (minAreaScore.compareTo(areaScore) >= 0)
        {
            return minAreaScore;
        }
        return areaScore;
    }

    /**
     * Applies the form's total-score limit. NOT_LIMIT and any unrecognised setting return the
     * score unchanged. SUM_LIMIT uses the scoring system's min and max, and APPOINT_SUM_LIMIT uses
     * the form's own limit fields. Clamping follows the same max-first order as
     * getAreaScoreInLimit.
     */
    private BigDecimal getFormScoreInLimit(BigDecimal formScore, DynamicObject assessForm)
    {
        EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(assessForm.getString("evasumlimit"));
        if (evaSumLimit == EvaSumLimit.NOT_LIMIT)
        {
            return formScore;
        }
        BigDecimal maxScore;
        BigDecimal minScore;
        if (evaSumLimit == EvaSumLimit.SUM_LIMIT)
        {
            maxScore = assessForm.getBigDecimal("scoresystem.maxscore");
            minScore = assessForm.getBigDecimal("scoresystem.minscore");
        }
        else if (evaSumLimit == EvaSumLimit.APPOINT_SUM_LIMIT)
        {
            maxScore = assessForm.getBigDecimal("limitmaxscore");
            minScore = assessForm.getBigDecimal("limitminscore");
        }
        else
        {
            return formScore;
        }
        if (formScore.compareTo(maxScore) >= 0)
        {
            return maxScore;
        }
        if (minScore.compareTo(formScore) >= 0)
        {
            return minScore;
        }
        return formScore;
    }

    /**
     * Computes the form score as the node-weighted sum of every saved SONT in the process, clamped
     * to the form limit. It then picks a level, copies the score and level into every stage field
     * of the object, and saves it. For example, SONT 80 at weight 70 and 90 at weight 30 give 56 +
     * 27 = 83.
     */
    private void calcFormResult(Long ruProcId, DynamicObject actEvalObj, DynamicObject assessForm,
                                Map<Long, BigDecimal> nodeWeightMap)
    {
        DynamicObject[] nodeResults = OBJ_NODE_RES_ENTITY_SERVICE.queryNodeResByProcId(ruProcId);
        BigDecimal atcs = BigDecimal.ZERO;
        for (DynamicObject nodeResult : nodeResults)
        {
            // Each node result of the process needs a weight entry for its run node, since the
            // weight is multiplied directly.
            atcs = atcs.add(nodeResult.getBigDecimal(AssessScoreAbbrEnum.SONT.getCode())
                    .multiply(nodeWeightMap.get(nodeResult.getLong("flowrunode"))).divide(new BigDecimal(100),
                            6, RoundingMode.HALF_UP));
        }
        Long scoreSystemIdByForm = assessForm.getLong("scoresystem.id");
        Long perfLevelIdForm = assessForm.getLong("sumperflevel.id");
        atcs = getFormScoreInLimit(atcs, assessForm);
        String level = "";
        // The level is taken from the latest summary record of the level tasks first, then from
        // the latest record of the whole process. Only when both are empty is it computed from the
        // score by the assessment rule.
        List<Long> taskIdList = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLevelTask(ruProcId);
        if (taskIdList.size() > 0)
        {
            level = OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.queryLastRecordByTaskId(taskIdList);
        }
        if (StringUtils.isEmpty(level))
        {
            level = OBJ_SUM_AREA_RECORD_ENTITY_SERVICE.queryLastRecordByProc(ruProcId);
        }
        if (StringUtils.isEmpty(level))
        {
            level = ASSESS_RULE_DOMAIN_SERVICE.calculateLevel(assessForm, atcs);
        }
        // Score and level are copied into each stage in turn, and each source field names the
        // stage its value came from: SOAT from ATCS, SOP from SOAC, FSOP from SOP.
        actEvalObj.set(AssessScoreAbbrEnum.ATCS.getCode(), atcs);
        actEvalObj.set(AssessScoreAbbrEnum.ATCL.getCode(), level);
        actEvalObj.set(AssessScoreAbbrEnum.SOAT.getCode(), atcs);
        actEvalObj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
        actEvalObj.set("soatsource", AssessScoreAbbrEnum.ATCS.getCode());
        actEvalObj.set(AssessScoreAbbrEnum.SOAC.getCode(), atcs);
        actEvalObj.set(AssessScoreAbbrEnum.LOAC.getCode(), level);
        actEvalObj.set(AssessScoreAbbrEnum.SOP.getCode(), atcs);
        actEvalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
        actEvalObj.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());
        actEvalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), atcs);
        actEvalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
        actEvalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
        actEvalObj.set("fsopscoresystem", scoreSystemIdByForm);
        actEvalObj.set("floplevel", perfLevelIdForm);
        actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId());
        actEvalObj.set("modifytime", new Date());
        ACT_EVAL_OBJ_ENTITY_SERVICE.saveOne(actEvalObj);
    }

    /**
     * Returns at once when the flow has no nodes or tasks for these objects, without touching the
     * flags. Otherwise every listed object is flagged as in calculation before any task starts.
     * The method returns without waiting for the tasks.
     */
    public void refreshScoreOnImportInd(List<Long> actEvalObjIdList)
    {
        List<RuNodeTaskBo> ruNodeTaskBoList = FLOW_ASSIST_DOMAIN_SERVICE.getRuNodeAndTask(actEvalObjIdList);
        if (CollectionUtils.isEmpty(ruNodeTaskBoList))
        {
            return;
        }
        // 设置实例处于重新计算状态
        updateRefreshMark(actEvalObjIdList, true);
        // 多线程计算评估结果
        for (RuNodeTaskBo ruNodeTaskBo : ruNodeTaskBoList)
        {
            // Any exception from a refresh is logged and swallowed, so the flag reset below still
            // runs for this task's object.
            THREAD_POOL.execute(() -> {
                try
                {
                    refreshScore(ruNodeTaskBo);
                }
                catch (Exception exception)
                {
                    LOG.error("refreshScore error: evaObjId[{}], ruProcId[{}]",
                            ruNodeTaskBo.getEvaObj(), ruNodeTaskBo.getRuProc(), exception);
                }
                // 去除处于重新计算状态标记
                Long evaObj = ruNodeTaskBo.getEvaObj();
                updateRefreshMark(Collections.singletonList(evaObj), false);
            });

        }
    }

    /**
     * Loads all listed objects, sets their in-calculation flag to the given value, and saves them
     * as one batch.
     */
    private void updateRefreshMark(List<Long> actEvalObjIdList, boolean isInCalc)
    {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryByObjIds(actEvalObjIdList);
        for (DynamicObject obj : objs)
        {
            obj.set("isincalc", isInCalc);
        }
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(objs);
    }

    /**
     * Replays one object's calculations from its node list. Task ids of evaluate-score and
     * batch-adjust nodes are collected, evaluation records are updated first, then finished
     * scoring nodes are recalculated, and adjustment records are updated last. Only nodes with
     * task ids contribute to the lists.
     */
    private void refreshScore(RuNodeTaskBo ruNodeTaskBo)
    {
        List<RuNodeBo> ruNodeBoList = ruNodeTaskBo.getNodeBoList();
        List<Long> evalTaskIdList = new ArrayList<>();
        List<Long> adjustTaskIdList = new ArrayList<>();
        for (RuNodeBo ruNodeBo : ruNodeBoList)
        {
            Long nodeType = ruNodeBo.getNodeType();
            List<Long> ruTaskIdList = ruNodeBo.getRuTaskIdList();
            if (CollectionUtils.isNotEmpty(ruTaskIdList))
            {
                if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType))
                {
                    evalTaskIdList.addAll(ruTaskIdList);
                }
                else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType))
                {
                    adjustTaskIdList.addAll(ruTaskIdList);
                }
            }
        }

        // 如果参与了评估流程则修改评估情况
        if (evalTaskIdList.size() > 0)
        {
            LOG.info("evalTaskIdList id:{}",evalTaskIdList.toString());
            // 修改评估情况
            ACT_EVAL_OBJ_DETAIL_DOMAIN_SERVICE.updateEvalRecordEvaluation(evalTaskIdList);
        }
        // For [eval finished, eval finished, adjust], the first node gets a node-only calculation,
        // and the second gets a full process calculation because an adjust node follows it.
        for (int i = 0; i < ruNodeBoList.size(); i++)
        {
            RuNodeBo ruNodeBo = ruNodeBoList.get(i);
            Long nodeType = ruNodeBo.getNodeType();
            if (FlowRuNodeStatusEnum.FINISHED == ruNodeBo.getNodeStatus()
                    && (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)
                    || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType)))
            {
                // The index check comes first, so get(i + 1) is reached only when a next node
                // exists.
                if (i == ruNodeBoList.size() - 1
                        || NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(ruNodeBoList.get(i + 1).getNodeType()))
                {
                    calcRuProcResult(ruNodeBo.getRuNodeId(), ruNodeTaskBo.getRuProc(),
                            ruNodeTaskBo.getEvaObj());
                }
                else if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType))
                {
                    calcRuNodeResult(ruNodeBo.getRuNodeId(), ruNodeTaskBo.getEvaObj());
                }
            }
        }
        // 调整任务修改调整情况
        if (adjustTaskIdList.size() > 0)
        {
            LOG.info("adjustTaskIdList id:{}",adjustTaskIdList.toString());
            ACT_EVAL_OBJ_DETAIL_DOMAIN_SERVICE.updateEvalRecordBatchAdjust(adjustTaskIdList);
        }
    }
}

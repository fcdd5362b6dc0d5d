/*
 * Runs the result-summary step for evaluation objects. The "not summarize" action checks each
 * selected object, marks it as processed at the summary node, clears its scores and calculation
 * flags, and writes an activity record for it. It then saves the records and objects and deletes
 * their calculation items in one transaction. Other methods read the activity's settings for the
 * step from its performance workflow or assessment form: accuracy, rounding, score system, score
 * range and level names. These feed the export of to-be-summarized rows and the mapping of a score
 * to a level. The remaining methods build the to-be-summarized filter, write score-adjustment logs
 * and build maps from level sequence to level name.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerformSummaryConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

public class PerfSumResultDomainService {

    private static final Log log = LogFactory.getLog(PerfSumResultDomainService.class);

    /**
     * Entity and domain services are fetched once when the class loads and are shared by every
     * call on every instance.
     */
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService
            .getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService
            .getInstance();
    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService
            .getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService
            .getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService
            .getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService
            .getInstance();
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService
            .getInstance();

    private static final ObjsetScoreRecordDomainService OBJSET_SCORE_RECORD_DOMAIN_SERVICE = ObjsetScoreRecordDomainService.getInstance();

    private static final MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE =MpCalcItemEntityService.getInstance();

    private static final ActEvalObjManageDomainService ACT_EVALOBJ_MANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();

    /**
     * Returns whatever instance ServiceFactory supplies for this class; callers should use this
     * rather than constructing the service directly.
     */
    public static PerfSumResultDomainService getInstance() {
        return ServiceFactory.getService(PerfSumResultDomainService.class);
    }

    /**
     * 不汇总操作
     *
     * @param view 结果汇总列表视图
     * @param evaluationObjects 评估对象数组
     * @return List<String> 错误信息列表
     */
    public List<String> notSummary(IFormView view, DynamicObject[] evaluationObjects) {
        // The activity id and node index come from the list view's custom parameters. A value
        // stored under another type fails the cast with a ClassCastException before any object is
        // processed.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long activityId = (Long) formShowParameter.getCustomParam("activity");
        Integer nodeIndex = (Integer) formShowParameter.getCustomParam("nodeindex");

        // The activity is loaded with its time plan entries, which are used later to decide
        // whether the summary node is the last node.
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);

        // 初始化评估对象
        Date date = new Date();
        DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();
        long userId = UserServiceHelper.getCurrentUserId();
        // Collects one localized message per rejected object, plus a general one if saving fails.
        // An empty list returned means every passed-in object that qualified was saved.
        List<String> failMessage = new ArrayList<>(10);
        List<Long> evalIdList = new ArrayList<>(10);
        for (int index = 0; index < evaluationObjects.length; index++) {
            DynamicObject evalObj = evaluationObjects[index];
            //如果评估对象不在待绩效汇总，进行过滤
            boolean checkEvaObjNotInToBeMP = checkEvaObjNotInToBeMP(nodeIndex, evalObj);
            if (checkEvaObjNotInToBeMP) {
                failMessage.add(MessageFormat.format(
                        ResManager.loadKDString("{0} {1}: 评估对象已不在结果汇总-待汇总列表，操作失败", "PerfSumResultDomainService_0", "opmc-epa-business", new Object[0]),
                        evalObj.getString("person.name"), evalObj.getString("person.number")));
                continue;
            }

            // A null iscurperiod counts as current period; only an explicit false rejects the
            // object.
            Object iscurperiod = evalObj.get("iscurperiod");
            if (iscurperiod != null && !(boolean) iscurperiod){
                failMessage.add(MessageFormat.format(
                        ResManager.loadKDString("{0} {1}: 非本周期考核的评估对象不可“不汇总”", "PerfSumResultDomainService_1", "opmc-epa-business", new Object[0]),
                        evalObj.getString("person.name"), evalObj.getString("person.number")));
                continue;
            }

            // Marks the object as processed (MPED) at the summary node and keeps its status as in
            // progress; the node index becomes the one the view runs at.
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
            evalObj.set("nodeindex", nodeIndex);
            // 添加评估对象的活动记录
            DynamicObject recodeDy = addActivityRecord(evalObj.getInt("nodeindex"), evalObj, date,
                    userId);
            recodeDyColl.add(recodeDy);

            // 清空分数和等级
            evalObj.set(AssessScoreAbbrEnum.MPLOP.getCode(), null);
            evalObj.set(AssessScoreAbbrEnum.MPSOP.getCode(), null);
            evalObj.set("mpsopgenway", null);
            evalObj.set("ismprmodify", false);

            // 绩效运算标识清空
            evalObj.set("ismpcalc", Boolean.FALSE);
            evalObj.set("mpsopflag", null);
            evalObj.set("mpcalcerrmsg", null);
            evalObj.set("mpgroup", null);
            evalObj.set("mprsource", null);
            evalObj.set("mprealrule", null);
            // The end way is recorded as NOT_SUMMARY, which distinguishes these objects from
            // objects that were really summarized.
            evalObj.set("mpsopendway", MpSopEndWayEnum.NOT_SUMMARY.getCode());

            // 添加评估对象的基本信息
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);

            // 反写档案版本
            evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));

            // 结果汇总为最后一个节点时，考核直接完成
            DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
            // The last time plan entry decides completion. When its activity index equals the MPED
            // node id, the summary is the final node and the object finishes the assessment here.
            boolean isLastNode = ((DynamicObject)timeplanEntry.get(timeplanEntry.size() - 1)).getLong("activity.index") == AssessNodeStatusEnum.MPED.getNodeId();
            if (isLastNode){
                // On completion, the node fields set above are overwritten with null and the
                // completion time is stamped, so the object leaves every node.
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("nodestatus", null);
                evalObj.set("completetime", date);
            }
            // Only ids of objects that passed both checks are kept; they scope the
            // calculation-item deletion below.
            evalIdList.add(evalObj.getLong("id"));
        }
        // When every object was rejected, nothing is written and only the messages are returned.
        if (recodeDyColl.size() > 0) {
            // 添加流程操作记录及更新评估对象
            TXHandle txhandle = TX.required();
            // Process records, object updates and calc-item deletion share one transaction handle.
            // Any exception logs, rolls back and adds a message to failMessage.
            try {
                EvalObjUtils.saveRecordEntityColl(recodeDyColl);
                // The whole input array is passed to save, including objects skipped above, which
                // carry no changes from this loop.
                ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);

                //删除运算项参数
                QFilter mpCalcItemFilter = new QFilter("evaobj", "in", evalIdList);
                mpCalcItemFilter.and("datasource", "=", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
                MP_CALC_ITEM_ENTITY_SERVICE.deleteByFilter(new QFilter[] { mpCalcItemFilter });
            } catch (Exception e) {
                // Only the exception message is logged. The caller sees a generic failure message
                // added after any per-object messages.
                log.error("PerfSumDomainService#notSummary -- e :{}", e.getMessage());
                txhandle.markRollback();
                failMessage.add(ResManager.loadKDString("操作失败，数据未保存", "PerfSumResultDomainService_2", "opmc-epa-business", new Object[0]));
            } finally {
                // Closing the handle ends the transaction; because markRollback was called on
                // failure, the records, the object saves and the deletion are undone together.
                txhandle.close();
            }
        }
        return failMessage;
    }

    /**
     * 添加评估对象记录
     *
     * @param nodeIndex 当前节点序号
     * @param evaluationObj 评估对象
     * @param date 当前日期
     * @param userId 当前操作人id
     * @return DynamicObject 评估对象流程记录
     */
    public DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        // Builds an unsaved record; the caller is responsible for saving it, as notSummary does in
        // a batch.
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        // 当前节点
        activityRecord.set("assessnode", AssessNodeStatusEnum.TO_BE_MP.getNodeId());
        // 处理状态是指从待汇总到已汇总
        activityRecord.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        // 取不到activity.id时，改取activity字段的值
        Long activityId = evaluationObj.getLong("activity.id");
        // Objects loaded without the activity reference expanded return null or 0 for activity.id.
        // In that case the raw activity field is read instead, so the record still gets the
        // activity.
        if (activityId == null || activityId == 0){
            activityId = evaluationObj.getLong("activity");
        }
        activityRecord.set("activity", activityId);
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        return activityRecord;
    }

    /**
     * <p>
     * 校验考核对象是否在待汇总节点
     * </p>
     */
    public boolean checkEvaObjNotInToBeMP(Integer nodeIndex, DynamicObject evalObj) {
        // Returns true to mean "not eligible"; a null object is therefore rejected.
        if (evalObj == null) {
            return true;
        }
        int evaNodeIndex = evalObj.getInt("nodeindex");
        String evaNodeStatus = evalObj.getString("nodestatus");
        // A null node index is treated as the first node.
        if (nodeIndex == null) {
            nodeIndex = 1;
        }
        // 当前执行节点index<=1时，已参加的对象在待汇总
        if (nodeIndex <= 1) {
            // At node index 1 or below, a JOINED object is eligible at once. Any other status
            // falls through to the final MPED check.
            boolean isJoined = HRStringUtils.equals(evalObj.getString("assessstaus"),
                    AssessStausEnum.JOINED.getStatus());
            if (isJoined) {
                return false;
            }
        } else {
            // From node index 2 onward, only objects in progress can be eligible.
            boolean isAssessProcessing = HRStringUtils
                    .equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus());
            // 不在考核中则不在待结果汇总
            if (!isAssessProcessing) {
                return true;
            }
            // 节点序号与当前节点不一致时，需上一节点已完成评估
            if (evaNodeIndex != nodeIndex) {
                // 上一节点是否完成考核
                boolean isPreNodeCompleted = HRStringUtils.equals(evaNodeStatus, AssessNodeStatusEnum.EVALUATED.getStatus());
                return !isPreNodeCompleted;
            }
        }
        // 在当前节点是否是已处理状态,处于待汇总节点但已在结果汇总进行判断
        return HRStringUtils.equals(evaNodeStatus, AssessNodeStatusEnum.MPED.getStatus());
    }

    /**
     * <p>
     * 关联存档信息 查询评估对象
     * </p>
     */
    public DynamicObject[] queryEvalObjWithMpResultById(List<Long> evalObjectIdList) {
        // Loads the listed fields for the given ids, newest modification first. The field set is
        // the one notSummary and the logging methods read and write.
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
                " perffile.name,perffile.billno,perffile.sourcevid,perffilev.id, person.name,person.number, assessnode, nodestatus,nodeindex, assessstaus, perforg.id, assessperiod,assessyear,activity.id, creator, createtime, modifier,modifytime,  mpsop,mplop,mpsopendway,mpsopgenway,completetime,iscurperiod,ismprmodify,mpsopflag,mprsource,ismpcalc,mpcalcerrmsg,mprsource,mprealrule,mpgroup",
                new QFilter[] { idFilter }, "modifytime desc");
    }

    /**
     * 是否分数映射等级
     * @param scoreSystemId 评分体系id
     * @param sumPerfLevelId 汇总绩效等级id
     * @return true/false
     */
    public boolean isScoreMappingLeval(Long scoreSystemId,Long sumPerfLevelId){
            // A missing score system or level id means no mapping exists.
            if (scoreSystemId == null || sumPerfLevelId==null) {
                return false;
            }

            DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);

            DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
            // The first score-map entry for the given score system decides the result. The Long
            // parameter is unboxed for the comparison, so equal ids match by value.
            DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);

            if (scoreMapDy == null) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
    }

    /**
     * 根据评估活动获取评估表单
     * 
     * @param id 活动ID
     * @return DynamicObject 评估表单
     */
    public DynamicObject queryAssessFormByActivity(Long id) {
        String selectFields = "id, assessform.id, perfworkflow.id";
        QFilter filter = new QFilter("id", "=", id);
        return ACTIVITY_ENTITY_SERVICE.queryOne(selectFields, new QFilter[] { filter });
    }

    /**
     * 根据绩效工作流id查询工作流
     * 
     * @param id 绩效工作流id
     * @return DynamicObject 绩效工作流
     */
    public DynamicObject queryWorkFlowById(Long id) {
        String selectFields = "id, mplevelset, mpnumaccuracy, mpscaletype, scoresystem.id,scoresystem.maxscore,scoresystem.minscore, sumperflevel.id,ismpsopexchange,ismplevelexchange";
        QFilter filter = new QFilter("id", "=", id);
        return PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(selectFields, new QFilter[] { filter });
    }

    /**
     * 根据分数计算等级(等级结果与分数映射表的顺序一致)
     * @param sumPerfLevelId  汇总绩效等级id
     * @param scoreSystemId 评分体系id
     * @param score 分数
     * @return 等级id
     */
    public String calcLevelByScore(Long sumPerfLevelId, Long scoreSystemId, BigDecimal score) {
            // Loads the level system and picks the first score-map entry for the score system. The
            // result is "" when no entry exists for that score system or when no band matches, and
            // null when the entry's levelscoremap is "20".
            DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);

            DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
            DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);

            if (scoreMapDy == null) {
                return "";
            }

            String levelScoreMap = scoreMapDy.getString("levelscoremap");
            // With levelscoremap "20", the score is not mapped to any level, which callers see as
            // null rather than "".
            if (HRStringUtils.equals(levelScoreMap, "20")) {
                // 直接返回 null，不做映射
                return null;
            }
            DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
            // Bands are tried in entry order and the first match wins. A band's seq, minus one,
            // indexes the level entries, so band seq 2 returns the primary key of the second
            // level.
            for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
                // 根据分数的最大值和最小值判断是否为子分数等级
                BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
                String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
                String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
                BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

                // 判断最大值条件
                boolean maxCompare = true;
                // A null or zero upper bound leaves the upper side open. "10" is strict and "20"
                // is inclusive; any other operation code leaves the check true.
                if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) { // 不为空且不为 0
                    if ("10".equals(scoreMaxOperation)) {
                        // 判断 score < maxScore
                        maxCompare = maxScore.compareTo(score) > 0;
                    } else if ("20".equals(scoreMaxOperation)) {
                        // 判断 score <= maxScore
                        maxCompare = maxScore.compareTo(score) >= 0;
                    }
                }

                // 判断最小值条件
                boolean minCompare = true;
                // The lower bound follows the same rules. For example, a band with max 90 ("10")
                // and min 80 ("20") accepts 85 and 80 but rejects 90.
                if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) { // 不为空且不为 0
                    if ("10".equals(scoreMinOperation)) {
                        // 判断 score > minScore
                        minCompare = score.compareTo(minScore) > 0;
                    } else if ("20".equals(scoreMinOperation)) {
                        // 判断 score >= minScore
                        minCompare = score.compareTo(minScore) >= 0;
                    }
                }
                // 如果最大值和最小值条件都满足，则返回对应的 levelId
                if (maxCompare && minCompare) {
                    // 找到对应的绩效等级
                    DynamicObjectCollection perfLevelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
                    // seq 减一得到绩效等级的索引
                    return String.valueOf(perfLevelEntry.get(scoreLevelMap.getInt("seq") - 1).getPkValue());
                }
            }
            // No band covered the score, so an empty string signals that there is no level.
            return "";
    }

    /**
     * 根据评估活动获取结果汇总的数据处理设置（精度、取整方式、评分体系、分值范围、等级名称）
     * @param activityId 评估活动id
     * @param isQueryMaxMinScore 是否需要获取最大最小分值
     * @return 数据处理设置
     */
    public PerfSumResultSetBo getPerfSumDataDealSetByActivityId(Long activityId, Boolean isQueryMaxMinScore){
        // Returns a filled settings object. For a null or 0 id or an unknown activity, the empty
        // object is returned before the defaults at the end are applied.
        PerfSumResultSetBo perfSumResultSetBo = new PerfSumResultSetBo();
        if (activityId == null || activityId == 0) {
            return perfSumResultSetBo;
        }

        DynamicObject activityDy = queryAssessFormByActivity(activityId);
        if (Objects.isNull(activityDy)) {
            return perfSumResultSetBo;
        }

        // A null flag means the score range is not loaded.
        if (isQueryMaxMinScore == null) {
            isQueryMaxMinScore = Boolean.FALSE;
        }

        DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
        // Starting values are accuracy "2" and half-up rounding; the later check re-applies them
        // if the chosen source leaves either empty.
        String numaccuracy = "2";
        String scaletype = ScalaTypeEnum.ROUND_HALF_UP.getValue();
        Map<String, String> levelNameMap = new HashMap<>(16);
        if (perfworkflowObj != null) {
            long perfworkFlowId = perfworkflowObj.getLong("id");
            // When summary depends on the workflow, the workflow's own settings are used;
            // otherwise the activity's assessment form supplies accuracy, rounding, score system
            // and range.
            boolean isDependentSummary= ACT_EVALOBJ_MANAGE_DOMAIN_SERVICE.isDependentSummary(perfworkFlowId);
            DynamicObject perfWorkFlowDy = queryWorkFlowById(perfworkFlowId);
            String mplevelset = perfWorkFlowDy.getString("mplevelset");
            boolean ismplevelexchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
            // 1.查询分数体系
            if (isDependentSummary){
                // The workflow's score system and range are taken only when score exchange is
                // switched on; accuracy and rounding come from the workflow either way.
                boolean ismpsopexchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
                if (ismpsopexchange){
                    DynamicObject scoreSystemDy = perfWorkFlowDy.getDynamicObject("scoresystem");
                    if (scoreSystemDy != null){
                        perfSumResultSetBo.setScoreSystemId(scoreSystemDy.getLong("id"));
                        if (isQueryMaxMinScore){
                            String maxscore  = scoreSystemDy.getString("maxscore");
                            String minscore = scoreSystemDy.getString("minscore");
                            perfSumResultSetBo.setMaxScore(maxscore);
                            perfSumResultSetBo.setMinScore(minscore);
                        }
                    }
                }
                numaccuracy = perfWorkFlowDy.getString("mpnumaccuracy");
                scaletype = perfWorkFlowDy.getString("mpscaletype");
            } else {
                // On the form path, the score range is derived by getDataSetByAssessForm from the
                // form's limit setting.
                long assessFormId = activityDy.getLong("assessform.id");
                DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
                if (!Objects.isNull(assessForm)){
                    numaccuracy = assessForm.getString("numaccuracy");
                    scaletype = assessForm.getString("scaletype");
                    DynamicObject scoresystemDy = assessForm.getDynamicObject("scoresystem");
                    if (scoresystemDy != null){
                        perfSumResultSetBo.setScoreSystemId(scoresystemDy.getLong("id"));
                    }
                    if (isQueryMaxMinScore) {
                        Map<String, String>  dataSetByAssessForm = getDataSetByAssessForm(assessForm);
                        perfSumResultSetBo.setMinScore(dataSetByAssessForm.get("minscore"));
                        perfSumResultSetBo.setMaxScore(dataSetByAssessForm.get("maxscore"));
                    }
                    // 2.查询等级体系
                    if (ismplevelexchange && !HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mplevelset)){
                        // The form's level system is used only when level exchange is on and the
                        // workflow's level set is not CUSTOM. It fills the level id and a map from
                        // seq to level name, such as "1" to the first level's name.
                        DynamicObject sumperflevelDy = assessForm.getDynamicObject("sumperflevel");
                        if(sumperflevelDy != null){
                            long sumPerfLevelId = sumperflevelDy.getLong("id");
                            perfSumResultSetBo.setPerfLevelId(sumPerfLevelId);
                            DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
                            DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
                            if (!CollectionUtils.isEmpty(entryentity)) {
                                for (DynamicObject en : entryentity) {
                                    levelNameMap.put(en.getString("seq"), en.getString("levelname"));
                                }
                            }
                        }
                    }
                }
            }

            // The complementary case: the workflow's level system applies when summary is
            // dependent or the level set is CUSTOM, with level exchange on. Between this block and
            // the form block, at most one level source is used.
            if ((isDependentSummary || HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mplevelset)) && ismplevelexchange){
                DynamicObject sumperflevelDy = perfWorkFlowDy.getDynamicObject("sumperflevel");
                if(sumperflevelDy != null){
                    long sumPerfLevelId = sumperflevelDy.getLong("id");
                    perfSumResultSetBo.setPerfLevelId(sumPerfLevelId);
                    DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
                    DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (DynamicObject en : entryentity) {
                            levelNameMap.put(en.getString("seq"), en.getString("levelname"));
                        }
                    }
                }
            }
            // These setters run only when the activity has a workflow.
            perfSumResultSetBo.setNumAccuracy(numaccuracy);
            perfSumResultSetBo.setScaleType(scaletype);
            perfSumResultSetBo.setLevelNameMap(levelNameMap);
        }
        // Empty accuracy or rounding, from a missing workflow or blank settings, falls back to "2"
        // and half-up.
        if (HRStringUtils.isEmpty(perfSumResultSetBo.getNumAccuracy())){
            perfSumResultSetBo.setNumAccuracy("2");
        }
        if (HRStringUtils.isEmpty(perfSumResultSetBo.getScaleType())){
            perfSumResultSetBo.setScaleType(ScalaTypeEnum.ROUND_HALF_UP.getValue());
        }
        return perfSumResultSetBo;
    }
    private Map<String,String> getDataSetByAssessForm(DynamicObject assessForm){
        // Both bounds start at "0", so a form without a limit setting or score system reports a 0
        // to 0 range. The accuracy and rounding entries are included as well.
        Map<String,String> result = new HashMap<>(16);
        String numaccuracy = assessForm.getString("numaccuracy");
        String scaletype = assessForm.getString("scaletype");
        result.put("numaccuracy", numaccuracy);
        result.put("scaletype", scaletype);
        result.put("maxscore","0");
        result.put("minscore","0");
        // 评分体系  前置判断
        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String evaSumLimit = assessForm.getString("evasumlimit");
        if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)){
            return result;
        }
        // 指定区间时取指定值，否则按评分体系的最大最小分值
        String limitmaxscore = assessForm.getString("limitmaxscore");
        String limitminscore = assessForm.getString("limitminscore");
        // Any limit setting other than empty or SUM_LIMIT is handled here. APPOINT_SUM_LIMIT uses
        // the form's own limits, NOT_LIMIT is handled below, and any other value keeps "0" to "0".
        if (!HRStringUtils.isEmpty(evaSumLimit) && !HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
            // 指定范围
            if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
                result.put("maxscore", limitmaxscore);
                result.put("minscore", limitminscore);
                return result;
            }

            if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
                DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");

                // Only area entries whose area type is the plus/minus area are kept, and the first
                // one's configuration is used.
                List<DynamicObject> plusMinusList = areaEntry.stream()
                        .filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getDynamicObject("areareg").getPkValue()))
                        .collect(Collectors.toList());
                // 加减分
                if (CollectionUtils.isNotEmpty(plusMinusList)) {
                    Long areaConf = plusMinusList.get(0).getLong("areaconf");
                    DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConf);
                    // 评分体系分值加上加减分上下限
                    BigDecimal maxScore = scoresystem.getBigDecimal("maxscore").add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                    BigDecimal minScore = scoresystem.getBigDecimal("minscore").add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                    result.put("maxscore", maxScore.toString());
                    result.put("minscore", minScore.toString());
                }else {
                    // 评分体系
                    result.put("maxscore", scoresystem.getString("maxscore"));
                    result.put("minscore", scoresystem.getString("minscore"));
                }
            }
            return result;
        }

        // An empty limit setting or SUM_LIMIT takes the score system's own range.
        result.put("maxscore", scoresystem.getString("maxscore"));
        result.put("minscore", scoresystem.getString("minscore"));
        return result;
    }

    /**
     * 待汇总数据按导入模板导出时，按活动设置处理分数的精度和取整方式，并将等级序号转换为等级名称
     *
     * @param args 导出写数据前事件参数
     * @param tplDataRows 模板行数据
     */
    public void assembleMpResultExport(BeforeWriteDataEventArgs args,
                                       List<Map<Integer, Map<String, Object>>> tplDataRows) {
        // 参数为空时，不处理数据
        String extParams = args.getExtParams();
        // Rows are left untouched unless export parameters are present.
        if (HRStringUtils.isEmpty(extParams)) {
            return;
        }
        // 仅处理从待汇总导入模板导出的数据
        @SuppressWarnings("unchecked")
        Map<String, String> customParams = SerializationUtils.fromJsonString(extParams, Map.class);
        Object activityId = customParams.get("activityId");
        Object exportSource = customParams.get("exportSource");
        // Only exports whose exportSource is the to-be-summarized import template id are
        // processed; a missing source becomes "null" through String.valueOf and is ignored.
        if ((activityId == null && exportSource == null)
                || !HRStringUtils.equals("epa_tobeperfsum_export_from_impttpl_hr", String.valueOf(exportSource))) {
            return;
        }
        // The activity id must arrive as a numeric string in the JSON parameters.
        Long activityL = Long.valueOf((String)activityId);

        // 获取活动的数字精度和取整类型
        PerfSumResultSetBo perfSumResultSetBo = getPerfSumDataDealSetByActivityId(activityL, false);

        // 处理等级数据
        Map<String, String> levelNameMap = perfSumResultSetBo.getLevelNameMap();
        // Each template row maps a column index to a cell holding "key" and "val". Empty values
        // are left as they are.
        for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
            for (Map.Entry<Integer, Map<String, Object>> integerMapEntry : tplDataRow.entrySet()) {
                Map<String, Object> map = integerMapEntry.getValue();
                String key = (String)map.get("key");
                Object val = map.get("val");
                if (val == null || HRStringUtils.isEmpty(val.toString())) {
                    continue;
                }
                if (HRStringUtils.equals(key, "mpsop")) {
                    // The score is rescaled with the activity's accuracy and rounding. For
                    // example, "85.456" with accuracy "2" and half-up becomes "85.46".
                    BigDecimal mpsop = new BigDecimal(val.toString());
                    // 按活动设置的精度和取整方式处理分数
                    mpsop = mpsop.setScale(Integer.parseInt(perfSumResultSetBo.getNumAccuracy()),
                        ScalaTypeEnum.get(perfSumResultSetBo.getScaleType()).getType());
                    map.put("val", mpsop.toString());
                    // 去掉数字标识，按处理后的文本导出
                    map.remove("isNumber");
                }else if (HRStringUtils.equals(key, "mplop")) {
                    // 等级序号转换为等级名称
                    String mplop = val.toString();
                    // The level value is read as a seq. An unknown seq, or an activity without a
                    // level system, leaves the original value in the cell.
                    String levelName = levelNameMap.get(mplop);
                    if (HRStringUtils.isNotEmpty(levelName)) {
                        map.put("val", levelName);
                    }
                }
            }
        }
    }

    /**
     * 获取评估对象
     *
     * @param evaObjIdList 评估对象Id集合
     * @return DynamicObject[] 评估对象分录
     */
    public DynamicObject[] queryToBePerfSumObj(Long activityId, Integer nodeIndex, List<Long> evaObjIdList) {
        QFilter toBePerfSumCommonFilter = getToBePerfSumCommonFilter(nodeIndex);
        // Restricts the results to the given activity, to the given object ids and to objects
        // that pass the to-be-summarized filter.
        QFilter filter = new QFilter("activity", "=", activityId);
        // A null id list means every object of the activity that passes the filter is returned; an
        // empty list matches none.
        if (evaObjIdList != null) {
            filter.and(new QFilter("id", "in", evaObjIdList));
        }
        // Loads the archive, score, audit and activity fields needed to show or export
        // to-be-summarized objects.
        String selectProperties = "perffile.billno,perffile.name,perffile.number,perffile.sourcevid,perffilev.id, mpsop,mplop,mpsopendway,mpsopgenway,creator,createtime, modifier,modifytime,activity.number,activity.name,affiliateadminorg.name";
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.query(selectProperties,
                new QFilter[] { filter.and(toBePerfSumCommonFilter) });

    }

    /**
     * 获取在当前待汇总节点处理的评估对象
     *
     * @param nodeIndex 当前节点序号
     * @return QFilter 在当前待汇总节点的过滤条件
     */
    public QFilter getToBePerfSumCommonFilter(Integer nodeIndex) {
        // 当前节点是否是已处理状态
        QFilter filter2 = new QFilter("nodeindex", "=", nodeIndex).and("nodestatus", "!=",
                AssessNodeStatusEnum.MPED.getStatus());
        // The result is (the entry condition) OR (already at this node but not yet MPED). The
        // entry condition is JOINED for node index 1 or below, and otherwise EVALUATED at the
        // previous index. For node 3 this gives (nodeindex 2 and EVALUATED) or (nodeindex 3 and
        // not MPED).
        QFilter filter1 = null;
        // 当前节是否是index<=1的已参加
        if (nodeIndex <= 1) {
            filter1 = new QFilter("assessstaus", "=", AssessStausEnum.JOINED.getStatus());
        } else {
            // 或者是否是上一节点且已处理完成
            filter1 = new QFilter("nodeindex", "=", nodeIndex - 1).and("nodestatus", "=",
                    AssessNodeStatusEnum.EVALUATED.getStatus());
        }
        // 或查询
        return filter1.or(filter2);
    }

    /**
     * 更新评估对象的结果生成方式
     *
     * @param evaObjIdList 评估对象Id集合
     * @param mpSopGenWayEnum 结果生成方式
     * @return Object[] 更新结果
     */
    public Object[] updateEvaObjMpResultStatus(List<Long> evaObjIdList, MpSopGenWayEnum mpSopGenWayEnum) {
        // Only the fields needed for the update are loaded, so the save writes just the generation
        // way on each matching object.
        DynamicObject[] evaObjArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("mpsopgenway,modifier,modifytime",
                new QFilter[] { new QFilter("id", "in", evaObjIdList) });
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (DynamicObject evaObjDy : evaObjArr) {
            evaObjDy.set("mpsopgenway", mpSopGenWayEnum.getCode());
            dynamicObjects.add(evaObjDy);
        }
        // Returns the result of the entity service's save for the updated objects.
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.save(dynamicObjects);
    }

    /**
     * 添加调分日志
     *
     * @param evals 调整对象队列
     * @param reasonMap 评估对象id与调整原因的映射
     * @param calcWay 调整方式
     */
    public Object[] addMpResultModifyLog(DynamicObjectCollection evals, Map<Long,Object> reasonMap, MpSopGenWayEnum calcWay) {
        // An empty or null collection writes nothing and returns an empty array.
        if (CollectionUtils.isEmpty(evals)) {
            return new Object[0];
        }

        if(calcWay == null){
            // A missing generation way is logged as a result modification.
            calcWay = MpSopGenWayEnum.RESULT_MODIFY;
        }
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        // Every log entry is attached to the MPED node, whatever node the object is on.
        Long assessNodeId = AssessNodeStatusEnum.MPED.getNodeId();
        for (DynamicObject eval : evals) {
            DynamicObject dy = OBJSET_SCORE_RECORD_DOMAIN_SERVICE.generateEmptyDynamicObject();
            // Each object must carry id, activity.id, perforg.id, assessyear, assessperiod and the
            // score and level fields, or the entry is written with empty values.
            dy.set("actevalobj", eval.getLong("id"));
            dy.set("activity", eval.get("activity.id"));
            dy.set("perforg", eval.get("perforg.id"));
            dy.set("assessyear", eval.getLong("assessyear"));
            dy.set("assessperiod", eval.getString("assessperiod"));
            dy.set("assessnode", assessNodeId);
            // A missing score is logged as zero and a missing level as an empty string.
            dy.set("score", null == eval.getBigDecimal(AssessScoreAbbrEnum.MPSOP.getCode())
                    ? BigDecimal.ZERO : eval.getBigDecimal(AssessScoreAbbrEnum.MPSOP.getCode()));
            dy.set("level",
                    HRStringUtils.isEmpty(eval.getString(AssessScoreAbbrEnum.MPLOP.getCode())) ? ""
                            : eval.getString(AssessScoreAbbrEnum.MPLOP.getCode()));
            // 变更类型为手工输入
            dy.set("changetype", EvalfinishtypeEnum.HANDWORK_INPUT.getType());
            dy.set("generateway", calcWay.getCode());
            // A reason is written only when the map has one for this object's id.
            if(reasonMap!=null){
                Object reason = reasonMap.get(eval.getLong("id"));
                if(null != reason){
                    dy.set("reason", reason);
                }
            }
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            dy.set("creator", userId);
            dy.set("createtime", date);
            dyColl.add(dy);
        }
        // All entries are saved in one call, and its result is returned.
        return OBJSET_SCORE_RECORD_DOMAIN_SERVICE.save(dyColl);
    }

    /**
     * Accepts a score only when it lies inclusively between the summary constants' minimum and
     * maximum; null is rejected.
     */
    public boolean validMpSop(BigDecimal sop) {
        if (sop == null) {
            return false;
        }
        if (sop.compareTo(PerformSummaryConstants.MIN_SCORE_BIG) >= 0
                && sop.compareTo(PerformSummaryConstants.MAX_SCORE_BIG) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * 根据评估对象ID获取等级名称map
     * @param evaObj 评估对象ID
     * @return 等级seq-》name 映射
     */
    public Map<String,String> getLevelSeq2NameMapByEvaObjId(Long evaObj){
        Map<String,String> result = new HashMap<>(16);
        // A null or 0 id yields an empty map without querying.
        if (evaObj == null || evaObj == 0){
            return result;
        }
        QFilter activityFilter = new QFilter("evaobj.id", "=", evaObj);
        return getLevelSeq2NameMapByFilter(result, activityFilter);
    }

    /**
     * 根据运算项过滤条件 获取等级map
     * @param result 无等级体系时返回的结果
     * @param activityFilter 运算项过滤条件
     * @return 等级seq-》name 映射
     */
    private Map<String, String> getLevelSeq2NameMapByFilter(Map<String, String> result, QFilter activityFilter) {
        // Reads the level system linked to each calculation item that matches the filter.
        DynamicObject[] calcItemColl = MP_CALC_ITEM_ENTITY_SERVICE.query("perfleve.id", new QFilter[]{activityFilter});
        //先获取等级体系信息 再获取等级名称与key
        Set<Long> perfLevelIdSet = new HashSet<>(16);
        for (DynamicObject calcItemDy:calcItemColl){
            DynamicObject perfLevelDy = calcItemDy.getDynamicObject("perfleve");
            if (perfLevelDy != null){
                perfLevelIdSet.add(perfLevelDy.getLong("id"));
            }
        }
        // When no calculation item references a level system, the map passed in by the caller,
        // which is empty, is returned.
        if (CollectionUtils.isNotEmpty(perfLevelIdSet)){
            result = getLevelSeq2NameMap(perfLevelIdSet);
        }
        return result;
    }

    /**
     * 根据活动ID获取 等级名称map
     * @param activityId 活动ID
     * @return 等级seq-》name 映射
     */
    public Map<String,String> getLevelSeq2NameMapByActivityId(Long activityId){
        // A null or 0 activity id yields an empty map; otherwise all calculation items whose
        // objects belong to the activity are used.
        Map<String,String> result = new HashMap<>(16);
        if (activityId == null || activityId == 0){
            return result;
        }
        QFilter activityFilter = new QFilter("evaobj.activity.id", "=", activityId);
        return getLevelSeq2NameMapByFilter(result, activityFilter);
    }

    /**
     * 根据绩效等级ID集合 返回等级seq-》name 映射关系
     * @param perfLevelIdList 绩效等级ID集合
     * @return 等级seq-》name 映射 key val
     */
    public Map<String,String> getLevelSeq2NameMap(Set<Long> perfLevelIdList){
        Map<String,String> result = new HashMap<>(16);
        // An empty id set returns an empty map without querying.
        if (CollectionUtils.isEmpty(perfLevelIdList)){
            return result;
        }
        QFilter qFilter = new QFilter("id", "in", perfLevelIdList);
        DynamicObject[] query = PERF_LEVEL_ENTITY.query("id,entryentity.seq,entryentity.levelname", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy:entryentity){
                // key为等级体系id_等级seq，val为等级名称
                result.put(id+"_"+entryDy.getInt("seq"), entryDy.getString("levelname"));
            }
        }
        return result;
    }

}

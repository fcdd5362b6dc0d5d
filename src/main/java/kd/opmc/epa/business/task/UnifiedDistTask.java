/*
 * Runs a unified dispatch as a scheduled task over a batch of evaluation objects whose ids arrive
 * in the "evalObjectIds" parameter. validateBeforeStart first checks each object's activity
 * status, start status and weight or score totals, and builds an Excel error report for the ones
 * that fail. Objects that pass are marked with start status "20" while they are processed, then
 * "10" when done. In between they are moved to the target-formulation node, given new evaluation
 * workflow instances and saved, with cross indicators, imported score data and activity records
 * written afterwards. A single resultMap carries the progress counters and the final outcome back
 * through feedbackProgress and feedbackCustomdata.
 */
package kd.opmc.epa.business.task;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * @description 统一派发定时任务
 */
@SuppressWarnings("all")
public class UnifiedDistTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(UnifiedDistTask.class);
    /**
     * Domain and application services are fetched once as static singletons and shared by every
     * run of this task.
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
    private static final ExecuteSchemeDomainService EXECUTE_SCHEME_DOMAIN_SERVICE = ExecuteSchemeDomainService.getInstance();
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();

    /**
     * Key in resultMap for the overall outcome: "0" when every object passed, "1" for a partial
     * pass, "2" when none passed.
     */
    private static final String ISSUCCESS = "issuccess";
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    /**
     * Only delegates to the base class; both loops report progress through this method.
     */
    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);

    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // 获取ID并且批量
        List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
        // The ids are read from params without a null check; objects are loaded in one batch
        // query.
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(evalObjectIds);
        // With no objects found, the task returns early and never calls feedbackCustomdata, so no
        // result is reported.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }

        // The validation counters (val*) and the start counters (start*) both start from the full
        // object count; the loops later raise the *DealNum values from 0 up to their totals.
        int allSize = evalObjs.length;
        HashMap<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("valTotalNum", allSize);
        resultMap.put("valDealNum", 0);
        resultMap.put("startTotalNum", allSize);
        resultMap.put("startDealNum", 0);

        //获取对应的绩效方案和工作流程设置方式
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        // The scheme, workflow setting mode and default flows come only from the first object's
        // activity and are applied to every object in the batch, so the batch is expected to share
        // one activity.
        DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
        String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "4");
        DynamicObjectCollection flowEntryColl = EVALUATION_OBJECT_DOMAIN_SERVICE.getPerfWorkFlowEntryColl(activityDy);
        // The evaluator flow id is taken from this map under key "2". If that key is absent it is
        // null, and null is then passed into every built FlowRuProcBo and written to each object's
        // evalflow.
        Map<String, Long> defaultWorkFlow = EVALUATION_OBJECT_DOMAIN_SERVICE.getDefaultWorkFlowMap(flowEntryColl);
        //评估工作流程
        Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

        // 【校验数据A】
        List<String> failMessage = new ArrayList<>(16);

        long validateTime = System.currentTimeMillis();
        log.info("UnifiedDistTask validate start: {}", validateTime);
        // Returns the objects that passed plus the URL of the error report, or a null URL when
        // nothing failed or the export threw.
        Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart(evalObjs, failMessage, resultMap);
        List<DynamicObject> evalObjPassList = checkResult.item1;
        String exporturl = checkResult.item2;
        // Elapsed time is divided as a long, so it is logged in whole seconds, rounded down.
        log.info("UnifiedDistTask validate end: {} s", (System.currentTimeMillis() - validateTime) / 1000);

        // 批量 查询所有【指标评估对象】，设置到开始状态 启动中
        List<Long> passIds = evalObjPassList.stream().map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        // Runs before the main loop. updateEvalObjStartStatus re-queries these ids, so the status
        // is saved on fresh copies and the in-memory objects in evalObjPassList keep their old
        // startstatus.
        updateEvalObjStartStatus(passIds, "20");

        // 【循环数据B】
        int successSize = evalObjPassList.size();
        // 进入下一节点
        int nodeIndex = (int) params.get("nodeindex");
        // One timestamp and one user id are shared by every object update and activity record in
        // this run.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        // B 【指标评估对象】对象集合 用于写入交叉指标
        List<DynamicObject> objectList = new ArrayList<>(10);
        // 定义进度条信息
        String desc = ResManager.loadKDString("统一派发启动中...", "UnifiedDistTask_0", "opmc-pbs-business", new Object[0]);

        long startTime = System.currentTimeMillis();
        log.info("UnifiedDistTask start: {}", startTime);

        // Process descriptors are collected here and created in a single batch after the loop.
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
        for (int i = 0; i < evalObjPassList.size(); i++) {
            DynamicObject evalObj = evalObjPassList.get(i);
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, schemeDy, settingMode, evaluatorWorkFlowId);
            evalFlowRuProcBoList.add(flowRuProcBo);

            // 获取【指标评估对象】更新节点信息 目标制定中
            updateEvalObj(nodeIndex, date, userId, evalObj);

            // 获取【绩效活动对象记录】
            activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));

            // Percentage of objects processed; (i + 1) is divided by a double, so no integer
            // truncation happens before the cast. With 4 objects, i = 0 gives 25.0 and i = 3 gives
            // 100.0.
            double process = ((i + 1) / (evalObjPassList.size() * 0.01));
            resultMap.put("startDealNum", i + 1);
            this.feedbackProgress((int) process, desc, resultMap);
            objectList.add(evalObj);
        }

        //新增评估单据流程记录
        if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {
            // The old flow instances are identified by each passing object's current evalflowins
            // and deleted before new ones are created.
            List<Long> evalObjectIdList = evalObjPassList.stream().map(object -> object.getLong("evalflowins.id")).collect(Collectors.toList());
            FLOW_RUSECOND_DOMAIN_SERVICE.deleteRunProc(evalObjectIdList);
            // The returned map is looked up by evaluation object id below; an object with no entry
            // gets a null evalflowins.
            CommonResultBo evaResultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
            Map<Long, Long> evaResMap = evaResultBo.getResultMap();
            // Only the objects that passed get the new flow; a failed one keeps what it had.
            evalObjPassList.forEach(evalObj -> {
                evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
                evalObj.set("evalflow", evaluatorWorkFlowId);
            });
        }

        // 保存【指标评估对象】
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(evalObjs);
        // 批量 查询所有【指标评估对象】，设置到开始状态 启动完成
        updateEvalObjStartStatus(passIds, "10");

        // Logs the main phase's duration in whole seconds. The save just above covers every loaded
        // object, but only the passing ones were changed in memory.
        log.info("UnifiedDistTask end: {} s", (System.currentTimeMillis() - startTime) / 1000);
        // C 写入交叉指标
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveObjCrossIndicator(objectList.toArray(new DynamicObject[0]));

        // D 引入关联指标 写入评分数据
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveImportScoreInd(objectList.toArray(new DynamicObject[0]));

        // Activity records exist only for passing objects, so the save is skipped when none
        // passed.
        if (successSize > 0) {
            // 保存绩效活动对象记录
            ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
        }

        // Arguments are total, passed and failed; for example, 10 objects with 7 passing gives 10,
        // 7 and 3.
        String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，统一派发成功{1}条，失败{2}条",
                "UnifiedDistTask_1", "opmc-epa-business", new Object[0]), allSize, successSize, allSize - successSize);
        // The failure reasons are joined one per line, in the order the objects were validated.
        Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
        resultMap.put("data", message);
        resultMap.put(ISSUCCESS, "0");
        // The download URL is only added when every object failed. A partial failure still
        // generates a report, but its URL is not returned.
        if (successSize == 0) {
            resultMap.put("downloadurl", exporturl);
            resultMap.put(ISSUCCESS, "2");
        } else if (successSize != allSize) {
            resultMap.put(ISSUCCESS, "1");
        }
        // Tags the custom data so the receiver can tell it comes from the unified dispatch
        // operation.
        resultMap.put("opKey", "unifieddist");
        this.feedbackCustomdata(resultMap);
    }

    //方法：批量修改评估对象的启动状态
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        // Loads the objects again through the status query, sets startstatus on each copy and
        // saves them in one batch.
        DynamicObject[] startingObj = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> {
            evalObj.set("startstatus", status);
        });
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(startingObj);
    }

    /**
     * Changes the object only in memory; the change is persisted when execute later saves the
     * whole evalObjs array.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{},evalflowins:{}----------", AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId(), nodeIndex, AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        // Clears any previous formulation flow reference on the object.
        evaluationObj.set("formulateflow", null);
    }

    /**
     * Builds an unsaved activity record for one object. execute collects these and saves them
     * together after the evaluation objects.
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        // 新增绩效活动对象记录表
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        // endtime, createtime and modifytime all get the same timestamp from execute.
        activityRecord.set("endtime", date);
        // The start type is the literal "20" for every record this task creates.
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }

    /**
     * Person, year, period, activity and position relation come from the evaluation object, while
     * the performance org and admin org come from the scheme. The setting mode and flow id are the
     * same for the whole batch.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, DynamicObject schemeDy, String settingMode, Long evaluatorWorkFlowId) {
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");

        return FlowRuProcBo.builder().flowVid(evaluatorWorkFlowId)
                .person(person).perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId).assessYear(assessYear)
                .assessPeriod(assessPeriod).actEvalObjId(actEvalObjId)
                .activityId(activityId).empPosRelId(empPosRelId)
                .settingMode(settingMode).workflowType("2").build();
    }

    private Tuple<List<DynamicObject>, String> validateBeforeStart(DynamicObject[] evalObjs, List<String> failMessage,
                                                                   HashMap<String, Object> resultMap) {
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        // When the assess form or its scorecalcway is missing, assFormat stays "" and every object
        // goes through the score branch below rather than the weighting branch.
        String assFormat = "";
        DynamicObject assessDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessFormByActivityId(activityDy.getLong("id"));
        if (assessDy != null && assessDy.getString("scorecalcway") != null) {
            assFormat = assessDy.getString("scorecalcway");
        }
        DynamicObject scoreSystemDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryScoreSystemByActId(activityDy.getLong("id"));
        // The scoring system's maximum score is the lower bound in the score branch.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // The area instances found here feed the three aggregate maps below, so all totals are
        // computed in batch before the loop.
        Map<Long, DynamicObject> areaInstanceMap = APP_SERVICE.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));

        //求和各设计区域合计权重
        log.info(MessageFormat.format("getNormalAreaSumMap====beforeQueryContent:{0}", System.currentTimeMillis()));

        // The weighting format sums the "weight" field; any other format sums "indctrscore".
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        Map<Long, BigDecimal> sumScoreMap = APP_SERVICE.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);
        Map<Long, BigDecimal> ObjAreaSumWeightMap = APP_SERVICE.getNormalAreaWeightSumMap(evalObjs, areaInstanceMap);

        log.info(MessageFormat.format("getNormalAreaSumMap====afterQueryContent:{0}", System.currentTimeMillis()));
        //各设计区域合计权重不等于区域权重
        log.info(MessageFormat.format("getAreaSumNotEqMap====beforeQueryContent:{0}", System.currentTimeMillis()));
        // A non-empty entry for an object id marks an area whose indicator total differs from its
        // area value; the loop treats any such entry as a failure.
        Map<Long, Long> areaSumScoreMap = APP_SERVICE.getAreaSumNotEqMap(evalObjs, areaInstanceMap, assFormat);
        log.info(MessageFormat.format("getAreaSumNotEqMap====afterQueryContent:{0}", System.currentTimeMillis()));

        log.info(MessageFormat.format("====beforeForeach:{0}", System.currentTimeMillis()));
        String desc = ResManager.loadKDString("统一派发校验中...", "UnifiedDistTask_2", "opmc-pbs-business", new Object[0]);
        List<DynamicObject> evalObjPassList = new ArrayList<>(10);
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        // The checks run in a fixed order, and the first failing one records its reason and moves
        // on with continue, so each failing object gets exactly one message and one report row.
        for (int i = 0; i < evalObjs.length; i++) {
            // Same percentage formula as the start loop, reported under valDealNum.
            double process = ((i + 1) / (evalObjs.length * 0.01));
            resultMap.put("valDealNum", i + 1);
            this.feedbackProgress((int) process, desc, resultMap);
            DynamicObject evalObj = evalObjs[i];
            String personDesc = evalObj.getString("person.name") + " " + evalObj.getString("person.number") + ": ";
            // Only objects whose assessstaus equals the JOINED status can be dispatched.
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}制定对象当前活动状态已不在“待制定”，不能统一派发。",
                        "UnifiedDistTask_3", "opmc-epa-business", new Object[]{personDesc});
                failMessage.add(reason);
                genData2Excel(exportDataList, evalObj, reason);
                continue;
            }
            String startStatus = evalObj.getString("startstatus");
            // An object already at start status "20" is rejected, including one left at that
            // status by an earlier run.
            if (HRStringUtils.equals(startStatus, "20")) {
                String reason = ResManager.loadKDString("{0}制定对象的统一派发任务已完成。", "UnifiedDistTask_4", "opmc-epa-business", new Object[]{personDesc});
                failMessage.add(reason);
                genData2Excel(exportDataList, evalObj, reason);
                continue;
            }
            long evalObjId = evalObj.getLong("id");
            if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
                // A missing sum counts as 0, so an object with no weighted indicators fails the
                // exact-100 check below.
                BigDecimal sumWeightScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);
                BigDecimal areaWeightSum = ObjAreaSumWeightMap.get(evalObjId);
                String evaSumLimit = assessDy.getString("evasumlimit");
                // Under the ratio limit, the area weight total must lie between 100 and
                // limitmaxratio inclusive. With a limit of 120, a total of 110 passes and 95
                // fails; with no limit set, the default of 100 means only exactly 100 passes.
                if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                    BigDecimal limitMaxRatioBD = new BigDecimal(100);
                    BigDecimal HundredRatioBD = new BigDecimal(100);
                    if (assessDy.getBigDecimal("limitmaxratio") != null) {
                        limitMaxRatioBD = assessDy.getBigDecimal("limitmaxratio");
                    }
                    // numaccuracy only sets the decimal places of the limit shown in the message.
                    // A missing or non-numeric value falls back to 0, so 120.456 is shown as 120.
                    int numaccuracy = 0;
                    try {
                        numaccuracy = Integer.parseInt(assessDy.getString("numaccuracy"));
                    } catch (Exception e) {
                    }
                    if (areaWeightSum.compareTo(HundredRatioBD) < 0 || areaWeightSum.compareTo(limitMaxRatioBD) > 0) {
                        String reason = ResManager.loadKDString("%1$s“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：%2$s%，大于等于100%。",
                                "UnifiedDistTask_14", "opmc-epa-business", new Object[]{personDesc, limitMaxRatioBD.setScale(numaccuracy, RoundingMode.HALF_UP)});
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                } else {
                    // compareTo ignores scale, so 100.00 counts as equal to 100; anything above or
                    // below 100 fails.
                    if (sumWeightScore.compareTo(new BigDecimal(100)) != 0) {
                        String reason = ResManager.loadKDString("{0}指标合计权重需=100%。", "UnifiedDistTask_5", "opmc-epa-business", new Object[]{personDesc});
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                }
                // Checked only after the total passes, so an object that fails here has a correct
                // total but at least one mismatched area.
                if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}指标合计权重需=区域权重。", "UnifiedDistTask_6", "opmc-epa-business", new Object[]{personDesc});
                    failMessage.add(reason);
                    genData2Excel(exportDataList, evalObj, reason);
                    continue;
                }
            } else {
                BigDecimal sumIndctrScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);
                // Only a total below the maximum fails; a total equal to or above it passes this
                // check. With a maximum of 100, a total of 90 fails and 100 passes.
                if (sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
                    String reason = ResManager.loadKDString("{0}区域合计分值需=基准最高分。", "UnifiedDistTask_7", "opmc-epa-business", new Object[]{personDesc});
                    failMessage.add(reason);
                    genData2Excel(exportDataList, evalObj, reason);
                    continue;
                }
                if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}指标合计分值需=区域分值。", "UnifiedDistTask_8", "opmc-epa-business", new Object[]{personDesc});
                    failMessage.add(reason);
                    genData2Excel(exportDataList, evalObj, reason);
                    continue;
                }
            }
            // Reached only when every check for the object's format passed.
            evalObjPassList.add(evalObj);
        }
        String exportUrl = null;
        // The report is built only when at least one object failed; an IOException is logged and
        // leaves the URL null.
        if (exportDataList.size() > 0) {
            // The file name carries the current time to the second, for example a suffix like
            // yyyyMMddHHmmss.
            String excelName = ResManager.loadKDString("统一派发校验_错误报告_{0}", "UnifiedDistTask_9", "opmc-epa-formplugin",
                    new Object[]{HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss")});
            List<HRExportHeadObject> headDataList = getExportHead();
            try {
                exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
            } catch (IOException e) {
                log.error(e);
            }
        }
        Tuple<List<DynamicObject>, String> result = Tuple.create(evalObjPassList, exportUrl);

        return result;
    }

    /**
     * The map keys must match the column keys from getExportHead, or the values will not land
     * under their headers.
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj, String reason) {
        Map<String, Object> exportData = new HashMap<>(16);
        exportData.put("perffilenumber", evalObj.get("perffile.number"));
        exportData.put("name", evalObj.get("person.name"));
        exportData.put("number", evalObj.get("person.number"));
        exportData.put("reason", reason);
        exportDataList.add(exportData);
    }

    /**
     * Defines four report columns in order: performance file number, name, employee number and
     * reason, keyed as genData2Excel fills them.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码", "UnifiedDistTask_10", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "UnifiedDistTask_11", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "UnifiedDistTask_12", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "UnifiedDistTask_13", "opmc-epa-formplugin", new Object[0])));

        return headDataList;
    }
}

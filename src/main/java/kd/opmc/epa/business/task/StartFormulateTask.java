/*
 * Runs as a scheduled background task that takes a list of evaluation object ids, checks each
 * object against status, flow, handler and weight or score rules, and starts indicator formulation
 * flows for the objects that pass. execute loads the objects and calls validateBeforeStart, which
 * splits them into passed objects and an optional error-report Excel URL. For each passed object
 * execute then builds a flow start request, field changes and an activity record. It publishes the
 * requests in batches, saves the objects and records, and reports counts, failure reasons and an
 * outcome code through resultMap. All objects are read through the first object's activity, so the
 * ids are expected to share one activity.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;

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
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Background task that validates evaluation objects and starts their indicator formulation flows.
 */
public class StartFormulateTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(StartFormulateTask.class);
    /**
     * Shared singleton services, fetched once when the class loads and used by every run of the
     * task.
     */
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final ExecuteSchemeDomainService EXECUTE_SCHEME_DOMAIN_SERVICE = ExecuteSchemeDomainService.getInstance();
    private static final BatchFlowTaskService BATCH_FLOW_TASK_SERVICE = BatchFlowTaskService.getInstance();
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    /**
     * Key in resultMap for the final outcome code, which execute sets to "0", "1" or "2" at its
     * end.
     */
    private static final String ISSUCCESS = "issuccess";

    /**
     * Delegates unchanged to the base class. The validation loop and the start loop each call it
     * once per object, passing the shared resultMap as custom data.
     */
    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Requires "evalObjectIds" to hold a list of Long ids. An empty query result ends the task
        // without any progress or result feedback.
        List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(evalObjectIds);
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }
        // allSize counts every loaded object and feeds the summary counts. Both phase totals start
        // at it, while the processed counters start at 0 and are advanced by their loops.
        int allSize = evalObjs.length;
        HashMap<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("valTotalNum", allSize);
        resultMap.put("valDealNum", 0);
        resultMap.put("startTotalNum", allSize);
        resultMap.put("startDealNum", 0);

        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        // The handler setting mode comes from the first object's activity workflow, read with
        // workflow type "1", which is the same type set on each start request. validateBeforeStart
        // looks up the same value again.
        String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "1");

        List<String> failMessage = new ArrayList<>(16);
        long validateTime = System.currentTimeMillis();
        log.info("StartFormulateTask validate start: {}", validateTime);
        // validateBeforeStart adds one reason per rejected object to failMessage and advances
        // valDealNum in resultMap. item1 holds the passed objects in input order, and item2 is the
        // error report URL, which is null when nothing failed or the export threw.
        Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart(evalObjs, failMessage, resultMap);
        List<DynamicObject> evalObjPassList = checkResult.item1;
        String exporturl = checkResult.item2;
        log.info("StartFormulateTask validate end: {} s", (System.currentTimeMillis() - validateTime) / 1000);
        // mark the objects as starting while the flows are being prepared
        List<Long> passIds = evalObjPassList.stream().map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        // While startstatus is "20", a run that validates these objects again rejects them with
        // message StartFormulateTask_5. The status is set back to "10" after the evaluation
        // objects are saved below.
        updateEvalObjStartStatus(passIds, "20");

        int successSize = evalObjPassList.size();
        // "nodeindex" must be present, because the cast unboxes it to int. The value is written to
        // each passed object and to its activity record.
        int nodeIndex = (int) params.get("nodeindex");
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // One batch number covers the whole run and is shared by every start request built below.
        String batchNo = BATCH_FLOW_TASK_SERVICE.requireBatchNoByBatchTask(TaskTypeEnum.INDICATOR_START);
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        String desc = ResManager.loadKDString("\u6307\u6807\u5236\u5b9a\u542f\u52a8\u4e2d...", "StartFormulateTask_0", "opmc-pbs-business");

        long startTime = System.currentTimeMillis();
        log.info("StartFormulateTask start: {}", startTime);
        // For each passed object, the start request is built before its fields are changed in
        // memory, and nothing is saved until after the loop. If no object passed, the loop never
        // runs, so the progress division is never reached.
        for (int i = 0; i < evalObjPassList.size(); i++) {
            DynamicObject evalObj = evalObjPassList.get(i);
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, settingMode, batchNo);
            formulatFlowRuProcBoList.add(flowRuProcBo);
            updateEvalObj(nodeIndex, date, userId, evalObj);
            activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));
            // Progress is measured against the passed objects. With 50 passed, item 1 reports
            // 1 / 0.5 = 2%.
            double process = (i + 1) / ((double) evalObjPassList.size() * 0.01);
            // startDealNum counts only passed objects, since this loop walks the pass list, while
            // startTotalNum stays at allSize.
            resultMap.put("startDealNum", i + 1);
            feedbackProgress((int) process, desc, resultMap);
        }
        log.info("StartFormulateTask end: {} s", (System.currentTimeMillis() - startTime) / 1000);
        // publish the start messages in batches of 200
        List<List<FlowRuProcBo>> formulateFlowRuProcBoPartList = Lists.partition(formulatFlowRuProcBoList, 200);
        for (List<FlowRuProcBo> formulateRuProcBoList : formulateFlowRuProcBoPartList) {
            BatchFlowTaskResultBo startFormulateResultBo =
                    BATCH_START_EVAL_ENTITY_SERVICE.generateBatchFlowTaskData(formulateRuProcBoList, TaskTypeEnum.INDICATOR_START.getValue());
            // Each slice is first turned into batch task data, and only the generated task ids and
            // task type are published.
            StartProcessPublisher.publish(startFormulateResultBo.getBatchTaskIdList(), startFormulateResultBo.getTaskType());
        }
        log.info("StartFormulateTask end: {} s", (System.currentTimeMillis() - startTime) / 1000);
        // Saves the whole loaded array. Because evalObjPassList holds the same instances, this
        // includes the passed objects changed by updateEvalObj, and rejected objects are saved as
        // loaded.
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(evalObjs);
        // Re-reads the passed objects by id and sets startstatus to "10", which clears the "20"
        // marker once the flows are published and the objects are saved.
        updateEvalObjStartStatus(passIds, "10");
        // With no passed object the record list is empty and the save is skipped.
        if (successSize > 0) {
            ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
        }
        // The summary fills its placeholders with the total, passed and failed counts. For 10
        // objects with 7 passed, the arguments are 10, 7 and 3.
        String title = MessageFormat.format(ResManager.loadKDString(
                "\u5171{0}\u6761\u6570\u636e\uff0c\u542f\u52a8\u6210\u529f{1}\u6761\uff0c\u5931\u8d25{2}\u6761", "StartFormulateTask_1", "opmc-epa-business"), allSize, successSize, allSize - successSize);
        // The result carries the summary title and all failure reasons, joined by newlines in the
        // order the objects were checked.
        Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
        resultMap.put("data", message);
        // 0: all succeeded, 1: partly failed, 2: all failed
        resultMap.put(ISSUCCESS, "0");
        // The error report URL is returned only when nothing passed; on a partial failure only the
        // joined reasons are reported. For example, 10 objects with 7 passed gives "1", and 0
        // passed gives "2" plus downloadurl.
        if (successSize == 0) {
            resultMap.put("downloadurl", exporturl);
            resultMap.put(ISSUCCESS, "2");
        } else if (successSize != allSize) {
            resultMap.put(ISSUCCESS, "1");
        }
        resultMap.put("opKey", "startprocess");
        // The final custom data also carries opKey "startprocess" together with the counters left
        // from both phases.
        feedbackCustomdata(resultMap);
    }

    /**
     * Loads fresh copies of the objects by id through the status query instead of reusing the
     * caller's instances. startstatus is the only field changed on these copies before they are
     * saved.
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        DynamicObject[] startingObj = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> {
            evalObj.set("startstatus", status);
        });
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(startingObj);
    }

    /**
     * Checks whether the first node of the object's formulation flow is an indicator formulation node.
     */
    private boolean hasFormulateNode(DynamicObject executeScheme, DynamicObject evalObj) {

        // The map holds one entry, from the object's formulation flow version id to the execute
        // scheme's workflow id, and it is the input to the definition lookup.
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        long flowVid = evalObj.getLong("formulateflow.id");
        flowIdMap.put(flowVid, executeScheme.getLong("perfworkflow.id"));
        List<WorkflowBo> workflowBoList = FLOW_DEF_PROC_DOMAIN_SERVICE.getWorkflowDefByID(flowIdMap);
        if (ObjectUtils.isEmpty(workflowBoList)) {
            return false;
        }

        // Only the first returned workflow and its first node are checked. An empty workflow list
        // or node list counts as having no formulation node.
        List<FlowDefNodeBo> flowdefNodeBoList = workflowBoList.get(0).getFlowdefNodeBoList();
        if (ObjectUtils.isEmpty(flowdefNodeBoList)) {
            return false;
        }
        DynamicObject flowdefNodeDyn = flowdefNodeBoList.get(0).getFlowdefNodeDyn();
        // The object has a formulation node only when the first node's type id equals the
        // indicator formulation node type constant.
        return flowdefNodeDyn.getLong("nodetype.id") == NodeTypeConstants.INDICATOR_FORMULATE;
    }

    /**
     * Changes only the in-memory object: modifier and modify time, node and node status for target
     * formulating, the in-hand assessment status and the node index. execute persists these
     * changes by saving the loaded array after publishing.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        log.info(" ----------\u3010\u53d8\u66f4\u8bc4\u4f30\u5bf9\u8c61\u3011ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
                AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId(),
                nodeIndex, AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
    }

    /**
     * Builds an unsaved activity record linked to the object by id, copying period, year, activity
     * and performance org from the object. Start type is fixed to "20", and end, create and modify
     * times all take the run's single date. execute collects these records and saves them in one
     * call.
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------\u3010\u6dfb\u52a0\u8bc4\u4f30\u5bf9\u8c61\u7684\u7ee9\u6548\u6d3b\u52a8\u8bb0\u5f55\u3011\u5f00\u59cb----------");
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        log.info(" ----------\u3010\u6dfb\u52a0\u8bc4\u4f30\u5bf9\u8c61\u7684\u7ee9\u6548\u6d3b\u52a8\u8bb0\u5f55\u3011\u5b8c\u6210----------");
        return activityRecord;
    }

    /**
     * Flow version, person, year, period, and the object, activity and empposrel ids come from the
     * evaluation object. perfOrgId and adminOrgId come from the scheme of the object's activity,
     * which is queried once per object.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String settingMode, String batchNo) {
        long flowVid = evaluationObj.getLong("formulateflow.id");
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");

        // batchNo ties all requests of this run together, and workflow type "1" matches the type
        // used when reading the handler setting mode.
        return FlowRuProcBo.builder().flowVid(flowVid).person(person).perfOrgId(perfOrgId).
                adminOrgId(adminOrgId).assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId).
                activityId(activityId).empPosRelId(empPosRelId).settingMode(settingMode).workflowType("1").
                batchNo(batchNo).build();
    }

    /**
     * Returns the upper score bound used in the score checks. For example, with allowexceedupper
     * true and limitmaxscore 120 the bound is 120. With it false, the system maximum (say 100) is
     * returned whatever the form holds.
     */
    private BigDecimal getBigLimitMaxSore(DynamicObject activityDy, BigDecimal maxScoreOfSystem) {
        DynamicObject assessFormDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessFormByActId(activityDy.getLong("id"));
        boolean isBigLimitMaxSore = assessFormDy.getBoolean("allowexceedupper");
        // the form's limit applies only when exceeding the system maximum is allowed
        BigDecimal limitMaxScore = isBigLimitMaxSore ? assessFormDy.getBigDecimal("limitmaxscore") : maxScoreOfSystem;
        return limitMaxScore;
    }

    /**
     * Validates the evaluation objects before starting and returns the passed objects
     * together with the URL of the error report, if any.
     */
    private Tuple<List<DynamicObject>, String> validateBeforeStart(DynamicObject[] evalObjs, List<String> failMessage,
                                                                   HashMap<String, Object> resultMap) {
        // The activity, its execute scheme, the assessment form, the score system and every
        // per-object map are read once through the first object's activity. They are then applied
        // to every object in the loop.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));

        // assFormat stays empty when the form or its calculation way is missing. An empty value
        // takes the score side of every format choice below, not the weighting side.
        String assFormat = "";
        DynamicObject assessDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessFormByActivityId(activityDy.getLong("id"));
        if (assessDy != null) {
            if (assessDy.getString("scorecalcway") != null)
                assFormat = assessDy.getString("scorecalcway");
        }

        String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "1");

        DynamicObject scoreSystemDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryScoreSystemByActId(activityDy.getLong("id"));
        // maxScoreOfSystem is the benchmark for the score rules, and getBigLimitMaxSore may
        // replace it with the form's own limit for the upper bound.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        BigDecimal limitMaxScore = this.getBigLimitMaxSore(activityDy, maxScoreOfSystem);

        Map<Long, DynamicObject> areaInstanceMap = APP_SERVICE.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        // In weighting format the sums read "weight" and the area checks compare against 100.
        // Otherwise they read "indctrscore" and compare against the system maximum or the raised
        // limit.
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ?
                "weight" : "indctrscore";
        // The maps below are keyed by evaluation object id. The loop treats a missing or empty
        // entry as passing that check, and reads a missing sum as 0.
        Map<Long, BigDecimal> normalAreaSumMap = APP_SERVICE.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);

        Map<Long, Long> areaSumScoreMap = APP_SERVICE.getNormalAreaSumGtMap(evalObjs, areaInstanceMap, assFormat);

        BigDecimal compareVal = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ?
                new BigDecimal(100) : maxScoreOfSystem;
        Map<Long, BigDecimal> areaScoreNotEqMap = APP_SERVICE.getAreaScoreNotEqMap(evalObjs, compareVal, areaInstanceMap, assFormat);

        Map<Long, Boolean> checkForcedControlZeroMap = APP_SERVICE.checkForcedControlZeroMap(evalObjs,
                HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ?
                        "areaweight" : "areascore",
                HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100) : limitMaxScore
        );

        // verify the flow handlers of all objects in one call
        List<Long> flowIds = Arrays.stream(evalObjs).map(evalObject -> evalObject.getLong("formulateflowins.id")).collect(Collectors.toList());
        // The result holds an overall code and a per-object message map. The loop reads them only
        // when the handler setting mode is "20".
        FlowCommonResultBo flowCommonResultBo = FLOW_RU_PROC_DOMAIN_SERVICE.verifyHandlerBeforeStartProcess(flowIds);

        String desc = ResManager.loadKDString("\u542f\u52a8\u6307\u6807\u5236\u5b9a\u6821\u9a8c\u4e2d...", "StartFormulateTask_2", "opmc-pbs-business");
        List<DynamicObject> evalObjPassList = new ArrayList<>(10);
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        // Objects are checked in order, and the first failing rule decides. Each failure adds its
        // reason to failMessage and a row to the export list, so every object either passes or
        // yields exactly one reason. Progress for object 3 of 4 reports 3 / 0.04 = 75%.
        for (int i = 0; i < evalObjs.length; i++) {
            double process = (i + 1) / ((double) evalObjs.length * 0.01);
            resultMap.put("valDealNum", i + 1);
            feedbackProgress((int) process, desc, resultMap);
            DynamicObject evalObj = evalObjs[i];
            // personDesc prefixes every reason with the person's name and number followed by ": ",
            // and it is passed as placeholder {0} to the localized texts.
            String personDesc = evalObj.getString("person.name") + " "
                    + evalObj.getString("person.number") + ": ";
            // The first four checks run in this order: assessment status must be JOINED, a
            // formulation flow instance must exist (id not 0), startstatus must not be "20", and a
            // formulation flow must be configured.
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"),
                    AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}\u5236\u5b9a\u5bf9\u8c61\u5f53\u524d\u6d3b\u52a8\u72b6\u6001\u5df2\u4e0d\u5728\u201c\u5f85\u5236\u5b9a\u201d\uff0c\u4e0d\u80fd\u542f\u52a8\u5236\u5b9a\u6d41\u7a0b\u3002",
                        "StartFormulateTask_3", "opmc-epa-business", personDesc);
                failMessage.add(reason);
                genData2Excel(exportDataList, evalObj, reason);
            } else if (evalObj.getLong("formulateflowins.id") == 0) {
                String reason = ResManager.loadKDString("{0}\u6b63\u5728\u9884\u5b9e\u4f8b\u5316\u6307\u6807\u5236\u5b9a\u6d41\u7a0b\uff0c\u8bf7\u7a0d\u540e\u3002",
                        "StartFormulateTask_4", "opmc-epa-business", personDesc);
                failMessage.add(reason);
                genData2Excel(exportDataList, evalObj, reason);
            } else if (HRStringUtils.equals(evalObj.getString("startstatus"), "20")) {
                String reason = ResManager.loadKDString("{0}\u5236\u5b9a\u5bf9\u8c61\u7684\u6307\u6807\u5236\u5b9a\u4efb\u52a1\u5df2\u542f\u52a8\u6216\u5df2\u5b8c\u6210\u3002",
                        "StartFormulateTask_5", "opmc-epa-business", personDesc);
                failMessage.add(reason);
                genData2Excel(exportDataList, evalObj, reason);
            } else if (ObjectUtils.isEmpty(evalObj.getDynamicObject("formulateflow"))) {
                String reason = ResManager.loadKDString("{0}\u672a\u914d\u7f6e\u6d41\u7a0b\u3002",
                        "StartFormulateTask_6", "opmc-epa-business", personDesc);
                failMessage.add(reason);
                genData2Excel(exportDataList, evalObj, reason);
            } else {
                long evalObjId = evalObj.getLong("id");
                if (HRStringUtils.equals(settingMode, "20")) {
                    // In handler mode "20" an object fails when the overall code is "-1" and the
                    // object has messages. The reason is personDesc followed by the values of its
                    // first message map, joined without a separator.
                    List<Map<Long, String>> roleCheckList = (List<Map<Long, String>>) flowCommonResultBo.getMsgMap().get(evalObjId);
                    if (HRStringUtils.equals(flowCommonResultBo.getCode(), "-1") && !ObjectUtils.isEmpty(roleCheckList)) {
                        String reason = personDesc + String.join("", roleCheckList.get(0).values());
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                }

                // Computed for every object that reaches the rule checks, though only the rules
                // for sums below target read it.
                boolean hasFormulateNode = this.hasFormulateNode(executeScheme, evalObj);
                // evasumlimit decides between the plain weighting rules and the ratio-limited
                // weighting rules.
                String evaSumLimit = assessDy.getString("evasumlimit");
                // Under plain weighting, a forced-control flag fails the object first. The total
                // must then not exceed 100 and may fall below 100 only when the flow starts with a
                // formulation node. A sum of 80, for example, passes with such a node and fails
                // without one.
                if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                    BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ?
                            new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                    if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)) {
                        String reason = ResManager.loadKDString("{0}\u533a\u57df\u5408\u8ba1\u6743\u91cd\u9700=100%\u3002",
                                "StartFormulateTask_8", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (sumWeightScore.compareTo(new BigDecimal(100)) > 0) {
                        String reason = ResManager.loadKDString("{0}\u533a\u57df\u5408\u8ba1\u6743\u91cd\u9700=100%\u3002",
                                "StartFormulateTask_8", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (!hasFormulateNode && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
                        String reason = ResManager.loadKDString("{0}\u5df2\u5236\u5b9a\u6307\u6807\u6743\u91cd\u672a\u8fbe\u5230100%\uff0c\u4f46\u6240\u9009\u62e9\u6307\u6807\u5236\u5b9a\u6d41\u7a0b\u672a\u6709\u201c\u5236\u5b9a\u201d\u8282\u70b9\u3002",
                                "StartFormulateTask_9", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                        String reason = ResManager.loadKDString("{0}\u6307\u6807\u5408\u8ba1\u6743\u91cd\u9700\u2264\u533a\u57df\u6743\u91cd\u3002",
                                "StartFormulateTask_10", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                        String reason = ResManager.loadKDString("{0}\u533a\u57df\u6743\u91cd\u5168\u90e8\u5927\u4e8e0\u65f6\uff0c\u533a\u57df\u5408\u8ba1\u6743\u91cd\u9700=100%\u3002",
                                "StartFormulateTask_11", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                } else if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {

                    // The bound defaults to 100 when the form leaves limitmaxratio unset.
                    BigDecimal limitMaxRatioBD = new BigDecimal(100);
                    BigDecimal maxScoreOfSystemBD = new BigDecimal(100);
                    if (assessDy.getBigDecimal("limitmaxratio") != null)
                        limitMaxRatioBD = assessDy.getBigDecimal("limitmaxratio");

                    // scale of the ratio follows the form's number accuracy, 0 when not a number
                    int numaccuracy = 0;
                    try {
                        numaccuracy = Integer.parseInt(assessDy.getString("numaccuracy"));
                    } catch (Exception e) {
                    }
                    // The ratio is rounded half up to that scale. For example, 100.00 becomes 100
                    // at scale 0, and 110.5 becomes 111.
                    limitMaxRatioBD = limitMaxRatioBD.setScale(numaccuracy, RoundingMode.HALF_UP);

                    BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ?
                            new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                    // This map is built for all objects, once for each object that reaches this
                    // branch, with the rounded ratio as the limit. Only this object's entry is
                    // read.
                    Map<Long, Boolean> checkOutWeightForcedControlZeroMap = APP_SERVICE.checkOutWeightForcedControlZeroMap(evalObjs,
                            "areaweight",
                            limitMaxRatioBD
                    );
                    if (checkOutWeightForcedControlZeroMap.get(evalObjId) != null && checkOutWeightForcedControlZeroMap.get(evalObjId)) {
                        String reason = ResManager.loadKDString("{0}\u5f53\u5b58\u5728\u5f3a\u63a7\u7684\u533a\u57df\u6743\u91cd\u4e3a0\u7684\u533a\u57df\u65f6\uff0c\u201c\u533a\u57df\u7d2f\u8ba1\u6743\u91cd\u201d\u9700\u5c0f\u4e8e\u7b49\u4e8e\u201c\u8bc4\u4f30\u8868\u5355\u6307\u5b9a\u6743\u91cd\u9650\u5236\u6700\u9ad8\u6bd4\u4f8b\u201d\uff1a{1}%\uff0c\u5927\u4e8e\u7b49\u4e8e100%\u3002",
                                "StartFormulateTask_22", "opmc-epa-business", personDesc, limitMaxRatioBD);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (sumWeightScore.compareTo(limitMaxRatioBD) > 0) {
                        String reason = ResManager.loadKDString("{0}\u201c\u533a\u57df\u7d2f\u8ba1\u6743\u91cd\u9700\u201d\u5c0f\u4e8e\u7b49\u4e8e\u201c\u8bc4\u4f30\u8868\u5355\u5236\u5b9a\u6743\u91cd\u9650\u5236\u6700\u9ad8\u6bd4\u4f8b\u201d\uff1a{1}",
                                "StartFormulateTask_23", "opmc-epa-business", personDesc, limitMaxRatioBD);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (!hasFormulateNode && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
                        String reason = ResManager.loadKDString("{0}\u5df2\u5236\u5b9a\u6307\u6807\u6743\u91cd\u672a\u8fbe\u5230100%\uff0c\u4f46\u6240\u9009\u62e9\u6307\u6807\u5236\u5b9a\u6d41\u7a0b\u672a\u6709\u201c\u5236\u5b9a\u201d\u8282\u70b9\u3002",
                                "StartFormulateTask_9", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                        String reason = ResManager.loadKDString("{0}\u6307\u6807\u5408\u8ba1\u6743\u91cd\u9700\u2264\u533a\u57df\u6743\u91cd\u3002",
                                "StartFormulateTask_10", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else {
                        // The last ratio-limited check asks for the per-area values against the
                        // rounded ratio. The object fails when it has an entry and passes when
                        // none is found.
                        Map<Long, BigDecimal> areaValLargeMap = APP_SERVICE.getAreaValLargeMap(evalObjs,
                                "areaweight",
                                limitMaxRatioBD,
                                areaInstanceMap);
                        if (!ObjectUtils.isEmpty(areaValLargeMap.get(evalObjId))) {
                            String reason = ResManager.loadKDString("{0}\u533a\u57df\u6743\u91cd\u5168\u90e8\u5927\u4e8e0\u65f6\uff0c\u201c\u533a\u57df\u7d2f\u8ba1\u6743\u91cd\u201d\u9700\u5c0f\u4e8e\u7b49\u4e8e\u201c\u8bc4\u4f30\u8868\u5355\u6307\u5b9a\u6743\u91cd\u9650\u5236\u6700\u9ad8\u6bd4\u4f8b\u201d\uff1a{1}%\uff0c\u5927\u4e8e\u7b49\u4e8e100%\u3002",
                                    "StartFormulateTask_24", "opmc-epa-business", personDesc, limitMaxRatioBD);
                            failMessage.add(reason);
                            genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                    }
                } else {
                    // In score format the sums use "indctrscore". The upper bound is
                    // limitMaxScore, while the lower bound for flows without a formulation node is
                    // the system maximum. With a system maximum of 100 and a form limit of 120,
                    // 110 passes both, 125 fails the upper bound, and 90 fails when there is no
                    // formulation node.
                    BigDecimal sumIndctrScore = normalAreaSumMap.get(evalObjId) == null ?
                            new BigDecimal(0) : normalAreaSumMap.get(evalObjId);
                    if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)) {
                        String reason = ResManager.loadKDString("{0}\u533a\u57df\u5408\u8ba1\u5206\u503c\u9700=\u57fa\u51c6\u6700\u9ad8\u5206\u3002",
                                "StartFormulateTask_12", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (sumIndctrScore.compareTo(limitMaxScore) > 0) {
                        String reason = ResManager.loadKDString("{0}\u6307\u6807\u5408\u8ba1\u5206\u503c\u9700\u2264\u533a\u57df\u5206\u503c\u3002",
                                "StartFormulateTask_13", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (!hasFormulateNode && sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
                        String reason = ResManager.loadKDString("{0}\u5df2\u5236\u5b9a\u6307\u6807\u5206\u503c\u7d2f\u8ba1\u672a=\u57fa\u51c6\u6700\u9ad8\u5206\uff0c\u4f46\u6240\u9009\u62e9\u6307\u6807\u5236\u5b9a\u6d41\u7a0b\u672a\u6709\u201c\u5236\u5b9a\u201d\u8282\u70b9\u3002",
                                "StartFormulateTask_14", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                        String reason = ResManager.loadKDString("{0}\u6307\u6807\u5408\u8ba1\u5206\u503c\u9700=\u533a\u57df\u5206\u503c\u3002",
                                "StartFormulateTask_15", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    } else if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                        String reason = ResManager.loadKDString("{0}\u533a\u57df\u5408\u8ba1\u5206\u503c\u9700=\u57fa\u51c6\u6700\u9ad8\u5206\u3002",
                                "StartFormulateTask_12", "opmc-epa-business", personDesc);
                        failMessage.add(reason);
                        genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                }
                // Reached only when no rule rejected the object. The same instance goes into the
                // pass list, so the changes execute makes later are saved with the loaded array.
                evalObjPassList.add(evalObj);
            }

        }

        // The report is built only when some object failed, and its name carries the current time
        // as yyyyMMddHHmmss. An IOException is logged and leaves the URL null instead of failing
        // validation.
        String exportUrl = null;
        if (exportDataList.size() > 0) {
            String excelName = ResManager.loadKDString("\u542f\u52a8\u5236\u5b9a\u6d41\u7a0b\u6821\u9a8c_\u9519\u8bef\u62a5\u544a_{0}",
                    "StartFormulateTask_21", "opmc-epa-business", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));

            List<HRExportHeadObject> headDataList = this.getExportHead();

            try {
                exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
            } catch (IOException e) {
                log.error("StartFormulateTask exportUrl failure: ", e);
            }
        }


        return Tuple.create(evalObjPassList, exportUrl);
    }

    /**
     * Adds one export row per rejected object, keyed by the same field names as the headers from
     * getExportHead so that each value lands in its column.
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj,
                               String reason) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("perffilenumber", evalObj.get("perffile.number"));
        map.put("name", evalObj.get("person.name"));
        map.put("number", evalObj.get("person.number"));
        map.put("reason", reason);
        exportDataList.add(map);
    }


    /**
     * Defines the four report columns in order (perffilenumber, name, number and reason), each
     * with a localized title.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber",
                ResManager.loadKDString("\u7ee9\u6548\u6863\u6848\u7f16\u7801", "StartFormulateTask_17", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("name",
                ResManager.loadKDString("\u59d3\u540d", "StartFormulateTask_18", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("number",
                ResManager.loadKDString("\u5de5\u53f7", "StartFormulateTask_19", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("reason",
                ResManager.loadKDString("\u5931\u8d25\u539f\u56e0", "StartFormulateTask_20", "opmc-epa-formplugin")));
        return headDataList;

    }
}

/*
 * Turns a list of evaluation objects into interview objects for one interview activity, run as a
 * background task. execute first marks every evaluation object whose status field equals "40" as a
 * failure. It then looks up which of the rest already have an interview object in this activity,
 * and hands both lists to saveInterObj, which builds and saves the new records. Failures go into
 * two lists: message lines and export rows. getResultMap turns the counts into a result code with
 * a title, error text or Excel link, and execute sends that back with feedbackCustomdata. Progress
 * counters live in one shared taskInfoMap that both phases update.
 */
package kd.opmc.epa.business.task;

import java.io.IOException;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

public class AddInterObjTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(AddInterObjTask.class);

    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final ExecuteSchemeDomainService EXECUTE_SCHEME_DOMAIN_SERVICE = ExecuteSchemeDomainService.getInstance();
    private static final ExecuteSchemeEntityService ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    private static final BatchFlowTaskService BATCH_FLOW_TASK_SERVICE = BatchFlowTaskService.getInstance();

    private static final ActivityEvaluationObjectApplicationService APP_SERVICE =
            ActivityEvaluationObjectApplicationService.getInstance();

    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService.getInstance();

    /**
     * Key under which getResultMap stores the outcome code: "0" when every object was added, "1"
     * for a mix, "2" when none were.
     */
    private static final String ISSUCCESS = "issuccess";

    /**
     * Called once after a successful save to pre-process the newly created interview objects.
     */
    private final InterviewObjDomainService interviewObjDomainService = InterviewObjDomainService.getInstance();

    private static final InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION = InterviewActivityConfApplication
            .getInstance();

    /**
     * Entity names of the three area instances each interview object gets; position j pairs with
     * IDS[j], and "t_" plus the name gives the id table.
     */
    private final String[] NAMES = new String[]{"epa_actins",
            "epa_interins",
            "epa_signatureins"};
    /**
     * Area ids matched to NAMES by position; genAreaIns reads indexes 0 to 2, so both arrays must
     * keep the same order and at least three items.
     */
    private final Long[] IDS = new Long[]{12L,
            13L,
            14L};

    /**
     * Scans the activity's performance workflow entries and returns the flowvid of the first entry
     * that is flagged as default and whose pass node is the interview performance node; if none
     * matches, the result stays 0L.
     */
    private Object getDefaultFlow(Long activityId) {
        Object flowId = 0L;
        DynamicObject perfWorkFlow = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        for (DynamicObject dynamicObject : flowEntry) {
            if (dynamicObject.getBoolean("isdefaultflow") && PassNodeConstants.INTERVIEW_PERFORMANCE.equals(dynamicObject.get("passnode"))) {
                flowId = dynamicObject.get("flowvid");
                break;
            }
        }
        return flowId;
    }

    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    /**
     * Loads the given evaluation objects and, for each one, either records it as a duplicate (its
     * id is in fevalobjid) or builds a new interview object; only the built ones are saved, in one
     * batch at the end. checkedCount arrives holding the count from the status check in execute,
     * so valDealNum keeps climbing across both phases; increments made here do not flow back to
     * the caller.
     */
    private void saveInterObj(Long[] ids, Long activityId, List<Long> fevalobjid, List<Map<String, Object>> exportDataList, HashMap<String, Object> taskInfoMap, int checkedCount, List<String> failMessage){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_interobj");
        HRBaseServiceHelper evalObjServiceHelper = new HRBaseServiceHelper("epa_actevalobj");

        DynamicObject[] evalObjArr = evalObjServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});

        ArrayList<DynamicObject> interObjs = new ArrayList<>(10);

        // The default flow is looked up once per call and shared by every new interview object.
        Object flowId = getDefaultFlow(activityId);
        // Progress uses ids.length rather than evalObjArr.length, so if some ids load no row, the
        // bar ends below 100.
        for (int i = 0; i < evalObjArr.length; i++) {
            DynamicObject evalObj = evalObjArr[i];

            // The ids in fevalobjid come from existing interview objects of this same activity, so
            // a match means the person is already in it.
            if (fevalobjid.contains(evalObj.get("id"))) {

                String personDesc = evalObj.getString("person.name") + " " + evalObj.getString("person.number");
                String failReson = ResManager.loadKDString("{0}： 已参与当前面谈活动，不支持重复添加",
                        "AddInterObjTask_14", "opmc-epa-business", personDesc);
                failMessage.add(failReson);

                String reason = ResManager.loadKDString("已参与当前面谈活动，不支持重复添加", "AddInterObjTask_1", "opmc-epa-business");
                genData2Excel(exportDataList, evalObj, reason);

                taskInfoMap.put("valDealNum", checkedCount);

                // Percent done is (i+1) divided by one hundredth of the id count; for example, the
                // 3rd of 8 ids gives 3 / 0.08 = 37.5, which is cut to 37 when passed on.
                double process = (i + 1) / (ids.length * 0.01);
                taskInfoMap.put("startDealNum", i + 1);
                taskInfoMap.put("valDealNum", ++checkedCount);
                String desc = ResManager.loadKDString("面谈对象添加中...",
                        "AddInterObjTask_2", "opmc-pbs-business");

                feedbackProgress((int) process, desc, taskInfoMap);

            } else {
                // Copies the person, file and organisation references from the evaluation object,
                // binds the record to the activity and default flow, and starts interstatus at
                // "10".
                DynamicObject interObj = serviceHelper.generateEmptyDynamicObject();

                interObj.set("evalobj", evalObj.getPkValue());
                interObj.set("person", evalObj.get("person"));
                interObj.set("perffile", evalObj.get("perffile"));

                interObj.set("affiliateadminorg", evalObj.get("affiliateadminorg"));
                interObj.set("empposrel", evalObj.get("empposrel"));
                interObj.set("employee", evalObj.get("employee"));
                interObj.set("perforg", evalObj.get("perforg"));
                interObj.set("interact", activityId);

                interObj.set("interflow", flowId);
                interObj.set("interstatus", "10");


                // Area entries are filled before the record joins the save list, so each saved
                // interview object carries its three area instances.
                DynamicObjectCollection areaentity = interObj.getDynamicObjectCollection("areaentity");
                genAreaIns(areaentity);

                interObjs.add(interObj);

                double process = (i + 1) / (ids.length * 0.01);

                taskInfoMap.put("startDealNum", i + 1);
                taskInfoMap.put("valDealNum", ++checkedCount);
                String desc = ResManager.loadKDString("面谈对象添加中...",
                        "AddInterObjTask_2", "opmc-pbs-business");

                feedbackProgress((int) process, desc, taskInfoMap);
            }


        }
        // With no new records, both the save and the pre-processing are skipped.
        if (interObjs.size() == 0) {
            return;
        }

        DynamicObject[] saveInterObjs = interObjs.toArray(new DynamicObject[0]);
        serviceHelper.save(saveInterObjs);
        // Runs on the same array that was just saved, so it sees the records exactly as persisted
        // in this call.
        interviewObjDomainService.PreProcessInstance(saveInterObjs);
    }

    // Creates and saves one instance per area and links it in the area entry
    private void genAreaIns(DynamicObjectCollection areaentity){
        // Each pass saves its area instance immediately through genDynamicObjectWithPkid, so these
        // rows exist before the owning interview object is saved.
        for (int j = 0; j < 3; j++) {
            DynamicObject dynamicObject = areaentity.addNew();
            dynamicObject.set("area", IDS[j]);
            dynamicObject.set("areains", genDynamicObjectWithPkid(NAMES[j], "t_" + NAMES[j]).getPkValue());
        }
    }

    /**
     * Reserves one id from the table's id generator, sets it on an empty record of the entity,
     * saves it alone and returns it so the caller can read its primary key.
     */
    private DynamicObject genDynamicObjectWithPkid(String entityName, String tableName) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        long[] pkid = DBServiceHelper.genLongIds(tableName, 1);
        DynamicObject instance = serviceHelper.generateEmptyDynamicObject();
        instance.set("id", pkid[0]);
        serviceHelper.save(new DynamicObject[]{instance});
        return instance;
    }

    /**
     * Expects params "evalobjlist" as a List of Long ids and "activity" as a Long id. Both total
     * counters are set to the full id count before any checking starts.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjectIds = (List<Long>)params.get("evalobjlist");
        Long[] ids = evalObjectIds.toArray(new Long[0]);
        Long activity = (Long) params.get("activity");
        HashMap<String, Object> taskInfoMap = new HashMap<>(16);
        taskInfoMap.put("valTotalNum", ids.length);
        taskInfoMap.put("valDealNum", 0);
        taskInfoMap.put("startTotalNum", ids.length);
        taskInfoMap.put("startDealNum", 0);
        int checkedCount = 0;

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        QFilter filter = new QFilter("id", "in", ids);
        // Only rows with status "40" are returned; every one of them becomes a failure with the
        // exit-from-activity reason.
        QFilter statusFilter = new QFilter("assessstaus","=","40");
        // The selected fields are exactly those that genData2Excel and the failure text read.
        DynamicObject[] evalObj = serviceHelper.query("id,person.name,perffile.number,person.number,activity.name,",
                new QFilter[]{filter, statusFilter});

        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        List<String> failMessage = new ArrayList<>(16);

        for (DynamicObject dynamicObject : evalObj) {
            String desc = ResManager.loadKDString("启动指标制定校验中...",
                    "AddInterObjTask_3", "opmc-pbs-business");
            // The post-increment stores the old count while the percent uses the new one; with 4
            // ids, the first row stores 0 and reports 1 / 0.04 = 25.
            taskInfoMap.put("valDealNum", checkedCount++);
            double process = (checkedCount) / (ids.length * 0.01);
            feedbackProgress((int) process, desc, taskInfoMap);
            String personDesc = dynamicObject.getString("person.name") + " " + dynamicObject.getString("person.number");
            Object activityName = dynamicObject.get("activity.name");

            String failReson = ResManager.loadKDString("{0}： 已退出关联考核活动-{1}",
                    "AddInterObjTask_15", "opmc-epa-business", personDesc, activityName);
            failMessage.add(failReson);

            String reason = ResManager.loadKDString("已退出关联考核活动，无法作为面谈对象参与当前面谈活动", "AddInterObjTask_5", "opmc-epa-business");
            genData2Excel(exportDataList, dynamicObject, reason);
        }

        // passEval keeps the input order of the remaining ids, and keeps any repeated id, since it
        // filters the original array.
        List<Long> quiteEvalObj = Arrays.stream(evalObj).map(obj -> (Long) obj.get("id")).collect(Collectors.toList());
        List<Long> passEval = Arrays.stream(ids).filter(id -> !quiteEvalObj.contains(id)).collect(Collectors.toList());

        HRBaseServiceHelper interObjServiceHelper = new HRBaseServiceHelper("epa_interobj");

        QFilter evalfilter = new QFilter("evalobj", "in", passEval.toArray(new Long[0]));

        QFilter activityfilter = new QFilter("interact", "=", activity);
        // Finds interview objects already linked to the remaining evaluation objects within this
        // same activity only.
        DynamicObject[] evalObjIdsExist = interObjServiceHelper.query("evalobj",new QFilter[]{evalfilter,activityfilter});

        // The id is read through the evalobj reference; these ids become the duplicate list used
        // by saveInterObj.
        List<Long> existedInterObjs = Arrays.stream(evalObjIdsExist).map(evalObjEx -> (Long) evalObjEx.get("evalobj.id")).collect(Collectors.toList());
        saveInterObj(passEval.toArray(new Long[0]), activity, existedInterObjs, exportDataList, taskInfoMap, checkedCount,failMessage);
        feedbackCustomdata(getResultMap(taskInfoMap, evalObjectIds, exportDataList, failMessage, passEval, existedInterObjs));
    }

    /**
     * Success is counted as passEval minus the existing ones; for example, 10 ids with 2 status
     * failures and 3 duplicates give 8 - 3 = 5 successes and 10 - 5 = 5 failures, so the code is
     * "1" with the title "10, 5, 5" and the joined messages.
     */
    private HashMap<String, Object> getResultMap(HashMap<String, Object> taskInfoMap, List<Long> evalObjectIds, List<Map<String, Object>> exportDataList, List<String> failMessage, List<Long> passEval, List<Long> existedInterObj){
        int toltal = evalObjectIds.size();
        int successCount = passEval.size() - existedInterObj.size();
        int failCount = toltal - successCount;
        // When every id fails, only a downloadable error workbook is produced, with no title or
        // errinfo entries.
        if (toltal == successCount) {
            taskInfoMap.put(ISSUCCESS, "0");
        } else if (toltal == failCount) {
            taskInfoMap.put(ISSUCCESS, "2");
            String exportUrl = null;
            try {
                // The report name includes the current time formatted to the second.
                String excelName = ResManager.loadKDString("添加面谈对象校验_错误报告_{0}",
                        "AddInterObjTask_13", "opmc-epa-business", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
                List<HRExportHeadObject> headDataList = getExportHead();
                exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
                taskInfoMap.put("downloadurl", exportUrl);
            } catch (IOException e) {
                log.error("StartFormulateTask exportUrl failure: ", e);
            }
        } else {
            taskInfoMap.put(ISSUCCESS, "1");
            String title = MessageFormat.format(
                    ResManager.loadKDString("共{0}条数据，添加成功{1}条，失败{2}条",
                            "AddInterObjTask_7", "opmc-epa-business"),
                    toltal, successCount, failCount);
            Tuple.create(title, String.join("\n", failMessage));
            taskInfoMap.put("title", title);
            taskInfoMap.put("errinfo", String.join("\n", failMessage));

        }
        return taskInfoMap;
    }

    /**
     * Adds one export row whose keys match the column keys in getExportHead; the evaluation object
     * must carry perffile.number, person.name, person.number and activity.name.
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj, String reason) {
        Map<String, Object> exportData = new HashMap<>(16);

        exportData.put("perffilenumber", evalObj.get("perffile.number"));
        exportData.put("name", evalObj.get("person.name"));
        exportData.put("number", evalObj.get("person.number"));
        exportData.put("activity", evalObj.get("activity.name"));
        exportData.put("reason", reason);

        exportDataList.add(exportData);
    }

    /**
     * Defines the Excel columns in display order; each key must equal a key written by
     * genData2Excel, or that column stays empty.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>();

        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码", "AddInterObjTask_8", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AddInterObjTask_9", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "AddInterObjTask_10", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("activity", ResManager.loadKDString("关联考核活动", "AddInterObjTask_11", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "AddInterObjTask_12", "opmc-epa-formplugin")));

        return headDataList;
    }
}

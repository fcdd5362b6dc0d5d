/*
 * Runs as a scheduled background task that submits the performance-evaluation workflow tasks of
 * several evaluation objects in one batch and reports per-person failures back to the caller.
 * execute decodes Base64-serialized parameters and skips every task for which a status row is
 * found. It then checks each required-field area through isValidateMust, which calls
 * getAreaObjects and isValidateNotEval for every area. Tasks that pass are expanded with their
 * merged tasks and submitted in one workflow call, and the records of successful tasks are then
 * locked against editing. Progress is reported at 20, 60 and 80 percent, and a map of counts and
 * failure lists owned by execute is fed back at the end.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * Holds no instance state: every service is a static singleton, so all per-run state lives in
 * local variables of execute.
 */
public class SubmitBatchEvalObjTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(SubmitBatchEvalObjTask.class);
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService
        .getInstance();
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService
        .getInstance();
    private static final ObjGenEvalRecordEntityService GEN_EVAL_RECORD_ENTITY =
        ObjGenEvalRecordEntityService.getInstance();
    private static final ObjAddSubEvalRecordEntityService ADD_SUB_EVAL_RECORD_ENTITY =
        ObjAddSubEvalRecordEntityService.getInstance();
    private static final ObjAttachEvalRecordEntityService ATTACH_EVAL_RECORD_ENTITY =
        ObjAttachEvalRecordEntityService.getInstance();
    private static final ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY =
        ObjCustomAreaInsEntityService.getInstance();
    private static final ObjSumAreaInsEntityService OBJ_SUM_AREA_INS_ENTITY_SERVICE = ObjSumAreaInsEntityService
        .getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService
        .getInstance();
    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService
        .getInstance();
    private static final CustomConfigEntityService CUSTOM_CONFIG_ENTITY_SERVICE = CustomConfigEntityService
        .getInstance();
    /**
     * Keys under which the per-status failure lists go into failMap, which the caller receives
     * inside resultMap under "failMap".
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    private static final String FAIL_MUTEXED_KEY = "mutexed";

    private static final ActEvalObjDetailApplicationService ACTEVAL_APP_SERVICE = ActEvalObjDetailApplicationService
        .getInstance();

    /**
     * Expects Base64-serialized values under evaluationObjectIds, taskMap (task id to object id),
     * mergeTaskMap (task id to comma-separated task ids), mustInputFields (area key to required
     * field names), currentShowTaskId and isAllImportIndicators; each is read through toString, so
     * a missing key throws before any work starts.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // objIds serves only the emptiness check and the name lookup; the tasks that are processed
        // come from taskMap.
        List<Long> objIds = (List<Long>)SerializationUtils.deSerializeFromBase64(map.get("evaluationObjectIds")
            .toString());
        Map<Long, Long> taskMap = (Map<Long, Long>)SerializationUtils.deSerializeFromBase64(map.get("taskMap")
            .toString());
        // A null taskMap becomes an empty map, so nothing is checked or submitted and total comes
        // out as zero.
        if (taskMap == null) {
            taskMap = new HashMap<>(16);
        }
        Map<Long, String> mergeTaskMap =
            (Map<Long, String>)SerializationUtils.deSerializeFromBase64(map.get("mergeTaskMap").toString());
        HashMap<Object, Object> mustInputFields =
            (HashMap<Object, Object>)SerializationUtils.deSerializeFromBase64(map.get("mustInputFields").toString());
        if (!HRObjectUtils.isEmpty(mustInputFields)) {
            LOG.info("mustInputFields: {}", mustInputFields);
        }
        // Compared as text with each task id, so the task currently on screen is exempt from the
        // not-evaluated check.
        String currentShowTaskId =
            (String)SerializationUtils.deSerializeFromBase64(map.get("currentShowTaskId").toString());
        @SuppressWarnings("unchecked")
        HashMap<String, Object> isAllImportIndicators = (HashMap<String, Object>)SerializationUtils
            .deSerializeFromBase64(map.get("isAllImportIndicators").toString());

        //获取任务id集合
        List<Long> tasklist = taskMap.keySet().stream().collect(Collectors.toList());
        // The same localized hint accompanies every progress report.
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作", "SubmitBatchEvalObjTask_0", "opmc-epa-business");
        feedbackProgress(20, desc, null);
        // Returning here ends the run after the 20 percent report, with no custom data fed back.
        if (ObjectUtils.isEmpty(objIds)) {
            return;
        }
        // 不允许提交的消息集合
        Map<String, Object> failMap = new HashMap<>(16);
        // 已处理/已退回/已失效/已被他人操作 的消息集合
        List<String> processedList = new ArrayList<>(10);
        List<String> returnedList = new ArrayList<>(10);
        List<String> expiredList = new ArrayList<>(10);
        List<String> mutexedList = new ArrayList<>(10);
        // 必填字段未填写
        List<String> validateMustList = new ArrayList<>(10);
        // 任务未评估完成
        List<String> notEvalList = new ArrayList<>(10);
        // 异常
        List<String> errorList = new ArrayList<>(16);
        //可提交任务（前置校验）
        List<Long> canSubmitTask = new ArrayList<>(16);

        // Status rows are fetched once for all task ids; getInNoOperateTaskStatus then scans this
        // array for each task instead of querying again.
        DynamicObject[] taskDys = FLOW_RU_PROC_APPLICATION_SERVICE.queryNoOperateTasksById(tasklist);

        // 查询人员姓名+工号
        Map<Long, String> personNameAndNumberMap = APP_SERVICE.getPersonNameAndNumberByIds(objIds);
        // Each entry maps a workflow task id to its evaluation object id; the object id is used
        // for the name lookup and for the success list.
        for (Map.Entry<Long, Long> taskEntry : taskMap.entrySet()) {
            Long taskId = taskEntry.getKey();
            Long id = taskEntry.getValue();
            LOG.info("obj:{} ,submitTask taskId:{}", id, taskId);
            // 根据任务id查询任务状态
            String taskStatus = getInNoOperateTaskStatus(taskId, taskDys);
            // Name and number text used as the {0} argument in every message about this task.
            String personNameAndNumber = personNameAndNumberMap.get(id);

            // 不允许提交
            if (taskStatus != null) {
                // A task whose status row was found is skipped in every case; it gets a message in
                // each list whose code equals its status, and in none if no code matches.
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.PROCESSED.getCode(), processedList);
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.RETURNED.getCode(), returnedList);
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.EXPIRED.getCode(), expiredList);
                continue;
            }

            // Always false here; isValidateMust uses it as its running result.
            boolean flag = false;
            // 判断必填字段是否有未填值
            boolean validateMust = isValidateMust(mustInputFields, validateMustList, taskId, personNameAndNumber, flag,
                notEvalList, currentShowTaskId, isAllImportIndicators);
            // True means the task has already put a message into validateMustList or notEvalList,
            // so it is left out of the submission.
            if (validateMust) {
                continue;
            }

            canSubmitTask.add(taskId);
        }
        // 处理进度
        feedbackProgress(60, desc, null);
        // Collects object ids, not task ids, of the checked tasks whose submission succeeded.
        List<Long> submitTaskSuccessList = new LinkedList<>();
        List<Long> canSubmitTaskWithMergeTask = new ArrayList<>(10);
        // 如果任务存在合并任务，则合并任务一起提交
        for (Long taskIdTmp : canSubmitTask) {
            // A merge value such as "101,102" sends tasks 101 and 102 in place of the checked
            // task, while a value with no comma, or no value at all, sends only the checked task
            // itself.
            String mergeTaskStr = mergeTaskMap.get(taskIdTmp);
            if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
                for (String mergeTaskId : mergeTaskStr.split(",")) {
                    canSubmitTaskWithMergeTask.add(Long.valueOf(mergeTaskId));
                }
            } else {
                canSubmitTaskWithMergeTask.add(taskIdTmp);
            }
        }
        // Every collected id goes to the workflow service in a single call, and the returned map
        // is read by task id below.
        Map<Long, Boolean> taskIdResultMap =
            FLOW_RU_PROC_APPLICATION_SERVICE.submitTask(canSubmitTaskWithMergeTask);
        // Success and workflow errors are counted per checked task, not per merged task.
        for (Long taskId : canSubmitTask) {
            Long id = taskMap.get(taskId);
            LOG.info("obj:{} ,submitTask taskId:{}", id, taskId);

            // Reads the result under the checked task id itself, so that id must be a key of
            // taskIdResultMap.
            boolean submitTask = taskIdResultMap.get(taskId).booleanValue();
            if (submitTask) {
                submitTaskSuccessList.add(id);
            } else {
                String msg =
                        ResManager.loadKDString("{0}：调用绩效工作流失败，请联系IT管理员。", "SubmitBatchEvalObjTask_1", "opmc-epa-business", personNameAndNumberMap.get(id));
                errorList.add(msg);
            }
        }

        // Unlike submitTaskSuccessList, this takes every task id the workflow reported as
        // successful, merged ones included, so their records are locked as well.
        List<Long> realSuccessTaskIdList = new ArrayList<>(10);

        // Entries with a null key, or with a null or false value, are ignored.
        if (taskIdResultMap != null) {
            for (Map.Entry<Long, Boolean> entry : taskIdResultMap.entrySet()) {
                if (entry == null) {
                    continue;
                }

                Long taskId = entry.getKey();
                Boolean success = entry.getValue();
                if (taskId != null && success != null && success) {
                    realSuccessTaskIdList.add(taskId);
                }
            }
        }
        // The general, plus/minus, attachment and custom records of the successful tasks are set
        // non-editable; the step is skipped when nothing succeeded.
        if(!realSuccessTaskIdList.isEmpty()){
            //提交成功的任务，其评估记录设置为不可编辑
            ACTEVAL_APP_SERVICE.updateGenIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateAddSubIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateAttachIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateCustomRecordCanEditByTask(realSuccessTaskIdList, false);
        }

        //处理进度
        feedbackProgress(80, desc, null);

        // "fail" counts every task in taskMap that is not in submitTaskSuccessList, so status,
        // required-field and workflow failures are all included; for example 5 tasks with 3
        // successes gives fail 2 and total 5.
        HashMap<String, Object> resultMap = new HashMap<>(16);
        failMap.put(FAIL_PROCESSED_KEY, processedList);
        failMap.put(FAIL_RETURNED_KEY, returnedList);
        failMap.put(FAIL_EXPIRED_KEY, expiredList);
        failMap.put(FAIL_MUTEXED_KEY, mutexedList);
        failMap.put("validateMustList", validateMustList);
        failMap.put("notEvalList", notEvalList);
        failMap.put("errorList", errorList);
        resultMap.put("failMap", failMap);
        resultMap.put("success", submitTaskSuccessList.size());
        resultMap.put("fail", tasklist.size() - submitTaskSuccessList.size());
        resultMap.put("total", tasklist.size());
        feedbackCustomdata(resultMap);
    }

    /**
     * Loads one required-field area's records for a task, selecting only the required fields. It
     * returns null for an unknown key and, for general and custom areas, when no record matches
     * the configuration. It adds a not-evaluated message when the result is an empty array for a
     * task other than the one on screen and the area is not marked as fully imported.
     */
    private DynamicObject[] getAreaObjects(String areaKey, List<String> mustInputFieldList, Long taskId,
        String personNameAndNumber, List<String> notEvalList, String currentShowTaskId,
        HashMap<String, Object> isAllImportIndicators) {
        DynamicObject[] areaObjects = null;
        // 拼接必填字段
        StringBuilder mustInputField = new StringBuilder();
        // Joins the names with commas and no trailing comma, so ["a","b"] becomes "a,b", which is
        // the select list of the entity queries.
        for (int i = 0; i < mustInputFieldList.size(); i++) {
            mustInputField.append(mustInputFieldList.get(i));
            if (i < mustInputFieldList.size() - 1) {
                mustInputField.append(",");
            }
        }
        String mustInputFieldStr = mustInputField.toString();
        // Every area query is limited to records whose flowrutask equals this task.
        QFilter qFilter = new QFilter("flowrutask", "=", taskId);
        QFilter[] flowrutasksFilter = {qFilter};

        // The fixed keys cover the plus/minus, attachment and summary areas; keys with the general
        // or custom prefix reach default and are handled by the prefix checks below.
        switch (areaKey) {
            case "PLUS_MINUS_AREA_mustInputFields":
                // 项目加减分区域
                areaObjects = ADD_SUB_EVAL_RECORD_ENTITY.query(mustInputFieldStr, flowrutasksFilter);
                break;
            case "ATTACH_AREA_mustInputFields":
                // 附加信息区域
                areaObjects = ATTACH_EVAL_RECORD_ENTITY.query(mustInputFieldStr, flowrutasksFilter);
                break;
            case "SUM_AREA_mustInputFields":
                // 指标汇总区域
                areaObjects = OBJ_SUM_AREA_INS_ENTITY_SERVICE.query(mustInputFieldStr, flowrutasksFilter);
                break;
            default:
                break;
        }

        if (areaKey.startsWith("NORMAREAMUST_")) {
            // 常规区域
            String[] areaKeyArr = areaKey.split("NORMAREAMUST_");
            // A key such as "NORMAREAMUST_123" splits into "" and "123", so confId is "123"; area
            // is added to the select list because the filter below reads it.
            String confId = areaKeyArr[1];
            DynamicObject[] normAreaObjects =
                GEN_EVAL_RECORD_ENTITY.query(mustInputFieldStr + ",area", flowrutasksFilter);
            if (!HRObjectUtils.isEmpty(normAreaObjects)) {
                // 根据areaConfId过滤
                List<DynamicObject> normAreaList = Arrays.stream(normAreaObjects).filter(areaObject -> {
                    long areaId = areaObject.getLong("area");
                    // Each record's general area instance is looked up by id to read its
                    // configuration, which costs one query per record.
                    DynamicObject[] genareainsObjects = OBJ_GEN_AREA_INS_ENTITY_SERVICE.query("areaconf",
                        new QFilter[] {new QFilter("id", "=", Long.valueOf(areaId))});
                    if (!HRObjectUtils.isEmpty(genareainsObjects) && genareainsObjects.length > 0) {
                        String areaconfId = genareainsObjects[0].getString("areaconf.id");
                        return HRStringUtils.equals(confId, areaconfId);
                    }
                    return false;
                }).collect(Collectors.toList());
                // If no record matches confId, areaObjects stays null rather than an empty array,
                // so the not-evaluated check below does not fire and isValidateMust skips the
                // area.
                if (!HRObjectUtils.isEmpty(normAreaList)) {
                    areaObjects = normAreaList.toArray(new DynamicObject[normAreaList.size()]);
                }
            }
        }

        if (areaKey.startsWith("CUSTAREAMUST_")) {
            // 自定义区域
            String[] areaKeyArr = areaKey.split("CUSTAREAMUST_");
            String confId = areaKeyArr[1];
            // Custom records carry their configuration directly in areaconf, so the match needs no
            // extra query.
            DynamicObject[] custAreaObjects =
                CUSTOM_AREA_RECORD_ENTITY.query(mustInputFieldStr + ",areaconf", flowrutasksFilter);
            if (!HRObjectUtils.isEmpty(custAreaObjects)) {
                // 根据areaConfId过滤
                List<DynamicObject> custAreaList = Arrays.stream(custAreaObjects).filter(areaObject -> {
                    String areaconfId = areaObject.getString("areaconf");
                    return HRStringUtils.equals(confId, areaconfId);
                }).collect(Collectors.toList());
                if (!HRObjectUtils.isEmpty(custAreaList)) {
                    areaObjects = custAreaList.toArray(new DynamicObject[custAreaList.size()]);
                }
            }
        }
        // Only an empty array triggers this check, which for the fixed-key areas means the task
        // has no record there.
        if (areaObjects != null && areaObjects.length == 0
            && !HRStringUtils.equals(taskId.toString(), currentShowTaskId)) {
            if(!isValidateNotEval(areaKey, isAllImportIndicators)) {
                notEvalList.add(ResManager.loadKDString("{0}：任务未评估完成。", "SubmitBatchEvalObjTask_2", "opmc-epa-business",
                    personNameAndNumber));
            }
        }
        // null also means that no general or custom record matched the configuration.
        return areaObjects;
    }

    /**
     * 判断该区域是否已批量导入指标
     */
    private boolean isValidateNotEval(String areaKey, HashMap<String, Object> isAllImportIndicators) {
        // Returns true only when a general area's "isAllImportIndicators_" + confId entry, or the
        // plus/minus area's "isAllImportIndicators_PLUS_MINUS" entry, reads "true" through
        // toString, so both Boolean TRUE and the string "true" count; every other key returns
        // false.
        if (areaKey.startsWith("NORMAREAMUST_")) {
            // 常规区域
            String[] areaKeyArr = areaKey.split("NORMAREAMUST_");
            String confId = areaKeyArr[1];
            String isAllImportIndicatorsKey = "isAllImportIndicators_"+confId;
            Object isAllImport = isAllImportIndicators.get(isAllImportIndicatorsKey);
            if(isAllImport != null && HRStringUtils.equals(isAllImport.toString(), "true")) {
                return true;
            }
        }else if (areaKey.startsWith("PLUS_MINUS_AREA_")) {
            //项目加减分区域
            Object isAllImport = isAllImportIndicators.get("isAllImportIndicators_PLUS_MINUS");
            // The plus/minus key "PLUS_MINUS_AREA_mustInputFields" used in getAreaObjects has this
            // prefix.
            if(isAllImport != null && HRStringUtils.equals(isAllImport.toString(), "true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the task must not be submitted, either because an area has no records and
     * is not marked as imported, or because a record leaves a required field empty. It stops at
     * the first failure, so a task gets at most one message across validateMustList and
     * notEvalList.
     */
    private boolean isValidateMust(HashMap<Object, Object> mustInputFields, List<String> validateMustList, Long taskId,
        String personNameAndNumber, boolean flag, List<String> notEvalList, String currentShowTaskId,
        HashMap<String, Object> isAllImportIndicators) {
        if (!HRObjectUtils.isEmpty(mustInputFields)) {
            for (Map.Entry<Object, Object> mustFieldsEntry : mustInputFields.entrySet()) {
                // Keys are area keys and values are lists of field names; the map's iteration
                // order decides which area reports first.
                String areaKey = (String)mustFieldsEntry.getKey();
                List<String> mustInputFieldList = (List<String>)mustFieldsEntry.getValue();

                // An area with an empty field list is skipped, and the areas iterated after it in
                // this HashMap are still validated.
                if (flag || HRObjectUtils.isEmpty(mustInputFieldList)) {
                    continue;
                }
                // 查询区域记录
                DynamicObject[] areaObjects = getAreaObjects(areaKey, mustInputFieldList, taskId, personNameAndNumber,
                    notEvalList, currentShowTaskId, isAllImportIndicators);
                // A null result, from an unknown key or an unmatched general or custom
                // configuration, lets the area pass unchecked.
                if (areaObjects != null) {

                    // Mirrors the condition in getAreaObjects, which has already recorded the
                    // not-evaluated message whenever this branch returns true.
                    if (areaObjects.length == 0 && !HRStringUtils.equals(taskId.toString(), currentShowTaskId)) {
                        //校验是否已批量导入指标
                        if(isValidateNotEval(areaKey, isAllImportIndicators)) {
                            continue;
                        }else {
                            return flag = true;
                        }

                    }
                    for (DynamicObject areaObject : areaObjects) {
                        if (flag) {
                            break;
                        }
                        // Each record is checked field by field, and the first empty value ends
                        // the whole validation.
                        for (String areaValiField : mustInputFieldList) {
                            Object fieldValue = areaObject.get(areaValiField);
                            // HRObjectUtils.isEmpty decides emptiness for plain values; a
                            // multi-select basedata value that passes it is checked below for an
                            // empty collection.
                            if (HRObjectUtils.isEmpty(fieldValue)) {
                                LOG.info("areaKey:{} ,areaValiField:{} ,fieldValue:{}", areaKey, areaValiField,
                                    fieldValue);
                                validateMustList.add(ResManager.loadKDString("{0}：存在必填字段未填写",
                                    "SubmitBatchEvalObjTask_3", "opmc-epa-formplugin", personNameAndNumber));
                                return flag = true;
                            } else {
                                if (fieldValue instanceof MulBasedataDynamicObjectCollection) {
                                    MulBasedataDynamicObjectCollection mulFieldValue =
                                        (MulBasedataDynamicObjectCollection)fieldValue;
                                    if (mulFieldValue.isEmpty()) {
                                        LOG.info("areaKey:{} ,areaValiField:{} ,fieldValue:{}", areaKey, areaValiField,
                                            fieldValue);
                                        validateMustList.add(ResManager.loadKDString("{0}：存在必填字段未填写",
                                            "SubmitBatchEvalObjTask_3", "opmc-epa-formplugin", personNameAndNumber));
                                        return flag = true;
                                    }

                                }
                            }
                        }
                    }
                }

            }
        }
        // Reached only when no area failed, so with the false passed from execute it returns
        // false.
        return flag;
    }

    /**
     * Adds a message naming the person and the status label only when the status equals code;
     * execute calls it once per status code.
     */
    private void setFailList(String taskStatus, String personNameAndNumber, String code, List<String> failList) {
        if (HRStringUtils.equals(taskStatus, code)) {
            failList.add(ResManager.loadKDString("{0}：任务{1}", "SubmitBatchEvalObjTask_4", "opmc-epa-formplugin",
                personNameAndNumber, getStatusText(taskStatus)));
        }
    }

    /**
     * Maps a workflow status code to its localized label for the failure message; any code not
     * listed gives an empty label.
     */
    private String getStatusText(String taskStatus) {
        switch (taskStatus) {
            case "20":
                return ResManager.loadKDString("待评估", "SubmitBatchEvalObjTask_5", "opmc-epa-formplugin");
            case "30":
                return ResManager.loadKDString("评估中", "SubmitBatchEvalObjTask_6", "opmc-epa-formplugin");
            case "40":
                return ResManager.loadKDString("已评估", "SubmitBatchEvalObjTask_7", "opmc-epa-formplugin");
            case "60":
                return ResManager.loadKDString("已失效", "SubmitBatchEvalObjTask_8", "opmc-epa-formplugin");
            case "80":
                return ResManager.loadKDString("已退回", "SubmitBatchEvalObjTask_9", "opmc-epa-formplugin");
            default:
                return "";
        }
    }

    /**
     * Returns the taskstatus of the first row whose id equals taskId, skipping null rows, or null
     * when no row matches, which lets the task go on to the field checks.
     */
    private String getInNoOperateTaskStatus(Long taskId, DynamicObject[] taskDys) {
        for (DynamicObject dy : taskDys) {
            if (dy != null) {
                // The Long taskId is unboxed against the primitive from getLong, so the ids
                // compare by value rather than by reference.
                if (taskId == dy.getLong("id")) {
                    return dy.getString("taskstatus");
                }
            }

        }
        return null;
    }

}

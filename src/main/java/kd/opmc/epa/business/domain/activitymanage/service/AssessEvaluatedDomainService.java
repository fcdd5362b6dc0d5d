/*
 * Moves evaluation objects into and out of the performance evaluation stage. A batch start reads
 * the objects and validates them. It then stores start status 20 on the eligible ones. For each of
 * those it builds a workflow process request under one shared batch number, moves the object to
 * the evaluating node and saves a new activity record. The requests become published batch tasks
 * and the start status is then set to 10, while progress counters and a per-object fail list build
 * up in one result map. Completing an evaluation closes the current node and, on the last planned
 * node, the whole assessment.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * 评估对象-领域服务
 */
public class AssessEvaluatedDomainService {
    private static final Log log = LogFactory.getLog(AssessEvaluatedDomainService.class);
    /**
     * Service singletons are fetched once at class load; the class keeps no instance fields, so
     * every call works only on its arguments and on what these services return.
     */
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();

    private static final BatchFlowTaskService BATCH_FLOW_TASK_SERVICE = BatchFlowTaskService.getInstance();

    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService.getInstance();

    public static AssessEvaluatedDomainService getInstance() {
        return ServiceFactory.getService(AssessEvaluatedDomainService.class);
    }

    /**
     * 完成评估
     *
     * @param evalObjectId
     */
    public void completeEvaluate(Long evalObjectId) {
        // An empty id stops the call with an exception before any query runs.
        if (ObjectUtils.isEmpty(evalObjectId)) {
            throw new KDException(new ErrorCode("completeEvaluate", "evalObjectId is empty"));
        }
        DynamicObject evalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryObjForCompleteEval(evalObjectId);
        // The number of plan entries on the activity is the index of the final node, and it is
        // compared with nodeindex below.
        DynamicObjectCollection timeplanEntry = evalObj.getDynamicObjectCollection("activity.timeplanentry");
        //1.评估对象当前为评估中
        if (evalObj.getLong("assessnode.id") == AssessNodeStatusEnum.EVALUATING.getNodeId() && HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus()) &&
                HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus())) {
            // Example: with three plan entries, nodeindex 3 makes this the last node and nodeindex
            // 2 does not.
            boolean isLastNode = timeplanEntry.size() == evalObj.getInt("nodeindex");
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            evalObj.set("modifier", userId);//修改人、修改时间
            evalObj.set("modifytime", date);
            evalObj.set("evalfinishtype", EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType());
            evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));//完成评估后的绩效档案版本号=主动触发时的绩效档案版本号
            evalObj.set("nodestatus", isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());//流转至已评估（若当前为最后节点则置空）
            if (isLastNode) {//为当前绩效方案最后节点，则整个绩效流程完成
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                // Clearing node and index leaves the object on no node at all; completetime uses
                // the same timestamp as modifytime.
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("completetime", date);
            }
            // The object is saved first, then the matching record from queryEvalRecord is closed
            // with the same timestamp and user.
            ACTIVITY_EVALUATION_OBJECT_ENTITY.saveOne(evalObj);
            DynamicObject evalRecord = ACTIVITY_RECORD_ENTITY.queryEvalRecord(evalObjectId);
            // The record is marked evaluated even on the last node, where the object itself gets a
            // null node status.
            evalRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
            evalRecord.set("endtime", date);//结束时间
            evalRecord.set("modifier", userId);//修改人、修改时间
            evalRecord.set("modifytime", date);
            ACTIVITY_RECORD_ENTITY.saveOne(evalRecord);
            return;
        }
        // Reached for any other node, node status or assessment status, including an object whose
        // assessment is already completed.
        throw new KDException(new ErrorCode("completeEvaluate", ResManager.loadKDString("该评估对象当前绩效业务活动不为：绩效评估-评估中", "AssessEvaluatedDomainService_0", "opmc-epa-business")));
    }

    /**
     * 通过活动id查询已评估的评估对象id
     *
     * @param activityId
     * @return
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        // Plain delegation; the record entity service alone decides which records count as
        // evaluated, formulated or summarized.
        return ACTIVITY_RECORD_ENTITY.queryEvaluatedObjIdByActivityId(activityId);
    }

    /**
     * 通过活动id查询已制定目标的评估对象id
     *
     * @param activityId
     * @return
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return ACTIVITY_RECORD_ENTITY.queryFormulatedObjIdByActivityId(activityId);
    }

    /**
     * 根据活动id查询 已经完成绩效总结 的participateObjIdList
     * @param activityId
     * @return
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        return ACTIVITY_RECORD_ENTITY.queryPerfSummaryedObjIdByActivityId(activityId);
    }

    /**
     * 批量启动绩效评估
     *
     * @param evalObjectIds
     * @param nodeIndex
     * @return
     */
    public ResponseResult startEvaluate(List<Long> evalObjectIds, int nodeIndex) {
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(evalObjectIds);
        if (ObjectUtils.isEmpty(evalObjs)) {
            // When no object is found for the ids, the call returns a fail response with code 200
            // and a localized message, and no progress data.
            return ResponseResult.fail(200, ResManager.loadKDString("要启动的评估对象ID[evalObjectIds]为必填项", "AssessEvaluatedDomainService_1", "opmc-epa-business"));
        }
        int allSize = evalObjs.length;
        HashMap<String, Object> resultMap = new HashMap<>(16);
        // Seeds valTotalNum and startTotalNum with the number of objects found, which can be fewer
        // than the ids passed.
        builerProgressResult(resultMap, allSize, "0");
        // excuteValEval returns true when validation fails, with the validation result put into
        // resultMap. No object has been touched at that point.
        if(excuteValEval(evalObjs,allSize,resultMap)) {
            return ResponseResult.fail(200, resultMap);
        }
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        // 过滤可启动的评估对象并标记为启动中
        DynamicObjectCollection dyColl = updateEvalStatus2Starting(evalObjs, failList);
        // valDealNum was never set in this map, because validation output is copied here only on
        // failure, so this sets it to allSize.
        builerProgressResult(resultMap, allSize, "1");
        // successSize starts at the filtered count; objects dropped by the filter are already in
        // failList and still count as failures through allSize minus successSize.
        int successSize = dyColl.size();
        // Nothing in this method changes suspendcount, so the response reports 0 suspended.
        int suspendcount = 0;
        //查询生成批量任务的BatchNo
        String batchNo = BATCH_FLOW_TASK_SERVICE.requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);
        //查询未完成的批量任务
        List<Long> cannotStartEvaObjList = BatchStartEvalEntityService.getInstance().getActevaobjUnCompletedTask(evalObjectIds,TaskTypeEnum.EVAL_START.getValue());
        //设置业务流程数据列表
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
        // dyColl holds the same instances as evalObjs, so the node changes made in this loop reach
        // storage through the save of evalObjs after the loop.
        for (int i = 0; i < dyColl.size(); i++) {
            DynamicObject evalObj = (DynamicObject) dyColl.get(i);
            // 判断是否是下达目标成功的绩效评估对象
            if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() && HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()) && evalObj.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()) {
                // Objects that still have an unfinished EVAL_START batch task are counted as
                // failed and skipped: they get no process request, no node change and no activity
                // record.
                if (cannotStartEvaObjList.contains(evalObj.getLong("id"))){
                    successSize--;
                    buiderFailResult(failList,evalObj,ResManager.loadKDString("绩效评估流程正在启动中，请稍后再试 ","AssessEvaluatedDomainService_3", "opmc-epa-business"));
                    continue;
                }
                // Every request carries the batch number fetched once above, so one call produces
                // one batch.
                FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj,batchNo);
                evalFlowRuProcBoList.add(flowRuProcBo);
                // Adds 1 to startDealNum for each object accepted; three accepted objects give
                // startDealNum 3.
                builerProgressResult(resultMap, 1, "2");
                // 变更评估对象的绩效评估活动
                updateEvalObj(nodeIndex, date, userId, evalObj);
                // 添加评估对象的绩效活动记录
                addActivityRecord(nodeIndex, evalObj, date, userId);
            } else {
                buiderFailResult(failList, evalObj, ResManager.loadKDString("尚未进入绩效评估流程或绩效评估流程已完成 ", "AssessEvaluatedDomainService_2", "opmc-epa-business"));
                successSize -= 1;
            }
        }
        // Turns the collected requests into batch task data of type EVAL_START; the publisher then
        // receives the task ids and type, so the workflows are started from published tasks and
        // not directly in this loop.
        BatchFlowTaskResultBo startEvaResultBo = BATCH_START_EVAL_ENTITY_SERVICE.generateBatchFlowTaskData(evalFlowRuProcBoList,TaskTypeEnum.EVAL_START.getValue());
        // 生成批量任务后发布启动评估的批量任务数据
        StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(),startEvaResultBo.getTaskType());
        // Ids cover every object that passed the filter, including those skipped for an unfinished
        // task.
        List<Long> ids = dyColl.stream().map(coll -> coll.getLong("id")).collect(Collectors.toList());
        // 保存评估对象
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(evalObjs);
        //更新评估对象发起状态
        updateEvalObjStartStatus(ids,"10");
        // Example: 5 objects, 2 rejected by the filter and 1 with an unfinished task give
        // totalcount 5, sucesscount 2, failcount 3 and three failList entries.
        buiderResult(allSize, successSize, suspendcount, failList, resultMap);
        return ResponseResult.success(resultMap);
    }

    /**
     * 更新评估对象发起状态
     * @param evalObjectIds
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        // Stamps the status on each object returned by queryEvalObjStatusById, then saves them all
        // in one call.
        DynamicObject[] startingObj = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> evalObj.set("startstatus", status));
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(startingObj);
    }

    /**
     * 评估对象绩效档案校验
     * @param evalObjs
     * @return
     */
    private boolean excuteValEval(DynamicObject[] evalObjs, int allSize, HashMap<String, Object> resultMap) {
        // Validation runs on all found objects before any state changes, and a failure blocks the
        // whole batch.
        HashMap<String, Object> validateDataMap =  EvalObjUtils.startCheckTask(evalObjs);
        // After these two calls valTotalNum and startTotalNum equal allSize, and valDealNum grows
        // by allSize.
        builerProgressResult(validateDataMap,allSize,"0");
        builerProgressResult(validateDataMap,allSize,"1");
        // validateIsStartTask reads the result back from this JSON text, not from the map itself.
        String data = JSONObject.toJSONString(validateDataMap);
        Boolean isStartTask = validateIsStartTask(data);
        if(!isStartTask) {
            // Validation output is copied into resultMap only on failure, replacing any key of the
            // same name.
            resultMap.putAll(validateDataMap);
            return true;
        }
        return false;
    }

    private Boolean validateIsStartTask(String data) {
        // Start is allowed only when the JSON parses, has a non-empty data map, and that map's
        // failcount is absent or not above zero. Example: failcount 0 passes and failcount 2
        // blocks the batch.
        JSONObject resultDate = JSONObject.parseObject(data);
        if(Objects.isNull(resultDate)) {
            return Boolean.FALSE;
        }
        Map<String, Object> dataMap = MapUtils.getMap(resultDate, "data");
        if(HRObjectUtils.isEmpty(dataMap)) {
            return Boolean.FALSE;
        }
        Integer failcount = MapUtils.getInteger(dataMap, "failcount");
        if(!Objects.isNull(failcount) && failcount > 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 过滤非下达目标成功的绩效评估对象，并将绩效评估对象状态修改为：启动中
     *
     * @param evalObjs
     * @param failList
     */
    private DynamicObjectCollection updateEvalStatus2Starting(DynamicObject[] evalObjs, List<Map<String, String>> failList) {
        // Keeps objects at the target formulation node with target-formulated status and matching
        // nodeindex; every other object goes to failList with a reason.
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        for (DynamicObject evalObj : evalObjs) {
            if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() &&
                    HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()) &&
                    evalObj.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()) {
                //更新评估对象发起状态为启动中
                String startStatus = evalObj.getString("startstatus");
                // An object already marked 20 is refused, so two calls cannot both start it.
                if (HRStringUtils.equals(startStatus, "20")) {
                    buiderFailResult(failList, evalObj, ResManager.loadKDString("评估对象的绩效评估任务已启动或已完成", "AssessEvaluatedDomainService_4", "opmc-epa-business"));
                    continue;
                }
                evalObj.set("startstatus", "20");//启动中
                dyColl.add(evalObj);
            } else {
                buiderFailResult(failList, evalObj, ResManager.loadKDString("尚未进入绩效评估流程或绩效评估流程已完成 ", "AssessEvaluatedDomainService_2", "opmc-epa-business"));
            }
        }
        List<Long> ids = (List<Long>) dyColl.stream().map(coll -> coll.getLong("id")).collect(Collectors.toList());
        // These are the ids just marked "20" in memory. The queried objects are saved with "20".
        updateEvalObjStartStatus(ids,"20");
        return dyColl;
    }

    /**
     * Type 0 sets both totals to val, type 1 adds val to valDealNum, and any other type adds val
     * to startDealNum.
     */
    private void builerProgressResult(HashMap<String, Object> resultMap, int val, String type) {
        if (HRStringUtils.equals(type, "0")) {
            resultMap.put("valTotalNum", val);
            resultMap.put("startTotalNum", val);
        } else if (HRStringUtils.equals(type, "1")) {
            resultMap.put("valDealNum", setDealNum(resultMap.get("valDealNum"), val));
        } else {
            resultMap.put("startDealNum", setDealNum(resultMap.get("startDealNum"), val));
        }
    }

    /**
     * A missing or non-Integer previous value is replaced by val, and an Integer is summed; 4 plus
     * 1 gives 5.
     */
    private int setDealNum(Object obj, int val) {
        if (Objects.isNull(obj)) {
            return val;
        }

        if (obj instanceof Integer) {
            return (Integer) obj + val;
        } else {
            return val;
        }
    }

    /**
     * Puts the counts and failList under data; failcount is allSize minus successSize, not the
     * size of failList.
     */
    private void buiderResult(int allSize, int successSize, int suspendcount, List<Map<String, String>> failList, HashMap<String, Object> resultMap) {
        // 构建结果数据
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", allSize);
        message.put("sucesscount", successSize);
        message.put("failcount", allSize - successSize);
        message.put("suspendcount", suspendcount);
        message.put("failList", failList);
        resultMap.put("data", message);
    }

    /**
     * Each entry carries the person's name and number and the performance file number, so the
     * caller can tell which object failed and why.
     */
    private void buiderFailResult(List<Map<String, String>> failList, DynamicObject evalObj, String detail) {
        Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
        failMessage.put("dealername", evalObj.getString("person.name"));
        failMessage.put("dealernum", evalObj.getString("person.number"));
        failMessage.put("preffileno", evalObj.getString("perffile.number"));
        failMessage.put("detail", detail);
        failList.add(failMessage);
    }

    /**
     * 变更评估对象绩效评估活动
     *
     * @param nodeIndex
     * @param date
     * @param userId
     * @param evaluationObj
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        // Changes the object only in memory; startEvaluate stores it when it saves all found
        // objects.
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------", AssessNodeStatusEnum.EVALUATING.getNodeId(), nodeIndex, AssessNodeStatusEnum.EVALUATING.getStatus());
        evaluationObj.set("modifier", userId);//修改人、修改时间
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
    }

    /**
     * 添加评估对象的绩效活动记录
     *
     * @param nodeIndex
     * @param evaluationObj
     * @param date
     * @param userId
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // A new record is created and saved at once for each started object, while the object
        // itself waits for the batch save.
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        // endtime gets the same timestamp as createtime and modifytime.
        activityRecord.set("endtime", date);//结束时间
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);//创建者/人，创建时间
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);//修改人、修改时间
        activityRecord.set("modifytime", date);
        ACTIVITY_RECORD_ENTITY.saveOne(activityRecord);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }

    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj,String batchNo) {
        // The flow version comes from evalflow on the object, while both organization ids come
        // from the activity's scheme, not from the object.
        long flowVid = evaluationObj.getLong("evalflow.id");
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        // Each object costs two lookups, one for the activity's scheme and one for its execute
        // scheme.
        DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");
        // 查询执行方案节点处理人设置方式
        DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        // Reads the handler setting mode of the execute scheme's workflow for node key "4"; a null
        // or empty result becomes an empty string in the request.
        String settingmode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "4");
        // workflowType is fixed to 2, and batchNo ties the request to the batch of the
        // startEvaluate call that built it.
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder().flowVid(flowVid)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(StringUtils.isEmpty(settingmode) ? "" : settingmode)
                .workflowType("2")
                .batchNo(batchNo)
                .build();
        return flowRuProcBo;
    }
}

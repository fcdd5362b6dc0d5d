/*
 * Starts the performance evaluation workflow for a batch of evaluation objects as a scheduled
 * background task, and reports progress and a final result map back to the caller. execute first
 * runs a validation check and stops if that check reports failures. It then drops objects that are
 * not at the target-formulated node or already have startstatus 20, and marks the rest as 20 in
 * the database. For each remaining object with no uncompleted start task, it builds a flow-run
 * bean, moves the object to the evaluating node and saves an activity record; the beans are then
 * turned into batch task data and published in chunks of 200. Finally the objects are saved, their
 * startstatus is set to 10, and counts plus a fail list are fed back.
 */
package kd.opmc.epa.business.task;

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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

import org.apache.commons.collections.MapUtils;

/**
* @Description: 启动评估对象
*/
    public class StartEvaluatedTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(StartEvaluatedTask.class);

    /**
     * 绩效流程运行时数据库操作服务
     */
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    /**
     * 评估对象数据库操作服务
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    /**
     * Creates and saves the activity record written for each started object.
     */
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    /**
     * 考核方案应用服务
     */
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    /**
     * Used in buildEvaluationProcBo to reach the execute scheme and, through it, the performance
     * workflow.
     */
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    /**
     * 绩效流程定义领域服务
     */
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    /**
     * Supplies the batch number shared by every flow bean built in one run.
     */
    private static final BatchFlowTaskService BATCH_FLOW_TASK_SERVICE = BatchFlowTaskService.getInstance();
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    /**
     * Turns each chunk of flow beans into batch task records whose ids are then published.
     */
    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService.getInstance();

    /**
     * Delegates unchanged to the base class; every progress report in execute goes through here.
     */
    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    /**
     * Expects params "evalObjectIds" (a List of Long) and "nodeindex" (an int that becomes the
     * node index of started objects); returns without any feedback when no objects are found.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(evalObjectIds);
        if(ObjectUtils.isEmpty(evalObjs)){
            return;
        }
        // allSize counts every queried object and is the denominator for all progress values and
        // the totalcount of the result, including objects rejected later.
        int allSize = evalObjs.length;
        // Shared progress map: builerProgressResult writes totals and dealt counts into it, and
        // buiderResult adds the final "data" entry.
        HashMap<String,Object> resultMap = new HashMap<>(16);
        String desc = ResManager.loadKDString("启动绩效评估校验中...",
                "StartEvaluatedTask_0",
                "opmc-epa-business", new Object[0]);
        builerProgressResult(resultMap,allSize,"0");
        feedbackProgress(0, desc, resultMap);
        // A true result means validation found failures and its own map was already fed back, so
        // nothing is started.
        if (excuteValEval(evalObjs,allSize)) {
            return;
        }
        int nodeIndex = (int) params.get("nodeindex");
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // Receives one message map per rejected object from both filtering stages and becomes
        // failList in the result.
        List<Map<String,String>> failList = Lists.newArrayListWithCapacity(10);

        // 1. 修改评估对象的startstatus为‘20’
        DynamicObjectCollection dyColl = updateEvalStatus2Starting(evalObjs, failList);

        desc = ResManager.loadKDString("启动绩效评估中...",
                "StartEvaluatedTask_1",
                "opmc-epa-business", new Object[0]);
        // Validation counts as the first half of the bar, so this is allSize / (allSize * 0.02),
        // about 50 for any allSize; intValue truncates the double.
        Double processVal = allSize / (allSize * 2 * 0.01);
        builerProgressResult(resultMap,allSize,"1");
        feedbackProgress(processVal.intValue(), desc, resultMap);
        // Objects rejected by updateEvalStatus2Starting are already absent from dyColl, so they
        // count as failures through allSize - successSize without being decremented here. Example:
        // with 5 queried, 1 rejected there and 1 still starting below, successSize is 3 and
        // failcount is 2.
        int successSize = dyColl.size();
        // Never changed, so the result always reports suspendcount 0.
        int suspendcount = 0;
        // 2. 循环 批量插入绩效流程相关的表
        String batchNo = BATCH_FLOW_TASK_SERVICE.requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);

        // Holds one flow bean per object that passes both checks; the beans are published only
        // after the loop.
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);

        // 查询正在启动中的评估对象数据，若有则过滤掉
        List<Long> cannotStartEvaObjList = BatchStartEvalEntityService.getInstance().getActevaobjUnCompletedTask(evalObjectIds,TaskTypeEnum.EVAL_START.getValue());
        for (int i = 0; i < dyColl.size(); i++) {
            DynamicObject evalObj = (DynamicObject)dyColl.get(i);
            // 启动前进行状态校验
            if (evalObj.getLong("assessnode.id") !=
                    NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() ||
                    !HRStringUtils.equals(evalObj.getString("nodestatus"),
                            AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()) ||
                    evalObj.getLong("nodeindex") !=
                            AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()) {
                buiderFailResult(failList, evalObj, ResManager.loadKDString(
                        "尚未进入绩效评估流程或绩效评估流程已完成 ",
                        "StartEvaluatedTask_2",
                        "opmc-epa-business", new Object[0]));
                successSize--;
                continue;
            }
            // 校验评估对象的任务状态是否为正在启动中，若正在启动，则过滤掉，若未启动触发工作流
            if(cannotStartEvaObjList.contains(evalObj.getLong("id"))){
                // Checked against the list fetched once before the loop, so tasks created after
                // that query are not seen.
                successSize--;
                buiderFailResult(failList, evalObj, ResManager.loadKDString(
                        "绩效评估流程正在启动中，请稍后再试 ",
                        "StartEvaluatedTask_3",
                        "opmc-epa-business", new Object[0]));
                continue;
            }
            // Runs two extra queries per object (assessment scheme and execute scheme) to fill the
            // org ids and the setting mode.
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, batchNo);
            evalFlowRuProcBoList.add(flowRuProcBo);
            // Second half of the bar: for allSize 4 and i 0, (0+1+4)/0.08 gives 62. Because i
            // counts over dyColl, the bar reaches 100 only when every queried object passed the
            // first filter.
            Double process = (i+1+allSize) / (allSize * 2 * 0.01);
            // Adds one to startDealNum for each object that passes both checks.
            builerProgressResult(resultMap,1,"2");
            // Changes are made in memory only and are persisted by the save after the loop.
            updateEvalObj(nodeIndex , date, userId, evalObj);
            // Each activity record is saved immediately, before any flow message is published.
            addActivityRecord(nodeIndex, evalObj, date, userId);
            feedbackProgress(process.intValue(), desc, resultMap);
        }
        // Chunks hold at most 200 beans: 450 beans give chunks of 200, 200 and 50, each published
        // as its own message; an empty list publishes nothing.
        List<List<FlowRuProcBo>> evaFlowRuProcBoPartList = Lists.partition(evalFlowRuProcBoList, 200);
        for(List<FlowRuProcBo> ruProBoList:evaFlowRuProcBoPartList) {
            BatchFlowTaskResultBo startEvaResultBo = BATCH_START_EVAL_ENTITY_SERVICE.generateBatchFlowTaskData(ruProBoList,TaskTypeEnum.EVAL_START.getValue());
            StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(), startEvaResultBo.getTaskType());
        }

        // 3. 批量更新评估对象
        List<Long> ids = (List<Long>)dyColl.stream().map(
                coll -> (coll.getLong("id"))).collect(Collectors.toList());
        // Saves the whole queried array, persisting the evaluating-node fields set in the loop.
        // These objects still hold startstatus 20 in memory, and the 10 is written afterwards from
        // freshly queried rows.
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(evalObjs);
        // Every object marked as starting by this run ends with startstatus "10".
        updateEvalObjStartStatus(ids, "10");
        buiderResult(allSize, successSize, suspendcount, failList,resultMap);
        // Feeds back the map holding totals, dealt counts and the data entry with counts and
        // failList.
        feedbackCustomdata(resultMap);
    }

    /**
     * Re-queries the objects by id and saves them with startstatus set, so it does not rely on the
     * callers' in-memory copies; execute calls it with "20" before starting and with "10" at the
     * end.
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds,String status) {
        // 修改评估对象的启动状态
        DynamicObject[] startingObj = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjStatusById(evalObjectIds);
         Arrays.stream(startingObj)
                .forEach(
                        evalObj -> evalObj.set("startstatus",status)
                );
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(startingObj);
    }

    /*
    * 校验是否可以执行启动绩效评估
    * */
    private boolean excuteValEval(DynamicObject[] evalObjs,int allSize) {
        // After the check, valTotalNum and startTotalNum become allSize and valDealNum is raised
        // by allSize, so validation shows as complete.
        HashMap<String, Object> validateDataMap = EvalObjUtils.startCheckTask(evalObjs);
        builerProgressResult(validateDataMap,allSize,"0");
        builerProgressResult(validateDataMap,allSize,"1");
        // The map is serialized and parsed again for validateIsStartTask; the nested data value
        // comes back as a fastjson JSONObject, which is a Map.
        String data = JSONObject.toJSONString(validateDataMap);
        Boolean isStartTask = validateIsStartTask(data);
        if (!isStartTask) {
            // On failure the validation map, not execute's resultMap, becomes the task's final
            // custom data.
            feedbackCustomdata(validateDataMap);
            return true;
        }
        return false;
    }
    /*
    * 解析校验结果，判断是否可以启动
    * */
    private Boolean validateIsStartTask(String data) {

        // Returns false when the parsed JSON is null, when there is no non-empty "data" map, or
        // when data.failcount is above 0; a missing failcount counts as success.
        JSONObject resultDate = JSONObject.parseObject(data);
        if (Objects.isNull(resultDate)) {
            return Boolean.FALSE;
        }
        Map<String, Object> dataMap = MapUtils.getMap(resultDate, "data");
        if(HRObjectUtils.isEmpty(dataMap)){
            return Boolean.FALSE;
        }
        Integer failcount = MapUtils.getInteger(dataMap, "failcount");
        if(!Objects.isNull(failcount) && failcount > 0){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
    * @Description: 更新评估对象的启动状态为 10
    */
    private void updateEvalObjStatus2Started(DynamicObject evalObj) {
        evalObj.set("startstatus", "10");
    }

    /**
    * @Description: 更新评估对象的启动状态为 20
    */
    private DynamicObjectCollection updateEvalStatus2Starting(
            DynamicObject[] evalObjs, List<Map<String, String>> failList) {
        // Returns the objects that pass both checks, with startstatus set to 20 both in memory and
        // in the database; rejected objects only get a fail message.
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        for(DynamicObject evalObj: evalObjs){
            // 启动前进行状态校验
            if (evalObj.getLong("assessnode.id") !=
                    NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()
                    || !HRStringUtils.equals(evalObj.getString("nodestatus"),
                    AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()) ||
                    evalObj.getLong("nodeindex") !=
                            AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()) {
                buiderFailResult(failList, evalObj, ResManager.loadKDString(
                        "尚未进入绩效评估流程或绩效评估流程已完成 ",
                        "StartEvaluatedTask_2",
                        "opmc-epa-business", new Object[0]));
                continue;
            }

            // 启动状态已为 20 的评估对象不再启动
            String startStatus = evalObj.getString("startstatus");
            // Objects already at 20 are reported and left out, so they are not marked or started
            // again by this path.
            if (HRStringUtils.equals(startStatus, "20")){
                buiderFailResult(failList, evalObj, ResManager.loadKDString(
                        "评估对象的绩效评估任务已启动或已完成",
                        "StartEvaluatedTask_4",
                        "opmc-epa-business", new Object[0]));
                continue;
            }
            evalObj.set("startstatus", "20");
            dyColl.add(evalObj);
        }
        List<Long> ids = (List<Long>)dyColl.stream().map(
                coll -> (coll.getLong("id"))).collect(Collectors.toList());
        // Persists 20 before any flow bean is built or published.
        updateEvalObjStartStatus(ids,"20");
        return dyColl;
    }

    /*
    * 记录校验及启动的进度
    * */
    private void builerProgressResult(HashMap<String,Object> resultMap,int val,String type) {
        // Type "0" sets both totals to val, "1" adds val to valDealNum, and any other type adds
        // val to startDealNum.
        if (HRStringUtils.equals(type, "0")) {
            resultMap.put("valTotalNum",val);
            resultMap.put("startTotalNum",val);
        }else if(HRStringUtils.equals(type, "1")){
            resultMap.put("valDealNum",setDealNum(resultMap.get("valDealNum"),val));
        }else {
            resultMap.put("startDealNum",setDealNum(resultMap.get("startDealNum"),val));
        }

    }
    /*
    * 累加已处理数量
    * */
    private int setDealNum(Object obj,int val) {
        // Accumulates the count: null gives val, an Integer gives the sum (3 plus 1 gives 4), and
        // any other type restarts at val.
        if (Objects.isNull(obj)) {
            return val;
        }
        if(obj instanceof Integer){
            return (Integer)obj + val;
        }
        return val;
    }
    /*
    * 构建进度结果
    * */
    private void buiderResult(int allSize,int successSize,int suspendcount,
                              List<Map<String,String>> failList,HashMap<String,Object> resultMap) {
        // failcount is derived as allSize - successSize, not from failList.size().
        Map<String,Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount",allSize);
        message.put("sucesscount",successSize);
        message.put("failcount",allSize - successSize);
        message.put("suspendcount",suspendcount);
        message.put("failList",failList);
        resultMap.put("data", message);
    }

    /*
    * 构建进度失败错误信息结果
    * */
    private void buiderFailResult(List<Map<String,String>> failList,DynamicObject evalObj,String detail) {
        // Records the person name, person number and performance file number for display, with the
        // reason stored in detail.
        Map<String,String> failMessage = Maps.newHashMapWithExpectedSize(16);
        failMessage.put("dealername",evalObj.getString("person.name"));
        failMessage.put("dealernum",evalObj.getString("person.number"));
        failMessage.put("preffileno",evalObj.getString("perffile.number"));
        failMessage.put("detail",detail);
        failList.add(failMessage);
    }

    /**
     * @Description: 启动绩效评估流程
     * @Param: [evaluationObj, batchNo]
     */
    private FlowRuResultBo startProcess(DynamicObject evaluationObj, String batchNo) {
        // Builds the bean and starts one flow directly. It logs an error and returns null if any
        // id is 0, the period is empty, the year is 0 or no person is set.
        log.info(" ----------【启动评估流程】开始执行----------");
        // 2.1. *构建*启动评估流程时绩效流程的bo
        FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evaluationObj, batchNo);
        // 2.2. 启动流程, 绩效流程运行时数据库操作服务的【启动流程】方法
        if (flowRuProcBo.getActEvalObjId() == 0L
                || flowRuProcBo.getActivityId() == 0L
                || flowRuProcBo.getAdminOrgId() == 0L
                || flowRuProcBo.getFlowVid() == 0L
                || flowRuProcBo.getPerfOrgId() == 0L
                || HRStringUtils.isEmpty(flowRuProcBo.getAssessPeriod())
                || flowRuProcBo.getAssessYear() == 0
                || ObjectUtils.isEmpty(flowRuProcBo.getPerson())) {
            log.error("启动评估流程时数据有误，无法启动流程，FlowRuProcBo:[{}]", flowRuProcBo.toString());
            return null;
        }
        FlowRuResultBo resultBo = FLOW_RU_PROC_DOMAIN_SERVICE.startProcess(flowRuProcBo);
        log.info(" ----------【启动评估流程】执行成功----------");
        return resultBo;
    }

    /**
     * @Description: 更新评估流程单据体的评估流程实例
     * @Param: [evaluationObj, processInstIds]
     */
    private boolean updateEvalFlowEntry(DynamicObject evaluationObj, List<Long> processInstIds) {
        // 1. 获取评估流程单据体
        DynamicObjectCollection evalFlowEntry = evaluationObj.getDynamicObjectCollection("evalflowentry");
        // Returns false for a missing or empty entry collection; otherwise it writes process
        // instance ids into entry rows by position.
        if (ObjectUtils.isEmpty(evalFlowEntry)) {
            log.error("更新评估流程单据体的评估流程实例失败，评估流程单据体为空");
            return false;
        }
        // 2. 更新评估流程单据体的评估流程实例
        for (int proIndex = 0; proIndex < processInstIds.size(); proIndex++){
            // Requires at least as many entry rows as process ids; row n receives id n.
            DynamicObject evalFlow = (DynamicObject) evalFlowEntry.get(proIndex);
            evalFlow.set("evalflowru",processInstIds.get(proIndex));
        }
        return true;
    }

    /**
     * @Description: 更新评估对象
     * @Param: [nodeIndex, date, userId, evaluationObj]
     */
    private void updateEvalObj(int nodeIndex,
                               Date date, long userId, DynamicObject evaluationObj) {
        // In-memory only: moves the object to the evaluating node and status with the caller's
        // nodeIndex and stamps the modifier and time; execute persists these changes in its final
        // save.
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
                AssessNodeStatusEnum.EVALUATING.getNodeId(), nodeIndex,
                AssessNodeStatusEnum.EVALUATING.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
    }

    /**
     * @Description: 添加评估对象的绩效活动记录
     * @Param: [nodeIndex, evaluationObj, date, userId]
     */
    private void addActivityRecord(
            int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        // Writes one record per started object that mirrors the node, status and nodeIndex set by
        // updateEvalObj, using the same date as endtime, createtime and modifytime.
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // 3. 添加绩效活动记录
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        // b. 评估对象
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        // c. 节点单据体的评估任务
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        // d. 节点单据体的节点状态
        activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
        // e. 发生记录的进度
        activityRecord.set("nodeindex", nodeIndex);
        // f. 发生时间
        activityRecord.set("endtime", date);
        // g. 触发方式
        activityRecord.set("starttype", "20");
        // h. 考核周期
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        // i. 考核年度
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        // j. 考核活动
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        // k. 考核组织
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        // l. 基础属性-创建人
        activityRecord.set("creator", userId);
        // m. 基础属性-创建时间
        activityRecord.set("createtime", date);
        // n. 基础属性-修改人
        activityRecord.set("modifier", userId);
        // o. 基础属性-修改时间
        activityRecord.set("modifytime", date);
        // Saved at once, independently of the evaluation object save in execute.
        ACTIVITY_RECORD_ENTITY.saveOne(activityRecord);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }

    /**
     * Reads the flow definition version, person, year, period, object id, activity and position
     * relation from the object, and looks up the assessment scheme and execute scheme through the
     * activity.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String batchNo) {
        // 启动绩效流程, 构建绩效流程实体
        // 1. 基本信息
        // b. 绩效流程定义版本
        long flowVid = evaluationObj.getLong("evalflow.id");
        // c. 被考核人员
        DynamicObject person = evaluationObj.getDynamicObject("person");
        // d. 考核年度
        Integer assessYear = evaluationObj.getInt("assessyear");
        // e. 考核周期
        String assessPeriod = evaluationObj.getString("assessperiod");
        // f. 评估对象
        long actEvalObjId = evaluationObj.getLong("id");
        // g. 考核活动
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        // h. 考核组织
        DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
        // perfOrgId comes from the scheme's createorg, not from the object's perforg field.
        long perfOrgId = schemeDy.getLong("createorg.id");
        // i. 行政组织ID
        long adminOrgId = schemeDy.getLong("adminorg.id");
        // j. 绩效活动
        long activityId = evaluationObj.getLong("activity.id");
        // k. 任职经历ID
        long empPosRelId = evaluationObj.getLong("empposrel.id");
        // l. 设置模式
        DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        // A null or empty setting mode is stored in the bean as an empty string.
        String settingmode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"),"4");
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowVid(flowVid).person(person).perfOrgId(perfOrgId).adminOrgId(adminOrgId)
                .assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId)
                .activityId(activityId).empPosRelId(empPosRelId).settingMode(StringUtils.isEmpty(settingmode)?"":settingmode)
                .workflowType("2").batchNo(batchNo).build();
        return flowRuProcBo;
    }
}

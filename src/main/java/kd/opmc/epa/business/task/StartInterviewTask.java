/*
 * Starts interviews in bulk as a scheduled task. It deserializes interview ids from the task
 * parameters and loads the records. Records whose status is not InterStatusEnum.JOINED or that
 * have no interview flow are rejected, each with a message. Accepted records move to the
 * in-progress status and become flow process objects under one batch number, which are registered
 * as a batch flow task. The records then take the FSOP/FLOP values of their evaluation objects,
 * are saved, and are announced through a start-process message. One resultMap carries the counts
 * through progress reports at 10, 20, 60 and 80 percent and is finally sent as custom data.
 */
package kd.opmc.epa.business.task;

import java.math.BigDecimal;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.ActInsEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

public class StartInterviewTask extends AbstractTask {

    /**
     * Service singletons are shared across runs, while all per-run data lives in locals of
     * execute.
     */
    private static final InterviewObjDomainService         INTERVIEW_OBJ_DOMAIN_SERVICE        = InterviewObjDomainService.getInstance();
    private static final BatchFlowTaskService              BATCH_FLOW_TASK_SERVICE             = BatchFlowTaskService.getInstance();
    private static final BatchStartEvalEntityService       BATCH_START_EVAL_ENTITY_SERVICE       = BatchStartEvalEntityService.getInstance();
    private static final FlowDefProcDomainService          FLOW_DEF_PROC_DOMAIN_SERVICE          = FlowDefProcDomainService.getInstance();
    private static final ActivityEvaluationObjectDomainService
            ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ActInsEntityService               ACT_INS_ENTITY_SERVICE              = ActInsEntityService.getInstance();
    private static final Log                               LOG                                 = LogFactory.getLog(StartInterviewTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Holds one localized message per rejected record, plus one if starting the flows fails.
        List<String> msgList = new ArrayList<>(16);
        // 获取面谈记录id（序列化ids）
        Object[] inteObjs = (Object[]) SerializationUtils.deSerializeFromBase64(map.get("inteObjs").toString());
        // 根据id查询面谈信息
        DynamicObject[] dynamicObjects = INTERVIEW_OBJ_DOMAIN_SERVICE.queryInterviewByPkValue(inteObjs);
        // With no matching records the task returns before any progress or custom data is
        // reported.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // Every count reported below is measured against this total of loaded records.
        int allSize = dynamicObjects.length;
        /*
         * 反馈界面
         */
        HashMap<String, Object> resultMap = new HashMap<>(16);
        // 校验总数
        resultMap.put("valTotalNum", allSize);
        // 校验处理数
        resultMap.put("valDealNum", 0);
        // 发起总数
        resultMap.put("startTotalNum", allSize);
        // 发起处理数
        resultMap.put("startDealNum", 0);
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作", "StartInterviewTask_0",
                "opmc-epa-business", new Object[0]);
        // First report, sent before any validation, so both processed counts are still 0.
        feedbackProgress(10, desc, resultMap);
        List<DynamicObject> successObjList = new ArrayList<>(16);
        // Checks run in order and each failure skips to the next record, so a record failing both
        // checks gets only the status message.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 校验：面谈状态为待面谈
            if (!HRStringUtils.equals(dynamicObject.getString("interstatus"),
                    InterStatusEnum.JOINED.getStatus())) {
                // “{0} {1}：面谈状态未在“待面谈”中，不能启动”
                String errorMsg = ResManager.loadKDString("{0} {1}：面谈状态未在“待面谈”中，不能启动",
                        "StartInterviewTask_1", "opmc-epa-business",
                        new Object[]{dynamicObject.getString("person.name"),
                                     dynamicObject.getString("person.number")});
                msgList.add(errorMsg);
                continue;
            }
            // 校验：面谈流程不为空
            if (HRObjectUtils.isEmpty(dynamicObject.getDynamicObject("interflow"))) {
                // “{0} {1}：面谈流程为空，不能启动”
                String errorMsg = ResManager.loadKDString("{0} {1}：面谈流程为空，不能启动",
                        "StartInterviewTask_2", "opmc-epa-business",
                        new Object[]{dynamicObject.getString("person.name"),
                                     dynamicObject.getString("person.number")});
                msgList.add(errorMsg);
                continue;
            }
            successObjList.add(dynamicObject);
        }
        // Validation has covered every record here, so valDealNum equals the total; for example, 5
        // records with 2 rejected give success 3 and fail 2.
        resultMap.put("valDealNum", allSize);
        resultMap.put("success", successObjList.size());
        resultMap.put("fail", allSize - successObjList.size());
        resultMap.put("total", allSize);
        feedbackProgress(20, desc, resultMap);
        // If no record passes validation, no batch number is requested, nothing is saved, and the
        // validation counts remain final.
        if (!successObjList.isEmpty()) {
            List<FlowRuProcBo> inteFlowRuProcBoList = new ArrayList<>(10);
            try {
                // 获取批次号
                String batchNo = BATCH_FLOW_TASK_SERVICE.requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);
                for (DynamicObject dynamicObject : successObjList) {
                    // 更改状态
                    dynamicObject.set("interstatus", InterStatusEnum.HAVE_IN_HAND.getStatus());
                    dynamicObject.set("starttime", new Date());
                    // 构造推送流程引擎的流程对象
                    FlowRuProcBo flowRuProcBo = buildInterviewProcBo(dynamicObject, batchNo);
                    // 添加到列表
                    inteFlowRuProcBoList.add(flowRuProcBo);
                }
                resultMap.put("valTotalNum", allSize);
                // Every accepted record now has a process object, so the processed counts equal
                // the number of accepted records.
                resultMap.put("valDealNum", inteFlowRuProcBoList.size());
                resultMap.put("startTotalNum", allSize);
                resultMap.put("startDealNum", inteFlowRuProcBoList.size());
                feedbackProgress(60, desc, resultMap);
                // 批量操作任务服务，生成批量任务并获取任务id
                BatchFlowTaskResultBo startEvaResultBo = BATCH_START_EVAL_ENTITY_SERVICE
                        .generateBatchFlowTaskData(inteFlowRuProcBoList,
                                TaskTypeEnum.INTERVIEW_START.getValue());
                // 更新面谈对象的FSOP结果, 需从评估结果中获取
                List<Long> evalObjIds = successObjList.stream()
                        .map(x -> x.getLong("evalobj.id"))
                        .collect(Collectors.toList());
                // 查询评估对象（获取FSOP）
                DynamicObject[] evalObjFsop = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE
                        .queryEvalObjFsopById(evalObjIds);
                // 将评估结果中的FSOP设置到面谈对象中
                setInterviewFsop(successObjList, evalObjFsop);
                // Saves the full loaded array; rejected records go back without changes made by
                // this task.
                INTERVIEW_OBJ_DOMAIN_SERVICE.saveInterview(dynamicObjects);
                // 发布启动流程消息
                StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(),
                        startEvaResultBo.getTaskType());
            } catch (Exception e) {
                // Any exception from requesting the batch number through publishing ends here,
                // including a missing evaluation object in setInterviewFsop.
                LOG.error(e);
                inteFlowRuProcBoList.clear();
                String msg = ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员。",
                        "StartInterviewTask_3", "opmc-epa-business", new Object[0]);
                msgList.add(msg);
            }
            // Counts come from the number of process objects built. The list is emptied when
            // generating, saving or publishing fails.
            resultMap.put("success", inteFlowRuProcBoList.size());
            // For example, after a failure with 5 loaded records, success is 0 and fail is 5, even
            // if some of them were already rejected in validation.
            resultMap.put("fail", allSize - inteFlowRuProcBoList.size());
            resultMap.put("total", allSize);
        }

        // Duplicate messages are removed only when there are two or more, keeping first-occurrence
        // order.
        resultMap.put("msgList", !ObjectUtils.isEmpty(msgList) && msgList.size() > 1
                ? msgList.stream().distinct().collect(Collectors.toList()) : msgList);
        feedbackProgress(80, desc, resultMap);
        // The final resultMap, with counts and messages, is sent as custom data after the last
        // progress report.
        feedbackCustomdata(resultMap);
    }

    /**
     * 设置面谈的FSOP结果，从评估结果中获取
     * @param successObjList 校验通过的面谈对象
     * @param evalObjFsop 评估结果
     */
    private void setInterviewFsop(List<DynamicObject> successObjList, DynamicObject[] evalObjFsop) {
        // Maps each evaluation object id to a pair of its FSOP value and FLOP text, and a repeated
        // id keeps the later row.
        Map<Long, Tuple<BigDecimal,String>> evalFsopMap = Arrays.stream(evalObjFsop)
                .collect(Collectors.toMap(task -> task.getLong("id"),
                        task2 -> new Tuple(task2.getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode()),
                                task2.getString(AssessScoreAbbrEnum.FLOP.getCode())),
                        (task, task2) -> task2));
        // Maps each interview id to its evaluation object id, and a repeated interview id keeps
        // the later entry.
        Map<Long, Long> interNEvalIdMap = successObjList.stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("evalobj.id"), (task, task2) -> task2));
        // One timestamp and one current user id are stamped on every updated record.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject interObj : successObjList) {
            // If the query did not return a record's evaluation object, the lookup yields null and
            // reading item1 throws, which execute reports as a failed start.
            Tuple<BigDecimal,String> bigDecimalStringTuple = evalFsopMap.get(interNEvalIdMap.get(interObj.getLong("id")));
            interObj.set("fsop", bigDecimalStringTuple.item1);
            interObj.set("flop", bigDecimalStringTuple.item2);
            interObj.set("modifier", userId);
            interObj.set("modifytime", date);
        }
    }

    /**
     * 构造面谈活动流程对象
     *
     * @param interviewObj 面谈对象
     * @param batchNo      批次号
     * @return 面谈流程对象
     */
    private FlowRuProcBo buildInterviewProcBo(DynamicObject interviewObj, String batchNo) {
        // The flow version comes from the interview flow, and the interview's own id is passed on
        // as actEvalObjId.
        long flowVid = interviewObj.getLong("interflow.id");
        DynamicObject person = interviewObj.getDynamicObject("person");
        long actEvalObjId = interviewObj.getLong("id");
        long activityId = interviewObj.getLong("interact.id");
        long empPosRelId = interviewObj.getLong("empposrel.id");
        // settingMode stays "" when the record has no interact value.
        String settingMode = "";
        if (!HRObjectUtils.isEmpty(interviewObj)) {
            DynamicObject interActConf = interviewObj.getDynamicObject("interact");
            if (!HRObjectUtils.isEmpty(interActConf)) {
                long perfWorkFlowId = interActConf.getLong("perfworkflow.id");
                // The handler setting mode is looked up from the activity's performance workflow
                // id with the fixed argument "7".
                settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(perfWorkFlowId, "7");
            }
        }
        // The workflow type is always "3", and batchNo ties this object to the other process
        // objects of the same run.
        return FlowRuProcBo.builder().flowVid(flowVid).person(person).actEvalObjId(actEvalObjId)
                .activityId(activityId).empPosRelId(empPosRelId).workflowType("3")
                .settingMode(settingMode).batchNo(batchNo).build();
    }
}

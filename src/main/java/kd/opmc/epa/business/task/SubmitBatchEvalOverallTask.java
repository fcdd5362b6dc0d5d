/*
 * Submits a batch of overall evaluation tasks in two phases and reports progress to the scheduler.
 * execute deserializes the rows, then excuteValEval runs startCheckTask, which asks the flow
 * domain service to verify handlers for each row's flow instance. Any failure there ends the job
 * with the validation result as custom data, and nothing is submitted. Otherwise each row's task
 * id is submitted one at a time, failures are collected through setErrorInfo, and buiderResult
 * writes the final counts under "data". Progress counters live in one shared map updated by
 * builerProgressResult: 0 to 50 percent covers validation and 50 toward 100 covers submission.
 */
package kd.opmc.epa.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * 批量提交
 * 包含校验，提交等步骤
 */
public class SubmitBatchEvalOverallTask extends AbstractTask {

    /**
     * Key of the job parameter that carries the Base64-serialized DynamicObjectCollection of rows
     * to submit.
     */
    private static final String EVALUATION_OBJECTS = "evaluationObjects";
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final ActEvalObjOverallApplicationService APP_SERVICE = ActEvalObjOverallApplicationService.getInstance();
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    @Override
    public void feedbackProgress(int progressPercent, String progressInfo, Map<String, Object> customData) {
        super.feedbackProgress(progressPercent, progressInfo, customData);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Each row must expose id, person.name, person.number, perffile.number, actevalobj.id and
        // actevalobj.evalflowins.id, because the check and the error builders read those paths.
        DynamicObjectCollection evalObjs = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(map.get(EVALUATION_OBJECTS).toString());
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }
        int total = evalObjs.size();
        HashMap<String, Object> resultMap = new HashMap<>(16);
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作", "SubmitBatchEvalOverallTask_0", "opmc-epa-business");
        // Type "0" sets valTotalNum and startTotalNum to the row count before any work starts.
        builerProgressResult(resultMap, total, "0");
        feedbackProgress(0, desc, resultMap);
        // A true result means validation found failures and has already sent its own custom data,
        // so the job stops without submitting any task.
        if (excuteValEval(evalObjs, total)) {
            return;
        }
        // Validation passed for every row, so valDealNum is set to total; the key was unset, so
        // setDealNum yields total itself.
        builerProgressResult(resultMap, total, "1");
        feedbackProgress(50, desc, resultMap);
        int successSize = 0;
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        for (int i = 0; i < total; i++) {
            DynamicObject evalObj = evalObjs.get(i);
            // 每行是一个全面评估任务，经全面评估服务提交到绩效工作流
            Long taskId = evalObj.getLong("id");
            String detail = null;
            // A false result or a missing entry for the task id both count as failure, since only
            // Boolean.TRUE passes.
            if (!Boolean.TRUE.equals(APP_SERVICE.submitTask(Collections.singletonList(taskId)).get(taskId))) {
                detail = ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员。", "SubmitBatchEvalOverallTask_1", "opmc-epa-business");
            }
            if (detail == null) {
                successSize++;
                // startDealNum grows by one per successful submission only, so after failures it
                // stays below startTotalNum.
                builerProgressResult(resultMap, 1, "2");
            } else {
                // The task id keys the single-entry detail map; setErrorInfo ignores that key and
                // turns the message into one failList row.
                setErrorInfo(failList, evalObj, Collections.singletonList(Collections.singletonMap(taskId, detail)));
            }
            // Equals (i + 1 + total) * 50 / total, which maps the submit phase onto 50 to 100
            // percent; with total 2 it is about 75 after the first row and about 100 after the
            // second, truncated by intValue.
            Double process = (i + 1 + total) / (total * 2 * 0.01);
            feedbackProgress(process.intValue(), desc, resultMap);
        }
        // failcount becomes total minus successSize, and suspendcount is always 0 here.
        buiderResult(total, successSize, 0, failList, resultMap);
        feedbackCustomdata(resultMap);
    }

    private boolean excuteValEval(DynamicObjectCollection evalObjs, int total) {
        HashMap<String, Object> validateDataMap;
        //获取阻塞校验结果
        validateDataMap = startCheckTask(evalObjs);
        // The validation result gets the same progress counters as execute's map, so the page can
        // show them if the job stops here; type "1" then sets valDealNum to total.
        builerProgressResult(validateDataMap, total, "0");
        builerProgressResult(validateDataMap, total, "1");
        // The map is round-tripped through fastjson so the nested "data" entry can be read as a
        // map; getIntValue yields 0 when failcount is absent.
        String jsonString = JSONObject.toJSONString(validateDataMap);
        Map<String, Object> dataMap = MapUtils.getMap(JSONObject.parseObject(jsonString), "data");
        if (MapUtils.getIntValue(dataMap, "failcount") > 0) {
            feedbackCustomdata(validateDataMap);
            return true;
        }
        return false;
    }

    /**
     * Returns an empty map when evalObjs is null or empty. Otherwise it asks the flow domain
     * service to verify handlers before the process starts, for every row's evaluation flow instance
     * ("actevalobj.evalflowins.id").
     */
    public static HashMap<String, Object> startCheckTask(DynamicObjectCollection evalObjs) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(evalObjs)) {
            return resultMap;
        }

        // successSize starts at total and is lowered only when the verification result is null or
        // carries code "-1".
        int total = evalObjs.size(), successSize = total;
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        //获取到所有的考核对象
        List<Long> evalObjsIdList = evalObjs.stream().map(row -> row.getLong("actevalobj.evalflowins.id")).collect(Collectors.toList());
        FlowCommonResultBo flowCommonResultBo = FLOW_RU_PROC_DOMAIN_SERVICE.verifyHandlerBeforeStartProcess(evalObjsIdList);


        // A null result fails every row without any failList entries. A "-1" code fails only the
        // rows that have messages, so failList can hold more entries than failcount when a row has
        // several messages.
        if (Objects.isNull(flowCommonResultBo) || HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")) {
            //构建返回消息
            int failureNum = Objects.isNull(flowCommonResultBo) ? total : buiderFailResult(evalObjs, failList, flowCommonResultBo);
            successSize = total - failureNum;
        }
        buiderResult(total, successSize, 0, failList, resultMap);
        return resultMap;
    }

    /**
     * Counts each evaluation object at most once, even when both message maps hold entries for it.
     * Returns 0 on a null result. Messages are looked up by the row's evaluation object
     * ("actevalobj.id") and appended to failList.
     */
    private static int buiderFailResult(DynamicObjectCollection evalObjs, List<Map<String, String>> failList, FlowCommonResultBo flowCommonResultBo) {
        int failureNum = 0;
        if (Objects.isNull(flowCommonResultBo)) {
            return failureNum;
        }

        for (DynamicObject evalObj : evalObjs) {
            Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
            Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();
            // Rows are checked only when at least one of the two message maps has entries;
            // otherwise the row is not counted as failed.
            if (!MapUtils.isEmpty(msgMap) || !MapUtils.isEmpty(corssNodemsgMap)) {
                //获取是否存在考核对象ID对应的报错,
                // 第一个参数是考核对象的信息（有可能是默认的考核对象插件没有进行校验，而是直接走的默认的进行校验，所以两个都进行转换）
                List<Map<Long, String>> detail = msgMap.get(evalObj.getLong("actevalobj.id"));
                List<Map<Long, String>> crossedDetail = corssNodemsgMap.get(evalObj.getLong("actevalobj.id"));
                if (!CollectionUtils.isEmpty(detail) || !CollectionUtils.isEmpty(crossedDetail)) {
                    failureNum++;
                    if (CollectionUtils.isNotEmpty(detail)) setErrorInfo(failList, evalObj, detail);
                    if (CollectionUtils.isNotEmpty(crossedDetail)) setErrorInfo(failList, evalObj, crossedDetail);
                }
            }
        }
        return failureNum;
    }

    /**
     * Appends one failure row per message entry across all maps in detail, so one evaluation
     * object can produce several rows; the Long keys of the detail maps are not used.
     */
    private static void setErrorInfo(List<Map<String, String>> failList, DynamicObject evalObj, List<Map<Long, String>> detail) {
        for (Map<Long, String> detailInfo : detail) {
            for (Map.Entry<Long, String> entry : detailInfo.entrySet()) {
                //失败的人构建失败信息
                Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
                failMessage.put("dealername", evalObj.getString("person.name"));
                failMessage.put("dealernum", evalObj.getString("person.number"));
                // The key is spelled "preffileno"; readers of failList must use that spelling.
                failMessage.put("preffileno", evalObj.getString("perffile.number"));
                failMessage.put("detail", entry.getValue());
                failList.add(failMessage);
            }
        }
    }

    /**
     * Type "0" sets both totals to val, type "1" adds val to valDealNum, and any other type adds
     * val to startDealNum.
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
     * A missing or non-Integer current value is replaced by val rather than added to; for example,
     * startDealNum goes from null to 1 to 2 over two successful submissions.
     */
    private int setDealNum(Object obj, int val) {
        if (Objects.isNull(obj)) return val;
        if (obj instanceof Integer) {
            Integer integer = (Integer) obj;
            return integer + val;
        }
        return val;
    }

    /**
     * Replaces any earlier "data" entry in resultMap with the counts and failList.
     */
    private static void buiderResult(int total, int successSize, int suspendcount, List<Map<String, String>> failList, HashMap<String, Object> resultMap) {
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", total);
        message.put("sucesscount", successSize);
        message.put("failcount", total - successSize);
        message.put("suspendcount", suspendcount);
        message.put("failList", failList);

        resultMap.put("data", message);
    }
}

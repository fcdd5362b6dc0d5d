/*
 * Checks, one evaluation object at a time, whether its workflow instance may be started, while
 * reporting progress and a final summary. execute deserializes the objects, asks the flow domain
 * service to verify each instance, counts failures and, through buiderFailResult, adds one failure
 * row per returned message. buiderResult then wraps the counts and rows under "data", and that map
 * is fed back as the task's custom data.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * <h1>启动绩效管理过程中
 * 校验所有人是否能够被启动</h1>
 */
public class StartEvaluatedCheckTask extends AbstractTask {

    /**
     * One service instance obtained once and shared by every run of this task class.
     */
    private static final FlowRuProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        DynamicObject[] evalObjs = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(map.get("evaluationObjects").toString());
        // 参数校验
        if (ObjectUtils.isEmpty(evalObjs)) {
            // With no objects, neither progress nor custom data is fed back.
            return;
        }
        // 初始化进度条提示
        String desc = ResManager.loadKDString("初始化过程中请勿退出页面，或执行保存等操作", "StartEvaluatedCheckTask_0",
                "opmc-pbs-business");
        this.feedbackProgress(0, desc, null);
        int allSize = evalObjs.length;
        int successSize = allSize;
        HashMap<String, Object> resultMap = new HashMap<>(16);
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        List<Long> ids = Lists.newArrayListWithCapacity(10);
        // Progress is (i+1) * 100 / count, truncated; with 4 objects the steps are 25, 50, 75 and
        // 100.
        for (int i = 0; i < allSize; i++) {
            DynamicObject evalObj = evalObjs[i];
            ids.add(evalObj.getLong("evalflowins.id"));
            // ids holds exactly one flow-instance id here, because it is cleared at the end of
            // each pass, so each verification covers a single object.
            FlowCommonResultBo flowCommonResultBo = FLOW_DEF_PROC_DOMAIN_SERVICE.verifyHandlerBeforeStartProcess(ids);
            // A null result or the code "-1" counts as a failure; a null result lowers successSize
            // but adds no failure row.
            if (Objects.isNull(flowCommonResultBo) || HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")) {
                buiderFailResult(evalObj, failList, flowCommonResultBo);
                successSize -= 1;
            }
            // 计算进度比例 =（当前任务索引+1）/（ 评估对象数量* 0.01）
            Double process = ((i + 1) / ((double) evalObjs.length * 0.01));
            // 反馈进度条提示
            this.feedbackProgress(process.intValue(), desc, null);
            // Without this clear, later checks would also re-verify every earlier instance.
            ids.clear();
        }
        // 结果
        buiderResult(allSize, successSize, failList, resultMap);
        // 任务结果
        this.feedbackCustomdata(resultMap);
    }

    /**
     * failcount is derived, e.g. 5 objects with 2 failures give sucesscount 3 and failcount 2.
     * failList can hold more or fewer rows than failcount, because one object may add several rows
     * or none.
     */
    private void buiderResult(int allSize, int successSize, List<Map<String, String>> failList,
                              HashMap<String, Object> resultMap) {
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", allSize);
        message.put("sucesscount", successSize);
        message.put("failcount", allSize - successSize);
        message.put("failList", failList);
        resultMap.put("data", message);
    }

    /**
     * Adds nothing when the result is null, when both message maps are empty, or when neither map
     * has messages for this object.
     */
    private void buiderFailResult(DynamicObject evalObj, List<Map<String, String>> failList, FlowCommonResultBo flowCommonResultBo) {
        if (Objects.isNull(flowCommonResultBo)) {
            return;
        }
        Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
        Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();
        if (MapUtils.isEmpty(msgMap) && MapUtils.isEmpty(corssNodemsgMap)) {
            return;
        }
        // Both maps are looked up by the evaluation object's own "id", not by the flow-instance id
        // that was verified.
        List<Map<Long, String>> detail = MapUtils.isEmpty(msgMap) ? null : msgMap.get(evalObj.getLong("id"));
        List<Map<Long, String>> crossedDetail = MapUtils.isEmpty(corssNodemsgMap) ? null : corssNodemsgMap.get(evalObj.getLong("id"));
        if (CollectionUtils.isEmpty(detail) && CollectionUtils.isEmpty(crossedDetail)) {
            return;
        }
        if (!CollectionUtils.isEmpty(detail)) {
            // Each map entry becomes one row; only its value is used as the detail text, and the
            // key is ignored.
            for (Map<Long, String> detailInfo : detail) {
                for (Map.Entry<Long, String> entry : detailInfo.entrySet()) {
                    Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
                    failMessage.put("dealername", evalObj.getString("person.name"));
                    failMessage.put("dealernum", evalObj.getString("person.number"));
                    failMessage.put("preffileno", evalObj.getString("perffile.number"));
                    failMessage.put("detail", entry.getValue());
                    failList.add(failMessage);
                }
            }
        }
        // Cross-node messages are appended after the regular ones, in rows of the same shape.
        if (!CollectionUtils.isEmpty(crossedDetail)) {
            for (Map<Long, String> crossedDetailInfo : crossedDetail) {
                for (Map.Entry<Long, String> entry : crossedDetailInfo.entrySet()) {
                    Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
                    failMessage.put("dealername", evalObj.getString("person.name"));
                    failMessage.put("dealernum", evalObj.getString("person.number"));
                    failMessage.put("preffileno", evalObj.getString("perffile.number"));
                    failMessage.put("detail", entry.getValue());
                    failList.add(failMessage);
                }
            }
        }
    }

}

package kd.opmc.epa.business.domain.activitymanage.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;

public class ActivityEvaluationObjectDomainService {

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();

    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    private static final BatchFlowTaskService BATCH_FLOW_TASK_SERVICE = BatchFlowTaskService.getInstance();

    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE;

    /**
     * 检查区域的维护
     */
    private boolean checkGenArea(List<String> msgList, DynamicObject copyToDynamicObject,
        DynamicObject toActivityAssessFrom, DynamicObject fromActivityAssessFrom, String areaName,
        DynamicObject fromAreaConfig, DynamicObject toAreaConfig) {
        boolean checkFlag = true;
        String scoreCalcWayStr = toActivityAssessFrom.getString("scorecalcway");
        String fromScoreCalcWayStr = fromActivityAssessFrom.getString("scorecalcway");
        // A differing calculation way fails the check but does not stop the field checks below, so
        // one area can add this message and one more.
        if (!HRStringUtils.equals(scoreCalcWayStr, fromScoreCalcWayStr)) {
            checkFlag = false;
            String msg =
                ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                    "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                    new Object[] {copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"), areaName});
            msgList.add(msg);
        }
        // The current form's calculation way picks the rule set. A way other than SUM or WEIGHT
        // gets only the check above.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        // 以新方案做基准，
        if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
            if (!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval"))
                || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin"))
                || !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol"))
                || !HRObjectUtils.equals(fromAreaConfig.get("areascore"), toAreaConfig.get("areascore"))
                || !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))) {
                checkFlag = false;
                String msg = ResManager.loadKDString(
                    "{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                    "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                    new Object[] {copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"), areaName});
                msgList.add(msg);
            }

            // Runs only when every earlier check passed and the historical area has reverse points
            // on. It then also requires the same adjust type and upper and lower scores.
            if (checkFlag && fromAreaConfig.getBoolean("reversepoints")) {
                if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))) {
                    checkFlag = false;
                    String msg = ResManager.loadKDString(
                        "{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                        "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                        new Object[] {copyToDynamicObject.getString("person.name"),
                            copyToDynamicObject.getString("person.number"), areaName});
                    msgList.add(msg);
                }
            }
        } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
            if (!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval"))
                || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin"))
                || !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol"))
                || !HRObjectUtils.equals(fromAreaConfig.get("weight"), toAreaConfig.get("weight"))
                || !HRObjectUtils.equals(fromAreaConfig.get("scoresystem.id"), toAreaConfig.get("scoresystem.id"))
                || !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))) {
                checkFlag = false;
                String msg = ResManager.loadKDString(
                    "{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                    "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                    new Object[] {copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"), areaName});
                msgList.add(msg);
            }

            if (checkFlag && fromAreaConfig.getBoolean("reversepoints")) {
                if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))) {
                    checkFlag = false;
                    String msg = ResManager.loadKDString(
                        "{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                        "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                        new Object[] {copyToDynamicObject.getString("person.name"),
                            copyToDynamicObject.getString("person.number"), areaName});
                    msgList.add(msg);
                }
            }

        }
        return checkFlag;
    }

    /**
     * Starts the indicator formulation workflow for each evaluation object that passes validation.
     * Per-object failure reasons are returned in the result map keyed by object id.
     */
    public ResponseResult startFormulateFlow(List<Long> evalObjectIds, int nodeIndex) {
        // 检查参数
        if (ObjectUtils.isEmpty(evalObjectIds)) {
            return ResponseResult.fail(200,
                ResManager.loadKDString("要启动的评估对象ID[evalObjectIds]为必填项",
                    "ActivityEvaluationObjectDomainService_65", "opmc-epa-business", new Object[0]));
        }
        DynamicObject[] evalObjs = this.queryEvaluationObjectById(evalObjectIds);
        // The first object's activity decides the execute scheme and handler setting mode for the
        // whole batch. The query result must not be empty.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        DynamicObject executeScheme =
            EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        String settingMode =
            FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1");
        Map<Long, String> resultMap = new HashMap<>(16);
        Tuple<List<DynamicObject>, String> checkResult = this.validateBeforeStart(evalObjs, resultMap);
        List<DynamicObject> evalObjPassList = checkResult.item1;
        // If validation rejects every object, nothing is started and the reasons collected so far
        // are returned.
        if (ObjectUtils.isEmpty(evalObjPassList)) {
            return ResponseResult.fail(200, resultMap);
        }
        // The status is set for every requested id, including those that failed validation, and
        // set back to "10" after the loop.
        this.updateEvalObjStartStatus(evalObjectIds, "20");
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // One batch number is shared by all starts so their messages can be merged and sent once
        // at the end.
        String batchNo = BATCH_FLOW_TASK_SERVICE.requireBatchNoByBatchTask(TaskTypeEnum.INDICATOR_START);
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        for (int i = 0; i < evalObjPassList.size(); i++) {
            DynamicObject evalObj = evalObjPassList.get(i);
            FlowRuResultBo flowRuResultBo = this.startProcess(evalObj, settingMode, batchNo);
            // A null result counts as a failed start. The object is neither updated nor given an
            // activity record.
            if (flowRuResultBo == null) {
                String personDesc = evalObj.getString("person.name") + " " + evalObj.getString("person.number") + ": ";
                String reason = ResManager.loadKDString("{0}调用启动指标制定工作流接口失败，请联系IT管理员。",
                    "ActivityEvaluationObjectDomainService_24", "opmc-epa-business", new Object[] {personDesc});
                long evalObjId = evalObj.getLong("id");
                resultMap.put(evalObjId, reason);
            } else {
                this.updateEvalObj(nodeIndex, date, userId, evalObj);
                activityRecordList.add(this.getActivityRecord(nodeIndex, evalObj, date, userId));
            }
        }
        // The whole queried array is saved in one call, which persists the objects updated in the
        // loop.
        this.saveEvaluationObject(evalObjs);
        this.updateEvalObjStartStatus(evalObjectIds, "10");
        // Records are saved and the merged message is sent only when at least one workflow
        // started.
        if (!ObjectUtils.isEmpty(activityRecordList)) {
            ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
            SendMessageDTO sendMessageDTO =
                new SendMessageDTO(batchNo, new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN,
                    FlowRuMsgMergeEnum.START_FORMULATE_MUL));
            FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(Collections.singletonList(sendMessageDTO));
        }
        // Success is returned even when some starts failed. Those failures are in the map.
        return ResponseResult.success(resultMap);
    }

}

/*
 * Moves performance-evaluation objects through result confirmation, either starting it or ending
 * it, and reports each failure in a map from object id to message. Starting passes the loaded
 * objects to ListUtils.doStartConfirm with two pieces: a check that rejects an object still being
 * recalculated at the evaluation-process node, and the one-argument updateEvalObj, which advances
 * the object to the confirming node. Ending first abandons any running workflow whose business key
 * is the object id. Objects whose abandon did not fail are then marked confirmed, or completed on
 * the last node, given an activity record, and saved.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.utils.ListUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class ActivityResultConfirmService {

    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    private static final Log log = LogFactory.getLog(ActivityResultConfirmService.class);

    public Map<Long, String> startUpHandle(List<Long> evaluationObjIds) {

        //查询评估对象数据信息
        DynamicObject[] evaluationObjects = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(evaluationObjIds);
        // The check returns an empty string to let an object through and a message to block it. It
        // only blocks when the object is on the evaluation-process node and its type has an
        // isincalc property that is true; testing containsKey first keeps getBoolean from being
        // called on types that lack the field.
        Map<Long, String> validateMap = ListUtils.doStartConfirm(evaluationObjects, (evalObj) -> {
            if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId().longValue() &&
                    evalObj.getDynamicObjectType().getProperties().containsKey("isincalc") &&
                    evalObj.getBoolean("isincalc")) {
                return ResManager.loadKDString("员工考核评估重算中，请稍后启动确认。", "ActivityResultConfirmService_0", "opmc-epa-business");
            }
            return "";
        }, this::updateEvalObj);
        return validateMap;
    }

    public Map<Long, String> terminalHandle(List<Long> evaluationObjIds) {

        //查询评估对象数据信息
        DynamicObject[] evaluationObjects = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(evaluationObjIds);
        // Failures keyed by evaluation object id. The workflow step and the save loop both add to
        // it, and the same map is returned.
        Map<Long, String> validateMap = new HashMap<>();
        //处理流程
        //评估对象ID转工作流业务主键
        List<String> businessIds = new ArrayList<>(evaluationObjIds.size());
        for(Long evaluationObjId : evaluationObjIds){
            businessIds.add(String.valueOf(evaluationObjId));
        }

        // Runs before any object is updated, so a failed abandon keeps that object out of the
        // confirmation loop below.
        workflowHandle(businessIds, validateMap);

        // Walks backwards so that removing by index never shifts an element not yet visited. The
        // caller's list is changed in place and keeps only ids whose workflow step succeeded.
        for (int i = evaluationObjIds.size() - 1; i > -1; i--) {
            if (validateMap.containsKey(evaluationObjIds.get(i))) {
                evaluationObjIds.remove(i);
            }
        }
        for (DynamicObject evalObj : evaluationObjects) {
            if (validateMap.containsKey(evalObj.getLong("id"))) {
                continue;
            }
            int nodeIndex = evalObj.getInt("nodeindex");
            // User and time are read per object, and the same values are written to both the
            // object and its activity record.
            long userId = UserServiceHelper.getCurrentUserId();
            Date now = new Date();
            // All three steps share one try, so a failure on one object is logged and recorded
            // without stopping the rest. The activity record is saved before the object itself.
            try {
                updateEvalObj(nodeIndex, now, userId, evalObj);
                addActivityRecord(nodeIndex, evalObj, now, userId);
                EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(new DynamicObject[]{evalObj});
            } catch (Exception e) {
                log.error(e);
                validateMap.put(evalObj.getLong("id"), ResManager.loadKDString("结果确认结束发生异常！", "ActivityResultConfirmService_1", "opmc-epa-business"));
            }
        }

        return validateMap;
    }

    /**
     * Advances the node index by one, for example from 2 to 3, and puts the object on the
     * confirming node. It then copies the final scores into the confirmed-score fields (FSOP into
     * CFSOP, FLOP into CFLOP) along with their source, so confirmation starts from the current
     * final values. This method only sets fields and does not save.
     */
    private void updateEvalObj(DynamicObject evaluationObj) {

        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------", AssessNodeStatusEnum.CONFIRMING.getNodeId(),evaluationObj.getInt("nodeindex")+1, AssessNodeStatusEnum.CONFIRMING.getStatus());
        evaluationObj.set("modifier", UserServiceHelper.getCurrentUserId());
        evaluationObj.set("modifytime", new Date());
        evaluationObj.set("assessnode", AssessNodeStatusEnum.CONFIRMING.getNodeId());
        evaluationObj.set("nodeindex", evaluationObj.getInt("nodeindex") + 1);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMING.getStatus());
        evaluationObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), evaluationObj.get(AssessScoreAbbrEnum.FSOP.getCode()));
        evaluationObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), evaluationObj.get(AssessScoreAbbrEnum.FLOP.getCode()));
        evaluationObj.set("cfsopsource", evaluationObj.get("sopsource"));
    }

    /**
     * Abandons a workflow only when one is in process; a key with no running process counts as
     * success. An exception is logged and stored under the key parsed back to Long, which matches
     * the Long ids that terminalHandle looks up.
     */
    protected void workflowHandle(List<String> workflowBusinessIdList, Map<Long, String> errorMap) {
        for (String businessKey : workflowBusinessIdList) {
            try {
                if (WorkflowServiceHelper.inProcess(businessKey)) {
                    WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                }
            } catch (Exception e) {
                log.error(e);
                errorMap.put(Long.parseLong(businessKey), ResManager.loadKDString("流程终止失败，请到流程服务手动终止，未终止流程会影响后续结果确认业务。", "ActivityResultConfirmService_2", "opmc-epa-business"));
            }
        }
    }

    /**
     * Sets the confirmed node and status at the given index. When the index equals the number of
     * rows in the activity's time plan, this is the last node: the node fields are cleared and the
     * assessment is marked completed with the same timestamp. With three time-plan rows, nodeindex
     * 3 completes the object, while nodeindex 2 leaves it on the confirmed node.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {

        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",AssessNodeStatusEnum.CONFIRMED.getNodeId(),nodeIndex,AssessNodeStatusEnum.CONFIRMED.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.CONFIRMED.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
        DynamicObjectCollection timeplanEntry = evaluationObj.getDynamicObjectCollection("activity.timeplanentry");
        boolean isLastNode = timeplanEntry.size() == nodeIndex;
        if (isLastNode) {
            evaluationObj.set("nodestatus", null);
            evaluationObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
            evaluationObj.set("assessnode", null);
            evaluationObj.set("nodeindex", null);
            evaluationObj.set("completetime", date);
        }
    }

    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {

        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // Starts from an empty record and fills it to log a finished confirmed node, copying
        // period, year, activity, organisation and scores from the evaluation object.
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.CONFIRMED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        // ose and ole capture the object's fsop and flop values as they stand when confirmation
        // ends.
        activityRecord.set("ose", evaluationObj.get("fsop"));
        activityRecord.set("ole", evaluationObj.get("flop"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        ACTIVITY_RECORD_ENTITY.saveOne(activityRecord);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }
}

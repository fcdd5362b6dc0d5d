/*
 * Sends performance evaluation records that sit at the result-confirmation activity back to the
 * activity before it. It does this either as a check only (validate) or as the real batch
 * operation (evalBatchBack). Both entry points load the records by the request ids, run the
 * per-record validate, and pass an id-to-message error map to buildEvalBatchBackResult. The real
 * operation also rewrites each passing record in updateEvalObj. Then confirmBackHandle saves the
 * records and deletes their result-confirmation records in one transaction, and workflowHandle
 * abandons running workflows for records still being confirmed.
 */
package kd.opmc.epa.business.domain.evalback.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.NodeIdScoreEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 结果确认-批量退回domainservice实现类
 *
 */
public class ActEvalObjConfirmBackDomainService implements IBackDomainService {

    /**
     * Logger for the start and end of each batch and for exceptions caught in the transaction and
     * workflow steps.
     */
    private static final Log log = LogFactory.getLog(ActEvalObjConfirmBackDomainService.class);
    /**
     * Shared singleton that loads evaluation records by id and saves the rewritten records.
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    /**
     * Shared singleton used to delete each record's activity records for the result-confirmation
     * node once the record is sent back.
     */
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    /**
     * Returns the instance held by ServiceFactory rather than building a new one, so callers share
     * one service.
     */
    public static ActEvalObjConfirmBackDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjConfirmBackDomainService.class);
    }

    /**
     * Check-only variant: it runs the same per-record checks as evalBatchBack but changes no data.
     */
    @Override
    public EvalBatchBackResult validate(List<EvalBatchBackDto> evalBatchBackDtoList) {
        log.info("confirm back validate start..., evalBatchBackDtoList:" + evalBatchBackDtoList);
        // An empty or null request yields an empty result without querying anything.
        if (CollectionUtils.isEmpty(evalBatchBackDtoList)) {
            return new EvalBatchBackResult();
        }
        List<Long> actObjIds = new ArrayList<>(10);
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            actObjIds.add(evalBatchBackDto.getEvalObjId());
        }
        Map<Long, String> errorMap = new HashMap<>(16);
        Map<Long, DynamicObject> evalObjMap = new HashMap<>(16);
        // The query can return fewer records than ids requested; ids with no record fall through
        // to a null map lookup below.
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(actObjIds);
        for (DynamicObject evalObj : evalObjs) {
            evalObjMap.put(evalObj.getLong("id"), evalObj);
        }
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            DynamicObject evalObj = evalObjMap.get(evalBatchBackDto.getEvalObjId());
            // A null record here produces the "record does not exist" message from the
            // single-record validate.
            String errorMsg = this.validate(evalObj);
            if (!HRStringUtils.isEmpty(errorMsg)) {
                errorMap.put(evalBatchBackDto.getEvalObjId(), errorMsg);
            }
        }
        // Passing true means every id without an error message is reported as a success, because
        // nothing was written that could fail.
        EvalBatchBackResult evalBatchBackResult = this.buildEvalBatchBackResult(evalBatchBackDtoList, errorMap, true);
        log.info("confirm back validate end...,errorMap:" + errorMap);
        return evalBatchBackResult;
    }

    /**
     * Real batch send-back: records that fail validation are skipped and recorded in errorMap,
     * while the rest are collected for one save, delete and workflow pass.
     */
    @Override
    public EvalBatchBackResult evalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        log.info("confirm back start..., evalBatchBackDtoList:" + evalBatchBackDtoList);
        if (CollectionUtils.isEmpty(evalBatchBackDtoList)) {
            return new EvalBatchBackResult();
        }
        List<Long> actObjIds = new ArrayList<>(10);
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            actObjIds.add(evalBatchBackDto.getEvalObjId());
        }
        Map<Long, String> errorMap = new HashMap<>(16);
        List<DynamicObject> updateEvalObjList = new ArrayList<>(10);
        List<Long> deleteRecordEvalObjIdList = new ArrayList<>(10);
        List<String> workflowBusinessIdList = new ArrayList<>(10);
        Map<Long, DynamicObject> evalObjMap = new HashMap<>(16);
        // Records are loaded once and mutated in place by updateEvalObj, so the objects saved
        // later are these same instances.
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(actObjIds);
        for (DynamicObject evalObj : evalObjs) {
            evalObjMap.put(evalObj.getLong("id"), evalObj);
        }
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            DynamicObject evalObj =  evalObjMap.get(evalBatchBackDto.getEvalObjId());
            String errorMsg = this.validate(evalObj);
            if (!HRStringUtils.isEmpty(errorMsg)) {
                errorMap.put(evalBatchBackDto.getEvalObjId(), errorMsg);
                continue;
            }
            // The status is read before updateEvalObj overwrites it, because the workflow decision
            // below depends on the original value.
            String nodeStatus = evalObj.getString("nodestatus");
            // Each object is moved back to the node found from its own activity plan.
            Long preAssessNodeId = getPreAssessNodeStatusEnum(evalObj);
            // The record id also goes to the delete list, so its result-confirmation activity
            // records are removed in the same transaction as the save.
            updateEvalObjList.add(updateEvalObj(evalObj, preAssessNodeId));
            deleteRecordEvalObjIdList.add(evalObj.getLong("id"));
            // Only records whose original status was CONFIRMING get their workflow abandoned.
            // Other statuses that passed validation are moved back without touching workflow.
            if (AssessNodeStatusEnum.CONFIRMING.getStatus().equals(nodeStatus)) {
                workflowBusinessIdList.add(String.valueOf(evalObj.getLong("id")));
            }
        }
        // confirmBackHandle can add per-record workflow errors to errorMap and returns false if
        // the transaction or any workflow abandonment failed.
        boolean isSuccess = confirmBackHandle(updateEvalObjList, deleteRecordEvalObjIdList, workflowBusinessIdList, errorMap);
        EvalBatchBackResult evalBatchBackResult = this.buildEvalBatchBackResult(evalBatchBackDtoList, errorMap, isSuccess);
        log.info("confirm back end...,errorMap:" + errorMap + isSuccess);
        return evalBatchBackResult;
    }

    /**
     * 获取上一个业务活动的活动id，即：结果确认上一个step的业务活动
     * @param evalObj 被评估对象
     * @return 上一个业务活动的id
     */
    protected Long getPreAssessNodeStatusEnum(DynamicObject evalObj) {
        // Walks the activity plan entries in order. The entry just before the last one whose
        // activity is result-confirmation is taken as the previous node.
        DynamicObjectCollection timeplanEntrys = evalObj.getDynamicObjectCollection("activity.timeplanentry");
        // If no entry matches result-confirmation, index stays 0 and the first entry's activity id
        // is returned.
        int index = 0;
        for(int i = 0;i < timeplanEntrys.size();i ++){
            DynamicObject timeplanEntry = timeplanEntrys.get(i);
            // Later matches overwrite earlier ones, so with several result-confirmation entries
            // the one before the last match wins.
            if(timeplanEntry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.RESULT_CONFIRM.getNodeId()){
                index = i - 1;
            }
        }
        DynamicObject preNode = timeplanEntrys.get(index);
        return preNode.getDynamicObject("activity").getLong("id");
    }

    /**
     * 校验
     * @param evalObj 被评估对象
     * @return 校验结果
     */
    protected String validate(DynamicObject evalObj) {
        // The checks run in order and the first failing one decides the message. A null return
        // means the record may be sent back.
        String errorMsg = null;
        if (evalObj == null) {
            errorMsg = ResManager.loadKDString("当前评估记录不存在。", "ActEvalObjConfirmBackDomainService_0", "opmc-epa-formplugin", new Object[0]);
        } else {
            DynamicObject assessNodeDyn = evalObj.getDynamicObject("assessnode");
            String nodeStatus = evalObj.getString("nodestatus");
            // A record with no current activity is treated as finished and cannot be sent back.
            if(assessNodeDyn == null) {
                errorMsg = ResManager.loadKDString("考核完成的记录不支持退回操作。", "ActEvalObjConfirmBackDomainService_1", "opmc-epa-formplugin", new Object[0]);
            } else if(assessNodeDyn.getLong("id") != NodeTabMapEnum.RESULT_CONFIRM.getNodeId()) {
                errorMsg = ResManager.loadKDString("当前评估记录的绩效业务活动不是结果确认。", "ActEvalObjConfirmBackDomainService_2", "opmc-epa-formplugin", new Object[0]);
            } else if(HRStringUtils.isEmpty(nodeStatus)) {
                errorMsg = ResManager.loadKDString("确认状态为空的不支持退回操作", "ActEvalObjConfirmBackDomainService_3", "opmc-epa-formplugin", new Object[0]);
            } else if(HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMED.getStatus(), nodeStatus)) {
                errorMsg = ResManager.loadKDString("确认状态为已完成的不支持退回操作", "ActEvalObjConfirmBackDomainService_4", "opmc-epa-formplugin", new Object[0]);
            }
        }
        return errorMsg;
    }

    /**
     * 更新评估记录
     *
     * @param evalObj           被评估对象
     * @param preAssessNodeId 上一个业务活动id
     * @return 更新后的评估记录
     */
    protected DynamicObject updateEvalObj(DynamicObject evalObj, Long preAssessNodeId) {
        // Moves the record to the previous activity, lowers its node index by one and marks it
        // CONFIRMED at that activity.
        evalObj.set("assessnode", preAssessNodeId);
        evalObj.set("nodeindex", evalObj.getLong("nodeindex") - 1L);
        evalObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
        // This must run before cfsopsource is cleared below, since the source code chosen for the
        // current score decides which node's stored score becomes the final score.
        Long fSopAssessNodeId = getFSopAssessNodeId(evalObj);
        if (fSopAssessNodeId != null) {
            // The enum names the score, level and source fields of the chosen node. Their values
            // are copied into the final score, final level and fsopsource fields.
            NodeIdScoreEnum nodeIdScoreEnum = NodeIdScoreEnum.getEnumByNodeId(fSopAssessNodeId);
            evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), evalObj.get(nodeIdScoreEnum.getScoreFieldName()));
            evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), evalObj.get(nodeIdScoreEnum.getLevelFieldName()));
            evalObj.set("fsopsource", evalObj.get(nodeIdScoreEnum.getSourceFieldName()));
        }
        // 清空当前score和level
        evalObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), null);
        evalObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), null);
        evalObj.set("cfsopsource", null);
        evalObj.set("cfloplevel", null);
        evalObj.set("cfsopscoresystem", null);
        // Stamps the current user and time as the last modifier, since these records are saved
        // directly.
        long userId = UserServiceHelper.getCurrentUserId();
        evalObj.set("modifier", userId);
        evalObj.set("modifytime", new Date());
        return evalObj;
    }

    /**
     * Maps the current score's source code to the node that produced it. An empty or unknown code
     * returns null, and the final score fields are then left as they were.
     */
    private Long getFSopAssessNodeId(DynamicObject evalObj) {
        String cfsopsource = evalObj.getString("cfsopsource");
        if (HRStringUtils.isEmpty(cfsopsource)) {
            return null;
        }
        switch(cfsopsource) {
            // These three codes share the EVALUATED node, so they copy from the same score fields.
            case "soac":
            case "msoac":
            case "sop":
                return AssessNodeStatusEnum.EVALUATED.getNodeId();
            case "csop":
                return AssessNodeStatusEnum.CALIBRATED.getNodeId();
            case "mpsop":
                return AssessNodeStatusEnum.MPED.getNodeId();
            default:
                return null;
        }
    }

    /**
     * 退回处理
     *
     * @param updateEvalObjList         修改的记录
     * @param deleteRecordEvalObjIdList 删除的记录
     * @param workflowBusinessIdList    终止流程对应的id
     * @param errorMap                  异常map
     * @return 事务是否提交成功
     */
    protected boolean confirmBackHandle(List<DynamicObject> updateEvalObjList, List<Long> deleteRecordEvalObjIdList,
                                        List<String> workflowBusinessIdList, Map<Long, String> errorMap) {
        // An empty update list returns true without opening a transaction. The workflow list is
        // empty too, because ids are only added to it alongside updates.
        boolean flag = true;
        if(CollectionUtils.isEmpty(updateEvalObjList)){
            return flag;
        }
        // The save and the delete share one transaction handle, so an exception in either marks
        // both for rollback.
        TXHandle txHandle = TX.required();
        try {
            EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(updateEvalObjList.toArray(new DynamicObject[0]));
            ACTIVITY_RECORD_ENTITY.deleteRecordByEvalObjIdsAndNodeId(deleteRecordEvalObjIdList, NodeTabMapEnum.RESULT_CONFIRM.getNodeId());
        } catch (Exception e) {
            log.error(e);
            txHandle.markRollback();
            flag = false;
        } finally {
            // The handle is closed in finally on both paths, and workflow handling only starts
            // after that.
            txHandle.close();
        }
        // Workflows are abandoned only when the save and delete did not throw, so a rolled-back
        // batch leaves running processes alone.
        workflowHandle(flag, workflowBusinessIdList, errorMap);
        return flag;
    }

    /**
     * 工作流处理
     *
     * @param flag                   是否事务提交成功
     * @param workflowBusinessIdList 工作流终止businessid
     * @param errorMap               异常map
     */
    protected boolean workflowHandle(boolean flag, List<String> workflowBusinessIdList, Map<Long, String> errorMap) {
        // With flag false nothing is attempted and false is returned unchanged.
        if (flag) {
            for (String businessKey : workflowBusinessIdList) {
                try {
                    // Only keys with a running process are abandoned, so a record with no process
                    // counts as handled.
                    if (WorkflowServiceHelper.inProcess(businessKey)) {
                        WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    }
                } catch (Exception e) {
                    log.error(e);
                    // The business key is the record id as text, so parsing it back gives the
                    // errorMap key. This message replaces the entry for that record, while other
                    // records keep going.
                    errorMap.put(Long.parseLong(businessKey), ResManager.loadKDString("结果确认重置成功，但流程终止失败，请到流程服务手动终止，未终止流程会影响后续结果确认业务。", "ActEvalObjConfirmBackDomainService_5", "opmc-epa-formplugin", new Object[0]));
                    // One failed abandonment turns the whole result false.
                    // buildEvalBatchBackResult then reports every other record with no message of
                    // its own under the generic system-error text.
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 构造返回结果
     *
     * @param evalBatchBackDtoList 输入参数
     * @param errorMap             异常map
     * @param isSuccess            事务或者校验是否成功
     * @return 返回结果
     */
    protected EvalBatchBackResult buildEvalBatchBackResult(List<EvalBatchBackDto> evalBatchBackDtoList,
                                                           Map<Long, String> errorMap, boolean isSuccess) {
        // Each request id lands in exactly one list, so success plus failure always equals the
        // total.
        EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
        List<EvalBackInfoResult> failureBackInfoList = evalBatchBackResult.getFailureBackInfoList();
        List<EvalBackInfoResult> sucessBackInfoList = evalBatchBackResult.getSucessBackInfoList();
        for(EvalBatchBackDto evalBatchBackDto: evalBatchBackDtoList) {
            Long evalObjId = evalBatchBackDto.getEvalObjId();
            // A record-specific message takes priority over the batch-wide outcome. For example,
            // with three ids, one missing record and a successful transaction, the result is one
            // failure with its message and two successes.
            if(!HRStringUtils.isEmpty(errorMap.get(evalObjId))) {
                failureBackInfoList.add(new EvalBackInfoResult(evalObjId, errorMap.get(evalObjId)));
                continue;
            }
            // When the batch failed as a whole, records that passed validation still get a failure
            // entry with the generic system-error message.
            if(!isSuccess) {
                failureBackInfoList.add(new EvalBackInfoResult(evalObjId, ResManager.loadKDString("系统异常，请联系管理员或稍后再试。", "ActEvalObjConfirmBackDomainService_6", "opmc-epa-formplugin", new Object[0])));
                continue;
            }
            sucessBackInfoList.add(new EvalBackInfoResult(evalObjId, ResManager.loadKDString("成功。", "ActEvalObjConfirmBackDomainService_7", "opmc-epa-formplugin", new Object[0])));
        }
        // The total is the request size, including duplicate ids and ids whose records were not
        // found.
        evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
        evalBatchBackResult.setSuccessCount(sucessBackInfoList.size());
        evalBatchBackResult.setFailureCount(failureBackInfoList.size());
        return evalBatchBackResult;
    }
}

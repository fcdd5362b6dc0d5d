/*
 * Checks and carries out batch rollback of evaluation objects through the workflow service, one
 * result per requested object. Both public entry points load the objects in one bulk query and
 * reject any that are missing, whose "evalfinishtype" is one of three blocked types, or whose
 * request has no node instance id. validateEvalBatchBack stops after these local checks.
 * evalBatchBack also splits the remaining requests into node rollbacks (no tasks) and
 * evaluator-task rollbacks, calls the matching workflow method for each group, and then updates
 * process data for every object that succeeded. A single EvalBatchBackResult is passed through
 * each step and collects counts and messages.
 */
package kd.opmc.epa.business.domain.evalback.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 评估对象退回Service层
 */
public class ActEvalObjBackDomainService {

    /**
     * Shared by all instances; only used to log empty input.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjBackDomainService.class);

    /**
     * Workflow and domain services are fetched once when the class loads and reused for every
     * call.
     */
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private static final ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();
    /**
     * Instances come from ServiceFactory rather than a constructor.
     */
    public static ActEvalObjBackDomainService getInstance(){
        return ServiceFactory.getService(ActEvalObjBackDomainService.class);
    }

    /**
     * @Desc 批量退回评估校验
     * @Param [evalBatchBackDtoList]
     * @Return [kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult]
     */
    public EvalBatchBackResult validateEvalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList){
        // The result is created before the empty check, so null or empty input returns a result
        // with no total and no entries.
        EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
        if (CollectionUtils.isEmpty(evalBatchBackDtoList)){
            LOG.info("BatchBack's evalBatchBackDtoList is null!");
            return evalBatchBackResult;
        }
        // The total counts every entry, including ones that will fail. Each entry below adds
        // exactly one success or one failure, so success plus failure equals this total. Duplicate
        // ids are counted once per entry.
        evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
        validateEvalBatchBackDeal(evalBatchBackDtoList, evalBatchBackResult);
        return evalBatchBackResult;
    }

    /**
     * @Desc 批量退回校验逻辑处理
     * @Param [evalBatchBackDtoList, evalBatchBackResult]
     */
    private void validateEvalBatchBackDeal(List<EvalBatchBackDto> evalBatchBackDtoList
            , EvalBatchBackResult evalBatchBackResult) {
        // Ids keep input order and may repeat; the bulk query below decides which ones exist.
        List<Long> evalObjIdList = evalBatchBackDtoList.stream().map(evalBatchBackDto1 ->
                evalBatchBackDto1.getEvalObjId()).collect(Collectors.toList());
        // An id absent from the returned map is treated as a missing object.
        Map<Long, DynamicObject> evalMap = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjById(evalObjIdList);
        // Loaded once outside the loop because every passing entry reuses the same message.
        String successReason = ResManager.loadKDString("退回校验成功。", "ActEvalObjBackDomainService_0", "opmc-epa-business", new Object[0]);
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList){
            DynamicObject evalObjDy = evalMap.get(evalBatchBackDto.getEvalObjId());
            // A missing object fails at once and skips the finish-type checks.
            if (HRObjectUtils.isEmpty(evalObjDy)){
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("评估对象不存在。", "ActEvalObjBackDomainService_9", "opmc-epa-business", new Object[0]));
                continue;
            }
            String evalfinishtype = evalObjDy.getString("evalfinishtype");
            // The three blocked finish types are tested in this order, and the first match ends
            // the entry with its own message. valWhetherEvalBackType repeats the same order, so
            // changes must be made in both places.
            if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.NOPART_EVAL.getType())){
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("该评估对象的绩效评估完成方式为“不参与评估”，不可退回。", "ActEvalObjBackDomainService_1", "opmc-epa-business", new Object[0]));
                continue;
            }
            if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.HANDWORK_INPUT.getType())){
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("该评估对象的绩效评估完成方式为“手工录入”，不可退回。", "ActEvalObjBackDomainService_2", "opmc-epa-business", new Object[0]));
                continue;
            }
            if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.FINISH_EVAL.getType())){
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("该评估对象的绩效评估完成方式为“结束评估”，不可退回。", "ActEvalObjBackDomainService_3", "opmc-epa-business", new Object[0]));
                continue;
            }
            // A node instance id passes only if it is neither null nor 0; for example, ruNodeId 0
            // falls through to the failure below. Success here means only that the local checks
            // passed. The task list is not examined and the workflow is not called.
            if (null != evalBatchBackDto.getRuNodeId() && 0L != evalBatchBackDto.getRuNodeId()){
                evalBatchBackResult.addSuccessCount(1);
                evalBatchBackResult.addSuccessBackInfoList(evalBatchBackDto.getEvalObjId(), successReason);
                continue;
            }
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("该评估对象退回指定的节点实例为空。", "ActEvalObjBackDomainService_4", "opmc-epa-business", new Object[0]));
        }
    }

    /**
     * @Desc 批量退回
     * @Param [evalBatchBackDtoList]
     * @Return [kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult]
     */
    public EvalBatchBackResult evalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList){
        // Same empty-input handling as validateEvalBatchBack: nothing is counted and the workflow
        // is not called.
        EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
        if (CollectionUtils.isEmpty(evalBatchBackDtoList)){
            LOG.info("BatchBack's evalBatchBackDtoList is null!");
            return evalBatchBackResult;
        }
        evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
        // 区分退回类型 （退回节点，退回评估人）,分别封装成节点参数RollbackParamBo、任务参数RollbackParamBo、任务参数EvalBatchBackDto
        Map<String, Object> splitMap = splitEvalBatchBackData(evalBatchBackDtoList, evalBatchBackResult);
        // Runs after the split, so objects already rejected locally are never sent to the
        // workflow.
        startFlowBatchBack(splitMap, evalBatchBackResult);
        // Must run last because it reads only the successes recorded by the two steps before it.
        uptEvalProcessData(evalBatchBackResult);
        return evalBatchBackResult;
    }

    /**
     * @Desc 调用退回流程
     * @Param [splitMap, evalBatchBackResult]
     */
    private void startFlowBatchBack(Map<String, Object> splitMap, EvalBatchBackResult evalBatchBackResult) {
        // 分别调用退回节点 退回评估人接口
        List<RollbackParamBo> nodeBackList = (List<RollbackParamBo>) splitMap.get("nodeBackList");
        // When no entry qualifies for node rollback, the workflow call is skipped and no node
        // results are added.
        if (CollectionUtils.isNotEmpty(nodeBackList)){
            FlowValidateResultBo flowValidateResultBo = FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedNode(nodeBackList);
            setEvalBatchBackNodeResult(evalBatchBackResult, nodeBackList, flowValidateResultBo);
        }

        // taskBackList holds one parameter per task, while taskBackDtoList holds one entry per
        // object. Results are reported from the object list, so an object with three tasks counts
        // once.
        List<RollbackParamBo> taskBackList = (List<RollbackParamBo>) splitMap.get("taskBackList");
        List<EvalBatchBackDto> taskBackDtoList = (List<EvalBatchBackDto>) splitMap.get("taskBackDtoList");
        // Only the parameter list is checked. Both lists are filled together in the split, so the
        // object list is non-empty whenever this one is.
        if (CollectionUtils.isNotEmpty(taskBackList)){
            FlowValidateResultBo flowValidateResultBo = FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedTask(taskBackList);
            setEvalBatchBackTaskResult(evalBatchBackResult, taskBackDtoList, flowValidateResultBo);
        }

    }

    /**
     * @Desc  根据类型填充数据
     * @Param [evalBatchBackResult, backList, type 结果类型 0为失败 1为成功, dealReason]
     */
    public void addAllBackInfoListWithType(EvalBatchBackResult evalBatchBackResult,List<RollbackParamBo> backList,String type,String dealReason){
        // Type "0" records a failure and any other value records a success. Counts are not changed
        // here; callers add them separately.
        for (RollbackParamBo rollbackParamBo : backList){
            if (HRStringUtils.equals("0",type)){
                evalBatchBackResult.addFailureBackInfoList(rollbackParamBo.getActevalobjId(),dealReason);
            }else {
                evalBatchBackResult.addSuccessBackInfoList(rollbackParamBo.getActevalobjId(),dealReason);
            }
        }
    }

    /**
     * @Desc 设置评估人退回返回信息
     * @Param [evalBatchBackResult, taskBackList, flowValidateResultBo]
     */
    private void setEvalBatchBackTaskResult(EvalBatchBackResult evalBatchBackResult,
                                                       List<EvalBatchBackDto> taskBackList,
                                                       FlowValidateResultBo flowValidateResultBo) {
        // 处理失败信息
        if (null == flowValidateResultBo){
            // A null workflow result fails every object in the group with one shared message,
            // counted by object rather than by task.
            evalBatchBackResult.addFailureCount(taskBackList.size());
            evalBatchBackResult.addAllFailureBackInfoList(taskBackList, ResManager.loadKDString("调用流程退回评估人接口返回结果为空。", "ActEvalObjBackDomainService_5", "opmc-epa-business", new Object[0]));
            return;
        }
        String successReason = ResManager.loadKDString("退回评估人成功。", "ActEvalObjBackDomainService_6", "opmc-epa-business", new Object[0]);
        String code = flowValidateResultBo.getCode();
        Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
        // Code "1", or no per-object messages, marks the whole group as successful. For example, a
        // non-"1" code with an empty or null map still counts every object as a success.
        if (HRStringUtils.equals("1",code) || MapUtils.isEmpty(validateMap)){
            evalBatchBackResult.addSuccessCount(taskBackList.size());
            evalBatchBackResult.addAllSuccessBackInfoList(taskBackList, successReason);
            return;
        }
        // 逐个处理校验结果
        for (EvalBatchBackDto backDto:taskBackList) {
            Long evalObjId = backDto.getEvalObjId();
            // The workflow's messages are keyed by evaluation object id. For objects 101 and 102
            // with messages {101: "err"}, 101 fails with "err" and 102 succeeds.
            String validateErrorMsg = validateMap.get(evalObjId);
            // An absent or empty message means the object succeeded.
            if (HRStringUtils.isEmpty(validateErrorMsg)){
                evalBatchBackResult.addSuccessCount(1);
                evalBatchBackResult.addSuccessBackInfoList(evalObjId, successReason);
                continue;
            }
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalObjId, validateErrorMsg);
        }
    }


    /**
     * @Desc 设置退回节点实例返回信息
     * @Param [evalBatchBackResult, backList, flowValidateResultBo]
     */
    private void setEvalBatchBackNodeResult(EvalBatchBackResult evalBatchBackResult,List<RollbackParamBo> backList,
                                            FlowValidateResultBo flowValidateResultBo) {
        // 处理失败信息
        if (null == flowValidateResultBo){
            // Same handling as the task group, but counted over the node parameters, which hold
            // one entry per object.
            evalBatchBackResult.addFailureCount(backList.size());
            addAllBackInfoListWithType(evalBatchBackResult,backList,"0",ResManager.loadKDString("调用流程退回节点接口返回结果为空。", "ActEvalObjBackDomainService_7", "opmc-epa-business", new Object[0]));
            return;
        }
        String successReason = ResManager.loadKDString("退回节点成功。", "ActEvalObjBackDomainService_8", "opmc-epa-business", new Object[0]);
        String code = flowValidateResultBo.getCode();
        Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
        // Same rule as for tasks: code "1" or no messages means every object in the node group
        // succeeded.
        if (HRStringUtils.equals("1",code) || MapUtils.isEmpty(validateMap)){
            evalBatchBackResult.addSuccessCount(backList.size());
            addAllBackInfoListWithType(evalBatchBackResult,backList,"1", successReason);
            return;
        }
        // 逐个处理校验结果
        for (RollbackParamBo backDto:backList) {
            // Node parameters carry the object id set from the loaded object in
            // getRollbackParamBo, and that id is the key into the message map.
            Long evalObjId = backDto.getActevalobjId();
            String validateErrorMsg = validateMap.get(evalObjId);
            if (HRStringUtils.isEmpty(validateErrorMsg)){
                evalBatchBackResult.addSuccessCount(1);
                evalBatchBackResult.addSuccessBackInfoList(evalObjId, successReason);
                continue;
            }
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalObjId, validateErrorMsg);
        }
    }

    /**
     * @Desc update退回评估对象的评估汇总状态，活动计算状态，退回来源，评估计算状态 字段值
     * @Param [evalBatchBackResult]
     */
    private void uptEvalProcessData(EvalBatchBackResult evalBatchBackResult) {
        // 退回成功的的评估对象
        List<EvalBackInfoResult> sucessBackInfoList = evalBatchBackResult.getSucessBackInfoList();
        // With no successes, returnEval is not called at all.
        if (CollectionUtils.isEmpty(sucessBackInfoList)){
            return;
        }
        // The success list includes successes from both the node group and the task group.
        List<Long> evalObjIdList = sucessBackInfoList.stream().map(sucessBackInfo ->
                sucessBackInfo.getEvalObjId()).collect(Collectors.toList());
        // returnEval receives only ids that the workflow accepted; objects that failed are left
        // unchanged.
        ACTEVALOBJMANAGE_DOMAIN_SERVICE.returnEval(evalObjIdList);
    }

    /**
     * @Desc 区分退回类型 （退回节点，退回评估人）
     * @Param [evalBatchBackDtoList, evalBatchBackResult]
     * @Return [java.util.Map<java.lang.String, java.lang.Object>]
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> splitEvalBatchBackData(List<EvalBatchBackDto> evalBatchBackDtoList, EvalBatchBackResult evalBatchBackResult) {
        // The three keys written at the end are read back by startFlowBatchBack through unchecked
        // casts, so the key names and element types must match on both sides.
        Map<String, Object> splitMap = Maps.newHashMapWithExpectedSize(16);
        List<Long> evalObjIdList = evalBatchBackDtoList.stream().map(evalBatchBackDto1 ->
                evalBatchBackDto1.getEvalObjId()).collect(Collectors.toList());
        // This is a separate query from the one in validation, so the checks run again against the
        // current stored data.
        Map<Long, DynamicObject> evalMap = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjById(evalObjIdList);

        List<RollbackParamBo> nodeBackList = Lists.newArrayListWithCapacity(10);
        List<RollbackParamBo> taskBackList = Lists.newArrayListWithCapacity(10);
        List<EvalBatchBackDto> taskBackDtoList = Lists.newArrayListWithCapacity(10);
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            DynamicObject evalObjDy = evalMap.get(evalBatchBackDto.getEvalObjId());
            // A missing object fails here and never reaches the finish-type check or either
            // workflow group.
            if (HRObjectUtils.isEmpty(evalObjDy)){
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("评估对象不存在。", "ActEvalObjBackDomainService_9", "opmc-epa-business", new Object[0]));
                continue;
            }
            // 校验是否是可退回的评估对象类型
            boolean whetherEvalBackType = valWhetherEvalBackType(evalBatchBackResult, evalBatchBackDto, evalObjDy);
            if (!whetherEvalBackType){
                continue;
            }
            // taskList size为0或者空 表示该评估对象 是退回节点实例的集合
            if (CollectionUtils.isEmpty(evalBatchBackDto.getTaskList())){
                // This is the same object as evalObjDy; the map lookup is repeated but returns the
                // same entry.
                builderNodeBackList(evalBatchBackDto, evalMap.get(evalBatchBackDto.getEvalObjId()), nodeBackList);
                continue;
            }
            // 退回评估人参数构造
            builderTaskBackList(evalBatchBackDto, evalMap.get(evalBatchBackDto.getEvalObjId()), taskBackList);
            // The request itself is kept so task results can be reported once per object.
            taskBackDtoList.add(evalBatchBackDto);
        }
        // All three lists are always stored, even when empty, so later reads never see a missing
        // key.
        splitMap.put("nodeBackList", nodeBackList);
        splitMap.put("taskBackList", taskBackList);
        splitMap.put("taskBackDtoList", taskBackDtoList);
        return splitMap;
    }

    /**
     * @Desc 校验是否是可退回的评估对象类型
     * @Param [evalBatchBackResult, evalBatchBackDto, evalObjDy]
     * @Return [boolean]
     */
    private boolean valWhetherEvalBackType(EvalBatchBackResult evalBatchBackResult, EvalBatchBackDto evalBatchBackDto, DynamicObject evalObjDy) {
        // Returns false after recording exactly one failure. It returns true without recording
        // anything, leaving the result to be decided by the workflow call.
        String evalfinishtype = evalObjDy.getString("evalfinishtype");
        if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.NOPART_EVAL.getType())){
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("该评估对象的绩效评估完成方式为“不参与评估”，不可退回。", "ActEvalObjBackDomainService_1", "opmc-epa-business", new Object[0]));
            return Boolean.FALSE;
        }
        if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.HANDWORK_INPUT.getType())){
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("该评估对象的绩效评估完成方式为“手工录入”，不可退回。", "ActEvalObjBackDomainService_2", "opmc-epa-business", new Object[0]));
            return Boolean.FALSE;
        }
        if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.FINISH_EVAL.getType())){
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("该评估对象的绩效评估完成方式为“结束评估”，不可退回。", "ActEvalObjBackDomainService_3", "opmc-epa-business", new Object[0]));
            return Boolean.FALSE;
        }
        // As in validation, a node instance id of null or 0 is rejected by the failure below.
        if (null != evalBatchBackDto.getRuNodeId() && 0L != evalBatchBackDto.getRuNodeId()){
            return Boolean.TRUE;
        }
        evalBatchBackResult.addFailureCount(1);
        evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),ResManager.loadKDString("该评估对象退回指定的节点实例为空。", "ActEvalObjBackDomainService_4", "opmc-epa-business", new Object[0]));
        return Boolean.FALSE;
    }

    /**
     * @Desc 构建退回评估人任务参数
     * @Param [evalBatchBackDto, evalObjDy, taskBackList]
     */
    private void builderTaskBackList(EvalBatchBackDto evalBatchBackDto, DynamicObject evalObjDy, List<RollbackParamBo> taskBackList) {
        // Called only with a non-empty task list, because empty or null lists are routed to node
        // rollback.
        List<EvalBackTaskDto> taskList = evalBatchBackDto.getTaskList();
        // 评估人任务ID；
        for (EvalBackTaskDto evalBackTaskDto : taskList){
            // A fresh parameter object is built for each task, so setting the task id and
            // indicators on one does not affect the others.
            RollbackParamBo rollbackParamBo = getRollbackParamBo(evalBatchBackDto, evalObjDy);
            rollbackParamBo.setRuTaskId(evalBackTaskDto.getTaskId());
            rollbackParamBo.setIndicatorIds(evalBackTaskDto.getIndicatorIdList());
            taskBackList.add(rollbackParamBo);
        }
    }

    /**
     * @Desc 获取参数实体
     * @Param [evalBatchBackDto, evalObjDy]
     * @Return [kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo]
     */
    private RollbackParamBo getRollbackParamBo(EvalBatchBackDto evalBatchBackDto, DynamicObject evalObjDy) {
        RollbackParamBo rollbackParamBo = new RollbackParamBo();
        // Activity, object id and flow instance come from the stored object, while the node id and
        // reason come from the request. The rollback type value is the same for node and task
        // parameters; the groups differ only in whether a task id is set and which workflow method
        // is called.
        rollbackParamBo.setActivityId(evalObjDy.getLong("activity.id"));
        rollbackParamBo.setActevalobjId(evalObjDy.getLong("id"));
        rollbackParamBo.setRollbackType("2");
        rollbackParamBo.setRuNodeId(evalBatchBackDto.getRuNodeId());
        rollbackParamBo.setRuProcId(evalObjDy.getLong("evalflowins"));
        rollbackParamBo.setReason(evalBatchBackDto.getBackReason());
        return rollbackParamBo;
    }

    /**
     * @Desc 构建退回节点实例参数
     * @Param [evalBatchBackDto, evalObjDy, nodeBackList]
     */
    private void builderNodeBackList(EvalBatchBackDto evalBatchBackDto, DynamicObject evalObjDy, List<RollbackParamBo> nodeBackList) {
        // One parameter per object, with no task id or indicators set.
        RollbackParamBo rollbackParamBo = getRollbackParamBo(evalBatchBackDto, evalObjDy);
        nodeBackList.add(rollbackParamBo);
    }
}

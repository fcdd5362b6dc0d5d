/*
 * Rolls back evaluation objects through the workflow service in batches and rewrites area
 * configuration ids after an activity's assessment form changes. batchRollBack has
 * handleRollBackParam split the requests into node-level and task-level parameter lists, then
 * sends each list to the flow rollback service through invokeRollBackService; all three write into
 * one EvalBatchBackResult. validateIndicatorRollBack runs the same unified-dispatch check without
 * rolling anything back. upgradeObjAreaConfFormAssForm loads the old-to-new area configuration map
 * and rewrites evaluation objects, indicator groups and area rule instances on a shared thread
 * pool. checkHaveIndicatorArea reports which evaluation objects have rows in their area rule
 * instances.
 */
package kd.opmc.epa.business.domain.indicator.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class IndicatorObjDomainService {

    private static final Log LOG = LogFactory.getLog(IndicatorObjDomainService.class);
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService.getInstance();
    private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREA_INS_ENTITY_SERVICE = ObjAttachAreaInsEntityService.getInstance();
    private static final ObjCustomAreaInsEntityService OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE = ObjCustomAreaInsEntityService.getInstance();
    private static final IndicatorGroupEntityService INDICATOR_GROUP_ENTITY_SERVICE = IndicatorGroupEntityService.getInstance();
    /**
     * Shared pool for the asynchronous area configuration rewrite; each call to
     * batchUpdateObjAreaConf queues one task here.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("IndicatorObjDomainService#&", 3, 5);
    /**
     * Keys of the map built by handleRollBackParam; both keys are always put, so batchRollBack
     * reads them without null checks.
     */
    private static final String NODE_ROLLBACK = "nodeRollback";
    private static final String HANDLER_ROLLBACK = "handlerRollback";

    public static IndicatorObjDomainService getInstance() {
        return ServiceFactory.getService(IndicatorObjDomainService.class);
    }


    /**
     * The result's total starts at the request size. Node rollbacks run before task rollbacks, and
     * each pass adds its own failure and success counts. A request made up only of unified
     * dispatch entries still calls the flow service twice, with empty lists.
     */
    public EvalBatchBackResult batchRollBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        EvalBatchBackResult ret = EvalBatchBackResult.createResultWithTotalCount(evalBatchBackDtoList.size());
        Map<String, List<RollbackParamBo>> requestParam = handleRollBackParam(evalBatchBackDtoList, ret);
        List<RollbackParamBo> nodeList = requestParam.get(NODE_ROLLBACK);
        List<RollbackParamBo> handlerList = requestParam.get(HANDLER_ROLLBACK);
        invokeRollBackService(nodeList, ret, false);
        invokeRollBackService(handlerList, ret, true);

        return ret;
    }

    /**
     * An id succeeds when it is absent from the validate map keys. Handler params carry one entry
     * per task, so ids are counted once and an object with three tasks and no failure adds 1 to the success count.
     */
    private void invokeRollBackService(List<RollbackParamBo> nodeList, EvalBatchBackResult ret, boolean isTask) {
        // Ids are deduplicated before counting. Example: ids 1, 2, 3 with validate map {2: msg}
        // add one failure with its message, pass [1, 3] to dealWithAfterBaskFormulate and add 2
        // successes.
        List<Long> nodeIds = nodeList.stream().map(RollbackParamBo::getActevalobjId).distinct().collect(Collectors.toList());
        FlowValidateResultBo flowValidaRetNode = new FlowValidateResultBo();
        if (isTask) {
            flowValidaRetNode = FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedTask(nodeList);
        } else {
            flowValidaRetNode = FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedNode(nodeList);
        }
        LOG.info("=======invokeRollbackService:{0}======", flowValidaRetNode);
        Map<Long, String> nodeValidateMap = flowValidaRetNode.getValidateMap();
        Set<Long> nodeFailObjs = nodeValidateMap.keySet();
        List<Long> nodeSuccessIds = nodeIds.stream().filter(id -> !nodeFailObjs.contains(id)).collect(Collectors.toList());
        for (Map.Entry<Long, String> entry : nodeValidateMap.entrySet()) {
            ret.addFailureBackInfoList(entry.getKey(), entry.getValue());
        }
        // The failure count is the number of validate map keys, not the number of input ids.
        ret.addFailureCount(nodeFailObjs.size());
        // Only ids the flow service did not reject reach this follow-up call, and it runs after
        // the failures are recorded.
        ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.dealWithAfterBaskFormulate(nodeSuccessIds);
        ret.addSuccessCount(nodeSuccessIds.size());
    }

    /**
     * Only checks; nothing is rolled back, and success here means the entry passed the check.
     * Counts are set rather than added. Example: 5 entries, 2 of them without a node id, give
     * failure 2 and success 3.
     */
    public EvalBatchBackResult validateIndicatorRollBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        int totalSize = evalBatchBackDtoList.size();
        EvalBatchBackResult rollBackRet = EvalBatchBackResult.createResultWithTotalCount(totalSize);
        int failSize = 0;
        for (EvalBatchBackDto batchBackDto : evalBatchBackDtoList) {
            Long ruNodeId = batchBackDto.getRuNodeId();
            // Uses the same unified dispatch test and message key as handleRollBackParam; changing
            // one without the other makes this check disagree with the real rollback.
            if (HRObjectUtils.isEmpty(ruNodeId) || ruNodeId == 0L) {
                String msg = ResManager.loadKDString("该员工通过“统一派发”形式制定指标，无法退回", "IndicatorObjDomainService_0", "opmc-epa-business");
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(), msg);
                ++failSize;
            }
        }
        rollBackRet.setFailureCount(failSize);
        rollBackRet.setSuccessCount(totalSize - failSize);
        return rollBackRet;
    }

    /**
     * Splits entries by whether they carry tasks. Unified dispatch entries (null or zero node id)
     * only get a failure message and go into no list. Each of them adds 1 to the failure count here.
     */
    private Map<String, List<RollbackParamBo>> handleRollBackParam(List<EvalBatchBackDto> evalBatchBackDtoList, EvalBatchBackResult rollBackRet) {
        Map<String, List<RollbackParamBo>> ret = Maps.newHashMap();
        List<RollbackParamBo> nodeList = Lists.newArrayList();
        List<RollbackParamBo> handlerList = Lists.newArrayList();
        for (EvalBatchBackDto batchBackDto : evalBatchBackDtoList) {
            Long ruNodeId = batchBackDto.getRuNodeId();
            if (HRObjectUtils.isEmpty(ruNodeId) || ruNodeId == 0L) {
                String msg = ResManager.loadKDString("该员工通过“统一派发”形式制定指标，无法退回", "IndicatorObjDomainService_0", "opmc-epa-business");
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(), msg);
                rollBackRet.addFailureCount(1);
            } else {
                //构造各自的请求参数
                //退回到指定操作
                if (HRCollUtil.isNotEmpty(batchBackDto.getTaskList())) {//处理人节点
                    // Task-level branch: one parameter per task. Each repeats the object,
                    // activity, process and node ids and adds its own task id, so the flow service
                    // gets one rollback request per task.
                    List<EvalBackTaskDto> list = batchBackDto.getTaskList();
                    for (EvalBackTaskDto dto : list) {
                        RollbackParamBo paramBo = new RollbackParamBo();
                        paramBo.setActevalobjId(batchBackDto.getEvalObjId());
                        paramBo.setActivityId(batchBackDto.getActivityId());
                        paramBo.setReason(batchBackDto.getBackReason());
                        paramBo.setRuProcId(batchBackDto.getRuProcId());
                        paramBo.setRuNodeId(batchBackDto.getRuNodeId());
                        paramBo.setRuTaskId(dto.getTaskId());
                        // A null indicator list becomes an empty list, so the parameter never
                        // carries null indicator ids.
                        paramBo.setIndicatorIds(dto.getIndicatorIdList() == null ? Lists.newArrayList() : dto.getIndicatorIdList());
                        paramBo.setRollbackType("1");
                        handlerList.add(paramBo);
                    }
                } else {
                    // Node-level branch: no task id and no indicator ids are set.
                    RollbackParamBo paramBo = new RollbackParamBo();
                    paramBo.setActevalobjId(batchBackDto.getEvalObjId());
                    paramBo.setActivityId(batchBackDto.getActivityId());
                    paramBo.setReason(batchBackDto.getBackReason());
                    paramBo.setRuNodeId(batchBackDto.getRuNodeId());
                    paramBo.setRuProcId(batchBackDto.getRuProcId());
                    paramBo.setRollbackType("1");
                    nodeList.add(paramBo);
                }
            }
        }
        // Both lists are put even when empty.
        ret.put(NODE_ROLLBACK, nodeList);
        ret.put(HANDLER_ROLLBACK, handlerList);
        return ret;
    }

    /**
     * Returns once the rewrite is queued; the rewrite itself runs later on THREAD_POOL. As
     * updateObjAreaInsConf reads it, the loaded map is keyed by activity id, and each value maps
     * an old area configuration id to its replacement.
     */
    public void upgradeObjAreaConfFormAssForm(List<Long> activitySubDynGroupIds) {
        Map<Long, Map<Long, Long>> areaIdMap = ACTIVITY_DOMAIN_SERVICE.queryAssessFormByActIds(activitySubDynGroupIds);
        batchUpdateObjAreaConf(activitySubDynGroupIds, areaIdMap);
    }

    private void batchUpdateObjAreaConf(List<Long> activitySubDynGroupIds, Map<Long, Map<Long, Long>> areaIdMap) {
        LOG.info("==================batchUpdateObjAreaConf start ========================= ");
        // The caller's RequestContext goes along with the task. The start and end logs bracket
        // only the hand-off, not the update.
        THREAD_POOL.execute(() -> {
                    updateObjAreaInsConf(activitySubDynGroupIds, areaIdMap);
                }
                ,
                RequestContext.get());
        LOG.info("==================batchUpdateObjAreaConf end =========================");
    }

    /**
     * 更新评价对象 和 指标组织身上的配置
     */
    private void updateObjAreaInsConf(List<Long> activitySubDynGroupIds, Map<Long, Map<Long, Long>> formAreaMap) {

        //1. 更新评价对象
        List<DynamicObject> saveEvalObj = new LinkedList<>();
        // formAreaMap needs an entry for every activity whose rows are read below, because the
        // inner map is used without a null check. Example: activity 10 mapped {100: 200} turns an
        // area with areaconf 100 into 200 and leaves one with 150 as it is.
        QFilter qFilter = new QFilter("activity", QCP.in, activitySubDynGroupIds);
        DynamicObject[] evalObjMap = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, indigroup, activity, areaentry.areaconf", new QFilter[]{qFilter});
        for (DynamicObject evalObj : evalObjMap) {
            DynamicObjectCollection areaentry = evalObj.getDynamicObjectCollection("areaentry");
            Map<Long, Long> areaIdMap = formAreaMap.get(evalObj.getLong("activity.id"));
            for (DynamicObject area : areaentry) {
                long areaconf = area.getLong("areaconf");
                if (areaIdMap.containsKey(areaconf)) {
                    area.set("areaconf", areaIdMap.get(areaconf));
                }
            }
            // Each evaluation object is saved whether or not any of its areas changed.
            saveEvalObj.add(evalObj);
        }
        //2. 更新指标组织
        // 2.1.1 更新普通指标分区
        QFilter groupIdsQFilter = new QFilter("activity", QCP.in, activitySubDynGroupIds);
        DynamicObject[] indGroup = INDICATOR_GROUP_ENTITY_SERVICE.query("activity, indareaconfentry.areaconf", new QFilter[]{groupIdsQFilter});
        List<DynamicObject> groupEvalObj = new LinkedList<>();
        for (DynamicObject group : indGroup) {
            DynamicObjectCollection areaentry = group.getDynamicObjectCollection("indareaconfentry");
            Map<Long, Long> areaIdMap = formAreaMap.get(group.getLong("activity.id"));
            for (DynamicObject area : areaentry) {
                long areaconf = area.getLong("areaconf");
                if (areaIdMap.containsKey(areaconf)) {
                    area.set("areaconf", areaIdMap.get(areaconf));
                }
            }
            // Indicator groups are likewise all saved; the rule instances below are saved only
            // when remapped.
            groupEvalObj.add(group);
        }

        // 2.1.2 普通指标分区规则实例
        List<DynamicObject> saveObjGenIns = new LinkedList<>();
        // General and add/sub instances name the activity field areaactivity and hold areaconf as
        // a reference, hence areaconf.id. This filter is reused for the add/sub instances.
        QFilter areaConfQFilter = new QFilter("areaactivity", QCP.in, activitySubDynGroupIds);
        DynamicObject[] genObjIns = OBJ_GEN_AREA_INS_ENTITY_SERVICE.query("id, areaactivity, areaconf", new QFilter[]{areaConfQFilter});
        for (DynamicObject genIns : genObjIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(genIns.getLong("areaactivity"));
            long areaConf = genIns.getLong("areaconf.id");
            if (areaIdMap.containsKey(areaConf)) {
                genIns.set("areaconf", areaIdMap.get(areaConf));
                saveObjGenIns.add(genIns);
            }
        }

        // 2.2.1 加减分指标分区规则实例
        List<DynamicObject> saveObjSubIns = new LinkedList<>();
        DynamicObject[] addSubObjIns = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.query("id, areaactivity, areaconf", new QFilter[]{areaConfQFilter});
        for (DynamicObject genIns : addSubObjIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(genIns.getLong("areaactivity"));
            long areaConf = genIns.getLong("areaconf.id");
            if (areaIdMap.containsKey(areaConf)) {
                genIns.set("areaconf", areaIdMap.get(areaConf));
                saveObjSubIns.add(genIns);
            }
        }

        // 2.3.1 自定义分区规则实例
        List<DynamicObject> saveObjCustomIns = new LinkedList<>();
        // Custom instances use activity and a plain areaconf id instead.
        QFilter customAreaConfQFilter = new QFilter("activity", QCP.in, activitySubDynGroupIds);
        DynamicObject[] attachIns = OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.query("id, activity, areaconf", new QFilter[]{customAreaConfQFilter});
        for (DynamicObject genIns : attachIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(genIns.getLong("activity"));
            long areaConf = genIns.getLong("areaconf");
            if (areaIdMap.containsKey(areaConf)) {
                genIns.set("areaconf", areaIdMap.get(areaConf));
                saveObjCustomIns.add(genIns);
            }
        }

        //3. 保存
        INDICATOR_GROUP_ENTITY_SERVICE.save(groupEvalObj.toArray(new DynamicObject[0]));
        OBJ_GEN_AREA_INS_ENTITY_SERVICE.save(saveObjGenIns.toArray(new DynamicObject[0]));
        OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.save(saveObjSubIns.toArray(new DynamicObject[0]));
        OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.save(saveObjCustomIns.toArray(new DynamicObject[0]));
        // Evaluation objects are rewritten first but saved last, after the groups and the three
        // instance types.
        ACTIVITY_EVALUATION_OBJECT_ENTITY.save(saveEvalObj.toArray(new DynamicObject[0]));

    }

    /**
     * 校验评价对象配置的分区规则中是否有指标数据，返回有指标数据的评价对象Id
     */
    public Set<Long> checkHaveIndicatorArea(List<Long> objIds) {
        // Each area entry is sorted into one of three instance types by its rule registration id;
        // entries of any other rule type are ignored. Each instance id maps back to its evaluation
        // object, and if two objects share an instance id, the later one wins in the map.
        Set<Long> resultSet = new HashSet<>(16);
        List<Long> genAreaIns = new ArrayList<>(16);
        List<Long> genAddSubIns = new ArrayList<>(16);
        List<Long> genAttIns = new ArrayList<>(16);
        // areainsMap key为area规则实例id，value是评价对象id
        Map<Long, Long> genAreaMap = new HashMap<>(16);
        Map<Long, Long> genAddSubMap = new HashMap<>(16);
        Map<Long, Long> genAttMap = new HashMap<>(16);
        //1. 对象数据
        QFilter qFilter = new QFilter("id", QCP.in, objIds);
        DynamicObject[] evalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY
                .query("id, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{qFilter});


        //2. 获取 分区规则实例id
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject dynamicObject : areaEntry) {
                DynamicObject areaReg = dynamicObject.getDynamicObject("areareg");
                Long areaRegId = areaReg.getLong("id");
                Long areaIns = dynamicObject.getLong("areains");
                // 普通指标 - 普通指标分区
                if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                    genAreaIns.add(areaIns);
                    genAreaMap.put(areaIns, evalObj.getLong("id"));
                } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                    // 普通指标 - 加减分指标分区
                    genAddSubIns.add(areaIns);
                    genAddSubMap.put(areaIns, evalObj.getLong("id"));
                } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                    // 附加指标
                    genAttIns.add(areaIns);
                    genAttMap.put(areaIns, evalObj.getLong("id"));
                }
            }
        }

        //3. 判断 普通指标分区中员工是否有指标
        if (!genAreaIns.isEmpty()) {
            // An instance type with no ids skips its load entirely. An object is reported when any
            // of its loaded instances has at least one entryentity row. Example: object 7 with a
            // general instance holding 2 rows and an empty attach instance is reported once.
            DynamicObject[] genAreaInsObjs = OBJ_GEN_AREA_INS_ENTITY_SERVICE.loadDynamicObjectArray(genAreaIns.toArray());
            for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                DynamicObjectCollection entryEntity = genAreaInsObj.getDynamicObjectCollection("entryentity");
                if (!entryEntity.isEmpty()) {
                    Long insId = genAreaInsObj.getLong("id");
                    Long objId = genAreaMap.get(insId);
                    // Skips loaded instances whose id has no mapped object.
                    if (objId != null) {
                        resultSet.add(objId);
                    }
                }
            }
        }

        //4. 判断 加减分指标分区中员工是否有指标
        if (!genAddSubIns.isEmpty()) {
            DynamicObject[] genAddSubInsObjs = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.loadDynamicObjectArray(genAddSubIns.toArray());
            for (DynamicObject genAddSubInsObj : genAddSubInsObjs) {
                DynamicObjectCollection entryEntity = genAddSubInsObj.getDynamicObjectCollection("entryentity");
                if (!entryEntity.isEmpty()) {
                    Long insId = genAddSubInsObj.getLong("id");
                    Long objId = genAddSubMap.get(insId);
                    if (objId != null) {
                        resultSet.add(objId);
                    }
                }
            }
        }

        //5. 判断 附加指标分区中员工是否有指标
        if (!genAttIns.isEmpty()) {
            // Same test for attach instances; the set keeps each object id once even when several
            // of its instances have rows.
            DynamicObject[] attchAreaInsObjs = OBJ_ATTACH_AREA_INS_ENTITY_SERVICE.loadDynamicObjectArray(genAttIns.toArray());
            for (DynamicObject attchAreaInsObj : attchAreaInsObjs) {
                DynamicObjectCollection entryEntity = attchAreaInsObj.getDynamicObjectCollection("entryentity");
                if (!entryEntity.isEmpty()) {
                    Long insId = attchAreaInsObj.getLong("id");
                    Long objId = genAttMap.get(insId);
                    if (objId != null) {
                        resultSet.add(objId);
                    }
                }
            }
        }
        // An empty set means none of the given objects had rows, or objIds matched no evaluation
        // object.
        return resultSet;
    }
}

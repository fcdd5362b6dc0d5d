/*
 * Turns an interview activity configuration into interview objects and starts their
 * pre-instantiated workflow tasks. genInterobjFromActi loads the configuration, collects the
 * evaluation objects of its assessment activities, and picks the default workflow from its
 * performance workflow. genIntObjs then copies evaluation-object fields into new interview
 * objects, each with one area instance per form area, and saves both.
 * preCreateEvaluationObjectProcessInstance turns the saved objects into one batch task that is
 * published. All methods share the static singleton services and the area-registration map filled
 * once when the class loads.
 */
package kd.opmc.epa.business.domain.intactivity.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.interform.entityservice.InterFormEntityService;
import kd.opmc.epa.business.domain.interform.service.InterFormDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.ActInsEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.EmployInsEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterInsEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.SignatureInsEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.interview.IntAreaRegEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;

/**
 * 访谈安排领域服务
 */
public class IntActivityDomainService {
    /**
     * Entity and domain services are fetched once at class load and shared by every caller of this
     * service.
     */
    private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();
    private static final InterviewActivityConfEntityService INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE =
            InterviewActivityConfEntityService.getInstance();

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE =
            ActivityEvaluationObjectEntityService.getInstance();


    private static final InterviewObjEntityService INTER_VIEW_OBJECT_ENTITY_SERVICE =
            InterviewObjEntityService.getInstance();
    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE =
            PerfWorkFlowDomainService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE =
            WorkFlowEntityService.getInstance();

    private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE =
            FlowRuProcBatchDomainService.getInstance();

    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE =
            BatchStartEvalEntityService.getInstance();

    private static final InterFormDomainService INTER_FORM_DOMAIN_SERVICE =
            InterFormDomainService.getInstance();

    private static final InterFormEntityService INTER_FORM_ENTITY_SERVICE =
            InterFormEntityService.getInstance();

    /**
     * Keyed by area registration id, with the entity service that creates and saves instances of
     * that area; any id outside the static block's entries maps to null, and such areas get no
     * instance.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    private static final EmployInsEntityService EMPLOY_INS_ENTITY_SERVICE = EmployInsEntityService.getInstance();
    private static final ActInsEntityService ACT_INS_ENTITY_SERVICE = ActInsEntityService.getInstance();
    private static final InterInsEntityService INTER_INS_ENTITY_SERVICE = InterInsEntityService.getInstance();
    private static final SignatureInsEntityService SIGNATURE_INS_ENTITY_SERVICE = SignatureInsEntityService.getInstance();

    private static final Log LOGGER = LogFactory.getLog(IntActivityDomainService.class);


    static {
        // Registers the action, interview and signature areas; the form's area ids are looked up
        // here directly, so they must equal these registration ids.
        AREA_INS_ENTITY_MAP.put(IntAreaRegEnum.ACTCONF.getAreaPkId(), ACT_INS_ENTITY_SERVICE);
        AREA_INS_ENTITY_MAP.put(IntAreaRegEnum.INTERCONF.getAreaPkId(), INTER_INS_ENTITY_SERVICE);
        AREA_INS_ENTITY_MAP.put(IntAreaRegEnum.SIGCONF.getAreaPkId(), SIGNATURE_INS_ENTITY_SERVICE);
    }

    /**
     * Callers obtain the shared instance through ServiceFactory rather than constructing one.
     */
    public static IntActivityDomainService getInstance() {
        return ServiceFactory.getService(IntActivityDomainService.class);
    }

    public DynamicObject queryOne(Object pk) {
        return INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.queryOne(pk);
    }

    public DynamicObject[] queryIntObjectArrayById(Long[] intObjIds) {
        return INTER_VIEW_OBJECT_ENTITY_SERVICE.loadDynamicObjectArray(intObjIds);
    }

    /**
     * @param interActConfId 访谈活动主键id
     * @description 根据考核对象生成访谈对象
     */
    public void genInterobjFromActi(Long interActConfId) {
        // The activity configuration must exist, since its "activityids" collection and
        // performance workflow are read straight from it.
        DynamicObject interActConfDy = INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.loadSingle(interActConfId);
        DynamicObjectCollection activityColl = interActConfDy.getDynamicObjectCollection("activityids");
        List<Long> activityIdList = new ArrayList<>(10);
        Map<String, Long> defaultWorkFlow = new HashMap<>(16);
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
        if (activityColl != null) {
            for (DynamicObject activityDy : activityColl) {
                // Each multi-select row holds the referenced assessment activity id in
                // "fbasedataid_id".
                activityIdList.add(activityDy.getLong("fbasedataid_id"));
            }
        }
        /* 获取考核对象 */
        String selectFields = "person,employee,perffilev,perffile,affiliateadminorg,empposrel,perforg";
        // With no linked activities nothing is generated, saved or published.
        if (activityIdList.size() > 0) {
            DynamicObject[] evalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryByActivityIds(selectFields,
                    activityIdList);

            DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(interActConfDy);
            defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
            // Null means the performance workflow or its flow entries could not be loaded, so the
            // method stops before saving anything.
            if (defaultWorkFlow == null) {
                return;
            }
            /* 生成访谈对象 */
            DynamicObject[] intObjs = genIntObjs(evalObjs, selectFields.split(","), interActConfDy, defaultWorkFlow);
            /* 生成预处理列表 */
            batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(intObjs,
                    defaultWorkFlow,
                    interActConfDy);
            // Each batch result is published with the task type stored on it; the list built here
            // has exactly one entry.
            for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
                StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
            }
        }
    }

    /**
     * 提前生成评估对象实例，进行拟定计划任务
     */
    private List<BatchFlowTaskResultBo> preCreateEvaluationObjectProcessInstance(
            DynamicObject[] evaluationObjectArr,
            Map<String, Long> defaultWorkFlow,
            DynamicObject interActConfDy) {
        // Builds one process descriptor per workflow and interview object, but keeps only those
        // whose workflow type is "3"; for example, two workflow types and five objects give ten
        // builds and five kept rows.
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        for (Map.Entry<String, Long> workFlow : defaultWorkFlow.entrySet()) {
            long workFlowVid = workFlow.getValue();
            String workFlowType = workFlow.getKey();
            for (DynamicObject activityEvaluationObject : evaluationObjectArr) {
                FlowRuProcBo flowRuProcBo = EvalObjUtils.buildIntProcBo(
                        activityEvaluationObject, workFlowVid, workFlowType, interActConfDy);
                /* 保存拟定计划预实例化的数据 */
                if ("3".equals(workFlowType)) {
                    formulatFlowRuProcBoList.add(flowRuProcBo);
                }
            }
        }
        /* 批量生成任务 */
        BatchFlowTaskResultBo formulateResultBo = BATCH_START_EVAL_ENTITY_SERVICE.generateBatchFlowTaskData(
                formulatFlowRuProcBoList, TaskTypeEnum.INT_PRE_INSTANTIATION.getValue());
        // The task type is set on the result because the publisher reads it from there.
        formulateResultBo.setTaskType(TaskTypeEnum.INT_PRE_INSTANTIATION.getValue());
        batchFlowTaskResultBoList.add(formulateResultBo);
        return batchFlowTaskResultBoList;
    }

    /**
     * Keeps entries that pass checkDefaultEvalAndFormulateFlow and takes only the first entry per
     * pass node; since every kept entry has the interview pass node, at most one workflow id
     * survives, and the result maps its workflow type to its id.
     */
    private Map<String, Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl) {
        if (flowEntryColl == null) {
            return null;
        }
        Set<Long> defaultWorkFlowIdSet = new HashSet<>(16);
        List<String> passNodeIdSet = new ArrayList<>(10);
        for (DynamicObject tempDynObj : flowEntryColl) {
            String passNodeId = tempDynObj.getString("passnode");
            if (checkDefaultEvalAndFormulateFlow(tempDynObj) && !passNodeIdSet.contains(passNodeId)) {
                defaultWorkFlowIdSet.add(tempDynObj.getLong("flowvid"));
                passNodeIdSet.add(passNodeId);
            }
        }
        // Only the id and the workflow type are read, as these form the map's keys and values.
        DynamicObjectCollection workFlowDynObjColl =
                WORK_FLOW_ENTITY_SERVICE.queryOriginalCollection("id,workflowtype",
                        new QFilter("id", "in", defaultWorkFlowIdSet)
                                .toArray());
        // toMap fails on a repeated workflow type, which cannot occur here because at most one id
        // is queried.
        return workFlowDynObjColl.stream().collect(Collectors.toMap(dynObj -> dynObj.getString("workflowtype"),
                dynObj -> dynObj.getLong("id")));
    }

    private boolean checkDefaultEvalAndFormulateFlow(DynamicObject workFlowDynObjTemp) {
        // An entry qualifies only if it is marked default, is enabled and belongs to the interview
        // performance pass node.
        return workFlowDynObjTemp.getBoolean("isdefaultflow")
                && workFlowDynObjTemp.getBoolean("isenable")
                && workFlowDynObjTemp.getLong("passnode") == (PassNodeConstants.INTERVIEW_PERFORMANCE);
    }

    private DynamicObjectCollection getPerfWorkFlowEntryColl(DynamicObject interActConfDy) {
        // Reads the referenced performance workflow id from the activity and loads the full
        // workflow to reach its "flowentry" rows.
        long perfWorkFlowId = interActConfDy.getLong("perfworkflow.id");
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        if (workFlowDynObj != null) {
            return workFlowDynObj.getDynamicObjectCollection("flowentry");
        }
        return null;
    }

    /**
     * 从考核对象生成访谈对象
     *
     * @param evalObjs       考核对象数组
     * @param selectFields   指定复制的字段
     * @param interActConfDy 访谈活动
     * @return 返回生成的访谈对象
     */
    private DynamicObject[] genIntObjs(DynamicObject[] evalObjs, String[] selectFields, DynamicObject interActConfDy,
                                       Map<String, Long> defaultWorkFlow) {
        // A user reference holding only the current user id is enough to fill the creator field of
        // each new object.
        DynamicObject userDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        userDy.set("id", RequestContext.get().getCurrUserId());
        List<DynamicObject> intObjList = new ArrayList<>(10);

        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);

        // The type-"3" workflow becomes each object's interview flow; it is null when no default
        // workflow of that type was found.
        Long evaluatorWorkFlowId = defaultWorkFlow.get("3");
        Long intFormId = interActConfDy.getLong("interform.id");
        // The interview form is loaded once, and its area configuration is reused for every
        // evaluation object.
        DynamicObject intFormDy = INTER_FORM_ENTITY_SERVICE.loadSingle(intFormId);

        // Each evaluation object yields one interview object that links back to it and to the
        // activity, starting in the TO_BE status.
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject intObjNew = INTER_VIEW_OBJECT_ENTITY_SERVICE.generateEmptyDynamicObject();
            for (String field : selectFields) {
                intObjNew.set(field, evalObj.get(field));
            }
            intObjNew.set("interact", interActConfDy.get("id"));
            intObjNew.set("evalobj", evalObj.get("id"));
            intObjNew.set("interstatus", InterActStatusEnum.TO_BE.getCode());
            intObjNew.set("creator", userDy);
            intObjNew.set("interflow", evaluatorWorkFlowId);
            // Adds one area entry row per form area and collects the matching area instances,
            // grouped by area id, for saving after the objects.
            setAreaInstance(intObjNew, intFormDy, areaInstanceListOfAreaRegMap);
            intObjList.add(intObjNew);
        }
        // Interview objects are saved first; area instances are then saved per area with the
        // service that created them, and the saved objects feed the workflow pre-instantiation.
        DynamicObject[] intObjs = (DynamicObject[]) INTER_VIEW_OBJECT_ENTITY_SERVICE.save(intObjList.toArray(new DynamicObject[0]));
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
            } else {
                LOGGER.info("Excluded areaReg {}", areaRegId);
            }
        }
        return intObjs;
    }

    private void setAreaInstance(DynamicObject intObjNew, DynamicObject intFormDy,
                                 Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {
        // Example: a form with three areas and four evaluation objects gives twelve area
        // instances, held in three lists of four.
        DynamicObjectCollection areaConfColl = intFormDy.getDynamicObjectCollection("areaconfentry");
        DynamicObjectCollection areaEntry = intObjNew.getDynamicObjectCollection("areaentity");
        for (DynamicObject assTableConf : areaConfColl) {
            // The row is filled before the instance check but added only if an instance exists, so
            // unregistered areas leave no row.
            DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
            long areaId = assTableConf.getDynamicObject("area").getLong("id");
            areaInstanceEntryRow.set("area", areaId);
            DynamicObject areaInstance = initAreaInstance(areaId);
            if (areaInstance == null) {
                continue;
            }
            // The list for an area is created on first use and then shared by every later
            // interview object.
            List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaId);
            if (ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10);
                areaInstanceListOfAreaRegMap.put(areaId, areaInstanceDys);
            }
            areaInstanceDys.add(areaInstance);
            // The entry row refers to the instance's primary key, which initAreaInstance assigns
            // before either record is saved.
            areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
            areaEntry.add(areaInstanceEntryRow);
        }
    }

    /**
     * Creates an unsaved instance through the area's registered service; it returns null and logs
     * when the area has no service.
     */
    private DynamicObject initAreaInstance(long areaId) {
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaId);
        if (!ObjectUtils.isEmpty(entity)) {
            DynamicObject areaInstance = entity.generateEmptyDynamicObject();
            // Unlike the interview object, the creator here is set to the raw user id rather than
            // to a user object.
            areaInstance.set("creator", RequestContext.get().getCurrUserId());
            // Assigning the primary key now lets the interview object reference the instance
            // before either record is stored.
            ORM.create().setPrimaryKey(areaInstance);
            return areaInstance;
        } else {
            LOGGER.error("Excluded areaReg {0}", areaId);
            return null;
        }
    }

    /**
     * Marks the activity with status "20", the same code as HAVE_IN_HAND, and records the current
     * time as its start time.
     */
    public void updateIntActivityStatus(Long interActConfId) {
        DynamicObject intActivityDynObj = INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.queryOne(interActConfId);
        intActivityDynObj.set("activitystatus", "20");
        intActivityDynObj.set("startuptime", new Date());
        long perfWorkFlowId = intActivityDynObj.getLong("perfworkflow.id");
        // The performance workflow reference is replaced by the object returned from
        // getSourceDynamicObject before the update is written.
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.getSourceDynamicObject(perfWorkFlowId);
        intActivityDynObj.set("perfworkflow", workFlowDynObj);
        INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.updateOne(intActivityDynObj);
    }

    /**
     * 统计访谈活动中的访谈对象数量
     */
    public int countIntActObjByIntActivityIds(Long intActivityId) {
        // The count is computed by the interview object service, filtered by the given activity
        // id.
        return INTER_VIEW_OBJECT_ENTITY_SERVICE.countByIntActivityId(intActivityId);
    }
}

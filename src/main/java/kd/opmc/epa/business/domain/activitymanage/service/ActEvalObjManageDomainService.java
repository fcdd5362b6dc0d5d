/*
 * Serves the management screens of an assessment activity: it counts evaluation objects by
 * assessstaus, nodeindex and nodestatus, builds list rows that join objects to runtime roles and
 * handlers, and turns handler edits, reminders, rollbacks and resets into calls on the workflow
 * domain services. Handler edits become AssignHandlerParamDTO batches, each tagged with a handType
 * and workflow type code that depends on the action. A reset has a set order: the workflow
 * instances are reset first, then the object row is rewound, and after that the dependent scores,
 * custom areas and node records are cleared. Coorganizer duplicate checks, attachment copying to
 * sibling coorganizer rows, mp rule resets and an upgrade sync of scoring fields finish the class;
 * the class keeps no mutable state of its own.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * Domain service that manages the evaluation objects of assessment activities: it queries and
 * updates the objects with their flows, tasks and handlers, resets them after workflow changes,
 * handles cross-indicator scoring and evaluator lookups for the management lists, and covers
 * interview objects and coorganizers. It holds no instance state; every collaborator is a shared
 * singleton held in a static field.
 */
public class ActEvalObjManageDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

    /**
     * Entity service for the epa_actevalobj rows: the main store that the counts, list builders
     * and reset steps read and save.
     */
    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();
    private static final FlowRuNodeEntityService NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final FlowRuRoleEntityService ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final FlowRuTaskEntityService TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    /**
     * A second field filled from AssessActivityEntityService.getInstance(), the same factory call
     * as ACTIVITY_ENTITY_SERVICE; only queryActivityCreateSchemeIdByIds reads it.
     */
    private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_OBJ_RECORD = ActivityObjRecordEntityService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = FlowHandlerDomainService.getInstance();
    private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE = ObjCrossIndicatorEntityService.getInstance();
    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();
    private static final CrossScoreDomainService CROSS_SCORE_DOMAIN_SERVICE = CrossScoreDomainService.getInstance();
    private static final FlowDefRoleEntityService FLOW_DEF_ROLE_ENTITY_SERVICE = FlowDefRoleEntityService.getInstance();
    private static final RutaskIndRelationEntityService RUTASK_IND_RELATION_ENTITY_SERVICE = RutaskIndRelationEntityService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService.getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();
    private static final ObjGenAreaIndicatorEntityService OBJ_GEN_AREA_INDICATOR_ENTITY_SERVICE = ObjGenAreaIndicatorEntityService.getInstance();
    private static final ObjAddSubAreaIndicatorEntityService OBJ_ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE = ObjAddSubAreaIndicatorEntityService.getInstance();
    private static final ObjCustomAreaInsEntityService OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE = ObjCustomAreaInsEntityService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    private static final ObjImportScoreIndEntityService IMPORT_SCORE_IND_ENTITY_SERVICE = ObjImportScoreIndEntityService.getInstance();
    private static final ActEvalObjAdjApplicationService ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE = ActEvalObjAdjApplicationService.getInstance();
    private static final InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = InterviewObjEntityService.getInstance();
    private static final CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = CoorganizerEntityService.getInstance();
    /**
     * The ten custom-area columns that deleteCustomAreaAndRecord sets to null on each custom area
     * instance; since every field is cleared the same way, their order has no effect.
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = {"customfield1", "customfield2", "customfield3", "customfield5", "customfield6", "customfield7", "customfield8",
            "customfield4","customfield9","customfield10"};
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();
    private static final ObjNodeResEntityService OBJ_NODE_RES_ENTITY_SERVICE = ObjNodeResEntityService.getInstance();
    private static final ObjGenNodeResEntityService OBJ_GEN_NODE_RES_ENTITY_SERVICE = ObjGenNodeResEntityService.getInstance();
    private static final ObjAddSubNodeResEntityService OBJ_ADD_SUB_NODE_RES_ENTITY_SERVICE = ObjAddSubNodeResEntityService.getInstance();
    private static final EvalResultCalcDomainService EVAL_RESULT_CALC_DOMAIN_SERVICE = EvalResultCalcDomainService.getInstance();
    private static final ObjsetscorerecordEntityService OBJSETSCORERECORD_ENTITY_SERVICE = ObjsetscorerecordEntityService.getInstance();
    private static final IDepempService DEPEMP_SERVICE = IDepempService.getInstance();
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    private static final FlowAssistDomainService FLOW_ASSIST_DOMAIN_SERVICE = FlowAssistDomainService.getInstance();
    private static final MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = MpCalcItemEntityService.getInstance();
    private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE = MpRuleEntityService.getInstance();
    private static final FlowRuTaskIndEntryService FLOW_RU_TASK_IND_ENTRY_SERVICE = FlowRuTaskIndEntryService.getInstance();
    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY_SERVICE = PerfLevelEntityService.getInstance();

    /**
     * Hands back whatever ServiceFactory registers for this class; the static fields make the
     * instance carry no state of its own.
     */
    public static ActEvalObjManageDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjManageDomainService.class);
    }

    /**
     * 根据考核活动id的集合批量查询考核进度
     * @param activityIds
     * @return Map key-考核活动id  value-考核进度：key-状态 value-数量
     */
    public Map<Long,ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds){
        // Presized to the number of activity ids, but an activity gets an entry only when at least
        // one object row comes back for it, so callers must allow a missing key.
        Map<Long,ActObjStatBo> countMap = Maps.newHashMapWithExpectedSize(activityIds.size());
        DynamicObject[] dynamicObjects = ACT_EVAL_OBJ_ENTITY_SERVICE.listActObjStatusByActivityIds(activityIds);
        for(final DynamicObject dynamicObject : dynamicObjects){
            final Long activityId  = dynamicObject.getLong("activity.id");
            final String assessStatus = dynamicObject.getString("assessstaus");
            // The first row of an activity creates its ActObjStatBo and later rows add to it. The
            // put on the other branch stores the value that countActObj returns, so that method
            // must return the same bo. Example: rows (A,x), (A,y), (B,x) leave A with two counted
            // statuses and B with one.
            if(countMap.containsKey(activityId)){
                countMap.get(activityId).countActObj(assessStatus);
            } else {
                countMap.put(activityId,new ActObjStatBo().countActObj(assessStatus));
            }
        }
        return countMap;
    }

    /**
     * 活动查询流转中人员-个数
     * @param activityId
     * @return
     */
    public Map<String,Integer> queryCountByActId(Long activityId, DynamicObjectCollection entryEntity){
        // Builds per-node counters keyed "1".."n", one key per row of entryEntity. Only the number
        // of rows matters; the loop variable is never read.
        Map<String,Integer> map = new HashMap<>(16);
        Map<String,Integer> completeMap = new HashMap<>(16);
        // Objects of the activity that have not exited; their total becomes "joinflexparticipated"
        // below.
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryListByActIdExceptExit(activityId);
        int seq = 1;
        int completedCount = 0;
        int joined = 0;
        for(DynamicObject obj:entryEntity){
            map.put(String.valueOf(seq), 0);
            completeMap.put(String.valueOf(seq), 0);
            seq ++;
        }
        // Only in-progress objects feed the per-node maps. Objects with nodestatus "30" go into
        // completeMap and the others into map, both under their nodeindex. Completed and joined
        // objects go to the two scalar counters.
        for(DynamicObject object :objects){
            if(AssessStausEnum.HAVE_IN_HAND.getStatus().equals(object.getString("assessstaus"))){
                int nodeIndex = object.getInt("nodeindex");
                Integer count = map.get(String.valueOf(nodeIndex));
                Integer complteCount = completeMap.get(String.valueOf(nodeIndex));
                // A nodeindex outside 1..n finds no key and is not counted, so objects on nodes
                // missing from entryEntity drop out.
                if(count!=null&&!"30".equals(object.getString("nodestatus"))){
                    map.put(String.valueOf(nodeIndex),++count);
                }
                if(complteCount!=null&&"30".equals(object.getString("nodestatus"))){
                    completeMap.put(String.valueOf(nodeIndex),++complteCount);
                }
            }else if(AssessStausEnum.COMPLETED.getStatus().equals(object.getString("assessstaus"))){
                completedCount ++;
            }else if(AssessStausEnum.JOINED.getStatus().equals(object.getString("assessstaus"))){
                joined ++;
            }
        }
        // Adds to each node the "30" count of the node before it. Example: node 1 has two objects
        // in "30", node 2 has one object in another status. Then key "2" becomes 1+2=3, and key
        // "1" finds no "0" in completeMap and stays unchanged.
        for(Map.Entry<String,Integer> entry : map.entrySet()) {
            String key = entry.getKey();
            // This loop runs before the "completed", "joinflexparticipated" and "joined" keys are
            // added. If they were added first, Integer.parseInt would throw NumberFormatException
            // on them.
            String preKey = Integer.toString(Integer.parseInt(key)-1);
            if(completeMap.get(preKey)!= null){
                Integer count = entry.getValue() + completeMap.get(preKey);
                entry.setValue(count);
            }
        }
        map.put("completed",completedCount);
        map.put("joinflexparticipated",objects.length);
        map.put("joined",joined);
        return map;
    }
    /**
     * 活动查询流转中人员-个数
     * @param activityId
     * @return
     */
    public Map<String,Integer> queryJoinInCountByActId(Long activityId){
        // Counts all objects of the activity in the four known assessstaus values; an object in
        // any other status falls through every branch and is not counted anywhere.
        Map<String,Integer> map = new HashMap<>(16);
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryListByActId(activityId);
        int joinedCount = 0;
        int inHandCount = 0;
        int completedCount = 0;
        int exited = 0;
        for(DynamicObject object :objects){
            String status = object.getString("assessstaus");
            if(AssessStausEnum.JOINED.getStatus().equals(status)){
                joinedCount ++;
            }else if(AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)){
                inHandCount ++;
            }else if(AssessStausEnum.COMPLETED.getStatus().equals(status)){
                completedCount ++;
            }else if(AssessStausEnum.Exited.getStatus().equals(status)){
                exited ++;
            }
        }

        map.put("joined",joinedCount);
        map.put("haveInHand",inHandCount);
        map.put("completed",completedCount);
        map.put("exited",exited);
        return map;
    }

    /**
     * 活动查询流转中考核进度节点人员-统计
     * @param activityId
     * @param nodeIndex
     * @param nodeId
     * @return
     */
    public Map<String,Integer> queryNodeCountByActId(Long activityId, Integer nodeIndex, Long nodeId){
        // Result is keyed by each status's label name for the node. Counts come from grouping the
        // node's objects, then some are overridden by the formulated, evaluated or completed
        // counts and, on the last node of an executing activity, by the activity-wide completed
        // count.
        Map<String,Integer> resultMap = new HashMap<>(16);
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryNodeStatusByActId(activityId,nodeIndex);
        List<AssessNodeStatusEnum> nodeStatusList = AssessNodeStatusEnum.getNodeStatusList(nodeId);
        // The completed filter chains three alternatives with or: a later assessnode, a COMPLETED
        // assessstaus, or this node with nodestatus "30". The activity condition is then added
        // with and, and the result feeds completeCount.
        QFilter completed = new QFilter("assessnode", ">",nodeId);
        completed.or(new QFilter("assessstaus", "=",AssessStausEnum.COMPLETED.getStatus()));
        QFilter currentNodeCompleted = new QFilter("assessnode", "=", nodeId);
        currentNodeCompleted.and(new QFilter("nodestatus", "=","30"));
        completed.or(currentNodeCompleted);
        completed.and(new QFilter("activity", "=",activityId));
        // The formulated and evaluated ids come from the adjustment application service. They are
        // counted again against epa_actevalobj, so only ids that still have an object row are
        // counted.
        List<Long> objIds = ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE.queryFormulatedObjIdByActivityId(activityId);
        int farmolateCount = ACT_EVAL_OBJ_ENTITY_SERVICE.count("epa_actevalobj", new QFilter[]{new QFilter("id", "in",objIds)});
        List<Long> evaobjIds = ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE.queryEvaluatedObjIdByActivityId(activityId);
        int evalCount = ACT_EVAL_OBJ_ENTITY_SERVICE.count("epa_actevalobj", new QFilter[]{new QFilter("id", "in",evaobjIds)});
        int completeCount = ACT_EVAL_OBJ_ENTITY_SERVICE.count("epa_actevalobj", new QFilter[]{completed});
        Map<String,Integer> countMap = new HashMap<>(16);
        DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
        String status = activity.getString("activitystatus");
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        // Grouping key is nodeindex followed by nodestatus as text. Example: nodeindex 2 with
        // status "10" gives "210", and the value counts such objects.
        for (DynamicObject object : objects) {
            String key = object.getInt("nodeindex")+object.getString("nodestatus");
            Integer count = countMap.get(key);
            if(count==null){
                countMap.put(key,1);
            }else{
                countMap.put(key,++count);
            }
        }
        for(AssessNodeStatusEnum assessNodeStatusEnum:nodeStatusList){
            String nodeStatus = assessNodeStatusEnum.getStatus();
            String key ;
            // For any node after the first, the first status shows the previous node's "30"
            // bucket. Example: nodeIndex 3 reads key "230" instead of "3" plus its own first
            // status.
            if(nodeIndex>1&&assessNodeStatusEnum.isFirstStatus()){
                key = nodeIndex-1+"30";
            }else{
                key = nodeIndex + assessNodeStatusEnum.getStatus();
            }
            if(countMap.get(key)!=null){
                resultMap.put(assessNodeStatusEnum.getLabelName(),countMap.get(key));
            } else{
                resultMap.put(assessNodeStatusEnum.getLabelName(),0);
            }
            // Every "30" status replaces the grouped count. TARGET_FORMULATED uses the
            // formulated-id count, EVALUATED uses the evaluated-id count, and any other "30" label
            // uses the completed-filter count.
            if(HRStringUtils.equals("30",nodeStatus)){
                if(HRStringUtils.equals(assessNodeStatusEnum.getLabelName(),AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName())){
                    resultMap.put(assessNodeStatusEnum.getLabelName(),farmolateCount);
                }else if(HRStringUtils.equals(assessNodeStatusEnum.getLabelName(),AssessNodeStatusEnum.EVALUATED.getLabelName())){
                    resultMap.put(assessNodeStatusEnum.getLabelName(),evalCount);
                }else{
                    resultMap.put(assessNodeStatusEnum.getLabelName(),completeCount);
                }
            }
            // Applies only while the activity is EXECUTING and nodeIndex equals the number of
            // time-plan rows, that is, on the last planned node.
            if(ActivityStatusEnum.EXECUTING.getValue().equals(status)&&timePlanEntry.size()==nodeIndex){
                if(assessNodeStatusEnum.isLastStatus()){
                    // 最后节点的最后状态取活动下考核完成的数量
                    int count = ACT_EVAL_OBJ_ENTITY_SERVICE.queryAssessCompleteCountByActId(activityId);
                    resultMap.put(assessNodeStatusEnum.getLabelName(),count);
                }
            }

        }
        return resultMap;
    }

    /**
     * Returns (isLastNode, activityEnd). The last time-plan row's activity.index is compared with
     * the enum's node id. An empty timeplanentry makes get(size-1) throw
     * IndexOutOfBoundsException.
     */
    public Tuple<Boolean,Boolean> queryIsLastNodeNActEnd(Long actId, AssessNodeStatusEnum assessNodeStatusEnum){
        DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(actId);
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        boolean isLastNode = timePlanEntry.get(timePlanEntry.size()-1).getLong("activity.index")==assessNodeStatusEnum.getNodeId();
        boolean activityEnd = ActivityStatusEnum.COMPLETED.getValue().equals( activity.getString("activitystatus"));
        return new Tuple<>(isLastNode, activityEnd);
    }

    /**
     * Takes the largest nodeindex among all objects of the activity, or 0 when there are none.
     * Example: objects at 1, 3 and 2 give 3.
     */
    public int getNowNodeIndex(Long activityId){
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryListByActId(activityId);
        int index =  Arrays.stream(objects).max(Comparator.comparing(obj -> obj.getInt("nodeindex")))
                .map(obj -> obj.getInt("nodeindex")).orElse(0);
        return index;
    }

    /**
     * 查询考核目标绩效汇总统计 ：未作汇总、已作汇总
     *
     * @param activityId 考核活动id
     * @param preNodeId  上一个节点id（评估环节节点id）
     * @param currNodeId 当前节点id(绩效汇总环节节点id)
     * @return
     */
    public Map<String, Integer> queryPerformSummaryLabCount(Long activityId, Long preNodeId,
                                                            Long currNodeId) {
        // notcompletedCount:未作绩效汇总考核目标数量
        int notcompletedCount =
                ACT_EVAL_OBJ_ENTITY_SERVICE.queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);
        // 获取已经达成绩效汇总的考核目标id
        List<Long> compeleteObj = ACTIVITY_OBJ_RECORD.queryPerfSummaryedObjIdByActivityId(activityId);
        // Counting through the object entity instead of using compeleteObj.size() counts only
        // record ids that still have an object row and counts each object once.
        QFilter completed = new QFilter("id", "in", compeleteObj);
        int completeCount =
                ACT_EVAL_OBJ_ENTITY_SERVICE.count("epa_actevalobj", new QFilter[]{completed});
        HashMap<String, Integer> result = new HashMap<>();
        // completedCount:已作汇总考核目标数量
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completeCount);
        return result;
    }

    public DynamicObject[] queryListByActId(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryListByActId(activityId);
    }

    /**
     * 根据活动、分组和流程判断是否存在考核对象
     *
     * @param activityId
     * @param groupId
     * @param flowId
     * @return 存在true 否则false
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryAssFlowExistsByActivityId(activityId, groupId, flowId);
    }

    /**
     * 查询提示配置
     *
     * @param key
     * @param dy
     * @return
     */
    public String getTips(String key, DynamicObject dy) {
        // Tips are looked up against the epa_activity entity. Only the first configured tip is
        // returned, and "" is returned when none exists.
        List<String> tips = IHRCS_TIP_SERVICE.getTips("epa_activity", key, dy);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }

    /**
     * 根据活动ID获取考核对象数据
     *
     * @param activityId
     * @return
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryEvaObjByActivityId(activityId);
    }

    /**
     * 根据考核对象id获取考核对象
     *
     * @param actevalobjId 考核对象id
     * @return 考核对象
     */
    public DynamicObject queryActivityEvaluationObjectById(Long actevalobjId) {
        return  ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById(actevalobjId);
    }

    /**
     * 考核对象保存
     *
     * @param activity
     * @param assessObjectArr
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        // A new ActivityEvaluationObjectDomainService is created on each call; the objects and the
        // activity are passed to it in swapped order.
        new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr, activity);
    }

    public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryByPkValues(primaryKeyValues);
    }

    /**
     * Ends the runtime process with this id through the process domain service; no evaluation
     * object is touched here.
     */
    public void endProcess(long flowId) {
        FLOW_RU_PROC_DOMAIN_SERVICE.endProcess(flowId);
    }

    public void exitObject(DynamicObject[] dataEntities) {
        // Saves the entities as given, so the caller must already have set the exit status and
        // related fields on them.
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(dataEntities);
    }

    public void updateAssessObjGroup(Long activityId, Long groupId, Object[] pkIds) {
        // Ids that no longer load are skipped without error; only the loaded rows are changed and
        // saved.
        DynamicObject[] evalObj = ACT_EVAL_OBJ_ENTITY_SERVICE.queryByPkValues(pkIds);

        // 获取 currUserId 和 modifyTime 提前初始化，避免重复调用
        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();

        for (DynamicObject assessObjectDatum : evalObj) {
            assessObjectDatum.set("assgroup", groupId);
            assessObjectDatum.set("modifytime", modifyTime);
            assessObjectDatum.set("modifier", currUserId);
        }
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(evalObj);
    }

        /**
         * 查询考核对象
         *
         * @param activityId
         * @param nodeIndex
         * @return
         */
        public DynamicObject[] queryToBeEvalObjs (Long activityId, Object nodeIndex) {
            // 取上一个节点
            int lastIndex = Integer.parseInt(nodeIndex.toString()) - 1;
            // nodeIndex is parsed from its text form, so the caller may pass an Integer, a Long or
            // a numeric string. lastIndex is the 1-based position of the node before it. Example:
            // nodeIndex 3 gives lastIndex 2, which getNodeIdByActIdAndIndex turns into time-plan
            // row 1. nodeIndex 1 gives 0 and takes the eval-process branch there.
            Long nodeId = getNodeIdByActIdAndIndex(activityId, lastIndex);
            // The objects looked for sit on the previous node in that node's last status; the
            // entity service gets the index, node id and status together.
            AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(nodeId);
            return ACT_EVAL_OBJ_ENTITY_SERVICE.queryToBeEvalObjs(activityId, lastIndex, nodeId, nodeStatusEnum.getStatus());
        }

        /**
         * 根据活动ID和nodeIndex获取时间计划中的上一个流程节点；nodeIndex不大于0时，
         * 获取评估流程节点的上一个节点
         *
         * @param activityId 活动ID
         * @param nodeIndex
         * @return
         */
        public Long getNodeIdByActIdAndIndex (Long activityId, int nodeIndex){
            // Works on the activity's time plan, which holds one row per node in plan order. A
            // positive nodeIndex is treated as a 1-based position; zero or less locates the node
            // before the evaluation process.
            DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
            DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
            int entrySeq;
            // nodeIndex大于0时，获取上一个流程节点
            if (nodeIndex > 0) {
                entrySeq = nodeIndex - 1;
            } else {
                // 否则定位评估流程节点，获取其上一个节点，找不到时取第一个节点
                DynamicObject evalNode = timePlanEntry.stream().filter(dy -> dy.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId())
                        .findAny().orElse(null);
                int seq = timePlanEntry.indexOf(evalNode);
                entrySeq = seq > 0 ? seq - 1 : 0;
            }
            // A positive nodeIndex larger than the number of rows makes get throw
            // IndexOutOfBoundsException.
            return ((DynamicObject) timePlanEntry.get(entrySeq)).getDynamicObject("activity").getLong("id");
        }

    /**
     * 获取待评估的流程及数量
     * key为评估流程id，value为该流程下的对象数量
     *
     * @param activityId
     * @param nodexIndex
     * @return
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodexIndex) {
        // Every returned object is grouped by its evalflow primary key, so each object must carry
        // an evalflow reference. The value is the number of objects on that flow.
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodexIndex);
        return Arrays.stream(objs).collect(
                Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(),
                        Collectors.counting()
                ));
    }

    /**
     * 根据流程id获取流程
     *
     * @param pkValues 流程id
     * @return 流程数据
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> pkValues) {
        return WORK_FLOW_ENTITY_SERVICE.getWorkflowById(pkValues);
    }

    /**
     * 根据流程定义id获取对应流程定义
     *
     * @param pkValue 流程定义id
     * @return 流程定义
     */
    public DynamicObject queryFlowProcPkValue(Long pkValue) {
        return FLOW_DEF_PROC_ENTITY_SERVICE.getFlowDefProcByPkValue(pkValue);
    }

        /**
         * 获取当前正在评估中流程及流程下的对象数量
         * key为评估流程id，value为该流程下的对象数量
         *
         * @param activityId
         * @return
         */
        public Map<Object, Long> getEvaluatingFlowsMap (Long activityId){
            // Same grouping as getEvalFlowsMap, but over objects still being evaluated instead of
            // objects waiting for evaluation.
            DynamicObject[] objs = queryNormalEvaluated(activityId);
            return Arrays.stream(objs).collect(
                    Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(),
                            Collectors.counting()
                    ));
        }

    /**
     * 查找正常存在评估中的待评估对象
     *
     * @param activityId
     * @return
     */
    public DynamicObject[] queryNormalEvaluated(Long activityId) {
        // Starts from the object ids that have an evaluated record. It then drops objects whose
        // finish type is finished, hand-entered or not-participating, and objects that have
        // exited.
        List<Long> objIds = ACTIVITY_OBJ_RECORD.queryEvaluatedObj(activityId);
        List<String> finishEval =  Arrays.stream(new String[]{EvalfinishtypeEnum.FINISH_EVAL.getType(),
                EvalfinishtypeEnum.HANDWORK_INPUT.getType(), EvalfinishtypeEnum.NOPART_EVAL.getType()}).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", objIds)
                .and("evalfinishtype", "not in", finishEval)
                .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        return ACT_EVAL_OBJ_ENTITY_SERVICE.query("id, evalflow, evalflowins", new QFilter[]{qFilter});
    }

    /**
     * 根据流程查找对应的待评估、评估中的对象，并按照所处流程节点进行分组
     *
     * @param flowId     流程Id
     * @param activityId 考核活动Id
     * @return 分组结果
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(Long flowId, Long activityId) {
        // Selects objects of this evaluation flow that sit on the to-be-evaluated node in either
        // the to-be-evaluated or the evaluating status.
        List<String> nodeStatus = Arrays.stream(new String[]{AssessNodeStatusEnum.TO_BE_EVALUATED.getStatus(),
                AssessNodeStatusEnum.EVALUATING.getStatus()}).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus)
                .and("assessnode", "=", AssessNodeStatusEnum.TO_BE_EVALUATED.getNodeId())
                .and("evalflow", "=", flowId);

        // 查询考核对象流程实例当前节点
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.query("id, evalflowins.currentnode", new QFilter[]{qFilter});
        // 获取评估方案流程实例当前节点ID
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        // 获取节点及节点所属流程节点定义
        DynamicObject[] nodeDys = NODE_ENTITY_SERVICE.query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});
        // 根据流程节点进行考核对象分组
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(
                Collectors.groupingBy(obj -> obj.getLong("evalflowins.currentnode.id")));
        // 以流程定义节点为KEY，所属于该节点的考核对象为VALUE
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        // Example: O1 and O2 on runtime node N1 and O3 on N2, where N1 and N2 belong to definition
        // D, give D → [O1, O2, O3]. Every runtime node here came from an object, so each lookup
        // finds a list.
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);
            if (ObjectUtils.isEmpty(resultMap.get(nodeDefId))) {
                resultMap.put(nodeDefId, objListByNode);
            } else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }
        return resultMap;
    }

    /**
     * 获取评估对象所属绩效档案的组织ID
     *
     * @param actevalobjIdList 评估对象id
     * @return Map
     */
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryPerffilevOrgIdById(actevalobjIdList);
        // One single-element list per object id holding the admin org of its performance file. The
        // map is built with toMap, so a repeated object id throws IllegalStateException.
        return Arrays.stream(objs).collect(
                Collectors.toMap(x -> x.getLong("id"), y -> {
                    List<Long> adminorgIdList = new ArrayList<>(1);
                    adminorgIdList.add(y.getLong("perffile.adminorg.id"));
                    return adminorgIdList;
                }));
    }

    /**
     * 获取评估对象主管id
     *
     * @param actevalobjIdList 评估对象id
     * @return Map
     */
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList) {
        // resperson is a multi-select collection, so an object can map to several supervisor ids
        // taken from each row's fbasedataid_id.
        DynamicObject[] objs =  ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,resperson", actevalobjIdList);
        Map<Long, List<Long>> map = new HashMap<>(16);
        for (int i = 0; i < objs.length; i++) {
            List<Long> fbasedataidIdList = objs[i].getDynamicObjectCollection("resperson")
                    .stream()
                    .map(x -> x.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            Long actevalobjId = objs[i].getLong("id");

            List<Long> longList = map.get(actevalobjId);
            // If the same object id comes back twice, its lists are concatenated; an empty earlier
            // list is replaced instead of extended.
            if (longList == null || longList.size() == 0) {
                map.put(actevalobjId, fbasedataidIdList);
            } else {
                longList.addAll(fbasedataidIdList);
                map.put(actevalobjId, longList);
            }
        }
        return map;
    }

    /**
     * 获取评估对象所属活动的方案创建人id
     *
     * @param actevalobjIdList 评估对象id
     * @return Map
     */
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,activity.id", actevalobjIdList);
        // Resolves object → activity → scheme creator. The activity ids gathered here limit the
        // activity query to activities that own one of the objects.
        List<Long> activityIdList = Arrays.stream(objs)
                .map(x -> x.getLong("activity.id"))
                .collect(Collectors.toList());
        // key--评估对象id value--考核活动id
        Map<Long, Long> temMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("activity.id")));
        Map<Long, List<Long>> map = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", activityIdList);
        DynamicObject[] activity = ACTIVITY_ENTITY.query("id,scheme.creator.id", new QFilter[]{idFilter});
        // Matches each requested object to its activity by id. Every id in actevalobjIdList must
        // have been loaded, because temMap.get is dereferenced directly. Example: object 7 in
        // activity 100 whose scheme creator is 5 gives 7 → [5].
        for (int i = 0; i < actevalobjIdList.size(); i++) {
            for (int j = 0; j < activity.length; j++) {
                Long actevalobjId = actevalobjIdList.get(i);
                if (temMap.get(actevalobjId).equals(activity[j].getLong("id"))) {
                    map.put(actevalobjId, Collections.singletonList(activity[j].getLong("scheme.creator.id")));
                }
            }
        }
        return map;
    }

    /**
     * 获取评估对象所属活动的创建人id
     *
     * @param actevalobjIdList 评估对象id
     * @return Map
     */
    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,activity.creator.id", actevalobjIdList);
        // Each object id maps to a one-element list with its activity's creator id. A repeated id
        // in the query result throws IllegalStateException from toMap.
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> creatorIdList = new ArrayList<>(1);
            creatorIdList.add(y.getLong("activity.creator.id"));
            return creatorIdList;
        }));
    }

    /**
     * 获取制定中的流程及数量
     *
     * @param activityId
     * @return Map 流程和数量
     */
    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        // Groups the formulating objects by their formulate flow primary key; each object must
        // carry a formulateflow reference.
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryFormulatingObjs(activityId);
        return Arrays.stream(objs).collect(
                Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(),
                        Collectors.counting()
                ));
    }

    /**
     * 获取待制定中的流程及数量
     *
     * @param activityId
     * @return
     */
    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryTobeFormulateObjs(activityId);
        // Unlike queryFormulatingFlowsMap, objects without a formulate flow are filtered out
        // first, so they are neither grouped nor counted.
        return Arrays.stream(objs).filter(obj -> !ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow"))).collect(
                Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(),
                        Collectors.counting()
                ));
    }

    /**
     * 返回活动下是否存在制定中和监控中的评估对象
     *
     * @param activityId
     * @return
     */
    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }

    /**
     * 验证退回评估任务
     *
     * @param taskIdList
     * @return
     */
    public List<String> validateTaskOfReturnEval(List<Object> taskIdList) {
        // Both checks run, and each adds its own message. An empty result means the tasks may be
        // returned; an empty id list yields no tasks and so passes both.
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDys = TASK_ENTITY_SERVICE.query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus", new QFilter[]{idFilter});
        // 按照评估对象分组
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        // 按照任务角色分组
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));

        // 只允许对同一评估对象相同角色的任务进行退回
        List<String> validateResult = new ArrayList<>(10);
        // More than one evaluation object, or more than one role definition, among the selected
        // tasks fails the first rule. Example: tasks from two objects with the same role still
        // fail.
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(ResManager.loadKDString("只允许对同一评估对象相同角色的评估人退回评估。", "ActEvalObjManageDomainService_0", "opmc-epa-business", new Object[0]));
        }
        // 只允许退回“已评估”的任务
        boolean failStatus = Arrays.stream(taskDys).anyMatch(task -> !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()));
        if (failStatus) {
            validateResult.add(ResManager.loadKDString("只允许退回“已评估”的任务，请重新选择。", "ActEvalObjManageDomainService_1", "opmc-epa-business", new Object[0]));
        }
        return validateResult;
    }

    /**
     * 验证退回制定任务
     *
     * @param taskIdList
     * @return
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDys = TASK_ENTITY_SERVICE.query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus", new QFilter[]{idFilter});
        // 按照评估对象分组
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        // 按照任务角色分组
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));

        // 只允许对同一评估对象相同角色的任务进行退回
        List<String> validateResult = new ArrayList<>(10);
        // Only the single-object, single-role rule applies to formulate returns. The message goes
        // through the custom terminology service so the activity's configured wording replaces the
        // default terms.
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("只允许对同一制定对象相同角色的制定人退回。", "ActEvalObjManageDomainService_2", "opmc-epa-business", new Object[0])));
        }
        return validateResult;
    }

    /**
     * 日常工作：退回任务
     *
     * @param taskIds
     * @param reason
     * @return
     */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        // Hands the task ids and the reason to the secondary flow service; that service decides
        // what is returned and reports it in the result bo.
        return FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackTask(taskIds, reason);
    }

    /**
     * 日常工作——批量退回任务
     *
     * @param taskIds 任务ID
     * @param reason  退回原因
     * @return FlowValidateResultBo
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return FLOW_RU_SECOND_DOMAIN_SERVICE.batchRollbackTasks(taskIds, reason);
    }

    /**
     * 任务提醒：根据任务ID提醒考核日常工作流程
     *
     * @param taskIds
     * @return
     */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        // Reminds by task id and returns one ReminderVO per task; pushByObjIds reads these to
        // split successes from failures.
        return FLOW_HANDLER_DOMAIN_SERVICE.reminderProcess(taskIds);
    }

    /**
     * 任务提醒：根据考核对象提醒日常工作所有流程
     *
     * @param ObjIds 考核对象IDs
     * @return Map
     */
    public Map<Long, Boolean> pushObjTask(List<Long> ObjIds) {
        // Reminds every pending process of each object; the returned map is keyed by object id.
        return FLOW_HANDLER_DOMAIN_SERVICE.reminderProcessByActevalObj(ObjIds);

    }

    /**
     * 批量发送：开始下一个环节绩效任务
     *
     * @param taskIds
     * @return Map
     */
    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        // Starts the next stage for tasks that were waiting; the returned map is keyed by task id.
        return FLOW_HANDLER_DOMAIN_SERVICE.startProcessAfterWaiting(taskIds);
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        QFilter idFilter = new QFilter("id", "in", objIds);
        // The result map is keyed by each object's id; a repeated id from the query throws
        // IllegalStateException in toMap.
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.query("person, assessnode, nodestatus, nodeindex, formulateflowins, formulateflow", new QFilter[]{idFilter});
        return Arrays.stream(objDys).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return TASK_ENTITY_SERVICE.queryTaskByPks(taskIds);
    }

    /**
     * 根据任务节点ruId查询评价人
     *
     * @param roleRuIds 流程节点id
     */
    public Map<Long, String> queryEvaluator(List<Long> roleRuIds) {
        Map<Long, String> evaluatorMap = new HashMap<>(16);
        // Builds one display string per runtime role from the handler lists keyed by role id.
        Map<Long, List<DynamicObject>> handerMap = FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(roleRuIds);
        for (Map.Entry<Long, List<DynamicObject>> set : handerMap.entrySet()) {
            List<DynamicObject> handerList = set.getValue();
            // A role with no handlers still gets an entry, with an empty string, so callers can
            // tell it was looked up.
            if (ObjectUtils.isEmpty(handerList)) {
                evaluatorMap.put(set.getKey(), "");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            int index = 0;
            // Null handlers are skipped, and index grows only for written handlers, so no empty
            // slot or leading comma appears. Example: handlers X/001, null, Y/002 give
            // "X(001),Y(002)".
            for (DynamicObject hander : handerList) {
                if (hander != null) {
                    if (index != 0) {
                        builder.append(",");
                    }
                    builder.append(hander.getString("name"));
                    String number = String.format("(%s)", hander.getString("number"));
                    builder.append(number);
                    index++;
                }
            }
            evaluatorMap.put(set.getKey(), builder.toString());
        }
        return evaluatorMap;
    }

    /**
     * 设置评价人时根据ruid进行分配
     *
     * @param roleRuIds 节点ruid
     * @param evals     评价人
     * @return 分配结果
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        // Assigns the chosen evaluators to runtime roles before their process starts; the other
        // setters here use the after-start variants.
        return FLOW_HANDLER_DOMAIN_SERVICE.assignHandlerBeforeStartProcess(roleRuIds, evals);
    }

    public DynamicObject[] queryTaskById(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        // Loads the fields that the return validators and the handler edit methods read: role
        // definition, task status, evaluation object and handler name.
        return TASK_ENTITY_SERVICE.query("flowrurole.flowdefrole, taskstatus, flowruproc.actevalobj, handler.name", new QFilter[]{idFilter});

    }

    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> taskDys, String evaluator) {
        // One DTO per task, replacing its handler with the single chosen evaluator. handType is 1
        // and workflow type "2". Long.parseLong throws NumberFormatException if evaluator is not a
        // numeric id.
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setTaskId((Long)taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            assignHandlerDTO.setWorkFlowType("2");
            assignHandlerDTO.setHandType((short) 1);
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.modifyHandlerAfterStartProcess(collect);
        // Results are keyed by task id, so two results for one task would make toMap throw
        // IllegalStateException.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity()));
    }

    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> modifyList, String evaluator) {
        // The rows are task-indicator relations. The evaluation object is not on them, so it is
        // resolved from each row's runtime role through getEvalObjMap.
        List<Long> ruRoleIds = modifyList.stream().map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        Map<Object, Long> roleToObjMap = getEvalObjMap(ruRoleIds);
        List<AssignHandlerParamDTO> collect = modifyList.stream().map(dy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            // Each DTO carries the relation id, the task and the indicator, so only that
            // indicator's cross evaluator changes. The result map is keyed by relation id, not by
            // task id.
            assignHandlerDTO.setId((Long)dy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setTaskId(dy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(dy.getLong("indicator"));
            assignHandlerDTO.setActevaObj(roleToObjMap.get(dy.getLong("rutask.flowrurole.id")));
            assignHandlerDTO.setHandType((short)1);
            assignHandlerDTO.setWorkFlowType("2");
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.modifyHandlerCrossAfterStartProcess(collect);
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity()));
    }

    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        // Runtime roles are matched through their runtime node's node definition, so roles of
        // every process instance using that definition come back.
        QFilter qFilter = new QFilter("flowrunode.flownodedef", "=", nodeDefId);
        return ROLE_ENTITY_SERVICE.query("id, name, flowdefrole", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryTobeFormulateObjs(activityId);
    }

    /**
     * 设置制定人
     *
     * @param roleRuIds 节点ruid
     * @param evals     评价人
     * @return 分配结果
     */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        // Unlike setEvaluatorByRoleRuId, this uses the after-start assignment on the handler
        // service.
        return FLOW_HANDLER_DOMAIN_SERVICE.assignHandlerAfterStartProcess(roleRuIds, evals);
    }

    public Map<Long, List<DynamicObject>> queryHandlerByTaskIds(List<Long> ruTaskIds) {
        QFilter idFilter = new QFilter("id", "in", ruTaskIds);
        // Handlers hang on runtime roles, so the tasks are first turned into their role ids. The
        // returned map is keyed by role id, not by task id.
        DynamicObject[] taskDys = TASK_ENTITY_SERVICE.query("flowrurole.id", new QFilter[]{idFilter});
        List<Long> roleIds = Arrays.stream(taskDys).map(task -> task.getLong("flowrurole.id")).collect(Collectors.toList());
        return FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(roleIds);
    }

    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection assessObject) {
        // Passes the form view on, so the domain service can work against the open page while
        // adding the objects.
        new ActivityEvaluationObjectDomainService().addEvaluationObjectsWithInput(view, assessObject, activity);
    }

    public Map<Long, List<DynamicObject>> queryHandlerByRoleIds(List<Long> ruRoleIds) {
        return FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(ruRoleIds);
    }

    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> taskDys) {
        // One DTO per task that removes that task's current handler.id. handType is 2 and workflow
        // type "2".
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setTaskId((Long)taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(taskDy.getLong("handler.id")));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setWorkFlowType("2");
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.deleteHandlerAfterStartProcess(collect);
        // The whole result list is logged as JSON before it is keyed by task id.
        LOG.info("delete evaluator result : {}", SerializationUtils.toJsonString(assignHandlerVOs));
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity()));
    }

    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> delList, Map<Object, Long> roleToObjMap) {
        // The caller supplies roleToObjMap, for example from getEvalObjMap. It must contain every
        // runtime role among the rows, or the DTO gets a null evaluation object.
        List<AssignHandlerParamDTO> collect = delList.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setId((Long)taskDy.getPkValue());
            assignHandlerDTO.setTaskId(taskDy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(taskDy.getLong("indicator"));
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setWorkFlowType("2");
            long ruRoleId = taskDy.getLong("rutask.flowrurole.id");
            Long objId = roleToObjMap.get(ruRoleId);
            assignHandlerDTO.setActevaObj(objId);
            assignHandlerDTO.setRoleId(ruRoleId);
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = FLOW_HANDLER_BATCH_DOMAIN_SERVICE.deleteHandlerCrossAfterStartProcess(collect);
        LOG.info("delete evaluator cross result : {}", SerializationUtils.toJsonString(assignHandlerVOs));
        // Keyed by relation id, matching modifyEvalPersonCross, so callers can report per
        // indicator row.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity()));
    }

    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds) {
        // Maps each runtime role's primary key to the evaluation object of its process instance.
        // Keys keep the primary key's own type.
        DynamicObject[] ruRoles = ROLE_ENTITY_SERVICE.queryByPkValue(ruRoleIds);
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy.getLong("flowruproc.actevalobj")));
    }

    public Map<Object, DynamicObject> getRoleMap(List<Long> ruRoleIds) {
        // Same lookup as getEvalObjMap, but it keeps the whole role object as the value.
        DynamicObject[] ruRoles = ROLE_ENTITY_SERVICE.queryByPkValue(ruRoleIds);
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(Long flowId, Long activityId) {
        // Formulate counterpart of queryEvaObjByFlow: it selects objects on the target-formulating
        // node in the to-be-formulated or formulating status.
        List<String> nodeStatus = Arrays.stream(
                new String[]{AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus(), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()}
            ).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus)
                .and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())
                .and("formulateflow", "=", flowId);
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.query("id, formulateflowins.currentnode", new QFilter[]{qFilter});
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("formulateflowins.currentnode.id")).collect(Collectors.toList());
        DynamicObject[] nodeDys = NODE_ENTITY_SERVICE.query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(Collectors.groupingBy(obj -> obj.getLong("formulateflowins.currentnode.id")));
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        // Merges the object lists of runtime nodes that share a node definition, in the same way
        // as queryEvaObjByFlow.
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long)nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);
            if (ObjectUtils.isEmpty(resultMap.get(nodeDefId))) {
                resultMap.put(nodeDefId, objListByNode);
            } else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }
        return resultMap;
    }

    public Map<Long, String> queryEvalObjRoleInfo(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        // Reads each object's current runtime node in its evaluation process and then every
        // runtime role on those nodes.
        DynamicObject[] objList = ACT_EVAL_OBJ_ENTITY_SERVICE.query("evalflowins.currentnode", new QFilter[]{idFilter});
        List<Long> nodeIds = Arrays.stream(objList).map(obj -> obj.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        QFilter nodeIdFilter = new QFilter("flowrunode", "in", nodeIds);
        DynamicObject[] roleDys = ROLE_ENTITY_SERVICE.query("id, rolestatus, flowrunode, flowdefrole.rolename", new QFilter[]{nodeIdFilter});
        Map<Long, List<DynamicObject>> nodeDyMap = Arrays.stream(roleDys).collect(Collectors.groupingBy(nodeDy -> nodeDy.getLong("flowrunode.id")));

        return Arrays.stream(objList).collect(Collectors.toMap(
            obj -> obj.getLong("id"),
            obj -> {
                Long nodeId = obj.getLong("evalflowins.currentnode.id");
                List<DynamicObject> nodeDys = nodeDyMap.get(nodeId);
                StringBuilder roleInfo = new StringBuilder();
                // Writes "role（status）" for each role on the object's current node, separated by
                // commas, with none after the last. Every current node must have at least one
                // runtime role, because the list is read without a null check.
                for (int i = 0; i < nodeDys.size(); i++) {
                    roleInfo.append(nodeDys.get(i).getString("flowdefrole.rolename"))
                            .append('（')
                            .append(FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(nodeDys.get(i).getString("rolestatus")).getText())
                            .append('）')
                            .append(i == nodeDys.size() - 1 ? "" : ',');
                }
                return roleInfo.toString();
            }));
    }

    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        DynamicObject[] records = ACTIVITY_OBJ_RECORD.queryActRecordByObjIds(objIds);
        // Each record becomes a BO flagged as process-configured or as distributed when its
        // status, assessnode and nodeindex all match the target-formulating values. Any other
        // record gives an empty BO.
        return Arrays.stream(records).collect(Collectors.toMap(records1 -> records1.getLong("actevalobj"), records2 -> {
            ToBeFormulateActRecordBO actRecordBO = new ToBeFormulateActRecordBO();
            if (AssessNodeStatusEnum.TARGET_FORMULATING.getStatus().equals(records2.getString("nodestatus"))
                    && Long.parseLong(ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                    && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue() == records2.getLong("nodeindex")) {
                // 已配置流程
                actRecordBO.setProcess(true);

            } else if (AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(records2.getString("nodestatus"))
                    && Long.parseLong(ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                    && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue() == records2.getLong("nodeindex")) {
                // 已分配
                actRecordBO.setDistri(true);

            }
            return actRecordBO;
        }, (records1, records2) -> records1.isProcess() ? records1 : records2.isDistri() ? records2 : records1));
    }

    /**
     * 获取加入流程后所有经办角色（待制定）的对象
     */
    public List<FormulatorRoleListDataBO> getFormulatorRoleListData(Long activityId) {
        // Builds one row per runtime role of each object waiting for formulation, showing the
        // object, the process, the node and the current handlers.
        List<FormulatorRoleListDataBO> roleListDatas = new ArrayList<>(10);
        //获取本次考核活动下待制定的评估对象
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryTobeFormulateObjs(activityId);
        //本次考核活动下待制定的评估对象对应的所有流程实例 key:流程实例id;value:评估对象
        Map<Object, DynamicObject> formulateFlowInstIdMap = Arrays.stream(objs).filter(obj -> obj.getLong("formulateflowins.id") != 0L).collect(Collectors.toMap(obj -> obj.getLong("formulateflowins.id"), Function.identity()));

        //本次考核活动下待制定的评估对象对应的经办角色
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("flowruproc", "in", formulateFlowInstIdMap.keySet());
        String selectPro = "flowruproc, flowrunode, issethandler";
        // Only roles of these process instances in this activity are loaded; their handlers are
        // fetched in one call below.
        DynamicObject[] roleArr = ROLE_ENTITY_SERVICE.query(selectPro, new QFilter[]{filter});
        List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id")).collect(Collectors.toList());
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryHandlerByRoleIds(roleIds);
        for (DynamicObject role : roleArr) {
            FormulatorRoleListDataBO dataBO = new FormulatorRoleListDataBO();
            // Each role's process instance is a key of the map built above, so the lookup finds
            // its object.
            DynamicObject evalObj = formulateFlowInstIdMap.get(role.getLong("flowruproc.id"));
            String personName = evalObj.getString("person.name");
            dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
            dataBO.setName(personName);
            dataBO.setNumber(evalObj.getString("person.number"));
            // 移除流程名中所带的人名
            String processName = role.getString("flowruproc.name").replace(personName, "");
            dataBO.setProcessName(processName);
            dataBO.setNodeName(role.getString("flowrunode.name"));
            if (!ObjectUtils.isEmpty(roleHandlerMap)) {
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    // Null handlers are skipped and the rest are written "name(number)" with
                    // commas. A role without handlers leaves the handler text unset.
                    String handler = roleHandleList.stream().filter(Objects::nonNull).map(roleHandler -> {
                        return roleHandler.getString("name") + "(" + roleHandler.getString("number") + ")";
                    }).collect(Collectors.joining(","));
                    dataBO.setHandle(handler);
                }
            }
            // The yes/no text is loaded through ResManager, so it follows the user's language.
            dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0]) : ResManager.loadKDString("否", "ActEvalObjManageDomainService_4", "opmc-epa-business", new Object[0]));
            dataBO.setRole(role.getString("name"));
            dataBO.setJob(evalObj.getString("empposrel.position.name"));
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            dataBO.setBelongCom(evalObj.getString("empposrel.company.name"));
            roleListDatas.add(dataBO);
        }
        return roleListDatas;
    }

    /**
     * 根据id批量查询评估对象
     */
    public DynamicObject[] queryActivityEvaluationObjectArrayById(Long[] actevalobjIds) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectsByIds(actevalobjIds);
    }

    public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
        return ACT_EVAL_OBJ_ENTITY_SERVICE.queryActEvalObjByIds(evalObjIds);
    }

    public Map<Long, Map<Long, Long>> queryIndicatorByObjIds(List<Long> evalObjIds) {
        // Builds object → (indicator → area) from the cross indicator rows. If an object lists the
        // same indicator twice, the later row's area wins.
        DynamicObject[] dys = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryIndicatorByObjIds(evalObjIds);
        Map<Long, Map<Long, Long>> retMap = Maps.newHashMapWithExpectedSize(evalObjIds.size());
        for (DynamicObject dy : dys) {
            Long evalObjId = dy.getLong("actevalobj");
            Long indicatorId = dy.getLong("indicator");
            Long areaId = dy.getLong("area");
            Map<Long, Long> indicatorMap = retMap.computeIfAbsent(evalObjId, k -> new HashMap<>(16));
            indicatorMap.put(indicatorId, areaId);
        }
        return retMap;
    }

    /**
     * 启动流程后修改指定经办角色下的经办人
     *
     * @param dataEntities 流程流转中关于结果制定角色的实体
     * @param handlerInfo  修改的用户id信息
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // Both maps are keyed by task id through toMap, so dataEntities must not hold the same
        // task twice.
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowruproc.actevalobj")));
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
        // Every task gets the same handler list from handlerInfo's "handlers" entry, with handType
        // 1; no workflow type is set on these DTOs.
        for (ExtendedDataEntity task : dataEntities) {
            long taskId = task.getDataEntity().getLong("id");
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            dto.setHandlerIds(handlerInfo.get("handlers"));
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 1);
            handlerParamDTOs.add(dto);
        }

        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.modifyHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 启动流程后为指定经办角色加入经办人
     *
     * @param dataEntities 流程流转中关于结果制定角色的实体
     * @param handlerInfo  加入的用户id信息
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // Handlers are added per runtime role, so tasks are reduced to their distinct roles first.
        Set<Long> roleIds = dataEntities.stream().map(task -> task.getDataEntity().getLong("flowrurole.id")).collect(Collectors.toSet());
        Map<Long, Long> roleObjMap = new HashMap<>(16);
        dataEntities.stream().forEach(task -> {
            long roleId = task.getDataEntity().getLong("flowrurole.id");
            // The first task seen for a role decides the evaluation object for that role. Example:
            // tasks t1 and t2 on role R1 and t3 on R2 give two DTOs.
            if (roleIds.contains(roleId) && !roleObjMap.containsKey(roleId)) {
                roleObjMap.put(roleId, task.getDataEntity().getLong("flowruproc.actevalobj"));
            }
        });
        List<Long> handlers = handlerInfo.get("handlers");
        for (Long roleId : roleIds) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(roleId);
            dto.setHandlerIds(handlers);
            dto.setActevaObj(roleObjMap.get(roleId));
            // handType 0 is used for adding, next to 1 for modifying and 2 for deleting in this
            // class.
            dto.setHandType((short) 0);
            handlerParamDTOs.add(dto);
        }
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.addHandlerAfterStartProcess(handlerParamDTOs);
    }

    public Integer getIndexByNodeId(Long nodeId) {
        // Converts a runtime node id to its node position through the process domain service.
        return FLOW_RU_PROC_DOMAIN_SERVICE.getIndexByRUNodeId(nodeId);
    }

    /**
     * 启动流程后删除指定经办角色下的经办人
     *
     * @param dataEntities 流程流转中关于结果制定角色的实体
     * @param workFlowType 流程类型
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, String workFlowType) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowruproc.actevalobj")));
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
        // One delete DTO per task, with no handler ids; the caller's workFlowType is passed
        // through instead of a fixed code.
        for (ExtendedDataEntity task : dataEntities) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            long taskId = task.getDataEntity().getLong("id");
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 2);
            dto.setWorkFlowType(workFlowType);
            handlerParamDTOs.add(dto);
        }

        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.deleteHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * 【评估考核中】增加评估人
     */
    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> addList) {
        // The caller builds the DTOs itself; they go to the batch service unchanged.
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.addHandlerAfterStartProcess(addList);
    }

    public Map<Long, String> resetEval(List<Long> objIds) {
        LOG.info("resetProcs start : {}", objIds.size());
        // Resets the processes with workflow type "2". Objects whose reset succeeds come back in
        // ruProcIdMap, each with its new flow instance id.
        FlowValidateResultBo flowValidateResultBo = FLOW_RU_SECOND_DOMAIN_SERVICE.resetProcs(objIds, "2");
        Map<Long, Long> ruProcIdMap = flowValidateResultBo.getRuProcIdMap();
        LOG.info("resetProcs end : {}", ruProcIdMap.size());
        /*
         * 更新评估对象实体节点为上一个节点 修改节点状态为上一节点
         */
        if (!ruProcIdMap.isEmpty()) {
            resetActObjs(ruProcIdMap.keySet().toArray(), ruProcIdMap);
            //清空评估对象区域及指标得分
            deleteIndicatorScore(new ArrayList<>(ruProcIdMap.keySet()));
            //删除评估对象自定义评估信息
            deleteCustomAreaAndRecord(new ArrayList<>(ruProcIdMap.keySet()));
        }
        // The validation map reports per object why a reset was refused.
        return flowValidateResultBo.getValidateMap();
    }

    public void returnEval(List<Long> objIds) {
        // An empty map sends resetActObjs down its return branch. The objects stay on their
        // current node in EVALUATING instead of moving back to the previous node.
        resetActObjs(objIds.toArray(), new HashMap<>(16));
        //清空评估对象区域及指标得分
        deleteIndicatorScore(objIds);
        // Node-level scores are cleared after the indicator scores. Imported indicator scores are
        // then recalculated, so the recalculation starts from cleared values.
        deleteSont(objIds);
        //调用得分计算
        EVAL_RESULT_CALC_DOMAIN_SERVICE.refreshScoreOnImportInd(objIds);
    }

    private void resetActObjs(Object[] objIds, Map<Long, Long> ruProcIdMap) {
        // The activity and node position are read from the first object only. All objects must
        // therefore share one activity and one node position, and an empty id array throws
        // ArrayIndexOutOfBoundsException.
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryAllFieldsByPkValues(objIds);
        long activityId = objects[0].getLong("activity.id");
        int nodeindex = objects[0].getInt("nodeindex");
        // A nodeindex of 0 means the object has no position yet, so the eval-process node's
        // position is used instead.
        if (nodeindex == 0) {
            nodeindex = getNodeIndexByActId(activityId, NodeTabMapEnum.EVAL_PROCESS);
        }
        // nodeindex - 1 is passed as a 1-based position, so the node before the current one is
        // found. Example: nodeindex 3 passes 2 and gets time-plan row 1; nodeindex 1 passes 0 and
        // gets the node before the eval-process node.
        long lastNodeId = getNodeIdByActIdAndIndex(activityId, nodeindex - 1);
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId);
        for (DynamicObject obj : objects) {
            // After a reset, the object moves to the previous node in its last status, with
            // nodeindex lowered by one and the new flow instance set.
            if (!ruProcIdMap.isEmpty()) {
                Long flowInsId = ruProcIdMap.get((Long) obj.getPkValue());
                obj.set("evalflowins", flowInsId);
                obj.set("assessnode", lastNodeId);
                obj.set("nodestatus", nodeStatusEnum.getStatus());
                obj.set("nodeindex", nodeindex - 1);
            } else {
                obj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
                obj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
                obj.set("nodeindex", nodeindex);
            }
            // Both branches put the object back in progress and null the finish type, the
            // completion time, every score and level field, and their source fields, so later
            // calculations start empty.
            obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            obj.set("evalfinishtype", null);
            obj.set("completetime", null);
            obj.set(AssessScoreAbbrEnum.ATCS.getCode(), null);
            obj.set(AssessScoreAbbrEnum.ATCL.getCode(), null);
            obj.set(AssessScoreAbbrEnum.SOAT.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), null);
            obj.set("soatsource", null);
            obj.set(AssessScoreAbbrEnum.SOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.SOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOP.getCode(), null);
            obj.set("sopsource", null);
            obj.set(AssessScoreAbbrEnum.FSOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.FLOP.getCode(), null);
            obj.set("fsopsource", null);
            obj.set("modifier", UserServiceHelper.getCurrentUserId());
            obj.set("modifytime", new Date());
        }

        ACT_EVAL_OBJ_ENTITY_SERVICE.save(objects);
    }

    private void deleteIndicatorScore(List<Long> actObjIds) {
        // The area instances are read first because their ids select the indicator rows below.
        // Both area types have their SOZ and CSOZ scores nulled and saved.
        DynamicObject[] addSubAreas = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.querySozByActObjId(actObjIds);
        Arrays.stream(addSubAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.save(addSubAreas);
        DynamicObject[] genAreas = OBJ_GEN_AREA_INS_ENTITY_SERVICE.querySozByActObjId(actObjIds);
        Arrays.stream(genAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        OBJ_GEN_AREA_INS_ENTITY_SERVICE.save(genAreas);
        // The general-area instance ids are passed to queryScoreByActObjId. The indicator rows of
        // those areas then have SOI, IECS and IES nulled.
        List<Long> areaInsId = Arrays.stream(genAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] genInds = OBJ_GEN_AREA_INDICATOR_ENTITY_SERVICE.queryScoreByActObjId(areaInsId);
        Arrays.stream(genInds).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });
        OBJ_GEN_AREA_INDICATOR_ENTITY_SERVICE.save(genInds);
        // The add-sub area instance ids go the same way for their indicator rows.
        List<Long> addSubAreaInsId = Arrays.stream(addSubAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] addSubInd = OBJ_ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE.queryScoreByActObjId(addSubAreaInsId);
        Arrays.stream(addSubInd).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });
        OBJ_ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE.save(addSubInd);
    }

    private void deleteCustomAreaAndRecord(List<Long> actObjIds) {
        DynamicObject[] customInds = OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.queryByActObjId(actObjIds);
        // Every custom area instance of the objects has all ten custom fields nulled, and the rows
        // are kept.
        Arrays.stream(customInds).forEach(custom -> {
            Arrays.stream(CUSTOM_AREA_ALL_FIELDS).forEach(field -> {
                custom.set(field, null);
            });
        });
        OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.save(customInds);

        // The same two filters remove the eval-process node rows from the object records and from
        // the score-setting records.
        QFilter objFilter = new QFilter("actevalobj", "in", actObjIds);
        QFilter nodeFilter = new QFilter("assessnode", "in", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        ACTIVITY_OBJ_RECORD.deleteByFilter(new QFilter[]{objFilter, nodeFilter});

        OBJSETSCORERECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{objFilter, nodeFilter});
    }

    /**
     *  删除指标分值
     * @param objIds 评估对象
     */
    private void deleteSont(List<Long> objIds) {

        // Nulls SON on the add-sub and general node results and SONT on the object node results.
        // Each kind is saved before the next is loaded.
        DynamicObject[] addSubSon = OBJ_ADD_SUB_NODE_RES_ENTITY_SERVICE.querySonByActObjId(objIds);

        Arrays.stream(addSubSon).forEach(dy -> dy.set(AssessScoreAbbrEnum.SON.getCode(), null));

        OBJ_ADD_SUB_NODE_RES_ENTITY_SERVICE.save(addSubSon);

        DynamicObject[] genSon = OBJ_GEN_NODE_RES_ENTITY_SERVICE.querySonByActObjId(objIds);
        Arrays.stream(genSon).forEach(dy -> dy.set(AssessScoreAbbrEnum.SON.getCode(), null));
        OBJ_GEN_NODE_RES_ENTITY_SERVICE.save(genSon);

        DynamicObject[] sontObj = OBJ_NODE_RES_ENTITY_SERVICE.querySontByActObjId(objIds);
        Arrays.stream(sontObj).forEach(dy -> dy.set(AssessScoreAbbrEnum.SONT.getCode(), null));
        OBJ_NODE_RES_ENTITY_SERVICE.save(sontObj);

        // 将对象评估流程节点记录的状态重置为评估中
        DynamicObject[] records = ACTIVITY_OBJ_RECORD.queryActRecordByObjIdsAndNodeId(objIds, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        // The eval-process records of the objects go back to EVALUATING, matching the status
        // resetActObjs sets on the object rows.
        Arrays.stream(records).forEach(dy -> dy.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus()));
        ACTIVITY_OBJ_RECORD.save(records);

    }

    /**
     * 指标制定流程重置处理
     */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // Resets the formulate processes with workflow type "1". The map's key and value meaning
        // is defined by resetProcs.
        return FLOW_RU_SECOND_DOMAIN_SERVICE.resetProcs(actEvalObjIdMap, "1");
    }

    /**
     * 面谈流程重置处理
     *
     * @param actEvalObjIdMap 重置流程参数
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // Same reset call with workflow type "3" for interview processes.
        return FLOW_RU_SECOND_DOMAIN_SERVICE.resetProcs(actEvalObjIdMap, "3");
    }

    /**
     * 指标制定流程重置后处理逻辑（删除跨期计划指标配置和导入分值配置）
     *
     * @param objIds 评估对象id
     */
    public void dealWithAfterResetFormulate(List<Long> objIds) {

        // Returns early when none of the ids load. The delete below still uses the caller's full
        // list, not only the ids that loaded.
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }

        this.deleteCrossConfNImportScoreByFilter(objIds);

    }

    private void deleteCrossConfNImportScoreByFilter(List<Long> objIds) {
        // Cross-indicator settings and imported score settings are removed with the same
        // actevalobj filter.
        QFilter qFilter = new QFilter("actevalobj", "in", objIds);
        //删除跨期人配置，同步删除导入分值配置
        OBJ_CROSS_INDICATOR_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        IMPORT_SCORE_IND_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * 流程重置后处理逻辑
     *
     * @param ruProcIdMap k-对象id，v-指标制定流程运行态实例id
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> ruProcIdMap, boolean targetFormulatingForm) {

        // The map keys are the object ids and the values the new formulate flow instance ids set
        // at the end.
        List<Long> objIds = new ArrayList<>(ruProcIdMap.keySet());
        ActivityEvaluationObjectDomainService objectDomainService = new ActivityEvaluationObjectDomainService();

        DynamicObject[] evalObjArr = objectDomainService.queryEvaluationObjectById(objIds);
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }
        QFilter qFilter = new QFilter("actevalobj", "in", objIds);

        // 更新评估对象的节点指标
        objectDomainService.updateNodeIndiToUnify(evalObjArr);

        // When the reset comes from the target-formulating form, the cross-indicator and
        // imported-score settings are kept; any other reset removes them.
        if (!targetFormulatingForm) {
            //不是目标制定中逻辑的重置需要删除跨期计划指标配置和导入分值配置
            OBJ_CROSS_INDICATOR_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
            IMPORT_SCORE_IND_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        }
        //删除评估对象状态流水
        ACTIVITY_OBJ_RECORD.deleteByFilter(new QFilter[]{qFilter});
        //更新评估对象的 指标制定流程实例, 评估状态信息，跟新特定结果
        this.updateEvalObjFlowInfo(evalObjArr, ruProcIdMap);
    }

    /**
     * 面谈实例重置后的业务数据处理
     *
     * @param ruProcIdMap 面谈重置的运行态实例数据
     */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdMap) {
        List<Long> objIds = new ArrayList<>(ruProcIdMap.keySet());
        // Only the fields changed below are loaded; the update then goes back through the
        // interview object service.
        DynamicObject[] evalObjArr = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById("id, modifier, modifytime, interstatus, interflowins", objIds);
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }
        // Each reset interview object returns to JOINED and points to its new interview flow
        // instance from the map.
        for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            evalObj.set("interstatus", InterStatusEnum.JOINED.getStatus());          //更新为待面谈
            evalObj.set("interflowins", ruProcIdMap.get(evalObj.getLong("id")));                 //更新关联流程
        }

        INTERVIEW_OBJ_ENTITY_SERVICE.save(evalObjArr);
    }

    private void updateEvalObjFlowInfo(DynamicObject[] evalObjArr, Map<Long, Long> objRefProInstMap) {

        // Clears nodeindex, nodestatus and assessnode and sets JOINED, so the object is back at
        // its start. The new formulate instance comes from the map by object id.
        for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            //将评估对象评估状态重置为初始化状态
            evalObj.set("nodeindex", null);
            evalObj.set("nodestatus", null);
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObj.set("assessnode", null);

            evalObj.set("formulateflowins", objRefProInstMap.get(evalObj.getLong("id")));                 //更新关联流程
        }
        // No save happens in this method; the changed array goes to
        // IndicatorGroupDomainService.updateEvalScore, the only call made with it afterwards.
        new IndicatorGroupDomainService().updateEvalScore(evalObjArr);
    }

    /**
     * 目标制定流程回到制定中后的处理逻辑
     *
     * @param objIds 评估对象id
     */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        // 删除跨期和导分配置
        QFilter qFilter = new QFilter("actevalobj", "in", objIds);
        // These deletes and the record update run before the existence check, so they apply even
        // when no object loads.
        OBJ_CROSS_INDICATOR_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        IMPORT_SCORE_IND_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        // 将目标已制定的评估节点记录更新为目标变更中
        this.updateEvalObjRecord(objIds);
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
        if (ObjectUtils.isEmpty(evalObjArr)) {
            return;
        }
        // 更新评估对象为目标制定中
        this.updateEvalObjTargetFormulating(evalObjArr);
    }

    private void updateEvalObjRecord(List<Long> objIds) {
        // Only records in TARGET_FORMULATED whose assessnode and nodeindex both equal the
        // TARGET_FORMULATED node id are moved to TARGET_CHANGING; they are written with update.
        DynamicObject[] record = ACTIVITY_OBJ_RECORD.query("nodestatus,assessnode", new QFilter[]{new QFilter("actevalobj", "in", objIds)
                .and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())});

        for (DynamicObject obj : record) {
            obj.set("nodestatus", AssessNodeStatusEnum.TARGET_CHANGING.getStatus());
        }
        ACTIVITY_OBJ_RECORD.update(record);
    }

    private void updateEvalObjTargetFormulating(DynamicObject[] evalObjArr) {
        // Puts each object into the target-formulating node and status and back in progress.
        // nodeindex takes the enum's node id and assessnode the parsed lab id.
        for (DynamicObject evalObj : evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            //将评估对象评估状态更新为目标制定中
            evalObj.set("nodeindex", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            evalObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()));
        }
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjArr);
    }

    /**
     * @description 查询为指标配置跨期人的信息
     */
    public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
        // The ids given are cross indicator row ids; the cross rows are returned with their
        // evaluation objects.
        return OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryActObjByCrossId(pkValues);
    }

    /**
     * @description 获取为指标配置跨期人的相关流程须为跨期人的角色集
     * @param nodeId    环节
     * @param indicatorIds 指标Ids
     * @return 相关节点角色角色集
     */
    public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeId, List<Long> indicatorIds) {

        // The cross role sets for the listed indicators on that node come from the cross score
        // service.
        return CROSS_SCORE_DOMAIN_SERVICE.queryCrossRoleSetByIndicatorList(nodeId, indicatorIds);
    }

    /**
     * @description 获取该环节可配置跨期人的角色
     */
    public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
        return FLOW_DEF_ROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(nodeId);
    }

    /**
     * @description 给指标设置跨期人
     */
    public boolean setCrossEvaluaties(CrossScoreParamsBo crossScoreBo) {
        // The whole cross-score setting is handed over; the returned flag comes from the cross
        // score service.
        return CROSS_SCORE_DOMAIN_SERVICE.setCrossScore(crossScoreBo);
    }

    /**
     * @description 给已配置跨期人的指标获取评估人用于展示
     */
    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] ids) {
        // Builds, for each cross indicator row id, a text of the cross evaluators on that node
        // definition. The text is assembled per indicator and then copied to every cross row of
        // that indicator.
        Map<Long, String> indicatorToInfoMap = new HashMap<>(16);
        //跨期评估
        DynamicObject[] crossData = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryActObjByCrossId(ids);
        Map<Long, Long> idMap = Arrays.stream(crossData)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("indicator")));
        Map<Long, QueryHandlerVO> handerMap = CROSS_SCORE_DOMAIN_SERVICE.queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            if (ObjectUtils.isEmpty(crossRoleSets)) {
                continue;
            }
            // Role sets are grouped by turnoversort and written in ascending turn order, with "->"
            // between turns and "&" between roles in one turn.
            Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
            List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
            StringBuilder info = new StringBuilder();
            for (Integer sort : keyList) {
                if (StringUtils.isNotBlank(info)) {
                    info.append("->");
                }
                List<DynamicObject> list = turnMap.get(sort);
                StringBuilder evalBuilder = new StringBuilder();
                for (DynamicObject dy : list) {
                    if (StringUtils.isNotBlank(evalBuilder)) {
                        evalBuilder.append("&");
                    }
                    DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
                    StringBuilder nameBuilder = new StringBuilder();
                    // Each role set is written "role:name(number),name(number)". Example: turn 1
                    // role R1 with X(01), turn 2 role R2 with Y(02) and Z(03) gives
                    // "R1:X(01)->R2:Y(02),Z(03)".
                    for (DynamicObject obj : cols) {
                        if (StringUtils.isNotBlank(nameBuilder)) {
                            nameBuilder.append(",");
                        }
                        nameBuilder.append(obj.getDynamicObject("handlerid").getString("name"))
                                .append(String.format("(%s)", obj.getDynamicObject("handlerid").getString("number")));
                    }
                    evalBuilder.append(dy.getString("defroleid.rolename")).append(":").append(nameBuilder);
                }
                info.append(evalBuilder);
            }
            indicatorToInfoMap.put(set.getKey(), info.toString());
        }
        Map<Long, String> crossIdToInfoMap = new HashMap<>(16);
        // A cross row whose indicator has no role set maps to null here, not to an empty string.
        for (Map.Entry<Long, Long> set : idMap.entrySet()) {
            long crossId = set.getKey();
            long indicatorId = set.getValue();
            crossIdToInfoMap.put(crossId, indicatorToInfoMap.get(indicatorId));
        }
        return crossIdToInfoMap;
    }

    /**
     * @description 根据id查询流程任务与指标的关联
     */
    public DynamicObject[] queryRelationById(List<Object> relationIdList) {
        // Loads the task-indicator relation rows for these ids.
        return RUTASK_IND_RELATION_ENTITY_SERVICE.queryById(relationIdList);
    }

    /**
     * @description 获取有改动指标节点的流程任务
     * @param primaryIds 流程任务与指标关联id
     * @return 任务
     */
    public Collection<DynamicObject> getIndicatorTask(Object[] primaryIds) {
        // 获取流程任务
        DynamicObject[] indicatorTasks = RUTASK_IND_RELATION_ENTITY_SERVICE.queryById(Arrays.asList(primaryIds));
        // 需保留的任务状态
        Set<String> taskStatus = Arrays.stream(new String[]{FlowRuRoleStatusEnum.RUNNING.getCode(),
                        FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.PENDING.getCode()})
                .collect(Collectors.toSet());
        // 流程任务的RuRoleId
        List<Long> ruRoleIds = Arrays.stream(indicatorTasks).map(indicatorTask -> indicatorTask.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        // 运行态角色
        DynamicObject[] ruRoleDys = ROLE_ENTITY_SERVICE.queryByRuRoleIds(ruRoleIds);
        // 以id为key,运行态角色为value组成Map
        Map<Long, DynamicObject> ruRoleMap = Arrays.stream(ruRoleDys).collect(Collectors.toMap(ruRole -> ruRole.getLong("id"), Function.identity()));
        // 保留存在于运行中、未激活、待处理状态的流程任务
        // 并去除同任务,同指标的流程任务
        Map<String, DynamicObject> indicatorTaskMap = Arrays.stream(indicatorTasks)
                .filter(indicatorTask -> taskStatus.contains(ruRoleMap.get(indicatorTask.getLong("rutask.flowrurole.id")).getString("rolestatus")))
                .collect(Collectors.toMap(indicatorTask -> indicatorTask.getString("rutask.flowrurole.id")
                        + indicatorTask.getString("indicator"), Function.identity(), (val1, val2) -> val1));
        return indicatorTaskMap.values();
    }

    /**
     * @description 根据指标查询指标的跨期配置
     * @param indicatorIds 指标Id
     * @return 指标Id为key,跨期指标配置为value的map
     */
    public Map<Long, DynamicObject> queryActObjByIndicatorId(Collection<Long> indicatorIds) {
        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        DynamicObject[] indicatorDys = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.query("person, actevalobj, indicator", new QFilter[]{indicatorFilter});
        // Keeps the first cross row per indicator, so each indicator maps to one configuration
        // even if several objects share it.
        return Arrays.stream(indicatorDys).collect(Collectors.toMap(indicatorDy -> indicatorDy.getLong("indicator"),
                Function.identity(), (val1, val2) -> val1));
    }

    /**
     * @description 跨期人添加指标
     * @param addList 跨期人及其评估的指标
     */
    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> addList) {
        // Like addEvalPerson, but through the cross variant, which adds per indicator.
        return FLOW_HANDLER_BATCH_DOMAIN_SERVICE.addHandlerCrossAfterStartProcess(addList);
    }

    /**
     * @description 检查评估对象的评价完成方式
     * @param pkId 评估Id
     * @param isEval 是否评估
     * @return 是否存在非手工录入、非未参与评价的评估对象
     */
    public boolean checkEvalFinishType(Object pkId, boolean isEval) {
        // 排除手工录入分值和未参与评价状态
        QFilter idFilter = new QFilter("id", "=", pkId);
        // 评价状态
        List<String> finishTypes = Arrays.stream(new String[]{EvalfinishtypeEnum.HANDWORK_INPUT.getType(), EvalfinishtypeEnum.NOPART_EVAL.getType()}).collect(Collectors.toList());
        // Objects whose finish type is hand-entered or not-participating never count as open.
        QFilter finishTypeFilter = new QFilter("evalfinishtype", "not in", finishTypes);
        // For a non-evaluation check, the object must also have iscurperiod different from "0".
        // The activity's workflow must not be summary-only, so true needs both conditions.
        if (!isEval) {
            QFilter iscurperiodFilter = new QFilter("iscurperiod", "!=", "0");
            DynamicObject actEvalObj = ACT_EVAL_OBJ_ENTITY_SERVICE.queryOne(pkId);
            // 判断是指标并行还是指标依赖汇总
            long flowId = actEvalObj.getLong("activity.perfworkflow.id");
            // Example: a workflow showing only the summary node gives dependentSummary true, so
            // false is returned even when the row matches.
            boolean dependentSummary = this.isDependentSummary(flowId);
            boolean exists = ACT_EVAL_OBJ_ENTITY_SERVICE.isExists(new QFilter[]{idFilter, finishTypeFilter, iscurperiodFilter});
            return !dependentSummary && exists;
        }
        // For an evaluation check only the id and finish-type filters apply.
        return ACT_EVAL_OBJ_ENTITY_SERVICE.isExists(new QFilter[]{idFilter, finishTypeFilter});
    }

    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicators) {
        DynamicObject[] objects = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryNameByIndicatorId(indicators);
        // Maps indicator id to its name; two rows for one indicator make toMap throw
        // IllegalStateException.
        return Arrays.stream(objects).collect(Collectors.toMap(dy -> dy.getLong("indicator"), dy -> dy.getString("indctrname")));
    }

    public DynamicObject queryAssessFormByActivityNumber(String number) {
        // Resolves activity number → execute scheme → assess form id → assess form, each step
        // loading one row.
        DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivityNumber(number);
        DynamicObject executeSchemeDy = EXECUTE_SCHEME_ENTITY.queryOne(atcivityDy.get("executescheme_id"));
        Long assessFormId = executeSchemeDy.getLong("assessform_id");
        return ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
    }

    /**
     * 获取活动下满足指定条件的活动评估对象集合
     */
    public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long nodeId, String nodeStatus, boolean isComplete) {
        // The filter depends on isComplete and on the activity state. Example: an executing
        // activity with 4 time-plan rows and nodeIndex 4 returns all its COMPLETED objects; with
        // nodeIndex 2 it returns the objects exactly on that node and status.
        QFilter qFilter = null;
        if (isComplete) {
            DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
            String assessStatus = activity.getString("activitystatus");
            DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
            // A completed activity returns an empty array at once, without querying.
            if (ActivityStatusEnum.COMPLETED.getValue().equals(assessStatus)) {
                return new DynamicObject[0];
            } else if (ActivityStatusEnum.EXECUTING.getValue().equals(assessStatus)) {
                if (timePlanEntry.size() == nodeIndex) {
                    qFilter = new QFilter("activity", "=", activityId)
                            .and("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
                } else if (timePlanEntry.size() > nodeIndex) {
                    qFilter = new QFilter("activity", "=", activityId)
                            .and("nodeindex", "=", nodeIndex)
                            .and("assessnode", "=", nodeId)
                            .and("nodestatus", "=", nodeStatus);
                }
            } else {
                qFilter = new QFilter("activity", "=", 0L);
            }
        } else {
            qFilter = new QFilter("activity", "=", activityId)
                    .and("nodeindex", "=", nodeIndex)
                    .and("assessnode", "=", nodeId)
                    .and("nodestatus", "=", nodeStatus);
        }
        return ACT_EVAL_OBJ_ENTITY_SERVICE.query("id", new QFilter[]{qFilter});
    }

    public List<Long> queryNodeByDef(Object nodeDefId) {
        QFilter nodeDefFilter = new QFilter("flownodedef", "=", nodeDefId);
        // Lists the runtime nodes built from one node definition.
        DynamicObject[] dys = NODE_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{nodeDefFilter});
        return Arrays.stream(dys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    public Map<Long, Long> queryNodeDefById(Set<Long> nodeRuIds) {
        DynamicObject[] ruNodes = NODE_ENTITY_SERVICE.query("flownodedef.nodetype",
                new QFilter[]{new QFilter("id", "in", nodeRuIds)});
        // Maps each runtime node id to the id of its definition's node type, not to the definition
        // id.
        return Arrays.stream(ruNodes).collect(Collectors
                .toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flownodedef.nodetype.id")));
    }

    public int queryIndicatorCount(List<Long> actIds) {
        QFilter filter = new QFilter("actevalobj", "in", actIds);
        // Counts the imported score indicator rows of the listed objects.
        return IMPORT_SCORE_IND_ENTITY_SERVICE.count("epa_objimportscoreind", new QFilter[]{filter});
    }

    public boolean updateActEvaObjFlowInstance(Map<Long, Long> fomulateInsMap, Map<Long, Long> evalInsMap) {
        // The union of both maps' keys is loaded once, so an object in both maps is saved once
        // with both instances set.
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        actEvaObjIdSet.addAll(fomulateInsMap.keySet());
        actEvaObjIdSet.addAll(evalInsMap.keySet());
        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        DynamicObject[] actEvaObjDyns = ACT_EVAL_OBJ_ENTITY_SERVICE.
                query("id,formulateflowins,evalflowins,startstatus", new QFilter[]{qFilter});
        for (DynamicObject actEvaObjDyn : actEvaObjDyns) {
            // A field is set only when that map has an entry for the object; its other instance
            // field is left as loaded. The method returns TRUE whenever the save returns.
            if (null != fomulateInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("formulateflowins", fomulateInsMap.get(actEvaObjDyn.getLong("id")));
            }
            if (null != evalInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("evalflowins", evalInsMap.get(actEvaObjDyn.getLong("id")));
            }
        }
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(actEvaObjDyns);
        return Boolean.TRUE;
    }

    public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
        // Loads the cross indicator rows of objects on this flow that sit in the given last node
        // status, node and index.
        DynamicObject[] objects = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryIndicator
                (activityId, flowId, lastNodeStatus, lastNodeId, lastIndex);
        List<Long> indicatorIds = Arrays.stream(objects).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        Map<Long, QueryHandlerVO> handerMap = CROSS_SCORE_DOMAIN_SERVICE.queryHandlerByCross(nodeDefId, indicatorIds);
        List<Long> list = new ArrayList<>(10);
        // Keeps the indicators that have at least one cross role set on the node definition.
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            if (!ObjectUtils.isEmpty(crossRoleSets)) {
                list.add(set.getKey());
            }
        }
        return list;
    }

    /**
     * 根据活动评估对象计算任务催办结果
     *
     * @param objIds           对象id
     * @param activityId       活动id
     * @param workFlowType     流向类型
     */
    public PushResultBo pushByObjIds(List<Long> objIds, Long activityId, String workFlowType) {

        //根据ids构建评估对象或面谈对象
        DynamicObject[] objs = "2".equals(workFlowType) ? ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,person.name,person.number,evalflowins,evalflowins.currentnode", objIds)
                : INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById("id,person.name,person.number,interflowins,interflowins.currentnode", objIds);
        //构建对象id和对象对应的map
        Map<Long, DynamicObject> objIdDyMap = Arrays.stream(objs).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
        //获取实例id字段
        String flowInsProp = "2".equals(workFlowType) ? "evalflowins.id" : "interflowins.id";
        //获取当前节点字段
        String currentNodeProp = "2".equals(workFlowType) ? "evalflowins.currentnode.id" : "interflowins.currentnode.id";
        //流程实例id列表
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong(flowInsProp)).collect(Collectors.toList());

        //当前节点id列表
        List<Long> currentNodeId = Arrays.stream(objs).map(dy -> dy.getLong(currentNodeProp)).collect(Collectors.toList());

        // Maps each object to its process instance, so tasks grouped by instance can be given back
        // to their object.
        Map<Long, Long> objProcMap = Arrays.stream(objs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong(flowInsProp)));
        // Only tasks in these four statuses on the current node of each instance are reminded;
        // finished tasks and tasks on other nodes are left out.
        List<String> taskStatusList = new ArrayList<>(10);
        taskStatusList.add(FlowRuTaskStatusEnum.WAITING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PENDING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        DynamicObject[] taskDys = TASK_ENTITY_SERVICE.loadTasksByProcIdsAndStatus(ruProcIds, taskStatusList
                , currentNodeId);
        Map<Long, List<DynamicObject>> procTaskListMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));

        //根据评估对象构建对应任务
        Map<Long, List<DynamicObject>> objTaskListMap = new HashMap<>(16);
        objProcMap.forEach((objId, procId) -> {
            if (procTaskListMap.get(procId) != null) {
                objTaskListMap.put(objId, procTaskListMap.get(procId));
            }
        });

        //评估任务id列表
        List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        //催办任务
        Map<Long, ReminderVO> taskReminderVOMap = this.pushTask(taskIdList);

        //定义一个集合，用于存储催办成功的流程任务集合
        List<Long> successTaskList = new ArrayList<>(10);
        //定义一个集合，用于存储催办失败的流程任务集合
        List<Long> failTaskList = new ArrayList<>(10);

        //构建任务失败信息
        Map<Long, String> taskFailMessageMap = new HashMap<>(16);
        //构建对象失败信息
        Map<Long, String> objFailMessageMap = new HashMap<>(16);

        // Objects are walked in caller order. Objects without a remindable task are skipped and
        // get no message.
        for (Long objId : objIds) {
            List<DynamicObject> taskDyList = objTaskListMap.get(objId);
            if (taskDyList == null) continue;
            DynamicObject objDy = objIdDyMap.get(objId);
            for (DynamicObject taskDy : taskDyList) {
                ReminderVO reminderVO = taskReminderVOMap.get(taskDy.get("id"));

                // A task counts as reminded only when a ReminderVO exists and reports success; a
                // missing result counts as a failure.
                if (reminderVO != null && reminderVO.isSucess()) {
                    successTaskList.add(taskDy.getLong("id"));
                } else {
                    failTaskList.add(taskDy.getLong("id"));
                    String taskStatus = taskDy.getString("taskstatus");
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName(
                            "epa_evalflowrutask", "taskstatus", taskStatus);
                    String failMessage = "";
                    // Error type 2 gets the disabled-handler message. Every other failure reports
                    // the task's node and its status, shown through the combo item name of
                    // taskstatus.
                    if (reminderVO != null && reminderVO.getErrorType() == 2) {
                        failMessage = "2".equals(workFlowType) ? ResManager.loadKDString("评估对象-{0} {1}：评估人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。",
                                "ActEvalObjManageDomainService_5", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")})
                                : ResManager.loadKDString("面谈对象-{0} {1}：处理人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。",
                                "ActEvalObjManageDomainService_6", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")});
                    } else {
                        failMessage = "2".equals(workFlowType) ? ResManager.loadKDString("评估对象-{0} {1}：评估人-{2}在“{3}”节点的评估任务处在“{4}”，无需催办",
                                "ActEvalObjManageDomainService_7", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")
                                , taskDy.getString("flowrunode.name"), taskStatusStr})
                                : ResManager.loadKDString("面谈对象-{0} {1}：处理人-{2}在“{3}”节点的面谈任务处在“{4}”，无需催办",
                                "ActEvalObjManageDomainService_8", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")
                                , taskDy.getString("flowrunode.name"), taskStatusStr})
                        ;
                    }
                    if (!HRStringUtils.isEmpty(failMessage)) {
                        taskFailMessageMap.put(taskDy.getLong("id"), failMessage);
                    }
                }
            }
        }

        // Per object, the failure messages of its tasks are joined with "\n" and the last newline
        // is dropped.
        objTaskListMap.forEach((mObjId, taskList) -> {
            StringBuilder stb = new StringBuilder();
            if (taskList != null) {
                for (DynamicObject failTaskDy : taskList) {
                    if (taskFailMessageMap.get(failTaskDy.getLong("id")) != null) {
                        stb.append(taskFailMessageMap.get(failTaskDy.getLong("id")));
                        stb.append("\n");
                    }
                }
            }
            if (stb.length() > 0) {
                objFailMessageMap.put(mObjId, stb.substring(0, stb.length() - 1));
            }
        });

        StringBuilder failMessageStb = new StringBuilder();
        String failReasonMessage = "";

        // Object messages are joined in caller order, again without a final newline. Example: two
        // objects with one failed task each give two lines.
        for (Long fObjId : objIds) {
            if (objFailMessageMap.get(fObjId) != null) {
                failMessageStb.append(objFailMessageMap.get(fObjId));
                failMessageStb.append("\n");
            }
        }
        if (failMessageStb.length() > 0) {
            failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
        }
        //催办结果
        PushResultBo pushResultBo = new PushResultBo();
        pushResultBo.setMessage(failReasonMessage);
        // objCount is the number of ids requested and taskCount the number of tasks loaded.
        // Example: 2 objects, 3 tasks, 1 success give success 1 and fail 2.
        pushResultBo.setObjCount(objIds.size());
        pushResultBo.setTaskCount(taskDys.length);
        pushResultBo.setSuccessCount(successTaskList.size());
        pushResultBo.setFailCount(failTaskList.size());
        return pushResultBo;
    }

    public boolean isExitActivityObjByActivity(Long activityId) {
        // Tells whether the activity has any evaluation object, through the entity service.
        return ACT_EVAL_OBJ_ENTITY_SERVICE.isExitActivityObjByActivity(activityId);
    }

    public List<DynamicObject> getEvaluatoies(Long roleId) {
        // Returns the role's non-null handlers, or an empty list when it has none.
        Map<Long, List<DynamicObject>> handerMap = FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(Collections.singletonList(roleId));
        List<DynamicObject> list = handerMap.get(roleId);
        if (CollectionUtils.isNotEmpty(list)) {
            return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
        return new ArrayList<>(10);
    }

    public Map<Long, String> getFlowInfo(List<Long> ruProcIds) {
        // Returns the handler service's process text for each runtime process id.
        return FLOW_HANDLER_DOMAIN_SERVICE.getActEvaObjProcessInfo(ruProcIds);
    }

    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        // The caller's filters are applied to the cross indicator rows, and only the indicator ids
        // are returned.
        DynamicObject[] indicators = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.query("indicator", filters.toArray(new QFilter[0]));
        return Arrays.stream(indicators).map(indicator -> indicator.getLong("indicator")).collect(Collectors.toList());
    }

    public boolean checkCommonSort(Set<Long> roleIdSet) {
        // True only when all loaded roles share one turnoversort. Example: sorts {1, 1} give true,
        // {1, 2} false, and no roles false.
        DynamicObject[] ruRoles = ROLE_ENTITY_SERVICE.queryByPkValue(new ArrayList<>(roleIdSet));
        Set<Integer> set = Arrays.stream(ruRoles).map(dy -> dy.getInt("turnoversort")).collect(Collectors.toSet());
        return set.size() == 1 ? true : false;
    }

    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskToIndicatorMap, String reason) {
        List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
        // One rollback bo per task, carrying the indicators to send back, with rollbackType "2"
        // and the same reason for all.
        for (Map.Entry<Long, List<Long>> entry : taskToIndicatorMap.entrySet()) {
            Long taskId = entry.getKey();
            List<Long> indicatorIds = entry.getValue();
            RollbackParamBo bo = new RollbackParamBo();
            bo.setReason(reason);
            bo.setRuTaskId(taskId);
            bo.setRollbackType("2");
            bo.setIndicatorIds(indicatorIds);
            rollbackParamBos.add(bo);
        }

        FlowValidateResultBo flowValidateResultBo = FLOW_RU_SECOND_DOMAIN_SERVICE.rollbackToSpecifiedTask(rollbackParamBos);

        return flowValidateResultBo.getValidateMap();
    }

    public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> roleIds) {
        // Builds an inverted index from each handler name and number to the runtime roles carrying
        // it, so a search by either finds every matching role.
        Map<Long, List<DynamicObject>> handlerMap = FLOW_HANDLER_DOMAIN_SERVICE.queryHandlerByRuleIds(roleIds);

        Map<Long, Set<String>> roleNameOrNumSetMap = new HashMap<>(16);
        for (Long roleId : roleIds) {
            List<DynamicObject> handlerList = handlerMap.get(roleId);
            // Roles with no handlers, or whose handlers have neither a name nor a number, are
            // indexed under the empty string.
            if (ObjectUtils.isEmpty(handlerList)) {
                roleNameOrNumSetMap.put(roleId, this.getEmptyStrSet());
                continue;
            }

            Set<String> nameOrNumSet = new HashSet<>(16);
            for (DynamicObject handler : handlerList) {
                if (handler != null) {
                    String personName = handler.getString("name");
                    String personNumber = handler.getString("number");
                    if (HRStringUtils.isNotEmpty(personName)) {
                        nameOrNumSet.add(personName);
                    }
                    if (HRStringUtils.isNotEmpty(personNumber)) {
                        nameOrNumSet.add(personNumber);
                    }
                }
            }

            if (nameOrNumSet.size() == 0) {
                roleNameOrNumSetMap.put(roleId, this.getEmptyStrSet());
                continue;
            }
            roleNameOrNumSetMap.put(roleId, nameOrNumSet);
        }

        Map<String, Set<Long>> nameOrNumRoleSetMap = new HashMap<>(16);
        // Example: R1 with handler X/001 and R2 without handlers give {"X":[R1], "001":[R1],
        // "":[R2]}.
        roleNameOrNumSetMap.forEach((roleId1, personInfoSet) -> {
            personInfoSet.forEach(personNameOrNum -> {
                Set roleSet = nameOrNumRoleSetMap.get(personNameOrNum);
                if (roleSet != null) {
                    roleSet.add(roleId1);
                } else {
                    Set<Long> acrossIdSetNew = new HashSet<>(16);
                    acrossIdSetNew.add(roleId1);
                    nameOrNumRoleSetMap.put(personNameOrNum, acrossIdSetNew);
                }
            });
        });
        return nameOrNumRoleSetMap;
    }

    // Placeholder set holding a single empty string, used when no handler name or number is found
    private Set<String> getEmptyStrSet() {
        Set<String> emptyStrSet = new HashSet<>(1);
        emptyStrSet.add("");
        return emptyStrSet;
    }

    public List<Long> queryByListDefaultFilter(Long activityId, Object seq, Long flowId,
                                               String lastNodeStatus, Long lastNodeId, int lastIndex) {
        // Objects matching the flow and the previous node's status, node and index are selected.
        // Their evaluation flow instance ids, despite the name objIds, select the roles at
        // position seq.
        QFilter filter = new QFilter("activity", "=", activityId).and("evalflow", "=", flowId)
                .and("nodestatus", "=", lastNodeStatus)
                .and("assessnode", "=", lastNodeId)
                .and("nodeindex", "=", lastIndex);
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.queryOriginalArray("id,evalflowins.id",
                new QFilter[]{filter});

        List<Long> objIds = Arrays.stream(objDys)
                .map(evalObjDy -> evalObjDy.getLong("evalflowins.id"))
                .collect(Collectors.toList());
        return ROLE_ENTITY_SERVICE.queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
        // flowId is parsed from its text form. Only JOINED objects on that formulate flow
        // contribute their formulate flow instance ids.
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("formulateflow", "=", Long.parseLong(flowId.toString()))
                .and("assessstaus", "=", AssessStausEnum.JOINED.getStatus());
        DynamicObject[] objDys = ACT_EVAL_OBJ_ENTITY_SERVICE.queryOriginalArray("id,formulateflowins.id",
                new QFilter[]{filter});

        List<Long> objIds = Arrays.stream(objDys)
                .map(evalObjDy -> evalObjDy.getLong("formulateflowins.id"))
                .collect(Collectors.toList());
        return ROLE_ENTITY_SERVICE.queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    public Map<String, Set<Long>> getAcrossIds(QFilter qFilter, Long nodeDefId) {
        Map<Long, Set<String>> indicatorPersonInfoSetMap = new HashMap<>(16);
        // Builds an inverted index from cross evaluator name or number to cross row ids. It uses
        // the same role-set lookup as getEvaluatorMap, but gathers handlers instead of text.
        DynamicObject[] crossData = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryByFilter(qFilter);
        Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getLong("indicator")));
        Map<Long, QueryHandlerVO> handerMap =
                CROSS_SCORE_DOMAIN_SERVICE.queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));

        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();

            if (ObjectUtils.isEmpty(crossRoleSets)) {
                continue;
            }

            Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));

            List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
            Set<String> personNameOrNumberSet = new HashSet<>(16);
            // The turns are walked in order, but the handlers go into one set, so the order does
            // not change the result.
            for (Integer sort : keyList) {

                List<DynamicObject> list = turnMap.get(sort);
                for (DynamicObject dy : list) {
                    DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : cols) {
                        String personName = obj.getDynamicObject("handlerid").getString("name");
                        String personNumber = obj.getDynamicObject("handlerid").getString("number");

                        if (HRStringUtils.isNotEmpty(personName)) {
                            personNameOrNumberSet.add(personName);
                        }
                        if (HRStringUtils.isNotEmpty(personNumber)) {
                            personNameOrNumberSet.add(personNumber);
                        }
                    }
                }
            }
            indicatorPersonInfoSetMap.put(set.getKey(), personNameOrNumberSet);
        }

        Map<Long, Set<String>> crossIdPersonInfoSetMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> set : idMap.entrySet()) {
            long crossId = set.getKey();
            long indicatorId = set.getValue();

            // A cross row whose indicator has no handler is indexed under the empty string, as in
            // queryNameOrNumRoleSetMap.
            Set personNameOrNumInInSet = indicatorPersonInfoSetMap.get(indicatorId);
            if (personNameOrNumInInSet == null || personNameOrNumInInSet.size() == 0) {
                crossIdPersonInfoSetMap.put(crossId, this.getEmptyStrSet());
            } else {
                crossIdPersonInfoSetMap.put(crossId, personNameOrNumInInSet);
            }
        }

        Map<String, Set<Long>> personNameOrNumAcrossIdsMap = new HashMap<>(16);
        // Example: cross row 10 with handler X/001 and row 11 with none give {"X":[10],
        // "001":[10], "":[11]}.
        crossIdPersonInfoSetMap.forEach((acrossId, personInfoSet) -> personInfoSet.forEach(personNameOrNum -> {
            Set acrossIdSet = personNameOrNumAcrossIdsMap.get(personNameOrNum);
            if (acrossIdSet != null) {
                acrossIdSet.add(acrossId);
            } else {
                Set<Long> acrossIdSetNew = new HashSet<>(16);
                acrossIdSetNew.add(acrossId);
                personNameOrNumAcrossIdsMap.put(personNameOrNum, acrossIdSetNew);
            }
        }));

        return personNameOrNumAcrossIdsMap;
    }

    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {
        List<EvaluatorListDataBO> evaluatorListDataBOs = new ArrayList<>(10);
        DynamicObject[] objs = this.queryToBeEvalObjs(activityId, nodeIndex);
        // Objects whose evaluation flow instance id is 0 are skipped. The rest are keyed by
        // instance id, and two objects on one instance make toMap throw.
        Map<Object, DynamicObject> evalFlowInstIdMap =
                Arrays.stream(objs).filter(obj -> obj.getLong("evalflowins.id") != 0)
                        .collect(Collectors.toMap(obj -> obj.getLong("evalflowins.id"), Function.identity()));

        QFilter filter = new QFilter("activity", "=", activityId)
                .and("flowruproc", "in", evalFlowInstIdMap.keySet()).and("iscrossrole", "!=", Boolean.TRUE);
        String selectPro = "flowruproc, flowrunode, issethandler,turnoversort";
        DynamicObject[] roleArr = ROLE_ENTITY_SERVICE.query(selectPro, new QFilter[]{filter});
        List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id")).collect(Collectors.toList());

        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
                new ActEvalObjManageApplicationService();
        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                .queryHandlerByRoleIds(roleIds);
        for (DynamicObject role : roleArr) {
            EvaluatorListDataBO dataBO = new EvaluatorListDataBO();
            DynamicObject evalObj = evalFlowInstIdMap.get(role.getLong("flowruproc.id"));
            String personName = evalObj.getString("person.name");

            dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
            dataBO.setName(personName);
            dataBO.setNumber(evalObj.getString("person.number"));
            // As in the formulator list, every occurrence of the person's name is removed from the
            // process name.
            String processName = role.getString("flowruproc.name").replace(personName, "");
            dataBO.setProcessName(processName);
            dataBO.setNodeName(role.getString("flowrunode.name"));
            if (!ObjectUtils.isEmpty(roleHandlerMap)) {
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    String handler = roleHandleList.stream().filter(Objects::nonNull)
                            .map(roleHandler -> roleHandler.getString("name") + "("
                                    + roleHandler.getString("number") + ")").collect(Collectors.joining(","));
                    dataBO.setHandle(handler);
                }
            }
            // The role's turn order is carried, so the list can show which evaluators act first.
            dataBO.setTurnoversort(role.getInt("turnoversort"));
            dataBO.setIsSetHandler(role.getBoolean("issethandler")
                    ? ResManager.loadKDString("是",
                    "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0])
                    : ResManager.loadKDString("否",
                    "ActEvalObjManageDomainService_4", "opmc-epa-business", new Object[0]));
            dataBO.setRole(role.getString("name"));
            dataBO.setJob(evalObj.getString("empposrel.position.name"));
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            dataBO.setBelongCom(evalObj.getString("empposrel.company.name"));
            evaluatorListDataBOs.add(dataBO);
        }
        return evaluatorListDataBOs;
    }

    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
        List<AcrossEvaluatorListDataBO> acrossEvaluatorListDataBOS = new ArrayList<>(10);
        DynamicObject[] objs = this.queryToBeEvalObjs(activityId, nodeIndex);
        // Builds one row for each cross indicator of the waiting objects on each cross-score node
        // of their evaluation flow.
        List<Long> objIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        String selectField = "actevalobj.perffile.name, person.number,"
                + "actevalobj.affiliateadminorg.name,indctrname,actevalobj.perffile.number,"
                + "actevalobj.perffile.position,actevalobj.perffile.company.name,actevalobj.modifytime,"
                + "actevalobj.evalflow";
        DynamicObject[] actevalobjinds = OBJ_CROSS_INDICATOR_ENTITY_SERVICE
                .queryIndicatorFieldByObjIds(selectField, objIds);
        // Cross rows are grouped by the evaluation flow of their object, so each flow's cross
        // nodes meet only their own indicators.
        Map<Long, List<DynamicObject>> flowEvalIndMap = Arrays.stream(actevalobjinds)
                .collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.evalflow.id")));
        // Position and company come from each row's performance file, loaded once for all rows and
        // then mapped back by cross row id.
        Map<Long, Long> inIdPerfFileIdMap = Arrays.stream(actevalobjinds)
                .collect(Collectors.toMap(itemL -> itemL.getLong("id"),
                        itemB -> itemB.getLong("actevalobj.perffile.id")));
        List<Long> perfFileIdList =
                new ArrayList<>(inIdPerfFileIdMap.values());
        DynamicObject[] perffileListByIds = PERFFILE_ENTITY_SERVICE
                .getPerffileListByIds("position.name,company.name", perfFileIdList);
        Map<Long, DynamicObject> idPerfFileMap = Arrays.stream(perffileListByIds)
                .collect(Collectors.toMap(itemL -> itemL.getLong("id"), Function.identity()));
        Map<Long, DynamicObject> inIdPerfFileDyMap = new HashMap<>(16);
        inIdPerfFileIdMap.forEach((inId, perfFileId) -> {
            inIdPerfFileDyMap.put(inId, idPerfFileMap.get(perfFileId));
        });
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
                new ActEvalObjManageApplicationService();
        Map<Object, Long> flowsCount = Arrays.stream(objs)
                .collect(Collectors.groupingBy(obj ->
                        obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));

        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowsCount.keySet());
        List<Long> flowIdList = Arrays.stream(flows).map(flow -> flow.getLong("id")).collect(Collectors.toList());

        DynamicObject perfWorkFlow = ACTIVITY_DOMAIN_SERVICE.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // The flows are marked isdefault from the activity's performance workflow entries; flows
        // without an entry keep their loaded value.
        Map<Long, Boolean> temMap =
                flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowvid"),
                        itemB -> itemB.getBoolean("isdefaultflow")));
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });
        Map<Long, String> flowNameMap =
                Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow ->
                        flow.getString("name")));
        Map<Long, List<Long>> flowNodeMap =
                Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
                    Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                    DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
                    return flowProc.getDynamicObjectCollection("nodeentry")
                            .stream().filter(dy -> dy.getBoolean("crossscore")).map(dy -> dy.getLong("id")).collect(
                                    Collectors.toList());
                }));
        List<Long> nodeIdList = new ArrayList<>(10);
        for (Long flowId : flowIdList) {
            List<Long> nodeIdList1 = flowNodeMap.get(flowId);
            nodeIdList.addAll(nodeIdList1);
        }
        Map<Long, Long> NodeFlowMap = new HashMap<>(16);
        Map<Long, Map<Long, String>> nodeIndEvaluatorMap = new HashMap<>(16);
        // Evaluator texts are built per node definition only for flows that have cross rows.
        // NodeFlowMap records the owning flow of each node.
        flowNodeMap.forEach((flowId, defNodeIdList) -> {
            for (Long defNodeId : defNodeIdList) {
                List<DynamicObject> indsInFlow = flowEvalIndMap.get(flowId);
                if (indsInFlow == null) {
                    continue;
                }
                Object[] inIds = indsInFlow.stream().map(obj -> obj.get("id")).collect(Collectors.toList()).toArray();
                Map<Long, String> evaluatorMap1 =
                        ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorMap(defNodeId, inIds);
                nodeIndEvaluatorMap.put(defNodeId, evaluatorMap1);
                NodeFlowMap.put(defNodeId, flowId);
            }
        });
        DynamicObject[] flowDefNodes =
                FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(nodeIdList);

        Map<Long, String> nodeIdNameMap =
                Arrays.stream(flowDefNodes).collect(Collectors.toMap(dy ->
                        dy.getLong("id"), dy -> dy.getString("nodename")));

        // Example: a flow with cross nodes N1 and N2 and three cross rows gives six list rows, one
        // per row and node.
        for (Long flowId : flowIdList) {
            List<DynamicObject> evalObjInd = flowEvalIndMap.getOrDefault(flowId, Collections.emptyList());
            List<Long> tNodeIdList = flowNodeMap.get(flowId);
            for (DynamicObject indy : evalObjInd) {
                for (Long tNodeId : tNodeIdList) {
                    Map<Long, String> evaluatorMap = nodeIndEvaluatorMap.get(tNodeId);
                    if (evaluatorMap != null) {
                        String evalName = evaluatorMap.get(indy.getLong("id"));
                        AcrossEvaluatorListDataBO acrossEvaluatorListDataBO = new AcrossEvaluatorListDataBO();
                        acrossEvaluatorListDataBO.setFileNo(indy.getString("actevalobj.perffile.number"));
                        acrossEvaluatorListDataBO.setName(indy.getString("actevalobj.perffile.name"));
                        acrossEvaluatorListDataBO.setPersonNumber(indy.getString("person.number"));
                        acrossEvaluatorListDataBO.setAdminOrgName(indy.getString("actevalobj.affiliateadminorg.name"));
                        acrossEvaluatorListDataBO.setIndName(indy.getString("indctrname"));
                        String flowName = flowNameMap.get(NodeFlowMap.get(tNodeId));
                        acrossEvaluatorListDataBO.setFlowName(flowName);
                        acrossEvaluatorListDataBO.setDefNodeName(nodeIdNameMap.get(tNodeId));
                        acrossEvaluatorListDataBO.setEvalName(evalName);
                        String yes = ResManager.loadKDString("是",
                                "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0]);
                        String no = ResManager.loadKDString("否",
                                "ActEvalObjManageDomainService_4", "opmc-epa-business", new Object[0]);
                        // Yes is shown when the node has a non-blank evaluator text for the row; a
                        // missing text shows no.
                        acrossEvaluatorListDataBO.setIsSetHandler(StringUtils.isNotBlank(evalName) ? yes : no);
                        acrossEvaluatorListDataBO.setJob(inIdPerfFileDyMap.get(indy.getLong("id"))
                                .getString("position.name"));
                        acrossEvaluatorListDataBO.setBelongCom(inIdPerfFileDyMap.get(indy.getLong("id"))
                                .getString("company.name"));
                        acrossEvaluatorListDataBOS.add(acrossEvaluatorListDataBO);
                    }
                }
            }

        }
        return acrossEvaluatorListDataBOS;
    }

    /**
     * 查询评估对象对应的绩效档案名称
     *
     * @return 绩效档案名称
     */
    public Map<Long, String> getActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds) {
        // Each requested id gets a name. An id whose object or performance file is not loaded gets
        // an empty string.
        Map<Long, String> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjs = ACT_EVAL_OBJ_ENTITY_SERVICE
                .queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        DynamicObject[] perfFiles = PERFFILE_ENTITY_SERVICE.getPerffileListByIds("id,name",
                Arrays.stream(actevalObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (Long evalObjId : evalObjIds) {
            // computeIfAbsent also means an id repeated in the input is resolved once.
            resultMap.computeIfAbsent(evalObjId, v -> {
                Long perFileId = actevalObjMap.get(evalObjId) == null ? 0L
                        : actevalObjMap.get(evalObjId).getLong("perffile.id");
                return perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name");
            });
        }
        return resultMap;

    }

    /**
     * 查找员工工号及姓名，以Map(evalObjId, Map(billno, name))方式返回
     */
    public Map<Long, Map<String, String>> getActEvalObjPerffilePersonInfoByObjIds(List<Long> evalObjIds) {
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjs = ACT_EVAL_OBJ_ENTITY_SERVICE
                .queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        DynamicObject[] perfFiles = PERFFILE_ENTITY_SERVICE.getPerffileListByIds("id,name,billno",
                Arrays.stream(actevalObjs).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (Long evalObjId : evalObjIds) {
            // When the object is not loaded, the function returns null, so computeIfAbsent records
            // no entry and the id is missing from the result.
            resultMap.computeIfAbsent(evalObjId, v -> {

                Map<String, String> perFilePersonInfo = new HashMap<>(16);
                if (actevalObjMap.get(evalObjId) != null) {
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    // A loaded object without a loaded file gets empty billno and name instead of
                    // being left out.
                    perFilePersonInfo.put("billno",
                            perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("billno"));
                    perFilePersonInfo.put("name",
                            perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name"));
                    return perFilePersonInfo;
                }
                return null;
            });
        }
        return resultMap;
    }

    /**
     * 查询活动下的评估对象信息
     */
    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        // Same result as queryNormalEvaluated.
        return queryNormalEvaluated(activityId);
    }

    /**
     * 根据单据分录id查看评估对象指标交叉信息
     *
     * @param idList 分录id
     */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> idList) {
        // 获取跨组织指标
        DynamicObject[] dys = RUTASK_IND_RELATION_ENTITY_SERVICE.queryById(idList);
        List<Long> indicatorIds = Arrays.stream(dys).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        // Relation rows are joined to their indicator's cross configuration and their runtime
        // role. Both must load, since they are dereferenced directly, and two cross rows for one
        // indicator make toMap throw.
        DynamicObject[] crossIndDys = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryByIndicatorId(indicatorIds);
        Map<Long, DynamicObject> crossIndMap = Arrays.stream(crossIndDys)
                .collect(Collectors.toMap(dy -> dy.getLong("indicator"), Function.identity()));

        // 获取节点状态
        List<Long> roleIds = Arrays.stream(dys).map(dy -> dy.getLong("rutask.flowrurole.id"))
                .collect(Collectors.toList());
        DynamicObject[] roleDys = ROLE_ENTITY_SERVICE.queryByPkValue(roleIds);
        Map<Long, DynamicObject> roleDyMap = Arrays.stream(roleDys)
                .collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity()));
        Map<Long, TaskCrossBo> map = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            DynamicObject crossInd = crossIndMap.get(dy.getLong("indicator"));
            DynamicObject roleDy = roleDyMap.get(dy.getLong("rutask.flowrurole.id"));
            TaskCrossBo taskCrossBo = new TaskCrossBo();
            // Each bo is keyed by relation id and carries the area and indicator names, the task,
            // and the role's status and turn order.
            taskCrossBo.setEntryid((Long) dy.getPkValue());
            taskCrossBo.setIndicator(crossInd.getLong("indicator"));
            taskCrossBo.setAreaName(crossInd.getString("areaname"));
            taskCrossBo.setIndicatorName(crossInd.getString("indctrname"));
            taskCrossBo.setRutask(dy.getLong("rutask.id"));
            taskCrossBo.setRoleStatus(roleDy.getString("rolestatus"));
            taskCrossBo.setRoleTurnoverSort(roleDy.getInt("turnoversort"));
            map.put((Long) dy.getPkValue(), taskCrossBo);
        }
        return map;
    }

    public Map<Long, String> getObjFlowInfo(List<Long> objIds) {
        // A null or empty id list returns an empty map without querying.
        if (objIds != null && objIds.size() != 0) {
            DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE
                    .queryActivityEvaluationObjectById("evalflowins.id", objIds);
            Map<Long, Long> objFlowMap = Arrays.stream(objs)
                    .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("evalflowins.id")));
            List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong("evalflowins.id"))
                    .collect(Collectors.toList());
            Map<Long, String> flowIdInfoMap = getFlowInfo(ruProcIds);
            Map<Long, String> objFlowInfoMap = new HashMap<>(16);
            // Each object takes the text of its evaluation flow instance; instances without text
            // give null.
            objFlowMap.forEach((obj, flow) -> objFlowInfoMap.put(obj, flowIdInfoMap.get(flow)));
            return objFlowInfoMap;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * 依据活动id获取评估对象信息，并统计各个制定流程下的评估对象数
     */
    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {

        // Counts objects per formulate flow; each object must carry a formulateflow reference.
        DynamicObject[] objs = ACT_EVAL_OBJ_ENTITY_SERVICE.queryFormulateMonitorObjs(activityId);

        return Arrays.stream(objs).collect(Collectors
                .groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(),
                        Collectors.counting()));
    }

    /**
     * 依据活动查询访谈流程信息，并统计各个访谈流程下的访谈对象数
     */
    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long activityId) {
        // Interview objects are counted per interview flow id.
        DynamicObject[] objs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterObjNoTOBe(activityId);

        return Arrays.stream(objs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("interflow.id"),
                        Collectors.counting()));
    }

    public boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap) {
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        // Interview counterpart of updateActEvaObjFlowInstance with one map; objects without an
        // entry keep their instance.
        actEvaObjIdSet.addAll(intInsMap.keySet());

        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);

        DynamicObject[] intObjDyns = INTERVIEW_OBJ_ENTITY_SERVICE.query("id,interflowins", new QFilter[] {qFilter});
        for (DynamicObject intObjDyn : intObjDyns) {
            if (null != intInsMap.get(intObjDyn.getLong("id"))) {
                intObjDyn.set("interflowins",
                        intInsMap.get(intObjDyn.getLong("id")));
            }
        }

        INTERVIEW_OBJ_ENTITY_SERVICE.save(intObjDyns);
        return Boolean.TRUE;
    }

    /**
     * 通过活动ID获取对应节点的序号
     */
    public int getNodeIndexByActId(long activityId, NodeTabMapEnum nodeEnum) {
        // Returns the 1-based position of the node in the time plan. Example: a node in row 2
        // gives 3. A node not in the plan gives indexOf(null) -1 and so 0.
        DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");

        DynamicObject node = timePlanEntry.stream()
                .filter(dy -> (dy.getDynamicObject("activity")
                        .getLong("id") == nodeEnum.getNodeId()))
                .findAny().orElse(null);
        int seq = timePlanEntry.indexOf(node);

        return seq + 1;
    }

    /**
     * 获取员工HR userId
     */
    public List<Long> getUserIdsByDepempIds(List<Long> evals) {
        List<Long> userIdList = new ArrayList<>(10);
        // The request asks the person service for employee-organization groups by department
        // employee id.
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("sign", "depemp");
        requestMap.put("signList", evals);
        Map<String, Object> infoMap = DEPEMP_SERVICE.listEmpOrgRelGroup(requestMap);
        // The response must contain a boolean "success"; a false value leaves the result empty.
        boolean success = (boolean) infoMap.get("success");
        LOG.info("getUserIdsByDepempIds.listEmpOrgRelGroup result :{}", success);
        if (success) {
            List<Long> personIdList = new ArrayList<>(10);
            Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) infoMap.get("data");
            // The person ids of all groups are collected into one list before the user lookup.
            for (Map.Entry<String, List<Map<String, Object>>> set : data.entrySet()) {
                List<Map<String, Object>> value = set.getValue();
                List<Long> personIds = value.stream().map(map -> (Long) map.get("person_id"))
                        .collect(Collectors.toList());
                personIdList.addAll(personIds);
            }
            userIdList = getUserIdByPersonInfo(personIdList);
            LOG.info("getUserIdsByDepempIds.personIdList result :{}", personIdList);
        }
        LOG.info("getUserIdsByDepempIds.userIdList result :{}", userIdList);
        return userIdList;

    }

    /**
     * 获取员工HR userId
     */
    private List<Long> getUserIdByPersonInfo(List<Long> personIdList) {
        // The user ids follow the order of personIdList. A person without a user entry adds 0L, so
        // positions stay aligned; a failed or empty response gives an empty list.
        List<Long> userIdList = new ArrayList<>(10);
        Map<String, List<Long>> idMaps = new HashMap<>(16);
        idMaps.put("person", personIdList);
        Map<String, Object> userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(idMaps);
        Map<Long, Object> data = (Map<Long, Object>) userIdByPersonInfo.get("data");
        boolean success = (boolean) userIdByPersonInfo.get("success");
        if (success && data != null) {
            for (Long personId : personIdList) {
                Map<String, Long> userInfo = (Map<String, Long>) data.get(personId);
                long userId = userInfo == null ? 0L : userInfo.get("user");
                userIdList.add(userId);
            }
        }
        return userIdList;
    }

    /**
     * 依据活动id，判断活动下是否存在目前待办或是已完成状态的考核
     */
    public boolean isExistHaveInHandCompleteAssess(Long activityId, Long nodeId) {
        // Node ids 1, 4 and 8 pick their own status pair. Any other node keeps the
        // target-formulating pair set before the switch.
        Set<String> nodeStatus = new HashSet<>(
                Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                        AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
        switch (nodeId.intValue()) {
        case 1:
            nodeStatus = new HashSet<>(
                    Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                            AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
            break;
        case 4:
            nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.EVALUATING.getStatus(),
                    AssessNodeStatusEnum.EVALUATED.getStatus()));
            break;
        case 8:
            nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.CONFIRMING.getStatus(),
                    AssessNodeStatusEnum.CONFIRMED.getStatus()));
            break;
        default:
            break;
        }

        // True when the count for the activity, node and statuses is above zero.
        return (ACT_EVAL_OBJ_ENTITY_SERVICE.queryAssHaveInHandOrCompleteCountByActId(activityId, nodeId, nodeStatus) > 0)
                ? Boolean.TRUE
                : Boolean.FALSE;
    }

    /**
     * 已启用状态判断
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        // Checks the ids as platform users through the flow assist service.
        return FLOW_ASSIST_DOMAIN_SERVICE.verifyUserIsValid(userIds, UserTypeEnum.PLATFORM_USER);
    }

    /**
     * 判断人员是否已启用，返回未启用人员及提示信息
     */
    public Map<Long, String> checkUserEnable(List<Long> evals) {
        List<FlowCommonResultBo> resultBos = FLOW_ASSIST_DOMAIN_SERVICE.verifyUserIsValid(evals,
                UserTypeEnum.PLATFORM_USER);
        // Only results with code "-1" are kept, as user id → message; two results for one user
        // make toMap throw.
        return resultBos.stream().filter(dy -> HRStringUtils.equals(dy.getCode(), "-1"))
                .collect(Collectors.toMap(FlowCommonResultBo::getDataId, FlowCommonResultBo::getMessage));

    }

    /**
     * 保存协办人数据
     */
    public void saveCoorganizer(DynamicObject[] coorganizers) {
        // Saves the coorganizer rows as given.
        COORGANIZER_ENTITY_SERVICE.save(coorganizers);
    }

    /**
     * 协办人重复校验
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        Long activityId = coorganizer.getLong("activity");
        Long authorizedId = coorganizer.getLong("authorized.id");
        String bussinessStr = coorganizer.getString("business");
        // business is a comma-separated list of codes, and empty pieces are dropped. Example:
        // "a,,b" gives [a, b].
        String[] bussinessArr = bussinessStr.split(",");
        List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness))
                .collect(Collectors.toList());
        Date periodStartDate = coorganizer.getDate("period_startdate");
        Date periodEndDate = coorganizer.getDate("period_enddate");
        Long id = coorganizer.getLong("id");
        DynamicObject[] coorganizers = null;
        // A saved row, with non-zero id, is checked only for its own thisbusiness. A new row is
        // checked for every listed business; the id is passed to the query in both cases.
        if (id != null && id != 0L) {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryActRecordByObjIds(activityId, authorizedId,
                    Collections.singletonList(coorganizer.getString("thisbusiness")), periodStartDate, periodEndDate,
                    id);
        } else {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryActRecordByObjIds(activityId, authorizedId, bussinessList,
                    periodStartDate, periodEndDate, id);
        }

        if (coorganizers != null && coorganizers.length > 0) {
            List<String> thisbusinessList =
                    Arrays.stream(coorganizers).map(dy -> dy.getString("thisbusiness")).collect(Collectors.toList());
            // Each conflicting business is named once, and names are joined with "、". Example:
            // conflicts a, b, a give "A、B" in the message.
            List<String> listWithoutDuplicates = thisbusinessList.stream().distinct().collect(Collectors.toList());
            StringBuilder businessNameStb = new StringBuilder();
            for (String thisbusinessStr : listWithoutDuplicates) {
                String businessName = EntityMetaDataUtils.getEntityComboFieldItemName("epa_cooporganizer",
                        "thisbusiness", thisbusinessStr);
                businessNameStb.append(businessName).append("、");
            }
            String businessName = "";
            String result = "";
            // The trailing "、" is cut only when the builder holds more than that one character. A
            // single empty name therefore yields an empty result.
            if (businessNameStb.length() > 1) {
                businessName = businessNameStb.substring(0, businessNameStb.length() - 1);
                result = ResManager.loadKDString("授权人已授权{0}", "ActEvalObjManageDomainService_9",
                        "opmc-epa-business", businessName);
            }
            return result;
        } else {
            return "";
        }
    }

    /**
     * 依据授权人id获取其所保持的协办人信息
     */
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        // Maps each authorizer to the ids of its coorganizers, read from the multi-select
        // coorganizer collection. A later record for the same authorizer replaces the earlier one.
        Map<Long, List<Long>> authorCoopListMap = new HashMap<>(16);
        DynamicObject[] coorganizers =
                COORGANIZER_ENTITY_SERVICE.queryByActivityIdAndBusiness(activityId, authorizedIdList, businessType);
        if (coorganizers != null && coorganizers.length > 0) {
            for (DynamicObject coorDy : coorganizers) {
                List<Long> coorganizerIdList = new ArrayList<>(10);
                DynamicObjectCollection coorganizerReColl =
                        coorDy.getDynamicObjectCollection("coorganizer");
                if (coorganizerReColl != null) {
                    for (DynamicObject coorganizerRe : coorganizerReColl) {
                        coorganizerIdList.add(coorganizerRe.getLong("fbasedataid_id"));
                    }
                }
                authorCoopListMap.put(coorDy.getLong("authorized.id"), coorganizerIdList);
            }
        }
        return authorCoopListMap;
    }

    /**
     * 统计活动下协办人数量
     */
    public int countCoorganizerByActivityId(Long activityId) {
        // Returns the coorganizer count for the activity from the entity service.
        return COORGANIZER_ENTITY_SERVICE.countByActivityId(activityId);
    }

    /**
     * sync attach data when create cooporganizer
     *
     * @param coorganizerDyV DynamicObject
     */
    public void syncAttach(DynamicObject coorganizerDyV) {
        // Runs only for a row whose sourceid is 0. Setting it below makes later calls return here,
        // so the attachment copy happens once per source row.
        if (coorganizerDyV.getLong("sourceid") != 0) {
            return;
        }

        // The row becomes its own source and is saved first, before its attachments and sibling
        // rows are loaded.
        coorganizerDyV.set("sourceid", coorganizerDyV.getLong("id"));
        COORGANIZER_ENTITY_SERVICE.saveOne(coorganizerDyV);

        // The row's attachments are found by bill type and by the row id written as a string in
        // finterid.
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        QFilter filter = new QFilter("fbilltype", "=", "epa_cooporganizer");
        filter.and("finterid", "=", Long.toString(coorganizerDyV.getLong("id")));
        // 找到这个协助者的所有附件数据
        DynamicObject[] attachs = attachmentServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});

        // 找到这个人在所有过程中的其他协助者类型的数据
        QFilter coorCopyFilter = new QFilter("authorized.id", "=", coorganizerDyV.getLong("authorized.id"));
        // Sibling rows are the same authorizer's rows in this activity for other business types.
        // They are pointed to this row as their source.
        coorCopyFilter.and("thisbusiness", "!=", coorganizerDyV.getString("thisbusiness"));
        coorCopyFilter.and("activity", "=", coorganizerDyV.getLong("activity"));
        DynamicObject[] coorcopy = COORGANIZER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{coorCopyFilter});

        // 更新其他协助者类型的sourceid 为被共享的协助者id
        for (DynamicObject coorganizer : coorcopy) {
            coorganizer.set("sourceid", coorganizerDyV.getLong("id"));
        }
        COORGANIZER_ENTITY_SERVICE.save(coorcopy);
        // 将其他的协助者类型id放入list
        List<Long> coorIdList = Arrays.stream(coorcopy).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> attachments = new ArrayList<>(16);
        long[] ids = new long[0];
        int index = 0;
        // One id is allocated per copy, that is, attachments times sibling rows. Example: 2
        // attachments and 3 siblings give 6 ids and 6 copies. Without attachments no ids are
        // needed and the loop adds nothing.
        if (attachs.length > 0) {
            ids = ORM.create().genLongIds("bos_attachment", attachs.length * coorIdList.size());
        }
        for (int i = 0; i < coorIdList.size(); i++) {
            for (DynamicObject dynamicObject : attachs) {
                DynamicObject emptyDynamicObject = attachmentServiceHelper.generateEmptyDynamicObject();
                // 原始附件中获取的数据复制给新的批量附件数据对象
                HRDynamicObjectUtils.copy(dynamicObject, emptyDynamicObject);
                emptyDynamicObject.set("id", ids[index++]);
                emptyDynamicObject.set("finterid", coorIdList.get(i));
                emptyDynamicObject.set("fbilltype", "epa_cooporganizer");
                attachments.add(emptyDynamicObject);
            }
        }

        attachmentServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    /**
     * reset default mpRule
     *
     * @param objIds obj list
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> objIds) {
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryMpByObjIds(objIds);
        // Each object's mp rule settings are cleared, ismprmodify is set to false and mprsource to
        // 2 before saving.
        for (DynamicObject obj : objects) {
            obj.set("ismprmodify", false);
            obj.set("mprsource", 2);
            obj.set("mprule", null);
            obj.set("mprealrule", null);
        }
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(objects);
        // 调用汇总计算-重置默认规则
        PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = new PerfSumCalDomainService();
        return PERF_SUM_CAL_DOMAIN_SERVICE.batchCalPerfSumData(objIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    /**
     * 根据过程对象id查询算法执行结果
     */
    public DynamicObject[] queryMpResultByObjId(Long objId) {
        // Returns the mp calculation items for one object.
        return MP_CALC_ITEM_ENTITY_SERVICE.queryMpResultByObjId(objId);
    }

    /**
     * 根据id查询考核算法
     */
    public DynamicObject queryMpRuleByPkValue(Object pkValue) {
        // Loads one mp rule by primary key.
        return MP_RULE_ENTITY_SERVICE.loadSingle(pkValue);
    }

    /**
     * 根据任务实体id批量查询任务实体
     */
    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        // Loads the task indicator entry rows by id.
        return FLOW_RU_TASK_IND_ENTRY_SERVICE.loadDynamicObjectArray(taskEntryIds);
    }

    /**
     * 根据任务实体信息查询任务信息
     */
    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        // The entries are turned into their task ids, and the tasks are loaded through the
        // application service.
        DynamicObject[] taskEntryDys = FLOW_RU_TASK_IND_ENTRY_SERVICE.loadDynamicObjectArray(taskEntryIds);
        List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id")).collect(Collectors.toList());
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);
    }

    /**
     * 根据流程id查询流程实体
     */
    public DynamicObject queryFlowById(Long perflowId) {
        // Loads one performance workflow by id.
        return PERF_WORK_FLOW_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", perflowId));
    }

    /**
     * 根据mplop映射等级名称
     */
    public String mplopMapping(long flowId, long assessFormId, String mplop) {
        DynamicObject perfworkflow = PERF_WORK_FLOW_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", flowId));
        String mplevelset = perfworkflow.getString("mplevelset");
        Long sumperflevelId;
        // mplevelset "1" takes the level scheme from the assess form; any other value takes it
        // from the workflow.
        if ("1".equals(mplevelset)) {
            DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOne(assessFormId);
            sumperflevelId = assessForm.getLong("sumperflevel.id");
        } else {
            sumperflevelId = perfworkflow.getLong("sumperflevel.id");
        }
        return getMappingResultByMplop(sumperflevelId, mplop);
    }

    /**
     * 获取mplop确定的等级结果
     */
    public String getMappingResultByMplop(Long sumperflevelId, String mplop) {
        // A null or 0 level scheme id, or a blank mplop, returns "" without loading anything.
        if (sumperflevelId == null || sumperflevelId == 0 || StringUtils.isBlank(mplop)) {
            return "";
        }

        // 获取绩效等级方案;
        DynamicObject sumperflevel = PERF_LEVEL_ENTITY_SERVICE.queryOne(sumperflevelId);
        // 从绩效等级方案的entryentity分录中获取等级名与等级排序号的映射;
        DynamicObjectCollection cols = sumperflevel.getDynamicObjectCollection("entryentity");
        // mplop must be numeric; it is compared with each level row's seq, and the first match's
        // levelname is returned. Example: "2" returns the name of the row with seq 2, and no match
        // returns "".
        return cols.stream().filter(dy -> dy.getInt("seq") == Integer.parseInt(mplop)).map(dy -> dy.getString("levelname")).findFirst().orElse("");
    }

    /**
     * 判断工作流是否只有汇总，并且不显示设定目标/目标调整和评价过程接口
     */
    public boolean isDependentSummary(Long perfworkflowId) {
        DynamicObject perfWorkflow = PERF_WORK_FLOW_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        // Each flag holds the isshow value of its node. If a node appears twice, the later row
        // wins.
        boolean haveSum = false, haveTarget = false, haveEval = false;
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if (NodeTabMapEnum.PERF_SUM.getNodeId() == node) {
                haveSum = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() == node) {
                haveTarget = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId() == node) {
                haveEval = dy.getBoolean("isshow");
            }
        }
        // Example: summary shown and evaluation and target hidden give true; showing the
        // evaluation node as well gives false.
        return haveSum && (!haveEval) && (!haveTarget);
    }

    /**
     * 升级时把【执行方案】中【评分体系】和【等级方案】同步到【活动评估对象】中该单据的【最终执行方项评分体系】/【最终配置方项评分体系】  【最终执行方项等级方案】/【最终配置方项等级方案】字段
     */
    public void synFsopAndCfsop() {
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryUpgradeDatas();
        List<DynamicObject> list = Arrays.asList(objects);
        // The upgrade rows go to ListUtils.excute with a batch size of 500, and each batch is
        // handled by batchSynFsopAndCfsop.
        ListUtils.excute(list, 500, this::batchSynFsopAndCfsop);
    }

    private void batchSynFsopAndCfsop(List<DynamicObject> objects) {
        // objects 中所有的执行方案id
        List<Long> executeSchemeIds = objects.stream().map(dy -> dy.getLong("activity.executescheme.id")).distinct().collect(Collectors.toList());
        DynamicObject[] executeSchemes = EXECUTE_SCHEME_ENTITY.queryListByIds(executeSchemeIds);
        // 执行方案map 执行方案id->考核表id
        Map<Long, Long> schemeToFormMap = Arrays.stream(executeSchemes).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("assessform.id"), (k1, k2) -> k1));
        // 所有考核表
        List<Long> assessFormIds = Arrays.stream(executeSchemes).map(dy -> dy.getLong("assessform.id")).distinct().collect(Collectors.toList());
        DynamicObject[] assessForms = ASSESS_FORM_ENTITY_SERVICE.queryScoreAndLevel(assessFormIds);
        // 考核表map
        Map<Long, DynamicObject> formMap = Arrays.stream(assessForms).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (k1, k2) -> k1));
        for (DynamicObject obj : objects) {
            long executeschemeId = obj.getLong("activity.executescheme.id");
            Long formId = schemeToFormMap.get(executeschemeId);
            DynamicObject assessForm = formMap.get(formId);
            // Objects whose scheme has no loaded form are left unchanged. They are still part of
            // the array saved at the end.
            if (assessForm == null) {
                continue;
            }
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
            // The form's score system goes into both score-system fields, and its level scheme
            // into both level fields.
            obj.set("fsopscoresystem", scoresystem);
            obj.set("cfsopscoresystem", scoresystem);
            obj.set("floplevel", sumperflevel);
            obj.set("cfloplevel", sumperflevel);
        }
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 通过过程对象获取人员信息
     */
    public Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList) {
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjDyns = ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,perffile.id", evalObjIdList);
        List<Long> perfFileIdList = Arrays.stream(actevalObjDyns).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList());
        DynamicObject[] perfFiles = PERFFILE_ENTITY_SERVICE.getPerffileListByIds("id,name,depemp.id", perfFileIdList);
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (Long evalObjId : evalObjIdList) {
            // Loaded objects get the file's name and department employee id, or "" for each when
            // the file is missing. Objects not loaded get no entry, because computeIfAbsent does
            // not store a null.
            resultMap.computeIfAbsent(evalObjId, v -> {
                Map<String, Object> perfFileMap = new HashMap<>(16);
                if (actevalObjMap.get(evalObjId) != null) {
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    DynamicObject perfFileDyn = perFilesMap.get(perFileId);
                    perfFileMap.put("depempId", perfFileDyn == null ? "" : perfFileDyn.getLong("depemp.id"));
                    perfFileMap.put("name", perfFileDyn == null ? "" : perfFileDyn.getString("name"));
                    return perfFileMap;
                }
                return null;
            });
        }
        return resultMap;
    }
}

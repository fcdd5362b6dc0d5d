package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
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
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * Domain service that manages the evaluation objects of assessment activities.
 */
public class ActEvalObjManageDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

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

    public static ActEvalObjManageDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjManageDomainService.class);
    }

    /**
     * 根据考核活动id的集合批量查询考核进度
     * @param activityIds
     * @return Map key-考核活动id  value-考核进度：key-状态 value-数量
     */
    public Map<Long,ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds){
        // Activities with no evaluation objects get no entry in the result, so callers must handle
        // a missing key. A null list throws here before any query runs.
        Map<Long,ActObjStatBo> countMap = Maps.newHashMapWithExpectedSize(activityIds.size());
        DynamicObject[] dynamicObjects = ACT_EVAL_OBJ_ENTITY_SERVICE.listActObjStatusByActivityIds(activityIds);
        for(final DynamicObject dynamicObject : dynamicObjects){
            final Long activityId  = dynamicObject.getLong("activity.id");
            final String assessStatus = dynamicObject.getString("assessstaus");
            // The first row of an activity creates its tally. Later rows add to it. countActObj
            // returns the tally itself, which is why its result can be stored directly.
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
        Map<String,Integer> map = new HashMap<>(16);
        Map<String,Integer> completeMap = new HashMap<>(16);
        // Exited objects are left out, so "joinflexparticipated" below is the total of non-exited
        // objects in the activity.
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryListByActIdExceptExit(activityId);
        // Node keys are "1" to "n", one per row of entryEntity. Only the number of rows matters;
        // their content is never read.
        int seq = 1;
        int completedCount = 0;
        int joined = 0;
        for(DynamicObject obj:entryEntity){
            map.put(String.valueOf(seq), 0);
            completeMap.put(String.valueOf(seq), 0);
            seq ++;
        }
        for(DynamicObject object :objects){
            if(AssessStausEnum.HAVE_IN_HAND.getStatus().equals(object.getString("assessstaus"))){
                int nodeIndex = object.getInt("nodeindex");
                Integer count = map.get(String.valueOf(nodeIndex));
                Integer complteCount = completeMap.get(String.valueOf(nodeIndex));
                // Status "30" means the object has finished its current node, so it goes to
                // completeMap. Any other status is counted as still at the node. Objects whose
                // node index lies outside 1..n are dropped, because both lookups return null.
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
        // Objects that finished node k-1 are counted as waiting at node k. For example, 2 finished
        // at node 1 plus 3 still at node 2 give node "2" a count of 5. Node "1" has no predecessor
        // and keeps its own count. Objects that finished the last node are not added to any key.
        // setValue does not change the map's structure, so it is allowed during iteration.
        for(Map.Entry<String,Integer> entry : map.entrySet()) {
            String key = entry.getKey();
            String preKey = Integer.toString(Integer.parseInt(key)-1);
            if(completeMap.get(preKey)!= null){
                Integer count = entry.getValue() + completeMap.get(preKey);
                entry.setValue(count);
            }
        }
        // The text keys go in only after the loop above, because that loop parses every key as an
        // integer and would throw on "completed".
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
        Map<String,Integer> map = new HashMap<>(16);
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryListByActId(activityId);
        int joinedCount = 0;
        int inHandCount = 0;
        int completedCount = 0;
        int exited = 0;
        // Statuses other than these four are not counted, so the four totals can add up to less
        // than objects.length.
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
        Map<String,Integer> resultMap = new HashMap<>(16);
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryNodeStatusByActId(activityId,nodeIndex);
        List<AssessNodeStatusEnum> nodeStatusList = AssessNodeStatusEnum.getNodeStatusList(nodeId);
        // Counts objects of this activity that are past this node, completed overall, or at this
        // node with status "30". It feeds the "30" entries that are neither formulated nor
        // evaluated.
        QFilter completed = new QFilter("assessnode", ">",nodeId);
        completed.or(new QFilter("assessstaus", "=",AssessStausEnum.COMPLETED.getStatus()));
        QFilter currentNodeCompleted = new QFilter("assessnode", "=", nodeId);
        currentNodeCompleted.and(new QFilter("nodestatus", "=","30"));
        completed.or(currentNodeCompleted);
        completed.and(new QFilter("activity", "=",activityId));
        // The formulated and evaluated ids are counted again against epa_actevalobj. Ids missing
        // from that entity are not counted, and a repeated id counts once.
        List<Long> objIds = ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE.queryFormulatedObjIdByActivityId(activityId);
        int farmolateCount = ACT_EVAL_OBJ_ENTITY_SERVICE.count("epa_actevalobj", new QFilter[]{new QFilter("id", "in",objIds)});
        List<Long> evaobjIds = ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE.queryEvaluatedObjIdByActivityId(activityId);
        int evalCount = ACT_EVAL_OBJ_ENTITY_SERVICE.count("epa_actevalobj", new QFilter[]{new QFilter("id", "in",evaobjIds)});
        int completeCount = ACT_EVAL_OBJ_ENTITY_SERVICE.count("epa_actevalobj", new QFilter[]{completed});
        Map<String,Integer> countMap = new HashMap<>(16);
        DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
        String status = activity.getString("activitystatus");
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        for (DynamicObject object : objects) {
            // The key is the node index followed by the status, so node 2 with status "20" gives
            // "220".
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
            // For a node after the first, its first status shows the objects that finished the
            // previous node, read from that node's "30" bucket.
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
            // Every "30" status replaces the bucket count with one of the three counts queried
            // above, chosen by label.
            if(HRStringUtils.equals("30",nodeStatus)){
                if(HRStringUtils.equals(assessNodeStatusEnum.getLabelName(),AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName())){
                    resultMap.put(assessNodeStatusEnum.getLabelName(),farmolateCount);
                }else if(HRStringUtils.equals(assessNodeStatusEnum.getLabelName(),AssessNodeStatusEnum.EVALUATED.getLabelName())){
                    resultMap.put(assessNodeStatusEnum.getLabelName(),evalCount);
                }else{
                    resultMap.put(assessNodeStatusEnum.getLabelName(),completeCount);
                }
            }
            // This runs after the "30" override, so on the last node of an executing activity the
            // complete count from the activity takes precedence. nodeIndex is unboxed here and in
            // the key building, so a null nodeIndex throws.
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
     * Returns a pair: whether the enum's node is the activity's last time plan node, and whether
     * the activity status is completed. An empty time plan throws on the last-entry lookup.
     */
    public Tuple<Boolean,Boolean> queryIsLastNodeNActEnd(Long actId, AssessNodeStatusEnum assessNodeStatusEnum){
        DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(actId);
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        // Only the last time plan entry is checked. Its "activity.index" is compared as a
        // primitive long with the enum's node id.
        boolean isLastNode = timePlanEntry.get(timePlanEntry.size()-1).getLong("activity.index")==assessNodeStatusEnum.getNodeId();
        boolean activityEnd = ActivityStatusEnum.COMPLETED.getValue().equals( activity.getString("activitystatus"));
        return new Tuple<>(isLastNode, activityEnd);
    }

    /**
     * Returns the highest nodeindex among all evaluation objects of the activity, exited ones
     * included, or 0 when there are none.
     */
    public int getNowNodeIndex(Long activityId){
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryListByActId(activityId);
        int index =  Arrays.stream(objects).max(Comparator.comparing(obj -> obj.getInt("nodeindex")))
                .map(obj -> obj.getInt("nodeindex")).orElse(0);
        return index;
    }
}

package kd.opmc.epa.business.domain.evaluating.service;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ActevalObjAreaEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

/**
 * Domain service for evaluation object details: shared service handles and
 * lookup tables, plus query and lock helpers for activity, task and
 * permission details.
 */
public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RU_SEC_PROC_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    private static final ObjSumAreaRecordEntityService OBJ_SUM_AREA_RECORD_ENTITY_SERVICE = ObjSumAreaRecordEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();
    private static final ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = ObjSumAreaRecordEntityService.getInstance();
    private static final ObjAddSubAreaRecordEntityService ADD_SUBAREA_RECORD_ENTITY = ObjAddSubAreaRecordEntityService.getInstance();
    private static final ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();
    private static final ObjAttachAreaRecordEntityService ATTACH_AREA_RECORD_ENTITY = ObjAttachAreaRecordEntityService.getInstance();
    private static final ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = ObjCustomAreaInsEntityService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    private static final ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();
    private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY = ObjGenAreaIndicatorEntityService.getInstance();
    private static final ObjAddSubAreaIndicatorEntityService ADD_SUB_AREA_INDICATOR_ENTITY = ObjAddSubAreaIndicatorEntityService.getInstance();
    private static final ObjAttachAreaIndicatorEntityService ATTACH_AREA_INDICATOR_ENTITY = ObjAttachAreaIndicatorEntityService.getInstance();
    /**
     * This map is filled in the static block below. Static initializers run in textual order, so
     * the three indicator handles above are already assigned when the block runs. Moving the block
     * above these declarations would store nulls.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();
    private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaRecordEntityService OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE = ObjAddSubAreaRecordEntityService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    private static final ProcessPermsettingEntityService PROCESS_PERMSETTING_ENTITY_SERVICE = ProcessPermsettingEntityService.getInstance();
    private static final ObjSumAreaInsEntityService OBJ_SUM_AREA_INS_ENTITY_SERVICE = ObjSumAreaInsEntityService.getInstance();
    private static final ActEvalObjOverallDomainService ACT_EVAL_OBJ_OVERALL_DOMAIN_SERVICE = ActEvalObjOverallDomainService.getInstance();
    private static final ObjProcessPermSettingEntityService PROCESS_PERM_SETTING_ENTITY_SERVICE = ObjProcessPermSettingEntityService.getInstance();
    private static final ActEvalObjAdjDomainService ACT_EVAL_OBJ_ADJ_DOMAIN_SERVICE = ActEvalObjAdjDomainService.getInstance();
    private static final EvalAdjustmentEntityService EVAL_ADJUSTMENT_ENTITY = EvalAdjustmentEntityService.getInstance();
    private static final ObjNodeResEntityService OBJ_NODE_RES_ENTITY_SERVICE = ObjNodeResEntityService.getInstance();
    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();
    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();
    /**
     * These finals have no initializer, so each must be assigned exactly once in the static block
     * below.
     */
    private static final ObjGenEvalRecordEntityService GEN_EVAL_RECORD_ENTITY;
    private static final ObjAddSubEvalRecordEntityService ADD_SUB_EVAL_RECORD_ENTITY;
    private static final ObjAttachEvalRecordEntityService ATTACH_EVAL_RECORD_ENTITY;
    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;
    /**
     * Dotted names read fields through the flowrutask reference in the same query. No separate
     * task lookup is needed.
     */
    private static final String RECORD_SELECT_PROPERTIES = "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole";
    private static final ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE;
    /**
     * This map is keyed by area primary key, not by AreaRegEnum. It covers five areas, including
     * custom and sum. The two enum-keyed maps cover only the normal, plus/minus and attach areas,
     * so a lookup for any other area returns null.
     */
    private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;
    private static final ActevalObjAreaEntityService ACTEVAL_OBJ_AREAENTITY_SERVICE;
    private static String[] SYNC_FIELDS;
    private static String[] CUSTOM_SYNC_FIELDS;
    private static String[] CUSTOM_LANG_FIELDS;
    private static String[] CUSTOM_ATTACH_FIELDS;
    private static String[] ATTACH_FIELDS;
    private static String[] ATTACH_SYNC_ENTRYFIELDS;
    private static String[] ADDSUB_FIELDS;
    private static String[] ADDSUB_SYNC_ENTRYFIELDS;
    private static String[] GEN_FIELDS;
    private static String[] GEN_SYNC_ENTRYFIELDS;

    // 区域与实体服务的映射，以及各区域同步字段
    static {
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, GEN_AREA_INDICATOR_ENTITY);
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, ADD_SUB_AREA_INDICATOR_ENTITY);
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, ATTACH_AREA_INDICATOR_ENTITY);
        GEN_EVAL_RECORD_ENTITY = ObjGenEvalRecordEntityService.getInstance();
        ADD_SUB_EVAL_RECORD_ENTITY = ObjAddSubEvalRecordEntityService.getInstance();
        ATTACH_EVAL_RECORD_ENTITY = ObjAttachEvalRecordEntityService.getInstance();
        IND_RECORD_ENTITY_MAP = new HashMap<>(16);
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, GEN_EVAL_RECORD_ENTITY);
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, ADD_SUB_EVAL_RECORD_ENTITY);
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, ATTACH_EVAL_RECORD_ENTITY);
        ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE = ActEvalObjOverallApplicationService.getInstance();
        AREA_RECORD_ENTITYSERVICE_MAP = new HashMap<>(16);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.NORM_INDCTR_AREA_PK, GEN_AREA_RECORD_ENTITY);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.PLUS_MINUS_AREA_PK, ADD_SUBAREA_RECORD_ENTITY);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.ATTACH_AREA_PK, ATTACH_AREA_RECORD_ENTITY);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.CUSTOM_AREA_PK, CUSTOM_AREA_RECORD_ENTITY);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.SUM_AREA_PK, SUM_AREA_RECORD_ENTITY);
        ACTEVAL_OBJ_AREAENTITY_SERVICE = ActevalObjAreaEntityService.getInstance();
        // These header lists differ per area: "area" for the indicator areas, "areaconf" for
        // custom, and "ole", "ose", "eval" only here. Pick the list that matches the target area.
        SYNC_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "ole", "ose", "eval", "actevalobj",
                "assessyear", "assessperiod", "activity", "perforg", "creator", "modifier"};
        CUSTOM_SYNC_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "assessyear", "assessperiod",
                "activity", "perforg", "actevalobj", "areaconf", "creator", "modifier"};
        CUSTOM_LANG_FIELDS = new String[]{"customfield1", "customfield2", "customfield3", "customfield5",
                "customfield6", "customfield7", "customfield8"};
        // Each custom field appears in exactly one of the two custom lists. "customfield4",
        // "customfield9" and "customfield10" sit here, apart from the rest.
        CUSTOM_ATTACH_FIELDS = new String[]{"customfield4", "customfield9", "customfield10"};
        ATTACH_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "assessyear", "assessperiod",
                "activity", "perforg", "actevalobj", "area", "creator", "modifier"};
        // Entry-level names carry an "ind" prefix for the same header fields, plus "indicator",
        // "indarea" and "seq" for each row.
        ATTACH_SYNC_ENTRYFIELDS = new String[]{"indicator", "indarea", "indassessyear", "indassessperiod",
                "indactivity", "indperforg", "indactevalobj", "seq", "indcreator", "indmodifier"};
        ADDSUB_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "ssrec", "assessyear", "assessperiod",
                "activity", "ssr", "perforg", "actevalobj", "minareascore", "maxareascore", "area", "creator",
                "modifier"};
        ADDSUB_SYNC_ENTRYFIELDS = new String[]{"indicator", "evaldesc", "indarea", "indassessyear", "indassessperiod",
                "indactivity", "indperforg", "indactevalobj", "soe", "seq", "indcreator", "indmodifier"};
        GEN_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "ssrec", "assessyear", "assessperiod",
                "activity", "ssr", "perforg", "actevalobj", "flowruproc", "minareascore", "maxareascore", "area",
                "creator", "modifier"};
        // The normal-area entry list differs from the plus/minus list only by "adjustval" and
        // "iscanedit". The header list differs only by "flowruproc". Changes meant for both areas
        // must be made in both lists.
        GEN_SYNC_ENTRYFIELDS = new String[]{"indicator", "evaldesc", "indarea", "indassessyear", "indassessperiod",
                "indactivity", "indperforg", "indactevalobj", "soe", "adjustval", "seq", "iscanedit", "indcreator",
                "indmodifier"};
    }

    /**
     * All service handles and lookup maps are static, so every instance returned here shares the
     * same state.
     */
    public static ActEvalObjDetailDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjDetailDomainService.class);
    }

    /**
     * 根据活动id查询活动信息
     * @param activityId 活动
     * @return 活动
     */
    public static DynamicObject queryActivityById(Long activityId){
        QFilter activityFilter = new QFilter("id", "=", activityId);
        // Only name, assessform and dynamicpermission are loaded. Any other property read from the
        // returned object is not populated by this query.
        return ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("name, assessform, dynamicpermission", new QFilter[]{activityFilter});
    }

    /**
     * 释放查看锁
     * @param taskId 任务id
     * @param handlerId 处理人id
     */
    public void releaseViewLock(Long taskId, Long handlerId) {
        // A null or zero task id, or a null handler, returns without touching any lock. Callers
        // get no signal that nothing was released.
        if(taskId == null||taskId == 0L||handlerId==null){
            return;
        }
        // 查询流程节点id
        Long nodeId = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeId(taskId);
        DataMutex dataMutex = DataMutex.create();
        // The lock is looked up under the node id's decimal string with group "default_netctrl" on
        // entity "epa_actevalobj". The release below must use the same string key, or it targets a
        // different lock.
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
        if(lockInfoMap !=null){
            String userIdStr = lockInfoMap.get("userid");
            Long userId = Long.parseLong(userIdStr);
            // The lock is released only when the holder recorded in the lock info equals the
            // handler. A stored user id of 0 never triggers a release, even when handlerId is also
            // 0.
            if(userId !=0&&handlerId.equals(userId)) {
                // This releases the "nodeview" operation lock. Other operations held on the same
                // node are left untouched.
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }

    /**
     * 匿名设置
     * @param procPermId 流程权限设置id
     * @return 匿名节点信息
     */
    public static Map<Long, String> queryAnonymity(Long procPermId) {
        Map<Long, String> anonymityMap = new HashMap<>(16);
        QFilter procPermFilter = new QFilter("id", "=", procPermId);
        // The extra condition keeps only entry lines whose score content number equals the
        // anonymous code. When nothing matches, the returned map is empty.
        procPermFilter.and( new QFilter("scopeareaentry.scorecontent.number", "=", ProcPermContentEnum.ANONYMOUS.getCode()));
        DataSet procPermDataSet = PROCESS_PERMSETTING_ENTITY_SERVICE.queryDataSet("epa_processpermsetting",
                "scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number",
                new QFilter[]{procPermFilter});
        for (Row row : procPermDataSet) {
            Long aflowdefnode = row.getLong("scopeareaentry.aflowdefnode");
            String scoreContent = row.getString("scopeareaentry.scoreshowarea.number");
            // Rows come from entry lines, so one node id can appear more than once. A later row
            // overwrites the earlier value. The stored value is the show-area number, not the
            // score content.
            anonymityMap.put(aflowdefnode, scoreContent);
        }
        // The DataSet is closed only after the loop has consumed every row. Closing it earlier
        // would cut the iteration short.
        procPermDataSet.close();
        return anonymityMap;
    }

    /**
     * 根据任务id查询操作配置
     * @param taskId        任务id
     * @return 操作配置
     */
    public static Map<String, Object> queryPermissionConfig(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode, flowrunode.index,flowrurole", new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("executescheme, processpermsetting,dynamicpermission", new QFilter[]{activityFilter});
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        // The permission setting comes from dynamicpermission. The processpermsetting value
        // selected above is not what is used here.
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        // The scope configuration is keyed by the activity's dynamic permission setting together
        // with the node's definition id. That is why the run node is loaded separately from the
        // task.
        Map<String,Object> permissionConfig = PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingScopeNew(procPermId, flowrunodeObj.getLong("flownodedef.id"));
        // The puts that follow add to the map returned by the scope lookup. Any keys with these
        // names that the lookup already placed are overwritten.
        permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
        // The node index is read from the freshly loaded node record, not from the task's
        // flowrunode.index.
        permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
        permissionConfig.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
        permissionConfig.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
        return permissionConfig;
    }

}

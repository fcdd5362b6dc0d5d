/*
 * Sits between the evaluation pages and the workflow and record entity services. Most public
 * methods hand off to one flow service or run one filtered query, and a few chain several steps.
 * Score recalculation goes from area records to per-task totals in queryGenNAddSubSsr, clamps each
 * total to the range from getScoreRangeMap, maps it to a level with calculateLevel, then saves the
 * records. On a jump, getAreaEvalRecord loads the current task's records per area kind, and each
 * genNew...Record helper first deletes the target task's old records and then saves fresh ones,
 * all inside the transaction opened by genEvalRecordForJump. The static initializer must fill the
 * lookup maps and field-name arrays before any method uses them.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.openapi.common.util.Pair;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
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
import kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService;
import kd.opmc.epa.business.domain.evaluating.extpoint.impl.IsUpdateSoeServiceImpl;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.EvalTypeEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Domain service for evaluation object details: shared service handles and
 * lookup tables, plus query and lock helpers for activity, task and
 * permission details.
 * <p>
 * It also checks, submits and rolls back evaluation tasks, finds the last finished task of the
 * previous role or node so that earlier evaluation records can be read, resolves permission scope
 * per flow task, recalculates area scores and levels, and copies, splits or merges area
 * evaluation records between flow tasks. It holds no state of its own; all collaborators are
 * shared static singletons. Record lookups go through maps keyed by area enum or area primary
 * key, so an area with no mapped entity service cannot be queried here.
 */
public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

    /**
     * 流程任务服务
     */
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    /**
     * 流程运行实例领域服务
     */
    private static final FlowRuSecondDomainService FLOW_RU_SEC_PROC_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    /**
     * 流程运行任务实体对象
     */
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    /**
     * Reads flow run nodes. It supplies a node's definition id and index to the permission
     * lookups, and a node's cross-node flag to isCrossNodeOfPreRole.
     */
    private static final FlowRuNodeEntityService FLOW_RU_NODE_ENTITY_SERVICE = FlowRuNodeEntityService.getInstance();
    // 汇总记录实体
    private static final ObjSumAreaRecordEntityService OBJ_SUM_AREA_RECORD_ENTITY_SERVICE = ObjSumAreaRecordEntityService.getInstance();
    // 周期表单实体
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    /**
     * 工作流任务实例服务
     */
    private static final FlowRunSupDomainService FLOW_RUN_SUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    /**
     * 评估表单服务
     */
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();
    /**
     * 本类中所有的服务均通过自身服务get方法获得
     */
    private static final ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = ObjSumAreaRecordEntityService.getInstance();
    /**
     * This service and the next two, together with the sum and custom record services, are the
     * values of AREA_RECORD_ENTITYSERVICE_MAP. The same three also back the area-type switches in
     * isExistsAreaRecordByTaskAndAreaId, deleteAreaRecordByTaskAndAreaId and saveAreaRecord.
     */
    private static final ObjAddSubAreaRecordEntityService ADD_SUBAREA_RECORD_ENTITY = ObjAddSubAreaRecordEntityService.getInstance();
    private static final ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = ObjGenAreaRecordEntityService.getInstance();
    private static final ObjAttachAreaRecordEntityService ATTACH_AREA_RECORD_ENTITY = ObjAttachAreaRecordEntityService.getInstance();
    /**
     * 自定义区域评价记录
     */
    private static final ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = ObjCustomAreaInsEntityService.getInstance();
    // 绩效等级实体
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    /**
     * Score systems give the max and min scores that getScoreRangeMap reads. They also back
     * queryScoreSystemById.
     */
    private static final ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();
    /**
     * Indicator-instance services, one per area kind. The static block registers them as the
     * values of AREA_INDICATOR_ENTITY_MAP.
     */
    private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY = ObjGenAreaIndicatorEntityService.getInstance();
    private static final ObjAddSubAreaIndicatorEntityService ADD_SUB_AREA_INDICATOR_ENTITY = ObjAddSubAreaIndicatorEntityService.getInstance();
    private static final ObjAttachAreaIndicatorEntityService ATTACH_AREA_INDICATOR_ENTITY = ObjAttachAreaIndicatorEntityService.getInstance();
    /**
     * Filled in the static block with exactly three keys: normal indicator, plus/minus and attach.
     * Any other AreaRegEnum, and null, maps to null. So queryIndicator, syncIndicatorInfo,
     * queryIndicatorById and deleteAreaIndicator only work for those three kinds.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
    // 评估表单实体
    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();
    /**
     * Maps a batch to-do id to the real run tasks behind it. getBatchTaskList uses it to resolve
     * the task it starts from.
     */
    private static final BatchTaskmapEntityService BATCH_TASKMAP_ENTITY_SERVICE = BatchTaskmapEntityService.getInstance();
    /**
     * 评估活动
     */
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();
    /**
     * Area-instance and record services for the normal and plus/minus areas. queryGenNAddSubSsr
     * and getScoreRangeMap use them to read area configs, area weights, min and max area scores,
     * and stored ssr values.
     */
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE = ObjGenAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE = ObjAddSubAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaRecordEntityService OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE = ObjAddSubAreaRecordEntityService.getInstance();
    // 考核对象实体
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    /**
     * Used only by queryAnonymity, which reads raw permission-setting rows as a DataSet instead of
     * as entity objects.
     */
    private static final ProcessPermsettingEntityService PROCESS_PERMSETTING_ENTITY_SERVICE = ProcessPermsettingEntityService.getInstance();
    /**
     * Sum-area instances. updateEvalRecordEvaluation loads them per task and saves them again
     * after calculateSumArea has written ose and ole.
     */
    private static final ObjSumAreaInsEntityService OBJ_SUM_AREA_INS_ENTITY_SERVICE = ObjSumAreaInsEntityService.getInstance();
    /**
     * calculateSumArea asks this service for each task's node-role config, to decide whether that
     * task's level may be written.
     */
    private static final ActEvalObjOverallDomainService ACT_EVAL_OBJ_OVERALL_DOMAIN_SERVICE = ActEvalObjOverallDomainService.getInstance();
    /**
     * Object-level permission settings. Every permission-scope query in this class, batch or
     * single, ends in this service.
     */
    private static final ObjProcessPermSettingEntityService PROCESS_PERM_SETTING_ENTITY_SERVICE = ObjProcessPermSettingEntityService.getInstance();
    //调整逻辑
    private static final ActEvalObjAdjDomainService ACT_EVAL_OBJ_ADJ_DOMAIN_SERVICE = ActEvalObjAdjDomainService.getInstance();
    //评价调整实体
    private static final EvalAdjustmentEntityService EVAL_ADJUSTMENT_ENTITY = EvalAdjustmentEntityService.getInstance();
    // 评价节点结果记录实体
    private static final ObjNodeResEntityService OBJ_NODE_RES_ENTITY_SERVICE = ObjNodeResEntityService.getInstance();
    // 常模配置实体
    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();
    /**
     * Plus/minus area configs. getScoreRangeMap reads their ispartin flag to decide which
     * plus/minus instances widen the score range.
     */
    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();
    /**
     * External person service. getUserIdsByPersonIds uses it to turn person ids into user ids.
     */
    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();
    /**
     * Area field definitions. queryCustomAreaPerm uses them to turn field ids from the dynamic
     * permission config into field numbers.
     */
    private static final AreaFieldEntityService AREA_FIELD_ENTITY_SERVICE = AreaFieldEntityService.getInstance();
    /**
     * Per-indicator evaluation record services. They are assigned in the static block, and there
     * the three are also put into IND_RECORD_ENTITY_MAP.
     */
    private static final ObjGenEvalRecordEntityService GEN_EVAL_RECORD_ENTITY;
    private static final ObjAddSubEvalRecordEntityService ADD_SUB_EVAL_RECORD_ENTITY;
    private static final ObjAttachEvalRecordEntityService ATTACH_EVAL_RECORD_ENTITY;
    /**
     * Same three keys as AREA_INDICATOR_ENTITY_MAP, but each value is the evaluation-record
     * service of that area kind, not the indicator-instance service. A lookup with any other area
     * kind yields null.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;
    private static final String RECORD_SELECT_PROPERTIES = "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole";
    /**
     * queryLastTaskSumAreaEvalRecord reads the previous role's sum-area record through this
     * service, not through the local sum record entity.
     */
    private static final ActEvalObjOverallApplicationService ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE;
    /**
     * Keyed by area registration primary key, a Long, not by enum. It holds five entries: normal,
     * plus/minus, attach, custom and sum. getAreaEvalRecord and every genNew...Record helper pick
     * their record service from it.
     */
    private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;
    private static final ActevalObjAreaEntityService ACTEVAL_OBJ_AREAENTITY_SERVICE;
    /**
     * Fields copied as-is from a source sum-area record onto the new record that
     * genNewSumAreaRecord writes for a jumped-to task. Flow ids and timestamps are set separately
     * and are not in this list.
     */
    private static String[] SYNC_FIELDS;
    /**
     * genNewCustomAreaRecord copies these fields from the source custom record. The customfieldN
     * values are not in this list; they come from the previous role's record through the next two
     * arrays.
     */
    private static String[] CUSTOM_SYNC_FIELDS;
    /**
     * Plain custom field values. genNewCustomAreaRecord copies them from the previous non-cross
     * role's custom record, when one exists.
     */
    private static String[] CUSTOM_LANG_FIELDS;
    /**
     * Custom fields that hold collections. genNewCustomAreaRecord rebuilds them element by element
     * into a new multi-basedata collection owned by the new record, instead of sharing the source
     * collection.
     */
    private static String[] CUSTOM_ATTACH_FIELDS;
    // 附加区属性需要直接复制的字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] ATTACH_FIELDS;
    // 附加区需要同步的分录字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] ATTACH_SYNC_ENTRYFIELDS;
    // 加减分区属性需要直接复制的字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] ADDSUB_FIELDS;
    // 加减分区需要同步的分录字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] ADDSUB_SYNC_ENTRYFIELDS;
    // 常规指标区需要直接复制的字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] GEN_FIELDS;
    // 常规指标区需要同步的分录字段
    @SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
    private static String[] GEN_SYNC_ENTRYFIELDS;

    // 区域与实体服务的映射，以及各区域同步字段
    static {
        // Each of the three area kinds maps to its indicator-instance service. The arrays below
        // are non-final static fields, but they are only assigned here and never reassigned.
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, GEN_AREA_INDICATOR_ENTITY);
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, ADD_SUB_AREA_INDICATOR_ENTITY);
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, ATTACH_AREA_INDICATOR_ENTITY);
        GEN_EVAL_RECORD_ENTITY = ObjGenEvalRecordEntityService.getInstance();
        ADD_SUB_EVAL_RECORD_ENTITY = ObjAddSubEvalRecordEntityService.getInstance();
        ATTACH_EVAL_RECORD_ENTITY = ObjAttachEvalRecordEntityService.getInstance();
        IND_RECORD_ENTITY_MAP = new HashMap<>(16);
        // The keys match AREA_INDICATOR_ENTITY_MAP, so an area kind resolves to matching indicator
        // and record services.
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, GEN_EVAL_RECORD_ENTITY);
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, ADD_SUB_EVAL_RECORD_ENTITY);
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, ATTACH_EVAL_RECORD_ENTITY);
        ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE = ActEvalObjOverallApplicationService.getInstance();
        AREA_RECORD_ENTITYSERVICE_MAP = new HashMap<>(16);
        // Record services keyed by area pk. The sum and custom areas have no indicators, so they
        // appear only in this map.
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.NORM_INDCTR_AREA_PK, GEN_AREA_RECORD_ENTITY);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.PLUS_MINUS_AREA_PK, ADD_SUBAREA_RECORD_ENTITY);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.ATTACH_AREA_PK, ATTACH_AREA_RECORD_ENTITY);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.CUSTOM_AREA_PK, CUSTOM_AREA_RECORD_ENTITY);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.SUM_AREA_PK, SUM_AREA_RECORD_ENTITY);
        ACTEVAL_OBJ_AREAENTITY_SERVICE = ActevalObjAreaEntityService.getInstance();
        // Each genNew...Record helper copies exactly the names in its list. A field left out here
        // is not carried to the jumped-to task's record and stays at its empty default.
        SYNC_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "ole", "ose", "eval", "actevalobj",
                "assessyear", "assessperiod", "activity", "perforg", "creator", "modifier"};
        CUSTOM_SYNC_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "assessyear", "assessperiod",
                "activity", "perforg", "actevalobj", "areaconf", "creator", "modifier"};
        CUSTOM_LANG_FIELDS = new String[]{"customfield1", "customfield2", "customfield3", "customfield5",
                "customfield6", "customfield7", "customfield8"};
        CUSTOM_ATTACH_FIELDS = new String[]{"customfield4", "customfield9", "customfield10"};
        ATTACH_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "assessyear", "assessperiod",
                "activity", "perforg", "actevalobj", "area", "creator", "modifier"};
        // Attach entry fields. realfinishdate and customfield are not in this list, because
        // genNewAttachAreaRecord fills them from the previous role's indicator records instead.
        ATTACH_SYNC_ENTRYFIELDS = new String[]{"indicator", "indarea", "indassessyear", "indassessperiod",
                "indactivity", "indperforg", "indactevalobj", "seq", "indcreator", "indmodifier"};
        ADDSUB_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "ssrec", "assessyear", "assessperiod",
                "activity", "ssr", "perforg", "actevalobj", "minareascore", "maxareascore", "area", "creator",
                "modifier"};
        // Plus/minus entries also carry soe and evaldesc from the source. genNewAddSubAreaRecord
        // later overlays realfinishdate, qualityres and finishdesc from the previous step.
        ADDSUB_SYNC_ENTRYFIELDS = new String[]{"indicator", "evaldesc", "indarea", "indassessyear", "indassessperiod",
                "indactivity", "indperforg", "indactevalobj", "soe", "seq", "indcreator", "indmodifier"};
        GEN_FIELDS = new String[]{"initdatasource", "initstatus", "initbatch", "ssrec", "assessyear", "assessperiod",
                "activity", "ssr", "perforg", "actevalobj", "flowruproc", "minareascore", "maxareascore", "area",
                "creator", "modifier"};
        // Normal-indicator entries carry everything the plus/minus list has, plus adjustval and
        // iscanedit. The previous step's finish fields and the five custom fields are overlaid
        // later.
        GEN_SYNC_ENTRYFIELDS = new String[]{"indicator", "evaldesc", "indarea", "indassessyear", "indassessperiod",
                "indactivity", "indperforg", "indactevalobj", "soe", "adjustval", "seq", "iscanedit", "indcreator",
                "indmodifier"};
    }

    /**
     * ServiceFactory hands back the registered instance. All state is static, so any instance
     * behaves the same.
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
        // Loads only name, assessform and dynamicpermission. queryBatchProcessPermSettingScope
        // reads dynamicpermission.id from the result to find the permission setting.
        QFilter activityFilter = new QFilter("id", "=", activityId);
        return ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("name, assessform, dynamicpermission", new QFilter[]{activityFilter});
    }

    /**
     * 释放查看锁
     * @param taskId 任务id
     * @param handlerId 处理人id
     */
    public void releaseViewLock(Long taskId, Long handlerId) {
        // A missing or zero task id, or a null handler, means there is no lock to look at, so the
        // method returns at once.
        if(taskId == null||taskId == 0L||handlerId==null){
            return;
        }
        // 查询流程节点id
        Long nodeId = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeId(taskId);
        DataMutex dataMutex = DataMutex.create();
        // Reads the current holder's info for the node under group default_netctrl and entity
        // epa_actevalobj. A null map means nobody holds the lock.
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
        if(lockInfoMap !=null){
            String userIdStr = lockInfoMap.get("userid");
            Long userId = Long.parseLong(userIdStr);
            // Releases the nodeview lock only when the stored user id equals the given handler. A
            // stored id of 0 never triggers a release.
            if(userId !=0&&handlerId.equals(userId)) {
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
        // Result map: flow definition node id mapped to the score show area number configured for
        // anonymity on that node.
        Map<Long, String> anonymityMap = new HashMap<>(16);
        QFilter procPermFilter = new QFilter("id", "=", procPermId);
        // Keeps only scope entries whose score content is the ANONYMOUS code, so nodes without
        // anonymity never appear in the map.
        procPermFilter.and( new QFilter("scopeareaentry.scorecontent.number", "=", ProcPermContentEnum.ANONYMOUS.getCode()));
        DataSet procPermDataSet = PROCESS_PERMSETTING_ENTITY_SERVICE.queryDataSet("epa_processpermsetting",
                "scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number",
                new QFilter[]{procPermFilter});
        // One row per matching scope entry. If a node has several anonymous entries, the last row
        // read decides its value.
        for (Row row : procPermDataSet) {
            Long aflowdefnode = row.getLong("scopeareaentry.aflowdefnode");
            String scoreContent = row.getString("scopeareaentry.scoreshowarea.number");
            anonymityMap.put(aflowdefnode, scoreContent);
        }
        // Closes the DataSet once all rows are read, so its query resources are freed before the
        // map is returned.
        procPermDataSet.close();
        return anonymityMap;
    }

    /**
     * 根据任务id查询操作配置
     * @param taskId        任务id
     * @return 操作配置
     */
    public static Map<String, Object> queryPermissionConfig(Long taskId) {
        // Walks task to activity and node. The activity gives the permission setting id and the
        // node gives its definition id. queryOne is expected to find the task, the activity and
        // the node.
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowruproc, flowrunode, flowrunode.index,flowrurole", new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("executescheme, processpermsetting,dynamicpermission", new QFilter[]{activityFilter});
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        // The permission setting id comes from the activity's dynamicpermission field. The
        // processpermsetting column is selected but not read.
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        // Gets the scope map for this node definition, then adds four keys: flowrunodeId,
        // flowrunodeIndex, flowruroleId and turnoversort. Callers can then place the task in the
        // flow without another query.
        Map<String,Object> permissionConfig = PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingScopeNew(procPermId, flowrunodeObj.getLong("flownodedef.id"));
        permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
        permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
        permissionConfig.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
        // turnoversort is read through the task's role, which gives that role's position among the
        // roles of its node.
        permissionConfig.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
        return permissionConfig;
    }

    /**
     * Checks whether the current user may still work on the task. It returns TRUE with an empty
     * message, or FALSE with a localized reason. Nothing is thrown.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {

        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }

        // A task that is missing, or handled by a different user than the one in the request
        // context, gets the same not-exist message.
        DynamicObject taskDy = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }

        // Process status is checked before task status, so a stopped or deprecated process decides
        // the message even when the task itself is still active.
        String flowStatus = taskDy.getString("flowruproc.procstatus");
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("评估流程“{0}”恢复正常后，评估任务将重新发送，届时可再次评估。", "ActEvalObjDetailDomainService_1", "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));
        }
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailDomainService_2", "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));
        }
        // Only REJECTED and EXPIRED are refused here. Any other status passes, including PROCESSED
        // and a code that maps to no enum (null).
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailDomainService_2", "opmc-epa-business", new Object[]{taskStatus.getText()}));
        }else {
            return new Pair<>(Boolean.TRUE, "");
        }
    }

    /**
     * Same checks as checkTaskInfo(Long), but the messages are built around strType, the caller's
     * wording for the action, such as evaluate or adjust.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId, String strType) {

        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }

        DynamicObject taskDy = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }

        String flowStatus = taskDy.getString("flowruproc.procstatus");
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
            // strType fills placeholders 0, 2 and 3, and placeholder 1 gets the process status
            // text. Example: strType X, status STOP gives "X流程<stop text>，X流程恢复正常后...再X".
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("{0}流程{1}，{2}流程恢复正常后将发送通知消息给您，之后您可再{3}", "ActEvalObjDetailDomainService_3", "opmc-epa-business", new Object[]{strType, FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText(), strType, strType}));
        }
        if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("{0}流程{1}，已无需{2}", "ActEvalObjDetailDomainService_4", "opmc-epa-business", new Object[]{strType, FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText(), strType}));
        }
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("{0}任务{1}，无需处理。", "ActEvalObjDetailDomainService_5", "opmc-epa-business", new Object[]{strType, taskStatus.getText()}));
        } else {
            return new Pair<>(Boolean.TRUE, "");
        }
    }

    /**
     * Runs checkTaskInfo on each id. The result holds status TRUE and checkedTaskList when at
     * least one task passes, and otherwise only a summary errorMsg.
     */
    public Map<String, Object> checkTaskList(List<Long> taskIdList) {
        Map<String, Object> result = new HashMap<>(16);
        List<Long> checkedTaskList = new ArrayList<>(10);
        List<String> errorMsgList = new ArrayList<>(10);
        for (Long taskId : taskIdList) {
            Pair<Boolean, String> checkResult = checkTaskInfo(taskId);
            if (checkResult.getKey()) {
                // status is only ever set to TRUE. When no task passes, the key is absent rather
                // than FALSE.
                result.put("status", Boolean.TRUE);
                checkedTaskList.add(taskId);
            } else {
                errorMsgList.add(checkResult.getValue());
            }
        }
        if (checkedTaskList.size() > 0) {
           result.put("checkedTaskList", checkedTaskList);
        } else {
            // The messages are matched by full localized text, and the three ifs run in order, so
            // the last match wins. Example: failures "invalid" and "not exist" leave errorMsg as
            // key _8 (not exist). A failure text matching none of the three leaves no errorMsg at
            // all.
            if (errorMsgList.contains(ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailDomainService_2", "opmc-epa-business", new Object[0]))) {
                result.put("errorMsg", ResManager.loadKDString("任务已失效", "ActEvalObjDetailDomainService_6", "opmc-epa-business", new Object[0]));
            }
            // The paused message is rebuilt with the STOP status text exactly as checkTaskInfo
            // formats it. Only a STOP failure matches here.
            if (errorMsgList.contains(ResManager.loadKDString("评估流程“{0}”恢复正常后，评估任务将重新发送，届时可再次评估。", "ActEvalObjDetailDomainService_1", "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.STOP.getText()}))) {
                result.put("errorMsg", ResManager.loadKDString("任务已暂停", "ActEvalObjDetailDomainService_7", "opmc-epa-business", new Object[0]));
            }
            if (errorMsgList.contains(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]))) {
                result.put("errorMsg", ResManager.loadKDString("任务不存在", "ActEvalObjDetailDomainService_8", "opmc-epa-business", new Object[0]));
            }
        }
        return result;
    }

    public DynamicObject queryAssessForm(long assessFormId) {
        return ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(assessFormId);
    }

    /**
     * Tasks that are PROCESSING or WAITING open editable. Every other status, including processed,
     * returned and expired, opens read-only.
     */
    public OperationStatus getViewStatusOfTask(Long taskId) {
        DynamicObject taskDy = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        if (taskStatus == FlowRuTaskStatusEnum.PROCESSING || taskStatus == FlowRuTaskStatusEnum.WAITING) {
            return OperationStatus.EDIT;
        }
        return OperationStatus.VIEW;
    }

    /**
     * 提交评估任务
     *
     * @param taskId 任务ID
     * @return 提交是否成功
     */
    public boolean submitEvalTask(String taskId) {
        // 校验任务、流程状态，不满足条件抛异常
        checkEvalTaskAndProcStatus(taskId);
        // Submits only after checkEvalTaskAndProcStatus has passed, because that method throws on
        // any blocking state. The engine result is keyed by the numeric task id.
        Map<Long, Boolean> resultMap = FLOW_RU_PROC_DOMAIN_SERVICE.submitTask(Collections.singletonList(Long.parseLong(taskId)));
        if (resultMap != null) {
            Boolean success = resultMap.get(Long.valueOf(taskId));
            if (success != null) {
                return success;
            }
        }
        // A null result map, or no entry for this id, counts as a failed submit.
        return false;
    }

    /**
     * 查询评估任务状态
     *
     * @param taskId 任务ID
     * @return 任务状态
     */
    public FlowRuTaskStatusEnum getTaskStatus(String taskId) {
        // A blank id is reported as EXPIRED, so callers treat it like a task that can no longer be
        // acted on.
        if (HRStringUtils.isBlank(taskId)) {
            return FlowRuTaskStatusEnum.EXPIRED;
        }
        // The id is parsed without a guard, so a non-numeric string throws NumberFormatException.
        DynamicObject evalTask = FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTask(Long.parseLong(taskId));
        return FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
    }

    /**
     * 批量查询评估任务状态
     *
     * @param taskIds 任务ID列表
     * @return 第一个已退回、已失效或已处理的任务状态，没有则为 null
     */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        // A null or empty list is reported as EXPIRED, the same as a blank single id in
        // getTaskStatus.
        if (taskIds == null || taskIds.isEmpty()) {
            return FlowRuTaskStatusEnum.EXPIRED;
        }

        DynamicObject[] evalTasks = FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTasks(taskIds);
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                if (evalTask == null) {
                    continue;
                }

                // Null array entries and status codes that map to no enum are skipped rather than
                // counted as blocking.
                FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                if (taskStatusEnum != null) {
                    String statusCode = taskStatusEnum.getCode();
                    // Returns the first task, in the order the engine returns them, that is
                    // returned, expired or processed. The other tasks are not checked after that.
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                    ) {
                        return taskStatusEnum;
                    }
                }
            }
        }

        // null means no task in the list is in a blocking state.
        return null;
    }

    /**
     * 校验任务、流程状态，不满足条件抛异常
     *
     * @param taskId 任务ID
     */
    public void checkEvalTaskAndProcStatus(String taskId) {
        // Unlike checkTaskInfo, this method throws a KDBizException with the reason. A submit that
        // calls it stops at the first failure.
        if (HRStringUtils.isBlank(taskId)) {
            throw new KDBizException(
                    ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0])
            );
        }
        DynamicObject evalTask = FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTask(Long.parseLong(taskId));
        long userId = RequestContext.get().getCurrUserId();
        // The task must exist and its handler must be the current request user. Otherwise the
        // generic not-exist message is thrown.
        if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
            throw new KDBizException(
                    ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                            "opmc-epa-business", new Object[0])
            );
        }

        // 任务状态判断
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
        // Returned, expired and processed tasks cannot be submitted again. An unknown status code
        // (null enum) passes this check.
        if (taskStatus != null) {
            String statusCode = taskStatus.getCode();
            if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                    FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                    FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
            ) {
                String res = ResManager.loadKDString("评估任务{0}，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business", new Object[]{taskStatus.getText()});
                throw new KDBizException(res);
            }
        }

        // 流程状态判断
        DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
        // A stopped process throws the resume-later message. A deprecated process throws the
        // no-need-to-submit message. A task with no process object skips both checks.
        if (ruProc != null) {
            String procStatus = ruProc.getString("procstatus");
            if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                String tips = ResManager.loadKDString("评估流程“{0}”恢复正常后，评估任务将重新发送，届时可再次评估。", "ActEvalObjDetailDomainService_1",
                        "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                throw new KDBizException(tips);
            }
            else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                String tips = ResManager.loadKDString("评估流程{0}已完成，无需提交。", "ActEvalObjDetailDomainService_10",
                        "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                throw new KDBizException(tips);
            }
        }
    }

    /**
     * 校验任务、流程状态，不满足条件抛异常
     *
     * @param taskIdList 任务ID列表
     */
    public void checkEvalTaskAndProcStatus(List<Long> taskIdList) {
        // Batch form of the single-id check. Each task is checked in turn, and the first failure
        // throws for the whole batch.
        if (taskIdList == null || taskIdList.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0])
            );
        }

        DynamicObject[] evalTasks = FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTasks(taskIdList);
        long userId = RequestContext.get().getCurrUserId();
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                // Null entries are skipped. Only the tasks that come back from getEvalTasks are
                // checked.
                if (evalTask == null) {
                    continue;
                }

                // A single task in the batch that belongs to another handler aborts the whole
                // submit with the not-exist message.
                if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
                    throw new KDBizException(
                            ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                                    "opmc-epa-business", new Object[0])
                    );
                }

                // 任务状态判断
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                if (taskStatus != null) {
                    String statusCode = taskStatus.getCode();
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                    ) {
                        String res = ResManager.loadKDString("评估任务{0}，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business", new Object[]{taskStatus.getText()});
                        throw new KDBizException(res);
                    }
                }

                // 流程状态判断
                DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
                if (ruProc != null) {
                    String procStatus = ruProc.getString("procstatus");
                    if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                        String tips = ResManager.loadKDString("评估流程“{0}”恢复正常后，评估任务将重新发送，届时可再次评估。", "ActEvalObjDetailDomainService_1",
                                "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                        throw new KDBizException(tips);
                    } else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                        String tips = ResManager.loadKDString("评估流程{0}已完成，无需提交。", "ActEvalObjDetailDomainService_10",
                                "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                        throw new KDBizException(tips);
                    }
                }
            }
        }
    }

    /**
     * 退回评估任务
     *
     * @param taskIds 任务ID集合
     * @param reason 退回原因
     * @return 退回结果
     */
    public FlowValidateResultBo rollBackEvalTask(List<Long> taskIds, String reason) {
        // Returns the engine's validation result for all ids at once, with the shared reason text.
        return FLOW_RU_SEC_PROC_DOMAIN_SERVICE.batchRollbackTasks(taskIds, reason);
    }

    /**
     * 退回到指定任务
     * @param rollbackParamBos 退回信息参数
     * @return 退回结果
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> rollbackParamBos) {
        // Each RollbackParamBo names its own target task, so one call can roll different tasks
        // back to different earlier steps.
        return FLOW_RU_SEC_PROC_DOMAIN_SERVICE.rollbackToSpecifiedTask(rollbackParamBos);
    }

    /**
     * 评估任务流程是否为待处理状态
     *
     * @param taskId 任务ID
     * @return 是否待处理状态
     */
    public boolean isEvalTaskProcStatusPending(Long taskId) {
        // A task id that is null or has no process gives a null status, so this returns false.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.PENDING.getCode().equals(procStatus);
    }

    /**
     * 评估任务流程是否为暂停状态
     *
     * @param taskId 任务ID
     * @return 是否暂停状态
     */
    public boolean isEvalTaskProcStatusStop(Long taskId) {
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.STOP.getCode().equals(procStatus);
    }

    /**
     * 评估任务流程是否为已失效状态
     *
     * @param taskId 任务ID
     * @return 是否已失效状态
     */
    public boolean isEvalTaskProcStatusDeprecated(Long taskId) {
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus);
    }

    /**
     * 获取评估任务 procStatus 状态值
     *
     * @param taskId 评估任务ID
     * @return 流程状态
     */
    private static String getTaskProcStatus(Long taskId) {
        // Shared by the three isEvalTaskProcStatus... checks. Any missing link returns null
        // instead of throwing.
        if (taskId == null) {
            return null;
        }

        DynamicObject procDynamicObj = FLOW_RU_PROC_DOMAIN_SERVICE.getTaskProcDynamicObj(taskId);
        if (procDynamicObj == null) {
            return null;
        }

        return procDynamicObj.getString("procstatus");
    }

    /**
     * Returns the object's sum-area records whose task is PROCESSED. The status filter runs in
     * memory after the query, and the query sets no sort order.
     */
    public DynamicObject[] querySumAreaEvalRecord(long evalObjId) {
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        DynamicObject[] recordDys = SUM_AREA_RECORD_ENTITY.query(
                "modifytime, ole, ose, eval, actevalobj, " +
                        "flowrutask.taskstatus, " +
                        "flowrutask.handler, " +
                        "flowrunode, flowrurole",
                new QFilter[]{evalObjFilter});
        // Records whose task status is anything else, such as drafts of tasks still in progress,
        // are dropped here.
        return Arrays.stream(recordDys).filter(recordDy -> HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())).toArray(DynamicObject[]::new);
    }

    /**
     * Same columns as querySumAreaEvalRecord(long), newest first, with no status filter, so
     * unfinished tasks' records are included.
     */
    public DynamicObject[] querySumAreaEvalRecordDesc(long evalObjId) {
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        return SUM_AREA_RECORD_ENTITY.query(
                "modifytime, ole, ose, eval, actevalobj, " +
                        "flowrutask.taskstatus, " +
                        "flowrutask.handler, " +
                        "flowrunode, flowrurole",
                new QFilter[]{evalObjFilter}, "modifytime desc");
    }

    /**
     * All sum-area records of several objects in one query, newest first. Callers group them by
     * actevalobj themselves.
     */
    public DynamicObject[] querySumAreaEvalRecordBatch(List<Long> actEvaObjIds) {
        QFilter evalObjFilter = new QFilter("actevalobj", "in", actEvaObjIds);
        return SUM_AREA_RECORD_ENTITY.query(
                "modifytime, ole, ose, eval, actevalobj, " +
                        "flowrutask.taskstatus, " +
                        "flowrutask.handler, " +
                        "flowrunode, flowrurole",
                new QFilter[]{evalObjFilter}, "modifytime desc");
    }

    public DynamicObject queryTaskInfo(Long taskId) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
    }

    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPks(taskIds);
    }

    public DynamicObject querySumConfInfoById(long sumConfId) {
        return ASSESS_FORM_DOMAIN_SERVICE.querySumConfigByPk(sumConfId);
    }

    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastNodeTaskByRoleProp(taskId, confProp);
    }

    /**
     * Looks up the single sum-area record for one object and one task. queryOne gives back null
     * when the task has not written one.
     */
    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId){
        QFilter evalObjFilter = new QFilter("actevalobj","=", actEvalObjId);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject evalRecordDy = SUM_AREA_RECORD_ENTITY.queryOne("modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus," +
                        " flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter, taskFilter});
        return evalRecordDy;
    }

    /**
     * Builds dropdown items from the form's sum performance level. Each item has levelname as
     * caption and seq as value.
     */
    public List<ComboItem> queryPerfLevelByRule(Long assessFormId) {
        DynamicObject assessFormDy = queryAssessForm(assessFormId);

        long perfLevelId = assessFormDy.getLong("sumperflevel.id");
        List<ComboItem> comboItems = new ArrayList<>(10);
        // A form with no sum performance level (id 0) gives an empty list instead of a query.
        if(perfLevelId == 0) return comboItems;
        DynamicObject perfLevelDy = PERF_LEVEL_ENTITY.queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf){
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(taskId);
    }

    public DynamicObject queryNodeRoleByTask(Long taskId) {
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleByTask(taskId);
    }

    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return SCORE_SYSTEM_ENTITY.queryOne(scoreSystemId);
    }

    /**
     * 根据流程任务获取该任务的所有区域记录
     */
    public Map<String, Object> queryAreaEvalRecord(Long taskId) {
        // A null task gives an empty map. Otherwise the map holds entries from the three
        // indicator-area record kinds. Custom and sum records are not included.
        if(taskId == null) return new HashMap<>(0);
        Map<String, Object> areaRecordMap = new HashMap<>(16);
        //查询指标区域评价记录
        areaRecordMap.putAll(queryAreaRecordMap(GEN_AREA_RECORD_ENTITY, taskId));
        //查询加减分区域评价记录
        areaRecordMap.putAll(queryAreaRecordMap(ADD_SUBAREA_RECORD_ENTITY, taskId));
        //查询附加分区域评价记录
        areaRecordMap.putAll(queryAreaRecordMap(ATTACH_AREA_RECORD_ENTITY, taskId));
        return areaRecordMap;
    }

    public DynamicObject queryCustomAreaEvalRecord(Long taskId) {
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject bo = CUSTOM_AREA_RECORD_ENTITY.queryOne(
                "id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10",
                new QFilter[]{taskFilter});
        return bo;
    }

    private Map<String, Object> queryAreaRecordMap(OpmcEntityService entityService, Long taskId){
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        // Only id and area are loaded, because the map needs just the key parts and the primary
        // key.
        DynamicObject[] genAreaRecords = entityService.query("id, area", new QFilter[]{taskFilter});
        // key: task id followed by area id, value: record pk
        return Arrays.stream(genAreaRecords)
                .collect(Collectors.toMap(areaRecord -> String.valueOf(taskId) + areaRecord.getLong("area.id"),
                        DataEntityBase::getPkValue, (v1, v2) -> v2));
    }

    /**
     * Loads a score area's indicator instances ordered by entryseq. The selected columns depend on
     * the area kind, and cross evaluation limits the rows to given ids.
     */
    public DynamicObject[] queryIndicator(Long areaId,  AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        QFilter filter = new QFilter("instanceid", "=", areaId);
        // In cross evaluation, only the indicators passed in are loaded. A null list becomes an
        // empty "in" filter, which matches no rows.
        if(isCrossEvaluate != null && isCrossEvaluate){
            List<Long> indicatorIds = new ArrayList<>(10);
            if(crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        String orderField = "entryseq asc";
        // Attach indicators only need their finish date and custom field.
        if(areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())){
            String selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if(areaReg != null && (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId()) ||
                AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId()))){
            StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,iecs,evalmode");
            // Normal indicators also need score bounds and the five customfiled columns.
            // Plus/minus indicators stop at the base column list.
            if(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
                selectPropBuild.append(",evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
            }
            return indicatorEntity.query(selectPropBuild.toString(),
                    new QFilter[]{filter}, orderField);
        }
        // Any other area kind loads every column, with the same filter and order.
        return indicatorEntity.query(new QFilter[]{filter}, orderField);
    }

    /**
     * Loads the full indicator records that one task wrote in one area kind, keyed by indicator
     * id. Duplicates keep the later one.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg){
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
                Function.identity(), (v1, v2)-> v2));
    }

    /**
     * Same as the two-argument form, but limited to the given indicators. A null task or list
     * gives an empty map instead of a query.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, List<Long> indicaterIds, AreaRegEnum areaReg){
        if(taskId == null || indicaterIds == null) return new HashMap<>(16);

        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter indicatorFilter = new QFilter("indicator", "in", indicaterIds);
        taskFilter.and(indicatorFilter);
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
                Function.identity(), (v1, v2)-> v2));
    }

    /**
     * Returns the records as an array for one task and one area instance, so callers can see every
     * record rather than one per indicator.
     */
    public DynamicObject[] queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg, Long areaInstanceId){
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaInstanceFilter = new QFilter("area", "=", areaInstanceId);
        taskFilter.and(areaInstanceFilter);
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return indRecordDys;
    }

    /**
     * Like queryIndicator, but for the evaluation page. Normal-area indicators whose evalmode is
     * SYS_INPUT are left out because the system fills them. entryseq is selected as well.
     */
    public DynamicObject[] queryIndicatorForActEval(Long areaId,  AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        QFilter filter = new QFilter("instanceid", "=", areaId);
        if(isCrossEvaluate != null && isCrossEvaluate){
            List<Long> indicatorIds = new ArrayList<>(10);
            if(crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        String orderField = "entryseq asc";
        String selectedFields = "";
        if(areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())){
            String selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if(areaReg != null && AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())){
            // The SYS_INPUT exclusion is added after the cross-evaluation id filter, so both apply
            // together.
            selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq,evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5";
            //过滤不是录入评价的指标
            filter.and("evalmode", "!=", EvalModeEnum.SYS_INPUT.getCode());
            return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
        } else if(areaReg != null && AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId())){
            selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq";
            return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
        }
        return indicatorEntity.query(new QFilter[]{filter}, orderField);
    }

    /**
     * Saves through the record service of the given area kind. A null collection is ignored.
     */
    public void saveIndicatorEvalRecord(AreaRegEnum areaReg,DynamicObjectCollection collection){
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        if(collection != null){
            indRecordEntity.save(collection);
        }
    }

    /**
     * Returns normal-area records of one task in one area instance, loading only their ids and
     * entry ids. Callers use the result to find what to delete.
     */
    public DynamicObject[] queryAreaRecord(Long taskId, Long areaInstanceId) {
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaInsFilter = new QFilter("area", "=", areaInstanceId);
        taskFilter.and(areaInsFilter);
        GEN_AREA_RECORD_ENTITY.loadDynamicObject(taskFilter);
        //查询指标区域评价记录
        DynamicObject[] genAreaRecords = GEN_AREA_RECORD_ENTITY.query("id, entryentity.id", new QFilter[]{taskFilter});
        return genAreaRecords;
    }

    /**
     * Deletes normal-area records by primary key. A null or empty list returns before any query,
     * so an empty "in" delete is never built.
     */
    public void deleteAreaRecordByPkID(List<Long> idList) {
        if(idList == null || idList.isEmpty()) return;
        QFilter taskFilter = new QFilter("id", "in", idList);
        GEN_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
    }

    /**
     * Opposite of queryIndicatorForActEval: returns only the SYS_INPUT indicators of a normal
     * area, in no set order. These are the ones the system scores.
     */
    public DynamicObject[] queryIndicatorForGen(Long areaId) {
        OpmcEntityService indicatorEntity = GEN_AREA_INDICATOR_ENTITY;
        QFilter filter = new QFilter("instanceid", "=", areaId);
        filter.and("evalmode", "=", EvalModeEnum.SYS_INPUT.getCode());
        StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,evalmode,iecs,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
        return indicatorEntity.query(selectPropBuild.toString(),
                new QFilter[]{filter});

    }

    /**
     * Picks the record service from the area type pk. A custom, sum or unknown type, or a missing
     * or zero id, gives false.
     */
    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
        if(taskId == null || taskId == 0 || areaId == null || areaId == 0) return false;
        OpmcEntityService opmcEntityService = null;
        if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = ADD_SUBAREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)){
            opmcEntityService = GEN_AREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)){
            opmcEntityService = ATTACH_AREA_RECORD_ENTITY;
        }
        if(opmcEntityService != null) {
            QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
            QFilter areaFilter = new QFilter("area", "=", areaId);
            deleteFilter.and(areaFilter);
            return opmcEntityService.isExists(new QFilter[]{deleteFilter});
        }
        return false;
    }

    /**
     * Same area-type switch as isExistsAreaRecordByTaskAndAreaId. Missing ids and unsupported
     * types do nothing.
     */
    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
        if(taskId == null || taskId == 0 || areaId == null || areaId == 0) return;
        OpmcEntityService opmcEntityService = null;
        if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = ADD_SUBAREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)){
            opmcEntityService = GEN_AREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)){
            opmcEntityService = ATTACH_AREA_RECORD_ENTITY;
        }
        if(opmcEntityService != null) {
            QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
            QFilter areaFilter = new QFilter("area", "=", areaId);
            deleteFilter.and(areaFilter);
            opmcEntityService.deleteByFilter(new QFilter[]{deleteFilter});
        }
    }

    /**
     * A null or zero task id gives false without a query.
     */
    public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
        if(taskId == null || taskId == 0) return false;
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        return SUM_AREA_RECORD_ENTITY.isExists(new QFilter[]{deleteFilter});
    }

    /**
     * Deletes every sum-area record of the task, whatever its area.
     */
    public void deleteSumAreaRecordByTaskId(Long taskId) {
        if(taskId == null || taskId == 0) return;
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        SUM_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{deleteFilter});
    }

    /**
     * A null record is ignored, so callers may pass the result of a failed lookup.
     */
    public void saveSumAreaRecord(DynamicObject sumRecordDy) {
        if(sumRecordDy == null) return;
        SUM_AREA_RECORD_ENTITY.saveOne(sumRecordDy);
    }

    /**
     * Plus/minus only; for other types use deleteAreaRecordByTaskAndAreaId.
     */
    public void deleteAddSubAreaRecordByTaskAndAreaId(Long taskId, Long areaId) {
        if(taskId == null || taskId == 0 || areaId == null || areaId == 0) return;
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaFilter = new QFilter("area", "=", areaId);
        deleteFilter.and(areaFilter);
        ADD_SUBAREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{deleteFilter});
    }

    /**
     * An unsupported area type or a null record saves nothing, and no error is raised.
     */
    public void saveAreaRecord(DynamicObject areaRecord, Long areaTypeId) {
        OpmcEntityService opmcEntityService = null;
        if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = ADD_SUBAREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)){
            opmcEntityService = GEN_AREA_RECORD_ENTITY;
        }else if(AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)){
            opmcEntityService = ATTACH_AREA_RECORD_ENTITY;
        }
        if(opmcEntityService != null && areaRecord != null) {
            opmcEntityService.saveOne(areaRecord);
        }
    }

    /**
     * Returns, per indicator, the history of records from PROCESSED tasks, oldest step first. The
     * sort is node index, then role id, then modify time.
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum areaReg) {
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject[] indRecordDys = indRecordEntity.query("id,indicator," +
                        "flowrunode,flowrunode.iscrossnode,flowrurole,evaldesc,soe,modifier,modifytime,realfinishdate",
                new QFilter[]{taskFilter, indicatorFilter}, "flowrunode.index asc, flowrurole.id asc, modifytime asc");
        // groupingBy keeps the query order inside each list, so each indicator's records stay in
        // flow order.
        return Arrays.stream(indRecordDys).collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
    }

    /**
     * Maps indicator key to the ind records of processed tasks for that indicator
     * Ordered by descending modifytime
     * @param indicatorIds are the indicator ids to return records for
     * @return Map where key: indicator pk, value: list of ind records (DynamicObject)
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorIds, AreaRegEnum areaReg) {
        // Unlike the ascending form, this also loads the task id and the modifier's name and
        // picture, so a history list can be shown without more queries.
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject[] indRecordDys = indRecordEntity.query("id,indicator," +
                        "flowrutask.id,flowrunode," +
                        "flowrunode.iscrossnode, " +
                        "flowrurole,evaldesc,soe,modifier,"+
                        "modifier.name,modifier.picturefield,"+
                        "modifytime,realfinishdate",
                new QFilter[]{taskFilter, indicatorFilter}, "modifytime desc");
        return Arrays.stream(indRecordDys).collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
    }

    /**
     * 根据任务id,返回该流程节点任务的权重值
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        // The weight of the task's node and role comes from the flow service. This class does no
        // weight arithmetic here.
        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskWeight(taskId);

    }

    public DynamicObject queryExecuteScheme(long pkId){
        return EXECUTE_SCHEME_ENTITY.queryOne(Long.valueOf(pkId));
    }

    public DynamicObject queryExecuteAssessForm(long pkId){
        return ASSESS_FORM_ENTITY.queryOne(Long.valueOf(pkId));
    }

    public String calculateLevel(Long assessFormId, BigDecimal ose) {
        return ASSESS_FORM_DOMAIN_SERVICE.calculateLevel(assessFormId, ose);
    }

    /**
     * 处理任务，获取task并生成task操作记录
     *
     * @param taskId 任务id
     */
    public DynamicObject processTaskAndGetTask(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.processTaskAndGetTask(taskId);
    }

    /**
     * 处理task
     *
     * @param taskId 任务id
     * @return boolean 流程引擎处理成功/失败
     */
    public boolean processTask(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.processTask(taskId);
    }

    /**
     * 同步指标评价信息
     *
     * @param recordEntry         指标评价信息记录
     * @param areaReg             对应的区域注册信息
     * @param excludeIndicatorIds 需要排除的指标id，传入null表示不排除
     */
    public void syncIndicatorInfo(DynamicObjectCollection recordEntry, AreaRegEnum areaReg,
                                  List<Long> excludeIndicatorIds) {

        // Copies finish results from the evaluation records back onto the indicator instances, so
        // the next step sees them. It uses the indicator-instance service of the area kind.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // 指标record与指标id的映射
        Map<Long, DynamicObject> recordMapOfIndicator = recordEntry.stream()
                .collect(Collectors.toMap((record -> record.getLong("indicator.id")),
                        Function.identity(), (v1, v2) -> v2));

        String selectFields = "qualityres, realfinishdate, finishdesc";
        // The columns loaded match the columns written back below. Attach areas only have
        // realfinishdate and customfield.
        if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
            selectFields = "qualityres, realfinishdate, finishdesc,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5";
        } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
            selectFields = "realfinishdate,customfield";
        } else {
            selectFields = "qualityres, realfinishdate, finishdesc";
        }
        // keySet is a live view of the map, so removing excluded ids here also removes their
        // records from recordMapOfIndicator. Example: records for 1, 2 and 3 with exclude [2]
        // update only instances 1 and 3.
        Set<Long> indicatorIdSet = recordMapOfIndicator.keySet();
        if (excludeIndicatorIds != null) {
            indicatorIdSet.removeAll(excludeIndicatorIds);
        }
        QFilter idFilter = new QFilter("id", "in", indicatorIdSet);
        DynamicObject[] indicators = indicatorEntity.query(selectFields, new QFilter[]{idFilter});

        for (DynamicObject indicator : indicators) {
            // The query only returns ids from the key set, so each instance found has a matching
            // record.
            DynamicObject record = recordMapOfIndicator.get(indicator.getLong("id"));
            if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                indicator.set("qualityres", record.get("qualityres"));
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("finishdesc", record.get("finishdesc"));
                indicator.set("customfiled1", record.get("customfiled1"));
                indicator.set("customfiled2", record.get("customfiled2"));
                indicator.set("customfiled3", record.get("customfiled3"));
                indicator.set("customfiled4", record.get("customfiled4"));
                indicator.set("customfiled5", record.get("customfiled5"));
            } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("customfield", record.get("customfield"));
            } else {
                indicator.set("qualityres", record.get("qualityres"));
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("finishdesc", record.get("finishdesc"));
            }
        }

        // Saves every instance loaded, even when no value changed.
        indicatorEntity.save(indicators);
    }

    /**
     * 查询是否为第一个节点的第一个角色，任务不存在时返回true
     *
     * @param taskId
     */
    public boolean queryIsFirstNodeAndRole(Long taskId) {
        // A missing task counts as first. Callers then skip the search for an earlier role's
        // records.
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if (taskObj == null) {
            return true;
        }
        // Only tasks on the first node go on to the role check. A later node is never first.
        if (FLOW_RUN_SUP_DOMAIN_SERVICE.queryIsFirstNode(taskId)) {
            long flowRuRoleId = taskObj.getLong("flowrurole.id");
            return isFirstRole(flowRuRoleId);
        }
        return false;
    }

    /**
     * 查询小于当前角色顺序的所有角色
     *
     * @param flowRuRoleId
     */
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {

        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryLessThanRoleSortRoles(flowRuRoleId);
    }

    /**
     * 查询是否为第一个节点第一个角色
     *
     * @param flowRuRoleId
     */
    public boolean isFirstRole(Long flowRuRoleId) {

        return FLOW_RUN_SUP_DOMAIN_SERVICE.isFirstRole(flowRuRoleId);
    }

    /**
     * 查询小于当前角色顺序的所有角色 排除跨节点的角色
     *
     * @param flowRuRoleId
     */
    public DynamicObject[] queryLessThanRoleSortNotCrossRoles(Long flowRuRoleId) {

        return FLOW_RUN_SUP_DOMAIN_SERVICE.queryLessThanNotCrossRoleSortRoles(flowRuRoleId);
    }

    /**
     * 查询任务实例分配角色实例的最大完成任务（流程轮次）
     *
     * @param ruRoleIds
     */
    public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
        // Returns the last finished task among the given run roles, or null when the list is empty
        // or no such task exists.
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastTaskByRoleIds(ruRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");
    }

    /**
     * 查询上一个节点上一轮流程
     *
     * @param taskId
     */
    public Long queryPreNodeLastTaskByTaskId(Long taskId) {

        // Finds the run roles of the previous node's last round, then their last finished task.
        // null when there is none.
        List<Long> lastRoleIds = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNodeLastRole(taskId);
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastTaskByRoleIds(lastRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");

    }

    /**
     * 查询上一个节点上一轮流程 排除跨节点的角色
     *
     * @param taskId
     */
    public Long queryPreNotCrossNodeLastTaskByTaskId(Long taskId) {

        // Same as queryPreNodeLastTaskByTaskId, but roles on cross nodes are skipped when the
        // previous node is chosen.
        List<Long> lastRoleIds = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNotCrossNodeLastRole(taskId);
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryLastTaskByRoleIds(lastRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");

    }

    /**
     * 查询上一个节点上一轮流程所有角色
     *
     * @param taskId
     */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {

        // Map of role definition id to run role id for the previous node's last round. The
        // isXxxnext configs are looked up by those definition ids.
        Map<Long, Long> roleDefMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNodeLastRoleMap(taskId);
        return roleDefMap;
    }

    /**
     * 查询上一个节点上一轮流程所有角色，排除跨节点的角色
     *
     * @param taskId
     */
    public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {

        Map<Long, Long> roleDefMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryPreNotCrossNodeLastRoleMap(taskId);
        return roleDefMap;
    }

    /**
     * 查询指标评估记录
     *
     * @param taskId
     * @param areaRegEnum
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum) {
        // Finds the earlier step whose indicator results this task should start from, then returns
        // that step's records keyed by indicator id. A null area kind or missing task gives an
        // empty map.
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // With no earlier role in the current node, the source is the previous node's last
        // finished task.
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            Long lastTaskIdOfFinish = queryPreNodeLastTaskByTaskId(taskId);
            if (lastTaskIdOfFinish != null) {
                // 查询指标评价记录
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        } else {
            // With earlier roles, the source is the last finished task among the role group chosen
            // by getMaxOverSortRoleList.
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }

        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 查询指标评估记录 排除跨节点
     *
     * @param taskId
     * @param areaRegEnum
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        // Same search as queryIndicatorEvalRecordOfPreRoleLastTask, but roles and nodes marked as
        // cross are skipped on both paths. The jump helpers use this form.
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            Long lastTaskIdOfFinish = queryPreNotCrossNodeLastTaskByTaskId(taskId);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        } else {
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }

        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 查询得分下级的角色评分记录信息
     *
     * @param taskId
     * @param areaRegEnum
     */
    public Map<Long, DynamicObject> queryIndicatorEvalScoreRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum) {
        // Unlike queryIndicatorEvalRecordOfPreRoleLastTask, only earlier roles configured to pass
        // scores to the next grade (isscorenext) are candidates, so the result may be empty even
        // when earlier steps exist.
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
            indEvalRecordMap = queryIndicatorEvalRecord(roleMap, areaRegEnum);
        } else {
            // Builds the same role-definition to run-role map as getMaxOverSortRoleMap. Only roles
            // sharing the first non-null role's turnoversort are kept.
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }

            }
            indEvalRecordMap = queryIndicatorEvalRecord(sortRoleMap, areaRegEnum);

        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 查询得分下级的角色评分记录信息  排除跨节点的角色
     *
     * @param taskId
     * @param areaRegEnum
     */
    public Map<Long, DynamicObject> queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        // Cross-excluding form of the score-record search. Earlier roles and the previous node are
        // found with the not-cross queries, and the isscorenext filter is the same.
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点的角色
            Map<Long, Long> roleMap = queryPreNotCrossNodeLastRoleMap(taskId);
            indEvalRecordMap = queryIndicatorEvalRecord(roleMap, areaRegEnum);
        } else {
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }

            }
            indEvalRecordMap = queryIndicatorEvalRecord(sortRoleMap, areaRegEnum);

        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * 指标评分记录查询
     *
     * @param sortRoleMap
     * @param areaRegEnum
     */
    private Map<Long, DynamicObject> queryIndicatorEvalRecord(Map<Long, Long> sortRoleMap, AreaRegEnum areaRegEnum) {
        // Keeps the run roles whose definition config has isscorenext, then reads the indicator
        // records of their last finished task.
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        // 得到所有的角色定义id
        Set<Long> defRoleIdSet = sortRoleMap.keySet();
        // 存放需要得分评分的角色id
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        // 查询角色定义对应的节点角色配置
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                // A config with isscorenext null or false leaves its role out.
                Boolean isScoreNext = roleConfigBo.getIsscorenext();
                if (isScoreNext != null && isScoreNext) {
                    scoreNextRoleIdList.add(sortRoleMap.get(next.getKey()));
                }
            }
        }
        // When no role qualifies, the list is empty, queryLastTaskIdByRoleIds returns null, and
        // the empty map is returned.
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        if (lastTaskIdOfFinish != null) {
            indEvalRecordMap = this.queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
        }
        return indEvalRecordMap;
    }

    /**
     * 获取最大turnoversort的角色id列表
     *
     * @param roles
     */
    private List<Long> getMaxOverSortRoleList(DynamicObject[] roles) {
        // Uses the turnoversort of the first non-null role as the reference and keeps every role
        // with that same value. Example: sorts [3, 3, 2] keep the first two role ids.
        List<Long> maxRoleList = new ArrayList<>(10);
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            // Roles with a different sort are skipped, not compared, so the reference never
            // changes after the first role.
            if (maxTurnOverSort == turnOverSort) {
                maxRoleList.add(role.getLong("id"));
            }

        }
        return maxRoleList;
    }

    /**
     * 最大排序的角色map
     *
     * @param roles
     */
    private Map<Long, Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
        // Same grouping as getMaxOverSortRoleList, but keyed by role definition id. If two run
        // roles share a definition, the later one stays in the map.
        Map<Long, Long> ruRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            if (maxTurnOverSort == turnOverSort) {
                ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }

        }
        return ruRoleMap;
    }

    /**
     * Loads the score, weight and forced type of normal-area instances, with each indicator's
     * score and weight.
     */
    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        QFilter idFilter = new QFilter("id", "in", areaInstanceIds);
        return OBJ_GEN_AREA_INS_ENTITY_SERVICE.query("areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight"
                , new QFilter[]{idFilter});
    }

    /**
     * 通过评估对象查询最近一次记录
     *
     * @param objId 评估对象
     * @return DynamicObject 自定义区域评价记录
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId) {

        // Newest custom record of the object by creation time, whatever its area config. Only the
        // id is loaded.
        QFilter objIdFilter = new QFilter("actevalobj", "=", objId);

        return CUSTOM_AREA_RECORD_ENTITY.queryOne("id", new QFilter[]{objIdFilter}, "createtime desc");
    }

    /**
     * 获取自定义区域最近的记录
     *
     * @param objId      评估对象
     * @param areaConfId 自定义配置id
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId, Long areaConfId) {
        // Looks for the newest record under the given config first.
        QFilter objIdFilter = new QFilter("actevalobj", "=", objId);
        QFilter confFilter = new QFilter("areaconf", "=", areaConfId);
        DynamicObject dynamicObject = CUSTOM_AREA_RECORD_ENTITY.queryOne("id",
                new QFilter[]{objIdFilter, confFilter}, "createtime desc");
        // When the config has no record, falls back to the newest record of any config. The result
        // may belong to another config, or be null.
        if (dynamicObject == null) {
            // 找不到关联confid的获取没有关联配置的
            dynamicObject = this.queryLastCustomAreaRecordByObj(objId);
        }
        return dynamicObject;
    }

    /**
     * 查询最近的评估对象自定义区域记录 使用业务id分开
     *
     * @param evalObjId
     * @return Map<Long, DynamicObject> key: 区域配置id value: 评价记录
     */
    public Map<Long, DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long evalObjId) {
        // Result: area config id mapped to the newest custom record under that config.
        Map<Long, DynamicObject> areaConfRecordMap = new HashMap<>(16);
        QFilter objIdFilter = new QFilter("actevalobj", "=", evalObjId);

        DynamicObject[] customAreaRecords = CUSTOM_AREA_RECORD_ENTITY.query("id, areaconf",
                new QFilter[]{objIdFilter}, "createtime desc");

        for (DynamicObject customAreaRecord : customAreaRecords) {
            long areaconfId = customAreaRecord.getLong("areaconf");
            // Records come newest first, so the first one seen per config is kept and older ones
            // are ignored.
            if (!areaConfRecordMap.containsKey(areaconfId)) {
                areaConfRecordMap.put(areaconfId, customAreaRecord);
            }
        }
        return areaConfRecordMap;
    }

    /**
     * 对象审批人是否完成指标区域的评价
     *
     * @param areaRegId         区域代码
     * @param areaInsId         区域实例
     * @param isCrossEvaluate   是否跨节点评估
     * @param areaRegIndicaMap 可以评估的指标
     * @return boolean true完成填写，false未完成
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, Long areaInsId,
                                              Boolean isCrossEvaluate,
                                              Map<Long, List<Long>> areaRegIndicaMap) {
        // True when the area instance has at least one indicator instance the user may evaluate.
        // In cross evaluation only the assigned ids count.
        AreaRegEnum areaReg = AreaRegEnum.get(areaRegId);
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);

        QFilter filter = new QFilter("instanceid", "=", areaInsId);
        // 跨节点评估时只查询可以评估的指标
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicaIds = new ArrayList<>(10);
            if (areaRegIndicaMap != null) {
                // In cross mode the allowed ids are looked up by area instance id. A missing entry
                // gives an empty list, and the method then returns false.
                indicaIds = (areaRegIndicaMap.get(areaInsId) == null ? new ArrayList<>(10) : areaRegIndicaMap.get(areaInsId));
            }
            QFilter idFilter = new QFilter("id", "in", indicaIds);
            filter.and(idFilter);
        }
        DynamicObject[] cols = indicatorEntity.query("id", new QFilter[]{filter});

        return cols.length > 0;
    }

    /**
     * 查找上一个节点的正确任务
     *
     * @param taskId
     * @return Long 可能为空
     */
    public Long queryPreRoleLastTask(Long taskId) {
        // Same step search as queryIndicatorEvalRecordOfPreRoleLastTask, but returns only the task
        // id. null means no earlier finished task.
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        Long lastTaskIdOfFinish = null;
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            lastTaskIdOfFinish = queryPreNodeLastTaskByTaskId(taskId);
        } else {
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
        }
        return lastTaskIdOfFinish;
    }

    /**
     * 查找上一个节点的正确任务 排除跨节点的角色返回的任务
     *
     * @param taskId
     * @return Long 可能为空
     */
    public Long queryPreRoleOfNoCrossLastTask(Long taskId) {
        // Not-cross version of queryPreRoleLastTask. genNewCustomAreaRecord uses it to find the
        // custom record to copy from.
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        Long lastTaskIdOfFinish = null;
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询所有小于当前顺序的角色
        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            // 没有角色的查询上一个节点任务
            lastTaskIdOfFinish = queryPreNotCrossNodeLastTaskByTaskId(taskId);
        } else {
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
        }
        return lastTaskIdOfFinish;
    }

    public Long queryExecuteSchemeByActivityID(Long activityId) {
        // Assumes the activity exists; the execute scheme id is read straight from the result.
        DynamicObject executeSchemeDy = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("executescheme.id", new QFilter[]{new QFilter("id", "=", activityId)});
        return executeSchemeDy.getLong("executescheme.id");
    }

    /***
     * @description 查询前一个角色中评分可见下一级的最后一个已处理任务
     * @param taskId 任务实例pkId
     * @return java.lang.Long
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        // Like queryPreRoleLastTask, but only earlier roles whose config passes the grade to the
        // next level (isgradenext) count.
        if (taskId == null) {
            return null;
        }
        // The first node's first role has no earlier step, so null is returned before any role
        // lookup.
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length != 0) {
            // Earlier roles in the same node: group them by the first role's sort and search that
            // group.
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            return getNextGradleLastTaskId(sortRoleDefMap);
        }
        // 当前节点内没有更前的角色，取上一个节点的角色
        Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
        return getNextGradleLastTaskId(roleMap);
    }

    /***
     * @description 在配置了评分可见下一级的角色中查询最后一个任务
     * @param sortRoleDefMap key为角色定义id，value为角色实例id
     * @return java.lang.Long
     */
    private Long getNextGradleLastTaskId(Map<Long, Long> sortRoleDefMap) {
        // Keeps the run roles whose definition config has isgradenext true, then returns their
        // last finished task, or null when none qualifies.
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                // Variable name aside, this reads isgradenext. getNextEvalLastTaskId reads
                // isevaluatenext.
                Boolean isScoreNext = roleConfigBo.getIsgradenext();
                if (isScoreNext != null && isScoreNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /***
     * @description 查询前一个角色中评价可见下一级的最后一个已处理任务
     * @param taskId 任务实例pkId
     * @return java.lang.Long
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        // Same as queryPreRoleLastTaskOfNextGrade, but the role filter is isevaluatenext, for
        // passing the evaluation text on.
        if (taskId == null) {
            return null;
        }
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length != 0) {
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            return getNextEvalLastTaskId(sortRoleDefMap);
        }
        // 当前节点内没有更前的角色，取上一个节点的角色
        Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
        return getNextEvalLastTaskId(roleMap);
    }

    /***
     * @description 在配置了评价可见下一级的角色中查询最后一个任务
     * @param sortRoleDefMap key为角色定义id，value为角色实例id
     * @return java.lang.Long
     */
    private Long getNextEvalLastTaskId(Map<Long, Long> sortRoleDefMap) {
        // Keeps the run roles whose definition config has isevaluatenext true, then returns their
        // last finished task.
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();
        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Boolean isNext = roleConfigBo.getIsevaluatenext();
                if (isNext != null && isNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /***
     * @description 根据区域类型查询指标
     * @param indicatorId 指标id
     * @param areaReg 区域类型
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public DynamicObject queryIndicatorById(Long indicatorId, AreaRegEnum areaReg) {
        // Loads the full indicator instance through the indicator service of the area kind.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        return indicatorEntity.queryOne(indicatorId);
    }

    /***
     * @description 查询指标下已处理任务的评估记录
     * @param indicatorId 指标id
     * @param areaReg 区域类型
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] queryEvalRecordByIndicator(Long indicatorId, AreaRegEnum areaReg) {
        // Returns the indicator's records from processed tasks only. They are sorted by node
        // index, then by role turnover order, so the array reads in flow order.
        OpmcEntityService recordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter indicatorFilter = new QFilter("indicator", "=", indicatorId);
        DynamicObject[] recordDys = recordEntity.query("flowrutask.handler, flowrutask.taskstatus, flowrunode, flowrurole",
                new QFilter[]{indicatorFilter}, "flowrunode.index asc, flowrurole.turnoversort asc");
        return Arrays.stream(recordDys)
                .filter(recordDy -> HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"),
                        FlowRuTaskStatusEnum.PROCESSED.getCode())).toArray(DynamicObject[]::new);
    }

    /***
     * @description 删除区域对应分录
     * @param areaEntry 区域配置子表集合
     */
    public void deleteAreaIndicator(List<DynamicObject> areaEntry) {
        // Custom areas have no indicator instances, so they are filtered out before the loop.
        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo ->
                !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))
        ).collect(Collectors.toList());
        if(ObjectUtils.isEmpty(areaList)){
            return;
        }
        for (DynamicObject areaInfo: areaList) {
            Long areaRegId = areaInfo.getLong("areareg.id");
            long areaInstId = areaInfo.getLong("areains");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            //获取对应指标实例实体
            OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaRegEnum);
            // Deletes every indicator instance of the area instance, keyed by instanceid.
            indicatorEntity.deleteByFilter(new QFilter[]{new QFilter("instanceid", "=", areaInstId)});
        }
    }

    /**
     * @param permSettingId: 对象级动态流程权限设置实例id
     * @param defNodeId:     节点定义id
     * @param areaConfigIds: 区域配置实例id集合
     * @description 查询当前任务节点下指定的配置的区域对应的内容区域分录字段
     * @return java.util.List<kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto>
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId, List<Long> areaConfigIds) {
        return   PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingByKeyField(permSettingId, defNodeId, areaConfigIds);
    }

    /**
     *  @param permSettingId 动态流程权限设置pkId
     *  @param defNodeId     节点defId
     *  @return List<ContentAreaEntryEvaDto>
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permSettingId, Long defNodeId) {
        return PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingByKeyFieldNew(permSettingId, defNodeId);
    }

    /**
     * 得到动态权限流程的区域程度控制
     *
     * @param permSettingId 动态权限配置ID
     * @param defNodeId     流程任务定义节点ID
     */
    public Map<String, Object> queryProcessPermSettingScope(Long permSettingId, Long defNodeId) {
        return PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingScope(permSettingId, defNodeId);
    }

    /**
     * 得到动态权限流程的区域程度控制(新)
     *
     * @param permSettingId 动态权限配置ID
     * @param defNodeId     流程任务定义节点ID
     */
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permSettingId, Long defNodeId) {
        return PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingScopeNew(permSettingId, defNodeId);
    }

    /**
     *  @param permSettingId:    对象级动态流程权限设置pkId
     *  @param defNodeId:        节点定义id
     *  @description  获取内容区域字段
     *  @return java.util.List<kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto>
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId) {
        return PROCESS_PERM_SETTING_ENTITY_SERVICE.queryProcessPermSettingByKeyField(permSettingId, defNodeId);
    }

    /**
     *  @param FlowRuNodeId 任务实例所在节点id
     *  @description 获取节点定义id
     *  @return DynamicObject
     */
    public DynamicObject queryFlowDefNodeIdByruNodeId(Long FlowRuNodeId) {
        QFilter filter = new QFilter("id", "=", FlowRuNodeId);
        // Loads just the node id and its definition id, which the permission queries need.
        return FLOW_RU_NODE_ENTITY_SERVICE.queryOne("id,flownodedef.id", filter);
    }

    /***
     * @description 判断前一个角色是否跨节点
     * @param taskId 任务实例pkId
     * @return boolean
     */
    public boolean isCrossNodeOfPreRole(Long taskId) {
        //获取当前角色任务
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        // With no task, the answer is false, meaning not cross.
        if (taskObj == null) {
            return false;
        }
        //当前角色
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        //当前角色下，小于该角色序号的角色
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles != null && roles.length > 0) {
            // Returns the iscrossrole flag of the first non-null earlier role in the array. Later
            // roles are not looked at.
            for (DynamicObject role : roles) {
                if (role != null) {
                    return role.getBoolean("iscrossrole");
                }
            }
        } else {
            // 当前节点下没有小于该角色序号的角色，取上一个节点
            long procId = taskObj.getLong("flowruproc.id");
            int index = taskObj.getInt("flowrunode.index");
            // With no earlier role and node index 1, there is no previous node, so the current
            // node's own cross flag is used.
            if (index == 1) {
                //第一个节点取当前节点
                long ruNodeId = taskObj.getLong("flowrunode.id");
                DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByPk(ruNodeId);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            } else {
                // Otherwise the node one index earlier in the same process decides. Example: a
                // task on node 3 reads node 2's iscrossnode.
                DynamicObject ruNodeDy = FLOW_RU_NODE_ENTITY_SERVICE.queryRuNodeByIndex(procId, index-1);
                if (ruNodeDy != null) {
                    return ruNodeDy.getBoolean("iscrossnode");
                }
            }
        }
        // Also reached when the node lookup finds nothing, so a missing node counts as not cross.
        return false;
    }

    /***
     * @description 获取自定义内容区域配置控制权限
     * @param taskId 任务实例pkId
     * @param confId 内容区域配置实例id
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public  Map<String, Object> queryCustomAreaPerm( Long taskId, Long confId) {
        // 查任务带出一些需要的基本信息
        QFilter taskFilter = new QFilter("id", "=", taskId);
        // Result: area field number mapped to that field's display, must-input and modify flags,
        // for one custom area config on the task's node. It may instead hold only
        // areadisplayitem=false.
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity, flowrunode", new QFilter[]{taskFilter});
        // 根据任务里的活动带出管理活动的基本信息
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});
        // 根据任务带出节点信息
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = FLOW_RU_NODE_ENTITY_SERVICE.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        Map<String, Object> custPermMapNew = new HashMap<>(16);
        List<Long> defNodeIdList = new ArrayList<>(10);
        //获取权限数据
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        long defNodeId = flowrunodeObj.getLong("flownodedef.id");
        defNodeIdList.add(defNodeId);
        //获取动态权限配置id
        Long procPermIdNew = activityObj.getLong("dynamicpermission.id");
        DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);
        //提取动态权限的字段id集合
        List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
        //key为区域字段id，value为区域字段编码
        Map<Long, String> fieldNumMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", areaFileIdList);
        // Field id to field number. The result map is keyed by field number because the form
        // addresses its controls by number.
        DynamicObject[] fieldArr = AREA_FIELD_ENTITY_SERVICE.queryOriginalArray("id,number",new QFilter[]{filter});
        if (fieldArr != null) {
            for (DynamicObject fieldDy : fieldArr) {
                if (fieldDy != null) {
                    fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
                }
            }
        }
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry areaEntry : contentAreaEntries) {
                        if (areaEntry == null) {
                            continue;
                        }
                        //获取对应区域字段信息
                        Long areaPageInsId = areaEntry.getAreapageInsId();
                        // Only the entry for the requested config is used. Entries for other
                        // content areas on the node are skipped.
                        if (confId != null && confId.equals(areaPageInsId)) {
                            //判断是否存在权限,为空，则没有显示权限
                            Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? Boolean.FALSE : areaEntry.getAreaDisplay();
                            // A hidden or unset area returns at once with just
                            // areadisplayitem=false. Field flags are then not needed.
                            if (!areadisplayitem) {
                                custPermMapNew.put("areadisplayitem", areadisplayitem);
                                return custPermMapNew;
                            }
                            List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                            if (fieldEntries != null) {
                                for (ContentFieldEntry fieldEntry : fieldEntries) {
                                    if (fieldEntry == null) {
                                        continue;
                                    }
                                    Boolean display = fieldEntry.getFieldDisplay();
                                    Boolean mustInput = fieldEntry.getFieldMustInput();
                                    Boolean fieldModify = fieldEntry.getFieldModify();
                                    // Each field gets its own map of three Boolean flags. A flag
                                    // the config left unset is stored as null.
                                    String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
                                    Map<String, Boolean> fieldMap = new HashMap<>(16);
                                    fieldMap.put("fielddisplayitem", display);
                                    fieldMap.put("fieldmustinputitem", mustInput);
                                    fieldMap.put("fieldmodifyitem", fieldModify);
                                    custPermMapNew.put(areaFieldNumber, fieldMap);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Empty when the node has no entry for confId.
        return custPermMapNew;
    }

    /***
     * @description 提取动态权限的区域字段id
     * @param confId 内容区域配置实例id
     * @param defNodeId  节点定义id
     * @param dynamicPermissions 动态权限控制信息
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> extrectAreaFieldIds(Long confId, long defNodeId, DynamicPermissionConfigVO dynamicPermissions) {
        // Walks the same path through the permission config as queryCustomAreaPerm, but only
        // collects the field ids of entries for confId.
        List<Long> areaFileIdList = new ArrayList<>(10);
        if (dynamicPermissions != null) {
            Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();
            if (contentAreaEntriesMap != null) {
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
                if (contentAreaEntries != null) {
                    for (ContentAreaEntry areaEntry : contentAreaEntries) {
                        if (areaEntry == null) {
                            continue;
                        }
                        //获取对应区域字段信息
                        Long areapageInsId = areaEntry.getAreapageInsId();
                        if (confId != null && confId.equals(areapageInsId)) {
                            List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
                            if (fieldEntries != null) {
                                for (ContentFieldEntry fieldEntry : fieldEntries) {
                                    if (fieldEntry == null) {
                                        continue;
                                    }
                                    areaFileIdList.add(fieldEntry.getAreaFieldId());
                                }
                            }
                        }
                    }
                }
            }
        }
        return areaFileIdList;
    }

    /***
     * @description 更新汇总区域评估记录
     * @param customAreaObj 评估记录
     * @return void
     */
    public void updateSumAreaRecord(DynamicObject customAreaObj) {
        SUM_AREA_RECORD_ENTITY.saveOne(customAreaObj);
    }

    public boolean isUpdateSoe() {
        // Default answer comes from IsUpdateSoeServiceImpl. A registered plugin for the named
        // extension point replaces it.
        final IsUpdateSoeServiceImpl isUpdateSoeService = new IsUpdateSoeServiceImpl();
        HRPluginProxy<IIsUpdateSoeService> proxy = HRPlugInProxyFactory.create(isUpdateSoeService, IIsUpdateSoeService.class,
                "kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService#isUpdateSoe", (PluginFilter)null);
        // callReplaceIfPresent returns the replacement's answers. Only the first one is used.
        List<Boolean> booleans = proxy.callReplaceIfPresent(service -> service.isUpdateSoe());
        if (booleans != null && booleans.size() > 0) {
            return booleans.get(0);
        }
        // Without a replacement the answer is true, so sum scores and adjustments are saved by
        // default.
        return true;
    }

    /***
     * @description 更新任务的区域实例评估记录
     * @param taskIds 任务id集合
     * @return void
     */
    public void updateEvalRecordEvaluation(List<Long> taskIds) {
        // 查区域实例评估记录
        QFilter taskFilter = new QFilter("flowrutask", "in", taskIds);
        // Recomputes area scores after imported system-scored indicators change. The steps are:
        // load the tasks' normal-area records, recompute their ssr, total each task over all
        // areas, clamp and level the totals, then save.
        DynamicObject[] updateEvalRecord = GEN_AREA_RECORD_ENTITY.query("flowrutask ,area, ssr, ssrec, actevalobj, entryentity.soe, " +
                "entryentity.adjustval, entryentity.indicator", new QFilter[]{taskFilter});
        // No normal-area records for these tasks means nothing to recompute.
        if (updateEvalRecord.length == 0) {
            return;
        }
        /**根据区域实例评估记录查询区域指标**/
        // 获取区域实例id集合
        List<Long> areaInsIds = Arrays.stream(updateEvalRecord).map(item -> item.getLong("area.id")).collect(Collectors.toList());
        // 构建区域实例id集合查询条件
        QFilter instanceId = new QFilter("id", "in", areaInsIds);
        // 构建评估模式为系统评估的查询条件
        QFilter evalModeFilter = instanceId.and(new QFilter("entryentity.evalmode", "=", EvalModeEnum.SYS_INPUT.getCode()));
        // 查询评估模式为系统评估的区域实例中的系统评估项
        DynamicObject[] genAreaIndicator = OBJ_GEN_AREA_INS_ENTITY_SERVICE.query("areaconf, areaactivity,scoresystem, entryentity.iecs," +
                "entryentity.weight, entryentity.evalmode", new QFilter[]{evalModeFilter});
        // 没有为系统评估的指标
        if (genAreaIndicator.length == 0) {
            // Only area instances that have SYS_INPUT entries come back, so areas without
            // system-scored indicators end the method here.
            return;
        }
        // 根据区域实例查找评估表单
        Map<Long, DynamicObject> areaAssessFormMap = queryAreaAssessFormMap(genAreaIndicator);
        /** 通用区域入账 **/
        Map<Long, BigDecimal> importAreaSsr = calculateGenSsr(updateEvalRecord, genAreaIndicator, areaAssessFormMap);
        // Totals are gathered for the first record's evaluation object only, so the task list is
        // expected to belong to one object.
        Long objId = updateEvalRecord[0].getLong("actevalobj");
        // 通用区域入账和加减分项
        Map<Long, BigDecimal> taskOseMap = queryGenNAddSubSsr(importAreaSsr, objId);
        // 查汇总区域实例
        DynamicObject[] updateSumAreaIn = OBJ_SUM_AREA_INS_ENTITY_SERVICE.query("ole,ose,actevalobj,activity, flowrutask", taskFilter.toArray());
        // 不存在汇总区域
        if (updateSumAreaIn.length == 0) {
            // Without sum-area instances there is nothing to clamp or level. Only the recomputed
            // area records are saved.
            GEN_AREA_RECORD_ENTITY.save(updateEvalRecord);
            return;
        }
        // 批量更新汇总区域分数
        calculateSumArea(updateSumAreaIn, taskOseMap, taskIds);
        // 保存通用区域的评估记录
        GEN_AREA_RECORD_ENTITY.save(updateEvalRecord);
        // 保存汇总区域
        if (isUpdateSoe()) {
            // Sum instances are saved only when isUpdateSoe allows it. The area records above are
            // saved in either case.
            OBJ_SUM_AREA_INS_ENTITY_SERVICE.save(updateSumAreaIn);
        }
    }

    /**
     * 根据导入指标调整评价对象分数
     *
     * @param taskIds 任务id
     */
    public void updateEvalRecordBatchAdjust(List<Long> taskIds) {
        // Adjustment only runs when isUpdateSoe allows it, the same switch that guards saving sum
        // scores.
        if (isUpdateSoe()) {
            ACT_EVAL_OBJ_ADJ_DOMAIN_SERVICE.adjActEvalObjScoreByImportInd(taskIds);
        }
    }

    /**
     * 根据指标细则表中的指标实例计算 IECS
     */
    private BigDecimal calculateIECS(Map<Long, DynamicObject> areaAssessFormMap, DynamicObject[] genAreaIndicator) {
        // Sums the system-scored (IECS) part of every area instance that takes part in the total.
        // WEIGHT forms use weighted values, converted through the score systems, and SUM forms add
        // raw values.
        BigDecimal ret = BigDecimal.ZERO;
        // 遍历所有的中间值区域
        for (DynamicObject genAreaIns : genAreaIndicator) {
            // 只要该区域参与总分计算，则算入总分
            if (genAreaIns.getBoolean("areaconf.ispartin")) {
                // 区域总分
                BigDecimal ssr = BigDecimal.ZERO;
                long areaId = genAreaIns.getLong("id");
                DynamicObject areaScoreSystem = genAreaIns.getDynamicObject("scoresystem");
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                DynamicObjectCollection areaInd = genAreaIns.getDynamicObjectCollection("entryentity");
                // The calc way comes from the form mapped to this area. A form missing from
                // areaAssessFormMap would throw here.
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                    // 加权平均法
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))){
                            // 指标权重
                            BigDecimal weight = ind.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            // 百分比
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            BigDecimal iesRes = ies.multiply(percent);
                            ssr = ssr.add(iesRes);
                        }
                    }
                    // Converts the weighted area sum from the area's score system to the form's.
                    // See scoreSystemExchangeNScale.
                    ssr = scoreSystemExchangeNScale(ssr, assessForm, areaScoreSystem);
                } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                    // Under SUM every indicator's IECS is added, whatever its evalmode.
                    for (DynamicObject ind : areaInd) {
                        BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                        ssr = ssr.add(ies);
                    }
                }
                // 直接累加得到
                ret = ret.add(ssr);
            }
        }
        return ret;
    }

    /**
     * 查询中间值区域和增减分区域分数总和
     */
    private Map<Long, BigDecimal> queryGenNAddSubSsr(Map<Long, BigDecimal> importAreaSsr, Long evalObjId) {
        // Result: task id mapped to the task's total over plus/minus and normal areas. Areas not
        // marked ispartin add nothing, and recomputed normal areas use the new value from
        // importAreaSsr.
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(16);
        QFilter actEvalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        // 增减分区域
        DynamicObject[] addSubRecord = OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE.query("flowrutask, area, ssr, ssrec", actEvalObjFilter.toArray());
        if (addSubRecord.length != 0) {
            Set<Long> areaIds = Arrays.stream(addSubRecord).map(item -> item.getLong("area.id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", areaIds);
            // 查询子区域配置
            DynamicObject[] addSubAreaInsConf = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.query("areaconf.ispartin", qFilter.toArray());
            // Area instance id to its config's ispartin flag. The query returns one row per
            // instance, so the ids do not repeat.
            Map<Long, Boolean> addSubIsPartIn = Arrays.stream(addSubAreaInsConf).collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2.getBoolean("areaconf.ispartin")));
            for (DynamicObject record : addSubRecord) {
                long area = record.getLong("area.id");
                long task = record.getLong("flowrutask");
                // 仅参与总分计算时才累加
                if (addSubIsPartIn.get(area)) {
                    BigDecimal ssr = (record.getBigDecimal("ssr") == null) ? BigDecimal.ZERO : record.getBigDecimal("ssr");
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(ssr));
                }
            }
        }
        // 中间值区域
        DynamicObject[] genRecord = GEN_AREA_RECORD_ENTITY.query("flowrutask, area, ssr, ssrec", actEvalObjFilter.toArray());
        if (genRecord.length != 0) {
            // 排除导入仅更新的区域id
            Set<Long> areaIds = Arrays.stream(genRecord).filter(item -> !importAreaSsr.containsKey(item.getLong("id"))).map(item -> item.getLong("area.id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", areaIds);
            // 查询子区域配置
            DynamicObject[] genAreaInsConf = OBJ_GEN_AREA_INS_ENTITY_SERVICE.query("areaconf.ispartin", qFilter.toArray());
            Map<Long, Boolean> genAreaIsPartIn = Arrays.stream(genAreaInsConf).collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2.getBoolean("areaconf.ispartin")));
            for (DynamicObject record : genRecord) {
                long area = record.getLong("area.id");
                long task = record.getLong("flowrutask");
                long areaRecordEntryId = record.getLong("id");
                // 区域对应的积分直接累计
                if (importAreaSsr.containsKey(areaRecordEntryId)) {
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(importAreaSsr.get(areaRecordEntryId)));
                } else if (genAreaIsPartIn.get(area)) {
                    // 仅参与总分计算时才累加
                    BigDecimal ssr = (record.getBigDecimal("ssr") == null) ? BigDecimal.ZERO : record.getBigDecimal("ssr");
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(ssr));
                }
            }
        }
        // Example: a task with a plus/minus ssr of 5 and a recomputed normal ssr of 84 totals 89.
        return ret;
    }

    /**
     * 计算被评价对象本期考核结果区域最终考核分、最终考核等级
     */
    private void calculateSumArea(DynamicObject[] sumAreaIns, Map<Long, BigDecimal> taskOseMap, List<Long> taskIds) {
        // 根据被评价对象获取对应的考核方案和考核制度
        // 考核活动id
        long activityId = sumAreaIns[0].getLong("activity");
        // 被评价对象id
        long actEvalObjId = sumAreaIns[0].getLong("actevalobj");
        // 考核活动
        DynamicObject assessActivity = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
                new QFilter("id", "=", activityId).toArray());
        // Clamps each task total into the range from getScoreRangeMap, computes a level for each
        // clamped score, then writes both onto the sum instances.
        DynamicObject assessForm = ASSESS_FORM_ENTITY.queryOne("scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore" +
                        ",sumperflevel ",
                new QFilter("id", "=", assessActivity.getLong("assessform.id")).toArray());
        // 将分数限定在分数范围之内
        Map<Long, BigDecimal> oseMap = getFormScoreInLimit(taskOseMap, assessForm, actEvalObjId);
        // 计算考核等级
        Map<Long, String> oleMap = calculateLevel(assessForm, oseMap);
        // 更新考核结果区域最终考核分，最终考核等级
        for (DynamicObject sumAreaIn : sumAreaIns) {
            long taskId = sumAreaIn.getLong("flowrutask.id");
            NodeRoleConfigBo roleConfig = ACT_EVAL_OBJ_OVERALL_DOMAIN_SERVICE.queryNodeRoleConfigByTask(taskId);
            // A level is written only when the task's role config allows grade computation. An
            // empty level leaves the existing ole in place.
            if (roleConfig.getIsgradecompute()) {
                String ole = oleMap.get(taskId);
                if (StringUtils.isNotEmpty(ole)) {
                    sumAreaIn.set("ole", ole);
                }
            }
            // ose is written for every instance, even when the role does not compute grades. A
            // task missing from taskOseMap gets null.
            sumAreaIn.set("ose", oseMap.get(taskId));
        }
    }

    /**
     * 计算得分对应等级
     */
    public Map<Long, String> calculateLevel(DynamicObject assessFormDy, Map<Long, BigDecimal> oseMap) {
        // 返回的等级信息
        Map<Long, String> ret = Maps.newHashMapWithExpectedSize(oseMap.size());
        // 没有等级基准项直接返回，不需要计算等级
        if (assessFormDy.getDynamicObject("scoresystem") == null || assessFormDy.getDynamicObject("sumperflevel") == null) {
            // Without both a score system and a sum performance level on the form, no level can be
            // derived, so the map stays empty.
            return ret;
        }
        // 绩效等级基准值与分数映射
        Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        // 根据绩效等级基准项id查询对应分数与等级信息
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumPerfLevelId);
        // The level definition holds one score mapping per score system. The one matching the
        // form's score system is used.
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // 绩效等级计分
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id")
                == scoreSystemId).findFirst().orElse(null);
        // No mapping for this score system means no levels. The empty map is returned after
        // logging.
        if (scoreMapDy == null) {
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
            return ret;
        }
        // levelscoremap code 20 marks the default-rule mapping, which this method does not handle.
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // 如果是按默认规则映射则不支持
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return ret;
        }
        // 按考核得分-绩效等级计分进行取值
        for (Map.Entry<Long, BigDecimal> soeEntry : oseMap.entrySet()) {
            // Each score is tested against every level band. When more than one band matches, the
            // last one in entry order is the result.
            BigDecimal ose = soeEntry.getValue();
            // 遍历每个等级计分项
            DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
            // Bands are read from scoresubentryentity, and the level's seq, as a string, is the
            // value stored.
            for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
                // 得分上限
                BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
                // 得分上限符号，10 小于，20 小于等于
                String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
                // 得分下限符号，10 大于，20 大于等于
                String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
                // 得分下限
                BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
                // A bound that is null or zero is treated as open and always passes. So a band can
                // never be limited at exactly zero.
                boolean maxCompare = true;
                if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                    if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                        maxCompare = maxScore.compareTo(ose) > 0;
                    } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                        maxCompare = maxScore.compareTo(ose) >= 0;
                    }
                }
                boolean minCompare = true;
                if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                    if (HRStringUtils.equals(scoreMinOperation, "10")) {
                        minCompare = ose.compareTo(minScore) > 0;
                    } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                        minCompare = ose.compareTo(minScore) >= 0;
                    }
                }
                // Example: score 85 and a band with min 80 (operation 20) and max 90 (operation
                // 10): 85 ≥ 80 and 85 < 90, so that band's seq is stored.
                if (maxCompare && minCompare){
                    // 满足当前得分等级则封装返回
                    ret.put(soeEntry.getKey(), scoreLevelMap.getString("seq"));
                }
            }
        }
        return ret;
    }

    /**
     * 将分数控制在分数范围的上下限之内
     */
    private Map<Long, BigDecimal> getFormScoreInLimit(Map<Long, BigDecimal> formScore, DynamicObject assessForm, Long actEvalObjId) {
        // Clamps each task's score into the range that getScoreRangeMap derives for the evaluation
        // object. assessFormId is read but not used in the clamp.
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(formScore.size());
        // 考核制度id
        Long assessFormId = assessForm.getLong("id");
        // The range is computed once per call, for the one object, and applied to every task's
        // score.
        Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // 对分数做边界值处理
        for (Map.Entry<Long, BigDecimal> formScoreEntry : formScore.entrySet()) {
            BigDecimal ose = formScoreEntry.getValue();
            // Example: range 0 to 110 turns 130 into 110 and −5 into 0, and leaves 87 as is.
            ose = ose.compareTo(minScore) > 0 ? ose : minScore;
            ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;
            ret.put(formScoreEntry.getKey(), ose);
        }
        return ret;
    }

    /**
     * 计算中间值区域积分
     *
     * @return key:评价对象区域id, value:积分
     */
    private Map<Long, BigDecimal> calculateGenSsr(DynamicObject[] updateEvalRecord, DynamicObject[] genAreaIndicator, Map<Long, DynamicObject> areaAssessFormMap) {
        // 将指标细则表中的指标实例按区域分类
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(genAreaIndicator.length);
        // Area instance id to instance. Ids come from a query by id, so they do not repeat.
        Map<Long, DynamicObject> idAreaIndMap = Arrays.stream(genAreaIndicator).collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2));
        // Loads every task once, so the loop can check each record's cross-evaluation flag without
        // another query per record.
        List<Long> taskIds = Arrays.stream(updateEvalRecord).map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        DynamicObject[] taskObjs = queryTaskInfos(taskIds);
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        for (DynamicObject areaRecord : updateEvalRecord) {
            // 当前区域id
            long areaId = areaRecord.getLong("area.id");
            // Only records whose area has SYS_INPUT indicators are recomputed. Other records keep
            // their ssr and are left out of the result.
            if (idAreaIndMap.containsKey(areaId)) {
                // 区域总分
                BigDecimal ssr = BigDecimal.ZERO;
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                DynamicObject areaIns = idAreaIndMap.get(areaId);
                DynamicObjectCollection areaInd = areaIns.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
                // WEIGHT: sums soe × weight% over the record's entries, then adds IECS × weight%
                // over the instance's SYS_INPUT indicators. Example: soe 80 at 60% plus IECS 90 at
                // 40% gives 48 + 36 = 84.
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                    for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                        // 指标权重
                        BigDecimal weight = indicator.getBigDecimal("weight");
                        BigDecimal hundred = new BigDecimal("100");
                        // 百分比
                        BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                        BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                        BigDecimal soeRes = soe.multiply(percent);
                        ssr = ssr.add(soeRes);
                    }
                    // 加权平均，还需再根据中间值区域的考核分值系统与考核制度分值系统匹配规则进行换算
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))){
                            // 指标权重
                            BigDecimal weight = ind.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            // 百分比
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            BigDecimal iesRes = ies.multiply(percent);
                            ssr = ssr.add(iesRes);
                        }
                    }
                    // Converts or rescales the combined sum to the form's score system and scale.
                    // See scoreSystemExchangeScale.
                    ssr = scoreSystemExchangeScale(ssr, assessForm, areaIns.getDynamicObject("scoresystem"));
                } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                    // SUM: adds every entry's soe, then every SYS_INPUT indicator's IECS, with no
                    // weighting and no scale conversion.
                    for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                        BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                        ssr = ssr.add(ies);
                    }
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))){
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            ssr = ssr.add(ies);
                        }

                    }
                }
                // 仅有参与总分计算的才有总分
                long areaRecordId = areaRecord.getLong("id");
                // Areas that do not take part in the total contribute zero, while the record still
                // gets its own ssr below.
                if (areaIns.getBoolean("areaconf.ispartin")) {
                    ret.put(areaRecordId, ssr);
                } else {
                    ret.put(areaRecordId, BigDecimal.ZERO);
                }
                // 交叉评价任务不更新区域积分
                Long taskId = areaRecord.getLong("flowrutask");
                // The task comes from the map built above. For a cross-evaluation task the stored
                // ssr is left unchanged, though its value still enters the result map.
                DynamicObject task = taskMap.get(taskId);
                Boolean isCrossEvaluate = task.getBoolean("iscrossevaluate");
                if (!isCrossEvaluate){
                    areaRecord.set("ssr", ssr);
                }
            }
        }
        return ret;
    }

    /**
     * 重算领域评价记录的SSR得分（加权或求和），忽略被排除的指标；得分有变化的记录会更新修改时间、修改人和SSR
     *
     * @param updateEvalRecord         领域评价记录
     * @param areaAssessFormMap        领域id对应的周期表单
     * @param excludeTaskIndicatorMap  任务id对应的不参与计算的指标id
     * @return 得分变化、需要更新的评价记录
     */
    private List<DynamicObject> calculateGenSsrForAdjust(DynamicObject[] updateEvalRecord,
                                                         Map<Long, DynamicObject> areaAssessFormMap, Map<Long, List<Long>> excludeTaskIndicatorMap) {
        // Returns only records whose recomputed ssr differs from the stored one. Each is stamped
        // with the current time and user.
        List<DynamicObject> updateSSREvalRecordList = new ArrayList<>(10);
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();

        List<Long> areaObjIDList = new ArrayList<>(10);
        // First pass: collect the evaluation objects of records whose form uses WEIGHT. Only those
        // need area config score systems.
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                long areaId = areaRecord.getLong("area.id");
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    // 评分方式：加权得分
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        long actevalobjID = areaRecord.getLong("actevalobj");
                        areaObjIDList.add(actevalobjID);
                        continue;
                    }
                }
            }
        }
        // Loads the area entries of those objects. For normal areas this gives the area instance
        // to config pairs used below.
        QFilter qFilter = new QFilter("id", "in", areaObjIDList);
        DynamicObject[] actEvalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE
                .queryOriginalArray("id,areaentry.areains,areaentry.areaconf,areaentry.areareg.id", new QFilter[]{qFilter});
        // Object id, then area instance id, then area config id. This lets a record find the
        // config of its own area.
        Map<Long, Map<Long, Long>> actEvalObjAreaMap = new HashMap<>(16);
        List<Long> genConfigIdList = new ArrayList<>(10);
        if (actEvalObjs != null) {
            for (DynamicObject actEvalObj : actEvalObjs) {
                if (actEvalObj != null) {
                    long id = actEvalObj.getLong("id");
                    long regId = actEvalObj.getLong("areaentry.areareg.id");
                    long confId = actEvalObj.getLong("areaentry.areaconf");
                    long insId = actEvalObj.getLong("areaentry.areains");

                    // 常模
                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() == regId) {
                        // Only normal indicator areas are mapped. Their configs are the only ones
                        // whose score systems are loaded.
                        Map<Long, Long> insConfMap = actEvalObjAreaMap.get(id) == null ? new HashMap<>(16)
                                : actEvalObjAreaMap.get(id);
                        insConfMap.put(insId, confId);
                        actEvalObjAreaMap.put(id, insConfMap);

                        genConfigIdList.add(confId);
                    }
                }
            }
        }
        // 常模配置量表对应
        Map<Long, DynamicObject> configScoreSystemMap = new HashMap<>(16);
        // Config id to score system, holding the id and max score needed for conversion.
        if (genConfigIdList != null && !genConfigIdList.isEmpty()) {
            QFilter filter = new QFilter("id", "in", genConfigIdList);
            DynamicObject[] normalConfigs = NORMAL_CONFIG_ENTITY_SERVICE
                    .query("id,scoresystem.id,scoresystem.maxscore", new QFilter[]{filter});
            if (normalConfigs != null) {
                for (DynamicObject normalConfig : normalConfigs) {
                    if (normalConfig != null) {
                        long id = normalConfig.getLong("id");
                        DynamicObject scoreSystem = normalConfig.getDynamicObject("scoresystem");
                        configScoreSystemMap.put(id, scoreSystem);
                    }
                }
            }
        }
        // Second pass: recompute each record's ssr, skipping the indicators listed for the entry's
        // own task.
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                BigDecimal oldSSR = areaRecord.getBigDecimal("ssr");
                long areaId = areaRecord.getLong("area.id");
                BigDecimal ssr = BigDecimal.ZERO;
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
                    // 评分方式：加权得分
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                            BigDecimal weight = indicator.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            // Excluded indicators add nothing, which gives the ssr without the
                            // indicators being reassigned.
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            // 指标加权重
                            BigDecimal percent = weight.divide(hundred, 10/* scale */, RoundingMode.HALF_UP);
                            // 指标SOE得分
                            BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            BigDecimal soeRes = soe.multiply(percent);
                            ssr = ssr.add(soeRes);
                        }
                        // The area's score system comes from its normal config. Missing data
                        // leaves it null, and scoreSystemExchangeScale then uses the form's own
                        // max score.
                        DynamicObject areaScoreSys = null;
                        long actevalobjID = areaRecord.getLong("actevalobj");
                        Map<Long, Long> insConfMap = actEvalObjAreaMap.get(actevalobjID);
                        if (insConfMap != null) {
                            Long configID = insConfMap.get(areaId);
                            areaScoreSys = configScoreSystemMap.get(configID);
                        }
                        ssr = scoreSystemExchangeScale(ssr, assessForm, areaScoreSys);
                        // 评分方式：求和
                    } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // SUM: plain total of soe over entries that are not excluded.
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            ssr = ssr.add(ies);
                        }
                    }
                    // Rounded to the form's accuracy and rounding type before comparing. Example:
                    // 84.123 at accuracy 2 with half-up rounding becomes 84.12.
                    Tuple<Integer, Integer> scale = getScale(assessForm);
                    if (ssr != null) {
                        ssr = ssr.setScale(scale.item1/* numAccuracy */, scale.item2/* scaleType */);
                    }
                    // 若求和后等于旧值，非修改，跳过
                    BigDecimal compareOldSsr = oldSSR;
                    // A null old or new ssr counts as zero. Records whose ssr is unchanged are
                    // skipped and are not saved again.
                    if (compareOldSsr == null) {
                        compareOldSsr = BigDecimal.ZERO;
                    }
                    BigDecimal compareNewSsr = ssr;
                    if (compareNewSsr == null) {
                        compareNewSsr = BigDecimal.ZERO;
                    }
                    if (compareOldSsr == null || compareOldSsr.compareTo(compareNewSsr) == 0) {
                        continue;
                    }
                    // Changed records are stamped with one timestamp and the current user, then
                    // collected for saving.
                    areaRecord.set("modifytime", date);
                    areaRecord.set("modifier", currUserId);
                    areaRecord.set("ssr", ssr);
                    updateSSREvalRecordList.add(areaRecord);
                }
            }
        }
        return updateSSREvalRecordList;
    }

    private boolean isExculudeCalSsr(Map<Long, List<Long>> excludeTaskIndicatorMap,
                                     DynamicObject indEvalRecord) {
        // The exclusion list is looked up by the entry's own task id, indflowrutask, not by the
        // record's task.
        long indFlowruTaskID = indEvalRecord.getLong("indflowrutask");
        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");

        if (excludeTaskIndicatorMap != null) {
            List<Long> exculudeInds = excludeTaskIndicatorMap.get(indFlowruTaskID);
            if (indicator != null) {
                long indId = indicator.getLong("id");
                if (exculudeInds != null) {
                    if (exculudeInds.contains(indId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Converts a weighted sum into the form's score system. When consistentwitharea is "1" and the
     * systems differ, it scales by the ratio of their max scores. When the flag is not "1", it
     * only rounds.
     */
    private BigDecimal scoreSystemExchangeNScale(BigDecimal ssr, DynamicObject assessForm,
                                                 DynamicObject areaScoreSystem) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        Tuple<Integer, Integer> scale = getScale(assessForm);
        // With the flag "1" and the same score system on both sides, the value is returned
        // unrounded.
        if (HRStringUtils.equals("1", assessForm.getString("consistentwitharea"))) {
            if (scoreSystem.getLong("id") != areaScoreSystem.getLong("id")) {
                BigDecimal areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
                BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
                // Example: 4 on a 5-point area scale, with a form max of 100, gives 4 × 100 ÷ 5 =
                // 80, at the form's accuracy.
                ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale.item1/* numAccuracy */,
                        scale.item2/* scaleType */);
            }
        } else {
            ssr = ssr.setScale(scale.item1/* numAccuracy */, scale.item2/* scaleType */);
        }
        return ssr;
    }

    /**
     * Returns false, meaning conversion is needed, only when consistentwitharea is "0" and the
     * area's score system differs from the form's.
     */
    private boolean isConsistentWithArea(DynamicObject assessForm, long areaScoreSystemId) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        long formScoreSystemId = scoreSystem.getLong("id");
        // 是否与领域一致
        String consistentWithArea = assessForm.getString("consistentwitharea");
        // Any other flag value, or the same score system, counts as consistent.
        if ("0".equals(consistentWithArea) && areaScoreSystemId != formScoreSystemId) {
            return false;
        }
        return true;
    }

    /**
     * Used by the recompute paths. It converts by the max-score ratio when isConsistentWithArea
     * says so, and otherwise only rounds.
     */
    private BigDecimal scoreSystemExchangeScale(BigDecimal ssr, DynamicObject assessForm,
                                                DynamicObject areaScoreSystem) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        Tuple<Integer, Integer> scale = getScale(assessForm);
        // A null area score system gives id 0. When the flag is "0" this counts as different, and
        // the form's max is then used on both sides, so the ratio is 1.
        long areaScoreSysId = 0;
        if (areaScoreSystem != null) {
            areaScoreSysId = areaScoreSystem.getLong("id");
        }
        if (!isConsistentWithArea(assessForm, areaScoreSysId)) {
            BigDecimal areaMaxScore = scoreSystem.getBigDecimal("maxscore");
            if (areaScoreSystem != null) {
                areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
            }
            BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
            // Example: 8 on a 10-point area scale, with a form max of 5, gives 8 × 5 ÷ 10 = 4,
            // rounded to the form's accuracy.
            ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale.item1/* numAccuracy */,
                    scale.item2/* scaleType */);
        } else {
            ssr = ssr.setScale(scale.item1/* numAccuracy */, scale.item2/* scaleType */);
        }
        return ssr;
    }

    /**
     * Returns (accuracy, rounding mode) for BigDecimal.setScale. The mode comes from the form's
     * scaletype through ScalaTypeEnum.
     */
    private Tuple<Integer, Integer> getScale(DynamicObject assessForm) {
        String scaleTypeStr = assessForm.getString("scaletype");
        String numAccuracy = assessForm.getString("numaccuracy");
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        // An empty accuracy falls back to 2 decimal places.
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }
        int scale = Integer.parseInt(numAccuracy);
        return Tuple.create(scale, scaleType);
    }

    /**
     * 按领域实例所属活动查询对应的周期表单
     *
     * @param areaIns 领域实例
     * @return Map<领域实例id, 周期表单>
     */
    private Map<Long, DynamicObject> queryAreaAssessFormMap(DynamicObject[] areaIns) {
        // Area instance id mapped to the assessment form of its activity, going through activity
        // to form in two batched queries.
        Map<Long, DynamicObject> ret = Maps.newHashMapWithExpectedSize(areaIns.length);
        Map<Long, Long> insActivityMap = Arrays.stream(areaIns)
                .collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2.getLong("areaactivity")));
        Set<Long> activityIds = Arrays.stream(areaIns)
                .map(item -> item.getLong("areaactivity"))
                .collect(Collectors.toSet());
        // One query for all activities, then one for all forms. The loop only joins the results in
        // memory.
        DynamicObject[] activity = ASSESS_ACTIVITY_ENTITY_SERVICE
                .query("assessform", new QFilter("id", "in", activityIds).toArray());
        Map<Long, Long> actFormMap = Arrays.stream(activity)
                .collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2.getLong("assessform.id")));
        Set<Long> assessFormIds = Arrays.stream(activity)
                .map(item -> item.getLong("assessform.id"))
                .collect(Collectors.toSet());
        DynamicObject[] assessForm = ASSESS_FORM_ENTITY.query(
                "scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                new QFilter("id", "in", assessFormIds).toArray());
        Map<Long, DynamicObject> idAssessFormMap = Arrays.stream(assessForm)
                .collect(Collectors.toMap(item -> item.getLong("id"), item2 -> item2));

        // An instance whose activity or form is not found maps to null.
        for (Map.Entry<Long, Long> entry : insActivityMap.entrySet()) {
            ret.put(entry.getKey(), idAssessFormMap.get(actFormMap.get(entry.getValue())));
        }
        return ret;
    }

    /**
     * 按任务和领域配置查询自定义领域评价记录
     */
    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId, Long confId) {
        // Loads the custom record of one task under one config, with the edit flag and modify
        // time.
        QFilter objCustFilter = new QFilter("flowrutask", "=", taskId);
        objCustFilter.and(new QFilter("areaconf", "=", confId));
        return CUSTOM_AREA_RECORD_ENTITY.queryOne(
                "id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10,iscanedit,modifytime",
                new QFilter[]{objCustFilter});
    }

    /**
     * 查询评价对象的评价调整记录
     *
     * @param objId 评价对象id
     * @return 评价调整记录
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long objId) {
        // Loads every adjustment record of the object, whatever the task status. Callers filter by
        // the selected flowrutask.taskstatus.
        QFilter objFilter = new QFilter("actevalobj", "=", objId);

        return EVAL_ADJUSTMENT_ENTITY.query(
                "flowrunode, flowrurole, flowrutask.handler, flowrutask.taskstatus, batcs, atcs, batcl, atcl, ins",
                new QFilter[]{objFilter});
    }

    /**
     * 查询已处理的评价调整
     *
     * @param actEvalObjId 评价对象id
     * @return 评价调整记录
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        // Only adjustments from processed tasks, newest first, so element 0 is the latest finished
        // adjustment.
        QFilter adjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        adjFilter.and(new QFilter("flowrutask.taskstatus", "=",
                FlowRuTaskStatusEnum.PROCESSED.getCode()));
        return EVAL_ADJUSTMENT_ENTITY.queryOriginalArray(
                "atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus", new QFilter[]{adjFilter},
                "modifytime desc");
    }

    /**
     * 查询已处理的汇总记录
     *
     * @param actEvalObjId 评价对象id
     * @return 汇总记录
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        // Processed sum records of the object, newest first, with the node's cross flag for
        // display filtering.
        QFilter sumRecordFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=",
                FlowRuTaskStatusEnum.PROCESSED.getCode());
        return OBJ_SUM_AREA_RECORD_ENTITY_SERVICE
                .query("actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
                        new QFilter[]{sumRecordFilter, taskStatus}, "modifytime desc");
    }

    /**
     * Follows task to activity to assessment form, and loads only the form's score-limit, scale
     * and level columns.
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryOne("activity", new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform",
                new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        return ASSESS_FORM_ENTITY_SERVICE.queryOne(
                "allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scaletype, numaccuracy, sumconf, sumperflevel ",
                new QFilter[]{assessFormFilter});
    }

    /**
     * Ordered by node index descending, so the latest node's tasks come first.
     * queryBatchProcessPermSettingScope relies on this set of columns.
     */
    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        QFilter taskFilter = new QFilter("id", "in", taskIdList);

        return FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray(
                "id, activity,flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, "
                        + "flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.name,flowrurole.id,  taskstatus, handler.id, handler.picturefield, handler.name,flowrurole.turnoversort",
                new QFilter[]{taskFilter}, "flowrunode.index desc");

    }

    /**
     * Same item building as queryPerfLevelByRule, but from a level id. Id 0 gives an empty list.
     */
    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        if (perfLevelId == 0) {
            return comboItems;
        }
        DynamicObject perfLevelDy = PERF_LEVEL_ENTITY.queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;

    }

    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {

        return FLOW_RUN_SUP_DOMAIN_SERVICE.getRuProcInstance(evalflowinsId);
    }

    /**
     * Node result records of the object, keyed by process and node, with the sont value.
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        QFilter activityFilter = new QFilter("actevalobj", "=", actEvalObjId);
        return OBJ_NODE_RES_ENTITY_SERVICE
                .queryOriginalArray("flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[]{activityFilter});
    }

    /**
     * Returns the adjustment record written by one task, or null.
     */
    public DynamicObject queryAdjRecordByTask(Long taskId) {
        QFilter adjFilter = new QFilter("flowrutask.id", "=", taskId);
        return EVAL_ADJUSTMENT_ENTITY.queryOne("atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                new QFilter[]{adjFilter});
    }

    /**
     * For each task, finds the step before it in two senses (finish and score) and collects the
     * indicator records from those steps. Only the task's own indicators are kept, and everything
     * is merged into one result object.
     */
    public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskMap, AreaRegEnum areaRegEnum) {
        IndicatorEvalRecordBo indicatorEvalRecordBo = new IndicatorEvalRecordBo();
        // 根据当前task集合，获取上游跨流程的Task
        // 1、先根据提交集合中的非跨流程的上一任务task
        Map<Long, List<Long>> taskMapTmp = null;
        for (Entry<Long, List<Long>> taskEntry : taskMap.entrySet()) {

            // Each task is looked up alone, so one task's previous step never affects another's.
            taskMapTmp = new HashMap<>(16);// 将当前的任务id和它所属的指标id放到新集合中
            // 组装出对应进入的上一个执行任务
            Long taskId = taskEntry.getKey();
            List<Long> indIdList = taskEntry.getValue();
            taskMapTmp.put(taskId, indIdList);

            // The same lookup runs twice. The boolean flag selects the finish-source step (false)
            // or the score-source step (true).
            FlowPreTaskResultBo flowPreTaskResultBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getPreTask(taskMapTmp, false);
            FlowPreTaskResultBo flowPreTaskScoreResultBo = FLOW_RUN_SUP_DOMAIN_SERVICE.getPreTask(taskMapTmp, true);

            // 根据上一个执行任务信息，获取对应跨流程的所有指标完成评价记录
            Map<Long, DynamicObject> finishIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskResultBo, areaRegEnum);
            // Keeps only the records of indicators assigned to this task. The earlier step may
            // have covered more indicators.
            finishIndicatorMap = finishIndicatorMap.entrySet().stream().filter(entry -> indIdList.contains(entry.getKey()))//过滤出同一指标的不同任务节点
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            Map<Long, DynamicObject> scoreIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskScoreResultBo, areaRegEnum);
            scoreIndicatorMap = scoreIndicatorMap.entrySet().stream().filter(entry -> indIdList.contains(entry.getKey()))//过滤出同一指标的不同任务节点
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // Results for all tasks are merged by indicator id. A later task's record replaces an
            // earlier task's record for the same indicator.
            Map<Long, DynamicObject> finishEvalRecordMap = indicatorEvalRecordBo.getFinishEvalRecordMap();//先判空在putAll
            if (finishEvalRecordMap == null) {
                finishEvalRecordMap = finishIndicatorMap;
            } else {
                finishEvalRecordMap.putAll(finishIndicatorMap);
            }
            indicatorEvalRecordBo.setFinishEvalRecordMap(finishEvalRecordMap);

            Map<Long, DynamicObject> scoreEvalRecordMap = indicatorEvalRecordBo.getScoreEvalRecordMap();
            if (scoreEvalRecordMap == null) {
                scoreEvalRecordMap = scoreIndicatorMap;
            } else {
                scoreEvalRecordMap.putAll(scoreIndicatorMap);
            }
            indicatorEvalRecordBo.setScoreEvalRecordMap(scoreEvalRecordMap);

        }

        return indicatorEvalRecordBo;
    }

    /**
     * Turns a previous-task lookup into indicator records. A null result or null cross flag gives
     * an empty map.
     */
    private Map<Long, DynamicObject> getIndicatorEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo, AreaRegEnum areaRegEnum) {
        // 8、没有，组织返回
        if (flowPreTaskResultBo == null) {
            return new HashMap<>(16);
        }

        // vi、上一个执行任务不存在，没有跨流程，则返回
        Boolean cross = flowPreTaskResultBo.getCross();
        // When the lookup crossed processes, the records come from getIndEvalRecordMap through its
        // indicator-to-task map. No single previous task id applies.
        if (cross == null) {
            return new HashMap<>(16);
        } else if (cross) {  //跨流程
            // v、跨流程，直接根据流程返回任务、任务相关的指标的评价记录

            Map<Long, DynamicObject> finishIndicatorEvalRecord = getIndEvalRecordMap(flowPreTaskResultBo, areaRegEnum);
            return finishIndicatorEvalRecord;
        }

        // vii、上一个执行任务存在
        Long preTaskId = flowPreTaskResultBo.getPreTask();
        // Within the same flow, all indicator records of the single previous task are returned.
        if (preTaskId != null) {// 根据上一执行任务id,查询对应指标评价记录
            Map<Long, DynamicObject> finishIndicatorEvalRecord = queryIndicatorEvalRecord(preTaskId, areaRegEnum);
            return finishIndicatorEvalRecord;
        }


        return new HashMap<>(16);
    }

    // 获取在其他流程下对应的指标完成和指标评分的map，用来判断指标完成和指标计分是否通过了
    private Map<Long, DynamicObject> getIndEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo, AreaRegEnum areaRegEnum) {
        // Inverts indicator-to-task into task-to-indicators, so each source task is queried once
        // for all its indicators.
        Map<Long, Long> indicatorTaskMap = flowPreTaskResultBo.getIndicatorTaskMap();
        Map<Long, List<Long>> taskIndicatorMap = new HashMap<>(16);
        Map<Long, DynamicObject> finishIndicatorEvalRecord = new HashMap<>(16);
        if (indicatorTaskMap != null) {
            for (Iterator<Entry<Long, Long>> iterator = indicatorTaskMap.entrySet().iterator(); iterator.hasNext(); ) {
                Entry<Long, Long> entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                Long indicatorId = entry.getKey();
                Long taskId = entry.getValue();
                if (taskId != null) {
                    // Indicators pointing at the same task are grouped. Example: {10→7, 11→7,
                    // 12→8} becomes {7→[10, 11], 8→[12]}.
                    List<Long> indicatorIds = taskIndicatorMap.get(taskId) == null ? new ArrayList<>(10) : taskIndicatorMap.get(taskId);//如果是相同的节点任务就要放在同一个集合中
                    indicatorIds.add(indicatorId);
                    taskIndicatorMap.put(taskId, indicatorIds);
                }
            }

            // 根据任务和多个指标ID,查询对应指标评价记录
            if (taskIndicatorMap != null) {
                for (Iterator<Entry<Long, List<Long>>> entryIterator = taskIndicatorMap.entrySet().iterator(); entryIterator.hasNext(); ) {
                    Entry<Long, List<Long>> next = entryIterator.next();
                    if (next == null) {
                        continue;
                    }
                    Long taskId = next.getKey();
                    List<Long> indicatorIDs = next.getValue();
                    if (taskId != null && indicatorIDs != null) {
                        // Records from different tasks are merged by indicator id. The ids do not
                        // repeat because each indicator maps to one task.
                        Map<Long, DynamicObject> indicatorEvalRecord = queryIndicatorEvalRecord(taskId, indicatorIDs, areaRegEnum);
                        finishIndicatorEvalRecord.putAll(indicatorEvalRecord);
                    }
                }
            }

        }

        return finishIndicatorEvalRecord;
    }

    /* 自定义区域 */

    /**
     * 保存/更新自定义面板的数据
     *
     * @param custObj 自定义面板数据
     */
    public void saveUpdateCustomArea(DynamicObject custObj) {
        // Upserts the custom panel record for one task and config. A new record gets a generated
        // id and all context fields. An existing one only gets the ten custom values and the
        // modify stamps.
        Long flowrutaskId = custObj.getLong("flowrutask");//节点任务
        Long confId = custObj.getLong("areaconf");  //自定义面板
        // 查询条件
        QFilter custFilter = new QFilter("flowrutask", "=", flowrutaskId);//根据节点任务实例id获取数据
        custFilter.and(new QFilter("areaconf", "=", confId));//根据区域配置的自定义面板id获取数据

        Long userId = UserServiceHelper.getCurrentUserId();
        // 查询自定义数据行
        DynamicObject customArea = CUSTOM_AREA_RECORD_ENTITY.queryOne("customfield1, customfield2, customfield3, customfield4, customfield5,"
                        + " customfield6, customfield7, customfield8, customfield9, customfield10,"
                        + "flowruproc, flowrunode, flowrurole, flowrutask, assessyear, assessperiod, activity, perforg,"
                        + " actevalobj, areaconf, creator, createtime, modifier, modifytime",
                new QFilter[]{custFilter});

        // The record is matched by task and area config, so each task keeps one record per custom
        // panel.
        if (HRObjectUtils.isEmpty(customArea)) {  //不存在则新增
            //设置新增card属性
            Long areainsId = DBServiceHelper.genLongIds("epa_objcustomareains", 1)[0];
            DynamicObject customAreaObj = CUSTOM_AREA_RECORD_ENTITY.generateEmptyDynamicObject();
            customAreaObj.set("id", areainsId);

            customAreaObj.set("customfield1", custObj.getString("customfield1"));
            customAreaObj.set("customfield2", custObj.getString("customfield2"));
            customAreaObj.set("customfield3", custObj.getString("customfield3"));
            customAreaObj.set("customfield4", custObj.getDynamicObjectCollection("customfield4"));
            customAreaObj.set("customfield5", custObj.getString("customfield5"));
            customAreaObj.set("customfield6", custObj.getString("customfield6"));
            customAreaObj.set("customfield7", custObj.getString("customfield7"));
            customAreaObj.set("customfield8", custObj.getString("customfield8"));
            customAreaObj.set("customfield9", custObj.getDynamicObjectCollection("customfield9"));
            customAreaObj.set("customfield10", custObj.getDynamicObjectCollection("customfield10"));
            customAreaObj.set("flowruproc", custObj.getLong("flowruproc"));
            customAreaObj.set("flowrunode", custObj.getLong("flowrunode"));
            customAreaObj.set("flowrurole", custObj.getLong("flowrurole"));
            customAreaObj.set("flowrutask", custObj.getLong("flowrutask"));
            customAreaObj.set("assessyear", custObj.getLong("assessyear"));
            customAreaObj.set("assessperiod", custObj.getString("assessperiod"));
            customAreaObj.set("activity", custObj.getLong("activity"));
            customAreaObj.set("perforg", custObj.getLong("perforg"));
            customAreaObj.set("actevalobj", custObj.getLong("actevalobj"));
            customAreaObj.set("areaconf", custObj.getLong("areaconf"));
            customAreaObj.set("creator", userId);
            customAreaObj.set("createtime", new Date());
            customAreaObj.set("modifier", userId);
            customAreaObj.set("modifytime", new Date());

            CUSTOM_AREA_RECORD_ENTITY.saveOne(customAreaObj);
        } else {
            // On update the flow, activity and object links of the existing record are kept. Only
            // the user-editable fields and the modifier change.
            customArea.set("customfield1", custObj.getString("customfield1"));
            customArea.set("customfield2", custObj.getString("customfield2"));
            customArea.set("customfield3", custObj.getString("customfield3"));
            customArea.set("customfield4", custObj.getDynamicObjectCollection("customfield4"));
            customArea.set("customfield5", custObj.getString("customfield5"));
            customArea.set("customfield6", custObj.getString("customfield6"));
            customArea.set("customfield7", custObj.getString("customfield7"));
            customArea.set("customfield8", custObj.getString("customfield8"));
            customArea.set("customfield9", custObj.getDynamicObjectCollection("customfield9"));
            customArea.set("customfield10", custObj.getDynamicObjectCollection("customfield10"));

            customArea.set("modifier", userId);
            customArea.set("modifytime", new Date());

            // updateOne writes the changed record. The insert branch uses saveOne.
            CUSTOM_AREA_RECORD_ENTITY.updateOne(customArea);
        }

    }

    /**
     * Plain rows for several tasks at once, with task status, ose, ole and activity for summary
     * views.
     */
    public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds) {
        QFilter taskIdsFilter = new QFilter("flowrutask", "in", taskIds);
        return SUM_AREA_RECORD_ENTITY.queryOriginalArray("flowrutask.id,flowrutask.taskstatus,ose,ole,activity",
                new QFilter[]{taskIdsFilter});
    }

	/**
	 * Returns the maxscore and minscore that bound an object's final score. How they are built
	 * depends on the form's evasumlimit, and both start from zero.
	 */
	public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {

		Map<String, BigDecimal> scoreRangeMap = new HashMap<>(16);
		BigDecimal maxScore  = BigDecimal.ZERO;
		BigDecimal minScore = BigDecimal.ZERO;

		//查询评估对象
		QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);

		// Loads the object's area entries. For the limit modes that use them, they tell which area
		// instances count toward the maximum.
		DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
				"activity, areaentry.areareg, areaentry.areains, areaentry.areaconf",
				new QFilter[]{actEvalObjFilter});

		//查询考核活动
		Long activityId = actEvalObj.getLong("activity.id");

		QFilter activityFilter = new QFilter("id", "=", activityId);

		DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform", new QFilter[]{activityFilter});

		//查询考核表单
		Long assessFormId = activityObj.getLong("assessform.id");

		QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
		DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOne(
				"scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel",
				new QFilter[]{assessFormFilter});

		//参与评估方式
		String evalWayStr = assessForm.getString("evalway");
		EvalWayEnum.getEvalWay(evalWayStr);

		//指标评分方式
		String scoreCalcWayStr = assessForm.getString("scorecalcway");
		// The calc way decides below whether an area's maximum is its fixed area score (SUM) or a
		// share of the score system maximum (WEIGHT).
		ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);

		//评价得分取值
		Long scoreSystemId = assessForm.getLong("scoresystem.id");
		// The score system gives maxSysScore for weighted areas and the base minscore. A missing
		// system leaves both at zero.
		DynamicObject scoreSystemDy = SCORE_SYSTEM_ENTITY.queryOne(scoreSystemId);
		BigDecimal maxSysScore = BigDecimal.ZERO;
		if (scoreSystemDy != null) {
			maxSysScore = null == scoreSystemDy.getBigDecimal("maxscore") ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore");
			minScore = null == scoreSystemDy.getBigDecimal("minscore") ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore");
		}

		//评分总分限制
		String evasumlimitStr = assessForm.getString("evasumlimit");
		// An empty evasumlimit runs no branch. maxscore then stays zero and minscore stays the
		// score system minimum.
		if (HRStringUtils.isNotEmpty(evasumlimitStr)) {
			EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);

			switch (evaSumLimit) {

				case NOT_LIMIT:

					// In this branch the range is built from every participating normal area and
					// every participating plus/minus area.
					DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
					//考核指标配置id
					List<Long> genAreaConfIdList;
					//考核指标实例id
					List<Long> genAreaInsIdList;
					//加减分项配置id
					List<Long> addSubAreaConfIdList;
					//加减分项实例id
					List<Long> addSubAreaInsIdList;

					genAreaConfIdList = new ArrayList<>(10);
					genAreaInsIdList = new ArrayList<>(10);
					addSubAreaConfIdList = new ArrayList<>(10);
					addSubAreaInsIdList = new ArrayList<>(10);
					// Splits the entries by area kind into normal and plus/minus config ids. Other
					// area kinds do not affect the range.
					for (DynamicObject area : areaEntry) {
						Long areaRegId = area.getLong("areareg.id");
						Long areaConfId = area.getLong("areaconf");
						if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
							genAreaConfIdList.add(areaConfId);
						} else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
							addSubAreaConfIdList.add(areaConfId);
						}
					}

					//查询考核指标配置
					QFilter genAreaConfFilter = new QFilter("id", "in", genAreaConfIdList);

					// A normal area counts only when its config both allows evaluation and takes
					// part in the total.
					DynamicObject[] genAreaConfObjs = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalArray("id, isalloweval, ispartin, areascore, weight",
							new QFilter[]{genAreaConfFilter});

					//过滤出允许评分且参与评分的配置
					List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(
							obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin")
					).map(obj -> obj.getLong("id")).collect(Collectors.toList());

					// Instance ids are taken from the object's own entries whose config passed the
					// filter.
					if (null != partinGenAreaConfIdList && !partinGenAreaConfIdList.isEmpty()) {
						//获取参与评分的配置对应的考核指标实例id
						genAreaInsIdList = areaEntry.stream().filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf")))
								.map(obj -> obj.getLong("areains")).collect(Collectors.toList());

						//查询指标实例
						QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
						DynamicObject[] genAreaInsObjs = OBJ_GEN_AREA_INS_ENTITY_SERVICE.queryOriginalArray("areaweight, areascore",
								new QFilter[]{genAreaFilter});

						for (DynamicObject genAreaInsObj : genAreaInsObjs) {
							//单个指标的最大分值
							BigDecimal areaScore;

							// SUM adds each area's fixed score. WEIGHT adds maxSysScore × weight%.
							// Example: score max 100 with two areas at 60% and 40% gives a
							// maxscore of 100.
							if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
								//获取该指标实例的分值
								areaScore = genAreaInsObj.getBigDecimal("areascore");
								//将该指标的最大分值,累加上
								maxScore = maxScore.add(areaScore);
							} else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
								//计算：权重值*满分；累计之和
								BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
								// The weight is a percent divided to scale 10 before multiplying,
								// the same convention as the score calculations.
								weight = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
								areaScore = maxSysScore.multiply(weight);
								maxScore = maxScore.add(areaScore);
							}
						}
					}

					//加减分项
					QFilter addSubAreaConfFilter = new QFilter("id", "in", addSubAreaConfIdList);
					// Plus/minus configs only need ispartin, since their limits are on the
					// instance.
					DynamicObject[] addSubAreaConfObjs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryOriginalArray("id, ispartin",
							new QFilter[]{addSubAreaConfFilter});

					if (null != addSubAreaConfObjs && addSubAreaConfObjs.length > 0) {
						//过滤出参与评分的配置
						List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream()
								.filter(obj -> obj.getBoolean("ispartin"))
								.map(obj -> obj.getLong("id"))
								.collect(Collectors.toList());

						if (null != partinASAreaConfIdList && !partinASAreaConfIdList.isEmpty()) {
							addSubAreaInsIdList = areaEntry.stream().filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf")))
									.map(obj -> obj.getLong("areains")).collect(Collectors.toList());

							QFilter addSubAreaFilter = new QFilter("id", "in", addSubAreaInsIdList);
							//查询实例
							DynamicObject[] addSubAreaInsObjs = OBJ_ADD_SUB_AREA_INS_ENTITY_SERVICE.queryOriginalArray(
									"minareascore, maxareascore, ispartin", new QFilter[]{addSubAreaFilter});

							// Each participating plus/minus instance widens both ends. Example:
							// max 10 and min −5 take a 0–100 range to −5 to 110, when the system
							// minimum is 0.
							for (DynamicObject addSubAreaIns : addSubAreaInsObjs) {
								BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
								maxScore = maxScore.add(maxAreaScore);
								BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
								minScore = minScore.add(minAreaScore);
							}
						}
					}


					break;

				case SUM_LIMIT:

					// In this branch only normal areas shape the maximum. Plus/minus areas do not
					// change either bound, and minscore stays the score system minimum.
					DynamicObjectCollection areaEntry2 = actEvalObj.getDynamicObjectCollection("areaentry");

					//考核指标配置id
					List<Long> genAreaConfIdList2 = new ArrayList<>(10);
					//考核指标实例id
					List<Long> genAreaInsIdList2;

					for (DynamicObject area : areaEntry2) {
						Long areaRegId = area.getLong("areareg.id");
						Long areaConfId = area.getLong("areaconf");
						if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
							genAreaConfIdList2.add(areaConfId);
						}
					}

					//查询考核指标配置
					QFilter genAreaConfFilter2 = new QFilter("id", "in", genAreaConfIdList2);

					DynamicObject[] genAreaConfObjs2 = NORMAL_CONFIG_ENTITY_SERVICE.queryOriginalArray("id, isalloweval, ispartin, areascore, weight",
							new QFilter[]{genAreaConfFilter2});


					//过滤出允许评分且参与评分的配置
					List<Long> partinGAConfIdList = Arrays.asList(genAreaConfObjs2).stream().filter(
							obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin")
					).map(obj -> obj.getLong("id")).collect(Collectors.toList());

					if (partinGAConfIdList != null && !partinGAConfIdList.isEmpty()) {
						//存在参与评分的配置
						genAreaInsIdList2 = areaEntry2.stream().filter(obj -> partinGAConfIdList.contains(obj.getLong("areaconf")))
								.map(obj -> obj.getLong("areains")).collect(Collectors.toList());

						//查询指标实例
						QFilter genAreaFilter2 = new QFilter("id", "in", genAreaInsIdList2);
						DynamicObject[] genAreaInsObjs2 = OBJ_GEN_AREA_INS_ENTITY_SERVICE.queryOriginalArray("areaweight, areascore",
								new QFilter[]{genAreaFilter2});
						for (DynamicObject genAreaInsObj : genAreaInsObjs2) {
							//单个指标的最大分值
							BigDecimal areaScore;

							if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
								//获取该指标实例的分值
								areaScore = genAreaInsObj.getBigDecimal("areascore");
								//将该指标的最大分值,累加上
								maxScore = maxScore.add(areaScore);
							} else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
								//计算：权重值*满分；累计之和
								BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
								weight = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
								areaScore = maxSysScore.multiply(weight);
								maxScore = maxScore.add(areaScore);
							}
						}
					}

					break;

				// Fixed bounds taken straight from the form. An empty bound becomes zero.
				case APPOINT_SUM_LIMIT:

					//指定分数范围
					maxScore = null == assessForm.getBigDecimal("limitmaxscore") ? BigDecimal.ZERO : assessForm.getBigDecimal("limitmaxscore");
					minScore = null == assessForm.getBigDecimal("limitminscore") ? BigDecimal.ZERO : assessForm.getBigDecimal("limitminscore");
					break;

				// Any other limit mode leaves both bounds as set above.
				default:
					break;
			}
		}

		// Always puts both keys, so getFormScoreInLimit can read them without null checks.
		scoreRangeMap.put("maxscore", maxScore);
		scoreRangeMap.put("minscore", minScore);

		return scoreRangeMap;
	}

	/**
	 * 查询评估对象考核指标分录空间
	 * @param actEvalObjId 评估对象ID
	 * @return 指标空间Map数据，key：空间注册ID，value：指标（空间）实例ID
	 */
	private Map<Long, List<Long>> queryEvalObjAreaEntry2Map(Long actEvalObjId){
		// Area registration id mapped to the object's area instance ids of that kind. Each
		// returned row is one area entry of the object.
		DynamicObject[] actObjAreaEntryArr=null;
		QFilter filter = new QFilter("id", "=", actEvalObjId);
		actObjAreaEntryArr = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOriginalArray("id,areaentry.areareg.id,areaentry.areains",
				new QFilter[]{filter});

		Map<Long,List<Long>> listMap=new HashMap<>(16);
		if (actObjAreaEntryArr!=null) {

			for (DynamicObject actObjAreaEntry : actObjAreaEntryArr) {
				if (actObjAreaEntry!=null){
					long areaRegId = actObjAreaEntry.getLong("areaentry.areareg.id");
					long areaIns = actObjAreaEntry.getLong("areaentry.areains");
					// Instances of the same kind are gathered into one list. Example: two normal
					// areas 5 and 6 give {normalPk→[5, 6]}.
					List<Long> areaInsList = listMap.get(areaRegId)==null?new ArrayList<>(10):listMap.get(areaRegId);
					areaInsList.add(areaIns);
					listMap.put(areaRegId, areaInsList);
				}
			}
		}

		return listMap;
	}

	/**
	 * Guards genEvalRecordForJump's arguments. A null throws KDBizException naming the parameter.
	 */
	private void judgeObjNotNull(Object obj, String paramName) {
		if (obj == null) {
			String msg = String.format("%s param can not be null", paramName);
			throw new KDBizException(msg);
		}
	}

	/**
	 * Copies the current task's sum records onto the jumped-to task. Flow links and timestamps
	 * come from taskEvalBo, and the other fields come from SYNC_FIELDS.
	 */
	private void genNewSumAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
		if (taskAreaRecordMap == null) {
			return;
		}
		OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
		List<DynamicObject> saveDyList = new ArrayList<>(10);

		// Missing sum records for the source task, or an empty array, mean nothing is written and
		// the target's records are left alone.
		DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.SUM_AREA_PK);

		if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjectArray) {
				if(dynamicObject == null){
					continue;
				}
				// A fresh object, not a clone, so only the listed fields carry over and the new
				// record gets its own primary key on save.
				DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
				newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
				newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
				newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
				newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
				Date date = new Date();
				newDynamicObj.set("createtime", date);
				newDynamicObj.set("modifytime", date);
				for (String field : SYNC_FIELDS) {
					newDynamicObj.set(field, dynamicObject.get(field));
				}
				saveDyList.add(newDynamicObj);

			}
		}

		if (!saveDyList.isEmpty()) {
			DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
			DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

			// All existing sum records of the target task are deleted before the save, so repeated
			// jumps leave one set of records.
			QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
			entityService.deleteByFilter(new QFilter[]{filter});
			entityService.save(saveDyListArray);

		}
	}

	/**
	 * Copies the current task's custom records onto the jumped-to task. Values are taken from the
	 * previous non-cross role's record for the same config, when one exists.
	 */
	private void genNewCustomAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
		if (taskAreaRecordMap == null) {
			return;
		}
		OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
		List<DynamicObject> saveDyList = new ArrayList<>(10);

		DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.CUSTOM_AREA_PK);

		if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjectArray) {
				if(dynamicObject == null){
					continue;
				}
				DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
				newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
				newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
				newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
				newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
				Date date = new Date();
				newDynamicObj.set("createtime", date);
				newDynamicObj.set("modifytime", date);
				for (String field : CUSTOM_SYNC_FIELDS) {
					newDynamicObj.set(field, dynamicObject.get(field));
				}

				// Looked up per source record, so each record repeats the same previous-role
				// query.
				Long preRoleTaskId = this.queryPreRoleOfNoCrossLastTask(taskEvalBo.getTaskId());

				if(preRoleTaskId!=null) {
					long confId = dynamicObject.getLong("areaconf");

					// The previous role's record is found by config, so each custom panel takes
					// values from its own earlier record.
					DynamicObject indicatorDy = this.queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);

					if (!ObjectUtils.isEmpty(indicatorDy)) {
						// Plain custom values are copied as they are.
						for(int i = 0; i <CUSTOM_LANG_FIELDS.length;i++){
							final String fieldKey = CUSTOM_LANG_FIELDS[i];
							newDynamicObj.set(fieldKey, indicatorDy.get(fieldKey));
						}

						// Attachment fields get a new multi-basedata collection owned by the new
						// record. Each element is copied into a new object of its own type, so the
						// two records share no rows.
						for(int i = 0; i <CUSTOM_ATTACH_FIELDS.length;i++){
							final String fieldKey = CUSTOM_ATTACH_FIELDS[i];
							DynamicObjectCollection attachColl = indicatorDy.getDynamicObjectCollection(fieldKey);
							DynamicObjectType objectType = attachColl.getDynamicObjectType();
							MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, newDynamicObj);
							if(attachColl!=null){
								for(DynamicObject attach:attachColl){
									if(attach == null){
										continue;
									}
									DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
									DynamicObjectUtils.copy(attach,copedDy);
									collection.add(copedDy);
								}
							}
							// An empty source collection leaves the field unset on the new record.
							if(collection.size()>0) {
								newDynamicObj.set(fieldKey, collection);
							}
						}
					}
				}

				saveDyList.add(newDynamicObj);

			}
		}

		if (!saveDyList.isEmpty()) {
			DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
			DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

			// Old custom records of the target task are deleted only for the configs being
			// rewritten. Other panels' records stay.
			List<Long> areaInsIdList = new ArrayList<>(10);
			for (DynamicObject dynamicObject : saveDyListArray){
				long areaId = dynamicObject.getLong("areaconf");
				areaInsIdList.add(areaId);
			}

			if(areaInsIdList.size()>0){
				QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
				filter.and(new QFilter("areaconf", "in", areaInsIdList));
				entityService.deleteByFilter(new QFilter[]{filter});
			}
			entityService.save(saveDyListArray);

		}
	}

    /**
     * 根据流程步骤生成新的附加分区评估记录
     */
    private void genNewAttachAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        // Copies the current task's attach-area records onto the jumped-to task, with new entries.
        // Entry finish date and custom field come from the previous non-cross role's records,
        // matched by indicator.
        if (taskAreaRecordMap == null) {
            return;
        }
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.ATTACH_AREA_PK);

        // 1. 生成新记录
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        // Entries are rebuilt from the source, not cloned. Each new entry is stamped with the
        // target task's flow ids and the same timestamp as its header.
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.ATTACH_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    // 1.1 先初始化主字段
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    // 1.2 复制基础数据字段
                    for (String field : ATTACH_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }

                    // 1.3 复制分录字段
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        // The entry collection is created against the new header, so the new
                        // entries belong to it when saved.
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            // 分录的主字段
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);
                            // 分录基础数据
                            for (String syncEntryField : ATTACH_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }
                            newEntryDy.getLong("indicator.id");
                            newEntryColl.add(newEntryDy);
                        }
                        // 获取上一步骤对应的指标评估结果记录对象（不跨节点）
                        Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(), AreaRegEnum.ATTACH_AREA);
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("customfield", finishRecord.get("customfield"));
                                }
                            }
                        }
                        // A header with no source entries is still saved, but without an entry
                        // collection.
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }
                    saveDyList.add(newDynamicObj);
                }
            }
        }

        // 2. 保存新记录
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // 先删除原有系统配置的区域数据
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 根据流程步骤生成新的加减分区评估记录
     */
    private void genNewAddSubAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        // Same copy pattern as genNewAttachAreaRecord, for plus/minus areas. It also stamps node
        // and role weights, and carries realfinishdate, qualityres and finishdesc from the
        // previous non-cross role.
        if (taskAreaRecordMap == null) {
            return;
        }
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);

        // 1. 生成新记录
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    // 1.1 先初始化主字段
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // 节点和角色的权重直接保存到实体上
                    newDynamicObj.set("nodeweight",  taskEvalBo.getNodeWeight());
                    // The weights are stored on the record itself, so later score calculations do
                    // not need to look them up from the flow.
                    newDynamicObj.set("roleweight",  taskEvalBo.getRoleWeight());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    // 1.2 复制基础数据字段
                    for (String field : ADDSUB_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }

                    // 1.3 复制分录字段
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            // 分录的主字段
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);
                            // 分录基础数据
                            for (String syncEntryField : ADDSUB_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }
                            newEntryDy.getLong("indicator.id");
                            newEntryColl.add(newEntryDy);
                        }
                        // 获取上一步骤对应的指标评估结果记录对象
                        Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(), AreaRegEnum.PLUS_MINUS_AREA);
                        // Only finish fields are carried over from the previous step. soe and
                        // evaldesc come from the source entry through ADDSUB_SYNC_ENTRYFIELDS.
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                    newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }
                    saveDyList.add(newDynamicObj);
                }
            }
        }

        // 2. 保存新记录
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // 先删除原有系统配置的区域数据
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 根据流程步骤生成新的常规指标区评估记录
     */
    private void genNewGenAreaRecordObject(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        // Copies the current task's normal-area records onto the jumped-to task. Finish results
        // and custom fields come from the previous step, or, when that step is a cross node, from
        // the cross lookup.
        if (taskAreaRecordMap == null) {
            return;
        }
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);

        // 1. 生成新记录
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        if (dynamicObjectArray != null) {
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    // 1.1 先初始化主字段
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId()); // 本步骤流程任务
                    // flowruproc is not set here. It is copied from the source record through
                    // GEN_FIELDS.
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // 节点和角色的权重直接保存到实体上
                    newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight() );
                    newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight() );

                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    // 1.2 复制基础数据字段
                    for (String field : GEN_FIELDS) {
                        // Copies header fields, including ssr, ssrec and the area bounds, from the
                        // source, so the new step starts with the old area score.
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }

                    // 1.3 复制分录字段
                    // 用于存取需要同步的指标
                    List<Long> indicatorIdList = new ArrayList<>(10);
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            // 分录的主字段
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());  //分录本步骤流程任务
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());

                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);
                            // 分录基础数据
                            for (String syncEntryField : GEN_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }
                            // Collects the entry's indicator ids. The cross lookup below needs
                            // them to know which indicators to fetch.
                            long aLong = newEntryDy.getLong("indicator.id");
                            indicatorIdList.add(aLong);
                            newEntryColl.add(newEntryDy);
                        }
                        // 获取上一步骤对应的指标评估结果记录对象
                        // 校验上一步是否跨节点，有跨节点则按上一步骤节点的数据同步，若无则取上一步骤的数据同步
                        boolean crossNodeOfPreRule = isCrossNodeOfPreRole(taskEvalBo.getTaskId());
                        // Starts empty, so a cross lookup that yields no result object leaves
                        // every entry without carried-over values.
                        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
                        // Not cross: take the previous role's last task records, the
                        // non-cross-excluding variant.
                        if (!crossNodeOfPreRule) {
                            indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTask(taskEvalBo.getTaskId(), AreaRegEnum.NORM_INDCTR_AREA);
                        } else {
                            // Cross: one task-to-indicators entry for the target task, using the
                            // finish-source records from queryPreTaskCrossEvalRecord.
                            Map<Long, List<Long>> taskMap = new HashMap<>(16);
                            taskMap.put(taskEvalBo.getTaskId(),indicatorIdList);
                            IndicatorEvalRecordBo evalRecordBo = queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.NORM_INDCTR_AREA);
                            if (evalRecordBo != null) {
                                indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                            }
                        }

                        // Entries whose indicator has no earlier record keep only what
                        // GEN_SYNC_ENTRYFIELDS copied.
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                    newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                    // 同步自定义字段
                                    newEntryObj.set("customfiled1", finishRecord.get("customfiled1"));
                                    newEntryObj.set("customfiled2", finishRecord.get("customfiled2"));
                                    newEntryObj.set("customfiled3", finishRecord.get("customfiled3"));
                                    newEntryObj.set("customfiled4", finishRecord.get("customfiled4"));
                                    newEntryObj.set("customfiled5", finishRecord.get("customfiled5"));

                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }
                    saveDyList.add(newDynamicObj);
                }
            }
        }

        // 2. 保存新记录
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);
            // 先删除原有系统配置的区域数据
            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add(areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }
            entityService.save(saveDyListArray);
        }
    }

    /**
     * 控制系统配置区域在跳转时生成草稿记录
     *
     * @param taskId 当前所在的任务ID
     * @param actEvalObjId 被评估对象Id
     * @param jumpTaskIds 跳转到的任务（步骤）
     * @return 是否生成成功
     */
    @SuppressWarnings("Duplicates")
    public boolean genEvalRecordForJump(Long taskId, Long actEvalObjId, List<Long> jumpTaskIds) {
        // Copies the current task's area records onto each task the flow jumps to. Copying follows
        // node types. It returns false on failure, after rolling back.
        boolean isSuccess = true;
        judgeObjNotNull(taskId,"taskId");
        judgeObjNotNull(actEvalObjId,"actEvalObjId");
        judgeObjNotNull(jumpTaskIds,"jumpTaskIds");

        // Joins or opens a transaction. Every delete and save done by the genNew... helpers
        // commits or rolls back together.
        TXHandle txHandle = TX.required();
        // Loads flow info for the current task and all jump targets in one query, keyed by task
        // id.
        Map<Long, RuTaskEvalBo> taskEvalBoMap = getLongRuTaskEvalBoMap(taskId, jumpTaskIds);
        try {
            RuTaskEvalBo ruTaskEvalBo = taskEvalBoMap.get(taskId);
            // Without flow info for the current task there is nothing to copy from. Returning
            // inside try still closes the handle in finally.
            if (ruTaskEvalBo == null) {
                LOG.error("taskId:{}, ruTaskEvalBo is null", taskId);
                return false;
            }
            // The current task's node type decides which area records are loaded and which copies
            // are allowed.
            Long nodeTypeId = ruTaskEvalBo.getFlowNodedefNodeTypeId();
            // 查询当前任务草稿关联的区域记录集合（可能有多个）
            Map<Long, DynamicObject[]> taskAreaRecordMap = getAreaEvalRecord(taskId, actEvalObjId, nodeTypeId);

            for (Long jumpTaskId : jumpTaskIds) {
                // 为下一步的任务添加评估草稿区域评估记录
                if (jumpTaskId == null) {
                    continue;
                }
                // Jump targets that are null or not found are skipped, and the other targets are
                // still processed.
                RuTaskEvalBo taskEvalBo = taskEvalBoMap.get(jumpTaskId);
                if (taskEvalBo == null) {
                    continue;
                }
                Long nodeDefNodeTypeId = taskEvalBo.getFlowNodedefNodeTypeId();
                // Evaluation to evaluation copies all five area kinds. Evaluation to batch
                // evaluation copies only the sum record. A batch-evaluation source copies only the
                // sum record to any target.
                if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
                    // 分析需要复制的节点类型
                    if (NodeTypeEnum.EVALUATION.getValue().equals(nodeDefNodeTypeId)) {
                        //对应的下一步也是一般步骤，可以复制分数分录
                        // 1. 复制常规指标
                        genNewGenAreaRecordObject(taskAreaRecordMap, taskEvalBo);
                        // 2. 复制加减分
                        genNewAddSubAreaRecord(taskAreaRecordMap, taskEvalBo);
                        // 3. 复制附加分区
                        genNewAttachAreaRecord(taskAreaRecordMap, taskEvalBo);
                        // 4. 复制自定义区域
                        genNewCustomAreaRecord(taskAreaRecordMap, taskEvalBo);
                        // 5. 复制分数分区
                        genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
                    } else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeDefNodeTypeId)) {
                        //对应的下一步是批量评估步骤，只能复制分数分区。
                        genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
                    }
                } else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)) {
                    // 对应节点是批量评估，只能复制对应的分数分区
                    genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
                }
            }
        } catch (Exception ee) {
            // Any failure is logged, the transaction is marked for rollback, and false is returned
            // instead of rethrowing.
            LOG.error("jump eval task fail:", ee);
            txHandle.markRollback();
            isSuccess  = false;
        } finally {
            // Always closes the handle, which commits unless rollback was marked.
            txHandle.close();
        }
        return isSuccess;
    }

    /**
     * 查询评估对象评估各区域的实例 map<区域主键id，区域实例>
     *
     * @param taskId        流程运行任务ID
     * @param actEvalObjId  考核活动评估对象id
     * @param nodeTypeId    节点类型id
     * @return 查询评估对象评估各区域的实例
     */
    private Map<Long, DynamicObject[]> getAreaEvalRecord(Long taskId, Long actEvalObjId, Long nodeTypeId) {
        // Result: area pk mapped to the task's records of that area. Evaluation nodes load normal,
        // plus/minus, attach, sum and custom records. Batch evaluation nodes load only sum
        // records.
        Map<Long, DynamicObject[]> taskAreaRecordMap = new HashMap<>(16);
        if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {
            // 评估节点
            Map<Long, List<Long>> areaEntryMap = queryEvalObjAreaEntry2Map(actEvalObjId);
            // Only the object's own area instances are queried, so records for areas the object no
            // longer has are not copied.
            if (areaEntryMap != null) {
                Iterator<Map.Entry<Long, List<Long>>> entryIterator = areaEntryMap.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<Long, List<Long>> next = entryIterator.next();
                    if (next != null) {
                        Long areaReg = next.getKey();
                        // Only the three indicator area kinds are loaded here. Sum and custom
                        // records are loaded separately below.
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaReg)
                                || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaReg)
                                || AssessRuleConstants.ATTACH_AREA_PK.equals(areaReg)) {
                            List<Long> areaInsList = next.getValue();
                            if (areaInsList != null && !areaInsList.isEmpty()) {
                                OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(areaReg);
                                QFilter filter = new QFilter("flowrutask", "=", taskId);
                                filter.and(new QFilter("area", "in", areaInsList));
                                // Full objects, not plain rows, so the helpers can read entry
                                // collections and references.
                                DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
                                taskAreaRecordMap.put(areaReg, dynamicObjectArray);
                            }
                        }
                    }
                }
            }
            //获取汇总记录数据
            OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
            taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);
            //获取自定义区域记录数据
            DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOriginalOne("id,activity.id", actEvalObjId);
            // Goes from object to activity to form, because custom area configs are listed on the
            // form, not on the object.
            long activityId = actEvalObj.getLong("activity.id");
            QFilter activityFilter = new QFilter("id", "=", activityId);
            DynamicObject activityObj = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOne("assessform", new QFilter[]{activityFilter});
            long assessFormId = activityObj.getLong("assessform.id");
            DynamicObject assessFormDy = queryExecuteAssessForm(assessFormId);
            // Collects the form's custom area configs, so only custom records belonging to current
            // configs are copied.
            DynamicObjectCollection areaConfEntry = assessFormDy.getDynamicObjectCollection("areaconfentry");
            List<Long> configIdList = new ArrayList<>(10);
            for (DynamicObject areaDy : areaConfEntry) {
                Long areaRegId = areaDy.getLong("areareg.id");
                if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {
                    configIdList.add(areaDy.getLong("areaconf"));
                }
            }
            // A form without custom areas leaves no custom key in the map, and
            // genNewCustomAreaRecord then writes nothing.
            if (!configIdList.isEmpty()) {
                //获取自定义记录数据
                entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
                QFilter customFilter = new QFilter("flowrutask", "=", taskId);
                customFilter.and(new QFilter("areaconf", "in", configIdList));
                DynamicObject[] customDyArr = entityService.loadDynamicObjectArray(new QFilter[]{customFilter});
                taskAreaRecordMap.put(AssessRuleConstants.CUSTOM_AREA_PK, customDyArr);
            }
        } else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)) {
            //获取汇总记录数据
            OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});
            taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);
        }
        return taskAreaRecordMap;
    }

    /**
     * 获取流程计划任务信息
     *
     * @param taskId          任务主键id
     * @param jumpTaskIds     任务结束时跳转的任务对象
     * @return 流程计划任务信息
     */
    private Map<Long, RuTaskEvalBo> getLongRuTaskEvalBoMap(Long taskId, List<Long> jumpTaskIds) {
        // Builds a RuTaskEvalBo for the current task and every jump target. Each holds flow ids,
        // node type and weights. Tasks the query does not find are absent from the map.
        List<Long> taskIdList = new ArrayList<>(10);
        taskIdList.add(taskId);
        taskIdList.addAll(jumpTaskIds);
        String selectFields = "id," +
                "flowruproc.id," +
                "flowrunode.id,"  +
                "flowrurole.id," +
                "flowrunode.flownodedef.nodetype,"  +
                "flowrunode.nodeweight," +
                "flowrurole.roleweight";
        QFilter filter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDynamicArr = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray(selectFields, new QFilter[]{filter});
        Map<Long, RuTaskEvalBo> taskEvalBoMap = new HashMap<>(16);
        if (taskDynamicArr != null) {
            for (DynamicObject taskDy : taskDynamicArr) {
                if (taskDy != null) {
                    long taskID = taskDy.getLong("id");
                    RuTaskEvalBo ruTaskEvalBo = new RuTaskEvalBo();
                    ruTaskEvalBo.setTaskId(taskID);
                    ruTaskEvalBo.setFlowruProcId(taskDy.getLong("flowruproc.id"));
                    ruTaskEvalBo.setFlowruNodeId(taskDy.getLong("flowrunode.id"));
                    ruTaskEvalBo.setFlowruroleId(taskDy.getLong("flowrurole.id"));
                    // The node type comes from the node's definition. genEvalRecordForJump
                    // compares it with the NodeTypeEnum values.
                    ruTaskEvalBo.setFlowNodedefNodeTypeId(taskDy.getLong("flowrunode.flownodedef.nodetype"));
                    ruTaskEvalBo.setNodeWeight(taskDy.getBigDecimal("flowrunode.nodeweight"));
                    ruTaskEvalBo.setRoleWeight(taskDy.getBigDecimal("flowrurole.roleweight"));
                    taskEvalBoMap.put(taskID, ruTaskEvalBo);
                }
            }
        }
        return taskEvalBoMap;
    }

    /**
     * 根据区域和任务id，指标id获取指标评估记录
     *
     * @param areaReg  评估区域
     * @param taskId 流程运行任务ID
     * @param indIdList  指标id
     * @return 查询指标评估记录
     */
    public Map<Long, DynamicObject> queryIndEvalRecordByTaskIds(AreaRegEnum areaReg, List<Long> taskId, List<Long> indIdList) {
        // Records of several tasks merged by indicator id. When two tasks both scored an
        // indicator, only the later record in the result is kept.
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
        taskFilter.and(new QFilter("indicator", "in", indIdList));
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 查询评估记录
     *
     * @param areaReg          评估区域
     * @param areaId           评估区域id
     * @param taskIndicatorMap 流程运行任务ID+对应指标id
     * @return 评估记录
     */
    public Map<Long, List<Long>> queryEvalRecord(AreaRegEnum areaReg, Long areaId, Map<Long, List<Long>> taskIndicatorMap) {
        // Result: task id mapped to the indicators that already have a record in the given area.
        // Used to tell which assigned indicators each task has started.
        Map<Long, List<Long>> taskIndRecordMap = new HashMap<>(16);
        if (taskIndicatorMap != null) {
            OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
            Iterator<Map.Entry<Long, List<Long>>> iterator = taskIndicatorMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<Long>> entry = iterator.next();
                if (entry == null) {
                    continue;
                }
                Long taskId = entry.getKey();
                List<Long> indicators = entry.getValue();
                if (taskId != null && indicators != null && !indicators.isEmpty()) {
                    // One query per task. Tasks with no indicators, or a null id, are skipped.
                    QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
                    taskFilter.and(new QFilter("indicator", "in", indicators));
                    taskFilter.and(new QFilter("area", "=", areaId));
                    DynamicObject[] valRecords = indRecordEntity.queryOriginalArray("id,flowrutask.id,indicator", new QFilter[]{taskFilter});
                    if (valRecords != null) {
                        for (DynamicObject record : valRecords) {
                            if (record != null) {
                                long taskIdTmp = record.getLong("flowrutask.id");
                                long indicatorIdTmp = record.getLong("indicator");
                                // Indicators are gathered per task as returned. Example: {7→[10,
                                // 11]} when task 7 has records for indicators 10 and 11.
                                List<Long> indList = taskIndRecordMap.get(taskIdTmp) == null ? new ArrayList<>(10) : taskIndRecordMap.get(taskIdTmp);
                                indList.add(indicatorIdTmp);
                                taskIndRecordMap.put(taskIdTmp, indList);
                            }
                        }
                    }
                }
            }
        }
        return taskIndRecordMap;
    }

    /**
     * 根据区域和任务id，指标id获取指标评估记录
     *
     * @param areaReg  评估区域
     * @param taskId 流程运行任务ID
     * @param indIdList  指标id
     * @return 查询指标评估记录
     */
    public Map<Long, DynamicObject> queryIndEvalRecordByTaskId(AreaRegEnum areaReg, Long taskId, List<Long> indIdList) {
        // Like queryIndEvalRecordByTaskIds, but for one task, and loads only score, finish, custom
        // and evaluation text columns.
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        taskFilter.and(new QFilter("indicator", "in", indIdList));
        DynamicObject[] indRecordDys = indRecordEntity.query("soe,realfinishdate,qualityres,finishdesc,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5,evaldesc,indicator", new QFilter[]{taskFilter});
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 提交任务
     *
     * @param taskId          提交的任务主键id
     * @param mergeTaskIds    流程合并任务
     * @return 是否提交成功
     */
    public Map<String, Object> submitEvalTask(String taskId, List<Long> mergeTaskIds) {
        // Submits a task together with its merged tasks. The result holds submitSuccess (false if
        // any task failed) and successTaskIds.
        boolean submitSuccess = true;
        List<Long> successTaskIds = new ArrayList<>(10);
        List<Long> taskIds = new ArrayList<>(10);
        if (!HRStringUtils.isBlank(taskId)) {
            taskIds.add(Long.parseLong(taskId));
        }
        if (mergeTaskIds != null) {
            taskIds.addAll(mergeTaskIds);
        }
        // Checks every task first. Any blocking state throws before anything is submitted.
        checkEvalTaskAndProcStatus(taskIds);
        // Duplicate ids are removed, so a task listed both as main and as merged is submitted
        // once.
        Map<Long, Boolean> resultMap = FLOW_RU_PROC_DOMAIN_SERVICE.submitTask(taskIds.stream().distinct().collect(Collectors.toList()));
        if (resultMap != null) {
            Iterator<Map.Entry<Long, Boolean>> iterator = resultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Boolean> next = iterator.next();
                if (next == null) {
                    continue;
                }
                Long taskIdTemp = next.getKey();
                // A null engine result counts as a failure. It clears submitSuccess and is left
                // out of successTaskIds.
                Boolean success = next.getValue() == null ? Boolean.FALSE : next.getValue();
                if (success != null && success) {
                    successTaskIds.add(taskIdTemp);
                }
                if (success != null && !success) {
                    submitSuccess = false;
                }
            }
        }
        Map<String, Object> map = new HashMap<>(16);
        map.put("submitSuccess", submitSuccess);
        map.put("successTaskIds", successTaskIds);
        return map;
    }

    /**
     * 更新普通指标评估记录是否可编辑状态
     *
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        updateIndRecordCanEditByTask(AreaRegEnum.NORM_INDCTR_AREA, taskIds, isCanEdit);
    }

    /**
     * 更新加减分指标评估记录是否可编辑状态
     *
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        updateIndRecordCanEditByTask(AreaRegEnum.PLUS_MINUS_AREA, taskIds, isCanEdit);
    }

    /**
     * 更新附加指标评估记录是否可编辑状态
     *
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        updateIndRecordCanEditByTask(AreaRegEnum.ATTACH_AREA, taskIds, isCanEdit);
    }

    /**
     * 更新自定义评估记录是否可编辑状态
     *
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        // Sets iscanedit on every custom record of the given tasks. A null or empty task list
        // returns at once.
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("flowrutask", "in", taskIds);
        DynamicObject[] dynamicObjects = CUSTOM_AREA_RECORD_ENTITY.query("id,iscanedit", new QFilter[]{filter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject != null) {
                    dynamicObject.set("iscanedit", isCanEdit);
                }
            }
            CUSTOM_AREA_RECORD_ENTITY.update(dynamicObjects);
        }
    }

    /**
     * 更新评估记录是否可编辑状态
     * @param areaReg 评估区域
     * @param taskIds 任务id集合
     * @param isCanEdit 是否可编辑
     */
    public void updateIndRecordCanEditByTask(AreaRegEnum areaReg, List<Long> taskIds, boolean isCanEdit) {
        // Sets iscanedit on all indicator records of the tasks in one area kind. An unmapped area
        // kind or empty task list does nothing.
        if (taskIds == null || taskIds.isEmpty()) {
            return;
        }
        OpmcEntityService opmcEntityService = IND_RECORD_ENTITY_MAP.get(areaReg);
        if (opmcEntityService == null) {
            return;
        }
        QFilter filter = new QFilter("flowrutask", "in", taskIds);
        DynamicObject[] dynamicObjects = opmcEntityService.query("id,iscanedit", new QFilter[]{filter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject != null) {
                    dynamicObject.set("iscanedit", isCanEdit);
                }
            }
            opmcEntityService.update(dynamicObjects);
        }
    }

    /**
     * 更新普通指标评估记录是否可编辑状态
     *
     * @param paramList 提交参数列表
     */
    public void updateGenIndRecordCanEditByTask(List<Map<String, Object>> paramList) {
        // Reopens records for editing after a submit rolls back. Whole evaluations without an
        // indicator list reopen every area. Otherwise only the listed normal and plus/minus
        // indicators are reopened.
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        // 全面评估任务id列表
        List<Long> wholeTaskIdList = new ArrayList<>(10);
        // 交叉评估的任务对应指标
        Map<Long, List<Long>> updateTaskIndicatorMap = new HashMap<>(16);
        for (Map<String, Object> map : paramList) {
            if (map == null) {
                continue;
            }
            Long taskId = (Long) map.get("taskId");
            if (taskId == null) {
                continue;
            }
            String type = (String) map.get("type");
            // A whole evaluation that carries indicator ids is treated like cross evaluation and
            // only reopens those indicators.
            if (EvalTypeEnum.WHOLE.getCode().equals(type)) {
                List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");
                // A whole evaluation without indicators reopens the task's records in all four
                // area kinds.
                if (indicatorIds == null || indicatorIds.isEmpty()) {
                    wholeTaskIdList.add(taskId);
                } else {
                    List<Long> oldIndList = updateTaskIndicatorMap.get(taskId) == null ? new ArrayList<>(10) : updateTaskIndicatorMap.get(taskId);
                    oldIndList.addAll(indicatorIds);
                    updateTaskIndicatorMap.put(taskId, oldIndList);
                }
            } else if (EvalTypeEnum.CROSS.getCode().equals(type)) {
                // A cross evaluation without indicators reopens nothing.
                List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");
                if (indicatorIds != null && !indicatorIds.isEmpty()) {
                    List<Long> oldIndList = updateTaskIndicatorMap.get(taskId) == null ? new ArrayList<>(10) : updateTaskIndicatorMap.get(taskId);
                    oldIndList.addAll(indicatorIds);
                    updateTaskIndicatorMap.put(taskId, oldIndList);
                }
            }
        }
        // Whole-task ids are always set editable (true). The isCanEdit flag of the list-based
        // overloads is fixed here.
        if (wholeTaskIdList != null && !wholeTaskIdList.isEmpty()) {
            this.updateGenIndRecordCanEditByTask(wholeTaskIdList, true);
            this.updateAddSubIndRecordCanEditByTask(wholeTaskIdList, true);
            this.updateAttachIndRecordCanEditByTask(wholeTaskIdList, true);
            this.updateCustomRecordCanEditByTask(wholeTaskIdList, true);
        }
        // Per-indicator reopening covers only the normal and plus/minus areas. Attach and custom
        // records of cross tasks are not changed.
        this.updateGenIndRecordCanEditOfCross(updateTaskIndicatorMap);
        this.updateAddSubIndRecordCanEditOfCross(updateTaskIndicatorMap);
    }

    /**
     * 更新加减分指标评估记录是否可编辑状态
     *
     * @param crossIndMap 交叉评估任务id+指标应id
     */
    private void updateAddSubIndRecordCanEditOfCross(Map<Long, List<Long>> crossIndMap) {
        // Sets iscanedit true on the plus/minus records of each task's listed indicators, one
        // query per task.
        Iterator<Map.Entry<Long, List<Long>>> entryIterator = crossIndMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, List<Long>> next = entryIterator.next();
            if (next == null) {
                continue;
            }
            Long taskId = next.getKey();
            List<Long> indicatorIds = next.getValue();
            if (taskId == null || indicatorIds == null || indicatorIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            filter.and(new QFilter("indicator", "in", indicatorIds));
            DynamicObject[] dynamicObjects = ADD_SUB_EVAL_RECORD_ENTITY.query("id,iscanedit", new QFilter[]{filter});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject != null) {
                        dynamicObject.set("iscanedit", true);
                    }
                }
                ADD_SUB_EVAL_RECORD_ENTITY.update(dynamicObjects);
            }
        }
    }

    /**
     * 更新普通指标评估记录是否可编辑状态
     *
     * @param crossIndMap 交叉评估任务对应指标
     */
    private void updateGenIndRecordCanEditOfCross(Map<Long, List<Long>> crossIndMap) {
        // Same as updateAddSubIndRecordCanEditOfCross, but for normal-area indicator records.
        Iterator<Map.Entry<Long, List<Long>>> entryIterator = crossIndMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, List<Long>> next = entryIterator.next();
            if (next == null) {
                continue;
            }
            Long taskId = next.getKey();
            List<Long> indicatorIds = next.getValue();
            if (taskId == null || indicatorIds == null || indicatorIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("flowrutask", "=", taskId);
            filter.and(new QFilter("indicator", "in", indicatorIds));
            DynamicObject[] dynamicObjects = GEN_EVAL_RECORD_ENTITY.query("id,iscanedit", new QFilter[]{filter});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject != null) {
                        dynamicObject.set("iscanedit", true);
                    }
                }
                GEN_EVAL_RECORD_ENTITY.update(dynamicObjects);
            }
        }
    }

    /**
     * 查询任务对应指标项
     *
     * @param taskIdList 任务ID集合
     * @param areaInsId  区域id
     * @return 任务对应指标项
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIdList, Long areaInsId) {
        // Result: task id mapped to the indicator ids assigned to it within one area instance.
        // Each row from the flow service is one task-indicator pair.
        Map<Long, List<Long>> taskIndMap = new HashMap<>(16);
        DynamicObject[] taskIndicators = FLOW_RU_SEC_PROC_DOMAIN_SERVICE.queryTaskIndicators(taskIdList, areaInsId);
        if (taskIndicators != null) {
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator != null) {
                    long taskID = taskIndicator.getLong("id");
                    List<Long> indList = taskIndMap.get(taskID) == null ? new ArrayList<>(10) : taskIndMap.get(taskID);
                    // Each row is one task entry, so a task with three indicators gives three rows
                    // that land in one list.
                    long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                    indList.add(indicatorId);
                    taskIndMap.put(taskID, indList);
                }
            }
        }
        return taskIndMap;
    }

    /**
     * 查询任务对应指标项
     *
     * @param taskIdList 任务ID集合
     * @return 任务对应指标项
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIdList) {
        // Same as the area-limited form, across all areas of the tasks.
        Map<Long, List<Long>> taskIndMap = new HashMap<>(16);
        DynamicObject[] taskIndicators = FLOW_RU_SEC_PROC_DOMAIN_SERVICE.queryTaskIndicators(taskIdList);
        if (taskIndicators != null) {
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator != null) {
                    long taskID = taskIndicator.getLong("id");
                    List<Long> indList = taskIndMap.get(taskID) == null ? new ArrayList<>(10) : taskIndMap.get(taskID);
                    long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                    indList.add(indicatorId);
                    taskIndMap.put(taskID, indList);
                }
            }
        }
        return taskIndMap;
    }

    /**
     * 查询待办对应的任务
     */
    public List<Map<String, Object>> getBatchTaskList(Long taskId,QFilter cusFilter){
        // Lists the tasks that share a to-do with the given one. Each map carries ids, status and
        // indicators for the page.
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);

        //判断待办是否为批量待办，普通待办批量待办id就是任务id
        DynamicObject[] batchTaskDyns = BATCH_TASKMAP_ENTITY_SERVICE.queryTaskByBatchTaskIds(Collections.singletonList(taskId));
        // A batch to-do id resolves to the first real task it maps to. A normal to-do id is
        // already a task id and is used as it is.
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        // An unknown task gives an empty list.
        DynamicObject taskDyo = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        if(null == taskDyo){
            return taskListMap;
        }

        // Tasks belong to the same to-do when they share handler, activity and role definition.
        // cusFilter narrows this further, for example by status.
        QFilter taskFilter  = new QFilter("handler", QCP.equals, taskDyo.getDynamicObject("handler").getLong("id"));
        //考核活动id
        taskFilter.and("activity", QCP.equals, taskDyo.getLong("activity"));
        //任务角色id
        taskFilter.and("flowrurole.flowdefrole.id", QCP.equals, taskDyo.getLong("flowrurole.flowdefrole.id"));
        if(null != cusFilter){
            taskFilter.and(cusFilter);
        }
        // Each task becomes one map, including its indicator entry collection and cross-evaluation
        // flag.
        DynamicObject[] taskDyns = FLOW_RU_TASK_ENTITY_SERVICE.loadTasksByCusFilter(taskFilter);
        for (DynamicObject task : taskDyns) {
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId",task.getLong("id"));
            taskMap.put("actEvaObjId",task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus",task.getString("taskstatus"));
            taskMap.put("indicatorColl",task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate",task.getBoolean("iscrossevaluate"));
            taskMap.put("activity",task.getLong("activity"));
            taskMap.put("flowrunode",task.getLong("flowrunode.id"));
            taskMap.put("flowrurole",task.getLong("flowrurole.id"));
            taskMap.put("handler",task.getLong("handler.id"));
            taskListMap.add(taskMap);
        }
        return taskListMap;
    }

    /**
     * Finds the evaluation object whose evaluation flow or formulation flow is the given instance.
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        QFilter filter = new QFilter("evalflowins", QCP.equals,evalflowinsId);
        filter.or(new QFilter("formulateflowins",QCP.equals,evalflowinsId));
        return  ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne("id, person.id",
                new QFilter[]{filter});
    }

    /**
     * Maps person ids to user ids. A person is included only when the user is enabled and not
     * forbidden.
     */
    public Map<Long,Long> getUserIdsByPersonIds(List<Long> personIds){
        Map<Long,Long> retMap = new HashMap<>(16);

        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);

        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        // A failing person service is logged and not rethrown. The empty info map then makes the
        // method return an empty result.
        try {
            userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);
        } catch (Exception e) {
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}",personIds);
            LOG.error(e);

        }
        if (userIdByPersonInfo.isEmpty()) {
            return retMap;
        }

        // The service reports success with a Boolean. When it is false, the empty map is returned.
        Boolean success = (Boolean)userIdByPersonInfo.get("success");
        if (success){
            Map<Long,Object> userInfo = (Map<Long,Object>)userIdByPersonInfo.get("data");

            List<Long> userIds = new ArrayList<>(personIds.size());
            for (Long personId : personIds) {
                Map<String,Long> user = (Map<String,Long>)userInfo.get(personId);
                if (user!=null){
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }

            // User status is loaded in one batch for all found users before the filter pass.
            Map<Long,Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);
            for (Long personId : personIds) {
                Map<String,Long> user = (Map<String,Long>)userInfo.get(personId);
                if (user!=null){
                    Long userId = user.get("user");
                    // A user missing from the status map counts as not enabled.
                    if (userIsEnableMap.getOrDefault(userId,false)){
                        retMap.put(personId,userId);
                    }
                }

            }


        }

        return retMap;
    }

    private Map<Long,Boolean> batchQueryUserIsEnable(List<Long> userIds) {

        // Reads forbidden and enable flags for all users in one call.
        List<Map<String, Object>> userInfo = UserServiceHelper.get(userIds, new String[]{"id","isforbidden","enable"}, null);

        Map<Long,Boolean> ret = new HashMap<>(16);
        if (CollectionUtils.isEmpty(userInfo)) {
            return ret;
        }

        for (Map<String, Object> user : userInfo) {
            // Enabled means isforbidden is false and enable is the string "1". Example: a user
            // with isforbidden false and enable "0" is disabled.
            ret.put((Long)user.get("id"),(!(Boolean)user.get("isforbidden")) && ("1".equals(user.get("enable"))));

        }

        return ret;
    }

    public void delGenIndEvaRecordByIds(List<Long> idList){
        // Deletes normal-area indicator records by their primary keys.
        GEN_EVAL_RECORD_ENTITY.delete(idList.toArray());
    }

    /**
     * 调整被考核人领取后，调整被考核人操作时，重新计算该任务的最终得分等数据后进行保存，并删除对应指标的得分记录
     */
    public void  updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> taskIndicatorMap){
        // Called when indicators move to another evaluator. It recomputes the normal-area ssr of
        // each task without those indicators, saves the changed records, then deletes the moved
        // indicators' records.
        if (taskIndicatorMap == null || taskIndicatorMap.isEmpty()){
            return;
        }
        Set<Long> taskIdSet = taskIndicatorMap.keySet();


        // Loads the tasks' normal-area records with entry soe, weight reference and entry task,
        // which calculateGenSsrForAdjust needs.
        QFilter taskFilter = new QFilter("flowrutask", QCP.in, taskIdSet);
        DynamicObject[] updateEvalRecord = GEN_AREA_RECORD_ENTITY.query(
                "id,activity,flowrutask ,area, ssr, ssrec, modifytime, actevalobj, modifier, entryentity.soe, entryentity.adjustval, "
                        + "entryentity.indicator,entryentity.indflowrutask",new QFilter[]{taskFilter});
        if (updateEvalRecord == null || updateEvalRecord.length <= 0){
            return;
        }
        // Area instance id mapped to the form of its activity, read from the records' own activity
        // field.
        Map<Long, DynamicObject> instanceIdFormMap = getInstanceIdFormMap( updateEvalRecord);
        // Only records whose rounded ssr changes are returned. The exclusion map is the same
        // taskIndicatorMap, so the moved indicators no longer count.
        List<DynamicObject> genAreaRecordList = calculateGenSsrForAdjust(updateEvalRecord,instanceIdFormMap,taskIndicatorMap);
        // The save and the deletes share one transaction, so scores and records change together or
        // not at all.
        TXHandle txHandle = TX.required();
        try {
            if (genAreaRecordList != null && !genAreaRecordList.isEmpty()){

                //先更新考核记录区域表数据
                DynamicObject[] updates = new DynamicObject[genAreaRecordList.size()];
                updates = genAreaRecordList.toArray(updates);
                // Changed area records are saved before the indicator records are deleted. The
                // recompute above already left out the indicators being removed.
                GEN_AREA_RECORD_ENTITY.save(updates);
            }
            Set<Map.Entry<Long, List<Long>>> entrySet = taskIndicatorMap.entrySet();
            for (Map.Entry<Long, List<Long>> entry : entrySet) {

                if (entry == null){
                    continue;
                }

                Long taskID = entry.getKey();
                List<Long> inds = entry.getValue();
                if (taskID == null || inds == null || inds.isEmpty()){
                    continue;
                }
                // Each task deletes only its own listed indicators. An empty list for a task is
                // skipped and deletes nothing.
                QFilter filter = new QFilter("flowrutask", QCP.equals, taskID);
                filter.and(new QFilter("indicator", QCP.in, inds));

                LOG.info("adjust person indicator delete filter：{}",filter.toString());
                //后删除对应指标的得分记录
                GEN_EVAL_RECORD_ENTITY.deleteByFilter(new QFilter[]{filter});

            }
        } catch (Exception ex) {
            // Errors are logged and rolled back, not rethrown, so callers are not told of a
            // failure.
            LOG.error("adjust person indicator error ", ex);
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }
    }

    /**
     * Links each record's area instance to the form of the record's activity. With several
     * activities for one area, the last record read decides.
     */
    private Map<Long, DynamicObject> getInstanceIdFormMap(DynamicObject[] updateEvalRecord) {
        Map<Long, Long> areaActivityMap = new HashMap<>(16);
        for (DynamicObject genAreaRecord : updateEvalRecord) {
            if (genAreaRecord == null){
                continue;
            }
            long areaID = genAreaRecord.getLong("area.id");
            long activityID = genAreaRecord.getLong("activity");
            areaActivityMap.put(areaID,activityID);
        }


        // Activity ids come from the records, so only the activities involved are loaded.
        Set<Long> activityIdSet = getActivityIdSet(updateEvalRecord );
        //获取考核活动表数据
        DynamicObject[] activitys = ASSESS_ACTIVITY_ENTITY_SERVICE.queryOriginalArray("id,assessform.id", new QFilter("id", QCP.in, activityIdSet).toArray());

        //获取考核活动与考核方案的对应关系
        Map<Long, Long> actvityFormMap = getActvityFormMap(activitys);

        DynamicObject[] accessForms = getAccessForm(activitys);

        //获取考核方案数据
        Map<Long, DynamicObject> formMap = getFormMap(accessForms);


        //将指标记录对应的区域ID与考核方案数据进行关联
        Map<Long, DynamicObject> instanceIdFormMap = new HashMap<>(16);
        Set<Map.Entry<Long, Long>> entries = areaActivityMap.entrySet();
        for (Map.Entry<Long, Long> entry : entries) {
            if (entry == null){
                continue;
            }

            Long activityID = entry.getValue();
            // An activity without a form, or a form not loaded, maps the area to null.
            // calculateGenSsrForAdjust then skips those records.
            if (actvityFormMap != null){
                Long formId = actvityFormMap.get(activityID);
                if (formMap != null){
                    instanceIdFormMap.put(entry.getKey(),formMap.get(formId));
                }
            }

        }
        return instanceIdFormMap;
    }

    /**
     * Form id to form object. Null entries are skipped.
     */
    private Map<Long, DynamicObject> getFormMap(DynamicObject[] accessForms) {
        Map<Long, DynamicObject> accessFormMap = new HashMap<>(16);

        for (DynamicObject accessForm : accessForms) {
            if (accessForm != null){
                accessFormMap.put(accessForm.getLong("id"),accessForm);
            }
        }
        return accessFormMap;
    }

    /**
     * Activity id to form id.
     */
    private static Map<Long, Long> getActvityFormMap(DynamicObject[] activitys) {
        Map<Long, Long> actvityFormMap = new HashMap<>(16);

        if (activitys != null){
            for (DynamicObject activity : activitys) {
                if (activity != null){
                    long actvityId = activity.getLong("id");
                    long assessFormId = activity.getLong("assessform.id");
                    actvityFormMap.put(actvityId,assessFormId);
                }
            }
        }
        return actvityFormMap;
    }

    /**
     * Loads the scale, score-system and consistency columns of every form used by the activities,
     * in one query.
     */
    private DynamicObject[] getAccessForm(DynamicObject[] activitys) {
        Set<Long> assessFormIds = new HashSet<>(16);
        if (activitys != null){
            for (DynamicObject activity : activitys) {
                if (activity != null){
                    assessFormIds.add(activity.getLong("assessform.id"));
                }
            }
        }

        DynamicObject[] assessForms = ASSESS_FORM_ENTITY.query("scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                new QFilter("id", QCP.in, assessFormIds).toArray());

        return assessForms;
    }

    private Set<Long> getActivityIdSet(DynamicObject[] updateEvalRecord) {
        Set<Long> actitviIds = new HashSet<>(16);
        for (DynamicObject evalRecord : updateEvalRecord) {
            if (evalRecord == null){
                continue;
            }
            actitviIds.add(evalRecord.getLong("activity"));
        }
        return actitviIds;
    }

    /**
     * 调任务进行查询
     * @param taskIdList 任务ID列表
     */
    public Map<Long, Map<String, Object>> queryTaskMap(List<Long> taskIdList) {
        // Task id mapped to its flow, node, process and role ids, under the same keys the area
        // record fields use.
        Map<Long, Map<String, Object>> taskMap = new HashMap<>(16);
        //通过【工作流任务】查询 领域服务
        DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPks(taskIdList);
        for (DynamicObject taskItem : taskObjs) {
            Map<String,Object> taskItemMap = new HashMap<>(16);
            Long taskId = taskItem.getLong("id");
            taskItemMap.put("flowrutask",taskId);
            Long flowrunodeId = taskItem.getLong("flowrunode.id");
            taskItemMap.put("flowrunode",flowrunodeId);
            Long flowruprocId = taskItem.getLong("flowruproc.id");
            taskItemMap.put("flowruproc",flowruprocId);
            Long flowruroleId = taskItem.getLong("flowrurole.id");
            taskItemMap.put("flowrurole",flowruroleId);
            taskMap.put(taskId,taskItemMap);
        }

        return taskMap;
    }

    /**
     * Splits one merged normal-area record into one record per task named in its entries. It first
     * deletes those tasks' old records for the area, then saves the rebuilt records in one batch.
     */
    public void saveMergeGenAreaRecord(DynamicObject genAreaRecordObj, String scoreCalcWay){
        if(genAreaRecordObj != null){
            DynamicObjectCollection genAreaObjColls = new DynamicObjectCollection();
            BigDecimal ssr =genAreaRecordObj.getBigDecimal("ssr");
            genAreaRecordObj.getBigDecimal("ssrec");
            Long areaInsId = genAreaRecordObj.getLong("area.id");
            new CloneUtils(false, true);
            DynamicObjectCollection evalRecords = genAreaRecordObj.getDynamicObjectCollection("entryentity");
            // The tasks come from the entries' indflowrutask, not the header, since the merged
            // record spans several tasks.
            Set<Long> taskIds = evalRecords.stream().map(obj -> obj.getLong("indflowrutask")).collect(Collectors.toSet());
            List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
            Map<Long, Map<String, Object>> taskFlowMap = queryTaskMap(taskIdList);
            // Deletes the old area records of these tasks for this area, then their indicator
            // records. Both are rebuilt below.
            QFilter genAreaRecordFilter = new QFilter("flowrutask", QCP.in, taskIds);
            genAreaRecordFilter.and(new QFilter("area", QCP.equals, areaInsId));
            //1，通过【工作流任务】以及整图区域实例ID，删除任务【得分记录区域考核表】
            GEN_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{genAreaRecordFilter});

            QFilter genEvalRecordFilter = new QFilter("flowrutask", QCP.in, taskIds);
            genEvalRecordFilter.and(new QFilter("area", QCP.equals, areaInsId));
            //2，通过【工作流任务】以及整图区域实例ID，删除任务【得分记录指标主体考核表】
            GEN_EVAL_RECORD_ENTITY.deleteByFilter(new QFilter[]{genEvalRecordFilter});


            //3，从【生成考核记录表-指标主体考核表】分录信息中，整图考核，通过【工作流任务】进行分组
            Map<Long, List<DynamicObject>> genEvalGroupRecords = evalRecords.stream().collect(Collectors.groupingBy(obj -> obj.getLong("indflowrutask")));
            //3.1 先查询所有指标的权重
            List<Long> indicatorIdList = evalRecords.stream().map(obj -> obj.getLong("indicator.id")).collect(Collectors.toList());
            // Loads weights once for all indicators. Duplicate ids in indicatorIdList do not
            // matter because the query returns one row per id.
            QFilter indicatorFilter = new QFilter("id",QCP.in,indicatorIdList);
            DynamicObject[] indicatorObjs = GEN_AREA_INDICATOR_ENTITY.queryOriginalArray("id, weight", new QFilter[]{indicatorFilter});
            Map<Long, DynamicObject> indicatorMap = Arrays.stream(indicatorObjs).collect(Collectors.toMap(x->x.getLong("id"), Function.identity()));




            //4，通过【工作流任务】分组，依次对按【工作流任务】，对【得分记录区域考核表】进行分录重新生成
            //得分记录区域考核表
            Long userId = RequestContext.get().getCurrUserId();
            // One new area record per task. Its entries keep the merged entries' order for that
            // task.
            for(Map.Entry<Long, List<DynamicObject> > genEvalGroupRecord : genEvalGroupRecords.entrySet()){
                Long taskId = genEvalGroupRecord.getKey();
                List<DynamicObject> evalRecordList = genEvalGroupRecord.getValue();
                BigDecimal item_ssr = BigDecimal.ZERO;
                BigDecimal item_weight = BigDecimal.ZERO;

                DynamicObjectCollection entrys = new DynamicObjectCollection();


                Map<String,Object> taskFlowObj = taskFlowMap.get(taskId);
                for(DynamicObject evalObj:evalRecordList){
                    // WEIGHT adds up the task's indicator weights. Any other calc way adds up soe.
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
                        //根据指标计算方式，获取指标的对应的指标权重
                        Long indicatorId = evalObj.getLong("indicator.id");
                        DynamicObject indObj = indicatorMap.get(indicatorId);
                        BigDecimal weight = indObj.getBigDecimal("weight");
                        item_weight = item_weight.add(weight== null?BigDecimal.ZERO:weight);
                    }else{
                        item_ssr = item_ssr.add(evalObj.getBigDecimal("soe")==null ? BigDecimal.ZERO: evalObj.getBigDecimal("soe"));
                    }

                    // Entries are copied field by field into new entry objects, with the current
                    // user and time as creator and modifier.
                    DynamicObject genEvalRecord = GEN_AREA_RECORD_ENTITY.generateEmptyEntryDynamicObject("entryentity");
                    genEvalRecord.set("indactevalobj", evalObj.getLong("indactevalobj"));
                    genEvalRecord.set("indassessyear", evalObj.getInt("indassessyear"));
                    genEvalRecord.set("indassessperiod", evalObj.getString("indassessperiod"));
                    genEvalRecord.set("indactivity", evalObj.getLong("indactivity"));
                    genEvalRecord.set("indperforg", evalObj.getLong("indperforg"));
                    genEvalRecord.set("indflowrutask", evalObj.getLong("indflowrutask"));
                    genEvalRecord.set("indflowrunode", evalObj.getLong("indflowrunode"));
                    genEvalRecord.set("indflowrurole", evalObj.getLong("indflowrurole"));
                    genEvalRecord.set("indflowruproc", evalObj.getLong("indflowruproc"));
                    genEvalRecord.set("indarea", evalObj.getLong("indarea"));
                    genEvalRecord.set("indicator", evalObj.getLong("indicator.id"));
                    genEvalRecord.set("adjustval", evalObj.getBigDecimal("adjustval"));
                    genEvalRecord.set( AssessScoreAbbrEnum.SOE.getCode(),  evalObj.getBigDecimal( AssessScoreAbbrEnum.SOE.getCode()));
                    genEvalRecord.set("realfinishdate", evalObj.getDate("realfinishdate"));
                    genEvalRecord.set("qualityres", evalObj.getString("qualityres"));
                    genEvalRecord.set("finishdesc", evalObj.getLocaleString("finishdesc"));
                    genEvalRecord.set("evaldesc", evalObj.getLocaleString("evaldesc"));
                    genEvalRecord.set("customfiled1", evalObj.getLocaleString("customfiled1"));
                    genEvalRecord.set("customfiled2", evalObj.getLocaleString("customfiled2"));
                    genEvalRecord.set("customfiled3", evalObj.getLocaleString("customfiled3"));
                    genEvalRecord.set("customfiled4", evalObj.getLocaleString("customfiled4"));
                    genEvalRecord.set("customfiled5", evalObj.getLocaleString("customfiled5"));

                    genEvalRecord.set("iscanedit", evalObj.getBoolean("iscanedit"));
                    genEvalRecord.set("indcreator", userId);
                    genEvalRecord.set("indcreatetime", new Date());
                    genEvalRecord.set("indmodifier", userId);
                    genEvalRecord.set("indmodifytime", new Date());

                    entrys.add(genEvalRecord);
                }





                // The header takes object, period, activity and org from the merged record, and
                // flow ids from the task lookup.
                DynamicObject genAreaRecord = GEN_AREA_RECORD_ENTITY.generateEmptyDynamicObject();
                genAreaRecord.set("actevalobj", genAreaRecordObj.getLong("actevalobj"));
                genAreaRecord.set("assessyear", genAreaRecordObj.getInt("assessyear"));
                genAreaRecord.set("assessperiod", genAreaRecordObj.getString("assessperiod"));
                genAreaRecord.set("activity", genAreaRecordObj.getLong("activity"));
                genAreaRecord.set("perforg", genAreaRecordObj.getLong("perforg"));
                genAreaRecord.set("flowrutask", taskId);
                genAreaRecord.set("flowrunode", taskFlowObj.get("flowrunode"));
                genAreaRecord.set("flowrurole", taskFlowObj.get("flowrurole"));
                genAreaRecord.set("flowruproc", taskFlowObj.get("flowruproc"));
                genAreaRecord.set("area", areaInsId);
                // WEIGHT scales the merged ssr by the task's share of weight. Example: ssr 80 and
                // weights 30 + 20 give 80 × 50 ÷ 100 = 40, at scale 10. Other ways use the soe
                // total.
                genAreaRecord.set("ssr", ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)?ssr.multiply(item_weight).divide(new BigDecimal("100"), 10,BigDecimal.ROUND_HALF_UP):item_ssr);
                // ssrec gets item_ssr, the soe total gathered in the non-weighted branch.
                genAreaRecord.set("ssrec", item_ssr);
                genAreaRecord.set(   "creator", userId);
                genAreaRecord.set(   "createtime", new Date());
                genAreaRecord.set(   "modifier", userId);
                genAreaRecord.set(   "modifytime", new Date());
                genAreaRecord.set("entryentity",entrys);
                genAreaObjColls.add(genAreaRecord);

            }


            //5，将所有【得分记录区域考核表】中的，数据进行新增回库
            GEN_AREA_RECORD_ENTITY.save(genAreaObjColls);


        }

    }

    /**
     * 批量查询评价每节点记录定位映射权限配置范围
     * @param taskIdList
     * @return
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        // Returns a permission scope per flow node definition, with node and role info taken from
        // the tasks. All tasks are taken to share one activity.
        Map<Long, Object> permCfgMap = new HashMap<>(16);
        // 0.入参判断
        if (taskIdList == null || taskIdList.isEmpty()) {
            return permCfgMap;
        }

        // 1.根据taskId,查询获取任务和流程节点信息
        DynamicObject[] taskObjs = this.queryTaskById(taskIdList);
        // No tasks found gives the empty map.
        if (taskObjs == null || taskObjs.length <= 0) return permCfgMap;

        // 2.根据活动评价对象,查询获取活动信息并获取动态权限项
        Long activityId = taskObjs[0].getLong("activity");
        // The activity comes from the first task, since queryTaskById returns the node with the
        // highest index first.
        DynamicObject activityObj = ActEvalObjDetailDomainService.queryActivityById(activityId);

        Long procPermId = activityObj.getLong("dynamicpermission.id");
        // Duplicate node definitions are merged, so each definition's scope is loaded once.
        Set<Long> nodeDefIdSet = Arrays.stream(taskObjs).map(obj -> obj.getLong("flowrunode.flownodedef.id")).collect(Collectors.toSet());
        List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);

        // 3.调用entityService查询获取权限，并补充任务信息
        permCfgMap = PROCESS_PERM_SETTING_ENTITY_SERVICE.queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);
        for (int i = 0; i < taskObjs.length; i++) {
            DynamicObject flowruTaskObj = taskObjs[i];

            Long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");
            // Tasks on the same node definition write into the same scope map, so the last task in
            // the loop sets its node and role info.
            Map<String, Object> permItemMap = (Map<String, Object>) permCfgMap.get(flowNodeDefId);
            if (permItemMap != null) {
                permItemMap.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
                permItemMap.put("flowrunodeIndex", flowruTaskObj.getInt("flowrunode.index"));

                permItemMap.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
                permItemMap.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
            }
        }
        return permCfgMap;
    }

    /**
     * 查询匿名评价配置
     *
     * @param procPermId
     * @param flowDefNodeList
     * @return
     */
    public Map<Long, Object> queryNodeAnonymity(Long procPermId, List<Long> flowDefNodeList) {
        // Passes through to the batch scope lookup. The caller reads the anonymity settings from
        // the returned per-node maps.
        Map<Long, Object> permCfgMap = PROCESS_PERM_SETTING_ENTITY_SERVICE.queryBatchProcessPermSettingScope(procPermId, flowDefNodeList);
        return permCfgMap;
    }

    /**
     * 传递等级/评价 - 查询前一角色最后一个任务的评价记录。
     * @param taskId
     * @return
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId){
        // Finds the sum record of the previous step that passes its level or evaluation text to
        // this task. Parts not passed on are replaced with a marker string. A missing task or step
        // gives null.
        DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(taskId);
        if(taskObj==null){
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // No earlier role in this node: use the previous node's last-round roles.
        if (roles == null || roles.length == 0) {
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);

            return queryLastTaskSumAreaEvalRecord(roleMap);


        }
        Map<Long, Long> sortRoleMap = new HashMap<>(16);
        // 匹配最大顺序号的角色即可
        DynamicObject maxSortRole = null;
        // Groups earlier roles by the first role's turnover sort, the same way as
        // getMaxOverSortRoleMap.
        for (DynamicObject role : roles) {
            if (role != null) {
                if(maxSortRole == null){
                    maxSortRole = role;
                }
                // turnoversort
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if(maxTurnOverSort==turnOverSort){
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
                // 取顺序号一致的角色
            }
        }
        return queryLastTaskSumAreaEvalRecord(sortRoleMap);
    }

    /**
     * 根据角色定义id->角色运行id查询上一角色的运行记录。
     * @param sortRoleMap key为定义角色ID，value为在当前运行流程中该定义角色的角色运行ID
     * @return DynamicObject
     */
    private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long, Long> sortRoleMap) {
        // Candidate roles are those passing the level (isgradenext) or the evaluation
        // (isevaluatenext). The per-role flags are remembered to mask the returned record.
        Set<Long> defRoleIdSet = sortRoleMap.keySet();

        // 查询 上一角色是否 传递评价或等级。（key：角色定义id）
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);// 需要查询最后提交人的上一个角色运行ID列表
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = FLOW_RUN_SUP_DOMAIN_SERVICE.queryNodeRoleConfigByTask(defRoleIdSet);
        // key 为“当前运行流程下“上一角色运行id” , value 是否需要携带评分/等级 ； 用于在查询出最后评价记录后判断是否清空评分或等级。
        Map<Long, Boolean> isCarryLevelMap = new HashMap<>(16);
        Map<Long, Boolean> isCarryEvaluMap = new HashMap<>(16);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                // Run role id for this definition, the key used in both carry maps and in the task
                // lookup.
                Long runRoleId = sortRoleMap.get(next.getKey());// 上一节点角色运行ID
                Boolean isgradenext = roleConfigBo.getIsgradenext();
                if (isgradenext != null && isgradenext) {
                    isCarryLevelMap.put(runRoleId, true);
                    scoreNextRoleIdList.add(runRoleId);
                }
                Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
                if (isevaluatenext != null && isevaluatenext) {
                    isCarryEvaluMap.put(runRoleId, true);
                    // A role passing both level and evaluation is added once.
                    if (!scoreNextRoleIdList.contains(runRoleId)) {
                        scoreNextRoleIdList.add(runRoleId);
                    }
                }
            }
        }
        Long lastTaskIdOfFinish = this.queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        if (lastTaskIdOfFinish != null) {
            // Reads the sum record of the last finished candidate task. The masking below is
            // applied to this object in memory.
            DynamicObject dynamicObject = ACT_EVAL_OBJ_OVERALL_APPLICATION_SERVICE.querySumAreaEvalRecord(lastTaskIdOfFinish);
            if(dynamicObject!=null){
                /*
                  若查到了，根据上一角色的配置项判断是否携带评分和等级，若不携带，则设置为"$$NOTNEEDCARRY$$"特殊标记。
                */
                DynamicObject taskObj = FLOW_RUN_SUP_DOMAIN_SERVICE.queryTaskByPk(lastTaskIdOfFinish);
                // The masking is decided by the role that actually produced the record, found
                // through its task.
                long flowRuRoleId = taskObj.getLong("flowrurole.id");
                // Role passes evaluation but not level: ole is masked, eval kept.
                if(isCarryEvaluMap.get(flowRuRoleId)!=null && isCarryEvaluMap.get(flowRuRoleId)){
                    if(!(isCarryLevelMap.get(flowRuRoleId)!= null && isCarryLevelMap.get(flowRuRoleId))){
                        dynamicObject.set("ole", "$$NOTNEEDCARRY$$");
                    }
                }else{
                    // Role does not pass evaluation: eval is masked and ole kept. Example: a
                    // level-only role keeps ole and masks eval.
                    dynamicObject.set("eval", "$$NOTNEEDCARRY$$");
                }
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * 重置回退标记
     *
     * @param taskIdList
     * @return
     */
    public boolean resetRollBackedMark(List<Long> taskIdList) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.resetRollBackedMark(taskIdList);
    }

    /**
     * 按流程任务拆分并保存“新增/负加载”的记录
     *
     * @param addSubAreaRecordObj 区域维度新增/负加载的记录
     */
    public void saveMergeAddSubAreaRecord(DynamicObject addSubAreaRecordObj) {
        // Splits one merged plus/minus record into one record per task named in its entries.
        // Entries and header are cloned with CloneUtils, and each task's ssr is the sum of its
        // entries' soe.
        if(addSubAreaRecordObj!=null){
            DynamicObjectCollection addSubAreaObjColls = new DynamicObjectCollection();
            // The clone settings are fixed once and reused for every entry and header copy below.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            // 当前单据的区域维度
            Long areaInsId = addSubAreaRecordObj.getLong("area.id");
            // 流程下每个人员的新增/负加载记录
            DynamicObjectCollection evalRecords = addSubAreaRecordObj.getDynamicObjectCollection("entryentity");
            // 所有需要处理的流程任务ID集合
            Set<Long> taskIds = evalRecords.stream().map(obj -> obj.getLong("indflowrutask")).collect(Collectors.toSet());
            List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
            // key taskId ,value map值包含查询到的任务流程节点角色信息。
            Map<Long, Map<String, Object>> taskFlowMap = this.queryTaskMap(taskIdList);
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();

            // 先删除这些流程任务在当前区域下已有的新增/负加载记录，再重新生成。
            TXHandle txHandle = TX.required();
            try {
                // Deletes the tasks' old plus/minus area and indicator records for this area,
                // inside a transaction, before the new ones are built.
                QFilter genAreaRecordFilter = new QFilter("flowrutask", "in", taskIds);
                genAreaRecordFilter.and(new QFilter("area", "=", areaInsId));
                OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genAreaRecordFilter});

                QFilter genEvalRecordFilter = new QFilter("flowrutask", "in", taskIds);
                genEvalRecordFilter.and(new QFilter("area", "=", areaInsId));
                ADD_SUB_EVAL_RECORD_ENTITY.deleteByFilter(new QFilter[]{genEvalRecordFilter});

            } catch (Exception ex) {
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
            // 将新增/负加载评价记录按流程任务分组
            Map<Long, List<DynamicObject>> addSubEvalGroupRecords = evalRecords.stream().collect(Collectors.groupingBy(obj -> obj.getLong("indflowrutask")));


            // 遍历，为每个流程任务生成一条新增/负加载主表记录及其对应的新增/负加载评价记录
            for (Map.Entry<Long, List<DynamicObject>> addSubEvalGroupRecord : addSubEvalGroupRecords.entrySet()) {
                // Each task gets a cloned header and its own cloned entries. Flow ids come from
                // the task lookup.
                Long taskId = addSubEvalGroupRecord.getKey();
                List<DynamicObject> evalRecordList = addSubEvalGroupRecord.getValue();

                // 当前流程任务的节点、角色、流程信息
                Map<String, Object> taskFlowObj = taskFlowMap.get(taskId);
                BigDecimal item_ssr = BigDecimal.ZERO;

                // 分录记录
                DynamicObjectCollection entrys = new DynamicObjectCollection();
                // 累加当前流程任务下所有评价记录的评分
                for (DynamicObject evalObj : evalRecordList) {
                    // soe is summed with null counted as zero. Example: entries 3 and −1 give ssr
                    // and ssrec of 2.
                    item_ssr = item_ssr.add(evalObj.getBigDecimal("soe") == null ? BigDecimal.ZERO : evalObj.getBigDecimal("soe"));

                    DynamicObject newEvalObj = (DynamicObject) cloneUtils.clone(evalObj);
                    entrys.add(newEvalObj);
                }


                // The header clone keeps the merged record's other fields, such as area, object
                // and bounds. Only task, flow ids, scores and stamps are replaced.
                DynamicObject newAreaRecordObj = (DynamicObject) cloneUtils.clone(addSubAreaRecordObj);
                // 单据字段与单据头及分录字段
                newAreaRecordObj.set("flowrutask", taskId);
                newAreaRecordObj.set("flowrunode", taskFlowObj.get("flowrunode"));
                newAreaRecordObj.set("flowrurole", taskFlowObj.get("flowrurole"));
                newAreaRecordObj.set("flowruproc", taskFlowObj.get("flowruproc"));

                newAreaRecordObj.set("ssr", item_ssr);
                newAreaRecordObj.set("ssrec", item_ssr);

                newAreaRecordObj.set("creator", userId);
                newAreaRecordObj.set("createtime", now);
                newAreaRecordObj.set("modifier", userId);
                newAreaRecordObj.set("modifytime", now);

                // 填充分录评价记录
                newAreaRecordObj.set("entryentity", entrys);

                addSubAreaObjColls.add(newAreaRecordObj);
            }


            // 保存
            OBJ_ADD_SUB_AREA_RECORD_ENTITY_SERVICE.save(addSubAreaObjColls);
        }
    }

    /**
     * Processed normal-area records of the object, newest first, with task handler, node and role
     * for display.
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
        QFilter taskFilter = new QFilter("actevalobj", "in", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        return GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole", new QFilter[]{taskFilter, taskStatus}, "modifytime desc");
    }

    /**
     * Same as the single-argument form, but limited to one flow run process.
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long flowRuProcId) {
        QFilter taskFilter = new QFilter("actevalobj", "in", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter flowRuProc = new QFilter("flowruproc", "=", flowRuProcId);
        return GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{taskFilter, taskStatus, flowRuProc}, "modifytime desc");
    }

}

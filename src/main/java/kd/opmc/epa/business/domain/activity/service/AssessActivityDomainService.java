/*
 * Manages assessment activities. It reads and saves activities and their related scheme, score
 * system, time tag, workflow and area-instance data. It creates a new activity from an execution
 * scheme, and it starts activities for evaluation objects in one of two modes: unified release or
 * self-filling. Starting writes several things in order: evaluation-object status, one process
 * record per object, the activity status and the status of each started group. It then initialises
 * assess-table info and saves a new history version of each affected performance file. A second
 * group of methods copies a workflow, its flow definitions, an assessment form with its area
 * configurations, and a dynamic-permission setting. These methods pass old-to-new id maps along so
 * that later copies point at earlier ones.
 */
package kd.opmc.epa.business.domain.activity.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessSchemeEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaIndicatorReqEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.enums.AssGroupStatus;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.service.AssessGroupDomainService;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;
import kd.opmc.epa.business.task.StartActivitySelfFillingTask;
import kd.opmc.epa.business.task.StartActivityUnifiedReleaseTask;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.CycleSchemeEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

/**
 * Keeps no instance state. Every collaborator is a static singleton, so one instance from
 * getInstance can be shared by all callers.
 */
public class AssessActivityDomainService {

    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();
    private static final CycleSchemeEntityService CYCLE_SCHEME_ENTITY = CycleSchemeEntityService.getInstance();
    private static final ScoreSystemEntityService SCORE_SYSTEM_ENTITY = ScoreSystemEntityService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY = PerfLevelEntityService.getInstance();
    private static final GenAreaInstanceEntityService GEN_AREA_INSTANCE_ENTITY = GenAreaInstanceEntityService.getInstance();
    private static final AddSubAreaInsEntityService ADD_SUB_AREA_INS_ENTITY = AddSubAreaInsEntityService.getInstance();
    private static final AttachAreaInsEntityService ATTACH_AREA_INS_ENTITY = AttachAreaInsEntityService.getInstance();
    private static final GenAreaIndicatorReqEntityService GEN_AREA_INDICATOR_REQ_ENTITY = GenAreaIndicatorReqEntityService.getInstance();
    private static final AssessGroupDomainService ASSESS_GROUP_DOMAIN = AssessGroupDomainService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
    private static final TimeTagEntityService TIME_TAG_ENTITY = TimeTagEntityService.getInstance();
    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();
    private static final AssessRuleDomainService ASSESS_RULE_DOMAIN_SERVICE = AssessRuleDomainService.getInstance();
    private static final PerffileDomainService PERFFILE_DOMAIN_SERVICE = PerffileDomainService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final ActivityEvaluationObjectEntityService EPA_ACTEVALOBJ = ActivityEvaluationObjectEntityService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();
    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final AssessGroupEntityService ASSESS_GROUP_ENTITY_SERVICE = AssessGroupEntityService.getInstance();
    private static final SchemeBaseInfoDomainService ASSESS_SCHEME_DOMAIN_SERVICE = SchemeBaseInfoDomainService.getInstance();
    private static final AssessSchemeEntityService ASSESS_SCHEME_ENTITY_SERVICE = AssessSchemeEntityService.getInstance();
    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
    private static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();


    /**
     * Entity helper for epa_dynamicpermission. copyDynamicpermission uses it to load the source
     * setting and to create the empty copy.
     */
    private static final HRBaseServiceHelper dynamixcPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
    private static final Log LOGGER = LogFactory.getLog(AssessActivityDomainService.class);
    /**
     * When a permission entry's areapageId equals this value, copyDynamicpermission sets both
     * areapageId and areapageInsId to this same value instead of remapping them.
     */
    private static final long MP_CONFAREA = 1960097310314606592L;
    /**
     * An areapageId equal to this value makes copyDynamicpermission point areapageInsId at the
     * copied form's empinfoconf record.
     */
    private static final long EMP_CONFAREA = 1L;
    /**
     * An areapageId equal to this value makes copyDynamicpermission point areapageInsId at the
     * copied form's sumconf record.
     */
    private static final long SUM_CONFAREA = 5L;

    public DynamicObject queryOne(Object pk) {
        return ACTIVITY_ENTITY.queryOne(pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return ACTIVITY_ENTITY.loadSingle(pk);
    }

    /**
     * Returns whatever the entity service's updateOne yields; callers should not assume it is a
     * DynamicObject.
     */
    public Object updateActivityDynObj(DynamicObject activityDynObj) {
        return ACTIVITY_ENTITY.updateOne(activityDynObj);
    }

    /**
     * 批量查询动态实体
     *
     * @param ids
     */
    public DynamicObject[] queryByIds(List<Long> ids) {
        // Passes the id list straight to the entity service. Ids that match no row are simply
        // absent from the returned array.
        return ACTIVITY_ENTITY.queryByIds(ids);
    }

    public static AssessActivityDomainService getInstance() {
        // Callers obtain the shared instance through ServiceFactory instead of constructing the
        // class.
        return ServiceFactory.getService(AssessActivityDomainService.class);
    }

    /**
     * 查询考核周期实体
     *
     * @param cycleSchemeId
     * @return
     */
    public DynamicObject queryCycleScheme(long cycleSchemeId) {
        return CYCLE_SCHEME_ENTITY.loadSingle(cycleSchemeId);
    }

    /**
     * 根据id查询评分体系
     *
     * @param scoreSystemId
     * @return
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return SCORE_SYSTEM_ENTITY.queryOne(scoreSystemId);
    }

    /**
     * 根据id查询绩效等级
     *
     * @param perfLevelById
     * @return
     */
    public DynamicObject queryPerfLevelById(Long perfLevelById) {
        return PERF_LEVEL_ENTITY.queryOne(perfLevelById);
    }

    /**
     * 保存区域配置实例
     *
     * @param entityService 区域配置实例对应实体服务
     * @param dynamicObject 待保存区域配置实例DynamicObject
     * @return 记录ID
     */
    private Long createAssessTableInstance(OpmcEntityService entityService,
                                           DynamicObject dynamicObject) {
        // 设置创建人创建时间基础字段
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // Sets the creator to the current request user before saving. The cast requires saveOne to
        // return the saved DynamicObject, whose id is the new record's id.
        DynamicObject assessTableDy = (DynamicObject) entityService.saveOne(dynamicObject);
        return assessTableDy.getLong("id");
    }

    /**
     * 校验区域配置实例对应指标类型是否已设置
     *
     * @param instanceId 区域配置实例ID
     * @param indicatorType 指标类型
     * @return 错误消息
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        // A null or empty indicator type gives an empty display name. It also turns off the repeat
        // check below, so the method returns null.
        String indicatorTypeName = ObjectUtils.isEmpty(indicatorType) ? "" : indicatorType.getString("name");
        DynamicObject[] indicatorReqs = GEN_AREA_INDICATOR_REQ_ENTITY.queryByInstanceId(instanceId);
        // Flags a repeat when any requirement already stored for this instance has the same
        // indicator type id. For example, if requirements with type ids 3 and 8 exist and the new
        // type has id 8, the localized message is returned. For a new type with id 5, null is
        // returned, which means no error.
        boolean indicatorTypeRepeat = !ObjectUtils.isEmpty(indicatorType) && Arrays.stream(indicatorReqs).anyMatch(indicatorReq -> indicatorReq.getLong("indicatortype.id") == indicatorType.getLong("id"));
        if (indicatorTypeRepeat) {
            return ResManager.loadKDString("区域中已设置了{0}的要求，无需重复设置", "AssessActivityDomainService_0", "opmc-epa-business", indicatorTypeName);
        }
        return null;
    }

    /**
     * 批量获取考核活动编号
     *
     * @param size
     * @return
     */
    public String[] getBatchNumber(int size) {
        // Asks the epa_activity code rule for size numbers in one call. A fresh empty activity
        // object serves as the rule's data context.
        return CodeRuleServiceHelper.getBatchNumber("epa_activity", ACTIVITY_ENTITY.generateEmptyDynamicObject(), null, size);
    }

    public OperationResult initActivity(DynamicObjectCollection activityEntry, Date year, DynamicObject timeTag) {

        // Builds one unsaved activity per entry row in the same order and saves them all with a
        // single "save" operation. The OperationResult reports the outcome of that operation.
        DynamicObject[] activityDys = new DynamicObject[activityEntry.size()];
        for (int i = 0; i < activityEntry.size(); i++) {
            DynamicObject activityInfo = (DynamicObject) activityEntry.get(i);
            DynamicObject activityDy = ACTIVITY_ENTITY.generateEmptyDynamicObject();
            //设置考核活动名称
            activityDy.set("name", activityInfo.get("name"));
            activityDy.set("year", year);
            // The period is the year number followed by the time-tag name. For example, a year in
            // 2024 and a tag named Q1 give "2024Q1". The same text is stored as periodname.
            activityDy.set("period", HRDateTimeUtils.getYear(year) + timeTag.getString("name"));
            activityDy.set("periodname", HRDateTimeUtils.getYear(year) + timeTag.getString("name"));
            // Every row must carry an execution scheme. A row without one throws a
            // NullPointerException on the next line, before anything is saved.
            DynamicObject executeScheme = activityInfo.getDynamicObject("executescheme");
            activityDy.set("executescheme", executeScheme);
            activityDy.set("scheme", executeScheme.getDynamicObject("scheme"));
            // New rows start in staging status. Scheme and rule are taken from the execution
            // scheme, not from the entry row.
            activityDy.set("activitystatus", ActivityStatusEnum.STAGING.getValue());
            activityDy.set("rule", executeScheme.getDynamicObject("assessrule"));
            // Uses the same status and enable codes that genAssessActivity writes.
            activityDy.set("status", "C");
            activityDy.set("enable", "1");
            activityDy.set("creator", RequestContext.get().getCurrUserId());
            activityDy.set("createtime", new Date());
            // Period and plan dates are all set to the current time here. Callers that need real
            // dates must change them later.
            activityDy.set("periodstartdate", new Date());
            activityDy.set("periodenddate", new Date());
            activityDy.set("planstarttime", new Date());
            activityDy.set("planendtime", new Date());
            activityDys[i] = activityDy;
        }
        OperateOption option = OperateOption.create();
        return OperationServiceHelper.executeOperate("save", "epa_activity", activityDys, option);
    }

    /**
     * 保存考核方案活动
     *
     * @param dys
     */
    public void saveActivity(DynamicObject[] dys) {
        ACTIVITY_ENTITY.save(dys);
    }

    /**
     * 获取考核组ids
     *
     * @param scopeId
     * @return
     */
    public List<Long> queryAssessGroupId(long scopeId) {
        // Passes false as the first argument and keeps only the ids, in the order the group
        // service returned the groups.
        DynamicObject[] scopeDys = ASSESS_GROUP_DOMAIN.queryListByScopeId(false, scopeId);
        return Arrays.stream(scopeDys).map(scopeDy -> scopeDy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * ihr接口获取提示文案
     *
     * @param formId
     * @param key
     * @return
     */
    public String getTips(String formId, String key, DynamicObject dy) {
        // Returns the first tip. A null or empty tip list gives an empty string, never null.
        List<String> tips = IHRCS_TIP_SERVICE.getTips(formId, key, dy);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }

    /*
     * 删除考核活动
     */
    public void deleteActivity(List<Object> pkIds) {
        // Deletes all given primary keys in one call to the entity service.
        ACTIVITY_ENTITY.delete(pkIds.toArray(new Object[0]));
    }

    /**
     * 根据区域领域id和区域实例ids查询区域评估表实例
     *
     * @param areaRegId   区域领域id
     * @param instanceIds 区域实例ids
     * @return 区域评估表实例
     */
    public DynamicObject[] queryAreaAssessTable(Long areaRegId, List<Long> instanceIds) {
        // A null or zero area registration id returns an empty array before instanceIds is
        // touched, so instanceIds may be null in that case only.
        if ((areaRegId == null) || (areaRegId == 0L)) {
            return new DynamicObject[0];
        }

        // Each of the three known area registrations has its own instance entity, and the ids are
        // loaded from that entity. Any other registration id gives an empty array.
        Long[] instanceId = instanceIds.toArray(new Long[0]);
        if ((areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK))) {

            return GEN_AREA_INSTANCE_ENTITY.loadDynamicObjectArray(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {

            return ADD_SUB_AREA_INS_ENTITY.loadDynamicObjectArray(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {

            return ATTACH_AREA_INS_ENTITY.loadDynamicObjectArray(instanceId);
        }
        return new DynamicObject[0];
    }

    public DynamicObject queryActivity(long pkId) {
        return ACTIVITY_ENTITY.loadSingle(pkId);
    }

    public DynamicObject queryTimmTag(long pkId) {
        return TIME_TAG_ENTITY.loadSingle(pkId);
    }

    public DynamicObject[] queryTimeTagArr(List<Long> timeTagIdList) {
        // Loads only number, name and cycletype for the requested tags. getTimeTagIdDynObjMap keys
        // the result by id.
        return TIME_TAG_ENTITY.query("number,name,cycletype", new QFilter("id", "in", timeTagIdList).toArray());
    }

    public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
        QFilter[] filters = {
            new QFilter("scheme", "=", schemeId)
        };
        // Returns id and executescheme for every activity of the scheme, across all years and
        // scopes.
        return ACTIVITY_ENTITY.query("id,executescheme", filters);
    }

    public DynamicObject[] queryActivityArrBySchemeId(long schemeId, long assessScopeId) {
        QFilter schemeFilter = new QFilter("scheme", "=", schemeId);
        // Narrows the scheme's activities to those whose execution scheme targets the given
        // assessment scope.
        schemeFilter.and("executescheme.assessscope.id", "=", assessScopeId);
        return ACTIVITY_ENTITY.query("period,periodstartdate,periodenddate", schemeFilter.toArray());
    }

    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        QFilter idFilter = new QFilter("id", "in", areaInstanceIds);
        // Reads the score and weight fields of the generic area instances, including the indicator
        // score and weight of each entry row.
        return GEN_AREA_INSTANCE_ENTITY.query("areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight", new QFilter[] {idFilter});
    }

    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        String selectFields = "id,person,empposrel,employee,org,affiliateadminorg,depemp";
        // Restricts the performance-file query to the person, employment, organisation and
        // department fields.
        return PERFFILE_DOMAIN_SERVICE.getPerffileListByIds(selectFields, ids);
    }

    public DynamicObject queryActivityAbstractInfo(Long activityId) {
        // Loads the summary fields shown for one activity: name, assessment type, period name,
        // assessment groups and the rule's target model.
        return ACTIVITY_ENTITY.queryOne("name, scheme.assesstype, periodname, assgroupentry.assgroup, rule.targetmodel", activityId);
    }

    public Map<Long, String> queryActivityNameByIds(List<Long> activityIds) {
        QFilter idFilter = new QFilter("id", "in", activityIds);
        DynamicObject[] activity = ACTIVITY_ENTITY.query("id,name", new QFilter[] {idFilter});
        // Maps each activity id to its name. Collectors.toMap throws if the query yields the same
        // id twice.
        return Arrays.stream(activity).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("name")));
    }

    /**
     * 考核活动启动(统一发布)
     *
     * @param activityId
     * @param joinActivityEvaluation
     * @return
     */
    public Tuple<String, String> startActivityUnifiedRelease(Long activityId, List<DynamicObject> joinActivityEvaluation, StartActivityUnifiedReleaseTask task) {
        // Collects one message per rejected group. The counts in the returned title are per
        // evaluation object, not per group.
        List<String> failMessage = new ArrayList<>(16);
        DynamicObject activityDy = queryActivity(activityId);
        String desc = ResManager.loadKDString("初始化过程中请勿退出页面，或执行保存等操作", "AssessActivityDomainService_15", "opmc-epa-business");
        // Reports progress at fixed points, 50, 55, 60 and 80, and always with the same "do not
        // leave the page" description.
        task.feedbackProgress(50, desc);
        // 1.考核组是否是统一设置
        DynamicObjectCollection assGroupDys = activityDy.getDynamicObjectCollection("assgroupentry");
        // 1.1考核组是否统一
        List<DynamicObject> assGroupsOfTableRequire = assGroupDys.stream().filter(assGroup -> assGroup.getBoolean("isasstablerequire")).collect(Collectors.toList());
        // Groups are split by isasstablerequire. Groups that require their own assess-table setup
        // are score-checked. Groups that do not are rejected outright for unified release.
        List<DynamicObject> assGroupsOfTableClose = assGroupDys.stream().filter(assGroup -> !assGroup.getBoolean("isasstablerequire")).collect(Collectors.toList());
        //检查指标分值和是否达到评分体系的基准最高分
        DynamicObject dynamicObject = queryScoreSystemById(activityDy.getLong("rule.scoresystem.id"));
        // maxScore is the benchmark that each required group's indicator scores must add up to
        // exactly (see checkIndctrScoreSum).
        BigDecimal maxScore = dynamicObject.getBigDecimal("maxscore");
        //需要单独配置的考核组检查
        List<DynamicObject> checkIndctrScoreSumFail = checkIndctrScoreSum(maxScore, assGroupsOfTableRequire);
        //本次启动的考核组
        Set<Long> longSet = joinActivityEvaluation
                .stream()
                .map(joinActivity1 -> joinActivity1.getLong("assgroup.id"))
                .collect(Collectors.toSet());
        // Messages are produced only for rejected groups that own at least one evaluation object
        // being started in this call. Rejected groups with no such object stay silent.
        task.feedbackProgress(55, desc);
        for (DynamicObject closeObj : assGroupsOfTableClose) {
            if (longSet.contains(closeObj.getLong("assgroup.id"))) {
                //提示：{0}: 考核组没有统一设置指标
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}: 考核组没有统一设置指标", "AssessActivityDomainService_5", "opmc-epa-business"), closeObj.getString("assgroup.name")));
            }
        }
        for (DynamicObject indctrScoreSum : checkIndctrScoreSumFail) {
            if (longSet.contains(indctrScoreSum.getLong("assgroup.id"))) {
                //提示：{0}: 考核组评估表要求设置中指标分值之和没有达到评分分制的基准最高分
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}: 考核组评估表要求设置中指标分值之和没有达到评分分制的基准最高分", "AssessActivityDomainService_6", "opmc-epa-business"), indctrScoreSum.getString("assgroup.name")));
            }
        }
        //合并需要关闭单独配置的考核组
        assGroupsOfTableClose.addAll(checkIndctrScoreSumFail);
        // failGroupIds joins both kinds of rejected group: groups without their own setup and
        // required groups whose sum failed.
        Set<Long> failGroupIds = assGroupsOfTableClose.stream().map(assGroupDy -> assGroupDy.getLong("assgroup.id")).collect(Collectors.toSet());
        //初始化过程对象:去除异常的,存在指标
        List<DynamicObject> successActivityEvaluation = new ArrayList<>(16);
        // Drops every evaluation object whose group was rejected and keeps the rest in their
        // original order.
        for (DynamicObject joinActivity : joinActivityEvaluation) {
            if (!failGroupIds.contains(joinActivity.getLong("assgroup.id"))) {
                successActivityEvaluation.add(joinActivity);
            }
        }
        task.feedbackProgress(60, desc);
        // If no object survives, nothing is written and the activity keeps its current status.
        if (successActivityEvaluation.size() > 0) {
            changeStartUpActivityUnifiedRelease(activityDy, successActivityEvaluation);
        }
        task.feedbackProgress(80, desc);
        //提示：共{0}条数据，启动成功{1}条，失败{2}条
        String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，启动成功{1}条，失败{2}条",
                                                                    "AssessActivityDomainService_7",
                                                                    "opmc-epa-business"),
                                            joinActivityEvaluation.size(),
                                            successActivityEvaluation.size(),
                                            joinActivityEvaluation.size() - successActivityEvaluation.size());
        // Example: 10 objects submitted and 3 of them in rejected groups give "total 10, succeeded
        // 7, failed 3". The second value holds the group messages joined by line breaks.
        return Tuple.create(title, String.join("\n", failMessage));
    }

    /**
     * 启动统一发布
     *
     * @param activityDy
     * @param successActivityEvaluation
     */
    private void changeStartUpActivityUnifiedRelease(DynamicObject activityDy, List<DynamicObject> successActivityEvaluation) {
        // Order matters here. changeActivityEvaluation sets nodeindex to 1 in memory first, and
        // activityRecordObjects then copies that nodeindex into each new process record.
        changeActivityEvaluation(successActivityEvaluation);
        activityRecordObjects(activityDy, successActivityEvaluation, true);

        // The prepared evaluation objects are saved before the activity itself is saved.
        ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(successActivityEvaluation.toArray(new DynamicObject[0]));

        // Marks the activity as executing. Only group entries that own a started object are marked
        // as started; the other entries keep their current status.
        activityDy.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
        Set<Long> startGroupIds = successActivityEvaluation
                .stream()
                .map(assGroupDy1 -> assGroupDy1.getLong("assgroup.id"))
                .collect(Collectors.toSet());
        List<DynamicObject> successAssGroupDys = new ArrayList<>(16);
        for (DynamicObject assGroupDy : activityDy.getDynamicObjectCollection("assgroupentry")) {
            if (startGroupIds.contains(assGroupDy.getLong("assgroup.id"))) {
                assGroupDy.set("assgroupstatus", AssGroupStatus.STARTED.getStatus());
                // Only the started group entries are collected, and these are passed on for
                // assess-table initialisation.
                successAssGroupDys.add(assGroupDy);
            }
        }
        saveActivity(new DynamicObject[] {activityDy});

        // Re-reads the evaluation objects by id after saving. The following steps therefore
        // receive the loaded objects, not the in-memory list.
        Long[] evalObjIds = successActivityEvaluation.stream().map(joinActivity -> joinActivity.getLong("id")).toArray(Long[]::new);
        DynamicObject[] evalObjDys = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.loadDynamicObjectArray(evalObjIds);

        ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.initEvalObjAssessTableInfoForActivity(successAssGroupDys, evalObjDys);

        // Records the activity in each affected performance file as the final step.
        recordPerfActive(activityDy, evalObjDys);
    }

    /**
     * 所有评价对象修改为:待考核(目标制定)
     */
    private void changeActivityEvaluation(List<DynamicObject> assGroupsOfTable) {
        // Sets each object to in-progress, places it at the target-formulating node with the
        // target-formulated node status, and resets nodeindex to 1.
        assGroupsOfTable.forEach(activityEvaluation -> {
            activityEvaluation.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            activityEvaluation.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            activityEvaluation.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            activityEvaluation.set("nodeindex", 1);
        });
    }

    private void activityRecordObjects(DynamicObject activityDy, List<DynamicObject> assGroupsOfTable, boolean isUnified) {
        // 3.创建评价对象流程节点
        List<DynamicObject> activityRecordList = new ArrayList<>(16);

        // Builds one process record per evaluation object and saves them all in one batch at the
        // end.
        assGroupsOfTable.forEach(activityEvaluation -> {
            DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
            activityRecord.set("actevalobj", activityEvaluation.getLong("id"));
            activityRecord.set("nodeindex", activityEvaluation.get("nodeindex"));
            // In unified release, each record is written at the target-formulated node and status
            // and given an end time of now, so it is stored as a finished step. In self-filling
            // mode the record sits at the target-formulating node with no end time.
            if (isUnified) {
                activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
                activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
                activityRecord.set("endtime", new java.util.Date());
            } else {
                activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
                activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            }
            // The start type is the fixed code "20" for both modes. Period and activity come from
            // the activity, and assessment year and group come from each object.
            activityRecord.set("starttype", "20");
            activityRecord.set("assessperiod", activityDy.get("period"));
            activityRecord.set("assessyear", activityEvaluation.get("assessyear"));
            activityRecord.set("activity", activityDy.get("id"));
            activityRecord.set("perforg", activityEvaluation.get("assgroup.id"));
            // Reads the current request user inside the loop. Every record in one call gets the
            // same creator.
            long currUserId = RequestContext.get().getCurrUserId();
            activityRecord.set("creator", currUserId);
            activityRecordList.add(activityRecord);
        });
        ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 批量启动自填
     *
     * @param assessActivity
     * @param joinActivityEvaluation
     * @return
     */
    public boolean startActivitySelfFilling(DynamicObject assessActivity, List<DynamicObject> joinActivityEvaluation, StartActivitySelfFillingTask task) {
        // Any exception is logged and false is returned. This method opens no transaction, so
        // saves that finished before the failure stay in place.
        try {
            String desc = ResManager.loadKDString("初始化过程中请勿退出页面，或执行保存等操作", "AssessActivityDomainService_15", "opmc-epa-business");
            // The evaluation objects are handed to changeJoinActivity for this activity before
            // they are saved in the next step.
            ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.changeJoinActivity(assessActivity, joinActivityEvaluation);
            task.feedbackProgress(50, desc);
            ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(joinActivityEvaluation.toArray(new DynamicObject[0]));
            // 3.创建评价对象流程节点
            activityRecordObjects(assessActivity, joinActivityEvaluation, false);
            // Group entries are marked as started only when at least one object being started
            // belongs to that group.
            Set<Long> startAssGroup = joinActivityEvaluation.stream().map(joinActivity -> joinActivity.getLong("assgroup.id")).collect(Collectors.toSet());
            assessActivity.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
            for (DynamicObject assGroupDy : assessActivity.getDynamicObjectCollection("assgroupentry")) {
                if (startAssGroup.contains(assGroupDy.getLong("assgroup.id"))) {
                    assGroupDy.set("assgroupstatus", AssGroupStatus.STARTED.getStatus());
                }
            }
            saveActivity(new DynamicObject[] {assessActivity});
            task.feedbackProgress(60, desc);
            Long[] ids = joinActivityEvaluation.stream().map(joinActivity -> joinActivity.getLong("id")).toArray(Long[]::new);
            // Unlike the unified path, assess-table info is initialised from the object ids alone,
            // without the group entries.
            ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.initEvalObjAssessTableInfo(ids);
            // Adds an activity row to each object's performance file, using the in-memory objects.
            recordPerfActive(assessActivity, joinActivityEvaluation.toArray(new DynamicObject[0]));
            task.feedbackProgress(80, desc);
            return true;
        } catch (Exception exception) {
            LOGGER.error("startActivityselfFilling", exception);
        }
        return false;
    }

    /**
     * 发起绩效档案流程
     *
     * @param evalObjDys 评估对象实体
     */
    private void recordPerfActive(DynamicObject activityDy, DynamicObject[] evalObjDys) {
        // Collects the performance-file id of every object. Several objects can share one file.
        List<Long> perFileSourceVIds = Arrays
                .stream(evalObjDys)
                .map(
                        evalObjDy ->
                                evalObjDy.getLong(
                                        "perffile.id"))
                .collect(
                        Collectors
                                .toList
                                        ());
        //不去除人员不变的考核评价对象,全部生成绩档生成考核记录
        //最后一次的对象
        Map<Long, Long> objectMap = Arrays
                .stream(
                        evalObjDys)
                .collect(
                        Collectors.toMap(
                                evalObjDy ->
                                        evalObjDy.getLong(
                                                "perffile.id"),
                                evalObjDy ->
                                        evalObjDy.getLong(
                                                "id"),
                                (key1, key2) ->
                                        key2));
        // The toMap above keeps the later object when two share a file. For example, objects 11
        // and 12 on file 7 give 7→12, so the file's new activity row points at object 12.
        List<DynamicObject> batchDyc = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = PERFFILE_DOMAIN_SERVICE.loadDynamicObjectArray(perFileSourceVIds);
        // Each loaded file is copied into a new empty file object, and one activity entry row is
        // added to the copy. The stored file is not changed in place.
        for(DynamicObject dynamicObject : dynamicObjects){
            DynamicObject generatePerf = PERFFILE_DOMAIN_SERVICE.generateEmpty();
            //复制最新档案数据
            HRDynamicObjectUtils.copy(dynamicObject, generatePerf);
            //生成考核记录
            DynamicObjectCollection resultentryentity =
                    generatePerf.getDynamicObjectCollection(
                            "activityentryentity");
            DynamicObject addNew = resultentryentity.addNew();
            addNew.set("activity", activityDy.getLong("id"));
            // Links the new row to the activity and to the evaluation object chosen for this file
            // in objectMap.
            addNew.set("actevalobj", objectMap.get(dynamicObject.getLong("id")));
            batchDyc.add(generatePerf);
        }
        DynamicObject[] dycs = batchDyc.toArray(new DynamicObject[0]);
        // The history save runs only when at least one file was loaded. It saves the copies as a
        // new pmd_perffile version that takes effect immediately, in one atomic transaction.
        if (!HRObjectUtils.isEmpty(dycs) && dycs.length != 0) {
            HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
            hisVersionParamBo.setEffImmediately(true);
            hisVersionParamBo.setAtomicTrans(true);
            hisVersionParamBo.setEntityNumber(
                    "pmd_perffile");
            hisVersionParamBo.setOperateType(
                    EnumHisOperateType.SAVE_VERSION
                            .getType());
            hisVersionParamBo.setHisDyns(dycs);
            HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
        }
    }

    /**
     * 考核组存在单独配置区域要校验指标分之和
     *
     * @param maxScore                 基准最高分
     * @param assGroupsOfTableRequire 需要单独配置考核组
     */
    public List<DynamicObject> checkIndctrScoreSum(BigDecimal maxScore, List<DynamicObject> assGroupsOfTableRequire) {
        // A group fails when its summed indicator scores differ from maxScore in either direction.
        // BigDecimal.compareTo ignores scale, so 100 and 100.00 count as equal.
        List<DynamicObject> failAssGroups = new ArrayList<>(16);
        for (DynamicObject assGroupsOfTable : assGroupsOfTableRequire) {
            BigDecimal scoreSum = BigDecimal.ZERO;
            // Only the normative-indicator area instances configured for this group are summed.
            DynamicObject[] normIndctrArea = querySingleGroupNormIndctrArea(assGroupsOfTable);
            //求和
            for (DynamicObject dynamicObject : normIndctrArea) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    BigDecimal entryBigDecimal = entry.getBigDecimal("indctrscore");
                    // Example with maxScore 100: scores 40 + 30 + 30 pass, 40 + 30 + 20 = 90 fail,
                    // and 110 fails too. A group with no normative area sums to 0. A null
                    // indctrscore makes add throw.
                    scoreSum = scoreSum.add(entryBigDecimal);
                }
            }
            if (maxScore.compareTo(scoreSum) != 0) {
                failAssGroups.add(assGroupsOfTable);
            }
        }
        return failAssGroups;
    }

    /**
     * 单个考核组,查得规范指标区域数据
     *
     * @return
     */
    public DynamicObject[] querySingleGroupNormIndctrArea(DynamicObject assGroupsOfTable) {
        // Keeps only the asstableconfentry rows whose area is the normative-indicator registration
        // and collects their area-instance ids.
        List<Long> areaInsIds = new ArrayList<>(16);
        for (DynamicObject assTableConf : assGroupsOfTable.getDynamicObjectCollection("asstableconfentry")) {
            Long areaRegId = assTableConf.getDynamicObject("area").getLong("id");
            boolean isNormIndecrArea = AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId);
            if (isNormIndecrArea) {
                areaInsIds.add(assTableConf.getLong("areainstance"));
            }
        }
        // Loads the collected instances through queryAreaAssessTable. An empty id list yields
        // whatever the instance entity returns for no ids.
        return queryAreaAssessTable(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId(), areaInsIds);
    }

    public boolean checkEndAssessStatus(Long activityId) {
        // Returns true when the activity still has evaluation objects in progress.
        return ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.isExistsInProgress(activityId);
    }

    public void endActivity(Long activityId) {
        DynamicObject activityDy = queryActivity(activityId);
        // Marks the activity completed with an end date of now. The activity must exist, or set
        // fails on null.
        activityDy.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
        activityDy.set("enddate", new Date());
        saveActivity(new DynamicObject[] {activityDy});
    }

    public void fileActivity(DynamicObject[] dynamicObjects, Long activityId) {
        List<Object> objIds = Arrays.stream(dynamicObjects).map(dy -> dy.getPkValue()).collect(Collectors.toList());
        LOGGER.info("AssessActivityDomainService.fileActivity,activityId:{},objIds:{}", activityId, objIds);
        // requiresNew runs filing in its own transaction, separate from any transaction the caller
        // holds.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Performance results are written only when the activity has evaluation objects. The
            // status update below runs either way.
            if (ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.isExistsEvalObj(activityId)) {
                PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = new PerfResultDomainService();
                PERF_RESULT_DOMAIN_SERVICE.savePerfResult(dynamicObjects, activityId);
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                // "20" is the result-sync code that the list version of fileActivity treats as
                // already filed, so a second filing attempt is rejected there.
                dynamicObject.set("ressyncstatus", "20");
            }
            ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(dynamicObjects);
        } catch (Exception exp) {
            // Any failure marks the transaction for rollback and is rethrown. close in finally
            // ends the transaction on both paths.
            txHandle.markRollback();
            throw exp;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据执行方案生成考核活动
     *
     * @param year 考核年
     * @param start 计划启动时间
     * @param end 计划结束时间
     * @param executeSchemeId 执行方案id
     * @return
     */
    public Map<String, Object> genAssessActivity(Date year, Date start, Date end, Long executeSchemeId) {

        // The result map always has data, success and errorCode. On success, data is an empty
        // list. On failure, data is the message text, success is false and errorCode is "failed".
        Map<String, Object> resultMap = new HashMap<>(16);
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put("data", data);
        resultMap.put("success", true);
        resultMap.put("errorCode", "success");
        // Rejects missing arguments and a start date after the end date. A start date equal to the
        // end date is accepted.
        if (year == null || start == null || end == null || executeSchemeId == null || start.compareTo(end) > 0) {
            String errorMsg = ResManager.loadKDString("参数错误，不可生成考核活动", "AssessActivityDomainService_8", "opmc-epa-business");
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        int yearInt = HRDateTimeUtils.getYear(year);
        long currUserId = RequestContext.get().getCurrUserId();

        DynamicObject executeSchemeDynObj = EXECUTE_SCHEME_ENTITY.loadSingle(executeSchemeId);
        DynamicObject[] schemeDynObjArr = ASSESS_SCHEME_DOMAIN_SERVICE.getSchemeArrBySchemeIdList(Collections.singletonList(executeSchemeDynObj.getLong("scheme.id")));

        // The check also rejects the call when the parent scheme's schstatus is "20", the case the
        // message calls terminated.
        List<String> schemeStoppedNameList = Arrays.stream(schemeDynObjArr)
                .filter(schemeDynObj -> HRStringUtils.equals(schemeDynObj.getString("schstatus"), "20"))
                .map(schemeDynObj -> schemeDynObj.getString("name"))
                .collect(Collectors.toList());

        if (!schemeStoppedNameList.isEmpty()) {
            String schemeStoppedName = String.join(",", schemeStoppedNameList);
            String errorMsg = String.format(ResManager.loadKDString("%s考核计划已终止，不可生成考核活动", "AssessActivityDomainService_9", "opmc-epa-business"), schemeStoppedName);
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        // Looks up activities already generated for this execution scheme in the same assessment
        // year.
        DynamicObject[] activityDynObjArr = queryActivityByExecuteSchemeIdList(Collections.singletonList(executeSchemeId), year);
        // Keyed by execution-scheme id. More than one existing activity for the same scheme and
        // year would make toMap throw.
        Map<Long, DynamicObject> executeSchemeActivityMap =
                Arrays.stream(activityDynObjArr)
                        .collect(Collectors.toMap(activityDynObj -> activityDynObj.getLong("executescheme.id"), activityDynObj -> activityDynObj));

        List<String> existActivityExecuteSchemeList = new ArrayList<>(executeSchemeActivityMap.size());
        long executeId = executeSchemeDynObj.getLong("id");
        DynamicObject activityDynObj = executeSchemeActivityMap.get(executeId);
        if (activityDynObj != null) {
            existActivityExecuteSchemeList.add(executeSchemeDynObj.getString("name"));
        }
        // At most one name can be collected, because only one execution scheme is checked. The
        // list keeps the message format shared with joined names.
        if (!existActivityExecuteSchemeList.isEmpty()) {
            String joinStr = String.join("、", existActivityExecuteSchemeList);
            String errorMsg = String.format(ResManager.loadKDString("%s-已生成考核活动。", "AssessActivityDomainService_10", "opmc-epa-business"), joinStr);
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        // Asks for a number only after every check has passed, so a rejected call uses no number.
        String[] batchNumber = getBatchNumber(1);

        DynamicObject[] needSaveActivityDynObjArr = new DynamicObject[1];
        Map<Long, DynamicObject> timeTagIdDynObjMap = getTimeTagIdDynObjMap(Collections.singletonList(executeSchemeDynObj.getLong("timetag.id")));
        Map<Long, DynamicObject> workFlowIdDynObjMap = getWorkFlowDynObjMap(Collections.singletonList(executeSchemeDynObj.getLong("perfworkflow.id")));
        Map<Long, List<DynamicObject>> assessGroupIdMap = getAssessGroupIdDynObjMap(Collections.singletonList(executeSchemeDynObj.getLong("assessscope.id")));
        // If the scheme has no matching permission setting, the lookup below yields null and
        // processpermsetting stays empty.
        Map<Long, Long> passNodeMap = getPassNodeSettingValue(Collections.singletonList(executeSchemeDynObj.getLong("id")));
        // The steps run in a fixed order: fill the header, then the time plan from the workflow's
        // shown nodes, then one group row per group in the scope.
        DynamicObject emptyAssessActivityDynObj = setEmptyAssessActivityByExecuteScheme(year, start, end, yearInt, batchNumber[0], currUserId, timeTagIdDynObjMap, executeSchemeDynObj);
        setTimePlanEntry(workFlowIdDynObjMap, executeSchemeDynObj, emptyAssessActivityDynObj);
        setAssessGroupEntry(assessGroupIdMap, executeSchemeDynObj, emptyAssessActivityDynObj);
        emptyAssessActivityDynObj.set("processpermsetting", passNodeMap.get(executeSchemeDynObj.getLong("id")));
        needSaveActivityDynObjArr[0] = emptyAssessActivityDynObj;
        // setActivityAndCopyFlow receives the activity before the save.
        ActivityPermissionUtils.setActivityAndCopyFlow(needSaveActivityDynObjArr);
        saveActivity(needSaveActivityDynObjArr);
        return resultMap;

    }

    private Map<Long, Long> getPassNodeSettingValue(List<Long> excuteSchemeIds) {
        // Only rows with iscurrentversion "0" are read, newest createtime first.
        QFilter filter = new QFilter("iscurrentversion", "=", "0");
        filter.and(new QFilter("excutescheme", "in", excuteSchemeIds));
        DynamicObject[] datas = BusinessDataServiceHelper.load(
                "epa_processpermsetting",
                "id,excutescheme.id",
                new QFilter[] {filter},
                "createtime desc");
        if (datas.length > 0) {
            // The merge keeps the first value, so each execution scheme maps to its newest
            // setting. For example, settings 20 (newer) and 10 (older) for scheme 5 give 5→20.
            return Arrays.stream(datas)
                    .collect(Collectors.toMap(DynamicObject1 -> DynamicObject1.getLong("excutescheme.id"), DynamicObject1 -> DynamicObject1.getLong("id"), (key1, key2) -> key1, HashMap::new));
        } else {
            return new HashMap<Long, Long>();
        }
    }

    public DynamicObject[] queryWorkFlowArr(List<Long> workFlowIdList) {
        // Loads only the workflow entry rows with each node and its isshow flag. That is enough
        // for setTimePlanEntry.
        return PERF_WORK_FLOW_ENTITY_SERVICE.query("entryentity,entryentity.node,entryentity.isshow", new QFilter("id", "in", workFlowIdList).toArray());
    }

    private Map<Long, DynamicObject> getWorkFlowDynObjMap(List<Long> workFlowIdList) {
        DynamicObject[] workFlowArr = queryWorkFlowArr(workFlowIdList);
        // Keys workflows by id. A workflow id missing from the result later makes setTimePlanEntry
        // fail on null.
        return Arrays.stream(workFlowArr).collect(Collectors.toMap(workFlowDynObj -> workFlowDynObj.getLong("id"), workFlowDynObj -> workFlowDynObj));
    }

    private Map<Long, DynamicObject> getTimeTagIdDynObjMap(List<Long> timeTagIdList) {
        DynamicObject[] timeTagArr = queryTimeTagArr(timeTagIdList);
        // Keys time tags by id for setEmptyAssessActivityByExecuteScheme. A missing tag makes that
        // method fail on null.
        return Arrays.stream(timeTagArr).collect(Collectors.toMap(timeTagDynObj -> timeTagDynObj.getLong("id"), timeTagDynObj -> timeTagDynObj));
    }

    private DynamicObject setEmptyAssessActivityByExecuteScheme(Date year, Date start, Date end, int yearInt, String number, long currUserId,
        Map<Long, DynamicObject> timeTagIdDynObjMap, DynamicObject executeSchemeDynObj) {
        DynamicObject emptyAssessActivityDynObj = genEmptyAssessActivityDynObj();
        emptyAssessActivityDynObj.set("year", year);
        emptyAssessActivityDynObj.set("executescheme", executeSchemeDynObj);
        emptyAssessActivityDynObj.set("scheme", executeSchemeDynObj.getLong("scheme.id"));
        long timeTagId = executeSchemeDynObj.getLong("timetag.id");
        DynamicObject timeTag = timeTagIdDynObjMap.get(timeTagId);
        // The period is built from yearInt and the tag loaded from the map. The name uses the
        // execution scheme's own timetag.name.
        String period = yearInt + timeTag.getString("name");
        // Formats the year with the default time zone to give the four-digit year at the start of
        // the activity name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // The name joins the year, the time-tag name and the assessment-scope name in front of the
        // localized activity suffix.
        String activityName = MessageFormat.format(ResManager.loadKDString("{0}{1}{2}考核活动", "AssessActivityDomainService_14", "opmc-epa-business"), sdf.format(year),
            executeSchemeDynObj.getString("timetag.name"), executeSchemeDynObj.getString("assessscope.name"));
        emptyAssessActivityDynObj.set("period", period);
        emptyAssessActivityDynObj.set("periodname", period);
        emptyAssessActivityDynObj.set("name", activityName);
        emptyAssessActivityDynObj.set("number", number);
        // Generated activities start as to-be-executed, unlike initActivity, which starts them in
        // staging.
        emptyAssessActivityDynObj.set("activitystatus", ActivityStatusEnum.TO_BE_EXECUTE.getValue());
        emptyAssessActivityDynObj.set("status", "C");
        emptyAssessActivityDynObj.set("enable", "1");
        emptyAssessActivityDynObj.set("creator", currUserId);
        emptyAssessActivityDynObj.set("periodstartdate", start);
        emptyAssessActivityDynObj.set("periodenddate", end);
        return emptyAssessActivityDynObj;
    }

    private void setTimePlanEntry(Map<Long, DynamicObject> workFlowIdDynObjMap, DynamicObject executeSchemeDynObj, DynamicObject emptyAssessActivityDynObj) {
        long workFlowId = executeSchemeDynObj.getLong("perfworkflow.id");
        DynamicObject workFlowDynObj = workFlowIdDynObjMap.get(workFlowId);
        DynamicObjectCollection nodeSettingColl = workFlowDynObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection timePlanEntry = emptyAssessActivityDynObj.getDynamicObjectCollection("timeplanentry");
        // seq is the node's position in the workflow, not a count of added rows. For example,
        // shown nodes at positions 0, 2 and 3 get seq 0, 2 and 3. rebuildActivityTimeplanEntry
        // numbers them 0, 1 and 2 instead.
        for (int j = 0; j < nodeSettingColl.size(); j++) {
            DynamicObject nodeSetting = (DynamicObject) nodeSettingColl.get(j);
            if (nodeSetting.getBoolean("isshow")) {
                DynamicObject timePlan = timePlanEntry.addNew();
                timePlan.set("activity", nodeSetting.getLong("node.id"));
                timePlan.set("seq", j);
            }
        }
    }

    private void setAssessGroupEntry(Map<Long, List<DynamicObject>> assessGroupIdMap, DynamicObject executeSchemeDynObj, DynamicObject emptyAssessActivityDynObj) {
        DynamicObjectCollection assessGroupEntry = emptyAssessActivityDynObj.getDynamicObjectCollection("assgroupentry");
        long assessScopeId = executeSchemeDynObj.getLong("assessscope.id");
        // A scope with no groups has no map key. get then returns null and the loop throws.
        List<DynamicObject> assessGroupList = assessGroupIdMap.get(assessScopeId);
        for (int j = 0; j < assessGroupList.size(); j++) {
            DynamicObject assessGroup = assessGroupList.get(j);
            DynamicObject newAssessGroup = assessGroupEntry.addNew();
            // Adds one group row per group in the scope, with seq 0, 1, 2 … in the order the
            // groups were returned.
            newAssessGroup.set("assgroup", assessGroup.getLong("id"));
            newAssessGroup.set("seq", j);
        }
    }

    private Map<Long, List<DynamicObject>> getAssessGroupIdDynObjMap(List<Long> executeSchemeAssessGroupIdList) {
        DynamicObject[] assessGroupArr = ASSESS_GROUP_ENTITY_SERVICE.queryListByScopeIdList(executeSchemeAssessGroupIdList);
        // Groups the assessment groups by object scope id. setAssessGroupEntry reads them back by
        // the execution scheme's scope.
        return Arrays.stream(assessGroupArr).collect(Collectors.groupingBy(assessGroupDynObj -> assessGroupDynObj.getLong("objectscope.id")));
    }

    /**
     * 查询考核活动所属考核计划的创建人
     *
     * @param activityId
     * @return
     */
    public Long queryActivitySchemeCreator(Long activityId) {
        DynamicObject activity = ACTIVITY_ENTITY.queryOne("id, scheme.creator", activityId);
        // Returns the creator id of the activity's scheme, read through the scheme reference.
        return activity.getDynamicObject("scheme").getLong("creator.id");
    }

    public DynamicObject[] queryActivityByPeriod(String activityPeriod) {
        // Matches the period text exactly, for example "2024Q1" as built in initActivity.
        return ACTIVITY_ENTITY.query("id", new QFilter[] {
            new QFilter("period", "=", activityPeriod)
        });
    }

    /**
     * 根据活动评价对象id批量查询活动过程记录
     *
     * @param actObjIds 活动评价对象id
     * @return 活动过程记录集合
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActId(List<Long> actObjIds) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime";
        // Loads the process records of the given evaluation objects.
        DynamicObject[] actRecords = ACTIVITY_RECORD_ENTITY.query(selectProperties, new QFilter[] {
            new QFilter("actevalobj", "in", actObjIds)
        });
        // Groups records by evaluation object. Objects with no records have no key in the map.
        return Arrays.stream(actRecords).collect(Collectors.groupingBy(actRecord -> actRecord.getLong("actevalobj")));
    }

    /**
     * 根据考核年查询执行方案集合
     *
     * @param assessYear 考核年
     * @return 执行方案集合
     */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String assessYear) {
        return ACTIVITY_ENTITY.queryExecuteSchemeByPeriod(assessYear);
    }

    /**
     * 根据活动id查询执行方案
     *
     * @param id 考核活动id
     * @return
     */
    public DynamicObject getExecuteSchemeById(Long id) {
        // Loads the full activity, then loads its execution scheme with a filter on that scheme's
        // id.
        DynamicObject dynamicObject = ACTIVITY_ENTITY.loadSingle(id);
        QFilter schemeFilter = new QFilter("id", "=", dynamicObject.getLong("executescheme.id"));
        return EXECUTE_SCHEME_ENTITY.loadDynamicObject(new QFilter[] {
            schemeFilter
        });
    }

    /**
     * 根据考核计划id查询计划相关信息
     *
     * @param schemeId 考核计划id
     * @return
     */

    public DynamicObject getSchemeById(long schemeId) {
        return ASSESS_SCHEME_ENTITY_SERVICE.loadSingle(schemeId);
    }

    public DynamicObject genEmptyAssessActivityDynObj() {
        return ACTIVITY_ENTITY.generateEmptyDynamicObject();
    }

    /**
     * 根据考核活动查询绩效流程
     *
     * @param activityId 考核活动id
     * @return 考核活动绩效流程
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        // A missing activity returns null.
        DynamicObject activity = ACTIVITY_ENTITY.queryOne("perfworkflow, executescheme.perfworkflow", new QFilter[] {
            new QFilter("id", "=", activityId)
        });
        if (activity == null) {
            return null;
        }

        // The activity's own workflow takes precedence. The execution scheme's workflow is used
        // only when the activity has none. If neither exists, the method returns null.
        DynamicObject perfWorkFlow = activity.getDynamicObject("perfworkflow");
        if (perfWorkFlow == null) {
            perfWorkFlow = activity.getDynamicObject("executescheme.perfworkflow");
        }
        if (perfWorkFlow == null) {
            return null;
        }
        // Reloads the chosen workflow through the workflow entity service by its primary key.
        return PERF_WORK_FLOW_ENTITY_SERVICE.queryOne(perfWorkFlow.getPkValue());
    }

    /**
     * 判断是否存在执行方案下存在指定考核年的活动（去除指定id）
     *
     * @param executeSchemeId id 执行方案id
     * @param year 考核年
     * @param activityId 活动id
     * @return 否存在执行方案下存在指定考核年的活动（去除指定id）
     */
    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long activityId) {
        return ACTIVITY_ENTITY.isExistActivityByExecuteSchemeId(executeSchemeId, year, activityId);
    }

    /**
     * 根据执行方案id列表查询指定考核年的考核活动
     *
     * @param executeSchemeIdList id 执行方案id
     * @param year 考核年
     * @return 考核活动
     */
    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIdList, Date year) {
        return ACTIVITY_ENTITY.queryActivityByExecuteSchemeIdList(executeSchemeIdList, year);
    }

    /**
     * 根据考核活动id-查询评估表
     *
     * @param activityId
     * @return
     */
    public DynamicObject queryAssessFormByActId(Long activityId) {
        QFilter[] qFilters = {
            new QFilter("id", "=", activityId)
        };
        DynamicObject activityDy = ACTIVITY_ENTITY.queryOne("id, assessform", qFilters);
        // Returns null when the activity is not found, and otherwise its assessform reference,
        // which may itself be null.
        return ObjectUtils.isEmpty(activityDy) ? null : activityDy.getDynamicObject("assessform");
    }

    /**
     * 校验考核活动绩效汇总节点的评估对象中是否存在未退出的评估对象
     *
     * @param activityId 活动id
     * @return 存在true 不存在false
     */
    public boolean checkSumRecord(Long activityId) {
        // Finds the evaluation objects that have a process record at the performance-summary node
        // of this activity.
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter nodeFilter = new QFilter("assessnode", "=", NodeTabMapEnum.PERF_SUM.getNodeId());
        DynamicObject[] record = ACTIVITY_RECORD_ENTITY.query("actevalobj", new QFilter[] {
            activityFilter, nodeFilter
        });
        List<Long> actObjIds = Arrays.stream(record).map(dy -> dy.getLong("actevalobj")).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", actObjIds);
        // Returns true when any of those objects has a status other than exited.
        QFilter statusFilter = new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        // 存在true 不存在false
        return EPA_ACTEVALOBJ.isExists(new QFilter[] {
            idFilter, statusFilter
        });
    }

    /**
     * 根据考核活动id查询考核活动,并关联评估表
     *
     * @param activityId 考核活动id
     * @return 动态实体集合
     */
    public DynamicObject queryAssessFormByActivityId(Long activityId) {
        // 1.查询考核活动关联的评估表
        QFilter[] qFilters = {
            new QFilter("id", "=", activityId)
        };
        // The activity must exist. An activity without an assessment form gives id 0, and the form
        // query runs with 0.
        DynamicObject activityDy = ACTIVITY_ENTITY.queryOne("id, assessform.id", qFilters);
        return ASSESS_FORM_ENTITY_SERVICE
            .queryOne("id,evasumlimit,limitminratio,limitmaxratio,scorecalcway,numaccuracy", Long.valueOf(activityDy.getLong("assessform.id")));
    }

    /**
     * 获取考核活动时间计划中最大的节点Id
     *
     * @param activityId
     * @return
     */
    public Long getMaxNodeIdByActivity(long activityId) {
        // Returns 0 when the activity is missing or its time plan is empty.
        Long maxNodeId = 0L;
        DynamicObject activityObj = ACTIVITY_ENTITY.queryOne("timeplanentry,timeplanentry.activity", activityId);
        if (activityObj != null) {
            DynamicObjectCollection timeplanentry = activityObj.getDynamicObjectCollection("timeplanentry");

            // Picks the largest node id, not the last row. For example, plan nodes 3, 9 and 5 give
            // 9.
            maxNodeId = timeplanentry.stream()
                    .max(Comparator.comparing((obj) -> obj.getDynamicObject("activity").getLong("id")))
                    .map((obj) -> obj.getDynamicObject("activity").getLong("id")).orElse(0L);
        }
        return maxNodeId;
    }

    /**
     * 重新构建考核活动时间计划集合
     *
     * @param activityId
     */
    public void rebuildActivityTimeplanEntry(Long activityId) {
        // 获取活动原始数据
        DynamicObject activityObj = ACTIVITY_ENTITY.queryOne(activityId);
        // Reads the entry rows of the workflow that the activity references.
        DynamicObjectCollection perfWorkflowEntryEntity = activityObj.getDynamicObjectCollection("perfworkflow.entryentity");
        // An empty or absent workflow entry list leaves the existing plan unchanged, and nothing
        // is saved.
        if (CollectionUtils.isNotEmpty(perfWorkflowEntryEntity)) {
            DynamicObjectCollection timeplanEntry = activityObj.getDynamicObjectCollection("timeplanentry");
            timeplanEntry.clear();
            int i = 0;
            for (DynamicObject entry : perfWorkflowEntryEntity) {
                if (entry.getBoolean("isshow")) {
                    DynamicObject timeplanObj = timeplanEntry.addNew();
                    timeplanObj.set("activity", entry.get("node"));
                    // Unlike setTimePlanEntry, seq counts only the added rows, so shown nodes
                    // always get 0, 1, 2 … with no gaps.
                    timeplanObj.set("seq", i++);
                }
            }
            activityObj.set("timeplanentry", timeplanEntry);
            ACTIVITY_ENTITY.saveOne(activityObj);
        }
    }

    /**
     * 复制流程
     *
     * @param perfWorkFlowDyn
     * @param activityId
     * @return
     */
    public DynamicObject copyWorkFlow(DynamicObject perfWorkFlowDyn, Long activityId) {
        // The copy gets a fresh id that also serves as its boid. id and bsled are not copied from
        // the source.
        Long id = ORM.create().genLongId("epa_perfworkflow");
        DynamicObject newPerfWorkFlow = PERF_WORK_FLOW_ENTITY_SERVICE.generateEmptyDynamicObject();
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
        ignoreKeys.add("bsled");
        HRDynamicObjectUtils.copy(perfWorkFlowDyn, newPerfWorkFlow, ignoreKeys);
        newPerfWorkFlow.set("id", id);
        newPerfWorkFlow.set("boid", id);
        LocalDateTime currentTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String currentTimeString = currentTime.format(formatter);
        // Appends a 14-digit yyyyMMddHHmmss timestamp to the source number so the copy's number
        // differs from the source's.
        String number = newPerfWorkFlow.getString("number") + currentTimeString;
        newPerfWorkFlow.set("number", number);
        newPerfWorkFlow.set("activityid", activityId);
        newPerfWorkFlow.set("iscurrentversion", 1);
        DynamicObjectCollection flowEntrys = newPerfWorkFlow.getDynamicObjectCollection("flowentry");
        DynamicObjectCollection showNodes = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
        List<Long> nodes = showNodes.stream().filter(data -> data.getBoolean("isshow")).map(data -> data.getLong("node.id")).collect(Collectors.toList());
        // Keeps only flow rows that are enabled and whose pass node is one of the workflow's shown
        // nodes.
        flowEntrys.removeIf(e -> !e.getBoolean("isenable") || !nodes.contains(e.getLong("passnode")));
        Set<Long> workflowIds = flowEntrys.stream().map(p -> p.getLong("flowid")).collect(Collectors.toSet());
        // Loads workflows whose boid matches a remaining flowid, with iscurrentversion "0" and
        // publishstatus "20".
        QFilter qFilter = new QFilter("iscurrentversion", "=", "0").and("boid", "in", workflowIds)
                .and(new QFilter("publishstatus", "=", "20"));
        DynamicObject[] oldWorkflows = WORK_FLOW_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[] {
            qFilter
        });
        Set<Long> copyFlowIds = Arrays.stream(oldWorkflows).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Also drops flow rows whose flowvid is not the id of a loaded workflow. Every remaining
        // flowvid is therefore a key of oldNewFlowIdMap below.
        flowEntrys.removeIf(e -> !copyFlowIds.contains(e.getLong("flowvid")));

        List<Long> procIds = new ArrayList<>(10);
        // When no workflow qualifies, no flow definition or workflow is copied, and only the
        // workflow itself is saved.
        if (oldWorkflows.length > 0) {
            // 拷贝Flowdefproc
            procIds = Arrays.stream(oldWorkflows).map(p -> p.getDynamicObjectCollection("entryentity").stream().map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
                    .reduce((a, b) -> {
                a.addAll(b);
                return a;
            }).get();

            DynamicObject[] oldFlowDefs = FLOW_DEF_PROC_DOMAIN_SERVICE.getFlowDefProc(procIds);
            // 每个流程定义各分配一个新id
            long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", oldFlowDefs.length);
            FLOW_DEF_PROC_ENTITY_SERVICE.save(copyFlowDefs(oldFlowDefs, oldDefIds));
            Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
            int k = 0;
            for (DynamicObject oldFlowDef : oldFlowDefs) {
                oldNewDefIdMap.put(oldFlowDef.getLong("id"), oldDefIds[k++]);
            }

            // Definition copies are saved first. Each workflow copy then has its flowdefproc
            // remapped through oldNewDefIdMap to a new definition id.
            long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);
            saveHis(copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap), "pbs_workflow");
            Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
            int i = 0;
            for (DynamicObject oldWorkFlow : oldWorkflows) {
                oldNewFlowIdMap.put(oldWorkFlow.getLong("id"), newFlowIds[i++]);
            }

            // Rewrites the kept flow rows so they point at the copied workflows before the
            // workflow itself is saved.
            updateWorkFlowEntryCache(flowEntrys, oldNewFlowIdMap);
        }
        // The copied workflow is saved as a new history version in every case, with or without
        // copied flows.
        saveHis(new DynamicObject[] {
            newPerfWorkFlow
        }, "epa_perfworkflow");
        return newPerfWorkFlow;

    }

    protected static DynamicObject[] copyFlowDefs(DynamicObject[] flowDefProc, long[] defIds) {
        // Copies every field except id, then assigns defIds[i] by position. defIds must be at
        // least as long as the input.
        DynamicObject[] newFlowDefs = new DynamicObject[flowDefProc.length];
        int i = 0;
        for (DynamicObject oldFlowDef : flowDefProc) {
            DynamicObject newFlowDef =
                    FLOW_DEF_PROC_ENTITY_SERVICE.generateEmptyDynamicObject();
            Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
            HRDynamicObjectUtils.copy(oldFlowDef, newFlowDef, ignoreKeys);
            long id = defIds[i];
            newFlowDef.set("id", id);
            newFlowDefs[i] = newFlowDef;
            i++;
        }
        return newFlowDefs;
    }

    public DynamicObject[] copyWorkFlows(DynamicObject[] workflows, long[] flowIds, Map<Long, Long> oldNewDefIdMap) {
        // 获取节点id
        int flowEntrySize = Arrays.stream(workflows).mapToInt(p -> p.getDynamicObjectCollection("entryentity").size()).sum();
        // Allocates one id for every entry row of every workflow in one call.
        long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);
        DynamicObject[] newWorkflows = new DynamicObject[workflows.length];
        int i = 0;
        for (DynamicObject oldWorkFlow : workflows) {
            DynamicObject newWorkflow = WORK_FLOW_ENTITY_SERVICE.generateEmptyDynamicObject();
            // Leaves the identity and version fields empty in the copy, and fresh values are then
            // set. sourceflowid keeps the id of the copied workflow.
            Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "boid", "masterid", "entryboid", "bsled", "sourcevid"));
            HRDynamicObjectUtils.copy(oldWorkFlow, newWorkflow, ignoreKeys);
            newWorkflows[i] = newWorkflow;
            long id = flowIds[i];
            newWorkflow.set("id", id);
            newWorkflow.set("boid", id);
            newWorkflow.set("iscurrentversion", "1");
            newWorkflow.set("sourceflowid", oldWorkFlow.getLong("id"));
            for (DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")) {
                // Entry ids are assigned from the end of the array downward. For example,
                // workflows with 3 and 2 entries take indexes 4, 3, 2 and then 1, 0. This assumes
                // each copy has as many entries as its source.
                flowEntrySize--;
                aFlowEntry.set("id", flowEntryIds[flowEntrySize]);
                aFlowEntry.set("entryboid", flowEntryIds[flowEntrySize]);
                // Points each entry at the copied definition. A definition id that is not in the
                // map becomes null.
                aFlowEntry.set("flowdefproc", oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            i++;
        }
        return newWorkflows;
    }

    protected static void updateWorkFlowEntryCache(DynamicObjectCollection flowEntrys, Map<Long, Long> oldNewFlowIdMap) {
        // Allocates one fresh id per flow row. The same id is used for both entryboidflow and id.
        int i = 0;
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", flowEntrys.size());
        for (DynamicObject entry : flowEntrys) {
            Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowvid"));
            // sourceentryid keeps the old workflow id. copyDynamicpermission later uses it to find
            // the copied row for a permission entry.
            entry.set("sourceentryid", entry.getLong("flowvid"));
            entry.set("flowid", newFlowId);
            entry.set("flowvid", newFlowId);
            long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            entry.set("entryboidflow", newPerfFlowEntryId);
            entry.set("id", newPerfFlowEntryId);
        }
    }

    public void deleteAssessTable(DynamicObject areaReg, long instanceId) {
        // A null or empty registration deletes nothing. The same three registrations as in
        // queryAreaAssessTable are handled, and any other registration is ignored.
        if (ObjectUtils.isEmpty(areaReg)) {
            return;
        }
        Long areaRegId = areaReg.getLong("id");
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            GEN_AREA_INSTANCE_ENTITY.deleteOne(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            ADD_SUB_AREA_INS_ENTITY.deleteOne(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            ATTACH_AREA_INS_ENTITY.deleteOne(instanceId);
        }
    }

    public static HisResponse<VersionChangeRespData> saveHis(DynamicObject[] hisDyns, String entityNumber) {
        // Saves the given objects as a new history version of the named entity, effective
        // immediately and atomic. copyWorkFlow and copyAssessForm call it.
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(Boolean.TRUE);
        hisVersionParamBo.setAtomicTrans(Boolean.TRUE);
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(hisDyns);
        return HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
    }

    /**
     * 复制动态权限配置
     *
     * @param processpermsetting 动态权限配置id
     * @param copyWorkFlow 复制后的流程
     * @param copyAssessForm 复制后的评估表
     * @param assessFormId 老版本的id
     * @return
     */
    public Long copyDynamicpermission(Long processpermsetting, DynamicObject copyWorkFlow, DynamicObject copyAssessForm, Long assessFormId) {
        // Copies the setting except id, assessform and perfworkflow, which are set to the copied
        // form and workflow. The copy gets bindtype "2" and a new id.
        DynamicObject permDyn = dynamixcPermitService.queryOne(processpermsetting);
        Long id = ORM.create().genLongId("epa_dynamicpermission");
        DynamicObject activityPermDyn = dynamixcPermitService.generateEmptyDynamicObject();
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
        ignoreKeys.add("assessform");
        ignoreKeys.add("perfworkflow");
        HRDynamicObjectUtils.copy(permDyn, activityPermDyn, ignoreKeys);
        DynamicObjectCollection flowentries = copyWorkFlow.getDynamicObjectCollection("flowentry");
        // Keys the copied workflow's flow rows by old workflow id (sourceentryid). Two rows from
        // the same old workflow would make toMap throw.
        Map<Long, DynamicObject> flowEntryMap = flowentries.stream().collect(Collectors.toMap(k -> k.getLong("sourceentryid"), v -> v));
        DynamicObjectCollection perconfigentries = activityPermDyn.getDynamicObjectCollection("perconfigentry");
        activityPermDyn.set("assessform", copyAssessForm);
        activityPermDyn.set("perfworkflow", copyWorkFlow);
        activityPermDyn.set("bindtype", "2");
        Map<Long, Long> assessFormRelation = new HashMap<>();
        // Builds a map from old area-config ids to new ones, using the source field that
        // saveEntryData wrote on each copied form entry. This is done only when both forms are
        // present.
        if (copyAssessForm != null && assessFormId != 0L) {
            DynamicObject oldassessForm = ASSESS_FORM_ENTITY_SERVICE.loadSingle(assessFormId);
            DynamicObjectCollection areaConfEntries = copyAssessForm.getDynamicObjectCollection("areaconfentry");
            DynamicObjectCollection oldAreaConfEnties = oldassessForm.getDynamicObjectCollection("areaconfentry");
            for (DynamicObject oldAreaConfEntry : oldAreaConfEnties) {
                for (DynamicObject areaConfEntry : areaConfEntries) {
                    if (oldAreaConfEntry.getLong("areaconf") == areaConfEntry.getLong("source")) {
                        assessFormRelation.put(oldAreaConfEntry.getLong("areaconf"), areaConfEntry.getLong("areaconf"));
                    }
                }
            }
        }
        // 遍历entrity转换maincofiguration
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<Long, Long> nodeDefRelation = new HashMap<>();
            for (int i = 0; i < perconfigentries.size(); i++) {
                DynamicObject perconfigentry = (DynamicObject) perconfigentries.get(i);
                String mainconfiguration = perconfigentry.getString("mainconfiguration");
                // Each entry's mainconfiguration is parsed from JSON into a map, and the map is
                // written back only if area ids change.
                Map<String, Object> mainconfigurationMap = mapper.readValue(mainconfiguration, Map.class);
                // Entries with passnodeid 1 or 4 are re-pointed to the copied workflow and its
                // node definitions.
                if (perconfigentry.getLong("passnodeid") == 1 || perconfigentry.getLong("passnodeid") == 4) {
                    DynamicObjectCollection nodeDefDyns = FLOW_DEF_NODE_ENTITY_SERVICE.getAllNodeDefByWorkflowId(perconfigentry.getLong("flowvid"));
                    // An entry whose old workflow was not copied is removed. The index steps back
                    // so the entry that moves into this slot is not skipped.
                    if (flowEntryMap.get(perconfigentry.getLong("flowvid")) == null) {
                        perconfigentries.remove(perconfigentry);
                        i--;
                        continue;
                    }
                    Long newFlowVid = flowEntryMap.get(perconfigentry.getLong("flowvid")).getLong("flowvid");
                    // 根据节点名称匹配,查到当前版本新节点id
                    DynamicObjectCollection newnodeDefDyns = FLOW_DEF_NODE_ENTITY_SERVICE.getAllNodeDefByWorkflowId(newFlowVid);
                    // Node definitions are matched between the old and new workflow by node name.
                    // nodeDefRelation is shared across entries, so each old workflow's nodes are
                    // matched only once.
                    if (nodeDefRelation.get(perconfigentry.getLong("flowdefnodeid")) == null) {
                        for (DynamicObject nodeDefDyn : nodeDefDyns) {
                            for (DynamicObject newnodeDefDyn : newnodeDefDyns) {
                                if (newnodeDefDyn.getString("nodename").equals(nodeDefDyn.getString("nodename"))) {
                                    nodeDefRelation.put(nodeDefDyn.getLong("id"), newnodeDefDyn.getLong("id"));
                                }
                            }
                        }
                    }
                    perconfigentry.set("flowvid", newFlowVid);
                    // An old node with no same-named node in the copy maps to null.
                    perconfigentry.set("flowdefnodeid", nodeDefRelation.get(perconfigentry.getLong("flowdefnodeid")));
                }
                // 如果存在评估表,将评估表更新
                if (assessFormRelation.size() > 0 && mainconfigurationMap.get("areapageInsId") != null) {
                    // Jackson yields Integer for small JSON numbers and Long for larger ones, so
                    // both types are handled.
                    Object value = mainconfigurationMap.get("areapageId");
                    long areapageId = value instanceof Integer ? ((Integer)value).longValue() : (Long)value;
                    if (areapageId == EMP_CONFAREA) {
                        mainconfigurationMap.put("areapageInsId", copyAssessForm.getLong("empinfoconf"));
                    } else if (areapageId == SUM_CONFAREA) {
                        mainconfigurationMap.put("areapageInsId", copyAssessForm.getLong("sumconf"));
                    } else if (areapageId == MP_CONFAREA) {
                        mainconfigurationMap.put("areapageInsId", MP_CONFAREA);
                        mainconfigurationMap.put("areapageId", MP_CONFAREA);
                    } else {
                        // Other area ids are remapped through assessFormRelation, and the result
                        // is written back as JSON text.
                        mainconfigurationMap.put("areapageInsId", assessFormRelation.get(mainconfigurationMap.get("areapageInsId")));
                    }
                    perconfigentry.set("mainconfiguration", JSON.toJSONString(mainconfigurationMap));
                }
            }
        } catch (JsonProcessingException e) {
            // A parse failure is logged and the remaining entries are left as copied. The setting
            // is still saved below.
            LOGGER.error("update dynamicpermission failed " + e);
        }
        activityPermDyn.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {activityPermDyn});
        return id;
    }

    /**
     * 复制一份评估表
     *
     * @param assessFormId
     * @param activityId
     * @return
     */
    public DynamicObject copyAssessForm(Long assessFormId, Long activityId) {
        // A null or zero form id returns null and copies nothing.
        if (null != assessFormId && assessFormId != 0L) {
            DynamicObject newAessessForm = ASSESS_FORM_ENTITY_SERVICE.generateEmptyDynamicObject();
            Long id = ORM.create().genLongId("epa_assessform");
            DynamicObject oldassessForm = ASSESS_FORM_ENTITY_SERVICE.loadSingle(assessFormId);
            Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
            ignoreKeys.add("bsled");
            // The form is copied except id and bsled. The copy gets a new id, which is also its
            // boid, plus a timestamped number, the activity and the current-version flag.
            HRDynamicObjectUtils.copy(oldassessForm, newAessessForm, ignoreKeys);
            newAessessForm.set("id", id);
            newAessessForm.set("boid", id);
            LocalDateTime currentTime = LocalDateTime.now();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            String currentTimeString = currentTime.format(formatter);
            String number = newAessessForm.getString("number") + currentTimeString;
            newAessessForm.set("number", number);
            newAessessForm.set("activity", activityId);
            newAessessForm.set("iscurrentversion", 1);

            DynamicObjectCollection areaConfEntryColl = new DynamicObjectCollection();
            DynamicObjectCollection oldareaConfEntryColl = oldassessForm.getDynamicObjectCollection("areaconfentry");
            Map<Long, Integer> normalAreaIdAndSeqMap = new HashMap<>(16);
            Map<Long, Integer> plusAreaIdAndSeqMap = new HashMap<>(16);
            Map<Long, Integer> customAreaIdAndSeqMap = new HashMap<>(16);
            Map<Long, Integer> attchAreaIdAndSeqMap = new HashMap<>(16);
            Map<Long, DynamicObject> arearegMap = new HashMap<>(16);
            // Sorts the old area-config entries into four maps by registration number, each from
            // area-config id to the entry's position. Entries of any other registration are left
            // out of the copy.
            for (int seq = 0; seq < oldareaConfEntryColl.size(); seq++) {
                DynamicObject areaConfDynObj = (DynamicObject) oldareaConfEntryColl.get(seq);
                String areaRegNumber = areaConfDynObj.getString("areareg.number");
                if ("epa_normindctrarea".equals(areaRegNumber)) {
                    normalAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
                } else if ("epa_plusminusarea".equals(areaRegNumber)) {
                    plusAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
                } else if ("epa_customarea".equals(areaRegNumber)) {
                    customAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
                } else if ("epa_attacharea".equals(areaRegNumber)) {
                    attchAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
                }
                arearegMap.put(areaConfDynObj.getLong("areaconf"), areaConfDynObj.getDynamicObject("areareg"));
            }
            // Each kind is copied into its own config entity. New rows are added kind by kind, not
            // in the original order, but each row keeps its original position in seq.
            copyNormalArea(areaConfEntryColl, normalAreaIdAndSeqMap, arearegMap, "epa_normalconf");
            copyPlusArea(areaConfEntryColl, plusAreaIdAndSeqMap, arearegMap, "epa_plusminusconf");
            copyCustomArea(areaConfEntryColl, customAreaIdAndSeqMap, arearegMap, "epa_customareaconf");
            copyAttchArea(areaConfEntryColl, attchAreaIdAndSeqMap, arearegMap, "epa_attachconf");
            newAessessForm.set("areaconfentry", areaConfEntryColl);
            // The summary and employee-info configs are copied after the area entries. The form
            // then holds the new config ids before it is saved as a new version.
            copySumConfArea(newAessessForm);
            copyEmpConfArea(newAessessForm);
            saveHis(new DynamicObject[] {
                newAessessForm
            }, "epa_assessform");
            return newAessessForm;

        }
        return null;
    }

    private void copyPlusArea(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap, Map<Long, DynamicObject> normalArearegMap,
        String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        // Same steps as the other area kinds: only the target entity number differs, and
        // saveEntryData does the copying.
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    private void copyAttchArea(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap, Map<Long, DynamicObject> normalArearegMap,
        String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        // Same steps as the other area kinds, with the attach-area config entity as the target.
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    private void copyCustomArea(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap, Map<Long, DynamicObject> normalArearegMap,
        String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        // Same steps as the other area kinds, with the custom-area config entity as the target.
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    private void copyNormalArea(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap, Map<Long, DynamicObject> normalArearegMap,
        String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        // Same steps as the other area kinds, with the normative-area config entity as the target.
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    private void saveEntryData(DynamicObjectCollection areaConfEntryColl, Map<Long, Integer> normalAreaIdAndSeqMap, Map<Long, DynamicObject> normalArearegMap,
        HRBaseServiceHelper serviceHelper) {
        // Loads the source configs by the old ids collected in copyAssessForm.
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", normalAreaIdAndSeqMap.keySet())});
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        // Each copy gets a fresh global id. areaConfIdMap maps new id to old id, and
        // areaConfIdAndDynObjMap maps old id to the copy.
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            Set<String> ignoreCopyFieldSet = new HashSet<>(4);
            ignoreCopyFieldSet.add("id");
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject, ignoreCopyFieldSet);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        // save is expected to return the saved DynamicObjects. Each one is cast below.
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject entrydyn = ASSESS_FORM_ENTITY_SERVICE.generateEmptyEntryDynamicObject("areaconfentry");
            DynamicObject dynObj = (DynamicObject)savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = normalAreaIdAndSeqMap.get(oldAreaConfId);
            entrydyn.set("source", oldAreaConfId);
            entrydyn.set("areaconf", dynObj.getLong("id"));
            // seq is the old position plus one. For example, a config at position 0 gets seq 1.
            // source keeps the old config id, and copyDynamicpermission and
            // queryAssessFormByActIds read it.
            entrydyn.set("seq", seq + 1);
            entrydyn.set("areareg", normalArearegMap.get(oldAreaConfId));
            areaConfEntryColl.add(entrydyn);
        }
    }

    private void copySumConfArea(DynamicObject newAessessForm) {
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");
        long sumConfId = newAessessForm.getLong("sumconf");
        // Copies the summary config that the source form referenced.
        DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
        DynamicObject emptySumConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sumConfDynObj, emptySumConfDynObj);
        Object sumPerfLevelObj = newAessessForm.get("sumperflevel");
        // When the form has no summary performance level, entry rows tied to one fixed area field
        // are removed before saving.
        if (sumPerfLevelObj == null) {
            DynamicObjectCollection entryColl = emptySumConfDynObj.getDynamicObjectCollection("entryentity");
            entryColl.removeIf(next -> next.getLong("areafield.id") == 1539882034862772224L);
        }
        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptySumConfDynObj);
        // Points the new form at the saved copy's id.
        newAessessForm.set("sumconf", ((DynamicObject)savedSumConfDynObj).getLong("id"));
    }

    private void copyEmpConfArea(DynamicObject newAessessForm) {
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_empinfoconf");
        long empConfId = newAessessForm.getLong("empinfoconf");
        DynamicObject empConfDynObj = sumServiceHelper.loadSingle(empConfId);
        DynamicObject emptyEmpConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        // Copies the employee-info config unchanged and points the new form at the saved copy's
        // id.
        HRDynamicObjectUtils.copy(empConfDynObj, emptyEmpConfDynObj);
        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptyEmpConfDynObj);
        newAessessForm.set("empinfoconf", ((DynamicObject)savedSumConfDynObj).getLong("id"));
    }

    public DynamicObject loadAssessFrom(Object pk) {
        return ASSESS_FORM_ENTITY_SERVICE.loadSingle(pk);
    }

    public Map<Long, DynamicObject> getAssessFromByActivityIds(List<Long> ids) {
        // Maps each activity id to its form. Collectors.toMap throws on a null form value.
        DynamicObject[] dynamicObjects = ACTIVITY_ENTITY.queryAssessFormByActivity(ids);
        return Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dyx -> dyx.getLong("id"), dyx -> dyx.getDynamicObject("assessform")));
    }

    /**
     * 根据考核活动集合批量查询考核活动的展示评估表集合
     *
     * @param activitySubDynGroupIds 活动子活动Id
     * @return 考核活动的评估表集合
     */
    public Map<Long, Map<Long, Long>> queryAssessFormByActIds(List<Long> activitySubDynGroupIds) {
        // 1.查询考核活动
        QFilter[] qFilters = {
            new QFilter("id", "in", activitySubDynGroupIds)
        };
        // Reads each activity's form id. A repeated activity id keeps the first form.
        DynamicObject[] activities = ACTIVITY_ENTITY.queryOriginalArray("id,assessform", qFilters);
        List<Long> assessformIds = Arrays.stream(activities).map(dyx -> dyx.getLong("assessform")).collect(Collectors.toList());
        Map<Long, Long> actFormMap = Arrays.stream(activities)
                .collect(Collectors.toMap(act -> act.getLong("id"), act -> act.getLong("assessform"), (act1, act2) -> act1));

        // 2.查询展示评估表集合
        QFilter qFilter = new QFilter("areaconfentry.source", "!=", 0)
                .and(new QFilter("id", "in", assessformIds));
        //初始化areaconfentry.areaconf
        DynamicObject[] assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOriginalArray("id, areaconfentry.areaconf, areaconfentry.source", new QFilter[]{qFilter});
        // One row comes back per matching form entry, and rows are grouped by form id.
        Map<Long, List<DynamicObject>> formAreaMap = Arrays.stream(assessForm)
                .collect(Collectors.groupingBy(form -> form.getLong("id"), Collectors.toList()));

        Map<Long, Map<Long, Long>> ret = Maps.newHashMapWithExpectedSize(actFormMap.size());
        // Builds a map from source config id to copied config id for each activity. For example,
        // activity 5 with form 9 and entries (100→200) and (101→201) gives {5: {100: 200, 101:
        // 201}}. An activity whose form has no copied entries gets an empty map.
        for (Map.Entry<Long, Long> entry : actFormMap.entrySet()) {
            List<DynamicObject> areaConfList = formAreaMap.getOrDefault(entry.getValue(), Collections.emptyList());
            Map<Long, Long> areaMap = Maps.newHashMapWithExpectedSize(areaConfList.size());
            for (DynamicObject area : areaConfList) {
                areaMap.put(area.getLong("areaconfentry.source"), area.getLong("areaconfentry.areaconf"));
            }
            ret.put(entry.getKey(), areaMap);
        }

        return ret;
    }

    /**
     * 同时存在多个评价对象或者几种归档结果时，需给出提示
     * 归档条件：考核完成且结果未归档
     *
     * @param evalObjIds 评估对象Id集合
     * @param activityId 考核活动ID
     * @return Map<String, Object> 以data返回异常评估对象
     */
    public Map<String, Object> fileActivity(List<Long> evalObjIds, Long activityId) {
        // Same result-map shape as genAssessActivity. On failure, data holds one single-entry map
        // per rejected object, from object id to message.
        Map<String, Object> resultMap = new HashMap<>(16);
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put("data", data);
        resultMap.put("success", true);
        resultMap.put("errorCode", "success");
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.loadDynamicObjectArray(evalObjIds.toArray(new Long[0]));
        List<DynamicObject> toFileList = new ArrayList<>(16);
        for (DynamicObject dynObj : dynamicObjects) {
            String assessStatus = dynObj.getString("assessstaus");
            String ressyncStatus = dynObj.getString("ressyncstatus");
            String personInfo = dynObj.getString("person.name") + " " + dynObj.getString("person.number");
            Map<Object, Object> errorMap = new HashMap<>(16);
            // An object that is not completed is rejected. A completed object with result-sync
            // status "20" is rejected as already filed. All other objects are filed together.
            if (!AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
                errorMap.put(dynObj.getLong("id"), ResManager.loadKDString("评估对象“{0}”：已不在考核完成状态", "AssessActivityDomainService_12", "opmc-epa-business", personInfo));
                data.add(errorMap);
                // A rejection flips success to false, but the valid objects are still filed. For
                // example, one in-progress, one filed and one completed object give two messages,
                // and the third object is filed.
                resultMap.put("success", false);
                resultMap.put("errorCode", "failed");
            } else if ("20".equals(ressyncStatus)) {
                errorMap.put(dynObj.getLong("id"), ResManager.loadKDString("评估对象“{0}”：结果已归档", "AssessActivityDomainService_13", "opmc-epa-business", personInfo));
                data.add(errorMap);
                resultMap.put("success", false);
                resultMap.put("errorCode", "failed");
            } else {
                toFileList.add(dynObj);
            }
        }
        // Filing runs only when something is left, and it goes through the transactional array
        // version of fileActivity.
        if (!toFileList.isEmpty()) {
            fileActivity(toFileList.toArray(new DynamicObject[0]), activityId);
        }
        return resultMap;
    }
    /**
     * 批量更新状态
     *
     * @param activityIds
     */
    public void finishActivity(List<Long> activityIds) {
        DynamicObject[] dynamicObjects = ACTIVITY_ENTITY.loadDynamicObjectArray(activityIds.toArray(new Long[0]));
        // Returns without saving when no activity loads.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each loaded activity is set to completed with an end date of now, and all are saved
            // in one batch.
            dynamicObject.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
            dynamicObject.set("enddate", new Date());
        }
        ACTIVITY_ENTITY.save(dynamicObjects);
    }
}

package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskVo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAreaIndicatorReqEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScoreTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.enums.TargetModelEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetPersonEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetPersonNullEnum;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.business.domain.todomessage.service.ToDoMessageDomainService;
import kd.opmc.epa.business.task.StartUpActivityTask;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.ActivityEvaluationObjectConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

/**
 * Domain operations on the evaluation objects of an assess activity: adding them and building
 * their per-area assessment instances (from the activity's groups or from the assessment rule),
 * assigning and pre-creating their flows, indicator checks before submission and unified
 * dispatch, copying indicator areas from a historical activity, and clearing performance summary
 * data. Area instance services are looked up by area registration id; an id without an entry is
 * treated as a type that needs no instance. Objects are handled synchronously for up to 20 and
 * through published batch tasks above that; this limit of 20 is repeated in
 * preCreateEvaluationObjectProcessInstance and the addEvaluationObjects variants, and all copies
 * must stay equal.
 */
public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    private static final IHRPIWorkRoleService WORK_ROLE_SERVICE = IHRPIWorkRoleService.getInstance();

    /**
     * 实体服务
     */
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    private static final AssessRuleDomainService ASSESS_RULE_DOMAIN_SERVICE = AssessRuleDomainService.getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY = ObjGenAreaInsEntityService.getInstance();
    /**
     * 加减项区域实例
     */
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY = ObjAddSubAreaInsEntityService.getInstance();
    /**
     * 附加分区域实例
     */
    private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREA_INS_ENTITY = ObjAttachAreaInsEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();
    private static final ToDoMessageDomainService TO_DO_MESSAGE_DOMAIN_SERVICE = ToDoMessageDomainService.getInstance();
    private static final ObjAreaIndicatorReqEntityService INDICATOR_REQ_ENTITY = ObjAreaIndicatorReqEntityService.getInstance();
    private static final AssessGroupEntityService ASSESS_GROUP_ENTITY = AssessGroupEntityService.getInstance();
    /**
     * Maps an area's registration primary key to the instance entity service for that area. It is
     * filled only by the static block below: one entry each for the normal indicator, plus-minus
     * and attach areas. A lookup that misses is logged and that area is skipped: no instance is
     * built, saved or deleted for it.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    /**活动派发记录*/
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
    /**
     * 应用服务
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ExecuteSchemeDomainService EXECUTE_SCHEME_DOMAIN_SERVICE = ExecuteSchemeDomainService.getInstance();
    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    private static final ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE = ObjCrossIndicatorEntityService.getInstance();

    private static final ObjImportScoreIndEntityService IMPORT_SCORE_IND_ENTITY_SERVICE = ObjImportScoreIndEntityService.getInstance();

    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    private static final IIndicatorSetGroupService INDICATOR_SET_GROUP_SERVICE = IIndicatorSetGroupService.getInstance();
    private static final NormalConfigEntityService NORMAL_CONFIG_ENTITY_SERVICE = NormalConfigEntityService.getInstance();

    private static final AttachConfigEntityService ATTACH_CONFIG_ENTITY_SERVICE = AttachConfigEntityService.getInstance();

    private static final PlusMinusConfigEntityService PLUS_MINUS_CONFIG_ENTITY_SERVICE = PlusMinusConfigEntityService.getInstance();

    private static final IBuildActivityEvaluationDynObjService iBuildActivityEvaluationDynObjService = IBuildActivityEvaluationDynObjService.getInstance();

    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService.getInstance();

    private static final BatchFlowTaskService BATCH_FLOW_TASK_SERVICE = BatchFlowTaskService.getInstance();

    private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();

    private static final ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY = ObjGenAreaIndicatorEntityService.getInstance();

    private static final ObjAddSubAreaIndicatorEntityService ADD_SUB_AREA_INDICATOR_ENTITY = ObjAddSubAreaIndicatorEntityService.getInstance();

    private static final ObjAttachAreaIndicatorEntityService ATTACH_AREA_INDICATOR_ENTITY = ObjAttachAreaIndicatorEntityService.getInstance();

    private static final PerffileApplicationService PERF_FILE_APPLICATION_SERVICE = PerffileApplicationService.getInstance();

    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();

    private static final PerffileDomainService PERFFILE_DOMAIN_SERVICE = PerffileDomainService.getInstance();

    static {
        // These puts depend on textual static initialization order. The three entity services are
        // declared above this block, so they are already set here. Moving the block above those
        // fields would store null values in the map.
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId(), OBJ_GEN_AREA_INS_ENTITY);
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId(), OBJ_ADD_SUB_AREA_INS_ENTITY);
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA.getAreaPkId(), OBJ_ATTACH_AREA_INS_ENTITY);
    }

    private static final ObjGenAreaInsEntityService OBJ_GEN_AREAINS_ENTITY = ObjGenAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADDSUB_AREAINS_ENTITY = ObjAddSubAreaInsEntityService.getInstance();
    private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREAINS_ENTITY = ObjAttachAreaInsEntityService.getInstance();

    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    private static final IndicatorGroupEntityService INDICATOR_GROUP_ENTITY_SERVICE = new IndicatorGroupEntityService();

    private static final FlowHandlerBatchDomainService FLOW_HANDLER_BATCH_DOMAIN_SERVICE = FlowHandlerBatchDomainService.getInstance();

    private static final HRBaseServiceHelper dynamixcPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
    private static final PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = PerfSumDomainService.getInstance();

    public DynamicObject getObjGenAreaIns(Object id) {
        return OBJ_GEN_AREA_INS_ENTITY.queryOne(id);
    }

    public DynamicObject loadObjGenAreaIns(Object id) {
        return OBJ_GEN_AREA_INS_ENTITY.loadSingle(id);
    }

    public static ActivityEvaluationObjectDomainService getInstance() {
        return ServiceFactory.getService(ActivityEvaluationObjectDomainService.class);
    }

    private static final ActivityEvaluationObjectApplicationService ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    private static final String SUCCESS = "success";
    private static final String DATA = "data";
    private static final String USER = "user";
    private static final String ENDDATE = "enddate";
    private static final String PMDORG = "pmdorg";

    private static final IHRPIPersonService PERSON_SERVICE = IHRPIPersonService.getInstance();

    public Object[] saveEvaluationObject(DynamicObject[] dynamicObjects) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.save(dynamicObjects);
    }

    public Object[] saveEvaluationObjectColl(DynamicObjectCollection dynamicObjects) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.save(dynamicObjects);
    }

    /**
     * Maps each person to the user ids of their direct superiors. Persons with no superiors are
     * left out of the result. The map is empty when the superior lookup returns null.
     */
    public Map<Long, List<Long>> getSuperiorUserIdsByPersonIds(List<Long> personIds) {

        Map<Long, List<Long>> retMap = new HashMap<>(16);

        //获取直接上级员工身份
        Map<Long, List<Map<String, Object>>> directSuperior = WORK_ROLE_SERVICE.getDirectSuperior(personIds);

        if (directSuperior != null) {

            Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);
            List<Long> superiorIds = new ArrayList<>(10);

            //封装人员的直接上级map
            for (Long personId : personIds) {
                // Persons the superior lookup did not return, or returned with no entries, get no
                // key in the result.
                List<Map<String, Object>> superiorList = directSuperior.get(personId);
                if (HRObjectUtils.isEmpty(superiorList)) {
                    continue;
                }
                List<Long> superiorListPer = new ArrayList<>(16);
                for (Map<String, Object> superiorInfo : superiorList) {
                    // Superior entries without a person id are skipped, so a person's list may be
                    // empty yet still present.
                    Long superiorId = (Long) superiorInfo.get("person.id");
                    if (HRObjectUtils.isEmpty(superiorId)) {
                        continue;
                    }
                    superiorListPer.add(superiorId);
                    // A superior shared by several persons is added once per person. The user
                    // lookup below returns a map, so repeats collapse there.
                    superiorIds.add(superiorId);
                }
                personSuperiorMap.put(personId, superiorListPer);
            }

            // 获取上级对应的用户ID
            Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(superiorIds);
            for (Map.Entry<Long, List<Long>> personSuperiorEntry : personSuperiorMap.entrySet()) {
                List<Long> superiorPerson = personSuperiorEntry.getValue();
                List<Long> superiorUser = new ArrayList<>(10);
                for (Long user : superiorPerson) {
                    // A superior with no user mapping contributes null here rather than being
                    // skipped. List positions therefore still line up with the superior person
                    // ids.
                    superiorUser.add(superiorUserMap.get(user));
                }
                retMap.put(personSuperiorEntry.getKey(), superiorUser);
            }

        }

        return retMap;
    }

    /**
     * Same walk as getSuperiorUserIdsByPersonIds, but it returns superior person ids and makes no
     * user lookup. The map is empty when the lookup returns null.
     */
    public Map<Long, List<Long>> getSuperiorIdsByPersonIds(List<Long> personIds) {
        //获取直接上级员工身份
        Map<Long, List<Map<String, Object>>> directSuperior = WORK_ROLE_SERVICE.getDirectSuperior(personIds);

        Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);

        if (directSuperior != null) {

            //封装人员的直接上级map
            for (Long personId : personIds) {
                List<Map<String, Object>> superiorList = directSuperior.get(personId);
                if (HRObjectUtils.isEmpty(superiorList)) {
                    continue;
                }
                List<Long> superiorListPer = new ArrayList<>(16);
                for (Map<String, Object> superiorInfo : superiorList) {
                    Long superiorId = (Long) superiorInfo.get("person.id");
                    if (HRObjectUtils.isEmpty(superiorId)) {
                        continue;
                    }
                    superiorListPer.add(superiorId);
                }
                personSuperiorMap.put(personId, superiorListPer);
            }

        }

        return personSuperiorMap;
    }


    /**
     * Asks the person service for user ids under the "person" key. The result holds only persons
     * whose reply carries a user entry. When the reply is not successful, the map is empty.
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {

        Map<Long, Long> retMap = new HashMap<>(16);

        //获取人员对应的用户ID
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person", personIds);

        Map<String, Object> userIdByPersonInfo = PERSON_SERVICE.getUserIdByPersonInfo(personIdMap);

        Boolean success = (Boolean) userIdByPersonInfo.get(SUCCESS);

        if (success) {
            Map<Long, Object> userInfo = (Map<Long, Object>) userIdByPersonInfo.get(DATA);

            for (Long personId : personIds) {

                // The reply's data map is keyed by person id. Each value is a map that holds the
                // user id under "user".
                Map<String, Long> user = (Map<String, Long>) userInfo.get(personId);

                if (user != null) {
                    Long userId = user.get(USER);
                    retMap.put(personId, userId);
                }

            }

        }

        return retMap;

    }

    /**
     * Returns a new array holding only the objects comparePeriod keeps. The input array is not
     * modified.
     */
    public DynamicObject[] filterJoinAssess(DynamicObject[] joinInAssessObjectLists, DynamicObject activityDynObj) {
        return Arrays.stream(joinInAssessObjectLists).filter(joinInAssessObject -> comparePeriod(joinInAssessObject,activityDynObj)).toArray(DynamicObject[]::new);
    }

    /**
     * Returns false to drop the assess object from the activity and true to keep it. Missing
     * period or cycle strings always drop it.
     */
    private boolean comparePeriod(DynamicObject joinInAssessObject,DynamicObject activityDynObj) {
        try {
            String period = activityDynObj.getString("period");
            String startCycle = joinInAssessObject.getString("startcycle");
            String endCycle = joinInAssessObject.getString("endcycle");
            //如果考核周期或者考核对象的起始，结束周期为空，则移除
            if (HRStringUtils.isEmpty(period) || HRStringUtils.isEmpty(startCycle) || HRStringUtils.isEmpty(endCycle)) {
                return false;
            }

            //活动考核期间开始日期和结束日期
            Date periodStartDate = HRDateTimeUtils.truncateDate(activityDynObj.getDate("periodstartdate"));
            Date periodEndDate = HRDateTimeUtils.truncateDate(activityDynObj.getDate("periodenddate"));

            //绩效档案任职开始日期或结束日期
            DynamicObject perFile = joinInAssessObject.getDynamicObject("perfile");
            Date startDate = HRDateTimeUtils.truncateDate(perFile.getDate("startdate"));
            Date endDate = HRDateTimeUtils.truncateDate(perFile.getDate("enddate"));
            //如果绩效档案没有与考核开始日期或者结束日期相交，则直接移除
            if (HRDateTimeUtils.dayAfter(startDate, periodEndDate) || HRDateTimeUtils.dayBefore(endDate, periodStartDate)) {
                return false;
            }

            //考核周期年部分
            String periodYear = period.substring(0, 4);
            //考核对象起始年部分
            String startCycleYear = startCycle.substring(0, 4);
            //考核对象结束年部分
            String endCycleYear = endCycle.substring(0, 4);
            //考核周期月部分
            String periodMonth = period.substring(5);
            //考核对象起始月部分
            String startCycleMonth = startCycle.substring(5);
            //考核对象结束月部分
            String endCycleMonth = endCycle.substring(5);

            //如果考核周期年不在起止年之间，为假
            if (Integer.parseInt(startCycleYear) > Integer.parseInt(periodYear) || Integer.parseInt(periodYear) > Integer.parseInt(endCycleYear)) {
                return false;
            }

            // 考核周期长度为5即年度周期
            if(period.length() == 5) {
                return true;
            }

            //如果月在两者之间，为真
            return Integer.parseInt(startCycleMonth) <= Integer.parseInt(periodMonth) && Integer.parseInt(periodMonth) <= Integer.parseInt(endCycleMonth);
        } catch (NumberFormatException e) {
            // A cycle or period whose year or month is not numeric is only logged. The object then
            // falls through to the return below and is kept rather than dropped.
            LOG.error(e);
        }
        return true;
    }

    /**
     * 添加考评对象
     *
     * @param assessObjectDynObjArr 考核对象动态对象
     * @param activityDynObj        参与活动动态对象
     */
    public void addEvaluationObjects(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, StartUpActivityTask task) {

        // requiresNew runs the additions in their own transaction, separate from any transaction
        // the caller holds. Any exception marks that transaction for rollback and is rethrown, so
        // the caller still sees the failure. close in finally ends the transaction on both paths.
        TXHandle txHandle = TX.requiresNew();
        try {
            addEvaluationObjectsNoTX(assessObjectDynObjArr, activityDynObj, task);
        } catch (Exception ex) {
            LOG.error(ex);
            txHandle.markRollback();
            throw ex;
        }finally {
            txHandle.close();
        }

    }

    /**
     * Ids are assigned before saving because the pre-created process instances are matched back to
     * their evaluation objects by id. The i-th generated id goes to the i-th list element.
     */
    private void setEvaluationObjectId(List<DynamicObject> needSaveEvaluationObjectList) {
        //全局id
        long[] evaluationObjectIdArr = DB.genGlobalLongIds(needSaveEvaluationObjectList.size());
        for (int i = 0; i < needSaveEvaluationObjectList.size(); i++) {
            DynamicObject evaluationObjectDnyObj = needSaveEvaluationObjectList.get(i);
            //给测评对象一个id,id从批量号段取
            evaluationObjectDnyObj.set("id", evaluationObjectIdArr[i]);
        }
    }

    /**
     * Only workflow type "1" (indicator formulation) produces process bos. Type "2" entries are
     * skipped, so each object gets at most one bo. For 20 or fewer objects this sets
     * formulateflowins in memory and returns an empty list. Above 20 it returns the batch tasks
     * the caller must publish.
     */
    private List<BatchFlowTaskResultBo> preCreateEvaluationObjectProcessInstance(DynamicObject[] evaluationObjectArr, Map<String, Long> defaultWorkFlow) {

        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
        //指标预实例化
        //指标流程流程实例号
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        FlowRuProcBo flowRuProcBo = null;
        for (Map.Entry<String, Long> workFlow : defaultWorkFlow.entrySet()) {

            long workFlowVid = workFlow.getValue();
            String workFlowType = workFlow.getKey();
            for (DynamicObject activityEvaluationObject : evaluationObjectArr) {
                if ("1".equals(workFlowType)) {
                    // formulateflow can hold a raw id or a referenced object. When it is empty,
                    // the default flow version of type "1" is used.
                    if (activityEvaluationObject.get("formulateflow") != null) {
                        if (activityEvaluationObject.get("formulateflow") instanceof Long) {
                            flowRuProcBo = EvalObjUtils.buildEvaluationProcBo(activityEvaluationObject, activityEvaluationObject.getLong("formulateflow"),
                                    workFlowType);
                        } else {
                            flowRuProcBo = EvalObjUtils.buildEvaluationProcBo(activityEvaluationObject,
                                    activityEvaluationObject.getDynamicObject("formulateflow").getLong("id"), workFlowType);
                        }
                    } else {
                        flowRuProcBo = EvalObjUtils.buildEvaluationProcBo(activityEvaluationObject, workFlowVid, workFlowType);
                    }
                    formulatFlowRuProcBoList.add(flowRuProcBo);
                }
            }
        }
        //如果数量不超过20,直接生成流程实例
        if (evaluationObjectArr.length <= 20) {
            // Runs without its own transaction. The caller has already committed the evaluation
            // objects.
            CommonResultBo indicatorResultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.preCreateProcessInstanceNoTx(formulatFlowRuProcBoList, null);
            Map<Long, Long> indicatorResMap = indicatorResultBo.getResultMap();
            for (DynamicObject evaObj : evaluationObjectArr) {
                // An object with no entry in the result map gets formulateflowins set to null.
                evaObj.set("formulateflowins", indicatorResMap.get(evaObj.getLong("id")));
            }
        }
        //超过20测评对象,异步批量生成流程任务,然后批量预实例化
        else {
            //指标预实例化任务
            BatchFlowTaskResultBo formulateResultBo = BATCH_START_EVAL_ENTITY_SERVICE.generateBatchFlowTaskData(formulatFlowRuProcBoList, TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue());
            formulateResultBo.setTaskType(TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue());
            // Nothing is started here. The caller publishes these task ids.
            batchFlowTaskResultBoList.add(formulateResultBo);
        }
        return batchFlowTaskResultBoList;
    }

    /**
     * A flow entry counts only when it is default and enabled and its pass node is either
     * indicator setting or performance evaluation.
     */
    private boolean checkDefaultEvalAndFormulateFlow(DynamicObject workFlowDynObjTemp) {
        return workFlowDynObjTemp.getBoolean("isdefaultflow")
                && workFlowDynObjTemp.getBoolean("isenable")
                && (workFlowDynObjTemp.getLong("passnode")==PassNodeConstants.SET_INDICATOR
                ||workFlowDynObjTemp.getLong("passnode")==PassNodeConstants.EVALUATE_PERF);
    }

    /**
     * Builds one evaluation object per assess object and appends it to
     * needSaveEvaluationObjectList in input order. For every area config on the assess form it
     * adds one area entry row. The new area instances are saved grouped by area registration. No
     * assess form means no area rows.
     */
    private void saveAreaInstanceAndSetAreaInstanceId(DynamicObject[] assessObjectDynObjArr,
                                                      DynamicObject activityDynObj, Map<String, Long> defaultWorkFlow,
                                                      List<DynamicObject> needSaveEvaluationObjectList,
                                                      DynamicObject assessFormDynObj) {
        //单据内区域配置id数据
        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        //区域对应区域实例数据
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        //评估表对用的区域配置
        DynamicObjectCollection areaConfColl = !ObjectUtils.isEmpty(assessFormDynObj)
                ? assessFormDynObj.getDynamicObjectCollection("areaconfentry") : new DynamicObjectCollection();
        //评分制
        String assScore = this.getAssScore(assessFormDynObj);
        //默认的考核组
        DynamicObject defaultAssessGroup = this.getDefaultAssessGroup(activityDynObj);
        //按人封装测评对象
        for (DynamicObject assessObjectDynObj : assessObjectDynObjArr) {
            //构造测评对象数据
            DynamicObject activityEvaluationObject = this.buildActivityEvaluationDynObj(
                    activityDynObj, defaultWorkFlow, assScore, assessObjectDynObj, defaultAssessGroup);
            //获取区域信息
            DynamicObjectCollection areaEntry = activityEvaluationObject.getDynamicObjectCollection("areaentry");
            if (!ObjectUtils.isEmpty(areaConfColl)) {
                for (DynamicObject assTableConf : areaConfColl) {
                    DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                    long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                    long confId = assTableConf.getLong("areaconf");
                    areaInstanceEntryRow.set("areareg", areaRegId);
                    areaInstanceEntryRow.set("areaconf", confId);
                    // areaConfCache is shared across all persons in this call. When no instance
                    // comes back, the config is skipped and no area row is added for it.
                    DynamicObject areaInstance = ActivityEvaluationObjectDomainService.this.initAreaInstance(areaConfCache, areaRegId,
                            confId);
                    if (areaInstance == null) {
                        continue;
                    }
                    // Groups instances by area registration so each registration is saved in one
                    // batch.
                    List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaRegId);
                    if (ObjectUtils.isEmpty(areaInstanceDys)) {
                        areaInstanceDys = new ArrayList<>(10);
                        areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                    }
                    //添加到自定义区域列表中
                    areaInstanceDys.add(areaInstance);

                    areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                    areaEntry.add(areaInstanceEntryRow);
                }
            }
            needSaveEvaluationObjectList.add(activityEvaluationObject);
        }
        //保存区域实例
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            // Area registrations with no entity service in the map are only logged. Their
            // instances are not saved here, although rows already reference their pk.
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            if (!ObjectUtils.isEmpty(entity)) {
                //保存自定义区域实例数据
                entity.save(areaInstance.getValue().toArray(new DynamicObject[]{}));
            } else {
                LOG.info("Excluded areaReg {}", areaRegId);
            }
        }
    }

    /**
     * Returns the first group flagged isdefault. Otherwise it returns the first group of the
     * scheme and assess scope. It returns null when there are none.
     */
    private DynamicObject getDefaultAssessGroup(DynamicObject activityDynObj) {
        long schemeId = activityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = activityDynObj
                .getLong("executescheme.assessscope.id");
        DynamicObject[] assessGroupArr = ASSESS_ACTIVITY_APPLICATION_SERVICE
                .queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        DynamicObject assessGroup = null;
        for (DynamicObject tempAssessGroup : assessGroupArr) {
            if (tempAssessGroup.getBoolean("isdefault")) {
                assessGroup = tempAssessGroup;
                break;
            }
        }
        if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr)
                && assessGroupArr.length > 0) {
            assessGroup = assessGroupArr[0];
        }
        return assessGroup;
    }

    /**
     * Copies the assess object's fields, then overrides them with activity-derived values. The
     * extension point runs last, so its changes win. Assess groups are queried once per person.
     */
    private DynamicObject buildActivityEvaluationDynObj(DynamicObject activityDynObj,
                                                        Map<String, Long> defaultWorkFlow, String assScore, DynamicObject assessObjectDynObj,
                                                        DynamicObject defaultAssessGroup) {
        // 查询考核组
        long schemeId = activityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = activityDynObj
                .getLong("executescheme.assessscope.id");
        DynamicObject[] assessGroupArr = ASSESS_ACTIVITY_APPLICATION_SERVICE
                .queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        List<Long> assessGroupArrs = Arrays.stream(assessGroupArr).map(data -> data.getLong("id"))
                .collect(Collectors.toList());
        DynamicObject activityEvaluationObject = this.generateEmptyDynamicObject();
        //测评对象有的信息放进去
        HRDynamicObjectUtils.copy(assessObjectDynObj, activityEvaluationObject);

        activityEvaluationObject.set("perffile", assessObjectDynObj.get("perfile"));
        activityEvaluationObject.set("affiliateadminorg", assessObjectDynObj.get("perfile.affiliateadminorg"));

        DataEntityPropertyCollection properties = assessObjectDynObj.getDataEntityType().getProperties();
        Date perfStart = null;
        Date perfEnd = null;
        // Uses the perf file dates carried on the assess object when both properties exist.
        // Otherwise it loads them by perf file id. If either date stays null, startdate and
        // enddate keep whatever the copy put there.
        if (properties.containsKey("perfile.bsed") && properties.containsKey("perfile.bsled")) {
            perfStart = assessObjectDynObj.getDate("perfile.bsed");
            perfEnd = assessObjectDynObj.getDate("perfile.bsled");
        } else {
            // 查询绩效档案的起止日期
            Object perfFileObj = assessObjectDynObj.get("perfile");
            Long perfFlieId;
            // perfile can be a raw id or a referenced object.
            if (perfFileObj instanceof Long) {
                perfFlieId = (Long) perfFileObj;
            } else {
                perfFlieId = assessObjectDynObj.getLong("perfile.id");
            }
            DynamicObject[] perffileLists = PERFFILE_DOMAIN_SERVICE.getPerffileListByIds("bsled,bsed", Collections.singletonList(perfFlieId));
            if (HRArrayUtils.isNotEmpty(perffileLists)) {
                perfStart = perffileLists[0].getDate("bsed");
                perfEnd = perffileLists[0].getDate("bsled");
            }
        }


        // Clips the perf file range to the activity period. The later start and the earlier end
        // are kept. For example, a file starting after the period start keeps its own start, and a
        // file ending after the period end takes the period end.
        if (perfStart != null && perfEnd != null) {
            activityEvaluationObject.set("startdate", perfStart.compareTo(activityDynObj.getDate("periodstartdate")) < 0 ? activityDynObj.getDate("periodstartdate") : perfStart);
            activityEvaluationObject.set("enddate", perfEnd.compareTo(activityDynObj.getDate("periodenddate")) > 0 ? activityDynObj.getDate("periodenddate") : perfEnd);
        }


        // 设置动态对象数据
        activityEvaluationObject.set("activity", activityDynObj);
        activityEvaluationObject.set("assessperiod", activityDynObj.get("period"));
        if (!HRObjectUtils.isEmpty(activityDynObj.get("year"))) {
            activityEvaluationObject.set("assessyear",
                    HRDateTimeUtils.getYear((Date) activityDynObj.get("year")));
        }
        Long evaluatorWorkFlowId = defaultWorkFlow.get("2");//流程类型2测评，1定指标
        activityEvaluationObject.set("evalflow", evaluatorWorkFlowId);
        Long indicatorWorkFlowId = defaultWorkFlow.get("1");
        activityEvaluationObject.set("formulateflow", indicatorWorkFlowId);
        activityEvaluationObject.set("assscore", assScore);
        activityEvaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());
        activityEvaluationObject.set("createtime", new Date());
        activityEvaluationObject.set("modifytime", new Date());
        activityEvaluationObject.set("modifier", RequestContext.get().getCurrUserId());
        activityEvaluationObject.set("creator", RequestContext.get().getCurrUserId());
        activityEvaluationObject.set("person", assessObjectDynObj.get("person"));
        activityEvaluationObject.set("perforg", assessObjectDynObj.get("perfile.pmdorg"));
        // A copied group that is not among the activity's groups is replaced by the default group,
        // which may be null. An empty group stays empty.
        if (activityEvaluationObject.get("assgroup") != null) {
            Long groupId = activityEvaluationObject.get("assgroup") instanceof Long ? activityEvaluationObject.getLong("assgroup") : activityEvaluationObject.getDynamicObject("assgroup").getLong("id");
            if (!assessGroupArrs.contains(groupId)) {
                activityEvaluationObject.set("assgroup", defaultAssessGroup);
            }
        }
        activityEvaluationObject.set("startstatus", 10);
        activityEvaluationObject.set("empposrel", assessObjectDynObj.get("perfile.empposrel"));
        activityEvaluationObject.set("ressyncstatus", "10");
        activityEvaluationObject.set("iscurperiod", "true");

        // Extensions see the fully built object and may change any field before it is saved.
        HRPluginProxy<IBuildActivityEvaluationDynObjService> pluginProxy = HRPlugInProxyFactory.create(iBuildActivityEvaluationDynObjService, IBuildActivityEvaluationDynObjService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService#afterBuildActivityEvaluationDynObj", (PluginFilter) null);
        pluginProxy.callAfter(service -> {
            service.afterBuildActivityEvaluationDynObj(activityEvaluationObject);
            return null;
        });
        return activityEvaluationObject;
    }

    /**
     * Builds the score text as "0/" plus the form's maximum score. With no assess form it returns
     * "0/0".
     */
    private String getAssScore(DynamicObject assessFormDynObj) {
        if (ObjectUtils.isEmpty(assessFormDynObj)) {
            return "0/0";
        }
        BigDecimal maxScore = assessFormDynObj.getBigDecimal("scoresystem.maxscore");
        // stripTrailingZeros alone turns 100.00 into 1E+2. toPlainString makes it "100", so the
        // result is "0/100". A maximum score of 4.50 gives "0/4.5".
        String stripZeroVal = maxScore.stripTrailingZeros().toPlainString();
        return "0/" + stripZeroVal;
    }

    /**
     * Maps workflow type to workflow id for the default, enabled flow entries of the indicator and
     * evaluation pass nodes.
     */
    public Map<String, Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl) {
        Set<Long> defaultWorkFlowIdSet = new HashSet<>(16);
        for (DynamicObject tempDynObj : flowEntryColl) {
            if (this.checkDefaultEvalAndFormulateFlow(tempDynObj)) {
                defaultWorkFlowIdSet.add(tempDynObj.getLong("flowvid"));
            }
        }
        DynamicObjectCollection workFlowDynObjColl = WORK_FLOW_ENTITY_SERVICE
                .queryOriginalCollection("id,workflowtype",
                        new QFilter("id", "in", defaultWorkFlowIdSet).toArray());
        // When two default flows share a type, the first one read is kept.
        return workFlowDynObjColl.stream().collect(
                Collectors.toMap(dynObj -> dynObj.getString("workflowtype"), dynObj -> dynObj.getLong("id"), (key1, key2) -> key1));
    }

    public DynamicObjectCollection getPerfWorkFlowEntryColl(DynamicObject activityDynObj) {
        long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        return workFlowDynObj.getDynamicObjectCollection("flowentry");
    }

    /**
     * 添加测评对象
     */
    public void addEvaluationObjects(DynamicObject[] assessObjectArr, DynamicObject activityDynObj) {
        // Empty array by default. It is replaced by the reloaded saved objects, and it is never
        // read if the transaction fails because the exception is rethrown.
        DynamicObject[] evaluationObjectSavedArr = new DynamicObject[assessObjectArr.length];
        Map<String, Long> defaultWorkFlow = new HashMap<>(16);
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
        // Area instances and evaluation objects are saved atomically. Process instance creation
        // below is outside this transaction, so its failure does not undo the saved objects.
        try (TXHandle txHandle = TX.required()) {
            try {
                //获取绩效流程信息
                DynamicObjectCollection flowEntryColl = this.getPerfWorkFlowEntryColl(activityDynObj);

                // 获取默认工作流
                defaultWorkFlow = this.getDefaultWorkFlowMap(flowEntryColl);
                long assessFormId = activityDynObj.getLong("assessform.id");
                DynamicObject assessFormDynObj = assessFormId == 0 ? null :
                        ASSESS_FORM_ENTITY.loadSingle(assessFormId);
                List<DynamicObject> needSaveEvaluationObjectList = new ArrayList<>(16);
                //保存区域实例,并给实例赋上实例Id
                this.saveAreaInstanceAndSetAreaInstanceId(assessObjectArr, activityDynObj, defaultWorkFlow, needSaveEvaluationObjectList,
                        assessFormDynObj);
                //给测评对象赋id
                this.setEvaluationObjectId(needSaveEvaluationObjectList);
                //创建测评对象
                evaluationObjectSavedArr = (DynamicObject[]) this.saveEvaluationObject(needSaveEvaluationObjectList.toArray(new DynamicObject[]{}));
                // Reloads the saved objects by id so process creation works on the stored data.
                List<Long> evaluationObjIdList = Arrays.stream(evaluationObjectSavedArr).map(evaluationObject -> evaluationObject.getLong("id")).collect(Collectors.toList());
                evaluationObjectSavedArr = this.getEvaluationObjectByIdList(evaluationObjIdList);
            } catch (Exception ex) {
                //回滚事务
                LOG.error(ex);
                // Marks the transaction for rollback and rethrows, so the process steps below are
                // never reached after a failed save.
                txHandle.markRollback();
                throw ex;
            }
        }
        // The size check here must use the same limit of 20 as inside this method. Otherwise
        // objects could be left with neither a direct save nor a published task.
        batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evaluationObjectSavedArr, defaultWorkFlow);
        //如果数量不超过20,直接保存流程实例号
        if (evaluationObjectSavedArr.length <= 20) {
            // A second save that persists the formulateflowins values set during pre-creation.
            this.saveEvaluationObject(evaluationObjectSavedArr);

        }
        //超过20测评对象,异步批量执行指标流程预实例化任务
        if (evaluationObjectSavedArr.length > 20) {
            // Starts the indicator pre-instantiation tasks asynchronously. formulateflowins is
            // filled in by those tasks, not here.
            for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
                StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
            }
        }
    }

    private DynamicObject[] getEvaluationObjectByIdList(List<Long> evaluationObjIdList) {

        return ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(evaluationObjIdList.toArray());
    }

    /**
     * 评估对象设置评估流程
     *
     * @param evalObj
     * @param activity
     * @return 是否设置成功
     */
    private boolean setEvalFlow(DynamicObject evalObj, DynamicObject activity) {
        // Returns false and leaves evalObj unchanged when the activity has no groups, the object's
        // group is not among them, or that group has no default flow.
        DynamicObjectCollection dynamicObjectCollection = activity.getDynamicObjectCollection("assgroupentry");
        if (dynamicObjectCollection.size() > 0) {
            // 获取评估组
            Optional<DynamicObject> objectOptional = dynamicObjectCollection.stream()
                    .filter(dynamicObject1 -> HRObjectUtils.equals(Long.valueOf(dynamicObject1.getLong("assgroup.id")),
                            Long.valueOf(evalObj.getLong("assgroup.id")))).findFirst();
            // 如果评估组不存在，直接返回false
            if (!objectOptional.isPresent() || HRObjectUtils.isEmpty(objectOptional.get())) {
                return false;
            }
            DynamicObject dyc = objectOptional.get();
            // 获取评估流程
            Optional<DynamicObject> optional = dyc.getDynamicObjectCollection("groupassflow").stream()
                    .filter(flow -> flow.getBoolean("afisdefault")).findFirst();
            // 如果评估流程不存在，直接返回false
            if (!optional.isPresent() || HRObjectUtils.isEmpty(optional.get())) {
                return false;
            }
            DynamicObject outflow = optional.get();
            // 设置评估流程
            evalObj.set("evalflow", outflow.get("flowvid"));
            // 加载流程
            DynamicObject workflow = WORK_FLOW_ENTITY_SERVICE.loadSingle(outflow.getDynamicObject("flowvid").getLong("id"));
            // 获取流程节点
            DynamicObjectCollection workflowDynamicObjectCollection = workflow.getDynamicObjectCollection("entryentity");
            // 设置流程节点
            for (DynamicObject dynamicObject : workflowDynamicObjectCollection) {
                // One flow entry row is appended per workflow node, in the workflow's node order.
                // Existing rows are not cleared.
                DynamicObject addNew = evalObj.getDynamicObjectCollection("evalflowentry").addNew();
                addNew.set("evalflowdef", dynamicObject.getLong("flowdefproc"));
            }
            return true;
        }
        return false;
    }

    public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields, Long activityId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectActivityId(selectFields, activityId);
    }

    public DynamicObject[] queryActivityEvaluationObjectById(String selectFields, List<Long> ids) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectById(selectFields, ids);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.generateEmptyDynamicObject();
    }

    /**
     * 获取组织主管信息
     *
     * @param adminOrgId 组织id
     * @return 组织主管信息
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgId) {
        List<Map<String, Object>> mainChargeInfoByOrg = WORK_ROLE_SERVICE.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        LOG.info("getMainChargeInfoByOrg：{}", mainChargeInfoByOrg);
        return mainChargeInfoByOrg;
    }

    /**
     * 评估流程开始后,如果评估考核活动中的评估组并设置考核表,则需要给评估对象指定使用哪几个考核表
     *
     * @param evalObjIds 评估对象ID.
     */
    public void initEvalObjAssessTableInfo(Long[] evalObjIds) {
        //评估对象
        DynamicObject[] evalObjDys = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(evalObjIds);
        //为方便处理, 这里要求评估对象必须同时属于一个考核活动下
        Map<Long, List<DynamicObject>> groupByActivity = Arrays.stream(evalObjDys)
                .collect(Collectors.groupingBy(evalObjDy -> evalObjDy.getLong("activity.id")));
        // Zero evaluation objects also give a map size of 0 and return here, so the index 0 read
        // below always has an element.
        if (groupByActivity.size() != 1) {
            LOG.error("The assess activity of evaluation objects must be the same");
            return;
        }

        //考核规则配到了考核活动，那么要从考核活动的分组上获取该规则的考核表
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        DynamicObject activityDy =
                assessActivityDomainService.queryActivity(evalObjDys[0].getLong("activity.id"));
        //考核活动的分组
        DynamicObjectCollection assGroupDys = activityDy.getDynamicObjectCollection("assgroupentry");
        //需要指定考核表的分组由考核活动处理,其余分组由考核规则处理
        List<DynamicObject> assGroupsOfTableRequire = assGroupDys.stream()
                .filter(assGroup -> assGroup.getBoolean("isasstablerequire")).collect(Collectors.toList());
        // This removes the table-required groups from the activity's own collection, so what
        // remains is exactly the groups handled by the rule. The two branches below therefore
        // never touch the same group.
        assGroupDys.removeAll(assGroupsOfTableRequire);


        // Both paths write inside one required transaction. Any exception marks it for rollback,
        // so either branch failing undoes the other, and close runs in finally either way.
        TXHandle txhandle = TX.required();
        try {
            if (!assGroupsOfTableRequire.isEmpty()) {
                this.initEvalObjAssessTableInfoForActivity(assGroupsOfTableRequire, evalObjDys);
            }
            if (!assGroupDys.isEmpty()) {
                // The rule is read only when rule-handled groups remain. An activity where every
                // group requires a table never needs a rule.
                long ruleId = activityDy.getDynamicObject("rule").getLong("id");
                this.initEvalObjAssessTableInfoForRule(assGroupDys, evalObjDys, ruleId);
            }
        } catch (Exception exc) {
            LOG.error("initEvalObjAssessTableInfoForActivity fail:", exc);
            txhandle.markRollback();
            return;
        } finally {
            txhandle.close();
        }
    }

    /**
     * 指定评估对象分组,从考核规则下面取考核表的分组和对应的考核表.
     *
     * @param assGroupDys
     * @param evalObjDys
     * @param ruleId
     */
    private void initEvalObjAssessTableInfoForRule(List<DynamicObject> assGroupDys, DynamicObject[] evalObjDys,
            long ruleId) {

        Set<Long> assGroupIds = assGroupDys.stream()
                .map(assGroupDy -> assGroupDy.getDynamicObject("assgroup").getLong("id"))
                .collect(Collectors.toSet());

        // Only objects whose group is handled by the rule are modified and saved.
        List<DynamicObject> evalObjDyList = Arrays.stream(evalObjDys)
                .filter(evalObjDy1 -> assGroupIds.contains(evalObjDy1.getLong("assgroup.id")))
                .collect(Collectors.toList());

        DynamicObject ruleDy = ASSESS_FORM_ENTITY.loadSingle(ruleId);
        DynamicObjectCollection assTableConfOfRule = ruleDy.getDynamicObjectCollection("areaconfentry");

        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);//考评实例列表

        // The same user id is stamped on every object modified in this call.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject evalObjDy : evalObjDyList) {
            evalObjDy.set("modifytime", new Date());
            evalObjDy.set("modifier", userId);
            //清除实例
            DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
            // Existing instance rows are dropped first, so running this again replaces the rows
            // rather than adding a second set.
            areaEntry.clear();
            //主表
            for (DynamicObject assTableConf : assTableConfOfRule) {
                //实例分录的单据行
                DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                //子表
                long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                //考核表-->拿到考核表的配置ID
                long confId = assTableConf.getLong("areaconf");
                areaInstanceEntryRow.set("areareg", areaRegId);
                areaInstanceEntryRow.set("areaconf", confId);

                //这里要注意,如果不在实例表中的应是无法生成评估实例的,暂时忽略
                //考评实例生成的核心代码(关键)
                DynamicObject areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                // A type with no registered instance service gets no entry row. The row built
                // above is discarded.
                if (areaInstance == null) {
                    continue;
                }
                //考核表的实例按考核表的类型分组
                List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaRegId);
                // Instances are grouped by area type across all evaluation objects, so each type
                // is saved in one batch call.
                if (ObjectUtils.isEmpty(areaInstanceDys)) {
                    areaInstanceDys = new ArrayList<>(10);
                    areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                }

                areaInstanceDys.add(areaInstance);
                areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                areaEntry.add(areaInstanceEntryRow);
            }
        }
        this.saveEvalObject(evalObjDyList, areaInstanceListOfAreaRegMap);
    }

    private void saveEvalObject(List<DynamicObject> evalObjDyList,
            Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {
        // Area instances are saved before the evaluation objects that reference their keys. This
        // overload opens no transaction of its own, so it relies on the caller's.
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            //为空则说明该考核表类型不需要实例化
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
            } else {
                LOG.info("Excluded areaReg {}", areaRegId);
            }
        }

        //保存评估对象
        ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalObjDyList.toArray(new DynamicObject[0]));
    }

    private void saveEvalObject(DynamicObject[] evalObjDys,
            Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {

        // This overload saves the evaluation objects first and then the instances, all in its own
        // required transaction. A failure rolls both back and is only logged, not rethrown.
        TXHandle txHandle = TX.required();
        try {
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalObjDys);
            for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
                long areaRegId = areaInstance.getKey();
                OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
                //为空则说明该考核表类型不需要实例化
                if (!ObjectUtils.isEmpty(entity)) {
                    entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
                } else {
                    LOG.info("Excluded areaReg {}", areaRegId);
                }
            }
        } catch (Exception exc) {
            LOG.error("copyAssessTableInfo fail from set indicator group:", exc);
            txHandle.markRollback();
            return;
        } finally {
            txHandle.close();
        }
    }

    private DynamicObject initAreaInstance(Map<Long, DynamicObject> areaConfCache, long areaRegId, long confId) {
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        //为空则说明该考核表类型不需要实例化
        if (!ObjectUtils.isEmpty(entity)) {
            //初始化实例
            DynamicObject areaInstance = entity.generateEmptyDynamicObject();
            //获取考核表单配置数据
            DynamicObject conf = getAssessFormConf(areaConfCache, areaRegId, confId);
            //按考核表类型设置实例的相关属性值
            if (areaRegId == AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) {
                // Normal indicator areas copy score, weight and score system. Plus/minus areas
                // copy their limits and participation flag instead. Other types get only the
                // common fields below.
                areaInstance.set("areascore", conf.get("areascore"));
                areaInstance.set("areaweight", conf.get("weight"));
                areaInstance.set("areaconf", confId);
                areaInstance.set("scoresystem", conf.get("scoresystem"));
            } else if (areaRegId == AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId()) {
                BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
                BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
                boolean isPartIn = conf.getBoolean("ispartin");
                areaInstance.set("minareascore", minusLimit);
                areaInstance.set("maxareascore", plusLimit);
                areaInstance.set("ispartin", isPartIn);
                areaInstance.set("areaconf", confId);
            }
            areaInstance.set("description", conf.get("description"));// 设置表说明
            areaInstance.set("createtime", new Date());
            areaInstance.set("creator", RequestContext.get().getCurrUserId());
            //根据实体生成主键
            ORM.create().setPrimaryKey(areaInstance);
            return areaInstance;
        } else {
            LOG.error("Excluded areaReg {0}", areaRegId);
        }
        return null;
    }

    /**
     * 这里如果获取到配置信息，那么后面同样的配置id,不用再次去获取.
     *
     * @param areaConfCache
     * @param areaRegId
     * @param confId
     * @return
     */
    private DynamicObject getAssessFormConf(Map<Long, DynamicObject> areaConfCache, long areaRegId, long confId) {
        // The cache key is confId alone, not the area type. A null result is also stored, but
        // isEmpty treats it as a miss, so it is queried again the next time.
        DynamicObject conf = areaConfCache.get(confId);
        if (ObjectUtils.isEmpty(conf)) {
            // Only the three known area types are queried. Any other type leaves conf null.
            if (areaRegId == AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) {
                conf = ASSESS_RULE_DOMAIN_SERVICE.queryNormalConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId()) {
                conf = ASSESS_RULE_DOMAIN_SERVICE.queryPlusMinusConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.ATTACH_AREA.getAreaPkId()) {
                conf = ASSESS_RULE_DOMAIN_SERVICE.queryAttachConfigByPk(confId);
            }
            areaConfCache.put(confId, conf);
        }
        return conf;
    }

    public void initEvalObjAssessTableInfoForActivity(List<DynamicObject> assGroupDys, DynamicObject[] evalObjDys) {
        // If two group rows share an assgroup id, the later row wins.
        Map<Long, DynamicObject> assGroupMap = assGroupDys.stream().collect(Collectors
                .toMap(assGroupDy1 -> assGroupDy1.getDynamicObject("assgroup").getLong("id"),
                        Function.identity(), (key1, key2) -> key2));

        // Evaluation objects whose group is not in the given list are left out entirely. They are
        // neither modified nor saved.
        Map<Long, List<DynamicObject>> evalObjDysGroupByAssGroups = Arrays.stream(evalObjDys)
                .filter(evalObjDy -> assGroupMap.containsKey(evalObjDy.getLong("assgroup.id")))
                .collect(Collectors.groupingBy(evalObjDy -> evalObjDy.getLong("assgroup.id")));

        Map<Long, DynamicObject> areaInstanceMap = getAreaInstanceMapOfActivityAssGroup(assGroupDys);

        List<DynamicObject> evalObjOfCopy = new ArrayList<>(evalObjDys.length);

        //开始循环处理数据
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by every object in this call. The rule path instead takes a new
        // Date per object.
        Date currentDate = new Date();
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> evalObjDysGroupByAssGroup : evalObjDysGroupByAssGroups.entrySet()) {
            Long assGroupId = evalObjDysGroupByAssGroup.getKey();
            DynamicObject assGroupDy = assGroupMap.get(assGroupId);
            //指定评估对象考核的考核表
            //从分组中copy出部分考核表实例
            DynamicObjectCollection assTableConfEntry = assGroupDy.getDynamicObjectCollection("asstableconfentry");

            List<DynamicObject> evalObjDysOfAssGroup = evalObjDysGroupByAssGroup.getValue();
            for (DynamicObject evalObjDyOfAssGroup : evalObjDysOfAssGroup) {
                evalObjDyOfAssGroup.set("modifier", userId);
                evalObjDyOfAssGroup.set("modifytime", currentDate);
                Map<Long, List<DynamicObject>> areaInstanceColl = copyPreIndicatorToEvalObj(areaInstanceMap, assTableConfEntry, evalObjDyOfAssGroup, true);
                // Results for each object are merged into one accumulator so every instance is
                // saved in the single call at the end.
                this.putAreaInstance(allAreaInstanceColl, areaInstanceColl);
            }
            evalObjOfCopy.addAll(evalObjDysOfAssGroup);
        }
        this.saveEvalObject(evalObjOfCopy, allAreaInstanceColl);
    }

    /**
     * 将设置指标分组中的考核表映射（及其它属性），写入到评估对象中
     *
     * @param indiGroup 设置指标分组
     * @param evalObjDys 需要操作的评估对象
     */
    public void initEvalObjAssessTableFromIndicatorGroup(DynamicObject indiGroup, DynamicObject[] evalObjDys) {
        // Extension point: each plugin may return area conf ids that must not be copied.
        HRPluginProxy<IIndicatorSetGroupService> proxy = HRPlugInProxyFactory.create(INDICATOR_SET_GROUP_SERVICE, IIndicatorSetGroupService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService#getNotCopyAreaConfIds", (PluginFilter) null);
        // 获取不允许copy的areaConfId
        List<Set<Long>> sets = proxy.callReplaceIfPresent(IIndicatorSetGroupService::getNotCopyAreaConfIds);
        Set<Long> set = new HashSet<>(16);
        // Plugin results are combined as a union. A null set from a plugin is ignored, and with no
        // plugins the set stays empty.
        sets.stream().filter(Objects::nonNull).forEach(set::addAll);
        HRPluginProxy<IIndicatorSetGroupService> pluginProxy = HRPlugInProxyFactory.create(INDICATOR_SET_GROUP_SERVICE, IIndicatorSetGroupService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService#afterSetIndicatorGroup", (PluginFilter) null);
        // 跳过不允许copy的配置，写入评估对象的考核表
        pluginProxy.callAfter(service -> {
            initEvalObjAssessTableInfoForActivity(indiGroup, evalObjDys, set);
            return null;
        });
    }

    /**
     * 初始化评估对象的评估表分组
     *
     * @param indiGroup 指标分组动态对象
     * @param evalObjDys 评估对象动态对象数组
     * @param notCopyAreaConfIds 不复制的区域配置ID集合
     */
    private void initEvalObjAssessTableInfoForActivity(DynamicObject indiGroup, DynamicObject[] evalObjDys, Set<Long> notCopyAreaConfIds) {
        // With no objects or no group, the method returns and nothing is saved.
        if (ObjectUtils.isEmpty(evalObjDys)) {
            return;
        }
        if (indiGroup == null) {
            return;
        }
        // 获取指标区域配置分录
        DynamicObjectCollection indAreaConfEntry = (DynamicObjectCollection) indiGroup.getDynamicObjectCollection("indareaconfentry");

        // 根据非复制区域配置ID集合过滤区域配置分录
        if (notCopyAreaConfIds != null) {
            // Entries whose area ID is in the set are dropped before the sums and the copy. A new
            // collection is built, so the group's own entry list is not changed.
            indAreaConfEntry = indAreaConfEntry.stream().filter(indareaconf -> !notCopyAreaConfIds.contains(indareaconf.getLong("area.id"))).
                    collect(Collectors.toCollection(DynamicObjectCollection::new));
        }

        // 获取区域实例ID集合
        Set<Long> areaInstanceIds = indAreaConfEntry.stream().filter(indareaconf -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()
                .equals(indareaconf.getLong("area.id"))).map(indareaconf -> indareaconf.getLong("areainstance")).collect(Collectors.toSet());

        // 查询生成的实例
        DynamicObject[] genInstCollection = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryGenInstance(areaInstanceIds);

        // 计算指标得分总和
        BigDecimal sumIndctrScore = getSumOfTarget(genInstCollection, "indctrscore");
        // 计算权重总和
        BigDecimal sumWeightScore = getSumOfTarget(genInstCollection, "weight");

        // 获取活动对象
        DynamicObject activityDy = evalObjDys[0].getDynamicObject("activity");
        // The activity is read from the first object only, so all objects passed in are expected
        // to share one activity.
        IndicatorGroupDomainService indicatorGroupDomainService = new IndicatorGroupDomainService();
        // 查询评估表单
        DynamicObject assessFormDy = indicatorGroupDomainService.queryAssessFormByActivityId(activityDy.getLong("id"));
        // 查询评分系统
        DynamicObject scoreSystemDy = EXECUTE_SCHEME_DOMAIN_SERVICE.queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));

        // Both values are rounded to the form's precision and rounding type, then trailing zeros
        // are stripped. With precision 2, a sum of 85.50 prints as "85.5". toPlainString keeps a
        // whole value such as 100 as "100" instead of "1E+2". numaccuracy must hold an integer, or
        // parsing throws NumberFormatException.
        String numAccuracy = assessFormDy.getString("numaccuracy");
        String scaleType = assessFormDy.getString("scaletype");
        // 计算最终评分
        String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType)
                .getType()).stripTrailingZeros().toPlainString();

        // 计算评分系统的最大分数
        String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType)
                .getType()).stripTrailingZeros().toPlainString();

        // 初始化所有区域实例的集合
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        // 获取分组的区域实例Map
        Map<Long, DynamicObject> areaInstanceMap = getAreaInstanceMapOfIndiGroup(indAreaConfEntry);
        // Every evaluation object gets the same weight and score, because both sums are taken once
        // over the group's normal-indicator instances. assweight is the weight sum divided by 100,
        // truncated to 2 places, so a sum of 87.456 gives 0.87.
        for (DynamicObject evalObjDy : evalObjDys) {
            // 设置修改人
            evalObjDy.set("modifier", RequestContext.get().getCurrUserId());
            // 设置修改时间
            evalObjDy.set("modifytime", new Date());
            // 设置指标分组
            evalObjDy.set("indigroup", indiGroup);
            // 设置评估权重
            evalObjDy.set("assweight", sumWeightScore.divide(new BigDecimal(100),2, RoundingMode.DOWN));
            // 设置评估分数
            evalObjDy.set("assscore", score+"/"+maxScoreOfSystem);
            // The Set argument selects the overload that fills the object's existing areaentry
            // instances rather than creating new ones. Each per-object map is merged by area
            // registration ID into one map for the save below.
            putAreaInstance(allAreaInstanceColl, copyPreIndicatorToEvalObj(areaInstanceMap, indAreaConfEntry, evalObjDy, notCopyAreaConfIds));
        }

        // 保存评估对象
        saveEvalObject(evalObjDys, allAreaInstanceColl);
    }

    /**
     * 计算指定目标属性的总和
     *
     * @param genInstCollection 生成的实例数组
     * @param target 目标属性名
     * @return 指定目标属性的总和
     */
    private BigDecimal getSumOfTarget(DynamicObject[] genInstCollection, String target) {
        // 展平各实例的分录，并提取目标属性值
        List<BigDecimal> indctrScoreList = Arrays.stream(genInstCollection).flatMap(genInst -> genInst.getDynamicObjectCollection("entryentity").stream()).map(item -> item.getBigDecimal(target)).collect(Collectors.toList());
        // 计算目标属性值的总和，初始值为零
        return indctrScoreList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 将源映射中的值复制到目标映射中
     *
     * @param allAreaInstanceColl 目标映射，用于存储所有区域实例的集合
     * @param areaInstanceColl 源映射，包含待复制的区域实例集合
     */
    private void putAreaInstance(Map<Long, List<DynamicObject>> allAreaInstanceColl, Map<Long, List<DynamicObject>> areaInstanceColl) {
        // 遍历源映射的 entry set
        for (Map.Entry<Long, List<DynamicObject>> entry : areaInstanceColl.entrySet()) {
            // 获取目标映射中与当前 entry 的键对应的值
            List<DynamicObject> dynamicObjects = allAreaInstanceColl.get(entry.getKey());
            // 如果目标映射中对应的值为空，则直接将源映射的值放入目标映射中
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                // The source list itself is stored, not a copy, so later objects for the same area
                // are appended to it.
                allAreaInstanceColl.put(entry.getKey(), entry.getValue());
            } else {
                // 如果目标映射中已有对应的值，则将源映射的值添加到该值的集合中
                dynamicObjects.addAll(entry.getValue());
            }
        }
    }

    /**
     * 根据区域实例映射表，将来自评估表配置实体的预指标复制到评估对象中。
     *
     * @param areaInstanceMap     区域实例的映射表，其中键是区域实例的ID，值是区域实例的动态对象。
     * @param assTableConfEntry   评估表配置实体的动态对象集合，包含需要复制的预指标信息。
     * @param evalObjDy           评估对象的动态对象，作为预指标复制的目标对象。
     * @param isActivityCopy      标记是否为活动复制。为true时从area/areainstance读取区域和实例，否则从areareg/areains读取。
     * @return 复制处理后的区域实例映射表，其中键是区域ID，值是包含区域实例的动态对象列表。
     */
    private Map<Long, List<DynamicObject>> copyPreIndicatorToEvalObj(Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection assTableConfEntry, DynamicObject evalObjDy, boolean isActivityCopy) {
        // 初始化一个HashMap用于存储区域实例的映射关系，并预设初始容量为16。
        Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
        // 获取评估对象的区域条目。
        DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
        // 获取评估对象所属的活动。
        DynamicObject activityDy = evalObjDy.getDynamicObject("activity");
        // 清空区域条目，准备填充新的数据。
        areaEntry.clear();
        // 创建ORM实例用于生成主键。
        ORM orm = ORM.create();
        // 遍历评估表配置条目。
        for (DynamicObject assTableConf : assTableConfEntry) {
            // 创建一个新的区域实例条目。
            DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
            // 根据isActivityCopy标志决定获取区域ID和实例ID的方式。
            long areaRegId;
            long areaInstanceIdOfConf;
            // Activity copies read area and instance from area/areainstance, and other sources
            // from areareg/areains.
            if (isActivityCopy) {
                areaRegId = assTableConf.getDynamicObject("area").getLong("id");
                areaInstanceIdOfConf = assTableConf.getLong("areainstance");
            } else {
                areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                areaInstanceIdOfConf = assTableConf.getLong("areains");
            }
            // 设置区域条目的区域ID。
            areaInstanceEntryRow.set("areareg", areaRegId);
            // 设置区域条目的配置ID。
            areaInstanceEntryRow.set("areaconf", assTableConf.getLong("areaconf"));

            // 初始化区域实例，并根据需要设置额外的属性。
            DynamicObject areaInstance = initAreaInstance(areaInstanceMap.get(areaInstanceIdOfConf), activityDy, orm, areaRegId, isActivityCopy);
            // areaentry was cleared above, so a config with no entity service leaves no row
            // behind. Its instance is not created either.
            if (areaInstance == null) {
                continue; // 如果areaInstance为null，则跳过当前循环。
            }
            // These fields link the instance back to its evaluation object, year, period, activity
            // and performance organization.
            areaInstance.set("areaactevalobj", evalObjDy.getLong("id")); // 设置评估对象ID。
            areaInstance.set("areaassessyear", evalObjDy.getInt("assessyear")); // 设置评估年份。
            areaInstance.set("areaassessperiod", evalObjDy.getString("assessperiod")); // 设置评估期间。
            areaInstance.set("areaactivity", evalObjDy.getLong("activity.id")); // 设置活动ID。
            areaInstance.set("areaperforg", evalObjDy.getLong("perforg.id")); // 设置绩效组织ID。
            // The key read here is the one set by orm.setPrimaryKey inside initAreaInstance, so
            // this must follow that call.
            areaInstanceEntryRow.set("areains", areaInstance.getPkValue()); // 设置区域条目的实例ID。
            areaEntry.add(areaInstanceEntryRow); // 将区域条目添加到评估对象的区域条目集合中。

            // 获取或创建当前区域ID对应的实例列表。
            List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
            // Once created, a list is never empty, so this acts as get-or-create per area
            // registration ID.
            if (ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10); // 如果列表为空，则创建一个新的ArrayList。
                areaInstanceColl.put(areaRegId, areaInstanceDys); // 将列表添加到映射表中。
            }
            areaInstanceDys.add(areaInstance); // 将区域实例添加到列表中。
        }
        return areaInstanceColl; // 返回区域实例的映射表。
    }

    /**
     * 将分组的预指标复制到评估对象中。
     *
     * @param areaInstanceMap      区域实例的映射表，其中键为区域实例的ID，值为区域实例的动态对象。
     * @param indAreaConfEntry     指标区域配置分录的动态对象集合。
     * @param evalObjDy            评估对象的动态对象。
     * @param notCopyAreaConfIds   不需要复制的区域配置ID集合。
     * @return 返回区域实例的集合，其中键为区域ID，值为一个包含该区域实例的动态对象列表。
     */
    private Map<Long, List<DynamicObject>> copyPreIndicatorToEvalObj(Map<Long, DynamicObject> areaInstanceMap,
                                                                     DynamicObjectCollection indAreaConfEntry, DynamicObject evalObjDy, Set<Long> notCopyAreaConfIds) {
        // 初始化区域实例的集合
        Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
        // 获取评估对象的区域条目
        DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
        // 过滤掉不需要复制的区域条目
        if (notCopyAreaConfIds != null) {
            // Rows whose areareg_id is in the set are dropped from a new collection. The object's
            // own areaentry is left as it is and only used for ID lookup.
            areaEntry = areaEntry.stream().filter(indareaconf ->
                    !notCopyAreaConfIds.contains(indareaconf.getLong("areareg_id"))).
                    collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        // 获取评估对象所属的活动
        DynamicObject activityDy = evalObjDy.getDynamicObject("activity");
        // 过滤掉自定义区域的指标区域配置
        List<DynamicObject> collect = indAreaConfEntry.stream().filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.get("area.id"))).collect(Collectors.toList());
        // 如果区域条目和指标区域配置数量不一致，直接返回
        if (areaEntry.size() != collect.size()) {
            // Custom-area configs are not counted, so the areaentry rows left after filtering must
            // match the other configs one for one. On any mismatch this object gets no instances,
            // and nothing of it is merged for saving.
            return areaInstanceColl;
        }
        // 创建区域配置ID到区域实例ID的映射表
        Map<Long, Long> areaMap = areaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areaconf"), area -> area.getLong("areains")));
        // 遍历配置的指标区域，复制区域实例
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject indAreaConf = collect.get(i);
            // Each remaining config's areaconf must have a row in areaentry. Otherwise get returns
            // null and unboxing it to long throws. Duplicate areaconf values in areaentry already
            // make toMap throw IllegalStateException.
            long areaInstId = areaMap.get(indAreaConf.getLong("areaconf"));
            long areaRegId = indAreaConf.getLong("area.id");
            // The flag is always true on this path, so every copied entry is marked as
            // preinstalled.
            DynamicObject areaInstance = copyAreaInstance(areaInstanceMap.get(indAreaConf.getLong("areainstance")), activityDy, areaRegId, true, areaInstId);
            // 如果复制的区域实例不为空，将其加入到区域实例集合中
            if (areaInstance != null) {
                areaInstance.set("areaactevalobj", evalObjDy.getLong("id"));
                areaInstance.set("areaassessyear", evalObjDy.getInt("assessyear"));
                areaInstance.set("areaassessperiod", evalObjDy.getString("assessperiod"));
                areaInstance.set("areaactivity", evalObjDy.getLong("activity.id"));
                areaInstance.set("areaperforg", evalObjDy.getLong("perforg.id"));
                List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
                if (ObjectUtils.isEmpty(areaInstanceDys)) {
                    areaInstanceDys = new ArrayList<>(10);
                    areaInstanceColl.put(areaRegId, areaInstanceDys);
                }
                areaInstanceDys.add(areaInstance);
            }
        }
        return areaInstanceColl;
    }

    /**
     * 将分组的区域实例复制到已有的区域实例中。
     *
     * @param areaInstanceOfGroup 区域实例的动态对象，作为复制的源。
     * @param activityDy           活动的动态对象，用于关联复制的目标。
     * @param areaRegId            区域注册的ID，用于标识复制的区域。
     * @param isActivityCopy       标识是否为活动复制，用于决定复制的细节。
     * @param areaInstId           区域实例的ID，用于实体服务查询和复制。
     * @return 返回复制后的区域实例的动态对象，如果复制不成功则返回null。
     */
    private DynamicObject copyAreaInstance(DynamicObject areaInstanceOfGroup, DynamicObject activityDy, long areaRegId, boolean isActivityCopy, long areaInstId) {
        // 根据区域注册ID获取相应的实体服务
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        // 检查实体服务是否存在
        if (!ObjectUtils.isEmpty(entity)) {
            // 查询实体对象
            DynamicObject areaInstance = entity.queryOne(areaInstId);
            // 将分组的区域实例复制到查询出的实例中
            HRDynamicObjectUtils.copy(areaInstanceOfGroup, areaInstance, getIgnoreKeys());
            // 标记复制来源
            areaInstance.set("areafrom", areaInstanceOfGroup.getLong("id"));
            // 获取区域实例中的实体集合
            DynamicObjectCollection indicatorDys = areaInstance.getDynamicObjectCollection("entryentity");
            // Entries are paired by index: target entry i takes its "from" and weight from source
            // entry i. The target must not have more entries than the source, or get(i) throws.
            DynamicObjectCollection areaInstDys = areaInstanceOfGroup.getDynamicObjectCollection("entryentity");
            // 遍历实体集合，设置相关属性
            for (int i = 0; i < indicatorDys.size(); i++) {
                DynamicObject indicatorDy = (DynamicObject) indicatorDys.get(i);
                if (isActivityCopy) {
                    // 如果是活动复制，则标记为预安装
                    indicatorDy.set("ispreinstall", "1");
                }
                // 设置年份和周期
                indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
                indicatorDy.set("assessperiod", activityDy.get("period"));
                // 设置活动和来源
                indicatorDy.set("activity", activityDy.getPkValue());
                indicatorDy.set("from", areaInstDys.get(i).getLong("id"));
                // 如果实例关联到正常指标区域，则设置真实权重
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId)) {
                    // Only the normal indicator area carries a realweight taken from the source
                    // weight.
                    indicatorDy.set("realweight", areaInstDys.get(i).getBigDecimal("weight"));
                }
            }
            // This is the existing instance loaded by areaInstId. Because "id" is an ignore key,
            // it keeps its own ID after the copy.
            return areaInstance;
        } else {
            // 如果实体服务不存在，记录错误日志并返回null
            LOG.error("Excluded areaReg {0}", areaRegId);
            // A null result makes the caller skip this config.
            return null;
        }
    }

    /**
     * 复制区域实例。
     * 该方法用于根据源区域实例ID复制其信息到目标区域实例ID，适用于同一区域注册下的实例复制。
     *
     * @param activityDy         活动动态对象，包含活动相关信息。
     * @param areaRegId          区域注册ID，指定实例属于哪个区域。
     * @param sourceAreaInstId   源区域实例ID，指定要复制的实例ID。
     * @param targetAreaInstId   目标区域实例ID，指定接收复制实例的ID。
     * @return DynamicObject     复制后的区域实例对象。如果复制失败或无法复制，则返回null。
     */
    private DynamicObject copyAreaInstance(DynamicObject activityDy, long areaRegId, long sourceAreaInstId, long targetAreaInstId) {
        // 根据区域注册ID获取相应的实体服务
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);

        // 检查实体服务是否存在
        if (!ObjectUtils.isEmpty(entity)) {
            // 查询目标区域实例对象
            DynamicObject targetAreaInst = entity.queryOne(targetAreaInstId);
            // 查询源区域实例对象
            DynamicObject sourceAreaInst = entity.queryOne(sourceAreaInstId);

            // 检查源区域实例对象是否为空
            if (ObjectUtils.isEmpty(sourceAreaInst)) {
                // Without a source there is nothing to copy. The target is returned unchanged only
                // through this null.
                LOG.error("copyAreaInstance method param：[sourceAreaInst] is empty");
                return null;
            }

            // 复制源实例属性到目标实例
            HRDynamicObjectUtils.copy(sourceAreaInst, targetAreaInst, getIgnoreKeys());
            // 标记目标实例的来源为源实例ID，用于追踪复制关系
            targetAreaInst.set("areafrom", sourceAreaInst.getLong("id"));

            // 获取目标实例和源实例中的子实例集合
            DynamicObjectCollection targetIndicatorDys = targetAreaInst.getDynamicObjectCollection("entryentity");
            // Index pairing as above: the target must not have more entries than the source.
            DynamicObjectCollection sourceIndicatorDys = sourceAreaInst.getDynamicObjectCollection("entryentity");

            // 遍历子实例集合，进行属性设置和复制
            for (int i = 0; i < targetIndicatorDys.size(); i++) {
                DynamicObject indicatorDy = (DynamicObject) targetIndicatorDys.get(i);
                indicatorDy.set("ispreinstall", "1");
                indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
                indicatorDy.set("assessperiod", activityDy.get("period"));
                indicatorDy.set("activity", activityDy.getPkValue());
                indicatorDy.set("from", sourceIndicatorDys.get(i).getLong("id"));
                // 如果区域注册ID对应的区域类型为普通指标区域，则进行额外的属性设置
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId)) {
                    indicatorDy.set("realweight", sourceIndicatorDys.get(i).getBigDecimal("weight"));
                }
            }

            // 返回复制后的目标实例对象
            return targetAreaInst;
        } else {
            // 如果区域注册ID没有对应的实体服务，则记录错误日志并返回null
            LOG.error("Excluded areaReg {0}", areaRegId);
            return null;
        }
    }

    /**
     * A new set is built on each call, so callers may change it. Ignoring "id" keeps the target's
     * own primary key during the copy.
     */
    private Set<String> getIgnoreKeys() {
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("id");
        return ignoreKeys;
    }

    /**
     * 初始化区域实例
     * <p>根据活动区域实例和活动信息，初始化一个新的区域实例动态对象</p>
     *
     * @param areaInstanceOfActivity 活动区域实例的动态对象，作为初始化新实例的源对象
     * @param activityDy             活动的动态对象，用于提供活动相关信息
     * @param orm                    ORM对象，用于生成主键
     * @param areaRegId              区域注册ID，用于标识要初始化的实例类型
     * @param isActivityCopy         标识是否为活动复制，用于设置特定字段
     * @return 返回初始化后的区域实例动态对象，如果初始化失败则返回null
     */
    private DynamicObject initAreaInstance(DynamicObject areaInstanceOfActivity, DynamicObject activityDy, ORM orm,
                                           long areaRegId, boolean isActivityCopy) {
        // The source instance must be present in the map whenever a service exists, or reading its
        // ID throws. Unlike copyAreaInstance, this copy passes no ignore keys, and the primary key
        // is set at the end.
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        if (!ObjectUtils.isEmpty(entity)) {
            // 根据区域注册ID生成新的动态对象实例
            DynamicObject areaInstance = entity.generateEmptyDynamicObject();
            // 复制活动区域实例的信息到新的实例中
            HRDynamicObjectUtils.copy(areaInstanceOfActivity, areaInstance);
            // 标记新实例的来源为活动区域实例的ID
            areaInstance.set("areafrom", areaInstanceOfActivity.getLong("id"));
            // 初始化新实例中的实体信息
            DynamicObjectCollection indicatorDys = areaInstance.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection areaInstDys = areaInstanceOfActivity.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < indicatorDys.size(); i++) {
                DynamicObject indicatorDy = (DynamicObject) indicatorDys.get(i);
                if (isActivityCopy) {
                    // 活动复制时标记为预置
                    indicatorDy.set("ispreinstall", "1");
                }
                // 设置评估年份和期间
                indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
                indicatorDy.set("assessperiod", activityDy.get("period"));
                // 设置活动ID和来源实体ID
                indicatorDy.set("activity", activityDy.getPkValue());
                // Entries are paired by index with the source, as in copyAreaInstance.
                indicatorDy.set("from", areaInstDys.get(i).getLong("id"));
                // 设置实体权重
                indicatorDy.set("realweight", areaInstDys.get(i).getBigDecimal("weight"));
            }
            // 为新实例设置主键值
            orm.setPrimaryKey(areaInstance);
            // The instance is built in memory and not saved here. Callers collect it for saving.
            return areaInstance;
        } else {
            // 如果区域注册没有对应的实体服务，则记录错误日志并返回null
            LOG.error("Excluded areaReg {0}", areaRegId);
            return null;
        }
    }

    /**
     * Gathers instance IDs per area across all groups, so each area is queried once.
     */
    private Map<Long, DynamicObject> getAreaInstanceMapOfActivityAssGroup(List<DynamicObject> assGroupDys) {
        Map<Long, List<Long>> assTableConfOfAreaMap = new HashMap<>(16);
        for (DynamicObject assGroupDy : assGroupDys) {
            DynamicObjectCollection assTableConfEntry = assGroupDy.getDynamicObjectCollection("asstableconfentry");
            for (DynamicObject assTableConf : assTableConfEntry) {
                long areaId = assTableConf.getDynamicObject("area").getLong("id");
                List<Long> assTableList = assTableConfOfAreaMap.get(areaId);
                if (!ObjectUtils.isEmpty(assTableList)) {
                    assTableList.add(assTableConf.getLong("areainstance"));
                } else {
                    // 区域首次出现时新建列表
                    assTableList = new ArrayList<>(10);
                    assTableList.add(assTableConf.getLong("areainstance"));
                    assTableConfOfAreaMap.put(areaId, assTableList);
                }
            }
        }
        Map<Long, DynamicObject> areaInstanceMap = new HashMap<>(16);
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        for (Map.Entry<Long, List<Long>> assTableConfOfArea : assTableConfOfAreaMap.entrySet()) {
            DynamicObject[] areaInstanceDys = assessActivityDomainService.queryAreaAssessTable(assTableConfOfArea.getKey(), assTableConfOfArea.getValue());
            // If two instances share an ID, the one returned later wins.
            Map<Long, DynamicObject> collect = Arrays.stream(areaInstanceDys).collect(Collectors.toMap(areaInstance -> areaInstance.getLong("id"), Function.identity(), (key1, key2) -> key2));
            areaInstanceMap.putAll(collect);
        }
        return areaInstanceMap;
    }

    /**
     * 获取指标组区域实例的映射表
     *
     * 该方法用于根据指标组的区域配置获取区域实例的映射表，以便于后续操作使用。
     *
     * @param indAreaConfEntry 指标组的区域配置实体集合
     * @return 返回一个映射表，键为区域实例ID，值为对应的区域实例对象
     */
    private Map<Long, DynamicObject> getAreaInstanceMapOfIndiGroup(DynamicObjectCollection indAreaConfEntry) {
        // 初始化区域配置映射表，容量为16
        Map<Long, List<Long>> confOfAreaMap = new HashMap<>(16);
        // 遍历区域配置实体集合，填充区域配置映射表
        for (DynamicObject areaConf : indAreaConfEntry) {
            long areaId = areaConf.getLong("area.id");
            List<Long> assTableList = confOfAreaMap.get(areaId);
            if (!ObjectUtils.isEmpty(assTableList)) {
                assTableList.add(areaConf.getLong("areainstance"));
            } else {
                // 区域首次出现时新建列表
                assTableList = new ArrayList<>(10);
                assTableList.add(areaConf.getLong("areainstance"));
                confOfAreaMap.put(areaId, assTableList);
            }
        }
        // 初始化区域实例映射表，容量为16
        Map<Long, DynamicObject> areaInstanceMap = new HashMap<>(16);
        // 创建活动领域服务实例，用于查询区域实例
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        // 遍历区域配置映射表，查询每个区域的实例，并填充区域实例映射表
        for (Map.Entry<Long, List<Long>> assTableConfOfArea : confOfAreaMap.entrySet()) {
            // One query per distinct area ID. Instances with a repeated ID keep the last one
            // returned.
            DynamicObject[] areaInstanceDys = assessActivityDomainService.queryAreaAssessTable(assTableConfOfArea.getKey(), assTableConfOfArea.getValue());
            Map<Long, DynamicObject> collect = Arrays.stream(areaInstanceDys).collect(Collectors.toMap(areaInstance -> areaInstance.getLong("id"), Function.identity(), (key1, key2) -> key2));
            areaInstanceMap.putAll(collect);
        }
        // 返回区域实例映射表
        return areaInstanceMap;
    }

    /**
     * Loads every evaluation object of the activity, then keeps only those with the joined status.
     */
    public List<DynamicObject> getJoinActivityObjects(Long selectId) {
        DynamicObject[] activityEvaluationObjects = queryActivityEvaluationObjectActivityId("id,assessyear,nodeindex,targetmodel,perffile.depemp.id,person,employee,assessstaus,assessnode,nodestatus,assignuser,affiliateadminorg,assgroup", selectId);
        return Arrays.stream(activityEvaluationObjects).filter(activityEvaluationObject ->
                HRStringUtils.equals(activityEvaluationObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())).collect(Collectors.toList());
    }

    /**
     * Same filter by object ID. This field list also loads the activity reference.
     */
    public List<DynamicObject> getJoinActivityObjects(List<Long> evaluationIds) {
        DynamicObject[] activityEvaluationObjects = queryActivityEvaluationObjectById("id,assessyear,nodeindex,targetmodel,perffile.depemp.id,person,employee,assessstaus,assessnode,nodestatus,assignuser,affiliateadminorg,assgroup,activity", evaluationIds);
        return Arrays.stream(activityEvaluationObjects).filter(activityEvaluationObject ->
                HRStringUtils.equals(activityEvaluationObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())).collect(Collectors.toList());
    }

    public DynamicObject[] queryEvaluationObjectOfAssigner(long activityId) {
        // The result is limited to objects assigned to the current user that are still pending on
        // the target-formulating node.
        long userId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("assignuser", "=", userId);
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter nodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        //节点状态①待制定
        QFilter nodeStatusFilter = new QFilter("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.query("person,perffile",new QFilter[]{activityFilter,userFilter,nodeFilter,nodeStatusFilter});
    }

    public DynamicObject queryAssessRule(long ruleId) {
        return queryAssessForm(ruleId);
    }

    public DynamicObject loadAssessForm(Object formId) {
        return ASSESS_FORM_ENTITY.loadSingle(formId);
    }

    public DynamicObject queryAssessForm(long formId) {
        return ASSESS_FORM_ENTITY.queryOne(
                "consistentwitharea,scorecalcway,evalway,numaccuracy,scoresystem,scoresystem.maxscore,scoresystem.minscore,allowexceedupper,limitmaxscore,allowexceedlower,limitminscore,empinfoconf,"
                        + "areaconfentry, areaconfentry.areaconf,areaconfentry.areareg,"
                        + "evasumlimit, limitmaxratio", formId);
    }

    public DynamicObject queryScoreSystemByForm(Long formId) {
        return ASSESS_FORM_ENTITY.queryOne("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, scoresystem, scoresystem.maxscore", formId);
    }

    public DynamicObject[] loadDynamicObjectArray(Long[] ids) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(ids);
    }

    /**
     * 确定目标人员
     *
     * @param assessActivity
     * @param activityEvaluation
     */
    private void setTargetPerson(DynamicObject assessActivity, DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        DynamicObject rule = assessActivity.getDynamicObject("rule");
        String targetPerson = rule.getString("targetpersion");
        switch (TargetPersonEnum.getTargetPerson(targetPerson)) {
            case DIRECT_SUPERIOR:
                Object directSuperior = setDirectSuperior(activityEvaluation, superiorUserIdsPersonIdMap);
                // A missing value and a user id of 0 both count as "no target person". In either
                // case the rule's targetpersionnull setting decides the assignee.
                if (ObjectUtils.isEmpty(directSuperior) || (directSuperior instanceof Long && HRObjectUtils.equals(directSuperior, 0L))) {
                    setTargetPersonNull(assessActivity, activityEvaluation, superiorUserIdsPersonIdMap);
                }
                break;
            case PERSON_IN_CHARGE:
                Object personCharge = setPersonCharge(activityEvaluation);
                if (ObjectUtils.isEmpty(personCharge) || (personCharge instanceof Long && HRObjectUtils.equals(personCharge, 0L))) {
                    setTargetPersonNull(assessActivity, activityEvaluation, superiorUserIdsPersonIdMap);
                }
                break;
            default:
        }
        // This is the last fallback after both rules. An object never leaves this method with an
        // empty or 0 assignuser.
        if (HRObjectUtils.isEmpty(activityEvaluation.get("assignuser")) || HRObjectUtils.equals(activityEvaluation.get("assignuser"), 0L)) {
            activityEvaluation.set("assignuser", ActivityEvaluationObjectConstants.DEFAULT_USER);
        }
    }

    private Object setPersonCharge(DynamicObject activityEvaluation) {
        List<Map<String, Object>> mainChargeInfo = ActivityEvaluationObjectApplicationService.getInstance().getMainChargeInfoByOrg(activityEvaluation.getLong("affiliateadminorg.id"));
        if (ObjectUtils.isEmpty(mainChargeInfo) || ObjectUtils.isEmpty(mainChargeInfo.get(0).get("person"))) {
            return null;
        }
        // Only the first main-charge entry is used. Its person id is mapped to a system user id.
        Long sysId = AssessSchemeApplicationService.getInstance().getUserIdByPersonInfo((Long) mainChargeInfo.get(0).get("person"));
        activityEvaluation.set("assignuser", sysId);
        // The value is read back after setting it, so a null or 0 user id reaches the caller and
        // triggers the fallback.
        return activityEvaluation.get("assignuser");
    }

    private Object setDirectSuperior(DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        // With no superior map, for example when the primary rule was not DIRECT_SUPERIOR, no
        // assignee is set here.
        if (ObjectUtils.isEmpty(superiorUserIdsPersonIdMap)) {
            return null;
        }
        // Only the first superior in the list becomes the assignee.
        List<Long> superiorUsers = superiorUserIdsPersonIdMap.get(activityEvaluation.getLong("person.id"));
        if (!ObjectUtils.isEmpty(superiorUsers)) {
            activityEvaluation.set("assignuser", superiorUsers.get(0));
            return activityEvaluation.get("assignuser");
        }
        return null;
    }

    /**
     * 若无目标人员
     *
     * @param assessActivity
     * @param activityEvaluation
     */
    private void setTargetPersonNull(DynamicObject assessActivity, DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        DynamicObject rule = assessActivity.getDynamicObject("rule");
        String targetPerson = rule.getString("targetpersionnull");
        switch (TargetPersonNullEnum.getTargetPerson(targetPerson)) {
            case SCHEME_CREATOR:
                // The assignee falls back to the user who created the activity's scheme.
                activityEvaluation.set("assignuser", assessActivity.getDynamicObject("scheme").getLong("creator.id"));
                break;
            case DIRECT_SUPERIOR:
                setDirectSuperior(activityEvaluation, superiorUserIdsPersonIdMap);
                break;
            case DEPARTMENT_HEAD:
                setPersonCharge(activityEvaluation);
                break;
            default:
        }
    }

    /**
     * 加入考核活动时设置待考核，设置分配人默认值及待办
     *
     * @param assessActivity        考核活动
     * @param joinActivityEvaluation 加入考核活动的考核评价对象
     */
    public void changeJoinActivity(DynamicObject assessActivity, List<DynamicObject> joinActivityEvaluation) {
        List<DynamicObject> waitToSend = new ArrayList<>(16);
        String targetPerson = assessActivity.getDynamicObject("rule").getString("targetpersion");
        List<Long> personIds = joinActivityEvaluation.stream().map(x -> x.getLong("person.id")).collect(Collectors.toList());
        Map<Long, List<Long>> superiorUserIdsPersonIdMap = new HashMap<>(16);
        // Superiors are only looked up when the primary rule is DIRECT_SUPERIOR. If the primary
        // rule is PERSON_IN_CHARGE and the fallback is DIRECT_SUPERIOR, the map is empty and
        // setDirectSuperior finds nobody.
        if (HRStringUtils.equals(TargetPersonEnum.DIRECT_SUPERIOR.getPerson(), targetPerson)) {
            superiorUserIdsPersonIdMap = this.getSuperiorUserIdsByPersonIds(personIds);
        }
        Map<Long, Long> userIdsPersonIdMap = new HashMap<>(16);
        if (HRStringUtils.equals(TargetPersonEnum.EMPLOYEE_HIMSELF.getPerson(), targetPerson)) {
            userIdsPersonIdMap = this.getUserIdsByPersonIds(personIds);
        }
        Map<Long, List<Long>> finalSuperiorUserIdsPersonIdMap = superiorUserIdsPersonIdMap;
        Map<Long, Long> finalUserIdsPersonIdMap = userIdsPersonIdMap;
        joinActivityEvaluation.forEach(activityEvaluation -> {
            // The assess status is set for every joined object before its assignee is chosen.
            activityEvaluation.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // If this map is empty the object goes through setTargetPerson instead. Only that
            // branch applies the DEFAULT_USER fallback when no assignee is found.
            if (HRStringUtils.equals(TargetPersonEnum.EMPLOYEE_HIMSELF.getPerson(), targetPerson) && !ObjectUtils.isEmpty(finalUserIdsPersonIdMap)) {
                activityEvaluation.set("assignuser", finalUserIdsPersonIdMap.get(activityEvaluation.getLong("person.id")));
            } else {
                this.setTargetPerson(assessActivity, activityEvaluation, finalSuperiorUserIdsPersonIdMap);
            }
            // This must be evaluated before assessnode is set below. Only objects in self-filling
            // mode with no node yet get a to-do. After the set, the same object would never
            // qualify again, so a rejoin does not send a second message.
            boolean isNeedSend =
                    HRObjectUtils.equals(activityEvaluation.get("targetmodel"), TargetModelEnum.SELF_FILLING.getModel())
                            && HRObjectUtils.isEmpty(activityEvaluation.get("assessnode"));
            if (isNeedSend) {
                waitToSend.add(activityEvaluation);
            }
            // Every joined object is placed on the target-formulating node with its pending status
            // and node index 1, whether or not a to-do was sent.
            activityEvaluation.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            activityEvaluation.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            activityEvaluation.set("nodeindex", 1);
        });
        // 推送待办
        TO_DO_MESSAGE_DOMAIN_SERVICE.sendToDoMessage(waitToSend, assessActivity);
    }

    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        String indicatorTypeName = ObjectUtils.isEmpty(indicatorType) ? "" : indicatorType.getString("name");
        DynamicObject[] requirements = INDICATOR_REQ_ENTITY.queryByInstanceId(instanceId);
        // The indicator type is matched by id. With no requirements on the instance the result is
        // null, which means no conflict.
        boolean anyMatch = !ObjectUtils.isEmpty(indicatorType) && Arrays.stream(requirements).anyMatch(x -> x.getLong("indicatortype.id") == indicatorType.getLong("id"));
        if (anyMatch) {
            // The message names the indicator type. An empty name is used when no indicator type
            // is given.
            return ResManager.loadKDString("区域中已设置了{0}的要求，无需重复设置", "ActivityEvaluationObjectDomainService_0", "opmc-epa-business", indicatorTypeName);
        }
        return null;
    }

    /**
     * 绩效分配人查询被评价人信息
     *
     * @param evalObjectIdList
     * @return
     */
    public DynamicObject[] queryEvaluationObjectByIdAndAssignUser(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        // 当前用户
        long userId = RequestContext.get().getCurrUserId();
        // Ids not assigned to the current user are silently dropped from the result.
        QFilter assignUserFilter = new QFilter("assignuser", "=", userId);
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("person, perffile.pmdperson, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime",
                        new QFilter[]{idFilter,assignUserFilter}, "modifytime desc"
                );
    }

    public DynamicObject[] queryEvaluationObjectById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear," +
                                "sop, lop, sopsource," +"fsop,flop, fsopsource, cfsop, cflop, cfsopsource," +
                                "assessperiod, empposrel, assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, assessstaus, activity.activitystatus, activity.perfworkflow," +
                                "activity.period,activity.year,"+
                                "evalflowins,formulateflowins," +
                                "evalflowentry.evalflowdef, evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.id," +
                                "indigroup, assweight, assscore, areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                                "startstatus,isincalc,ressyncstatus," +
                                "completetime,"
                                +"perffilev,mpsopendway,mpsopgenway,iscurperiod,ismpcalc,mprsource,mpsop,mplop,mpsopflag,mpcalcerrmsg, ismprmodify,mpgroup,mprule,mprealrule,mpsopsource,"
                                +"csop,clop,csopsource,floplevel,fsopscoresystem,cfloplevel,cfsopscoresystem",
                        new QFilter[]{idFilter},"modifytime desc"

                );
    }

    public DynamicObject[] queryEvaluationObjectByFilter(QFilter qFilter){
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear," +
                                "sop, lop, sopsource,"+"fsop,flop, fsopsource, cfsop, cflop, cfsopsource," +
                                "assessperiod, empposrel, assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, assessstaus, activity.activitystatus," +
                                "activity.period,activity.year,"+
                                "evalflowins,formulateflowins," +
                                "evalflowentry.evalflowdef, evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.boid," +
                                "indigroup, assweight, assscore, areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                                "startstatus,isincalc,mpsopsource",
                        new QFilter[]{qFilter},"modifytime desc"

                );
    }

    public DynamicObject[] queryEvalObjStatusById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);

        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("startstatus", new QFilter[]{idFilter}
                );
    }

    /**
     * 恢复得分查询被评价人信息
     * @param evalObjectIdList
     * @return
     */
    public DynamicObject[] queryEvalObjFsopById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("id, fsop, flop", new QFilter[]{idFilter});
    }

    public DynamicObject[] queryEvalObjWithScoreById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);

        return ACTIVITY_EVALUATION_OBJECT_ENTITY.
                query("evalflow,person, perffile.pmdperson,perffile.name,perffile.billno, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear, assessperiod, empposrel," +
                                "employee, assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, assessstaus," +
                                "ressyncstatus ," + "activity.activitystatus,activity.period,activity.year,activity.executescheme.id,activity.assessform.id,person.name,person.number," + "evalflowentry.evalflowdef, evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow," +
                                "evalflowins,indigroup, assweight, assscore, areaentry.areareg, area" + "entry.areains, areaentry.areaconf,mpsopendway,iscurperiod," +
                                "satcs , satcl  , soat,leveloat ,soatsource  , soac ,loac,soacsource ,msoac,mloac , sop  ,lop , sopsource ,cfsop,cflop,cfsopsource, fsop ,flop , fsopsource,floplevel,fsopscoresystem,cfloplevel,cfsopscoresystem ," +
                                "completetime," +
                                "evalfinishtype,"  //考核结束原因
                                + "perffile.sourcevid,perffilev.id", new QFilter[]{idFilter}
                ,"modifytime desc");
    }

    /**
     * 根据id查询评价对象数据
     *
     * @param selectProperty
     * @param evalObjectIdList
     * @return
     */
    public Map<Long, DynamicObject> queryEvalObjWithIdList(String selectProperty, List<Long> evalObjectIdList) {
        Map<Long, DynamicObject> evalObjMap = Maps.newHashMapWithExpectedSize(16);

        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        DynamicObject[] evalObjArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(selectProperty, new QFilter[]{idFilter}
                ,"modifytime desc");
        // When nothing matches, an empty map is returned rather than null. Keys are object ids,
        // and each id comes back at most once from the "in" query.
        if(null != evalObjArr && evalObjArr.length > 0) {
            evalObjMap = Arrays.asList(evalObjArr).stream()
                            .collect(Collectors.toMap(evalObj -> evalObj.getLong("id"), evalObj -> evalObj));
            return evalObjMap;
        }
        return evalObjMap;
    }

    /**
     * 复制通用指标考核表配置
     *
     * @param currentPkId
     * @param copyObjIdList
     */
    public void copyAssessTableInfoOfCommon(long currentPkId, List<Long> copyObjIdList) {
        // The common-indicator copy is the general copy with indicator type code "10".
        this.copyAssessTableInfo(currentPkId, copyObjIdList, "10");
    }

    /**
     * 复制考核表配置
     *
     * @param currentPkId
     * @param copyObjIdList
     * @param indicatorType 复制类型
     */
    public void copyAssessTableInfo(long currentPkId, List<Long> copyObjIdList, String indicatorType) {
        // With no targets nothing is loaded, deleted or saved.
        if (ObjectUtils.isEmpty(copyObjIdList)) {
            return;
        }
        // A new list keeps the caller's list unchanged. Adding the source id lets a single query
        // load the source and all targets.
        List<Long> allObjIdList = new ArrayList<>(copyObjIdList);
        allObjIdList.add(currentPkId);
        QFilter idFilter = new QFilter("id", "in", allObjIdList);
        DynamicObject[] allObjDy = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(new QFilter[]{idFilter});
        Map<Long, DynamicObject> objMap = Arrays.stream(allObjDy).collect(Collectors.toMap(objDy -> objDy.getLong("id"), Function.identity()));
        // Removing the source leaves only the targets in objMap. If currentPkId is also in
        // copyObjIdList it is still loaded once, so it is never copied onto itself. It is added
        // back at the save step.
        DynamicObject currentObj = objMap.remove(currentPkId);
        DynamicObjectCollection areaEntry = currentObj.getDynamicObjectCollection("areaentry");
        // Area entries are grouped by region id because each region's instances are loaded through
        // that region's own entity service.
        Map<Long, List<DynamicObject>> areaInsOfRegMap = areaEntry.stream().collect(Collectors.groupingBy(area -> area.getLong("areareg.id")));
        // 防止大量复制时重复查询数据加多此配置
        Map<Long, DynamicObject> sourceAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> areaInsInfoOfReg : areaInsOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            // These are the instance ids stored on the source's area entries for one region.
            Long[] areaInsIds = areaInsInfoOfReg.getValue().stream().map(areaInsInfo -> areaInsInfo.getLong("areains")).toArray(Long[]::new);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            DynamicObject[] areaInsDys = areaInsEntity.loadDynamicObjectArray(areaInsIds);
            Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
            sourceAreaInsMap.putAll(areaInsMap);
        }
        List<DynamicObject> targetEvalObjs = new ArrayList<>(objMap.values());
        Map<Long, List<DynamicObject>> copyAreaInstanceColl = new HashMap<>(16);
        // 手动开启事务
        TXHandle txhandle = TX.required();
        try {
            // 先将原本的区域数据删除
            deleteTargetObjAreaInstance(targetEvalObjs);
            // 复制影响数据
            for (DynamicObject targetEvalObj : targetEvalObjs) {
                // Targets take the source's modifier and modify time, so all copies carry the same
                // stamp as the source.
                targetEvalObj.set("modifier", currentObj.get("modifier"));
                targetEvalObj.set("modifytime", currentObj.get("modifytime"));
                targetEvalObj.set("indicatortype", indicatorType);
                Map<Long, List<DynamicObject>> longListMap = copyPreIndicatorToEvalObj(sourceAreaInsMap, areaEntry, targetEvalObj, false);
                putAreaInstance(copyAreaInstanceColl, longListMap);
            }
            // The source is saved in the same batch as the targets, inside the same transaction.
            targetEvalObjs.add(currentObj);
            saveEvalObject(targetEvalObjs, copyAreaInstanceColl);
        } catch (Exception exc) {
            LOG.error("copyAssessTableInfo fail:", exc);
            txhandle.markRollback();
            throw exc;
        } finally {
            txhandle.close();
        }
    }

	// 按区域注册分组后批量删除区域实例
	private void deleteTargetObjAreaInstance(List<DynamicObject> targetEvalObjs) {
		Map<Long, List<Long>> delAreaInstanceColl = new HashMap<>(16);
		for (DynamicObject targetEvalObj : targetEvalObjs) {
			DynamicObjectCollection delAreaEntry = targetEvalObj.getDynamicObjectCollection("areaentry");
			for (DynamicObject delAreaInfo : delAreaEntry) {
				long areaReg = delAreaInfo.getLong("areareg.id");
				List<Long> instanceIds = delAreaInstanceColl.get(areaReg);
				// Starts a new list the first time an area registration is seen. The same instance
				// id can be collected more than once if several objects reference it.
				if (ObjectUtils.isEmpty(instanceIds)) {
					instanceIds = new ArrayList<>(10);
					delAreaInstanceColl.put(areaReg, instanceIds);
				}
				instanceIds.add(delAreaInfo.getLong("areains"));
			}
		}

		for (Map.Entry<Long, List<Long>> areaInstance : delAreaInstanceColl.entrySet()) {
			long areaRegId = areaInstance.getKey();
			OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
			if(!ObjectUtils.isEmpty(entity)){
				entity.delete(areaInstance.getValue().toArray(new Long[0]));
			}else{
				LOG.info("Excluded areaReg {}",areaRegId);
			}

		}
	}

	public DynamicObject queryActivityAbstractInfo(Long activityId) {
		// A new domain service instance is created on every call.
		AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
		return assessActivityDomainService.queryActivityAbstractInfo(activityId);
	}

	public void moveObjToCustomAssign(List<Long> objIdList) {
		// indicatortype "20" goes with custom assignment and "10" with common assignment.
		// copyAssessTableInfoOfCustom passes the same "20".
		changeIndicatorAssignType(objIdList, "20");
	}

	private void changeIndicatorAssignType(List<Long> objIdList, String indicatorType) {

		QFilter idFilter = new QFilter("id", "in", objIdList);
		// Only the fields being changed are loaded. Ids that match no record are skipped without
		// error.
		DynamicObject[] objList = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, indicatortype, modifier, modifytime", new QFilter[]{idFilter});

		long userId = RequestContext.get().getCurrUserId();
		// One timestamp and one user are stamped on the whole batch.
		Date date = new Date();
		for (DynamicObject dynamicObject : objList) {
			dynamicObject.set("indicatortype", indicatorType);
			dynamicObject.set("modifier", userId);
			dynamicObject.set("modifytime", date);
		}
		ACTIVITY_EVALUATION_OBJECT_ENTITY.save(objList);

	}

	public void moveObjToCommonAssign(List<Long> objIdList) {
		changeIndicatorAssignType(objIdList, "10");
	}

	public void copyAssessTableInfoOfCustom(long currentPkId, List<Long> copyObjIdList) {
		copyAssessTableInfo(currentPkId, copyObjIdList, "20");
	}

	public List<String> checkSubmitIndicator(List<Long> objIds) {
		List<String> validateMsg = new ArrayList<>(16);

		DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY
				.loadDynamicObjectArray(objIds.toArray());
		// The rule comes from the activity of the first loaded object only, so every id passed in
		// is validated against that activity's assess form.
		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			DynamicObject dynamicObject = ASSESS_ACTIVITY_APPLICATION_SERVICE
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			// A missing limitmaxratio is treated as 100.
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			// An unrecognised or empty score calc way, or a weight rule not matched below, returns
			// an empty list, so no message is raised.
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumSubmitIndicator(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"), true);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkOutWeightSubmitIndicator(dynamicObjects, true, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightSubmitIndicator(dynamicObjects, true);
				}
			}
		}

		return validateMsg;
	}

	public List<String> checkSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {
		List<String> validateMsg = new ArrayList<>(16);
		// Only the object with objId is checked. If it is not in the array, or the rule is empty,
		// the result is an empty message list.
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId))
				.toArray(DynamicObject[]::new);
		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {

			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumSubmitIndicator(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"), true);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkOutWeightSubmitIndicator(dynamicObjects, true, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightSubmitIndicator(dynamicObjects, true);
				}
			}
		}
		return validateMsg;
	}

	public List<String> checkAreaEqual(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {

		List<String> validateMsg = new ArrayList<>(16);
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId))
				.toArray(DynamicObject[]::new);
		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {

			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumAreaEqual(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"));
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkOutWeightEqual(dynamicObjects, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightEqual(dynamicObjects);
				}
			}
		}
		return validateMsg;

	}

	/**
	 *
	 * @param objIds 评估对象ID
	 */
	public void deletePreinstallIndicator(List<Long> objIds) {

		// The preinstalled indicators are deleted before assweight and assscore are re-derived, so
		// the getters run on the objects after removal. Nothing is persisted until
		// saveEvaluationObject at the end.
		DynamicObject[] evalDynamicObject = loadDynamicObjectArray(objIds.toArray(new Long[0]));
		deletePreinstallIndicator(evalDynamicObject);
		for (DynamicObject dynamicObject : evalDynamicObject) {
			dynamicObject.set("indigroup", 0L);
			dynamicObject.set("assweight", getAssweight(dynamicObject));
			dynamicObject.set("assscore", getAssscore(dynamicObject));
		}
		saveEvaluationObject(evalDynamicObject);
	}

	public List<String> checkSurpassSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects,
		DynamicObject ruleDy) {
		List<String> validateMsg = new ArrayList<>(16);
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
			.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId))
			.toArray(DynamicObject[]::new);
		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
				.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					// The surpass checks pass false where the submit checks pass true. The limit
					// value is resolved the same way.
					validateMsg = checkSurpassSumSubmitIndicator(dynamicObjects,
						ruleDy.getDynamicObject("scoresystem"), false);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
					&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
					.equals(evaSumLimit)) {
					validateMsg = checkSurpassOutWeightSubmitIndicator(dynamicObjects, false, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkSurpassWeightSubmitIndicator(dynamicObjects,false);
				}
			}
		}
		return validateMsg;
	}

	/**
	 * Same rule lookup and dispatch as checkSubmitIndicator, but it runs the equality checks for
	 * each calc way.
	 */
	public List<String> checkAreaEqual(List<Long> objIds) {

		List<String> validateMsg = new ArrayList<>(16);

		DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY
				.loadDynamicObjectArray(objIds.toArray());
		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			DynamicObject dynamicObject = ASSESS_ACTIVITY_APPLICATION_SERVICE
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumAreaEqual(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"));
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkOutWeightEqual(dynamicObjects, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightEqual(dynamicObjects);
				}
			}
		}
		return validateMsg;
	}

	/**
	 * Same rule lookup as checkSubmitIndicator, routed to the surpass checks.
	 */
	public List<String> checkSurpassSubmitIndicator(List<Long> objIds) {
		List<String> validateMsg = new ArrayList<>(16);

		DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			DynamicObject dynamicObject = ASSESS_ACTIVITY_APPLICATION_SERVICE
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSurpassSumSubmitIndicator(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"), false);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue()
						.equals(evaSumLimit)) {
					validateMsg = checkSurpassOutWeightSubmitIndicator(dynamicObjects, false, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkSurpassWeightSubmitIndicator(dynamicObjects,false);
				}
			}
		}
		return validateMsg;
	}

	public void finishIndicator(List<Long> objIds) {
		LOG.info("finishIndicator : {}",objIds);
		DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
		// An empty load returns before any scheme lookup or flow creation.
		if (HRArrayUtils.isEmpty(dynamicObjects)) {
			return;
		}
		// The activity, scheme and execute scheme come from the first object. The whole batch runs
		// under that activity's workflow settings.
		DynamicObject activityDy = dynamicObjects[0].getDynamicObject("activity");
		DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
		DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
		String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"),
				"4");

		List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
		DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDy);
		Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
		// Evaluator workflow id under the "2" key of the default flow map. If it is absent, every
		// object gets a null evalflow.
		Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

		for (DynamicObject dynamicObject : dynamicObjects) {
			// Unlike the assignment change, each object gets its own timestamp here.
			Date date = new Date();
			int nodeIndex = dynamicObject.getInt("nodeindex");
			long userId = UserServiceHelper.getCurrentUserId();

			LOG.info("preCreateProcessInstance : {}",dynamicObject.getLong("id"));
			// Process instances are only described inside the loop. All of them are created in one
			// batch call after the loop.
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(dynamicObject, schemeDy, settingMode, evaluatorWorkFlowId);
			evalFlowRuProcBoList.add(flowRuProcBo);

			LOG.info("before updateEvalObj : {}",dynamicObject.getLong("id"));
			updateEvalObj(date, userId, dynamicObject);
			LOG.info("after updateEvalObj : {}",dynamicObject.getLong("id"));

			LOG.info("before addActivityRecord : {}",dynamicObject.getLong("id"));
			addActivityRecord(nodeIndex, dynamicObject, date, userId);
			LOG.info("after addActivityRecord : {}",dynamicObject.getLong("id"));
		}
		if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {
			CommonResultBo evaResultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE
					.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
			Map<Long, Long> evaResMap = evaResultBo.getResultMap();
			Arrays.stream(dynamicObjects).forEach(evalObj -> {
				// The result map is keyed by evaluation object id. An object with no entry gets a
				// null evalflowins.
				evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
				evalObj.set("evalflow", evaluatorWorkFlowId);
			});
		}
		LOG.info("saveEvaluationObject : {}",objIds);
		// The evaluation objects are saved only after the flow instance ids have been set on them.
		// Cross indicators and imported score indicators are saved afterwards from the same
		// objects.
		saveEvaluationObject(dynamicObjects);
		saveObjCrossIndicator(dynamicObjects);
		//保存导入得分指标
		saveImportScoreInd(dynamicObjects);
	}

    /**
     * Same parameters as the one-argument overload, but the flow version and setting mode are
     * passed in and the scheme is given rather than queried. workflowType is "2" in both.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, DynamicObject schemeDy,String settingMode, Long evaluatorWorkFlowId) {
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");
        return FlowRuProcBo
                .builder()
                .flowVid(evaluatorWorkFlowId)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingMode)
                .workflowType("2")
                .build();
    }

    /**
     * Moves the object to the TARGET_FORMULATED node and marks it in progress. The values are only
     * set on the passed object; saving it is left to the caller.
     */
    private void updateEvalObj(Date date, long userId, DynamicObject evaluationObj) {
        LOG.info(" ----------【变更评估对象】ASSESSNODE:{},NODESTATUS:{}----------", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId(), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());

        // 状态为进行中

        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
    }

    /**
     * Creates and saves a record at the TARGET_FORMULATED node. endtime, createtime and modifytime
     * all take the same date.
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        LOG.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        // 设置结束时间
        activityRecord.set("endtime", date);
        // 开始类型
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        ACTIVITY_RECORD_ENTITY.saveOne(activityRecord);
        LOG.info(" ----------【添加评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }

    /**
     * Sets the same fields as addActivityRecord but with the TARGET_FORMULATING node. It returns
     * the record unsaved, so the caller must persist it.
     */
    private DynamicObject getActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        // 设置结束时间
        activityRecord.set("endtime", date);
        // 开始类型
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        return activityRecord;
    }

    /**
     * Runs in a required transaction. It first deletes the object's existing run procs and then
     * pre-creates a new instance. It returns null when the delete reports false, when nothing is
     * created, or on any exception. Only an exception marks the transaction for rollback. Only the
     * first created id is returned.
     */
    private Long preCreateProcessInstance(DynamicObject evalObj) {
        TXHandle txhandle = TX.required();
        try {
            boolean deleteFlag = FLOW_RUSECOND_DOMAIN_SERVICE
                    .deleteRunProc(Collections.singletonList(evalObj.getLong("id")));
            if (!deleteFlag) {
                return null;
            }
            // The one-argument overload looks up the scheme and the execute scheme, so evalObj
            // must carry the activity with its scheme.id and executescheme.id.
            FlowRuProcBo flowRuProcBo = this.buildEvaluationProcBo(evalObj);
            List<Long> ruProcIds = FLOW_RU_PROC_DOMAIN_SERVICE.preCreateProcessInstance(flowRuProcBo);
            if (CollectionUtils.isEmpty(ruProcIds)) {
                return null;
            }
            return ruProcIds.get(0);
        } catch (Exception exc) {
            LOG.error("preCreateProcessInstance fail:", exc);
            txhandle.markRollback();
            return null;
        } finally {
            // The finally block closes the handle on every path, including the early null returns.
            txhandle.close();
        }
    }

    /**
     * 校验必填项是否正确填写
     *
     * @param objId                 评估对象id
     * @param evalDynamicObjects    评估对象
     * @param indicatorMustInputMap 方案必填指标缓存<indicatorMustInput_areareg_areaconf,必填指标字段>
     * @return
     */
    public boolean checkMustInput(Long objId, DynamicObject[] evalDynamicObjects, Map<String, List<String>> indicatorMustInputMap, Long currentNode, Long typeId, boolean isCanEdit) {
        // Only objects whose id equals objId are checked. An empty array, no match, or an empty
        // map gives false.
        DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
                .filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId))
                .toArray(DynamicObject[]::new);
        boolean mustInput = false;
        if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(indicatorMustInputMap)) {
            for (DynamicObject evaluationObj : dynamicObjects) {
                DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
                mustInput = checkEntryMustInput(areaEntry, indicatorMustInputMap, currentNode, typeId, isCanEdit);
            }
        }
        return mustInput;
    }

    /**
     * Returns true as soon as one area row has an unfilled required field. An empty collection
     * gives false.
     */
    private boolean checkEntryMustInput(DynamicObjectCollection areaEntry, Map<String, List<String>> indicatorMustInputMap, Long currentNode, Long typeId, boolean isCanEdit) {
        boolean checkMustInput = false;
        for (DynamicObject areaInfo : areaEntry) {
            if (isNull(indicatorMustInputMap, areaInfo, currentNode, typeId, isCanEdit)) {
                checkMustInput = true;
                // 存在未填写项
                break;
            }
        }
        return checkMustInput;
    }

    /**
     * Builds the cache key from the area registration id and the area config id. For example,
     * areareg 3 and areaconf 7 give "indicatorMustInput_3_7". A key with no entry, or with an
     * empty list, means the area has no required fields.
     */
    private boolean isNull(Map<String, List<String>> indicatorMustInputMap, DynamicObject areaInfo, Long currentNode, Long typeId, boolean isCanEdit) {
        long areaReg = areaInfo.getLong("areareg.id");
        long instanceId = areaInfo.getLong("areains");
        long areaConf = areaInfo.getLong("areaconf");
        String cacheKey = "indicatorMustInput_" + areaReg + "_" + areaConf;
        List<String> mustInputField = indicatorMustInputMap.get(cacheKey);
        if (mustInputField != null && mustInputField.size() > 0) {
            return valueCheck(areaReg, instanceId, mustInputField, currentNode, typeId, isCanEdit);
        }
        return false;
    }

    /**
     * 查询指标区域数据值：判断是否为空
     *
     * @param areaReg       指标区域
     * @param instanceId    指标实例id
     * @param mustInputField 指标必填项
     * @return
     */
    private boolean valueCheck(long areaReg, long instanceId, List<String> mustInputField, Long currentNode, Long typeId, boolean isCanEdit) {
        // flowrunode and ispreinstall are always queried because the skip rules below read them.
        // iseditable is appended only for the normal and plus-minus areas, whose entities are the
        // only ones it is queried from.
        String fields = String.join(",", mustInputField) + ",flowrunode,ispreinstall";
        OpmcEntityService areaInsEntity;
        if (HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId())) {
            areaInsEntity = ObjGenAreaIndAssignEntityService.getInstance();
            fields = fields + ",iseditable";
        } else if (HRObjectUtils.equals(areaReg, AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())) {
            areaInsEntity = ObjAddSubAreaIndAssignEntityService.getInstance();
            fields = fields + ",iseditable";
        } else {
            areaInsEntity = ObjAttachAreaIndAssignEntityService.getInstance();
        }

        QFilter qFilter = new QFilter("instanceid", "in", instanceId);
        DynamicObject[] areaInsDys = areaInsEntity.query(fields, new QFilter[]{qFilter});
        for (DynamicObject areaInsDy : areaInsDys) {
            long flowRuNode = areaInsDy.getLong("flowrunode");
            boolean isPreinstall = areaInsDy.getBoolean("ispreinstall");
            // Skip rules for indicator formulating nodes. Java precedence groups the condition as
            // ((normal or plus-minus) and preinstalled and not editable), or (attachment and
            // preinstalled), or (bound to another node).
            if(typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)){
                // 普通指标区域、加减分区域：预置且不可编辑的不校验
                // 附件区域：预置的不校验
                // 流程节点不为0且不是当前节点的不校验
                if((HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) || HRObjectUtils.equals(areaReg,AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())) && (isPreinstall && !areaInsDy.getBoolean("iseditable")) ||
                        (HRObjectUtils.equals(areaReg,AreaRegEnum.ATTACH_AREA.getAreaPkId()) && isPreinstall) ||
                        (flowRuNode != 0 && flowRuNode != currentNode)){
                    continue;
                }else if(HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) || HRObjectUtils.equals(areaReg,AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())){
                    boolean isEdiTable = areaInsDy.getBoolean("iseditable");
                    Long flowRuNodeId = areaInsDy.getLong("flowrunode");
                    if(HRObjectUtils.equals(0L, flowRuNodeId) && !isEdiTable)
                        continue;
                }
            }
            // 审核节点不可编辑时，不需要校验
            if(typeId.equals(NodeTypeConstants.INDICATOR_AUDIT) && !isCanEdit) {
                continue;
            }
            // 确认节点不需要校验
            if(typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM))
                continue;

            // 指标必填项都补充填写才能提交
            for (String field : mustInputField) {
                // Returns on the first empty required field of any row that was not skipped. Later
                // rows are not read.
                if (HRObjectUtils.isEmpty(areaInsDy.get(field))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 构建评估对象流程实例参数
     *
     * @param evaluationObj
     * @return
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj) {
        long flowVid = evaluationObj.getLong("evalflow.id");
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");
        // 执行方案的绩效流程
        DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1");
        return FlowRuProcBo
                .builder()
                .flowVid(flowVid)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingMode)
                .workflowType("2")
                .build();
    }

    /**
     * 校验是否合计和满分相等
     *
     * @param dynamicObjects
     * @return
     */
    private List<String> checkSumAreaEqual(DynamicObject[] dynamicObjects, DynamicObject scoreSystem) {
        //取出所有的评估对象指标区域实例
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateSumEvalObjEqual(evaluationObj, scoreSystem, areaInstanceMap));
        }
        return validateMsg;
    }

    /**
     * Sums areascore over normal indicator areas only. If any such area scores zero, the scheme's
     * maxscore is returned instead, so the caller's comparison passes. For example, areas of 60
     * and 40 give 100, while 60 and 0 give maxscore. With no normal area the result is 0.
     */
    private BigDecimal checkAreaScore(Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry, DynamicObject scoreSystemDy) {
        BigDecimal sumAreaScore ;
        BigDecimal zeroScore = new BigDecimal(0);
        boolean isModify = true;
        sumAreaScore = new BigDecimal(0);
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)){
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            // Every normal area's instance id must be present in areaInstanceMap, because the
            // instance is read without a check.
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);

            // 校验仅针对普通指标区域
            BigDecimal areaScore = areaInst.getBigDecimal("areascore");
            sumAreaScore = sumAreaScore.add(areaScore);

            // 存在分值为零的区域
            if (zeroScore.compareTo(areaScore) == 0) {
                isModify = false;
            }
        }
        //存在分值为零的区域时，返回基准最高分，否则返回区域合计分值
        if (!isModify) {
            return scoreSystemDy.getBigDecimal("maxscore");
        }
        return sumAreaScore;
    }

    /**
     * 校验单个评估对象的总分一致性
     *
     * @param evaluationObj    参与评估的对象
     * @param scoreSystemDy     当前评分体系
     * @param areaInstanceMap  <指标区域实例id,指标区域实例>
     * @return
     */
    public List<String> validateSumEvalObjEqual(DynamicObject evaluationObj, DynamicObject scoreSystemDy, Map<Long, DynamicObject> areaInstanceMap) {
        BigDecimal sumAreaScore;
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        sumAreaScore = checkAreaScore(areaInstanceMap,areaEntry,scoreSystemDy);

        //基准满分
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // When any normal area is zero, sumAreaScore already equals maxscore, so no message is
        // added.
        if (maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
            msgList.add(
                    ResManager.loadKDString("{0} {1}:区域合计分值需=基准最高分", "ActivityEvaluationObjectDomainService_50", "opmc-epa-business",
                            new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
        }
        return msgList;
    }

    /**
     * 校验指标提交的信息是否合法
     *
     * @return
     */
    private List<String> checkSumSubmitIndicator(DynamicObject[] dynamicObjects, DynamicObject scoreSystem, boolean isEqual) {
        //取出所有的评估对象指标区域实例
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        //取出所有评估对象指标区域的配置id
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateSumEvalObj(evaluationObj, scoreSystem, areaInstanceMap, areaConfMap, isEqual, false));
        }
        return validateMsg;
    }

    /**
     * 校验指标提交的合计分值（超出校验）
     *
     * @return
     */
    private List<String> checkSurpassSumSubmitIndicator(DynamicObject[] dynamicObjects, DynamicObject scoreSystem, boolean isEqual) {
        //取出所有的评估对象指标区域实例
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        //取出所有评估对象指标区域的配置id
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateSumEvalObj(evaluationObj, scoreSystem, areaInstanceMap, areaConfMap, isEqual, true));
        }
        return validateMsg;
    }

    /**
     * 校验权重提交的信息是否合法
     *
     * @return
     */
    private List<String> checkWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean checkRule) {
        //取出所有的评估对象指标区域实例
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        //取出所有评估对象指标区域的配置id
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, checkRule,false));
        }
        return validateMsg;
    }

    /**
     * 校验权重提交的信息是否合法
     * @param dynamicObjects 评估对象
     * @param checkRule 是否要求相等
     * @param maxWeightExcellence 最高权重比例
     * @return 校验提示信息
     */
    private List<String> checkOutWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean checkRule,BigDecimal maxWeightExcellence) {
        //取出所有的评估对象指标区域实例
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        //取出所有评估对象指标区域的配置id
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateOutWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, checkRule,false,maxWeightExcellence));
        }
        return validateMsg;
    }

    /**
     * Same lookups as checkWeightSubmitIndicator, but the last flag true selects the check for
     * weights that exceed the limit.
     */
    private List<String> checkSurpassWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isEqual) {
        //取出所有的评估对象指标区域实例
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        //取出所有评估对象指标区域的配置id
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, isEqual,true));
        }
        return validateMsg;
    }

    /**
     * Batch form of validateOutWeightEvalObj with isSurpass fixed to true, so a range failure uses
     * the "all area weights above 0" wording. Both lookup maps are built once for the whole array.
     */
    private List<String> checkSurpassOutWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isEqual, BigDecimal limitMaxRatio) {
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateOutWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, isEqual, true, limitMaxRatio));
        }
        return validateMsg;
    }

    /**
     * Each object's normal indicator area weights must total exactly 100, unless one of them is 0.
     */
    private List<String> checkWeightEqual(DynamicObject[] dynamicObjects) {
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateWeightEvalObjEqual(evaluationObj, areaInstanceMap));
        }
        return validateMsg;
    }

    /**
     * Each object's total must lie in [100, limitMaxRatio]; a zero weight again passes.
     */
    private List<String> checkOutWeightEqual(DynamicObject[] dynamicObjects, BigDecimal limitMaxRatio) {
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateOutWeightEvalObjEqual(evaluationObj, areaInstanceMap, limitMaxRatio));
        }
        return validateMsg;
    }

    /**
     * Only weights of normal indicator areas count. An object with no such area totals 0 and is
     * reported.
     */
    public List<String> validateWeightEvalObjEqual(DynamicObject evaluationObj,
                                                   Map<Long, DynamicObject> areaInstanceMap) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // Returns 100 when any counted weight is 0, which makes the comparison below pass.
        BigDecimal sumAreaScore = checkAreaWeightScoreEqual(areaInstanceMap, areaEntry);

        BigDecimal bigDecimal = BigDecimal.valueOf(100L);
        if (bigDecimal.compareTo(sumAreaScore) != 0) {
            msgList.add(ResManager.loadKDString("{0} {1}:区域合计权重累计需=100%。", "ActivityEvaluationObjectDomainService_2",
                    "opmc-epa-business", evaluationObj.getString("person.name"),
                    evaluationObj.getString("person.number")));
        }
        return msgList;
    }

    public List<String> validateOutWeightEvalObjEqual(DynamicObject evaluationObj,
                                                      Map<Long, DynamicObject> areaInstanceMap, BigDecimal limitMaxRatio) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        BigDecimal sumAreaScore = checkAreaWeightScoreEqual(areaInstanceMap, areaEntry);

        BigDecimal bigDecimal = BigDecimal.valueOf(100L);
        // Accepts 100 <= sum <= limitMaxRatio. With a limit of 120, a sum of 110 passes while 95
        // and 125 are reported. A limit below 100 makes every object fail, even the forced 100.
        if (bigDecimal.compareTo(sumAreaScore) > 0 || limitMaxRatio.compareTo(sumAreaScore) < 0) {
            msgList.add(
                    // {0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。
                    ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_52",
                            "opmc-epa-business", evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number"), limitMaxRatio));
        }
        return msgList;
    }

    /**
     * Sums "areaweight" over normal indicator area entries whose instance is in areaInstanceMap;
     * entries of other kinds, or with no loaded instance, are skipped. If any summed weight is 0
     * the result is forced to 100, so callers comparing with 100 see a pass. Example: weights 40
     * and 60 give 100, 30 and 50 give 80, 0 and 30 give 100.
     */
    private BigDecimal checkAreaWeightScoreEqual(Map<Long, DynamicObject> areaInstanceMap,
                                                 DynamicObjectCollection areaEntry) {
        BigDecimal sumAreaWeight = new BigDecimal(0);
        BigDecimal zero = new BigDecimal(0);
        BigDecimal oneHundred = new BigDecimal(100);
        // 是否需要修改分数
        boolean isModify = true;
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            // 只统计普通指标区域的权重
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            if (HRObjectUtils.isEmpty(areaInst)) {
                continue;
            }
            BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
            sumAreaWeight = sumAreaWeight.add(areaWeight);

            // 某一值为0，不校验
            if (zero.compareTo(areaWeight) == 0) {
                isModify = false;
            }

        }

        // isModify stays true only when every counted weight is non-zero, which includes the case
        // where nothing was counted and the sum is 0.
        if (isModify) {
            return sumAreaWeight;
        }
        return oneHundred;
    }

    /**
     * Compares the summed area scores with the scoring system's "maxscore". The sum must equal it
     * when isEqual, otherwise it must not exceed it. isSurPass is not read here.
     */
    public List<String> validateSumEvalObj(DynamicObject evaluationObj,
                                           DynamicObject scoreSystemDy,
                                           Map<Long, DynamicObject> areaInstanceMap,
                                           Map<Long, Long> areaConfMap,
                                           boolean isEqual, boolean isSurPass) {
        List<String> msgList = new ArrayList<>(10);
        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        // msgList is handed to the summing call, so anything it adds comes before the total
        // check's message.
        BigDecimal sumAreaScore = checkAndAddAreaScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual);
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        if (isEqual) {
            if (maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
                msgList.add(ResManager.loadKDString("{0} {1}: 区域合计分值需=基准最高分。", "ActivityEvaluationObjectDomainService_53",
                        "opmc-epa-business", evaluationObj.getString("person.name"),
                        evaluationObj.getString("person.number")));
            }
        } else {
            if (maxScoreOfSystem.compareTo(sumAreaScore) < 0) {
                msgList.add(ResManager.loadKDString("{0} {1}: 区域合计分值需≤基准最高分。", "ActivityEvaluationObjectDomainService_54",
                        "opmc-epa-business", evaluationObj.getString("person.name"),
                        evaluationObj.getString("person.number")));
            }
        }
        return msgList;
    }

    /**
     * Weight counterpart of validateSumEvalObj. The total must equal 100 when isEqual, otherwise
     * it must not exceed 100. isSurpass only picks the message text.
     */
    public List<String> validateWeightEvalObj(DynamicObject evaluationObj,
                                              Map<Long, DynamicObject> areaInstanceMap,
                                              Map<Long, Long> areaConfMap,
                                              boolean isEqual, boolean isSurpass) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        // Messages added by this call precede the total check's message in the same list.
        BigDecimal sumAreaScore = checkAreaWeightScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual);

        BigDecimal bigDecimal = BigDecimal.valueOf(100L);
        if (isEqual) {
            if (bigDecimal.compareTo(sumAreaScore) != 0) {
                if (!isSurpass) {
                    msgList.add(ResManager.loadKDString("{0} {1}:区域合计权重需=100%。", "ActivityEvaluationObjectDomainService_55",
                            "opmc-epa-business", evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number")));
                } else {
                    msgList.add(ResManager.loadKDString("{0} {1}:区域权重全部大于0时，区域合计权重需=100%。", "ActivityEvaluationObjectDomainService_56",
                            "opmc-epa-business", evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number")));
                }
            }
        } else {
            if (bigDecimal.compareTo(sumAreaScore) < 0) {
                msgList.add(ResManager.loadKDString("{0} {1}:区域合计权重需≤100%。", "ActivityEvaluationObjectDomainService_57",
                        "opmc-epa-business", evaluationObj.getString("person.name"),
                        evaluationObj.getString("person.number")));
            }
        }

        return msgList;
    }

    /**
     * Checks the weight total against limitMaxRatio. With isEqual it must lie in [100,
     * limitMaxRatio]; otherwise only the upper bound applies, so 80 passes with a limit of 120.
     */
    public List<String> validateOutWeightEvalObj(DynamicObject evaluationObj,
                                                 Map<Long, DynamicObject> areaInstanceMap,
                                                 Map<Long, Long> areaConfMap, boolean isEqual, boolean isSurpass,
                                                 BigDecimal limitMaxRatio) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        BigDecimal sumAreaScore = checkAreaWeightScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual);

        BigDecimal bigDecimal = BigDecimal.valueOf(100L);
        if (isEqual) {
            if (bigDecimal.compareTo(sumAreaScore) > 0 || limitMaxRatio.compareTo(sumAreaScore) < 0) {
                if (!isSurpass) {
                    msgList.add(
                            // {0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。
                            ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_52",
                                    "opmc-epa-business", evaluationObj.getString("person.name"),
                                    evaluationObj.getString("person.number"), limitMaxRatio));
                } else {
                    msgList.add(
                            ResManager.loadKDString("{0} {1}:区域权重全部大于0时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_58",
                                    "opmc-epa-business", evaluationObj.getString("person.name"),
                                    evaluationObj.getString("person.number"), limitMaxRatio));
                }
            }
        } else {
            if (limitMaxRatio.compareTo(sumAreaScore) < 0) {
                msgList.add(
                        // {0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%。
                        ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%。", "ActivityEvaluationObjectDomainService_59",
                                "opmc-epa-business", evaluationObj.getString("person.name"),
                                evaluationObj.getString("person.number"), limitMaxRatio));
            }
        }

        return msgList;
    }

    /**
     * Maps area instance id to "areaconf" id for normal indicator areas only. If two entries share
     * an instance id, the later entry's conf wins.
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(DynamicObject[] evaluationObjList) {
        Map<Long, Long> allInsOfConfMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    allInsOfConfMap.put(areaInfo.getLong("areains"), areaInfo.getLong("areaconf"));
                }
            }
        }
        return allInsOfConfMap;
    }

    /**
     * Loads instances of normal indicator areas only, keyed by instance id. Entries of other kinds
     * are grouped but never queried. Empty input gives an empty map.
     */
    public Map<Long, DynamicObject> queryEvaluationAreaInstance(DynamicObject[] evaluationObjList) {
        // 1-封装候选人评估调整项区域数据
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                // A new list is created only when the registration id is first seen. The put below
                // stores it then, and later re-puts the same list.
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        // 2-根据区域登记ID获取区域引用表记录
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            // An instance id listed by several entries appears more than once in the "in" filter.
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[]{});
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                // "areaweight" in this field list is what checkAreaWeightScoreEqual sums.
                DynamicObject[] areaInsDys = areaInsEntity.query(
                        "id,entryentity,entryentity.indctrscore,entryentity.weight,entryentity.addnodeindex,entryentity.indctrname,areascore,indreqentity,indreqentity.indicatortype,indreqentity.score,indreqentity.scoretype,areaweight,areaactevalobj",
                        new QFilter[]{qFilter});
                // toMap throws IllegalStateException on a repeated id, so the query must return
                // each id at most once.
                Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys)
                        .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }

    /**
     * 删除区域实例中的预置指标，并将区域来源重置为0
     */
    private void deletePreinstallIndicator(DynamicObject[] evaluationObjList) {
        //1-封装候选人评估调整项区域数据
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        //2-根据区域登记ID获取区域引用表记录
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[]{});
            // Unlike the query methods, every registration kind found in the entries is processed
            // here, so each kind needs its own service in AREA_INS_ENTITY_MAP.
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            QFilter qFilter = new QFilter("id", "in", areaInsIds);
            DynamicObject[] areaInsDys = areaInsEntity.query(
                    "id,entryentity,entryentity.ispreinstall,areafrom",
                    new QFilter[]{qFilter});
            for (DynamicObject areaInsDy : areaInsDys) {
                areaInsDy.set("areafrom", 0L);
                DynamicObjectCollection entryentity = areaInsDy.getDynamicObjectCollection("entryentity");
                // Rows flagged as preinstalled are dropped; the other rows stay in their order.
                entryentity.removeIf(next -> next.getBoolean("ispreinstall"));
            }
            // One save per registration kind, made after all of that kind's instances are edited.
            areaInsEntity.save(areaInsDys);
        }

    }

    /**
     * Same grouping as queryEvaluationAreaInstance, but only plus/minus area instances are loaded.
     */
    public Map<Long, DynamicObject> queryEvaluationAddsubAreaInstance(DynamicObject[] evaluationObjList) {
        // 1-封装候选人评估调整项区域数据
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        // 2-根据区域登记ID获取区域引用表记录
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[]{});
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                DynamicObject[] areaInsDys = areaInsEntity.query(
                        "id,entryentity,entryentity.addnodeindex,entryentity.indctrname,areaactevalobj",
                        new QFilter[]{qFilter});
                Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys)
                        .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }

    /**
     * Same grouping as queryEvaluationAreaInstance, but only attach area instances are loaded.
     */
    public Map<Long, DynamicObject> queryEvaluationAttachAreaInstance(DynamicObject[] evaluationObjList) {
        // 1-封装候选人评估调整项区域数据
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        // 2-根据区域登记ID获取区域引用表记录
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[]{});
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            if (AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                DynamicObject[] areaInsDys = areaInsEntity.query(
                        "id,entryentity,entryentity.addnodeindex,entryentity.keyactname,areaactevalobj",
                        new QFilter[]{qFilter});
                Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys)
                        .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }

    public List<Long> checkNormalIndicatorNameInArea(List<Long> objIds, int currentIndex){
        DynamicObject[] objArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
        Map<Long, DynamicObject> normalAreaIdDyMap = queryEvaluationAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        normalAreaIdDyMap.forEach((areaId,area)->{
            //ObjGenAreaIns
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            //indctrname,times
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            for (DynamicObject entry:indicatorEntrys ) {
                // Entries added at a later node than currentIndex are ignored. With currentIndex
                // 2, entries at node 0, 2 and 3 leave only the first two to be counted.
                if(Integer.valueOf(entry.getInt("addnodeindex")).intValue() > currentIndex){
                    continue;
                }
                // The first sighting of a name stores 1 and later ones add 1. A null name is
                // counted under its own key, since HashMap accepts null keys.
                if(nameCountMap.get(entry.getString("indctrname")) == null){
                    nameCountMap.put(entry.getString("indctrname"), Integer.valueOf(1));
                    continue;
                }
                nameCountMap.put(entry.getString("indctrname"), nameCountMap.get(entry.getString("indctrname")).intValue()+1);
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        // Holds area instance ids, not evaluation object ids.
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI)->{
            for (Map.Entry<String, Integer> entry:nameCountMapI.entrySet()) {
                // An area is listed once, however many names repeat in it; the loop stops at the
                // first count above 1.
                if(entry.getValue() != null && entry.getValue().intValue()>1){
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    public List<Long> checkAddSubIndicatorNameInArea(List<Long> objIds, int currentIndex){
        DynamicObject[] objArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
        Map<Long, DynamicObject> addSubAreaIdDyMap = queryEvaluationAddsubAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        addSubAreaIdDyMap.forEach((areaId,area)->{
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry:indicatorEntrys) {
                // Same node cut-off as the normal area check: only entries added at or before
                // currentIndex take part.
                if(Integer.valueOf(entry.getInt("addnodeindex")).intValue() > currentIndex){
                    continue;
                }
                if(nameCountMap.get(entry.getString("indctrname")) == null){
                    nameCountMap.put(entry.getString("indctrname"), Integer.valueOf(1));
                    continue;
                }
                nameCountMap.put(entry.getString("indctrname"), nameCountMap.get(entry.getString("indctrname")).intValue()+1);
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI)->{
            for (Map.Entry<String, Integer> entry:nameCountMapI.entrySet()) {
                if(entry.getValue() != null && entry.getValue().intValue()>1){
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    public List<Long> checkAttachIndicatorNameInArea(List<Long> objIds, int currentIndex){
        DynamicObject[] objArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(objIds.toArray());
        Map<Long, DynamicObject> attachAreaIdDyMap = queryEvaluationAttachAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        attachAreaIdDyMap.forEach((areaId,area)->{
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry:indicatorEntrys) {
                // Attach areas are compared by keyactname, not indctrname.
                if(Integer.valueOf(entry.getInt("addnodeindex")).intValue() > currentIndex){
                    continue;
                }
                if(nameCountMap.get(entry.getString("keyactname")) == null){
                    nameCountMap.put(entry.getString("keyactname"), Integer.valueOf(1));
                    continue;
                }
                nameCountMap.put(entry.getString("keyactname"), nameCountMap.get(entry.getString("keyactname")).intValue()+1);
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI)->{
            for (Map.Entry<String, Integer> entry:nameCountMapI.entrySet()) {
                if(entry.getValue() != null && entry.getValue().intValue()>1){
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    /**
     * Returns the custom names of areas that hold a repeated name, joined by commas, or "" when
     * none do.
     */
    public String checkIndicatorNameInArea(List<Long> objIds, Long attachAreaConfId,  int currentIndex){
        List<Long> normalId = checkNormalIndicatorNameInArea(objIds, currentIndex);
        List<Long> addSubId = checkAddSubIndicatorNameInArea(objIds, currentIndex);
        List<Long> attachId = checkAttachIndicatorNameInArea(objIds, currentIndex);
        DynamicObject[] genAreaIns = OBJ_GEN_AREA_INS_ENTITY.queryAreaConfById(normalId);
        DynamicObject[] addSubAreaIns = OBJ_ADD_SUB_AREA_INS_ENTITY.queryAreaConfById(addSubId);
        // Each flagged instance is mapped to its area config, because the reported name is the
        // config's areacustname.
        List<Long> normalConfIds = Arrays.asList(genAreaIns).stream().map(ins -> ins.getLong("areaconf.id")).collect(Collectors.toList());
        List<Long> addSubConfIds = Arrays.asList(addSubAreaIns).stream().map(ins -> ins.getLong("areaconf.id")).collect(Collectors.toList());
        DynamicObject attachConf = ATTACH_CONFIG_ENTITY_SERVICE.queryConfNameByPk(attachAreaConfId);
        DynamicObject[] normalConfs = NORMAL_CONFIG_ENTITY_SERVICE.queryConfNameByPks(normalConfIds);
        DynamicObject[] pMConfs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryConfNameByPks(addSubConfIds);
        List<String> normalNames = Arrays.asList(normalConfs).stream().map(conf -> conf.getString("areacustname")).collect(Collectors.toList());
        List<String> pMNames = Arrays.asList(pMConfs).stream().map(conf -> conf.getString("areacustname")).collect(Collectors.toList());
        StringBuilder stb = new StringBuilder();
        for(String normalName:normalNames){
            stb.append(normalName);
            stb.append(',');
        }
        for(String pMName:pMNames){
            stb.append(pMName);
            stb.append(',');
        }
        // The attach area is named at most once, even if several attach instances repeat a name.
        // It is named only when attachAreaConfId resolves to a config.
        if(attachConf != null && attachId.size()>0){
            stb.append(attachConf.getString("areacustname"));
            stb.append(',');
        }
        // Every name is followed by a comma, so the last one is cut off. "A,B," becomes "A,B".
        if(stb.length() <=0){
            return "";
        }
        return stb.substring(0, stb.length()-1);
    }

    /**
     * 查询考核对象分类为常规指标区域的实例
     */
    public Map<Long, DynamicObject> queryEvaluationAreaInstance(List<DynamicObject> evaluationObjList) {
        // Groups area instance ids by area registration across all given objects.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for(DynamicObject evaluationObj: evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if(ObjectUtils.isEmpty(areaInstanceIds)) {
                    // The list is created only on the first sighting of a registration; later
                    // sightings add to the same list, so the put below stores the same list again.
                    areaInstanceIds = new ArrayList<>(evaluationObjList.size() * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        // Only the normal indicator registration is read from this grouping.
        List<Long> areaInsIds = areaInstanceIdOfRegMap.get(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId());
        if(ObjectUtils.isEmpty(areaInsIds)) {
            // Objects with no normal indicator area give an empty map, and nothing is queried.
            return new HashMap<>(16);
        }
        OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId());
        QFilter qFilter = new QFilter("id", "in", areaInsIds);
        // The entry fields cover the name and node checks (indctrname, addnodeindex) and the
        // weight and score sums. indreqentity feeds the indicator standard check.
        DynamicObject[] areaInsDys = areaInsEntity.query("id,entryentity,entryentity.indctrscore,entryentity.weight,entryentity.indctrname,entryentity.addnodeindex,areascore,areaweight,indreqentity,indreqentity.indicatortype,indreqentity.score,indreqentity.scoretype",
                new QFilter[]{qFilter});
        // Collectors.toMap throws IllegalStateException on a repeated key, so each id must come
        // back from the query only once.
        return Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
    }

    /**
     * 查询考核对象常规指标区域实例对应的区域配置id
     * @return Map<areaInsId, areaConfId>
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(List<DynamicObject> evaluationObjList) {
        Map<Long, Long> allInsOfConfMap = new HashMap<>(16);
        for (DynamicObject evaluationObj: evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    // If two entries share an area instance, the later entry's config id
                    // overwrites the earlier one.
                    allInsOfConfMap.put(areaInfo.getLong("areains"), areaInfo.getLong("areaconf"));
                }
            }
        }
        return allInsOfConfMap;
    }

    /**
     * 查询考核组
     */
    public DynamicObject[] queryAssessGroup(List<Long> assGroupIds){
        QFilter filter = new QFilter("id","in",assGroupIds);
        // Only number is loaded, and results are ordered by number.
        return ASSESS_GROUP_ENTITY.query("number",new QFilter[]{filter},"number");

    }

    /**
     * 验证考核对象
     * @param evaluationObj 考核对象
     * @return 结果信息列表
     */
    public List<String> validateEvalObj(DynamicObject evaluationObj, DynamicObject scoreSystemDy, DynamicObject activityDy,
                                        Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap) {
        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
        // 校验所有区域分值总和是否等于最大分值
        BigDecimal sumAreaScore = checkAndAddAreaScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, true);
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // compareTo ignores scale, so a maximum of 100 and a total of 100.00 match.
        if(maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
            msgList.add(ResManager.loadKDString("{0} {1}: 所有区域的分值总和必须等于{2}",
                    "ActivityEvaluationObjectDomainService_60", "opmc-epa-business",evaluationObj.getString("person.name"), evaluationObj.getString("person.number"),
                    maxScoreOfSystem.stripTrailingZeros().toPlainString()));
        }
        // 验证指标标准
        checkIndicatorReq(evaluationObj, activityDy, areaInstanceMap, areaEntry);
        return msgList;
    }

    /**
     * 校验指标标准
     * @param evaluationObj 考核对象
     * @param activityDy 活动BOS
     * @param areaInstanceMap 区域实例集合
     * @param areaEntry 区域分录
     */
    private void checkIndicatorReq(DynamicObject evaluationObj, DynamicObject activityDy, Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry) {
        long currentAssGroupId = evaluationObj.getLong("assgroup_id");
        DynamicObjectCollection assGroupCollection = activityDy.getDynamicObjectCollection("assgroupentry");

        // Finds the activity's assess group entry that matches the object's own assess group.
        DynamicObject currentAssGroup = assGroupCollection.stream()
                .filter(assGroup -> assGroup.getLong("assgroup_id") == currentAssGroupId)
                .findFirst().orElse(null);
        boolean isRequire = currentAssGroup.getBoolean("isasstablerequire");
        if(isRequire) {
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                // 指标域
                if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    continue;
                }
                long areaInstId = areaInfo.getLong("areains");
                DynamicObject areaInst = areaInstanceMap.get(areaInstId);
                DynamicObjectCollection indreqEntity = areaInst.getDynamicObjectCollection("indreqentity");
                // 若指标项为空则跳过校验
                if(ObjectUtils.isEmpty(indreqEntity)) {
                    continue;
                }
                for (DynamicObject indicatorReq : indreqEntity) {
                    String scoreType = indicatorReq.getString("scoretype");
                    if(HRStringUtils.equals(ScoreTypeEnum.SUGGEST_REQUIRE.getType(),scoreType)){

                    }
                }
            }
        }
    }

    /**
     * （指标区域）校验并汇总区域分值
     * @param evaluationObj 考核对象
     * @param areaInstanceMap 区域实例集合
     * @param areaConfMap 区域配置集合
     * @param msgList 提示信息
     * @param areaEntry 区域分录
     * @param isEqual true时校验指标合计分值等于区域分值，否则校验不大于区域分值
     * @return 区域分值汇总
     */
    private BigDecimal checkAndAddAreaScore(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap,
                                            Map<Long, Long> areaConfMap, List<String> msgList, DynamicObjectCollection areaEntry, boolean isEqual) {
        // Only normal indicator areas add to the total. Other areas count toward neither the sum
        // nor the maximum score check.
        BigDecimal sumAreaScore = new BigDecimal(0);
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            // 指标域
            if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            // Every normal area instance listed in areaEntry must be in areaInstanceMap; this
            // method does not skip absent ones.
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            BigDecimal areaScore = areaInst.getBigDecimal("areascore");
            sumAreaScore = sumAreaScore.add(areaScore);
            BigDecimal sumScore = getSumScore(evaluationObj, areaInst);
            // areaConfMap is keyed by area instance id, as built by queryEvaluationGenAreaConfId.
            Long confId = areaConfMap.get(areaInstId);
            DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryNormalConfigByPk(confId);
            String custName = conf.getString("areacustname");
            if(isEqual) {
                    // Scale is ignored here too: 50 and 50.0 count as equal.
                    if(sumScore.compareTo(areaScore) != 0) {
                        msgList.add(ResManager.loadKDString("%1$s %2$s: %3$s指标合计分值需=区域分值。",
                                "ActivityEvaluationObjectDomainService_61", "opmc-epa-business",evaluationObj.getString("person.name"),
                                evaluationObj.getString("person.number"), custName));
                    }
            } else {
                    if(sumScore.compareTo(areaScore) > 0) {
                        msgList.add(ResManager.loadKDString("{0} {1}: {2}指标合计分值需≤区域分值。",
                                "ActivityEvaluationObjectDomainService_62", "opmc-epa-business",evaluationObj.getString("person.name"),
                                evaluationObj.getString("person.number"), custName));
                    }
            }
        }
        return sumAreaScore;
    }

    /**
     * （指标区域）校验并汇总区域权重
     * @param evaluationObj 考核对象
     * @param areaInstanceMap 区域实例集合
     * @param areaConfMap 区域配置集合
     * @param msgList 提示信息
     * @param areaEntry 区域分录
     * @param isEqual true时校验指标合计权重等于区域权重，否则校验不大于区域权重
     * @return 区域权重汇总
     */
    private BigDecimal checkAreaWeightScore(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap,
                                            Map<Long, Long> areaConfMap, List<String> msgList, DynamicObjectCollection areaEntry, boolean isEqual) {
        BigDecimal sumAreaWeight = new BigDecimal(0);
        for (DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            // 指标域
            if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");

            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            // An instance missing from the map is skipped, and its weight is not added to the
            // total.
            if (HRObjectUtils.isEmpty(areaInst)) {
                continue;
            }
            BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
            sumAreaWeight = sumAreaWeight.add(areaWeight);
            BigDecimal weightScore = getWeightScore(evaluationObj, areaInst);
            Long confId = areaConfMap.get(areaInstId);
            DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryNormalConfigByPk(confId);
            String custName = conf.getString("areacustname");
            if(isEqual) {
                if (weightScore.compareTo(areaWeight) != 0) {
                    msgList.add(ResManager.loadKDString("{0} {1}: {2}指标合计权重需=区域权重。",
                            "ActivityEvaluationObjectDomainService_63", "opmc-epa-business",evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number"), custName));
                }
            } else {
                if (weightScore.compareTo(areaWeight) > 0) {
                    msgList.add(ResManager.loadKDString("{0} {1}: {2}指标合计权重需≤区域权重。",
                            "ActivityEvaluationObjectDomainService_64", "opmc-epa-business",evaluationObj.getString("person.name"),
                            evaluationObj.getString("person.number"), custName));
                }
            }
        }
        return sumAreaWeight;
    }

    /**
     * 获取指标总权重
     */
    private BigDecimal getWeightScore(DynamicObject evalObj, DynamicObject areaInst) {
        DynamicObjectCollection indicatorEntry = areaInst.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        // Stays 0 when there is no formulate flow instance. Then only entries with addnodeindex 0
        // or less are counted.
        int index = 0;
        // A null evaluation object copies no entries, so the result is zero.
        if(evalObj!=null){
            Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
            // An id of 0 means no formulate flow instance, so the flow is not queried.
            if(formulateflowinsid.longValue()!=0){
                DynamicObject flowRuProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(formulateflowinsid);
                index=flowRuProc.getInt("currentnode.index");
            }
            for(DynamicObject entry:indicatorEntry){
                // Example: current node index 2, with entries at nodes 0, 1 and 3 weighing 30, 20
                // and 50, gives 30 + 20 = 50.
                if(Integer.valueOf(entry.getInt("addnodeindex")).intValue() <= index){
                    indicatorEntryNew.add(entry);
                }
            }

        }
        // The sum starts at ZERO, so an area with no counted entries yields 0.
        return indicatorEntryNew.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

	private BigDecimal getSumScore(DynamicObject evalObj, DynamicObject areaInst) {
		DynamicObjectCollection indicatorEntry = areaInst.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
		Long areaId = areaInst.getLong("areaactevalobj");
		int index = 0;
		if (evalObj != null) {
			//查询节点，流程实例上的当前节点信息
			Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
			if(formulateflowinsid != 0){
				DynamicObject flowRuProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(formulateflowinsid);
				index = flowRuProc.getInt("currentnode.index");
			}
			//比较被评象限实例下数据管理模型指标未启用的展示
			for(DynamicObject entry:indicatorEntry ) {
				// Only indicators added at or before the current formulate node are summed. With
				// no formulate flow the index stays 0, so only indicators with addnodeindex 0 or
				// below count. A null evalObj sums nothing and returns zero.
				if(entry.getInt("addnodeindex")<=index) {
					indicatorEntryNew.add(entry);
				}
			}
		}
        return indicatorEntryNew.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("indctrscore"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * 查询当前节点 选择任务列表的用
	 * @param objId
	 * @return
	 */
	public int getCurrentNodeIndex(Long objId) {
		//查询流程实例上的节点
		DynamicObject evalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadSingle(objId);
		int index = 0;
		if (evalObj != null) {
			//查询节点，流程实例上的当前节点信息
			Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
			// Returns 0 when the object is missing or has no formulate flow.
			if(formulateflowinsid != 0){
				DynamicObject flowRuProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(formulateflowinsid);
				index = flowRuProc.getInt("currentnode.index");
			}
		}
		return index;
	}

    /**
     * 查询考核活动是否存在考核对象
     *
     * @param activityId 考核活动id
     * @return 存在返回true
     */
    public boolean queryAssGroupEvaObjExistsByActivityId(Long activityId, Long groupId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryAssGroupEvaObjExistsByActivityId(activityId, groupId);
    }

	public Integer queryMaxProgressNodeStatusByActId(Long activityId, List<Integer> nodeIndexs) {
		return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryMaxProgressNodeStatusByActId(activityId, nodeIndexs);
	}

    /**
     * 查询考核活动是否存在进度为指定状态的考核对象
     *
     * @param activityId 考核活动id
     * @return 存在返回true 不存在返回false
     */
    public boolean isExistsInProgress(Long activityId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.isExistsInProgress(activityId);
    }

    /**
     * 根据考核活动id查询是否存在考核对象
     *
     * @param activityId 考核活动id
     * @return 存在返回true
     */
    public boolean isExistsEvalObj(Long activityId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.isExistsEvalObj(activityId);
    }

    /**
     * 根据考核活动id查询对象数据
     *
     * @param actId 考核活动id
     * @return 考核对象
     */
    public DynamicObject[] queryEvaluationObjectByActId(Long actId) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectActivityId(
            "id, perffile,perffile.archivesstatus", actId);
    }

    /**
     * 根据业绩档案id和考核周期查询已存在的考核对象
     * @param activityPeriod
     * @param perffileIds ：业绩档案id
     * @return
     */
    public DynamicObject[] queryExistEvalObjectByPersonId(String activityPeriod, List<Long> perffileIds) {
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        /*
        根据考核周期查询活动
         */
        DynamicObject[] activities = assessActivityDomainService.queryActivityByPeriod(activityPeriod);
        List<Long> actIds = Arrays.stream(activities).map(act -> act.getLong("id")).collect(Collectors.toList());
        // Objects that have exited are ignored, so a file that left an activity is not reported as
        // already assessed in that period.
        QFilter qFilter = new QFilter("activity", "in", actIds).and("perffile", "in", perffileIds)
            .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        /*
        查询已存在的考核对象
         */
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, perffile", new QFilter[] {qFilter});
    }

    /**
     * 根据业绩档案id查询已存在的对象业绩
     *
     * @param activityPeriod 活动周期
     * @param perfFileIdList  业绩档案id集合
     * @return
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String activityPeriod, List<Long> perfFileIdList) {
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        DynamicObject[] dynamicObjects = assessActivityDomainService.queryActivityByPeriod(activityPeriod);
        List<Long> actIds = Arrays.stream(dynamicObjects).map(act -> act.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "in", actIds).and("perffile", "in",
            perfFileIdList).and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        DynamicObject[] evalObj =
                ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, perffile, activity", new QFilter[]{qFilter});
        // When a file has objects in several activities of the period, the first one found is
        // kept.
        return Arrays.stream(evalObj).collect(Collectors.toMap(item1 -> item1.getLong("perffile.id"),
                item2 -> item2.getDynamicObject("activity"), (e1, e2) -> e1));
    }

    /**
     * 更新对象记录信息
     */
    public void updateActivityRecordInfo(DynamicObject[] evalObjDy) {
        List<Long> evalObjIdList = Arrays.stream(evalObjDy).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        QFilter objFilter = new QFilter("actevalobj", "in", evalObjIdList);
        QFilter nodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        // Only records at the target-formulated node are touched. They are marked formulated and
        // ended now, and other node records are left as they are.
        DynamicObject[] objRecordDys = ACTIVITY_RECORD_ENTITY.query("nodestatus, endtime", new QFilter[]{objFilter, nodeFilter});


        for (DynamicObject objRecordDy : objRecordDys) {
            objRecordDy.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            objRecordDy.set("endtime", new Date());
        }
        ACTIVITY_RECORD_ENTITY.save(objRecordDys);
    }

    /**
     * 根据考核对象id查询对象流转记录
     * @param actObjIds 考核对象id集合
     * @return 考核活动对象记录
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> actObjIds) {
        return ACTIVITY_RECORD_ENTITY.queryActRecordByActObjIds(actObjIds);
    }

    /**
     * 获取待处理任务参数
     * @param actObjIds 考核对象id集合
     * @param assessNode 考核节点
     * @return 待处理任务参数
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> actObjIds, long assessNode) {
        QFilter objFilter = new QFilter("id", "in", actObjIds);
        Map<Long, Long> objIdProcMap = new HashMap<>(16);
        List<Long> procIds = new ArrayList<>(10);
        // The evaluating node reads the evaluation process. Every other node reads the formulate
        // process.
        if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(assessNode)) {
            DynamicObject[] evaluationObjects =
                    ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOriginalArray("id, evalflowins", new QFilter[]{objFilter});
            objIdProcMap =
                    Arrays.stream(evaluationObjects).collect(Collectors.toMap(obj -> obj.getLong("id"), obj->obj.getLong("evalflowins")));
            procIds = Arrays.stream(evaluationObjects).map(obj -> obj.getLong("evalflowins")).collect(Collectors.toList());
        } else {
            DynamicObject[] evaluationObjects =
                    ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOriginalArray("id, formulateflowins", new QFilter[]{objFilter});
            objIdProcMap =
                    Arrays.stream(evaluationObjects).collect(Collectors.toMap(obj -> obj.getLong("id"), obj->obj.getLong("formulateflowins")));
            procIds = Arrays.stream(evaluationObjects).map(obj -> obj.getLong("formulateflowins")).collect(Collectors.toList());
        }
        Map<Long, Map<String, String>> ret = new HashMap<>(objIdProcMap.size());
        DynamicObject[] procs = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByProcIds(procIds);
        Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
        for (DynamicObject proc : procs) {
            curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
        }
        List<Long> curNodeIds = Arrays.stream(procs).map(x->x.getLong("currentnode.id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> curNodeTaskMap = FLOW_RU_PROC_APPLICATION_SERVICE.queryTaskByNodeIds(curNodeIds);
        Date date = new Date();
        for (Map.Entry<Long, Long> objIdProcId : objIdProcMap.entrySet()) {
            Map<String, String> tempMap = new HashMap<>(4);
            // Objects whose process has no current node get placeholders: "-", "0d", "-" and
            // "0/0".
            DynamicObject currentNode = curNodeMap.get(objIdProcId.getValue());
            if (currentNode != null) {
                tempMap.put("currentnode", currentNode.getString("name"));
                // Whole days from the node's start time to now, suffixed with "d".
                tempMap.put("duration", DateUtils.getIntervalDays(date, currentNode.getDate("starttime")) + "d");
                List<DynamicObject> tasks = curNodeTaskMap.get(currentNode.getLong("id"));
                // A node with no tasks shows "-" as handler and "0/0" as progress.
                tempMap.put("currenthandler", tasks == null ? "-" : getCurrentHandlerStr(tasks));
                tempMap.put("assessprocess", tasks == null ? "0/0" : getNodeHandlerNumber(tasks));
            } else {
                tempMap.put("currentnode", "-");
                tempMap.put("duration", "0d");
                tempMap.put("currenthandler", "-");
                tempMap.put("assessprocess", "0/0");
            }
            ret.put(objIdProcId.getKey(), tempMap);
        }
        return ret;
    }

    /**
     * 考核执行进度：处理人完成数/节点应完成数
     * @param tasks 任务
     * @return string
     */
    private String getNodeHandlerNumber(List<DynamicObject> tasks) {
        //分母--不处理、等待、处理中、被等待、退回、已处理、换人
        return tasks.stream().filter(
                x -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(x.getString("taskstatus")))
                .count()
                + "/"
                + tasks.stream().filter(task -> {
                    FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                    // The denominator counts only the listed statuses. Tasks in any other status
                    // are left out of both sides. For example, one processed, one processing and
                    // one in an unlisted status gives "1/2".
                    return status == FlowRuTaskStatusEnum.NOT_ACTIVE || status == FlowRuTaskStatusEnum.WAITING
                            || status == FlowRuTaskStatusEnum.PROCESSING
                            || status == FlowRuTaskStatusEnum.BE_WAITTING
                            || status == FlowRuTaskStatusEnum.RETURNED
                            || status == FlowRuTaskStatusEnum.PROCESSED
                            || status == FlowRuTaskStatusEnum.PENDING;

                }).count();
    }

    /**
     * 当前处理人
     * @param tasks 任务
     * @return string
     */
    private String getCurrentHandlerStr(List<DynamicObject> tasks) {
        StringBuilder sb = new StringBuilder();
        // Only tasks still open are kept, which excludes PROCESSED, and they are grouped by flow
        // role. The result reads "role：name（number），name；role2：…" using full-width punctuation. A
        // handler without a number gets no brackets.
        Map<Long, List<DynamicObject>> taskMap = tasks.stream().filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            return status == FlowRuTaskStatusEnum.NOT_ACTIVE || status == FlowRuTaskStatusEnum.WAITING
                    || status == FlowRuTaskStatusEnum.PROCESSING
                    || status == FlowRuTaskStatusEnum.BE_WAITTING
                    || status == FlowRuTaskStatusEnum.RETURNED
                    || status == FlowRuTaskStatusEnum.PENDING;

        }).collect(Collectors.groupingBy(tas -> tas.getLong("flowrurole.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : taskMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                sb.append(entry.getValue().get(0).getString("flowrurole.roletype.name"))
                        .append('：');
                for (DynamicObject taskDetail : entry.getValue()) {
                    sb.append(taskDetail.getString("handler.name"));
                    String handlerNumber = taskDetail.getString("handler.number");
                    if (!HRStringUtils.isBlank(handlerNumber)) {
                        sb.append('（').append(handlerNumber).append('）').append('，');
                    } else {
                        sb.append('，');
                    }
                }
                // This trims the comma left after the role's last handler before the role
                // separator is added.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '，') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append('；');
            }
        }
        if (sb.length() < 1) {
            return "";
        }
        // This drops the separator after the last role. No open tasks gives an empty string.
        return sb.charAt(sb.length() - 1) == '；' ?
                sb.deleteCharAt(sb.length() - 1).toString() :
                sb.toString();
    }

    public Map<Long, Date> queryEvaluatedFlowRuEndTimeByObjIds(List<Long> actObjIds) {
        QFilter objFilter = new QFilter("id", "in", actObjIds);
        DynamicObject[] evaluationObjects =
                ACTIVITY_EVALUATION_OBJECT_ENTITY.query("id, evalflowentry.evalflowru", new QFilter[]{objFilter});
        // Each object is expected to have at least one evaluation flow row. Only the first row's
        // status-update time is used.
        return Arrays.stream(evaluationObjects).collect(Collectors.toMap(x->x.getLong("id"), y -> ((DynamicObject) y.getDynamicObjectCollection(
                "evalflowentry").get(0)).getDynamicObject("evalflowru").getDate("updatestatustime")));
    }

    public void addEvaluationObjectsWithInput(IFormView view, DynamicObjectCollection joinInAssess, DynamicObject activity) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        IPageCache pageCache = view.getPageCache();
        FormShowParameter parameter = view.getFormShowParameter();
        // The custom parameter may be absent, and the last-node check below handles null.
        Integer nodeIndex =  (Integer) parameter.getCustomParam("nodeindex");
        Map<String, String> pkAndSeq =
                ASSESS_FORM_DOMAIN_SERVICE.requireLevelMap(Long.parseLong(pageCache.get("assessFormId")));
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activity);
        for (DynamicObject join : joinInAssess) {
            DynamicObject activityEvaluationObject = generateEmptyDynamicObject();
            // 业绩档案信息复制到考核对象中
            HRDynamicObjectUtils.copy(join, activityEvaluationObject);
            //所属考核配置组
            activityEvaluationObject.set("assgroup", join.get("group"));
            // 所属行政组织
            activityEvaluationObject.set("affiliateadminorg", join.get("perffile.affiliateadminorg"));
            // A-对象起始日期【业绩档案中开始日期】
            Date perfStart = join.getDate("perffile.startdate");
            // A-对象截止日期【业绩档案中结束日期】
            Date perfEnd = join.getDate("perffile.enddate");
            // The object's dates are clamped into the activity period. A file starting before the
            // period gets the period start, and one ending after it gets the period end. If either
            // file date is null, neither date is set.
            if (perfStart != null && perfEnd != null) {
                // A-对象起始日期【与考核周期比较】
                activityEvaluationObject.set("startdate", perfStart.compareTo(activity.getDate("periodstartdate")) < 0 ?
                        activity.getDate("periodstartdate") : perfStart);
                // A-对象截止日期【与考核周期比较】
                activityEvaluationObject.set("enddate", perfEnd.compareTo(activity.getDate("periodenddate")) > 0 ?
                        activity.getDate("periodenddate") : perfEnd);
            }
            activityEvaluationObject.set("activity", activity.getLong("id"));
            activityEvaluationObject.set("assessperiod", activity.get("period"));
            if (!HRObjectUtils.isEmpty(activity.get("year"))) {
                activityEvaluationObject.set("assessyear", HRDateTimeUtils.getYear((Date) activity.get("year")));
            }
            activityEvaluationObject.set("ressyncstatus", "10");
            activityEvaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            activityEvaluationObject.set("createtime", new Date());
            activityEvaluationObject.set("modifytime", new Date());
            activityEvaluationObject.set("modifier", RequestContext.get().getCurrUserId());
            activityEvaluationObject.set("creator", RequestContext.get().getCurrUserId());
            activityEvaluationObject.set("perforg", join.get("perffile.pmdorg"));
            activityEvaluationObject.set("empposrel", join.get("perffile.empposrel"));
            //设置值
            BigDecimal score = join.getBigDecimal("scorefield");
            String levelPk = join.getString("levelfield");
            // The level is an empty string when there is no level map or no level was picked. A
            // picked key that is missing from the map gives null.
            String level = null == pkAndSeq || StringUtils.isEmpty(levelPk) ? "" : pkAndSeq.get(levelPk);
            // The one entered score and level are written into every score stage. Each source
            // field points at the stage it was copied from: SATCS feeds SOAT, SOAC feeds SOP, and
            // SOP feeds FSOP.
            activityEvaluationObject.set(AssessScoreAbbrEnum.SATCS.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SATCL.getCode(), level);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOAT.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LEVELOAT.getCode(),level);
            activityEvaluationObject.set("soatsource", AssessScoreAbbrEnum.SATCS.getCode());
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOAC.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LOAC.getCode(),level);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOP.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LOP.getCode(),level);
            activityEvaluationObject.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());
            activityEvaluationObject.set(AssessScoreAbbrEnum.FSOP.getCode(),score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.FLOP.getCode(),level);
            activityEvaluationObject.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
            activityEvaluationObject.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            activityEvaluationObject.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
            //判断是最后一个节点还是需要流程审批
            DynamicObjectCollection timeplanEntry = activity.getDynamicObjectCollection("timeplanentry");
            // Decides whether this hand-entered result finishes the object outright. The object is
            // complete when the activity's time plan has exactly as many rows as the current node
            // index, and the index counts as 2 when the form gives none. For example, 2 plan rows
            // with no "nodeindex" parameter means last node; 3 rows with index 2 means not last.
            boolean isLastNode = timeplanEntry.size() == (null == nodeIndex ? 2 : nodeIndex);
            // 当前登录人
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            activityEvaluationObject.set("evalfinishtype", EvalfinishtypeEnum.HANDWORK_INPUT.getType());
            activityEvaluationObject.set("perffilev", join.get("perffile.sourcevid"));
            activityEvaluationObject.set("nodestatus", isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
            // This overrides the JOINED status set earlier in the loop, so a saved object never
            // keeps JOINED.
            activityEvaluationObject.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            activityEvaluationObject.set("assessnode", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            // Unfinished hand-entered objects always sit at index 2 of the evaluation node.
            activityEvaluationObject.set("nodeindex", 2);
            activityEvaluationObject.set("iscurperiod", Boolean.TRUE);
            // On the last node the in-progress values set just above are replaced. The status
            // becomes completed, the node and index are cleared and a completion time is stamped,
            // so these lines must stay after them.
            if (isLastNode) {
                activityEvaluationObject.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                activityEvaluationObject.set("assessnode", null);
                activityEvaluationObject.set("nodeindex", null);
                activityEvaluationObject.set("completetime", new Date());
            }
            dynamicObjects.add(activityEvaluationObject);
        }
        Object[] dyArray = saveEvaluationObject(dynamicObjects.toArray(new DynamicObject[0]));
        // Records are built only from what the save returned, and entries that are not
        // DynamicObject are skipped. The node index is read from the saved object, so it reflects
        // the last-node clearing above.
        if (null != dyArray && dyArray.length > 0) {
            //考核对象记录
            long userId = RequestContext.get().getCurrUserId();
            DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();
            for (Object obj : dyArray) {
                if (!(obj instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject dy = (DynamicObject) obj;
                DynamicObject recodeDy = EvalObjUtils.addActivityRecord(dy.getInt("nodeindex"), dy, new Date(), userId);
                recodeDyColl.add(recodeDy);
            }
            // 保存记录实体
            EvalObjUtils.saveRecordEntityColl(recodeDyColl);
        }
    }

    public DynamicObject queryEvaluatedObj(Long id) {
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.loadSingle(id);
    }

	/**
	 * 获取指标权重之和
	 *
	 * @param evalObjs 评价对象
	 * @return 指标权重之和
	 */
	public Map<Long,BigDecimal> getSumWeightScoreMap(DynamicObject[] evalObjs){
		// Sums "weight" over all normal-area indicators regardless of the node at which they were
		// added.
		return getSumScoreMap(evalObjs,"weight");
	}

	/**
	 * 获取普通指标领域内指标的指定字段之和  卓越领域不计算
	 *
	 * @param evalObjs 评估对象
	 * @param areaInstanceMap 领域实例
	 * @param target 求和字段
	 * @return key：评估对象id value：求和结果
	 */
	public Map<Long, BigDecimal> getNormalAreaSumMap(final DynamicObject[] evalObjs, final Map<Long, DynamicObject> areaInstanceMap,final String target) {

		Map<Long, BigDecimal> sumScoreMap = new HashMap<>(16);
		// With no area instances the map comes back empty, so callers get no entry at all rather
		// than zero per object.
		if (ObjectUtils.isEmpty(areaInstanceMap)) {
			return sumScoreMap;
		}
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			// Only rows registered as the normal indicator area count. The Set drops repeated area
			// instance ids so no area is summed twice.
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));

			List<DynamicObject> allNormIndicator = areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
			BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
			sumScoreMap.put(evalObj.getLong("id"), reduce);
		}
		return sumScoreMap;
	}

	/**
	 * 获取普通指标领域的领域权重和  卓越领域不计算
	 *
	 * @param evalObjs 评估对象
	 * @param areaInstanceMap 领域实例
	 * @return key：评估对象id value：领域权重和
	 */
	public Map<Long, BigDecimal> getNormalAreaWeightSumMap(final DynamicObject[] evalObjs, final Map<Long, DynamicObject> areaInstanceMap) {

		Map<Long, BigDecimal> weightScoreMap = new HashMap<>(16);
		if (ObjectUtils.isEmpty(areaInstanceMap)) {
			return weightScoreMap;
		}
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			//计算评估对象下普通指标领域的领域权重
			BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("areaweight")).reduce(BigDecimal.ZERO, BigDecimal::add);
			weightScoreMap.put(evalObj.getLong("id"), reduce);
		}
		return weightScoreMap;
	}

	/**
	 * 获取领域里指标评分或权重之和
	 *
	 * @param evalObjs 评价对象
	 * @param target 求和字段
	 * @return 指标评分/权重之和
	 */
	private Map<Long,BigDecimal> getSumScoreMap(DynamicObject[] evalObjs,String target){

		Map<Long, BigDecimal> sumScoreMap = new HashMap<>(16);

		// Unlike getNormalAreaSumMap, this loads the area instances itself, and unlike getSumScore
		// it does not filter by node index.
		Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
		if(ObjectUtils.isEmpty(areaInstanceMap)){
			return sumScoreMap;
		}
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			List<DynamicObject> allNormIndicator = areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
			//计算评估对象下普通指标评分之和
			BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
			sumScoreMap.put(evalObj.getLong("id"),reduce);
		}
		return sumScoreMap;
	}

	/**
	 * <p>
	 * 启用了强制管控的领域内，权重分配必须大于0
	 * 领域权重为 0时 对应领域内的指标 指标权重不能大于0
	 * </p>
	 *
	 * @param evalObjs 评价对象
	 * @param target 权重字段
	 * @param limit 权重合计值
	 * @return key：评估对象id value：是否违反强制管控
	 */
	public Map<Long,Boolean> checkForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limit) {

		Map<Long, Boolean> isZeroMap = new HashMap<>(16);

		Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
		if(ObjectUtils.isEmpty(areaInstanceMap)){
			return isZeroMap;
		}

		for (DynamicObject evalObj : evalObjs) {

			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");

			//普通指标领域的领域实例id
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());

			//普通指标领域的领域配置id
			Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areaconf")).collect(Collectors.toSet());

			// key：领域实例id value：领域配置id
			Map<Long, Long> areaInsConfIdMaps = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).collect(Collectors.toMap(area -> area.getLong("areains"), area -> area.getLong("areaconf")));
			DynamicObject[] normalConfigs = ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByIds(areaConfIds);

			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);

			// Matches each area instance to its config through the instance-to-config map built
			// above. That toMap throws IllegalStateException if two normal area rows share one
			// area instance id. Instances without a matching config are skipped.
			areaInstList.forEach(areaInst -> {
				//找出当前领域实例的配置，并判断是否启用了强制管控
				DynamicObject dynamicObject = Arrays.stream(normalConfigs).filter(config -> HRObjectUtils.equals(config.getLong("id"), areaInsConfIdMaps.get(areaInst.getLong("id")))).findFirst().orElse(null);
				if (null != dynamicObject) {
					if(dynamicObject.getBoolean("isforcedcontrol")){
						//判断权重对应的区域是否 权重 > 0， 且当前区域权重 = 0
						BigDecimal areaWeight = areaInst.getBigDecimal(target);
						// Flags the object when a forced-control area has weight 0 while the
						// object's total is positive but not equal to limit. The total covers
						// every normal area, forced or not. With limit 100, areas 60 and 0 flag,
						// 100 and 0 do not, and all zero does not.
						if (BigDecimal.ZERO.compareTo(areaWeight) == 0
								&& BigDecimal.ZERO.compareTo(reduce) < 0
								&& limit.compareTo(reduce)!=0) {
							// Only true is ever stored, so an object that passes has no entry.
							// Several failing areas just rewrite the same key.
							isZeroMap.put(evalObj.getLong("id"),true);
						}
					}
				}
			});
		}
		return isZeroMap;
	}

	/**
	 * <p>
	 * 启用了强制管控的领域内，权重分配必须大于0
	 * 领域权重为 0时 对应领域内的指标 指标权重不能大于0
	 * </p>
	 * @param evalObjs 评价对象
	 * @param target 权重字段
	 * @param limitMaxRatioBD       配置的占比上限阈值
	 * @return key：评估对象id value：是否违反强制管控
	 */
	public Map<Long,Boolean> checkOutWeightForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limitMaxRatioBD) {

		Map<Long, Boolean> isZeroMap = new HashMap<>(16);

		Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
		if(ObjectUtils.isEmpty(areaInstanceMap)){
			return isZeroMap;
		}

		for (DynamicObject evalObj : evalObjs) {

			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");

			//普通指标领域的领域实例id
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());

			//普通指标领域的领域配置id
			Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areaconf")).collect(Collectors.toSet());

			// key：领域实例id value：领域配置id
			Map<Long, Long> areaInsConfIdMaps = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).collect(Collectors.toMap(area -> area.getLong("areains"), area -> area.getLong("areaconf")));
			DynamicObject[] normalConfigs = ASSESS_FORM_DOMAIN_SERVICE.queryNormalConfigByIds(areaConfIds);

			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);

			// Same config matching and duplicate-id rule as in checkForcedControlZeroMap.
			areaInstList.forEach(areaInst -> {
				//找出当前领域实例的配置，并判断是否启用了强制管控
				DynamicObject dynamicObject = Arrays.stream(normalConfigs).filter(config -> HRObjectUtils.equals(config.getLong("id"), areaInsConfIdMaps.get(areaInst.getLong("id")))).findFirst().orElse(null);
				if (null != dynamicObject) {
					if(dynamicObject.getBoolean("isforcedcontrol")){
						//判断权重对应的区域是否 权重 > 0， 且当前区域权重 = 0
						BigDecimal areaWeight = areaInst.getBigDecimal(target);
						// There are two ways to fail. One is a zero-weight forced-control area
						// while the total lies strictly between 0 and a fixed 100. The other is a
						// total above limitMaxRatioBD, which ignores the area's own weight but is
						// still reached only through a forced-control area. With limitMaxRatioBD
						// 120, areas 50 and 0 flag, 130 and 0 flag, and 100 and 0 do not.
						if ((BigDecimal.ZERO.compareTo(areaWeight) == 0
								&& BigDecimal.ZERO.compareTo(reduce) < 0
								&&  new BigDecimal(100).compareTo(reduce) > 0)
								||(limitMaxRatioBD.compareTo(reduce) < 0)) {
							isZeroMap.put(evalObj.getLong("id"),true);
						}
					}
				}
			});
		}
		return isZeroMap;
	}

	/**
	 * 获取领域的评分对应之和 卓越领域不计算评分
	 *
	 * @param evalObjs 评估对象
	 * @return 领域的评分
	 */
	public Map<Long,BigDecimal> getSumIndctrScoreMap(final DynamicObject[] evalObjs) {
		return  getSumScoreMap(evalObjs,"indctrscore");
	}

	/**
	 * 根据id查评估对象（扩展了查询常用字段）
	 * @param evalObjectIdList 评估对象id
	 * @return <id, 评估对象数据>
	 */
	public Map<Long, DynamicObject> queryEvalObjectsByIds(List<Long> evalObjectIdList) {
		QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
		DynamicObject[] evals = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("evalflow,person, assessnode, nodestatus, nodeindex",
			new QFilter[]{idFilter}, "modifytime desc");
		// Collecting into a HashMap discards the modifytime order requested by the query.
		Map<Long, DynamicObject> ret = Arrays.stream(evals).collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
		return ret;
	}

	/**
	 * 更新综合得分（指标分值 ）及权重
	 * @param objId 评估对象id
	 */
	public void updateWeightAndIndctrScore(Long objId) {
		DynamicObject obj = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadSingle(objId);
		obj.set("assweight", this.getAssweight(obj));
		obj.set("assscore", this.getAssscore(obj));
		ACTIVITY_EVALUATION_OBJECT_ENTITY.updateOne(obj);
	}

	/**
	 * Batch form of updateWeightAndIndctrScore, setting the same two fields per object.
	 */
	public void batchUpdateWeightAndIndctrScore(List<Long> objIds) {
		DynamicObject[] objs = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActEvalObjByIds(objIds);
		for (DynamicObject obj : objs) {
			obj.set("assweight", this.getAssweight(obj));
			obj.set("assscore", this.getAssscore(obj));
		}
		// All objects are written in one update call after every value is computed.
		ACTIVITY_EVALUATION_OBJECT_ENTITY.update(objs);
	}

	private BigDecimal getAssweight(DynamicObject evalObj) {
		// Total indicator weight becomes a ratio truncated to two places. Weights 30, 45.5 and
		// 24.567 sum to 100.067 and give 1.00, while a sum of 99.999 gives 0.99, never rounded up.
		return this.getSumScore(evalObj, "weight").divide(new BigDecimal(100), 2, BigDecimal.ROUND_DOWN);
	}

	private String getAssscore(DynamicObject evalObj) {
		BigDecimal sumIndctrScore = this.getSumScore(evalObj, "indctrscore");
		DynamicObject activityDy = evalObj.getDynamicObject("activity");
		//找出该活动对应的考核表单
		DynamicObject assessFormDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessFormByActId(activityDy.getLong("id"));

		//找出考核表单对应的计分体系
		DynamicObject scoreSystemDy = EXECUTE_SCHEME_DOMAIN_SERVICE.queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));
		String numAccuracy = assessFormDy.getString("numaccuracy");
		String scaleType = assessFormDy.getString("scaletype");
		// Rounding uses the form's numaccuracy digits and the mode mapped from scaletype.
		// stripTrailingZeros then toPlainString turns 85.50 into "85.5" and 90.00 into "90" rather
		// than "9E+1". numaccuracy must hold an integer string, or parseInt throws.
		String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
		String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
		// Stored as text in the form "score/max", for example "85.5/100".
		return score + "/" + maxScoreOfSystem;
	}

	/**
	 * 获取领域里指标评分或权重之和（只计算当前制定节点及之前添加的指标）
	 *
	 * @param evalObj 评价对象
	 * @param target 求和字段
	 * @return 指标评分/权重之和
	 */
	private BigDecimal getSumScore(DynamicObject evalObj,String target){
		BigDecimal reduce;
		// Queries area instances for this single object, so the batch update runs one query per
		// evaluation object.
		Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Collections.singletonList(evalObj));
		DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
		Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
		List<DynamicObject> areaInstList = new ArrayList<>();
		areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
		List<DynamicObject> allNormIndicator = areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
		//计算评估对象下普通指标评分之和
		Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
		// With no formulation flow instance (id 0) the node index stays 0, so only indicators
		// whose addnodeindex is 0 or less are counted.
		int index = 0;
		if (formulateflowinsid != 0) {
			DynamicObject flowRuProc = FLOW_RU_PROC_ENTITY_SERVICE.queryRuProcByPk(formulateflowinsid);
			index = flowRuProc.getInt("currentnode.index");
		}
		final int finalIndex = index;
		// Indicators added at a later node than the current one are left out of the sum, unlike
		// getSumScoreMap, which counts every indicator.
		reduce = allNormIndicator.stream().filter(Objects::nonNull).filter(dy -> dy.getInt("addnodeindex") <= finalIndex).map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
		return reduce;
	}

	/**
	 * map 中 key为评估对象id value 为领域实例id
	 * @param evalObjs 评估对象数组
	 * @param areaInstanceMap 领域实例
	 * @return 指标评分之和与领域分值不一致的评估对象
	 */
	public Map<Long, Long> getAreaSumScoreNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
		Map<Long,Long> refMap = new HashMap<>(16);
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));

			areaInstList.forEach(areaInst -> {
				BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
				BigDecimal areaScore = areaInst.getBigDecimal("areascore");
				if (count.compareTo(areaScore) != 0) {
					// When several areas of one object mismatch, each put overwrites the last, so
					// only one area id per object survives, chosen by HashSet iteration order.
					// compareTo ignores scale, so 10.0 and 10.00 match.
					refMap.put(evalObj.getLong("id"),areaInst.getLong("id"));
				}
			});
		}
		return refMap;
	}

	/**
	 * map 中 key为评估对象id value 为领域实例id
	 * @param evalObjs 评估对象数组
	 * @param areaInstanceMap 领域实例
	 * @return 指标权重之和与领域权重不一致的评估对象
	 */
	public Map<Long,Long> getAreaSumWeightNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
		Map<Long,Long> refMap = new HashMap<>(16);
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
			Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
			List<DynamicObject> areaInstList = new ArrayList<>();
			areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
			areaInstList.forEach(areaInst -> {
				BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
				BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
				if (count.compareTo(areaWeight) != 0) {
					// Same overwrite rule as for scores: at most one mismatched area id is kept
					// per object.
					refMap.put(evalObj.getLong("id"),areaInst.getLong("id"));
				}
			});
		}
		return refMap;
	}

	/**
	 * map 中 key为评估对象id value 为领域实例id
	 * @param evalObjs 评估对象数组
	 * @param areaInstanceMap 领域实例
	 * @param assFormat 考核形式
	 * @return 领域合计不一致的评估对象
	 */
	public Map<Long,Long> getAreaSumNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap, String assFormat){
		// Checked here because the two comparison methods do not test for an empty map themselves.
		if (ObjectUtils.isEmpty(areaInstanceMap)) {
			return new HashMap<>(16);
		}
		// Only the WEIGHTING code compares weights; any other format, null included, compares
		// scores.
		return HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())? getAreaSumWeightNotEqMap(evalObjs, areaInstanceMap) : getAreaSumScoreNotEqMap(evalObjs, areaInstanceMap);
	}

	/**
	 * 根据ID查询评估对象（可传入需要的字段，字段名必须是评估对象特有）
	 * @param properties 查询的字段
	 * @param actEvaObjId 评估对象ID
	 * @return 评估对象
	 */
	public DynamicObject[] queryById(String properties, List<Long> actEvaObjId) {
		return ACTIVITY_EVALUATION_OBJECT_ENTITY.query(properties, new QFilter[]{new QFilter("id", "in", actEvaObjId)});
	}

	/**
	 * 根据指标组id查评估对象
	 * @param indicGroupId 指标组id
	 * @return 评估对象
	 */
	public DynamicObject[] queryEvalObjsByIndicGroupId(long indicGroupId) {
		return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryEvalObjsByIndicGroupId(indicGroupId);
	}

    /**
     * For each evaluation object, flags a normal indicator area whose indicator scores add up to
     * more than its areascore. The result maps the evaluation object id to that area instance id.
     */
    public Map<Long, Long> getAreaSumScoreGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        //存储返回的异常对象的Id和区域Id
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // Only normal indicator areas are checked. The set drops repeated area instance ids,
            // so each instance is summed once per object.
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
            //判断指标分数总和是否高于区域总和
            areaInstList.forEach(areaInst -> {
                // Null indicator rows are skipped before summing, and the sum starts at zero, so
                // an area with no indicators never exceeds a non-negative areascore.
                BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                        .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaScore = areaInst.getBigDecimal("areascore");

                if (count.compareTo(areaScore) > 0) {
                    // Only one area id is kept per object. If several areas exceed their limit,
                    // the last one visited replaces the earlier ones, and that order follows set
                    // iteration.
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }

        return refMap;
    }

    /**
     * This is the weight counterpart of the score check: indicator weights are summed and compared
     * with areaweight, with the same one-area-per-object result.
     */
    public Map<Long, Long> getAreaSumWeightGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        //存储返回的异常对象的Id和区域Id
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
            //判断指标权重总和是否高于区域总和
            areaInstList.forEach(areaInst -> {
                BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                        .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");

                if (count.compareTo(areaWeight) > 0) {
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }

        return refMap;
    }

    /**
     * 判断指标分值或权重总和是否大于正常区域分值或权重的评估对象数据校验
     */
    public Map<Long, Long> getNormalAreaSumGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap, String assFormat) {
        // With no area instances there is nothing to look up, so no object is examined and the
        // result is empty.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return new HashMap<>(16);
        }
        // The WEIGHTING format compares weights. Every other format compares scores.
        return HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())
                ? getAreaSumWeightGtMap(evalObjs, areaInstanceMap)
                : getAreaSumScoreGtMap(evalObjs, areaInstanceMap);
    }

    public DynamicObject getTask(Long taskId) {
        return FLOW_RU_PROC_DOMAIN_SERVICE.getEvalTask(taskId);
    }

    /**
     * 判断正常区域的权重/分值总和，是否与比较值不相等的评估对象数据校验
     */
    public Map<Long, BigDecimal> getAreaValNotEqMap(DynamicObject[] evalObjs, String target, BigDecimal compareVal, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> refMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return refMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
            // An object is checked only when every normal area value is above zero. With no normal
            // areas, allMatch is true and the sum is 0, so the object is flagged whenever
            // compareVal is not zero.
            boolean allMatch = areaInstList.stream().allMatch(areaInst -> areaInst.getBigDecimal(target).compareTo(BigDecimal.ZERO) > 0);
            if (allMatch) {
                BigDecimal count = areaInstList.stream().map(areaInst -> areaInst.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (count.compareTo(compareVal) != 0) {
                    // The stored value is the actual sum, so a message can show it. For example,
                    // areas of 40 and 50 against 100 store 90.
                    refMap.put(evalObj.getLong("id"), count);
                }
            }
        }
        return refMap;
    }

    /**
     * 各区域值均大于0时，判断正常区域的值总和是否大于最大占比或小于100的评估对象数据校验
     */
    public Map<Long, BigDecimal> getAreaValLargeMap(DynamicObject[] evalObjs, String target, BigDecimal limitMaxRatioBD, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> refMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return refMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
            // Objects with any area value at or below zero are skipped entirely, not partly
            // summed.
            boolean allMatch = areaInstList.stream().allMatch(areaInst -> areaInst.getBigDecimal(target).compareTo(BigDecimal.ZERO) > 0);
            if (allMatch) {
                BigDecimal count = areaInstList.stream().map(areaInst -> areaInst.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Sums outside the range 100 to limitMaxRatioBD are flagged. For example, 60 + 30
                // = 90 is below 100, and with a limit of 120, 70 + 60 = 130 is above it. An object
                // with no normal areas sums to 0 and is flagged.
                if (count.compareTo(limitMaxRatioBD) > 0 || count.compareTo(new BigDecimal(100)) < 0) {
                    refMap.put(evalObj.getLong("id"), count);
                }
            }
        }
        return refMap;
    }

    /**
     * Returns the highest seq among the entries of the area instance found for this entity and id.
     */
    public int getEntrySeq(String entity, Long id) {
        DynamicObject[] dynamicObjects = null;

        if ("epa_objgenareaind".equals(entity)) {
            dynamicObjects = OBJ_GEN_AREA_INS_ENTITY.queryAreaEntryById(id);
        } else if ("epa_objaddsubareaind".equals(entity)) {
            dynamicObjects = OBJ_ADD_SUB_AREA_INS_ENTITY.queryAreaEntryById(id);
        } else if ("epa_objattachareaind".equals(entity)) {
            dynamicObjects = OBJ_ATTACH_AREA_INS_ENTITY.queryAreaEntryById(id);
        }

        // An unrecognised entity name, or an id with no rows, gives 0. Only the first returned
        // row's entries are scanned.
        if (dynamicObjects == null || dynamicObjects.length == 0) return 0;
        DynamicObjectCollection dyc = dynamicObjects[0].getDynamicObjectCollection("entryentity");

        // 取最大序号
        int seq = 0;
        for (DynamicObject dy : dyc) {
            if (dy.getInt("seq") > seq) {
                seq = dy.getInt("seq");
            }
        }
        return seq;
    }

    /**
     * 保存综合评估指标分录
     *
     * @param evalObjs 评估对象
     */
    public void saveObjCrossIndicator(DynamicObject[] evalObjs) {
        long currUserId = RequestContext.get().getCurrUserId();
        // All rows built in this call share one timestamp and one user id.
        Date date = new Date();

        List<DynamicObject> indicatorDyList = new ArrayList<>(10);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
            // Objects without area entries or qualifying areas add no rows, but they still take
            // part in the delete below.
            if (ObjectUtils.isEmpty(areaEntry)) {
                continue;
            }
            List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo1 -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"))||AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"))).collect(Collectors.toList());
            if (ObjectUtils.isEmpty(areaList)) {
                continue;
            }
            List<DynamicObject> confList=new ArrayList<>(10);
            // The list mixes normal and plus-minus config ids, so it is queried against both
            // config services and the results are merged.
            List<Long> confIds = areaList.stream().map(ins ->ins.getLong("areaconf")).collect(Collectors.toList());
            DynamicObject[] normalConfs = NORMAL_CONFIG_ENTITY_SERVICE.queryConfNameByPks(confIds);
            Arrays.stream(normalConfs).forEach(normalConf->confList.add(normalConf));
            DynamicObject[] pMConfs = PLUS_MINUS_CONFIG_ENTITY_SERVICE.queryConfNameByPks(confIds);
            Arrays.stream(pMConfs).forEach(pMConf->confList.add(pMConf));
            // Config ids must not repeat across the two results, because Collectors.toMap throws
            // IllegalStateException on a duplicate key.
            Map<Long, String> confNameMap = confList.stream().collect(Collectors.toMap(conf -> conf.getLong("id"), conf -> conf.getString("areacustname")));
            for (DynamicObject areaInfo : areaList) {
                long areaConfId = areaInfo.getLong("areaconf");

                long areaReg = areaInfo.getLong("areareg.id");
                long areaInstId = areaInfo.getLong("areains");
                if(AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)){
                    DynamicObject plusminusconf = BusinessDataServiceHelper.loadSingle(areaConfId,"epa_plusminusconf");
                    // A plus-minus area counts only when its config loads and has iscrossscore
                    // set. A missing config is treated as false and the area is skipped.
                    boolean iscrossscore = plusminusconf != null && plusminusconf.getBoolean("iscrossscore");
                    if (!iscrossscore) {
                        continue;
                    }
                }
                DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstId, AreaRegEnum.get(areaReg));
                if (ObjectUtils.isEmpty(indicatorDys)) {
                    continue;
                }
                for (DynamicObject indicatorDy : indicatorDys) {
                    // Every plus-minus indicator is kept. A normal area indicator is kept only
                    // when its evaluation mode is not system input.
                    if(!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)||!HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(),indicatorDy.getString("evalmode"))){
                        DynamicObject objCrossIndicator = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.generateEmptyDynamicObject();

                        objCrossIndicator.set("createtime", date);
                        objCrossIndicator.set("modifytime", date);
                        objCrossIndicator.set("modifier", currUserId);
                        objCrossIndicator.set("creator", currUserId);
                        objCrossIndicator.set("person", evalObj.getLong("person.id"));
                        objCrossIndicator.set("activity", evalObj.getLong("activity.id"));
                        objCrossIndicator.set("assessyear", evalObj.getInt("assessyear"));
                        objCrossIndicator.set("assessperiod", evalObj.getString("assessperiod"));
                        objCrossIndicator.set("perforg", evalObj.getLong("perforg.id"));
                        objCrossIndicator.set("actevalobj", evalObj.getLong("id"));


                        if (!ObjectUtils.isEmpty(confNameMap)) {
                            objCrossIndicator.set("areaname", confNameMap.get(areaConfId));
                        }
                        objCrossIndicator.set("indicator", indicatorDy.getLong("id"));
                        objCrossIndicator.set("area", areaInstId);
                        objCrossIndicator.set("areareg", areaReg);
                        objCrossIndicator.set("indctrname", indicatorDy.getString("indctrname"));
                        // New rows start as not yet set.
                        objCrossIndicator.set("issetted", false);
                        indicatorDyList.add(objCrossIndicator);
                    }
                }
            }
        }

        List<Long> evalObjIds = Arrays.stream(evalObjs).map(evalObj1 -> evalObj1.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("actevalobj","in",evalObjIds);
        // Existing rows are deleted for every passed object, including the skipped ones, so those
        // objects end up with none. The delete must run before the save, or it would remove the
        // rows just built.
        OBJ_CROSS_INDICATOR_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
        OBJ_CROSS_INDICATOR_ENTITY_SERVICE.save(indicatorDyList.toArray(new DynamicObject[0]));
    }

    public DynamicObject[] filterPerffileAssess(DynamicObject[] joinInAssessObjectLists, DynamicObject activityDynObj) {
        return Arrays.stream(joinInAssessObjectLists)
                .filter((DynamicObject joinInAssessObject) -> comparePerffilePeriod(joinInAssessObject, activityDynObj))
                .toArray(DynamicObject[]::new);
    }

    private boolean comparePerffilePeriod(DynamicObject joinInAssessObject, DynamicObject activityDynObj) {
        return true;
    }

    public void addEvaluationObjectsNoTX(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, AbstractTask task) {

        DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDynObj);
        Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);

        long assessFormId = activityDynObj.getLong("assessform.id");
        // An assessform id of 0 means no form is linked, and null is passed on.
        DynamicObject assessFormDynObj = assessFormId == 0 ? null : ASSESS_FORM_ENTITY.loadSingle(assessFormId);

        List<DynamicObject> needSaveEvaluationObjectList = new ArrayList<>(16);

        //保存评估区域实例，设置评估对象区域实例ID
        saveAreaInstanceAndSetAreaInstanceId(assessObjectDynObjArr, activityDynObj, defaultWorkFlow, needSaveEvaluationObjectList, assessFormDynObj);

        ResManager.loadKDString("正在为您自动添加评估对象...", "ActivityEvaluationObjectDomainService_16", "opmc-epa-business");

        // Ids are assigned after the area instances are saved and before the objects themselves
        // are saved.
        setEvaluationObjectId(needSaveEvaluationObjectList);

        //生成评估对象（保存到数据库）
        DynamicObject[] evaluationObjectArr = (DynamicObject[]) saveEvaluationObject(needSaveEvaluationObjectList.toArray(new DynamicObject[0]));
        List<Long> evaluationObjIdList = Arrays.stream(evaluationObjectArr).map(evaluationObject -> evaluationObject.getLong("id")).collect(Collectors.toList());

        // The objects are reloaded by id, so process creation and the later save work on stored
        // data rather than the in-memory array.
        DynamicObject[] evaluationObjectSavedArr = getEvaluationObjectByIdList(evaluationObjIdList);

        // The activity is set to executing only after its evaluation objects are stored.
        activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        assessActivityDomainService.saveActivity(new DynamicObject[]{activityDynObj});

        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
        //预创建流程实例，数量较多时异步启动流程
        batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evaluationObjectSavedArr, defaultWorkFlow);
        // With 20 objects or fewer, the objects are saved again here after process pre-creation.
        // Above 20, each batch result is instead handed to StartProcessPublisher to start the
        // flows asynchronously.
        if (evaluationObjectSavedArr.length <= 20) {
            saveEvaluationObject(evaluationObjectSavedArr);
        }

        if (evaluationObjectSavedArr.length > 20) {
            for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
                StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
            }
        }
    }

    public DynamicObject queryActevalObj(Object pkId){
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryOne(pkId);
    }

    public DynamicObject[] queryActevalObjs(Object[] pkIds){
        return ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(pkIds);
    }

    public boolean batchUpdateEvaluationObject(ReWriteEvalObjRequest request) {

        //判断任务总数和任务失败总数是否相同，若相同则任务全部失败，不更新评估对象
        if (request.getTotalCount() == request.getFailureCount()) {
            // When every task failed, including the case of 0 tasks and 0 failures, nothing is
            // written and false is returned.
            return false;
        }

        // Maps each evaluation object id to its process id. Repeated evaluation object ids
        // collapse into one entry, with the later one kept, so toMap does not throw.
        Map<Long, Long> map = request.getReWriteEvalObjInfoList().stream()
                .collect(Collectors.toMap(evalObjInfo -> evalObjInfo.getEvalObjId(),
                        evalObjInfo -> evalObjInfo.getRuProcId(),
                        (key1, key2) -> key2
                ));
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("evalflowins,formulateflowins",
                new QFilter[]{
                        new QFilter("id", "in", map.keySet())
                });

        //流程实例类型
        String workFlowType = request.getTaskType();
        Long ruProcId = null;
        for (DynamicObject activityEvaluationObject : dynamicObjects) {
            ruProcId = map.get(activityEvaluationObject.getLong("id"));
            // Task type "2" writes evalflowins and "1" writes formulateflowins. Any other type
            // leaves both fields as loaded, but the objects are still saved.
            if ("2".equals(workFlowType)) {
                activityEvaluationObject.set("evalflowins", ruProcId);
            }
            if ("1".equals(workFlowType)) {
                activityEvaluationObject.set("formulateflowins", ruProcId);
            }
        }
        Object[] result = ACTIVITY_EVALUATION_OBJECT_ENTITY.save(dynamicObjects);
        // Returns true only when the save returned at least one object. If no ids matched, it
        // returns false.
        return result.length > 0;
    }

    public Map<Long, String> getPersonNameAndNumberByIds(List<Long> ids) {
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryPersonByObjIds(ids);
        // Each value is the person name, one space, then the person number. Repeated ids in the
        // query result make toMap throw IllegalStateException.
        return Arrays.asList(dynamicObjects).stream().collect(Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc.getString("person.name") + " " + dyc.getString("person.number")));
    }

    public void deleteAreaIndicator(DynamicObject[] evalObjArr) {
		// Area entries of all objects are flattened into one list so deletion happens in a single
		// call.
		List<DynamicObject> areaEntry = Arrays.stream(evalObjArr)
				.flatMap(evalObj -> evalObj.getDynamicObjectCollection("areaentry").stream())
				.collect(Collectors.toList());
		APP_SERVICE.deleteAreaIndicator(areaEntry);
	}

	public DynamicObject getObjGenareaIns(Long id) {
		return OBJ_GEN_AREA_INS_ENTITY.loadSingle(id);
	}

	public DynamicObject getObjAddSubareaIns(Long id) {
		return OBJ_ADD_SUB_AREA_INS_ENTITY.loadSingle(id);
	}

	public DynamicObject getObjAttachareaIns(Long id) {
		return OBJ_ATTACH_AREA_INS_ENTITY.loadSingle(id);
	}

	/**
	 * 导入绩效档案生成导入打分指标
	 *
	 * @param evalObjs 被评对象
	 */
	public void saveImportScoreInd(DynamicObject[] evalObjs) {
		// The user and timestamp are read once, so every generated row shares the same creator,
		// modifier and times.
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		List<DynamicObject> indicatorDyList = new ArrayList<>(10);
		for (DynamicObject evalObj : evalObjs) {
			DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
			if (ObjectUtils.isEmpty(areaEntry)) {
				continue;
			}
			List<DynamicObject> areaList =
					areaEntry.stream().filter(areaInfo -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()
							.equals(areaInfo.getLong("areareg.id"))).collect(Collectors.toList());
			if (ObjectUtils.isEmpty(areaList)) {
				continue;
			}
			List<Long> normalConfIds =
					areaList.stream().map(ins -> ins.getLong("areaconf")).collect(Collectors.toList());
			// 批量查询区域配置名称
			DynamicObject[] normalConfs = NORMAL_CONFIG_ENTITY_SERVICE.queryConfNameByPks(normalConfIds);
			// The map is keyed by configuration id and holds the custom name, so each area entry
			// finds its name without another query.
			Map<Long, String> confNameMap = Arrays.stream(normalConfs)
					.collect(Collectors.toMap(conf -> conf.getLong("id"), conf -> conf.getString("areacustname")));
			for (DynamicObject areaInfo : areaList) {
				long areaConfId = areaInfo.getLong("areaconf");
				long areaInstId = areaInfo.getLong("areains");
				// 查询所有规则区域指标
				DynamicObject[] indicatorDys = APP_SERVICE.queryIndicator(areaInstId, AreaRegEnum.NORM_INDCTR_AREA);
				if (ObjectUtils.isEmpty(indicatorDys)) {
					continue;
				}
				for (DynamicObject indicatorDy : indicatorDys) {
					// Only indicators in system-input evaluation mode get an import score row; all
					// other modes are skipped.
					if (HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(), indicatorDy.getString("evalmode"))) {
						DynamicObject importScoreInd =
								IMPORT_SCORE_IND_ENTITY_SERVICE.generateEmptyDynamicObject();
						// 创建时间
						importScoreInd.set("createtime", date);
						// 更新时间
						importScoreInd.set("modifytime", date);
						// 修改人
						importScoreInd.set("modifier", currUserId);
						// 创建人
						importScoreInd.set("creator", currUserId);
						// 姓名
						importScoreInd.set("person", evalObj.getLong("person.id"));
						// 所属活动
						importScoreInd.set("activity", evalObj.getLong("activity.id"));
						// 考核年度
						importScoreInd.set("assessyear", evalObj.getInt("assessyear"));
						// 考核期间
						importScoreInd.set("assessperiod", evalObj.getString("assessperiod"));
						// 考核组织
						importScoreInd.set("perforg", evalObj.getLong("perforg.id"));
						// 被评对象
						importScoreInd.set("actevalobj", evalObj.getLong("id"));
						// 考核指标
						importScoreInd.set("iecs", indicatorDy.getLong("iecs"));
						// 部门
						importScoreInd.set("affiliateadminorg", evalObj.get("affiliateadminorg"));
						// 规则区域实例
						importScoreInd.set("area", areaInstId);
						// 规则区域实例
						importScoreInd.set("area", areaInstId);
						// 规则区域指标
						importScoreInd.set("indicator", indicatorDy.getLong("id"));
						// 区域名称
						if (!ObjectUtils.isEmpty(confNameMap)) {
							// If no configuration is found for an area, the map returns null and
							// the area name is set to null.
							importScoreInd.set("areaname", confNameMap.get(areaConfId));
						}
						// 指标名称
						importScoreInd.set("indicatorname", indicatorDy.getString("indctrname"));
						// 绩效档案编号
						importScoreInd.set("perffilenumber", evalObj.getString("perffile.number"));
						indicatorDyList.add(importScoreInd);
					}
				}
			}
		}
		// Every evaluation object passed in has its existing import score rows deleted, including
		// objects skipped above for having no rule indicator area. Such an object ends up with no
		// rows at all.
		QFilter qFilter = new QFilter("actevalobj", "in",
				Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).toArray());
		// 先删除再保存
		IMPORT_SCORE_IND_ENTITY_SERVICE.deleteByFilter(new QFilter[]{qFilter});
		// Saving runs after the delete, so rebuilt rows replace the old ones rather than adding to
		// them.
		IMPORT_SCORE_IND_ENTITY_SERVICE.save(indicatorDyList.toArray(new DynamicObject[0]));
	}

	public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjectIdList) {
        Map<Long, DynamicObject> evalMap = Maps.newHashMapWithExpectedSize(16);
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        DynamicObject[] dyArr = ACTIVITY_EVALUATION_OBJECT_ENTITY
            .queryOriginalArray(
                "id , activity.id , evalflowins , evalfinishtype ",
                new QFilter[] {idFilter }, "modifytime desc");
        // A HashMap keeps no order, so the modifytime ordering of the query does not carry into
        // the result.
        for(DynamicObject dy : dyArr) {
            evalMap.put(dy.getLong("id"), dy);
        }
        return evalMap;
    }

	// 被评对象查询绩效档案
	public DynamicObject[] queryActEvalObjPerffile(List<Long> evalObjIds) {
		// 根据被评对象查询被评对象的绩效档案
		DynamicObject[] actEvalObjArr = ACTIVITY_EVALUATION_OBJECT_ENTITY.query("perffile.billno, perffile.name",
				new QFilter[] {new QFilter("id", "in", evalObjIds)});
		return actEvalObjArr;
	}

    public  void updateNodeIndiToUnify(DynamicObject[] evalObjArr) {
        List<DynamicObject> areaEntry = Arrays.stream(evalObjArr).flatMap(evalObj->evalObj.getDynamicObjectCollection("areaentry").stream()).collect(Collectors.toList());
        // 过滤掉自定义区域
        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId()
                .equals(areaInfo.getLong("areareg.id"))).collect(Collectors.toList());
        if(ObjectUtils.isEmpty(areaList)) {
            return;
        }
        List<Long> normalAreaInstList = new ArrayList<>(10);
        List<Long> addSubAreaInstList = new ArrayList<>(10);
        List<Long> attachAreaInstList = new ArrayList<>(10);
        for (DynamicObject areaInfo : areaList) {
            Long areaRegId = areaInfo.getLong("areareg.id");
            Long areaInstId = areaInfo.getLong("areains");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            if(areaRegEnum == AreaRegEnum.NORM_INDCTR_AREA) {
                normalAreaInstList.add(areaInstId);
            } else if(areaRegEnum == AreaRegEnum.PLUS_MINUS_AREA) {
                addSubAreaInstList.add(areaInstId);
            } else if(areaRegEnum == AreaRegEnum.ATTACH_AREA) {
                attachAreaInstList.add(areaInstId);
            }
        }
        DynamicObject[] genAreaInds = GEN_AREA_INDICATOR_ENTITY.query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(normalAreaInstList));
        DynamicObject[] addSubAreaInds = ADD_SUB_AREA_INDICATOR_ENTITY.query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(addSubAreaInstList));
        DynamicObject[] attachAreaInds = ATTACH_AREA_INDICATOR_ENTITY.query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(attachAreaInstList));

        // 设置为统一数据模型值
        setUnifyValue(genAreaInds);
        setUnifyValue(addSubAreaInds);
        setUnifyValue(attachAreaInds);

        // An update is issued only when the query returned rows.
        if (genAreaInds != null && genAreaInds.length > 0) {
            GEN_AREA_INDICATOR_ENTITY.update(genAreaInds);
        }
        if (addSubAreaInds != null && addSubAreaInds.length > 0) {
            ADD_SUB_AREA_INDICATOR_ENTITY.update(addSubAreaInds);
        }
        if (attachAreaInds != null && attachAreaInds.length > 0) {
            ATTACH_AREA_INDICATOR_ENTITY.update(attachAreaInds);
        }
    }

	private QFilter[] getNodeIndFilter(List<Long> areaInstList) {
		// Only indicators still tied to a flow node are selected: the node must be neither zero
		// nor null.
		QFilter qFilter = new QFilter("flowrunode", "!=", 0L).and("flowrunode", "is not null", null);
		return new QFilter[] {qFilter.and("instanceid", "in", areaInstList)};
	}

	private void setUnifyValue(DynamicObject[] areaInds) {
		if(areaInds == null) {
			return;
		}
		for (DynamicObject areaInd : areaInds) {
			// Zero is the value the filter excludes, so a second run finds nothing to reset.
			areaInd.set("flowrunode", 0L);
			areaInd.set("flowrutask", 0L);
			areaInd.set("addnodeindex", 0);
		}
	}

	/**
	 * 回滚已完成的被评对象状态
	 *
	 * @param activityId 活动ID
	 */
	public void backCompletedEvalObjStatus(Long activityId) {
		// 查询考核活动信息
		DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
		// 被考核流程信息
		DynamicObject perfWorkFlowDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryPerfWorkFlow(activityId);
		DynamicObjectCollection perfWorkflowEntryEntity = perfWorkFlowDy.getDynamicObjectCollection("entryentity");
		// 活动时间计划节点
		DynamicObjectCollection oldNodes = activityObj.getDynamicObjectCollection("timeplanentry");
		// Nothing changes unless both the workflow entries and the time plan are non-empty.
		// Nothing changes either when the two node counts are equal.
		if (CollectionUtils.isNotEmpty(perfWorkflowEntryEntity) && CollectionUtils.isNotEmpty(oldNodes)) {
			// 考核流程节点按 seq 字段升序排序
			List<DynamicObject> newNodes = perfWorkflowEntryEntity.stream().filter(obj -> obj.getBoolean("isshow"))
					.sorted(Comparator.comparing(obj -> obj.getInt("seq"))).collect(Collectors.toList());
			// The fallback applies only to an empty collection, which the guard above rules out.
			// So the node with the highest seq is always used.
			DynamicObject oldMaxNode = oldNodes.stream().max(Comparator.comparing(obj -> obj.getInt("seq")))
					.orElseGet(() -> oldNodes.get(oldNodes.size() - 1));
			// 新流程节点大于旧流程节点,新加节点
			if (newNodes.size() > oldNodes.size()) {
				// 当前流程的最大节点
				long oldMaxNodeId = oldMaxNode.getDynamicObject("activity").getLong("id");
				QFilter assessstatusFilter = new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
				QFilter activityFilter = new QFilter("activity", "=", activityId);
				// 查询被评对象集合
				DynamicObject[] evalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
						"id,assessstaus,assessnode,nodeindex,nodestatus,completetime",
						new QFilter[]{assessstatusFilter, activityFilter});
				// Each reopened object is placed at the last old node. Its node index equals the
				// old node count, for example 3 when the plan had 3 nodes.
				for (DynamicObject evalObj : evalObjs) {
					// 设置考核状态为进行中
					evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
					// 设置考核节点
					evalObj.set("assessnode", oldMaxNodeId);
					// 设置节点索引号
					evalObj.set("nodeindex", oldNodes.size());
					// 设置节点状态
					evalObj.set("nodestatus", "30");
					// The completion time is cleared because the object is back in progress.
					evalObj.set("completetime", null);
				}
				ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalObjs);
			}
			// 新流程节点小于旧流程节点,减少节点
			if (newNodes.size() < oldNodes.size()) {
				QFilter assessstatusFilter = new QFilter("nodestatus", "=", AssessStausEnum.COMPLETED.getStatus());
				// This needs at least one shown node. If every node is hidden, get(-1) throws
				// IndexOutOfBoundsException.
				QFilter assessnodeFilter = new QFilter("assessnode", "=",
						newNodes.get(newNodes.size() - 1).getDynamicObject("node").getLong("id"));
				QFilter activityFilter = new QFilter("activity", "=", activityId);
				// 查询被评对象集合
				DynamicObject[] evalObjs = ACTIVITY_EVALUATION_OBJECT_ENTITY.query(
						"id,assessstaus,assessnode,nodeindex,nodestatus,completetime",
						new QFilter[]{assessstatusFilter, assessnodeFilter, activityFilter});
				for (DynamicObject evalObj : evalObjs) {
					// 设置考核状态为完成
					evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
					// 设置考核节点
					evalObj.set("assessnode", 0);
					// 设置节点索引号
					evalObj.set("nodeindex", 0);
					// 设置节点状态为空
					evalObj.set("nodestatus", "");
					evalObj.set("completetime", null);
				}
				ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evalObjs);
			}
		}
	}

    private boolean changeNumAccuracy(DynamicObject copyFromAssessFormDy, DynamicObject copyToAssessFormDy) {
		String fromNumAccuracy = copyFromAssessFormDy.getString("numaccuracy");
		String toNumAccuracy = copyToAssessFormDy.getString("numaccuracy");
		// This is true only when both precisions are set and the target is lower. For example, "4"
		// to "2" gives true and "2" to "4" gives false. A non-numeric value makes parseInt throw
		// NumberFormatException.
		return HRStringUtils.isNotEmpty(fromNumAccuracy) && HRStringUtils.isNotEmpty(toNumAccuracy) &&
				Integer.parseInt(toNumAccuracy) < Integer.parseInt(fromNumAccuracy);
	}

    /**
     * 复制历史指标数据
     *
     * @param copyHisIndicatorTaskBo 复制历史指标数据入参
     * @return 复制结果
     */
    public CopyHisIndicatorTaskVo copyIndicatorArea(CopyHisIndicatorTaskBo copyHisIndicatorTaskBo) {
        // Outcome rule: an object that copied at least one area and also failed at least one is
        // returned as half-success. An object that only failed appears in neither list unless the
        // caller already put it in successObjList.
        DynamicObject[] copyToDynamicObjects = copyHisIndicatorTaskBo.getCopyToDynamicObjects();
        Map<Long, DynamicObject> copyFromDycMaps = copyHisIndicatorTaskBo.getCopyFromDycMaps();
        Map<Long, DynamicObject> toActivityAssessFromMaps = copyHisIndicatorTaskBo.getToActivityAssessFromMaps();
        Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap = copyHisIndicatorTaskBo.getCopyFromObjAreaMap();
        Map<String, AreaNameMappingBo> copyToAreaMap = copyHisIndicatorTaskBo.getCopyToAreaMap();
        Map<Long, String> copyToAreaRegIdMap = copyHisIndicatorTaskBo.getCopyToAreaRegIdMap();
        // This is the caller's own list and is appended to below. Ids already in it are kept and
        // classified with the rest.
        List<Long> successObjList = copyHisIndicatorTaskBo.getSuccessObjList();
        List<String> msgList = new ArrayList<>(16);
        Set<Long> successObjSet = new HashSet<>(16);
        Set<Long> haveFailObjSet = new HashSet<>(16);

        DynamicObject copyFromAssessFormDy = copyHisIndicatorTaskBo.getCopyFromAssessFormDy();
        DynamicObject copyToAssessFormDy = copyHisIndicatorTaskBo.getCopyToAssessFormDy();
        for (DynamicObject copyToDynamicObject : copyToDynamicObjects) {
            Long perffileId = copyToDynamicObject.getLong("perffile.id");
            // Source objects are keyed by perffile id, so the current and historical objects are
            // paired through the same performance file.
            DynamicObject copyFromDynamicObject = copyFromDycMaps.get(copyToDynamicObject.getLong("perffile.id"));
            // 先判断制定对象关联的评估表单有没有
            if (!HRObjectUtils.isEmpty(toActivityAssessFromMaps) && !HRObjectUtils.isEmpty(toActivityAssessFromMaps.get(copyToDynamicObject.getLong("activity.id")))
                    && !HRObjectUtils.isEmpty(copyFromAssessFormDy)
                    && !HRObjectUtils.isEmpty(copyToAssessFormDy)) {
                // 精度是否改变
                boolean changeNumAccuracy = changeNumAccuracy(copyFromAssessFormDy, copyToAssessFormDy);
                // Source areas for this perffile, keyed by area name. Current and historical areas
                // are matched by name, not by id.
                Map<String, AreaNameMappingBo> copyFromAreaMap = copyFromObjAreaMap.get(perffileId);

                if (!HRObjectUtils.isEmpty(copyFromDynamicObject) && !HRObjectUtils.isEmpty(copyFromAreaMap)) {
                    DynamicObjectCollection copyToAreas = copyToDynamicObject.getDynamicObjectCollection("areaentry");
                    for (DynamicObject copyToArea : copyToAreas) {
                        Long areaRegId = copyToArea.getLong("areareg.id");
                        Long confId = copyToArea.getLong("areaconf");
                        // The area name comes from the area's areaconf id. The same name then
                        // indexes both copyFromAreaMap and copyToAreaMap.
                        String areaName = copyToAreaRegIdMap.get(confId);
                        // A name with no historical counterpart fails only this area. The loop
                        // goes on with the object's other areas.
                        if (copyFromAreaMap.get(areaName) == null) {
                            String msg = ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域名称“{2}”与历史考核活动评估表单区域名称不一致，无法复制。", "ActivityEvaluationObjectDomainService_45", "opmc-epa-business",
                                    copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName);
                            msgList.add(msg);
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                            continue;
                        }
                        AreaNameMappingBo fromAreaNameMappingBo = copyFromAreaMap.get(areaName);
                        // Same name is not enough: the areareg ids must also match, because
                        // areareg decides which of the branches below handles the area.
                        if (!HRObjectUtils.equals(areaRegId, fromAreaNameMappingBo.getAreaEntry().getLong("areareg.id"))) {
                            String msg = ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域“{2}”的类型与历史考核活动评估表单区域的类型不一致，无法复制。", "ActivityEvaluationObjectDomainService_46", "opmc-epa-business",
                                    copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName);
                            msgList.add(msg);
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                            continue;
                        }

                        AreaNameMappingBo toAreaNameMappingBo = copyToAreaMap.get(areaName);

                        DynamicObject fromArea = fromAreaNameMappingBo.getAreaEntry();

                        // 获取数据实体的 参考页面id
                        String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                        DynamicObject fromAreaConfig = fromAreaNameMappingBo.getAreaConfig();
                        DynamicObject toAreaConfig = toAreaNameMappingBo.getAreaConfig();

                        LOG.info("=============fromAreaConfig:{}==============", DynamicObjectUtil.serializeToMap(fromAreaConfig));
                        LOG.info("===============toAreaConfig:{}===============", DynamicObjectUtil.serializeToMap(toAreaConfig));

                        boolean checkFlag = true;

                        switch (formId) {
                            case "epa_genareains_assign":

                                checkFlag = checkGenArea(msgList, copyToDynamicObject, copyToAssessFormDy, copyFromAssessFormDy, areaName, fromAreaConfig, toAreaConfig);
                                // This loaded source instance is what checkIndicatorAreaData
                                // inspects and what the indicator rows are copied from.
                                DynamicObject copyFromGenAreaObj = OBJ_GEN_AREAINS_ENTITY.loadSingle(fromArea.getLong("areains"));

                                if (checkFlag) {
                                    DynamicObjectCollection fromEntryEntity = copyFromGenAreaObj.getDynamicObjectCollection("entryentity");
                                    // 判断对象有指标数据才进行保存
                                    if (checkIndicatorAreaData(msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                                        haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                        // 源区域没有指标数据，跳过
                                        checkFlag = false;
                                    }
                                }

                                if (checkFlag) {
                                    DynamicObject copyToAreaObj = OBJ_GEN_AREAINS_ENTITY.loadSingle(copyToArea.getLong("areains"));
                                    DynamicObject copyFromAreaObj = OBJ_GEN_AREAINS_ENTITY.loadSingle(fromArea.getLong("areains"));
                                    // Area-level weight and score bounds are copied too, rescaled
                                    // to the target form's precision when it differs.
                                    copyToAreaObj.set("areaweight", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("areaweight")));
                                    copyToAreaObj.set("areascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("areascore")));
                                    copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("minareascore")));
                                    copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("maxareascore")));

                                    DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                                    DynamicObjectCollection fromEntryEntity = copyFromGenAreaObj.getDynamicObjectCollection("entryentity");
                                    // Existing indicator rows of the target area are dropped and
                                    // rebuilt from the source, so the target ends with exactly the
                                    // source's rows.
                                    toEntryEntity.clear();
                                    int index = 0;
                                    for (DynamicObject dynamicObject : fromEntryEntity) {
                                        DynamicObject addNew = toEntryEntity.addNew();
                                        // seq is renumbered from 0 in source iteration order.
                                        addNew.set("seq", index);
                                        index++;
                                        DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                        for (DynamicObject config : configEntryEntity) {
                                            // 设置指标信息
                                            setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                        }
                                        // Read after the config loop, so realweight takes whatever
                                        // value that loop stored in weight, rescaled or not.
                                        addNew.set("realweight", addNew.get("weight"));
                                        addNew.set("iseditable", dynamicObject.get("iseditable"));
                                        // With reverse points on, a NORMAL adjust type gives every
                                        // row the area config's lower and upper scores. Any other
                                        // type keeps each historical row's own bounds, rescaled.
                                        if (toAreaConfig.getBoolean("reversepoints")) {
                                            if (HRStringUtils.equals(toAreaConfig.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                                                addNew.set("minevalscore", toAreaConfig.getBigDecimal("lowerscore"));
                                                addNew.set("maxevalscore", toAreaConfig.getBigDecimal("upperscore"));
                                            } else {
                                                addNew.set("minevalscore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, dynamicObject.getBigDecimal("minevalscore")));
                                                addNew.set("maxevalscore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, dynamicObject.getBigDecimal("maxevalscore")));
                                            }
                                        }

                                    }

                                    OBJ_GEN_AREAINS_ENTITY.saveOne(copyToAreaObj);
                                    successObjSet.add(copyToDynamicObject.getLong("id"));
                                } else {
                                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                }
                                break;

                            case "epa_addsubareains_assign":
                                // An add/subtract area is copied only when the plus limit, minus
                                // limit, ispartin and iscrossscore settings are all equal.
                                // Otherwise the whole area is skipped.
                                if (!HRObjectUtils.equals(fromAreaConfig.get("pluslimit"), toAreaConfig.get("pluslimit"))
                                        || !HRObjectUtils.equals(fromAreaConfig.get("minuslimit"), toAreaConfig.get("minuslimit"))
                                        || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin"))
                                        || !HRObjectUtils.equals(fromAreaConfig.get("iscrossscore"), toAreaConfig.get("iscrossscore"))) {
                                    String msg = ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                                            copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName);
                                    msgList.add(msg);
                                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                    checkFlag = false;
                                }

                                if (checkFlag) {
                                    DynamicObject copyToAreaObj = OBJ_ADDSUB_AREAINS_ENTITY.loadSingle(copyToArea.getLong("areains"));
                                    DynamicObject copyFromAreaObj = OBJ_ADDSUB_AREAINS_ENTITY.loadSingle(fromArea.getLong("areains"));
                                    // Only the area score bounds are copied for this area type.
                                    // There is no weight or area score.
                                    copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("minareascore")));
                                    copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("maxareascore")));
                                    DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                                    DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                                    // 判断对象有指标数据才进行保存
                                    if (checkIndicatorAreaData(msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                                        haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                        // This break leaves the switch, not the area loop, so the
                                        // object's remaining areas are still processed.
                                        break;
                                    }
                                    toEntryEntity.clear();
                                    int index = 0;
                                    for (DynamicObject dynamicObject : fromEntryEntity) {
                                        DynamicObject addNew = toEntryEntity.addNew();
                                        addNew.set("seq", index);
                                        index++;
                                        DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                        for (DynamicObject config : configEntryEntity) {
                                            // 设置指标信息
                                            setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                        }
                                        addNew.set("iseditable", dynamicObject.get("iseditable"));
                                    }
                                    OBJ_ADDSUB_AREAINS_ENTITY.saveOne(copyToAreaObj);
                                    successObjSet.add(copyToDynamicObject.getLong("id"));
                                } else {
                                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                }
                                break;
                            // Attachment areas get no config comparison, no area-level values and
                            // no iseditable. Only the configured indicator fields are copied.
                            case "epa_attachareains_assign":
                                DynamicObject copyToAreaObj = OBJ_ATTACH_AREAINS_ENTITY.loadSingle(copyToArea.getLong("areains"));
                                DynamicObject copyFromAreaObj = OBJ_ATTACH_AREAINS_ENTITY.loadSingle(fromArea.getLong("areains"));
                                DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                                DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                                // 判断对象有指标数据才进行保存
                                if (checkIndicatorAreaData(msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                    break;
                                }
                                toEntryEntity.clear();
                                int index = 0;
                                for (DynamicObject dynamicObject : fromEntryEntity) {
                                    DynamicObject addNew = toEntryEntity.addNew();
                                    addNew.set("seq", index);
                                    index++;
                                    DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject config : configEntryEntity) {
                                        // 设置指标信息
                                        setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                    }
                                }
                                OBJ_ATTACH_AREAINS_ENTITY.saveOne(copyToAreaObj);
                                successObjSet.add(copyToDynamicObject.getLong("id"));
                                break;

                        }

                    }

                } else {
                    // Reached when the historical object for this perffile, or its area map, is
                    // missing.
                    String msg = ResManager.loadKDString("{0} {1}：当前制定对象不在所选历史考核活动中，无法复制历史指标。", "ActivityEvaluationObjectDomainService_18", "opmc-epa-business",
                            copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"));
                    msgList.add(msg);
                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                }

            } else {
                // Reached when the activity has no assessment form, or either the source or the
                // target form is absent.
                String msg = ResManager.loadKDString("{0} {1}：当前制定对象的评估表单配置为空。", "ActivityEvaluationObjectDomainService_17", "opmc-epa-business",
                        copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"));
                msgList.add(msg);
                haveFailObjSet.add(copyToDynamicObject.getLong("id"));
            }

        }
        // The set holds ids that succeeded in at least one area. They may also be in
        // haveFailObjSet.
        successObjList.addAll(successObjSet);
        // 清空对象分组
        deleteGroup(successObjList);
        List<Long> success = new ArrayList<>(16);
        List<Long> halfSuccess = new ArrayList<>(16);
        for (Long aLong : successObjList) {
            if (haveFailObjSet.contains(aLong)) {
                halfSuccess.add(aLong);
            } else {
                success.add(aLong);
            }
        }

        return new CopyHisIndicatorTaskVo(success, halfSuccess, msgList);
    }

    /**
     * desc :清空指标分组
     *
     * @param objIds : 评估对象 id集合
     */
    private void deleteGroup(List<Long> objIds) {
        // A null or empty list does nothing.
        if (objIds != null && !objIds.isEmpty()) {
            DynamicObject[] evalDynamicObject = this.loadDynamicObjectArray(objIds.toArray(new Long[0]));
            // Preset indicators are removed before indigroup is reset, and both changes are
            // persisted by the single save below.
            this.deletePreinstallIndicator(evalDynamicObject);
            for (DynamicObject dynamicObject : evalDynamicObject) {
                dynamicObject.set("indigroup", 0L);
            }
            this.saveEvaluationObject(evalDynamicObject);
        }
    }

    /**
     * 设置指标字段信息
     *
     * @param changeNumAccuracy    是否改变的精度
     * @param toActivityAssessFrom 评估表单
     * @param dynamicObject        历史评估对象
     * @param addNew               当前评估对象
     * @param config               字段配置信息
     */
    private void setIndicatorEntryField(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject dynamicObject, DynamicObject addNew, DynamicObject config) {
        // Copies one configured field from the historical row to the new row.
        String number = config.getString("areafield.number");
        String proptype = config.getString("areafield.proptype");
        // Fields the target row type does not define are skipped silently, so config entries for
        // other row layouts are harmless.
        if (!addNew.getDynamicObjectType().getProperties().containsKey(number)) {
            return;
        }
        // Decimal fields are rescaled only when the forms' precision differs. All other fields,
        // and decimals at unchanged precision, are copied as stored.
        if (FieldTypeEnum.Decimal.getValue().equals(proptype) && changeNumAccuracy) {
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");
            BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
            // numaccuracy must parse as an int. Example: 12.300 at accuracy 2 gives 12.30,
            // stripped to 12.3 and stored as "12.3". toPlainString keeps 80 as "80" rather than
            // "8E+1".
            String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
            addNew.set(number, score);
        } else {
            addNew.set(number, dynamicObject.get(number));
        }
    }

    /**
     * A null value is returned unchanged. Example: 80.00 at accuracy 1 becomes 80.0, then
     * stripTrailingZeros gives 8E+1, a BigDecimal with scale -1 but the same value.
     */
    private BigDecimal getChangeNum(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, BigDecimal data) {
        // 精度改变时按目标评估表单的精度和舍入方式重新设置小数位，否则原样返回
        if (changeNumAccuracy && data != null) {
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");
            return data.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros();
        }
        return data;
    }

    /**
     * desc : 检测源区域有无指标，无则记录错误信息并跳过不复制
     *
     * @param msgList               未成功复制的错误信息集合
     * @param copyToDynamicObject   制定评估对象
     * @param areaName              区域名称
     * @param fromEntryEntity       源指标集合
     * @return 源区域无指标时返回true
     */
    private boolean checkIndicatorAreaData(List<String> msgList, DynamicObject copyToDynamicObject, String areaName, DynamicObjectCollection fromEntryEntity) {
        // 判空
        if (fromEntryEntity == null || fromEntryEntity.isEmpty()) {
                String msg = ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域“{2}”不存在指标，无法复制。", "ActivityEvaluationObjectDomainService_48", "opmc-epa-business",
                        copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName);
                msgList.add(msg);
                return true;
        }
        return false;
    }

    /**
     * 检查区域的维护
     */
    private boolean checkGenArea(List<String> msgList, DynamicObject copyToDynamicObject,
        DynamicObject toActivityAssessFrom, DynamicObject fromActivityAssessFrom, String areaName,
        DynamicObject fromAreaConfig, DynamicObject toAreaConfig) {
        boolean checkFlag = true;
        String scoreCalcWayStr = toActivityAssessFrom.getString("scorecalcway");
        String fromScoreCalcWayStr = fromActivityAssessFrom.getString("scorecalcway");
        // A differing calculation way fails the check but does not stop the field checks below, so
        // one area can add this message and one more.
        if (!HRStringUtils.equals(scoreCalcWayStr, fromScoreCalcWayStr)) {
            checkFlag = false;
            String msg =
                ResManager.loadKDString("{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                    "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                    new Object[] {copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"), areaName});
            msgList.add(msg);
        }
        // The current form's calculation way picks the rule set. A way other than SUM or WEIGHT
        // gets only the check above.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        // 以新方案做基准，
        if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
            if (!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval"))
                || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin"))
                || !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol"))
                || !HRObjectUtils.equals(fromAreaConfig.get("areascore"), toAreaConfig.get("areascore"))
                || !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))) {
                checkFlag = false;
                String msg = ResManager.loadKDString(
                    "{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                    "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                    new Object[] {copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"), areaName});
                msgList.add(msg);
            }

            // Runs only when every earlier check passed and the historical area has reverse points
            // on. It then also requires the same adjust type and upper and lower scores.
            if (checkFlag && fromAreaConfig.getBoolean("reversepoints")) {
                if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))) {
                    checkFlag = false;
                    String msg = ResManager.loadKDString(
                        "{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                        "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                        new Object[] {copyToDynamicObject.getString("person.name"),
                            copyToDynamicObject.getString("person.number"), areaName});
                    msgList.add(msg);
                }
            }
        } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
            if (!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval"))
                || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin"))
                || !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol"))
                || !HRObjectUtils.equals(fromAreaConfig.get("weight"), toAreaConfig.get("weight"))
                || !HRObjectUtils.equals(fromAreaConfig.get("scoresystem.id"), toAreaConfig.get("scoresystem.id"))
                || !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))) {
                checkFlag = false;
                String msg = ResManager.loadKDString(
                    "{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                    "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                    new Object[] {copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"), areaName});
                msgList.add(msg);
            }

            if (checkFlag && fromAreaConfig.getBoolean("reversepoints")) {
                if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore"))
                    || !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))) {
                    checkFlag = false;
                    String msg = ResManager.loadKDString(
                        "{0} {1}：当前制定对象评估表单区域“{2}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。",
                        "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                        new Object[] {copyToDynamicObject.getString("person.name"),
                            copyToDynamicObject.getString("person.number"), areaName});
                    msgList.add(msg);
                }
            }

        }
        return checkFlag;
    }

    /**
     * Starts the indicator formulation workflow for each evaluation object that passes validation.
     * Per-object failure reasons are returned in the result map keyed by object id.
     */
    public ResponseResult startFormulateFlow(List<Long> evalObjectIds, int nodeIndex) {
        // 检查参数
        if (ObjectUtils.isEmpty(evalObjectIds)) {
            return ResponseResult.fail(200,
                ResManager.loadKDString("要启动的评估对象ID[evalObjectIds]为必填项",
                    "ActivityEvaluationObjectDomainService_65", "opmc-epa-business", new Object[0]));
        }
        DynamicObject[] evalObjs = this.queryEvaluationObjectById(evalObjectIds);
        // The first object's activity decides the execute scheme and handler setting mode for the
        // whole batch. The query result must not be empty.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        DynamicObject executeScheme =
            EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        String settingMode =
            FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1");
        Map<Long, String> resultMap = new HashMap<>(16);
        Tuple<List<DynamicObject>, String> checkResult = this.validateBeforeStart(evalObjs, resultMap);
        List<DynamicObject> evalObjPassList = checkResult.item1;
        // If validation rejects every object, nothing is started and the reasons collected so far
        // are returned.
        if (ObjectUtils.isEmpty(evalObjPassList)) {
            return ResponseResult.fail(200, resultMap);
        }
        // The status is set for the ids that passed validation, and
        // set back to "10" after the loop.
        List<Long> passIds = evalObjPassList.stream().map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        this.updateEvalObjStartStatus(passIds, "20");
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // One batch number is shared by all starts so their messages can be merged and sent once
        // at the end.
        String batchNo = BATCH_FLOW_TASK_SERVICE.requireBatchNoByBatchTask(TaskTypeEnum.INDICATOR_START);
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        for (int i = 0; i < evalObjPassList.size(); i++) {
            DynamicObject evalObj = evalObjPassList.get(i);
            FlowRuResultBo flowRuResultBo = this.startProcess(evalObj, settingMode, batchNo);
            // A null result counts as a failed start. The object is neither updated nor given an
            // activity record.
            if (flowRuResultBo == null) {
                String personDesc = evalObj.getString("person.name") + " " + evalObj.getString("person.number") + ": ";
                String reason = ResManager.loadKDString("{0}调用启动指标制定工作流接口失败，请联系IT管理员。",
                    "ActivityEvaluationObjectDomainService_24", "opmc-epa-business", new Object[] {personDesc});
                long evalObjId = evalObj.getLong("id");
                resultMap.put(evalObjId, reason);
            } else {
                this.updateEvalObj(nodeIndex, date, userId, evalObj);
                activityRecordList.add(this.getActivityRecord(nodeIndex, evalObj, date, userId));
            }
        }
        // The whole queried array is saved in one call, which persists the objects updated in the
        // loop.
        this.saveEvaluationObject(evalObjs);
        this.updateEvalObjStartStatus(passIds, "10");
        // Records are saved and the merged message is sent only when at least one workflow
        // started.
        if (!ObjectUtils.isEmpty(activityRecordList)) {
            ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
            SendMessageDTO sendMessageDTO =
                new SendMessageDTO(batchNo, new FlowMsgMergeEnumBO(FlowRuMsgMergeEnum.START_FORMULATE_SIN,
                    FlowRuMsgMergeEnum.START_FORMULATE_MUL));
            FLOW_HANDLER_BATCH_DOMAIN_SERVICE.sendMessageMerge(Collections.singletonList(sendMessageDTO));
        }
        // Success is returned even when some starts failed. Those failures are in the map.
        return ResponseResult.success(resultMap);
    }

    /**
     * Runs the start checks for each object and records at most one reason per object id in
     * resultMap; objects with no reason go to the returned pass list. The first check that fails
     * wins, so reordering the checks changes which message a user sees.
     */
    private Tuple<List<DynamicObject>,String> validateBeforeStart(DynamicObject[] evalObjs,Map<Long, String> resultMap){
        // 校验流程
        // 1、待制定的状态
        // 2、未启动流程
        // 3、已配置指标制定流程
        // 4、人员、年度、周期相同的区域权重总和=100%
        // 5、在校验4的基础上，是否存在启动制定后才选择是否制定节点
        // 6、如果是公式评分，区域分值和=活动基准最高分值，否则不发起流程；如果是灵活评分，区域总分值≤活动评分最高分值
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        DynamicObject assessform = executeScheme.getDynamicObject("assessform");
        String assFormat = assessform.getString("scorecalcway");
        String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1");

        DynamicObject scoreSystemDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryScoreSystemByActId(activityDy.getLong("id"));
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

        BigDecimal limitMaxScore = getBigLimitMaxSore(activityDy,maxScoreOfSystem);

        Map<Long, DynamicObject> areaInstanceMap= EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        // Weighting mode sums the "weight" field and every other mode sums "indctrscore".
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        Map<Long, BigDecimal> normalAreaSumMap = EVALUATION_OBJECT_APPLICATION_SERVICE.getNormalAreaSumMap(evalObjs, areaInstanceMap,target);
        Map<Long, Long> areaSumScoreMap = EVALUATION_OBJECT_APPLICATION_SERVICE.getNormalAreaSumGtMap(evalObjs, areaInstanceMap,assFormat);
        // Weighting mode compares area totals against 100 and score mode against the system
        // maximum. The forced-control check below uses limitMaxScore instead, so the two bounds
        // differ when exceeding the upper limit is allowed.
        BigDecimal compareVal = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100) : maxScoreOfSystem;
        Map<Long, BigDecimal> areaScoreNotEqMap = EVALUATION_OBJECT_APPLICATION_SERVICE.getAreaScoreNotEqMap(evalObjs, compareVal, areaInstanceMap,assFormat);
        Map<Long, Boolean> checkForcedControlZeroMap = EVALUATION_OBJECT_APPLICATION_SERVICE.checkForcedControlZeroMap(evalObjs, HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "areaweight" : "areascore",HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100) : limitMaxScore);
        // 启动前校验流程处理人
        List<Long> flowIds = Arrays.stream(evalObjs).map(evalObject -> evalObject.getLong("formulateflowins.id")).collect(Collectors.toList());
        // Handler verification runs once for the whole batch before the loop. Ids of objects whose
        // flow instance is still 0 are included and are rejected later in the loop.
        FlowCommonResultBo flowCommonResultBo = FLOW_RU_PROC_DOMAIN_SERVICE.verifyHandlerBeforeStartProcess(flowIds);
        // 不满足条件的评估对象记录原因，满足条件的放入通过列表
        List<DynamicObject> evalObjPassList = new ArrayList<>(10);
        for(int i = 0;i < evalObjs.length;i++){
            DynamicObject evalObj = evalObjs[i];
            // 校验结果以制定对象id为键
            long evalObjId = evalObj.getLong("id");
            String personDesc = evalObj.getString("person.name") + " " + evalObj.getString("person.number") + ": ";
            // 待制定的状态
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"),AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}制定对象当前活动状态已不在“待制定”，不能启动制定流程",
                        "ActivityEvaluationObjectDomainService_25",
                        "opmc-epa-business",
                        personDesc);
                resultMap.put(evalObjId, reason);
                continue;
            }
            //流程预实例化完成
            if (evalObj.getLong("formulateflowins.id") == 0) {
                String reason = ResManager.loadKDString("{0}正在预实例化指标制定流程，请稍后。",
                        "ActivityEvaluationObjectDomainService_49",
                        "opmc-epa-business",
                        personDesc);
                resultMap.put(evalObjId, reason);
                continue;
            }
            //未启动
            String startStatus = evalObj.getString("startstatus");
            if (HRStringUtils.equals(startStatus,"20")) {
                // 已启动或者已完成
                String reason = ResManager.loadKDString("{0}制定对象的指标制定任务已启动或已完成。",
                        "ActivityEvaluationObjectDomainService_27",
                        "opmc-epa-business",
                        personDesc);
                resultMap.put(evalObjId, reason);
                continue;
            }

            // 已配置指标制定流程
            if(ObjectUtils.isEmpty(evalObj.getDynamicObject("formulateflow"))){
                String reason = ResManager.loadKDString("{0}未配置流程。",
                        "ActivityEvaluationObjectDomainService_28",
                        "opmc-epa-business",
                        personDesc);
                resultMap.put(evalObjId, reason);
                continue;
            }
            // 校验角色处理人
            if(HRStringUtils.equals(settingMode,"20")){
                List<Map<Long, String>> roleCheckList = flowCommonResultBo.getMsgMap().get(evalObjId);
                // An object fails only when the batch code is "-1" and it has its own entry. Only
                // the values of the first map in that entry end up in the reason.
                if(HRStringUtils.equals(flowCommonResultBo.getCode(),"-1") && !ObjectUtils.isEmpty(roleCheckList)){
                    String reason = personDesc + roleCheckList.get(0).values().toString();
                    resultMap.put(evalObjId, reason);
                    continue;
                }
            }
            // 指标制定流程的首节点是否为制定节点
            boolean hasFormulateNode = hasFormulateNode(executeScheme, evalObj);
            // 4.人员、年度、周期相同的区域权重总和=100%
            if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())){
                // An object with no area sum counts as 0. It passes the over-100 check and then
                // fails only if the flow has no formulate node.
                BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0) :normalAreaSumMap.get(evalObjId);
                // The Boolean is checked for null before it is unboxed. Objects with no entry skip
                // the forced-control check.
                if(checkForcedControlZeroMap.get(evalObjId)!=null&&checkForcedControlZeroMap.get(evalObjId)){
                    String reason = ResManager.loadKDString("{0}区域合计权重需=100%。",
                            "ActivityEvaluationObjectDomainService_30",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                } else if(sumWeightScore.compareTo(new BigDecimal(100)) > 0){
                    String reason = ResManager.loadKDString("{0}区域合计权重需=100%。",
                            "ActivityEvaluationObjectDomainService_30",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                } else if(!hasFormulateNode && sumWeightScore.compareTo(new BigDecimal(100)) < 0){
                    // 5.在校验4的基础上，是否存在启动制定后才选择是否制定节点
                    String reason = ResManager.loadKDString("{0}已制定指标权重未达到100%，但所选择指标制定流程未有“制定”节点。",
                            "ActivityEvaluationObjectDomainService_31",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                } else if(!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))){
                    String reason = ResManager.loadKDString("{0}指标合计权重需≤区域权重。",
                            "ActivityEvaluationObjectDomainService_32",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                } else if(!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))){
                    String reason = ResManager.loadKDString("{0}区域权重全部大于0时，区域合计权重需=100%。",
                            "ActivityEvaluationObjectDomainService_33",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                }else{
                    evalObjPassList.add(evalObj);
                }
            } else {
                BigDecimal sumIndctrScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0) :normalAreaSumMap.get(evalObjId);
                if(checkForcedControlZeroMap.get(evalObjId)!=null&&checkForcedControlZeroMap.get(evalObjId)){
                    String reason = ResManager.loadKDString("{0}区域合计分值需=基准最高分。",
                            "ActivityEvaluationObjectDomainService_1",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                } else if(sumIndctrScore.compareTo(limitMaxScore) > 0){
                    String reason = ResManager.loadKDString("{0}指标合计分值需≤区域分值。",
                            "ActivityEvaluationObjectDomainService_34",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                } else if(!hasFormulateNode && sumIndctrScore.compareTo(maxScoreOfSystem) < 0){
                    // 5.在校验4的基础上，是否存在启动制定后才选择是否制定节点
                    String reason = ResManager.loadKDString("{0}已制定指标分值累计未=基准最高分，但所选择指标制定流程未有“制定”节点。",
                            "ActivityEvaluationObjectDomainService_35",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                } else if(!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))){
                    String reason = ResManager.loadKDString("{0}指标合计分值需=区域分值。",
                            "ActivityEvaluationObjectDomainService_36",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                } else if(!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))){
                    String reason = ResManager.loadKDString("{0}区域合计分值需=基准最高分。",
                            "ActivityEvaluationObjectDomainService_1",
                            "opmc-epa-business",
                            personDesc);
                    resultMap.put(evalObjId, reason);
                }else{
                    evalObjPassList.add(evalObj);
                }
            }
        }
        // The string part of the result is always empty; callers get per-object reasons from
        // resultMap.
        return  Tuple.create(evalObjPassList,"");
    }

    /**
     * 更新制定对象的启动状态
     * @param evalObjectIds 制定对象的ID
     * @param status 启动状态
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status){
        // 查询制定对象
        DynamicObject[] startingObj = queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> evalObj.set("startstatus", status));
        // 更新实例
        saveEvaluationObject(startingObj);
    }

    /**
     * 校验指标流程中是否有配置指标制定节点
     * @param executeScheme 考核方案实例对象
     * @param evalObj 指标制定对象对象
     * @return 流程首节点为指标制定节点时返回true
     */
    private boolean hasFormulateNode(DynamicObject executeScheme, DynamicObject evalObj) {
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        long flowVid = evalObj.getLong("formulateflow.id");
        flowIdMap.put(flowVid, executeScheme.getLong("perfworkflow.id"));
        List<WorkflowBo> workflowBoList = FLOW_DEF_PROC_DOMAIN_SERVICE.getWorkflowDefByID(flowIdMap);
        // If there is no definition or no node, the result is false, which makes the under-total
        // checks reject the object.
        if (ObjectUtils.isEmpty(workflowBoList))
            return false;
        List<FlowDefNodeBo> flowdefNodeBoList = workflowBoList.get(0).getFlowdefNodeBoList();
        if (ObjectUtils.isEmpty(flowdefNodeBoList)) {
            return false;
        }
        // Only the first node of the first returned definition is inspected. A formulate node
        // later in the flow does not count.
        DynamicObject flowdefNodeDyn = flowdefNodeBoList.get(0).getFlowdefNodeDyn();
        return flowdefNodeDyn.getLong("nodetype.id") == NodeTypeConstants.INDICATOR_FORMULATE;
    }

    /**
     * 获取分值最高分
     * @param activityDy 活动
     * @param maxScoreOfSystem 指标基准最高分
     * @return 允许超出上限时为考核表单的最高分，否则为基准最高分
     */
    private BigDecimal getBigLimitMaxSore(DynamicObject activityDy,BigDecimal maxScoreOfSystem) {
        DynamicObject schemeDy = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        DynamicObject assessFormDy = schemeDy.getDynamicObject("assessform");
        boolean flag = assessFormDy.getBoolean("allowexceedupper");
        if (flag) {
            return assessFormDy.getBigDecimal("limitmaxscore");
        }
        return maxScoreOfSystem;
    }

	/**
     * 封装评估对象的流程交互Bo
     * @param evaluationObj 评估对象
     * @param settingMode 流程获取信息角色方式
     * @param batchNo 批次号
     * @return 交互Bo
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String settingMode,String batchNo) {
        long flowVid = evaluationObj.getLong("formulateflow.id");
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");

        return FlowRuProcBo.builder()
                .flowVid(flowVid)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingMode)
                .workflowType("1")
                .batchNo(batchNo).build();
    }

    /**
     * 将制定对象更新为指标制定中状态
     * @param nodeIndex     流程节点索引
     * @param date          当前时间
     * @param userId        当前操作人
     * @param evaluationObj 制定对象
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
    }

    /**
     * 设置制定对象所属指标分组
     *
     * @param indicatorGroupId 指标分组ID
     * @param evalObjectIdList 制定对象ID列表
     */
    public void setFormulateGroup(Long indicatorGroupId, List<Long> evalObjectIdList) {
        DynamicObject indiGroup = INDICATOR_GROUP_ENTITY_SERVICE.queryOne(indicatorGroupId);
        DynamicObject[] evalObjArr = queryEvaluationObjectById(evalObjectIdList);
        initEvalObjAssessTableFromIndicatorGroup(indiGroup, evalObjArr);
    }

    /**
     * Returns null without calling the flow service when any required field is 0 or empty, so
     * callers must handle a null result.
     */
    private FlowRuResultBo startProcess(DynamicObject evaluationObj, String settingMode,String batchNo) {
        LOG.info(" ----------【启动指标制定流程】开始执行----------");
        FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evaluationObj, settingMode,batchNo);
        if (flowRuProcBo.getActEvalObjId() == 0 || flowRuProcBo.getActivityId() == 0
                || flowRuProcBo.getAdminOrgId() == 0 || flowRuProcBo.getFlowVid() == 0
                || flowRuProcBo.getPerfOrgId() == 0 || HRStringUtils.isEmpty(flowRuProcBo.getAssessPeriod())
                || flowRuProcBo.getAssessYear() == 0 || ObjectUtils.isEmpty(flowRuProcBo.getPerson())) {
            LOG.error("启动指标制定流程时数据有误，无法启动流程，FlowRuProcBo:[{}]", flowRuProcBo.toString());
            return null;
        }
        return FLOW_RU_PROC_DOMAIN_SERVICE.startProcess(flowRuProcBo);
    }

    /**
     * 将绩效档案带到评估对象中
     *
     * @param perfileIds 绩效档案ID列表
     * @param assessActivityPkId 考核活动ID
     */
    public void saveEvaluationObject(List<Long> perfileIds, Long assessActivityPkId) {
        // 查询考核活动
        DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(assessActivityPkId);

        // 查询绩效档案
        String selectors = "person,empposrel,employee,affiliateadminorg,startdate,enddate,pmdorg";
        DynamicObject[] assessObjectJoinInCol = PERF_FILE_APPLICATION_SERVICE.getPerffileListByIds(selectors, perfileIds);
        DynamicObjectCollection assessObjectJoinInList = new DynamicObjectCollection();
        Arrays.stream(assessObjectJoinInCol).forEach(data -> assessObjectJoinInList.add(data));

        // 保存考核对象与评估对象
        saveAssessObjectAndEvaluationObject(activityDynObj, assessObjectJoinInList);
    }

	private void saveAssessObjectAndEvaluationObject(DynamicObject curActivityDynObj,
			DynamicObjectCollection assessObjectJoinInList) {
		long schemeId = curActivityDynObj.getLong("scheme.id");
		long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");

		DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId,
				executeSchemeAssessScopeId);
		// 添加考核对象
		DynamicObject[] assessObjectArr = ASSESS_OBJECT_APPLICATION_SERVICE.saveAssessObject(
				schemeId, assessObjectEntryEntity, curActivityDynObj);
		// 添加评估对象
		addEvaluationObjects(assessObjectArr, curActivityDynObj);
	}

	private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList,
			long schemeId, long executeSchemeAssessScopeId) {
		// An empty join-in object is built only to get an assessobjectentryentity collection of
		// the right type to add rows to.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
		DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
		// 获取评估组
		DynamicObject[] assessGroupArr = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessGroupArr(schemeId,
				executeSchemeAssessScopeId);

		DynamicObject assessGroup = null;
		// 获取默认评估组，不存在获取第一个评估组
		for (DynamicObject tempAssessGroup : assessGroupArr) {
			if (tempAssessGroup.getBoolean("isdefault")) {
				assessGroup = tempAssessGroup;
				break;
			}
		}
		if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0) {
			assessGroup = assessGroupArr[0];
		}
		DynamicObjectCollection assessObjectEntryEntity = emptyJonInDynObj
				.getDynamicObjectCollection("assessobjectentryentity");
		for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
			DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
			assessObjectDynObj.set("perffile", perfFileDynObj);
			// With no group found, group and scope are set to 0.
			assessObjectDynObj.set("group", assessGroup == null ? 0L : assessGroup.getLong("id"));
			assessObjectDynObj.set("assessscope", assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
			assessObjectDynObj.set("person", perfFileDynObj.getDynamicObject("person"));
			assessObjectDynObj.set("empposorgrel", perfFileDynObj.getDynamicObject("empposrel"));
			assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
		}
		return assessObjectEntryEntity;
	}

	/**
	 * 获取所有已统一派发任务的评估对象
	 */
	public DynamicObject[] getUnifiedDistEvalObj() {
		//已派发的评估对象ID
		List<Long> evalObjectIds = ACTIVITY_RECORD_ENTITY.queryUnifiedDistEvalObj();

		//根据ID查询评估对象
		return queryEvaluationObjectById(evalObjectIds);
	}

	/**
	 * 复制指标（其他评估活动已派发过指标）到已加入的目标评估对象
	 * @param sourceActivityId 源活动id
	 * @param targetActivityId 目标活动id
	 */
	public ResponseResult copyIndicatorToEvalObj(Long sourceActivityId, Long targetActivityId) {
		//源活动下的所有评估对象
		DynamicObject[] sourceObjArr = queryEvaluationObjectByActivityId(sourceActivityId);
		// Failures are returned with code 200 rather than thrown, so callers must check the
		// result.
		if(ObjectUtils.isEmpty(sourceObjArr)) {
			return  ResponseResult.fail(200, ResManager.loadKDString("[源考核活动]下不存在评估对象", "ActivityEvaluationObjectDomainService_66", "opmc-epa-business", new Object[]{}));
		}

		//目标活动下的所有评估对象
		DynamicObject[] targetObjArr = queryEvaluationObjectByActivityId(targetActivityId);
		if(ObjectUtils.isEmpty(targetObjArr)) {
			return  ResponseResult.fail(200, ResManager.loadKDString("[目标考核活动]下不存在评估对象", "ActivityEvaluationObjectDomainService_67", "opmc-epa-business", new Object[]{}));
		}

		// 目标活动下 考核状态为未开始的评估对象
		List<DynamicObject> targetObjList = Arrays.stream(targetObjArr)
				.filter(obj -> obj.getString("assessstaus").equals(AssessStausEnum.JOINED.getStatus()))
				.collect(Collectors.toList());
		if(ObjectUtils.isEmpty(targetObjList)) {
			return ResponseResult.fail(200, ResManager.loadKDString("[目标考核活动]下不存在[考核状态]为[未开始]的评估对象", "ActivityEvaluationObjectDomainService_68", "opmc-epa-business", new Object[]{}));
		}

		copyIndicatorToEvalObj(sourceObjArr, targetObjList.toArray(new DynamicObject[0]));

		return ResponseResult.success("copyIndicatorToEvalObj success!!!");
	}

	/**
	 * 查询活动下的所有评估对象
	 * @param activityId 活动id
	 * @return 评估对象数组
	 */
	public DynamicObject[] queryEvaluationObjectByActivityId(Long activityId) {
		String selectFields = "assessstaus, indigroup, assweight, assscore, perffile,"
				+ "evalflow,"
				+ "evalflow.boid,"
				+ "person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear,"
				+ "sop, lop, sopsource,"
				+ "fsop,flop, fsopsource, cfsop, cflop, cfsopsource,"
				+ "assessperiod, empposrel, assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, activity.activitystatus, activity.perfworkflow,activity.period,activity.year,"
				+ "evalflowins,formulateflowins,"
				+ "evalflowentry.evalflowdef, evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.id,"
				+ "areaentry.areareg, areaentry.areains, areaentry.areaconf,"
				+ "startstatus,"
				+ "isincalc";
		// The area entry fields and perffile.number are needed by the indicator copy, which
		// matches on that number and walks area entries.
		return ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectActivityId(selectFields, activityId);
	}

	/**
	 * 复制指标到目标评估对象
	 * @param sourceObjDys 源评估对象
	 * @param targetObjDys 目标评估对象
	 */
	public void copyIndicatorToEvalObj(DynamicObject[] sourceObjDys, DynamicObject[] targetObjDys) {
		// Holds copied area instances from all targets, grouped by area register id, so they are
		// saved in one call.
		Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);

		for(DynamicObject targetObjDy : targetObjDys) {
			String targetPerfNum = targetObjDy.getString("perffile.number");

			// Source and target are matched by performance file number. The first matching source
			// wins, and a target with no match keeps its values.
			for (DynamicObject sourceObjDy : sourceObjDys) {
				String sourcePerfNum = sourceObjDy.getString("perffile.number");
				if(!HRStringUtils.equals(targetPerfNum, sourcePerfNum)) {
					continue;
				}

				targetObjDy.set("modifier", RequestContext.get().getCurrUserId());
				targetObjDy.set("modifytime", new Date());
				targetObjDy.set("assweight", sourceObjDy.get("assweight"));
				targetObjDy.set("assscore", sourceObjDy.get("assscore"));
				//复制源评估对象的区域实例,并将areaains,areaactevalobj id更新为对应的目标值
				Map<Long, List<DynamicObject>> areaInstanceColl = copyAreaInstanceToEvalObj(sourceObjDy, targetObjDy);
				putAreaInstance(allAreaInstanceColl, areaInstanceColl);
				break;
			}
		}

		// All passed targets are saved, including those that found no source, together with the
		// area instances gathered for every target.
		saveEvalObject(targetObjDys, allAreaInstanceColl);
	}

	/**
	 * 复制实例数据
	 * @param sourceObjDy 源评估对象
	 * @param targetObjDy 目标评估对象
	 * @return 将评估对象id, 实例数据id更新为目标数据后的实例数据.
	 */
	public Map<Long, List<DynamicObject>> copyAreaInstanceToEvalObj(DynamicObject sourceObjDy, DynamicObject targetObjDy) {
		Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
		DynamicObjectCollection sourceObjAreaEntry = sourceObjDy.getDynamicObjectCollection("areaentry");
		DynamicObjectCollection targetObjAreaEntry = targetObjDy.getDynamicObjectCollection("areaentry");

		// Custom-area rows are left out on both sides, so they are never copied.
		List<DynamicObject> sourceObjAreaList = sourceObjAreaEntry.stream()
				.filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.getLong("areareg.id")))
				.collect(Collectors.toList());
		List<DynamicObject> targetObjAreaList = targetObjAreaEntry.stream()
				.filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.get("areareg.id")))
				.collect(Collectors.toList());

		//任意一方不存在子表区域实例分录,或者长度不一致则返回空结果
		if(ObjectUtils.isEmpty(sourceObjAreaList) || ObjectUtils.isEmpty(targetObjAreaList)
				|| sourceObjAreaList.size() != targetObjAreaList.size()) {
			return new HashMap<>(16);
		}

		//sourceActivity key:areaConf, value:areaInstId
		Map<Long, Long> sourceAreaMap = sourceObjAreaList.stream().collect(Collectors.toMap(area-> area.getLong("areaconf"), area-> area.getLong("areains")));

		List<Long> sourceAreaConfIds = sourceObjAreaList.stream().map(area-> area.getLong("areaconf")).collect(Collectors.toList());
		List<Long> targetAreaConfIds = targetObjAreaList.stream().map(area-> area.getLong("areaconf")).collect(Collectors.toList());

		List<DynamicObject> sourceAreaConfEntry = queryAssFormConfEntryByConfIds(sourceAreaConfIds);
		List<DynamicObject> targetAreaConfEntry = queryAssFormConfEntryByConfIds(targetAreaConfIds);

		//对应关系 settings：sourceAreaConfEntry.source = targetAreaConfEntry.source
		// key:sourceId, value:areaConf
		Map<Long, Long> sourceSourceConfMap = sourceAreaConfEntry.stream().collect(Collectors.toMap(conf -> conf.getLong("source"), conf-> conf.getLong("areaconf"), (oldVal, newVal)->oldVal));
		// key:activity.areaconf, value:sourceId
		Map<Long, Long> targetSourceConfMap = targetAreaConfEntry.stream().collect(Collectors.toMap(conf -> conf.getLong("areaconf"), conf-> conf.getLong("source"), (oldVal, newVal)->oldVal));

		//key:areaReg, value:areaInstanceList
		for (DynamicObject targetObjArea : targetObjAreaList) {
			// 区域
			long areaRegId = targetObjArea.getLong("areareg.id");
			// 区域实例
			long targetAreaInstId = targetObjArea.getLong("areains");
			// 区域配置
			long areaConfId = targetObjArea.getLong("areaconf");

			// Three lookups link a target area to its source instance: target areaconf to source,
			// source to source areaconf, and source areaconf to source area instance. For example,
			// target conf 501 maps to source 9, source 9 maps to source conf 301, and 301 maps to
			// instance 7001. A missing link at any step makes sourceAreaInstId null.
			Long sourceId = targetSourceConfMap.get(areaConfId);
			Long sourceAreaConfId = sourceSourceConfMap.get(sourceId);
			Long sourceAreaInstId = sourceAreaMap.get(sourceAreaConfId);
			if (sourceAreaInstId == null) {
				continue;
			}

			//更新目标实例的数据
			DynamicObject areaInstance = copyAreaInstance(targetObjDy.getDynamicObject("activity"), areaRegId, sourceAreaInstId, targetAreaInstId);
			// Areas for which no instance could be copied are skipped and not saved.
			if(areaInstance == null) {
				continue;
			}

			// These fields move the copied instance to the target object, activity, year, period
			// and performance org.
			areaInstance.set("areaactevalobj", targetObjDy.getLong("id"));
			areaInstance.set("areaassessyear", targetObjDy.getInt("assessyear"));
			areaInstance.set("areaassessperiod", targetObjDy.getString("assessperiod"));
			areaInstance.set("areaactivity", targetObjDy.getLong("activity.id"));
			areaInstance.set("areaperforg", targetObjDy.getLong("perforg.id"));

			List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
			if(ObjectUtils.isEmpty(areaInstanceDys)) {
				areaInstanceDys = new ArrayList<>(10);
				areaInstanceColl.put(areaRegId, areaInstanceDys);
			}
			areaInstanceDys.add(areaInstance);
		}

		return areaInstanceColl;
	}

	/**
	 * 根据区域配置ID查询考核表单的区域配置分录
	 * @param confIdList 区域配置ID
	 */
	public List<DynamicObject> queryAssFormConfEntryByConfIds(List<Long> confIdList) {
		QFilter filter = new QFilter("areaconfentry.areaconf", "in", confIdList);

		DynamicObject[] assFormfDys = ASSESS_FORM_ENTITY.query("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, areaconfentry.source", new QFilter[]{filter});

		// This returns every area config entry of each matched form, not only the entries whose
		// areaconf is in the list. The lookup maps built from it can therefore hold extra entries.
		return Arrays.stream(assFormfDys).flatMap(assFormDy-> assFormDy.getDynamicObjectCollection("areaconfentry").stream()).collect(Collectors.toList());
	}

	/**
	 * 统一派发评估对象任务
	 * @param evalObjectIds 评估对象ID
	 * @param nodeIndex 节点序号
	 * @return 派发结果
	 */
	public ResponseResult unifiedDistTask(List<Long> evalObjectIds, int nodeIndex) {
		// An empty id list fails before any query.
		if (ObjectUtils.isEmpty(evalObjectIds)) {
			return ResponseResult.fail(200, ResManager.loadKDString("要统一派发的评估对象ID[evalObjectIds]为必填项", "ActivityEvaluationObjectDomainService_69", "opmc-epa-business", new Object[]{}));
		}

		DynamicObject[] evalObjs = queryEvaluationObjectById(evalObjectIds);
		int allSize = evalObjs.length;

		Map<Long, String> resultMap = new HashMap<>(16);
		// Activity, scheme and workflow settings are read from the first returned object only, so
		// every given id is treated as belonging to that one activity.
		DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
		DynamicObject schemeDy = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(activityDy.getLong("scheme.id"));
		String settingMode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(activityDy.getLong("perfworkflow.id"),
				"4");
		DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDy);
		Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
		Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

		List<String> failMessage = new ArrayList<>(16);

		// 开始前所有校验
		Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart( evalObjs, failMessage, resultMap);
		List<DynamicObject> evalObjPassList = checkResult.item1;
		// When nothing passes, the response carries the map given to validation instead of a
		// message.
		if (ObjectUtils.isEmpty(evalObjPassList)) {
			return ResponseResult.fail(200, resultMap);
		}
		// 更新开始状态
		List<Long> passIds = evalObjPassList.stream().map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
		updateEvalObjStartStatus(passIds, "20");

		Date date = new Date();
		long userId = UserServiceHelper.getCurrentUserId();
		List<DynamicObject> activityRecordList = new ArrayList<>(10);
		List<DynamicObject> objectList = new ArrayList<>(10);
		List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
		for (int i = 0; i < evalObjPassList.size(); i++) {
			DynamicObject evalObj = evalObjPassList.get(i);
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, schemeDy, settingMode, evaluatorWorkFlowId);
			evalFlowRuProcBoList.add(flowRuProcBo);
			updateEvalObj(nodeIndex, date, userId, evalObj);
			activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));
			objectList.add(evalObj);
		}
		if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {
			// These are the objects' evalflowins ids, not evaluation object ids. Their running
			// processes are deleted before new instances are pre-created.
			List<Long> evalObjectIdList = evalObjPassList.stream().map(object -> object.getLong("evalflowins.id")).collect(Collectors.toList());
			FLOW_RUSECOND_DOMAIN_SERVICE.deleteRunProc(evalObjectIdList);
			CommonResultBo evaResultBo = FLOW_RU_PROC_BATCH_DOMAIN_SERVICE.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
			// The result map is keyed by evaluation object id, which is how each object finds its
			// new flow instance below.
			Map<Long, Long> evaResMap = evaResultBo.getResultMap();
			Arrays.stream(evalObjs).forEach( evalObj -> {
				evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
				evalObj.set("evalflow", evaluatorWorkFlowId);
			});
		}
		saveEvaluationObject(evalObjs);
		// 更新开始状态
		updateEvalObjStartStatus(passIds, "10");
		// Only objects that passed validation get cross indicators, import-score indicators and
		// dispatch records.
		saveObjCrossIndicator(objectList.toArray(new DynamicObject[0]));
		// 保存结果录入指标
		saveImportScoreInd(objectList.toArray(new DynamicObject[0]));
		if (!ObjectUtils.isEmpty(activityRecordList)) {
			ACTIVITY_RECORD_ENTITY.save(activityRecordList.toArray(new DynamicObject[0]));
		}
		return ResponseResult.success(resultMap);
	}

    /**
     * 校验是否允许启动
     */
    private Tuple<List<DynamicObject>, String> validateBeforeStart(DynamicObject[] evalObjs, List<String> failMessage, Map<Long, String> resultMap) {
        // The activity of the first object is used for every object, so the array must be
        // non-empty and all objects must belong to one activity.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        // 查询执行方案
        DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));

        // 查询评估表
        DynamicObject assessform = executeScheme.getDynamicObject("assessform");
        // 获取计分方式
        String assFormat = assessform.getString("scorecalcway");
        // 查询引用评估体系的分值
        DynamicObject scoreSystemDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryScoreSystemByActId(activityDy.getLong("id"));
        // The system's maximum score is only used in the non-weighting branch below.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

        // 查询区域实例
        Map<Long, DynamicObject> areaInstanceMap = EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        // 根据评估类型计分方式，获取不同的指标和区域指标合计组
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        // Weighting sums the "weight" field and any other scoring method sums "indctrscore". Each
        // object is keyed by its id.
        Map<Long, BigDecimal> sumScoreMap = EVALUATION_OBJECT_APPLICATION_SERVICE.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);

        //返回区域表与指标填报表不一致的区域指标合计组
        Map<Long, Long> areaSumScoreMap = EVALUATION_OBJECT_APPLICATION_SERVICE.getAreaSumNotEqMap(evalObjs, areaInstanceMap, assFormat);

        // Each rejected object gets exactly one reason, because of the continue statements. That
        // reason goes to both failMessage and resultMap under the object's id.
        List<DynamicObject> evalObjPassList = new ArrayList<>(10);

        for (int i = 0; i < evalObjs.length; i++) {
            DynamicObject evalObj = evalObjs[i];
            long evalObjId = evalObj.getLong("id");
            String personDesc = evalObj.getString("person.name") + " " + evalObj.getString("person.number") + ": ";

            // 判断制定对象的状态是已加入
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}制定对象当前活动状态已不在“待制定”，不能统一派发。", "ActivityEvaluationObjectDomainService_41", "opmc-epa-business", personDesc);
                failMessage.add(reason);
                resultMap.put(evalObjId, reason);
                continue;
            }

            String startStatus = evalObj.getString("startstatus");
            if (HRStringUtils.equals(startStatus, "20")) {
                //  发起流程状态：已完成。提示：{0}制定对象的统一派发任务已完成。
                String reason = ResManager.loadKDString("{0}制定对象的统一派发任务已完成。", "ActivityEvaluationObjectDomainService_42", "opmc-epa-business", personDesc);
                failMessage.add(reason);
                resultMap.put(evalObjId, reason);
                continue;
            }

            // 权重评分，权重合计需要=100%
            if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
                // A missing sum counts as 0, so an object with no weights always fails. compareTo
                // ignores scale: 60 + 40 = 100.00 passes, and 99.5 fails.
                BigDecimal sumWeightScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);
                if (sumWeightScore.compareTo(new BigDecimal(100)) != 0) {
                    String reason = ResManager.loadKDString("{0}指标合计权重需=100%。", "ActivityEvaluationObjectDomainService_43", "opmc-epa-business", personDesc);
                    failMessage.add(reason);
                    resultMap.put(evalObjId, reason);
                    continue;
                } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}指标合计权重需=区域权重。", "ActivityEvaluationObjectDomainService_44", "opmc-epa-business", personDesc);
                    failMessage.add(reason);
                    resultMap.put(evalObjId, reason);
                    continue;
                }
            } else {
                // 分值合计>=引用评估体系的分值
                BigDecimal sumIndctrScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);
                // Only sums below maxscore are rejected. With a maximum of 100, a sum of 95 fails,
                // while 100 and 105 both pass.
                if (sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
                    String reason = ResManager.loadKDString("{0}区域合计分值需=基准最高分。", "ActivityEvaluationObjectDomainService_1", "opmc-epa-business", personDesc);
                    failMessage.add(reason);
                    resultMap.put(evalObjId, reason);
                    continue;
                } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}指标合计分值需=区域分值。", "ActivityEvaluationObjectDomainService_36", "opmc-epa-business", personDesc);
                    failMessage.add(reason);
                    resultMap.put(evalObjId, reason);
                    continue;
                }
            }

            evalObjPassList.add(evalObj);
        }

        // The message part of the tuple is always empty, and reasons are reported only through
        // failMessage and resultMap.
        return Tuple.create(evalObjPassList, "");
    }

    /**
     * 活动尚未设置评估表时，设置评估表并预生成流程及区域实例
     */
    public void preCreateProcessAndForm(Long activityId, String assessFormId) {
        // This does nothing when the activity already has an assessment form. The form is set, and
        // flows are pre-created, only once.
        DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObject assessForm = activityObj.getDynamicObject("assessform");
        if (ObjectUtils.isEmpty(assessForm)) {
            activityObj.set("assessform", assessFormId);
            ASSESS_ACTIVITY_APPLICATION_SERVICE.saveActivity(new DynamicObject[]{activityObj});
            //更新人员数据权限中评估表
            DynamicObject dynamicpermission = activityObj.getDynamicObject("dynamicpermission");
            dynamicpermission.set("assessform", assessFormId);
            dynamixcPermitService.saveOne(dynamicpermission);
            // Joined objects are reloaded by id so that the full object data is passed on.
            List<DynamicObject> joinEvalObj = ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.getJoinActivityObjects(activityId);
            List<Long> evalObjIds = joinEvalObj.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            DynamicObject[] evalObjDys = ACTIVITY_EVALUATION_OBJECT_ENTITY.loadDynamicObjectArray(evalObjIds.toArray());
            preCreateProcessAndAreaInstance(evalObjDys, assessFormId, getPerfWorkFlowEntryColl(activityObj));
        }
    }

    /**
     * 根据流程环节与时间表的差异，清除相关的绩效计算数据
     */
    public void clearPerfSumData(long activityId, Boolean haveChange) {
        DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObjectCollection perfWorkflowEntryEntity = activityObj.getDynamicObjectCollection("perfworkflow.entryentity");
        DynamicObjectCollection timeplanentry = activityObj.getDynamicObjectCollection("timeplanentry");
        // haveChange is only read when both collections are non-empty. With either one empty,
        // nothing is cleared. haveChange is unboxed, so it must not be null.
        if (CollectionUtils.isNotEmpty(perfWorkflowEntryEntity) && CollectionUtils.isNotEmpty(timeplanentry)) {
            // 判断该环节是否在流程中
            DynamicObject tobeMp = perfWorkflowEntryEntity.stream().filter(obj -> obj.getBoolean("isshow")).filter(obj -> obj.getDynamicObject("node").getLong("id") == AssessNodeStatusEnum.TO_BE_MP.getNodeId()).findAny().orElse(null);
            // 判断该环节是否在时间表中
            DynamicObject tobeMpOfObj = timeplanentry.stream().filter(obj -> obj.getDynamicObject("activity").getLong("id") == AssessNodeStatusEnum.TO_BE_MP.getNodeId()).findAny().orElse(null);
            // 如果流程中不存在该环节，但是时间表中存在，或有变更，则将相关数据删除
            if (ObjectUtils.isEmpty(tobeMp) && !ObjectUtils.isEmpty(tobeMpOfObj) || haveChange) {
                // Because && binds tighter than ||, a true haveChange clears the data on its own,
                // whatever the node check says.
                PERF_SUM_DOMAIN_SERVICE.clearPerfSumData(activityId);
            }

            // 判断待制定环节是否在流程中
            DynamicObject tobeFormulate = perfWorkflowEntryEntity.stream().filter(obj -> obj.getBoolean("isshow")).filter(obj -> obj.getDynamicObject("node").getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId()).findAny().orElse(null);
            // 判断待制定环节是否在时间表中
            DynamicObject tobeFormulateOfObj = timeplanentry.stream().filter(obj -> obj.getDynamicObject("activity").getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId()).findAny().orElse(null);
            // 如果流程中存在该环节，但是时间表中不存在，则将相关数据删除
            if (!ObjectUtils.isEmpty(tobeFormulate) && ObjectUtils.isEmpty(tobeFormulateOfObj)) {
                // This can run after the clear above in the same call.
                PERF_SUM_DOMAIN_SERVICE.clearPerfSumData(activityId);
            }
        }
    }

    public void preCreateProcessAndAreaInstance(DynamicObject[] evalObj, String assessFormId, DynamicObjectCollection flowEntryColl) {
        // Only flow assignment and area instance setup run inside this transaction. Any exception
        // rolls it back and is rethrown. Process instance creation and the save below run after
        // the handle is closed.
        TXHandle txHandle = TX.required();
        Map<String, Long> defaultWorkFlow;
        try {
            // 获取默认环节
            defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);

            // 加载评估表信息
            DynamicObject assessFormDynObj = ASSESS_FORM_ENTITY.loadSingle(assessFormId);

            // 给每个制定对象初始化一个默认的工作流程，以及生成区域实例
            setAreaInstanceId(evalObj, assessFormDynObj, defaultWorkFlow);

        } catch (Exception ex) {
            LOG.error(ex);
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();
        }

        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evalObj, defaultWorkFlow);
        // 如果派发数量不超过20，则直接保存制定对象
        if (evalObj.length <= 20) {
            saveEvaluationObject(evalObj);
        }
        // 数量大于20，则通过MQ分成多个任务，分别调用流程
        if (evalObj.length > 20) {
            for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
                StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
            }
        }
    }

    private void setAreaInstanceId(DynamicObject[] evalObj, DynamicObject assessFormDynObj, Map<String, Long> defaultWorkFlow) {
        // 区域配置缓存
        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        // 用来存储区域登记与区域实例对象的map，批量保存区域实例
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        // 获取区域实例配置
        DynamicObjectCollection areaConfColl = !ObjectUtils.isEmpty(assessFormDynObj) ? assessFormDynObj.getDynamicObjectCollection("areaconfentry") : new DynamicObjectCollection();

        // This is computed once, so every object gets the same score value and the same default
        // flow ids.
        String assScore = getAssScore(assessFormDynObj);

        for (DynamicObject assessObjectDynObj : evalObj) {
            // 设置评估环节
            Long evaluatorWorkFlowId = defaultWorkFlow.get("2");
            assessObjectDynObj.set("evalflow", evaluatorWorkFlowId);

            // 设置制定环节
            Long indicatorWorkFlowId = defaultWorkFlow.get("1");
            assessObjectDynObj.set("formulateflow", indicatorWorkFlowId);

            // 设置评估计分分值
            assessObjectDynObj.set("assscore", assScore);

            // 区域实例id分录
            DynamicObjectCollection areaEntry = assessObjectDynObj.getDynamicObjectCollection("areaentry");
            // 拷贝一份区域配置数据，放到制定对象的分录中
            if (!ObjectUtils.isEmpty(areaConfColl)) {
                for (DynamicObject assTableConf : areaConfColl) {
                    // One row is created per configuration per object, so objects never share area
                    // instances. Only the configuration cache is shared.
                    DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                    long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                    long confId = assTableConf.getLong("areaconf");
                    areaInstanceEntryRow.set("areareg", areaRegId);
                    areaInstanceEntryRow.set("areaconf", confId);

                    DynamicObject areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                    if (areaInstance == null) {
                        // The entry row is dropped when no instance is built, so the object gets
                        // no row for this registration.
                        continue;
                    }

                    List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaRegId);
                    if (ObjectUtils.isEmpty(areaInstanceDys)) {
                        areaInstanceDys = new ArrayList<>(10);
                        areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                    }
                    areaInstanceDys.add(areaInstance);
                    // The row holds the instance's key before the instance is written. Instances
                    // are only saved in the batch loop below.
                    areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                    areaEntry.add(areaInstanceEntryRow);
                }
            }
        }

        // 批量保存区域实例
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            // Registrations with no entry in AREA_INS_ENTITY_MAP are only logged, so their
            // instances are not saved even though object rows already point at them.
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
            } else {
                LOG.info("Excluded areaReg {}", areaRegId);
            }
        }
    }


}

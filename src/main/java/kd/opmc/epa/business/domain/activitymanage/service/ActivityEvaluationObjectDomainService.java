package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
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
import kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.business.domain.todomessage.service.ToDoMessageDomainService;
import kd.opmc.epa.business.task.StartUpActivityTask;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    private static final IHRPIWorkRoleService WORK_ROLE_SERVICE = IHRPIWorkRoleService.getInstance();

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    private static final AssessRuleDomainService ASSESS_RULE_DOMAIN_SERVICE = AssessRuleDomainService.getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY = ObjGenAreaInsEntityService.getInstance();
    private static final ObjAddSubAreaInsEntityService OBJ_ADD_SUB_AREA_INS_ENTITY = ObjAddSubAreaInsEntityService.getInstance();
    private static final ObjAttachAreaInsEntityService OBJ_ATTACH_AREA_INS_ENTITY = ObjAttachAreaInsEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();
    private static final ToDoMessageDomainService TO_DO_MESSAGE_DOMAIN_SERVICE = ToDoMessageDomainService.getInstance();
    private static final ObjAreaIndicatorReqEntityService INDICATOR_REQ_ENTITY = ObjAreaIndicatorReqEntityService.getInstance();
    private static final AssessGroupEntityService ASSESS_GROUP_ENTITY = AssessGroupEntityService.getInstance();
    /**
     * Maps an area's registration primary key to the instance entity service for that area. It is
     * filled only by the static block below: one entry each for the normal indicator, plus-minus
     * and attach areas.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = FlowRuProcEntityService.getInstance();
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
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

            //如果考核周期年不在起止年之间，为真
            if (Integer.parseInt(startCycleYear) > Integer.parseInt(periodYear) || Integer.parseInt(periodYear) > Integer.parseInt(endCycleYear)) {
                return true;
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


}

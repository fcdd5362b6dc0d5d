package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

public class ActivityEvaluationObjectDomainService {
    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final PerffileApplicationService PERF_FILE_APPLICATION_SERVICE = PerffileApplicationService.getInstance();
    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE;
    private static final IndicatorGroupEntityService INDICATOR_GROUP_ENTITY_SERVICE;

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

}

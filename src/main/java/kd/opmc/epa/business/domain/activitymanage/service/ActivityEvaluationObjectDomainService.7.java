package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Domain service for activity evaluation objects. It builds workflow instance parameters, writes
 * activity records, and checks required indicator fields and area score totals before submission.
 */
public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();

    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();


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
            validateMsg = validateSumEvalObjEqual(evaluationObj, scoreSystem, areaInstanceMap);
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
            validateMsg = validateSumEvalObj(evaluationObj, scoreSystem, areaInstanceMap, areaConfMap, isEqual, false);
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
            validateMsg = validateSumEvalObj(evaluationObj, scoreSystem, areaInstanceMap, areaConfMap, isEqual, true);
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
            validateMsg = validateWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, checkRule,false);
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
            validateMsg = validateOutWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, checkRule,false,maxWeightExcellence);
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
            validateMsg = validateWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, isEqual,true);
        }
        return validateMsg;
    }

}

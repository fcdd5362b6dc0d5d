package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

/**
 * Adds evaluation objects to an assess activity. It saves area instances and evaluation objects in
 * one transaction, then pre-creates their indicator-formulation process instances. It does this
 * synchronously for up to 20 objects and through published batch tasks above that. The 20 limit
 * appears both here and in addEvaluationObjects, and the two must stay equal.
 */
public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();

    private static final IBuildActivityEvaluationDynObjService iBuildActivityEvaluationDynObjService = IBuildActivityEvaluationDynObjService.getInstance();

    private static final BatchStartEvalEntityService BATCH_START_EVAL_ENTITY_SERVICE = BatchStartEvalEntityService.getInstance();

    private static final FlowRuProcBatchDomainService FLOW_RU_PROC_BATCH_DOMAIN_SERVICE = FlowRuProcBatchDomainService.getInstance();

    private static final PerffileDomainService PERFFILE_DOMAIN_SERVICE = PerffileDomainService.getInstance();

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
}

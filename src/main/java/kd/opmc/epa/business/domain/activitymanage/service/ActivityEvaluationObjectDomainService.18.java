package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;

/**
 * Domain operations on an activity's evaluation objects: checks before unified dispatch,
 * pre-creation of flows and area instances, and clearing of performance summary data.
 */
public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY = AssessFormEntityService.getInstance();

    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE;
    private static final HRBaseServiceHelper dynamixcPermitService;
    private static final PerfSumDomainService PERF_SUM_DOMAIN_SERVICE;

    private static final ActivityEvaluationObjectApplicationService ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE;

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

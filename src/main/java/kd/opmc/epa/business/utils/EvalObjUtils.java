/*
 * Static helpers for evaluation objects in a performance activity. They build workflow run-process
 * BOs, pre-create process instances in a batch, mark activity records as evaluated and save them,
 * run the handler check before a flow starts and summarise it, check query permission, and read
 * the score and level settings. preCreateProcessInstance wraps preCreateProcessInstanceNoTx in a
 * transaction. The NoTx variant deletes the old run details, builds one BO per object through
 * buildEvaluationProcBo, drops invalid BOs and passes the rest to the batch service.
 * startCheckTask passes the check result to buiderFailResult and then to buiderResult to shape the
 * reply map.
 */
package kd.opmc.epa.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.outservice.IEvalLevelAndScoreService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

import org.apache.commons.collections.MapUtils;

/**
* @description: 评估对象工具类
*/
public class EvalObjUtils {

    private static final Log log = LogFactory.getLog(EvalObjUtils.class);

    /**
     * Singleton services are fetched once when the class loads and are shared by the static
     * methods below, so no method builds its own instance.
     */
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE = FlowRuProcDomainService.getInstance();


    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();

    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();

    private static final IEvalLevelAndScoreService I_EVAL_LEVEL_AND_SCORE_SERVICE = IEvalLevelAndScoreService.getInstance();

    /**
     * The private constructor blocks instantiation because every member is static.
     */
    private EvalObjUtils() {
    }


    /**
     * Person, year, period and id are read from the evaluation object. The perf org and admin org
     * come from the scheme of its activity (createorg and adminorg). The handler setting mode
     * comes from the perf workflow of the activity's execute scheme. The activity reference must
     * be loaded on the object, since its scheme and execute scheme ids are read from it.
     */
    public static FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, Long flowVid, String workflowType) {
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

        DynamicObject executeScheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        // The flow-definition key depends on workflowType: "1" maps to "1" and every other value
        // maps to "4". For example, a workflowType of "2" looks up mode "4".
        String settingmode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1".equals(workflowType) ? "1" : "4");
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowVid(flowVid).person(person).perfOrgId(perfOrgId).adminOrgId(adminOrgId)
                .assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId)
                .activityId(activityId).empPosRelId(empPosRelId).settingMode(settingmode).workflowType(workflowType).build();
        return flowRuProcBo;
    }

    /**
     * Unlike buildEvaluationProcBo, the activity id, both orgs and the perf workflow are taken
     * from interActConf, and only person, id and employee-position relation come from the
     * evaluation object. The setting mode is looked up with key "7". The BO is built with workflow
     * type "3" and without assess year or period.
     */
    public static FlowRuProcBo buildIntProcBo(DynamicObject evaluationObj, Long flowVid, String workflowType, DynamicObject interActConf) {
        DynamicObject person = evaluationObj.getDynamicObject("person");
        long actEvalObjId = evaluationObj.getLong("id");

        long perfOrgId = interActConf.getLong("perforg.id");
        long adminOrgId = interActConf.getLong("adminorg.id");

        long activityId = interActConf.getLong("id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");

        long perfWorkFlowId = interActConf.getLong("perfworkflow.id");
        String settingmode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(perfWorkFlowId, "7");
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowVid(flowVid).person(person).perfOrgId(perfOrgId).adminOrgId(adminOrgId)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId).empPosRelId(empPosRelId).settingMode(settingmode).workflowType("3").build();
        return flowRuProcBo;
    }


    /**
    * @description 绩效结果、新的评估流转记录
    */
    public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] evalObjs, Long flowVid, String workflowType) {
        //返回行上详情id以及流转详情bo
        Map<Long, Long> objRefProInstMap = new HashMap<>(16);
        // A null or empty array returns an empty map without opening a transaction.
        if (!Objects.isNull(evalObjs) && evalObjs.length > 0) {
            // 开启事务
            TXHandle h = TX.required();
            // The transaction handle must be closed in finally whether the call succeeds or fails.
            try {
                return preCreateProcessInstanceNoTx(evalObjs, flowVid, workflowType, objRefProInstMap);
            } catch (Exception e) {
                log.error("preCreateProcessInstance fail:" + evalObjs.toString(), e);
                // Marking rollback undoes the deletion of old run details and any instance rows
                // written before the failure. The caller then gets the map with whatever entries
                // were put before the exception, usually none, since entries are only added at the
                // end.
                h.markRollback();
            } finally {
                h.close();
            }
            return objRefProInstMap;
        } else {
            return objRefProInstMap;
        }
    }

    /**
     * The caller owns the transaction and the result map, and this method fills that map and
     * returns it. It keeps this order: delete the old run details, build and validate the BOs,
     * create instances in a batch, then map each evaluation object to its new run-process id.
     */
    public static Map<Long, Long> preCreateProcessInstanceNoTx(DynamicObject[] evalObjs, Long flowVid, String workflowType, Map<Long, Long> objRefProInstMap) {
        // 根据已有实例id，删除流程运行详情
        List<Long> evalObjectIdList = Arrays.stream(evalObjs).map(object -> ("1".equals(workflowType) ? object.getLong("formulateflowins_id") : object.getLong("evalflowins_id"))).collect(Collectors.toList());
        boolean deleteFlag = FLOW_RUSECOND_DOMAIN_SERVICE.deleteRunProc(evalObjectIdList);
        // If the delete reports failure, no instances are created and the map is returned
        // unchanged.
        if (!deleteFlag)
            return objRefProInstMap;


        List<FlowRuProcBo> flowRuProcBoList = new ArrayList<FlowRuProcBo>(10);
        // build生成流程数据BO
        for (DynamicObject evalObj : evalObjs) {
            FlowRuProcBo flowRuProcBo = EvalObjUtils.buildEvaluationProcBo(evalObj, flowVid, workflowType);
            // A BO is skipped and logged if any id or org is 0, flowVid is null or 0, the period
            // is empty, the year is 0, or the person is empty. The other objects are still
            // processed, so one bad row does not stop the batch.
            if (flowRuProcBo.getActEvalObjId() == 0
                    || flowRuProcBo.getActivityId() == 0
                    || flowRuProcBo.getAdminOrgId() == 0
                    || flowRuProcBo.getFlowVid() == null || flowRuProcBo.getFlowVid() == 0
                    || flowRuProcBo.getPerfOrgId() == 0
                    || HRStringUtils.isEmpty(flowRuProcBo.getAssessPeriod())
                    || flowRuProcBo.getAssessYear() == 0
                    || ObjectUtils.isEmpty(flowRuProcBo.getPerson())) {
                log.error("预实例化流程时数据有误，无法启动流程，FlowRuProcBo:[{}]", flowRuProcBo.toString());
                continue;
            }
            flowRuProcBoList.add(flowRuProcBo);
        }
        //返回行上详情id以及流转详情bo
        CommonResultBo resultBo = FlowRuProcBatchDomainService.getInstance().preCreateProcessInstanceNoTx(flowRuProcBoList, null);
        Map<Long, Long> actevaobjProcMap = (Map<Long, Long>) resultBo.getResultMap();
        // The loop goes over every input object, including skipped ones, but only objects with an
        // id returned by the service get an entry. For example, with 3 objects, 1 skipped and 2
        // returned ids, the map holds 2 entries.
        for (DynamicObject evalObj : evalObjs) {
            Long actEvaObjId = evalObj.getLong("id");
            //更新行上详情id
            if (null != actevaobjProcMap && null != actevaobjProcMap.get(actEvaObjId)) {
                Long ruProcId = actevaobjProcMap.get(actEvaObjId);
                objRefProInstMap.put(actEvaObjId, ruProcId);
            }
        }
        return objRefProInstMap;
    }

    private static void updateEvalObjFlowWithAssess(Long flowVid, DynamicObject[] evalObjs) {
    }

    /**
    * @description 批量保存活动记录
    */
    public static Map<Long, List<DynamicObject>> saveRecord(DynamicObjectCollection dyColl, Long activityId,Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // Records are looked up by evaluation-object id within this activity. The map returned is
        // the one queried, and its first record per object is the one updated and saved.
        List<Long> evalObjectIdList = dyColl.stream()
                .map(row -> row.getLong("id"))
                .collect(Collectors.toList());
        // 查询活动记录
        Map<Long, List<DynamicObject>> recordMap = ACTIVITY_RECORD_ENTITY.queryRecordByActObjsAndActId(evalObjectIdList, activityId);
        // 转换为集合
        DynamicObjectCollection recordDyColl = dealRecordMap2Coll(recordMap,date, userId);
        // 保存
        ACTIVITY_RECORD_ENTITY.save(recordDyColl);
        return recordMap;
    }

    /**
     * A null map yields an empty collection. Entries with an empty list or a null first record are
     * skipped. Only the first record of each list is stamped with the user, the date as modify and
     * end time, and the EVALUATED status.
     */
    private static DynamicObjectCollection dealRecordMap2Coll(Map<Long, List<DynamicObject>> recordMap,Date date, long userId) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        if (Objects.isNull(recordMap)) return dyColl;
        for (Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            List<DynamicObject> dyList = entry.getValue();
            if (CollectionUtils.isEmpty(dyList)) continue;
            DynamicObject dy = dyList.get(0);
            if (Objects.isNull(dy)) continue;
            dy.set("modifier", userId);
            dy.set("modifytime", date);
            dy.set("endtime", date);
            dy.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
            dyColl.add(dy);
        }
        return dyColl;
    }

    /**
    * @description  添加活动记录
    */
    public static DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        // The record is created in memory and not saved here; the caller saves it, for example
        // through saveRecordEntityColl. It marks the EVALUATING node with EVALUATED status, so the
        // step is recorded as finished at the given date.
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        //创建环节记录
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        Long activityId = evaluationObj.getLong("activity.id");
        // When "activity.id" yields null or 0, the "activity" field itself is read as a long id
        // instead.
        if (activityId == null || activityId == 0){
            activityId =  evaluationObj.getLong("activity");
        }
        activityRecord.set("activity",activityId);
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }

    /**
    * @description 保存活动记录
    */
    public static void saveRecordEntityColl(DynamicObjectCollection coll) {
        // A null or empty collection returns without calling save.
        if (CollectionUtils.isEmpty(coll)) return;
        ACTIVITY_RECORD_ENTITY.save(coll);
    }

    /**
    * @description 流程发起前校验，并处理结果
    */
    public static HashMap<String, Object> startCheckTask(DynamicObject[] evalObjs) {
        // A null or empty array returns an empty map with no "data" or "operationType" keys.
        HashMap<String, Object> resultMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(evalObjs)) {
            return resultMap;
        }
        int allSize = evalObjs.length;
        //成功的数量
        int successSize = allSize;
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        // The evalflowins ids are collected in input order and checked together in one call.
        List<Long> evalFlowInsList = Arrays.stream(evalObjs).map(row -> row.getLong("evalflowins.id")).collect(Collectors.toList());
        // 流程发起前校验
        FlowCommonResultBo flowCommonResultBo = FLOW_RU_PROC_DOMAIN_SERVICE.verifyHandlerBeforeStartProcess(evalFlowInsList);
        // Failures are counted only when the check returns no result or code "-1". With no result,
        // every object is reported as failed.
        if (Objects.isNull(flowCommonResultBo) || HRStringUtils.equals(flowCommonResultBo.getCode(),"-1")) {
            // For example, with 5 objects, code "-1" and messages for 2 of them, failureNum is 2
            // and successSize is 3. A null result gives 5 failures, 0 successes and an empty
            // failList, because there are no messages to list.
            int failureNum = Objects.isNull(flowCommonResultBo) ? allSize : buiderFailResult(evalObjs, failList, flowCommonResultBo);
            successSize = allSize - failureNum;
        }
        // 处理最后结果
        buiderResult(allSize, successSize, failList, resultMap);
        return resultMap;
    }

    /**
     * Builds the "data" map with the total count, the success count, the fail count (total minus
     * success) and the fail rows, and sets operationType to "0".
     */
    private static void buiderResult(int allSize, int successSize, List<Map<String, String>> failList, HashMap<String, Object> resultMap) {
        Map<String,Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount",allSize);
        message.put("sucesscount",successSize);
        message.put("failcount",allSize-successSize);
        message.put("failList",failList);
        resultMap.put("data",message);
        resultMap.put("operationType","0");
    }


    /**
     * An object is counted once if it has at least one message in either the normal map or the
     * cross-node map, however many messages it has. Every message still becomes its own fail row.
     */
    private static int buiderFailResult(DynamicObject[] evalObjs, List<Map<String, String>> failList, FlowCommonResultBo flowCommonResultBo) {
        int failureNum = 0;
        if (Objects.isNull(flowCommonResultBo)) {
            return failureNum;
        }
        for (DynamicObject evalObj : evalObjs) {
            Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
            Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();
            // When both maps are empty, no object is counted, so the method returns 0.
            if (MapUtils.isEmpty(msgMap) && MapUtils.isEmpty(corssNodemsgMap)) {
                continue;
            }
            // Both maps are keyed by evaluation-object id.
            List<Map<Long, String>> detail = msgMap.get(evalObj.getLong("id"));
            List<Map<Long, String>> crossedDetail = corssNodemsgMap.get(evalObj.getLong("id"));
            if (!CollectionUtils.isEmpty(detail) || !CollectionUtils.isEmpty(crossedDetail)) {
                failureNum++;
                if (CollectionUtils.isNotEmpty(detail)) {
                    setErrorInfo(failList, evalObj, detail);
                }
                if (CollectionUtils.isNotEmpty(crossedDetail)) {
                    setErrorInfo(failList, evalObj, crossedDetail);
                }
            }
        }
        return failureNum;
    }

    /**
     * Each entry in each detail map becomes one fail row. The Long key is ignored and only the
     * message text is used, along with the person name and number and the perf file number of the
     * object.
     */
    private static void setErrorInfo(List<Map<String, String>> failList, DynamicObject evalObj, List<Map<Long, String>> detail) {
        for (Map<Long, String> detailInfo : detail) {
            for (Entry<Long, String> entry : detailInfo.entrySet()) {
                Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
                failMessage.put("dealername", evalObj.getString("person.name"));
                failMessage.put("dealernum", evalObj.getString("person.number"));
                failMessage.put("preffileno", evalObj.getString("perffile.number"));
                failMessage.put("detail", entry.getValue());
                failList.add(failMessage);
            }
        }
    }

    /**
     * Checks one fixed permission item on the epa_activity entity. If the check fails, an error
     * notification is shown on the given view before false is returned.
     */
    public static boolean checkActivityPermission(IFormView formView) {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            formView.showErrorNotification(ResManager.loadKDString("无“执行过程管理”的“查询”权限，请联系管理员。", "EvalObjUtils_0", "opmc-epa-business", new Object[0]));
        }
        return isPass;
    }

    /**
    * @description 获取评估表上的评分表和评估等级
    */
    public static Map<String, Long> reqFormScoreAndLevel(DynamicObject activityDy) {
        // Loads the assess form referenced by the activity and returns the id of its score system
        // under "scoreSystem" and the id of its summary perf level under "sumPerfLevel".
        Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
        long assessFormId = activityDy.getLong("assessform.id");
        DynamicObject assessFormDy = ASSESS_FORM_ENTITY_SERVICE.queryAssessForm(assessFormId);
        //  初始化 评分表
        Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
        scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);
        //  初始化 评估等级
        Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
        scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
        return scoreAndLevelMap;

    }

    /**
    * @description 调用绩效插件获取等级及评分的开关参数
    */
    public static Map<String, Boolean> requireLevelAndScoreShowType(){
        // The proxy pairs the default service instance with the named extension point. Only the
        // first entry of the returned list is used, and an empty or null list yields an empty map.
        HRPluginProxy<IEvalLevelAndScoreService> proxy = new HRPluginProxy<>(I_EVAL_LEVEL_AND_SCORE_SERVICE, IEvalLevelAndScoreService.class,
                "kd.opmc.epa.business.domain.outservice.impl.IEvalLevelAndScoreService#requireLevelAndScoreShowType",(PluginFilter) null);
        List<Map<String, Boolean>> results = proxy.callReplaceIfPresent(service -> service.requireLevelAndScoreShowType());
        return CollectionUtils.isEmpty(results) ? Maps.newHashMapWithExpectedSize(16) : results.get(0) ;

    }


    /**
     * A field with no entry in the switch map counts as true, so when no results come back every
     * field reads as true.
     */
    public static boolean requireLevelAndScoreParam(String field){
        Map<String, Boolean> paramMap = requireLevelAndScoreShowType();
        Boolean fieldType = paramMap.get(field);
        // This default applies both when the key is missing and when the key is mapped to null.
        return null == fieldType ? Boolean.TRUE : fieldType;
    }

}

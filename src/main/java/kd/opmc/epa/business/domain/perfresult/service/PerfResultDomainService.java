/*
 * Builds performance result rows for the evaluation objects of an assessment activity, saves them
 * as one history version change and pushes the new versions to the hrpi performance table through
 * a remote HR service call. The array overload of savePerfResult reads precision and rounding from
 * the activity's assessment form and turns each non-exited object, with its summary-area and
 * adjustment records, into a PerfResultBo. The list overload then uses the activity flags and the
 * workflow's visible nodes to decide which rows to build and which source code each row gets.
 * copyProperties, setLevelResultEntity and setOverAllResultEntity fill each new row, in that
 * order, because the level entry reads values already set on the row. The other public methods are
 * maintenance passes that rewrite fields on stored results, or plain delegations to the shared
 * entity service singletons.
 */
package kd.opmc.epa.business.domain.perfresult.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.hbss.entityservice.CycleTypeEntityService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfresult.entity.OverAllResultEntityBo;
import kd.opmc.epa.business.domain.perfresult.entity.PerfResultBo;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.common.utils.ListUtils;

/**
 * 绩效结果领域服务
 */
public class PerfResultDomainService {
    private static final Log log = LogFactory.getLog(PerfResultDomainService.class);
    /**
     * The entity and domain services below are fetched once when the class loads and are shared by
     * every call; no method keeps other state between calls, so each call works only on what it
     * queries or is given.
     */
    private static final PerfResultEntityService PERF_RESULT_ENTITY_SERVICE = PerfResultEntityService.getInstance();

    private static final RuleGradeEntityService RULE_GRADE_ENTITY_SERVICE = RuleGradeEntityService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY_SERVICE = PerfLevelEntityService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final ObjSumAreaInsEntityService OBJ_SUM_AREA_INS_ENTITY_SERVICE = ObjSumAreaInsEntityService.getInstance();
    private static final EvalAdjustmentEntityService EVAL_ADJUSTMENT_ENTITY_SERVICE = EvalAdjustmentEntityService.getInstance();
    private static final FlowRuRoleEntityService FLOW_RU_ROLE_ENTITY_SERVICE = FlowRuRoleEntityService.getInstance();
    private static final AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();
    private static final CycleTypeEntityService CYCLE_TYPE_ENTITY_SERVICE = CycleTypeEntityService.getInstance();
    /**
     * Property paths read from the assessment form in savePerfResult: the form's overall
     * performance level and score system references, which are copied to every PerfResultBo as
     * perfLevelId and ruleScoreId.
     */
    private static final String SUMPERFLEVEL_ID = "sumperflevel.id";
    private static final String SCORESYSTEM_ID = "scoresystem.id";

    /**
     * Returns the instance managed by ServiceFactory instead of creating a new object.
     */
    public static PerfResultDomainService getInstance() {
        return ServiceFactory.getService(PerfResultDomainService.class);
    }

    /**
     * 保存绩效结果
     *
     * @param evalObjs   考核对象
     * @param activityId 考核活动Id
     * @return 历史版本变更结果
     */
    public HisResponse<VersionChangeRespData> savePerfResult(DynamicObject[] evalObjs, Long activityId) {
        // A null or empty array returns null here, the same value returned for a missing activity,
        // so the result alone does not tell the two cases apart.
        if (ObjectUtils.isEmpty(evalObjs)) {
            log.error("evalObjs is empty");
            return null;
        }
        // activityId is unboxed to long for queryActivity, so it must not be null.
        DynamicObject activity = queryActivity(activityId);
        if (ObjectUtils.isEmpty(activity)) {
            log.error("activity is null");
            return null;
        }

        // 过滤已退出的考核对象
        List<DynamicObject> evalObjList = Arrays.stream(evalObjs)
                .filter(evalObj -> !HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.Exited.getStatus()))
                .collect(Collectors.toList());

        // 通过考核活动查询考核表的计算精度、取值方式、评分体系及综合绩效等级
        String numaccuracy = null;
        String scaletype = null;
        // Zero stands for "no score system or level" when the activity has no assessment form; in
        // that case the SOP branch of the list overload writes these zeros onto the result.
        Long scoresystemId = 0L;
        Long sumperflevelId = 0L;
        if (activity.getDynamicObject("assessform") != null) {
            DynamicObject assessForm = activity.getDynamicObject("assessform");
            // The form reference on the activity is reloaded in full so that numaccuracy,
            // scaletype and the two reference ids can be read from it.
            assessForm = ASSESS_FORM_ENTITY_SERVICE.loadSingle(assessForm.getPkValue());
            numaccuracy = assessForm.getString("numaccuracy");
            //计算结果取值方式 10向上取值,20向下取值,其余四舍五入
            scaletype = assessForm.getString("scaletype");
            scoresystemId = assessForm.getLong(SCORESYSTEM_ID);
            sumperflevelId = assessForm.getLong(SUMPERFLEVEL_ID);
        }

        // Six decimal places apply when the form gives no precision or there is no form; a
        // non-numeric precision string makes Integer.parseInt throw NumberFormatException.
        int numAccuracy = 6;
        if (StringUtils.isNotBlank(numaccuracy)) {
            numAccuracy = Integer.parseInt(numaccuracy);
        }
        // Example with fsop 85.125 and precision 2: scaletype 10 gives ROUND_UP, 85.13; scaletype
        // 20 gives ROUND_DOWN, 85.12; any other value, null included, gives ROUND_HALF_UP, 85.13,
        // while 85.124 under ROUND_HALF_UP becomes 85.12.
        int roundingMode = StringUtils.equals(scaletype, "10") ? BigDecimal.ROUND_UP :
                StringUtils.equals(scaletype, "20") ? BigDecimal.ROUND_DOWN : BigDecimal.ROUND_HALF_UP;

        List<PerfResultBo> perfResultBos = new ArrayList<>(16);
        // 遍历考核对象
        for (DynamicObject evalObj : evalObjList) {
            // Two queries run per object, both keyed by this object and this activity.
            // Summary-area instances carry the evaluation text in eval, and adjustment records
            // carry it in ins. Both are mapped to the same OverAllResultEntityBo shape so that
            // setOverAllResultEntity can sort them together by modify time.
            DynamicObject[] objects = OBJ_SUM_AREA_INS_ENTITY_SERVICE.query("eval,flowrutask, flowrurole, modifytime",
                    new QFilter[]{new QFilter("actevalobj", "=", evalObj.getLong("id")),
                            new QFilter("activity", "=", activity.getLong("id"))});
            DynamicObject[] adjustRecords = EVAL_ADJUSTMENT_ENTITY_SERVICE.query("ins, flowrutask, flowrurole, modifytime",
                    new QFilter[]{new QFilter("actevalobj", "=", evalObj.getLong("id")),
                            new QFilter("activity", "=", activity.getLong("id"))});
            List<OverAllResultEntityBo> overAllResultBos = new ArrayList<>(10);
            if (!ObjectUtils.isEmpty(objects)) {
                for (DynamicObject object : objects) {
                    // roleTypeId receives the flow run role id here, not a role type;
                    // setOverAllResultEntity later converts it to the role type through
                    // FlowRuRoleEntityService.
                    OverAllResultEntityBo overAllResultBo = OverAllResultEntityBo.builder()
                            .roleTypeId(object.getLong("flowrurole"))
                            .userid(object.getLong("flowrutask.handler.id"))
                            .overall(object.getString("eval"))
                            .overallTime(object.getDate("modifytime"))
                            .build();
                    overAllResultBos.add(overAllResultBo);
                }
            }
            if (!ObjectUtils.isEmpty(adjustRecords)) {
                for (DynamicObject object : adjustRecords) {
                    OverAllResultEntityBo overAllResultBo = OverAllResultEntityBo.builder()
                            .roleTypeId(object.getLong("flowrurole"))
                            .userid(object.getLong("flowrutask.handler.id"))
                            .overall(object.getString("ins"))
                            .overallTime(object.getDate("modifytime"))
                            .build();
                    overAllResultBos.add(overAllResultBo);
                }
            }
            // Only score is rounded with the form's precision and mode. perfLevelF7 and
            // ruleScoreF7 carry the object's own level and score system. perfLevelId and
            // ruleScoreId carry the form-wide ones that replace them when the SOP becomes the
            // result.
            PerfResultBo perfResultBo = PerfResultBo.builder()
                    .name(evalObj.getString("perffile.person.name"))
                    .personId(evalObj.getLong("perffile.person.id"))
                    .empPosRelId(evalObj.getLong("perffile.empposrel.id"))
                    .employeeId(evalObj.getLong("employee.id"))
                    .affiliateAdminOrgId(evalObj.getLong("affiliateadminorg.id"))
                    .depempId(evalObj.getLong("perffile.depemp.id"))
                    .perfFileId(evalObj.getLong("perffile.id"))
                    .activityId(evalObj.getLong("activity.id"))
                    .schemeId(activity.getLong("scheme.id"))
                    .assessLevel(evalObj.getString("flop"))
                    .perfLevelF7(evalObj.getLong("floplevel.id"))
                    .overAllResultEntityBos(overAllResultBos)
                    .score(evalObj.getBigDecimal("fsop").setScale(numAccuracy, roundingMode))
                    .ruleScoreF7(evalObj.getLong("fsopscoresystem.id"))
                    .ruleScoreId(scoresystemId)
                    .perfLevelId(sumperflevelId)
                    .pmdOrgId(evalObj.getLong("perffile.pmdorg.id"))
                    .build();
            perfResultBos.add(perfResultBo);
        }

        // The filtered list is passed, not the original array, so exited objects are also kept out
        // of the current-period set and the per-file lookup map.
        return savePerfResult(perfResultBos, activity, evalObjList);
    }

    /**
     * Chooses which result rows to build for each PerfResultBo, saves them as one history version
     * change and syncs the new versions to hrpi. Each bo needs a matching evaluation object in
     * evalObjList by perf file id, because score and level fields are read back from that object.
     * Returns null when nothing is built; otherwise it returns the history model response whatever
     * its code.
     */
    public HisResponse<VersionChangeRespData> savePerfResult(List<PerfResultBo> perfResultBos, DynamicObject activity,
                                                             List<DynamicObject> evalObjList) {
        if (ObjectUtils.isEmpty(perfResultBos)) {
            log.error("perfResultBos is null");
            return null;
        }

        // 方案是否配置年度考核
        boolean isYearSum = activity.getBoolean("isneedmpgenway");
        // 是否已配置生成年度SOP
        boolean isGenExtMpSop = activity.getBoolean("isgenextmpsop");
        // 配置生成年度SOP的周期类型
        String mpSopCategory = activity.getString("mpsopcategory");
        // 对象化年度成绩来源
        String mpGenWay = activity.getString("mpgenway");

        // 查询考核活动引用的考核流程节点
        DynamicObject workFlowDy = ASSESS_ACTIVITY_DOMAIN_SERVICE.queryPerfWorkFlow(activity.getLong("id"));
        // The activity must have a workflow. Its entryentity rows list the flow nodes, and only
        // rows with isshow set count when the code below tests for the object-summary (MPED) and
        // evaluation (EVALUATED) nodes.
        DynamicObjectCollection nodeEntry = workFlowDy.getDynamicObjectCollection("entryentity");
        // 是否存在对象化节点
        boolean isExistSum = nodeEntry.stream()
                .anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.MPED.getNodeId()
                        && nodeInfo.getBoolean("isshow"));
        // 是否存在绩效评估节点
        boolean isExistAssess = nodeEntry.stream()
                .anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.EVALUATED.getNodeId()
                        && nodeInfo.getBoolean("isshow"));

        // 筛选属于当前周期的考核对象
        Set<Long> curPeriodPerfFiles = evalObjList.stream()
                .filter(obj -> obj.getBoolean("iscurperiod"))
                .map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
        //按绩效档案存储考核对象
        Map<Long, DynamicObject> evalObjMap = evalObjList.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("perffile.id"), Function.identity(), (v1, v2) -> v1));

        // 待保存的绩效结果数据
        List<DynamicObject> perfResultListOfAssess = new ArrayList<>(16);
        // 绩效结果是否采用对象化SOP作为综合绩效结果
        boolean isSop = isYearSum && isGenExtMpSop && isExistSum && isExistAssess
                && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())
                && HRStringUtils.equals(mpGenWay, "1");

        // The first pass builds at most one row per bo, with result source 10. Current-period bos
        // always get a row; other bos get one only when a visible summary node exists and the
        // activity is not set up for a yearly SOP. Example: a bo outside the current period, with
        // the summary node shown, isneedmpgenway and isgenextmpsop true and mpsopcategory equal to
        // the year ref, gets no row here but does get one in the yearly pass.
        for (PerfResultBo perfResultBo : perfResultBos) {
            if (curPeriodPerfFiles.contains(perfResultBo.getPerfFileId())) {
                // 当前周期的考核对象生成绩效结果
                DynamicObject perfResultObject = PERF_RESULT_ENTITY_SERVICE.generateEmptyDynamicObject();
                copyProperties(perfResultBo, perfResultObject, activity);
                //评估规则分数F7
                perfResultObject.set("rulescoref7", perfResultBo.getRulescoref7());
                //综合分数
                perfResultObject.set("score", perfResultBo.getScore());
                //绩效等级
                perfResultObject.set("perflevelf7", perfResultBo.getPerflevelf7());
                //评估等级
                perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileId()).getString("flop"));

                // isSop needs all six conditions. For example, with the year-ref category and
                // mpgenway 1 but no visible evaluation node, the row keeps the object's own score
                // and flop level.
                if (isSop) {
                    // 使用对象化SOP作为绩效结果，重置分数与等级
                    perfResultObject.set("rulescoref7", perfResultBo.getRuleScoreId());
                    // The SOP score is stored as read from the evaluation object, with no
                    // rescaling to the form precision, and lop replaces flop as the 1-based level
                    // number that setLevelResultEntity uses as an index.
                    perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileId()).getBigDecimal("sop"));
                    perfResultObject.set("perflevelf7", perfResultBo.getPerfLevelId());
                    perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileId()).getString("lop"));
                }

                // This call comes after every level field is final for the row, so the level
                // entries follow the SOP values when isSop holds.
                setLevelResultEntity(perfResultObject, perfResultBo);
                setOverAllResultEntity(perfResultObject, perfResultBo.getOverAllResultEntityBos());
                // Source 10 marks rows from the regular assessment; 20 marks the yearly rows built
                // in the second pass.
                perfResultObject.set("resultsource", "10");
                perfResultListOfAssess.add(perfResultObject);
                continue;
            }

            // Reached only for bos outside the current period; it builds the same row as the
            // non-SOP current-period case.
            if (isExistSum && (!isYearSum || !isGenExtMpSop
                    || !HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef()))) {
                // 存在对象化节点且未配置按年生成对象化SOP时，生成绩效结果
                DynamicObject perfResultObject = PERF_RESULT_ENTITY_SERVICE.generateEmptyDynamicObject();
                copyProperties(perfResultBo, perfResultObject, activity);
                perfResultObject.set("rulescoref7", perfResultBo.getRulescoref7());
                perfResultObject.set("score", perfResultBo.getScore());
                perfResultObject.set("perflevelf7", perfResultBo.getPerflevelf7());
                perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileId()).getString("flop"));
                setLevelResultEntity(perfResultObject, perfResultBo);
                setOverAllResultEntity(perfResultObject, perfResultBo.getOverAllResultEntityBos());
                perfResultObject.set("resultsource", "10");
                perfResultListOfAssess.add(perfResultObject);
            }
        }

        // In the second pass, when the activity generates a yearly SOP in the year category, every
        // bo, current-period or not, gets an extra row with source 20. A current-period bo
        // therefore ends up with two rows in this save.
        if (isYearSum && isGenExtMpSop && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())) {

            // 获取年份
            Date yearDate = activity.getDate("year");
            int year = HRDateTimeUtils.getYear(yearDate);
            // The assess period is the four-digit year of the activity's year field followed by
            // the year ref. This matches copyProperties, which derives period by dropping the
            // first four characters of the activity period.
            String assessPeriod = year + CycleTypeEnum.YEAR.getRef();

            for (PerfResultBo perfResultBo : perfResultBos) {
                // These setters change the bos passed in by the caller, replacing the rounded
                // score with the unrounded fsop; rows built in the first pass keep their own
                // values.
                perfResultBo.setScore(evalObjMap.get(perfResultBo.getPerfFileId()).getBigDecimal("fsop"));//综合
                perfResultBo.setAssessLevel(evalObjMap.get(perfResultBo.getPerfFileId()).getString("flop"));

                DynamicObject perfResultObject = PERF_RESULT_ENTITY_SERVICE.generateEmptyDynamicObject();
                copyProperties(perfResultBo, perfResultObject, activity);
                //评估规则分数F7
                perfResultObject.set("rulescoref7", perfResultBo.getRulescoref7());
                //综合分数
                perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileId()).getBigDecimal("fsop"));
                //绩效等级
                perfResultObject.set("perflevelf7", perfResultBo.getPerflevelf7());
                //评估等级
                perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileId()).getString("flop"));

                // setOverAllResultEntity is not called here, so yearly rows carry level entries
                // but no overall-evaluation entries.
                setLevelResultEntity(perfResultObject, perfResultBo);
                // These three lines override the scheme cycle type, assess period and period that
                // copyProperties just set, so they must stay after that call; the cycle type is a
                // fixed id.
                perfResultObject.set("cycletype", 1363179570613844992L);
                perfResultObject.set("assessperiod", assessPeriod);
                perfResultObject.set("period", CycleTypeEnum.YEAR.getRef());
                perfResultObject.set("resultsource", "20");
                perfResultListOfAssess.add(perfResultObject);
            }
        }

        // 保存本次产生的绩效结果数据
        if (HRObjectUtils.isEmpty(perfResultListOfAssess) || perfResultListOfAssess.size() == 0) {
            return null;
        }

        // Numbers from the code rule of epa_performanceresult are filled into the rows before the
        // version change, so every row is versioned with its number set.
        CodeRuleServiceHelper.injectNumbers("epa_performanceresult", perfResultListOfAssess);
        DynamicObject[] dycs = perfResultListOfAssess.toArray(new DynamicObject[0]);

        //---------生成历史版本数据---------
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        // Immediate effect, an atomic transaction and the no-time save-version operation are
        // passed as flags, and all rows go to the history model in one call.
        hisVersionParamBo.setEffImmediately(true);
        hisVersionParamBo.setAtomicTrans(true);
        hisVersionParamBo.setEntityNumber("epa_performanceresult");
        hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(dycs);
        HisResponse<VersionChangeRespData> response = HisModelController.getInstance().noLineTimeHisVersionChange(hisVersionParamBo);

        // Sync to hrpi runs only for a success code with data; for any other response nothing is
        // synced, and the response is still returned for the caller to inspect.
        if (StringUtils.equals(EnumResponseCode.SUCCESS.getCode(), response.getCode()) && response.getData() != null) {
            DynamicObject[] perfResults = response.getData().getNewDynamicObjects();

            // 新生成的历史绩效结果Id
            List<Long> perfResultIds = Arrays.stream(perfResults)
                    .map(perfResult -> (Long) perfResult.getPkValue())
                    .collect(Collectors.toList());

            // 同步到hrpi绩效表
            synToHrpiAttachTable(perfResultIds);
        }

        return response;
    }

    /**
     * 同步当前版本绩效结果到hrpi绩效表
     */
    public void synToHrpiAttachTable() {
        // 当前绩效结果
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        // Selects only the id of every current-version result, with no paging, and hands the whole
        // id list to the batching overload.
        DynamicObject[] dys = PERF_RESULT_ENTITY_SERVICE.query("id", new QFilter[]{filter});

        // 当前版本绩效结果Id
        List<Long> perfResultIds = Arrays.stream(dys)
                .map(perfResult -> (Long) perfResult.getPkValue())
                .collect(Collectors.toList());

        // 同步到hrpi绩效表
        synToHrpiAttachTable(perfResultIds);
    }

    /**
     * 分批同步绩效结果到hrpi绩效表
     * @param perfResultIds 绩效结果boid
     */
    public void synToHrpiAttachTable(List<Long> perfResultIds) {
        // Passes the list to ListUtils.excute with 500 as the batch size and the private batch
        // method as the action, which runs one load and one remote call per batch.
        ListUtils.excute(perfResultIds, 500, this::batchSynHrpiAttachTable);
    }

    private void batchSynHrpiAttachTable(List<Long> perfResultIds) {
        // Ids are matched against boid, not id, so every stored row whose business object id is in
        // the batch is loaded with its entries for the remote payload.
        QFilter filter = new QFilter("boid", "in", perfResultIds);
        DynamicObject[] perfResultDys = PERF_RESULT_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{filter});

        // 组装map并存入数组
        List<Map<String, Object>> paramList = new ArrayList<>(perfResultDys.length);

        for (DynamicObject perfResultDy : perfResultDys) {
            Map<String, Object> param = formatParam(perfResultDy);
            paramList.add(param);
        }

        // Calls sysPerfResult of IHRPIPerfResultService in hrpi with a single argument, the list
        // of maps built above; the return value of the call is not used.
        HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPerfResultService", "sysPerfResult", new Object[]{paramList});
    }

    /**
     * Flattens one stored result into the key layout sent to the hrpi service. References become
     * their ids, and the f7 suffix is dropped from perffilef7, schemef7, rulescoref7 and
     * perflevelf7. The period dates come through the activity reference, and the two entries are
     * attached as lists of maps.
     */
    private Map<String, Object> formatParam(DynamicObject perfResultDy) {
        Map<String, Object> param = new HashMap<>(64);
        param.put("id", perfResultDy.get("id"));
        param.put("number", perfResultDy.get("number"));
        param.put("name", perfResultDy.get("name"));
        param.put("empposrel", perfResultDy.get("empposrel.id"));
        param.put("person", perfResultDy.get("person.id"));
        param.put("employee", perfResultDy.get("employee.id"));
        param.put("depemp", perfResultDy.get("depemp.id"));
        param.put("affiliateadminorg", perfResultDy.get("affiliateadminorg.id"));
        param.put("perffile", perfResultDy.get("perffilef7.id"));
        param.put("confirmstatus", perfResultDy.get("confirmstatus"));
        param.put("appealstatus", perfResultDy.get("appealstatus"));
        param.put("pmdorg", perfResultDy.get("pmdorg.id"));
        // pmdperson is read through the perf file reference.
        param.put("pmdperson", perfResultDy.get("perffilef7.pmdperson.id"));
        param.put("scheme", perfResultDy.get("schemef7.id"));
        param.put("schemename", perfResultDy.get("schemef7.name"));
        param.put("activity", perfResultDy.get("activity.id"));
        param.put("activityname", perfResultDy.get("activityname"));
        param.put("periodstartdate", perfResultDy.get("activity.periodstartdate"));
        param.put("periodenddate", perfResultDy.get("activity.periodenddate"));
        param.put("assessperiod", perfResultDy.get("assessperiod"));
        param.put("cycletype", perfResultDy.get("cycletype.id"));
        param.put("rulescore", perfResultDy.get("rulescoref7.id"));
        param.put("score", perfResultDy.get("score"));
        param.put("perflevel", perfResultDy.get("perflevelf7.id"));
        param.put("assesslevel", perfResultDy.get("assesslevel"));
        param.put("assessleveltext", perfResultDy.get("assessleveltext"));
        param.put("datasource", perfResultDy.get("datasource"));
        param.put("year", perfResultDy.get("year"));
        param.put("period", perfResultDy.get("period"));
        param.put("adminorgname", perfResultDy.get("adminorgname"));
        param.put("companyname", perfResultDy.get("companyname"));
        param.put("positionname", perfResultDy.get("positionname"));
        param.put("jobname", perfResultDy.get("jobname"));
        param.put("creator", perfResultDy.get("creator.id"));
        param.put("createtime", perfResultDy.get("createtime"));
        param.put("modifier", perfResultDy.get("modifier.id"));
        param.put("modifytime", perfResultDy.get("modifytime"));
        param.put("initdatasource", perfResultDy.get("initdatasource"));
        param.put("initstatus", perfResultDy.get("initstatus"));
        param.put("datastatus", perfResultDy.get("datastatus"));
        param.put("initbatch", perfResultDy.get("initbatch"));
        param.put("boid", perfResultDy.get("boid"));
        param.put("iscurrentversion", perfResultDy.get("iscurrentversion"));
        param.put("hisversion", perfResultDy.get("hisversion"));

        List<Map<String, Object>> levelResultParam = getLevelResultParam(perfResultDy);
        param.put("levelresultentity", levelResultParam);
        List<Map<String, Object>> overAllResultParam = getOverAllResultParam(perfResultDy);
        param.put("overallresultentity", overAllResultParam);
        return param;
    }

    /**
     * Copies each overall-evaluation entry row into a map keyed as in the stored entry, plus id
     * for the row's primary key; an empty entry gives an empty list.
     */
    private List<Map<String, Object>> getOverAllResultParam(DynamicObject perfResultDy) {
        List<Map<String, Object>> overAllResultParam = new ArrayList<>(10);
        DynamicObjectCollection overAllResultEntity = perfResultDy.getDynamicObjectCollection("overallresultentity");

        for (DynamicObject overAllResultDy : overAllResultEntity) {
            Map<String, Object> overAllResult = new HashMap<>(16);
            overAllResult.put("roletype", overAllResultDy.get("roletype.id"));
            overAllResult.put("assessuser", overAllResultDy.get("assessuser.id"));
            overAllResult.put("overall", overAllResultDy.get("overall"));
            overAllResult.put("entryboidall", overAllResultDy.get("entryboidall"));
            overAllResult.put("overalldetail", overAllResultDy.get("overalldetail"));
            overAllResult.put("overalltime", overAllResultDy.get("overalltime"));
            // The key oeveralldefshow matches the entry property that setOverAllResultEntity
            // writes.
            overAllResult.put("oeveralldefshow", overAllResultDy.get("oeveralldefshow"));
            overAllResult.put("seq", overAllResultDy.get("seq"));
            overAllResult.put("id", overAllResultDy.getPkValue());
            overAllResultParam.add(overAllResult);
        }

        return overAllResultParam;
    }

    /**
     * Same shape as the overall list: one map per level-result row, with rulegrade reduced to its
     * id and id set to the row's primary key.
     */
    private List<Map<String, Object>> getLevelResultParam(DynamicObject perfResultDy) {
        List<Map<String, Object>> levelResults = new ArrayList<>(10);
        DynamicObjectCollection levelResultEntity = perfResultDy.getDynamicObjectCollection("levelresultentity");
        for (DynamicObject levelResultDy : levelResultEntity) {
            Map<String, Object> levelParam = new HashMap<>(16);
            levelParam.put("rulelevelnumber", levelResultDy.get("rulelevelnumber"));
            levelParam.put("rulelevelname", levelResultDy.get("rulelevelname"));
            levelParam.put("rulelevel", levelResultDy.get("rulelevel"));
            levelParam.put("entryboidrule", levelResultDy.get("entryboidrule"));
            levelParam.put("leveldetail", levelResultDy.get("leveldetail"));
            levelParam.put("rulegrade", levelResultDy.get("rulegrade.id"));
            levelParam.put("levelrankshow", levelResultDy.get("levelrankshow"));
            levelParam.put("seq", levelResultDy.get("seq"));
            levelParam.put("id", levelResultDy.getPkValue());
            levelResults.add(levelParam);
        }
        return levelResults;
    }

    /**
     * Loads one activity by primary key; both save overloads read its assessform, scheme, year,
     * period and name fields.
     */
    public DynamicObject queryActivity(long pkId) {
        return ACTIVITY_ENTITY.loadSingle(pkId);
    }

    /**
     * copy属性
     *
     * @param perfResultBo   原绩效结果bo
     * @param perfResultObject   新生成的绩效结果
     */
    private void copyProperties(PerfResultBo perfResultBo, DynamicObject perfResultObject, DynamicObject activity) {
        // Sets the person, organization, activity and scheme references from the bo. Every row,
        // whatever branch built it, is marked as external integration, status C and enable 1.
        perfResultObject.set("name", perfResultBo.getName());
        perfResultObject.set("person", perfResultBo.getPersonId());
        perfResultObject.set("empposrel", perfResultBo.getEmpPosRelId());
        perfResultObject.set("employee", perfResultBo.getEmployeeId());
        perfResultObject.set("affiliateadminorg", perfResultBo.getAffiliateAdminOrgId());
        perfResultObject.set("depemp", perfResultBo.getDepempId());
        perfResultObject.set("perffilef7", perfResultBo.getPerfFileId());
        perfResultObject.set("activity", perfResultBo.getActivityId());
        perfResultObject.set("assessmodelf7", perfResultBo.getAssessModelId());
        perfResultObject.set("schemef7", perfResultBo.getSchemeId());
        perfResultObject.set("pmdorg", perfResultBo.getPmdOrgId());
        perfResultObject.set("datasource", DataSourceEnum.EXT_INTEGRATION.getCode());
        perfResultObject.set("status", "C");
        perfResultObject.set("enable", "1");

        Long perfId = perfResultBo.getPerfFileId();

        // The perf file is loaded once per row, one query each, whereas synHisPerfResultField
        // loads all perf files in a single call.
        DynamicObject[] perfList = ASSESS_ACTIVITY_DOMAIN_SERVICE.getPerffileListByIds(Collections.singletonList(perfId));

        // When the perf file is not found, the row keeps only the fields above: no cycle type,
        // year, period, activity name, person number or organization names.
        if (ObjectUtils.isEmpty(perfList)) {
            return;
        }

        // The activity's scheme and its cycle type must be present; the yearly pass in
        // savePerfResult later overwrites this cycle type.
        long cycleTypeId = activity.getDynamicObject("scheme")
                .getDynamicObject("cycletype")
                .getLong("id");
        Object year = activity.get("year");
        String assessPeriod = activity.getString("period");
        String activityName = activity.getString("name");

        // Only the first perf file returned supplies the person number and the assignment-derived
        // names.
        String personNumber = perfList[0].getDynamicObject("person").getString("number");

        perfResultObject.set("cycletype", cycleTypeId);
        perfResultObject.set("year", year);
        perfResultObject.set("assessperiod", assessPeriod);
        // The activity period begins with a four-character year; dropping those characters leaves
        // the period part that is stored in period.
        perfResultObject.set("period", assessPeriod.substring(4));
        perfResultObject.set("activityname", activityName);
        perfResultObject.set("personNumber", personNumber);

        DynamicObject empposrelObject = perfList[0].getDynamicObject("empposrel");
        // The names are copied as text from the assignment's admin org, company, position and job
        // at save time.
        perfResultObject.set("adminorgname", empposrelObject.getString("adminorg.name"));
        perfResultObject.set("companyname", empposrelObject.getString("company.name"));
        perfResultObject.set("positionname", empposrelObject.getString("position.name"));
        perfResultObject.set("jobname", empposrelObject.getString("job.name"));
    }

    /**
     * 填充评估规则标尺等级结果分录
     *
     * @param perfResultObject 绩效结果
     * @param perfResultBo     绩效结果BO
     */
    private void setLevelResultEntity(DynamicObject perfResultObject, PerfResultBo perfResultBo) {
        // 获取评估对象的绩效等级
        Long perfLevelId = perfResultObject.getLong("perflevelf7");
        // A missing or zero level id skips the whole entry and only logs. The assess level must be
        // a 1-based number string, because it is parsed and used as a list index.
        if (!ObjectUtils.isEmpty(perfLevelId) && perfLevelId != 0L) {
            String assessLevel = perfResultObject.getString("assesslevel");
            if (HRStringUtils.isEmpty(assessLevel)) {
                log.error("填充标尺等级结果分录失败, 评估对象[{}]的综合绩效等级为空！", perfResultObject.get("name"));
                return;
            }

            // 评估等级对应的分录下标
            int index = Integer.parseInt(assessLevel) - 1;
            // 获取绩效等级分录数据
            DynamicObject perfLevel = PERF_LEVEL_ENTITY_SERVICE.queryOne(perfLevelId);
            // Example: assesslevel 3 gives index 2, so the third row of the level's entryentity
            // supplies assessleveltext, and the third sub-row of each rule map supplies the grade
            // level; a number beyond the configured rows makes get throw.
            DynamicObjectCollection levelConf = perfLevel.getDynamicObjectCollection("entryentity");
            perfResultObject.set("assessleveltext",
                    new LocaleString(levelConf.get(index).getString("levelname")));

            // 获取绩效等级分录中与标尺等级关联映射分录
            DynamicObjectCollection ruleMapEntryEntity = perfLevel.getDynamicObjectCollection("rulemapentryentity");
            // Without rule mappings, assessleveltext is still set above, but no level-result rows
            // are added.
            if (ObjectUtils.isEmpty(ruleMapEntryEntity)) {
                log.error("填充标尺等级结果分录失败, 评估对象[{}]的等级与标尺映射关联分录为空！", perfResultObject.get("name"));
                return;
            }

            // 存储规则等级结果的分录
            DynamicObjectCollection levelResultEntity = perfResultObject.getDynamicObjectCollection("levelresultentity");
            // 标尺等级按id排序
            List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream()
                    .sorted(Comparator.comparing(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getString("id")))
                    .collect(Collectors.toList());

            // Rule maps are visited in order of rule grade id compared as strings, so id 12 comes
            // before id 9. synHisPerfResultField sorts the same way and relies on this order to
            // match rows by position.
            for (int i = 0; i < ruleMapSorted.size(); i++) {
                // 标尺等级
                DynamicObject ruleGrade = ruleMapSorted.get(i).getDynamicObject("rulegrade");
                // 标尺等级编码
                String number = ruleGrade.getString("number");
                // 标尺等级名称
                String ruleGradeName = ruleGrade.getString("name");
                // 标尺与等级映射关联子分录
                DynamicObjectCollection rulesubentryentity = ruleMapSorted.get(i).getDynamicObjectCollection("rulesubentryentity");
                // 标尺Id
                long ruleGradeId = ruleGrade.getLong("id");
                // Each rule grade is queried one by one to read its gradeconfigentry.
                // rulegradelevel in the sub-row is 1-based: for index 2, a sub-row with
                // rulegradelevel 2 reads gradeConfigEntry row 1.
                DynamicObject dynamicObject = RULE_GRADE_ENTITY_SERVICE.queryOne(ruleGradeId);
                // 评估标尺配置分录
                DynamicObjectCollection gradeConfigEntry = dynamicObject.getDynamicObjectCollection("gradeconfigentry");
                // 标尺等级
                int ruleGradeLevelIndex = rulesubentryentity.get(index).getInt("rulegradelevel") - 1;
                String rulegrade = gradeConfigEntry.get(ruleGradeLevelIndex).getString("rulegrade");

                DynamicObject levelResultDy = levelResultEntity.addNew();
                // 默认展示分录第一条
                levelResultDy.set("levelrankshow", i == 0);
                levelResultDy.set("rulelevelnumber", number);
                levelResultDy.set("rulelevelname", ruleGradeName);
                levelResultDy.set("rulelevel", rulegrade);
                // The detail column holds a fixed localized label, not data from the grade.
                levelResultDy.set("leveldetail", ResManager.loadKDString("标尺等级详情", "PerfResultDomainService_0",
                        "opmc-epa-business", new Object[0]));
                levelResultDy.set("rulegrade", ruleGradeId);
            }

        } else {
            // Rows without a level keep an empty level-result entry; this log line is the only
            // record of it.
            log.error("填充标尺等级结果分录失败, 评估对象[{}]的绩效等级名称为空！", perfResultObject.get("name"));
        }
    }

    /**
     * 填充综合结果结果分录
     *
     * @param perfResultObject     绩效结果
     * @param overAllResultEntityBos 绩效结果BO中的综合结果
     */
    private void setOverAllResultEntity(DynamicObject perfResultObject, List<OverAllResultEntityBo> overAllResultEntityBos) {
        // A null or empty list leaves the entry untouched.
        if (ObjectUtils.isEmpty(overAllResultEntityBos)) {
            return;
        }

        // 总评按时间倒序，最新的在前
        DynamicObjectCollection overallResultEntity = perfResultObject.getDynamicObjectCollection("overallresultentity");
        // Rows are sorted newest first by overall time, and rows with empty text are dropped
        // afterwards; the first row kept becomes the default-shown one. Example: texts at times t3
        // (empty), t2 and t1, with t3 > t2 > t1, give two rows, and t2 is shown by default.
        List<OverAllResultEntityBo> sortedCollect = overAllResultEntityBos.stream()
                .sorted(Comparator.comparing(OverAllResultEntityBo::getOverallTime).reversed())
                .filter(bo -> !HRStringUtils.isEmpty(bo.getOverall()))
                .collect(Collectors.toList());

        // These ids are flow run role ids taken from flowrurole, and they are resolved in one
        // query.
        List<Long> roleTypeIdList = sortedCollect.stream().map(OverAllResultEntityBo::getRoleTypeId).collect(Collectors.toList());

        DynamicObject[] dynamicObjects = FLOW_RU_ROLE_ENTITY_SERVICE.queryByRuRoleIds(roleTypeIdList);
        // 流程运行角色Id -> 角色类型Id
        Map<Long, Long> roleTypeMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject.getLong("roletype.id")));

        for (int i = 0; i < sortedCollect.size(); i++) {
            OverAllResultEntityBo bo = sortedCollect.get(i);
            DynamicObject overAllResultDy = overallResultEntity.addNew();
            overAllResultDy.set("oeveralldefshow", i == 0);
            overAllResultDy.set("roletype", roleTypeMap.get(bo.getRoleTypeId()));
            overAllResultDy.set("assessuser", bo.getUserid());
            overAllResultDy.set("overall", bo.getOverall());
            overAllResultDy.set("overalldetail", ResManager.loadKDString("总评详情", "PerfResultDomainService_1",
                    "opmc-epa-business", new Object[0]));
            overAllResultDy.set("overalltime", bo.getOverallTime());
        }
    }

    /**
     * Passes straight to the entity service update and returns its result unchanged.
     */
    public Object[] update(DynamicObject[] dobjs) {

        return PERF_RESULT_ENTITY_SERVICE.update(dobjs);
    }

    /**
     * 为未设置pmdorg的绩效结果按绩效档案组织补全pmdorg
     */
    public void synPmdOrg() {
        // Matches rows whose pmdorg is zero or null, selects only pmdorg and the perf file org,
        // and saves every matched row in one call.
        QFilter filter = new QFilter("pmdorg", "=", 0L).or("pmdorg", "is null", "");
        DynamicObject[] dys = PERF_RESULT_ENTITY_SERVICE.query("pmdorg, perffilef7.org", new QFilter[]{filter});
        for (DynamicObject dy : dys) {
            dy.set("pmdorg", dy.getLong("perffilef7.org.id"));
        }
        PERF_RESULT_ENTITY_SERVICE.save(dys);
    }

    /**
     * Saves the given rows as they are, with no numbering or history versioning, unlike the list
     * overload of savePerfResult.
     */
    public void savePerfResult(DynamicObject[] dys) {
        PERF_RESULT_ENTITY_SERVICE.save(dys);
    }

    public DynamicObject getCycleTypeId(String period) {
        // The first enum constant, in declaration order, whose ref occurs in the period wins, so
        // reordering the enum changes the result. "1010_S" (year) is used when nothing matches. Despite
        // the name, a DynamicObject is returned.
        String number = Arrays.stream(CycleTypeEnum.values())
                .filter(cycleTypeEnum -> period.contains(cycleTypeEnum.getRef()))
                .map(CycleTypeEnum::getNumber)
                .findFirst()
                .orElse("1010_S");

        // Looks up the cycle type by the chosen number; synPerfResultField stores the returned
        // object directly in cycletype.
        return CYCLE_TYPE_ENTITY_SERVICE.getIdByNumber(number);
    }

    /**
     * 同步绩效结果新增的字段数据
     */
    public void synHisPerfResultField() {
        // 非历史导入的绩效结果数据
        QFilter filter = new QFilter("datasource", "!=", DataSourceEnum.HIS_PERRESULT.getCode());
        // Loads every result that did not come from the historical import, with all fields, and
        // rewrites derived fields on the rows in memory before a single save at the end.
        DynamicObject[] dys = PERF_RESULT_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{filter});
        // 绩效档案
        List<Long> perfIds = Arrays.stream(dys)
                .map(dy -> dy.getLong("perffilef7.id"))
                .collect(Collectors.toList());
        // Perf files, assessment forms and performance levels are each loaded in one batch and
        // kept in maps keyed by primary key, so the loop below runs no queries; on a duplicate key
        // the first entry is kept.
        DynamicObject[] perffileList = ASSESS_ACTIVITY_DOMAIN_SERVICE.getPerffileListByIds(perfIds);
        Map<Object, DynamicObject> perffileMap = Arrays.stream(perffileList)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (k1, k2) -> k1));

        // 存储考核表-综合绩效等级的Map
        Object[] assessformIds = Arrays.stream(dys)
                .map(dy -> {
                    // Results without an activity, or without an assessment form on it, contribute
                    // no id and later skip the level-entry step.
                    if (dy.getDynamicObject("activity") != null && dy.getDynamicObject("activity").getDynamicObject("assessform") != null) {
                        return dy.getDynamicObject("activity").getDynamicObject("assessform").getPkValue();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .distinct()
                .toArray();
        DynamicObject[] assessForms = ASSESS_FORM_ENTITY_SERVICE.loadDynamicObjectArray(assessformIds);
        // Forms without a sumperflevel are left out of the map, so their results keep their level
        // entries as stored.
        Map<Object, Object> assessFormMap = Arrays.stream(assessForms)
                .filter(dy -> dy.getDynamicObject("sumperflevel") != null)
                .collect(Collectors.toMap(DataEntityBase::getPkValue,
                        dy -> dy.getDynamicObject("sumperflevel").getPkValue(),(k1, k2) -> k1));

        // 存储绩效等级的Map
        DynamicObject[] perfLevels = PERF_LEVEL_ENTITY_SERVICE.loadDynamicObjectArray(assessFormMap.values().stream().distinct().toArray());
        Map<Object, DynamicObject> perfLevelMap = Arrays.stream(perfLevels)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (k1, k2) -> k1));

        // Except for personNumber, each field below is set only when its source exists, so a
        // result missing a scheme, activity, perf file or assignment keeps its stored values for
        // those fields.
        for (DynamicObject dy : dys) {
            // 设置绩效周期类型
            if (dy.getDynamicObject("schemef7") != null && dy.getDynamicObject("schemef7").getDynamicObject("cycletype") != null) {
                long cycleTypeId = dy.getDynamicObject("schemef7")
                        .getDynamicObject("cycletype")
                        .getLong("id");
                dy.set("cycletype", cycleTypeId);
            }

            if (dy.getDynamicObject("activity") != null) {
                Object year = dy.getDynamicObject("activity").get("year");
                String assessPeriod = dy.getDynamicObject("activity").getString("period");
                String activityName = dy.getDynamicObject("activity").getString("name");

                if (StringUtils.isNotBlank(assessPeriod)) {
                    dy.set("assessperiod", assessPeriod);
                    // Same derivation as in copyProperties: the first four characters of the
                    // activity period are dropped; a blank period leaves both fields as stored.
                    dy.set("period", assessPeriod.substring(4));
                }

                dy.set("year", year);
                dy.set("activityname", activityName);
            }

            // 填充人员工号
            String personNumber = dy.getString("person.number");
            dy.set("personNumber", personNumber);

            // 根据绩效档案同步员工任职信息
            Object perfId = dy.getLong("perffilef7.id");
            DynamicObject perffile = perffileMap.get(perfId);

            // A perf file not returned by the batch load leaves the four organization name fields
            // as stored.
            if (perffile != null) {
                DynamicObject empposrelObject = perffile.getDynamicObject("empposrel");

                if (empposrelObject != null) {
                    if (empposrelObject.getDynamicObject("adminorg") != null) {
                        dy.set("adminorgname", empposrelObject.getString("adminorg.name"));
                    }
                    if (empposrelObject.getDynamicObject("company") != null) {
                        dy.set("companyname", empposrelObject.getString("company.name"));
                    }
                    if (empposrelObject.getDynamicObject("position") != null) {
                        dy.set("positionname", empposrelObject.getString("position.name"));
                    }
                    if (empposrelObject.getDynamicObject("job") != null) {
                        dy.set("jobname", empposrelObject.getString("job.name"));
                    }
                }
            }

            // 补充标尺等级结果中的标尺
            if (dy.getDynamicObject("activity") != null && dy.getDynamicObject("activity").getDynamicObject("assessform") != null) {
                Object assessformId = dy.getDynamicObject("activity").getDynamicObject("assessform").getPkValue();
                Object sumperflevelId = assessFormMap.get(assessformId);

                if (sumperflevelId != null) {
                    // 获取绩效等级分录数据
                    DynamicObject perfLevel = perfLevelMap.get(sumperflevelId);

                    if (perfLevel != null) {
                        // 获取绩效等级分录中与标尺等级关联映射分录
                        DynamicObjectCollection ruleMapEntryEntity = perfLevel.getDynamicObjectCollection("rulemapentryentity");

                        if (!ObjectUtils.isEmpty(ruleMapEntryEntity)) {
                            // 存储规则等级结果的分录
                            DynamicObjectCollection levelResultEntity = dy.getDynamicObjectCollection("levelresultentity");
                            // 标尺等级按id排序
                            List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream()
                                    .sorted(Comparator.comparing(ruleMapDy -> ruleMapDy.getDynamicObject("rulegrade").getString("id")))
                                    .collect(Collectors.toList());

                            // Unlike setLevelResultEntity, this loop adds no rows. It only writes
                            // rulegrade onto existing level-result rows by position, relying on
                            // both methods sorting rule maps by the same string id order; rule
                            // maps beyond the existing row count are ignored.
                            for (int i = 0; i < ruleMapSorted.size(); i++) {
                                // 标尺等级
                                if (ruleMapSorted.get(i) != null && ruleMapSorted.get(i).getDynamicObject("rulegrade") != null) {
                                    long ruleGradeId = ruleMapSorted.get(i).getDynamicObject("rulegrade").getLong("id");
                                    if (i < levelResultEntity.size()) {
                                        levelResultEntity.get(i).set("rulegrade", ruleGradeId);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        PERF_RESULT_ENTITY_SERVICE.save(dys);
    }

    /**
     * Fixes results that came from the historical import. Cycle type is derived from the stored
     * period text through getCycleTypeId, and employee and depemp are copied from the perf file.
     * Only the listed fields are queried before the rows are saved back.
     */
    public void synPerfResultField() {
        QFilter filter = new QFilter("datasource", "=", DataSourceEnum.HIS_PERRESULT.getCode());
        DynamicObject[] dys = PERF_RESULT_ENTITY_SERVICE.query("perffilef7.depemp, perffilef7.employee, period, cycletype, depemp, employee",
                new QFilter[]{filter});
        for (DynamicObject dy : dys) {
            String period = dy.getString("period");
            // A blank period leaves cycletype as stored.
            if (StringUtils.isNotBlank(period)) {
                DynamicObject cycleType = getCycleTypeId(period);
                dy.set("cycletype", cycleType);
            }

            DynamicObject perffile = dy.getDynamicObject("perffilef7");
            if (perffile != null) {
                dy.set("employee", perffile.getDynamicObject("employee"));
                dy.set("depemp", perffile.getDynamicObject("depemp"));
            }
        }
        PERF_RESULT_ENTITY_SERVICE.save(dys);
    }

    /**
     * 根据绩效档案bo id查询绩效结果
     * @param perfFileBoId 绩效档案bo id
     * @return 绩效结果
     */
    public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
        // Delegates the lookup by perf file business object id to the entity service.
        return PERF_RESULT_ENTITY_SERVICE.queryByPerfBoId(perfFileBoId);
    }
}

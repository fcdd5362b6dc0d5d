package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class ActEvalObjManageDomainService {

    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY = ExecuteSchemeEntityService.getInstance();
    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE = AssessFormEntityService.getInstance();
    private static final CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = CoorganizerEntityService.getInstance();
    private static final PerffileEntityService PERFFILE_ENTITY_SERVICE = PerffileEntityService.getInstance();
    private static final MpCalcItemEntityService MP_CALC_ITEM_ENTITY_SERVICE = MpCalcItemEntityService.getInstance();
    private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE = MpRuleEntityService.getInstance();
    private static final FlowRuTaskIndEntryService FLOW_RU_TASK_IND_ENTRY_SERVICE = FlowRuTaskIndEntryService.getInstance();
    private static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY_SERVICE = PerfLevelEntityService.getInstance();

    /**
     * sync attach data when create cooporganizer
     *
     * @param coorganizerDyV DynamicObject
     */
    public void syncAttach(DynamicObject coorganizerDyV) {
        // Only an unshared coorganizer gets through; copies carry a nonzero sourceid, so syncing a
        // copy does nothing.
        if (coorganizerDyV.getLong("sourceid") != 0) {
            return;
        }

        // Pointing sourceid at its own id marks this record as the shared source, so a second call
        // returns early.
        coorganizerDyV.set("sourceid", coorganizerDyV.getLong("id"));
        COORGANIZER_ENTITY_SERVICE.saveOne(coorganizerDyV);

        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        QFilter filter = new QFilter("fbilltype", "=", "epa_cooporganizer");
        filter.and("finterid", "=", Long.toString(coorganizerDyV.getLong("id")));
        // 找到这个协助者的所有附件数据
        DynamicObject[] attachs = attachmentServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});

        // 找到这个人在所有过程中的其他协助者类型的数据
        QFilter coorCopyFilter = new QFilter("authorized.id", "=", coorganizerDyV.getLong("authorized.id"));
        // Other coorganizer rows of the same person in the same activity, excluding this row's own
        // business type.
        coorCopyFilter.and("thisbusiness", "!=", coorganizerDyV.getString("thisbusiness"));
        coorCopyFilter.and("activity", "=", coorganizerDyV.getLong("activity"));
        DynamicObject[] coorcopy = COORGANIZER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{coorCopyFilter});

        // 更新其他协助者类型的sourceid 为被共享的协助者id
        for (DynamicObject coorganizer : coorcopy) {
            // Every copy now points back to this record as its source.
            coorganizer.set("sourceid", coorganizerDyV.getLong("id"));
        }
        COORGANIZER_ENTITY_SERVICE.save(coorcopy);
        // 将其他的协助者类型id放入list
        List<Long> coorIdList = Arrays.stream(coorcopy).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> attachments = new ArrayList<>(16);
        long[] ids = new long[0];
        int index = 0;
        if (attachs.length > 0) {
            // One id per attachment per copy, e.g. 3 attachments and 2 copies need 6 ids. When
            // there are no attachments, no ids are generated and the loops below add nothing.
            ids = ORM.create().genLongIds("bos_attachment", attachs.length * coorIdList.size());
        }
        for (int i = 0; i < coorIdList.size(); i++) {
            for (DynamicObject dynamicObject : attachs) {
                DynamicObject emptyDynamicObject = attachmentServiceHelper.generateEmptyDynamicObject();
                // 原始附件中获取的数据复制给新的批量附件数据对象
                HRDynamicObjectUtils.copy(dynamicObject, emptyDynamicObject);
                // index runs across both loops, so each clone takes the next id. A fresh id keeps
                // the clone from overwriting the source attachment.
                emptyDynamicObject.set("id", ids[index++]);
                // The clone is attached to the copy rather than the source coorganizer.
                emptyDynamicObject.set("finterid", coorIdList.get(i));
                emptyDynamicObject.set("fbilltype", "epa_cooporganizer");
                attachments.add(emptyDynamicObject);
            }
        }

        attachmentServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    /**
     * reset default mpRule
     *
     * @param objIds obj list
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> objIds) {
        // Clears any custom rule and sets mprsource to 2.
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryMpByObjIds(objIds);
        for (DynamicObject obj : objects) {
            obj.set("ismprmodify", false);
            obj.set("mprsource", 2);
            obj.set("mprule", null);
            obj.set("mprealrule", null);
        }
        // Saved before the recalculation so that it works from the reset rule fields.
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(objects);
        // 调用汇总计算-重置默认规则
        PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = new PerfSumCalDomainService();
        return PERF_SUM_CAL_DOMAIN_SERVICE.batchCalPerfSumData(objIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    /**
     * 根据过程对象id查询算法执行结果
     */
    public DynamicObject[] queryMpResultByObjId(Long objId) {
        return MP_CALC_ITEM_ENTITY_SERVICE.queryMpResultByObjId(objId);
    }


    /**
     * 根据id查询考核算法
     */
    public DynamicObject queryMpRuleByPkValue(Object pkValue) {
        return MP_RULE_ENTITY_SERVICE.loadSingle(pkValue);
    }

    /**
     * 根据任务实体id批量查询任务实体
     */
    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        return FLOW_RU_TASK_IND_ENTRY_SERVICE.loadDynamicObjectArray(taskEntryIds);
    }

    /**
     * 根据任务实体信息查询任务信息
     */
    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        DynamicObject[] taskEntryDys = FLOW_RU_TASK_IND_ENTRY_SERVICE.loadDynamicObjectArray(taskEntryIds);
        List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id")).collect(Collectors.toList());
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);
    }

    /**
     * 根据流程id查询流程实体
     */
    public DynamicObject queryFlowById(Long perflowId) {
        return PERF_WORK_FLOW_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", perflowId));
    }


    /**
     * 根据mplop映射等级名称
     */
    public String mplopMapping(long flowId, long assessFormId, String mplop) {
        DynamicObject perfworkflow = PERF_WORK_FLOW_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", flowId));
        String mplevelset = perfworkflow.getString("mplevelset");
        Long sumperflevelId;
        // When mplevelset is "1", the level scheme comes from the assess form; any other value
        // takes it from the workflow.
        if ("1".equals(mplevelset)) {
            DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryOne(assessFormId);
            sumperflevelId = assessForm.getLong("sumperflevel.id");
        } else {
            sumperflevelId = perfworkflow.getLong("sumperflevel.id");
        }
        return getMappingResultByMplop(sumperflevelId, mplop);
    }


    /**
     * 获取mplop确定的等级结果
     */
    public String getMappingResultByMplop(Long sumperflevelId, String mplop) {
        // A missing scheme id, a zero id or a blank mplop gives an empty result.
        if (sumperflevelId == null || sumperflevelId == 0 || StringUtils.isBlank(mplop)) {
            return "";
        }

        // 获取绩效等级方案;
        DynamicObject sumperflevel = PERF_LEVEL_ENTITY_SERVICE.queryOne(sumperflevelId);
        // 从绩效等级方案的entryentity分录中获取等级名与等级排序号的映射;
        DynamicObjectCollection cols = sumperflevel.getDynamicObjectCollection("entryentity");
        // mplop must parse as an int, or parseInt throws NumberFormatException. It is matched
        // against the entry seq, e.g. "2" returns the levelname of the entry with seq 2. The first
        // match wins, and no match gives "".
        return cols.stream().filter(dy -> dy.getInt("seq") == Integer.parseInt(mplop)).map(dy -> dy.getString("levelname")).findFirst().orElse("");
    }

    /**
     * 判断工作流是否只有汇总，并且不显示设定目标/目标调整和评价过程接口
     */
    public boolean isDependentSummary(Long perfworkflowId) {
        DynamicObject perfWorkflow = PERF_WORK_FLOW_ENTITY_SERVICE.loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean haveSum = false, haveTarget = false, haveEval = false;
        // A node absent from the entries counts as not shown. If a node appears twice, the last
        // entry decides.
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if (NodeTabMapEnum.PERF_SUM.getNodeId() == node) {
                haveSum = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() == node) {
                haveTarget = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId() == node) {
                haveEval = dy.getBoolean("isshow");
            }
        }
        // True only when the summary node is shown and neither the target node nor the evaluation
        // node is.
        return haveSum && (!haveEval) && (!haveTarget);
    }


    /**
     * 升级时把【执行方案】中【评分体系】和【等级方案】同步到【活动评估对象】中该单据的【最终执行方项评分体系】/【最终配置方项评分体系】  【最终执行方项等级方案】/【最终配置方项等级方案】字段
     */
    public void synFsopAndCfsop() {
        DynamicObject[] objects = ACT_EVAL_OBJ_ENTITY_SERVICE.queryUpgradeDatas();
        List<DynamicObject> list = Arrays.asList(objects);
        // Processes the upgrade data in batches of 500.
        ListUtils.excute(list, 500, this::batchSynFsopAndCfsop);
    }

    private void batchSynFsopAndCfsop(List<DynamicObject> objects) {
        // objects 中所有的执行方案id
        List<Long> executeSchemeIds = objects.stream().map(dy -> dy.getLong("activity.executescheme.id")).distinct().collect(Collectors.toList());
        DynamicObject[] executeSchemes = EXECUTE_SCHEME_ENTITY.queryListByIds(executeSchemeIds);
        // 执行方案map 执行方案id->考核表id
        Map<Long, Long> schemeToFormMap = Arrays.stream(executeSchemes).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("assessform.id"), (k1, k2) -> k1));
        // 所有考核表
        List<Long> assessFormIds = Arrays.stream(executeSchemes).map(dy -> dy.getLong("assessform.id")).distinct().collect(Collectors.toList());
        DynamicObject[] assessForms = ASSESS_FORM_ENTITY_SERVICE.queryScoreAndLevel(assessFormIds);
        // 考核表map
        Map<Long, DynamicObject> formMap = Arrays.stream(assessForms).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (k1, k2) -> k1));
        for (DynamicObject obj : objects) {
            long executeschemeId = obj.getLong("activity.executescheme.id");
            Long formId = schemeToFormMap.get(executeschemeId);
            DynamicObject assessForm = formMap.get(formId);
            // Objects whose scheme or form is not found keep their values but are still saved
            // below.
            if (assessForm == null) {
                continue;
            }
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
            // The same score system and level scheme go to both the executing-side and the
            // configuring-side fields.
            obj.set("fsopscoresystem", scoresystem);
            obj.set("cfsopscoresystem", scoresystem);
            obj.set("floplevel", sumperflevel);
            obj.set("cfloplevel", sumperflevel);
        }
        ACT_EVAL_OBJ_ENTITY_SERVICE.save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * 通过过程对象获取人员信息
     */
    public Map<Long, Map<String, Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList) {
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(16);
        DynamicObject[] actevalObjDyns = ACT_EVAL_OBJ_ENTITY_SERVICE.queryActivityEvaluationObjectById("id,perffile.id", evalObjIdList);
        List<Long> perfFileIdList = Arrays.stream(actevalObjDyns).map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList());
        DynamicObject[] perfFiles = PERFFILE_ENTITY_SERVICE.getPerffileListByIds("id,name,depemp.id", perfFileIdList);
        // toMap without a merge function throws IllegalStateException on a duplicate id.
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (Long evalObjId : evalObjIdList) {
            // A null from the lambda leaves no entry, so ids with no evaluation object are absent
            // from the result. Duplicate ids in the input are computed only once.
            resultMap.computeIfAbsent(evalObjId, v -> {
                Map<String, Object> perfFileMap = new HashMap<>(16);
                if (actevalObjMap.get(evalObjId) != null) {
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    DynamicObject perfFileDyn = perFilesMap.get(perFileId);
                    // depempId is a Long when the perf file is found and "" otherwise, so callers
                    // must handle both types.
                    perfFileMap.put("depempId", perfFileDyn == null ? "" : perfFileDyn.getLong("depemp.id"));
                    perfFileMap.put("name", perfFileDyn == null ? "" : perfFileDyn.getString("name"));
                    return perfFileMap;
                }
                return null;
            });
        }
        return resultMap;
    }

}

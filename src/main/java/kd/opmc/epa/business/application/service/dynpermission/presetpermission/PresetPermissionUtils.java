/*
 * Assembles a DynamicPermissionConfigVO from an execute scheme: it loads the performance workflow
 * and assessment form, names and numbers the permission, and fills two maps keyed by assessment
 * node id, one of scope area entries and one of content area entries. The path depends on whether
 * the workflow shows its target-formulation node. If so, scope areas are built before content
 * areas from the form's score system and each flow entry's node definitions. If not, only summary
 * content areas for result confirmation and completion check are built. The public exclude-summary
 * method reads the scope map, so it needs a VO that already holds that map.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

import org.apache.commons.lang3.RandomStringUtils;

public class PresetPermissionUtils {

    /**
     * Singletons used to query the assessment form, its score system and the node definitions of a
     * workflow version.
     */
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();
    private static final FlowDefProcDomainService FLOWDEFPROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();

    private PresetPermissionUtils() {}

    /**
     * Loads the workflow by the given id instead of reading it from the scheme, and uses the given
     * assessFormId instead of the scheme's own assessform field.
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme, Long perfWorkFlowId, Long assessFormId) {
        DynamicObject perfWorkflow = BusinessDataServiceHelper.loadSingle(perfWorkFlowId,
                "epa_perfworkflow");
        return getDynamicPermissionConfigVO(executeScheme, perfWorkflow, assessFormId);
    }

    /**
     * perfworkflow and assessform may hold either a bare Long id or a referenced object, so each
     * is read directly when it is a Long and through its .id property otherwise.
     */
    public static DynamicPermissionConfigVO setDynamicPermissionConfigVO(DynamicObject executeScheme) {
        // 绩效流程
        Long perfWorkFlowId = executeScheme.get("perfworkflow") instanceof Long
                ? executeScheme.getLong("perfworkflow")
                : executeScheme.getLong("perfworkflow.id");
        DynamicObject perfWorkflow = BusinessDataServiceHelper
                .loadSingle(perfWorkFlowId, "epa_perfworkflow");
        //评估表单
        Long assessFormId = executeScheme.get("assessform") instanceof Long
                ? executeScheme.getLong("assessform")
                : executeScheme.getLong("assessform.id");
        return getDynamicPermissionConfigVO(executeScheme, perfWorkflow, assessFormId);
    }

    private static DynamicPermissionConfigVO getDynamicPermissionConfigVO(DynamicObject executeScheme, DynamicObject perfWorkflow, Long assessFormId) {
        DynamicPermissionConfigVO dynamicPermissionConfigVO = new DynamicPermissionConfigVO();
        dynamicPermissionConfigVO.setPerfWorkflow(perfWorkflow);
        // 初始化map
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
        //方案
        dynamicPermissionConfigVO.setExcuteScheme(executeScheme);
        dynamicPermissionConfigVO.setPermissionName(executeScheme.getString("name"));
        // The number is the scheme id, a fixed 1 and six random alphanumeric characters, for
        // example "1001-1-a8Kz3Q", so two builds from one scheme get different numbers.
        dynamicPermissionConfigVO.setPermissionNumber(executeScheme.getString("id") + "-"
                + "1" + "-" + RandomStringUtils.randomAlphanumeric(6));
        //评估表单
        if (assessFormId != 0L) {
            // Reached only for a nonzero assessFormId; a zero id leaves the VO without a form.
            DynamicObject assessForm = BusinessDataServiceHelper
                    .loadSingle(assessFormId, "epa_assessform");
            dynamicPermissionConfigVO.setAssessForm(assessForm);
        }
        // Both maps start empty and are stored in the VO before any helper runs, so the later
        // steps add to them through the VO.
        dynamicPermissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);
        dynamicPermissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);
        // Each flow entry row supplies an assessment node id (passnode) and a workflow version id
        // (flowvid); these rows are used only on the target-formulation path.
        DynamicObjectCollection flowEntries = perfWorkflow.getDynamicObjectCollection("flowentry");
        //判断是否有结果确认节点
        Long resultConfirmationCount = perfWorkflow.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(dynamicObject -> PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(dynamicObject.getLong("node.id")))
                .filter(dynamicObject -> dynamicObject.getBoolean("isshow")).count();
        // 1.取所有的流程节点，标签节点的ID为目标制定，并判断其是否显示
        Boolean haveTarOrEval = perfWorkflow.getDynamicObjectCollection("entryentity").stream()
                .filter(dy -> dy.getDynamicObject("node").getLong("id")
                        == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                .map(dy -> dy.getBoolean("isshow")).findFirst()
                .orElse(Boolean.FALSE);
        // haveTarOrEval is the isshow flag of the first entryentity row whose node is the
        // target-formulation node, or false when no row matches. resultConfirmationCount counts
        // the shown result-confirmation rows and is used only as a greater-than-zero test further
        // on.
        if (haveTarOrEval) {
            //设置评估表单当中的区域集
            setScopeAreaEntriesMap(dynamicPermissionConfigVO, assessFormId, flowEntries, resultConfirmationCount);

            //设置区域集当中字段集 绩效评估目标与评估节点当中字段集
            setFieldAreaEntriesMap(dynamicPermissionConfigVO, assessFormId, flowEntries, resultConfirmationCount);
        } else {
            // 2.依据完成度节点与结果确认节点是否隐藏，确定是否组装查看、编辑
            setSummaryFieldAreaEntriesMap(dynamicPermissionConfigVO, resultConfirmationCount);
        }
        return dynamicPermissionConfigVO;
    }

    /**
     * Used when target formulation is hidden. Result-confirmation content is built only if at
     * least one shown result-confirmation row exists, while completion-check content is always
     * built. An empty list is never stored, so a node with nothing to show has no key rather than
     * an empty list.
     */
    private static void setSummaryFieldAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long resultConfirmationCount) {
        // 当结果确认节点中，所有内容区域都已隐藏，移除结果确认节点的查看/编辑权限
        if (resultConfirmationCount > 0L) {
            List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils
                    .processSummaryResultAndCompleteContentArea(PassessNodeEnum.RESULT_CONFIRMATION.getValue(),
                            dynamicPermissionConfigVO.getPerfWorkflow());
            if (!contentAreaEntryList.isEmpty()) {
                dynamicPermissionConfigVO.getContentAreaEntriesMap()
                        .put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), contentAreaEntryList);
            }
        }
        // 完成度检查节点内容区域
        List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils
                .processSummaryResultAndCompleteContentArea(PassessNodeEnum.COMPLETE_CHECK.getValue(),
                        dynamicPermissionConfigVO.getPerfWorkflow());
        if (!contentAreaEntryList.isEmpty()) {
            dynamicPermissionConfigVO.getContentAreaEntriesMap()
                    .put(PassessNodeEnum.COMPLETE_CHECK.getValue(), contentAreaEntryList);
        }
    }

    /**
     * Reads the score system's areaconfentry rows and derives the area collection, the employee
     * and summary form data, and the set of area field ids. It then asks ScopeAreaUtils to process
     * each flow entry's node with that entry's full list of node definitions.
     */
    private static void setScopeAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO,
            Long assessFormId,
            DynamicObjectCollection flowEntries,
            Long resultConfirmationCount) {
        //评估表单-积分体系 就是查看区域集
        //取区域集
        DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(assessFormId);
        DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
        //取评估表单
        DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(assessFormId);
        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
        //关联字段为区域集字段，但不在方案当中配置的区域集--可查看/编辑
        Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO);

        // 获取绩效节点
        for (DynamicObject entry : flowEntries) {
            //流程节点
            Long assessNodeId = entry.getLong("passnode");
            //绩效工作流
            Long workflowId = entry.getLong("flowvid");
            // Node definitions are loaded separately for each flow entry, including entries that
            // share a flowvid.
            DynamicObjectCollection allNodeDefByWorkflowIds = FLOWDEFPROC_DOMAIN_SERVICE
                    .getAllNodeDefByWorkflowId(workflowId);
            //计算范围区域集
            ScopeAreaUtils.processScopeAreaEntry(areaFieldNameSet, assessNodeId, allNodeDefByWorkflowIds, dynamicPermissionConfigVO);
        }
        // 结果确认内置区域集
        if (resultConfirmationCount > 0L) {
            // Built-in entries for result confirmation and completion check are added after the
            // loop. Map.put replaces any list the loop stored under the same node id, and empty
            // results are skipped, so an earlier list survives in that case.
            List<ScopeAreaEntry> list = ScopeAreaUtils
                    .processResultAndCompleteAreaEntry(areaFieldNameSet, PassessNodeEnum.RESULT_CONFIRMATION.getValue());
            if (!list.isEmpty()) {
                dynamicPermissionConfigVO.getScopeAreaEntriesMap()
                        .put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), list);
            }
        }
        // 完成度检查节点内置区域集
        List<ScopeAreaEntry> list = ScopeAreaUtils
                .processResultAndCompleteAreaEntry(areaFieldNameSet, PassessNodeEnum.COMPLETE_CHECK.getValue());
        if (!list.isEmpty()) {
            dynamicPermissionConfigVO.getScopeAreaEntriesMap()
                    .put(PassessNodeEnum.COMPLETE_CHECK.getValue(), list);
        }
    }

    /**
     * Repeats the score system and form queries of setScopeAreaEntriesMap and builds content areas
     * for each flow entry through ContentAreaUtils. It then adds the result-confirmation list
     * (only when that node is shown) and the completion-check list under the same skip-empty and
     * replace rules.
     */
    private static void setFieldAreaEntriesMap(DynamicPermissionConfigVO dynamicPermissionConfigVO,
            Long assessFormId,
            DynamicObjectCollection flowEntries,
            Long resultConfirmationCount) {
        DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(assessFormId);
        DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
        DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(assessFormId);
        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
        for (DynamicObject entry : flowEntries) {
            Long assessNodeId = entry.getLong("passnode");
            Long workflowId = entry.getLong("flowvid");
            DynamicObjectCollection allNodeDefByWorkflowIds = FLOWDEFPROC_DOMAIN_SERVICE
                    .getAllNodeDefByWorkflowId(workflowId);
            //绩效评估节点 不包含汇总 人员区域集相关
            ContentAreaUtils.processContentArea(dynamicPermissionConfigVO, areColls, empSumBO,
                    assessNodeId, allNodeDefByWorkflowIds, areaCollBO);
        }
        if (resultConfirmationCount > 0L) {
            List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils
                    .processResultAndCompleteContentArea(areColls, empSumBO, PassessNodeEnum.RESULT_CONFIRMATION.getValue(),
                            areaCollBO, dynamicPermissionConfigVO.getPerfWorkflow());
            if (!contentAreaEntryList.isEmpty()) {
                dynamicPermissionConfigVO.getContentAreaEntriesMap()
                        .put(PassessNodeEnum.RESULT_CONFIRMATION.getValue(), contentAreaEntryList);
            }
        }
        List<ContentAreaEntry> contentAreaEntryList = ContentAreaUtils
                .processResultAndCompleteContentArea(areColls, empSumBO, PassessNodeEnum.COMPLETE_CHECK.getValue(),
                        areaCollBO, dynamicPermissionConfigVO.getPerfWorkflow());
        if (!contentAreaEntryList.isEmpty()) {
            dynamicPermissionConfigVO.getContentAreaEntriesMap()
                    .put(PassessNodeEnum.COMPLETE_CHECK.getValue(), contentAreaEntryList);
        }
    }

    /**
     * Builds content entries for one node without summary areas, adding employee and summary areas
     * first and other areas after, with 0L passed as the last two arguments of both calls. The
     * list is returned, not stored in the VO. As a side effect, the node gets built-in scope
     * entries when the VO's scope map has no non-empty list for it, so that map must already be
     * set.
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentAreaExcludeSummary(DynamicPermissionConfigVO dynamicPermissionConfigVO,
            Long assessFormId,
            Long assessNodeId) {
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(assessFormId);
        DynamicObjectCollection areColls = areaForm.getDynamicObjectCollection("areaconfentry");
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(areColls);
        DynamicObject empAndSumForm = ASSESS_FORM_DOMAIN_SERVICE.queryAssessForm(assessFormId);
        EmpSumBO empSumBO = PresetUtils.setEmpAndSum(empAndSumForm);
        ContentAreaUtils.processEmpAndSumAreaExcludeSummary(contentAreaEntryList, empSumBO, assessNodeId, 0L,
                0L);
        ContentAreaUtils.processOthersAreaExcludeSummary(contentAreaEntryList, areColls, assessNodeId, areaCollBO, 0L,
                0L);
        // An absent key, a null value and an empty list are all treated as missing, so an existing
        // non-empty scope list is never overwritten here.
        if (!dynamicPermissionConfigVO.getScopeAreaEntriesMap().containsKey(assessNodeId) ||
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(assessNodeId) == null ||
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(assessNodeId).size() < 1) {
            Set<Long> areaFieldNameSet = PresetUtils.getAreaFieldNameSet(areColls, empSumBO, areaCollBO);
            List<ScopeAreaEntry> list = ScopeAreaUtils.processResultAndCompleteAreaEntry(areaFieldNameSet, assessNodeId);
            if (!list.isEmpty()) {
                dynamicPermissionConfigVO.getScopeAreaEntriesMap().put(assessNodeId, list);
            }
        }
        return contentAreaEntryList;
    }
}

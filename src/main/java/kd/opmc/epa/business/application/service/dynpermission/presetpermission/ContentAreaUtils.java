package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.business.domain.permission.utils.PermissionFieldMap;
import kd.opmc.epa.common.enums.per.AreaEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.EmpSumBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

import org.apache.commons.lang3.StringUtils;

/**
 * 作用：用于对权限配置中的内容区域（区域及其字段的查看/编辑/必录）进行补充
 * <p>
 * An area of the assess form goes into a node's content when the area settings
 * (PermissionAreaMap) hold a display setting for its key, and each of its fields when the field
 * settings (PermissionFieldMap) hold one for the field's key. The keys are built by MapKeyUtils from
 * the assess node, the node type and the flow node.
 * <p>
 * "Summary" in the method names is the summary part of a node: the summary area (汇总区, the sum
 * configuration of the form) for the node's own content, and the built-in summary-info area
 * (汇总信息区) when no indicator area is shown. The "ExcludeSummary" methods leave it out.
 */
public class ContentAreaUtils {

    /**
     * 表单区域注册业务id of the built-in summary-info area; it is both its page id and its
     * instance id.
     */
    private static final long SUMMARY_INFO_AREA_REG_ID = 1960097310314606592L;

    private ContentAreaUtils() {
    }

    /**
     * 按流程节点对权限配置的内容区域进行补充: for every flow node of the assess node, the content of the
     * employee-info, summary and other areas is put under the flow node's id. Nodes without any
     * content get no entry. A null node collection leaves the config unchanged.
     */
    public static void processContentArea(DynamicPermissionConfigVO dynamicPermissionConfigVO,
                                          DynamicObjectCollection areColls, EmpSumBO empSumBO, Long assessNodeId,
                                          DynamicObjectCollection flowNodes, AreaCollBO areaCollBO) {
        if (flowNodes == null) {
            return;
        }
        for (DynamicObject flowNode : flowNodes) {
            Long nodeTypeId = flowNode.getLong("nodetype.id");
            Long flowNodeId = flowNode.getLong("id");
            List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>(10);
            processEmpAndSumArea(contentAreaEntryList, empSumBO, assessNodeId, nodeTypeId, flowNodeId);
            processOthersArea(contentAreaEntryList, areColls, assessNodeId, areaCollBO, flowNodeId, nodeTypeId);
            if (!contentAreaEntryList.isEmpty()) {
                dynamicPermissionConfigVO.getContentAreaEntriesMap().put(flowNodeId, contentAreaEntryList);
            }
        }
    }

    /**
     * 结果确认/完成度检查节点的内容区域: the employee-info, summary and other areas of the form, with
     * keys that ignore node type and flow node. Empty when the node is hidden in the performance
     * workflow, or when none of its areas is displayed.
     */
    public static List<ContentAreaEntry> processResultAndCompleteContentArea(DynamicObjectCollection areColls,
                                                                             EmpSumBO empSumBO, Long assessNodeId,
                                                                             AreaCollBO areaCollBO,
                                                                             DynamicObject perfWorkflow) {
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>(10);
        if (isNodeHidden(perfWorkflow, assessNodeId)) {
            return contentAreaEntryList;
        }
        processEmpAndSumArea(contentAreaEntryList, empSumBO, assessNodeId, 0L, 0L);
        processOthersArea(contentAreaEntryList, areColls, assessNodeId, areaCollBO, 0L, 0L);
        return anyAreaDisplayed(contentAreaEntryList) ? contentAreaEntryList : new ArrayList<>(0);
    }

    /**
     * 结果确认/完成度检查节点只有汇总信息时的内容区域: the built-in summary-info area alone. Empty when the
     * node is hidden in the performance workflow or the area is not displayed there.
     */
    public static List<ContentAreaEntry> processSummaryResultAndCompleteContentArea(Long assessNodeId,
                                                                                    DynamicObject perfWorkflow) {
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>(1);
        if (isNodeHidden(perfWorkflow, assessNodeId)) {
            return contentAreaEntryList;
        }
        String key = MapKeyUtils.getAreaCombineKey(assessNodeId, 0L, SUMMARY_INFO_AREA_REG_ID, 0L);
        String areaName = ResManager.loadKDString("汇总信息区", "ContentAreaUtils_0", "opmc-epa-business");
        ContentAreaEntry areaEntry = newAreaEntry(areaName, SUMMARY_INFO_AREA_REG_ID, SUMMARY_INFO_AREA_REG_ID,
                contentAreaEntryList.size() + 1, key);
        areaEntry.setFieldEntries(new ArrayList<>(0));
        contentAreaEntryList.add(areaEntry);
        return anyAreaDisplayed(contentAreaEntryList) ? contentAreaEntryList : new ArrayList<>(0);
    }

    /**
     * Appends the employee-info area and the summary area (汇总区) of the form, when the node shows
     * them.
     */
    public static void processEmpAndSumArea(List<ContentAreaEntry> contentAreaEntryList, EmpSumBO empSumBO,
                                            Long assessNodeId, Long nodeTypeId, Long flowNodeId) {
        processEmpArea(contentAreaEntryList, empSumBO, assessNodeId, nodeTypeId, flowNodeId);
        processSumArea(contentAreaEntryList, empSumBO, assessNodeId, nodeTypeId, flowNodeId);
    }

    /**
     * Like processEmpAndSumArea, but without the summary area (汇总区): only the employee-info area.
     */
    public static void processEmpAndSumAreaExcludeSummary(List<ContentAreaEntry> contentAreaEntryList,
                                                          EmpSumBO empSumBO, Long assessNodeId, Long nodeTypeId,
                                                          Long flowNodeId) {
        processEmpArea(contentAreaEntryList, empSumBO, assessNodeId, nodeTypeId, flowNodeId);
    }

    /**
     * Appends the indicator, plus-minus, attach and custom areas of the form (areColls, the
     * "areaconfentry" rows), in row order, when the node shows them.
     */
    public static void processOthersArea(List<ContentAreaEntry> contentAreaEntryList, DynamicObjectCollection areColls,
                                         Long assessNodeId, AreaCollBO areaCollBO, Long flowNodeId, Long nodeTypeId) {
        addOthersArea(contentAreaEntryList, areColls, assessNodeId, areaCollBO, flowNodeId, nodeTypeId);
    }

    /**
     * The other areas hold no summary part, so this gives the same areas as processOthersArea; it is
     * the counterpart that the exclude-summary callers use.
     */
    public static void processOthersAreaExcludeSummary(List<ContentAreaEntry> contentAreaEntryList,
                                                       DynamicObjectCollection areColls, Long assessNodeId,
                                                       AreaCollBO areaCollBO, Long flowNodeId, Long nodeTypeId) {
        addOthersArea(contentAreaEntryList, areColls, assessNodeId, areaCollBO, flowNodeId, nodeTypeId);
    }

    private static void addOthersArea(List<ContentAreaEntry> contentAreaEntryList, DynamicObjectCollection areColls,
                                      Long assessNodeId, AreaCollBO areaCollBO, Long flowNodeId, Long nodeTypeId) {
        for (DynamicObject areaColl : areColls) {
            Long areaRegId = areaColl.getLong("areareg.id");
            long areaConfId = areaColl.getLong("areaconf");
            DynamicObject areaConf = findAreaConf(areaCollBO, areaRegId, areaConfId);
            if (areaConf == null) {
                continue;
            }
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId, flowNodeId, areaCollBO,
                    areaConfId);
            if (PermissionAreaMap.getAreaDisplayMapValue(key) == null) {
                continue;
            }
            String areaName = StringUtils.isNotBlank(areaConf.getString("areacustname"))
                    ? areaConf.getString("areacustname") : areaColl.getString("areareg.name");
            ContentAreaEntry areaEntry = newAreaEntry(areaName, areaConfId, areaRegId, contentAreaEntryList.size() + 1,
                    key);
            areaEntry.setFieldEntries(buildFieldEntries(areaConf, assessNodeId, nodeTypeId, flowNodeId, false));
            contentAreaEntryList.add(areaEntry);
        }
    }

    /**
     * The configuration of one area row, looked up among the configurations that AreaCollBO loaded
     * for its area kind; null for any other area or a configuration that was not loaded.
     */
    private static DynamicObject findAreaConf(AreaCollBO areaCollBO, Long areaRegId, long areaConfId) {
        DynamicObject[] confs = null;
        if (AreaEnum.NORMINDCTR.getValue().equals(areaRegId)) {
            confs = areaCollBO.getNormalCollection();
        } else if (AreaEnum.PLUSMINUS.getValue().equals(areaRegId)) {
            confs = areaCollBO.getPlusCollection();
        } else if (AreaEnum.ATTACH.getValue().equals(areaRegId)) {
            confs = areaCollBO.getAttachCollection();
        } else if (AreaEnum.CUSTOM.getValue().equals(areaRegId)) {
            confs = areaCollBO.getCustomCollection();
        }
        if (confs == null) {
            return null;
        }
        for (DynamicObject conf : confs) {
            if (conf.getLong("id") == areaConfId) {
                return conf;
            }
        }
        return null;
    }

    private static void processEmpArea(List<ContentAreaEntry> contentAreaEntryList, EmpSumBO empSumBO,
                                       Long assessNodeId, Long nodeTypeId, Long flowNodeId) {
        DynamicObject empInfoConf = empSumBO.getEmpInfoConfDynamicObject();
        if (empInfoConf == null) {
            return;
        }
        Long areaRegId = AreaEnum.EMPINFO.getValue();
        String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId, flowNodeId);
        if (PermissionAreaMap.getAreaDisplayMapValue(key) == null) {
            return;
        }
        DynamicObject areaPage = empSumBO.getAreaPageDynamicObject();
        String areaName = StringUtils.isNotBlank(empInfoConf.getString("areacustname"))
                ? empInfoConf.getString("areacustname") : (areaPage == null ? "" : areaPage.getString("name"));
        ContentAreaEntry areaEntry = newAreaEntry(areaName, empInfoConf.getLong("id"), areaRegId,
                contentAreaEntryList.size() + 1, key);
        areaEntry.setFieldEntries(buildFieldEntries(empInfoConf, assessNodeId, nodeTypeId, flowNodeId, false));
        contentAreaEntryList.add(areaEntry);
    }

    private static void processSumArea(List<ContentAreaEntry> contentAreaEntryList, EmpSumBO empSumBO,
                                       Long assessNodeId, Long nodeTypeId, Long flowNodeId) {
        DynamicObject sumConf = empSumBO.getSumConfDynamicObject();
        if (sumConf == null) {
            return;
        }
        Long areaRegId = AreaEnum.SUM.getValue();
        String key = MapKeyUtils.getAreaCombineKey(assessNodeId, nodeTypeId, areaRegId, flowNodeId);
        if (PermissionAreaMap.getAreaDisplayMapValue(key) == null) {
            return;
        }
        String areaName = StringUtils.isNotBlank(sumConf.getString("areacustname"))
                ? sumConf.getString("areacustname")
                : ResManager.loadKDString("汇总区", "ContentAreaUtils_1", "opmc-epa-business");
        ContentAreaEntry areaEntry = newAreaEntry(areaName, sumConf.getLong("id"), areaRegId,
                contentAreaEntryList.size() + 1, key);
        // Summary fields set not to show are left out, as in PresetUtils.getAreaFieldNameSet.
        areaEntry.setFieldEntries(buildFieldEntries(sumConf, assessNodeId, nodeTypeId, flowNodeId, true));
        contentAreaEntryList.add(areaEntry);
    }

    private static ContentAreaEntry newAreaEntry(String areaName, Long areaInsId, Long areaRegId, int seq, String key) {
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageInsname(areaName);
        areaEntry.setAreapageInsId(areaInsId);
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setSeq(seq);
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        return areaEntry;
    }

    /**
     * One field entry per field row ("entryentity") of the area configuration that has a display
     * setting for the node, numbered from 1 in row order.
     */
    private static List<ContentFieldEntry> buildFieldEntries(DynamicObject areaConf, Long assessNodeId,
                                                             Long nodeTypeId, Long flowNodeId, boolean onlyShown) {
        DynamicObjectCollection fieldRows = areaConf.getDynamicObjectCollection("entryentity");
        List<ContentFieldEntry> fieldEntries = new ArrayList<>(fieldRows.size());
        for (DynamicObject fieldRow : fieldRows) {
            if (onlyShown && !fieldRow.getBoolean("isshow")) {
                continue;
            }
            Long areaFieldId = fieldRow.getLong("areafield.id");
            String key = MapKeyUtils.getFieldCombineKey(assessNodeId, nodeTypeId, areaFieldId, flowNodeId);
            if (PermissionFieldMap.getAreaDisplayMapValue(key) == null) {
                continue;
            }
            ContentFieldEntry fieldEntry = new ContentFieldEntry();
            fieldEntry.setAreaFieldId(areaFieldId);
            fieldEntry.setAreaFieldInsId(fieldRow.getLong("id"));
            fieldEntry.setAreaFieldName(fieldRow.getString("areafield.name"));
            fieldEntry.setSeq(fieldEntries.size() + 1);
            fieldEntry.setFieldDisplay(PermissionFieldMap.getAreaDisplay(key));
            fieldEntry.setFieldModify(PermissionFieldMap.getAreaUpdate(key));
            fieldEntry.setFieldMustInput(PermissionFieldMap.getAreaRequired(key));
            fieldEntry.setFieldDisplaySetting(PermissionFieldMap.getAreaDisplayMapValue(key));
            fieldEntry.setFieldUpdateSetting(PermissionFieldMap.getAreaUpdateMapValue(key));
            fieldEntry.setFieldRequiredSetting(PermissionFieldMap.getAreaRequiredMapValue(key));
            fieldEntries.add(fieldEntry);
        }
        return fieldEntries;
    }

    /**
     * A node is hidden when the workflow's node rows ("entryentity") have a row for it with "isshow"
     * off. A node without a row counts as shown.
     */
    private static boolean isNodeHidden(DynamicObject perfWorkflow, Long assessNodeId) {
        for (DynamicObject nodeRow : perfWorkflow.getDynamicObjectCollection("entryentity")) {
            if (assessNodeId == nodeRow.getLong("node.id")) {
                return !nodeRow.getBoolean("isshow");
            }
        }
        return false;
    }

    private static boolean anyAreaDisplayed(List<ContentAreaEntry> contentAreaEntryList) {
        return contentAreaEntryList.stream().anyMatch(areaEntry -> Boolean.TRUE.equals(areaEntry.getAreaDisplay()));
    }
}

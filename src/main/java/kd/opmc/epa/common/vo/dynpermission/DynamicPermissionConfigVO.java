/*
 * Holds one dynamic permission as three maps keyed by flow definition node id: the scope entries,
 * the content areas with their fields, and the assessment node each flow node belongs to.
 * setEntriesGroupByNode builds all three maps from the stored perconfigentry rows. It parses each
 * row's JSON with fastjson and turns the parsed content area and field objects into
 * ContentAreaEntry and ContentFieldEntry. The maps are replaced as a whole, never merged, so a
 * later call discards whatever an earlier call or setter put in.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.common.bo.ContentAreaBo;
import kd.opmc.epa.common.bo.ContentFieldBo;

/**
 * A dynamic permission (epa_dynamicpermission) grouped by flow definition node: the scope entries
 * and content areas of each node, and the assessment node each flow node belongs to.
 * <p>
 * The configuration travels as JSON. The assess form, scheme and workflow are left out of it,
 * since readers load them again from the permission id.
 */
public class DynamicPermissionConfigVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * configtype of a row whose mainconfiguration is one ScopeAreaEntry as JSON.
     */
    private static final String SCOPE_CONFIG = "1";

    /**
     * configtype of a row that holds a content area, with its fields held separately.
     */
    private static final String CONTENT_CONFIG = "2";

    private Long permissionId;

    private String permissionNumber;

    private String permissionName;

    /**
     * Excluded from JSON in both directions, as are the next two objects. All three are null after
     * parsing until a setter fills them.
     */
    @JSONField(serialize = false, deserialize = false)
    private DynamicObject assessForm;

    @JSONField(serialize = false, deserialize = false)
    private DynamicObject excuteScheme;

    @JSONField(serialize = false, deserialize = false)
    private DynamicObject perfWorkflow;

    /**
     * flow definition node id -> scope entries
     */
    private Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);

    /**
     * flow definition node id -> content areas
     */
    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);

    /**
     * flow definition node id -> assessment node id
     */
    private Map<Long, Long> flowNodeWithAssnodeMap = new HashMap<>(16);

    /**
     * Rebuilds the three node maps from the perconfigentry rows of a stored permission. Every node
     * met gets a list in both entry maps, empty when it has no entry of that kind. Scope rows
     * (configtype "1") are read from mainconfiguration; content rows (configtype "2") from
     * mainconfiguration and fieldconfiguration_tag.
     */
    @JSONField(deserialize = false)
    public void setEntriesGroupByNode(DynamicObjectCollection entries) {
        // Results go into fresh maps that are assigned to the fields only after the loop. If a
        // parse fails partway through, the maps already held stay untouched.
        Map<Long, List<ScopeAreaEntry>> scopeMap = new HashMap<>(16);
        Map<Long, List<ContentAreaEntry>> contentMap = new HashMap<>(16);
        Map<Long, Long> nodeMap = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            // Several rows can share one flow node. Each row overwrites that node's assessment
            // node id, so the last row of a node decides it.
            Long flowDefNodeId = entry.getLong("flowdefnodeid");
            nodeMap.put(flowDefNodeId, entry.getLong("passnodeid"));
            // Both lists are created before the blank check. A node whose rows are all blank still
            // appears in both maps, with empty lists.
            List<ScopeAreaEntry> scopeEntries = scopeMap.computeIfAbsent(flowDefNodeId, k -> new ArrayList<>(10));
            List<ContentAreaEntry> contentEntries = contentMap.computeIfAbsent(flowDefNodeId, k -> new ArrayList<>(10));
            String mainConfiguration = entry.getString("mainconfiguration");
            // A row without a main configuration adds nothing beyond its node keys. Because of the
            // trim, whitespace-only text counts as empty.
            if (mainConfiguration == null || mainConfiguration.trim().isEmpty()) {
                continue;
            }
            String configType = entry.getString("configtype");
            // Rows whose configtype is neither "1" nor "2" are skipped without error.
            if (SCOPE_CONFIG.equals(configType)) {
                scopeEntries.add(JSON.parseObject(mainConfiguration, ScopeAreaEntry.class));
            } else if (CONTENT_CONFIG.equals(configType)) {
                // The area is parsed as ContentAreaBo and then copied into a ContentAreaEntry,
                // which gets its field list next.
                ContentAreaEntry areaEntry = toAreaEntry(JSON.parseObject(mainConfiguration, ContentAreaBo.class));
                List<ContentFieldEntry> fieldEntries = new ArrayList<>(10);
                String fieldConfiguration = entry.getString("fieldconfiguration_tag");
                // A blank field configuration gives an empty list, never null, so readers can
                // iterate over the fields without a check.
                if (fieldConfiguration != null && !fieldConfiguration.trim().isEmpty()) {
                    for (ContentFieldBo fieldBo : JSON.parseArray(fieldConfiguration, ContentFieldBo.class)) {
                        fieldEntries.add(toFieldEntry(fieldBo));
                    }
                }
                areaEntry.setFieldEntries(fieldEntries);
                contentEntries.add(areaEntry);
            }
        }
        this.scopeAreaEntriesMap = scopeMap;
        this.contentAreaEntriesMap = contentMap;
        this.flowNodeWithAssnodeMap = nodeMap;
    }

    /**
     * Copies the eight area properties one to one. The caller attaches the field entries
     * afterwards.
     */
    private static ContentAreaEntry toAreaEntry(ContentAreaBo areaBo) {
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageInsname(areaBo.getAreapageInsname());
        areaEntry.setAreapageInsId(areaBo.getAreapageInsId());
        areaEntry.setAreapageId(areaBo.getAreapageId());
        areaEntry.setSeq(areaBo.getSeq());
        areaEntry.setAreaModify(areaBo.getAreaModify());
        areaEntry.setAreaDisplay(areaBo.getAreaDisplay());
        areaEntry.setAreaDisplaySetting(areaBo.getAreaDisplaySetting());
        areaEntry.setAreaUpdateSetting(areaBo.getAreaUpdateSetting());
        return areaEntry;
    }

    /**
     * Unpacks buttonSets into the three flags, and viewSets, when it holds three one-character
     * codes, into the three settings; a blank code is an unset setting.
     */
    private static ContentFieldEntry toFieldEntry(ContentFieldBo fieldBo) {
        ContentFieldEntry fieldEntry = new ContentFieldEntry();
        fieldEntry.setAreaFieldId(fieldBo.getAreaFieldId());
        fieldEntry.setAreaFieldInsId(fieldBo.getAreaFieldInsId());
        fieldEntry.setAreaFieldName(fieldBo.getAreaFieldName());
        fieldEntry.setSeq(fieldBo.getSeq());
        // A null bit set counts as 0, so all three flags become false rather than null. Example:
        // with only the DISPLAY and MODIFY bits set, display and modify are true and must-input is
        // false.
        int buttonSets = fieldBo.getButtonSets() == null ? 0 : fieldBo.getButtonSets();
        fieldEntry.setFieldDisplay((buttonSets & ContentFieldBo.DISPLAY) != 0);
        fieldEntry.setFieldModify((buttonSets & ContentFieldBo.MODIFY) != 0);
        fieldEntry.setFieldMustInput((buttonSets & ContentFieldBo.MUST_INPUT) != 0);
        String viewSets = fieldBo.getViewSets();
        // Any other length leaves all three settings null. Example: "25 " gives display "2",
        // update "5" and required null.
        if (viewSets != null && viewSets.length() == 3) {
            fieldEntry.setFieldDisplaySetting(setting(viewSets, 0));
            fieldEntry.setFieldUpdateSetting(setting(viewSets, 1));
            fieldEntry.setFieldRequiredSetting(setting(viewSets, 2));
        }
        return fieldEntry;
    }

    /**
     * Takes the single character at the index; a space there means the setting is unset and comes
     * back as null.
     */
    private static String setting(String viewSets, int index) {
        String code = viewSets.substring(index, index + 1);
        return code.trim().isEmpty() ? null : code;
    }

    public Long getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }

    public void setPermissionNumber(String permissionNumber) {
        this.permissionNumber = permissionNumber;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public DynamicObject getAssessForm() {
        return assessForm;
    }

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    public DynamicObject getExcuteScheme() {
        return excuteScheme;
    }

    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    public DynamicObject getPerfWorkflow() {
        return perfWorkflow;
    }

    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    /**
     * Returns the map held by this object, not a copy, so a caller's changes to it change this
     * permission.
     */
    public Map<Long, List<ScopeAreaEntry>> getScopeAreaEntriesMap() {
        return scopeAreaEntriesMap;
    }

    public void setScopeAreaEntriesMap(Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap) {
        this.scopeAreaEntriesMap = scopeAreaEntriesMap;
    }

    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return contentAreaEntriesMap;
    }

    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }

    public Map<Long, Long> getFlowNodeWithAssnodeMap() {
        return flowNodeWithAssnodeMap;
    }

    public void setFlowNodeWithAssnodeMap(Map<Long, Long> flowNodeWithAssnodeMap) {
        this.flowNodeWithAssnodeMap = flowNodeWithAssnodeMap;
    }
}

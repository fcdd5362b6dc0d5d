/*
 * Holds the permission of one field of a content area: its registration and instance ids, name and
 * order, three yes/no flags for display, modify and must-input, and three one-character setting
 * codes. DynamicPermissionConfigVO fills it from the stored field configuration JSON, and readers
 * go through plain getters and setters.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;

/**
 * Permission of one field of a content area. The flags are wrappers and stay null until set.
 */
public class ContentFieldEntry implements Serializable {

    /**
     * Fixed serial version, since entries travel inside serializable ContentAreaEntry lists.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 字段注册
     */
    private Long areaFieldId;

    /**
     * 字段实例
     */
    private Long areaFieldInsId;

    private String areaFieldName;

    /**
     * Order of the field within its area, copied as stored from the field configuration.
     */
    private Integer seq;

    /**
     * 显示项
     */
    private Boolean fieldDisplay;

    /**
     * 修改项
     */
    private Boolean fieldModify;

    /**
     * 必录项
     */
    private Boolean fieldMustInput;

    /**
     * Display, update and required settings, one FieldDisplayEnum, FieldUpdateEnum and
     * FieldRequiredEnum code each.
     */
    private String fieldDisplaySetting;

    /**
     * FieldUpdateEnum code. It is null when the stored code is blank or the stored view settings
     * are not exactly three characters long.
     */
    private String fieldUpdateSetting;

    /**
     * FieldRequiredEnum code, null in the same cases as the update setting.
     */
    private String fieldRequiredSetting;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Long getAreaFieldInsId() {
        return areaFieldInsId;
    }

    public void setAreaFieldInsId(Long areaFieldInsId) {
        this.areaFieldInsId = areaFieldInsId;
    }

    public String getAreaFieldName() {
        return areaFieldName;
    }

    public void setAreaFieldName(String areaFieldName) {
        this.areaFieldName = areaFieldName;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Boolean getFieldDisplay() {
        return fieldDisplay;
    }

    /**
     * Boxed on purpose: null means the flag was never set, which a reader can tell apart from
     * false. DynamicPermissionConfigVO always sets true or false here.
     */
    public void setFieldDisplay(Boolean fieldDisplay) {
        this.fieldDisplay = fieldDisplay;
    }

    public Boolean getFieldModify() {
        return fieldModify;
    }

    public void setFieldModify(Boolean fieldModify) {
        this.fieldModify = fieldModify;
    }

    public Boolean getFieldMustInput() {
        return fieldMustInput;
    }

    public void setFieldMustInput(Boolean fieldMustInput) {
        this.fieldMustInput = fieldMustInput;
    }

    public String getFieldDisplaySetting() {
        return fieldDisplaySetting;
    }

    public void setFieldDisplaySetting(String fieldDisplaySetting) {
        this.fieldDisplaySetting = fieldDisplaySetting;
    }

    public String getFieldUpdateSetting() {
        return fieldUpdateSetting;
    }

    public void setFieldUpdateSetting(String fieldUpdateSetting) {
        this.fieldUpdateSetting = fieldUpdateSetting;
    }

    public String getFieldRequiredSetting() {
        return fieldRequiredSetting;
    }

    public void setFieldRequiredSetting(String fieldRequiredSetting) {
        this.fieldRequiredSetting = fieldRequiredSetting;
    }
}

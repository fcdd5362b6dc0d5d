package kd.opmc.epa.common.bo;

import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;

/**
 * JSON form of a field permission, stored as a list in the fieldconfiguration_tag of a dynamic
 * permission entry with configtype "2".
 * <p>
 * buttonSets packs the three switches into a bit mask: display 1, modify 2, must-input 4.
 * viewSets joins the display, update and required setting codes, in that order, one character
 * each, a blank for an unset one.
 */
public class ContentFieldBo {

    public static final int DISPLAY = 1;

    public static final int MODIFY = 2;

    public static final int MUST_INPUT = 4;

    private Long areaFieldId;

    private Long areaFieldInsId;

    private String areaFieldName;

    private Integer seq;

    private Integer buttonSets;

    private String viewSets;

    /**
     * Copies the entry, packing its flags into buttonSets and its settings into viewSets. A null
     * flag counts as off and a null setting adds a blank.
     */
    public void copyProperties(ContentFieldEntry entry) {
        this.areaFieldId = entry.getAreaFieldId();
        this.areaFieldInsId = entry.getAreaFieldInsId();
        this.areaFieldName = entry.getAreaFieldName();
        this.seq = entry.getSeq();
        this.buttonSets = (Boolean.TRUE.equals(entry.getFieldDisplay()) ? DISPLAY : 0)
                | (Boolean.TRUE.equals(entry.getFieldModify()) ? MODIFY : 0)
                | (Boolean.TRUE.equals(entry.getFieldMustInput()) ? MUST_INPUT : 0);
        this.viewSets = nullToBlank(entry.getFieldDisplaySetting()) + nullToBlank(entry.getFieldUpdateSetting())
                + nullToBlank(entry.getFieldRequiredSetting());
    }

    private static String nullToBlank(String value) {
        return value == null ? " " : value;
    }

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

    public Integer getButtonSets() {
        return buttonSets;
    }

    public void setButtonSets(Integer buttonSets) {
        this.buttonSets = buttonSets;
    }

    public String getViewSets() {
        return viewSets;
    }

    public void setViewSets(String viewSets) {
        this.viewSets = viewSets;
    }
}

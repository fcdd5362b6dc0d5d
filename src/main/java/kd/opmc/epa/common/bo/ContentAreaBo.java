/*
 * Holds the area-level settings of one content area as a bean of getters and setters for its JSON
 * form, filled from a ContentAreaEntry by copyProperties. Each property has the name of an entry
 * getter and is set one to one. A property added to the entry is carried over only when it is also
 * declared here and copied in copyProperties.
 */
package kd.opmc.epa.common.bo;

import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;

/**
 * JSON form of a content area, stored in the mainconfiguration of a dynamic permission entry
 * with configtype "2". Its fields are stored apart, as ContentFieldBo JSON.
 */
public class ContentAreaBo {

    private String areapageInsname;

    private Long areapageInsId;

    /**
     * The area registration id, the value that the activity copy compares with area ids of
     * AssessRuleConstants such as 1 or 5.
     */
    private Long areapageId;

    private Integer seq;

    /**
     * Kept as boxed Booleans, so an area with no setting stays null in the JSON instead of
     * becoming false.
     */
    private Boolean areaModify;

    private Boolean areaDisplay;

    private String areaDisplaySetting;

    private String areaUpdateSetting;

    /**
     * Copies the area properties of the entry; its fields are not copied.
     */
    public void copyProperties(ContentAreaEntry entry) {
        // Values are copied as they are, nulls included. ContentFieldBo instead packs its flags
        // and settings.
        this.areapageInsname = entry.getAreapageInsname();
        this.areapageInsId = entry.getAreapageInsId();
        this.areapageId = entry.getAreapageId();
        this.seq = entry.getSeq();
        this.areaModify = entry.getAreaModify();
        this.areaDisplay = entry.getAreaDisplay();
        this.areaDisplaySetting = entry.getAreaDisplaySetting();
        this.areaUpdateSetting = entry.getAreaUpdateSetting();
    }

    public String getAreapageInsname() {
        return areapageInsname;
    }

    public void setAreapageInsname(String areapageInsname) {
        this.areapageInsname = areapageInsname;
    }

    public Long getAreapageInsId() {
        return areapageInsId;
    }

    public void setAreapageInsId(Long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public Long getAreapageId() {
        return areapageId;
    }

    public void setAreapageId(Long areapageId) {
        this.areapageId = areapageId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Boolean getAreaModify() {
        return areaModify;
    }

    public void setAreaModify(Boolean areaModify) {
        this.areaModify = areaModify;
    }

    public Boolean getAreaDisplay() {
        return areaDisplay;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public String getAreaDisplaySetting() {
        return areaDisplaySetting;
    }

    public void setAreaDisplaySetting(String areaDisplaySetting) {
        this.areaDisplaySetting = areaDisplaySetting;
    }

    public String getAreaUpdateSetting() {
        return areaUpdateSetting;
    }

    public void setAreaUpdateSetting(String areaUpdateSetting) {
        this.areaUpdateSetting = areaUpdateSetting;
    }
}

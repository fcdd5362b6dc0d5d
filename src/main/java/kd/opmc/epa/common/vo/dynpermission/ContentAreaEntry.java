package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;
import java.util.List;

/**
 * Permission of one content area on a flow node, with the permissions of its fields. Stored as
 * an entry with configtype "2": the area as JSON in mainconfiguration, the fields as JSON in
 * fieldconfiguration_tag.
 */
public class ContentAreaEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areapageInsname;

    /**
     * 区域实例
     */
    private Long areapageInsId;

    /**
     * 区域注册
     */
    private Long areapageId;

    private Integer seq;

    /**
     * 修改项
     */
    private Boolean areaModify;

    /**
     * 显示项
     */
    private Boolean areaDisplay;

    /**
     * AreaDisplayEnum code of the display setting.
     */
    private String areaDisplaySetting;

    /**
     * AreaDisplayEnum code of the update setting.
     */
    private String areaUpdateSetting;

    private List<ContentFieldEntry> fieldEntries;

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

    public List<ContentFieldEntry> getFieldEntries() {
        return fieldEntries;
    }

    public void setFieldEntries(List<ContentFieldEntry> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}

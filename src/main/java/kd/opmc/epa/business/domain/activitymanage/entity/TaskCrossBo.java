/*
 * Holds one cross-indicator task entry, made up of entry, task and indicator ids, an area name, an
 * indicator name, a role turnover order and a role status. All fields are boxed or String, so null
 * marks a value that was never set. Nothing here links the fields to one another.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class TaskCrossBo {
    private Long entryid;
    private Long rutask;
    private Long indicator;
    private String areaName;
    private String indicatorName;
    /**
     * Stored as an Integer, so comparing it with an int unboxes it and throws a
     * NullPointerException when it is null.
     */
    private Integer roleTurnoverSort;
    private String roleStatus;

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getRutask() {
        return rutask;
    }

    public void setRutask(Long rutask) {
        this.rutask = rutask;
    }

    public Long getIndicator() {
        return indicator;
    }

    public void setIndicator(Long indicator) {
        this.indicator = indicator;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public Integer getRoleTurnoverSort() {
        return roleTurnoverSort;
    }

    public void setRoleTurnoverSort(Integer roleTurnoverSort) {
        this.roleTurnoverSort = roleTurnoverSort;
    }

    public String getRoleStatus() {
        return roleStatus;
    }

    public void setRoleStatus(String roleStatus) {
        this.roleStatus = roleStatus;
    }
}

/*
 * Configures an indicator print area by its id, name and a list of indicator name/value tuples,
 * and keeps fieldCount in step with that list.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.hr.hbp.common.util.HRCollUtil;

public class IndicatorPrintAreaConfBO{
    
    private Long id;

    private String areaName;
    
    /**
     * Has no setter; only setIndicatorName changes it, and it stays 0 until a non-empty list is
     * given.
     */
    private int fieldCount;

    /**
     * list<indicatorname,value>
     */
    private List<Tuple<String,String>> indicatorName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public List<Tuple<String, String>> getIndicatorName() {
        return indicatorName;
    }

    /**
     * Updates fieldCount only when HRCollUtil.isNotEmpty reports a non-empty list. A null or empty
     * list leaves the earlier count in place. Example: setting 3 tuples gives 3, then setting an
     * empty list keeps 3 while indicatorName becomes empty.
     */
    public void setIndicatorName(List<Tuple<String, String>> indicatorName) {
        this.indicatorName = indicatorName;
        if(HRCollUtil.isNotEmpty(indicatorName)) {
            this.fieldCount = indicatorName.size();
        }
    }

    @Override
    public String toString() {
        return "IndicatorPrintAreaConfBO{" +
                "id=" + id +
                ", areaName='" + areaName + '\'' +
                ", fieldCount=" + fieldCount +
                ", indicatorName=" + indicatorName +
                '}';
    }

}

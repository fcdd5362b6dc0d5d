/*
 * Pairs an area's custom name with the list of field names that must be entered in that area.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.List;

public class EvalFileMustInputBo implements Serializable {

    private static final long serialVersionUID = -1314223399998131867L;

    private String areaCustomerName;

    private List<String> mustInputFieldList;



    public String getAreaCustomerName() {
        return areaCustomerName;
    }

    public void setAreaCustomerName(String areaCustomerName) {
        this.areaCustomerName = areaCustomerName;
    }

    /**
     * Returns the stored list reference, which is null until setMustInputFieldList is called.
     */
    public List<String> getMustInputFieldList() {
        return mustInputFieldList;
    }

    public void setMustInputFieldList(List<String> mustInputFieldList) {
        this.mustInputFieldList = mustInputFieldList;
    }
}

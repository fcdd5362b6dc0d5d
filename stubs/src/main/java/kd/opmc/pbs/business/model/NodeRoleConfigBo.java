// Stand-in for the performance base's NodeRoleConfigBo: the settings of a definition role, stored as JSON in pbs_flowdefrole.confjson: whether the next role sees its evaluation, its grade and its score, and whether it computes grades.
package kd.opmc.pbs.business.model;

import java.io.Serializable;

public class NodeRoleConfigBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean isevaluatenext;
    private Boolean isgradenext;
    private Boolean isgradecompute;
    private Boolean isscorenext;

    public Boolean getIsevaluatenext() {
        return isevaluatenext;
    }

    public void setIsevaluatenext(Boolean isevaluatenext) {
        this.isevaluatenext = isevaluatenext;
    }

    public Boolean getIsgradenext() {
        return isgradenext;
    }

    public void setIsgradenext(Boolean isgradenext) {
        this.isgradenext = isgradenext;
    }

    public Boolean getIsgradecompute() {
        return isgradecompute;
    }

    public void setIsgradecompute(Boolean isgradecompute) {
        this.isgradecompute = isgradecompute;
    }

    public Boolean getIsscorenext() {
        return isscorenext;
    }

    public void setIsscorenext(Boolean isscorenext) {
        this.isscorenext = isscorenext;
    }
}

/*
 * Holds one evaluation id, set at construction and changeable later through its setter, with no
 * checks on the value.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

public class PerfSumCalEntryBo {
    private Long evalId;

    public PerfSumCalEntryBo(Long evalId) {
        this.evalId = evalId;
    }

    public Long getEvalId() {
        return evalId;
    }

    public void setEvalId(Long evalId) {
        this.evalId = evalId;
    }
}

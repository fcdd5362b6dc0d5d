/*
 * Holds one evaluated object's id and the reason recorded for it when a batch return is handled;
 * EvalBatchBackResult builds these through the two-argument constructor for its success and
 * failure lists.
 */
package kd.opmc.epa.business.domain.evalback.entity;

public class EvalBackInfoResult {
    private Long evalObjId;
    private String dealReason;


    /**
     * Leaves both fields null until the setters are called.
     */
    public EvalBackInfoResult() {}

    public EvalBackInfoResult(Long evalObjId, String dealReason) {
        this.evalObjId = evalObjId;
        this.dealReason = dealReason;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getDealReason() {
        return dealReason;
    }

    public void setDealReason(String dealReason) {
        this.dealReason = dealReason;
    }
}

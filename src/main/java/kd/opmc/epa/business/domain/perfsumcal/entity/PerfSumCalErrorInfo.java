/*
 * Pairs an evaluation object id with an error message, so each failed object can be reported with
 * its reason; either field can be given to the constructor or filled in later.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

public class PerfSumCalErrorInfo {
    private Long evalObjId;

    private String errorMsg;

    /**
     * The no-argument form leaves both fields null until the setters are called.
     */
    public PerfSumCalErrorInfo() {
    }

    public PerfSumCalErrorInfo(Long evalObjId, String errorMsg) {
        this.evalObjId = evalObjId;
        this.errorMsg = errorMsg;
    }


    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}

/*
 * Records, for one custom-named area, which of six fixed evaluation fields must be filled in.
 * Callers can address a flag by its field name through setFieldMustEnter and isFieldMustEnter,
 * which map each known name to the matching typed setter or getter. For example,
 * setFieldMustEnter("soe", true) followed by isFieldMustEnter("soe") gives true.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

public class EvalFieldEnterBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areacustname;

    /**
     * The flags are primitive booleans, so each starts as false, which means not mandatory until
     * it is set.
     */
    private boolean realfinishdate;

    private boolean qualityres;

    private boolean finishdesc;

    private boolean soe;

    private boolean evaldesc;

    private boolean indctrscore;

    public String getAreacustname() {
        return areacustname;
    }

    public void setAreacustname(String areacustname) {
        this.areacustname = areacustname;
    }

    /**
     * Matching is exact and case-sensitive. An unknown name such as "SOE" matches no case and
     * changes nothing, and a null name makes the String switch throw NullPointerException.
     */
    public void setFieldMustEnter(String field, boolean mustEnter){
        switch (field) {
            case "realfinishdate": this.setRealfinishdate(mustEnter);
                break;
            case "qualityres": this.setQualityres(mustEnter);
                break;
            case "finishdesc": this.setFinishdesc(mustEnter);
                break;
            case "soe": this.setSoe(mustEnter);
                break;
            case "evaldesc": this.setEvaldesc(mustEnter);
                break;
            case "indctrscore": this.setIndctrscore(mustEnter);
                break;
        }

    }

    /**
     * Falls through to false for any name outside the six cases, so an unknown field reads the
     * same as an optional one. A null name throws NullPointerException instead.
     */
    public boolean isFieldMustEnter(String field){
        switch (field) {
            case "realfinishdate": return this.isRealfinishdate();
            case "qualityres": return this.isQualityres();
            case "finishdesc": return this.isFinishdesc();
            case "soe": return this.isSoe();
            case "evaldesc": return this.isEvaldesc();
            case "indctrscore": return this.isIndctrscore();
        }
        return false;
    }

    public boolean isRealfinishdate() {
        return realfinishdate;
    }

    public void setRealfinishdate(boolean realfinishdate) {
        this.realfinishdate = realfinishdate;
    }

    public boolean isQualityres() {
        return qualityres;
    }

    public void setQualityres(boolean qualityres) {
        this.qualityres = qualityres;
    }

    public boolean isFinishdesc() {
        return finishdesc;
    }

    public void setFinishdesc(boolean finishdesc) {
        this.finishdesc = finishdesc;
    }

    public boolean isSoe() {
        return soe;
    }

    public void setSoe(boolean soe) {
        this.soe = soe;
    }

    public boolean isEvaldesc() {
        return evaldesc;
    }

    public void setEvaldesc(boolean evaldesc) {
        this.evaldesc = evaldesc;
    }

    public boolean isIndctrscore() {
        return indctrscore;
    }

    public void setIndctrscore(boolean indctrscore) {
        this.indctrscore = indctrscore;
    }

    @Override
    public String toString() {
        // Prints only the realfinishdate, qualityres, finishdesc, soe and evaldesc flags.
        return "EvalFieldEnterBo{" +
                "realfinishdate=" + realfinishdate +
                ", qualityres=" + qualityres +
                ", finishdesc=" + finishdesc +
                ", soe=" + soe +
                ", evaldesc=" + evaldesc +
                '}';
    }
}

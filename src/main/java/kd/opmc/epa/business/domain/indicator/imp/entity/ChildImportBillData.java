/*
 * Extends ImportBillData with a single extra property, mainEntityPkid, held as an untyped Object
 * that its getter and setter pass through without checks.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

public class ChildImportBillData extends ImportBillData {

    private static final long serialVersionUID = -8716027105972548635L;

    private Object mainEntityPkid;

    public Object getMainEntityPkid() {
        return mainEntityPkid;
    }

    public void setMainEntityPkid(Object mainEntityPkid) {
        this.mainEntityPkid = mainEntityPkid;
    }
}

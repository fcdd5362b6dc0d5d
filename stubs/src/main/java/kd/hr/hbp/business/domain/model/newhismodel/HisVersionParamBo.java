// Stand-in for the platform's HisVersionParamBo: what a history-version change is asked to do.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds what a history-version change is asked to do: the entity, the operation type, the rows and
 * two flags.
 */
public class HisVersionParamBo {

    private String entityNumber;
    private String operateType;
    private DynamicObject[] hisDyns;
    private boolean effImmediately;
    private boolean atomicTrans;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }
}

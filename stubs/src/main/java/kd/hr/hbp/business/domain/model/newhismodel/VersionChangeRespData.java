// Stand-in for the platform's VersionChangeRespData: the rows that a history-version change saved.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {

    private final DynamicObject[] newDynamicObjects;

    public VersionChangeRespData(DynamicObject[] newDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
    }

    /** The saved current-version rows (their id is the business object id, boid). */
    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }
}

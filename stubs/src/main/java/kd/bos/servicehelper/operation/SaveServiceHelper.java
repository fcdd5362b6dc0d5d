// Stand-in for the platform's SaveServiceHelper: stores rows in the in-memory store under their own entity,
// giving new ids to rows without one.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj.getDynamicObjectType().getName(), obj);
        }
        return dataEntities;
    }
}

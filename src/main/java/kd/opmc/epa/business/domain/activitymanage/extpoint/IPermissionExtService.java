/*
 * Dynamic permission extension point: it takes a permission DynamicObject and returns the one
 * callers should use; getInstance resolves the implementation through ServiceFactory.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;

public interface IPermissionExtService {
    static IPermissionExtService getInstance() {
        return ServiceFactory.getService(IPermissionExtService.class
        );
    }
    /**
     *
     * @return DynamicObject
     */
    DynamicObject updateDynamicPermission(DynamicObject permissionsObj);

}

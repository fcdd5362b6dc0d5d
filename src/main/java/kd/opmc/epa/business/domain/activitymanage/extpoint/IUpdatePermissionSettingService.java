/*
 * Extension point that receives a dynamic permission configuration DynamicObject and returns the
 * configuration to apply; getInstance obtains the implementation from ServiceFactory.getService.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;

public interface IUpdatePermissionSettingService {
    static IUpdatePermissionSettingService getInstance() {
        return ServiceFactory.getService(IUpdatePermissionSettingService.class
        );
    }

    /**
     * 动态权限扩展设置
     */
    DynamicObject updatePermissionSetting(DynamicObject permissionConfig);
}

/*
 * Default permission setting extension: the configuration DynamicObject comes back as the same
 * instance with no fields altered, so callers see their settings applied unchanged.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IUpdatePermissionSettingService;

public class UpdatePermissionSettingServiceImpl implements
                IUpdatePermissionSettingService {

    @Override
    public DynamicObject updatePermissionSetting(
                    DynamicObject permissionSetting) {
        return permissionSetting;
    }

}

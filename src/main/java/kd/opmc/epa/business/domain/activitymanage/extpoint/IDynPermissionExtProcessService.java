/*
 * Extension point that receives a dynamic permission configuration value object and returns the
 * one callers should use, which may be the same instance; getInstance looks up the implementation
 * through ServiceFactory.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

public interface IDynPermissionExtProcessService {

    static  IDynPermissionExtProcessService getInstance() {
        return  ServiceFactory.getService (IDynPermissionExtProcessService.class
        );
    }

    /**
     * 动态权限扩展设置
     */
    DynamicPermissionConfigVO updatePermissionSetting(
                    DynamicPermissionConfigVO permissionSetting);

}

/*
 * Default dynamic permission extension that hands back the same value object it receives,
 * unmodified, so the caller's configuration is used exactly as it was built.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.opmc.epa.business.domain.activitymanage.extpoint.IDynPermissionExtProcessService;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

public class DynPermissionExtProcessService
				implements IDynPermissionExtProcessService {

	@Override
	public DynamicPermissionConfigVO updatePermissionSetting(
					DynamicPermissionConfigVO permissionSetting) {
		return permissionSetting;
	}
}

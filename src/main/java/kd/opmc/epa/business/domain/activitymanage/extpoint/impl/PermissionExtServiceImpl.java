/*
 * Default dynamic permission extension that returns the passed permission DynamicObject itself,
 * unchanged, so the caller's permissions stay as they were.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IPermissionExtService;

/**
 * 全局动态权限扩展
 *
 */
public class PermissionExtServiceImpl implements IPermissionExtService {

    @Override
    public DynamicObject updateDynamicPermission(DynamicObject permissionObj){
        return permissionObj;
    }
}

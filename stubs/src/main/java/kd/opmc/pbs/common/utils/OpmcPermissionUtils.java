// Stand-in for the performance base's OpmcPermissionUtils: the permission check of the current user on a permission item of an entity; as the stand-in's permission server, a stored, enabled user (bos_user row, enable not "0") holds every item.
package kd.opmc.pbs.common.utils;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public final class OpmcPermissionUtils {

    private OpmcPermissionUtils() {
    }

    public static boolean checkPermission(String appId, String entityNumber, String permItemId) {
        RequestContext context = RequestContext.get();
        DynamicObject user = context == null ? null : Store.row("bos_user", context.getCurrUserId());
        return user != null && (user.get("enable") == null || user.getBoolean("enable"));
    }
}

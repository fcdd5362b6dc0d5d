// Stand-in for the platform's PermissionServiceHelper: permission on every org of the store, no data or field rule.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * The permission server has no rules of its own here: a user holds permission on every "bos_org" row of the store.
 */
public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber,
        String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : Store.select("bos_org", null, null)) {
            orgIds.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgIds);
    }

    /** The data rule of a user on an entity as script text; none is set, so the script is empty. */
    public static String getDataRuleScript(long userId, String appId, String entityNumber, String permItemId,
        Map<String, Object> params) {
        return "";
    }

    /** The fields of the entity that the user may not read or write; no rule is set, so the list is empty. */
    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNumber) {
        return new FieldControlRules();
    }
}

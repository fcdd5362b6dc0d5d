// Stand-in for the platform's UserServiceHelper: the request context's user; users are the store's "bos_user" rows.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.getOrCreate().getCurrUserId();
    }

    /** The asked fields of the users found (as stored; "id" as a Long), in the order asked. */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, String orderBy) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (DynamicObject row : Store.select("bos_user", new QFilter[] {new QFilter("id", "in", userIds)}, orderBy)) {
            Map<String, Object> user = new LinkedHashMap<>();
            for (String field : fields) {
                user.put(field, "id".equals(field) ? (Object) row.getLong("id") : row.get(field));
            }
            users.add(user);
        }
        return users;
    }
}

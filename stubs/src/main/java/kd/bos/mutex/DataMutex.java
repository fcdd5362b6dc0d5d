// Stand-in for the platform's DataMutex: in-process locks that users hold on an entity's row for an operation.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex {

    /** Lock info by entity and row id: userid, groupid, opkey. */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String entityKey, String dataObjId) {
        return entityKey + "#" + dataObjId;
    }

    /**
     * Takes the lock of a row for the current user; true when it is now held by this user (also when it already
     * was), false when another user holds it. The UI does this when a user opens a row; the host runner can too.
     */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
        String userId = RequestContext.getOrCreate().getUserId();
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        info.put("groupid", groupId);
        info.put("opkey", operationKey);
        Map<String, String> holder = LOCKS.putIfAbsent(key(entityKey, dataObjId), info);
        return holder == null || userId.equals(holder.get("userid"));
    }

    /** Gives back the lock of a row held for the operation; true when there was one. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        String key = key(entityKey, dataObjId);
        Map<String, String> holder = LOCKS.get(key);
        return holder != null && operationKey.equals(holder.get("opkey")) && LOCKS.remove(key, holder);
    }

    /** Who holds the lock of a row in the group (userid, groupid, opkey), or null when nobody does. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> holder = LOCKS.get(key(entityKey, dataObjId));
        if (holder == null || !groupId.equals(holder.get("groupid"))) {
            return null;
        }
        return new HashMap<>(holder);
    }
}

// Stand-in for the platform's HRAppCache: one in-memory cache per application, shared by all threads.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    /** The cache of an application, made on first use. */
    public static IHRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, name -> new HRAppCache());
    }

    /** Keeps a value under a key; a null value removes the key. */
    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}

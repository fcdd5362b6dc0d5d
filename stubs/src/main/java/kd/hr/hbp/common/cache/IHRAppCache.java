// Stand-in for the platform's IHRAppCache: the cache of one application, by key.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);
}

// Stand-in for the platform's CacheFactory: hands out the in-memory caches (one per region) and the temp file cache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    private static final TempFileCache TEMP_FILE_CACHE = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return REGIONS.computeIfAbsent(region, name -> new DistributeSessionlessCache());
    }

    /**
     * The policy is ignored in this stub, where the platform applies it to the region.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILE_CACHE;
    }
}

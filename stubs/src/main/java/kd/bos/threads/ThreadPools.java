// Stand-in for the platform's ThreadPools: makes named java.util.concurrent pools and keeps them by name.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {

    /** The pools by name; a pool made again under a name replaces the earlier one here. */
    private static final Map<String, ThreadPool> poolMap = new ConcurrentHashMap<>();

    /**
     * A pool that starts a new thread for each task until maxSize threads run, then queues; idle threads end after
     * a minute. coreSize is not a floor here, so a pool never holds back tasks while it has room.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPool pool = new ThreadPoolImpl(name, Math.max(1, Math.max(coreSize, maxSize)));
        poolMap.put(name, pool);
        return pool;
    }
}

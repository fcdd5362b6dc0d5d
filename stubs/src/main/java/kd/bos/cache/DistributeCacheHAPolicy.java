// Stand-in for the platform's DistributeCacheHAPolicy: availability flags of a cache region; no effect in one process.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean failover, boolean replicated) {
    }
}

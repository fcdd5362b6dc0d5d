// Stand-in for the platform's CachedLoadReferenceObjectManager: the switch of the reference-data cache of the
// current thread; references here are always read from the store, so the switch is only kept.
package kd.bos.orm.datamanager;

public final class CachedLoadReferenceObjectManager {

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private CachedLoadReferenceObjectManager() {
    }

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }
}

package oracle.jbo.pool;

import java.util.Hashtable;

/**
 * Keeps resource pools by key. When the first pool is added, a subclass whose monitor interval is
 * positive is asked to create the monitor that watches its pools.
 */
public abstract class ResourcePoolManager {
    /** Lock for creating pools, so that one key never gets two pools. */
    protected final Object mLock = new Object();

    private final Hashtable mResourcePools = new Hashtable();
    /**
     * Read and set only under mLock, so the monitor is created at most once even when pools are
     * added at the same time.
     */
    private boolean mMonitorCreated;

    /**
     * @return the pool kept under the key, or null.
     */
    protected Object getResourcePool(Object key) {
        // Not under mLock; the Hashtable synchronizes its own get and put.
        return mResourcePools.get(key);
    }

    /**
     * Keeps a pool under the key, replacing any pool kept there.
     */
    protected void addResourcePool(Object key, Object pool) {
        synchronized (mLock) {
            mResourcePools.put(key, pool);
            // The interval is asked again on each add until it is positive, so a monitor can still
            // start after pools exist.
            if (!mMonitorCreated && getMonitorSleepInterval() > 0) {
                mMonitorCreated = true;
                createPoolMonitor();
            }
        }
    }

    /**
     * @return the time between two looks of the pool monitor in milliseconds; zero or less for no
     *         monitor.
     */
    protected abstract int getMonitorSleepInterval();

    /**
     * Creates and starts the monitor of this manager's pools.
     */
    protected abstract void createPoolMonitor();
}

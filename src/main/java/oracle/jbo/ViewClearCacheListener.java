package oracle.jbo;

/**
 * Told when the caches of view objects were cleared.
 */
public interface ViewClearCacheListener
{
    /**
     * The event's view objects may be null, which means every view object's cache.
     */
    void cacheCleared(ViewClearCacheEvent event);
}

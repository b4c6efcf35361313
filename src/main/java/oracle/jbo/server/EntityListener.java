package oracle.jbo.server;

/**
 * Receives the events of the entity rows of one entity cache (attribute changes, state changes,
 * removals, key changes).
 */
public interface EntityListener
{
  /**
   * Called for every event of the cache's rows; getEventType tells which of the four kinds it is.
   */
  void sourceChanged(EntityEvent event);
}

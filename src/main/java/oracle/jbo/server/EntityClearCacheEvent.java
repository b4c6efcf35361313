package oracle.jbo.server;

import java.util.EventObject;

/**
 * Sent (or queued, in a shared transaction) when the cache of an entity is cleared, so the view
 * caches built on that entity are cleared too. A null entity name means every entity.
 */
public class EntityClearCacheEvent extends EventObject
{
  private final String mEntityName;

  /**
   * EventObject throws IllegalArgumentException when source is null.
   */
  public EntityClearCacheEvent(Object source, String entityName)
  {
    super(source);
    mEntityName = entityName;
  }

  public String getEntityName()
  {
    return mEntityName;
  }
}

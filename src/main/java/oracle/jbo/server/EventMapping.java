package oracle.jbo.server;

import java.util.Iterator;

/**
 * Ties an entity event to one kind of change (create, update or delete) of the entity, with the
 * conditions under which it is raised.
 */
public interface EventMapping
{
  /**
   * The name of the event raised, or a dotted name to raise it on an associated entity.
   */
  String getEventName();

  /**
   * The RaiseConditions of the mapping, any of which allows the event; null when the event is
   * raised unconditionally.
   */
  Iterator getRaiseConditions();
}

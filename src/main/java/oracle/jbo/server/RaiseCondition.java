package oracle.jbo.server;

/**
 * A condition under which an entity event is raised for a changed entity.
 */
public interface RaiseCondition
{
  /**
   * True when the event should be raised for this entity.
   */
  boolean isConditionSatisfied(EntityImpl entity);
}

package oracle.jbo.mom;

/**
 * A definition object that belongs to a definition scope; the attributes that
 * it holds take that scope.
 */
public interface PersistableDefObject extends oracle.jbo.common.NamedObjectImpl
{
  /**
   * Returns the definition scope of this object.
   */
  int getDefScope();
}

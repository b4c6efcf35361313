package oracle.jbo.server;

/**
 * Keeps the objects that are still to be validated: the transaction, or an entity that contains
 * other entities.
 */
public interface ValidationManager
{
  /**
   * Queues a listener to be validated before the changes are posted.
   */
  void addToValidationListeners(ValidationListener listener);
}

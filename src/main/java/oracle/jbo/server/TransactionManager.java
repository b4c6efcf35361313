package oracle.jbo.server;

/**
 * Keeps the objects that are to be posted: the transaction, or an entity that contains other
 * entities and posts them with itself.
 */
public interface TransactionManager
{
  /**
   * Adds a listener to be posted with this manager's changes.
   */
  void addTransactionPostListenerNoCheck(TransactionPostListener listener);

  /**
   * After this the listener is no longer posted.
   */
  void removeTransactionPostListener(TransactionPostListener listener);
}

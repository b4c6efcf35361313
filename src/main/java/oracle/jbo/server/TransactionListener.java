package oracle.jbo.server;

/**
 * An object told about the commit, the rollback and its own removal by the transaction it is
 * registered with.  Transient listeners (entities) are told first and dropped once committed or
 * rolled back; the others (view objects, application modules) stay registered.
 */
public interface TransactionListener
{
  void beforeCommit(TransactionEvent e);

  void afterCommit(TransactionEvent e);

  void beforeRollback(TransactionEvent e);

  void afterRollback(TransactionEvent e);

  /** Called when the transaction has dropped this listener. */
  void afterRemove(TransactionEvent e);

  /**
   * True for entities, which are told first and dropped after commit or rollback. False keeps the
   * listener registered.
   */
  boolean isTransientTransactionListener();
}

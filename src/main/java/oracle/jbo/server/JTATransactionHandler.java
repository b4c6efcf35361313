package oracle.jbo.server;

/**
 * The transaction handler of a connection that takes part in a global (JTA) transaction: the
 * owner of the global transaction commits and rolls it back.
 */
public interface JTATransactionHandler extends TransactionHandler
{
  /** Registers the framework's transaction to follow the completion of the global one. */
  void registerSynchronization(DBTransactionImpl txn);
}

package oracle.jbo.server;

/**
 * Makes the transaction handlers of a session's transactions.
 */
public interface TransactionHandlerFactory
{
  /** A handler for a connection whose transaction the framework commits itself. */
  TransactionHandler createTransactionHandler();

  /** A handler for a connection that takes part in a global (JTA) transaction. */
  JTATransactionHandler createJTATransactionHandler();
}

package oracle.jbo.server;

/**
 * An object that the transaction asks to post its changes to the database.  Transient post
 * listeners (entities) carry a handle given by the transaction and a flag that says whether they
 * were posted.
 */
public interface TransactionPostListener
{
  void postChanges(TransactionEvent e);

  /**
   * True for entities, which carry a handle and a posted flag.
   */
  boolean isTransientTransactionPostListener();

  void setPostedToDB(boolean isPosted);

  /** The handle the transaction gave this listener; -1 when it has none. */
  int getTransPostHandle();

  void setTransPostHandle(int hdl);
}

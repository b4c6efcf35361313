package oracle.jbo.server;

/**
 * The event that the transaction sends to its listeners on post, commit, rollback and removal:
 * the transaction and the object the event comes from.
 */
public class TransactionEvent
{
  /** The object the event comes from; the first entity posted sets itself here. */
  Object mSource;
  private DBTransaction mTransaction;

  public TransactionEvent(DBTransaction txn, Object source)
  {
    mTransaction = txn;
    // mSource is package-visible so that the first posted entity can set itself as the source.
    mSource = source;
  }

  public Object getSource()
  {
    return mSource;
  }
}

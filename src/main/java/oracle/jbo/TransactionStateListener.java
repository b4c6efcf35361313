package oracle.jbo;

/**
 * Told when a transaction has committed or rolled back.
 */
public interface TransactionStateListener
{
    /**
     * Called after the commit, not before it; the event tells whether the caches were cleared.
     */
    void doneCommit(TransactionStateEvent event);

    void doneRollback(TransactionStateEvent event);
}

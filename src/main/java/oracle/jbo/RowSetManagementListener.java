package oracle.jbo;

/**
 * Told when a row set iterator is reset or closed.
 */
public interface RowSetManagementListener
{
    /**
     * Receives events of type 0; iteratorClosed receives those of type 1.
     */
    void iteratorReset(RowSetManagementEvent event);

    void iteratorClosed(RowSetManagementEvent event);
}

package oracle.jbo;

/**
 * Told about the changes of the rows and the range of a row set iterator.
 */
public interface RowSetListener
{
    /**
     * There is one method per kind of change, so an implementation must define all six even if it
     * needs only some.
     */
    void rangeRefreshed(RangeRefreshEvent event);

    void rangeScrolled(ScrollEvent event);

    void rowInserted(InsertEvent event);

    void rowDeleted(DeleteEvent event);

    void rowUpdated(UpdateEvent event);

    void navigated(NavigationEvent event);
}

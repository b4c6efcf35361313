package oracle.jbo;

/**
 * An iterator over the rows of a row set, with a current row and a range: a window of rows that
 * starts at the range start and holds up to the range size rows.
 */
public interface RowSetIterator extends RowIterator, VariableManagerOwner, VariableManagerOwnerBase
{
    String getName();

    java.util.Hashtable getProperties();

    /** Whether the name was made up by the framework rather than given. */
    boolean isNameGenerated();

    /** The row set that the iterator walks. */
    RowSet getRowSet();

    void closeRowSetIterator();

    boolean hasPrevious();

    Row getCurrentRow();

    /** The index of the current row in the row set, or -1. */
    int getCurrentRowIndex();

    /**
     * Where the iterator stands: 0 on its current row, 1 on a row that was removed, 2 before the
     * first row, 3 past the last row.
     */
    int getCurrentRowSlot();

    Row createRow();

    /** Makes a row with the given initial values. */
    Row createAndInitRow(AttributeList initValues);

    /** The row of the given key in the rows read so far, or null. */
    Row getRow(Key key);

    /** Up to maxNumOfRows rows (-1: all) whose key matches the given key. */
    Row[] findByKey(Key key, int maxNumOfRows);

    /** Up to maxNumOfRows rows that hold the entity row of the given handle. */
    Row[] findByEntity(int entityRowHandle, int maxNumOfRows);

    /** The rows that match the view criteria; the query mode tells where to look for them. */
    RowIterator findByViewCriteria(ViewCriteria criteria, int maxNumOfRows, int queryMode);

    void removeCurrentRowFromCollection();

    Row[] getAllRowsInRange();

    /**
     * Can be -1 when the range was set to hold all rows.
     */
    int getRangeSize();

    /** Sets the range size (-1: all rows) and returns the size in effect. */
    int setRangeSize(int size);

    /**
     * An index into the row set, like getCurrentRowIndex, not into the range.
     */
    int getRangeStart();

    /**
     * At most the range size, and fewer when the rows run out before the range is full.
     */
    int getRowCountInRange();

    boolean isRangeAtTop();

    boolean isRangeAtBottom();

    /** Moves the range by the given number of rows and returns the number it moved. */
    int scrollRange(int amount);

    /** Moves the range so that the row stands at the given index in it. */
    int scrollRangeTo(Row row, int index);

    int getIterMode();

    void setIterMode(int mode);

    boolean isRowValidation();

    void setRowValidation(boolean validate);

    /** Makes a detail row set of the current row through the given view link definition. */
    RowSet createDetailRowSet(String rowSetName, String linkDefName);

    RowSet[] getDetailRowSets();
}

package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that a row was removed from a row set iterator.
 */
public class DeleteEvent extends EventObject implements RowEvent
{
    private final Row mRow;
    private final int mRowIndex;
    private final int mRowCountInRange;

    /**
     * @param rowIndex the index that the row had in the row set.
     * @param oldCount the number of rows in the range before the removal.
     * @param newCount the number of rows in the range after it.
     * @param removeFromTable whether the row is deleted from its table or only from the collection.
     */
    public DeleteEvent(Object source, Row row, int rowIndex, int oldCount, int newCount,
                       boolean removeFromTable)
    {
        super(source);
        mRow = row;
        mRowIndex = rowIndex;
        mRowCountInRange = newCount;
    }

    public Row getRow()
    {
        return mRow;
    }

    public int getRowIndex()
    {
        return mRowIndex;
    }

    /** The number of rows in the range after the removal. */
    public int getRowCountInRange()
    {
        return mRowCountInRange;
    }
}

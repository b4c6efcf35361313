package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that a row was inserted into a row set iterator.
 */
public class InsertEvent extends EventObject implements RowEvent
{
    private final Row mRow;
    private final int mRowIndex;

    /**
     * @param rowIndex the index of the row in the row set.
     * @param oldCount the number of rows in the range before the insert.
     * @param newCount the number of rows in the range after it.
     */
    public InsertEvent(Object source, Row row, int rowIndex, int oldCount, int newCount)
    {
        // EventObject rejects a null source with IllegalArgumentException, so every insert event
        // must name the iterator that fired it.
        super(source);
        mRow = row;
        mRowIndex = rowIndex;
    }

    public Row getRow()
    {
        return mRow;
    }

    public int getRowIndex()
    {
        return mRowIndex;
    }
}

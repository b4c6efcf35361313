package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that attributes of a row of a row set iterator changed.
 */
public class UpdateEvent extends EventObject implements RowEvent
{
    private final Row mRow;
    private final int mRowIndex;
    private final int[] mChangedAttrIndices;

    public UpdateEvent(Object source, Row row, int rowIndex, int[] changedAttrIndices)
    {
        super(source);
        mRow = row;
        mRowIndex = rowIndex;
        // The array is stored and returned as given, so changing it later changes what listeners
        // see.
        mChangedAttrIndices = changedAttrIndices;
    }

    public Row getRow()
    {
        return mRow;
    }

    public int getRowIndex()
    {
        return mRowIndex;
    }

    /** The indices of the attributes that changed. */
    public int[] getChangedAttrIndices()
    {
        return mChangedAttrIndices;
    }
}

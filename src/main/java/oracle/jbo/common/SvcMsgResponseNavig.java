package oracle.jbo.common;

import java.io.Serializable;

/**
 * A response entry that reports that an iterator's current row moved.
 */
public class SvcMsgResponseNavig implements SvcMsgResponse, Serializable
{
    private static final long serialVersionUID = 1L;

    private final Object mName;
    private final int mRSIId;
    private final int mRowIndex;
    private final int mRangeRowIndex;
    private final int mRowSlot;
    /**
     * All fields are final, but the filter values array is kept and returned as given, not copied.
     */
    private final Object[] mRowFilterValues;

    /**
     * @param rsiId           id of the iterator
     * @param rowIndex        absolute index of the new current row
     * @param rangeRowIndex   its index in the range
     * @param rowSlot         its slot (see the iterator's current row slot)
     * @param rowFilterValues the values of the row filter of the iterator's collection
     */
    public SvcMsgResponseNavig(Object name, int rsiId, int rowIndex, int rangeRowIndex, int rowSlot,
                               Object[] rowFilterValues)
    {
        // This entry holds no operation and no values, only the position fields set here.
        mName = name;
        mRSIId = rsiId;
        mRowIndex = rowIndex;
        mRangeRowIndex = rangeRowIndex;
        mRowSlot = rowSlot;
        mRowFilterValues = rowFilterValues;
    }

    public Object getName()
    {
        return mName;
    }

    public int getRSIId()
    {
        return mRSIId;
    }

    public int getRowIndex()
    {
        return mRowIndex;
    }

    public int getRangeRowIndex()
    {
        return mRangeRowIndex;
    }

    public int getRowSlot()
    {
        return mRowSlot;
    }

    public Object[] getRowFilterValues()
    {
        return mRowFilterValues;
    }
}

package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that the rows in the range of a row set iterator were read again.
 */
public class RangeRefreshEvent extends EventObject implements JboEvent
{
    /**
     * The range start and the count are kept as given. Nothing here checks them against the length
     * of mRows.
     */
    private final int mRangeStart;
    private final int mRowCountInRange;
    private final Row[] mRows;
    private final boolean mReset;
    private final Row[] mMasterRows;
    /**
     * Unlike the constructor values, these two flags are not final. They stay false until the
     * setters change them after the event is made.
     */
    private boolean mNewCollection;
    private boolean mPosReset;

    /**
     * @param rows the rows now in the range.
     * @param reset whether the row set was reset (its query ran again).
     * @param masterRows the master rows that the rows belong to, or null.
     */
    public RangeRefreshEvent(Object source, int rangeStart, int rowCountInRange, Row[] rows,
                             boolean reset, Row[] masterRows)
    {
        super(source);
        mRangeStart = rangeStart;
        mRowCountInRange = rowCountInRange;
        mRows = rows;
        mReset = reset;
        mMasterRows = masterRows;
    }

    public int getRangeStart()
    {
        return mRangeStart;
    }

    public int getRowCountInRange()
    {
        return mRowCountInRange;
    }

    public Row[] getAllRowsInRange()
    {
        // This returns the array itself, not a copy. A listener that changes it changes it for
        // every other listener.
        return mRows;
    }

    public Row[] getMasterRows()
    {
        return mMasterRows;
    }

    public boolean isReset()
    {
        return mReset;
    }

    /** Whether the rows come from a new collection (a new query result). */
    public boolean isNewCollection()
    {
        return mNewCollection;
    }

    public void setNewCollection(boolean newCollection)
    {
        mNewCollection = newCollection;
    }

    /** Whether the current position of the iterator was reset. */
    public boolean isPosReset()
    {
        return mPosReset;
    }

    public void setPosReset(boolean posReset)
    {
        mPosReset = posReset;
    }
}

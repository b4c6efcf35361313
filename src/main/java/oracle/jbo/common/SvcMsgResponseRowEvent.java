package oracle.jbo.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A response entry that sends the rows of an iterator's range (after a refresh or a scroll)
 * with the state of the range.
 */
public class SvcMsgResponseRowEvent extends SvcMsgResponseEvent implements Serializable
{
    /**
     * Only rows added with addRow travel in mRows; the other values are fixed when the event is
     * built or set once before it is sent.
     */
    private static final long serialVersionUID = 1L;

    private final int mRowCount;
    private final int mRangeStartBefore;
    private final int mRangeStart;
    private final boolean mNewCollection;
    private final boolean mInit;
    private final boolean mResetPosition;
    private final boolean mRangeAtBottom;
    private final boolean mRangeAtTop;
    /**
     * Rows are kept in the order added, and getRows returns them in that order.
     */
    private final ArrayList mRows = new ArrayList();
    /**
     * The array is stored as given, not copied, so later changes by the caller show in the event.
     */
    private Object[] mRowFilterValues;
    /**
     * -1 means no range size was set for this event.
     */
    private int mRangeSize = -1;
    /**
     * Stored as given, not copied, like mRowFilterValues.
     */
    private int[] mMasterRowHandles;

    /**
     * @param rsiId            id of the iterator
     * @param rowCount         number of rows in the range
     * @param rangeStartBefore range start before the event (-1 when the row set was not
     *                         executed)
     * @param rangeStart       range start after the event
     * @param sequenceId       number of the event for the iterator
     * @param isNewCollection  the rows come from a new collection
     * @param init             the receiver starts its cache anew
     * @param resetPosition    the receiver resets its current position
     */
    public SvcMsgResponseRowEvent(int operation, Object name, int rsiId, int rowCount,
                                  int rangeStartBefore, int rangeStart, int sequenceId,
                                  boolean isNewCollection, boolean init, boolean resetPosition,
                                  boolean rangeAtBottom, boolean rangeAtTop)
    {
        super(operation, name, rsiId, sequenceId);
        mRowCount = rowCount;
        mRangeStartBefore = rangeStartBefore;
        mRangeStart = rangeStart;
        mNewCollection = isNewCollection;
        mInit = init;
        mResetPosition = resetPosition;
        mRangeAtBottom = rangeAtBottom;
        mRangeAtTop = rangeAtTop;
    }

    public void addRow(SvcMsgDataRow row)
    {
        mRows.add(row);
    }

    public SvcMsgDataRow[] getRows()
    {
        // A new array on every call, sized to the rows added: no rows gives an empty array, never
        // null.
        return (SvcMsgDataRow[])mRows.toArray(new SvcMsgDataRow[mRows.size()]);
    }

    public void setRowFilterValues(Object[] values)
    {
        mRowFilterValues = values;
    }

    public Object[] getRowFilterValues()
    {
        return mRowFilterValues;
    }

    public void setRangeSize(int rangeSize)
    {
        mRangeSize = rangeSize;
    }

    public int getRangeSize()
    {
        return mRangeSize;
    }

    public void setMasterRowHandles(int[] handles)
    {
        mMasterRowHandles = handles;
    }

    public int[] getMasterRowHandles()
    {
        return mMasterRowHandles;
    }

    public int getRowCount()
    {
        return mRowCount;
    }

    public int getRangeStartBefore()
    {
        return mRangeStartBefore;
    }

    public int getRangeStart()
    {
        return mRangeStart;
    }

    public boolean isNewCollection()
    {
        return mNewCollection;
    }

    public boolean isInit()
    {
        return mInit;
    }

    public boolean isResetPosition()
    {
        return mResetPosition;
    }

    public boolean isRangeAtBottom()
    {
        return mRangeAtBottom;
    }

    public boolean isRangeAtTop()
    {
        return mRangeAtTop;
    }
}

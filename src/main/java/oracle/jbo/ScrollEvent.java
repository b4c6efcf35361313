package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that the range of a row set iterator moved. The range as it is after the move is read from
 * the iterator when the event is made.
 */
public class ScrollEvent extends EventObject implements JboEvent
{
    private final int mRangeStartBefore;
    private final int mRangeStart;
    private final int mRowCountInRange;
    private final int mFirstNewRowRangeIndex;
    private final int mNewRowCountInRange;

    /**
     * @param source the row set iterator whose range moved.
     * @param rangeStartBefore the range start before the move.
     */
    public ScrollEvent(Object source, int rangeStartBefore)
    {
        super(source);
        // The source must be a RowSetIterator; any other object fails here with a
        // ClassCastException.
        RowSetIterator rsi = (RowSetIterator) source;
        mRangeStartBefore = rangeStartBefore;
        mRangeStart = rsi.getRangeStart();
        mRowCountInRange = rsi.getRowCountInRange();
        int rangeSize = rsi.getRangeSize();

        // The rows that were not in the range before: the old range held the rows from
        // rangeStartBefore on, rangeSize of them.
        int first;
        int count;
        // With a negative range size the end of the old range can't be computed, so every row
        // counts as new unless the start stayed put.
        if (rangeSize < 0 || mRangeStart == mRangeStartBefore)
        {
            first = 0;
            count = (mRangeStart == mRangeStartBefore) ? 0 : mRowCountInRange;
        }
        else if (mRangeStart > mRangeStartBefore)
        {
            // moved down: the new rows are at the bottom of the range
            first = Math.max(0, mRangeStartBefore + rangeSize - mRangeStart);
            count = Math.max(0, mRowCountInRange - first);
        }
        else
        {
            // moved up: the new rows are at the top of the range
            first = 0;
            // E.g. before 12, now 10: rows 10 and 11 are new, so the count is 2, capped by the
            // rows in the range.
            count = Math.min(mRangeStartBefore - mRangeStart, mRowCountInRange);
        }
        mFirstNewRowRangeIndex = first;
        mNewRowCountInRange = count;
    }

    public int getRangeStartBefore()
    {
        return mRangeStartBefore;
    }

    public int getRangeStart()
    {
        return mRangeStart;
    }

    public int getRowCountInRange()
    {
        return mRowCountInRange;
    }

    /** The index in the range of the first row that was not in the range before the move. */
    public int getFirstNewRowRangeIndex()
    {
        return mFirstNewRowRangeIndex;
    }

    /** The number of rows in the range that were not in it before the move. */
    public int getNewRowCountInRange()
    {
        return mNewRowCountInRange;
    }
}

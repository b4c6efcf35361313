package oracle.jbo.server;

import oracle.jbo.AttributeDef;
import oracle.jbo.Key;

/**
 * The saved state of a row set iterator, kept from activation until the iterator is used again:
 * its iteration mode, its range and its current row (by key).
 */
public class IteratorStateHolder
{
    /** The iteration mode of the iterator. */
    int mIterMode = 0;

    /** The range size; 1 unless the saved state says otherwise. */
    int mRangeSize = 1;

    /** The start of the range; -1 when the range was never positioned. */
    int mRangeStart = -1;

    /** The key of the current row in its string format; null when there was no current row. */
    String mCurrentRowKeyStr;

    /** The name of the master view object whose state is activated before this one, or null. */
    String mMasterViewName;

    /**
     * @param keyAttrs the key attributes of the iterator's view object.
     * @return the key of the saved current row, or null when there was none.
     */
    Key getCurrentRowKey(AttributeDef[] keyAttrs)
    {
        // An empty key string counts as no current row, the same as null.
        if (mCurrentRowKeyStr == null || mCurrentRowKeyStr.length() == 0)
        {
            return null;
        }
        // The string must be in the format the Key constructor reads for these key attributes.
        return new Key(mCurrentRowKeyStr, keyAttrs);
    }
}

package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that a transaction committed (event type 1) or rolled back, and whether the caches were
 * cleared with it.
 */
public class TransactionStateEvent extends EventObject
{
    private final int mEventType;
    private final boolean mClearCache;

    public TransactionStateEvent(Object source, int eventType, boolean clearCache)
    {
        super(source);
        mEventType = eventType;
        mClearCache = clearCache;
    }

    /**
     * 1 for a commit; any other value tells of a rollback.
     */
    public int getEventType()
    {
        return mEventType;
    }

    public boolean isClearCache()
    {
        return mClearCache;
    }
}

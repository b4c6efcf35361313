package oracle.jbo.common;

import oracle.svcmsg.ResponseValues;

/**
 * A response entry of a service message: its operation code, the name of the request it
 * answers, and its int, long, boolean and object values.
 */
public class SvcMsgResponseValues implements ResponseValues, SvcMsgResponse
{
    /**
     * Each value array stays null until its setter is called. A getter then returns null, not an
     * empty array.
     */
    private static final long serialVersionUID = 1L;

    private final int mOperation;
    private final Object mName;
    private int[] mIntValues;
    private long[] mLongValues;
    private boolean[] mBooleanValues;
    private Object[] mObjectValues;

    /**
     * @param operation the operation code of the response
     * @param name      the name of the request it answers (may be null)
     */
    public SvcMsgResponseValues(int operation, Object name)
    {
        mOperation = operation;
        mName = name;
    }

    public int getOperation()
    {
        return mOperation;
    }

    public Object getName()
    {
        return mName;
    }

    /**
     * Returns this so the setters can be chained on one response. The array is stored as given,
     * not copied.
     */
    public ResponseValues setIntValues(int[] values)
    {
        mIntValues = values;
        return this;
    }

    public int[] getIntValues()
    {
        return mIntValues;
    }

    public ResponseValues setLongValues(long[] values)
    {
        mLongValues = values;
        return this;
    }

    public long[] getLongValues()
    {
        return mLongValues;
    }

    public ResponseValues setBooleanValues(boolean[] values)
    {
        mBooleanValues = values;
        return this;
    }

    public boolean[] getBooleanValues()
    {
        return mBooleanValues;
    }

    public ResponseValues setObjectValues(Object[] values)
    {
        mObjectValues = values;
        return this;
    }

    public Object[] getObjectValues()
    {
        return mObjectValues;
    }
}

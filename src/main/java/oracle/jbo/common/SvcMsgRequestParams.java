/*
 * Holds one request of a service message: the operation code, source id and name fixed at
 * construction, and four typed parameter arrays that callers fill through setters after it is
 * built.
 */
package oracle.jbo.common;

import java.io.Serializable;

import oracle.svcmsg.RequestParams;

/**
 * A request of a service message: its operation code, the id of the object it goes to, its
 * name and its int, long, boolean and object parameters.
 */
public class SvcMsgRequestParams implements RequestParams, Serializable
{
    /**
     * Changing this id makes instances serialized with the current value fail to deserialize,
     * since Java serialization checks it.
     */
    private static final long serialVersionUID = 1L;

    private final int mOperation;
    private final Object mSourceId;
    private final Object mName;
    /**
     * Each parameter array stays null until its setter is called, so readers must allow for null
     * rather than an empty array.
     */
    private int[] mIntParams;
    private long[] mLongParams;
    private boolean[] mBooleanParams;
    private Object[] mObjectParams;

    public SvcMsgRequestParams(int operation, Object sourceId, Object name)
    {
        mOperation = operation;
        mSourceId = sourceId;
        mName = name;
    }

    public int getOperation()
    {
        return mOperation;
    }

    public Object getSourceId()
    {
        return mSourceId;
    }

    public Object getName()
    {
        return mName;
    }

    public int[] getIntParams()
    {
        return mIntParams;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show in this
     * request.
     */
    public void setIntParams(int[] params)
    {
        mIntParams = params;
    }

    public long[] getLongParams()
    {
        return mLongParams;
    }

    public void setLongParams(long[] params)
    {
        mLongParams = params;
    }

    public boolean[] getBooleanParams()
    {
        return mBooleanParams;
    }

    public void setBooleanParams(boolean[] params)
    {
        mBooleanParams = params;
    }

    public Object[] getObjectParams()
    {
        return mObjectParams;
    }

    public void setObjectParams(Object[] params)
    {
        mObjectParams = params;
    }
}

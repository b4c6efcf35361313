package oracle.jbo.common;

import oracle.jbo.JboException;

/**
 * A response entry that carries an exception raised while a request was processed.
 */
public class SvcMsgResponseException extends JboException implements SvcMsgResponse
{
    private static final long serialVersionUID = 1L;

    /**
     * The class extends JboException rather than the value entries, so it is both a throwable and
     * a response entry, and it carries no values.
     */
    private final Object mName;
    private final int mSourceId;
    private final boolean mWarning;

    public SvcMsgResponseException(Object name, Exception ex)
    {
        // Short form: no source object (-1) and not a warning.
        this(name, ex, -1, false);
    }

    /**
     * @param sourceId id of the object whose processing failed, -1 for none
     * @param warning  the exception is only a warning
     */
    public SvcMsgResponseException(Object name, Exception ex, int sourceId, boolean warning)
    {
        // The cause is wrapped by JboException; the name and source travel with it.
        super(ex);
        mName = name;
        mSourceId = sourceId;
        mWarning = warning;
    }

    public Object getName()
    {
        return mName;
    }

    public int getSourceId()
    {
        return mSourceId;
    }

    public boolean isWarning()
    {
        return mWarning;
    }
}

package oracle.jbo.common;

import oracle.svcmsg.ResponseRef;

/**
 * A response entry that refers to an object already known to the receiver by its id.
 */
public class SvcMsgResponseRef extends SvcMsgResponseValues implements ResponseRef, Cloneable
{
    private static final long serialVersionUID = 1L;

    private final int mRefId;

    public SvcMsgResponseRef(int operation, Object name, int refId)
    {
        super(operation, name);
        mRefId = refId;
    }

    public int getRefId()
    {
        return mRefId;
    }

    /**
     * @return a copy whose values can be changed without changing this reference
     */
    public Object clone()
    {
        try
        {
            // super.clone copies field by field, so arrays and objects the fields refer to are
            // shared with the copy.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, since the class implements Cloneable; an error is thrown so that no
            // checked exception is declared.
            throw new InternalError(e.toString());
        }
    }
}

package oracle.jbo.common;

import oracle.svcmsg.ResponseRef;

/**
 * A response entry that describes an object in full; its first int value is the object's id.
 */
public class SvcMsgResponseFullRef extends SvcMsgResponseValues implements ResponseRef
{
    private static final long serialVersionUID = 1L;

    public SvcMsgResponseFullRef(int operation, Object name)
    {
        super(operation, name);
    }

    /**
     * @return the first int value, or -1 when there is none
     */
    public int getRefId()
    {
        int[] ints = getIntValues();
        // No int values, or an empty array, gives -1. For example, {7, 3} gives 7.
        return (ints != null && ints.length > 0) ? ints[0] : -1;
    }
}

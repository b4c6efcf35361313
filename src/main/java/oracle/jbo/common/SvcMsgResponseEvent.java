package oracle.jbo.common;

import java.io.Serializable;

/**
 * A response entry that reports an event of a server object, such as a closed iterator or a
 * rollback, to the receiver.
 */
public class SvcMsgResponseEvent extends SvcMsgResponseValues implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The source is an int here, unlike the Object source id of request params.
     */
    private final int mSourceId;
    private final int mSequenceId;

    /**
     * @param sourceId   the id of the object the event comes from, -1 for none
     * @param sequenceId the number of the event in its source's sequence, 0 when unnumbered
     */
    public SvcMsgResponseEvent(int operation, Object name, int sourceId, int sequenceId)
    {
        super(operation, name);
        mSourceId = sourceId;
        // The sequence number is kept as given; 0 marks an event without a number.
        mSequenceId = sequenceId;
    }

    public int getSourceId()
    {
        return mSourceId;
    }

    public int getSequenceId()
    {
        return mSequenceId;
    }
}

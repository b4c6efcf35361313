package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that a row set iterator was reset (event type 0) or closed (event type 1).
 */
public class RowSetManagementEvent extends EventObject implements JboEvent
{
    /**
     * 0 for reset and 1 for closed; the constructor does not check the value.
     */
    private final int mEventType;

    public RowSetManagementEvent(Object source, int eventType)
    {
        super(source);
        mEventType = eventType;
    }

    public int getEventType()
    {
        return mEventType;
    }
}

package oracle.jbo.common;

/**
 * The state of a client's iterator, sent so that the server's iterator can be put in the same
 * state.
 */
public interface SvcMsgIteratorState
{
    boolean isExecuted();

    /**
     * Together with the range values, lets the server's iterator be put back at the same row.
     */
    int getCurrentRowIndex();

    int getRangeStart();

    int getRangeSize();

    /**
     * @return how many rows the client removed from before the range
     */
    int getRowsRemoved();
}

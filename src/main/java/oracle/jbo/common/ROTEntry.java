package oracle.jbo.common;

/**
 * An entry of a client's running object table: an object the client knows, sent so that the
 * server can rebuild its ids.
 */
public interface ROTEntry
{
    /**
     * @return 0 iterator, 1 row set, 2 view object, 3 application module
     */
    int getObjectType();

    /**
     * The id the client knows the object by; the server rebuilds its ids from these entries.
     */
    int getRemoteObjectId();

    String getFullObjectName();

    Object[] getRowFilterValues();

    SvcMsgIteratorState getCliIteratorState();
}

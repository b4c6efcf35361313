package oracle.jbo.common;

/**
 * Turns server objects into the references sent in service messages and back.
 */
public interface ObjectMarshaller
{
    /**
     * @return the reference or value to send for a server object
     */
    Object marshal(Object obj);

    /**
     * @return the server object that a received reference names; other values as they are
     */
    Object unMarshal(Object obj);

    /**
     * Forgets every object and reference.
     */
    void resetMarshaller();

    int getSyncMode();
}

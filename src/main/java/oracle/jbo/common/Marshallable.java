package oracle.jbo.common;

/**
 * An object that is told when a marshaller gives it an id and when a received reference is
 * resolved to it.
 */
public interface Marshallable
{
    /**
     * Called once the marshaller has given this object an id.
     */
    void marshalled();

    /**
     * Called when a received reference resolves to this object.
     */
    void unMarshalled();
}

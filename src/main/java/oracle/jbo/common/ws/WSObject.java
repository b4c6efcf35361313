package oracle.jbo.common.ws;

/**
 * An object of a working set: a client's stand-in for a server object, known by its id within the
 * working set. On the server it is bound to the object it stands for.
 */
public interface WSObject {
    /**
     * @return the id of this object within its working set.
     */
    int getId();

    /**
     * @return the server object this one stands for, or null before it is bound.
     */
    Object getImplObject();
}

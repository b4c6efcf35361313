package oracle.jbo.common.ws;

/**
 * A row set whose state a working set can carry.
 */
public interface WSRowSetMarshaller {
}

package oracle.jbo.common.ws;

/**
 * A row set iterator whose state a working set can carry.
 */
public interface WSRowSetIteratorMarshaller {
}

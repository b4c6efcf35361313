package oracle.jbo.pcoll;

/**
 * The object stream an element of a persistent collection is read from.
 */
public interface PCollInputStream
{
    /**
     * @return the listener of the collection the element is read into.
     */
    PCollListener getListener();

    /**
     * @return the keys stored beside the element, or null.
     */
    PCollKeyInfo[] getKeyArr();

    /**
     * @return the collection the element is read into.
     */
    PCollection getCollection();
}

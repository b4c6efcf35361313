package oracle.jbo.pcoll;

/**
 * The object stream an element of a persistent collection is written to.
 */
public interface PCollOutputStream
{
    /**
     * Gives the keys of the element being written, stored beside it (see PCollKeyInfo).
     */
    void setKeyArr(PCollKeyInfo[] keyArr);
}

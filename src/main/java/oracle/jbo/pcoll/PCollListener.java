package oracle.jbo.pcoll;

/**
 * Told when elements of a persistent collection leave memory and come back.
 */
public interface PCollListener
{
    /**
     * Called before the element is written out and dropped from memory.
     */
    void beforePassivateElement(PCollection pcoll, PCollPersistable elem);

    /**
     * Called after the element has been read back into memory.
     */
    void afterActivateElement(PCollection pcoll, PCollPersistable elem);
}

package oracle.jbo.pcoll;

/**
 * An element of a persistent collection. It is written out through Java serialization (its
 * writeObject and readObject are given a PCollOutputStream and a PCollInputStream).
 */
public interface PCollPersistable
{
    /**
     * @return whether the element may be written out and dropped from memory now.
     */
    boolean canBePersisted();

    /**
     * @return whether the element has been written to the store.
     */
    boolean getHasBeenPersisted();

    /**
     * The collection sets this after writing or reading back the element, and clears it when the
     * element leaves.
     */
    void setHasBeenPersisted(boolean b);

    /**
     * @return whether the element changed since it was last written.
     */
    boolean getPCollChanged();

    /**
     * The collection clears this after each write. If set, the next passivation updates the stored
     * copy.
     */
    void setPCollChanged(boolean b);

    /**
     * @return the element's id in the collection's store (given on first use).
     */
    long getPersistentId();

    /**
     * @return the id of the node the element was last written under.
     */
    long getPCollParentId();

    /**
     * A parent that differs from the current node makes passivation move the stored copy to that
     * node.
     */
    void setPCollParentId(long parentId);
}

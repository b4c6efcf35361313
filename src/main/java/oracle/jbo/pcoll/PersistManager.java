package oracle.jbo.pcoll;

/**
 * The store of the persistent collections of a PCollManager: a table whose rows hold the elements
 * that were written out, by collection id and element id, with the id of the node they belong to
 * and the keys they hold.
 */
public interface PersistManager
{
    /**
     * Binds the store to the manager whose collections it holds.
     */
    void setPCollManager(PCollManager parent);

    /**
     * Names the table that holds the rows of this store.
     */
    void setTableName(String name);

    /**
     * @return the longest table name the database allows.
     */
    int getMaxTabNameLength();

    /**
     * Claims the table name for this store (against other stores on the same database).
     * @param retry whether the claim of another store that is no longer alive may be taken over,
     *        and a new claim made.
     * @return whether the name is held.
     */
    boolean holdTableName(String tableName, boolean retry);

    /**
     * Prepares the store: with bit 1 of action its table exists already; else it is created.
     */
    void init(int action);

    /**
     * Closes the store: its table is dropped unless bit 1 of action is set.
     */
    void close(int action);

    /**
     * Makes the writes so far permanent.
     */
    void commit();

    /**
     * @param t the number of writes after which the store commits.
     */
    void setCommitThreshhold(int t);

    /**
     * Writes a new row for element id of collection collId, under node parId, with its keys and
     * content.
     */
    void insert(long id, long parId, int collId, PCollKeyInfo[] keyArr, byte[] content);

    /**
     * Replaces the stored row of element id in collection collId.
     */
    void update(long id, long parId, int collId, PCollKeyInfo[] keyArr, byte[] content);

    /**
     * Moves stored element objId of collection collId to node nuParId.
     */
    void changeParent(long objId, long nuParId, int collId);

    void delete(long id, int collId);

    /**
     * Removes every stored element of collection collId.
     */
    void deleteAll(int collId);

    /**
     * @param parIdRef receives the id of the node of the element.
     * @return the keys (PCollKeyInfo[]) and the content (an InputStream) of the element; null when
     *         it is not stored.
     */
    Object[] retrieve(long id, int collId, boolean skipCont, long[] parIdRef);

    /**
     * @return the ids of the stored elements of the collection that hold the key.
     */
    long[] retrieveIdsWithKey(int keyId, Object key, int collId);

    /**
     * Reports an event of a collection (traced when PCollection.mEventTrace is set).
     */
    void notifyPCollEvent(int eventId, Object eventSrc, Object eventArgs);
}

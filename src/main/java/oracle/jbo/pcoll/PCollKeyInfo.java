package oracle.jbo.pcoll;

import java.io.Serializable;

/**
 * A key of an element of a persistent collection, stored with the element so that the ids of the
 * elements holding a key can be found (see PCollection.idsWithKey): the kind of key (for a view
 * row, the id of the entity definition whose primary key it is; -1 for another key) and the key.
 */
public class PCollKeyInfo implements Serializable
{
    /**
     * This is fixed so that stored keys still read back after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    public int mKeyId;
    public Object mKey;

    public PCollKeyInfo(int keyId, Object key)
    {
        mKeyId = keyId;
        mKey = key;
    }
}

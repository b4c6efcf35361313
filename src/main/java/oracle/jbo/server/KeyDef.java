package oracle.jbo.server;

/**
 * A named key (an alternate key) of a definition: its name and its position among the keys of
 * the definition.
 */
public interface KeyDef
{
    /**
     * The name of this key; its position among the keys of the definition is given by getKeyIndex.
     */
    String getName();

    /**
     * The position of this key among the keys of its definition.
     */
    int getKeyIndex();
}

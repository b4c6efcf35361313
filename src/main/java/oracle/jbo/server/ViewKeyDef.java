package oracle.jbo.server;

/**
 * An alternate key of a view definition. It is made of view attributes; for each entity usage
 * of the view it gives the entity's key of the same name (null when that entity has none).
 */
public interface ViewKeyDef extends KeyDef
{
    /**
     * The keys of the entity usages, in entity usage order; an entry is null when the entity of
     * that usage has no key of this key's name.
     */
    KeyDef[] getEntityKeyDefs();
}

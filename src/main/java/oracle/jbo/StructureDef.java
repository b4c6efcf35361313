package oracle.jbo;

/**
 * Describes the attributes of a kind of row.
 */
public interface StructureDef
{
    AttributeDef[] getAttributeDefs();

    /**
     * Reaches attributes by position; findAttributeDef below reaches them by name.
     */
    AttributeDef getAttributeDef(int index);

    /** The definition of the named attribute; a name that is not defined is an error. */
    AttributeDef findAttributeDef(String name);
}

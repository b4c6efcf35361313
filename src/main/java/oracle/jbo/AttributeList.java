package oracle.jbo;

/**
 * A list of attribute values, each reached by its name or its index.
 */
public interface AttributeList
{
    Object getAttribute(int index);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    int getAttributeCount();

    /** The index of the named attribute, or -1 when there is none. */
    int getAttributeIndexOf(String name);

    String[] getAttributeNames();
}

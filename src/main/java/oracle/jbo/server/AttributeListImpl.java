package oracle.jbo.server;

import oracle.jbo.NameValuePairs;

/**
 * A list of named attribute values, in the order the names were first set.
 */
public class AttributeListImpl extends NameValuePairs
{
    public AttributeListImpl()
    {
        super(null, null);
    }

    /**
     * @param size the number of attributes expected.
     */
    public AttributeListImpl(int size)
    {
        // The size is not used. This builds the same list as the no-argument constructor.
        super(null, null);
    }

    /**
     * Removes all names and values.
     */
    public void clear()
    {
        // Names and values are cleared together so that each position keeps pairing a name with
        // its value.
        mNames.clear();
        mValues.clear();
    }
}

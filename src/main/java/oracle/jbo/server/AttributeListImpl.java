package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.AttributeList;

/**
 * A list of named attribute values, in the order the names were first set.
 */
public class AttributeListImpl implements AttributeList
{
    private ArrayList mNames;
    private ArrayList mValues;

    public AttributeListImpl()
    {
        this(4);
    }

    /**
     * @param size the number of attributes expected.
     */
    public AttributeListImpl(int size)
    {
        int cap = (size > 0) ? size : 1;
        mNames = new ArrayList(cap);
        mValues = new ArrayList(cap);
    }

    public Object getAttribute(int index)
    {
        return mValues.get(index);
    }

    public Object getAttribute(String name)
    {
        int index = getAttributeIndexOf(name);
        return (index < 0) ? null : mValues.get(index);
    }

    /**
     * Sets the value of the named attribute, adding the name when it is not in the list yet.
     */
    public void setAttribute(String name, Object value)
    {
        int index = getAttributeIndexOf(name);
        if (index < 0)
        {
            mNames.add(name);
            mValues.add(value);
        }
        else
        {
            mValues.set(index, value);
        }
    }

    public int getAttributeCount()
    {
        return mNames.size();
    }

    public int getAttributeIndexOf(String name)
    {
        return mNames.indexOf(name);
    }

    public String[] getAttributeNames()
    {
        return (String[])mNames.toArray(new String[mNames.size()]);
    }

    /**
     * Removes all names and values.
     */
    public void clear()
    {
        mNames.clear();
        mValues.clear();
    }
}

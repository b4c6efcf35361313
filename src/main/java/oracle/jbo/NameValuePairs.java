package oracle.jbo;

import java.util.ArrayList;

/**
 * An attribute list made of names and their values, e.g. the initial values of a new row.
 */
public class NameValuePairs implements AttributeList
{
    /**
     * mNames and mValues are parallel lists: the value of mNames.get(i) is mValues.get(i). Every
     * change adds to both lists, or to neither.
     */
    protected final ArrayList mNames = new ArrayList();
    protected final ArrayList mValues = new ArrayList();

    /**
     * @param names the attribute names; values[i] is the value of names[i].
     */
    public NameValuePairs(String[] names, Object[] values)
    {
        if (names != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                mNames.add(names[i]);
                // A missing or short values array leaves the remaining names null. For example, 3
                // names and 1 value give values[0], null, null.
                mValues.add(values != null && i < values.length ? values[i] : null);
            }
        }
    }

    public Object getAttribute(int index)
    {
        return mValues.get(index);
    }

    public Object getAttribute(String name)
    {
        int index = getAttributeIndexOf(name);
        // An unknown name reads as null, the same as a name whose value is null.
        return index < 0 ? null : mValues.get(index);
    }

    /** Sets the value of the named attribute, adding the name when the list does not hold it. */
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
        // Names match with equals, so case counts, and the first match wins.
        return mNames.indexOf(name);
    }

    public String[] getAttributeNames()
    {
        return (String[]) mNames.toArray(new String[mNames.size()]);
    }
}

package oracle.jbo.common;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The definition of a list binding: attributes of a row whose values come from a row of a
 * list view object (an accessor). Its settings are given by name ({@link #init(HashMap)}):
 * <code>Name</code>, <code>ListVOName</code> (the view accessor of the list),
 * <code>ListRSIName</code> (a named iterator of the list, optional), <code>AttrNames</code>
 * (the bound attributes), <code>ListAttrNames</code> (the list attributes they take their
 * values from), <code>DerivedAttrNames</code> and <code>ListDisplayAttrNames</code>. Name
 * lists are String[] (or a String with names separated by commas).
 */
public class ListBindingDef implements Serializable
{
    /**
     * A fixed id keeps serialized definitions readable while the class's fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final HashMap mSettings = new HashMap();

    public ListBindingDef()
    {
    }

    /**
     * Makes a copy whose settings can be changed without changing the original.
     */
    public ListBindingDef(ListBindingDef other)
    {
        // A shallow copy: stored String[] values are shared with the original, so changing their
        // items changes both.
        mSettings.putAll(other.mSettings);
    }

    /**
     * Sets the settings that the map gives; others keep their values.
     */
    public void init(HashMap settings)
    {
        // A null value in the map replaces the current setting with null.
        mSettings.putAll(settings);
    }

    public String getName()
    {
        return (String)mSettings.get("Name");
    }

    public String getListVOName()
    {
        return (String)mSettings.get("ListVOName");
    }

    public String getListRSIName()
    {
        return (String)mSettings.get("ListRSIName");
    }

    public String[] getAttrNames()
    {
        return getNames("AttrNames");
    }

    public String[] getListAttrNames()
    {
        return getNames("ListAttrNames");
    }

    public String[] getDerivedAttrNames()
    {
        return getNames("DerivedAttrNames");
    }

    public String[] getListDisplayAttrNames()
    {
        return getNames("ListDisplayAttrNames");
    }

    private String[] getNames(String key)
    {
        Object val = mSettings.get(key);
        if (val instanceof String[])
        {
            // The stored array itself is returned, not a copy; changes to it change the setting.
            return (String[])val;
        }
        if (val instanceof String)
        {
            // "a, b ,c" gives {"a", "b", "c"}. Empty names at the end are dropped by split, and ""
            // gives {""}.
            String[] parts = ((String)val).split(",");
            for (int i = 0; i < parts.length; i++)
            {
                parts[i] = parts[i].trim();
            }
            return parts;
        }
        // A missing setting, or one of another type, gives an empty array and never null.
        return new String[0];
    }
}

package oracle.jbo.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jbo.SortCriteria;
import oracle.jbo.ViewObject;

/**
 * Helpers for the environment the framework runs in and for small jobs that many classes
 * share.
 */
public class JboEnvUtil
{
    /** Name of the environment property that asks for user authentication. */
    private static final String SECURITY_ENFORCE = "jbo.security.enforce";

    private JboEnvUtil()
    {
    }

    /**
     * @return the system property's value; when it is not set, the default of the
     *         {@link PropertyMetadata} of that name, else null
     */
    public static String getProperty(String name)
    {
        PropertyMetadata meta = PropertyMetadata.findProperty(name);
        // A null default lets the property's metadata supply one. A name without metadata gives
        // null when the property is unset.
        return getProperty(name, (meta != null) ? meta.getDefault() : null);
    }

    /**
     * @return the system property's value, or defaultValue when it is not set
     */
    public static String getProperty(String name, String defaultValue)
    {
        String val = MOMProperties.getProperty(name);
        return (val != null) ? val : defaultValue;
    }

    /**
     * @return true when the code runs inside the database's own JVM, which sets the system
     *         property <code>oracle.server.version</code>
     */
    public static boolean inJServer()
    {
        return System.getProperty("oracle.server.version") != null;
    }

    /**
     * @return true for null or ""
     */
    public static boolean isEmptyString(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * @return true when the environment (or else the system properties) set
     *         <code>jbo.security.enforce</code> to "Must" or "Auth": users are then
     *         authenticated when a session starts
     */
    public static boolean isAuthenticateUser(Hashtable env)
    {
        // The environment takes precedence; the system properties are asked only when it has no
        // entry.
        Object val = (env != null) ? env.get(SECURITY_ENFORCE) : null;
        if (val == null)
        {
            val = MOMProperties.getProperty(SECURITY_ENFORCE);
        }
        if (val == null)
        {
            return false;
        }
        String s = val.toString().trim();
        // Case and surrounding spaces are ignored; any other value means no authentication.
        return "Must".equalsIgnoreCase(s) || "Auth".equalsIgnoreCase(s);
    }

    /**
     * Compares two attribute values: both null, equal, or arrays with equal contents.
     */
    public static boolean compareAttrVals(Object v1, Object v2)
    {
        // Same reference, including both null.
        if (v1 == v2)
        {
            return true;
        }
        if (v1 == null || v2 == null)
        {
            return false;
        }
        if (v1.getClass().isArray() && v2.getClass().isArray())
        {
            // Byte arrays compare element by element without boxing each byte.
            if (v1 instanceof byte[] && v2 instanceof byte[])
            {
                return Arrays.equals((byte[])v1, (byte[])v2);
            }
            if (v1 instanceof Object[] && v2 instanceof Object[])
            {
                // Object arrays compare deeply, so nested arrays are compared by contents as well.
                return Arrays.deepEquals((Object[])v1, (Object[])v2);
            }
            // Other primitive arrays are wrapped so deepEquals compares them by contents. Arrays
            // of different element types, such as int[] against long[], come out unequal.
            return Arrays.deepEquals(new Object[] { v1 }, new Object[] { v2 });
        }
        return v1.equals(v2);
    }

    /**
     * @return a Vector with the list's elements; null for null
     */
    public static Vector convertArrayListToVector(ArrayList list)
    {
        return (list == null) ? null : new Vector(list);
    }

    /**
     * Grows the list with nulls, or cuts it, to the given size.
     */
    public static void setSizeInArrayList(ArrayList list, int size)
    {
        int cur = list.size();
        if (size > cur)
        {
            // Reserves the room once rather than growing repeatedly while the nulls are added.
            list.ensureCapacity(size);
            for (int i = cur; i < size; i++)
            {
                list.add(null);
            }
        }
        else if (size < cur)
        {
            // Clearing the tail view removes those elements from the list itself in one step.
            list.subList(size, cur).clear();
        }
    }

    /**
     * Parses a sort-by text: attribute names separated by commas, each optionally followed by
     * "asc" or "desc" and by "nocase" for a sort that ignores case, for example
     * "Dname, Sal desc".
     *
     * @return the criteria, an empty array for an empty text
     */
    public static SortCriteria[] parseSortBy(String sortBy)
    {
        ArrayList list = new ArrayList();
        if (sortBy != null)
        {
            // Empty items, as in "Dname,,Sal", are skipped.
            StringTokenizer items = new StringTokenizer(sortBy, ",");
            while (items.hasMoreTokens())
            {
                // Splits at white space: the first word is the attribute name, the remaining words
                // are options.
                StringTokenizer words = new StringTokenizer(items.nextToken());
                if (!words.hasMoreTokens())
                {
                    continue;
                }
                String attrName = words.nextToken();
                boolean descending = false;
                boolean caseSensitive = true;
                while (words.hasMoreTokens())
                {
                    String w = words.nextToken();
                    // Options may come in any order and may repeat; the last asc or desc wins.
                    // "Sal nocase desc" gives Sal, descending, ignoring case.
                    if ("desc".equalsIgnoreCase(w))
                    {
                        descending = true;
                    }
                    else if ("asc".equalsIgnoreCase(w))
                    {
                        descending = false;
                    }
                    else if ("nocase".equalsIgnoreCase(w))
                    {
                        caseSensitive = false;
                    }
                    else
                    {
                        // An unknown word fails the whole text, not just its item.
                        throw new IllegalArgumentException("Bad sort-by text at '" + w + "': " + sortBy);
                    }
                }
                list.add(new SortCriteriaImpl(attrName, descending, caseSensitive));
            }
        }
        // A null text also gives an empty array.
        return (SortCriteria[])list.toArray(new SortCriteria[list.size()]);
    }

    /**
     * Makes the criteria the view object's database sort (its order-by); null removes it.
     */
    public static void applyVOSortCriteria(ViewObject vo, SortCriteria[] criteria)
    {
        vo.setDBSortCriteria(criteria);
    }

    /**
     * One sort criterion parsed from a sort-by text.
     */
    static final class SortCriteriaImpl implements SortCriteria, Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String mAttrName;
        private final boolean mDescending;
        private final boolean mCaseSensitive;

        SortCriteriaImpl(String attrName, boolean descending, boolean caseSensitive)
        {
            mAttrName = attrName;
            mDescending = descending;
            mCaseSensitive = caseSensitive;
        }

        public String getAttributeName()
        {
            return mAttrName;
        }

        public boolean isDescending()
        {
            return mDescending;
        }

        public boolean isCaseSensitive()
        {
            return mCaseSensitive;
        }
    }
}

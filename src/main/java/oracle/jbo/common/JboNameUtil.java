package oracle.jbo.common;

import java.lang.reflect.Method;

import oracle.jbo.LocaleContext;

/**
 * Helpers for the names of components and definitions. A full name is made of parts joined by
 * dots, for example "a.b.DeptView": "a.b" is its container part, "DeptView" its last part.
 */
public class JboNameUtil
{
    /**
     * Shared by every caller; read and changed only under the class lock.
     */
    private static long mInstCounter = 0;

    private JboNameUtil()
    {
    }

    /**
     * @return the string without leading and trailing white space; null for null
     */
    public static String fastTrim(String s)
    {
        if (s == null)
        {
            return null;
        }
        int len = s.length();
        // Returns the same object when neither end is white space. Character.isWhitespace decides,
        // unlike String.trim, so control characters that are not white space are kept.
        if (len == 0 || (!Character.isWhitespace(s.charAt(0)) && !Character.isWhitespace(s.charAt(len - 1))))
        {
            return s;
        }
        int start = 0;
        int end = len;
        while (start < end && Character.isWhitespace(s.charAt(start)))
        {
            start++;
        }
        while (end > start && Character.isWhitespace(s.charAt(end - 1)))
        {
            end--;
        }
        return s.substring(start, end);
    }

    /**
     * @return the part after the last dot, or the whole name when it has no dot
     */
    public static String getLastPartOfName(String name)
    {
        if (name == null)
        {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // A trailing dot, as in "a.b.", gives an empty last part.
        return (dot < 0) ? name : name.substring(dot + 1);
    }

    /**
     * @return the part before the last dot, or null for a name without a dot
     */
    public static String getContainerPartOfName(String name)
    {
        if (name == null)
        {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? null : name.substring(0, dot);
    }

    /**
     * @return the part before the first dot, or the whole name when it has no dot
     */
    public static String getFirstPartOfName(String name)
    {
        if (name == null)
        {
            return null;
        }
        // For "a.b.DeptView" this gives "a", and getRemainingPartOfName gives "b.DeptView".
        int dot = name.indexOf('.');
        return (dot < 0) ? name : name.substring(0, dot);
    }

    /**
     * @return the part after the first dot, or null for a name without a dot
     */
    public static String getRemainingPartOfName(String name)
    {
        if (name == null)
        {
            return null;
        }
        int dot = name.indexOf('.');
        return (dot < 0) ? null : name.substring(dot + 1);
    }

    /**
     * @return the class path resource of a definition: "a.b.Name" gives "a/b/Name.xml"
     */
    public static String getDocumentName(String name)
    {
        if (name == null)
        {
            return null;
        }
        // A name without a dot gives a resource at the class path root: "Name" gives "Name.xml".
        return name.replace('.', '/') + ".xml";
    }

    /**
     * @return the name of the bind variable made for an attribute: "Bind_" + the name
     */
    public static String getDefaultBindingName(String attrName)
    {
        return "Bind_" + attrName;
    }

    /**
     * Makes a new instance name from a definition name: its last part, an underscore and a
     * number that is new on every call, so that callers looking for a free name move on.
     */
    public static String getInstNameFromDefName(String defName)
    {
        long n;
        synchronized (JboNameUtil.class)
        {
            // Counting under the class lock keeps two threads from getting the same number. The
            // counter is never reset, so "a.b.DeptView" gives "DeptView_1", then "DeptView_2", and
            // so on.
            n = ++mInstCounter;
        }
        return getLastPartOfName(defName) + "_" + n;
    }

    /**
     * @return true when the name is one Java identifier
     */
    public static boolean isNameValid(String name)
    {
        if (name == null || name.length() == 0)
        {
            return false;
        }
        // The rules are those of Character: letters of any script, '_' and '$' may start a name,
        // but a digit may not.
        if (!Character.isJavaIdentifierStart(name.charAt(0)))
        {
            return false;
        }
        for (int i = 1; i < name.length(); i++)
        {
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when every dot-separated part of the name is a valid name
     */
    public static boolean isFullNameValid(String name)
    {
        if (name == null || name.length() == 0)
        {
            return false;
        }
        int start = 0;
        while (true)
        {
            int dot = name.indexOf('.', start);
            // Empty parts from a leading, trailing or doubled dot fail isNameValid, so "a..b" and
            // "a." are invalid.
            String part = (dot < 0) ? name.substring(start) : name.substring(start, dot);
            if (!isNameValid(part))
            {
                return false;
            }
            if (dot < 0)
            {
                return true;
            }
            start = dot + 1;
        }
    }

    /**
     * Finds a method declared by the class or one of its superclasses, searching up to (and
     * not into) stopClass.
     *
     * @return the method, or null when none of those classes declares it
     */
    public static Method findMethod(Class cls, String name, Class[] paramTypes, Class stopClass)
    {
        // A null stopClass searches up to and including Object. Methods of any access are found,
        // but interfaces are never searched.
        for (Class c = cls; c != null && c != stopClass; c = c.getSuperclass())
        {
            try
            {
                return c.getDeclaredMethod(name, paramTypes);
            }
            catch (NoSuchMethodException e)
            {
                // look in the superclass
            }
            catch (SecurityException e)
            {
                // When a security manager denies the lookup, the search ends as if no method
                // existed.
                return null;
            }
        }
        return null;
    }

    /**
     * @return the name qualified by the locale, "LABEL_en_US" for "LABEL"; the name itself
     *         when there is no locale
     */
    public static String getLocaleName(LocaleContext locale, String name)
    {
        if (locale == null || locale.getLocale() == null)
        {
            return name;
        }
        String loc = locale.getLocale().toString();
        // A locale with only a language gives "LABEL_fr"; a locale whose text is empty adds
        // nothing.
        return (loc.length() == 0) ? name : name + "_" + loc;
    }

    /**
     * Each name's index is its control type number, so entries must not be reordered.
     */
    private static final String[] CONTROL_TYPES =
    {
        "default", "edit", "date", "choice", "combo", "checkbox", "radio", "image", "label", "lov"
    };

    /**
     * Turns a CONTROLTYPE hint into its number: the hint may be the number itself or one of
     * the names default (0), edit, date, choice, combo, checkbox, radio, image, label, lov.
     * An absent or unknown hint gives 0.
     */
    public static int resolveControlControlType(String value)
    {
        if (value == null)
        {
            return 0;
        }
        String v = value.trim();
        try
        {
            // A number is returned as given, even one that matches no name here, such as 42 or -1.
            return Integer.parseInt(v);
        }
        catch (NumberFormatException e)
        {
            // a name
        }
        for (int i = 0; i < CONTROL_TYPES.length; i++)
        {
            // Names match after trimming and without regard to case.
            if (CONTROL_TYPES[i].equalsIgnoreCase(v))
            {
                return i;
            }
        }
        return 0;
    }
}

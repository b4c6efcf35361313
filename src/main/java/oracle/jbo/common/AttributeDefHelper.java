package oracle.jbo.common;

import oracle.jbo.LocaleContext;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.server.AttributeDefImpl;

/**
 * Conversions for attribute definitions.
 * <p>
 * The updateable flag of an attribute is 0 (read only, written "false"), 1 (updateable
 * while the row is new, written "while_insert") or 2 (always updateable, written "true",
 * the default).
 */
public class AttributeDefHelper
{
    private static final byte READONLY = 0;
    private static final byte UPDATEABLE_WHILE_NEW = 1;
    private static final byte UPDATEABLE = 2;

    private AttributeDefHelper()
    {
    }

    /**
     * @return the flag of "true", "false" or "while_insert" (any case); 2 for null or any
     *         other text
     */
    public static byte convertUpdateableStringToFlag(String str)
    {
        if (str == null)
        {
            // Null gives the default flag, 2.
            return UPDATEABLE;
        }
        // Surrounding whitespace is ignored, e.g. " False " gives 0.
        String s = str.trim();
        if ("false".equalsIgnoreCase(s))
        {
            return READONLY;
        }
        if ("while_insert".equalsIgnoreCase(s))
        {
            return UPDATEABLE_WHILE_NEW;
        }
        // Unknown text, such as "yes", falls back to updateable rather than failing.
        return UPDATEABLE;
    }

    /**
     * @return the text of a flag, as {@link #convertUpdateableStringToFlag} reads it
     */
    public static String convertUpdateableFlagToString(byte flag)
    {
        switch (flag)
        {
            case READONLY:
                return "false";
            case UPDATEABLE_WHILE_NEW:
                return "while_insert";
            // Any flag but 0 and 1 is written as "true", so an out-of-range flag reads back as 2.
            default:
                return "true";
        }
    }

    /**
     * Turns text entered for an attribute into a value of the attribute's Java type. An empty
     * text gives null.
     */
    public static Object parseFormattedAttribute(AttributeDefImpl attrDef, String value, LocaleContext locale)
    {
        if (value == null || value.length() == 0)
        {
            return null;
        }
        Class javaType = attrDef.getJavaType();
        // A String attribute, or one with no Java type, keeps the text as entered.
        if (javaType == null || javaType == String.class)
        {
            return value;
        }
        return TypeFactory.getInstance(javaType, value);
    }
}

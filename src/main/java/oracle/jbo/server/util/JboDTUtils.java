package oracle.jbo.server.util;

/**
 * Helpers for database object names as they are written in definitions: a name may be qualified
 * with its schema ("SCOTT.EMP") and either part may be a delimited identifier in double quotes,
 * whose case is kept ("\"Scott\".\"Emp\""); the database keeps undelimited names in upper case.
 */
public class JboDTUtils
{
    private JboDTUtils()
    {
    }

    /**
     * @return the schema of a qualified name ("SCOTT" for "SCOTT.EMP"), or null when the name has
     *         no schema. A dot inside double quotes does not separate.
     */
    public static String getSchema(String name)
    {
        int dot = indexOfSeparator(name);
        return (dot < 0) ? null : name.substring(0, dot);
    }

    /**
     * @return the object part of a qualified name ("EMP" for "SCOTT.EMP"); the name itself when it
     *         has no schema.
     */
    public static String getTable(String name)
    {
        int dot = indexOfSeparator(name);
        // For "SCOTT.EMP" the dot is at 5, giving "EMP". Only the first unquoted dot separates, so
        // "A.B.C" gives "B.C". Quotes are kept in the result.
        return (dot < 0) ? name : name.substring(dot + 1);
    }

    /**
     * @return the name as the database keeps it: a delimited name without its quotes and in its
     *         own case, any other name in upper case; null for null.
     */
    public static String stripQuotesAndUpper(String name)
    {
        if (name == null)
        {
            return null;
        }
        // Trimming comes first, since surrounding blanks would hide the quotes.
        String trimmed = name.trim();
        // At least two characters are needed, so a lone '"' is not read as both the opening and
        // the closing quote.
        if (trimmed.length() >= 2 && trimmed.charAt(0) == '"' && trimmed.charAt(trimmed.length() - 1) == '"')
        {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed.toUpperCase();
    }

    /**
     * @return the name of a table or schema in the case the data dictionary holds it.
     */
    public static String getCorrectCaseTableName(String name)
    {
        return stripQuotesAndUpper(name);
    }

    /**
     * @return the index of the dot that separates the schema from the object, or -1.
     */
    private static int indexOfSeparator(String name)
    {
        if (name == null)
        {
            return -1;
        }
        boolean quoted = false;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c == '"')
            {
                // Quotes switch the state, so dots inside them are skipped. In "\"A.B\".C" the dot
                // at 2 is passed over and 5 is returned.
                quoted = !quoted;
            }
            else if (c == '.' && !quoted)
            {
                return i;
            }
        }
        return -1;
    }
}

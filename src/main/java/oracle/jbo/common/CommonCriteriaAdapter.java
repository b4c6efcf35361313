package oracle.jbo.common;

import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaItem;
import oracle.jbo.ViewCriteriaRow;

/**
 * Builds the SQL where clause of view criteria. Each criteria row gives a criterion per
 * attribute; the criteria of a row are joined with AND, the rows with OR. A criterion is:
 * <ul>
 * <li>a comparison operator (=, &lt;&gt;, !=, &gt;, &lt;, &gt;=, &lt;=) followed by a value;</li>
 * <li>a text starting with IS, LIKE, NOT, IN or BETWEEN, used as it is after the column;</li>
 * <li>a plain value: compared with =, or with LIKE when a character value holds %.</li>
 * </ul>
 * A value starting with ':' (a bind variable) or with a quote is used as it is; other
 * values go through {@link #convertValueToWhereFragment}. Subclasses (the SQL builders)
 * format the column and value parts through the protected hooks.
 */
public abstract class CommonCriteriaAdapter
{
    /**
     * Two-character operators come before their one-character prefixes, so ">=5" splits into ">="
     * and "5", not ">" and "=5". The first match wins.
     */
    private static final String[] OPERATORS = { "<>", "!=", ">=", "<=", "=", ">", "<" };
    /**
     * These are matched against the upper-cased text. The trailing space or parenthesis keeps a
     * plain value such as "ISLAND" or "INDIA" from counting as a keyword.
     */
    private static final String[] KEYWORDS = { "IS ", "LIKE ", "NOT ", "IN ", "IN(", "BETWEEN " };

    protected CommonCriteriaAdapter()
    {
    }

    /**
     * @param attrs    the attributes the criteria may name
     * @param criteria the criteria
     * @return the where clause, in parentheses, or null when no row gives a criterion
     */
    protected String getCriteriaClause(AttributeDef[] attrs, ViewCriteria criteria)
    {
        if (criteria == null)
        {
            return null;
        }
        List rows = criteria.getRows();
        StringBuffer where = new StringBuffer();
        for (int i = 0; rows != null && i < rows.size(); i++)
        {
            ViewCriteriaRow row = (ViewCriteriaRow)rows.get(i);
            String rowClause = getRowClause(attrs, criteria, row);
            if (rowClause != null)
            {
                // Each row is wrapped in parentheses so its ANDs bind before the ORs between rows.
                // For example, two rows give "((A = 1 AND B = 2) OR (C = 3))".
                if (where.length() > 0)
                {
                    where.append(" OR ");
                }
                where.append('(').append(rowClause).append(')');
            }
        }
        // Null, not "()", when no row gave a criterion.
        return (where.length() == 0) ? null : "(" + where + ")";
    }

    private String getRowClause(AttributeDef[] attrs, ViewCriteria criteria, ViewCriteriaRow row)
    {
        String[] names = row.getAttributeNames();
        Object[] values = row.getAttributeValues();
        ViewCriteriaItem[] items = row.getCriteriaItemArray();
        StringBuffer clause = new StringBuffer();
        for (int j = 0; names != null && j < names.length; j++)
        {
            // A row may hold fewer values than names; a missing value counts as null.
            Object value = (values != null && j < values.length) ? values[j] : null;
            // Null or blank values add no criterion, so a row without values yields no clause.
            if (value == null || value.toString().trim().length() == 0)
            {
                continue;
            }
            AttributeDef ad = findAttr(attrs, names[j]);
            // A name not among the given attributes is skipped, and traced when tracing is on.
            if (ad == null)
            {
                if (Diagnostic.isOn())
                {
                    Diagnostic.println("CommonCriteriaAdapter: no attribute " + names[j] + ", criterion ignored");
                }
                continue;
            }
            ViewCriteriaItem item = findItem(items, ad);
            // A fragment from the view object, when a subclass gives one, takes the place of the
            // built criterion.
            String frag = getWhereFragmentFromVO(criteria, item);
            if (frag == null)
            {
                frag = getCriterionFragment(criteria, ad, item, value.toString().trim());
            }
            if (clause.length() > 0)
            {
                clause.append(" AND ");
            }
            clause.append(frag);
        }
        return (clause.length() == 0) ? null : clause.toString();
    }

    private String getCriterionFragment(ViewCriteria vc, AttributeDef ad, ViewCriteriaItem item, String text)
    {
        int type = ad.getSQLType();
        String lhs = ad.getColumnNameForQuery();
        String upper = text.toUpperCase();
        // With the default hooks the whole text follows the column unchanged: "IS NULL" on ENAME
        // gives "ENAME IS NULL".
        for (int i = 0; i < KEYWORDS.length; i++)
        {
            if (upper.startsWith(KEYWORDS[i]))
            {
                return formatLHS(vc, ad, type, lhs, text) + " " + text;
            }
        }
        String oper = null;
        String rhsText = text;
        for (int i = 0; i < OPERATORS.length; i++)
        {
            if (text.startsWith(OPERATORS[i]))
            {
                oper = OPERATORS[i];
                // Spaces after the operator are dropped: "<= 10" gives operator "<=" and value
                // "10".
                rhsText = text.substring(oper.length()).trim();
                break;
            }
        }
        if (oper == null)
        {
            // With no operator given, a character column with % compares with LIKE: "SM%" gives
            // "ENAME LIKE 'SM%'". Anything else uses =.
            oper = (JboTypeMap.isCharType(type) && text.indexOf('%') >= 0) ? "LIKE" : "=";
        }
        String rhs;
        // A bind variable or an already quoted literal is used verbatim, neither quoted again nor
        // escaped.
        if (rhsText.startsWith(":") || rhsText.startsWith("'"))
        {
            rhs = rhsText;
        }
        else
        {
            Object conv = convertValueToWhereFragment(vc, item, rhsText);
            // A value that converts to null becomes the SQL word NULL.
            rhs = (conv == null) ? "NULL" : conv.toString();
        }
        return formatLHS(vc, ad, type, lhs, rhsText) + " " + oper + " " + rhs;
    }

    private String formatLHS(ViewCriteria vc, AttributeDef ad, int type, String lhs, Object rhs)
    {
        // Without criteria, the column-format hook is used instead of the compare hook.
        return (vc != null) ? getFormattedLHSCompareFragment(vc, ad, type, lhs, rhs)
                            : getColumnNameWithFormatForQuery(lhs, ad, type);
    }

    private static AttributeDef findAttr(AttributeDef[] attrs, String name)
    {
        for (int i = 0; attrs != null && i < attrs.length; i++)
        {
            // Names match case-sensitively; null entries are skipped.
            if (attrs[i] != null && attrs[i].getName().equals(name))
            {
                return attrs[i];
            }
        }
        return null;
    }

    private static ViewCriteriaItem findItem(ViewCriteriaItem[] items, final AttributeDef ad)
    {
        for (int i = 0; items != null && i < items.length; i++)
        {
            AttributeDef itemDef = items[i].getAttributeDef();
            // An item matches by the same definition object or by attribute name.
            if (itemDef == ad || (itemDef != null && itemDef.getName().equals(ad.getName())))
            {
                return items[i];
            }
        }
        // When no item names the attribute, an anonymous item reporting this attribute is
        // returned, so callers always get an item carrying the attribute.
        return new ViewCriteriaItem()
        {
            public AttributeDef getAttributeDef()
            {
                return ad;
            }
        };
    }

    /**
     * Turns a value of a criterion into its SQL text: the value is formatted for the
     * attribute ({@link #formatAttributeValue}), then numbers are used as they are and other
     * values quoted (a quote inside doubled).
     */
    protected Object convertValueToWhereFragment(ViewCriteria vc, ViewCriteriaItem item, String trimmedValue)
    {
        AttributeDef ad = (item != null) ? item.getAttributeDef() : null;
        // Formatting needs both the criteria and the attribute; otherwise the trimmed text is
        // used.
        Object val = (vc != null && ad != null) ? formatAttributeValue(vc, ad, trimmedValue) : trimmedValue;
        if (val == null)
        {
            return null;
        }
        // Without an attribute the value is treated as character data and so gets quoted.
        int type = (ad != null) ? ad.getSQLType() : java.sql.Types.VARCHAR;
        String text = val.toString();
        if (!isNumericType(type))
        {
            // Quotes are doubled before the value is quoted: O'Neil becomes 'O''Neil'.
            text = text.replace("'", "''");
        }
        if (vc != null && ad != null)
        {
            // With criteria and an attribute the RHS hook decides the quoting; the escaping above
            // is already applied.
            return getFormattedRHSCompareFragment(vc, ad, type, text);
        }
        return isNumericType(type) ? text : "'" + text + "'";
    }

    /**
     * @return the value text as the value to compare with; here the text itself
     */
    protected Object formatAttributeValue(ViewCriteria vc, AttributeDef attr, String value)
    {
        return value;
    }

    /**
     * @return the right side of a comparison: a number as it is, other values in quotes
     */
    protected String getFormattedRHSCompareFragment(ViewCriteria vc, AttributeDef attr, int type, String rhs)
    {
        return isNumericType(type) ? rhs : "'" + rhs + "'";
    }

    /**
     * @return the left side (the column) of a comparison; here as it is
     */
    protected String getFormattedLHSCompareFragment(AttributeDef attr, int type, String lhs, Object rhs)
    {
        return lhs;
    }

    /**
     * @return the left side (the column) of a comparison of the criteria; here as the
     *         variant without criteria gives it
     */
    protected String getFormattedLHSCompareFragment(ViewCriteria vc, AttributeDef attr, int type, String lhs, Object rhs)
    {
        return getFormattedLHSCompareFragment(attr, type, lhs, rhs);
    }

    /**
     * @return the column name of an attribute as used in criteria
     */
    protected String getColumnNameWithFormatForQuery(String column, AttributeDef attr, int type)
    {
        return column;
    }

    /**
     * @return a where fragment that the criteria's view object gives for the item, or null
     *         to build it from the criterion
     */
    protected String getWhereFragmentFromVO(ViewCriteria criteria, ViewCriteriaItem item)
    {
        return null;
    }

    /**
     * @return true for a numeric JDBC type
     */
    protected boolean isNumericType(int sqlType)
    {
        return JboTypeMap.isNumericType(sqlType);
    }
}

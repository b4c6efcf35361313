/*
 * Tests view rows in memory against a SQL-style where clause. The constructor runs the text
 * through Parser, which tokenizes it and builds a tree of Expr nodes by recursive descent.
 * rowQualifies then evaluates that tree against one row: each node evaluates its children and
 * returns a value, a Boolean, or null for SQL unknown. The shared static helpers plain, compare,
 * truth and toNumber unwrap domain values and apply the SQL-like comparison and truth rules that
 * the nodes rely on. Only the clause text is serialized and the tree is rebuilt on first use, so
 * syntax errors surface at construction while attribute lookup and bind-variable errors surface
 * only when a row is evaluated.
 */
package oracle.jbo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import oracle.jbo.domain.DomainInterface;
import oracle.jbo.server.ViewRowImpl;

/**
 * A condition that rows of a view object are tested against in memory: a SQL where clause such as
 * <code>Sal &gt; 1000 AND UPPER(Ename) LIKE 'S%'</code>.
 * <p>
 * Names are attributes of the row, matched by attribute name, then by name ignoring case, then by
 * column name; a dotted name reads on through the rows (or other attribute lists) that an
 * attribute holds, and a leading name that is no attribute is taken for a table alias and
 * skipped. <code>:name</code> and <code>:1</code> are bind variables, whose values the row's view
 * object supplies (see {@link RowMatchBindValueSupplier}).
 * <p>
 * The clause may use the operators = &lt;&gt; != ^= &lt; &lt;= &gt; &gt;=, [NOT] LIKE (with
 * ESCAPE), [NOT] IN, [NOT] BETWEEN, IS [NOT] NULL, AND, OR, NOT, + - * / and ||, string and number
 * literals, NULL, TRUE, FALSE, and the functions UPPER, LOWER, NVL, TO_CHAR, TO_NUMBER and
 * TO_DATE. Comparisons follow SQL: one that involves a null is unknown, and a row qualifies only
 * when the whole condition is true.
 */
public class RowMatch implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The only serialized state; equals, hashCode and toString all rest on this exact text, so
     * clauses that differ only in spacing, such as a=1 and a = 1, are unequal.
     */
    private final String mWhereClause;

    /** The parsed clause; parsed again after deserialization. */
    private transient Expr mExpr;

    /**
     * Parses eagerly so that a malformed clause fails here with a JboException rather than on the
     * first row tested; a null clause fails in the tokenizer, which reads its length.
     */
    public RowMatch(String whereClause)
    {
        mWhereClause = whereClause;
        mExpr = new Parser(whereClause).parseAll();
    }

    /**
     * Whether the row satisfies the condition.
     */
    public boolean rowQualifies(ViewRowImpl row)
    {
        // mExpr is transient, so after deserialization it is null and the tree is rebuilt from the
        // saved text.
        if (mExpr == null)
        {
            mExpr = new Parser(mWhereClause).parseAll();
        }
        // Only an exact Boolean TRUE passes, so false, unknown (null) and any non-Boolean result
        // all reject the row; a bare clause such as Flag returns the attribute value itself, so
        // only a Boolean true attribute qualifies, not the number 1.
        return Boolean.TRUE.equals(mExpr.eval(row));
    }

    public boolean equals(Object obj)
    {
        return obj instanceof RowMatch && mWhereClause.equals(((RowMatch) obj).mWhereClause);
    }

    public int hashCode()
    {
        return mWhereClause.hashCode();
    }

    public String toString()
    {
        return mWhereClause;
    }

    //------------------------------------------------------------------------------------------
    // Values
    //------------------------------------------------------------------------------------------

    private static Object plain(Object value)
    {
        // Domain wrappers are replaced by their underlying Java value so comparisons and
        // arithmetic see plain numbers, strings and dates; null and other values pass through
        // unchanged.
        return value instanceof DomainInterface ? ((DomainInterface) value).getData() : value;
    }

    private static BigDecimal toNumber(Object value)
    {
        if (value instanceof BigDecimal)
        {
            return (BigDecimal) value;
        }
        // Any other value is read from its trimmed string form, so Integer 5 becomes 5 and " 7 "
        // becomes 7, while a non-numeric string throws NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    private static boolean isNumeric(String s)
    {
        try
        {
            // Uses the same parse as toNumber, so whatever passes here can later be converted
            // without error.
            new BigDecimal(s.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /** Reads a date written as yyyy-mm-dd, optionally followed by a time. */
    private static java.util.Date toDate(String s)
    {
        // Ten characters or fewer are read as a yyyy-mm-dd date at midnight; longer text must
        // follow the Timestamp form yyyy-mm-dd hh:mm:ss with optional fractions. Either way a
        // Timestamp comes back, and unreadable text gives null so that compare can fall through to
        // other rules.
        s = s.trim();
        try
        {
            return s.length() <= 10 ? new java.sql.Timestamp(java.sql.Date.valueOf(s).getTime())
                                    : java.sql.Timestamp.valueOf(s);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Compares two non-null values: numbers by value, dates by time, strings as text; a string
     * compared with a number or a date is read as one.
     */
    private static int compare(Object a, Object b)
    {
        // Numbers take precedence: Integer 10 against the string "9.5" compares 10 with 9.5 and is
        // greater, whereas comparing them as text would put "10" first. If either side is not
        // numeric, the later rules decide.
        if (a instanceof Number || b instanceof Number)
        {
            if ((a instanceof Number || isNumeric(a.toString())) &&
                (b instanceof Number || isNumeric(b.toString())))
            {
                return toNumber(a).compareTo(toNumber(b));
            }
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date)
        {
            // A string that is not a date makes toDate return null, which skips this branch, and
            // the pair is then compared as text.
            java.util.Date da = a instanceof java.util.Date ? (java.util.Date) a : toDate(a.toString());
            java.util.Date db = b instanceof java.util.Date ? (java.util.Date) b : toDate(b.toString());
            if (da != null && db != null)
            {
                int res = Long.compare(da.getTime(), db.getTime());
                // Equal milliseconds can still differ in nanoseconds, which only
                // Timestamp.compareTo sees.
                if (res == 0 && da instanceof java.sql.Timestamp && db instanceof java.sql.Timestamp)
                {
                    res = ((java.sql.Timestamp) da).compareTo((java.sql.Timestamp) db);
                }
                return res;
            }
        }
        // false sorts before true.
        if (a instanceof Boolean && b instanceof Boolean)
        {
            return ((Boolean) a).booleanValue() == ((Boolean) b).booleanValue() ? 0
                   : (((Boolean) a).booleanValue() ? 1 : -1);
        }
        // Other values of the same Comparable class use their natural order; strings are left to
        // the final text comparison.
        if (a instanceof Comparable && a.getClass().isInstance(b) && !(a instanceof String))
        {
            return ((Comparable) a).compareTo(b);
        }
        // Mixed leftovers, such as a Boolean against a String, compare by their string forms,
        // case-sensitively and by character code, so "b" sorts after "A".
        return a.toString().compareTo(b.toString());
    }

    /** SQL truth: true, false, or null for unknown. */
    private static Boolean truth(Object value)
    {
        value = plain(value);
        // Null stays unknown and Booleans pass as they are.
        if (value == null || value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof Number)
        {
            // Any nonzero number is true and zero is false.
            return Boolean.valueOf(toNumber(value).signum() != 0);
        }
        // Any other value is true only when its text is "true" in any case; "yes" or "1" as a
        // string gives false.
        return Boolean.valueOf(value.toString());
    }

    //------------------------------------------------------------------------------------------
    // Expression tree
    //------------------------------------------------------------------------------------------

    private abstract static class Expr
    {
        /**
         * Returns the node's value, a Boolean for conditions, or null for SQL NULL or unknown.
         */
        abstract Object eval(ViewRowImpl row);
    }

    /**
     * Holds a constant produced by the parser: a BigDecimal, String, Boolean or null.
     */
    private static class Literal extends Expr
    {
        private final Object mValue;

        Literal(Object value)
        {
            mValue = value;
        }

        Object eval(ViewRowImpl row)
        {
            return mValue;
        }
    }

    /** An attribute of the row, reached by a dotted name. */
    private static class AttrRef extends Expr
    {
        /**
         * The name parts as written, split at dots; parts that were double-quoted keep their case.
         */
        private final String[] mParts;

        AttrRef(String[] parts)
        {
            mParts = parts;
        }

        Object eval(ViewRowImpl row)
        {
            int first = 0;
            // The first part is tried as an attribute of the row itself; only if that fails, and
            // more parts follow, is it treated as a table alias. So e.Sal reads Sal when the row
            // has no attribute e, but Dept.Name reads on through Dept when Dept is an attribute.
            int index = indexOf(row, mParts[0]);
            if (index < 0 && mParts.length > 1)
            {
                // a table alias before the attribute
                first = 1;
                index = indexOf(row, mParts[1]);
            }
            if (index < 0)
            {
                throw new JboException("RowMatch: " + join() + " is not an attribute of the row");
            }
            Object value = row.getAttribute(index);
            // A null reached part way along stops the walk and yields null (unknown) rather than
            // an error.
            for (int i = first + 1; i < mParts.length && value != null; i++)
            {
                // Each intermediate value must itself hold attributes, such as a row, for the next
                // part to be read from it.
                if (!(value instanceof AttributeList))
                {
                    throw new JboException("RowMatch: " + join() + " cannot be read past " + mParts[i - 1]);
                }
                AttributeList list = (AttributeList) value;
                // The exact name is tried first; only if it is missing does a case-insensitive
                // scan of the list's names run.
                int j = list.getAttributeIndexOf(mParts[i]);
                if (j < 0)
                {
                    String[] names = list.getAttributeNames();
                    for (int k = 0; names != null && k < names.length; k++)
                    {
                        if (names[k].equalsIgnoreCase(mParts[i]))
                        {
                            j = k;
                            break;
                        }
                    }
                }
                if (j < 0)
                {
                    throw new JboException("RowMatch: " + join() + " names no attribute");
                }
                value = list.getAttribute(j);
            }
            return value;
        }

        private static int indexOf(ViewRowImpl row, String name)
        {
            // Lookup order is the exact attribute name, then the name ignoring case, then the
            // database column name ignoring case; the first match wins and -1 means none.
            int index = row.getAttributeIndexOf(name);
            if (index >= 0)
            {
                return index;
            }
            AttributeDef[] defs = row.getStructureDef().getAttributeDefs();
            for (int i = 0; i < defs.length; i++)
            {
                if (defs[i].getName().equalsIgnoreCase(name))
                {
                    return defs[i].getIndex();
                }
            }
            for (int i = 0; i < defs.length; i++)
            {
                String col = defs[i].getColumnName();
                if (col != null && col.equalsIgnoreCase(name))
                {
                    return defs[i].getIndex();
                }
            }
            return -1;
        }

        private String join()
        {
            // Rebuilds the dotted name only for error messages.
            StringBuffer buf = new StringBuffer(mParts[0]);
            for (int i = 1; i < mParts.length; i++)
            {
                buf.append('.').append(mParts[i]);
            }
            return buf.toString();
        }
    }

    /** A bind variable, by name or by 1-based position. */
    private static class Bind extends Expr
    {
        /**
         * The text after the colon, so :1 is held as "1" and :Dept as "Dept"; the supplier decides
         * how to read it.
         */
        private final String mName;

        Bind(String name)
        {
            mName = name;
        }

        Object eval(ViewRowImpl row)
        {
            // The value is asked of the row's view object on every evaluation; nothing is cached
            // between rows.
            Object supplier = row.getViewObject();
            // A view object that does not supply bind values makes any clause using a bind
            // variable fail on the first row evaluated.
            if (!(supplier instanceof RowMatchBindValueSupplier))
            {
                throw new JboException("RowMatch: no value for the bind variable :" + mName);
            }
            return ((RowMatchBindValueSupplier) supplier).getRowMatchBindValue(row, mName);
        }
    }

    private static class Not extends Expr
    {
        private final Expr mOperand;

        Not(Expr operand)
        {
            mOperand = operand;
        }

        Object eval(ViewRowImpl row)
        {
            Boolean b = truth(mOperand.eval(row));
            // NOT of unknown stays unknown.
            return b == null ? null : Boolean.valueOf(!b.booleanValue());
        }
    }

    private static class AndOr extends Expr
    {
        private final boolean mAnd;
        private final Expr mLeft;
        private final Expr mRight;

        AndOr(boolean and, Expr left, Expr right)
        {
            mAnd = and;
            mLeft = left;
            mRight = right;
        }

        Object eval(ViewRowImpl row)
        {
            // For AND a false left side returns false, and for OR a true left side returns true,
            // without evaluating the right side.
            Boolean l = truth(mLeft.eval(row));
            // a decided left side settles it
            if (l != null && l.booleanValue() != mAnd)
            {
                return l;
            }
            Boolean r = truth(mRight.eval(row));
            // Otherwise the right side is evaluated, even when the left is unknown; a decided
            // right side settles the result, so null AND false gives false, while null AND true
            // gives null.
            if (r != null && r.booleanValue() != mAnd)
            {
                return r;
            }
            return (l == null || r == null) ? null : Boolean.valueOf(mAnd);
        }
    }

    private static class Compare extends Expr
    {
        private final String mOp;
        private final Expr mLeft;
        private final Expr mRight;

        Compare(String op, Expr left, Expr right)
        {
            mOp = op;
            mLeft = left;
            mRight = right;
        }

        Object eval(ViewRowImpl row)
        {
            // Either side null makes the comparison unknown, as in SQL.
            Object l = plain(mLeft.eval(row));
            Object r = plain(mRight.eval(row));
            if (l == null || r == null)
            {
                return null;
            }
            int c = compare(l, r);
            boolean res;
            if (mOp.equals("="))
            {
                res = c == 0;
            }
            else if (mOp.equals("<"))
            {
                res = c < 0;
            }
            else if (mOp.equals("<="))
            {
                res = c <= 0;
            }
            else if (mOp.equals(">"))
            {
                res = c > 0;
            }
            else if (mOp.equals(">="))
            {
                res = c >= 0;
            }
            else
            {
                // Only "<>" reaches here; the tokenizer turns != and ^= into "<>".
                res = c != 0;
            }
            return Boolean.valueOf(res);
        }
    }

    private static class IsNull extends Expr
    {
        private final Expr mOperand;
        private final boolean mNot;

        IsNull(Expr operand, boolean not)
        {
            mOperand = operand;
            mNot = not;
        }

        Object eval(ViewRowImpl row)
        {
            // Never unknown: a NULL operand gives true for IS NULL and false for IS NOT NULL.
            boolean isNull = plain(mOperand.eval(row)) == null;
            return Boolean.valueOf(isNull != mNot);
        }
    }

    private static class Like extends Expr
    {
        private final Expr mOperand;
        private final Expr mPattern;
        private final Expr mEscape;
        private final boolean mNot;

        Like(Expr operand, Expr pattern, Expr escape, boolean not)
        {
            mOperand = operand;
            mPattern = pattern;
            mEscape = escape;
            mNot = not;
        }

        Object eval(ViewRowImpl row)
        {
            Object value = plain(mOperand.eval(row));
            Object pattern = plain(mPattern.eval(row));
            // A null value or null pattern makes LIKE unknown, and NOT LIKE unknown as well.
            if (value == null || pattern == null)
            {
                return null;
            }
            // Zero means no escape character; an empty ESCAPE string is ignored.
            char esc = 0;
            if (mEscape != null)
            {
                Object e = plain(mEscape.eval(row));
                if (e != null && e.toString().length() > 0)
                {
                    esc = e.toString().charAt(0);
                }
            }
            String p = pattern.toString();
            StringBuffer regex = new StringBuffer();
            for (int i = 0; i < p.length(); i++)
            {
                char ch = p.charAt(i);
                // The escape character makes the character after it literal, so 'A\_%' ESCAPE '\'
                // matches "A_x" but not "ABx". An escape character at the very end of the pattern
                // has nothing after it and is handled like any other character.
                if (esc != 0 && ch == esc && i + 1 < p.length())
                {
                    regex.append(Pattern.quote(String.valueOf(p.charAt(++i))));
                }
                else if (ch == '%')
                {
                    regex.append(".*");
                }
                else if (ch == '_')
                {
                    regex.append('.');
                }
                else
                {
                    // Every other character is quoted, so regex symbols in the pattern, such as a
                    // dot, match only themselves.
                    regex.append(Pattern.quote(String.valueOf(ch)));
                }
            }
            // DOTALL lets % and _ cross line breaks, matches() requires the whole string to fit,
            // and the test is case-sensitive; a number is matched on its string form, so 100 LIKE
            // '1%' is true.
            boolean matches = Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
            return Boolean.valueOf(matches != mNot);
        }
    }

    private static class In extends Expr
    {
        private final Expr mOperand;
        private final Expr[] mList;
        private final boolean mNot;

        In(Expr operand, Expr[] list, boolean not)
        {
            mOperand = operand;
            mList = list;
            mNot = not;
        }

        Object eval(ViewRowImpl row)
        {
            Object value = plain(mOperand.eval(row));
            // A NULL operand makes IN and NOT IN unknown.
            if (value == null)
            {
                return null;
            }
            boolean sawNull = false;
            for (int i = 0; i < mList.length; i++)
            {
                Object item = plain(mList[i].eval(row));
                if (item == null)
                {
                    sawNull = true;
                }
                else if (compare(value, item) == 0)
                {
                    // The first equal item decides, and later items are not evaluated.
                    return Boolean.valueOf(!mNot);
                }
            }
            // With no match, a NULL item makes the result unknown, so 3 IN (1, NULL) and 3 NOT IN
            // (1, NULL) are both unknown and reject the row.
            return sawNull ? null : Boolean.valueOf(mNot);
        }
    }

    private static class Between extends Expr
    {
        private final Expr mOperand;
        private final Expr mLow;
        private final Expr mHigh;
        private final boolean mNot;

        Between(Expr operand, Expr low, Expr high, boolean not)
        {
            mOperand = operand;
            mLow = low;
            mHigh = high;
            mNot = not;
        }

        Object eval(ViewRowImpl row)
        {
            Object value = plain(mOperand.eval(row));
            Object low = plain(mLow.eval(row));
            Object high = plain(mHigh.eval(row));
            // Any NULL among the three makes the result unknown.
            if (value == null || low == null || high == null)
            {
                return null;
            }
            // Inclusive at both ends; bounds given high first, as in 5 BETWEEN 10 AND 1, can never
            // be met and give false.
            boolean in = compare(value, low) >= 0 && compare(value, high) <= 0;
            return Boolean.valueOf(in != mNot);
        }
    }

    private static class Arith extends Expr
    {
        private final char mOp;
        private final Expr mLeft;
        private final Expr mRight;

        Arith(char op, Expr left, Expr right)
        {
            mOp = op;
            mLeft = left;
            mRight = right;
        }

        Object eval(ViewRowImpl row)
        {
            Object l = plain(mLeft.eval(row));
            Object r = plain(mRight.eval(row));
            // '|' stands for ||, as the parser builds it.
            if (mOp == '|')
            {
                // as in SQL, a null is an empty string when concatenated
                return (l == null ? "" : l.toString()) + (r == null ? "" : r.toString());
            }
            // Arithmetic on a NULL is NULL.
            if (l == null || r == null)
            {
                return null;
            }
            // String operands are parsed as numbers, so '2' + 3 gives 5, while a non-numeric
            // string throws NumberFormatException.
            BigDecimal a = toNumber(l);
            BigDecimal b = toNumber(r);
            switch (mOp)
            {
                case '+':
                    return a.add(b);
                case '-':
                    return a.subtract(b);
                case '*':
                    return a.multiply(b);
                default:
                    // The 34-digit DECIMAL128 context lets 1/3 return a rounded value instead of
                    // failing on a non-terminating expansion; dividing by zero still throws
                    // ArithmeticException.
                    return a.divide(b, MathContext.DECIMAL128);
            }
        }
    }

    private static class Negate extends Expr
    {
        private final Expr mOperand;

        Negate(Expr operand)
        {
            mOperand = operand;
        }

        Object eval(ViewRowImpl row)
        {
            Object v = plain(mOperand.eval(row));
            // Negating NULL stays NULL; a non-numeric value throws as in toNumber.
            return v == null ? null : toNumber(v).negate();
        }
    }

    private static class Function extends Expr
    {
        private final String mName;
        private final Expr[] mArgs;

        Function(String name, Expr[] args)
        {
            mName = name;
            mArgs = args;
            // The name arrives upper-cased from the parser, and the name and argument count are
            // checked here, so an unknown function or wrong arity fails when the clause is parsed
            // rather than per row.
            int n = args.length;
            boolean ok;
            if (name.equals("NVL"))
            {
                ok = n == 2;
            }
            else if (name.equals("TO_DATE") || name.equals("TO_CHAR"))
            {
                ok = n == 1 || n == 2;
            }
            else if (name.equals("UPPER") || name.equals("LOWER") || name.equals("TO_NUMBER"))
            {
                ok = n == 1;
            }
            else
            {
                throw new JboException("RowMatch: unknown function " + name);
            }
            if (!ok)
            {
                throw new JboException("RowMatch: wrong number of arguments to " + name);
            }
        }

        Object eval(ViewRowImpl row)
        {
            Object v = plain(mArgs[0].eval(row));
            if (mName.equals("NVL"))
            {
                // The second argument is only evaluated when the first is NULL.
                return v != null ? v : plain(mArgs[1].eval(row));
            }
            // Every other function returns NULL for a NULL first argument.
            if (v == null)
            {
                return null;
            }
            if (mName.equals("UPPER"))
            {
                return v.toString().toUpperCase();
            }
            if (mName.equals("LOWER"))
            {
                return v.toString().toLowerCase();
            }
            if (mName.equals("TO_NUMBER"))
            {
                return toNumber(v);
            }
            // A format argument that evaluates to NULL is treated as if no format were given.
            String fmt = null;
            if (mArgs.length > 1)
            {
                Object f = plain(mArgs[1].eval(row));
                fmt = f == null ? null : f.toString();
            }
            if (mName.equals("TO_CHAR"))
            {
                // A format is applied only to dates; TO_CHAR on a number ignores it and returns
                // the number's plain string form.
                if (fmt != null && v instanceof java.util.Date)
                {
                    return new SimpleDateFormat(javaDateFormat(fmt)).format((java.util.Date) v);
                }
                return v.toString();
            }
            // TO_DATE
            if (v instanceof java.util.Date)
            {
                return v;
            }
            // Without a format the text must be yyyy-mm-dd with an optional time, as toDate reads
            // it.
            if (fmt == null)
            {
                java.util.Date d = toDate(v.toString());
                if (d == null)
                {
                    throw new JboException("RowMatch: " + v + " is not a date");
                }
                return d;
            }
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat(javaDateFormat(fmt));
                // Strict parsing rejects out-of-range fields, such as a month of 13, instead of
                // rolling them over into the next year.
                sdf.setLenient(false);
                return new java.sql.Timestamp(sdf.parse(v.toString()).getTime());
            }
            catch (ParseException e)
            {
                throw new JboException(e);
            }
        }

        /** Turns a SQL date format (YYYY-MM-DD HH24:MI:SS and the like) into a Java one. */
        private static String javaDateFormat(String fmt)
        {
            // Matching uses an upper-cased copy, so 'yyyy-mm-dd' and 'YYYY-MM-DD' convert the same
            // way; YYYY-MM-DD HH24:MI:SS becomes yyyy-MM-dd HH:mm:ss.
            String f = fmt.toUpperCase();
            StringBuffer buf = new StringBuffer();
            int i = 0;
            while (i < f.length())
            {
                // Longer codes are tested before their prefixes, YYYY before YY and HH24 and HH12
                // before HH, so that they are not split into smaller codes.
                if (f.startsWith("YYYY", i))
                {
                    buf.append("yyyy");
                    i += 4;
                }
                else if (f.startsWith("YY", i))
                {
                    buf.append("yy");
                    i += 2;
                }
                else if (f.startsWith("MM", i))
                {
                    buf.append("MM");
                    i += 2;
                }
                else if (f.startsWith("MON", i))
                {
                    buf.append("MMM");
                    i += 3;
                }
                else if (f.startsWith("DD", i))
                {
                    buf.append("dd");
                    i += 2;
                }
                else if (f.startsWith("HH24", i))
                {
                    buf.append("HH");
                    i += 4;
                }
                else if (f.startsWith("HH12", i) || f.startsWith("HH", i))
                {
                    buf.append("hh");
                    i += f.startsWith("HH12", i) ? 4 : 2;
                }
                else if (f.startsWith("MI", i))
                {
                    buf.append("mm");
                    i += 2;
                }
                else if (f.startsWith("SS", i))
                {
                    buf.append("ss");
                    i += 2;
                }
                else if (f.startsWith("AM", i) || f.startsWith("PM", i))
                {
                    // AM and PM both become the am/pm marker, whichever appears in the format.
                    buf.append("a");
                    i += 2;
                }
                else
                {
                    // Unmatched characters are copied from the original text; letters are wrapped
                    // in quotes so that SimpleDateFormat takes them literally, which turns T into
                    // 'T'.
                    char ch = fmt.charAt(i++);
                    if (Character.isLetter(ch))
                    {
                        buf.append('\'').append(ch).append('\'');
                    }
                    else
                    {
                        buf.append(ch);
                    }
                }
            }
            return buf.toString();
        }
    }

    //------------------------------------------------------------------------------------------
    // Parser
    //------------------------------------------------------------------------------------------

    /** Token kinds. */
    private static final int T_END = 0;
    private static final int T_NAME = 1;
    private static final int T_NUMBER = 2;
    private static final int T_STRING = 3;
    private static final int T_BIND = 4;
    private static final int T_OP = 5;

    private static class Token
    {
        /**
         * One of the T_ kinds above; T_END is appended once at the end of the token list.
         */
        final int mKind;
        final String mText;
        /**
         * True for a double-quoted name, which is never taken as a keyword or a function name, so
         * "NULL" in quotes names an attribute.
         */
        final boolean mQuoted;

        Token(int kind, String text, boolean quoted)
        {
            mKind = kind;
            mText = text;
            mQuoted = quoted;
        }

        boolean isKeyword(String kw)
        {
            // Keywords match unquoted names in any case.
            return mKind == T_NAME && !mQuoted && mText.equalsIgnoreCase(kw);
        }

        boolean isOp(String op)
        {
            return mKind == T_OP && mText.equals(op);
        }
    }

    /**
     * Recursive descent over: or := and (OR and)*; and := not (AND not)*; not := NOT not | pred;
     * pred := sum [compare-op sum | IS [NOT] NULL | [NOT] LIKE sum [ESCAPE sum] | [NOT] IN (list)
     * | [NOT] BETWEEN sum AND sum]; sum := product ((+|-|'||') product)*; product := unary
     * ((*|/) unary)*; unary := - unary | primary.
     */
    private static class Parser
    {
        private final String mText;
        /**
         * Always ends with the T_END token, so peek never runs past the list; only parsePrimary
         * consumes that token, and it then throws.
         */
        private final ArrayList mTokens = new ArrayList();
        /**
         * Index of the next unread token.
         */
        private int mPos;

        Parser(String text)
        {
            mText = text;
            tokenize();
        }

        Expr parseAll()
        {
            Expr e = parseOr();
            // Text left over after a complete condition, such as a = b = c, is an error rather
            // than being ignored.
            if (peek().mKind != T_END)
            {
                throw error("unexpected '" + peek().mText + "'");
            }
            return e;
        }

        private JboException error(String msg)
        {
            return new JboException("RowMatch: " + msg + " in: " + mText);
        }

        private Token peek()
        {
            return (Token) mTokens.get(mPos);
        }

        private Token next()
        {
            return (Token) mTokens.get(mPos++);
        }

        private boolean acceptKeyword(String kw)
        {
            if (peek().isKeyword(kw))
            {
                mPos++;
                return true;
            }
            return false;
        }

        private boolean acceptOp(String op)
        {
            if (peek().isOp(op))
            {
                mPos++;
                return true;
            }
            return false;
        }

        private void expectOp(String op)
        {
            if (!acceptOp(op))
            {
                throw error("'" + op + "' expected");
            }
        }

        private Expr parseOr()
        {
            Expr e = parseAnd();
            // Chains are built to the left, and since AND is parsed below OR, a OR b AND c groups
            // as a OR (b AND c).
            while (acceptKeyword("OR"))
            {
                e = new AndOr(false, e, parseAnd());
            }
            return e;
        }

        private Expr parseAnd()
        {
            Expr e = parseNot();
            while (acceptKeyword("AND"))
            {
                e = new AndOr(true, e, parseNot());
            }
            return e;
        }

        private Expr parseNot()
        {
            if (acceptKeyword("NOT"))
            {
                // Recursion allows stacked NOTs, so NOT NOT x is x.
                return new Not(parseNot());
            }
            return parsePredicate();
        }

        private Expr parsePredicate()
        {
            Expr left = parseSum();
            Token t = peek();
            // Only one comparison is taken per predicate; the tokenizer has already folded != and
            // ^= into "<>".
            if (t.mKind == T_OP && (t.mText.equals("=") || t.mText.equals("<>") || t.mText.equals("<")
                                    || t.mText.equals("<=") || t.mText.equals(">") || t.mText.equals(">=")))
            {
                mPos++;
                return new Compare(t.mText, left, parseSum());
            }
            if (acceptKeyword("IS"))
            {
                boolean not = acceptKeyword("NOT");
                if (!acceptKeyword("NULL"))
                {
                    throw error("NULL expected after IS");
                }
                return new IsNull(left, not);
            }
            // A NOT read here belongs to the LIKE, IN or BETWEEN that follows the operand, as in x
            // NOT IN (1, 2).
            boolean not = acceptKeyword("NOT");
            if (acceptKeyword("LIKE"))
            {
                Expr pattern = parseSum();
                Expr escape = acceptKeyword("ESCAPE") ? parseSum() : null;
                return new Like(left, pattern, escape, not);
            }
            if (acceptKeyword("IN"))
            {
                expectOp("(");
                Expr[] list = parseList();
                return new In(left, list, not);
            }
            if (acceptKeyword("BETWEEN"))
            {
                // The bounds are parsed as sums, so the AND read next belongs to BETWEEN, and x
                // BETWEEN 1 AND 5 AND y = 2 groups as (x BETWEEN 1 AND 5) AND (y = 2).
                Expr low = parseSum();
                if (!acceptKeyword("AND"))
                {
                    throw error("AND expected in BETWEEN");
                }
                return new Between(left, low, parseSum(), not);
            }
            if (not)
            {
                throw error("LIKE, IN or BETWEEN expected after NOT");
            }
            // A bare operand, such as an attribute name, stands as the condition itself.
            return left;
        }

        /** Reads a comma-separated list up to the closing parenthesis. */
        private Expr[] parseList()
        {
            ArrayList items = new ArrayList();
            // An empty list, (), gives zero items: x IN () is then false for a non-null x, and a
            // function called with none fails its argument check.
            if (!acceptOp(")"))
            {
                do
                {
                    // Items are parsed as full conditions, so a list may hold comparisons as well
                    // as values.
                    items.add(parseOr());
                }
                while (acceptOp(","));
                expectOp(")");
            }
            return (Expr[]) items.toArray(new Expr[items.size()]);
        }

        private Expr parseSum()
        {
            Expr e = parseProduct();
            while (true)
            {
                if (acceptOp("+"))
                {
                    e = new Arith('+', e, parseProduct());
                }
                else if (acceptOp("-"))
                {
                    e = new Arith('-', e, parseProduct());
                }
                else if (acceptOp("||"))
                {
                    // || shares the precedence of + and - and groups left to right, so 'a' || 1 +
                    // 2 is ('a' || 1) + 2, which fails to read "a1" as a number.
                    e = new Arith('|', e, parseProduct());
                }
                else
                {
                    return e;
                }
            }
        }

        private Expr parseProduct()
        {
            Expr e = parseUnary();
            while (true)
            {
                if (acceptOp("*"))
                {
                    e = new Arith('*', e, parseUnary());
                }
                else if (acceptOp("/"))
                {
                    e = new Arith('/', e, parseUnary());
                }
                else
                {
                    return e;
                }
            }
        }

        private Expr parseUnary()
        {
            if (acceptOp("-"))
            {
                // Nested minus signs stack, so - -3 is 3, and a leading plus is simply dropped.
                return new Negate(parseUnary());
            }
            if (acceptOp("+"))
            {
                return parseUnary();
            }
            return parsePrimary();
        }

        private Expr parsePrimary()
        {
            Token t = next();
            switch (t.mKind)
            {
                case T_NUMBER:
                    // Number tokens have no sign and are read exactly; a token such as 1.2.3 fails
                    // here with NumberFormatException.
                    return new Literal(new BigDecimal(t.mText));
                case T_STRING:
                    return new Literal(t.mText);
                case T_BIND:
                    return new Bind(t.mText);
                case T_OP:
                    if (t.mText.equals("("))
                    {
                        Expr e = parseOr();
                        expectOp(")");
                        return e;
                    }
                    throw error("unexpected '" + t.mText + "'");
                case T_NAME:
                    if (t.isKeyword("NULL"))
                    {
                        return new Literal(null);
                    }
                    if (t.isKeyword("TRUE") || t.isKeyword("FALSE"))
                    {
                        return new Literal(Boolean.valueOf(t.mText.equalsIgnoreCase("TRUE")));
                    }
                    // An unquoted name followed directly by ( is a function call, and its name is
                    // upper-cased so that upper(x) works.
                    if (!t.mQuoted && peek().isOp("("))
                    {
                        mPos++;
                        return new Function(t.mText.toUpperCase(), parseList());
                    }
                    ArrayList parts = new ArrayList();
                    parts.add(t.mText);
                    while (peek().isOp("."))
                    {
                        mPos++;
                        // The token after a dot must be a name; if the dot is the last thing in
                        // the text, this consumes T_END and fails.
                        Token part = next();
                        if (part.mKind != T_NAME)
                        {
                            throw error("name expected after '.'");
                        }
                        parts.add(part.mText);
                    }
                    return new AttrRef((String[]) parts.toArray(new String[parts.size()]));
                default:
                    throw error("unexpected end");
            }
        }

        private void tokenize()
        {
            String s = mText;
            int n = s.length();
            int i = 0;
            while (i < n)
            {
                char c = s.charAt(i);
                if (Character.isWhitespace(c))
                {
                    i++;
                }
                else if (c == '\'')
                {
                    StringBuffer buf = new StringBuffer();
                    i++;
                    while (true)
                    {
                        if (i >= n)
                        {
                            throw error("unterminated string");
                        }
                        char ch = s.charAt(i++);
                        if (ch == '\'')
                        {
                            // Two quotes inside a string stand for one, so 'O''Brien' reads as
                            // O'Brien.
                            if (i < n && s.charAt(i) == '\'')
                            {
                                buf.append('\'');
                                i++;
                            }
                            else
                            {
                                break;
                            }
                        }
                        else
                        {
                            buf.append(ch);
                        }
                    }
                    mTokens.add(new Token(T_STRING, buf.toString(), false));
                }
                else if (c == '"')
                {
                    // A double-quoted name runs to the next double quote, with no escape for a
                    // quote inside it, and keeps its case.
                    int end = s.indexOf('"', i + 1);
                    if (end < 0)
                    {
                        throw error("unterminated name");
                    }
                    mTokens.add(new Token(T_NAME, s.substring(i + 1, end), true));
                    i = end + 1;
                }
                else if (c == ':' && i + 1 < n && (Character.isLetterOrDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '_'))
                {
                    int start = ++i;
                    while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$'))
                    {
                        i++;
                    }
                    mTokens.add(new Token(T_BIND, s.substring(start, i), false));
                }
                else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))))
                {
                    int start = i;
                    while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
                    {
                        i++;
                    }
                    // An exponent is kept only if digits follow it, so 1e2 is one number, while
                    // for 1e the scan rewinds and e becomes a separate name.
                    if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E'))
                    {
                        int save = i++;
                        if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
                        {
                            i++;
                        }
                        if (i < n && Character.isDigit(s.charAt(i)))
                        {
                            while (i < n && Character.isDigit(s.charAt(i)))
                            {
                                i++;
                            }
                        }
                        else
                        {
                            i = save;
                        }
                    }
                    mTokens.add(new Token(T_NUMBER, s.substring(start, i), false));
                }
                else if (Character.isLetter(c) || c == '_' || c == '$' || c == '#')
                {
                    int start = i;
                    while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                                     || s.charAt(i) == '$' || s.charAt(i) == '#'))
                    {
                        i++;
                    }
                    mTokens.add(new Token(T_NAME, s.substring(start, i), false));
                }
                else
                {
                    // Two-character operators are tried before single ones, so <= is not split
                    // into < and =.
                    String two = i + 1 < n ? s.substring(i, i + 2) : "";
                    if (two.equals("<>") || two.equals("!=") || two.equals("^="))
                    {
                        mTokens.add(new Token(T_OP, "<>", false));
                        i += 2;
                    }
                    else if (two.equals("<=") || two.equals(">=") || two.equals("||"))
                    {
                        mTokens.add(new Token(T_OP, two, false));
                        i += 2;
                    }
                    else if ("=<>+-*/(),.".indexOf(c) >= 0)
                    {
                        mTokens.add(new Token(T_OP, String.valueOf(c), false));
                        i++;
                    }
                    else
                    {
                        // A lone ! or any character outside the set above is rejected here.
                        throw error("unexpected character '" + c + "'");
                    }
                }
            }
            // The end marker lets peek look ahead at any point without a bounds check.
            mTokens.add(new Token(T_END, "", false));
        }
    }
}

/*
 * Parses a Java-like expression string once and evaluates it against values supplied on each call.
 * The constructor runs the inner Parser, which tokenizes the whole text and builds a tree of
 * JIParserNode by recursive descent, using MethodNode for calls. Each evaluation wraps the
 * caller's ExprValueSupplier in a new ValueSupplier. That object resolves names, bean properties
 * and fields, does arithmetic and comparisons on domain values unwrapped to their data, and keeps
 * the values nodes hand on in an identity map. Static helpers do reflective method lookup,
 * construction and row-set aggregates, and answer name and method lookups for RowImpl.
 */
package oracle.jbo;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.expr.JIExpr;
import oracle.jbo.expr.JIParserMethodNode;
import oracle.jbo.expr.JIParserNode;
import oracle.jbo.expr.JISyntaxError;
import oracle.jbo.expr.JIValueSupplier;
import oracle.jbo.expr.Var;
import oracle.jbo.server.RowImpl;

/**
 * An expression, such as a transient attribute's value expression or a validator's condition,
 * parsed once into a tree of {@link JIParserNode}s and evaluated against a supplier of the values
 * of its names (usually a row: see {@link #evaluateForRow}).
 * <p>
 * The syntax is that of Java expressions: literals ('text' or "text", integers, decimals, true,
 * false, null), names, dotted chains of names, method calls and array elements
 * (<code>Dept.Loc.toLowerCase()</code>, <code>Math.max(Sal, 0)</code>, <code>a[2]</code>),
 * <code>new</code>, the operators - ! * / % + - &lt; &lt;= &gt; &gt;= == != =~ (regular
 * expression) &amp;&amp; || (also written and, or, not) and assignment (=). A name at the head of a
 * chain is a value of the supplier; failing that, a class (java.lang names need no package).
 * Further names in a chain read an attribute of a row, a bean property or a field of the object
 * before them. A method call at the head of a chain calls a method of the row; sum, avg, count,
 * min and max with an attribute name after a row set aggregate that attribute over its rows
 * (<code>Emps.sum("Sal")</code>). A comparison that
 * involves a null is false (== and != compare nulls as equal).
 */
public class ExprEval
{
    /** The value of {@link JIExpr#getNullComparison()}: comparisons with a null are false. */
    private static final int NULL_COMPARISON_FALSE = 1;

    /**
     * Kept only for syntax error messages built by Parser.error.
     */
    private final String mExpression;
    /**
     * A negative value leaves the line part out of error messages.
     */
    private final int mLineNumber;
    /**
     * The context shared by every node the parser creates, including MethodNode instances.
     */
    private final Expr mExpr;
    /**
     * Root of the parse tree built in the constructor; evaluation starts here.
     */
    private final JIParserNode mRoot;

    /**
     * Parses the expression.
     * @param lineNumber the line of the definition that holds the expression, shown in syntax
     *                   errors, or -1.
     */
    public ExprEval(String expression, int lineNumber)
    {
        mExpression = expression;
        mLineNumber = lineNumber;
        // mExpr, mExpression and mLineNumber are assigned before the Parser is created because the
        // nodes it builds take mExpr and its errors read the other two. A malformed expression
        // therefore throws JISyntaxError from this constructor, not from evaluate.
        mExpr = new Expr();
        mRoot = new Parser(expression).parseAll();
    }

    /**
     * Evaluates the expression; its names are read and written through the supplier.
     */
    public Object evaluate(ExprValueSupplier supplier)
    {
        // A new ValueSupplier per call gives each evaluation its own empty map of node values.
        return mRoot.evaluate(new ValueSupplier(supplier));
    }

    /**
     * Evaluates the expression with the attributes of the row for names.
     */
    public Object evaluateForRow(Row row)
    {
        // rowSupplier uses the row itself when it already implements ExprValueSupplier, and
        // otherwise adapts the Row attribute methods.
        return evaluate(rowSupplier(row));
    }

    /**
     * Evaluates the expression with the attributes of the row for names, except that the names
     * in the map take the values of the map.
     */
    public Object evaluateForRow(Row row, final Map attrNameVals)
    {
        final ExprValueSupplier rowSupplier = rowSupplier(row);
        // A null map behaves exactly like the single-argument overload.
        if (attrNameVals == null)
        {
            return evaluate(rowSupplier);
        }
        // The wrapper checks the map first. The row supplier is passed as the second argument so
        // that method calls at the head of a chain still reach the row and not this anonymous
        // wrapper.
        return mRoot.evaluate(new ValueSupplier(new ExprValueSupplier()
        {
            public Object getExprVarVal(String name)
            {
                // containsKey is used rather than a null test on get, so a key mapped to null
                // overrides the row. For example, {"Sal": null} makes Sal evaluate to null even
                // when the row holds 100.
                return attrNameVals.containsKey(name) ? attrNameVals.get(name) : rowSupplier.getExprVarVal(name);
            }

            public void setExprVarVal(String name, Object value)
            {
                // Assignments skip the map and go straight to the row, so map entries can be read
                // but never written by the expression.
                rowSupplier.setExprVarVal(name, value);
            }
        }, rowSupplier));
    }

    private static ExprValueSupplier rowSupplier(final Row row)
    {
        // A row that supplies its own values keeps its own name lookup instead of the
        // attribute-only adapter below.
        if (row instanceof ExprValueSupplier)
        {
            return (ExprValueSupplier) row;
        }
        return new ExprValueSupplier()
        {
            public Object getExprVarVal(String name)
            {
                // An unknown name is reported as a syntax error naming the identifier, rather than
                // being left to getAttribute.
                if (row.getAttributeIndexOf(name) < 0)
                {
                    throw new JISyntaxError("Identifier " + name + " not recognized");
                }
                return row.getAttribute(name);
            }

            public void setExprVarVal(String name, Object value)
            {
                // No name check here; what happens for an unknown name is up to setAttribute.
                row.setAttribute(name, value);
            }
        };
    }

    //------------------------------------------------------------------------------------------
    // Names and methods of rows
    //------------------------------------------------------------------------------------------

    /**
     * The value of a name of an expression evaluated for the row: the attribute of that name, or
     * else the row's variable of that name.
     */
    public static Object getRowVal(RowImpl row, String name)
    {
        // Attributes are looked up first, so an attribute hides a variable of the same name.
        int index = row.getAttributeIndexOf(name);
        if (index >= 0)
        {
            return row.getAttribute(index);
        }
        VariableValueManager varMgr = row.getVariableManager();
        // lookupVariable is checked first so an undefined variable reaches the syntax error below,
        // not getVariableValue.
        if (varMgr != null && varMgr.lookupVariable(name) != null)
        {
            return varMgr.getVariableValue(name);
        }
        throw new JISyntaxError("Identifier " + name + " not recognized");
    }

    /**
     * Sets the attribute, or else the row's variable, of the given name.
     */
    public static void setRowVal(RowImpl row, String name, Object value)
    {
        // Same lookup order as getRowVal: attribute by index first, then a defined variable, else
        // a syntax error.
        int index = row.getAttributeIndexOf(name);
        if (index >= 0)
        {
            row.setAttribute(index, value);
            return;
        }
        VariableValueManager varMgr = row.getVariableManager();
        if (varMgr != null && varMgr.lookupVariable(name) != null)
        {
            varMgr.setVariableValue(name, value);
            return;
        }
        throw new JISyntaxError("Identifier " + name + " not recognized");
    }

    /**
     * @return 1 when the row has a public method of the given name, 0 when it has none.
     */
    public static int getMethodKind(RowImpl row, String methodName)
    {
        // getMethods includes inherited public methods, and only the name is matched. A result of
        // 1 does not mean a call with particular arguments will find a matching overload.
        Method[] methods = row.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals(methodName))
            {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Calls the row's public method of the given name that takes the given parameters.
     */
    public static Object getExprMethodVal(RowImpl row, String methodName, Object[] params)
    {
        // staticOnly is false, so static methods of the row's class also match; invoke calls them
        // with no target.
        return invoke(row.getClass(), row, methodName, params, false);
    }

    //------------------------------------------------------------------------------------------
    // Reflection
    //------------------------------------------------------------------------------------------

    private static boolean fits(Class[] types, Object[] args)
    {
        // The match is exact after boxing, with no widening. An Integer argument does not fit a
        // long parameter; the conversion pass in invoke handles that case.
        if (types.length != args.length)
        {
            return false;
        }
        for (int i = 0; i < types.length; i++)
        {
            Class t = types[i];
            Object a = args[i];
            // A null argument fits any reference parameter but no primitive one, because the call
            // could not unbox it.
            if (a == null)
            {
                if (t.isPrimitive())
                {
                    return false;
                }
            }
            else if (!boxed(t).isInstance(a))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a primitive parameter type to its wrapper so isInstance can test boxed arguments
     * against it.
     */
    private static Class boxed(Class t)
    {
        if (!t.isPrimitive())
        {
            return t;
        }
        if (t == int.class)
        {
            return Integer.class;
        }
        if (t == long.class)
        {
            return Long.class;
        }
        if (t == double.class)
        {
            return Double.class;
        }
        if (t == boolean.class)
        {
            return Boolean.class;
        }
        if (t == char.class)
        {
            return Character.class;
        }
        if (t == float.class)
        {
            return Float.class;
        }
        if (t == short.class)
        {
            return Short.class;
        }
        if (t == byte.class)
        {
            return Byte.class;
        }
        // All eight primitive value types are handled above, so only void.class reaches this line.
        return Void.class;
    }

    /**
     * Calls the public method of the class that takes the arguments.
     * @param target the object, or null for a static method.
     * @param staticOnly whether only static methods are considered.
     */
    private static Object invoke(Class cls, Object target, String name, Object[] args, boolean staticOnly)
    {
        // getMethods returns methods in no fixed order, so when several overloads fit, whichever
        // is found first is called.
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            Method m = methods[i];
            if (m.getName().equals(name) && fits(m.getParameterTypes(), args)
                && (!staticOnly || Modifier.isStatic(m.getModifiers())))
            {
                try
                {
                    // A static method is called with a null target, so static methods found
                    // through an instance's class work too.
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
                }
                catch (InvocationTargetException e)
                {
                    // Unchecked exceptions thrown by the called method reach the caller unchanged;
                    // checked ones are wrapped in JboException.
                    Throwable t = e.getTargetException();
                    if (t instanceof RuntimeException)
                    {
                        throw (RuntimeException) t;
                    }
                    throw new JboException(t);
                }
                catch (IllegalAccessException e)
                {
                    throw new JboException(e);
                }
            }
        }
        // no method takes the arguments as they are: one that takes them as domain values or converted numbers
        for (int i = 0; i < methods.length; i++)
        {
            // Each method with the right name gets its own conversion attempt, because conversion
            // depends on the parameter types.
            Object[] conv = methods[i].getName().equals(name) ? converted(methods[i].getParameterTypes(), args) : null;
            if (conv != null && (!staticOnly || Modifier.isStatic(methods[i].getModifiers())))
            {
                // The converted arguments fit this method exactly, so the recursive call finds a
                // fitting method in its first loop and never reaches this second pass again.
                return invoke(cls, target, name, conv, staticOnly);
            }
        }
        // Thrown only when neither the exact pass nor the conversion pass finds a method; the
        // message gives the argument count.
        throw new JISyntaxError("Method " + name + " with " + args.length + " argument(s) not found in "
                                + cls.getName());
    }

    /**
     * The arguments as the parameter types take them, domains by their values and numbers converted
     * without loss, or null when they do not fit.
     */
    private static Object[] converted(Class[] types, Object[] args)
    {
        // The array has the arguments' length. When there are fewer parameters than arguments, the
        // loop stops early and the final fits check rejects the length mismatch.
        Object[] conv = new Object[args.length];
        for (int i = 0; i < args.length && i < types.length; i++)
        {
            // Domain arguments are passed as their underlying data.
            conv[i] = plain(args[i]);
            // Only a Number that the parameter does not already accept, for a numeric parameter
            // type, is converted. For example, Integer 5 for a double parameter goes through
            // TypeFactory.getInstance(double.class, 5).
            if (conv[i] instanceof Number && !boxed(types[i]).isInstance(conv[i]) && Number.class.isAssignableFrom(boxed(types[i])))
            {
                try
                {
                    conv[i] = TypeFactory.getInstance(types[i], conv[i]);
                    // The converted value is compared numerically with the original, and any
                    // change rejects the method. BigDecimal 2.5 converted to int 2 fails, while
                    // Integer 5 converted to 5.0 passes because compare goes through BigDecimal.
                    if (compare(conv[i], args[i]) != 0)
                    {
                        return null;
                    }
                }
                catch (RuntimeException e)
                {
                    // A failed conversion only means this overload does not fit; the caller moves
                    // on to the next method.
                    return null;
                }
            }
        }
        // The final check also rejects null for primitive parameters and non-numeric arguments of
        // the wrong type.
        return fits(types, conv) ? conv : null;
    }

    /**
     * Only the name is checked. Any static method of that name makes MethodNode treat a call after
     * a class as a static call.
     */
    private static boolean hasStaticMethod(Class cls, String name)
    {
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (methods[i].getName().equals(name) && Modifier.isStatic(methods[i].getModifiers()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The first fitting constructor in getConstructors order is used, with boxing only and no
     * numeric conversion, unlike invoke.
     */
    private static Object construct(Class cls, Object[] args)
    {
        // For example, new Integer(5) finds Integer(int), because fits boxes int and the literal 5
        // is an Integer.
        Constructor[] cons = cls.getConstructors();
        for (int i = 0; i < cons.length; i++)
        {
            if (fits(cons[i].getParameterTypes(), args))
            {
                try
                {
                    return cons[i].newInstance(args);
                }
                catch (InvocationTargetException e)
                {
                    Throwable t = e.getTargetException();
                    if (t instanceof RuntimeException)
                    {
                        throw (RuntimeException) t;
                    }
                    throw new JboException(t);
                }
                catch (Exception e)
                {
                    throw new JboException(e);
                }
            }
        }
        throw new JISyntaxError("Constructor of " + cls.getName() + " with " + args.length
                                + " argument(s) not found");
    }

    private static String capitalize(String name)
    {
        // Builds bean accessor names such as getLoc from loc. The names come from tokenizer
        // identifiers, so they are never empty.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    //------------------------------------------------------------------------------------------
    // Values
    //------------------------------------------------------------------------------------------

    private static Object plain(Object value)
    {
        // Domain values are reduced to their data for arithmetic, comparisons, aggregates and
        // argument conversion; other values pass through unchanged.
        return value instanceof DomainInterface ? ((DomainInterface) value).getData() : value;
    }

    /** The aggregates a row set or row iterator answers in an expression ("Emps.sum(\"Sal\")"). */
    private static final java.util.List AGGREGATES = java.util.Arrays.asList(new String[] { "sum", "avg", "count", "min", "max" });

    /**
     * The aggregate of the attribute's non-null values over the rows: sum and avg as BigDecimal
     * (avg null for no values), count as Integer, min and max as the values themselves. A row set
     * is read through an iterator of its own, so its current row stays where it is.
     */
    private static Object aggregate(RowIterator rows, String oper, String attrName)
    {
        // A RowSet gets a fresh iterator of its own; any other RowIterator is walked directly.
        RowIterator iter = (rows instanceof RowSet) ? ((RowSet) rows).createRowSetIterator(null) : rows;
        // The reset ensures the walk covers every row, not just those after the current position.
        iter.reset();
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        Object best = null;
        while (iter.hasNext())
        {
            Row row = iter.next();
            // A null row is skipped in the same way as a null value.
            Object val = (row != null) ? row.getAttribute(attrName) : null;
            if (val == null)
            {
                continue;
            }
            // count counts non-null values, not rows. For values 10, null, 20: count is 2, sum is
            // 30 and avg is 15.
            count++;
            if (oper.equals("sum") || oper.equals("avg"))
            {
                // sum and avg go through toBigDecimal. A value whose string form is not a number
                // throws NumberFormatException from the BigDecimal constructor.
                sum = sum.add(toBigDecimal(plain(val)));
            }
            else if (best == null || (oper.equals("min") ? compare(val, best) < 0 : compare(val, best) > 0))
            {
                // min and max keep the original value, domain included, and compare through
                // compare. A tie keeps the earlier row.
                best = val;
            }
        }
        // The private iterator is closed. A caller's iterator is reset instead, which rewinds it
        // rather than restoring its earlier position.
        if (iter != rows)
        {
            ((RowSetIterator) iter).closeRowSetIterator();
        }
        else
        {
            iter.reset();
        }
        if (oper.equals("sum"))
        {
            return sum;
        }
        if (oper.equals("avg"))
        {
            // DECIMAL64 keeps 16 significant digits, so 10 over 3 rows gives 3.333333333333333.
            // With no non-null values the result is null.
            return (count == 0) ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
        }
        // count is an Integer. min and max are null when every value was null, while sum over no
        // values is zero.
        return oper.equals("count") ? (Object) Integer.valueOf(count) : best;
    }

    private static int compare(Object lVal, Object rVal)
    {
        // Both sides are unwrapped from domains first.
        Object l = plain(lVal);
        Object r = plain(rVal);
        // Numbers compare by BigDecimal value, so Integer 2 and Double 2.0 compare equal. Any
        // other value must be Comparable against the other side.
        return (l instanceof Number && r instanceof Number) ? toBigDecimal(l).compareTo(toBigDecimal(r))
                                                           : ((Comparable) l).compareTo(r);
    }

    private static BigDecimal toBigDecimal(Object value)
    {
        if (value instanceof BigDecimal)
        {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger)
        {
            return new BigDecimal((BigInteger) value);
        }
        // Other Numbers and strings go through their trimmed string form. Double 0.1 therefore
        // becomes exactly 0.1, not the long binary expansion new BigDecimal(double) would give.
        return new BigDecimal(value.toString().trim());
    }

    /**
     * Strings count as numbers when they parse as BigDecimal after trimming. " 12.5 " counts and
     * "12a" does not.
     */
    private static boolean isNumber(Object value)
    {
        if (value instanceof Number)
        {
            return true;
        }
        if (value instanceof String)
        {
            try
            {
                new BigDecimal(((String) value).trim());
                return true;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return false;
    }

    //------------------------------------------------------------------------------------------
    // The expression's context
    //------------------------------------------------------------------------------------------

    /** The context of the parse tree: classes and null comparisons. */
    private class Expr implements JIExpr
    {
        /** Expressions declare no variables of their own. */
        public Var lookupVar(String name, boolean searchParents)
        {
            return null;
        }

        public void setVarVal(String name, Object value, JIValueSupplier valueSupplier)
        {
            // A null parent sends the assignment to ValueSupplier.setExprVarVal's top-level
            // branch, and from there to the caller's supplier.
            valueSupplier.setExprVarVal(name, value, null);
        }

        /** Finds a class by its full name, or a java.lang class by its simple name. */
        public Class findClass(String name) throws ClassNotFoundException
        {
            try
            {
                // The full name is tried first.
                return Class.forName(name);
            }
            catch (ClassNotFoundException e)
            {
                // Only undotted names are retried under java.lang, so Math resolves to
                // java.lang.Math. A dotted name that is not found rethrows the original exception.
                if (name.indexOf('.') < 0)
                {
                    return Class.forName("java.lang." + name);
                }
                throw e;
            }
        }

        public int getNullComparison()
        {
            return NULL_COMPARISON_FALSE;
        }
    }

    /**
     * The values of one evaluation: the values that the nodes hand on along chains, and the names
     * of the expression, read from the supplier.
     */
    private static class ValueSupplier implements JIValueSupplier
    {
        /**
         * Answers the names at the head of chains and receives assignments to them.
         */
        private final ExprValueSupplier mSupplier;
        /**
         * Object on which head-of-chain method calls are made. It differs from mSupplier only in
         * the map overload of evaluateForRow.
         */
        private final ExprValueSupplier mMethodSupplier;
        /**
         * Keys are matched by identity, not equals, so equal keys of different nodes never share a
         * value.
         */
        private final IdentityHashMap mNodeVals = new IdentityHashMap();

        ValueSupplier(ExprValueSupplier supplier)
        {
            this(supplier, supplier);
        }

        ValueSupplier(ExprValueSupplier supplier, ExprValueSupplier methodSupplier)
        {
            mSupplier = supplier;
            mMethodSupplier = methodSupplier;
        }

        /**
         * Returns the method supplier, not the name supplier; MethodNode uses it as the target of
         * head-of-chain calls.
         */
        ExprValueSupplier getSupplier()
        {
            return mMethodSupplier;
        }

        public Object getExprObjVal(Object key)
        {
            return mNodeVals.get(key);
        }

        public void setExprObjVal(Object key, Object value)
        {
            mNodeVals.put(key, value);
        }

        /**
         * With no parent, the supplier's value of the name; otherwise the attribute, bean property
         * or field of the parent object, a static field of a parent class, or the length of a
         * parent array.
         */
        public Object getExprVarVal(String name, Object parent)
        {
            if (parent == null)
            {
                return mSupplier.getExprVarVal(name);
            }
            // After a class only a public static field is read. An instance field or a missing
            // field falls through to the error below.
            if (parent instanceof Class)
            {
                try
                {
                    Field f = ((Class) parent).getField(name);
                    if (Modifier.isStatic(f.getModifiers()))
                    {
                        return f.get(null);
                    }
                }
                catch (NoSuchFieldException e)
                {
                    // not a static field
                }
                catch (IllegalAccessException e)
                {
                    throw new JboException(e);
                }
                throw new JISyntaxError("Field " + name + " not found in " + ((Class) parent).getName());
            }
            // An AttributeList answers only its own attribute names. Any other name falls through
            // to the array and bean lookups on the same object.
            if (parent instanceof AttributeList)
            {
                AttributeList al = (AttributeList) parent;
                if (al.getAttributeIndexOf(name) >= 0)
                {
                    return al.getAttribute(name);
                }
            }
            // Arrays expose only length here; other names on an array go on to the getter lookup.
            if (parent.getClass().isArray() && name.equals("length"))
            {
                return new Integer(Array.getLength(parent));
            }
            Class cls = parent.getClass();
            Object[] noArgs = new Object[0];
            String cap = capitalize(name);
            try
            {
                // The lookup order is getX(), then isX(), then public field X. For the name active
                // that is getActive(), isActive(), then field active.
                Method m = cls.getMethod("get" + cap, new Class[0]);
                return m.invoke(parent, noArgs);
            }
            catch (NoSuchMethodException e)
            {
                // try is<Name> and the field
            }
            catch (InvocationTargetException e)
            {
                // The called getter's exception is always wrapped in JboException here, unlike
                // invoke, which rethrows unchecked ones unchanged.
                throw new JboException(e.getTargetException());
            }
            catch (IllegalAccessException e)
            {
                throw new JboException(e);
            }
            try
            {
                Method m = cls.getMethod("is" + cap, new Class[0]);
                return m.invoke(parent, noArgs);
            }
            catch (NoSuchMethodException e)
            {
                // try the field
            }
            catch (InvocationTargetException e)
            {
                throw new JboException(e.getTargetException());
            }
            catch (IllegalAccessException e)
            {
                throw new JboException(e);
            }
            try
            {
                return cls.getField(name).get(parent);
            }
            catch (NoSuchFieldException e)
            {
                throw new JISyntaxError("Property " + name + " not found in " + cls.getName());
            }
            catch (IllegalAccessException e)
            {
                throw new JboException(e);
            }
        }

        public void setExprVarVal(String name, Object value, Object parent)
        {
            if (parent == null)
            {
                mSupplier.setExprVarVal(name, value);
                return;
            }
            // Only a name that is an attribute of the list is set this way; others go to setters
            // and fields.
            if (parent instanceof AttributeList && ((AttributeList) parent).getAttributeIndexOf(name) >= 0)
            {
                ((AttributeList) parent).setAttribute(name, value);
                return;
            }
            Class cls = parent.getClass();
            Method[] methods = cls.getMethods();
            String setter = "set" + capitalize(name);
            for (int i = 0; i < methods.length; i++)
            {
                // A setter is chosen by name and by whether the value fits its single parameter,
                // with boxing only. An Integer value does not select setX(long) and falls through
                // to the field.
                if (methods[i].getName().equals(setter) && fits(methods[i].getParameterTypes(), new Object[] { value }))
                {
                    try
                    {
                        methods[i].invoke(parent, new Object[] { value });
                        return;
                    }
                    catch (InvocationTargetException e)
                    {
                        throw new JboException(e.getTargetException());
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new JboException(e);
                    }
                }
            }
            try
            {
                // Field.set applies reflection's unwrapping and widening rules, so the field
                // fallback is more lenient than the setter match.
                cls.getField(name).set(parent, value);
            }
            catch (NoSuchFieldException e)
            {
                throw new JISyntaxError("Property " + name + " not found in " + cls.getName());
            }
            catch (IllegalAccessException e)
            {
                throw new JboException(e);
            }
        }

        /** Arithmetic on values that the parse tree does not handle itself: domains, numbers. */
        public Object binaryOperation(Object lVal, Object rVal, int typ)
        {
            Object l = plain(lVal);
            Object r = plain(rVal);
            // When either side was a domain, the unwrapped values go back to JIParserNode's own
            // binary operation.
            if (l != lVal || r != rVal)
            {
                return JIParserNode.binaryOperation(l, r, typ, this);
            }
            // Both sides are plain numbers, so the arithmetic is done in BigDecimal. Integer 7
            // divided by Integer 2 gives 3.5, not 3.
            if (l instanceof Number && r instanceof Number)
            {
                BigDecimal a = toBigDecimal(l);
                BigDecimal b = toBigDecimal(r);
                switch (typ)
                {
                    case JIParserNode.NODE_TYP_ADD:
                        return a.add(b);
                    case JIParserNode.NODE_TYP_SUBTRACT:
                        return a.subtract(b);
                    case JIParserNode.NODE_TYP_MULTIPLY:
                        return a.multiply(b);
                    case JIParserNode.NODE_TYP_DIVIDE:
                        // DECIMAL128 keeps 34 significant digits; BigDecimal throws
                        // ArithmeticException on division by zero.
                        return a.divide(b, MathContext.DECIMAL128);
                    case JIParserNode.NODE_TYP_MOD:
                        return a.remainder(b);
                    default:
                        // Null is returned for operators this method does not handle.
                        return null;
                }
            }
            // Null is also returned for operand pairs that are not both numbers.
            return null;
        }

        public Object unaryOperation(Object val, int typ)
        {
            Object v = plain(val);
            // Only negation of a number is handled; anything else returns null.
            if (typ != JIParserNode.NODE_TYP_NEGATIVE || !(v instanceof Number))
            {
                return null;
            }
            // Long, Double and Integer keep their type when negated; every other Number becomes a
            // negated BigDecimal.
            if (v instanceof Long)
            {
                return new Long(-((Long) v).longValue());
            }
            if (v instanceof Double)
            {
                return new Double(-((Double) v).doubleValue());
            }
            if (v instanceof Integer)
            {
                return new Integer(-((Integer) v).intValue());
            }
            return toBigDecimal(v).negate();
        }

        /**
         * Compares values that the parse tree does not compare itself: numbers by value, dates by
         * time, other values of one class by their natural order, and anything for (in)equality.
         */
        public Object compareValues(Object lVal, Object rVal, int typ)
        {
            Object l = plain(lVal);
            Object r = plain(rVal);
            // With a null on either side, == and != compare the plain values by reference, so null
            // == null is true. Ordering comparisons and =~ are false, matching
            // NULL_COMPARISON_FALSE.
            if (l == null || r == null)
            {
                if (typ == JIParserNode.NODE_TYP_EQ)
                {
                    return Boolean.valueOf(l == r);
                }
                if (typ == JIParserNode.NODE_TYP_NE)
                {
                    return Boolean.valueOf(l != r);
                }
                return Boolean.FALSE;
            }
            Integer cmp = null;
            // Comparison is numeric when both sides parse as numbers and at least one is an actual
            // Number. Integer 10 against "9.5" compares 10 > 9.5, but the two strings "10" and "9"
            // fall to text order, where "10" < "9".
            if (isNumber(l) && isNumber(r) && (l instanceof Number || r instanceof Number))
            {
                cmp = new Integer(toBigDecimal(l).compareTo(toBigDecimal(r)));
            }
            else if (l instanceof java.util.Date && r instanceof java.util.Date)
            {
                // Dates compare by milliseconds. Two Timestamps with the same millisecond fall
                // back to Timestamp.compareTo, which also weighs nanoseconds.
                int c = Long.compare(((java.util.Date) l).getTime(), ((java.util.Date) r).getTime());
                if (c == 0 && l instanceof java.sql.Timestamp && r instanceof java.sql.Timestamp)
                {
                    c = ((java.sql.Timestamp) l).compareTo((java.sql.Timestamp) r);
                }
                cmp = new Integer(c);
            }
            else if (l instanceof Comparable && l.getClass().isInstance(r))
            {
                // Used when r is an instance of l's class, such as two Strings or two BigDecimals
                // not caught above.
                cmp = new Integer(((Comparable) l).compareTo(r));
            }
            else if (l instanceof String || r instanceof String)
            {
                // A String against an unrelated type compares the two string forms.
                cmp = new Integer(l.toString().compareTo(r.toString()));
            }
            switch (typ)
            {
                case JIParserNode.NODE_TYP_EQ:
                    // When an ordering exists it decides equality, so 2 == 2.0 is true; otherwise
                    // equals decides.
                    return Boolean.valueOf(cmp != null ? cmp.intValue() == 0 : l.equals(r));
                case JIParserNode.NODE_TYP_NE:
                    return Boolean.valueOf(cmp != null ? cmp.intValue() != 0 : !l.equals(r));
                case JIParserNode.NODE_TYP_REGEXP:
                    // Matching uses the string forms of both sides and finds the pattern anywhere,
                    // so "abc" =~ "b" is true. Anchor with ^ and $ for a whole match.
                    return Boolean.valueOf(isRegExpMatch(l.toString(), r.toString()));
                default:
                    break;
            }
            if (cmp == null)
            {
                // Only the ordering operators need cmp; equality and =~ have already returned.
                throw new JISyntaxError("Cannot compare " + l.getClass().getName() + " with "
                                        + r.getClass().getName());
            }
            int c = cmp.intValue();
            switch (typ)
            {
                case JIParserNode.NODE_TYP_GT:
                    return Boolean.valueOf(c > 0);
                case JIParserNode.NODE_TYP_GE:
                    return Boolean.valueOf(c >= 0);
                case JIParserNode.NODE_TYP_LT:
                    return Boolean.valueOf(c < 0);
                default:
                    // Any type reaching the default is treated as <=.
                    return Boolean.valueOf(c <= 0);
            }
        }

        /** Whether the regular expression is found in the string. */
        public boolean isRegExpMatch(String s, String regExp)
        {
            // The pattern is compiled on every call. An invalid pattern throws
            // PatternSyntaxException from Pattern.compile.
            return Pattern.compile(regExp).matcher(s).find();
        }
    }

    //------------------------------------------------------------------------------------------
    // Method calls
    //------------------------------------------------------------------------------------------

    /**
     * A method call. At the head of a chain it calls a method of the row (or other supplier);
     * after an object it calls a method of that object (a static method after a class); under
     * <code>new</code> it calls the constructor of the class that its name gives.
     */
    private class MethodNode extends JIParserNode implements JIParserMethodNode
    {
        /**
         * Argument nodes, evaluated left to right on every call before the target is chosen.
         */
        private final JIParserNode[] mArgs;
        /**
         * When true, evaluate constructs an object instead of calling a method.
         */
        private boolean mCons;

        MethodNode(String name, JIParserNode[] args)
        {
            // The node is built on the enclosing ExprEval's mExpr; that is why MethodNode is an
            // inner class.
            super(mExpr, NODE_TYP_METHOD_CALL, name, null);
            mArgs = args;
        }

        public void setCons(boolean cons)
        {
            mCons = cons;
        }

        public Object evaluate(JIValueSupplier valueSupplier)
        {
            Object[] args = new Object[mArgs.length];
            for (int i = 0; i < mArgs.length; i++)
            {
                args[i] = mArgs[i].evaluate(valueSupplier);
            }
            Object result;
            if (mCons)
            {
                Class cls;
                try
                {
                    // The node's name is the class name, resolved through findClass, so java.lang
                    // classes need no package.
                    cls = mExpr.findClass(getString());
                }
                catch (ClassNotFoundException e)
                {
                    throw new JISyntaxError("Class " + getString() + " not found");
                }
                // The new object is stored as this node's value as well as being returned.
                result = construct(cls, args);
                // the new operator hands the object on to the rest of the chain
                setVal(result, valueSupplier);
                return result;
            }
            else if (isChained())
            {
                // The object to the left of the dot, read from the chain.
                Object target = getParentVal(valueSupplier);
                if (target == null)
                {
                    throw new JISyntaxError("Method " + getString() + " called on null");
                }
                // The checks run in order. First, an aggregate: a RowIterator target, one String
                // argument and a name in AGGREGATES. Next, a static call when the target is a
                // Class with a static method of that name. Otherwise an instance call on the
                // target's own class.
                result = (target instanceof RowIterator && args.length == 1 && args[0] instanceof String
                          && AGGREGATES.contains(getString()))
                         ? aggregate((RowIterator) target, getString(), (String) args[0])
                         : (target instanceof Class && hasStaticMethod((Class) target, getString()))
                         ? invoke((Class) target, null, getString(), args, true)
                         : invoke(target.getClass(), target, getString(), args, false);
            }
            else
            {
                // Head of a chain: the call goes to the method supplier, which is the row even
                // when a map overrides names.
                ExprValueSupplier supplier = ((ValueSupplier) valueSupplier).getSupplier();
                // A RowImpl with a public method of that name takes the call through its own
                // getExprMethodVal.
                if (supplier instanceof RowImpl && getMethodKind((RowImpl) supplier, getString()) != 0)
                {
                    result = ((RowImpl) supplier).getExprMethodVal(getString(), args);
                }
                else
                {
                    // Any other supplier is called reflectively as an ordinary object, instance or
                    // static methods alike.
                    result = invoke(supplier.getClass(), supplier, getString(), args, false);
                }
            }
            // hand the result on to the rest of the chain
            JIParserNode lChild = getLeftChild();
            // The left child is the next link of the chain. This node's result is set as its value
            // before that child is evaluated, and the child's result becomes the value of the
            // whole chain.
            if (lChild != null)
            {
                // The child takes on this node's rvalue flag.
                lChild.setIsRValue(isRValue());
                lChild.setVal(getVal(valueSupplier), valueSupplier);
                setVal(result, valueSupplier);
                result = lChild.evaluate(valueSupplier);
            }
            return result;
        }

        /** Whether the call follows an object in a chain (it is the left child of a chain node). */
        private boolean isChained()
        {
            // A call counts as chained only when it is the left child of a name, array, call or
            // literal node. That is where parseChain and parsePrimary attach the part after a dot.
            // A call used as an array index is a right child, so it is not chained.
            JIParserNode parent = getParent();
            if (parent == null || parent.getLeftChild() != this)
            {
                return false;
            }
            int typ = parent.getNodeType();
            return typ == NODE_TYP_IDENT || typ == NODE_TYP_ARRAY || typ == NODE_TYP_METHOD_CALL
                   || (typ >= NODE_TYP_INTEGER && typ <= NODE_TYP_DECIMAL);
        }
    }

    //------------------------------------------------------------------------------------------
    // Parser
    //------------------------------------------------------------------------------------------

    private static final int T_END = 0;
    /**
     * Token kinds. A T_END token is always appended last, so peek has a token to return at the end
     * of the text.
     */
    private static final int T_NAME = 1;
    private static final int T_INT = 2;
    private static final int T_DECIMAL = 3;
    private static final int T_STRING = 4;
    private static final int T_OP = 5;

    /**
     * One lexical token: its kind, its source text and, for literals, its parsed value.
     */
    private static class Token
    {
        final int mKind;
        final String mText;
        /**
         * The parsed value of a literal; null for names and operators.
         */
        final Object mValue;

        Token(int kind, String text, Object value)
        {
            mKind = kind;
            mText = text;
            mValue = value;
        }

        boolean is(String text)
        {
            // Only operators and names match, so a string literal 'and' is never taken as the
            // keyword and.
            return (mKind == T_OP || mKind == T_NAME) && mText.equals(text);
        }
    }

    /**
     * Recursive descent, lowest precedence first: assignment (right to left), ||, &amp;&amp;,
     * == != =~, &lt; &lt;= &gt; &gt;=, + -, * / %, unary - ! new, then chains of names, calls and
     * array elements.
     */
    private class Parser
    {
        /**
         * Filled completely by tokenize before any parsing starts.
         */
        private final ArrayList mTokens = new ArrayList();
        /**
         * Index of the next token to read.
         */
        private int mPos;

        Parser(String text)
        {
            tokenize(text);
        }

        JIParserNode parseAll()
        {
            JIParserNode node = parseAssign();
            // Tokens left after a complete expression are an error. For example, "a b" stops at b.
            if (peek().mKind != T_END)
            {
                throw error("Unexpected '" + peek().mText + "'");
            }
            return node;
        }

        private JISyntaxError error(String msg)
        {
            return new JISyntaxError(msg + (mLineNumber >= 0 ? " at line " + mLineNumber : "")
                                     + " in expression: " + mExpression);
        }

        private Token peek()
        {
            return (Token) mTokens.get(mPos);
        }

        private Token next()
        {
            return (Token) mTokens.get(mPos++);
        }

        private boolean accept(String text)
        {
            // The position moves only when the token matches, so failed attempts can be chained
            // with ||.
            if (peek().is(text))
            {
                mPos++;
                return true;
            }
            return false;
        }

        private void expect(String text)
        {
            if (!accept(text))
            {
                // Errors name the missing text, such as ')' or ']'.
                throw error("'" + text + "' expected");
            }
        }

        private JIParserNode node(int typ, String text, JIParserNode left, JIParserNode right)
        {
            JIParserNode n = new JIParserNode(mExpr, typ, text, null);
            if (left != null)
            {
                // Children are attached only when present, so leaf and unary nodes keep null
                // children.
                n.setLeftChild(left);
            }
            if (right != null)
            {
                n.setRightChild(right);
            }
            return n;
        }

        private JIParserNode parseAssign()
        {
            // Assignment is right-associative: a = b = 1 recurses into parseAssign and parses as a
            // = (b = 1).
            JIParserNode left = parseOr();
            if (accept("="))
            {
                int typ = left.getNodeType();
                // Only the head node of the target is checked, so a chain such as Dept.Loc = 1,
                // whose head is a name node, is accepted.
                if (typ != JIParserNode.NODE_TYP_IDENT && typ != JIParserNode.NODE_TYP_ARRAY)
                {
                    throw error("Cannot assign to this expression");
                }
                return node(JIParserNode.NODE_TYP_ASSIGN, "=", left, parseAssign());
            }
            return left;
        }

        private JIParserNode parseOr()
        {
            JIParserNode left = parseAnd();
            // The word or is a name token, and Token.is treats it like ||.
            while (accept("||") || accept("or"))
            {
                // The loop makes || left-associative: a || b || c builds (a || b) || c.
                left = node(JIParserNode.NODE_TYP_OR, "||", left, parseAnd());
            }
            return left;
        }

        private JIParserNode parseAnd()
        {
            JIParserNode left = parseEquality();
            while (accept("&&") || accept("and"))
            {
                // && binds tighter than || because parseOr calls this level for its operands.
                left = node(JIParserNode.NODE_TYP_AND, "&&", left, parseEquality());
            }
            return left;
        }

        private JIParserNode parseEquality()
        {
            // Equality operators take relational expressions as operands, so a < b == c < d
            // compares the two results.
            JIParserNode left = parseRelational();
            while (true)
            {
                if (accept("=="))
                {
                    left = node(JIParserNode.NODE_TYP_EQ, "==", left, parseRelational());
                }
                else if (accept("!="))
                {
                    left = node(JIParserNode.NODE_TYP_NE, "!=", left, parseRelational());
                }
                else if (accept("=~"))
                {
                    // =~ shares the precedence of == and !=.
                    left = node(JIParserNode.NODE_TYP_REGEXP, "=~", left, parseRelational());
                }
                else
                {
                    return left;
                }
            }
        }

        private JIParserNode parseRelational()
        {
            // The tokenizer already emits <= and >= as single tokens, so accept("<") never splits
            // them.
            JIParserNode left = parseAdditive();
            while (true)
            {
                if (accept("<"))
                {
                    left = node(JIParserNode.NODE_TYP_LT, "<", left, parseAdditive());
                }
                else if (accept("<="))
                {
                    left = node(JIParserNode.NODE_TYP_LE, "<=", left, parseAdditive());
                }
                else if (accept(">"))
                {
                    left = node(JIParserNode.NODE_TYP_GT, ">", left, parseAdditive());
                }
                else if (accept(">="))
                {
                    left = node(JIParserNode.NODE_TYP_GE, ">=", left, parseAdditive());
                }
                else
                {
                    return left;
                }
            }
        }

        private JIParserNode parseAdditive()
        {
            // + and - are left-associative: 5 - 2 - 1 is (5 - 2) - 1.
            JIParserNode left = parseMultiplicative();
            while (true)
            {
                if (accept("+"))
                {
                    left = node(JIParserNode.NODE_TYP_ADD, "+", left, parseMultiplicative());
                }
                else if (accept("-"))
                {
                    left = node(JIParserNode.NODE_TYP_SUBTRACT, "-", left, parseMultiplicative());
                }
                else
                {
                    return left;
                }
            }
        }

        private JIParserNode parseMultiplicative()
        {
            // *, / and % bind tighter than + and - and are also left-associative.
            JIParserNode left = parseUnary();
            while (true)
            {
                if (accept("*"))
                {
                    left = node(JIParserNode.NODE_TYP_MULTIPLY, "*", left, parseUnary());
                }
                else if (accept("/"))
                {
                    left = node(JIParserNode.NODE_TYP_DIVIDE, "/", left, parseUnary());
                }
                else if (accept("%"))
                {
                    left = node(JIParserNode.NODE_TYP_MOD, "%", left, parseUnary());
                }
                else
                {
                    return left;
                }
            }
        }

        private JIParserNode parseUnary()
        {
            if (accept("-"))
            {
                // The operand is the left child, and unary operators nest: - - a becomes
                // NEGATIVE(NEGATIVE(a)).
                return node(JIParserNode.NODE_TYP_NEGATIVE, "-", parseUnary(), null);
            }
            if (accept("!") || accept("not"))
            {
                // The word not is accepted as a synonym for !.
                return node(JIParserNode.NODE_TYP_NOT, "!", parseUnary(), null);
            }
            if (accept("new"))
            {
                // A class name must follow new.
                if (peek().mKind != T_NAME)
                {
                    throw error("Class name expected after 'new'");
                }
                // The chain starting with the class name becomes the right child of the new node.
                return node(JIParserNode.NODE_TYP_NEW, "new", null, parseChain());
            }
            return parsePrimary();
        }

        private JIParserNode parsePrimary()
        {
            Token t = peek();
            JIParserNode n;
            switch (t.mKind)
            {
                case T_INT:
                    mPos++;
                    // Literal nodes carry the value already parsed by the tokenizer.
                    n = new JIParserNode(mExpr, JIParserNode.NODE_TYP_INTEGER, t.mText, t.mValue);
                    break;
                case T_DECIMAL:
                    mPos++;
                    n = new JIParserNode(mExpr, JIParserNode.NODE_TYP_DECIMAL, t.mText, t.mValue);
                    break;
                case T_STRING:
                    mPos++;
                    n = new JIParserNode(mExpr, JIParserNode.NODE_TYP_STRING, t.mText, t.mValue);
                    break;
                case T_NAME:
                    // true and false come from the tokenizer as names and are recognized here.
                    if (t.mText.equals("true") || t.mText.equals("false"))
                    {
                        mPos++;
                        n = new JIParserNode(mExpr, JIParserNode.NODE_TYP_BOOLEAN, t.mText,
                                             Boolean.valueOf(t.mText));
                        break;
                    }
                    if (t.mText.equals("null"))
                    {
                        mPos++;
                        // null returns before the dot check below, so a dot after null is left for
                        // parseAll to reject.
                        return new JIParserNode(mExpr, JIParserNode.NODE_TYP_NULL, t.mText, null);
                    }
                    // Other names go to parseChain, which takes its own dotted parts.
                    return parseChain();
                case T_OP:
                    // Parentheses return the inner node itself; no grouping node is added to the
                    // tree.
                    if (accept("("))
                    {
                        JIParserNode inner = parseAssign();
                        expect(")");
                        return inner;
                    }
                    // Any other operator cannot start an operand.
                    throw error("Unexpected '" + t.mText + "'");
                default:
                    // Only T_END remains here, reached when an operand is still expected.
                    throw error("Unexpected end");
            }
            // a literal followed by a method call: 'abc'.length()
            if (accept("."))
            {
                // Only a method call may follow a literal, so 'abc'.x is rejected. Further dots
                // after that call are parsed by parseChain.
                JIParserNode call = parseChain();
                if (call.getNodeType() != JIParserNode.NODE_TYP_METHOD_CALL)
                {
                    throw error("Method call expected after a literal");
                }
                n.setLeftChild(call);
            }
            return n;
        }

        /** name, name(args) or name[index], followed by further dotted parts as left children. */
        private JIParserNode parseChain()
        {
            // next() consumes the token even when it is not a name; the error below stops the
            // parse.
            Token t = next();
            if (t.mKind != T_NAME)
            {
                throw error("Name expected");
            }
            JIParserNode n;
            // Arguments are parsed at the assignment level, so a call may take any expression. An
            // empty list is recognized by a ')' straight after '('.
            if (accept("("))
            {
                ArrayList args = new ArrayList();
                if (!accept(")"))
                {
                    do
                    {
                        args.add(parseAssign());
                    }
                    while (accept(","));
                    expect(")");
                }
                // The call node is a MethodNode, not a plain JIParserNode, so it can be evaluated
                // as a call.
                n = new MethodNode(t.mText, (JIParserNode[]) args.toArray(new JIParserNode[args.size()]));
            }
            else if (accept("["))
            {
                // The array node carries the array's name, and the index expression is its right
                // child.
                n = node(JIParserNode.NODE_TYP_ARRAY, t.mText, null, parseAssign());
                expect("]");
            }
            else
            {
                n = node(JIParserNode.NODE_TYP_IDENT, t.mText, null, null);
            }
            // Later parts become left children, so a.b.c is node a with left child b, which in
            // turn has left child c.
            if (accept("."))
            {
                n.setLeftChild(parseChain());
            }
            return n;
        }

        private void tokenize(String s)
        {
            int n = s.length();
            int i = 0;
            while (i < n)
            {
                char c = s.charAt(i);
                // Whitespace only separates tokens; it is never kept.
                if (Character.isWhitespace(c))
                {
                    i++;
                }
                else if (c == '\'' || c == '"')
                {
                    // Either quote opens a string and only the same quote closes it, so "it's"
                    // holds an apostrophe.
                    StringBuffer buf = new StringBuffer();
                    i++;
                    while (true)
                    {
                        if (i >= n)
                        {
                            // Running out of text inside a string is reported here.
                            throw error("Unterminated string");
                        }
                        char ch = s.charAt(i++);
                        if (ch == c)
                        {
                            break;
                        }
                        // \n, \t and \r become control characters. Any other escaped character is
                        // taken literally, so \' gives ' and \\ gives \.
                        if (ch == '\\' && i < n)
                        {
                            char e = s.charAt(i++);
                            switch (e)
                            {
                                case 'n':
                                    ch = '\n';
                                    break;
                                case 't':
                                    ch = '\t';
                                    break;
                                case 'r':
                                    ch = '\r';
                                    break;
                                default:
                                    ch = e;
                                    break;
                            }
                        }
                        buf.append(ch);
                    }
                    // The text and the value of a string token are the same unquoted string.
                    mTokens.add(new Token(T_STRING, buf.toString(), buf.toString()));
                }
                else if (Character.isDigit(c))
                {
                    int start = i;
                    while (i < n && Character.isDigit(s.charAt(i)))
                    {
                        i++;
                    }
                    // A decimal needs a digit on both sides of the dot. In 12.x, 12 stays an
                    // integer followed by a '.' token, so calls on integer literals still parse.
                    if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1)))
                    {
                        i++;
                        while (i < n && Character.isDigit(s.charAt(i)))
                        {
                            i++;
                        }
                        String text = s.substring(start, i);
                        // Decimal literals become BigDecimal and keep their exact digits.
                        mTokens.add(new Token(T_DECIMAL, text, new BigDecimal(text)));
                    }
                    else
                    {
                        String text = s.substring(start, i);
                        // No sign is read here; minus is a separate token. Digit strings beyond
                        // the long range make parseLong throw NumberFormatException.
                        long v = Long.parseLong(text);
                        // 2147483647 stays an Integer, while 2147483648 becomes a Long.
                        Object value = (v <= Integer.MAX_VALUE) ? (Object) new Integer((int) v) : new Long(v);
                        mTokens.add(new Token(T_INT, text, value));
                    }
                }
                else if (Character.isJavaIdentifierStart(c))
                {
                    int start = i;
                    // Words such as and, or, not, new, true and null come out as ordinary names;
                    // the parser gives them their meaning.
                    while (i < n && Character.isJavaIdentifierPart(s.charAt(i)))
                    {
                        i++;
                    }
                    String text = s.substring(start, i);
                    mTokens.add(new Token(T_NAME, text, null));
                }
                else
                {
                    // Two-character operators are checked first, so <= is not split into < and =.
                    String two = i + 1 < n ? s.substring(i, i + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")
                        || two.equals("&&") || two.equals("||") || two.equals("=~"))
                    {
                        mTokens.add(new Token(T_OP, two, null));
                        i += 2;
                    }
                    else if ("+-*/%<>=!().,[]".indexOf(c) >= 0)
                    {
                        // A lone & or | is not in this set and falls to the error below.
                        mTokens.add(new Token(T_OP, String.valueOf(c), null));
                        i++;
                    }
                    else
                    {
                        throw error("Unexpected character '" + c + "'");
                    }
                }
            }
            // The closing T_END token is what peek sees once all the text has been read.
            mTokens.add(new Token(T_END, "", null));
        }
    }
}

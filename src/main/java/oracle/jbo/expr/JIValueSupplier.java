package oracle.jbo.expr;

/**
 * The values of one evaluation of an expression: the value each node computed (or is to assign),
 * the variables of the expression, the names of the context the expression runs in, and the
 * operations on values that the nodes do not know themselves.
 */
public interface JIValueSupplier
{
    /**
     * @param key a node ({@link JIParserNode}) or a variable ({@link Var}).
     * @return the value stored for it in this evaluation; null when none is.
     */
    Object getExprObjVal(Object key);

    /**
     * Stores the value of a node or a variable for this evaluation.
     */
    void setExprObjVal(Object key, Object value);

    /**
     * @param parent the object the name is a field of, or null for a name of the context.
     * @return the value of the name.
     * @throws JISyntaxError when the name is not known.
     */
    Object getExprVarVal(String name, Object parent);

    /**
     * Sets the value of a name.
     * @param parent the object the name is a field of, or null for a name of the context.
     */
    void setExprVarVal(String name, Object value, Object parent);

    /**
     * @param typ the node type of the operation (JIParserNode.NODE_TYP_ADD, ...).
     * @return the result of the arithmetic operation on values of types the nodes do not handle,
     *         or null when the supplier does not handle them either.
     */
    Object binaryOperation(Object lVal, Object rVal, int typ);

    /**
     * @return the result of the unary operation (JIParserNode.NODE_TYP_NEGATIVE), or null when the
     *         value's type is not handled.
     */
    Object unaryOperation(Object val, int typ);

    /**
     * @param typ the node type of the comparison (JIParserNode.NODE_TYP_EQ, ...).
     * @return the result (a Boolean) of comparing values of types the nodes do not handle.
     */
    Object compareValues(Object lVal, Object rVal, int typ);

    /**
     * @return whether the string matches the regular expression.
     */
    boolean isRegExpMatch(String str, String regExp);
}

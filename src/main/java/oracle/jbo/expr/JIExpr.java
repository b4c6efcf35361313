package oracle.jbo.expr;

/**
 * A parsed expression, as its nodes ({@link JIParserNode}) see it: its variables, the classes its
 * names may stand for, and how comparisons with null turn out.
 */
public interface JIExpr
{
    /**
     * @param anyScope whether enclosing scopes are searched too.
     * @return the variable the expression declares under the name, or null.
     */
    Var lookupVar(String name, boolean anyScope);

    /**
     * Sets the value of a variable the expression declares, for the evaluation of the supplier.
     */
    void setVarVal(String name, Object value, JIValueSupplier valueSupplier);

    /**
     * @return the class a (possibly dotted) name in the expression stands for.
     */
    Class findClass(String name) throws ClassNotFoundException;

    /**
     * @return what an ordering comparison (&lt;, &gt;, ...) with a null operand gives: 0 raises an
     *         error, 1 gives false, any other value gives true.
     */
    int getNullComparison();
}

package oracle.jbo;

/**
 * Supplies the values of the names that an expression (see {@link ExprEval}) reads and writes.
 */
public interface ExprValueSupplier
{
    /**
     * Gives the current value of a name that an expression reads.
     */
    Object getExprVarVal(String name);

    void setExprVarVal(String name, Object value);
}

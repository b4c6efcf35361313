package oracle.jbo.expr;

/**
 * A variable that an expression declares. Its value lives in the value supplier of an evaluation,
 * keyed by this object (see {@link JIValueSupplier#getExprObjVal}).
 */
public interface Var
{
}

package oracle.jbo.expr;

/**
 * A value that the evaluator cannot compute with (a conversion or an operation that its type does
 * not allow).
 */
public class JIEvaluationError extends JIException
{
    /**
     * Fixed so that serialized instances stay readable after a recompile.
     */
    private static final long serialVersionUID = 1L;

    public JIEvaluationError(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }
}

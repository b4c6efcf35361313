package oracle.jbo.expr;

/**
 * Raised by a value supplier when an expression reads or writes a name that it does not allow.
 */
public class JIEvalException extends JIException
{
    /**
     * A fixed serial version keeps serialized instances compatible across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public JIEvalException(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }
}

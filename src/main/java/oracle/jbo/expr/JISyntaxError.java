package oracle.jbo.expr;

/**
 * An expression that cannot be parsed, or a name or operation in it that cannot be resolved. The
 * evaluator catches it where another reading of a name remains (an identifier that is no variable
 * may still be a class name).
 */
public class JISyntaxError extends JIException
{
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a plain message: no error code or parameters.
     */
    public JISyntaxError(String message)
    {
        super(message);
    }
}

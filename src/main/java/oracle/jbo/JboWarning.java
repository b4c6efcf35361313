package oracle.jbo;

/**
 * A warning: a message that is reported to the exception handler of the application module
 * (see {@link JboExceptionHandler#handleWarning}) instead of being thrown.
 */
public class JboWarning extends JboException
{
    private static final long serialVersionUID = 1L;

    public JboWarning(Class resourceClass, String errorCode, Object[] params)
    {
        // Built like any JboException, so its message also reads "JBO-code: text".
        super(resourceClass, errorCode, params);
    }
}

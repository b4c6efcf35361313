package oracle.jbo;

/**
 * Raised when an operation is not allowed on the object or in its present state.
 */
public class InvalidOperException extends JboException
{
    private static final long serialVersionUID = 1L;

    public InvalidOperException(Class resourceClass, String errorCode, Object[] params)
    {
        // The bundle class, code and parameters are passed on unchanged, with no details.
        super(resourceClass, errorCode, params);
    }
}

package oracle.jbo;

/**
 * Raised when saving or restoring the state of an application module (its serialization) fails.
 */
public class JboSerializationException extends JboException
{
    private static final long serialVersionUID = 1L;

    public JboSerializationException(Class resourceClass, String errorCode, Object[] params)
    {
        // Built like any JboException, from a bundle class, a code and parameters.
        super(resourceClass, errorCode, params);
    }
}

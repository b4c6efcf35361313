package oracle.jbo;

/**
 * Raised when an application module cannot be created (for example one that would nest itself).
 */
public class ApplicationModuleCreateException extends JboException
{
    private static final long serialVersionUID = 1L;

    public ApplicationModuleCreateException(Class resourceClass, String errorCode, Object[] params,
                                            Object[] details)
    {
        // Unlike most exceptions here, the caller chooses the bundle, the code and the details.
        super(resourceClass, errorCode, params, details);
    }
}

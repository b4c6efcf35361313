package oracle.jbo;

/**
 * Raised when a class that the settings name (for example a custom marshaller) cannot be loaded or
 * is not of the needed kind.
 */
public class CustomClassNotFoundException extends JboException
{
    private static final long serialVersionUID = 1L;

    /** The class could not be loaded; its name is the parameter and the loader's exception the detail. */
    public CustomClassNotFoundException(String className, ClassNotFoundException ex)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_CUSTOM_CLASS_NOT_FOUND, new Object[] { className },
              new Object[] { ex });
    }

    public CustomClassNotFoundException(Class resourceClass, String errorCode, Object[] params)
    {
        // For a class that loads but is of the wrong kind: the caller gives the bundle, code and
        // parameters, and there is no detail.
        super(resourceClass, errorCode, params);
    }
}

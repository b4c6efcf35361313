package oracle.jbo;

/**
 * Raised when an object (application module, view object, view link, ...) is not found.
 * Made from an object type and a name, or from a bundle code and its parameters.
 */
public class NoObjException extends JboException
{
    private static final long serialVersionUID = 1L;

    public NoObjException(int objType, String name)
    {
        // The type and the name are the two parameters of EXC_NO_OBJ.
        super(CSMessageBundle.class, CSMessageBundle.EXC_NO_OBJ,
              new Object[] { Integer.valueOf(objType), name });
    }

    /**
     * For messages of another code or bundle. The parameters pass through as given.
     */
    public NoObjException(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }
}

package oracle.jbo;

/**
 * Raised when the name given for a new or sought object is not valid.
 * Its parameters are the object type (for example 111 for a view object) and the name.
 */
public class InvalidObjNameException extends JboException
{
    private static final long serialVersionUID = 1L;

    public InvalidObjNameException(int objType, String name)
    {
        // The boxed type becomes placeholder {0} of the bundle text, and the name becomes {1}.
        super(CSMessageBundle.class, CSMessageBundle.EXC_INVALID_OBJ_NAME,
              new Object[] { Integer.valueOf(objType), name });
    }
}

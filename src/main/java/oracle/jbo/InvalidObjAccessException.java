package oracle.jbo;

/**
 * Raised when an object is used in a state or way that does not allow the access (for example a view
 * object that was removed).
 * Its parameters are the object type (for example 111 for a view object) and the name.
 */
public class InvalidObjAccessException extends JboException
{
    private static final long serialVersionUID = 1L;

    public InvalidObjAccessException(int objType, String name)
    {
        // The boxed type fills placeholder {0} of the bundle text and the name fills {1}, in this
        // order.
        super(CSMessageBundle.class, CSMessageBundle.EXC_INVALID_OBJ_ACCESS,
              new Object[] { Integer.valueOf(objType), name });
    }
}

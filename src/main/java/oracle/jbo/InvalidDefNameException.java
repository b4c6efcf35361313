package oracle.jbo;

/**
 * Raised when the name of a definition is not a valid (full) name.
 * Its parameters are the object type (for example 111 for a view object) and the name.
 */
public class InvalidDefNameException extends JboException
{
    private static final long serialVersionUID = 1L;

    public InvalidDefNameException(int objType, String name)
    {
        // The boxed type becomes placeholder {0} of the bundle text, and the name becomes {1}.
        super(CSMessageBundle.class, CSMessageBundle.EXC_INVALID_DEF_NAME,
              new Object[] { Integer.valueOf(objType), name });
    }
}

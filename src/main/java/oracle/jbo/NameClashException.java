package oracle.jbo;

/**
 * Raised when an object is added under a name that its container already holds.
 * Its parameters are the object type (for example 111 for a view object) and the name.
 */
public class NameClashException extends JboException
{
    private static final long serialVersionUID = 1L;

    public NameClashException(int objType, String name)
    {
        // The boxed type becomes placeholder {0} of the bundle text, and the name becomes {1}.
        super(CSMessageBundle.class, CSMessageBundle.EXC_NAME_CLASH,
              new Object[] { Integer.valueOf(objType), name });
    }
}

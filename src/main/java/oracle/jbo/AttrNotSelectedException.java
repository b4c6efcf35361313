package oracle.jbo;

/**
 * Raised when an attribute that the query does not select is needed (for example to sort or filter in
 * memory).
 * Its parameters are the object type (for example 131 for an attribute), the name and the name of
 * the owner.
 */
public class AttrNotSelectedException extends JboException
{
    private static final long serialVersionUID = 1L;

    public AttrNotSelectedException(int objType, String name, String ownerName)
    {
        // The object type is boxed so that it can be a message parameter.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ATTR_NOT_SELECTED,
              new Object[] { Integer.valueOf(objType), name, ownerName });
    }
}

package oracle.jbo;

/**
 * Raised when a definition that is hidden from its owner (for example a hidden attribute) is used.
 * Its parameters are the object type (for example 131 for an attribute), the name and the name of
 * the owner.
 */
public class HiddenDefException extends JboException
{
    private static final long serialVersionUID = 1L;

    public HiddenDefException(int objType, String name, String ownerName)
    {
        // The type, name and owner fill the placeholders {0}, {1} and {2} of the bundle text, in
        // that order.
        super(CSMessageBundle.class, CSMessageBundle.EXC_HIDDEN_DEF,
              new Object[] { Integer.valueOf(objType), name, ownerName });
    }
}

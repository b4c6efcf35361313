package oracle.jbo;

/**
 * Raised when a definition (or an attribute, variable, ... of one) is not found by its name.
 * Its parameters are the object type (for example 131 for an attribute), the name and, when given,
 * the name of the owner that was searched.
 */
public class NoDefException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * Without an owner, the message has two parameters: the type, boxed as an Integer, and the
     * name.
     */
    public NoDefException(int objType, String name)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_NO_DEF,
              new Object[] { Integer.valueOf(objType), name });
    }

    public NoDefException(int objType, String name, String ownerName)
    {
        // The owner's name is the third parameter, after the type and the name.
        super(CSMessageBundle.class, CSMessageBundle.EXC_NO_DEF,
              new Object[] { Integer.valueOf(objType), name, ownerName });
    }
}

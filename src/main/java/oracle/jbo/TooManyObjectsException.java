package oracle.jbo;

/**
 * Raised when a key that must be unique matches more than one row. Its parameters are the name of
 * the entity or view object, the name of the key (null for the primary key) and the key.
 */
public class TooManyObjectsException extends JboException
{
    private static final long serialVersionUID = 1L;

    public TooManyObjectsException(String name, Key key)
    {
        // A null key name stands for the primary key in the message's parameters.
        this(name, null, key);
    }

    public TooManyObjectsException(String name, String keyName, Key key)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_TOO_MANY_OBJECTS,
              new Object[] { name, keyName, key });
    }
}

package oracle.jbo;

/**
 * Raised when an entity row is created, changed or posted while its owner (the master row of a
 * composition) is missing or is not valid for it. Its parameters are the entity's name and the row's
 * key.
 */
public class InvalidOwnerException extends JboException
{
    private static final long serialVersionUID = 1L;

    public InvalidOwnerException(Class resourceClass, String errorCode, String entityName, Key key)
    {
        // The entity name fills placeholder {0} and the key fills {1}, shown through the key's
        // toString.
        super(resourceClass, errorCode, new Object[] { entityName, key });
    }
}

package oracle.jbo;

/**
 * Raised when a row that was deleted (in the database or in this transaction) is used.
 */
public class RowAlreadyDeletedException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * Its parameters are the object type (121 for an entity row, 111 for a view row), the name of
     * the entity or view object and the row's key.
     */
    public RowAlreadyDeletedException(boolean isEntityRow, String name, Key key)
    {
        // The type is boxed as an Integer so that it fits the Object[] of parameters. The key
        // itself is passed, not its text.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_ALREADY_DELETED,
              new Object[] { Integer.valueOf(isEntityRow ? 121 : 111), name, key });
    }

    /**
     * The entity row of an entity usage of a view row is gone. Its parameters are the view object's
     * name and the entity usage's name.
     */
    public RowAlreadyDeletedException(String viewObjectName, String entityUsageName)
    {
        // Unlike the other constructor, there is no object type and no key here, just the two
        // names.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_ALREADY_DELETED_ENTITY_USAGE,
              new Object[] { viewObjectName, entityUsageName });
    }
}

package oracle.jbo;

/**
 * Raised when an entity row that is dead (removed and committed, or discarded) is used.
 * Its parameters are the entity's name and the row's primary key.
 */
public class DeadEntityAccessException extends JboException
{
    private static final long serialVersionUID = 1L;

    public DeadEntityAccessException(String entityName, Key primaryKey)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_DEAD_ENTITY_ACCESS,
              new Object[] { entityName, primaryKey });
    }
}

package oracle.jbo;

/**
 * Raised when a row cannot be created.
 */
public class RowCreateException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * Its parameters are the object type (121 for an entity row, 111 for a view row) and the name of
     * the entity or view object; the failure is its detail.
     */
    public RowCreateException(boolean isEntityRow, String name, Exception ex)
    {
        // The cause goes into the details, not the message parameters. The message holds only the
        // type and the name.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_CREATE,
              new Object[] { Integer.valueOf(isEntityRow ? 121 : 111), name }, new Object[] { ex });
    }

    public RowCreateException(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }
}

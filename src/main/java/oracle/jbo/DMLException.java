package oracle.jbo;

/**
 * Raised when a DML statement (insert, update, delete) or a savepoint operation fails. The exception
 * that caused it, when there is one, is its detail; the entity row that failed and its post handle in
 * the transaction can be set on it.
 */
public class DMLException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the row is not serialized with the exception; after deserialization
     * getEntityRow returns null.
     */
    private transient Row mEntityRow;
    /**
     * -1 until a handle is given.
     */
    private int mEntityRowHandle = -1;

    public DMLException(Class resourceClass, String errorCode, Object[] params, Exception ex)
    {
        super(resourceClass, errorCode, params);
        addToDetails(ex);
    }

    public DMLException(Class resourceClass, Row entityRow, int entityRowHandle, String errorCode,
                        Object[] params, Exception ex)
    {
        this(resourceClass, errorCode, params, ex);
        mEntityRow = entityRow;
        mEntityRowHandle = entityRowHandle;
    }

    /**
     * The operation failed. Its parameters are the operation (see {@link #getOperationString}) and the
     * text given (the statement, the savepoint's name or the failure's message).
     */
    public DMLException(int operation, String text, Exception ex)
    {
        this(CSMessageBundle.class, CSMessageBundle.EXC_DML,
             new Object[] { getOperationString(operation), text }, ex);
    }

    /**
     * The operation failed for the entity row. Its parameters are the operation and the statement (or
     * the failure's message).
     */
    public DMLException(int operation, Row entityRow, int entityRowHandle, String statement, Exception ex)
    {
        this(CSMessageBundle.class, entityRow, entityRowHandle, CSMessageBundle.EXC_DML,
             new Object[] { getOperationString(operation), statement }, ex);
    }

    /**
     * The name of an operation: 1 insert, 2 update, 3 delete (the entity DML operations), 6 setting,
     * 7 rolling back to and 8 releasing a savepoint; another number is shown as it is.
     */
    public static String getOperationString(int operation)
    {
        // Codes 4 and 5 have no name, so getOperationString(5) gives "5".
        switch (operation)
        {
        case 1:
            return "INSERT";
        case 2:
            return "UPDATE";
        case 3:
            return "DELETE";
        case 6:
            return "SAVEPOINT";
        case 7:
            return "ROLLBACK TO SAVEPOINT";
        case 8:
            return "RELEASE SAVEPOINT";
        default:
            return String.valueOf(operation);
        }
    }

    /** The entity row that failed, or null. */
    public Row getEntityRow()
    {
        return mEntityRow;
    }

    public void setEntityRow(Row entityRow)
    {
        mEntityRow = entityRow;
    }

    /** Sets the post handle in the transaction of the entity row that failed. */
    public void setEntityRowHandle(int handle)
    {
        mEntityRowHandle = handle;
    }
}

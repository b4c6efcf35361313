package oracle.jbo;

/**
 * Raised when the DML of one entity row of a batch fails. Its parameters are the operation (see
 * {@link DMLException#getOperationString}), the failure's message and the entity's name; the
 * exception is its detail.
 */
public class RowDMLException extends DMLException
{
    private static final long serialVersionUID = 1L;

    private final String mOperation;
    private final String mText;

    public RowDMLException(int operation, String text, Exception ex, Row entityRow, String entityName)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_DML,
              new Object[] { getOperationString(operation), text, entityName }, ex);
        // The operation string and the text are kept so that setEntityRow(Row, String) can rebuild
        // the parameters with another entity name.
        mOperation = getOperationString(operation);
        mText = text;
        setEntityRow(entityRow);
    }

    /** Sets the entity row that failed and the name of its entity. */
    public void setEntityRow(Row entityRow, String entityName)
    {
        setEntityRow(entityRow);
        // This replaces all three parameters. Keep the order used by the constructor: operation,
        // text, entity name.
        setErrorParameters(new Object[] { mOperation, mText, entityName });
    }
}

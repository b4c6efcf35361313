package oracle.jbo;

/**
 * Raised when a row that is looked for (by key, handle or index, or the current row) is not there.
 */
public class RowNotFoundException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * Takes any bundle and error code; the parameters fill the message exactly as given.
     */
    public RowNotFoundException(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }

    /** No row has the given post handle in the transaction; the handle is the parameter. */
    public RowNotFoundException(int handle)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_NOT_FOUND_HANDLE,
              new Object[] { Integer.valueOf(handle) });
    }

    /**
     * No row has the key. Its parameters are the object type (121 for an entity row, 111 for a view
     * row), the name of the entity or view object and the key.
     */
    public RowNotFoundException(boolean isEntityRow, String name, Key key)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_NOT_FOUND,
              new Object[] { Integer.valueOf(isEntityRow ? 121 : 111), name, key });
    }

    /** The iterator has no current row; the iterator's name is the parameter. */
    public RowNotFoundException(RowSetIterator rsi)
    {
        // Uses the same error code as the row-set constructor, but with only the iterator's name
        // as parameter.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_NOT_FOUND_IN_ROW_SET,
              new Object[] { rsi.getName() });
    }

    /**
     * The row set has no row for the handle or range index; the row set's name and the handle or index
     * are the parameters.
     */
    public RowNotFoundException(RowSet rs, Object handleOrIndex)
    {
        // The handle or index goes into the message as given, so the message does not tell which
        // one it is.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_NOT_FOUND_IN_ROW_SET,
              new Object[] { rs.getName(), handleOrIndex });
    }
}

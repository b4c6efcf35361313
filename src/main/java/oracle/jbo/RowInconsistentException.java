package oracle.jbo;

/**
 * Raised when a row to lock or update was changed in the database by another transaction since it
 * was read. Its parameter is the row's key.
 */
public class RowInconsistentException extends JboException
{
    private static final long serialVersionUID = 1L;

    public RowInconsistentException(Key key)
    {
        // The key is the only parameter, passed as the Key object, not as text.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ROW_INCONSISTENT, new Object[] { key });
    }
}

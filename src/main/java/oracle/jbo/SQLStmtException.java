package oracle.jbo;

/**
 * Raised when a SQL statement fails. Its parameter is the statement; the database's exception, when
 * there is one, is its detail.
 */
public class SQLStmtException extends JboException
{
    private static final long serialVersionUID = 1L;

    public SQLStmtException(Class resourceClass, String errorCode, String statement, Exception ex)
    {
        super(resourceClass, errorCode, new Object[] { statement });
        // The database's exception is kept as a detail of this one rather than as its cause.
        addToDetails(ex);
    }
}

package oracle.jbo;

/**
 * Raised when the persistent collection (rows kept in database tables) fails.
 */
public class PCollException extends JboException
{
    private static final long serialVersionUID = 1L;

    public PCollException(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }

    /**
     * Throws a PCollException with the given code and parameters; the exception that caused it, when
     * not null, is its detail.
     */
    public static void throwException(Class resourceClass, String errorCode, Object[] params, Exception ex)
    {
        PCollException pce = new PCollException(resourceClass, errorCode, params);
        // The cause is attached before the throw, so callers catch it with the exception. This
        // method never returns normally.
        pce.addToDetails(ex);
        throw pce;
    }
}

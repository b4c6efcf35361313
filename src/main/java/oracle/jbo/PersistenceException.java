package oracle.jbo;

/**
 * Raised when definitions cannot be read or resolved (a missing file, a name that does not resolve,
 * ...). Its code is one of {@link CSMessageBundle}.
 */
public class PersistenceException extends JboException
{
    private static final long serialVersionUID = 1L;

    public PersistenceException(String errorCode, String[] params)
    {
        // The bundle is always CSMessageBundle. Only the code and its String parameters vary.
        super(CSMessageBundle.class, errorCode, params);
    }
}

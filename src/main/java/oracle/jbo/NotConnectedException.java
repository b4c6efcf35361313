package oracle.jbo;

/**
 * Raised by a transaction that has no database connection for an operation that needs one.
 */
public class NotConnectedException extends JboException
{
    private static final long serialVersionUID = 1L;

    public NotConnectedException()
    {
        // The message takes no parameters, so null is passed for them.
        super(CSMessageBundle.class, CSMessageBundle.EXC_NOT_CONNECTED, null);
    }
}

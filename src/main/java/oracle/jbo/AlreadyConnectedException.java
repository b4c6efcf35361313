package oracle.jbo;

/**
 * Raised when a transaction that is connected is asked to connect again.
 */
public class AlreadyConnectedException extends JboException
{
    private static final long serialVersionUID = 1L;

    public AlreadyConnectedException()
    {
        // No parameters, so the message is only the product and error code.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ALREADY_CONNECTED, null);
    }
}

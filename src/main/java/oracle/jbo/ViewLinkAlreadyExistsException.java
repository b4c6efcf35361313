package oracle.jbo;

/**
 * Raised when a view link is made between view objects that such a view link already joins.
 */
public class ViewLinkAlreadyExistsException extends JboException
{
    private static final long serialVersionUID = 1L;

    public ViewLinkAlreadyExistsException(Class resourceClass, String errorCode, Object[] params)
    {
        // The parameters pass through unchanged; the error code picks the message.
        super(resourceClass, errorCode, params);
    }
}

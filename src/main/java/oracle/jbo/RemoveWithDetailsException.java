package oracle.jbo;

/**
 * Raised when an entity row is removed while detail rows that do not go with it remain.
 */
public class RemoveWithDetailsException extends JboException
{
    private static final long serialVersionUID = 1L;

    public RemoveWithDetailsException()
    {
        // No parameters: the message names neither the row nor its details.
        super(CSMessageBundle.class, CSMessageBundle.EXC_REMOVE_WITH_DETAILS, null);
    }
}

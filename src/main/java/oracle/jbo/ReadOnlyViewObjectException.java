package oracle.jbo;

/**
 * Raised when rows of a read-only view object are created, changed or removed.
 * Its parameter is the viewObjectName.
 */
public class ReadOnlyViewObjectException extends JboException
{
    private static final long serialVersionUID = 1L;

    public ReadOnlyViewObjectException(String viewObjectName)
    {
        // The view object's name is the only parameter of EXC_READ_ONLY_VIEW_OBJECT.
        super(CSMessageBundle.class, CSMessageBundle.EXC_READ_ONLY_VIEW_OBJECT,
              new Object[] { viewObjectName });
    }
}

package oracle.jbo;

/**
 * Raised when a view row that was removed or released is used.
 * Its parameter is the rowId.
 */
public class DeadViewRowAccessException extends JboException
{
    private static final long serialVersionUID = 1L;

    public DeadViewRowAccessException(Integer rowId)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_DEAD_VIEW_ROW_ACCESS, new Object[] { rowId });
    }
}

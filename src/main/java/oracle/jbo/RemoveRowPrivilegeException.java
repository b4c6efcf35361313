package oracle.jbo;

/**
 * Raised when an entity row is removed without the privilege to remove it.
 * Its parameter is the entityName.
 */
public class RemoveRowPrivilegeException extends JboException
{
    private static final long serialVersionUID = 1L;

    public RemoveRowPrivilegeException(String entityName)
    {
        // The entity's name is the only message parameter.
        super(CSMessageBundle.class, CSMessageBundle.EXC_REMOVE_ROW_PRIVILEGE, new Object[] { entityName });
    }
}

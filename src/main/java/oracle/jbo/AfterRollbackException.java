package oracle.jbo;

/**
 * Raised after a rollback when transaction listeners failed in afterRollback; the rollback is done.
 * The listeners' exceptions are its details.
 */
public class AfterRollbackException extends JboException
{
    private static final long serialVersionUID = 1L;

    public AfterRollbackException(Exception[] exceptions)
    {
        // The null means no message parameters; this code takes none.
        super(CSMessageBundle.class, CSMessageBundle.EXC_AFTER_ROLLBACK, null, exceptions);
    }
}

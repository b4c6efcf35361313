package oracle.jbo;

/**
 * Raised after a commit when transaction listeners failed in afterCommit; the data is committed.
 * The listeners' exceptions are its details.
 */
public class AfterCommitException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * The listeners' exceptions become the details; there are no message parameters.
     */
    public AfterCommitException(Exception[] exceptions)
    {
        // The null means no message parameters; this code takes none.
        super(CSMessageBundle.class, CSMessageBundle.EXC_AFTER_COMMIT, null, exceptions);
    }
}

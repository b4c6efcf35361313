package oracle.jbo;

/**
 * Raised when post listeners failed in their work after a post (afterPost); the post is undone.
 * The listeners' exceptions are its details.
 */
public class AfterPostException extends JboException
{
    private static final long serialVersionUID = 1L;

    public AfterPostException(Exception[] exceptions)
    {
        // The null means no message parameters; the listeners' exceptions are the details.
        super(CSMessageBundle.class, CSMessageBundle.EXC_AFTER_POST, null, exceptions);
    }
}

package oracle.jbo.expr;

import oracle.jbo.JboException;

/**
 * A failure of the expression parser or evaluator.
 */
public class JIException extends JboException
{
    /**
     * Fixed serial version, so serialized instances survive a recompile of the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Plain-message form, which JISyntaxError uses.
     */
    public JIException(String message)
    {
        super(message);
    }

    public JIException(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }
}

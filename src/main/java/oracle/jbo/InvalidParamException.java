package oracle.jbo;

/**
 * Raised when a method is given a parameter value that it cannot take.
 */
public class InvalidParamException extends JboException
{
    private static final long serialVersionUID = 1L;

    /** Its parameters are the method, the parameter's name, the value given and the reason. */
    public InvalidParamException(String methodName, String paramName, Object value, String reason)
    {
        // Placeholders {0} to {3} receive the method, the parameter name, the value and the
        // reason; MessageFormat shows a null value as "null".
        super(CSMessageBundle.class, CSMessageBundle.EXC_INVALID_PARAM,
              new Object[] { methodName, paramName, value, reason });
    }

    public InvalidParamException(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }
}

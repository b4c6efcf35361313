package oracle.jbo;

/**
 * Raised when a value cannot be set into an attribute (a value of the wrong type, a failing setter,
 * or failed validations of the new value, which are then its details).
 */
public class AttrSetValException extends AttrValException
{
    private static final long serialVersionUID = 1L;

    public AttrSetValException(int objType, Class resourceClass, String errorCode, String objName,
                               String attrName, Object value)
    {
        // No details and no peers, but the value is still the third message parameter.
        super(objType, resourceClass, errorCode, objName, attrName, value, null, false);
    }

    /**
     * @param details the exceptions of the failed validations
     * @param peerExceptions whether they are peers that more failures may join
     */
    public AttrSetValException(int objType, Class resourceClass, String errorCode, String objName,
                               String attrName, Object value, Exception[] details, boolean peerExceptions)
    {
        super(objType, resourceClass, errorCode, objName, attrName, value, details, peerExceptions);
    }
}

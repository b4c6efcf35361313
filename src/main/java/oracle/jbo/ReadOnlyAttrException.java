package oracle.jbo;

/**
 * Raised when an attribute that cannot be updated is set. Its parameters are the name of the object
 * (entity, view object or association, by its object type) and the attribute's name.
 */
public class ReadOnlyAttrException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param objType the object type (121 for an entity, 111 for a view object, 125 for an association);
     *        the error code already tells which kind of object the message names
     */
    public ReadOnlyAttrException(int objType, Class resourceClass, String errorCode, String objName,
                                 String attrName)
    {
        // The parameters are the object's name, then the attribute's name. resourceClass and
        // errorCode pick the wording.
        super(resourceClass, errorCode, new Object[] { objName, attrName });
    }
}

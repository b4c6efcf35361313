package oracle.jbo;

/**
 * Raised when an attribute is set without the privilege to update it. Its parameters are the name of
 * the entity and the attribute's name.
 */
public class UpdateAttrPrivilegeException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param objType the object type (121 for an entity, 111 for a view object, 125 for an association);
     *        the error code already tells which kind of object the message names
     */
    public UpdateAttrPrivilegeException(int objType, Class resourceClass, String errorCode, String objName,
                                        String attrName)
    {
        // objType is not kept; only the object's name and the attribute's name reach the message.
        super(resourceClass, errorCode, new Object[] { objName, attrName });
    }
}

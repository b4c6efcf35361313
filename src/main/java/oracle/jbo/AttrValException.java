package oracle.jbo;

import java.util.ArrayList;

/**
 * Raised when an attribute value fails validation or cannot be read or set. It names the object
 * (entity or view object, by its object type: 121 for an entity, 111 for a view object), the
 * attribute and, when there is one, the value; the key of the row can be set on it. Its parameters
 * are the object's name, the attribute's name and the value (when there is one).
 */
public class AttrValException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    /** Object type of an entity row. */
    static final int TYP_ENTITY = 121;
    /** Object type of a view row. */
    static final int TYP_VIEW_OBJECT = 111;

    private int mObjType;
    private String mObjName;
    private String mAttrName;
    private Object mAttrValue;
    private final boolean mHasValue;
    private Key mEntityKey;
    private Key mRowKey;

    public AttrValException(int objType, Class resourceClass, String errorCode, String objName, String attrName)
    {
        // Only two parameters: this exception has no value, and mapEntityToVO keeps it that way by
        // checking mHasValue.
        super(resourceClass, errorCode, new Object[] { objName, attrName }, null, false);
        mObjType = objType;
        mObjName = objName;
        mAttrName = attrName;
        mHasValue = false;
    }

    /**
     * An exception for the value of an attribute whose details are the given exceptions.
     * @param peerExceptions whether the exceptions are peers that more failures may join
     */
    public AttrValException(Class resourceClass, String errorCode, String objName, String attrName,
                            Object value, ArrayList details, boolean peerExceptions)
    {
        // Object type 0 is neither 121 nor 111, so mapEntityToVO does nothing until setRowKey
        // gives a type.
        this(0, resourceClass, errorCode, objName, attrName, value,
             (details == null) ? null : details.toArray(), peerExceptions);
    }

    AttrValException(int objType, Class resourceClass, String errorCode, String objName, String attrName,
                     Object value, Object[] details, boolean peerExceptions)
    {
        super(resourceClass, errorCode, new Object[] { objName, attrName, value }, details, peerExceptions);
        mObjType = objType;
        mObjName = objName;
        mAttrName = attrName;
        mAttrValue = value;
        // Set even when the value is null, so a null value stays the third message parameter.
        mHasValue = true;
    }

    /**
     * An exception about an entity attribute takes the name of the view object, the name of the view
     * attribute and the view row key that the application module finds for it among the view objects.
     */
    void mapEntityToVO(ApplicationModule am, ViewObject[] vos)
    {
        // Only an entity exception that has an entity key can be mapped; any other keeps its
        // names.
        if (mObjType != TYP_ENTITY || mEntityKey == null)
        {
            return;
        }
        String[] attrNames = new String[] { mAttrName };
        Object[] params = new Object[] { attrNames, mEntityKey };
        Object[] mapped = am.transformExceptionParams(vos, mObjName, AttrValException.class.getName(), params);
        // A null result, the same array, or fewer than three elements means no view attribute was
        // found, and the exception is left as it was.
        if (mapped == null || mapped == params || mapped.length < 3)
        {
            return;
        }
        mObjType = TYP_VIEW_OBJECT;
        mObjName = (String) mapped[0];
        // The names come back as an array; only the first is used, matching the single name that
        // was sent.
        mAttrName = ((String[]) mapped[1])[0];
        mRowKey = (Key) mapped[2];
        // The parameters are rebuilt so that the message shows the view object and view attribute
        // instead of the entity's.
        setErrorParameters(mHasValue ? new Object[] { mObjName, mAttrName, mAttrValue }
                                     : new Object[] { mObjName, mAttrName });
    }

    /** The value that failed, or null. */
    public Object getAttrValue()
    {
        return mAttrValue;
    }

    /** The key of the entity row, when set. */
    public Key getEntityKey()
    {
        return mEntityKey;
    }

    /**
     * Sets the key of the row that the attribute belongs to.
     * @param objType 121 when the row is an entity row, 111 when it is a view row
     */
    public void setRowKey(int objType, Key key)
    {
        mObjType = objType;
        // Any type other than 121, 0 included, stores the key as the view row key.
        if (objType == TYP_ENTITY)
        {
            mEntityKey = key;
        }
        else
        {
            mRowKey = key;
        }
    }
}

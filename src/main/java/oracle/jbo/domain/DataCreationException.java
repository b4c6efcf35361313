package oracle.jbo.domain;

import oracle.jbo.JboException;

/**
 * Raised when a value cannot be made into the Java type of an attribute (or any other requested
 * type). The attribute it was meant for can be named afterwards with {@link #setAttrInfo}, and the
 * message then starts with the owner and attribute names (the kind and the value given there only
 * describe the call; the value is already in the message).
 */
public class DataCreationException extends JboException {
    private static final long serialVersionUID = 1L;

    private String mObjName;
    private String mAttrName;

    /**
     * @param className the name of the type that was to be made.
     * @param value the value that could not be converted.
     * @param ex the failure met while converting, or null.
     */
    public DataCreationException(String className, Object value, Exception ex) {
        // For example "Cannot create an object of type java.lang.Integer from value abc of type
        // java.lang.String".
        super(buildMessage(className, value, true));
        // A null cause leaves both the cause and the details empty.
        if (ex != null) {
            initCause(ex);
            addToDetails(ex);
        }
    }

    /**
     * @param className the name of the type that was to be made.
     * @param ex the failure met while making it.
     */
    public DataCreationException(String className, Exception ex) {
        // The message names only the type, since no value was given.
        super(buildMessage(className, null, false));
        if (ex != null) {
            initCause(ex);
            addToDetails(ex);
        }
    }

    private static String buildMessage(String className, Object value, boolean withValue) {
        StringBuffer buf = new StringBuffer("Cannot create an object of type ");
        buf.append(className);
        if (withValue) {
            if (value == null) {
                buf.append(" from a null value");
            } else {
                buf.append(" from value ").append(value).append(" of type ").append(value.getClass().getName());
            }
        }
        return buf.toString();
    }

    /**
     * Names the attribute the value was meant for.
     * @param objType the kind of the owner (a byte code, e.g. 121 for an entity, 111 for a view object).
     * @param objName the full name of the owner's definition.
     * @param attrName the attribute's name.
     * @param value the value that was set.
     */
    public void setAttrInfo(int objType, String objName, String attrName, Object value) {
        // Calling this again replaces both names.
        mObjName = objName;
        mAttrName = attrName;
    }

    public String getMessage() {
        // The super message is built from the type and value only. The owner and attribute are
        // added in front of it each time this is called.
        String msg = super.getMessage();
        if (mAttrName == null) {
            return msg;
        }
        // For example "Dept.Loc: Cannot create ...". With no owner name, only the attribute name
        // is put in front.
        String where = (mObjName != null) ? mObjName + "." + mAttrName : mAttrName;
        return where + ": " + msg;
    }
}

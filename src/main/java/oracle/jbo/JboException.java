package oracle.jbo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The framework's unchecked exception. It carries the class of the message bundle that holds its
 * message, an error code, the parameters of the message and its details: the nested exceptions (or
 * other objects) that led to it.
 * <p>
 * The message is "JBO-code: text", where the text is the bundle's entry for the code formatted with
 * the parameters; when the bundle has no entry for the code, the parameters are shown as a list. An
 * exception made from a plain message shows that message. The messages of the details follow, one
 * per line.
 */
public class JboException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /** Product code written before the error code in a message. */
    static final String PRODUCT_CODE = "JBO";

    private Class mResourceClass;
    private String mErrorCode;
    private Object[] mErrorParams;
    private Object[] mDetails;
    /**
     * Whether the exception still names entity objects and attributes that a view object should
     * translate into its own names; true unless set otherwise.
     */
    private boolean mNeedsEntityToVOMapping = true;

    public JboException(String message)
    {
        super(message);
    }

    /**
     * Wraps an exception: it becomes the cause and the only detail, and its message is shown.
     */
    public JboException(Throwable cause)
    {
        // The message is null, so getBaseMessage returns null and getMessage shows only the
        // cause's toString, since the cause is the only detail.
        super((String) null, cause);
        if (cause != null)
        {
            mDetails = new Object[] { cause };
        }
    }

    public JboException(Class resourceClass, String errorCode, Object[] params)
    {
        super((String) null);
        mResourceClass = resourceClass;
        mErrorCode = errorCode;
        mErrorParams = params;
    }

    public JboException(Class resourceClass, String errorCode, Object[] params, Object[] details)
    {
        this(resourceClass, errorCode, params);
        setDetails(details);
    }

    public String getErrorCode()
    {
        return mErrorCode;
    }

    /** Replaces the parameters of the message, for subclasses whose parameters change. */
    protected void setErrorParameters(Object[] params)
    {
        mErrorParams = params;
    }

    public void setDetails(Object[] details)
    {
        mDetails = details;
        // Only the first Throwable detail becomes the cause, and only while there is no cause yet;
        // a later setDetails never replaces a cause once it is set.
        if (getCause() == null && details != null)
        {
            for (int i = 0; i < details.length; i++)
            {
                // Skipping the exception itself keeps initCause from being handed this, which
                // Throwable rejects.
                if (details[i] instanceof Throwable && details[i] != this)
                {
                    try
                    {
                        initCause((Throwable) details[i]);
                    }
                    catch (IllegalStateException ise)
                    {
                        // made with an explicit null cause, which cannot be replaced
                    }
                    break;
                }
            }
        }
    }

    /** Adds a detail; a null detail or one that is there already is not added again. */
    public void addToDetails(Object detail)
    {
        if (detail == null || detail == this)
        {
            return;
        }
        int len = (mDetails == null) ? 0 : mDetails.length;
        for (int i = 0; i < len; i++)
        {
            // Duplicates are found by identity, so a detail that is equal but a different object
            // is still added.
            if (mDetails[i] == detail)
            {
                return;
            }
        }
        // A new array is built, so an array passed earlier to setDetails stays unchanged.
        Object[] details = new Object[len + 1];
        if (len > 0)
        {
            System.arraycopy(mDetails, 0, details, 0, len);
        }
        details[len] = detail;
        // Going through setDetails lets the added exception become the cause when there is none
        // yet.
        setDetails(details);
    }

    /** The details that are exceptions, in their order; an empty array when there are none. */
    public Throwable[] getExceptions()
    {
        ArrayList al = new ArrayList();
        if (mDetails != null)
        {
            for (int i = 0; i < mDetails.length; i++)
            {
                if (mDetails[i] instanceof Throwable)
                {
                    al.add(mDetails[i]);
                }
            }
        }
        return (Throwable[]) al.toArray(new Throwable[al.size()]);
    }

    /** Replaces the details by the given exceptions. */
    public void setExceptions(Throwable[] exceptions)
    {
        setDetails(exceptions);
    }

    public void addToExceptions(Throwable exception)
    {
        addToDetails(exception);
    }

    public void setNeedsEntityToVOMapping(boolean needs)
    {
        mNeedsEntityToVOMapping = needs;
    }

    /**
     * Translates the entity object names, attribute names and keys that this exception and its
     * details name into those of the given view objects, through the application module's
     * transformExceptionParams, so that a client of the view objects sees its own names. An exception
     * that needs no mapping (or is mapped already) is left as it is; its details are still mapped.
     */
    public void doEntityToVOMapping(ApplicationModule am, ViewObject[] vos)
    {
        // With a null application module or view object array nothing is mapped, and the flag
        // stays set for a later call.
        if (am == null || vos == null)
        {
            return;
        }
        if (mNeedsEntityToVOMapping)
        {
            mapEntityToVO(am, vos);
            // The flag is cleared after mapping, so repeated calls never map this exception's
            // names twice.
            mNeedsEntityToVOMapping = false;
        }
        if (mDetails != null)
        {
            // Details are visited on every call; each nested exception's own flag keeps it from
            // being mapped twice.
            for (int i = 0; i < mDetails.length; i++)
            {
                if (mDetails[i] instanceof JboException)
                {
                    ((JboException) mDetails[i]).doEntityToVOMapping(am, vos);
                }
            }
        }
    }

    /**
     * Maps the names of this exception alone (see doEntityToVOMapping); exceptions that name no entity
     * have nothing to map.
     */
    void mapEntityToVO(ApplicationModule am, ViewObject[] vos)
    {
    }

    /** The message of this exception alone, without the messages of its details. */
    String getBaseMessage()
    {
        if (mErrorCode == null)
        {
            // Without an error code the plain message is used; it is null for an exception that
            // wraps a cause.
            return super.getMessage();
        }
        StringBuffer buf = new StringBuffer();
        buf.append(PRODUCT_CODE).append('-').append(mErrorCode);
        String text = getBundleText();
        if (text != null)
        {
            // MessageFormat is applied only when there are parameters, so quotes and braces in a
            // text without parameters show as written. For example, the text "Name {0}" with the
            // parameters ["X"] under code "27" gives "JBO-27: Name X".
            buf.append(": ").append((mErrorParams == null || mErrorParams.length == 0)
                                   ? text : MessageFormat.format(text, mErrorParams));
        }
        else if (mErrorParams != null && mErrorParams.length > 0)
        {
            // Without bundle text the parameters are listed instead, for example "JBO-27: [X, 5]".
            buf.append(": ").append(Arrays.asList(mErrorParams));
        }
        return buf.toString();
    }

    private String getBundleText()
    {
        if (mResourceClass == null)
        {
            return null;
        }
        try
        {
            // A missing bundle and a missing key both raise MissingResourceException, and either
            // way there is no text.
            return ResourceBundle.getBundle(mResourceClass.getName()).getString(mErrorCode);
        }
        catch (MissingResourceException mre)
        {
            return null;
        }
        catch (ClassCastException cce)
        {
            // the class is not a resource bundle, or its entry is not a text
            return null;
        }
    }

    /** The message of this exception followed by the messages of its details, one per line. */
    public String getMessage()
    {
        String msg = getBaseMessage();
        if (mDetails == null || mDetails.length == 0)
        {
            return msg;
        }
        StringBuffer buf = new StringBuffer();
        if (msg != null)
        {
            buf.append(msg);
        }
        for (int i = 0; i < mDetails.length; i++)
        {
            Object detail = mDetails[i];
            // Null details add nothing to the message.
            if (detail == null)
            {
                continue;
            }
            String detailMsg;
            if (detail instanceof JboException)
            {
                // A nested JboException brings its own details too, so the whole tree of messages
                // is shown.
                detailMsg = ((JboException) detail).getMessage();
            }
            else if (detail instanceof Throwable)
            {
                detailMsg = detail.toString();
            }
            else
            {
                detailMsg = String.valueOf(detail);
            }
            // The newline goes only between parts, so a null base message does not start the text
            // with an empty line.
            if (buf.length() > 0)
            {
                buf.append('\n');
            }
            buf.append(detailMsg);
        }
        return buf.toString();
    }
}

package oracle.jbo;

import java.util.ArrayList;

/**
 * Raised when a row could not be read from XML; the failures met for its attributes are its details.
 * Its parameters are the row's key and the XML tag of the row.
 */
public class RowReadXMLException extends ReadXMLException
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept so that setRowKey can rebuild the parameters without being given the tag again.
     */
    private String mTagName;

    public RowReadXMLException(Key key, String tagName, ArrayList exceptions)
    {
        super(CSMessageBundle.EXC_ROW_READ_XML, new Object[] { key, tagName }, exceptions);
        mTagName = tagName;
    }

    /** Replaces the key of the row that the message names. */
    public void setRowKey(Key key)
    {
        // The whole parameter array is replaced, in the constructor's order: key first, tag
        // second.
        setErrorParameters(new Object[] { key, mTagName });
    }
}

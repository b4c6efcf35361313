package oracle.jbo;

import java.util.ArrayList;

/**
 * Raised when reading rows from an XML element failed; the exceptions met while reading are its
 * details. Its parameter is the tag of the element.
 */
public class ReadXMLException extends JboException
{
    private static final long serialVersionUID = 1L;

    public ReadXMLException(String tagName, ArrayList exceptions)
    {
        this(CSMessageBundle.EXC_READ_XML, new Object[] { tagName }, exceptions);
    }

    protected ReadXMLException(String errorCode, Object[] params, ArrayList exceptions)
    {
        // The collected exceptions become the details in list order. exceptions must not be null,
        // or toArray throws NullPointerException.
        super(CSMessageBundle.class, errorCode, params, exceptions.toArray());
    }
}

package oracle.jbo;

/**
 * Raised when the value of an attribute could not be read from XML; the failure is its detail.
 * Its parameters are the attribute's name, its index and its XML tag.
 */
public class AttributeReadXMLException extends JboException
{
    private static final long serialVersionUID = 1L;

    public AttributeReadXMLException(String attrName, int index, String tagName, Exception ex)
    {
        // The index is boxed as a parameter; the cause goes in as the only detail.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ATTRIBUTE_READ_XML,
              new Object[] { attrName, Integer.valueOf(index), tagName }, new Object[] { ex });
    }
}

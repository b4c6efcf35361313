package oracle.jbo;

/**
 * Raised when sort criteria name an attribute that cannot be sorted on (one that is not a plain
 * attribute).
 * Its parameter is the attrName.
 */
public class InvalidSortCriteriaAttrException extends JboException
{
    private static final long serialVersionUID = 1L;

    public InvalidSortCriteriaAttrException(String attrName)
    {
        // The attribute name is the only parameter: placeholder {0} of the bundle text.
        super(CSMessageBundle.class, CSMessageBundle.EXC_INVALID_SORT_CRITERIA_ATTR,
              new Object[] { attrName });
    }
}

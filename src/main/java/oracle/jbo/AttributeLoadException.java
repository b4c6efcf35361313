package oracle.jbo;

/**
 * Raised when the value of a column could not be loaded into an attribute; the failure is its
 * detail. Its parameters are the column index, the Java type and whether a type factory was used.
 */
public class AttributeLoadException extends JboException
{
    private static final long serialVersionUID = 1L;

    public AttributeLoadException(int index, Class javaType, boolean usesTypeFactory, Exception ex)
    {
        // A null Java type gives a null second parameter instead of failing on getName.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ATTRIBUTE_LOAD,
              new Object[] { Integer.valueOf(index), (javaType == null) ? null : javaType.getName(),
                             Boolean.valueOf(usesTypeFactory) },
              new Object[] { ex });
    }
}

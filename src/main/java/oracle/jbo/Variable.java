package oracle.jbo;

/**
 * A named variable, such as a bind variable of a query.
 */
public interface Variable
{
    String getName();

    /** The kind of the variable, e.g. "where" or "viewcriteria". */
    String getVariableKind();

    void setVariableKind(String kind);

    /** The manager that declares the variable. */
    VariableManager getVariableManager();

    /**
     * Stands in for a value that was never set when getVariableValueRaw is asked to use the
     * default.
     */
    Object getDefaultValue();

    void setDefaultValue(Object value);

    /** Data that the kind of the variable keeps with it (for "where" variables, the bind positions). */
    Object getExtendedData();

    void setExtendedData(Object data);

    /**
     * The type that convertToJava converts values to.
     */
    Class getJavaType();

    void setJavaType(Class javaType);

    /** The expression that computes the value of the variable. */
    String getTransientExpression();

    void setTransientExpression(String expression);

    /** Converts a value to the Java type of the variable. */
    Object convertToJava(Object value);
}

package oracle.jbo.server;

import oracle.jbo.ValidationException;

/**
 * Helpers of the validation beans: raising the failure of a validation method.
 */
public class ValidationBeanLoader
{
  /**
   * Only static helpers, so no instances.
   */
  private ValidationBeanLoader()
  {
  }

  /**
   * Throws a ValidationException with the given code for a validation that failed with ex. Its
   * parameters are the name of the row's definition (or of source when it is not a row), the
   * attribute name (null for a row level validation), the value validated and the validation
   * method; ex is its detail.
   *
   * @param source the object whose validation failed (an entity row, a validator).
   * @param attrName the attribute validated, or null.
   * @param value the value (or row) validated.
   * @param methodName the validation method, e.g. "validate()".
   */
  public static void raiseException(Class resourceClass, String errorCode, Object source, String attrName,
                                    Object value, String methodName, Exception ex)
  {
    String sourceName;
    // Rows give their definition's name, other sources their toString, and a null source gives
    // null.
    if (source instanceof EntityImpl)
    {
      sourceName = ((EntityImpl)source).getEntityDef().getFullName();
    }
    else if (source instanceof ViewRowImpl)
    {
      sourceName = ((ViewRowImpl)source).getViewObject().getName();
    }
    else
    {
      sourceName = (source != null) ? source.toString() : null;
    }
    // A row is shown in the message by its key, not by the whole row.
    Object shown = (value instanceof oracle.jbo.Row) ? ((oracle.jbo.Row)value).getKey() : value;
    ValidationException vex = new ValidationException(resourceClass, errorCode,
                                                      new Object[] { sourceName, attrName, shown, methodName });
    // A null ex just leaves the exception without a detail.
    if (ex != null)
    {
      vex.addToDetails(ex);
    }
    // Always throws, so a call never returns normally.
    throw vex;
  }
}

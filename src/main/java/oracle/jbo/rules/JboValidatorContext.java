package oracle.jbo.rules;

/**
 * What a validator is given to validate: the object validated (an entity row) and, for an
 * attribute level validation, the attribute with its old value and the new value being set.
 */
public interface JboValidatorContext
{
    /**
     * @return the object validated.
     */
    Object getSource();

    /**
     * @return the name of the attribute validated, or null for a row level validation.
     */
    String getAttributeName();

    /**
     * @return the attribute's value before the change (null for a row level validation).
     */
    Object getOldValue();

    /**
     * @return the value being set; for a row level validation, the row.
     */
    Object getNewValue();
}

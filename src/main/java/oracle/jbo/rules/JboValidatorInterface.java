package oracle.jbo.rules;

/**
 * A validation rule of an attribute or of an entity.
 */
public interface JboValidatorInterface
{
    /**
     * Validates what the context holds.
     * @throws oracle.jbo.JboException (a ValidationException) when the validation fails.
     */
    void validate(JboValidatorContext ctx);
}

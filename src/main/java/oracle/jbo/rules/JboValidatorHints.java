package oracle.jbo.rules;

/**
 * A validator that has a name, by which a personalization replaces it.
 */
public interface JboValidatorHints extends JboValidatorInterface
{
    /**
     * A personalization is matched to the validator it replaces by this name.
     */
    String getName();

    void setName(String name);

    /**
     * Marks the validator as the personalization of the validator of the same name.
     */
    void setForPersonalization(boolean forPersonalization);

    /**
     * Applies this personalized validator to the validator it personalizes.
     * @return the validator to use in place of the original.
     */
    JboValidatorHints applyValidatorPersonalization(JboValidatorHints original);
}

package oracle.jbo.rules;

/**
 * The transaction, as the queue of the transaction level validations.
 */
public interface JboTransValidationManager
{
    /**
     * @return the manager that queues validations now (while the transaction validates), or null.
     */
    JboTransValidationManager getTransValidationManager();

    /**
     * Queues a validation of the validator for the end of the transaction validation.
     */
    void putTransValEntry(JboTransValidatorInterface validator, JboValidatorContext valCtx);
}

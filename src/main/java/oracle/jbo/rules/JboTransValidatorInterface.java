package oracle.jbo.rules;

import java.util.ArrayList;

/**
 * A validator that validates once per transaction validation: each validation queues its context
 * with the transaction ({@link JboTransValidationManager}), and when the transaction validates,
 * the validator is given all of them.
 */
public interface JboTransValidatorInterface extends JboValidatorInterface
{
    /**
     * @param ctxs the JboValidatorContexts queued in this transaction validation.
     */
    void validateMany(ArrayList ctxs);
}

package oracle.jbo;

/**
 * An object that holds named variables (bind variables of queries among them).
 */
public interface VariableManagerOwner
{
    /** The variable manager, or null when none was made yet. */
    VariableValueManager getVariableManager();

    /** The variable manager, made on first use. */
    VariableValueManager ensureVariableManager();
}

package oracle.jbo;

/**
 * Holds the variables that one owner declares.
 */
public interface VariableManager
{
    /** The owner whose variables this manager holds. */
    VariableManagerOwnerBase getVarMgrOwnerBase();

    /** Removes the variable of the given name and returns it. */
    Variable removeVariable(String name);
}

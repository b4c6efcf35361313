package oracle.jbo;

/**
 * Holds variables and their values. A manager can look names up in the managers of its parents as
 * well as in its own.
 */
public interface VariableValueManager extends VariableManager
{
    /** Makes a variable of the given name in this manager and returns it. */
    Variable addVariable(String name);

    /**
     * Adds a variable that is already made, unlike the name form, which makes one.
     */
    void addVariable(Variable var);

    /** Puts the given variable in place of this manager's variable of the same name. */
    void replaceVariable(Variable var);

    /** Removes every variable of this manager. */
    void clearVariables();

    /** The variable of the given name, or null when neither this manager nor a parent has one. */
    Variable lookupVariable(String name);

    /** As {@link #lookupVariable}, but a missing variable is an error. */
    Variable findVariable(String name);

    /** The variables that this manager and its parents hold. */
    Variable[] getVariables();

    /** The variables that this manager itself declares. */
    Variable[] getDeclaredVariables();

    /** The variables of the given kind, e.g. "where". */
    Variable[] getVariablesOfKind(String kind);

    Object getVariableValue(String name);

    Object getVariableValue(Variable var);

    /**
     * The value as it is stored.
     * @param useDefault whether the default value stands in for a value that was never set.
     */
    Object getVariableValueRaw(Variable var, boolean useDefault);

    Object[] getVariableValues(Variable[] vars);

    /**
     * useDefault works as it does in getVariableValueRaw, applied to each variable.
     */
    Object[] getVariableValuesRaw(Variable[] vars, boolean useDefault);

    void setVariableValue(String name, Object value);

    void setVariableValue(Variable var, Object value);

    /** The variables whose state is saved, as text that {@link #activatePassivatedVariables} reads. */
    String getPassivatableVariables();

    void activatePassivatedVariables(String passivated);
}

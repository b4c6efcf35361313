package oracle.jbo.common;

import oracle.jbo.RowSet;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;

/**
 * Helpers for row sets.
 */
public class RowSetHelper
{
    private RowSetHelper()
    {
    }

    /**
     * Gives the row set's variables the values that the given manager has for variables of the
     * same names (variables the row set does not know are ignored).
     *
     * @param executeIfNeeded execute the row set's query again when a value changed
     */
    public static void updateNamedWhereParamValues(RowSet rs, VariableValueManager params, boolean executeIfNeeded)
    {
        // A null manager leaves the row set's values untouched and never runs its query.
        if (params == null)
        {
            return;
        }
        VariableValueManager rsVars = rs.ensureVariableManager();
        Variable[] vars = params.getVariables();
        boolean changed = false;
        for (int i = 0; i < vars.length; i++)
        {
            Variable rsVar = rsVars.lookupVariable(vars[i].getName());
            if (rsVar == null)
            {
                continue;
            }
            Object newVal = params.getVariableValue(vars[i]);
            Object oldVal = rsVars.getVariableValue(rsVar);
            // Only a value that differs counts as a change, so passing the same values again never
            // runs the query.
            if (!JboEnvUtil.compareAttrVals(oldVal, newVal))
            {
                rsVars.setVariableValue(rsVar, newVal);
                changed = true;
            }
        }
        // The query runs at most once, after every value is set, not once per changed variable.
        if (changed && executeIfNeeded)
        {
            rs.executeQuery();
        }
    }
}

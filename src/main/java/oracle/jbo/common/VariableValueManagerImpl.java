package oracle.jbo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jbo.JboException;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwnerBase;
import oracle.jbo.VariableValueManager;

/**
 * Holds variables and their values for an owner (a definition, a view object, a row set,
 * an iterator, a row), cascading to parent managers: a variable or value that this manager
 * does not have is looked up in its parents, in order. A value set here shadows the
 * parents' values; a variable with no value anywhere has its default value.
 */
public class VariableValueManagerImpl implements VariableValueManager
{
    private final Object mOwner;
    private final VariableValueManager[] mParents;
    private final LinkedHashMap mVariables = new LinkedHashMap();
    private final HashMap mValues = new HashMap();

    /**
     * @param owner   the object whose variables these are
     * @param parents the managers to cascade to, or null
     */
    public VariableValueManagerImpl(Object owner, VariableValueManager[] parents)
    {
        mOwner = owner;
        // Null parents becomes an empty array so the cascading loops need no null check. Null
        // entries inside the array are skipped.
        mParents = (parents == null) ? new VariableValueManager[0] : parents;
    }

    public VariableManagerOwnerBase getVarMgrOwnerBase()
    {
        return (mOwner instanceof VariableManagerOwnerBase) ? (VariableManagerOwnerBase)mOwner : null;
    }

    public synchronized Variable addVariable(String name)
    {
        VariableImpl var = new VariableImpl(name, this);
        // A variable of the same name is replaced but keeps its place in the declaration order. A
        // value already set under that name stays.
        mVariables.put(name, var);
        return var;
    }

    public synchronized void addVariable(Variable var)
    {
        // Only a VariableImpl with no manager is claimed. A variable that already has a manager
        // keeps it.
        if (var instanceof VariableImpl && var.getVariableManager() == null)
        {
            ((VariableImpl)var).setVariableManager(this);
        }
        mVariables.put(var.getName(), var);
    }

    public synchronized void replaceVariable(Variable var)
    {
        addVariable(var);
    }

    public synchronized Variable removeVariable(String name)
    {
        // The value goes with the variable, so a variable added again under that name does not
        // pick up the old value.
        mValues.remove(name);
        return (Variable)mVariables.remove(name);
    }

    public synchronized void clearVariables()
    {
        mVariables.clear();
        mValues.clear();
    }

    /**
     * @return the variable of this manager or of a parent, or null
     */
    public Variable lookupVariable(String name)
    {
        // The lock covers only this manager's map. It is released before the parents are asked, so
        // no two managers' locks are held at once.
        synchronized (this)
        {
            Variable var = (Variable)mVariables.get(name);
            if (var != null)
            {
                return var;
            }
        }
        // Parents are searched in array order, and the first one that knows the name wins.
        for (int i = 0; i < mParents.length; i++)
        {
            if (mParents[i] != null)
            {
                Variable var = mParents[i].lookupVariable(name);
                if (var != null)
                {
                    return var;
                }
            }
        }
        return null;
    }

    /**
     * @throws JboException when neither this manager nor a parent has the variable
     */
    public Variable findVariable(String name)
    {
        Variable var = lookupVariable(name);
        if (var == null)
        {
            throw new JboException("Variable not found: " + name);
        }
        return var;
    }

    /**
     * @return this manager's variables, then those of the parents that it does not shadow
     */
    public Variable[] getVariables()
    {
        LinkedHashMap all;
        synchronized (this)
        {
            // Copied under the lock, so parents are merged without holding it. Own variables come
            // first in the result.
            all = new LinkedHashMap(mVariables);
        }
        for (int i = 0; i < mParents.length; i++)
        {
            if (mParents[i] != null)
            {
                Variable[] vars = mParents[i].getVariables();
                for (int j = 0; j < vars.length; j++)
                {
                    // A name declared here or by an earlier parent shadows the same name in later
                    // parents.
                    if (!all.containsKey(vars[j].getName()))
                    {
                        all.put(vars[j].getName(), vars[j]);
                    }
                }
            }
        }
        return (Variable[])all.values().toArray(new Variable[all.size()]);
    }

    public synchronized Variable[] getDeclaredVariables()
    {
        return (Variable[])mVariables.values().toArray(new Variable[mVariables.size()]);
    }

    public Variable[] getVariablesOfKind(String kind)
    {
        Variable[] vars = getVariables();
        ArrayList list = new ArrayList();
        for (int i = 0; i < vars.length; i++)
        {
            String k = vars[i].getVariableKind();
            // A null kind matches the variables that have no kind.
            if (k == null ? kind == null : k.equals(kind))
            {
                list.add(vars[i]);
            }
        }
        return (Variable[])list.toArray(new Variable[list.size()]);
    }

    public Object getVariableValue(String name)
    {
        return getVariableValue(findVariable(name));
    }

    public Object getVariableValue(Variable var)
    {
        // The raw value is converted to the variable's Java type. Null stays null.
        return var.convertToJava(getVariableValueRaw(var, true));
    }

    /**
     * @param useDefault give the variable's default value when no manager has a value
     * @return the value set in this manager, else in a parent, else the default (or null)
     */
    public Object getVariableValueRaw(Variable var, boolean useDefault)
    {
        String name = var.getName();
        synchronized (this)
        {
            // containsKey, not a null test: a null set here is returned, shadowing the parents'
            // values and the default.
            if (mValues.containsKey(name))
            {
                return mValues.get(name);
            }
        }
        for (int i = 0; i < mParents.length; i++)
        {
            if (mParents[i] != null)
            {
                // Parents are asked without their defaults, and a null from a parent does not stop
                // the search. Example: a variable with default 10 and a parent value of 5 gives 5.
                // If nothing is set anywhere, it gives 10.
                Object val = mParents[i].getVariableValueRaw(var, false);
                if (val != null)
                {
                    return val;
                }
            }
        }
        return useDefault ? var.getDefaultValue() : null;
    }

    public Object[] getVariableValues(Variable[] vars)
    {
        Object[] vals = new Object[vars.length];
        for (int i = 0; i < vars.length; i++)
        {
            vals[i] = getVariableValue(vars[i]);
        }
        return vals;
    }

    public Object[] getVariableValuesRaw(Variable[] vars, boolean useDefault)
    {
        Object[] vals = new Object[vars.length];
        for (int i = 0; i < vars.length; i++)
        {
            vals[i] = getVariableValueRaw(vars[i], useDefault);
        }
        return vals;
    }

    public void setVariableValue(String name, Object value)
    {
        setVariableValue(findVariable(name), value);
    }

    public void setVariableValue(Variable var, Object value)
    {
        // Every value set goes through populateVariableValue, so a subclass that overrides it sees
        // them all.
        populateVariableValue(var, value);
    }

    /**
     * Stores the value of a variable in this manager; subclasses hear of every value set here.
     */
    protected void populateVariableValue(Variable var, Object value)
    {
        synchronized (this)
        {
            // Stored already converted, so reads return values of the variable's Java type.
            mValues.put(var.getName(), var.convertToJava(value));
        }
    }

    /**
     * Sets the values of the variables, adding to this manager those that no manager has.
     */
    public void mergeVariableValues(Variable[] vars, Object[] values)
    {
        for (int i = 0; i < vars.length; i++)
        {
            // Looked up by name through the parents, so a variable a parent already has is reused
            // rather than added here.
            Variable var = lookupVariable(vars[i].getName());
            if (var == null)
            {
                addVariable(vars[i]);
                var = vars[i];
            }
            // Missing values become null. Example: 3 variables with 2 values sets the third to
            // null.
            setVariableValue(var, (values != null && i < values.length) ? values[i] : null);
        }
    }

    /**
     * @return the values set in this manager, as text that
     *         {@link #activatePassivatedVariables(String)} reads; null when there are none
     */
    public String getPassivatableVariables()
    {
        HashMap values;
        synchronized (this)
        {
            if (mValues.isEmpty())
            {
                return null;
            }
            // Copied under the lock; serialization runs outside it. Every value must be
            // serializable.
            values = new HashMap(mValues);
        }
        // The bytes are written as text that activatePassivatedVariables turns back into bytes.
        return RepConversion.bArray2String(SerializationUtils.getBytesFromObject(values, -1));
    }

    /**
     * Sets the values written by {@link #getPassivatableVariables()}; a variable that no
     * manager has is added to this one.
     */
    public void activatePassivatedVariables(String passivated)
    {
        // Null or empty text means nothing was passivated, matching the null that
        // getPassivatableVariables returns.
        if (passivated == null || passivated.length() == 0)
        {
            return;
        }
        Map values = (Map)SerializationUtils.getObjectFromBytes(RepConversion.convertHexStringToByte(passivated));
        for (Iterator it = values.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = (Map.Entry)it.next();
            String name = (String)e.getKey();
            Variable var = lookupVariable(name);
            if (var == null)
            {
                // A name no manager knows becomes a new variable with no Java type, so its value
                // is stored unconverted.
                var = addVariable(name);
            }
            setVariableValue(var, e.getValue());
        }
    }
}

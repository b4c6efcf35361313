package oracle.jbo.common;

import java.io.Serializable;
import java.util.HashMap;

import oracle.jbo.ExprEval;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.domain.TypeFactory;

/**
 * A variable (bind variable or parameter): its name, kind, Java type, default value and the
 * expression that gives its value for a row. Its properties (hints such as DISPLAYHINT) are
 * kept by name. A variable that a value it depends on changed is marked dirty.
 */
public class VariableImpl implements Variable, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mName;
    private String mKind;
    /**
     * Not serialized. After deserialization the manager is null until setVariableManager is
     * called.
     */
    private transient VariableManager mManager;
    private Object mDefaultValue;
    private Object mExtendedData;
    private Class mJavaType;
    private String mTransientExpression;
    /**
     * Not serialized. getExprEval builds it again from mTransientExpression when it is first
     * needed.
     */
    private transient ExprEval mExprEval;
    private boolean mDirty;
    private HashMap mProperties;

    public VariableImpl(String name, Class javaType)
    {
        mName = name;
        mJavaType = javaType;
    }

    /**
     * Makes a variable declared by a variable manager.
     */
    VariableImpl(String name, VariableManager manager)
    {
        mName = name;
        mManager = manager;
    }

    public String getName()
    {
        return mName;
    }

    public String getVariableKind()
    {
        return mKind;
    }

    public void setVariableKind(String kind)
    {
        mKind = kind;
    }

    public VariableManager getVariableManager()
    {
        return mManager;
    }

    void setVariableManager(VariableManager manager)
    {
        mManager = manager;
    }

    public Object getDefaultValue()
    {
        return mDefaultValue;
    }

    public void setDefaultValue(Object value)
    {
        mDefaultValue = value;
    }

    public Object getExtendedData()
    {
        return mExtendedData;
    }

    public void setExtendedData(Object data)
    {
        mExtendedData = data;
    }

    public Class getJavaType()
    {
        return mJavaType;
    }

    public void setJavaType(Class javaType)
    {
        mJavaType = javaType;
    }

    public String getTransientExpression()
    {
        return mTransientExpression;
    }

    public void setTransientExpression(String expression)
    {
        mTransientExpression = expression;
        // Drops the cached evaluator so the next getExprEval parses the new expression.
        mExprEval = null;
    }

    /**
     * @return the evaluator of the transient expression, or null when there is none
     */
    public ExprEval getExprEval()
    {
        if (mExprEval == null && mTransientExpression != null)
        {
            // Built on first use and then cached until the expression is set again.
            mExprEval = new ExprEval(mTransientExpression, -1);
        }
        return mExprEval;
    }

    /**
     * @return the value as an instance of the variable's Java type (null stays null)
     */
    public Object convertToJava(Object value)
    {
        // A value already of the type, or any value when no type is set, is returned as the same
        // object without conversion.
        if (value == null || mJavaType == null || mJavaType.isInstance(value))
        {
            return value;
        }
        return TypeFactory.getInstance(mJavaType, value);
    }

    public boolean isDirty()
    {
        return mDirty;
    }

    public void setDirty(boolean dirty)
    {
        mDirty = dirty;
    }

    public void setProperty(String name, String value)
    {
        if (mProperties == null)
        {
            // The map is made on the first property set, so variables without properties hold no
            // map. getProperty then returns null.
            mProperties = new HashMap();
        }
        mProperties.put(name, value);
    }

    public Object getProperty(String name)
    {
        return (mProperties == null) ? null : mProperties.get(name);
    }
}

package oracle.jbo.rules;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.jbo.JboException;
import oracle.jbo.common.JBOClass;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * Validates by calling a public method of the row class that returns boolean: for an attribute,
 * the method that takes the new value; for a row, the method without parameters. The method fails
 * the validation by returning false or by throwing its own exception.
 * <p>
 * In XML (MethodValidationBean) the attribute MethodName names the method.
 */
public class JboMethodValidator extends JboAbstractValidator
{
    private String mMethodName;
    /**
     * Looked up lazily and cached. Loading the XML clears it.
     */
    private Method mMethod;

    public JboMethodValidator()
    {
    }

    /**
     * Binds the validator to its method.
     * @param method the method; null to look up the method named by MethodName in the class (one
     *        parameter for an attribute level validator, none for a row level one).
     */
    public void setObjectMethod(Class objClass, Method method)
    {
        // A method given explicitly is used as is, whatever its parameters.
        if (method != null)
        {
            mMethod = method;
            return;
        }
        mMethod = null;
        if (objClass == null || mMethodName == null)
        {
            return;
        }
        // An attribute level validator wants the method that takes the new value; a row level one
        // wants the method with no parameters.
        int wanted = (getValidatingAttributeName() != null) ? 1 : 0;
        Method[] methods = objClass.getMethods();
        // The first pass takes only the wanted parameter count. The second accepts any non-static
        // method of that name with zero or one parameter. Within a pass the first match in
        // getMethods order wins.
        for (int pass = 0; pass < 2 && mMethod == null; pass++)
        {
            for (int i = 0; i < methods.length; i++)
            {
                Method m = methods[i];
                if (m.getName().equals(mMethodName) && !Modifier.isStatic(m.getModifiers())
                    && m.getParameterTypes().length <= 1
                    && (pass == 1 || m.getParameterTypes().length == wanted))
                {
                    mMethod = m;
                    break;
                }
            }
        }
    }

    /**
     * Without the row there is no method to call, so a lone value passes.
     */
    public boolean validateValue(Object value)
    {
        return true;
    }

    public boolean validateValueWithContext(JboValidatorContext ctx, Object value)
    {
        Object source = ctx.getSource();
        // The method is looked up on the first source's class and stays bound to it for later
        // rows.
        if (mMethod == null && source != null)
        {
            setObjectMethod(source.getClass(), null);
        }
        if (mMethod == null)
        {
            throw new JboException("Validation method " + mMethodName + " not found in "
                                   + ((source != null) ? source.getClass().getName() : null));
        }
        Object[] args;
        Class[] params = mMethod.getParameterTypes();
        if (params.length == 1)
        {
            // The value is converted to the parameter's type unless it is null or already of that
            // type.
            Class type = JBOClass.getObjectClass(params[0]);
            args = new Object[] { (value == null || type.isInstance(value)) ? value : TypeFactory.getInstance(type, value) };
        }
        else
        {
            args = new Object[0];
        }
        try
        {
            Object ret = mMethod.invoke(source, args);
            // Only a Boolean false fails. A method returning anything else, including null from a
            // void method, passes.
            return !(ret instanceof Boolean) || ((Boolean)ret).booleanValue();
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getTargetException();
            // Runtime exceptions from the method, such as its own validation exception, are
            // rethrown unchanged so their message reaches the caller. Checked ones are wrapped.
            if (t instanceof RuntimeException)
            {
                throw (RuntimeException)t;
            }
            throw new JboException(t);
        }
        catch (IllegalAccessException e)
        {
            throw new JboException(e);
        }
    }

    public String toString()
    {
        return "Method(" + mMethodName + ")";
    }

    public void loadXMLContents(DefElement elem)
    {
        super.loadXMLContents(elem);
        mMethodName = elem.readString("MethodName");
        mMethod = null;
    }

    public String getDefXMLElementTag()
    {
        return "MethodValidationBean";
    }

    public void writeContents(DefWriter jos)
    {
        super.writeContents(jos);
        if (mMethodName != null)
        {
            jos.writeString("MethodName", mMethodName);
        }
    }
}

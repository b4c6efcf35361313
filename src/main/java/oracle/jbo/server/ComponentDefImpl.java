package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableManagerOwnerBase;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.common.VariableValueManagerImpl;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * The definition of a component made from a class: the component class (ComponentClass in XML;
 * the base component class when none is named), the interface it offers its clients
 * (ComponentInterface) and the client proxy class (ClientProxyName), its message bundle
 * (MsgBundleClass) and the variables it declares (&lt;Variable&gt; elements).
 */
public class ComponentDefImpl extends DefObject implements VariableManagerOwnerBase, VariableManagerOwner
{
  // The binding style of the generated SQL, the view accessors and the list bindings of an entity or view definition.
  protected int mBindingStyle = 1;
  protected ArrayList mViewAccessors;
  protected ArrayList mListBindingDefs;

    private Class mComponentClass;
    private String mComponentClassName;
    private String mComponentInterfaceName;
    private String mClientProxyName;
    private String mMsgBundleClassName;
    private Class mMsgBundleClass;
    private ResourceBundleDef mResourceBundleDef;
    private VariableValueManager mVariableManager;

    public ComponentDefImpl()
    {
        this(1);
    }

    public ComponentDefImpl(int defScope)
    {
        super(defScope);
    }

    /**
     * Finds (loading it when needed) the component definition of that full name.
     */
    public static ComponentDefImpl findDefObject(String name)
    {
        // The result is cast, so an object found under that name that is not a ComponentDefImpl
        // fails with ClassCastException.
        return (ComponentDefImpl) MetaObjectManager.findMetaObject(name, 171, ComponentDefImpl.class, true);
    }

    /**
     * The class a component of this definition must extend.
     */
    public Class getBaseComponentClass()
    {
        return ComponentObjectImpl.class;
    }

    /**
     * The class components of this definition are made of: the one set or named, else that of the
     * definition this one extends, else the base component class.
     */
    public Class getComponentClass()
    {
        if (mComponentClass == null)
        {
            if (mComponentClassName != null)
            {
                // The named class is looked up against the base component class, which it must
                // extend. Only a class loaded from a name is cached.
                mComponentClass = JBOClass.findCustomClass(mComponentClassName, getBaseComponentClass());
            }
            else if (getBaseDefObject() instanceof ComponentDefImpl && getBaseDefObject() != this)
            {
                return ((ComponentDefImpl) getBaseDefObject()).getComponentClass();
            }
            else
            {
                return getBaseComponentClass();
            }
        }
        return mComponentClass;
    }

    public void setComponentClass(Class componentClass)
    {
        mComponentClass = componentClass;
        // The name is kept in step with the class so that writeContents writes it and a later load
        // finds the same class.
        mComponentClassName = (componentClass != null) ? componentClass.getName() : null;
    }

    public String getComponentClassName()
    {
        return mComponentClassName;
    }

    /**
     * Names the component class, loaded when first needed.
     */
    public void setComponentClassName(String className)
    {
        mComponentClassName = className;
        // Dropping the cached class makes the next getComponentClass load the class of the new
        // name.
        mComponentClass = null;
    }

    public String getComponentInterfaceName()
    {
        return mComponentInterfaceName;
    }

    public void setComponentInterfaceName(String interfaceName)
    {
        mComponentInterfaceName = interfaceName;
    }

    public String getClientProxyName()
    {
        return mClientProxyName;
    }

    public void setClientProxyName(String proxyName)
    {
        mClientProxyName = proxyName;
    }

    /**
     * The client interface of this definition, else of the one it extends.
     */
    public String getEffectiveComponentInterfaceName()
    {
        if (mComponentInterfaceName != null)
            return mComponentInterfaceName;
        if (getBaseDefObject() instanceof ComponentDefImpl && getBaseDefObject() != this)
            return ((ComponentDefImpl) getBaseDefObject()).getEffectiveComponentInterfaceName();
        return null;
    }

    /**
     * The client proxy class of this definition, else of the one it extends.
     */
    public String getEffectiveClientProxyClassName()
    {
        if (mClientProxyName != null)
            return mClientProxyName;
        if (getBaseDefObject() instanceof ComponentDefImpl && getBaseDefObject() != this)
            return ((ComponentDefImpl) getBaseDefObject()).getEffectiveClientProxyClassName();
        return null;
    }

    //
    // Message bundle
    //

    public void setMessageBundleClassName(String className)
    {
        mMsgBundleClassName = className;
        // The cached class and bundle def both come from the name, so both are dropped with it.
        mMsgBundleClass = null;
        mResourceBundleDef = null;
    }

    /**
     * The message bundle class named by MsgBundleClass, else that of the definition extended.
     */
    public Class getMessageBundleClass()
    {
        if (mMsgBundleClass == null && mMsgBundleClassName != null)
            mMsgBundleClass = JBOClass.findCustomClass(mMsgBundleClassName, null);
        // When no class is named or found, any DefObject base serves, not only a ComponentDefImpl.
        // The base's class is not cached here.
        if (mMsgBundleClass == null && getBaseDefObject() instanceof DefObject && getBaseDefObject() != this)
            return ((DefObject) getBaseDefObject()).getMessageBundleClass();
        return mMsgBundleClass;
    }

    /**
     * The message bundle, as the resource bundle of this definition's translated properties: the
     * bundle of that name for the locale asked for.
     */
    public ResourceBundleDef getResourceBundleDef()
    {
        if (mResourceBundleDef == null)
        {
            final Class bundleClass = getMessageBundleClass();
            // A class that is not a ResourceBundle gives no bundle def, and nothing is cached, so
            // the check is repeated on every call.
            if (bundleClass == null || !ResourceBundle.class.isAssignableFrom(bundleClass))
                return null;
            mResourceBundleDef = new ResourceBundleDef()
            {
                public ResourceBundle getResourceBundle(Locale locale)
                {
                    // A class from the bootstrap loader has a null loader. getBundle without a
                    // loader is used for that case.
                    ClassLoader loader = bundleClass.getClassLoader();
                    return (loader != null)
                           ? ResourceBundle.getBundle(bundleClass.getName(), locale, loader)
                           : ResourceBundle.getBundle(bundleClass.getName(), locale);
                }
            };
        }
        return mResourceBundleDef;
    }

    //
    // Variables
    //

    /**
     * True when this definition declares variables.
     */
    public boolean hasVariables()
    {
        // A manager made by ensureVariableManager with no variables added still counts as having
        // no variables.
        return mVariableManager != null && mVariableManager.getDeclaredVariables().length > 0;
    }

    public VariableValueManager getVariableManager()
    {
        return mVariableManager;
    }

    /**
     * The variables this definition declares, with their default values; made on first use.
     */
    public VariableValueManager ensureVariableManager()
    {
        if (mVariableManager == null)
            mVariableManager = new VariableValueManagerImpl(this, null);
        return mVariableManager;
    }

    /**
     * Reads the &lt;Variable&gt; elements: Name, Type (the Java class, String when absent), Kind,
     * DefaultValue and a TransientExpression child.
     */
    public void loadVariables(DefElement xmlElement)
    {
        ArrayList vars = xmlElement.getChildrenList("Variable");
        // Without Variable elements the manager is never made, so hasVariables stays false and
        // getVariableManager stays null.
        if (vars == null || vars.size() == 0)
            return;
        VariableValueManager varMgr = ensureVariableManager();
        for (int j = 0; j < vars.size(); j++)
        {
            DefElement elem = (DefElement) vars.get(j);
            String typeName = elem.readString("Type");
            // A missing Type gives String.
            Class javaType = (typeName != null) ? JBOClass.findDataClass(typeName) : String.class;
            VariableImpl var = new VariableImpl(elem.readString("Name"), javaType);
            String kind = elem.readString("Kind");
            if (kind != null)
                var.setVariableKind(kind);
            String dflt = elem.readString("DefaultValue");
            if (dflt != null)
                var.setDefaultValue(dflt);
            String expr = elem.readUserObjectTrim("TransientExpression");
            if (expr != null)
                var.setTransientExpression(expr);
            // Variables are added in the order of their elements.
            varMgr.addVariable(var);
        }
    }

    //
    // XML
    //

    /**
     * Reads the settings common to component definitions: ComponentClass, ComponentInterface,
     * ClientProxyName, MsgBundleClass.
     */
    static void loadFromXML(DefElement xmlElement, ComponentDefImpl def)
    {
        String strVal = xmlElement.readString("ComponentClass");
        // Empty strings count as absent, so they neither name a setting nor clear one set earlier.
        // Setting MsgBundleClass also drops the cached bundle class and def.
        if (strVal != null && strVal.length() > 0)
            def.setComponentClassName(strVal);
        strVal = xmlElement.readString("ComponentInterface");
        if (strVal != null && strVal.length() > 0)
            def.setComponentInterfaceName(strVal);
        strVal = xmlElement.readString("ClientProxyName");
        if (strVal != null && strVal.length() > 0)
            def.setClientProxyName(strVal);
        strVal = xmlElement.readString("MsgBundleClass");
        if (strVal != null && strVal.length() > 0)
            def.setMessageBundleClassName(strVal);
    }

    /**
     * Reads a &lt;Component&gt; definition: its name, component settings, properties, variables.
     */
    public void loadXMLContents(DefElement xmlElement)
    {
        String name = xmlElement.readString("Name");
        // A missing Name keeps the current name.
        if (name != null)
            setName(name);
        loadFromXML(xmlElement, this);
        loadProperties(xmlElement);
        loadVariables(xmlElement);
    }

    public String getDefXMLElementTag()
    {
        return "Component";
    }

    public void writeContents(DefWriter writer)
    {
        // The base's contents are written first. Only settings that are not null follow, so an
        // unset class or interface reads back as unset.
        super.writeContents(writer);
        if (mComponentClassName != null)
            writer.writeString("ComponentClass", mComponentClassName);
        if (mComponentInterfaceName != null)
            writer.writeString("ComponentInterface", mComponentInterfaceName);
        if (mClientProxyName != null)
            writer.writeString("ClientProxyName", mClientProxyName);
        if (mMsgBundleClassName != null)
            writer.writeString("MsgBundleClass", mMsgBundleClassName);
    }


  public int getBindingStyle()
  {
    return mBindingStyle;
  }

  /**
   * Appends "Bind_&lt;attribute name&gt;", the name of the bind variable of attr.
   */
  public StringBuffer appendBindingNameForAttr(StringBuffer buf, AttributeDefImpl attr)
  {
    // With a null buffer, a new one of 20 chars is made. Callers must use the returned buffer, not
    // the one passed in.
    if (buf == null)
    {
      buf = new StringBuffer(20);
    }
    // For example, an attribute named Deptno appends "Bind_Deptno".
    return buf.append(JboNameUtil.getDefaultBindingName(attr.getName()));
  }

  /**
   * Appends "<column> = " and a placeholder, and returns the count including this one. Style 1
   * gives a positional ":n", so a count of 2 appends ":3" and returns 3. Style 2 gives
   * ":Bind_<attribute>", using bindAttr's name when it is given, else attr's. Any other style
   * gives "?". The count rises for every style, so callers must pass the returned value to the
   * next call.
   */
  public int appendBindingSpec(StringBuffer where, int bindingStyle, int placeholderCount,
                               AttributeDefImpl attr, AttributeDefImpl bindAttr)
  {
    where.append(attr.getColumnNameForQuery()).append(" = ");
    placeholderCount++;
    switch (bindingStyle)
    {
      case 1:
        where.append(':').append(placeholderCount);
        break;
      case 2:
        where.append(':');
        appendBindingNameForAttr(where, bindAttr != null ? bindAttr : attr);
        break;
      default:
        where.append('?');
        break;
    }
    return placeholderCount;
  }

  //
  // View accessors, list bindings, data source
  //

  public ArrayList getViewAccessors()
  {
    return mViewAccessors;
  }

  public ViewAccessorDef findViewAccessorByName(String name)
  {
    for (int i = 0; mViewAccessors != null && i < mViewAccessors.size(); i++)
    {
      ViewAccessorDef va = (ViewAccessorDef)mViewAccessors.get(i);
      // The first accessor with exactly that name is returned. A null list finds nothing.
      if (va.getName().equals(name))
      {
        return va;
      }
    }
    return null;
  }

  public ArrayList getListBindingDefs()
  {
    return mListBindingDefs;
  }

  protected void loadListBindings(DefElement xmlElement)
  {
    // Only these settings are read into the binding def. Absent ones are left out of the map
    // rather than put as null.
    String[] keys = { "Name", "ListVOName", "ListRSIName", "AttrNames", "ListAttrNames",
                      "DerivedAttrNames", "ListDisplayAttrNames" };
    ArrayList elems = xmlElement.getChildrenList("ListBinding");
    for (int i = 0; i < elems.size(); i++)
    {
      DefElement elem = (DefElement)elems.get(i);
      // Twice the number of keys gives room for all seven entries. A capacity of 14 is rounded up
      // to 16, with a threshold of 12, so there is no rehash.
      HashMap settings = new HashMap(keys.length * 2);
      for (int k = 0; k < keys.length; k++)
      {
        String val = elem.readString(keys[k]);
        if (val != null)
        {
          settings.put(keys[k], val);
        }
      }
      ListBindingDef lbDef = new ListBindingDef();
      lbDef.init(settings);
      if (mListBindingDefs == null)
      {
        // The list is made on the first binding, so a definition without ListBinding keeps a null
        // list. A later call appends to the same list.
        mListBindingDefs = new ArrayList(elems.size());
      }
      mListBindingDefs.add(lbDef);
    }
  }
}

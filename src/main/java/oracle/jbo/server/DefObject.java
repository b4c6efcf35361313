package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.jbo.LocaleContext;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * The base of every definition: a name and full name, the container it belongs to, the scope it
 * was made in, the definition it extends, and its properties (name/value pairs read from the
 * definition's &lt;Properties&gt;&lt;Property Name=".." Value=".."/&gt;&lt;/Properties&gt;).
 * <p>
 * Scopes: 0 for a definition read from XML, 1 for one made at run time, 2 for a personalization.
 */
public abstract class DefObject extends DefinitionObject implements PersistableDefObject
{
    /** The properties of this definition, by name; null until the first one is set. */
    protected HashMap mProperties;

    private NamedObjectImpl mParent;
    private String mFullNameSet;
    private int mDefScope;
    private DefinitionObject mBaseDefObject;
    private boolean mObjectResolved;
    private boolean mIsDynamic;

    protected DefObject()
    {
        // Scope 1: a definition made through this constructor counts as made at run time.
        this(1);
    }

    protected DefObject(int defScope)
    {
        mDefScope = defScope;
        mObjectResolved = false;
        // Made at run time until the definition manager reads it from its file.
        mIsDynamic = true;
    }

    public int getDefScope()
    {
        return mDefScope;
    }

    public void setDefScope(int defScope)
    {
        mDefScope = defScope;
    }

    /**
     * The container of this definition: its package, the definition it is part of, or the
     * component it was made for.
     */
    public NamedObjectImpl getParent()
    {
        return mParent;
    }

    protected void setParent(NamedObjectImpl parent)
    {
        mParent = parent;
    }

    public void setFullName(String fullName)
    {
        // Once set, this name wins over the name derived from the container.
        mFullNameSet = fullName;
        super.setFullName(fullName);
    }

    /**
     * The full name set (by the definition manager), else the full name of the definition this
     * one is part of and this name joined by a dot, else the name.
     */
    public String getFullName()
    {
        // Example: in a container whose full name is "pkg.Dept", a definition named "Loc" is
        // "pkg.Dept.Loc". In a container that is not a definition, it is just "Loc".
        if (mFullNameSet != null)
            return mFullNameSet;
        if (mParent instanceof DefObject)
        {
            String parentName = ((DefObject) mParent).getFullName();
            if (parentName != null)
                return (getName() == null) ? parentName : parentName + "." + getName();
        }
        return getName();
    }

    /**
     * Sets the definition this one extends (read from its "Extends").
     */
    public void setBaseDefObject(DefinitionObject baseDefObject)
    {
        mBaseDefObject = baseDefObject;
    }

    public DefinitionObject getBaseDefObject()
    {
        return mBaseDefObject;
    }

    public boolean isObjectResolved()
    {
        return mObjectResolved;
    }

    public void setObjectResolved(boolean resolved)
    {
        mObjectResolved = resolved;
    }

    /**
     * Resolves the references of this definition to other definitions; marks it resolved.
     */
    protected void resolveReferences()
    {
        resolveDefObject();
        // The flag is set only after resolveDefObject returns, so a definition whose resolution
        // throws stays unresolved.
        mObjectResolved = true;
    }

    /**
     * Resolves what the definition refers to once it is complete. Nothing to resolve here.
     */
    public void resolveDefObject()
    {
    }

    /**
     * Marks the definition read from its file (false) or made at run time (true).
     */
    void setDynamic(boolean isDynamic)
    {
        mIsDynamic = isDynamic;
    }

    /**
     * True for a definition made at run time (it has no file to be read again from).
     */
    boolean isDynamic()
    {
        return mIsDynamic;
    }

    /**
     * The class of the components made from this definition; a plain definition makes none.
     */
    public Class getComponentClass()
    {
        return null;
    }

    /**
     * The package this definition belongs to: the container that holds it, else the package named
     * by the container part of its full name, else the package of the definitions made at run time.
     */
    public PackageDefImpl getPackageDef()
    {
        NamedObjectImpl parent = getParent();
        // The walk goes up through containing definitions and stops at the first container that is
        // neither a package nor a definition.
        while (parent != null)
        {
            if (parent instanceof PackageDefImpl)
                return (PackageDefImpl) parent;
            if (!(parent instanceof DefObject))
                break;
            parent = ((DefObject) parent).getParent();
        }
        String fullName = getFullName();
        String pkgName = (fullName != null) ? JboNameUtil.getContainerPartOfName(fullName) : null;
        if (pkgName != null)
        {
            try
            {
                // The package is looked up by the container part followed by its own last part.
                // For a container part "a.b", the name is "a.b.b".
                return MetaObjectManager.findPackage(pkgName + "." + JboNameUtil.getLastPartOfName(pkgName));
            }
            catch (oracle.jbo.JboException e)
            {
                // no package file: the definition goes with those made at run time
            }
        }
        return MetaObjectManager.getDynamicObjectsPackage();
    }

    /**
     * The names this definition was substituted from. With <code>all</code> the chain is followed
     * through the substitutions of those names too. Definitions that are not substitutes have none.
     */
    public String[] getSubstitutedNames(boolean all)
    {
        String fullName = getFullName();
        // With no full name the result is an empty array, never null.
        if (fullName == null)
            return new String[0];
        ArrayList names = new ArrayList(2);
        MetaObjectManager.getSingleton().collectSubstitutedNames(fullName, names, all);
        return (String[]) names.toArray(new String[names.size()]);
    }

    //
    // Properties
    //

    /**
     * Sets a property; a null value removes it.
     */
    public void setProperty(String name, Object value)
    {
        // A null value is never stored, so a null from getProperty always means the property is
        // unset.
        if (value == null)
        {
            if (mProperties != null)
                mProperties.remove(name);
            return;
        }
        if (mProperties == null)
            mProperties = new HashMap(5);
        mProperties.put(name, value);
    }

    public Object getProperty(String name)
    {
        return getProperty(name, null);
    }

    /**
     * The property's value for the locale: a translation from the resource bundle of this
     * definition (key &lt;resource prefix&gt;&lt;name&gt;) wins over the value set on this
     * definition, which wins over the base definition's.
     */
    public Object getProperty(String name, LocaleContext locale)
    {
        if (name == null)
            return null;
        // A translation in the resource bundle wins even over a value set on this definition.
        Object value = getResourceProperty(name, locale);
        if (value == null)
            value = resolvePropertyRaw(name, locale);
        return value;
    }

    /**
     * The value set on this definition, or else on the definition it extends.
     */
    protected Object resolvePropertyRaw(String name, LocaleContext locale)
    {
        Object value = (mProperties != null) ? mProperties.get(name) : null;
        // The base is skipped when it is this definition itself, which avoids recursing into
        // itself.
        if (value == null && mBaseDefObject instanceof DefObject && mBaseDefObject != this)
            value = ((DefObject) mBaseDefObject).resolvePropertyRaw(name, locale);
        return value;
    }

    /**
     * Puts the properties of this definition (those of the definition it extends first, so that
     * its own override them) into <code>map</code>, which is made when null; returns it.
     */
    public HashMap getAllProperties(HashMap map, LocaleContext locale)
    {
        if (map == null)
            map = new HashMap(10);
        // The base is added first, so this definition's own entries overwrite those of its base.
        if (mBaseDefObject instanceof DefObject && mBaseDefObject != this)
            map = ((DefObject) mBaseDefObject).getAllProperties(map, locale);
        if (mProperties != null)
        {
            Iterator iter = mProperties.keySet().iterator();
            while (iter.hasNext())
            {
                String name = (String) iter.next();
                // Values come through getProperty, so a translation replaces the stored value here
                // too.
                map.put(name, getProperty(name, locale));
            }
        }
        return map;
    }

    /**
     * A copy of the properties of this definition, null when it has none.
     */
    public Hashtable getProperties()
    {
        HashMap all = getAllProperties(null, null);
        // An empty set of properties gives null, not an empty table.
        if (all.isEmpty())
            return null;
        Hashtable props = new Hashtable(all.size() * 2 + 1);
        Iterator iter = all.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            // Hashtable throws on a null key or value, so such entries are left out.
            if (entry.getKey() != null && entry.getValue() != null)
                props.put(entry.getKey(), entry.getValue());
        }
        return props;
    }

    /**
     * The properties as name, value, name, value ... (values as strings); null when there are none.
     */
    public String[] getPropertiesAsStrings()
    {
        HashMap all = getAllProperties(null, null);
        if (all.isEmpty())
            return null;
        // Two properties give four entries: name1, value1, name2, value2. The order follows
        // HashMap iteration, which is unspecified.
        String[] strs = new String[all.size() * 2];
        int i = 0;
        Iterator iter = all.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            strs[i++] = (String) entry.getKey();
            strs[i++] = (entry.getValue() != null) ? entry.getValue().toString() : null;
        }
        return strs;
    }

    /**
     * Reads &lt;Properties&gt;&lt;Property Name=".." Value=".."/&gt;...&lt;/Properties&gt;.
     */
    public void loadProperties(DefElement xmlElement)
    {
        HashMap props = xmlElement.loadTableMap("Properties", "Property", "Name", "Value");
        // A missing or empty Properties element sets nothing and keeps what was set before.
        if (props != null && props.size() > 0)
        {
            Iterator iter = props.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                setProperty((String) entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The prefix of this definition's keys in its resource bundle.
     */
    public String getResourcePrefix()
    {
        // A definition named "Emp" looks up the property "Label" under the key "Emp_Label".
        return getName() + "_";
    }

    /**
     * The resource bundle of this definition; none here.
     */
    public ResourceBundleDef getResourceBundleDef()
    {
        return null;
    }

    public Class getMessageBundleClass()
    {
        return null;
    }

    private Object getResourceProperty(String name, LocaleContext locale)
    {
        ResourceBundleDef resDef = getResourceBundleDef();
        if (resDef == null)
            return null;
        Locale loc = (locale != null) ? locale.getLocale() : null;
        // Without a locale the JVM's default locale is used.
        ResourceBundle bundle = resDef.getResourceBundle((loc != null) ? loc : Locale.getDefault());
        if (bundle == null)
            return null;
        try
        {
            return bundle.getObject(getResourcePrefix() + name);
        }
        catch (MissingResourceException e)
        {
            // A missing key falls back to the value set on the definition.
            return null;
        }
    }

    //
    // XML
    //

    /**
     * The tag of the element this definition is written as.
     */
    public String getDefXMLElementTag()
    {
        return null;
    }

    /**
     * A number for the kind of definition.
     */
    public int getDefTypeId()
    {
        return 0;
    }

    /**
     * Reads this definition's contents from its element: its name and its properties.
     */
    public void loadXMLContents(DefElement xmlElement)
    {
        String name = xmlElement.readString("Name");
        // Without a Name attribute the current name is kept.
        if (name != null)
            setName(name);
        loadProperties(xmlElement);
    }

    /**
     * Writes this definition's attributes (its name).
     */
    public void writeContents(DefWriter writer)
    {
        if (getName() != null)
            writer.writeString("Name", getName());
    }

    /**
     * Writes this definition's child elements; a plain definition has none.
     */
    public void writeChildren(DefWriter writer)
    {
    }

    /**
     * A component of this definition takes it (ComponentObjectImpl.setDef).
     */
    void setDefForComponent(ComponentObjectImpl comp)
    {
    }

    /**
     * A component of this definition lets it go (ComponentObjectImpl.setDef).
     */
    void unsetDefForComponent(ComponentObjectImpl comp)
    {
    }

}

package oracle.jbo.server;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import oracle.jbo.ComponentObject;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableManagerOwnerBase;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.common.VariableValueManagerImpl;

/**
 * A component made from a definition (DefObject): an application module, a view object, a view
 * link, an entity cache or a component of the application's own class. It has a name, a parent
 * container (the application module that holds it), its definition, properties of its own (over
 * those of its definition) and the variables of its definition.
 * <p>
 * Life cycle: ComponentObjectImpl.createRef makes it from its definition's component class; the
 * container adds it (addChild); callCreate runs its create() once; remove() takes it out of its
 * container and releases its definition.
 */
public class ComponentObjectImpl implements NamedObjectImpl, ComponentObject, VariableManagerOwnerBase, VariableManagerOwner
{
    /** The name of this component (kept in step with setName). */
    protected String mObjName;

    private NamedObjectImpl mParent;
    private DefObject mDefObject;
    private HashMap mProperties;
    private HashMap mProxyClassNames;
    private VariableValueManager mVariableManager;
    private boolean mCreated;
    private boolean mPersonalized;
    private boolean mIsDead;

    public ComponentObjectImpl()
    {
        mCreated = false;
        mPersonalized = false;
        mIsDead = false;
    }

    /**
     * Makes an instance of the component class of the definition, named <code>name</code>, with
     * the definition set; null when the definition makes no components.
     */
    static ComponentObjectImpl createRef(String name, DefObject def)
    {
        if (def == null)
            return null;
        Class compClass = def.getComponentClass();
        if (compClass == null)
            return null;
        ComponentObjectImpl comp;
        try
        {
            // The component class needs a no-argument constructor, and the cast requires it to
            // extend ComponentObjectImpl. An exception thrown inside the constructor arrives
            // wrapped in an InvocationTargetException.
            comp = (ComponentObjectImpl) compClass.getDeclaredConstructor().newInstance();
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            // The constructor's own exception is unwrapped, so a RuntimeException reaches the
            // caller as itself. Checked exceptions and Errors are wrapped in a JboException.
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new oracle.jbo.JboException(t);
        }
        catch (Exception e)
        {
            // Any other failure, such as no accessible constructor, an abstract class or a failed
            // cast, becomes a JboException.
            throw new oracle.jbo.JboException(e);
        }
        // Name and definition are set only after construction, so the constructor sees neither.
        comp.setName(name);
        comp.setDef(def);
        return comp;
    }

    public String getName()
    {
        return mObjName;
    }

    public void setName(String name)
    {
        mObjName = name;
    }

    /**
     * The names of the containers from the root down to this component, joined by dots
     * (Root.Nested.DeptView1).
     */
    public String getFullName()
    {
        NamedObjectImpl parent = getParent();
        // A parent that is not a ComponentObjectImpl, or whose full name is null or empty, adds
        // nothing. For example, parent "Root.Nested" and name "DeptView1" give
        // "Root.Nested.DeptView1". With a null own name, the parent's full name is returned alone.
        if (parent instanceof ComponentObjectImpl)
        {
            String parentName = ((ComponentObjectImpl) parent).getFullName();
            if (parentName != null && parentName.length() > 0)
                return (mObjName == null) ? parentName : parentName + "." + mObjName;
        }
        return mObjName;
    }

    /**
     * The container of this component (an application module), null for a root.
     */
    public NamedObjectImpl getParent()
    {
        return mParent;
    }

    protected void setParent(NamedObjectImpl parent)
    {
        mParent = parent;
    }

    /**
     * The definition this component is made from.
     */
    DefObject getDef()
    {
        return mDefObject;
    }

    /**
     * Sets the definition; the old one lets the component go, the new one takes it.
     */
    void setDef(DefObject def)
    {
        DefObject oldDef = mDefObject;
        // Setting the same definition again does nothing, so it never registers the component
        // twice.
        if (oldDef == def)
            return;
        if (oldDef != null)
            oldDef.unsetDefForComponent(this);
        mDefObject = def;
        // The variable values were made over the old definition's variables and are dropped. The
        // next ensureVariableManager builds them over the new definition.
        mVariableManager = null;
        if (def != null)
            def.setDefForComponent(this);
    }

    /**
     * The short name of the definition.
     */
    public String getDefName()
    {
        DefObject def = getDef();
        return (def != null) ? def.getName() : null;
    }

    /**
     * The full name of the definition.
     */
    public String getDefFullName()
    {
        DefObject def = getDef();
        return (def != null) ? def.getFullName() : null;
    }

    /**
     * The application module at the top of the containers of this component: this one when it is
     * an application module without a parent module.
     */
    public ApplicationModuleImpl getRootApplicationModule()
    {
        // The walk goes to the top and keeps the last module met, so the topmost one wins even
        // across containers that are not modules. It returns null when neither this nor any
        // container above is a module.
        ApplicationModuleImpl root = (this instanceof ApplicationModuleImpl) ? (ApplicationModuleImpl) this : null;
        NamedObjectImpl parent = getParent();
        while (parent instanceof ComponentObjectImpl)
        {
            if (parent instanceof ApplicationModuleImpl)
                root = (ApplicationModuleImpl) parent;
            parent = ((ComponentObjectImpl) parent).getParent();
        }
        return root;
    }

    /**
     * Applies the personalization overlay of this component's definition, once.
     */
    void applyPersonalization()
    {
        if (mPersonalized)
            return;
        // The flag is set before the lookup, so the lookup is not repeated even when nothing is
        // found or applying fails.
        mPersonalized = true;
        PersMetaObject pDef = PersMetaObject.findPersonalization(this);
        if (pDef != null)
            pDef.applyPersonalization(this);
    }

    /**
     * Runs create() the first time it is called.
     */
    void callCreate()
    {
        if (mCreated)
            return;
        // The flag is set before create(), so a create() that throws or calls back here is not run
        // again.
        mCreated = true;
        create();
    }

    /**
     * Called once, when the component is created and its container is ready (connected, when it
     * needs a connection). Subclasses put their initialization here.
     */
    protected void create()
    {
    }

    /**
     * Takes the component out of its container and releases its definition. It is dead
     * afterwards.
     */
    public void remove()
    {
        NamedObjectImpl parent = getParent();
        // Only a ContainerObjectImpl parent is told. Calling remove again does no harm:
        // removeChild ignores a component without this parent, and setDef(null) ignores a
        // definition that is already null.
        if (parent instanceof ContainerObjectImpl)
            ((ContainerObjectImpl) parent).removeChild(this);
        setDef(null);
        mIsDead = true;
    }

    public boolean isDead()
    {
        return mIsDead;
    }

    //
    // Properties: this component's own, over those of its definition.
    //

    /**
     * Sets a property of this component; a null value removes it.
     */
    public void setProperty(String name, Object value)
    {
        // A null is never stored, so it can never hide the definition's value in getProperty.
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
        Object value = (mProperties != null) ? mProperties.get(name) : null;
        // The component's own value wins; the definition's value is used only when the component
        // has none.
        if (value == null)
        {
            DefObject def = getDef();
            if (def != null)
                value = def.getProperty(name);
        }
        return value;
    }

    /**
     * The properties of the definition and of this component (a copy); null when there are none.
     */
    public Hashtable getProperties()
    {
        Hashtable props = null;
        DefObject def = getDef();
        if (def != null)
            props = def.getProperties();
        // The component's own entries are put after the definition's, so they replace any with the
        // same key. With 3 own entries and no definition properties, the new table starts at 7
        // slots.
        if (mProperties != null && mProperties.size() > 0)
        {
            if (props == null)
                props = new Hashtable(mProperties.size() * 2 + 1);
            Iterator iter = mProperties.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                props.put(entry.getKey(), entry.getValue());
            }
        }
        return props;
    }

    //
    // Remote clients
    //

    /**
     * Sets the client proxy class for a platform (from the usage of this component in its
     * application module's definition).
     */
    protected void setProxyClassName(String platform, String className)
    {
        if (mProxyClassNames == null)
            mProxyClassNames = new HashMap(3);
        mProxyClassNames.put(platform, className);
    }

    /**
     * The client proxy class of this component: the one its definition names.
     */
    public String getProxyClassName()
    {
        DefObject def = getDef();
        if (def instanceof ComponentDefImpl)
            return ((ComponentDefImpl) def).getEffectiveClientProxyClassName();
        return null;
    }

    /**
     * True when the remote piggyback manager keeps track of this component: components of the
     * application's own classes (not view objects, view links or modules, tracked on their own).
     */
    public boolean isRegWithPiggyMan()
    {
        // Every other subclass gives true, including a container that is not an application
        // module.
        return !(this instanceof ViewObjectImpl || this instanceof ViewLinkImpl
                 || this instanceof ApplicationModuleImpl || this instanceof EntityCache);
    }

    /**
     * The icon shown for this component in a browser.
     */
    public String getImageLoc(boolean bOpen)
    {
        return "componentInstance.png";
    }

    //
    // Variables and message bundles, from the definition.
    //

    public Class getMessageBundleClass()
    {
        DefObject def = getDef();
        return (def != null) ? def.getMessageBundleClass() : null;
    }

    public ResourceBundleDef getResourceBundleDef()
    {
        DefObject def = getDef();
        return (def != null) ? def.getResourceBundleDef() : null;
    }

    /**
     * True when this component or its definition declares variables.
     */
    public boolean hasVariables()
    {
        // A manager made already counts, even when the definition declares no variables.
        if (mVariableManager != null)
            return true;
        DefObject def = getDef();
        return (def instanceof ComponentDefImpl) && ((ComponentDefImpl) def).hasVariables();
    }

    public VariableValueManager getVariableManager()
    {
        return mVariableManager;
    }

    /**
     * The variable values of this component, over the variables its definition declares; made on
     * first use.
     */
    public VariableValueManager ensureVariableManager()
    {
        if (mVariableManager == null)
        {
            DefObject def = getDef();
            // Only a ComponentDefImpl definition gives a manager to build on; otherwise the new
            // manager has none. setDef clears the field, so a new definition gets a new manager.
            VariableValueManager defVarMgr = (def instanceof ComponentDefImpl)
                                             ? ((ComponentDefImpl) def).ensureVariableManager() : null;
            mVariableManager = new VariableValueManagerImpl(this,
                                   (defVarMgr != null) ? new VariableValueManager[] { defVarMgr } : null);
        }
        return mVariableManager;
    }
}

package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.JboException;
import oracle.jbo.NoDefException;
import oracle.jbo.SharedHandle;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.MOMProperties;
import oracle.jbo.mom.ContainerDefImpl;
import oracle.jbo.mom.DefinitionManager;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;

/**
 * The metadata manager of the server: finds definitions by full name, loading the definition
 * a.b.Name from the file a/b/Name.xml on the class path (through the JNDI context that
 * DefinitionManager.initManager sets up), and keeps them for later finds.
 * <p>
 * The root element of a definition file gives its kind and the class that reads it: AppModule
 * (ApplicationModuleDefImpl), ViewObject (ViewDefImpl), Entity (EntityDefImpl), Association
 * (EntityAssociation), ViewLink (ViewLinkDefImpl), Domain (DomainDefImpl), Component
 * (ComponentDefImpl), JboPackage (PackageDefImpl) and the personalizations PDefApplicationModule,
 * PDefViewObject, PDefEntityObject. A ComponentDefClass attribute on the root names another definition class
 * (a DefObject with a public no-argument constructor) to read it.
 * <p>
 * Personalizations (PersMetaObject) are kept apart from the definitions they personalize, under
 * the same full names: insertMetaObject puts one there, findPersMetaObject (and
 * findSessionMetaObject) finds it.
 */
public class MetaObjectManager extends DefinitionManager
{
    /** Package holding the definitions made at run time. */
    static final String DYNAMIC_PACKAGE_NAME = "$DynamicObjectsPackage";

    /**
     * Volatile, so the unlocked read in getSingleton sees only a fully built manager.
     */
    private static volatile MetaObjectManager mSingleton;
    private static String mSharedHandleName;
    private static SharedHandle mSharedHandle;
    /**
     * Maps a handle name to the manager; it is locked on its own, apart from the class lock.
     */
    private static final HashMap mSharedHandles = new HashMap(2);

    private HashMap mPersDefs;           // full name -> PersMetaObject
    private HashMap mSubstitutedNames;   // name found -> ArrayList of the names substituted by it

    protected MetaObjectManager()
    {
        super();
        mPersDefs = new HashMap(10);
        mSubstitutedNames = new HashMap(10);
        // Runs in the constructor, so the JNDI context and project are ready before getSingleton
        // hands out the manager.
        initManager();
    }

    /**
     * The manager, made (with its JNDI context and project) on first use.
     */
    public static MetaObjectManager getSingleton()
    {
        // Read once into a local variable; the field is read again only under the class lock, so
        // at most one manager is ever made.
        MetaObjectManager mgr = mSingleton;
        if (mgr == null)
        {
            synchronized (MetaObjectManager.class)
            {
                if (mSingleton == null)
                    mSingleton = new MetaObjectManager();
                mgr = mSingleton;
            }
        }
        return mgr;
    }

    //
    // Finding and registering definitions
    //

    /**
     * Finds (loading it when needed) the definition of that full name, which must be a
     * <code>defClass</code>; otherwise NoDefException with <code>reason</code>.
     */
    public static Object findMetaObject(String name, int reason, Class defClass, boolean substitutions)
    {
        return getSingleton().findDefinitionObject(name, reason, defClass, substitutions);
    }

    /**
     * Registers an object under a name: a personalization with the personalizations, anything
     * else (a definition made at run time, a shared transaction) with the definitions.
     */
    public static void insertMetaObject(String name, Object obj)
    {
        MetaObjectManager mgr = getSingleton();
        // Personalizations never go to the definitions, so a personalization and the definition it
        // personalizes can share a full name.
        if (obj instanceof PersMetaObject)
        {
            synchronized (mgr.mPersDefs)
            {
                mgr.mPersDefs.put(name, obj);
            }
        }
        else
        {
            mgr.insertDefinition(name, obj);
        }
    }

    /**
     * Forgets the definition registered under that name.
     */
    static Object removeMetaObject(String name)
    {
        return getSingleton().removeDefinition(name);
    }

    /**
     * The package definition of that full name (a.b.b for the package a.b).
     */
    public static PackageDefImpl findPackage(String name)
    {
        return (PackageDefImpl) getSingleton().findDefinitionObject(name, 131, PackageDefImpl.class, true);
    }

    /**
     * The package that holds the definitions made at run time.
     */
    public static PackageDefImpl getDynamicObjectsPackage()
    {
        return (PackageDefImpl) getSingleton().getDynamicObjectsContainer();
    }

    /**
     * The root element of the file of a definition (the one a definition extends).
     */
    public static DefElement loadBaseElement(String name)
    {
        return getSingleton().loadBaseXMLElement(name);
    }

    /**
     * The full names of the definitions (or personalizations) of that class that are loaded.
     */
    public static String[] getAllMetaNames(Class defClass)
    {
        MetaObjectManager mgr = getSingleton();
        ArrayList names = new ArrayList();
        if (PersMetaObject.class.isAssignableFrom(defClass))
        {
            // Locked on the same map that findPersMetaObject and insertMetaObject lock, so no put
            // runs while the names are collected.
            synchronized (mgr.mPersDefs)
            {
                collectNames(mgr.mPersDefs, defClass, names);
            }
        }
        else
        {
            Map defs = mgr.getCurrentApplicationMap(true);
            synchronized (defs)
            {
                collectNames(defs, defClass, names);
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static void collectNames(Map defs, Class defClass, ArrayList names)
    {
        Iterator iter = defs.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            // A name already in the list is not added a second time.
            if (defClass.isInstance(entry.getValue()) && !names.contains(entry.getKey()))
                names.add(entry.getKey());
        }
    }

    /**
     * The personalization of that full name, which must be a <code>defClass</code>; otherwise
     * NoDefException with <code>reason</code>.
     */
    public static Object findPersMetaObject(String name, int reason, Class defClass, boolean substitutions)
    {
        MetaObjectManager mgr = getSingleton();
        // The substituted name is the one looked up, cached and reported in the NoDefException.
        if (substitutions)
            name = mgr.findSubstituteName(name);
        Object obj;
        synchronized (mgr.mPersDefs)
        {
            obj = mgr.mPersDefs.get(name);
            // A null stored under a name records that there is no personalization file. Checking
            // containsKey stops the file from being looked for again on every find.
            if (obj == null && !mgr.mPersDefs.containsKey(name))
            {
                // Loaded while the lock is held, so two concurrent finds never read the same file
                // twice.
                obj = mgr.loadPersMetaObject(name);
                mgr.mPersDefs.put(name, obj);
            }
        }
        // A null (no file) fails isInstance, so a missing personalization ends in NoDefException
        // with reason.
        if (defClass.isInstance(obj))
            return obj;
        throw new NoDefException(reason, name);
    }

    /**
     * Reads the personalization of the definition <code>name</code> from its file, which lies
     * beside the definition's with "Pers" added to the name (that of a.b.Name is a/b/NamePers.xml)
     * and has a PDefApplicationModule, PDefViewObject or PDefEntityObject root; null when there is
     * none.
     */
    private PersMetaObject loadPersMetaObject(String name)
    {
        DefElement defElem;
        try
        {
            defElem = loadDefElement(name + "Pers");
        }
        catch (oracle.jbo.NoXMLFileException e)
        {
            // No file: null is returned, and findPersMetaObject caches that null as the name's
            // answer.
            return null;
        }
        Class defClass = getDefClassForTag(defElem.getNodeName());
        // A root that is not a personalization tag is treated the same as a missing file.
        if (defClass == null || !PersMetaObject.class.isAssignableFrom(defClass))
            return null;
        PersMetaObject pDef = (PersMetaObject) JBOClass.newInstance(defClass);
        // The full name first: reading it looks up the definition it personalizes.
        pDef.setFullName(name);
        // finishedLoading is called only after all contents have been read.
        pDef.loadXMLContents(defElem);
        pDef.finishedLoading();
        return pDef;
    }

    /**
     * The personalization of that full name that applies to the sessions (findPersMetaObject).
     */
    public static Object findSessionMetaObject(String name, int reason, Class defClass, boolean substitutions)
    {
        return findPersMetaObject(name, reason, defClass, substitutions);
    }

    /**
     * The nested application module of that usage name, looked for from <code>am</code> (its
     * nested modules, then those of its root); null when there is none.
     */
    public static ApplicationModule findApplicationModule(String amUsageName, ApplicationModuleImpl am)
    {
        if (am == null)
            return null;
        return am.findApplicationModule(amUsageName);
    }

    /**
     * The properties of the server (the system properties).
     */
    public static Properties getServerProperties()
    {
        return MOMProperties.getProperties();
    }

    /**
     * Inside the database's JVM: takes the name substitutions of that project (jbo.project).
     */
    public static void set8iProjectSub(String projectName)
    {
        MetaObjectManager mgr = getSingleton();
        // The manager is made even when the project name is empty.
        if (JboEnvUtil.isEmptyString(projectName))
            return;
        ContainerDefImpl proj = mgr.loadProjectDefinition(projectName);
        // Substitutions are switched on only by a project that has some; this method never
        // switches them off.
        if (proj != null && proj.hasSubstitutes())
            mgr.mSubstituteStat = true;
    }

    //
    // Shared data handle (inside the database's JVM): one manager's definitions shared by the
    // sessions there under a name.
    //

    /**
     * True inside the database's JVM when jbo.shared.datahandle is "true".
     */
    public static boolean getSharedHandleStatus()
    {
        return JboEnvUtil.inJServer() && "true".equals(MOMProperties.getProperty("jbo.shared.datahandle"));
    }

    /**
     * The handle that registers this manager under a name: create(name) gives the name, or null
     * when that name is taken.
     */
    public static synchronized SharedHandle getSharedHandle()
    {
        // The method is synchronized on the class, so at most one handle is ever made.
        if (mSharedHandle == null)
        {
            mSharedHandle = new SharedHandle()
            {
                public String create(String handleName)
                {
                    synchronized (mSharedHandles)
                    {
                        // A null or already registered name gives null, so the first registration
                        // of a name wins.
                        if (handleName == null || mSharedHandles.containsKey(handleName))
                            return null;
                        mSharedHandles.put(handleName, getSingleton());
                        return handleName;
                    }
                }
            };
        }
        return mSharedHandle;
    }

    public static synchronized String getSharedHandleName()
    {
        return mSharedHandleName;
    }

    public static synchronized void setSharedHandleName(String name)
    {
        mSharedHandleName = name;
    }

    //
    // Substituted names
    //

    /**
     * Also remembers, for the name found, the name it was substituted from.
     */
    protected String findSubstituteName(String name)
    {
        String found = super.findSubstituteName(name);
        // Only a real substitution is recorded; a name that was found as itself is not.
        if (found != null && !found.equals(name))
        {
            synchronized (mSubstitutedNames)
            {
                ArrayList olds = (ArrayList) mSubstitutedNames.get(found);
                if (olds == null)
                {
                    olds = new ArrayList(2);
                    mSubstitutedNames.put(found, olds);
                }
                // Each substituted name is recorded once per name found.
                if (!olds.contains(name))
                    olds.add(name);
            }
        }
        return found;
    }

    /**
     * Adds to <code>names</code> the names that <code>fullName</code> was found for in place of
     * (with <code>all</code>, the full name itself first).
     */
    void collectSubstitutedNames(String fullName, ArrayList names, boolean all)
    {
        // With all set, fullName comes before the substituted names unless the caller has already
        // added it.
        if (all && !names.contains(fullName))
            names.add(fullName);
        synchronized (mSubstitutedNames)
        {
            ArrayList olds = (ArrayList) mSubstitutedNames.get(fullName);
            for (int j = 0; olds != null && j < olds.size(); j++)
            {
                if (!names.contains(olds.get(j)))
                    names.add(olds.get(j));
            }
        }
    }

    //
    // DefinitionManager
    //

    /**
     * No definition kind of the server is loaded outside the cache.
     */
    protected Object loadSpecialObjects(DefElement defElem, String fullName, String rootName)
    {
        return null;
    }

    /**
     * Shared definitions come from the class path as the others do.
     */
    protected Object loadLazyFromSharedObject(String name, ContainerDefImpl parent,
                                              boolean useBaseExtended, boolean extendSub)
    {
        return loadLazyDefinitionObject(name, parent, useBaseExtended, extendSub);
    }

    /**
     * Makes the definition that the root element <code>classType</code> describes and reads it.
     */
    protected DefinitionObject loadFromXML(String name, DefElement defElem, String classType)
    {
        DefObject def;
        String defClassName = defElem.readString("ComponentDefClass");
        // A ComponentDefClass attribute, when it is present and non-empty, takes priority over the
        // root tag.
        if (defClassName != null && defClassName.length() > 0)
        {
            def = newDefObject(JBOClass.findCustomClass(defClassName, DefObject.class), defElem);
        }
        else if ("AppModule".equals(classType))
        {
            def = ApplicationModuleDefImpl.loadFromXML(defElem);
        }
        else if ("ViewLink".equals(classType))
        {
            def = ViewLinkDefImpl.loadFromXML(defElem);
        }
        else if ("JboPackage".equals(classType))
        {
            // A package is cached on its own under its full name (a.b.b), which is its name.
            PackageDefImpl pkg = (PackageDefImpl) createContainerDefObject(false);
            // The name is set after reading, so the name the caller passed is the one the package
            // keeps.
            pkg.loadFromXMLFile(defElem);
            pkg.setName(name);
            return pkg;
        }
        else
        {
            Class defClass = getDefClassForTag(classType);
            // An unknown root tag ends the load with message 26049 for that name.
            if (defClass == null)
                throw new JboException(oracle.jbo.CSMessageBundle.class, "26049", new Object[] { name });
            def = newDefObject(defClass, defElem);
        }
        // Read from its file: not a definition made at run time.
        def.setDynamic(false);
        return def;
    }

    /**
     * The definition class of the root tag of a definition file; null for an unknown tag.
     */
    static Class getDefClassForTag(String tag)
    {
        // AppModule, ViewLink and JboPackage are absent on purpose, because loadFromXML reads
        // those itself. loadPersMetaObject depends on the three PDef tags being mapped here.
        if ("ViewObject".equals(tag))
            return ViewDefImpl.class;
        if ("Entity".equals(tag))
            return EntityDefImpl.class;
        if ("Association".equals(tag))
            return EntityAssociation.class;
        if ("Domain".equals(tag))
            return DomainDefImpl.class;
        if ("Component".equals(tag))
            return ComponentDefImpl.class;
        if ("PDefApplicationModule".equals(tag))
            return PDefApplicationModule.class;
        if ("PDefViewObject".equals(tag))
            return PDefViewObject.class;
        if ("PDefEntityObject".equals(tag))
            return PDefEntityObject.class;
        return null;
    }

    /**
     * An instance of the definition class (public no-argument constructor), in the scope of the
     * definitions read from XML, read from the element.
     */
    private static DefObject newDefObject(Class defClass, DefElement defElem)
    {
        DefObject def = (DefObject) JBOClass.newInstance(defClass);
        // The scope is set before the contents are read.
        def.setDefScope(0);
        def.loadXMLContents(defElem);
        return def;
    }

    protected String getDynamicPackageName()
    {
        return DYNAMIC_PACKAGE_NAME;
    }

    protected String getProjectFileExtension()
    {
        return ".jpx";
    }

    protected ContainerDefImpl createContainerDefObject(boolean isJbo)
    {
        // isJbo is not looked at. Every container is a PackageDefImpl, which the JboPackage branch
        // of loadFromXML casts to.
        return new PackageDefImpl();
    }

    /**
     * The versions of the definition files read, oldest first.
     */
    public String[] getXMLVersionArray()
    {
        return new String[] { "1.0" };
    }

    /**
     * The cache scope named by jbo.mom.cache.scope (request, session; else the application's).
     */
    protected String getDefaultMOMCacheScope()
    {
        return MOMProperties.getProperty("jbo.mom.cache.scope");
    }

    /**
     * Reads through the metadata services when jbo.mom.usemds is "true".
     */
    protected boolean usesMDSByDefault()
    {
        // Any other value, or no value, leaves the metadata services off.
        return "true".equals(MOMProperties.getProperty("jbo.mom.usemds"));
    }
}

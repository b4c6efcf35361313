package oracle.jbo.mom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.adf.share.ADFContext;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidDefNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.JboException;
import oracle.jbo.NoDefException;
import oracle.jbo.NoXMLFileException;
import oracle.jbo.PersistenceException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.MOMProperties;
import oracle.jbo.common.MetaObjectBase;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.WeakKeyHashtable;
import oracle.jbo.mom.xml.DTDVersion;
import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefXMLParser;
import oracle.jbo.mom.xml.XMLContext;
import oracle.xml.parser.v2.XMLParseException;

/*
 * PROVIDES ACCESS TO DEFINITION OBJECTS VIA NAME
 * loads Definition Objects lazily
 * This main class will load the substitutions and extends
 * and substitute names as needed
 * calls loadSpecialObjects if it's a special one
 * then calls loadFromXML
 * So we have one base main method in BC4J that can do all of the
 * lazy loading based on whether it is a regular def or special
 */


/***************************************************************************
 * This class holds the metadata definitions for an application.
 */
public  abstract class DefinitionManager implements MetaObjectBase
{
    // default field values

    private WeakKeyHashtable mContextMap;
    protected boolean mLazyLoading;
    private int mLazyLoadingProp;
    protected  Context mContext;
    protected  boolean mSubstituteStat;
    private boolean mUseGlobalSubstitution;
    private  oracle.xml.parser.v2.DTD mJboDTD;
    private DefXMLParser xmlDoc;
    protected boolean mbValidateName;
    private boolean m323Compatible;
    private boolean m903Compatible;
    private  ContainerDefImpl mProject;
    private DefinitionMgrListener mListener;
    private int mUsesMDS;
    private String mMOMCacheScope;

   private void initializeFields(){

     mContextMap = new WeakKeyHashtable();
      mLazyLoading = true;
     mLazyLoadingProp = -1; // default
     mContext = null;
     mSubstituteStat = false;
     mUseGlobalSubstitution = false;
     mJboDTD = null;
     xmlDoc = null;
     mbValidateName = true;
     m323Compatible = false;
     m903Compatible = false;
     mProject = null;
     mListener = null;
     mUsesMDS = -1;
     mMOMCacheScope = null;
   }

   /**
    * A DTD parse failure is only logged. mJboDTD and xmlDoc then stay null.
    */
   protected DefinitionManager() {

      initializeFields();

      try
      {
        mJboDTD = DefXMLParser.getJboDTD(DTDVersion.getLatestDTDFullName(this));
        xmlDoc = new DefXMLParser(this);

      }
      catch (XMLParseException e)
      {
			if(Diagnostic.isOn())
                   Diagnostic.println( e.toString());
      }
   }

  /**
    * Creates the definition manager listener named in the environment, if any.
    * Called from initManager.
    */
  protected void initListener(){
    String sListener = PropertyMetadata.ENV_DEF_MGR_LISTENER.getProperty();

    if (sListener != null) {
        mListener = (DefinitionMgrListener) JBOClass.newInstance(JBOClass.findCustomClass(sListener, null));
    }
  }

   /**
    * Initialization to be called by sub classes
    */
   protected void initManager()
   {
       // Check for the use-global-sub-map property which determines if the substitutes
       // should be added and look for a substitute in the context map
       String sUseGlobalSubMap = PropertyMetadata.ENV_USE_GLOBAL_SUB_MAP.getProperty();
       if ((sUseGlobalSubMap != null) && (sUseGlobalSubMap.equals((Boolean.TRUE).toString())))
       {
           // Set that we are using a global substitution list map
           mUseGlobalSubstitution = true;
       }

       // Initialize the listener, reportVM props, initCompatibility flags and
       // the initial context for the MOM
       initListener();
       reportVMProperties();
       initCompatibilityFlags();
       initJNDIContext();

       // Load the project file for caching and to see if Lazy Loading is turned on
       mProject = loadProjectDefinition();
       // A project's own lazy setting overrides the system property.
       if (mProject != null)
           mLazyLoading = mProject.isLazyLoading();
       else
           mLazyLoading = getLazyLoadProp();

       // Init the boolean flags regarding substitutes and extends for the project
       initSubExtendsPropForProject();
   }
   
   protected void setNameCheck(boolean nameCheck)   {     
      mbValidateName = nameCheck;                        
   }                                                     

   /**
    * @return the JBO xml parser instance
    */
   public DefXMLParser getJboXMLDoc()    {
        return xmlDoc;                       
   }
   
   public oracle.xml.parser.v2.DTD getJboDTD()    {
        return mJboDTD;                       
   }
   
   /**
    * Set JNDI context for this object manager
    *
    * @param context The Context to be used
    */
   public void setContextImpl(Context context)
   {
       // A context that is not an XMLContext is only reported, and mContext is left as it was. A
       // null context throws NullPointerException in the error branch.
       if (context instanceof XMLContext)
       {
           mContext = context;
           Diagnostic.println(" New JNDI Context set for BC4J Framework");
       }
       else
       {
           Diagnostic.println(new StringBuffer(" Error:  Expecting XMLContext.  Got ").append(context.getClass().getName()));
       }
   }

   /**
    * Return if manager is in Lazy Loading Mode
    */
   public boolean isLazyLoadingMode()
   {
        return mLazyLoading;
   }

   /**
    * Set Lazy Loading mode
    */
   protected void setLazyLoadingMode(boolean lazy)
   {
       mLazyLoading = lazy;
   }

   /**
    * @return ContainerDefImpl null if file not found
    */
   protected ContainerDefImpl findContainer(String name)                          
     {                                                                          
       if (mbValidateName && !JboNameUtil.isFullNameValid(name))               
           throw new InvalidDefNameException(151, name);

       DefinitionContext defCtx = getCurrentDefinitionContext(true);

       synchronized (defCtx.getCacheLock())
       {
         Object defObj = defCtx.findDefObj(name);
         if (defObj == null)
             defObj = loadLazyDefinitionObject(name, null, false, true);

         if (defObj instanceof ContainerDefImpl)
             return (ContainerDefImpl) defObj;
       }
       return null;
     }                                                                          

   /**
    * @return Definition object
    */
   public Object findDefinitionObject(String name, int reason, Class defType, boolean substitutions)
    {
        return findDefinitionObject(name, reason, defType, substitutions, true);
    }

   /**
    * @return Definition object
    */
   public Object findDefinitionObject(String name, int reason, Class defType, boolean substitutions, boolean autoLoad)
    {
        // The autoLoad argument is ignored here; true is always passed on, so this overload always
        // loads missing objects.
        return findDefinitionObject(name, reason, defType, substitutions, true, false);
    }

    /**
     * @return Definition object without checking name validity
     */
    public Object findDefinitionObjectDontCheckName(String name, int reason, Class defType,
                                                    boolean substitutions)
    {
        return findDefinitionObject(name, reason, defType, substitutions, true, true);
    }

    /**
     * Used to actually call the find for all the methods.
     * (This method can be used to turn off the name validity check for cases that are internally okay).
     * @return Definition object
     */
    public Object findDefinitionObject(String name, int reason, Class defType, boolean substitutions,
                                          boolean autoLoad, boolean checkName)
      {
        // The name check only runs when checkName is false, even though the parameter name
        // suggests the opposite. findDefinitionObjectDontCheckName passes true, which skips
        // validation.
        if ((!checkName) && (mbValidateName) && (!JboNameUtil.isFullNameValid(name)))
            throw new InvalidDefNameException(reason, name);
      
        DefinitionContext defCtx;
        Object defObj;
        try
        {
            defCtx = getCurrentDefinitionContext(true);
            defObj = null;
          // Substitution, lookup and lazy load all happen under the cache lock. Another thread
          // therefore cannot insert the same name between the miss and the load.
          synchronized(defCtx.getCacheLock())
          {
              // 1.  Check the substitutes
              if (substitutions)
                  name = findSubstituteName(name);

              // 2.  Find/load the object.
              defObj  = defCtx.findDefObj(name);
              if (autoLoad && defObj == null)
                  defObj = loadLazyDefinitionObject(name, null, true, substitutions);
          }

          // 3.  Check the type
          if (defType.isInstance(defObj))
            return defObj;
        }
        catch (NoXMLFileException exc)
        {
          // 4.  We got exception beacuse "name" itself doesn't map to XML file & do not
          //     treat this as error. We continue on to throw the NoDefException for the
          //     return type as expected.
        }
        throw new NoDefException(reason, name);
   }

   /**
    * Used in the find methods above to check substitutions for the given name.
    */
   protected  String findSubstituteName(String name)
   {
        String subName;
        try
        {
            DefinitionContext defCtx = getCurrentDefinitionContext(true);
            // Records names already reached in this call only, so it is rebuilt on every lookup.
            HashMap substituteMap = new HashMap(10);

            while (true)
            {
                subName = null;
                // Use the global (context) map if this flag is true
                if (mUseGlobalSubstitution)
                {
                    // Use the context map
                    NamingEnumeration e = mContext.listBindings(name);
                    if (e.hasMoreElements())
                        subName = (String) ((Binding) e.nextElement()).getObject();
                }
                else
                {
                    // Use the current definition context map
                    subName = defCtx.findSubstitution(name);
                }

                // Check if we are done with substitutions
                if (subName == null)
                {
                    break;
                }
                else
                {
                    // If we find a substitute, make sure we haven't already used the name
                    name = subName;
                    if (substituteMap.get(subName) != null)
                    {
                        // Cyclic substitutions
                        Class  cls = CSMessageBundle.class;
                        throw new InvalidOperException(cls, "26036", new Object[] {name});
                    }
                    // Add this name to the list of used name
                    substituteMap.put(name, name);
                }
             }
          return name;
       }
       catch (NamingException ne)
       {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("Error trying to find substitute name for "+name);
                        Diagnostic.printStackTrace(ne);
        }
        Class  cls = CSMessageBundle.class;
        JboException jboExc = new JboException(cls, "26049",
                              new Object []{name});

        jboExc.addToDetails(ne);
        throw jboExc;
       }

  }

  
  /**
   * This method is used to handle loading any subclass specific objects.
   * Returns null if the element is not a special object.
   */
  protected abstract Object loadSpecialObjects(DefElement defElem, String fullName, String rootName);

  /**
  * This method is used to handle loading "shared" objects (i.e., from
  * the BC4j JARs) or objects from the classpath
  */
 protected abstract Object loadLazyFromSharedObject(String name, ContainerDefImpl parent,
                                                            boolean useBaseExtended, boolean extendSub);


  /**
   * Loads one definition by name and caches it. If no parent is given and useBaseExtended is true,
   * the parent container is resolved first. Subclass special objects are returned as they are,
   * without being cached or named here.
   */
  protected Object loadLazyDefinitionObject(String name, ContainerDefImpl parent,
                                                            boolean useBaseExtended, boolean extendSub)
  {

    DefinitionContext defCtx = getCurrentDefinitionContext(true);

        // The cache lock is reentrant, so calls that already hold it (the find methods,
        // loadParent) can nest without deadlock.
        synchronized (defCtx.getCacheLock())
        {
          DefinitionObject defObjJBO = null;

          int aid = 0;
          if (InstrumentedEvent.isActive)
          {
            aid = InstrumentedEvent.startEvent(
                                EventGroup.METAOBJECT_LOAD,
                                "Loading meta-object: " + name);
          }

          // The parent is loaded before the cache check. A package miss falls back to the dynamic
          // container rather than failing.
          if ((parent == null) && (useBaseExtended))
            parent = loadParent(name);

          try
          {
                // Checked again under the lock, because a caller may have missed before another
                // thread loaded the object.
                defObjJBO = (DefinitionObject) defCtx.findDefObj(name);

                if (defObjJBO == null)
                {
                  // 2.  load the Definition Element (from XML file).  Exceptions are NoXMLFile or XMLParser.
                  DefElement defElem = loadDefElement(name);

                  String rootName = defElem.getNodeName();

                  // Before loading anything from the xml file, check the subclass.. are there any special objects?
                  Object special = loadSpecialObjects(defElem, name, rootName);
                  if (special != null) 
                  {
                    return special;
                  }
                  // the Def elem type determines the MetaObject type to be created
                  defObjJBO = loadFromXML(name, defElem, rootName);  // subclass method

                  if (defObjJBO !=  null)
                  {

                    // 5.  Set Full Name
                    // Note, full name doesn't match actual file name
                    // since it may be substituted by a different xml file
                    // we need to check if root name has the same name
                    String xmlRootName = null;
                    if (parent != null)
                    {
                      if (parent != getDynamicObjectsContainer())
                        xmlRootName = JboNameUtil.getContainerPartOfName(parent.getFullName())
                                      + "." + defObjJBO.getName();
                      else
                        xmlRootName = name;  // dynamic objects will have their frameworks correct
                    }
                    else
                    {
                      xmlRootName = defObjJBO.getName();
                    }
                    if ((!mSubstituteStat) && (!xmlRootName.equals(name)))
                    {
                      if (Diagnostic.isOn())
                        Diagnostic.println(" Object name in xml file " + xmlRootName
                                           + " does not match metaobj name "  + name);
                      throw new NoXMLFileException(name);
                    }

                    defObjJBO.setFullName(name);

                    // 6.  Add to parents Key/name list of Definitions
                    if (parent != null)
                      parent.addChild(defObjJBO);
                    else  // 6.5 Add as a top-level object
                      defCtx.insertDefObj(name, defObjJBO, true);

                    // If the Lazy Loading flag is not set, resolve all the references
                    // and load all the children at this point.
                    if (!mLazyLoading)
                      defObjJBO.resolveReferences();

                    defObjJBO.finishedLoading();
                  }
                }
            }
            catch (JboException e)
            {
              throw e;
            }
            catch (Exception e)
            {
              if (Diagnostic.isOn())
              {
                String docName = JboNameUtil.getDocumentName(name);
                Diagnostic.println("Generic exception trying to load XML File "+ docName);
                Diagnostic.printStackTrace(e);
              }
              Class  cls = CSMessageBundle.class;
              JboException jboExc = new JboException(cls, "26049",
                                    new Object []{name});
              jboExc.addToDetails(e);
               throw jboExc;
            }
            finally
            {
              // The event is closed even on failure or an early return, so instrumentation start
              // and end calls stay paired.
              if (InstrumentedEvent.isActive)
                InstrumentedEvent.endEvent(aid);
            }

          return defObjJBO;
        }
   }

  public DefElement loadDefElement(String name)
  {
       return getCurrentDefinitionContext(true).readAndParse(name).getRootDefElement();
  }

    protected abstract DefinitionObject loadFromXML(String name, DefElement defElem, String classType);

   // Helper method for loading parent
    private ContainerDefImpl loadParent(String name)
    {
        String parentFullPath = JboNameUtil.getContainerPartOfName(name);  // null if top-level

        if (parentFullPath == null)
          return getDynamicObjectsContainer();

        String parentName     = JboNameUtil.getLastPartOfName(parentFullPath);
        String docName        = parentFullPath + "." + parentName;

        //  1.  check def map to see if it's defined (assuming map is Case-sens)
        try
        {
            DefinitionContext defCtx = getCurrentDefinitionContext(true);
            synchronized (defCtx.getCacheLock())
            {
                Object tmp = defCtx.findDefObj(docName);
                // instanceof already excludes null; a cached non-container falls through to a
                // load, whose result is cast.
                if ((tmp != null) && (tmp instanceof ContainerDefImpl))
                    return (ContainerDefImpl) tmp;
                else
                    return (ContainerDefImpl) loadLazyDefinitionObject(docName, null, false, true);
            }
        }
        catch (NoXMLFileException e)
        {
            if (Diagnostic.isOn())
            {
                Diagnostic.println("Cannot Load parent Package : " + docName);
                Diagnostic.println("Business Object Browsing may be unavailable"); 
            }
            return getDynamicObjectsContainer();
        }
  }

    /**
     * @return the (shared) container for the objects that don't necessarily show up
     *         in the xml but must be query-able. It is created on first use.
     */
    protected ContainerDefImpl getDynamicObjectsContainer()
    {
        DefinitionContext defCtx = getCurrentDefinitionContext(true);
        synchronized (defCtx.getCacheLock())
        {
            String pkgName = getDynamicPackageName();
            ContainerDefImpl dynPkg = (ContainerDefImpl) defCtx.findDefObj(pkgName);
            if (dynPkg == null)
            {
                dynPkg = createContainerDefObject(false);
                // Inserted without replacing, so an existing entry under this name is never
                // overwritten.
                defCtx.insertDefObj(pkgName, dynPkg, false);
                dynPkg.setName(pkgName);
                dynPkg.setFullName(pkgName);
                dynPkg.setSynchronized();
            }
            return dynPkg;
        }
    }

  /**
   * Returns the name to be used for the top-level package that will be
   * consulted to hold any requested definition objects whose xml contents cannot otherwise
   * be found (by the lazy loading mechanism).
   */
  protected abstract String getDynamicPackageName();

    /**
     * @return the project file extension
     */
  protected abstract String getProjectFileExtension();

  /**
   * @return instance of the subclass of ContainerDefImpl appropriate to this environment
   * @param isJbo  true when the container is created for a project definition
   */
    protected abstract ContainerDefImpl createContainerDefObject(boolean isJbo);

    // ------------------------------------------------------------------------------
    // Methods related to Project Definition's

  /**
   * Load a project from input stream
   */
  protected  ContainerDefImpl loadProjectDefinition(InputStream is, String projectName)
  {

    ContainerDefImpl projDef = null;
    DefinitionContext defCtx = getCurrentDefinitionContext(true);

    synchronized (defCtx.getCacheLock())
    {
      DefDocument doc = defCtx.parse(is, projectName);
      projDef = loadProjectDefinition(defCtx, doc, projectName);
    }
    return projDef;
  }


  /**
   * Load a project from a reader
   */
  protected  ContainerDefImpl loadProjectDefinition(Reader reader, String projectName)
  {

    ContainerDefImpl projDef = null;
    DefinitionContext defCtx = getCurrentDefinitionContext(true);

    synchronized (defCtx.getCacheLock())
    {
      DefDocument doc = defCtx.parse(reader, projectName);
      projDef = loadProjectDefinition(defCtx, doc, projectName);
    }

    return projDef;
  }

  /**
   *  Load a project
   */
  public ContainerDefImpl loadProjectDefinition(String projectName)
  {
    if (mbValidateName && !JboNameUtil.isFullNameValid(projectName))
      throw new InvalidDefNameException(151, projectName);

     // The extension is appended after validation, so the cache key and document name include it.
     projectName += getProjectFileExtension();
     DefinitionContext defCtx = getCurrentDefinitionContext(true);

     synchronized (defCtx.getCacheLock())
     {
         Object defObj = defCtx.findDefObj(projectName);
         if (defObj == null)
           defObj = loadProjectDefinition(defCtx, defCtx.readAndParse(projectName), projectName);

         if (defObj instanceof ContainerDefImpl)
             return (ContainerDefImpl) defObj;
     }
     return null;
  }

  /**
   * The project is inserted into the cache before its XML is read. A failure partway therefore
   * still leaves the partly built project cached.
   */
  private ContainerDefImpl loadProjectDefinition(DefinitionContext defCtx, DefDocument doc, String projectName)
  {
    ContainerDefImpl projDef = null;

    try
    {
        DefElement defElem = doc.getRootDefElement();
        String rootName    = defElem.getNodeName();

        projDef = createContainerDefObject(true) ; 
        defCtx.insertDefObj(projectName, projDef, true);

        projDef.loadFromXMLFile(defElem);

        // Load substitutes
        boolean hasSubstitutes = loadSubstitutes(defCtx, defElem);
        if (hasSubstitutes)
            projDef.setHasSubstitutes(true);

        // Set flag for future cases to test this.
        projDef.setIsProject(true);
    }
    catch (JboException e)
    {
        throw e;
    }
    catch (Exception e)
    {
        if (Diagnostic.isOn())
        {
            String docName = JboNameUtil.getDocumentName(projectName);
            Diagnostic.println("Unexpected exception loading XML file "+ docName);
            Diagnostic.printStackTrace(e);
        }
        Class  cls = CSMessageBundle.class;
        JboException jboExc = new JboException(cls, "26049",
                                    new Object []{projectName});
        jboExc.addToDetails(e);
        throw jboExc;
    }

    return projDef;
  }

  /**
   * Returns the project named by the JBO_PROJECT property, or null if none is set.
   */
  public ContainerDefImpl loadProjectDefinition()
  {
      // Check for Project property first
      String projectName = PropertyMetadata.JBO_PROJECT.getProperty();

      if (!JboEnvUtil.isEmptyString(projectName))
          return loadProjectDefinition(projectName);
      else
          return null;
  }

  /**
   * Substitution status comes from the configured project if there is one. Otherwise it comes from
   * the global substitution project. With neither, mSubstituteStat stays false, so XML names must
   * match exactly.
   */
  protected void initSubExtendsPropForProject()
  {
      // Check for substitutes.  First this is flagged by the project,
      // then it is flagged by the global substitution property
      ContainerDefImpl projectDef = null;

      if (mProject != null) {
          // The flag was set by having a project specified
          projectDef = mProject;
      }
      else {
          String proj = PropertyMetadata.GLOBAL_SUBSTITUTION.getProperty();
          if (!JboEnvUtil.isEmptyString(proj))
            projectDef = loadProjectDefinition(proj.trim());
      }

      // Set the substitution flag
      if (projectDef != null)
          mSubstituteStat = projectDef.hasSubstitutes();
  }

  public boolean is323Compatible()
  {
      return m323Compatible;
  }

  public boolean is903Compatible()
  {
      return m903Compatible;
  }

    /**
     * Initialize the compatibility flags at startup
     */
  private void initCompatibilityFlags()
  {
      m323Compatible = getBooleanFlag(PropertyMetadata.JBO_323_COMPATIBLE, false);
      m903Compatible = getBooleanFlag(PropertyMetadata.JBO_903_COMPATIBLE, false);
  }

    /**
     * Only the exact string "true" sets the flag. "TRUE" or " true" give false, and only a null
     * property uses the default.
     */
    protected boolean getBooleanFlag(PropertyMetadata prop, boolean defaultFlag)
    {
        String flagStr = prop.getProperty();
        boolean flag = defaultFlag;
        if (flagStr != null)
        {
            flag = (flagStr.equals("true"));
        }
        if (Diagnostic.isOn())
          Diagnostic.println(prop+" Flag: "+flag+", str: "+flagStr);
        return flag;
    }


    private void initJNDIContext()
  {
      // Initialize Context Factory to the XMLContext if not set
      // in the callers environment
      try
      {

          String initCtxFactory=null;
          String prop = PropertyMetadata.MOM_CONTEXT_FACTORY.getProperty();
          if (prop != null)
          {
              // The property values are trimmed. An unset property uses the metadata default.
              initCtxFactory = prop.trim();
          }
          else {
              initCtxFactory = PropertyMetadata.MOM_CONTEXT_FACTORY.pDefault;
            }

          String initCtxName=  null;
          prop = PropertyMetadata.MOM_INITIAL_CONTEXT.getProperty();
          if (prop != null)
          {
              initCtxName = prop.trim();
          }
          else {
              initCtxName = PropertyMetadata.MOM_INITIAL_CONTEXT.pDefault;
          }
          Hashtable env = new Hashtable(5);

          env.put(PropertyMetadata.INITIAL_CONTEXT_FACTORY.pName, initCtxFactory);
          env.put(PropertyMetadata.MOM_INITIAL_CONTEXT.pName, initCtxName);


          mContext = createInitialContext(env);
      }
      catch (Exception exc)
      {

        PersistenceException jboExc =
                  new PersistenceException("26024", null);
        jboExc.addToDetails(exc);
        if (Diagnostic.isOn())
        {
            Diagnostic.println("DefinitionManager: Error Creating Initial Context ");
                Diagnostic.println("Exception class is " + jboExc.getClass().getName());
            Diagnostic.printStackTrace(jboExc);
        }
        throw jboExc;
      }

  }

  /**
   * Cached tri-state: -1 not read yet, 1 true, 0 false, -2 unrecognized. Only an explicit "false"
   * turns lazy loading off. An unset property is read again on each call, since it stays -1.
   */
  public boolean getLazyLoadProp()
  {
    // -1 means we haven't tested this since mLazyLoadingProp is private it may be init'd
    // elsewhere.
    if (mLazyLoadingProp == -1)
    {
        String str = PropertyMetadata.IS_LAZY_LOADING_TRUE.getProperty();
        if (str != null)
        {
            str = str.trim();
            if (str.equals("true"))
            {
                mLazyLoadingProp = 1; // true
            }
            else if (str.equals("false"))
            {
                mLazyLoadingProp = 0; // false
          }
          else
          {
              mLazyLoadingProp = -2;   // error
          }
        }
    }

    // default is lazy loading
    return  (mLazyLoadingProp == 0) ? false  : true;
  }

  /**
  * Creates the initial context; null arguments fall back to the default values.
  */
  public void loadContext(String contextFactory, String defaultCtx)
  {
    try
    {
        if (contextFactory == null)
             contextFactory = PropertyMetadata.MOM_CONTEXT_FACTORY.pDefault;

        if (defaultCtx == null)
            defaultCtx = PropertyMetadata.MOM_INITIAL_CONTEXT.pDefault;

        Hashtable env = new Hashtable(10);

        env.put(PropertyMetadata.INITIAL_CONTEXT_FACTORY.pName, contextFactory);
        env.put(PropertyMetadata.MOM_INITIAL_CONTEXT.pName, defaultCtx);

        mContext = createInitialContext(env);

        if (mContext != null)
        {
            if (Diagnostic.isOn())
              Diagnostic.println("DefinitionManager: Created Initial Context '"+mContext+"'");
            return;
        }
      }
      catch (Exception ex)
      {
            if (Diagnostic.isOn())
            {
                Diagnostic.println("Error Loading Initial Context");
                Diagnostic.printStackTrace(ex);
            }
    }

  }

  public Context getContext()
  {
      return mContext;
  }

  public Properties getMOMProperties()
   {
      return MOMProperties.getProperties();
   }

  /**
  *   UTILITY for internal use
  */
  // Return whether or not substitutes were found.
  private boolean loadSubstitutes(DefinitionContext defCtx, DefElement defElem)
       throws Exception
  {
        boolean hasSubs = false;
        HashMap subNames = defElem.loadTableMap("Substitutes", "Substitute",  "OldName", "NewName");

        String sOldStr, sSubStr;
        Iterator e;

        if ((subNames != null) &&(subNames.size() > 0))
        {

            e = subNames.keySet().iterator();
            while (e.hasNext())
            {
                sOldStr = (String) e.next();
                sSubStr = (String) subNames.get(sOldStr);

                // check if there is a context already bound... if so, don't
                // modify it. ie: do first come first served
                String oldsub = null;
                if (mUseGlobalSubstitution)
                {
                    NamingEnumeration ne;
                    ne = mContext.listBindings(sOldStr);
                    if (ne != null)
                    {
                        if (ne.hasMoreElements())
                        {
                            oldsub = (String) ((Binding) ne.nextElement()).getObject();
                          }
                    }
                }
                else
                {
                    // Use the current definition context map
                    oldsub = defCtx.findSubstitution(sOldStr);
                }

                if (oldsub == null)
                {
                    if (mUseGlobalSubstitution)
                    {
                        // Set the new substitution within the context
                        mContext.bind(sOldStr, sSubStr);
                    }
                    else
                    {
                        // Use the current definition context map
                        defCtx.bindSubstitution(sOldStr, sSubStr);
                    }

                    hasSubs = true;
                }
                else if (!sSubStr.equals(oldsub))
                {
                    // Just in case we are tracking mapping issues
                    if (Diagnostic.isOn())
                        {
                        Diagnostic.println("Skipping substitution for: " + sOldStr + "->" + sSubStr);
                        Diagnostic.println("  because one already exists.  Old: " + sOldStr + "->" + oldsub);
                    }
                }

            } // while
        }
        return hasSubs;
  }

  //  Returns the root element of the given base meta-data file.
  public DefElement loadBaseXMLElement(String fileName)
  {
      return getCurrentDefinitionContext(true).readAndParse(fileName).getRootDefElement();
  }

  /**
   * create a URL from a string
   */
  URL createURL(String str)
  {
        URL url = null;


        try
        {
            url = new URL(str);
        }
        catch (MalformedURLException mal)
        {
            File f = new File(str);
            try
            {
                String newPath = f.getAbsolutePath();

                String separator = System.getProperty("file.separator");

                // newPath is in the native form returned by getAbsolutePath().
                // If the native separator is a character other than '/',
                // switch it to a forward slash, and make sure the path
                // starts with '/'.
                if (separator.length() == 1)
                {
                    char sep = separator.charAt(0);
                    if (sep != '/')
                    {
                        newPath = newPath.replace(sep, '/');
                    }
                    if (newPath.charAt(0) != '/')
                    {
                        newPath ='/' + newPath;
                    }
                }
                String urlStr = "file://"+newPath;
                url = new URL(urlStr);
            }
            catch (MalformedURLException mal2)
            {
                System.out.println("Cannot create url for: "+str);
                System.exit(0);
            }

        }
        return url;
  }

  /**
   * Inside the embedded server, the context comes from a helper loaded by reflection. Any failure,
   * including exceptions from the helper, is turned into NamingException with the cause attached.
   */
  private Context createInitialContext(Hashtable env) throws NamingException
  {
    Context ret_ctx;

    if (JboEnvUtil.inJServer())
    {
      try
      {
        Class cl = JBOClass.forName("oracle.jbo.server.xml.aurora.AuroraJNDIContextHelper");
        Class paramClass = Hashtable.class;
        Method createContextMethod = cl.getMethod("createContext",
                                                  new Class[] { paramClass });
        ret_ctx = (Context) createContextMethod.invoke(null, new Object[] { env });
      }
      // The AuroraContext helper may throw NamingException, or other Exceptions
      catch(InvocationTargetException ite)
      {
        Throwable t = ite.getTargetException();
        if (t instanceof NamingException)
          throw (NamingException)t;
        else
        {
          NamingException n = new NamingException(t.getMessage());
          n.setRootCause(t);
          throw n;
        }
      }
      catch(Exception e)
      {
        NamingException n = new NamingException(e.getMessage());
        n.setRootCause(e);
        throw n;
      }
    }
    else
    {
       ret_ctx = new InitialContext(env);
    }
    return ret_ctx;
  }

  public void reportVMProperties()
  {
      String javaVMVendor="unknown";
      String javaVMVersion="unknown";
      String javaVMName="unknown";
      String osName="unknown";
      String osVersion="unknown";
      String osUser="unknown";

      try
      {


        // 1.1 VMs lack the java.vm.* properties, so the version and vendor are taken from
        // java.version and java.vendor. A version string shorter than three characters throws and
        // is only reported as a warning.
        if ((System.getProperty("java.version")).substring(0,3).equals("1.1"))
        {
            javaVMVersion=System.getProperty("java.version");
            javaVMVendor=System.getProperty("java.vendor");
            javaVMName = javaVMVendor;
        }
        else
        {
            javaVMVersion = System.getProperty("java.vm.version");
            javaVMVendor = System.getProperty("java.vm.vendor");
            javaVMName = System.getProperty("java.vm.name");
        }

        osName=System.getProperty("os.name");
        osVersion = System.getProperty("os.version");
        osUser = System.getProperty("user.name");
      }
      catch (Exception e)
      {
        Diagnostic.println("WARNING: ReportVMproperties had problems accessing SystemProperties");
      }


      Diagnostic.println(new StringBuffer("JavaVMVersion: ").append(javaVMVersion));
      Diagnostic.println(new StringBuffer("JavaVMVendor: ").append(javaVMVendor));
      Diagnostic.println(new StringBuffer("JavaVMName: ").append(javaVMName));
      Diagnostic.println(new StringBuffer("OperatingSystemName: ").append(osName));
      Diagnostic.println(new StringBuffer("OperatingSystemVersion: ").append(osVersion));
      Diagnostic.println(new StringBuffer("OperatingSystemUsername: ").append(osUser));
  }

  public abstract  String [] getXMLVersionArray();

    /**
     * Returns the latest DTD version in the subclass' DTDVersion class file
     */
    protected String getLatestDTDVersion()
    {
        return DTDVersion.getLatestXMLVersion(this);
    }


    public void dumpDefObjInfo(int key, Object mapKey, DefinitionObjectInfo defInfo,
                               boolean inUseTab, PrintWriter out)
        {
            Object defObj = defInfo.getDefinitionObject();
            String defObjClass = defObj != null ? defObj.getClass().getName() : "null";

            // dump defobj info
            out.println((inUseTab ? "  Use " : "  Entry ")+key+": "+mapKey);
            out.println("     Obj = "+defObjClass+", ageable = "+defInfo.isAgeable()+
                        ", retired = "+defInfo.isRetired());
        }

  public void dumpMOM(Writer fw, boolean verbose) {
    DefinitionContext defCtx = getCurrentDefinitionContext(false);
    if (defCtx != null)
      defCtx.dumpMOM(fw, verbose);
    else {
      PrintWriter out = new PrintWriter(fw, true);
      out.println("-- no DefinitionContext for current thread");
    }
  }

  public void dumpMOM() {
    dumpMOM(new PrintWriter(System.out), true);
  }
  
  protected void insertDefinition(String name, Object o, boolean replace)
   {
     getCurrentDefinitionContext(true).insertDefObj(name, o, replace);
   }

  protected void insertDefinition(String name, Object o) {
    insertDefinition(name, o, true);
  }
  
  protected Object removeDefinition(String name)
   {
        DefinitionContext defCtx = getCurrentDefinitionContext(false);
        if (defCtx == null)
          return null;
        else
          return defCtx.removeDefObj(name);
   }
   
  
  public Object findLoadedObject(String name) {    
    DefinitionContext defCtx = getCurrentDefinitionContext(false);
    if (defCtx == null)
      return null;
    else
      return defCtx.findDefObj(name);
  }
  
  public void removeAllDefinitions()   {
    DefinitionContext defCtx = getCurrentDefinitionContext(false);
    if (defCtx != null)
      defCtx.purgeCache();    
   }
   
   public Object getMapLock()  {
     return getCurrentDefinitionContext(true).getCacheLock();
   }
   
   /**
    * The cache lock object doubles as the definition map, so this cast depends on getCacheLock
    * returning a Map.
    */
   protected Map getCurrentApplicationMap(boolean create) {
     DefinitionContext defCtx = getCurrentDefinitionContext(create);
     if (defCtx == null)
       return null;
     else
       return (Map) defCtx.getCacheLock();
   }
   
   protected HashMap getDefinitionObjectsMap()
   {
     return (HashMap) getCurrentApplicationMap(true);
   }

   protected abstract String getDefaultMOMCacheScope();

   /**
    * Computed once. Anything other than "request" or "session" means application scope. The stored
    * constants are later compared by reference.
    */
   public String getMOMCacheScope() {
     if (mMOMCacheScope == null) {
       mMOMCacheScope = ADFContext.APPLICATION_SCOPE;
       String defaultScope = getDefaultMOMCacheScope();
       if (defaultScope != null) {
         if (defaultScope.equals("request"))
           mMOMCacheScope = ADFContext.REQUEST_SCOPE;
         else if (defaultScope.equals("session"))
           mMOMCacheScope = ADFContext.SESSION_SCOPE;
       }
     }
     return mMOMCacheScope;
   }

  protected abstract boolean usesMDSByDefault();
  
  /**
   * Cached tri-state: -1 not yet asked, then 1 or 0 from the subclass default.
   */
  protected boolean usesMDS() {
    if (mUsesMDS < 0) {
      mUsesMDS = usesMDSByDefault() ? 1 : 0;
    }
    return (mUsesMDS == 1);
  }
  
  /**
   * Resolves the per-thread definition cache. A context already stored in request scope always
   * wins. Otherwise the cache scope picks where to look: request, session, or the manager-wide map
   * keyed by the ADF config id. Contexts created for request or session scope are standard; those
   * kept in the map are ageable and get the listener. With create false this never builds one and
   * may return null.
   */
  private DefinitionContext getCurrentDefinitionContext(boolean create) {
    ADFContext adfCtx = ADFContext.getCurrent();
    java.util.Map scope = adfCtx.getScope(adfCtx.REQUEST_SCOPE);
    DefinitionContext defCtx = (DefinitionContext) scope.get(this);
    if (defCtx == null) {
      String cacheScope = getMOMCacheScope();
      // The scope strings are compared by reference, so they must be the same constant instances
      // that getMOMCacheScope assigns.
      if (cacheScope == adfCtx.REQUEST_SCOPE) {
        if (create) {
          MOMParser parser = usesMDS() ?
            (MOMParser) (new MOMParserMDS(this)) :
            (MOMParser) (new MOMParserNonMDS(this));
          defCtx = new DefinitionContextStandard(this, parser);
          scope.put(this, defCtx);
        }
      }
      else if (cacheScope == adfCtx.SESSION_SCOPE) {
        scope = adfCtx.getScope(cacheScope);
        defCtx = (DefinitionContext) scope.get(this);
        if (defCtx == null) {
          if (create) {
            MOMParser parser = usesMDS() ?
              (MOMParser) (new MOMParserMDS(this)) :
              (MOMParser) (new MOMParserNonMDS(this));
            defCtx = new DefinitionContextStandard(this, parser);
            scope.put(this, defCtx);
          }
        }
      }
      else {
        // mContextMap is shared by every thread of this manager, so lookup and insert happen under
        // one lock. Without it, two threads could each build a context for the same config id.
        synchronized (mContextMap) {
          Object key = adfCtx.getADFConfig().getId();
          defCtx = (DefinitionContext)mContextMap.get(key);
          if (defCtx == null) {
            if (create) {
              MOMParser parser = usesMDS() ?
                (MOMParser) (new MOMParserMDS(this)) :
                (MOMParser) (new MOMParserNonMDS(this));
              defCtx = new DefinitionContextAgeable(this, parser, mListener);
              mContextMap.put(key, defCtx);
            }
          }
        }
      }
    }
    return defCtx;
  }
  public LongRunningStatementMonitor getStatementMonitor() {
    DefinitionContext defCtx = getCurrentDefinitionContext(true);
    synchronized (defCtx.getCacheLock()) {
      return defCtx.getStatementMonitor();
    }
  }
}

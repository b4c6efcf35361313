/*
 * Holds the metadata for an application module: named usages of view objects, view links, nested
 * application modules and components, plus per-platform remote class names, cache flags, the
 * lazy-loading setting, service-interface method signatures and service view permissions.
 * loadFromXML fills these maps and ordered name lists from a definition element, loading any
 * Extends base element into the same object first, and the create* methods add usages at runtime.
 * Both paths keep a count of declared usages, which loadComponents copies onto a module instance.
 * In eager mode loadComponents then creates every usage through the load* methods, and each
 * creation decrements the instance's counter, which must end at zero. writeContents and
 * writeChildren emit the flags, usages and imports back out.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import oracle.jbo.ApplicationModule;
import oracle.jbo.ApplicationModuleCreateException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.ComponentObject;
import oracle.jbo.JboException;
import oracle.jbo.NameClashException;
import oracle.jbo.PersistenceException;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

public class ApplicationModuleDefImpl extends RemotableCompDef
{
  /**
   * Initial capacities for the usage maps and lists below; they only size the collections and put
   * no limit on how many usages can be added.
   */
  private static final int INITIAL_NUM_OF_VOS = 8;
  private static final int INITIAL_NUM_OF_VLS = 4;
  private static final int INITIAL_NUM_OF_AMS = 2;
  private static final int INITIAL_NUM_OF_COMPS = 4;
  private static final int INITIAL_NUM_OF_REMOTE_SRVS = 2;

  /**
   * writeContents emits each of these flags only when it differs from the default set here.
   */
  protected boolean mClearCacheOnCommit = false;
  protected boolean mClearCacheOnRollback = true;
  protected boolean mRequeryOnCommit = false;

  /**
   * defines the mapping between global validator name and validator type.
   */
  protected HashMap mValidatorTypes = null;

  /**
   * Each usage kind is kept twice: a map from usage name to usage object for lookup, and a list of
   * names that fixes declaration order for loading and writing. loadFromXML appends a name to the
   * list only if it is absent, so a name repeated by a derived element keeps its list position
   * while its map entry is replaced.
   */
  protected HashMap mViewUsages = new HashMap(INITIAL_NUM_OF_VOS);         //map key viewObjectUsageName, value AMViewUsage
  protected ArrayList mViewUsageList = new ArrayList(INITIAL_NUM_OF_VOS);  //list of key viewObjectUsageName

  protected HashMap mViewLinkUsages = new HashMap(INITIAL_NUM_OF_VLS);        //map key viewLinkUsageName, value ViewLinkUsage
  protected ArrayList mViewLinkUsageList = new ArrayList(INITIAL_NUM_OF_VLS); //list of key viewLinkUsageName

  private HashMap mAppModuleUsages = new HashMap(INITIAL_NUM_OF_AMS);      //map key appModuleUsageName, value AppModuleUsage
  private ArrayList mAppModuleUsageList = new ArrayList(INITIAL_NUM_OF_AMS);//list of key appModuleUsageNames

  /**
   * Keys are platform names as returned by convertPlatform; values are RemoteServer objects
   * carrying the server and client proxy class names read by the two getters below.
   */
  protected HashMap mRemoteServers =  new HashMap(INITIAL_NUM_OF_REMOTE_SRVS); //map of platform -> RemoteServer
  /**
   * Component usages follow the same map-plus-ordered-list scheme, mapping component name to
   * ComponentUsage.
   */
  protected HashMap mCompUsages = new HashMap(INITIAL_NUM_OF_COMPS);
  protected ArrayList mCompUsageList = new ArrayList(INITIAL_NUM_OF_COMPS);
  /**
   * Tri-state of -1 (default), 0 (false) or 1 (true); the constructor overwrites it with the
   * resolved process default, so after construction it holds 0 or 1.
   */
  private int mIsLoadComponentsLazily = -1;

  /****
  * This is the number of resources to load when the ApplicationModule
  * is created. Each of the ViewObject and ViewLink usages and
  * ApplicationModule nested hierarchies declared in this ApplicationModuleDef
  * (but not the usages declared on the hierarchy of nested AppModuleDefs)
  * will be counted and the number incremented for each usage/nested hierarchy.
  * At runtime this is the number of such usages/hierarchies that are not
  * lazily loaded AND are not yet loaded. In other words this is the
  * number of elements in the usage lists that must be scanned during loadComponents
  * to determine if those elements need to be loaded.
  */
  private int mNumComponentsToLoad = 0;

  /**
   * Stays null until addViewImport or loadViewImports supplies a list.
   */
  private ArrayList mViewImports = null;    //contains the view definition full names

  /**
   * Each array has one slot per entry of CAN_ATTR_NAME, in the same order.
   */
  private HashMap mServiceViewUsages = new HashMap(INITIAL_NUM_OF_VOS); //map key viewObjectUsageName, value is a boolean array of [CanCreate, CanUpdate, CanDelete, CanMerge]
  /**
   * Index order matters: getSvuCanCreate reads slot 0, Update 1, Delete 2 and Merge 3.
   */
  private static String[] CAN_ATTR_NAME = { "CanCreate", "CanUpdate", "CanDelete", "CanMerge" };
  //The values for the following are maps of String -> String, where the first String
  //is in the form: "param1-type,..paramN-type" and the second String is the returnType
  private HashMap mServiceMethods = new HashMap();

  // Convert an XML Load Components Lazily string value to its int value.
  static int getLoadComponentsLazilyValue(String value) 
  {
    int iVal;
  
    // Matching uses exact, case-sensitive equals, so "true" gives 1, "false" gives 0, and null,
    // "TRUE" or any other text give -1.
    if ("true".equals(value)) 
      iVal = ApplicationModuleDefImpl.LOAD_COMP_LAZILY_TRUE;
    else if ("false".equals(value)) 
      iVal = ApplicationModuleDefImpl.LOAD_COMP_LAZILY_FALSE;
    else 
      iVal = ApplicationModuleDefImpl.LOAD_COMP_LAZILY_DEFAULT;
    
    return iVal;
  }

  // If the default value for Load Components Lazily has not yet been
  // determined, get it from the environment (false when unset).
  static void initDefaultLoadComponentsLazily() {
    // Once the static default is resolved to 0 or 1 this block is skipped, so the property is read
    // only by the first definition constructed and later changes to it have no effect.
    if (mDefaultLoadComponentsLazily == LOAD_COMP_LAZILY_DEFAULT) {
      String sLoadComponentsLazily = PropertyMetadata.ENV_LOAD_COMP_LAZILY.getProperty();
      mDefaultLoadComponentsLazily = getLoadComponentsLazilyValue(sLoadComponentsLazily);
      // An unset property or any value other than exact "true" or "false" resolves to false.
      if (mDefaultLoadComponentsLazily == LOAD_COMP_LAZILY_DEFAULT) 
         mDefaultLoadComponentsLazily = LOAD_COMP_LAZILY_FALSE;
    }
  }

  /**
   * DEFAULT marks "not stated"; it is never stored as the resolved process default.
   */
  private static final int LOAD_COMP_LAZILY_DEFAULT = -1;   // Used internally.
  private static final int LOAD_COMP_LAZILY_FALSE = 0;
  private static final int LOAD_COMP_LAZILY_TRUE = 1;

  /**
   * Shared by every instance; starts unresolved and is filled in by
   * initDefaultLoadComponentsLazily.
   */
  private static int mDefaultLoadComponentsLazily = LOAD_COMP_LAZILY_DEFAULT;

  public ApplicationModuleDefImpl()
  {
    // Delegates with scope 1 and no name.
    this(1, null);
  }

  public ApplicationModuleDefImpl(int defScope, String name)
  {
    super(defScope);
    // Must run before the next line so the instance copies a resolved 0 or 1 rather than -1.
    initDefaultLoadComponentsLazily();
    mIsLoadComponentsLazily = mDefaultLoadComponentsLazily;
    // A null name leaves the name unset; loadFromXML sets it later from the element.
    if ( name != null ) setName( name);
  }

  public ApplicationModuleDefImpl(String name)
  {
   this(1,  name);
  }

  public static String[] getAllDefNames()
  {
    return MetaObjectManager.getAllMetaNames(ApplicationModuleDefImpl.class);
  }

  public static ApplicationModuleDefImpl findDefObjectNoSub(String amDefName)
  {
    // Differs from findDefObject only in passing false as the final argument to findMetaObject;
    // loadFromXML uses this variant to look up the base definition named by Extends.
    return ( ApplicationModuleDefImpl )  MetaObjectManager.findMetaObject( amDefName, 101, ApplicationModuleDefImpl.class, false);
  }

  /**
   *
   * @param amDefName application module definition name
   */
  public static ApplicationModuleDefImpl findDefObject( String amDefName)
  {
    return (ApplicationModuleDefImpl) MetaObjectManager.findMetaObject( amDefName, 101,ApplicationModuleDefImpl.class, true);
  }

  @Override
  public Class getBaseComponentClass()
  {
    // Instances created from this definition are based on ApplicationModuleImpl.
    return ApplicationModuleImpl.class;
  }

  public String getServerClassName(String platform)
  {
      // Returns null for a null platform, for a platform with no entry, or when the entry is not a
      // RemoteServer.
      if ( platform != null )
      {
          Object o = mRemoteServers.get(platform);
          if (o instanceof RemoteServer)
          {
            return((RemoteServer)o).getServerClassName();
          }
      }
     return null;
  }

  public String getClientProxyClassName(String platform)
  {
     // Same lookup as getServerClassName, returning the client proxy class name instead.
     if ( platform != null )
     {
        Object o = mRemoteServers.get( platform);
        if (o instanceof RemoteServer)
        {
          return((RemoteServer)o).getProxyClassName();
        }
     }
     return null;
  }

  public boolean isClearCacheOnCommit()
  {
    return mClearCacheOnCommit;
  }

  public void setClearCacheOnCommit(boolean b)
  {
    mClearCacheOnCommit = b;
  }

  public boolean isClearCacheOnRollback()
  {
    return mClearCacheOnRollback;
  }

  public void setClearCacheOnRollback(boolean b)
  {
    mClearCacheOnRollback = b;
  }

  public boolean isRequeryOnCommit()
  {
     return mRequeryOnCommit;
  }

  public void setRequeryOnCommit(boolean b)
  {
     mRequeryOnCommit = b;
  }


  public boolean isLoadComponentsLazily() 
  {
    // Only 1 counts as lazy; the unresolved value -1 reads as eager.
    return mIsLoadComponentsLazily == LOAD_COMP_LAZILY_TRUE;
  }
  
  
  public void setLoadComponentsLazily(boolean isLoadComponentsLazily)
  {
     mIsLoadComponentsLazily = isLoadComponentsLazily ? 
        ApplicationModuleDefImpl.LOAD_COMP_LAZILY_TRUE : 
        ApplicationModuleDefImpl.LOAD_COMP_LAZILY_FALSE;
  }

  
  /**
   * Raw setter used by loadFromXML, which passes it only 0 or 1.
   */
  void setLoadComponentsLazilyValue(int iVal) 
  {
    mIsLoadComponentsLazily = iVal;
  }
  
  
  /**
   * loadFromXML sets this to the total number of usages it read; each create* method then adds
   * one.
   */
  void setNumComponentsToLoad(int numComponentsToLoad)
  {
    mNumComponentsToLoad = numComponentsToLoad;    
  }
  
  
  void incrNumComponentsToLoad()
  {
    mNumComponentsToLoad++;
  }
  
  
  /**
   * @return my view usages, in declaration order
   */
  public AMViewUsage[] getAMViewUsages()
  {
    // Looks up each name from getViewObjectNames in mViewUsages, so the array follows declaration
    // order rather than map order.
    String []voNames=getViewObjectNames();
    AMViewUsage []vus=null;
    if (voNames!=null)
    {
      vus=new AMViewUsage[voNames.length];
      for (int j=0; j<vus.length; j++)
      {
        vus[j]=(AMViewUsage)mViewUsages.get(voNames[j]);
      }
      return vus;
    }
    return vus;
  }

  public String[] getViewObjectNames()
  {
    // Returns a new array on each call, empty rather than null when there are no usages, so
    // callers cannot change the list through it.
    String[] voNames = new String[mViewUsageList.size()];
    return (String[]) mViewUsageList.toArray(voNames);
  }

  public String[] getViewLinkNames()
  {
    String[] vlNames = new String[mViewLinkUsageList.size()];
    return (String[]) mViewLinkUsageList.toArray(vlNames);
  }

  public String[] getApplicationModuleNames()
  {
    String[] amNames = new String[mAppModuleUsageList.size()];
    return (String[]) mAppModuleUsageList.toArray(amNames);
  }

  public String[] getComponentObjectNames()
  {
    String[] compNames = new String[mCompUsageList.size()];
    return (String[]) mCompUsageList.toArray(compNames);
  }

  ///////////////////////////////////

  protected boolean hasViewObject(String voName)
  {
    // The has* checks let the create* methods reject a duplicate usage name with
    // NameClashException before anything is added.
    return mViewUsages.get(voName)!=null;
  }

  protected boolean hasViewLink(String vlName)
  {
    return mViewLinkUsages.get(vlName)!=null;
  }

  protected boolean hasApplicationModule(String amName)
  {
    return mAppModuleUsages.get(amName)!=null;
  }

  protected boolean hasComponentObject(String compName)
  {
    return mCompUsages.get(compName)!=null;
  }

  protected ViewObject loadViewObject(ApplicationModule am, String voName)
  {
    // An unknown usage name returns null and leaves the module's counter untouched.
    AMViewUsage vuInfo = (AMViewUsage) mViewUsages.get(voName);
    if (vuInfo == null)
      return null;
    // The usage name becomes the instance name on the module, and the view definition is found by
    // the usage's definition name.
    ViewObject vo = ((ApplicationModuleImpl)am).doCreateViewObject(voName,
                                      (ViewDefImpl)(ViewDefImpl.findDefObject(vuInfo.getDefName())), false);
    ViewCriteriaManagerImpl vcMgr = ((ViewObjectImpl) vo).getViewCriteriaManager();
    ViewDefImpl vDef = ((ViewObjectImpl)vo).getViewDef();

    // A required view criteria from the view definition is bound to the new instance first,
    // whether or not the usage applies any criteria of its own.
    ViewCriteria reqdVc = vDef.getReqdVC();
    if (reqdVc != null)
    {
      reqdVc.setViewObject(vo);
      ((ViewObjectImpl)vo).setReqdVC(reqdVc);
    }


    // Each criteria name listed on the usage is looked up on the view definition, bound to this
    // instance and applied in order.
    String[] vcNames = vuInfo.getAppliedViewCriteriaNames();
    for (int i = 0; vcNames != null && i < vcNames.length; i++)
    {
      String vcName = vcNames[i];
      ViewCriteria vc = vDef.getViewCriteria(vcName);
      vc.setViewObject(vo);
      vo.applyViewCriteria(vc);
    }
    // The applied names are recorded on the criteria manager only when at least one was applied.
    if (vcNames!=null && vcNames.length>0)
      vcMgr.setApplyViewCriteriaNames(vcNames);


    // For each bind variable value on the usage, the instance's variable of that name is reused or
    // added when absent, and the usage's transient expression is copied onto it, so the usage's
    // value replaces the definition's.
    ArrayList bvs = vuInfo.getBindedBindVariables();
    for (int i = 0; bvs != null && i < bvs.size(); i++)
    {
      VariableImpl var = (VariableImpl) bvs.get(i);
      VariableImpl voVar = null;
      if ((voVar = (VariableImpl) ((ViewObjectImpl)vo).ensureVariableManager().lookupVariable(var.getName())) == null)
      {
        voVar = (VariableImpl) ((ViewObjectImpl)vo).ensureVariableManager().addVariable(var.getName());
        voVar.setVariableKind(((ViewObjectImpl)vo).ensureVariableManager().lookupVariable(var.getName()).getVariableKind());
      }
      voVar.setTransientExpression(var.getTransientExpression());
    }
    ((ApplicationModuleImpl)am).decrNumComponentsToLoad();

    // After this view object is counted off, each view link usage that loadFromXML registered with
    // this usage as its detail is looked up on the module by name, so the links touching it are
    // requested as soon as it exists.
    ArrayList detailViewLinks = vuInfo.getDetailViewLinks();
    if (detailViewLinks !=null)
    {
      for (int j=0; j < detailViewLinks.size(); j++)
      {
        ViewLinkUsage vlu = (ViewLinkUsage) detailViewLinks.get(j);
        am.findViewLink(vlu.getName());
      }
      return vo;
    }
    else
    {
      return vo;
    }
  }

  protected ViewLink loadViewLink(ApplicationModule am, String vluName)
  {
    ViewLinkDefImpl vlDef = null;
    // An unknown link usage name returns null.
    ViewLinkUsage vlu = (ViewLinkUsage) mViewLinkUsages.get(vluName);
    if (vlu == null)
      return null;

    // End names may be qualified; only the part after the last dot names the view usage on this
    // module, so "pkg.DeptView" gives "DeptView", and a name with no dot is kept whole because
    // lastIndexOf returns -1.
    String srcViewUsageName = vlu.getSrcVOName().substring(vlu.getSrcVOName().lastIndexOf(".") + 1);
    String dstViewUsageName = vlu.getDestVOName().substring(vlu.getDestVOName().lastIndexOf(".") + 1);

    // Both ends must already exist on the module; a missing end raises PersistenceException
    // carrying its qualified name.
    ViewObject src = ((ApplicationModuleImpl)am).doFindViewObject(srcViewUsageName);
    if (src==null) throw new PersistenceException("26008",new String[]{vlu.getSrcVOName()});
    ViewObject dst=((ApplicationModuleImpl)am).doFindViewObject(dstViewUsageName);
    if (dst==null)
      throw new PersistenceException("26008",new String[]{vlu.getDestVOName()});

    // A link of this name already on the module is reused, so a repeated load creates no second
    // link; only a newly created link decrements the counter, gets the reversed flag and is marked
    // non-dynamic.
    ViewLinkImpl vl=(ViewLinkImpl)((ApplicationModuleImpl)am).doFindViewLink(vluName,false);
    if (vl==null)
    {
      vl = (ViewLinkImpl)((ApplicationModuleImpl)am).createViewLink(vluName, ViewLinkDefImpl.findDefObject(vlu.getDefName()), src, dst,false);
      ((ApplicationModuleImpl)am).decrNumComponentsToLoad();
      if (vlu.isReversedUsage())
        vl.setReversedUsage(true);
      vl.mIsDynamic=false;
    }

    vlDef = vl.getViewLinkDef();
    String appliedVCName = null;
    ViewCriteria vc = null;
    // The criteria to attach comes from the definition end matching the usage's orientation: the
    // destination end normally, the source end when reversed.
    if (!vlu.isReversedUsage())
    {
      //get the destination end name
      appliedVCName = vlDef.getDestinationEnd().getViewCriteriaName();
    }
    else
    {
      //get the source end name
      appliedVCName = vlDef.getSourceEnd().getViewCriteriaName();
    }

    // When that end names a criteria, it is looked up on the destination view definition and bound
    // as the view-link required criteria of dst; a name not found there is skipped.
    if (appliedVCName!=null)
    {
      vc=((ViewObjectImpl)dst).getViewDef().getViewCriteria(appliedVCName);
      if (vc!=null)
      {
        vc.setViewObject(dst);
        ((ViewObjectImpl)dst).getViewCriteriaManager().setViewLinkReqdVC(vc);
      }
    }
    return (ViewLink) vl;
  }



  protected ApplicationModule loadApplicationModule(ApplicationModule am, String amName)
  {
    // An unknown nested usage name returns null.
    AppModuleUsage appModUsage = (AppModuleUsage) mAppModuleUsages.get(amName);
    if (appModUsage == null)
      return null;

    String appModUsageName = appModUsage.getName();
    String appModDefName = appModUsage.getDefName();

    ApplicationModuleImpl parent = (ApplicationModuleImpl) am;

    // In eager mode the chain of parents, starting with am itself, is compared against the nested
    // definition name; for example, a module of definition pkg.A declaring a nested usage of pkg.A
    // fails at the first comparison with ApplicationModuleCreateException.
    if (!((ApplicationModuleImpl)am).isLoadComponentsLazily()) {
      // In fully eager mode, check for recursive instantiation of the same
      // nested AM (this doesn't catch all cycles).
      while (parent != null) {
        if (parent.getDefFullName().equals(appModDefName))
        {
          Object [] params = {appModDefName};
          throw new ApplicationModuleCreateException(CSMessageBundle.class, "25226", params, null);
        }
        parent = (ApplicationModuleImpl) ((ApplicationModuleImpl)parent).getParent();
      }
    }
    // The false flag, per its inline note, stops the create call from registering the usage again,
    // since it is already declared on this definition.
    ApplicationModule childAM =
       ((ApplicationModuleImpl)am).createApplicationModuleImpl(appModUsageName, findDefObject(appModDefName), false /*don't add usage*/);

    ((ApplicationModuleImpl)am).decrNumComponentsToLoad();
    return childAM;
  }

  protected ComponentObject loadComponentObject(ApplicationModule am, String compName)
  {
    ComponentUsage cu = (ComponentUsage) mCompUsages.get(compName);
    if (cu == null)
      return null;

    // The counter is decremented once the component exists; per-platform proxy class names are
    // copied only when the result is a ComponentObjectImpl.
    ComponentObject co = am.createComponentObject(compName, cu.getCompDefName());
    ((ApplicationModuleImpl)am).decrNumComponentsToLoad();
    if (co instanceof ComponentObjectImpl)
    {
      Iterator plats = cu.getPlatforms();
      while (plats.hasNext())
      {
        String platform = (String) plats.next();
        ((ComponentObjectImpl) co).setProxyClassName(platform, cu.getProxyClassName(platform));
      }
      return co;
    }
    else
    {
      return co;
    }
  }


  /****
  * Load the resources  specified on this ApplicationModuleDefImpl
  * onto the input ApplicationModuleImpl instance. If the
  * ApplicationModuleImpl instance has isLoadComponentsLazily false then
  * all resources are loaded. If isLoadComponentsLazily is true nothing
  * is loaded here; only the number of components to load is reset.
  *
  * NOTE that this does NOT load resources defined on nested AppModuleDefs,
  * it just loads resources defined on this AppModuleDef.
  */
  protected void loadComponents(ApplicationModuleImpl am) 
  {
    // The instance counter is reset from this definition's count before the lazy check, so a lazy
    // instance starts with the full number and each later on-demand load decrements it.
    String elemName;
    int j;
    // Reset the number of components to load from this AM.
    am.setNumComponentsToLoad(mNumComponentsToLoad);
    
    // Bail out in lazy mode or if there are no components to be loaded
    // from this app module.
    if (am.isLoadComponentsLazily() || (mNumComponentsToLoad <= 0))
        return;

    // Load all the declared resources.
    for (j = 0; j < mViewUsageList.size(); j++) 
    {
      // View objects are loaded first because loadViewLink needs both of its ends to exist on the
      // module already.
      elemName = (String)mViewUsageList.get(j);
      loadViewObject(am, elemName);
    }
    for (j = 0; j < mViewLinkUsageList.size(); j++) 
    {
      // loadViewLink reuses a link that is already on the module and decrements the counter only
      // when it creates one, so links requested during the view object loop are not counted twice.
      elemName = (String)mViewLinkUsageList.get(j);
      loadViewLink(am, elemName);
    }
    for (j = 0; j < mAppModuleUsageList.size(); j++) 
    {
      // Nested modules are created after the view objects and links of this definition.
      elemName = (String)mAppModuleUsageList.get(j);
      loadApplicationModule(am, elemName);
    }
    for (j = 0; j < mCompUsageList.size(); j++) 
    {
      // Components come last.
      elemName = (String)mCompUsageList.get(j);
      loadComponentObject(am, elemName);
    }
    // With three view objects, one link and one nested module the counter starts at 5 and each
    // created component subtracts one; any value other than zero here raises JboException.
    if (am.getNumComponentsToLoad() != 0)
      throw new JboException("Internal error: NumComponentsToLoad not zero after loadComponents");    
  }

  /**
   * method called by ViewObject to setup the proxy class names
   */
  void setProxyNames( ViewObjectImpl vo)
  {
    // Finds the usage by view definition name, then copies its per-platform proxy and row proxy
    // class names onto the instance; with no matching usage the instance is left unchanged.
    AMViewUsage vu = getViewUsage( vo);
    if ( vu != null)
    {
      Iterator plats = vu.getPlatforms();
      while (plats.hasNext())
      {
          String platform = (String) plats.next(); //platform should be converted already
          vo.setProxyClassName(platform, vu.getProxyClassName(platform));
      }
      plats = vu.getRowPlatforms();
      while (plats.hasNext())
      {
          String platform = (String) plats.next(); //platform should be converted already
          vo.setRowProxyClassName( platform, vu.getRowProxyClassName(platform));
      }
    }
  }

  private AMViewUsage  getViewUsage( ViewObjectImpl vo)
  {
    //need to lookup the viewusage def
    String voDefName = vo.getViewDef().getFullName();

    //search the view usages for voDefName
    AMViewUsage vu = null;
    // Linear scan of the map values; with two usages of the same view definition, which one is
    // returned depends on HashMap iteration order.
    Iterator usages = mViewUsages.values().iterator();
    while( usages.hasNext() )
    {
      vu = (AMViewUsage)usages.next();
      if ( vu.getDefName().equals(voDefName))
           return vu;
    }
    return null;
  }

  @Override
  public void resolveDefObject()
  {
  }

  public static ApplicationModuleDefImpl createApplicationModuleDef(int defScope, String defClassName)
  {
    ApplicationModuleDefImpl amDef = null;

    // With a class name, the custom subclass is found through JBOClass and built with its no-arg
    // constructor; a JboException propagates unchanged and any other failure is wrapped in
    // PersistenceException with the cause attached as a detail. Without a class name, a plain
    // ApplicationModuleDefImpl is built.
    if (defClassName != null)
    {
      try
      {
        amDef = (ApplicationModuleDefImpl)JBOClass.findCustomClass(defClassName, ApplicationModuleDefImpl.class).newInstance();
      }
      catch (JboException je)
      {
        throw je;
      }
      catch (Exception jbe)
      {
         PersistenceException pe = new PersistenceException("26000", null);
         pe.addToDetails(jbe);
         throw pe;
      }
    }
    else
    {
     amDef = new ApplicationModuleDefImpl(defScope, null);
    }

    // Set for both branches because the reflective path runs the no-arg constructor, which uses
    // scope 1.
    amDef.setDefScope(defScope);

    return amDef;
  }

  /**
   * Create/Load AppModuleDef hierachy from XML Element
   * 1. create a ApplicationModuleDefImpl
   * 2. load its contents from the element
   *
   * @param xmlElement
   */
  protected static ApplicationModuleDefImpl loadFromXML(DefElement xmlElement)
  {
      // DefClass selects the definition class; definitions loaded this way get scope 0.
      String defClassName = xmlElement.readString("DefClass");

      ApplicationModuleDefImpl appMod = createApplicationModuleDef(0, defClassName);

      return loadFromXML( xmlElement, appMod);
  }

  protected static ApplicationModuleDefImpl loadFromXML(DefElement xmlElement, ApplicationModuleDefImpl aInfo)
  {
    String name = xmlElement.readString("Name");

    // With Extends, the base element is first loaded into the same object, recursively, so its
    // usages are in place before this element's. This element's Name then replaces the base name,
    // and the base definition is recorded on aInfo.
    String baseAMDefName = xmlElement.readString("Extends");
    if (baseAMDefName != null && baseAMDefName.length() > 0)
    {
      aInfo = loadFromXML(MetaObjectManager.loadBaseElement(baseAMDefName), aInfo);
      ApplicationModuleDefImpl baseAMDef = findDefObjectNoSub(baseAMDefName);
      if ( name!= null )
        aInfo.setName(name);
      aInfo.setBaseDefObject(baseAMDef);
    }
    else
    {
      if ( name!= null )
        aInfo.setName(name);
    }

    RemotableCompDef.loadFromXML(xmlElement, aInfo);
    aInfo.setClearCacheOnCommit(xmlElement.readBoolean("ClearCacheOnCommit"));
    aInfo.setClearCacheOnRollback(xmlElement.readBoolean("ClearCacheOnRollback"));
    aInfo.setRequeryOnCommit(xmlElement.readBoolean("RequeryOnCommit"));
    // Lazy loading is changed only when the element says exactly "true" or "false"; otherwise the
    // value from a base element or the process default stays.
    int loadComponentsLazilyValue = getLoadComponentsLazilyValue(xmlElement.readString("LoadComponentsLazily"));
    if (loadComponentsLazilyValue != LOAD_COMP_LAZILY_DEFAULT)
       aInfo.setLoadComponentsLazilyValue(loadComponentsLazilyValue);
    aInfo.loadViewImports(xmlElement);
    ArrayList v = xmlElement.getChildrenList("ViewUsage");
    DefElement elem;

    for (int i=0; i < v.size(); i++)
    {
      elem = (DefElement) v.get(i);
      String vuName = elem.readString("Name");

      // A name already listed by a base element keeps its position, while the put below replaces
      // its map entry.
      if (!aInfo.mViewUsageList.contains(vuName))
        aInfo.mViewUsageList.add(vuName);

      // Proxy and row proxy names come from each Remote child; empty or absent ones are skipped.
      AMViewUsage vu = new AMViewUsage(aInfo.getDefScope(), vuName, elem.readString("ViewObjectName"), true);
      ArrayList platforms = elem.getChildrenList("Remote");
      for (int j = 0; j < platforms.size(); j++)
      {
        DefElement platform = (DefElement) platforms.get(j);
        String platFormName = convertPlatform(platform.readString("Name"));

        String proxyClassName = platform.readString("ClientProxyName");
        if (proxyClassName != null && proxyClassName.length() > 0)
        {
          vu.setProxyClassName(platFormName, proxyClassName);
        }

        String rowProxyClassName = platform.readString("ClientRowProxyName");
        if (rowProxyClassName != null && rowProxyClassName.length() > 0)
        {
          vu.setRowProxyClassName(platFormName, rowProxyClassName);
        }
      }
      vu.loadViewCriteriaUsage(elem);
      vu.loadBindVariableValue(elem);
      aInfo.mViewUsages.put(vuName, vu);
    }

    v = xmlElement.getChildrenList("ViewLinkUsage");
    for (int i=0; i < v.size(); i++)
    {
      elem = (DefElement) v.get(i);
      String viewLinkUsageName = elem.readString("Name");
      String srcViewUsageName  = elem.readString("SrcViewUsageName");
      String dstViewUsageName = elem.readString("DstViewUsageName");

      // A link usage needs both end names. It is registered on its detail view usage, which is the
      // source when reversed and the destination otherwise, using the part after the last dot; for
      // example, reversed with source "pkg.EmpView" gives "EmpView". The lookup uses the map as
      // filled so far, so that usage needs to be declared in a ViewUsage element of this or a base
      // element.
      if (srcViewUsageName != null && dstViewUsageName != null)
      {
        ViewLinkUsage vlUsage = new ViewLinkUsage(aInfo.getDefScope(), viewLinkUsageName, elem.readString("ViewLinkObjectName"), true, srcViewUsageName, dstViewUsageName, elem.readBoolean("Reversed"));

        String detailVUName;
        if (vlUsage.isReversedUsage())
        {
          detailVUName = vlUsage.getSrcVOName().substring(vlUsage.getSrcVOName().lastIndexOf(".") + 1);
        }
        else
        {
          detailVUName = vlUsage.getDestVOName().substring(vlUsage.getDestVOName().lastIndexOf(".") + 1);
        }

        AMViewUsage detailVU = (AMViewUsage) aInfo.mViewUsages.get(detailVUName);
        detailVU.addDetailViewLink(vlUsage);
        aInfo.mViewLinkUsages.put(viewLinkUsageName, vlUsage);
        if (!aInfo.mViewLinkUsageList.contains(viewLinkUsageName))
            aInfo.mViewLinkUsageList.add(viewLinkUsageName);
      }
      else
      {
        // A missing end name prints a diagnostic when diagnostics are on and raises JboException
        // with the link name and both end names.
        if (Diagnostic.isOn())
          Diagnostic.println("Invalid Source and Destination View Usages ");
        throw new JboException(CSMessageBundle.class, "26059", new String[] {viewLinkUsageName, srcViewUsageName, dstViewUsageName});
      }

    }

    // Server-level Remote children fill mRemoteServers; convertPlatform returns the name
    // unchanged, so only an entry with no name is skipped.
    v = xmlElement.getChildrenList("Remote");
    for (int i = 0; i < v.size(); i++)
    {
      elem = (DefElement) v.get(i);
      String platform = convertPlatform(elem.readString("Name"));
      if ( platform != null )
         aInfo.mRemoteServers.put( platform,
                                   new RemoteServer(elem.readString("ServerClassName"), elem.readString("ClientProxyName")));
    }

    v = xmlElement.getChildrenList("AppModuleUsage");
    for (int i=0; i < v.size(); i++)
    {
      elem = (DefElement) v.get(i);

      // Nested usages record the definition's full name and the SharedScope integer as read.
      String amName = elem.readString("Name");
      if (!aInfo.mAppModuleUsageList.contains(amName))
        aInfo.mAppModuleUsageList.add(amName);
      AppModuleUsage amUsage = new AppModuleUsage(aInfo.getDefScope(), amName, elem.readString("FullName"), elem.readInt("SharedScope"));
      aInfo.mAppModuleUsages.put(amName, amUsage);
    }

    v = xmlElement.getChildrenList("ComponentUsage");
    for (int i=0; i < v.size(); i++)
    {
      elem = (DefElement)v.get(i);
      String coName = elem.readString("Name");
      // As with the other usage lists, component names are appended only once.
      if (!aInfo.mCompUsageList.contains(coName))
        aInfo.mCompUsageList.add(coName);
      // Unlike view usages, component proxy names are stored even when empty or absent.
      ComponentUsage co = new ComponentUsage(elem.readString("ComponentObjectName"));

      ArrayList platforms = elem.getChildrenList("Remote");
      for (int j=0; j<platforms.size(); j++)
      {
        DefElement platform = (DefElement) platforms.get(j);
        String platFormName = convertPlatform(platform.readString("Name"));
        String proxyClassName = platform.readString("ClientProxyName");
        co.setProxyClassName( platFormName, proxyClassName);
      }
      aInfo.mCompUsages.put(coName, co);
    }

    //load service views, if any
    aInfo.loadServiceViewUsages( xmlElement);
    aInfo.loadServiceMethods(xmlElement);

    aInfo.loadProperties(xmlElement);
    aInfo.loadVariables(xmlElement);

     // The count covers every usage now held, including any from a base element; for example, 4
     // view usages, 1 nested module, 2 links and no components give 7. It is set last, replacing
     // any count left by a recursive base load.
     xmlElement = null;
     //needed to set this before calling loadComponents in createApplicationModule
     aInfo.setNumComponentsToLoad(aInfo.mViewUsageList.size() +
                                  aInfo.mAppModuleUsages.size() +
                                  aInfo.mViewLinkUsageList.size() +
                                  aInfo.mCompUsages.size());
     return aInfo;
  }

  @Override
  public void loadXMLContents(DefElement xmlElement)
  {
    // Loads into this instance, so DefClass is not consulted.
    loadFromXML(xmlElement, this);
  }

  /**
   * Load the container child for the AM def
   * to make sure containment relationship is defined from top-to-bottom.
   */
  public void loadContainees()
  {
      // Calling findDefObject on each view and view link definition name makes those definitions
      // load, and recursion into each nested module definition does the same down the tree.
      if ( mViewUsages != null && mViewUsages.size() > 0 )
      {
        for (int j = 0; j < mViewUsageList.size(); j++)
        {
          String vuName = (String) mViewUsageList.get(j);
          AMViewUsage vu = (AMViewUsage) mViewUsages.get(vuName);
          ViewDefImpl.findDefObject( vu.getDefName() );
        }
      }

      if ( mViewLinkUsages != null && mViewLinkUsages.size() > 0 )
      {
        for (int j = 0; j < mViewLinkUsageList.size(); j++)
        {
          String vluName = (String) mViewLinkUsageList.get(j);
          ViewLinkUsage vlu = (ViewLinkUsage) mViewLinkUsages.get(vluName);
          ViewLinkDefImpl.findDefObject(vlu.getDefName());
        }
      }

      for (int j = 0; j < mAppModuleUsageList.size(); j++)
      {
          String amName = (String) mAppModuleUsageList.get(j);
          AppModuleUsage amUsage = (AppModuleUsage) mAppModuleUsages.get(amName);
          String amDefName = amUsage.getDefName();
          ApplicationModuleDefImpl amDef = ApplicationModuleDefImpl.findDefObject( amDefName);
          amDef.loadContainees();
      }

  }

  /**
   * Returns the full names of the imported view definitions.
   */
  public ArrayList getViewImports()
  {
    // Returns the field itself, or null when nothing was imported.
    return mViewImports;
  }

  public void addViewImport(String viewDefName)
  {
    // The list is created on first use; a duplicate name is ignored, and a new name is recorded
    // only after its view definition has been looked up.
    if (mViewImports == null)
      mViewImports = new ArrayList(4);

    if (!mViewImports.contains(viewDefName))
    {
      ViewDefImpl.findDefObject( viewDefName);
      mViewImports.add(viewDefName);
    }
  }

  public void removeViewImport(String viewDefName)
  {
    // Does nothing when no imports were ever recorded.
    if ( mViewImports != null)
    {
      mViewImports.remove(viewDefName);
    }
  }

  private void loadViewImports(DefElement xmlElement)
  {
      // When the element has a ViewImports list, each named definition is looked up and the list
      // then replaces any earlier imports, including a base element's.
      ArrayList vec = xmlElement.readStringArrayList("ViewImports");
      if (vec !=null)
      {
        for (int j=0; j < vec.size(); j++)
        {
          //just make sure the view def is loaded/exists
          ViewDefImpl.findDefObject( (String) vec.get(j));
        }
        mViewImports = vec;
      }
  }

  @Override
  public String getDefXMLElementTag()
  {
    // The same tag is used by unsetDefForComponent when removing a dynamic definition from its
    // package.
    return "AppModule";
  }

  @Override
  public void writeContents(DefWriter writer)
  {
    // The lazy setting is written as a string whenever it is not -1, which after construction
    // means it is written.
    super.writeContents(writer);
    if (isClearCacheOnCommit()) writer.writeBoolean("ClearCacheOnCommit", true);
    if (!isClearCacheOnRollback()) writer.writeBoolean("ClearCacheOnRollback", false);
    if (isRequeryOnCommit()) writer.writeBoolean("RequeryOnCommit", true);

    if (mIsLoadComponentsLazily != LOAD_COMP_LAZILY_DEFAULT)
    {
       if (mIsLoadComponentsLazily == LOAD_COMP_LAZILY_TRUE)
        writer.writeString("LoadComponentsLazily", "true");
       else  // false
        writer.writeString("LoadComponentsLazily", "false");
    }
  }

  @Override
  public void  writeChildren(DefWriter writer)
  {
    // Writes nested module usages, then view usages, then view link usages, each in list order,
    // followed by the imports as a string array when there are any.
    if (mAppModuleUsageList != null)
    {
      for (int j = 0; j < mAppModuleUsageList.size(); j++)
      {
        writer.writeObject((AppModuleUsage) mAppModuleUsages.get((String) mAppModuleUsageList.get(j)));
      }
    }

    if (mViewUsageList != null) {
      for (int j=0; j < mViewUsageList.size(); j++) {
        writer.writeObject((AMViewUsage) mViewUsages.get(
         (String) mViewUsageList.get(j)));
      }
    }
    if (mViewLinkUsageList != null)
    {
      for (int j=0; j < mViewLinkUsageList.size(); j++)
      {
        writer.writeObject((ViewLinkUsage) mViewLinkUsages.get((String) mViewLinkUsageList.get(j)));
      }
    }

    if (mViewImports != null && mViewImports.size() > 0)
      writer.writeStringArray("ViewImports", mViewImports.iterator());
  }

  @Override
  public int getDefTypeId()
  {
    return 1;
  }

  @Override
  protected void setDefForComponent( oracle.jbo.server.ComponentObjectImpl comp) {}
  @Override
  protected void unsetDefForComponent( oracle.jbo.server.ComponentObjectImpl comp)
  {
    // Only a dynamic definition is removed from its package, under the AppModule tag, when a
    // component is unset.
    if (isDynamic())
      getPackageDef().removeChild( this, "AppModule");
  }

  protected PackageDefImpl[] getPackageDefs() {
     // Starts with this definition's own package. For each view usage whose definition name
     // contains a dot after its first character, it builds a package definition name by joining
     // the container part of that name with the last part of the container. Packages that fail to
     // load are skipped with a diagnostic, and duplicates are dropped by the contains check.
     Iterator iter=mViewUsages.values().iterator();
     ArrayList packages=new ArrayList(10);
     //Add the current package
     packages.add(getPackageDef());
     while (iter.hasNext()) {
          AMViewUsage vu=(AMViewUsage) iter.next();
          String vuDefName=vu.getDefName();
          if (vuDefName!=null && (vuDefName.indexOf(".")>0))
          {
            String packageName=JboNameUtil.getContainerPartOfName(vuDefName);
            String packageDefName=packageName+"."+JboNameUtil.getLastPartOfName(packageName);
            try {
                PackageDefImpl pkg=MetaObjectManager.findPackage(packageDefName);
                if (!packages.contains(pkg)) {
                    packages.add(pkg);
                }    
            }
            catch (JboException e)
            {
                // Ignore exception here but print diagnostic
                if (Diagnostic.isOn())
                    Diagnostic.println("Could not load packages for View Objects");
            }
          }
     }
     return (PackageDefImpl[]) packages.toArray(new PackageDefImpl[packages.size()]);
  }

  /**
   * Returns the platform name unchanged, so stored keys are the names exactly as read.
   */
  private static String convertPlatform( String name){ return name; }


  public void createApplicationModule(String amName,String defName,int sharedScope)
  {
     // Each create* method rejects a name already in its map, then appends to the list and map and
     // increments the count, so the new usage is covered by the next loadComponents.
     if (hasApplicationModule(amName))
      throw new NameClashException(101,amName);
    AppModuleUsage childAM=new AppModuleUsage(this.getDefScope(),amName,defName,sharedScope);
    mAppModuleUsageList.add(amName);
    mAppModuleUsages.put(amName,childAM);
    incrNumComponentsToLoad();
  }

  public void createViewObject(String voName,String defName)
  {
      if (hasViewObject(voName))
       throw new NameClashException(111,voName);
     // The same constructor receives a definition name with true here and a query statement with
     // false in createViewObjectFromQueryStmt.
     AMViewUsage vo=new AMViewUsage(this.getDefScope(),voName,defName,true);
     mViewUsageList.add(voName);
     mViewUsages.put(voName,vo);
     incrNumComponentsToLoad();
  }

  public void createViewObjectFromQueryClauses(String voName, String eoName, String selectClause, String fromClause, String whereClause, String orderByClause)
  {
      if (hasViewObject(voName))
       throw new NameClashException(111,voName);
     // The entity name and query clauses are handed to the usage as given.
     AMViewUsage vo=new AMViewUsage(this.getDefScope(), voName, eoName, selectClause, fromClause, whereClause, orderByClause);
     mViewUsageList.add(voName);
     mViewUsages.put(voName,vo);
     incrNumComponentsToLoad();
  }


  public void createViewObjectFromQueryStmt(String voName, String queryStatement)
  {
      if (hasViewObject(voName))
       throw new NameClashException(111,voName);
     AMViewUsage vo=new AMViewUsage(this.getDefScope(), voName, queryStatement, false);
     mViewUsageList.add(voName);
     mViewUsages.put(voName,vo);
     incrNumComponentsToLoad();
  }


  public void createViewObjectFromQueryStmt(String voName, String queryStatement,String voImplClassName)
  {
      if (hasViewObject(voName))
       throw new NameClashException(111,voName);
    // Recording the implementation class on the usage is the only difference from the two-argument
    // overload.
    AMViewUsage vo=new AMViewUsage(this.getDefScope(), voName, queryStatement, false);

    //Override base ViewObjectImpl class with Custom ViewObjectImpl class
    //setting this overrides the base class name
    vo.setVOImplClassName(voImplClassName);

    mViewUsageList.add(voName);
    mViewUsages.put(voName,vo);
    incrNumComponentsToLoad();
  }
  public void createViewLink(String vlName,String defName,String srcVOName,String destVOName)
  {
      if (hasViewLink(vlName))
       throw new NameClashException(115,vlName);
     // Link usages created here are never reversed, as the final argument is false.
     ViewLinkUsage vl=new ViewLinkUsage(this.getDefScope(),vlName,defName,true,srcVOName,
                                      destVOName,false);
     mViewLinkUsageList.add(vlName);
     mViewLinkUsages.put(vlName,vl);
     incrNumComponentsToLoad();
  }
  
  public void createViewLinkFromEntityAssocName(String vlName,String entityAssocName,String srcVOName,String destVOName)
  {
     if (hasViewLink(vlName))
       throw new NameClashException(115,vlName);
     // Same constructor as createViewLink, but with an entity association name and false in place
     // of a definition name and true.
     ViewLinkUsage vl=new ViewLinkUsage(this.getDefScope(),vlName,entityAssocName,false,srcVOName,
                                      destVOName,false);
     mViewLinkUsageList.add(vlName);
     mViewLinkUsages.put(vlName,vl);
     incrNumComponentsToLoad();
  }
  
  public void createViewLinkBetweenViewObjects(String vlName, String accessorName, String srcVOName, String [] srcAttrNames, String destVOName, String [] destAttrNames, String assocClause)
  {
       if (hasViewLink(vlName))
       throw new NameClashException(115,vlName);
     // The link is described by attribute names on each end and an association clause.
     ViewLinkUsage vl=new ViewLinkUsage(this.getDefScope(),vlName,accessorName, srcVOName,srcAttrNames, destVOName,destAttrNames,assocClause);
     mViewLinkUsageList.add(vlName);
     mViewLinkUsages.put(vlName,vl);
     incrNumComponentsToLoad();
  }

  private void loadServiceMethods(DefElement xmlElement)
  {
    // Only the first ServiceInterface child is read. Each Method adds an entry under its name
    // mapping a comma-joined list of parameter types to the return type, so overloads with
    // different parameter lists coexist; parameters java.lang.String and int give the key
    // "java.lang.String,int", and no parameters give the empty key.
    ArrayList vSI = xmlElement.getChildrenList("ServiceInterface");
    if (vSI.size() == 0)
      return;
    DefElement siElem = (DefElement)vSI.get(0);
    ArrayList vMethods = siElem.getChildrenList("Method");
    for (int i =0; i < vMethods.size(); i++)
    {
      DefElement methElem = (DefElement)vMethods.get(i);
      String methodName = methElem.readString("Name");
      HashMap h = (HashMap)mServiceMethods.get(methodName);
      if (h == null)
      {
        h = new HashMap();
        mServiceMethods.put(methodName, h);
      }
      ArrayList vReturns = methElem.getChildrenList("Return");
      // Each Method needs a Return child, as the first one is read without a check.
      DefElement retElem = (DefElement)vReturns.get(0);
      String returnType = retElem.readString("Type");

      ArrayList vParams = methElem.getChildrenList("Parameter");
      StringBuffer params = new StringBuffer();
      for (int j = 0; j < vParams.size(); j++)
      {
        DefElement paramElem = (DefElement)vParams.get(j);
        if (params.length() > 0)
          params.append(",");
        params.append(paramElem.readString("Type"));
      }

      h.put(params.toString(), returnType);
    }
  }

  public String getReturnTypeForServiceMethod(String methodName, Class[] paramTypes)
  {
    // The key is built with Class.getName, so it matches only type strings written in that form;
    // int gives "int" and String[] gives "[Ljava.lang.String;". An unknown method name or
    // parameter list returns null.
    String returnType = null;
    HashMap h = (HashMap)mServiceMethods.get(methodName);
    if (h != null)
    {
      StringBuffer params = new StringBuffer();
      for (int i = 0; i < paramTypes.length; i++)
      {
        if (params.length() > 0)
          params.append(",");
        params.append(paramTypes[i].getName());
      }
      returnType = (String)h.get(params.toString());
    }
    else
    {
      returnType = null;
    }
    return returnType;
  }

  private void loadServiceViewUsages(DefElement xmlElement)
  {
    // For each ServiceViewUsage, the four flags are read in CAN_ATTR_NAME order into a new array
    // under the usage name; a repeated name replaces the earlier array.
    ArrayList v = xmlElement.getChildrenList("ServiceViewUsage");

    for (int i=0; i<v.size(); i++)
    {
      DefElement elem = (DefElement) v.get(i);

      String svuName = elem.readString("Name");
      boolean[] canAttrValue = new boolean[CAN_ATTR_NAME.length];
      for (int j = 0; j < CAN_ATTR_NAME.length; j++)
      {
        canAttrValue[j] = elem.readBoolean(CAN_ATTR_NAME[j]);
      }
      mServiceViewUsages.put(svuName, canAttrValue);
    }
  }

  public String[] getSvuNames()
  {
    // Names come back in HashMap order, not declaration order.
    Set keys = mServiceViewUsages.keySet();
    String[] svus = (String[])keys.toArray(new String[0]);
    return svus;
  }

  public boolean getSvuCanCreate(String svuName)
  {
    return getSvuCanCRUD(svuName, 0);
  }

  public boolean getSvuCanUpdate(String svuName)
  {
    return getSvuCanCRUD(svuName, 1);
  }

  public boolean getSvuCanDelete(String svuName)
  {
    return getSvuCanCRUD(svuName, 2);
   }
   public boolean getSvuCanMerge(String svuName)
  {
    return getSvuCanCRUD(svuName, 3);
  }

  private boolean getSvuCanCRUD(String svuName, int opNum)
  {
    // An unknown service view usage name gives false for every operation.
    boolean[] canAttrValue = (boolean[])mServiceViewUsages.get(svuName);
    if (canAttrValue != null)
    {
      return canAttrValue[opNum];
    }
    return false;
  }

    
}

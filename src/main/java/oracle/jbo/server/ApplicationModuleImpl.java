package oracle.jbo.server;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import oracle.adf.share.ADFContext;
import oracle.jbo.ApplicationModule;
import oracle.jbo.ApplicationPoolSvcMsgContext;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.ComponentObject;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.JboSerializationException;
import oracle.jbo.JboSyncLock;
import oracle.jbo.JboWarning;
import oracle.jbo.Key;
import oracle.jbo.LocaleContext;
import oracle.jbo.NameClashException;
import oracle.jbo.NoDefException;
import oracle.jbo.NoObjException;
import oracle.jbo.NotConnectedException;
import oracle.jbo.PCollException;
import oracle.jbo.Row;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.Session;
import oracle.jbo.SessionData;
import oracle.jbo.SharedHandle;
import oracle.jbo.StructureDef;
import oracle.jbo.Transaction;
import oracle.jbo.ValidationException;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewLinkAlreadyExistsException;
import oracle.jbo.ViewObject;
import oracle.jbo.client.remote.PooledRequestHandler;
import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.AttributeDefValue;
import oracle.jbo.common.ClientDocument;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.RepConversion;
import oracle.jbo.common.RowSetHelper;
import oracle.jbo.common.TransPostControl;
import oracle.jbo.common.UserAznUtil;
import oracle.jbo.common.ampool.AMStatistics;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.colo.ColoApplicationModuleImpl;
import oracle.jbo.common.ws.WSApplicationModuleImpl;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.common.ws.WSViewObjectImpl;
import oracle.jbo.server.remote.colo.ServerApplicationModuleImpl;
import oracle.jbo.server.security.JboPolicyManager;
import oracle.svcmsg.ServiceMessage;
import oracle.svcmsg.SvcMsgReceiver;
import oracle.svcmsg.SvcMsgSender;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents an application module instance.  An application module
 * contains view objects, view links, nested application modules and
 * component objects.  The root application module owns the transaction
 * and the session; nested modules reach them through the root.
 * <p>All public operations synchronize on the lock returned by
 * getSyncLock(), which is shared by the whole module hierarchy.
 */
public class ApplicationModuleImpl extends ContainerObjectImpl
  implements TransactionListener, WSApplicationModuleMarshaller,
             SvcMsgSender, SvcMsgReceiver, TransPostControl, ApplicationModule
{
  private HashMap mApplicationModules;
  ArrayList mApplicationModuleList;

  private HashMap mViewObjects;
  ArrayList mViewObjectList;

  private HashMap mViewLinks;
  ArrayList mViewLinkList;

  private Session mSession;
  private boolean mIsReferencedBySession;
  private boolean mRequiresConnection;
  private boolean mIsRoot;
  private boolean mIsLoadComponentsLazily;
  private int mNumComponentsToLoad;

  private WSApplicationModuleMarshaller mWSMarshaller;

  private JboExceptionHandler mExHandler;

  private boolean mDeferredValidation;

  /**
   * Database transaction.
   * This field is only used on the root application module.  Nested
   * application modules reach it through the root.
   */
  private DBTransaction mTransaction;

  private int mIsTransactionShared;

  int mNumPendingEvents;

  private boolean mIsApplicationModuleShared;

  private Serializer mAMSerializer;
  private JboSyncLock mSyncLock;
  private boolean mSessionActivated;
  private boolean mIsNameGenerated;

  private ServerApplicationModuleImpl mColoApplicationModule;

  private ApplicationModuleRemoteAdapter mRemoteAdapter;

  private Stack mSnapshotStack;
  private HashMap mSnapshotStackIndexByIdMap;
  private int mSnapshotStackIndex;

  // deferred snapshot: used to enable 'write-gap' optimization
  private SnapshotHandle mDeferredSnapshotHandle;
  private byte[] mDeferredClientData;

  // storage for a 'pointer' to the high-level serialization of connection state
  private byte[] mConnStateData;
  private int mConnStatePassivationId;

  // storage for rowsets to passivate (used for internal access)
  private HashMap mPassivateRSMap;

  // true while activating with client-side objects in batch mode
  private boolean mTmpActivateClient;

  // message handler for service messages from PoolManager
  private ApplicationPoolMessageHandler mPoolMessageHandler;

  private void initFields()
  {
    mApplicationModules = new HashMap(10);
    mApplicationModuleList = new ArrayList(10);
    mViewObjects = new HashMap(50);
    mViewObjectList = new ArrayList(50);
    mViewLinks = new HashMap(50);
    mViewLinkList = new ArrayList(50);

    mIsReferencedBySession = false;
    mRequiresConnection = true;
    mIsRoot = false;
    mIsLoadComponentsLazily = false;
    // -1 means the components were never loaded (see isLoaded). finishLoadingComponents expects
    // the count to reach 0.
    mNumComponentsToLoad = -1;
    mWSMarshaller = null;
    mExHandler = null;
    mDeferredValidation = false;
    mTransaction = null;
    // -1 means not yet computed. isTransactionShared then caches 0 or 1.
    mIsTransactionShared = -1;
    mNumPendingEvents = 0;
    mIsApplicationModuleShared = false;
    mAMSerializer = null;
    mSyncLock = null;
    mSessionActivated = false;
    mIsNameGenerated = false;
    mColoApplicationModule = null;
    mSnapshotStack = null;
    mSnapshotStackIndexByIdMap = null;
    mSnapshotStackIndex = -1;
    mDeferredSnapshotHandle = null;
    mDeferredClientData = null;
    mConnStateData = null;
    mConnStatePassivationId = -1;
    mPassivateRSMap = null;
    mTmpActivateClient = false;
    mPoolMessageHandler = null;
    mReleaseLevel = 1;
    mStatistics = null;
  }

  public static final String DEFAULT_DEF_NAME = JboNameUtil.getLastPartOfName("$DefaultAppModule");
  static final String MTH_createViewLinkFromDefName = "ApplicationModuleImpl.createViewLink";
  static final String MTH_createViewLinkFromEntityAssocName = "ApplicationModuleImpl.createViewLinkFromEntityAssocName";
  static final String MTH_createViewLinkBetweenViewObjects = "ApplicationModuleImpl.createViewLinkBetweenViewObjects";
  private static ApplicationModuleDefImpl mDefaultDef = null;
  private static String sMyName = ApplicationModuleImpl.class.getName();
  private AppModuleRequestHandler mCliReqHandler;
  private int mReleaseLevel;
  private AMStatistics mStatistics;

  // Creates and registers the definition used when no definition name is given
  private static void initDefaultDef()
  {
    if (mDefaultDef == null)
    {
      mDefaultDef = new ApplicationModuleDefImpl();
      mDefaultDef.setName(DEFAULT_DEF_NAME);
      mDefaultDef.setFullName("$DefaultAppModule");
      mDefaultDef.setComponentClass(ApplicationModuleImpl.class);
      MetaObjectManager.insertMetaObject("$DefaultAppModule", mDefaultDef);
    }
  }

  protected ApplicationModuleImpl()
  {
    initFields();
    initDefaultDef();
    setName("");
  }


  /** Return a lock object used by all open view objects. - in return Object that represents the sync Lock. */
  public final Object getSyncLock() {
      // The lock is created lazily. A root creates it under double-checked locking on its own
      // monitor. A nested module copies the root's lock, so one lock guards the whole hierarchy.
      if (mSyncLock == null) {
          if (isRoot()) {
              synchronized(this) {
                if (mSyncLock == null) {
                    mSyncLock = new JboSyncLock();
                }
              }
          } else {
              // A nested module shares the lock of its root; if the root
              // cannot be reached, fall back to a private lock.
              try {
                  ApplicationModuleImpl rootAM = getRootApplicationModule();
                  // If the root cannot be reached, or is null, the nested module gets a private
                  // lock. It keeps that lock and no longer shares the root's.
                  mSyncLock = rootAM == null ? (new JboSyncLock()) : (JboSyncLock)rootAM.getSyncLock();
              } catch (Exception ex) {
                  mSyncLock = new JboSyncLock();
              }
          }
      }

      // With a shared transaction, process events queued by other
      // application modules before handing out the lock.
      if (isTransactionShared() && (mNumPendingEvents > 0))
      {
        ((DBTransactionImpl)getDBTransaction()).processPendingEvents();
      }

      // With a shared transaction, every call runs pending events even when the lock already
      // exists. Callers reach this before entering their synchronized block.
      return mSyncLock;
  }


  /**
   * Creates a new root application module.  Its definition is registered
   * with the session and the new module's activate() method is called
   * with the session.
   */
  public static ApplicationModuleImpl createRootApplicationModule(String appDefName,Session sess)
  {
    int evid = 0;
    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.BC4J_CREATE_ROOTAM,"Create Root Application Module '"+appDefName+"'");

    ApplicationModuleImpl rootApp;
    String name;
    ApplicationModuleDefImpl appDef = null;


    // Null or "$DefaultAppModule" uses the shared default definition and the name "Root".
    // findApplicationModule also accepts "Root" as an alias for the root.
    if (appDefName == null || appDefName.equals("$DefaultAppModule"))
    {
      initDefaultDef();
      appDef = mDefaultDef;
      name = "Root"; // for lack of a better name
    }
    else
    {
      if (JboEnvUtil.inJServer())
      {
        set8iProjectName(sess);
      }
      appDef = ApplicationModuleDefImpl.findDefObject(appDefName);
      name = JboNameUtil.getLastPartOfName(appDefName);
    }

    // Create the root app mod
    rootApp = (ApplicationModuleImpl)createRef(DEFAULT_DEF_NAME,appDef);

    // Set default value on RequiresConnection and read value from the session environment.
    rootApp.mIsRoot = true;
    // The "RequiresConnection" entry must be a Boolean, or the cast fails. Without it the root
    // requires a connection.
    Boolean reqConnect = null;
    if ((sess != null) && (sess.getEnvironment() != null)) {
        reqConnect = (Boolean) (sess.getEnvironment().get("RequiresConnection"));
        if (reqConnect != null) {
            rootApp.mRequiresConnection = reqConnect.booleanValue();
        }
    }

    // Create all of the components
    synchronized (MetaObjectManager.getSingleton().getMapLock())
    {
      // Components are loaded under the MetaObjectManager map lock, before activate(). activate
      // creates the transaction that callCreate checks. If callCreate ran first, every create call
      // would be deferred.
      appDef.loadComponents(rootApp);
    }

    // Register the root definition with the session
    ((SessionImpl)sess).addRootAMDef(appDef);

    // Set up a name for the root
    rootApp.setName(name);

    // We activate here to set the session and any services the object may have
    rootApp.activate(sess);

    // Call the Create call for all components
    rootApp.callCreate(rootApp);

    if (Diagnostic.isOn())
    {
      Diagnostic.println("Created root application module: '" + rootApp.getDefFullName() + "'");
      Diagnostic.println("Locale is: '" + sess.getLocale() + "'");
    }

    // Create the shared handle only if sharing is enabled.
    if (MetaObjectManager.getSharedHandleStatus())
    {
      createXMLSharedDataHandle();
    }

    if (InstrumentedEvent.isActive)
      InstrumentedEvent.endEvent(evid);

    return rootApp;
  }


/**
 * Support for 8i-compatible Item Based MetaData Lookup
 */
  private static void set8iProjectName(Session sess)
  {
    Hashtable env = sess.getEnvironment();
    Object gblSubst = env.get("jbo.project");
    // "jbo.project" must be a String, and it is trimmed before use.
    if (gblSubst != null)
    {
      String globalSubstProj = ((String)gblSubst).trim();
      MetaObjectManager.set8iProjectSub(globalSubstProj);
    }
  }

  /**
   * To create a shared Data Handle for share
   * a single BC4J datahandle accross various Session/Connections.
   * The handle is created only once.
   */
  public static void createSharedDataHandle()
  {
    if (JboEnvUtil.inJServer())
    {

      SharedHandle sdh = MetaObjectManager.getSharedHandle();

      long sysTime  = java.lang.System.currentTimeMillis();
           String handleName = "Shared_BC4J_" + sysTime ;
           String hndName    = null;

      // The handle is created only once, named from the current time in milliseconds.
      if (MetaObjectManager.getSharedHandleName() == null)
      {
              hndName = sdh.create(handleName);
      }


      if (hndName != null)
      {
              MetaObjectManager.setSharedHandleName(hndName);
              if (Diagnostic.isOn())
          {
                Diagnostic.println("Success in creating Shared Data Handle " + handleName);
          }
      }

    }
    else
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Session not in Oracle 8i : Failed to create Handle");
      }
    }
  }

  /**
   * To create a shared Data Handle, from BC4J XMLized ROOT...
   * for share a single BC4J handle between various Session/Connections.
   */
  public static void createXMLSharedDataHandle()
  {
    if (JboEnvUtil.inJServer())
    {
      SharedHandle sdh = MetaObjectManager.getSharedHandle();

      long sysTime  = java.lang.System.currentTimeMillis();

      String handleName = "Shared_BC4J_" + sysTime ;
      String hndName = null;

      if (MetaObjectManager.getSharedHandleName() == null)
        hndName = sdh.create(handleName);

      if (hndName != null)
      {
        MetaObjectManager.setSharedHandleName(hndName);
        if (Diagnostic.isOn())
          Diagnostic.println("Success in creating Shared Data Handle " + handleName);
      }

    }
    else
    {
      if (Diagnostic.isOn())
        Diagnostic.println("Session not in Oracle 8i : Failed to create Handle");
    }
  }


  /**
   * Activates this Object: stores the session and creates (or joins a
   * shared) transaction.
   */
  protected void activate(Session session) throws IllegalStateException
  {
    synchronized(getSyncLock())
    {
        // Check for already being activated
        if (mSession != null) throw new IllegalStateException("Already Activated");

        // A module activates only once. A second call throws even with the same session.
        mSessionActivated = true;
        mIsRoot = true;

        mSession = session;


        // create the transaction
        if (useNullDBTransaction())
        {
            // useNullDBTransaction reads mSession, so the session must be stored before the
            // transaction is chosen.
            NullDBTransactionImpl txn = DatabaseTransactionFactory.getFactory().createNullTransaction();
            txn.setTxnApplicationModuleImpl(this);
            mTransaction = txn;
        } else {
        	DBTransactionImpl txn = null;
        	String transName = getSharedTransactionName();
        	// With "jbo.shared.txn" set, the transaction is shared through MetaObjectManager under
        	// this prefixed name. The first root to activate creates and registers it, and later
        	// roots join it.
        	String momName = "__Shared__Transaction__" + transName;

        	if(transName != null) {
        		txn = (DBTransactionImpl) MetaObjectManager.getSingleton().findLoadedObject(momName);
        	}

          	if(txn == null) {
                txn = DatabaseTransactionFactory.getFactory().create();
    	        txn.setTxnApplicationModuleImpl(this);
	            mTransaction = txn;
	        	txn.beginTransaction();

	        	if(transName != null) {
	        		MetaObjectManager.insertMetaObject(momName, txn);
	        	}
	        } else {
	            // Joining rebinds the shared transaction to this module, and beginTransaction is
	            // not called again.
	            txn.setTxnApplicationModuleImpl(this);
	            mTransaction = txn;
	        }
        }
    }
  }


  /** Sets the def of the ApplicationModuleImpl and reads its lazy-loading setting.

    - @param obj
   */
  void setDef(DefObject obj)
  {
    super.setDef(obj);
    if (obj != null)
    {
      // The lazy-loading setting follows the definition each time a non-null def is set.
      mIsLoadComponentsLazily = getApplicationModuleDef().isLoadComponentsLazily();
    }
  }

  /**
   * Checks if the application module is loaded lazily.

    - @return value for the loadComp flag

  */
  public boolean isLoadComponentsLazily()
  {
    return mIsLoadComponentsLazily;
  }


  /**
   * Sets whether the components within the application module are loaded lazily.

    - @param isLoadComponentsLazily, true if yes else false
   */
  public void setLoadComponentsLazily(boolean isLoadComponentsLazily)
  {
    mIsLoadComponentsLazily = isLoadComponentsLazily;
  }


  /**
   * Loads the non-loaded components of the application module.

    - @param recurse the recurse
   */
  public void finishLoadingComponents(boolean recurse)
  {
    if (mNumComponentsToLoad == 0)
    {
      return; // done
    }

    ApplicationModuleDefImpl amDef = getApplicationModuleDef();
    // With -1 the definition loads the components first. The per-name loads below must bring the
    // count to zero, or the check after them throws.
    if (mNumComponentsToLoad == -1)
    {
      // Haven't loaded any components yet
      amDef.loadComponents(this);
    }

    String[] names;
    String name;

    names = amDef.getViewObjectNames();
    for (int j = 0; j < names.length; j++)
    {
      name = names[j];
      // A ChildRemovedMarker counts as present, so children removed in lazy mode are not reloaded
      // here.
      if (mViewObjects.get(name) == null)
      {
        amDef.loadViewObject(this, name);
      }
    }

    names = amDef.getViewLinkNames();
    for (int j = 0; j < names.length; j++)
    {
      name = names[j];
      if (mViewLinks.get(name) == null)
      {
        amDef.loadViewLink(this, name);
      }
    }

    names = amDef.getApplicationModuleNames();
    for (int j = 0; j < names.length; j++)
    {
      name = names[j];
      if (mApplicationModules.get(name) == null)
      {
        amDef.loadApplicationModule(this, name);
      }
    }

    names = amDef.getComponentObjectNames();
    for (int j = 0; j < names.length; j++)
    {
      name = names[j];
      if (mComponents.get(name) == null)
      {
        amDef.loadComponentObject(this, name);
      }
    }

    // This integrity check is needed because the count is decremented only by the individual
    // loads.
    if(mNumComponentsToLoad != 0)
    {
      throw new JboException("Internal error: NumComponentsToLoad not zero after finishLoadingComponents");
    }

    if (recurse)
    {
      ApplicationModule[] am = getApplicationModuleImpls();
      for (int i = 0; i < am.length; i++)
      {
        ((ApplicationModuleImpl)am[i]).finishLoadingComponents(recurse);
      }
    }
  }


  /**
   * Returns the def object for this application module.
   */
  public ApplicationModuleDefImpl getApplicationModuleDef()
  {
    return (ApplicationModuleDefImpl)getDef();
  }


  /**
   * Returns true if this object is the root application module.
   */
  public boolean isRoot()
  {
    return mIsRoot;
  }


  /**
   * Applies personalization to the object and calls its create callback,
   * but only when the transaction is connected or the root does not
   * require a connection.  Otherwise the call is deferred until connect.

    - @param obj the component whose create callback is called.
   */
  void callCreate(ComponentObjectImpl obj)
  {
    Transaction trans;

    // DB access should be deferred until needed -- some "creates" start
    //  up the DB

    if ((trans = getTransaction()) != null && ((DBTransaction) trans).isConnected(false) || !getRootApplicationModule().mRequiresConnection)
    {
      // This runs only when the transaction exists and is connected, or when the root does not
      // require a connection. Otherwise makeDeferredCreateCalls runs it after connect.
      obj.applyPersonalization();
      obj.callCreate();
    }
  }

  /**
   * This is to call callCreate method of the dependents which could not be
   * called earlier since the transaction was not connected.  This method is
   * called after the connection is established.
   */
  void makeDeferredCreateCalls()
  {
    // Order of the deferred calls: this module, its view objects, nested modules (fully and
    // recursively), view links, then component objects.
    callCreate(this);

    int j;

    for (j = 0; j < mViewObjectList.size(); j++)
    {
      callCreate((ComponentObjectImpl) mViewObjectList.get(j));
    }

    for (j = 0; j < mApplicationModuleList.size(); j++)
    {
      ((ApplicationModuleImpl) mApplicationModuleList.get(j)).makeDeferredCreateCalls();
    }

    for (j = 0; j < mViewLinkList.size(); j++)
    {
      callCreate((ComponentObjectImpl)mViewLinkList.get(j));
    }

    for (j = 0; j < mComponentList.size(); j++)
    {
      callCreate((ComponentObjectImpl) mComponentList.get(j));
    }
  }


  /**
   * Adds the (ViewObjectImpl or ViewLinkImpl or
   * ApplicationModuleImpl or ComponentObjectImpl) to its
   * object list and stores it in a map by name for locating later.
   */
  protected void addChild(ComponentObjectImpl object)
  {
    super.addChild(object);
    String oName = object.getName();

    if (object instanceof ViewObjectImpl)
    {
      mViewObjects.put(oName,object);
      mViewObjectList.add(object);
      // Proxy names are set on the view object as soon as it is registered.
      getApplicationModuleDef().setProxyNames((ViewObjectImpl) object);
    }
    else if (object instanceof ViewLinkImpl)
    {
      mViewLinks.put(oName,object);
      mViewLinkList.add(object);
    }
    else if (object instanceof ApplicationModuleImpl)
    {
      mApplicationModules.put(oName,object);
      mApplicationModuleList.add(object);
    }
    else if (object instanceof ComponentObjectImpl)
    {
      mComponents.put(oName, object);
      mComponentList.add(object);
    }
  }


  /**
   * removes the ComponentObjectImpl taken as parameter from its
   * object list and from the map where it has been stored earlier.
   */
  protected void removeChild(ComponentObjectImpl object)
  {
    if (object.getParent()==this)
    {
      String name = object.getName();

      if (object instanceof ViewObjectImpl)
      {
        object.setDef(null);
        mViewObjects.remove(name);
        mViewObjectList.remove(object);
        // In lazy mode, a removed child declared in the definition is replaced by
        // ChildRemovedMarker. Lazy lookups then return null instead of loading it again. Component
        // objects never get a marker.
        if (isLoadComponentsLazily() && getApplicationModuleDef().hasViewObject(name))
        {
          mViewObjects.put(name,new ChildRemovedMarker());
        }
      }
      else if (object instanceof ViewLinkImpl)
      {
        object.setDef(null);
        mViewLinks.remove(name);
        mViewLinkList.remove(object);
        if (isLoadComponentsLazily() && getApplicationModuleDef().hasViewLink(name))
        {
          mViewLinks.put(name,new ChildRemovedMarker());
        }
      }
      else if (object instanceof ApplicationModuleImpl)
      {
        object.setDef(null);
        mApplicationModules.remove(name);
        mApplicationModuleList.remove(object);
        if (isLoadComponentsLazily() && getApplicationModuleDef().hasApplicationModule(name))
        {
          mApplicationModules.put(name,new ChildRemovedMarker());
        }
      }
      else if (object instanceof ComponentObjectImpl)
      {
        object.setDef(null);
        mComponents.remove(name);
        mComponentList.remove(object);
      }
    }
    // The superclass removal runs even when the object has another parent.
    super.removeChild(object);
  }


  /**
   * Gets the short defintion name of this Application Module Def.

    - @return the definition name.
  */
  public String getDefName()
  {
    ApplicationModuleDefImpl def = getApplicationModuleDef();

    if (def == null)
    {
      Diagnostic.ASSERT(false,"ApplicationModuleImpl's def is null");
    }

    return (def == null) ? DEFAULT_DEF_NAME : def.getName();
  }

  /**
   * Gets the full name of this application module's definition.
   - @return the full definition name.

  */
  public String getDefFullName()
  {
    ApplicationModuleDefImpl def = getApplicationModuleDef();

    if (def == null)
    {
      Diagnostic.ASSERT(false,"ApplicationModuleImpl's def is null");
    }

    return (def == null) ? "$DefaultAppModule" : def.getFullName();
  }


  /**
   * Creates an ApplicationModuleImpl using the applicationModuleDefName.
   * The applicationModuleName is optional.
   */
  public ApplicationModule createApplicationModule(String amName,String defName)
  {
    return createApplicationModuleImpl(amName,(defName!=null && defName.length()>0) ? ApplicationModuleDefImpl.findDefObject(defName) : null,true);
  }


  // Finds a nested application module by a (possibly dotted) name relative
  // to this module, loading it if components are loaded lazily.
  ApplicationModuleImpl doFindApplicationModule(String amName)
  {
    String firstPart = JboNameUtil.getFirstPartOfName(amName);
    String remPart = JboNameUtil.getRemainingPartOfName(amName);
    Object appMod = mApplicationModules.get(firstPart);
    if (isLoadComponentsLazily())
    {
      if (appMod instanceof ChildRemovedMarker)
      {
        return null; // no longer exists
      }
      if (appMod == null)
      {
        // now load it
        appMod = getApplicationModuleDef().loadApplicationModule(this,firstPart);
      }
    }

    // Dotted names resolve one part per level. For "A.B", A is resolved here and B inside A, with
    // lazy loading applied at each level.
    if (appMod != null && remPart != null)
    {
      appMod = ((ApplicationModuleImpl)appMod).doFindApplicationModule(remPart);
    }
    return (ApplicationModuleImpl)appMod;
  }

  // Finds an object by the name parts in [begIndx, endIndx) within this
  // application module.  Calls itself recursively to support nesting of
  // application modules.  Returns null if not found.
  Object findObjectOfName(String[] nameParts, Class type, int begIndx, int endIndx)
  {
    Object obj = null;
    String firstPart = nameParts[begIndx];

    // For a single part the search order is view object, application module, view link, component
    // object. A view object and a nested module with the same name resolve to the view object.
    if (endIndx - begIndx == 1 )
    {
      ViewObject vo;
      ApplicationModule am;
      ViewLink vl;

      // First look for a view object
      if (
           ( (type == null) || (type == ViewObject.class) )
           &&
           ( (vo = findViewObject(firstPart)) != null )
         )
      {
        return vo;
      }
      // Next, look for an application module
      else if (
                ( (type == null) || (type == ApplicationModule.class) )
                &&
                ( (am = findApplicationModule(firstPart)) != null )
              )
      {
        return am;
      }
      // Next check for a viewlink
      else if (
                ( (type == null) || (type == ViewLink.class) )
                &&
                ( (vl = findViewLink(firstPart)) != null )
              )
      {
        return vl;
      }

      ComponentObject co;
      if (
          ( (type == null) || (type == ComponentObject.class) )
          &&
          ( (co = findComponentObject(firstPart)) != null )
         )
      {
        return co;
      }

      // not found
      return null;
    }
    else
    {
      // Check viewObject.RowSetName or viewObject.RowSetName.RowSetIteratorName
      // Look for a viewObject first.
      ViewObject vo;
      RowSet rs;
      // Two or three parts are first tried as viewObject.rowSet or viewObject.rowSet.iterator. An
      // empty part, as in "A..B", reaches findViewObject, which throws.
      if (
           (endIndx - begIndx == 2) || (endIndx - begIndx == 3)
         )
      {
        String secondPart = nameParts[begIndx + 1];
        if (
              ( (type == null) || (endIndx - begIndx == 2 && type == RowSet.class) || (endIndx - begIndx == 3 && type == RowSetIterator.class) )
              &&
              ( (vo = findViewObject(firstPart)) != null )
              &&
              ( (rs = vo.findRowSet(secondPart)) != null )
           )
        {
          if (endIndx - begIndx == 2)
          {
            return rs;
          }
          else
          {
            // look for RowSetIterator
            // Check voName.rsName.riName
            RowSetIterator rsi;
            String thirdPart = nameParts[begIndx + 2];
            if ((rsi = rs.findRowSetIterator(thirdPart)) != null)
            {
              return rsi;
            }
          }
        }
      }
    }


    // Nothing found yet, so go down the ApplicationModule hierarchy
    if (obj == null)
    {
      ApplicationModule am;
      // If nothing matched, the first part is taken as a nested module and the search repeats one
      // level down. For example, "Sub.Dept" finds Dept in Sub.
      if ( (am = findApplicationModule(firstPart)) != null)
      {
        obj = ((ApplicationModuleImpl)am).findObjectOfName(nameParts, type, begIndx+1, endIndx);
      }
    }

    return obj;
  }

  /**
   * Finds an object contained within this ApplicationModuleImpl.
   * <p>The following are searched for in order until a match is found; an
   *   exact match is required:
   * <ul>
   *   <li> ViewObject </li>
   *   <li> ApplicationModule </li>
   *   <li> ViewLink </li>
   *   <li> ComponentObject </li>
   *   <li> ViewObject.RowSet </li>
   *   <li> ViewObject.RowSet.RowSetIterator </li>
   * </ul>
   * This routine calls itself recursively to support nesting of
   * application module instances. - in String objName The name of the object to find.

    - @return the object or null if not found.
  */
  public Object findObject(String objName)
  {
    return findObject(objName,null);
  }

  /**
   * Finds an object contained within this ApplicationModuleImpl that
   * matches the objName and type parameters objName The name of the
   * object to find. - in Class type Type of the object toFind

    - @return the object or null if not found.
  */
  public Object findObject(String objName,Class type)
  {
    ArrayList nameParts = new ArrayList(2);
    int indx;
    String name = objName;

    // Split the dotted name into its parts
    while ((indx = name.indexOf('.')) >= 0)
    {
      // Every dot splits. "A.B.C" gives [A,B,C], and a name with no dot gives one part.
      String part = name.substring(0, indx);
      name = name.substring(indx + 1);
      nameParts.add(part);
    }
    nameParts.add(name);

    return findObjectOfName((String[]) nameParts.toArray(new String[nameParts.size()]),type,0,nameParts.size());
  }


  /**
   * Finds an ApplicationModuleImpl with the name amName.

    - @param amName the name of the application module instance. If empty then
              the root application module is returned.
    - @return the application module instance or null if not found.
  */
  public ApplicationModule findApplicationModule(String amName)
  {
    ApplicationModuleImpl root = getRootApplicationModule();

    ApplicationModule appMod;
    // An empty or null name returns the root itself.
    if (isEmpty(amName))
    {
      appMod = root;
    }
    else
    {
      appMod = doFindApplicationModule(amName);

      if (appMod == null)
      {
        if (root != null)
        {
          String firstPart = JboNameUtil.getFirstPartOfName(amName);
          String remPart = JboNameUtil.getRemainingPartOfName(amName);
          // The root's own name or "Root" as the first part is stripped, and "Root" alone returns
          // the root. The search runs first relative to this module, then from the root.
          if (firstPart.equals(root.getName()) || firstPart.equals("Root"))
          {
            if (remPart == null)
              return root;
            amName = remPart;
          }

          // Now, find the AM from the root
          appMod = root.doFindApplicationModule(amName);
        }
      }
    }

    return appMod;
  }


  /**
   * Returns the names of the loaded ApplicationModuleImpls in this instance.

    - @return the string names of the ApplicationModules.
  */
  public String[] getApplicationModuleNames()
  {
    return getApplicationModuleNames(true,false);
  }


/**
 * Returns the names of the application modules which are currently
 * loaded in and/or defined within this instance.
 * - in boolean inclLoadedOnes include names of loaded application modules
 * - in boolean inclNotLoadedOnes include names from the definition

- @return the string names of the ApplicationModuleImpls.
*/
  public String [] getApplicationModuleNames(boolean inclLoadedOnes, boolean inclNotLoadedOnes)
  {
    ArrayList appModNames = null;
    int noAppModNames = 0;
    String[] defNames = null;
    int noDefNames = 0;

    ApplicationModuleDefImpl amDef = getApplicationModuleDef();
    if (inclLoadedOnes)
    {
      appModNames = mApplicationModuleList;
      noAppModNames = mApplicationModuleList.size();
    }
    if (inclNotLoadedOnes)
    {
      defNames = amDef.getApplicationModuleNames();
      noDefNames = defNames.length;
    }
    if (noAppModNames == 0 && noDefNames == 0)
    {
      return new String[0];
    }

    // With no loaded names, a copy of the definition names is returned so callers cannot alter the
    // definition's array.
    if (noAppModNames == 0 && defNames != null)
    {
      return defNames.clone();
    }

    // Loaded names come first in load order, then definition names not yet listed. For example,
    // loaded [A,C] and defined [A,B] give [A,C,B].
    ArrayList strArry = new ArrayList(noAppModNames + noDefNames);
    // add loaded app mods
    int j;
    for (j = 0; j < noAppModNames; j++)
    {
      strArry.add(((ApplicationModule)appModNames.get(j)).getName());
    }

    // add app mod defs if not already loaded
    for (int k = 0; k < noDefNames; k++)
    {
      if (!strArry.contains(defNames[k]))
      {
        strArry.add(defNames[k]);
        j++;
      }
    }

    return (String[])strArry.toArray(new String[strArry.size()]);
  }

  /**
   * Method for TransactionPostControl interface.
   */
   public void transPostPushback(int hdl)
   {
     transPostRowOp(11, hdl);
   }


  /**
   * Method for TransactionPostControl interface.
   */
  public void transPostRemove(int hdl)
  {
    transPostRowOp(12, hdl);
  }


  /**
   * Method for TransactionPostControl interface.
   */
  public void transPostRevert(int hdl)
  {
    transPostRefresh(14,hdl);
  }


  /**
   * Method for TransactionPostControl interface.
   */
  public void transPostRefresh(int refreshMode, int hdl)
  {
    // refreshMode is used directly as the op code. Only 11, 12, 14, 15 and 16 do anything, and any
    // other value is silently ignored.
    transPostRowOp(refreshMode, hdl);
  }


  /**
   * Method for TransactionPostControl interface.
   */
  public void transPostRowOp(int op, int hdl)
  {
    synchronized(getSyncLock())
    {
      DBTransactionImpl dbTrans = (DBTransactionImpl) getDBTransaction();
      Entity ent = dbTrans.getTransPostListener(hdl);

      // The refresh ops (14, 15, 16) throw RowNotFoundException for an unknown handle. The
      // listener ops (11, 12) ignore it.
      switch (op)
      {
      case 15:
        {
          if (ent==null) throw new RowNotFoundException(hdl);
          ent.refresh(1);
          break;
        }
      case 14:
        {
          if (ent==null) throw new RowNotFoundException(hdl);
          ent.refresh(0);
          break;
        }
      case 16:
        {
          if (ent==null) throw new RowNotFoundException(hdl);
          ent.refresh(10);
          break;
        }
      case 12:
        {
          if (ent != null)
          {
            dbTrans.removeTransactionPostListener(ent);
          }
          break;
        }
      case 11:
        {
          // Op 11 removes the entity and adds it back as a post listener.
          if (ent != null)
          {
            dbTrans.removeTransactionPostListener(ent);
            dbTrans.addTransactionPostListener(ent);
          }
          break;
        }
      }
    }
  }


  /**
   * Method for TransactionPostControl interface.
   */
  public Object transPostGetAttr(int op, int hdl, int index, String name)
  {
    synchronized(getSyncLock())
    {
      Object retVal = null;
      DBTransactionImpl dbTrans = (DBTransactionImpl) getDBTransaction();
      // The handle must name a registered entity, because every op below dereferences it. An
      // unknown op returns null.
      Entity ent = dbTrans.getTransPostListener(hdl);

      switch (op)
      {
      case 101:
        {
          retVal = ent.getAttribute(index);
          break;
        }
      case 20:
        {
          retVal = getAttributeDefs(ent.getStructureDef());
          break;
        }
      case 102:
        {
          retVal = ent.getAttribute(name);
          break;
        }
      case 131:
        {
          retVal = new Integer(ent.getAttributeCount());
          break;
        }
      case 132:
        {
          retVal = new Integer(ent.getAttributeIndexOf(name));
          break;
        }
      }

      return retVal;
    }
  }


  /**
   * Method for TransactionPostControl interface.
   */
  public void transPostSetAttr(int op, int hdl, int index, String name, Object value)
  {
    synchronized(getSyncLock())
    {
      DBTransactionImpl dbTrans = (DBTransactionImpl) getDBTransaction();
      Entity ent = dbTrans.getTransPostListener(hdl);
      switch (op)
      {
      case 111:
        {
          ent.setAttribute(index, value);
          break;
        }
      case 122:
        {
          ent.setAttribute(name, value);
          break;
        }
      }
    }
  }


  /**
   * Method for TransactionPostControl interface.
   */
  public void transPostSetAttrValues(int hdl, List names, List values)
  {
    synchronized(getSyncLock())
    {
      DBTransactionImpl dbTrans = (DBTransactionImpl) getDBTransaction();
      Entity ent = dbTrans.getTransPostListener(hdl);

      ent.setAttributeValues(names, values);
    }
  }

  /**
   * Returns the entity row associated with the handle.

    - @param  eRowHandle    the entity row handle.

  */
  public Row getEntityRowFromHandle(int eRowHandle)
  {
    return ((DBTransactionImpl) getDBTransaction()).getTransPostListener(eRowHandle);
  }

  /**
   * This is a NO OP implementation for consistency with WSAPPMOD
   */
  public void sync()
  {
    // Nothing to do for AMImpl, but is useful for WSAppMod case
  }

  // Working Set Marshaller Implementation

  public void setBoundToWorkingSet(boolean b)
  {
  }


  public void setSyncMode(int mode)
  {
  }


  public void setWorkingSetMarshaller(WSApplicationModuleMarshaller marshaller)
  {
    mWSMarshaller = marshaller;
  }

  public WSApplicationModuleMarshaller getWorkingSetMarshaller()
  {
    return mWSMarshaller;
  }

  public void detach()
  {
  }


  // callback to indicate that activation from a passivated state is complete.
  public void afterActivation(int activationMode)
  {
  }


  // Callback from root of working set to indicate an attached working set
  // - in WSApplicationModuleImpl wsam The WSApplicationModuleImpl to bind
  public void bindToWorkingSet(WSApplicationModuleImpl wsam)
  {
  }


  public WSApplicationModuleImpl getCurrentWorkingSet()
  {
    if (mWSMarshaller != null)
    {
      return mWSMarshaller.getCurrentWorkingSet();
    }
    else
    {
      return null;
    }
  }

  public boolean hasPendingDataPosts()
  {
    return false;
  }


  private void checkWSMarshaller()
  {
    if (mWSMarshaller == null)
    {
      // getColoApplicationModule is called so that the colocated module gets created, which may
      // install the marshaller. If it is still null, only an assertion reports it.
      getColoApplicationModule();
      if (mWSMarshaller == null)
      {
        Diagnostic.ASSERT(false,"WorkingSet Marshaller is null");
      }
    }
  }

  // This is needed on the Working Set
  public ApplicationModule createWorkerApplicationModule(Object sessionCookie)
  {
    PooledRequestHandler workerAM = PooledRequestHandler.createInstance(getColoApplicationModule().riGetApplicationModuleInfo(), (SessionCookie)sessionCookie);
    workerAM.init(getSession().getEnvironment());
    return workerAM.getApplicationModule();
  }

  public AppModuleRequestHandler getAppModuleRequestHandler()
  {
    // The request handler is created once and cached for the module's lifetime.
    if (mCliReqHandler == null) {
      ColoApplicationModuleImpl reqHandler = ColoApplicationModuleImpl.createClientApplicationModule(getColoApplicationModule());
      reqHandler.init(getSession().getEnvironment());
      mCliReqHandler = reqHandler.getApplicationModule();
    }

    return mCliReqHandler;
  }

  public void syncWorkingSet(WSApplicationModuleImpl wsAM)
  {
    // The order matters: init the working set, sync it, let it work, then finish with
    // isEndOfSvcMsg false.
    wsAM.doInit();
    checkWSMarshaller();
    mWSMarshaller.syncWorkingSet(wsAM);
    wsAM.doWork();
    mWSMarshaller.finishSyncWorkingSet(wsAM,false);
  }

  public void finishSyncWorkingSet(WSApplicationModuleImpl wsAM, boolean isEndOfSvcMsg)
  {
    // Not Implemented on AMImpl
  }

  // ServiceMessage interface implementation
  public ServiceMessage sendWorkingSetRequests(String reqName, WSApplicationModuleImpl wsAM, ServiceMessage msg)
  {
    checkWSMarshaller();
    return mWSMarshaller.sendWorkingSetRequests(reqName,wsAM, msg);
  }


  public String getResponseName()
  {
    checkWSMarshaller();
    return mWSMarshaller.getResponseName();
  }


  public int getRemoteObjectId(Object obj)
  {
    checkWSMarshaller();
    return mWSMarshaller.getRemoteObjectId(obj);
  }


  public Object marshal(Object obj)
  {
    checkWSMarshaller();
    return mWSMarshaller.marshal(obj);
  }


  public Object marshalForActivate(Object obj)
  {
    if (mWSMarshaller != null)
    {
      return mWSMarshaller.marshalForActivate(obj);
    }
    return null;
  }


  public void addResponse(Serializable resp)
  {
    checkWSMarshaller();
    mWSMarshaller.addResponse(resp);
  }


  public void setDataModelRefresh(boolean b)
  {
    checkWSMarshaller();
    mWSMarshaller.setDataModelRefresh(b);
  }

  public ObjectMarshaller getObjectMarshaller()
  {
    checkWSMarshaller();
    return mWSMarshaller.getObjectMarshaller();
  }

  public int getSyncMode()
  {
    return 1;
  }

/**
 * Returns the names of the loaded view objects.
 */

  public String[] getViewObjectNames()
  {
    return getViewObjectNames(true,false);
  }


/**
 * Returns the view object names which are currently loaded in and/or
 * defined within this instance. - in boolean inclLoadedOnes Boolean to control
 * whether to include view objects already loaded or not. - in boolean
 * inclNotLoadedOnes Boolean to control whether to include names from the
 * definition.

- @return the string names of the ViewObjectImpls.
*/
  public String[] getViewObjectNames(boolean inclLoadedOnes, boolean inclNotLoadedOnes)
  {
    ArrayList voNames = null;
    int noVONames = 0;
    String[] defNames = null;
    int noDefNames = 0;

    ApplicationModuleDefImpl amDef = getApplicationModuleDef();
    if (inclLoadedOnes)
    {
      voNames = mViewObjectList;
      noVONames = mViewObjectList.size();
    }
    if (inclNotLoadedOnes)
    {
      defNames = amDef.getViewObjectNames();
      noDefNames = defNames.length;
    }
    if (noVONames == 0 && noDefNames == 0)
    {
      return new String[0];
    }

    if (noVONames == 0 && defNames != null)
    {
      return defNames.clone();
    }

    ArrayList strArry = new ArrayList(noVONames + noDefNames);
    // add loaded view objects
    int j;
    for (j = 0; j < noVONames; j++)
    {
      strArry.add(((ViewObject)voNames.get(j)).getName());
    }

    // add view object defs if not already loaded
    for (int k = 0; k < noDefNames; k++)
    {
      if (!strArry.contains(defNames[k]))
      {
        strArry.add(defNames[k]);
        j++;
      }
    }

    return (String[])strArry.toArray(new String[strArry.size()]);
  }


  /**
   * Returns the names of the view links which are currently loaded
   * within this instance.
   */
  public String[] getViewLinkNames()
  {
    return getViewLinkNames(true,false);
  }


/**
 * Returns the names of the view links which are currently loaded in and/or
 * defined within this instance. - in boolean inclLoadedOnes controls whether
 * to include view links already loaded or not. - in boolean inclNotLoadedOnes
 * controls whether to include names from the definition.

- @return the string names of the ViewLinkImpls.
*/
  public String[] getViewLinkNames(boolean inclLoadedOnes, boolean inclNotLoadedOnes)
  {
    ArrayList vlNames = null;
    int noVLNames = 0;
    String[] defNames = null;
    int noDefNames = 0;

    ApplicationModuleDefImpl amDef = getApplicationModuleDef();
    if (inclLoadedOnes)
    {
      vlNames = mViewLinkList;
      noVLNames = mViewLinkList.size();
    }
    if (inclNotLoadedOnes)
    {
      defNames = amDef.getViewLinkNames();
      noDefNames = defNames.length;
    }
    if (noVLNames == 0 && noDefNames == 0)
    {
      return new String[0];
    }

    if (noVLNames == 0 && defNames != null)
    {
      return defNames.clone();
    }

    ArrayList strArry = new ArrayList(noVLNames + noDefNames);
    // add loaded view links
    int j;
    for (j = 0; j < noVLNames; j++)
    {
      strArry.add(((ViewLink)vlNames.get(j)).getName());
    }

    // add view link defs if not already loaded
    for (int k = 0; k < noDefNames; k++)
    {
      if (!strArry.contains(defNames[k]))
      {
        strArry.add(defNames[k]);
        j++;
      }
    }

    return (String[])strArry.toArray(new String[strArry.size()]);
  }


  /**
   * Returns the view links which are currently part of this application
   * instance.

    @return ViewLink array

  */
  public ViewLinkImpl[] getViewLinks()
  {
    return (ViewLinkImpl[])mViewLinkList.toArray(new ViewLinkImpl[mViewLinkList.size()]);
  }



  // Verifies the master and detail view objects and returns a valid,
  // unused view link name (generated from nameBase if viewLinkName is empty).
  String verifyViewLinkParams(String viewLinkName, String nameBase, ViewObject master, ViewObject detail, String methodName, boolean checkName)
  {
    if (master == null)
    {
      throw new InvalidParamException(methodName, "master", "null", "null not allowed");
    }
    if (detail == null)
    {
      throw new InvalidParamException(methodName, "detail", "null", "null not allowed");
    }

    // Containment is checked only when not 903-compatible. Each end's module must be this module
    // or one of its ancestors.
    if (!MetaObjectManager.getSingleton().is903Compatible())
    {
        ApplicationModuleImpl voAM;
        ApplicationModuleImpl parent;

        // Check that the views are contained within this app module's hierarchy.
        voAM = (ApplicationModuleImpl)master.getApplicationModule();
        if (voAM != this)
        {
            // The loop walks up the parent chain until it meets the view object's module or runs
            // out of parents.
            for(parent = (ApplicationModuleImpl)getParent(); parent != null && parent != voAM; parent = (ApplicationModuleImpl)parent.getParent());
            if (parent == null)
            {
              throw new InvalidOperException(CSMessageBundle.class,"26058",new Object[]{viewLinkName,getName(),master.getName(),master.getApplicationModule().getName()});
            }
         }
      voAM = (ApplicationModuleImpl)detail.getApplicationModule();
      if (voAM != this)
      {
         for(parent = (ApplicationModuleImpl)getParent(); parent != null && parent != voAM; parent = (ApplicationModuleImpl)parent.getParent());
         if (parent == null)
         {
           throw new InvalidOperException(CSMessageBundle.class,"26058",new Object[]{viewLinkName,getName(),detail.getName(),detail.getApplicationModule().getName()});
         }
      }
    }

    boolean genVLName = isEmpty(viewLinkName);
    if (isEmpty(nameBase))
    {
      nameBase = "ViewLink";
    }

    // Check view link name and verify that name is not being reused.
    Object obj;
    // Generated names are retried until a free one comes up. An explicit name must be valid and
    // free, or it throws.
    do
    {
      if (genVLName)
      {
        viewLinkName = JboNameUtil.getInstNameFromDefName(nameBase);
      }
      else
      {
        if (!JboNameUtil.isNameValid(viewLinkName))
        {
          throw new InvalidObjNameException(115, viewLinkName);
        }
      }
      // In lazy mode, a name declared in the definition but not yet loaded counts as taken. A
      // ChildRemovedMarker slot counts as free. With checkName false, any name is accepted.
      if (!checkName ||
          (obj = mViewLinks.get(viewLinkName)) == null && (!isLoadComponentsLazily() || !getApplicationModuleDef().hasViewLink(viewLinkName))||
          obj instanceof ChildRemovedMarker)
      {
        break;
      }
      if (!genVLName)
      {
        throw new NameClashException(115, viewLinkName);
      }
    } while(true);

    return viewLinkName;
  }

  void verifyViewLinkAttributes(ViewObjectImpl view, AttributeDef[] attrs, String methodName)
  {
    ViewAttributeDefImpl[] viewAttrs = view.getViewAttributeDefImpls();
    boolean found;
    for (int i = 0; i < attrs.length; i++)
    {
      found = false;
      for (int j=0; j < viewAttrs.length; j++)
      {
        if ((AttributeDefImpl)attrs[i] == viewAttrs[j].getAttributeDefImpl())
        {
          found = true;
          break;
        }
      }
      if (!found)
      {
        throw new InvalidParamException(methodName,"view",view.getName(),"attribute "+attrs[i].getName()+" not found");
      }
    }
  }
  // This routine creates a ViewLink from the ViewLink definition.  The definition
  // objects represents the one-to-many relation ship with the master (source) view object
  // being the 1 and having the destination (detail) view object as being the many.
  //   Parameters:
  //      viewLinkName - The name of the view link instance being created, or null for system generated name
  //      info - the view link defintion which sould be referenced
  //      master - the source viewobject which is the 1 in the one-to-many relation
  //      detail - the destination viewobject which is the many in the one-to-many relation
  //      checkName - when TRUE, the view link name is checked to be sure name is not reused
  ViewLink  createViewLink(String viewLinkName, ViewLinkDefImpl info, ViewObject master, ViewObject detail, boolean checkName)
  {
    viewLinkName = verifyViewLinkParams(viewLinkName, info.getName(), master, detail, MTH_createViewLinkFromDefName, checkName);

    ViewLinkImpl vl = (ViewLinkImpl)createRef(viewLinkName,info);
    try
    {
      addChild(vl);
      vl.setSource(master);
      vl.setDestination(detail);
      callCreate(vl);
      return vl;
    }
    catch (ViewLinkAlreadyExistsException ex)
    {
      // destroy the view link we tried to create, but let the original one live
      ((ViewObjectImpl)master).removeViewLink(vl,false);
      ((ViewObjectImpl)detail).removeViewLink(vl,false);
      // On a clash only the new link is detached, from both ends and from this module's maps. The
      // link that already existed stays.
      mViewLinks.remove(vl.getName());
      mViewLinkList.remove(vl);
      throw ex;
    }
    catch (JboException ex)
    {
      // if view link creation fails, remove the viewLink.
      removeViewLink(viewLinkName);
      // Other failures remove the new link by name before the exception is rethrown.
      throw ex;
    }
  }


  /**
   * Creates a new ViewLink instance of the named ViewLink definition.
   *   Parameters:
   *      viewLinkName - The name of the view link instance being created, or null for system generated name
   *      viewLinkDefName - The name of the Viewlink ( def package + '.' + def name)
   *      master - the source viewobject which is the 1 in the one-to-many relation
   *      detail - the destination viewobject which is the many in the one-to-many relation
   */

  public ViewLink createViewLink(String viewLinkName,
                                 String viewLinkDefName,
                                 ViewObject master,
                                 ViewObject detail)
  {
    ViewLink vl = createViewLink(viewLinkName, ViewLinkDefImpl.findDefObject(viewLinkDefName), master, detail, true);
    return vl;

  }

  /**
   * This method creates a ViewLink using the EntityAssociation
   * information at runtime. The master view object must contain
   * the source entity of the association, and the detail view
   * object must contain the destination entity.
   */
  public ViewLink createViewLinkFromEntityAssocName(String viewLinkName,
                                                    String entityAssocName,
                                                    ViewObject master,
                                                    ViewObject detail)
  {
    viewLinkName = verifyViewLinkParams(viewLinkName, viewLinkName, master, detail, MTH_createViewLinkFromEntityAssocName, true);

    EntityAssociation info = EntityAssociation.findEntityAssociation(entityAssocName);
    ViewLink vl = null;

    ViewLinkDefImpl vlDef = new ViewLinkDefImpl(0, viewLinkName);
    EntityAssociationReference assocRef;

    assocRef = (EntityAssociationReference)createRef(
                        JboNameUtil.getInstNameFromDefName(info.getName()), info);
    ViewDefImpl srcViewDef = ((ViewObjectImpl)master).getViewDef();
    ViewDefImpl destViewDef = ((ViewObjectImpl)detail).getViewDef();

    // Check
    if (srcViewDef.getEntityDef(info.getSourceOwner().getFullName()) == null)
    {
      // The master must use the association's source entity and the detail its destination entity.
      throw new InvalidParamException(MTH_createViewLinkFromEntityAssocName,"master",master.getName(),"entity def mismatch");
    }
    if (destViewDef.getEntityDef(info.getDestinationOwner().getFullName()) == null)
    {
      throw new InvalidParamException(MTH_createViewLinkFromEntityAssocName,"detail",detail.getName(),"entity def mismatch");
    }

    verifyViewLinkAttributes((ViewObjectImpl)master, info.getAttributeDefImpls(), MTH_createViewLinkFromEntityAssocName);

    ((ViewObjectImpl)detail).getViewAttributeDefImpls();

    // Use the entity references of the view defs so the link ends point
    // at the entity usages of these view objects.
    assocRef.setEntityReference(getEntityReference((EntityDefImpl)info.getSourceOwner(), srcViewDef));
    assocRef.setOtherEntityReference(getEntityReference((EntityDefImpl)info.getDestinationOwner(), destViewDef));

    vlDef.buildLinkEnds(srcViewDef, null,  -1,true, null, destViewDef, null,  -1,true, null, assocRef, null, null);
    vlDef.setFullName(viewLinkName);

    // The definition is registered in the dynamic objects package before the link is created.
    // checkName is false because verifyViewLinkParams already checked the name.
    MetaObjectManager.getDynamicObjectsPackage().addChild(vlDef,"ViewLink");
    vl = createViewLink(viewLinkName, vlDef, master, detail, false);
    return vl;
  }


  /**
   * This method creates a ViewLink using the information
   * provided at runtime.
   * An example of how to use this method follows.
   * <pre>
   * ApplicationModule appModule = ... ; // handle to the application module
   * String linkName = "VoDeptEmpLink";
   * String accrName = "VoEmp";
   * String srcVOName = "VoDept";
   * String dstVOName = "VoEmp";
   *
   *
   * // Create whatever additional VO info as is needed for the link
   * ViewObject srcVO = appModule.createViewObject( srcVOName, "some ViewDef" );
   * ViewObject dstVO = appModule.createViewObject( dstVOName, "some other ViewDef" );
   *
   * AttributeDef[] srcColNames = new AttributeDef[2];
   * srcColNames[0] = srcVO.findAttributeDef("DeptNo");
   * srcColNames[1] = srcVO.findAttributeDef("Label");
   *
   *
   * AttributeDef[] dstColNames= new AttributeDef[2];
   * dstColNames[0] = dstVO.findAttributeDef("DeptNo");
   * dstColNames[1] = dstVO.findAttributeDef("Label");
   *
   * ViewLink vl = appModule.createViewLinkBetweenViewObjects( linkName,
   * accrName,... );
   *
   * </pre>
   * @param viewLinkName the name of the view link.
   * @param accrName the view link accessor attribute used to access the detail
   *   rowsets of the destination view object given a row in the source view
   *   object; may be given as "accessor:voName".
   * @param master the source viewobject.
   * @param srcColNames array of attributes in the source view object.
   * @param detail the destination viewobject
   * @param dstColNames array of attributes in the destination view object.
   * @param assocClause An optional where clause used to specify an exact set
   *   of rows to join between the source and the destination, or null to
   *   join the values of the source attributes with the values of the destination
   *   attributes.
   *
   */
  public ViewLink createViewLinkBetweenViewObjects(String viewLinkName,
                                                   String accrName,
                                                   ViewObject master,
                                                   AttributeDef[] srcColNames,
                                                   ViewObject detail,
                                                   AttributeDef[] dstColNames,
                                                   String assocClause)
  {
    String voName = null;
    int indx = -1;

    // accrName = "vla_name:viewobject_name"
    if (isEmpty(accrName))
      accrName = null;

    // "Emps:EmpView" gives the accessor "Emps" and the view object name "EmpView". An empty
    // accessor is treated as none.
    if (accrName!=null && (indx = accrName.indexOf(':'))>=0)
    {
      voName = accrName.substring(indx+1);
      accrName = accrName .substring(0,indx);
    }

    viewLinkName = verifyViewLinkParams(viewLinkName, viewLinkName, master, detail,
                                        MTH_createViewLinkBetweenViewObjects, true);

    if (accrName != null)
    {
      // verify accessor name
      verifyViewLinkAccessor(accrName, master);
    }

    ViewLink vl = null;
    ViewLinkDefImpl vlDef = new ViewLinkDefImpl(0, viewLinkName);
    ViewDefImpl srcViewDef  = ((ViewObjectImpl)master).getViewDef();
    ViewDefImpl destViewDef = ((ViewObjectImpl)detail).getViewDef();

    ViewAttributeDefImpl[] srcViewAttrs = new ViewAttributeDefImpl[srcColNames.length];
    ViewAttributeDefImpl[] destViewAttrs = new ViewAttributeDefImpl[dstColNames.length];

    // The attribute defs must be ViewAttributeDefImpl instances, or arraycopy throws
    // ArrayStoreException.
    System.arraycopy(srcColNames,0,srcViewAttrs,0,srcColNames.length);
    System.arraycopy(dstColNames,0,destViewAttrs,0,dstColNames.length);

    vlDef.buildLinkEnds(srcViewDef, null,  -1, true, srcViewAttrs,
                        destViewDef, null,  -1, true, destViewAttrs,
                        null, assocClause, null);
    vlDef.setFullName(viewLinkName);
    MetaObjectManager.getDynamicObjectsPackage().addChild(vlDef,"ViewLink");
    vl = createViewLink(viewLinkName, vlDef, master, detail, false);

    // The accessor is created only after the link exists, because it is given the link.
    if (accrName != null)
    {
      ((ViewObjectImpl)master).createViewLinkAccessor(accrName, voName, vl, (ViewObjectImpl)master, (ViewObjectImpl)detail);
    }

    return vl;
  }


  // Finds a view object of this module by short name, loading it if
  // components are loaded lazily.
  ViewObject doFindViewObject(String voName)
  {
    Object vo = mViewObjects.get(voName);
    if (isLoadComponentsLazily())
    {
      if (vo instanceof ChildRemovedMarker)
      {
        return null; // no longer exists
      }
      if (vo == null)
      {
        // now load it
        vo = getApplicationModuleDef().loadViewObject(this,voName);
      }
    }
    return (ViewObject)vo;
  }

  /**
   * Find a view object using the name voName after applying the values
   * to its named where parameters. - in String voName the name of the object to find.
   * - in VariableManager params the parameters stored in this variable manager are used to
   * fill named view object variables.

    - @return the view object.
  */
  public ViewObject findViewObjectWithParameters(String voName, VariableManager params, boolean executeIfNeeded)
  {
    ViewObjectImpl vo = (ViewObjectImpl)findViewObject(voName);
    RowSetHelper.updateNamedWhereParamValues(vo.getDefaultRowSet(), (VariableValueManager)params, executeIfNeeded);
    return vo;
  }

  /**
   * Finds the viewObject using the name voName
   * voName the name of the object to find.

    - @return the view object or null if not found.
  */
  public ViewObject findViewObject(String voName)
  {
    if (isEmpty(voName))
    {
      // Empty names throw. For a dotted name the module part must exist or NoObjException is
      // thrown. A missing view object returns null.
      throw new InvalidObjNameException(111,voName);
    }

    String voNamePart = JboNameUtil.getLastPartOfName(voName);
    String appModNamePart = JboNameUtil.getContainerPartOfName(voName);
    ViewObject vo;

    if (appModNamePart != null)
    {
      ApplicationModuleImpl appMod = (ApplicationModuleImpl)findApplicationModule(appModNamePart);
      if (appMod == null)
      {
        throw new NoObjException(101,appModNamePart);
      }
      vo = appMod.doFindViewObject(voNamePart);
    }
    else
    {
      vo = doFindViewObject(voNamePart);
    }
    return vo;
  }


  /**
   * Finds the component object using the name compName.
   * compName the name of the object to find.

    - @return the component object or null if not found.
  */
  public ComponentObject findComponentObject(String compName)
  {
    if (isEmpty(compName))
      throw new InvalidObjNameException(171,compName);

    String coNamePart = JboNameUtil.getLastPartOfName(compName);
    String appModNamePart = JboNameUtil.getContainerPartOfName(compName);
    ComponentObject co;
    if (appModNamePart != null)
    {
      ApplicationModuleImpl appMod = (ApplicationModuleImpl)findApplicationModule(appModNamePart);
      if (appMod == null)
      {
        throw new NoObjException(101,appModNamePart);
      }
      co = appMod.doFindComponentObject(coNamePart);
    }
    else
    {
    co = doFindComponentObject(compName);
    }
    return co;
  }

  private ComponentObject doFindComponentObject(String compName)
  {
    return (ComponentObject)mComponents.get(compName);
  }

  // Finds a view link of this module by short name, loading it if
  // components are loaded lazily and loadFlag is set.
  ViewLink doFindViewLink(String vlName, boolean loadFlag)
  {
    Object vl = mViewLinks.get(vlName);
    if (isLoadComponentsLazily())
    {
      if (vl instanceof ChildRemovedMarker)
      {
        return null; // no longer exists
      }
      if (vl == null && loadFlag)
      {
        // now load it
        vl = getApplicationModuleDef().loadViewLink(this,vlName);
      }
    }
    return (ViewLink)vl;
  }

  /**
   * Finds the viewlink using the name vlName.
   * vlName the name of the viewLink to find.

    - @return the view link or null if not found.
  */
  public ViewLink findViewLink(String vlName)
  {
    if (isEmpty(vlName))
    {
      throw new InvalidObjNameException(115,vlName);
    }

    String vlNamePart = JboNameUtil.getLastPartOfName(vlName);
    String appModNamePart = JboNameUtil.getContainerPartOfName(vlName);
    ViewLink vl;

    if (appModNamePart != null)
    {
      ApplicationModuleImpl appMod = (ApplicationModuleImpl)findApplicationModule(appModNamePart);
      if (appMod == null)
      {
        throw new NoObjException(101,appModNamePart);
      }
      vl = appMod.doFindViewLink(vlNamePart,true);
    }
    else
    {
      vl = doFindViewLink(vlNamePart,true);
    }
    return vl;
  }


  ApplicationModuleImpl findApplicationModuleForTrans(DBTransaction trans)
  {
    return getRootApplicationModule();
  }

  ApplicationModuleImpl getTransApplicationModule()
  {
    if (!isDead())
    {
      return getRootApplicationModule();
    }
    else
    {
      return findApplicationModuleForTrans(getDBTransaction());
    }
  }

  public DBTransaction getDBTransaction()
  {
    ApplicationModuleImpl rootAm = getRootApplicationModule();

    if (rootAm == null)
    {
      throw new NotConnectedException();
    }

    return rootAm.mTransaction;
  }


  DBTransactionImpl getDBTransactionImpl()
  {
    DBTransaction txn = getDBTransaction();

    if (txn instanceof DBTransactionImpl)
    {
      return (DBTransactionImpl)txn;
    }

    throw new NotConnectedException();
  }


  boolean hasTransaction()
  {
    ApplicationModuleImpl rootAm = getRootApplicationModule();

    if (rootAm != null)
    {
      return (rootAm.mTransaction instanceof DBTransactionImpl);
    }
    else
    {
      return false;
    }
  }


/**
 * Returns the view objects instances which are currently in this
 * instance.

- @return the view objects in this instance
*/
  public ViewObject[] getViewObjects()
  {
    return (ViewObject[])mViewObjectList.toArray(new ViewObject[mViewObjectList.size()]);
  }

  /**
   * Creates a view object from a full SQL query statement.
   * - in String voName the view object name - in String query the query

    - @return The newly created View Object
  */
  public ViewObject createViewObjectFromQueryStmt(String voName, String query)
  {
    return createViewObjectFromQueryStmt(voName, query, null);
  }

  /**
   * Creates a view object from a full SQL query statement, optionally
   * using a custom view object class. - in String voName The View
   * Object's name - in String query The query. - in String
   * voImplClassName The view object's classname

    - @return The newly created View Object
  */
  public ViewObject createViewObjectFromQueryStmt(String voName, String query, String voImplClassName)
  {
    ViewDefImpl viewDef = new ViewDefImpl(1, null);
    viewDef.setQuery(query);
    viewDef.setFullSql(true); // this is full sql, disables runtime builder.
    viewDef.setName(voName);
    viewDef.setFullName(voName);
    if (voImplClassName != null)
    {
      Class voImplClass = JBOClass.findCustomClass(voImplClassName,ViewObjectImpl.class);
      viewDef.setComponentClass(voImplClass);
    }
    ViewObject vo = createViewObject(voName, viewDef);
    return vo;
  }

  public ViewObject createViewObjectFromQueryClauses(String voName,
                                                     String eoName,
                                                     String selectClause,
                                                     String fromClause,
                                                     String whereClause,
                                                     String orderByClause)
  {
    return doCreateViewObjectFromQueryClauses(voName, eoName, null, selectClause, fromClause, whereClause, orderByClause);
  }

  ViewObject doCreateViewObjectFromQueryClauses(String voName,
                                                String eoName,
                                                String entUsageName,
                                                String selectClause,
                                                String fromClause,
                                                String whereClause,
                                                String orderByClause)
  {
    EntityDefImpl eoDef = (eoName !=null && eoName.length() > 0)? EntityDefImpl.findDefObject(eoName) : null;
    SQLBuilder sqlBuilder = getDBTransaction().getSQLBuilder();
    ViewDefImpl viewDef = ViewUsageHelper.createViewObject(voName, eoDef, entUsageName);

    if (selectClause == null || selectClause.length() == 0)
    {
      selectClause = eoDef.getSelectClause(sqlBuilder,true);
    }
    if (fromClause == null || fromClause.length() == 0)
    {
      fromClause = eoDef.getSource();
    }

    viewDef.setSelectClause(selectClause);
    viewDef.setFromClause(fromClause);
    viewDef.setWhereClause(whereClause);
    viewDef.setOrderByClause(orderByClause);

    return createViewObject(voName, viewDef);
  }

  /**
   * Creates a view object on an entity object with all the entity
   * attributes. - in String voName The
   * viewobject.Name - in String eoName The entityobject name

    - @return The newly created View Object
  */
  public ViewObject createViewObjectOnEntity(String voName, String eoName)
  {
    EntityDefImpl eoDef = EntityDefImpl.findDefObject(eoName);
    String shortEOName = eoDef.getName();

    String viewDefName = voName;
    if (isEmpty(viewDefName))
    {
      viewDefName = JboNameUtil.getInstNameFromDefName(shortEOName);
    }


    ViewDefImpl viewDef = new ViewDefImpl(0,viewDefName);
    viewDef.addEntityUsage(shortEOName,eoName,false);
    viewDef.addAllEntityAttributes(shortEOName);

    viewDef.setSelectClause(eoDef.getSelectClause(getDBTransaction().getSQLBuilder(),true));
    viewDef.setFromClause(eoDef.getSource());
    viewDef.resolveDefObject();

    MetaObjectManager.getDynamicObjectsPackage().addChild(viewDef,"ViewObject");

    return createViewObject(voName,viewDef.getFullName());
  }

  /**
   * Creates a view object over an entity built on the given rowset.
   * - in String voName The viewobject.Name - in RowSet rs A rowset used
   * to build the view on.

    - @return The newly created View Object
  */
  public ViewObject createViewObjectOnRowSet(String voName, RowSet rs)
  {
    EntityDefImpl eoDef = new EntityDefOverRowSet(rs.getName(), rs, null);
    return createViewObjectOnEntity(voName, eoDef.getFullName());
  }

  /**
   * Executes the command using the transaction's connection.
   */
  public int executeCommand(String command)
  {
    return getDBTransaction().executeCommand(command);
  }

  /**
   * Dumps the result of the query through the transaction.
   */
  public String dumpQueryResult(String query, String dumpClassName, String[] data)
  {
    return getDBTransaction().dumpQueryResult(query,dumpClassName,data);
  }


  /**
   * Creates a view object from the view definition.
   */
  protected ViewObject createViewObject(String voName, ViewDefImpl viewDef)
  {
    return doCreateViewObject(voName,viewDef,true);
  }

  ViewObject doCreateViewObject(String voName, ViewDefImpl viewDef, boolean checkName)
  {
    int evid = 0;
    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.BC4J_CREATE_VIEWOBJECT,
                          "Create ViewObject '"+voName+"'");

    boolean genVOName = isEmpty(voName);
    Object obj;
    // Same naming rule as view links: generated names retry, and explicit names must be valid and
    // free, including in lazy mode.
    do
    {
      if (genVOName)
      {
        voName = JboNameUtil.getInstNameFromDefName(viewDef.getName());
      }
      else
      {
        if (!JboNameUtil.isNameValid(voName))
        {
          throw new InvalidObjNameException(111, voName);
        }
      }
      if (!checkName ||
          (obj = mViewObjects.get(voName)) == null && (!isLoadComponentsLazily() || !getApplicationModuleDef().hasViewObject(voName))||
          obj instanceof ChildRemovedMarker)
      {
        break;
      }
      if (!genVOName)
      {
        throw new NameClashException(111, voName);
      }
    } while(true);

    ComponentObjectImpl objRef = createRef(voName,viewDef);
    addChild(objRef);
    callCreate(objRef); // callCreate of viewObject...

    if (InstrumentedEvent.isActive)
      InstrumentedEvent.endEvent(evid);

    ((ViewObjectImpl)objRef).setNameGenerated(genVOName);
    return (ViewObject)objRef;
  }


/**
 * Create an object from the def name
 */
 public ViewObject createViewObject(String voName, String vDefName)
 {
   return createViewObject(voName, ViewDefImpl.findDefObject(vDefName));
 }


/**
 * Create an object from the def name. This is a wrapper method that accepts a
 * name (Instance) and fully qualified definition name
 */
 public ComponentObject createComponentObject(String coName, String comDefName)
 {
   return createComponentObject(coName, ComponentDefImpl.findDefObject(comDefName));
 }


/**
 * Adds a component object instance of the <B>componentDef</b> to this
 * application module.
 */
 ComponentObject createComponentObject(String coName, ComponentDefImpl componentDef)
 {
   boolean genCOName = isEmpty(coName);

   ComponentObjectImpl objRef;

   for(;;)
   {
     if (genCOName)
     {
       coName = JboNameUtil.getInstNameFromDefName(componentDef.getName());
     }
     else
     {
       if (!JboNameUtil.isNameValid(coName))
       {
         throw new InvalidObjNameException(171, coName);
       }
     }

     // Component objects skip the lazy-definition check, and no ChildRemovedMarker is ever put in
     // mComponents.
     if (mComponents.get(coName) == null)
     {
       objRef = createRef(coName,componentDef);
       addChild(objRef);
       callCreate(objRef);
       return objRef;
     }
     if (genCOName)
     {
       continue;
     }
     throw new NameClashException(171,coName);
   }
 }


/******************************************************************************
 * Gets the entity reference of the view definition that refers to the
 * given entity definition. - in ViewDefImpl qInfo The view definition.

 - @return the Entity Reference, or null if none matches
*******************************************************************************/

  private EntityReference getEntityReference(EntityDefImpl eInfo, ViewDefImpl qInfo)
  {
    EntityReference[] eRefs = qInfo.getEntityReferences();
    for (int i = 0; i < eRefs.length; i++)
    {
      if (eRefs[i].getDef() == eInfo)
      {
        return eRefs[i];
      }
    }
    return null;
  }


  /**
   * Return the ApplicationModuleImpl instances.
   */
  public ApplicationModuleImpl [] getApplicationModuleImpls()
  {
    return (ApplicationModuleImpl[])mApplicationModuleList.toArray(new ApplicationModuleImpl[mApplicationModuleList.size()]);
  }


  ApplicationModuleImpl createApplicationModuleImpl(String amName, ApplicationModuleDefImpl def, boolean checkName)
  {
    // A null definition falls back to the shared default definition.
    if (def == null)
    {
      def = mDefaultDef;
    }

    boolean genAMName = isEmpty(amName);

    Object obj;
    do
    {
      if (genAMName)
      {
        amName = JboNameUtil.getInstNameFromDefName(def.getName());
      }
      else
      {
        if (!JboNameUtil.isNameValid(amName))
        {
          throw new InvalidObjNameException(101,amName);
        }
      }
      if (!checkName ||
          (obj = mApplicationModules.get(amName)) == null && (!isLoadComponentsLazily() || !getApplicationModuleDef().hasApplicationModule(amName)) ||
          obj instanceof ChildRemovedMarker)
      {
        break;
      }
      if (!genAMName)
      {
        throw new NameClashException(101,amName);
      }
    } while(true);
    ApplicationModuleImpl objRef = (ApplicationModuleImpl)createRef(amName,def);
    objRef.setNameGenerated(genAMName);
    addChild(objRef);
    // The nested module is added first, then its components are loaded, then its create callbacks
    // run.
    def.loadComponents(objRef);
    callCreate(objRef); // callCreate of AM..
    return objRef;
  }

  /**
   * Tells whether this application module has a generated name
   */
  public final boolean isNameGenerated()
  {
    return mIsNameGenerated;
  }

  final void setNameGenerated(boolean b)
  {
    mIsNameGenerated = b;
  }

  void validate()
  {
    // Errors from nested modules and from the transaction are collected and raised once as 27005,
    // with nested modules checked first.
    ArrayList vec = new ArrayList();
    for (int j=0; j < mApplicationModuleList.size(); j++)
    {
      try
      {
        ((ApplicationModuleImpl)mApplicationModuleList.get(j)).validate();
      }
      catch (JboException dae)
      {
        vec.add(dae);
      }
    }

    // validate datebase transaction
    try
    {
      getDBTransaction().validate();
    }
    catch (Exception e)
    {
      vec.add(e);
    }

    if (vec.size() > 0)
    {
      // 27005: At least one nested data model managed object has failed validation.
      ValidationException.raise(CSMessageBundle.class,"27005",new Object[]{getName()}, vec);
    }
  }

  void validateBuffer() throws JboException
  {
    ArrayList vec = new ArrayList();

    for (int j=0; j < mViewObjectList.size(); j++)
    {
      try
      {
        ((ViewObjectImpl) mViewObjectList.get(j)).saveBuffer();
      }
      catch (JboException dae)
      {
        vec.add(dae);
      }
    }

    for (int j=0; j < mApplicationModuleList.size(); j++)
    {
      try
      {
        ((ApplicationModuleImpl)mApplicationModuleList.get(j)).validateBuffer();
      }
      catch (ValidationException ve)
      {
        vec.add(ve);
      }
    }

    // If any buffer save fails, the view-object validation below is not reached.
    if (vec.size() > 0)
    {
      // 27005: At least one nested data model managed object has failed validation.
      ValidationException.raise(CSMessageBundle.class,"27005",new Object[]{getName()}, vec);
    }

    // View objects are validated only after every buffer, including those of nested modules, has
    // been saved.
    for (int j=0; j < mViewObjectList.size(); j++)
    {
      try
      {
        ((ViewObjectImpl) mViewObjectList.get(j)).validate();
      }
      catch (JboException dae)
      {
        vec.add(dae);
      }
    }
    if (vec.size() > 0)
    {
      // 27005: At least one nested data model managed object has failed validation.
      ValidationException.raise(CSMessageBundle.class,"27005",new Object[]{getName()}, vec);
    }
  }


  void setDeferredValidation(boolean mode)
  {
    mDeferredValidation = mode;
  }

  boolean isDeferredMode()
  {
    return mDeferredValidation;
  }

  /**
   * Returns the AttributeDefValue array built from AttributeDefs for the StructureDef
   * @param def the StructureDef
   * @return the AttributeDefValue[] built from AttributeDefs for the StructureDef
   */ 
  public static AttributeDefValue[] getAttributeDefs(StructureDef def)
  {
    AttributeDef[] attrDefs = def.getAttributeDefs();
    ArrayList tmp = new ArrayList();
    for (int i = 0; i < attrDefs.length; i++)
    {
      AttributeDef attrDef = attrDefs[i];
      
      boolean isFromReference = true;
      if (attrDef instanceof ViewAttributeDefImpl)
      {
        isFromReference = ((ViewAttributeDefImpl)attrDef).isFromReference();
      }
      
      AttributeDefValue attrDefVal = new AttributeDefValue(
            attrDef.getName(), 
            attrDef.getColumnName(), 
            attrDef.getColumnNameForQuery(), 
            attrDef.getIndex(),
            attrDef.getJavaType().getName(), 
            attrDef.getSQLType(), 
            JboTypeMap.getTypeGroup(attrDef.getSQLType()),
            attrDef.getAttributeKind(),
            attrDef.isSelected(),
            attrDef.isQueriable(),
            isFromReference,
            attrDef.getUpdateableFlag(),
            attrDef.isPrimaryKey(),
            attrDef.isMandatory(),
            attrDef.getPrecision(),
            attrDef.getScale(),
            (attrDef.getElemType()== null)?null:attrDef.getElemType().getName(),
            ((AttributeDefImpl)attrDef).getRawCompOperList(),
            attrDef.getLOVName(),
            attrDef.isDiscrColumn());

      tmp.add(attrDefVal);
    }
    
    return (AttributeDefValue[])tmp.toArray(new AttributeDefValue[tmp.size()]);
  }

  public static AttributeDefValue[] getAttributeDefsForVO(ViewObject vo)
  {
    synchronized(vo.getSyncLock())
    {
    	return getAttributeDefs(vo);
    }
  }

  public void remove()
  {
    synchronized(getSyncLock())
    {
      // Removal order is view links, then view objects, then nested modules.
      mPassivateRSMap = null;
      setNumComponentsToLoad(-1);
      removeViewLinks();
      removeViewObjects();
      removeApplicationModules();
      // Only a root with a connected transaction rolls back and disconnects. An unconnected
      // transaction is left as it is.
      if (isRoot())
      {
        if (mTransaction != null && mTransaction.isConnected())
        {
          mTransaction.rollback();
          mTransaction.disconnect();
          mTransaction = null;
        }
      }

      mExHandler = null;

      super.remove();
    }
  }

  void removeViewLinks()
  {
    ViewLink[] vl = getViewLinks();
    for (int i=0; i < vl.length; i++)
    {
      vl[i].remove();
    }
    mViewLinks.clear();
  }


  void removeViewObjects()
  {
    ViewObject[] vo = getViewObjects();
    for (int i=0; i < vo.length; i++)
    {
      vo[i].remove();
    }
    mViewObjects.clear();
  }

  /*
   * Removes view objects with generated names and closes rowsets and
   * iterators with generated names in the remaining view objects.
   * Bit 0x10 in flags skips resetting the remaining view objects' sessions.
   **/
  private void removeSessionViewObjects(int flags)
  {
    ViewObject[] vo = getViewObjects();
    for (int i = 0; i < vo.length; i++)
    {
      // View objects with generated names are removed. Named ones stay but lose their finder
      // rowset, their generated-name rowsets, and the generated-name iterators of their named
      // rowsets.
      if (!((ViewObjectImpl)vo[i]).isNameGenerated())
      {
        ((ViewObjectImpl)vo[i]).removeFinderRowSet();
        RowSet[] rowSets = vo[i].getRowSets();
        RowSet rs = null;
        for (int j = 0; j < rowSets.length; j++)
        {
          rs = rowSets[j];
          if (!rs.isNameGenerated())
          {
            RowSetIterator[] rowSetIterators = rs.getRowSetIterators();
            RowSetIterator rsi = null;
            for (int k = 0; k < rowSetIterators.length; k++)
            {
              rsi = rowSetIterators[k];
              if (rsi.isNameGenerated())
              {
                rsi.closeRowSetIterator();
              }
            }
          }
          else
          {
            rs.closeRowSet();
          }
        }
        // Bit 0x10 keeps the session state of the remaining view objects.
        if ((flags & 0x10) == 0) 
        {
          ((ViewObjectImpl)vo[i]).resetSession();
        }
      }
      else
      {
        vo[i].remove();
      }
    }
  }


  /**
   * Removes nested application modules with generated names and resets
   * the others unless bit 0x10 is set in flags.
   **/
  private void removeSessionApplicationModules(int flags)
  {
    ApplicationModuleImpl[] am = getApplicationModuleImpls();
    for (int i = 0; i < am.length; i++)
    {
      if (am[i].isNameGenerated())
      {
        am[i].remove();
      }
      else
      {
        if ((flags & 0x10) == 0) {
          am[i].reset();
        }
      }
    }
  }


  void removeApplicationModules()
  {
    ApplicationModule[] am = getApplicationModuleImpls();
    for (int i=0; i < am.length; i++)
    {
      am[i].remove();
    }
    mApplicationModules.clear();
  }


/**
 * Remove an ApplicationModuleImpl found by name from this application module.
*/
  void removeApplicationModule(String amName)
  {
    ApplicationModule am = findApplicationModule(amName);
    if (am == null) throw new NoObjException(101,amName);

    am.remove();
  }


  /**
   * Remove the ViewObject using the name vuName.
   */
  void removeViewObject(String vuName)
  {
    ViewObject vo = findViewObject(vuName);
    if (vo == null)
    {
      throw new NoObjException(111,vuName);
    }

    vo.remove();
  }


/**
 * Remove the view link using the name vlName.

- @param vlName The name of the viewlink.
*/
  void removeViewLink(String vlName)
  {
    ViewLink vl = findViewLink(vlName);
    if (vl == null)
    {
      throw new NoObjException(115,vlName);
    }

    vl.remove();
  }


  // Hook for subclasses, called while resetting state
  protected void reset()
  {
  }


  /**
   * Resets the state of the application module instance, rolling back the
   * transaction.  Nested application modules are reset as well.
   * - in boolean reload reload the components from the definition.
   */
  public void resetState(boolean reload)
  {
    int flags;
    if (reload)
    {
      // reload gives flags 3 (rollback and reload); otherwise flags 1 (rollback only).
      flags = 3;
    }
    else
    {
      flags = 1;
    }
    resetState(flags);
  }

  void resetState(boolean reload, boolean rollback)
  {
    int flags;
    if (reload)
    {
      flags = 2;
    }
    else
    {
      flags = 0;
    }
    // This overload can reset without rolling back.
    flags |= rollback ? 1 : 0;
    resetState(flags);
  }

  public void resetState(int flags)
  {
    // Bits: 1 rollback, 2 reload, 4 keep persisted snapshot states while dropping the stack, 0x10
    // skip the reset() hooks and session resets, 0x20 keep the stack.
    boolean rollback = (flags & 1) > 0;
    boolean reload = (flags & 2) > 0;
    boolean manageSnapshots = (flags & 4) > 0;
    boolean keepSnapshots = (flags & 0x20) > 0;

    synchronized(getSyncLock())
    {
      if (isRoot())
      {
        if (!keepSnapshots)
        {
          if (manageSnapshots)
          {
            clearSnapshotStack(false);
          }
          else
          {
            clearSnapshotStack(true);
          }
        }
        boolean oldClearCacheOnRollback = false;
        if (mTransaction != null && rollback)
        {
          // The rollback runs with cache clearing switched off. The old setting is restored in
          // finally only if it was actually changed. NotConnectedException is ignored so the reset
          // continues without a connection.
          boolean overrodeClearCacheOnRollback = false;
          try
          {
            oldClearCacheOnRollback = mTransaction.isClearCacheOnRollback();
            mTransaction.setClearCacheOnRollback(false);
            overrodeClearCacheOnRollback = true;

            mTransaction.rollback();
          }
          catch(NotConnectedException ex)
          {
          }
          finally
          {
            if (overrodeClearCacheOnRollback)
            {
              mTransaction.setClearCacheOnRollback(oldClearCacheOnRollback);
            }
          }
        }


        mReleaseLevel = 1;

        // Clear the view object caches
        clearVOCaches(null,true);

        // If the transaction would have cleared entity caches on rollback, that is done here
        // instead, after the view caches are cleared.
        if(oldClearCacheOnRollback)
          ((DBTransactionImpl)mTransaction).clearEntityCachesForResetState();


        // Recreate the pcoll manager
        if (mTransaction instanceof DBTransactionImpl)
        {
          ((DBTransactionImpl)mTransaction).closePCollManager();
          ((DBTransactionImpl)mTransaction).initPCollManager();
        }

        // The pcoll manager is recreated only for a DBTransactionImpl. The reset() hook is skipped
        // when bit 0x10 is set.
        if ((flags & 0x10) == 0)
          reset();
        mIsReferencedBySession = false;

        // reset conn state when the root AM is reset
        clearConnectionState();

        // Invalidate the session used by this AM.
        getSession().invalidateSession();
      }

      // Nested modules receive only the reload bit, through resetState(boolean).
      for (int j=0; j < mApplicationModuleList.size(); j++)
      {
        ((ApplicationModuleImpl)mApplicationModuleList.get(j)).resetState(reload);
      }

      if (Diagnostic.isOn())
        Diagnostic.println("Resetting AM="+this.getName());

      // Any value other than the string "false" removes all children. "false" removes only
      // children with generated names.
      boolean resetNonTxnState = !"false".equals(getSession().getEnvironment().get(PropertyMetadata.ENV_AMPOOL_RESET_NON_TRANSACTIONAL_STATE.pName));
      if (resetNonTxnState)
      {
        setNumComponentsToLoad(-1);
        removeApplicationModules();
        removeViewLinks();
        removeViewObjects();

        if (reload)
        {
          getApplicationModuleDef().loadComponents(this);
        }
      }
      else
      {
        removeSessionApplicationModules(flags);
        removeSessionViewObjects(flags);
        if (mWSMarshaller != null && ((flags & 0x10)==0))
        {
          getObjectMarshaller().resetMarshaller();
        }
      }
    }
  }


  void setNumComponentsToLoad(int numComponentsToLoad)
  {
    mNumComponentsToLoad = numComponentsToLoad;
  }

  void decrNumComponentsToLoad()
  {
    // The count must never go below zero. Reaching 0 is what finishLoadingComponents checks.
    if(mNumComponentsToLoad==0)
      throw new JboException("Internal error: NumComponentsToLoad integrity error");
    mNumComponentsToLoad--;
  }

  int getNumComponentsToLoad()
  {
    return mNumComponentsToLoad;
  }

  boolean isLoaded()
  {
    return  mNumComponentsToLoad != -1;
  }


  // Collects view objects using the entity (all view objects if entityName
  // is null or empty) into vos, optionally including nested modules.
  public void findVOsWithEntityUsage(String entityName, boolean recurse, ArrayList vos)
  {
    // Matching is by full entity definition name. Null or "" matches every view object.
    if ((entityName != null) && (entityName.length() == 0))
      entityName = null;

    ViewObject [] vo = getViewObjects();
    for (int i = 0; i < vo.length; i++)
    {
      boolean isMatch = false;
      ViewObjectImpl voImpl = (ViewObjectImpl)vo[i];

      if (entityName != null)
      {
        EntityDefImpl[] eDefs = voImpl.getEntityDefs();

        if (eDefs != null)
        {
          for (int j = 0; j < eDefs.length; j++)
          {
            if( eDefs[j].getFullName().equals( entityName ) )
            {
              isMatch = true;
              break;
            }
          }
        }
      }
      else
      {
        isMatch = true;
      }

      if (isMatch)
      {
        vos.add(voImpl);
      }
    }

    if (recurse)
    {
      ApplicationModule [] am = getApplicationModuleImpls();
      for (int k = 0; k < am.length; k++)
      {
        ((ApplicationModuleImpl)am[k]).findVOsWithEntityUsage(entityName, recurse, vos);
      }
    }
  }

// Collects view objects using the entity (all view objects if entityName
// is null or empty) into vos, optionally including nested modules.
  public void findVOsWithEntityUsage(String entityName, boolean recurse, Vector vos)
  {
     if ( isEmpty(entityName) ) entityName = null;
     ViewObject[] vo = getViewObjects();
     for (int i = 0; i < vo.length; ++i)
     {
          boolean isMatch = false;
          ViewObjectImpl voImpl = (ViewObjectImpl) vo[i];
          if (entityName != null)
          {
              EntityDefImpl[] eDefs = voImpl.getEntityDefs();
              if (eDefs != null)
              {
                  for (int j = 0; j < eDefs.length; j++)
                  {
                      if( eDefs[j].getFullName().equals( entityName ) )
                      {
                          isMatch = true;
                          break;
                      }
                  }
              }
          }
          else
          {
              isMatch = true;
          }
          if (isMatch)
          {
              vos.addElement(voImpl);
          }
     }
     if (recurse)
     {
          ApplicationModule[] am = getApplicationModuleImpls();
          for (int k = 0; k < am.length; ++k)
          {
              ((ApplicationModuleImpl) am[k]).findVOsWithEntityUsage(entityName, recurse, vos);
          }
     }
  }

  public void clearVOCaches(String entityName, boolean recurse)
  {
    doClearVOCaches(entityName, recurse, false);
  }

  void doClearVOCaches(String entityName, boolean recurse, boolean forTransaction)
  {
    Vector vos = new Vector(4);
    findVOsWithEntityUsage(entityName, recurse, vos);
    for (int i = 0; i < vos.size(); ++i)
    {
      ((ViewObjectImpl) vos.elementAt(i)).doClearCache();
    }
    if(!forTransaction)
    {
      DBTransaction trans = getDBTransaction();
      if(trans instanceof DBTransactionImpl)
      {
        // Without an entity name the clear-cache event carries null, which stands for all view
        // objects.
        ViewObject[] voArr = isEmpty(entityName)?null:(ViewObject[])(vos.toArray(new ViewObject[vos.size()]));
        ((DBTransactionImpl)trans).fireViewClearCacheEvent(voArr);
      }
    }
  }

  // Instantiates refClass and sets its name and def; returns null on failure.
  private ComponentObjectImpl createRefByClass(String name, Class refClass, DefObject bo)
  {
    ComponentObjectImpl refObj = null;

    // Creation failures are only printed, and null is returned to the caller.
    if (bo != null && refClass != null)
    {
      try
      {
        refObj = (ComponentObjectImpl) refClass.newInstance();
        refObj.setName(name);
        refObj.setDef(bo);
      }
      catch(ClassCastException e)
      {
        e.printStackTrace();
      }
      catch(IllegalAccessException e)
      {
        e.printStackTrace();
      }
      catch(InstantiationException e)
      {
        e.printStackTrace();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return refObj;
  }


  private boolean isEmpty(String s)
  {
    return s==null || s.equals("");
  }

  private void setConnectionStateData(byte[] data)
  {
    mConnStateData = data;
  }


  private int setConnectionStateId(int passivationId)
  {
    mConnStatePassivationId = passivationId;
    return mConnStatePassivationId;
  }


  private boolean isConnectionStatePassivated()
  {
    return ((mConnStateData != null) || (mConnStatePassivationId != -1));
  }


  private void clearConnectionState()
  {
    mConnStateData = null;
    mConnStatePassivationId = -1;
  }


  //
  // ApplicationModule interface implementation
  //

  public String getClientProxyClassName()
  {
     return getApplicationModuleDef().getEffectiveClientProxyClassName();
  }

  public String getClientProxyClassName(String serverType)
  {
    return getClientProxyClassName();
  }

  public String getClientProxyInterfaceName()
  {
    return getApplicationModuleDef().getEffectiveComponentInterfaceName();
  }

  public JboExceptionHandler getExceptionHandler()
  {
    return mExHandler;
  }

  public String getImageLoc(boolean bOpen)
  {
    return "applicationModuleInstance.png";
  }

  public void setExceptionHandler(JboExceptionHandler hndlr)
  {
    mExHandler = hndlr;
  }

  public void addWarning(JboWarning warn)
  {
    if (mExHandler != null)
    {
      mExHandler.handleWarning(warn);
    }
  }

  /**
   * Called by clients to pass styles to server; writes them as XML
   * below the styles directory.
   */
  public void setStyles(String name, ClientDocument clientDocument)
  {
    Properties props = MetaObjectManager.getServerProperties();
    String styleDir = (String)props.get("DACStylesDirectory");

    if (styleDir != null)
    {
      styleDir = styleDir.trim();
    }

    // "a.b.Style" gives directory styleDir/a/b and file Style.xml. A name without a dot gives the
    // file name.xml directly in styleDir.
    int index = name.lastIndexOf(".");

    if (index != -1)
    {
      styleDir = styleDir + File.separator + name.substring(0, index);
      styleDir = styleDir.replace('.', File.separatorChar);
    }

    // Write failures are swallowed.
    try
    {
      File dirFile = new File(styleDir);
      dirFile.mkdirs();

      String fileName = styleDir + File.separator + name.substring(index+1).replace('.', File.separatorChar) + ".xml";
      File outFile = new File(fileName);
      clientDocument.writeXML(outFile);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Called by clients to get custom styles from server.
   */
  public ClientDocument getStyles(String name)
  {
    Properties props = MetaObjectManager.getServerProperties();
    String styleDir  = (String)props.get("DACStylesDirectory");

    if (styleDir != null)
      styleDir = styleDir.trim();

    // "a.b.Style" is read from styleDir/a/b/Style.xml.
    String fileName = styleDir + File.separator + name.replace('.', File.separatorChar) + ".xml";
    ClientDocument cDoc = new ClientDocument();
    cDoc.readXML(fileName);
    return cDoc;
  }

  public Session getSession()
  {
    ApplicationModuleImpl root = getRootApplicationModule();

    if (root == null || root.mSession == null)
    {
      throw new IllegalStateException("Unable to find root application module");
    }

    return root.mSession;
  }

  // Gets the application Module Statistics.
  public AMStatistics getAMStatistics()
  {
    if (this.getApplicationModuleDef() != null)
    {
      if (mStatistics == null)
         mStatistics = new AMStatistics();

      mStatistics.mName = getDefFullName();
      String[] viewObjectNames = this.getViewObjectNames();
      mStatistics.mNumOfVOs = viewObjectNames.length;
      mStatistics.lastSampleTime = (new Date()).getTime();
      mStatistics.mNumOfViewLinks = this.getViewLinkNames().length;
      mStatistics.mNumNestedAppModules = this.getApplicationModuleNames().length;
      return mStatistics;
    }
    return null;
  }

  public Transaction getTransaction()
  {
    ApplicationModuleImpl rootAm = getRootApplicationModule();
    if (rootAm == null)
    {
      throw new IllegalStateException("Unable to find root application module");
    }
    return rootAm.mTransaction;
  }


  void txnRemoved(DBTransactionImpl txn)
  {
    // do not replace the shared transaction when doing a rollback/disconnect
    if (isTransactionShared())
    {
      return;
    }

    // A shared transaction is left in place. Otherwise a new transaction of the same kind replaces
    // the old one and takes over its credentials.
    if (useNullDBTransaction())
    {
        NullDBTransactionImpl newTxn = DatabaseTransactionFactory.getFactory().createNullTransaction();
        newTxn.mConnectionCredentials = txn.mConnectionCredentials;
        newTxn.setTxnApplicationModuleImpl(this);
        mTransaction = newTxn;
    } else {
        DBTransactionImpl newTxn = DatabaseTransactionFactory.getFactory().create();
        newTxn.mConnectionCredentials = txn.mConnectionCredentials;
        newTxn.setTxnApplicationModuleImpl(this);
        mTransaction = newTxn;
    }

    if (mAMSerializer != null)
    {
      mAMSerializer.txn = null;
    }
    txn.removeTransactionListener(this);

    if (mRemoteAdapter != null)
    {
      mRemoteAdapter.txnRemoved(txn);
    }
  }

  void txnCreated(DBTransactionImpl txn)
  {
    // add all available voImpls as listeners to the newly created transaction
    mTransaction = txn;
    txn.addTransactionListener(this);
    if (mAMSerializer != null)
    {
      mAMSerializer.txn = txn;
    }
    // Only view objects that have rowsets become listeners, in this module and in nested ones.
    // callAfterConnect then runs the deferred create calls on the root.
    addVOsAsTxnListeners(txn);
    callAfterConnect();

    if (mRemoteAdapter != null)
    {
      mRemoteAdapter.txnCreated(txn);
    }

  }

  void addVOsAsTxnListeners(DBTransactionImpl txn)
  {
    ViewObject[] vo = getViewObjects();
    for (int i = 0; i < vo.length; i++)
    {
      ViewObjectImpl voImpl = (ViewObjectImpl)vo[i];

      if (voImpl.getNumRowSets() > 0)
      {
        voImpl.addTxnAndEntityListeners(txn);
      }
    }

    for (int j=0; j < mApplicationModuleList.size(); j++)
    {
      ((ApplicationModuleImpl)mApplicationModuleList.get(j)).addVOsAsTxnListeners(txn);
    }
  }


  public void beforeCommit(TransactionEvent e) {}
  public void beforeRollback(TransactionEvent e) {}

  public void afterCommit(TransactionEvent e)
  {
    synchronized(getSyncLock())
    {
      // Commit or rollback drops every snapshot and deletes persisted snapshot states.
      clearSnapshotStack(true);
    }
  }


  public void afterRollback(TransactionEvent e)
  {
    synchronized(getSyncLock())
    {
      clearSnapshotStack(true);
    }
  }


  public void afterRemove(TransactionEvent e) {}

  public boolean isTransientTransactionListener()
  {
    return false;
  }


  // helper method
  private void verifyViewLinkAccessor(String accrName, ViewObject master)
  {
    if (!JboNameUtil.isNameValid(accrName))
    {
      throw new InvalidObjNameException(131, accrName);
    }
    if (master.lookupAttributeDef(accrName) != null)
    {
      throw new NameClashException(131, accrName);
    }
  }


  /**
   * Finds among the given iterators the one for the entity row
   * identified by the handle.
   */
  public RowSetIterator findRSIForEntity(RowSetIterator[] rsis, int eRowHandle)
  {
    Row eRow = getEntityRowFromHandle(eRowHandle);
    return ViewRowSetIteratorImpl.findRSIForEntity (rsis, eRow);
  }

  ViewObject findViewObjectBySignature(long signature)
  {
    for (int i=0; i< mViewObjectList.size(); ++i)
    {
      ViewObjectImpl vo = (ViewObjectImpl) mViewObjectList.get(i);
      if (vo.getSignature() == signature)
      {
        return vo;
      }
    }

    return null;
  }


  //
  // Methods to support the "Snapshot" API
  //

  /**
   * Set the passivation store type for the ApplicationModuleImpl.
   * Throws if a different store has already been set.
   */
  public void setStoreForPassiveState(byte storageType)
  {
    if (mAMSerializer == null)
    {
      // 0 selects the database store and 1 the file store. Any other value selects memory on this
      // first call.
      switch (storageType)
      {
        case 0:
          mAMSerializer = new DBSerializer(this);
          break;
        case 1:
          mAMSerializer = new FileSerializer(this);
          break;
        default:
          mAMSerializer = new MemSerializer(this);
          break;
      }
    }
    else 
    {
      // Once a store is set it cannot change. Asking again for the same kind is accepted. Another
      // kind, or a value other than 0, 1 or 2, throws 25035, even when the memory store was chosen
      // by such a value.
      boolean throwException = true;
     
      switch (storageType)
      {
        case 0:
          throwException = !(mAMSerializer instanceof DBSerializer);
          break;
        case 1:
          throwException = !(mAMSerializer instanceof FileSerializer);
          break;
        case 2:
          throwException = !(mAMSerializer instanceof MemSerializer);
          break;
        default:
          throwException = true;
      }
      
      if (throwException)
      {
        throw new JboException(CSMessageBundle.class,"25035",null);    
      }
    }     
  }


  /**
   * Gets the current serializer for passivation.
   * The serializer can either be set manually by invoking
   * setStoreForPassiveState or it is created on the fly
   * depending on the environment
   */
  Serializer getAMSerializer()
  {
    // The store is chosen once and kept. The property values "database" or "file" decide first.
    // Otherwise an "Oracle" or "DB2" transaction gets the database store and everything else the
    // file store.
    if (mAMSerializer == null)
    {
      String passivationStoreStr = JboEnvUtil.getProperty(PropertyMetadata.ENV_PASSIVATION_STORE.pName
                                                              , null );
      //first check the environment
      if ("database".equals(passivationStoreStr))
      {
        mAMSerializer = new DBSerializer(this);
      }
      else if("file".equals(passivationStoreStr))
      {
        mAMSerializer = new FileSerializer(this);
      }
      else // choose based on the database type of the transaction
      {
        if (mTransaction instanceof DBTransactionImpl)
        {
          String dbType = ((DBTransactionImpl)mTransaction).getSQLBuilder().getDbType();

          if ((dbType != null) &&
              (dbType.equals("Oracle") ||
               dbType.equals("DB2")))
          {
            mAMSerializer = new DBSerializer(this);
          }
        }
        if (mAMSerializer == null)
        {
          // default is to use the file serializer
          mAMSerializer = new FileSerializer(this);
        }
      }
    }
    return mAMSerializer;
  }


  /**
   * Reserve a passivation id for a persistent snapshot.
   */
  public int reservePassivationId()
  {
    return reserveSnapshotId(0);
  }


  /**
   * Reserve a snapshot id.  Persistent snapshots get an id from the
   * serializer, transient ones a generated stack id.
   */
  public int reserveSnapshotId(int flags)
  {
    // Snapshots and their ids belong to the root only, so nested modules forward the call there.
    if (!isRoot())
    {
      return getRootApplicationModule().reserveSnapshotId(flags);
    }

    // Bit 1 of flags chooses a transient snapshot that lives on the stack. When the bit is clear
    // the snapshot is persistent, and its id comes from the serializer rather than from the stack.
    boolean isPersistent = ((flags & 1) == 0);

    if (isPersistent)
    {
      return getAMSerializer().reservePassivationId();
    }

    int seed = -1;

    synchronized (getSyncLock())
    {
      // The seed is the index of the current stack top, or 0 when there is no stack. For example,
      // a stack of 3 handles gives seed 2. A stack that exists but is empty gives -1.
      seed = (mSnapshotStack == null)? 0 : mSnapshotStack.size() - 1;
    }

    return SnapshotHandle.generateId(seed);
  }


  /**
   * Passivate state with default flags.
   */
  public int passivateState(byte [] clientData)
  {
    return passivateState(clientData, 0);
  }

  /**
   * Passivate state with the given flags.
   */                                        
  public int passivateState(byte [] clientData, int flags)
  {
    return passivateStateInternal(-1, clientData, flags);
  }

  /**
   * Passivate state with a pre-generated id (ideally, from reserveSnapshotId) and default flags.
   */
  public int passivateState(int id, byte [] clientData)
  {
    return passivateState(id, clientData, 0);
  }

  /**
   * Passivate state with a pre-generated id (ideally, from reserveSnapshotId) and flags.
   */
  public int passivateState(int id, byte[] clientData, int flags)
  {
    return passivateStateInternal(id, clientData, flags);
  }


  /**
   * Private method for passivating state, called by public passivate methods.
   * Delegates to the root application module.
   */
  private int passivateStateInternal(int id, byte [] clientData, int flags)
  {
    // Flush any connection state that might already be hanging around
    clearConnectionState();

    if (!isRoot())
    {
      return getRootApplicationModule().passivateStateInternal(id, clientData, flags);
    }

    // Flag bits read here: bit 1 makes the snapshot transient. Bit 0x10 is a hint that only
    // flushes a pending deferred snapshot. Bit 8 sets bit 2 of the handle type. Bit 0x20 pushes an
    // extra handle after the write.
    boolean isPersistent = ((flags & 1) == 0);
    boolean isHint = ((flags & 0x10) > 0);

    // Only one of these two ids is returned and recorded as the connection state id: the
    // passivation id for a persistent snapshot, the stack id for a transient one.
    int psSnapshotId = -1; // passivation snapshot id
    int snapshotId = -1; // stack snapshot id
    SnapshotHandle handle = null;
    boolean wasDeferred = false;

    synchronized (getSyncLock())
    {
      // Deal with deferred snapshot handle if one exists
      if (mDeferredSnapshotHandle != null)
      {
        // A deferred handle takes priority over the caller's data. The client data stored when the
        // snapshot was deferred is written, not the clientData passed in.
        wasDeferred = true;

        handle = mDeferredSnapshotHandle;
        clientData = mDeferredClientData;

        mDeferredSnapshotHandle = null;
        mDeferredClientData = null;

        if (isHint)
        {
          // For a hint, persistence follows the deferred handle's own type bit, not the caller's
          // flags.
          isPersistent = ((handle.mType & 1) > 0);
        }
      }
      // If no deferred snapshot, then construct a new one
      // Treat a hint with no deferred as a no-op
      else
      {
        if (isHint)
        {
          // A hint with nothing deferred writes nothing and returns -1. The connection state
          // cleared at the top of the method stays cleared.
          return -1;
        }

        // Allow explicit id for non-persistent snapshots
        if (isPersistent || (id < 0))
        {
          // A caller-supplied id becomes the stack id only for transient snapshots. Persistent
          // snapshots always get a generated stack id, and the caller's id is used as the
          // passivation id further down.
          int seed = (mSnapshotStack == null)? 0 : mSnapshotStack.size() - 1;
          snapshotId = SnapshotHandle.generateId(seed);
        }
        else
        {
          snapshotId = id;
        }

        handle = new SnapshotHandle(snapshotId, null);

        if (isPersistent)
        {
          handle.mType |= 1;
        }

        if ((flags & 8) > 0)
        {
          handle.mType |= 2;
        }
      }
      
      snapshotId = handle.mSnapshotId;

      if (isPersistent)
      {
        // A deferred handle is recorded on the stack when it is flushed
        if (wasDeferred)
        {
          // Generate or use passivation id
          if (id >= 0)
          {
            // For a flushed deferred handle, id >= 0 reuses the caller's passivation id. Otherwise
            // one is reserved now, so the handle can hold the same id that the serializer writes
            // under.
            psSnapshotId = id;
          }
          else
          {
            id = getAMSerializer().reservePassivationId();
            psSnapshotId = id;
          }

          // A deferred persistent handle goes on the stack before the write, holding its
          // passivation id as an Integer in mSnapshot.
          handle.mSnapshot = new Integer(psSnapshotId);
          handle.mType |= 1;

          pushSnapshot(handle);
        }

        try
        {
          // beginPassivation and endPassivation bracket the serializer write. The finally block
          // ensures endPassivation runs even when the write throws.
          getDBTransactionImpl().beginPassivation();

          // With an id, the state is written under that id. Without one, the serializer picks the
          // id and returns it.
          if (id >= 0)
          {
            psSnapshotId = getAMSerializer().passivateRootAM(id, clientData);
          }
          else
          {
            psSnapshotId = getAMSerializer().passivateRootAM(clientData);
          }
        }
        finally
        {
          getDBTransactionImpl().endPassivation();
        }

        // With 0x20 and no hint, a new persistent handle is pushed that points at the id just
        // written. A non-deferred persistent snapshot is otherwise not recorded on the stack at
        // all.
        if (!isHint && ((flags & 0x20) > 0))
        {
          handle = new SnapshotHandle(
                                      SnapshotHandle.generateId(mSnapshotStack == null? 0 : mSnapshotStack.size() - 1), 
                                      new Integer(psSnapshotId));
          handle.mType |= 1;

          if ((flags & 8) > 0)
          {
            handle.mType |= 2;
          }

          // push on stack
          pushSnapshot(handle);
        }
      }
      else
      {
        // The handle must be pushed first, because passivateToStack only fills the handle at the
        // current top index.
        pushSnapshot(handle);
        
        // Passivate the actual data associated with this snapshot handle
        // pushSnapshot adds the handle to the end of the stack, so get the top index
        passivateToStack(mSnapshotStack.size() - 1, clientData);

        // After flushing a deferred transient snapshot, 0x20 pushes a second handle that refers to
        // the same byte array as the first.
        if (wasDeferred && !isHint && ((flags & 0x20) > 0))
        {
          handle = new SnapshotHandle(
                                      SnapshotHandle.generateId(mSnapshotStack.size() - 1), 
                                      handle.mSnapshot);

          pushSnapshot(handle);
        }
      }

      /* Stack Size Constraint
      */
      int maxStackSize = Integer.valueOf(PropertyMetadata.ENV_MAX_PASSIVATION_STACK_SIZE.getProperty(getSession().getEnvironment()));

      // The stack is trimmed to the configured maximum size. For example, with a maximum of 2 and
      // 4 handles, the two oldest are discarded.
      if (mSnapshotStack != null)
      {
        int stackSize = mSnapshotStack.size();
        boolean rebuild = false;

        // Only the bottom of the stack is discarded. Persistent handles also delete their stored
        // state, and a failure there is ignored so trimming can finish.
        while (stackSize > maxStackSize && stackSize > 0)
        {
          rebuild = true;

          // only discard from beggining
          handle = (SnapshotHandle) mSnapshotStack.remove(0);
          if ((handle.mType & 1) > 0)
          {
            try
            {
              removeState(((Integer) handle.mSnapshot).intValue());
            }
            catch (RuntimeException r) {}
          }

          stackSize = mSnapshotStack.size();
        }
        if (rebuild)
        {
          // Removing at index 0 shifts every remaining index down by one, so the id-to-index map
          // must be rebuilt.
          rebuildStackIndexMap();
        }
      }
    } // synchronized

    // Remember the id as the connection state id
    return setConnectionStateId((isPersistent ? psSnapshotId : snapshotId));
  }


  // passivates the high-level connection state of the AM & children
  // into memory, unless it has already been passivated.
  void passivateConnectionState(byte[] clientData)
  {
    // Connection state is kept per root only, so nested modules forward the call there.
    if (!isRoot())
    {
      getRootApplicationModule().passivateConnectionState(clientData);
      return;
    }

    // Only a previously referenced root AM needs to save conn state.
    if (!mIsReferencedBySession)
      return;

    // If we've not been passivated yet, do the deed
    if (!isConnectionStatePassivated())
    {
      // Only a root marked as referenced (set in prepareSession(SessionData), cleared in
      // resetState) saves anything. State already held as bytes or as an id is kept, and
      // passivateStateInternal clears it first.
      ByteSerializer s = new ByteSerializer(this);
      byte[] bytes = s.passivateRootAMToBytes(clientData, 4);
      setConnectionStateData(bytes);
    }
  }


  //
  // Method passivate state into stack
  //
  private int passivateToStack(int stackIndex, byte [] clientData)
  {
    // The flag starts at 1 and bit 1 is then cleared, so the byte serializer is called with 0.
    int flags = 1;

    flags &= ~1;

    byte[] snapshot = new ByteSerializer(this).passivateRootAMToBytes(clientData, flags);
    int snapshotId = -1;
    SnapshotHandle handle;

    // Bytes are attached only to the top handle. Any other index throws, so a snapshot's data can
    // never land on an older handle.
    if (mSnapshotStack != null && ((mSnapshotStack.size() - 1) == stackIndex))
    {
      handle = (SnapshotHandle) mSnapshotStack.peek();
      handle.mSnapshot = snapshot;
      snapshotId = handle.mSnapshotId;

      return snapshotId;
    }
    else
    {
      throw new JboException ("Invalid stack snapshot index");
    }
  }


  public byte[] activateState(int id, boolean remove)
  {

    return activateState(id, remove, null);

  }


  public byte[] activateState(int id, boolean remove, SessionData info)
  {
    int flags = 0;

    if (remove)
    {
      flags |= 2;
    }

    return activateState(id, info, flags);
  }


  //
  // activate using flags
  //
  public byte[] activateState(int id, SessionData info, int flags)
  {
    if (!isRoot())
    {
      return getRootApplicationModule().activateState(id, info, flags);
    }

    byte[] clientData = null;

    synchronized (getSyncLock())
    {
      // Client objects are activated in batch only when a working-set marshaller exists, its sync
      // mode is 2, and bit 4 is set in flags.
      mTmpActivateClient = ((mWSMarshaller != null)? ((getObjectMarshaller().getSyncMode() == 2) && (flags & 4) > 0) : false);

      // Save the stack before activation code runs
      Stack snapshotStack = mSnapshotStack;
      HashMap snapshotStackIndexByIdMap = mSnapshotStackIndexByIdMap;

      // Activation rebuilds mSnapshotStack from the stored "psc" nodes (see doActivateState). The
      // current stack and map are therefore set aside in locals. They are put back on failure or
      // when bit 8 asks to keep them.
      mSnapshotStack = null;
      mSnapshotStackIndexByIdMap = null;
      // Rowsets registered for passivation belong to the state being replaced. Activation refills
      // the map from the stored "RS" nodes.
      mPassivateRSMap = null;

      if (info != null)
      {
        prepareSession(info);
      }

      // Bits here: 1 = transient, 2 = remove the stored state after reading it, 8 = keep the
      // pre-activation stack, 0x10 = add serializer flag 8.
      boolean isPersistent = ((flags & 1) == 0);
      boolean remove = (flags & 2) > 0;
      // With save-for-later on, an activated snapshot stays on the stack. Otherwise it is
      // discarded together with every newer handle.
      boolean saveForLater = "true".equals(getSession().getEnvironment().get(PropertyMetadata.ENV_PASSIVATION_SAVE_FOR_LATER.pName));
      int serializerFlags = 1;

      if ((flags & 0x10) > 0)
      {
        serializerFlags |= 8;
      }

      if (isPersistent)
      {
        try
        {
          // Only PCollException and JboSerializationException put the set-aside stack back. With
          // any other exception mSnapshotStack stays null.
          getDBTransactionImpl().beginActivation();

          clientData = getAMSerializer().activateRootAM(id, remove, serializerFlags);
        }
        catch (PCollException e)
        {
          // restore previous stack
          mSnapshotStack = snapshotStack;
          mSnapshotStackIndexByIdMap = snapshotStackIndexByIdMap;
          throw e;
        }
        catch (JboSerializationException e)
        {
          mSnapshotStack = snapshotStack;
          mSnapshotStackIndexByIdMap = snapshotStackIndexByIdMap;
          throw e;
        }
        finally
        {
          getDBTransactionImpl().endActivation();
        }

        // Bit 8 keeps the stack as it was before activation, replacing whatever activation
        // rebuilt.
        if ((flags & 8) > 0)
        {
          mSnapshotStack = snapshotStack;
          mSnapshotStackIndexByIdMap = snapshotStackIndexByIdMap;
        }

        // The lookup and pop run on the set-aside stack. Popping removes the matching handle and
        // all newer ones, and deletes their stored states unless they share the activated id.
        if (!saveForLater)
        {
          // Attempt find snapshot in stack
          int stackIndex = findPersistentSnapshotOnStack(id, snapshotStack);

          if (stackIndex >= 0)
          {
            // Remove everything including this one
            popSnapshot(stackIndex, snapshotStack, snapshotStackIndexByIdMap, true);
          }

        }
      }
      else
      {
        try
        {
          // Find snapshot in stack
          int stackIndex = validateSnapshotId(id, snapshotStack, snapshotStackIndexByIdMap);

          // A transient id must be present in the set-aside id-to-index map. An unknown id throws
          // 25054.
          clientData = activateFromStack(stackIndex, snapshotStack, snapshotStackIndexByIdMap, flags);
        }
        catch (JboException e)
        {
          // Only error 25054, an unknown id or index, restores the previous stack. Other
          // JboExceptions leave it set aside.
          if ("25054".equals(e.getErrorCode()))
          {
            // restore previous stack
            mSnapshotStack = snapshotStack;
            mSnapshotStackIndexByIdMap = snapshotStackIndexByIdMap;
          }
          throw e;
        }
      } // not persistent
    } // synchronized

    return clientData;
  }

  // activates the high-level connection state of the AM & children.
  // Returns null if no earlier state found.
  byte[] activateConnectionState()
  {
    if (!isRoot())
    {
      return getRootApplicationModule().activateConnectionState();
    }

    // No conn state to have to activate, return null
    if (!isConnectionStatePassivated())
      return null;

    byte[] clientData = null;
    // 4 is the same flag value that passivateConnectionState passes when writing these bytes.
    int flags = 4;

    // In-memory bytes take precedence over a stored passivation id.
    if (mConnStateData != null)
    {
      clientData = new ByteSerializer(this).activateRootAMFromBytes(mConnStateData, flags);
    }
    else
    {
      clientData = getAMSerializer().activateRootAM(mConnStatePassivationId, false, flags);
    }

    // Connection state is consumed. A second call returns null until something is passivated
    // again.
    clearConnectionState();

    return clientData;
  }


  private void validateSnapshotStackIndex(int stackIndex, Stack snapshotStack)
  {
    boolean valid = false;
    if (snapshotStack != null)
    {
      // Stack.get throws ArrayIndexOutOfBoundsException for an index outside the stack. Only a
      // null stack or a null entry leads to 25054 here.
      SnapshotHandle handle = (SnapshotHandle) snapshotStack.get(stackIndex);
      if (handle != null)
      {
        valid = true;
      }
    }
    if (!valid)
    {
      // 25054: invalid snapshot id or stack index
      throw new JboException(CSMessageBundle.class,"25054",new Object []{String.valueOf(stackIndex)});
    }
  }


  private int validateSnapshotId(int snapshotId, Stack snapshotStack, HashMap snapshotStackIndexByIdMap)
  {
    int stackIndex = -1;

    boolean valid = false;
    if (snapshotStackIndexByIdMap != null)
    {
      Integer stackIndexInt = (Integer) snapshotStackIndexByIdMap.get(new Integer(snapshotId));
      if (stackIndexInt != null)
      {
        stackIndex = stackIndexInt.intValue();

        // A 25054 raised for the index is replaced by one that names the snapshot id instead.
        try
        {
          validateSnapshotStackIndex(stackIndex, snapshotStack);
          valid = true;
        }
        catch (JboException e) {}
      }
    }
    if (!valid)
    {
      // 25054: invalid snapshot id or stack index
      throw new JboException(CSMessageBundle.class,"25054",new Object []{String.valueOf(snapshotId)});
    }

    return stackIndex;
  }


  private byte[] activateFromStack(int stackIndex, Stack snapshotStack, HashMap snapshotStackIndexByIdMap, int flags)
  {
    byte[] clientData = null;
    SnapshotHandle snapshotHandle = null;

    boolean saveForLater = "true".equals(getSession().getEnvironment().get(PropertyMetadata.ENV_PASSIVATION_SAVE_FOR_LATER.pName));
    boolean remove = (flags & 2) > 0;

    // Without save-for-later, the handle and everything above it are popped off the set-aside
    // stack. With save-for-later the handle stays, and mSnapshotStackIndex records its position.
    if (!saveForLater)
    {
      // Pop the snapshot and everything above it
      snapshotHandle = popSnapshot(stackIndex, snapshotStack, snapshotStackIndexByIdMap, true);
    }
    else
    {
      snapshotHandle = (SnapshotHandle) snapshotStack.get(stackIndex);
      mSnapshotStackIndex = stackIndex;
    }

    int serializerFlags = 1;

    if ((flags & 0x10) > 0)
    {
      serializerFlags |= 8;
    }

    if (snapshotHandle != null)
    {
      // A persistent handle holds the passivation id as an Integer. A transient handle holds the
      // serialized bytes.
      if ((snapshotHandle.mType & 1) > 0)
      {
        clientData = getAMSerializer().activateRootAM(((Integer) snapshotHandle.mSnapshot).intValue(), remove, serializerFlags);

        if ((flags & 8) > 0)
        {
          mSnapshotStack = snapshotStack;
          mSnapshotStackIndexByIdMap = snapshotStackIndexByIdMap;
        }

        if (saveForLater)
        {
          // restore stack
          mSnapshotStack = snapshotStack;
          mSnapshotStackIndexByIdMap = snapshotStackIndexByIdMap;
        }
        else
        {
          // Pop the activated snapshot if it is still on top of the stack
          if (mSnapshotStack != null
                && !mSnapshotStack.isEmpty()
                && (((SnapshotHandle) mSnapshotStack.peek()).mSnapshotId == snapshotHandle.mSnapshotId)
             )
          {
            // At this point mSnapshotStack is whatever activation rebuilt, or the saved stack
            // under bit 8. Its top is dropped if it is the very handle just activated.
            popSnapshot(mSnapshotStack.size() - 1, true);
          }
        }
      }
      else
      {
        clientData = new ByteSerializer(this).activateRootAMFromBytes(
                                                                      (byte[]) snapshotHandle.mSnapshot, serializerFlags);

        // Restore stack
        if (snapshotStack != null && snapshotStack.size() > 0)
        {
          // Transient activation restores the saved stack only if handles remain after the pop.
          // Otherwise the stack rebuilt from the bytes stays in place.
          mSnapshotStack = snapshotStack;
          mSnapshotStackIndexByIdMap = snapshotStackIndexByIdMap;
        }
      }
    }

    return clientData;
  }


  public int getMostRecentStackId()
  {
    synchronized (getSyncLock())
    {
      int snapshotId = -1;
      if (mSnapshotStack != null && !mSnapshotStack.isEmpty())
      {
        SnapshotHandle handle = (SnapshotHandle) mSnapshotStack.peek();
        if (handle != null)
        {
          snapshotId = handle.mSnapshotId;
        }
      }
      return snapshotId;
    }
  }


  private int pushSnapshot(SnapshotHandle snapshotHandle)
  {
    if (mSnapshotStack == null)
    {
      mSnapshotStack = new Stack();
      mSnapshotStackIndexByIdMap = new HashMap();
    }

    // The map stores each handle's position. Any removal below the top must be followed by
    // rebuildStackIndexMap.
    mSnapshotStack.push(snapshotHandle);
    mSnapshotStackIndexByIdMap.put(new Integer(snapshotHandle.mSnapshotId), new Integer(mSnapshotStack.size() - 1));
    return mSnapshotStack.size() - 1;
  }


  private void clearSnapshotStack(boolean removePersistentSnapshots)
  {
    Stack snapshotStack = null;

    // Cache a local reference
    snapshotStack = mSnapshotStack;

    // Clear the stack
    mSnapshotStack = null;
    // The fields are cleared before any deletion, so the module has no stack even if a delete
    // throws. A pending deferred snapshot is dropped as well.
    mSnapshotStackIndexByIdMap = null;

    mDeferredSnapshotHandle = null;
    mDeferredClientData = null;

    if (snapshotStack != null && !snapshotStack.isEmpty())
    {
      // Delete persistent snapshots down to the bottom of the stack
      if (removePersistentSnapshots)
      {
        // Popping down to index 0 deletes the persistent states above the bottom handle, except
        // those sharing its id. The bottom handle's own state is deleted next. With
        // removePersistentSnapshots false, the stack is dropped and stored states are left alone.
        SnapshotHandle handle = popSnapshot(0, snapshotStack, null, removePersistentSnapshots);
        if (removePersistentSnapshots && (handle.mType & 1) > 0)
        {
          try
          {
            getAMSerializer().removeRootAM(((Integer)handle.mSnapshot).intValue());
            // The connection state id can name a snapshot written by passivateStateInternal, so it
            // is forgotten together with the stored states.
            clearConnectionState();
          }
          catch (RuntimeException e) {}
        }
      }
    }
  }


  private void rebuildStackIndexMap()
  {
    if (mSnapshotStackIndexByIdMap != null)
    {
      mSnapshotStackIndexByIdMap.clear();

      if (mSnapshotStack != null)
      {
        // The walk goes from the top down, so for a duplicated id the lowest index is written last
        // and wins. For example, ids [5,7,5] map 5 to index 0.
        for (int i = mSnapshotStack.size() - 1; i >= 0; i--)
        {
          mSnapshotStackIndexByIdMap.put(new Integer(((SnapshotHandle) mSnapshotStack.get(i)).mSnapshotId), new Integer(i));
        }
      }
    }
  }

  private SnapshotHandle popSnapshot(int stackIndex, boolean removePersistentSnapshots)
  {
    return popSnapshot(stackIndex, mSnapshotStack, mSnapshotStackIndexByIdMap, removePersistentSnapshots);
  }


  private SnapshotHandle popSnapshot(int stackIndex, Stack snapshotStack, HashMap snapshotStackIndexByIdMap, boolean removePersistentSnapshots)
  {
    SnapshotHandle handle = null;
    ArrayList handles = new ArrayList();

    if (snapshotStack != null)
    {
      // pop everything from the top down to stackIndex
      int depth = snapshotStack.size() - stackIndex;

      // depth = size - stackIndex. For example, a size of 5 and stackIndex 2 pops 3 handles. The
      // last one popped (index 2) is returned and the other two are collected.
      while (depth > 0)
      {
        handle = (SnapshotHandle) snapshotStack.pop();
        if (snapshotStackIndexByIdMap != null)
        {
          snapshotStackIndexByIdMap.remove(new Integer(handle.mSnapshotId));
        }

        // do not remove last
        if (--depth != 0)
        {
          // The returned handle is never put on the deletion list, so its stored state survives
          // this call.
          handles.add(handle);
        }
      }
    }

    if (removePersistentSnapshots)
    {
      // delete the persistent snapshots popped above the returned one
      Iterator iter = handles.iterator();
      int handlePSId = -1;

      // This relies on at least one handle having been popped above, which means stackIndex must
      // be below the stack size.
      if ((handle.mType & 1) > 0)
      {
        handlePSId = ((Integer) handle.mSnapshot).intValue();
      }

      while (iter.hasNext())
      {
        SnapshotHandle removeHandle = (SnapshotHandle) iter.next();
        // keep storage shared with the returned snapshot
        if ((removeHandle.mType & 1) > 0)
        {
          int removePSId = ((Integer) removeHandle.mSnapshot).intValue();
          // Handles that share the returned handle's passivation id keep their state. The 0x20
          // path can push two handles for one id.
          if (handlePSId != removePSId)
          {
            try
            {
              getAMSerializer().removeRootAM(removePSId);
            }
            catch (RuntimeException e) {}
          }
        }
      }
    }

    return handle;
  }


  //
  // Returns stack index of the persistent snapshot with the given id, or -1
  //
  private int findPersistentSnapshotOnStack(int snapshotId, Stack snapshotStack)
  {
    int stackIndex = -1;

    if (snapshotStack != null)
    {
      // The search runs from the top, so the newest handle with this passivation id is found.
      for (int i = snapshotStack.size() - 1; i >= 0; i--)
      {
        SnapshotHandle handle = (SnapshotHandle) snapshotStack.get(i);
        if ((handle.mType & 1) > 0 && ((Integer) handle.mSnapshot).intValue() == snapshotId)
        {
          stackIndex = i;
          break;
        }
      }
    }
    return stackIndex;
  }


  public void prepareSession(SessionData info)
  {
    synchronized (getSyncLock())
    {
      if (!isRoot())
      {
        getRootApplicationModule().prepareSession(info);
      }
      else
      {
        // mSessionActivated is true only between activate() and the first prepareSession. After
        // that, each call builds a new session from a clone of the passed environment.
        if (!mSessionActivated)
        {
          // clone the environment so later changes don't affect this session
          mSession = SessionImpl.init((Hashtable) (info.getEnvironment().clone()));
        }

        // isLoaded is false while mNumComponentsToLoad is -1, that is, never loaded or reset by
        // remove or resetState.
        if (!isLoaded())
        {
          // load components if not done already
          getApplicationModuleDef().loadComponents(this);
        }

        mSessionActivated = false;

        Hashtable userData = info.getUserData();

        if (userData != null)
        {
          // clone the user data too
          Hashtable cloneUserData = (Hashtable) userData.clone();
          ((SessionImpl) mSession).setUserData(cloneUserData);
        }

        // This flag makes passivateConnectionState actually save state. resetState clears it.
        mIsReferencedBySession = true;

        prepareSession(mSession);
      }
    }
  }


  protected void prepareSession(Session session)
  {
    synchronized(getSyncLock())
    {
      Hashtable env = session.getEnvironment();

      // authenticate the user.
      if (JboEnvUtil.isAuthenticateUser(env))
      {
        UserAznUtil.authenticateUser(env);

        Transaction txn = getDBTransaction();

        // The security context is attached only to a connected transaction whose connection does
        // not come from a data source.
        if (ADFContext.getCurrent().hasSecurityContext() && txn != null && txn.isConnected() 
            && !((DBTransactionImpl)txn).isDataSourceConnection())
        {
          if (Diagnostic.isOn())
            Diagnostic.println("**** ApplicationModuleImpl authenticateUser");
          // attach security context to connection.
          ADFContext.getCurrent().getSecurityContext().attachToLightWeightSession(((DBTransactionImpl)txn).getJdbcConnection());
        }
      }

      Locale loc = null;

      // "jbo.sessionlocale" must hold a Locale object. Any other type fails the cast.
      if ((loc = (Locale) env.get("jbo.sessionlocale")) != null)
      {
        session.setLocale(loc);
      }

      mSession = session;
    }
  }


  public void removeState(int id)
  {
    if (!isRoot())
    {
      getRootApplicationModule().removeState(id);
      return;
    }

    synchronized (getSyncLock())
    {
      // A snapshot still referenced by the stack may not be removed
      int stackIndex = findPersistentSnapshotOnStack(id, mSnapshotStack);

      // A persistent state still referenced from the stack cannot be removed (25055). It leaves
      // the stack through popSnapshot or clearSnapshotStack instead.
      if (stackIndex >= 0)
      {
        throw new JboException(CSMessageBundle.class,"25055",new Object [] {String.valueOf(id)});
      }

      getAMSerializer().removeRootAM(id);

    }
  }

  public static void launchTester(String packageName, String configName)
  {
    try
    {
      Class cls = JBOClass.forName("oracle.jbo.jbotester.MainFrame");
      Method method = null;
      method = cls.getMethod("StartClient", new Class[]{String.class, String.class});
      method.invoke(null, new Object[] {packageName, configName});
    }
    catch (ClassNotFoundException cnfe)
    {
      if (Diagnostic.isOn())
        Diagnostic.println("Tester library not found in class path");
    }
    catch (InvocationTargetException ex)
    {
      Throwable t = ex.getTargetException();
      if (Diagnostic.isOn())
        Diagnostic.printStackTrace(t);
    }
    catch (Exception ex)
    {
      if (Diagnostic.isOn())
        Diagnostic.println(ex.toString());
    }
  }

  // hooks that subclasses can override
  protected void passivateState(Document doc, Element parent){}
  protected void activateState(Element parent){}
  protected void passivateConnectionState(Document doc, Element parent){}
  protected void activateConnectionState(Element parent){}

  protected void handleDefinitionChangedOnActivate(Object activatedTS)
  {
    Diagnostic.println("Attempting to activate Application which was saved using an older version of Component definitions");
  }

  /*
   *  Find a VO to handle the input entity and attr names for exception propagation.
   *  - in ViewObjects[] vos - List of view objects to search against
   *  - in String eoName - Qualified entity object name
   *  - in String[] attrNames - Attribute names from entity we are trying to find containing VO
   *  - out String[] attrNames - Returned attribute names from VO if found
   *  - return - Instance of found ViewObject, or null if no match
   */
  public ViewObject findViewObjectUsingEntity(ViewObject [] vos, String eoName, String [] attrNames)
  {
    ViewObject returnVO = null;
    if (vos == null)
      return returnVO;

    EntityDefImpl entDef = EntityDefImpl.findDefObject(eoName);

    ViewObjectImpl curVO = null;
    ViewObject matchingVO = null;
    boolean bLookForAttrs = ((attrNames != null) && (attrNames.length > 0));
    AttributeDef [] ads = null;

    for (int i = 0; i < vos.length && returnVO == null; i++)
    {
      curVO = (ViewObjectImpl)vos[i];
      EntityDefImpl[] defs = curVO.getEntityDefs();
      if (defs != null)
      {
        for (int j = 0; j < defs.length && returnVO == null; j++)
        {
          // Prefers the first view object in which the matching entity takes part in deletes.
          // Failing that, the first match is used.
          if (entDef.isBaseDefFor(defs[j]))
          {
            // Match found
            AttributeDef [] voads = null;
            if (bLookForAttrs)
            {
              voads = curVO.getAttrDefsForEntityAttr(eoName,attrNames[0]);
              if (voads == null || voads.length < 1)
                continue;   // Not found on this VO, check next.
            }

            if (matchingVO == null)
            {
              matchingVO = curVO;
              ads = voads;
            }

            // prefer a VO in which the matching entity participates in delete;
            // keep looking otherwise.
            int [] idx = curVO.getDeleteParticipants();
            for (int k = 0; k < idx.length; k++)
            {
              if (idx[k] == j)
              {
                returnVO = curVO;
                break;
              }
            }
          }
        }
      }
    }

    // If no write participant, use the match we found.
    if (returnVO == null)
    {
      // When attribute names are given, view objects lacking the attribute are skipped, and
      // attrNames[0] is then rewritten to the view attribute's name.
      returnVO = matchingVO;
    }

    if ((returnVO != null) && (bLookForAttrs) && (ads != null))
    {
      attrNames[0] = ads[0].getName();
    }

    return returnVO;
  }

  /*
   *  This is called to transform row and attr validation exception params from entity names to VO names
   *  and entity key values to VO keys.
   *  - in ViewObjects[] vos - List of view objects to search against
   *  - in String className - Exception classname, used for lookup switch
   *  - in Object[] params - Params to transform
   *  - return - transformed Params, or if no transform needed input base array.
   */
  public Object[] transformExceptionParams(ViewObject [] inVOs, String entityDefName, String className, Object[] params)
  {
    ViewObject[] vos = new ViewObject[inVOs.length];
    if (vos.length > 0)
    {
      for (int i =0; i < vos.length; i++)
      {
        // Working-set wrappers are replaced by their server view objects before the search.
        if (inVOs[i] instanceof WSViewObjectImpl)
        {
          vos[i] = (ViewObject)((WSViewObjectImpl)inVOs[i]).getImplObject();
        }
        else
        {
          vos[i] = inVOs[i];
        }
      }
    }

    // Row exceptions become [view object name, view key]. Attribute exceptions become [view object
    // name, attrNames, view key]. params[1] must be an entity Key. Otherwise params is returned
    // unchanged.
    if (className.equals("oracle.jbo.RowValException"))
    {
      ViewObjectImpl vo = (ViewObjectImpl)findViewObjectUsingEntity(vos,entityDefName,new String[0]);
      if (vo != null)
        return new Object[]{vo.getFullName(),vo.getKeyFromEntityKey(entityDefName,(Key)params[1])};
    }
    else
    if (className.equals("oracle.jbo.AttrValException"))
    {
      String [] attrNames = (String [])params[0];
      ViewObjectImpl vo = (ViewObjectImpl)findViewObjectUsingEntity(vos,entityDefName,attrNames);
      if (vo != null)
        return new Object[]{vo.getFullName(),attrNames,vo.getKeyFromEntityKey(entityDefName,(Key)params[1])};
    }
    return params;
  }

  protected Object[] transformExceptionParams(ViewObject vo, String entityDefName, String className, Object[] params)
  {
    return new Object[0];
  }

  void callAfterConnect()
  {
    if (isRoot())
    {
      // Be sure create callbacks have been called if not performed previously
      makeDeferredCreateCalls();
    }
    afterConnect();
  }

  protected void afterConnect()
  {
  }

  void callBeforeDisconnect()
  {
    beforeDisconnect();
  }

  protected void beforeDisconnect()
  {
  }

  /**
   * Passivates the open view objects into a new XMLDocument.  When close
   * is set, the caches of view objects with partially fetched rowsets
   * are cleared.  Works only on the root application module.
   */
  public XMLDocument passivateOpenVOs(boolean close)
  {
    if (!isRoot())
    {
      Diagnostic.println("*** Passivation works only on root ApplicationModule ***");
      return null;
    }
    XMLDocument out = new XMLDocument();

    getAMSerializer().passivate(out, null);

    if (close)
    {
      DBTransactionImpl txn = getDBTransactionImpl();
      TransactionListener[] listeners;

      // Listeners are copied under the list's lock, so clearing caches does not happen while that
      // lock is held.
      synchronized(txn.mTransListeners)
      {
          listeners = (TransactionListener[])txn.mTransListeners.toArray(new TransactionListener[txn.mTransListeners.size()]);
      }

      for (int i = 0; i < listeners.length; i++)
      {
        if (!(listeners[i].isTransientTransactionListener()) &&
            (listeners[i] instanceof ViewObjectImpl) )
        {
            ViewObjectImpl vo = (ViewObjectImpl) listeners[i];
            RowSet[] rsArr = vo.getRowSets();

            for (int j=0; j < rsArr.length; j++)
            {
              ViewRowSetImpl vrs;

              if (rsArr[j] instanceof ViewObjectImpl) {
                 vrs = ((ViewObjectImpl)rsArr[j]).getDefaultRowSet();
              } else {
                 vrs = (ViewRowSetImpl)rsArr[j];
              }
              // Only partly fetched rowsets cause a cache clear: some rows fetched, the fetch
              // incomplete, and not forward-only.
              if (vrs != null  && vrs.mQC!=null && !vrs.isForwardOnly() && !(vrs.mQC.isFetchComplete()) && vrs.mQC.getFetchedRowCount() > 0)
              {
                vo.clearCache();
              }
            }
        }
      }
      return out;
    }
    return out;
  }

  /**
   * Activates the view objects from the XMLDocument.

    - @param out the document that would be used to activate the ViewObjects.

  */
  public void activateOpenVOs(XMLDocument out)
  {
    getAMSerializer().activate(out);
  }

  // This is a NO OP implementation for consistency with WSAPPMOD
  public void fetchAttributeProperties(String voNames[], String [][]attrs, LocaleContext locale)
  {
  }

  public void prepareViewObjects(String voNames[], String [][]attrs, LocaleContext locale)
  {
    selectAttributesForViewObjects(voNames, attrs);
    fetchAttributeProperties(voNames, attrs, locale);
  }

  // Selects the given attributes in the named view objects that use runtime SQL generation.
  public void selectAttributesForViewObjects(String voNames[], String [][]attrs)
  {
    if ((voNames == null) || (attrs == null))
      return;

    for (int i = 0; i < voNames.length; i++)
    {
      String voName = voNames[i];
      ViewObjectImpl vo = null;

      // View objects that cannot be found are skipped. attrs must be at least as long as voNames.
      try
      {
        vo = (ViewObjectImpl)findViewObject(voName);
      }
      catch (NoObjException e)
      {
        vo = null;
      }

      // Only do this for the VOs that are runtime sql generation enabled
      if (vo != null && vo.isRuntimeSQLGeneration())
      {
        String [] attrNameArray = attrs[i];

        // A null attribute list selects every attribute again.
        if (attrNameArray!=null) {
            // Reset all selected attributes to false
            vo.resetSelectedAttributeDefs(false);
            // Now select the requested attribute defs
            vo.selectAttributeDefs(attrs[i]);
        } else {
            // Reset all selected attributes to true
            vo.resetSelectedAttributeDefs(true);
        }
        vo.processNewSelectSet();
      }
    }
  }

  ServerApplicationModuleImpl getColoApplicationModule()
  {
    if (mColoApplicationModule == null)
    {
      ApplicationModuleImpl parent = (ApplicationModuleImpl) getParent();
      // The parent's colocated module is obtained first, so the colocated chain mirrors the module
      // hierarchy.
      ServerApplicationModuleImpl serverAMParent = ((parent == null) ? null : parent.getColoApplicationModule());

      mColoApplicationModule = new ServerApplicationModuleImpl(serverAMParent, this);
    }

    return mColoApplicationModule;
  }


  // ServiceMessage interface Implementation
  public ServiceMessage sendServiceMessage(ServiceMessage svcMsgIn)
  {
    return getColoApplicationModule().sendServiceMessage(svcMsgIn);
  }

  // ========== XML support for passivation

  // hook for subclasses before passivation
  protected void prepareForPassivation(Document out, Element parent)
  {
  }

  // -- passivates the connection state, and the rest of the AM state
  // -- unless bit 4 is set in flags
  void doPassivateAMState(XMLDocument out, XMLElement parent, int flags)
  {
    // passivate connection
    XMLElement connNode = (XMLElement) out.createElement("CONN");
    doPassivateConnectionState(out, connNode);
    parent.appendChild(connNode);

    // Bit 4 writes only the connection state.
    if ((flags & 4) == 0)
    {
      doPassivateState(out, parent, flags);
    }
  }

  // -- passivates the state of VOs, VLs, internal rowsets & nested AMs.
  void doPassivateState(XMLDocument out, XMLElement parent, int flags)
  {
    prepareForPassivation(out, parent);

    XMLElement voNode = (XMLElement) out.createElement("VO");
    passivateVOs(out, voNode);
    // Empty sections are not written to the document.
    if (voNode.getChildNodes().getLength() > 0)
      parent.appendChild(voNode);

    voNode = (XMLElement) out.createElement("VL");
    passivateVLs(this, out, voNode);
    if (voNode.getChildNodes().getLength() > 0)
      parent.appendChild(voNode);

    // Rowsets with passivation enabled internal to VO nesting
    voNode = (XMLElement) out.createElement("RS");
    passivateInternalRowSets(this, out, voNode);
    if (voNode.getChildNodes().getLength() > 0)
      parent.appendChild(voNode);

    // process children
    ArrayList amList = mApplicationModuleList;
    int size = amList.size();
    for (int i = 0; i < size; i++)
    {
      XMLElement amNode = (XMLElement) out.createElement("AM");
      ApplicationModuleImpl childAM = (ApplicationModuleImpl) amList.get(i);

      childAM.doPassivateState(out, amNode, flags);

      // Store def names for creation on activate
      String defName = childAM.getApplicationModuleDef().getFullName();
      // Set defName if it isnt the default one.
      if (defName != "$DefaultAppModule")
      {
        // "Def" is omitted for the default definition. On activation the missing attribute reads
        // as "", and createApplicationModule then uses the default definition.
        amNode.setAttribute("Def", defName);
      }

      amNode.setAttribute("Name", childAM.getName());
      parent.appendChild(amNode);
    }

    // dump the snapshot stack
    if ((flags & 1) > 0)
    {
      // The stack is written only with flag bit 1. It is cloned under the lock and written out
      // from the clone.
      XMLElement snapshotStackNode = (XMLElement) out.createElement("psc");
      // clone the stack under the lock, then write the clone
      Stack snapshotStack = null;
      SnapshotHandle snapshotHandle;

      size = 0;
      synchronized (getSyncLock())
      {
        if (mSnapshotStack != null)
        {
          snapshotStack = (Stack)mSnapshotStack.clone();
          size = snapshotStack.size();
        }
      }

      for (int i = 0; i < size; i++)
      {
        snapshotHandle = (SnapshotHandle) snapshotStack.get(i);
        XMLElement snapshotNode = (XMLElement) out.createElement("ps");
        snapshotNode.setAttribute("pst", java.lang.Byte.toString(snapshotHandle.mType));
        snapshotNode.setAttribute("psi", String.valueOf(snapshotHandle.mSnapshotId));
        if (snapshotHandle.mSnapshotName != null)
        {
          snapshotNode.setAttribute("psn", snapshotHandle.mSnapshotName);
        }
        if ((snapshotHandle.mType & 1) == 0)
        {
          // Transient bytes are written with bArray2String and read back with
          // convertHexStringToByte. Persistent handles write their integer id.
          snapshotNode.appendChild(out.createTextNode(RepConversion.bArray2String((byte[]) snapshotHandle.mSnapshot)));
        }
        else
        {
          snapshotNode.appendChild(out.createTextNode(((Integer) snapshotHandle.mSnapshot).toString()));
        }

        snapshotStackNode.appendChild(snapshotNode);
      }
      if (size > 0)
      {
        parent.appendChild(snapshotStackNode);
      }
    }

    // allow subclasses to passivate any other state
    passivateState(out, parent);
  }

  void doPassivateConnectionState(XMLDocument out, XMLElement parent)
  {
    // - nested AM connection states are written as "AM" nodes
    // - this AM's own connection state is written as a "CONN" node
    ArrayList amList = mApplicationModuleList;
    int size = amList.size();

    // process children
    for (int i = 0; i < size; i++)
    {
      XMLElement amNode = (XMLElement) out.createElement("AM");
      ApplicationModuleImpl childAM = (ApplicationModuleImpl) amList.get(i);

      childAM.doPassivateConnectionState(out, amNode);
      // A nested module is written only if it, or a module below it, has connection state.
      if (amNode.getChildNodes().getLength() > 0)
      {
        // Store def names for creation on activate
        String defName = childAM.getApplicationModuleDef().getFullName();
        // Set defName if it isnt the default one.
        if (defName != "$DefaultAppModule")
        {
          amNode.setAttribute("Def", defName);
        }
        amNode.setAttribute("Name", childAM.getName());
        parent.appendChild(amNode);
      }
    }

    Element connNode = (XMLElement) out.createElement("CONN");
    passivateConnectionState(out, connNode);
    if (connNode.getChildNodes().getLength() > 0)
      parent.appendChild(connNode);
  }


  //
  // Helpers for passivation
  //
  void passivateVOs(XMLDocument doc, XMLElement parent)
  {
    ArrayList vos = mViewObjectList;
    int size = vos.size();
    boolean syncBatch = (mWSMarshaller != null)? (getObjectMarshaller().getSyncMode() == 2) : false;

    for (int i = 0; i < size; i++)
    {
      ViewObjectImpl vo = (ViewObjectImpl) vos.get(i);
      if (vo.isPassivationEnabled() && !vo.isInternal())
      {
        boolean defBasedVO = false;

        boolean staticVO = !vo.mViewDef.isDynamic();
        XMLElement voNode;

        if (staticVO)
        {
          voNode = (XMLElement) doc.createElement("VO");
          // A view object declared in this module's definition is skipped if it wrote no
          // attributes or children, because activation finds it from the definition.
          defBasedVO = getApplicationModuleDef().hasViewObject(vo.getName());
        }
        else
        {
          voNode = vo.passivateDynamicInfo(doc);
        }

        vo.doPassivateSettings(doc, voNode);

        // A VO from this AM's definition needs no node if it has nothing to store.
        if (!defBasedVO ||
            voNode.getChildNodes().getLength() > 0 ||
            voNode.getAttributes().getLength() > 0)
        {
          if (staticVO)
          {
            voNode.setAttribute("Def", vo.mViewDef.getFullName());
          }

          voNode.setAttribute("Name", vo.getName());
          parent.appendChild(voNode);
        }

        if (syncBatch && getRemoteObjectId(vo) >= 0)
        {
          voNode.setAttribute("cli", "1");
        }
      }
    }
  }

  void passivateVLs(ApplicationModuleImpl appmod, XMLDocument doc, XMLElement parent)
  {
    ArrayList al = mViewLinkList;
    int size = al.size();
    Element voNode;

    for (int i = 0; i < size; i++)
    {
      ViewLinkImpl vl = (ViewLinkImpl) al.get(i);
      voNode = vl.passivateSettings(doc);
      if (voNode != null)
        parent.appendChild(voNode);
    }
  }

  // -- passivates the rowsets registered for passivation; entries are either
  // -- live rowsets or state holders of rowsets not yet recreated
  void passivateInternalRowSets(ApplicationModuleImpl appmod, XMLDocument doc, XMLElement parent)
  {
    if (mPassivateRSMap != null)
    {
      Iterator iter = mPassivateRSMap.keySet().iterator();
      ViewRowSetImpl rs = null;
      RowSetStateHolder rsh = null;

      while (iter.hasNext())
      {
        String rsName = (String) iter.next();
        rs = null;
        rsh = null;
        // Should be ViewRowSetImpl or RowSetStateHolder
        Object rsmapObj = mPassivateRSMap.get(rsName);
        ViewObjectImpl vo;

        if (rsmapObj instanceof ViewRowSetImpl)
        {
          rs = (ViewRowSetImpl) rsmapObj;
          vo = rs.getViewObjectImpl();
          // Live rowsets with nothing to store are skipped. Holders are always written.
          if (!rs.hasStateToPassivate())
          {
            continue;
          }
        }
        else
        {
          rsh = (RowSetStateHolder) rsmapObj;
          // A holder's view object is found from the container part of the rowset key.
          vo = (ViewObjectImpl) findViewObject(JboNameUtil.getContainerPartOfName(rsName));
        }

        XMLElement voNode = (XMLElement) doc.createElement("RS");
        ViewRowImpl currentRow = vo.doPassivateSettings(rsh, rs, doc, voNode, false);

        parent.appendChild(voNode);
        voNode.setAttribute("Name", rsName);

        // Associate with VL if possible
        ViewLinkAccessorInfo vlInfo = vo.getViewLinkAccessorInfo();
        if (vlInfo != null)
        {
          ViewLinkDefImpl vlDef = vlInfo.mViewLinkDef;

          if (vlDef != null)
          {
            voNode.setAttribute("VL", vlDef.getFullName());
            voNode.setAttribute("rev",(new Boolean(vlInfo.mIsReverseAccessor)).toString());
          }
        }

        XMLElement customNode = (XMLElement) doc.createElement("cd");
        vo.passivateState(rs, currentRow, doc, customNode);

        if (rs != null)
        {
          QueryCollection qc = rs.getQueryCollection();
          if (qc != null && qc.mNewRowTracker != null)
          {
            // passivate state of the NewRowTracker
            rs.getViewObjectImpl().passivateNewRowTracker(qc, (RowFilterKey)qc.getRowFilter(), doc, customNode);
          }
        }

        // add info to voNode
        if (customNode.getChildNodes().getLength() > 0)
        {
          voNode.appendChild(customNode);
        }
      }
    }
  }

  // hook for subclasses before activation
  protected void prepareForActivation(Element amNode)
  {
  }

  // -- activates the AM state unless bit 4 is set in flags, then the connection state
  void doActivateAMState(XMLElement root, int flags)
  {
    // Bit 4 skips the module state. Connection state is always activated.
    if ((flags & 4) == 0)
    {
      doActivateState(root, flags);
    }

    // always activate connection state
    NodeList nl = root.getChildrenByTagName("CONN");
    if (nl.getLength() > 0)
    {
      XMLElement node = (XMLElement) nl.item(0);
      doActivateConnectionState(node);
    }
  }


  void doActivateState(XMLElement amNode, int flags)
  {
    prepareForActivation(amNode);

    // process children
    NodeList nl = amNode.getChildrenByTagName("AM");
    for (int i = 0; i < nl.getLength(); i++)
    {
      XMLElement childNode = (XMLElement) nl.item(i);
      String name = childNode.getAttribute("Name");
      ApplicationModuleImpl childAM = (ApplicationModuleImpl) findApplicationModule(name);
      // create nested application modules that do not exist yet
      if (childAM == null)
      {
        // Nested modules missing at activation are created from their stored name and "Def".
        childAM = (ApplicationModuleImpl) createApplicationModule(name,childNode.getAttribute("Def"));
      }

      childAM.doActivateState(childNode,flags);
    }

    // process VOs
    nl = amNode.getChildrenByTagName("VO");
    if (nl.getLength() > 0)
    {
      XMLElement node = (XMLElement) nl.item(0);
      activateVOs(node, flags);
    }

    // process VLs
    nl = amNode.getChildrenByTagName("VL");
    if (nl.getLength() > 0)
    {
      XMLElement node = (XMLElement) nl.item(0);
      activateVLs(node);
    }

    // RowSets with passivation enabled internal to VO nesting
    nl = amNode.getChildrenByTagName("RS");
    if (nl.getLength() > 0)
    {
      XMLElement node = (XMLElement) nl.item(0);
      activateInternalRowSets(node);
    }

    // The current stack is dropped without deleting stored states, and then rebuilt from the "psc"
    // nodes.
    clearSnapshotStack(false);
    nl = amNode.getChildrenByTagName("psc");
    if (nl.getLength() > 0)
    {
      XMLElement node = (XMLElement) nl.item(0);
      NodeList snapshotNodes = node.getChildrenByTagName("ps");
      for (int i = 0; i < snapshotNodes.getLength(); i++)
      {
        XMLElement snapshotNode = (XMLElement) snapshotNodes.item(i);
        Node cnode = snapshotNode.getFirstChild();
        byte snapshotType = java.lang.Byte.valueOf(snapshotNode.getAttribute("pst")).byteValue();
        String snapshotName = snapshotNode.getAttribute("psn");
        int snapshotId = java.lang.Integer.valueOf(snapshotNode.getAttribute("psi")).intValue();
        Object snapshot = null;
        if ((snapshotType & 1) > 0)
        {
          snapshot = java.lang.Integer.valueOf(cnode.getNodeValue());
        }
        else
        {
          snapshot = RepConversion.convertHexStringToByte(cnode.getNodeValue());
        }

        SnapshotHandle handle = new SnapshotHandle(snapshotId, snapshot);

        handle.mType = snapshotType;
        if (snapshotName != null)
        {
          handle.mSnapshotName = snapshotName;
        }
        pushSnapshot(handle);
      }
    }

    // allow subclasses to activate any state passivated
    activateState(amNode);

    // 2 is the activation mode passed to the afterActivation hook.
    afterActivation(2);
  }


  // -- activates connection state for self & nested AMs
  void doActivateConnectionState(XMLElement amNode)
  {
    NodeList nl = amNode.getChildrenByTagName("CONN");
    XMLElement connElem = (XMLElement)nl.item(0);

    // The node is expected to have a "CONN" child. With none, null is passed to the hook.
    activateConnectionState(connElem);

    ArrayList amList = mApplicationModuleList;
    int am_size = amList.size();

    // process children
    nl = amNode.getChildrenByTagName("AM");
    int nl_size = nl.getLength();
    XMLElement childNode = null;
    XMLElement tempNode = null;
    ApplicationModuleImpl childAM = null;

    // State nodes must follow the order of mApplicationModuleList, because matching is one forward
    // pass. For example, modules [A,B] and nodes [B] give A an empty node and B its own, while
    // nodes [B,A] would leave A unmatched.
    Diagnostic.ASSERT(nl_size <= am_size, "doActivateConnectionState: more state nodes than AMs.");

    // match the state nodes, in order, with the nested AMs by name
    for (int i = 0, j = 0; i < am_size; i++)
    {
      childAM = (ApplicationModuleImpl) amList.get(i);
      childNode = null;
      if (j < nl_size)
      {
        tempNode = (XMLElement) nl.item(j);
        String name = tempNode.getAttribute("Name");
        if (name.equals(childAM.getName()))
        {
          childNode = tempNode;
          j++;
        }
      }

      // no state node found yet; use an empty one
      if (childNode == null)
      {
        childNode = (XMLElement)amNode.getOwnerDocument().createElement("AM");
      }

      childAM.doActivateConnectionState(childNode);
    }
  }


  //
  // Helpers for activation
  //
  void activateVOs(XMLElement voNodes, int flags)
  {
    // Activate the VOs
    NodeList nl = voNodes.getChildNodes();
    int retIndex[] = new int[1];

    // Get the master voNames of a VO.
    int numOfVLs = mViewLinkList.size();
    // Maps each detail view object name to its master's name. A detail of several links keeps the
    // master of the last link.
    HashMap masterViewNames = new HashMap(numOfVLs);

    int i = 0;
    for (i = 0; i < numOfVLs; i++)
    {
      ViewLinkImpl vl = (ViewLinkImpl) mViewLinkList.get(i);
      masterViewNames.put(vl.getDestination().getName(), vl.getSource().getName());
    }

    int numOfVOs = nl.getLength();
    ViewObjectImpl[] vos = new ViewObjectImpl[numOfVOs];
    XMLElement[] nodes = new XMLElement[numOfVOs];
    int[] retIndices = new int[numOfVOs];

    for (i = 0; i < numOfVOs; i++)
    {
      ViewObjectImpl vo;

      XMLElement node = (XMLElement) nl.item(i);
      String name = node.getAttribute("Name");
      retIndex[0] = 0;

      if (node.getNodeName() == "VO")
      {
        vo = (ViewObjectImpl) findViewObject(node.getAttribute("Name"));

        if (vo == null)
        {
          vo = (ViewObjectImpl) createViewObject(name, node.getAttribute("Def"));
        }
        else
        {
          // Flag bit 8 keeps the view object's current settings instead of reinitialising them
          // from the definition.
          if ((flags & 8) == 0)
          {
            vo.initFromDef();
          }
        }

        if (!mTmpActivateClient)
        {
          vo.doActivateSettings(node, node.getChildNodes(), 0, (String)masterViewNames.get(vo.getName()));
        }
        
      }
      else // dynamic view object
      {
        NodeList childList = node.getChildNodes();
        vo = Serializer.activateDynamicVO(this, (ViewObjectImpl) findViewObject(name), name, childList, retIndex);

        if (!mTmpActivateClient)
        {
          vo.doActivateSettings(node, childList, retIndex[0], (String)masterViewNames.get(vo.getName()));
        }
      }

      if (mTmpActivateClient && "1".equals(node.getAttribute("cli")))
      {
        // populate right objids on client for comunication
        marshalForActivate(vo.getDefaultRowSet().getDefaultRowSetIterator());
      }

      vos[i] = vo;
      nodes[i] = node;
      retIndices[i] = retIndex[0];
    }

    // In client batch mode, settings are applied in a second pass, after every object id has been
    // patched.
    if (mTmpActivateClient)
    {
      // activate client data after all objids have been patched
      for (i = 0; i < numOfVOs; i++)
      {
        vos[i].doActivateSettings(nodes[i], nodes[i].getChildNodes(), retIndices[i], (String)masterViewNames.get(vos[i].getName()));
      }
    }

    for (i = 0; i < numOfVOs; i++)
    {
      NodeList transientNodes = nodes[i].getElementsByTagName("cd");
      // Iterator state is restored only for nodes that have "cd" data or the "cli" mark.
      if(transientNodes.getLength()>0 || "1".equals(nodes[i].getAttribute("cli")))
        vos[i].activateIteratorState(nodes[i], true);
    }

    // New rows are initialised last, after every view object's settings and iterators are in
    // place.
    for (i = 0; i < numOfVOs; i++)
    {
      vos[i].initializeActivatedNewRows();
    }
  }

  void activateVLs(XMLElement voNodes)
  {
    NodeList nl = voNodes.getChildNodes();
    int i, numOfVOs = nl.getLength();

    for (i = 0; i < numOfVOs; i++)
    {
      ViewLinkImpl.activateSettings((Element) nl.item(i), this);
    }
  }

  // Activates the rowsets with passivation enabled internal to VOs
  void activateInternalRowSets(XMLElement voNodes)
  {
    NodeList nl = voNodes.getChildNodes();
    int i, numOfVOs = nl.getLength();
    XMLElement node;

    ArrayList activatedVOs = new ArrayList(numOfVOs);

      for (i = 0; i < numOfVOs; i++)
      {
          node = (XMLElement) nl.item(i);
          String name = node.getAttribute("Name");

          NodeList rsNodes = node.getChildNodes();
          RowSetStateHolder rsh= new RowSetStateHolder();
          ViewObjectImpl.doActivateSettings(rsh, node, rsNodes, rsNodes.item(0), 0, null);

          // Store the mapping from the rsName to rsh until the rowset is created on demand
          if (mPassivateRSMap == null)
          {
            mPassivateRSMap = new HashMap(15);
          }

          // A state holder stays in the map until getPassivatableRowSet replaces it with the live
          // rowset.
          mPassivateRSMap.put(name, rsh);

          String voName = JboNameUtil.getContainerPartOfName(name);
          ViewObject vo = findViewObject(voName);
          // An accessor view object that does not exist yet is recreated through the view link
          // named in "VL". "rev" tells which end is the source.
          if (vo == null)
          {
            // recreate the accessor view object through the view link
          String vldefName = node.getAttribute("VL");

            ViewLinkDefImpl vlDef = ViewLinkDefImpl.findDefObject(vldefName);
            boolean isRev = Boolean.valueOf(node.getAttribute("rev"));
            ViewDefImpl targetDef = (ViewDefImpl)(isRev? vlDef.getSourceOwner():vlDef.getDestinationOwner());
            ViewDefImpl sourceDef = (ViewDefImpl)(isRev? vlDef.getDestinationOwner():vlDef.getSourceOwner());
            AssociationDefImpl ad = (isRev? vlDef.getSourceAccessor():vlDef.getDestinationAccessor());
            if (ad == null)
            {
              // look up the accessor attribute on the source view def
              ad = (AssociationDefImpl)(((ViewAttributeDefImpl)sourceDef.findAttributeDef(isRev? vlDef.getSourceName():vlDef.getDestinationName())).getAttributeDefImpl());
            }
            vo = ad.createAccessorVO(targetDef, vlDef, null, null, this, null, JboNameUtil.getLastPartOfName(voName), isRev);
          }
          activatedVOs.add(vo);
          // Activate the rowset now only if there is iterator state to restore
          NodeList transientNodes = node.getElementsByTagName("cd");
          // The rowset is created now only when there is iterator state to restore. Otherwise it
          // is created on demand.
          if(transientNodes.getLength()>0)
            getPassivatableRowSet((ViewObjectImpl)vo, name).activateIteratorState(node,true);
      }
      for (i=0; i < activatedVOs.size(); i++) {
          ((ViewObjectImpl)activatedVOs.get(i)).initializeActivatedNewRows();
      }
  }

  // Adds RS to AM's list of passivate-enabled VORSs
  void addPassivatableRowSet(ViewRowSetImpl rs)
  {
    // Rowsets already enabled are left alone. Only non-default rowsets of internal view objects
    // are accepted.
    if ( rs.isPassivationEnabled())
      return;
    ViewObjectImpl vo = rs.getViewObjectImpl();

    // The map key is "viewObjectFullName.rowSetName", which activation splits back into its parts.
    if (rs.isDefaultRS() || !vo.isInternal()) {
       Diagnostic.println("Ignore.. Attempt to add default RS or RS of non-internal VO to AM's list of passivatable RS!");
       return;
    }
    if (mPassivateRSMap == null)
    {
      mPassivateRSMap = new HashMap(15);
    }
    StringBuffer nameBuf = new StringBuffer(rs.getViewObject().getFullName()).append('.').append(rs.getName());

    mPassivateRSMap.put(nameBuf.toString(), rs);
    rs.mPassivate = true;
  }

  // Remove RS from AM's list of passivate-enabled VORSs
  void removePassivatableRowSet(ViewRowSetImpl rs)
  {
    StringBuffer nameBuf = new StringBuffer(rs.getViewObject().getFullName()).append('.').append(rs.getName());
    if (Diagnostic.isOn()) Diagnostic.println("Turning the passivation off for RowSet "+nameBuf);
    mPassivateRSMap.remove(nameBuf.toString());
  }

  // Returns the passivatable rowset, creating and activating it from its saved state if needed
  ViewRowSetImpl getPassivatableRowSet(ViewObjectImpl vo, String name)
  {
    Object mapval = (mPassivateRSMap != null) ? mPassivateRSMap.get(name):null;
    ViewRowSetImpl vrs;
    // A state holder is applied once, then replaced by the live rowset.
    if (mapval instanceof RowSetStateHolder) {
         RowSetStateHolder rsHolder = (RowSetStateHolder)mapval;
         String rsName = JboNameUtil.getLastPartOfName(name);
         vrs = vo.getRowSetImpl(rsName);
         if (vrs == null) {
            vrs = vo.createViewRowSet(rsName, false);
            vrs.mPassivate = true;
         }
         rsHolder.activateRowSet(vrs);
         mPassivateRSMap.put(name, vrs);
    } else {
         vrs = (ViewRowSetImpl)mapval;
    }
    return vrs;
   }

  public String getUserPrincipalName()
  {
    return ((SessionImpl) mSession).getUserPrincipalName();
  }

  String getSharedTransactionName()
  {
	return (String)getSession().getEnvironment().get("jbo.shared.txn");
  }

  boolean isTransactionShared()
  {
    // The result is cached once computed, but not while there is no session yet, so a later call
    // can still compute it.
    if (mIsTransactionShared == -1)
    {
      ApplicationModuleImpl root = getRootApplicationModule();

      // Without a session this cannot be computed yet, so don't remember it.
      if (root == null || root.mSession == null)
      {
    	return false;
      }

      if (isRoot())
      {
      	mIsTransactionShared = (getSharedTransactionName() != null) ? 1 : 0;
      }
      else
      {
        mIsTransactionShared = (getRootApplicationModule().isTransactionShared() ? 1 : 0);
      }
    }
    return (mIsTransactionShared == 1);
  }

  boolean isApplicationModuleShared()
  {
    if (isRoot())
    {
      return mIsApplicationModuleShared;
    }
    else
    {
      return getRootApplicationModule().isApplicationModuleShared();
    }
  }

  void setApplicationModuleShared(boolean isApplicationModuleShared)
  {
    if (isRoot())
    {
      mIsApplicationModuleShared = isApplicationModuleShared;
    }
    else
    {
      getRootApplicationModule().setApplicationModuleShared(isApplicationModuleShared);
    }
  }

  private boolean useNullDBTransaction()
  {
    // Boolean.valueOf is true only for "true" in any letter case. Any other value is false.
    String s = (String)mSession.getEnvironment().get(PropertyMetadata.JBO_SERVER_USE_NULLDBTRANSACTION.pName);
	if (s != null)
	{
	  return Boolean.valueOf(s);
	}
	else
	{
	  return Boolean.valueOf(PropertyMetadata.JBO_SERVER_USE_NULLDBTRANSACTION.pDefault);
	}
  }

/**
 * Returns the attribute permissions of the current user for the entity.
  - @param entityName the entity name
  - @return byte array with permissions for each attribute, or null if there is no policy manager
*/
   public byte[] getEntityAttributesPermission (String entityName)
   {
  	if (isEmpty(entityName))
    {
      throw new InvalidObjNameException(121,entityName);
    }
    JboPolicyManager pm = ((SessionImpl)mSession).getPolicyManager();
    if (pm != null)
    {
      return pm.getEntityAttributesPermission(getUserPrincipalName(), entityName);
    }
    else
    {
      return null;
    }
  }
  
  byte getEntityAttributePermission(String entityName, String attrName)
  {
    byte[] perms = getEntityAttributesPermission(entityName);
    // Without a policy, or with an empty permission array, 2 is returned. A missing attribute, or
    // an index beyond the array, also gives 2.
    if (perms == null || perms.length == 0)
      return 2;

    EntityDefImpl entDef = EntityDefImpl.findDefObject(entityName);
    AttributeDefImpl attr = entDef.getAttributeDefImpl(attrName);
    if (attr != null && perms.length > attr.getIndex())
      return perms[attr.getIndex()];
    else
      return 2;
  }

  /**
   * Returns the attribute permission associated with this view object
   * for each view attribute, based on the permission of the underlying
   * entity attribute permissions specified by the view def.
   * @param vo ViewObject
   * @return byte array with permissions for each attribute
   */
  public byte[] getViewAttributesPermission(ViewObject vo)
  {
    // 1: Start with the updatableFlag for each attribute in this view
    byte [] arrPermission = new byte[vo.getAttributeCount()];
    AttributeDef[] attrDefs = vo.getAttributeDefs();

    for (int i = 0; i < attrDefs.length; i++)
      arrPermission[i] = attrDefs[i].getUpdateableFlag();

    ViewDefImpl viewDef = ((ViewObjectImpl)vo).getViewDef();
    EntityReference[] refs = viewDef.getEntityReferences();
    SessionImpl session = (SessionImpl)getSession();
    // If permission checking not on, return based on the updatableFlag's
    if (!session.isCheckPermission() || refs == null || refs.length <= 0)
      return arrPermission;

    // here we combine (min'ize) the view attribute permission & entity attribute permission
    String principal = session.getUserPrincipalName();
    JboPolicyManager pm = session.getPolicyManager();
    if (pm != null)
    {
      // Get entity attribute permissions for each entity used in the view def
      for (int j = 0; j < refs.length; j++)
      {
        String entityName = refs[j].getEntityDef().getFullName();
        EntityDefImpl entDef = EntityDefImpl.findDefObject(entityName);

        AttributeDefImpl[] attrs = entDef.getAttributeDefImpls();

        byte[] perms = pm.getEntityAttributesPermission(principal, entityName);
        for (int i = 0; i < attrs.length; i++)
        {
          // look for the attributedef in the VO
          int eIx = attrs[i].getIndex();
          AttributeDef a = null;
          try
          {
            a = viewDef.findAttributeDef(attrs[i].getName());
          }
          catch (NoDefException ex)
          {
            a = null;
          }
          // if found, lower the permission to the entity's
          if (a != null && eIx < perms.length)
          {
            // A view attribute's permission can only be lowered to the entity's value here, never
            // raised.
            int vIx = a.getIndex();
            if (a.getUpdateableFlag() > perms[i])
            {
              arrPermission[vIx] = perms[i];
            }
          }
        }
      }
    }
    return arrPermission;
  }

  public void setRemoteAdapter(ApplicationModuleRemoteAdapter adapter)
  {
    mRemoteAdapter = adapter;
  }

  // ApplicationModule interface implementation
  public ServiceMessage doMessage(ServiceMessage msg)
  {
    if (mRemoteAdapter == null)
    {
      throw new JboException(new IllegalStateException());
    }

    return mRemoteAdapter.processMessage(msg);
  }

  public String passivateStateForUndo(String id, byte[] clientData, int flags)
  {
    synchronized (getSyncLock())
    {
      String snapshotStore = (String)getSession().getEnvironment().get(PropertyMetadata.ENV_SNAPSHOT_STORE_UNDO.pName);
      // undo snapshots are persistent unless configured as transient
      boolean isPersistent = ! "transient".equals(snapshotStore);

      // Any setting other than "transient", including an absent one, makes undo snapshots
      // persistent.
      int passivationFlags = flags;
      if (isPersistent)
      {
        passivationFlags &= ~1;
      }
      else
      {
        passivationFlags |= 1;
      }

      // Undo snapshots always get handle type bit 2 (flag 8), and always get a pushed stack handle
      // (flag 0x20), even when persistent.
      passivationFlags |= 8;

      passivationFlags |= 0x20;

      // Flush any deferred snapshot to the stack
      if (mDeferredSnapshotHandle != null)
      {
        // At most one snapshot can be deferred, so a pending one is written out before a new one
        // is taken or deferred.
        if ((mDeferredSnapshotHandle.mType & 1) > 0)
        {
          passivateState(mDeferredClientData, passivationFlags & ~1 & 0x10);
        }
        else
        {
          passivateState(mDeferredSnapshotHandle.mSnapshotId, mDeferredClientData, passivationFlags);
        }

        mDeferredSnapshotHandle = null;
        mDeferredClientData = null;
      }

      // Flag 4 defers the snapshot. Nothing is written now, and the deferred handle is flushed by
      // the next passivateState or passivateStateForUndo.
      boolean immediate = (passivationFlags & 4) == 0;

      int seed = (mSnapshotStack == null) ? 0 : mSnapshotStack.size() - 1;      

      // sysId is generated from the current top index. It becomes the deferred handle's id, and
      // the snapshot name when no id is given.
      int sysId = SnapshotHandle.generateId(seed);
      String snapshotName = (id != null)? id : String.valueOf(sysId);
      int index = -1;

      // Remove an earlier snapshot with the same name
      try
      {
        // Reusing a name replaces the earlier snapshot wherever it sits in the stack, deleting its
        // stored state. A missing name throws 25054, which is ignored below.
        index = validateSnapshotName(snapshotName, mSnapshotStack);

        if (index >= 0)
        {
          SnapshotHandle oldHandle = (SnapshotHandle) mSnapshotStack.remove(index);
          if ((oldHandle.mType & 1) > 0)
          {
            try
            {
              removeState(((Integer) oldHandle.mSnapshot).intValue());
            }
            catch (RuntimeException r) {}
          }
          // Need to rebuild indices after removal
          rebuildStackIndexMap();
        }
      }
      catch (JboException e)
      {
        // Nothing to do i.e. previous one does not exist
      }

      SnapshotHandle handle = null;
      // Passivate and use snapshot id from stack
      if (immediate)
      {
        passivateState(clientData, passivationFlags);
        // Because 0x20 is set, passivateState leaves the new handle on top of the stack.
        handle = (SnapshotHandle) mSnapshotStack.peek();
      }
      else
      {
        mDeferredSnapshotHandle = new SnapshotHandle(sysId, null);
        if (isPersistent)
          mDeferredSnapshotHandle.mType |= 1;
        
        mDeferredSnapshotHandle.mType |= 2;
        handle = mDeferredSnapshotHandle;
      }

      // Tag with snapshot name
      handle.mSnapshotName = snapshotName;

      // The name is stored on the handle, so validateSnapshotName can find this snapshot later.
      return handle.mSnapshotName;
    }
  }

  private int validateSnapshotName(String name, Stack snapshotStack)
  {
    boolean valid = false;
    int stackIndex = -1;

    if (snapshotStack != null && name != null)
    {
      // Search from top of stack
      for (int i = snapshotStack.size() - 1; i >= 0; i--)
      {
        // The search runs from the top, so the newest handle with a given name wins. A null name
        // or a null stack throws 25054.
        SnapshotHandle handle = (SnapshotHandle) snapshotStack.get(i);
        if (name.equals(handle.mSnapshotName))
        {
          stackIndex = i;
          validateSnapshotStackIndex(i, snapshotStack);
          valid = true;
          break;
        }
      }        
    }

    if (!valid)
    {
      // 25054: invalid snapshot id or stack index
      throw new JboException(CSMessageBundle.class,"25054",new Object []{name});
    }

    return stackIndex;
  }


  public byte[] activateStateForUndo(String id, int flags)
  {
    synchronized (getSyncLock())
    {
      int stackIndex = validateSnapshotName(id, mSnapshotStack);

      SnapshotHandle handle = (SnapshotHandle) mSnapshotStack.get(stackIndex);

      // Flags 9 set bit 1 (look the id up on the stack) and bit 8 (keep the pre-activation stack).
      return activateState(handle.mSnapshotId, null, 9);
    }
  }

  public boolean isValidIdForUndo(String id)
  {
    synchronized (getSyncLock())
    {
      boolean isValid = true;

      try
      {
        // validate and discard output index value
        validateSnapshotName(id, mSnapshotStack);
      }
      catch (RuntimeException e)
      {
        isValid = false;
      }

      return isValid;
    }
  }

  /**
   * Not supported.
   */
   public Object invokeMethod(Object target, String methodName,
                             String [] argTypeNames, Object [] args)
   {
    throw new UnsupportedOperationException();
  }

  public ApplicationPoolSvcMsgContext doPoolMessage(ApplicationPoolSvcMsgContext ctx)
  {
    synchronized (getSyncLock())
    {
      if (mPoolMessageHandler == null)
      {
        mPoolMessageHandler = new ApplicationPoolMessageHandler(this);
      }

      // The handler is reused, and reset in finally even when the message throws.
      try
      {
        mPoolMessageHandler.init(ctx, mRemoteAdapter, ctx.getBoundToWorkingSet() && getWorkingSetMarshaller() != null);
        ApplicationPoolSvcMsgContext msgCtx = mPoolMessageHandler.doPoolMessage();
        return msgCtx;
      }
      finally
      {
        mPoolMessageHandler.reset();
      }
    }
  }

  public int getReleaseLevel()
  {
    return mReleaseLevel;
  }

  public void setReleaseLevel(int releaseLevel)
  {
    mReleaseLevel = releaseLevel;
  }

  public void syncMarshaller(ServiceMessage msg)
  {
  }


  /**  Returns the RowSetIterator used by the ListBinding attribute.  Without a
   *  current row, a temporary row is created and removed again, keeping the
   *  query collection's dirty flag unchanged.
   *  @param rsi the iterator of the list attribute's rows
   *  @param attrName the list attribute name
   *  @param lbName the list binding name

    - @return a RSI over the List Binding rows

  */
  public RowSetIterator getListBindingRSI(RowSetIterator rsi, String attrName, String lbName)
  {
    ViewRowImpl vrow = (ViewRowImpl)rsi.getCurrentRow();

    if (vrow != null)
    {
      return vrow.findListBindingRSI(attrName,lbName);
    }
    else
    {
      // -- empty row set..
      ViewObjectImpl vo = (ViewObjectImpl) (rsi.getRowSet().getViewObject());
      QueryCollection qc = vo.getQueryCollection();
      // The temporary row dirties the query collection. The dirty flag is restored afterwards only
      // if it was clear before.
      boolean isDirty = (qc != null) ? qc.isDirty() : false;
      vrow = (ViewRowImpl)(vo.createRow());
      RowSetIterator lbrsi = vrow.findListBindingRSI(attrName,lbName);
      vrow.remove();
      // reset the dirty flag, if not set previously
      if (!isDirty)
      {
        vo.markQueryCollectionDirty(qc,false);
      }

      return lbrsi;
    }
  }


  protected void beforeValidate(TransactionEvent te)
  {
    ApplicationModuleImpl[] am = getApplicationModuleImpls();
    for (int i=0; i<am.length; ++i)
    {
      am[i].beforeValidate(te);
    }
  }

  protected void afterValidate(TransactionEvent te)
  {
    ApplicationModuleImpl[] am = getApplicationModuleImpls();
    for (int i=0; i<am.length; ++i)
    {
      am[i].afterValidate(te);
    }
  }
}

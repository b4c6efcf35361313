package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.adf.share.ADFContext;
import oracle.jbo.AfterCommitException;
import oracle.jbo.AfterPostException;
import oracle.jbo.AfterRollbackException;
import oracle.jbo.AlreadyConnectedException;
import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.BatchDMLException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.ConnectionMetadata;
import oracle.jbo.DMLException;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.JboWarning;
import oracle.jbo.Key;
import oracle.jbo.NotConnectedException;
import oracle.jbo.Row;
import oracle.jbo.SQLStmtException;
import oracle.jbo.Session;
import oracle.jbo.TransactionStateEvent;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.TxnValException;
import oracle.jbo.ValidationException;
import oracle.jbo.ViewClearCacheEvent;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.MOMProperties;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.StringManager;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.mom.LongRunningStatementHandle;
import oracle.jbo.pcoll.PCollManager;
import oracle.jbo.pcoll.PCollManagerHelper;
import oracle.jbo.rules.JboTransValidationManager;
import oracle.jbo.rules.JboTransValidatorInterface;
import oracle.jbo.rules.JboValidatorContext;
import oracle.sql.REF;
import oracle.sql.StructDescriptor;
import oracle.xml.parser.v2.XMLDocument;

/**
 * DBTransactionImpl holds the JDBC Connection and implements many of the Database Transaction
 * oriented methods, such as commit, rollback, etc.  An ADF Business Components Application Module
 * may "share" a DatabaseTransactionImpl amongst its nested ApplicationModuleImpl instances.  DBTransactionImpl
 * contains the JDBC connection for ViewObject, ViewLink, and Entity instances
 * <p>
 * DBTransactionImpl implements transaction operations for a single Connection. It also keeps track of
 * notifying all the necessary ViewObjects and Entities before and after transaction operations.
 *
 */
public class DBTransactionImpl implements JboTransValidationManager, PCollManagerHelper, DBTransaction {
  public static final int MAX_CURSORS_UNINITIALIZED = -1;
  static final String MTH_executeCommand = "DBTransactionImpl.executeCommand";
  static final String MTH_dumpQueryResult = "DBTransactionImpl.dumpQueryResult";
  static final String SQLSTATE_72000 = "72000";
  static final int ERRORCODE_17002 = 17002;

  private static final String JDBC_URL_PREFIX = "jdbc:";

  private static int mDefaultMaxCursors = -1;

  static final int STATE_CLOSING = 0;
  static final int STATE_ACTIVE = 1;
  static final int STATE_CLOSED = 2;
  static final int STATE_INTRANSACTION = 4;
  static final int STATE_ENDTRANSACTION = 5;

  static int mDefaultValidationThreshold = -1;

  protected SQLBuilder mSQLBuilder;

  private java.sql.Connection mjdbcConnection;
  private ConnectionMetadata mjdbcConnectionMetadata;

  private String mConnectionPoolKey;
  private String mInternalConnectionPoolKey;

  protected ConnectionCredentials mConnectionCredentials;
  protected ConnectionCredentials mInternalCredentials;

  private HashMap mRowCache;
  private boolean mIsDirty;

  ArrayList mTransListeners;
  private int mNumTransientTransListeners;

  private int mTransHandle;
  ArrayList mTransPostListeners;
  private HashMap mTransPostListenerHash; // <Integer, TransactionPostListener>
  private int mLockingMode;
  private JboTransValidationManager mTransValidationManager;
  HashMap mTransValidations;
  ArrayList mTransValidationList;
  private HashMap mValidationListeners;  // <JboValidationListener, Integer> -- maps to positional in mValidationListenerList
  private ArrayList mValidationListenerList;
  private boolean mApplyValidationThreshold;
  private int mValidationThreshold;
  private int mPostThreshold;
  private int mBatchPostThreshold;  // post exception threshold in batch mode
  private int mMaxCursors;

  private ArrayList mSingleUseStmts;
  private ArrayList mMultiUseStmts;

  private Object mCallback;
  private boolean mIsProcPendingEvents;
  private boolean mIsShared;
  private TransactionHandler mTxnHandler;
  private PCollManager mPCollMgr;
  private int mClearCacheOnCommit;
  private int mClearCacheOnRollback;
  private boolean mPCollUsePMgr;
  private int mTransactionState;
  private ArrayList mBatchStmtOwners;
  int mBindVarNum;
  boolean mUseCallableStmt;
  boolean mDeferValidation;
  //
  // record state to insure that the DB transaction state matches the
  // BC4J transaction state
  // 
  private boolean mIsConnected;
  private long mDbTimeDelta; // difference between jvm and db systems clocks.
  private boolean mInitDbTime; // flag to determine if the db system was queried for its time yet.
  // if mInitDbTime is false then getCurrentDbTime will query the DB for its time and set mInitDbTime true
  private boolean mTrackNewAndModified;

  protected ArrayList mTxnListeners;

  private Object mTxnStateListeners;
  private Object mViewClearCacheListeners;

  private XMLDocument mTmpTxnSnapshot;
  private boolean mTmpSavepointExists;
  private boolean mTmpPostStateSaved;

  /**
   * POST_ALL_NO_RESET_ON_EXCEPTION: Post all the possible
   * transaction post listeners regardless of
   * any exceptions generated. Do not do reset the applications state.
   */
  public static int POST_ALL_NO_RESET_ON_EXCEPTION = 2;

  /**
   * POST_ALL_RESET_ON_EXCEPTION: Post all the possible transaction
   * post listeners regardless of any exceptions generated. Attempt to reset the
   * applications's state on an error
   */
  public static int POST_ALL_RESET_ON_EXCEPTION = 1;

  /**
   * POST_ABORT_ON_FIRST_EXCEPTION: Abort the post operation on the
   * first exception generated. Attempt to reset the applications's state on an
   * error
   */
  public static int POST_ABORT_ON_FIRST_EXCEPTION = 0;

  // post on exception mode, defaults to POST_ABORT_ON_FIRST_EXCEPTION;
  private int mPostAll;
 
  // DatabaseTransaction timeout on long running operations in miliseconds
  protected int mDMLOperationTimeOut;  
  // statements handles for long running operations
  protected List mLongRunningDMLOperationHandles;
  
  private void initFields() {
    mSQLBuilder = SQLBuilderFactory.create();
    mjdbcConnection = null;
    mjdbcConnectionMetadata = null;
    mConnectionPoolKey = null;
    mInternalConnectionPoolKey = null;
    mConnectionCredentials = new ConnectionCredentials();
    mInternalCredentials = null;
    mRowCache = new HashMap();
    mIsDirty = false;
    mTransListeners = new ArrayList(20);
    mNumTransientTransListeners = 0;
    mTransHandle = 0;
    mTransPostListeners = new ArrayList(20);
    mTransPostListenerHash = new HashMap(20);
    mLockingMode = 1; // pessimistic
    mTransValidationManager = null;
    mTransValidations = new HashMap(20);
    mTransValidationList = new ArrayList(20);
    mValidationListeners = new HashMap(20);  // <JboValidationListener, Integer>
    mValidationListenerList = new ArrayList(20);
    mApplyValidationThreshold = false;
    mValidationThreshold = mDefaultValidationThreshold;
    mPostThreshold = 10;

    mBatchPostThreshold = 0;

    mSingleUseStmts = new ArrayList(10);
    mMultiUseStmts = new ArrayList(10);
    mCallback = null;
    mIsProcPendingEvents = false;
    mIsShared = false;
    mTxnHandler = null;
    mPCollMgr = null;
    mClearCacheOnCommit = -1;
    mClearCacheOnRollback = -1;
    mPCollUsePMgr = true; // enable pcoll mgr by default. application module env may disable.
    mTransactionState = STATE_CLOSED;
    mBatchStmtOwners = null;
    mBindVarNum = 1;
    mUseCallableStmt = false;
    mDeferValidation = false;
    mIsConnected = false;
    mDbTimeDelta = 0;
    mInitDbTime = false;
    mTrackNewAndModified = false;

    mTxnListeners = null;
    mTxnStateListeners = null;
    mViewClearCacheListeners = null;
    mTmpTxnSnapshot = null;
    mTmpSavepointExists = false;
    mTmpPostStateSaved = false; // indicates whether
    // mTmpTxnSnapshot holds a valid DOM or not

    // abort the post on the first exception and reset the state
    mPostAll = POST_ABORT_ON_FIRST_EXCEPTION;
    
    mDMLOperationTimeOut = -1;   
    mLongRunningDMLOperationHandles = Collections.synchronizedList(new ArrayList());   
  }

  void initStatics() {
    // The threshold default is read from the environment only once per JVM, while it is still
    // negative. Later instances copy the cached value. A missing or empty property gives 1. A
    // non-numeric value throws NumberFormatException.
    if (mDefaultValidationThreshold < 0) {
      String sVal = PropertyMetadata.ENV_VALIDATION_THRESHOLD.getProperty();
      if (sVal != null && sVal.length() > 0) {
        int iVal = (new Integer(sVal)).intValue();
        mDefaultValidationThreshold = iVal;
      } else
        mDefaultValidationThreshold = 1;

      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.mDefaultValidationThreshold is " + mDefaultValidationThreshold);
      }
    }

    mValidationThreshold = mDefaultValidationThreshold;
  }

  DBTransactionImpl() {
    initFields();
    initStatics();
  }

    /**
     * Constructs a new DBTransactionImpl with a DataSource to be used for Database connections.
     * @param ds the DataSource to be used in creating database connections.
     */
  public DBTransactionImpl(javax.sql.DataSource ds) {
    initFields();
    initStatics();

    mConnectionCredentials.mDataSource = ds;
  }

    /**
     * Constructs a new DBTransactionImpl with a DataSource username and password.
     * @param ds the DataSource to use in making connections
     * @param user user name to be used when making the database connection
     * @param passwd password to be used when making the database connection
     */
  public DBTransactionImpl(javax.sql.DataSource ds, String user, String passwd) {
    initFields();
    initStatics();

    mConnectionCredentials.mDataSource = ds;
    mConnectionCredentials.mjdbcUser = user;
    mConnectionCredentials.mjdbcPassword = passwd;
  }

  /**
   * Constructs a new DBTransactionImpl with an already existing Database connection.
   *
   * @param connection the database connection to be used by this Database Transaction
   */
  public DBTransactionImpl(java.sql.Connection connection) {
    initFields();
    initStatics();
    mjdbcConnection = connection;
    mIsConnected = true;
    refreshConnectionMetadata();
  }

  /**
   * Constructs a new DBTransactionImpl with the specified JDBC URL to a Database.
   * @param url the JDBC URL.
   */
  public DBTransactionImpl(String url) {
    initFields();
    initStatics();

    mConnectionCredentials.mjdbcURL = url;
  }

  /**
   * Constructs a new DBTransactionImpl
   * with the specified connection url and
   * connection properties.
   */
  public DBTransactionImpl(String url, Properties info) {
    initFields();
    initStatics();

    mConnectionCredentials.mjdbcURL = url;
    mConnectionCredentials.mjdbcInfo = info;
  }

  /**
   * Constructs a new DBTransactionImpl with the specified username, password, and JDBC URL of the Database.
   * @param url connection URL for use by the JDBC Driver Manager class
   * @param user user name to be used when making the database connection
   * @param password password to be used when making the database connection
   */
  public DBTransactionImpl(String url, String user, String password) {
    initFields();
    initStatics();

    mConnectionCredentials.mjdbcURL = url;
    mConnectionCredentials.mjdbcUser = user;
    mConnectionCredentials.mjdbcPassword = password;
  }

  /**
   * Constructs a new DBTransactionImpl with the specified username, password, and JDBC URL of the Database.
   * @param url the JDBC URL.
   * @param user user name to be used when making the database connection
   * @param password password to be used when making the database connection
   * @param info a list of arbitrary string tag/value pairs as connection arguments;  a minimum
   * of 'user' and 'password' properties should be included.
   */
  public DBTransactionImpl(String url, String user, String password, Properties info) {
    initFields();
    initStatics();

    mConnectionCredentials.mjdbcURL = url;
    mConnectionCredentials.mjdbcUser = user;
    mConnectionCredentials.mjdbcPassword = password;
    mConnectionCredentials.mjdbcInfo = info;
  }

  /**
   * Returns the sync lock of the application module that owns this transaction.
   *
   * @return an object to use synchronize against
   */
  public final Object getSyncLock() {
    // Without an owning application module there is no lock to synchronize on, so this fails with
    // error 172.
    ApplicationModule am = getTxnApplicationModuleImpl();
    if (am==null) {
      throw new InvalidObjAccessException(172, getClass().getName());
    }
    return getTxnApplicationModuleImpl().getSyncLock();
  }

  /**
   * Bind variable numbers increase for the lifetime of this object and are never reset.
   */
  int getNextBindVarNum() {
    return mBindVarNum++;
  }

  String getConnProperty(String envName, PropertyMetadata envMeta) {
    Properties prop = mConnectionCredentials.mjdbcInfo;
    String sVal = null;
    if (prop != null) {
      // delete the property because this call may be made multiple times
      sVal = prop.getProperty(envName);
      if (sVal != null)
        prop.remove(envName);
    }

    if (sVal == null) {
      Hashtable h = getSession().getEnvironment();
      sVal = (String)h.get(envName);
    }
    if (sVal == null) {
      sVal = envMeta.getProperty();
    }
    return sVal;
  }

  private void processConnProperties() {
    String constName, sVal;
    int iVal;

    constName = "jbo.use.pers.coll";
    sVal = getConnProperty(constName, PropertyMetadata.ENV_USE_PERS_COLL);
    if (sVal != null && sVal.equals("false"))
      mPCollUsePMgr = false;

    constName = "jbo.pers.max.rows.per.node";
    sVal = getConnProperty(constName, PropertyMetadata.ENV_PERS_MAX_ROWS_PER_NODE);
    if (sVal != null && sVal.length() > 0) {
      iVal = (new Integer(sVal)).intValue();
      // Rows per node is raised to at least 5. For example, a setting of 3 becomes 5. The value is
      // written to a static default, so it affects every view object in the JVM.
      if (iVal < 5) {
        if (Diagnostic.isOn()) {
          Diagnostic.println("Specified " + constName + " " + iVal + " too small.  " +
                                 "Defaulting to minimum of " + 5);
        }
        iVal = 5;
      }
      ViewObjectImpl.mDefaultMaxRowsPerNode = iVal;
    }

    constName = "jbo.pers.max.active.nodes";
    sVal = getConnProperty(constName, PropertyMetadata.ENV_PERS_MAX_ACTIVE_NODES);
    if (sVal != null && sVal.length() > 0) {
      iVal = (new Integer(sVal)).intValue();
      // Active nodes must be -1 (unlimited) or at least 2. For example, 0 or 1 becomes 2. This is
      // also a JVM-wide static.
      if (iVal != -1 && iVal < 2) { // -1 means unlimited
        if (Diagnostic.isOn()) {
          Diagnostic.println("Specified " + constName + " " + iVal + " too small.  " +
                                 "Defaulting to minimum of " + 2);
        }
        iVal = 2;
      }
      ViewObjectImpl.mDefaultMaxActiveNodes = iVal;
    }

    if (Diagnostic.isOn()) {
      Diagnostic.println("mPCollUsePMgr is " + mPCollUsePMgr);
      Diagnostic.println("ViewObjectImpl.mDefaultMaxRowsPerNode is " + ViewObjectImpl.mDefaultMaxRowsPerNode);
      Diagnostic.println("ViewObjectImpl.mDefaultMaxActiveNodes is " + ViewObjectImpl.mDefaultMaxActiveNodes);
    }
  }

  /**
   * Produce a partly obscured JDBC url for diagnostic
   * dump purpose.
   *
   * System.out.println("+++ " + diagCleanURL( "jdbc:oracle:thin:user/pass@dbhost.example:1521:orcl" ) );
   * System.out.println("+++ " + diagCleanURL( "jdbc:oracle:thin:/@dbhost.example:1521:orcl" ) );
   * System.out.println("+++ " + diagCleanURL( "jdbc:oracle:thin:@dbhost.example:1521:orcl" ) );
   * System.out.println("+++ " + diagCleanURL( "jdbc:oracle:thin:" ) );
   * System.out.println("+++ " + diagCleanURL( "jdbc:oracle:thin" ) );
   *
   * prints:
   * +++ jdbc:oracle:thin:user/*****@dbhost.example:1521:orcl
   * +++ jdbc:oracle:thin:/*****@dbhost.example:1521:orcl
   * +++ jdbc:oracle:thin:@dbhost.example:1521:orcl
   * +++ jdbc:oracle:thin:
   * +++ jdbc:oracle:thin
   *
   */
  public static String diagCleanURL(String url) {
    if (url == null)
      return "null";
    int slashPos = url.indexOf('/');
    int atPos = url.indexOf('@');
    String ret = url;
    if (slashPos >= 0 && atPos < 0) {
      ret = url.substring(0, slashPos+1) + "*****";
    } else if (slashPos >= 0 && atPos > slashPos) {
      ret = url.substring(0, slashPos+1) + "*****" + url.substring(atPos);
    }
    return ret;
  }

  Connection establishNewConnection(ConnectionCredentials info, StringBuffer connectionKeyBuffer) {
    Connection conn = null;
    if (info.mDataSource == null) {
      try {
        mSQLBuilder.doRegisterDefaultDriver(info.mjdbcURL);
      } catch (Exception ex) {
        if (Diagnostic.isOn()) {
          Diagnostic.println("Error in DriverManager.registerDriver");
          Diagnostic.printStackTrace(ex);
        }
        throw new DMLException(CSMessageBundle.class, "26060", null, ex);
      }
    }

    int evid = 0;
    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.JDBC_CONNECT);

    try {
      if (info.mDataSource != null) {
        if (Diagnostic.isOn()) {
          diagnose(evid, "Trying connection: DataSource='" + info.mDataSource + "'...");
        }

        if (info.mjdbcUser != null) {
          conn = info.mDataSource.getConnection(info.mjdbcUser, info.mjdbcPassword);
        } else {
          conn = info.mDataSource.getConnection();
        }
      }

      String connectionPoolKey = null;
      // Exactly one of the three URL branches can apply: URL only, URL plus properties, or URL
      // plus user and password. Other combinations, for example properties together with a user,
      // match none and leave conn null unless a DataSource supplied it. A DataSource skips all
      // three branches.
      if (info.mDataSource == null && info.mjdbcURL != null && info.mjdbcInfo == null &&
        info.mjdbcUser == null && info.mjdbcPassword == null) {
        //
        // get the connection directly from the driver connection pool
        //
        ConnectionPoolManager connectionPoolManager = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());
        // A pool is used only when the configured maximum pool size is positive. Internal
        // connections use their own pool calls, so they are kept apart from application
        // connections. Otherwise the DriverManager is called directly.
        if (connectionPoolManager.getMaxPoolSize() > 0) {
          connectionPoolKey = connectionPoolManager.generatePoolKey(info.mjdbcURL, null);
          if (info.mDefinesInternalConnection) {
            conn = connectionPoolManager.getConnectionForInternalUse(connectionPoolKey, info.mjdbcURL, null, null, null);
          } else {
            conn = connectionPoolManager.getConnection(connectionPoolKey, info.mjdbcURL, null, null, null);
          }
        } else {
          if (Diagnostic.isOn()) {
            diagnose(evid, "Trying connection/1: url='" + DBTransactionImpl.diagCleanURL(info.mjdbcURL) + "'...");
          }
          conn = DriverManager.getConnection(info.mjdbcURL);
        }

        if (JDBCInteract.mDoTrace) {
          JDBCInteract.connect(info.mjdbcURL);
        }
      }

      if (info.mDataSource == null && info.mjdbcURL != null && info.mjdbcInfo != null &&
          info.mjdbcUser == null && info.mjdbcPassword == null) {
        //
        // get the connection directly from the driver connection pool with properties
        //
        ConnectionPoolManager connectionPoolManager = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());
        if (connectionPoolManager.getMaxPoolSize() > 0) {
          // Client-side security settings are merged into the properties before the pool key is
          // built from them, so pooled connections are separated by those settings.
          getSQLBuilder().jdbcClientSideSecurity(info.mjdbcInfo, getSession().getEnvironment());
          connectionPoolKey = connectionPoolManager.generatePoolKey(info.mjdbcURL, info.mjdbcInfo);
          if (info.mDefinesInternalConnection) {
            conn = connectionPoolManager.getConnectionForInternalUse(connectionPoolKey, info.mjdbcURL, info.mjdbcInfo, null, null);
          } else {
            conn = connectionPoolManager.getConnection(connectionPoolKey, info.mjdbcURL, info.mjdbcInfo, null, null);
          }
        } else {
          if (Diagnostic.isOn()) {
            diagnose(evid, "Trying connection/2: url='" + DBTransactionImpl.diagCleanURL(info.mjdbcURL) + "' ...");
          }
          conn = DriverManager.getConnection(info.mjdbcURL, info.mjdbcInfo);
        }

        if (JDBCInteract.mDoTrace) {
          JDBCInteract.connect(info.mjdbcURL, info.mjdbcInfo);
        }
      }

      if (info.mDataSource == null && info.mjdbcURL != null && info.mjdbcInfo == null &&
          info.mjdbcUser != null && info.mjdbcPassword != null) {
        //
        // get the connection directly from the driver connection pool with username and password
        //
        ConnectionPoolManager connectionPoolManager = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());
        if (connectionPoolManager.getMaxPoolSize() > 0) {
          connectionPoolKey = connectionPoolManager.generatePoolKey(info.mjdbcURL, info.mjdbcUser, info.mjdbcPassword);
          if (info.mDefinesInternalConnection) {
            conn = connectionPoolManager.getConnectionForInternalUse(connectionPoolKey, info.mjdbcURL, null, info.mjdbcUser, info.mjdbcPassword);
          } else {
            conn = connectionPoolManager.getConnection(connectionPoolKey, info.mjdbcURL, null, info.mjdbcUser, info.mjdbcPassword);
          }
        } else {
          if (Diagnostic.isOn()) {
            diagnose(evid, "Trying connection/3: url='" + DBTransactionImpl.diagCleanURL(info.mjdbcURL) +
                "' user='" + info.mjdbcUser + "' password='*****' ...");
          }
          conn = DriverManager.getConnection(info.mjdbcURL, info.mjdbcUser, info.mjdbcPassword);
        }

        if (JDBCInteract.mDoTrace) {
          JDBCInteract.connect(info.mjdbcURL, info.mjdbcUser, "*****");
        }
      }
      // Appending a null key writes the text "null". So with a DataSource, or with no pool, the
      // stored key reads "null" rather than being null. closeConnectionInternal also checks the
      // pool size and the DataSource before using the key.
      connectionKeyBuffer.append(connectionPoolKey);
    } catch (java.sql.SQLException ex) {
      if (Diagnostic.isOn() || InstrumentedEvent.isActive)
        diagnose(evid, "DBTransactionImpl.initTransaction: Login failed");
      if (Diagnostic.isOn())
        Diagnostic.printStackTrace(ex);

      throw new DMLException(CSMessageBundle.class, "26061", null, ex);
    }

    if (InstrumentedEvent.isActive)
      InstrumentedEvent.endEvent(evid);

    // The lightweight security session is attached only to connections that do not come from a
    // DataSource. The same test is used when detaching in closeTransaction and when attaching
    // again in reconnect.
    if (ADFContext.getCurrent().hasSecurityContext() && !isDataSourceConnection()){
      if (Diagnostic.isOn())
        Diagnostic.println("**** DBTransactionImpl establishNewConnection");
      ADFContext.getCurrent().getSecurityContext().attachToLightWeightSession(conn);
    }
    return conn;
  }

  private static void diagnose(int eventid, String message) {
    if (Diagnostic.isOn())
      Diagnostic.println(message);
    if (InstrumentedEvent.isActive)
      InstrumentedEvent.addComment(eventid, message);
  }

  String getPersistManagerClassName() {
    String pcollMgrName = getConnProperty("jbo.pcoll.mgr", PropertyMetadata.ENV_PCOLL_MGR);
    if (pcollMgrName == null) {
      if (mSQLBuilder != null) {
        pcollMgrName = mSQLBuilder.getPersistManagerClassName();
      }
  
      // fall back to the Oracle persistence manager
      if (pcollMgrName == null) {
        pcollMgrName = "oracle.jbo.pcoll.OraclePersistManager";
      }
    }
    return pcollMgrName;
  }

  /**
   * Initialize transaction properties.
   */
  void processProperties() {
    processConnProperties();
    // The cursor limit is read once per JVM and defaults to 50. Every instance then starts from
    // this shared value.
    if (mDefaultMaxCursors == -1) {
      String sMaxCursors = JboEnvUtil.getProperty("jbo.max.cursors");
      Integer iMaxCursors;
      if (sMaxCursors == null) {
        iMaxCursors = new Integer("50");
      } else {
        iMaxCursors = new Integer(sMaxCursors);
      }
      mDefaultMaxCursors = iMaxCursors;
      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl Max Cursors is " + mDefaultMaxCursors);
      }
    }
    mMaxCursors = mDefaultMaxCursors;

    String strLockMode = JboEnvUtil.getProperty("jbo.locking.mode");
    int newLockMode;

    // 1 = pessimistic, 2 = optimistic, 3 = optimistic update, 0 = none
    if (strLockMode.equalsIgnoreCase("pessimistic"))
      newLockMode = 1;
    else if (strLockMode.equalsIgnoreCase("optimistic"))
      newLockMode = 2;
    else if (strLockMode.equalsIgnoreCase("optupdate"))
      newLockMode = 3;
    else if (strLockMode.equalsIgnoreCase("none"))
      newLockMode = 0;
    else {
      Diagnostic.println("WARNING: bad lockingmode specified: " + strLockMode + " (using NONE)");
      newLockMode = 0;
    }

    // setLockingMode is called only when the mode differs from the current one. Each new instance
    // starts pessimistic (1).
    if (newLockMode != mLockingMode) {
      setLockingMode(newLockMode);
      Diagnostic.println("Default locking mode changed to: " + strLockMode);
    }

  }

  public boolean isLockOptimistic() {
    return mLockingMode == 2 || mLockingMode == 3;
  }

  void initPCollManager() {
    ApplicationModuleImpl am = getTxnApplicationModuleImpl();
    String pcollName = am == null ? null : am.getName();
    // An existing manager that has been closed is reopened under the current module's name instead
    // of being replaced.
    if (mPCollMgr == null) {
      // connection env variable "jbo.pcoll.mgr" overrides the
      // persistence manager settings.
      String pCollMgrClass = (mPCollUsePMgr==false) ? "None" : getPersistManagerClassName();
      mPCollMgr = new PCollManager(this, pcollName, pCollMgrClass);
    } else if (!mPCollMgr.isOpen()) {
      mPCollMgr.reopen(pcollName);
    }
  }

  void initTransaction() {
    // initialize JDBC connection if it has not been set yet
    if (mjdbcConnection == null) {
      StringBuffer keyBuffer = new StringBuffer();
      boolean usePCollIfPossible = true;

      Connection conn = establishNewConnection(mConnectionCredentials, keyBuffer);
      mConnectionPoolKey = keyBuffer.toString();
      try {
        // If the transaction handler refuses the new connection, the connection is removed from
        // the pool rather than returned to it. The error is then rethrown and mjdbcConnection
        // stays null.
        getTransactionHandler().handleOpen(conn);
      } catch (RuntimeException r) {
        closeConnectionInternal(conn, true);
        throw r;
      }
      // The connection fields are set only after handleOpen succeeds, so a failed open leaves this
      // object disconnected.
      mIsConnected = true;
      mjdbcConnection = conn;
      refreshConnectionMetadata();

      if (mjdbcConnection != null) {
        if (Diagnostic.isOn()) {
          Diagnostic.println("Successfully logged in");
        }
        mConnectionCredentials.mCredentialsOK = true;
      } else {
        Diagnostic.ASSERT(false, "Unexpected error.  Connection should have been established");
      }
    }

    if (mjdbcConnection != null) {
      try {
        DatabaseMetaData meta = mjdbcConnection.getMetaData();
        if (Diagnostic.isOn()) {
          Diagnostic.println("JDBCDriverVersion: " + meta.getDriverVersion());
          Diagnostic.println("DatabaseProductName: " + meta.getDatabaseProductName());
        }
        String DatabaseProductVersion = meta.getDatabaseProductVersion();
        if (Diagnostic.isOn()) {
          Diagnostic.println("DatabaseProductVersion: " +
                                 DatabaseProductVersion.replace('\n', ' '));
        }
      } catch (SQLException ex) {
        if (Diagnostic.isOn()) {
          Diagnostic.println("DBTransactionImpl.initTransaction: Initial connection problems");
          Diagnostic.printStackTrace(ex);
        }
        throw new DMLException(CSMessageBundle.class, "26061", null, ex);
      }
    }

    if (Diagnostic.isOn()) {
      Diagnostic.println("DBTransactionImpl initTransaction");
    }
  }

  // needs to be called within connection context
  String getDatabaseProductName() {
    if ((mjdbcConnection == null)) {
      throw new IllegalStateException(); // programmer error
    }

    try {
      String dbProdName = mjdbcConnection.getMetaData().getDatabaseProductName();
      // Anything from the first '/' onward is cut from the product name. The result is compared
      // case-insensitively against "Oracle" and "DB2" in getInternalConnection.
      int indx = dbProdName.indexOf('/');
      if (indx >=0) {
        dbProdName = dbProdName.substring(0, indx);
      }
      return dbProdName;
    } catch (SQLException ex) {
      throw new JboException(ex);
    }
  }

  //
  // PERSIST COLLECTION HELPER METHOD
  //
  PCollManager getPCollManager() {
    return mPCollMgr;
  }

  void releaseInternalConnection(Connection conn, boolean force) {
    // An internal connection is released only when forced, or when the persistence manager does
    // not hold a connection of its own. This keeps the manager's connection open while it is in
    // use.
    if (conn != null && (force || mPCollMgr == null || mPCollMgr.getConnection() == null)) {
      ConnectionPoolManager connectionPoolManager = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());
      // Pooled internal connections go back to the internal-use pool with their own key.
      // DataSource and non-pooled internal connections are closed directly.
      if (mInternalCredentials.mDataSource == null && connectionPoolManager.getMaxPoolSize() > 0) {
        connectionPoolManager.returnConnectionForInternalUse(mInternalConnectionPoolKey, conn, mInternalCredentials.mjdbcInfo);
      } else {
        try {
          conn.close();
        } catch (SQLException e) {
          // ignore it
        }
      }
    }
  }

  public Connection getPersistManagerConnection() {
    return getInternalConnection(false);
  }
  //
  // INTERNAL CONNECTION HELPER METHOD
  //
  Connection getInternalConnection(boolean force) {
    Connection conn = null;
    // The persistence manager's open connection is reused before a new internal connection is
    // created.
    if (mPCollMgr != null) {
      conn = mPCollMgr.getConnection();
    }
    if (conn == null) {
      if (Diagnostic.isOn())
        Diagnostic.println("Getting a connection for internal use...");
      if (mInternalCredentials == null) {
        Hashtable sessionEnv = getSession().getEnvironment();
        String connstr = PropertyMetadata.INTERNAL_CONNECTION_PARAMS.getProperty(sessionEnv);
        if (connstr == null) {
          // Inside JServer there is no separate internal connection. Without force, null is
          // returned; with force, the main connection itself is returned.
          if (JboEnvUtil.inJServer()) {
            if (!force) {
              if (Diagnostic.isOn())
                Diagnostic.println("   No internal conn for running inside JServer, force=" + force);
              return null;
            }
            if (Diagnostic.isOn())
              Diagnostic.println("   Using main conn as internal conn for running inside JServer, force=" + force);
            return mjdbcConnection;
          }
          // no internal connection is available with a JTA transaction handler

          if (mTxnHandler instanceof JTATransactionHandler)
            throw new oracle.jbo.JboException(CSMessageBundle.class, "27203", null);

          String dbName = getDatabaseProductName();
          // Only Oracle and DB2 get a default internal connection. It uses a copy of the main
          // credentials. Other databases without configured internal parameters get null.
          if (dbName.equalsIgnoreCase("Oracle") ||
              dbName.equalsIgnoreCase("DB2")) {
            //
            // Oracle and DB2: if there is no internal connection defined then
            // use a copy of the main connection credentials
            //
            mInternalCredentials = (ConnectionCredentials)mConnectionCredentials.clone();
          } else {
            if (Diagnostic.isOn())
              Diagnostic.println("   No internal conn for dbtype " + dbName);
            return null;
          }
        } else {
          mInternalCredentials = new ConnectionCredentials();
          // A configured value starting with "jdbc:" is taken as a URL; anything else is looked up
          // in JNDI as a DataSource name.
          if (connstr.startsWith(JDBC_URL_PREFIX)) {
            mInternalCredentials.mjdbcURL = connstr;
          } else {
            // assume connstr is data-source name.
            mInternalCredentials.mDataSource = lookupDataSource(null, connstr);
          }
        }

        // The credentials are built only once and cached, and this flag makes
        // establishNewConnection use the pool methods for internal use.
        mInternalCredentials.mDefinesInternalConnection = true;
      }

      StringBuffer keyBuffer = new StringBuffer();
      if (Diagnostic.isOn())
        Diagnostic.println("   Creating internal connection...");
      conn = establishNewConnection(mInternalCredentials, keyBuffer);
      mInternalConnectionPoolKey = keyBuffer.toString();
    }
    return conn;
  }

  /**
   * @param env collection of name/value pairs describing the environment
   * in which the INITIAL context is being established.
   *
   * @param dataSourceName The name of the data-source in the
   * JNDI environment
   */
  static DataSource lookupDataSource(Hashtable env, String dataSourceName) {
    try {
      Context ctx;
      if (env != null)
        ctx = new InitialContext(env);
      else
        ctx = new InitialContext();
      return (javax.sql.DataSource)ctx.lookup(dataSourceName);
    } catch (NamingException ex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.lookupDataSource() failed");
        Diagnostic.printStackTrace(ex);
      }

      String objectType = StringManager.getString(CSMessageBundle.class.getName(),
                                                  "01309", null, null);

      throw new DMLException(CSMessageBundle.class, "27200", new String [] {objectType, dataSourceName }, ex);
    }
  }

  /**
   * Pooled URL connections are returned to the pool, or with remove set, discarded. DataSource
   * connections, and all connections when there is no pool, are closed through the transaction
   * handler, and errors from that close are ignored.
   */
  private void closeConnectionInternal(Connection conn, boolean remove) {
    ConnectionPoolManager connectionPoolManager = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());
    if (connectionPoolManager.getMaxPoolSize() > 0 && mConnectionPoolKey != null && mConnectionCredentials.mDataSource == null) {
      if (remove) {
        connectionPoolManager.removeConnection(mConnectionPoolKey, conn);
      } else {
        connectionPoolManager.returnConnection(mConnectionPoolKey, conn, mConnectionCredentials.mjdbcInfo);
      }
    } else {
      try {
        mTxnHandler.handleClose(conn);
      } catch (Exception ex) {}
    }
  }

  /**
   * Closes the JDBC Connection associated with this DBTransactionImpl.
   */
  public void closeTransaction() {
    if (Diagnostic.isOn()) {
      Diagnostic.println("*** closing jdbc connection now ****" + " (" + mjdbcConnection + ")");
    }

    if (mjdbcConnection != null) {
      try {
        transitionToState(STATE_CLOSING);

        // Uncommitted work is rolled back before the connection is given back. Errors from the
        // rollback or from callBeforeDisconnect are ignored, so the finally block always closes
        // the statements and the connection.
        doRollback();

        // inform the app module about the disconnection
        ApplicationModuleImpl am = getTxnApplicationModuleImpl();
        if (am != null)
          am.callBeforeDisconnect();
      } catch (Exception ex) {
      } finally {
        // close and delete the statement from the database.
        closeStatements();

        // The connection goes back to the pool, not removed. Its fields and metadata are then
        // cleared, so isConnected and getConnectionMetadata report disconnected.
        closeConnectionInternal(mjdbcConnection, false);
        mjdbcConnection = null; // closed
        mIsConnected = false;
        mConnectionPoolKey = null;
        transitionToState(STATE_CLOSED);
        refreshConnectionMetadata();
        if (ADFContext.getCurrent().hasSecurityContext() && !isDataSourceConnection()) {
          if (Diagnostic.isOn())
            Diagnostic.println("**** DBTransactionImpl disconnection");
          ADFContext.getCurrent().getSecurityContext().detachFromLightWeightSession();
        }
      }
    }

    // The persistence manager is closed even when no JDBC connection was open.
    closePCollManager();
  }

  void closePCollManager() {
    closePCollManager(0);
  }

  void closePCollManager(int flags) {
    try {
      if (mPCollMgr != null) {
        Connection internalConnection = mPCollMgr.getConnection();
        // Bit 1 of flags is passed through to the manager's close as mode 1. The manager's
        // connection is read before close and then released with force.
        if ((flags & 1) > 0)
          mPCollMgr.close(1);
        else
          mPCollMgr.close(0);
        if (internalConnection != null)
          releaseInternalConnection(internalConnection, true);
      }
    } catch (Exception ex) {}
  }

  /**
   * When in bundledExceptionMode, validate and dml exceptions
   * are collected across transient and persistent objects
   * when committing. If not in bundledExceptionMode then
   * commit will stop validation at the first exception.
   *
   * @param flag
   */
  public void setBundledExceptionMode(boolean flag) {
    mDeferValidation = flag;
  }

  /**
   * Determines whether exceptions will be thrown at the first occurrence
   * of a validation or DML exception during commit, or thrown
   * after attempting to validate or post all objects.
   */
  public final boolean isBundledExceptionMode() {
    return mDeferValidation;
  }

  public SQLBuilder getSQLBuilder() {
    return mSQLBuilder;
  }

  /**
   * Determines whether the entity object cache is cleared during commit.
   *
   * If not set explicitly, the application module definition is used,
   * otherwise it defaults to FALSE
   */
  public boolean isClearCacheOnCommit() {
    boolean retVal = false;
    // -1 means not set explicitly, and then the application module definition decides. Commit
    // clears the cache only if that definition says so, and defaults to false when there is no
    // module. Rollback defaults to true when there is no module.
    if (mClearCacheOnCommit == -1) {
      // try the default application module.
      ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
      if (amImpl != null) {
        retVal = amImpl.getApplicationModuleDef().isClearCacheOnCommit();
      }
    } else
      retVal = (mClearCacheOnCommit == 1);
    return retVal;
  }

  /**
   * Sets whether the entity object cache is cleared during commit.
   */
  public void setClearCacheOnCommit(boolean val) {
    mClearCacheOnCommit = val ? 1 : 0;
  }

  /**
   * Determines whether the entity cache is cleared during rollback.
   */
  public boolean isClearCacheOnRollback() {
    boolean retVal = true;
    if (mClearCacheOnRollback == -1) {
      // try the default application module.
      ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
      if (amImpl != null) {
        retVal = amImpl.getApplicationModuleDef().isClearCacheOnRollback();
      }
    } else
      retVal = (mClearCacheOnRollback == 1);
    return retVal;
  }

  /**
   * Sets whether the entity cache is cleared during rollback.
   */
  public void setClearCacheOnRollback(boolean val) {
    mClearCacheOnRollback = val ? 1 : 0;
  }

  /**
   * Dropping the DOM reference lets a large snapshot be garbage collected. The savepoint is
   * released in the database; releaseSavepoint does nothing if none exists.
   */
  private void clearTmpPostState() {
    mTmpPostStateSaved = false;
    // we do null the variable to allow GC to collect the temporary
    // DOM.
    mTmpTxnSnapshot = null;
    releaseSavepoint();
  }

  /**
   * This returns true only when this call created new saved state, either a new savepoint or a new
   * DOM snapshot. The caller uses the result to decide whether it must clear that state later. In
   * POST_ALL_NO_RESET_ON_EXCEPTION mode nothing is saved, because a failed post is never reset.
   */
  private boolean saveTmpPostState() {
    // no reason to go further - post will not be reset anyway
    if (mPostAll == POST_ALL_NO_RESET_ON_EXCEPTION)
      return false;

    boolean local = setSavepoint();

    // additionally snapshot the application module state to a DOM if configured
    boolean handleAfterPostExc = "true".equals(getTxnApplicationModuleImpl().getSession().getEnvironment().get(PropertyMetadata.ENV_TXN_HANDLE_AFTER_POST_EXC.getName()));
    // A DOM snapshot of the root application module is taken only when the session environment
    // sets the after-post exception property to the exact string "true", and only once until it is
    // cleared.
    if (!mTmpPostStateSaved && handleAfterPostExc) {
      mTmpTxnSnapshot = new DOMSerializer(getTxnApplicationModuleImpl()).passivateRootAMToDOM(null, 1);
      mTmpPostStateSaved = true;
      local = true;
    }
    return local;
  }

  /**
   * The savepoint rollback comes first and does not depend on the snapshot: a savepoint can exist
   * without a DOM, but a DOM is only valid together with the database state it was taken from.
   */
  private void restoreTmpPostState() {
    // must call rollback savepoint regardless of mTmpPostStateSaved.
    // (because savepoint can be set without DOM)
    rollbackToSavepoint();
    if (mTmpPostStateSaved) {
      new DOMSerializer(getTxnApplicationModuleImpl()).activateRootAMFromDOM(mTmpTxnSnapshot, 1);
      mTmpPostStateSaved = false;
    }
  }

  /**
   * commitInternal with flag for whether to snapshot committed eos.
   * returns changeset id (always -1 if not snapshotting)
   */
  private int commitInternal(boolean snapFlag) {
    int snapshotId = -1;

    TransactionEvent te = new TransactionEvent(this, this);
    boolean localSavePostState = false;
    boolean trans;
    try {
      // loop up to the post threshold in case any of the postChanges
      // makes more post or validate requests
      for (int j = getPostThreshold(); j > 0 && hasObjectsToPost(); j--) {
        ArrayList al = null;

        // apply a per entity number of loops.
        mApplyValidationThreshold = true;
        boolean hasNonValidationException = false;
        // The inner loop re-runs validate() up to the validation threshold while listeners are
        // still pending. Only the exception list from the last pass survives, because al is reset
        // at the top of each pass. A non-ValidationException ends the loop early, so validators do
        // not keep running after something like a DML or runtime error.
        for (int i = getValidationThreshold(); i > 0 && mValidationListeners.size() > 0 && !hasNonValidationException; i--) {
          al = null;
          try {
            validate();
          } catch (JboException ve) {
            if (al == null)
              al = new ArrayList();
            // do not allow validation listeners to continue after the
            // first non validation exception.

            if (!(ve instanceof ValidationException)) {
              hasNonValidationException = true;
            }
            al.add(ve);
          }
        }
        // must remove the entity threshold flag.
        mApplyValidationThreshold = false;
        // Listeners still pending after the threshold, or a non-validation error, abort the
        // commit. A single collected exception is rethrown as it is. Several are wrapped as
        // details inside one ValidationException (28200). If nothing was collected but listeners
        // remain, the wrapper is thrown with no details.
        if (mValidationListeners.size() > 0 || hasNonValidationException) {
          // if multiple validation exceptions - stick them all in one
          // if there is only one exception - throw it directly
          if (al != null && al.size() == 1) {
            throw (JboException)al.get(0);
          }
          JboException je = new ValidationException(CSMessageBundle.class, "28200", null);
          if (al != null && al.size() > 0) {
            je.setExceptions((Exception[])al.toArray(new Exception[al.size()]));
          }
          throw je;
        }
        // The temporary post state is saved only once per commit. Later passes reuse the same
        // savepoint and snapshot, so a failure in any pass restores the state from before the
        // first post.
        if (!localSavePostState) {
          localSavePostState = saveTmpPostState();
        }
        try {
          postChanges(te);
        } catch (RuntimeException r) {
          // If a post fails, the database work is undone to the savepoint taken before posting,
          // and the error is rethrown. The in-memory snapshot is only replayed through
          // restoreTmpPostState on the beforeCommit/doCommit path.
          if (localSavePostState)
            rollbackToSavepoint();
          throw r;
        }
      }
      // objects still left to post after the threshold was reached
      if (hasObjectsToPost()) {
        // programmatic exception.
        throw new JboException(CSMessageBundle.class, "28201", null);
      }

      // notify listeners before commit: transient listeners first, then the others
      try {
        TransactionListener[] listeners = (TransactionListener[]) mTransListeners.toArray(new TransactionListener[mTransListeners.size()]);
        // This loop runs exactly twice: first with trans == true (transient listeners), then with
        // false (the rest), and it breaks after the false pass. The same idiom is used for the
        // afterCommit notification and in doPostTransactionListeners.
        for (trans = true;; trans = !trans) {
          for (int i = 0; i < listeners.length; i++) {
            if ((listeners[i].isTransientTransactionListener()) == trans) {
              listeners[i].beforeCommit(te);
            }
          }
          if (!trans)
            break;
        }
  
        // After beforeCommit, no transient post listener may remain. One left over here means a
        // beforeCommit callback created unposted work after the post loop had finished.
        if (hasTransientTransactionPostListeners()) {
          // programmatic exception.
          throw new JboException(CSMessageBundle.class, "28202", null);
        }
        // The savepoint is marked as gone before the commit, because a database commit discards
        // savepoints. If doCommit throws, restoreTmpPostState will then not try to roll back to a
        // savepoint that no longer exists; it only replays the DOM snapshot, if one was saved.
        mTmpSavepointExists = false;
        doCommit();
      } catch (RuntimeException r) {
        // Any failure in beforeCommit or in the commit itself restores the pre-post state: the
        // savepoint rollback, when one still exists, plus the DOM snapshot, when configured. Then
        // the error is rethrown.
        restoreTmpPostState();
        throw r;
      }
    } finally {
      // clearTmpPostState is run only if this call created the saved state. A caller further up
      // that created it stays responsible for releasing it.
      if (localSavePostState)
        clearTmpPostState();
      mApplyValidationThreshold = false;
    }

    // snapshot committed entities for change sets before the afterCommit notifications
    if (snapFlag) {
      // The snapshot of committed entities is taken after the database commit but before
      // afterCommit. afterCommit can remove transient listeners and change entity state, so a
      // later snapshot would miss that data.
      snapshotId = getTxnApplicationModuleImpl().getAMSerializer().snapCommittedEOs();
    }

    ArrayList exceptionList = new ArrayList();
    TransactionListener[] listeners = (TransactionListener[]) mTransListeners.toArray(new TransactionListener[mTransListeners.size()]);
    for (trans = true;; trans = !trans) {
      for (int i = 0; i < listeners.length; i++) {
        if ((listeners[i].isTransientTransactionListener()) == trans) {
          try {
            listeners[i].afterCommit(te);
            // Transient listeners are dropped once their afterCommit succeeds. If afterCommit
            // throws, the listener stays registered and its exception is collected. The remaining
            // listeners are still notified.
            if (trans) {
              // transient listeners are removed once committed
              removeTransactionListener(listeners[i]);
            }
          } catch (JboException dae) {
            exceptionList.add(dae);
          }
        }
      }
      if (!trans)
        break;
    }

    // Errors from afterCommit are thrown together only after every listener has been notified. The
    // data is already committed at this point, so the cache clearing and the state event below do
    // not run when this throws.
    if (exceptionList.size() != 0) {
      throw new AfterCommitException((Exception[])exceptionList.toArray(new Exception[exceptionList.size()]));
    }

    boolean clearCache = isClearCacheOnCommit();
    if (clearCache)
      clearECacheWithCheck(null, false, true);

    // now close 'FOR UPDATE' statements in cache
    closeLockStatements();
    fireTransactionStateEvent(1, clearCache);

    // After a commit the object goes back to STATE_INTRANSACTION. transitionToState calls the
    // handler's begin() here, so a new unit of work is always open.
    transitionToState(STATE_INTRANSACTION);
    return snapshotId;
  }

  public void commit() {
    synchronized (getSyncLock()) {
      synchronized (this) {
        // ignore the snap id returned here
        commitInternal(false);
      }
    }
  }

  /**
   * Commits and snapshots any committed EOs into a changeset record.
   * Returns the changeset id.
   */
  public int commitAndSaveChangeSet() {
    synchronized (getSyncLock()) {
      synchronized (this) {
        return commitInternal(true);
      }
    }
  }

  /**
   * Replays a previously saved changeset of committed entities.
   */
  public void applyChangeSet(int id) {
    getTxnApplicationModuleImpl().getAMSerializer().replayCommittedEOs(id);
  }
  
  /**
   * Used to remove changeset record.
   */
  public void removeChangeSet(int id){
    getTxnApplicationModuleImpl().getAMSerializer().removeCommittedEOs(id);
  }

  private void rollbackValidationListeners(TransactionEvent te, boolean before) {
    // any validation listeners that are not part of the transaction
    // listeners, will need their beforeRollback to be notified.
    if (mValidationListeners.size() <= 0)
      return;
    for (int j = 0; j < mValidationListenerList.size(); j++) {
      Object obj = mValidationListenerList.get(j);
      if (obj instanceof TransactionListener) {
        if (!mTransListeners.contains(obj)) {
          if (before) {
            ((TransactionListener)obj).beforeRollback(te);
          } else {
            ((TransactionListener)obj).afterRollback(te);
          }
        }
      }
    }
  }

  public void rollback() {
    synchronized (getSyncLock()) {
      synchronized (this) {
        TransactionEvent te = new TransactionEvent(this, this);
        // Validation listeners that are not also transaction listeners still need beforeRollback.
        // Entries already in mTransListeners are skipped here so they are not notified twice.
        rollbackValidationListeners(te, true);

        // notify transient listeners first, then the others
        TransactionListener[] listeners = (TransactionListener[]) mTransListeners.toArray(new TransactionListener[mTransListeners.size()]);
        boolean trans = true;
        // The do-while runs the transient pass first, then the non-transient pass, and ends once
        // trans turns true again.
        do {
          for (int i = 0; i < listeners.length; i++) {
            if ((listeners[i].isTransientTransactionListener()) == trans) {
              listeners[i].beforeRollback(te);
            }
          }
          trans = !trans;
        } while (!trans);

        doRollback();

        // now close 'FOR UPDATE' statements in cache
        closeLockStatements();

        ArrayList exceptionList = new ArrayList();

        rollbackValidationListeners(te, false);

        // The listener array is copied again after the rollback, because beforeRollback or the
        // rollback itself may have changed the registered listeners.
        listeners = (TransactionListener[]) mTransListeners.toArray(new TransactionListener[mTransListeners.size()]);
        trans = true;
        do {
          for (int i = 0; i < listeners.length; i++) {
            if ((listeners[i].isTransientTransactionListener()) == trans) {
              try {
                listeners[i].afterRollback(te);
              } catch (JboException dae) {
                exceptionList.add(dae);
              }
            }
          }
          trans = !trans;
        } while (!trans);

        // Transient listeners and pending validations are discarded before any afterRollback error
        // is thrown. A failed listener callback therefore still leaves the transaction empty.
        removeTransientTransactionListeners();
        removeTransientTransactionPostListeners();

        // New maps replace the old ones instead of clearing them, so code still holding the
        // previous validation list does not see it change.
        mValidationListeners = new HashMap(20);
        mValidationListenerList = new ArrayList(20);

        if (exceptionList.size() != 0) {
          throw new AfterRollbackException((Exception[])exceptionList.toArray(new Exception[exceptionList.size()]));
        }

        boolean clearCache = isClearCacheOnRollback();
        if (clearCache)
          clearECacheWithCheck(null, false, true);

        fireTransactionStateEvent(0, clearCache);

        transitionToState(STATE_INTRANSACTION);
      }
    }
  }

  public void addTransactionListener(TransactionListener listener) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        // Duplicates are ignored. Each new transient listener marks the transaction dirty and is
        // counted, so isDirty stays true until the count goes back to 0.
        if (!mTransListeners.contains(listener)) {
          mTransListeners.add(listener);

          if (listener.isTransientTransactionListener()) {
            mIsDirty = true;
            mNumTransientTransListeners++;
          }
        }
      }
    }
  }

  /**
   * No duplicate check is made. Adding the same transient listener twice counts it twice, and it
   * must then be removed twice before isDirty returns false.
   */
  public void addTransactionListenerNoCheck(TransactionListener listener) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        mTransListeners.add(listener);

        if (listener.isTransientTransactionListener()) {
          mIsDirty = true;
          mNumTransientTransListeners++;
        }
      }
    }
  }

  public void removeTransactionListener(TransactionListener listener) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        if (mTransListeners.remove(listener)) {
          if (listener.isTransientTransactionListener()) {

            // The counter must never go below zero. If it is about to, a diagnostic assertion is
            // raised before the decrement.
            if (mNumTransientTransListeners <= 0)
              Diagnostic.ASSERT(false, "Num transient transaction listeners is about to go negative");

            if (--mNumTransientTransListeners == 0) {
              mIsDirty = false;
            }
          }
          // afterRemove is sent only when the listener was actually registered.
          listener.afterRemove(new TransactionEvent(this, this));
        }
      }
    }
  }

  protected ArrayList getTransactionListenersList() {
    return mTransListeners;
  }

  protected ArrayList getTransactionPostListenersList() {
    return mTransPostListeners;
  }

  HashMap getValidationListeners() {
    return mValidationListeners;
  }

  ArrayList getValidationListenerList() {
    return mValidationListenerList;
  }

  public void addTransactionPostListener(TransactionPostListener listener) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        if (!mTransPostListeners.contains(listener)) {
          mTransPostListeners.add(listener);

          // Transient post listeners start out as not yet posted and get a handle the first time
          // they are added. Non-transient ones have no handle.
          if (listener.isTransientTransactionPostListener()) {
            listener.setPostedToDB(false);
            setNextTransactionPostHandle(listener);
          }
        }
      }
    }
  }

  public void addTransactionPostListenerNoCheck(TransactionPostListener listener) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        mTransPostListeners.add(listener);

        if (listener.isTransientTransactionPostListener()) {
          listener.setPostedToDB(false);
          setNextTransactionPostHandle(listener);
        }
      }
    }
  }

  void setNextTransactionPostHandle(TransactionPostListener listener) {
    synchronized (this) {
      // -1 marks a listener that has no handle yet. Handles are never reused; they come from an
      // increasing counter.
      if (listener.getTransPostHandle() == -1) {
        Object newHdl = getNewHandle();
        listener.setTransPostHandle((Integer)newHdl);
        mTransPostListenerHash.put(newHdl, listener);
      }
    }
  }

  synchronized Object getNewHandle() {
    return new Integer(mTransHandle++);
  }

  public void removeTransactionPostListener(TransactionPostListener listener) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        int indx = mTransPostListeners.indexOf(listener);
        if (indx >= 0) {
          if (listener.isTransientTransactionPostListener()) {
            // A transient listener's handle entry is removed from the map even if the listener is
            // not on the list. The handle is always reset to -1 afterwards.
            mTransPostListenerHash.remove(new Integer(listener.getTransPostHandle()));
          }
          mTransPostListeners.remove(indx);
        } else {
          if (listener.isTransientTransactionPostListener()) {
            mTransPostListenerHash.remove(new Integer(listener.getTransPostHandle()));
          } else {
            if (listener.isTransientTransactionPostListener() && Diagnostic.isOn()) {
              Diagnostic.println("### removeTransactionPostListener, " + listener.getClass().getName() +" -- not found ###");
            }
          }
        }
        listener.setTransPostHandle(-1);
      }
    }
  }

  /**
   * Post all changes to the database
   */
  public void postChanges() {
    synchronized (getSyncLock()) {
      synchronized (this) {
        postChanges(new TransactionEvent(this, this));
      }
    }
  }

  Entity getTransPostListener(int hdl) {
    Object obj = mTransPostListenerHash.get(new Integer(hdl));
    return (obj instanceof Entity)?(Entity)obj:null;
  }

  boolean getBatchModeForEntity(EntityDefImpl def) {
    boolean retVal = false;
    if (mBatchStmtOwners != null)
      retVal = mBatchStmtOwners.contains(def.getFullName());
    return retVal;
  }

  public void setBatchModeForEntity(EntityDefImpl def, boolean mode) {
    if (mBatchStmtOwners == null && mode) {
      mBatchStmtOwners = new ArrayList(10);
    }

    if (mBatchStmtOwners != null) {
      String defName = def.getFullName();
      // Batch mode cannot be turned on for an entity whose primary key is refreshed from the
      // database on insert or update, because a batched statement cannot return those values per
      // row.
      if (mode && (def.getRetrievedOnInsertPrimaryKeys().length > 0 ||
                       def.getRetrievedOnUpdatePrimaryKeys().length > 0)) {
        // cannot set batch mode to true
        Diagnostic.println("*** WARNING : BatchMode cannot be set as a" + " primary key attribute has Refresh-On-Insert or" + " update property.");
        Diagnostic.println(new StringBuffer("*** Entity definition name :").append(def.getName()).toString());
        throw new InvalidOperException(CSMessageBundle.class, "25049",
                                       new Object[] { def.getName() });
      } else {
        String className = def.getFullName();
        int index = mBatchStmtOwners.indexOf(className);
        // An entity already registered must already have a cache. Turning batch mode on for a new
        // entity creates its cache through findEntityCache.
        if (index > -1) {
          if (!mode) {
            mBatchStmtOwners.remove(className);
            ((EntityCache)mRowCache.get(defName)).mBatchMode = false;
          }
          else {
            ((EntityCache)mRowCache.get(defName)).mBatchMode = true;
          }
        } else {
          if (mode) {
            mBatchStmtOwners.add(className);
            findEntityCache(def).mBatchMode = true;
          }
        }
      }
    }
  }

  protected void postChanges(TransactionEvent te) {
    // if the list is empty then no changes to post
    int tplsize = mTransPostListeners.size();
    // With no post listeners there is nothing to post, so no savepoint is taken and the
    // transaction state is not touched.
    if (tplsize == 0) {
      return;
    }

    transitionToState(STATE_INTRANSACTION);

    boolean localSavePostState = false;
    try {
      localSavePostState = saveTmpPostState();
      ArrayList ecList = null;
      int batchsize = mBatchStmtOwners != null ? mBatchStmtOwners.size() : 0;

      // add all entity caches if mBatchStmtOwners is not null for ops.
      if (batchsize > 0) {
        ecList = new ArrayList(batchsize);
        for (int i = 0; i < batchsize; i++) {
          EntityCache ec = (EntityCache)mRowCache.get(mBatchStmtOwners.get(i));
          ecList.add(ec);
        } // end of for loop.

        // Entities whose cache is in batch mode prepare their statements before posting, so the
        // post listeners add to batches instead of running one statement per row.
        for (int lIdx = 0; lIdx < tplsize; lIdx++) {
          Object listener = mTransPostListeners.get(lIdx);
          if (listener instanceof EntityImpl ) {
            EntityImpl eo = (EntityImpl)listener;
            if (eo.getEntityCache().mBatchMode) {
              eo.prepareForBatch(null, eo.getTransactionListenersList(), te);
            }
          }
        }
      }

      try {
        // post all listeners
        doPostTransactionListeners(te, mTransPostListeners, mTransPostListenerHash, ecList, true, true);

        // donePostingAll callback
        tplsize = mTransPostListeners.size();
        for (int lIdx = 0; lIdx < tplsize; lIdx++) {
          Object listener = mTransPostListeners.get(lIdx);
          if (listener instanceof EntityImpl ) {
            EntityImpl en = (EntityImpl)listener;
            en.donePostingAll(te);
          }
        }
      } catch (RuntimeException r) {
        restoreTmpPostState();
        throw r;
      }
    } finally {
      if (localSavePostState)
        clearTmpPostState();
    }
  }

  protected boolean hasRollbackSavePoint() {
    return mTmpSavepointExists;
  }

  /*
   * @throws DMLException
   */
  private void rollbackToSavepoint() {
    if (!mTmpSavepointExists)
      return;
    try {
      getSQLBuilder().rollbackToSavepoint(mjdbcConnection, getSavepointId());
    } catch (SQLException ex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.postChanges failed...");
        Diagnostic.printStackTrace(ex);
      }
      throw new DMLException(7, null, ex);
    } finally {
      mTmpSavepointExists = false;
    }
  }

  private void releaseSavepoint() {
    if (!mTmpSavepointExists)
      return;
    try {
      getSQLBuilder().releaseSavepoint(mjdbcConnection, getSavepointId());
    } catch (SQLException ex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.postChanges failed...");
        Diagnostic.printStackTrace(ex);
      }
      throw new DMLException(8, getSavepointId(), ex);
    } finally {
      mTmpSavepointExists = false;
    }
  }

  /**
   * Only one temporary savepoint exists at a time, and it always has the fixed name from
   * getSavepointId. A nested request returns false, so only the outermost caller rolls back or
   * releases it. With no connection, no savepoint is taken.
   */
  private boolean setSavepoint() {
    // no savepoint when one already exists or there is no connection
    if (mTmpSavepointExists || mjdbcConnection == null)
      return false;

    // Setting a savepoint needs an open transaction, so the state moves to STATE_INTRANSACTION
    // first. That may create a transaction handler and call begin().
    transitionToState(STATE_INTRANSACTION);

    try {
      getSQLBuilder().setSavepoint(mjdbcConnection, getSavepointId());
      mTmpSavepointExists = true;
    } catch (SQLException ex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.setSavepoint failed...");
        Diagnostic.printStackTrace(ex);
      }
      throw new DMLException(6, getSavepointId(), ex);
    }
    return true;
  }

  void doPostTransactionListeners(
      TransactionEvent te, ArrayList tpl, HashMap tplHash, ArrayList batchCachesList,
      boolean doSavePoint,  boolean removeListeners) {

    PreparedStatement stmt = null;
    int lIdx = 0;
    TransactionPostListener[] listeners = (TransactionPostListener[]) tpl.toArray(new TransactionPostListener[tpl.size()]);

    boolean localSavePostState = false;
    try {
      if (doSavePoint)  {
        localSavePostState = saveTmpPostState();
      }
      boolean batchMode = false;
      EntityCache[] batchEC = null;
      try {
        if (batchCachesList != null ) {
          batchEC = (EntityCache[])batchCachesList.toArray(new EntityCache[batchCachesList.size()]);
          batchMode = batchEC != null && batchEC.length > 0;
        }

        // loop twice: first the transient, then the non-transient listeners
        for (boolean trans = true;; trans = !trans) {

          ArrayList postErrs = null;
          for (lIdx = 0; lIdx < listeners.length; lIdx++) {
            TransactionPostListener listener = listeners[lIdx];
            if ((listener.isTransientTransactionPostListener()) == trans) {
              // Outside abort-on-first mode, each listener's failure is collected and the loop
              // goes on. Only after the whole transient or non-transient group has been posted are
              // the errors thrown as one BatchDMLException.
              if (mPostAll != POST_ABORT_ON_FIRST_EXCEPTION) {
                try {
                  listener.postChanges(te);
                } catch (JboException je) {
                  if (postErrs == null)
                    postErrs = new ArrayList(5);
                  postErrs.add(je);
                  // A BatchDMLException is tagged with the handle of the listener that raised it,
                  // and with the row when the listener is a Row, so the caller can find the
                  // failing entity.
                  if (je instanceof BatchDMLException) {
                    // always set entity handle.
                    DMLException dmlEx = (DMLException)je;
                    dmlEx.setEntityRowHandle(listener.getTransPostHandle());
                    if (listener instanceof Row) {
                      dmlEx.setEntityRow((Row)listener);
                    }
                  }
                  // The early break happens only when the number of collected errors equals the
                  // batch post exception threshold. With the default of 0 it never matches,
                  // because the list holds at least one error once it exists, so every listener of
                  // that group is tried. With a threshold of 3, posting stops after the third
                  // failure.
                  if (postErrs.size() == getBatchPostExceptionThreshold())
                    break;
                }
              } else {
                listener.postChanges(te);
              }
            }
          }
          // at least one exception has occured.
          if (postErrs != null) {
            throw new BatchDMLException(postErrs);
          }
          if (!trans)
            break;
        }
        if (batchMode) {
          EntityCache ec = null;
          ArrayList arr = null;
          ArrayList exArr = new ArrayList();
          // 3 = delete, 1 = insert, 2 = update
          for (int i = batchEC.length - 1; i >= 0; i--) {
            if (batchEC[i].mDeleteStatement != null) {
              arr = batchEC[i].doBatch(3,te);
              if (arr != null) {
                exArr.addAll(arr);
              }
            }
          }
          for (int i = 0; i < batchEC.length; i++) {
            if (batchEC[i].mInsertStatement != null) {
              arr = batchEC[i].doBatch(1,te);
              if (arr != null) {
                exArr.addAll(arr);
              }
            }
            if (batchEC[i].mUpdateStatement != null) {
              arr = batchEC[i].doBatch(2,te);
              if (arr != null) {
                exArr.addAll(arr);
              }
            }
          }
          // Errors from all batch executions are gathered first and thrown together. No refresh
          // after the batch happens if any batch failed.
          if (exArr.size() > 0) {
            throw new BatchDMLException(exArr);
          }
          // The refresh after the batch runs only for entities whose cache is in batch mode, and
          // only after all batches succeeded.
          for (lIdx = 0; lIdx < listeners.length; lIdx++) {
            TransactionPostListener listener = listeners[lIdx];
            if (listener instanceof EntityImpl ) {
              EntityImpl en = (EntityImpl)listener;
              if (en.getEntityCache().mBatchMode==true ) {
                en.doRefreshAfterBatch(te);
              }
            }
          }
        } // end of if mBatchMode
      } catch (Throwable thEx) { // catch All RuntimeException and Error
        RuntimeException rtEx = null;
        try {
          if (thEx instanceof RuntimeException)
            rtEx = (RuntimeException)thEx;
          else
            rtEx = new JboException(thEx);

          // if post failed in the middle then reset the post state
          // on all objects that have been posted.
          if (mPostAll != POST_ALL_NO_RESET_ON_EXCEPTION) {
            // lIdx marks the listener being posted when the failure happened. Listeners before it
            // were posted and get handlePostChangesError, so their per-row post state is reset. In
            // batch mode lIdx can equal listeners.length, so every entity is reset.
            int postedUpto = lIdx; // preserve lIdx index
            for (int i = 0; i < postedUpto; i++) {
              TransactionPostListener listener = listeners[i];
              if (listener instanceof EntityImpl ) {
                ((EntityImpl)listener).handlePostChangesError();
              }
            }
          }
        } finally {
          // The savepoint rollback sits in a finally block, so the database is rewound even if
          // resetting the entity state throws.
          if (localSavePostState)
            rollbackToSavepoint();
        }

        // Only in non-batch, abort-on-first mode is lIdx known to point at the listener that
        // threw. That listener's handle and row are then attached to the DMLException, unless a
        // row is already set on it.
        if (!batchMode && mPostAll == POST_ABORT_ON_FIRST_EXCEPTION && (rtEx instanceof DMLException)) {
          DMLException dmlEx = (DMLException)rtEx;
          if (dmlEx.getEntityRow() == null) {
            dmlEx.setEntityRowHandle(listeners[lIdx].getTransPostHandle());
            if (listeners[lIdx] instanceof Row) {
              dmlEx.setEntityRow((Row)listeners[lIdx]);
            }
          }
        }
        throw rtEx;
      } finally {
        // Batch variables are reset on both success and failure, so a later post does not reuse
        // statements or counters left from this one.
        if (batchEC != null) {
          for (int i = 0; i < batchEC.length; i++) {
            batchEC[i].resetBatchVariables();
          }
        }
      }

      // Iterate over listeners and remove them only if the post succeeded
      ArrayList exceptionList = new ArrayList();
      // Once the post has succeeded, valid entities remove themselves through
      // removeFromTransactionPostManager. They are not removed from tpl here, so bRemove is
      // cleared for them. Other transient listeners are removed from both the list and the handle
      // map. View objects stay registered and only get afterPost.
      if (removeListeners) {
        boolean bRemove = false;
        for (int i = 0; i < listeners.length; i++) {
          try {
            TransactionPostListener listener = listeners[i];
            bRemove =  listener.isTransientTransactionPostListener();
            if (listener instanceof EntityImpl) {
              // An entity that is no longer valid stays registered. Its flag that it was posted to
              // the database is still cleared, so it will be posted again.
              bRemove = ((EntityImpl)listener).isValid();
              if (bRemove) {
                ((EntityImpl)listener).removeFromTransactionPostManager();
                bRemove = false;
              }
              ((EntityImpl)listener).setPostedToDB(false);
            } else if (listener instanceof ViewObjectImpl) {
              ((ViewObjectImpl)listener).afterPost(te);
            }
            if (bRemove) {
              tplHash.remove(new Integer(listener.getTransPostHandle()));
              tpl.remove(listener);
            }
          } catch (JboException dae) {
            exceptionList.add(dae);
          }
        }
      }

      // Errors during the cleanup after the post undo the post through restoreTmpPostState. They
      // are reported together as one AfterPostException.
      if (exceptionList.size() != 0) {
        restoreTmpPostState();
        throw new AfterPostException((Exception[])exceptionList.toArray(new Exception[exceptionList.size()]));
      }

    } finally {
      if (localSavePostState)
        clearTmpPostState();
    }
  }

  private void removeTransientTransactionPostListeners() {
    synchronized (this) {
      for (int i = mTransPostListeners.size() - 1; i >= 0; i--) {
        TransactionPostListener pl = (TransactionPostListener)mTransPostListeners.get(i);
        if (pl.isTransientTransactionPostListener()) {
          if (pl instanceof EntityImpl) {
            ((EntityImpl)pl).removeFromTransactionPostManager();
          } else {
            mTransPostListenerHash.remove(new Integer(pl.getTransPostHandle()));
            mTransPostListeners.remove(i);
          }
        }
      }
    }
  }

  private void removeTransientTransactionListeners() {
    synchronized (this) {
      TransactionEvent te = new TransactionEvent(this, this);
      for (int i = mTransListeners.size() - 1; i >= 0; i--) {
        TransactionListener l = (TransactionListener)mTransListeners.get(i);
        if (l.isTransientTransactionListener()) {
          mTransListeners.remove(i);

          if (mNumTransientTransListeners <= 0)
            Diagnostic.ASSERT(false, "Num transient transaction listeners is about to go negative");

          if (--mNumTransientTransListeners == 0) {
            mIsDirty = false;
          }

          l.afterRemove(te);
        }
      }
    }
  }

  /**
   * Create a <code>Statement</code> object for sending
   * SQL statements to the database.
   * SQL statements without parameters are
   * normally executed using <code>Statement</code> objects.
   * @return a new Statement object
   */
  public Statement createStatement(int noRowsPrefetch) {
    int evid = 0;
    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.JDBC_CREATE_STATEMENT, "createStatement - prefetch size: " + noRowsPrefetch);

    Statement stmt = null;
    try {
      stmt = mjdbcConnection.createStatement();
      if (JDBCInteract.mDoTrace)
        JDBCInteract.createStatement();
      // -1 leaves the driver's prefetch setting unchanged. createPreparedStatement always applies
      // the value it is given.
      if (noRowsPrefetch != -1)
        mSQLBuilder.doStatementSetRowPrefetch(stmt, noRowsPrefetch);
    } catch (SQLException sqlex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.createStatement failed...");
        Diagnostic.printStackTrace(sqlex);
      }

      throw new SQLStmtException(CSMessageBundle.class, "27124", "", sqlex);
    }

    if (InstrumentedEvent.isActive)
      InstrumentedEvent.endEvent(evid);
    return stmt;
  }

  /**
   * Create a <code>CallableStatement</code> object for sending
   * SQL "PL/SQL block" statements to the database.
   * These are normally stored procedure calls.
   *
   * @param str string containing SQL PL/SQL block statement
   * @return a new CallableStatement object
   */
  public CallableStatement createCallableStatement(String str, int noRowsPrefetch) {
    int evid = 0;
    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.JDBC_CREATE_STATEMENT, "createCallableStatement - prefetch size: " + noRowsPrefetch);

    CallableStatement stmt = null;
    try {
      stmt = mjdbcConnection.prepareCall(str);
      if (JDBCInteract.mDoTrace)
        JDBCInteract.prepareCall(str);
      if (noRowsPrefetch != -1)
        mSQLBuilder.doStatementSetRowPrefetch(stmt, noRowsPrefetch);
    } catch (SQLException sqlex) {
      // A statement created before the failure is closed before the error is wrapped, so a failed
      // setup does not leave a cursor open.
      try {
        if (stmt != null) {
          stmt.close();
          if (JDBCInteract.mDoTrace)
            JDBCInteract.closeStmt(stmt);
        }
      } catch (SQLException ex2) {}
      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.createCallableStatement failed...");
        Diagnostic.printStackTrace(sqlex);
      }

      throw new SQLStmtException(CSMessageBundle.class, "27123", str, sqlex);
    }
    if (InstrumentedEvent.isActive)
      InstrumentedEvent.endEvent(evid);
    return stmt;
  }

  /**
   * Create a <code>PreparedStatement</code> object for sending
   * parameterized SQL statements to the database.
   *
   * A SQL statement with or without IN parameters can be
   * pre-compiled and stored in a PreparedStatement object.  This object can then
   * be used to efficiently execute this statement
   * multiple times.
   *
   *@param str the SQL statement with "?" IN placeholders for any IN parameters.
   *@returns a new PreparedStatement object containing the pre-compiled SQL statement
   */
  public PreparedStatement createPreparedStatement(String str, int noRowsPrefetch) {
    int evid = 0;
    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.JDBC_CREATE_STATEMENT, "createPreparedStatement - prefetch size: " + noRowsPrefetch);

    PreparedStatement stmt = null;
    try {
      stmt = mjdbcConnection.prepareStatement(str);
      if (JDBCInteract.mDoTrace)
        JDBCInteract.prepareStatement(str);
      mSQLBuilder.doStatementSetRowPrefetch(stmt, noRowsPrefetch);
    } catch (SQLException sqlex) {
      try {
        if (stmt != null) {
          stmt.close();
          if (JDBCInteract.mDoTrace)
            JDBCInteract.closeStmt(stmt);
        }
      } catch (SQLException ex2) {}

      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.createPreparedStatement failed...");
        Diagnostic.printStackTrace(sqlex);
      }

      throw new SQLStmtException(CSMessageBundle.class, "27122", str, sqlex);
    }

    if (InstrumentedEvent.isActive)
      InstrumentedEvent.endEvent(evid);
    return stmt;
  }

  /**
   * A convenience method for executing a command directly in the Database.
   * <br>
   * <em>Should only be used to execute DDL commands.</em>
   * DML commands should use EntityDef and ViewDef to insure proper
   * synchronization of the BC4J SQL statements and the business logic
   *
   *@param command String representing a DDL command to be executed
   *@return either the row count for SQL Data Manipulation Language (INSERT/UPDATE/DELETE) statements
   *or -1 for SQL statements that return a result set
   */
  public int executeCommand(String command) {
    int evid = 0;

    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.JDBC_EXECUTE, "Raw JDBC execute: '" + command + "'");

    Statement stmt = null;
    int noRowsAffected = -1;
    // Null and empty commands are both rejected before any statement is created.
    if ((command == null) || (command.length() == 0)) {
      throw new InvalidParamException(MTH_executeCommand, "command", null, "null command not allowed");
    }

    stmt = createStatement(1);
    if (JDBCInteract.mDoTrace)
      JDBCInteract.createStatement();
    getSQLBuilder().doStatementSetBindingStyleDefault(stmt);
    try {
      // execute() returns true if result is a ResultSet, and false if it is an update count or nothing

      if (!stmt.execute(command))
        noRowsAffected = stmt.getUpdateCount();

      if (JDBCInteract.mDoTrace)
        JDBCInteract.executeUpdate(stmt, command);

      stmt.close();
      if (JDBCInteract.mDoTrace)
        JDBCInteract.closeStmt(stmt);
    } catch (SQLException sqlex) {
      try {
        if (stmt != null) {
          stmt.close();
          if (JDBCInteract.mDoTrace)
            JDBCInteract.closeStmt(stmt);
        }
      } catch (SQLException ex2) {}

      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.executeCommand failed...");
        Diagnostic.printStackTrace(sqlex);
      }

      throw new SQLStmtException(CSMessageBundle.class, "27121", command, sqlex);
    }
    stmt = null;

    if (InstrumentedEvent.isActive)
      InstrumentedEvent.endEvent(evid);
    return noRowsAffected;
  }

  /**
   * Execute a Query and get the result
   *
   * <br><em>Relatively slow - not meant for production code.</em>
   *
   *@param query String SQL query
   *@return the formatted query result
   *@see QueryDump for explanation of dumpClassName
   */
  public String dumpQueryResult(String query, String dumpClassName, String[] data) {
    // A missing dump class name means the tab-formatted default is used. A non-null result from
    // initialize is returned without running the query.
    if (dumpClassName == null || dumpClassName.length() == 0)
      dumpClassName = "oracle.jbo.server.QueryDumpTab";

    String retVal = null;
    QueryDump qDump = null;
    try {
      qDump = (QueryDump)JBOClass.forName(dumpClassName).newInstance();
      retVal = qDump.initialize(query, data);
      if (retVal != null)
        return retVal;
    } catch (Exception ex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.dumpQueryResult failed...");
        Diagnostic.printStackTrace(ex);
      }

      throw new SQLStmtException(CSMessageBundle.class, "27120", query, ex);
    }

    Statement stmt = null;
    ResultSet rslt = null;
    if ((query == null) || (query.length() == 0))
      throw new InvalidParamException(MTH_dumpQueryResult, "query", null, "null query not allowed");

    stmt = createStatement(10);
    getSQLBuilder().doStatementSetBindingStyleDefault(stmt);
    try {
      if (stmt.execute(query))
        rslt = stmt.getResultSet();

      retVal = qDump.dumpQueryResult(rslt, data);

      rslt.close();
      stmt.close();
      return retVal;
    } catch (Exception ex) {
      try {
        if (rslt != null)
          rslt.close();
        if (stmt != null)
          stmt.close();
      } catch (SQLException ex2) {}

      if (Diagnostic.isOn()) {
        Diagnostic.println("DBTransactionImpl.dumpQueryResult failed...");
        Diagnostic.printStackTrace(ex);
      }

      throw new SQLStmtException(CSMessageBundle.class, "27120", query, ex);
    }
  }


  /**
   * Get current locking mode for the connection
   */
  public int getLockingMode() {
    return mLockingMode;
  }

  /**
   * Set locking mode for the connection
   * (1 = pessimistic, 2 = optimistic, 3 = optimistic update, 0 = none)
   */
  public void setLockingMode(int mode) {
    if (mode == 1 ||
        mode == 2 ||
        mode == 3 ||
        mode == 0) {
      mLockingMode = mode;
    } else {
      throw new IllegalArgumentException();
    }      
  }

  public EntityCache lookupEntityCache(EntityDefImpl source) {
    String name = source.getFullName();
    // lookupEntityCache and getEntityCache never create a cache; findEntityCache creates and
    // registers one on first use, keyed by the entity's full name.
    return (EntityCache)mRowCache.get(name);
  }

  public EntityCache findEntityCache(EntityDefImpl source) {
    EntityCache sc;
    String name = source.getFullName();
    sc = (EntityCache)mRowCache.get(name);
    if (sc == null) {
      sc = (EntityCache)JBOClass.newInstance(source.getCollClass());
      sc.init(this,source);
      mRowCache.put(name, sc);
    }
    return sc;
  }

  /**
   * Returns the EntityCache associated with the entity object definition passed in.
   * Returns null if it doesn't exist on the transaction
   *
   * @param source The EntityDefImpl of the EntityCache being referenced
   * @return the EntityCache object.
   */
  public EntityCache getEntityCache(EntityDefImpl source) {
    // if there is a cache then return it. Don't make one
    String name = source.getFullName();
    return (EntityCache)mRowCache.get(name);
  }

  /**
   * performs the cache clearing with a boolean to determine whether the clear should check for dirty data
   * @param entityName  name of entity to clear
   * @param withCheck Whether to check for dirty data before clear
   */
  void clearECacheWithCheck(String entityName, boolean withCheck, boolean forTransaction) {
    // A null or empty name clears every entity cache by recursing once for each key.
    if (entityName == null || entityName.length() == 0) {
      Iterator enumeration = mRowCache.keySet().iterator();
      while (enumeration.hasNext()) {
        String name = (String) enumeration.next();
        if (name != null)
          clearECacheWithCheck(name, withCheck, forTransaction);
      }
      return;
    }

    EntityCache eCache = (EntityCache)mRowCache.get(entityName);
    // When checking is requested, a cache with modified rows is not cleared silently. The call
    // fails with 25303, unless 3.2.3 compatibility is on; in that mode the whole transaction is
    // rolled back first.
    if (withCheck && eCache != null && eCache.getModifiedRows() != null && eCache.getModifiedRows().size() > 0) {
      // in compatibility mode roll back instead of failing
      if (!MetaObjectManager.getSingleton().is323Compatible())
        throw new InvalidOperException(CSMessageBundle.class, "25303",
                                       new Object[] { entityName });
      rollback();
    }
    if (eCache != null) {
      clearEntityCacheInternal(eCache, true, forTransaction);
    }
  }

  /**
   * Clears the caches of all entity objects.
   */
  void clearEntityCachesForResetState() {
    Iterator enumeration = mRowCache.values().iterator();
    while (enumeration.hasNext())
      clearEntityCacheInternal((EntityCache) enumeration.next(), false, false);
  }

  private void clearEntityCacheInternal(EntityCache eCache, boolean clearViewCache, boolean forTransaction) {
    if (eCache != null) {
      String entityName = eCache.getEntityDef().getFullName();
      if (Diagnostic.isOn())
        Diagnostic.println("Clearing EO cache for " + entityName);
      if (clearViewCache) {
        ApplicationModuleImpl am = getTxnApplicationModuleImpl();
        if (am != null) {
          am.doClearVOCaches(entityName, true, forTransaction);
        }
      }
      eCache.clearCache();
      // fire a view cache event for shared txn case.
      if (clearViewCache && isShared() && !forTransaction) {
        sendOrQueueEventForSharedTrans((HashMap) mViewClearCacheListeners, new EntityClearCacheEvent(this, entityName));
      }
    }
  }

  /**
   * Clears the entity cache of the entity object named, if the entity cache exists.
   *
   * @param entityName Name of entity cache to clear
   */
  public void clearEntityCache(String entityName) {
    clearECacheWithCheck(entityName, true, false);
  }

  public void addToValidationListeners(ValidationListener entity) {
    if (mValidationListeners.get(entity) == null) {
      // Each listener maps to its position in the list. Duplicates are ignored.
      mValidationListeners.put(entity, Integer.valueOf(mValidationListenerList.size()));
      mValidationListenerList.add(entity);
    }
  }

  void removeFromValidationListeners(ValidationListener entity) {
    Integer indx = (Integer)mValidationListeners.remove(entity);
    if (indx != null) {
      // When the last listener leaves, both structures are replaced with empty ones. Otherwise the
      // slot is set to null, so the indices stored in the map stay valid.
      if (mValidationListeners.size() == 0) {
        mValidationListeners = new HashMap(20);
        mValidationListenerList = new ArrayList(20);
      } else {
        mValidationListenerList.set(indx.intValue(), null);
      }
    }
  }

  public JboTransValidationManager getTransValidationManager() {
    return mTransValidationManager;
  }

  public HashMap getTransValidations() {
    return mTransValidations;
  }

  public ArrayList getTransValidationList() {
    return mTransValidationList;
  }

  public void putTransValEntry(JboTransValidatorInterface validator, JboValidatorContext valCtx) {
    ArrayList arr = (ArrayList)mTransValidations.get(validator);
    if (arr == null) {
      arr = new ArrayList(10);
      mTransValidations.put(validator, arr);
      mTransValidationList.add(validator);
    }
    arr.add(valCtx);
  }

  public void validate() {
    synchronized (getSyncLock()) {
      synchronized (this) {
        ApplicationModuleImpl am = getTxnApplicationModuleImpl();
        TransactionEvent te = new TransactionEvent(this, this);
        if (am != null)
          am.beforeValidate(te);
        try {
          // While validation runs, this object is the transaction validation manager, and
          // validators can queue work through putTransValEntry. The finally block always clears
          // that role, clears the queued work and calls afterValidate.
          mTransValidationManager = this;

          // Without bundled mode, the first validation error stops the run. With bundled mode,
          // every listener is validated and the errors are thrown together as a TxnValException.
          if (!mDeferValidation) {
            ValidationListener vl = null;
            // The size is read again on every pass. Removing a valid listener nulls its slot, or
            // swaps in new empty lists when it was the last one, so the loop never skips or
            // repeats an entry.
            for (int j = 0; j < mValidationListenerList.size(); j++) {
              vl = (ValidationListener) mValidationListenerList.get(j);
              if (vl != null) {
                vl.validate();
                if (vl.isValid())
                  removeFromValidationListeners(vl);
              }
            }
          } else {  // mDeferValidation is true:
            ArrayList al = null;
            ValidationListener vl = null;
            for (int j = 0; j < mValidationListenerList.size(); j++) {
              vl = (ValidationListener) mValidationListenerList.get(j);
              if (vl != null) {
                try {
                  vl.validate();
                  if (vl.isValid())
                    removeFromValidationListeners(vl);
                } catch (JboException e) {
                  if (al == null)
                    al = new ArrayList();
                  al.add(e);
                }
              }
            }
            if (al != null)
              throw new TxnValException(al);
          }

          // Transaction-level validators run after the per-object ones, once each, with all queued
          // contexts. Their sources are then marked valid and removed from the pending set.
          if (mTransValidationList.size() > 0) {
            for (int j = 0; j < mTransValidationList.size(); j++) {
              JboTransValidatorInterface val = (JboTransValidatorInterface) mTransValidationList.get(j);
              ArrayList valCtxs = (ArrayList) mTransValidations.get(val);
              val.validateMany(valCtxs);
              for (int j2 = 0; j2 < valCtxs.size(); j2++) {
                Object src = ((JboValidatorContext) valCtxs.get(j2)).getSource();
                if (src instanceof ValidationListener) {
                  // mark entities as validated
                  if (src instanceof EntityImpl) {
                    ((EntityImpl)src).setValidated(true);
                  }
                  removeFromValidationListeners((ValidationListener)src);
                }
              }
            }
          }
        } finally {
          mTransValidationManager = null;
          mTransValidations.clear();   // the list of hashmaps and validator keys
          mTransValidationList.clear();
          if (am != null)
            am.afterValidate(te);
        }
      }
    }
  }

  /**
   * Set the per object validation threshold for the transaction.
   *
   * @param count
   */
  public void setValidationThreshold(int count) {
    // Counts below 1 become 1, so at least one validation pass always runs. The post threshold
    // follows the same rule.
    mValidationThreshold = count > 0 ? count : 1;
  }

  boolean applyValidationThreshold() {
    return mApplyValidationThreshold;
  }

  /**
   * Get the per object validation threshold for the transaction.
   * Controls the number of times a validation pass will loop if there are still objects that need model level
   * validation to happen.
   */
  public int getValidationThreshold() {
    return mValidationThreshold;
  }

  /**
   * Set the post threshold for the transaction.
   * Controls the number of times a transaction post pass will loop if there are still objects
   * that need to be posted.
   */
  public void setPostThreshold(int count) {
    mPostThreshold = count > 0 ? count : 1;
  }

  /**
   * Get the post threshold for the transaction.
   * Controls the number of times a transaction post pass will loop if there are still objects
   * that need to be posted.
   */
  public int getPostThreshold() {
    return mPostThreshold;
  }

  public int getBatchPostExceptionThreshold() {
    return mBatchPostThreshold;
  }

  public void setBatchPostExceptionThreshold(int count) {
    // Negative values become 0, which means no cap on the errors collected in batch post mode.
    mBatchPostThreshold = count > 0 ? count : 0;
  }

  private boolean hasTransientTransactionPostListeners() {
    synchronized (this) {
      for (int i = 0; i < mTransPostListeners.size(); i++) {
        TransactionPostListener pl = (TransactionPostListener)mTransPostListeners.get(i);
        if (pl.isTransientTransactionPostListener()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * There is still work while any transient post listener or pending validation remains. This
   * drives the post loop in commit.
   */
  boolean hasObjectsToPost() {
    return hasTransientTransactionPostListeners() || mValidationListeners.size() > 0;
  }

  /**
   * Returns true if the transaction has pending transient transaction listeners.
   */
  public boolean isDirty() {
    return mIsDirty;
  }

  /**
   * Dump caches.
   *
   * @param out
   */
  public void dumpEntityCaches(Writer out) {
    Iterator e = mRowCache.values().iterator();
    while (e.hasNext()) {
      ((EntityCache) e.next()).dump(out);
    }
  }

  /**
   * Closes the statement, optionally removing it from the tracked statement lists.
   */
  void closeStatement(PreparedStatement stmt, boolean remove) {
    if (stmt == null)
      return;

    // When asked, the statement is dropped from the tracking list before it is closed, so it
    // leaves the cursor count even if close() throws.
    if (remove)
      removeStatement(stmt, isSingleUseStatement(stmt));
    try {
      stmt.close();
      if (JDBCInteract.mDoTrace)
        JDBCInteract.closeStmt(stmt);
    } catch (SQLException ex) {
      // A "statement is closed" error is ignored: SQLState 72000 or JDBC error code 17002. Closing
      // an already closed statement is therefore harmless. Any other SQLException becomes a
      // DMLException.
      if (!(SQLSTATE_72000.equals(ex.getSQLState()) || ex.getErrorCode() == ERRORCODE_17002 /* The Statement is closed */)) {
        if (Diagnostic.isOn()) {
          Diagnostic.println("DBTransactionImpl.closeStatement failed...");
          Diagnostic.printStackTrace(ex);
        }
        throw new DMLException(CSMessageBundle.class, "26064", null, ex);
      }
    }
  }

  /**
   * Creates a prepared statement that is tracked for reuse.
   */
  PreparedStatement createReUsePreparedStatement(String str, int noRowsPrefetch) {
    // The statement is created before the cursor count is checked, so the count here does not
    // include it yet; hence the "+ 1".
    PreparedStatement stmt = createPreparedStatement(str, noRowsPrefetch);
    int cursors = mMultiUseStmts.size() + mSingleUseStmts.size();
    // keep 10 cursor slots in reserve
    if ((cursors + 1) > (mMaxCursors - 10)) {
      if (Diagnostic.isOn())
        Diagnostic.println("Number of cursor available: " + (mMaxCursors - cursors));
      closeFreedStatements();
      if (Diagnostic.isOn())
        Diagnostic.println("Number of cursor available: " + (mMaxCursors - cursors));
    }
    cursors++;
    // Statements opened beyond the reserve line are tracked as single-use; statements below it go
    // on the multi-use list. With a maximum of 50 and 40 already open, the new one is the 41st and
    // is recorded as single-use. The count is not re-read after closeFreedStatements.
    addStatement(stmt, cursors > (( mMaxCursors - 10)));
    return stmt;
  }

  /**
   * Any statement not on the multi-use list counts as single-use, including statements this object
   * never tracked.
   */
  boolean isSingleUseStatement(PreparedStatement stmt) {
    return !mMultiUseStmts.contains(stmt);
  }

  void  removeStatement(PreparedStatement stmt, boolean singleUse) {
    if (singleUse) {
      mSingleUseStmts.remove(stmt);
    } else {
      mMultiUseStmts.remove(stmt);
    }
  }

  void  addStatement(PreparedStatement stmt, boolean singleUse) {
    if (singleUse) {
      mSingleUseStmts.add(stmt);
    } else {
      mMultiUseStmts.add(stmt);
    }
  }

  private void closeFreedStatements() {
    // allow only one thread to go through the open cursor list at a time...
    synchronized (this) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("Closing freed statements...");
      }
      Iterator enumeration = mRowCache.values().iterator();
      while (enumeration.hasNext()) {
        ((EntityCache) enumeration.next()).closeFreeStatements();
      }

      TransactionListener[] listeners = (TransactionListener[]) mTransListeners.toArray(new TransactionListener[mTransListeners.size()]);
      for (int i = 0; i < listeners.length; i++) {
        if (!listeners[i].isTransientTransactionListener()) {
          if (listeners[i] instanceof ViewObjectImpl)
            ((ViewObjectImpl) listeners[i]).closeFreedStatements();
        }
      }
    }
  }

  //
  // Close all the statements in this transaction.
  //
  private void closeStatements() {
    // allow only one thread to go through the open cursor list at a time...
    synchronized (this) {
      Iterator enumeration = mRowCache.values().iterator();
      while (enumeration.hasNext()) {
        ((EntityCache) enumeration.next()).closeStatements();
      }

      TransactionListener[] listeners = (TransactionListener[]) mTransListeners.toArray(new TransactionListener[mTransListeners.size()]);
      for (int i = 0; i < listeners.length; i++) {
        if (!listeners[i].isTransientTransactionListener()) {
          if (listeners[i] instanceof ViewObjectImpl) {
            ((ViewObjectImpl) listeners[i]).closeStatements();
          }
        }
      }
    }
  }

  public void showCursorUsage(Writer out) {
    PrintWriter pw = new PrintWriter(out, true);

    pw.println("Number of max cursors: " + mMaxCursors);
    pw.println("Number of open cursors: " + (mMultiUseStmts.size() + mSingleUseStmts.size()));

    ViewObject[] views = getTxnApplicationModuleImpl().getViewObjects();
    ArrayList defs = new ArrayList();
    for (int i = 0; i < views.length; i ++) {
      EntityDefImpl[] eDefs = ((ViewObjectImpl) views[i]).getViewDef().getEntityDefs();
      for (int j = 0; j < eDefs.length; j ++) {
        if (!defs.contains(eDefs[j])) {
          defs.add(eDefs[j]);
        }
      }
    }

    for (int i = 0; i < defs.size(); i ++) {
      String name = ((EntityDefImpl) defs.get(i)).getFullName();
      EntityCache cache = (EntityCache) mRowCache.get(name);
      if (cache != null) {
        pw.println("+++++" + " " + name + " " +"+++++");
        cache.showCursorUsage(out);
      }
    }
  }

  //
  // COMMIT INTERNAL METHOD
  //
  protected void doCommit() {
    if (mTxnHandler != null)
      mTxnHandler.handleCommit(mjdbcConnection, false);
    mIsDirty = false;
    transitionToState(STATE_ENDTRANSACTION);
  }

  //
  // ROLLBACK INTERNAL METHOD
  //
  protected void doRollback() {
    if (mTxnHandler != null)
      mTxnHandler.handleRollback(mjdbcConnection, false);
    mIsDirty = false;
    transitionToState(STATE_ENDTRANSACTION);
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connect(Connection sqlConnection) {
    throw new AlreadyConnectedException();
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connect(String url) {
    throw new AlreadyConnectedException();
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connect(String url, Properties info) {
    throw new AlreadyConnectedException();
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connect(String url, String user, String password) {
    throw new AlreadyConnectedException();
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connectToDataSource(String nsUrl, String nsUser, String nsPasswd, String dsUrl) {
    throw new AlreadyConnectedException();
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connectToDataSource(String nsUrl, String nsUser, String nsPasswd, String dsUrl, String user, String passwd) {
    throw new AlreadyConnectedException();
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connectToDataSource(DataSource ds, boolean isJTAbased) {
    throw new AlreadyConnectedException();
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connectToDataSource(DataSource ds, String user, String passwd, boolean isJTAbased) {
    throw new AlreadyConnectedException();
  }

  /**
   * Illegal operation when an open transaction (there can be at most one connection)
   */
  public void connectToDataSource(Hashtable env, String dsName, String user, String passwd, boolean isJTABased) {
    throw new AlreadyConnectedException();
  }

  public void connectToDataSource(Hashtable env, String dsName, boolean isJTABased) {
    throw new AlreadyConnectedException();
  }

  /**
   * Refresh ConnectionMetadata object corresponding to the current connection
   */
  void refreshConnectionMetadata() {
    if (mjdbcConnection != null) {
      String dataSourceId = null;
      if (mConnectionCredentials.mDataSource != null) {
        dataSourceId = String.valueOf(mConnectionCredentials.mDataSource.hashCode());
      }

      String user = mConnectionCredentials.mjdbcUser;
      // Without an explicit user, the "user" entry of the connection properties is used, if there
      // is one. A DataSource is identified only by its hash code.
      if (user == null || user.length() <= 0) {
        if (mConnectionCredentials.mjdbcInfo != null) {
          user = (String)mConnectionCredentials.mjdbcInfo.get("user");
        }
      }

      mjdbcConnectionMetadata = new ConnectionMetadata(user , mConnectionCredentials.mjdbcURL, dataSourceId);
    } else {
      mjdbcConnectionMetadata = null;
    }
  }

  /**
   * Return the ConnectionMetadata for the current connection.
   */
  public ConnectionMetadata getConnectionMetadata() {
    return mjdbcConnectionMetadata;
  }

  /**
   * Returns true if given JDBC connection is connected, false otherwise.
   */
  public boolean isConnected() {
    // The database is pinged only when connected and when the session has not set connect failover
    // to "false". A failed ping clears mIsConnected, so reconnect() will open a new connection.
    boolean connected = mjdbcConnection != null && mIsConnected;
    if (connected &&
        !"false".equals(getTxnApplicationModuleImpl().getSession().getEnvironment().get(PropertyMetadata.ENV_BC4J_CONNECT_FAILOVER.getName()))) {
      // check for db connection dropped
      connected = getSQLBuilder().isConnectionAlive(mjdbcConnection);
      mIsConnected = connected;
    }
    return connected;
  }

  /**
   * @param retainState
   *
   * @see ApplicationModuleImpl#disconnect ApplicationModuleImpl.disconnect
   */
  public void disconnect(boolean retainState) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        // When state is kept, every open result set of a non-transient view object must be
        // detachable. That needs bit 1 of the disconnect-level property; otherwise the disconnect
        // fails with 25224 before any state is passivated.
        if (retainState) {
          // inform vos to notify view CCs to disconnect from RS
          TransactionListener[] listeners = (TransactionListener[]) mTransListeners.toArray(new TransactionListener[mTransListeners.size()]);
          for (int i = 0; i < listeners.length; i++) {
            if (!listeners[i].isTransientTransactionListener()) {
              if (listeners[i] instanceof ViewObjectImpl) {
                ViewObjectImpl vo = (ViewObjectImpl)listeners[i];
                Enumeration qcs = vo.getAllCachedQueryCollections();
                while (qcs.hasMoreElements()) {
                  QueryCollection qc = (QueryCollection) qcs.nextElement();
                  if (qc.hasResultSet()) {
                    String disconnectLevelStr = JboEnvUtil.getProperty(PropertyMetadata.ENV_DISCONNECT_LEVEL.getName(), PropertyMetadata.ENV_DISCONNECT_LEVEL.getDefault());
                    int disconnectLevel = new Integer(disconnectLevelStr).intValue(); // can be +ve only
                    if ((disconnectLevel & 1) > 0) {
                      qc.disconnect();
                    } else {
                    throw new JboException(CSMessageBundle.class, "25224", null);
                    }
                  }
                }
              }
            }
          }
          // Passivation runs while the connection is still open. The persistence manager is then
          // closed with flag 1, and only after that is the transaction closed.
          getTxnApplicationModuleImpl().passivateConnectionState(null);
          closePCollManager(1);
          closeTransaction();
        } else {
          ApplicationModuleImpl am = getTxnApplicationModuleImpl();
          // reset state: the state is read before closeTransaction closes it.
          int txnState = getTransactionState();
          try {
            closeTransaction();
          } finally {
            getTxnApplicationModuleImpl().txnRemoved(this);
          }
          // 0x10 is always passed to resetState. Bit 1 is added only when a transaction was open.
          // For example, from STATE_INTRANSACTION the flags are 0x11 (17); from STATE_CLOSED they
          // are 0x10 (16).
          int resetFlags = 0x10 | ((txnState == DBTransactionImpl.STATE_ACTIVE || txnState == DBTransactionImpl.STATE_INTRANSACTION) ?
                                                 1 : 0);
          am.resetState(resetFlags);
        }
      }
    }
  }

  /**
   * Re-establishes a logical JDBC connection for a previously disconnected application module.
   * This method should be used to explicitly reconnect to a database in the application code
   * after an application module has been disconnected with state retention
   *
   */
  public void reconnect() {
    synchronized (getSyncLock()) {
      synchronized (this) {
        // Reconnecting does nothing when the connection is still flagged as connected. A stale
        // connection object left after a failed liveness check is first closed through
        // disconnect(true), which passivates the state before the new connection is made.
        if (!mIsConnected) {
          if (mjdbcConnection != null) {
            disconnect(true);
          }

          // Reconnecting needs credentials that have already worked once. mCredentialsOK is set
          // only after a successful login in initTransaction.
          if (!mConnectionCredentials.mCredentialsOK) {
            throw new NotConnectedException();
          }

          ApplicationModuleImpl am = getTxnApplicationModuleImpl();
          if (!am.isLoaded()) {
            am.resetState(18);
          }

          // Steps after the new handler is created: begin the transaction, open the connection,
          // register with JTA if needed, then notify the application module and activate its saved
          // connection state. activateConnectionState needs the open connection, so it must stay
          // after initTransaction.
          TransactionHandler handler =
            mConnectionCredentials.mIsJTABased ? createJTATransactionHandler(am) : createTransactionHandler(am);
          setTransactionHandler(handler);
          beginTransaction();
          initTransaction();
          registerSynchronization();
          am.callAfterConnect();
          am.activateConnectionState();
          // the disconnect's rollback cleared the flag; the changes kept over it are still pending
          mIsDirty = mNumTransientTransListeners > 0;

          if (ADFContext.getCurrent().hasSecurityContext() && !isDataSourceConnection()) {
            if (Diagnostic.isOn())
              Diagnostic.println("**** DBTransaction reconnnect");
            ADFContext.getCurrent().getSecurityContext().attachToLightWeightSession(mjdbcConnection);
          }
        }
      }
    }
  }

  /**
   * Re-establishes a logical JDBC connection for a previously disconnected or connected application module.
   *
   * @param force a flag used to indicate if we want to keep the current connection or
   *        force a new one.
   */
  public void reconnect(boolean force){
    synchronized (getSyncLock()) {
      synchronized (this) {
        // A forced reconnect replaces this object: the current one is closed and a new transaction
        // is built from the same URL credentials and given the existing handler. A DataSource
        // stored in the credentials is not passed to the factory.
        if(force || !mIsConnected) {
          ApplicationModuleImpl am = getTxnApplicationModuleImpl();
          am.resetState(18);
          closeTransaction();
          // create a brand new Transaction and connect it to this application module using same transactionHandler
          DBTransactionImpl txn = DatabaseTransactionFactory.getFactory().create(mConnectionCredentials.mjdbcURL,
                                                                                 mConnectionCredentials.mjdbcUser,
                                                                                 mConnectionCredentials.mjdbcPassword,
                                                                                 mConnectionCredentials.mjdbcInfo);
          initTxn(am, txn, getTransactionHandler());
        }
      }
    }
  }

  /**
   * disconnect with no state retention.
   */
  public void disconnect() {
    disconnect(false);
  }

  /**
   * Interface required for managing transactions.
   */
  public TransactionHandler getTransactionHandler() {
    return mTxnHandler;
  }

  public void setTransactionHandler(TransactionHandler txnHandler) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        if (txnHandler == null) {
          throw new IllegalArgumentException();
        }

        // Setting the same handler again does nothing, so it is not registered with JTA twice.
        if (txnHandler == mTxnHandler) {
          return;
        }

        mTxnHandler = txnHandler;
        registerSynchronization();
      }
    }
  }

  Object getCurrentSessionContext() {
    return SessionImpl.getCurrentSessionContext();
  }

  final boolean isShared() {
    return mIsShared;
  }

  class SessionTransInfo {
    Object mSessionContext;
    ApplicationModuleImpl mAppModule;
    ArrayList mPendingEvents;


    SessionTransInfo(Object sessContext, ApplicationModuleImpl am) {
      mSessionContext = sessContext;
      mAppModule = am;
      mPendingEvents = null;
    }

    final ApplicationModuleImpl getTxnApplicationModuleImpl() {
      return mAppModule;
    }

    final ArrayList getPendingEvents() {
      return mPendingEvents;
    }


    final void addPendingEvent(EventObject event) {
      if (mPendingEvents == null)
        mPendingEvents = new ArrayList(4);
      mPendingEvents.add(event);
      mAppModule.mNumPendingEvents++;
    }

    final void processPendingEvents() {
      if (mPendingEvents != null) {
        // Events are handled in arrival order and each is removed only after it has been
        // processed. The module's pending counter follows the queue. An exception leaves the
        // remaining events queued.
        while (mPendingEvents.size() > 0) {
          EventObject evt = (EventObject) mPendingEvents.get(0);
          if (evt instanceof EntityEvent) {
            EntityEvent eEvent = (EntityEvent) evt;
            EntityImpl eRow  = eEvent.getEntity();
            EntityCache eCache = eRow.getEntityCache();
            eCache.sendEventForSharedTrans(mSessionContext, eEvent);
          } else if (evt instanceof TransactionStateEvent) {
            sendEventForSharedTrans((HashMap) mTxnStateListeners, mSessionContext, evt);
          }  else if(evt instanceof EntityClearCacheEvent){
            mAppModule.doClearVOCaches(((EntityClearCacheEvent)evt).getEntityName(), true, false);
          }

          mPendingEvents.remove(0);
          mAppModule.mNumPendingEvents--;
        }
        mPendingEvents = null;
      }
    }
  }

  /**
   * In a shared transaction, events for another session are queued and handled later on that
   * session's thread, when processPendingEvents runs.
   */
  final void addPendingEvent(Object sessContext, EventObject event) {
    if (mIsShared) {
      synchronized(this) {
        HashMap sessTransInfoMap = (HashMap)mCallback;
        SessionTransInfo sessTransInfo = (SessionTransInfo)sessTransInfoMap.get(sessContext);
        sessTransInfo.addPendingEvent(event);
      }
    } else {
      Diagnostic.ASSERT(false, "addPendingEvents called on a non-shared transaction");
    }
  }

  final synchronized void processPendingEvents() {
    if (mIsShared) {
      synchronized(this) {
        // This flag stops processing from starting again inside itself, since handling an event
        // can lead back into processPendingEvents.
        if (!mIsProcPendingEvents) {
          mIsProcPendingEvents = true;
          try {
            HashMap sessTransInfoMap = (HashMap)mCallback;
            Object sessContext = getCurrentSessionContext();
            SessionTransInfo sessTransInfo = (SessionTransInfo)sessTransInfoMap.get(sessContext);
            sessTransInfo.processPendingEvents();
          } finally {
            mIsProcPendingEvents = false;
          }
        }
      }
    } else {
      Diagnostic.ASSERT(false, "processPendingEvents called on a non-shared transaction");
    }
  }

  void setTxnApplicationModuleImpl(ApplicationModuleImpl am) {
    // When not shared, the single owner is dropped. When shared, only the calling session's entry
    // is removed.
    if (am == null) { // set to null for db disconnection
      if (!isShared()) {
        mCallback = null;
      } else {
        synchronized(this) {
          HashMap sessTransInfoMap = (HashMap)mCallback;
          if (sessTransInfoMap != null) {
            sessTransInfoMap.remove(getCurrentSessionContext());
          }
        }
      }
    } else { // set to an applicationmoduleimpl
      // The owner is either the application module itself or, when shared, a map from session
      // context to SessionTransInfo. Every cast of mCallback depends on mIsShared being set here
      // first.
      mIsShared = am.isTransactionShared();
      if (!mIsShared) {
        if (am != mCallback) {
          mCallback = am;
          // process properties assumes context user.
          processProperties();
          if (mPCollMgr != null)
            mPCollMgr.setName(am.getName());
        }
      } else {
        synchronized(this) {
          boolean isFirstAM = false;
          if (mCallback == null) {
            mCallback = new HashMap(4);
            isFirstAM = true;
          }
          HashMap sessTransInfoMap = (HashMap)mCallback;
          Object sessContext = getCurrentSessionContext();
          if (sessTransInfoMap.get(sessContext) == null) {
            SessionTransInfo sessTransInfo = new SessionTransInfo(sessContext, am);
            sessTransInfoMap.put(sessContext, sessTransInfo);
          }

          if (isFirstAM) {
            // process properties assumes context user.
            processProperties();
          }
        }
      }
    }
  }

  protected ApplicationModuleImpl getTxnApplicationModuleImpl() {
    if (!isShared()) {
      return (ApplicationModuleImpl)mCallback;
    } else {
      synchronized(this) {
        if (mCallback != null) {
          HashMap sessTransInfoMap = (HashMap)mCallback;
          // A shared transaction expects the calling session to have registered. If not, the
          // lookup returns null and this throws NullPointerException.
          SessionTransInfo sessTransInfo = (SessionTransInfo)sessTransInfoMap.get(getCurrentSessionContext());
          return sessTransInfo.getTxnApplicationModuleImpl();
        }
      }
    }
    return null;
  }

  public ApplicationModule getRootApplicationModule() {
    return getTxnApplicationModuleImpl();
  }

  /**
   * Create a transient instance of a particular entity object and attributelist.
   */
  public EntityImpl createEntityInstance(EntityDefImpl entityDef, AttributeList al) {
    return entityDef.createInstance(this, al);
  }

  /**
   * Create a transient instance of a particular entity object and attributelist.
   */
  public EntityImpl createEntityInstance(String entityDefName, AttributeList al) {
    return EntityDefImpl.findDefObject(entityDefName).createInstance(this, al);
  }

  public EntityImpl findByPrimaryKey(EntityDefImpl entityDef, Key key) {
    return entityDef.findByPrimaryKey(this, key);
  }
  public EntityImpl findByPrimaryKey(String entityDefName, Key key) {
    return EntityDefImpl.findDefObject(entityDefName).findByPrimaryKey(this, key);
  }

  // ViewManager implementation
  //
  public ApplicationModule createApplicationModule(String amName, String defName) {
    if (amName == null || amName.trim().length() == 0)
      throw new InvalidObjNameException(101, amName);
    // Names given through the transaction get a "TXN_" prefix, so they are kept apart from modules
    // created directly on the application module.
    return getTxnApplicationModuleImpl().createApplicationModule("TXN_" + amName, defName);
  }

  public ApplicationModule findApplicationModule(String amName) {
    if (amName == null || amName.trim().length() == 0)
      throw new InvalidObjNameException(101, amName);
    return getTxnApplicationModuleImpl().findApplicationModule("TXN_" + amName);
  }

  public ViewObject createViewObject(String voDefName) {
    return getTxnApplicationModuleImpl().createViewObject(null, voDefName);
  }

  public ViewObject createViewObjectFromQueryClauses(String eoName, String selectClause, String fromClause,
                                                     String whereClause, String orderByClause) {
    return getTxnApplicationModuleImpl().createViewObjectFromQueryClauses("", eoName, selectClause, fromClause,
                                                              whereClause, orderByClause);
  }

  public ViewObject createViewObjectFromQueryStmt(String sqlStatement) {
    return getTxnApplicationModuleImpl().createViewObjectFromQueryStmt("", sqlStatement);
  }

  public ViewObject createViewObjectFromQueryStmt(String sqlStatement, String voImplClassName) {
    return getTxnApplicationModuleImpl().createViewObjectFromQueryStmt("", sqlStatement, voImplClassName);
  }

  public ViewObject findViewObject(String voName) {
    return getTxnApplicationModuleImpl().findViewObject(voName);
  }

  public ApplicationModule createApplicationModule(String defName) {
    ApplicationModule appMod;
    int evid = 0;
    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.BC4J_CREATE_AM, "Create Application Module '" + defName + "'");

    appMod = getTxnApplicationModuleImpl().createApplicationModule(null, defName);

    if (InstrumentedEvent.isActive)
      InstrumentedEvent.endEvent(evid);

    return appMod;
  }

  /**
   * create a viewLink instance bases on the ViewLinkDef.
   * @param viewLinkDefName
   * @param master
   * @param detail
   */
  public ViewLink createViewLink(String viewLinkDefName, ViewObject master, ViewObject detail) {
    return getTxnApplicationModuleImpl().createViewLink(null, viewLinkDefName, master, detail);
  }

  public ViewLink createViewLinkFromEntityAssocName(String entityAssocName, ViewObject master, ViewObject detail) {
    return getTxnApplicationModuleImpl().createViewLinkFromEntityAssocName(null, entityAssocName, master, detail);
  }

  /**
   * Create a viewlink between two view objects using the given source and destination attributes.
   * @param master
   * @param detail
   * @param assocClause an optional sql association clause
   */
  public ViewLink createViewLinkBetweenViewObjects(String accessorName,
                                                   ViewObject master, AttributeDef[] srcAttrs, 
                                                   ViewObject detail, AttributeDef[] destAttrs,
                                                   String assocClause) {
    return getTxnApplicationModuleImpl().createViewLinkBetweenViewObjects(null, accessorName,
                                                                          master, srcAttrs, detail, destAttrs, assocClause);
  }

  /**
   * Adds a warning to be returned to the calling application.
   *
   * @param warn the warning to be added
   */
  public void addWarning(JboWarning warn) {
    getTxnApplicationModuleImpl().addWarning(warn);
  }

  /**
   * Returns the session of the application module that owns this transaction.
   */
  public Session getSession() {
    return getTxnApplicationModuleImpl().getSession();
  }

  //
  // GET JDBC CONNECTION
  //
  protected java.sql.Connection getJdbcConnection() {
    return mjdbcConnection;
  }

  /**
   * Creates an SQL REF object.
   *
   * @param structname The name of the structure that is stored in the REF object.
   * @param data The primary key values of the object this REF refers to

   */
  public Object createRef(String structname, byte data[]) {
    try {
      // Building the REF needs the open connection to describe the structure type. Any failure is
      // reported as a DataCreationException for REF.
      return new REF( new StructDescriptor(structname, mjdbcConnection), mjdbcConnection, data );
    } catch (Exception ex) {
      throw new DataCreationException(REF.class.getName(), ex);
    }
  }

  /**
   * Registers this txn as synchronization.
   *
   * @see TransactionHandler
   */
  private void registerSynchronization() {

    if (mTxnHandler instanceof JTATransactionHandler)
    {
      ((JTATransactionHandler)mTxnHandler).registerSynchronization(this);
    }
  }
  /**
   * Getter method for the Save point Id
   */
  private String getSavepointId() {
    // A fixed name is enough because setSavepoint never creates a second savepoint while
    // mTmpSavepointExists is true.
    return "BO_SP";
  }

  /**
   * Adds target to the listener collection; when the transaction is shared
   * the listeners are kept per session context.
   */
  private Object addListenerInternal(Object listeners, Object target) {
    if (listeners == null) {
      // The listener holder is a list when not shared, and a map of per-session lists when shared.
      // It becomes null again once empty, so the fire methods return early without creating an
      // event.
      listeners = !isShared() ? (Object)new ArrayList(4) : (Object)new HashMap(4);
    }
    ArrayList listenerList;
    if (!isShared()) {
      listenerList = (ArrayList)listeners;
    } else {
      Object currSessContext = getCurrentSessionContext();
      listenerList = (ArrayList)((HashMap)listeners).get(currSessContext);
      if (listenerList == null) {
        listenerList = new ArrayList(4);
        ((HashMap)listeners).put(currSessContext, listenerList);
      }
    }
    if (!listenerList.contains(target)) {
      listenerList.add(target);
    }
    return listeners;
  }

  private Object removeListenerInternal(Object listeners, Object target) {
    if (listeners == null) {
      return null;
    }
    ArrayList listenerList;
    Object currSessContext = null;
    if (!isShared()) {
      listenerList = (ArrayList)listeners;
    } else {
      currSessContext = getCurrentSessionContext();
      listenerList = (ArrayList)((HashMap)listeners).get(currSessContext);
    }
    if (listenerList != null) {
      if (listenerList.contains(target)) {
        listenerList.remove(target);
        if (listenerList.size() == 0) {
          if (!isShared()) {
            listeners =  null;
          } else {
            ((HashMap)listeners).remove(currSessContext);
            if (((HashMap)listeners).isEmpty())
              listeners = null;
          }
        }
      }
    }
    return listeners;
  }

  public void addTransactionStateListener(TransactionStateListener target) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        mTxnStateListeners = addListenerInternal(mTxnStateListeners, target);
      }
    }
  }

  public void removeTransactionStateListener(TransactionStateListener target) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        mTxnStateListeners = removeListenerInternal(mTxnStateListeners, target);
      }
    }
  }

  /**
   * Adds a ViewClearCache listener.
   *
   * @param target the Object that is to listen for ViewClearCache events.
   *
   */
  public void addViewClearCacheListener(ViewClearCacheListener target) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        mViewClearCacheListeners = addListenerInternal(mViewClearCacheListeners, target);
      }
    }
  }

  /**
   * Removes a ViewClearCache listener.
   *
   * @param target the object that is listening for viewClearcache events.
   *
   */
  public void removeViewClearCacheListener(ViewClearCacheListener target) {
    synchronized (getSyncLock()) {
      synchronized (this) {
        mViewClearCacheListeners = removeListenerInternal(mViewClearCacheListeners, target);
      }
    }
  }

  void sendEvent(ArrayList listenerList, EventObject evt) {
    if (evt instanceof TransactionStateEvent) {
      TransactionStateEvent txnEvt = (TransactionStateEvent) evt;
      // event type 1 is commit, otherwise rollback
      if (txnEvt.getEventType() == 1) {
        for (int i = 0; i < listenerList.size(); i++) {
          ((TransactionStateListener)listenerList.get(i)).doneCommit(txnEvt);
        }
      } else {
        for (int i = 0; i < listenerList.size(); i++) {
          ((TransactionStateListener)listenerList.get(i)).doneRollback(txnEvt);
        }
      }
      return;
    } else if (evt instanceof ViewClearCacheEvent) {
      ViewClearCacheEvent vwClrEvt = (ViewClearCacheEvent) evt;
      for (int i = 0; i < listenerList.size(); i++) {
        ((ViewClearCacheListener)listenerList.get(i)).cacheCleared(vwClrEvt);
      }
      return;
    }
  }

  void sendEventForSharedTrans(HashMap listeners, Object sessContext, EventObject evt) {
    sendEvent((ArrayList) listeners.get(sessContext), evt);
  }

  void sendOrQueueEventForSharedTrans(HashMap listeners, EventObject evt) {
    Iterator iter = listeners.keySet().iterator();
    Object currSessContext = getCurrentSessionContext();
    while (iter.hasNext()) {
      Object sessContext =  iter.next();
      // Session contexts are compared by identity. Only the current session is notified at once;
      // every other session gets the event queued.
      if (sessContext == currSessContext) {
        sendEventForSharedTrans(listeners, sessContext, evt);
      } else {
        addPendingEvent(sessContext, evt);
      }
    }
  }


  void fireTransactionStateEvent(int evtType, boolean clearCache) {
    synchronized(this) {
      // if clearCache, ensure clearing all vos,
      // whether transaction state listener  is registered or not.
      if (clearCache) {
        if (isShared())
          sendOrQueueEventForSharedTrans((HashMap)mViewClearCacheListeners, new EntityClearCacheEvent(this, null));
        fireViewClearCacheEvent(null);
      }
      if (mTxnStateListeners == null) {
        return;
      }
      TransactionStateEvent evt = new TransactionStateEvent(this, evtType, clearCache);
      if (!isShared()) {
        sendEvent((ArrayList) mTxnStateListeners, evt);
      } else {
        sendOrQueueEventForSharedTrans((HashMap)mTxnStateListeners, evt);
      }
    }
  }

  void fireViewClearCacheEvent(ViewObject[] vos) {
    synchronized (this) {
      if (mViewClearCacheListeners == null) {
        return;
      }
      ViewClearCacheEvent evt = new ViewClearCacheEvent(this, vos);
      if (!isShared()) {
        sendEvent((ArrayList) mViewClearCacheListeners, evt);
      } else {
        sendEventForSharedTrans((HashMap)mViewClearCacheListeners, getCurrentSessionContext(), evt);
      }
    }
  }

  private void closeLockStatements(){
    Iterator e = mRowCache.values().iterator();
    while (e.hasNext()) {
      ((EntityCache)e.next()).closeLockStatement();
    }
  }

  public Timestamp getCurrentDbTime() {

    long sysTime = System.currentTimeMillis();
    Timestamp dbTime;

    if (!mInitDbTime){
      // get the db system time and initialize delta
      dbTime = mSQLBuilder.getCurrentDbTime(mjdbcConnection);
      if (dbTime != null) {
        // The offset between database and JVM clocks is measured once, on the first call, and
        // reused afterwards. For example, a database at 10:00:05 and a JVM at 10:00:00 give an
        // offset of 5000 ms, so every later call returns JVM time plus 5 s. If the database gives
        // no time, the offset stays 0.
        mDbTimeDelta = ((Date)dbTime).getTime() - sysTime;
      } else {
        // stick with delta = 0, w/o tzone info
      }

      if (Diagnostic.isOn()) {
        if (dbTime != null) {
          Diagnostic.println("Db Time is: " +  dbTime.toString() + ", " + ((Date)dbTime).getTime());
        }
        Diagnostic.println("JVM Time is: " +  new Timestamp(sysTime) + ", " + sysTime);
        Diagnostic.println("DbTime delta: " +  mDbTimeDelta);
      }

      mInitDbTime = true;

    }

    return new Timestamp(sysTime + mDbTimeDelta);
  }

  public void setTrackNewAndModifiedRowsOnly(boolean flag) {
    mTrackNewAndModified = flag;
  }

  public boolean isTrackNewAndModifiedRowsOnly() {
    return mTrackNewAndModified;
  }

  /**
   * This method is used to update the behavior of post handling. POST_ALL_NO_RESET_ON_EXCEPTION mode: post all
   * entities and do not attempt to reset the models's state on exceptions,
   * POST_ALL_RESET_ON_EXCEPTION: post all the entities and attempt to reset the state on exception.
   * POST_ABORT_ON_FIRST_EXCEPTION: abort the post on the first exception and reset the state.
   *
   * @see DBTransactionImpl#POST_ALL_NO_RESET_ON_EXCEPTION, POST_ALL_RESET_ON_EXCEPTION, POST_ABORT_ON_FIRST_EXCEPTION
   * @param flag flag for post changes mode
   */
  public final void setPostChangesFlag(int flag) {
    mPostAll = flag;
  }

  /**
   *
   * @see {@link #setPostChangesFlag(int)}
   */
  public final int getPostChangesFlag() {
    return mPostAll;
  }

  protected void checkConnected() throws NotConnectedException {
    if (mjdbcConnection == null)
      throw new NotConnectedException();
  }

  static TransactionHandler createTransactionHandler(ApplicationModuleImpl am) {
    SessionImpl s = (SessionImpl) am.getSession();
    TransactionHandlerFactory fac = s.getTransactionHandlerFactory();
    return fac.createTransactionHandler();
  }

  static JTATransactionHandler createJTATransactionHandler(ApplicationModuleImpl am) {
    SessionImpl s = (SessionImpl) am.getSession();
    TransactionHandlerFactory fac = s.getTransactionHandlerFactory();
    return fac.createJTATransactionHandler();
  }

  /**
   * Steps: load the module state if needed, attach the owner, set the handler, begin, connect,
   * then notify the module. Attaching comes first because creating the handler and connecting both
   * read the owner's session.
   */
  static void initTxn(ApplicationModuleImpl am, DBTransactionImpl dbTrans, TransactionHandler hdlr) {
    if (!am.isLoaded()) {
      am.resetState(18);
    }
    dbTrans.setTxnApplicationModuleImpl(am);
    if (hdlr != null) {
      dbTrans.setTransactionHandler(hdlr);
    }
    dbTrans.beginTransaction();
    dbTrans.initTransaction();
    am.txnCreated(dbTrans);
  }

  void beginTransaction() {
    // first time connection when we initialize pcoll.
    if (getTransactionState() == DBTransactionImpl.STATE_CLOSED) {
      initPCollManager();
    }
    transitionToState(DBTransactionImpl.STATE_INTRANSACTION);
  }

  /**
   * With pingDatabase false, only the cached flag is returned; no round trip to the database is
   * made.
   */
  public boolean isConnected(boolean pingDatabase) {
    if (pingDatabase) {
      return isConnected();
    } else {
      return mIsConnected;
    }
  }

  void setJdbcConnection(Connection conn) {
    mjdbcConnection = conn;
    mIsConnected = (conn != null);
  }

  void transitionToState(int nextState) {
    // A state change to the current state does nothing. So does ending a transaction that is
    // already closed, which lets rollback during closeTransaction run without reopening anything.
    // Moving to STATE_INTRANSACTION or STATE_ACTIVE creates a transaction handler if none exists
    // yet: a JTA handler when the credentials are JTA-based, otherwise a local one. Only
    // STATE_INTRANSACTION calls begin().
    if (mTransactionState == nextState ||
        mTransactionState == STATE_CLOSED && nextState == STATE_ENDTRANSACTION) {
      return;
    }

    if (nextState == STATE_INTRANSACTION || nextState == STATE_ACTIVE) {
      if (getTransactionHandler() == null) {
        ApplicationModuleImpl am = getTxnApplicationModuleImpl();
        TransactionHandler handler;
        if (mConnectionCredentials.mIsJTABased) { // setup data source and local jta transaction
          handler = createJTATransactionHandler(am);
        } else {
          handler = createTransactionHandler(am);
        }
        setTransactionHandler(handler);
      }
      if (nextState == STATE_INTRANSACTION)
        getTransactionHandler().begin();
    }
    setTransactionState(nextState);
  }

  void setTransactionState(int newState) {
    mTransactionState = newState;
  }

  protected int getTransactionState() {
    return mTransactionState;
  }

  void beginActivation() {
    if (mTxnHandler != null)
      mTxnHandler.beginActivation();
  }

  void endActivation() {
    if (mTxnHandler != null)
      mTxnHandler.endActivation();
  }

  void beginPassivation() {
    if (mTxnHandler != null)
      mTxnHandler.beginPassivation();
  }

  void endPassivation() {
    if (mTxnHandler != null)
      mTxnHandler.endPassivation();
  }

  /**
   * gets the current operation time out value, in milliseconds
   *
   * @return timeout in milliseconds.
   *
   * @see #setDMLOperationTimeOut
   */
  public int getDMLOperationTimeOut() {
    return mDMLOperationTimeOut;
  }

  /**
   * Set the operation timeout of long running DML operations, in
   * milliseconds.
   *
   * @param timeOutMills the time out in milliseconds.
   *
   */
  public void setDMLOperationTimeOut(int timeOutMills) {
    mDMLOperationTimeOut = timeOutMills;
  }

  /**
   *
   * Adds a long running DML operation to the pool of known long running statements
   * for management.
   * @param handle statement handle of the long running statement operation
   */
  public void addLongRunningDMLOperationHandle(LongRunningStatementHandle handle) {
    synchronized (mLongRunningDMLOperationHandles){
      mLongRunningDMLOperationHandles.add(handle);
    }
  }

  /**
   * Remove the long running DML operation from the pool of known long running
   * statements
   * @param handle to be removed
   */
  public void removeLongRunningDMLOperationHandle(LongRunningStatementHandle handle) {
    synchronized (mLongRunningDMLOperationHandles){
      Iterator i = mLongRunningDMLOperationHandles.iterator();
      while(i.hasNext()){
        LongRunningStatementHandle handleRef = (LongRunningStatementHandle)i.next();
        // Handles are matched by identity, not equals.
        if(handleRef == handle){
          i.remove();
        }
      }
    }
  }

  /**
   * Cancels all the long running DML operations registered for this transaction.
   */
  public boolean cancelDMLOperations() {
    boolean isCancelled = true;
    synchronized(mLongRunningDMLOperationHandles){
      for (Iterator i = mLongRunningDMLOperationHandles.iterator(); i.hasNext();){
        LongRunningStatementHandle handle = (LongRunningStatementHandle)i.next();
        // Once one cancel fails, the result stays false. Because of the &&, the remaining handles
        // are not asked to cancel, but every handle is still removed from the list.
        isCancelled = (isCancelled && handle.cancel());
        i.remove();
      }
    }
    return isCancelled;
  }

  boolean isDataSourceConnection() {
    return mConnectionCredentials.mDataSource != null;
  }

}

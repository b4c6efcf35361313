package oracle.jbo.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.ConnectionMetadata;
import oracle.jbo.JboException;
import oracle.jbo.JboWarning;
import oracle.jbo.Key;
import oracle.jbo.NotConnectedException;
import oracle.jbo.Session;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.StringManager;

//------------------------------------------------------------------------------------------------
/**
 * Implementation of the Database Transaction without any background connection.
 */
public class NullDBTransactionImpl implements DBTransaction {
  private ApplicationModuleImpl mCallback;
  protected ConnectionCredentials mConnectionCredentials;

  //------------------------------------------------------------------------------------------------
  private void initCredentials() {
    // Credentials start out empty here. Whether mCredentialsOK is set by default decides whether
    // the reconnect methods proceed or throw.
    mConnectionCredentials = new ConnectionCredentials();
  }

  //------------------------------------------------------------------------------------------------
  void setTxnApplicationModuleImpl(ApplicationModuleImpl am) {
    // The module set here is handed to every connect and reconnect path. It must be set before any
    // of them runs.
    mCallback = am;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Close the transaction and disconnects from the database.
   */
  @Override
  public void closeTransaction() {
    // Nearly every operation throws NotConnectedException. Only the connect, reconnect and
    // state-query methods do real work on this placeholder.
    throw new NotConnectedException();
  }

  /**
   * Commit all changes to the database for this transaction.
   */
  @Override
  public void commit() {
    throw new NotConnectedException();
  }

  /**
   * Commit all changes to the database for this transaction and save the Changeset corresponding
   * to this transaction.
   *
   * @return        changeset id for this changeset
   */
  @Override
  public int commitAndSaveChangeSet() {
    throw new NotConnectedException();
  }

  /**
   * Apply the specified changeset for this new transaction.
   *
   * @param changeSetId changeset id to be applied
   */
  @Override
  public void applyChangeSet(int changeSetId) {
    throw new NotConnectedException();
  }

  /**
   * Remove the specified changeset for this new transaction.
   *
   * @param changeSetId changeset id to be removed
   */
  @Override
  public void removeChangeSet(int changeSetId) {
    throw new NotConnectedException();
  }

  /**
   * Rollback all changes made to all the Data Models associated with this transaction
   */
  @Override
  public void rollback() {
    throw new NotConnectedException();
  }

  /**
   * Post the changes to database, without performing a commit.
   */
  @Override
  public void postChanges() {
    throw new NotConnectedException();
  }

  /**
   * @return boolean whether data model is dirty
   */
  @Override
  public boolean isDirty() {
    throw new NotConnectedException();
  }

  /**
   * Set value when changes are as many as this value, The to be posted changes will be posted to database,
   * without performing a commit.
   *
   * @param postChanges value when all changes will be posted to the datebase.
   */
  @Override
  public void setPostThreshold(int postChanges) {
    throw new NotConnectedException();
  }

  /**
   * Get value when changes are as many as this value, The to be posted changes will be posted to database,
   * without performing a commit.
   *
   * @return Integer signifying value when to do implicit post to database
   */
  @Override
  public int getPostThreshold() {
    throw new NotConnectedException();
  }

  /**
   * Set maximum number of to be validated items for a validate, once this cap is reached
   * relevant forms of post or validate will occur
   *
   * @param nValidation
   */
  @Override
  public void setValidationThreshold(int nValidation) {
    throw new NotConnectedException();
  }

  /**
   * Get maximum number of to be validated items for a validate, once this cap is reached
   * relevant forms of post or validate will occur
   *
   * @return int number of items that will trigger a validate
   */
  @Override
  public int getValidationThreshold() {
    throw new NotConnectedException();
  }

  /**
   * Adds an instance of TransactionListener, for this Transaction.
   *
   * @param listener Listener to add
   */
  @Override
  public void addTransactionListener(TransactionListener listener) {
    throw new NotConnectedException();
  }

  /**
   * Adds an instance of TransactionListener, for this Transaction but not check if
   * the listener has been added already.
   *
   * @param listener Listener to add
   */
  @Override
  public void addTransactionListenerNoCheck(TransactionListener listener) {
    throw new NotConnectedException();
  }

  /**
   * Removes listener, if present, for this Transaction.
   *
   * @param listener Listener to be removed
   */
  @Override
  public void removeTransactionListener(TransactionListener listener) {
    throw new NotConnectedException();
  }

  /**
   * Adds an instance of TransactionPostListener, for this Transaction.
   *
   * @param listener post Listener to add
   */
  @Override
  public void addTransactionPostListener(TransactionPostListener listener) {
    throw new NotConnectedException();
  }

  /**
   * Adds an instance of TransactionPostListener, for this Transaction but not check if
   * the listener has been added already.
   *
   * @param listener post Listener to add
   */
  @Override
  public void addTransactionPostListenerNoCheck(TransactionPostListener listener) {
    throw new NotConnectedException();
  }

  /**
   * Removes listener, if present, for this Transaction.
   *
   * @param listener post Listener to remove
   */
  @Override
  public void removeTransactionPostListener(TransactionPostListener listener) {
    throw new NotConnectedException();
  }

  //------------------------------------------------------------------------------------------------
  /**
   * THIS SHOULD NOT BE USED UNLESS YOU ARE MODIFYING THE FRAMEWORK OR ARE SURE YOU KNOW WHAT YOU ARE DOING!
   *
   * Creates and handles a new java.sql.Statement object for use by the Framework and returns it to the calling application.
   * Normally, this method should be used by the framework implementation only.
   *
   *@param fetchSize prefetch value to use
   */
  @Override
  public Statement createStatement(int fetchSize) {
    throw new NotConnectedException();
  }

  /**
   * THIS SHOULD NOT BE USED UNLESS YOU ARE MODIFYING THE FRAMEWORK OR ARE SURE YOU KNOW WHAT YOU ARE DOING!
   *
   * Creates and handles a new java.sql.CallableStatement object for use by the Framework and returns it to
   * the calling application.
   * Normally, this method should be used by the framework implementation only.
   *
   *@param stmt String query of the statement to create
   *@param fetchSize prefetch value to use
   */
  @Override
  public CallableStatement createCallableStatement(String stmt, int fetchSize) {
    throw new NotConnectedException();
  }

  /**
   * THIS SHOULD NOT BE USED UNLESS YOU ARE MODIFYING THE FRAMEWORK OR ARE SURE YOU KNOW WHAT YOU ARE DOING!
   *
   * Creates and handles a new java.sql.PreparedStatement object for use by the Framework and returns
   * it to the calling application.
   * Normally, this method should be used by the framework implementation only.
   *
   *@param stmt String query of the statement to create
   *@param fetchSize prefetch value to use
   */
  @Override
  public PreparedStatement createPreparedStatement(String stmt, int fetchSize) {
    throw new NotConnectedException();
  }

  //------------------------------------------------------------------------------------------------
  /** Execute the specified DML command and commit the changes.
   * @param command command to be executed
   */
  @Override
  public int executeCommand(String command) {
    throw new NotConnectedException();
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Dumps the results of a given SQL select statement on to the brush object.
   *
   * @param stmtStr select statement
   * @param brushClassName Fully qualified name of the brush class to dump the information onto.
   * @param bindParams Bind parameters passed in as an array of Strings
   * @return brush content returned by the Brush Objects getBuffer() method.
   */
  @Override
  public String dumpQueryResult(String stmtStr, String brushClassName, String[] bindParams) {
    throw new NotConnectedException();
  }

  /**
   * Validate all the transaction's changes made to the Entity Objects and to the View Objects rows,
   * by Enitity Object validators and View Object Row validators.
   */
  @Override
  public void validate() {
    throw new NotConnectedException();
  }

  /**
   * Adds a ValidationListener instance for the Database Transaction
   *
   */
  @Override
  public void addToValidationListeners(ValidationListener listener) {
    throw new NotConnectedException();
  }

  /**
   * Connect to the database using the specified database connection object.
   *
   * @param conn The database connection object
   */
  @Override
  public void connect(Connection conn) {
    // Every connect overload follows the same three steps: create a handler for the owning module,
    // build a real transaction from the factory, then bind them with initTxn. This placeholder is
    // replaced rather than becoming connected itself.
    TransactionHandler rtnHandler = createTransactionHandler(mCallback);

    DBTransactionImpl dbTrans = DatabaseTransactionFactory.getFactory().create(conn);
    initTxn(mCallback, dbTrans, rtnHandler);
  }

  /**
   * Connect to the database using the specified JDBC URL.
   *
   * @param pURL The JDBC URL
   */
  @Override
  public void connect(String pURL) {
    // Same sequence as connect(Connection). Only the factory input differs.
    TransactionHandler rtnHandler = createTransactionHandler(mCallback);
    DBTransactionImpl dbTrans = DatabaseTransactionFactory.getFactory().create(pURL);
    initTxn(mCallback, dbTrans, rtnHandler);
  }

  /**
   * Connect to the database using the specified JDBC URL
   * and a set of additional connection properties
   *
   *@param pURL the JDBC URL
   *@param info a set of additional connection properties
   */
  @Override
  public void connect(String pURL, Properties info) {
    // Same sequence. The properties are passed through to the factory unchanged.
    TransactionHandler rtnHandler = createTransactionHandler(mCallback);
    DBTransactionImpl dbTrans = DatabaseTransactionFactory.getFactory()
                                                          .create(pURL, info);
    initTxn(mCallback, dbTrans, rtnHandler);
  }

  /**
   Connect to the database using the specified JDBC URL with specified
   username and password.

   @param   pURL The JDBC URL
   @param   pUsername The username used to connect to the database
   @param   pPassword The password used to connect to the database
   */
  @Override
  public void connect(String pURL, String pUsername, String pPassword) {
    // Same sequence, with explicit user and password.
    TransactionHandler rtnHandler = createTransactionHandler(mCallback);
    DBTransactionImpl dbTrans = DatabaseTransactionFactory.getFactory()
                                                          .create(pURL,
                                                                  pUsername,
                                                                  pPassword);
    initTxn(mCallback, dbTrans, rtnHandler);
  }

  /**
   * Disconnect an active connnection to the database.
   */
  @Override
  public void disconnect() {
    throw new NotConnectedException();
  }

  /**
   * Determines whether this Database Transaction's connection to the Database is active.
   *
   * @return true if connected; false if not connected.
   */
  @Override
  public boolean isConnected() {
    // This placeholder never holds a connection, so it reports false instead of throwing. Callers
    // can test the state without catching.
    return false;
  }

  /**
   * Reconnects to the Database using the Connection parameters (URL, Username and Password) used for the
   * previous database connection (specified by URL or Datasource).
   *
   * @param lock Indicates whether or not you need to relock the database rows when reestablishing the database connection.
   */
  @Override
  public void reconnect(boolean lock) {
    // Reconnecting needs credentials recorded by an earlier successful connect. Without them, this
    // placeholder has nothing to reconnect with and fails the same way its other operations do.
    if (mConnectionCredentials.mCredentialsOK) {
      // The application module's state is reset before the new transaction is built. Whatever it
      // held from the previous connection does not carry over into the new one.
      mCallback.resetState(true);
      TransactionHandler rtnHandler = createTransactionHandler(mCallback);
      DBTransactionImpl dbTrans =
        DatabaseTransactionFactory.getFactory()
                                  .create(mConnectionCredentials.mjdbcURL,
                                          mConnectionCredentials.mjdbcUser,
                                          mConnectionCredentials.mjdbcPassword,
                                          mConnectionCredentials.mjdbcInfo);
      initTxn(mCallback, dbTrans, rtnHandler);
    } else
      throw new NotConnectedException();
  }

  /**
   * Defines the eventual locking when reading data from the database
   */
  @Override
  public void setLockingMode(int mode) {
    throw new NotConnectedException();
  }

  /**
   * Gets the current locking mode for this Transaction
   */
  @Override
  public int getLockingMode() {
    throw new NotConnectedException();
  }

  /**
   * Determines whether the locking mode is optimistic
   */
  @Override
  public boolean isLockOptimistic() {
    throw new NotConnectedException();
  }

  /**
   * Returns the Basic Transaction Handler from which all the services can be bound.
   */
  @Override
  public TransactionHandler getTransactionHandler() {
    throw new NotConnectedException();
  }

  /**
   * Sets the Basic Transaction Handler from which the services bound.
   */
  @Override
  public void setTransactionHandler(TransactionHandler handler) {
    throw new NotConnectedException();
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Associate the transactionHandler to the Database Transaction. This is used while creating a new instance of database
   * transaction.
   */
  static void initTxn(ApplicationModuleImpl callback,
                      DBTransactionImpl dbTrans, TransactionHandler rtnHandler) {
    // Delegates to DBTransactionImpl, so the binding logic lives in one place for both classes.
    DBTransactionImpl.initTxn(callback, dbTrans, rtnHandler);
  }

  /**
   * Creates a non JTA BasicBasicTransactionHandler.
   *
   * @return      BasicTransactionHandler
   */
  static TransactionHandler createTransactionHandler(ApplicationModuleImpl appModule) {
    // Shared with DBTransactionImpl so both classes create handlers the same way.
    return DBTransactionImpl.createTransactionHandler(appModule);
  }

  /**
   * Creates a JTA TransactionHandler.
   *
   * @return      TransactionHandler
   */
  static JTATransactionHandler createJTATransactionHandler(ApplicationModuleImpl appModule) {
    // Used only when the DataSource is JTA-based.
    return DBTransactionImpl.createJTATransactionHandler(appModule);
  }

  /**
   * Creates an EntityInstance object. This instance is not inserted into the Database.
   *
   * @param entityDef
   * @param pKey
   */
  @Override
  public EntityImpl createEntityInstance(EntityDefImpl entityDef,
                                         AttributeList pKey) {
    throw new NotConnectedException();
  }

  /**
   * Creates an EntityInstance object. This instance is not inserted into the Database.
   *
   * @param entityDefFullName
   * @param pKey
   */
  @Override
  public EntityImpl createEntityInstance(String entityDefFullName,
                                         AttributeList pKey) {
    throw new NotConnectedException();
  }

  /**
   * Does a findByPrimaryKey on the Entity and returns the EntityImpl object.
   *
   * @param entityDef
   * @param oKey
   */
  @Override
  public EntityImpl findByPrimaryKey(EntityDefImpl entityDef, Key oKey) {
    throw new NotConnectedException();
  }

  /**
   * Does a findByPrimaryKey on the Entity and returns the EntityImpl object.
   *
   * @param nameFullyQualified the fully qualified name of an EntityDefImpl
   * @param oKey
   */
  @Override
  public EntityImpl findByPrimaryKey(String nameFullyQualified, Key oKey) {
    throw new NotConnectedException();
  }

  /**
   * Creates an Application Module based on fully qualified name given.
   *
   * @param nameFullyQualified the fully qualified class name of the ApplicationModuleDefImpl including
   * the application package
   */
  @Override
  public ApplicationModule createApplicationModule(String nameFullyQualified) {
    throw new NotConnectedException();
  }

  /**
   * Creates an Application Module based on an application projects BC Directory
   * and the name relative to this.
   *
   * @param relativeName the relative name of the Application Module
   */
  @Override
  public ApplicationModule createApplicationModule(String relativeName,
                                                   String bcDir) {
    throw new NotConnectedException();
  }

  /**
   * @param amName relative name of application module definition for which a application module instance is looked for
   * @return instance of the application module loading its definition from a package/directory
   */
  @Override
  public ApplicationModule findApplicationModule(String amName) {
    throw new NotConnectedException();
  }

  /**
   * Creates a ViewObject object with the fully qualified Name given.
   *
   * @param voFullyQualifiedName The name of the class including the package.
   */
  @Override
  public ViewObject createViewObject(String voFullyQualifiedName) {
    throw new NotConnectedException();
  }

  /**
   * Creates a ViewObject object with the specified queryClauses
   *
   * @param selectClause The Select Clause of the Query.
   * @param fromClause The From Clause of the Query.
   * @param whereClause The Where Clause of the Query.
   * @param orderClause The Order By Clause of the Query.
   *
   */
  @Override
  public ViewObject createViewObjectFromQueryClauses(String name,
                                                     String selectClause,
                                                     String fromClause,
                                                     String whereClause,
                                                     String orderClause) {
    throw new NotConnectedException();
  }

  /**
   * Creates a ViewObject object with the specified query statement.
   *
   * @param selectStatement The select Statement of the Query.
   */
  @Override
  public ViewObject createViewObjectFromQueryStmt(String selectStatement) {
    throw new NotConnectedException();
  }

  /**
   * Creates a ViewObject object with the specified query statement.
   *
   * @param selectStatement The select Statement of the Query.
   * @param voImplClassName fully qualified class of the ViewObjectImpl to use to create the view object
   *
   */
  @Override
  public ViewObject createViewObjectFromQueryStmt(String selectStatement,
                                                  String voImplClassName) {
    throw new NotConnectedException();
  }

  /**
   @param voName String for name of View Object Instance to find
   */
  @Override
  public ViewObject findViewObject(String voName) {
    throw new NotConnectedException();
  }

  //------------------------------------------------------------------------------------------------

  /**
   * Creates a ViewLink object with the fully qualified Name given.
   * @return ViewLinkImpl
   */
  @Override
  public ViewLink createViewLink(String viewlinkFullyQualifiedName,
                                 ViewObject voMaster, ViewObject voDetail) {
    throw new NotConnectedException();
  }

  @Override
  public ViewLink createViewLinkFromEntityAssocName(String viewlinkFullyQualifiedName,
                                                    ViewObject voMaster,
                                                    ViewObject voDetail) {
    throw new NotConnectedException();
  }

  @Override
  public ViewLink createViewLinkBetweenViewObjects(String viewLinkAccessorName,
                                                   ViewObject voMaster,
                                                   AttributeDef[] pNames,
                                                   ViewObject voDetail,
                                                   AttributeDef[] dNames,
                                                   String whereClause) {
    throw new NotConnectedException();
  }

  //------------------------------------------------------------------------------------------------
  /** Add a JboWarning to this Transaction.
   */
  @Override
  public void addWarning(JboWarning warning) {
    throw new NotConnectedException();
  }

  @Override
  public Session getSession() {
    throw new NotConnectedException();
  }

  @Override
  public SQLBuilder getSQLBuilder() {
    throw new NotConnectedException();
  }

  //-------------------------------------------------------------------------------------------------

  /**
   * Get the ConnectionMetadata that specifies features supported
   * when back end SQL is executed using this Database Transaction object. The
   * metadata is intended to specialize the SQL generation, so whatever method
   * calls are made to this interface need to be enabled by the corresponding
   * method in ConnectionMetadata.
   *
   * @return the connection metadata
   */
  @Override
  public ConnectionMetadata getConnectionMetadata() {
    throw new NotConnectedException();
  }

  /**
   * Returns whether the transaction will clear the VO cache (both database rows and VO Row Implementations)
   * on commit. The default value is false.
   *
   * @return boolean is clear view object cache on commit enabled state.
   */
  @Override
  public boolean isClearCacheOnCommit() {
    throw new NotConnectedException();
  }

  /**
   * Sets whether the transaction will clear the VO cache (both database rows and VO Row Implementations)
   * on commit. The default value is false.
   *
   @param clearCacheOnCommit to set
   *
   */
  @Override
  public void setClearCacheOnCommit(boolean clearCacheOnCommit) {
    throw new NotConnectedException();
  }

  /**
   * Returns whether the transaction will clear the VO cache (both database rows and VO Row Implementations)
   * on rollback. The default value is false.
   *
   * @return boolean is clear view object cache on rollback enabled state.
   */
  @Override
  public boolean isClearCacheOnRollback() {
    throw new NotConnectedException();
  }

  /**
   * Sets whether the transaction will clear the VO cache (both database rows and VO Row Implementations)
   * on rollback. The default value is false.
   *
   @param clearCacheOnRollback to set
   *
   */
  @Override
  public void setClearCacheOnRollback(boolean clearCacheOnRollback) {
    throw new NotConnectedException();
  }

  @Override
  public Object createRef(String pFullName, byte[] value) {
    throw new NotConnectedException();
  }

  /**
   * Remove all cached instances of the EntityImpl given.<br>
   * Use this method when an assumption is made that an Entity
   * Caches are cleared by default when the transaction commits.
   *@param fullName full name of an entity e.g. demo.EmployeeEO
   *@see #setClearCacheOnCommit
   *@see #setClearCacheOnRollback
   */
  @Override
  public void clearEntityCache(String fullName) {
    throw new NotConnectedException();
  }

  /**
   * Reconnects to the Database using the Connection parameters (URL, Username and Password)
   * used for the previous database connection (specified by URL or Datasource). Doesnot close any existing
   * connection and hence does not affect the state of the ApplicationModule.
   */
  @Override
  public void reconnect() {
    // This overload does not reset application module state first, unlike reconnect(boolean). That
    // is why it is said not to affect the ApplicationModule.
    if (mConnectionCredentials.mCredentialsOK) {
      // A recorded DataSource takes precedence over the JDBC URL. The JTA flag stored with the
      // credentials picks the handler type again, so a JTA-based source reconnects with a JTA
      // handler.
      if (mConnectionCredentials.mDataSource != null)
        connectToDataSource(mConnectionCredentials.mDataSource,
                            mConnectionCredentials.mjdbcUser,
                            mConnectionCredentials.mjdbcPassword,
                            mConnectionCredentials.mIsJTABased);
      else {
        // The URL path always uses the non-JTA handler.
        TransactionHandler rtnHandler =
          createTransactionHandler(mCallback);
        DBTransactionImpl dbTrans =
          DatabaseTransactionFactory.getFactory()
                                    .create(mConnectionCredentials.mjdbcURL,
                                            mConnectionCredentials.mjdbcUser,
                                            mConnectionCredentials.mjdbcPassword,
                                            mConnectionCredentials.mjdbcInfo);
        initTxn(mCallback, dbTrans, rtnHandler);
      }

    } else
      throw new NotConnectedException();
  }

  @Override
  public void disconnect(boolean returnConnection) {
    throw new NotConnectedException();
  }

  @Override
  public void connectToDataSource(String ctx_factory, String prov_url,
                                  String namingCredentials, String dsUrl) {
    // Delegates with no user or password, so the DataSource is used without explicit credentials.
    connectToDataSource(ctx_factory, prov_url, namingCredentials, dsUrl, null,
                        null);
  }

  // allows for authentication
  @Override
  public void connectToDataSource(String ctx_factory, String prov_url,
                                  String namingCredentials, String dsUrl,
                                  String user, String passwd) {
    // A fresh SQLBuilder performs the lookup and also decides whether the DataSource is JTA-based.
    // That decision selects the handler in the four-argument overload.
    SQLBuilder builder = SQLBuilderFactory.create();
    DataSource ds =
      builder.lookupDataSource(ctx_factory, prov_url, namingCredentials, dsUrl);
    connectToDataSource(ds, user, passwd, builder.isDataSourceJTABased(ds));
  }

  // also register if the datasource is JTA based or not
  @Override
  public void connectToDataSource(DataSource ds, boolean isJTAbased) {
    // Null user means the factory call without credentials is used.
    connectToDataSource(ds, null, null, isJTAbased);
  }

  // allows for authentication
  @Override
  public void connectToDataSource(DataSource ds, String user, String passwd,
                                  boolean isJTAbased) {

    // The handler is created before the transaction, and both are bound together by initTxn. The
    // same order is used in every connect path.
    TransactionHandler rtnHandler = null;
    DBTransactionImpl dbTrans = null;
    // The handler kind must match the DataSource. JTA-based sources get a JTA handler, all others
    // a basic one.
    if (isJTAbased)
      rtnHandler = createJTATransactionHandler(mCallback);
    else
      rtnHandler = createTransactionHandler(mCallback);

    // A null user selects the factory call without credentials, and the password is then ignored.
    // A non-null user passes the password as given, even if it is null.
    if (user != null)
      dbTrans = DatabaseTransactionFactory.getFactory().create(ds, user, passwd);
    else
      dbTrans = DatabaseTransactionFactory.getFactory().create(ds);

    // The JTA flag is recorded on the new transaction's credentials. A later reconnect() through
    // the DataSource can then pick the same handler kind.
    dbTrans.mConnectionCredentials.mIsJTABased = isJTAbased;
    initTxn(mCallback, dbTrans, rtnHandler);
  }

  // allows for enviroment hash table to be specified
  @Override
  public void connectToDataSource(Hashtable env, String ds_lookup_name,
                                  String user, String passwd,
                                  boolean isJTABased) {

    Context ctx;
    try {
      // A null env uses the default InitialContext, which takes its settings from the system or
      // resource environment. A non-null env is used as given.
      if (env != null)
        ctx = new InitialContext(env);
      else
        ctx = new InitialContext();

      // The lookup result is cast to DataSource. An object of another type fails with
      // ClassCastException, which this catch does not wrap.
      DataSource ds = (DataSource)ctx.lookup(ds_lookup_name);
      connectToDataSource(ds, user, passwd, isJTABased);
    } catch (NamingException ne) {
      String datasource =
        StringManager.getString(CSMessageBundle.class.getName(), "01309", null, null);
      throw new JboException(CSMessageBundle.class, "27200", new String[] {
          datasource, ds_lookup_name
        }, new Exception[] {
          ne
        });
    }
  }

  // also register if the datasource is JTA based or not
  @Override
  public void connectToDataSource(Hashtable env, String ds_lookup_name,
                                  boolean isJTABased) {
    // Delegates with null credentials to the Hashtable overload.
    connectToDataSource(env, ds_lookup_name, null, null, isJTABased);
  }

  @Override
  public void setBundledExceptionMode(boolean bundledExceptionsEnabled) {
    throw new NotConnectedException();
  }

  @Override
  public final boolean isBundledExceptionMode() {
    // Declared final, so subclasses cannot make this query work while unconnected.
    throw new NotConnectedException();
  }

  //------------------------------------------------------------------------------------------------
  protected ApplicationModuleImpl getTxnApplicationModuleImpl() {
    // Also available while not connected.
    return mCallback;
  }

  @Override
  public ApplicationModule getRootApplicationModule() {
      // Returns the owning module without a connection check. It is null until
      // setTxnApplicationModuleImpl has been called.
      return this.mCallback;
  }

  @Override
  public void addTransactionStateListener(TransactionStateListener listener) {
    throw new NotConnectedException();
  }

  @Override
  public void removeTransactionStateListener(TransactionStateListener listener) {
    throw new NotConnectedException();
  }

  @Override
  public void addViewClearCacheListener(ViewClearCacheListener listener) {
    throw new NotConnectedException();
  }

  @Override
  public void removeViewClearCacheListener(ViewClearCacheListener listener) {
    throw new NotConnectedException();
  }

  @Override
  public void setTrackNewAndModifiedRowsOnly(boolean trackNewAndModifiedRowsOnly) {
    throw new NotConnectedException();
  }

  @Override
  public boolean isTrackNewAndModifiedRowsOnly() {
    throw new NotConnectedException();
  }

  @Override
  public int getBatchPostExceptionThreshold() {
    throw new NotConnectedException();
  }

  @Override
  public void setBatchPostExceptionThreshold(int threshold) {
    throw new NotConnectedException();
  }


  //------------------------------------------------------------------------------------------------
  public boolean isConnected(boolean ping) {
    // The ping flag is ignored. There is no connection to ping, so the result is always false.
    return false;
  }

  public int getDMLOperationTimeOut() {
    throw new NotConnectedException();
  }

  public void setDMLOperationTimeOut(int timeOutMills) {
    throw new NotConnectedException();
  }

  public boolean cancelDMLOperations() {
    throw new NotConnectedException();
  }

  // Begin Constructors
  public NullDBTransactionImpl() {
    super();
    // Credentials are created during construction, so mConnectionCredentials is never null when
    // the reconnect methods dereference it.
    initCredentials();
  }
  // End Constructors
}

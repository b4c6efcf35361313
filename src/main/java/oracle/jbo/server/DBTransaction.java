package oracle.jbo.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.sql.DataSource;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.JboWarning;
import oracle.jbo.Key;
import oracle.jbo.Session;
import oracle.jbo.Transaction;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;

/**
 * The server side of a root application module's transaction: its JDBC connection and
 * statements, the listeners that it posts, validates, commits and rolls back, its entity
 * instances, and the components made through it.  DBTransactionImpl is the connected one;
 * NullDBTransactionImpl stands in until the module connects.
 */
public interface DBTransaction extends Transaction, TransactionManager, ValidationManager
{
  /** Closes the transaction and disconnects from the database. */
  void closeTransaction();

  /**
   * Whether the transaction is connected; with pingDatabase, the database is asked (as
   * isConnected() does), otherwise the last known state is returned.
   */
  boolean isConnected(boolean pingDatabase);

  void connect(Connection conn);

  void connectToDataSource(DataSource ds, boolean isJTABased);

  void connectToDataSource(DataSource ds, String user, String passwd, boolean isJTABased);

  void setPostThreshold(int count);

  int getPostThreshold();

  void setValidationThreshold(int count);

  int getValidationThreshold();

  int getBatchPostExceptionThreshold();

  void setBatchPostExceptionThreshold(int count);

  /**
   * Entities join the transaction as listeners. Passivation writes the EntityImpl listeners in the
   * order they were added, and activation applies them again in that document order.
   */
  void addTransactionListener(TransactionListener listener);

  void addTransactionListenerNoCheck(TransactionListener listener);

  void removeTransactionListener(TransactionListener listener);

  void addTransactionPostListener(TransactionPostListener listener);

  Statement createStatement(int noRowsPrefetch);

  CallableStatement createCallableStatement(String stmt, int noRowsPrefetch);

  PreparedStatement createPreparedStatement(String stmt, int noRowsPrefetch);

  boolean isLockOptimistic();

  TransactionHandler getTransactionHandler();

  /**
   * The local handler from DefaultTxnHandlerFactory switches auto-commit off on open. Its global
   * handler leaves commit and rollback to the owner of the global transaction and only closes the
   * connection.
   */
  void setTransactionHandler(TransactionHandler handler);

  EntityImpl createEntityInstance(EntityDefImpl entityDef, AttributeList al);

  EntityImpl createEntityInstance(String entityDefName, AttributeList al);

  EntityImpl findByPrimaryKey(EntityDefImpl entityDef, Key key);

  EntityImpl findByPrimaryKey(String entityDefName, Key key);

  ApplicationModule createApplicationModule(String defName);

  ApplicationModule createApplicationModule(String amName, String defName);

  ApplicationModule findApplicationModule(String amName);

  ViewObject createViewObject(String voDefName);

  ViewObject createViewObjectFromQueryClauses(String eoName, String selectClause, String fromClause,
                                              String whereClause, String orderByClause);

  ViewObject createViewObjectFromQueryStmt(String sqlStatement);

  ViewObject createViewObjectFromQueryStmt(String sqlStatement, String voImplClassName);

  ViewObject findViewObject(String voName);

  ViewLink createViewLink(String viewLinkDefName, ViewObject master, ViewObject detail);

  ViewLink createViewLinkFromEntityAssocName(String entityAssocName, ViewObject master,
                                             ViewObject detail);

  ViewLink createViewLinkBetweenViewObjects(String accessorName, ViewObject master,
                                            AttributeDef[] srcAttrs, ViewObject detail,
                                            AttributeDef[] destAttrs, String assocClause);

  void addWarning(JboWarning warn);

  Session getSession();

  /**
   * DOMSerializer reaches this transaction through the root module. It treats the module as not
   * connected while the module holds a transaction other than DBTransactionImpl.
   */
  ApplicationModule getRootApplicationModule();

  SQLBuilder getSQLBuilder();

  /** Creates a database REF to the named structure type holding the given key bytes. */
  Object createRef(String structName, byte[] data);

  void setTrackNewAndModifiedRowsOnly(boolean flag);

  boolean isTrackNewAndModifiedRowsOnly();
}

package oracle.jbo.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

import oracle.jbo.RowSet;
import oracle.jbo.Transaction;

/**
 * Speaks a database's SQL for the framework: builds and binds the statements of entity DML and
 * selects, loads fetched values, sets statement options, handles savepoints and connection
 * checks, and turns JDBC errors into the framework's exceptions.  BaseSQLBuilderImpl holds the
 * generic SQL; OracleSQLBuilderImpl the Oracle one.
 */
public interface SQLBuilder
{
  //
  // About the builder and the database
  //

  String getVersion();

  /** The name of the database kind, e.g. "Oracle". */
  String getDbType();

  /** The class of the persistence manager of large row sets for this database. */
  String getPersistManagerClassName();

  /** Loads the JDBC driver of the URL. */
  void doRegisterDefaultDriver(String url) throws SQLException;

  /** Adds the driver's client-side security settings of the environment to the properties. */
  void jdbcClientSideSecurity(Properties info, Hashtable env);

  /**
   * Finds a data source by name with the given host and credentials.
   */
  DataSource lookupDataSource(String host, String user, String password, String dsName);

  boolean isDataSourceJTABased(DataSource ds);

  /**
   * Whether the connection can still be used.
   */
  boolean isConnectionAlive(Connection conn);

  /** The database's current time, or null when it cannot be read. */
  Timestamp getCurrentDbTime(Connection conn);

  boolean supportsRowNumQuery();

  //
  // Schema browsing and DDL text
  //

  Vector getSchemaList(Connection conn) throws Exception;

  /** The names of the tables, synonyms, views and materialized views asked for, of the owner or of all owners. */
  ArrayList getTables(Connection conn, String defaultUserName, String owner, boolean bTable, boolean bAlias,
                      boolean bView, boolean bSnap) throws Exception;

  /**
   * Like the other getTables, with nested tables included or not as bIncludeNested says.
   */
  ArrayList getTables(Connection conn, String defaultUserName, String owner, boolean bTable, boolean bAlias,
                      boolean bView, boolean bSnap, boolean bIncludeNested) throws Exception;

  /** The key and check constraints of a table, an Object[14] a constraint column. */
  ArrayList getConstraintsList(Connection conn, String catalog, String schemaName, String tableName)
    throws SQLException;

  /** The table a name (perhaps a synonym) stands for. */
  String getBaseTable(Connection conn, String callingUser, String tableName) throws SQLException;

  ArrayList getNestedTables(Connection conn) throws SQLException;

  String getDbTimeQuery();

  /**
   * The text of a DDL statement only; nothing is run.
   */
  String getDropTableSQL(String tableName);

  /**
   * The text of a trigger that fills the key column from the sequence on insert.
   */
  String getCreateSequenceInsertTriggerSQL(String tableName, String pkName, String seqName, String jttTriggerName);

  String getCreateSequenceSQL(String seqName, int cacheSize);

  String getDropSequenceSQL(String seqName);

  //
  // Savepoints
  //

  void setSavepoint(Connection conn, String id) throws SQLException;

  /**
   * Rolls back to the savepoint that setSavepoint set under the same id.
   */
  void rollbackToSavepoint(Connection conn, String id) throws SQLException;

  /**
   * Releases the savepoint set under the id.
   */
  void releaseSavepoint(Connection conn, String id) throws SQLException;

  //
  // Statement options
  //

  void doStatementSetRowPrefetch(Statement stmt, int prefetchSize) throws SQLException;

  /**
   * The binding style is passed on to bindParametersForStmt and buildSelectString for the same
   * statement.
   */
  void doStatementSetBindingStyle(Statement stmt, int bindingStyle);

  void doStatementSetBindingStyleDefault(Statement stmt);

  void doPreparedStatementDefineColumnType(PreparedStatement stmt, int colnum, int sqltype)
    throws SQLException;

  /**
   * Declares the column types of the attributes on the statement before it runs.
   */
  void doPreparedStatementDefines(PreparedStatement stmt, AttributeDefImpl[] attrs);

  /**
   * Binds the params to the statement in the given binding style.
   */
  void bindParametersForStmt(int bindingStyle, Object[] params, PreparedStatement stmt)
    throws SQLException;

  void executeBatch(PreparedStatement stmt) throws SQLException;

  //
  // Loading values
  //

  Object doLoadFromResultSet(Object typeFactory, Object elemFactory, Class javaType, byte attrLoad,
                             ResultSet rs, int index, DBTransactionImpl trans);

  /**
   * Loads the values of several attributes, starting at attrIndex, from the current row.
   */
  Object[] doLoadBulkFromResultSet(AttributeDefImpl[] attrDefs, int attrIndex, ResultSet rs,
                                   int index, DBTransactionImpl trans);

  /**
   * Reads an out value of the statement at the index.
   */
  Object doLoadFromStatement(Object typeFactory, Object elemFactory, Class javaType,
                             PreparedStatement stmt, int index, Transaction trans);

  /** The value as the database stores it (for binding). */
  Object convertValueToStorageType(Object value);

  /** Whether a value from the database differs from the one cached. */
  boolean compareFetchedValue(EntityImpl entity, AttributeDefImpl ad, Object cacheValue,
                              Object fetchedValue);

  /** Whether the type factory of a column cannot be used for the class. */
  boolean invalidDatumFactoryUsage(String label, int typeCode, Class clazz);

  //
  // Entity DML and selects
  //

  void doEntityDML(EntityImpl entity, int operation, TransactionEvent e);

  /**
   * Reads the entity's row again, with a lock when lock is set.
   */
  void doEntitySelect(EntityImpl entity, boolean lock);

  /**
   * Like doEntitySelect, found by the alternate key at keyIndex.
   */
  void doEntitySelectForAltKey(EntityImpl entity, int keyIndex, boolean lock);

  /**
   * Reads back the columns the DML of the operation changed, found by the key columns.
   */
  void doRefreshSQL(EntityImpl entity, int operation, AttributeDefImpl[] columns,
                    AttributeDefImpl[] keyColumns);

  StringBuffer buildInsertStatement(EntityImpl entity, AttributeDefImpl[] cols,
                                    AttributeDefImpl[] retrCols, AttributeDefImpl[] retrKeyCols,
                                    boolean batchMode);

  StringBuffer buildUpdateStatement(EntityImpl entity, AttributeDefImpl[] cols,
                                    AttributeDefImpl[] retrCols, AttributeDefImpl[] retrKeyCols,
                                    boolean batchMode);

  StringBuffer buildDeleteStatement(EntityImpl entity);

  void buildWhereClause(EntityImpl entity, StringBuffer buffer, AttributeDefImpl[] keyCols,
                        Object rowid);

  /**
   * Binds an insert that buildInsertStatement built with the same columns and batch mode.
   */
  int bindInsertStatement(EntityImpl entity, PreparedStatement stmt, AttributeDefImpl[] cols,
                          AttributeDefImpl[] retrCols, AttributeDefImpl[] retrKeyCols,
                          HashMap retrList, boolean batchMode) throws SQLException;

  /**
   * Binds an update that buildUpdateStatement built with the same columns and batch mode.
   */
  int bindUpdateStatement(EntityImpl entity, PreparedStatement stmt, AttributeDefImpl[] cols,
                          AttributeDefImpl[] retrCols, AttributeDefImpl[] retrKeyCols,
                          HashMap retrList, boolean batchMode) throws SQLException;

  int bindDeleteStatement(EntityImpl entity, PreparedStatement stmt) throws SQLException;

  /**
   * Binds the key values, or the row id, of a where clause from buildWhereClause, starting at
   * bindIndex.
   */
  int bindWhereClause(EntityImpl entity, PreparedStatement stmt, AttributeDefImpl[] keyCols,
                      Object rowId, int bindIndex) throws SQLException;

  /**
   * Appends the attributes' column list, qualified by sourceName, to the buffer.
   */
  void buildSelectList(StringBuffer sqlBuffer, AttributeDefImpl[] attrs, String sourceName,
                       boolean forViewObject);

  void buildSelectString(DBTransactionImpl trans, StringBuffer sqlBuffer, String entitySource,
                         String entityAlias, AttributeDefImpl[] attrs, boolean withIntoClause,
                         int bindingStyle);

  Object generatePKBasedRef(EntityImpl entity);

  Object[] generateRefAndOID(EntityImpl entity);

  Object generateRowID(EntityImpl entity);

  //
  // Queries of view objects
  //

  /** The statement that counts the rows of the row set's query. */
  String getQueryHitCountSQL(RowSet rs);

  //
  // Effective-dated entities
  //

  void getEffDtPreviousRowsClauses(EntityDefImpl eDef, StringBuffer selectClause,
                                   StringBuffer fromClause, StringBuffer whereClause,
                                   StringBuffer orderByClause);

  /**
   * Like getEffDtPreviousRowsClauses, for the rows after the entity's; each clause is appended to
   * its buffer.
   */
  void getEffDtNextRowsClauses(EntityDefImpl eDef, StringBuffer selectClause,
                               StringBuffer fromClause, StringBuffer whereClause,
                               StringBuffer orderByClause);

  /** The select that adds a number of days to a date. */
  String buildEffDtDateDayAddStatement();

  /**
   * Binds the date and the number of days to the statement that buildEffDtDateDayAddStatement
   * built.
   */
  void bindEffDtDateDayAddStatement(PreparedStatement stmt, Object date, int days)
    throws SQLException;

  //
  // Errors
  //

  /** Throws the framework's exception for an error of the JDBC driver. */
  void processException(String errorCode, Exception ex, Object[] params);
}

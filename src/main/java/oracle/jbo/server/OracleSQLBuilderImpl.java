/*
 * Builds and runs the Oracle-specific SQL that persists, locks and re-reads entity rows, and
 * answers design-time catalog questions about schemas, tables, synonyms and constraints.
 * doEntityDML and doEntitySelect drive the row work: they ask the entity row to build and bind its
 * statement, and the build*, bind*, buildWhereClause and buildOptUpdateWhereClause methods here
 * produce the text and fill its placeholders. Two pieces of DBTransactionImpl state are shared
 * across these calls: mBindVarNum, reset to 1 before a statement is built and advanced by every
 * named ":n" placeholder, and mUseCallableStmt, which build methods set when they add a RETURNING
 * or refresh part so that doEntityDML wraps the text in BEGIN ... END and prepares a callable
 * statement. Static settings chosen in the constructor (column define strategy, datum-bytes
 * coverage) and a lazily created single instance from getInterface are shared by every caller.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.jbo.AlreadyLockedException;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeLoadException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLConstraintException;
import oracle.jbo.DMLException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowInconsistentException;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.SQLStmtException;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.Transaction;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.domain.DatumFactory;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.domain.NullValue;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.mom.LongRunningStatementHandle;
import oracle.jbo.server.util.JboDTUtils;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Oracle specific strategy/implementation for building statements and
 * executing them in databases.
 */
public class OracleSQLBuilderImpl extends BaseSQLBuilderImpl
{
  /**
   * Column name that getROWID uses to find the attribute mapped to this pseudo-column.
   */
  protected static final String ORACLE_ROWID_COLUMN = "ROWID";

  /**
   * Single shared instance handed out by getInterface; it stays null until the first call.
   */
  private static SQLBuilder mSQLBuilderInterface = null;
  /**
   * Separator placed between select-list columns, RETURNING columns and make_ref arguments, so for
   * example "A" and "B" join as "A, B".
   */
  private static String SQL_COL_SEPARATOR = ", ";

  // Strategies for defining character columns
  private static final byte DEFINE_COLUMN_LENGTH_AS_BYTES = 0;
  private static final byte DEFINE_COLUMN_LENGTH_AS_CHARS = 1;
  private static final byte DEFINE_COLUMN_LENGTH_NEVER = 2;
  private static final byte DEFINE_COLUMN_LENGTH_JDBC_DEFAULT = 3;
  private static final byte DEFINE_COLUMN_SKIP_DEFINES = 4;
  /**
   * Active define strategy, read by doPreparedStatementDefines and set by the constructor; it is
   * static, so a later construction changes it for every user of the class. The starting value
   * means no defineColumnType calls at all unless the property picks another strategy.
   */
  private static byte mUseCharLength = DEFINE_COLUMN_SKIP_DEFINES;

  // Appended to a SELECT statement that locks the row.
  private static final String DEFAULT_LOCK_TRAILER =
    "FOR UPDATE NOWAIT";

  /**
   * Read only by invalidDatumFactoryUsage; when false that method returns false for every type, so
   * type factories are never refused.
   */
  private static boolean mCoverForJdbcBytesConversion = true;
  /**
   * Three-state cache for isConnectionAlive: -1 means not yet checked, 0 means the connection
   * class has no pingDatabase(int) method, 1 means it has one. Being static, the first
   * connection's class decides it for all later calls.
   */
  private static byte mPingDatabaseMethodExists = (byte)-1;

  /**
   * SQL type ids that isStreamType reports as stream types; membership is tested by a linear scan.
   */
  static final int[] streamTypeIds = {-1, -2, -3, -4, 2005, 2004, -13};

  /**
   * Resolved by name on the first date comparison in the compare-fragment methods and reused
   * afterwards.
   */
  static Class dateClass;
  /**
   * Prefix looked for in the right-hand side by getFormattedLHSCompareFragment; the search is
   * case-sensitive, so "to_date(" written in lower case does not match and the column still gets
   * wrapped.
   */
  static String TO_DATE_FRAG = "TO_D";

  /**
   * Reads two configuration properties and stores them in the static strategy fields; getInterface
   * calls it once, but any other construction would overwrite the shared settings.
   */
  protected OracleSQLBuilderImpl()
  {
    // Mapping: "as_chars", "as_bytes", "jdbc_default" and "skipDefines" pick their strategies,
    // "true" leaves the current value, any other non-null text selects the no-length strategy, and
    // a null property keeps the default of skipping defines.
    String driverProp =
      PropertyMetadata.USE_DEFINE_COLUMN_LENGTH.getProperty();
    if (driverProp != null)
    {
      if (driverProp.equals("as_chars"))
        mUseCharLength = DEFINE_COLUMN_LENGTH_AS_CHARS;
      else if (driverProp.equals("as_bytes"))
        mUseCharLength = DEFINE_COLUMN_LENGTH_AS_BYTES;
      else if (driverProp.equals("jdbc_default"))
        mUseCharLength = DEFINE_COLUMN_LENGTH_JDBC_DEFAULT;
      else if (driverProp.equals("skipDefines"))
      {
        Diagnostic.println("* * * Use jdbc with no defineColumnType calls * * *");
        mUseCharLength = DEFINE_COLUMN_SKIP_DEFINES;
      }
      else if (!driverProp.equals("true"))
        mUseCharLength = DEFINE_COLUMN_LENGTH_NEVER;
    }

    // "jbo" turns datum-bytes coverage on and "jdbc" turns it off; null or any other value keeps
    // the current setting, which starts as true.
    String jdbcProp =
      PropertyMetadata.JDBC_DATA_BYTES_CONVERSION.getProperty();
    if ("jbo".equals(jdbcProp))
      mCoverForJdbcBytesConversion = true;
    else if ("jdbc".equals(jdbcProp))
      mCoverForJdbcBytesConversion = false;
  }

  /**
   * Synchronized so that concurrent first calls still create exactly one instance; the version
   * text is logged only when that instance is created.
   */
  public static synchronized SQLBuilder getInterface()
  {
    if (mSQLBuilderInterface == null)
    {
      if (Diagnostic.isOn())
        Diagnostic.println("OracleSQLBuilder reached getInterface");
      mSQLBuilderInterface = new OracleSQLBuilderImpl();
      if (Diagnostic.isOn())
        Diagnostic.println(mSQLBuilderInterface.getVersion());
    }
    return mSQLBuilderInterface;
  }

  /**
   * Returns the version information for the OracleSQLBuilderImpl
   */
  public String getVersion()
  {
    // Fixed text, printed in diagnostics when the shared instance is created.
    return "Oracle SQL Builder Version 3.2.0.0.0";
  }

  public String getDbType()
  {
    return "Oracle";
  }

  public String getTypeMapName()
  {
    return "Oracle";
  }

  /**
   * Finds the nested tables of the current database user.
   * @return ArrayList of nested tables that belong to the current database user
   */
  public ArrayList getNestedTables(Connection conn) throws SQLException
  {
    // The statement is created before the try, so if createStatement fails there is nothing to
    // close and the SQLException simply propagates.
    Statement nestedStmt = conn.createStatement();
    ResultSet nestedRs = null;
    ArrayList nestedTables = new ArrayList();
    try
    {
      // Lists nested tables owned by the connected user, one name per row, in whatever order the
      // database returns them.
      nestedRs = nestedStmt.executeQuery("select table_name from user_nested_tables");
      while (nestedRs.next())
      {
        nestedTables.add(nestedRs.getString(1));
      }
    }
    finally
    {
      // The nested finally closes the statement even when closing the result set throws; an
      // exception from the query itself still reaches the caller after both closes.
      try
      {
        if (nestedRs != null)
          nestedRs.close();
      }
      finally
      {
        nestedStmt.close();
      }
    }

    return nestedTables;
  }

  public String getPersistManagerClassName()
  {
    // Names the persistence manager class used with this builder.
    return oracle.jbo.pcoll.OraclePersistManager.class.getName();
  }

  public int getDefaultBindingStyle()
  {
    // With the build methods here, style 1 produces named ":n" placeholders and any other value
    // produces "?", so this default gives positional binds.
    return 2;
  }
  
  /**
   * Runs the batch accumulated by doEntityDML through addBatch on the cached statement; the trace
   * call happens only after the batch executes without throwing.
   */
  public void executeBatch (PreparedStatement ps) throws SQLException 
  { 
    ((oracle.jdbc.OraclePreparedStatement)ps).executeBatch();
      
    if (JDBCInteract.mDoTrace)
      JDBCInteract.executeBatch(ps);
  }

  /**
    * Executes the INSERT, UPDATE or DELETE statement for an entity row, or adds
    * it to the cached batch statement when the operation can be batched.
    */
  public void doEntityDML(EntityImpl entityRow, int operation, TransactionEvent txnEvent)
  {
    // Stays 0 when instrumentation is off; the finally block ends the event only when
    // instrumentation is active.
    int eventHandle = 0;
    if (InstrumentedEvent.isActive)
      eventHandle =
        InstrumentedEvent.startEvent(EventGroup.SQLB_DOENTITYDML,
                                     "Executing operation : " + DMLException.getOperationString(operation) +
                                     " for " + entityRow);

    DBTransactionImpl txn = (DBTransactionImpl) entityRow.getDBTransactionImpl();
    // Restarting the counter at 1 makes the named placeholders of the statement about to be built
    // run :1, :2, ... in text order.
    txn.mBindVarNum = 1;
    EntityDefImpl entityDef = (EntityDefImpl) entityRow.getEntityDef();

    // Style 1 gives named placeholders and also turns off escape processing through
    // doStatementSetBindingStyle.
    int bindingStyle = entityDef.getBindingStyle();

    PreparedStatement st = null;
    StringBuffer sbDML = null;
    HashMap refreshData = new HashMap();
    // Build methods set this to true when they append a RETURNING clause or a refresh query; it is
    // read right after building to decide between a plain and a callable statement.
    txn.mUseCallableStmt = false;  // default until otherwise proven

    AttributeDefImpl[] refAttrs = null;
    AttributeDefImpl[] refKeys = null;
    EntityCache eCache = entityRow.getEntityCache();

    // A statement that was added to a batch stays cached in the entity cache
    // and must not be closed here.
    boolean localStatement = true;

    // For a batchable operation no refresh arrays are built, so values retrieved on insert or
    // update are not read back in batch mode; the statement and attribute list are shared with the
    // other rows of the same batch.
    boolean batchable = eCache.isBatchable(operation);
    int lockMode = txn.getLockingMode();
    // Locking mode 3 is the mode the variable name calls optimistic; only then does an update
    // count of zero raise RowNotFoundException.
    boolean isOptLocking = lockMode == 3;
    LongRunningStatementHandle handleCancellable = null;
    if (Diagnostic.isOn())
      Diagnostic.println("OracleSQLBuilder " + (batchable?"Batching, Lock ":"Executing, Lock ") +
                         txn.getLockingMode() + " DML on: " + entityDef.mSource +
                         " (" + DMLException.getOperationString(operation) + ")");

    try
    {
      // A statement already cached for this batch skips building entirely; only binding and
      // addBatch follow.
      st = batchable?eCache.getBatchStatement(operation):null;
      AttributeDefImpl[] persAttrs = null;
      // The batch attribute list must be the same list the cached statement was built from,
      // otherwise bind positions would not line up with its placeholders.
      if (batchable)
        persAttrs = eCache.getBatchAttributes(operation);
      else
        persAttrs = entityDef.getPersistableAttributeDefImpls();

      if (st == null)
      {
        // Chooses which attributes and primary keys are read back after the statement; DELETE
        // reads nothing back and any other operation code raises IllegalArgumentException.
        switch(operation)
        {
        case EntityImpl.DML_INSERT:
          if (!batchable)
          {
            refAttrs = entityDef.getRetrievedOnInsertAttributes();
            refKeys = entityDef.getRetrievedOnInsertPrimaryKeys();
          }
          break;

        case EntityImpl.DML_UPDATE:
          if (!batchable)
          {
            refAttrs = entityDef.getRetrievedOnUpdateAttributes();
            refKeys = entityDef.getRetrievedOnUpdatePrimaryKeys();
          }
          break;

        case EntityImpl.DML_DELETE:
          break;
        default:
          throw new IllegalArgumentException("");
        }

        // The returned text may already end with a RETURNING ... INTO list or a second refresh
        // statement, which is what sets mUseCallableStmt.
        sbDML =
          entityRow.buildDMLStatement(operation, persAttrs, refAttrs,
                                      refKeys, batchable);

        // An empty statement is a no-op.
        if ((sbDML == null) || (sbDML.length() == 0))
          return;

        String sql_stmt;
        // Example: text "UPDATE T t SET A=:1 WHERE ID=:2 RETURNING V INTO :3;" becomes "BEGIN
        // UPDATE ... INTO :3; END;", a block prepared as a callable statement so out parameters
        // can be registered.
        if (txn.mUseCallableStmt)
        {
          sbDML.insert(0, "BEGIN ");
          sbDML.append(" END;");
          sql_stmt = sbDML.toString();
          st = txn.createCallableStatement(sql_stmt, 1);
          doStatementSetBindingStyle(st, bindingStyle);
        }
        else
        {
          sql_stmt = sbDML.toString();
          st = txn.createPreparedStatement(sql_stmt, 1);
          doStatementSetBindingStyle(st, bindingStyle);
        }

        if (Diagnostic.isOn())
          Diagnostic.println(sql_stmt);

        // The new statement is cached before binding so later rows of the same batch reuse it;
        // localStatement is cleared below so finally does not close it.
        if (batchable)
          eCache.cacheBatchStatement(st, operation);
      }

      // Bind statement
      entityRow.bindDMLStatement(operation, st, persAttrs, refAttrs, refKeys, refreshData, batchable);

      // Batched rows are only queued here; the database sees them when executeBatch runs on the
      // cached statement.
      if (batchable)
      {
        ((oracle.jdbc.OraclePreparedStatement)st).addBatch();
        
        if (JDBCInteract.mDoTrace)          
          JDBCInteract.addBatch(st);

        localStatement = false;
      }     
      else
      {  
        // The handle registers the running statement as cancellable for the duration of
        // executeUpdate and is removed again in finally.
        handleCancellable = createHandleForCancellableStatements(txn, st);
        int rowCount = st.executeUpdate();

        // Under optimistic locking the WHERE clause also compares the old column values, so zero
        // updated rows means the row changed or vanished, e.g. another session altered a compared
        // column after this row was read.
        if (!batchable && isOptLocking)
        {
          if (rowCount == 0)
          {
            throw new RowNotFoundException(CSMessageBundle.class, 
                                           "25057", new Object[] { entityDef.getName(), entityRow.getPrimaryKey()});
          }
        }

        // Marked as posted only after executeUpdate returns; a failure leaves the flag unchanged.
        entityRow.setPostedToDB(true);

        if (JDBCInteract.mDoTrace)
          JDBCInteract.execute(st);

        // Populate back attributes which are retrieved on DML.
        int arrSize = refreshData.size();
        // Counts refreshed attributes that end up populated; only those are passed on to
        // notifyAttributesChanged.
        int notifiedLength = 0;
        int[] attrIndices = new int[arrSize];
        Object[] oldAttrVals = new Object[arrSize];
        Key oldKey = null;

        // The key is captured before the refreshed values are loaded, so the cache can be re-keyed
        // if the database supplied a different key.
        boolean refChangePK = false;
        if ((operation == EntityImpl.DML_INSERT &&
             entityRow.isPrimaryKeyRetrievedOnInsert()
            ) ||
            (operation == EntityImpl.DML_UPDATE &&
             entityRow.isPrimaryKeyRetrievedOnUpdate()
            )
           )
        {
          refChangePK = true;
          oldKey = entityRow.getPrimaryKey();
        }

        // refreshData was filled by the bind method: each key is an out-parameter position and
        // each value the attribute read from it, so HashMap order does not matter because every
        // entry reads its own position.
        for (Iterator iter = refreshData.keySet().iterator(); iter.hasNext(); )
        {
          Integer newValueIndex = (Integer)iter.next();
          AttributeDefImpl adef = (AttributeDefImpl)refreshData.get(newValueIndex);
          int idx = adef.mIndex;
          Object oldValue = entityRow.mData.get(idx);
          // When no original value exists yet, the current value becomes the original before the
          // refresh overwrites it; attributes flagged as retrieved for this operation are excluded
          // from that rule.
          if (!entityRow.mOrigData.isPopulated(idx) &&
              !(
                operation == EntityImpl.DML_INSERT &&
                adef.mRetrievedOnInsert
              ) &&
              !(operation == EntityImpl.DML_UPDATE &&
                adef.mRetrievedOnUpdate
               )
              )
          {
            entityRow.mOrigData.set(idx, oldValue);
          }

          // Reads the out parameter at its registered position and stores it through
          // populateAttribute, which records the change on the entity.
          entityRow.populateAttribute(idx,
                                      adef.loadFromStatement(st, newValueIndex.intValue(), txn));  // Sets change info in entity/attr
          
          // Only populated attributes are recorded for notification, with the value they had
          // before the refresh.
          if (entityRow.isAttributePopulated(idx))
          {
            attrIndices[notifiedLength] = idx;
            oldAttrVals[(notifiedLength++)] = oldValue;
          }        
        }

        // A refreshed primary key may differ from the one the row was cached under.
        if (refChangePK && (oldKey == null || !oldKey.equals(entityRow.getPrimaryKey())))
        {
          // Re-keys the cached row under its new primary key; a null old key also triggers the
          // replace. After an insert, new child rows get the refreshed foreign key.
          entityRow.getEntityCache().replace(entityRow, oldKey);
          if (operation == EntityImpl.DML_INSERT)
            entityRow.refreshFKInNewContainees();
        }
        // When every refreshed attribute was populated the full arrays are sent; otherwise trimmed
        // copies are made, e.g. 3 refreshed and 2 populated gives arrays of length 2.
        if (notifiedLength == arrSize)
        {
          entityRow.notifyAttributesChanged (attrIndices, oldAttrVals, false);
        }
        else
        {
          int[] chgAttrIndices = new int[notifiedLength];
          Object[] chgAttrVals = new Object[notifiedLength];
          System.arraycopy(attrIndices, 0, chgAttrIndices, 0, notifiedLength);
          System.arraycopy(oldAttrVals, 0, chgAttrVals, 0, notifiedLength);
          entityRow.notifyAttributesChanged(chgAttrIndices, chgAttrVals, false);
        }
      }
    }
    catch(SQLException e)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("OracleSQLBuilderImpl.doEntityDML failed...");
        Diagnostic.println("X/Open SQL State is: " + e.getSQLState());
        Diagnostic.printStackTrace(e);
      }

      if (e.getNextException() != null && Diagnostic.isOn())
        Diagnostic.println("more sqlerrors on stack");

      // The listed error codes become DMLConstraintException; every other code becomes a plain
      // DMLException below.
      switch (e.getErrorCode())
      {
      case 1: // unique constraint violated
      case 2290: // chk constraint
      case 2291: // ref integrity constraint
      case 2292: // integrity constraint violated
        {
        // The constraint name is the text between the first "." and the next ")", e.g. "... unique
        // constraint (APP.ORDERS_PK) violated" yields "ORDERS_PK".
        String strException = e.getMessage();
        int start = strException.indexOf(".");
        int end = strException.indexOf(")", start);

        DMLConstraintException exc =
          new DMLConstraintException(new Object[]
                                     { DMLException.getOperationString(operation),
                                       (sbDML == null) ? "" : (sbDML.toString()),
                                       strException.substring(start + 1, end) }
                                     , e);
        exc.setEntityRowHandle(entityRow.getTransPostHandle());
        exc.setEntityRow(entityRow);
        throw exc;
        }

      default:
        // The statement text is empty when the failure came before or during building.
        throw new DMLException(operation, entityRow,
                    entityRow.getTransPostHandle(), (sbDML == null) ? "" : (sbDML.toString()),
                    e);
      }
    }
    finally
    {
      // The handle's state is set to 0 unless it is already 2, and it is always removed from the
      // transaction's list of long-running operations.
      if (handleCancellable != null)
      {
        if (handleCancellable.getState() != 2)
          handleCancellable.setState(0);
        txn.removeLongRunningDMLOperationHandle(handleCancellable);
      }

      // A statement added to a batch stays open in the entity cache for the later executeBatch;
      // errors while closing a local statement are ignored.
      if (st != null && localStatement )
      {
        try
        {
          st.close();
          
          if (JDBCInteract.mDoTrace)          
            JDBCInteract.closeStmt(st);
        }
        catch(SQLException closee)
        {
          // This isn't really an error so continue
        }
      }

      if (InstrumentedEvent.isActive)
        InstrumentedEvent.endEvent(eventHandle);
    }
  }

  /**
    * Reads one EntityRow from database, possibly obtaining a row-level lock.
    * @param entityRow to select from database
    * @param isLockAttributes lock the row while selecting it
    */
  public void doEntitySelect(EntityImpl entityRow, boolean isLockAttributes)
  {
    // Stays 0 when instrumentation is off; the transient-entity early return below leaves before
    // the event end in finally.
    int eventHandle = 0;
    if (InstrumentedEvent.isActive)
      eventHandle =
        InstrumentedEvent.startEvent(EventGroup.SQLB_DOENTITYSELECT,
                                     "OracleSQLBuilder Executing doSelect ... (" + 
                                     isLockAttributes + ")");

    EntityDefImpl entityDef = (EntityDefImpl) entityRow.getEntityDef();
    String entSource = entityDef.getSource();
    // An entity without a source table has nothing to read, so no SQL is issued.
    if ((entSource == null) || (entSource.length() == 0))
      return;  // For transient entities just return.

    DBTransactionImpl txn = (DBTransactionImpl) entityRow.getDBTransactionImpl();
    // Restarts named placeholders at :1 for the key binds of the select about to be built.
    txn.mBindVarNum = 1;
    ResultSet rs = null;

    String entityName = entityDef.getAliasName();
    AttributeDefImpl[] persistentAttrs = entityDef.getAttributeDefImpls();
    AttributeDefImpl[] keyAttrDefs = entityDef.getPrimaryKeys();
    EntityCache eCache = entityRow.getEntityCache();
    boolean isPrepared = false;
    StringBuffer sbSelect = null;
    int bindingStyle = entityDef.getBindingStyle();

    LongRunningStatementHandle handleCancellable = null;
    if (Diagnostic.isOn())
      Diagnostic.println("OracleSQLBuilder Executing Select on: " + entSource +
                         " (" + isLockAttributes + ")");

    // One prepared statement per lock flag can be cached by the entity cache; a null result means
    // the text must be built and prepared now.
    PreparedStatement stmt = eCache.getPreparedSelectStatement(isLockAttributes);
    if (stmt == null)
    {
      sbSelect = new StringBuffer(100);
      // Produces "SELECT cols FROM source alias" with no INTO list; the key WHERE clause and, when
      // locking, the lock trailer follow.
      buildSelectString(txn, sbSelect, entSource, entityName,
                                 persistentAttrs, false, bindingStyle);
      entityRow.buildWhereClause(sbSelect, keyAttrDefs, null);
      if (isLockAttributes)
      {
        // getSqlVariantLockTrailer returns the default trailer in this class; a null from an
        // override still falls back to it.
        String windowLockSQL = getSqlVariantLockTrailer(entityRow);

        if (windowLockSQL == null)
          windowLockSQL = DEFAULT_LOCK_TRAILER;

        sbSelect.append(" ").append(windowLockSQL);

        if (Diagnostic.isOn())
          Diagnostic.println("Executing LOCK..." + sbSelect.toString());
      }
      else
      {
        if (Diagnostic.isOn())
          Diagnostic.println("Executing FAULT-IN..." + sbSelect.toString());
      }
      stmt =
          eCache.createPreparedStatement(sbSelect.toString(), isLockAttributes, 2);
    }
    else
    {
      // A reused statement already has its column defines.
      isPrepared = true;
      if (Diagnostic.isOn())
        Diagnostic.println("Reusing prepared " +
                           (isLockAttributes ? "LOCK" : "FAULT-IN") +
                           " statement");
    }

    try
    {
      // Old parameter values are cleared before binding because the statement may come from the
      // cache.
      stmt.clearParameters();
      // Binds the primary key placeholders starting at position 1.
      bindWhereClause(entityRow, stmt, null, 1);

      if (!isPrepared)
      {
        // Column types have to be defined before executeQuery; a statement reused from the cache
        // was defined on its first use.
        doPreparedStatementDefines(stmt, persistentAttrs);
      }

      if (isLockAttributes)
      {
        // Only locking selects register a cancellable handle, since they may wait on row locks
        // held elsewhere.
        handleCancellable = createHandleForCancellableStatements(txn, stmt);
      }
      rs = stmt.executeQuery();

      if (JDBCInteract.mDoTrace)
        JDBCInteract.executeQuery(stmt);

      // No row for the key means the row was deleted in the database since it was cached.
      if (!rs.next())
      {
        throw new RowAlreadyDeletedException(true, entityDef.getName(),
                                             entityRow.getPrimaryKey());
      }

      AttributeDefImpl[] persKeyAttrs = entityDef.getAttributeDefImpls();
      int attrCount = entityRow.getAttributeCount();
      SparseArray newAttributeValues = new SparseArray(attrCount);

      // colNum walks result columns while mNum walks attributes; they diverge because attributes
      // that are not selected take no column and one bulk column fills several attributes.
      int colNum = 1;
      for (int mNum = 0; mNum < attrCount; mNum++)
      {
        byte akind = persKeyAttrs[mNum].getAttributeKind();
        if ((akind == 0 ||   // stored
             akind == 1      // transient
            ) &&
            persKeyAttrs[mNum].isSelected())
        {
          // Example with attributes [A bulk, B skip, C skip, D]: column 1 yields an array whose
          // elements go to A, B and C in turn, then the loop stops at D, which reads column 2 in
          // the normal branch.
          if (persKeyAttrs[mNum].getAttrLoad() == AttributeDefImpl.ATTR_LOAD_BULK)
          {
            // One object column loads this attribute and the skipped ones after it.
            Object[] attrsMap = doLoadBulkFromResultSet(persKeyAttrs, mNum, rs, colNum++, txn);

            int aMapNum = 0;
            // Each pass stores one array element and advances mNum only when the next attribute is
            // a skip attribute, so mNum ends on the last attribute fed by this column and the
            // outer loop resumes after it.
            do
            {
              persKeyAttrs[mNum].setValueInSparseArray(attrsMap[aMapNum], newAttributeValues, entityRow, txn);

              if (
                 (mNum + 1 < attrCount) &&
                 (persKeyAttrs[mNum+1].getAttrLoad() == AttributeDefImpl.ATTR_LOAD_SKIP))
                mNum++;
              else
                break;
              aMapNum++;
            }
            while (true);
          }
          else
          {
            // Non-bulk attributes read one column each through their own loader, and the value
            // goes into the sparse array rather than the row.
            persKeyAttrs[mNum].setValueInSparseArray(persKeyAttrs[mNum].loadFromResultSet(rs, colNum++, txn), newAttributeValues, 
                    entityRow, txn );
          }
        }
      }

      // used only for select... 'for update' which will lock only one row
      if (rs.next())
      {
        // A second row for one key means the key did not identify a single row.
        throw new TooManyObjectsException(entityDef.getFullName(),
                                          entityRow.getPrimaryKey());
      }

      // Consistency is checked before attribute changes are notified.
      boolean isConsistent = true;
      // Unmodified rows read without a lock skip the check and just take the database values;
      // locked reads and rows with pending changes must match what the entity already holds.
      if (isLockAttributes || entityRow.getPostState() != EntityImpl.STATUS_UNMODIFIED)
        isConsistent = entityRow.checkConsistency(newAttributeValues, isLockAttributes);

      int numAttrChanged = 0;
      int[] attrIndices = new int[attrCount];
      Object[] oldAttrVals = new Object[attrCount];

      boolean[] lobChkMap = null;
      boolean hasLobs = false;

      // Lock all LOB attributes regardless of whether they were modified or not.
      if (isLockAttributes)
      {
        // LOB attributes are marked in lobChkMap by their attribute index so the loop below can
        // treat them specially.
        hasLobs = entityDef.hasLOBAttrs();
        if (hasLobs)
        {
          lobChkMap = new boolean[attrCount];
          ArrayList lobAttrs = entityDef.getLOBAttrs();
          int lobCnt = lobAttrs.size();

          // Init all to false.
          for (int i = 0; i < attrCount; i++)
          {
            lobChkMap[i] = false;
          }

          // Attrs defs that correspond to LOBs will be mapped to 'true'.
          for (int i = 0; i < lobCnt; i++)
          {
            lobChkMap[((AttributeDef)lobAttrs.get(i)).getIndex()] = true;
          }
        }
      }

      // Compares each database value with the cached one; attributes with pending edits keep the
      // edit and only their original value is replaced.
      for (int i = 0; i < attrCount; i++)
      {
        Object dbOldValue = newAttributeValues.get(i);

        if (hasLobs && lobChkMap[i])
        {
          // For a LOB that the client already holds, the server LOB is synced into the client
          // object and that object is used as the database value, so the comparison below sees the
          // same object.
          Object clntAttr = entityRow.mData.get(i);
          if (clntAttr != null)
          {
            LobInterface dbLob = (LobInterface)dbOldValue;
            ((LobInterface)clntAttr).syncServerLob(dbLob);
            dbOldValue = clntAttr;
          }
        }

        // Kind 0 or 1 matches the stored and transient attributes selected by buildSelectList;
        // other kinds are left untouched.
        if (persKeyAttrs[i].mKind == 0
            || persKeyAttrs[i].mKind == 1)
        {
          if (!entityRow.isAttributeChanged(i))
          {
            Object oldClntAttr = entityRow.mData.get(i);
            // A populated unchanged attribute is queued for notification when its value differs
            // from the database, or for every such attribute when the row is inconsistent.
            if (entityRow.isAttributePopulated(i) &&
                (!isConsistent || !JboEnvUtil.compareAttrVals(oldClntAttr, dbOldValue)))
            {
              attrIndices[numAttrChanged] = i;
              oldAttrVals[(numAttrChanged++)] = oldClntAttr;
            }
            entityRow.populateAttribute(i, dbOldValue);
          }
          else
          {
            // The pending edit stays in place and the database value becomes the baseline for
            // later optimistic comparisons.
            entityRow.mOrigData.set(i, dbOldValue);
          }
        }
      }

      // Notifications use trimmed arrays when only some attributes changed, in the same way as the
      // refresh in doEntityDML.
      if (numAttrChanged > 0)
      {
        if (numAttrChanged == attrCount)
        {
          entityRow.notifyAttributesChanged (attrIndices, oldAttrVals, false);
        }
        else
        {
          int[] chgAttrIndices = new int[numAttrChanged];
          Object[] chgAttrVals = new Object[numAttrChanged];
          System.arraycopy(attrIndices, 0, chgAttrIndices, 0, numAttrChanged);
          System.arraycopy(oldAttrVals, 0, chgAttrVals, 0, numAttrChanged);
          entityRow.notifyAttributesChanged(chgAttrIndices, chgAttrVals, false);
        }
      }

      // Raised after the cache already holds the database values, so the caller sees the current
      // data even though the lock or read is refused.
      if (!isConsistent)
        throw new RowInconsistentException(entityRow.getPrimaryKey());

      // The locked flag is set only when the row was found, unique and consistent.
      if (isLockAttributes)
        entityRow.setLocked(true);
    }
    catch(SQLException e)
    {
      // Error 54 is turned into AlreadyLockedException only for locking selects; for plain reads
      // it falls through to the generic DMLException.
      if (isLockAttributes && e.getErrorCode() == 54) // ORA-54: resource busy
        throw new AlreadyLockedException(e);
      if (e.getErrorCode() == 1410) // ORA-1410: invalid ROWID
      {
        throw new RowNotFoundException(true, entityDef.getName(),
                                       entityRow.getPrimaryKey());
      }
      if (Diagnostic.isOn())
      {
        Diagnostic.println("OracleSQLBuilderImpl.doEntitySelect failed...");
        Diagnostic.printStackTrace(e);
      }
      // Every other SQL failure becomes DMLException with message 26080 naming the entity.
      throw new DMLException(CSMessageBundle.class, entityRow,
                             entityRow.getTransPostHandle(),
                             "26080", new Object[]{entityDef.getName()},
                             e);
    }
    catch(Exception e)
    {
      // Exceptions raised on purpose in the try, such as RowAlreadyDeletedException,
      // TooManyObjectsException and RowInconsistentException, pass through unchanged; anything
      // else is wrapped.
      if (e instanceof JboException)
        throw (JboException)e;
      if (Diagnostic.isOn())
      {
        Diagnostic.println("OracleSQLBuilderImpl.doEntitySelect failed...");
        Diagnostic.printStackTrace(e);
      }
      throw new DMLException(CSMessageBundle.class, entityRow,
                             entityRow.getTransPostHandle(),
                             "26080", new Object[]{entityDef.getName()},
                             e);
    }
    finally
    {
      // Same handle cleanup as in doEntityDML: the state becomes 0 unless it is 2, and the handle
      // is always removed.
      if (handleCancellable != null)
      {
        if (handleCancellable.getState() != 2)
          handleCancellable.setState(0);
        txn.removeLongRunningDMLOperationHandle(handleCancellable);
      }
      // Parameters are cleared and the result set closed before the statement goes back to the
      // entity cache; a failure in this cleanup is only logged.
      try
      {
        if (stmt != null)
          stmt.clearParameters();

        if (rs != null)
          rs.close();

        eCache.freeStatement(stmt, 0); // the primary key's statement (key index 0)
      }
      catch(SQLException e)
      {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("doEntitySelect cleanup failed");
          Diagnostic.printStackTrace(e);
        }
      }

      if (InstrumentedEvent.isActive)
        InstrumentedEvent.endEvent(eventHandle);
    }
  }

    
  public void doStatementSetRowPrefetch(Statement st, int prefetch) throws SQLException
  {      
    // -1 leaves the driver's fetch size as it is; any other value is passed to setFetchSize.
    if (prefetch != -1)
        ((oracle.jdbc.OracleStatement)st).setFetchSize(prefetch);        
  }
   

  public void doStatementSetBindingStyle(Statement stmt, int bindingStyle)
  {
    // Style 1 disables JDBC escape processing so the text reaches the database as written; other
    // styles leave the statement unchanged. A driver error is rethrown as JboException.
    if (bindingStyle == 1)
    {
      try 
      {
        ((oracle.jdbc.OracleStatement)stmt).setEscapeProcessing(false);
      }
      catch (SQLException sqle) { throw new JboException(sqle); }
    }
  }

  public void doStatementSetBindingStyleDefault(Statement stmt)
  {
    // generate statement using oracle binding style
    doStatementSetBindingStyle(stmt, 1); 
  }



  /**
   * Thin wrapper that defines one column's type through the driver-specific interface, without a
   * length.
   */
  public void doPreparedStatementDefineColumnType( PreparedStatement ps, int position, 
                                                   int column_type) throws SQLException
  {
    ((oracle.jdbc.OraclePreparedStatement)ps).defineColumnType( position, column_type);
  }

  public void doPreparedStatementDefines(PreparedStatement stmt, AttributeDefImpl[] attrDefs)
  {
    // With the skip strategy no types are defined and the driver describes the columns itself.
    if (mUseCharLength == DEFINE_COLUMN_SKIP_DEFINES)
      return;

    try
    {
      // Positions count only selected attributes, so they follow the select-list order built from
      // the same definitions.
      int position = 1;
      for (int i = 0; i < attrDefs.length; ++i)
      {
        AttributeDefImpl attr = attrDefs[i];
        // Attributes with load mode 2 or with a kind other than 0 or 1 take no position in the
        // select list.
        if ((attr.mAttrLoad == 2) ||
            (attr.mKind != 0 &&
             attr.mKind != 1))
          continue;  // Skip attributes that are not selected
        switch (attrDefs[i].mType)
        {
        case Types.CHAR:
        case Types.VARCHAR:
          // Only character columns with a positive precision get a length; the no-length strategy
          // has no case in the inner switch and, like a precision of 0, falls through to the plain
          // define below.
          if (attr.mPrecision > 0)
          {
            switch (mUseCharLength)
            {
            case DEFINE_COLUMN_LENGTH_AS_CHARS:
              ((oracle.jdbc.OracleStatement)stmt).defineColumnTypeChars(position++,
                                          attr.mType,
                                          attr.mPrecision);
              continue;

            case DEFINE_COLUMN_LENGTH_AS_BYTES:
              ((oracle.jdbc.OracleStatement)stmt).defineColumnTypeBytes(position++,
                                          attr.mType,
                                          attr.mPrecision);
              continue;
            case DEFINE_COLUMN_LENGTH_JDBC_DEFAULT:
              ((oracle.jdbc.OracleStatement)stmt).defineColumnType(position++, 
                                          attr.mType,
                                          attr.mPrecision);
              continue;            
            }
          }
          // define without a length

        default:
          ((oracle.jdbc.OraclePreparedStatement)stmt).defineColumnType(position++,
                                          attrDefs[i].mType);
          // Every other type, and character columns without a length, are defined by type alone.
          break;
        }
      }
    }

    catch (SQLException e)
    {
      // Fall back to no defines at all
      try
      {
        ((oracle.jdbc.OraclePreparedStatement)stmt).clearDefines();
      }
      catch (SQLException ee) {}
    }
  }

  /**
   * Picks the loader by factory type: a DatumFactory builds the value from the column, no factory
   * converts getObject through TypeFactory to dataClass, and any other factory is used as a
   * CustomDatumFactory.
   */
  public Object doLoadFromResultSet(Object typeFactory, Object instance, Class dataClass, 
                                    byte attrType, ResultSet resultSet, int position, 
                                    DBTransactionImpl txn)
  {
    try
    {
      if (typeFactory instanceof DatumFactory)
      {
        return ((DatumFactory)typeFactory).createDatum(resultSet, position);
      }
      else if (typeFactory == null)
      {
        return TypeFactory.getInstance(dataClass, resultSet.getObject(position));
      }
      else
      {
        return ((oracle.jdbc.OracleResultSet)resultSet).
          getCustomDatum(position, (CustomDatumFactory)typeFactory);
      }
    }
    catch (JboException jboe)
    {
      // JboExceptions pass through unchanged; any other failure becomes AttributeLoadException
      // carrying the position, target class and whether a factory was used.
      if (Diagnostic.isOn()) Diagnostic.println("LoadFromResultSet failed (" + position +")");
      throw jboe;
    }
    catch (Exception e)
    {
      if (Diagnostic.isOn()) Diagnostic.println("LoadFromResultSet failed (" + position +")");
      throw new AttributeLoadException(position, dataClass,
                                              (typeFactory != null), e);
    }
  }

  /**
   * Reads one STRUCT column and spreads its attributes over the attribute definitions starting at
   * firstAttributeIndex, using the same bulk and skip rules as buildSelectList and doEntitySelect.
   */
  public Object [] doLoadBulkFromResultSet(AttributeDefImpl[] attrDefs,
                                           int firstAttributeIndex,
                                           ResultSet rs, int position, 
                                           DBTransactionImpl txn)
  {
    oracle.sql.STRUCT obs = null;
    Datum da[] = null;
    
    try
    {
      // The column value is converted to STRUCT; both the Java-typed and the Datum-typed attribute
      // arrays are kept so each attribute can use whichever its factory needs.
      obs = (oracle.sql.STRUCT)TypeFactory.getInstance(STRUCT.class, rs.getObject(position));
      Object[] attrs = obs.getAttributes();
      da = obs.getOracleAttributes();      

      ArrayList list = new ArrayList();      
      
      // i walks attribute definitions and k walks STRUCT attributes in step; the first definition
      // is always taken and each following one only while it is a skip attribute.
      int i = firstAttributeIndex;
      int k = 0;
      while (i < attrDefs.length) 
      {      
        AttributeDefImpl attrDef = attrDefs[i];
        
        if (k > 0 && attrDef.getAttrLoad() != AttributeDefImpl.ATTR_LOAD_SKIP) 
          break;
          
        Class cls = attrDef.getJavaType();
        CustomDatumFactory cdf = (CustomDatumFactory) attrDef.getTypeFactory();
        // An attribute with a CustomDatumFactory is built from the raw Datum and its SQL type;
        // otherwise the Java attribute value is converted to the attribute's Java type.
        Object value = cdf != null ? cdf.create(da[k],attrDef.getSQLType()):TypeFactory.getInstance(cls, attrs[k]);        
        list.add(value);      
        i++;
        k++;
      }
      // The array length equals the number of definitions consumed, which the caller's do-while
      // walks in step.
      return list.toArray();
    }
    catch (JboException jboe)
    {
      if (Diagnostic.isOn()) Diagnostic.println("LoadBulkFromResultSet failed (" + position +")");
      throw jboe;
    }
    catch (Exception e)
    {
      if (Diagnostic.isOn()) Diagnostic.println("LoadBulkFromResultSet failed (" + position +")");
      // Any non-Jbo failure, including a column that is not a STRUCT, becomes
      // AttributeLoadException reported against the STRUCT class.
      throw new AttributeLoadException(position, STRUCT.class,
                                             false, e);
    }
  }


  /**
   * Reads an out parameter after execution, with the same three factory paths as
   * doLoadFromResultSet.
   */
  public Object doLoadFromStatement(Object typeFactory, Object instance,
                                    Class dataClass, PreparedStatement stmt, 
                                    int position, Transaction txn)
  {
    try
    {
      // The cast assumes the statement was prepared as callable, which doEntityDML does whenever
      // the build step set mUseCallableStmt for a RETURNING or refresh part.
      OracleCallableStatement stmt2 = (OracleCallableStatement)stmt;
      if (typeFactory instanceof DatumFactory)
      {
        return ((DatumFactory)typeFactory).createDatum(stmt2, position);
      }
      else if (typeFactory == null)
      {
        return TypeFactory.getInstance(dataClass, stmt2.getObject(position));
      }
      else
      {
        return stmt2.getCustomDatum(position, (CustomDatumFactory)typeFactory);
      }
    }
    catch (JboException jboe)
    {
      if (Diagnostic.isOn()) Diagnostic.println("LoadFromStatement failed (" + position +")");
      throw jboe;
    }
    catch (Exception e)
    {
      if (Diagnostic.isOn()) Diagnostic.println("LoadFromStatement failed (" + position +")");
      throw new AttributeLoadException(position, dataClass,
                                              (typeFactory != null), e);
    }
  }

  public void setSavepoint(Connection conn, String name) throws SQLException
  {
    PreparedStatement st = null;
    try
    {
      // The savepoint name is concatenated into the statement text rather than bound.
      st = conn.prepareStatement("SAVEPOINT " + name);
      if (Diagnostic.isOn())
        Diagnostic.println("OracleSQLBuilder: SAVEPOINT '" + name + "'");
      doStatementSetBindingStyleDefault(st);
      // The statement is closed on success, and on failure it is closed before the SQLException is
      // rethrown.
      st.execute();
      st.close();
    }
    catch (SQLException sqle)
    {
      if (st != null)
        st.close();
      throw sqle;
    }
  }

  public void rollbackToSavepoint(Connection conn, String name) throws SQLException
  {
    PreparedStatement st = null;
    try
    {
      // Same shape as setSavepoint: the name is part of the text and the statement is closed on
      // both paths.
      st = conn.prepareStatement("ROLLBACK WORK TO SAVEPOINT " + name);
      doStatementSetBindingStyleDefault(st);      
      if (Diagnostic.isOn())
        Diagnostic.println("OracleSQLBuilder: ROLLBACK WORK TO SAVEPOINT '" + name + "'");
      st.execute();
      st.close();
    }
    catch (SQLException sqle)
    {
      if (st != null)
        st.close();
      throw sqle;
    }
  }

  public void releaseSavepoint(Connection conn, String name) throws SQLException
  {
    // Release is a no-op here; only a diagnostic line notes that it was skipped.
    if (Diagnostic.isOn())
      Diagnostic.println("OracleSQLBuilder: releaseSavepoint '" + name +
                         "' ignored");
  }

  /**
   * Oracle Jdbc driver supports Returning clause
   */
  public boolean supportsReturningClause()
  {
    return true;
  }

  /**
   * Oracle Jdbc driver supports row query
   */
  public boolean supportsRowNumQuery()
  {
    return true;
  }

  /**
  * Builds and returns exact Plain Jane SQL statement performing UPDATE of given EntityRow.
  * @param entityRow to update
  */
  public StringBuffer buildUpdateStatement(EntityImpl entityRow,
                                           AttributeDefImpl[] attrDefs,
                                           AttributeDefImpl[] retrieveAttrs,
                                           AttributeDefImpl[] retrieveIDs,
                                           boolean forceFullUpdate)
  {
    // The update text is built so that its placeholders run SET columns, then key WHERE, then
    // optimistic WHERE, matching the order bindUpdateStatement fills them.
    EntityDefImpl entityDef = (EntityDefImpl)entityRow.getEntityDef();

    String entSource = entityDef.mSource;
    // No attributes or no source table yields null, which doEntityDML treats as nothing to
    // execute.
    if (attrDefs.length == 0 || entSource == null)
    {
      return null;
    }

    String entityName = entityDef.getAliasName();
    AttributeDefImpl[] keyAttrDefs = entityDef.mPrimaryKeys;
    DBTransactionImpl txn = (DBTransactionImpl)entityRow.getDBTransactionImpl();
    // Under lock mode 3 or update-changed-columns only changed attributes go into SET; otherwise
    // every populated attribute is written.
    boolean isUsingWLock =  txn.getLockingMode() == 3;
    boolean isLocking = isUsingWLock || entityDef.isUpdateChangedColumns();

    // Calculate length of statement buffer. 60 bytes were allocated for insert/update keywords
    // and 45 bytes for each attribute considered.
    int stmtBufLen = 60 + 45 * (forceFullUpdate || !isLocking ? attrDefs.length : entityRow.getAttributeChangedCount());

    int refreshAttrsCount = 0;
    int refreshKeyAttrsCount = 0;

    if (!forceFullUpdate)
    {
      refreshAttrsCount =  (retrieveAttrs == null) ? 0 : retrieveAttrs.length;
      refreshKeyAttrsCount = (retrieveIDs == null) ? 0 : retrieveIDs.length;
      stmtBufLen += 60 + 45 * (refreshAttrsCount+refreshKeyAttrsCount);
    }

    // Room for the key columns of the WHERE clause.
    int compStmtLen = stmtBufLen + (45 * keyAttrDefs.length);
    StringBuffer sbDml = new StringBuffer(compStmtLen);
    // Here true means nothing has been appended yet: it turns false at the first SET column, and
    // if it is still true after the loop there is nothing to update.
    boolean needComma = true;
    int bindingStyle = entityDef.getBindingStyle();

    sbDml.append("UPDATE ").append(entSource).append(" ").append(entityName).
      append(" SET ");
    for (int i = 0; i < attrDefs.length; i++)
    {
      if (forceFullUpdate ||
          (isLocking ? entityRow.isAttributeChanged(attrDefs[i].getIndex()) :
                       entityRow.isAttributePopulated(attrDefs[i].getIndex())))
      {
        if (needComma)
          needComma = false;
        else
          sbDml.append(",");

        if (bindingStyle == 1)
        {
          // Named placeholders continue the transaction counter, so with a fresh counter the SET
          // columns take :1..:n and the key predicates carry on from n+1.
          sbDml.append(attrDefs[i].mColumnName).append("=:").append(txn.getNextBindVarNum());
        }
        else
        {
          sbDml.append(attrDefs[i].mColumnName).append("=?");
        }
      }
    }

    // Nothing to update
    if (needComma)
      return null;

    // Build WHERE clause. Assumes key values are always populated.
    entityRow.buildWhereClause(sbDml, keyAttrDefs, null);
    // The optimistic predicates are added after the key predicates and before any RETURNING
    // clause.
    if (isUsingWLock)
      buildOptUpdateWhereClause(entityRow, sbDml, attrDefs);

    // Collect and RETURN updated data in one shot when supported by database
    if (!forceFullUpdate && (refreshAttrsCount > 0 || refreshKeyAttrsCount >0) )
    {
      // With RETURNING, the refreshed columns come back through out parameters of the same
      // statement; without it a ";" ends the update, a separate refresh query is appended, and the
      // whole text must run as a block.
      if (entityDef.isUseReturningClause())
      {
        buildReturningClause(sbDml, txn, retrieveAttrs, retrieveIDs, false, bindingStyle == 1);
      }
      else
      {
        sbDml.append(";");
        txn.mUseCallableStmt = true;
        entityRow.buildRefreshSQL(sbDml, 2, retrieveAttrs, retrieveIDs, true);
      }
    }

    // The trailing ";" lets doEntityDML wrap the text in BEGIN ... END as a valid block.
    if (txn.mUseCallableStmt)
      sbDml.append(";");

    if (Diagnostic.isOn())
    {
      // The diagnostic flags any statement longer than the estimated capacity.
      int length = sbDml.length();
      Diagnostic.println("UPDATE buf " + entityDef.getName()+ ">#u "+
               "SQLStmtBufLen: " + compStmtLen + ", actual=" +  length +
               ((length > compStmtLen) ?  " ACT > COMP (UPD)!!!" : ""));
    }

    return sbDml;
  }



  protected void buildReturningClause(StringBuffer sbDml, DBTransactionImpl txn,
                                      AttributeDefImpl[] retAttrs, AttributeDefImpl[] retKeys,
                                      boolean forceFullRefresh, boolean useNamedBinds)
  {
    // A forced full refresh appends nothing and leaves mUseCallableStmt unchanged.
    if (forceFullRefresh)
      return;

    boolean hasAttribute =false;
    StringBuffer sbInto=null;

    int retKeyCount =  retKeys == null ? 0 : retKeys.length;
    int retAttrsCount =  retAttrs == null ? 0 : retAttrs.length;

    // Nothing to return leaves the text and the callable flag untouched; otherwise the flag is set
    // because out parameters need a callable statement.
    if (retKeyCount > 0 || retAttrsCount > 0)
    {
      sbInto = new StringBuffer(100);
      txn.mUseCallableStmt = true;
      sbDml.append(" RETURNING ");
    }

    // Post loop to collect PK refresh attrs
    for (int i = 0; i < retKeyCount; i++)
    {
      // Columns from retKeys come first, then retAttrs, and each gets a matching INTO placeholder,
      // e.g. keys [ID], attrs [VER], counter at 5 gives " RETURNING ID, VER INTO :5, :6".
      if (hasAttribute)
      {
        sbDml.append(SQL_COL_SEPARATOR);
        if (useNamedBinds)
          sbInto.append(", :").append(txn.getNextBindVarNum());
        else
          sbInto.append(", ?");
      }
      else
      {
        hasAttribute = true;
        if (useNamedBinds)
          sbInto.append(" INTO :").append(txn.getNextBindVarNum());
        else
          sbInto.append(" INTO ?");
      }
      sbDml.append(retKeys[i].mColumnName);
    }

    // Post loop to collect other refresh attrs
    for (int i = 0; i < retAttrsCount; i++)
    {
      if (hasAttribute)
      {
        sbDml.append(SQL_COL_SEPARATOR);
        if (useNamedBinds)
          sbInto.append(", :").append(txn.getNextBindVarNum());
        else
          sbInto.append(", ?");
      }
      else
      {
        hasAttribute = true;
        if (useNamedBinds)
          sbInto.append(" INTO :").append(txn.getNextBindVarNum());
        else
          sbInto.append(" INTO ?");
      }
      sbDml.append(retAttrs[i].mColumnName);
    }


    // The INTO list is collected separately and appended once after all returned columns.
    if (hasAttribute)
      sbDml.append(sbInto.toString());
  }

  /**
  * Binds values of a specified SQL INSERT PreparedStatement with values from entityRow.
  * @param entityRow to extract values from.
  * @param stmt to have value bindings.
  */
  public int bindInsertStatement(EntityImpl entityRow, PreparedStatement stmt,
                                 AttributeDefImpl[] attrDefs, AttributeDefImpl[] keys,
                                 AttributeDefImpl[] refAttrs, HashMap refreshData, boolean forceFullInsert) throws SQLException
  {
    int position = 1, i;
    AttributeDefImpl attrDef;
    EntityDefImpl entityDef = (EntityDefImpl)entityRow.getEntityDef();
    Object attrVal;
    Object data;

    DBTransactionImpl txn = (DBTransactionImpl)entityRow.getDBTransactionImpl();
    // Columns are chosen by the same rule as buildInsertStatement (forced, not locking, or
    // changed), so positions line up with the VALUES list.
    boolean isLocking = entityDef.isUpdateChangedColumns();

    for (i = 0; i < attrDefs.length; ++i)
    {
      attrDef = attrDefs[i];
      if (forceFullInsert || !isLocking || entityRow.isAttributeChanged(attrDef.mIndex))
      {
        // Peeked attrVal, which must be converted to SQL type.
        attrVal = entityRow.getAttributeInternal(attrDef.mIndex);
        // A null value, or a value whose storage conversion yields null, is bound as SQL NULL of
        // the attribute's type.
        data = (attrVal != null) ? attrDef.convertToStorage(attrVal, txn) : null;
        if (data != null)
        {
          if (Diagnostic.isOn())
          {
            Diagnostic.println("Insert binding param " + position + ": " +
                               data);
          }
          if (JDBCInteract.mDoTrace)        
            JDBCInteract.setObject(stmt, position, data, attrDef);
          stmt.setObject(position++, data);
        }
        else
        {
          int javaType = attrDef.mType;
          if (Diagnostic.isOn())
            Diagnostic.println("Insert binding null of type " + javaType +
                               " for " + (position));

          if (JDBCInteract.mDoTrace)
            JDBCInteract.setNull(stmt, position, javaType, attrDef);
          // Object and REF columns need the type name for a null bind, so the driver-specific
          // setNull overload with mObjectType is used.
          if (javaType == Types.STRUCT || javaType == Types.REF)
          {
            ((oracle.jdbc.OraclePreparedStatement)stmt).setNull(position++, javaType,
                                                                attrDef.mObjectType);
          }
          else
            stmt.setNull(position++, javaType);
        }
      }
    }


    boolean hasRefresh = false;

    if (refAttrs != null && refAttrs.length != 0)
    {
      hasRefresh = true;
      for (i = 0; i < refAttrs.length; ++i)
      {
        // Records which attribute each out parameter belongs to; doEntityDML reads these positions
        // back after execution.
        refreshData.put(new Integer(position), refAttrs[i]);

        // refreshed keys must also be registered
        if (JDBCInteract.mDoTrace)
          JDBCInteract.registerOutParameter(stmt, position, refAttrs[i].mType);

        ((CallableStatement)stmt).registerOutParameter(position++, refAttrs[i].mType);
      }
    }

    if (keys != null && keys.length != 0)
    {
      hasRefresh = true;
      for (i = 0; i < keys.length; ++i)
      {
        refreshData.put(new Integer(position), keys[i]);

        // refreshed keys must also be registered
        if (JDBCInteract.mDoTrace)
          JDBCInteract.registerOutParameter(stmt, position, keys[i].mType);

        ((CallableStatement)stmt).registerOutParameter(position++, keys[i].mType);
      }
    }

    // Without a returning clause the refresh statement needs its own key binds.
    if (hasRefresh && !entityDef.isUseReturningClause())
      position = bindWhereClause(entityRow, stmt, entityRow.getRefreshSQLKeyAttrs(1), null,
                                 position);
    // Returns the next free position, one past the last parameter bound or registered.
    return position;
  }



  /**
  * Binds values of a specified SQL UPDATE PreparedStatement with values from entityRow.
  * @param entityRow to extract values from.
  * @param stmt to have value bindings.
  */
  public int bindUpdateStatement(EntityImpl entityRow, PreparedStatement stmt,
                                 AttributeDefImpl[] attrDefs, AttributeDefImpl[] keys,
                                 AttributeDefImpl[] refAttrs, HashMap refreshData, boolean forceFullUpdate) throws SQLException
  {
    Object data;
    int position = 1;
    EntityDefImpl entityDef = (EntityDefImpl)entityRow.getEntityDef();
    AttributeDefImpl attrDef;
    Object attrVal;

    DBTransactionImpl txn = (DBTransactionImpl)entityRow.getDBTransactionImpl();
    boolean isUsingWLock =  txn.getLockingMode() == 3;
    // Must match buildUpdateStatement's selection rule so each SET placeholder gets the attribute
    // built into it.
    boolean isLocking = isUsingWLock || entityDef.isUpdateChangedColumns();

    for (int i = 0; i < attrDefs.length; ++i)
    {
      attrDef = attrDefs[i];
      int index = attrDef.mIndex;
      if (forceFullUpdate ||
          (isLocking ? entityRow.isAttributeChanged(index) :
                       entityRow.isAttributePopulated(index)))
      {
        // In forced full mode an unpopulated attribute is still bound, with whatever
        // getAttributeInternal returns; the diagnostic warns about it.
        if (Diagnostic.isOn() && forceFullUpdate &&
            !entityRow.isAttributePopulated(index))
        {
          Diagnostic.println("OracleSQLBuilder: warning - batch mode & attribute missing");
          Diagnostic.println("  entity: " + entityDef.getName() + ", attr: " + attrDef.getName() +
                             ", pk: " + entityRow.getPrimaryKey());
        }
        attrVal = entityRow.getAttributeInternal(index);
        data = (attrVal != null) ? attrDef.convertToStorage(attrVal, txn) : null;
        if (data == null)
        {
          int javaType = attrDef.mType;
          if (Diagnostic.isOn())
            Diagnostic.println("Update binding null of type " + javaType +
                               " for " + (position));

          if (JDBCInteract.mDoTrace)
            JDBCInteract.setNull(stmt, position, javaType, attrDef);
          if (javaType == Types.STRUCT || javaType == Types.REF)
          {
            ((oracle.jdbc.OraclePreparedStatement)stmt).setNull(position++, javaType,
                                                                attrDef.mObjectType);
          }
          else
            stmt.setNull(position++, javaType);
        }
        else
        {
          if (Diagnostic.isOn())
          {
            Diagnostic.println("Update binding param " + position + ": " +
                               data);
          }
          if (JDBCInteract.mDoTrace)
            JDBCInteract.setObject(stmt, position, data, attrDef);
          stmt.setObject(position++, data);
        }
      }
    }

    // Bind key data...
    position = bindWhereClause(entityRow, stmt, null, position);

    // Optimistic-lock binds follow the key binds, matching the order buildOptUpdateWhereClause
    // appended its predicates.
    if (isUsingWLock)
      position = bindOptUpdateWhereClause(entityRow, stmt, position);

    boolean hasRefresh = false;

    if (refAttrs != null && refAttrs.length != 0)
    {
      hasRefresh = true;
      for (int i = 0; i < refAttrs.length; ++i)
      {
        refreshData.put(new Integer(position), refAttrs[i]);
        // Out parameters here use getSQLType, while the insert path registers mType.
        int typeForAttr  = refAttrs[i].getSQLType();

        // Refreshed items must also be registered as output paramaters
        ((CallableStatement)stmt).registerOutParameter(position++, typeForAttr);

        if (JDBCInteract.mDoTrace)
          JDBCInteract.registerOutParameter(stmt, position-1, typeForAttr);
      }
    }

    if (keys != null && keys.length != 0)
    {
      hasRefresh = true;
      for (int i = 0; i < keys.length; ++i)
      {
        refreshData.put(new Integer(position), keys[i]);
        int typeForKey  = keys[i].getSQLType();

        // Refreshed keys must also be registered as output paramaters
        ((CallableStatement)stmt).registerOutParameter(position++, typeForKey);

        if (JDBCInteract.mDoTrace)
          JDBCInteract.registerOutParameter(stmt, position-1, typeForKey);
      }
    }
    // As on insert, a refresh query without RETURNING needs its own key binds after the out
    // parameters.
    if (hasRefresh && !entityDef.isUseReturningClause())
      position = bindWhereClause(entityRow, stmt, entityRow.getRefreshSQLKeyAttrs(2), null,
                                 position);

    return position;
  }

  /**
   * Binds a value to a specific WHERE clause parameter
   */
  protected int bindWhereAttrValue(EntityImpl entity,
                                   DBTransactionImpl txn,
                                   PreparedStatement stmt,
                                   AttributeDefImpl attrDef,
                                   int position,
                                   boolean isOptKeyMatch )
          throws SQLException
  {
    int attrIndex = attrDef.getIndex();

    // The original value is preferred so the WHERE clause matches the row as it was read; e.g. a
    // key edited from 10 to 11 still binds 10.
    Object keyData =
      entity.mOrigData.isPopulated(attrIndex) ?  entity.mOrigData.get(attrIndex) : entity.mData.get(attrIndex);

    int keyDataType = attrDef.mType;
    // A non-null value is converted and bound; when conversion yields null it is bound as NULL,
    // except in optimistic comparisons.
    if (keyData != null && !(keyData instanceof NullValue))
    {
      keyData = attrDef.convertToStorage(keyData, txn);
      if (keyData != null)
      {
        if (JDBCInteract.mDoTrace)
           JDBCInteract.setObject(stmt, position, keyData, attrDef);
 
        stmt.setObject(position++, keyData);
        // Only a real bind advances the position; a skipped optimistic null returns the position
        // unchanged.
        return position;
      }
      else if (!isOptKeyMatch)
      {
        if (JDBCInteract.mDoTrace)
           JDBCInteract.setNull(stmt, position, keyDataType, attrDef);

        stmt.setNull(position++, keyDataType);
      }
    }
    // For optimistic locking a null value is matched with IS NULL instead of a bind
    else if (!isOptKeyMatch)
    {
       // In this branch object and REF types get the type-named null; the converted-null branch
       // above uses plain setNull.
       if (JDBCInteract.mDoTrace)
          JDBCInteract.setNull(stmt, position, keyDataType, attrDef);
 
       if (keyDataType == Types.STRUCT || keyDataType == Types.REF)
          ((oracle.jdbc.OraclePreparedStatement)stmt).setNull(position++, keyDataType,
                                                             attrDef.mObjectType);
       else
          stmt.setNull(position++, keyDataType);
    }

    return position;
  }

  protected Object getROWID(EntityImpl entity)
  {
    // Reads the entity's value for the attribute mapped to the ROWID column.
    return entity.getAttributeValue(entity.getEntityDef().getAttributeDefImplByColumnName(ORACLE_ROWID_COLUMN));
  }

  /**
   * Appends a WHERE clause string to a passed in StringBuffer
   */
  public void buildWhereClause(EntityImpl entity, StringBuffer sbSelect, AttributeDefImpl[] keys, Object rowID)
  {
    EntityDefImpl entityDef = (EntityDefImpl)entity.getEntityDef();
    DBTransactionImpl txn = (DBTransactionImpl)entity.getDBTransactionImpl();
    int bindingStyle = entityDef.getBindingStyle();

    // false means no predicate written yet; it turns true after the first key so later keys are
    // joined with AND.
    boolean first = false;

    sbSelect.append(" WHERE ");

    for (int j = 0; j < keys.length; j++)
    {
      if (first)
        sbSelect.append(" AND ");
      else
        first = true;

      // Every key must be populated, because each one becomes a bound predicate; otherwise a
      // JboException names the entity and attribute.
      if (!entity.isAttributePopulated(keys[j].getIndex()))
        throw new JboException("Key attribute \"" + entityDef.getName() + "." + keys[j].getName() + "\" not populated");

      String columnName;
      if (keys[j].isObjectTableRef())
      {
        // A key that is an object table reference is compared as REF(alias) instead of a column.
        columnName = new StringBuffer().append("REF(").append((String)entityDef.getAliasName()).append(")").toString();
      }
      else
      {
        columnName = keys[j].getColumnName();
      }

      sbSelect.append(columnName);
      // Example with keys DEPTNO and EMPNO, named style and counter at 3: " WHERE DEPTNO=:3 AND
      // EMPNO=:4"; positional style gives "DEPTNO=? AND EMPNO=?".
      if (bindingStyle == 1)
      {
        sbSelect.append("=:").append(txn.getNextBindVarNum());
      }
      else
      {
        sbSelect.append("=?");
      }
    }
  }


  public void buildOptUpdateWhereClause(EntityImpl entity, StringBuffer sbSelect,
                                        AttributeDefImpl[] attrDefs)
  {
    DBTransactionImpl txn = (DBTransactionImpl)entity.getDBTransactionImpl();
    EntityDefImpl entityDef = (EntityDefImpl)entity.getEntityDef();
    int bindingStyle = entityDef.getBindingStyle();

    // With a change indicator column defined, only that column is compared; otherwise every
    // populated non-key attribute is compared.
    AttributeDefImpl changeIndColumn = entityDef.getChangeIndicatorColumn();

    if (changeIndColumn == null)
    {
      for (int j = 0; j < attrDefs.length; j++)
      {
        int indx = attrDefs[j].getIndex();
        // Keys are skipped because buildWhereClause already compares them, and unpopulated
        // attributes have no value to compare.
        if (attrDefs[j].isPrimaryKey() || !entity.isAttributePopulated(indx))
          continue;

        Object keyAttr = entity.mOrigData.isPopulated(indx) ?  entity.mOrigData.get(indx) : entity.mData.get(indx);
         // For optimistic locking, check using IS NULL or indicator value
        sbSelect.append(" AND ").append(attrDefs[j].getColumnName());
        // A null original value becomes " IS NULL" with no placeholder, which is why
        // bindWhereAttrValue binds nothing for nulls in optimistic mode.
        if (keyAttr == null || keyAttr instanceof NullValue)
        {
          sbSelect.append(" IS NULL");
        }
        else
        {
            if (bindingStyle == 1 )
               sbSelect.append("=:").append(txn.getNextBindVarNum());
            else
               sbSelect.append("=?");
         }
      }
    }
    // A change indicator column, if defined, is the only column compared.
    else
    {
        // An unpopulated change indicator cannot be compared, so the operation fails with
        // InvalidOperException 26047.
        if (!entity.isAttributePopulated(changeIndColumn.getIndex()))
        {
           throw new InvalidOperException(CSMessageBundle.class, "26047", new Object[] {entityDef.getName(),entity.getPrimaryKey()});
        }
        sbSelect.append(" AND ").append(changeIndColumn.getColumnName());
        if (bindingStyle == 1 )
           sbSelect.append("=:").append(txn.getNextBindVarNum());
        else
           sbSelect.append("=?");
    }

    return;
  }

  /**
  * Builds and returns exact Plain Jane SQL statement performing INSERT of given EntityRow.
  * @param entityRow to insert
  */
  public StringBuffer buildInsertStatement(EntityImpl entityRow, AttributeDefImpl[] attrDefs,
                                           AttributeDefImpl[] retKeys, AttributeDefImpl[] retAttrs,
                                           boolean forceFullInsert)
  {
    EntityDefImpl entityDef = (EntityDefImpl)entityRow.getEntityDef();
    String entName = entityDef.mSource;
    if (attrDefs.length == 0 || entName == null)
    {
      return null;
    }

    AttributeDefImpl attr;

    // Unlike the update path, the locking mode plays no part here; only update-changed-columns
    // limits the columns.
    boolean isLocking = entityDef.isUpdateChangedColumns();

    // Calculate length of statement buffer. 60 bytes were allocated for insert/update keywords
    // and 45 bytes for each attribute considered.
    int stmtBufLen = 60 + 45 * (forceFullInsert || !isLocking ? attrDefs.length : entityRow.getAttributeChangedCount());
    int refreshAttrsCount = 0;
    int refreshKeyAttrsCount = 0;

    if (!forceFullInsert)
    {
      refreshAttrsCount =  (retAttrs == null) ? 0 : retAttrs.length;
      refreshKeyAttrsCount =  (retKeys == null) ? 0 : retKeys.length;
      stmtBufLen += 60 + (45 * (refreshAttrsCount+refreshKeyAttrsCount));
    }

    boolean needComma = false;
    StringBuffer sbDml = new StringBuffer(stmtBufLen);

    boolean useNamedBinds = (entityDef.getBindingStyle() == 1);
    DBTransactionImpl txn = (DBTransactionImpl)entityRow.getDBTransactionImpl();
    sbDml.append("INSERT INTO ").append(entName).append("(");
    // The VALUES placeholders are built in parallel with the column list, e.g. columns A and B
    // with named binds from 1 give "INSERT INTO T(A,B) VALUES (:1,:2)".
    StringBuffer tmpBuf = new StringBuffer(100);
    for (int i = 0; i < attrDefs.length; i++)
    {
      attr = attrDefs[i];

      if (forceFullInsert || (!isLocking || entityRow.isAttributeChanged(attr.mIndex)))
      {
        if (needComma)
        {
          sbDml.append(",");
          if (useNamedBinds)
            tmpBuf.append(",:").append(txn.getNextBindVarNum());
          else
            tmpBuf.append(",?");
        }
        else
          if (useNamedBinds)
            tmpBuf.append(":").append(txn.getNextBindVarNum());
          else
            tmpBuf.append("?");

        sbDml.append(attr.mColumnName);
        needComma = true;
      }

    }

    // An insert with no columns is an error (InvalidOperException 26018), while the update path
    // returns null for the same case.
    if (!needComma)
    {
      throw new InvalidOperException(CSMessageBundle.class, "26018", new Object[] {entityDef.getName()});
    }
    // Rest of SQL statement after initial columns list. Use previously built buffer.
    sbDml.append(") VALUES (").append(tmpBuf.toString()).append(')');



    // Collect and RETURN key/refresh in one shot when supported by database
    if (!forceFullInsert && (refreshAttrsCount > 0 || refreshKeyAttrsCount > 0) )
    {
      if (entityDef.isUseReturningClause())
      {
        // Arguments go in as (retKeys, retAttrs) into buildReturningClause's (retAttrs, retKeys)
        // slots.
        buildReturningClause(sbDml, txn, retKeys, retAttrs, forceFullInsert, useNamedBinds);
      }
      else
      {
        sbDml.append(";");
        txn.mUseCallableStmt = true;
        // Without RETURNING, a ";" ends the insert and buildRefreshSQL appends the refresh query,
        // making the text a block.
        entityRow.buildRefreshSQL(sbDml, 1, retKeys, retAttrs, true);
      }
    }
    if(txn.mUseCallableStmt)
      sbDml.append(";");

     if (Diagnostic.isOn())
     {
        int length = sbDml.length();
        Diagnostic.println("INSERT buf " + entityDef.getName() + ">#i "+
               "SQLStmtBufLen: " + stmtBufLen + ", actual=" +  length +
               ((length > stmtBufLen) ?  " ACT > COMP (INS)!!!" : ""));
     }


    return sbDml;
  }


  /**
   * Returns a DELETE SQL statement string, using a LOCK WHERE clause if needed
   */
  public StringBuffer buildDeleteStatement( EntityImpl entityRow )
  {
    EntityDefImpl entityDef = (EntityDefImpl)entityRow.getEntityDef();
    String entSource = entityDef.mSource;
    if (entSource == null)
      return null;

    String entityName = entityDef.getAliasName();
    AttributeDefImpl[] keyAttrDefs = entityDef.mPrimaryKeys;

    AttributeDefImpl[] persAttrs = null;
    DBTransactionImpl txn = (DBTransactionImpl)entityRow.getDBTransactionImpl();
    // Under lock mode 3 every persistable attribute may become a predicate, so the capacity
    // estimate and the WHERE clause both grow.
    boolean useLock = txn.getLockingMode() == 3;

    // Example: 2 keys without locking give 60+90=150; 10 persistable attributes under locking give
    // 60+450=510.
    int compStmtLen = 60;
    if  (useLock)
    {
      // Need extra entries for the attributes as well
      persAttrs = entityDef.getPersistableAttributeDefImpls();
      compStmtLen += (45 * persAttrs.length);
    }
    else
    {
      compStmtLen += (45 * keyAttrDefs.length);
    }
    StringBuffer sbDelete = new StringBuffer(compStmtLen);

    sbDelete.append("DELETE FROM ").append(entSource).append(" ").
      append(entityName);

    // Key predicates always come first; optimistic predicates are appended after them.
    entityRow.buildWhereClause(sbDelete, keyAttrDefs, null);

    // With optimistic locking the other attributes are compared as well
    if (useLock)
      buildOptUpdateWhereClause(entityRow, sbDelete, persAttrs);

    // Nothing in this method sets the flag, so the ";" appears only if it was already set before
    // this call.
    if(txn.mUseCallableStmt)
      sbDelete.append(";");

    if (Diagnostic.isOn())
    {
       int length = sbDelete.length();
       Diagnostic.println("DELETE buf " + entityDef.getName()+ ">#u "+
                  "SQLStmtBufLen: " + compStmtLen + ", actual=" +  length +
                  ((length > compStmtLen) ?  " ACT > COMP (DEL)!!!" : ""));
    }

    return sbDelete;
  }


  /**
   * Append the select list for a standard query
   */
  public void buildSelectList(StringBuffer sbSelect, AttributeDefImpl[] fetchAttrDefs,String entityName)
  {
    String columnName;
    boolean first = true;
    for ( int i = 0 ; i < fetchAttrDefs.length ; i++ )
    {
      // See if this attr should be included in select (stored or transient)
      byte akind = fetchAttrDefs[i].getAttributeKind();
      // Kinds 0 and 1 are the stored and transient attributes; all other kinds are left out of the
      // select list.
      if (akind == 0 || akind == 1)
      {
        if (!first)
          sbSelect.append( SQL_COL_SEPARATOR );
        first = false;
        //
        // Append column based on load strategy
        //
        if (fetchAttrDefs[i].isObjectTableRef())
        {
          // An object table reference is read as REF(alias) rather than as a column.
          columnName = new StringBuffer().append("REF(").append((String)entityName).append(")").toString();
        }
        else
        {
          if (fetchAttrDefs[i].getAttrLoad() == AttributeDefImpl.ATTR_LOAD_BULK)
          {
            // A bulk attribute reads the whole row object as VALUE(alias), and the skip attributes
            // after it take no column, e.g. [A bulk, B skip, C] gives "VALUE(e), C".
            columnName = new StringBuffer().append("VALUE(").append((String)entityName).append(")").toString();

            // Scroll thru any following attributes which
            // are loaded as a result of reading this table value.
            do
            {
              if(i + 1 < fetchAttrDefs.length && fetchAttrDefs[i +1].getAttrLoad() == AttributeDefImpl.ATTR_LOAD_SKIP)
                i++;
              else
                break;
            } while(true);
          }
          else
          {
            columnName = fetchAttrDefs[i].getColumnName();
          }
        }
        sbSelect.append( columnName );
      }
    }
  }

  /**
   * Append the where clause and select list for a standard query
   */
  public void buildSelectString( DBTransactionImpl txn,
                                 StringBuffer sbSelect,
                                 String entSource,
                                 String entityName,
                                 AttributeDefImpl[] fetchAttrDefs,
                                 boolean doIntoForBinding,
                                 int bindingStyle )
  {
    // Select the list
    sbSelect.append( "SELECT " );
    // The select list decides the column order that doPreparedStatementDefines and the result-set
    // loops rely on.
    buildSelectList(sbSelect, fetchAttrDefs, entityName);

    // The INTO list gets placeholders only for kind 0 attributes, while the select list also
    // includes kind 1.
    if (doIntoForBinding) // assumes SELECT .. INTO
    {
       sbSelect.append( " INTO " );
       boolean first = true;
       for ( int i = 0 ; i < fetchAttrDefs.length ; i++ )
       {
          // See if this attr should have bind place holder (stored attributes only)
          if(fetchAttrDefs[i].getAttributeKind() == 0)
          {
             if (!first)
                 sbSelect.append(SQL_COL_SEPARATOR);
             first = false;
             
             if (bindingStyle == 1 )
                 sbSelect.append(":").append(txn.getNextBindVarNum());
             else
                 sbSelect.append("?");
          }
       }
    }
    // append FROM clause
    sbSelect.append( " FROM " ).append( entSource ).append( " " ).
        append( entityName );

    if (Diagnostic.isOn())
    {
      Diagnostic.println("Built select: '" + sbSelect.toString() + "'");
    }
  }

  /**
   * Generate a PK based REF.
   * @see oracle.jbo.server.BaseSQLBuilderImpl#generatePKBasedRef( EntityImpl )
   */
  public Object generatePKBasedRef(EntityImpl entity)
  {
      DBTransactionImpl txn = (DBTransactionImpl)entity.getDBTransactionImpl();
      EntityDefImpl entityDef = (EntityDefImpl)entity.getEntityDef();
      int bindingStyle = entityDef.getBindingStyle();

      String source = entityDef.getSource();
      AttributeDefImpl[] pkDefs = entityDef.getPrimaryKeys();

      StringBuffer buf = new StringBuffer(100);
      // Restarts named placeholders so the key arguments of make_ref are :1..:n.
      txn.mBindVarNum = 1;
      buf.append("select make_ref(").append(source);

      // One placeholder per primary key, e.g. two keys with named binds give "select make_ref(SRC,
      // :1, :2) from dual".
      for(int i = 0; i < pkDefs.length; ++i)
      {
          buf.append(SQL_COL_SEPARATOR);
          if (bindingStyle == 1 )
              buf.append(":").append(txn.getNextBindVarNum());
          else
              buf.append("?");
      }

      buf.append(") from dual");
      PreparedStatement ps = txn.createPreparedStatement(buf.toString(), 1);
      doStatementSetBindingStyle(ps, bindingStyle);

      if (Diagnostic.isOn())
      {
           Diagnostic.println("Prepared SQL statement in generatePKBasedRef...");
           Diagnostic.println(buf.toString());
      }

      ResultSet result = null;
      Object refObj = null;
      try
      {
          // The key values fill the make_ref arguments in primary key order.
          bindWhereClause(entity, ps, null, 1);
          result = ps.executeQuery();

          if (JDBCInteract.mDoTrace)
            JDBCInteract.executeQuery(ps);

          result.next();
          // The first column of the single row is wrapped as the Ref domain type.
          refObj = TypeFactory.getInstance("oracle.jbo.domain.Ref", 
                                           "oracle.sql.Datum",
                                           result.getObject(1));
      }
      catch (SQLException e)
      {
          // Any SQL failure becomes DMLException 26045; the result set and statement are still
          // closed in finally, and close errors are ignored.
          throw new DMLException(CSMessageBundle.class, entity,
                                 entity.getTransPostHandle(),
                                 "26045",
                                  new Object[] {entityDef.getName()}, e);
      }
      finally
      {
          try
          {
             if(result != null)
             {
                result.close();
                result = null;
             }
             if(ps != null)
             {
                ps.close();
                ps = null;
             }
          } catch(SQLException e) {}
      }
      return refObj;
  }

  /**
   * Generates values for the Ref and OID attributes of an Ref/OID structure and
   * returns them in an Object[] array. The Object at index 0 is the Ref
   * instance, while at index 1 is the OID.
   * @see oracle.jbo.server.BaseSQLBuilderImpl#generateRefAndOID( EntityImpl )
   *
   */
  public Object[] generateRefAndOID(EntityImpl entity)
  {
      DBTransactionImpl txn = (DBTransactionImpl)entity.getDBTransactionImpl();
      Statement stmt = txn.createStatement(1);
      EntityDefImpl entityDef = (EntityDefImpl)entity.getEntityDef();
      doStatementSetBindingStyle(stmt, entityDef.getBindingStyle());

      String source = entityDef.getSource();

      StringBuffer buf = new StringBuffer(200);
      // The inline view returns one generated oid; the outer query reads it twice, as column 1
      // directly and inside make_ref as column 2.
      buf.append("select a.oid, make_ref(").append(source).
          append(", a.oid) from ").
          append("(select /*+ NO_MERGE +*/ sys_op_guid() as oid").
          append(" from dual) a");

      if (Diagnostic.isOn())
      {
           Diagnostic.println("Executing SQL in generateRefAndOID...");
           Diagnostic.println(buf.toString());
      }

      ResultSet result = null;
      Object[] refOIDObj = null;
      try
      {
          result = stmt.executeQuery(buf.toString());

          if (JDBCInteract.mDoTrace)
            JDBCInteract.executeQuery(stmt);

          result.next();
          refOIDObj = new Object[2];
          // Index 0 holds the Ref built from column 2 and index 1 the oid text from column 1, as
          // the Javadoc promises.
          refOIDObj[0] = TypeFactory.getInstance("oracle.jbo.domain.Ref",
                                                 "oracle.sql.Datum",
                                                 ((oracle.sql.Datum)result.getObject(2)));
          refOIDObj[1] = result.getString(1);
      }
      catch (SQLException e)
      {
          // A SQL failure becomes DMLException 26042; cleanup in finally ignores close errors.
          throw new DMLException(CSMessageBundle.class, entity,
                                 entity.getTransPostHandle(),
                                 "26042",
                                             new Object[]{entityDef.getName()}, e);
      }
      finally
      {
          try
          {
             if(result != null)
             {
                result.close();
                result = null;
             }
             if(stmt != null)
             {
                stmt.close();
                stmt = null;
             }
          } catch(SQLException e) {}
      }
      return refOIDObj;
  }

  public boolean isStreamType(int sqlType)
  {
    // Linear scan over the seven ids in streamTypeIds.
    for (int i = 0; i < streamTypeIds.length; i++)
    {
      if (sqlType == streamTypeIds[i])
        return true;
    }

    return false;
  }

  public Vector getSchemaList(Connection conn) throws Exception
  {
    Statement stmt = null;
    ResultSet rset = null;
    Vector v = new Vector();

    // A null connection gives an empty vector without querying.
    if (conn != null)
    {
      try
      {
        stmt = conn.createStatement();
        String sqlStmt = "SELECT username FROM all_users ORDER BY 1";

        if (Diagnostic.isOn())
        {
            Diagnostic.println("ORACLE: using '" + sqlStmt + "'");
        }
        rset = stmt
                .executeQuery( sqlStmt);

        // walk through the result set...
        while (rset.next())
        {
          String s = rset.getString(1);

          v.addElement(s);
        }
      }
      catch (Exception e1)
      {
        // Query errors are swallowed and only logged, so the caller may receive an empty or
        // partial list.
        if (Diagnostic.isOn())
        {
           Diagnostic.println("Error: "+ e1.getMessage());
        }
      }
      finally
      {
          try
          {
            if(rset != null)
            {
              rset.close();
              rset = null;
            }
            if(stmt != null)
            {
              stmt.close();
              stmt = null;
            }
          } catch (SQLException sqle) {}
      }
    }

    return v;
  }

  /**
   * Compile an ArrayList of Tables for schemas
   * passed in the schema vector.
   */
   
  public ArrayList getTables(Connection conn, String callingSchema, String schemaToSearch
   , boolean incTables, boolean incSyns, boolean incViews, boolean incMVs) 
   throws Exception
  {
    // Convenience overload that keeps nested tables in the list.
    return getTables(conn, callingSchema, schemaToSearch, incTables, incSyns, incViews, incMVs, true);      
  }
  
  public ArrayList getTables(Connection conn, String callingSchema, String schemaToSearch
  , boolean incTables, boolean incSyns, boolean incViews, boolean incMVs, boolean incNestedTables) 
  throws Exception
  {
     ResultSet rset = null;
     Statement stmt = null;
     ArrayList tableList = new ArrayList();
     // Get Tables, Views, Synonyms for schema
     try
     {
        // A null statement means no object type was requested, and the method returns an empty
        // list.
        String sqlStmt = getTableListSqlStatement(callingSchema, schemaToSearch, incTables, incSyns, incViews, incMVs,false,incNestedTables);
   
        if (sqlStmt != null)
        {

          stmt = conn.createStatement();
          ((OracleStatement)stmt ).setFetchSize(100);
          rset = stmt.executeQuery( sqlStmt);
  
          String schemaName = callingSchema;
          String tableName = null;
  
          while ( rset.next() )
          {
              tableName = rset.getString(1);
              // When searching one's own schema the names stay unqualified; otherwise the owner
              // from column 2 decides qualification.
              boolean callingIsSchema = schemaToSearch != null &&
                  schemaToSearch.equalsIgnoreCase(callingSchema);
              if( !callingIsSchema )
              {
                  schemaName = rset.getString(2);
              }
  
              // Names owned by the caller or by PUBLIC stay bare; others become "OWNER.NAME", e.g.
              // caller APP and row (ORDERS, SALES) gives "SALES.ORDERS".
              if( callingIsSchema || schemaName.equalsIgnoreCase(callingSchema)
                  || schemaName.equalsIgnoreCase("PUBLIC") )
              {
                  tableList.add(tableName);
              }
              else
              {
                  tableList.add( schemaName+"."+tableName);
              }
          }
        }
     }
     catch( SQLException e1 )
     {
       throw e1;
     }
     catch( Exception e2 )
     {
       throw e2;
     }
     finally
     {
        try
        {
           if (rset != null)
           {
             rset.close();
           }
           if (stmt != null)
           {
              stmt.close();
           }
        }
        catch( SQLException e3) {}
     }
     return tableList;
  }


    protected boolean needsQuotedTableName( String tableName )
    {
        // Quotes are needed when the name does not already start with the left quote mark and it
        // has lower-case letters, a space or a leading digit, e.g. "Order Items" and "1TAB" need
        // them while "ORDERS" does not.
        boolean needQuotes = false;
        // See if quotes are needed
        if (tableName != null &&
                tableName.length() > 0 &&
            tableName.charAt(0) != getQuotationMarkLeft().charAt(0))
        {
            if (!tableName.toUpperCase().equals(tableName) ||
                tableName.indexOf(" ") != -1 ||
                Character.isDigit(tableName.charAt(0)))
            {
                needQuotes = true;
            }
        }
        return needQuotes;
    }

    protected static String getTableListSqlStatement(String callingSchema, String schemaToSearch, 
               boolean incTables, boolean incSyns, boolean incViews, boolean incMVs, boolean countOnly)
    {
      // Convenience overload that keeps nested tables.
      return getTableListSqlStatement(callingSchema, schemaToSearch, incTables, incSyns, incViews, incMVs,countOnly,true);
    }

    /**
     * Builds the query that lists the table objects of a schema.
     * 1. If schemaToSearch equals callingSchema, the user_* dictionary
     *    views are queried.
     * 2. Otherwise the all_* dictionary views are queried for the objects
     *    owned by schemaToSearch.
     * 3. If schemaToSearch is null or empty, the all_* dictionary views are
     *    queried for the objects of all schemas.
     *
     * @param schemaToSearch -- The Schema to search for in the all_* dictionary
     *               views.
     * @param incNestedTables -- Whether nested tables are kept in the list.
     *
     * @return String -- A SQL statement that queries for all table objects
     * in the given schema or null if object types are not in the search  
     */
   protected static String getTableListSqlStatement(String callingSchema, String schemaToSearch, 
             boolean incTables, boolean incSyns, boolean incViews, boolean incMVs, boolean countOnly, 
             boolean incNestedTables)
    {
       String objectTypeQuery = null;
       // With no object type requested nothing is built and null is returned.
       if( incTables || incSyns || incViews || incMVs ) {
          String tableTypePart = "";
          String synUnion = "";
          String tableMinus = "";
          String mViewUnion = "";
          String mViewUnion2 = "";
          // When nested tables are excluded, the user's nested tables are subtracted by MINUS just
          // before the ORDER BY.
          String nestedMinus = (incNestedTables)? "" : " MINUS SELECT table_name, table_type_owner FROM user_nested_tables ";
               
          // contruct object part of query
          if( incTables ) {
            tableTypePart = addSqlTypeText(tableTypePart,"TABLE");
            // Add Mat Views to exclude from table list
            tableMinus = " MINUS SELECT container_name, owner from all_mviews ";
          }
          if( incViews )
             tableTypePart = addSqlTypeText(tableTypePart,"VIEW");
  
          if( incSyns )
          {
             tableTypePart = addSqlTypeText(tableTypePart, "SYNONYM");
             // public synonyms of tables and views; synonyms with no object are excluded
             synUnion = " UNION SELECT syn.synonym_name, syn.owner from all_synonyms syn " +
               "where owner='PUBLIC' and exists " +
               "(select objs.object_name from all_objects objs " +
               "where objs.object_name=syn.table_name and objs.owner=syn.table_owner " +
               "and (object_type='TABLE' or object_type='VIEW')) ";
          }
  
          if( incMVs ) 
          {
             mViewUnion = " UNION SELECT mview_name, owner from all_mviews ";
             mViewUnion2 = " UNION SELECT mview_name, owner from user_mviews ";
             // if not including regular tables only MV's chosen;
             // Ensure we allow the MV's to be included
             if( tableTypePart.length() == 0 )
                tableTypePart = "1=2";
          }
          if ( tableTypePart.length() != 0 )
          {
              String selName = null;
              String fromPart = "all_objects";
              String orderByPart = "1";
    
               // Example: tables and views give "((object_type = 'TABLE') OR (object_type =
               // 'VIEW')) " followed by the MINUS part for materialized-view containers.
               String objectTypeQuery_both =
                 "("+tableTypePart+") " +
                 ((synUnion.length() > 0)?synUnion:"") +
                 ((tableMinus.length() > 0)?tableMinus:"") +
                 ((mViewUnion.length() > 0)?mViewUnion:"");

              if ( schemaToSearch == null || schemaToSearch.length() == 0 )
              {
                  // Get all tables across all schemas.
                  selName = "object_name, owner";
                  objectTypeQuery =  objectTypeQuery_both;
                  orderByPart = "2, 1";
              }
              else if ( schemaToSearch.equalsIgnoreCase(callingSchema) )
              {
                  // Get all tables for the calling Schema.
                  selName = "object_name, '"+escapeSqlLiteral(JboDTUtils.getCorrectCaseTableName(callingSchema))+"'";
                  fromPart = "user_objects ";
                   objectTypeQuery = 
                     "("+tableTypePart+") " +
                     ((synUnion.length() > 0)?synUnion:"") +
                     ((tableMinus.length() > 0)?tableMinus:"") +
                     ((mViewUnion2.length() > 0)?mViewUnion2:"");

              }
              else
              {
                  selName = "object_name, owner ";
                  String schemaLiteral = escapeSqlLiteral(schemaToSearch);
                  // For another schema every part is restricted by owner, e.g. tables only in
                  // SALES gives "((object_type = 'TABLE')) AND (owner = 'SALES')  MINUS ... where
                  // (owner = 'SALES') ".
                  objectTypeQuery =
                     "("+tableTypePart+") AND (owner = '"+schemaLiteral+"') "+
                     ((synUnion.length() > 0)? synUnion: "") +
                     ((tableMinus.length() > 0)?
                     (tableMinus + "where (owner = '"+schemaLiteral+"') "):"") + 
                     ((mViewUnion.length() > 0)?(mViewUnion + "where (owner = '"+schemaLiteral+"') "):"");
              }

              // Listing queries are ordered by name, or by owner then name across all schemas;
              // count queries skip ORDER BY and are wrapped in SELECT COUNT(*) below.
              if (!countOnly)
                  objectTypeQuery = objectTypeQuery + nestedMinus + " ORDER BY "+ orderByPart;
              else
                  objectTypeQuery = objectTypeQuery + nestedMinus;
  
              objectTypeQuery =
                "SELECT "+selName+" from "+fromPart+" where "+objectTypeQuery;
              if (countOnly)
                objectTypeQuery = "SELECT COUNT(*) FROM (" + objectTypeQuery + ")";
                
            if( Diagnostic.isOn() )
               Diagnostic.println("Tables: '" + objectTypeQuery + "'");
          }
       }
  
       // return query string -- could be null
       return objectTypeQuery;
    }

   private static String escapeSqlLiteral(String value)
   {
      // Doubles each single quote so the value fits inside a SQL literal, e.g. O'HARA becomes
      // O''HARA; null and quote-free values are returned unchanged.
      if (value == null || value.indexOf('\'') < 0)
         return value;
      StringBuffer sb = new StringBuffer(value.length() + 8);
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         if (c == '\'')
            sb.append('\'');
         sb.append(c);
      }
      return sb.toString();
   }

   protected static String addSqlTypeText(String whereClause, String modType){
      // Joins type tests with OR, e.g. "" plus TABLE gives "(object_type = 'TABLE')", and adding
      // VIEW appends " OR (object_type = 'VIEW')".
      if( whereClause.length() != 0 )
          whereClause = whereClause.concat(" OR ");
      return whereClause.concat("(object_type = '"+modType+"')");
   }

     public ArrayList getConstraintsList( Connection conn,
                                       String catalog,
                                       String schemaName,
                                       String tableName)
    throws SQLException
    {      
        if( Diagnostic.isOn() )
           Diagnostic.println("OracleSQLBuilder: searching for constraints on table: '" + tableName + "'");

        ArrayList constList = new ArrayList();
        OracleResultSet rs = null;
        PreparedStatement st = null;
        
        String baseTableName;
        String cTableName;
        String cSchemaName;
        int sqlArgNum = 1;
        int tableArg = 0;
        int ownerArg = 0;

        
        // A non-null catalog is ignored, and this warning prints even when diagnostics are off.
        if(catalog != null)
            Diagnostic.println("OracleSQLBuilder: warning - catalog being ignored");

        cSchemaName = schemaName.toUpperCase();

        // Get the base table in case we've been given a synonym
        baseTableName = getBaseTable(conn, cSchemaName, tableName);

        String baseSchema = JboDTUtils.getSchema( baseTableName );
        if( baseSchema != null )
        {
            cSchemaName = baseSchema;
            baseTableName = JboDTUtils.getTable( baseTableName );
        }

        // Remove any quotes and convert names to all caps if not delimited
        cSchemaName = JboDTUtils.stripQuotesAndUpper(cSchemaName);
        cTableName = JboDTUtils.stripQuotesAndUpper(baseTableName);

        // Placeholders are numbered in the order they appear: table first, then owner, so with
        // both present the table is ?1 and the owner ?2, while an owner alone is ?1.
        if (cTableName != null)
        {
            tableArg = sqlArgNum;
            sqlArgNum++;
        }
        if (cSchemaName != null)
        {
            ownerArg = sqlArgNum;
        }

        try
        {
            // A product version starting with "Oracle7" selects the query that returns fixed
            // values for the deferrable, deferred and validated columns.
            if ( conn.getMetaData().getDatabaseProductVersion().startsWith("Oracle7") )
            {
                if (Diagnostic.isOn())
                    Diagnostic.println("Using Oracle7 compatibility query for constraints");
        
                st = conn.prepareStatement( "SELECT p.owner,p.constraint_name,p.constraint_type, p.table_name, p.search_condition," +
                                            "decode(p.delete_rule, 'CASCADE', 1, 0) as delete_rule," +
                                            "decode(p.status, 'ENABLED', 1, 0) as status," +
                                            "2 as deferrable," +
                                            "0 as deferred," +
                                            "1 as validated," +
                                            "pc.column_name,pc.position,p.r_constraint_name,p.r_owner " +
                                            "FROM all_cons_columns pc,all_constraints p " +
                                            "WHERE pc.owner = p.owner AND pc.constraint_name = p.constraint_name AND pc.table_name = p.table_name" +
                                            (tableArg != 0?" AND p.table_name = ?":"") +
                                            (ownerArg != 0?" AND p.owner = ?":"") +
                                            " ORDER BY p.owner, p.constraint_name, pc.position");
            }
            else
            {    
                if (Diagnostic.isOn())
                    Diagnostic.println("Using Oracle8 query for constraints");
        
                st = conn.prepareStatement( "SELECT p.owner, p.constraint_name," +
                                            "p.constraint_type, p.table_name, p.search_condition," +
                                            "decode(p.delete_rule, 'CASCADE', 1, 0) as delete_rule," +
                                            "decode(p.status,'ENABLED', 1, 0) as status," +
                                            "decode(p.deferrable, 'NOT DEFERRABLE', 2, 0) as deferrable," +
                                            "decode(p.deferred, 'IMMEDIATE', 0, 1) as deferred," +
                                            "decode(p.validated, 'VALIDATED', 1, 0) as validated," +
                                            "pc.column_name,pc.position,p.r_constraint_name,p.r_owner " +
                                            "FROM all_cons_columns pc,all_constraints p " +
                                            "WHERE pc.owner = p.owner AND pc.constraint_name = p.constraint_name AND pc.table_name = p.table_name" +
                                            (tableArg != 0?" AND p.table_name = ?":"") +
                                            (ownerArg != 0?" AND p.owner = ?":"") +
                                            " ORDER BY p.owner, p.constraint_name, pc.position");
            }                                   

            // Bind the table and owner qualifiers that are present.
            if( tableArg != 0 )
                st.setString( tableArg, cTableName );
            if( ownerArg != 0 )
                st.setString( ownerArg, cSchemaName );

            // Execute the statement to get the constraints for the table
            rs = (OracleResultSet)st.executeQuery();
            // Get the constraint results
            while( rs.next() )
            {
                // Each row becomes a 14-element array in select-list order: names and conditions
                // as strings, and rule, status, deferral, validation and position as Integers.
                Object[] cRow = new Object[14];

                for( int z = 0; z < 14; z++ )
                {
                    switch (z)
                    {
                    case(0) : // table owner
                    case(1) : // constraint name
                    case(2) : // constraint type
                    case(3) : // table name
                    case(4) : // search condition
                    case(10): // column
                    case(12): // referenced constraint
                    case(13): // referenced owner
                        Object stringVal = rs.getString( z + 1);
                        cRow[z] = stringVal;
                        break;

                    case(5) : // delete rule
                    case(6) : // status
                    case(7) : // deferrable
                    case(8) : // deferred
                    case(9) : // validated
                    case(11): // position
                        Object intVal = new Integer( rs.getInt( z + 1 ));
                        cRow[z] = intVal;
                        break;
                    }
                }
                constList.add( cRow );
                // Each array is passed to dumpConstraint as it is added to the list.
                dumpConstraint( cRow );
            }
        }
        finally
        {
            // Close the statement and resultset
            if( rs != null ) rs.close();
            if( st != null ) st.close();
        }

        if( Diagnostic.isOn() )
            Diagnostic.println("OracleSQLBuilder: found " + constList.size() + " constraints for table: '" + cTableName + "'");

        return constList;
    }



    public String getBaseTable( Connection conn, String callingUser, String tableName) 
    throws SQLException
    {
        // Starts from the given name, so if any step throws the caller gets the original text
        // back.
        String baseTable = tableName;
        String userName = callingUser;
        String table = tableName;
        ArrayList nameElements;

        try
        {
            // A schema prefix in the name overrides callingUser for resolution.
            String schema = JboDTUtils.getSchema( table );
            if (schema != null)
            {
                userName = schema;
                table = JboDTUtils.getTable( table );
            }

            // Remove any quotes and convert name to all caps if not delimited
            userName = JboDTUtils.stripQuotesAndUpper(userName);
            baseTable = JboDTUtils.stripQuotesAndUpper(table);

            // Resolution order: a real table or view under the user, then a synonym owned by the
            // user, then a PUBLIC synonym.
            if( !resolveTableName( conn, userName, baseTable ) )
            {
                // May be a user or public synonym, try to resolve
                nameElements = resolveSynonymToTable( conn, userName, baseTable );
                if( nameElements != null)
                {
                    userName = (String)nameElements.get(0);
                    baseTable = (String)nameElements.get(1);
                }
                else
                {
                    // Add check to see if Public Synonyms exist
                    nameElements = resolveSynonymToTable(conn, "PUBLIC", baseTable);
                    if (nameElements != null)
                    {
                        userName = (String)nameElements.get(0);
                        baseTable = (String)nameElements.get(1);
                    }
                }
            }
            // If the basetable has lower case letters or spaces it is a
            // quoted name so it needs to have quotes added to it.
            if( !baseTable.toUpperCase().equals(baseTable) || baseTable.indexOf(" ") != -1 )
            {
                baseTable = "\"" + baseTable + "\"";
            }
            // Qualify the table with its owner if it differs from the calling user.
            if( !(callingUser == null || userName == null) )
            {
                // Example: caller APP and synonym ORDERS_SYN pointing to SALES.ORDERS gives
                // "SALES.ORDERS"; the owner is omitted when it equals the caller, ignoring case.
                if( !callingUser.equalsIgnoreCase(userName) )
                {
                    baseTable = userName + "." + baseTable;
                }
            }
        }
        catch( Exception e )
        {
        }

        return baseTable;
    }


    private boolean resolveTableName( Connection conn, String callingUser, String tableName )
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        String userName = "OWNER";
        // With a user, the all_* views are filtered by OWNER; without one, the user_* views need
        // no owner filter and only the two name binds are set.
        String tabsName = (callingUser != null ? "all_tables" : "user_tables");
        String viewsName = (callingUser != null ? "all_views" : "user_views");
        boolean validTable = false;

        if( tableName == null )
            return validTable;

        try
        {
            st = conn.prepareStatement( "SELECT t.table_name FROM "
                                        + tabsName + " t WHERE "
                                        + "t.table_name = ? "
                                        + (callingUser != null ? ( "AND " + userName + " = ? ") : "" )
                                        + "UNION ALL SELECT v.view_name FROM "
                                        + viewsName + " v WHERE "
                                        + "v.view_name = ? "
                                        + (callingUser != null ? ( "AND " + userName + " = ? ") : "" )
                                       );

            int param = 1;
            st.setString(param++, tableName);
            if (callingUser != null)
                st.setString(param++, callingUser);
            st.setString(param++, tableName);
            if (callingUser != null)
                st.setString(param++, callingUser);

            rs = st.executeQuery();
            // Any row from either half of the UNION ALL means the name is a table or view; query
            // errors count as not found.
            if( rs.next() )
                validTable = true;
        }
        catch(Exception e)
        {
        }
        finally
        {
            try
            {
                if( rs != null )
                {
                    rs.close();
                    rs = null;
                }
                if( st != null )
                {
                    st.close();
                    st = null;
                }
            }
            catch( Exception e )
            {
            }
        }

        return validTable;
    }

    private ArrayList resolveSynonymToTable( Connection conn, String callingUser, String synonymName )
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        // With a user the all_synonyms view is filtered by owner; without one user_synonyms is
        // used.
        String tName = (callingUser != null ? "all_synonyms" : "user_synonyms");
        boolean ok = callingUser != null;
        boolean validTable = false;
        ArrayList result = null;

        if( synonymName == null )
            return result;

        try
        {
            String sqlStmtStr = "SELECT syn.table_owner, syn.table_name"
                                + "  FROM "+tName+" syn "
                                + " WHERE "
                                + " syn.synonym_name = ?"
                                + (ok ? (" AND syn.owner = ?"):"");
          
            st = conn.prepareStatement(sqlStmtStr);

            // Follow the chain of synonyms until it no longer resolves
            while (true)
            {
                // Only the name is rebound when no owner filter was built, even after a hit has
                // filled in callingUser.
                st.setString(1, synonymName);

                if(ok)
                {
                    st.setString(2, callingUser);
                }

                rs = st.executeQuery();

                if( !rs.next() )
                    break;

                callingUser = rs.getString(1);
                synonymName = rs.getString(2);
                validTable = true;
            }
        }
        catch(Exception e)  
        { 
        }
        finally
        {
            try
            {
                if( rs != null )
                {
                    rs.close();
                    rs = null;
                }
                if( st != null )
                {
                    st.close();
                    st = null;
                }
            }
            catch( Exception e ) 
            { ; }
        }

        // Returns [owner, name] of the last target reached, or null when the first lookup found
        // nothing.
        if( validTable )
        {
            result = new ArrayList(2);
            result.add(callingUser);
            result.add(synonymName);
        }

        return result;
    }


    protected String getJDBCDriverClassName(String driver)
    {
       // The driver class is fixed; the argument is ignored.
       return "oracle.jdbc.driver.OracleDriver";   
    }


   protected String getFormattedRHSCompareFragment( ViewObject vo, ViewCriteria vc, AttributeDef crit, 
                                         int type, String rhspart ) 
   {                                                                  
     // Only date-typed criteria whose Java type is the date domain class, with a right side and
     // either no FMT_FORMAT property or a criteria that asks for the format hint, are rewritten.
     if (oracle.jbo.common.JboTypeMap.isDateType(type))
     { 
        if (dateClass == null)
        {
           try
           {
              // The date domain class is resolved by name once; a loading failure is rethrown as
              // JboException.
              dateClass  = Class.forName("oracle.jbo.domain.Date"); 
           } 
           catch (Exception e) { throw new JboException(e); }           
        }
        if (rhspart != null && 
            crit.getJavaType().equals(dateClass) &&
            (crit.getProperty("FMT_FORMAT") == null
              || (vc != null && vc.isUseAttributeFormatHint()))
              )
        {           
            // The right-hand text is wrapped as a literal, e.g. value v gives "TO_DATE('v',
            // 'yyyy-mm-dd')".
            StringBuffer sb = new StringBuffer("TO_DATE(");
            sb.append("'");
            sb.append(rhspart);
            sb.append("', ");
            sb.append('\'');
            sb.append("yyyy-mm-dd");
            sb.append('\'');
            sb.append(")");

            return sb.toString();                
        }
      }
                      
      return super.getFormattedRHSCompareFragment(vo, vc, crit, type, rhspart);
   }
  

    
   protected String getFormattedLHSCompareFragment( ViewObject vo, ViewCriteria vc, AttributeDef crit, 
                                         int type, String column, Object rhspart )
   {
     if (oracle.jbo.common.JboTypeMap.isDateType(type))
     {          
        if (dateClass == null) 
        {
           try
           {
              dateClass  = Class.forName("oracle.jbo.domain.Date"); 
           } 
           catch (Exception e) { throw new JboException(e); }           
        }
          
           
        // Same conditions as the right-hand side, plus the right side must not already contain
        // TO_DATE_FRAG; a TO_DATE right side leaves the column compared as a date.
        if (rhspart != null && 
            crit.getJavaType().equals(dateClass) &&
            (crit.getProperty("FMT_FORMAT") == null
              || (vc != null && vc.isUseAttributeFormatHint()))
              && rhspart.toString().indexOf(TO_DATE_FRAG) < 0 )
        { 
            // Example: column HIREDATE gives "TO_CHAR( HIREDATE, 'yyyy-mm-dd')", which compares as
            // text against a text right side.
            StringBuffer sb = new StringBuffer("TO_CHAR( ");
            sb.append(column);
            sb.append(", '");
            sb.append("yyyy-mm-dd");
            sb.append("')");
            return sb.toString();
        }
      }
                      
      return super.getFormattedLHSCompareFragment(vo, vc, crit, type, column, rhspart);
   }
  
   protected String getSqlVariantLockTrailer(EntityImpl ent)
   {
      // The entity-specific variant delegates to the plain one, so both return the default trailer
      // here.
      return getSqlVariantLockTrailer();
   }
  
   protected String getSqlVariantLockTrailer()
   {
      return DEFAULT_LOCK_TRAILER;
   }


   public String getDbTimeQuery() { 
      return "select sysdate from dual";
   }

   public String getDropTableSQL(String tableName)
   {
     // A null table name yields null; otherwise the table is dropped together with its dependent
     // constraints.
     if (tableName == null)
       return null;

     return "DROP TABLE "+tableName+" CASCADE CONSTRAINTS";
   }

   public boolean isDisplayBindValueUI() {
     return false;
   }

   public String getCreateSequenceInsertTriggerSQL(String trigName, String tabName, String seqName, String colName)
   {
      // Example: T1, ORDERS, S and ID give "create trigger T1 before insert on ORDERS for each row
      // begin select S.nextval into :new.ID from dual; end;".
      return "create trigger " + trigName + 
        " before insert on " + tabName + 
        " for each row begin select " + seqName + ".nextval into :new." + colName + " from dual; end;";
   }

   public String getCreateSequenceSQL(String seqName, int startWithInt) 
   {
      // Example: S and 5 give "create sequence S start with 5".
      return "create sequence " + seqName + " start with " + String.valueOf(startWithInt);
   }

   public String getDropSequenceSQL(String seqName) 
   {
      return "drop sequence " + seqName;
   }
        
   public boolean isConnectionAlive(Connection conn)
   {
     if (conn == null)
       return false;

     boolean liveCheck = false;

     // Check for existence of OracleConnection method
     if (mPingDatabaseMethodExists < 0)
     {
       // Set to 0 before the lookup so a failed or throwing reflection check leaves the method
       // marked as absent.
       mPingDatabaseMethodExists = 0;
       try 
       { 
         if (conn.getClass().getMethod("pingDatabase", new Class[] {int.class}) != null)
           mPingDatabaseMethodExists = 1;
       } 
       catch (Throwable x) {} 
     }

     if (mPingDatabaseMethodExists == 0)
     {
       // Without pingDatabase the base class check is used.
       return super.isConnectionAlive(conn);
     }

     try
     {
       // A result of 0 from pingDatabase with a 1000 timeout counts as alive; any exception or
       // other result reports the connection as dead.
       if (((oracle.jdbc.OracleConnection)conn).pingDatabase(1000) == 0)
       {
         liveCheck = true;
       }
     }
     catch (Exception e) {}

     return liveCheck;
   }



   /**
    * Convert attribute values to their proper storage values. Oracle Datum
    * values are already in storage form.
    */        
   public Object convertValueToStorageType(Object val) 
   {
     // Datum values pass through unchanged; everything else goes through the base conversion.
     return (val instanceof oracle.sql.Datum) ? val : super.convertValueToStorageType(val);
   }
        
   /**
    * Adds jdbc encryption parameters to connection properties.
    * @param conProperties
    * @param extensions extended parameter table
    */
   public void jdbcClientSideSecurity(Properties conProperties, Hashtable extensions) 
   {
     String[] SQL_NET_PARAMS = new String[] { 
       "oracle.net.encryption_client" ,
       "oracle.net.crypto_checksum_client",
       "oracle.net.encryption_types_client",
       "oracle.net.crypto_checksum_types_client",
       "oracle.net.crypto_seed"};
       
     // Only these five names are copied, and only when the extension table holds a non-null value
     // for them.
     for (int i=0; i < SQL_NET_PARAMS.length; i++) {
       String name = SQL_NET_PARAMS[i];
       String value =(String) extensions.get(name);
       if ( value != null)  conProperties.put(name,value);
     }
   }

   /**
    * Vendor specific compare of a value fetched from the database with the
    * value held in the entity cache.
    */
   public boolean compareFetchedValue(EntityImpl entity, AttributeDefImpl attrDef, 
                                          Object newVal, Object oldVal)
   { 
      // Equal values match first; otherwise a fetched null still matches an empty client string
      // for character types, e.g. "" against a database null.
      if (JboEnvUtil.compareAttrVals(newVal, oldVal))
        return true;
        
       // Oracle stores an empty character value as null, so an empty
       // string matches a fetched null.
       if ( (oldVal == null) && (newVal != null) &&
           JboTypeMap.isCharType(attrDef.getSQLType()) &&  
           newVal.toString().length() == 0 )
         return true;
    
      return false;    
   }
        
        
   protected int bindParamValue(int opType, 
                         Object pmData, 
                         DBTransactionImpl txn,
                         PreparedStatement stmt, 
                         AttributeDefImpl ad,
                         int pvn, 
                         boolean isOptimisticComparison) throws SQLException
   {

       // Only named PL/SQL parameters are bound here
       if (opType != 2)
           return super.bindParamValue(opType, pmData, txn, stmt, ad, pvn, isOptimisticComparison);
           
           
       Object pv;
       // pmData is a two-element array of parameter name and value.
       String pn = (String)((Object[])pmData)[0];
       pv = ((Object[])pmData)[1];          
       if ((pv != null) && !(pv instanceof NullValue))
       {
           if (ad != null)
               pv = ad.convertToStorage(pv, txn);
           if (pv != null)
           {
               if (Diagnostic.isOn())
               {
                      Diagnostic.println("Binding param \"" + pn + "\": " + pv);
               }
               
              if (JDBCInteract.mDoTrace)
                JDBCInteract.setObjectAtName(stmt, pn, pv, ad);
              
              ((oracle.jdbc.OraclePreparedStatement)stmt).setObjectAtName(pn, pv);   
              // Named binds use no positional index, so pvn is returned unchanged on every path.
              return pvn;
           }    
       } 
       
       if (!isOptimisticComparison)
       {
           // The null type comes from the attribute, else from a NullValue's type id, else
           // VARCHAR; in optimistic comparisons a null is not bound at all.
           int javaType = (ad != null) ? ad.getSQLType() : 0;
           if (javaType == 0)
               javaType = (pv instanceof NullValue) ? ((NullValue)pv).getSQLTypeId() : Types.VARCHAR;
           if (Diagnostic.isOn())
           {
               Diagnostic.println("Binding null of type " + javaType + " for \""+ pn + "\"");
           }
           
            if (JDBCInteract.mDoTrace)
               JDBCInteract.setNullAtName(stmt, pn, javaType, ad);
             
            ((oracle.jdbc.OraclePreparedStatement)stmt).setNullAtName(pn, javaType);
       }    
       return pvn;
   }
        
  public void processException(String sqlState, Exception e, Object[] params)
  {
     // ORA-1013: user requested cancel of current operation
     if (sqlState.equals("27122") && e instanceof SQLException && 
            ((SQLException)e).getErrorCode() == 1013)
     {
        // Only state "27122" together with error code 1013 is mapped to SQLStmtException 27126
        // with the statement text from params[0]; everything else goes to the base handler.
        throw new SQLStmtException(CSMessageBundle.class, "27126", (String)params[0], e);
     }
     else
     {
       super.processException(sqlState, e, params);
     }
  }

  
 
    public boolean invalidDatumFactoryUsage(String colTypeName, int sqlType, Class cls)
    {
        // With coverage off every type factory is allowed; with it on, only the mapped SQL types
        // are checked.
        if (mCoverForJdbcBytesConversion)
        {
           String clsName = null;
           // Maps the SQL type to the domain class whose data bytes it can use; unmapped types
           // return false at the end.
           switch (sqlType)
           {
              case -102:
              case -101:
              case -100:
              case Types.TIMESTAMP:
                 clsName = "oracle.jbo.domain.Timestamp";
                 break;                 

              case Types.TINYINT:
              case Types.NUMERIC:
              case Types.DECIMAL:
              case Types.INTEGER:
              case Types.SMALLINT:
              case Types.FLOAT:
              case Types.REAL:
              case Types.DOUBLE:
                 clsName = "oracle.jbo.domain.Number";
                 break;              
              
              case Types.BINARY:
                 clsName = "oracle.jbo.domain.Raw";        
                 break;

              case Types.LONGVARCHAR:
              case Types.CHAR:
              case Types.VARCHAR:
                 clsName = "oracle.jbo.domain.Char";
                 break;              
                 
              case Types.DATE:
                 clsName = "oracle.jbo.domain.Date";
                 break;
                 
              default:
                 clsName = null;
            }
            if (clsName != null)
            {
               // The factory is allowed when cls is that domain class or a subclass and the column
               // type maps to the same SQL type or the same type group; every other mapped case
               // returns true with a warning.
               if (JBOClass.findDataClass(clsName).isAssignableFrom(cls))
               {
                   // The data bytes can only be used when the column type
                   // matches the jdbc type or its type group.
                   int oracleType = JboTypeMap.columnTypeToSQLTypeId(colTypeName, sqlType);

                   if (oracleType == sqlType)
                   {
                     return false;
                   }
                   else if ( JboTypeMap.getTypeGroup(sqlType)== JboTypeMap.getTypeGroup(oracleType))
                   {
                     return false;
                   }
               }
            
               if (Diagnostic.isOn())
               {
                   Diagnostic.println("Warning! TypeFactory in class:"+cls.getName()+" ignored.");
                   Diagnostic.println("Data bytes for Column Type("+colTypeName+") cannot be converted to jdbc Type id:"+sqlType) ;
                   Diagnostic.println("Using Object conversion instead.");
               }
               return true;
            }
       }
        
       return false;
    }

    
    public void setSessionTimeZone(Connection conn, String timeZone) 
    {
      // A failure to set the time zone is only logged, and the logging here runs even when
      // diagnostics are off.
      try
      {
          ((oracle.jdbc.OracleConnection)conn).setSessionTimeZone(timeZone);
      }
      catch(SQLException e) 
      {
         Diagnostic.println("OracleSQLBuilderImpl.setSessionTimeZone failed...");
         Diagnostic.println("X/Open SQL State is: " + e.getSQLState());
         Diagnostic.printStackTrace(e);
      }
    }
}

package oracle.jbo.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeHints;
import oracle.jbo.AttributeLoadException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.LocaleContext;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowInconsistentException;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSet;
import oracle.jbo.SQLStmtException;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.Transaction;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaItem;
import oracle.jbo.ViewObject;
import oracle.jbo.common.CommonCriteriaAdapter;
import oracle.jbo.common.CommonMessageBundle;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboCompOper;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.domain.BlobDomainInterface;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.NullValue;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.format.Formatter;
import oracle.jbo.mom.LongRunningStatementHandle;
import oracle.jbo.server.security.XSPermissionHelper;

public abstract class BaseSQLBuilderImpl
  extends CommonCriteriaAdapter
  implements ViewCriteriaAdapter, SQLBuilder
{

  static final String ORACLE_ROWID_COLUMN = "ROWID";

  static String SQL_COL_SEPARATOR = ", ";


  static final char QOT = '\'';
  static final String QOTSTR = "'";
  static final String LIKE_QOT = "LIKE '";
  static final String LIKE = "LIKE";
  static final String IS = "IS";
  static final String IN = "IN";
  static final String NOT = "NOT";
  static final String NULL = "NULL";
  static final String BETWEEN = "BETWEEN";


  /**
   * Type map entries and compare operators are registered in the constructor, so they are in place
   * before any criteria are built.
   */
  public BaseSQLBuilderImpl()
  {
    super();
    populateJboTypeMapEntries();
    populateCompOpers();
  }

  public abstract String getVersion();
  public abstract String getDbType();
  public abstract String getTypeMapName();
  public abstract String getPersistManagerClassName();
  public abstract String getDbTimeQuery();
  public abstract String getDropTableSQL(String tableName);
  public abstract String getCreateSequenceInsertTriggerSQL(String tableName, String pkName, String seqName, String jttTriggerName);
  public abstract String getCreateSequenceSQL(String seqName, int cacheSize);
  public abstract String getDropSequenceSQL(String seqName);
  public abstract boolean isDisplayBindValueUI();
  
   /**
    * Return a list of database-specific nested tables.
    * The base implementation returns null.
    * @param conn database connection to use
    */
  public ArrayList getNestedTables(java.sql.Connection conn)
  throws java.sql.SQLException
  {
    // override for each db type which supports nested tables...
    return null;
  }
  /**
   *  Get default Bind Parameter style for prepared statement.
   */
  public int getDefaultBindingStyle()
  {
     // virtual method to be overridden by database specific SQLBuilder...
     return 0;
  }
 /**
  *  Register the default JDBC driver
  */
  public void doRegisterDefaultDriver(String dip)
    throws SQLException
  {
    try
    {
       // A driver that cannot be found is only logged; the connection attempt later reports the
       // failure.
       JBOClass.forName(getJDBCDriverClassName(dip));
       if (Diagnostic.isOn())
       Diagnostic.println(this.getDbType() + " SQLBuilder: Registered driver: "+ 
                          getJDBCDriverClassName(dip));
    }
    catch (ClassNotFoundException e)
    {
       if (Diagnostic.isOn())
       Diagnostic.println(this.getDbType() + " SQLBuilder: Failed to load driver: "+ 
                          getJDBCDriverClassName(dip));
    }
    if (JDBCInteract.mDoTrace)
      JDBCInteract.header();
  }

/**
 * Executes a batched statement; not implemented in the base class.
 */

  public void executeBatch(PreparedStatement stmt)
    throws SQLException
  {
      throw new JboException("SendBatch Not Implemented");
  }

  /**
   * Returns true once the entity was posted to the database; operation and event are not used here
   * but are there for subclasses.
   */
  protected boolean shouldSkipDML(EntityImpl entityContext,
                                  int operation, TransactionEvent e)
  {
    // Save on sending DML if posted to DB...
    if ((entityContext.isPostedToDB()) )
    {
      return true;                          // this entity already posted ...
    }
    return false;
  }
  
  protected LongRunningStatementHandle createHandleForCancellableStatements(DBTransactionImpl trans,
                                                                            Statement stmt) 
  {
    LongRunningStatementHandle handle  = null;
    int  timeout = trans.getDMLOperationTimeOut();
   
    // A positive timeout gives a deadline in milliseconds from now plus the timeout, and the
    // statement monitor watches it. Otherwise the deadline is -1 and the handle is only registered
    // with the transaction, so it can still be found.
    if (timeout >  0 )
    {
      handle = new LongRunningStatementHandle(System.currentTimeMillis() + timeout,
                                              stmt) ;
      
      MetaObjectManager.getSingleton().getStatementMonitor().monitor(handle);
    }
    else
    { // no timeout, but still register the statement with the transaction
      handle = new LongRunningStatementHandle(-1,stmt) ; 
    }     
    trans.addLongRunningDMLOperationHandle(handle);
    return handle;
  }

/**
 * Post inserts, deletes, or updates.
 */

  public void doEntityDML(EntityImpl entityContext, int operation, 
                          TransactionEvent e)
  {
    if (shouldSkipDML(entityContext, operation, e))
    {
       if (Diagnostic.isOn())
       {
         Diagnostic.println("Skip posting ... (" +
                            DMLException.getOperationString(operation) + ")");
       }
       return;
    }
    else
    if (Diagnostic.isOn())
    {
         Diagnostic.println("BaseSQLBuilder Executing DML ... (" +
                            DMLException.getOperationString(operation) + ")");
    }
    PreparedStatement stmt = null;
    EntityDefImpl eDef    = entityContext.getEntityDef();
    StringBuffer       sqlBuffer = null;
    HashMap            retrList  = new HashMap(10);
    AttributeDefImpl[] retCols   = null, retKeys    = null;
    
    
    LongRunningStatementHandle handle = null;
    DBTransactionImpl  trans   = entityContext.getDBTransactionImpl();
    trans.mUseCallableStmt = false;
    
    if (Diagnostic.isOn())
    {
      Diagnostic.println("Executing DML...");
    }
    boolean batchMode = entityContext.getEntityCache().isBatchable(operation);
    try
    {
      switch (operation)
      {
      case EntityImpl.DML_INSERT:
        retCols = eDef.getRetrievedOnInsertAttributes();
        retKeys = eDef.getRetrievedOnInsertPrimaryKeys();
        break;
      case EntityImpl.DML_UPDATE:
        retCols = eDef.getRetrievedOnUpdateAttributes();
        retKeys = eDef.getRetrievedOnUpdatePrimaryKeys();
        break;
      case EntityImpl.DML_DELETE:
        break;
      default:
        throw new IllegalArgumentException("");
      }


      sqlBuffer = entityContext.buildDMLStatement(operation,
                                          eDef.getAttributeDefImpls(),
                                          retCols, retKeys, batchMode);

      // No statement to execute - skip DML
      if (sqlBuffer == null || sqlBuffer.length() ==0) 
      {  
        if (handle != null)
        {
           if (handle.getState() != 2)
           {
            handle.setState(0);
           }
            trans.removeLongRunningDMLOperationHandle(handle);
        }
        try { if (stmt != null) {stmt.close(); if (JDBCInteract.mDoTrace) JDBCInteract.closeStmt(stmt);} } 
        catch (SQLException e1) {/* Absorb the exception. On the way out anyway.*/}
        return;
      }

      if (Diagnostic.isOn()) Diagnostic.println(sqlBuffer.toString());
      boolean isLockOptUpdate = trans.getLockingMode() == 3;

      // The callable-statement flag is reset before the build step. The builder may set it, and
      // the SQL is then wrapped in an anonymous BEGIN ... END block.
      if (trans.mUseCallableStmt)
      {
        sqlBuffer.insert(0, "BEGIN ");
        sqlBuffer.append(" END;");
        stmt = trans.createCallableStatement(sqlBuffer.toString(),
                                             1);
      }
      else
      {
        stmt = trans.createPreparedStatement(sqlBuffer.toString(),
                                             1);
      }

      entityContext.bindDMLStatement(operation, stmt, 
                                     eDef.getAttributeDefImpls(), retCols,
                                     retKeys, retrList, batchMode);
      
      // The handle is created after binding and before execution, so a timeout can cancel only the
      // running statement.
      handle = createHandleForCancellableStatements(trans, stmt);     
      
      int noUpdates    = stmt.executeUpdate();
     
      // With locking mode 3 a non-batched statement that touched no row means the row was changed
      // or removed by someone else, so that case is reported as row not found. In batch mode the
      // update count gives no such signal.
      if (!batchMode && isLockOptUpdate && noUpdates == 0)
        throw new RowNotFoundException(CSMessageBundle.class, 
                                       "25057",
                                       new Object[] {eDef.getName(), entityContext.getPrimaryKey()});
      // The entity is marked posted only after the statement succeeded. shouldSkipDML then skips
      // later DML for this entity in the same post.
      entityContext.setPostedToDB(true);
      if (JDBCInteract.mDoTrace)
      JDBCInteract.execute(stmt);
      int count = retrList.size();
      int l = 0;
      int[] changeColumns = new int[count];
      Object[] origValues = new Object[count];
      Key okey = null;
      boolean bKeyModified = retKeys != null && retKeys.length > 0;

      boolean hasRefresh = false;
      if( bKeyModified )
      {
        okey = entityContext.getPrimaryKey();
        hasRefresh = true;
      }
      else
        hasRefresh = retCols != null && retCols.length > 0;

      if (retrList.size() > 0)
      {
        Iterator keys = retrList.keySet().iterator();
        while (keys.hasNext())
        {
          Integer bindLoc = (Integer) keys.next();
          AttributeDefImpl attr = (AttributeDefImpl)retrList.get(bindLoc);
          int attrIndex = attr.getIndex();

          Object origValue = entityContext.mData.get(attrIndex);

          // as long as the orig-data isn't changed
          if (!entityContext.mOrigData.isPopulated(attrIndex) &&
              ((operation != EntityImpl.DML_INSERT      ||
                !attr.isRetrievedOnInsert()) &&
               (operation != EntityImpl.DML_UPDATE      ||
                !attr.isRetrievedOnUpdate())
             ))
            entityContext.mOrigData.set(attrIndex, origValue);

          // Returned values are read from the statement at the bind position recorded while
          // binding, so the keys in retrList must be output parameter positions.
          entityContext.populateAttribute(attrIndex,
                                          attr.loadFromStatement(stmt, bindLoc.intValue(), entityContext.getDBTransaction()));

          // Only attributes that are populated after the load count as changed; l can end up
          // smaller than count, and the arrays are then cut to length l before notifying.
          if (entityContext.isAttributePopulated(attrIndex))                                            
          {
            changeColumns[l] = attrIndex;
            origValues[l++] = origValue;
          }
        }


        
        // When a key is retrieved, the cache entry is re-keyed only if the primary key actually
        // changed or there was none before. On insert, new child rows are then told the new key so
        // their foreign keys follow it.
        if( bKeyModified )
          if( okey == null || (okey != null && !okey.equals(entityContext.getPrimaryKey())) )
          {
            entityContext.getEntityCache().replace(entityContext, okey);
            if (operation == EntityImpl.DML_INSERT)
              entityContext.refreshFKInNewContainees();
          }


        if( l == count )
          entityContext.notifyAttributesChanged(changeColumns, origValues, false);
        else
        {
          // notify only the attributes that were actually populated
          int tmp[] = new int[l];
          Object tmpv[] = new Object[l];

          System.arraycopy(changeColumns, 0, tmp, 0, l);
          System.arraycopy(origValues, 0, tmpv, 0, l);

          entityContext.notifyAttributesChanged(tmp, tmpv, false);
        }
      }
      else
        if( hasRefresh  )
          entityContext.internalRefreshSQL( operation, okey, retKeys, retCols ); // this will take care of all the pk-updates etc. also.
    }
    catch (SQLException sqlex)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("SQL92SQLBuilderImpl.doEntityDML failed...");
        Diagnostic.println("X/Open SQL State is: " + sqlex.getSQLState());
        Diagnostic.printStackTrace(sqlex);
      }
      if (sqlex.getNextException() != null && Diagnostic.isOn())
        Diagnostic.println("more sqlerrors on stack");

      // The SQL text is attached to the exception. sqlBuffer is always set at this point, because
      // every SQLException comes from code after the build step.
      throw new DMLException(operation, entityContext, entityContext.getTransPostHandle(),
                             sqlBuffer.toString(), sqlex);
    }
    finally
    {
      // Every handle is removed from the transaction on the way out. A handle in state 2 keeps
      // that state, and every other handle is reset to state 0 before removal.
      if (handle != null)
      {
        if (handle.getState() != 2)
           {
            handle.setState(0);
           }
            trans.removeLongRunningDMLOperationHandle(handle);
      }
      
      try { if (stmt != null) {stmt.close(); if (JDBCInteract.mDoTrace) JDBCInteract.closeStmt(stmt);} }
      catch (SQLException ex) {/* Absorb the exception. On the way out anyway.*/}
    }
    
    
  }

/**
   * Select a row from the database into a destination including generated attribute data
   * to use to populate the EO (existing or new...)
   */

  public void doEntitySelect(EntityImpl entityContext, boolean lock)
  {
     doEntitySelectForAltKey(entityContext,0, lock);
  }

  public void doEntitySelectForAltKey(EntityImpl entityContext, int keyIndex, boolean lock)
  {
    if( Diagnostic.isOn() )
    {
      if( keyIndex == 0 )
         Diagnostic.println("BaseSQLBuilderImpl Executing doEntitySelect ... (" + lock + ")");
      else
         Diagnostic.println("BaseSQLBuilderImpl Executing doEntitySelectForAltKey ... (" + keyIndex + ", " + lock + ")");
    }

    PreparedStatement stmt    = null;
    EntityDefImpl     eDef    = entityContext.getEntityDef();
    EntityCache       eCache  = entityContext.getEntityCache();
    String            sourceName = eDef.getSource();
    AttributeDefImpl[] attrs  = eCache.getAttributeDefImpls();
    AttributeDefImpl[] keyCols= eDef.getAltKeyAttrDefs(keyIndex);
    EntityCache entityCache = entityContext.getEntityCache();
    DBTransactionImpl trans   = entityContext.getDBTransactionImpl();
    LongRunningStatementHandle handle = null;

    // Reused statements come from the entity cache per lock mode; builders that cannot reuse them
    // always build new SQL.
    if (capabilityCanReuseLockStatements())
      stmt = entityCache.getPrepSelStmtForAltKey(keyIndex, lock);
    else
    {
      if (Diagnostic.isOn())
      Diagnostic.println("Skipping attempt to reuse LOCK or FAULT-IN statement");
    }
    if( stmt == null ) // then no prepared statement -- so create one..
    {
      if (Diagnostic.isOn())
      Diagnostic.println("Generating new " + (lock?"LOCK":"FAULT-IN") + " statement");

      StringBuffer sqlBuffer = new StringBuffer(100);
      buildSelectString(sqlBuffer, sourceName, attrs, false ); // need to add lock later...
      String sLockTrailer = getSqlVariantLockTrailer();
      boolean bIsAtEnd = getLockTrailerIsAtEnd();
      // The lock trailer goes before the WHERE clause or after it, depending on the builder.
      // Without a trailer the lock select is a plain select.
      if (lock && !bIsAtEnd && sLockTrailer != null)
      {
         sqlBuffer.append(" " + sLockTrailer).toString();
      }
      // build the select statement in the buffer...
      entityContext.buildWhereClause( sqlBuffer, keyCols, null );
      if (lock && bIsAtEnd && sLockTrailer != null)
      {
         sqlBuffer.append(" " + sLockTrailer).toString();
      }
      String sqlString = sqlBuffer.toString();

      if (Diagnostic.isOn())
      Diagnostic.println("Executing " + (lock?"LOCK":"FAULT-IN") + " \"" +
                         sqlString + "\"");
      stmt = entityCache.createPrepStmtForAltKey(sqlString, keyIndex, lock,
                                                 1);
    }
    else
    {
      if (Diagnostic.isOn())
      Diagnostic.println("Reusing prepared " + (lock?"LOCK":"FAULT-IN") + " statement");
    }
    ResultSet result=null;
    try
    {
      stmt.clearParameters();

      // Binding starts at position 1 with no row id. The statement must bind the where clause in
      // the same column order it was built with.
      bindWhereClause(entityContext, stmt, keyCols, null, 1 ); 
      if (lock)
      {
        handle = createHandleForCancellableStatements(trans, stmt);
      }    
      result     = stmt.executeQuery();
      if (JDBCInteract.mDoTrace)
      JDBCInteract.executeQuery(stmt);
      // No row means the row was deleted in the database since it was read.
      if (!result.next())
      {
        throw new RowAlreadyDeletedException(true, eDef.getName(), entityContext.getPrimaryKey());
      }

      if (lock)
      {
        entityContext.setLocked(true);
      }
      int count = entityContext.getAttributeCount();
      SparseArray newData = new SparseArray(count);
      int i, k;

      // k counts result columns and i counts attributes. Only kinds 0 and 1 are in the select
      // list, so k moves forward only for those, keeping both in step with buildSelectList.
      for (i=0, k=1; i < count; i++)
      {
        // skip attributes that are not in the select list
        if (attrs[i].getAttributeKind() != 0 &&
            attrs[i].getAttributeKind() != 1)
          continue;

        newData.set(i, attrs[i].loadFromResultSet(result, k++,trans));
      }

      // A key that matches more than one row is reported as an error, never silently merged.
      if (result.next())
        throw new TooManyObjectsException(eDef.getFullName(), entityContext.getPrimaryKey());
      // The statement goes back to the cache only after the whole result was read. The error paths
      // below also return it.
      entityCache.freeStatement(stmt,keyIndex);

      boolean isConsistent = true;

      // A consistency check runs when locking or when the row is not new (post state 1); a new row
      // has no database version to compare.
      if( lock || entityContext.getPostState() != EntityImpl.STATUS_UNMODIFIED )
        isConsistent = entityContext.checkConsistency( newData, lock );

      int l = 0;
      int[] changeColumns = new int[count];
      Object[] origValues = new Object[count];

      for (i = 0; i < count; i++)
      {
        if (attrs[i].mKind != 0 &&
            attrs[i].mKind != 1)
          continue;

        // if the attribute is not locally modified in this transaction, use the
        // loaded value; otherwise keep the loaded value as the original data
        if( !entityContext.isAttributeChanged(i) )
        {
          if( entityContext.isAttributePopulated(i) )
          {
            // record for notification only if it was already fetched
            changeColumns[l] = i;
            origValues[l++] = entityContext.mData.get(i);
          }

          entityContext.populateAttribute(i, newData.get(i));
        }
        else
          entityContext.mOrigData.set(i, newData.get(i));

      }

      // notify about the changed attributes before reporting the inconsistency
      if( !isConsistent )
      {
        // send notification...
        if( l == count )
          entityContext.notifyAttributesChanged(changeColumns, origValues, false);
        else
        {
          int tmp[] = new int[l];
          Object tmpv[] = new Object[l];

          System.arraycopy(changeColumns, 0, tmp, 0, l);
          System.arraycopy(origValues, 0, tmpv, 0, l);

          entityContext.notifyAttributesChanged(tmp, tmpv, false);
        }

        if (Diagnostic.isOn())
        {
            Diagnostic.println("ERROR: RowInconsistency detected - throwing...");
        }

        throw new RowInconsistentException(entityContext.getPrimaryKey());
      }
      
    }
    catch (SQLException ex)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("SQL failure in doEntitySelect for " +
                           (lock?"LOCK":"FAULT-IN") +
                           "'" + ex.getMessage() + "'");
        Diagnostic.println("SQLcode=" + ex.getErrorCode());
      }
      entityCache.freeStatement( stmt,keyIndex);
      throw new DMLException(CSMessageBundle.class, entityContext, entityContext.getTransPostHandle(), 
                             "26080", new Object[] {eDef.getName()}, ex );
    }
    catch (Exception ex)
    {
      if (Diagnostic.isOn())
      {
      }
      entityCache.freeStatement( stmt,keyIndex);
      // Jbo exceptions such as row deleted or inconsistent pass through unchanged; anything else
      // is wrapped with code 26080.
      if (ex instanceof JboException)
        throw (JboException)ex;
      if (Diagnostic.isOn())
      {
        Diagnostic.println("SQL92SQLBuilderImpl.doEntitySelect failed...");
        Diagnostic.printStackTrace(ex);
      }
      throw new DMLException(CSMessageBundle.class, entityContext, entityContext.getTransPostHandle(), "26080", new Object[] {eDef.getName()}, ex );
    }
    finally
    {
      if (handle != null)
      {
        if (handle.getState() != 2)
           {
            handle.setState(0);
           }
            trans.removeLongRunningDMLOperationHandle(handle);
      }
      try { if  (result != null) result.close(); }
      catch (SQLException ex) {/* Absorb the exception. On the way out anyway.*/}
    }

  }

  /**
   * Set a savepoint
   */
  public void setSavepoint(Connection conn, String id)
    throws java.sql.SQLException
  {
     if (Diagnostic.isOn())
     {
       Diagnostic.println("BaseSQLBuilder: setSavepoint '" + id + 
                          "' ignored");
     }
  }
  /**
   * Rollback to a savepoint
   */
  public void rollbackToSavepoint(Connection conn, String id)
    throws java.sql.SQLException
  {
     if (Diagnostic.isOn())
     {
       Diagnostic.println("BaseSQLBuilder: rollbackToSavepoint '" + id + 
                          "' ignored");
     }
  }
  /**
   * Release a savepoint
   */
  public void releaseSavepoint(Connection conn, String id)
    throws java.sql.SQLException
  {
     if (Diagnostic.isOn())
     {
       Diagnostic.println("BaseSQLBuilder: releaseSavepoint '" + id + 
                          "' ignored");
     }
  }

  /**
   * doStatementSetRowPrefetch()   - override for database specific
   * prefetch optimizations
   */
  public void doStatementSetRowPrefetch(java.sql.Statement ps, 
                                        int prefetchSize)
    throws java.sql.SQLException
  {
    if (Diagnostic.isOn())
    {
    }
  }

  /**
   * doStatementSetBindingStyle()   - override for database specific
   * binding style optimizations
   */
  public void doStatementSetBindingStyle(Statement ps, int bindingStyle)
  {
    if (bindingStyle != 0)
    {
      if (Diagnostic.isOn())
      {
      }
    }
  }
  /**
   * doStatementSetBindingStyleDefault()   - override for database specific
   * binding style optimizations
   */
  public void doStatementSetBindingStyleDefault(Statement ps)
  {
    doStatementSetBindingStyle(ps, getDefaultBindingStyle());
  }


  /**
   * doPreparedStatementDefineColumnType()   - override for database specific
   */
  public void doPreparedStatementDefineColumnType(PreparedStatement ps, int colnum, int sqltype)
  throws java.sql.SQLException
  {
    if (Diagnostic.isOn())
    {
    }
  }

  /**
   * doPreparedStatementDefines()
   *  - override for database specific "define columns"
   */
  public void doPreparedStatementDefines(PreparedStatement ps, AttributeDefImpl[] attrs)
  {
    if (Diagnostic.isOn())
    {
    }
  }
    
    /**
     * Populates the type map entries, from the SQL type map property if set,
     * otherwise from this builder's type map name.
     */
   public void populateJboTypeMapEntries()
   {
      // allow property override of def jbotypemap
      String typemapProperty = PropertyMetadata.PN_SQLTYPEMAP.getProperty();
      // A non-empty type map property takes priority over the builder's own type map name.
      if (typemapProperty != null && typemapProperty.length() > 0) 
        JboTypeMap.populateEntries( typemapProperty );
      else
        JboTypeMap.populateEntries( getTypeMapName());
   }

 public void populateCompOpers()
  {

    // character operators
    JboCompOper.addCompOper(JboTypeMap.CHAR, CSMessageBundle.class, "01358", "STARTSWITH",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.CHAR, CSMessageBundle.class, "01359", "ENDSWITH",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.CHAR, CSMessageBundle.class, "01350", "=",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.CHAR, CSMessageBundle.class, "01355", "<>",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.CHAR, CSMessageBundle.class, "01357", "CONTAINS",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.CHAR, CSMessageBundle.class, "01361", "DOESNOTCONTAIN",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.CHAR, CSMessageBundle.class, "01362", "ISBLANK",
                                       0, 0);
    JboCompOper.addCompOper(JboTypeMap.CHAR, CSMessageBundle.class, "01363", "ISNOTBLANK",
                                       0, 0);

    // numeric operators
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01350", "=",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01355", "<>",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01353", "<",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01351", ">",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01354", "<=",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01352", ">=",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01364", "BETWEEN",
                                       2, 2);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01365", "NOTBETWEEN",
                                       2, 2);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01362", "ISBLANK",
                                       0, 0);
    JboCompOper.addCompOper(JboTypeMap.NUMBER, CSMessageBundle.class, "01363", "ISNOTBLANK",
                                       0, 0);

    // date operators
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01350", "=",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01355", "<>",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01366", "BEFORE",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01367", "AFTER",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01368",
                                       "ONORBEFORE", 1, 1);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01369", "ONORAFTER",
                                       1, 1);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01364", "BETWEEN",
                                       2, 2);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01365",
                                       "NOTBETWEEN", 2, 2);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01362", "ISBLANK",
                                       0, 0);
    JboCompOper.addCompOper(JboTypeMap.DATE, CSMessageBundle.class, "01363",
                                       "ISNOTBLANK", 0, 0);

       // object operators
       JboCompOper.addCompOper( JboTypeMap.OBJECT, CSMessageBundle.class, "01360", "EXISTS",
                                1, 1);

  }

  /**
   * doLoadFromResultSet()   - load the attribute from the result set as a data fetch
   */
  public Object doLoadFromResultSet( Object theTypeFactory, Object theElemFactory, Class theJavaType, byte attrLoad,
                                    java.sql.ResultSet rs, int index,DBTransactionImpl trans )
  {
    Object o = null;
    try
    {
      Object rawDB = rs.getObject(index);
      // wasNull is checked because some drivers return a non-null default for a SQL NULL; the type
      // factory then always gets null for database NULL.
      if( rs.wasNull() )
        rawDB = null;
      o = TypeFactory.getInstance( theJavaType, rawDB );
      if( o instanceof BlobDomainInterface )
      {
      }
      
    }
    catch (oracle.jbo.JboException jboe)
    {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("LoadFromResultSet failed ("+index+")");
        }
        throw jboe;
    }
    catch (Exception e)
    {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("LoadFromResultSet failed ("+index+")");
        }
        throw new AttributeLoadException(index, theJavaType, theTypeFactory != null, e);
    }
    return o;
  }

  public Object[] doLoadBulkFromResultSet(AttributeDefImpl[] attrDefs, int attrIndex, java.sql.ResultSet rs,
                                    int index,DBTransactionImpl trans )
  {
    Class theJavaType=null;
    Object theTypeFactory=null;
    Object[] attrArr = null;
    try
    {
     
        // One value is loaded per attribute from attrIndex to the end, read from consecutive
        // result columns starting at index; the array length is the count of those attributes.
        attrArr = new Object[attrDefs.length - attrIndex];
        AttributeDefImpl attrDef;
        int j = 0;
        
        while(attrIndex < attrDefs.length) {
          attrDef = attrDefs[attrIndex];
          theJavaType     = attrDef.getJavaType();
          theTypeFactory  = attrDef.getTypeFactory();
          attrArr[j] = doLoadFromResultSet( attrDef.getTypeFactory(), attrDef.getElemFactory(),theJavaType, 
                                          attrDef.getAttrLoad(), rs, index++,trans );
          attrIndex++;
          j++;
        }         
    }
    catch (oracle.jbo.JboException jboe)
    {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("LoadBulkFromResultSet failed ("+index+")");
        }
        throw jboe;
    }
    catch (Exception e)
    {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("LoadBulkFromResultSet failed ("+index+")");
        }
        throw new AttributeLoadException(index, theJavaType, theTypeFactory != null, e);
    }
    return attrArr;
  }

  /**
   * doLoadFromStatement()   - load the attribute from the statement as a select to refresh data
   */
  public Object doLoadFromStatement( Object theTypeFactory, Object theElemFactory, Class theJavaType, 
                                    java.sql.PreparedStatement ps, int index, Transaction trans )
  {
     // The statement must be a CallableStatement because values are read from output parameters; a
     // plain PreparedStatement fails with a ClassCastException.
     CallableStatement cs = (CallableStatement)ps;
     Object o = null;

    try
    {
      o = TypeFactory.getInstance( theJavaType, cs.getObject(index) );
      if( o instanceof BlobDomainInterface )
      {
      }
      
    }
    catch (oracle.jbo.JboException jboe)
    {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("LoadFromStatement failed ("+index+")");
        }
        throw jboe;
    }
    catch (Exception e)
    {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("LoadFromStatement failed ("+index+")");
        }
        throw new AttributeLoadException(index, theJavaType, theTypeFactory != null, e);
    }
    return o;
  }

  /**
   *  generatePKBasedRef - handle database specific "ref" types
   */
  public Object generatePKBasedRef( EntityImpl entityContext )
  {
    EntityDefImpl  eDef    = entityContext.getEntityDef();
    
    throw new DMLException(CSMessageBundle.class, entityContext,
                           entityContext.getTransPostHandle(),"26046", new Object[] {eDef.getName()}, null );
  }

  /***
   * generateRefAndOID( ) - handle database specific ref types with embedded oid types and generate ref&oid values, for
   * inserts. Not supported in the base class.
   */
  public Object[] generateRefAndOID( EntityImpl entityContext )
  {
    EntityDefImpl  eDef    = entityContext.getEntityDef();
    
    throw new DMLException(CSMessageBundle.class, entityContext,
                           entityContext.getTransPostHandle(), "26043", new Object[] {eDef.getName()}, null );
  }

  /**
   * IsStreamType - false for base class!
   */

  public boolean isStreamType(int sqlTypeId)
  {
    return false;
  }
  
  public Object generateRowID( EntityImpl entityContext )
  {
     // The value is a random number from 0 to 1,000,000 and is not guaranteed unique.
     return new Long(java.lang.Math.round((Math.random()*1000000)));
  }

  /**
   * getTableList()
   * Return a Vector of table names, matching each entry to each of the parameters.
   *
   * @return vector of table names conforming to include/exclude parameters: never null.
   * @params bTable   - return TABLE_NAME's
   * @params bAlias   - return ALIAS_NAME's
   * @params bView    - return VIEW_NAME's
   * @params bSnap - return SNAP_NAME's
   */
  public Vector getTableList( java.sql.Connection conn,
                              String defaultUserName,
                              String owner,
                              boolean bTable,
                              boolean bAlias,
                              boolean bView,
                              boolean bSnap)
  throws Exception
  {
    return JboEnvUtil.convertArrayListToVector(getTables(conn,defaultUserName,owner,bTable,bAlias,bView,bSnap));
  }

  public Vector getTableList( java.sql.Connection conn,
                              String defaultUserName,
                              String owner,
                              boolean bTable,
                              boolean bAlias,
                              boolean bView,
                              boolean bSnap,
                              boolean bIncludeNested)
  throws Exception
  {

    return getTableList(conn,defaultUserName,owner,bTable,bAlias,bView,bSnap);
  }

  public ArrayList getTables( java.sql.Connection conn,
                              String defaultUserName,
                              String owner,
                              String tableNameFilter,
                              boolean bTable,
                              boolean bAlias,
                              boolean bView,
                              boolean bSnap)
  throws Exception
  {
      // Tables belonging to the default user are returned by name only;
      // tables of other schemas are prefixed with the schema name and the
      // catalog separator.
    ArrayList        retval = new ArrayList();
    ResultSet        r = null;


    try
    {
      DatabaseMetaData dmd = conn.getMetaData();

      String           catalog = null;
      String           schema = owner;
      // With no name filter all tables match; a filter is used as a prefix, for example "EMP"
      // becomes "EMP%".
      String           tableNamePattern = "%";
      String[]         tableTypes = null;

      // If nameFilter contains anything, then extend the pattern with an added %...
      if (tableNameFilter != null && tableNameFilter.length() != 0)
      {
        tableNamePattern = tableNameFilter + "%";
      }
      tableTypes = convertFlags(bTable, bAlias, bView, bSnap);

      // The owner is passed as a schema only when the driver supports schemas in table definitions
      // and an owner was given; otherwise every schema is searched.
      if (!dmd.supportsSchemasInTableDefinitions() || schema == null || schema.length()==0)
      {
        if (Diagnostic.isOn())
          Diagnostic.println("Ignoring database schema for this query");
        schema = null;
      }

    // The catalog separator may be null or empty; fall back to ".".
    String dot = dmd.getCatalogSeparator();
    if ((dot == null) || (dot.length() == 0))
      dot = ".";

    // Diagnostic the query ...
      if (Diagnostic.isOn())
      {
          Diagnostic.println("JDBC getTables('" + catalog + "','" +
          schema + "','" + tableNamePattern + "','" +
          (bTable?"TABLE ":" ") +
          (bAlias?"ALIAS ":" ") +
          (bView?"VIEW ":" ") +
          (bSnap?"SNAP ":" ") +
          "')");
      }

      r = dmd.getTables(catalog, schema, tableNamePattern, tableTypes);


      while( r.next() )
      {
        String tableSchema = null;

        // Some drivers do not provide TABLE_SCHEM, so a failure to read it counts as no schema.
        try {
          tableSchema = r.getString("TABLE_SCHEM");
        } catch(SQLException sqlexcpt) {
          tableSchema = null;
        }
        String tableName = r.getString("TABLE_NAME");

        // A table is prefixed with its schema only when the driver supports schemas and the schema
        // differs from the default user; for example, user SCOTT sees EMP but HR.EMPLOYEES.
        if(dmd.supportsSchemasInTableDefinitions() && tableSchema != null && !defaultUserName.equals(tableSchema))
        {
          retval.add(tableSchema+dot+tableName);
        } else {
          retval.add(tableName);
        }//if
      }

      return retval;
    }
    catch( Exception e )
    {
      if( Diagnostic.isOn() )
        Diagnostic.printStackTrace(e);
    }

    return retval;
  }
  
    public ArrayList getTables( java.sql.Connection conn,
                              String defaultUserName,
                              String owner,
                              boolean bTable,
                              boolean bAlias,
                              boolean bView,
                              boolean bSnap)
    throws Exception
    {
        return getTables(conn,defaultUserName,owner,null,bTable,bAlias,bView,bSnap);
    }
    public ArrayList getTables( java.sql.Connection conn,
                              String defaultUserName,
                              String owner,
                              String tableNameFilter,
                              boolean bTable,
                              boolean bAlias,
                              boolean bView,
                              boolean bSnap,
                              boolean bIncludeNested)
    throws Exception
    {
         return getTables(conn,defaultUserName,owner,tableNameFilter,bTable,bAlias,bView,bSnap);
    }
    
  public ArrayList getTables( java.sql.Connection conn,
                              String defaultUserName,
                              String owner,
                              boolean bTable,
                              boolean bAlias,
                              boolean bView,
                              boolean bSnap,
                              boolean bIncludeNested)
  throws Exception
  {
     return getTables(conn,defaultUserName,owner,bTable,bAlias,bView,bSnap);
  }
  
  /**
    * Oracle only: returns names of the accessible packages in a database
    * @param connection database connection
    * @param owner user name
    * @param packageFilter an SQL LIKE expression to screen on package name, use % if any
    * @return ArrayList of package names
    */
  public ArrayList getDBPackageList( java.sql.Connection connection,
                                     String owner,
                                     String packageFilter)
    throws Exception
  {
    PreparedStatement stmt = null;
    ResultSet rset = null;
    ArrayList items = new ArrayList();

    if (connection != null)
    {
      try
      {
        String sql = 
"select OBJECT_NAME from all_objects where " +
            "OBJECT_TYPE='PACKAGE' " +
            "AND OWNER=?" +
            " AND OBJECT_NAME LIKE ?" ;

        if (Diagnostic.isOn()) Diagnostic.println("ORACLE: using '" + sql + "'");

        stmt = connection.prepareStatement(sql);
        stmt.setString(1, owner);
        stmt.setString(2, packageFilter);

        rset = stmt.executeQuery();

        while (rset.next())
        {
          items.add(rset.getString(1)); // pkgName
        }
      }
      catch (java.lang.Exception e)
      {
          if (Diagnostic.isOn()) Diagnostic.println("Error: " + e.getMessage());
      }
      finally
      {
          try
          {
            if (rset != null)
            {
              rset.close();
              rset = null;
            }
  
            if (stmt != null)
            {
              stmt.close();
              stmt = null;
            }
          }
          catch (SQLException ex)
          {
            // Absorb the exception. On the way out anyway.
          }
      }
    }
    return items;
  }

  /**
  * Oracle only:
  * Return a list of Vectors describing the arguments of matching
  * functions and procedures: <br>
  * <ul>
  * <li> 0: package name
  * <li> 1: operation name
  * <li> 2: argument name
  * <li> 3: data type
  * <li> 4: direction
  * </ul>
  * @param  connection database connection
  * @param  owner user name
  * @param  packageFilter an SQL LIKE expression for the package name; "" for operations outside packages
  * @param  operationFilter an SQL LIKE expression for the operation name
  * @return ArrayList of Vector of operation information: never null!
**/
  public ArrayList getDBOperationList( java.sql.Connection connection,
                                       String owner,
                                       String packageFilter,
                                       String operationFilter)
    throws Exception
  {
    PreparedStatement stmt = null;
    ResultSet rset = null;
    ArrayList items = new ArrayList();

    if (connection != null)
    {
      try
      {
        String packageQuery;
        boolean bindPackage = true;
        // "%" must also match procedures outside packages, whose package name is NULL, and ""
        // selects only those. The package bind is then left out, so bindIndex moves the operation
        // filter to position 2.
        if (packageFilter.equals("%"))
          packageQuery = "(A.PACKAGE_NAME LIKE ? OR A.PACKAGE_NAME IS NULL)";
        else if (packageFilter.equals(""))
        {
          packageQuery = "(A.PACKAGE_NAME IS NULL)";
          bindPackage = false;
        }
        else
          packageQuery = "(A.PACKAGE_NAME LIKE ?)";

        String sql = 
"select A.PACKAGE_NAME, A.OBJECT_NAME, A.ARGUMENT_NAME, " +
            "A.DATA_TYPE, A.IN_OUT, A.DATA_LEVEL, A.SEQUENCE " +
            "from all_arguments A, all_objects o where " +
            "A.owner=?" +
            " AND A.OBJECT_ID=O.OBJECT_ID" +
            " AND (O.OBJECT_TYPE='FUNCTION' OR " +
            "O.OBJECT_TYPE='PROCEDURE' OR O.OBJECT_TYPE='PACKAGE')" +
            " AND " + packageQuery +
            " AND A.OBJECT_NAME LIKE ? " +
            "order by A.PACKAGE_NAME, A.OBJECT_NAME, A.SEQUENCE";

         if (Diagnostic.isOn()) Diagnostic.println("ORACLE: using '" + sql + "'");

        stmt = connection.prepareStatement(sql);
        int bindIndex = 1;
        stmt.setString(bindIndex++, owner);
        if (bindPackage)
          stmt.setString(bindIndex++, packageFilter);
        stmt.setString(bindIndex++, operationFilter);

        rset = stmt.executeQuery();

        while (rset.next())
        {
          Vector item = new Vector();
          item.add(rset.getString(1)); // pkgName
          item.add(rset.getString(2)); // opName
          item.add(rset.getString(3)); // parName
          item.add(rset.getString(4)); // DataType
          item.add(rset.getString(5)); // direction

          items.add(item);
        }
      }
      catch (java.lang.Exception e)
      {
          if (Diagnostic.isOn()) Diagnostic.println("Error: " + e.getMessage());
      }
      finally
      {
          try
          {
            if (rset != null)
            {
              rset.close();
              rset = null;
            }

            if (stmt != null)
            {
              stmt.close();
              stmt = null;
            }
          }
          catch (SQLException ex)
          {
            // Absorb the exception. On the way out anyway.
          }
      }
    }
    return items;
  }

  /**
   * Quotes the table name if needsQuotedTableName() says so.
   * @param tableName table name to check
   * @return the quoted name if quoting is required, else the passed name
   */
  public String checkTableNameForQuotes(String tableName)
  {
    // Quoting is off in the base builder; subclasses decide per name through needsQuotedTableName.
    if (needsQuotedTableName(tableName))
      return getQuotationMarkLeft() + tableName +
        getQuotationMarkRight();
    else
      return tableName;
  }

  /**
   * Before generating SQL statements, this method is called to determine, if
   * an identifier needs quoting or not. 
   */
  protected boolean needsQuotedTableName(String tableName)
  {
    return false;
  }

  /**
   * Return a string which will be prepended to the table name
   * in order to quote the name.
   * @return the opening quoting character
   */
  protected String getQuotationMarkLeft()
  {
    return "\"";
  }

  /**
   * Return a string which will be appended to the table name
   * in order to quote the name.
   * @return the closing quoting character
   */
  protected String getQuotationMarkRight()
  {
    return "\"";
  }

  protected boolean getLockTrailerIsAtEnd()
  {
    return true;
  }

  protected String[] convertFlags(boolean bTable, boolean bAlias, boolean bView,
                                  boolean bSnap)
  {
    String retval[];
    int    count = 0;

    // calculate the size of array to allocate
    if (bTable) count += 2;
    if (bAlias) count += 2; // 2 for 'alias' and 'synonym'
    if (bView)  count++;
    if (bSnap)  count++;

    retval = new String[count];

    count = 0; // set pointer to start of the array

    if (bTable) retval[count++] = "TABLE";
    if (bTable) retval[count++] = "SYSTEM TABLE";
    if (bAlias) retval[count++] = "ALIAS";
    if (bAlias) retval[count++] = "SYNONYM";
    if (bView)  retval[count++] = "VIEW";
    if (bSnap)  retval[count++] = "SNAPSHOT";

    return retval;
  }

  /**
   * getSchemaList()
   * Return a list of schemas for this particular database connection.
   * @param conn database connection
   */

  public Vector getSchemaList( java.sql.Connection conn )
  throws Exception
  {
    return JboEnvUtil.convertArrayListToVector(getSchemas(conn));
  }
  public ArrayList getSchemas( java.sql.Connection conn )
  throws Exception
  {
    ArrayList retval = new ArrayList();
    if (conn != null)
    {
      DatabaseMetaData dmd = conn.getMetaData();
      // Without schema support an empty list is returned, never null.
      if (dmd.supportsSchemasInTableDefinitions())
      {
        ResultSet rschemas = dmd.getSchemas();

        while(rschemas.next())
        {
          String s = rschemas.getString(1);
          retval.add(s);
        }
        rschemas.close();
        return retval;
      }
      else
      {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("WARNING: database doesn't use schemas");
        }
      }
    }
    return retval;
  }

  protected String getWarningText(String s)
  {
    StringBuffer warnBuffer=new StringBuffer( 100 );
    warnBuffer.append("WARNING: SQLBuilder '");
    warnBuffer.append( getDbType() );
    warnBuffer.append("' ");
    warnBuffer.append( s );
    return warnBuffer.toString();
  }
  protected abstract String getJDBCDriverClassName(String dip);

  public StringBuffer buildUpdateStatement( EntityImpl entityContext, AttributeDefImpl[] cols,
                                     AttributeDefImpl[] retrCols, AttributeDefImpl[] retrKeyCols, boolean batchMode )
  {

    
    EntityDefImpl  eDef    = entityContext.getEntityDef();
    
    // A null source means the entity has no table to write to; null tells the caller to skip the
    // DML.
    String   sinkName = eDef.mSource;
    // If there are no updatable columns, then return null
    if (cols.length == 0 || sinkName == null)
      return null;

    String           sinkAlias = eDef.getAliasName();
    AttributeDefImpl[] keyCols    = eDef.mPrimaryKeys;
    DBTransactionImpl trans = entityContext.getDBTransactionImpl();
    StringBuffer     sqlBuffer;
    boolean          first = true;
    // Locking mode 3 always writes only changed columns, because the where clause compares the
    // original values; otherwise the entity definition decides.
    boolean isLockOptUpdate = trans.getLockingMode() == 3;
    boolean changedColsOnly = isLockOptUpdate || eDef.isUpdateChangedColumns();
    sqlBuffer = new StringBuffer(100);

    sqlBuffer.append("UPDATE ").append(sinkName);

    if( getSupportsAliasInUpdateStatements() )   
        sqlBuffer.append(" ").append( sinkAlias );

    sqlBuffer.append(" SET ");
    for (int j = 0; j < cols.length; j++)
    {
        AttributeDefImpl ad = cols[j];
        byte attributeKind = ad.getAttributeKind();
        // Only attributes of kind 0 are updated
        if (attributeKind != 0)
          continue;

        // do not process the ROWID column
        if (ad.getColumnName().equals(ORACLE_ROWID_COLUMN) )
          continue;
        if( changedColsOnly ) {
          if( !entityContext.isAttributeChanged(ad.getIndex()) )
            continue;    
        } else {
          // only skip it if not populated
          if( !entityContext.isAttributePopulated(ad.getIndex()) )
            continue;
        }
        if (first)
        {
          first = false;
        }
        else
        {
          sqlBuffer.append(",");
        }

        sqlBuffer.append(ad.getColumnName()).append("=?");

    } // end for...

    // no changing cols: then no update statement
    if( first )
      return null;

    // The key where clause comes first and the optimistic-lock terms are appended after it with
    // AND. The binding side must follow the same order.
    entityContext.buildWhereClause(sqlBuffer,keyCols,getROWID(entityContext));

    if (isLockOptUpdate)
      buildOptUpdateWhereClause(entityContext,sqlBuffer,cols);

    return sqlBuffer;
  }



  public int bindInsertStatement( EntityImpl entityContext, PreparedStatement stmt,
                                  AttributeDefImpl[] cols, 
                                  AttributeDefImpl[] retrCols, AttributeDefImpl[] retrKeyCols, HashMap retrList, boolean batmode )
    throws SQLException
  {
      int bindIndex;
      Object o;
      int sqlType;

      bindIndex = 1;

      EntityDefImpl  eDef    = entityContext.getEntityDef();
      boolean changedColsOnly = eDef.isUpdateChangedColumns();

      DBTransactionImpl trans   = entityContext.getDBTransactionImpl();

      for (int j = 0; j < cols.length; j++)
      {
        AttributeDefImpl ad = cols[ j ];
        byte attributeKind = ad.getAttributeKind();
        if (attributeKind != 0)
          continue;
        if (ad.getColumnName().equals(ORACLE_ROWID_COLUMN) )
          continue;
        
        if( changedColsOnly ) {
          if( !entityContext.isAttributeChanged(ad.getIndex()) )
            continue;
        } else {
          // only skip it if not populated
          if( !entityContext.isAttributePopulated(ad.getIndex()) )
            continue;
        }

        o = entityContext.getAttributeInternal( ad.getIndex() );
        if (Diagnostic.isOn())
        {
        }

        if( o != null )
        {
          o = ad.convertToStorage(o, trans);
        }

        if (o != null)
        {
          if (Diagnostic.isOn())
          {
           Diagnostic.println("Insert binding param " + bindIndex + ": " + o);
          }
        }
        if( o == null )
        {
          sqlType = ad.getSQLType();
          if (Diagnostic.isOn())
            Diagnostic.println("Insert binding null of type "+sqlType+" for " + bindIndex);
          if (JDBCInteract.mDoTrace)
            JDBCInteract.setNull(stmt, bindIndex, sqlType, ad);
          stmt.setNull(bindIndex++, sqlType);
        }
        else
        {
          if (JDBCInteract.mDoTrace)
            JDBCInteract.setObject(stmt, bindIndex, o, ad);
          stmt.setObject(bindIndex++, o);
        }
    }

    return bindIndex;
  }

  public int bindUpdateStatement( EntityImpl entityContext, PreparedStatement stmt,
                               AttributeDefImpl[] cols, 
                               AttributeDefImpl[] retrCols, AttributeDefImpl[] retrKeyCols, HashMap retrList, boolean batmode )
    throws SQLException
  {
      Object o;
      int sqlType;
      int bindIndex = 1;

      EntityDefImpl  eDef    = entityContext.getEntityDef();
    boolean changedColsOnly = entityContext.getDBTransactionImpl().getLockingMode() == 3 || eDef.isUpdateChangedColumns();

    DBTransactionImpl trans   = entityContext.getDBTransactionImpl();

    for (int i = 0; i < cols.length; i++ )
    {
        AttributeDefImpl ad = cols[ i ];
        byte attributeKind = ad.getAttributeKind();
        // Only attributes of kind 0 are updated
        if (attributeKind != 0)
          continue;


        // Here ROWID is tested after the changed check, but it is skipped either way, so the bound
        // columns still match the SET list in buildUpdateStatement. That builder also uses
        // changed-only in locking mode 3, and so does this method.
        if( changedColsOnly ) {
          if( !entityContext.isAttributeChanged(ad.getIndex()) )
            continue;      
        } else {
          // only skip it if not populated
          if( !entityContext.isAttributePopulated(ad.getIndex()) )
            continue;
        }

        if (ad.getColumnName().equals(ORACLE_ROWID_COLUMN) )
          continue;
        o = entityContext.getAttributeInternal(ad.getIndex());
        if( o != null )
        {
          o = ad.convertToStorage(o, trans);
        }

        if (o != null)
        {
          if (Diagnostic.isOn())
          {
            Diagnostic.println("Update binding param " + bindIndex + ": " + o);
          }
        }

        if( o == null )
        {
          sqlType = ad.getSQLType();
          if (Diagnostic.isOn())
            Diagnostic.println("Update binding null of type "+sqlType+" for " + bindIndex);
          if (JDBCInteract.mDoTrace)
            JDBCInteract.setNull(stmt, bindIndex, sqlType, ad);
          stmt.setNull(bindIndex++, sqlType);
        }
        else
        {
          if (JDBCInteract.mDoTrace)
            JDBCInteract.setObject(stmt, bindIndex, o, ad);
          stmt.setObject(bindIndex++, o);
        }
    }

    // Key values are bound after the SET values, continuing the same position count.
    bindIndex = bindWhereClause(entityContext, stmt, getROWID(entityContext), bindIndex );
    if (trans.getLockingMode() == 3)
      bindIndex = bindOptUpdateWhereClause(entityContext, stmt, bindIndex );

    return bindIndex;
  }

  public int bindDeleteStatement( EntityImpl entityContext, PreparedStatement stmt )
        throws SQLException
  {
    DBTransactionImpl trans   = entityContext.getDBTransactionImpl();

    boolean isLockOptUpdate = trans.getLockingMode() == 3;
    int bindIndex = 1;

    // Delete binds the primary key first and the optimistic-lock values after it, matching the
    // where clause order.
    bindIndex = bindWhereClause(entityContext, stmt, null, bindIndex );

    if (isLockOptUpdate)
      bindIndex = bindOptUpdateWhereClause(entityContext, stmt, bindIndex );

    return bindIndex;
  }

    /**
     * bindParamValue
     * utility method to attempt to bind a generic object and type to the PreparedStatement.
     * A null pathway is provided for.
     * @param bindingStyle value of binding style
     * @param value the object value to bind, or null to bind null
     * @param trans  current transaction, used during value conversion
     * @param stmt   active prepared statement to bind the parameter to
     * @param attrDef AttributeDef to obtain the SQL type and storage conversion from - used if non-null
     * @param bindIndex position in bind-sequence to bind current parameter to
     * @param skipNull if true, a null value is not bound at all
     * @return bindIndex for next bind value
     */
    protected int bindParamValue(int bindingStyle, Object value, DBTransactionImpl trans,
                                  PreparedStatement stmt, AttributeDefImpl attrDef, int bindIndex,
                                  boolean skipNull)
          throws SQLException
    {
        Object origObj = value; //for reporting...
        int sqlType = 0;
        boolean setNull = false;

        // A NullValue counts as null but carries its own SQL type, used below when the attribute
        // gives none.
        if (value == null || value instanceof NullValue)
            setNull = true;
        else if (attrDef != null)
        {
            value = attrDef.convertToStorage(value, trans);
        }

        // If still null, setNull...
        if (value == null)
            setNull = true;

        if (!setNull)
        {
            if (Diagnostic.isOn())
                Diagnostic.println("Binding param " + bindIndex + ": " + value);

            if (JDBCInteract.mDoTrace)
                JDBCInteract.setObject(stmt, bindIndex, value, attrDef);
            stmt.setObject(bindIndex++, value);
        }
        else if (!skipNull)
        {
            // Use the AttributeDef's SQL type; if zero, use the type carried by a NullValue
            if (attrDef != null)
            {
                sqlType = attrDef.getSQLType();
            }
             // The null type falls back from the attribute's SQL type, to the NullValue's type, to
             // VARCHAR, since setNull needs a concrete type.
             if (sqlType == 0)
             {

                 if (origObj instanceof NullValue )
                     sqlType = ((NullValue)origObj).getSQLTypeId();
                 else
                // Default to VARCHAR if still not set...
                    sqlType = java.sql.Types.VARCHAR;

             }
            if (Diagnostic.isOn())
                Diagnostic.println("Binding null of type "+sqlType+" for " + bindIndex);
            if (JDBCInteract.mDoTrace)
                JDBCInteract.setNull(stmt, bindIndex, sqlType, attrDef);
            stmt.setNull(bindIndex++, sqlType);
        }
        return bindIndex;
    }

  /**
   * bindWhereAttrValue - binds the original (or current) value of the attribute
   * with the correct type conversions.
   */
  protected int bindWhereAttrValue( EntityImpl entityContext, DBTransactionImpl trans, PreparedStatement stmt,
                                    AttributeDefImpl attrDef, int bindIndex, boolean skipNull )
          throws SQLException
  {
          int ix = attrDef.getIndex();
          // The where clause compares against the original value when one was recorded, otherwise
          // against the current one, so a changed key still finds the stored row.
          Object o = entityContext.mOrigData.isPopulated(ix) ?
              entityContext.mOrigData.get(ix) : entityContext.mData.get(ix);

           int sqlType = attrDef.getSQLType();

          // A null value written as IS NULL in the SQL must not be bound. Callers pass skipNull
          // true in that case so the positions stay aligned.
          if (o != null && !(o instanceof NullValue))
          {
              o = attrDef.convertToStorage(o,trans);
              if (o != null)
              {
                  if (JDBCInteract.mDoTrace)
                      JDBCInteract.setObject(stmt, bindIndex, o, attrDef);
                  stmt.setObject(bindIndex++, o);
              }
              else if (!skipNull)
                  // conversion returned null - bind null
                  stmt.setNull(bindIndex++,sqlType);
          }
          else
          {
              if (!skipNull)
              {
              if (JDBCInteract.mDoTrace)
                JDBCInteract.setNull(stmt, bindIndex, sqlType, attrDef);
              stmt.setNull( bindIndex++, sqlType );
              }
          }
      return bindIndex;
  }
 
  public int bindWhereClause(EntityImpl entityContext, PreparedStatement stmt, Object rowId, int bindIndex) throws SQLException
  {
    EntityDefImpl  eDef = entityContext.getEntityDef();
    bindIndex = entityContext.bindWhereClause(stmt, eDef.getPrimaryKeys(), rowId, bindIndex);
    return bindIndex;
  }

  public int bindWhereClause(EntityImpl entityContext, PreparedStatement stmt,  AttributeDefImpl[] keyCols,Object rowId, int bindIndex) throws SQLException
  {
    DBTransactionImpl trans = entityContext.getDBTransactionImpl();

    for (int i = 0; i < keyCols.length; i++)
    {
      bindIndex =
          bindWhereAttrValue(entityContext, trans, stmt, keyCols[i], bindIndex,
                             false);
    }
    return bindIndex;
  }

  public int bindOptUpdateWhereClause( EntityImpl entityContext, PreparedStatement stmt, int bindIndex ) throws SQLException
  {

    EntityDefImpl  eDef        = entityContext.getEntityDef();
    AttributeDefImpl[] attrs         = eDef.getPrimaryKeys();

    DBTransactionImpl  trans   = entityContext.getDBTransactionImpl();


    AttributeDefImpl chgIndicator = eDef.getChangeIndicatorColumn();
    if (chgIndicator == null)
    {
      attrs = eDef.getAttributeDefImpls();

      for (int jj = 0; jj < attrs.length; jj++)
      {
        AttributeDefImpl ad = attrs[jj];

        // This must skip exactly what buildOptUpdateWhereClause skips, primary keys and
        // unpopulated attributes, or the bind positions shift.
        if( ad.isPrimaryKey() || !entityContext.isAttributePopulated(ad.getIndex()) )
          continue;

        bindIndex = bindWhereAttrValue( entityContext, trans, stmt, ad, bindIndex, true );
      }
    }
    else // use change indicator:
    {
        int ix = chgIndicator.getIndex();
        // A change indicator that was never fetched cannot be compared, so the operation is
        // refused with code 26047.
        if( !entityContext.isAttributePopulated(ix) )
        {
          throw new InvalidOperException(CSMessageBundle.class, "26047",
                                         new Object[] {eDef.getName(), entityContext.getPrimaryKey()});
        }
        bindIndex = bindWhereAttrValue( entityContext, trans, stmt, chgIndicator, bindIndex, false );
    }

    return bindIndex;
  }

  protected Object getROWID(EntityImpl entityContext)
  {
    return null;
  }

  public void buildWhereClause(EntityImpl entityContext, StringBuffer buffer,  AttributeDefImpl[] keyCols, Object rowid)
 {
     int index;
     boolean appendAnd = false;
     buffer.append(" WHERE ");

       // A row id, when given, comes first, followed by each key column joined with AND.
       if (rowid != null)
      {
          buffer.append(ORACLE_ROWID_COLUMN).append("=?");
          appendAnd = true;
      }
     for (int i = 0; i < keyCols.length; i++)
     {
        if( appendAnd )
          buffer.append(" AND ");
        index = keyCols[i].getIndex();
        // Every key attribute must be loaded; an unpopulated one would bind a wrong value, so it
        // throws instead.
        if( !entityContext.isAttributePopulated(index) )
        {
          throw new JboException("Key attribute \""+entityContext.getEntityDef().getName()+"."+keyCols[i].getName() + "\" not populated");
        }
       buffer.append(keyCols[i].getColumnName()).append("=?");
        appendAnd = true;
   }
 }

 public void buildOptUpdateWhereClause( EntityImpl entityContext, StringBuffer buffer, AttributeDefImpl[] cols  )
 {
    EntityDefImpl  eDef = entityContext.getEntityDef();
    AttributeDefImpl chgIndicator = eDef.getChangeIndicatorColumn();
    if( chgIndicator == null ) // oldData-mode
    {
      for (int j = 0; j < cols.length; j++)
      {
        AttributeDefImpl ad = cols[ j ];
        int ix = ad.getIndex();
        if (         ad.isPrimaryKey() || !entityContext.isAttributePopulated(ix) )
          continue;
        Object o = entityContext.mOrigData.isPopulated(ix) ?
                      entityContext.mOrigData.get(ix) : entityContext.mData.get(ix);
 
        buffer.append(" AND ").append(ad.getColumnName());

        // SQL NULL never equals anything, so a null original is written as IS NULL and gets no
        // placeholder.
        if( o==null || (o instanceof NullValue) )
          buffer.append(" IS NULL");
        else
          buffer.append("=?");
       }
    }
    else // use change indicator:
    {
        int ix = chgIndicator.getIndex();
        if( !entityContext.isAttributePopulated(ix) )
        {
          throw new InvalidOperException(CSMessageBundle.class, "26047",
                                         new Object[] {eDef.getName(), entityContext.getPrimaryKey()});
        }
        buffer.append(" AND ").append(chgIndicator.getColumnName()).append("=?");
    }
 
 }
  

  public StringBuffer buildInsertStatement(EntityImpl entityContext, AttributeDefImpl[] cols,
                               AttributeDefImpl[] retrCols, AttributeDefImpl[] retrKeyCols, boolean batchMode)
  {

    EntityDefImpl  eDef    = entityContext.getEntityDef();
    String            sinkName = eDef.mSource;
    // If there are no insertable columns, or no source table, then return null.
    if (cols.length == 0 || sinkName == null)
      return null;

    boolean               aColumnAdded = false;
    StringBuffer          sqlBuffer = new StringBuffer(100);
    StringBuffer          valuesBuffer = new StringBuffer(100);

    boolean changedColsOnly = eDef.isUpdateChangedColumns();

    sqlBuffer.append("INSERT INTO ").append(sinkName).append("(");
    for (int j = 0; j < cols.length; j++)
    {
      AttributeDefImpl ad = cols[ j ];
      byte attributeKind = ad.getAttributeKind();
      // Only attributes of kind 0 are inserted
      if (attributeKind != 0)
        continue;

      if (ad.getColumnName().equals(ORACLE_ROWID_COLUMN) )
        continue;

      if( changedColsOnly ) {
        if( !entityContext.isAttributeChanged(ad.getIndex()) )
          continue;
      } else {
        // only skip it if not populated
        if( !entityContext.isAttributePopulated(ad.getIndex()) )
          continue;
      }

      if (aColumnAdded)
      {
        sqlBuffer.append(",");
        valuesBuffer.append(",").append("?");
      }
      else
      {
        valuesBuffer.append("?");
      }

      sqlBuffer.append(ad.getColumnName());
      aColumnAdded = true;

    }

    // An insert with no column at all is refused with code 26018, unlike update and delete, which
    // return null.
    if (!aColumnAdded)
    {
      throw new InvalidOperException(CSMessageBundle.class, "26018", new Object[] {eDef.getName()});
    }

    sqlBuffer.append(") VALUES (")
             .append(valuesBuffer.toString())
             .append(")");

    // RETURNING clauses are not supported by the base builder
    if (retrKeyCols != null && retrKeyCols.length > 0)
      if (Diagnostic.isOn()) Diagnostic.println("Warning: BaseSQLBuilder does not support RETURNING (key-cols) clause....");

    if (retrCols != null && retrCols.length != 0)
      if (Diagnostic.isOn()) Diagnostic.println("Warning: BaseSQLBuilder does not support RETURNING (cols) clause....");

    return sqlBuffer;
  }

  public StringBuffer buildDeleteStatement(EntityImpl entityContext)
  {

    EntityDefImpl  eDef    = entityContext.getEntityDef();
    String           sinkName = eDef.mSource;
    // Without a source table there is nothing to delete, so null is returned.
    if (sinkName == null)
      return null;
    AttributeDefImpl[] keyCols    = eDef.mPrimaryKeys;
    StringBuffer sqlBuffer;

    sqlBuffer = new StringBuffer(100);
    sqlBuffer.append("DELETE FROM ").append(sinkName);
    entityContext.buildWhereClause(sqlBuffer, keyCols,getROWID(entityContext));
    if (entityContext.getDBTransactionImpl().getLockingMode() == 3)
      buildOptUpdateWhereClause(entityContext, sqlBuffer, eDef.getAttributeDefImpls());

    return sqlBuffer;
  }

   public static void baseBuildSelectList(StringBuffer sqlBuffer,
                                     AttributeDefImpl[] attrs, String sourceName, boolean forViewObject)
  {
    String column = null;
    boolean first = true;
    for (int i = 0; i < attrs.length; i++)
    {
     byte attributeKind = attrs[i].getAttributeKind();
      // Only attributes of kind 0 or 1 are selected
      if (attributeKind != 0 &&
          attributeKind != 1)
    continue;
      // The separator is written only when a column was already written.
      if (!first)
      {
        sqlBuffer.append(SQL_COL_SEPARATOR);
      }
      first = false;
      if (attrs[i].isObjectTableRef()) // object-relational table...
      {
        column = "REF(" + sourceName + ")";
      }
      else
      if (attrs[i].getAttrLoad() == AttributeDefImpl.ATTR_LOAD_BULK)
        {

        column = "VALUE(" + sourceName + ")";

          // skip the following attributes loaded as part of the VALUE(..)
        for (i++; i < attrs.length; i++)
          {
          int atpl = attrs[i].getAttrLoad();
                if (atpl == AttributeDefImpl.ATTR_LOAD_SKIP)
                  continue;

                else // back-up a point and skip
                {
                  i--;
                  break;
                }
          }
        }
      else
      {
          if (attrs[i].isDataSecurity())
            column = XSPermissionHelper.generateACLIdExpression(sourceName);
          else
          column = attrs[i].getColumnName();
      }

      sqlBuffer.append(column);
      if( forViewObject )
      sqlBuffer.append(" \"").append(attrs[i].getName()).append("\"");

    }

  }
  /**
   * Appends the select list for the given attributes.
   * @param sqlBuffer The SQL statement is built up in this buffer.
   *
   * @param attrs There are the attributes to select.
   *
   * @param sourceName The source name used in REF(..), VALUE(..) and data security expressions.
   *
   * @param forViewObject if true, the attribute name is appended to each
   * column in double quotes.
   */
  public void buildSelectList(StringBuffer sqlBuffer,
                              AttributeDefImpl[] attrs, String sourceName, boolean forViewObject)
  {
     baseBuildSelectList(sqlBuffer, attrs, sourceName, forViewObject);
  }


  public void buildSelectString( DBTransactionImpl trans, StringBuffer sqlBuffer, String entitySource, String entityAlias,
      AttributeDefImpl[] attrs, boolean withIntoClause, int bindingStyle )
  {
    buildSelectString(sqlBuffer, entitySource, attrs, withIntoClause);
    
    
  }
  
  /**
   * kinds other than 0 and 1 are not selected, matching the load loops that read the result.
   */
  protected void buildSelectString( StringBuffer sqlBuffer, String entitySource, 
      AttributeDefImpl[] attrs, boolean withIntoClause )
  {
    sqlBuffer.append("SELECT ");
    buildSelectList(sqlBuffer, attrs,entitySource,false);
    if (withIntoClause)
    {
      sqlBuffer.append(" INTO ");
      boolean first = true;
      for (int i = 0; i < attrs.length; i++)
      {
        if (attrs[i].getAttributeKind() != 0 &&
            attrs[i].getAttributeKind() != 1)
          continue;
        // The placeholder list writes one entry per selected attribute, so both lists keep the
        // same number of entries.
        if (!first)
        {
          sqlBuffer.append(", ");
        }
        first = false;
        sqlBuffer.append("?");
      }
    }

    sqlBuffer.append(" FROM ").append(entitySource);

    if (Diagnostic.isOn())
    {
    Diagnostic.println("Built select: '" + sqlBuffer.toString() + "'");
    }
  }

  /**
   * getConstraints() returns a Vector of Object[] describing the primary
   * and foreign key constraints of a table.
   *
   * @param conn  database connection
   * @param catalog catalog name, may be null
   * @param user_or_schema schema used if the table name is not qualified
   * @param full_tablename table name, optionally qualified with a schema
   *
   * @return a Vector of Object[] each describing a constraint entry.
  **/
  public Vector getConstraints (java.sql.Connection conn, String catalog, String user_or_schema,
      String full_tablename)  throws java.sql.SQLException
  {
    return JboEnvUtil.convertArrayListToVector(getConstraintsList(conn, catalog, user_or_schema,full_tablename));
  }

    public ArrayList getConstraintsList(java.sql.Connection conn,
                                    String catalog, String user_or_schema,
                                    String full_tablename)  throws java.sql.SQLException
    {
      String schema = null, table = null;

      // A name with a dot is split at the first dot into schema and table, and the passed schema
      // is ignored; "HR.EMP" gives schema HR and table EMP.
      int pos = full_tablename.indexOf('.');

      if (pos == -1)
      {
        schema = user_or_schema;
        table  = full_tablename;
      }
      else
      {
        schema = full_tablename.substring(0,pos);
        table  = full_tablename.substring(pos+1);
      }

      DatabaseMetaData dbMeta;

      dbMeta = conn.getMetaData();

      ResultSet rsetKeys=null;

        // Primary keys first: getPrimaryKeys returns
        // 2. schema, 3. table, 4. column name, 5. key sequence, 6. key name

        ArrayList        retval=new ArrayList();
        try
        {
          rsetKeys = dbMeta.getPrimaryKeys(catalog, schema, table);
          while (rsetKeys.next())
          {
          // Descriptor layout, as filled here: 0 owner, 1 constraint name, 2 type ("P" or "R"), 3
          // table, 4 rule string, 5 cascade flag, 6 to 9 fixed flags, 10 column, 11 position in
          // key, 12 and 13 referenced key names.
          Object[] keyDescriptor = new Object[14];

          // The schema column may be null; an empty string is stored so later readers can call
          // methods on it.
          keyDescriptor[ 0] = rsetKeys.getString(2) !=null ? rsetKeys.getString(2).trim() : ""; // Owner
          keyDescriptor[ 3] = rsetKeys.getString(3).trim(); // table
          keyDescriptor[10] = rsetKeys.getString(4).trim(); // "column name"
          keyDescriptor[11] = new Integer(rsetKeys.getInt(5)); // "column position in pk"
          keyDescriptor[ 1] = rsetKeys.getString(6) !=null ? rsetKeys.getString(6).trim() : ""; // key name

          keyDescriptor[ 2] = "P"; // Primary
          keyDescriptor[ 4] = ""; // RuleString
          keyDescriptor[ 5] = new Integer( 0);
          keyDescriptor[ 6] = new Integer( 1);
          keyDescriptor[ 7] = new Integer( 2);
          keyDescriptor[ 8] = new Integer( 0);
          keyDescriptor[ 9] = new Integer( 1);

          keyDescriptor[12] = "";
          keyDescriptor[13] = "";            

          retval.add(keyDescriptor);
         dumpConstraint(keyDescriptor);
         if (Diagnostic.isOn())
          {
          }
        }

          rsetKeys.close();

          // Foreign keys next: getImportedKeys returns
          // 2. pk schema, 6. pk name, 7. fk table, 8. fk column, 9. key sequence,
          // 11. delete rule, 12. fk name, 13. pk name, 14. deferrability
        rsetKeys = dbMeta.getImportedKeys(catalog, schema, table);
        int jdbc_delete_rule, jdbc_deferrability;
        int bc4j_deferred,    bc4j_cascade_flag, bc4j_deferrable;
        while (rsetKeys.next())
        {

          Object[] keyDescriptor = new Object[14];

          // The foreign-key rows come from the referencing table's point of view: column 7 is the
          // referencing table and column 8 its column. The names are not trimmed as the
          // primary-key names are.
          keyDescriptor[0] = rsetKeys.getString(2) !=null ? rsetKeys.getString(2) : ""; // Owner
          keyDescriptor[13] = rsetKeys.getString(6) !=null ? rsetKeys.getString(6) : "";
          keyDescriptor[ 3] = rsetKeys.getString(7);
          keyDescriptor[10] = rsetKeys.getString(8); // "column name"
          keyDescriptor[11] = new Integer(rsetKeys.getInt(9)); // "column-sequence in FK"

          jdbc_delete_rule = rsetKeys.getInt( 11);

          bc4j_cascade_flag = 0;

          // Only a cascading delete rule is kept; every other rule maps to flag 0.
          if (jdbc_delete_rule == java.sql.DatabaseMetaData.importedKeyCascade)
            bc4j_cascade_flag = 1; // Cascade
        
          keyDescriptor[5] = new Integer(bc4j_cascade_flag);
          keyDescriptor[1] = rsetKeys.getString(12);
          keyDescriptor[12] = rsetKeys.getString(13);

          jdbc_deferrability = rsetKeys.getInt( 14);
          // The descriptor defaults to not deferred and value 2 for deferrability; value 0
          // replaces 2 for any key that is deferrable at all, and deferred becomes 1 only when the
          // key is initially deferred.
          bc4j_deferred = 0;
          bc4j_deferrable = 2;
          if (jdbc_deferrability != java.sql.DatabaseMetaData.importedKeyNotDeferrable)
            bc4j_deferrable = 0;
          if( jdbc_deferrability == java.sql.DatabaseMetaData.importedKeyInitiallyDeferred )
            bc4j_deferred = 1;
                    
          keyDescriptor[ 2] = "R"; // Foreign
          keyDescriptor[ 4] = null; // RuleString
          keyDescriptor[ 6] = new Integer( 1);
          keyDescriptor[ 7] = new Integer( bc4j_deferrable);
          keyDescriptor[ 8] = new Integer( bc4j_deferred);
          keyDescriptor[ 9] = new Integer( 1);

          retval.add(keyDescriptor);

         dumpConstraint(keyDescriptor);

         if (Diagnostic.isOn())
          {
          }
        }

        rsetKeys.close();
      }
    catch (SQLException excpt)
    {
        if (Diagnostic.isOn())
        {
          Diagnostic.println("SQL-92 Metadata query failed: trying getBestRowIdentifier ...");
          Diagnostic.println(excpt.getMessage());
        }

      try
      {
        // If the key queries fail, use getBestRowIdentifier
        // which returns the columns needed to uniquely identify a row.
            rsetKeys = dbMeta.getBestRowIdentifier(null, null, table, 0, false);


        while( rsetKeys.next() )
        {
         Object[] keyDescriptor = new Object[14];

          keyDescriptor[11] = new Integer( rsetKeys.getInt(1) );
          keyDescriptor[10] = rsetKeys.getString(2); // Column name...
          keyDescriptor[ 0] = schema;
          keyDescriptor[ 3] = table;
          keyDescriptor[ 1] = table + "pk" + keyDescriptor[11];
          keyDescriptor[ 2] = "P"; // Primary
          keyDescriptor[ 4] = ""; // RuleString
          keyDescriptor[ 5] = new Integer( 0);
          keyDescriptor[ 6] = new Integer( 1);
          keyDescriptor[ 7] = new Integer( 2);
          keyDescriptor[ 8] = new Integer( 0);
          keyDescriptor[ 9] = new Integer( 1);

          keyDescriptor[12] = "";
          keyDescriptor[13] = "";

           retval.add(keyDescriptor);

          dumpConstraint(keyDescriptor);
          
          if (Diagnostic.isOn())
          {
          }
        }

          rsetKeys.close();
      }
      catch (SQLException e)
      {
        try
        {
          if(rsetKeys != null)
          rsetKeys.close();
        }
        catch (SQLException closeExcpt)
        { // ensure ResultSet frees up any stuff!!!
        }
      }

    }
    if (Diagnostic.isOn())
    {
    Diagnostic.println("SQL-92: found "
                                            + retval.size()
                                            + " constraints for table: '"
                                            + table + "'");
    }

    return retval;
  } // end of getConstraints()

  /**
    Returns the base table for the given name; the base implementation
    returns the name unchanged.
  */
  public String getBaseTable (java.sql.Connection conn,
      String user_or_schema,
      String table_name)
      throws java.sql.SQLException
  {
    return table_name;
  }

  /**
   * Look up a data source. Not supported by the base class.
   * @param host naming service URL
   * @param user to authenticate to naming service
   * @param password to authenticate to naming service
   * @param dsName data source name
   */
  public DataSource lookupDataSource( String host, String user, String password, String dsName ) throws JboException 
  {
    throw new JboException(CommonMessageBundle.class, "33006",
                           new Object[] {dsName});
  }

  /**
   * Get this SQLBuilder's opinion as to whether the DataSource is capable of JTA
   * services.
   *
   * @param ds DataSource to inspect
   */
  public boolean isDataSourceJTABased(DataSource ds)
  {
    return false;
  }

  /**
   * Return true if the translated SQL for this database supports a RETURNING
   * clause. Subclasses can over-ride.
   */
  public boolean supportsReturningClause()
  {
    return false;
  }
  /***
   * supportsRowNumQuery()
   * Return true if the SQLBuilder can limit the number of rows a query fetches.
   * The base class always returns false.
   */
  public boolean supportsRowNumQuery()
  {
    return false;
  }
  /**
   * Returns true if the lock and fault-in select statements can be reused.
   */
  protected boolean capabilityCanReuseLockStatements()
  {
    return true;
  }
  /**
   * getSqlVariantLockTrailer
   * Over-ridden by database specific SQLBuilders to provide a lock trailer
   * for the lock statement. The base class returns null.
   */
  protected String getSqlVariantLockTrailer()
  {
    return null;
  }
    
    /**
     * Returns true if the table alias is added to UPDATE statements.
     */
    protected boolean getSupportsAliasInUpdateStatements() 
    {
        return true;
    }

  static protected void dumpConstraint ( Object[] constraintEntry )
  {
    // Output is switched off by the early return, so the loops below never run.
    boolean out=true;
    if (out) return;
    StringBuffer msg = new StringBuffer(100);
    String       item;

    for (int m = 0; m < 5; m++)
    {
      item = "X";
      if (constraintEntry[ m] != null) item = constraintEntry[ m].toString();
      msg.append(m+"-"+item+" ");
    }

    msg.setLength(0);

    for (int m = 5; m < constraintEntry.length; m++)
    {
      item = "X";
      if (constraintEntry[ m] != null) item = constraintEntry[ m].toString();
      msg.append(m+"-"+item+" ");
    }
  }

public ViewCriteriaAdapter getViewCriteriaAdapter() {  return this; }


  /**
   * Delegates to the base class implementation.
   *
   * @param curDef
   * @param trimmedValue
   * @return
   */
  protected Object convertValueToWhereFragment(ViewCriteriaItem curDef, String trimmedValue) 
  {
     return convertValueToWhereFragment( null, curDef, trimmedValue);
  }
    
  protected Object convertValueToWhereFragment(ViewObject vo, ViewCriteria vc, ViewCriteriaItem curDef, String trimmedValue) 
  {
     return convertValueToWhereFragment( null, curDef, trimmedValue);
  }


    
/**
  * Construct the SQL WHERE clause for the view criteria.
  *
  * @param vo The VO the criteria are defined on.
  * @param criteria the view criteria
  *
  * @return String expression which is a valid SQL expression/WHERE clause!
  */
   public String getViewCriteriaClause(ViewObject vo, ViewCriteria criteria) 
   {
    return super.getCriteriaClause(vo.getAttributeDefs(), criteria);
   }

 /**
  * Constuct the right side of a where fragment.
  *
  * @param attr AttributeDef of the attribute object being compared to in the where fragment
  * @param rhs sql string representing the right side of the SQL where fragment.
  *
  * @return the sql string for the right side of the database compare. A subclass can
  *  override this, e.g. to uppercase values or cast dates and strings.
  */
  protected String getFormattedRHSCompareFragment(AttributeDef attr, int comparevalueType, String rhs) {
    return this.getFormattedRHSCompareFragment(null, null, attr, comparevalueType, rhs);
  }

    @Override
    protected String getFormattedRHSCompareFragment(ViewCriteria vc, AttributeDef attr, 
                                                    int comparevalueType, String rhs) 
    {
       return this.getFormattedRHSCompareFragment(vc.getViewObject(), vc, attr, comparevalueType, rhs);
    }

    @Override
    protected Object formatAttributeValue(ViewCriteria vc, AttributeDef curDef, String valString) 
    {
        Object val = valString;
        try 
        {
            // Parsing and formatting are best effort; on any failure the last value reached, at
            // first the raw string, is used.
            AttributeHints adImpl = (AttributeHints)curDef.getUIHelper();
            LocaleContext lctx = vc.getViewObject().getApplicationModule().getSession().getLocaleContext();
            val = adImpl.parseFormattedAttribute(valString,  lctx);
            // Character columns with a format are compared in the formatted text form, not the
            // parsed value.
            if(adImpl.hasFormatInformation(lctx) && JboTypeMap.isCharType(curDef.getSQLType()) )
            {
                Formatter formatter = adImpl.getFormatter(lctx);
                val = formatter.format(formatter.getDefaultFormatString(), val);
            }
        } 
        catch(Exception ex) { } //do nothing, return value as parsed so far
        return val;
    }

  protected String getFormattedRHSCompareFragment(ViewObject vo, ViewCriteria vc, AttributeDef attr, 
                                                  int comparevalueType, String rhs) 
  {
     if( isNumericType( comparevalueType ) )
        return rhs;
   
     // Non-numeric values are put in single quotes as they are; a quote inside rhs is not doubled
     // here.
     StringBuffer rhsfrgbuffer = new StringBuffer(QOTSTR);
     rhsfrgbuffer.append(rhs).append(QOT);
     return rhsfrgbuffer.toString();
  } 


  /**
  * Returns the left side of a where fragment. The base class returns lhs unchanged;
  * a subclass can override it, e.g. to add parentheses or uppercase the column.
  * @param attr AttributeDef of the attribute object being compared to in the where fragment
  * @param lhs the sql string representing the left side of the SQL where fragment
  * @param rhs the right side of the SQL where fragment
  *
  * @return the sql string for the left side of the database compare.
  */
 @Override
 protected String getFormattedLHSCompareFragment(AttributeDef attr, int comparevalueType, String lhs, Object rhs) 
 {
    return lhs;
 }
 
/**
  * Delegates to the variant that also takes the ViewObject of the criteria.
  * @param vc the ViewCriteria being evaluated
  * @param attr AttributeDef of the attribute object being compared to in the where fragment
  * @param lhs the sql string representing the left side of the SQL where fragment
  * @param rhs the right side of the SQL where fragment
  * @return  the sql string for the left side of the database compare.
  */
 @Override
 protected final String getFormattedLHSCompareFragment(ViewCriteria vc, AttributeDef attr, int comparevalueType, 
                                                 String lhs, Object rhs) 
 {
     return this.getFormattedLHSCompareFragment( vc.getViewObject(), vc, attr, comparevalueType, lhs, rhs ); 
 }
/**
 * Returns the left side of a where fragment; the base class returns lhs unchanged.
 * @param vo
 * @param vc
 * @param attr
 * @param comparevalueType
 * @param lhs
 * @param rhs
 * @return
 */
protected String getFormattedLHSCompareFragment(ViewObject vo, ViewCriteria vc, AttributeDef attr, 
                                                int comparevalueType, String lhs, Object rhs)
{
  return lhs;
}

    /**
     * Provides sqlbuilder subclasses a hook into formatting the database column name of
     * AttributeDefs used in criteria. Override this function to construct a different 
     * column name.
     *
     * @param lhspart
     * @param attrdef
     * @param sqltype
     * @return
     */
    protected String getColumnNameWithFormatForQuery( String lhspart, AttributeDef attrdef, int sqltype ) 
    {
        return getFormattedLHSCompareFragment(attrdef, sqltype,  lhspart, null);
    }

    public Timestamp getCurrentDbTime(Connection conn)
    {
        Statement stmt = null;
        ResultSet rslt  = null;
        Timestamp tStamp = null;
        String sqlStmt =getDbTimeQuery();
        // Without a time query the database time is unknown and null is returned.
        if(sqlStmt == null || sqlStmt.length() == 0 )return null;
        if (Diagnostic.isOn())
        {
        }
        try
        {
            stmt = conn.createStatement();
            rslt = stmt.executeQuery(sqlStmt);
            // A query with no row counts as a failure and throws with code 33020, carrying the
            // SQL.
            if(rslt.next())
            {
                tStamp =  rslt.getTimestamp(1);
            }else {
                throw new SQLStmtException( CommonMessageBundle.class, "33020", sqlStmt, null);
            }
        }
        catch (SQLException ex)
        {
        if (Diagnostic.isOn())
        {
        Diagnostic.println("**getCurrentDbTime** failed, sqlStmt="+sqlStmt);
        Diagnostic.printStackTrace(ex);
        }
        SQLStmtException jex = new SQLStmtException( CommonMessageBundle.class, "33020", sqlStmt, ex);
        jex.addToDetails(ex);
        throw jex;
        }
        finally
        {
            if (rslt != null)
            {
                try
                {
                rslt.close();
                }
                catch( SQLException ex )
                {
                    // Absorb the exception. On the way out anyway.
                }
            rslt = null;
            }
            
            if (stmt != null)
            {
                try
                {
                stmt.close();
                if (JDBCInteract.mDoTrace)
                    JDBCInteract.closeStmt(stmt);
                }
                catch( SQLException ex )
                {
                    // Absorb the exception. On the way out anyway.
                }
                stmt = null;
            }
        }
        return tStamp;
    }

    public void doRefreshSQL( EntityImpl entityContext, int operation, AttributeDefImpl[] columns, AttributeDefImpl[] keyColumns )
    {
        if (Diagnostic.isOn())
            Diagnostic.println( "BaseSQLBuilder.doRefreshSQL, Executing Select for Refresh-on-insert or update attributes");

        EntityDefImpl  eDef    = entityContext.getEntityDef();
        EntityCache       entityCache = entityContext.getEntityCache();
        DBTransactionImpl trans       = entityContext.getDBTransactionImpl();
        int               size        = columns.length;
        StringBuffer      sqlBuffer   = new StringBuffer( 200 );
        

        // The refresh SQL builder returns the key columns it placed in the where clause, and the
        // binding below must use these in the same order.
        AttributeDefImpl[] keyCols  = entityContext.buildRefreshSQL(sqlBuffer, operation, columns, keyColumns,false);
            
        if (Diagnostic.isOn())
            Diagnostic.println( "Executing Refresh SQL..." + sqlBuffer);

        PreparedStatement stmt       = entityCache.createRefreshPreparedStatement( sqlBuffer.toString());
        ResultSet         result     = null;
        try
        {
            bindWhereClause(entityContext, stmt, keyCols, null , 1 );
            if (Diagnostic.isOn())
            {
            }
            result   = stmt.executeQuery();
            if (JDBCInteract.mDoTrace)
                JDBCInteract.executeQuery(stmt);

            if (!result.next())
                throw new RowNotFoundException(CSMessageBundle.class, "28203",
                                               new Object[] {eDef.getName(), entityContext.getPrimaryKey()});

            SparseArray newData = new SparseArray( size );
            int i, k;
            // Result column k matches columns[i] in order; the select list must list exactly these
            // columns in this order.
            for( i = 0, k = 1; i < size; i++ )
                newData.set(i, columns[i].loadFromResultSet(result, k++,trans));

            if( result.next() )
                throw new TooManyObjectsException(eDef.getFullName(), entityContext.getPrimaryKey());

            // now merge in the new-data into old..
            int[] changeColumns = new int[size];
            Object[] origValues = new Object[size];
            // The values are written first and the originals read after, so listeners see the new
            // data with the old values as their originals.
            for( i = 0; i < size; i++ )
                entityContext.populateAttribute(columns[i].getIndex(), newData.get(i));

            for ( i = 0; i < size; i++ )
            {
                k = columns[i].getIndex();
                changeColumns[i] = k;
                origValues[i] = entityContext.mOrigData.get(k);
            }

            entityContext.notifyAttributesChanged(changeColumns, origValues, false);
        }

        catch (SQLException ex)
        {
            if (Diagnostic.isOn())
            {
                Diagnostic.println("SQL failure in doRefreshSQL - '" + ex.getMessage() + "'");
                Diagnostic.println("SQLcode=" + ex.getErrorCode());
            }

            throw new DMLException(CSMessageBundle.class, entityContext, entityContext.getTransPostHandle(), 
                                   "26080", new Object[] {eDef.getName()}, ex );
        }
        catch (Exception ex)
        {
            if (Diagnostic.isOn())
            {
                Diagnostic.println("General failure in select : " + ex.getMessage());
            }

            if (ex instanceof JboException)
                throw (JboException)ex;

            if (Diagnostic.isOn())
            {
                  Diagnostic.println("EntityImpl.doRefreshSQL failed...");
                  Diagnostic.printStackTrace(ex);
            }
            throw new DMLException(CSMessageBundle.class, entityContext, entityContext.getTransPostHandle(), 
                                  "26080", new Object[] {eDef.getName()}, ex );
        }
        finally
        {
            if (result != null)
            {
                try
                {
                    result.close();
                }
                catch( SQLException ex )
                {
                    // Absorb the exception. On the way out anyway.
                }
            }
            if (stmt != null)
            {
                try
                {
                    if (Diagnostic.isOn())
                    {
                        Diagnostic.println("Close prepared statement for refresh SQL");
                    }
                    // Refresh statements are always closed here and never reused.
                    trans.closeStatement(stmt, true);
                }
                catch( Exception cex )
                {
                }
            }
        }
    }

    public String getQueryHitCountSQL( RowSet rs )
  {
    ViewObject vo = rs.getViewObject();
    // The count query wraps the whole view query, so the user bind parameters keep their
    // positions.
    int noUserParams = rs.getWhereClauseParams().length;
    String qry = ((ViewObjectImpl)vo).buildQuery( noUserParams , true );
    if( qry == null )
      return null;
    StringBuffer sqlBuffer = new StringBuffer(100);
    sqlBuffer.append("SELECT count(1) FROM (");
    sqlBuffer.append( qry );
    sqlBuffer.append(") ");
    return sqlBuffer.toString();
  }

    public boolean isConnectionAlive(Connection conn)
    {
        Statement stmt = null;
        boolean isAlive = true;
        try
        {
             // Only creating a statement is tested; no SQL runs, so a connection that fails only
             // on execution still counts as alive.
             stmt = conn.createStatement();
        }
        catch( SQLException e )
        { 
            isAlive = false;
        }
        finally
        {
            try { if (stmt != null) stmt.close(); } catch (SQLException ex) { }
        }

        return isAlive;
    }
    
    /**
     * Returns the where fragment for the criteria item from the criteria's view object.
     *
     * @param criteria
     * @param critItem
     * @return
     */

    @Override
    protected String getWhereFragmentFromVO(ViewCriteria criteria, ViewCriteriaItem critItem) {
        ViewObject vo = criteria.getViewObject(true);
        // Only a ViewObjectImpl can build an item clause; otherwise null is returned.
        if (vo != null && vo instanceof ViewObjectImpl) {            
            return ((ViewObjectImpl)vo).getCriteriaItemClause(critItem);                       
        }
        return null;
    }
    
    public Object convertValueToStorageType(Object value) {
        // NullValue is left as it is so binding can read its SQL type; other domains are unwrapped
        // to their stored data.
        if (!(value instanceof NullValue) && (value instanceof DomainInterface)) {
          Object o = ((DomainInterface)value).getData();
          return o;
        }
        return value;
    }


    public void jdbcClientSideSecurity(Properties info, Hashtable env) {
    }
        
    /**
     * Compare the attribute value from cache with one returned from the database.
     */
    public boolean compareFetchedValue(EntityImpl entity, AttributeDefImpl ad, Object cacheValue, Object fetchedValue){
      return JboEnvUtil.compareAttrVals(cacheValue, fetchedValue);
    }
    
    /**
     * Binds the given parameters to the statement.
     */
    public void bindParametersForStmt(int bindingStyle,Object[] params, PreparedStatement stmt)
                                    throws SQLException{
        int i = 0;

        if(params == null) return;
        for(i=0; i<params.length; i++){
            // Parameters are bound at positions 1 to n; nulls are bound as VARCHAR because there
            // is no attribute or NullValue type.
            this.bindParamValue(bindingStyle, params[i], null,
                                stmt, null, i+1, false);
        }
        return;
    }

  /**
   * Converts an exception into a JboException.
   * @param errorCode jboexception errorcode
   * @param sqlEx underlying exception object
   * @param params error parameters; for "27122" the first is the SQL statement
   */
  public void processException(String errorCode, java.lang.Exception sqlEx,
                               Object[] params)
  {
    // Only code 27122 carries the SQL statement as params[0]. Every other code is wrapped without
    // its code.
    if ( errorCode.equals("27122") )
      // report sqlstatement as detail
      throw new SQLStmtException(CSMessageBundle.class, "27122", (String)params[0], sqlEx);
  
    throw new JboException(sqlEx);
  }

    public boolean invalidDatumFactoryUsage(String theLabel, int typeCode, Class clazz)
  {
    return true;
  }
    
    /**
     * Return the max table name length allowed by DB, or 0 if unknown
     */
    public int getMaxTableNameLength(Connection conn) {
      // 0 means unknown; it is returned for a null connection and for metadata failures.
      if (conn != null) {
        try {  
          DatabaseMetaData meta = conn.getMetaData();
          return meta.getMaxTableNameLength();
        } catch ( SQLException sqlEx) {
        }
      }
      return 0;
    }

    /**
     * Tells if user can use new line characters
     * in SQL.
     * Default behaviour is true
     * @return
     */
    public boolean isNewLineAllowedInSQL(Connection conn)
    {
      return true;
    }
    
    /**
     * @return binding style value for the binding style string:
     * 1 for "Oracle", 2 for "OracleName", else 0 (indexed)
     * @param jbobindingstyle the binding style string
     * */
     public static int getBindingStyleValue(String jbobindingstyle){
        int bindingStyle;
        if(jbobindingstyle  != null){
            // Any unknown style name maps to 0, the indexed "?" style.
            if(jbobindingstyle.equals("Oracle"))
                bindingStyle = 1;
            else
            if( jbobindingstyle.equals("OracleName"))
                bindingStyle = 2;
            else //Default to indexed style ...
                bindingStyle = 0;
        }
        else
        {
            bindingStyle = 0;
        }
        return bindingStyle;
     }
     
    public void getEffDtPreviousRowsClauses(EntityDefImpl eDef, 
                                            StringBuffer selectClause, 
                                            StringBuffer fromClause, 
                                            StringBuffer whereClause, 
                                            StringBuffer orderByClause)
    {
        // SELECT RCE.A, RCE.B, RCE.EffectiveEndDate - (:1 - 1) AS PREVEND
        // FROM RCE 
        // WHERE RCE.EffectiveStartDate < :2
        // AND RCE.INT = :3
        // AND RCE.AID = :4
        // ORDER BY PREVEND ASC
        fromClause.append(eDef.getSource() + " " + eDef.getAliasName());
    
        AttributeDefImpl[] keys = eDef.getPrimaryKeys();
        int bindingStyle = eDef.getBindingStyle();
        int bindIndex = 1;
        // Every primary key column, including effective dates, is selected ahead of the derived
        // date, each followed by a comma.
        for (int i = 0; i < keys.length; i++) 
        {
            selectClause.append(keys[i].getColumnNameForQuery());
            selectClause.append(", ");
        }

        // Selecting EffectiveEndDate - (:1 - 1) AS PREVEND
        
        selectClause.append(eDef.getEffectiveEndDateAttr().getColumnNameForQuery());
        selectClause.append(" - (");
        // Styles 1 and 2 use numbered placeholders (:1, :2, ...) counted across the select and
        // where clauses. Style 0 uses "?". The bind order is the date offset, the date, then each
        // key that is not an effective date.
        if ((bindingStyle == 1) || (bindingStyle == 2)) 
        {
            selectClause.append(":");
            selectClause.append(bindIndex++);
        }
        else
        {
            selectClause.append("?");
        }
        // With date d, the PREVEND value is end date - (d - 1), and only rows starting before d
        // are read.
        selectClause.append(" - 1) AS ");        
        selectClause.append(eDef.getEffDtPreviousRowsTransientAttrName());
        whereClause.append(eDef.getEffectiveStartDateAttr().getColumnNameForQuery());
        whereClause.append(" < ");
        if ((bindingStyle == 1) || (bindingStyle == 2)) 
        {
            whereClause.append(":");
            whereClause.append(bindIndex++);
        }
        else
        {
            whereClause.append("?");
        }
        // Effective start and end date keys are left out because the date range comparison above
        // replaces them.
        for (int i = 0; i < keys.length; i++)
        {
            if (!keys[i].isEffectiveStartDate() && !keys[i].isEffectiveEndDate())
            {
                whereClause.append(" AND ");
                whereClause.append(keys[i].getColumnNameForQuery());
                whereClause.append(" = ");
                if ((bindingStyle == 1) || (bindingStyle == 2)) 
                {
                    whereClause.append(":");
                    whereClause.append(bindIndex++);
                }
                else
                {
                    whereClause.append("?");
                }
            }
        }
        orderByClause.append(eDef.getEffDtPreviousRowsTransientAttrName());
        orderByClause.append(" ASC");
    }
    
    public void getEffDtNextRowsClauses(EntityDefImpl eDef, 
                                        StringBuffer selectClause, 
                                        StringBuffer fromClause, 
                                        StringBuffer whereClause, 
                                        StringBuffer orderByClause)
    {
        // SELECT RCE.A, RCE.B, RCE.EffectiveStartDate - (:1 + 1) AS NXTSTART 
        // FROM RCE 
        // WHERE RCE.EffectiveStartDate > :2
        // AND RCE.INT = :3
        // AND RCE.AID = :4
        // ORDER BY NXTSTART ASC
        
        fromClause.append(eDef.getSource() + " " + eDef.getAliasName());
        
        AttributeDefImpl[] keys = eDef.getPrimaryKeys();
        int bindingStyle = eDef.getBindingStyle();
        int bindIndex = 1;
        for (int i = 0; i < keys.length; i++) 
        {
            selectClause.append(keys[i].getColumnNameForQuery());
            selectClause.append(", ");
        }
        
        // Selecting EffectiveStartDate - (:1 + 1) AS NXTSTART
        
        selectClause.append(eDef.getEffectiveStartDateAttr().getColumnNameForQuery());
        selectClause.append(" - (");
        if ((bindingStyle == 1) || (bindingStyle == 2)) 
        {
            selectClause.append(":");
            selectClause.append(bindIndex++);
        }
        else
        {
            selectClause.append("?");
        }
        // With date d, the NXTSTART value is start date - (d + 1), and ORDER BY on it puts the
        // nearest next row first.
        selectClause.append(" + 1) AS ");
        selectClause.append(eDef.getEffDtNextRowsTransientAttrName());
        whereClause.append(eDef.getEffectiveStartDateAttr().getColumnNameForQuery());
        whereClause.append(" > ");
        if ((bindingStyle == 1) || (bindingStyle == 2)) 
        {
            whereClause.append(":");
            whereClause.append(bindIndex++);
        }
        else
        {
            whereClause.append("?");
        }
        for (int i = 0; i < keys.length; i++)
        {
            if (!keys[i].isEffectiveStartDate() && !keys[i].isEffectiveEndDate())
            {
                whereClause.append(" AND ");
                whereClause.append(keys[i].getColumnNameForQuery());
                whereClause.append(" = ");
                if ((bindingStyle == 1) || (bindingStyle == 2)) 
                {
                    whereClause.append(":");
                    whereClause.append(bindIndex++);
                }
                else
                {
                    whereClause.append("?");
                }
            }
        }
        orderByClause.append(eDef.getEffDtNextRowsTransientAttrName());
        orderByClause.append(" ASC");  
    }
    
    /**
     * builds from clause for default view object generation according to the entity details passed
     * @param fromClause
     * @param eRefs
     */
    public void buildDefaultViewObjectFromClause(StringBuffer fromClause, List eRefs)
    {
        buildDefaultViewObjectFromClause_static(fromClause, eRefs);
    }
    
    /**
     * builds from clause for default view object generation according to the entity details passed
     * @param fromClause
     * @param eRefs
     */
    static void buildDefaultViewObjectFromClause_static(StringBuffer fromClause, List eRefs)
    {
        boolean insertComma = false;
        ArrayList usedNames = null;
        // With one reference the clause is only the table and alias; with none nothing is
        // appended.
        if(eRefs.size() > 1) 
        {
            usedNames = new ArrayList();
            ArrayList orderedLists = orderEntityRefsForJoinGeneration(eRefs);
            // Groups after the first have no join condition to a previous group, so they are
            // separated by a comma and not by a JOIN.
            for(int i = 0; i < orderedLists.size(); i++)
            {
                if (i > 0)
                    insertComma = true;
                ArrayList connectedList = (ArrayList)orderedLists.get(i);
                for(int j = 0; j < connectedList.size(); j++)
                {
                    if (insertComma)
                    {
                        fromClause.append(", ");
                        insertComma = false;
                    }
                    Object[] mapping = (Object[])connectedList.get(j);
                    EntityReference eRef = (EntityReference)mapping[0];
                    EntityReference masterRef = (EntityReference)mapping[1];
                    EntityAssociation eAssoc = (EntityAssociation)mapping[2]; 
                    buildIncrementalAnsiJoinClause(fromClause, eRef, masterRef, eAssoc, usedNames);
                }
            }
            return;
        }
        else if(eRefs.size() == 1) 
        {
            buildIncrementalAnsiJoinClause(fromClause, (EntityReference)eRefs.get(0), null, null, null);
        }        
    }
    
    /**
     * builds where clause for default view object generation; does nothing in the base class
     * @param whereClause
     * @param eRefs
     */
    public void buildDefaultViewObjectWhereClause(StringBuffer whereClause, List eRefs)
    {
    }
    
    /**
     * builds where clause for default view object generation; does nothing
     * @param whereClause
     * @param eRefs
     */
    static void buildDefaultViewObjectWhereClause_static(StringBuffer whereClause, List eRefs)
    {
    }
    
    private static ArrayList orderEntityRefsForJoinGeneration(List eRefs) 
    {
        LinkedList eRefList = new LinkedList(eRefs);
        
        LinkedList bfsGraph = new LinkedList();
        ArrayList orderedList = new ArrayList();
        
        ArrayList subGraph = null;
        
        // Each pass either starts a new connected group from the remaining references or consumes
        // one queued neighbour. The result is a list of groups, each in breadth-first order, with
        // every reference placed exactly once.
        while (!eRefList.isEmpty() || !bfsGraph.isEmpty())
        {
            if(bfsGraph.size() == 0) 
            {
                EntityReference startingNode = null;
                Iterator i = eRefList.iterator();
                while(i.hasNext()) 
                {
                    boolean rhsUsageExists = false;
                    EntityReference eRef = (EntityReference)i.next();
                    
                    ArrayList eAssocRefs = eRef.getAssociationReferencesList();
                    // Do not pick those whose RHS is still present in the eRefList
                    if (eAssocRefs != null && eAssocRefs.size() > 0) 
                    {
                        for (int j = 0; j < eAssocRefs.size(); j++) 
                        {
                            EntityAssociationReference eAssocRef = (EntityAssociationReference)eAssocRefs.get(j);
                            if (eAssocRef != null && eAssocRef.getOtherEntityReference() == eRef) 
                            {
                                if (eRefList.contains(eAssocRef.getEntityReference())) 
                                {
                                    rhsUsageExists = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!rhsUsageExists) 
                    {
                        startingNode = eRef;
                        break;
                    }
                }
                // If every remaining reference is blocked, for example because the associations
                // form a cycle, the first one is taken so the loop still makes progress.
                if (startingNode == null) 
                {
                    startingNode = (EntityReference)eRefList.removeFirst();
                } 
                else 
                {
                    eRefList.remove(startingNode);
                }
                subGraph = new ArrayList();
                // The start of a group has no master and no association, so its join clause is
                // written as a bare table and alias.
                subGraph.add(new Object[]{startingNode, null, null});
                orderedList.add(subGraph);
                getConnectedNodes(startingNode, eRefList, bfsGraph);
            }
            else
            {
                Object[] mapping = (Object[])bfsGraph.removeFirst();
                subGraph.add(mapping);
                getConnectedNodes((EntityReference)mapping[0], eRefList, bfsGraph);
            }
        }
        return orderedList;
    }
    
    private static void getConnectedNodes(EntityReference eRef, LinkedList eRefList, LinkedList outList) 
    {
        // Get list of all associations
        ArrayList eAssocRefs = eRef.getAssociationReferencesList();
        
        if (eAssocRefs != null && eAssocRefs.size() > 0)
        {
            ListIterator i = eRefList.listIterator();        
            while(i.hasNext()) 
            {
                EntityReference detailCompareRef = (EntityReference)i.next(); 
                for (int index = 0; index < eAssocRefs.size(); index++) 
                {
                    EntityAssociationReference eAssocRef = (EntityAssociationReference)eAssocRefs.get(index);
                    if (eAssocRef != null && eAssocRef.getOtherEntityReference() == detailCompareRef) 
                    {
                        // A reference is removed from the pool as soon as it is queued, so it is
                        // joined to only the first master that reaches it.
                        i.remove();
                        outList.add(new Object[]{detailCompareRef, eRef, eAssocRef.getEntityAssociation()});
                    }
                }
            }
        }
    }    
    
    private static void buildIncrementalAnsiJoinClause(StringBuffer buffer, 
                                                       EntityReference eRef, 
                                                       EntityReference masterRef, 
                                                       EntityAssociation eoAssoc, 
                                                       ArrayList usedNames)
    {
        String joinTypeStr = null;
        StringBuffer onClause = null;
        String entityRefName = null;
        AttributeDefImpl[] attrs = null;
        AttributeDefImpl[] otherAttrs = null;
        AttributeDefImpl[] intersectLeftAttrs = null;
        AttributeDefImpl[] intersectRightAttrs=null;
        boolean bIntersect = false;
        
        entityRefName = eRef.getEntityDef().getSource() + " " + eRef.getName();
        if(usedNames!=null) usedNames.add(entityRefName);
    
        if (eoAssoc != null && masterRef != null) 
        {
            onClause = new StringBuffer();
            // Which end of the association the reference owns decides which intersection
            // attributes face the master and which face this reference.
            if((Object) eRef.getEntityDef() == eoAssoc.getSourceEnd().getOwner())
            {
                intersectLeftAttrs=eoAssoc.getDestinationEnd().getIntersectAttrs();               
                intersectRightAttrs=eoAssoc.getSourceEnd().getIntersectAttrs();                
            }
            else
            {
                intersectLeftAttrs=eoAssoc.getSourceEnd().getIntersectAttrs();
                intersectRightAttrs=eoAssoc.getDestinationEnd().getIntersectAttrs();
            }
            joinTypeStr = eRef.getJoinTypeAsString();
             if((Object) eRef.getEntityDef() == eoAssoc.getSourceEnd().getOwner())
             {
                 attrs = eoAssoc.getAttributeDefImpls();
                 otherAttrs = eoAssoc.getOtherAttributeDefImpls();
             }
             else{
                 attrs = eoAssoc.getOtherAttributeDefImpls();
                 otherAttrs = eoAssoc.getAttributeDefImpls();
             }
             // An intersection table is used only when its attribute count matches the
             // association's attributes on that side. A table that is already in the FROM list is
             // not joined again; its condition moves into this reference's ON clause.
             if(intersectLeftAttrs!=null && attrs.length==intersectLeftAttrs.length)
             {
                 String intersectAlias=eoAssoc.getSourceEnd().getAliasName();
                 if(!usedNames.contains(intersectAlias))
                 {
                     StringBuffer intersectBuffer=new StringBuffer();
                     generateWhereClauseFragment(otherAttrs, masterRef.getName(), intersectLeftAttrs, intersectAlias, intersectBuffer);
                                         
                     buffer.append(" ").append(joinTypeStr).append(" ").append(eoAssoc.getSourceEnd().getDBObjectName())
                           .append(" ").append(intersectAlias).append(" ON (").append(intersectBuffer).append(")");
                 }
                 else
                    generateWhereClauseFragment(otherAttrs, masterRef.getName(), intersectLeftAttrs, intersectAlias, onClause);
                 usedNames.add(intersectAlias);
                 bIntersect=true;
             }
             if(intersectRightAttrs!=null && otherAttrs.length==intersectRightAttrs.length)
             {
                 String intersectAlias=eoAssoc.getDestinationEnd().getAliasName();
                 if(!usedNames.contains(intersectAlias))
                 {
                     StringBuffer intersectBuffer=new StringBuffer();
                     generateWhereClauseFragment(intersectRightAttrs, intersectAlias, attrs, eRef.getName(), intersectBuffer);
                     buffer.append(" ").append(joinTypeStr).append(" ").append(eoAssoc.getDestinationEnd().getDBObjectName())
                          .append(" ").append(intersectAlias).append(" ON (").append(intersectBuffer).append(")");
                 }else               
                    generateWhereClauseFragment(intersectRightAttrs, intersectAlias, attrs, eRef.getName(), onClause);
                 usedNames.add(intersectAlias);
                 bIntersect=true;
             }
             // Without an intersection table, the reference joins directly to the master on the
             // association's paired attributes.
             if(!bIntersect)
                generateWhereClauseFragment(otherAttrs, masterRef.getName(), attrs, eRef.getName(), onClause);
             if (onClause.length() > 0) 
             {
                 onClause.insert(0, " ON (");
                 onClause.append(")");
             }
             if (joinTypeStr != null) 
             {
                 buffer.append(" ").append(joinTypeStr).append(" ");
             }
         }
         buffer.append(entityRefName);
         if (onClause != null && onClause.length() > 0) 
         {
             buffer.append(onClause);
         }
    }
          
    private static void generateWhereClauseFragment(AttributeDefImpl[] attrs, 
                                                    String entityName, 
                                                    AttributeDefImpl[] otherAttrs, 
                                                    String otherEntityName, 
                                                    StringBuffer buffer)
    {
        // The two attribute arrays are paired by position and must be the same length; each pair
        // adds one equality, joined by AND.
        for (int j = 0; j < attrs.length; j++) 
        {
            if (buffer.length() > 0) 
                buffer.append(" AND ");
            buffer.append(entityName).append(".").append(attrs[j].getColumnName());
            buffer.append(" = ").append(otherEntityName).append(".").append(otherAttrs[j].getColumnName());
        }
    }

  /**
  * A select to add n days to a date
  */  

    public String buildEffDtDateDayAddStatement() 
    {
        // Both values are bound by position: 1 is the date and 2 the day count.
        return "SELECT :1 + :2 from DUAL";
    }
    
  /**
   * Bind the date and number of days to add
   */   
    
    public void bindEffDtDateDayAddStatement(PreparedStatement stmt, Object date, int days) throws SQLException
    {
        stmt.setObject(1, date);
        stmt.setInt(2, days);
    }        
  }

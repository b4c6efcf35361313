/*
 * Stores collection elements in database tables through JDBC, leaving the dialect-specific SQL
 * text and parameter binding to subclasses through paired sql* and bind* hooks. Each element is
 * kept as one or more data rows: its serialized key array and its content bytes are treated as one
 * flat byte sequence, split into chunks of contentChunkLength() bytes, which insert and update
 * write and retrieve and retrieveIdsWithKey reassemble. A separate key table holds one row per
 * non-null key with its hash, so lookups can find candidate ids before deserializing and comparing
 * key arrays exactly. A shared control table holds one row per transient table with create and
 * update dates; holdTableName claims that row, commit refreshes it, and close drops the transient
 * table and its row. Writes count toward a commit threshold, and tables are created lazily on
 * first use.
 */
package oracle.jbo.pcoll;

import java.util.ArrayList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.PCollException;
import oracle.jbo.common.Diagnostic;

public abstract class JDBCPersistManager implements PersistManager 
{
   /**
    * Tell which part of the flattened key info plus content a chunk was copied from; copyInto
    * returns one of these, and insert and update pass it to the bind hooks with each data row. The
    * direct-bind shortcuts in insert and update leave the status at 0 instead.
    */
   public static final int CONTSTAT_FIRST_PART           = 1;
   public static final int CONTSTAT_FIRST_AND_SECOND_PART= 2;
   public static final int CONTSTAT_SECOND_PART          = 3;
  
    /**
     * Presents two byte arrays as one logical sequence, the first array's bytes followed by the
     * second's, without concatenating them; a null array counts as length 0. insert and update put
     * the serialized key array first and the content second, so logical offset keyInfoLen is where
     * the content starts.
     */
    class FlatTwoByteArrs
     {
        byte mArr1[];
        int mLen1;
        byte mArr2[];
        int mLen2;
        
        FlatTwoByteArrs(byte arr1[],byte arr2[])
        {
           mArr1 = arr1;
           mArr2 = arr2;
           mLen1 = (mArr1 == null)? 0 : mArr1.length;
           mLen2 = (mArr2 == null)? 0 : mArr2.length; 
        }
        
        int length() 
         {
            return mLen1 + mLen2; 
         }
         
         //returns the CONTSTAT_* value telling which part(s) the range was copied from
        int copyInto(int start,byte target[],int offset,int len)
        {
           // Copies len bytes from logical offset start into target; start + len must not exceed
           // length(). Example with mLen1 = 10 and mLen2 = 30: start 2, len 8 ends exactly at 10
           // and stays in the first array; start 12, len 4 reads the second array from index 2;
           // start 5, len 10 takes 5 bytes from the first array and 5 from the front of the
           // second.
           int contStatus;
           if ((start + len) <= mLen1)
            {//copy from 1st part 
              System.arraycopy(mArr1,start,target,offset,len);
              contStatus = CONTSTAT_FIRST_PART;
            }
           else if (start >= mLen1)
            {//copy from 2nd part
               System.arraycopy(mArr2,start - mLen1,target,offset,len);
               contStatus = CONTSTAT_SECOND_PART;
            }
           else
            { 
               // Bytes left in the first array from start; the remainder, len - lenFirstPart, is
               // taken from index 0 of the second array.
               int lenFirstPart = mLen1 - start;
               System.arraycopy(mArr1,start,target,offset,lenFirstPart);
               System.arraycopy(mArr2,0,target,offset + lenFirstPart,len - lenFirstPart); 
               contStatus = CONTSTAT_FIRST_AND_SECOND_PART;
            }
           return contStatus;
        }        
     }
    
    /**
     * Defaults: no table known to exist, transient mode, and a commit threshold of 20 pending
     * operations. The creation flags are per instance, so each new manager checks the control
     * table once on its own.
     */
    private void initFields() {
        mPCollManager     = null;
        mTableCreated     = false;
        mKeyInfoTableCreated = false;
        mNumPendingOps    = 0;
        mTableName        = null;
        mKeyInfoTableName = null;
        mCommitThreshhold = 20;
        mPersistent       = false;
        mControlTabCreated= false;
    }

    public JDBCPersistManager() {
        initFields();
    }
    
    /**
     * The sql* hooks supply database-specific statement text and the bind* hooks fill its
     * parameters; each statement is prepared here and handed to the matching bind method, so both
     * must agree on placeholders and their order.
     */
    public abstract int getMaxTabNameLength();
    
    protected abstract String  sqlCreateControlTable(String controlTabName);
    
    /**
     * Error code of a create statement that targets an existing table; handleControlTableExists
     * compares SQLException.getErrorCode() against it to treat that case as success.
     */
    protected abstract int sqlTableExistsErrorCode();
    protected abstract void dropTable(String tableName);
    protected abstract String  sqlAddKeyContColumn(String tableName);
    protected abstract String sqlDropKeyInfoTable(String keyInfoTableName);
    protected abstract String sqlCreateKeyInfoTable(String keyInfoTableName);
    protected abstract String sqlCreateKeyInfoKeyIndex(String indexName,String keyInfoTableName);
    protected abstract String sqlCreateKeyInfoIdIndex(String indexName,String keyInfoTableName);
    protected abstract String sqlCreateTable(String tableName);
    protected abstract String sqlCreateIndex(String tableName);
    
    protected abstract long sqlNextSequenceVal(String seqName);
    protected abstract Date getCurrentTimeFromDb();
    protected abstract String  sqlDeleteControlRow(String controlTabName,String tableName);
    protected abstract String  sqlUpdateControlRow(String controlTabName,String tableName,String colName);
    protected abstract String  sqlLockControlRow(String controlTabName,String tableName);
    protected abstract String  sqlInsertControlRow(String controlTabName,String tableName);
    
    /**
     * Error code of a failed row lock; handleControlRowLockConflict turns it into a false return
     * from holdTableName when retrying is allowed.
     */
    protected abstract int     sqlLockConflictErrorCode();
    
    /**
     * Largest number of bytes per data row chunk. update divides by it with ceiling rounding, so
     * it must be positive; for example 9300 bytes at 4000 per chunk give (9300 + 3999) / 4000 = 3
     * chunks.
     */
    protected abstract int     contentChunkLength();
    
    protected abstract String sqlDeleteKeyInfo(String keyInfoTableName,long id);
    protected abstract void bindDeleteKeyInfo(PreparedStatement ps,long id,int collId) throws SQLException;
    
    protected abstract String sqlInsertKeyInfo(String keyInfoTableName);
    protected abstract void bindInsertKeyInfo(PreparedStatement ps,long id,int collId,int key,int keyHash) throws SQLException;
    
    protected abstract String sqlInsertDataRow(String tableName,long id,long parId,int collId);
    protected abstract void bindInsertDataRow(PreparedStatement ps,long id,long parId,int collId,
                                              int keyInfoLen,int contentLen,int cnt,
                                              byte[] chunk,int contStatus) throws SQLException;
                                              
    protected abstract String sqlDeleteOldChunksDataRow(String tableName,long id,int collId,int start,int end);
    protected abstract void bindDeleteOldChunksDataRow(PreparedStatement ps,long id,int collId,int start,int end) 
                                              throws SQLException;
    
    protected abstract String sqlUpdateDataRow(String tableName,long id,long parId,int collId);
    protected abstract void bindUpdateDataRow(PreparedStatement ps,long id,long parId,int collId,
                                              int keyInfoLen,int contentLen,int cnt,
                                              byte[] chunk,int contStatus) throws SQLException;
                                          
    protected abstract String sqlChangeParentDataRow(String tableName,long id,long parId,int collId);
    protected abstract void bindChangeParentDataRow(PreparedStatement ps,long id,long parId,int collId)
                                                   throws SQLException ;    
    
    protected abstract String sqlDeleteDataRow(String tableName,long id,int collId);
    protected abstract void bindDeleteDataRow(PreparedStatement ps,long id,int collId) throws SQLException;
    
    protected abstract String sqlDeleteAllDataRows(String tableName,int collId);
    protected abstract void bindDeleteAllDataRows(PreparedStatement ps,int collId) throws SQLException;
    
    protected abstract String sqlRetrieveDataRow(String tableName,long id,int collId,
                                                 boolean distinct,boolean skipContent);
    protected abstract void bindRetrieveDataRow(PreparedStatement ps,long id,int collId,boolean distinct) 
                                                throws SQLException;

    //returns the key info and content chunk of the current row                                                
    protected abstract byte[] getContentDataRow(ResultSet rs,long id[],long parId[],int keyInfoAndContLen[],boolean skipContent) 
                                                throws SQLException;
    
    protected abstract String sqlRetrieveIdsWithKey(String tableName,String keyTableName,
                                                    int keyId,Object key,int collId);
    protected abstract void bindRetrieveIdsWithKey(PreparedStatement ps,int keyId,Object key,int keyHash,int collId)
                                                   throws SQLException;
    
    /**
     * Closes with action 0, so a transient table that was created is dropped.
     */
    public synchronized void close() {
        close(0);
    }
    
    /**
     * Rolls back first, so writes since the last commit are discarded. For a transient collection
     * whose table was created, a clear bit 1 in action drops the table, deletes its control row
     * and commits that; any exception in this sequence is only logged when diagnostics are on.
     * Returns at once when the manager has no connection.
     */
    public synchronized void close(int action) {
        
        Connection con = mPCollManager.getConnection();
        
        if (con == null) return;
        
        try 
          {
            con.rollback();    

            if (mTableCreated && !mPersistent) 
            {//transient collection: clean up its table(s) 
            
                //ignore errors when cleaning up
                
                //bit 1 keeps the existing table
                if ((action & 1) == 0)
                {
                  dropTable(mTableName);
                  deleteControlRow(CONTROL_TAB_NAME,mTableName);
                  con.commit();
                }
            }
          }
         catch (Exception ex)
          {
            if (Diagnostic.isOn()) Diagnostic.printStackTrace(ex);
          }
    }
        
    public void setPCollManager(PCollManager parent) 
     {
        mPCollManager = parent;
     }
     
    /**
     * Goes through ensureConnection on the owning PCollManager, so setPCollManager must have been
     * called before any database work.
     */
    public synchronized Connection getConnection() 
     {
       return mPCollManager.ensureConnection();
     }
     
    /**
     * Must be set before any table work, since the data, key, index and sequence names are all
     * derived from it.
     */
    public void setTableName(String name) 
     {
        mTableName = name;
     }
    
    /**
     * Values of 1 or less become 1, which makes every counted operation commit immediately.
     */
    public void setCommitThreshhold(int t) {
        if (t <= 1) t = 1;
        mCommitThreshhold = t;
    }

    public boolean isPersistent() 
    {
        return mPersistent;
    }
    
    public void setPersistent(boolean b) {
        mPersistent = b;
    }
    
    /**
     * Lets a caller mark the data table as existing, so createTable skips its DDL.
     */
    public void setTableCreated(boolean b) { mTableCreated = b; }
    
    /**
     * Closes quietly: a null statement is skipped and a SQLException from close is discarded, so
     * finally blocks can call it without masking the exception already in flight.
     */
    protected static void closeStmt(Statement stmt) 
     {
       try {
          if (stmt != null) 
            stmt.close();
        }
       catch (SQLException ex)
        {
        }
     }
     
    protected static void closeResultSet(ResultSet rs)
     {
       try 
        {
           if (rs != null)
             rs.close();
        }
       catch (SQLException ex)
        {
        }
     }
     
    /**
     * For a transient table the control row's updatedate is refreshed before committing, so
     * getTableSignature changes after each commit. A commit failure is reported as 28007.
     * Afterwards the pending counter is reset and waitForTableName reruns the control row query
     * for up to ten seconds; in persistent mode holdTableName returns true at once, so that wait
     * ends immediately.
     */
    public synchronized void commit() {

        if (Diagnostic.isOn()) Diagnostic.println("**commit** #pending ops=" + mNumPendingOps);
        
        if (!mPersistent) 
          updateControlRow(mTableName,"updatedate");        
        
        try {
            getConnection().commit();
        }
        catch (SQLException ex)
         {
            PCollException.throwException(CSMessageBundle.class,"28007",new Object[]{mTableName},ex);
         }
        mNumPendingOps= 0;
        
        waitForTableName(mTableName);
     }
    
    /**
     * Counts one operation and commits when the count reaches the threshold; with the default 20,
     * the twentieth call commits and commit resets the count to 0. insert and update call it once
     * per chunk and again after the key rows, so a large element can commit partway through.
     */
    synchronized void commitIfNeeded() 
    {
      ++mNumPendingOps;
      if( mNumPendingOps >= mCommitThreshhold) 
      {
          commit();
      }
    }
    
    /**
     * Treats a table-exists error as success, so a control table left by an earlier run or another
     * manager is reused; any other error code is logged and reported as 28002.
     */
    protected void handleControlTableExists(SQLException ex) 
    {
        int sqlCode = ex.getErrorCode();
        if (sqlCode != sqlTableExistsErrorCode()) 
        {
            if (Diagnostic.isOn()) 
            {
              Diagnostic.println("**createControlTable failed with SQL code: " + sqlCode);
              Diagnostic.printStackTrace(ex); 
            }
            
            PCollException.throwException(CSMessageBundle.class,"28002",new Object[]{CONTROL_TAB_NAME},ex);
        }
        if (Diagnostic.isOn()) Diagnostic.println("**createControlTable** tabname=" + CONTROL_TAB_NAME + " already exists");
    }
        
    /**
     * Empty hook that runs just before the control table create statement; subclasses can override
     * it.
     */
    protected void dropOutdatedControlTable() {
    }
    
    /**
     * Double-checked creation: the flag is tested before the lock, inside it, and again after
     * mPCollManager.resolveName(), so if it became set during that call nothing is created twice.
     * A create that fails because the table exists is accepted by handleControlTableExists, and
     * the flag is then set either way. Nothing is committed here.
     */
    protected void createControlTable() 
    {
         if (mControlTabCreated) return;
         synchronized(this)
         {
            if (mControlTabCreated) return;
            
            mPCollManager.resolveName();
            
            if (mControlTabCreated) return;

            {
                
                Statement stmt = null;
                
                try 
                {
                    dropOutdatedControlTable();
                    stmt = getConnection().createStatement();
                    stmt.execute(sqlCreateControlTable(CONTROL_TAB_NAME));
                    if (Diagnostic.isOn()) Diagnostic.println("**createControlTable** tabname=" + CONTROL_TAB_NAME + " created");
                }
                catch (SQLException ex)
                 {
                   handleControlTableExists(ex);
                 }
                finally
                 {
                   closeStmt(stmt);
                   stmt =null;
                 }

                mControlTabCreated= true;
            }
         }//end 'this' block
     }

    /**
     * Creates the key table for this data table; it takes no lock of its own and is reached from
     * the synchronized insert and update. Names derive from mTableName, e.g. PC1 gives key table
     * PC1_ky and indexes PC1_ki and PC1_kj. Any existing key table is dropped first, so earlier
     * key rows are discarded; a failing drop, as when no table exists yet, is only logged.
     */
    void createKeyInfoTable() 
     {
       if (mKeyInfoTableCreated) return;
       
       Statement stmt = null;
       
       try 
         {
           stmt = getConnection().createStatement();
         }
       catch (SQLException ex)
         {
           if (Diagnostic.isOn())
             {
               Diagnostic.println("**createStatement failed**");
               Diagnostic.printStackTrace(ex);        
             }
          
           PCollException.throwException(CSMessageBundle.class,"28006",new Object[]{mTableName},ex);
         }
       String sqlStmt = null;
       
       try 
        {
          // A null statement from the hook skips this step; a failure commits what is pending,
          // closes the statement and reports 28012.
          sqlStmt = sqlAddKeyContColumn(mTableName);
          if (sqlStmt != null)
           {      
            stmt.execute(sqlStmt);
            if (Diagnostic.isOn()) Diagnostic.println("**createKeyInfoTable** added keycont col");
           }
        }
       catch (SQLException ex)
        {
          commit();
          if (Diagnostic.isOn())
            {
               Diagnostic.println("**createKeyInfoTable** add keycont failed, sqlStmt=" + sqlStmt);
               Diagnostic.printStackTrace(ex);        
            }
            
          closeStmt(stmt);
            
          PCollException.throwException(CSMessageBundle.class,"28012",
                              new Object[]{"keycont",mTableName},ex);
        }
       
       // Set before the drop and create steps, so updateKeyInfo and retrieveIdsWithKey use the
       // same name; init with bit 1 derives it the same way.
       mKeyInfoTableName = mTableName + "_ky";
       
       try {
            sqlStmt = sqlDropKeyInfoTable(mKeyInfoTableName);
            stmt.execute(sqlStmt);

            if (Diagnostic.isOn()) 
             Diagnostic.println("**createKeyInfoTable** dropped key info table: " + mKeyInfoTableName);
       }
       catch (SQLException ex) 
        {
           if (Diagnostic.isOn())
             Diagnostic.println("**createKeyInfoTable** drop table failed, tabname=" + mKeyInfoTableName);
        }
        
        try {
            sqlStmt = sqlCreateKeyInfoTable(mKeyInfoTableName);
            
            stmt.execute(sqlStmt);
            
            if (Diagnostic.isOn()) Diagnostic.println("**createKeyInfoTable** created key info table: " + mKeyInfoTableName);
        }
        catch (SQLException ex)
         {
           //really bad thing has happened
           commit();
           if (Diagnostic.isOn())
           {
            Diagnostic.println("**createKeyInfoTable** create table failed, sqlStmt=" + sqlStmt);
            Diagnostic.printStackTrace(ex);
           }
           
           closeStmt(stmt);
           
           PCollException.throwException(CSMessageBundle.class,"28013",new Object[]{mKeyInfoTableName},ex);
         }
         
        String idxName = null;
        
        try
         {
            idxName = mTableName + "_ki";
            
            sqlStmt = sqlCreateKeyInfoKeyIndex(idxName,mKeyInfoTableName);
            
            stmt.execute(sqlStmt);

            if (Diagnostic.isOn())
              Diagnostic.println("**createKeyInfoTable** created index, indexname=" + idxName);

            idxName = mTableName + "_kj";

            sqlStmt = sqlCreateKeyInfoIdIndex(idxName,mKeyInfoTableName);
            
            stmt.execute(sqlStmt);

            if (Diagnostic.isOn()) 
              Diagnostic.println("**createKeyInfoTable** created index, indexname=" + idxName);
            
         }
        catch (SQLException ex)
         {
           if (Diagnostic.isOn())
           {
            Diagnostic.println("**createKeyInfoTable** create index failed, sqlStmt=" + sqlStmt);
            Diagnostic.printStackTrace(ex);
           }
           PCollException.throwException(CSMessageBundle.class,"28008",new Object[]{idxName,mTableName},ex);
         }
        finally
         {
            // Runs whether or not index creation failed, so the DDL and any pending writes are
            // committed and the statement closed; mKeyInfoTableCreated is set only when no
            // exception escaped.
            commit();
            closeStmt(stmt);
            stmt = null;        
         }
         
        mKeyInfoTableCreated = true;
     }
    
    /**
     * Creates the data table once per instance with the same double-checked pattern as
     * createControlTable, which it calls first. A transient table is dropped before being created,
     * so rows from an earlier run never survive. A persistent table keeps its rows, and its create
     * and index errors are ignored because the table may already exist. The finally block always
     * commits, which for a transient table also refreshes and reclaims its control row.
     */
    protected void createTable() 
     {
         if (mTableCreated) return;
         
         synchronized(this)
         {
            if (mTableCreated) return;
            
            createControlTable();
            
            {
                
                Statement stmt = null;
                ResultSet rset = null;

                try 
                 {
                   stmt = getConnection().createStatement();
                 }
                catch (SQLException ex)
                 {
                   if (Diagnostic.isOn())
                     {
                      Diagnostic.println("**createStatement failed**");
                      Diagnostic.printStackTrace(ex);        
                     }
                   PCollException.throwException(CSMessageBundle.class,"28006",new Object[]{mTableName},ex);
                 }
                
                if (!mPersistent)
                  dropTable(mTableName);
                
                String seqName=null;
                String sqlStmt=null;
                
                try {
                    if (mPersistent)
                    {
                      try 
                       {
                          //create a sequence and move it past the highest
                          //collection id found in the table, so new collection ids
                          //do not clash with existing ones
                          seqName = mTableName + "_SEQ";
                          
                          sqlStmt = "create sequence " + seqName;                          
                          stmt.execute(sqlStmt);
                          if (Diagnostic.isOn()) Diagnostic.println("**createTable** created sequence, seqName=" + seqName);
                          
                          sqlStmt = "select max(collid) from " + mTableName;
                          
                          rset = stmt.executeQuery(sqlStmt);
                          if (rset.next())
                          {
                            // max over an empty table is SQL NULL, which getLong reads as 0, so
                            // the restart is skipped. Example: a highest collid of 7 restarts the
                            // sequence with 8.
                            long maxCollId = rset.getLong(1);
                            if (maxCollId >= 1L)
                            {//restart the sequence right after the highest existing collection id
                               long highestVal = maxCollId + 1;
                               sqlStmt = "alter sequence " + seqName + " restart with " + highestVal;
                               stmt.executeQuery(sqlStmt);
                               sqlNextSequenceVal(seqName); //advance the seq once after the restart 
                               if (Diagnostic.isOn()) 
                                 Diagnostic.println("**createTable** updated sequence start with " + highestVal);
                            }
                          }
                       }
                       catch (SQLException ex)
                        {
                          //ignore
                        }
                      finally
                       {
                          closeResultSet(rset); 
                          rset = null;
                       }
                    }//mPersistent

                    // Runs whether or not the sequence steps above failed; their errors, as when
                    // the sequence already exists, are ignored so a persistent table can be
                    // reopened.
                    sqlStmt = sqlCreateTable(mTableName);
                    stmt.execute(sqlStmt);
                    if (Diagnostic.isOn()) Diagnostic.println("**createTable** created table, tabname=" + mTableName);
                    
                    sqlStmt = sqlCreateIndex(mTableName);
                    stmt.execute(sqlStmt);
                    if (Diagnostic.isOn()) Diagnostic.println("**createTable** created index");
                }
                catch (SQLException ex)
                 {
                   // Only transient mode reports 28006; in persistent mode a failure here, as when
                   // the table and index already exist, is ignored and the table is still marked
                   // created.
                   if (!mPersistent)
                   {
                    if (Diagnostic.isOn()) 
                     {
                       Diagnostic.println("**createTable** created table/index error");
                       Diagnostic.println("Executing: " + sqlStmt);
                       Diagnostic.printStackTrace(ex);
                     }
                    
                    PCollException.throwException(CSMessageBundle.class,"28006",new Object[]{mTableName},ex);
                   }
                 }
                finally
                 {
                   commit();
                   closeStmt(stmt);
                   stmt =null;
                 }

                mTableCreated = true;
             }
         }//end 'this' block
     }

    /**
     * Every instance uses this one control table; each transient table name has a row keyed by
     * tabname that holds createdate and updatedate.
     */
    private static final String  CONTROL_TAB_NAME             = "PCOLL_CONTROL";
    //age after which a control row held by someone else is taken over
    private static final long    TIME_LIM_FOR_RETIRING_CNTL_ROW=     60000L; //1 minute
       
    /**
     * Removes tabName's control row without committing; close commits afterwards. A failure is
     * logged and reported as 28003 without the SQLException as its cause.
     */
    protected void deleteControlRow(String controlTabName,String tabName) 
    {
       createControlTable();
       
       Statement stmt = null;
       String sqlStmt = null;
       
       try
         {
            stmt = getConnection().createStatement();

            
            sqlStmt = sqlDeleteControlRow(controlTabName,tabName);
            
            stmt.executeUpdate(sqlStmt);
         }
        catch (SQLException ex)
         {
           if (Diagnostic.isOn())
            {          
              Diagnostic.println("**deleteControlRow** tabName=" + tabName + " delete error");
              Diagnostic.printStackTrace(ex);
            }

           PCollException.throwException(CSMessageBundle.class,"28003",new Object[]{tabName},null);
         }
       finally  
         {
            closeStmt(stmt);
            stmt = null;
         }
    }
    
    /**
     * Sets a date column of tabName's control row through the subclass statement; commit passes
     * updatedate, and holdTableName passes createdate when it takes over an old row. Nothing is
     * committed here, and failures are reported as 28005 without the cause.
     */
    protected synchronized void updateControlRow(String tabName,String colName) 
    {
       createControlTable();
       
       Statement stmt = null;
       String sqlStmt = null;
       
       try
         {
            stmt = getConnection().createStatement();

            sqlStmt = sqlUpdateControlRow(CONTROL_TAB_NAME,tabName,colName);
            
            stmt.executeUpdate(sqlStmt);
         }
        catch (SQLException ex)
         {
           if (Diagnostic.isOn()) 
            {
              Diagnostic.println("**updateControlRow** tabName=" + tabName + ", " + colName + " update error");
              Diagnostic.printStackTrace(ex);
            }
            
           PCollException.throwException(CSMessageBundle.class,"28005",new Object[]{tabName},null);
         }
       finally  
         {
            closeStmt(stmt);
            stmt = null;
         }
    }
    
    //returns false if the row is locked by someone else, otherwise throws
    protected boolean handleControlRowLockConflict(SQLException ex,boolean waitForLock,String tabName) {
        if ((ex.getErrorCode() == sqlLockConflictErrorCode()) &&
                         waitForLock)
         {
            if (Diagnostic.isOn()) Diagnostic.println("**holdTableName** tabName=" + tabName +
                                  " locked by someone else");
         
           return false;
         }
        else
         {
            if (Diagnostic.isOn()) 
            {
               Diagnostic.println("**holdTableName** tabName=" + tabName + " select error");
               Diagnostic.printStackTrace(ex);
            }
         
           PCollException.throwException(CSMessageBundle.class,"28004",new Object[]{tabName},null);
           return true;
         }        
    }
    
    /**
     * Returns the named date column of tabName's control row in epoch milliseconds, or -1 when no
     * row exists or the query fails; failures are only logged. The column value is cast to
     * java.util.Date, which java.sql.Timestamp and java.sql.Date both extend.
     */
    synchronized long queryControlRow(String tabName,String colName) 
    {
       createControlTable();
       
       Statement stmt = null;
       ResultSet rs = null;
       String sqlStmt=null;
       long ts =-1;
       
       try
         {
            stmt = getConnection().createStatement();

            sqlStmt = "select " + colName + " from " + CONTROL_TAB_NAME + " where tabname='" + tabName + "'";
            
            rs = stmt.executeQuery(sqlStmt);
            
            if (rs.next())
            { 
             ts = ((Date)rs.getObject(1)).getTime();
            }
         }
        catch (SQLException ex)
         {
           if (Diagnostic.isOn())
           {
            Diagnostic.println("**queryControlRow** tabName=" + tabName + ", " + colName + " update error, sqlStmt=" + sqlStmt);
            Diagnostic.printStackTrace(ex);
           }
         }
       finally  
         {
            closeResultSet(rs);
            rs = null;
            closeStmt(stmt);
            stmt = null;
         }
        
        return ts;
    }
    
    /**
     * The signature is the last updatedate written by commit, so it changes after each commit of a
     * transient table; persistent tables always give -1, as does a table with no control row.
     */
    public long getTableSignature(String tabName)
    {
        createControlTable();
        
        if (mPersistent) return -1;
        
        return queryControlRow(tabName,"updatedate");
    }
    
    /**
     * Bit 1 of action means the collection already exists in the database: no DDL runs beyond the
     * control table check, and both tables are marked created, with the key table name derived as
     * in createKeyInfoTable. Without it createTable runs, which for a transient table drops and
     * recreates the data table.
     */
    public void init( int action) 
    {
        if ((action & 1) > 0)
        {
            //if collection already exists in db, then it assumes
            //that table and keyInfo table created
            createControlTable();
            mTableCreated = true;
            mKeyInfoTableName = mTableName + "_ky";
            mKeyInfoTableCreated = true;            
        }
        else
        {
           createTable();
        }
    }
    
    //10 seconds
    private static final long TIME_LIM_FOR_LOCKING_CNTL_ROW= 10000L;
        
    /**
     * Calls holdTableName without retry until it returns true, at least once and while no more
     * than ten seconds of wall-clock time have passed, with no pause between attempts. If no
     * attempt succeeds it reports 28004 for mTableName, not for the tableName argument.
     */
    public boolean waitForTableName(String tableName) 
    {
        long startTime = System.currentTimeMillis();
        do
          {
            boolean holdtable = holdTableName(tableName,false);
            
            if (holdtable) return true;
          }
        while((System.currentTimeMillis() - startTime) <= 
                TIME_LIM_FOR_LOCKING_CNTL_ROW);
            
        PCollException.throwException(CSMessageBundle.class,"28004",new Object[]{mTableName},null);
        return false;
    }
    
    /**
     * Claims tableName's control row through the subclass lock query and returns true when held.
     * With retry on, a missing row is inserted and committed, and an existing row counts as held
     * only once its createdate is more than a minute older than the database's current time, after
     * which createdate is updated. With retry off, as from waitForTableName, a missing row gives
     * false. Persistent tables skip all of this and get true.
     */
    public boolean holdTableName(String tableName, boolean retry) 
    {
       createControlTable();
       
       if (mPersistent)  return true;

       Statement stmt = null;
       ResultSet rs = null;
       
       int     tries = 0;

       try
         {
            stmt = getConnection().createStatement();

            rs = stmt.executeQuery(sqlLockControlRow(CONTROL_TAB_NAME,tableName));
          
            if (rs.next())    
            {
              if (tries == 0 && retry)
              {//if this thread can shake this stale table lock, do so
                // Example: a createdate 90 s behind the database clock gives timeExisted 90000,
                // above the 60000 limit, so the row is retired and claimed; at 30 s the method
                // commits and returns false. A negative age, with createdate ahead of the database
                // clock, also counts as not yet old enough.
                Date createDate = (Date)(rs.getObject(2)); 
                Date currTime = getCurrentTimeFromDb();
                long timeExisted = currTime.getTime() - createDate.getTime();
                if ((timeExisted < 0 ) || 
                    (timeExisted <= TIME_LIM_FOR_RETIRING_CNTL_ROW))
                {//row is not stale yet
                   // Commits before returning false, which ends the transaction in which the lock
                   // query ran.
                   getConnection().commit();
                   return false;
                }
                updateControlRow(tableName,"createdate");
              }
              
              if (Diagnostic.isOn()) Diagnostic.println("**holdTableName** tabName=" + tableName + " locked in controltab");
            }
            else
            {
              if (!retry)
                {
                    if (Diagnostic.isOn()) Diagnostic.println("**holdTableName** tabName=" + tableName +
                                                " could not be located after commit");
                    
                    return false;
                }
              
              if (Diagnostic.isOn()) Diagnostic.println("**holdTableName** tabName=" + tableName + " not found in controltab");    
              try 
               {
                 // An insertion failure is logged and returns false instead of throwing, so the
                 // caller can try again.
                 stmt.execute(sqlInsertControlRow(CONTROL_TAB_NAME,tableName));
                 getConnection().commit();
                 if (Diagnostic.isOn()) Diagnostic.println("**holdTableName** tabName=" + tableName + " inserted into controltab");
               }
              catch (SQLException ex) 
               { 
                 if (Diagnostic.isOn()) 
                   { 
                     Diagnostic.println("**holdTableName** tabName=" + tableName + " insertion failed");
                     Diagnostic.printStackTrace(ex);
                   }
                 return false;
               }
            }
         }
        catch (SQLException ex)
         {
           return handleControlRowLockConflict(ex,retry,tableName);
         }
       finally  
         {
            closeResultSet(rs);
            rs = null;
            
            closeStmt(stmt);
            stmt = null;
         }
         
        return true;
    }
    
    /**
     * Ensures the data table exists first, because createTable is where the persistent table's
     * <table>_SEQ sequence is created and moved past existing collids; the value then comes from
     * the subclass sequence hook.
     */
    public long queryNextCollectionId() 
    {
      createTable();
      
      return sqlNextSequenceVal(mTableName + "_SEQ");
    }
    
   /**
    * Object ids count upward from the highest id in the collection: ids 3 and 5 give 6, and a
    * collection with no rows gives 1.
    */
   public long queryNextObjId(int collId) 
    { 
      return queryNextId("id",/*isMax*/true," where collid =?",collId);
    }

    /**
     * Node ids count downward from the lowest: ids -2 and 4 give -3, and an empty collection or
     * one with no negative ids gives -1.
     */
    public long queryNextNodeId(int collId)
    { 
      return queryNextId("id",/*isMax*/false," where collid=?",collId);
    }

    /**
     * Reads max or min of column for the collection and steps one past it. An SQL NULL, as over no
     * rows, reads as 0 through getLong and yields 1 or -1. A collId of -1 runs the text as a plain
     * Statement with nothing bound; any other value is bound to the first placeholder of
     * whereClause. Failures report 28011.
     */
    long queryNextId(String  column,boolean isMax,String whereClause,int collId) 
    {
      createTable();
      
      Statement stmt = null;
      ResultSet rs = null;
      
      long ret=1;
      
      String sqlStmt = null;
      
      try 
        {
           sqlStmt = "select "+ (isMax? "max(" : "min(") +
                            column + ") from " + mTableName +
                            whereClause; 
                  
           if (collId == -1)
           {
              stmt = getConnection().createStatement();
              rs = stmt.executeQuery(sqlStmt);
           }
           else
           {
              stmt = getConnection().prepareStatement(sqlStmt);
              ((PreparedStatement)stmt).setInt(1, collId);
              rs = ((PreparedStatement)stmt).executeQuery();
           }
           if (rs.next()) //should be next #
           {
              ret = rs.getLong(1);
              if (isMax)
                ret = ret > 0 ? ret + 1 : 1;
              else
                ret = ret < 0 ? ret - 1 : -1;
           }
        }
      catch (SQLException ex) 
        {
           if (Diagnostic.isOn())
            {  
             Diagnostic.println("**queryNextId** error, sqlStmt=" + sqlStmt);
             Diagnostic.printStackTrace(ex);
            }
          PCollException.throwException(CSMessageBundle.class,"28011",new Object[]{mTableName,column,new Integer(collId)},ex);
        }
      finally 
       {
          closeResultSet(rs);
          rs = null;
          closeStmt(stmt);
          stmt = null;
       }
        
        return ret;
     }
     
    /**
     * Consistency check for a row just written: reads it back through retrieve and asserts that
     * the content bytes, stream length, parent id and stored content length all match the given
     * values. Any exception is printed, not rethrown.
     */
    private void compareContent(long id,long parId,int collId,byte content[]){
        
        try {
            long parIdRef[] = new long[1];
            Object aryObj[] = retrieve(id,collId,/*skipCont*/false,parIdRef);
            InputStream is = (InputStream)aryObj[1];
            for(int i=0;i<content.length;i++)
            {
               int ic = is.read();
               if (ic < 0) Diagnostic.ASSERT(false,"EOS on index: " + i);
               if (content[i] != ((byte)ic)) Diagnostic.ASSERT(false,"Content diff: " + i);
            }
            if (is.read() >= 0) Diagnostic.ASSERT(false,"Extra stuff");
            
            if (parId !=parIdRef[0]) Diagnostic.ASSERT(false,"Parent id mismatch");
            
            if (getContentLenDataRow(mTableName,id,collId,false) !=content.length) 
                Diagnostic.ASSERT(false,"Content len mismatch");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the layout written by serializeKeyArr: an int count followed by that many PCollKeyInfo
     * objects; a count of 0 gives an empty array.
     */
    private PCollKeyInfo[] deserializeKeyArr(ObjectInputStream ois) throws Exception 
    {
        int len = ois.readInt();
        PCollKeyInfo keyArr[] = new PCollKeyInfo[len];
        
        for(int i=0;i<len;i++)
         keyArr[i] = (PCollKeyInfo)ois.readObject(); 
         
        return keyArr;
    }
     
    /**
     * Java-serializes the key array as its length followed by each element and returns the bytes;
     * these become the first keyInfoLen bytes of an element's flattened data.
     */
    private byte[] serializeKeyArr(PCollKeyInfo keyArr[]) throws Exception 
     {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(baos);
         byte keyInfoAry[]=null;
         
        try 
         {
           oos.writeInt(keyArr.length);
           
           for (int i=0; i< keyArr.length; i++)
            {
                oos.writeObject(keyArr[i]);
            }
           baos.flush();
           keyInfoAry = baos.toByteArray();
         }
        finally
         {         
            PCollNode.closeOutputStream(oos);
            oos = null;
            PCollNode.closeOutputStream(baos);
            baos = null;
         }
        
        return keyInfoAry;
     }

     /**
      * Replaces one element's key rows: the delete for id and collId runs first, then one insert
      * per key whose value is non-null, storing that value's hashCode for lookup. A null keyArr
      * only deletes, which is how delete clears keys. Does nothing until the key table exists, and
      * a SQLException propagates to the caller, which reports it.
      */
     public void updateKeyInfo(long id,int collId,PCollKeyInfo keyArr[]) throws SQLException 
     {
        if (!mKeyInfoTableCreated) 
          return;
          
          PreparedStatement stmt=null;
          
          try
           {
             String sqlStmt = sqlDeleteKeyInfo(mKeyInfoTableName,id);
             
             stmt = getConnection().prepareStatement(sqlStmt);
             
             bindDeleteKeyInfo(stmt,id,collId);
             
             if (Diagnostic.isOn()) Diagnostic.println("   stmt: " + sqlStmt);
             stmt.execute();     
             
             closeStmt(stmt);
             stmt = null;
             
             sqlStmt = sqlInsertKeyInfo(mKeyInfoTableName);
             
             stmt = getConnection().prepareStatement(sqlStmt);
             
             if (Diagnostic.isOn()) Diagnostic.println("   stmt: " + sqlStmt);

             if (keyArr != null)
             {
               for( int i = 0; i < keyArr.length; i++)
                {
                  int key = keyArr[i].mKeyId;
                  Object keyVal = keyArr[i].mKey;
                  //null keys are not stored
                  if (keyVal != null) 
                  {  
                      bindInsertKeyInfo(stmt,id,collId,key,keyVal.hashCode());
                      stmt.execute();
                  }
                }
             }
          }
         finally
          {
            closeStmt(stmt);
            stmt = null;
          }
     }

     /**
      * Writes a new element as numbered data rows: key info bytes, when keyArr is non-empty, come
      * first, then content, cut into chunks of at most contentChunkLength() bytes numbered from 0.
      * Example with chunk length 4000, key info 300 and content 9000: rows of 4000, 4000 and 1300
      * bytes with statuses FIRST_AND_SECOND_PART, SECOND_PART, SECOND_PART. content must not be
      * null, since its length is read directly; with no keys and empty content no data row is
      * written.
      */
     public synchronized void insert(long id,
                                     long parId,
                                     int collId,
                                     PCollKeyInfo keyArr[], 
                                     byte content[]) 
      {
         if (Diagnostic.isOn()) 
           Diagnostic.println( "**insert** id=" + id + ", parid=" + parId + ", collid=" + collId +
                              ", keyArr.len=" + ((keyArr == null)? -1 : keyArr.length) + ", cont.len=" + content.length);
         int keyArrLen = (keyArr == null)? 0 : keyArr.length;
          
         byte keyInfoAry[] = null;
         String sqlStmt = null;
         PreparedStatement stmt = null;

         createTable();

         try
            {
               if( keyArrLen > 0) 
                 {
                   // The key table is created on the first element that carries keys, so a
                   // collection whose elements never have keys never gets one.
                   createKeyInfoTable();
                   keyInfoAry = serializeKeyArr(keyArr); 
                 }

               FlatTwoByteArrs  flatKeyInfoCont = new FlatTwoByteArrs(keyInfoAry,(content == null)? null : content);

               int keyInfoLen = (keyInfoAry == null)? 0 : keyInfoAry.length;
               int contentLen = content.length;

               int totalLen = flatKeyInfoCont.length();
               int thisLen;
               int count = 0;
               int contentIdx=0;
               int contStatus=0;

               int chunkLen = contentChunkLength();

               byte[] chunk= null;

               sqlStmt = sqlInsertDataRow(mTableName,id,parId,collId);
               if (Diagnostic.isOn()) Diagnostic.println("   stmt: " + sqlStmt);

               stmt = getConnection().prepareStatement(sqlStmt);

               while (contentIdx < totalLen)
               {

                  //If there is only content (or only key info) and it fits into one chunk,
                  //bind that array directly instead of copying it into a temp chunk.

                  if ((keyArrLen==0) && (totalLen <= chunkLen))
                  {
                      // In this shortcut and the next one contStatus stays 0, not one of the
                      // CONTSTAT values.
                      chunk = content;
                      thisLen = totalLen;
                  }
                  else if ((content.length == 0) && totalLen <= chunkLen)
                  {
                      chunk = keyInfoAry;
                      thisLen = totalLen;                      
                  }
                  else //copy the next chunk out of key info and content
                  { 
                      thisLen = ( totalLen - contentIdx < chunkLen) ? (totalLen - contentIdx) : chunkLen;
                      // The buffer is reused while chunk sizes stay equal and reallocated when the
                      // size changes, as for a shorter last chunk; reuse works because each chunk
                      // is executed before the next copy overwrites it.
                      if (chunk == null || chunk.length != thisLen)
                      {
                          chunk= new byte[thisLen];
                      }

                      contStatus = flatKeyInfoCont.copyInto(contentIdx,chunk,0,thisLen);
                  }
                  
                  // keyInfoLen and contentLen are stored with every chunk, and count numbers this
                  // id's chunks from 0; retrieve sizes its buffer from the lengths in the first
                  // row.
                  bindInsertDataRow(stmt,id,parId,collId,keyInfoLen,contentLen,/*seq within this row*/count,/*content chunk*/chunk,contStatus);

                  stmt.execute();

                  commitIfNeeded();

                  contentIdx += thisLen;
                  ++count;                    
               }
               sqlStmt = null;//no need to update key info table if chunk insert succeeded 
               // Replaces the key rows only after every chunk is stored; a null or empty keyArr
               // runs just the delete for this id.
               updateKeyInfo(id,collId,keyArr);
               
               commitIfNeeded();
            }
           catch (Exception ex)
            {
              if (Diagnostic.isOn())
                 {
                    Diagnostic.println("**insert** error, sqlStmt=" + sqlStmt );
                    Diagnostic.printStackTrace(ex);
                 }
                 // All failures, including those from serializing the key array, are rethrown
                 // as PCollException.
                 PCollException.throwException(CSMessageBundle.class,"28030",new Object[]{mTableName,new Integer(collId),new Long(id)},ex);
            }
           finally
            {
               closeStmt(stmt);
               stmt = null;
            }
      }
      
      
     //Employed when following an update and the original row set is > chunks needed for
     //the updated set. The data rows are pruned to size.
     protected void deleteOldChunksDataRow(String tableName,long id,int collId,int start,int end) 
     {        
        if (Diagnostic.isOn())
           Diagnostic.println( "**deleteOldChunksDataRow** id=" + id + ", collid=" + collId + ", beg=" +
                               start + ", end=" + end);
        
        createTable();
        
        PreparedStatement stmt=null;
        String sqlStmt = null;
        
         try
          {
           // start and end are chunk numbers computed by update; the subclass statement decides
           // which rows in that range are removed. The delete counts toward the commit threshold.
           sqlStmt = sqlDeleteOldChunksDataRow(tableName,id,collId,start,end);
           
           if (Diagnostic.isOn()) Diagnostic.println("   stmt: " + sqlStmt);
           
           stmt = getConnection().prepareStatement(sqlStmt);
           
           bindDeleteOldChunksDataRow(stmt,id,collId,start,end);
           
           stmt.execute();
           commitIfNeeded();
          }
        catch (SQLException ex)
         {
           if (Diagnostic.isOn())
             {
              Diagnostic.println("**deleteOldChunksDataRow** error, sqlStmt=" + sqlStmt );
              Diagnostic.printStackTrace(ex);
             }
           PCollException.throwException(CSMessageBundle.class,"28032",new Object[]{tableName,new Integer(collId),new Long(id)},ex);
         }
        finally
         {
          closeStmt(stmt);
          stmt = null;
         }
     }
     
     /**
      * Rewrites an element in place when it needs no more chunks than are stored. The old count is
      * the stored key info plus content length rounded up: with chunk length 4000 and 9300 bytes
      * stored, old is 3. New data of 5000 bytes needs 2, so trailing rows are deleted first; 12000
      * needs 3 and updates in place; 13000 needs 4, so the element is deleted and inserted again.
      * With no stored row the old count is 0 and the update path runs.
      */
     public synchronized void update(long id,
                                     long parId,
                                     int collId,
                                     PCollKeyInfo keyArr[], 
                                     byte content[]) 
      {
          if (Diagnostic.isOn()) 
            Diagnostic.println( "**update** id=" + id + ", parid=" + parId + ", collid=" + collId +
                               ", keyArr.len=" + ((keyArr == null)? -1 : keyArr.length) + ", cont.len=" + content.length);
         int keyArrLen = (keyArr == null)? 0 : keyArr.length;
          
         byte[] keyInfoAry = null;
         String sqlStmt = null;
         PreparedStatement stmt = null;

         createTable();

         try
          {
             if( keyArrLen > 0) 
               { 
                 createKeyInfoTable();
                 keyInfoAry = serializeKeyArr(keyArr); 
               }

             FlatTwoByteArrs  flatKeyInfoCont = new FlatTwoByteArrs(keyInfoAry,(content == null)? null : content);

             int keyInfoLen = (keyInfoAry == null)? 0 : keyInfoAry.length;
             int contentLen = content.length;

             int totalLen = flatKeyInfoCont.length();
             int thisLen;
             int count= 0;
             int contentIdx=0;
             int contStatus=0;

             int chunkLen = contentChunkLength();
             
             int oldNumChunks = (( getContentLenDataRow(mTableName,id,collId,/*includekeys*/true) + (chunkLen -  1)) / chunkLen) ;
             int newNumChunks = ((totalLen + ( chunkLen - 1)) / chunkLen);
             
             byte[] chunk= null;
             
             if (oldNumChunks > newNumChunks)
             {
                 deleteOldChunksDataRow(mTableName,id,collId,newNumChunks +1,oldNumChunks);
             }
             else if ( (oldNumChunks != 0) && (oldNumChunks < newNumChunks) )
             {//more chunks are needed: delete the old row, then insert the new one

                // insert is entered while this thread already holds the monitor, which
                // synchronized allows because it is reentrant; insert reports its own errors, and
                // the return skips the update loop.
                delete(id,collId);
                insert(id,parId,collId,keyArr,content);
                return;
             }             
             //implied else

             sqlStmt = sqlUpdateDataRow(mTableName,id,parId,collId);
             if (Diagnostic.isOn()) Diagnostic.println("   stmt: " + sqlStmt);
             stmt = getConnection().prepareStatement(sqlStmt);
            
             // Same chunking as insert, passing each chunk's sequence number count to
             // bindUpdateDataRow.
             while (contentIdx < totalLen)
              {
                //If there is only content (or only key info) and it fits into one chunk,
                //bind that array directly instead of copying it into a temp chunk.

               if ((keyArrLen == 0) && (totalLen <= chunkLen))
                {
                    chunk = content;
                    thisLen = totalLen;
                }
               else if ((content.length == 0) && totalLen < chunkLen)
                {
                    chunk = keyInfoAry;
                    thisLen = totalLen;
                }
               else
                { //copy the next chunk out of key info and content
                    thisLen = ( totalLen - contentIdx < chunkLen) ? (totalLen - contentIdx) : chunkLen;
                    if (chunk == null || chunk.length != thisLen)
                    {
                     chunk= new byte[thisLen];
                    }
                    contStatus = flatKeyInfoCont.copyInto(contentIdx,chunk,0,thisLen);
                 }
               bindUpdateDataRow(stmt,id,parId,collId,keyInfoLen,contentLen,/*seq within this row*/count,/*content chunk*/chunk,contStatus);
               stmt.execute();
               commitIfNeeded();
               contentIdx += thisLen;
               ++count;
              }
             sqlStmt = null;//no need to update key info table if chunk update succeeded
             // Key rows are replaced even when keyArr is unchanged; a null or empty keyArr leaves
             // only the delete.
             updateKeyInfo(id,collId,keyArr);
             
             commitIfNeeded();
           }
          catch (Exception ex)
           {
            if (Diagnostic.isOn()) 
               { 
                   Diagnostic.println("**update** error, sqlStmt=" + sqlStmt );
                   Diagnostic.printStackTrace(ex);
               } 
              PCollException.throwException(CSMessageBundle.class,"28031",new Object[]{mTableName,new Integer(collId),new Long(id)},ex);
           }
          finally
           {
             closeStmt(stmt);
             stmt = null;
           }
      }
                                     
      /**
       * Moves an element under a new parent by rewriting the parent id stored for objId through
       * the subclass statement; content and keys are untouched. Failures report 28031, the same
       * code update uses.
       */
      public synchronized void changeParent(long objId,long nuParId,int collId)
      {
        if (Diagnostic.isOn())
         Diagnostic.println("**changeParent** id=" + objId + ", parid=" + nuParId + ", collid=" + collId);
        
        createTable();
        
        PreparedStatement stmt=null;
        String sqlStmt = null;
        
        try
          {
            sqlStmt = sqlChangeParentDataRow(mTableName,objId,nuParId,collId);
            if (Diagnostic.isOn()) Diagnostic.println("   stmt: " + sqlStmt);
            
            stmt = getConnection().prepareStatement(sqlStmt);
            
            bindChangeParentDataRow(stmt,objId,nuParId,collId);
            
            stmt.execute();
            commitIfNeeded();
          }
        catch (SQLException ex) 
          {
              if (Diagnostic.isOn()) 
               { 
                   Diagnostic.println("**changeParent** error, sqlStmt=" + sqlStmt );
                   Diagnostic.printStackTrace(ex);
               } 
            PCollException.throwException(CSMessageBundle.class,"28031",new Object[]{mTableName,new Integer(collId),new Long(objId)},ex);
          }
         finally 
           {
              closeStmt(stmt);
              stmt = null;
           }
      }

      /**
       * Removes all data rows of one element, then its key rows; sqlStmt is cleared between the
       * two steps, so a failure log shows the data row statement only when that step failed.
       * Failures report 28032.
       */
      public synchronized void delete(long id,int collId) 
       {
         if (Diagnostic.isOn()) Diagnostic.println("**delete** id=" + id );

         createTable();
         
         PreparedStatement stmt=null;
         
         String sqlStmt = null;
         try
            {
                sqlStmt = sqlDeleteDataRow(mTableName,id,collId);
                if (Diagnostic.isOn()) Diagnostic.println("   stmt: " + sqlStmt);
                
                stmt = getConnection().prepareStatement(sqlStmt);
                
                bindDeleteDataRow(stmt,id,collId);
                
                stmt.execute();
                sqlStmt = null; //set to null if first stmt succeeded
                updateKeyInfo(id,collId,null);
                commitIfNeeded();
            }
          catch (SQLException ex)
            {
              if (Diagnostic.isOn()) 
               { 
                   Diagnostic.println("**delete** error, sqlStmt=" + sqlStmt);
                   Diagnostic.printStackTrace(ex);
               }
               
               PCollException.throwException(CSMessageBundle.class,"28032",new Object[]{mTableName,new Integer(collId),new Long(id)},ex);
            }
          finally
            {
                closeStmt(stmt);
                stmt = null;
            }
       }
       
      /**
       * A transient table that was never created holds nothing, so the call returns without
       * touching the database. Otherwise every data row of collId is removed, then updateKeyInfo
       * runs its delete with id 0 and no keys; which key rows that clears is decided by the delete
       * hooks. Failures report 28038.
       */
      public synchronized void deleteAll(int collId) 
       {
          if (!mTableCreated && !mPersistent) return;
         
         if (Diagnostic.isOn()) Diagnostic.println("**deleteAll** collid=" + collId );

         createTable();
         
         PreparedStatement stmt=null;
         
         String sqlStmt = null;
         try
            {
                sqlStmt = sqlDeleteAllDataRows(mTableName,collId);
                if (Diagnostic.isOn()) Diagnostic.println("   stmt: " + sqlStmt);
                
                stmt = getConnection().prepareStatement(sqlStmt);
                
                bindDeleteAllDataRows(stmt,collId);
                
                stmt.execute();
                sqlStmt = null; //set to null if first stmt succeeded
                
                updateKeyInfo(0,collId,null);
                commitIfNeeded();
            }
          catch (SQLException ex)
            {
              if (Diagnostic.isOn()) 
               { 
                   Diagnostic.println("**deleteAll** error, sqlStmt=" + sqlStmt);
                   Diagnostic.printStackTrace(ex);
               }
               
               PCollException.throwException(CSMessageBundle.class,"28038",new Object[]{mTableName,new Integer(collId)},ex);
            }
          finally
            {
                closeStmt(stmt);
                stmt = null;
            }
       }

      //Returns the stored content length of a data row, plus the key info length
      //if includeKeys is set.
      protected int getContentLenDataRow(String tableName,long id,int collId,boolean includeKeys)
       {
          // Returns 0 without a query when a transient table was never created, and 0 when no row
          // matches. The query asks for distinct rows and skips content, so only the first row's
          // lengths are read: key info 300 and content 9000 give 9000, or 9300 with includeKeys.
          if (!mTableCreated && !mPersistent) return 0;
          
         if (Diagnostic.isOn()) Diagnostic.print("**getContentLenDataRow** id=" + id + ", collid=" +collId);
         createTable();
         
         PreparedStatement stmt=null;
         ResultSet rs=null;
         
         String sqlStmt = null;
         
         int ret=0;
         int[] infoAndContLen = new int[2];
         
         try
            {
                sqlStmt = sqlRetrieveDataRow(mTableName,id,collId,true,false);
                stmt = getConnection().prepareStatement(sqlStmt);

                bindRetrieveDataRow(stmt,id,collId,true);

                rs = stmt.executeQuery();
                
                if (rs.next())
                 {
                    getContentDataRow(rs,null,null,infoAndContLen,/*skipcontent*/true);
                    ret = infoAndContLen[1];
                    if (includeKeys) ret += infoAndContLen[0];
                 }
            }
          catch (SQLException ex)
            {
              if (Diagnostic.isOn()) 
               { 
                 Diagnostic.println("**getContentLenDataRow** error, sqlStmt=" + sqlStmt);
                 Diagnostic.printStackTrace(ex);
               }
               PCollException.throwException(CSMessageBundle.class,"28033",new Object[]{mTableName,new Integer(collId),new Long(id)},ex);
            }
          finally
            {
                closeResultSet(rs);
                rs = null;
                closeStmt(stmt);
                stmt = null;
            }
            
            if (Diagnostic.isOn()) 
            {
               Diagnostic.println(", ret=" + ret);
               Diagnostic.println("   stmt: " + sqlStmt);
            }
            
            return ret;
      }    
      
      /**
       * Reassembles one element from its chunks into a two-element array: the deserialized key
       * array, or null when the element has no key info, and an input stream over the content, or
       * null when skipCont is set. Returns null when a transient table was never created or no row
       * matches. parIdRef must be a one-element array, since it is handed to getContentDataRow for
       * the parent id and printed when diagnostics are on.
       */
      public synchronized Object[] retrieve(long id,int collId,boolean skipCont,long parIdRef[])
       {      
          if (!mTableCreated && !mPersistent) return null;
         
          if (Diagnostic.isOn()) Diagnostic.print("**retrieve** id=" + id + ", collid=" +collId);
         createTable();
         
         PreparedStatement stmt=null;
         ResultSet rs=null;
         
         String sqlStmt = null;

         int contLen=0;
         int infoAndContLen[] = new int[2];
         int contentIdx = 0;
         int count=0;
         
         PCollKeyInfo keyInfoArr[]= null;
         InputStream contIs = null;

         ByteArrayInputStream  bais = null;
         ObjectInputStream     ois = null;
         
         byte[] chunk = null;
         byte[] rs_result = null;
         
         try
            {
                sqlStmt = sqlRetrieveDataRow(mTableName,id,collId,false,skipCont);                  
                stmt = getConnection().prepareStatement(sqlStmt);
            
                bindRetrieveDataRow(stmt,id,collId,false);

                rs = stmt.executeQuery();

				try
				{
                    while (true)
                    {
                        if (rs.next())
                        {
                            rs_result = getContentDataRow(rs,null,parIdRef,infoAndContLen,false);
                            // The total length is taken from the first row only.
                            if (count == 0)
                            {
                                contLen = infoAndContLen[0] + infoAndContLen[1];
                            }
                            // A first row that already holds every byte is used as is; otherwise
                            // each row is appended at contentIdx into a buffer of contLen bytes,
                            // so rows must arrive in chunk order. Example: 300 key bytes and 9000
                            // content bytes in chunks of 4000, 4000 and 1300 move contentIdx to
                            // 4000, 8000 and 9300, and the loop stops after the third row.
                            if (contLen <= rs_result.length)
                            {
                                chunk = rs_result;
                            }
                            else
                            {
                                if (chunk == null) chunk = new byte[contLen];
                                System.arraycopy(rs_result,0,chunk,contentIdx,rs_result.length);
                            }
                            contentIdx += rs_result.length;
                        }
                        else
                        {
                            // No rows at all means the element does not exist and gives null;
                            // running out of rows before contLen bytes arrive reports 28033.
                            if (count == 0)
                            {
                                return null; //no data row found
                            }
                            //we should have gotten at least one more chunk
                            if (Diagnostic.isOn())
                            {
                                Diagnostic.println("**retrieve** error, sqlStmt=" + sqlStmt);
                                Diagnostic.println("Expecting more rows, but exhausted result set");
                            }
                            PCollException.throwException(CSMessageBundle.class,"28033",new Object[]{mTableName,new Integer(collId),new Long(id)},null);
                        }
                        ++count;
                        if(contentIdx >= contLen) break;
                    }
                    if (chunk != null)
                    {
                        // The first infoAndContLen[0] bytes are the serialized key array and the
                        // rest is content; both streams read the assembled buffer in place.
                        if (infoAndContLen[0] != 0)
                        {
                            bais = new ByteArrayInputStream(chunk,0,infoAndContLen[0]);
                            ois = new ObjectInputStream(bais);
                            keyInfoArr = deserializeKeyArr(ois);
                        }
                        if (!skipCont)
                            contIs = new ByteArrayInputStream(chunk,infoAndContLen[0],infoAndContLen[1]);
                    }
				}
				finally
				{
					PCollNode.closeInputStream(ois);
					ois = null;
					PCollNode.closeInputStream(bais);
					bais = null;
				}             
            }
          catch (Exception ex)
            {
              if (Diagnostic.isOn()) 
               { 
                 Diagnostic.println("**retrieve** error, sqlStmt=" + sqlStmt);
                 Diagnostic.printStackTrace(ex);
               }
               // Only SQL failures are reported; other exceptions, such as from deserializing the
               // key array, are logged and the method returns whatever was built so far.
               if (ex instanceof SQLException)
                 PCollException.throwException(CSMessageBundle.class,"28033",new Object[]{mTableName,new Integer(collId),new Long(id)},ex);
            }
          finally
            {
                closeResultSet(rs);
                rs = null;
                closeStmt(stmt);
                stmt = null;
            }
            
            if (Diagnostic.isOn()) 
            {
               Diagnostic.print(", parid=" + parIdRef[0]);
       
               if (contIs ==  null)         
                    Diagnostic.println( ", null");
               else
                    Diagnostic.println( ", ret=" + contIs.getClass().getName());
                    
               Diagnostic.println("   stmt: " + sqlStmt);
            }
            
            return new Object[] {keyInfoArr,contIs};
       }

     //Returns the ids of the objects whose key info holds the given key.
     public synchronized  long[] retrieveIdsWithKey(int keyId,Object key,int collId) 
     {
      // A transient collection whose data or key table was never created has no keys, so an empty
      // array is returned. key must not be null, since its hashCode is taken. The hash and key id
      // are bound into the subclass query, and each candidate's key array is then deserialized and
      // compared with equals, so hash collisions are filtered out.
      if((!mTableCreated || !mKeyInfoTableCreated) && !mPersistent) return new long[0];
      
     int keyHash = key.hashCode();
         
     if (Diagnostic.isOn()) 
       {
          Diagnostic.println("**retrieveIdsWithKey** keyId=" + keyId + ", keyval.hash=" + keyHash + ", collid=" +collId);
       }
      PreparedStatement stmt=null;
      ResultSet rs=null;

      PCollKeyInfo keyInfoArr[]= null;

      ByteArrayInputStream  bais = null;
      ObjectInputStream     ois = null;

      long[] ret = null;
      String sqlStmt = null;
     
      int keyInfoLen = 0;
      long idRef[] = new long[1];
      long parIdRef[] = new long[1];
     
      int  infoAndContLen[] = new int[2];
      int  fullMatchLen=0;
      int  copyIdx = 0;
      int  count=0;
     
      byte chunk[] = null;
      boolean done = false;
      boolean foundAny=true;
         
      try
       {
         sqlStmt = sqlRetrieveIdsWithKey(mTableName,mKeyInfoTableName,keyId,key,collId);
         stmt = getConnection().prepareStatement(sqlStmt);

         if (Diagnostic.isOn())
                     Diagnostic.println("   stmt: " + sqlStmt);

         ArrayList lst = new ArrayList();
         
         /* the first pass only primes the loop: prevId is still 0 and no
            key info has been collected yet, so nothing is matched.
            Each later pass that starts a new id first matches the key info
            collected for the previous id.
         */
         long prevId=0;

         bindRetrieveIdsWithKey(stmt,keyId,key,keyHash,collId);

         rs = stmt.executeQuery();

         // Rows are grouped by id in result order. For each id only the first keyInfoLen bytes are
         // gathered, possibly across several chunks; once complete, foundAny is set and the next
         // row is taken as a new id, which first matches the bytes gathered for the previous one,
         // and the end of the result runs the final match. A further row for an id whose key info
         // is complete trips the extra data row assertion, so the query must return only chunks
         // holding key info.
         while (!done)
          {
            byte rs_result[] = null;
            
            if (rs.next())
             {                   
                   rs_result = getContentDataRow(rs,/*id*/idRef,/*parid*/parIdRef,infoAndContLen,false);
             }
            else
             {
               done=true;
             }
             
            if (done || foundAny)
             {
               if (!done && (prevId == idRef[0]))
               {
                   Diagnostic.ASSERT(false,"Found extra data row for id=" + prevId + ", contentIdx=" + count +
                                     ", keyLen=" + infoAndContLen[0]);
               }
               
               foundAny=false;
               
               // chunk is null only on the priming pass, so the previous id's key info is matched
               // whenever a new id starts or the rows run out; a match adds the id once, even if
               // several entries carry the key.
               if (chunk != null && chunk.length > 0)                    
                 {
                   PCollNode.closeInputStream(ois);
                   ois = null;
                   PCollNode.closeInputStream(bais);
                   bais = null;
      
                   bais = new ByteArrayInputStream(chunk,0,keyInfoLen);
                   ois = new ObjectInputStream(bais);

                   keyInfoArr = deserializeKeyArr(ois);
                   
                   if (keyInfoArr != null)
                    {
                        for (int i=0; i< keyInfoArr.length; ++i)
                        {
                            if ((keyId == keyInfoArr[i].mKeyId) &&
                                 key.equals(keyInfoArr[i].mKey))
                                 {
                                    lst.add(new Long(prevId));
                                    break;
                                 }
                        }
                    }
                 }
   
                if (done) break;
                
                prevId = idRef[0];

                keyInfoLen = infoAndContLen[0];
   
                fullMatchLen = keyInfoLen ;
               
                copyIdx = 0;
                count = 0;
                chunk = null;
             }

            // Copies no more than the key info still missing. Example: keyInfoLen 5000 over chunks
            // of 4000 and 1000 allocates a 5000-byte buffer, copies 4000 then 1000, and copyIdx
            // reaching 5000 sets foundAny; keyInfoLen 300 in a 4000-byte row uses the row
            // directly.
            int len = (fullMatchLen - copyIdx < rs_result.length) ? (fullMatchLen  - copyIdx) : rs_result.length;

            if (fullMatchLen <= rs_result.length)
              chunk = rs_result;
            else
             {
               if (chunk == null)
                 chunk = new byte[fullMatchLen];
                 
               System.arraycopy(rs_result,0,chunk,copyIdx,len);
             }
             
            copyIdx += len;
            
            if (copyIdx >= fullMatchLen)
              foundAny = true;
              
            ++count;
          }//end while (!done)
           
          ret = new long[lst.size()];
          
          for(int i=0; i<ret.length; ++i)
            ret[i] = ((Long)lst.get(i)).longValue();
            
       }
      catch (Exception ex)
       {
           if (Diagnostic.isOn()) 
            { 
              Diagnostic.println("**retrieve** error, sqlStmt=" + sqlStmt);
              Diagnostic.printStackTrace(ex);
            } 
          // Only SQL failures are reported, as 28040 without the cause; other exceptions leave ret
          // null, and an empty array is returned below.
          if (ex instanceof SQLException)
            PCollException.throwException(CSMessageBundle.class,"28040",new Object[]{mTableName,new Integer(keyId),new Integer(keyHash)},null);
       }
      finally
       {
          PCollNode.closeInputStream(ois);
          ois = null;
          PCollNode.closeInputStream(bais);
          bais = null;
          closeResultSet(rs);
          rs = null;
          closeStmt(stmt);
          stmt = null;
       }
       
      if (ret == null) ret = new long[0];
      
      if (Diagnostic.isOn()) 
       {
          Diagnostic.print("   ret=");
          for (int i=0;i<ret.length;++i)
           {
              Diagnostic.print("[" + i + "]"+ ret[i]);
              if ((i + 1) < ret.length) Diagnostic.print(",");
           }
          Diagnostic.println("");
       }
     return ret; 
  }
  
  
  /**
   * Events are only printed, and only while PCollection.mEventTrace is on.
   */
  public void notifyPCollEvent(int eventId,Object eventSrc,Object eventArgs) 
  {
      if (PCollection.mEventTrace)
          PCollection.printPCollEvent(eventId,eventSrc,eventArgs);
  }
  
    public static final boolean mDebugOn = true;
    /** storage */
    boolean                    mPersistent;
    /**
     * Base for the derived names: the key table adds _ky, its indexes _ki and _kj, and the
     * persistent sequence _SEQ.
     */
    private String             mTableName;
    private int                mCommitThreshhold;
    /**
     * Operations since the last commit; commitIfNeeded increments it and commit resets it to 0.
     */
    private int                mNumPendingOps;
    private PCollManager       mPCollManager;
    /**
     * Set once DDL has succeeded, so createTable, createControlTable and createKeyInfoTable skip
     * their work afterwards; init with bit 1 sets the data and key table flags without running any
     * DDL.
     */
    private boolean            mTableCreated;
    private boolean            mControlTabCreated;
    private String             mKeyInfoTableName;
    private boolean            mKeyInfoTableCreated;
}

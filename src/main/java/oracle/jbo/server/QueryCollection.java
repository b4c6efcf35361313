/*
 * Holds the rows that one view object query yields for one row filter, and exposes them as a
 * java.util.List of view rows. The rows are ViewRowStorage elements in a persistent store,
 * mPCollRows, and new rows sit in a second store, mPCollNewRows. executeQuery prepares the
 * collection and builds a result set through buildResultSet. fetch then pulls rows on demand
 * through populateRow, which takes them from the entity cache, then from queued unposted rows,
 * then from the cursor, and filters each through rowQualifies. A ViewRowCache indexes the held
 * rows by entity and key for findByKey and removal callbacks. The access mode selects a full list,
 * a single-row forward-only window, or range pages offset by mPageStart.
 */
package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import oracle.adf.share.perf.Timer;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSetIterator;
import oracle.jbo.SQLStmtException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.StringManager;
import oracle.jbo.domain.NullValue;
import oracle.jbo.mom.LongRunningStatementHandle;
import oracle.jbo.pcoll.PCollListener;
import oracle.jbo.pcoll.PCollManager;
import oracle.jbo.pcoll.PCollPersistable;
import oracle.jbo.pcoll.PCollection;

public class QueryCollection extends AbstractList implements PCollListener {

    /**
     * Builds a collection for a row set, copying its view object, name, access mode, range size
     * and view-link state; initFields runs first so initQC only overrides the defaults it sets.
     */
    QueryCollection(ViewRowSetImpl viewRowSet) {
        initFields();
        initQC(viewRowSet.getViewObjectImpl(), viewRowSet, viewRowSet.getName());
    }

    /**
     * Builds a collection for the view object's default row set, named after the view object
     * itself rather than a row set.
     */
    QueryCollection(ViewObjectImpl vo) {
        initFields();
        initQC(vo, vo.getDefaultRowSet(), vo.getName());
    }

    /**
     * Puts every field into its idle state; the -1 values of mColumnCount, mEstimatedRowCount and
     * mNoUserParams mean not computed yet, which createColumnList and getEstimatedRowCount test
     * for.
     */
    private void initFields() {
        mUnpostedRows = null;
        mPCollRows = null;
        mPCollNewRows = null;
        mEntityCacheRows = null;
        mFetchComplete = false;
        mStatement = null;
        mBoundNullParams = false;
        mStaticList = null;
        mExecuted = false;
        mColumnCount = -1;
        mEstimatedRowCount = -1;
        mEarlyRowCount = 0;
        mChangedRowCount = 0;
        mNumUserParams = 0;
        mRowsFetched = 0;
        mAccessMode = _DEFAULT;
        mName = null;
        mIsDirty = false;
        mPinned = 0;
        mIsPinnedTemporarily = false;
        mIsSkipQuery = false;
        mIsScanBase = false;
        mViewLinkMode = _VIEW_LINK_MODE_UNKNOWN;
        mQueryTS = -1;
        mUserData = null;
        mMaxRowExceeded = false;
        mResetCollection = false;
        mEntityCacheAdd = null;
        mPageRowCountDirty = false;
        mResultSetStateHolder = null;
        mSkipDuplicateRows = false;
        mParams = null;
        mNoUserParams = -1;
        mLongRunningStatementHandle = null;
    }

    ViewRowCache getViewRowCache() {
        return mViewRowCache;
    }

    final Object getSyncLock() {
        // fetch and getEstimatedRowCount synchronize on the application module's lock, so row
        // loading for collections of the same module is serialized with other work that holds that
        // lock.
        return ((ApplicationModuleImpl)mVO.getApplicationModule()).getSyncLock();
    }

    final boolean isRangePaging() {
        // Both range paging modes keep only the current page in mPCollRows, so store positions
        // must be offset by mPageStart to get logical indexes.
        return mAccessMode == _RANGE_PAGING_WITH_REF ||
            mAccessMode == _RANGE_PAGING_WITHOUT_REF;
    }

    final boolean isForwardOnly() {
        // A forward-only collection stores at most one row, which replaceRow overwrites as each
        // new row arrives, while mRowsFetched counts the rows read.
        return mAccessMode == QueryCollection._FORWARD_ONLY;
    }

    void setAccessMode(byte flag) {
        mAccessMode = flag;
    }

    void setRangeSize(int size) {
        mPageSize = size;
    }

    private void initPCollRows() {
        // Creates the row store with the view definition's node limits, turns on id lookup so
        // getRowStorageFromId can find rows by id, and registers this collection as listener so
        // reactivated rows return to the view row cache through afterActivateElement.
        int maxRowsPerNode = mVO.getViewDef().getMaxRowsPerNode();
        int maxActiveNodes = mVO.getViewDef().getMaxActiveNodes();
        mPCollRows = getPCollManager().createCollection(mName, maxRowsPerNode, maxActiveNodes);
        mPCollRows.setCommitThreshhold(50);
        mPCollRows.enableIdAccess();
        mPCollRows.setListener(this);
    }

    private void initQC(ViewObjectImpl vo, ViewRowSetImpl rowset, String name) {
        mVO = vo;
        mName = name;
        mAccessMode = rowset.getAccessMode();
        mPageSize = rowset.getRangeSize();
        // The view-link mode starts as master available only when the row set is association
        // consistent; otherwise it is master not available, never the unknown value that
        // initFields set.
        mViewLinkMode = (rowset.isAssociationConsistent() ? QueryCollection._VIEW_LINK_MODE_MASTER_AVAIL : QueryCollection._VIEW_LINK_MODE_MASTER_NOT_AVAIL);
        // Paging starts at logical row 0; initPCollRows must run after mName and mVO are set
        // because it reads both.
        mPageStart = 0;
        initPCollRows();
    }

    Object getUserData() {
        return mUserData;
    }

    void setUserData(Object obj) {
        mUserData = obj;
    }

    void setNewRowTracker(ArrayList arr) {
        mNewRowTracker = arr;
    }

    
    byte getViewLinkMode()
    {
        return mViewLinkMode;
    }

    void setViewLinkMode(byte val)
    {
        mViewLinkMode = val;
    }

    boolean isAssociationConsistent()
    {
        return(mViewLinkMode == _VIEW_LINK_MODE_MASTER_AVAIL);
    }

    void setAssociationConsistent(boolean isConsistent)
    {
        mViewLinkMode =
            (isConsistent ? _VIEW_LINK_MODE_MASTER_AVAIL : _VIEW_LINK_MODE_MASTER_NOT_AVAIL);
    }

    public void beforePassivateElement(PCollection pcoll, PCollPersistable elem) {
    }

    public void afterActivateElement(PCollection pcoll, PCollPersistable elem) {
        // Rows activated in mPCollNewRows are ignored here, so only fetched rows are put back into
        // the view row cache, with the check flag set.
        if ((pcoll == mPCollRows) && (elem instanceof ViewRowStorage)) {
            mViewRowCache.addWithCheck((ViewRowStorage)elem, true);
        }
    }


    void restoreViewRowCache(Object obj,
                                     Key keyVal,
                                     ArrayList rowIds,
                                     boolean check) {
        // Finds the store ids of rows registered under keyVal for the entity's definition id, or
        // id 0 when obj is not an entity, and adds each to rowIds. When ids exist and no list was
        // passed, a new list is first registered in the view row cache for obj and then filled.
        // Nothing happens when the store is closed (null) or no id matches.
        int keyId =
            obj instanceof EntityImpl ? ((EntityImpl)obj).getEntityDef().getEntityDefId() : 0;
        int nOldIds = 0;
        long[] idsOld = null;
        if (mPCollRows != null) {
            idsOld = mPCollRows.idsWithKey(keyId, keyVal);
            nOldIds = idsOld.length; 
        }
        if (nOldIds > 0) {
            if (rowIds == null) {
                rowIds = new ArrayList();
                mViewRowCache.putRowsIntoRowCache(obj, rowIds);
            }
            if (nOldIds > 0) {
                for (int j = 0; j < nOldIds; j++) {
                    mViewRowCache.addToRowIds(rowIds, idsOld[j], check);
                }
            }
        }
    }

    public long getNextObjId() {
        return getPCollManager().getNextObjId();
    }

    PCollManager getPCollManager() {
        // The manager is returned only while it is open; after that any store operation fails fast
        // with InvalidObjAccessException naming the view object.
        PCollManager pMgr = mVO.getDBTransactionImpl().getPCollManager();
        if (pMgr != null && pMgr.isOpen())
            return pMgr;
        throw new InvalidObjAccessException(111, 
                                            mVO.getName());
    }

    int[] getCollMgmtInfo() {
        // Two entries: the number of active leaf nodes in the row store, then the maximum allowed.
        return new int[] { (int)mPCollRows.getNumActiveLeafNodes(),
                           (int)mPCollRows.getMaxActiveLeafNodes() };
    }
    
    private void clearParameters(PreparedStatement statement) throws SQLException {
        // A NullPointerException from the driver's clearParameters is swallowed and only logged
        // under diagnostics, so a statement without parameters can still be reused; a SQLException
        // still propagates to the caller.
        try {
            statement.clearParameters();
        }
        catch (NullPointerException npe) {
            if (Diagnostic.isOn()) {
                Diagnostic.println("clearParameters failed; probably no parameters in the statement");
                Diagnostic.printStackTrace(npe);
            }
        }
    }
    
    void closeCollection() {
        // Unregisters this collection from the view object and releases its user data first, while
        // mVO is still set, since both calls need the view object.
        if (mVO != null) {
            mVO.releaseUserDataForCollection(this, mUserData);
            mUserData = null;
            mVO.removeQueryCollectionFromCache(this, mRowFilter);
        }
        // Emptying must come before the stores are closed, because emptyCollection only clears
        // them while their manager is open.
        emptyCollection();
        if (mPCollRows != null) {
            mPCollRows.close();
            mPCollRows = null;
        }
        if (mPCollNewRows != null) {
            mPCollNewRows.close();
            mPCollNewRows = null;
        }
        mEntityCacheRows = null;
        setNewRowTracker(null);
        mColumnCount = -1;
        mRowsFetched = 0;
        mFetchComplete = false;
        if (mResultSet != null) {
            try {
                // A close failure is ignored; the reference is dropped either way so the
                // collection never keeps a broken cursor.
                mResultSet.close();
            }
            catch (SQLException ex) {
            }
        }
        mResultSet = null;
        mResultSetStateHolder = null;
        mSkipDuplicateRows = false;
        mExecuted = false;
        mMap = null;
        mViewRowCache = null;
        mEstimatedRowCount = -1;
        mEarlyRowCount = 0;
        mChangedRowCount = 0;
        mIsDirty = false;
        mPinned = 0;
        mIsPinnedTemporarily = false;
        mIsSkipQuery = false;
        mPageRowCountDirty = false;
        mMaxRowExceeded = false;

        // The statement is handed back to the view object before mVO is cleared below; reversing
        // the order would leak the statement. Afterwards calls that go through mVO fail, and
        // getRowStorageFromId reports this with InvalidOperException 25015.
        if (mVO != null) {
            mVO.freeStatement(mStatement, mBoundNullParams, false);
        }

        mVO = null;
        mRowFilter = null;
        mNumUserParams = 0;
        mStatement = null;
        mUnpostedRows = null;
    }

    final ViewObjectImpl getViewObjectImpl() {
        return mVO;
    }

    final SQLBuilder getSQLBuilder() {
        if (mVO != null) {
            return mVO.getSQLBuilder();
        }
        
        return null;
    }

    static int getNewQueryTS() {
        // Hands out increasing timestamps from one static counter shared by all collections; each
        // normal execution stores one in mQueryTS, so a larger value marks a later execution.
        return mQueryTSCounter++;
    }

    int getQueryTS() {
        return mQueryTS;
    }

     void setResultSet(ResultSet rs) {
         // A new result set invalidates the saved cursor position and duplicate skipping, since
         // both describe the previous cursor.
         mResultSet = rs;
         mResultSetStateHolder = null;
         mSkipDuplicateRows = false;
     }

    public ResultSet getResultSet() {
        // lazy result set recreate
        if (mResultSet == null && mResultSetStateHolder != null) {
            // After disconnect saved a cursor row, the first request re-runs the query with the
            // restore flag so buildResultSet repositions the cursor instead of resetting the
            // execution state; otherwise the current result set, possibly null, is returned.
            buildResultSet(mVO, BUILD_RESULT_SET_RESTORE_STATE);
        }
        
        return mResultSet;
    }

    void removeUnqualifiedRows() {
        // Walks the stored rows once, removing without notification each row rowQualifies rejects.
        // rowIndx moves on only past kept rows, because a removal shifts the next row into the
        // same slot: for rows A, B, C with B failing, A stays at 0, B is removed at 1, and C then
        // sits at 1 and is kept.
        int siz = (int)mPCollRows.size();
        int rowIndx = 0;
        // The early-row count is zeroed first so rowQualifies skips its duplicate-key check during
        // the walk; it is then set to the number of rows that survived.
        mEarlyRowCount = 0;
        for (int j = 0; j < siz; j++) {
            ViewRowImpl row = ((ViewRowStorage)mPCollRows.elementAt(rowIndx)).getRowImpl();
            if (!rowQualifies(row)) {
                removeRow(row, rowIndx, true, QueryCollection._REMOVE_WITHOUT_NOTIFY);
            }
            else {
                rowIndx++;
            }
        }
        mEarlyRowCount = mPCollRows.size();
    }

    void prepForQuery(boolean fetchUnpostedRows) {
        // A reset marked by markForReset, or bit 1 of the query mode, empties the collection
        // before the next execution.
        if (mResetCollection ||
            (getViewObjectImpl().getQueryMode() & 1) != 0) {
            resetCollection(true);
        }

        if (mUnpostedRows == null
            && isAssociationConsistent()
        ) {
            // Before a first execution the new-row tracker is cleared, so rows tracked for an
            // earlier state are not carried into it.
            if (!mExecuted) {
                setNewRowTracker(null);
            }
            // Unposted rows are gathered only once per collection and only when the master is
            // available; fetchUnpostedRows asks fetch to move them into the store.
            findUnpostedRows(false, false);
            if (fetchUnpostedRows) {
                fetch(mUnpostedRows.size() - 1);
            }
        }
    }

    boolean fetchUnpostedRows() {
        int siz;
        // Fetches far enough past the rows already fetched to take in every queued unposted row,
        // since populateRow hands these out before cursor rows; with 10 rows fetched and 3 queued
        // it fetches up to index 12. Returns false when none are queued.
        if (mUnpostedRows != null && (siz = mUnpostedRows.size()) > 0) {
            fetch(getFetchedRowCount() + siz - 1);
            return true;
        }
        return false;
    }

    void setExecuted(boolean isExecuted) {
        mExecuted = isExecuted;
    }

    /**
     * Shared timer that records how long executeQuery takes, logged at FINEST level.
     */
    private static Timer mExecuteQueryTimer =
        Timer.createTimer(Level.FINEST, "/oracle/jbo/server",
                      "executeQuery",
                      "The time it take to execute a Query.");

    void executeQuery(Object[] params, int noUserParams) {
        try {
            // Runs the query at most once per execution: cache filters are applied, the collection
            // is prepared, and an executed collection returns early. Otherwise the parameters and
            // user-parameter count are kept for binding, error text and static-list matching, any
            // open result set is closed, and a new one is built. The timer stops only on success,
            // but cleanup always runs.
            mExecuteQueryTimer.start();

            // The tracker is captured before prepForQuery so the check below can tell whether
            // prepForQuery replaced it.
            ArrayList originalNRT = mNewRowTracker;

            ViewObjectImpl vo = getViewObjectImpl();

            vo.processCacheFilters();
            
            prepForQuery(false);

            // If already executed, don't re-execute or refetch unposted data
            if (mExecuted) {
                return ;
            }

            mParams = params;
            mNoUserParams = noUserParams;

            if (vo == null) {
                throw new InvalidOperException(CSMessageBundle.class, "25015", new Object[] { getName() }); 
            }

            //  close any potentially open resultSet
            try {
                if (mResultSet != null) {
                    mResultSet.close();
                }
            }
            catch (Exception e) {
            }

            // Reset the new row tracker if prepForQuery did not replace it
            if (originalNRT == mNewRowTracker && originalNRT != null) {
                setNewRowTracker(null);
            }

            buildResultSet(vo, 0);
            mExecuteQueryTimer.stop();
        }
        finally {
            mExecuteQueryTimer.cleanup();
        }
    }
    // Sorts the fetched rows by the view object's sort criteria
    void sortRows() {
        // Sorting needs every row: all pending rows are fetched, copied out through get, sorted by
        // the view object, and written into a freshly created store. The old store is closed
        // rather than reordered in place.
        ViewObjectImpl vo = getViewObjectImpl();
        if (vo.getSortCriteria() != null) {
            // fetch all the pending rows
            fetch(-1);
            int siz = (int)mPCollRows.size();
            if (siz > 0) {
                Row[] rows = new Row[siz];
                for (int j = 0; j < siz; j++) {
                    rows[j] = (Row)get(j);
                }
                vo.sortRows(rows);
                mPCollRows.close();
                // A new store is created because the old one was closed; it gets the same settings
                // and listener as the first one.
                initPCollRows();
                for (int j = 0; j < siz; j++) {
                    mPCollRows.addElement(((ViewRowImpl)rows[j]).getRowStorage());
                }
            }
        }
    }
    
         /**
     * Flag values for buildResultSet
     */ 
    private static final int BUILD_RESULT_SET_RESTORE_STATE = 0x01;
    
    
    private void buildResultSet(ViewObjectImpl vo, int flags) {
        // Takes the saved cursor state and clears the field at once, so a failure below never
        // leaves stale state behind. When bit 0x8000 of getQueryChanged is set, the collection is
        // marked executed and complete without running any query. flags carries
        // BUILD_RESULT_SET_RESTORE_STATE when a query is being re-run after disconnect.
        ResultSetStateHolder resultSetStateHolder = mResultSetStateHolder;
        mResultSetStateHolder = null; // clear old state, if any
        if ((vo.getQueryChanged() & 0x8000) != 0) 
        {
            mExecuted = true;
            // Set fetch complete to true so that we don't attempt to refetch the rows
            // into the old RowStorage objects.
            mFetchComplete = true;
            return;
        }
        
        int maxFetchSize = vo.getMaxFetchSize();
        int queryMode = vo.getQueryMode();
        // The database path needs no skip-query flag, a query text, a non-zero max fetch size and
        // bit 4 of the query mode; every other case takes the static or stored-procedure branch
        // further down.
        if (!mIsSkipQuery &&
            vo.hasQuery() &&
            maxFetchSize != 0 &&
            (queryMode & 4) != 0) {
            boolean needsDefine = false;
            try {
                // A new statement comes from the view object, which reports through the
                // one-element array whether output defines are needed. A reused statement has its
                // parameters cleared and its prefetch size reset, and needs defines only when null
                // parameters were bound.
                if (mStatement == null) {
                    boolean[] barr = new boolean[] { false };
                    mStatement = vo.getPreparedStatement(mNoUserParams, barr);
                    needsDefine = barr[0];
                }
                else {
                    clearParameters(mStatement);
                    getSQLBuilder().doStatementSetRowPrefetch(mStatement, vo.getFetchSize());
                    needsDefine = mBoundNullParams;
                }
                // A positive max fetch size caps the rows the driver returns; a negative one means
                // no cap, and 0 never reaches here because of the check above.
                if (maxFetchSize > 0) {
                    mStatement.setMaxRows(maxFetchSize);
                }
                else {
                    mStatement.setMaxRows(0); // set it to unlimited fetch
                }
                // Binding must follow the clearParameters call above and precede the defines and
                // execution.
                mVO.bindParametersForCollection(this, mParams, mStatement);
                if (needsDefine) {
                    ViewAttributeDefImpl[] attrRefs = vo.getViewAttributeDefImpls();
                    if (attrRefs != null) {
                        // define the output column types
                        getSQLBuilder().doPreparedStatementDefines(mStatement, attrRefs);
                    }
                }
            }
            catch (SQLException ex) {
                // A prepare or bind failure frees the statement with the error flags and drops it,
                // so the next execution prepares a fresh one. The error is rethrown as
                // SQLStmtException carrying the query text.
                mVO.freeStatement(mStatement, true, true);
                mStatement = null;
                if (Diagnostic.isOn()) {
                    Diagnostic.println("QueryCollection.executeQuery failed...");
                    Diagnostic.printStackTrace(ex);
                }
                throw new SQLStmtException(CSMessageBundle.class, 
                                            "27122",
                                            vo.buildQuery(mNoUserParams, false),
                                            ex);
            }
    
            boolean restoreResultSetState = (flags & BUILD_RESULT_SET_RESTORE_STATE) > 0;

            try {
                int evid=0;
                //Instumentation - Create event for Instrumentation for executing the query
                if (InstrumentedEvent.isActive) {
                    evid = InstrumentedEvent.startEvent(EventGroup.JDBC_EXECUTE, "QueryCollection jdbc executeQuery "+mVO.getName());
                }
                // A handle for the statement is created before execution so cancelQuery can reach
                // it, and it is dropped in the finally block. A handle whose state is 2 keeps that
                // state; any other state is reset to 0.
                createHandleForCancellableStatements(mStatement);
                try {
                    mVO.setResultSetForCollection(this, mStatement.executeQuery());      
                } finally {
                    // reset the cancellable statement handle
                    if (mLongRunningStatementHandle != null) {
                      // reset state
                      if (mLongRunningStatementHandle.getState() != 2) {
                        mLongRunningStatementHandle.setState(0);
                      }
                      mLongRunningStatementHandle = null;
                    }
                    //Instumentation - End the event
                    if (InstrumentedEvent.isActive) {
                        InstrumentedEvent.endEvent(evid);
                    }
                }
                // When restoring, the execution flag, timestamp and already fetched rows stay as
                // they were and only the cursor is repositioned. A normal execution marks the
                // collection executed, clears the max-rows flag and takes a new timestamp.
                if (restoreResultSetState) 
                {
                    restoreResultSetState(resultSetStateHolder);
                }       
                else 
                {
                    mExecuted = true;
                    mMaxRowExceeded = false;
                    mQueryTS = getNewQueryTS();
            
                    // The column list, attribute map and view row cache are built once, on the
                    // first execution only.
                    if (mColumnCount < 0) {
                        createColumnList();
                    }
                    // fetch the first row if fetch ahead has been indicated
                    if (mVO.getViewDef().isFetchAhead()) {
                        // With fetch-ahead, hasNext is called once right after execution;
                        // populateRow then calls it after each row it reads, instead of before.
                        hasNext();
                    }
                    // Buffer immediate
                    if (vo.getFetchMode() == 1 &&
                        mAccessMode == _DEFAULT) {
                        fetch(-1);
                    }
                    else {
                        // Range paging loads rows up to index mPageSize + 1; with page size 10
                        // that means rows 0 to 11 when available. When that many exist,
                        // mFetchComplete is forced back to false so later fetches keep reading.
                        if (isRangePaging() && fetch(mPageSize + 1)) {
                            mFetchComplete = false;
                        }
                        if (mStatement != null) {
                            // Parameters are cleared once the first fetch has run; the statement
                            // itself stays open so later fetches can continue reading rows.
                            clearParameters(mStatement);
                        }
                    }
                }
            } 
            catch (SQLException ex) 
            {
                // An execution or fetch failure closes and drops the result set and the statement
                // before processException reports the error with the query text, so no half-read
                // cursor remains.
                try {
                    if (mResultSet != null) {
                        mResultSet.close();
                        mResultSet = null;
                        
                    }
                    if (mStatement != null) {
                        mVO.freeStatement(mStatement, true, true);
                        mStatement = null;
                    }
                } catch (SQLException ex1) {
                }
                if (Diagnostic.isOn()) {
                    Diagnostic.println("QueryCollection.executeQuery failed...");
                    Diagnostic.printStackTrace(ex);
                }
                getSQLBuilder().processException("27122",
                                                 ex,
                                                 new Object[] { vo.buildQuery(mNoUserParams, false)});
            }
       } else {
           // Without a database query, static views load their localized value table once,
           // stored-procedure views run their call, and the collection is marked executed. Pending
           // query changes are applied through the cache filters, and held rows that no longer
           // qualify are removed.
           if (vo.getViewDef().isStatic()) {
               buildStaticList(vo);
           }
           if (vo.getViewDef().isPLSQLView())
            buildResultSetFromStoredProcedure(vo,flags,resultSetStateHolder);
           
           mExecuted = true;
           if (vo.isQueryChanged()) {
               vo.processCacheFilters();
               vo.setQueryChanged(false);
           }
           removeUnqualifiedRows();
           // without a database query there is nothing further to fetch
           if (maxFetchSize == 0 || queryMode == 1)
             mFetchComplete = true;
       }
    }

    
    private void buildStaticList(ViewObjectImpl vo) {
        // The table is built once per collection: it has rows × columns localized strings, read
        // from the view definition's resource bundle for the session locale. Each cell is keyed by
        // getStaticListCellId, and populateRowsFromStaticList later turns each table row into a
        // view row.
        if (mStaticList != null) return;
        
        int rows = vo.getViewDef().getRows();
        int cols = vo.getViewDef().getColumns();
        Locale locale = vo.getApplicationModule().getSession().getLocale();
        mStaticList = new String[rows][cols];
               
        String voClassPath = vo.getViewDef().getFullName();
        for (int i = 0; i< rows; i++) {
            for (int j = 0; j < cols; j++) {
                String key = ViewDefImpl.getStaticListCellId(voClassPath, i, j);
                String value = StringManager.getLocalizedStringFromResourceDef(vo.getViewDef().getResourceBundleDef(),
                                                                               key, null, locale, null, false);
                mStaticList[i][j] = value;
            }
        }
    }

      
    private void buildResultSetFromStoredProcedure(ViewObjectImpl vo,
                                                   int flags,
                                                   ResultSetStateHolder rssh) {
        // Follows the database path of buildResultSet for a callable statement: the result set is
        // read from output parameter 1 after execute, then the state is restored or initialized
        // the same way. When no statement is available, execution is skipped but the
        // initialization after it still runs.
        if (mStatement == null) {
            mStatement = vo.getCallableStatement();
        }
        // The restore flag has the same meaning as in buildResultSet: keep the execution state and
        // only reposition the cursor.
        boolean restoreResultSetState = (flags & BUILD_RESULT_SET_RESTORE_STATE) > 0;
        try {
            int evid=0;
            //Instumentation - Create event for Instrumentation for executing the query
            if (InstrumentedEvent.isActive) {
                evid = InstrumentedEvent.startEvent(EventGroup.JDBC_EXECUTE, 
                                                    "QueryCollection jdbc executeQuery " + 
                                                     mVO.getName());
             }
            createHandleForCancellableStatements(mStatement);
            try {
                if (mStatement != null) {
                    ResultSet rs = null;
                    mStatement.execute();
                    //only handling refcursor as first param
                    rs = (ResultSet)((CallableStatement)mStatement).getObject(1);
                    mVO.setResultSetForCollection(this, rs);
                }
            } finally {
                // reset the cancellable statement handle
                if (mLongRunningStatementHandle != null) {
                    // reset state
                    if (mLongRunningStatementHandle.getState() != 2) {
                        mLongRunningStatementHandle.setState(0);
                    }
                    mLongRunningStatementHandle = null;
                }
                //Instumentation - End the event
                if (InstrumentedEvent.isActive) {
                    InstrumentedEvent.endEvent(evid);
                }
            }
            if (restoreResultSetState) 
            {
                restoreResultSetState(rssh);
            }       
            else 
            {
                mExecuted = true;
                mMaxRowExceeded = false;
                mQueryTS = getNewQueryTS();
                if (mColumnCount < 0) {
                    createColumnList();
                }
                // fetch the first row if fetch ahead has been indicated
                if (mVO.getViewDef().isFetchAhead()) {
                    hasNext();
                }
                // Buffer immediate
                if (vo.getFetchMode() == 1 &&
                    mAccessMode == _DEFAULT) {
                    fetch(-1);
                }
                else {
                    if (isRangePaging() && fetch(mPageSize + 1)) {
                        mFetchComplete = false;
                    }
                    if (mStatement != null) {
                        clearParameters(mStatement);
                    }
                }
            }
        } 
        catch (SQLException ex) 
        {
            try {
                // On failure the cursor and the statement are released before processException
                // reports the error with the query text.
                if (mResultSet != null) {
                    mResultSet.close();
                    mResultSet = null;
                    
                }
                if (mStatement != null) {
                    mVO.freeStatement(mStatement, true, true);
                    mStatement = null;
                }
            } catch (SQLException ex1) {
            }
            if (Diagnostic.isOn()) {
                Diagnostic.println("QueryCollection.executeQuery failed...");
                Diagnostic.printStackTrace(ex);
            }
            getSQLBuilder().processException("27122",
                                             ex,
                                             new Object[] { vo.buildQuery(mNoUserParams, false)});
        }

        
    }
         
    private void restoreResultSetState(ResultSetStateHolder resultSetStateHolder)
        throws SQLException {
        // Repositions a re-run query after disconnect so fetching resumes without repeating rows
        // already held. mSkipDuplicateRows is set first so populateRow skips any row whose key is
        // already stored. lastRowStorage is the last stored row, the point where reading should
        // resume.
        mSkipDuplicateRows = true;
        ViewRowImpl vr = null;
        PCollPersistable lastRowStorage =
            mPCollRows != null && mPCollRows.size() > 0 ? mPCollRows.elementAt(mPCollRows.size() -
                                                                                   1) :
            null;
        ArrayList foundRows = null;
        ViewObjectImpl vo = mVO;
    
    
        // A scrollable cursor is moved straight to the row before the saved position. If that row
        // is the last stored row, or matches any stored row in forward-only mode, the cursor is
        // already in place; otherwise it is rewound for the full scan below.
        if (mResultSet.getType() != ResultSet.TYPE_FORWARD_ONLY) 
        {
            if (resultSetStateHolder.mRow > 1) {
                // Position on the row before the saved position and check
                // whether it is already in the collection.
                    mResultSet.absolute(resultSetStateHolder.mRow - 1);
                }
            vr = vo.createInstanceFromResultSet(this, mResultSet);
            if (vr == null) {
                  return;
            }
            foundRows = findByKey(null, vr.getKey(), 1);
            if (foundRows.size() > 0 &&
                (isForwardOnly() || ((ViewRowImpl)foundRows.get(0)).getRowStorage().equals(lastRowStorage))) {
                return;
            }
            mResultSet.beforeFirst();
        }
        
        //  Traverse the result set from the beginning until it joins back with
        //  the rows already in the collection, collecting the rows not yet there.
        ArrayList populatedRows = new ArrayList(resultSetStateHolder.mRow);
        // lastSyncPoint stays -1 until a gathered row is found elsewhere in the store.
        int lastSyncPoint = -1;
        // When rows are not managed by key, findByKey finds nothing, so hasNext is called mRow
        // times to skip ahead instead of matching rows.
        if (!mVO.isManageRowsByKey() && resultSetStateHolder.mRow > 1)
        {
            //  Move cursor ahead to the appropriate position 
            for (int i = 0; i < resultSetStateHolder.mRow; i++)
            {
                hasNext();   
            }   
        }   
        else if (resultSetStateHolder != null && resultSetStateHolder.mRow > 1) 
        {
           // Each row read is looked up by key. Reaching the last stored row ends the restore
           // after one more hasNext. A row found elsewhere in the store sets lastSyncPoint to the
           // number of rows gathered so far, and an unknown row is gathered.
           while (true) 
           {
              if (!hasNext()) 
              {
                  break;
              }
              vr = vo.createInstanceFromResultSet(this, mResultSet);
              if (vr == null) {
                  break;
              }
              foundRows = findByKey(null, vr.getKey(), 1);
              if (foundRows.size() > 0) 
              {
                  if (((ViewRowImpl)foundRows.get(0)).getRowStorage().equals(lastRowStorage)) {
                  //  Off to handle the last row
                  hasNext();
                  return;
                  } 
                  else if (mPCollRows.indexOf(((ViewRowImpl)foundRows.get(0)).getRowStorage()) >=
                   0) {
                     lastSyncPoint = populatedRows.size();
                 }
              } 
              else 
              {
                  populatedRows.add(vr);
              }
        }
        }
        else 
        {
        // Move cursor ahead to the first row
        hasNext();
        }
        // Nothing was gathered, so the store already holds every row read and nothing needs to be
        // added.
        if (populatedRows.size() == 0) 
        {
            return;
        }
        
        // Only gathered rows that pass rowQualifies are appended; with a sync point, only those past
        // it. For example, 5 gathered rows with a sync point of 3 append rows 3 and 4.
        if (lastSyncPoint <= 0) 
        {
            
            ViewRowImpl newRow = null;
            for (int i = 0;i < populatedRows.size(); i++) {
                newRow = (ViewRowImpl)populatedRows.get(i);
                if (rowQualifies(newRow)) {
                    addRowToColl(newRow);
                }
            }
            
        } else { // we found the last row joining with the collection
            int rtnSize = populatedRows.size() - lastSyncPoint;
            
            ViewRowImpl newRow = null;
            for (int i = 0; i < rtnSize; i++) {
                newRow = (ViewRowImpl)populatedRows.get(i + lastSyncPoint);
                  if (rowQualifies(newRow)) {
                      addRowToColl(newRow);
                  }
            }

        }
    }
    
    public boolean cancelQuery() {
      // Cancels the statement that is executing right now; the handle exists only during the
      // execute call in buildResultSet, so at other times this returns false.
      if(mLongRunningStatementHandle != null){                            
          return mLongRunningStatementHandle.cancel();                    
      }                                                              
      return false;
    }
    
    private void createHandleForCancellableStatements(Statement stmt) {
      // With a positive timeout the handle's deadline is the current time in milliseconds plus the
      // timeout, e.g. 5000 at time T gives T + 5000, and the statement monitor watches it.
      // Otherwise the deadline is -1 and the handle serves only cancelQuery.
      int timeout = mVO.getQueryTimeOut();

      if (timeout > 0)
      {
          mLongRunningStatementHandle =
                  new LongRunningStatementHandle(System.currentTimeMillis() + timeout, stmt);
          // let the statement monitor cancel the statement after the timeout
          MetaObjectManager.getSingleton().getStatementMonitor().monitor(mLongRunningStatementHandle);
      } else {
        mLongRunningStatementHandle = new LongRunningStatementHandle(-1, stmt);
      }
    }

    
    int getAttributeCount() {
        // Reports 0 until createColumnList has run, instead of the -1 marker.
        if (mColumnCount < 0)
            return 0;
        return mColumnCount;
    }

    int getCalculatedAttributeCount() {
        return mVO.getCalculatedAttributeCount();
    }

    // Attribute mapping, created together with the column list on first use.
    private MapInfo[] getMapInfo() {
        // Building the column list on demand lets findUnpostedRows read the map before any
        // execution.
        if (mColumnCount < 0) {
            createColumnList();
        }
     
        return mMap;
    }

    // Create a view row set owned by this collection
    ViewRowSetImpl createViewRowSet() {
        // Create a viewRowSet
        ViewRowSetImpl vrs = mVO.createViewRowSet(null,
                                                  false);
        // A range size of -1 makes the row set span all rows; the row filter's where-clause values
        // become its parameters, and it is marked as owned by this collection.
        vrs.setRangeSize(-1);
        RowFilter rowFilter = getRowFilter();
        if (rowFilter != null) {
            vrs.setParamValues(rowFilter.getWhereClauseParams());
        }
        vrs.setQueryCollection(this);
        vrs.setOwnedByQC(true);
    
        return vrs;
    }

    AttributeList getRowInitValues() {
        // Builds the starting values for new rows of a view-link detail: filter values after the
        // first mNumUserParams are mapped in order onto the destination attributes. With 1 user
        // parameter and filter values [u, 10, 20], destination attribute 0 gets 10 and attribute 1
        // gets 20. Returns null without a filter, and an empty list without values or destination
        // attributes.
        ArrayList dstAttributes = mVO.getViewLinkDestinationAttributes();
        RowFilter rowFilter = getRowFilter();
        if (rowFilter == null) {
            return null;
        }
    
        Object[] rowInitValues = rowFilter.getRowInitValues();
    
        // Map the destination attributes to the row init values
        AttributeListImpl attrVals;
        if (rowInitValues == null || dstAttributes == null) {
            attrVals = new AttributeListImpl(0);
        }
        else {
            attrVals = new AttributeListImpl(rowInitValues.length);
            for (int i = 0, j = mNumUserParams; j < rowInitValues.length; j++, i++) {
                attrVals.setAttribute(((AttributeDefImpl)dstAttributes.get(i)).getName(),
                                      rowInitValues[j]);
            }
        }
        return attrVals;
    }
    
    
    void addNewRow(ViewRowImpl newRow) {
        // The new-rows store is created on first use with the same settings and listener as
        // mPCollRows. Before that, an unexecuted association-consistent collection whose max fetch
        // size is 0 gathers its unposted rows.
        if (mPCollNewRows == null) {  
            if (!isExecuted() && mVO.getMaxFetchSize() == 0 &&
                isAssociationConsistent()) {
                findUnpostedRows(false, false);
            }
            mPCollNewRows =
                    getPCollManager().createCollection(mName, mVO.getViewDef().getMaxRowsPerNode(),
                                                       mVO.getViewDef().getMaxActiveNodes());
            mPCollNewRows.setCommitThreshhold(50);
            mPCollNewRows.enableIdAccess();
            mPCollNewRows.setListener(this);
        }
        mPCollNewRows.addElement(newRow.getRowStorage());
    }

    RowImpl createRowWithEntities(int[] eoIndices,
                                  EntityImpl[] entities,
                                  ViewRowSetImpl viewRowSet, AttributeList nvp) {
        ViewRowImpl newRow;
        try {
            // The collection is pinned while the row is made and unpinned in the finally block,
            // even when creation fails.
            setPinned(true);
            if (entities == null || entities.length == 0) {
                newRow = mVO.createInstance(viewRowSet, nvp);
            }
            else {
                newRow = mVO.createInstanceWithEntities(eoIndices, entities, viewRowSet, nvp);
                // With a dirty transaction and key-managed rows, referenced entities are
                // refreshed, with checkNewRow set so post state 0 counts too.
                if (entities != null && mVO.getDBTransactionImpl().isDirty() &&
                    mVO.getViewDef().isManageRowsByKey()) {
                    updateReferencedEntities(newRow, true);
                }
            }
    
            // Copy the row if it belongs to another collection
            if (newRow.getQueryCollection() != this) {
                newRow = getRowSetImpl().makeRowCopy(newRow);
            }
    
            addNewRow(newRow);
        }
        finally {
            setPinned(false);
        }
    
        return newRow;
    }

    Object convertStringToHandle(String handle) {
        // Parses decimal text into an Integer handle and returns null for text that is not a valid
        // int, such as an empty string or one out of range.
        try {
            return Integer.valueOf(handle);
        }
        catch (NumberFormatException nfe) {
            return null;
        }
    }

    // List implementation

    public int size() {
        // Counts fetched rows only. In range paging this includes rows before the current page,
        // and in forward-only mode every row read so far.
        return getFetchedRowCount();
    }

    public Object get(int index) {
        // Returns the row at a logical index, fetching as needed; a negative index, or one past
        // the end of the rows, gives null. In range paging an index inside the current page maps
        // to a page offset, and one outside it re-runs the query with mPageStart at that index.
        // With page start 20 and size 10, index 25 reads slot 5 and index 40 re-queries and reads
        // slot 0.
        if (index < 0) {
            return null;
        }
    
        boolean fetch = true;
        ArrayList al = null;
        int resetIndex = index;
        if (isRangePaging() && (index != 0 || mPageStart != 0)) {
            int diff = index - mPageStart;
            int pageSize = (int)mPCollRows.size();
            if (pageSize < mPageSize) {
                pageSize = mPageSize;
            }
            boolean inCurrentSet = diff >= 0 && diff <= pageSize;
    
            // Inside the page but past the last row of a finished fetch there is no row to return.
            if (inCurrentSet && mFetchComplete && index >= getFetchedRowCount()) {
                return null;
            }
    
            if (inCurrentSet) {
                fetch = (pageSize >= (int)mPCollRows.size());
                resetIndex = diff;
            }
            else {
                if (mPageRowCountDirty) {
                    // A page whose row count changed must be posted before moving to another page;
                    // only the without-ref mode allows this, and the other mode throws
                    // InvalidOperException 25053 instead.
                    if (mAccessMode != _RANGE_PAGING_WITHOUT_REF) {
                        throw new InvalidOperException(CSMessageBundle.class, "25053", null);
                    }
                    // post pending changes before re-querying the page
                    mVO.getDBTransactionImpl().postChanges();
                }
    
                // The tracker is kept in al across the reset and restored after the fetch below.
                // The page is reloaded by emptying the collection, re-running the query with the
                // owning row set's parameters, sorting and marking the row set executed.
                mPageStart = index;
                al = mNewRowTracker;
                ViewRowSetImpl vrs = mVO.findRowSetForQueryCollection(this, true);
                mFetchComplete = false;
                mExecuted = false;
                resetCollection(false);
                mVO.executeQueryForCollection(this,
                                              vrs.getParametersAsStorageTypes(),
                                              vrs.mUserParams.size());
                sortRows();
                vrs.setExecuted();
                resetIndex = 0;
            }
        }
    
        if (fetch && !fetch(index)) {
            return null;
        }

        index = resetIndex;

        if (al != null) {
            setNewRowTracker(al);
        }
    
        Object obj;
        // A forward-only collection holds one row, so slot 0 is returned whatever the index.
        obj =
(isForwardOnly()) ? mPCollRows.elementAt(0) : mPCollRows.elementAt(index);
          return ((ViewRowStorage)obj).getRowImpl();
        }

    public ViewRowStorage getRowStorageFromId(long id) {
        // Looks the id up first among fetched rows and then among new rows, returning null if
        // neither store has it; a closed collection fails with InvalidOperException instead.
        if (mVO == null) {
            throw new InvalidOperException(CSMessageBundle.class,
                                           "25015",
                                           new Object[] { getName() });
        }
        ViewRowStorage vrStorage = (ViewRowStorage)mPCollRows.elementWithId(id);
        if (vrStorage == null && mPCollNewRows != null) {
            vrStorage = (ViewRowStorage)mPCollNewRows.elementWithId(id);
        }
        
        return vrStorage;
    }

    public Object set(int index, Object element) {
        // Replacing is done as a remove followed by an add at the same index, so it runs
        // doRemove's delete semantics and add's insert notification.
        Object o = remove(index);
        add(index, element);
        return o;
    }

    private void replaceRow(ViewRowImpl viewRow) {
        // Used in forward-only mode: the first row is appended, and each later row overwrites slot
        // 0 after the old row's references are dropped from the view row cache.
        if (mPCollRows.size() == 0) {
            mPCollRows.addElement(viewRow.getRowStorage());
        }
        else {
            ViewRowStorage oldRowStorage = (ViewRowStorage)mPCollRows.elementAt(0);
            if (oldRowStorage != null) {
                mViewRowCache.removeReference(oldRowStorage.getRowImpl());
            }
            mPCollRows.setElementAt(viewRow.getRowStorage(), 0);
        }
    }

    public void add(int index, Object row) {
        // A public insert always notifies the view object and counts the row as changed.
        add(index, row, true, true);
    }

    void add(int index, Object row, boolean notify, boolean adjustRowCount) {
        // Moves a row into this collection. A negative index appends. An index past the fetched
        // rows first fetches up to it, and throws ArrayIndexOutOfBoundsException if it cannot be
        // reached, unless it equals size(). The row then enters the store and the view row cache,
        // may count as a changed row, and may notify the view object.
        ViewRowImpl viewRow = (ViewRowImpl)row;
        boolean last = false;
        QueryCollection oldQC = viewRow.getQueryCollection();
        viewRow.initQueryCollection(this);
        viewRow.setQueryCollection(this);

        int viewRowState = viewRow.getPostState();
        if (index < 0) {
            last = true;
        }
        else if (index > getFetchedRowCount()) {
            if (!fetch(index)) {
                if (index != size()) {
                    throw new ArrayIndexOutOfBoundsException();
                }
            }
        }

        // A row in new status is registered with the entity cache before it is stored.
        if (viewRow.getPostState() == Row.STATUS_NEW) {
            viewRow.entityCacheAdd();
        }

        // Remove from old new rows collection
        if (oldQC != null) {
            // Only rows whose post state was 0 or 3 are looked up in the previous collection's
            // new-rows store. The storage is held with addUse and releaseUse while it is removed,
            // then marked not persisted.
            if (oldQC.mPCollNewRows != null && (viewRowState == 0 ||
                                                viewRowState ==
                                                3)) {
                long rowIndex = oldQC.mPCollNewRows.indexOf(viewRow.getRowStorage());
                if (rowIndex >= 0) {
                    ViewRowStorage vRowStore = viewRow.getRowStorage();
                    vRowStore.addUse();
                    try {
                        oldQC.mPCollNewRows.removeElementAt(rowIndex);
                    } finally {
                        vRowStore.releaseUse();
                    }
                    vRowStore.setHasBeenPersisted(false);
                }
            }
        }

        // Post state 3 is changed to 1 once the row belongs to this collection.
        if (viewRowState == 3) {
            viewRow.setPostState((byte)1);
        }

        if (isForwardOnly()) {
            replaceRow(viewRow);
            mRowsFetched++;
        }
        else if (last) {
            mPCollRows.addElement(viewRow.getRowStorage());
        }
        else {
            mPCollRows.insertElementAt(viewRow.getRowStorage(), index);
        }

        // The view row cache must index every stored row, or findByKey and afterRemove would not
        // find it.
        mViewRowCache.add(viewRow);

        if (adjustRowCount) {
            changedRowCount(1, true);
        }
        if (notify) {
            //  Invoke notifications
            //i=-1 means the new row was added as last. Compute its index
            mVO.notifyRowInserted(this, viewRow, (index == -1) ? getFetchedRowCount() - 1 : index);
        }
    }

    Object doRemove(int index, int removeOper)
    {
        // Fetches up to the index and throws ArrayIndexOutOfBoundsException if it is negative or
        // cannot be reached.
        if (index < 0 || !fetch(index)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        // In range paging the page holding the index is loaded first, so that the page offset
        // computed next points at the right stored row.
        if (isRangePaging()) {
            fetchRangeAt(index);
            index -= mPageStart;
        }
        
        ViewRowImpl viewRow = ((ViewRowStorage)mPCollRows.elementAt(index)).getRowImpl();
        // The three operations map to remove, removeFromCollection and removeAndRetain on the row;
        // the row itself is returned.
        if (removeOper == _NO_DELETE) {
            viewRow.remove();
        }
        else if (removeOper == _DELETE_FROM_COLLECTION) {
            viewRow.removeFromCollection();
        }
        else {
            viewRow.removeAndRetain();
        }

        return viewRow;
    }

    public Object remove(int index) {
        return doRemove(index, _NO_DELETE);
    }

    public Object removeFromCollection(int index) {
        return doRemove(index, _DELETE_FROM_COLLECTION);
    }

    public Object removeAndRetain(int index) {
        return doRemove(index, _RETAIN_IN_COLLECTION);
    }


    int getFetchedRowCount() {
        // Forward-only mode counts rows read, since only one is stored. Range paging adds the page
        // start to the page's row count, so start 40 with 10 rows gives 50. Other modes count the
        // stored rows.
        switch (mAccessMode) {
        case _FORWARD_ONLY:
            return mRowsFetched;
        case _RANGE_PAGING_WITHOUT_REF: // fall through
        case _RANGE_PAGING_WITH_REF:
            return mPageStart + (int)mPCollRows.size();
        default:
            return (int)mPCollRows.size();
        }
    }

    int getCollectionSize() {
        return (int)mPCollRows.size();
    }

    boolean hasResultSet() {
        return mResultSet != null;
    }

    boolean hasMoreRow() {
        // Reads one more row and appends it straight to the store and view row cache; forward-only
        // collections refuse with InvalidOperException 25011.
        if (isForwardOnly()) 
        {
            throw new InvalidOperException(CSMessageBundle.class,
                                           "25011",
                                           new Object[]{ getName() });
        }

        ViewRowImpl newRow = populateRow();

        //  Add row to collection
        boolean hasMore = (newRow != null);
        if (hasMore) {
            mPCollRows.addElement(newRow.getRowStorage());
            mViewRowCache.add(newRow);
        }
        return hasMore;
    }

    int getRowCount() {
        // Forces every remaining row to be fetched, so the cost grows with the size of the result.
        if (!mFetchComplete) {
            fetch(-1);
        }
        return size();
    }

    boolean isFetchComplete() {
        return mFetchComplete;
    }

    protected int[] getIndexes(EntityImpl row) {
        return mViewRowCache.getViewRowIndexes(row);
    }

    ViewRowSetImpl getRowSetImpl() {
        // Prefers the row set the view object already links to this collection, and creates an
        // owned one only when there is none.
        ViewRowSetImpl vrs = mVO.findRowSetForQueryCollection(this, false);
    
        if (vrs == null) {
            vrs = createViewRowSet();
        }
    
        return vrs;
    }

    int getUnpostedRowCount() {
        return (mUnpostedRows == null) ? 0 : mUnpostedRows.size();
    }

    ViewRowImpl nextRowFromEntityCache() {
        // Reads rows from the cache of the first entity definition. One iterator over all cached
        // instances is kept, so each call resumes where the last stopped. Each entity, plus any
        // associated entities found through the association mappings, becomes a new view row, and
        // the first one that qualifies is returned. Returns null without entities or once the
        // cache is exhausted.
        if (mVO.getEntityDefCount() == 0) {
            return null;
        }

        EntityDefImpl eDef =
            (EntityDefImpl)mVO.getViewDef().getEntityDef(0);

        if (mEntityCacheRows == null) {

            mEntityCacheRows =
                    eDef.getAllEntityInstancesIterator(mVO.getDBTransaction());
        }

        List assocAttrMappingList = getAttributeMappingForAssociations();
        ViewRowImpl retRow = null;

        while (mEntityCacheRows.hasNext()) { 
            EntityImpl eRow = (EntityImpl)mEntityCacheRows.next();
            List eRows = new ArrayList();
            eRows.add(eRow);
            if (assocAttrMappingList != null) {
                for (Iterator it = assocAttrMappingList.iterator(); it.hasNext(); ) {
                    EntityImpl r = findAssociatedRow(eRow, (Map)it.next());
                    if (r != null) {
                        eRows.add(r);
                    }
                }
            }


            ViewRowSetImpl vrs = getRowSetImpl();
            ViewRowImpl vr =
                (ViewRowImpl)vrs.createRowWithEntities((int[])null,
                                                       (EntityImpl[])eRows.toArray(new EntityImpl[eRows.size()]),
                                                        getRowInitValues());
    
            if (rowQualifies(vr)) {
                retRow = vr;
                // Counting an early row turns on rowQualifies' duplicate-key check, so the same
                // row arriving later from the cursor is skipped.
                earlyRowCount(1);
                break;
            }
        }    
    
        return retRow;
    }

    protected List getAttributeMappingForAssociations() {
        // For each entity association reference, maps this side's attribute names to the other
        // side's attribute definitions, pairing them by position; an association lacking either
        // list is skipped. Returns null when the view definition has no association references.
        List assocAttrList = null;
        EntityAssociationReference[] assocRefs =
            mVO.getViewDef().getEntityAssociationReferences();
        // Get association defs only if association refs exists
        if (assocRefs != null) {
            assocAttrList = new ArrayList();
            for (int j=0; j < assocRefs.length; j++) {
                AssociationDefImpl assocDef =  assocRefs[j].getAccessor();
                AttributeDefImpl[] attrDefs = assocDef.getAttributeDefImpls();
                AttributeDefImpl[] otherAttrDefs = assocDef.getOtherAttributeDefImpls();
                if (attrDefs == null || otherAttrDefs == null) {
                    continue;
                }
                Map attrMap = new HashMap();
                for (int i=0; i < attrDefs.length; i++) {
                    attrMap.put(attrDefs[i].getName(), otherAttrDefs[i]);
                }
                assocAttrList.add(attrMap);
            }
        }
        return assocAttrList;
    }

    protected EntityImpl findAssociatedRow(EntityImpl eRow,
                                         Map attrMapping) {
        
        // Copies eRow's mapped values into an array laid out like the other entity's attributes,
        // leaving unmapped slots null. The other entity definition is taken from the first mapped
        // attribute.
        Iterator keys = attrMapping.keySet().iterator();
        EntityDefImpl otherEntityDef = null;
        Object[] values = null;

        while(keys.hasNext()) {
            String thisAttr = (String)keys.next();
            AttributeDefImpl otherAttrDef =
                (AttributeDefImpl)attrMapping.get(thisAttr);
            if (otherEntityDef == null) {
                // Construct the key
                otherEntityDef = otherAttrDef.getEntityDef();
                values = new Object[otherEntityDef.getAttributeCount()];
            }

            int valIndex =
                otherEntityDef.getAttributeIndexOf(otherAttrDef.getName());
            values[valIndex] = eRow.getAttribute(thisAttr);
        }

        AttributeDefImpl[] primaryKeyAttributes =
             otherEntityDef.getPrimaryKeys();
        Object val;

        // When every primary-key slot holds a value, the other entity is found by primary key;
        // otherwise the other entity's cache is scanned for the first instance equal to every
        // non-null copied value. Returns null when nothing matches.
        boolean isPrimaryKey = true;
        for(int i=0; i < primaryKeyAttributes.length && isPrimaryKey; i++) {
            val = values[primaryKeyAttributes[i].getIndex()];
            isPrimaryKey =  val != null;
        }  

        if (isPrimaryKey) {
            // Create a key
            Object[] primKey = new Object[primaryKeyAttributes.length];
             for(int i=0; i < primKey.length; i++) {
                primKey[i] = values[primaryKeyAttributes[i].getIndex()];
            }  
            Key key = new Key(primKey);                                    

            // Find the row by key
            return otherEntityDef.findByPrimaryKey(mVO.getDBTransaction(), key);
        }
        else {
            boolean matching;
            EntityImpl row;
            for(Iterator entityCacheRows = 
                otherEntityDef.getAllEntityInstancesIterator(mVO.getDBTransaction()); 
                entityCacheRows.hasNext(); ) {

                row = (EntityImpl)entityCacheRows.next(); 
                matching = true;

                for(int i=0; i < values.length && matching; i++) {
                    matching = (values[i] == null) ? true : 
                    matching && values[i].equals(row.getAttribute(i));
                }
                if (matching) {
                    return row;
                }
            }
        }

        return null;
    }

    int addUnpostedRowsFromECache(EntityCache cache, int[] entAttrIndices,
                                          RowFilter rowFilter, int insertRowCount,
                                          ArrayList rows, boolean modifiedOnly) {

        // Collects unposted entities of one cache that match the filter. An entity not yet shown
        // here gets a new row, added to rows if the view object accepts it. An entity already
        // shown here has each of its rows registered with the new-row tracker at successive
        // positions. Returns the next tracker position; nothing is done when the filter has
        // parameters and isNull() is true, or the query mode is exactly 2.
        if (rowFilter != null && rowFilter.getParamLength() > 0 &&
            rowFilter.isNull())
            return insertRowCount;

        if (getViewObjectImpl().getQueryMode() == 2) {
            return insertRowCount;
        }

        ArrayList ents = cache.findUnpostedRows(entAttrIndices,
                                                rowFilter, modifiedOnly);

        ViewRowSetImpl vrs = getRowSetImpl();

        for (int i = 0; i < ents.size(); i++) {
            EntityImpl eRow = (EntityImpl)ents.get(i);
            Row[] viewRowsInQC = getRows(eRow);
            if (viewRowsInQC == null || (viewRowsInQC.length == 0)) {
                ViewRowImpl vr =
                    (ViewRowImpl)vrs.createRowWithEntities((int[])null,
                                                           new EntityImpl[] { eRow },
                                                            getRowInitValues());
                if (mVO.rowQualifies(vr)) {
                    rows.add(vr);
                }
            }
            else {
                for (int j = 0; j < viewRowsInQC.length; j++) {
                    mVO.addNewRowTracker(this,(ViewRowImpl)viewRowsInQC[j],insertRowCount++,true);
                }
            }
        }
        return insertRowCount;
    }
    
    void findUnpostedRows(boolean force, boolean modifiedOnly) {
        // Gathers rows for unposted entities only once: mUnpostedRows is set before any early
        // return, so a later call does nothing even if the scan was skipped.
        if (mUnpostedRows == null) {
            ArrayList rows = new ArrayList();
            mUnpostedRows = rows;
            RowFilter rowFilter = getRowFilter();
    
            DBTransactionImpl trans =
                (DBTransactionImpl)mVO.getDBTransaction();
    
            ViewDefImpl viewdef = mVO.getViewDef();
            int insertRowCount = 0;
            if (viewdef.getEntityDefCount() > 0) {
                EntityDefImpl eDef =
                    (EntityDefImpl)viewdef.getEntityDef(0);
                EntityCache cache = trans.findEntityCache(eDef);
                int[] keyMap = mVO.getFKeyMap();
                int[] entAttrIndices = null;
                // With a foreign key map, the entity attribute indexes behind the mapped view
                // attributes are collected to filter candidates. If view attributes 3 and 5 map to
                // entity attributes 2 and 7, the indexes are [2, 7]. The scan is abandoned when
                // none maps to an entity, a key slot is unmapped, or an entity index is negative.
                if (keyMap != null) {
                    int entAttrsSize = 0;
                    for (int i = 0; i < keyMap.length; i++) {
                        if (keyMap[i] >= 0) {
                            if (getMapInfo()[keyMap[i]].getSourceIndex() >= 0) {
                                entAttrsSize++;
                            }
                        }
                    }
                    if (entAttrsSize == 0) {
                        return;
                    }
                    entAttrIndices = new int[entAttrsSize];
            
                    int entAttrIndex = 0;
                    for (int i = 0; i < keyMap.length; i++) {
                        int viewAttrIndex = keyMap[i];
                        if (viewAttrIndex < 0) {
                            return;
                        }
                        MapInfo attrMapInfo = getMapInfo()[viewAttrIndex];
                        if (attrMapInfo.getSourceIndex() >= 0) {
                            entAttrIndices[entAttrIndex] = getMapInfo()[viewAttrIndex].getIndex();
                            if (entAttrIndices[entAttrIndex] < 0) {
                                return;
                            }
                            entAttrIndex++;
                        }
                    }
                }
                
                // The base entity's cache is scanned first; caches of extended entity definitions
                // follow and share the same running tracker position.
                insertRowCount = addUnpostedRowsFromECache(cache,entAttrIndices,rowFilter,insertRowCount,rows,modifiedOnly);

                //Now add unposted rows from extended classes if any
                ArrayList extDefs = eDef.getExtendedDefObjects();
                for (int j = 0; extDefs != null && j < extDefs.size(); j++) {
                    EntityDefImpl extDef = (EntityDefImpl)extDefs.get(j);
                    insertRowCount = addUnpostedRowsFromECache(trans.findEntityCache(extDef),entAttrIndices,rowFilter,insertRowCount,rows,modifiedOnly);
                }
            }
        }
    }

  
    /**
     * Adds the newRow to the collection.
     */
    void addRowToColl(ViewRowImpl newRow) {
        // A forward-only collection overwrites its single slot and counts the row; other modes
        // append. Every added row is also indexed in the view row cache.
        if ( isForwardOnly() ) 
        {
            replaceRow(newRow);
            mRowsFetched++;
        }
        else 
        {   
            mPCollRows.addElement(newRow.getRowStorage());
        }
        mViewRowCache.add(newRow);
    }

    boolean fetch(int index) {
        // Loads rows under the application module's lock until the index exists, or, for a
        // negative index, until fetching completes. A static table is converted to rows in one
        // pass first. Returns true when the index was reached. When rows run out it returns true
        // for a negative index and false otherwise; with 3 rows held, fetch(5) stops at 6 rows or
        // when populateRow yields null.
        synchronized (getSyncLock()) {
            if (mStaticList != null && !mFetchComplete) {
                populateRowsFromStaticList();
            }
            
            while (index >= getFetchedRowCount() ||
                   (index < 0 && !mFetchComplete)) {
                ViewRowImpl newRow;
            
                if ((newRow = populateRow()) == null) {
                    return index < 0;
                }

                addRowToColl(newRow);
            }
            return true;
        }
    }
    
    private ViewRowImpl populateRow() {
        // Produces the next row to add, taking it first from the entity cache when bit 2 of the
        // query mode is set, then from the queued unposted rows, then from the cursor while the
        // collection is executed and incomplete. Returns null when no source has a row.
        ViewRowImpl vr;
        ViewObjectImpl vo = mVO;
        ViewDefImpl voDef = vo.getViewDef();
        int queryMode = getViewObjectImpl().getQueryMode();
        
        vr = null;
    
        if ((queryMode & 2) != 0) {
            vr = nextRowFromEntityCache();
            if (vr != null) {
                return vr;
            }
            //  If we make it this far and we are not querying the database
            //  we are done....
            if ((queryMode & 4) == 0) {
                mFetchComplete = true;
            }
        }
        // An unposted row is dequeued, counted as a changed row, and taken out of the new-rows
        // store, since it is about to be stored as a fetched row.
        if (mUnpostedRows != null && mUnpostedRows.size() > 0) {
            vr = (ViewRowImpl)mUnpostedRows.get(0);
            mUnpostedRows.remove(0);
            mChangedRowCount++;
            long rowIndex = mPCollNewRows.indexOf(vr.getRowStorage());
            if (rowIndex >= 0) {
                ViewRowStorage vRowStore = vr.getRowStorage();
                vRowStore.addUse();
                try {
                    mPCollNewRows.removeElementAt(rowIndex);
                } finally {
                    vRowStore.releaseUse();
                }
                vRowStore.setHasBeenPersisted(false);
            }
            return vr;
        }
    
        int size;
        // Each pass calls hasNext unless fetch-ahead already moved on, builds a row, and loops
        // again for rows to skip: a null row while more remain, a duplicate key during a restore,
        // or a row rowQualifies rejects.
        while (mExecuted && !mFetchComplete) {
            if (voDef.isFetchAhead() == false) {
                if (!hasNext()) {
                    vr = null;
                    break;
                }
            }
    
            size = (int)mPCollRows.size();
            // A scan view that is not the scan base takes its next row from the default row set
            // instead of from the result set.
            if (vo.isForScan() && !mIsScanBase) {
                vr = (ViewRowImpl)vo.getDefaultRowSet().next();
            } 
            else {
                vr = vo.createInstanceFromResultSet(this, getResultSet());
                if (voDef.isFetchAhead()) {
                    hasNext();
                }
    
                   //  No row created but more rows remain: skip it
                   if ( vr == null && !mFetchComplete ) {
                   mChangedRowCount--;
                       continue;
                   }
                   else if (( vr != null ) && ( mSkipDuplicateRows )) {
                      ArrayList rowList = findByKey(null,vr.getKey(),1);
                    if (rowList.size() > 0) 
                    {
                        continue;
                    }
                   }
            }
            
            if (vr != null && !rowQualifies(vr)) {
                vr = null;
                    continue;
            }
            break;
        }
    
        return vr;
    }

    private void populateRowsFromStaticList() {
    
        if (mStaticList == null || mFetchComplete) return;
    
        ViewRowImpl newRow;
        boolean bCandidate;
        for (int i = 0; i < mStaticList.length; i++) {
            newRow= mVO.getViewDef().createBlankInstance(null, null, mVO, this, null, null, false);  
            for (int j = 0; j < mStaticList[i].length; j++) {
                newRow.populateAttribute(j, newRow.getAttributeDefImpls()[j].convertToJava(mStaticList[i][j]));
            }

            bCandidate = true;
            for (int noParams = 0; mParams != null && noParams < mParams.length; noParams++) {
                if (mParams[noParams] instanceof Object[] && ((Object[])mParams[noParams]).length ==2) {
                    String  key =   (String ) ((Object[])mParams[noParams])[0];
                    Object value = ((Object[])mParams[noParams])[1];
                    // find the subscript of the key's attribute in the view link src attributes
                    ArrayList srcAttrs = mVO.getViewLinkSourceAttributes();
                    int srcAttrIndex = 0;
                    for (srcAttrIndex=0; srcAttrIndex < srcAttrs.size(); srcAttrIndex++) 
                    {
                        AttributeDef attr = (AttributeDef)srcAttrs.get(srcAttrIndex);
                        if (attr.getName().equals(key.substring(5))) {
                            break;
                        }
                    }
                    // get the corresponding VO attribute name
                    ArrayList dstAttrs = mVO.getViewLinkDestinationAttributes();
                    AttributeDef dstAttr = (AttributeDef)dstAttrs.get(srcAttrIndex);
                    // compare the parameter value with the corresponding VO attribute value 
                    Object attrValue = newRow.getAttribute(dstAttr.getName());
                    if (!(attrValue != null && attrValue.equals(value)) && value != null) {
                        bCandidate = false;
                    }
                }
                if (!bCandidate) {
                    break;
                }
            }

            if (bCandidate) {
                addRowToColl(newRow);
            }
        }

        mFetchComplete = true;
        return;
    }

    private boolean rowQualifies(ViewRowImpl vr) {
        // Decides whether a row may join. It checks the view object's own filter, refreshes
        // referenced entities in a dirty key-managed transaction, moves a row with changed foreign
        // keys to the collection for its new filter values, checks duplicates, and routes scan
        // rows. Rejection by the filter or a move lowers the changed-row count without marking the
        // collection dirty.
        ViewObjectImpl vo = mVO;
        ViewDefImpl voDef = vo.getViewDef();
        int queryMode = vo.getQueryMode();
    
        if (!vo.rowQualifies(vr)) {
            changedRowCount(-1, false);
            return false;
        }
        if (vo.getDBTransactionImpl().isDirty() &&
            voDef.isManageRowsByKey()) {
            updateReferencedEntities(vr, false);
        }
    
        // If the row's foreign keys changed so its filter values no longer match this collection's
        // filter, the view object moves it to the collection for the new values.
        if (vo.getFKeyMap() != null && isForeignKeyChanged(vr)) {
            Object[] rowFilterParamValues = getFilterParamValues(vr, null, null);
            if (!mRowFilter.whereClauseParamQualifies(rowFilterParamValues)) {
                vo.moveRow(vr, rowFilterParamValues);
                changedRowCount(-1, false);
                return false;
            }
        }
        // Duplicates are checked only while early rows are outstanding and the query mode is not
        // exactly 2. Each duplicate found uses up one early-row count, so checking stops once all
        // early rows have been matched.
        if (mEarlyRowCount > 0 && queryMode != 2) {
            // Check for duplicates
            Key key = vr.getKey();
            ArrayList alreadyIn = findByKey(null, key, 1);
            if (alreadyIn.size() > 0) {
                mEarlyRowCount--;
                return false;
            }
        }
        // A scan view that is not the scan base builds a filter from the row's scan attributes. If
        // it differs from this collection's filter, the row goes to the cached collection for that
        // filter, which is created pinned, cached and marked executed when absent, and the row is
        // rejected here.
        if (vo.isForScan() && !mIsScanBase) {
            AttributeDef[] attrs = vo.getScanRowFilterAttributeDefs();
            int rowValsSize;
            if ((attrs != null) && ((rowValsSize = attrs.length) > 0)) {
                Object[] rowVals = new Object[rowValsSize];
                for (int i = 0; i < rowValsSize; i++) {
                    rowVals[i] = vr.getAttribute(attrs[i].getIndex());
                }
                RowFilter rowFilterFromRow = vo.buildRowFilter(rowVals);
                if (!rowFilterFromRow.equals(getRowFilter())) {
                    QueryCollection otherQC = vo.getCachedQueryCollection(rowFilterFromRow);
                    if (otherQC == null) {
                        otherQC = new QueryCollection(vo);
                        otherQC.createColumnList();
                        otherQC.setAssociationConsistent(vo.isAssociationConsistent());
                        otherQC.setRowFilter(rowFilterFromRow, mNumUserParams);
                        otherQC.setPinned(true);
                        vo.updateQueryCollectionCache(otherQC,rowFilterFromRow, false);
                        otherQC.setExecuted(true);
                        otherQC.prepForQuery(false);
                    }
                    otherQC.addRowToColl(vr);
                    return false;
                }
                else // the row filter does not change, which means we still want
                // to part of this query
                {
                    return true;
                }
            }
        }
        return true;
    }

    void updateReferencedEntities(ViewRowImpl viewRow, boolean checkNewRow) {
        // Acts only when some entity of the row has post state 2, or 0 with checkNewRow, and its
        // reference takes part in inserts. Then every entity-reference attribute whose entity
        // attribute changed is passed to the view object to update the referenced entities of this
        // one row.
        boolean modified = false;
        Entity[] ents = viewRow.getEntities();
        ViewDefImpl def = mVO.getViewDef();
        if (ents != null) {
            for (int i = 0; i < ents.length; i++) {
                if (ents[i] != null) {
                    byte postState = ents[i].getPostState();
                    if (postState == 2 || 
                        (checkNewRow && postState == 0)) {
                        EntityReference ref = def.getEntityReference(i);
                        if (ref != null && ref.isInsertParticipant()) {
                            modified = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!modified) {
            return;
        }
    
        ViewAttributeDefImpl[] attrRefs = def.getEntityReferenceAttributes();
        ViewAttributeDefImpl[] changedFKs = null;
        int changedFKCount = 0;
        if (attrRefs != null) {
            for (int i = 0; i < attrRefs.length; i++) {
                ViewAttributeDefImpl viewAttr = attrRefs[i];
                EntityReference eRef = viewAttr.getEntityReference();
                if (eRef == null) {
                    continue;
                }
                EntityImpl entity =
                    (EntityImpl)viewRow.getEntity(eRef);
                if (entity == null) {
                    continue;
                }
    
                if (entity.isAttributeChanged(viewAttr.getAttributeDefImpl().getIndex())) {
                    if (changedFKs == null) {
                        // Sized for all view attributes as an upper bound; only the first
                        // changedFKCount slots are filled and passed on.
                        changedFKs = new ViewAttributeDefImpl[mVO.getAttributeCount()];
                    }
                    changedFKs[changedFKCount++] = viewAttr;
                }
            }
            if (changedFKCount > 0) {
                mVO.updateReferenceEntities(this,
                                            null,
                                            changedFKCount,
                                            null,
                                            changedFKs,
                                            new Row[] { viewRow },
                                            true);
            }
        }
    }

    void createColumnList() {
        // Runs once: the column count comes from the view definition, and createMap then builds
        // the attribute map and a new view row cache.
        if (mColumnCount >= 0) {
            return;
        }
        
        mColumnCount = mVO.getViewDef().getAttributeCount();
        
        if (Diagnostic.isOn()) {
            Diagnostic.println("Column count: " + mColumnCount);
        }
        createMap();
    }

    public final boolean isExecuted() {
        return mExecuted;
    }

    long getEstimatedRowCount(ViewRowSetImpl viewRowSet, Row[] masterRows) {
        // Returns the exact count once the collection is executed and fully fetched. Otherwise it
        // adds the hit-count result, cached until markForReset, the rows added or removed since,
        // and the queued unposted rows for association-consistent collections. For example, 100
        // hits, 2 inserts and 1 removal, and 3 unposted rows give 104.
        synchronized (getSyncLock()) {
            // If executed and all rows fetched return row count
            if (isExecuted() && isFetchComplete()) {
                return getRowCount();
            }
        
            long numUnpostedRows = 0;
            if (mEstimatedRowCount == -1) {
                // We should either have a static value for the rowset or a master
                if (masterRows == null) {
                    mEstimatedRowCount = mVO.getQueryHitCount(viewRowSet);
                }
                else {
                    mEstimatedRowCount = mVO.getQueryHitCount(viewRowSet, masterRows);
                }
            }
        
            // Correctly add the unposted rows.
            if (isAssociationConsistent()) {
                if (mUnpostedRows == null) {
                    findUnpostedRows(false, false);
                }

                numUnpostedRows = mUnpostedRows.size();
            }
        
            // Add server side count + rows changed (deleted/added) in VO cache +
            // unposted rows
            return mEstimatedRowCount + mChangedRowCount +
                   numUnpostedRows;
        }
    }

    long getCurrentEstimatedRowCount(ViewRowSetImpl viewRowSet, Row[] masterRows) 
    {
        // If executed and all rows fetched return row count
        if (isExecuted() && isFetchComplete()) {
            // Same as getEstimatedRowCount, except it never runs the hit-count query; it returns
            // -1 until an estimate has been cached.
            return getRowCount();
        }

        // If a query has already been executed then by all means return
        // a rowcount
        if (mEstimatedRowCount > -1) {
            return getEstimatedRowCount(viewRowSet, masterRows);
        }
    
        // Cannot provide a quick estimate, return -1
        return -1;
    }

    EntityImpl getEntityCacheAdd() {
        return mEntityCacheAdd;
    }

    void setEntityCacheAdd(EntityImpl eRow) {
        mEntityCacheAdd = eRow;
    }

    private void emptyCollection() {

        // Both row stores are cleared only when bit 1 of the query mode is clear and the store
        // manager is still open. The entity cache iterator, new-row tracker and early-row count
        // are reset in every case.
        ViewObjectImpl vo = getViewObjectImpl();
    
        if (vo != null &&
            (vo.getQueryMode() & 1) == 0) {
    
            if (mPCollRows != null && mPCollRows.getManager().isOpen()) {
                mPCollRows.removeAllElements();
                if (mPCollNewRows != null) {
                    mPCollNewRows.removeAllElements();
                }
            }
        }

        mEntityCacheRows = null;
        setNewRowTracker(null);
        mEarlyRowCount = 0;
    }

    void markForReset() {
        // An executed collection keeps its rows and only loses its counts and dirty flags; an
        // unexecuted one is also flagged so prepForQuery resets it before the next execution.
        if (!isExecuted()) {
            mResetCollection = true;
        }
        mEstimatedRowCount = -1;
        mChangedRowCount = 0;
        mIsDirty = false;
        mPageRowCountDirty = false;
    }

    void resetCollection(boolean resetIters) {
        // The row count is read before emptying, so iterators are reset only if rows were actually
        // held. A new view row cache is made unless bit 1 of the query mode is set, and with
        // resetIters paging returns to the first row.
        int noRows = (int)mPCollRows.size();
        emptyCollection();
        if ((getViewObjectImpl().getQueryMode() & 1) == 0) {
            mViewRowCache = new ViewRowCache(this);
        }

        // Reset location
        if (resetIters) {
            mPageStart = 0;
            if (noRows > 0) {
                mVO.resetIterators(this);
            }
        }
        mResetCollection = false;
    }

    private void createMap() {

        // Uses the view definition's map when it has one; otherwise builds one MapInfo(i, -1) per
        // attribute. A new view row cache is created either way.
        mMap = mVO.getViewDef().getMapInfo();
        if (mMap == null) {
            int columnCount = getAttributeCount();
            mMap = new MapInfo[columnCount];
            for (int i = 0; i < columnCount; i++) {
                mMap[i] = new MapInfo(i, -1);
            }
        }
        mViewRowCache = new ViewRowCache(this);
    }

    void dumpViewRowCache(Writer out) {
        mViewRowCache.dump(out);
    }

    public int indexOf(Object row) {
        // Position within the stored rows, so in range paging it is relative to the page; gives -1
        // for null or for a row not held.
        if (row == null)
            return -1;
        return (int)mPCollRows.indexOf(((ViewRowImpl)row).getRowStorage());
    }

    protected void afterRemove(EntityImpl entity) {
        // When an entity is removed, each view row referring to it is removed from the store if
        // the view row cache reports it as this collection's own row; otherwise only the entity
        // reference is dropped and an update is notified.
        Row[] rows = getRows(entity);
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            ViewRowImpl row = (ViewRowImpl)rows[i];
            int index = indexOf(row);
            if (index != -1) {
                if (Diagnostic.isOn()) {
                    Diagnostic.println("QueryCollection: afterRemove(" + index + ")");
                }
                // See if we can remove it because it is our own row
                if (mViewRowCache.remove(row, entity)) {

                    removeRow(row, index, /* removeRefs = */false, _NO_DELETE);
                }
                else {
                    // Just remove the reference;
                    removeReference(row, entity);
                }
            }
            else {
                // Just remove the reference;
                removeReference(row, entity);
            }
        }
    }

    void removeRow(ViewRowImpl row, int index, boolean removeRefs, int removeOper) {
        // Removes the row at a store index and marks its storage not persisted. Unless the
        // operation is _REMOVE_WITHOUT_NOTIFY, it lowers the forward-only count, counts a changed
        // row, which marks the collection dirty, and notifies the deletion.
        if (removeRefs) {
            mViewRowCache.removeReference(row);
        }
        mPCollRows.removeElementAt(index);
        ((ViewRowStorage)row.getRowStorage()).setHasBeenPersisted(false);
    
        if (removeOper != _REMOVE_WITHOUT_NOTIFY) {
            if (isForwardOnly()) {
                mRowsFetched--;
            }
            changedRowCount(-1, true);
    
            //  Invoke notifications
            mVO.notifyRowDeleted(this, row, index, removeOper == _NO_DELETE);
        }
    
        // A row still owned by this collection is detached, except with _RETAIN_IN_COLLECTION,
        // where it is kept as a new row instead.
        if (row != null && row.getQueryCollection() == this) 
        {
            if (removeOper != _RETAIN_IN_COLLECTION) {
                row.setQueryCollection(null);
            }
            else {
                addNewRow(row);
            }
        }
    }

    /**
     * Removes the row of this collection whose entities are the same
     * as those of the given new view row.
     */
    int removeNewViewRow(ViewRowImpl viewRow) {
        EntityImpl[] myEOs = viewRow.getEntities();
        int index = -1;
        if (myEOs != null && myEOs.length > 0) {
            // Candidates are the rows cached for the first entity; a match must hold the very same
            // entity instances at every position. Returns the removed index, or -1 when no held
            // row matches.
            ArrayList al = mViewRowCache.getRows(myEOs[0]);
            if (al != null) {
                int size = al.size();
                int count = myEOs.length;
                int k = 0;
                for (int i = 0; i < size; i++) {
                    ViewRowImpl otherRow = (ViewRowImpl)al.get(i);
                    EntityImpl[] otherEOs = otherRow.getEntities();
                    // See if all EOs match
                    for (k = 0; k < count && otherEOs[k] == myEOs[k]; k++) {
                    }
                    if (k == count) {
                        // We've found it.
                        if (mPCollRows != null) {
                            index = (int)mPCollRows.indexOf(otherRow.getRowStorage());
                        }
                        if (index > -1) {
                            removeRow(otherRow, index, /* removeRefs = */true, _NO_DELETE);
                            return index;
                        }
                    }
                }
            }
        }
        return -1;
    }

    protected Row[] getRows(EntityImpl row) {
        return doGetRows(row);
    }

    protected Row[] getRows(Key ky) {
        return doGetRows(ky);
    }

    Row[] doGetRows(Object ky) {
        ArrayList vRows = null;
        // Returns the cached rows for an entity or key as an array, or null when there is no cache
        // or nothing is indexed under it.
        if (mViewRowCache != null && (vRows = mViewRowCache.getRows(ky)) != null) {
            return (Row[])vRows.toArray(new Row[vRows.size()]);
        }
        return null;
    }

    protected void removeReference(ViewRowImpl row, EntityImpl entity) {
        // The entity is dropped from the row and from the cache index, and then the view object is
        // told the row changed.
        row.removeReference(entity);
        mViewRowCache.removeReference(row , entity);
        mVO.notifyRowUpdated(this, row , entity, false);
    }

    protected void updateReference(ViewRowImpl row, EntityImpl entity, int entityIndex) {
        // The cache is updated first, while the row still holds the original entity it needs to
        // un-index, and then the row is pointed at the new entity.
        EntityImpl orgEntity = (EntityImpl)row.getEntity(entityIndex);
    
        mViewRowCache.updateReference(row, entity ,orgEntity);
    
        row.updateReference(entityIndex, entity);
    }
    


    boolean isDirty() {
        return mIsDirty;
    }

    boolean isPinnedTemporarily() {
        return mIsPinnedTemporarily;
    }

    void setPinnedTemporarily(boolean b) {
        mIsPinnedTemporarily = b;
    }

    boolean isPinned() {
        return mPinned > 0;
    }

    void setPinned(boolean pinned) {
        // Pins nest as a count. The first pin clears temporary pinning and registers the
        // collection with the view object. The view object is asked to unpin only when the count
        // drops to 0 and the collection is not dirty. Two pins followed by two unpins call pinQC
        // once and unpinQC once; an unpin at 0 is ignored.
        if (!pinned) {
            if (mPinned > 0) {
                mPinned--;
                if (mPinned == 0 && !mIsDirty) {
                    getViewObjectImpl().unpinQC(this);
                }
            }
        }
        else {
            setPinnedTemporarily(false);
            if (mPinned == 0) {
                getViewObjectImpl().pinQC(this);
            }
            mPinned++;
        }
    }

    boolean isSkipQuery() {
        return mIsSkipQuery;
    }

    void setSkipQuery(boolean isSkipQuery) {
        mIsSkipQuery = isSkipQuery;
    }

    // A collection that becomes a scan base gets pinned.
    void setScanBase(boolean isScanBase) {
        if (mIsScanBase != isScanBase) {
            mIsScanBase = isScanBase;
            if (mIsScanBase) {
                setPinned(true);
            }
        }
    }

    void setRowFilter(RowFilter rowFilter, int numUserParams) {
        // A forward-only collection wraps the filter's where-clause values in a
        // RowFilterKeyForwardOnly; a negative user-parameter count keeps the current count.
        if (isForwardOnly()) {
            rowFilter = new RowFilterKeyForwardOnly(mVO,rowFilter.getWhereClauseParams());
        }
        mRowFilter = rowFilter;
        if (numUserParams >= 0) {
            mNumUserParams = numUserParams;
        }
    }

    public RowFilter getRowFilter() {
        return mRowFilter;
    }

    public int getNumUserParams() {
        return mNumUserParams;
    }

    private boolean hasNext() {        
        return mVO.hasNextForCollection(this);
    }

    void setFetchComplete( boolean val ) {
        mFetchComplete = val;
    }

    final boolean isMaxFetchSizeExceeded() {
        // Only call this method if all the rows for the max fetch size have been
        // retrieved, no check is done for that.
        return (getResultSet() != null) ? false : mMaxRowExceeded;
    }

    boolean hasNextInResultSet() {
        // Advances the cursor. At the end it marks fetching complete, sets mMaxRowExceeded when
        // the max fetch size was reached, closes the result set and frees the statement. With
        // fetch-ahead the cursor runs one row ahead, so a cap of 50 counts as reached at 49
        // fetched rows rather than 50.
        try 
        {
            if ( getResultSet() != null && mResultSet.next() ) {
                return true;
            } 
            //  No more rows to return
            mFetchComplete = true;
            if (mResultSet != null) {
                try {
                    int maxRows = mVO.getMaxFetchSize();
                    if (maxRows > 0) {
                        if (mVO.getViewDef().isFetchAhead() ) {
                            if (getFetchedRowCount() >= maxRows-1) {
                                mMaxRowExceeded = true;
                            }
                        } else if (getFetchedRowCount() >= maxRows) {
                            mMaxRowExceeded = true;
                        }
                    }
                }
                catch (Exception e) {
                }
            
                mResultSet.close();
                mResultSet = null;
            }
            if (mStatement != null) {
                mVO.freeStatement(mStatement, mBoundNullParams, false);
                mStatement = null;
            }
        }
        catch (Exception ex) {
            // Any failure closes the cursor and frees the statement, then is rethrown as
            // RowNotFoundException 25060 with the cause in its details.
            if (mResultSet != null) {
                try {
                    mResultSet.close();
                } catch (SQLException ex1) {
                }
                mResultSet = null;
            }
            if (mStatement != null) {
                mVO.freeStatement(mStatement, mBoundNullParams, /* check */true);
                mStatement = null;
                mFetchComplete = true;
            }
            RowNotFoundException rnfe =
                new RowNotFoundException(CSMessageBundle.class,
                                     "25060",
                                     new Object[] { getName() });
            rnfe.addToDetails(ex);
            if (Diagnostic.isOn())
                Diagnostic.printStackTrace(rnfe);
            throw rnfe;
        }
        return false;
    }

    String getName() {
        return mName;
    }

    public String getName(Object accessKey) {
        return getName();
    }

    void earlyRowCount(int numRows) {
        mEarlyRowCount += numRows;
    }

    void changedRowCount(int numRow, boolean setDirty) {
        // Adds to the changed-row count used by getEstimatedRowCount. With setDirty the collection
        // becomes dirty, and in range paging the page's row count is marked changed, which get
        // requires to be posted before it moves to another page.
        if (setDirty) {
            mIsDirty = true;
            if (isRangePaging()) {
                mPageRowCountDirty = true;
            }
        }
        mChangedRowCount += numRow;
    }

    void setDirty(boolean isDirty) {
        // Forward-only collections ignore this and never change their dirty flag here.
        if (!isForwardOnly()) {
            mIsDirty = isDirty;
        }
    }

    boolean isPageRowCountDirty() {
        return mPageRowCountDirty;
    }

    public Object[] getFilterParamValues(ViewRowImpl viewRow,
                                          Object[] newVals,
                                          int[] newValIndices) {
        // Builds the filter values a row would need: a copy of the collection's where-clause
        // values with each foreign-key slot replaced by the row's value, or by a matching new
        // value. newValIndices names the view attribute of each newVals entry; without it newVals
        // is indexed by attribute. With fKeyMap [-1, 4], value 0 is kept and value 1 comes from
        // attribute 4. Returns null without a foreign key map.
        int[] fKeyMap = mVO.getFKeyMap();
        if (fKeyMap == null) {
            return null;
        }
        Object[] qcFilterParamValues = mRowFilter.getWhereClauseParams();
        Object[] rowFilterParamValues = new Object[qcFilterParamValues.length];
        int bindingStyle = mVO.getBindingStyle();
    
        System.arraycopy(qcFilterParamValues,
                         0,
                         rowFilterParamValues,
                         0,
                         qcFilterParamValues.length);
        for (int i = 0; i < fKeyMap.length; i++) {
            int fKeyInd= fKeyMap[i];
            if (fKeyInd != -1) {
                if (newVals != null) {
                    ViewAttributeDefImpl[] attrRefs = mVO.getViewAttributeDefImpls();
                    if (newValIndices != null) {
                        int j;
                        for (j = 0; j< newValIndices.length; j++) {
                            if (newValIndices[j] == fKeyInd) {
                                newVals[j] = attrRefs[fKeyInd].convertToJava(newVals[j]);
                                // With binding style 2 each filter value is a {name, value} pair;
                                // a new pair is built so the name is kept and the copied original
                                // is not altered.
                                if (bindingStyle == 2) {
                                    // the param is a {name, value} pair: keep the name
                                    rowFilterParamValues[i] = new Object[] {((Object[])rowFilterParamValues[i])[0], 
                                                                            newVals[j]};
                                } else {
                                    rowFilterParamValues[i] = newVals[j];
                                }

                                break;
                            }
                        }
                        if (j >= newValIndices.length) {
                            // we didn't find it:
                            if (bindingStyle == 2) {
                                // the param is a {name, value} pair: keep the name
                                rowFilterParamValues[i] = new Object[] {((Object[])rowFilterParamValues[i])[0], 
                                                                        viewRow.getAttributeInternal(fKeyInd)};
                            } else {
                                rowFilterParamValues[i] = viewRow.getAttributeInternal(fKeyInd);
                            }

                        }
                    }
                    else {
                        newVals[fKeyInd] = attrRefs[fKeyInd].convertToJava(newVals[fKeyInd]);
                        if (bindingStyle == 2) {
                            // the param is a {name, value} pair: keep the name
                            rowFilterParamValues[i] = new Object[] {((Object[])rowFilterParamValues[i])[0], 
                                                                    newVals[fKeyInd]};
                        } else {
                            rowFilterParamValues[i] = newVals[fKeyInd];
                        }
                    }
                }
                else {
                    if (bindingStyle == 2) {
                        // the param is a {name, value} pair: keep the name
                        rowFilterParamValues[i] = new Object[] {((Object[])rowFilterParamValues[i])[0], 
                                                                viewRow.getAttributeInternal(fKeyInd)};
                    } else {
                        rowFilterParamValues[i] = viewRow.getAttributeInternal(fKeyInd);
                    }

                }
            }
        }
        return rowFilterParamValues;
    }

    boolean isForeignKeyChanged(ViewRowImpl viewRow) {
        // True when any foreign-key attribute backed by an entity has been changed in that entity;
        // attributes without an entity reference or entity are skipped.
        ViewAttributeDefImpl[] attrRefs = mVO.getViewAttributeDefImpls();
        int[] fKeyMap = mVO.getFKeyMap();
        
        for (int i = 0; i < fKeyMap.length; i++) {
            if (fKeyMap[i] != -1) {
                ViewAttributeDefImpl viewAttr = attrRefs[fKeyMap[i]];
                EntityReference eRef = viewAttr.getEntityReference();
                if (eRef == null) {
                    continue;
                }
                EntityImpl entity = (EntityImpl)viewRow.getEntity(eRef);
    
                if (entity != null &&
                    entity.isAttributeChanged(viewAttr.getAttributeDefImpl().getIndex())) {
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    ArrayList findByKey(String keyName, Key key, int maxNumOfRows) {
        // Assume 2 hits and grow if needed.
        ArrayList found = new ArrayList((maxNumOfRows > -1) ? maxNumOfRows : 2);
    
        if (maxNumOfRows == 0 || !mVO.isManageRowsByKey()) {
            return found;
        }

        if (isForwardOnly()) {
            if (maxNumOfRows == 1) {
                Row row = (Row)get(0);
                if (row != null && row.getKey().equals(key)) {
                    found.add(row);
                }
            }
            return found;
        }

        // The first entity reference whose key part finds a cached entity decides the result. Rows
        // built on that entity match when every later reference's key part equals that entity's
        // key; a missing entity matches only when every key part is a NullValue.
        EntityReference[] eRefs = mVO.getViewDef().getEntityReferences();
        if (eRefs != null && eRefs.length > 0) {

            // There are entity reference(s) in this view object, so look for
            // the row through those entities. First find the entity:

            for (int j = 0; j < eRefs.length; j++) {
                {
                Key keyPartForEntity =
                    ViewRowImpl.getEntityKeyFromViewRowKey(keyName, key, j, mVO);
    
                EntityImpl entity = null;
                String eoKeyName = null;
                KeyDef eoKeyDef = null;
                int eoKeyIndex = 0;
                if (keyName != null) {
                    ViewKeyDef vkDef = (ViewKeyDef)mVO.findAltKeyDef(keyName);
                    eoKeyDef = vkDef.getEntityKeyDefs()[j];
                    if (eoKeyDef == null) {
                        continue;
                    }
                    eoKeyName = eoKeyDef.getName();
                    eoKeyIndex = eoKeyDef.getKeyIndex();
                }
                
                try {
                    entity =
                            (keyPartForEntity == null ? null : eRefs[j].getEntityDef().findInCacheByAltKeyExtended(mVO.getDBTransactionImpl(),
                                                                                          eoKeyName,
                                                                                          keyPartForEntity,
                                                                                          true));
                }
                catch (DeadEntityAccessException deae) {
                    // Ignore, we are most likely dealing with PK modified child row that
                    // have been removed. We don't care about these rows here.
                    if (Diagnostic.isOn()) {
                        Diagnostic.println("findByKey: WARNING - ignoring PK-modified and removed row.");
                    }
                    entity = null;
                }
    
                // No entity with the key found
                if (entity == null) {
                    continue;
                }

                if (entity != null &&
                    (entity.isAltKeyChanged(eoKeyIndex) && 
                    !keyPartForEntity.equals(entity.getAltKey(eoKeyIndex))) ) {
                    // the entity's key was changed away from the key searched for
                    continue;
                }
    

                Row[] rows = getRows(entity);
                if (rows != null && rows.length > 0) {
                    for(int i=0; i < rows.length; i++) {
                        boolean match = true;

                        ViewRowImpl viewRow = (ViewRowImpl)rows[i];

                        if (viewRow.getEntity(j) == entity) {
                
                            int jERef = j+1;
                            while (jERef < eRefs.length) { // Attr match
                                keyPartForEntity =
                                        ViewRowImpl.getEntityKeyFromViewRowKey(keyName, key, jERef, mVO);
                                EntityImpl eRow = viewRow.getEntity(jERef);
                                Key keyFromRow = (eRow != null) ? eRow.getAltKey(eoKeyIndex) : null;
                                // make sure their keys align:
                                if (keyPartForEntity != null) {
                                    if (keyFromRow == null) {
                                        // The key being looked for is null unless it is a "NULL" value
                                        // wrapper.
                                        Object[] keyPartValues = keyPartForEntity.getKeyValues();
                                        int j2;
                                        for (j2 = 0; j2 < keyPartValues.length; j2++) {
                                            if (!(keyPartValues[j2] instanceof NullValue)) {
                                                break;
                                            }
                                        }
                                        if (j2 < keyPartValues.length) {
                                            match = false;
                                            break;
                                        }
                                    }
                                    else if (!keyPartForEntity.equals(keyFromRow)) {
                                        match = false;
                                        break;
                                    }
                                }
                                jERef++;
                            }
                            if (match) {
                                found.add(viewRow);
                            }
                            if (maxNumOfRows != -1 && found.size() == maxNumOfRows) {
                                return found;
                            }
                        }
                    }
                }
                return found;
            }
            }
            return found;
        }
        else {
            Row[] rows = getRows(key);
            if (rows != null) {
                for(int j=0; j < rows.length; j++) {
                    found.add(rows[j]);
                }
            }
            return found;
        }

    }

    /**
     * For Debugging
     */
    public void printActiveObjsTab(PrintWriter pw) {
        mPCollRows.printActiveObjsTab(pw);
    }

    /**
     * For Debugging
     */
    public void printRUChain(PrintWriter pw) {
        mPCollRows.printRUChain(pw);
    }

    /**
     * For Debugging
     */
    public void printColl(PrintWriter pw, int printFlag) {
        mPCollRows.printColl(pw, printFlag);
    }

    protected void finalize() {
        // Garbage collection closes the collection as a last step, releasing its statement, result
        // set and stores.
        if (Diagnostic.isOn()) {
            Diagnostic.println("##### QueryCollection.finl " +
                               (getRowFilter() == null ? "no RowFilter" :
                                getRowFilter().toString()));
        }
        closeCollection();
    }

    public int hashCode() {
        // Hashes by name while equals compares identity, which stays consistent because equal
        // objects are the same instance.
        return mName.hashCode();
    }

    void viewRowPassivated(ViewRowStorage vrStorage, EntityImpl eRow, Key eRowKey) {
        mViewRowCache.viewRowPassivated(vrStorage, eRow, eRowKey);
    }

    void viewRowActivated(ViewRowStorage vrStorage, PCollection pcoll, EntityImpl eRow, Key eRowKey) {
        // Only rows activated in the fetched-row store are re-indexed in the view row cache.
        if (pcoll == mPCollRows) {
            mViewRowCache.viewRowActivated(vrStorage, eRow, eRowKey); 
        }
    }

    public boolean equals(Object qc) {
        return (qc == this);
    }
    
    int getRangePagingStartIndex() 
    {
        return mPageStart;
    }

    /**
     * With range paging, adjusts the page start and fetches the
     * page of rows beginning at the given index.
     */
    void fetchRangeAt( int start ) 
    {
        // Only range paging moves the page start here.
        if ( !isRangePaging() ) 
        {
            return;
        }
        
        boolean fetchRange = false;
        int curHigh = mPageStart + mPageSize;
        if  (mPageStart < start && curHigh >= start ) 
        {
            mPageStart = start + mPageSize;
        }       
      
        // Each index of the page is read through get, which re-runs the query when the index falls
        // outside the current page.
        for (int i = 0; i < mPageSize; i++) 
        {
            get( start + i );
        }
    }
    
    /**
     * Holds the row number of the cursor saved by disconnect; restoreResultSetState uses it to
     * reposition the re-run cursor.
     */
    class ResultSetStateHolder {
        final int mRow;
        
        ResultSetStateHolder( int row ) {
            mRow = row;
        }
    }    

    void disconnect() {
        // Releases the cursor and statement while keeping the fetched rows. The current row number
        // is saved so getResultSet can re-run the query and resume. A failure to read it throws
        // JboException before anything is closed.
        if (mResultSet != null) 
        {
            try 
            {
                mResultSetStateHolder = new ResultSetStateHolder(mResultSet.getRow());
            } catch (SQLException e) {
                throw new JboException(e);
            }
            try 
            {
                mResultSet.close();
            } catch (SQLException ex) {
            }
            mResultSet = null;
        }
        if (mStatement != null) {
            if (mVO != null) {
                mVO.freeStatement(mStatement, mBoundNullParams, false);
            }
            
            mStatement = null;
        }
    }
    
    void addAccessorRows(AssociationDefImpl assocDef, EntityImpl entity) {
        // Acts when isAssocAttrNull is true for the entity. For a row-set accessor result, each
        // new or initialized entity not yet shown here gets a view row appended, and the iterator
        // is always closed. For a single-entity result, a new or initialized entity is appended
        // without the cache check.
        ViewRowSetImpl vrs =  getRowSetImpl();
        if (assocDef != null && entity != null &&
            assocDef.isAssocAttrNull(entity)) {
            Object accessorResult = entity.getAttribute(assocDef.getIndex());
            if (accessorResult != null) {
              if( accessorResult instanceof RowSetImpl) {
                RowSetImpl accessorRS = (RowSetImpl)accessorResult;    
                RowSetIterator accessorRSI = 
                    accessorRS.createRowSetIterator(null);
                try {
                    while (accessorRSI.hasNext()) {
                        EntityImpl assocEntity = (EntityImpl)accessorRSI.next();
                        if ((assocEntity.getEntityState() == Row.STATUS_NEW ||
                             assocEntity.getEntityState() == Row.STATUS_INITIALIZED) && 
                                (mViewRowCache == null || mViewRowCache.getRows(assocEntity) == null)) {
                            Row newRow =
                                vrs.createRowWithEntities((int[])null,
                                                           new EntityImpl[] { 
                                                            assocEntity },
                                                            getRowInitValues());
                        add(-1, newRow);
                        }
                    }
                } finally {
                        if (accessorRSI != null) {
                            accessorRSI.closeRowSetIterator();
                        }
                }
              } else if(accessorResult instanceof EntityImpl) {
                EntityImpl assocEntity = (EntityImpl)accessorResult;
                if ( ( assocEntity.getEntityState() == Row.STATUS_NEW ) || 
                   ( assocEntity.getEntityState() == Row.STATUS_INITIALIZED) ) {
                        Row newRow =
                        vrs.createRowWithEntities((int[])null,
                                                   new EntityImpl[] { assocEntity },
                                                    getRowInitValues());
                    add(-1, newRow);
                }
              }
            }    
        }   
    }    
    
    //  These define the QC access mode
    private static final byte _DEFAULT =
        (byte)0;
    
    /**
     * Access modes: 1 stores one row at a time, while 2 and 3 are the two range paging modes; the
     * page-count check in get accepts only 3.
     */
    private static final byte _FORWARD_ONLY =
        (byte)1;
    private static final byte _RANGE_PAGING_WITH_REF =
        (byte)2;
    private static final byte _RANGE_PAGING_WITHOUT_REF =
        (byte)3;

    //  These define the removeOper values of doRemove and removeRow
    private static final byte _NO_DELETE =
        (byte)0;    
    
    /**
     * removeOper values select how doRemove and removeRow treat the row; 3 removes silently
     * without counting or notifying.
     */
    private static final byte _DELETE_FROM_COLLECTION =
        (byte)1;
    private static final byte _RETAIN_IN_COLLECTION =
        (byte)2;    
    private static final byte _REMOVE_WITHOUT_NOTIFY =
        (byte)3;

    /**
     * Stays unknown until initQC derives master available or not available from the row set.
     */
    final private static byte _VIEW_LINK_MODE_UNKNOWN = -1;
    final private static byte _VIEW_LINK_MODE_MASTER_AVAIL = 1;
    final private static byte _VIEW_LINK_MODE_MASTER_NOT_AVAIL = 0; 
    
    /**
     * Queue of rows for unposted entities; null until findUnpostedRows runs, then consumed from
     * the front by populateRow.
     */
    private ArrayList mUnpostedRows;
    /**
     * Fetched rows: all of them, the current page in range paging, or a single row in forward-only
     * mode.
     */
    private PCollection mPCollRows;
    /**
     * Rows created in or moved to this collection as new rows, kept apart from fetched rows and
     * created on first use.
     */
    private PCollection mPCollNewRows;
    /**
     * Iterator over the first entity's cache, kept between calls so entity-cache reads resume
     * where they stopped.
     */
    private java.util.Iterator mEntityCacheRows;
    private boolean mFetchComplete;
    /**
     * Kept open between fetches; released when the cursor ends, on failure, on disconnect or on
     * close.
     */
    PreparedStatement mStatement;
    /**
     * Passed to freeStatement and, on reuse, decides whether output defines must be redone.
     */
    boolean mBoundNullParams;
    private java.sql.ResultSet mResultSet;
    private String[][] mStaticList;
    private boolean mExecuted;
    
    private MapInfo[] mMap;
    /**
     * -1 until createColumnList has run.
     */
    private int mColumnCount;
    
    /**
     * Cached hit count; -1 until computed and again after markForReset.
     */
    private long mEstimatedRowCount;
    /**
     * Rows that arrived before the cursor, still awaiting a duplicate check against cursor rows.
     */
    private long mEarlyRowCount;
    /**
     * Net rows added or removed locally since the estimate, added to it.
     */
    private long mChangedRowCount;
    
    private ViewRowCache mViewRowCache;

    private ViewObjectImpl mVO;
    private RowFilter mRowFilter;
    private int mNumUserParams;
    /**
     * Rows read in forward-only mode, where the store holds only the last one.
     */
    private int mRowsFetched;
    private byte mAccessMode;
    private String mName;

    private boolean mIsDirty;

    /**
     * Nesting count of pins; the view object is told only on the transitions to and from 0.
     */
    private int mPinned;
    private boolean mIsPinnedTemporarily;
    private boolean mIsSkipQuery;
    private boolean mIsScanBase;

    private byte mViewLinkMode;

    /**
     * Timestamp of the last normal execution; -1 before any.
     */
    private int mQueryTS;
    private static int mQueryTSCounter = 0;

    private Object mUserData;
    ArrayList mNewRowTracker;

    private boolean mMaxRowExceeded;
    private boolean mResetCollection;

    private EntityImpl mEntityCacheAdd;
    /**
     * Logical index of the first stored row in range paging; 0 otherwise.
     */
    int mPageStart;
    int mPageSize;
    boolean mPageRowCountDirty;

    /**
     * Non-null only between disconnect and the re-run in getResultSet.
     */
    private ResultSetStateHolder mResultSetStateHolder;
    /**
     * Set during a restore so that rows already stored are not added a second time.
     */
    private boolean mSkipDuplicateRows;
    /**
     * Parameters of the last execution, reused for binding and for matching static rows.
     */
    private Object[] mParams;
    private int mNoUserParams;
    
    /**
     * Exists only while a statement executes, so cancelQuery can reach it.
     */
    private LongRunningStatementHandle mLongRunningStatementHandle;


}

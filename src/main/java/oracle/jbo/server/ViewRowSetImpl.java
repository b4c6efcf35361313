package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboEvent;
import oracle.jbo.Key;
import oracle.jbo.NameClashException;
import oracle.jbo.NavigationEvent;
import oracle.jbo.NoDefException;
import oracle.jbo.NoObjException;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.ReadOnlyViewObjectException;
import oracle.jbo.Row;
import oracle.jbo.RowEvent;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.SQLStmtException;
import oracle.jbo.UpdateEvent;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableManagerOwnerBase;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.common.VariableValueManagerImpl;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.jbo.domain.NullValue;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.domain.WhereClauseParamNoValue;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewRowSetImpl extends RowSetImpl
    implements WSRowSetIteratorMarshaller, WSRowSetMarshaller, RowSet {
    protected ViewObjectImpl mQRef;
    protected ArrayList    mViews;
    protected HashMap      mViewMap;
    private int            mRowSetIteratorId = 0;
    protected ViewRowSetIteratorImpl mDefaultView;
    protected HashMap mDefaultViewMap;
    protected ArrayList    mMasterViews;
    protected ArrayList    mUserParams = new ArrayList(2);
    protected Object[]     mParamValues;   // singular parameters of the query collection
    /**
     * mWhereParams consists of user "where" clause params. These are params that are not
     * associated with View Link. Note that the size of this array could be less than number
     * of where token's in where clause.
     */
    protected ArrayList    mWhereParams = new ArrayList(2);
    ArrayList              mExecuteUserParams; // executed where clause parameters
    Object[]               mExecuteParamValues;
    boolean                mPassivate = false;
    QueryCollection        mQC = null;
    private boolean        mExecuted = false;
    private boolean        mNotifiedRefresh = false;
    private boolean        mIsDefaultRS = false;
    private boolean        mIsNameGenerated = false;
    private byte           mAccessMode = 0; // Default is scrollable
    private boolean        mExecuteMaster = false;
    private boolean        mIsOwnedByQC = false;  // was this Collection created because Query Collection needed temp store space
    private byte           mViewLinkMode;
    private boolean        mReceiveAllInsertEvents = false; // Re-execute on insert of parent
    private boolean        mHasStateToPassivate = false;
    boolean                mParamsChanged = false;
    private RowSetStateHolder mRowSetState = null;
    private VariableValueManager mVariableManager = null;
    private AssociationDefImpl    mAssocDef;
    private EntityImpl            mAssocOwnerEntity;

    private static String EFFECTIVE_DATE_VALUE_VARIABLE_NAME = "EFFECTIVE_DATE";

    /**
     * Get the synchronization lock for this object from the ApplicationModuleImpl.
     * @return the object to access to when we are ready to synchronize access.
     */
    public final Object getSyncLock() {
        return ((ApplicationModuleImpl)getApplicationModule()).getSyncLock();
    }

    /**
     * Determines if this rowset is using implicit generated name or not
     * @return true if the rowset name was generated
     */
    public final boolean isNameGenerated() {
        return mIsNameGenerated;
    }

    /**
     * Sets the flag that indicates the rowset name was automatically generated
     * @param b
     */
    final void setNameGenerated(boolean b) {
        mIsNameGenerated = b;
    }

    /**
     * View Link consistent values.
     */
    public static final byte VIEWLINK_MODE_UNINITIALIZED = -1;
    public static final byte VIEWLINK_MODE_INCONSISTENT = 0;
    public static final byte VIEWLINK_MODE_CONSISTENT = 1;
    public static final byte VIEWLINK_MODE_DEFAULT = 2;
    public static byte mDefaultViewLinkMode = VIEWLINK_MODE_UNINITIALIZED;

    static byte getDefaultViewLinkMode() {
        // The environment setting is read only once. A missing value or an unknown value falls
        // back to DEFAULT.
        if (mDefaultViewLinkMode == VIEWLINK_MODE_UNINITIALIZED) {
            String sMode = PropertyMetadata.ENV_VIEWLINK_MODE.getProperty();
            String outMode = "???";
            if (sMode == null) {
                mDefaultViewLinkMode = VIEWLINK_MODE_DEFAULT;
                outMode = "default";
            }
            else if (sMode.equals("DEFAULT")) {
                mDefaultViewLinkMode = VIEWLINK_MODE_DEFAULT;
                outMode = "default";
            }
            else if (sMode.equals("false")) {
                mDefaultViewLinkMode = VIEWLINK_MODE_INCONSISTENT;
                outMode = "false";
            }
            else if (sMode.equals("true")) {
                mDefaultViewLinkMode = VIEWLINK_MODE_CONSISTENT;
                outMode = "true";
            }
            else {
                if (Diagnostic.isOn())
                    Diagnostic.println("jbo.viewlink.consistent env value ["+sMode + "] not recognized");
                mDefaultViewLinkMode = VIEWLINK_MODE_DEFAULT;
                outMode = sMode + "default";
            }
            if (Diagnostic.isOn())
                Diagnostic.println("ViewRowSetImpl's jbo.viewlink.consistent = "+outMode +
                                   " (" + mDefaultViewLinkMode + ")");
        }
        return mDefaultViewLinkMode;
    }

    public boolean isDefaultRS() {
        return mIsDefaultRS;
    }

    void setDefaultRS(boolean b) {
        mIsDefaultRS = b;
    }

    public ViewRowSetImpl(ViewObjectImpl vo, String name, ViewRowSetIteratorImpl masterRS) {
        this(vo, name, masterRS, false);
    }


    ViewRowSetImpl(ViewObjectImpl vo, String name, ViewRowSetIteratorImpl masterRS,
                   boolean isDefaultRS) {
        this(vo, name, masterRS, isDefaultRS, false);
    }


    ViewRowSetImpl(ViewObjectImpl vo, String name, ViewRowSetIteratorImpl masterRS,
                   boolean isDefaultRS, boolean isAccessorRS) {
        setDefaultRS(isDefaultRS);
        // View link modes other than inconsistent need entity definitions. A view object without
        // entities always starts inconsistent.
        mViewLinkMode = vo.getEntityDefCount() != 0 ? getDefaultViewLinkMode() :
                        VIEWLINK_MODE_INCONSISTENT;

        mQRef = vo;
        mViews = new ArrayList(4);
        mViewMap = new HashMap(4);
        mMasterViews = new ArrayList(2);
        mDefaultView = null;
        mDefaultViewMap = null;

        if (name == null) {
            boolean[] isRSNameGenerated = new boolean[1];
            // When no name is given, the view object generates one and reports through the array
            // whether it did so.
            name = mQRef.getRowSetName(null, isDefaultRS, isRSNameGenerated);
            setNameGenerated(isRSNameGenerated[0]);
        }
        setName(name);

        // An accessor rowset does not attach to master iterators.
        if (!isAccessorRS) {
            initMasterViews(masterRS);
        }

        vo.addRowSet(this);
    }

    void setParamValues(Object[] paramValues) {
        if (Diagnostic.isOn())
            Diagnostic.println(getName()+" ViewRowSetImpl.setParamValues params changed");
        mParamsChanged = true;
        mParamValues = paramValues;
    }

    /**
     * Build the row filter for the given master rows.
     * @param masterRows the master Row's
     */
    RowFilter getRowFilter(Row[] masterRows) {
        return getRowFilter(true, masterRows, false, false);
    }

    /**
     * Get rowset parameters if any.
     * @param nullValueFlag if FALSE, return NULL objects in place of NULL values
     *                                substitute the wild card for String keys
     * @param masterRows the master Row's
     * @param executedParameters use the parameter values from executing the query
     *                           rather than the currently set parameters
     * @param isEmptyDetail is the detail empty
     */
    private RowFilter getRowFilter(boolean nullValueFlag, Row[] masterRows,
                                   boolean executedParameters, boolean isEmptyDetail) {

        Object[] paramValues =
            getParameters(nullValueFlag, masterRows, executedParameters, isEmptyDetail);

        // A scan view object puts the rowset's own parameter values after the regular parameters.
        // For example, parameters [p0, p1] and rowset values [r0] give the filter [p0, p1, r0]. If
        // the rowset values are null, the array is left unchanged.
        if (getViewObjectImpl().isForScan()) {
            Object[] rsParamValues =
                   executedParameters ? mExecuteParamValues : mParamValues;
            if (rsParamValues != null) {
                int paramArrSize = paramValues != null ? paramValues.length : 0;
                Object[] mergedParams =
                    new Object[paramArrSize + rsParamValues.length];
                if (paramArrSize > 0)
                    System.arraycopy(paramValues, 0, mergedParams, 0,
                                     paramArrSize);
                System.arraycopy(rsParamValues, 0, mergedParams, paramArrSize,
                                 rsParamValues.length);
                paramValues = mergedParams;
            }
        }

        return getViewObjectImpl().buildRowFilter(paramValues);
    }

    /**
     * Cleanup and prepare QueryCollection for this RowSet based on rowFilter.
     * @return true if a new collection is created, false if an existing one is reused.
     */
    boolean initAndRegisterQC(boolean forceFlag, boolean notify,
                              RowFilter rowFilter) {
        boolean newQC = initQueryCollection(forceFlag, rowFilter);
        if (newQC)
            mQRef.updateQueryCollectionCache(mQC, rowFilter, notify);
        return newQC;
    }

    protected boolean initQueryCollection(boolean forceFlag,
                                          RowFilter rowFilter) {
        synchronized (getSyncLock()) {
            boolean newQC = false;
            boolean dbQuery = true;
            boolean isDetail = mMasterViews != null && mMasterViews.size() > 0;
            boolean scanViewRows = false;
            boolean orgForceFlag = forceFlag;

            // A max fetch size of zero means rows never come from the database. Forcing is turned
            // off here so that rows already inserted stay visible.
            if (getViewObjectImpl().getMaxFetchSize() == 0) {
                forceFlag = false;   // We should retrieve newly inserted rows
                dbQuery = false;   // NO DATABASE ACCESS
            }

            if ((getViewObjectImpl().getQueryMode() & 1) != 0)
                scanViewRows = true;

            // Preserve the data if one of the rows in the existing QC
            // is dirty and the VO definition allows auto post changes.
            if (dbQuery && mQC != null && isDirty() &&
                 mQRef.isAutoPostChanges()) {
                ((ApplicationModuleImpl)mQRef.getApplicationModule()).getDBTransaction().postChanges();
            }

            if (!scanViewRows && (dbQuery || isDetail)) {
                QueryCollection oldQC = mQC;
                mQC = null;
                // The following condition should specifically return a NULL mQC without any reuse check
                // for non-detail rowset models (isDetail is FALSE) when hasChanged is set
                if (!forceFlag && !isForwardOnly() && ((!dbQuery && isDetail) || !mQRef.isQueryChanged())) {
                    mQC = mQRef.getCachedQueryCollection(rowFilter);
                    // A cached collection built with a different view link consistency cannot be
                    // shared, so it is discarded and a new one is built below.
                    if (mQC != null &&
                        mQC.isAssociationConsistent() != isAssociationConsistent()) {
                        mQC = null;
                    }
                }

                if (oldQC != null && oldQC != mQC) {
                    //if none of the above apply for reuse
                    //This is a new query. We should clear the old RS
                    //for non-DB enabled VOs we should not remove them.
                    if (!forceFlag && mQC == null &&
                        !oldQC.isExecuted()&& rowFilter.equals(oldQC.getRowFilter())) {
                        mQC = oldQC;
                    }
                    //The following condition for (!dbQuery && isDetail) should
                    //specifically bypass clearing the querycollection
                    //based on an unchanged query when this rowset is dependent on
                    //the master for retrieval of rows.
                    else if (!dbQuery && isDetail) {
                        //don't clear the old QC...reuse it
                    } else {
                        mQRef.clearQueryCollectionCache(oldQC, forceFlag);
                    }
                }
            }

            if (mQC == null) {
                mQC = new QueryCollection(this);
                mQC.setAssociationConsistent(isAssociationConsistent());
                mQC.setRowFilter(rowFilter, getWhereClauseParamArray().size());
                // For a scan view object, only the default rowset's collection acts as the scan
                // base. Every other collection is marked as executed and prepared at once, without
                // running a query.
                if (getViewObjectImpl().isForScan()) {
                    if (mIsDefaultRS)
                        mQC.setScanBase(true);
                    else {
                        mQC.setExecuted(true);
                        mQC.prepForQuery(false);
                    }
                }
                newQC = true;
            } else if (scanViewRows && orgForceFlag) {
                mQC.setExecuted(false); // Needs to be fetched again (by us)
            }

            // A detail with no database access has only the rows added through its master, so its
            // collection is pinned to keep those rows.
            if (!dbQuery && isDetail && mQC != null)
                mQC.setPinned(true);

            return newQC;
        }
    }

    /**
     * Close RowSet and all associated iterators.
     */
    protected void close() {
        // A rowset that is already closed has a null view object reference, so closing it again
        // does nothing.
        if (mQRef != null) {
            synchronized (getSyncLock()) {
                mAccessMode = 0;
                if (mViews != null) {
                    for (int i = 0; i < mViews.size(); i++) {
                        removeListener(mViews.get(i));
                        ((ViewRowSetIteratorImpl)mViews.get(i)).close();
                    }
                    mViews.clear();
                    mViewMap.clear();
                }
                mDefaultView = null;
                if (mDefaultViewMap != null)
                    mDefaultViewMap.clear();
                mDefaultViewMap =  null;
                if (mMasterViews != null) {
                    // The rowset is detached from each master, so that masters stop sending it
                    // events.
                    for (int i = 0; i < mMasterViews.size(); i++)
                        ((ViewRowSetIteratorImpl)mMasterViews.get(i)).removeDetailViewRowSet(getRowSet());
                    mMasterViews.clear();
                }
                // The reference is cleared before the cache drops the collection.
                if (mQC != null) {
                    QueryCollection oldQC = mQC;
                    mQC = null;
                    mQRef.clearQueryCollectionCache(oldQC, false);
                }

                if (hasManagementListeners()) {
                    fireMgmtIteratorClosed(new RowSetManagementEvent(this, 1));
                }

                mQRef.removeRowSet(this);
                mQRef = null;
            }
        }
    }

    /**
     * Close a RowSet and the database cursor associated with it.
     * All private iterators associated with this RowSet are closed too.
     */
    public void closeRowSet() {
        close();
    }

    /**
     * Close the default RowSetIterator of this rowset.
     */
    public void closeRowSetIterator() {
        if (isShared()) {
            ViewRowSetIteratorImpl rsi = null;
            synchronized (getSyncLock()) {
                if (mDefaultViewMap != null)
                    rsi = (ViewRowSetIteratorImpl)mDefaultViewMap.remove(generateSharedRSIName(getName()));
            }
            if (rsi != null)
                rsi.closeRowSetIterator();
        } else {
            if (mDefaultView != null)
                mDefaultView.closeRowSetIterator();
        }
    }

    /**
     * Sets whether master rowsets are executed when master rows are looked up.
     * @param v
     */
    void setExecuteMaster(boolean v) {
        mExecuteMaster = v;
    }


    /**
     * Get the TS of the collection at the time when it was set to EXECUTED.
     */
    int getQueryTS() {
        if( getQueryCollection() == null )
            return -1;
        return getQueryCollection().getQueryTS();
    }


   /**
    * Execute rowset and retrieve rows.
    * @param forceFlag
    * @param notifyFlag
    */
   public void execute(boolean forceFlag,
                       boolean notifyFlag) {
      execute(forceFlag, forceFlag, notifyFlag, true, false, null);
   }


   /**
     * Execute RowSet and retrieve rows for the given master rows.
     * @param forceFlag
     * @param notifyFlag
     */
    public void execute(boolean forceFlag, boolean notifyFlag, Row[] masterRows) {
        execute(forceFlag, forceFlag, notifyFlag, true, false, masterRows);
    }

    /**
     * Execute RowSet and retrieve rows.
     * @param forceFlag
     * @param resetIter
     * @param notifyFlag
     * @param useNewParams if uses newly selected parameters else uses previously executed
     * @param isEmptyDetail if the detail is empty
     * @param masterRows master rows
     */
    void execute(boolean forceFlag, boolean resetIter, boolean notifyFlag,
                        boolean useNewParams, boolean isEmptyDetail, Row[] masterRows) {

        synchronized (getSyncLock()) {
            mExecuteMaster = true;

           // An empty master row array with one slot per master iterator is created here.
           // getMasterKeyValues fills each slot with the master row it actually used.
           if (masterRows == null && mMasterViews.size() > 0)
              masterRows = new Row[mMasterViews.size()];

            RowFilter rowFilter;
            if (useNewParams) {
                rowFilter =
                        getRowFilter(true, masterRows, false, isEmptyDetail);
                // The parameters in use at execute time are saved as a snapshot, so that a later
                // execution with useNewParams set to false reruns with exactly these values even
                // if the parameters change in between.
                mExecuteParamValues = mParamValues;
                mExecuteUserParams = (ArrayList)getWhereClauseParamArray().clone();
                mParamsChanged = false;
                if (Diagnostic.isOn())
                    Diagnostic.println(getName()+" ViewRowSetImpl.execute caused params to be \"un\"changed");
            } else {
                rowFilter = getRowFilter(true, null, true, isEmptyDetail);
            }

            ViewObjectImpl vo = getViewObjectImpl();
            vo.recalcDefaultAssocConsistent();
            boolean newQC = initQueryCollection(forceFlag, rowFilter);
            // An empty detail keeps its collection but never runs a query.
            if (isEmptyDetail)
               mQC.setSkipQuery(true);

            ensureStorage();
            setExecuted();
            try {
                vo.executeQueryForCollection(mQC,
                    getParametersAsStorageTypes(masterRows, !useNewParams, isEmptyDetail),
                    mExecuteUserParams.size());
                mQC.sortRows();
            } catch (SQLStmtException e) {
                mQC = null;
                resetIterators();
                throw e;
            }

            // Clearing mNotifiedRefresh lets the notifyRefresh call below go through. Without it,
            // the iterators would not see the new rows.
            if (notifyFlag || mQRef.isQueryChanged()) {
                mNotifiedRefresh = false;
                mQRef.setQueryChanged(false);
            }

            // The collection is registered in the cache only after the query has succeeded.
            if (newQC) {
                // If the VO def forces VL consistent retention, then
                // make sure the QCs do not throw out the rows ever!
                if (getViewObjectImpl().isViewLinkAccessorRetained())
                    mQC.setPinned(true);
               mQRef.updateQueryCollectionCache(mQC, rowFilter, true);
            }

            mQC.addAccessorRows(mAssocDef, mAssocOwnerEntity);

            notifyRefresh(newQC, resetIter, true, true, true, masterRows);

            // this flag is used to indicate that this iterator has some pending state to be passivated
            mHasStateToPassivate = true;

        }
    }

    /**
     * Put the QC in Execute mode. Refresh the rowset with new results.
     * @param queryMode
     */
    public void refreshCache(int queryMode) {

        // Bit 1 is forced on so that rows are taken from the cache.
        queryMode |= 1;

        // Rows are only scanned from the cache, not queried from the database.
        queryMode &= ~4;

        executeQueryForMode(queryMode);
    }

    /**
     * Execute RowSet with userParams.
     */
    public void executeQuery() {

        // Propagate the query-changed flag cached in the view object.
        getViewObjectImpl().setQueryAsChanged(getViewObjectImpl().getQueryChanged());

        executeQueryForMode(0);
    }

    /**
     *
     * @param queryMode query mode flags to apply while executing
     */
    void executeQueryForMode(int queryMode) {
        executeQueryForMasters(queryMode, null);
    }

    /**
     * Execute detail query for the master rows passed in. This is in a sense
     * same as calling getRows() in the case of a master-detail query, but you
     * avoid getting all the master rows into another iterator.
     */
    public Object[] executeDetailQuery(Row[] masterRows){
        executeQueryForMasters(0, masterRows);
        getQueryCollection().setPinned(true);
        // retrieve execute filter params because there's nothing to set here
        RowFilter rowFilter = getQueryCollection().getRowFilter();
        return rowFilter == null ? null : rowFilter.getWhereClauseParams();
    }

    public boolean doesRowFilterMatch(Row[] masterRows, Object[] rowFilterValues) {
        RowFilter rowFilterFromRows = getRowFilter(masterRows);
        RowFilter rowFilterFromValues = getViewObjectImpl().buildRowFilter(rowFilterValues);
        return rowFilterFromRows .equals( rowFilterFromValues);
    }

    public Object[] refreshCollection(Row[] masterRows, boolean resetIter, boolean fillUpRange){
        RowFilter rowFilter = getRowFilter(masterRows);
        QueryCollection qc = mQRef.getCachedQueryCollection(rowFilter);
        if( qc != null )
            mExecuted = qc.isExecuted();
        else
            mExecuted = false;
        if (!mExecuted) {
           execute(false, true, true, true, false, masterRows);
        }
        else {
            // newQC is computed before mQC is reassigned. It tells the iterators whether they now
            // point at a different collection.
            boolean newQC =  mQC != qc;
            mQC = qc;
            mNotifiedRefresh = false;
            notifyRefresh(newQC, resetIter, fillUpRange, fillUpRange, false, masterRows);
        }
        // A collection used through refreshCollection is pinned, so that it stays in the cache for
        // later calls with the same master rows.
        mQC.setPinned(true);
        return rowFilter == null ? null : rowFilter.getWhereClauseParams();
    }


    /**
     * Executes this rowset for a given set of master rows
     * @param queryMode
     * @param masterRows
     */
    void executeQueryForMasters(int queryMode, Row[] masterRows) {

        synchronized (getSyncLock()) {
            ViewObjectImpl vo = getViewObjectImpl();
            int oldMode = vo.getQueryMode();
            // The view object's query mode is changed only while this execution runs. The finally
            // block restores the previous mode even if execution throws.
            try {
                if (queryMode != 0)
                    vo.setQueryMode(queryMode);

                execute(true, true, true, true, false, masterRows);
            } finally {
                if (queryMode != 0)
                    vo.setQueryMode(oldMode);
            }
        }
    }

    /**
     *  Create a empty rowset with no rows.
     */
    public void executeEmptyRowSet() {
        execute(true, true, true, true, true, null);
    }


    public RowSetIterator createRowSetIterator(String name) {
        return createViewRowSetIterator(name, false);
    }

    ViewRowSetIteratorImpl createNewRowSetIterator(String rsiName, boolean isDefaultRSI){
        return new ViewRowSetIteratorImpl(this, rsiName,isDefaultRSI);
    }

    /**
     * Creates a new iterator on this rowset. A name is generated when rsiName is
     * null or empty, or when the default iterator's name is already taken.
     * @param rsiName
     * @param isDefaultRSI
     */
    ViewRowSetIteratorImpl createViewRowSetIterator(String rsiName, boolean isDefaultRSI) {
        // Once an access mode other than scrollable is set, only one iterator is allowed on the
        // rowset.
        if (mAccessMode != 0 && mViews.size() > 0)
            throw new InvalidOperException(CSMessageBundle.class, "25011",
                                           new Object[]{getName()});

        boolean genRSIName = (rsiName == null || rsiName.equals(""));
        // This loop keeps generating names until it finds one that is not taken. A clash with a
        // caller-supplied name throws, except when the default iterator is being created; in that
        // case generated names are used from then on.
        while(true){
            if( genRSIName ){
               rsiName = getName() + "_Iterator" + mRowSetIteratorId++;
            }
            if( !MetaObjectManager.getSingleton().is323Compatible() && !JboNameUtil.isNameValid(rsiName))
                throw new InvalidObjNameException(113, rsiName);

            // In a shared application module, the session id is appended to every iterator name,
            // so that each session has its own iterators under the same visible name.
            if(isShared())
                rsiName = generateSharedRSIName(rsiName);

            if( findRowSetIterator(rsiName) == null ){
               ViewRowSetIteratorImpl newRSI = createNewRowSetIterator(rsiName, isDefaultRSI);
               newRSI.setNameGenerated(genRSIName);

               return newRSI;
            }

            if( !genRSIName && !isDefaultRSI)
               throw new NameClashException(113, rsiName);
            if(isDefaultRSI)
               genRSIName = true;
        }
    }

    /*
     * Creates a new Collection based on the given rowFilterValues or obtains a collection that already
     * exists. It is expected that this rowset should only have one iterator.
     */
    public void setCollectionForRowFilter(Object[] rowFilterValues,
                                          byte baseViewLinkMode) {

        byte currViewLinkMode = getViewLinkMode();
        boolean currIsViewLinkConsistent = isAssociationConsistent();

        boolean baseIsViewLinkConsistent = false;

        // if a new QC is created, then this method
        // changes the current QC to this new QC.
        QueryCollection oldQC  = null;
        QueryCollection newQC = null;

        try {

            // The base view link mode is applied for the duration of the collection setup, so that
            // the new collection records the base mode's consistency. The finally block puts the
            // rowset's own mode back.
            setViewLinkMode(baseViewLinkMode);
            baseIsViewLinkConsistent = isAssociationConsistent();

            // A valid query must be generated. if the query is empty (master is uninitialized)
            // don't call initQueryCollection
            ViewObjectImpl vo = getViewObjectImpl();
            // No collection is built unless view link destination attributes exist and filter
            // values were passed in. An empty filter here means the master is not set up yet.
            if (vo.getViewLinkDestinationAttributes() != null &&
                rowFilterValues != null && rowFilterValues.length > 0) {
                RowFilter newRowFilter = vo.buildRowFilter(rowFilterValues);

                oldQC  = getQueryCollection();
                initAndRegisterQC(false, false, newRowFilter);
                newQC = getQueryCollection();
                // The old collection gets back the consistency it had under this rowset's own
                // mode, because the temporary mode may have changed it during setup.
                if(oldQC != newQC && oldQC != null){
                    oldQC.setAssociationConsistent(currIsViewLinkConsistent);
                }
            }
        }
        finally {
            setViewLinkMode(currViewLinkMode);
            // The new collection keeps the consistency computed under the base mode. The rowset's
            // own mode has already been restored at this point.
            if(oldQC != newQC && newQC != null) {
                newQC.setAssociationConsistent(baseIsViewLinkConsistent);
            }
        }
    }

    /**
     * Returns all iterators of this rowset.
     */
    public RowSetIterator[] getRowSetIterators() {
        RowSetIterator[] rsiArr = new RowSetIterator[mViews.size()];
        return (RowSetIterator[])mViews.toArray(rsiArr);
    }

    /**
     * @see RowSetIterator.findRowSetIterator(String)
     */
    public RowSetIterator findRowSetIterator(String rsiName) {
        if (rsiName == null || rsiName.length() == 0)
           return getRowSetIterator();
        else {
            if( !MetaObjectManager.getSingleton().is323Compatible() && !JboNameUtil.isNameValid(rsiName))
                throw new InvalidObjNameException(113, rsiName);
            ViewRowSetIteratorImpl vrsi = null;

            if(isShared())
                vrsi = (ViewRowSetIteratorImpl)mViewMap.get(generateSharedRSIName(rsiName));
            else
                vrsi = (ViewRowSetIteratorImpl)mViewMap.get(rsiName);

            return vrsi != null ? vrsi.getRowSetIterator() : null;
        }
    }

    /**
     * Is the current RowSet executed (which means the input parameters are set
     * and the filtering condition has been applied to the collection)
     */
    public boolean isExecuted() {
        activateIteratorState(null, true);
        return mExecuted;
    }

    void setExecuted() {
        mExecuted = true;
        mExecuteMaster = false;
    }

    /**
     * * Set internal state variables of this rowset to reflect the fact that this
     * * rowset is no longer executed. Typically this is used when query criteria or
     * * parameters defined for this rowset are changed and the rowset should be re executed.
     * */
    void resetExecuted() {
        // Clearing mNotifiedRefresh together with mExecuted makes the next execution notify the
        // iterators again.
        mExecuted = false;
        mNotifiedRefresh = false;
    }


    public final QueryCollection getQueryCollection() {
        return mQC;
    }

    void setQueryCollection(QueryCollection qc) {
        mQC = qc;
    }

    public void setOwnedByQC(boolean b) {
        mIsOwnedByQC = b;
    }

    public boolean hasDefaultRowSetIterator() {
        return getDefaultRowSetIteratorInternal() != null;
    }


    /**
     * Suffixes the RSI name with the sessionId, used for shared AppModules.
     * @param rsiName
     * @return RSI name with the sessionId appended
     */
    private final String generateSharedRSIName(String rsiName) {
        // The session id is used as a name suffix with '-' replaced by '_'. For example, "Emp1"
        // with id "a-b" becomes "Emp1_a_b".
        String sessionId = SessionImpl.getId();
        StringBuffer sb = new StringBuffer(rsiName.length()+sessionId.length()+1);
        sessionId = sessionId.replace('-', '_');
        return sb.append(rsiName).append('_').append(sessionId).toString();
    }

    /**
     * Return flag for the ApplicationModule type (see AppModuleShared)
     * @return
     */
    private final boolean isShared() {
        ApplicationModuleImpl am = null;
        return (am=(ApplicationModuleImpl)getApplicationModule()) != null ?
                am.isApplicationModuleShared() : false;
    }

    /**
     * Return default RowSetIterator for the ViewRowSet object
     * in a managed way, depending upon the AppModule type.
     * @return
     */
    ViewRowSetIteratorImpl getDefaultRowSetIteratorInternal() {
        ViewRowSetIteratorImpl rsi = null;

        if (isShared())
            synchronized (getSyncLock()) {
                if (mDefaultViewMap != null)
                    rsi = (ViewRowSetIteratorImpl)mDefaultViewMap.get(generateSharedRSIName(getName()));
            }
        else
            rsi = mDefaultView;

        return rsi;
    }

    public ViewRowSetIteratorImpl getDefaultRowSetIterator() {

        ViewRowSetIteratorImpl rsi = getDefaultRowSetIteratorInternal();

        // This is double-checked creation. The first check runs without the lock, and the second
        // one, under the lock, makes sure only one default iterator is created.
        if (rsi == null)
            synchronized (getSyncLock()) {
                // double check locking, so that the default
                // iterator is correctly initialized when needed
                rsi = getDefaultRowSetIteratorInternal();

                if (rsi == null) {
                    rsi = createViewRowSetIterator(getName(), true);

                    // For managed share AppModule
                    if (isShared()) {
                        if (mDefaultViewMap == null)
                            mDefaultViewMap = new HashMap(4);

                        mDefaultViewMap.put(rsi.getName(), rsi);
                    } else
                        mDefaultView = rsi;
                    // a pending saved state also positions the new default iterator
                    if (mRowSetState != null)
                        rsi.setIteratorActivationRequired(mRowSetState);
                }
            }
        return rsi;
    }

    ViewObjectImpl getViewObjectImpl() {
        return mQRef;
    }

    void addViewRowSetIteratorImpl(ViewRowSetIteratorImpl rsi) {
        if( !mViews.contains(rsi) ){
            mViews.add(rsi);
            // An iterator without a name gets "<rowset>_Iterator<n>", where n is the list size
            // after it has been added. For example, the third iterator gets the suffix 3.
            if( rsi.getName() == null ){
                Integer rvNum = new Integer(mViews.size());
                rsi.setName(getName() + "_Iterator"+rvNum.toString());
            }
            mViewMap.put(rsi.getName(), rsi);
        }

    }

    public void addListener(Object listener) {
        getDefaultRowSetIterator().addListener(listener);
    }

    public void removeListener(Object listener) {
        if( hasDefaultRowSetIterator() )
            getDefaultRowSetIterator().removeListener(listener);
    }

    public void addManagementListener(RowSetManagementListener listener) {
        getDefaultRowSetIterator().addManagementListener(listener);
    }

    public void removeManagementListener(RowSetManagementListener listener) {
        if( hasDefaultRowSetIterator() )
            getDefaultRowSetIterator().removeManagementListener(listener);
    }


    /**
     * Monitors refresh events on the RowSet
     * @param listener
     */
    public void addRowSetManagementListener(RowSetManagementListener listener) {
        super.addManagementListener(listener);
    }

    /**
     * Remove listener for RowSetManagementEvents
     * @param listener
     */
    public void removeRowSetManagementListener(RowSetManagementListener listener) {
        super.removeManagementListener(listener);
    }

    void removeViewRowSetIteratorImpl(ViewRowSetIteratorImpl view) {
        if (mViews.contains(view)) {
            if(isShared())
                synchronized (getSyncLock()) {
                    if (mDefaultViewMap != null)
                        mDefaultViewMap.remove(view.getName());
                }
            else if (mDefaultView == view)
                    mDefaultView = null;

            mViews.remove(view);
            mViewMap.remove(view.getName());
            removeListener(view);
        }
    }

    public ArrayList getMasterViewRowSetIteratorsList() {
        return mMasterViews;
    }


    public Vector getMasterViewRowSetIterators(){
      return JboEnvUtil.convertArrayListToVector(mMasterViews);
    }

    private int getMasterRSIIndex(int index, ViewDefImpl viewDef) {
        ArrayList srcViewLinks = mQRef.getViewLinksForSourceAttributes();
        ViewLinkImpl vl = (ViewLinkImpl)srcViewLinks.get(index);
        for (int i = 0; i < mMasterViews.size(); i++) {
            ViewRowSetIteratorImpl rsi =
                (ViewRowSetIteratorImpl)mMasterViews.get(i);
            if (rsi.getRowSet().getViewObject() == vl.getSource())
                return i;
        }
        throw new NoObjException(CSMessageBundle.class,
                                 "25037",
                                 new Object[] { getName(), vl.getName(),
                                 vl.getSource().getName() });
    }

    public boolean setMasterRowSetIterator(RowSetIterator masterRSI) {
        return setMasterRSI(masterRSI, true);
    }

    boolean setMasterRSI(RowSetIterator masterRSI, boolean replace) {
        boolean found = false;
        masterRSI = ViewObjectImpl.getImplObject(masterRSI);
        ViewLink viewLink = findViewLinkForMasterViewRowSet(masterRSI);
        if (viewLink == null)
            return false;

        // An iterator that is already registered as a master is accepted without any change.
        if (!mMasterViews.contains(masterRSI)) {
            int i;
            for (i = 0; i < mMasterViews.size(); i++) {
                if (((RowSetIterator)mMasterViews.get(i)).getRowSet().getViewObject() ==
                    masterRSI.getRowSet().getViewObject()) {
                    found = true;
                    break;
                }
            }
            // Only one master iterator is kept per master view object. With replace set, the
            // earlier one is detached and swapped out, and the iterators are refreshed afterwards.
            // Without replace, the existing master stays.
            if (found) {
                if (replace) {
                    ((ViewRowSetIteratorImpl)mMasterViews.get(i)).removeDetailViewRowSet(getRowSet());
                    mMasterViews.set(i, masterRSI);
                    ((ViewRowSetIteratorImpl)masterRSI).addDetailViewRowSet(getRowSet());
                }
            } else {
                mMasterViews.add(masterRSI);
                ((ViewRowSetIteratorImpl)masterRSI).addDetailViewRowSet(getRowSet());

            }
            // If a master has been replaced, refresh the iterators
            if (found && replace) {
                notifyRefresh(true, true, true, true, true, null);
            }
            return true;
        } else
            return true;

    }

    /**
     * Remove a master iterator from this rowset.
     * @param masterRSI attributes from this view link will not be used for master-detail flitering.
     * @return boolean always true.
     */
    public boolean removeMasterRowSetIterator(RowSetIterator masterRSI) {
        masterRSI = ViewObjectImpl.getImplObject(masterRSI);
        if (mMasterViews.contains(masterRSI)) {
            ((ViewRowSetIteratorImpl)masterRSI).removeDetailViewRowSet(getRowSet());
            mMasterViews.remove(masterRSI);
        }
        return true;
    }

    void removeUnusedMasterRowSetIterators(ViewLink viewLink) {
        ViewLink[] vls = getViewObjectImpl().getViewLinks();
        int i = 0;
        // i is not advanced after a removal, because the list shifts left into the current slot.
        while (i < mMasterViews.size()) {
            ViewRowSetIteratorImpl masterRSI =
                (ViewRowSetIteratorImpl)mMasterViews.get(i);
            int j = 0;
            for (j = 0; j < vls.length; j++) {
                // The view link being removed is skipped, so that a master which only that link
                // supports counts as unused.
                if (vls[j] == viewLink) // Skip the one we are trying to remove
                    continue;
                if (masterRSI.getRowSet().getViewObject() == vls[j].getSource())
                    break;
            }

            if (j >= vls.length) {
                mMasterViews.remove(i);
                masterRSI.removeDetailViewRowSet(getRowSet());
            } else
                i++;

        }
    }

    void notifyRowDeleted(Row row, int rowIndex, boolean isInternal,
                          boolean isRemoveFromTable) {
        for (int i = 0; i < mViews.size(); i++) {
            ((ViewRowSetIteratorImpl)mViews.get(i)).notifyRowDeleted(row,
                                                                     rowIndex,
                                                                     isInternal,
                                                                     isRemoveFromTable);
        }
    }

    void notifyRowInserted(Row row, int rowIndex, boolean isInternal,
                           boolean forThisColl) {
        for (int i = 0; i < mViews.size(); i++)
            ((ViewRowSetIteratorImpl)mViews.get(i)).notifyRowInserted(row,
                    rowIndex, isInternal, forThisColl);
    }

    void notifyRowUpdated(Row[] viewRows, int[] attrIndices) {
        for (int i = 0; i < mViews.size(); i++) {
            ((ViewRowSetIteratorImpl)mViews.get(i)).notifyRowUpdated(viewRows,
                    attrIndices);
        }
    }

    /**
     * Swapping the collection clears the notified flag, so that the refresh below reaches the
     * iterators.
     */
    void notifyQueryCollectionChanged(QueryCollection newQC)
    {
        mQC = newQC;
        mNotifiedRefresh = false;
        notifyRefresh(true, true, true, true, true, null);
    }


    public boolean isDirty() {
        return mQC.isDirty();
    }

    /**
     * Check if the refresh notification has been done for this collection, i.e
     * the master row edited, and queryCollection has not been refreshed.
     */
    protected boolean isNotifiedRefresh() {
        // A changed query always makes a new refresh notification necessary.
        if (mQRef.isQueryChanged()) {
            mNotifiedRefresh = false;
        }
        return mNotifiedRefresh;
    }

    /**
     * Creates a valid ViewRowImpl form the (external) row passed in. For instance, the row
     * object passed in could be from a different viewobject.
     * This external row could be based out of a superset or subclass entity or a different one altogether.
     * @param vr
     */
    public ViewRowImpl makeRowCopy(ViewRowImpl vr) {
        EntityImpl[] eRows;

        ViewObject rowVO = vr.getViewObject();

        ViewRowImpl newVR;
        EntityImpl[] entities = (eRows=vr.getEntities());
        // A row without entities gets a blank instance of this view definition.
        if (entities != null) {

           // A row from this same view object can reuse its entities directly.
           if(rowVO != null && rowVO == mQRef)
              newVR = (ViewRowImpl)createRowWithEntities(null, entities, getRowInitValues(null));
           else{
              /*
               *  The following logic explores the possibility that the
               *  external entities in the external row match the
               *  Entity definition of the View defintion of this rowset.
               */
              int eDefCount = mQRef.getEntityDefCount();

              boolean foundEOBase = false;
              // With the same view definition the entity layout matches, so the entities can be
              // used as they are.
              if( ((ViewObjectImpl)rowVO).getViewDef() == mQRef.getViewDef() ){
                 foundEOBase = true;
              }
              else{
                 // Each external entity is placed in the first empty slot whose entity definition
                 // is a base of its own definition. Entities that do not fit any slot are left
                 // out.
                 entities = new EntityImpl[eDefCount]; // create refs lazily
                 for( int i=0; (eRows != null) && (i < eRows.length); i++ ){
                    for( int j=0; (eRows[i] != null) && (j < eDefCount); j++ ){
                       if( (entities[j] == null) &&
                           mQRef.getEntityDef(j).isBaseDefFor(eRows[i].getEntityDef())){
                          entities[j] = eRows[i];
                          foundEOBase = true; // we really dont need to record which entities exactly match
                          break;
                       }
                    }
                    // The caller's entity array returned by getEntities is nulled out here, slot
                    // by slot.
                    eRows[i] = null; // make it null so that that subsequent loops dont have to keep checking
                 }
              }

              // If the view has entity definitions and none of the external entities fit them, the
              // row cannot be copied, so an exception is thrown.
              if(eDefCount > 0 && !foundEOBase)
                 throw new InvalidOperException(CSMessageBundle.class,
                                                "26020", null);

              // Reference equality means the entities were not remapped. The blank instance can
              // then be built straight from them instead of going through createRowWithEntities.
              if(entities == eRows) // then we have potential to do the optimal route
                 newVR = (ViewRowImpl)vr.getViewDef().createBlankInstance(null, entities, mQRef, getQueryCollection(), null, null, false);
              else // use the expensive route
                 newVR = (ViewRowImpl)createRowWithEntities(null, entities, getRowInitValues(null));
           }
        } else {
            newVR =
                    (ViewRowImpl)(mQRef.getViewDef()).createBlankInstance(null,
                                                                          null,
                                                                          mQRef,
                                                                          getQueryCollection(),
                                                                          null,
                                                                          null,
                                                                          false);
        }

        // Every entity slot of the new row is made to point at the chosen entity, or at null when
        // there is none. This keeps it from holding references left over from row creation.
        EntityImpl[] newERows = newVR.getEntities();
        if (newERows != null) {
            for (int j = 0; j < newERows.length; j++) {
                if (entities != null && entities[j] != null) {
                    if (entities[j] != newERows[j])
                        newVR.updateReference(j, entities[j]);
                } else
                    newVR.updateReference(j, null);
            }
        }

        // Dynamic attributes are carried over only from this same view object. Calculated
        // attributes are copied into a new array only when the view definition matches.
        if (rowVO != null && mQRef != null) {
           // Preserve the dynamic attribute values if the row comes from this view object
           if(rowVO == mQRef){
              int dynCount = mQRef.getDynamicAttributeCount();
              for(int i=0; i < dynCount; i++){
                  Object dynVal = vr.getDynamicAttribute(i);
                  if(dynVal != null)
                     newVR.setDynamicAttribute(i, dynVal);
              }
           }

           // Copy the calculated attribute values
           if (((ViewObjectImpl)rowVO).getViewDef() == mQRef.getViewDef()) {
               Object[] calcAttrs = vr.getCalcAttrs();
               if (calcAttrs != null && calcAttrs.length > 0) {
                   Object[] newCalcAttrs = new Object[calcAttrs.length];
                   System.arraycopy(calcAttrs, 0, newCalcAttrs, 0,
                                    calcAttrs.length);
                   newVR.setCalcAttrs(newCalcAttrs);
               }
           }
           newVR.copyFrom(vr);
        }

        return newVR;
    }


    /**
     * Inserts a view row into this rowset.
     * @param index position where the row should be inserted
     * @param vrow row to be inserted
     */
    int insertViewRowAt(int index, ViewRowImpl vrow) {
        // Under view link consistency, a new row that is already in this collection is first taken
        // out of the new-row list. The insert index is shifted down by one if the row was removed
        // from a position before it.
        if (isAssociationConsistent() &&
            vrow.getQueryCollection() == mQC && vrow.getPostState() != Row.STATUS_DELETED) {
            int removeIndex = mQC.removeNewViewRow(vrow);
            if (removeIndex > -1) {
                // doing this helps to skip the edited rows while
                // adding them in the iterator.
                if (index > removeIndex)
                    --index;
            }
        }

        insertRowAtInternal(index, vrow, true, true);
        // When range paging is on, the returned index is absolute, which means the page start plus
        // the index. For example, a page start of 50 and an index of 3 return 53.
        return !isRangePaging() ? index :
               mQC.mPageStart + index; // Return the actual index of the new row
    }


    Row insertRowAtInternal(int index, Row row, boolean notify, boolean adjustRowCount) {

        mHasStateToPassivate = true; // setting this on as the rowset already has some state to be passivated

        ViewRowImpl vrow = (ViewRowImpl)row;
        // Perform steps for efficiency sake here, instead of inside the QueryCollection.

        ensureStorage();
        // A row that belongs to a different collection is copied, so that only rows of this
        // collection are inserted.
        if (vrow.getQueryCollection() != mQC) {
            row = makeRowCopy(vrow);
        }

        // The rowset is executed before inserting beyond the rows fetched so far, or when rows
        // never come from the database. This way the index refers to the executed result.
        if (!isExecuted() &&
            (index > mQC.getFetchedRowCount() || mQRef.getMaxFetchSize() == 0)) {
            // The query is not yet executed for this rowset, so do it.
            execute(false, false);
        }

        // A forward-only rowset does not keep rows unless the row count is being adjusted.
        if (!isForwardOnly() || adjustRowCount) {
            mQC.add(index, row, notify, adjustRowCount);
        }

        // New or initialized rows of an internal view object with passivation enabled are tracked,
        // so that they can be restored later. When there are no insert participants or no
        // entities, every such row counts as new.
        if (isPassivationEnabled() && mQRef.isInternal()) {
            vrow = (ViewRowImpl)row; // make sure to point to correct instance variable
            int[] entityIndices = mQRef.getInsertParticipants();
            boolean newRow = false;
            boolean initRow = false;
            Entity eo;
            Entity[] ents = vrow.getEntities();
            if (entityIndices == null || ents == null ||
                entityIndices.length <= 0) {
                newRow = true;
            } else {
                for (int i = 0; i < entityIndices.length; i++) {
                    // Participant indices outside the entity array are ignored.
                    if (ents.length > entityIndices[i]) {
                        eo = ents[entityIndices[i]];
                        if (eo != null) {
                            byte postState = eo.getPostState();
                            switch (postState) {
                                case Entity.STATUS_INITIALIZED:
                                    initRow = true;
                                    break;
                                case Entity.STATUS_NEW:
                                    newRow = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            if (newRow || initRow) {
                mQRef.addNewRowTracker(mQC, vrow, index, initRow);
            }
        }

        if (mAssocOwnerEntity != null) {
            createEntityAssociations(vrow);
        }

        return row;
    }


    public void insertRowAt(int index, Row row) {
        insertViewRowAt(index, (ViewRowImpl)row);
    }

    public void removeRowAt(int index) {
        mQC.remove(index);
    }

    public void removeRowFromCollectionAt(int index){
        mQC.removeFromCollection(index);
    }

    public void removeRowAndRetainAt(int index){
        mQC.removeAndRetain(index);
    }

    Row createRowWithEntities(int[] eoIndices, EntityImpl[] entities,
                              AttributeList nvp) {
        ensureStorage();

        return mQC.createRowWithEntities(eoIndices, entities, this, nvp);
    }

    public Row createAndInitRow(AttributeList initVals) {
        return doCreateAndInitRow(initVals);
    }

    public Row createRow() {
        return doCreateAndInitRow(null);
    }

    Row doCreateAndInitRow(AttributeList initVals) {
       synchronized (getSyncLock()) {
          activateIteratorState(null, true);
          ensureStorage();
          if (mQRef.isReadOnly())
              throw new ReadOnlyViewObjectException(mQRef.getName());
          return
                  createRowWithEntities(null, null, getRowInitValues(initVals));
       }
    }


    /**
     * Returns the number of rows in the collection.
     * @return number of rows in the collection
     */
    public int getRowCount() {
       synchronized(getSyncLock()){
          if (!isExecuted()) {
              //This action is performed only once if the collection hasn't
              //been already executed.
              execute(false, false);
          }
          return mQC == null ? 0 : mQC.getRowCount();
       }
    }

    public int getEstimatedRangePageCount() {
        return getDefaultRowSetIterator().getEstimatedRangePageCount();
    }

    /**
     * Calculate how many rows(these are the same rows that you see through
     * the default iterator of this rowset) this query returns.
     * */

    public long getEstimatedRowCount() {

        // A collection is built and registered on first use, without running a query.
        if (mQC == null) {
            RowFilter rowFilter = getRowFilter(null);
            initQueryCollection(false, rowFilter);
            mQRef.updateQueryCollectionCache(mQC, rowFilter, true);
        }
        return mQC.getEstimatedRowCount(this, null);
    }

    /**
     * Get the estimated row count of the rowset. If counting is deferred through the
     * view object property, this returns the current best estimate immediately.
     * @return current best estimate that may be -1, 0 or greater.
     */
    public long getDeferredEstimatedRowCount(){
       boolean defer = false;

       ViewObjectImpl vo = getViewObjectImpl();
       Object obj = vo.getProperty("DeferEstimatedRowCountProperty");
       if (obj != null) {
          Boolean bool =  (Boolean)TypeFactory.getInstance(Boolean.class, obj);
          if(bool != null)
              defer = bool.booleanValue();
       }

       // Counting is deferred only when DeferEstimatedRowCountProperty converts to true. In that
       // case the current estimate is returned, or -1 when there is no collection.
       if(!defer)
          return getEstimatedRowCount();

       return mQC == null ? -1 : mQC.getCurrentEstimatedRowCount(this, null);
    }


    public long getDetailEstimatedRowCount(Row[] masterRows){
       synchronized (getSyncLock()) {

          RowFilter rowFilter = getRowFilter(masterRows);
          QueryCollection qc = mQRef.getCachedQueryCollection(rowFilter);
          // A collection is created and cached, without being executed, so that the count for
          // these master rows can be estimated without changing this rowset's own collection.
          if(qc == null){
             qc = new QueryCollection(this);
             qc.setAssociationConsistent(isAssociationConsistent());
             qc.setRowFilter(rowFilter, getWhereClauseParamArray().size());
             mQRef.updateQueryCollectionCache(qc, rowFilter, false);
          }
          return qc.getEstimatedRowCount(this, masterRows);
       }
    }

    private void initMasterViews(RowSetIterator masterRSI) {
        if (masterRSI != null) {
            setMasterRowSetIterator(masterRSI);
            return;
        }

        // When no master is given, every view link that targets this view object attaches to the
        // source's default iterator. A failure on one link is printed, and the remaining links are
        // still tried.
        ViewLink[] qoAssocRefs = mQRef.getViewLinks();
        for (int i = 0; i < qoAssocRefs.length; i++) {
            if (qoAssocRefs[i].getDestination() == mQRef) {
                try {
                    RowSetIterator view =
                            ((ViewObjectImpl)qoAssocRefs[i].getSource()).getDefaultRowSet().getDefaultRowSetIterator();
                    setMasterRowSetIterator(view);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    void refresh(boolean isNewCollection, boolean resetIter,
                 boolean fillUpRange) {
        getDefaultRowSetIterator().refresh(isNewCollection, resetIter, fillUpRange);
    }

    void notifyRefresh(boolean isNewCollection, boolean resetIter,
                       boolean forceNotify, boolean fillUpRange,
                       boolean isRowSetReset, Row[] masterRows) {
        // Notification happens only once until mNotifiedRefresh is cleared. Iterators are reset
        // first, then notified, and then their ranges are filled, and each step is done for all
        // iterators.
        if (mNotifiedRefresh)
            return;

        mNotifiedRefresh = true;
        if (resetIter) {
            for (int i = 0; i < mViews.size(); i++) {
                ((ViewRowSetIteratorImpl)mViews.get(i)).refresh(isNewCollection,
                        true, false, false, false, masterRows);
            }
        }

        if (forceNotify) {
            for (int i = 0; i < mViews.size(); i++) {
                ((ViewRowSetIteratorImpl)mViews.get(i)).refresh(isNewCollection,
                        false, true, false, false, masterRows);
            }
        }
        if (fillUpRange) {
            for (int i = 0; i < mViews.size(); i++) {
                ((ViewRowSetIteratorImpl)mViews.get(i)).refresh(isNewCollection,
                        false, false, true, isRowSetReset, masterRows);
            }
        }
    }


    public RowSetIterator[] getMasterRowSetIterators(){
       ArrayList v = getMasterViewRowSetIteratorsList();
       RowSetIterator[] rsArr = new RowSetIterator[v.size()];

       for( int j=0; j<rsArr.length; j++ ){
          ViewRowSetIteratorImpl vrsi = (ViewRowSetIteratorImpl)v.get(j);
          rsArr[j] = vrsi.getRowSetIterator();
       }
       return rsArr;
    }


    public ApplicationModule getApplicationModule() {
        if (getViewObjectImpl() != null)
            return getViewObjectImpl().getApplicationModule();
        return null;
    }


    public ViewObject getViewObject() {
        return getViewObjectImpl();
    }


    public RowSet getRowSet() {
        // The default rowset shows the view object itself as its rowset and its iterator.
        if (mIsDefaultRS)
            return getViewObjectImpl().getRowSet();
        return this;
    }


    public RowSetIterator getRowSetIterator() {
        if (mIsDefaultRS) // Don't create the default
            return getViewObjectImpl().getRowSetIterator();
        return this;
    }

    /**
     *  @see RowSet.getRowFilterValues()
     */
    public Object[] getRowFilterValues() {
       if (!hasDefaultRowSetIterator())
          return null;
       return getDefaultRowSetIterator().getRowFilterValues();
    }

    /**
     *  @see RowSet.setRowFilterValues(Object[] values)
     */
    public void setRowFilterValues(Object[] rowFilterValues) {
       if (hasDefaultRowSetIterator())
          getDefaultRowSetIterator().setRowFilterValues(rowFilterValues);
    }


    public SvcMsgIteratorState getCliIteratorState() {
        return null;
    }


    public void prepareForBatchMode(SvcMsgIteratorState iteratorState,
                                    boolean setCurrentRow) {
        if (hasDefaultRowSetIterator())
            getDefaultRowSetIterator().prepareForBatchMode(iteratorState, setCurrentRow);
    }

    /**
     * @see RowSetIterator.setRangeSize(int rangeSize)
     */
    public int setRangeSize(int size) {
        return getDefaultRowSetIterator().setRangeSize(size);
    }

    /**
     * @see RowSetIterator.getRangeSize()
     */
    public int getRangeSize() {
       // Without a default iterator, the range size is 1 and the range start is -1. No iterator is
       // created just to answer these calls.
       if(!hasDefaultRowSetIterator())
          return 1;
       return getDefaultRowSetIterator().getRangeSize();
    }

    /**
     * @see RowSetIterator.getRangeStart()
     */
    public int getRangeStart() {
       if(!hasDefaultRowSetIterator())
          return -1;
       return getDefaultRowSetIterator().getRangeStart();
    }

    /**
     *
     * @see RowSetIterator.setRangeStart(int start)
     */
    public int setRangeStart(int start) {
        return getDefaultRowSetIterator().setRangeStart(start);
    }

    /**
     * @see RowSetIterator.scrollRange(int amount)
     */
    public int scrollRange(int amount) {
        return getDefaultRowSetIterator().scrollRange(amount);
    }

    /**
     * @see RowSetIterator.scrollToRangePage(int rangeStart)
     */
    public int scrollToRangePage(int rangeStart)
    {
        return getDefaultRowSetIterator().scrollToRangePage(rangeStart);
    }

    /**
     * @see RowSetIterator.scrollRangeTo(Row row, int newRangeIndex)
     */
    public int scrollRangeTo(Row row, int index) {
        return getDefaultRowSetIterator().scrollRangeTo(row, index);
    }

    /**
     * @see RowSetIterator.getAllRowsInRange()
     */
    public Row[] getAllRowsInRange(){
        return getDefaultRowSetIterator().getAllRowsInRange();
    }

    /**
     * @see RowSetIterator.getNextRangeSet()
     */
    public Row[] getNextRangeSet() {
        return getDefaultRowSetIterator().getNextRangeSet();
    }


    /**
     * @see RowSetIterator.getPreviousRangeSet()
     */
    public Row[] getPreviousRangeSet() {
        return getDefaultRowSetIterator().getPreviousRangeSet();
    }

    /**
     * @see RowSetIterator.enumerateRowsInRange()
     */
    public Enumeration enumerateRowsInRange() {
       synchronized(getSyncLock()){
           return getDefaultRowSetIterator().enumerateRowsInRange();
       }
    }

    /**
     * @see RowSetIterator.getFetchedRowCount()
     */
    public int getFetchedRowCount() {
        return getDefaultRowSetIterator().getFetchedRowCount();
    }

    /**
     * @see RowSetIterator.isRangeAtBottom()
     */
    public boolean isRangeAtBottom() {
        return getDefaultRowSetIterator().isRangeAtBottom();
    }

    /**
     * @see RowSetIterator.isRangeAtTop()
     */
    public boolean isRangeAtTop() {
        return getDefaultRowSetIterator().isRangeAtTop();
    }

    public void insertRow(Row row) {
        getDefaultRowSetIterator().insertRow(row);
    }

    /**
     * @see RowSetIterator.insertRowAtRangeIndex(int rangeIndex, Row row)
     */
    public void insertRowAtRangeIndex(int index, Row row) {
        getDefaultRowSetIterator().insertRowAtRangeIndex(index, row);
    }


    public Row getRowFromHandle(Object rowHandle){
        synchronized (getSyncLock()) {
            QueryCollection qc = getQueryCollection();
            if(qc == null)
               throw new RowNotFoundException(this, rowHandle);

            ViewRowStorage rowStorage =
                    qc.getRowStorageFromId(((Integer)rowHandle).intValue());
            if (rowStorage != null)
                return rowStorage.getRowImpl();
            return null;
        }
    }

    public void removeRowHandle(Object rowHandle){
    }


    public Row getRow(Key key){
       Row row;

       // The lookup is done in three steps. The row handle is tried first, but only when the
       // signature matches and the found row's key is confirmed. Then the fetched rows are
       // scanned. Finally the rowset is executed if needed and scanned again.
       if( key != null ){
          Object keyHandle = key.getRowHandle();
          if( keyHandle != null && mQRef.getSignature() == key.getSignature() ) {
             row = getRowFromHandle(keyHandle);
             if( row != null && key.equals(row.getKey()) ) // check that the RowHandle is valid.
                return row;
          }
       }

       // Second check: Don't have the row with handle but have the rows fetched
       if( getFetchedRowCount() > 0 )
          for( int j=0; (row=getRow(j)) != null; j++ ){
             if( row.getKey().equals( key ) )
                return row;
          }

       // Check if the rs is not executed yet
       if (!isExecuted()){
          synchronized (getSyncLock()) {
             execute(false, false);
          }
       }

       // Scan the rows again after executing.
       for( int j=0; (row=getRow(j)) != null; j++ ){
          if( row.getKey().equals( key ) )
             return row;
       }

       return null;
    }


    /**
     * Get range index of a row.
     */
    public int getRangeIndexOf(Row row) {
       return getDefaultRowSetIterator().getRangeIndexOf(row);
    }


    public void removeCurrentRow() {
        getDefaultRowSetIterator().removeCurrentRow();
    }

    public void removeCurrentRowFromCollection() {
        getDefaultRowSetIterator().removeCurrentRowFromCollection();
    }

    public Row removeCurrentRowAndRetain() {
        return getDefaultRowSetIterator().removeCurrentRowAndRetain();
    }

    public void setRowValidation(boolean flag) {
        getDefaultRowSetIterator().setRowValidation(flag);
    }


    public boolean isRowValidation() {
        return getDefaultRowSetIterator().isRowValidation();
    }

    /**
     * @see RowSetIterator.setCurrentRow(Row currentRow)
     */
    public boolean setCurrentRow(Row currentRow){
        return getDefaultRowSetIterator().setCurrentRow(currentRow);
    }


    /**
     * @see RowSetIterator.setCurrentRowAtRangeIndex(int rangeIndex)
     */
    public boolean setCurrentRowAtRangeIndex( int rangeIndex ){
        return getDefaultRowSetIterator().setCurrentRowAtRangeIndex(rangeIndex);
    }

    /**
     * @see RowSetIterator.getCurrentRow()
     */
    public Row getCurrentRow(){
        return getDefaultRowSetIterator().getCurrentRow();
    }

    /**
     * @see RowSetIterator.getCurrentRowIndex()
     */
    public int getCurrentRowIndex(){
        return getDefaultRowSetIterator().getCurrentRowIndex();
    }

    /**
     * @see RowSetIterator.getCurrentRowSlot()
     */
    public int getCurrentRowSlot(){
        return getDefaultRowSetIterator().getCurrentRowSlot();
    }

    public int getIterMode(){
        return getDefaultRowSetIterator().getIterMode();
    }

    public void setIterMode(int mode){
        getDefaultRowSetIterator().setIterMode(mode);
    }


    public boolean hasNext(){
        return getDefaultRowSetIterator().hasNext();
    }

    public boolean hasPrevious(){
        return getDefaultRowSetIterator().hasPrevious();
    }


    public Row first(){
        return getDefaultRowSetIterator().first();
    }

    public Row last(){
        return getDefaultRowSetIterator().last();
    }

    public Row next(){
        return getDefaultRowSetIterator().next();
    }

    public Row previous(){
        return getDefaultRowSetIterator().previous();
    }

    public void reset(){
       getDefaultRowSetIterator().reset();
    }


    public RowSet[] getDetailRowSets(){
       return hasDefaultRowSetIterator() ?
              getDefaultRowSetIterator().getDetailRowSets() : new RowSet[0];
    }

   public RowSet createDetailRowSet(String rsName, String linkDefName){
      return getDefaultRowSetIterator().createDetailRowSet(rsName, linkDefName);
   }


    /**
     * Set or unset the RowSet's forward only mode. The collection is reset and
     * all the iterators are notified of the change.
     */
    public void setForwardOnly(boolean isForwardOnly) {
        if (isForwardOnly() != isForwardOnly) {
            // The mode cannot be switched while more than one iterator is open.
            if (mViews.size() > 1)
                throw new InvalidOperException(CSMessageBundle.class,
                                               "25011",
                                               new Object[] { getName() });

            // A forward-only rowset shows one row at a time.
            if (isForwardOnly)
               setRangeSize(1);

            mAccessMode = isForwardOnly ? (byte)1 : (byte)0;
            if (mQC != null)
                mQC.setAccessMode(mAccessMode);
            resetExecuted();

            mHasStateToPassivate = true;
            notifyRefresh(true, true, false, false, true, null);
        }
    }

    /**
     * Is the rowset forward only
     */
    public final boolean isForwardOnly() {
        return mAccessMode == 1;
    }

    /**
     * Is the rowset rangepaging
     */
    public final boolean isRangePaging() {
        return mAccessMode == 2 || mAccessMode == 3;
    }

    /**
     * Is the rowset scrollable
     */
    public final boolean isScrollable() {
        return mAccessMode == 0;
    }

    /**
     * Returns the access mode of this rowset.
     * @see ViewObject#SCROLL_INSENSITIVE
     * @see ViewObject#FORWARD_ONLY
     * @see ViewObject#RANGE_PAGING
     */
    public final byte getAccessMode() {
        return mAccessMode;
    }

    /**
     * This sets the access mode of this rowset.
     * @see ViewObject#SCROLL_INSENSITIVE
     * @see ViewObject#FORWARD_ONLY
     * @see ViewObject#RANGE_PAGING
     */
    public void setAccessMode(byte flag) {
        if (mAccessMode != flag) {
            boolean oldPaging = isRangePaging();
            boolean newQC = false;

            if (mViews.size() > 1)
                throw new InvalidOperException(CSMessageBundle.class,
                                               "25011",
                                               new Object[] { getName() });

            mAccessMode = flag;
            if (mQC != null) {
               // Switching between range paging and another mode changes how collections are
               // built. Because of this, all cached collections and statements are dropped and a
               // new collection is forced. Any other mode change only updates the existing
               // collection.
               if (oldPaging != isRangePaging()) {
                  mQRef.clearQueryCollectionCache(); // This clears all the Collections.
                  mQRef.closeStatements();
                  newQC = initQueryCollection(true, mQC.getRowFilter());
               }
               else
                  mQC.setAccessMode(flag);
            }

            resetExecuted();

            mHasStateToPassivate = true;
            notifyRefresh(newQC, true, false, false, true, null);
        }
    }

    /**
     * Simply return the value set for view link consistency in this row set.
     * VIEWLINK_MODE_CONSISTENT means always use view link, VIEWLINK_MODE_INCONSISTENT never use view link
     * and VIEWLINK_MODE_DEFAULT means use viewobject view link consistent value.
     */
    public byte getViewLinkMode() {
        return mViewLinkMode;
    }

    /**
     * Set the view link consistency mode of this rowset.
     */
    public void setViewLinkMode(byte val) {
        // Consistency can only be switched on for rowsets with entity definitions. On a rowset
        // without entities, the request is ignored.
        if (val == VIEWLINK_MODE_CONSISTENT &&
            mQRef.getEntityDefCount() == 0) {
            if (Diagnostic.isOn())
                Diagnostic.println("Warning! Ignore setting ViewLink mode on non-entity collection.");
            return;
        }
        mHasStateToPassivate = true; // setting this on as the rowset already has some state to be passivated
        mViewLinkMode = val;
        if (getQueryCollection() != null)
            getQueryCollection().setAssociationConsistent(isAssociationConsistent());
    }

    /**
     * Will the rowset synchronize its result automatically
     * with added or removed rows in the opposite end Link association
     * @param isConsistent true will set it consistent
     */
    public void setAssociationConsistent(boolean isConsistent) {
        if (isConsistent &&
            mQRef.getEntityDefCount() == 0) {
            if (Diagnostic.isOn())
                Diagnostic.println("Warning! Ignore setting Association Consistent on non-entity collection.");
            return;
        }
        mHasStateToPassivate = true; // setting this on as the rowset already has some state to be passivated
        mViewLinkMode = isConsistent ? VIEWLINK_MODE_CONSISTENT :
                        VIEWLINK_MODE_INCONSISTENT;
        if (getQueryCollection() != null)
            getQueryCollection().setAssociationConsistent(isConsistent);
    }

    /**
     * Check to see if the maximum fetched rows for this rowset has been reached.
     * @return TRUE if max fetch size for this rowset has been reached.
     */
    public final boolean isMaxFetchSizeExceeded() {
        boolean retVal = false;
        if (getQueryCollection() != null)
            retVal = getQueryCollection().isMaxFetchSizeExceeded();
        return retVal;
    }

    /**
     * Check to see if all the rows have been fetched for this rowset.
     * @return TRUE if all rows are fetched for this Rowset.
     */
    public boolean isFetchComplete() {
        boolean retVal = false;
        if (getQueryCollection() != null)
            retVal = getQueryCollection().isFetchComplete();
        return retVal;
    }

    /**
     * Checks if the rows of this rowset are kept consistent with rows inserted
     * through the view link. Forward only rowsets are never consistent.
     */
    public boolean isAssociationConsistent() {
        // Forward-only rowsets are never consistent. VIEWLINK_MODE_DEFAULT defers to the view
        // object's own setting.
        return mAccessMode != 1 ?
               (mViewLinkMode == VIEWLINK_MODE_DEFAULT ?
                     mQRef.isDefaultAssocConsistent() :
                     mViewLinkMode == VIEWLINK_MODE_CONSISTENT)
               : false;
    }

    void resetQC() {
        resetExecuted();
        mQC = null;
    }

    void resetIterators() {
        for (int i = 0; i < mViews.size(); i++) {
            ViewRowSetIteratorImpl vrsi =
                (ViewRowSetIteratorImpl)mViews.get(i);
            vrsi.refresh(false, true, false);
            vrsi.notifyIteratorReset();
        }
    }


    public int getRowCountInRange() {
        return getDefaultRowSetIterator().getRowCountInRange();
    }

    public void setWhereClauseParams(Object[] values) {
       mHasStateToPassivate = true; // setting this on as the rowset already has some state to be passivated
       mParamsChanged = true;
       mUserParams.clear();
       mWhereParams.clear();

       if (Diagnostic.isOn())
           Diagnostic.println(getName()+" ViewRowSetImpl.setWhereClauseParams caused params changed");

       if (values != null)
           for (int i = 0; i < values.length; i++) {
               setWhereClauseParam(i, values[i]);
           }
    }

    public void setExecuteParameters(Object[] userValues, Object[] paramValues, boolean diffParams) {
        // The execute-time parameters are replaced. With diffParams set, the current parameters
        // stay as they are. Otherwise they are set to copies of the execute-time parameters.
        if (mExecuteUserParams != null )
           mExecuteUserParams.clear();
        else
           mExecuteUserParams = new ArrayList(userValues != null && userValues.length > 0 ? userValues.length : 2);

        if (userValues != null)
           for (int i = 0; i < userValues.length; i++)
              mExecuteUserParams.add(userValues[i]);
        mExecuteParamValues = paramValues;

        // When diffParams is set, the current parameters are left unchanged.
        if(!diffParams) {
           mParamValues = paramValues;
           mUserParams = (ArrayList)mExecuteUserParams.clone();
           if (Diagnostic.isOn()) {
              String p1 = printParamList(mWhereParams);
              String p2 = printParamList(mExecuteUserParams);
              if( !p1.trim().equals(p2.trim()) )
                 Diagnostic.println(getName()+" ViewRowSetImpl.setExecuteParameters, " +
                                                "assigning mWhereParams from mExecuteUserParams\n mWhereParams: \""+p1+"\" mExecuteUserParams: \""+p2+"\"");
           }
           mWhereParams = (ArrayList)mExecuteUserParams.clone();
        }
    }

    private String printParamList(ArrayList list) {
        Class o2Class = ((new Object[2]).getClass());
        StringBuffer ret = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            // Pairs are printed as " name=value", and any other value is printed as it is.
            if ( (o != null) && (o2Class == o.getClass()) ) {
                Object[] o2 = (Object [])o;
                ret.append(" "+o2[0]+"="+o2[1]);
            } else {
                ret.append(" "+o);
            }
        }
        return ret.toString();
    }

    /**
     * Set ViewObject user accessor where clause parameters.
     */
    public void setWhereClauseParam(int index, Object value) {
        // The list is grown so that any index can be set. For example, setting index 3 on an empty
        // list gives four slots, with index 3 filled.
        if (index >= mUserParams.size())
            JboEnvUtil.setSizeInArrayList(mUserParams, index + 1);
        mUserParams.set(index, value);
        doSetWhereClauseParam(index, null, value);
    }

    void doSetWhereClauseParam(int index, String name, Object value) {
        if (Diagnostic.isOn())
           Diagnostic.println(getName()+" ViewRowSetImpl.doSetWhereClause("+index+", "+name+", "+value+")");

        mHasStateToPassivate = true; // setting this on as the rowset already has some state to be passivated
        mParamsChanged = true;

        // handle named parameter binding
        if (getViewObjectImpl().getBindingStyle() == 2) {
            if (name == null) {
                name = Integer.toString(index + 1);
            }

            index = -1;
            for (int j=0;j<mWhereParams.size();j++) {
                Object[] val = (Object[])mWhereParams.get(j);
                if (val != null && name.equals(val[0])) {
                    index = j;
                    break;
                }
            }
            if (index >= 0) {
                mWhereParams.set(index, new Object[] {name, value});
            } else {
                mWhereParams.add(new Object[] {name, value});
            }
        } else {
            if (index >= mWhereParams.size())
                JboEnvUtil.setSizeInArrayList(mWhereParams, index + 1);
            mWhereParams.set(index, value);
        }
    }

    public void refreshWhereClauseParams() {
        // The parameter values are read before setWhereClauseParams(null) clears them below.
        Object[] vals = mUserParams.toArray();
        if (getViewObjectImpl().getBindingStyle() == 2) {
            vals = mWhereParams.toArray();
            setWhereClauseParams(null);
            VariableValueManager varMgr = null;
            for (int j=0;j<vals.length;j++) {
                Object[] nvp = (Object[])vals[j];
                String name = (String)nvp[0];
                if (varMgr == null) {
                    varMgr = getViewObjectImpl().ensureVariableManager();
                }
                Variable var = varMgr.lookupVariable(name);
                if (var == null) {
                    defineNamedWhereClauseParam(name, null, null);
                    var = varMgr.lookupVariable(name);
                }
                // Only variables of kind "where" are rebound. Other kinds with the same name are
                // left alone.
                if ("where".equals(var.getVariableKind())) {
                    setNamedWhereClauseParam(name, nvp[1]);
                }
            }
        } else {
            setWhereClauseParams(vals);
        }
    }

    public void defineNamedWhereClauseParam(String name, Object defaultValue, int[] indices) {
        VariableValueManager varMgr = getViewObjectImpl().ensureVariableManager();
        Variable var = varMgr.lookupVariable(name);
        boolean redefine = false;
        if (var != null) {
            VariableManager varImmMgr = var.getVariableManager();
            // Since var can be defined on parent, make sure this is
            // defined VO's variable itself.
            if (varImmMgr.getVarMgrOwnerBase() != getViewObjectImpl()) {
                var = null;
            }

            else {
                String varKind = var.getVariableKind();
                if (varKind != null && !varKind.equals("where")) {
                    throw new InvalidParamException(CSMessageBundle.class,
                                                    "25064",
                                                    new Object[] { getName(),
                                                    name, varKind });
                }
                if (varKind == null)
                    var.setVariableKind("where");

                var.setExtendedData(indices);
                var.setDefaultValue(defaultValue);
            }
            redefine = true;
        }
        if (var == null) {

            var = varMgr.addVariable(name);
            var.setVariableKind("where");
            var.setExtendedData(indices);
            var.setDefaultValue(defaultValue);
        }

        // When an existing variable is redefined, all parameters are rebuilt. A newly defined
        // variable only has its default value bound.
        if (redefine)
            refreshWhereClauseParams();
        else
            convertNamedWhereClauseParam(var, defaultValue);
    }

    public void removeNamedWhereClauseParam(String name) {
        VariableValueManager varMgr = getViewObjectImpl().getVariableManager();
        if (varMgr == null)
            throw new NoDefException(132, name, getName());
        Variable var = varMgr.findVariable(name);
        VariableManager varImmMgr = var.getVariableManager();
        VariableManagerOwnerBase varOwner = varImmMgr.getVarMgrOwnerBase();
        if (varOwner != getViewObjectImpl())
            throw new InvalidOperException(CSMessageBundle.class,
                                           "25065",
                                           new Object[] { name,
                                           getViewObjectImpl().getName(),
                                           varOwner.getClass().getName() });

        if (!"where".equals(var.getVariableKind()))
            throw new InvalidParamException(CSMessageBundle.class,
                                            "25064",
                                            new Object[] { getName(), name,
                                            var.getVariableKind() });

        varImmMgr.removeVariable(name);
        refreshWhereClauseParams();
    }

    public Object getNamedWhereClauseParam(String name) {
        VariableValueManager varMgr = ensureVariableManager();
        Variable var = varMgr.findVariable(name);

        String varKind = var.getVariableKind();
        if (varKind == null ||
            (!varKind.equals("where") && !varKind.equals("viewcriteria")))
            throw new InvalidParamException(CSMessageBundle.class,
                                            "25064",
                                            new Object[] { getName(), name,
                                            varKind });
        return varMgr.getVariableValue(var);
    }

    public void setNamedWhereClauseParam(String name, Object value) {
          if (Diagnostic.isOn())  Diagnostic.println(getName()+" ViewRowSetImpl.setNamedWhereClauseParam("+name+", "+value+")");
        VariableValueManager varMgr = ensureVariableManager();
        Variable var = varMgr.findVariable(name);

        String varKind = var.getVariableKind();
        if (varKind == null ||
            (!varKind.equals("where") && !varKind.equals("viewcriteria")))
            throw new InvalidParamException(CSMessageBundle.class,
                                            "25064",
                                            new Object[] { getName(), name,
                                            varKind });

        varMgr.setVariableValue(var, value);
    }

    public void skipNamedWhereClauseParam(String name) {
        setNamedWhereClauseParam(name, new WhereClauseParamNoValue());
        refreshWhereClauseParams();
    }

    public Object[] getWhereClauseParams() {
        return getWhereClauseParamArray().toArray();
    }

    private final ArrayList getWhereClauseParamArray() {
       return mWhereParams;
    }

    private final void convertNamedWhereClauseParam(Variable var, Object value) {

        // If the param is of special type NoValue, we just use it as a place
        // holder for a where clause param that will be set later.
        if (value instanceof WhereClauseParamNoValue)
           return;

        int[] indices = (int[])var.getExtendedData();

        // Positional binding needs the indices stored on the variable, and each index gets the
        // same value. If there are no indices, the variable cannot be bound positionally, so an
        // exception is thrown.
        if(getViewObjectImpl().getBindingStyle() != 2) {
          if (indices != null && indices.length > 0) {
              int j;
              for (j = 0; j < indices.length; j++) {
                  doSetWhereClauseParam(indices[j], null, value);
              }
              return;
          }
          throw
                  new InvalidOperException(CSMessageBundle.class,
                                           "25070",
                                           new Object[] { var.getName() });
        }

        doSetWhereClauseParam(-1, var.getName(), value);
    }

    private final void getWhereClauseParamsFromVars() {
        if( hasVariables() ) {
          VariableValueManager varMgr = ensureVariableManager();
          if (varMgr != null) {
              // All unbounded where params
              Variable[] vars = varMgr.getVariablesOfKind("where");
              HashMap varNames = null;
              // Each variable name is converted only once, even if several variables of kind
              // "where" share it.
              for (int j = 0; j < vars.length; j++) {
                  Variable var = vars[j];

                  if (varNames == null)
                      varNames = new HashMap(vars.length);
                  else if (varNames.get(var.getName()) != null)
                      continue;
                  convertNamedWhereClauseParam(var,
                                               varMgr.getVariableValueRaw(var,
                                                   true));
                  varNames.put(var.getName(), var);
              }
          }
        }
    }

    final void getWhereClauseParamsFromVcVars() {
      ViewCriteria[] vcs = getViewObjectImpl().getApplyViewCriterias(ViewCriteria.CRITERIA_MODE_QUERY);
      if (vcs != null && vcs.length > 0) {
          HashMap varNames = new HashMap();
          for (int i = 0; i < vcs.length; i++) {
              ViewCriteria vc = vcs[i];
              Collection vars = vc.getAllBindVariables();
              for (Iterator iter = vars.iterator(); iter.hasNext(); ) {
                  Variable var = (Variable)iter.next();
                  if ("viewcriteria".equals(var.getVariableKind())) {
                      if (varNames == null)
                         varNames = new HashMap();

                      // A name that is shared by several view criteria is bound only once, by the
                      // first criteria that has it.
                      if(varNames.get(var.getName()) == null){
                         convertNamedWhereClauseParam(var,
                                                      ensureVariableManager().getVariableValueRaw(var,
                                                          true));
                         varNames.put(var.getName(), var);
                      }
                  }
              }

              VariableValueManager varMgr = vc.getVariableManager();
              if (varMgr != null) {
                  Variable[] vars1 = varMgr.getDeclaredVariables();
                  for (int j = 0; j < vars1.length; j++) {
                      Variable var = vars1[j];

                      //It is possible that the temporary variables surface at the
                      //ViewCriteria from nested instantiations of the where expressions
                      //on the ViewDef.
                      if(vc.isTemporaryVariableBelongs(var)){
                         if( varNames == null )
                             varNames = new HashMap(vars1.length);

                         if( varNames.get(var.getName()) == null){
                            convertNamedWhereClauseParam(var,
                                                         varMgr.getVariableValueRaw(var, true));
                            varNames.put(var.getName(), var);
                         }
                      }
                  }
              }
          }
      }
    }

    public Object[] getParametersAsStorageTypes(){
       return getParametersAsStorageTypes(null);
    }

    public Object[] getParametersAsStorageTypes(Row[] masterRows){
       return getParametersAsStorageTypes(masterRows, false, false);
    }


    /**
     *
     * @param masterRows     an array of master rows
     * @param executedParams return the from the params set at collection execute(..) time
     * @param isEmptyDetail  is the collection empty
     * @return array of Object's representing values for User specified params, converted to storage types
     */
    private Object[] getParametersAsStorageTypes(Row[] masterRows,
                                                 boolean executedParams, boolean isEmptyDetail){
      Object[] values = getParameters(true, masterRows, executedParams, isEmptyDetail);
      if (values != null) {
         SQLBuilder sqlBuilder = mQRef.getSQLBuilder();

         int bindingStyle = getViewObjectImpl().getBindingStyle();

          for( int i=0; i < values.length; i++ ){

              // With binding style 2, only the value of each pair is converted to its storage
              // type, and the name is kept as it is.
              if (bindingStyle == 2) {
                  Object[] entry = (Object[])values[i];
                  if (entry != null) {
                      entry[1] = sqlBuilder.convertValueToStorageType(entry[1]);
                  }
              } else {
                  values[i] = sqlBuilder.convertValueToStorageType(values[i]);
              }
          }
      }

      return values;
   }

    /**
     * Returns the Row object at this index in the RS. If the collection for the
     * RS is uninitialized, then it returns the null value.
     */
    public Row getRow(int index) {
        QueryCollection qc = getQueryCollection();
        if (qc != null)
            return (Row)qc.get(index);

        return null;
    }

    public Row getRowAtRangeIndex(int index){
        return getDefaultRowSetIterator().getRowAtRangeIndex(index);
    }


    /**
     * Dumps viewrow cache of given iterator.
     */
    public static void dumpViewRowCache(RowSetIterator rsi, Writer out) {
        ViewRowSetImpl vrs = null;
        if(rsi instanceof ViewRowSetIteratorImpl)
            vrs = ((ViewRowSetIteratorImpl)rsi).getRowSetImpl();
        else if( rsi instanceof ViewRowSetImpl)
            vrs = (ViewRowSetImpl)rsi;
        else if( rsi instanceof ViewObjectImpl )
            vrs = (ViewRowSetImpl)((ViewObjectImpl)rsi).getDefaultRowSet();
        if(vrs != null)
          vrs.getQueryCollection().dumpViewRowCache(out);
    }

    protected Row[] getRows(EntityImpl entity) {
        return getQueryCollection().getRows(entity);
    }

    public Row[] findInCacheByKey(Key key, int maxNumOfRows) {
        return doFindInCacheByAltKey(null, key, maxNumOfRows);
    }


    /**
     * The Rowset returned is a new rowset holding the found rows. This can be used
     * to avoid disrupting the current row of the iterator.
     */
    public RowIterator findInCacheByAltKey(String keyName, Key key, int maxNumOfRows) {
       Row[] rows = doFindInCacheByAltKey(keyName, key, maxNumOfRows);
       ViewRowSetImpl rsReturn = null;
       rsReturn = createAndInitRowSetCopy(null);
       setDefalutsForCopiedRowSet(rsReturn);

       // The found rows are put into a new rowset, so the current row of this rowset does not
       // move.
       if( rows != null && rows.length > 0){
          for( int j=0; j < rows.length; j++)
             rsReturn.insertRowAtInternal(j, rows[j], false, true);

          rsReturn.first();
          rsReturn.reset();

          return rsReturn;
       }
       return rsReturn;
    }

    Row[] doFindInCacheByAltKey(String keyName, Key key, int maxNumOfRows) {
        // A maximum of zero asks for no rows, so null is returned.
        if(maxNumOfRows == 0)
            return null;

        key = prepKeyForFind(keyName, key);
        QueryCollection qc = getQueryCollection();
        ArrayList arr;
        if( qc != null ){
            arr = qc.findByKey(keyName, key, maxNumOfRows);
            return (Row[])arr.toArray(new Row[arr.size()]);
        }
        else
            return new Row[0];
    }


    public Row[] findByKey(Key key, int maxNumOfRows){
        return findByKey(key, maxNumOfRows, false);
    }

    public Row[] findByKey(Key key, int maxNumOfRows, boolean skipWhere){
        return findByKey(null, key, maxNumOfRows, skipWhere, false);
    }

    /**
     * The Rowset returned is a new rowset holding the found rows. This can be used
     * to avoid disrupting the current row of the iterator.
     */
    public RowIterator findByAltKey(String keyName, Key key, int maxNumOfRows,
                                    boolean skipWhere) {
        Row[] rows;
        if(maxNumOfRows == 0)
            return null;

        rows = findByKey(keyName, key, maxNumOfRows,skipWhere, false);
        ViewRowSetImpl rsReturn = null;
        rsReturn = createAndInitRowSetCopy(null);
        setDefalutsForCopiedRowSet(rsReturn);

        if( rows != null && rows.length > 0){
           for( int j=0; j < rows.length; j++)
              rsReturn.insertRowAtInternal(j, rows[j], false, true);

           rsReturn.first();
           rsReturn.reset();

           return rsReturn;
        }
        return rsReturn;
    }


    public void findAndSetCurrentRowByKey(Key key, int rangeIndex){
        getDefaultRowSetIterator().findAndSetCurrentRowByKey(key, rangeIndex);
    }

    Key prepKeyForFind(String keyName, Key key) {
        AttributeDef[] keyAttrs = getViewObjectImpl().getAltKeyAttrDefs(keyName);
        Object[] newVals = null;
        int keyAttrCount = key.getAttributeCount();

        if (keyAttrs != null) {
            for (int j = 0; j < keyAttrs.length && j < keyAttrCount; j++) {

                Object keyVal = key.getAttribute(j);
                if (keyVal != null && !(keyVal instanceof NullValue)) {
                    AttributeDef keyAttr = keyAttrs[j];
                    Class keyClass = keyAttr.getJavaType();
                    // A key value that does not match its attribute type is converted to that
                    // type. The array is copied only on the first mismatch, and earlier values are
                    // carried over. If nothing needed converting, the original key is returned.
                    if (!keyClass.isInstance(keyVal)) {
                       // setup the new array
                        if( newVals == null  ){
                           newVals = new Object[ keyAttrCount ];
                           if( j > 0 )
                              System.arraycopy(key.getKeyValues(), 0, newVals, 0, j);
                        }

                        keyVal = ((AttributeDefImpl)keyAttr).convertToJava(keyVal);
                    }
                }
                if( newVals != null )
                   newVals[j] = keyVal;
            }
        }
        return newVals != null ?
               new Key(newVals, key.getSignature(), key.getRowHandle()) :
               key;
    }

    Row[] findByKey(String keyName,
                    Key key,
                    int maxNumOfRows, boolean skipWhere, boolean skipRetrKey){
        key = prepKeyForFind(keyName, key);
        ArrayList found = null;
        boolean isForwardOnly = isForwardOnly();

        if(maxNumOfRows == 0)
            return new Row[0];

        synchronized (getSyncLock()) {
            if( getQueryCollection() != null ){
                Object keyHandle = key.getRowHandle();
                if( keyHandle != null && mQRef.getSignature() == key.getSignature() ) {
                    ViewRowImpl row = (ViewRowImpl)getRowFromHandle(keyHandle);
                    // A row found by handle is accepted only when the key is null or the row's
                    // post state is -1. Any other row found this way is dropped, and the search
                    // continues by key.
                    if( row != null && (key.isNull() || row.getPostState() == Row.STATUS_INITIALIZED)) {
                        found = new ArrayList(2);
                        found.add(row);
                    }
                }
            }
            if( found == null ){
                activateIteratorState(null, true);
                ensureStorage();
                QueryCollection qc = getQueryCollection();
                // The collection is prepared for a query before the search, because searching does
                // not work on a reused collection.
                qc.prepForQuery(true); // Find wont work if the QC is reused

                found = qc.findByKey(keyName, key, maxNumOfRows);
                int numRowsFound = found.size();

                // The database is queried only when fewer than the requested rows were found, or
                // when the maximum is -1 (no limit), and the cache may not hold every matching
                // row.
                if( (maxNumOfRows == -1 || (maxNumOfRows != -1 && numRowsFound < maxNumOfRows)) ){
                    if( !qc.isFetchComplete()||getViewObjectImpl().getMaxFetchSize() != -1 ||
                        isForwardOnly ){
                       if( !skipRetrKey ){
                          // A single cached row with an exactly matching key is returned without
                          // querying the database.
                          if( numRowsFound == 1 ){
                             Row r = (Row)found.get(0);
                             Key pk = r.getKey();
                             if( pk != null && pk.equals(key) )
                                return new Row[]{r};
                          }
                          Row[] rows;
                          if( keyName == null ) {
                              if( !skipWhere )
                                 rows = getViewObjectImpl().retrieveByKey(this, key, maxNumOfRows);
                              else
                                 rows = getViewObjectImpl().retrieveByKey(this, key, maxNumOfRows, skipWhere);
                          } else
                              rows = getViewObjectImpl().retrieveByKey(this, keyName,
                                                                              key, maxNumOfRows,
                                                                              skipWhere);

                          int numRowsFromDB = rows.length;
                          // Rows retrieved from the database may already be in the
                          // found list from the cache; only add those not found yet.
                          ArrayList toBeAdded = new ArrayList(numRowsFromDB > 0 ? numRowsFromDB : 2);
                          for (int j = 0; j < numRowsFromDB; j++) {
                             ViewRowImpl r = (ViewRowImpl)rows[j];
                             // Rows that were already found in the cache are skipped. New rows are
                             // added to the collection, unless the rowset is forward only. The
                             // count stops at the maximum.
                             if(!isAlreadyFound(found, r)){
                                if( !isForwardOnly ){
                                   r = (ViewRowImpl)insertRowAtInternal(-1, r, false, false);
                                   r.setPostState((byte)1); // mark the current state.
                                }
                                toBeAdded.add(r);
                                if (maxNumOfRows != -1 && ++numRowsFound >= maxNumOfRows)
                                   break;
                             }
                          }

                          int addedCount = toBeAdded.size();
                          if( addedCount > 0 ){
                             for( int j=0; j < addedCount; j++ )
                                found.add(toBeAdded.get(j));
                             // The row count of the collection is increased by the rows added
                             // here.
                             qc.earlyRowCount(addedCount);
                          }
                       }
                    }
                }
            }
            return (Row[])found.toArray(new Row[found.size()]);
        }
    }

    public RowIterator findByViewCriteria(ViewCriteria criteria, int maxNumOfRows, int queryMode){
        if(maxNumOfRows == 0)
            return null;

        synchronized(getSyncLock()){
           activateIteratorState(null, true);
           ensureStorage();
           int critMode = criteria.getCriteriaMode();
           ViewObjectImpl finderVO = null;

           // The list's starting size is capped at 100, and is 10 when there is no maximum.
           ArrayList found = new ArrayList( maxNumOfRows > 0 ? (maxNumOfRows > 100 ? 100 : maxNumOfRows) : 10);

           ViewObjectImpl vo = getViewObjectImpl();

           // Do not allow entity cache scanning in the case where the view def has more than 1 entity.
           if ((vo.getEntityDefCount() > 1) && (queryMode & 2) != 0)
                 queryMode ^= 2;

           try {
              // Change the viewCriteria to "CACHE" Mode so it returns the proper clause ( ie. without :bind vars )
              criteria.setCriteriaMode(ViewCriteria.CRITERIA_MODE_CACHE | critMode);

              boolean isForwardOnly = isForwardOnly();

              QueryCollection qc = getQueryCollection();
              if( (queryMode & 1) != 0){
                 String critStr =  getViewObjectImpl().buildViewCriteriaClauses(criteria).getClauseForCache();

                 RowMatch rowMatch = critStr != null ? new RowMatch(critStr) : null;
                 int noFetchedRows = qc.getFetchedRowCount();

                 ViewRowImpl row;
                 for( int j=0; j < noFetchedRows; j++ ){
                    row = (ViewRowImpl)getRow(j);
                    if( rowMatch == null || rowMatch.rowQualifies(row) )
                       found.add(row);
                 }
              }

              int numRowsFound = found.size();
              if( (queryMode & 2) != 0 ||
                  (queryMode & 4) != 0){

                 finderVO = vo.createFinderVO("_findByVC_");
                 finderVO.setQueryMode(queryMode);
                 finderVO.setRangeSize(maxNumOfRows);
                 finderVO.applyViewCriteria(criteria);

                 VariableValueManager rowSetVM = ensureVariableManager();
                 VariableValueManager findVOVM = finderVO.ensureVariableManager();

                 // The rowset's variables are copied into the finder view object, so that the
                 // criteria there see the same bind values. Names the finder already defines keep
                 // their own values.
                 Variable[] vars = rowSetVM.getVariables();
                 for (int i = 0; vars != null && i < vars.length; i++) {
                    if (findVOVM.lookupVariable(vars[i].getName()) == null) {
                       Variable var = findVOVM.addVariable(vars[i].getName());
                       var.setVariableKind(vars[i].getVariableKind());
                       var.setDefaultValue(vars[i].getDefaultValue());
                       var.setExtendedData(vars[i].getExtendedData());
                       var.setJavaType(vars[i].getJavaType());
                       var.setTransientExpression(vars[i].getTransientExpression());
                       findVOVM.setVariableValue(var, rowSetVM.getVariableValue(vars[i]));
                    }
                 }
                 Row[] rows = finderVO.getAllRowsInRange();

                 ArrayList toBeAdded = new ArrayList(rows.length > 0 ? rows.length : 2);
                 for (int j = 0; j < rows.length; j++) {
                    ViewRowImpl r = (ViewRowImpl)rows[j];
                    // Skip rows that were already found in the cache.
                    if(!isAlreadyFound(found, r)){
                       if( !isForwardOnly ){
                          r = (ViewRowImpl)insertRowAtInternal(-1, r, false, false);
                          r.setPostState((byte)1); // mark the current state.
                       }
                       toBeAdded.add(r);
                       if (maxNumOfRows != -1 && ++numRowsFound >= maxNumOfRows)
                          break;
                    }
                 }

                 int addedCount = toBeAdded.size();
                 if( addedCount > 0 ){
                    for( int j=0; j < addedCount; j++ )
                       found.add(toBeAdded.get(j));
                    qc.earlyRowCount(addedCount);
                 }
              }
           } finally {
             // Reset VCs criteria mode
             criteria.setCriteriaMode(critMode);
             // The temporary finder view object is always removed, even if the search throws.
             if( finderVO != null )
                 finderVO.remove();
           }
           ViewRowSetImpl rsReturn = null;
           rsReturn = createAndInitRowSetCopy(null);
           setDefalutsForCopiedRowSet(rsReturn);

           if( found.size() > 0 ){
              for( int j=0; j < found.size(); j++)
                 rsReturn.insertRowAtInternal(j, (Row)found.get(j), false, true);

              rsReturn.first();
              rsReturn.reset();
           }
           return rsReturn;
        }
    }


     public Key createKey(AttributeList nvp) {
        return mQRef.createKey(nvp);
     }


    /**
     * Find the rows that have the given entity row handle.
     */
    public Row[] findByEntity(int eRowHandle, int pMaxRows){
       return getDefaultRowSetIterator().findByEntity(eRowHandle, pMaxRows);
    }


    private ViewLink findViewLinkForMasterViewRowSet(RowSetIterator view) {
        ViewObject masterVO = view.getRowSet().getViewObject();
        ViewLink[] links = ((ViewObjectImpl)masterVO).getViewLinks();
        for (int i = 0; i < links.length; i++) {
            if (links[i].getSource() == masterVO)
                return links[i];
        }
        return null;
    }

    public Object[] getParameters(boolean nullValueFlag){
        return getParameters(nullValueFlag, null);
    }

    /**
     * Get rowset parameters if any from user and user/ViewLink.
     * @param nullValueFlag if FALSE, return NULL objects in place of NULL values
     *                                substitute the wild card for String keys
     * @param masterRows the master Row's
     */
    public Object[] getParameters(boolean nullValueFlag, Row[] masterRows){
      return getParameters(nullValueFlag, masterRows, false, false);
    }

    /**
     *
     * @param nullValueFlag NULL values substituted with NullValue objects
     * @param masterRows master rows used
     * @param executedParameters use paramaters set during execute(...) on the collection
     * @param isEmptyDetail the collection detail is empty
     * @return array of Objects representing values for parameters set through ViewRowSet's where clause params and also those from master rows
     */
    private Object[] getParameters(boolean nullValueFlag, Row[] masterRows,
                                   boolean executedParameters, boolean isEmptyDetail) {

        // Named variables and view criteria variables are converted into mWhereParams first, so
        // that the parameter array read below already includes their current values.
        getWhereClauseParamsFromVars();
        getWhereClauseParamsFromVcVars();

        ArrayList srcValues = null;
        int srcValuesSize = 0;
        Object[] paramValues =
           executedParameters ? mExecuteParamValues : mParamValues;
        if( paramValues != null  ){
           // When isForScan is set, the rowset's explicit values are not added here. getRowFilter
           // appends them after the other parameters instead.
           if( !getViewObjectImpl().isForScan()  ){
              if( paramValues.length > 0 ){
                 srcValuesSize = paramValues.length;
                 srcValues = new ArrayList(srcValuesSize);
              }
              for( int j=0; j < srcValuesSize; j++ )
                 srcValues.add(paramValues[j]);
           }
        }
        else {
           // Values passed in through setParamValues take the place of the master key values and
           // the effective-date values. The view link values are only read from the masters when
           // no explicit values are set.
           srcValues = getMasterKeyValues(nullValueFlag, masterRows, isEmptyDetail);
           if( getViewObjectImpl().getViewDef().isEffectiveDated() ){
               if (!executedParameters)
                   setEffectiveDateValue(null);
               ArrayList effDtParams = getEffectiveDateParameters(masterRows);
               // The effective-date values are placed in front of the master key values. For
               // example, a date d and a foreign key fk give [d, fk]. If either list is null, the
               // other one is used on its own.
               if (srcValues != null && effDtParams != null)
                   effDtParams.addAll(srcValues);
               srcValues = effDtParams;
           }
           srcValuesSize = srcValues != null ? srcValues.size() : 0;
        }

        ArrayList userParams = executedParameters ? mExecuteUserParams : getWhereClauseParamArray();
        if(srcValuesSize == 0 && userParams.size() == 0)
           return null;

        // now fill in all the parameters.
        Object[] allParamValues = new Object[ srcValuesSize + userParams.size() ];
        // The result always puts the user where-clause parameters first and the master or
        // effective-date values after them. For example, two user parameters and one view link
        // value give the array [user0, user1, fk0]. Whatever binds this array relies on that
        // order.
        int i = 0;
        for(int j=0; j < userParams.size(); j++)
           allParamValues[i++] = userParams.get(j);
        for(int j=0; j < srcValuesSize; j++ )
           allParamValues[i++] = srcValues.get(j);

        return allParamValues;
    }




    ArrayList getMasterKeyValues(boolean nullValueFlag, Row[] masterRows,
                                 boolean isEmptyDetail) {
        ArrayList srcValues = null;

        if (mMasterViews.size() > 0) {
            ArrayList srcAttributes =
                mQRef.getViewLinkSourceAttributes();
            ArrayList srcLinks = mQRef.getViewLinksForSourceAttributes();
            ArrayList dstAttributes = mQRef.getViewLinkDestinationAttributes();

            if (srcAttributes != null) {
                Object fkValue = null; // Foreign Key attr values
                for (int i = 0; i < srcAttributes.size(); i++) {
                    // An empty detail gets one null for each source attribute, so that the
                    // parameter count still matches.
                    if (isEmptyDetail) {
                       if(srcValues == null)
                          srcValues = new ArrayList(srcAttributes.size());
                       srcValues.add(null);
                    }
                    else{
                        ViewAttributeDefImpl viewAttr =
                            (ViewAttributeDefImpl)srcAttributes.get(i);
                        ViewLinkImpl vl = (ViewLinkImpl)srcLinks.get(i);

                        Row masterRow = null;
                        // A master row passed in for this link's source view object is used first.
                        // If there is none, the current row of the master iterator is used.
                        if (masterRows != null && vl != null) {
                            ViewRowImpl candRow = null;
                            for (int j = 0; j < masterRows.length; j++) {
                                ViewRowImpl toCheck =
                                    (ViewRowImpl)masterRows[j];
                               if (toCheck != null &&
                                   toCheck.getViewObject() == vl.getSource()) {
                                   candRow = toCheck;
                                   break;
                               }
                            }
                            if (candRow != null)
                               masterRow = candRow;
                        }

                        if (masterRow == null) {
                            int masterRSIIndx = getMasterRSIIndex(i, viewAttr.getViewDef());
                            ViewRowSetIteratorImpl rsi =
                                (ViewRowSetIteratorImpl)mMasterViews.get(masterRSIIndx);
                            masterRow = rsi.getCurrentRow();
                            // When there is no current master row and mExecuteMaster is set, the
                            // master is executed and its first row is used.
                            if ( (masterRow == null) && mExecuteMaster &&
                                 !rsi.getRowSetImpl().isExecuted() ){
                               rsi.getRowSetImpl().execute(false, false);
                               masterRow = rsi.first();
                            }

                            if (masterRows != null)
                                masterRows[masterRSIIndx] = masterRow;
                        }

                        fkValue = null;
                        // A source attribute with index -1 is not part of the master view. In that
                        // case its value is read from the master's entity, and null is used if the
                        // entity cannot be read.
                        if (viewAttr.getIndex() == -1 && masterRow != null) {
                          if (Diagnostic.isOn())
                            Diagnostic.println("ViewRowSetImpl: WARNING - Foreign key "+
                                               "\"" + viewAttr.getName() + "\"" +
                                               " not found on ViewObject " +
                                               "\"" + ((ViewRowImpl)masterRow).getViewObject().getName() + "\"");
                            try {
                                Entity masterEO =
                                        viewAttr.getEntityInstance(masterRow);
                                fkValue =
                                        masterEO.getAttribute(viewAttr.getAttributeDefImpl().getIndex());
                            } catch (RuntimeException ex) {
                                // cannot get Entity, which is probably secured.
                                fkValue = null; // Use null key value.
                            }
                        } else {
                            fkValue =
                                    masterRow == null ? null : masterRow.getAttribute(viewAttr.getIndex());
                        }

                        // Null values are converted only when nullValueFlag is set. An association
                        // that goes through an intersection uses the intersection columns' types.
                        if ((fkValue != null || nullValueFlag) && vl != null) {
                          if( vl.qoAssoc.getSourceEnd().mDBObjectName == null )
                             fkValue =
                                    ((ViewAttributeDefImpl)dstAttributes.get(i)).convertToJava(fkValue);
                          else {
                             AttributeDefImpl[] intersectCols =
                                    vl.mReversedUsage ? vl.qoAssoc.getDestinationEnd().getIntersectAttrs() :
                                    vl.qoAssoc.getSourceEnd().getIntersectAttrs();
                             fkValue =
                                    ((AttributeDefImpl)intersectCols[i]).convertToJava(fkValue);
                          }
                        }

                        if (getViewObjectImpl().getBindingStyle() == 2) {
                            // need to force named binding on name/value pair
                            String bindName =
                                getViewObjectImpl().getViewDef().appendBindingNameForAttr(null,
                                    viewAttr).toString();
                            // With named binding, each foreign key value is wrapped as a
                            // [bindName, value] pair.
                            fkValue = new Object[] { bindName, fkValue };
                        }

                        if(srcValues == null)
                           srcValues = new ArrayList(srcAttributes.size());
                        srcValues.add(fkValue);
                    }// if ( !isEmptyDetail)
                }
            }// if (srcAttributes != null)
        }// if ( mMasterViews.size() > 0)
        return srcValues;
    }


    /**
     * Initializes the foreign key values of the given row from the view link
     * destination attributes.
     */
    AttributeList initForeignKeyValues(Row row) {
         ArrayList dstAttrs = mQRef.getViewLinkDestinationAttributes();
         if ( mQC == null || dstAttrs == null || dstAttrs.size() == 0 ){
            return new AttributeListImpl();
         }
         return initForeignKeyValues(row, dstAttrs, getRowInitValues(null));
    }



    AttributeList initForeignKeyValues(Row row, ArrayList dstAttrs,
                                       AttributeList keyValues){
       int size = 0;
       int attrCount = 0;

       if( keyValues != null && (attrCount = keyValues.getAttributeCount()) > 0 ){
          ViewAttributeDefImpl[] vAttrArr =
              new ViewAttributeDefImpl[mQRef.getAttributeCount()];


            for( int i=0; i<attrCount; i++ ){
                Object keyVal = keyValues.getAttribute(i);
                // Entity and collection values are skipped. Every other key value is written into
                // the row's entity, or into the row itself when the attribute is not persistent,
                // and is then recorded for the reference update.
                if( !(keyVal instanceof EntityImpl) && !(keyVal instanceof QueryCollection) ){

                    ViewAttributeDefImpl viewAttr =
                        (ViewAttributeDefImpl)dstAttrs.get(i);
                    EntityImpl entity = viewAttr.getEntityInstance(row);
                    if (entity != null) {
                        entity.populateAttributeAsChanged(viewAttr.mAttrDesc.mIndex,
                                                          viewAttr.convertToJava(keyVal));
                    }
                    else {
                       if (viewAttr.mKind != 0) { // Populate non-persistent attrs in the row itself
                          ((ViewRowImpl)row).populateAttributeAsChanged(viewAttr.mIndex,
                                  viewAttr.convertToJava(keyVal));
                       }
                    }
                    vAttrArr[size++] = viewAttr;
                }
          }
             try{
                mQRef.updateReferenceEntities(null, null, size, null, vAttrArr, new Row[]{row}, true);
             }
             catch( RowNotFoundException ex ){
                 // Swallow the exception. Presumably this is occuring on a new row.
             }

       }
       return keyValues;
    }


    /*
     * Get the initial values of the entity attributes at the new
     * row instance creation time.
     */
    AttributeList getRowInitValues(AttributeList initValList){
       if( mQRef.getViewDef().isFinderView() ){
          ViewLink[] viewLinks = mQRef.getViewLinks();
          // Any one view link can be used to get the "where clause" and we pick the first one.
          if( viewLinks.length > 0 &&
                ((ViewLinkImpl)viewLinks[0]).getViewLinkDef().getEntityAssociationReference() != null )
             return new AttributeListImpl();
       }

       AssociationDefImpl assocAccDef = getViewObjectImpl().getAssocAccessorDef();
       if( assocAccDef != null ){
           ArrayList dstAttributes = mQRef.getViewLinkDestinationAttributes();
           AttributeListImpl nvp = null;

           RowFilter rowFilter = getQueryCollection().getRowFilter();
           if( rowFilter != null ){
               Object[] initValues = rowFilter.getRowInitValues();
               if( initValues != null && dstAttributes != null ){
                  int initValuesLen = dstAttributes.size();
                  // The row-init values in the filter end with the destination values. For
                  // example, five values and two destination attributes give j = 3, which reads
                  // initValues[3] and initValues[4].
                  int j = initValues.length - initValuesLen;

                  if( initValList == null ){
                     initValList = new AttributeListImpl(initValuesLen);
                  }

                  for( int i=0; i < initValuesLen; i++,j++ ){
                       String attrName = ((AttributeDefImpl)dstAttributes.get(i)).getName();
                       // Values already given by the caller are kept.
                       if( initValList.getAttribute(attrName) == null )
                           initValList.setAttribute(attrName, initValues[j]);
                  }
               }
           }
       }

       if(initValList == null)
          initValList = new AttributeListImpl();

       if (mMasterViews.size() > 0) {
           ArrayList srcAttributes =
               mQRef.getViewLinkSourceAttributes();
           if (srcAttributes != null && srcAttributes.size() > 0) {
               Row row;
               ViewAttributeDefImpl viewAttr;

               ArrayList dstAttributes = mQRef.getViewLinkDestinationAttributes();
               for (int i = 0; i < srcAttributes.size(); i++) {
                   String attrName =
                           ((ViewAttributeDefImpl)dstAttributes.get(i)).getName();
                   if (initValList.getAttribute(attrName) == null) {
                       viewAttr = (ViewAttributeDefImpl)srcAttributes.get(i);

                       Object fkValue = null;
                       // A rowset created as temporary storage by a collection takes the foreign
                       // key values from its filter, not from the master iterators.
                       if (mIsOwnedByQC) {
                           Object[] initValues =
                                   getQueryCollection().getRowFilter().getRowInitValues();
                           fkValue = initValues[i];
                       } else {
                           int masterRSIIndx = getMasterRSIIndex(i, viewAttr.getViewDef());
                           ViewRowSetIteratorImpl view =
                               (ViewRowSetIteratorImpl)mMasterViews.get(masterRSIIndx);

                           row = view.getCurrentRow();
                           if (viewAttr.getIndex() == -1 && row != null) {
                               if (Diagnostic.isOn())
                                 Diagnostic.println("ViewRowSetImpl: WARNING - Foreign key "+
                                                    "\"" + viewAttr.getName() + "\"" +
                                                    " not found on ViewObject " +
                                                    "\"" + view.getRowSetImpl().getViewObjectImpl().getName() +
                                                    "\"");
                                   try {
                                       Entity masterEO =
                                               viewAttr.getEntityInstance(row);
                                       fkValue =
                                               masterEO.getAttribute(viewAttr.getAttributeDefImpl().getIndex());
                                   } catch (RuntimeException ex) {
                                       // cannot get Entity, which is probably secured.
                                       fkValue = null; // Use null key value.
                                   }
                           } else {
                               fkValue =
                                       row == null ? null : row.getAttribute(viewAttr.getIndex());
                           }

                       }

                       initValList.setAttribute(attrName, fkValue);
                   }
               }
           }
       }

       if( mAssocOwnerEntity != null && mAssocDef != null ){
           // When the owner's association attribute is still null, the owner entity is passed
           // under "<association>.<end>", so that the new row can be linked to it.
           if( mAssocDef.isAssocAttrNull(mAssocOwnerEntity) ){
               if( initValList == null )
                  initValList = new AttributeListImpl(1);
               initValList.setAttribute(mAssocDef.getAssociation().getName() + "." + mAssocDef.getEndName(),
                                        mAssocOwnerEntity);
           }
       }

       return initValList;
    }


    void ensureStorage() {
        // Storage is also created for an existing collection that has no attribute columns yet.
        if (mQC == null || mQC.getAttributeCount() <= 0) {
            synchronized (getSyncLock()) {
               // Reading the attribute count makes sure the view definition's attributes are
               // resolved before the column list is built.
               getViewObjectImpl().getAttributeCount(); // trigger ViewDef metadata  resolve.
               if (mQC == null) {
                  RowFilter rowFilter = getRowFilter(null);
                  initAndRegisterQC(false, true, rowFilter);
               }

               mQC.createColumnList();
            }
        }
    }

    /**
     * Removes pending event propagation and refreshes event propagation on the iterators.
     * @return boolean true if any iterator's propagation returned true.
     */
    boolean refreshEventPropagation() {
        // All pending propagations are removed first. The method then stops at the first iterator
        // that reports a change.
        getViewObjectImpl().propagateEvent(ViewObjectImpl.EVENT_PROPAGATION_REMOVE); // remove any and all pending or unregistered ones.

        for(int j=0; j < mViews.size(); j++){
            ViewRowSetIteratorImpl rsi = (ViewRowSetIteratorImpl)mViews.get(j);
            if( rsi != null && rsi.refreshEventPropagation() )
                return true;
        }
        return false;
    }

    /**
     * Get the array of master rows for the given detail collection
     * @param masterRow pass by masterRow
     */
    private Row[] getMasterRowsForRefreshRowSet(Row masterRow) {

        ArrayList srcLinks = mQRef.getViewLinksForSourceAttributes();

        // Slot i is filled only when link i's source is the view object of the master row. All
        // other slots stay null.
        Row[] masterRows = new Row[srcLinks.size()];
        for (int i = 0; i < srcLinks.size(); i++) {
            ViewLinkImpl vl = (ViewLinkImpl)srcLinks.get(i);
            if (((ViewRowImpl)masterRow).getViewObject() == vl.getSource()) {
                masterRows[i] = masterRow;
            }
        }

        return masterRows;
    }


    /**
     * Refresh the rowset and fire any events.
     * @param event
     */
    void refreshRowSet(JboEvent event) {
        boolean notify = false;
        boolean iterReset = false;
        Row[] masterRows = null;

        // Event type 0 of a management event resets the iterators in the same way a range refresh
        // does.
        if( event instanceof RowSetManagementEvent &&
            ((RowSetManagementEvent)event).getEventType() == 0 )
            iterReset = true;
        if( (event instanceof RangeRefreshEvent || iterReset)){
            if( isExecuted() ){
                mQRef.clearQueryCollectionCache(this);
                mQC = null;
                notify = true;
                // If the master has no current row, the rowset is left with an empty,
                // fetch-complete collection and nothing is queried.
                if( iterReset || ((RowSetIterator)event.getSource()).getCurrentRow() == null ){
                   initAndRegisterQC(false, true, getRowFilter(null));
                   resetIterators();
                   mQC.setFetchComplete(true);
                   return;
                }
            }
        }

        else if (event instanceof UpdateEvent) {
            UpdateEvent updEvent = (UpdateEvent)event;
            Row updRow = updEvent.getRow();
            // When mReceiveAllInsertEvents is set, a change to a source attribute on a master row
            // re-executes the detail for that row right away.
            if( mReceiveAllInsertEvents &&
                mQRef.isSourceAttribute(updEvent.getChangedAttrIndices()) && mMasterViews.size() > 0 ){
               masterRows = getMasterRowsForRefreshRowSet(updRow);
               resetExecuted();
               execute(false, true, false, true, false, masterRows);
               return;
            }
            else if( updRow == ViewObjectImpl.getImplObject(event.getSource()).getCurrentRow() &&
                     mQRef.isSourceAttribute(updEvent.getChangedAttrIndices()) )
               notify = true;
        }
        else if (event instanceof NavigationEvent) {
            notify = true;
            if( mReceiveAllInsertEvents && mMasterViews.size() > 0 ){
              NavigationEvent navEvent = (NavigationEvent)event;
              Row navRow = navEvent.getRow();
              masterRows = getMasterRowsForRefreshRowSet(navRow);
              resetExecuted();
              execute(false, true, false, true, false, masterRows);
              return;
            }
        }
        else if( event instanceof DeleteEvent){
            if( ((RowEvent)event).getRowIndex() ==
                ViewObjectImpl.getImplObject(event.getSource()).getCurrentRowIndex() )
               notify = true;
        }
        if (!notify)
         return;

        // A retained view link accessor is re-executed at once. Otherwise the rowset is only
        // marked as not executed, and runs again on its next access.
        if (!getViewObjectImpl().isViewLinkAccessorRetained())
            resetExecuted();
        else {
            mNotifiedRefresh = false;
            execute(false, true, false, true, false, null);
        }
        /* notify the views to refresh rows that they point to properly */
        notifyRefresh(false, true, true, true, true, masterRows);


    }


    /**
     * Check if the given row is already found in this rowset's list.
     * @param rowArr row found thru 'fetched rows'
     */
    private boolean isAlreadyFound(ArrayList rowArr, ViewRowImpl row) {
       // Rows are compared by key, not by identity.
       Key key = row.getKey();
       for(int i=0; i < rowArr.size(); i++){
          ViewRowImpl existingRow = (ViewRowImpl)rowArr.get(i);
          if( existingRow.getKey().equals(key) )
             return true;
       }
       return false;
   }


    public void printActiveObjsTab(PrintWriter pw){
        getQueryCollection().printActiveObjsTab(pw);
    }

    public void printRUChain(PrintWriter pw){
        getQueryCollection().printRUChain(pw);
    }

    public void printColl(PrintWriter pw, int printFlag) {
        getQueryCollection().printColl(pw, printFlag);
    }

    public int[] getCollMgmtInfo(){
        if( mQC != null )
            return mQC.getCollMgmtInfo();
        else
            return null;
    }

   /**
    * Set RowSet activation state.
    */
   void setRowSetActivationRequired(RowSetStateHolder rsh){
       mRowSetState = rsh;
   }

    /**
     * Activate the pending rowset state, executing the rowset if it was executed
     * when its state was saved.
     */
    final void activateRowSetState(){

        if( mRowSetState == null )
            return;

        synchronized( getSyncLock() ){
           RowSetStateHolder rsState = mRowSetState;
           // The pending state is cleared before executing, so that the execute path, which calls
           // back into activation, does not run it a second time.
           mRowSetState = null;

           if( rsState.mExecuted && !mExecuted ){
               // Execute with the previously executed parameters
               // (the default iterator's pending state is held aside: the execute would apply it
               // before the rows are there and then reset it)
               ViewRowSetIteratorImpl rsi = getDefaultRowSetIteratorInternal();
               IteratorStateHolder iterState = (rsi != null) ? rsi.getIteratorState() : null;
               if( rsi != null )
                   rsi.restoreIteratorState(null);
               execute(true, true, true, false, false, null);
               if( rsi != null )
                   rsi.restoreIteratorState(iterState);

               QueryCollection qc = getQueryCollection();
               // Enough rows are fetched to cover the unposted rows.
               if( qc != null && qc.getUnpostedRowCount() > 0 )
                  qc.fetch(qc.getUnpostedRowCount()-1);
           }
        }
    }


    /**
     * Activate the rowset state and then the default iterator's state.
     * @param node
     */
    final void activateIteratorState(Element node, boolean clearIteratorState){

        if( mRowSetState != null && node != null ){
           NodeList transientNodes = node.getElementsByTagName("cd");
           // The pending rowset state is applied only when the node contains "cd" children or has
           // cli="1".
           if( transientNodes.getLength() > 0 ||
               "1".equals(node.getAttribute("cli")) ){
              RowSetStateHolder rsh = mRowSetState;
              activateRowSetState();
              if( node != null && !hasDefaultRowSetIterator() )
                  getDefaultRowSetIterator().setIteratorActivationRequired(rsh);
           }
        }

        if( hasDefaultRowSetIterator() )
           getDefaultRowSetIterator().activateIteratorState(node, clearIteratorState);
    }

    /**
     * Return the iterator state of the default iterator for this rowset
     */
    final IteratorStateHolder getIteratorState(){
       IteratorStateHolder iteratorState = null;
       if( hasDefaultRowSetIterator() )
           iteratorState = getDefaultRowSetIterator().getIteratorState();
       return iteratorState;
    }

    public Row[] getFilteredRows(RowQualifier qualifier){
        return getDefaultRowSetIterator().getFilteredRows(qualifier);
    }

    public Row[] getFilteredRowsInRange(RowQualifier qualifier){
        return getDefaultRowSetIterator().getFilteredRowsInRange(qualifier);
    }

    public Row[] getFilteredRows(String attrName, Object attrValue){
        return getDefaultRowSetIterator().getFilteredRows(attrName, attrValue);
    }

    public Row[] getFilteredRowsInRange(String attrName, Object attrValue){
        return getDefaultRowSetIterator().getFilteredRowsInRange(attrName, attrValue);
    }

    /**
     * @see ViewObject.setPassivationEnabled(...)
     */
    public void setPassivationEnabled(boolean flag) {
       if( getViewObjectImpl().isInternal() )
          throw new InvalidOperException(CSMessageBundle.class,
                                   "25061",
                                   new Object[] { getName() });
       mPassivate = flag;
    }


    public boolean isPassivationEnabled() {
        return mPassivate;
    }

    public void setPassivationEnabledInternal(boolean flag) {
        mPassivate = flag;
    }

    boolean isReceiveAllInsertEvents() {
        return mReceiveAllInsertEvents;
    }

   /**
    * Indicate that the rowset should re-execute on update or navigation events
    * from its master.
    * @param b
    */
    public void setReceiveAllInsertEvents(boolean b) {
        mReceiveAllInsertEvents = b;
    }

    /**
     * Does this rowset have state to be passivated, such as where clause parameters,
     * access mode or view link mode.
     *
     * @return true if there is some unpassivated state in the rowset.
     */
    final boolean hasStateToPassivate(){
       return mHasStateToPassivate;
    }

    void setStateToPassivate(boolean flag){
        mHasStateToPassivate = flag;
    }


    /*
     * Return true if the where clause parameters have changed.
     */
    final boolean hasParamsChanged(){
        return mParamsChanged;
    }

   /**
    * Return the variable manager. This can be null for a rowset that does not have
    * variables declared.
    */
   public VariableValueManager getVariableManager() {
       return mVariableManager;
   }

   /**
    * Check if the rowset has some variables defined over it. These would be
    * part of the parent viewobject.
    */
   public boolean hasVariables() {
       // The rowset has variables if it has its own manager, or if its view object has variables.
       if( mVariableManager != null )
           return true;
       return getViewObjectImpl().hasVariables();
   }


    public VariableValueManager ensureVariableManager() {
        if (mVariableManager == null) {
            VariableValueManager parentVarMgr =
                getViewObjectImpl().ensureVariableManager();
            // The rowset's manager uses the view object's manager as its parent.
            mVariableManager =
                    new VariableValueManagerImpl(this, new VariableValueManager[] {
                                             parentVarMgr }) {
                           protected void populateVariableValue(Variable var,
                                                                Object value) {
                               super.populateVariableValue(var, value);
                               if ("where".equals(var.getVariableKind())) {
                               }// end if
                           }
                       };
        }// end if
        return mVariableManager;
    }

   public Class getMessageBundleClass(){
      return getViewObjectImpl().getMessageBundleClass();
   }

   /**
    * Get the resources of the view object of this RowSet.
    */
   public ResourceBundleDef getResourceBundleDef(){
      return getViewObjectImpl().getResourceBundleDef();
   }

    /**
     * Cancels the query issued by the current rowset.
     * @return boolean true if the query was cancelled and false otherwise.
     */
    public boolean cancelQuery() {
        if (mQC != null) {
            return mQC.cancelQuery();
        }// end if
        return false;
    }

    void setAssociationAccessorInfo(AssociationDefImpl assocDef,
                                    Row masterRow) {
        // The association owner is recorded only when the master is an entity whose cache retains
        // association accessors. Otherwise both fields keep their earlier values.
        if ( masterRow != null && masterRow instanceof EntityImpl &&
            ((EntityImpl)masterRow).getEntityCache().isAssociationAccessorRetained() ) {
            mAssocDef = assocDef;
            mAssocOwnerEntity = (EntityImpl)masterRow;
        }
    }

    void createEntityAssociations(ViewRowImpl vrow) {
        EntityImpl[] ents = vrow.getEntities();
        if (ents != null) {
            for (int i = 0; i < ents.length; i++) {
                // Each inserted entity of the association's other end is linked back to the owner
                // entity.
                if (ents[i].getEntityDef() ==
                    mAssocDef.getOtherAssociationEnd().getOwner()) {
                    mAssocOwnerEntity.setAssociatedEntity(mAssocDef.getIndex(), ents[i]);
                }
            }
        }
    }

    // =============  Serialization Interfaces ============================
    /**
     * Returns a copy of this current rowset and all its row data.
     * @note This is a very expensive operation because it uses XML
     * to serialize all the rows in this rowset. Copied rowset
     * can have lesser attributes than the source rowset.
     * @param voAttrMap the attributes to consider for copy per view definition.
     *        Pass null to get default set.
     * @param options copy options
     * @return new RowSet consisting of the rows serialized using
     * this rowset.
     */
    public RowSet deepCopy(HashMap voAttrMap, long options) {
        ViewObjectImpl vo = (ViewObjectImpl)getViewObject();
        ViewDefImpl voDef = vo.getViewDef();
        if (voAttrMap == null) {
            voAttrMap = new HashMap();
            ArrayList filterAttribs = new ArrayList();
            AttributeDef[] availableAttribs = voDef.getAttributeDefs();
            for (int i = 0; i < availableAttribs.length; i++) {
                // When no attribute map is given, the copy includes the non-key attributes whose
                // kind is not 2 and not 6.
                if ((!availableAttribs[i].isPrimaryKey()) &&
                    (availableAttribs[i].getAttributeKind() != 2) &&
                    (availableAttribs[i].getAttributeKind() != 6)) {
                    filterAttribs.add(availableAttribs[i]);
                }
            }
            if (filterAttribs.size() > 0) {
                AttributeDef[] argAttributes =
                    (ViewAttributeDefImpl[])filterAttribs.toArray(new ViewAttributeDefImpl[filterAttribs.size()]);
                voAttrMap.put(voDef.getFullName(), argAttributes);
            }
        }
        long xmlOptions = 2;
        if ((options & 2) != 0L) {
            xmlOptions = 3;
        }

        Node serializedXML = writeXML(xmlOptions, voAttrMap);

        if (Diagnostic.isOn()) {
            Diagnostic.println("Deep Copy XML of RowSet " + getName());
            JboXMLUtil.streamXMLNodeToString(serializedXML);
        }

        // Row validation is switched off while the rows are loaded from XML, and switched back on
        // after the defaults are set.
        ViewRowSetImpl copyRS =
            (ViewRowSetImpl)createAndInitRowSetCopy(null);
        copyRS.setRowValidation(false);
        ((ViewObjectImpl)getViewObject()).updateRowSetFromXML((XMLElement)serializedXML,
                                                              -2,
                                                              copyRS, true);
        setDefalutsForCopiedRowSet(copyRS);
        copyRS.reset();
        copyRS.setRowValidation(true);
        return copyRS;
    }

    /**
     * Create a ViewRowSet
     */
    private ViewRowSetImpl createAndInitRowSetCopy(String name) {
        ViewObject vo = getViewObject();
        ViewRowSetImpl rsReturn =
            (ViewRowSetImpl)vo.createRowSet(null);
        rsReturn.initQueryCollection(true, getRowFilter(null));
        return rsReturn;
    }

    /**
     * set defaults post-processing for a newly created (copied) rowset
     */
    private void setDefalutsForCopiedRowSet(ViewRowSetImpl rs) {
        // A copied rowset is marked as executed and fetch-complete, so that reading it never runs
        // a query.
        rs.setExecuted();
        QueryCollection qcReturn = rs.getQueryCollection();
        qcReturn.setFetchComplete(true);
        qcReturn.setExecuted(true);
        rs.first(); // set the currentRowIndex
        // A range size of -1 shows every row of the copied rowset.
        rs.setRangeSize( -1);
    }

    
    private Object getEffectiveDateFromMasters(Row[] masterRows) {
        Object effectiveDate = null;
        if (masterRows != null) {
            for (int i = 0; i < masterRows.length; i++) {
                ViewRowImpl masterRow =
                    (ViewRowImpl)masterRows[i];
                ViewDefImpl masterDef =
                    masterRow != null ? masterRow.getViewDef() : null;
                if (masterRow != null && masterDef != null &&
                    masterDef.isEffectiveDated()) {
                    effectiveDate = masterRow.getAttributeInternal(masterDef.getEffectiveDateTransientAttr().getIndex());
                    if (effectiveDate != null)
                        return effectiveDate;
                }
            }
        }
        return effectiveDate;
    }
    
    private ArrayList getEffectiveDateParameters(Row[] masterRows) {
        ViewDefImpl vDef = getViewObjectImpl().getViewDef();
        Object effectiveDate = getEffectiveDateValue(masterRows);
        if (effectiveDate != null) {
          ArrayList effDtValues = new ArrayList();
          if(getViewObjectImpl().getBindingStyle() != 2) {
            EntityReference[] eRefs = vDef.getEntityReferences();
            for (int i = 0; i < eRefs.length; i++) {
                EntityDefImpl entityDef = eRefs[i].getEntityDef();
                if (entityDef.isEffectiveDated()) {
                    effDtValues.add(effectiveDate);
                }
            }
           
          }
          else {
            String bindName = JboNameUtil.getDefaultBindingName(vDef.getEffectiveDateTransientAttrName());
            effDtValues.add(new Object[] {bindName, effectiveDate});
          }
          return effDtValues;
       
        }
        return null;

    }

    Object getEffectiveDateValue(Row[] masterRows) {
        AttributeDefImpl effDtTransAttr = getViewObjectImpl().getViewDef().getEffectiveDateTransientAttr();

        Object effDtValue = null;
        Object effDtValueFromVar = null;
        VariableValueManager varMgr = ensureVariableManager();
        Variable effDtVar = varMgr.lookupVariable(EFFECTIVE_DATE_VALUE_VARIABLE_NAME);
        // The effective date is taken from the first effective-dated master row that has one, then
        // from the EFFECTIVE_DATE variable, then from the SysEffectiveDate property, and finally
        // from the current date in the session locale.
        effDtValue = getEffectiveDateFromMasters(masterRows);

        if (effDtVar != null) {
            effDtValueFromVar = varMgr.getVariableValue(effDtVar);
            if (effDtValue == null) {
                effDtValue = effDtValueFromVar;
            }
        }

        if (effDtValue == null) {
            effDtValue =
                    getViewObjectImpl().getRootApplicationModule().getProperty("SysEffectiveDate");
            if (effDtValue == null) {
                Calendar cal =
                    Calendar.getInstance(getViewObjectImpl().getRootApplicationModule().getSession().getLocale());
                effDtValue = new Date(cal.getTimeInMillis());
            }
        }
        if (effDtValue != null) {
           effDtValue = effDtTransAttr.convertToJava(effDtValue);
        }
       // The variable is written only when the value differs by reference from its current value.
       if(effDtValue != effDtValueFromVar)
          setEffectiveDateValue(effDtValue);
        return effDtValue;
    }

    void setEffectiveDateValue(Object effectiveDate) {
        VariableValueManager varMgr = ensureVariableManager();
        VariableImpl effDtVar =
                (VariableImpl)varMgr.lookupVariable(EFFECTIVE_DATE_VALUE_VARIABLE_NAME);
        if (effDtVar == null) {
            effDtVar =
                    (VariableImpl)varMgr.addVariable(EFFECTIVE_DATE_VALUE_VARIABLE_NAME);
            // The variable is hidden, so it does not appear as a user-facing parameter.
            effDtVar.setProperty("DISPLAYHINT","Hide"); // This must remain a String displayHint value.
        }// end if
        varMgr.setVariableValue(effDtVar, effectiveDate);
    }

    public Object getProperty(String hintName){
       Object val = super.getProperty(hintName);
       // A property not set on the rowset falls back to the view object's value.
       if( val == null )
          return getViewObject().getProperty(hintName);
       return val;
    }

    public Hashtable getProperties(){
       Hashtable ht = getViewObject().getProperties();
       Hashtable rsHT = super.getProperties();
       // Rowset properties are copied over the view object's properties, so rowset values win
       // where both define the same name.
       ht.putAll(rsHT);
       return ht;
   }
}

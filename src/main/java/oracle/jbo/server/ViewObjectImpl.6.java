package oracle.jbo.server;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.CriteriaClauses;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.ValidationException;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaItem;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewCriteriaImpl;
import oracle.jbo.domain.NullValue;

/** Implementation class for ViewObject.
 */
public class ViewObjectImpl extends oracle.jbo.server.ComponentObjectImpl implements
                                                                       ViewCriteriaClauseBuilder,
                                                                       oracle.jbo.RowMatchBindValueSupplier,
                                                                       oracle.jbo.ViewCriteriaManager,
                                                                       oracle.jbo.common.ViewObjectDynAttr,
                                                                       oracle.jbo.common.ws.WSRowSetIteratorMarshaller,
                                                                       oracle.jbo.common.ws.WSRowSetMarshaller,
                                                                       oracle.jbo.server.TransactionPostListener,
                                                                       oracle.jbo.server.TransactionListener,
                                                                       oracle.jbo.server.EntityListener,
                                                                       oracle.jbo.ViewObject {
    protected oracle.jbo.server.ViewDefImpl mViewDef;
    protected String mUserDefinedQuery; // should be set to null when the query changes

    protected oracle.jbo.server.ViewRowSetImpl mViewRowSet;
    // Attribute definitions of this instance; mAttrDefsTab indexes them by name
    // for views with many attributes.
    protected oracle.jbo.server.ViewAttributeDefImpl[] mAttrDefs;
    private ArrayList mChangedAttrDefs;
    protected int[] mChangedAttrIndices;
    protected HashMap mAttrDefsTab;

    /** Key attribute refrences
     */
    protected oracle.jbo.server.ViewAttributeDefImpl[] mKeyAttrRefs;

    /** stores the status for dynamic changes to key attribute definitions
     */
    boolean mKeyModified; // flag to indicate changes to key def

    private int mMaxFetchSize;

    /** A set of set queryMode flags.
     */
    private int mQueryMode;

    /** Container that performs criteria bookkeeping
     */
    private oracle.jbo.server.ViewCriteriaManagerImpl mCriteriaManager;

    /** Secondary RowSet instances that are created by user code
     */
    private ArrayList mUserRowSets;

    /** Controls the behavior of user defined query
     */
    private int mFullSqlMode;

    /** Caches the lookup viewrowset object for the bykey finder
     */
    private ViewRowSetImpl mByKeyFinderRS;

    /** If true, rows are managed by their primary key.
     */
    private boolean mManageRowsByKey;

    private boolean mIsForScan;
    private AttributeDef[] mScanRowFilterAttributeDefs;

    /** Sets the maximum number of rows fetched for this ViewObject.
     * Values below -1 are rejected.
     */
    public void setMaxFetchSize(int size) {
        if (size < -1) {
            throw new IllegalArgumentException();
        }
        mMaxFetchSize = size;
    }

    // methods from interface ViewObject

    /** Returns a set of set queryMode bit flags.
     */
    public int getQueryMode() {
        return mQueryMode;
    }

    public void setQueryMode(int queryMode) {
        boolean isQueryThruEntity;
        // Flag 4 is refused when the view definition queries through entities. The result of
        // isQueryThruEntity is kept for the default chosen below.
        if ((isQueryThruEntity = getViewDef().isQueryThruEntity()) && ((queryMode & 4) != 0)) {
            throw new InvalidParamException(CSMessageBundle.class, "25066", new Object[] { getName() });
        }

        if (queryMode == 0) {
            // Zero is replaced by a default, 2 through entities and 4 otherwise, so a stored mode
            // is never zero after this call.
            queryMode = (isQueryThruEntity ? 2 : 4);
        }

        // Only a real change is stored and marks the query changed. Setting the same mode again
        // does nothing.
        if (mQueryMode != queryMode) {
            mQueryMode = queryMode;
            setQueryAsChanged(true);
        }
    }

    public void addQueryMode(int queryMode) {
        // Unlike setQueryMode, this ORs the flags in without the entity check and without marking
        // the query changed.
        mQueryMode |= queryMode;
    }

    // methods related to the criteria manager

    public ViewCriteria createViewCriteria() {
        return new ViewCriteriaImpl(MetaObjectManager.getSingleton(), this);
    }

    /**
     * Returns true when there is no criteria or the criteria applies to the query.
     */
    protected boolean addViewCriteriaToWhereClause() {
        ViewCriteria vc = getViewCriteria();
        return (vc == null ? true : vc.isCriteriaForQuery());
    }

    /** Lazily creates the criteria manager.
     */
    public ViewCriteriaManagerImpl getViewCriteriaManager() {
        if (mCriteriaManager == null) {
            mCriteriaManager = new ViewCriteriaManagerImpl(this);
        }
        return mCriteriaManager;
    }

    /** Delegates to criteria manager.
     */
    public void applyViewCriteria(ViewCriteria criteria) {
        // With no current criteria and none given, nothing is delegated and the query is not
        // marked changed.
        if ((getViewCriteria() == null) && (criteria == null)) {
            return;
        }

        getViewCriteriaManager().applyViewCriteria(criteria);
        criteriaChanged(null);
    }

    public void clearViewCriterias() {
        // Without a manager no criteria can be applied, so nothing is cleared and no manager is
        // created.
        if (mCriteriaManager != null) {
            mCriteriaManager.clearViewCriterias();
            criteriaChanged(null);
        }
    }

    /** Delegates to criteria manager.
     */
    public ViewCriteria getViewCriteria() {
        return getViewCriteriaManager().getViewCriteria();
    }

    public ViewCriteria getViewCriteria(String name) {
        return getViewCriteriaManager().getViewCriteria(name);
    }

    public void putViewCriteria(String name, ViewCriteria vc) {
        try {
            getViewDef().validateViewCriteria(vc);
        } catch (ValidationException e) {
            if (Diagnostic.isOn()) {
                Diagnostic.println(e.getMessage());
            }

            // A criteria that fails validation is not stored and raises nothing to the caller; its
            // message is printed only when diagnostics are on.
            return;
        }

        getViewCriteriaManager().putViewCriteria(name, vc);
    }

    public ViewCriteria removeViewCriteria(String name) {
        // The name is first taken out of the applied names, which also marks the query changed,
        // and only then removed from the manager.
        removeApplyViewCriteriaName(name);

        return getViewCriteriaManager().removeViewCriteria(name);
    }

    /** Delegates to criteria manager.
     */
    public String[] getApplyViewCriteriaNames() {
        // Answers an empty array without creating a manager when none exists yet; the other
        // getters with this test behave the same way.
        return (mCriteriaManager != null ? mCriteriaManager.getApplyViewCriteriaNames() : new String[0]);
    }

    public void setApplyViewCriteriaNames(String[] names) {
        getViewCriteriaManager().setApplyViewCriteriaNames(names);
        criteriaChanged(null);
    }

    public void setApplyViewCriteriaName(String name) {
        setApplyViewCriteriaNames(new String[] { name });
    }

    /*
     * Delegated to the criteria manager.
     */
    public String[] getApplyJoinedViewCriteriaNames() {
        return (mCriteriaManager != null ? mCriteriaManager.getApplyJoinedViewCriteriaNames() : new String[0]);
    }

    public void setApplyJoinedViewCriteriaNames(String[] names) {
        // Unlike setApplyViewCriteriaNames, this does not call criteriaChanged.
        getViewCriteriaManager().setApplyJoinedViewCriteriaNames(names);
    }

    /** Returns the result reported by the criteria manager.
     */
    public boolean removeApplyViewCriteriaName(String name) {
        boolean retVal = getViewCriteriaManager().removeApplyViewCriteriaName(name);
        criteriaChanged(null);

        return retVal;
    }

    public ViewCriteria[] getApplyViewCriterias(int criteriaMode) {
        return (mCriteriaManager != null ? mCriteriaManager.getApplyViewCriterias(criteriaMode) : new ViewCriteria[0]);
    }

    public String[] getAllViewCriteriaNames() {
        return getViewCriteriaManager().getAllViewCriteriaNames();
    }

    public String[] getAvailableViewCriteriaNames() {
        return getViewCriteriaManager().getAvailableViewCriteriaNames();
    }

    public ViewCriteria[] getAllViewCriterias() {
        return (mCriteriaManager != null ? mCriteriaManager.getAllViewCriterias() : new ViewCriteria[0]);
    }

    public void setViewCriteriaAdapter(ViewCriteriaAdapter adapter) {
        getViewCriteriaManager().setCriteriaAdapter(adapter);
    }

    // methods from the interface ViewCriteriaClauseBuilder
    public CriteriaClauses buildViewCriteriaClauses(ViewCriteria vc) {
        return getViewCriteriaManager().buildViewCriteriaClauses(vc);
    }

    public String getViewCriteriaClause() {
        ViewCriteria vc = getViewCriteria();

        if (vc != null) {
            return getViewCriteriaManager().getViewCriteriaClause(vc.isCriteriaForQuery());
        }

        return null;
    }

    public String getViewCriteriaClause(boolean forQuery) {
        // attribute definitions are initialized lazily
        if (mAttrDefs == null) {
            initViewAttributeDefImpls();
        }

        // Still null when no view definition was available to build the attributes from, in which
        // case no clause is produced.
        if (mAttrDefs != null) {
            return getViewCriteriaManager().getViewCriteriaClause(forQuery);
        }

        return null;
    }

    public oracle.jbo.CriteriaAdapter getCriteriaAdapter() {
        return null;
    }

    public String getCriteriaItemClause(ViewCriteriaItem vci) {
        return null;
    }

    public void criteriaChanged(ViewCriteria vc) {
        // The user-defined query is dropped only when mFullSqlMode is 0; any other mode keeps it
        // across criteria changes.
        if (mFullSqlMode == 0) {
            mUserDefinedQuery = null;
        }

        setQueryAsChanged(4100);
    }

    static String vlAccResultAttrName(AttributeDef attrDef) {
        // For an attribute named Dept this gives "Dept__viewlink_result__".
        return attrDef.getName() + "__viewlink_result__";
    }

    private void initViewAttributeDefImpls() {
        // Returns at once when there is no view definition or the definitions already exist. The
        // same test is repeated inside the lock so that only one thread builds them.
        if ((mViewDef == null) || (mAttrDefs != null)) return;
        synchronized(getSyncLock()) { // double checked locking
            if ((mViewDef == null) || (mAttrDefs != null)) return;
           
            // An empty array is stored before the definitions are resolved. A call made on this
            // thread while they are being built passes the reentrant lock, sees a non-null
            // mAttrDefs and returns at the check above instead of building them a second time.
            mAttrDefs = new ViewAttributeDefImpl[0];
            if (!mViewDef.isDefResolved()) {
                ViewUsageHelper.createViewAttributeDefImpls(getDefaultRowSet());
            }

            AttributeDefImpl[] attrArr = mViewDef.getAttributeDefImpls();

            ArrayList keyAttrRefs = new ArrayList(4);
            mAttrDefs = new ViewAttributeDefImpl[attrArr.length];

            // a name lookup table is only built for views with many attributes
            if (attrArr.length > 15) {
                // A name table exists only for views with more than 15 attributes; smaller views
                // have none. The capacity is twice the count: 16 attributes give 32 buckets, which
                // hold all 16 entries under the default 0.75 load factor without a rehash.
                mAttrDefsTab = new HashMap(attrArr.length * 2);
            }

            boolean isRuntimeSQLGeneration = isRuntimeSQLGeneration();
            boolean isSelectAllAttributes = isSelectAllAttributes();
            ArrayList forceActiveAttributes = new ArrayList(); // a list of attr names that will be forced active
            for (int i = 0; i < attrArr.length; i++) {
                ViewAttributeDefImpl viewAttrDef = (ViewAttributeDefImpl)attrArr[i];
                // Called only for its effect; the returned value is not used.
                viewAttrDef.getEntityAttributeDef();

                if (isRuntimeSQLGeneration && (viewAttrDef.isSelected() || isSelectAllAttributes)) {
                    // [1] runtime SQL generation on
                    // [2]  and either (a) attr is selected or
                    //                 (b) all attributes are selected
                    forceActiveAttributes.add(viewAttrDef.getName());
                }

                mAttrDefs[i] = viewAttrDef;
                if (mAttrDefsTab != null) {
                    mAttrDefsTab.put(mAttrDefs[i].getName(), mAttrDefs[i]);
                }

                // set the key refs
                if (viewAttrDef.isPrimaryKey()) {
                    keyAttrRefs.add(viewAttrDef);
                }
            }

            // This runs after the loop, so every attribute is already in mAttrDefs and in the name
            // table when the selected names are forced active.
            selectAttributeDefsInternal((String[])forceActiveAttributes.toArray(new String[0]), true, null, null);
          
            // One slot per attribute, sized after mAttrDefs is complete.
            mChangedAttrIndices = new int[mAttrDefs.length];
            mKeyAttrRefs =
                (ViewAttributeDefImpl[])keyAttrRefs.toArray(new ViewAttributeDefImpl[keyAttrRefs.size()]);

           // create accessor handlers
            if (isViewLinkAccessorRetained()) {
                processViewLinkAccessors();
            }
        }
    }

    // Attribute definition processing methods.

    /** gets the attr def instance of the comp obj whose name is attrInstance.getName().
     * But this creates a new instance if it was not already created
     *
     */
    private ViewAttributeDefImpl ensureCloned(ViewAttributeDefImpl vAttrDefInstance) {
        ViewAttributeDefImpl vAttrDefUniversal =
            (ViewAttributeDefImpl)mViewDef.findAttributeDef(vAttrDefInstance.getName());

        // Identity with the definition's own attribute means this instance still shares it.
        // Copying first keeps later changes through the returned object off the shared definition.
        if (vAttrDefInstance == vAttrDefUniversal) {
            // clone the attr
            vAttrDefInstance = new ViewAttributeDefImpl();
            vAttrDefInstance.cloneAttribute(vAttrDefUniversal);
            // kind of a check-in of this attribute
            mAttrDefs[vAttrDefInstance.getIndex()] = vAttrDefInstance;
            if (mAttrDefsTab != null) mAttrDefsTab.put(vAttrDefInstance.getName(), vAttrDefInstance);

            // Every copy is recorded in mChangedAttrDefs. An attribute that is already a copy
            // skips this block and is returned unchanged.
            if (mChangedAttrDefs == null) mChangedAttrDefs = new ArrayList(10);
            mChangedAttrDefs.add(vAttrDefInstance);
        }
        return vAttrDefInstance;
    }

    /** query helper methods
     */
    public boolean isForScan() {
        return mIsForScan;
    }

    void setForScan(boolean b) {
        mIsForScan = b;
    }

    public AttributeDef[] getScanRowFilterAttributeDefs() {
        return mScanRowFilterAttributeDefs;
    }

    void setScanRowFilterAttributeDefs(AttributeDef[] attrDefs) {
        mScanRowFilterAttributeDefs = attrDefs;
    }

    public void setKeyAttributeDefs(int[] keyIndices) {
        if (keyIndices == null) keyIndices = new int[0];

        int length = keyIndices.length;
        int orgLength = getKeyAttributeDefs().length;
        int curIndex = 0;
        for (int i = 0; i < orgLength; i++) {
            // An existing key attribute counts as kept only when it matches the next unmatched
            // entry of keyIndices, so retained attributes must keep their current key order. With
            // a current key at indices 2 and 5, keyIndices {2, 7} keeps 2 and checks 5 as dropped.
            if ((curIndex < length) && (mKeyAttrRefs[i].getIndex() == keyIndices[curIndex])) {
                curIndex++;
            } else {
                EntityReference ref = mKeyAttrRefs[i].getEntityReference();
                if (ref != null && ref.isDeleteParticipant() && mKeyAttrRefs[i].mAttrDesc.mPrimaryKey) {
                    // a primary key attribute of a delete-participant entity reference may not be dropped from the key
                    throw new JboException("Required attribute '" + mKeyAttrRefs[i].getName() + "' as a key constituent");
                }
            }
        }

        // This is only reached when the loop above rejected nothing, so a call that throws leaves
        // the key attributes as they were.
        innerSetKeyAttributeDefs(keyIndices);
        // Runs after the new key is installed, so the reset sees the new key attributes.
        resetState();
    }

    void innerSetKeyAttributeDefs(int[] keyIndices) {
        int length = keyIndices.length;
        ViewAttributeDefImpl[] keyAttrs = new ViewAttributeDefImpl[length];

        if (mAttrDefs == null) {
            initViewAttributeDefImpls();
        }
        
        for (int i = 0; i < length; i++) {
            // Each entry indexes mAttrDefs directly, and an out-of-range index throws here. The
            // new array is filled before it replaces mKeyAttrRefs, so such a failure keeps the old
            // key.
            keyAttrs[i] = mAttrDefs[keyIndices[i]];
        }
        mKeyAttrRefs = keyAttrs;
        mKeyModified = true;

        invalidateRuntimeSQL();

        // keep the key finder row set (if instantiated) on the same key attributes
        if (mByKeyFinderRS != null) {
            ((ViewObjectImpl)mByKeyFinderRS.getViewObject()).mKeyAttrRefs = mKeyAttrRefs;
            ((ViewObjectImpl)mByKeyFinderRS.getViewObject()).invalidateRuntimeSQL();
        }
    }

    /** Returns whether rows are managed by their primary key.
     */
    public boolean isManageRowsByKey() {
        return mManageRowsByKey;
    }

    public void setManageRowsByKey(boolean manageRowsByKey) {
        mManageRowsByKey = manageRowsByKey;
    }

    // RowSet methods implemented by ViewObject

    public oracle.jbo.RowSet getRowSet() {
        return this;
    }

    public RowSetIterator getRowSetIterator() {
        return this;
    }

    public oracle.jbo.Row next() {
        return getDefaultRowSet().next();
    }

    public oracle.jbo.Row previous() {
        return getDefaultRowSet().previous();
    }

    public oracle.jbo.Row first() {
        return getDefaultRowSet().first();
    }

    public oracle.jbo.Row last() {
        return getDefaultRowSet().last();
    }

    public boolean doesRowFilterMatch(Row[] masterRows, Object[] rowFilterValues) {
        return getDefaultRowSet().doesRowFilterMatch(masterRows, rowFilterValues);
    }

    public Object[] refreshCollection(Row[] masterRows, boolean resetIter, boolean fillUpRange) {
        return getDefaultRowSet().refreshCollection(masterRows, resetIter, fillUpRange);
    }

    public void reset() {
        getDefaultRowSet().reset();
    }

    public boolean hasNext() {
        return getDefaultRowSet().hasNext();
    }

    public boolean hasPrevious() {
        return getDefaultRowSet().hasPrevious();
    }

    public boolean isRangeAtBottom() {
        return getDefaultRowSet().isRangeAtBottom();
    }

    public boolean isRangeAtTop() {
        return getDefaultRowSet().isRangeAtTop();
    }

    public int getFetchedRowCount() {
        return getDefaultRowSet().getFetchedRowCount();
    }

    public int getRowCount() {
        return getDefaultRowSet().getRowCount();
    }

    public long getEstimatedRowCount() {
        return getDefaultRowSet().getEstimatedRowCount();
    }

    public long getDeferredEstimatedRowCount() {
        return getDefaultRowSet().getDeferredEstimatedRowCount();
    }

    public long getDetailEstimatedRowCount(Row[] masterRows) {
        return getDefaultRowSet().getDetailEstimatedRowCount(masterRows);
    }

    public Object[] getRowFilterValues() {
        if (mViewRowSet == null) {
            return null;
        }

        return getDefaultRowSet().getRowFilterValues();
    }

    public void setRowFilterValues(Object[] rowFilterValues) {
        if (mViewRowSet != null) {
            getDefaultRowSet().setRowFilterValues(rowFilterValues);
        }
    }

    // Methods in RowSetIterator

    public oracle.jbo.common.SvcMsgIteratorState getCliIteratorState() {
        return null;
    }

    /** Prepare for Batched Message
     */
    public void prepareForBatchMode(oracle.jbo.common.SvcMsgIteratorState iteratorState, boolean setCurrentRow) {
        if (mViewRowSet != null) {
            getDefaultRowSet().prepareForBatchMode(iteratorState, setCurrentRow);
        }
    }

    public int setRangeSize(int size) {
        return getDefaultRowSet().setRangeSize(size);
    }

    public int getRangeSize() {
        // Before a default row set exists, this answers 1 without calling getDefaultRowSet.
        // getRangeStart answers -1 and getRowFilterValues answers null in the same case.
        if (mViewRowSet == null) {
            return 1;
        }

        return getDefaultRowSet().getRangeSize();
    }

    public int getRangeStart() {
        if (mViewRowSet == null) {
            return -1;
        }

        return getDefaultRowSet().getRangeStart();
    }

    public int setRangeStart(int start) {
        return getDefaultRowSet().setRangeStart(start);
    }

    public int scrollRange(int amount) {
        return getDefaultRowSet().scrollRange(amount);
    }

    public int scrollToRangePage(int amount) {
        return getDefaultRowSet().scrollToRangePage(amount);
    }

    public int getEstimatedRangePageCount() {
        return getDefaultRowSet().getEstimatedRangePageCount();
    }

    public int scrollRangeTo(Row row, int index) {
        return getDefaultRowSet().scrollRangeTo(row, index);
    }

    public Row getRow(Key key) {
        return getDefaultRowSet().getRow(key);
    }

    public Row getRowAtRangeIndex(int index) {
        return getDefaultRowSet().getRowAtRangeIndex(index);
    }

    public Row getRowFromHandle(Object hdl) {
        return getDefaultRowSet().getRowFromHandle(hdl);
    }

    public void removeRowHandle(Object hdl) {
        getDefaultRowSet().removeRowHandle(hdl);
    }

    public oracle.jbo.Row getCurrentRow() {
        return getDefaultRowSet().getCurrentRow();
    }

    public int getCurrentRowIndex() {
        return getDefaultRowSet().getCurrentRowIndex();
    }

    public int getCurrentRowSlot() {
        return getDefaultRowSet().getCurrentRowSlot();
    }

    public int getIterMode() {
        return getDefaultRowSet().getIterMode();
    }

    public void setIterMode(int mode) {
        getDefaultRowSet().setIterMode(mode);
    }

    public boolean isRowValidation() {
        return getDefaultRowSet().isRowValidation();
    }

    public void setRowValidation(boolean flag) {
        getDefaultRowSet().setRowValidation(flag);
    }

    /** This method is a RowSetIterator method. It means, the current row ptr
     * might move to another ViewRow, while the underlying iterator remains same.
     */
    public boolean setCurrentRow(Row row) {
        return getDefaultRowSet().setCurrentRow(row);
    }

    public boolean setCurrentRowAtRangeIndex(int index) {
        return getDefaultRowSet().setCurrentRowAtRangeIndex(index);
    }

    /**
     * Creates and initializes a new row.
     */
    public Row createAndInitRow(AttributeList initVals) {
        return getDefaultRowSet().createAndInitRow(initVals);
    }

    public Row createRow() {
        return getDefaultRowSet().createRow();
    }

    public void insertRow(Row row) {
        getDefaultRowSet().insertRow(row);
    }

    public void insertRowAtRangeIndex(int index, Row row) {
        getDefaultRowSet().insertRowAtRangeIndex(index, row);
    }

    public void removeCurrentRow() {
        getDefaultRowSet().removeCurrentRow();
    }

    public void removeCurrentRowFromCollection() {
        getDefaultRowSet().removeCurrentRowFromCollection();
    }

    public oracle.jbo.Row removeCurrentRowAndRetain() {
        return getDefaultRowSet().removeCurrentRowAndRetain();
    }

    public int getRangeIndexOf(Row row) {
        return getDefaultRowSet().getRangeIndexOf(row);
    }

    public Enumeration enumerateRowsInRange() {
        return getDefaultRowSet().enumerateRowsInRange();
    }

    public Row[] getAllRowsInRange() {
        return getDefaultRowSet().getAllRowsInRange();
    }

    public Row[] getNextRangeSet() {
        return getDefaultRowSet().getNextRangeSet();
    }

    public Row[] getPreviousRangeSet() {
        return getDefaultRowSet().getPreviousRangeSet();
    }

    // Other methods from ViewObject
    public ViewObject getViewObject() {
        return this;
    }

    public boolean setMasterRowSetIterator(RowSetIterator masterRSI) {
        return getDefaultRowSet().setMasterRowSetIterator(masterRSI);
    }

    public boolean removeMasterRowSetIterator(RowSetIterator masterRSI) {
        return getDefaultRowSet().removeMasterRowSetIterator(masterRSI);
    }

    public RowSetIterator[] getMasterRowSetIterators() {
        return getDefaultRowSet().getMasterRowSetIterators();
    }

    public RowSet[] getDetailRowSets() {
        // Without a definition this throws even when no row set exists yet. With a definition but
        // no row set it gives an empty array.
        if (getDef() == null) {
            throw new InvalidObjAccessException(111, getName());
        }
        return (mViewRowSet != null ? getDefaultRowSet().getDetailRowSets() : new RowSet[0]);
    }

    public RowSet createDetailRowSet(String rsName, String linkDefName) {
        return getDefaultRowSet().createDetailRowSet(rsName, linkDefName);
    }

    public void addListener(Object listener) {
        getDefaultRowSet().getDefaultRowSetIterator().addListener(listener);
    }

    public void removeListener(Object listener) {
        if (mViewRowSet != null) {
            getDefaultRowSet().removeListener(listener);
        }
    }

    public void addManagementListener(RowSetManagementListener listener) {
        getDefaultRowSet().getDefaultRowSetIterator().addManagementListener(listener);
    }

    public void removeManagementListener(RowSetManagementListener listener) {
        if (mViewRowSet != null) {
            getDefaultRowSet().removeManagementListener(listener);
        }
    }

    /* creates a secondary rowset and keeps track of it
     */
    public RowSet createRowSet(String name) {
        RowSet rs = createViewRowSet(name, false);
        mUserRowSets.add(rs);
        return rs;
    }

    public RowSetIterator createRowSetIterator(String name) {
        return getDefaultRowSet().createRowSetIterator(name);
    }

    public RowSetIterator[] getRowSetIterators() {
        return getDefaultRowSet().getRowSetIterators();
    }

    public RowSetIterator findRowSetIterator(String rsiName) {
        return getDefaultRowSet().findRowSetIterator(rsiName);
    }

    public int getRowCountInRange() {
        return getDefaultRowSet().getRowCountInRange();
    }

    public Key buildKey(Object[] values) {
        // A null array gives a null key rather than an empty one.
        if (values == null) {
            return null;
        }

        Object[] newVals = new Object[values.length];
        AttributeDef[] keyDefs = getKeyAttributeDefs();

        // Values line up with the key attributes by position. More values than key attributes
        // throws, and fewer builds a key over only the leading attributes.
        for (int j = 0; j < values.length; j++) {
            Object val = values[j];

            // Null and NullValue entries are kept as given. A value already of the attribute's
            // Java type is kept too; any other value, such as a String for an Integer key
            // attribute, goes through convertToJava.
            if ((val != null) && (!(val instanceof NullValue))) {
                Class cls = keyDefs[j].getJavaType();

                if (!cls.isInstance(val)) {
                    val = ((AttributeDefImpl)keyDefs[j]).convertToJava(val);
                }
            }
            newVals[j] = val;
        }

        return new Key(newVals);
    }


}

package oracle.jbo.server;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.RowComparator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.SortCriteria;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

/**
 * Keeps this view object's query state, attribute selection and row sets in step with its view
 * definition, which setDef installs.
 */
public class ViewObjectImpl
  extends ComponentObjectImpl
  implements ViewCriteriaClauseBuilder, RowMatchBindValueSupplier, ViewCriteriaManager, ViewObjectDynAttr,
             WSRowSetIteratorMarshaller, WSRowSetMarshaller, TransactionPostListener, TransactionListener,
               EntityListener, ViewObject
{
    /**
     * Fetch modes of the view object.
     */
    public static final byte FETCH_AS_NEEDED = 0; // Fetch upto requested row - don't fetch all rows
    public static final byte FETCH_ALL = 1; // Fetch all rows on query execute
    public static final byte FETCH_DEFAULT = 2; // Use ViewDef Based Fetch Mode

    /**
     * Modes for generating the full SQL: plain, or augmented.
     */
    public static final int FULLSQL_MODE_NO_AUGMENTATION = 0;
    public static final int FULLSQL_MODE_AUGMENTATION = 1;

    public static final String PROPERTY_DEFERRED_ESTIMATED_ROWCOUNT = "DeferEstimatedRowCountProperty";

    protected ViewDefImpl mViewDef;
    private boolean mIsNameGenerated;
    private boolean mIsInternal;

    // clause flags taken from the view definition
    private int mSelectFlags;
    private int mFromFlags;
    private int mWhereFlags;

    protected ArrayList mAssocRefs;
    
    protected String mOptimizerHint;

    protected String mAssocFromClause;
    protected String mAssocClause;

    protected String mUserDefinedQuery;

    protected String mOrderBy;
    private String mSortBy;
    private SortCriteria[] mSortCriteria;
    private SortCriteria[] mDBSortCriteria;
    private boolean mDBSortCriteriaRemoved;
    private String mSelect;
    private String mFrom;
    protected String mWhere;

    private boolean mNestedSelectForFullSql;
    private int mViewLinkAccessorRetained;
    private RowMatch mRowQualifier;
    private RowMatch mRowMatchFromViewCriteria;

  
    // The default row set of the view object. This may be null.
    protected ViewRowSetImpl mViewRowSet;

    protected ViewAttributeDefImpl[] mAttrDefs;
    private ArrayList mChangedAttrDefs;
    private MapInfo[] mMapInfo;
    private int mCalcAttrCount;
  
    protected int mChgAttrIndUseCount;
    protected int[] mChangedAttrIndices;

  
    protected HashMap mAttrDefsTab;
    protected ViewAttributeDefImpl[] mKeyAttrRefs;
    protected HashMap mAttrDefsForExtendedVOs;
  
    protected boolean mAutoPostChanges;
  
    private HashSet mNewSelectAttrNameSet;

    boolean mKeyModified = false;

    boolean bPassivate = true;
  
    private int mMaxFetchSize = -1;
  
    private int mQueryMode = 4;
  
    private ArrayList mSrcAttributes, mSrcViewLinks;
    private ArrayList mDstAttributes;

    private int mDynAttrCount;
    private int mDynAttrOffset;
    private WeakHashlist mQCs;
    private ViewCriteriaManagerImpl mCriteriaManager;
    private int mQueryChanged;
   
    private WeakVector mRowSets;
    private WeakHashtable mRowSetMap;
    private ArrayList mUserRowSets;
    private int mRowSetId;
  
    private byte mFetchMode;
    short mFetchSize; //1
  
    private long mSignature;
  
    private HashMap mProxyClassNames; //acceptors
    private HashMap mRowProxyClassNames; //row acceptors
    private ArrayList mFreedStmts;
    private boolean mPrepareRollback;
    private boolean mListenToEntityEvents; //true
    private int mEventPropagation;
    
    private HashMap mDirtyQCs;
  
    private int mBindingStyle;

    private int mFullSqlMode;
  
    private int mInitSQLStmtBufLen;
  
    private ViewLinkAccessorInfo mViewLinkAccessorInfo;

    private int[] mFKeyMap;
    private ViewRowSetImpl mByKeyFinderRS;
    private boolean mManageRowsByKey;
    private boolean mAllWhereFragments;
    private boolean mDefaultAssocConsistent;
    private int mNonEquiJoinVLCount;

    private int[] mDiscrColLoadIndices;

    private boolean mIsForScan;

    private AttributeDef[] mScanRowFilterAttributeDefs;

    private HashMap mSubclassDefs;
  
    boolean mCreatingEntities;

    private RowComparator mRowComparator;
  
    private int mQueryTimeOut = -1;
  
    private ViewCriteria mDefaultViewCriteria;

    protected static final String QC_TAG =    "QC";

    protected static final String NEW_ROW_TRACKER =          "NR";
    protected static final String NEW_ROW_INDEX =            "Idx";
    protected static final String TRANSIENT_DATA_ROWTAG =    "Tr";
    protected static final String DATA_ROWKEYTAG =          "Ke";
    protected static final String NEW_ROW_HANDLE =           "Hdl";
    protected static final String ENT_HDL_TRACKER =          "Ent";
    protected static final String ENT_REF_INDEX =            "Idx";

    protected static final String DYN_ATTRS =                "Dyn";
    protected static final String DYN_ATTRS_ENTRY =          "da";
    protected static final String DYN_ATTRS_NAME =           "n";
    protected static final String DYN_ATTRS_TYPE =           "t";
    protected static final String DYN_ATTRS_EXPR =           "x";

    protected static final String EFFDT_MODE =               "Effm";

    public static boolean mUsePersColl = true;
    public static int mDefaultMaxRowsPerNode = 70;
    public static int mDefaultMaxActiveNodes = 30;
    public static final int MIN_ROWS_PER_NODE = 5;
    public static final int MIN_ACTIVE_NODES = 2;

    static final int ATTR_TAB_CREATE_THRESHOLD = 15;

    // Kinds of event propagation
    static int EVENT_PROPAGATION_UPDATE = 1;
    static int EVENT_PROPAGATION_REMOVE = 2;

    // Masks used to track Query Changes...
    static final int QUERY_CHANGED = 1;
    static final int QUERY_CHANGED_WHERE = 1 << 1;
    static final int QUERY_CHANGED_VIEW_CRITERIA = 1 << 2;
    static final int QUERY_CHANGED_ORDER_BY = 1 << 3;
 
    static final int QUERY_CHANGED_RECALC_DFLT_ASSOC_CONS = 1 << 12;
    static final int QUERY_FAILED = 1 << 15;
    ArrayList mTransActivatedNewRows;


    /**
     * Gives every field its starting value. The constructor runs this before anything else, so no
     * field relies on its declared initializer alone.
     */
    private void initFields()
    {
        mIsNameGenerated = false;
        mIsInternal = false;
        mSelectFlags = 0;
        mFromFlags = 0;
        mWhereFlags = 0;

        mAssocRefs = new ArrayList(4);

        mDBSortCriteriaRemoved = false;

        mNestedSelectForFullSql = true;
        mViewLinkAccessorRetained = -1;

        mAttrDefs = null;
        mChangedAttrDefs = null;
        mMapInfo = null;

        mCalcAttrCount = -1;
        
        mChgAttrIndUseCount = 0;
        mChangedAttrIndices = null;

        mAttrDefsTab = null;
        mKeyAttrRefs = null;
        mAttrDefsForExtendedVOs = null;

        mAutoPostChanges = false;
        mNewSelectAttrNameSet = null;
        mKeyModified = false;
        bPassivate = true;
        mMaxFetchSize = -1;
        mQueryMode = 4;
        mSrcAttributes = null;
        mSrcViewLinks = null;
        mDstAttributes = null;

        mDynAttrCount = 0;
        mDynAttrOffset = -1;

        mQCs = new WeakHashlist(4);
        mCriteriaManager = null;
        mQueryChanged = 0;

        mRowSets = new WeakVector(4);
        mRowSetMap = new WeakHashtable(4);
        mUserRowSets = new ArrayList(4);
        mRowSetId = 0;
        
        mFetchMode = FETCH_AS_NEEDED;
        mFetchSize = 1;
        
        mSignature = 0;
        
        mProxyClassNames = new HashMap(3);
        mRowProxyClassNames = new HashMap(3);
        mFreedStmts = new ArrayList();
        mPrepareRollback = false;
        mListenToEntityEvents = true;
        mEventPropagation = 0;
        mDirtyQCs = new HashMap(4);
        mBindingStyle = -1;
        mFullSqlMode =FULLSQL_MODE_NO_AUGMENTATION;
        mInitSQLStmtBufLen = -1;
        mViewLinkAccessorInfo = null;
        mFKeyMap = null;
        mByKeyFinderRS = null;
        mManageRowsByKey = false;
        mAllWhereFragments = true;
        mDefaultAssocConsistent = true;
        mNonEquiJoinVLCount = 0;
        mDiscrColLoadIndices = null;
        mIsForScan = false;
        mScanRowFilterAttributeDefs = null;
        mSubclassDefs = null;
        mCreatingEntities = false;
        mQueryTimeOut = -1;
        mDefaultViewCriteria = null;
        mTransActivatedNewRows = null;
    }

    public ViewObjectImpl()
    {
        this(null, null);
    }

    /**
     * Creates a view object instance.
     *
     * @param name of the instance of the view object
     * @param voDef of the view object
     */
    public ViewObjectImpl(String name, ViewDefImpl voDef)
    {
        initFields();
        // The creation time is used as the signature, so two instances built in the same
        // millisecond share it.
        mSignature = System.currentTimeMillis();
        if (name != null)
            setName(name);
    }
  
    @Override
    public String getImageLoc(boolean bOpen)
    {
        return "viewObjectInstance.png";
    }

    /**
     * Returns the lock of the application module that owns this view object.
     *
     * @return the lock
     */
    public final Object getSyncLock()
    {
      // Throws error 111 when the parent is not an application module, because only the owning
      // module supplies the lock.
      ApplicationModule am = getApplicationModule();
      if (am == null)
        throw new InvalidObjAccessException(111, getName());
      return am.getSyncLock();
    }

    public final boolean isNameGenerated()
    {
        return mIsNameGenerated;
    }

    final void setNameGenerated(boolean b)
    {
        mIsNameGenerated = b;
    }

    public final boolean isInternal()
    {
        return mIsInternal;
    }

    final void setInternal(boolean b)
    {
        mIsInternal = b;
    }

    @Override
    public final ApplicationModule getApplicationModule()
    {
        oracle.jbo.common.NamedObjectImpl parent = getParent();
        if (parent instanceof ApplicationModuleImpl)
            return (ApplicationModuleImpl)parent;
        else
            return null;
    }

    /**
     * Get the name of the ViewObjectDef.
     *
     * @return name
     */
    @Override
    public String getDefName()
    {
        // With no definition set, the last part of the ViewDefImpl class name is used as the name.
        ViewDefImpl def = (ViewDefImpl)getDef();
        return (def == null) ? JboNameUtil.getLastPartOfName(ViewDefImpl.class.getName()) : def.getName();
    }

    /**
     * Get the full name of the ViewObjectDef.
     *
     * @return full name
     */
    @Override
    public String getDefFullName()
    {
        ViewDefImpl def = (ViewDefImpl)getDef();
        return (def == null) ? ViewDefImpl.class.getName() : def.getFullName();
    }

    public String[] getSubstitutedDefNames()
    {
        return getDef().getSubstitutedNames(true);
    }

    /**
     * Get the view object def for the view object instance.
     *
     * @return viewDef of the view object instance.
     */
    protected ViewDefImpl getViewDef()
    {
        return mViewDef;
    }

    /**
     * Used internally to get the object that describes the view object
     *
     * @return def for the current object
     */
    @Override
    DefObject getDef()
    {
        return getViewDef();
    }

    /**
     * Sets the ViewDefImpl for this VO impl.
     * @param def
     */
    @Override
    void setDef(DefObject def)
    {
        // Setting the same definition again is a no-op, so the row sets and query state survive.
        if (mViewDef == def)
            return;

        // resetState runs while mViewDef still holds the old definition. Its transaction listeners
        // are therefore removed only when an old definition existed.
        super.setDef(def);

        if (mViewDef != def)
            resetState();

        // Clearing the definition drops everything derived from it, including the criteria. mQCs
        // becomes null here, so code that uses it needs a definition set.
        if (def == null) {
            mAssocRefs.clear();
            mAttrDefs = null;
            mChangedAttrIndices = null;
            mAttrDefsTab = null;
            mSrcAttributes = null;
            mSrcViewLinks = null;
            mDstAttributes = null;
            mQCs = null;
            clearViewCriterias();
        }
        // The new definition is stored only after the old state is torn down, and initFromDef then
        // reads from it.
        mViewDef = (ViewDefImpl)def;

        // Initialize from the new definition
        if (def != null)
            initFromDef();
        else
            resetDefaultAssocConsistent();
    }

    protected void initFromDef()
    {
        // Fetch, passivation and clause settings always come from the new definition. Any values
        // set on the old instance are discarded.
        mFetchMode = mViewDef.getFetchMode();
        mFetchSize = mViewDef.getFetchSize();
        mMaxFetchSize = mViewDef.getMaxFetchSize();
        mOptimizerHint = mViewDef.getQueryHint();
        mManageRowsByKey = mViewDef.isManageRowsByKey();
        bPassivate = mViewDef.isPassivationEnabled();
        mSelectFlags = mViewDef.getSelectClauseFlags();
        mFromFlags = mViewDef.getFromClauseFlags();
        mWhereFlags = mViewDef.getWhereClauseFlags();

        // The query is marked changed only if a where clause, order by or applied criteria
        // existed. A fresh instance is not flagged for nothing.
        boolean queryChanged = false;
        
        if (mWhere != null) {
            mWhere = null;
            queryChanged = true;
        }

        if (mOrderBy != null) {
            mOrderBy = null;
            queryChanged = true;
        }

        String[] applyNames;
        // The applied criteria names are read before mCriteriaManager is cleared on the next step.
        if ((applyNames = getApplyViewCriteriaNames()) != null && applyNames.length > 0)
            queryChanged = true;

        mCriteriaManager = null;
        
        // Reset the query mode.
        setQueryMode(0);

        if (queryChanged)
            setQueryAsChanged(true);
            
        resetDefaultAssocConsistent();
    }

    /**
     * Closes all row sets of this view object and, once none are left,
     * stops listening to the transaction and entity events.
     */
    void resetState()
    {
        // Each row set is closed first. Then the collections that track them are emptied, so none
        // is left pointing at a closed set.
        if (mRowSets.size() > 0) {
            for (int j = 0; j < mRowSets.size(); j++) {
                // Entries of the weak vector can be null and are skipped.
                ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(j);
                if (vrs != null)
                    vrs.close();
            }

            // The default row set loses its default flag before the reference is dropped.
            if (mViewRowSet != null) {
                mViewRowSet.setDefaultRS(false);
                mViewRowSet = null;
            }
      
            mDirtyQCs.clear();
            mRowSets.removeAllElements();
            mRowSetMap.clear();
            mUserRowSets.clear();

            clearQueryCollectionCache();
            closeStatements();
        }

        // unregister listener when there are no more row sets
        if (mViewDef != null && mRowSets.size() == 0) {
            // Listeners are removed only when no row sets remain. A NullDBTransactionImpl never
            // had them registered, so it is skipped.
            DBTransaction trans = getDBTransaction();
            if (trans != null && !(trans instanceof NullDBTransactionImpl)) {
                trans.removeTransactionListener(this);
                trans.removeTransactionPostListener(this);
                removeEntityListeners();
            }
        }
    }
    
    /**
     * Returns the names of the attributes that the given attribute depends on,
     * directly or indirectly.
     */
    private HashSet<String> getBackwardDependencies(String attrName)
    {
        // Gathers dependencies transitively. For example, if A depends on B and B on C, the result
        // is {B, C}. An attribute with none yields an empty set.
        HashSet<String> attrSet = new HashSet<String>();
        
        // attrName must name an existing attribute, since the result is dereferenced without a
        // null check.
        ViewAttributeDefImpl attrDef = (ViewAttributeDefImpl)findAttributeDef(attrName);
        
        // If a given attr doesn't have any backward dependencies, an empty set is returned.
        if (attrDef.mBackwardDep != null && attrDef.mBackwardDep.size() > 0) {
            attrSet.addAll(attrDef.mBackwardDep);
            //recursively get backward dependencies for each attr.
            for (int i = 0; i < attrDef.mBackwardDep.size(); i++) {
                attrSet.addAll(getBackwardDependencies((String)attrDef.mBackwardDep.get(i)));
            }

            return attrSet;
        }
        else
            return attrSet;
    }

    /**
     * Helper to reset the set of attributes chosen for selection
     */
    public void resetSelectedAttributeDefs(boolean forceSelectAllAttributes)
    {
        //clear
        mNewSelectAttrNameSet = new HashSet();
  
        // Select all attributes if requested.
        if (isSelectAllAttributes() || forceSelectAllAttributes) {
            // Select-all fills the pending set with every attribute name. Otherwise it starts
            // empty and is built up with selectAttributeDefs, which needs mAttrDefs to be loaded.
            for (int i=0; i<mAttrDefs.length; i++) {
                mNewSelectAttrNameSet.add(mAttrDefs[i].getName());
            }
            return;
        }
    }
    
    public void resetSelectedAttributeDefs()
    {
        resetSelectedAttributeDefs(false); //select all is false
    }
    
    /**
     * Adds the given attributes to the set of attributes to be selected.
     *
     * @param attrNameArray - the attributes to be selected.
     */
    public void selectAttributeDefs(String[] attrNameArray)
    {
        // resetSelectedAttributeDefs must be called first. The pending set is null initially and
        // again after processNewSelectSet.
        if (attrNameArray != null) {
            mNewSelectAttrNameSet.addAll(Arrays.asList(attrNameArray));
        }
    }  

    /**
     * Removes the given attributes from the set of attributes to be selected.
     * @param attrNameArray - the attributes not to be selected.
     */
    public void unselectAttributeDefs(String[] attrNameArray)
    {
        if (attrNameArray != null) {
            mNewSelectAttrNameSet.removeAll(Arrays.asList(attrNameArray));
        }
    }

    /**
     * Selects or unselects the given attributes. When selecting, the attributes
     * they depend on are selected too, recursively.
     *
     * @param attrNameArray - the attributes to be selected or unselected.
     * @param select - boolean indicating if we are selecting or
     * unselecting attributes
     * @param prevPrimaryKeyArray the key attribute names before the change; unselecting
     * one of them invalidates the runtime SQL.
     * @param collectBackwardDeps if not null, receives the backward dependencies met while selecting.
     */
    private void selectAttributeDefsInternal(String[] attrNameArray,
                                             boolean select,
                                             ArrayList prevPrimaryKeyArray,
                                             Collection collectBackwardDeps)
    {
        // A null array is a no-op. A null name inside the array is not handled.
        if (attrNameArray == null) {
            return;
        }

        for (int i = 0; i < attrNameArray.length; i++) {

            String attrName = attrNameArray[i];
            ViewAttributeDefImpl vAttrDefInstance = (ViewAttributeDefImpl)findAttributeDef(attrName);
            // Acts only when the instance's current state differs from the requested one.
            if ( (select && !vAttrDefInstance.isSelected()) || (!select && vAttrDefInstance.isSelected()) ) {
                ViewAttributeDefImpl vAttrDefUniversal = (ViewAttributeDefImpl)mViewDef.findAttributeDef(attrName);
                
                // An attribute selected in the definition itself is never unselected here. Only
                // instance-level selections can be dropped.
                if (select || !vAttrDefUniversal.isSelected()) {
                    // The cloned attribute replaces the local reference, so the dependency walk
                    // below reads the object that was changed.
                    vAttrDefInstance = ensureCloned(vAttrDefInstance);
                    vAttrDefInstance.setSelected(select);
                    
                    // If we are selecting an attribute or deselecting an attribute participating in the pk,
                    // we need to invalidate the runtime SQL.
                    if (select || (prevPrimaryKeyArray != null && prevPrimaryKeyArray.contains(vAttrDefInstance.getName())))
                        invalidateRuntimeSQL();
                }
            }

            // Dependencies are followed even when the attribute was already selected. This ensures
            // each one it needs ends up selected as well.
            if (select && vAttrDefInstance.mBackwardDep != null) {
                ArrayList backwardDep = vAttrDefInstance.mBackwardDep;
                // When collectBackwardDeps is the pending set, it grows during the walk. The loop
                // above iterates a copied array, so that growth is harmless.
                if (collectBackwardDeps != null)
                    collectBackwardDeps.addAll(backwardDep);
                String[] backwardDepArray = (String[])backwardDep.toArray(new String[0]);
                selectAttributeDefsInternal(backwardDepArray, select, prevPrimaryKeyArray,
                                            collectBackwardDeps);
            }
        }
    }

    /**
     * Applies the pending set of selected attributes: selects them, their
     * dependencies and the key attributes of their entities, and unselects
     * the attributes no longer needed.
     */
    protected void processNewSelectSet()
    {
        // Only runtime SQL generation applies selections. A null pending set means nothing is
        // waiting.
        if (isRuntimeSQLGeneration() == false)
            return;
        if (mNewSelectAttrNameSet == null)
            return;
      
        // The backward dependencies must be set up.
        initViewAttributeDefImpls();
      
        // The old key names are captured before any change, so dropping a former key attribute in
        // step 3 still invalidates the SQL.
        try {
          // Compute the impacted primary key set here
          ArrayList oldPrimaryKeyNames = getKeyAttributeNames();
          
          HashSet oldSelectAttrNameSet = new HashSet();
          
          for (int i=0; i<mAttrDefs.length; i++) {
            if (mAttrDefs[i].isSelected())
              oldSelectAttrNameSet.add(mAttrDefs[i].getName());
          }
          
          // (1) First select all the attributes this needs...
          selectAttributeDefsInternal((String[])mNewSelectAttrNameSet.toArray(new String[0]),
                                      true, oldPrimaryKeyNames, mNewSelectAttrNameSet);
          
          // Now that we have selected all the attributes to be selected, lets get the set of
          // entities that this maps to
          Set <EntityReference>newSelectERefSet = new HashSet <EntityReference>();
          // After step 1 the pending set also holds every transitive dependency.
          Iterator iter = mNewSelectAttrNameSet.iterator();
      
          while (iter.hasNext()) {
            String attrName = (String) iter.next();
            ViewAttributeDefImpl vAttrDefInstance = (ViewAttributeDefImpl)findAttributeDef(attrName);
            EntityReference eRef = vAttrDefInstance.getEntityReference();
            newSelectERefSet.add(eRef);
          }
      
          // Collect the key attributes of these entities.
          ArrayList newPrimaryKeyArray = new ArrayList();
          Iterator iter1 = newSelectERefSet.iterator();
          while (iter1.hasNext()) {
            EntityReference eRef = (EntityReference)iter1.next();
            // Attributes without an entity reference add a null to the set. That entry contributes
            // no key attributes.
            if (eRef != null) {
                newPrimaryKeyArray.addAll(mViewDef.getKeyViewAttrs(eRef));
            }
          }
      
          // (2) Make sure to select the primary key attributes.
          selectAttributeDefsInternal((String[])newPrimaryKeyArray.toArray(new String[0]),
                                      true, null, null);
          
          // (3) finally unselect only those attributes that are to be unselected.
          // Attributes still needed, directly, through backward deps or as
          // primary key attrs, are kept selected.
          oldSelectAttrNameSet.removeAll(mNewSelectAttrNameSet); 
          // Worked case: old selection {A, B, C}, pending {A}, A depends on D, key K. Step 1
          // selects A and D, step 2 selects K, and step 3 unselects B and C.
          oldSelectAttrNameSet.removeAll(newPrimaryKeyArray);
          selectAttributeDefsInternal((String [])oldSelectAttrNameSet.toArray(new String[0]),
                                      false, oldPrimaryKeyNames, null);
        }
        finally {
          // The pending set is cleared even when a step throws, so a failed pass is never
          // reapplied.
          mNewSelectAttrNameSet = null;
        }
    }

    // Helper method used to apply join view criteria if the selected attribute set contains
    // attributes that would satisfy the join view criteria.
    private void applyVCIfJoinSatisfied()
    {
        ArrayList vcList = getViewCriteriaManager().getJoinedViewCriteriaList();
        if (vcList != null && vcList.size() > 0)
        {
            // With runtime SQL, a joined criteria applies only if all the entity references of its
            // attributes are among those of the current attributes.
            if (isRuntimeSQLGeneration()) {
                // Process the entity associations to understand entity associations for the current set of selected attributes.
                mViewDef.processEntityAssociations();
                EntityReference[] tempEntityRefs = mViewDef.getEntityReferences(mAttrDefs);
                HashSet entityRefSet = new HashSet <EntityReference>(tempEntityRefs.length);
                for (int i = 0 ; i < tempEntityRefs.length; i++) {
                    entityRefSet.add(tempEntityRefs[i]);
                }
                
                ArrayList <String>criteriaToApply = new ArrayList<String>();
                
                Iterator iter = vcList.iterator();
                
                while (iter.hasNext()) {
                    ViewCriteria vc = (ViewCriteria)iter.next();
                    
                    AttributeDef[] attrDefs = vc.getUsedViewAttributes();
                
                    boolean bApply = true;
                    // A criteria that uses no view attributes keeps bApply true and is always
                    // applied.
                    for (int i = 0; (attrDefs != null && i < attrDefs.length); i++) {
                        ViewAttributeDefImpl attrDef = (ViewAttributeDefImpl)attrDefs[i];
                        EntityReference eRef = attrDef.getEntityReference();
                        
                        // For example, if a criteria uses attributes of entity references E1 and
                        // E2, and only E1 backs a current attribute, that criteria is skipped.
                        if (!entityRefSet.contains(eRef)) {
                            bApply = false;
                            break;
                        }
                    }
                    
                    if (bApply) {
                        criteriaToApply.add(vc.getName());
                    }
                }
                // Finally set the criteria name for the found the join view criteria ...
                setApplyJoinedViewCriteriaNames((String [])criteriaToApply.toArray(new String[criteriaToApply.size()]));
            }
            else {
                // Without runtime SQL, every joined criteria is applied, but only when none is
                // applied yet. An existing choice is left untouched.
                String[] currJoinedVCNames = getApplyJoinedViewCriteriaNames();
                
                if (currJoinedVCNames == null || currJoinedVCNames.length == 0) {
                    
                    String[] vcNames = new String[vcList.size()];
                                    
                    for (int i = 0; i < vcList.size(); i++)
                        vcNames[i] = ((ViewCriteria)vcList.get(i)).getName();
                                    
                    setApplyJoinedViewCriteriaNames(vcNames);
                }
            }
        }      
    }
    
    public ViewAttributeDefImpl[] getViewAttributeDefImpls()
    {
        initViewAttributeDefImpls();
        return mAttrDefs;
    }
    
    public ViewLink[] getViewLinks()
    {
        // Returns a new array, so changing it does not affect mAssocRefs. Every element must be a
        // ViewLink, or the copy fails.
        return (ViewLink[])mAssocRefs.toArray(new ViewLink[mAssocRefs.size()]);
    }
    
    public String[] getViewLinkNames()
    {
        ViewLink[] vlu = getViewLinks();
        String[] vluNames = new String[vlu.length];
        // Names follow the same order as getViewLinks.
        for (int j = 0; j < vlu.length; j++)
            vluNames[j] = vlu[j].getName();
        return vluNames;
    }
}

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
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.ListBindingDef;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.Row;
import oracle.jbo.SQLStmtException;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.AttributeList;
import oracle.jbo.InvalidOperException;
import oracle.jbo.ReadOnlyViewObjectException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import oracle.jbo.InvalidDefNameException;
import oracle.jbo.JboException;
import oracle.jbo.NameClashException;
import oracle.jbo.NoDefException;
import oracle.jbo.ValidationException;
import oracle.jbo.common.JBOClass;
import oracle.jbo.CriteriaClauses;
import oracle.jbo.InvalidParamException;
import oracle.jbo.Key;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.ViewCriteriaItem;
import oracle.jbo.common.ViewCriteriaImpl;
import oracle.jbo.domain.NullValue;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.RowIterator;
import oracle.jbo.common.RowSetIteratorHelper;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Statement;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.common.VariableImpl;
import java.io.StringWriter;
import oracle.jbo.ReadXMLException;
import oracle.jbo.RowReadXMLException;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.JboXMLUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.NodeList;
import org.w3c.dom.NamedNodeMap;
import oracle.jbo.domain.DomainAttributeDef;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.jbo.InvalidSortCriteriaAttrException;
import oracle.jbo.StructureDef;
import oracle.jbo.common.ViewObjectSubclassDef;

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

  void addEntityAssocAttrs(AssociationDefImpl assocDesc, boolean isReversed) {
    ViewAttributeDefImpl[] viewAttrs = getViewAttributeDefImpls();
    AttributeDef[] srcAttrs = !isReversed ? assocDesc.getAttributeDefImpls() :
  		assocDesc.getOtherAttributeDefImpls();
    if (srcAttrs != null) {
      for(int j = 0; j < srcAttrs.length; j++) {
  		for (int i=0; i<viewAttrs.length; i++) {
      		// Matching is by identity of the entity attribute def, so every view attribute mapped
      		// to it is added, and a def listed twice adds its view attributes twice.
      		if (viewAttrs[i].getAttributeDefImpl() == srcAttrs[j]) {
      			if (mSrcAttributes == null) {
      				mSrcAttributes = new ArrayList(3);
      				mSrcViewLinks = new ArrayList(3);
      			}
      			mSrcAttributes.add(viewAttrs[i]);
				// mSrcViewLinks stays index-aligned with mSrcAttributes; a null entry marks an
				// attribute that came from an entity association rather than a view link.
				mSrcViewLinks.add(null);
      		}
      	}
      }
    }
    
    AttributeDef[] dstAttrs = !isReversed ? assocDesc.getOtherAttributeDefImpls() :
  		assocDesc.getAttributeDefImpls();
    if (dstAttrs != null) {
      for(int j = 0; j < dstAttrs.length; j++) {
  		for (int i=0; i<viewAttrs.length; i++) {
      		if (viewAttrs[i].getAttributeDefImpl() == dstAttrs[j]) {
      			if (mDstAttributes == null) {
      				mDstAttributes = new ArrayList(3);
      			}
      			// mDstAttributes has no companion list and is not index-aligned with the source
      			// lists.
      			mDstAttributes.add(viewAttrs[i]);
      		}
      	}
      }
    }
  }

  void addViewLinkAttrs(ViewLinkImpl vl, ViewLinkDefImpl vlDef, boolean isReversed) {
    AttributeDefImpl[] srcAttrs = !isReversed ? vlDef.getAttributeDefImpls() :
  		vlDef.getOtherAttributeDefImpls();
    if (srcAttrs != null) {
      for(int j = 0; j < srcAttrs.length; j++) {
		if (mSrcAttributes == null) {
			mSrcAttributes = new ArrayList(3);
			mSrcViewLinks = new ArrayList(3);
		}
		mSrcAttributes.add(srcAttrs[j]);
		// Each view-link source attribute is paired with the link at the same index, which
		// removeViewLink relies on when it removes both entries by one index.
		mSrcViewLinks.add(vl);
      }
    }
    
    AttributeDefImpl[] dstAttrs = !isReversed ? vlDef.getOtherAttributeDefImpls() :
  		vlDef.getAttributeDefImpls();
    if (dstAttrs != null) {
      for(int j = 0; j < dstAttrs.length; j++) {
  		if (mDstAttributes == null) {
  			mDstAttributes = new ArrayList(3);
  		}
  		mDstAttributes.add(dstAttrs[j]);
      }
    }
  }
  
  protected void addViewLink(ViewLinkImpl viewLink, boolean isReversed) {
    // A view link already held is ignored, so attributes and the non-equijoin count are added only
    // once per link.
    if (!mAssocRefs.contains(viewLink)) {
      mAssocRefs.add(viewLink);
      // Link attributes, the master iterator and the consistency state are set only when this
      // object is the link's destination.
      if (viewLink.getDestination() == this) {
	  	ViewObjectImpl source = (ViewObjectImpl)viewLink.getSource();
		addViewLinkAttrs(viewLink, viewLink.getViewLinkDef(), isReversed);
		setQueryChanged(true);
		// Clearing the cached association clause together with flagging the query changed makes
		// the next query rebuild the clause with the new link.
		mAssocClause = null;
	  	if (source != null && mViewRowSet != null) {
          mViewRowSet.setMasterRSI(source.getDefaultRowSet().getDefaultRowSetIterator(), false);
	    }
		// update defaultAssocConsistent appropriately. 
		boolean vlEquiJoin = viewLink.getViewLinkDef().isEquiJoin();
		if (!vlEquiJoin)
            mNonEquiJoinVLCount++;
        // One non-equijoin link keeps the flag false until links are removed and it is recomputed.
        setDefaultAssocConsistent(mDefaultAssocConsistent && vlEquiJoin);
      }
    }
  }
  
  void removeViewLink(ViewLinkImpl viewLink, boolean cleanAttrs) {
  	if (viewLink.getDestination() == this && cleanAttrs) {
  		AttributeDefImpl[] srcAttrs = viewLink.getViewLinkDef().getAttributeDefImpls();
  	    if (srcAttrs != null) {
  	      for(int j = 0; j < srcAttrs.length; j++) {
  	    	if (mSrcAttributes != null && mSrcAttributes.contains(srcAttrs[j])) {
  	    		// Removing by one index from both lists keeps sources and their view links
  	    		// aligned.
  	    		int indx = mSrcAttributes.indexOf(srcAttrs[j]);
  	    		if (indx>=0) {
		    		mSrcAttributes.remove(indx);
		    		mSrcViewLinks.remove(indx);
  	    		}
  	    	}
  	      }
  	    }
  	    
  	    AttributeDefImpl[] dstAttrs = viewLink.getViewLinkDef().getOtherAttributeDefImpls();
  	    if (dstAttrs != null) {
  	      for(int j = 0; j < dstAttrs.length; j++) {
  	    	if (mDstAttributes != null && mDstAttributes.contains(dstAttrs[j])) {
  	    		mDstAttributes.remove(dstAttrs[j]);
  	    	}
  	      }
  	    }
  	  setQueryChanged(true);
  	  mAssocClause = null;
  	  // the row sets may still hold master rowset iterators of the removed view link;
  	  // drop only those that are no longer used
  	  for (int j = 0; j < mRowSets.size(); j++) {
        ViewRowSetImpl vrs = (ViewRowSetImpl) mRowSets.elementAt(j);
        if (vrs != null) vrs.removeUnusedMasterRowSetIterators(viewLink); 
      }
  	   
  	}
  	if (cleanAttrs) {
  		ViewAttributeDefImpl accr = (ViewAttributeDefImpl)viewLink.getSourceAccessor();
	    if (accr != null && accr.getParent() == this) {
	    	removeAttrDef(accr);
	    }
  	}
    if (mAssocRefs != null) {  
  	  mAssocRefs.remove(viewLink);
      if (!viewLink.getViewLinkDef().isEquiJoin())
          mNonEquiJoinVLCount--;
      // The flag is recomputed here because removing a non-equijoin link may make it true again.
      resetDefaultAssocConsistent();
    }
  }

  @Override
  public boolean isReadOnly() {
    // Any dynamic attribute makes the object writable even when its view definition is read-only.
    return mViewDef.isReadOnly() && getDynamicAttributeCount() == 0;
  }

  // - for each name in attrNames, looks up entity attribute,
  //   queries vdef to find every view attrib that maps to the
  //   given entity attr & adds it to list
  //   finally converts list to String[] & returns it
  String[] transformEntityAttrNames(EntityDefImpl ed, String[] attrNames) {
    // A null name array gives null, not an empty array.
    if (attrNames == null) { return null; }
    ViewDefImpl vdef = getViewDef();
    int size = attrNames.length;
    // One entity attribute can map to several view attributes, so the result can be longer than
    // the input; two names each used by two view attributes give four names.
    ArrayList vlAttrs = new ArrayList(size * 2);
    for (int i=0; i<size; i++) {
      AttributeDefImpl entAttr =
        (AttributeDefImpl)ed.lookupAttributeDef(attrNames[i]);
      int[] attrIndices = vdef.viewAttrsForEntityAttr(entAttr);
      for (int j=0; j<attrIndices.length; j++) {
        vlAttrs.add(vdef.getAttributeDef(attrIndices[j]).getName());
      }
    }
    return (String[])vlAttrs.toArray(new String[vlAttrs.size()]);
  }
  
  private void addUniqueLBInstances(HashMap map, ArrayList curList, EntityDefImpl ed) {
    ListBindingDef lbdef;
    for (int i=0; i < curList.size(); i++) {
      lbdef = (ListBindingDef)curList.get(i);
      // The first binding with a given name wins, so the view definition's own bindings, added
      // first, shadow entity bindings of the same name, and earlier entities shadow later ones.
      if (!map.containsKey(lbdef.getName()))
        map.put(lbdef.getName(), this.transformEntityListBinding(ed, lbdef));
    }
  }

  // - transform list binding def (vs refer to entity-centric attr names)
  //   instance transformed to contain view attribute names.
  //   if ed = null, returns a simple copy
  ListBindingDef transformEntityListBinding(EntityDefImpl ed, 
                                             ListBindingDef lbdef) {
    // The copy is what init changes, so the definition passed in is left as it was.
    ListBindingDef cloneDef = new ListBindingDef(lbdef);
    if (ed != null) {
      String[] attrNames = transformEntityAttrNames(ed, cloneDef.getAttrNames());
      String[] derAttrNames = transformEntityAttrNames(ed, 
                                                cloneDef.getDerivedAttrNames());
      HashMap lbDefInitMap = new HashMap(3);
      lbDefInitMap.put("AttrNames", attrNames);
      lbDefInitMap.put("DerivedAttrNames", derAttrNames);
      cloneDef.init(lbDefInitMap);
    }
    return cloneDef;
  }

  public Object marshalListBindingDefs() {
    HashMap map = new HashMap(12);
    ViewDefImpl def = getViewDef();
    ArrayList lbal = def.getListBindingDefs();
    if (lbal != null) {
      // referential def, no entity
      addUniqueLBInstances(map, lbal, null);
    }
    EntityDefImpl[] eos = def.getEntityDefs();
    if (eos != null) {
      for (int i=0; i < eos.length; i++) {
        lbal = eos[i].getListBindingDefs();
        if (lbal != null) {
          addUniqueLBInstances(map, lbal, eos[i]);
        }
      }
    }
    return map;
  }

  public ListBindingDef findListBindingDef(String lbName) {
    ViewDefImpl def = getViewDef();
    // A binding from the view definition is returned as found; only one found on an entity is
    // copied and translated to view attribute names.
    ListBindingDef lb = def.findListBindingDef(lbName);
    EntityDefImpl[] eos;
    if (lb == null) {
      eos = def.getEntityDefs();
      if (eos != null) {
        for (int i=0; i < eos.length; i++) {
          lb = eos[i].findListBindingDef(lbName);
          if (lb != null) {
            lb = this.transformEntityListBinding(eos[i], lb);
            break;
          }
        }
      }
    }
    return lb;
  }

  private String getLocalViewInstanceName(String usageName) {
    // Dots become underscores, so definition "a.b.V" with usage "U" gives
    // "_LOCAL_VIEW_USAGE_a_b_V_U"; every instance of one definition shares that name in the
    // module.
    return "_LOCAL_VIEW_USAGE_"+getDefFullName().replace('.', '_')+"_"+usageName;
  }

  //
  // returns root am unless subclass overrides
  //
  protected ApplicationModule getApplicationModuleForLocalViewObject() {
    return getRootApplicationModule();
  }

  protected ViewObject findOrCreateLocalViewObject(String usageName) {
    // the local view instance name is unique for a specific view definition
    String voName = getLocalViewInstanceName(usageName);
    ApplicationModule am = getApplicationModuleForLocalViewObject();
    // Looking up first reuses an instance created earlier by any object of the same definition.
    ViewObject vo = am.findViewObject(voName);
    if (vo == null) {
      vo = am.createViewObject(voName, 
                               getViewDef().findViewAccessorByName(usageName).getViewDefFullName());
    }
    return vo;
  }
  
  public QueryCollection getQueryCollection() {
    return getDefaultRowSet().getQueryCollection();
  }

  public boolean hasDefaultRowSet() {
    return mViewRowSet != null;
  }

  public ViewRowSetImpl getDefaultRowSet() {
	if (mViewRowSet == null) {
	  synchronized(getSyncLock()) {
        // The second check under the lock keeps two racing threads from each creating a default
        // row set.
        if (mViewRowSet == null) {
          mViewRowSet = createViewRowSet(getName(), true);
        }
      }
    }
    return mViewRowSet;
  }

  public int  getQueryTimeOut() {
    return mQueryTimeOut;
  }

  public void setQueryTimeOut(int queryTimeOut) {
    mQueryTimeOut = queryTimeOut;
  }

  public boolean cancelQuery() {
    return getDefaultRowSet().cancelQuery();
  }

  public int getSelectClauseFlags() {
    // Zero means no instance-level flags, so the view definition's flags apply; the same holds for
    // the FROM and WHERE flags.
    return mSelectFlags == 0 ? getViewDef().getSelectClauseFlags() : mSelectFlags;
  }

  public void setSelectClauseFlags(int flags) {
    if (mSelectFlags != flags) {
      mSelectFlags = flags;
      // Clearing the cached clause lets the getter rebuild it with the new flags.
      mSelect = null;
    }
  }

  public int getFromClauseFlags() {
    return mFromFlags == 0 ? getViewDef().getFromClauseFlags() : mFromFlags;
  }

  public void setFromClauseFlags(int flags) {
    if (mFromFlags != flags) {
      mFromFlags = flags;
      mFrom = null;
    }
  }

  public int getWhereClauseFlags() {
    return mWhereFlags == 0 ? getViewDef().getWhereClauseFlags() : mWhereFlags;
  }

  public void setWhereClauseFlags(int flags) {
    if (mWhereFlags != flags) {
      mWhereFlags = flags;
    }
  }

  public String getSelectClause() {
    // Only flags set on this instance are tested here, not the view definition's, and a clause
    // already built or set is never rebuilt.
    if (mSelect == null && (mSelectFlags & 1) != 0) {
      HashSet selectedVCAttrs = new HashSet();
      ViewCriteria[] applyVCs = getApplyViewCriterias(ViewCriteria.CRITERIA_MODE_CACHE);
      if (applyVCs != null && applyVCs.length > 0) {
        for(ViewCriteria applyVC : applyVCs) {
          AttributeDef[] attrDefs = applyVC.getUsedViewAttributes();
          for (AttributeDef vcAttr : attrDefs) {
            selectedVCAttrs.add(vcAttr.getName());
            // Attributes these attributes depend on are marked as well, so the cache can evaluate
            // the criteria.
            selectedVCAttrs.addAll(getBackwardDependencies(vcAttr.getName()));
          }
        }
      }
      if (mAttrDefs != null) {
        for(ViewAttributeDefImpl attrDef: mAttrDefs) {
          boolean isInCachedViewCriteria = selectedVCAttrs.contains(attrDef.getName());
          if (attrDef.isInCachedViewCriteria() != isInCachedViewCriteria) {
            // The flag is set on the def returned by ensureCloned, not on the one read from
            // mAttrDefs.
            attrDef = ensureCloned(attrDef);
            attrDef.setInCachedViewCriteria(isInCachedViewCriteria);
          }
        }
      }
      setSelectClause(ViewDefImpl.buildDefaultSelect(getAttributeDefs()));
    }
    return mSelect;
  }

  public void setSelectClause(String selClause) {
    mSelect = selClause;
  }

  public String getFromClause() {
    if (mFrom == null && (mFromFlags & 1) != 0) {
      setFromClause(mViewDef.buildDefaultFrom(getAttributeDefs(), getSQLBuilder()));
    }
    return mFrom;
  }

  public void setFromClause(String fromClause) {
    mFrom = fromClause;
  }

  public String getWhereClause() {
    return mWhere;
  }

  public void addWhereClause(String expr) {
    expr = JboNameUtil.fastTrim(expr);
    if (expr == null || expr.length() == 0)
      return;
    if (mWhere != null)
      setWhereClause(mWhere + " " + expr);  // may need to be AND
    else
      setWhereClause(expr);
  }

  public void setWhereClause(String whereClause) {
    whereClause = JboNameUtil.fastTrim(whereClause);
    // Clearing a clause that is already empty changes nothing and does not mark the query changed.
    if ((mWhere == null || mWhere.length() == 0) &&
        (whereClause == null || whereClause.length() == 0))
      return;
    if (whereClause == null || !whereClause.equals(mWhere)) {
      mWhere = whereClause;
      if (mFullSqlMode == 0)
        mUserDefinedQuery = null;
      setQueryAsChanged(4098);
    }
  }

  public RowQualifier getRowQualifier() {
    return (RowQualifier)getRowMatch();
  }

  public void setRowQualifier(RowQualifier rowQualifier) {
    setRowMatch(rowQualifier);
  }

  public RowMatch getRowMatch() {
    return mRowQualifier;
  }

  public void setRowMatch(RowMatch rowMatch) {
    // Setting an equal matcher, or null over null, is a no-op and leaves the query unchanged.
    if (rowMatch == null) {
      if (mRowQualifier == null) return; // no change
    } else
      if (rowMatch.equals(mRowQualifier)) return; // no change

    mRowQualifier = rowMatch;

    setQueryAsChanged(true);
  }

  /**
   * return non-null if there are row match expressions pushed
   * from the applied view criterias.
   */
  public RowMatch getRowMatchFromViewCriteria() {
    return mRowMatchFromViewCriteria;
  }
  
  protected void setRowMatchFromViewCriteria(RowMatch rowMatch) {
    mRowMatchFromViewCriteria = rowMatch;
  }
  
  /**
   * returns true if both the row match and mRowMatchFromViewCriteria return true. Otherwise, it returns false.
   */
  protected boolean rowQualifies(ViewRowImpl vr) {
    // A null matcher counts as a pass; a row must pass both matchers.
    RowMatch rowQual = getRowMatch();
    if (rowQual != null) {
      if (!rowQual.rowQualifies(vr)) {
        return false;
      }
    }

    rowQual = getRowMatchFromViewCriteria();
    if (rowQual != null) {
      if (!rowQual.rowQualifies(vr)) {
        return false;
      }
    }
    return true;
  }
  
  public String getOrderByClause() {
    return mOrderBy;
  }

  public void addOrderByClause(String expr) {
    expr = JboNameUtil.fastTrim(expr);
    if (expr == null || expr.length() == 0)
      return;
    if (mOrderBy != null)
      setOrderByClause(mOrderBy + ", " + expr);
    else
      setOrderByClause(expr);
  }

  public void setOrderByClause(String orderByClause) {
    orderByClause = JboNameUtil.fastTrim(orderByClause);
    // The database sort criteria are dropped on every call, even when the method then returns
    // without changes.
    mDBSortCriteria = null;  
    if ((mOrderBy == null || mOrderBy.length() == 0) &&
        (orderByClause == null || orderByClause.length() == 0))
      return;
    // An empty clause is stored as null, so the getter never returns an empty string here.
    if (orderByClause != null && orderByClause.length() == 0)
      orderByClause = null;
    if (orderByClause == null || !orderByClause.equals(mOrderBy)) {
      mOrderBy = orderByClause;
      if (mFullSqlMode == 0)
        mUserDefinedQuery = null;
      setQueryAsChanged(8);
    }
  }

  public String getSortBy() {
    return mSortBy;
  }
  
  /**
   * Sets sortBy clause that will be used for sorting data in the cache when no database
   * hit is done.
   * 
   * @param sortBy Sort criteria.
   */
  public void setSortBy(String sortBy) {
    sortBy = JboNameUtil.fastTrim(sortBy);
    if ((mSortBy == null || mSortBy.length() == 0) &&
        (sortBy == null || sortBy.length() == 0))
      return;
    if (sortBy != null && sortBy.length() == 0) sortBy = null;
    if (sortBy == null || !sortBy.equals(mSortBy)) {
      mSortBy = sortBy;
      // Dropping the parsed criteria makes processSortCriteria parse the new text on its next
      // call.
      mSortCriteria  = null;
      setQueryAsChanged(true);
    }
  }
  
  protected void processSortCriteria() {
    // parses mSortBy into mSortCriteria and resets the row comparator
    if (mSortCriteria == null) {
      // A null or empty sortBy leaves the criteria null, and a parse giving no criteria is stored
      // as null too.
      if (mSortBy != null && mSortBy.length() > 0) { 
        mSortCriteria = JboEnvUtil.parseSortBy(mSortBy);
        if (mSortCriteria.length == 0) mSortCriteria = null;
      }
      // The comparator is reset whenever criteria were missing, so it never reflects an older
      // sort.
      mRowComparator = null;
    }
  }
  
  public SortCriteria[] getSortCriteria() {
    return mSortCriteria;
  }

  public Object[] getWhereClauseParams() {
    return getDefaultRowSet().getWhereClauseParams();
  }

  /**
   * Return a boolean value to indicate whether the rowset is already executed with a given
   * where clause bind value.
   */
  public boolean isExecuted() {
    return getDefaultRowSet().isExecuted();
  }

  public void setWhereClauseParams(Object[] values) {
    getDefaultRowSet().setWhereClauseParams(values);
  }

  public void setReqdVC(ViewCriteria reqdVc) {
    getViewCriteriaManager().setViewObjectReqdVC(reqdVc);
  }

  public void refreshWhereClauseParams() {
    getDefaultRowSet().refreshWhereClauseParams();
  }

  public void defineNamedWhereClauseParam(String name, Object defaultValue, int[] indices) {
    getDefaultRowSet().defineNamedWhereClauseParam(name, defaultValue, indices);
  }

  public void removeNamedWhereClauseParam(String name) {
    getDefaultRowSet().removeNamedWhereClauseParam(name);
  }

  public Object getNamedWhereClauseParam(String name) {
    return getDefaultRowSet().getNamedWhereClauseParam(name);
  }

  public void setNamedWhereClauseParam(String name, Object value) {
    getDefaultRowSet().setNamedWhereClauseParam(name, value);
  }

  public void skipNamedWhereClauseParam(String name) {
    getDefaultRowSet().skipNamedWhereClauseParam(name);
  }

  public void setWhereClauseParam(int index, Object value) {
    getDefaultRowSet().setWhereClauseParam(index, value);
  }

  String getFullAttributeDefImplName(int index) {
    return getViewDef() == null ? null : getViewDef().getFullAttributeDefImplName(index);
  }

  String getFullAttributeDefImplName(ViewAttributeDefImpl attrRef) {
    return getViewDef() == null ? null : getViewDef().getFullAttributeDefImplName(attrRef);
  }

  public DBTransaction getDBTransaction() {
    return getRootApplicationModule().getDBTransaction();
  }

  DBTransactionImpl getDBTransactionImpl() {
    return getRootApplicationModule().getDBTransactionImpl();
  }

  SQLBuilder getSQLBuilder() {
    return getDBTransactionImpl().getSQLBuilder();
  }

  public int getFullSqlMode() {
    return mFullSqlMode;
  }

  public void setFullSqlMode(int fullSqlMode) {
    mFullSqlMode = fullSqlMode;
    // The query is marked changed even when the mode is unchanged.
    setQueryAsChanged(true);
  }

  boolean isFullSql() {
    // A user-defined query counts as full SQL only in mode 1; otherwise the view definition
    // decides.
    if (mUserDefinedQuery != null && mFullSqlMode == 1)
      return true;
    return mViewDef.isFullSql();
  }

  StmtWithBindVars getQueryStmt(int noBindVars) {
    if (mUserDefinedQuery != null && mFullSqlMode == 1) {
      // In mode 1 the user-defined query text is run as is, without the view definition's
      // statement builder.
      return new StmtWithBindVars(mUserDefinedQuery, noBindVars);
    }
    return mViewDef.getQueryStmt(noBindVars, getSQLBuilder());
  }

  public String getUserDefinedQuery() {
    if (mUserDefinedQuery != null)
      return mUserDefinedQuery;
    else
      return null;
  }
  public void setNestedSelectForFullSql(boolean b) {
    mNestedSelectForFullSql = b;
  }

  /**
   * Adds a passivatable dynamic attribute holding the retained accessor result
   * for each view link accessor attribute that does not have one yet.
   */
  void processViewLinkAccessors() {
    ViewAttributeDefImpl[] attrDefs = getViewAttributeDefImpls();
    for (int i = 0; i < attrDefs.length; i++) {
      ViewAttributeDefImpl viewAttrDef = attrDefs[i];
      int attrKind = viewAttrDef.getAttributeKind();
      // Only attributes of kind 2 or 6 get a result attribute. An existing one is kept, so
      // repeated calls add nothing.
      if (attrKind == 2 ||
          attrKind == 6) {
        String dynAttrName = vlAccResultAttrName(viewAttrDef);
        ViewAttributeDefImpl vlAccResultAttr = (ViewAttributeDefImpl)lookupAttributeDef(dynAttrName);
        if (vlAccResultAttr == null) {
          vlAccResultAttr = (ViewAttributeDefImpl)addDynamicAttribute(dynAttrName);
          // prepare the main domain class for the these dynamic view attributes
          vlAccResultAttr.mJavaType = RetainAccessorDomain.class;
          // setup the passivatability of the transient attribute flag on the attribute
          setPassivatableTransientAttribute(vlAccResultAttr, true);
        }
      }
    }
  }

  public boolean isViewLinkAccessorRetained() {
    // -1 means unset and defers to the view definition, while 1 and 0 are explicit true and false.
    // The setter never restores -1.
    return (mViewLinkAccessorRetained == -1 ?
            getViewDef().isViewLinkAccessorRetained() : (mViewLinkAccessorRetained == 1));
  }


  public void setViewLinkAccessorRetained(boolean b) {
    mViewLinkAccessorRetained = (b ? 1 : 0);
    if (b) {
      // process any viewlinkaccessors we retained,
      // and add accessor attributes as necessary
      processViewLinkAccessors();
    }
  }
  public String getQuery() {
    // The default row set's parameter count is passed so generated binds are numbered after the
    // caller's; this builds the full, non-count query.
    return buildQuery(getDefaultRowSet().getWhereClauseParams().length, false);
  }

  /**
   * Gets the Query hint or null if not set.
   *
   * @return String representing the users query hint
   */
  public String getQueryHint() {
    return mOptimizerHint;
  }

  /**
   * Sets the Query hint or null if not set.
   *
   * @param queryHint String representing the users query hint
   */
  public void setQueryHint(String queryHint) {
    mOptimizerHint = queryHint;
  }

  /**
   * Estimates the initial buffer size for building the query statement.
   */
  private int computeInitSQLStmtBufLen(int noUserParams, 
                                       String selClause, 
                                       String fromClause,
                                       StmtWithBindVars boundStmt) {

    ViewDefImpl viewDef = getViewDef();
    // set the initial guess for String buffer size by adding size of SELECT and FROM clauses
    int initBufLen = (boundStmt != null ? boundStmt.mStmt.length()
                                        : (selClause.length() + fromClause.length()));
    // The 40 covers the keywords, and each extra clause adds its own length plus slack. For
    // example, select 50, from 30, hint 12 and a 40 character where clause give 80 + 40 + 12 + 50
    // = 182.
    initBufLen += 40; // add some space for SELECT, FROM and WHERE keywords.

    // add space for optimizer hint if any
    if (mOptimizerHint != null)
      initBufLen += mOptimizerHint.length();

    // Attribute definitions are passed only when SQL is generated at runtime.
    AttributeDef[] attrDefs = isRuntimeSQLGeneration() ? getAttributeDefs() : null;
    StmtWithBindVars clauseWithBindVars =
      viewDef.getWhereClause(attrDefs, noUserParams, getSQLBuilder());
    String clauseStr = clauseWithBindVars.mStmt;
    int clauseLen = 0;
    if (clauseStr != null && (clauseLen = clauseStr.length()) > 0)
      initBufLen += (10 + clauseLen); // add 10 for AND ORs etc.

    clauseStr = getWhereClause();
    if (clauseStr != null && (clauseLen = clauseStr.length()) > 0)
      initBufLen += (10 + clauseLen); // add 10 for AND ORs etc.

    String[] applyVCNames = getApplyViewCriteriaNames();
    if (applyVCNames != null && applyVCNames.length > 0) {
      // The applied criteria clause adds its length plus 20.
      clauseStr = getViewCriteriaClause(true);
      if (clauseStr != null)
        initBufLen += (20 + clauseStr.length());
    }

    // add WHERE clause buffer space necessary for effective dating conditions
    if (viewDef.isEffectiveDated()) {
      // regardless of the ANSI Join syntax property
      StringBuffer effDtClause = new StringBuffer(30);
      buildEffectiveDateWhereClauseFragment(effDtClause, noUserParams);
      initBufLen += effDtClause.length();
    }

    // 60 characters are reserved for each association reference and for each attribute of the view
    // link's destination or other end.
    if (mAssocRefs != null) {
      // add space required for additional tables and the join conditions if any
      initBufLen += mAssocRefs.size() * 60;
    }

    if (!AssociationDefImpl.isAssocWhereEarlySet() && 
        mViewLinkAccessorInfo != null && !mIsForScan) {
      AssociationEnd assocEnd =
        (mViewLinkAccessorInfo.mViewLinkDef != null) ? mViewLinkAccessorInfo.mViewLinkDef.getDestinationEnd() :
        mViewLinkAccessorInfo.mAccessorDef.getOtherAssociationEnd();
      if (assocEnd != null) {
        AttributeDef[] assocEndAttrDefs = assocEnd.getAttributeDefImpls();
        if (assocEndAttrDefs != null) {
          initBufLen += assocEndAttrDefs.length * 60;
        }
      }
    }

    // Only one ORDER BY is counted: the instance clause, or else the definition's.
    clauseStr = getOrderByClause();
    if (clauseStr != null && (clauseLen = clauseStr.length()) > 0)
      initBufLen += (10 + clauseLen);
    else {
      clauseStr = viewDef.getOrderByClause();
      if (clauseStr != null && (clauseLen = clauseStr.length()) > 0)
        initBufLen += (10 + clauseLen); // add 10 for ORDER BY
    }
    return initBufLen;
  }

  private void processAttrsForQuery() {
    // If this VO doesnt have runtime sql then it doesnt matter
    if (!isRuntimeSQLGeneration())
      return;

    // make sure we've setup all the entity usages...
    initViewAttributeDefImpls();

    // There is nothing to reconcile when select, from and where are all already set.
    if (mSelect != null && mFrom != null && mWhere != null) {
      return;
    }
    // Keeps track of the attributes that need to be in the query.
    // HashSet of Strings (the attribute names);
    HashSet criteriaList = new HashSet();
    // The set gathers attribute names from the applied criteria and from the view object and view
    // link required criteria.
    if ( getViewCriteriaManager() != null ) {
      ViewCriteria[] applyViewCriteria = getApplyViewCriterias(0);
      for ( int i = 0; i < applyViewCriteria.length; i++ ) {
        traverseViewCriteria( applyViewCriteria[i], criteriaList );
      }
      traverseViewCriteria( getViewCriteriaManager().getViewObjectReqdVC(), criteriaList );
      traverseViewCriteria( getViewCriteriaManager().getViewLinkReqdVC(), criteriaList );
    }

    // The instance sort criteria take precedence over the definition's.
    if (mDBSortCriteria != null){
      traverseSortCriteria(mDBSortCriteria, criteriaList);
    }else if (getViewDef().getDBSortCriteria() != null){
      traverseSortCriteria(getViewDef().getDBSortCriteria(), criteriaList);
    }

    // we need to confirm if this attribute will be part of the where/order by clause
    for (int i = 0; i < mAttrDefs.length; i++) {
      ViewAttributeDefImpl vAttrDefInstance = mAttrDefs[i];

      // test if the criteria mentioned the attribute
      boolean isInWhereOrderGroup = criteriaList.contains(vAttrDefInstance.getName());

      // well, if we need to flip the switch, then let's do the work
      if (vAttrDefInstance.isInWhereOrderGroup() != isInWhereOrderGroup) {
        // Only attributes whose flag must change are touched, and the change goes through
        // ensureCloned.
        vAttrDefInstance = (ViewAttributeDefImpl) ensureCloned(vAttrDefInstance);
        vAttrDefInstance.setInWhereOrderGroup(isInWhereOrderGroup);
      }
    }

  }


 /*
  * Collects the names of the attributes that have values in the criteria rows,
  * recursing into nested view criteria.
  */
  private void traverseViewCriteria(ViewCriteria vc, HashSet attrs) {
    if (vc == null)
      return;

    for (int j = 0; j < vc.size(); j++) {
      Object elem = vc.get(j);
      if (elem instanceof ViewCriteriaRow) {
         ViewCriteriaRow vcRow = (ViewCriteriaRow)elem;
        if (vcRow != null) {
          String[] attrNames = vcRow.getAttributeNames();
          Object[] attrValues = vcRow.getAttributeValues();

          for (int k = 0; k < attrNames.length; k++){
            // Only attributes with a non-null value count. In cache mode their backward
            // dependencies are added too.
            if ( attrValues[k] != null ) {
                attrs.add(attrNames[k]);
                 // if the criteria we are testing has CRITERIA_MODE_CACHE too
                 // also get the dependend backwards attributes
                 if ((vc.getCriteriaMode() & ViewCriteria.CRITERIA_MODE_CACHE) != 0) {
                   attrs.addAll(getBackwardDependencies(attrNames[k]));
                 }
            }
          }
        }
      } else if (elem instanceof ViewCriteria) {
        // Nested criteria are walked recursively into the same set.
        traverseViewCriteria((ViewCriteria)elem, attrs) ;
      }
    }
  }


  private void traverseSortCriteria(SortCriteria[] sortCriteria, HashSet attrs ){
    getViewDef();

    if (sortCriteria != null && sortCriteria.length > 0) {
      for (int i = 0; i < sortCriteria.length; i++) {
        String strAttrName = sortCriteria[i].getAttributeName();
        // look the attribute up in the view definition
        AttributeDef vAttrDefUniversal = mViewDef.findAttributeDef(strAttrName);

        // Only sort attributes of kind 0 are added.
        if (vAttrDefUniversal.getAttributeKind() == 0) {
          attrs.add(strAttrName);
        }
      }
    }
  }

  /**
   * Build a row count sub-query, joined through the given accessor if any
   *
   * @param attrsToSelect
   * @param whereClause
   * @param accessor
   * @return the subquery
   */
  public String buildSubquery(AttributeDef[] attrsToSelect,
                              String whereClause, AttributeDef accessor) {
    // With attrsToSelect null the subquery selects the constant 1. Otherwise selClause stays null
    // and buildQuery builds the normal select list.
    String selClause = null;
    // if caller did not specify attributes to select, then select 1
    if (attrsToSelect == null)
      selClause = "1";

    // if accessor passed in, include specified join
    if (accessor != null) {
      String joinClause = ((ViewAttributeDefImpl)accessor).buildJoinClause();
      // The join clause is wrapped in parentheses so an OR inside it cannot combine with the
      // caller's condition.
      if (whereClause != null && whereClause.length() != 0)
        whereClause = whereClause + " AND (" + joinClause + ")";
      else
        whereClause = joinClause;
    }
    // forRowCount is true, so there is no ORDER BY and no range paging; bind numbering starts from
    // 0.
    return buildQuery(0, true, selClause, whereClause);
  }


  protected String buildQuery(int noUserParams, boolean forRowCount) {
    return buildQuery(noUserParams, forRowCount, null, null);
  }


  /**
   * Builds the query statement of this view object.
   */
  protected String buildQuery(int noUserParams, boolean forRowCount,
                              String selClause, String whereClause) {
    // A user defined query is returned verbatim while mFullSqlMode is 0. No WHERE, ORDER BY, hint
    // or range paging is added to it.
    if (mUserDefinedQuery != null && mFullSqlMode == 0) {
      if (Diagnostic.isOn())
        Diagnostic.println(new StringBuffer("ViewObject: ").append(mObjName).
                           append(" UserDefined Query: ").append(mUserDefinedQuery).toString());
      return mUserDefinedQuery;
    }

    ViewDefImpl viewDef = getViewDef();
    processNewSelectSet();
    processAttrsForQuery();

    if (selClause == null)
      selClause = buildSelectClause();
    String fromClause = buildFromClause();

    boolean useClauseParts = true;
    StmtWithBindVars boundStmt = null;
    if (isFullSql() || selClause == null || selClause.length() == 0 ||
        fromClause == null || fromClause.length() == 0) {
      useClauseParts = false;
      boundStmt = getQueryStmt(noUserParams);
      if (boundStmt.mStmt == null || boundStmt.mStmt.length() == 0)
        return null;
    }

    // find out the size to use as initial size of StringBuffer
    // if we know the size from historic precedence, just use that
    int initBufLen = mInitSQLStmtBufLen;
    boolean isInitBufLenComputed = false;
    // The length stored by the previous build is reused, and an estimate is computed only when
    // nothing is stored yet. The value only sizes the buffer: a longer query grows it, and the
    // diagnostic below reports when that happened.
    if (initBufLen <= 0) { // else compute the initial buf size
      initBufLen =
          computeInitSQLStmtBufLen(noUserParams,
                                   selClause, fromClause, boundStmt);
      isInitBufLenComputed = true;
    }

    StringBuffer sqlBuffer = new StringBuffer(initBufLen);
    boolean appendedQuery = false;
    if (isFullSql()) {
      if (mNestedSelectForFullSql) {
        if (mOptimizerHint == null || forRowCount) {
          sqlBuffer.append("SELECT * FROM (");
        } else {
          appendedQuery =
              true;
          sqlBuffer.append("SELECT ").append("/*+ ").append(mOptimizerHint).append(" */ * FROM (");
        }
      }
      sqlBuffer.append(boundStmt.mStmt);

      if (mNestedSelectForFullSql)
        sqlBuffer.append(") QRSLT ");
      // WHERE binds appended later are numbered after the statement's own bind variables, not
      // after the caller's count.
      noUserParams = boundStmt.mNoBindVars;
    } else if (!useClauseParts) {
      sqlBuffer.append(boundStmt.mStmt);
      noUserParams = boundStmt.mNoBindVars;
    } else {
      sqlBuffer.append("SELECT ");
      if (mOptimizerHint != null) {
        sqlBuffer.append("/*+ ").append(mOptimizerHint).append(" */ ");
      }
      sqlBuffer.append(selClause).append(" FROM ").append(fromClause);
    }

    if (whereClause == null) {
      appendedQuery |= buildWhereClause(sqlBuffer, noUserParams);
    } else {
      sqlBuffer.append(" WHERE ").append(whereClause);
      appendedQuery = true;
    }

    if (!forRowCount) { // no order by in counting statement
      // apply the DBSort Criteria or Order By defined in VO definition
      String orderByClause = "";
        // Precedence is the instance sort criteria, then the definition's ORDER BY text, then the
        // definition's sort criteria unless they were removed.
        if(mDBSortCriteria!= null){
            orderByClause = convertSortCriteriaToString(mDBSortCriteria);
        }else if(viewDef.getOrderByClause() != null){
            orderByClause = viewDef.getOrderByClause();
        }else if(!mDBSortCriteriaRemoved && viewDef.getDBSortCriteria() != null){
            orderByClause = convertSortCriteriaToString(viewDef.getDBSortCriteria());
        }
      // if a custom ORDER BY clause is set,
      // the default orderByClause is not passed on
      appendedQuery |= buildOrderByClause(sqlBuffer, getOrderByClause() == null ? orderByClause : null);
      // reconcile the attributes after the ORDER BY may have changed
      processSortCriteria();
    }

    String qry;
    // If nothing was appended to a full SQL statement, the buffer is dropped and the statement is
    // returned as it stands, without the nested-select wrapper.
    if (appendedQuery || !isFullSql())
      qry = sqlBuffer.toString();
    else
      qry = boundStmt.mStmt;

    // initBufLen was the buffer length hint, so adjust it now to
    // to length of new query so that next time only proper buffer
    // is allocated for updated query; also add 30 chars space for
    // subsequent row count query.
    int bufLen = qry.length();
    // The stored hint for the next build is the actual length plus 30. For a 200 character row
    // count query with a 10 character hint in full SQL mode this stores 200 + 30 + 10 + 30 = 270.
    mInitSQLStmtBufLen = bufLen + 30;
    if (forRowCount) { // must be row hit count query
      if (mOptimizerHint != null) {
        mInitSQLStmtBufLen += mOptimizerHint.length();
      }
      if (isFullSql())
        mInitSQLStmtBufLen +=
            30; // additional space for SELECT X FROM ( new added above
    }

    if (Diagnostic.isOn())
      Diagnostic.println(getName() + ">#q " +
                         (isInitBufLenComputed ? "computed" : "old") +
                         " SQLStmtBufLen: " + initBufLen + ", actual=" +
                         bufLen + ", storing=" + mInitSQLStmtBufLen +
                         ((bufLen > initBufLen) ? " ACT > COMP (QRY)!!!" :
                          ""));

    // Row count queries are never wrapped for range paging.
    if (!forRowCount && getDefaultRowSet().isRangePaging()) {
      qry = buildRangePagingQuery(qry, noUserParams);
    }

    if (Diagnostic.isOn())
      Diagnostic.println(qry);
    return qry;
  }

  /**
   * Wraps the query in a ROWNUM range paging query if the SQL builder supports it.
   */
  protected String buildRangePagingQuery(String qry, int noUserParams) {
    if (getSQLBuilder().supportsRowNumQuery()) {
      // The two paging placeholders are numbered right after the user binds. With noUserParams 3
      // the text ends with "ROWNUM < :3" and "Z_R_N > :4", so bindRangePagingParams must bind the
      // upper bound first and the lower bound second.
      return new StringBuffer(100 + qry.length()).
          append("SELECT * FROM (SELECT /*+ FIRST_ROWS */ IQ.*, ROWNUM AS Z_R_N FROM (").
          append(qry).
          append(") IQ ").
          append(" WHERE ROWNUM < :").append(Integer.toString(noUserParams++)).
          append(") WHERE Z_R_N > :").append(Integer.toString(noUserParams)).toString();
    }
    return qry;
  }


  /**
   * Binds the range bounds of the range paging query.
   */
  protected void bindRangePagingParams(PreparedStatement stmt, int noUserParams, int rangeStart,
                                       int rangeSize) {
    if (getSQLBuilder().supportsRowNumQuery()) {
      if (Diagnostic.isOn())
        Diagnostic.println("setting rownum query between (" + rangeStart + ", " +
                           (rangeStart + rangeSize + 3) + ")");
      try {
        // The upper bound is bound to the first placeholder and the lower bound to the second, the
        // order buildRangePagingQuery emits them in. For rangeStart 20 and rangeSize 10 this binds
        // 33 then 20, so ROWNUM < 33 and Z_R_N > 20 fetch rows 21 to 32.
        stmt.setInt(noUserParams++, (rangeStart + rangeSize + 3));
        stmt.setInt(noUserParams, rangeStart);
      } catch (SQLException sqlex) {
        // On a bind failure the statement is closed before throwing, and close errors are ignored.
        // The thrown exception carries the text from getQuery().
        try {
          if (stmt != null) {
            stmt.close();
            stmt = null;
          }
        } catch (SQLException ex) {
        }
        if (Diagnostic.isOn()) {
          Diagnostic.println("ViewUsageHelper.createViewAttributeDefImpls failed...");
          Diagnostic.printStackTrace(sqlex);
        }
        throw new SQLStmtException(CSMessageBundle.class, "27122",
                                   getQuery(), sqlex);
      }
    }
  }


  public long getQueryHitCount(ViewRowSetImpl viewRowSet) {
    return getQueryHitCount(viewRowSet, null);
  }

  /**
   * Executes a Query Hit Count statement.
   *
   * @return long indicating how many rows will be returned.
   * @param viewRowSet
   * @param masterRowKeys for when queried through ViewLink
   */
  public long getQueryHitCount(ViewRowSetImpl viewRowSet, Row[] masterRowKeys) {
    int evid = 0;

    // Parameters are refreshed before the SQL is built, so the count and its binds use current
    // values.
    viewRowSet.refreshWhereClauseParams();
    viewRowSet.getWhereClauseParamsFromVcVars();

    String query = getSQLBuilder().getQueryHitCountSQL(viewRowSet);
    // When the builder returns no count SQL, 0 is returned without touching the database.
    if (query == null)
      return 0;

    if (InstrumentedEvent.isActive){
      evid = InstrumentedEvent.startEvent(EventGroup.JDBC_SELECT, "getQueryHitCount for " + viewRowSet.getName());
    }
    PreparedStatement stmt = null;
    ResultSet result = null;
    long rowCount = 0;
    try {
      // Prepare and execute this query with the bind variables.
      if (Diagnostic.isOn())
        Diagnostic.println(new StringBuffer("ViewObject: ").append(mObjName).
                           append(" Estimated Row Count Query Statement:").toString());
      if (Diagnostic.isOn())
        Diagnostic.println(new StringBuffer("\"").append(query).append("\"").toString());

      stmt = getDBTransaction().createPreparedStatement(query, 1);
      setBindingStyleForStmt(stmt);
      // register the count column as BIGINT and read it with getLong
      getSQLBuilder().doPreparedStatementDefineColumnType(stmt, 1,Types.BIGINT);

      if (Diagnostic.isOn())
        Diagnostic.println("Bind params for ViewObject.getQueryHitCount: " + getName());

      // copy default row set query params
      bindParametersForCollection(null, viewRowSet.getParametersAsStorageTypes(masterRowKeys), stmt);

      // hit the db to get the number of rows we'll be returning
      result = stmt.executeQuery();
      result.next();
      rowCount = result.getLong(1);
    } catch (SQLException sqlex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("ViewObjectImpl.getQueryHitCount failed...");
        Diagnostic.printStackTrace(sqlex);
      }
      // The SQLException is wrapped together with the view object name and the query text.
      throw new DMLException(CSMessageBundle.class,
                             "26044",
                             new Object[] { getName(), query }, sqlex);
    } finally {

      // Close failures are ignored so they cannot replace the result or the pending exception.
      if (result != null)
        try {
          result.close();
        } catch (SQLException _e) {
        }

      if (stmt != null)
        try {
          stmt.close();
        } catch (SQLException _e) {
        }
    }

    if (Diagnostic.isOn())
      Diagnostic.println("ViewObject: " + getName() + " Estimated Row Count: " + rowCount);
    if (InstrumentedEvent.isActive){
      InstrumentedEvent.endEvent(evid, "ViewObject: " + getName() + " Estimated Row Count: " + rowCount);
    }
    return rowCount;
  }

  /**
   * build select clause for base ViewDef
   *
   * @return the select clause
   */
  protected String buildSelectClause() {
    // When bit 1 of mSelectFlags is set, the custom select clause is used alone, without the
    // definition columns or the ACL id.
    if ((mSelectFlags & 1) != 0)
      return getSelectClause();
    String defSelClause = getViewDef().getSelectClause();
    String selClause = getSelectClause();

    // Add ACLId to the select clause
    String aclIdSelClause = getViewDef().getACLIdSelectClause();
    // The ACL id column is appended only when the definition's select clause is non-empty.
    if (aclIdSelClause != null && aclIdSelClause.length() > 0) {
      if (defSelClause != null && defSelClause.length() > 0) {
        defSelClause = new StringBuffer().append(defSelClause).append(", ").append(aclIdSelClause).
            toString();
      }
    }

    // The definition's columns come first and the custom ones follow, comma separated; if either
    // is empty, the other is used alone.
    if (defSelClause == null || defSelClause.length() == 0)
      return selClause;
    else {
      if (selClause != null && selClause.length() != 0)
        return defSelClause + ", " + selClause;
      else
        return defSelClause;
    }
  }

  void buildFromClause(AssociationEnd end) {
    // The fragment is built only once. buildFromClause() always leaves mAssocFromClause non-null,
    // which the StringBuffer constructor below relies on.
    if (mAssocFromClause == null) {
      String fromClause = buildFromClause();
      
      String assocIntersectName = end.getDBObjectName();
      String aliasName = end.getAliasName();
      // The intersection table is skipped when its alias already appears in the FROM clause.
      if (aliasName != null && !containsTableAlias(fromClause, aliasName)) {
        StringBuffer assocClause = new StringBuffer(mAssocFromClause);
        if (assocClause.length() > 0)
          assocClause.append(", ");
        assocClause.append(assocIntersectName).append(" ").append(aliasName);
        mAssocFromClause = assocClause.toString();
      }
    }
  }

  /**
   * Build the from clause (for this view plus any associations)
   *
   * @return String containing SQL from clause
   */
  protected String buildFromClause() {
    String fromClause;

    // When bit 1 of mFromFlags is set, the custom FROM clause replaces the definition's.
    if ((mFromFlags & 1) != 0)
      fromClause = getFromClause();
    else
      fromClause = mViewDef.getFromClause(getSQLBuilder());

    // add effective dating conditions when ANSI Join syntax is used
    // the other conditions are in the WHERE clause of the query.
    if ( mViewDef.isEffectiveDated() && isAnsiJoinSyntaxUsed() ) {
      StringBuffer fromClauseBuffer = new StringBuffer(fromClause);
      buildEffectiveDateFromClauseFragment(fromClauseBuffer, 0);

      // if the from clause is modified by effective date conditions,
      // set fromClause to the returned StringBuffer;
      if ( fromClauseBuffer.length() > fromClause.length() ) {
        fromClause = fromClauseBuffer.toString();
      }
    }

    // With no association references, the cached fragment is reset to empty and stays empty.
    if (mAssocRefs == null)
      mAssocFromClause = "";

    // A non-empty cached fragment is reused as it is; only an empty one is rebuilt from
    // mAssocRefs.
    if (mAssocFromClause != null && mAssocFromClause.length() > 0)
      fromClause = fromClause + ", " + mAssocFromClause;
    else {
        StringBuffer assocClause = new StringBuffer("");

        for (int i = 0; mAssocRefs != null && i < mAssocRefs.size(); i++) {
          ViewLinkImpl qAssocRef = (ViewLinkImpl)mAssocRefs.get(i);
          // Only view links whose destination is this view object add their source end table. An
          // alias already in either clause is skipped, so each alias appears once.
          if (qAssocRef.getDestination() == this) {
            AssociationEnd end = qAssocRef.getViewLinkDef().getSourceEnd();
            String assocIntersectName = end.getDBObjectName();
            String aliasName = end.getAliasName();
            if (aliasName != null &&
                !containsTableAlias(fromClause, aliasName) &&
                !containsTableAlias(assocClause.toString(), aliasName)) {
              if (assocClause.length() > 0)
                assocClause.append(", ");
              assocClause.append(assocIntersectName).append(" ").append(aliasName);
            }
          }
        }

        mAssocFromClause = assocClause.toString();
        if (mAssocFromClause.length() > 0)
            fromClause = fromClause + ", " + mAssocFromClause;
    }
    return fromClause;
  }
    /**
     *  Appends the WHERE clause of the query to the given buffer. The clause is built
     *  from the view definition's where clause, the user where clause, the view criteria,
     *  the effective date fragment and the association clause.
     *  @param sqlBuffer buffer holding the SQL generated so far to be appended to
     *  @param noUserParams is the current count of user params
     *  @return true if any WHERE clause was appended.
     */
    protected boolean buildWhereClause(StringBuffer sqlBuffer, int noUserParams) {

        // Stays true until the first fragment is written. That fragment starts with WHERE and
        // every later one with AND.
        boolean appendWhere = true;
        String defWhereClause = null;

        if (mAllWhereFragments) 
        {
            // Null attribute definitions leave the where clause untailored when SQL is not
            // generated at runtime.
            AttributeDef[] attrDefs = isRuntimeSQLGeneration() ? getAttributeDefs() : null; //  Tailor the where clause to the selected attributes...
            StmtWithBindVars stmtWithBindVars = mViewDef.getWhereClause(attrDefs, noUserParams, getSQLBuilder());
            defWhereClause = stmtWithBindVars.mStmt;
            // Later fragments must number their bind variables after the ones this clause
            // consumed, so the count is carried forward.
            noUserParams = stmtWithBindVars.mNoBindVars;
            if (defWhereClause != null && defWhereClause.length() > 0) {
                sqlBuffer.append(appendWhere ? " WHERE " : " AND ").append(defWhereClause);    
                appendWhere = false;
            } 
        }
        String clause = getWhereClause();
        if (clause != null && clause.length() > 0) {
            // The user clause is wrapped in parentheses so any OR inside it cannot combine with
            // the ANDed fragments around it.
            sqlBuffer.append(appendWhere ? " WHERE (" : " AND (").append(clause).append(")");    
            appendWhere = false;
        }
    
        if (mAllWhereFragments) {
        
            clause = getViewCriteriaClause(true);
            if (clause != null && clause.length() > 0) {
                sqlBuffer.append(appendWhere ? " WHERE (" : " AND (").append(clause).append(")");
                appendWhere = false;
            }
            
            // add any rowmatch based added stuff
            processViewCriteriaForRowMatch();

            if (mViewDef.isEffectiveDated()) {
                StringBuffer effDtClause = new StringBuffer(50);                      
                // The effective date fragment may add bind variables too, and the association
                // clause below is numbered from the updated count.
                noUserParams = buildEffectiveDateWhereClauseFragment(effDtClause, noUserParams);
    
                if (effDtClause.length() > 0) {
                    sqlBuffer.append(appendWhere ? " WHERE " : " AND ").append(effDtClause);
                    appendWhere = false;
                }
            }            
            
            clause = getAssociationClause(noUserParams);
            if (clause != null && clause.length() > 0) {
                sqlBuffer.append(appendWhere ? " WHERE " : " AND ").append(clause);
                appendWhere = false;
            }
        }
        recalcDefaultAssocConsistent();
        // Returns true only if at least one fragment was written.
        return !appendWhere; // true if any WHERE clauses were added
    }
    
    void processCacheFilters() {
        processViewCriteriaForRowMatch();
        processSortCriteria();
    }
   
    
    void processViewCriteriaForRowMatch() {
        String clause = getViewCriteriaClause(false);
        if (clause != null && clause.length() > 0) {
                  
            if (Diagnostic.isOn()) {
                Diagnostic.println("VCs converted to RowMatch: " + clause);
            }
            RowMatch rowMatch = new RowMatch(clause);
            setRowMatchFromViewCriteria(rowMatch);
        } else setRowMatchFromViewCriteria(null);
    }

    /**
     *  Appends the ORDER BY clause of the query to the given buffer, built from the
     *  given default order by clause and the user order by clause.
     *  @param sqlBuffer buffer holding the SQL generated so far to be appended to
     *  @param defOrderByClause default order by clause
     *  @return true if any ORDER BY clause was appended.
     */
    protected boolean buildOrderByClause(StringBuffer sqlBuffer, String defOrderByClause) {
        boolean appendOrderBy = true;
            
        if (defOrderByClause != null && defOrderByClause.length() > 0) {
            sqlBuffer.append(" ORDER BY ").append(defOrderByClause);
            appendOrderBy = false;
        } 

        String orderByClause = getOrderByClause();
        if (orderByClause != null && orderByClause.length() > 0) {
            // The user clause follows the default one, separated by a comma, so the default
            // ordering takes priority.
            sqlBuffer.append(appendOrderBy ? " ORDER BY " : ", ").append(orderByClause);
            appendOrderBy = false;
        }
        return !appendOrderBy;

    }

   
    
    // Query specification APIs
    
    public void setQuery(String query) {
        // A view object that is the destination of a view link cannot take a user query
        for (int j = 0; j < this.mAssocRefs.size(); j++) {
            ViewLinkImpl vl = (ViewLinkImpl)this.mAssocRefs.get(j);
            if (vl.getDestination() == this) {
                throw new InvalidOperException(CSMessageBundle.class, "26016", new Object[] {getName()});
            }
        }

        // An empty query string is stored as null, the same as clearing the user query.
        if (query != null && query.length() == 0)
            query = null;

        this.mUserDefinedQuery = query;
        setQueryAsChanged(true);
    }

    public Object[] getParametersAsStorageTypes() {
        return getDefaultRowSet().getParametersAsStorageTypes();
    }
    
  

    // ---
    // Row creation helper methods
    // ---

    /**
     * This method returns the class object of the ViewRowImpl or one of its subclass
     * representing the rows of this view object. The view def is used to obtain the class.
     * 
     * @return the ViewRowImpl or subclass for this view object usage.
     */
    public Class getRowClass() {
        // Without a view definition, the plain ViewRowImpl class is used.
        if (getViewDef() == null) {
            return ViewRowImpl.class;
        }
        return getViewDef().getRowClass();
    }

    /**
     * Reads the discriminator column values from the result set or the initial values
     * and finds the view def matching them.
     */
    ViewDefImpl findViewDefFromDiscrVals(ResultSet resultSet, AttributeList initValues) {
        ViewDefImpl viewDef = getViewDef();
        AttributeDefImpl[] vDiscrCols = viewDef.getDiscrColumns();

        // The base definition is returned unchanged when there are no discriminator columns,
        // nothing to read values from, or no extended definitions to choose among.
        if (vDiscrCols == null || (resultSet == null && initValues == null) || !viewDef.hasExtendedDefObjects()) {
            return viewDef;
        }
        
        Object[] discrColVals = new Object[vDiscrCols.length];
        DBTransactionImpl trans = getDBTransactionImpl();
        int[] discrColLoadIndices = getDiscrColLoadIndices();

        boolean isDiscrColsEmpty = true;
        
        for (int k = 0; k < vDiscrCols.length; k++) {
            ViewAttributeDefImpl viewAttr = (ViewAttributeDefImpl)vDiscrCols[k];
            if (resultSet != null) {
                int loadIndex = discrColLoadIndices[k];
                if (loadIndex >= 0) {
                    // Load indices are 0-based but JDBC result set columns are 1-based, hence the
                    // +1. A column with index -1 is not read and its value stays null.
                    discrColVals[k] = viewAttr.loadFromResultSet(resultSet, loadIndex + 1, trans);
                }
            } else {
                Object discrVal;
                if ((discrVal = initValues.getAttribute(viewAttr.getName())) != null) {
                    discrColVals[k] = discrVal;
                }               
            }
            if (discrColVals[k] != null) {
                isDiscrColsEmpty = false;
            }       
        }
        
        ViewDefImpl discrVDef = (ViewDefImpl)viewDef.findDefForDiscrValues(discrColVals, true);
        if (discrVDef == null) {
            // Null is returned only when values came from a result set or at least one
            // discriminator value was given. The base definition is used only when the initial
            // values left every discriminator null.
            if (resultSet != null || !isDiscrColsEmpty) {
                String discrStr = null;
                if (Diagnostic.isOn()) {
                    discrStr = "Discr values: ";
                    for (int k = 0; k < discrColVals.length; k++) {
                        if (k > 0) {
                            discrStr += ",";
                        }
                        discrStr += discrColVals[k];
                    }
                    Diagnostic.println("ViewObjectImpl.findViewDefFromDiscrVals: returning null, no matching discrVals for " + getName());
                    Diagnostic.println("  " + discrStr);
                }     
                // Discriminator values are specified for some discr columns
                // But there are no matching base/extended view def for these
                // discr values.
                return null;
            } 
            // No discr vals are specified by the initial attribute value list.
            // Use the base definition implementation
            discrVDef = viewDef;
        }
        return discrVDef;
    }

    /**
     * Create a new instance of the specific ViewRowImpl class for this view object usage
     * if it exists or just a ViewRowImpl otherwise.
     * 
     * @param viewRowSet the ViewRowSet that the new row belongs to.
     * @param attrValList the initial attribute values for the row
     * @return the new row instance of the ViewRowImpl or a subclass of ViewRowImpl.
     */
    public ViewRowImpl createInstance(ViewRowSetImpl viewRowSet, AttributeList attrValList) {
        // Rows cannot be created on a read-only view object. The check comes before any definition
        // lookup.
        if (isReadOnly()) {
            throw new ReadOnlyViewObjectException(getName());
        }        
        ViewDefImpl viewDef = findViewDefFromDiscrVals(null, attrValList);
        ViewRowImpl row = null;
        if (viewDef == null) {
            // The discr column values do not match any view def.
            // We should use the base view def object.
            viewDef = getViewDef(); 
        }
        // A null result from the discriminator lookup falls back to the base definition, so a row
        // is always created.
        row = viewDef.newInstance(null, null, this, viewRowSet, attrValList);

        // Foreign key values from the row set are applied before callCreate. Finder views skip
        // this step.
        if (!viewDef.isFinderView()) {
            viewRowSet.initForeignKeyValues(row);
        }
        row.callCreate(attrValList);
        return row;
    }

    /**
     * Helper method to create a row from the given entities for entity-based view objects.
     * 
     * @param eoIndices the entity indices for the new view row.
     * @param entities the entity objects backing the new view row.
     */
    ViewRowImpl createInstanceWithEntities(int[] eoIndices, EntityImpl[] entities, ViewRowSetImpl viewRowSet,
                                           AttributeList attrValList) {
        ViewDefImpl viewDef = findViewDefFromDiscrVals(null, attrValList);
        ViewRowImpl row = null;
        if (viewDef == null) {
            // The discr column values do not match any view def.
            // We should use the base view def object.
            viewDef = getViewDef(); 
        }
        row = viewDef.newInstance(eoIndices, entities, this, viewRowSet, attrValList);
        row.callCreate(attrValList);
        return row;
    }

    /**
     * Create a new instance of the specific ViewRowImpl class for this view object usage
     * if it exists or just a ViewRowImpl otherwise.
     * 
     * @param resultSet the result set containing the data for the new row
     * object to be created.
     * @return the new row instance of the ViewRowImpl or a subclass of ViewRowImpl.
     */
    public ViewRowImpl createInstanceFromResultSet(QueryCollection qc, ResultSet resultSet) {
        return (createRowFromResultSet(qc, resultSet));
    }

    /**
     * Creates a blank row for the given collection.
     * 
     * @param qc Collection that is being iterated over
     */
    protected ViewRowImpl createNewRowForCollection(Object qc) {
        ViewDefImpl viewDef = getViewDef();
        return (viewDef.createBlankInstance( null, null, this, (QueryCollection) qc, null, null, false));
    }

    /**
     * Helper method for use in populating the collection attributes given the Row and
     * Attribute index.
     * 
     * @param row Row that is being populated
     * @param index attribute index
     * @param value Attribute value
     */
    protected void populateAttributeForRow(ViewRowImpl row, int index, Object value) {
        row.populateAttribute(index, value);
    }

    protected int[] getDiscrColLoadIndices() {
        AttributeDefImpl[] discrColumns = getViewDef().getDiscrColumns();
        // Computed once and cached. It stays null when the view definition has no discriminator
        // columns.
        if (discrColumns != null && this.mDiscrColLoadIndices == null) {
            this.mDiscrColLoadIndices = calcDiscrColLoadIndices(discrColumns, getAttributeDefs());
        }
        return this.mDiscrColLoadIndices;
    }

    /**
     * Maps each discriminator column to its 0-based position among the result set columns. Only
     * selected attributes of kind 0 or 1 take a column, so others are skipped when counting. For
     * example, with attributes A (kind 0, selected), B (kind 3) and C (kind 1, selected),
     * discriminator C gets index 1.
     */
    static int[] calcDiscrColLoadIndices(AttributeDefImpl[] discrColumns, AttributeDef attrDefs[]) {
        int[] discrColLoadIndices = new int[discrColumns.length];
        for (int j = 0; j < discrColumns.length; j++) {
            int indx = 0;
            boolean found = false;
            discrColLoadIndices[j] = -1; // if not found
            for (int j2 = 0; j2 < attrDefs.length; j2++) {
                AttributeDef attrDef = attrDefs[j2];
                byte kind = attrDef.getAttributeKind();
                // only selected attributes of kind 0 or 1 take a column in the result set
                if ((kind == 0 || kind == 1) && attrDef.isSelected()) {
                    if (attrDef == discrColumns[j]) {
                        found = true;
                        discrColLoadIndices[j] = indx;                        
                        break;
                    }
                    indx++;
                } else {
                    // A discriminator attribute that takes no result set column counts as found
                    // but keeps index -1. Only a name absent from the list trips the assertion.
                    if (attrDef == discrColumns[j]) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                Diagnostic.ASSERT(false, "Discr attr " + discrColumns[j].getName() + " not found in the attr list");
            }
        }
        return discrColLoadIndices;
    }

    protected ViewRowImpl createRowFromResultSet(Object qc, ResultSet resultSet) {
        // A null result set yields no row rather than an exception.
        if (resultSet == null)
            return null;
        ViewDefImpl viewDef = findViewDefFromDiscrVals(resultSet, null);
        ViewRowImpl row = null;
        if (viewDef == null) {
            // A null discriminator match falls back to the root view definition, as in
            // createInstance.
            viewDef = getViewDef();    // The discr column values do not match any view def; use the root view def object.
        }
        row = viewDef.createInstanceFromResultSet(this, (QueryCollection) qc, resultSet);
        return row;
    }

    /**
     * @return the number of entity definitions participating in this view definition.
     * @see EntityDefImpl
     */
    protected int getEntityDefCount() {
        return (getViewDef() == null ? 0 : getViewDef().getEntityDefCount());
    }

    /**
     * @return the entity definition by index.
     * @see EntityDefImpl
     */
    protected EntityDefImpl getEntityDef(int index) {
        return (getViewDef() == null ? null : getViewDef().getEntityDef(index));
    }

    /**
     * @return all the entity definitions participating in this view definition.
     * @see EntityDefImpl
     */
    protected EntityDefImpl[] getEntityDefs() {
        return (getViewDef() == null ? null : getViewDef().getEntityDefs());
    }

    /**
     * Returns a list of ordinals, for this ViewDef, of entityReferences that are
     * lock participants
     */
    protected int[] getLockParticipants() {
        int size = 0;
        EntityReference[] refs = getViewDef().getEntityReferences();
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                if (refs[i].isLockParticipant())
                    size++;
            }
        }

        int[] result = new int[size];

        // The array is filled from the end, so ordinals come out in descending order. Participants
        // at 0 and 2 give [2, 0]. The size > 0 test also stops the loop before touching refs when
        // refs is null.
        for (int i = 0; size > 0 && i < refs.length; i++) {
            if (refs[i].isLockParticipant())
                result[--size] = i;
        }
        return result;
    }

    /**
     * Returns a list of ordinals, for this ViewDef, of entityReferences that are
     * delete-participants
     */
    protected int[] getDeleteParticipants() {
        int size = 0;
        EntityReference[] refs = getViewDef().getEntityReferences();
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                if (refs[i].isDeleteParticipant())
                    size++;
            }
        }

        int[] result = new int[size];

        // Filled from the end as in getLockParticipants, so ordinals are in descending order.
        for (int i = 0; size > 0 && i < refs.length; i++) {
            if (refs[i].isDeleteParticipant())
                result[--size] = i;
        }
        return result;
    }

    /**
     * Returns a list of ordinals, for this ViewDef, of entityReferences that are
     * insert-participants
     */
    protected int[] getInsertParticipants() {
        int size = 0;
        EntityReference[] refs = getViewDef().getEntityReferences();
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                if (refs[i].isInsertParticipant())
                    size++;
            }
        }

        int[] result = new int[size];

        // Filled from the end as in getLockParticipants, so ordinals are in descending order.
        for (int i = 0; size > 0 && i < refs.length; i++) {
            if (refs[i].isInsertParticipant())
                result[--size] = i;
        }
        return result;
    }

    ArrayList getChangedAttrDefs() {
        return this.mChangedAttrDefs;
    }

    void addViewAttrDef(ViewAttributeDefImpl attr) {
        initViewAttributeDefImpls();
        // The new index is the current length, taken before addAttrDef grows the array, so it
        // equals the attribute's position in the array.
        int newAttrIndex = this.mAttrDefs.length;
        attr.setIndex(newAttrIndex);
        addAttrDef(attr);

        if (this.mChangedAttrDefs == null) {
            this.mChangedAttrDefs = new ArrayList(10);
        }
        this.mChangedAttrDefs.add(attr);
    }

    void addAttrDef(ViewAttributeDefImpl attr) {
        // The array is replaced by a copy one slot longer rather than grown in place. Updates hold
        // the sync lock, so the array and the name table change together.
        synchronized (getSyncLock()) {
            int noAttrDefs = this.mAttrDefs.length;
            ViewAttributeDefImpl[] newAttrDefs = new ViewAttributeDefImpl[noAttrDefs + 1];
            System.arraycopy(this.mAttrDefs, 0, newAttrDefs, 0, noAttrDefs);
            this.mAttrDefs = newAttrDefs;
            this.mAttrDefs[noAttrDefs++] = attr;
            
            if (this.mAttrDefsTab != null) {
                this.mAttrDefsTab.put(attr.getName(), attr);
            } else if (noAttrDefs > 15) {
                this.mAttrDefsTab = new HashMap(noAttrDefs*2);
                for (int j = 0; j < noAttrDefs; j++) {
                    this.mAttrDefsTab.put(this.mAttrDefs[j].getName(), this.mAttrDefs[j]);
                }
            }
            // Reallocated so its length matches the new attribute count.
            this.mChangedAttrIndices = new int[noAttrDefs];
            byte kind = attr.getAttributeKind();
            if (kind == 0 || 
                kind == 5 || 
                kind == 1 || 
                kind == 3) {
                // Map info is copied into this object's own array, so the array that came from the
                // view definition is left untouched.
                MapInfo[] mi = getMapInfo();
                if (mi != null) {
                    this.mMapInfo = new MapInfo[noAttrDefs];
                    System.arraycopy(mi, 0, this.mMapInfo, 0, mi.length);
                    // Slots between the old map info length and the new attribute are padded with
                    // (-1, -1). The last slot is filled below.
                    for (int j = mi.length; j < noAttrDefs -1; j++) {
                        this.mMapInfo[j] = new MapInfo(-1, -1);
                    }
                    int entIndex = -1;
                    int attrIndex = -1;
                    // Entity-mapped kinds point at their entity reference and entity attribute
                    // index. Kinds 1 and 3 take the next calculated attribute slot, and the
                    // calculated count is bumped.
                    if (kind == 0 || 
                        kind == 5) {
                        entIndex = attr.getEntityReference().getOrderIndex();
                        attrIndex = attr.getAttributeDefImpl().getIndex();
                    } else {
                        this.mCalcAttrCount = getCalculatedAttributeCount();
                        attrIndex = this.mCalcAttrCount;
                        this.mCalcAttrCount++;
                    }
                    this.mMapInfo[noAttrDefs-1] = new MapInfo(attrIndex, entIndex);
                }
            }
        }
    }
    
    /**
     * Replaces the named attribute definition by a copy with the personalization applied.
     * @param pAttr PDefAttribute
     */
    void personalizeAttributeDef(PDefAttribute pAttr) {
        AttributeDefImpl attrDef = (AttributeDefImpl) findAttributeDef(pAttr.getName());
        ViewAttributeDefImpl attrDefCopy =  new ViewAttributeDefImpl();
        attrDefCopy.cloneAttribute(attrDef);
        pAttr.applyAttributePersonalization(attrDefCopy);
        // The copy replaces the definition at the same index. The name table, when present, is
        // pointed at the copy too.
        this.mAttrDefs[attrDef.getIndex()] = attrDefCopy;
        if (this.mAttrDefsTab != null) {
            this.mAttrDefsTab.put(attrDefCopy.getName(), attrDefCopy);
        } 
    }
    
    /**
     * Hides the attribute by setting the attribute kind of its cloned definition to 99.
     * @param attrName String that holds name of the attribute that needs to be hidden.
     */
    public void hideAttributeDef(String attrName) {
        initViewAttributeDefImpls();
        ViewAttributeDefImpl vAttrDefInstance =
            (ViewAttributeDefImpl) findAttributeDef(attrName);
        // An attribute already of kind 99 is left alone. Otherwise the definition is cloned before
        // its kind is changed.
        if (vAttrDefInstance.getAttributeKind() != 99) {
            vAttrDefInstance = 
                ensureCloned(vAttrDefInstance);
            vAttrDefInstance.setAttributeKind((byte) 99);
        }
    }

    void removeAttrDef(AttributeDef attr) {
        synchronized (getSyncLock()) {
            for (int j = 0; j < this.mAttrDefs.length; j++) {
                if (attr == this.mAttrDefs[j]) {
                    ViewAttributeDefImpl[] newAttrDefs =
                        new ViewAttributeDefImpl[this.mAttrDefs.length - 1];
                    int j3 = 0;
                    // Every later attribute has its index decremented so that each index keeps
                    // matching its array position.
                    for (int j2 = 0; j2 < this.mAttrDefs.length; j2++) {
                        if (j2 != j) {
                            if (j2 > j) {
                                this.mAttrDefs[j2].mIndex--;
                            }
                            newAttrDefs[j3++] = this.mAttrDefs[j2];
                        }
                    }
                    this.mAttrDefs = newAttrDefs;
                    // When the removed attribute lies in the dynamic range, the dynamic count
                    // shrinks. When it lies before the range, the range shifts down one place.
                    if ((this.mDynAttrOffset >= 0) && (attr.getIndex() >= this.mDynAttrOffset)) {
                        this.mDynAttrCount--;
                    } else if (this.mDynAttrOffset > 0) {
                        this.mDynAttrOffset--;
                    }
                    if (this.mAttrDefsTab != null) {
                        this.mAttrDefsTab.remove(attr.getName());
                    }
                    // Only the first identical instance is removed. When none matches, nothing
                    // changes.
                    return;
                }
            }
        }
    }


    /**
     * Returns the attribute definitions of this view object.
     */
    public AttributeDef[] getAttributeDefs() {
        initViewAttributeDefImpls();
        return this.mAttrDefs;
    }

    public boolean isAttributeKey(AttributeDef attrDef) {
        if (this.mKeyAttrRefs == null) {
            return false;
        }
        
        for (int j = 0; j < this.mKeyAttrRefs.length; j++) {
            if (attrDef == this.mKeyAttrRefs[j]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the key attributes. With runtime SQL generation only the selected
     * key attributes are returned.
     */   
    public AttributeDef[] getKeyAttributeDefs() {
        initViewAttributeDefImpls();
        ViewAttributeDefImpl[] staticResult = this.mKeyAttrRefs;
        // Without runtime SQL generation the cached array itself is returned.
        if (!isRuntimeSQLGeneration()) {
            return staticResult;
        }
        // collect the selected key attributes
        ArrayList runtimeResult = new ArrayList();
        for (int i = 0; i < staticResult.length; i++) {
            // The cached key array is refreshed in place with the current definition of each name.
            // Only the selected ones are returned.
            staticResult[i] = (ViewAttributeDefImpl)findAttributeDef(staticResult[i].getName());
            if (staticResult[i].isSelected()) {
                runtimeResult.add(staticResult[i]);
            }
        }
        return (ViewAttributeDefImpl[])runtimeResult.toArray(new ViewAttributeDefImpl[0]);
    }

    private void invalidateRuntimeSQL() {
        // Cached select and from parts are cleared only under runtime SQL generation. The query is
        // then marked changed so it is rebuilt.
        if (isRuntimeSQLGeneration()) {
            this.mSelect = null;
            this.mFrom = null;
            setQueryChanged(true);
        }
    }

    /**
     * @return the alternate key def looked up in the view def.
     * @param keyName the name of the key
     */
    public KeyDef lookupAltKeyDef(String keyName) {
        return getViewDef().lookupAltKeyDef(keyName);
    }

    /**
     * @return the alternate key def found in the view def.
     * @param keyName the name of the key
     */
    public KeyDef findAltKeyDef(String keyName) {
        return getViewDef().findAltKeyDef(keyName);
    }
    
    /**
     * @return the alternate key or the primary key if keyName is null
     * @param keyName If null, the primary key is returned
     */
    public AttributeDef[] getAltKeyAttrDefs(String keyName) {
        // A null key name selects the primary key attributes.
        if (keyName == null) {
            return getKeyAttributeDefs();
        } 
        return getViewDef().getAltKeyAttrDefs(keyName);
    }

    /**
     * Return view attributes corresponding the entity attribute name passed in.
     * 
     * @param eoName
     * @param eoAttrName
     */
    public AttributeDef[] getAttrDefsForEntityAttr(String eoName, String eoAttrName) {
        int[] attrIndices = getAttrIndicesForEntityAttr(eoName, eoAttrName);
        AttributeDef[] viewAttrs = new AttributeDef[attrIndices.length];
        for (int j = 0; j < attrIndices.length; j++) {
                viewAttrs[j] = getAttributeDef(attrIndices[j]);
        }
        return viewAttrs;
    }

    /**
     * Return the attribute indices corresponding to the entity attribute name passed
     * in.
     * @param eoName the entity definition name.
     * @param eoAttrName the attribute name in the EO def.
     * @return an integer array of attrIndices mapping to the entity attribute. If there
     * aren't any attrIndices, then the array contains no elements.
     */
    public int[] getAttrIndicesForEntityAttr(String eoName, String eoAttrName) {
        EntityDefImpl entDef = EntityDefImpl.findDefObject(eoName);
        EntityDefImpl[] eoBases = getEntityDefs();
        if (eoBases == null || eoBases.length == 0) {
            return new int[0];
        }
        
        HashMap attrIndMap = null;
        
        for (int j = 0; j < eoBases.length; j++) {
            if (entDef.isBaseDefFor(eoBases[j])) {
                AttributeDefImpl entAttr = eoBases[j].getAttributeDefImpl(eoAttrName);
                int[] attrIndices = getViewDef().viewAttrsForEntityAttr(entAttr);
                // With a single entity base, the view definition's indices are returned directly.
                // Null is turned into an empty array.
                if (eoBases.length == 1) {
                    if (attrIndices == null) {
                        attrIndices = new int[0];
                    }
                    return attrIndices;
                }
                if (attrIndices != null) {
                    if (attrIndMap == null) {
                        attrIndMap = new HashMap(4);
                    }
                    
                    for (int j2 = 0; j2 < attrIndices.length; j2++) {
                        // The map is keyed by view attribute index, so an index reached through
                        // several entity bases is kept once.
                        attrIndMap.put(new Integer(attrIndices[j2]), entAttr);
                    }         
                }
            }
        }
 
        // Collect the attr indices in attribute order
        if (attrIndMap != null) {
            int[] attrIndices = new int[attrIndMap.size()];
            int attrCount = getAttributeCount();
            int attrIndx = 0; 

            // Scanning 0 to attrCount returns the indices in ascending attribute order.
            for (int j = 0; j < attrCount; j++) {
                if (attrIndMap.get(new Integer(j)) != null) {
                    attrIndices[attrIndx++] = j;
                }
            } 
            return attrIndices;
        }
        
        // No attr indices found.
        return new int[0];
    }

    /**
     * @return the number of calculated attributes for this view object.
     */
    public int getCalculatedAttributeCount() {
        // let the viewDef answer this if the VO hasn't made any changes 
        return this.mCalcAttrCount >= 0 ? this.mCalcAttrCount : getViewDef().getCalculatedAttributeCount();
    }

    public AttributeDefImpl[] getPrimaryKeys() {
        initViewAttributeDefImpls();
        return this.mKeyAttrRefs;
    }

    // Send an arraylist of names for the primary key attributes
    private ArrayList getKeyAttributeNames() {
        AttributeDef[] primaryKeys = getKeyAttributeDefs();
        ArrayList nameArray = new ArrayList(primaryKeys.length);
        for (int i = 0; i < primaryKeys.length; i++) {
            nameArray.add(primaryKeys[i].getName());
        }

        return nameArray;
    }
    
    final MapInfo[] getMapInfo() {
        // Once addAttrDef has built an object-level copy, it is returned. Otherwise the view
        // definition's map info is used.
        if (this.mMapInfo != null) {
            return this.mMapInfo;
        }
        if (getViewDef() == null) {
            return null;
        }
        return mViewDef.getMapInfo();
    }

  /**
   * Builds the association WHERE fragment for this view object and caches it in mAssocClause. An
   * empty cached clause is rebuilt on every call.
   */
  protected String getAssociationClause(int noUserParams)
  {
    if ( mAssocRefs == null)
    {
      mAssocClause = "";
    }
    // A non-empty cached clause is returned as is, so later changes to the links or the accessor
    // info are not seen until mAssocClause is reset.
    if ( mAssocClause != null && mAssocClause.length() > 0)
    {
      return mAssocClause;
    }
    
    if ( mAssocRefs.size() > 0 && !getViewDef().isFinderView())
    {
      StringBuffer  assocClause=new StringBuffer();
      for (int i=0; i < mAssocRefs.size() ; i++)
      {
          ViewLinkImpl qAssocRef = (ViewLinkImpl)mAssocRefs.get(i);
          // Only links whose destination is this view object contribute; links where it is the
          // source are skipped.
          if ( qAssocRef.getDestination() == this)
          {
            StmtWithBindVars boundStmt = qAssocRef.getViewLinkDef().getAssociationClause( this, noUserParams, qAssocRef.mReversedUsage);
            String qAssocClause = boundStmt.mStmt;
            // The bind variable count returned by one link is passed to the next, so each link
            // numbers its bind variables after those already used.
            noUserParams = boundStmt.mNoBindVars;
            if ( qAssocClause != null) {
              if ( assocClause.length() > 0)
                assocClause.append( " AND ");
              
              assocClause.append( qAssocClause);
            }
          }
      }
      mAssocClause = assocClause.toString();
    }
    // The accessor clause is added only when association clauses are not set early, and never for
    // a view object used for scanning.
    if (!AssociationDefImpl.isAssocWhereEarlySet() && mViewLinkAccessorInfo != null && !mIsForScan) {
      String assocClause = mViewLinkAccessorInfo.mAccessorDef.getAssociationClause(mViewLinkAccessorInfo.mViewLinkDef, mViewLinkAccessorInfo.mIsReverseAccessor, noUserParams);
      // Joined with AND to any clause built from the links.
      if (mAssocClause != null && mAssocClause.length() > 0)
        mAssocClause = new StringBuffer(mAssocClause).append(" AND ").append(assocClause).toString();
      else 
        mAssocClause = assocClause;
    }
    return mAssocClause;
  }
  
  public void executeQuery()
  {
    getDefaultRowSet().executeQuery();
  }
  
  /**
   * Executes the default row set so that it holds no rows.
   */
  public void executeEmptyRowSet()
  {
    getDefaultRowSet().executeEmptyRowSet();
  }
  
  /**
   * @param masterRows the master rows that are involved in the detail query
   * @return the row filter values of the detail query
   */
  public Object[] executeDetailQuery(Row[] masterRows)
  {
    // evid stays 0 when instrumentation is off, and endEvent is only called under the same
    // isActive check.
    int evid = 0;
    if (InstrumentedEvent.isActive)
      evid = InstrumentedEvent.startEvent(EventGroup.EXECUTE_QUERY,
                                          "ViewObject executeQuery "+getName());
    Object[] rowFilterVals = getDefaultRowSet().executeDetailQuery(masterRows);
    if (InstrumentedEvent.isActive)
        InstrumentedEvent.endEvent(evid);
    return rowFilterVals;
  }
  

  /**
   * @return the row Comparator used to sort this viewObject.
   */
  public Comparator getRowComparator()
  {
    if ( mRowComparator == null)
    {
      // Built once from the sort criteria at the first call and reused until mRowComparator is
      // cleared.
      mRowComparator = new RowComparator(getSortCriteria());
    }
    return mRowComparator;
  }
  
  /**
   * @param rows the rows to sort with the row comparator; ignored when null.
   */
  public void sortRows(Row[] rows)
  {
    if ( rows == null) return;
    
    // Arrays.sort on objects is stable, so rows that compare equal keep their order.
    Arrays.sort( rows, getRowComparator());
  }
  
  protected void executeQueryForCollection(Object qc, Object[] params, int noUserParams)
  {    
    // Query execution for a collection is serialized on the sync lock.
    final Object sync = getSyncLock();
    synchronized (sync) {  
      int evid = 0;
      if (InstrumentedEvent.isActive)
        evid = InstrumentedEvent.startEvent(EventGroup.EXECUTE_QUERY,
                                  "ViewObject executeQueryForCollection "+ 
                                  getName() );
      try {
        
        ((QueryCollection)qc).executeQuery(params, noUserParams);
      }
      catch (Exception e)
      {
        Exception ex = e;
        
        // mark the query as failed
        mQueryChanged |= 0x8000;        
        // Callers only ever see a JboException, whatever the collection threw.
        if ( !(ex instanceof JboException))  // wrap non-Jbo exceptions
        {   
          
          ex = new JboException(ex);
        }
        throw (JboException)ex;      
      }
      finally {       
        // Runs on both success and failure, so every started event is ended.
        if (InstrumentedEvent.isActive)
          InstrumentedEvent.endEvent(evid);       
      }
    }
}

  protected void setResultSetForCollection(Object qc, ResultSet rs)
  {    
    ((QueryCollection)qc).setResultSet(rs);
  }
  protected boolean hasNextForCollection(Object qc)
  {
    return ((QueryCollection)qc).hasNextInResultSet();    
  }

  protected void setFetchCompleteForCollection(Object qc, boolean val)
  {
    ((QueryCollection)qc).setFetchComplete(val);    
  }

  protected Object getUserDataForCollection(Object qc)
  {
    return ((QueryCollection)qc).getUserData();
  }

  protected void setUserDataForCollection(Object qc, Object data)
  {
    ((QueryCollection)qc).setUserData(data);
  }
  
  protected void releaseUserDataForCollection(Object qc, Object data)
  {
    // nothing to do
  }
  
  protected final int getRangePageStartForCollection(Object qc)
  {
    return ((QueryCollection)qc).getRangePagingStartIndex();
  }
  
  public int getAttributeCount()
  {
    // Attribute definitions are built lazily; the count is 0 when none exist.
    initViewAttributeDefImpls();
    if(mAttrDefs == null)
      return 0;
    return mAttrDefs.length ;
  }
  
  public AttributeDef findAttributeDef(String name)
  {    
    AttributeDef attributeDef = lookupAttributeDef(name);
    if(attributeDef  != null)
      return attributeDef ;
    throw new NoDefException(131, name, getName());   
  }
  
  public AttributeDef lookupAttributeDef(String name)
  {
    // A null name is rejected, but an unknown name returns null rather than throwing.
    if(name == null)
     throw new InvalidDefNameException(131, name);  
    initViewAttributeDefImpls();
    if(mAttrDefsTab != null)
    {
      AttributeDef attr = (AttributeDef)mAttrDefsTab.get(name);
      if(attr != null)
        return attr;
    }else
    {
      // Without the table, names are compared by identity, so a match is found only when the
      // stored names are interned too.
      name = name.intern();
      if(mAttrDefs != null)        
      {
        for(int i = 0; i < mAttrDefs.length; i++)
          if(mAttrDefs[i].getName() == name)            
            return mAttrDefs[i];
      }else
      {
        return null;
      }
    }
    return null;
  }

  public AttributeDef getAttributeDef(int index)   
  {
    initViewAttributeDefImpls();
    // An out-of-range index returns null instead of throwing.
    return (index < 0 || mAttrDefs == null || index >= mAttrDefs.length)? null : mAttrDefs[index];
  }
  
  public int getDynamicAttributeCount() {
    return mDynAttrCount;
  }
  
  public int getDynamicAttributeOffset() {
    return mDynAttrOffset;
  }
  
  /**
     * @name addDynamicAttribute adds a transient attribute to the view object at runtime.
     * This API may be used to add an attribute to the view object without changing the 
     * view object defintion. The attribute will be added at the end of exisiting attributes.
     * If there are more dynamic attributes added at runtime, all of them will be placed in consecutive
     * order. Once added to the view object, these attributes will be avaialble as regular attributes
     * and can be accessed by all existing apis.
     * @param attrName name of the attribute to be added to the view object at runtime.
     * @return AttributeDef of the added attribute
     */
  public AttributeDef addDynamicAttribute(String attrName)
  {
    return addDynamicAttributeWithType(attrName, null, null);
  }

    /**
     * @name addDynamicAttributeWithType adds a transient attribute to the view object at runtime.
     * This API may be used to add an attribute to the view object without changing the 
     * view object defintion. The attribute will be added at the end of exisiting attributes.
     * If there are more dynamic attributes added at runtime, all of them will be placed in consecutive
     * order. Once added to the view object, these attributes will be avaialble as regular attributes
     * and can be accessed by all existing apis.
     * @param attrName name of the attribute to be added to the view object at runtime.
     * @param javaTypeName name of the java type definition
     * @param transientExpression the transient expression
     * @return AttributeDef of the added attribute.
     */
  public AttributeDef addDynamicAttributeWithType(String attrName, String javaTypeName, String transientExpression)
  {
    // An empty name is turned into null so lookupAttributeDef rejects it like a null name.
    if (attrName != null && attrName.length() ==0)
      attrName = null;
    initViewAttributeDefImpls(); // to make sure mAttrDefs are initialized
    // Returns null when the view object has no attribute definitions.
    if ( mAttrDefs == null )
      return null;
    
    // check if there is an existing attribute with same name
    AttributeDef attrRef = lookupAttributeDef(attrName);
    if ( attrRef != null ) 
      throw new NameClashException(131, attrName);
    if (!JboNameUtil.isNameValid(attrName))
      throw new InvalidDefNameException(131, attrName);
    
    Class javaType = (javaTypeName == null) ? null : JBOClass.findDataClass(javaTypeName);
    // The index is the current length, placing the new attribute after all existing ones; kind 4
    // is what isDynamicAttribute tests for.
    attrRef =
       new ViewAttributeDefImpl(attrName, 
                                null,
                                null,
                                mAttrDefs.length, 
                                (byte) 4, // dynamic attribute
                                 javaType,
                                 false, null, null, null, null, this);
    ( (ViewAttributeDefImpl)attrRef).mUpdateable = 2;    
    ((ViewAttributeDefImpl)attrRef).setTransientExpression(transientExpression);                        
    // Must run before the offset is set, since the offset is read from the length after the
    // attribute is added.
    addAttrDef((ViewAttributeDefImpl)attrRef); 
    // -1 means no dynamic attribute yet; the offset is set once, to the first dynamic attribute,
    // and later ones follow it consecutively.
    if (mDynAttrOffset == -1)
      mDynAttrOffset = mAttrDefs.length-1;
    mDynAttrCount++;
    return attrRef;
  }
  
  public int getAttributeIndexOf(String attrName)
  {
    // Initialization only runs while the array is still null.
    if(mAttrDefs == null)
     initViewAttributeDefImpls();
    if(mAttrDefsTab != null)
    {
      AttributeDef attr = (AttributeDef)mAttrDefsTab.get(attrName);
      if(attr != null)
        return attr.getIndex() ;
    }else
    {
      attrName = attrName.intern();
      if(mAttrDefs != null)        
      {
        for(int i = 0; i < mAttrDefs.length; i++)
          if(mAttrDefs[i].mName == attrName)            
            return i;
      }else
      {
        return -1;
      }
    }
    return -1;
  }

  boolean isSourceAttribute(int[] attrIndices)
  {
    // A null or empty index list, or no source attributes, gives false.
    if (attrIndices == null || attrIndices.length == 0 || mSrcAttributes == null)
      return false;
    for (int i=0; i < attrIndices.length; i++) {
      for(int j=0; j < mSrcAttributes.size(); j++) {
        if (((ViewAttributeDefImpl)mSrcAttributes.get(j)).getIndex() == attrIndices[i])
          return true;
      }
    }
    return false;
  }
  
  ViewLinkImpl findViewLink(EntityReference eRef, EntityAssociation eAssoc)
  {
    for(int i = 0;i < mAssocRefs.size(); i++)
    {     
      ViewLinkDefImpl assoc = ((ViewLinkImpl)mAssocRefs.get(i)).getViewLinkDef();
      
      // A link matches on the entity association and on either end's entity reference.
      if(assoc.getEntityAssociation() == eAssoc &&      
         (assoc.getEntityAssociationReference().getEntityReference() == eRef ||  
          assoc.getEntityAssociationReference().getOtherEntityReference() == eRef ))
        return (ViewLinkImpl)mAssocRefs.get(i);
    }
    return null;
  }
 
  ViewLinkImpl findViewLink(ViewAttributeDefImpl attr)
  {
    if(attr.getAttributeDefImpl() ==  null)
      return null;
    
    Association assoc = ((AssociationDefImpl)attr.getAttributeDefImpl()).getAssociation();
    ViewLinkDefImpl defImpl = null;
    if (assoc instanceof ViewLinkDefImpl)
      defImpl =  (ViewLinkDefImpl)assoc;
    if (defImpl == null)
      return null;
    return findViewLink(defImpl);
  }

  ViewLinkImpl findViewLink(ViewLinkDefImpl vlDef)
  {
    for(int i = 0;i < mAssocRefs.size(); i++)
    {     
      if (((ViewLinkImpl)mAssocRefs.get(i)).getViewLinkDef() == vlDef)
        return (ViewLinkImpl)mAssocRefs.get(i);
    }
    return null;
  }
  
  public boolean isDynamicAttribute(int index)
  {
    initViewAttributeDefImpls();
    // The index is not range-checked; an out-of-range value throws ArrayIndexOutOfBoundsException.
    if(mAttrDefs != null && mAttrDefs[index].getAttributeKind() == 4)
      return true;
    else
      return false;
  }
  
  public boolean isDynamicAttribute(String name)
  { 
    int indx = getAttributeIndexOf( name);
    // An unknown name throws NoDefException rather than returning false.
    if ( indx < 0) throw new NoDefException(131, name, getName());
    
    return isDynamicAttribute( indx );
  }

  public void validate()
  {      
    if (!hasDefaultRowSet())
      return;
    // Iterator state is restored before the collection is read.
    activateIteratorState(null, true);
    QueryCollection qc = getQueryCollection();
    ArrayList vec = new ArrayList(5);
   
    if ( qc == null) return;
        
    // Walking from the end keeps removeRowAt(i) from shifting rows still to be visited.
    for (int i = qc.size()-1; i>0; i--)
    {
      try {
        ViewRowImpl row = (ViewRowImpl)qc.get(i);
        switch (row.getPostState()) 
        {
          case 0:
          case 2:
            row.validate();
            break;
          case 3:
             mViewRowSet.removeRowAt( i);
             break;
          default:
             break;
        }
      }
      catch (JboException ex)
      {
        // Failures are collected so all rows are checked before one ValidationException is raised
        // for the whole set.
        vec.add(ex);
      }
    }
    if (vec.size()>0)
    {
      ValidationException.raise(CSMessageBundle.class, "27003", new Object[] {getName()}, vec, getDBTransactionImpl().isBundledExceptionMode(), false);
    }
  }

  void saveBuffer() {
  }

  /**
   * @return whether changes to this ViewObject are posted automatically.
   */
  public boolean isAutoPostChanges()
  {
    return mAutoPostChanges;
  }
  /**
   * Sets whether changes to this ViewObject are posted automatically.
   */
  public void setAutoPostChanges(boolean bAutoPostChanges)
  {
    this.mAutoPostChanges = bAutoPostChanges;
  }

  void updateQueryCollectionCache(QueryCollection newQC, RowFilter rowFilter,
                                  boolean notify)
  {
    // A null filter maps to a RowFilterKey of this view object; every cache method applies the
    // same mapping so stores and lookups agree.
    final RowFilter hashKey =
        (rowFilter == null) ? (RowFilter)new RowFilterKey(this) :
                              rowFilter;
    // Forward-only collections are stored under their own filter when they have one, and skip
    // replacement, pinning and row set notification.
    if (newQC.isForwardOnly())
    {
      RowFilter qcRowFilter = newQC.getRowFilter();
    
      mQCs.put((qcRowFilter != null) ? qcRowFilter : hashKey, newQC);
      return;
    }
    final QueryCollection oldQC = getCachedQueryCollection(hashKey);
    // The new collection takes over the old one's user parameter count; -1 when there was no old
    // one.
    int numUserParams = ( oldQC == null) ? -1 : oldQC.getNumUserParams();
    boolean closeOld = true;
    if ( oldQC != null && oldQC != newQC)
    {
      // A pinned or dirty old collection stays open: it leaves the cache and is re-keyed under a
      // filter holding itself, so it no longer collides with the new one. Binding style 2 wraps
      // that value as {"qc", oldQC}.
      if ( oldQC.isPinned() || oldQC.isDirty())
      {
        closeOld = false;
        removeQueryCollectionFromCache(oldQC, hashKey);
        final Object kyVal = (getBindingStyle() == 2) ? new Object[]{"qc", oldQC} 
                                                      : (Object)oldQC;
        oldQC.setRowFilter(new RowFilterKey(this, new Object[]{kyVal}), 0);
      }
      else {
        oldQC.closeCollection();
      }
    }
    mQCs.put(hashKey, newQC);
    newQC.setRowFilter(rowFilter, numUserParams);
    
    // Row sets are told of the switch only when notify is true; buildNewCollection passes false.
    if ( oldQC != null && oldQC != newQC && notify)
    {
      // If the collection was changed then notify any row sets that are using it.
        for (int i=0; i < mRowSets.size(); i++)
        {
          ViewRowSetImpl vrs = (ViewRowSetImpl) mRowSets.elementAt(i);
          if ( vrs != null && vrs.getQueryCollection() == oldQC)
          {
            vrs.notifyQueryCollectionChanged(newQC);            
          }
        }
    }
  }
  
  /**
   * @param qc QueryCollection to match
   * @param vrsOnly if true, only return a ViewRowSet ie: skip over EntityRowSet bases row sets
   * @return ViewRowSetImpl for the specified query collection
   */
  ViewRowSetImpl findRowSetForQueryCollection(QueryCollection qc, boolean vrsOnly)
  {
      for (int i=0; i < mRowSets.size(); i++)
      {
         ViewRowSetImpl vrs = (ViewRowSetImpl) mRowSets.elementAt(i);
         
         if ( vrs != null && vrs.getQueryCollection() == qc)
         {      
             if (vrsOnly && !(vrs instanceof EntityRowSetImpl))           
               return vrs;
             else if ( !vrsOnly)           
               return vrs;          
         }
      }
    return null;
  }
  
  protected QueryCollection getCachedQueryCollection(RowFilter rowFilter)
  {
    final RowFilter hashKey = (rowFilter == null) ? (RowFilter)new RowFilterKey(this) : rowFilter;
    QueryCollection qc = (QueryCollection)mQCs.get(hashKey);
    if (qc == null)
    {
      // Falls back to the pinned collections when the main cache has none.
      qc = (QueryCollection)mDirtyQCs.get(hashKey);     
    }
    else {
      // a temporarily pinned collection is unpinned once it is found in the cache
      if ( qc.isPinnedTemporarily())
      {
        // Unpinning happens only for a hit in mQCs, not for one found in mDirtyQCs.
        unpinQC(qc);
        qc.setPinnedTemporarily( false);
      }
    }
    return qc;
  }

  protected Enumeration getAllCachedQueryCollections()
  {
    // Null when the cache has not been created.
    return mQCs != null ? mQCs.elements() : null; 
  }

  void removeQueryCollectionFromCache(QueryCollection qc, RowFilter rowFilter)
  { 
    final RowFilter hashKey = (rowFilter == null) ? (RowFilter)new RowFilterKey(this) : rowFilter;
    if (mQCs != null)
      mQCs.remove(hashKey);
    
    if (mDirtyQCs != null)
      mDirtyQCs.remove(hashKey);
  }
 
  protected RowFilter buildRowFilter(Object[] paramValues)
  {
    return new RowFilterKey(this, paramValues, getBindingStyle());
  }
  
  protected Enumeration getRowFilters()
  {
    // Keys from both maps are merged, so a filter present in both is listed once.
    Hashtable rowFilters = new Hashtable(4);
    Enumeration kys = mQCs.keys();
    while (kys.hasMoreElements())
    {
      Object filter = kys.nextElement();
      rowFilters.put(filter, filter);
    }
    Iterator itr = mDirtyQCs.keySet().iterator();
    while (itr.hasNext())
    {
      Object filter = itr.next();
      rowFilters.put(filter, filter);
    }
    return rowFilters.keys();
  }
  
  protected boolean isCollectionPresent(RowFilter rowFilter)
  {    
    return getCachedQueryCollection(rowFilter) != null;
  }
  
  protected RowFilter[] getQualifyingRowFilters(Object[] rowParamValues)
  {
    RowFilter rowFilter = buildRowFilter(rowParamValues);
    if (isCollectionPresent(rowFilter))
    {
      return new RowFilter[]{rowFilter};
    } 
    else
    {
      return null;
    }  
  }

  protected RowFilter buildNewCollection(Object[] newParamValues)
  {
    final QueryCollection aQC =
        new QueryCollection(this);
    aQC.createColumnList();
    RowFilter newRowFilter = buildRowFilter(newParamValues);
    // Must run before pinQC, which keys the pin by the row filter that this call assigns to the
    // collection.
    updateQueryCollectionCache(aQC, newRowFilter, false);     
    pinQC(aQC);
    // Pinned temporarily, so it stays cached until its first lookup in getCachedQueryCollection
    // unpins it.
    aQC.setPinnedTemporarily(true);
    return newRowFilter;
  }
  
  protected RowFilter[] buildQualifyingRowFilters(Object[] newParamValues)
  {
    RowFilter filter = buildNewCollection(newParamValues);
    if(filter ==  null)
      return null;
    return new RowFilter[]{ filter };
  }

  void clearQueryCollectionCache()
  {
    if (Diagnostic.isOn())
    {
      Diagnostic.println("Clear QueryCollection in cache for VO "+getName());
    }
    // Every collection in mQCs is closed whatever its dirty or pinned state; mDirtyQCs is left as
    // it is.
    Enumeration elms = mQCs.elements();
    while (elms.hasMoreElements())
    {
      final QueryCollection qc =(QueryCollection)elms.nextElement();
        qc.closeCollection();        
    }
    mQCs.clear();
  }

  /** 
   * @param qc QueryCollection to get RowFilter for
   * @return RowFilter for the specified query collection.
   */
  RowFilter getQCRowFilter(QueryCollection qc )
  {
    RowFilter rowFilter = qc.getRowFilter();
    return (rowFilter == null) ? (RowFilter)new RowFilterKey(this) : rowFilter;
  }

  void pinQC(QueryCollection qc)
  {
    mDirtyQCs.put(getQCRowFilter(qc), qc);
  }

  void unpinQC(QueryCollection qc) 
  {
    mDirtyQCs.remove(getQCRowFilter(qc));
  }

  protected void markQueryCollectionDirty(QueryCollection qc, boolean isDirty)
  {
    // Forward-only collections are never marked or pinned.
    if ( qc == null || qc.isForwardOnly()) return;
    
    qc.setDirty(isDirty);
    if (isDirty)
    {
      qc.setPinnedTemporarily(false);
      pinQC(qc);
    }
    else
    {
      // A clean collection is unpinned only when the max fetch size is nonzero; with 0 it stays in
      // mDirtyQCs.
      if ( getMaxFetchSize()!=0)
      {
        unpinQC(qc);
      }
    }
  }
  
  boolean clearQueryCollectionCache(QueryCollection qc, boolean bCloseDirty)
  {        
    boolean bInUsed = (findRowSetForQueryCollection(qc, false) != null );
    
    // A collection used by any row set, pinned, or dirty while dirty ones are kept, is left open
    // and false is returned.
    if (bInUsed || (!bCloseDirty && qc.isDirty()) || qc.isPinned())
      return false;
    
    final RowFilter rowFilter = getQCRowFilter(qc);
    qc.closeCollection();
    
    mQCs.remove(rowFilter);
    
    mDirtyQCs.remove(rowFilter);
    
    return true;
  }

  
  void clearQueryCollectionCache(ViewRowSetImpl viewRowSet)
  {      
    // Collections used by other row sets are kept; the given row set's own collection may be
    // closed.
    ArrayList rQCs = new ArrayList(5);
      for (int j=0; j < mRowSets.size(); j++)
      {
        ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(j);
        if(vrs != viewRowSet && vrs != null)
        { 
          rQCs.add(vrs.getQueryCollection());
        }
      }
    Enumeration elms = mQCs.elements();
    if (Diagnostic.isOn())
    {
      Diagnostic.println("Clear QueryCollection in cache for RowSet "+viewRowSet.getName());
    }
    while (elms.hasMoreElements())
    {
      final QueryCollection qc =(QueryCollection)elms.nextElement();
      if (rQCs.contains(qc))
        continue;
            
      // Dirty and pinned collections are never closed here.
      if (qc.isDirty() || qc.isPinned()) continue;
      
      final RowFilter rowFilter = getQCRowFilter(qc);
      qc.closeCollection();
      mQCs.remove(rowFilter);    
    }
     
  }

  /**
   * @return the fetch mode of this view object
   */
  public byte getFetchMode()
  {
    return mFetchMode;
  }
  
  protected void setFetchMode(byte fetchMode)
  {
    // Mode 2 is stored as 0; any value outside 0 to 2 is rejected.
    switch (fetchMode) {
      case 0:
      case 1:
        mFetchMode = fetchMode;
        break;
      case 2:
        mFetchMode = 0;
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  public int getBindingStyle() {
    // -1 means no style was set on this instance, so the definition's style applies.
    if (mBindingStyle == -1)
      return getViewDef().getBindingStyle();
    return mBindingStyle;
  }
  
  /**
   * Sets the binding style for this view object.
   * @param bindingStyle the desired binding style.
   */
  public void setBindingStyle(int bindingStyle) {
    this.mBindingStyle = bindingStyle;
  }
  
  
  AssociationDefImpl getAssocAccessorDef() {
    return (mViewLinkAccessorInfo == null) ? null : mViewLinkAccessorInfo.mAccessorDef; 
  }
  
  ViewLinkAccessorInfo getViewLinkAccessorInfo() {
    return mViewLinkAccessorInfo;
  }
  
  void setViewLinkAccessorInfo(ViewLinkAccessorInfo viewLinkAccessorInfo) {
    mViewLinkAccessorInfo = viewLinkAccessorInfo;
  }
  
  public short getFetchSize() {
    return mFetchSize;
  }

  public int getMaxFetchSize() {
    return mMaxFetchSize;
  }


  /**
   * Sets the fetchSize for this view object.
   * @param size the desired size.
   * @exception IllegalArgumentException if <code>size</code> is less than 1
   */
  public void setFetchSize(short size) {
    // The size must be at least 1.
    if (size < 1)
      throw new IllegalArgumentException();
    mFetchSize = size;
  }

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
  
  public Row[] findInCacheByKey(Key key, int numRowsToFind)
  {
    return getDefaultRowSet().findInCacheByKey(key, numRowsToFind);
  }

  public RowIterator findInCacheByAltKey(String name, Key key, int numRowsToFind)
  {
    return getDefaultRowSet().findInCacheByAltKey(name, key, numRowsToFind);
  }
  
  public Row[] findByKey(Key key, int maxRows)
  {
    return getDefaultRowSet().findByKey(key, maxRows);
  }

  public void findAndSetCurrentRowByKey(Key key, int rangeIndex)
  {
    getDefaultRowSet().findAndSetCurrentRowByKey(key, rangeIndex);
  }
  
  public Row[] findByKey(Key key, int numRowsToFind, boolean refreshData)
  {
    return getDefaultRowSet().findByKey(key, numRowsToFind, refreshData);
  }
  
  public RowIterator findByAltKey(String name, Key key, int numRowsToFind,
                                  boolean refreshData)
  {
    return getDefaultRowSet().findByAltKey(name, key, numRowsToFind, refreshData);
  }

  public Key createKey(AttributeList nvp)
  {
    return RowSetIteratorHelper.createKey(nvp, getKeyAttributeDefs());
  }

  /**
   * Finds rows in the default row set by entity row handle.
   *
   * @see RowIterator#findByEntity(int, int)
   */
  public Row[] findByEntity(int index, int numRowsToFind)
  {
    return getDefaultRowSet().findByEntity(index, numRowsToFind);  
  }

   public RowIterator findByViewCriteria(ViewCriteria crit, int numRowsToFind, 
                                        int findOptions)
  {  
    return getDefaultRowSet().findByViewCriteria( crit, numRowsToFind, findOptions);    
  }

  int getQueryChanged()
  {
    return mQueryChanged;
  }

  /**
   * Marks the query changed by clearing the 0x8000 bit and setting bit 1. A false argument clears
   * every bit, but only when a max fetch size is set; otherwise the flags are left as they are. A
   * true argument also resets and refreshes every live row set and drops the cached statement
   * buffer length.
   */
  protected void setQueryChanged(boolean changed)
  {
    if ((mMaxFetchSize != 0) || changed)
    {
      if (changed)
      {
        mQueryChanged &= ~0x8000;
        mQueryChanged |= 1;
      }
      else
      {
        mQueryChanged = 0;
      }
    }

    // If the query changed, reset and refresh all row sets
    if (changed)
    {
      for (int j=0; j<mRowSets.size(); j++)
      {
        ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(j);
        if (vrs!=null)
        {
             vrs.resetExecuted();
           // only a default iterator that exists is reset; none is made here (while a module
           // disconnects it holds a NullDBTransactionImpl, on which no iterator can be made)
           if (vrs.hasDefaultRowSetIterator())
             vrs.refresh(false, true, false);
        }
      }

       mInitSQLStmtBufLen = -1;
    }      
  }

  /**
   * Merges the caller's change bits into mQueryChanged before the boolean overload sets bit 1 and
   * invalidates the runtime SQL. A zero argument passes false, which clears all bits only when a
   * max fetch size is set.
   */
  void setQueryAsChanged(int queryChanged)
  {
    boolean changed = queryChanged != 0;
    if (changed)
    {
      mQueryChanged &= ~0x8000;
      mQueryChanged |= queryChanged;
    }
    setQueryAsChanged(changed);
  }

  /**
   * Unlike setQueryChanged, this invalidates the runtime SQL but does not reset or refresh the
   * existing row sets.
   */
  protected void setQueryAsChanged(boolean changed)
  {
    if ((mMaxFetchSize != 0) || changed)
    {
      if (changed)
      {
        mQueryChanged &= ~0x8000;
        mQueryChanged |= 1;
        invalidateRuntimeSQL();
      }
      else
      {
        mQueryChanged = 0;
      }
      if (changed)
        mInitSQLStmtBufLen = -1;
    }
  }

  protected boolean isQueryChanged()
  {
    return mQueryChanged != 0;
  }

  boolean isRowSetDirty()
  {
    for (int j=0; j<mRowSets.size(); j++)
    {
      ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(j);
      if (vrs != null && vrs.isDirty())
        return true;
    }
    return false;
  }

  /**
   * Pairs a new row with its index in the query collection; an index of Integer.MIN_VALUE marks a
   * deleted row whose later siblings must not be shifted.
   */
  class NewRowTracker
  {
    int  mIndex;
    ViewRowImpl mRow;

    NewRowTracker(int index, ViewRowImpl row)
    {
      mIndex = index;
      mRow   = row;
    }
  }
  
  protected void notifyRowInserted(ViewRowSetImpl vrs, Row viewRow, int rowIndex)
  {
    vrs.notifyRowInserted(viewRow, rowIndex, false, true);
  }
  /**
   * Scans newest to oldest for the same row object or handle. A live entry means the row is
   * already tracked and nothing is added. An entry at Integer.MIN_VALUE means the row was deleted;
   * it is removed and adjusted, the list is re-read, and a fresh entry is appended. Initial
   * capacity is the range size, with a minimum of 4.
   */
  void addNewRowTracker(QueryCollection qc, ViewRowImpl row, int rowIndex, boolean checkForDupes)
  {
    ArrayList al = qc.mNewRowTracker;
    if (checkForDupes && al != null && al.size() != 0)
    { 
      NewRowTracker newRowTracker;
      int size = al.size();
      boolean    notFound = true;
      for (int i  = size - 1; i >= 0; i--)
      {
        newRowTracker = (NewRowTracker) al.get(i);
        if (newRowTracker.mRow == row || newRowTracker.mRow.getHandle().equals(row.getHandle()))
        {
          if (newRowTracker.mIndex != Integer.MIN_VALUE)
            return;
          // The row was created, deleted and created again. insert should be notified 
          // and not skipped.  
          NewRowTracker_removeAndAdjust(qc, row, Integer.MIN_VALUE);
          // reload
          al = qc.mNewRowTracker;
        }
      }
    }
    if (al == null)
    {
      int rangeSize;
      rangeSize = getRangeSize();
      al = qc.mNewRowTracker = new ArrayList(rangeSize < 4 ? 4 : rangeSize);
    }   
    al.add(new NewRowTracker(rowIndex,row));
  }

  /**
   * Internal view objects do not track new rows. Two passes are needed: the first inserts the row
   * into every interested row set, and the second sends notifications only after all inserts are
   * done.
   */
  void notifyRowInserted(QueryCollection qc, Row row, int rowIndex)
  {
    markQueryCollectionDirty(qc, true);
    if (!isInternal())
    {
      addNewRowTracker(qc, (ViewRowImpl)row, rowIndex, true);
    }

    // insert row in all vrsi's before notifying them
    for (int i=0; i<mRowSets.size(); i++)
    {
      ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (vrs!=null && 
           (vrs.isReceiveAllInsertEvents() ||
            vrs.getQueryCollection()==qc))
        vrs.notifyRowInserted(row, rowIndex, true, vrs.getQueryCollection()==qc);
    }

    for (int i=0; i<mRowSets.size(); i++)
    {
      ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
	  boolean forThisVRS = (vrs!=null) && (vrs.getQueryCollection()==qc);
      if (vrs!=null && (vrs.isReceiveAllInsertEvents() || forThisVRS))
      {
        // for vrs that shares the query collection, the row already added by the
        // vrs that first calls notifyRowInserted, so here only notify VRSI
        if (forThisVRS)
          notifyRowInserted(vrs, row, rowIndex);
        else
          vrs.notifyRowInserted(row, rowIndex, false, forThisVRS);
      }
    }
  }
  
  protected void notifyRowDeleted(ViewRowSetImpl vrs, Row viewRow, int rowIndex)
  {
    vrs.notifyRowDeleted(viewRow, rowIndex, false, true);
  }
  /**
   * Row sets on this query collection first mark the row deleted, then in a second pass remove it
   * and shift indexes, so no row set sees a half-removed state.
   */
  void notifyRowDeleted(QueryCollection qc, Row row, int rowIndex, boolean isImmediateDecrementReqd)
  {
 
      ViewRowImpl vr = (ViewRowImpl)row;
      markQueryCollectionDirty(qc, true);
      if (qc.mNewRowTracker != null)
      {
        NewRowTracker_removeAndAdjust(qc, vr, rowIndex);
      }
      // Since rows of state new could be getting deleted from the bottom of the rows in cache
      // when they are scrolled out of view, there is no reliable way to figure whether this was triggered
      // through a call to row.remove(). By setting the index to a very -ve number, which would be an
      // invalid value to represent the rowIndex, the query collection says, do not attempt to
      // decrement the rest of the new row index values (which ofcourse are towards the bottom of rows in cache
      // of this query collection).
      if (!isImmediateDecrementReqd && vr.getPostState()==Row.STATUS_INITIALIZED)
      {
        addNewRowTracker(qc, vr, Integer.MIN_VALUE, false);
        if (!qc.isDirty())   
          markQueryCollectionDirty(qc, true);
      }

      // for all vrsi associated with this QC, mark the row as deleted
      for (int i=0; i<mRowSets.size(); i++)
      {
        ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (vrs!=null && vrs.getQueryCollection()==qc)
          vrs.notifyRowDeleted(vr, rowIndex, true, isImmediateDecrementReqd);
      }

      // for all vrsi associated with this QC, remove the row (and shift the row index)
      for (int i=0; i<mRowSets.size(); i++)
      {
        ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (vrs!=null && vrs.getQueryCollection()==qc)
          notifyRowDeleted(vrs, row, rowIndex);
      }
  }

  void notifyRowUpdated(QueryCollection qc, Row row, EntityImpl entity, boolean markDirty)
  {
    if (markDirty)
      markQueryCollectionDirty(qc, true);

    // use ebi to map the changed ea backto va indeces.
    int[] attrs = mViewDef.viewAttrsForEntityDef(entity.mEbi);
    if (attrs != null && attrs.length > 0)
    {
      notifyRowUpdated(qc, row, attrs, markDirty);
    }
  }

  /**
   * A plain view row is sent as is. An entity row may back several cached view rows, so they are
   * looked up per row set and the row set is skipped when none are found.
   */
  protected void notifyRowUpdated(QueryCollection qc, Row row, int[] attrIndices, boolean markDirty)
  {
    if (markDirty)
      markQueryCollectionDirty(qc, true);

    Row[] viewRows = null;
    // in case of entity...one entity row could actually be multiple rows in cache of this vo
    // so search for rows for this given entity row
    boolean entityRow = (row instanceof EntityImpl);
    if (!entityRow)
    {
      viewRows = new Row[1];
      viewRows[0] = row;
    }
    for (int i=0; i<mRowSets.size(); i++)
    {
      ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (vrs!=null && (vrs.isReceiveAllInsertEvents() ||
                             vrs.getQueryCollection()==qc))
      {
        if (entityRow)
        {
          viewRows = qc.getRows((EntityImpl)row);
          if (viewRows==null || viewRows.length==0)
            continue;
        }
        notifyRowUpdated(vrs, viewRows, attrIndices);
      }
    }
  }

  protected void notifyRowUpdated(ViewRowSetImpl vrs, Row[] viewRows, int[] attrIndices)
  {
    vrs.notifyRowUpdated(viewRows, attrIndices);
  }

  /**
   * Null entries in mRowSets are skipped, so the array may be shorter than getNumRowSets.
   */
  public RowSet[] getRowSets()
  {
    ArrayList vec = new ArrayList();
    for (int j=0; j<mRowSets.size(); j++)
    {
      ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(j);
      if (vrs!=null) vec.add(vrs.getRowSet());
    }
    return (RowSet[])vec.toArray(new RowSet[vec.size()]);
  }

  /**
   * Counts null entries as well.
   */
  int getNumRowSets()
  {
    return mRowSets.size();
  }

  /**
   * A null or empty name returns the default row set. An invalid name throws, and an unknown name
   * returns null.
   */
  public RowSet findRowSet(String rsName)
  {
    if (rsName== null || rsName.length()==0) return getRowSet();
    if (!JboNameUtil.isNameValid(rsName))
      throw new InvalidObjNameException(112, rsName);
    ViewRowSetImpl vrs = getRowSetImpl(rsName);
    if (vrs==null) return null;
    return vrs.getRowSet();
  }

  ViewRowSetImpl getRowSetImpl(String name)
  {
    return (ViewRowSetImpl)mRowSetMap.get(name);
  }

  public ViewRowSetImpl getRowSetImpl(String rowSetName, Object relationship)
  {
    return getRowSetImpl(rowSetName);
  }

  /**
   * With no name, names are generated as the view object name plus '_' plus a rising counter, e.g.
   * "Emp_3" when mRowSetId is 3. A clash on a generated or default name falls back to generating
   * and retrying. A clash on a user-given name throws NameClashException. Name validity is not
   * checked in 3.2.3-compatible mode.
   */
  String getRowSetName(String rsName, boolean defaultRowSet, boolean[] nameGenerated)
  {
    boolean generateName = (rsName==null || rsName.equals(""));
    String tmpName;
    do
    {
      if (generateName)
      {
        tmpName = getName();
        rsName = new StringBuffer(tmpName.length()+4).append(tmpName).
                               append('_').append(mRowSetId++).toString();
      }
      else if (!MetaObjectManager.getSingleton().is323Compatible())
      {
        if (!JboNameUtil.isNameValid(rsName))
          throw new InvalidObjNameException(112, rsName);
      }
      tmpName = rsName;
      if (getRowSetImpl(tmpName)==null)
      {
        nameGenerated[0] = generateName;
        return tmpName;
      }

      if (generateName || defaultRowSet)
      {
        // must regenerate and continue to search
        generateName = true;
        continue;
      }
      else
      {
        // user set rowset name clashes with existing, exit with exception
        throw new NameClashException(112, rsName);
      }
    } while(true);
  }

  ViewRowSetImpl createViewRowSet(String rsName, boolean defaultRS)
  {
    return createViewRowSet(rsName, defaultRS, false);
  }

  ViewRowSetImpl createViewRowSet(String rsName, boolean defaultRS, boolean generateAccessorRS)
  {
    boolean[] nameGenerated = new boolean[1];
    ViewRowSetImpl vrs = new ViewRowSetImpl(this, getRowSetName(rsName,defaultRS,nameGenerated), null, defaultRS, generateAccessorRS);
    vrs.setNameGenerated(nameGenerated[0]);
    return vrs;
  }

  /**
   * Transaction and entity listeners are added only when the first row set is registered. The
   * vector and the name map must stay in step with removeRowSet.
   */
  protected void addRowSet(ViewRowSetImpl vrs)
  {
    if (mRowSets.size() == 0)
    {
      addTxnAndEntityListeners(getDBTransaction());
    }
    mRowSets.addElement(vrs);
    mRowSetMap.put(vrs.getName(), vrs);

    refreshEventPropagation();
  }

  /**
   * Removing the default row set clears its default flag and mViewRowSet so it is no longer used
   * as the default.
   */
  protected void removeRowSet(ViewRowSetImpl vrs)
  {
    if (vrs == mViewRowSet)
    {
      vrs.setDefaultRS(false);
      mViewRowSet = null;
    }
    mRowSets.removeElement(vrs);
    mRowSetMap.remove(vrs.getName());
    mUserRowSets.remove(vrs);
  }
  
   /** Returns the Source VA's that this VO's VLI's define
         */
        ArrayList getViewLinkSourceAttributes()
        {
          
          return mSrcAttributes;
        }
      
        /** Returns the view links for the source attributes
         */
        ArrayList getViewLinksForSourceAttributes()
        {
          return mSrcViewLinks;
        }

  /** Returns the destination VA's of this VO's view links
  */
  protected ArrayList getViewLinkDestinationAttributes()
  {
    return mDstAttributes;
  }

  /** Returns the Foreign Key Map that indicates what attributes are
   *  Foreign Keys and the indeces of thoser in the attributeList array
  */
  int[] getFKeyMap()
  {
    // Built once and cached. With no destination attributes it returns null and nothing is cached.
    // For effective-dated views slot 0 holds the effective-date transient attribute index and the
    // foreign keys follow. For example, foreign keys at 5 and 7 with the transient at 9 give [9,
    // 5, 7].
    if (mFKeyMap == null)
    {
      boolean isEffDated = getViewDef().isEffectiveDated();
      if (mDstAttributes == null || mDstAttributes.size() == 0)
      {
        return null;
      }
      int attrKeyMapIndex = 0;

      int size = mDstAttributes.size();
      if (isEffDated)
      {
        size += 1;
        attrKeyMapIndex = 1;
      }
      mFKeyMap = new int[size];
      if (isEffDated)
      {
        mFKeyMap[0] = getViewDef().getEffectiveDateTransientAttr().getIndex();
      }  

      for (int j = 0; attrKeyMapIndex < size; attrKeyMapIndex++, j++)
      {
        mFKeyMap[attrKeyMapIndex] = ((ViewAttributeDefImpl) mDstAttributes.get(j)).getIndex();
      }
    }

    return mFKeyMap;
  }

  /** Returns whether passed attribute is a dst participant
   */
  protected boolean isForeignKey(ViewAttributeDefImpl attr)
  {
    return mDstAttributes == null ? false : mDstAttributes.contains(attr);
  }

  public long getSignature()
  {

    return mSignature;
  }

/**
   * Returns the generated Client Proxy class name of this ViewObject
   */
  @Override
  public String getProxyClassName()
  {
     return getViewDef().getEffectiveClientProxyClassName();
  }

  /**
   * Returns the generated Client Interface name of this ViewObject
   */
  public String getProxyInterfaceName()
  {
     return getViewDef().getComponentInterfaceName();
  }

/**
   * Store the generated Client Interface Impl class name of this ViewObject
   */
  @Override
  protected void setProxyClassName(String platform, String className)
  {
     mProxyClassNames.put(platform,className);
  }

  /**
   * Returns the generated Client Row Interface  Impl class name of this ViewObject
   */
  public String getRowProxyClassName()
  {
    return getViewDef().getEffectiveRowClientProxyClassName();
  }

  /**
   * Returns the generated Client Row Interface Impl class name of this ViewObject
   */
  String getRowProxyClassName(String platform)
  {
     // A null platform returns null without consulting the map.
     if (platform != null)
      return (String)mRowProxyClassNames.get(platform);
     return null;
  }

/**
   * Store the generated Client Row Interface Impl class name of this ViewObject
   */
  void setRowProxyClassName(String platform, String className)
  {
     mRowProxyClassNames.put(platform,className);
  }

  /**
   * Locks the sync lock only when attached to an application module.
   */
  @Override
  public void remove()
  {
    if (getApplicationModule()==null)
      removeInternal();
    else
      synchronized(getSyncLock()) {removeInternal();}
  }

  /**
   * Removal is refused while this view object is the source of an association, but the finder row
   * set has already been removed by then. The default row set is closed before the others. Cached
   * statements are closed only when there is a parent and the root application module has a
   * transaction. super.remove runs last.
   */
  private void removeInternal()
  {
    removeFinderRowSet();
    if (mAssocRefs.size()!=0)
    { // This ViewObjectUsage is the Source of a Association
      String vlName = ((ViewLinkImpl)(mAssocRefs.get(0))).getName();
      throw new InvalidOperException(CSMessageBundle.class, "25008", new Object[]{getName(), vlName});
    }
    closeRowSet();
    // close any other row sets
    RowSet[] rowSets = getRowSets();
    for (int i=0; i<rowSets.length; i++)
    {
      rowSets[i].closeRowSet();
    }
    // close cached statements
    if (getParent() != null &&
        getRootApplicationModule().hasTransaction())
    {
      closeStatements();
    }
    super.remove();
  }

  /**
   * closes the active rowset.
   */
  public void closeRowSet()
  {
    if (mViewRowSet!=null)
      mViewRowSet.closeRowSet();
  }

  /**
   * closes the active rowset iterator.
   */
  public void closeRowSetIterator()
  {
    if (mViewRowSet!=null)
      mViewRowSet.closeRowSetIterator();
  }

  public byte getAccessMode()
  {
    return getDefaultRowSet().getAccessMode();
  }

  public void setAccessMode(byte isAccessMode)
  {
    getDefaultRowSet().setAccessMode(isAccessMode);
  }

  /**
   * Sets the current value of forward only
   */
  public void setForwardOnly(boolean forwardOnly)
  {
    getDefaultRowSet().setForwardOnly(forwardOnly);
  }

  /**
   * Returns value of forward only
   */
  public boolean isForwardOnly()
  {
    return getDefaultRowSet().isForwardOnly();
  }

  /**
   *  Sets association consistency on the default row set (i.e. whether 
   *  the master-detail coordination is enabled or not). 
   */
  public void setAssociationConsistent(boolean isConsistent)
  {
    getDefaultRowSet().setAssociationConsistent(isConsistent);    
  }

  /**
   * Runs only while the 0x1000 bit is set, and clears that bit at the end, so repeated calls do
   * nothing until the bit is set again. Bit 2 rechecks the where clause. Bit 4 rechecks the view
   * criteria clause, and only when mAllWhereFragments is set.
   */
  void recalcDefaultAssocConsistent()
  {
    if ((mQueryChanged & 0x1000) == 0)
      return;

    if ((mQueryChanged & 2) != 0)
    {
      String where = getWhereClause();
      if (where==null || where.length()==0)
        resetDefaultAssocConsistent(); 
      else
        setDefaultAssocConsistent(false);
    }

    if (mAllWhereFragments)
    {
      if ((mQueryChanged & 4) != 0)
      {
        String vcWhere = getViewCriteriaClause(true);
        if (vcWhere==null || vcWhere.length()==0)
          resetDefaultAssocConsistent();
        else
          setDefaultAssocConsistent(false);
        
        // The default row set, if present, re-reads its where clause parameters after the criteria
        // clause changes so its bind values follow the new clause.
        if (mViewRowSet !=null)
        {          
          mViewRowSet.refreshWhereClauseParams();
          mViewRowSet.getWhereClauseParamsFromVcVars();
        }
      }                
    }
    
    mQueryChanged &= ~0x1000;
  }
  
  /**
   * Leaves the flag untouched while any non-equi-join view link, programmatic where clause or view
   * criteria clause is present. Otherwise the flag is false for non-entity view objects and for
   * any default view link mode other than 2. It is taken from hasSingleUpdateParticipant only once
   * the view definition is set.
   */
  private void resetDefaultAssocConsistent()
  {    
    String vcWhere; 
    if (mNonEquiJoinVLCount > 0 || ((mWhere != null) && (mWhere.length() > 0)) ||
        ((mCriteriaManager != null) && ((vcWhere = mCriteriaManager.getViewCriteriaClause(true)) != null) && (vcWhere.length() > 0)))
    {          
      return;
    }
    else if (getEntityDefCount()==0) // means view object not on top of entity obj
    {            
      mDefaultAssocConsistent = false;  // not applicable to non-entity
    }  
    else if (ViewRowSetImpl.getDefaultViewLinkMode() != 2)
    {
      mDefaultAssocConsistent = false;
    }
    else if (mViewDef!=null)
    {
      // only do this when viewdef is already setup
      mDefaultAssocConsistent = hasSingleUpdateParticipant(); 
    }      
  }
   
  /**
   * Always false when there are no entity definitions, whatever the argument.
   */
  protected void setDefaultAssocConsistent(boolean isEquiJoin)
  {
    mDefaultAssocConsistent = getEntityDefCount()==0 ? false : isEquiJoin;  
  }
  
  protected boolean isDefaultAssocConsistent()
  {
    return mDefaultAssocConsistent;    
  }
  
  /**
   * Determines if all the rows have been fetched for the given rowset iterator.
   */
  public boolean isFetchComplete()
  {
    return getDefaultRowSet().isFetchComplete();
  }
  
  /**
   * Determines if maximum allowed fetch size for this VO has been exceeded.
   */
  public final boolean isMaxFetchSizeExceeded()
  {
    return getDefaultRowSet().isMaxFetchSizeExceeded();
  }

  /**
   * Determines if a view object's default row set is consistent or inconsistent at the 
   * time it was previously queried. 
   */
  public boolean isAssociationConsistent()
  {
    return getDefaultRowSet().isAssociationConsistent(); 
  }

  /**
   * Holds a prepared statement with a flag telling whether it still needs defines.
   */
  class CacheStatement
  {
    PreparedStatement mStmt;
    boolean           mNeedsDefines;

    CacheStatement(PreparedStatement stmt, boolean needsDefines)
    {
      mStmt         = stmt;
      mNeedsDefines = needsDefines;
    }
  }

  
  protected PreparedStatement getPreparedStatement(int noUserParams,
                                                   boolean[] barr) {
    int evid = 0;
    StringBuffer evBuffer = null;
    if (InstrumentedEvent.isActive) {
      evBuffer = new StringBuffer(100);
      evid =
          InstrumentedEvent.startEvent(EventGroup.VIEWOBJECT_GETSTATEMENT,
                                       "Viewobject: " + getName() +
                                       " getting prepared statement");
    } // endif

    PreparedStatement stmt = null;
    boolean redefine = true;

    // Pooled statements were prepared from the old SQL text, so a changed query discards them all
    // and a new one is built.
    if (isQueryChanged()) {
      closeStatements();
    } else {
      // The pool is taken from the head. Statements are appended at the tail in freeStatement, so
      // the oldest freed one is reused first.
      CacheStatement cacheStmt =
          (mFreedStmts.size() > 0) ? (CacheStatement)mFreedStmts.get(0) : null;
      if (cacheStmt != null) {
        mFreedStmts.remove(0);
        stmt = cacheStmt.mStmt;
        redefine = cacheStmt.mNeedsDefines;
        if (redefine) {
          if (Diagnostic.isOn()) {
            Diagnostic.println("ViewObject: " + getName() +
                               " Redefining and reusing prepared Statement");
          }
          if (InstrumentedEvent.isActive) {
            evBuffer.append("ViewObject: Re-defining and reusing prepared Statement");
          }
        } else {
          if (Diagnostic.isOn()) {
            Diagnostic.println("ViewObject: " + getName() +
                               " Reusing defined prepared Statement");
          }
          if (InstrumentedEvent.isActive) {
            evBuffer.append("ViewObject: Reusing defined prepared Statement");
          }
        } // endif
      } // endif
    }
    if (stmt == null) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("ViewObject: " + getName() +
                           " Created new QUERY statement");
      }
      if (InstrumentedEvent.isActive) {
        evBuffer.append("ViewObject: Creating new QUERY statement");
      }
      DBTransactionImpl trans = getDBTransactionImpl();
      String queryStr = buildQuery(noUserParams, false); // QUERY
      stmt = trans.createReUsePreparedStatement(queryStr, getFetchSize());
      if (stmt != null) {
        getSQLBuilder().doStatementSetBindingStyle(stmt, getBindingStyle());
      }
      if (InstrumentedEvent.isActive) {
        evBuffer.append(queryStr);
      }
    } // endif

    // Tells the caller whether it must redefine the statement's columns. A new statement always
    // needs it. A pooled one needs it only if it was freed with null bounds. barr must have at
    // least one element.
    barr[0] = redefine;
    if (InstrumentedEvent.isActive) {
      InstrumentedEvent.endEvent(evid, evBuffer.toString());
    } // endif
    return stmt;
  }

  protected CallableStatement getCallableStatement() {
    CallableStatement stmt = null;
    DBTransactionImpl trans = getDBTransactionImpl();
    String plsqlStr =
      "Begin\n ? := GetDeptFunc(?);\n" + "End;";
    try {
      stmt = trans.createCallableStatement(plsqlStr, getFetchSize());
      stmt.setInt(2, 10);
      // -10 is the ref cursor type code
      stmt.registerOutParameter(1, -10);

      // following looks like a throw catch issue, but that's required
      // to make clean up happen in the catch block.

      return stmt;

    } catch (SQLException sqlex) {
      // The partly set-up statement is closed before the exception is wrapped, so it is not left
      // open.
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
      } catch (SQLException ex1) {
        //swallow any exceptions from closing the statement here.
      }

      if (Diagnostic.isOn()) {
        Diagnostic.println("ViewUsageHelper.createViewAttributeDefImpls failed...");
        Diagnostic.printStackTrace(sqlex);
      }
      throw new SQLStmtException(CSMessageBundle.class,
                                 "27122",
                                 getQuery(), sqlex);
    }

  }

  void setBindingStyleForStmt(Statement stmt) {
    getSQLBuilder().doStatementSetBindingStyle(stmt, getBindingStyle());
  }

  /**
   * Detaches stmt from the query collection holding it, then either closes it or returns it to the
   * pool. Null is ignored.
   */
  void freeStatement(PreparedStatement stmt, boolean hasNullBounds,
                     boolean isForError) {
    synchronized (getSyncLock()) {
      if (stmt == null) {
        return;
      }
      DBTransactionImpl trans = getDBTransactionImpl();

      try {
        //null out references on the QueryCollections.
        WeakVector qcList = mQCs.getList();
        // A statement belongs to at most one query collection, so the search stops at the first
        // match.
        for (int j = 0; j < qcList.size(); j++) {
          QueryCollection qc = (QueryCollection)qcList.elementAt(j);
          if (qc != null) {
            if (qc.mStatement == stmt) {
              qc.mStatement = null;
              break;
            }
          }
        }

        // Statements freed after an error, or marked single-use by the transaction, are closed
        // rather than pooled. Close failures are ignored.
        if (isForError || trans.isSingleUseStatement(stmt)) {
          if (Diagnostic.isOn()) {
            Diagnostic.println("ViewObject: " + getName() +
                               " close single-use prepared statements");
          }
          try {
            trans.closeStatement(stmt, true);
          } catch (Exception ex) {}
        } else {
          // hasNullBounds becomes mNeedsDefines, which getPreparedStatement reports through
          // barr[0].
          mFreedStmts.add(new CacheStatement(stmt, hasNullBounds));
        }
      } finally {
        // Every getList() on mQCs is paired with doneList() in a finally, including on exceptions.
        mQCs.doneList();
      } //end try

    } //end synchronize
  }

  /**
   * Closes the statements held by query collections, then the pooled ones.
   */
  void closeStatements() {
    if (Diagnostic.isOn()) {
      Diagnostic.println("ViewObject: " + getName() +
                         " close prepared statements...");
    }

    DBTransactionImpl trans = getDBTransactionImpl();

    try {
      //null out references on the QueryCollections.
      WeakVector qcList = mQCs.getList();

      for (int j = 0; j < qcList.size(); j++) {
        // Each collection is handled in its own try, so one failing close does not leave the
        // remaining statements open.
        try {
          QueryCollection qc = (QueryCollection)qcList.elementAt(j);
          if (qc != null) {
            if (qc.mStatement != null) {
              trans.closeStatement(qc.mStatement, true);
              qc.mStatement = null;
            }
          }
        } catch (Exception ex) {}
      }
    } finally {
      mQCs.doneList();
    }
    closeFreedStatements();
  }

  /**
   * Each entry is removed only after its close returns, so an exception from closeStatement leaves
   * that statement at the head of the pool.
   */
  public void closeFreedStatements() {
    if (mFreedStmts.size() == 0) {
      return;
    }
    DBTransactionImpl trans = getDBTransactionImpl();
    while (mFreedStmts.size() > 0) {
      CacheStatement cacheStmt = (CacheStatement)mFreedStmts.get(0);
      trans.closeStatement(cacheStmt.mStmt, true);
      mFreedStmts.remove(0);
    }
  }

  public void showCursorUsage(Writer out) {
    PrintWriter pw = new PrintWriter(out, true);
    pw.println("ViewObject " + getName());
    java.util.Enumeration it = mQCs.elements();
    // Counts only collections currently holding a statement; pooled statements are reported
    // separately below.
    int ct = 0;
    while (it.hasMoreElements()) {
      if (((QueryCollection)it.nextElement()).mStatement != null) {
        ct++;
      }
    }
    pw.println("\tNumber of prepared statements in-use: " + ct);
    pw.println("\tNumber of prepared statements freed: " +
               mFreedStmts.size());
  }


 //this function is called when a related entity object is being removed
  protected void beforeEntityRemove(Entity srow) {
  }

  //this function is called when a related entity object has been removed from this collection
  protected void afterEntityRemove(Entity srow) {
  }

 void afterRowUpdate(EntityImpl srow, int columns, int[] indices,
                             EntityEvent event, boolean joinFKChanged,
                             boolean fkChanged) {
    // Returning here, before getList(), is what keeps the finally's doneList() paired with a
    // getList() call.
    if (columns == 0) return;
      try{
        WeakVector qcList = mQCs.getList();
        int rowPostState = srow.getPostState();
        int indexCount = columns;
        boolean firstTime = true;

      for (int j = 0; j < qcList.size(); j++) {
        QueryCollection qc = (QueryCollection)qcList.elementAt(j);
        if (qc == null)
            continue;
        // Join-key propagation and list-binding checks run once only, against the first non-null
        // query collection. updateReferenceEntities may change indexCount, which every later
        // collection then uses.
        if (firstTime) {
          Row[] rows = null;
          if (joinFKChanged)
            indexCount = updateReferenceEntities(qc, (EntityImpl)srow, indexCount, indices, null, rows = qc.getRows(srow), firstTime);
          firstTime = false;
          if ((getViewDef().getListBindingDefs() != null) &&
            (getViewDef().getListBindingDefs().size() > 0)) {
            if (rows == null)
              rows = qc.getRows(srow);

            String[] attrNames = new String[indexCount];
            for (int ai = 0; ai < indexCount; ai++) {
               attrNames[ai] = getAttributeDef(indices[ai]).getName(); 
            }

            for (int vri = 0; rows != null && vri < rows.length; vri++) {
              ViewRowImpl vr = (ViewRowImpl)rows[vri];
              if (vr.getListBindings() != null && vr.getListBindings().size() > 0)
                vr.checkAndApplyListBindings(attrNames);
            }
          }
        }
        boolean moved = false;
        if (fkChanged) {
          moved = moveRows(qc, (EntityImpl)srow, event);
        }
        // Rows already moved by moveRows get no separate update notification.
        if (!moved && ((mEventPropagation & EVENT_PROPAGATION_UPDATE) != 0)) {
          // Copy exactly indexCount entries, because indices may be the shared buffer sized to the
          // full attribute count. For example, 2 changed attributes out of 12 gives a 2-element
          // array.
          int[] attrIndices = new int[indexCount];
          System.arraycopy(indices, 0, attrIndices, 0, indexCount);	
          notifyRowUpdated(qc, srow, attrIndices, event.isMarkQCDirty());
        }
      } //for
      // only new (0) or initialized (-1) entities go on
      if ((rowPostState != 0) &&
          (rowPostState != -1))
        return;
      if (!srow.isInRowList())
        return;

      //if entity is new or initialized, notify all query collections about an entity change.
      //this allows query collections as the new entity matches their specification.
      for (int j = 0; j < qcList.size(); j++) {
        QueryCollection qc = (QueryCollection)qcList.elementAt(j);
        if (qc != null &&
            qc.isAssociationConsistent()) {
          createNewRowInQC(qc, (EntityImpl)srow, event);
        }
      } //for
    } finally {
      mQCs.doneList();
    }
  }

  public void sourceChanged(EntityEvent event) {
   // Between beforeRollback and afterRollback all entity events are ignored, because afterRollback
   // clears the whole cache anyway.
   if (mPrepareRollback) {
      return;
    }
    synchronized (getSyncLock())
    {
      // mChangedAttrIndices is a shared scratch buffer. Only the outermost call, when the count is
      // 0, takes it, and nested calls on the same thread allocate their own array. The finally
      // block restores the count so the buffer is released even if processing throws.
      final int oldChgAttrIndUseCount = mChgAttrIndUseCount;
      try {
      EntityImpl srow = (EntityImpl)event.getEntity();
      int eventType = event.getEventType();
      byte srowPostState = srow.getPostState();

      switch (eventType) {
      // entity attributes changed
      case 0:
        switch (srowPostState) {
        case 0:
        case 2:
        case 1:
        case -1:
          int[] columns = event.getChangedColumns();
          int[] indices = null;
          getAttributeCount();
          int indexCount = 0;
          int[] attrIndices = null;

          boolean fkChanged = false;
          Object[] orgValues = event.getOldValues();
          boolean hasMoreThanOneEntity = mViewDef.getEntityDefCount() > 1;
          boolean joinFKChanged = false;

          for (int i = 0; i < columns.length; i++) {

            AttributeDefImpl eAttr = srow.mEbi.getAttributeDefImpl(columns[i]);
            attrIndices = mViewDef.viewAttrsForEntityAttr(eAttr);

            if (attrIndices != null)
              for (int j = 0; j < attrIndices.length; j++) {
                int attrIdx = attrIndices[j];
                ViewAttributeDefImpl vAttr = (ViewAttributeDefImpl)mAttrDefs[attrIdx];
                if (mDstAttributes != null) {
                  if (isForeignKey(vAttr)) {
                    boolean isChanged = false;
                        
                    Object newValue = srow.getAttribute(eAttr.mIndex);
                    Object oldValue = orgValues[i];
                    
                    // Null-aware comparison: null to null is unchanged, null to a value is
                    // changed. A foreign-key attribute whose value did not change is skipped and
                    // never added to indices.
                    if (oldValue == null || newValue == null) {
                      if ((oldValue != null) || (newValue != null)) {
                        isChanged = true;
                      }
                    } else if (!newValue.equals(oldValue)) {
                        isChanged = true;
                    }
                    if (!isChanged)
                      continue;

                    if (Diagnostic.isOn()) {
                    }
                    fkChanged = true;
                  }
                }
                if (hasMoreThanOneEntity) {
                  joinFKChanged = vAttr.isJoinFK();
                  if (Diagnostic.isOn() && joinFKChanged) {
                    Diagnostic.println(new StringBuffer("VO: ").append(getName()).append("Join key '").append(vAttr.mName).append("' value changed").toString());
                  }
                }

                if (indices == null)
                {
                  if (mChgAttrIndUseCount == 0)
                  {
                    mChgAttrIndUseCount++;
                    indices = mChangedAttrIndices;
                  }
                  else
                  {
                    indices = new int[getAttributeCount()];
                  }
                }
                indices[indexCount++] = attrIdx;
              } //for
          } //for

          // New (0) and initialized (-1) entities always reach afterRowUpdate, since they may now
          // match other query collections. Other states need update propagation enabled or a key
          // change.
          if (((mEventPropagation & EVENT_PROPAGATION_UPDATE) != 0) ||
                joinFKChanged || fkChanged || (srowPostState == 0) ||
                (srowPostState == -1)) {
             afterRowUpdate(srow, indexCount, indices, event, joinFKChanged, fkChanged);
           }
        } //switch
        break;

      // entity removed
      case 1:
        //notify all query collections the entity has been removed
        //entity object is marked for deletion or removed
        if ((srowPostState != 3) &&
            (srowPostState != 4))
          break;
        try {
          WeakVector qcList = mQCs.getList();
          for (int j = 0; j < qcList.size(); j++) {
            QueryCollection qc = (QueryCollection)qcList.elementAt(j);
            if (qc != null)
              qc.afterRemove(srow);
          }
          afterEntityRemove(srow);
        } finally {
          mQCs.doneList();
        }
        break;

      // entity about to be removed
      case 2:
        beforeEntityRemove(srow);
        break;

      // entity key changed
      case 3:
        // A primary key change is pushed into the storage of every view row built on this entity,
        // across all query collections.
        try {
          WeakVector qcList = mQCs.getList();
          Key newKey = event.getNewKey();
          for (int i = 0; i < qcList.size(); i++) {
            QueryCollection qc = (QueryCollection)qcList.elementAt(i);
            if (qc != null) {
              Row[] rows = qc.getRows(srow);
              if (rows != null)
                for (int j = 0; j < rows.length; j++) {
                  ((ViewRowImpl)rows[j]).getRowStorage().setChangedPK(srow,
                      newKey);
                }
            }
          }
        } finally {
          mQCs.doneList();
        }
        break;
      default:
        break;
      } //switch
      } finally {
        mChgAttrIndUseCount = oldChgAttrIndUseCount;
      }
    }
  }

  public void afterCommit(TransactionEvent event) {
    ApplicationModuleImpl am = (ApplicationModuleImpl)getParent();

    if (Diagnostic.isOn()) {
      Diagnostic.println(mObjName + " notify COMMIT ... ");
    }
    // Rows are refreshed after commit only when the application module definition asks for requery
    // on commit.
    if (((ApplicationModuleDefImpl)am.getDef()).isRequeryOnCommit()) {
      notifyRefresh();
    } 

  }

  /**
   * Clears the view object cache. This invalidates the QueryCollection
   * objects used to cache the rows queried for this view object, refreshes
   * all of the associated ViewRowSets and fires a view clear cache event
   * on the transaction.
   */
  public void clearCache() {
    synchronized (getSyncLock())
    {
      doClearCache();
      notifyViewClearCache();
    }
  }

  /*----------------------------------------------------------
   doClearCache()
   To clear query collection cache, internal version
  -----------------------------------------------------------------------------*/
  void doClearCache() {
    if (Diagnostic.isOn()) {
      Diagnostic.println("Clearing VO cache for "+ mObjName);
    } 
    clearQueryCollectionCache();
    //Clear all the cached QCs that for some reason couldn't be cleared during postChanges().
    mDirtyQCs.clear();

    notifyRefresh();
  }

  public void afterRollback(TransactionEvent event) {
    if (Diagnostic.isOn()) {
      Diagnostic.println(mObjName + " notify ROLLBACK ... ");
    }
    // Cleared before doClearCache so entity events are processed again once the cache is reset.
    mPrepareRollback = false;

    doClearCache();
  }

  public void afterRemove(TransactionEvent event) {}

  public void beforeCommit(TransactionEvent e) {}

  public void beforeRollback(TransactionEvent e) {
    mPrepareRollback = true;
  }

  public boolean isTransientTransactionListener() {
    return false;
  }

  public void postChanges(TransactionEvent e) {
  }

  void afterPost(TransactionEvent e) {
    Enumeration elms = mQCs.elements();
    while (elms.hasMoreElements()) {
      QueryCollection qc = (QueryCollection)elms.nextElement();
      // Collections are reset but dirty ones stay open, since false is passed.
      qc.markForReset();
      //Argument is set to false, so that dirty query collections are not closed.
      clearQueryCollectionCache(qc, false); 
    } //while

    // The dirty-collection map is emptied after a post only when a maximum fetch size is set.
    if(mMaxFetchSize != 0) 
      mDirtyQCs.clear();
  }

  /**
   * Make all of the rowset Iterators associate with this view object collection
   * to reset cache and query for next row.
   */
  void resetIterators(QueryCollection qc) {
    // Only rowsets sharing the given query collection are reset. Entries already collected from
    // the weak vector are skipped.
    int j;
    for (j = 0; j < mRowSets.size(); j++) {
      ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(j);
      if (vrs != null) {
        if (qc == vrs.getQueryCollection())
          vrs.resetIterators();
      }
    }
  }

  public boolean isPostedToDB() {
    return false;
  }

  public void setPostedToDB(boolean b) {}

  public int getTransPostHandle() {
    return -1;
  }

  public void setTransPostHandle(int hdl) {}

  void beforePost(TransactionEvent e) {
  }

  public boolean isTransientTransactionPostListener() {
    return false;
  }

  private void notifyViewClearCache()
  {
    // Fired on the transaction after doClearCache, so listeners see the already-cleared state.
    getDBTransactionImpl().fireViewClearCacheEvent(new ViewObject[] { this });
  }

  private void notifyRefresh() {
    int j;

    // First pass to reset all iterators and links.
    // We can't do that during notifyRefresh processing because it will reset
    // the iterator setup there as well.
    for(j = 0; j < mRowSets.size();j++) {
      ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(j);
      if (vrs != null) {
        vrs.resetQC();
      }
    }

    // resume notifyObservers
    for (j = 0; j < mRowSets.size(); j++) {
      ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(j);
      if (vrs != null) {
        vrs.notifyRefresh(false, true, false, false, false, null);
      }
    }
  }

  public void setListenToEntityEvents(boolean b)
  {
    // just ignore call if not changing state
    if(mListenToEntityEvents == b)
      return;

    mListenToEntityEvents = b;

    if(b)
    {
      // only add entity listeners when going from no rowsets to one
      // rowset. The other way around, remove listeners when no rowsets
      // are left and you leave the last rowset.
      if(mRowSets.size() == 0)
        addEntityListeners();
    }
    else
    {
      removeEntityListeners();
    }
  }

  /**
   * Registers this view object with the entity cache of every entity it is based on. Nothing
   * happens unless listening is enabled and a real transaction exists.
   */
  void addEntityListeners()
  {
    if(!mListenToEntityEvents)
      return;

    // Escape when all we get is a NullDBTransaction
    DBTransaction trans = getDBTransaction();
    if(trans == null || trans instanceof NullDBTransactionImpl)
      return;

    EntityDefImpl[] sources = getEntityDefs();
    if (sources == null) {
      return;
    }

    for(int i = 0;i < sources.length;i++)
      ((DBTransactionImpl )trans).findEntityCache(sources[i]).addEntityListener(this);
  }

  void removeEntityListeners()
  {
    // Escape when all we get is a NullDBTransaction
    DBTransaction trans = getDBTransaction();
    if(trans == null || trans instanceof NullDBTransactionImpl)
      return;

    EntityDefImpl[] sources = getEntityDefs();
    if (sources == null) {
      return;
    }

    for(int i = 0;i < sources.length;i++)
    {
      // Removal tolerates an entity cache that does not exist.
      EntityCache entityCache = ((DBTransactionImpl )trans).getEntityCache(sources[i]);
      if(entityCache != null)
        entityCache.removeEntityListener(this);
    }
  }

  /**
   * A null transaction is rejected with InvalidObjAccessException instead of being skipped.
   */
  void addTxnAndEntityListeners(DBTransaction txn) {
    if( txn != null) {
      txn.addTransactionListener(this);
      txn.addTransactionPostListener(this);
      addEntityListeners();
    }  else {
      // Registration order: transaction listener, post listener, then entity listeners.
      throw new InvalidObjAccessException(111, getName());
    }

  }

  /**
   * @param eventPropagation - new propagation flag to be set
   */
  void propagateEvent(int eventPropagation) {
    // Flags are OR-ed in and accumulate. This method never clears a bit.
    mEventPropagation |= eventPropagation;
  }

  /*
   * @return true if event propagation status was refreshed
   */
  boolean refreshEventPropagation() {
    for (int j = 0; j < mRowSets.size(); j++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(j);
      if (rs != null) {
        if (rs.refreshEventPropagation())
          return true;
      }
    }
    return false;
  }

    /*
       For every changed attribute that is a join foreign key, the referenced entity is
       resolved again and the view rows are pointed at it. When adjustAttrIndices is set,
       the attributes affected by the new reference are appended to the changed attributes.
       The method returns the new count of changedColumns.
    */

    int updateReferenceEntities(QueryCollection qc, EntityImpl entity, int attrCount,
                                int[] attrIndices, ViewAttributeDefImpl[] vAttrArr, Row[] rows,
                                boolean adjustAttrIndices) {
        int changedColumns = attrCount;

        // Only rows[0] is used to resolve the referenced entity. The other rows are touched only
        // through qc, when qc is given.
        if (rows == null || !(rows[0] instanceof ViewRowImpl))
            return changedColumns;

        ViewRowImpl viewrow = (ViewRowImpl)rows[0];
        for (int indx = 0; indx < changedColumns; indx++) {
            ViewAttributeDefImpl vAttr = null;
            if (vAttrArr != null)
                vAttr = vAttrArr[indx];
            else {
                int vAttrIndx = attrIndices[indx];
                // A negative view attribute index marks a changed entity attribute with no view
                // attribute, so it is skipped.
                if (vAttrIndx < 0)
                    continue;
                vAttr = mAttrDefs[vAttrIndx];
            }
            if (vAttr.isJoinFK()) {
                ArrayList refs = vAttr.getEntityAssociationReferences();
                for (int eAssocIndx = 0; (refs != null && eAssocIndx < refs.size()); eAssocIndx++) {
                    EntityImpl refEO = null;
                    EntityAssociationReference aRef = (EntityAssociationReference)refs.get(eAssocIndx);
                    if (!aRef.getOtherEntityReference().isReference())
                        continue;

                    EntityImpl srcEntity = (EntityImpl)viewrow.getEntity(aRef.getEntityReference());
                    Key key = getForeignKeys(srcEntity, aRef);
                    if (key != null) {
                        EntityReference eRef = aRef.getOtherEntityReference();
                        int entityIndex = mViewDef.getEntityIndex(eRef);

                        EntityImpl orgRefEO = viewrow.getEntity(entityIndex);

                        AssociationEnd assocEnd =
                            aRef.getEntityAssociation().findEndByName(aRef.getOtherEndName());
                        if (assocEnd.isPrimaryKeys()) {
                            // the other end holds the primary key: look the referenced entity up by key
                            if (!key.isNull())
                                refEO = eRef.getEntityDef().findByPKExtended(getDBTransactionImpl(), key, true);
                        } else {
                            Row srow = viewrow.getEntity(aRef.getEntityReference());
                            // otherwise navigate the association accessor
                            AssociationDefImpl asd = aRef.getAccessor();
                            Object o = asd.get(srow);
                            if (o instanceof EntityImpl) {
                                refEO = (EntityImpl)o;
                            } else if (o instanceof RowIterator) {
                                refEO = (EntityImpl)((RowIterator)o).first();
                            }
                        }

                        if (refEO == null) {
                            // A missing referenced entity is created in place only when all of
                            // these hold: the changing entity is in post state 0 or -1, the
                            // reference is an insert participant, and the key is not all null.
                            // Otherwise refEO stays null and the rows below are pointed at null.
                            if (entity != null &&
                                (entity.getPostState() == Row.STATUS_NEW || entity.getPostState() ==
                                 Row.STATUS_INITIALIZED) && eRef.isInsertParticipant() && !key.isNull()) {
                                refEO = (EntityImpl)viewrow.getEntity(eRef);
                                initReferenceEntity(refEO, key, aRef);

                                // register the new reference entity in its entity cache
                                refEO.getEntityCache().add(refEO);

                                // collect the changed attributes of the new reference entity
                                ViewAttributeDefImpl[] attrs = eRef.getViewAttributeDefImpls();
                                if (adjustAttrIndices) {
                                    for (int j = 0; j < attrs.length; j++) {
                                        int eoAttrIndex = attrs[j].getAttributeDefImpl().getIndex();
                                        // initReferenceEntity populates the key attributes as
                                        // changed, so they are always among the attributes
                                        // appended here.
                                        if (refEO.isAttributeChanged(eoAttrIndex)) {
                                            // add changed attribute to changedColumns
                                            if (vAttrArr == null)
                                                attrIndices[changedColumns++] = attrs[j].getIndex();
                                            else
                                                vAttrArr[changedColumns++] = attrs[j];
                                        }
                                    }
                                }
                            } else {
                                if (Diagnostic.isOn())
                                    Diagnostic.println("Referenced row not found in VO: " + getName() + ", EO base: " +
                                                       eRef.getName() + ", key: " + key);
                            }
                        } else {
                            // A referenced entity found in post state 3 or 4 cannot be attached.
                            // It raises DeadEntityAccessException with its definition name and
                            // primary key.
                            if (refEO.getPostState() == Row.STATUS_DELETED)
                                throw new DeadEntityAccessException(refEO.getEntityDef().getName(), refEO.getPrimaryKey());
                            if (refEO.getPostState() == Row.STATUS_DEAD)
                                throw new DeadEntityAccessException(refEO.getEntityDef().getName(), refEO.getPrimaryKey());
                        }

                        // With a query collection, every row in rows is repointed. Without one,
                        // only rows[0] is.
                        if (qc != null)
                            for (int j = 0; j < rows.length; j++) {
                                qc.updateReference((ViewRowImpl)rows[j], refEO, entityIndex);
                            } else
                            viewrow.updateReference(entityIndex, refEO);
                        if (orgRefEO != refEO) {
                            ViewAttributeDefImpl[] attrs = eRef.getViewAttributeDefImpls();
                            for (int j = 0; j < attrs.length; j++) {
                                ViewAttributeDefImpl viewAttr = attrs[j];
                                AttributeDefImpl eoAttr = viewAttr.getAttributeDefImpl();
                                if (orgRefEO != null && refEO != null) {
                                    int eoAttrIndex = eoAttr.mIndex;
                                    Object orgValue = orgRefEO.getAttribute(eoAttrIndex), newValue =
                                        refEO.getAttribute(eoAttrIndex);
                                    // An attribute is appended only when its value differs between
                                    // the old and new referenced entity. Two nulls count as equal.
                                    // If either entity is null, every attribute of the reference
                                    // is appended.
                                    if (orgValue != null && newValue != null ? newValue.equals(orgValue) :
                                            orgValue == null && newValue == null)
                                        continue;
                                }
                                if (adjustAttrIndices) {
                                    // append the attribute from the updated reference
                                    // to the changed attributes
                                    if (vAttrArr == null)
                                        attrIndices[changedColumns++] = viewAttr.mIndex;
                                    else
                                        vAttrArr[changedColumns++] = viewAttr;
                                }
                            }
                        }
                    }
                }
            }
        }
        return changedColumns;
    }

    /**
     * Builds the key from the attributes at this reference's end of the association. Returns null
     * when the entity is null, the end has no attributes, or any key value is null without being
     * changed. For example, values (10, null) give null when the second attribute is unchanged. If
     * it was set to null, they give Key(10, null).
     */
    Key getForeignKeys(EntityImpl entity, EntityAssociationReference aRef) {
        if (entity != null) {
            AttributeDefImpl[] keyAttrs =
                aRef.getEntityAssociation().getAttributeDefImplsByEndName(aRef.getEndName());
            if (keyAttrs != null) {
                Object[] keyValues = new Object[keyAttrs.length];
                for (int i = 0; i < keyAttrs.length; i++) {
                    keyValues[i] = entity.getAttribute(keyAttrs[i].getIndex());
                    if (keyValues[i] == null && !entity.isAttributeChanged((keyAttrs[i].getIndex())))
                        return null;
                }
                return new Key(keyValues);
            }
        }
        return null;
    }

    /**
     * Returns true only when a new row was created and added. Nothing is done while
     * mCreatingEntities is set, when the entity is not in the row list, or when qc already holds a
     * row for it. A new row that fails rowQualifies is dropped.
     */
    private boolean createRowWithEntity(int eoRefIndex, EntityImpl entity, QueryCollection qc) {
        boolean retVal = false;
        if (!entity.isInRowList() || mCreatingEntities)
            return retVal;
        if (eoRefIndex >= 0) {
            Row[] rows = qc.getRows(entity);
            if (rows == null || rows.length == 0) {
                ViewRowSetImpl vrs = qc.getRowSetImpl();
                ViewRowImpl vr =
                    (ViewRowImpl)vrs.createRowWithEntities(new int[] { eoRefIndex }, new EntityImpl[] { entity },
                                                           qc.getRowInitValues());
                if (rowQualifies(vr)) {
                    qc.add(-1, vr);
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * The foreign key parameters are the last keyMap.length where-clause parameters. With 5
     * parameters and a key map of 2, slots 3 and 4 are rewritten. When k is negative, that key map
     * entry is still counted but writes nothing. newParamValues and origParamValues must be at
     * least as long as the filter's parameters.
     */
    private int bldKeysForMovingRows(QueryCollection qc, EntityImpl entity, EntityEvent event,
                                     Object[] newParamValues, Object[] origParamValues) {
        int[] keyMap = getFKeyMap();
        if (keyMap == null)
            return -1;
        RowFilter rowFilter = qc.getRowFilter();
        Object[] paramValues = rowFilter.getWhereClauseParams();
        int eoRefIndex = -1;
        int bindingStyle = getBindingStyle();

        if (paramValues == null)
            return -1;
        // With binding style 2, each parameter is a two-element array with the value at [1]. The
        // arrays are copied so that writing [1] leaves the filter's own parameters untouched.
        if (bindingStyle == 2) {
            for (int i = 0; i < paramValues.length; i++) {
                newParamValues[i] = new Object[] { ((Object[])paramValues[i])[0], ((Object[])paramValues[i])[1] };
            }
        } else
            System.arraycopy(paramValues, 0, newParamValues, 0, paramValues.length);
        ViewDefImpl viewDef = getViewDef();
        //Used for checking old values.
        if (origParamValues != null) {
            if (bindingStyle == 2) {
                for (int i = 0; i < paramValues.length; i++) {
                    origParamValues[i] = new Object[] { ((Object[])paramValues[i])[0], ((Object[])paramValues[i])[1] };
                }
            } else
                System.arraycopy(paramValues, 0, origParamValues, 0, paramValues.length);
        }
        Object[] origValues = event.getOldValues();
        int[] columns = event.getChangedColumns();
        qc.getNumUserParams();
        MapInfo[] mapInfo = getMapInfo();
        int i = 0;
        int k = paramValues.length - keyMap.length;
        while (i < keyMap.length) {
            int viewAttrIndex = keyMap[i];
            if (viewAttrIndex >= 0) {
                int entIndex = mapInfo[viewAttrIndex].getSourceIndex();
                // Every mapped attribute must come from an entity reference whose definition is a
                // base of the changed entity's. Otherwise -1 is returned and no rows are moved.
                if (entIndex < 0 || !viewDef.getEntityReference(entIndex).getEntityDef().isBaseDefFor(entity.getEntityDef()))
                    return -1;
                int entityAttrIndex = mapInfo[viewAttrIndex].getIndex();
                if (k >= 0) {
                    if (bindingStyle == 2)
                        ((Object[])newParamValues[k])[1] = entity.getAttribute(entityAttrIndex);
                    else
                        newParamValues[k] = entity.getAttribute(entityAttrIndex);
                    if (origParamValues != null) {
                        if (bindingStyle == 2)
                            ((Object[])origParamValues[k])[1] = ((Object[])newParamValues[k])[1];
                        else
                            origParamValues[k] = newParamValues[k];
                        // The original parameter takes the old value from the event when the
                        // attribute is one of its changed columns. Otherwise it keeps the current
                        // value.
                        for (int j = 0; j < columns.length; j++) {
                            if (columns[j] == entityAttrIndex) {
                                if (bindingStyle == 2) {
                                    ((Object[])origParamValues[k])[1] = origValues[j];
                                    break;
                                } else {
                                    origParamValues[k] = origValues[j];
                                    break;
                                }
                            }
                        }
                    }
                }
                // The first mapped entity reference index is returned. It is -1 when the key map
                // has no non-negative entries.
                if (eoRefIndex < 0 && entIndex >= 0 && getEntityDef(entIndex).isBaseDefFor(entity.getEntityDef()))
                    eoRefIndex = entIndex;
            }
            i += 1;
            k += 1;
        }
        return eoRefIndex;
    }

    // add a new row to qc assuming this entity's attrs were changed to match qc's rowFilter.
    private void createNewRowInQC(QueryCollection qc, EntityImpl entity, EntityEvent event) {
        RowFilter rowFilter = qc.getRowFilter();
        ViewDefImpl viewDef = getViewDef();
        // Without a filter or a key map, only entity reference 0 is considered for the new row.
        if (rowFilter == null || getFKeyMap() == null) {
            int eDefCount = getEntityDefCount();
            if (eDefCount > 0) {
                int i = 0;
                if (getEntityDef(i).isBaseDefFor(entity.getEntityDef()) &&
                    viewDef.getEntityReference(i).isInsertParticipant()) {
                    //Create the row by passing in this entity
                    createRowWithEntity(i, entity, qc);
                }
            }
        } else {
            Object[] newParamValues = new Object[rowFilter.getParamLength()];
            int eoRefIndex = bldKeysForMovingRows(qc, entity, event, newParamValues, null);
            // A row is created only when the entity's current key values satisfy this collection's
            // filter.
            if (eoRefIndex >= 0 && viewDef.getEntityReference(eoRefIndex).isInsertParticipant() &&
                rowFilter.whereClauseParamQualifies(newParamValues)) {
                //Create the row by passing in this entity
                createRowWithEntity(eoRefIndex, entity, qc);
            }
        }
    }

    // whether a row of eRow is to be moved into qc: not when qc's last added entity is eRow
    // or has the same original alternate key
    private boolean performMove(QueryCollection qc, EntityImpl eRow) {
        EntityImpl eRowAdded = qc.getEntityCacheAdd();
        if (eRowAdded == null) {
            return true;
        } else if (eRowAdded == eRow) {
            return false;
        } else {
            Key origKey1 = eRowAdded.getOrigAltKey(0), origKey2 = eRow.getOrigAltKey(0);
            if (origKey1 != null && origKey1.equals(origKey2))
                return false;
        }
        return true;
    }

    // moves the rows of this entity between cached query collections after the entity's
    // key values changed
    private boolean moveRows(QueryCollection qc, EntityImpl entity, EntityEvent event) {
        RowFilter rowFilter = qc.getRowFilter();
        // Returns false only when there is no filter or key map. Otherwise it returns true even
        // when no rows were moved.
        if (rowFilter != null && getFKeyMap() != null) {
            int filterParamLen = rowFilter.getParamLength();
            Object[] newParamValues = new Object[filterParamLen];
            Object[] origParamValues = new Object[filterParamLen];
            //Returns the Entity index of the entity that changed.
            int eoRefIndex = bldKeysForMovingRows(qc, entity, event, newParamValues, origParamValues);
            // The old-values test comes first. A collection that matched the old values gives its
            // rows away and is never also treated as a receiver.
            if (eoRefIndex >= 0 && rowFilter.whereClauseParamQualifies(origParamValues)) {
                // This qc matched the old values: move the rows to the qcs matching the new values.
                if (Diagnostic.isOn()) {
                    Diagnostic.println(new StringBuffer(mObjName).append(": Move rows from this QC").toString());
                }
                Row[] rows = qc.getRows(entity);
                if (rows != null) {
                    RowFilter[] qualFilters = getQualifyingRowFilters(newParamValues);
                    if (qualFilters == null)
                        qualFilters = buildQualifyingRowFilters(newParamValues);
                    // The rows are detached from this collection before they are added to the
                    // collections matching the new values.
                    qc.afterRemove(entity);
                    for (int i = 0; i < rows.length; i++) {
                        if (qualFilters != null)
                            for (int j = 0; j < qualFilters.length; j++) {
                                QueryCollection aQC = getCachedQueryCollection(qualFilters[j]);
                                if (aQC != null) {
                                    aQC.setViewLinkMode(qc.getViewLinkMode());
                                    if (performMove(aQC, entity)) {
                                        boolean addFlag = true;
                                        // When the target fetches unposted rows and already holds
                                        // rows for the entity, the row is not added a second time.
                                        if (aQC.fetchUnpostedRows() && aQC.getRows(entity) != null)
                                            addFlag = false;
                                        if (addFlag)
                                            aQC.add(-1, rows[i]);
                                    }
                                }
                            }
                    }
                    return true;
                }
            } else if (eoRefIndex >= 0 && rowFilter.whereClauseParamQualifies(newParamValues)) {
                if (Diagnostic.isOn()) {
                    Diagnostic.println(new StringBuffer(mObjName).append(": Move rows into this QC").toString());
                }
                // This qc now matches. Move the rows from the qcs matching the old values into this qc.
                RowFilter[] qualFilters = getQualifyingRowFilters(origParamValues);
                if (qualFilters != null)
                    for (int j = 0; j < qualFilters.length; j++) {
                        QueryCollection aQC = getCachedQueryCollection(qualFilters[j]);
                        if (aQC != null) {
                            Row[] rows = aQC.getRows(entity);
                            if (rows != null) {
                                aQC.afterRemove(entity);
                                for (int i = 0; i < rows.length; i++) {
                                    if (performMove(aQC, entity))
                                        qc.add(-1, rows[i]);
                                }
                            }
                        }
                    }
                return true;
            }
            return true;
        } else
            return false;
    }

    void moveRow(ViewRowImpl viewRow, Object[] rowParamValues) {
        RowFilter[] qualFilters = getQualifyingRowFilters(rowParamValues);
        boolean newFiltersFlag = false;
        // check if we need to create new queries for these filter combinations.
        if (qualFilters == null) {
            qualFilters = buildQualifyingRowFilters(rowParamValues);
            newFiltersFlag = true;
        }
        if (qualFilters != null)
            for (int j = 0; j < qualFilters.length; j++) {
                QueryCollection aQC = getCachedQueryCollection(qualFilters[j]);
                if (aQC != null) {
                    // for existing filters, add the row to the qc only if no row with
                    // the same key is already present.
                    aQC.setViewLinkMode(viewRow.getQueryCollection().getViewLinkMode());
                    aQC.fetchUnpostedRows();
                    boolean addFlag = true;
                    // Collections for freshly built filters skip the key lookup and always receive
                    // the row.
                    if (!newFiltersFlag) {
                        ArrayList found = aQC.findByKey(null, viewRow.getKey(), 1);
                        if (found.size() > 0)
                            addFlag = false;
                    }
                    if (addFlag)
                        aQC.add(-1, viewRow);
                }
            }
    }

    /**
     * keyValues must line up with keyAttrs position for position and hold at least as many values.
     */
    private void initReferenceEntity(EntityImpl row, Key key, EntityAssociationReference aRef) {
        AttributeDefImpl[] keyAttrs = aRef.getAccessor().getOtherAttributeDefImpls();
        Object[] keyValues = key.getKeyValues();
        // populate the key attributes as changed, from last to first
        for (int i = keyAttrs.length - 1; i >= 0; i--)
            row.populateAttributeAsChanged(keyAttrs[i].getIndex(), keyValues[i]);
    }

    protected ViewObjectImpl findViewLinkAccessorVO(AssociationDefImpl assocDef, String voName, ViewDefImpl vDef,
                                                    ViewLinkDefImpl vlDef) {
        // The accessor view object is looked up by name in the root application module. The other
        // arguments are not used.
        return (ViewObjectImpl)getRootApplicationModule().findViewObject(voName);
    }

    protected ViewObjectImpl createViewLinkAccessorVO(AssociationDefImpl assocDef, String voName, ViewDefImpl vDef,
                                                      ViewLinkDefImpl vlDef) {
        ViewObjectImpl vo = (ViewObjectImpl)getRootApplicationModule().createViewObject(voName, vDef);
        return vo;
    }

    static ViewRowSetImpl doCreateViewLinkAccessorRS(AssociationDefImpl assocDef, ViewObjectImpl accessorVO,
                                                     Row masterRow, Object[] values) {
        ViewRowSetImpl rowSet = accessorVO.createViewRowSet(null, false, true);
        rowSet.setRangeSize(-1);
        // When the accessor's view definition is effective dated, values[0] also serves as the
        // effective date.
        rowSet.setParamValues(assocDef.getParamValues(accessorVO.getViewDef(), accessorVO.getBindingStyle(), masterRow,
                                                      values));
        if (accessorVO.getViewDef().isEffectiveDated()) {
            if (values != null && values.length > 0) {
                rowSet.setEffectiveDateValue(values[0]);
            }
        }
        rowSet.setStateToPassivate(false);
        boolean isAccessorRetained = false;
        if (masterRow instanceof ViewRowImpl) {
            ViewRowImpl viewRow = (ViewRowImpl)masterRow;
            ViewObjectImpl vo = (ViewObjectImpl)viewRow.getViewObject();
            if (vo != null) {
                isAccessorRetained = vo.isViewLinkAccessorRetained();
            }
        } else if (masterRow instanceof EntityImpl) {
            isAccessorRetained = ((EntityImpl)masterRow).getEntityCache().isAssociationAccessorRetained();
        }
        if (isAccessorRetained) {
            rowSet.setAssociationAccessorInfo(assocDef, masterRow);
            // For a retained accessor whose association attribute on the master is null, the
            // collection is taken out of the shared cache. It is then re-keyed by a filter holding
            // the collection itself, so no other master's lookup can match it.
            if (assocDef.isAssocAttrNull(masterRow)) {
                QueryCollection qc = rowSet.getQueryCollection();
                if (qc != null) {
                    accessorVO.removeQueryCollectionFromCache(qc, accessorVO.getQCRowFilter(qc));
                } else {
                    //Query Collection not yet initialized. Initialize and register it
                    //without executing it.
                    rowSet.initAndRegisterQC(true, false, null);
                    qc = rowSet.getQueryCollection();
                    //remove the query collection from the cache.
                    accessorVO.removeQueryCollectionFromCache(qc, accessorVO.getQCRowFilter(qc));
                }
                // Binding style 2 expects a two-element parameter, so the collection is wrapped
                // with a name in the same shape.
                Object kyVal =
                    accessorVO.getBindingStyle() == 2 ? (Object)new Object[] { "qc",
                                                                               qc } : (Object)qc;
                RowFilter newFilter = new RowFilterKey(accessorVO, new Object[] { kyVal });
                qc.setRowFilter(newFilter, 0);
                accessorVO.updateQueryCollectionCache(qc, newFilter, false);
                // reset the collection
                qc.resetCollection(true);
            }
        }
        return rowSet;
    }

    protected ViewRowSetImpl createViewLinkAccessorRS(AssociationDefImpl assocDef, ViewObjectImpl accessorVO,
                                                      Row masterRow, Object[] values) {
        ViewRowSetImpl rowSet = doCreateViewLinkAccessorRS(assocDef, accessorVO, masterRow, values);
        return rowSet;
    }


    protected ViewRowSetImpl createViewAccessorRS(ViewAccessorDef accessorDef, Row masterRow,
                                                  Object[] values, boolean addRSToMasterRow) {
        // The order by clause is set on this view object, so it applies to every row set of it,
        // not only the one returned.
        if (accessorDef.getOrderBy() != null)
            setOrderByClause(accessorDef.getOrderBy());
        ViewRowSetImpl rowSet = null;
        // use the default row set unless the accessor has row level binds
        if (!accessorDef.getRowLevelBinds()) {
            // Without row level binds the default row set is returned, so the bind values set
            // below land on that shared row set.
            rowSet = getDefaultRowSet();
        } else {
            rowSet = createViewRowSet(null, false);
            rowSet.setStateToPassivate(false);
            
        }
        // apply the view criteria named by the accessor
        String[] vcNames = accessorDef.getAppliedViewCriteriaNames();
        if (vcNames != null && vcNames.length > 0)
            getViewCriteriaManager().setApplyViewCriteriaNames(vcNames);    
        // apply the reqdVC defined on the View Definition. 
        ViewCriteria reqdvc = getViewDef().getReqdVC();
        if (reqdvc != null)
            setReqdVC(reqdvc); 
        
        // set the bind variables
        ArrayList bvs = accessorDef.getBoundBindVariables();
        for (int i = 0; bvs != null && i < bvs.size(); i++) {
            VariableImpl var = (VariableImpl)bvs.get(i);
            // Each bound variable is evaluated against the master row, so the row set's values
            // follow the row it was built for.
            rowSet.ensureVariableManager().setVariableValue(var.getName(),
                                                            var.getExprEval().evaluateForRow(masterRow));
        }
        // masterRow must be a RowImpl when addRSToMasterRow is set, or the cast fails. The row set
        // is stored in its result attribute.
        if (addRSToMasterRow)
            ((RowImpl)masterRow).populateAttribute(accessorDef.getResultIndex(), rowSet);
        return rowSet;
    }

    // This is used for link scanning.
    protected ViewRowSetImpl createViewLinkScanBaseRS(AssociationDefImpl assocDef, ViewObjectImpl accessorVO,
                                                      Row masterRow) {
        // Link scanning reuses the accessor view object's default row set instead of creating a
        // new one.
        return accessorVO.getDefaultRowSet();
    }

    class RowNodeFilter implements NodeFilter {
        private Node mVoNode;

        private String mRowNodeName;

        RowNodeFilter(Node voNode, String rowNodeName) {
            mVoNode = voNode;
            mRowNodeName = rowNodeName;
        }

        public short acceptNode(Node candidateNode) {
            short action = FILTER_SKIP;
            String name = candidateNode.getNodeName();

            // Only direct element children of the view object node with the row tag name are
            // accepted. Row elements nested deeper, such as detail rows, are skipped.
            if ((candidateNode.getNodeType() == Node.ELEMENT_NODE) &&
                    mVoNode.equals(candidateNode.getParentNode()) &&
                    name.equals(mRowNodeName)) {
                action = FILTER_ACCEPT;
            }
            return action;
        }
    }

    /**
     * Adds a view link accessor attribute to this view object.
     */
    protected void createViewLinkAccessor(String accrName, String voName,
                                          ViewLink vl,
                                          ViewObject master,
                                          ViewObject detail) {

        initViewAttributeDefImpls();
        // Returns without adding anything when the view object has no attribute definitions.
        if (mAttrDefs == null) {
            return; // no view defs in VO
        }
        ViewLinkImpl vlImpl = (ViewLinkImpl)vl;
        ViewLinkDefImpl vlDef = vlImpl.getViewLinkDef();
        AssociationDefImpl assocDesc = null;

        // 1. create the AssociationDefImpl
        assocDesc = new AssociationDefImpl(accrName, null, RowIterator.class);
        assocDesc.setAssociation(vlDef);
        assocDesc.setEndName(((ViewObjectImpl)master).getViewDef().getName());
        assocDesc.setOtherEndName(((ViewObjectImpl)detail).getViewDef().getName());
        assocDesc.setAssociationVOName(voName);
        // 2. create the ViewAttributeDefImpl object for this accessor
        ViewAttributeDefImpl accrRef =
            new ViewAttributeDefImpl(accrName, null,
                                     assocDesc,
                                     master.getAttributeCount(),
                                     assocDesc.getAttributeKind(), null, false,
                                     null, null, null, null, this);
        // 3. set the accessor reference in the view link object
        vlImpl.setSourceAccessor(accrRef);
        addAttrDef(accrRef);
        // This is read after addAttrDef, so length - 1 comes from the updated array. The offset is
        // recorded once, for the first accessor added, and the count grows with each one.
        if (mDynAttrOffset == -1)
            mDynAttrOffset = mAttrDefs.length - 1;
        ++mDynAttrCount;
    }

    public AttributeDef findViewLinkAccessor(ViewLink vl) {
        initViewAttributeDefImpls();
        if (mAttrDefs == null) {
            return null; // no view defs in VO
        }
        ViewLinkImpl vlImpl = (ViewLinkImpl)vl;
        ViewLinkDefImpl vlDef = vlImpl.getViewLinkDef();
        if (vlDef == null) {
            Diagnostic.ASSERT(false,
                              new StringBuffer("View link definition is null for view link: ").append(vlImpl.getName()).toString());
        }

        for (int i = 0; i < mAttrDefs.length; i++) {
            ViewAttributeDefImpl vad = mAttrDefs[i];
            boolean isVLReversed = vlImpl.isReversedUsage();
            boolean isAccReversed = vad.isReverseAccessor();
            // Matching rule: when this VO is the link's source, the accessor's reversed flag must
            // equal the link's reversed usage. When it is the destination, the two flags must
            // differ.
            if (vad.findViewLinkDefImpl() == vlDef) {
                if (vlImpl.getSource() == this) {
                    if (!isVLReversed && !isAccReversed ||
                        isVLReversed && isAccReversed) {
                        return vad;
                    }
                } else if (vlImpl.getDestination() == this) {
                    if (!isVLReversed && isAccReversed ||
                        isVLReversed && !isAccReversed) {
                        return vad;
                    }
                }
            }

        }
        return null;
    }

    boolean hasQuery() {
        // With runtime SQL generation there is always a query. Otherwise one is needed from the
        // definition or from a user-defined query.
        if (isRuntimeSQLGeneration()) {
            return true;
        }
        if (!mViewDef.hasQuery() && mUserDefinedQuery == null) {
            return false;
        }

        return true;
    }

    public ViewRowSetImpl getByKeyFinderRS() {
        return mByKeyFinderRS;
    }
    
    private void setUseOnlyUsageWhere(boolean flag) {
      // mAllWhereFragments always holds the inverse of flag. The query is marked changed only when
      // the stored value actually flips, so repeated calls with the same flag do not force a
      // re-query.
      if (flag == mAllWhereFragments) {
      mAllWhereFragments = !flag;
      setQueryAsChanged(true);  
      }
    }

    void removeFinderRowSet() {
        // The reference is cleared so the next retrieveByKey builds a fresh finder VO.
        if (mByKeyFinderRS != null) {
            ViewObject byKeyFinderVO = mByKeyFinderRS.getViewObject();
            if (byKeyFinderVO != null) {
                byKeyFinderVO.remove();
            }
            mByKeyFinderRS = null;
        }
    }

    /**
     * create a new VO with the same def as this VO
     */
    protected ViewObjectImpl createFinderVO(String suffix) {
        String findKeyVOName = ((JboNameUtil.getInstNameFromDefName(getViewDef().getName())) + suffix);

        // create a new instance of my VO
        ViewObjectImpl finderVO = (ViewObjectImpl)((ApplicationModuleImpl)getApplicationModule()).createViewObject(findKeyVOName,
                                                                                                                  getViewDef());
        // The finder is internal and excluded from passivation.
        finderVO.setInternal(true);
        finderVO.bPassivate = false;
        initViewAttributeDefImpls();
        // in case that there is runtime SQL generation, make sure we copy over
        // the attributes selected from the original view definition.       
        if (isRuntimeSQLGeneration()) {
            // The finder selects the same attributes as this VO. It uses the explicit selection
            // set when there is one, otherwise the attributes marked selected. An empty list
            // leaves the finder's selection untouched.
            String[] attrNames = null;
            if (mNewSelectAttrNameSet == null) {
                ArrayList selectList = new ArrayList();
                for (ViewAttributeDefImpl attrDef : mAttrDefs) {
                    if(attrDef.isSelected()) {
                        selectList.add(attrDef.getName());
                    }
                }
                attrNames = (String[])selectList.toArray(new String[selectList.size()]);
            } else {
                attrNames = (String[])(mNewSelectAttrNameSet.toArray(new String[mNewSelectAttrNameSet.size()]));
            }
            if (attrNames != null && attrNames.length > 0) {
                finderVO.resetSelectedAttributeDefs();
                finderVO.selectAttributeDefs(attrNames);
            }
        }
        return finderVO;
    }

    protected Row[] retrieveByKey(ViewRowSetImpl rs, Key key, int maxNumOfRows) {
        return retrieveByKey(rs, key, maxNumOfRows, false);
    }

    protected Row[] retrieveByKey(ViewRowSetImpl rs, Key key, int maxNumOfRows, boolean skipWhere) {
        return retrieveByKey(rs, null, key, maxNumOfRows, skipWhere);
    }
    
    // internal use this method
    protected Row[] retrieveByKey(ViewRowSetImpl rs, String keyName, Key key, int maxNumOfRows, boolean skipWhere) {
        int bindingStyle = getBindingStyle();

        ViewObjectImpl byKeyFinderVO;

        // The finder VO is created once and reused until removeFinderRowSet clears it. Where
        // variables are copied only at creation, with their default values.
        if (mByKeyFinderRS == null) {
            byKeyFinderVO = createFinderVO("_findByKey_");
            byKeyFinderVO.getAttributeCount();

            byKeyFinderVO.mKeyAttrRefs = mKeyAttrRefs;
            if (bindingStyle == 2) {
                VariableValueManager varMgr = getVariableManager();
                if (varMgr != null) {
                    // get all the user defined variables
                    Variable[] vars = varMgr.getVariablesOfKind("where");
                    if(vars!=null){
                      for (int j = 0; j < vars.length; j++) {
                          Variable variable = vars[j];
                          byKeyFinderVO.defineNamedWhereClauseParam(variable.getName(), variable.getDefaultValue(),
                                                                    (int[])variable.getExtendedData());
                      }
                    }
                }
            }
        } else {
            byKeyFinderVO = (ViewObjectImpl)mByKeyFinderRS.getViewObject();
        }
        // Applied on every lookup, because the finder VO is reused across calls with different
        // skipWhere values.
        byKeyFinderVO.setUseOnlyUsageWhere(skipWhere);
        
        // entity references of the view definition
        EntityReference[] eRefs = getViewDef().getEntityReferences();
        StringBuffer buf = new StringBuffer(100);
        // add the where clause stuff
        rs.setExecuteMaster(true);
        boolean appendAND = false;
        Object[] oParams = null;
        int noBindVars = 0;
        // The source's where clause, view criteria and association clause are copied only when
        // they are not skipped, or when the query is full SQL.
        if (!skipWhere || isFullSql()) {
          oParams = rs.getParameters(false);
          String userWhere = getWhereClause();
          if (userWhere != null && userWhere.length() > 0) {
              buf.append(userWhere);
              appendAND = true;
          }

          String clause = getViewCriteriaClause();
          if (clause != null && clause.length() > 0) {
              buf.append(appendAND ? " AND " : "").append(clause);
              appendAND = true;
          }

          // Association clause bind numbering starts after the row set's existing where-clause
          // parameters.
          noBindVars = rs.getWhereClauseParams().length;
          clause = getAssociationClause(noBindVars);
          if (clause != null && clause.length() > 0) {
              buf.append(appendAND ? " AND " : "").append(clause);
              appendAND = true;
          }
        }
        // now append in the values into the byKeyFinder VO:
        Object[] keyValues = key.getKeyValues();
        // use the key attribute defs instead of the
        // LinkedViewObject attribute defs
        AttributeDefImpl[] keyAttrs = (AttributeDefImpl[])getAltKeyAttrDefs(keyName);

        // Eliminate null key values
        ArrayList eKeyValues = new ArrayList(keyValues.length);
        boolean isNullIncluded = false;
        // Key placeholders are numbered after every current row set parameter, not just the
        // where-clause ones. With 2 parameters, the first key column binds as :3 and the next as
        // :4, matching the order the values are set below.
        if (oParams != null) {
            noBindVars = oParams.length;
        }
        // A null key value adds no condition and no bind value. It only sets isNullIncluded. A
        // NullValue adds "IS NULL" with no bind value. Only other values are collected into
        // eKeyValues.
        for (int j = 0; j < keyValues.length; j++) {
            if (keyValues[j] != null) {
                if (j < keyAttrs.length) {
                    String colName = ((ViewAttributeDefImpl)keyAttrs[j]).getColumnNameForQuery();

                    // Qualified column names, and under full SQL a column name equal to its alias,
                    // are written as they are. Every other column name is wrapped in double
                    // quotes.
                    if (colName.indexOf('.') > 0 ||
                        (isFullSql() &&
                         colName.equals(((ViewAttributeDefImpl)keyAttrs[j]).getAliasName()))) {
                        buf.append((appendAND ? " AND " : ""))
                           .append(colName);
                    } else {
                        buf.append((appendAND ? " AND " : ""))
                           .append("\"")
                           .append(colName)
                           .append("\"");
                    }
                    appendAND = true;

                    if (keyValues[j] instanceof NullValue) {
                        buf.append(" IS NULL");
                        isNullIncluded = true;
                    } else {
                        if (bindingStyle == 1 ||
                            bindingStyle == 2) {
                            buf.append(" = :")
                               .append(++noBindVars);
                        } else
                            buf.append(" = ?");
                        eKeyValues.add(keyValues[j]);
                    }
                } else {
                    // Only a non-null key value beyond the alternate key's attribute count is
                    // rejected. Extra null values are silently skipped.
                    throw new InvalidParamException(CSMessageBundle.class,
                                                    "25043",
                                                    new Object[] { keyValues[j],
                                                                   new Integer(j),
                                                                   getName() });
                }
            } else {
                isNullIncluded = true;
            }
        }
        byKeyFinderVO.setWhereClause(buf.toString());
        // The first lookup uses the finder's default row set. Each later lookup creates a new row
        // set and replaces the reference.
        if (mByKeyFinderRS == null)
            mByKeyFinderRS = byKeyFinderVO.getDefaultRowSet();
        else
            mByKeyFinderRS =
                    byKeyFinderVO.createViewRowSet(null, false);

        mByKeyFinderRS.setAssociationConsistent(false);
        // Clear existing params.
        mByKeyFinderRS.setWhereClauseParams(null);
        // Get current params if it has set params
        if (oParams != null || eKeyValues.size() > 0) {
            int paramIndex = 0;
            // Parameters are set in the same order the placeholders were written: the source row
            // set's parameters first, then the non-null key values. Changing either order
            // misaligns values with placeholders.
            for (int j = 0; oParams != null && j < oParams.length; j++) {
                if (bindingStyle != 2) {
                    mByKeyFinderRS.setWhereClauseParam(paramIndex++,
                                                       oParams[j]);
                } else {
                    // Under binding style 2 each parameter is a two-element array holding the
                    // variable name and then its value.
                    String varName = (String)((Object[])oParams[j])[0];
                    Object varValue = ((Object[])oParams[j])[1];
                    VariableValueManager varMgr =
                        mByKeyFinderRS.getVariableManager();
                    // if the key structure already defines a variable with the
                    // given name, then reuse it, else create the new variable
                    if (varMgr == null ||
                        varMgr.lookupVariable(varName) == null)
                        mByKeyFinderRS.defineNamedWhereClauseParam(varName,
                                                                   null, null);
                    mByKeyFinderRS.setNamedWhereClauseParam((String)((Object[])oParams[j])[0],
                                                            ((Object[])oParams[j])[1]);
                    ++paramIndex;
                }
            }
            // Merge in the key params.
            for (int j = 0; j < eKeyValues.size(); j++) {
                mByKeyFinderRS.setWhereClauseParam(paramIndex++,
                                                   eKeyValues.get(j));
            }
        }

        byKeyFinderVO.setOrderByClause(getOrderByClause());
        mByKeyFinderRS.setRangeSize(maxNumOfRows);
        byKeyFinderVO.setMaxFetchSize(-1);
        mByKeyFinderRS.executeQuery();
        Row[] foundRows = mByKeyFinderRS.getAllRowsInRange();
        // When the key had a null part, or the definition has no entity references, the rows in
        // range are returned as fetched. Otherwise they are matched again through findByKey on the
        // finder row set.
        return (isNullIncluded || eRefs == null) ? foundRows : mByKeyFinderRS.findByKey(keyName, key, maxNumOfRows, skipWhere, true);
    }
    
    /**
     * A view object or row set is reduced to its default iterator. Any other argument is cast
     * directly, so null returns null and other types fail the cast.
     */
    public static ViewRowSetIteratorImpl getImplObject(Object rsi) {
        ViewRowSetIteratorImpl rvrsi = null;
        if (rsi instanceof ViewObjectImpl) {
            rvrsi = ((ViewObjectImpl)rsi).getDefaultRowSet().getDefaultRowSetIterator();
        } else if (rsi instanceof ViewRowSetImpl) {
            rvrsi = ((ViewRowSetImpl)rsi).getDefaultRowSetIterator();
        } else {
            rvrsi = (ViewRowSetIteratorImpl)rsi;
        }
        return rvrsi;
    }

    public final String createXMLDefinition(int depthCount) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter p = new PrintWriter(stringWriter);
        // This produces "<!ELEMENT tag (...+)>" from a new row set. The definitions table is sized
        // to the attribute count plus two.
        StringBuffer dtdStr = new StringBuffer("<!ELEMENT ").append(getXMLElementTag()).append(" (").append(printXMLDefinition((RowSetImpl)createViewRowSet(null,
                                                                                                                                                              false),
                                                                                                                                new Hashtable(getAttributeDefs().length +
                                                                                                                                              2),
                                                                                                                                p,
                                                                                                                                depthCount)).append("+)>");
        p.println(dtdStr);
        stringWriter.flush();
        return stringWriter.toString();
    }
    
    ViewRowSetImpl createSecondaryRowSetForWriteXML(ViewRowSetImpl vrs) {
        ViewRowSetImpl newRs = createViewRowSet(null, false);
        QueryCollection qc = vrs.mQC;
        // Rows are captured before executeQuery because the new row set may share the same query
        // collection. When it is shared, copies are inserted; when it is separate, the original
        // rows are inserted.
        ArrayList vec = new ArrayList(5);
        if (qc != null && qc.getRowCount() > 0) {
            for (int i = 0; i < qc.getRowCount(); i++) {
                vec.add(qc.get(i));
            }
        }
        // Do a no arg executeQuery to get everything as well as avoid
        // changing the unexecuted state or an RS that has a user defined query.
        newRs.executeQuery();
        boolean notSharedColl = ((newRs.mQC) != (vrs.mQC));
        for (int i = 0; i < vec.size(); i++) {
            newRs.insertRow(notSharedColl ? (Row)vec.get(i) : newRs.makeRowCopy((ViewRowImpl)vec.get(i)));
        }
        newRs.setForwardOnly(true);
        return newRs;
    }

    public Node writeXML(long options, HashMap voAttrRules) {
        XMLDocument xmlDoc = new XMLDocument();
        voAttrRules =
ViewRowImpl.validateVOAttrXMLRules(getViewDef().getFullName(), voAttrRules);
        ViewRowSetImpl vrs = getDefaultRowSet();
        Node voNode = xmlDoc.createElement(getXMLElementTag());

        xmlDoc.appendChild(voNode);
        appendXMLElementNodes(vrs, xmlDoc, voNode, -2, options, voAttrRules);
        // The root element is removed from its document so the caller receives it without a
        // parent.
        Node retNode  = xmlDoc.getDocumentElement();
        retNode.getParentNode().removeChild(retNode);
        return retNode;
    }


    public Node writeXML(int depthCount, long options, XSLStylesheet xslt) {
        return JboXMLUtil.writeAndProcessXML(this, depthCount, options, xslt);
    }
    
    public Node writeXML(long options, HashMap voAttrMap, XSLStylesheet xslt) {
        return JboXMLUtil.writeAndProcessXML(this, options, voAttrMap, xslt);
    }

    public final Node writeXML(int depthCount, long options) {
        XMLDocument xmlDoc = new XMLDocument();
        ViewRowSetImpl vrs = getDefaultRowSet();
        Node voNode = xmlDoc.createElement(getXMLElementTag());

        xmlDoc.appendChild(voNode);
        appendXMLElementNodes(vrs, xmlDoc, voNode, depthCount, options);
        Node retNode  = xmlDoc.getDocumentElement();
        retNode.getParentNode().removeChild(retNode);
        return retNode;
    }

    protected String printXMLDefinition(RowSetImpl rs,
                                        Hashtable allDefs,
                                        PrintWriter pw, int depthCount) {
        return rs.printXMLDefinition(allDefs, pw,  depthCount);
    }

    protected void appendXMLElementNodes(RowSetImpl rs, Document xmlDoc,
                                         Node voNode, int depthCount, long options, HashMap voAttrMap) {
        rs.getXMLElementNode(xmlDoc, voNode, depthCount, options, voAttrMap);
    }

    protected void appendXMLElementNodes(RowSetImpl rs, Document xmlDoc,
                                         Node voNode, int depthCount, long options) {
        rs.getXMLElementNode(xmlDoc, voNode, depthCount, options, null);
    }

    public final void readXML(Element elem, int depthCount, XSLStylesheet xslt){
        JboXMLUtil.processAndReadXML(this,elem,depthCount,xslt);
    }

    public final void readXML(Element elem, int depthCount) {
        ViewRowSetImpl vrs = getDefaultRowSet();
        // The row set is executed first so key lookups during the update can find existing rows.
        if (!vrs.isExecuted()) {
            vrs.executeQuery();
        }
        updateRowSetFromXML(elem, depthCount, vrs);
    }


    public void readFromXml(XmlDocumentReader reader, Element el) {

        ViewRowSetImpl vrs = getDefaultRowSet();
        if (!vrs.isExecuted()) {
            vrs.executeQuery();
        }

        NodeIterator rowNodeIterator = reader.createRowNodeIterator(this, el);
        // First pass: rows to insert or update. Exceptions from both passes are gathered and
        // thrown together as one ReadXMLException.
        ArrayList exceptions =
            updateRowSetFromXML(el, -2,
                                vrs, reader, rowNodeIterator, false);

        // mark the rows given as deleted with the remove action
        NodeIterator deletedRowIter = reader.createDeletedRowNodeIterator(this,el);
        Element element ;
        while ((element = (Element)deletedRowIter.nextNode())!=null) {
            element.setAttribute("bc4j-action", "remove");
        }
        // rewind iterator
        while (deletedRowIter.previousNode()!= null) {}
        ArrayList deleteExceptions =
            updateRowSetFromXML(el, -2,
                                vrs, reader, deletedRowIter, false);

        if (deleteExceptions.size() > 0 ) {
            exceptions.addAll(deleteExceptions);
        }

        if (exceptions.size() > 0) {
            throw new ReadXMLException(el.getTagName(), exceptions);
        }
    }

    public String getXMLElementTag() {
        // An XML_ELEMENT property on this instance overrides the definition's tag.
        String theName = (String)getProperty("XML_ELEMENT");
        return theName != null ? theName : mViewDef.getXMLElementTag();
    }

    public String getXMLRowElementTag() {
        return mViewDef.getXMLRowElementTag();
    }

    protected void updateRowSetFromXML(Element node, int depthCount,
                                       RowSetImpl rs) {
        updateRowSetFromXML(node, depthCount, rs, false);
    }

    void updateRowSetFromXML(Element node, int depthCount, RowSetImpl rs, boolean bIsCopy) {
        DocumentTraversal doc = (DocumentTraversal)node.getOwnerDocument();
        RowNodeFilter filter =
            new RowNodeFilter(node, getViewDef().getXMLRowElementTag());
        NodeIterator rowNodes =
            doc.createNodeIterator(node, NodeFilter.SHOW_ELEMENT, filter,
                                   false);

        ArrayList jboExceptions =
            updateRowSetFromXML(node, depthCount, rs, null, rowNodes, bIsCopy);


        if (jboExceptions.size() > 0) {
            throw new ReadXMLException(node.getTagName(), jboExceptions);
        }
    }


    ArrayList updateRowSetFromXML(Element node, int depthCount,
                                    RowSetImpl rs,
                                    XmlDocumentReader documentReader,
                                    NodeIterator rowNodes, boolean bIsCopy) {

        AttributeDefImpl[] keyAttrDefs =
            (AttributeDefImpl[])getKeyAttributeDefs();
        Object[] defKeyVals = null;
        // In copy mode every key starts as null. Otherwise defaults come from the row set.
        if (bIsCopy) {
            defKeyVals = new Object[keyAttrDefs.length];
        } else {
            defKeyVals = getDefaultKeyValues(rs);
        }

        Element rowElt = (Element)rowNodes.nextNode();
        AttributeDefImpl[] keyAttrs = new AttributeDefImpl[keyAttrDefs.length];
        System.arraycopy(keyAttrDefs, 0, keyAttrs, 0, keyAttrs.length);
        AttributeDefImpl[] allAttrs = getViewAttributeDefImpls();
        Object[] defKeyValsCopy = new Object[defKeyVals.length];
        ArrayList jboExceptions = new ArrayList(1);
        Key k = null;
        while (rowElt != null) {
            Row[] rows = null;
            boolean oldKey;
            // The defaults are restored for each row so key values read for one row do not carry
            // into the next.
            System.arraycopy(defKeyVals, 0, defKeyValsCopy, 0,
                             defKeyVals.length);
            oldKey =
                    readKeyAttributes(documentReader, rowElt, keyAttrs, defKeyValsCopy);
            k = new Key(defKeyValsCopy);
            if (!k.isNull()) {
                // Asking for at most two rows is enough to tell a unique match from a duplicate.
                rows = rs.findByKey(k, 2);
            }
            // A duplicate key records a TooManyObjectsException for that row and skips it.
            // Processing continues with the next row.
            if (rows != null && rows.length > 1) {
                ArrayList vec = new ArrayList(1);
                vec.add(new TooManyObjectsException(getViewDef().getFullName(),
                                                    k));
                jboExceptions.add(new RowReadXMLException(k, rowElt.getTagName(),
                                                          vec));
            } else {
                // A null key or no match passes a null row to updateRowFromXML.
                Object ret =
                    ViewRowImpl.updateRowFromXML(rs, depthCount, rowElt, allAttrs,
                                                 oldKey,
                                                 (ViewRowImpl)(rows != null &&
                                                               rows.length >
                                                               0 ? rows[0] :
                                                               null),
                                                 true, documentReader, bIsCopy);
                if (ret != null) {
                    RowReadXMLException rex = (RowReadXMLException)ret;
                    // The exception gets its own Key built from the values read for this row.
                    rex.setRowKey(new Key(k.getKeyValues()));
                    jboExceptions.add(ret);
                }
            }

            rowElt = (Element)rowNodes.nextNode();
        }
        // The iterator is detached once all rows are read.
        rowNodes.detach();
        return jboExceptions;
    }
    
    protected boolean  checkPassivateViewAttributes()
    {
        return  getViewDef().isPassivateTransients();
    }
    
    protected final boolean isPassivatableTransientAttribute(ViewAttributeDefImpl voAttr)
    {
        return voAttr.isPassivatableTransientAttribute(this);
    }
    protected final void setPassivatableTransientAttribute(ViewAttributeDefImpl voAttr, boolean flag)
    {
        // The flag is set only when this view object resolves the same definition by that name. A
        // null definition or one from another view is ignored.
        if ( voAttr != null && findAttributeDef(voAttr.getName())==voAttr )
          voAttr.mPassivate = flag;
    }
    
    /**
     * Writes one Dyn element with a da child per dynamic attribute. Each child holds its name in
     * n, its Java class name in t, and its transient expression as CDATA when there is one.
     */
    protected void passivateDynamicAttributeDef(ArrayList dal, Document doc, 
                                                Element parent)
    {
      XMLElement dynElement = (XMLElement)doc.createElement("Dyn");
      
      for (int i = 0; i < dal.size(); i++)
      {        
        ViewAttributeDefImpl ad = (ViewAttributeDefImpl)dal.get(i);
        XMLElement dynAttrElement = (XMLElement)doc.createElement("da");
        dynAttrElement.setAttribute("n", ad.getName());
        dynAttrElement.setAttribute("t", ad.getJavaType().getName());
    
        String str = ad.getTransientExpression();
        if(str != null)
          dynAttrElement.appendChild(doc.createCDATASection(str));
        
        dynElement.appendChild(dynAttrElement);
      }
      parent.appendChild(dynElement);
    }
    
    protected void passivateState(Document doc, Element parent)
    {      
    }
    protected void passivateState(ViewRowImpl currentRow, Document doc, Element parent)
    {   
        if (mViewRowSet != null)
         passivateState(getDefaultRowSet(), currentRow, doc, parent);
    }
    
    protected void passivateState(ViewRowSetImpl vrs,  
                                  ViewRowImpl currentRow, Document doc, Element parent)
    {   
      // Nothing is passivated unless the view has calculated or dynamic attributes or retains
      // view-link accessors.
      if (getCalculatedAttributeCount() > 0 || getDynamicAttributeCount() > 0 || 
          isViewLinkAccessorRetained() )
      {
        ViewAttributeDefImpl[] attrs = mAttrDefs;
        if ( attrs != null )
        {
          // find all the transient attributes 
          int size = attrs.length;
          ArrayList al = new ArrayList(size);
          ArrayList dal = new ArrayList(size); // for dynamic attrs
          
          for (int i=0; i < size; i++)
          {
            if (isPassivatableTransientAttribute(attrs[i]))
            {
                // dynamic attributes (kind 4) are collected in both lists
                switch (attrs[i].getAttributeKind())
                {
                   case 4: dal.add(attrs[i]);
                   case 1:
                   case 3:  al.add(attrs[i]);  break;
                }
            }
          }
          
          // The Dyn element, when there is one, is written before the Tr rows.
          size = dal.size();
          if (size > 0)
          {
            passivateDynamicAttributeDef(dal, doc, parent);
          }
          
          size = al.size();
          if (size > 0)
          {     
            // A null key array does not warn. Only an empty one does, and only with diagnostics
            // on.
            if ( mKeyAttrRefs != null && mKeyAttrRefs.length == 0
                 && Diagnostic.isOn())
            {
              Diagnostic.println("*** ViewObject:"+getName()+" with no Key Attribute will fail on activation! ***");
            }
            
            // Both branches pass a null current row, so every fetched row of vrs is written.
            if(vrs.isDefaultRS())
            {                    
               passivateTransients(null, (AttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[size]), doc, parent);
            }
            else
            {
              passivateTransients(vrs,null, (AttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[size]), doc, parent);
            }
          }
        }
      }
      
    }
    
    /**
     * Collects attributes of kinds 1, 3 and 4 in definition order. It returns a new array on every
     * call, and an empty one when none match.
     */
    AttributeDefImpl[] getVOManagedAttributes()
    {
        AttributeDefImpl[] allAttrs = getViewAttributeDefImpls();
        ArrayList al = new ArrayList();
        for (int i = 0; i < allAttrs.length; i++)
        {
            switch (allAttrs[i].getAttributeKind())
            {
                case 1:
                case 3:
                case 4:  
                    al.add(allAttrs[i]);
                    break;
            }
        }
        
        return (AttributeDefImpl[])al.toArray(new AttributeDefImpl[al.size()]);
    }

    /**
     * Writes one QC element whose first child Ke holds the row filter key, followed by one NR
     * element per tracked row.
     */
    protected void passivateNewRowTracker(QueryCollection qc, RowFilterKey rf, Document doc, 
                          Element parent)
    {
      XMLElement qcTag = (XMLElement)doc.createElement("QC");      
      Element keyElt = doc.createElement("Ke");
      keyElt.appendChild(doc.createTextNode(rf.streamToString()));
      qcTag.appendChild(keyElt);

      ArrayList al = qc.mNewRowTracker;
      int size = al != null ? al.size() : 0;
      AttributeDefImpl[] voAttrs = getVOManagedAttributes();      
      for (int i = 0; i < size; i++)
      {
          NewRowTracker newRowTracker = (NewRowTracker)al.get(i);
          ViewRowImpl vr = newRowTracker.mRow;

          EntityImpl[] ents = vr.getEntities();
          if (ents != null && ents.length > 0)
          {
              boolean hasNewEO = false;
              for (int j = 0; j < ents.length; j++)
              {
                  if (ents[j] != null)
                  {
                      byte eoState = ents[j].getEntityState();
                      if (eoState == 0 ||
                          eoState == -1)
                      {
                          hasNewEO = true;
                          break;
                      }
                  }
              }
              // Tracked rows whose entities all have states other than 0 and -1 are pruned from
              // qc.mNewRowTracker itself, not only left out of the XML. Rows with no entities are
              // never pruned.
              if (!hasNewEO)
              {
                  //remove this rows from newtracker 
                  al.remove(i);
                  // Stepping i and size back keeps the loop on the element that shifted into slot
                  // i after the removal.
                  i--;
                  size--;
                  continue;
              }
          }

          XMLElement transRowElt = (XMLElement)doc.createElement("NR");
          
          keyElt = doc.createElement("Ke");
          keyElt.appendChild(doc.createTextNode(newRowTracker.mRow.
                                                getKey().toStringFormat(false)));
          
          transRowElt.appendChild(keyElt);
          if (ents != null && ents.length > 0)
          {
              for (int j = 0; j < ents.length; j++)
              {                  
                  // Only entities without a key get an Ent handle. Idx records their slot in the
                  // row's entity array so activation can put the handle back in the same slot.
                  if (ents[j] != null && ents[j].getKey() == null)
                  {
                      XMLElement entHandleElt = 
                          (XMLElement)doc.createElement("Ent");
                      entHandleElt.appendChild(doc.createTextNode(ents[j].
                                                 getRowHandle().toString()));
                      entHandleElt.setAttribute("Idx", Integer.toString(j));
                      transRowElt.appendChild(entHandleElt);
                  }
              }
          }
          // Only rows with post state -1 carry full attribute content and the New marker.
          if (vr.getPostState() == Row.STATUS_INITIALIZED)
          {
            XMLElement rowElt = (XMLElement)doc.createElement("Row");
            int[] insertIdxs = getInsertParticipants();
            
            // One EO element is written per insert participant, named by its position 0, 1, and so
            // on, under a single Row element.
            for (int eIdx = 0; eIdx < insertIdxs.length; eIdx++)
            {
              XMLElement eNode = (XMLElement)doc.createElement("EO");
              eNode.setAttribute("Name", new Integer(eIdx).toString());
              
              ents[eIdx].appendXMLElementNodes(doc, eNode, 0,
                                               268435456L,
                                               ents[eIdx].getAttributeDefImpls());
                rowElt.appendChild(eNode);
            }
            
            // Attrs comes after all EO elements. Activation relies on finding it at position
            // insertIdxs.length.
            if (voAttrs.length > 0)// must passivate normal VOAttribute
            {
              XMLElement eNode = (XMLElement)doc.createElement("Attrs");
              vr.appendXMLElementNodes(doc, eNode, 0,
                                       0L,
                                       voAttrs);  
                // do nothing if this VO has no passivatable attributes
                if (eNode.getChildNodes().getLength()>0)
                  rowElt.appendChild(eNode);
              
            }

            transRowElt.appendChild(rowElt);
            transRowElt.setAttribute("New", "1");
          }
          // Hdl is restored on activation through usePersistentId, and Idx drives where the row is
          // reinserted.
          transRowElt.setAttribute("Hdl", vr.getHandle().toString());
          transRowElt.setAttribute("Idx", new Integer(newRowTracker.mIndex).toString());

          qcTag.appendChild(transRowElt);
      }
      // size counts down with pruning, so a QC whose tracked rows were all pruned writes nothing.
      if (size > 0)
        parent.appendChild(qcTag);

    }

    protected void passivateTransients(ViewRowImpl currentRow, AttributeDefImpl[] attrs, Document doc, Element parent)
    {
        if (mViewRowSet != null)
          passivateTransients(getDefaultRowSet(),currentRow, attrs, doc, parent);
    }
    
    protected void passivateTransients(ViewRowSetImpl vrs, 
                                       ViewRowImpl currentRow, 
                                       AttributeDefImpl[] attrs, 
                                       Document doc, Element parent)
    {
        RowSetIterator rs = null;
        boolean bAllFetchedRows = false; 
        
        // Nothing is written when no rows have been fetched, even if a current row was passed in.
        int fc = vrs.getFetchedRowCount();
        if ( fc > 0 )
        {
          int rowIndex = 0;
          ViewRowImpl vr;
                  
          // A null currentRow means every fetched row from 0 to fc-1 is written. Otherwise only
          // currentRow is written, once.
          if(currentRow == null)
          {
            bAllFetchedRows = true;
            vr = (ViewRowImpl)vrs.getRow(rowIndex++);
          }
          else vr = currentRow;
         
          if(vr == null) return;
         
         do 
         {
              Element transRowElt = null;
               
              transRowElt = doc.createElement("Tr");
              Element keyElt = doc.createElement("Ke");
              keyElt.appendChild(doc.createTextNode(vr.getKey().toStringFormat(false)));
               
              /*
               * A transient row is identified by its key only.
               */
              transRowElt.appendChild(keyElt);
                          
              for (int i = 0; i < attrs.length; i++)
              {
                  Node content = vr.
                              renderAttributeInXMLElement(doc,attrs[i],false);
                  // Attributes whose rendering returns null are left out of the Tr element.
                  if(content != null) transRowElt.appendChild(content);
              }
              // Effm is written only for effective-dated views and only when the row's mode is not
              // -1.
              if ( getViewDef().isEffectiveDated() &&
                   vr.getEffectiveDateMode() != -1 )
              {
                Element effDtMode = doc.createElement("Effm");
                effDtMode.appendChild(doc.createTextNode(Integer.toString(vr.getEffectiveDateMode())));
                transRowElt.appendChild(effDtMode);

              }

              // If we actually tag anything to transRowElt other than TransRow KeyElt
              // only then append the trans row to the parent of this transiet row

              if (!transRowElt.getFirstChild().equals(transRowElt.getLastChild()))
              {
                parent.appendChild(transRowElt);
              }
              // In case of all rows only and if there are more rows bring vr to next row
              if(bAllFetchedRows && rowIndex < fc )
                vr = (ViewRowImpl)vrs.getRow(rowIndex++);
              else break;
         }while(vr !=null);       
       }
     }
 
     
     protected void activateNewRowTracker(Element parent)
     {
        activateNewRowTracker(getDefaultRowSet(), parent);
     }
     /**
      * Restores what passivateNewRowTracker wrote. It returns at once when parent has no QC
      * element.
      */
     protected void activateNewRowTracker(ViewRowSetImpl vrs, Element parent)
     {
          try
          {
              ArrayList usedNullEOs = null;
              NodeList qcNodes = parent.getElementsByTagName("QC");
              int qcCount = qcNodes.getLength();
              if (qcCount == 0)
                  return;
              AttributeDef[] keyAttrs = getKeyAttributeDefs();
              int keyAttrLength = keyAttrs.length;
              ViewDefImpl def = getViewDef();
              EntityReference[] eRefs = def.getEntityReferences();
              int eRefSize = eRefs != null ? eRefs.length : 0;
              int[] eoIndices = new int[eRefSize];
              EntityImpl[] eos = new EntityImpl[eRefSize];

              // Stays null when every key attribute has an attribute descriptor.
              boolean[] unMappedKeyAttrs = null;

              int i = 0;
              for (i = 0; i < keyAttrLength; i++)
              {
                      if (((ViewAttributeDefImpl)keyAttrs[i]).mAttrDesc == null)
                      {
                              if (unMappedKeyAttrs == null)
                                      unMappedKeyAttrs =
                                              new boolean[keyAttrLength];
                              unMappedKeyAttrs[i] = true;
                      }
              }

              int noUserParams = vrs.getWhereClauseParams().length;

              String attr = parent.getAttribute("Ex");
              byte oldViewLinkMode;

              // The row set is re-executed when Ex is present or it was already executed. View
              // link mode is forced to 0 for the call and restored in finally.
              if (attr.length() > 0 || vrs.isExecuted())
              {
                      oldViewLinkMode = vrs.getViewLinkMode();
                      try
                      {
                              vrs.setViewLinkMode(ViewRowSetImpl.VIEWLINK_MODE_INCONSISTENT);
                              vrs.execute(true, true, true, false, false, null);
                      }
                      finally
                      {
                              vrs.setViewLinkMode(oldViewLinkMode);
                              try
                              {
                                      // Every live query collection then takes the row set's
                                      // association-consistent flag. doneList in finally pairs
                                      // with getList even when that loop throws.
                                      WeakVector qcList = mQCs.getList();
                                      for (int j = 0; j < qcList.size(); j++)
                                      {
                                              QueryCollection qc =
                                                      (QueryCollection)qcList.elementAt(j);
                                              if (qc != null)
                                                      qc.setAssociationConsistent(vrs
                                                              .isAssociationConsistent());
                                      }
                              }
                              finally
                              {
                                      mQCs.doneList();
                              }
                      }
              }
              else
              {
                      // Otherwise storage is only prepared and no query runs.
                      vrs.ensureStorage();
              }


              Object[] defParams = vrs.mParamValues;
              QueryCollection defQC = vrs.getQueryCollection();

              ArrayList[] modTxnEOs = new ArrayList[eRefSize];
              DBTransactionImpl dbTxn = getDBTransactionImpl();
              for (int j = 0; j < eRefSize; j++)
              {
                      EntityDefImpl eDef =
                              eRefs[j].getEntityDef();
                      EntityCache cache = dbTxn.getEntityCache(eDef);
                      // The modified-row lists are cloned, so removing candidates during matching
                      // leaves the entity cache lists unchanged.
                      ArrayList al = cache.getModifiedRows();
                      if (al != null)
                              modTxnEOs[j] = (ArrayList)al.clone();
                      // Entity slots map one to one, so slot j is reference j.
                      eoIndices[j] = j;
              }
              ArrayList viewLinkDstAttrs = null;
              boolean isDefVRS = vrs.isDefaultRS();
              for (int qcIdx = 0; qcIdx < qcCount; qcIdx++)
              {
                      QueryCollection qc;
                      Object[] params;
                      Element qcParent = (Element)qcNodes.item(qcIdx);
                      // For the default row set, each QC node's key decodes to its own parameters
                      // and collection. The row set is pointed at them while this node's rows are
                      // added.
                      if (isDefVRS)
                      {
                              Node keyNode = qcParent.getFirstChild();
                              params =
                                      RowFilterKey
                                              .streamStringToValues(keyNode.
                                                      getFirstChild().getNodeValue());

                              RowFilter rowFilter = buildRowFilter(params);
                              // A null filter uses the default collection. Otherwise a cached one
                              // is used, and a new one is built when none is cached.
                              if (rowFilter.isNull())
                                      qc = defQC;
                              else
                                      qc = getCachedQueryCollection(rowFilter);
                              if (qc == null)
                              {
                                      qc =
                                              getCachedQueryCollection(buildNewCollection(params));
                                      qc.setAssociationConsistent(vrs
                                              .isAssociationConsistent());
                              }
                              vrs.setParamValues(params);
                              vrs.setQueryCollection(qc);
                              oldViewLinkMode = qc.getViewLinkMode();
                              try
                              {
                                      qc.setViewLinkMode((byte) 0);
                                      // The query runs with view link mode 0, and the previous
                                      // mode is restored in finally.
                                      qc.executeQuery(params, noUserParams);
                              }
                              finally
                              {
                                      qc.setViewLinkMode(oldViewLinkMode);
                              }
                      }
                      else
                      {
                              // A non-default row set uses its own collection and parameters for
                              // every QC node.
                              qc = vrs.getQueryCollection();
                              params = defParams;
                      }
                      NodeList nl = qcParent.getElementsByTagName("NR");
                      int size = nl.getLength();
                      AttributeDefImpl[] voAttrs = getVOManagedAttributes();
                      for (i = 0; i < size; i++)
                      {
                              Element transRow = (Element)nl.item(i);

                              // The key is read from the first child of NR, which relies on Ke
                              // being written first, as passivation does.
                              Key keyObj =
                                      new Key(transRow.getFirstChild().getFirstChild()
                                              .getNodeValue(), keyAttrs);
                              ArrayList al;
                              NodeList entHdlList =
                                      transRow.getElementsByTagName("Ent");
                              Object[] entHdlRefs = null;
                              if (entHdlList.getLength() > 0) //Entities not part of 
                              //key
                              {
                                      // Handles are placed at their saved Idx slot. An Idx outside
                                      // 0 to eRefSize-1 throws and surfaces as JboException.
                                      entHdlRefs = new Object[eRefSize];
                                      for (int k = 0;
                                              k < entHdlList.getLength(); k++)
                                      {
                                              Object handleValue =
                                                      new Integer(entHdlList.
                                                              item(k).
                                                                      getFirstChild()
                                                              .getNodeValue());
                                              attr =
                                                      ((XMLElement)entHdlList.
                                                              item(k)).getAttribute("Idx");
                                              if (attr != null &&
                                                      attr.length() > 0)
                                              {
                                                      int entIndex =
                                                              Integer.parseInt(attr);
                                                      entHdlRefs[entIndex] =
                                                              handleValue;
                                              }
                                      }
                              }
                              boolean entityNotInCache = true;
                              for (int j = 0; j < eRefSize; j++)
                              {
                                      //find entity from DB transaction
                                      Key keyPartForEntity =
                                              ViewRowImpl.
                                                      getEntityKeyFromViewRowKey(null,
                                              keyObj, j, this);
                                      try
                                      {
                                              // When the row key yields no key part for this
                                              // entity, a match is sought among the cloned
                                              // modified entities. With a saved handle, the match
                                              // is the entity whose row handle equals it. Without
                                              // one, it is the first keyless entity that no
                                              // earlier row has already taken.
                                              if (keyPartForEntity == null)
                                              {
                                                      //this is where it mostly gets trickey 
                                                      //first see if we are 
                                                      //iterating modified enitites
                                                      al = modTxnEOs[j];
                                                      eos[j] = null;
                                                      if (al != null)
                                                      {
                                                              for (int x = 0;
                                                                      x <
                                                                              al.
                                                                              size();
                                                                      x++)
                                                              {
                                                                      // In the no-handle branch every scanned entity is
                                                                      // removed from the candidate list, even keyed or
                                                                      // already used ones it skips. Later rows therefore
                                                                      // never rescan them. In the handle branch only the
                                                                      // matched entity is removed.
                                                                      EntityImpl eo =
                                                                              (EntityImpl)al.
                                                                              get(x);
                                                                      //see if you have a eo provided based on context
                                                                      //entity handle!
                                                                      if (entHdlRefs ==
                                                                              null ||
                                                                              (entHdlRefs[j] ==
                                                                      null))
                                                                      { //this piece is in case for some reason the handle based reference wasnt picked
                                                                              //pick over the first NULL EO available
                                                                              al.
                                                                                      remove(x);
                                                                              x--;
                                                                              if (eo.
                                                                                      getKey() !=
                                                                                      null)
                                                                                      continue;
                                                                              // usedNullEOs spans all rows and all QC nodes, so
                                                                              // one keyless entity is attached to at most one
                                                                              // restored row.
                                                                              if (usedNullEOs !=
                                                                                      null &&
                                                                                      usedNullEOs.
                                                                                      contains(eo))
                                                                                      continue;
                                                                              //picked atleast one!
                                                                              eos[j] =
                                                                                      eo;
                                                                              //remember what you used so that if one more such occurance happens 
                                                                              //it doesnt reuse that
                                                                              if (usedNullEOs ==
                                                                                      null)
                                                                                      usedNullEOs =
                                                                                              new ArrayList();
                                                                              usedNullEOs.
                                                                                      add(eo);
                                                                              break;
                                                                      }
                                                                      else
                                                                      {
                                                                              // The handle was stored as an Integer parsed from
                                                                              // text, so the match depends on equals between that
                                                                              // Integer and the row handle object.
                                                                              if (entHdlRefs[j].
                                                                                      equals(eo.
                                                                                              getRowHandle()))
                                                                              {
                                                                                      //found matching
                                                                                      eos[j] =
                                                                                              eo;
                                                                                      //removing the one used so that it will not come up again.
                                                                                      al.
                                                                                              remove(x);
                                                                                      break;
                                                                              }
                                                                      }
                                                              } //iteration of modified TXN loop ends
                                                              // An emptied candidate list is dropped, so later
                                                              // rows skip the scan for this entity slot.
                                                              if (al.
                                                                      size() ==
                                                                      0)
                                                                      modTxnEOs[j] =
                                                                              null;
                                                      }
                                              }
                                              else
                                                      eos[j] =
                                                              eRefs[j].
                                                                      getEntityDef()
                                                              .findByPrimaryKey(dbTxn,
                                                                      keyPartForEntity);
                                      }
                                      catch (Exception e)
                                      {
                                              if (Diagnostic.isOn())
                                                      Diagnostic
                                                              .printStackTrace(e);
                                              eos[j] =
                                                      null; //invalid reference
                                      }
                                      // Only insert participants affect this flag. It turns false
                                      // as soon as one of them resolves to an entity and then
                                      // stays false. With no insert participants it stays true.
                                      if (entityNotInCache &&
                                              eRefs[j].isInsertParticipant())
                                              entityNotInCache = eos[j] == null;
                              }
                              ViewRowImpl row =
                                      def.newInstance(eoIndices,
                                      eos, this, vrs,
                                      null);

                              // The row takes the persistent handle saved in Hdl.
                              row.usePersistentId(
                                      new Long(transRow.getAttribute("Hdl")));

                              int[] insertIdxs = getInsertParticipants();
                              if (row != null)
                              {
                                      // There are three restore paths. Unmapped key attributes are
                                      // set directly. If no insert-participant entity was found,
                                      // the row is rebuilt with fresh entities. Otherwise the
                                      // found entities are attached to the empty slots.
                                      if (unMappedKeyAttrs != null)
                                      {
                                              Object[] keyValues =
                                                      keyObj.getKeyValues();
                                              for (int index = 0;
                                                      index < keyAttrs.length;
                                                      index++)
                                              {
                                                      if (unMappedKeyAttrs[index])
                                                      {
                                                              row
                                                                      .setAttribute(keyAttrs[index]
                                                                      .getIndex(),
                                                                      keyValues[index]);
                                                      }
                                              }
                                      }
                                      else if (entityNotInCache)
                                      {
                                              Object[] keyValues =
                                                      keyObj.getKeyValues();
                                              MapInfo[] maps =
                                                      getMapInfo();
                                              for (int index = 0;
                                                      index < keyAttrs.length;
                                                      index++)
                                              {
                                                      boolean populate = true;
                                                      //a key attribute mapped to an entity is
                                                      //set as changed only when the row holds that entity
                                                      MapInfo mapInfo = maps[keyAttrs[index].getIndex()];
                                                      // A key attribute taken from an entity slot above 0
                                                      // is populated only when the row holds that entity.
                                                      // Source index 0 or lower always populates.
                                                      if (mapInfo.getSourceIndex() > 0) {
                                                        populate = row.getEntity(mapInfo.getSourceIndex())!=null;
                                                      }
                                                      
                                                      if (populate)
                                                        row.populateAttributeAsChanged(keyAttrs[index].getIndex(),
                                                                                       keyValues[index]);
                                                     
                                              }
                                              EntityImpl[] ents =
                                                      row.getEntities();
                                              for (int eIdx = 0;
                                                      eIdx < insertIdxs.length;
                                                      eIdx++)
                                              {
                                                      //register new entities
                                                      ents[eIdx]
                                                              .addInitializedEntityToCache();
                                                      // Each new entity is registered in the cache first
                                                      // and then marked invalid.
                                                      ents[eIdx].setInvalid();
                                              }
                                              //set view link accessors
                                              AttributeListImpl atlist =
                                                      new AttributeListImpl();
                                              //remember the query bind params until the user params
                                              // if bind by position mode then create an AL of Attr->value mapping
                                              int bindingStyle =
                                                      getBindingStyle();
                                              // Parameters from noUserParams onward are the
                                              // view-link bind values, named by position. With 2
                                              // user parameters and 4 in total, atlist gets
                                              // attributes "2" and "3". Binding style 2 stores
                                              // each parameter as a pair and takes element [1].
                                              for (int j = noUserParams;
                                                      j < params.length; j++)
                                              {
                                                      Object paramVal;
                                                      if (bindingStyle ==
                                                              2)
                                                              paramVal =
                                                                      ((Object[])params[j])[1];
                                                      else
                                                              paramVal =
                                                                      params[j];
                                                      atlist.setAttribute(new
                                                              Integer(j).toString(),
                                                              paramVal);
                                              }
                                              // Destination attributes are looked up once and
                                              // reused for every later row and QC node.
                                              if (viewLinkDstAttrs == null)
                                                      viewLinkDstAttrs =
                                                              getViewLinkDestinationAttributes();
                                              if (viewLinkDstAttrs != null)
                                              {
                                                      vrs.initForeignKeyValues(row,
                                                              viewLinkDstAttrs,
                                                              atlist);
                                              }
                                      }
                                      else
                                      { //EO is in cache now we have to siimply do put back reference need to update 
                                              //entity details if they had to be initialized !
                                              EntityImpl[] ents =
                                                      row.getEntities();
                                              for (int eIdx = 0;
                                                      eIdx < ents.length;
                                                      eIdx++)
                                              {
                                                      if (ents[eIdx] == null &&
                                                              (eos[eIdx] !=
                                                              null))
                                                              row.setEntity(eIdx,
                                                                      eos[eIdx]);
                                              }
                                              // Referenced entities are updated only when the view
                                              // manages rows by key.
                                              if (getViewDef().isManageRowsByKey())
                                                      row
                                                          .getQueryCollection()
                                                          .updateReferencedEntities(row,
                                                                                    true);
                                      }
                                      // An index of Integer.MIN_VALUE appends through addNewRow.
                                      // Any other value inserts at that position.
                                      int index =
                                              new Integer(transRow.getAttribute("Idx")).
                                              intValue();
                                      if (index == Integer.MIN_VALUE)
                                      {
                                              qc.addNewRow(row);
                                      }
                                      else
                                      {
                                              // A row already holding this key is taken out of the
                                              // collection first, so the restored row does not
                                              // appear twice.
                                              ArrayList found =
                                                      qc.findByKey(null,
                                                              keyObj, 1);
                                              if (found.size() > 0)
                                              {
                                                      Row rowFound =
                                                              (Row)found.get(0);
                                                      rowFound
                                                              .removeFromCollection();
                                              }
                                              int j = qc.getFetchedRowCount();
                                              // The collection is advanced until it reaches the
                                              // saved index or runs out. With Idx 10 and 4 rows
                                              // fetched, where hasMoreRow is true twice and then
                                              // false, the row goes in at 6.
                                              if (index > j)
                                              {
                                                      for (; j < index;
                                                              j++)
                                                      {
                                                              //still not found row!
                                                              if (qc.hasMoreRow() ==
                                                                      false)
                                                                      break;
                                                      }
                                                      index = j; //calculate blank space
                                              }
                                              qc.add(index, row, true, true);
                                      }
                                      //if row is new then set the row state to new
                                      attr = transRow.getAttribute("New");
                                      if (attr != null && attr.length() > 0)
                                      {
                                              // If there a Row child do this else nedn't bother
                                              NodeList rowList =
                                                      ((XMLElement)transRow).getChildrenByTagName("Row");

                                              EntityImpl[] ents =
                                                      row.getEntities();
                                              NodeList enl =
                                                      rowList.item(0).getChildNodes();

                                              for (int eIdx = 0;
                                                      eIdx < insertIdxs.length;
                                                      eIdx++)
                                              {
                                                      int entIdx =
                                                              insertIdxs[eIdx];
                                                      ents[entIdx]
                                                              .readAttrsFromXML((Element)enl
                                                              .item(entIdx),
                                                              ents[entIdx]
                                                              .getAttributeDefImpls(),
                                                              1);
                                              }

                                              // Attrs is optional on passivation, so it is read
                                              // only when Row has more children than there are
                                              // insert participants. It is taken from position
                                              // insertIdxs.length.
                                              if (voAttrs.length > 0 &&
                                                      (enl.getLength() >
                                                      insertIdxs.length))
                                              {
                                                      row.readAttrsFromXML((Element)enl
                                                              .item(insertIdxs.length),
                                                              voAttrs,
                                                              0,
                                                              null, false);
                                              }

                                              //reset container for Row parts
                                              for (int eIdx = 0;
                                                      eIdx < insertIdxs.length;
                                                      eIdx++)
                                              {
                                                      ents[insertIdxs[eIdx]]
                                                              .adjustContainershipForActivate();
                                              }
                                              addActivatedRowToInitialize(row);
                                      }
                              }
                      }

                      // Unposted rows are pulled in only when the row set is executed and this
                      // collection is association consistent.
                      if ((vrs.isExecuted() &&
                              qc.
                                      isAssociationConsistent()))
                      {
                              qc.findUnpostedRows(false, true);
                              qc.fetchUnpostedRows();
                      }
                      // The defaults are restored so the next QC node starts from them.
                      if (isDefVRS)
                      {
                              // set back the defaults              
                              vrs.setParamValues(defParams);
                              vrs.setQueryCollection(defQC);
                      }
              } // end of ForLoop of QCNodes
            }
            catch (JboException je)
            {
                    // JboException is rethrown unchanged, so only other exceptions get wrapped.
                    throw je;
            }
            catch (Exception e)
            {
                    throw new JboException(e);
            }
    }

    /**
     * Remembers an activated new row whose new row state is reset later.
     */
    void addActivatedRowToInitialize(Row r)
    {
        // The list is created only when the first row is remembered.
        if (mTransActivatedNewRows == null) {
            mTransActivatedNewRows = new ArrayList(5);
        }
        mTransActivatedNewRows.add(r);
    }

    /**
     * Resets the new row state of the remembered activated rows and forgets them.
     */
    void initializeActivatedNewRows()
    {
        if (mTransActivatedNewRows != null) {
            for (int i = 0; i < mTransActivatedNewRows.size(); i++) {
                ((Row)mTransActivatedNewRows.get(i)).setNewRowState((byte)-1);
            }
        }
        // The list is released even when no rows were remembered, so the next activation starts
        // empty.
        mTransActivatedNewRows = null;
    }

    /**
     * Called while activating transient attributes when no row is found
     * for a passivated key. Returns the row to use, or null to skip it.
     */
    protected ViewRowImpl handleActivatedRowNotFound(Key k)
    {
        if (Diagnostic.isOn()) {
            Diagnostic.println("Row "+k+" - could not activated");
        }
        // By default the key is only logged and null is returned, so activation skips that row.
        return null;
    }

    /**
     * Reads one transient attribute value of a row from its passivated node.
     */
    protected void activateTransientAttribute(ViewRowImpl row, 
                                              Node transRow, 
                                              AttributeDefImpl ad)
    {
        row.readAttributeFromXMLElement(transRow, ad, true);
    }

    /**
     * Activates transient attributes of the default row set.
     */
    protected void activateTransients(AttributeDefImpl[] attrs, Element parent)    {
        activateTransients(getDefaultRowSet(), attrs, parent);
    }

    /**
     * Activates transient attributes of the rows of the given row set.
     */
    protected void activateTransients(ViewRowSetImpl vrs,
                                      AttributeDefImpl[] attrs, 
                                      Element parent)
    {
        if (parent != null)
        {
            try{
                NodeList nl = parent.getElementsByTagName("Tr");
                int attrCount = attrs.length;
                // The same index array serves every row, because all rows get the same set of
                // transient attributes.
                int[] attrIndices = new int[attrCount];
                // Construct the attribute indices [] to pass in notifyRowUpdated later
                for (int i=0; i<attrCount; i++) {
                  attrIndices[i]  = attrs[i].getIndex(); 
                }
                Key k;
                AttributeDef[] keyAttrs = getKeyAttributeDefs();
                for (int i=0; i<nl.getLength(); i++) {
                    Node transRow = nl.item(i);

                    // Use fact that schema show first element will be primary key
                    k = new Key(
                                transRow.getFirstChild().getFirstChild().getNodeValue(),
                                keyAttrs);

                    ViewRowImpl row = (ViewRowImpl)vrs.getRow(k);
                    // The hook decides whether a key with no row in the set is skipped (null) or
                    // given a substitute row.
                    if (row == null)
                        row = handleActivatedRowNotFound(k);
                    if (row != null)
                    {
                        for (int j = 0; j < attrCount; j++) {
                            activateTransientAttribute(row, transRow, attrs[j]);
                        }
                        // Restore the effective date mode, if it was passivated
                      if (getViewDef().isEffectiveDated()) {    
                        // "Effm" is read only for effective-dated definitions, and only its first
                        // element and text node are used.
                        NodeList effDtNl = ((XMLElement)transRow).getChildrenByTagName("Effm");
                        if ((effDtNl != null) && (effDtNl.getLength() > 0)) {
                          XMLElement effDtElem = (XMLElement)effDtNl.item(0);
                          Node effDtNode = 
                                        JboXMLUtil.getFirstChildByType(effDtElem,
                                                                       Node.TEXT_NODE);
                          if (effDtNode != null) {
                            row.setEffectiveDateMode(Integer.parseInt(effDtNode.getNodeValue()));
                          }
                        }
                      }
                      // Listeners are told only about the transient attributes that were just
                      // restored.
                      notifyRowUpdated(row.getQueryCollection(), 
                                       row, attrIndices, false);
                    }
                }
            }
            catch(JboException je) {
                // A JboException is rethrown as is, so it is not wrapped twice. Anything else,
                // such as a NumberFormatException from parseInt or a DOM node missing from the
                // expected layout, is wrapped in a JboException.
                throw je;
            }
            catch(Exception e) {
                throw new JboException(e);
            }
        }
    }

    /**
     * Developer activation hook. For overriding.
     */
    protected void activateState(Element parent) {
    }

    /**
     * Activates the state of the default row set.
     */
    protected void activateState(ViewRowImpl currentRow, Element parent)   {
        activateState(getDefaultRowSet(), currentRow, parent);
    }

    /**
     * Re-creates the dynamic attributes listed in the passivated "Dyn" node.
     */
    protected void activateDynamicAttributeDefs(Node dyns)
    {
        NodeList nl = dyns.getChildNodes();
        for (int i=0; i<nl.getLength(); i++)
        {
            Node dyn = nl.item(i);
            NamedNodeMap amap = dyn.getAttributes();
            // str is null when the node has no child, so addDynamicAttributeWithType may receive
            // null.
            String str = (dyn.getFirstChild() != null ? dyn.getFirstChild().getTextContent() : null);
            String name = amap.getNamedItem("n").getTextContent();
            /*
             * The dynamic attribute may already exist; do not add it again.
             */
            int attrIdx = getAttributeIndexOf(name);
            // An attribute that already exists is reused, so activating twice does not add it a
            // second time.
            if (attrIdx > 0) {
              if (Diagnostic.isOn())
                Diagnostic.println("Using existing dynamic attribute:"+name+" after activation.");
            } else {
              addDynamicAttributeWithType(name, amap.getNamedItem("t").getTextContent(), str);
            }
        }
    }

    /**
     * Sets up dynamic and transient attributes
     */
    protected void activateState(ViewRowSetImpl vrs,
                                 ViewRowImpl currentRow, Element parent)
    {
        int i;
        // Lazy Init of the attribute definitions
        if (mAttrDefs == null)
        {
            // mAttrDefs must be loaded before it is read below.
            initViewAttributeDefImpls();
        }
        if (parent != null)
        {
            NodeList dynsList = ((XMLElement)parent).getChildrenByTagName("Dyn");
            // Only the first "Dyn" element is used.
            if (dynsList.getLength() > 0) {
             activateDynamicAttributeDefs(dynsList.item(0));
         }
        }
        // Transients are looked for only when there are calculated attributes or view link
        // accessors are retained.
        if ((getCalculatedAttributeCount() > 0) ||
            isViewLinkAccessorRetained())
        {
            // Fetch transient attributes
            ViewAttributeDefImpl[] attrs = mAttrDefs;
            int size = attrs.length;
            ArrayList al = new ArrayList(size);
            for (i = 0; i < size; i++)
            {
                // Collect the passivatable attributes of the kinds 1, 3 and 4
                switch (attrs[i].getAttributeKind()) {
                    case 1:
                    case 3:
                      case 4:
                        if (isPassivatableTransientAttribute(attrs[i]))
                            al.add(attrs[i]);
                  // Kinds other than 1, 3 and 4, and attributes of those kinds that are not
                  // passivatable, are not collected.
                  default:
                    break;
                }
            }
            if ((size=al.size()) > 0) {
                // A null mKeyAttrRefs passes this check. Only an empty key array raises error
                // 25052, since passivated transient rows are matched to live rows by key.
                if ((mKeyAttrRefs != null) && (mKeyAttrRefs.length == 0)) {
                    // the key attributes are needed to find the rows of the passivated transients
                    if (Diagnostic.isOn())
                      Diagnostic.println("*** ViewObject:"+getName()+" with no Key Attribute found on activation! ***" );
                    throw new JboException(CSMessageBundle.class,
                                           "25052",
                                           new Object[] { getName() });
                }
                // The default row set goes through the two-argument overload, so an override of
                // that overload also takes effect during activation.
                if (vrs.isDefaultRS()) {
                  activateTransients((ViewAttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[size]),
                                     parent);
                } else  {
                  activateTransients(vrs,
                                     (ViewAttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[size]),
                                     parent);
                }
            }
        }
    }

    /**
     * Updates the row identified by the key values in the given XML element.
     */
    public void readRowXML(Element rowElt, int depthCount) {
        boolean oldKey = false;
        final ViewObjectImpl vo = (ViewObjectImpl)getViewObject();
        AttributeDefImpl[] keyAttrs = (AttributeDefImpl[])vo.getKeyAttributeDefs();
        Object[] values = new Object[keyAttrs.length];
        for (int i = 0; i < keyAttrs.length; i++) {
            Object val = null;
            NodeList nl =
                ((XMLElement)rowElt).getChildrenByTagName(keyAttrs[i].getXMLElementTag() +
                                              "-Old");
            // An "-Old" element wins over the plain element and marks the whole key as old for
            // updateRowFromXML. If neither element is present, that key part stays null.
            if (nl.getLength() > 0) {
                oldKey = true;
                val =
                        keyAttrs[i].getXMLContentValue((Element)nl.item(0),
                                                       false);
            } else {
                nl =
                        ((XMLElement)rowElt).getChildrenByTagName(keyAttrs[i].getXMLElementTag());
                if (nl.getLength() > 0) {
                    val =
                            keyAttrs[i].getXMLContentValue((Element)nl.item(0),
                                                           false);
                }
            }
            values[i] = val;
        }
        // At most one row is looked up. When none matches, updateRowFromXML gets a null row.
        Row[] rows = findByKey(new Key(values), 1);
        Object ex =
            ViewRowImpl.updateRowFromXML(mViewRowSet, depthCount,
                                           rowElt,
                                           (AttributeDefImpl[])mAttrDefs,
                                           oldKey,
                                           (ViewRowImpl)((rows.length > 0) ?
                                               rows[0] : null),
                                           false, null, false);
        // updateRowFromXML reports a failure by returning it, not by throwing. Only a returned
        // JboException is raised here, and any other returned value is ignored.
        if (ex instanceof JboException)
            throw (JboException)ex;
    }

    /**
     * Reads a row from an element, first transforming it with the given
     * stylesheet, if any.
     */
    public void readRowXML(Element elem, int depthCount,
                           XSLStylesheet xslt) {
        if (xslt != null) {
            XMLDocument doc = new XMLDocument();
            // The element is detached from its own tree for good before the transform. appendChild
            // can refuse a node owned by another document, so adoptNode is the fallback.
            elem.getParentNode().removeChild(elem);
            try {
                doc.appendChild(elem);
            } catch (Exception ex) {
                doc.appendChild(doc.adoptNode(elem));
            }
            doc = JboXMLUtil.processXSL(doc, xslt);
            elem = doc.getDocumentElement();
        }
        readRowXML(elem, depthCount);
    }

    public void setQueryOptimizerHint(String hintText) {
        setQueryHint(hintText);
    }
   
    public String getQueryOptimizerHint() {
        return getQueryHint();
    }

    public void dumpQCs()
    {
      System.out.println("!!! ViewObject "+getName());
      // Prints the row filter of every cached QueryCollection to standard output.
      Enumeration elms = mQCs.elements();
      for (  ; elms.hasMoreElements();)
      {
          QueryCollection qc = (QueryCollection)elms.nextElement();
          RowFilter rowFilter = qc.getRowFilter();
          System.out.println("%%%%%%% qc.rowFilter "+rowFilter);
      }
    }

    /**
     * Finds a row in the cached QueryCollection for the given row filter values,
     * falling back to a key lookup in the row set.
     * 
     * @param rowFilterValues values identifying the QueryCollection to find it in.
     * @param key The key of the record to find in the QueryCollection.
     * @param rowHandle the row handle, used when the key is null.
     * @return the row found, or null
     */
    public Row findRowInQCs(Object[] rowFilterValues,
                                     Key key, Object rowHandle) {
        RowFilter rowFilter = buildRowFilter(rowFilterValues);
        QueryCollection qc = getCachedQueryCollection(rowFilter);
        ArrayList rowArr = null;
        Row r = null;
        if (qc != null) 
        {
          // A null key means the row is found by rowHandle, which must be an Integer. If no
          // storage matches, the method falls through to the key lookup below.
          if (key.isNull()) {
            ViewRowStorage rowStorage = qc.getRowStorageFromId(((Integer)rowHandle).intValue());
            if (rowStorage != null) 
                return rowStorage.getRowImpl();
          } else {
            rowArr = qc.findByKey(null, key, 1);
            if (((rowArr == null) || (rowArr.size() == 0)) && 
                (qc != null))
              {
              // Rows recorded in the new-row tracker are searched when the normal key lookup finds
              // nothing.
              r = NewRowTracker_findRow(qc, key);
              if (r != null)
                return r;
              }
          }
        }
        if ((rowArr != null) && (rowArr.size() != 0)) {
            r = (Row)rowArr.get(0);
        } else {
            // Without a cached QueryCollection, the key is retrieved from the default row set.
            ViewRowSetImpl vrs =
                qc == null ? getDefaultRowSet() : qc.getRowSetImpl();
            Row[] rows = retrieveByKey(vrs, key, 1, true);
            if ((rows != null) && (rows.length > 0))
                r = rows[0];
        }
        return r;
    }

    /*
     * Returns the attribute definitions with the given names, or all of
     * them if names is null.
     */
    ViewAttributeDefImpl[] getViewAttrDefsFromNames(String[] names)
    {
        ViewAttributeDefImpl[] allAttrs = getViewAttributeDefImpls();
        if (names == null) return allAttrs;
        ArrayList al = new ArrayList(names.length);
        for (int i=0; i<names.length; i++)
        {
            // Names with no matching attribute are dropped, so the result can be shorter than
            // names. Its order follows names, and a repeated name repeats the attribute.
            String name = names[i].intern();
            for (int j=0; j<allAttrs.length; j++)
            {
                if (allAttrs[j].getName().equals(name))
                {
                    al.add(allAttrs[j]);
                    break;
                }
            }

        }
        return (ViewAttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[al.size()]);
    }

    /**
     * Activates the iterator state of the default row set.
     */
    public void activateIteratorState(Element node,
                                      boolean clearIteratorState) {
        getDefaultRowSet().activateIteratorState(node, clearIteratorState);
    }

    protected ViewRowImpl activateCurrentRow(
                                             ViewRowSetIteratorImpl vrsi,
                                             ViewRowSetImpl vrs, Key key) {
        ViewRowImpl r = null;
        // The row set's own lookup is tried first, then findByKey. Anything other than exactly one
        // match, or an exception, leaves the result null.
        r = (ViewRowImpl)vrs.getRow(key);
        if (r == null) {
            try {
                Row[] rows = vrs.findByKey(null, key, 1, true, false);
                if (rows.length == 1)
                    r = (ViewRowImpl)rows[0];
                else {
                    if (Diagnostic.isOn())            
                        Diagnostic.println("Activation Warning: Failed to reset currency to row with key:"+key);            
                    }            
            } catch (JboException e) {
                if (Diagnostic.isOn())            
                    Diagnostic.println("Activation Warning: Ignoring exception from findByKey during activateCurrentRow");            
            }            
        }
        return r;
    }

    private IteratorStateHolder getIteratorState(ViewRowSetImpl vrs)
    {
      IteratorStateHolder iteratorState=null;
      if (vrs!=null)
        iteratorState = vrs.getIteratorState();
      return iteratorState;
    }

    /**
     * Keeps each tracker's mIndex in step with the QueryCollection after a row leaves it. The list
     * is walked from the end. Entries after the removed row's entry, with mIndex at or above
     * index, move down by one, but never below 0. Entries before it are left alone. Example:
     * [(2,A),(5,B),(7,C)] with A removed at 2 gives [(4,B),(6,C)]. If the row is not tracked,
     * every entry with mIndex >= index moves down.
     */
    void NewRowTracker_removeAndAdjust(QueryCollection qc,
                                                ViewRowImpl row, int index) {
        ArrayList al = qc.mNewRowTracker;
        int size = al.size();
        boolean notFound = true;
        for (int i = size - 1; i >= 0; i--) {
            ViewObjectImpl.NewRowTracker newRowTracker =
                (ViewObjectImpl.NewRowTracker)al.get(i);
            if (newRowTracker.mRow == row) {
                notFound = false;
                al.remove(i);
                // The list is dropped once it is empty, so the null checks in
                // NewRowTracker_findRow and doPassivateSettings skip this QueryCollection.
                if (al.size() == 0)
                    qc.mNewRowTracker = null;
            } else if ((index <= newRowTracker.mIndex) && (notFound)) {
                if (newRowTracker.mIndex > 0) {
                    newRowTracker.mIndex--;
                }
            }
        }
    }

    // Look for a row in the List of rows being tracked; return the row if found
    ViewRowImpl NewRowTracker_findRow(QueryCollection qc, Key key) {
        ArrayList al = qc.mNewRowTracker;
        if ((al != null) && (al.size() != 0)) {
            int size = al.size();
            boolean notFound = true;
            for (int i = size - 1; i >= 0; i--) {
                ViewObjectImpl.NewRowTracker newRowTracker =
                    (ViewObjectImpl.NewRowTracker)al.get(i);
                if (newRowTracker.mRow.getKey().equals(key))
                    return newRowTracker.mRow;
            }
            return null;
        }
        return null;
    }


    /**
     * Writes the query definition of this view object into a "Dyn" element.
     */
    XMLElement passivateDynamicInfo(XMLDocument doc)    {
        XMLElement node;
        node = (XMLElement)doc.createElement("Dyn");
        Node pNode;
        Node qNode;

        // For a full SQL definition, only the query text is stored. Otherwise the entity name and
        // the select, from, where and order by clauses are stored separately.
        if (mViewDef.isFullSql()) {
            pNode = doc.createElement("Se");
            qNode = doc.createCDATASection("Se");
            String s = getUserDefinedQuery();
            // A user-defined query takes precedence over the definition's query.
            if (s == null)
                s = mViewDef.getQuery();
            qNode.setNodeValue(s);
            pNode.appendChild(qNode);
            node.appendChild(pNode);
        }
        else {
            final ViewDefImpl vd = mViewDef;
            EntityReference er;
            pNode = doc.createElement("EO");
            qNode = doc.createCDATASection("EO");
            // When there is no first entity reference, the "EO" section stays empty.
            if ((er = vd.getEntityReference(0)) != null)
                qNode.setNodeValue(er.getEntityDef().getFullName());
            pNode.appendChild(qNode);
            node.appendChild(pNode);

            pNode = doc.createElement("Se");
            qNode = doc.createCDATASection("Se");
            qNode.setNodeValue(vd.mSelect);
            pNode.appendChild(qNode);
            node.appendChild(pNode);

            pNode = doc.createElement("Fr");
            qNode = doc.createCDATASection("Fr");
            qNode.setNodeValue(vd.mFrom);
            pNode.appendChild(qNode);
            node.appendChild(pNode);

            pNode = doc.createElement("Wh");
            qNode = doc.createCDATASection("Wh");
            qNode.setNodeValue
              (vd.mWhere!=null ? vd.mWhere : "%null%");
            pNode.appendChild(qNode);
            node.appendChild(pNode);

            pNode = doc.createElement("Or");
            qNode = doc.createCDATASection("Or");
            qNode.setNodeValue
                (vd.getOrderByClause()!=null ? vd.getOrderByClause() : "%null%");
            pNode.appendChild(qNode);
            node.appendChild(pNode);
        }
        return node;
    }

    /**
     * hook method for developers to use
     */
    protected void prepareForActivation(Element amNode)
    {
    }

    /**
     * hook method for developers to use
     */
    protected void prepareForPassivation(Document out,
                                         Element parent)
    {
    }

    /**
     * Writes the settings of this view object and of its row sets for passivation.
     */
    void doPassivateSettings(XMLDocument doc, XMLElement node)  {
        prepareForPassivation(doc, node);
        XMLElement el;
        // Key attribute indexes are written only when the primary key attributes were changed.
        if (mKeyModified)
        {
            el = (XMLElement)doc.createElement("Attrs");
            ViewAttributeDefImpl[] ads = mKeyAttrRefs;
            int count = ads.length;
            for (int i = 0; i < count; i++) {
                XMLElement e =
                    (XMLElement)doc.createElement("a");
                e.appendChild(doc.createTextNode(new Integer(ads[i].mIndex)
                                                   .toString()));
                el.appendChild(e);
            }
            node.appendChild(el);
        }
        // "sig" and "qf" are always written. "acr", "ms", "fm", "fs" and "mk" are written only
        // when they differ from the view definition.
        node.setAttribute("sig", new Long(mSignature).toString());
        node.setAttribute("qf", new Integer(mQueryChanged).toString());
        // only store the accessor retention flag when it differs from the definition
        if (mViewDef.isViewLinkAccessorRetained() !=
            isViewLinkAccessorRetained()) {
            node.setAttribute("acr",
                                new Boolean(isViewLinkAccessorRetained()).toString());
        }
        ViewCriteria[] vcs = getAllViewCriterias();
        if (((vcs != null) && (vcs.length > 0))) {
            for (int i = 0; i < vcs.length; i++) {
                ViewCriteria vc = vcs[i];
                // Only view criteria marked dirty are passivated.
                if (vc.isDirty())
                    vc.passivate(doc, node);
            }
        }
        String str =
                JboXMLUtil.serializeStrings(getApplyViewCriteriaNames());
        if ((str != null) && (str.length() > 0))
            node.setAttribute("avcs", str);
        Node vnode;
        if ((str = mWhere) != null && (str.length() > 0)) {
            vnode = doc.createElement("Wh");
            Node cdata = doc.createCDATASection("Wh");
            cdata.setNodeValue(str);
            vnode.appendChild(cdata);
            node.appendChild(vnode);
        }
        if ((str = mOrderBy) != null && (str.length() > 0)) {
            vnode = doc.createElement("Or");
            Node cdata = doc.createCDATASection("Or");
            cdata.setNodeValue(str);
            vnode.appendChild(cdata);
            node.appendChild(vnode);
        }
        if (mUserDefinedQuery != null) {
            vnode = doc.createElement("uq");
            Node cdata = doc.createCDATASection("uq");
            cdata.setNodeValue(mUserDefinedQuery);
            vnode.appendChild(cdata);
            node.appendChild(vnode);
        }
        VariableValueManager vmgr = getVariableManager();
        if (vmgr != null) {
            str = vmgr.getPassivatableVariables();
            if (str != null && str.length() > 0) {
                vnode = doc.createElement("vars");
                Node cdata = doc.createCDATASection("vars");
                cdata.setNodeValue(str);
                vnode.appendChild(cdata);
                node.appendChild(vnode);
            }
        }
        // The default row set is written into this node itself. The current row it returns is
        // needed further down for the "cd" custom state, so this call must come first.
        ViewRowImpl currentRow =
            doPassivateSettings(null, mViewRowSet, doc, node, true);
        ViewDefImpl vdef = mViewDef;
        if (mMaxFetchSize != vdef.getMaxFetchSize())
            node.setAttribute("ms", new Integer(mMaxFetchSize).toString());
        if (mFetchMode != vdef.getFetchMode())
            node.setAttribute("fm", new Byte(mFetchMode).toString());
        if (mFetchSize != vdef.getFetchSize())
            node.setAttribute("fs", new Short(mFetchSize).toString());
        if (mManageRowsByKey != vdef.isManageRowsByKey()) {
            node.setAttribute("mk",
                                new Boolean(mManageRowsByKey).toString());
        }
        for (int i = 0; i < mRowSets.size(); i++) {
            ViewRowSetImpl vrs =
                (ViewRowSetImpl)mRowSets.elementAt(i);
            // Row sets that were collected away (null), have passivation disabled, or are the
            // default set are skipped. The default set is already written above.
            if (vrs != null && vrs.isPassivationEnabled() &&
                !vrs.isDefaultRS()) {
                XMLElement el2 =
                    (XMLElement)doc.createElement("RS");
                el2.setAttribute("Name", vrs.getName());
                doPassivateSettings(null, vrs, doc, el2, false);
                node.appendChild(el2);
            }
        }
        XMLElement customNode = (XMLElement)doc.createElement("cud");
        // Custom state
        passivateState(doc, customNode);
        // The "cud" node is kept only if passivateState added something to it.
        if (customNode.getChildNodes().getLength() > 0)
            node.appendChild(customNode);
        customNode = (XMLElement)doc.createElement("cd");
        // Custom state for the current row
        passivateState(currentRow, doc, customNode);

        // handle new row tracker
        if (mQCs != null) {
            // Only QueryCollections keyed by a RowFilterKey and still holding tracked new rows are
            // written. They go into the same "cd" node as the current-row state.
            for (Enumeration it = mQCs.keys(); it.hasMoreElements(); ) {
                RowFilter rf = (RowFilter)it.nextElement();
                QueryCollection qc = (QueryCollection)mQCs.get(rf);
                if ((qc.mNewRowTracker != null) &&
                    (rf instanceof RowFilterKey)) {
                    passivateNewRowTracker(qc, (RowFilterKey)rf, doc,
                                           customNode);
                }
            }
        }

        // "cd" is appended if either the current-row hook or the tracker entries put anything into
        // it.
        if (customNode.getChildNodes().getLength() > 0)
            node.appendChild(customNode);
    }


    /**
     * Writes elemName with "ct" holding the array length and one "arg" child per entry, in order.
     * A null entry, or a pair with a null value, is stored as CDATA "%null%". A null or empty
     * array writes nothing and returns null.
     */
    XMLElement passivateParamArray(XMLDocument doc, XMLElement node, String elemName, Object[] objs) {
        XMLElement paramElt = null;
        if (objs != null && objs.length > 0) {
            ApplicationModuleImpl am = (ApplicationModuleImpl)getApplicationModule();

            paramElt = (XMLElement)doc.createElement(elemName);
            paramElt.setAttribute("ct", "" + objs.length);
            node.appendChild(paramElt);

            XMLElement paramNode = null;
            org.w3c.dom.Node textNode = null;
            Class namedPairClass = new Object[2].getClass();
            for (int i = 0; i < objs.length; i++) {
                paramNode = (XMLElement)doc.createElement("arg");

                if (objs[i] == null) {
                    textNode = doc.createCDATASection("%null%");
                } else {

                    textNode = null;
                    Object objName = null;
                    Object objValue = null;
                    // The class test matches only a plain Object[] (a String[] has a different
                    // class), and any such array is read as a name/value pair through its first
                    // two elements. Other values are written as a bare value.
                    if (namedPairClass != objs[i].getClass()) {
                        objValue = objs[i];
                    } else {
                        // a two element Object array is stored as a name value pair
                        Object[] obj = (Object[])objs[i];
                        objName = obj[0];
                        objValue = obj[1];
                        if (obj[1] == null)
                            textNode = doc.createCDATASection("%null%");
                    }
                    
                    // A pair whose name is null or empty gets no "n" attribute, so activateParams
                    // restores it as a bare value, not a pair.
                    if (objName != null) {
                        String oName = objName.toString();
                        if (oName.length() > 0) {
                            paramNode.setAttribute("n", objName.toString());
                        }
                    }
                    
                    if (textNode == null) {
                        // String values get no "t" attribute because activateParams treats a
                        // missing type as java.lang.String.
                        if (objValue.getClass() != "QC".getClass())
                            paramNode.setAttribute("t", objValue.getClass().getName());
                            
                        textNode = DomainAttributeDef.getXMLContentNode(doc, objValue, true, true);
                    }                    
                  }
                paramNode.appendChild(textNode);
                paramElt.appendChild(paramNode);
            }
            return paramElt;
        }
        return paramElt;
    }

    ViewRowImpl doPassivateSettings(RowSetStateHolder rsh, ViewRowSetImpl rs, XMLDocument doc, XMLElement node,
                                            boolean defRS) {
        ViewRowImpl currentRow = null;
        
        if (rs == null && rsh == null) {
            node.setAttribute("RS", "0");
            return currentRow;
        }
        
        // favor the IteratorStateHolder over the state of the ViewRowSetImpl
        IteratorStateHolder iteratorState = rsh != null ? rsh : getIteratorState(rs);

        if (rs != null) {
            // set new iterator params for execute
            passivateParamArray(doc, node, "exFK", rs.mExecuteParamValues);
            passivateParamArray(doc, node, "exArgs", rs.mExecuteUserParams!=null? rs.mExecuteUserParams.toArray() : null );

            // When params are unchanged, only da="1" is written. On activation, a missing "da"
            // combined with non-empty execute key params marks the params as different.
            if (rs.hasParamsChanged()) {
                if (Diagnostic.isOn())
                    Diagnostic.println(rs.getName()+" passivating with paramsChanged");
                passivateParamArray(doc, node, "fk", rs.mParamValues);
                passivateParamArray(doc, node, "args", rs.getWhereClauseParams());
            } else
                // marks that the params did not change
                node.setAttribute("da", "1");

        } else {
            if (Diagnostic.isOn())
                Diagnostic.println(rsh.mRSName+" passivating with null ViewRowSetImpl (no user params)");
            
            passivateParamArray(doc, node, "exFK", rsh.mExecuteKeyParams);
            passivateParamArray(doc, node, "exArgs", rsh.mExecuteWhereParams);
        
            passivateParamArray(doc, node, "fk", rsh.mKeyParams);
            passivateParamArray(doc, node, "args", rsh.mWhereParams);
        }
        String keyValue = null;
        if (iteratorState != null) {
            node.setAttribute("It", "1");
            if (iteratorState.mCurrentRowKeyStr != null)
                keyValue = iteratorState.mCurrentRowKeyStr;
            // Range size 1 and view link mode 2 are left out, and St is written only for a start
            // of 0 or more. Activation therefore leaves the holder's own values in place for these
            // cases.
            if (iteratorState.mRangeSize != 1)
                node.setAttribute("Sz", Integer.toString(iteratorState.mRangeSize));

            if (iteratorState.mRangeStart > -1)
                node.setAttribute("St", Integer.toString(iteratorState.mRangeStart));

            node.setAttribute("im", Integer.toString(iteratorState.mIterMode));
        } else if (rs != null && rs.getDefaultRowSetIteratorInternal() != null) {
            node.setAttribute("It", "1");
            if (rs instanceof EntityRowSetImpl) {
              EntityRowSetImpl ers = (EntityRowSetImpl)rs;
              EntityRowSetIteratorImpl eri = (EntityRowSetIteratorImpl)ers.getDefaultRowSetIterator();
              currentRow = (ViewRowImpl)eri.getViewRow(ers.getCurrentRow());
            } else
              currentRow = (ViewRowImpl)rs.getCurrentRow();
            if (currentRow != null) {
              Key k = currentRow.getKey();
              if (k != null) {
                keyValue = k.toStringFormat(k.isNull());
              }
            }
            int val = rs.getRangeSize();
            if (val != 1)
                node.setAttribute("Sz", Integer.toString(val));

            val = rs.getRangeStart();
            if (val > -1)
                node.setAttribute("St", Integer.toString(val));

            val = rs.getIterMode();
            node.setAttribute("im", Integer.toString(val));
        }
        
        if (keyValue != null) {
            org.w3c.dom.Node attrElem = doc.createElement("Key");
            org.w3c.dom.Node dataNode = doc.createCDATASection("Key");
            dataNode.setNodeValue(keyValue);
            attrElem.appendChild(dataNode);
            node.appendChild(attrElem);
        }
        
        if (rsh != null) {
            if (rsh.mForwardOnly)
                node.setAttribute("fo", "1");
            
            if (rsh.mViewLinkMode != 2) {
                node.setAttribute("ac", new Byte(rsh.mViewLinkMode).toString());
            }
            if (rsh.mExecuted)
                node.setAttribute("Ex", "1");
            
        } else {
            // rs is non-null here, because the early return covers rs and rsh both being null and
            // this branch runs only when rsh is null.
            if (rs.isForwardOnly())
                node.setAttribute("fo", "1");
            
            if (rs.getViewLinkMode() != 2) {
                node.setAttribute("ac", new Byte(rs.getViewLinkMode()).toString());
            }
            
            // mutually exclusive rowset state holder or rowset passed in to doPassivate
            RowSetStateHolder rsHolder = iteratorState instanceof RowSetStateHolder ? (RowSetStateHolder)iteratorState : null;
            QueryCollection qc = rs.getQueryCollection();
            // In this branch rsh is null, so iteratorState comes from getIteratorState(rs).
            // rsHolder is set only when that result is a RowSetStateHolder.
            boolean isQueryExecuted = iteratorState == null && rs.isExecuted() && qc != null && qc.isExecuted();

            if (rsHolder != null && rsHolder.mExecuted || (isQueryExecuted)) {
                isQueryExecuted = true; // could be from the rsholder 
                // With a working set marshaller, a null row filter and master iterators present,
                // "Ex" is not written even if the query ran.
                if (((ApplicationModuleImpl)getApplicationModule()).getWorkingSetMarshaller() != null &&
                    qc != null && qc.getRowFilter() != null && qc.getRowFilter().isNull()) {
                    ArrayList al = rs.getMasterViewRowSetIteratorsList();
                    if (al != null && al.size() > 0)
                        isQueryExecuted = false; // set false if WS and Cursor initiated.
                }
                if (isQueryExecuted)
                    node.setAttribute("Ex", "1");
            }
        }
        return currentRow;
    }


    void doActivateSettings(XMLElement node, NodeList nl, int index, String masterViewName) {
        // Cached state is cleared first so that attributes missing from the node activate with
        // their default values.
        clearCache(); // set streams etc. to uncreated so have default values activate.
        prepareForActivation(node);
        // Children are consumed strictly in this order: Attrs, VC elements, Wh, Or, uq, vars, the
        // default row set settings, RS elements, then cud. Each element that is absent is skipped.
        // Passivation must emit them in the same order, because a later element is never looked
        // for before an earlier one.
        Node child = nl.item(index);
        if (child != null && child.getNodeName() == "Attrs") {
            index++;
            NodeList keyList = child.getChildNodes();
            int count = keyList.getLength();
            // Fills idx from the last entry backwards, so idx[n] still holds the n-th Attrs child
            // and key attribute order is kept.
            int[] idx = new int[count];
            try {
                while (count > 0) {
                    count--;
                    idx[count] = Integer.valueOf(keyList.item(count).getFirstChild().getNodeValue()).intValue();
                }
                innerSetKeyAttributeDefs(idx);
            } catch (NumberFormatException e) {
                throw new JboException(e); // corrupt passivation data
            }
            child = nl.item(index);
        }

        while (child != null && child.getNodeName() == "VC") {
            index++;
            ViewCriteria vc = createViewCriteria();
            vc.activate((XMLElement)child);
            if (Diagnostic.isOn())
                Diagnostic.println(this.getName() + " activated view criteria " + vc.getName());

            putViewCriteria(vc.getName(), vc);
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "Wh") {
            if (Diagnostic.isOn())
                Diagnostic.println(this.getName() + " activating where clause");

            index++;
            setWhereClause(child.getFirstChild().getNodeValue());
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "Or") {
            index++;
            setOrderByClause(child.getFirstChild().getNodeValue());
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "uq") {
            index++;
            setQuery(child.getFirstChild().getNodeValue());
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "vars") {
            if (Diagnostic.isOn())
                Diagnostic.println((this).getName() + " activating variables");
            index++;
            VariableValueManager vmgr = ensureVariableManager();
            vmgr.activatePassivatedVariables(child.getFirstChild().getNodeValue());
            child = nl.item(index);
        }

        // attributes on the ViewObject node

        String attr = node.getAttribute("fo");
        if (attr.length() > 0) {
            setForwardOnly("1".equals(attr));
        }
        
        // this is the set of view criteria to be initially applied.
        attr = node.getAttribute("avcs");
        if (attr != null && attr.length() > 0) {
            String[] appVCNames = JboXMLUtil.deserializeStrings(attr);
            setApplyViewCriteriaNames(appVCNames);
        }

        try {
            attr = node.getAttribute("sig");
            if (attr.length() > 0) {
                mSignature = Long.valueOf(attr).longValue();
            }
            
            attr = node.getAttribute("qf");
            if (attr.length() > 0) {
                int flag = Integer.valueOf(attr).intValue();
                // The passivated query flags are OR-ed into the current flags rather than
                // replacing them.
                mQueryChanged |= flag;
            }

            attr = node.getAttribute("ms");
            if (attr != null && attr.length() > 0) {
                setMaxFetchSize(Integer.valueOf(attr).intValue());
            }

            attr = node.getAttribute("acr");
            if (attr.length() > 0) {
                setViewLinkAccessorRetained(Boolean.valueOf(attr).booleanValue());
            }

            attr = node.getAttribute("fm");  
            if (attr.length() > 0) {
                mFetchMode = Byte.valueOf(attr).byteValue();
            }
            
            attr = node.getAttribute("fs");  
            if (attr.length() > 0) {
                mFetchSize = Short.valueOf(attr).shortValue();
            }
            
            attr = node.getAttribute("mk");  
            if (attr.length() > 0) {
                mManageRowsByKey = Boolean.valueOf(attr).booleanValue();
            }
        } catch (NumberFormatException nfe) {
          throw new JboException(nfe);
        }

        if (Diagnostic.isOn())
            Diagnostic.println(this.getName() + " activating RowSetStateHolders");

        RowSetStateHolder rsHolder = null;
        
        // The default row set is restored only when the node has no "RS" attribute.
        // doPassivateSettings writes RS="0" when there was neither a row set nor a holder. The
        // returned index points past every child the holder consumed.
        if ((attr = node.getAttribute("RS")).length() == 0) {
            rsHolder = new RowSetStateHolder(getDefaultRowSet());
            index = doActivateSettings(rsHolder, node, nl, child, index, masterViewName);  // use default rowset state holder 
        }
        
        // Re-reads child because the holder call may have advanced index. When index is still 0,
        // the current child is kept.
        if (index > 0)
            child = nl.item(index);

        while (child != null && child.getNodeName() == "RS") {
            
            String name = ((XMLElement)child).getAttribute("Name");
            ViewRowSetImpl rs = (ViewRowSetImpl)findRowSet(name);
            if (rs == null)
                rs = (ViewRowSetImpl)createRowSet(name);
            NodeList rsNodes = child.getChildNodes();
            // the created RowSetStateHolder is qualified with its own rowset
            doActivateSettings(new RowSetStateHolder(rs), node, rsNodes, rsNodes.item(0), 0, null);
            index++;
            child = nl.item(index);
        }
         
        // Without a cud element the state is still activated, with null.
        if (child != null && child.getNodeName() == "cud") {
            
            // concludes ViewObjectImpl node
            activateState((Element)child);
            index++;
            child = nl.item(index);
        } else
          // activates empty state
          activateState(null);
    }
                                      

    /**
     * "ct" must be present and numeric, or construction of the Integer throws
     * NumberFormatException. The first ct children are cast to XMLElement, so the element must
     * hold only its arg elements, in order.
     */
    static Object[] activateParams(XMLElement child) {
        int count = new Integer(child.getAttribute("ct")).intValue();
        Object[] objs = new Object[count];
        NodeList params = child.getChildNodes();
        String name = "";
        for (int i = 0; i < count; i++) {
            XMLElement paramNode = (XMLElement)params.item(i);
            Node textNode = paramNode.getFirstChild();
            name = paramNode.getAttribute("n");
            String type = paramNode.getAttribute("t");
            if (type.length() == 0) {
                type = "java.lang.String";
            }
            // A named arg is always rebuilt as a two-element name/value pair, and a "%null%" value
            // becomes null.
            if (name != null && name.length() > 0) {
                // named parameter, restored as a name value pair
                Object[] tmp = new Object[2];
                tmp[0] = name;
                if (textNode != null) {
                    tmp[1] = AttributeDefImpl.getXMLContentValue(type, paramNode, true);
                }
                if ("%null%".equals(tmp[1])) {
                    tmp[1] = null;
                }
                objs[i] = tmp;
            } else if (textNode != null) {
                objs[i] = AttributeDefImpl.getXMLContentValue(type, paramNode, true);
            } else {
                objs[i] = "";
                if ("%null%".equals(objs[i])) {
                    objs[i] = null;
                }
            }
        }
        return objs;
    }

    /**
     * Reads the fo, ac and Ex attributes from node, then the optional child elements exFK, exArgs,
     * fk, args and, when "It" is set, Key, in that order. Returns the index of the first child it
     * did not consume.
     */
    static int doActivateSettings(RowSetStateHolder rsHolder, XMLElement node, NodeList nl, Node child, int index, String masterViewName) {
        String attr = node.getAttribute("fo");
        if (attr.length() > 0) {
            rsHolder.mForwardOnly = "1".equals(attr);
        }
        
        attr = node.getAttribute("ac");
        if (attr.length() > 0) {
            rsHolder.mViewLinkMode = new Byte(attr).byteValue();
        }
        
        attr = node.getAttribute("Ex");
        if (attr.length() > 0) {
            rsHolder.mExecuted = true;
        }

        // param arrays

        if (child != null && child.getNodeName() == "exFK") {

            index++;
            Object[] objs = activateParams((XMLElement)child);
            rsHolder.mExecuteKeyParams = objs;
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "exArgs") {

            index++;
            Object[] objs = activateParams((XMLElement)child);
            rsHolder.mExecuteWhereParams = objs;
            child = nl.item(index);
        }

        // Explicit fk or args elements always mark the params as different.
        if (child != null && child.getNodeName() == "fk") {

            index++;
            Object[] objs = activateParams((XMLElement)child);
            rsHolder.mKeyParams = objs;
            rsHolder.mDiffParams = true;
            child = nl.item(index);
        } else {
            attr = node.getAttribute("da");
            if (attr.length() == 0 && rsHolder.mExecuteKeyParams != null && rsHolder.mExecuteKeyParams.length > 0) {
                rsHolder.mDiffParams = true;
            }
        }

        if (child != null && child.getNodeName() == "args") {

            index++;
            Object[] objs = activateParams((XMLElement)child);
            rsHolder.mWhereParams = objs;
            rsHolder.mDiffParams = true;
            child = nl.item(index);
        } else {
            attr = node.getAttribute("da");
            if (attr.length() == 0 && rsHolder.mExecuteKeyParams != null && rsHolder.mExecuteKeyParams.length > 0) {
                rsHolder.mDiffParams = true;
            }
        }
        
        // Key, Sz, St, im and the master view name are applied only when the iterator flag "It"
        // was passivated.
        attr = node.getAttribute("It");
        if (attr.length() > 0) {
            ViewRowImpl r = null;
            String keyStr = null;
            
            if (child != null && child.getNodeName() == "Key") {
                index++;
                rsHolder.mCurrentRowKeyStr = child.getFirstChild().getNodeValue();
                child = nl.item(index);
            }

            attr = node.getAttribute("Sz");
            if (attr.length() > 0) {
                rsHolder.mRangeSize = new Integer(attr).intValue();
            }

            attr = node.getAttribute("St");
            if (attr.length() > 0) {
                rsHolder.mRangeStart = new Integer(attr).intValue();
            }

            
            attr = node.getAttribute("im");
            if (attr.length() > 0) {
                rsHolder.mIterMode = Integer.valueOf(attr).intValue();
            }

            rsHolder.mMasterViewName = masterViewName;
        }
        if (rsHolder.mRowSet != null)
          rsHolder.activateRowSet(rsHolder.mRowSet);

        return index;
    }

    protected void resetSession() {
    }

    public void setPassivationEnabled(boolean enabled) {
        bPassivate = enabled;
    }

    public boolean isPassivationEnabled() {
        return bPassivate;
    }
    
    Key getKeyFromEntityKey(String entityDefName, Key entityKey) {

        if (entityKey == null)
            return null;
        // map the entity key attributes to the VO key attributes
        AttributeDef[] voKeys = (AttributeDef[])getKeyAttributeDefs();
        int voKeyCount = voKeys.length;
        Object[] voKeyVals = new Object[voKeyCount];
        EntityDefImpl eDef = EntityDefImpl.findDefObject(entityDefName);
        AttributeDefImpl[] eDefKeys = (AttributeDefImpl[])eDef.getPrimaryKeys();
        int eDefKeyCount = eDefKeys.length;

        // VO key attributes are matched to entity primary keys by identity of their reference
        // attribute, and the value is taken from entity key position j. A VO key attribute with no
        // matching entity key stays null.
        for (int i = 0; i < voKeyCount; i++) {
            voKeyVals[i] = null;
            ViewAttributeDefImpl voAttr = (ViewAttributeDefImpl)voKeys[i];
            for (int j = 0 ; j < eDefKeyCount; j++) 
                if (voAttr.getReferenceAttribute() == eDefKeys[j]) {
                    voKeyVals[i] = entityKey.getAttribute(j);
                }
        }
        return new Key(voKeyVals);
    }

    boolean hasSingleUpdateParticipant() {
        // true unless more than one entity reference is an insert participant
        boolean retval = true;
        EntityReference refs[] = mViewDef.getEntityReferences();
        if (refs != null && refs.length > 1) {
            int size = 0;
            // Counting stops at two insert participants. For example, three references with two
            // insert participants give false. A null array, or one reference, gives true.
            for (int i = 0; i < refs.length && size < 2; i++) {
                if (refs[i].isInsertParticipant())
                    size++;
            }
            retval = size < 2;
        }
        return retval;
    }

    //
    // Filtered Rows Convenience Methods
    //

    public Row[] getFilteredRows(RowQualifier qualifier) {
        return getDefaultRowSet().getFilteredRows(qualifier);
    }


    public Row[] getFilteredRowsInRange(RowQualifier qualifier) {
        return getDefaultRowSet().getFilteredRowsInRange(qualifier);
    }


    public Row[] getFilteredRows(String attrName, Object attrValue) {
        return getDefaultRowSet().getFilteredRows(attrName, attrValue);
    }


    public Row[] getFilteredRowsInRange(String attrName, Object attrValue) {
        return getDefaultRowSet().getFilteredRowsInRange(attrName, attrValue);
    }

    /**
     * Creates and then removes a row in rs only to read its key values. If row creation throws
     * TooManyObjectsException, an all-null array with one slot per key attribute is returned.
     * Other exceptions propagate.
     */
    private Object[] getDefaultKeyValues(RowSetImpl rs) {
        AttributeDefImpl[] keyAttrDefs = (AttributeDefImpl[])getKeyAttributeDefs();
        Object[] defKeyVals = null;
        try {
            // create a temporary row to obtain the default key values
            Row initRow = rs.createRow();
            defKeyVals = initRow.getKey().getKeyValues();
            initRow.remove();
        } catch (TooManyObjectsException je) {
            Diagnostic.println("ViewObject.updateRowSetFromXML - temp. row create failed!");
        }

        // last chance is to set key value to null!
        if (defKeyVals == null) {            
            defKeyVals = new Object[keyAttrDefs.length];
        }

        return defKeyVals;
    }

    /**
     * keyAttrValues must have at least as many slots as keyAttrs. Returns true if any key
     * attribute was taken from an old value.
     */
    private boolean readKeyAttributes(XmlDocumentReader documentReader, Element rowElt, 
                                     AttributeDefImpl[] keyAttrs, Object[] keyAttrValues) {
      boolean oldKey = false;
      for ( int i=0; i<keyAttrs.length; i++ ) {      
          Object oldKeyContent = null;
          Object keyContent = null;
          // With a reader, occurrence 0 of the tag is the current value and occurrence 1 is the
          // old value. The old value replaces the current one only when both are non-null and
          // differ. A missing element stores null.
          if (documentReader != null) {
              Element el = documentReader.getChildElement(rowElt, 
                                                          keyAttrs[i].getXMLElementTag(), 0); 
              if (el != null) {
                 keyContent = keyAttrs[i].getXMLContentValue(el,false);
              }
              Element oldKeyElement = documentReader.getChildElement(rowElt, 
                                                          keyAttrs[i].getXMLElementTag(), 1);

              if (oldKeyElement != null) {
                 oldKeyContent = keyAttrs[i].getXMLContentValue(oldKeyElement,false);
                 if (oldKeyContent != null && keyContent != null && !keyContent.equals(oldKeyContent)) {
                   oldKey = true;
                   keyContent = oldKeyContent;  // set key as old key (matches existing attribute)
                 }
              }
              keyAttrValues[i] = keyContent; 
          } else {
               // Without a reader, a "-Old" element always wins and marks an old key, even if its
               // value is unchanged. When neither element exists, the slot keeps whatever the
               // caller put there.
               NodeList nl = ((XMLElement)rowElt).getChildrenByTagName(keyAttrs[i].getXMLElementTag()+"-Old"); 
                  if (nl.getLength() == 0) {
                      nl = ((XMLElement)rowElt).getChildrenByTagName(keyAttrs[i].getXMLElementTag());
                      if (nl.getLength() > 0) {
                        keyContent = keyAttrs[i].getXMLContentValue((Element)nl.item(0),false);                  
                        keyAttrValues[i] = keyContent; 
                      }
                  } else {
                     // presence of an old key sticks, even if key
                     // wasn't changed on client
                     keyContent = keyAttrs[i].getXMLContentValue((Element)nl.item(0),false);                  
                     keyAttrValues[i] = keyContent; 
                     oldKey = true;
                   }     
          }    
      }
      
      return oldKey;
    }

    /**
     *  Returns the StructureDef describing the attributes of rows of the given view
     *  definition, with this ViewObject's changed attribute definitions applied.
     *  The result is cached per view definition. Returns this instance when
     *  viewDef is null.
     */
    StructureDef getSubclassDef(ViewDefImpl viewDef) {
        // The result is cached per view definition. When there are no changed attribute
        // definitions, a null list is passed on.
        if (viewDef == null) 
            return this;
        if (mSubclassDefs == null)
            mSubclassDefs = new HashMap(4);
        StructureDef strDef = (StructureDef)mSubclassDefs.get(viewDef);
        ArrayList modAttrDefs = null;
        
        if (strDef == null) {
            if (mChangedAttrDefs != null) {
                AttributeDef[] attrDefs = viewDef.getAttributeDefs();
                modAttrDefs = new ArrayList(attrDefs.length + mChangedAttrDefs.size());
                for (int j = 0; j < attrDefs.length; j++) {
                    modAttrDefs.add(attrDefs[j]);
                }
                for (int j = 0; j < mChangedAttrDefs.size(); j++) {
                    ViewAttributeDefImpl changedAttrDef = (ViewAttributeDefImpl)mChangedAttrDefs.get(j);
                    // A kind-99 attribute is not appended. It replaces a copy of the like-named
                    // view definition attribute, only the first name match is replaced, and
                    // nothing is added when no name matches.
                    if (changedAttrDef.getAttributeKind() == 99) {
                        for (int k = 0; k < modAttrDefs.size(); k++ ) {
                            ViewAttributeDefImpl attrDef = (ViewAttributeDefImpl)modAttrDefs.get(k);
                            if (attrDef.getName().equals(changedAttrDef.getName()))  {
                                // The copy keeps the attribute object from the view definition
                                // unchanged. Only the copy carries kind 99.
                                ViewAttributeDefImpl attrDefCopy = new ViewAttributeDefImpl();
                                attrDefCopy.cloneAttribute(attrDef);
                                attrDefCopy.setAttributeKind((byte) 99);
                                modAttrDefs.set(k, attrDefCopy);                            
                                break;
                            }
                        }
                    } else {
                        ViewAttributeDefImpl attrDefCopy = new ViewAttributeDefImpl();
                        attrDefCopy.cloneAttribute(changedAttrDef);
                        // The index equals the attribute's position in the list. With 5 view
                        // definition attributes, the first appended one gets index 5.
                        attrDefCopy.setIndex(modAttrDefs.size());
                        modAttrDefs.add(attrDefCopy);
                    }
                }
            }
            strDef = new ViewObjectSubclassDef(this, viewDef, modAttrDefs);
            mSubclassDefs.put(viewDef, strDef);
        }
        return strDef;
    }


    /* bind the passed in list of params to the prepared statement stmt */ 
    protected void bindParametersForCollection(QueryCollection qc, Object[] params, PreparedStatement stmt) throws SQLException {
        if (Diagnostic.isOn() && qc!=null && qc.getViewObjectImpl()!=null) {
            Diagnostic.println("Bind params for ViewObject: " + qc.getViewObjectImpl().getName());
            if (!qc.getRowSetImpl().isDefaultRS()) Diagnostic.println("For RowSet : " + qc.getRowSetImpl().getName());
        }
        getSQLBuilder().bindParametersForStmt(getBindingStyle(), params, stmt);
        if (qc!=null && qc.isRangePaging()) {
            // Range-paging binds follow the user parameters. With 3 params they start at position
            // 4, and with null params at position 1.
            qc.getViewObjectImpl().bindRangePagingParams(stmt, ((params!=null?params.length:0)+1), qc.mPageStart, qc.mPageSize);
        }
    }
    
    /**
     * A name starting with a digit is read as a 1-based position: "2" reads parameter index 1. In
     * named mode (style 2), where-clause params are [name, value] pairs, and the first name match
     * wins.
     */
    public Object getRowMatchBindValue(Row row, String varName) {
        char ch = varName.charAt(0);
        QueryCollection qc = ((ViewRowImpl)row).getQueryCollection(); 
        // If positional bind param we can handle here
        if (ch >= '0' && ch <= '9') {
            // Must be positional:
            int bindIndex = new Integer(varName).intValue()-1;
            return qc.getRowFilter().getParamValues()[bindIndex];
        // Else we can only handle named variables if we are in named mode:
        } else if (getBindingStyle() == 2) {
            RowFilter filter = qc.getRowFilter();
            if (filter != null) {
                Object[] params = qc.getRowFilter().getWhereClauseParams();
                if (params != null) {
                    for (int j=0; j<params.length; j++) {
                        Object[] ent = (Object[])params[j];
                        if (varName.equals(ent[0])) {
                            return ent[1];
                        }
                    }
                }
            }
        }
        // Reached when no named where-clause param matched or the binding style is not 2. The row
        // set's variable manager supplies the value.
        return qc.getRowSetImpl().ensureVariableManager().getVariableValue(varName);
    }

    /**
     * Creates a copy of the data of the default row set.
     */
    public RowSet deepCopy(HashMap voAttrMap, long options) {
        return getDefaultRowSet().deepCopy(voAttrMap, options);
    }

    /**
     * For effective-dated entities in an ANSI outer join, the date condition goes into that join's
     * ON clause rather than the WHERE clause. Each such entity takes the next bind index counting
     * from noUserParams, and the last index used is returned.
     */
    protected int buildEffectiveDateFromClauseFragment(StringBuffer fromClause, int noUserParams) {
        EntityReference[] eRefs = mViewDef.getEntityReferences();
        int bindIndex = noUserParams;
        boolean bNamedClauseParamAdded = false;
        boolean isAnsiJoins = isAnsiJoinSyntaxUsed();                
        int bindingStyle = getBindingStyle();
        String effDtBindVarName = JboNameUtil.getDefaultBindingName(mViewDef.getEffectiveDateTransientAttrName());
        if (bindingStyle == 2) {
            VariableValueManager varMgr = getVariableManager();
            if (varMgr != null && 
                varMgr.lookupVariable(effDtBindVarName) != null) {
                bNamedClauseParamAdded = true;
            }
        }
        for (int i=0; i<eRefs.length; i++) {
            EntityDefImpl entityDef = eRefs[i].getEntityDef();
            boolean isOuterParticipant = isEntityOuterJoinParticipant(eRefs, i);
            if (entityDef.isEffectiveDated() && 
                (isOuterParticipant && isAnsiJoins)) {
                // DOTALL lets the pattern match across line breaks. The pattern requires " JOIN ",
                // then this entity's alias, then "ON (" and a closing parenthesis, anywhere in the
                // from clause.
                Pattern eRefOnClausePattern = Pattern.compile(".* JOIN " +
                                                              ".* " + eRefs[i].getName() + "\\s* ON\\s*\\(.*\\).*",
                                                              Pattern.DOTALL);

                Matcher matcher = eRefOnClausePattern.matcher(fromClause);
                if (matcher.matches()) {
                    // found a match: the 'JOIN .. ON (...)' clause for an 'effective dated entity' 
                    bindIndex++;
                    // In named mode the effective-date variable is defined at most once and hidden
                    // from display. If it already exists, it is reused and not redefined.
                    if (bindingStyle == 2 && !bNamedClauseParamAdded) {
                        // add the effective date named bind param
                        defineNamedWhereClauseParam(effDtBindVarName, null, null);
                        Object effDtVariable = getVariableManager().lookupVariable(effDtBindVarName);
                        if (effDtVariable != null && effDtVariable instanceof VariableImpl) {
                          ((VariableImpl)effDtVariable).setProperty("DISPLAYHINT", "Hide");
                        }
                        bNamedClauseParamAdded = true;
                    }
                    StringBuffer effDtClause = new StringBuffer();
                    buildEffectiveDateClauseFragment(effDtClause,
                                                     eRefs[i], effDtBindVarName, bindIndex, false);
                    effDtClause.insert(0, " AND ");
                    // matches() spans the whole buffer, so end()-1 is the position just before its
                    // last character. The fragment goes in there, so it lands inside the ON
                    // parenthesis when the from clause ends with that ON clause.
                    fromClause.insert(matcher.end() - 1, effDtClause);
                }
            }
        }
        return bindIndex;
    }

    /**
     * Handles the effective-dated entities that the ON-clause variant skips: those not in an outer
     * join, or those in one without ANSI syntax. For the latter, Oracle "(+)" markers are added.
     * Returns the last bind index used.
     */
    protected int buildEffectiveDateWhereClauseFragment(StringBuffer effDtClause, int noUserParams) {
        EntityReference[] eRefs = mViewDef.getEntityReferences();
        int bindIndex = noUserParams;
        boolean bNamedClauseParamAdded = false;
        boolean isAnsiJoins = isAnsiJoinSyntaxUsed();                
        int bindingStyle = getBindingStyle();
        String effDtBindVarName = JboNameUtil.getDefaultBindingName(mViewDef.getEffectiveDateTransientAttrName());
        if (bindingStyle == 2) {
            VariableValueManager varMgr = getVariableManager();
            if (varMgr != null && 
                varMgr.lookupVariable(effDtBindVarName) != null) {
                bNamedClauseParamAdded = true;
            }
        }
        for (int i=0; i<eRefs.length; i++) {
            EntityDefImpl entityDef = eRefs[i].getEntityDef();
            boolean isOuterParticipant = isEntityOuterJoinParticipant(eRefs, i);
            if (entityDef.isEffectiveDated() &&
                (!isOuterParticipant || !isAnsiJoins)) {
                // add the effective date named bind param
                bindIndex++;
                if (bindingStyle == 2 && !bNamedClauseParamAdded) {
                    defineNamedWhereClauseParam(effDtBindVarName, null, null);
                    Object effDtVariable = getVariableManager().lookupVariable(effDtBindVarName);
                    if (effDtVariable != null && effDtVariable instanceof VariableImpl) {
                        ((VariableImpl)effDtVariable).setProperty("DISPLAYHINT", "Hide");
                    }
                    bNamedClauseParamAdded = true;
                }
                buildEffectiveDateClauseFragment(effDtClause,
                                                 eRefs[i], effDtBindVarName, bindIndex, isOuterParticipant);
            }
        }
        return bindIndex;
    }

    /**
     * Appends a fragment such as "(?3 BETWEEN Emp.START_COL(+) AND Emp.END_COL(+))" for style 0
     * with bindIndex 3 and outer-join syntax. Style 1 gives ":3", and style 2 gives ":" plus the
     * variable name. It is joined to earlier text with " AND " when the buffer is not empty.
     */
    private void buildEffectiveDateClauseFragment(StringBuffer clause, EntityReference eRef,
                                                  String effDtBindVarName, int bindIndex,
                                                  boolean addOracleOuterJoinSyntax) {
        int bindingStyle = getBindingStyle(); 
        EntityDefImpl entityDef = 
            eRef.getEntityDef();
        if (clause.length() > 0) {
            clause.append(" AND ");
        }
        clause.append("(");
        if (bindingStyle == 2) {
            clause.append(":");
            clause.append(effDtBindVarName);
        } else if (bindingStyle == 1) {
            clause.append(":");
            clause.append(bindIndex);
        } else if (bindingStyle == 0) {
            clause.append("?");
            clause.append(bindIndex);
        }
        clause.append(" BETWEEN ");
        clause.append(eRef.getName() + "." + entityDef.getEffectiveStartDateAttr().getColumnName());
        if (addOracleOuterJoinSyntax) {
            clause.append("(+)");
        }

        clause.append(" AND ");
        clause.append(eRef.getName() + "." + entityDef.getEffectiveEndDateAttr().getColumnName());
        if (addOracleOuterJoinSyntax) {
            clause.append("(+)");
        }
        clause.append(")");
    }

    private boolean isAnsiJoinSyntaxUsed() {
        EntityReference[] eoRefs = mViewDef.getEntityReferences();
        String fromClause = mViewDef.getFromClause();
        // Needs more than one entity reference. "OUTER JOIN" or "INNER JOIN" is matched
        // case-sensitively and only when it does not start the from clause.
        if (eoRefs != null && eoRefs.length > 1 && fromClause != null &&
            (fromClause.indexOf("OUTER JOIN") > 0 || fromClause.indexOf("INNER JOIN") > 0)) {
            return true;
        }
        return false;
    }

    /**
     * @param   entityIndex index of the entity reference to be checked
     * @return  true if the specific entity is participating in an Outer Join
     **/
    static boolean isEntityOuterJoinParticipant(EntityReference[] eoRefs, int entityIndex) {
        if (eoRefs != null && entityIndex < eoRefs.length) {
            EntityReference eRef = eoRefs[entityIndex];
            int joinType = eRef.getJoinType();
            if (joinType == 2 ||
                    joinType == 4)
                return true;
            EntityAssociationReference[] assocRefs = eRef.getAssociationReferences();
            if (assocRefs != null) {
                for (int i=0; i<assocRefs.length; i++) {
                    EntityReference otherEntityRef = null;
                    // need to check the type of join the other entity of the
                    // association is involved in:
                    if (assocRefs[i].getEntityReference() == eRef) {
                        otherEntityRef = assocRefs[i].getOtherEntityReference();
                    } else {
                        otherEntityRef = assocRefs[i].getEntityReference();
                    }
                    if (otherEntityRef != null &&
                            (otherEntityRef.getJoinType() == EntityReference.JOIN_TYPE_RIGHT_OUTER ||
                             otherEntityRef.getJoinType() == EntityReference.JOIN_TYPE_FULL_OUTER ))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
 
    
    /**
     * Gets the current sort column in cache. May not be applied yet.
     */
    public SortCriteria[] getDBSortCriteria() {
      return mDBSortCriteria;
    }

    /**
     * A null argument records that the criteria were removed. mOrderBy is cleared so the order-by
     * is built again from the new criteria.
     */
    public void setDBSortCriteria(SortCriteria[] sortCriteria) {
        if (sortCriteria == null) mDBSortCriteriaRemoved = true;
        mOrderBy = null;
        mDBSortCriteria = sortCriteria;
        setQueryAsChanged(true);
    }

    /**
     * Converts a SortCriteria[] to an order-by String, or null when there are no criteria.
     */
    private String convertSortCriteriaToString(SortCriteria[] criteria) {
        String orderStr = null;
        if (criteria != null && criteria.length > 0) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < criteria.length; i++) {
                AttributeDef vAttrDefUniversal = mViewDef.findAttributeDef(criteria[i].getAttributeName());
                if(vAttrDefUniversal.getAttributeKind() != 0) {
                    throw new InvalidSortCriteriaAttrException(vAttrDefUniversal.getName());
                }
                if (i > 0) buf.append(", ");
                String colName = vAttrDefUniversal.getColumnNameForQuery();
                if (criteria[i].isCaseSensitive())
                    buf.append(colName);
                else
                    buf.append("UPPER(").append(colName).append(')');
                if (criteria[i].isDescending())
                    buf.append(" DESC");
            }
            orderStr = buf.toString();
        }
        return orderStr;
    }

    public boolean isRuntimeSQLGeneration() {
        // Returns false when no view definition is set.
        return mViewDef != null ? mViewDef.isRuntimeSQLGeneration() : false;
    }
    
    public boolean isSelectAllAttributes() {
      return mViewDef.isSelectAllAttributes();
    }

    /**
     * Checks whether a search word (table alias) appears as a token in a string,
     * that is, preceded and followed by the start or end of the string, whitespace,
     * a double quote or a comma, with matching quoting on both sides.
     * @param line - target string to search in
     * @param word - the delimited token to search for
     */
    public static boolean containsTableAlias(String line, String word) {
        if (word.length() > 0 ) {
            int start = 0;
            for (;;) {
                int f = line.indexOf(word, start);  // case-sensitive search for the token
                if (f == -1) return false;  
                boolean startQuote[] = new boolean[1]; // used to check if the occurrence is quoted
                if (f == 0 || isTableAliasDelimeter(line.charAt(f-1), startQuote)) {  // check if delimited at start
                    int g = f + word.length();
                    boolean endQuote[] = new boolean[1]; // used to check if the occurrence is quoted
                    if ((g == line.length() || isTableAliasDelimeter(line.charAt(g), endQuote)) && // check if its not like 'paidamount' : PAID was found
                        startQuote[0] == endQuote[0]) // check quote enclosure --> "ATTR", but alias is ENT
                        return true;
                }
                // The search restarts word.length() past the previous start, not past the last
                // hit, so the same hit can be examined again until start moves beyond it.
                start += word.length();   // next try: further along the string
            }
        }
        return false; // empty word never matches
    }

    /**
     * Checks if a character can be treated as a delimiter for the search token.
     * @param c - the character that might be a delimiter
     * @param isDblQuote - out flag, set to whether c is a double quote
     * @return whether c is a delimiter
     */
    static boolean isTableAliasDelimeter(char c, boolean[] isDblQuote) {
        isDblQuote[0] = c=='"';
        return (Character.isWhitespace(c) || c =='"' || c ==','); 
    }
}

package oracle.jbo.server;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.Key;
import oracle.jbo.NameClashException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.RowSet;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.RowSetIteratorHelper;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

/**
 * View object implementation: row set management, row change notifications,
 * key-based lookups, proxy class name handling, and removal and close logic.
 */
public class ViewObjectImpl extends ComponentObjectImpl
  implements ViewCriteriaClauseBuilder, RowMatchBindValueSupplier,
             ViewCriteriaManager, ViewObjectDynAttr, WSRowSetIteratorMarshaller,
             WSRowSetMarshaller, 
             TransactionPostListener,
             TransactionListener,
             EntityListener,
             ViewObject
{
  protected ViewDefImpl           mViewDef;
  /**
   * Cache the AssociationRefs that have this ViewObjetUsage as a source
   */
  protected ArrayList             mAssocRefs;
  
  /**
   * Where clause provided programmatically.
   */
  protected String                mWhere;
  
  /**
   * Should be accessed only via getDefaultRowSet
   */
  protected ViewRowSetImpl        mViewRowSet;

  /**
   * Max number of rows that should be fetched from the database.
   */
  private int                     mMaxFetchSize;

  /**
   * These ViewAttributeDef and ViewLink are derived
   * from the ViewLinks that have this VO as a source.
   */
  private ArrayList               mSrcAttributes;
  private ArrayList               mSrcViewLinks;
/**
   * Destination (foreign key) attributes of the view links of this view object.
   */
  private ArrayList           mDstAttributes;

  private ViewCriteriaManagerImpl mCriteriaManager;

  /**
   * Bit set of query-change flags; any nonzero value means the query changed.
   */
  private int mQueryChanged;

  private WeakVector  mRowSets;
  private WeakHashtable mRowSetMap;
  private ArrayList  mUserRowSets;
  /**
   * Counter for generated row set names; it only increases.
   */
  private int mRowSetId;

  private long mSignature;
/**
   * collection of platform specific client proxy classes that are generated from this
   * ViewObject.
   */
  private HashMap mProxyClassNames;

  /**
   * collection of platform specific client row proxy classes that are generated from this
   * ViewObject.
   */
  private HashMap mRowProxyClassNames;

  /**
   * Initial statement buffer length
   **/
  private int mInitSQLStmtBufLen;

  /**
   * For optimizing accesses to find the Foreign Key Map.
   * We maintain an indexed array of those attributes to be used by this
   * View Object. The elements of the array identify the index of the
   * attributes in the attributeList of the View Object
   */
  private int[] mFKeyMap;
  
  private boolean mAllWhereFragments;
  
  /**
   * Determines if default assoc row set should be set to consistent.
   */
  private boolean mDefaultAssocConsistent;
  
  /**
   * Keeps track of non-Equi-Join View Link accessors. 
   */
  private int mNonEquiJoinVLCount;
  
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
      if (!isImmediateDecrementReqd && vr.getPostState()==-1)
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

}

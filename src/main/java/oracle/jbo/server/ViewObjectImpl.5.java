package oracle.jbo.server;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidDefNameException;
import oracle.jbo.JboException;
import oracle.jbo.NameClashException;
import oracle.jbo.NoDefException;
import oracle.jbo.Row;
import oracle.jbo.RowComparator;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.ValidationException;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

public class ViewObjectImpl extends ComponentObjectImpl implements
  ViewCriteriaClauseBuilder, RowMatchBindValueSupplier, ViewCriteriaManager,
  ViewObjectDynAttr, WSRowSetIteratorMarshaller, WSRowSetMarshaller,
  TransactionPostListener, TransactionListener, EntityListener, ViewObject   {
  // assoc references
  protected ArrayList mAssocRefs;        // ViewLinkImpl within the vo scope
  protected String    mAssocClause;      // cache the assoc. clause
  
  // attributes
  protected ViewRowSetImpl mViewRowSet;
  protected ViewAttributeDefImpl[] mAttrDefs;
  protected HashMap   mAttrDefsTab;
  protected boolean mAutoPostChanges ;
  private int mMaxFetchSize;
  private ArrayList mSrcAttributes;
  private int mDynAttrCount;
  private int mDynAttrOffset;
  private WeakHashlist mQCs;
  private int          mQueryChanged;
  private WeakVector mRowSets;
  private byte               mFetchMode;
  short                      mFetchSize ;
  private HashMap             mDirtyQCs;              // pinned query collections, keyed by row filter
  private int mBindingStyle;  
  
  private ViewLinkAccessorInfo mViewLinkAccessorInfo;
  private boolean mIsForScan;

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
  
  private RowComparator mRowComparator;
  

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
}

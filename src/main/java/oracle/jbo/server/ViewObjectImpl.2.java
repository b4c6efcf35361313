package oracle.jbo.server;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.RowComparator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.SortCriteria;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

public class ViewObjectImpl extends ComponentObjectImpl
  implements ViewCriteriaClauseBuilder, RowMatchBindValueSupplier, ViewCriteriaManager, ViewObjectDynAttr,
             WSRowSetIteratorMarshaller, WSRowSetMarshaller, TransactionPostListener,
             TransactionListener, EntityListener, ViewObject {

  protected ViewDefImpl mViewDef;

  private int mSelectFlags;
  private int mFromFlags;
  private int mWhereFlags;

  // Association related things
  protected ArrayList mAssocRefs;
  protected String mAssocClause;

  protected String mUserDefinedQuery;
  protected String mOrderBy;

  private String mSortBy;
  private SortCriteria[] mSortCriteria;
  
  private SortCriteria[] mDBSortCriteria;

  private String mSelect, mFrom;
  protected String mWhere;

  private boolean mNestedSelectForFullSql;
  private RowMatch mRowQualifier;
  private RowMatch mRowMatchFromViewCriteria;

  protected ViewRowSetImpl mViewRowSet;

  protected ViewAttributeDefImpl mAttrDefs[];

  private ArrayList mSrcAttributes;
  private ArrayList mSrcViewLinks;
  private ArrayList mDstAttributes;

  private WeakVector mRowSets;

  private int mFullSqlMode;

  private boolean mDefaultAssocConsistent;

  // Count of the number of non-equijoin viewlinks defined on this view object.
  // When it is zero defaultAssocConsistent can remain true (i.e. its state
  // can be consulted without having to recompute it).
  private int mNonEquiJoinVLCount;
  
  private RowComparator mRowComparator;

  
  private int mQueryTimeOut;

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
}

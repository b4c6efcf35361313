package oracle.jbo.server;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.binding.BindingPermissionDef;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.server.security.XSPermissionHelper;

/**
 * Entity row that keeps current values, original values and a changed-attribute bit set, and
 * drives state changes, refresh SQL, DML binding, update/delete privilege checks and association
 * accessor results.
 */
public class EntityImpl extends RowImpl implements DomainOwnerInterface, Entity {
  /**
   * Column name of the Oracle ROWID pseudo column. Interned so that column
   * names can be compared by identity.
   */ 
  protected final static String ORACLE_ROWID_COLUMN = "ROWID".intern();
  SparseArrayInterface mData;
  SparseArray mOrigData;
  private BitSet mChanged;
  private byte mState;
  private byte mEffectiveState;
  private EntityCache mEntityCache;
  EntityDefImpl mEbi;
 
  /**
   * Prepares this entity and its transaction listeners for batch DML and
   * collects the entity caches that take part in the batch.
   */
  ArrayList prepareForBatch(HashMap batchChildCaches,
			    ArrayList listeners, 
			    TransactionEvent te) {
    boolean collectECs = batchChildCaches != null;
    ArrayList al = new ArrayList(5);
    EntityCache ec = mEntityCache;
    // Only entity caches in batch mode prepare rows or record attribute bits; the listener
    // recursion below runs for every cache.
    if (ec.mBatchMode) {
      String defName = mEbi.getName();
      // The map holds each definition name once, so each entity cache is returned at most once per
      // batch even when many rows share it.
      if (collectECs && batchChildCaches.get(defName) == null) {
        batchChildCaches.put(defName, defName);
        al.add(ec);
      }
      int defAttrCount = mEbi.mAttrAccessors.size();
      // The insert and update bit sets are created together, sized to the attribute count of the
      // definition.
      if (ec.mBatchUpdateBits == null) {
        ec.mBatchUpdateBits = new BitSet(defAttrCount);
        ec.mBatchInsertBits = new BitSet(defAttrCount);
      }
      // The switch sets the operation only for states 0 and 2; state 3 keeps 3, and any other
      // state prepares nothing.
      int operation = 3;
      BitSet bits = null;
      boolean doPrepareForBatchDML = false;
      switch (mState) {
      case 0:
        bits = ec.mBatchInsertBits;
        operation = 1;
        doPrepareForBatchDML = true;
        break;
      case 2:
        bits = ec.mBatchUpdateBits;
        operation = 2;
        doPrepareForBatchDML = true;
        break;
      case 3:
        doPrepareForBatchDML = true;
        break;
      }
      if (doPrepareForBatchDML) {
        prepareForBatchDML(operation, te);
      }
      // Bits are set and never cleared here, so the set keeps every attribute changed in any row
      // of this cache that is prepared for the same insert or update batch.
      if (bits != null) {
        for (int i = 0; i < defAttrCount; i++) {
          if (isAttributeChanged(i)) {
            bits.set(i);
          } 
        }
      }
    }
    // Transaction listeners are entities too; their caches are collected depth first after this
    // entity's own cache.
    for (int lIdx = 0; lIdx < listeners.size(); lIdx++) {
      EntityImpl child = (EntityImpl)listeners.get(lIdx);
      ArrayList childArr = child.prepareForBatch(batchChildCaches, 
                                                 child.getTransactionListenersList(),
                                                 te);
      if (collectECs && childArr.size() > 0) {
        al.addAll(childArr);
      }
    }
    // Without a map to collect into, the caller gets null instead of a list.
    return collectECs ? al : null;
  }
  
  /**
   * Updates the History columns for this entity
   */ 
  void updateHistoryColumns() {
    AttributeDefImpl[]
      historyAttrs = mEbi.getHistoryAttributeDefImpls();
    for (int i = 0; i < historyAttrs.length; i++) {
      AttributeDefImpl attr = historyAttrs[i];
      // Only attributes with updateable flag 2 that are not retrieved on update are filled, for
      // history kinds 2, 4, 5 or above 10; a kind 5 attribute is skipped when already changed,
      // keeping an explicitly set value.
      if (attr.getUpdateableFlag() == 2 &&
          !attr.isRetrievedOnUpdate() &&
          (
           (attr.getHistoryKind() == 4) ||
           (attr.getHistoryKind() == 2) ||
           (attr.getHistoryKind() == 5) ||
           (attr.getHistoryKind() > 10)
          ) &&
          !((attr.getHistoryKind() == 5) &&
            isAttributeChanged(attr.getIndex()))) {
        Object data = getHistoryContextForAttribute(attr);
        // The value is written through populateAttribute with the three boolean flags set to true.
        populateAttribute(attr.getIndex(), data, true, true, true);
      }
    }
  }

  /** 
   *  Brings a removed entity that has not been posted back into its entity cache.
   */ 
  void resurrect() {
    // Only unposted rows are restored; a row already posted to the database is left as is.
    if (!isPostedToDB()) {
      byte postState = getPostState();
      byte newState;
      if (postState == 3) {
        // Empty original data means no attribute was changed, so the row returns to state 1;
        // otherwise it returns to state 2.
        if (mOrigData.isEmpty())
          newState = 1;
        else
          newState = 2;
      }
      else if (postState == 4)
        newState = 0;
      else return;
      setState(newState);
      getEntityCache().add(this);
    }
  }
  
  protected void doRefreshSQL(int operation, ArrayList refreshAttrs) {
    // A null list runs no refresh query; an empty list still reaches the SQL builder.
    if (refreshAttrs != null) {
      getSQLBuilder().doRefreshSQL(this, operation,
                                   (AttributeDefImpl[])refreshAttrs.toArray(new AttributeDefImpl[refreshAttrs.size()]),
                                   new AttributeDefImpl[0]);
    }
  }
  protected AttributeDefImpl[] getRefreshSQLKeyAttrs(int operation) {
    AttributeDefImpl[] keyCols = null;
    boolean noRefreshPK = false;

    switch (operation) {
    case 1:
      noRefreshPK = mEbi.getRetrievedOnInsertPrimaryKeys().length == 0;
      break;
    case 2:
      noRefreshPK = mEbi.getRetrievedOnUpdatePrimaryKeys().length == 0;
      break;
    }

    // When no primary key attribute is refreshed by this operation, the primary key still matches
    // the database row and is used in the where clause; otherwise the unique key is used, since
    // the primary key may itself be replaced.
    if (noRefreshPK) { 
      keyCols = mEbi.getPrimaryKeys();
    } else { 
      keyCols = mEbi.getUniqueKeys();
      // With no unique key defined, the primary key is used anyway and a warning is printed.
      if (keyCols.length < 1) { // No attribute is marked as the unique key.
        Diagnostic.println("Warning: Attempting to use current primary key attributes for refresh SQL.");
        Diagnostic.println("*******  Found no UniqueKey attribute when a PK attribute is marked for refresh on Entity:"+mEbi.getName());
        keyCols = mEbi.getPrimaryKeys();
      }
    }
    return keyCols;
  }

  protected AttributeDefImpl[] buildRefreshSQL(StringBuffer sqlBuffer,
                                               int operation,
                                               AttributeDefImpl[] columns, 
                                               AttributeDefImpl[] retKeycols,
                                               boolean withInto) {
    AttributeDefImpl[] keyCols = getRefreshSQLKeyAttrs(operation);
    
    //The returned key columns come first, followed by the other columns.
    AttributeDefImpl[] allRetCols = 
      new AttributeDefImpl[columns.length + retKeycols.length];
    System.arraycopy(retKeycols, 0, allRetCols, 0, retKeycols.length);
    System.arraycopy(columns, 0, allRetCols, retKeycols.length, columns.length);
    
    getSQLBuilder().buildSelectString(getDBTransactionImpl(), sqlBuffer, 
				      mEbi.getSource(), "", allRetCols, 
				      withInto, getEntityDef().getBindingStyle());
    buildWhereClause(sqlBuffer, keyCols, null);
    return keyCols;
  }

  void internalRefreshSQL(int operation,
			  Key okey, 
                          AttributeDefImpl[] retKeys,
                          AttributeDefImpl[] retAttrs) {

    //Iterates the attrs again to determine if they are already marked for
    //Refresh and if not, initialize the mOrigData with current value. 
    ArrayList al = new ArrayList();
    // When key attributes are refreshed, the current primary key replaces the key passed in, so
    // the cache can be rekeyed after the refresh.
    if (retKeys != null) {
      // Save the current key
      okey = getPrimaryKey();
      for (int i = 0, size = retKeys.length; i < size; i++) {
	al.add(retKeys[i]);
      }
    }
    if (retAttrs != null) {
      for (int i = 0, size = retAttrs.length; i < size; i++) {
	al.add(retAttrs[i]);
      }
    }
      
    for (int i = 0, size = al.size(); i < size; i++) {
      AttributeDefImpl attr = (AttributeDefImpl)al.get(i);
      int attrIndex = attr.getIndex();
      // The current value is saved as original only when no original is recorded yet and the
      // attribute is not already retrieved by this operation.
      if (!mOrigData.isPopulated(attrIndex) && 
	  !((operation == 1 && 
	     attr.isRetrievedOnInsert()) ||
	    (operation == 2 && 
	     attr.isRetrievedOnUpdate()))) {
	mOrigData.set(attrIndex, mData.get(attrIndex));
      }
    }

    switch (operation) {
    case 1: 
      Diagnostic.println("Fetch RefreshOnInsert attributes");
      break;
    case 2: 
      Diagnostic.println("Fetch RefreshOnUpdate attributes");
      break;
    }

    doRefreshSQL(operation, al);
    // Key attributes could be refreshed from db, so rekey the cache entry.
    if (okey == null ||
        (okey != null && !okey.equals(getPrimaryKey()))) {
      getEntityCache().replace(this, okey);
      if (operation == 1) {
	refreshFKInNewContainees();
      }
    }
  }

  protected int bindDMLStatement(int operation, PreparedStatement stmt, 
                                 AttributeDefImpl[] allAttrs,
                                 AttributeDefImpl[] retCols,
                                 AttributeDefImpl[] retKeys,
                                 HashMap retrList,
                                 boolean batchMode) 
    throws SQLException {
    switch (operation) {
    case 1:
      return getSQLBuilder().bindInsertStatement(this, stmt, allAttrs, retCols, retKeys, retrList, batchMode);
    case 2:
      return getSQLBuilder().bindUpdateStatement(this, stmt, allAttrs, retCols, retKeys, retrList, batchMode);
    case 3:
      return getSQLBuilder().bindDeleteStatement(this, stmt);
    // An unknown operation binds nothing and returns -1, while buildDMLStatement throws for it.
    default:
      return  -1;
    }
  }

  protected StringBuffer buildDMLStatement(int operation, 
                                           AttributeDefImpl[] allAttrs,
                                           AttributeDefImpl[] retCols,
                                           AttributeDefImpl[] retKeys ,
                                           boolean batchMode)  {
    switch (operation) {
    case 1:
      return getSQLBuilder().buildInsertStatement(this, allAttrs, retCols, retKeys, batchMode);
    case 2:
      return getSQLBuilder().buildUpdateStatement(this, allAttrs, retCols, retKeys, batchMode);
    case 3:
      return getSQLBuilder().buildDeleteStatement(this);
    default:
      throw new IllegalArgumentException("");
    }
  }

  protected Object getHistoryContextForAttribute(AttributeDefImpl attr) {
    return attr.getHistoryContext(this, getDBTransaction());
  }    

  @Override
  public void setNewRowState(byte state) {
    byte postState = getPostState();
    // Only rows in post state -1 or 0 may change their new-row state; any other row is left
    // unchanged with a warning.
    if (postState != -1 && postState != 0) {
      Diagnostic.println("Warning:Ignoring setNewRowState on an existing/old entity of state:" +
                                              state);
      return;
    }
    switch (state) {
    case -1:
      // Moving to state -1 takes the row out of the cache only when it is in post state 0; rows in
      // other post states keep their state.
      if (getPostState() == 0) {
        // Remove the row from the cache
        if( isInCache() ){
          AttributeDefImpl[] keys = mEbi.getPrimaryKeys();
          Object[] keyVal = null; 
          int     count   = 0;  
          for (int i = 0; i < keys.length; i++) {
            
            // The key count is only tallied here; the row is removed from the cache whatever the
            // count reaches.
            if (mChanged.get(keys[i].mIndex)) {              
              ++count;
            }
            else if (mEbi.isRowIDPrimaryKey() && keys[i].mColumnName == ORACLE_ROWID_COLUMN) {
              ++count;
            }
            else if (mEbi.mOIDAttribute != null && keys[i] == mEbi.mOIDAttribute) {
              ++count;                     
            }
          }
          EntityCache ec = getEntityCache();
          ec.removeRow(this);
        }
        setState((byte)-1);
      }
      break;
    case 0:
      setState(state);
      break;
    default:
      Diagnostic.println("Warning:Ignoring setNewRowState to an illegal value:" + state);
    }
  }

  Object getAttribute(int i, byte status) {
    // Status 0 reads the current value; any other status reads the value as posted.
    if (status == 0)
      return getAttribute(i);
    else
      return getPostedAttribute(i);
  }

  protected boolean hasUpdatePrivilege(int index) {
    EntityDefImpl ebi = getEntityDef();
    ADFContext adfContext = ADFContext.getCurrent();
    // In XS mode a missing permission definition, data security attribute or ACL id value grants
    // the update; the session permission check below is not consulted in that mode.
    if (adfContext.hasSecurityContext() && adfContext.getSecurityContext().isXSMode()) {
      BindingPermissionDef permDef = ebi.getAttributeDefImpl(index).getPermissionDef();
      if (permDef == null){
        return true;
      }
      AttributeDefImpl aclidAttr = ebi.getDataSecurityAttribute();
      if (aclidAttr == null) {
        return true;
      }
      Object aclids = getAttribute(aclidAttr.getIndex());
      if (aclids == null){
        return true;
      }
      return XSPermissionHelper.hasUpdatePrivilege(aclids, permDef);
    }
    ApplicationModuleImpl am = (ApplicationModuleImpl) getDBTransactionImpl().getRootApplicationModule();
    if (!((SessionImpl) am.getSession()).isCheckPermission()) {
          return true;
    }
    return hasUpdatePrivilege(am, ebi, ebi.getAttributeDefImpl(index));
  }

  boolean hasUpdatePrivilege(ApplicationModuleImpl am, EntityDefImpl ebi, AttributeDefImpl attrDef) {
    // An attribute with no base attribute in a derived definition is checked against the super
    // entity definition instead, recursing up the hierarchy.
    EntityDefImpl superEODef = (EntityDefImpl)ebi.getBaseDefObject();
    if (superEODef != null) {
      AttributeDefImpl superAttrDef = (AttributeDefImpl)attrDef.getBaseDefObject();
      if (superAttrDef == null) {
        return hasUpdatePrivilege(am, superEODef, attrDef);
      }
    }

    String eoname = ebi.getFullName();
    String attrName = attrDef.getName(); 

    byte permission = am.getEntityAttributePermission(eoname, attrName);
    // Permission 2 always allows the update; permission 1 allows it only while the effective state
    // is 0.
    if (permission == 2 ||
	(permission == 1 && 
	 mEffectiveState == 0)) {
      return true;
    } else {
      return false;
    }
  }

  boolean hasDeletePrivilege() {
    ADFContext adfContext = ADFContext.getCurrent();
    if (adfContext.hasSecurityContext() && adfContext.getSecurityContext().isXSMode()) {
      EntityDefImpl ebi = getEntityDef();
      BindingPermissionDef permDef = ebi.getPermissionDef();
      if (permDef == null){
        return true;
      }
      AttributeDefImpl aclidAttr = ebi.getDataSecurityAttribute();
      if (aclidAttr == null) {
        return true;
      }
      Object aclids = getAttribute(aclidAttr.getIndex());
      if (aclids == null){
        return true;
      }
      return XSPermissionHelper.hasRemoveRowPrivilege(aclids, permDef);
    }
    // Outside XS mode removing a row is always allowed.
    return true;
  }

  protected void buildWhereClause(StringBuffer buffer, 
                                  AttributeDefImpl[] keyCols,
                                  Object rowid) {
    getSQLBuilder().buildWhereClause(this, buffer, keyCols, rowid);
  }

  protected int bindWhereClause(PreparedStatement stmt,
                                AttributeDefImpl[] keyCols, Object rowid,
                                int bindIndex)  throws SQLException{
    return getSQLBuilder().bindWhereClause(this, stmt, keyCols, rowid, bindIndex);
  }
  
  void validateHistoryColumns() {
    byte ps = getPostState();
    // Only in post state 1 can an owning association that updates history columns move this row to
    // state 2 and add it to the transaction manager.
    if (ps == 1) {
      AssociationDefImpl[] ads = getEntityDef().getAssociationDefImpls();
      if (ads != null) {     
        for (int i = 0; i < ads.length; i++) {
          AssociationEnd 
            assoc = ads[i].getOtherAssociationEnd();
          // Handle owner association on entity
          if (assoc != null && 
              assoc.isUpdateHistoryColumn()) {
            Diagnostic.println("# eoname: "+mEbi.getName());
            setState((byte)2);
            addToTransactionManager();
          }
        }
      }
    }
  }
  
  /**
   *
   * Strictly for framework use only.  This method searches for
   * cached EntityAccessor VOs whose name represents an EntityAssociation
   * result name.
   * <p>
   * @param assocDef EntityAssociation being used in the query.
   * @param eoName name of the EntityAccessor to search for.
   * @param accAsc EntityAssociation to use
   * <p>
   * @return EntityAccessor VO
   */
  protected ViewObjectImpl findAssociationAccessorVO(AssociationDefImpl assocDef,
                                                     String eoName,
                                                     EntityAssociation accAsc) {
     ApplicationModuleImpl am = (ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule();
      return (ViewObjectImpl)am.findViewObject(eoName);
  }


  /**
   *
   * Strictly for framework use only.  This method creates
   * EntityAccessor VOs on the root application module, either from the
   * view object used by the other association end or from the
   * association's select and from clauses.
   * <p>
   * @param assocDef EntityAssociation being used in the query.
   * @param eoName name of the EntityAccessor to create.
   * @param accAsc EntityAssociation to use
   * @return EntityAccessor VO
   */
  protected ViewObjectImpl createAssociationAccessorVO(AssociationDefImpl assocDef,
                                                       String eoName,
                                                       EntityAssociation accAsc) {
    AssociationEnd assoc = assocDef.getOtherAssociationEnd();
    EntityDefImpl entDef = (EntityDefImpl)assoc.getOwner();
    ApplicationModuleImpl am =  (ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule();
    ViewDefImpl viewDef = assoc.getUsesViewObject();
    if (viewDef == null) {
      return (ViewObjectImpl)am.
        doCreateViewObjectFromQueryClauses(eoName, entDef.getFullName(), 
                                           entDef.getAliasName(),
                                           assoc.getAssociationSelect(),
                                           assoc.getAssociationFrom(),
                                           (String)null, (String)null);
    } else {
      return (ViewObjectImpl)am.createViewObject(eoName, viewDef);
    }
  }

  /**
   *
   * Strictly for framework use only.  This method creates a EntityAccessor RowSet
   * that a user can use to navigate the associations between entities.
   * <p>
   * @param assocDef EntityAssociation being used in the query.
   * @param accessorVO view object of the accessor.
   * @param masterRow row the accessor is navigated from.
   * @param values values passed on to getParamValues().
   * @return EntityAccessor RowSet
   */
  protected EntityRowSetImpl createAssociationAccessorRS(AssociationDefImpl assocDef,
                                                         ViewObjectImpl accessorVO, 
                                                         Row masterRow, 
                                                         Object[] values) {
    EntityRowSetImpl rs = new EntityRowSetImpl(accessorVO, assocDef, 
                                               assocDef.getParamValues(getEntityDef(),
                                                                       ((RowDef)assocDef.getOtherAssociationEnd().getOwner()).getBindingStyle(), 
                                                                       masterRow, values));
    if (isAssocAccessorResultSaved(assocDef.getIndex())) {
      // Saved row iterator results are registered for passivation.
      if (assocDef.getAttributeKind() == 6) {
        ApplicationModuleImpl am = (ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule();
        am.addPassivatableRowSet(rs);
        if (assocDef.isAssocAttrNull(masterRow)) {
          QueryCollection qc = rs.getQueryCollection();
          if (qc != null) {
            accessorVO.removeQueryCollectionFromCache(qc, 
                                                      accessorVO.getQCRowFilter(qc));
          } else {
            rs.initAndRegisterQC(true, false, null);
            // The query collection exists only after initAndRegisterQC, so it is fetched again
            // before being taken out of the cache.
            qc = rs.getQueryCollection();
            accessorVO.removeQueryCollectionFromCache(qc, 
                                                      accessorVO.getQCRowFilter(qc));
          }
          // The filter key form depends on the binding style: style 2 gets a name/value pair, any
          // other style the bare query collection.
          Object kyVal = (accessorVO.getBindingStyle() != 2)?qc:(new Object[]{"qc", qc});
          RowFilter newFilter = new RowFilterKey(accessorVO, new Object[] {kyVal});
          // The collection is taken out of the cache, given a filter keyed on itself and cached
          // again, so that this row set does not share a cached collection with other masters.
          qc.setRowFilter(newFilter, 0);
          accessorVO.updateQueryCollectionCache(qc, newFilter, false);
          // With a null association attribute on the master, the collection is reset and marked
          // executed so it holds no rows and no query is run.
          rs.getQueryCollection().resetCollection(true);
          rs.setExecuted();
        }
      }
    }
    return rs;
  }

  /**
   *
   * Strictly for framework use only.  This method searches for cached
   * EntityViewLinkAccessor VOs whose name represents an ViewLinkAccessor
   * result name.
   * <p>
   * @param assocDef EntityAssociation being used in the query.
   * @param voName name of the AccessorVO to search for.
   * @param vDef View Definition of the accessor.
   * @param vlDef View Link Definition being accessed.
   * 
   * <p>
   * @return EntityViewLink Accessor VO
   */
  protected ViewObjectImpl findEntityViewLinkAccessorVO(AssociationDefImpl assocDef,
                                                        String voName,
                                                        ViewDefImpl vDef,
                                                        ViewLinkDefImpl vlDef) {
    ApplicationModuleImpl am = 
      (ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule();
    return (ViewObjectImpl)am.findViewObject(voName);
  }

  /**
   *
   * Strictly for framework use only.  This method creates
   * an EntityViewLinkAccessor VO from the given view definition.
   * <p>
   * @param assocDef EntityAssociation being used in the query.
   * @param voName name of the AccessorVO to create.
   * @param vDef View Definition of the accessor.
   * @param vlDef View Link Definition being accessed.
   * 
   * <p>
   * @return  Accessor VO
   */
  protected ViewObjectImpl createEntityViewLinkAccessorVO(AssociationDefImpl assocDef, 
                                                          String voName, ViewDefImpl vDef, 
                                                          ViewLinkDefImpl vlDef) {
    ApplicationModuleImpl am =  
      (ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule();
    return (ViewObjectImpl)am.createViewObject(voName, vDef);
  }
  
  /**
   *
   * Strictly for framework use only.  This method creates a
   * ViewLink (Dest) RowSet for the navigate API
   * <p>
   * @param assocDef EntityAssociation being used in the query.
   * @param accessorVO view object of the accessor.
   * @param masterRow row the accessor is navigated from.
   * @param values values for the accessor row set.
   * @return ViewLink accessor RowSet
   */
  protected ViewRowSetImpl createEntityViewLinkAccessorRS(AssociationDefImpl assocDef,
                                                          ViewObjectImpl accessorVO, 
                                                          Row masterRow, 
                                                          Object[] values) {
    return ViewObjectImpl.doCreateViewLinkAccessorRS(assocDef, accessorVO, masterRow, values);
  }
  @Override
  protected VariableValueManager getParentVariableManager() {
    return getEntityCache().ensureVariableManager();
  }

  public RowSet createUnqualifiedRowSet() {
    RowSet rs = null;
    VariableValueManager varMgr = ensureVariableManager();
    Variable varEntry = varMgr.lookupVariable("__unqualifiedRowset");
    // The row set is created once and kept in the variable manager under a fixed name; later calls
    // reuse it.
    if (varEntry != null) {
      rs = (RowSet)varMgr.getVariableValue(varEntry);
    }
    if (rs == null) {
      EntityDefImpl entDef = getEntityDef();
      ApplicationModuleImpl
	am = (ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule();
      ViewObject vo = am.
	doCreateViewObjectFromQueryClauses(null, entDef.getFullName(),
					   entDef.getAliasName(),
					   null, null, null, null);
      rs = new EntityRowSetImpl((ViewObjectImpl)vo, null, null);
      varEntry = varMgr.addVariable("__unqualifiedRowset");
      varMgr.setVariableValue(varEntry, rs);
      rs.executeQuery();
    }
    // Reset the row set before handing it out
    rs.reset();
    return rs;
  }

  /**
   * Add the passed entity to an associated result based entry that exists
   * based on the attrIndex passed in.
   */
  void setAssociatedEntity(int attrIndex, EntityImpl entity) {
    // Nothing is recorded unless the association result is saved for this attribute.
    if (!isAssocAccessorResultSaved(attrIndex))
      return;
    EntityDefImpl entDef = getEntityDef();
    AttributeDefImpl attr = (AttributeDefImpl)entDef.getAttributeDef(attrIndex);
    int assocAccRsltIndex = getAssocDynAttrIndex(attrIndex, true);
    // A negative index means no dynamic attribute slot holds the association result.
    if (assocAccRsltIndex >= 0) {
      int baseAttrCount = getBaseAttributeCount();
      final byte kind = attr.getAttributeKind();
      // Kind 2 holds one entity, stored directly; kind 6 holds a row set, created on first use.
      if (kind == 2) {
        setDynamicAttributeValue(assocAccRsltIndex - baseAttrCount, entity);
      } else if (kind == 6) {
        EntityRowSetImpl rs = 
          (EntityRowSetImpl)getDynamicAttributeValue(assocAccRsltIndex - baseAttrCount);
        if (rs == null) {
          AssociationDefImpl assocDef = (AssociationDefImpl)attr;
          String voName = assocDef.getAssociationVOName(null);
          EntityAssociation eoAssoc = assocDef.getEntityAssociation();

          ViewObjectImpl vo = 
            (ViewObjectImpl)assocDef.getAccessorVO(this, null, null,null, eoAssoc, 
                                                   voName, false);
          rs = 
            createAssociationAccessorRS(assocDef, vo, this, null);
          setDynamicAttributeValue(assocAccRsltIndex - baseAttrCount, rs);
        }
        // The entity is added only once; the new view row is added at position -1.
        if (!rs.containsEntity(entity)) {
          ViewRowImpl viewRow =
            rs.getViewObjectImpl().
              getViewDef().newInstance(null, new EntityImpl[] { entity },
                                       rs.getViewObjectImpl(), rs, null);

          rs.getQueryCollection().add(-1, viewRow);
        }
      }
    }
  }

  void removeAssociatedEntity(int attrIndex, EntityImpl entity) {
    EntityDefImpl entDef = getEntityDef();
    AttributeDefImpl attr = (AttributeDefImpl)entDef.getAttributeDef(attrIndex);
    int assocAccRsltIndex = getAssocDynAttrIndex(attrIndex, false);
    if (assocAccRsltIndex >= 0) {
      int baseAttrCount = getBaseAttributeCount();
      int dynAttrIndex = assocAccRsltIndex - baseAttrCount;
      final byte kind = attr.getAttributeKind();
      Object assocResult = getDynamicAttributeValue(dynAttrIndex);
      if (assocResult != null) {
        if (kind == 2) {
          setDynamicAttributeValue(dynAttrIndex, null);
        } else if (kind == 6 && assocResult instanceof ViewRowSetImpl) {
          ViewRowSetImpl vrs = (ViewRowSetImpl)assocResult;
          // Remove the row from the rowset.
          RowSetIterator rsi =
            vrs.createRowSetIterator(null);
          try {
            if (rsi != null) {
              Row rowInRowSet = null;
              while (rsi.hasNext()) {
                rowInRowSet = rsi.next();
                // Rows are compared by identity, and only the first match is removed.
                if (rowInRowSet == entity) {                  
                  rsi.removeCurrentRowFromCollection();
                  break;
                }
              }
            }
          } finally {
            if (rsi != null) {
              rsi.closeRowSetIterator();
            }
            // Free memory consumed by the detail rowset of the entity.
            if (vrs != null && vrs.getRowCount() == 0) {
              vrs.closeRowSet();
              setDynamicAttributeValue(dynAttrIndex, null);
            }
          }
        }
      }
    }

  }

}

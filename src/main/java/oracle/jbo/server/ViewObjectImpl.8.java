package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.SQLStmtException;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

public class ViewObjectImpl extends ComponentObjectImpl implements
  ViewCriteriaClauseBuilder, RowMatchBindValueSupplier,
  ViewCriteriaManager, ViewObjectDynAttr,
  WSRowSetIteratorMarshaller, WSRowSetMarshaller,
  TransactionPostListener, TransactionListener, EntityListener,
  ViewObject {
   protected ViewDefImpl mViewDef;                        // has no public get method. See getViewDef().
   protected ViewAttributeDefImpl[] mAttrDefs;
   protected int mChgAttrIndUseCount;
   protected int[] mChangedAttrIndices; //attributes' index array used when the attribute values are changed
   private int mMaxFetchSize;

   private ArrayList mDstAttributes; //this vector includes all attributes which should be changed when a new key value is posted to parent record

   private WeakHashlist mQCs; //the hash list of query collections
   private WeakVector mRowSets; //the rowsets using this view
   private ArrayList  mFreedStmts; //the pool of prepared statements
   private boolean mPrepareRollback; //whether the view is preparing to rollback
   private boolean mListenToEntityEvents;
   private int mEventPropagation;
   private HashMap mDirtyQCs;


  /**
   * A pooled statement paired with whether its column defines must be redone before reuse.
   */
  class CacheStatement {
    PreparedStatement mStmt;
    boolean mNeedsDefines;
    CacheStatement(PreparedStatement stmt, boolean needsDefines) {
      mStmt = stmt;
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

  /**
   * Bit tested in mEventPropagation to decide whether row update events reach the query
   * collections.
   */
  static int EVENT_PROPAGATION_UPDATE = 1;
}

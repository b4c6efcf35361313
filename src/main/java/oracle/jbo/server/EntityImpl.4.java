package oracle.jbo.server;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import oracle.jbo.BatchDMLException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidOwnerException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowInconsistentException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.domain.DomainOwnerInterface;

public class EntityImpl extends RowImpl
  implements DomainOwnerInterface, Entity {
  
  private Object mContainer;
  private ArrayList mTransactionListeners;
  SparseArrayInterface mData;
  SparseArray mTransOrigData; // set from mOrigData in afterPost() when still null
  SparseArray mOrigData, mTempOrigData;
  private BitSet mAttrsToValidate;
  private BitSet mChanged;
  private int mChangedCount;
  private BitSet mErrChanged;
  private byte mErrState;
  private byte mState;
  private byte mEffectiveState;
  private byte mValidated;
  private byte mInListenerList;
  private byte mInitState;
  private EntityCache mEntityCache;
  EntityDefImpl mEbi;
  
  void setStateToNew() {
    if (!isInCache()) {
      mState = 0;
      getEntityCache().add(this);
    } else {
      addToTransactionManager();
    }
    
    // A new row with a container is registered for validation there and marked invalid, so it is
    // validated before posting.
    if (mContainer != null) { // separation case
      // a container still in initialized state becomes new and invalid
      if (mContainer instanceof EntityImpl) {
        EntityImpl container = (EntityImpl)mContainer;
        // An initialized container (-1) becomes new (0) because it now has a new child to post.
        if (container.getPostState() == -1) {
          container.setState((byte) 0);
          container.setInvalid();
        }
        ((ValidationManager)getContainer()).addToValidationListeners(this);
      }
      ((ValidationManager)mContainer).addToValidationListeners(this);
      setInvalid();
    }
  }
  
  void markEntityNewForXMLRead() {
    mState = 0; 
  }
  
  /**
   * Tells the children that posting is done and clears the temporary original data.
   */
  protected void donePostingAll(TransactionEvent e) {
    // notify children
    ArrayList tpl = getTransactionListenersList();
    for (int lIdx = 0; lIdx < tpl.size(); lIdx++) {
      Object child = tpl.get(lIdx);
      if (child instanceof EntityImpl)
        ((EntityImpl)child).donePostingAll(e);
    }
    mTempOrigData = null;
  }
  
  /**
   * Restores the state saved by afterPost() for this entity and, recursively, for its children; an
   * mErrState of 1 means nothing was saved.
   */
  protected void handlePostChangesError() {
    // Without a rollback savepoint the database rows cannot be rolled back, so the saved originals
    // are dropped instead of restored.
    if (!getDBTransactionImpl().hasRollbackSavePoint())
      mOrigData = new SparseArray(getBaseAttributeCount());
    else 
      if (mTempOrigData!=null) {
        mOrigData = mTempOrigData;
      }
    mTempOrigData = null;
    
    EntityCache entityCache = getEntityCache();
    if (mErrState != 1) {
      int oldState = mState;
      mState = mErrState;
      // A row that had become unmodified and is now back to new or deleted must be tracked as
      // modified again; state 2 is assumed to be tracked already.
      if (oldState == 1 && mState != 2)
        getEntityCache().addModifiedRow(this);
      for (int i=0; i < mErrChanged.size(); i++)
        if (mErrChanged.get(i))
          setAttributeChanged(i, true);
      entityCache.notifyStateChange(this, oldState);
      // A row that had gone dead (deleted and posted) had left the cache, so it is put back.
      switch (oldState) {
      case 4:
        entityCache.add(this);
        mEffectiveState = mState;
        break;
      }
      mErrState = 1;
      mErrChanged = null;
    }
    ArrayList vec = getTransactionListenersList();
    for (int lIdx = 0;lIdx < vec.size(); lIdx++) {
      if (vec.get(lIdx) instanceof EntityImpl)
        ((EntityImpl)vec.get(lIdx)).handlePostChangesError();
    }
  }
  
  /**
   * Return the index position of an attribute.
   */
  public int getAttributeIndexOf(String name) {
    return getEntityCache().getAttributeIndexOf(name);
  }
  
  /**
   * Return an array of attribute names.
   */
  public String[] getAttributeNames() {
    String[] retVal = new String[getAttributeCount()];
    EntityCache entCache = getEntityCache();
    for (int j = 0; j < retVal.length; j++)
      retVal[j] = entCache.getAttributeDef(j).getName();
    return retVal;
  }

  /**
   * Return an array of attribute values.
   */
  public Object[] getAttributeValues() {
    Object[] retVal = new Object[getAttributeCount()];
    for (int j = 0; j < retVal.length; j++)
      retVal[j] = getAttribute(j);
    return retVal;
  }
  
  /**
   * Revert any changes made to the entity instance.
   */
  public void revert() {
    refresh(0);
  }

  /**
   * Restores the attribute values that are populated in the given SparseArray.
   */
  private void restoreAttrValues(SparseArray origData) {
    int attrCount = getBaseAttributeCount();
    ArrayList attrValues = new ArrayList(attrCount), attrIndices = new ArrayList(attrCount);
    for (int j = 0; j < attrCount; j++) {
      if (origData.isPopulated(j)) {
        attrIndices.add(new Integer(j));
        attrValues.add(origData.get(j));
      }
    }
    
    int count = attrValues.size();
    if (count > 0) {
      int[] attrInts = new int[count];
      Object[] attrObjs = new Object[count];
      for (int j = 0; j < count; j++) {
        attrInts[j] = ((Integer)attrIndices.get(j)).intValue();
        attrObjs[j] = attrValues.get(j);
      }
      setAttributeValues(attrInts, attrObjs, false);
    }
  }
  
  /**
   * Generic method to refresh an Entity instance.
   */
  public void refresh (int refMode) {
    byte state = getPostState();
    byte transState = getEntityState();
    // 0x8000: cascade to containees, 0x4000: remove new rows, 0x2000: forget new rows
    boolean isRefreshContainee = ((refMode & 0x8000) != 0);
    boolean isRefreshRemoveNewRows = ((refMode & 0x4000) != 0);
    boolean isRefreshForgetNewRows = ((refMode & 0x2000) != 0);
    int orgRefMode = refMode;
       
    // reset the Entity refresh flags, so we don't need to do this everywhere also.
    refMode = refMode & ~0x8000 & ~0x4000 & ~0x2000;
    
    // first we refresh all containment children provided the refresh flag says so.
    // any cascading here will refresh all children of shorter range association entities in a recursive manner.
    if( isRefreshContainee )
    {
      ArrayList al = this.getTransactionListenersList();
      if( al != null )
      {
        int size = al.size();
        // Children are refreshed from the end of the list, since a refresh that removes a child
        // shrinks the list and would shift the later entries.
        for( size--;size > -1;size-- )
        {
          ((EntityImpl)(al.get(size))).refresh(orgRefMode);
        }
      }
    }  
    // Mode 1 touches only unmodified rows; new or initialized rows go on only when a remove or
    // forget flag is set.
    if (refMode == 1) {
      if (state != 1 || (
                               !isRefreshForgetNewRows  &&
                               !isRefreshRemoveNewRows  && 
                               (state == 0 || state == -1)))
        return;
    }
    // New (0) and initialized (-1) rows have no database image; refMode 10 also treats rows new at
    // transaction level this way.
    if (state == 0 || 
        state == -1 || 
        (
         refMode==10 &&
         (
          transState==0 || 
          transState==-1
         )
        )
       ) {
      if (isRefreshForgetNewRows)
      {
        setValidated(true);
        removeFromValidationManager();
        removeFromTransactionManager();
        setState((byte) 4);
      }
      else if (isRefreshRemoveNewRows)
        remove();
      else {   // remove all initialized attributes
        mInitState = 0;
        init(getDBTransaction(), getEntityDef());
        initDefaults();
        initActivatedEntity(null);
      }
    } else { // remove all changed attributes
      int baseAttrCount = getBaseAttributeCount();
      // A full reselect is needed unless refMode is 10, the row was posted earlier in this
      // transaction (transState is not 1) and its transaction originals are kept; that last case
      // only rolls values back to mTransOrigData.
      if (transState == 1 ||
          mTransOrigData == null ||
          refMode != 10) { // refresh needed
        EntityDefImpl def = this.getEntityDef();
        Key pk = this.getPrimaryKey();
        // Requery only for a non-null key; a new or key-less row has no database image to
        // reselect, so only the stored original values are restored.
        if (pk != null && !pk.isNull()) {  // don't requery if the key is null
          try {
            doSelect(false);
          } catch (RowInconsistentException rie) { // do nothing
          } catch (RowAlreadyDeletedException e) {
            // A row already posted in this transaction may have changed its key, so the database
            // row is reselected by the key values kept in mTransOrigData.
            if (mTransOrigData != null && transState != 1 && 
                state == 1) {
              EntityDefImpl entityDef = getEntityDef();
              Object[] keyAttrs = new Object[entityDef.getPrimaryKeys().length];
              int idx = 0;
              for (int j = 0; j < baseAttrCount; j++) {
                if (entityDef.getAttributeDef(j).isPrimaryKey() &&
                    mTransOrigData.isPopulated(j)) {
                  keyAttrs[idx++] = mTransOrigData.get(j);
                  if (idx == keyAttrs.length)
                    break;
                }
              } // end of for loop
              // Requery only when every primary key attribute was found; with a composite key of 3
              // parts and only 2 stored originals, the deletion error is rethrown.
              if (idx >= keyAttrs.length) {
                resetKey(new Key(keyAttrs));
                pk = this.getPrimaryKey();
                if (pk != null && !pk.isNull()) // requery with the original key
                  doSelect(false);
                else
                  throw e;
              } else {
                throw e;
              }
            } else {
              throw e;
            }
          } // end of catch
        }
        // Restore the pre-change values first, then reset the change tracking; reversing the order
        // would mark the restored values as new changes.
        restoreAttrValues(mOrigData); // go back to all attributes that are changed for forget changes.
        mOrigData = new SparseArray(baseAttrCount);
        mTempOrigData = null;
        mChanged = new BitSet(baseAttrCount);
        mAttrsToValidate = new BitSet(baseAttrCount);
        mChangedCount = 0;
        setState((byte) 1);
        // Only a row with no registered children leaves the managers; a parent with pending child
        // posts must stay registered so the children still get posted.
        if (this.getTransactionListenersList().size() == 0) {   // Reset movement to transaction level.
          this.removeFromValidationManager();
          if (refMode != 10 && mTransOrigData != null)
            this.removeFromTransactionPostManager();
          else // remove from posting and transaction
            this.removeFromTransactionManager();
        }
        // Here mEffectiveState becomes 1 only for a transaction-level refresh or a row not posted
        // in this transaction; otherwise the posted state stays in effect.
        if (refMode == 10 || mTransOrigData == null)
          mEffectiveState = 1;
        mContainer = null;
      } else {
        restoreAttrValues(mTransOrigData);
      }
    }
  }

  
  ////// locking methods ////////
  /**
   * Locks the entity row, after locking its top-level container.
   */
  public void lock (){
    byte state = getPostState();
    Key ky;
    // Only rows that exist in the database are locked, and only when the locking mode is not 0 and
    // the key is non-null; a dead row throws instead.
    if (state != -1 && 
        state != 0 && 
        !isLocked() && 
        getDBTransaction().getLockingMode() != 0 && 
        (ky = getPrimaryKey()) != null && 
        !ky.isNull()) {
      if (state == 4)
        throw new DeadEntityAccessException(getEntityDef().getName(), getPrimaryKey());
      // The top-level container is locked first so that locks are always taken in the same order,
      // parent before child.
      lockTopLevelEntity();
      doSelect(true);
    }
  }

  protected void lockTopLevelEntity() {
    EntityImpl containerToLock = getContainerToLock();
    if (containerToLock != null)
      containerToLock.lock();
  }
  

  /////// tpl methods //////////
  private void doAddTransactionPostListener(TransactionPostListener listener, boolean check) {
    if (mTransactionListeners == null)
      mTransactionListeners = new ArrayList();
    // check is false only for callers that already know the listener is absent, skipping the
    // linear contains() search.
    if (!check || !mTransactionListeners.contains(listener)) {
      mTransactionListeners.add(listener);      
      listener.setPostedToDB(false);
      if ((listener).isTransientTransactionPostListener()) {
        // set the transPostHandle
        this.getDBTransactionImpl().setNextTransactionPostHandle(listener);
      }
      // an entity not contained in another entity registers with its transaction manager
      if ((listener instanceof EntityImpl) && 
          !(this.getContainer() instanceof EntityImpl)) { 
        addToTransactionManager();
      }
    }
  }

  protected void refreshFKInNewContainees() {
    ArrayList children = getTransactionListenersList();

    // nothing to do without children
    if (children != null && children.size() != 0) { 
      ArrayList childTypes = new ArrayList(2);
      AssociationDefImpl[] ads = getEntityDef().getAssociationDefImpls();
      if (ads != null) {
        for (int i=0; i < ads.length; i++) {
          AssociationEnd end = ads[i].getOtherAssociationEnd();
          if (end != null && end.hasContainer())
            childTypes.add(ads[i]);
        }
      }

      AssociationDefImpl assoc = null;
      ArrayList myAttrsVec = new ArrayList(2);
      ArrayList chAttrsVec = new ArrayList(2);
      for (int i=0; i < childTypes.size(); i++) {
        assoc = (AssociationDefImpl)childTypes.get(i);
        myAttrsVec.add(assoc.getAssociationEnd().getAttributeDefImpls());
        chAttrsVec.add(assoc.getOtherAssociationEnd().getAttributeDefImpls());
      }

      for (int lIdx = 0; lIdx < children.size(); lIdx++) {
        Object child = children.get(lIdx);
        if (child instanceof EntityImpl) {
          EntityDefImpl childDef = ((EntityImpl)child).mEbi;
          for (int i=0; i < childTypes.size(); i++) {
            assoc = (AssociationDefImpl)childTypes.get(i);
            // Copies the parent's key attributes into each new child of a contained association,
            // so the children carry the current parent key.
            if (childDef == assoc.getOtherAssociationEnd().getOwner()) {
              AttributeDefImpl[] myAttrs = (AttributeDefImpl[])myAttrsVec.get(i); // get the parent attributes
              AttributeDefImpl[] chAttrs = (AttributeDefImpl[])chAttrsVec.get(i); // get the children attributes
              // Parent and child attributes are paired by position, so both ends must list the
              // same number of attributes in the same order.
              for (int ch = 0; ch < myAttrs.length; ch++)
                ((EntityImpl)child).populateAttribute(chAttrs[ch].mIndex,
                                                      chAttrs[ch].convertToJava(getAttributeInternal(myAttrs[ch].mIndex)),
                                                      true, true, false);
            } // end of if
          } // end of for
        } // end of if child instanceof EntityImpl
      } // end of for
    }
  }

  /**
   * These methods do the registration of the current entity for transaction notification and posting.
   */
  public void addTransactionPostListener(TransactionPostListener listener) {
    doAddTransactionPostListener(listener, true);
  }
  
  public void addTransactionPostListenerNoCheck(TransactionPostListener listener) {
    doAddTransactionPostListener(listener, false);
  }

  protected void addToTransactionManager() {
    TransactionManager tm = (TransactionManager)getContainer();
    // bit 1: registered for posting, bit 2: registered for transaction events
    if ((mInListenerList & 1) == 0) {
      tm.addTransactionPostListenerNoCheck(this);
      mInListenerList |= 1;
    }
    if ((mInListenerList & 2) == 0 && tm instanceof DBTransaction) {
      ((DBTransaction)tm).addTransactionListenerNoCheck(this);
      mInListenerList |= 2;
    }
  }

  // after activation, moves the entity to a new container when a changed
  // foreign key attribute identifies it.
  void adjustContainershipForActivate() {
    AttributeDefImpl[] fkattrs = this.getEntityDef().getForeignKeyAttrs();
    if (fkattrs != null) {
      for (int i=0, size = mEbi.mAttrAccessors.size(); i < size; i++) {
        if (this.isAttributeChanged(i)) {
          AttributeDefImpl attr = (AttributeDefImpl)mEbi.mAttrAccessors.get(i);
          for (int j = 0; j < fkattrs.length; j++) {
            // A changed foreign key attribute in an identifying relation moves the entity;
            // mContainer is cleared so getContainer() resolves the new owner.
            if (fkattrs[j].equals(attr)) { // identifying relation; change the container !
              TransactionManager tm = (TransactionManager)getContainer(); // original container
              mContainer = null;
              TransactionManager newTm = (TransactionManager)getContainer(); // new container
              // The old container is restored before throwing, so a failed move leaves the entity
              // as it was.
              if (!(newTm instanceof EntityImpl)) {
                mContainer = tm;
                throw new InvalidOwnerException(CSMessageBundle.class, "25030", 
                                                getEntityDef().getName(), getPrimaryKey());
              }
              adjustContainership(tm, newTm, false);
              break;
            }
          }
        }
      }
    }
  }
  
  void adjustContainership(TransactionManager tm, TransactionManager newTm, boolean newrow) {
    // An entity that is validated, or a new row, is first taken out of the old container's
    // managers; its child list is saved and put back because removal clears it.
    if ((mValidated != 0 || newrow) && tm != newTm) {
      mContainer = tm;
      ArrayList storeListeners = mTransactionListeners;
      removeFromTransactionManager();
      mTransactionListeners = storeListeners;
      byte storeValid = mValidated;
      // mValidated is zeroed only for the removal call and then restored, so the validated flag
      // survives the move.
      mValidated = 0;
      removeFromValidationManager();
      mValidated = storeValid;
    }
    mContainer = newTm;
    lockTopLevelEntity();
    ((EntityImpl)mContainer).addToValidationListeners(this);
    if (tm instanceof EntityImpl) {  // second level reassociation ?
      EntityImpl ent = (EntityImpl)tm;
      Object obj = ent.getContainer(); 
      // Walk up to the top-level entity, whose direct container is expected to be the transaction,
      // and register that entity again.
      while (obj instanceof EntityImpl) {
        ent = (EntityImpl)obj;
        obj = ent.getContainer();
      }
      if (ent != null) {
        if (!(obj instanceof DBTransactionImpl))
          Diagnostic.ASSERT(false, "Entity's root container "+obj+" is not a DBTransactionImpl");
        DBTransactionImpl txn = (DBTransactionImpl)obj;
        ent.removeFromTransactionPostManager(); 
        ent.addToTransactionManager();
      }
    }
  }
  
  public void removeTransactionPostListener(TransactionPostListener listener) {
    int indx =-1;
    if (mTransactionListeners != null)
      indx = mTransactionListeners.indexOf(listener);
    if (indx >= 0) {
      if (((TransactionPostListener)listener).isTransientTransactionPostListener())
        this.getDBTransaction().removeTransactionPostListener(listener);
      mTransactionListeners.remove(indx);
    } else if (Diagnostic.isOn())
        Diagnostic.println("***removeTransactionPostListener --- not found***");
  }
  
  void removeFromTransactionPostManager() {
    if ((mInListenerList & 1) != 0) {
      ((TransactionManager)internalGetContainer()).removeTransactionPostListener(this);
      mInListenerList &= ~1;
    }
  }
    
  void doRemoveFromTransactionManager() {
    TransactionManager tm = (TransactionManager)internalGetContainer();
    if ((mInListenerList & 1) != 0) {
      tm.removeTransactionPostListener(this);
      mInListenerList &= ~1;
    }
    if ((mInListenerList & 2) != 0 && tm instanceof DBTransaction) {
      ((DBTransaction)tm).removeTransactionListener(this);
      mInListenerList &= ~2;
    }
  }
  
  void removeFromTransactionManager() {
    doRemoveFromTransactionManager();
    mTransactionListeners = null; // clear the reference to the children
  }
  
  /**
   * An unmodified row uses its stored container, or the transaction when none is set, instead of
   * resolving it again.
   */
  Object internalGetContainer() {
    return (getPostState() != 1) ?
             getContainer() :
             (mContainer != null) ?
               mContainer :
                getDBTransaction();
  }
  
  void removeFromValidationManager() {
    Object obj = internalGetContainer();
    mValidated = 0;
    if (obj instanceof EntityImpl) {
      ((EntityImpl)obj).removeFromValidationListeners(this);
    } else if (obj instanceof DBTransactionImpl) {
      ((DBTransactionImpl)obj).removeFromValidationListeners(this);
    }
  }
  
  // TransactionListener Implementation. 
  /* Handle Transaction events */
  void beforePost(TransactionEvent e) {
    byte ps = getPostState();
    // handle Effective Date before the entity is locked
    if (getEntityDef().isEffectiveDated())
      handleEffectiveDateOperations();

    // Locking mechanism
    if (ps != 0 && ps != 1 && 
        getDBTransaction().getLockingMode() == 2 &&
        !isLocked() 
       ) {
      lock();
    }
  }
  
  /**
   * Post states: -1 initialized, 0 new, 1 unmodified, 2 modified, 3 deleted, 4 dead; -1 or an
   * unknown value here means the entity was posted in a state that cannot be posted.
   */
  void afterPost(TransactionEvent e) {
    mErrState = getPostState();
    queueEvents();
    switch (mErrState) {
    case -1:
      if (Diagnostic.isOn())
        Diagnostic.println("Internal error:" + this.getEntityDef().getName() + " of key:" + this.getKey());
      throw new JboException("Internal error:Entity.afterPost.StatusInitialized");
    case 0:
      setState((byte) 1);
      break;
    case 1:
      break;
    case 2:
      setState((byte) 1);
      break;
    case 4:
      break;
    case 3:
      setState((byte) 4);
      break;
    default:
      if (Diagnostic.isOn())
        Diagnostic.println("Internal error:" + this.getEntityDef().getName() + " of key:" + this.getKey());
      throw new JboException("Internal error:Entity.afterPost.default");
    }
    // remember any changes in case post fails
    mErrChanged = mChanged;
    mChanged = new BitSet(getBaseAttributeCount());
    mChangedCount = 0;

    // remember the original data of the transaction
    if (mTransOrigData == null)
      mTransOrigData = mOrigData;
    // kept so that handlePostChangesError() can restore it
    mTempOrigData = mOrigData;
    mOrigData = new SparseArray(getBaseAttributeCount());
  }
  // handle event
  public void postChanges(TransactionEvent e) {
    // The first entity called (no event or no source) builds the event and sets up batch caches;
    // children reached through listeners reuse them.
    boolean startingEntity = (e == null || e.getSource() == null);
    ArrayList tpl = getTransactionListenersList();
    ArrayList ecList = null;
    DBTransactionImpl dbTxn = getDBTransactionImpl();
    boolean isPostAll = dbTxn.getPostChangesFlag() != DBTransactionImpl.POST_ABORT_ON_FIRST_EXCEPTION;
    if (startingEntity) {
      if (e==null) {
          e = new TransactionEvent(this.getDBTransactionImpl(), this);
      } else {
          e.mSource = this;
      }
      //Setup the event caches for all the information
      HashMap batchChildCaches = new HashMap(10);
      ecList = prepareForBatch(batchChildCaches, tpl, e);
    }
    
    beforePost(e);
    JboException thisEntityEx = null;
    int operation = -1;
    byte ps = getPostState();
    switch (ps) {
    case -1:
      throw new JboException("Cannot post an entity with no attributes set");
    case 0:
    case 2:
      // operation 1: insert, 2: update
      operation = (ps == 0) ? 1 : 2;
      // mInitState 3 with a modified row means the key changed, so the update is done as
      // insert-new, post children, delete-old.
      if (mInitState == 3 && ps == 2) {
          doDMLForCascadeUpdate(e, tpl, ecList, startingEntity);
          break;
      }
      if (!mEntityCache.mBatchMode) prepareForDML(operation, e);
      if (isPostAll) {
        try {
          doDML(operation, e);
        } catch (JboException jex) {
          thisEntityEx = jex;
        }
      } else {
        doDML(operation, e);
      }
      break;
    case 3:
      // Without cascade delete, children are posted first so their rows are handled before the
      // parent row is deleted.
      if (mEbi.mCascadeDelete == false && tpl.size() > 0) { 
        dbTxn.doPostTransactionListeners(e, tpl, null, ecList, 
                                   startingEntity, false);
      }
      if (!mEntityCache.mBatchMode) prepareForDML(3, e);
      doDML(operation = 3, e);
      break;
    case 4:
      if (Diagnostic.isOn())
        Diagnostic.println("***postChanges --- Ignoring Entity w/status = dead.***");
      return;
    }

    if (ps != 3) {
      // With no children to post, a failure of this entity is thrown at once.
      if (tpl.size() == 0 && thisEntityEx != null) { 
        throw thisEntityEx; //abort
      } else if (thisEntityEx == null && !mEntityCache.isBatchable(operation)) {
        afterPost(e);
      }
      // In post-all mode the children are still posted after this entity failed, and both errors
      // are joined into one BatchDMLException.
      if (isPostAll && thisEntityEx != null) {
        // this entity failed; still post its listeners
        try {
          dbTxn.doPostTransactionListeners(e, tpl, null, ecList,
                                     startingEntity, false);
        } catch (JboException jex) { // exception due to this entity+ children before
            ArrayList al = new ArrayList(2);
            al.add(thisEntityEx);
            al.add(jex);
            if (jex instanceof DMLException) {
                ((DMLException)jex).setEntityRowHandle(getTransPostHandle());
                ((DMLException)jex).setEntityRow(this);
            }
            
            BatchDMLException thex = new BatchDMLException(al);
            thex.setEntityRowHandle(getTransPostHandle());
            thex.setEntityRow(this);
            throw thex;
        }
        if (thisEntityEx != null) // if we get here, just this entity failed
          throw thisEntityEx;
      } else { // no suppressing exceptions.
        try {
          dbTxn.doPostTransactionListeners(e, tpl, null, ecList, 
                                     startingEntity, false);
        } catch (BatchDMLException bde) {
          bde.setEntityRowHandle(getTransPostHandle());
          bde.setEntityRow(this);
          throw bde;
        } catch (JboException je) {
          // restore this entity's post state when its children failed
          if (thisEntityEx == null && !mEntityCache.isBatchable(operation))
            handlePostChangesError();
          throw je;
        }
      }
    } else {
      if (thisEntityEx == null && !mEntityCache.isBatchable(operation))
        afterPost(e);
    }
  }

  protected void doDMLForCascadeUpdate(TransactionEvent e, ArrayList tpl, 
                               ArrayList ecList, boolean startingEntity) {
      // populate as changed, insert the new row, post children, then delete the old row
      if (!this.isLocked()) {
        // lock to fault in the attributes of this entity
        Diagnostic.println("Locking to faultin this entity before cloning a new db row");
        this.lock();
      }

      if (Diagnostic.isOn())
         Diagnostic.println("*** doDMLForCasacdeUpdate()");
      int attrCount = getBaseAttributeCount();
      // Every populated attribute is marked changed so the insert writes a full copy of the row
      // under its new key.
      for (int j=0; j < attrCount; j++) {
        if (mData.isPopulated(j))
          populateAttributeAsChanged(j, mData.get(j));
      }
      if (!mEntityCache.mBatchMode) prepareForDML(1, e);
      doDML(1, e);
      getDBTransactionImpl().doPostTransactionListeners(e, tpl, null, ecList, 
                                                 startingEntity, false);
      
      if (!mEntityCache.mBatchMode) prepareForDML(3, e);
      
      doDML(3, e);
  }

  // key index 0 selects by primary key, any other by an alternate key
  final void populate(int keyIndex) {
    if (keyIndex == 0)
      doSelect(false);
    else
      doSelectForAltKey(keyIndex);
  }
    
}

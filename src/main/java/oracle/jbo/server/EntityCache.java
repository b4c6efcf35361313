package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.DMLException;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.Key;
import oracle.jbo.NoDefException;
import oracle.jbo.RowDMLException;
import oracle.jbo.RowSetIterator;
import oracle.jbo.StructureDef;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.common.WeakVector;
import oracle.jbo.rules.AbstractValidator;
import oracle.jbo.rules.JboMethodValidator;
import oracle.jbo.rules.JboValidatorHints;
import oracle.jbo.rules.JboValidatorInterface;

/**
 * Entity transaction cache. Used by <code>DBTransaction</code> to manage a cache of
 * in memory objects based on their underlying data table.
 * The <code>EntityCache</code> keeps track of all the <code>Entity</code> objects
 * for a given entity definition. It also manages all the control access between
 * the <code>Entity</code> instances and the underlying database row.
 * @see DBTransaction
 */
public class EntityCache extends ComponentObjectImpl
  implements oracle.jbo.rules.ValidationManager ,StructureDef
{

  /**
   * Rows in cache, one table per alternate key. There is no interface for iterating
   * these tables directly. iterator() can be used if needed
   */
  private WeakHashtable[] mRows;
 
  /**
   * The <code>mRowsByOldPK</code> hashtable is used to lookup a row using
   * the original PK in the database.
   */
  private HashMap mRowsByOldPK;

  /**
   * The <code>mRowsByDeletedPK</code> hashtable is used to lookup a row using
   * the original PK value when the value is deleted from the database and then a new
   * one is inserted with the same PK value.
   */
  private HashMap mRowsByDeletedPK;

  /**
   * Strong references to pinned entities so that they do not get garbage collected.
   * See pin().
   */
  private HashMap mPinnedRows;

  private Object  mListeners;
  private int     mNumListeners = 0;
  private PreparedStatement mStatement[];
  private PreparedStatement mLockStatement;
  private PreparedStatement mEffDtDateDayAddStatement;
  private DBTransactionImpl mTransaction;
  private EntityDefImpl mEntityDef;
  private ArrayList mModifiedRows = null;
  private EntityCache mBaseEntityCache = null;
  //created to avoid calling into EntityDef all the time and for supporting dynamic attrs
  private AttributeDefImpl[] mAttrDefs = null;
  private ArrayList         mDynAttrDefs = null;
  private int mAssociationAccessorRetained = -1;
  private ArrayList mValidators = null;
  int mUpdateCount = 0;  // Count of pending rows to be updated
  PreparedStatement mUpdateStatement;  // PreparedStatement used for updating rows
  AttributeDefImpl[] mBatchUpdateAttrs; // Cached updatable attrs in update stmt
  BitSet mBatchUpdateBits; // A bit set identifying attributes included in update
  int mInsertCount = 0;  // Count pending rows to insert
  PreparedStatement mInsertStatement;  // PreparedStatement for inserting rows
  AttributeDefImpl[] mBatchInsertAttrs;  // Persistable attributes for insert
  BitSet mBatchInsertBits; // A bit set identifying attributes included in insert
  int mDeleteCount = 0;  // Count of pending rows to be deleted
  PreparedStatement mDeleteStatement;  // Prepared statement for deleting rows
  boolean mBatchMode = false;
  static final String CACHE_DOTS="*-*-*-*";
  ArrayList mBatchedInsertList=null, mBatchedUpdateList=null, mBatchedDeleteList=null;

  /**
   * Iterates the values of one weak key table. remove() is not supported and always throws.
   */
  class EntityCacheRowIterator implements Iterator
  {
    private Enumeration mValues;
    EntityCacheRowIterator(Dictionary rows)
    {
      mValues = rows.elements();
    }

    public boolean hasNext()
    {
      return mValues.hasMoreElements();
    }
    
    public Object next()
    {
      return mValues.nextElement();
    }

    public void remove()
    {
      throw new NoSuchElementException();
    }

  }

  /**
   * This is the default constructor. The same instance of the <code>EntityCache</code>
   * object is reused many times.
   */
  public EntityCache()
  {
  }

  /**
   * Gets the entity name.
   * @equiv EntityDef
   */
  public String getName()
  {
    return getEntityDef().getName();
  }

  /**
   * Gets entity name prefixed with its package name.
   * @equiv EntityDef
   */
  public String getFullName()
  {
    return getEntityDef().getFullName();
  }

  public String getDefName()
  {
    return getEntityDef().getDefName();
  }

  public String getDefFullName()
  {
    return getEntityDef().getDefFullName();
  }

  // expand or contract table
  void initRows()
  {
    int keyDefCount = getEntityDef().getAltKeyCount();
    if(mRows == null || mRows.length != keyDefCount)
      mRows = new WeakHashtable[keyDefCount];

    for(int j=0;j<mRows.length; j++)
      mRows[j] = new WeakHashtable();
  }
  
  /**
   * Initializes this <code>EntityCache</code> instance.
   * @param trans is the calling <code>DBTransaction</code>
   * @param entityDef is the entity reference that this object should be initialize against
   */
  protected void init(DBTransactionImpl trans, EntityDefImpl entityDef) 
  {
    // listeners: a single vector, or one vector per session context when shared
    if (!trans.isShared())
      mListeners = new WeakVector(10);
    else 
      mListeners = new HashMap(4);
    
    mTransaction = trans;
    mEntityDef = entityDef;

    setDef(mEntityDef); 
    initRows();
    if (trans.getBatchModeForEntity(entityDef))
        mBatchMode = true;
    else
    {
        // A positive batch threshold on the definition turns batch mode on, and this is recorded
        // on the transaction for later caches.
        mBatchMode = entityDef.mBatchThreshold > 0 ? true : false;
        if (mBatchMode)
            trans.setBatchModeForEntity(entityDef, mBatchMode);
    }
    //cache reference to base entity cache
    EntityDefImpl baseEntityDef = (EntityDefImpl)mEntityDef.getBaseDefObject();
    if(baseEntityDef != null)
      mBaseEntityCache = mTransaction.findEntityCache(baseEntityDef);
    if(isAssociationAccessorRetained())
      processAssociationAccessors();
    if (entityDef.getViewAccessors() != null && entityDef.getViewAccessors().size() > 0)
    {
    }
    applyPersonalization();
  }

  /**
   * Gets the <code>DBTransaction</code> associated with this entity cache.
   * @return transaction associated with this entity cache
   */
  public DBTransactionImpl getDBTransactionImpl()
  {
    return mTransaction;
  }
  

  /**
   * Gets the entity definition that is associated with this cache. The cache maintains
   * all the instances of a entity's rows for a given transaction in memory.
   * @return entity definition associated with this cache
   */
  public EntityDefImpl getEntityDef()
  {
    return mEntityDef;
  }

  /**
   * Pin the entity object to the entity cache.
   * The second reference passed prevents the entity object to end up on
   * the finalization queue.
   * The strong reference will be cleared when the entity object is removed
   * from the cache.
   * That will allow the entity object to be garbage collected. 
   */
  public void pin(EntityImpl srow)
  {
    // The map holds a strong reference until unpin or primary-key removal, so the weak key table
    // cannot lose the row meanwhile.
    if (mPinnedRows == null)
      mPinnedRows = new HashMap(4);
    
    mPinnedRows.put(srow, srow);
  }

  /**
   * Unpin the entity object from the entity cache. Returns true if
   * the object was pinned before the call, false otherwise.
   */
  public boolean unpin(EntityImpl srow)
  {
    if (mPinnedRows != null )
      return (mPinnedRows.remove(srow) != null);
    return false;
  }

  /**
   * Adds a <code>Entity</code> to the cache under each of its alternate keys.
   * @param srow is to be added to the cache
   * @return the row stored for the primary key: either the passed in row,
   * or an existing row into which the passed in row was merged.
   */
  protected EntityImpl add(EntityImpl srow)
  {
    int altKeyCount = getEntityDef().getAltKeyCount();
    EntityImpl ret = null, eo = null;
    
    for(int j=0; j < altKeyCount; j++) {
      eo = addForAltKey(j, srow);
      if(j == 0)
        ret = eo;
    }

    return ret;
  }

  void throwTooManyObjectsException(int keyIndex, Key pkey)
  {
    EntityDefImpl entDef = getEntityDef();
    String keyName = null;
    if(keyIndex != 0)
      keyName = entDef.getAltKeyNames()[keyIndex];
    
    throw new TooManyObjectsException(entDef.getFullName(), keyName, pkey);
  }
  
  /**
   * Stores srow under alternate key keyIndex, where index 0 is the primary key. Returns the row
   * now kept for that key: srow itself, or an existing row that srow was merged into. Throws
   * TooManyObjectsException or DeadEntityAccessException on conflicts that cannot be reconciled.
   */
  protected EntityImpl addForAltKey(int keyIndex, EntityImpl srow)
  {
    Key pkey = srow.getAltKey(keyIndex);
    byte postState = srow.getPostState();
    
    // A row without a key value is never put in the key table. Only new or initialized rows are
    // tracked, through the modified list, so they can still be posted.
    if(pkey == null)
    {
      if(postState == Entity.STATUS_NEW || postState == Entity.STATUS_INITIALIZED)
      {
        if(postState == Entity.STATUS_NEW && srow.getContainer() instanceof DBTransaction) 
        {
          // remove from the transaction manager and add it back
          srow.doRemoveFromTransactionManager();
          srow.addToTransactionManager(); 
        }
        addModifiedRow(srow);
      }
      else if(Diagnostic.isOn())
        Diagnostic.println("EntityCache:add WARNING - ignoring row with no primary key");
      return srow;
    }
    
    //lookup the row with this key name
    EntityImpl exists = (EntityImpl)mRows[keyIndex].get(pkey);
    
    // prevent object resurrection.
    if(exists != null && !pkey.equals(exists.getAltKey(keyIndex)))
      exists = null;
    
    boolean foundWithOldPK = false;
    
    // ok, look this row up by the PK as it used to be in the db:
    if(exists == null && keyIndex == 0 && mRowsByOldPK != null) 
    {
      exists = (EntityImpl)mRowsByOldPK.get(pkey);
      if (exists != null) 
        foundWithOldPK = true;
    }
    
    if(exists == null) 
    {
      addInternal(keyIndex, srow, pkey, postState);
      return srow;
    }

    // were we found using the old PK?  if so, then someone must have updated
    // the primary key on one of the objects in the cache.  Let's catch the case
    // where the old PK is now being used in the cache by a NEW entity.
    if(foundWithOldPK)
    {
      // check to see if we merging to ourselves after an update
      if(srow == exists)
      {
        // we already have the pk in mRowsByPK; this must
        // be after a successful postChanges to the DB.  So
        // move it from mRowsByOldPK to mRowsByPK
        mRows[keyIndex].put(pkey, srow);
        srow.setInRowList(true);
        removeRowByOldPK(srow);
        return srow;
      }
      else
      {
        // someone already exists in the cache with the same PK as the
        // object we found in mRowsByOldPK
        if(postState == Entity.STATUS_NEW || postState == Entity.STATUS_INITIALIZED)
        {
          // allow this add - but don't do any other special book-keeping in this case
          if(Diagnostic.isOn())
              Diagnostic.println("EntityCache:add WARNING - new row key matches a PK-modified row");
          addInternal(keyIndex, srow, pkey, postState);
          return srow;
        }
        else if(exists.getPostState() == Entity.STATUS_MODIFIED ||
                exists.getPostState() == Entity.STATUS_UNMODIFIED) 
        {
          exists.merge(srow);
          return exists;
        }
        else if(srow.isAltKeyChanged(keyIndex))
        {
          if(Diagnostic.isOn())
            Diagnostic.println("EntityCache:add WARNING - modified row key matches a PK-modified row");
          mRows[keyIndex].put(pkey, srow);
          if(keyIndex == 0) srow.setInRowList(true);
          return srow;
        }
        else 
        {
          // same logic as in next exists case..
          if(Diagnostic.isOn())
            Diagnostic.println("EntityCache:add WARNING - unmodified row key matches a PK-modified row");
          throw new DeadEntityAccessException(srow.getEntityDef().getName(), pkey);
        }
      }
    }
    // found by the current key
    else
    {
      if(srow == exists)
        return exists;
      
      boolean isEOTransient = getEntityDef().getSource() == null;

      byte s = exists.getPostState();

      // there can only be one... 
      switch (s) 
      {
        case Entity.STATUS_UNMODIFIED:
        case Entity.STATUS_MODIFIED:
          // When an existing unmodified or modified row meets a non-unmodified incoming row, the
          // database decides. If the existing row's original key is still in the table, this is a
          // real duplicate. Otherwise the new row takes the slot.
          if(postState != Entity.STATUS_UNMODIFIED)
          {
            // Transient entities have no table to check, so any such clash is a duplicate.
            if(isEOTransient)
              throwTooManyObjectsException(keyIndex, pkey);
            // We need to check the db now, if the conflicting key has been removed from 
            // the db table, then we can let this add go through and update the cache.
            if(getEntityDef().findFromDatabase(this, mTransaction, keyIndex,
                                                exists.getOrigAltKey(keyIndex)) != null)
            {
              if(Diagnostic.isOn())
              {
                Diagnostic.ASSERT(postState != Entity.STATUS_DELETED && postState != Entity.STATUS_DEAD,
                                   "Deleted or dead entity being added to cache?");
                Diagnostic.println("EntityCache:add ERROR - **new/modified row with same primary key as an existing row**");
              }
              throwTooManyObjectsException(keyIndex, pkey);
            }
            else
            {
              if(Diagnostic.isOn())
              {
                Diagnostic.println("Found a PK conflict, but the row is no longer in");
                Diagnostic.println("DB table.  Everything OK");
              }
              mRows[keyIndex].put(pkey, srow);
              if(keyIndex == 0) 
                srow.setInRowList(true);
              return srow;
            }
          }

          // An unmodified row read from the database cannot be merged into a cached row whose key
          // was changed away from it.
          if(exists.isAltKeyChanged(keyIndex))
          {
            if(Diagnostic.isOn())
              Diagnostic.println("EntityCache:add ERROR - **PK-modifed row with matching row from db**");
            throwTooManyObjectsException(keyIndex, pkey);
          }

          exists.merge(srow);
          break;
          //exists there but dead
        case Entity.STATUS_DELETED:
        case Entity.STATUS_DEAD:
          if(postState == Entity.STATUS_NEW || postState == Entity.STATUS_INITIALIZED)
          {
            if(Diagnostic.isOn())
              Diagnostic.println("EntityCache:add WARNING - new row key matches a removed row");
            // The removed row is kept aside under this key, so removeRowForAltKey can restore it
            // if the new row is later removed.
            addRowByDeletedPK(pkey, exists);
            addInternal(keyIndex, srow, pkey, postState);
            return srow;
          }
          else if(srow.isAltKeyChanged(keyIndex))
          {
            if(Diagnostic.isOn())
              Diagnostic.println("EntityCache:add WARNING - modified row key matches a removed row");
            mRows[keyIndex].put(pkey, srow);
            if(keyIndex == 0) srow.setInRowList(true);
            return srow;
          }
          else 
          {
            // An unmodified row matching a removed row is reported as no longer there.
            if(Diagnostic.isOn())
              Diagnostic.println("EntityCache:add ERROR - unmodified row key matches a removed row");
            throw new DeadEntityAccessException(srow.getEntityDef().getName(), pkey);
          }
        default:
          // An incoming unmodified row whose key belongs to a removed row or a key-changed row is
          // reported as dead rather than as a duplicate.
          if(postState == Entity.STATUS_UNMODIFIED)
          {
            if(keyIndex == 0 && mRowsByDeletedPK != null && ((EntityImpl)mRowsByDeletedPK.get(pkey)) != null)
            {
              if(Diagnostic.isOn())
                Diagnostic.println("EntityCache:add WARNING - unmodified row key matches a new (removed) row");
              throw new DeadEntityAccessException(srow.getEntityDef().getName(), pkey);
            }
            if(keyIndex == 0 && mRowsByOldPK != null && ((EntityImpl)mRowsByOldPK.get(pkey)) != null)
            {
              if(Diagnostic.isOn())
                Diagnostic.println("EntityCache:add WARNING - unmodified row key matches a new (PK-modified) row");
              throw new DeadEntityAccessException(srow.getEntityDef().getName(), pkey);
            }
          }
          if(Diagnostic.isOn())
            Diagnostic.println("EntityCache:add ERROR - **more than one new rows with same primary key**");
          throwTooManyObjectsException(keyIndex, pkey);
      }

      return exists;
    }
  }  
  
  /**
   * New or initialized rows are tracked in the modified list only when added on the primary key,
   * so each row appears there once even if the entity has several alternate keys.
   */
  private void addInternal(int keyIndex, EntityImpl srow, Key pkey, byte postState)
  {
    if((postState == Entity.STATUS_NEW || postState == Entity.STATUS_INITIALIZED) && keyIndex == 0)//add on PK
    {
        if(postState == Entity.STATUS_NEW && srow.getContainer() instanceof DBTransaction) 
        {
          // remove from the transaction manager and add it back
          srow.doRemoveFromTransactionManager();
          srow.addToTransactionManager(); 
        }
        addModifiedRow(srow);
    }
    mRows[keyIndex].put(pkey, srow);
    if(keyIndex == 0)
      srow.setInRowList(true);
  }
  
  /**
   * Gets an instance of the <code>EntityImpl</code> based on a primary
   * key value.
   * @param key the primary key
   * @return an instance of the <code>EntityImpl</code> based on a primary
   * key value
   */
  // finder on PK
  public EntityImpl get(Key key)
  {
    return getForAltKey(0, key);
  }

  /**
   * get an entity from the entity cache using the specified key for searching.
   * if the key is a dummy key with only row handle, we try to retrieve the 
   * entity from the txn cache through the row handle.
   */  
  public EntityImpl getWithHandle(Key key)
  {
    // A null key carrying only a row handle is matched by scanning the modified rows and then the
    // primary-key table. This is linear in the cache size.
    if (key.isNull() && key.getRowHandle()!=null)
    {
      for (int j=0; mModifiedRows!= null && j<mModifiedRows.size(); j++)
      {
        EntityImpl ent = (EntityImpl)mModifiedRows.get(j);
        if (key.getRowHandle().equals(ent.getRowHandle()))
          return ent;
      }
    
      Enumeration ents  = mRows[0].elements();
      
      while (ents.hasMoreElements())
      {
        EntityImpl entToBeCompared = (EntityImpl)ents.nextElement();
        if (key.getRowHandle().equals(entToBeCompared.getRowHandle()))
          return entToBeCompared;
      }
    }  
    return this.get(key);
  }

  /**
   * Looks up the cached EntityImpl for the passed in alternate key.
   */
  public EntityImpl getForAltKey(int keyIndex, Key key)
  {
    return (EntityImpl)mRows[keyIndex].get(key);
  }

  /**
   * This method looks at the number of rows in the cache.
   * @return true if rows exists
   */
  public boolean hasRows()
  {
    return mRows[0].size() > 0;
  }

  /**
   * In the case where a new row was added using a passed in PK, we may
   * find an existing already deleted entity with the same PK.
   * This method adds the deleted row to a table that lets us
   * look it up by that PK.
   */
  protected void addRowByDeletedPK(Key pkey, EntityImpl srow)
  {
    if(mRowsByDeletedPK == null) mRowsByDeletedPK = new HashMap(4);
    mRowsByDeletedPK.put(pkey, srow);
  }

  /**
   * Tables of old and deleted keys are set back to null once emptied, so null checks elsewhere
   * stand for "no entries".
   */
  protected EntityImpl removeRowByDeletedPK(EntityImpl srow)
  {
    //attempt to remove the record we had by its primary key, since it
    //is now in mRows.
    EntityImpl oldRow = null;
    if(mRowsByDeletedPK != null)
    {
      oldRow = (EntityImpl)mRowsByDeletedPK.remove(srow.getPrimaryKey());
      if(mRowsByDeletedPK.size() == 0) 
        mRowsByDeletedPK = null;
    }
    return oldRow;
  }

  protected EntityImpl removeRowByOldPK(EntityImpl srow)
  {
    //attempt to remove the record that we had by its original pk since it is
    //now in mRows
    EntityImpl oldRow = null;
    if(mRowsByOldPK != null)
    {
      oldRow = (EntityImpl)mRowsByOldPK.remove(srow.getOrigAltKey(0));
      if(mRowsByOldPK.size() == 0)
        mRowsByOldPK = null;
    }
    return oldRow;
  }

  // removal on PK
  protected EntityImpl removeRow(EntityImpl srow)
  {
    return removeRowForAltKey(0, srow);
  }
  
  /**
   * Mirrors addForAltKey: it removes the entry only when the table still maps the key to this very
   * row, so a removal never evicts a different row that holds the same key.
   */
  protected EntityImpl removeRowForAltKey(int keyIndex, EntityImpl srow)
  {
    // must be in sync with add
    Key pkey = srow.getAltKey(keyIndex);
    if(pkey == null)
    {
      if(Diagnostic.isOn())
        Diagnostic.println("EntityCache:removeRow WARNING - ignoring row with no primary key");
      return srow;
    }
        
    // Pinning is released only on primary-key removal, so the row can then be garbage collected.
    if (mPinnedRows != null && keyIndex == 0)
    {
      mPinnedRows.remove(srow);
    }
        
    if(mRows[keyIndex].get(pkey) == srow)
    {
      EntityImpl old = (EntityImpl) mRows[keyIndex].remove(pkey);
      if(keyIndex == 0) {
        srow.setInRowList(false);
      
        // If a new row had shadowed a deleted row with the same key, the deleted row goes back in
        // the table once the new row leaves.
        if(mRowsByDeletedPK != null)//restore previously deleted row
        {
          EntityImpl orig = (EntityImpl)(mRowsByDeletedPK.get(pkey));
          if (orig != null)
          {
            mRows[keyIndex].put(pkey, orig);
            orig.setInRowList(true);
            removeRowByDeletedPK(orig);
          }
        }
      }

      return old;
    }
    
    return srow;
  }

  /**
   * Clears all the objects from the cache for this entity.
   */
  protected void clearCache()
  {
    //delete hashtable and reintialize
    initRows();
    mRowsByOldPK = null;
    mRowsByDeletedPK = null;
    mPinnedRows = null;
    mModifiedRows = null;
    resetBatchVariables();
  }

  /**
   * Gets an iteration of all <code>EntityImpl</code>s instances in this cache.
   */
  protected Iterator iterator()
  {
    return new EntityCacheRowIterator(mRows[0]);
  }

  /**
   * Adds a entity listener to receive any events that occur on the entity.
   */
  public void addEntityListener(EntityListener listener)
  {
    WeakVector listeners;

    listeners = getListeners();
    // In a shared transaction, each session context gets its own vector on first registration.
    if (mTransaction.isShared() && listeners == null)
    {
      listeners = new WeakVector(10);
      ((HashMap) mListeners).put(mTransaction.getCurrentSessionContext(),listeners);
    }     
    // Duplicate registrations are ignored so mNumListeners counts distinct listeners. The count is
    // over all session contexts.
    if (!listeners.contains(listener))
    {
      listeners.addElement(listener);
      mNumListeners++;
    }
  }
  
  int getNumListeners()
  {
    return mNumListeners;
  }

  WeakVector getListeners()
  {
    WeakVector listeners;
    if (!mTransaction.isShared())
      listeners = (WeakVector)mListeners;
    else
      listeners = (WeakVector)((HashMap) mListeners).get(mTransaction.getCurrentSessionContext());
    return listeners;
  }
  
  /**
   * Removes the entity listener that is registered to the entity.
   */
  public void removeEntityListener(EntityListener listener)
  {
    WeakVector listeners = getListeners();
    // Throws NullPointerException in a shared transaction when the current session never
    // registered a listener.
    if(listeners.removeElement(listener))
      mNumListeners--;
    //close any statements we might have if this is a 
    //non shared cache without listeners.
    if (!mTransaction.isShared() && listeners.size() == 0)
      closeStatements();
  }
  
  void sendEvent(WeakVector listeners, EntityEvent event)
  {

    EntityListener listener;
    for (int j=0; j < listeners.size(); j++)
    {
      listener = (EntityListener)(listeners.elementAt(j));
      listener.sourceChanged(event);
    }
  }
  
  void sendEventForSharedTrans(Object sessContext, EntityEvent event)
  {
    sendEvent((WeakVector)((HashMap) mListeners).get(sessContext), event);
  }

  protected void deliverEntityEvent(EntityEvent event)
  {
    if (mTransaction.isShared())
    {
      // Only the current session receives the event immediately. Other sessions get it queued on
      // the transaction. Events then propagate to the base entity's cache.
      Iterator iter = ((HashMap) mListeners).keySet().iterator();
      Object currSessContext = mTransaction.getCurrentSessionContext();
      while (iter.hasNext())
      {
        Object sessContext = iter.next();
        //Listeners of the current session context get the event now.
        //For other sessions, the event is queued as pending on the transaction.
        if (sessContext == currSessContext)
            sendEventForSharedTrans(sessContext, event);
        else
            mTransaction.addPendingEvent(sessContext,event);
      }   
    }
    else
    {
      sendEvent((WeakVector)mListeners, event);
    }
    //Now deliver this event on the base entity cache as well
    if(mBaseEntityCache != null) mBaseEntityCache.deliverEntityEvent(event);
  }
  
  // call from Entity
  final void notifyColumnChange(EntityImpl row, int[] columns, Object[] values, boolean markQCDirty)
  {
    // Events are built only when this cache or its base cache has listeners. The event kind codes
    // used are 0 column change, 1 state change, 2 before remove, and 3 before primary-key change.
    if (mNumListeners > 0 || (mBaseEntityCache != null && mBaseEntityCache.getNumListeners() > 0))
    {
      EntityEvent eoEvt = new EntityEvent(row, 0, -1, columns, values );
      eoEvt.setMarkQCDirty(markQCDirty);
      deliverEntityEvent(eoEvt);
    }
  }
  
  final void notifyBeforePKChange(EntityImpl row, int[] columns, Object[] values, Key newKey)
  {
    if (mNumListeners > 0 || (mBaseEntityCache != null && mBaseEntityCache.getNumListeners() > 0))
    {
      deliverEntityEvent(new EntityEvent(row, 3, -1,columns,values,newKey));
    }
  }
  
  // call from Entity
  final void notifyStateChange(EntityImpl row, int oldState)
  {
    if (mNumListeners > 0 || (mBaseEntityCache != null && mBaseEntityCache.getNumListeners() > 0))
    {
      deliverEntityEvent(new EntityEvent(row, 1, oldState,null,null));
    }
  }  

    // call from Entity
    final void notifyBeforeRemove(EntityImpl row, int oldState)
    {
        if (mNumListeners > 0 || (mBaseEntityCache != null && mBaseEntityCache.getNumListeners() > 0))
        {
            deliverEntityEvent(new EntityEvent(row, 2, oldState,null,null));
        }
    }  

  // call on PK change
  protected void replace(EntityImpl srow, Key okey)
  {
    replaceForAltKey(0, srow, okey);
  }
  
  /**
   * Re-keys srow from okey to its current key value. When a posted row's primary key changes, the
   * old key is recorded in mRowsByOldPK so that lookups and adds by the database key still find
   * the row.
   */
  protected void replaceForAltKey(int keyIndex, EntityImpl srow, Key okey)
  {
    EntityImpl exists;

    if(okey != null)
    { // dance to get rid of entry
      if((exists = (EntityImpl)mRows[keyIndex].get(okey)) != null && srow == exists)
      {
        mRows[keyIndex].remove(okey);
        if(keyIndex == 0)
        {
          srow.setInRowList(false);
          srow.doRemoveFromTransactionManager(); //push it out of the TM 
          srow.addToTransactionManager(); //then re add, so we don't have to mess around...
        }
      }
    }
    addForAltKey(keyIndex, srow); 

    // we track the old PK so that when we go to find the entity
    // later, we can play by the old rules
    if( (okey != null) 
        && srow.getPostState() == Entity.STATUS_MODIFIED
        && srow.isAltKeyChanged(0) 
        && (mRowsByOldPK == null || mRowsByOldPK.get(srow.getOrigAltKey(0)) == null) ) 
    {
      if(mRowsByOldPK == null) 
        mRowsByOldPK = new HashMap(4);
      
      mRowsByOldPK.put(okey, srow); 
    }
  }

  /**
   * Returns the cached select statement for the primary key, or null if there
   * is no reusable one.
   */
  protected PreparedStatement getPreparedSelectStatement(boolean lock)
  {
    return getPrepSelStmtForAltKey(0, lock);
  }

  /**
   * Returns null when statements are single-use for this entity or the cached statement is marked
   * single-use, so callers prepare a new one.
   */
  protected PreparedStatement getPrepSelStmtForAltKey(int keyIndex, boolean lock) 
  {
    // key statements are not reused for this entity
    if (mEntityDef.isSingleUseKeyStatement())
      return null;

    // The lock statement is shared by all key indexes. Select statements are kept one per
    // alternate key.
    PreparedStatement stmt = lock ? mLockStatement : mStatement != null ? mStatement[keyIndex] : null;
    return (stmt == null || mTransaction.isSingleUseStatement(stmt)) ? null : stmt;
  }

  protected PreparedStatement createPreparedStatement(String sqlString, boolean lock, int noRowsPrefetch)
  {
    return createPrepStmtForAltKey(sqlString, 0, lock, noRowsPrefetch);
  }

  /**
   * Using the passed in string this method creates a prepared statement and stores
   * it this cache for later processing.
   * @param sqlString is the sql string used to perform the selects.
   * @param lock when true specifies that this is a select for upate call
   * @return a valid prepared statement generated from the passed in string representing the SQL to execute
   */
  protected PreparedStatement createPrepStmtForAltKey(String sqlString, int keyIndex, boolean lock, int noRowsPrefetch)
  { 
    PreparedStatement stmt = getPrepSelStmtForAltKey(keyIndex, lock);
    // close the statement if it is already open before replacing it.
    closeStatement (stmt, keyIndex);
    stmt = mTransaction.createReUsePreparedStatement(sqlString, noRowsPrefetch);
    mTransaction.getSQLBuilder().doStatementSetBindingStyle(stmt,mEntityDef.getBindingStyle());
    if(lock) {
      mLockStatement = stmt;
    }
    else {
      if (mStatement == null)
        mStatement = new PreparedStatement[getEntityDef().getAltKeyCount()];
      mStatement[keyIndex] = stmt;
    }
    return stmt;
  }

  PreparedStatement createRefreshPreparedStatement(String sqlString)
  {
    PreparedStatement stmt = mTransaction.createReUsePreparedStatement(sqlString, 1);
    mTransaction.getSQLBuilder().doStatementSetBindingStyle(stmt,mEntityDef.getBindingStyle());

    return stmt;
  }

    // operation: 1 insert, 2 update, 3 delete
    protected boolean isBatchable(int operation)
  {
    boolean batchable=false;
    switch (operation)
    {
      case 1:
        batchable = mInsertStatement != null ? true :
          (mBatchMode && mInsertCount > mEntityDef.mBatchThreshold);
        break;
      case 2:
        { 
          // With locking mode 3, deletes are never batched, and updates are batched only when the
          // entity has a change indicator column.
          if ((mTransaction.getLockingMode() == 3) &&
             !(getEntityDef().getChangeIndicatorColumn() != null))
              batchable=false;
          else
              batchable = mUpdateStatement != null ? true :
                  (mBatchMode && mUpdateCount > mEntityDef.mBatchThreshold);
          break;
        }
      case 3:
        {
          if (mTransaction.getLockingMode() == 3) 
              batchable=false; 
          else
              batchable =  mDeleteStatement != null ? true :
                  (mBatchMode && mDeleteCount > mEntityDef.mBatchThreshold);
          break;
        }
    }
    return batchable;
  }

  /**
   * The insert and update attribute lists are built once from the bit sets and cached until
   * resetBatchVariables. Any other code gets all persistable attributes. The bit set must be
   * non-null when the cache is empty.
   */
  AttributeDefImpl[] getBatchAttributes(int oper)
  {
    AttributeDefImpl[] pAttrs = mEntityDef.getPersistableAttributeDefImpls();
    int count = pAttrs.length;
    switch (oper)
    {
      case 1:
        if (mBatchInsertAttrs == null)
        {
          ArrayList al = new ArrayList(count);
          for (int i = 0; i < count; i++)
            if (mBatchInsertBits.get(pAttrs[i].mIndex))
              al.add(pAttrs[i]);
          mBatchInsertAttrs = 
              (AttributeDefImpl[])al.toArray(new AttributeDefImpl[al.size()]);
        }
        return mBatchInsertAttrs;

      case 2:
        if (mBatchUpdateAttrs == null)
        {
          ArrayList al = new ArrayList(count);
          for (int i = 0; i < count; i++)
            if (mBatchUpdateBits.get(pAttrs[i].mIndex))
              al.add(pAttrs[i]);
          mBatchUpdateAttrs = (AttributeDefImpl[])
                                  al.toArray(new AttributeDefImpl[al.size()]);
        }
        return mBatchUpdateAttrs; 
    }
    return pAttrs;
  }

  PreparedStatement getBatchStatement(int oper)
  {
    switch (oper)
    {
    case 1:
      return mInsertStatement;

    case 2:
      return mUpdateStatement; 
    case 3:
      return mDeleteStatement;
    }
    return null;
  }

  void cacheBatchStatement(PreparedStatement stmt, int oper)
  {
    switch (oper)
    {
    case 1:
      mInsertStatement = stmt;
      break;

    case 2:
      mUpdateStatement = stmt; 
      break;

    case 3:
      mDeleteStatement = stmt;
      break;
    }
  }

  void freeStatement(PreparedStatement stmt, int keyIndex)
  {
    if(stmt != null && mTransaction.isSingleUseStatement(stmt))
      closeStatement(stmt, keyIndex);
  }

  protected void closeStatements() 
  {
    if (mStatement != null)
    {      
      for(int j=0; j < mStatement.length; j++)
        closeStatement(mStatement[j], j);
    }
    
    closeLockStatement();

    closeBatchStatements();

    closeStatement(mEffDtDateDayAddStatement, -1);
     
    mEffDtDateDayAddStatement = null;
  }

  void closeFreeStatements()
  {
    if (mStatement != null)
    {
      for(int j=0; j < mStatement.length; j++)
        closeStatement(mStatement[j], j);
    }

    closeLockStatement();

    closeFreeBatchStatements();

    closeStatement(mEffDtDateDayAddStatement, -1);

    mEffDtDateDayAddStatement = null;
  }

  void closeLockStatement()
  {
    closeStatement(mLockStatement, 0);
  }

  void closeBatchStatements()
  {
    if (mUpdateStatement != null)
    {
      closeStatement(mUpdateStatement, -1);
      mUpdateStatement = null;
    }

    if (mInsertStatement != null)
    {
      closeStatement(mInsertStatement, -1);
      mInsertStatement = null;
    }

    if (mDeleteStatement != null)
    {
      closeStatement(mDeleteStatement, -1); 
      mDeleteStatement = null;
    }
  }

  /**
   * Closes only batch statements with no pending rows, so a batch under way keeps its statement.
   */
  void closeFreeBatchStatements()
  {
	if (mUpdateStatement != null && mUpdateCount == 0)
	{
	  closeStatement(mUpdateStatement, -1);
	  mUpdateStatement = null;
	}
	
	if (mInsertStatement != null && mInsertCount == 0)
	{
	  closeStatement(mInsertStatement, -1);
	  mInsertStatement = null;
	}
	
	if (mDeleteStatement != null && mDeleteCount == 0)
	{
	  closeStatement(mDeleteStatement, -1);
	  mDeleteStatement = null;
	}
  }


  /**
   * Close errors are ignored. A keyIndex of -1 means a statement not held in mStatement or
   * mLockStatement, so no field is cleared.
   */
  void closeStatement(PreparedStatement stmt, int keyIndex)
  {
    if(stmt == null) return;

    if(Diagnostic.isOn())
      Diagnostic.println("EntityCache close prepared statement");

    try {
      mTransaction.closeStatement(stmt, true);
    } catch (Exception ex) {}

    if (keyIndex >= 0)
    {
      if (stmt == mLockStatement) {
        mLockStatement = null;
      } else {
        if(mStatement != null && stmt == mStatement[keyIndex]) {
          mStatement[keyIndex] = null;
        }
      }
    }
  }
  
  //Returns the unposted rows whose attributes at fKeyIndexes qualify for rowFilter:
  //new rows (unless modifiedOnly) and modified rows whose posted values do not qualify.
  //Without fKeyIndexes, the new rows are returned unless modifiedOnly.
  ArrayList findUnpostedRows(int[] fKeyIndexes, RowFilter rowFilter, boolean modifiedOnly)
  {
    ArrayList ents = new ArrayList();
    EntityImpl ent = null;
    Object[] paramValues = null;

    for (int j=0; (mModifiedRows != null && j < mModifiedRows.size()); j++)
    {
      ent = (EntityImpl) mModifiedRows.get(j);
      byte postState = ent.getPostState();
      boolean isModified = postState == Entity.STATUS_MODIFIED ? true : false;
      if ((modifiedOnly == false && postState == Entity.STATUS_NEW)
          || isModified)
      {
        //lets do them by key
        if (fKeyIndexes != null)
        {
          paramValues = new Object[fKeyIndexes.length];
          for (int i = 0; i < fKeyIndexes.length; i++)
            paramValues[i] = 
                ent.getAttributeInternal(fKeyIndexes[i]);

          if (rowFilter.paramQualifies(paramValues))
          {
            //must do other check for modified object key if its key qualified!
            if (isModified)
            {
              Object[] postedValues = new Object[fKeyIndexes.length];
              for (int i = 0; i < fKeyIndexes.length; i++)
                postedValues[i] = ent.getPostedAttribute(fKeyIndexes[i]);
              
              //only include it if the posted values do not qualify yet
              if (!rowFilter.paramQualifies(postedValues))
                ents.add(ent);
            }
            else
              ents.add(ent);
          }
        }
        else if (postState == Entity.STATUS_NEW)
          ents.add(ent);
      }
    }
    
    return ents;
  }
  
  /**
   * The row's own flag prevents duplicates without searching the list.
   */
  void addModifiedRow(EntityImpl row)
  {
    if(row.isInModifiedList()) return;
    if (mModifiedRows == null)
    {
      mModifiedRows = new ArrayList();
    }
    mModifiedRows.add(row);
    row.setInModifiedList(true);
  }
  
  void removeModifiedRow(EntityImpl row)
  {
    if(!row.isInModifiedList()) return;
    int indx;
    if (mModifiedRows != null)
    {
      indx = mModifiedRows.indexOf(row);
      if (indx >= 0)
        mModifiedRows.remove(indx);
    }
    row.setInModifiedList(false);
  }
  
  ArrayList getModifiedRows()
  {
    return mModifiedRows;
  }

  void dump(Writer out)
  {
    Iterator iter = iterator();
    EntityImpl ent = null;
    PrintWriter pw = new PrintWriter(out, true);
    pw.println(CACHE_DOTS +" Entity cache listing " + CACHE_DOTS);
    while (iter.hasNext())
    {
      ent = (EntityImpl) iter.next();
      ent.dump(out);
    }
    pw.println(CACHE_DOTS +" ("+mRows[0].size()+") entries "+CACHE_DOTS);
  }

  void showCursorUsage(Writer out)
  {
    PrintWriter pw = new PrintWriter(out, true);

    pw.println("\tFault-in statement " + ((mStatement != null && mStatement[0] != null) ? "OPEN" : "is NULL") );
    pw.println("\tLock statement " + (mLockStatement == null ? "is NULL" : "OPEN"));

    if(mEffDtDateDayAddStatement != null)
      pw.println("\tDate computation statement for effective dates OPEN" );
    
  }

  /**
   * Each entity goes into a given batch list once. The contains check is linear in the list size.
   */
  void addToBatchList(int operation, Entity en)
  {
    switch (operation)
    {
    case 1:
      if (mBatchedInsertList == null) {
        mBatchedInsertList = new ArrayList();
      } 
      else if (mBatchedInsertList.contains(en)) {
        return;
      }
      mBatchedInsertList.add(en);
      break;
    case 2:
      if (mBatchedUpdateList == null) {
        mBatchedUpdateList = new ArrayList();
      }
      else if (mBatchedUpdateList.contains(en)) {
        return;
      }
      mBatchedUpdateList.add(en);
      break;
    case 3:
      if (mBatchedDeleteList == null) {
        mBatchedDeleteList = new ArrayList();  
      }
      else if (mBatchedDeleteList.contains(en)) {
        return;
      }
      mBatchedDeleteList.add(en);
      break;
    }
  }

  /**
   * Clearing counts, bit sets and lists and closing batch statements together keeps the batch
   * state consistent. The cached attribute arrays are rebuilt from new bit sets.
   */
  void resetBatchVariables()
  {
    mBatchUpdateBits = null;
    mBatchInsertBits = null;
    mBatchUpdateAttrs = null;
    mBatchInsertAttrs = null;
    mUpdateCount = 0;
    mInsertCount = 0;
    mDeleteCount = 0; 
    closeBatchStatements();
    mBatchedInsertList = null;
    mBatchedUpdateList = null;
    mBatchedDeleteList = null;
  }

  /**
   * Posts the batched rows for one operation (1 insert, 2 update, 3 delete) and returns the
   * exceptions collected, or null when every row posted. On a failure, the rows before the failing
   * one are treated as posted, the failing row is dropped from the batch, and the rest are posted
   * again through postChanges, which may build a new batch; the loop repeats until no rows remain.
   */
  ArrayList doBatch(int operation, TransactionEvent te)
  {
    ArrayList exArr = null;
    ArrayList curList = null;
    PreparedStatement stmt = null;
    ArrayList orgList = null;
    ArrayList postList = null;
       
    switch (operation)
    {
    case 1:
      // The list is cloned because failures remove rows from curList while the original list stays
      // as the batched list until it is replaced.
      curList = (ArrayList) mBatchedInsertList.clone();
      orgList = mBatchedInsertList;
      stmt = mInsertStatement;
      break;

    case 2:
      curList = (ArrayList) mBatchedUpdateList.clone();
      orgList = mBatchedUpdateList;
      stmt = mUpdateStatement; 
      break;
      
    case 3:
      curList = (ArrayList) mBatchedDeleteList.clone();
      orgList = mBatchedDeleteList;
      stmt = mDeleteStatement;
      break;
    }
    int curSize;
    if (curList != null)
    {
      do
      { 
        curSize = 0;
        postList = null;
        try
        {
          // Throws NullPointerException if the list for this operation was never created, since
          // clone() runs on it before this point.
          mTransaction.getSQLBuilder().executeBatch (stmt);
          //all rows in the batch were posted; they are refreshed below
          postList = curList;
          curList = null;
        }
        catch (SQLException e) 
        {
          if (Diagnostic.isOn()) 
          {
            Diagnostic.println("EntityCache.doBatch failed...");
            Diagnostic.printStackTrace(e);
          }
          
          int count = 0;
          try
          {
            // The update count after a failed batch is taken as the index of the failing row. For
            // example, a count of 2 means rows 0 and 1 were posted and row 2 failed.
            count = stmt.getUpdateCount();
          }
          catch (SQLException upce)
          {
          }
          // A count of 0 is valid here: the first row failed and nothing was posted. A negative
          // count does not identify the failing row, so one exception is recorded for the batch
          // and no row is re-posted.
          if (count >= 0) //count CAN be 0!
          {
            EntityImpl failedEO = (EntityImpl) curList.get(count);
            if (Diagnostic.isOn()) 
            {
              Diagnostic.println("Batch operation: "+operation);
              Diagnostic.println("Entity type that failed:"+getEntityDef().getName());
              Diagnostic.println("getUpdateCount()="+count);
              if (failedEO != null)
                Diagnostic.println("Entity Key :"+ failedEO.getKey());
              if (e.getNextException() != null)
                Diagnostic.println("more sqlerrors on stack");
            }

            if (exArr == null)
              exArr = new ArrayList(4);

            if (failedEO != null)
            {
              RowDMLException rex =
                new RowDMLException(operation, e.getMessage(), e, 
                                    failedEO, 
                                    failedEO.getEntityDef().getFullName());
              rex.setEntityRow(failedEO, failedEO.getEntityDef().getFullName());
              rex.setEntityRowHandle(failedEO.getTransPostHandle());
              exArr.add(rex);
            }
            else
              exArr.add(new DMLException(operation, e.getMessage(), e));
              
            // Removes count + 1 rows from the front: the posted ones go to postList, and the
            // failing one is discarded. For example, with count 2 and 5 rows, rows 0 and 1 are
            // refreshed, row 2 is dropped, and rows 3 and 4 are re-posted.
            postList = new ArrayList(count); 
            for (int i = 0; i < count + 1; i++)
            { 
              Object posted = curList.remove(0); //the failed row is removed as well

              if(i < count)
                postList.add(posted);
            }
            
            // Stops as soon as the number of exceptions reaches the transaction threshold. The
            // return from finally below repeats this check after the posted rows are refreshed.
            if (exArr.size() == mTransaction.getBatchPostExceptionThreshold())
            {
              return exArr;
            }
          }
          else
          {
            if (exArr == null)
              exArr = new ArrayList(4);
            exArr.add(new DMLException(operation, e.getMessage(), e));
            curList = null;
          }
        }
        finally
        {
          //Cycle through the posted array, and refresh them.
          if (postList != null)
          {
            for (int i = 0; i < postList.size(); i++)
            {
              EntityImpl eo = (EntityImpl) postList.get(i);
              eo.doRefreshAfterBatch(te);
            }
          }    
          // A return inside finally replaces any exception still propagating from the try block.
          if (exArr != null && exArr.size() == mTransaction.getBatchPostExceptionThreshold())
            return exArr;

          //rows left in curList after a failure still need to be posted.
          curSize = curList != null ? curList.size() : 0;
          if (curSize > 0)
          {
            //Put the remaining rows back into the batched list and reset the
            //statement, which is closed here.
            closeStatement(stmt, -1);   
            switch (operation)
            {
              case 1:
                mBatchedInsertList = curList;
                mInsertStatement = null;
                break;

              case 2:
                mBatchedUpdateList = curList;
                mUpdateStatement = null;
                break;
              
              case 3:
                mBatchedDeleteList = curList;
                mDeleteStatement = null;
                break;
            }
              
            //post the remaining entities again.
            for (int i = 0; i < curSize; i++)
            {
              EntityImpl eo = (EntityImpl) curList.get(i);
              eo.postChanges(te);
            }
            
            //at this point we need to again refresh our use of curList & stmt...
            switch (operation)
            {
              case 1:
                curList = mBatchedInsertList;
                stmt = mInsertStatement;
                break;

              case 2:
                curList = mBatchedUpdateList;
                stmt = mUpdateStatement;
                break; 
              case 3:
                curList = mBatchedDeleteList;
                stmt = mDeleteStatement;
                break; 
            } 
          }   
        } 
      }
      while (curSize > 0);
    }
    
    return exArr;
  }

  //the current time from the transaction, or the local time without one.
  protected Timestamp getCurrentDbTime()
  {
    if (mTransaction != null)
      return mTransaction.getCurrentDbTime();
    else
      return new Timestamp(System.currentTimeMillis());
  }

  public boolean isAssociationAccessorRetained()
  {
    // -1 means not set here, so the value comes from the entity definition. 1 and 0 are local
    // overrides.
    return (mAssociationAccessorRetained == -1)
     ? getEntityDef().isAssociationAccessorRetained()   // inherit from entity def
     : mAssociationAccessorRetained == 1;       // use locally overridden value
  }

  public void setAssociationAccessorRetained(boolean retained)
  {
    // override inherited value:
    mAssociationAccessorRetained = retained ? 1 : 0;

    // side-effect: ensure this entity cache has the
    // appropriate entries in its dynamic entity table for accessors.
    if(retained)
      processAssociationAccessors();
  }

  //Adds a dynamic result attribute for each association accessor attribute.
  void processAssociationAccessors()
  {
    AttributeDef[] attrDefs = mAttrDefs != null ? mAttrDefs
                                                : getEntityDef().getAttributeDefs();
    for(int j=0; j<attrDefs.length; j++)
    {
      AttributeDef attrDef = attrDefs[j];
      int attrKind = attrDef.getAttributeKind();
      // Attribute kinds 2 and 6 get a dynamic result attribute named after the accessor. It is
      // added only when no attribute with that name exists yet.
      if((attrKind == 2) ||
         (attrKind == 6) )
      {
        String dynAttrName = assocAccResultAttrName(attrDef);
        AttributeDef assocAccResultAttr = lookupAttributeDef(dynAttrName);
        if(assocAccResultAttr == null)
        {
          assocAccResultAttr = addDynamicAttribute(dynAttrName); //this adds the same name but in the dyn list...
        }
      }
    }
  }

  // create an attribute for each view accessor.
  void processViewAccessors()
  {
    ArrayList viewAccessors = getEntityDef().getViewAccessors();
    for (int i = 0; viewAccessors != null && i < viewAccessors.size(); i++)
    { 
      AttributeDefImpl attrDef =
          new AttributeDefImpl(((ViewAccessorDef)viewAccessors.get(i)).
                               getName(), null, null, null,
                               (byte)2,
                               false, false, false, false, false,
                               (byte)0, getAttributeCount(), 
                               java.sql.Types.VARCHAR,(byte)4, Object.class,
                               null);
      attrDef.setAttributeKind((byte)7);
      addAttributeDef(attrDef); 
    }
  }

  static String assocAccResultAttrName(AttributeDef attrDef)
  {
    return attrDef.getName() + "__association_result__";
  }

  public AttributeDef[] getAttributeDefs()
  {
    return getAttributeDefImpls();
  }
 
  public AttributeDefImpl[] getAttributeDefImpls()
  {
    AttributeDefImpl[] baseAttrDefs;
    if(mAttrDefs != null) baseAttrDefs = mAttrDefs;
    else
      baseAttrDefs = getEntityDef().getAttributeDefImpls();
    
    if (mDynAttrDefs == null)
      return baseAttrDefs;

    int  j, attrDefsLen, baseAttrDefLen;

    // Dynamic attributes come after the base ones, so a dynamic attribute's index is the base
    // count plus its list position.
    attrDefsLen = getAttributeCount();
    baseAttrDefLen = baseAttrDefs.length;
    AttributeDefImpl[] attrDefs = new AttributeDefImpl[attrDefsLen];

    //First fill in the base ones
    System.arraycopy(baseAttrDefs, 0, attrDefs, 0, baseAttrDefLen);
    //Next, if there are any dynamic ones, add those to the "end"
    for(j=0; j<mDynAttrDefs.size(); j++)
      attrDefs[j+baseAttrDefLen] = (AttributeDefImpl)mDynAttrDefs.get(j);
    
    return attrDefs;
  }

  //Will return the total # of base attributes.
  public int getBaseAttributeCount()
  {
    return mAttrDefs != null ? mAttrDefs.length 
                                 : getEntityDef().getAttributeCount();
  }

  public int getAttributeCount()
  {
    int attrCount = getBaseAttributeCount();
    if (mDynAttrDefs != null) attrCount += getDynamicAttributeCount();

    return attrCount;
  }

  //Names are compared by identity after interning.
  public AttributeDef lookupAttributeDef(String name)
  {
    // Names are interned because the matching below compares by reference. Stored names must be
    // interned too, as addDynamicAttribute does.
    name = name.intern(); 
    AttributeDef attrDef;
    if (mAttrDefs != null)
    {
      for(int j=0; j < mAttrDefs.length; j++)
      {
        attrDef = mAttrDefs[j];
        if(attrDef.getName() == name)
          return attrDef;
      }
      attrDef = null;
    }
    else
      attrDef = getEntityDef().lookupAttributeDef(name);
      
    if( attrDef == null && mDynAttrDefs != null)
    {
      for(int j=0; j < mDynAttrDefs.size(); j++)
      {
        attrDef = (AttributeDef)mDynAttrDefs.get(j);
        if(attrDef.getName() == name)
          return attrDef;
      }
      attrDef = null;
    }
    return attrDef;
  }
 
  public AttributeDef findAttributeDef(String name)
  {
    AttributeDef attrDef = lookupAttributeDef(name);
    if(attrDef != null)
      return attrDef; 
    throw new NoDefException(131, name, getEntityDef().getName());
  }

  /**
   * Returns null for an index past the dynamic attributes rather than throwing.
   */
  public AttributeDef getAttributeDef(int index)
  {
    int i = getBaseAttributeCount();
    if(index < i)
    {
      return mAttrDefs != null ? mAttrDefs[index] 
                               : getEntityDef().getAttributeDef(index);
    }
    index -= i;
    return mDynAttrDefs != null && index < mDynAttrDefs.size() 
            ? (AttributeDef)mDynAttrDefs.get(index) : null;
  }
 
  public int getAttributeIndexOf(String name)
  {
    AttributeDef attrDef = lookupAttributeDef(name);
    return attrDef == null ? -1 : attrDef.getIndex();
  }
 
  /**
   * Appends to a local copy of the attribute array, so the entity definition's shared array is not
   * changed. The new attribute's index is the old length.
   */
  void addAttributeDef(AttributeDefImpl attrDef)
  {
    AttributeDefImpl[] oldAttrDefs;
    if( mAttrDefs == null)
      oldAttrDefs = getEntityDef().getAttributeDefImpls();
    else
      oldAttrDefs = mAttrDefs;
    int len = oldAttrDefs.length;
    AttributeDefImpl[] newAttrDefs = new AttributeDefImpl[len+1];

    System.arraycopy(oldAttrDefs, 0, newAttrDefs, 0, len);
    attrDef.setIndex(len);
    newAttrDefs[len] = attrDef;
    mAttrDefs = newAttrDefs;
  }

  void personalizeAttributeDef(PDefAttribute pAttr)
  {
    AttributeDefImpl attrDef = (AttributeDefImpl)findAttributeDef(pAttr.getName());
    //Copy it in case we are still using the shared one...
    AttributeDefImpl attrDefCopy = new AttributeDefImpl();
    attrDefCopy.cloneAttribute(attrDef);
    pAttr.applyAttributePersonalization(attrDefCopy);
    
    if(mAttrDefs == null)//then create a local copy of the attribute array
    {
      AttributeDefImpl[] oldAttrDefs = getEntityDef().getAttributeDefImpls();
      int len = oldAttrDefs.length;
      mAttrDefs = new AttributeDefImpl[len];
      System.arraycopy(oldAttrDefs, 0, mAttrDefs, 0, len);
    }
    mAttrDefs[attrDef.getIndex()] = attrDefCopy;

  }

  int getDynamicAttributeCount()
  {
    return mDynAttrDefs == null ? 0 : mDynAttrDefs.size();
  }

 public AttributeDef addDynamicAttribute(String attrName)
  {
    if (mDynAttrDefs == null)
      mDynAttrDefs = new ArrayList(4);
    attrName = attrName.intern();
      // The index is the attribute count before adding, which is the new attribute's position
      // after the base and earlier dynamic ones.
      AttributeDefImpl attrDef = new AttributeDefImpl(attrName, null, null, null,
                               (byte)2,
                               false, false, false, false, false,
                               (byte)0, getAttributeCount(),
                               java.sql.Types.VARCHAR,(byte)4, Object.class,
                               null);
    mDynAttrDefs.add(attrDef);
    return attrDef; 
  }

  public oracle.jbo.rules.JboValidatorInterface 
                                    lookupValidator(String name,boolean localOnly)
  {
    ArrayList vals = mValidators;
    if(vals != null && vals.size() > 0)
    {
      JboValidatorInterface val;
      for(int j=0; j < vals.size(); j++)
      {
        val = (JboValidatorInterface)vals.get(j);
        if ( val instanceof JboValidatorHints &&
             name.equals( ((JboValidatorHints)val).getName() ) ) 
          return val;
      }
    }
    
    if(localOnly)
      return null;

    return getEntityDef().lookupValidator(name);
  }


  /**
   * Only named validators are personalized. A local validator is replaced in place. One found only
   * on the entity definition is added to this cache's list.
   */
  void personalizeValidator(JboValidatorHints persValidator)
  {
    //only named validators can be personalized
    String name = persValidator.getName();
    if (name == null)
      return;

    JboValidatorInterface iVal = lookupValidator(name, true);
    boolean isLocal = true;
    if (iVal == null) //didn't find it in our local list, then check the entity def
    {
     iVal = getEntityDef().lookupValidator(name);
     isLocal = false;
    }
  
    if (iVal instanceof JboValidatorHints)
    {
      JboValidatorHints orgVal = (JboValidatorHints)iVal;
      JboValidatorHints changedVal = persValidator.applyValidatorPersonalization(orgVal);
      replaceValidator(orgVal,changedVal);
    }
  }

  public ArrayList getValidators()
  {
    return mValidators;
  }

  public void addValidator(JboValidatorInterface aValidator)
  {
    if(aValidator instanceof AbstractValidator)
      ((AbstractValidator)aValidator).resolve(this, this, getResourceBundleDef());

    if(aValidator instanceof JboMethodValidator)
      ((JboMethodValidator)aValidator).setObjectMethod(getEntityDef().getRowClass(), null);

    if (mValidators == null)
    {
      //lazily take the entity def's validators
      ArrayList vals = getEntityDef().getValidators();
      if(vals == null)
        mValidators = new ArrayList(4);
      else
        mValidators = vals;

    }
    mValidators.add(aValidator);
  }

  void replaceValidator(JboValidatorInterface orgVal, JboValidatorInterface changedVal)
  {
    if (mValidators == null)
    {
      //lazily take the entity def's validators
      ArrayList vals = getEntityDef().getValidators();
      if(vals == null)
        mValidators = new ArrayList(4);
      else
        mValidators = vals;
    }
    int indx;
    indx = mValidators.indexOf(orgVal);
    if (indx >= 0)
      mValidators.set(indx,changedVal);
    else
      mValidators.add(changedVal);
  }

  /**
   * Validates the row provided against the validators
   * registered with this cache.
   */
  public void validate(EntityImpl validateEntity)
  {
    EntityDefImpl entDef = getEntityDef();
    entDef.validate(validateEntity, mValidators);
  }

    //This translates the related usageName and the defFullName
    //into the local view instance name.
    private String getLocalViewInstanceName(String usageName)
    {
      // For example, definition "a.b.Emp" with usage "Dept" gives
      // "_LOCAL_VIEW_USAGE_a_b_Emp_Dept".
      return "_LOCAL_VIEW_USAGE_" + getDefFullName().replace('.','_') + "_" + usageName;
    }
  
    //Finds the local view object for the view accessor usage in the root
    //application module, or creates it there.
    protected ViewObject findOrCreateLocalViewObject(String usageName)
    {
      ViewObject vo;
      
      String voName = getLocalViewInstanceName(usageName);
      ApplicationModule am = getDBTransactionImpl().getRootApplicationModule();
      vo = am.findViewObject(voName);
      if (vo == null)
        vo = am.createViewObject(voName, getEntityDef().findViewAccessorByName(usageName).getViewDefFullName());
        
      return vo;
    }
  
    //with the app module name, and view object name passed in...
    public static RowSetIterator getRSI(DBTransaction trans, String amUsageName, String voName, String rsiName)
    {
      ApplicationModule am = 
            MetaObjectManager.findApplicationModule(amUsageName, 
                                                   (ApplicationModuleImpl)(trans.getRootApplicationModule()));

      ViewObject vo = am.findViewObject(voName);
      if (vo == null)
        throw new NoDefException(111, voName);

      RowSetIterator rsi = vo;
      //if a name was given, find or create the named iterator
      if (rsiName != null) //else use the view object itself
      {
        rsi = vo.findRowSetIterator(rsiName);
        if (rsi == null)
          rsi = vo.createRowSetIterator(rsiName);
      }
      
      return rsi;
    }

  //Not only do we create the statement but we cache it...
  protected PreparedStatement getEffDtDateDayAddStatement()
  {
    if (mEffDtDateDayAddStatement == null)
         mEffDtDateDayAddStatement = createEffDtDateDayAddStatement();

    return mEffDtDateDayAddStatement;
  }

  /**
   * Any cached statement is closed first. The caller keeps the new one;
   * getEffDtDateDayAddStatement stores it.
   */
  protected PreparedStatement createEffDtDateDayAddStatement()
  {
    PreparedStatement stmt = mEffDtDateDayAddStatement;
    if (stmt != null)
      closeStatement(stmt, -1);
      
    String sqlString = mTransaction.getSQLBuilder().buildEffDtDateDayAddStatement();
    stmt = mTransaction.createReUsePreparedStatement(sqlString, 1);
    return stmt;
  } 

  
}

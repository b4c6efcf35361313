package oracle.jbo.server;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidOwnerException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.domain.DomainOwnerInterface;

public class EntityImpl extends RowImpl implements DomainOwnerInterface, Entity
{
  // Instance members
  private Object mContainer;
  SparseArrayInterface mData;
  SparseArray mTransOrigData;   // Keeps track of the original data for current transaction
  SparseArray mOrigData;       // Keeps track of the original data of changed attributes
  private BitSet mAttrsToValidate; // Attributes that need validation
  private BitSet mChanged;
  private int mChangedCount;

  private Object[] mDynAttrData;

  private byte mState;        // Post IUD
  private byte mEffectiveState;
  private byte mValidated;
  private byte mPKChanged;
  private byte mInCache;      // Membership in EntityCache
  private boolean mLocked;
  private byte mInitState;

  /**
   * Reference to DBTransactionImpl.
   */
  private DBTransaction mDBTransaction;
  private EntityCache mEntityCache;

  /**
   * Reference to the EntityDefImpl.
   */
  EntityDefImpl mEbi;

  // List of ListBindings's
  private ArrayList mListBindings;

  /**
   * Sets the value of the attribute at the given index and maintains the
   * entity state, original values, alternate keys, containership and
   * cascade updates. Restores the previous value if a later step fails.
   */
  void setAttributeValueInternal(final int attr, Object value)
  {
    byte currentState = getPostState();
    final EntityDefImpl ebi = getEntityDef();

    // States 3 (deleted) and 4 (dead)
    final boolean isStateDeleted = currentState == 3 ||
                                    currentState == 4;

    if( isStateDeleted )
    {
      //Must not allow changes to delete/dead entity.
      throw new DeadEntityAccessException(ebi.getName(),getPrimaryKey());
    }

    int baseAttrCount = getBaseAttributeCount();

    // Indexes at or above the base attribute count address dynamic attributes and skip all state,
    // key and cache handling.
    if (attr >= baseAttrCount)
    {
      setDynamicAttributeValue(attr - baseAttrCount, value);
      return;
    }

    final AttributeDefImpl attrDefObj = (AttributeDefImpl)ebi.mAttrAccessors.get(attr);
    boolean bPkChanged = false;
    final boolean isPKAttr = attrDefObj.isPrimaryKey();
    if( isPKAttr )
    {
      bPkChanged = true;
    }

    Key oldKey = bPkChanged ? getPrimaryKey() : null;
    final boolean isCascadeUpdateParticipant = attrDefObj.isCascadeUpdateParticipant();

    // Locking mode 1 is pessimistic
    final boolean isPessimisticLock = getDBTransaction().
                                            getLockingMode() == 1;

    // State -1 is initialized
    final boolean isStateInitialized = (currentState == -1);

    if (isStateInitialized)
    {
      setState((byte) 0);
      currentState = 0;
    }

    // A clean or dirty entity must be locked or have all its attributes before a persistent
    // attribute changes. Pessimistic mode locks now; otherwise the row is fully populated so that
    // the original values are complete.
    if ((currentState != 0) &&
        (attrDefObj.mKind == 0) &&
          !isLocked())
    {
      // A primary-key attribute set while there is no key yet means the row is being set up, so it
      // is treated as new and not read from the database.
      if ((bPkChanged) && (oldKey == null))
      {
        setState((byte) 0);
        currentState = 0;
      }
      else if (isPessimisticLock)
      {
       lock();
      }
      else if (!isAttributePopulated(attr))
      {
        populate(0);
      }
     }
    else if (currentState == 1 && isLocked())
    {
       // Locked clean entity: register with the transaction
       addToTransactionManager();
    }


    HashMap cascadeUpdateList = null;
    if (isCascadeUpdateParticipant)
    {
      cascadeUpdateList = new HashMap(10);
      ebi.collectCascadeUpdateMap(this, attr, cascadeUpdateList);
    }
    if (mValidated != 2)
    {
      setInvalid();
    }

    // prevValue is captured before any write so the catch block can restore it; if the write
    // itself throws, the entity keeps its new state flag but not a new value.
    final Object prevValue = mData.get(attr);
    boolean removePrevValue = false;

    // Only the first change in a transaction records the original value; a second set on the same
    // attribute keeps the value read from the database, which the posted value and alternate-key
    // lookups rely on.
    if( ((currentState == 1) || (currentState == 2)) &&
        !mOrigData.isPopulated(attr))
    {
      mOrigData.set(attr,prevValue);
      // Records that this call put the original value into mOrigData, so the alternate-key loop
      // below must not overwrite or clear it.
      removePrevValue = true;
    }

    if (attrDefObj.isPersistent())
    {
      setAttributeChanged(attr, true);
      populateAttribute(attr, value);
    }
    else
    {
      // For settable transient attributes, just notify as changed.
      populateAttributeAsChanged(attr, value);
    }

    // mInitState 3 marks a clean entity whose primary key changed under cascade update; the catch
    // block resets it to 0.
    if( isCascadeUpdateParticipant && isPKAttr &&
        (currentState == 1) &&
         ( (oldKey==null) || !oldKey.equals(getPrimaryKey())) )
    {
      mInitState=3;
    }

    try
    {
      // Only an entity that is top level or owned by another entity can have its owner recomputed
      // from foreign-key attributes.
      if (mContainer instanceof EntityImpl || mContainer == null)
      {
        final AttributeDefImpl[] fkattrs = ebi.getForeignKeyAttrs();
        for (int i = 0; i < fkattrs.length; i++)
        {
          if (fkattrs[i].equals(attrDefObj))
          {
            final TransactionManager tm = (TransactionManager) getContainer();
            // Clearing mContainer makes getContainer resolve the owner again from the new
            // foreign-key values.
            mContainer = null; // To recompute the Container.
            final TransactionManager newTm = (TransactionManager) getContainer();
            //we need to check to see if the ref was found
            if (newTm instanceof EntityImpl)
            {
              adjustContainership(tm, newTm, false);
            }
            else
            {
              //Transactional consistency needs to be maintained
              mContainer = tm;
              throw new InvalidOwnerException(CSMessageBundle.class, "25030",
                                    ebi.getName(), getPrimaryKey());
            }
            break;
          }
        }
      }

      // Clean becomes dirty only after the owner check passes, so a failed owner change leaves the
      // state as it was. In pessimistic mode the lock has already registered the entity.
      if (currentState == 1)
      {
        currentState = 2;
        setState(currentState); /*- changed to DIRTY, so can add to appropriate lists*/
        if (!isPessimisticLock)
        {
          addToTransactionManager();
        }
      }

      final int altKeyCount = attrDefObj.getAltKeyCount();
      // j counts only the alternate keys that contain this attribute and keyIndex walks every key;
      // the loop ends after altKeyCount matches, so a key that does not contain attr is still
      // built and compared. Key 0 is handled only when attr is a primary-key attribute.
      for (int keyIndex = 0, j = 0; j < altKeyCount;)
      {
        // Key index 0 is the primary key
        if(keyIndex != 0 || isPKAttr)
        {
          ebi.getAltKeyAttrDefs(keyIndex);
          final Key newAltKey = getAltKey(keyIndex);
          final Key oldAltKey;
          if (keyIndex == 0)
          {
            j++;
            oldAltKey = oldKey;
            if( ebi.isRefPKBased() )
            {
              resetPKBasedRef();
            }
          }
          else
          {
            j++;
            // For a non-primary alternate key the original value of this attribute must be
            // prevValue while getOrigAltKey runs; whatever mOrigData held before is put back
            // afterwards so the stored original is left unchanged.
            boolean savedIsPopulated = mOrigData.isPopulated(attr);
            Object savedValue = null;
            try
            {
              if( !removePrevValue )
              {
                mOrigData.set(attr,prevValue);
                savedValue = mOrigData.get(attr);
              }

              oldAltKey = getOrigAltKey(keyIndex);
            }
            finally
            {
              if( !removePrevValue )
              {
                if( !savedIsPopulated )
                {
                  mOrigData.clear(attr);
                }
                else
                {
                  mOrigData.set(attr,savedValue);
                }
              }
            }
          }
          if (newAltKey == null)
          {
            if (oldAltKey != null)
            {
              if (keyIndex == 0)
              {
                // The old key is still in the cache at this point, so listeners are told before
                // the cache entry is removed.
                notifyBeforePKChange(new int[]{attr}, new Object[]{value},
                                                                1, newAltKey);
              }
              getEntityCache().removeRowForAltKey(keyIndex, this);
            }
          }
          else if (oldAltKey == null || !newAltKey.equals(oldAltKey))
          {
            if (oldAltKey != null && keyIndex == 0)
            {
              notifyBeforePKChange(new int[]{attr}, new Object[]{value},
                                                                1, newAltKey);
            }
            if (oldAltKey == null)
            {
              getEntityCache().addForAltKey(keyIndex, this);
            }
            else
            {
              // Marks that an alternate key differs from its original, which isAltKeyChanged
              // checks before comparing keys.
              mPKChanged = 1;
              getEntityCache().replaceForAltKey(keyIndex, this, oldAltKey);
            }
          }
        }
        keyIndex++;
      }

      if(cascadeUpdateList != null)
      {
        mEbi.doCascadeUpdate(this,cascadeUpdateList);
      }

      // While several attributes are being set, dependent view accessors and list bindings are not
      // refreshed after each single attribute.
      if( isNotInMultiSetter() && !attrDefObj.isViewAccessorAttribute() )
      {
        /*
         * Refresh view accessors and list bindings that observe the
         * changed attribute of this entity.
         */
        this.checkAndRefreshViewAccessor(new String[]{attrDefObj.getName()});
        this.checkAndApplyListBindings(new String[]{attrDefObj.getName()});
      }
    }
    catch (RuntimeException re)
    {
      // So roll back to the old value
      populateAttribute(attr,prevValue);
      mInitState = 0;

      // On failure an entity whose key was just being set is dropped from validation, and one that
      // had a key is added back to the entity cache under its restored key.
      if( isPKAttr )
      {
        // Remove from unique caches, may incur callbacks to errored out dirty
        // methods. Again ok to ignore errors in this case.
        if (oldKey == null)
        {
          removeFromValidationManager();
        }
        else
        {
          getEntityCache().add(this);
        }
      }

      // A row that was only initialized before this call is taken back out of the transaction,
      // undoing the move to new.
      if( isStateInitialized )
      {
        removeFromTransactionManager();
      }

      throw re;
    }
  }

  /**
   * Reports a list binding that found none or several matching rows and
   * throws if the entity definition asks for it.
   */
  protected void handleListBindingMismatch(final ListBinding lb,
                                           final Map valuesMap,
                                           final RowIterator listRSI)
  {
    if (Diagnostic.isOn())
    {
      // More than one fetched row means several matches; otherwise no row matched.
      if (listRSI != null && listRSI.getFetchedRowCount() > 1)
      {
        Diagnostic.println("Multiple matching rows found for " +
          "list binding for entity:" + getKey());
      }
      else
      {
        Diagnostic.println("No matching row found for " +
          "list binding for entity:" + getKey());
      }
    }
    if (this.getEntityDef().throwOnListBindingMisMatch())
    {
      if (listRSI != null && listRSI.getFetchedRowCount() > 1)
      {
        throw new InvalidParamException(CSMessageBundle.class,
                                      "25071",
                                      new Object[]{getEntityDef().getName(),
                                                   valuesMap});
      }
      else
      {
        throw new InvalidParamException(CSMessageBundle.class,
                                      "25072",
                                      new Object[]{getEntityDef().getName(),
                                                   valuesMap});
      }
    }
  }

  /**
   * Returns whether this entity has any list bindings.
   */
  protected final boolean hasListBindings()
  {
    return (getListBindings().size() > 0);
  }


  /**
   * Sets the given int[] of attributes to the given new values at once
   */
  void setAttributeValues(int[] columns, Object[] values,
                          boolean checkReadOnly)
  {
    byte currentState = getPostState();
    // States 3 (deleted) and 4 (dead)
    final boolean isStateDeleted = currentState == 3 ||
                                   currentState == 4;

    if (isStateDeleted)
    {
      // Must not allow changes to delete/dead entity.
      throw new DeadEntityAccessException( getEntityDef().getName(),
                                           getPrimaryKey());
    }

    final int count = columns.length;
    final Object[] prevValues = new Object[count];
    final EntityDefImpl ebi = this.mEbi;
    final List attrs = ebi.mAttrAccessors;
    boolean bPkChanged = false;
    // Only the first unpopulated attribute triggers a full populate; one populate fills every
    // attribute.
    boolean unpopulated = true;
    final AttributeDefImpl[] attrDefsObj = new AttributeDefImpl[count];

    // collect old values
    int attr;
    for (int i = 0; i < count; i++)
    {
      attr = columns[i];
      prevValues[i] = mData.get(attr);
      attrDefsObj[i] = (AttributeDefImpl)attrs.get(attr);
      if (!bPkChanged && attrDefsObj[i].isPrimaryKey())
      {
        bPkChanged = true;
      }
      if (unpopulated && !isAttributePopulated(attr))
      {
        populate(0);
        unpopulated = false;
      }
    }

    // Attributes at or above this index are dynamic.
    final int baseAttrCount = getBaseAttributeCount();

    Key oldKey = bPkChanged ? getPrimaryKey() : null;

    // Locking mode 1 is pessimistic
    boolean isPessimisticLock = getDBTransaction().
                                          getLockingMode() == 1;

    // State -1 is initialized
    boolean bInsert = currentState == -1;
    if (bInsert)
    {
      setState((byte) 0);
      currentState = 0;
    }

    // Make sure entity is locked.
    if (currentState != 0 && !isLocked())
    {
      if (isPessimisticLock)
      {
        lock();
      }
      else if (bPkChanged && oldKey == null)
      {
        setState((byte) 0);
        currentState = 0;
      }
    }
    else if (currentState == 1 && isLocked())
    {
      addToTransactionManager();
    }

    // Collect all cascade update objects
    HashMap cascadeUpdateList = null;
    boolean hasCascadeUpdateParticipant = false;
    for (int i = 0; i < count; i++)
    {
      if (attrDefsObj[i].isCascadeUpdateParticipant())
      {
        if (cascadeUpdateList == null)
        {
          cascadeUpdateList = new HashMap(10);
        }

        hasCascadeUpdateParticipant = true;
        ebi.collectCascadeUpdateMap(this, attrDefsObj[i].getIndex(),
                                    cascadeUpdateList);
      }
    }

    if (mValidated != 2)
    {
      setInvalid();
    }

    AttributeDefImpl attrDef;
    for (int i = 0; i < count; i++)
    {
      attr = columns[i];
      attrDef = attrDefsObj[i];

      if (checkReadOnly)
      {
        if (!isAttributeUpdateable(attr))
        {
          throw new ReadOnlyAttrException(121,
            CSMessageBundle.class, "27004",
            getEntityDef().getFullName(), attrDef.getName());
        }
      }

      if (attr >= baseAttrCount)
      {
        // dynamic attribute
        setDynamicAttributeValue(attr - baseAttrCount, values[i]);
      }
      else
      {
        // Set attribute changed.
        if ((currentState == 1 || currentState == 2) && !mOrigData.isPopulated(attr))
        {
          mOrigData.set(attr,prevValues[i]);
        }
        if (attrDef.isPersistent())
        {
          setAttributeChanged(attr, true);
          populateAttribute(attr, values[i]);
        }
        else
        {
          // For transient attributes with custom setters, just notify them as changed.
          populateAttributeAsChanged(attr, values[i]);
        }
      }
    }

    if (hasCascadeUpdateParticipant && bPkChanged && (currentState == 1)
        && ((oldKey == null) || !oldKey.equals(getPrimaryKey())))
    {
      mInitState = 3;
    }

    try
    {
      if (mContainer instanceof EntityImpl || mContainer == null)
      {
        final AttributeDefImpl[] fkattrs = getEntityDef().getForeignKeyAttrs();
        boolean found = false;
        // The labelled block lets the nested search stop at the first foreign-key attribute found
        // among the columns.
        loop:
        {
          for (int i = 0; i < fkattrs.length; i++)
          {
            for (int j = 0; j < count; j++)
            {
              // Compares by reference, since both arrays hold the definition's own attribute
              // objects.
              if (fkattrs[i] == attrDefsObj[j])
              {
                found = true;
                break loop;
              }
            }
          }
        }

        if (found)
        {
          final TransactionManager tm = (TransactionManager) getContainer();
          mContainer = null; // To recompute the Container.
          final TransactionManager newTm = (TransactionManager) getContainer();
          //we need to check to see if the ref was found
          if (newTm instanceof EntityImpl)
          {
            adjustContainership(tm, newTm, false);
          }
          else
          {
            //Transactional consistency needs to be maintained
            mContainer = tm;
            throw new InvalidOwnerException(CSMessageBundle.class, "25030",
                                    this.getEntityDef().getName(), getPrimaryKey());
          }
        }
      }
      if (currentState == 1)
      {
        currentState = 2;
        setState(currentState); /*- changed to DIRTY, so can add to appropriate lists*/
        if (!isPessimisticLock)
        {
          addToTransactionManager();
        }
      }

      if (bPkChanged)
      {
        final Key newKey = getPrimaryKey();

        if (ebi.isRefPKBased())
        {
          resetPKBasedRef();
        }

        if (newKey == null)
        {
          if (oldKey != null)
          {
            notifyBeforePKChange(columns, values, 1, newKey);
            getEntityCache().removeRow(this);
          }
        }
        else if (oldKey == null || !newKey.equals(oldKey))
        {
          if (oldKey != null)
          {
            notifyBeforePKChange(columns, values, 1, newKey);
          }
          if (oldKey == null)
          {
            getEntityCache().add(this);
          }
          else
          {
            mPKChanged = 1;
            getEntityCache().replace(this, oldKey);
          }
        }
      }

      if( cascadeUpdateList != null )
      {
        ebi.doCascadeUpdate(this,cascadeUpdateList);
      }

      // Listeners get every column with its previous value in one call, after the cache and
      // cascade updates have succeeded.
      notifyAttributesChanged(columns, prevValues);
    }
    catch (RuntimeException re)
    {
      // Restore previous values
      mInitState = 0;
      // Restores every column, including ones after the one that failed, using the values
      // collected before any write.
      for (int i = 0; i < count; i++)
      {
        populateAttribute(columns[i],prevValues[i]);
      }

      if(bPkChanged)
      {
        // Remove from unique caches, may incur callbacks to errored out
        // dirty methods. Again ok to ignore errors in this case.
        if (oldKey == null)
        {
          removeFromValidationManager();
        }
        else
        {
          getEntityCache().add(this);
        }
      }

      if( bInsert )
      {
        removeFromTransactionManager();
      }
      throw re;
    }
  }


  /**
   * Return the database transaction that this entity is part of
   * @return
   */
  public final DBTransaction getDBTransaction()
  {
    return mDBTransaction;
  }

  /**
   * Returns the database transaction implementation that this entity is part of
   * @return
   */
  final DBTransactionImpl getDBTransactionImpl()
  {
    return (DBTransactionImpl) mDBTransaction;
  }

  /**
   * Returns the list of ListBindings
   * @return
   */
  protected List getListBindings()
  {
    // Built lazily, once per entity; when the definition has no list bindings an empty list is
    // cached so the check is not repeated.
    if (mListBindings == null)
    {
      final ArrayList al ;
      final List defs = getEntityDef().getListBindingDefs();

      if (defs != null)
      {
        al = new ArrayList(defs.size());
        // Instantiate the ListBindings for the list binding definitions
        // of the Entity
        for (int i = 0; i < defs.size(); i++)
        {
          final ListBindingDef lbDef = (ListBindingDef) defs.get(i);
          final RowSetIterator voRSI = getListBindingRSI(lbDef);
          final ListBinding lb =
                     new ListBinding(lbDef, this.getEntityCache(), voRSI);
          al.add(lb);
        }
        mListBindings = al;
        return al;
      }
      else
      {
        mListBindings = new ArrayList(0);
      }
    }
    return mListBindings;
  }

  /**
   * Returns the RowSetIterator(acquire from RowSet) for the given ListBindingDef.
   * @param def
   * @return
   */
  protected RowSetIterator getListBindingRSI(final ListBindingDef def)
  {
    final ViewAccessorDef va = getEntityDef().findViewAccessorByName(def.getListVOName());
    final RowSet rs = this.findOrCreateViewAccessorRS(va);
    RowSetIterator rsi = rs;

    final String rsiName = def.getListRSIName();
    // A named iterator is reused when present so all bindings with that name share a current row;
    // otherwise the row set itself is used.
    if(rsiName != null)
    {
      rsi = rs.findRowSetIterator(rsiName);
      if(rsi == null)
      {
        rsi = rs.createRowSetIterator(rsiName);
      }
    }
    return rsi;
  }


  /**
   * Returns the RowSet of the given ViewAccessorDef, creating it if necessary.
   */
  protected RowSet findOrCreateViewAccessorRS(final ViewAccessorDef va)
  {
    // The accessor's row set is kept as an attribute at its result index; null means it has not
    // been created yet.
    final RowSet rs = (RowSet)getAttribute(va.getResultIndex());
    if (rs != null)
    {
      return rs;
    }
    return createViewAccessorRS(va);
  }

  protected RowSet createViewAccessorRS(final ViewAccessorDef va)
  {
    RowSet rs = null;
    ViewObject vo = null;
    final String amUsageName = va.getAMUsageName();

    // A set application-module usage name takes the view object from that module under the root;
    // otherwise an entity-level view object is found or created in the cache.
    if(amUsageName != null)
    {
      //Application module usage
      final ApplicationModule am = MetaObjectManager.findApplicationModule(
              amUsageName, (ApplicationModuleImpl)
              getDBTransactionImpl().getRootApplicationModule());
      vo = am.findViewObject(va.getViewInstanceName());
    }
    else
    {
      //Entity level usage
      vo = getEntityCache().findOrCreateLocalViewObject(va.getName());
    }

    rs = ((ViewObjectImpl)vo).createViewAccessorRS(va, this, null,true);

    return rs;


  }

  /**
   * Returns the appropriate ViewAccessorRS for this entity instance.
   * Creates the RowSet if necessary
   * @param vaName
   * @return
   */
  public RowSet findOrCreateViewAccessorRS(String vaName)
  {
    ViewAccessorDef va = getEntityDef().findViewAccessorByName(vaName);
    if (va != null)
    {
      return findOrCreateViewAccessorRS(va);
    }
    else
    {
      return null;
    }
  }

  protected RowSet createViewAccessorRS(String vaName)
  {
    ViewAccessorDef va = getEntityDef().findViewAccessorByName(vaName);
    if(va != null)
    {
      return createViewAccessorRS(va);
    }
    else
    {
      return null;
    }
  }

  /**
   * Return the entity cache that the entity belongs to
   * @return
   */
  public EntityCache getEntityCache()
  {
    // Looked up once from the transaction and then kept.
    if( mEntityCache == null )
    {
      mEntityCache = getDBTransactionImpl().findEntityCache(getEntityDef());
    }

    return mEntityCache;
  }

  boolean needsValidation(AttributeDef ad)
  {
    return mAttrsToValidate.get(ad.getIndex());
  }

  /**
   * Get the changed state for a given attribute index
   */
  protected boolean isAttributeChanged(final int index)
  {
    return mChanged.get(index);
  }

  public final boolean isAttributeChanged(final String attrName)
  {
      return isAttributeChanged(getAttributeIndexOf(attrName));
  }

  /**
   * Sets the changed state for a given attribute of this entity.
   */
  protected void setAttributeChanged(int index, boolean flag)
  {
    if (flag)
    {
      if (!mChanged.get(index))
      {
        mChanged.set(index);
        mChangedCount++;
      }
      mAttrsToValidate.set(index);
      final AttributeDefImpl attrDef = getAttributeDefImpl(index);
      if( attrDef.getAltKeyCount() > 0 )
      {
        // Any change to an attribute that belongs to an alternate key flags a possible key change.
        mPKChanged = 1;
      }
    }
    else
    {
      if (mChanged.get(index))
      {
        mChanged.clear(index);
        // Guards against the count going below zero when the bitset and count disagree.
        if (mChangedCount == 0)
            throw new JboException("Internal error: Attempt to set attr changed count negative");
        mChangedCount--;
      }
    }
  }

  protected int getAttributeChangedCount()
  {
    return mChangedCount;
  }

  /**
   * Return if the attribute was changed during the current transaction
   */
  protected final boolean isAttributeChangedInTransaction(int attr)
  {
    // Also reports a value whose current reference differs from the one at the transaction's
    // start, even after its changed flag was cleared.
    return isAttributeChanged(attr) ||
      (mTransOrigData != null && mData.get(attr) != mTransOrigData.get(attr));
  }

  /**
   * Get the value of a given attribute for this entity i.e., the posted value
   */
  protected Object getPostedAttribute(int index)
  {
    // Returns the value read from the database while an unposted change is pending.
    if (isAttributeChanged(index) && mOrigData.isPopulated(index))
    {
      return mOrigData.get(index);
    }
    else
    {
      return getAttributeInternal(index);
    }
  }

  protected boolean isAttributePopulated(final int index)
  {
    int count = getBaseAttributeCount();

    if (index < count)
    {
      return mData.isPopulated(index);
    }
    else
    {
      // A dynamic attribute counts as populated when its slot is non-null, so a null value reads
      // as unpopulated.
      return mDynAttrData[index - count] != null;
    }
  }

  /**
   * Sets the locked state of this entity
   */
  protected void setLocked(boolean lockedState)
  {
    mLocked = lockedState;
    if( lockedState && !(getContainer() instanceof EntityImpl) )
    {
      //Put only top level entities into the transaction.
      addToTransactionManager();
    }
  }

  /**
   * Returns whether this entity has been locked
   */
  public boolean isLocked()
  {
    return mLocked;
  }


  void setInRowList(boolean b)
  {
    if (b)
    {
      // Bit 1 means the entity is in the row list and bit 2 that it is in the modified list;
      // isInCache is true if either is set.
      mInCache |= 1;
    }
    else
    {
      mInCache &= ~1;
    }
  }

  boolean isInRowList()
  {
    return (mInCache & 1) != 0;
  }

  void setInModifiedList(boolean b)
  {
    if (b)
    {
      mInCache |= 2;
    }
    else
    {
      mInCache &= ~2;
    }
  }

  boolean isInModifiedList()
  {
    return (mInCache & 2) != 0;
  }

  public boolean isInCache()
  {
    return mInCache != 0;
  }

  boolean isAltKeyChanged(int keyIndex)
  {
    if (mPKChanged == 0)
    {
      return false;
    }

    Key curKey = getAltKey(keyIndex);
    Key origKey = getOrigAltKey(keyIndex);

    if (curKey == null)
    {
      // With mPKChanged set, a missing current key counts as changed only when the original key is
      // also missing.
      return origKey == null;
    }
    else
    {
      return !curKey.equals(origKey);
    }
  }


  public byte getEntityState()
  {
    return mEffectiveState;
  }

  public byte getPostState()
  {
    return mState;
  }

  public static String getStateAsString(int iState)
  {

    String strState = null;
    switch(iState)
    {
      case -1 : strState = "INITIALIZED";
                break;

      case 0 : strState = "NEW";
               break;

      case 1 :strState = "CLEAN";
              break;

      case 2 : strState = "DIRTY";
               break;

      case 3 : strState = "DELETED";
               break;

      case 4 : strState = "DEAD";
               break;

      default       : strState = "UNKNOWN";
    }
    return strState;
  }

  /**
   * Moves the entity to the given post state (-1 initialized, 0 new,
   * 1 clean, 2 dirty, 3 deleted, 4 dead) and updates the entity cache.
   */
  private void setState(byte state)
  {
    final EntityCache entityCache = getEntityCache();
    final int oldState = mState;

    // Setting the same state again is a no-op and sends no notification.
    if(oldState == state)
    {
      return;
    }

    // Becoming clean makes the current key the original one, so the flag is cleared and the
    // old-key cache entry is dropped.
    if (state == 1)
    {
      mPKChanged = 0;
      entityCache.removeRowByOldPK(this);
    }

    switch (state)
    {
      case -1 :
      {
        if( mEffectiveState != 4 )
        {
          mEffectiveState = 0;
        }
        // Going back to initialized undoes registration only for mInitState 2, or for mInitState 0
        // when the entity was new.
        if( mInitState == 2 || (mInitState == 0 && mState == 0))
        {
          entityCache.removeModifiedRow(this);
          removeFromValidationManager();
          removeFromTransactionManager();
        }

        break;
      }
      case 0:
      {
        if( mEffectiveState != 4 )
        {
          mEffectiveState = 0;
        }
        if( mInitState == 2 )
        {
          setStateToNew();
        }

        break;
      }
      case 1:
      {
        entityCache.removeModifiedRow(this);
        break;
      }
      case 2 :
      {
        entityCache.addModifiedRow(this);
        if( mEffectiveState == 1 )
        {
          mEffectiveState = state;
        }
        break;
      }
      case 3:
      {
        entityCache.addModifiedRow(this);
        // A new or dead entity keeps its effective state when deleted.
        if( mEffectiveState != 4 && mEffectiveState != 0)
        {
          mEffectiveState = state;
        }
        saveEventOrigParentAttrVals();
        break;
      }
      case 4 :
      {
        entityCache.removeModifiedRow(this);
        // A dead entity that was never posted has no old or deleted key entry to remove.
        if( mPKChanged != 0 &&
            (oldState != 0 && oldState != -1) )
        {
          entityCache.removeRowByOldPK(this);
        }

        if (oldState == 3)
        {
          entityCache.removeRowByDeletedPK(this);
        }

        entityCache.removeRow(this);

        break;
      }

      default:
           throw new InvalidParamException("EntityImpl.setState","state",new Byte(state).toString(),"unknown state value");
    }

    // mState changes only after the cache work, so notifyStateChange receives the old state and
    // the entity in its new state.
    mState = state;
    entityCache.notifyStateChange(this, oldState);
  }
}

package oracle.jbo.server;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import oracle.jbo.AttrSetValException;
import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidOwnerException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.RowCreateException;
import oracle.jbo.StructureDef;
import oracle.jbo.UpdateAttrPrivilegeException;
import oracle.jbo.ValidationException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.domain.DomainOwnerInterface;

public class EntityImpl extends RowImpl implements DomainOwnerInterface, Entity
{
  public static final int DML_INSERT = 1;
  public static final int DML_UPDATE = 2;
  public static final int DML_DELETE = 3;

  protected static final String ORACLE_ROWID_COLUMN = "ROWID".intern();
  protected static final int MAXATTRCONST = 0;

  /*
   * static constants private to EntityImpl
   */
  static final byte IS_VALID = 0;
  static final byte BEING_VALIDATED = 1;
  static final byte IS_INVALID = 2;
  static final byte IN_POST_LISTENER_LIST = 1;
  static final byte IN_TRANS_LISTENER_LIST = 2;
  static final int MAX_ROWID_GEN_TRIES = 100;

  private int IN_CACHE_ROW_LIST = 1;
  private int IN_CACHE_MODIFIED_LIST = 2;
  // container (master) entity of this entity
  private Object mContainer = null;
  private ArrayList mValidationListeners = null;
  private ArrayList mTransactionListeners = null;
  private int mTransPostHdl = -1; //transaction post handler
  private boolean mPostedToDB;

  SparseArrayInterface mData;
  SparseArray mTransOrigData;
  SparseArray mOrigData;
  SparseArray mTempOrigData = null;

  private BitSet mAttrsToValidate;
  private BitSet mChanged;

  private int mChangedCount=0;

  private Object[] mDynAttrData = null;

  private BitSet mErrChanged;
  private byte mErrState = 1;

  private byte mState = 1;
  private byte mEffectiveState = 1;
  private byte mValidated = 0;
  private byte mIsTransLevelValPending = 0;
  private byte mInListenerList = 0;
  private byte mPKChanged = 0;
  private byte mInCache = 0;
  private boolean mLocked = false;

  private byte DEFAULT = 0;
  private  byte IN_CREATE = 1;
  private  byte CREATED = 2;
  private  byte CASCADE_UPDATE_PK = 3;
  private  byte mInitState = DEFAULT;

  private DBTransaction mDBTransaction;
  private EntityCache mEntityCache = null;
  
  private Object mRowHandle; //low level identifier
  EntityDefImpl mEbi;
  private HashMap mTrxEvents;
  private HashMap mEventOrigParentAttrVals = null;
  private HashMap mEventParentAttrVals = null;

  public EntityImpl()
  {
  }

  protected void initialize()
  {
  }

  @SuppressWarnings("unchecked")
   void init(DBTransaction dbTrans, EntityDefImpl entityDef)
  {
    mDBTransaction = dbTrans;
    mEbi = (EntityDefImpl) entityDef;
    int attrsCount = getBaseAttributeCount();

    mData = initData(attrsCount);
    mTransOrigData = null;
    mOrigData = new SparseArray(attrsCount);
    mTempOrigData = null;

    mChanged = new BitSet(attrsCount);
    mAttrsToValidate = new BitSet(attrsCount);
    mChangedCount = 0;

    initDynamicAttrArray();
    initialize();
  }

    
  /**
   * Records the values of event parent attributes before this entity changes; paired with
   * saveEventParentAttrVals, which records them after.
   */
  private void saveEventOrigParentAttrVals() 
  {
      Iterator attrs = getEntityDef().getEventParentAttrs();
      if (attrs == null)
        return;
      
      if(mEventOrigParentAttrVals == null)
          mEventOrigParentAttrVals = new HashMap();
      while(attrs.hasNext())
      {
          int attrIndex;
          EntityImpl ent = this;
          String key = (String)attrs.next();
          String attrName = key;
          // Only the first original value per key is kept, so repeated sets within one change keep
          // the value from before the first set.
          if(mEventOrigParentAttrVals.containsKey(key) == true)
            continue;
          // A dotted key is a path: each segment before the last names an accessor attribute whose
          // value is the next entity, so "Dept.Loc" reads Dept from this entity, then Loc from
          // that one.
          while(attrName.contains("."))
          {
              String entName = attrName.substring(0, attrName.indexOf("."));
              ent = (EntityImpl)ent.getAttribute(entName);
              attrName = attrName.substring(attrName.indexOf(".") + 1);
          }
          attrIndex = ent.getAttributeIndexOf(attrName);
          Object value = ent.getAttribute(attrIndex);
          mEventOrigParentAttrVals.put(key, value);
          // Writes the value back into the owning entity without marking it changed, so the read
          // does not count as a modification.
          ent.populateAttribute(attrIndex, value, false, false, true);
      }
  }  
  
    /**
     * Records the current values of event parent attributes, overwriting earlier ones on each
     * call, unlike the original-value map.
     */
    private void saveEventParentAttrVals() 
    {
        Iterator attrs = getEntityDef().getEventParentAttrs();
        if(attrs == null)
          return;
        
        if(mEventParentAttrVals == null)
            mEventParentAttrVals = new HashMap();
        while(attrs.hasNext())
        {
            int attrIndex;
            EntityImpl ent = this;
            String key = (String)attrs.next();
            String attrName = key;
            while(attrName.contains("."))
            {
                String entName = attrName.substring(0, attrName.indexOf("."));
                ent = (EntityImpl)ent.getAttribute(entName);
                attrName = attrName.substring(attrName.indexOf(".") + 1);
            }
            attrIndex = ent.getAttributeIndexOf(attrName);
            Object value;
            try
            {
                value = ent.getAttribute(attrIndex);
            }
            catch(AttrValException ex) 
            {
                //an attribute of another entity that cannot be read is skipped
                if(ent != this)
                    continue;
                else
                    throw ex;
            }
            mEventParentAttrVals.put(key, value);
        }
    }
  
  protected SparseArrayInterface initData(int attrsCount)
  {
    return new SparseArray(attrsCount);
  }
  @SuppressWarnings("unchecked")
   void initDynamicAttrArray()
  {
    int dynAttrCount = getDynamicAttributeCount();
    if (dynAttrCount > 0)
    {
      mDynAttrData = new Object[dynAttrCount];
    }
  }
 

  /**
   * 
   * @param nameValuePair
   *          Properties used as entity attribute values upon creation.
   */
  protected void create(AttributeList nameValuePair)
  {
    internalCreate(nameValuePair); // do association related init
    initDefaultExpressionAttributes(nameValuePair);
    // A post state of -1 means the row is not tracked as new, so it is only added to the cache
    // here rather than through key notification.
    if (mState == -1)
    {
      addInitializedEntityToCache();
    }
    this.mInitState = CREATED;
  }

  /**
   * Evaluates the default expressions of attributes that are not given in nameValuePair.
   * Called by create().
   * 
   * @param nameValuePair
   */
  protected void initDefaultExpressionAttributes(AttributeList nameValuePair)
  {
    AttributeDef[] attrs = this.mEbi.getAttributeDefs();
    for (int i = 0; i < attrs.length; i++)
    {
      AttributeDefImpl attr = ((AttributeDefImpl) attrs[i]);
      // Only attributes of kind 0 that the caller did not supply get their default expression; a
      // null result leaves the attribute untouched and unchanged.
      if (((nameValuePair == null) || ((nameValuePair != null) && (nameValuePair.getAttributeIndexOf(attr.getName()) < 0)))
          && (attr.getAttributeKind() == 0))
      {
        Object val = ((AttributeDefImpl) attrs[i]).evaluateTransientExpression(this);
          
        if (val != null)
        {
          populateAttribute(i, val);
          setAttributeChanged(i, true);
        }
      }
    }
  }

   void callCreate(AttributeList nameValuePair)
  {
    // Calling again on a created entity does nothing, so create() runs at most once per entity.
    if (mInitState == CREATED)
    {
      return;
    }
    mInitState = IN_CREATE;
    try
    {
      create(nameValuePair);
      mInitState = CREATED;
      Key pk = getKey();
      // A new entity whose key was set during create is cached and its key attributes are
      // announced, so listeners see the key values.
      if ((pk != null) && !pk.isNull())
      {
        if(!isInCache() && mPKChanged != 0)
        {
          getEntityCache().add(this);
          AttributeDefImpl[] keys = mEbi.getPrimaryKeys();
          int[] idx = new int[keys.length];
          Object[] val = new Object[keys.length];
          for(int i = 0; i < keys.length; i++)
          {
            idx[i] = keys[i].getIndex();
            val[i] = getAttributeValue(keys[i]);
          }
          notifyAttributesChanged(idx,val);
        }
      }
    }
    finally
    {
      // If create() threw, the state drops back to DEFAULT instead of staying IN_CREATE, allowing
      // a later retry.
      if (mInitState < CREATED)
      {
        mInitState = DEFAULT;
      }
    }
  }

  private void internalCreate(AttributeList nameValuePair)
  {
    if (mInitState == CREATED)
    {
      return;
    }

    EntityDefImpl ebi = this.getEntityDef();
    AssociationDefImpl[] ads = ebi.getAssociationDefImpls();
    if (ads != null)
    {
      //set up the container for each association that has one
      for (int i = 0; i < ads.length; i++)
      {
        if (ads[i].hasContainer())
        {

          if (nameValuePair != null)
          {
            AttributeDefImpl[] myAttrs = ads[i].getAttributeDefImpls();
            AttributeDefImpl[] fAttrs = ads[i].getOtherAttributeDefImpls();
            for (int j = 0; j < myAttrs.length; j++)
            {
              AttributeDefImpl thisAttr = myAttrs[j];
              // A foreign key value may be given under this entity's attribute name or under the
              // matching attribute name of the other end; the own name wins.
              if (nameValuePair.getAttributeIndexOf(thisAttr.mName) > -1)
              {
                populateAttributeAsChanged(thisAttr.mIndex, thisAttr.convertToJava(nameValuePair
                    .getAttribute(thisAttr.mName)));
              }
              else if (nameValuePair.getAttributeIndexOf(fAttrs[j].mName) > -1)
              {
                populateAttributeAsChanged(thisAttr.mIndex, thisAttr.convertToJava(nameValuePair
                    .getAttribute(fAttrs[j].mName)));
              }
            }
          }

          EntityImpl master = (EntityImpl) ads[i].getContainer(this); // find container
          if (master == null)
          {
            // If nameValuePair contains the exact entity, then we can set it as the master
            if (nameValuePair instanceof EntityImpl)
            {
              EntityImpl otherEntity = (EntityImpl) nameValuePair;
              if (otherEntity.getEntityDef() == ads[i].getOtherAssociationEnd().getOwner())
              {
                master = otherEntity;
              }
            }
            else if (nameValuePair != null)
            {
              String accName = ads[i].getAssociation().getName() + "." + ads[i].getOtherEndName();
              Object otherEntity = nameValuePair.getAttribute(accName);
              if ((otherEntity instanceof EntityImpl)
                  && (((EntityImpl) otherEntity).getEntityDef() == ads[i].getOtherAssociationEnd()
                      .getOwner()))
              {
                master = (EntityImpl) otherEntity;
              }
            }

            // An entity in a composition must have a master; with none found from the association,
            // the passed entity, or the accessor-named value, creation fails.
            if (master == null)
            {
              throw new InvalidOwnerException(CSMessageBundle.class,
                  "25030", getEntityDef().getName(), getPrimaryKey());
            }
          }

          if (mContainer != null)
          {
            adjustContainership((TransactionManager) mContainer, master, true);
          }
          else
          {
            mContainer = master;
            AssociationDefImpl ownerAccessor = null;
            AssociationEnd ownerEnd = ads[i].getOtherAssociationEnd();
            if (ownerEnd != null)
            {
              ownerAccessor = ownerEnd.getAccessor();
            }

            // If the master's accessor attribute has a value, the foreign key is copied from the
            // master; otherwise the master is told this entity is its associated detail.
            if (ownerAccessor != null)
            {
              // try to set fk to the master owner entity if possible
              if (!ownerAccessor.isAssocAttrNull(master))
              {
                AttributeDefImpl[] myAttrs = ads[i].getAttributeDefImpls();
                AttributeDefImpl[] fkAttrs = ads[i].getOtherAttributeDefImpls();
                for (int j = 0; j < myAttrs.length; j++)
                {
                  AttributeDefImpl thisAttr = myAttrs[j];
                  Object fkVal = master.getAttribute(fkAttrs[j].getIndex());
                  if (fkVal != null)
                  {
                    populateAttributeAsChanged(thisAttr.mIndex, thisAttr.convertToJava(fkVal));
                  }
                }
              }
              else
              {
                master.setAssociatedEntity(ownerAccessor.getIndex(), this);
              }
            }

            lockTopLevelEntity();
          }

          // A master in post state 1 is marked invalid so it is validated again now that it has a
          // new detail.
          if (master.getPostState() == 1)
          {
            master.setInvalid();
          }
          // Detail and master join the transaction together and the master listens for this
          // entity's validation, so the master validates after its details.
          if (getPostState() != -1)
          {
            // set the ownership of this new Entity to container entity
            master.addToTransactionManager();
            master.addToValidationListeners(this);
            addToTransactionManager();
          }
        }
      }
    }

    // Outside 9.0.3 compatibility mode every base attribute of a new row is marked for validation.
    if (!(MetaObjectManager.getSingleton().is903Compatible()) && getPostState() != -1)
    {
      //If not compability mode, force all attributes to revalidate for new rows
      mAttrsToValidate.set(0, getBaseAttributeCount());
      setInvalid();
    }
  }

  
  @SuppressWarnings("unchecked")
   void initActivatedEntity(AttributeList nameValuePair)
  {
    try
    {
      internalCreate(nameValuePair);
      addInitializedEntityToCache();
    }
    catch (Exception ex)
    {
      removeFromValidationManager(); // Need to remove itself from validation listener list
      removeFromTransactionPostManager(); // Need to remove itself from post transaction manager
      removeFromTransactionManager();
      if (ex instanceof JboException)
      {
        throw (JboException) ex;
      }
      throw new RowCreateException (true, this.getEntityDef().getName(), ex);
    }

  }

  @SuppressWarnings("unchecked")
   void addInitializedEntityToCache()
  {
    // Untracked new rows are only marked valid; otherwise the entity is cached only when at least
    // one primary key attribute has a value, a ROWID key or an OID key.
    if (!mDBTransaction.isTrackNewAndModifiedRowsOnly() && getPostState() == -1)
    {
      setState(IS_VALID);
    }
    else if (!isInCache())
    {
      // Added check for existence of PK attributes
      AttributeDefImpl[] keys = mEbi.getPrimaryKeys();
      Object[] keyVal = null;

      int count = 0;
      for(int i = 0; i < keys.length; i ++)
      {
        if( mChanged.get(keys[i].mIndex) && (mData.get(keys[i].mIndex) != null))
        {
          count++;
        }
        else if(mEbi.isRowIDPrimaryKey() && (keys[i].mColumnName == ORACLE_ROWID_COLUMN))
        {
          count++;
        }
        else
        {
            if(mEbi.mOIDAttribute != null)
            {
                if(keys[i] == mEbi.mOIDAttribute)
                    count++;
            }
        }
      }

      if(count > 0)
      {
        getEntityCache().add(this);
      }
    }
    mInitState = CREATED;
  }

  protected void initDefaults()
  {
    // A post state of -1 is used when the transaction tracks only new and modified rows; otherwise
    // the entity starts valid.
    setState(mDBTransaction.isTrackNewAndModifiedRowsOnly() ? (byte) -1 : IS_VALID);

    AttributeDef[] attrDefs = getEntityCache().getAttributeDefs();
    for (int i = 0; i < attrDefs.length; i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl) attrDefs[i];
      // Kind 99 attributes get no default; an attribute is marked changed only when its definition
      // has a non-null default.
      if (attr.getAttributeKind() != 99)
      {
        populateAttribute(i, attr.getDefaultValue());
        if (attr.mDefaultValue != null)
        {
          setAttributeChanged(i, true);
        }
      }
    }
    if (mEbi.isOIDInPrimaryKey())
    {
      initialRefAndOID();
    }
    else
    {
      if (mEbi.isRowIDPrimaryKey())
      {
        initialRowID();
      }
    }

    initHistoryColumns();
  }

  // Specify initial values for Entity history columns.
  void initHistoryColumns()
  {
    if(!mEbi.hasHistory())
    {
      return;
    }
    AttributeDefImpl[] historyAttrs = mEbi.getHistoryAttributeDefImpls();
    for (int i = 0; i < historyAttrs.length; i++)
    {
      AttributeDefImpl attr = historyAttrs[i];
      // History columns with updateable flag 1, or flag 2 and mandatory, are filled from the
      // history context unless the database returns them on insert.
      if ((attr.getUpdateableFlag() == 1)
          || ((attr.getUpdateableFlag() == 2) && attr.isMandatory()))
      {
        if (!attr.isRetrievedOnInsert())
        {
          Object data = getHistoryContextForAttribute(attr);
          populateAttribute(attr.getIndex(), data);
          setAttributeChanged(attr.getIndex(), true);
        }
      }
    }
  }

  @Override
   public Object getAttribute(String name)
  {
    return getAttribute(findAttrAndGetIndex(name));
  }

  @SuppressWarnings("unchecked")
   public Object getAttribute(int index)
  {
    AttributeDefImpl attrDef = getAttributeDefImpl(index);
    // Indexes at or above the base count are dynamic attributes and bypass the accessor and its
    // error wrapping.
    if (index >= getBaseAttributeCount()) { // a transient attribute
      return getAttributeInternal(index);
    }

    try
    {
      return this.getAttrInvokeAccessor(index, attrDef);
    }
    catch (JboException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      Throwable innerEx = ex;
      // unwrap exceptions thrown by a reflectively invoked accessor
      if (ex instanceof InvocationTargetException)
      {
        innerEx = ((InvocationTargetException) ex).getTargetException();
        if (innerEx instanceof JboException)
          throw (JboException) innerEx;
      }
      AttrValException jboEx = new AttrValException(121,
          CSMessageBundle.class, "27019", this.getEntityDef().getFullName(), attrDef.getName());

      jboEx.setRowKey(121, this.getKey());
      jboEx.addToDetails(innerEx);
      throw jboEx;
    }
  }

  protected Object getAttrInvokeAccessor(int index, AttributeDefImpl attrDef) throws Exception
  {
    return attrDef.resolveGet(this);
  }

  @Override
   public void setAttribute(String name, Object val)
  {
    setAttribute(findAttrAndGetIndex(name), val);
  }

  private void processAttributeException(AttributeDef attrDef, Object val, JboException ex)
  {
    if (ex instanceof ValidationException)
    {
      registerAttributeException(attrDef, val, ex);
    }
    else
    {
      throw ex;
    }
  }

  @SuppressWarnings("unchecked")
  protected void registerAttributeException(AttributeDef attrDef, Object val, JboException ex)
  {
    AttrValException mapEx = null;
    //  get string representing the attr
    String name = attrDef.getName();
    if (this.mDeferredExceptions == null)
    {
      this.mDeferredExceptions = new HashMap(getAttributeCount());
    }
    else
    {
      mapEx = (AttrValException) this.mDeferredExceptions.get(name);
    }
    // possibly consolidate in place with previous exception
    if (mapEx == null)
    {
      if (ex instanceof AttrValException)
      {
        mapEx = (AttrValException) ex;
      }
      else
      {
        mapEx = new AttrSetValException(121, CSMessageBundle.class,
            "27025", this.getEntityDef().getFullName(), name, val, new Exception[]
            { ex }, true);

      }
    }
    // check for existing exception peered with the new one
    else if (mapEx.hasPeerExceptions())
    {
      mapEx.addToExceptions(ex);
    }
    else
    {
      mapEx = new AttrSetValException(121, CSMessageBundle.class,
          "27025", this.getEntityDef().getFullName(), name, val, new Exception[]
          { mapEx, ex }, true);
    }
    if (mapEx.getEntityKey() == null)
    {
      mapEx.setRowKey(121, this.getKey());
    }
    this.mDeferredExceptions.put(name, mapEx);
    // A recorded attribute error leaves the entity invalid so it is validated again before
    // posting.
    setInvalid();
  }

  public void setAttribute(int index, Object val)
  {
    final AttributeDefImpl attrDef = getAttributeDefImpl(index);
    try
    {
    
     // The privilege check runs before the updateable check, so a missing privilege reports 24003
     // even for a read-only attribute.
     if(!hasUpdatePrivilege(index))
        {
            //Do not set the value if there is no update privilege on attribute in current Roles/role conditions
            throw new UpdateAttrPrivilegeException(121, CSMessageBundle.class, "24003", this.getEntityDef().getFullName(), attrDef.getName());
        }
    
      if (!isAttributeUpdateable(index))
      {
        throw   new ReadOnlyAttrException (121, CSMessageBundle.class,
          "27004", this.getEntityDef().getFullName(),
           attrDef.getName() );
      }

      // Check the type of the value
      if (val != null && attrDef.mJavaType != null)
      {
        if (!attrDef.mJavaType.isInstance(val))
        {
         
            AttrValException jboEx = new AttrSetValException(121,
                      CSMessageBundle.class, "27018", this.getEntityDef().getFullName(),
                      attrDef.getName(), val);
     
              jboEx.setRowKey(121, this.getKey());
              throw jboEx;
      
        }
      }
      // An earlier deferred error for this attribute is cleared before the new value is set.
      if (mDeferredExceptions != null)
        this.clearAttributeException(attrDef.getName());
      this.setAttrInvokeAccessor(index, val, attrDef);

      // After a successful set, dependent attributes are cleared so they are derived again from
      // the new value.
      resetForwardAttributesRecursively(index);

    }
    catch (JboException ex)
    {
      // In bundled exception mode validation errors are collected per attribute instead of thrown,
      // so several errors can be reported together.
      if (!getDBTransactionImpl().isBundledExceptionMode())
      {
        throw ex;
      }
      processAttributeException(attrDef, val, ex);
    }
    catch (Exception ex)
    {
      Throwable innerEx = ex;
      if (Diagnostic.isOn())
      {
        Diagnostic.println("EntityImpl.setAttribute failed...");
        Diagnostic.printStackTrace(ex);
      }
      // unwrap exceptions thrown by a reflectively invoked accessor
      if (ex instanceof InvocationTargetException)
      {
        innerEx = ((InvocationTargetException) ex).getTargetException();
        if (Diagnostic.isOn())
        {
          Diagnostic.println("*** InvocationTargetException inner exception");
          Diagnostic.printStackTrace(ex);
        }
        if (innerEx instanceof JboException)
        {
          if (!getDBTransactionImpl().isBundledExceptionMode())
          {
            throw (JboException) innerEx;
          }
          processAttributeException(attrDef, val, (JboException) innerEx);
          return;
        }
      }
      AttrSetValException jboEx = new AttrSetValException(121, CSMessageBundle.class,
          "27020", this.getEntityDef().getFullName(), attrDef.getName(), val);
      jboEx.setRowKey(121, this.getKey());

      jboEx.addToDetails(innerEx);

      if (!getDBTransactionImpl().isBundledExceptionMode())
      {
        throw jboEx;
      }

      processAttributeException(attrDef, val, jboEx);

    }
  }

  protected void setAttrInvokeAccessor(int index, Object val, AttributeDefImpl attrDef) throws Exception
  {
    attrDef.resolveSet(this, val);
  }

  /**
   * The order matters: original values are captured before the set and current values after it, so
   * both maps bracket the same change.
   */
  protected void setAttributeInternal(int index, Object val)
  {
    saveEventOrigParentAttrVals();
    getAttributeDefImpl(index).set(this, val);
    saveEventParentAttrVals();
  }

  /**
   * Clears each forward dependent attribute and then its dependents in turn; a cycle among
   * dependencies would recurse without end.
   */
  private void resetForwardAttributesRecursively(int index)
  {
    AttributeDefImpl attrDef = getEntityDef().getAttributeDefImpl(index);
    if ((attrDef != null) && (attrDef.mForwardDep != null))
    {
      for (int i = 0; i < attrDef.mForwardDep.size(); i++)
      {
        int idx = getAttributeIndexOf(attrDef.mForwardDep.get(i).toString());
        if (idx > -1)
        {
          populateAttribute(idx, null, true, true, true);
          resetForwardAttributesRecursively(idx);
        }
      }
    }

  }

  void OnMessage(String msg, JboMessageObject msgObj)
  {
  }

  public StructureDef getStructureDef()
  {
    return getEntityDef();
  }

  protected EntityDefImpl getEntityDef()
  {
    return mEbi;
  }

  protected SQLBuilder getSQLBuilder()
  {
    return getDBTransactionImpl().getSQLBuilder();
  }


  // Returns the entity transaction listeners, plus the entity validation listeners
  // when this entity is not valid
  protected ArrayList getTransactionListenersList()
  {
    ArrayList vec = new ArrayList();
    Object obj;
    if (mTransactionListeners != null)
    {
      for (int j = 0; j < mTransactionListeners.size(); j++)
      {
        obj = mTransactionListeners.get(j);
        if (obj instanceof Entity)
        {
          vec.add(obj);
        }
      }
    }

    if (isValid())
    {
      return vec;
    }

    if (mValidationListeners == null)
    {
      return vec;
    }

    for (int j = 0; j < mValidationListeners.size(); j++)
    {
      obj = mValidationListeners.get(j);
      if (obj instanceof Entity)
      {
        EntityImpl ei = (EntityImpl) obj;
        // if not already in the post listener list
        if ((ei.mInListenerList & IN_POST_LISTENER_LIST) == 0)
        {
          vec.add(obj);
        }
      }
    }
    return vec;
  }


  protected Vector getTransactionListeners()
  {
    return JboEnvUtil.convertArrayListToVector(getTransactionListenersList());
  }

  static final String XML_POSTSTATE_TAG = "PS";
  static final String XML_EXCEPTION_TAG = "ex";
  static final String XML_ROW_HANDLE = "Hdl";
  static final String XML_EFFDT_MODE = "Effm";

  static final String XML_ASSOC_RS_VO_NAME = "AssocVOName";
  static final String XML_ASSOC_RS_NAME = "AssocRSName";

  static final byte CURRENT_VERSION = 0;
  static final byte ORIGINAL_VERSION = 1;

  private ArrayList mListBindings;
}

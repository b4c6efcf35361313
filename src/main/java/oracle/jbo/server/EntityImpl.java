/*
 * Entity row implementation that keeps an entity's current values, its values before the first
 * change since the last post, and its values at the first post of the transaction, and tracks its
 * post state and transaction-level state through an entity cache, a container and a DB
 * transaction. Attribute writes go through setAttribute, setAttributeValueInternal or
 * setAttributeValues. These save original values, move the entity from clean to dirty or from
 * initialized to new, register it with its container or transaction, and rekey the cache when a
 * key changes. An entity that is invalidated registers with its container's validation listeners,
 * and validate() later runs attribute, child and entity rules in turn. Posting runs beforePost,
 * DML and afterPost, and afterCommit or afterRollback then reset the saved state. XML passivation
 * and activation, retained association accessor results, business events and effective-dated row
 * handling all read and write the same state.
 */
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
import oracle.jbo.RowValException;
import oracle.jbo.server.util.PropertyChangeEvent;
import java.util.List;
import java.util.Map;
import oracle.jbo.ApplicationModule;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.BatchDMLException;
import oracle.jbo.DMLException;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowInconsistentException;
import java.sql.Connection;
import java.sql.Types;
import oracle.jbo.RemoveWithDetailsException;
import oracle.jbo.Row;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.domain.BlobDomainInterface;
import oracle.jbo.domain.LobInterface;
import java.io.PrintWriter;
import java.io.Writer;
import oracle.jbo.InvalidOperException;
import oracle.jbo.RemoveRowPrivilegeException;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.jbo.domain.DomainInterface;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import oracle.adf.share.ADFContext;
import oracle.adf.share.security.binding.BindingPermissionDef;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.server.security.XSPermissionHelper;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Calendar;
import oracle.jbo.NoDefException;

public class EntityImpl extends RowImpl implements DomainOwnerInterface, Entity
{
  /**
   * Operation codes passed to doDML, prepareForDML and the cache's batch lists; postChanges
   * computes the same values (1 insert, 2 update, 3 delete) from the post state.
   */
  public static final int DML_INSERT = 1;
  public static final int DML_UPDATE = 2;
  public static final int DML_DELETE = 3;

  /**
   * Interned because column names are matched against it with ==, which compares references rather
   * than string contents.
   */
  protected static final String ORACLE_ROWID_COLUMN = "ROWID".intern();
  protected static final int MAXATTRCONST = 0;

  /*
   * static constants private to EntityImpl
   */
  static final byte IS_VALID = 0;
  /**
   * Values taken by mValidated: 0 valid, 1 while validate() is running, 2 invalid and waiting to
   * be validated.
   */
  static final byte BEING_VALIDATED = 1;
  static final byte IS_INVALID = 2;
  /**
   * Bit flags held in mInListenerList; addToTransactionManager sets them and the remove methods
   * clear them.
   */
  static final byte IN_POST_LISTENER_LIST = 1;
  static final byte IN_TRANS_LISTENER_LIST = 2;
  /**
   * initialRowID loops with the same limit of 100 written as a literal.
   */
  static final int MAX_ROWID_GEN_TRIES = 100;

  /**
   * mInCache uses the same two bits as literals: bit 1 for the cache row list, bit 2 for the
   * modified list.
   */
  private int IN_CACHE_ROW_LIST = 1;
  private int IN_CACHE_MODIFIED_LIST = 2;
  // container (master) entity of this entity
  private Object mContainer = null;
  /**
   * Validation listeners (usually child entities) that must be valid before this entity is;
   * created lazily by addToValidationListeners and shrunk as validateChildren finds members valid.
   */
  private ArrayList mValidationListeners = null;
  /**
   * Post listeners registered under this entity, normally contained child entities that post after
   * it; they are walked for posting, refresh, rollback, commit and XML passivation.
   */
  private ArrayList mTransactionListeners = null;
  private int mTransPostHdl = -1; //transaction post handler
  /**
   * Cleared whenever this entity is added as a listener of a container or the transaction;
   * resurrect only acts while it is false.
   */
  private boolean mPostedToDB;

  /**
   * Current attribute values indexed by base attribute position; dynamic attributes live in
   * mDynAttrData instead.
   */
  SparseArrayInterface mData;
  /**
   * Values as they were before the first post of the current transaction; set by the first
   * afterPost and cleared on commit or rollback, so refresh mode 10 and
   * isAttributeChangedInTransaction can still see pre-post values.
   */
  SparseArray mTransOrigData;
  /**
   * First value of each attribute before it was changed since the last fetch or post; only the
   * first change per attribute writes here, so 10 set to 20 then 30 keeps 10.
   */
  SparseArray mOrigData;
  /**
   * Copy of mOrigData taken in afterPost so that handlePostChangesError can restore it if a later
   * post step fails.
   */
  SparseArray mTempOrigData = null;

  /**
   * Attributes still to be validated; setAttributeChanged sets bits and a successful
   * setValidated(true) clears them all.
   */
  private BitSet mAttrsToValidate;
  /**
   * Attributes changed since the last post; afterPost moves this set into mErrChanged and starts a
   * fresh one.
   */
  private BitSet mChanged;

  /**
   * Count of set bits in mChanged, maintained by setAttributeChanged so it can be read without
   * scanning the bit set.
   */
  private int mChangedCount=0;

  /**
   * Values of dynamic attributes, stored at attribute index minus the base attribute count; stays
   * null when the cache has no dynamic attributes.
   */
  private Object[] mDynAttrData = null;

  /**
   * Changed bits and post state saved by afterPost; handlePostChangesError restores them, and
   * mErrState 1 means there is nothing to restore.
   */
  private BitSet mErrChanged;
  private byte mErrState = 1;

  /**
   * Post state as seen by the database (-1 initialized, 0 new, 1 clean, 2 dirty, 3 deleted, 4
   * dead); mEffectiveState keeps the transaction-level state, so a new row that was posted stays
   * new there until commit.
   */
  private byte mState = 1;
  private byte mEffectiveState = 1;
  private byte mValidated = 0;
  private byte mIsTransLevelValPending = 0;
  /**
   * Bit 1 means registered as a post listener of the container, bit 2 means registered as a
   * transaction listener of the DB transaction.
   */
  private byte mInListenerList = 0;
  /**
   * Non-zero once any key attribute has changed since the row was clean; setState(1) clears it and
   * isAltKeyChanged returns false while it is 0.
   */
  private byte mPKChanged = 0;
  private byte mInCache = 0;
  /**
   * Set after the row has been locked; setLocked(true) also registers a top-level entity with the
   * transaction.
   */
  private boolean mLocked = false;

  private byte DEFAULT = 0;
  private  byte IN_CREATE = 1;
  private  byte CREATED = 2;
  private  byte CASCADE_UPDATE_PK = 3;
  /**
   * Creation progress: 0 not created, 1 inside create, 2 created, 3 during a primary key change
   * that must be posted as insert plus delete for cascade update.
   */
  private  byte mInitState = DEFAULT;

  private DBTransaction mDBTransaction;
  private EntityCache mEntityCache = null;
  
  private Object mRowHandle; //low level identifier
  EntityDefImpl mEbi;
  /**
   * Event invocations queued by afterPost and raised on commit, keyed by event name so each event
   * is queued once per entity.
   */
  private HashMap mTrxEvents;
  /**
   * Parent attribute values used by events that name attributes of associated entities with a
   * dotted path; the first map keeps the value from before the change, the second the latest
   * value.
   */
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
   * Walks each dotted event parent path, for example "Dept.Loc" reads accessor Dept and then its
   * Loc, and records the value once per key until cleanupEvents clears the map. The value is
   * written back to the target with validate set so that the target saves its own original value
   * as well.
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
          if(mEventOrigParentAttrVals.containsKey(key) == true)
            continue;
          while(attrName.contains("."))
          {
              String entName = attrName.substring(0, attrName.indexOf("."));
              ent = (EntityImpl)ent.getAttribute(entName);
              attrName = attrName.substring(attrName.indexOf(".") + 1);
          }
          attrIndex = ent.getAttributeIndexOf(attrName);
          Object value = ent.getAttribute(attrIndex);
          mEventOrigParentAttrVals.put(key, value);
          // save and changed are false and validate is true, so the only effect is to store the
          // original on the target if it has none.
          ent.populateAttribute(attrIndex, value, false, false, true);
      }
  }  
  
    /**
     * Unlike the original-value map, values are overwritten on every call so that the map holds
     * the latest values when events are raised.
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
  
  /**
   * Factory for the current value store; subclasses may return another SparseArrayInterface
   * implementation, and init and cleanStorage both call it.
   */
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
    // internalCreate runs first so that container and foreign key values copied from the master
    // are already set when default expressions are evaluated. Only an entity still in the
    // initialized state is put into the cache from here.
    internalCreate(nameValuePair); // do association related init
    initDefaultExpressionAttributes(nameValuePair);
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
    // For kind 0 attributes not supplied in nameValuePair, evaluates the default expression and
    // stores a non-null result as a changed value, so it is validated and posted like a user
    // value; a null result leaves the attribute unpopulated.
    AttributeDef[] attrs = this.mEbi.getAttributeDefs();
    for (int i = 0; i < attrs.length; i++)
    {
      AttributeDefImpl attr = ((AttributeDefImpl) attrs[i]);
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

   /**
    * Guards against running twice: a created entity returns at once, and if create throws, the
    * finally block moves the state back to 0 so a later call can retry. An entity whose key was
    * set during create but which is not yet cached is added to the cache, and its key attributes
    * are announced as changed with their current values as the old values.
    */
   void callCreate(AttributeList nameValuePair)
  {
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
      if (mInitState < CREATED)
      {
        mInitState = DEFAULT;
      }
    }
  }

  /**
   * For every association in which this entity has a container, copies foreign key values from
   * nameValuePair, finds the master entity, links this entity to it and registers both with the
   * transaction. Without a master an InvalidOwnerException is thrown. Afterwards, new rows outside
   * 903 compatibility mode get every base attribute scheduled for validation and are marked
   * invalid.
   */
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
              // A foreign key value may be supplied under this end's attribute name or under the
              // matching attribute name of the other end; the first found is converted to this
              // attribute's Java type.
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

          // The association lookup is tried first; only if it finds nothing is the master taken
          // from nameValuePair.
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
              // The accessor attribute is named association name, a dot, then the other end name;
              // its value is used only when it is an entity of the other end's definition.
              String accName = ads[i].getAssociation().getName() + "." + ads[i].getOtherEndName();
              Object otherEntity = nameValuePair.getAttribute(accName);
              if ((otherEntity instanceof EntityImpl)
                  && (((EntityImpl) otherEntity).getEntityDef() == ads[i].getOtherAssociationEnd()
                      .getOwner()))
              {
                master = (EntityImpl) otherEntity;
              }
            }

            if (master == null)
            {
              throw new InvalidOwnerException(CSMessageBundle.class,
                  "25030", getEntityDef().getName(), getPrimaryKey());
            }
          }

          // A container already set means this entity moves to the new master; adjustContainership
          // is called with newrow true so registrations with the old container are always undone.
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

            // Escalates locking to the container when the association asks for it, before the
            // master is touched.
            lockTopLevelEntity();
          }

          // A clean master must revalidate now that it has a new child, so it is marked invalid,
          // which registers it with its own container.
          if (master.getPostState() == STATUS_UNMODIFIED)
          {
            master.setInvalid();
          }
          // An initialized entity is not registered yet; once it is new, master and child join the
          // transaction manager and the child becomes a validation listener of the master.
          if (getPostState() != STATUS_INITIALIZED)
          {
            // set the ownership of this new Entity to container entity
            master.addToTransactionManager();
            master.addToValidationListeners(this);
            addToTransactionManager();
          }
        }
      }
    }

    if (!(MetaObjectManager.getSingleton().is903Compatible()) && getPostState() != STATUS_INITIALIZED)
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
    if (!mDBTransaction.isTrackNewAndModifiedRowsOnly() && getPostState() == STATUS_INITIALIZED)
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

  /**
   * The starting post state is initialized (-1) when only new and modified rows are tracked, else
   * new (0). Every attribute except kind 99 gets its default value, and only those with a non-null
   * declared default are marked changed. Keys are then generated for OID or ROWID keyed entities,
   * and history columns are filled.
   */
  protected void initDefaults()
  {
    setState(mDBTransaction.isTrackNewAndModifiedRowsOnly() ? (byte) -1 : IS_VALID);

    AttributeDef[] attrDefs = getEntityCache().getAttributeDefs();
    for (int i = 0; i < attrDefs.length; i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl) attrDefs[i];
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
      // History columns are filled at creation when their updateable flag is 1, or 2 and
      // mandatory; columns the database returns on insert are left for the refresh after the
      // insert.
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

  /**
   * Indexes at or above the base count are dynamic and read directly; other attributes go through
   * the accessor. Non-Jbo failures are wrapped in an AttrValException carrying the row key, after
   * unwrapping InvocationTargetException so a JboException thrown by a reflectively called getter
   * comes through unchanged.
   */
  @SuppressWarnings("unchecked")
   public Object getAttribute(int index)
  {
    AttributeDefImpl attrDef = getAttributeDefImpl(index);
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

  /**
   * In bundled exception mode, validation failures are recorded per attribute and the set carries
   * on; any other JboException is still thrown.
   */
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
    setInvalid();
  }

  /**
   * Checks, in order, the update privilege, whether the attribute is updateable and the value's
   * Java type, then clears any deferred error for the attribute, calls the setter and clears
   * forward-dependent attributes. In bundled exception mode, validation failures from any step are
   * recorded instead of thrown.
   */
  public void setAttribute(int index, Object val)
  {
    final AttributeDefImpl attrDef = getAttributeDefImpl(index);
    try
    {
    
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
      // A new value replaces the earlier deferred error for this attribute, so fixing a bad value
      // removes the old failure before the new one is checked.
      if (mDeferredExceptions != null)
        this.clearAttributeException(attrDef.getName());
      this.setAttrInvokeAccessor(index, val, attrDef);

      // Runs only after the setter succeeds, so dependent attributes are cleared only when the
      // value really changed.
      resetForwardAttributesRecursively(index);

    }
    catch (JboException ex)
    {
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
   * Saves the event parent originals before the set and the new parent values after it, so events
   * can report both around this change.
   */
  protected void setAttributeInternal(int index, Object val)
  {
    saveEventOrigParentAttrVals();
    getAttributeDefImpl(index).set(this, val);
    saveEventParentAttrVals();
  }

  /**
   * Clears every attribute listed as depending on this one, and recursively those depending on
   * them; for A to B to C, setting A clears B and then C. Each clear saves the original, marks the
   * attribute changed and notifies listeners.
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
    // A child already registered as a post listener is not added again from the validation
    // listeners, so no child appears twice in the result.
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


    //---------------------------------------------------------------------
    protected ArrayList getValidationListenersList()
    {
        // Returns a new list, so callers may iterate it while the underlying listener list
        // changes.
        ArrayList vec = new ArrayList();
        if (mValidationListeners != null)
        {
            for (int j=0; j<mValidationListeners.size(); j++)
                vec.add(mValidationListeners.get(j));
            return vec;
        }
        return vec;
    }

    //---------------------------------------------------------------------
    protected Vector getValidationListeners()
    {
        return JboEnvUtil.convertArrayListToVector(getValidationListenersList());
    }

    //---------------------------------------------------------------------
    void validateChildren()
    {
        // lets validate the children
        if (mValidationListeners != null)
        {
            int size = mValidationListeners.size();
            for (int j=0,index=0; j<size; j++)
            {
                ValidationListener obj = ((ValidationListener)mValidationListeners.get(index));
                obj.validate();
                if (obj.isValid())
                    mValidationListeners.remove(index);
                else
                    index++;
            }
        }
    }

    //---------------------------------------------------------------------
    @Override
    protected void clearAttributeException(int index) {
        // Deferred exceptions are keyed by attribute name, so the index is first translated to the
        // definition's name.
        if(mDeferredExceptions != null) {
            AttributeDefImpl ad = (AttributeDefImpl) getAttributeDefImpls()[index];
            String attrName = ad.getName();
            mDeferredExceptions.remove(attrName);
        }
    }

    @Override
    protected boolean hasAttributeException(int index) {
        if (mDeferredExceptions != null) {
    AttributeDefImpl attrDefImpl = (AttributeDefImpl)getAttributeDefImpl(index);
    return mDeferredExceptions.containsKey(attrDefImpl.getName());
        }
        return false;
    }

    //---------------------------------------------------------------------
    protected void validateEntity()
    {
        if(getDBTransactionImpl().isBundledExceptionMode())
        {
            ArrayList       al = null;     // The list of Exceptions to report with RowValException
            try {
                // lets validate the children
                if (mValidationListeners != null) {
                    // Example: a threshold of 10 allows up to 10 passes, which lets children that
                    // become valid only after a sibling is fixed succeed in a later pass.
                    int threshold = (getDBTransactionImpl().applyValidationThreshold())? getDBTransaction().getValidationThreshold(): 1;
                    for (int i = 0; i < threshold && mValidationListeners.size() > 0; i++) {
                        try {
                            validateChildren();
                        } catch (JboException jboe) {
                            if (al == null) al = new ArrayList(4);
                            al.add(jboe);
                       }
                    }
                    // some children are still invalid after the allowed passes
                    if (mValidationListeners.size() > 0 && threshold>1) {
                        ValidationException.raise(CSMessageBundle.class, "27015",
                                new Object[]{new Integer(mValidationListeners.size())}, new ArrayList());
                    }
                }
            } catch (JboException jboe) {
                if (al == null) al = new ArrayList(4);
                al.add(jboe);
            }
            try {
                getEntityCache().validate(this);
                if (getEntityDef().isEffectiveDated()) {
                    // validate effective dated row in its entity
                    validateDateEffectivity();
                }
            } catch (RowValException rve) {
                // we need to add any exception we have collected into al before throwing.
                if (al != null) {
                    // Failures collected from the children are merged into the entity's own
                    // RowValException so one exception reports them all.
                    Throwable[] exs = rve.getExceptions();
                    for (int i = 0; i < exs.length; i++) {
                        al.add(exs[i]); // Add all the encapsulated Exceptions to the local Exception list
                    }
                    rve.setExceptions((Throwable[]) al.toArray(new Throwable[al.size()]));
                }
                throw rve;
            } catch (JboException jboe) {
                 if (al == null) al = new ArrayList(4);
                 al.add(jboe);
            }
            if (al != null) {
                throw new RowValException(CSMessageBundle.class, "27024",
                        getEntityDef().getFullName(), getKey(), al, true);
            }
        }
        else
        {
            if (mValidationListeners != null)
            {
                if (mValidationListeners.size() > 0)
                {
                    // lets validate the children
                    validateChildren();
                }
                // if some of the children did not go through.
                if (mValidationListeners.size() > 0)
                {
                    ValidationException.raise(CSMessageBundle.class, "27015",
                                              new Object[]{new Integer(mValidationListeners.size())}, new ArrayList());
                }
            }
            // lastly, the entity
            getEntityCache().validate(this);
            if (getEntityDef().isEffectiveDated()) {
                // validate effective dated row in its entity
                validateDateEffectivity();
            }
        }
    }


    //---------------------------------------------------------------------
    @Override
    public final void validate() throws JboException
    {
      if (isInvalid()) // only validate rows marked invalid
      {
        // handle effective date operations for new or initialized rows
        if (getEntityDef().isEffectiveDated() && (getPostState() == STATUS_NEW ||
                                                  getPostState() == STATUS_INITIALIZED))
          handleEffectiveDateOperations();

        mValidated = 1;

        ArrayList       al = null;     // The list of Exceptions to report with RowValException
        boolean defMode = getDBTransactionImpl().isBundledExceptionMode();
        if(defMode)
        {
            // Relies on the accessor list being in attribute index order, since position i is used
            // for mAttrAccessors, mData and mOrigData alike.
            ArrayList attrs = mEbi.mAttrAccessors;
            int size = attrs.size();
            HashMap excs = mDeferredExceptions;
            for (int i=0; i< size; i++)
            {
                AttributeDefImpl ad = (AttributeDefImpl)attrs.get(i);
                Object attrVal = null;
                AttrValException attrEx =(excs != null)?(AttrValException)excs.get(ad.getName()):null;
                if(attrEx != null)
                {
                    // exceptions with these error codes are not validated again
                    if(!attrEx.getErrorCode().equals("27025") && !attrEx.getErrorCode().equals("25009"))
                    {
                        attrEx = ad.validate(this, new PropertyChangeEvent(this, ad.mName, mOrigData.get(i), mData.get(i)), false);
                        if(attrEx != null)
                        {
                            attrVal = attrEx.getAttrValue();
                            Throwable[] exs = attrEx.getExceptions();
                            for(int x=0; x<exs.length; x++)
                                registerAttributeException(ad, attrVal, (JboException)exs[x]);
                        }
                    }
                }
                else if(isAttributeChanged(i))
                {
                    attrVal = mData.get(i);
                    attrEx = ad.validate(this, new PropertyChangeEvent(this, ad.mName, mOrigData.get(i), attrVal), false);
                    if(attrEx != null)
                    {
                        Throwable[] exs = attrEx.getExceptions();
                        for(int x=0; x<exs.length; x++)
                            registerAttributeException(ad, attrVal, (JboException)exs[x]);
                    }
                }
            }
        }
        try
        {
            validateEntity();  // lastly, the entity
            // Obtain exceptions from all the vaidation requests
            al = getAllExceptions();
        }
        catch (RowValException rve) {
            al = getAllExceptions();
            mValidated = 2;  // Failed Validation

            // we need to add any exception we have collected into al before throwing.
            if (al != null) {
              Throwable[] exs = rve.getExceptions();
                for (int i = 0; i < exs.length; i++) {
                    al.add(exs[i]); // Add all the encapsulated Exceptions to the local Exception list
                }
                rve.setExceptions((Throwable[]) al.toArray(new Throwable[al.size()]));
        }

            throw rve;
        }
        catch (Exception e)
        {
            al = getAllExceptions();
            // mark the validated time as FAILED as well
            mValidated = 2;
            if(defMode)
            {
                if(al == null)
                    al = new ArrayList(4);
                al.add(e);
            }
            else
            {
                if(al != null && al.size() > 0)
                    al.add(e);
                else
                {
                    if (e instanceof JboException)
                        throw (JboException)e;
                    ValidationBeanLoader.raiseException(CSMessageBundle.class,
                                                            "27012", this,
                                                            null,
                                                            this,
                                                            "validate()", e );
                }
            }
        }

        if (al != null)
        {
            mValidated = 2;  // Failed Validation
            throw new RowValException(CSMessageBundle.class, "27024",
                                      getEntityDef().getFullName(), getKey(), al, true);
        }

        // We can clear out any deferred exceptions now
        mDeferredExceptions = null;

        // If something invalidated the entity during validation, mValidated is no longer 1 and the
        // entity stays invalid; a pending transaction-level validation also keeps it invalid.
        if (!isTransLevelValPending())
            setValidated(mValidated == 1);

        else // transaction level validation is still pending
        {
            setValidated(false);
        }
      }
    }

    //---------------------------------------------------------------------
    AttributeDefImpl getAttributeDefImpl(String attrName)
    {
      return (AttributeDefImpl)getEntityCache().lookupAttributeDef(attrName);
    }

    //---------------------------------------------------------------------
    AttributeDefImpl getAttributeDefImpl(int index)
    {
      return (AttributeDefImpl)getEntityCache().getAttributeDef(index);
    }

    //---------------------------------------------------------------------
    // the listener list is created lazily
    public void addToValidationListeners(ValidationListener listener)
    {
        if (mValidationListeners == null)
            mValidationListeners = new ArrayList();

        if (!mValidationListeners.contains(listener))
        {
            mValidationListeners.add(listener);
            // entity listeners are marked as not posted
            if(listener instanceof EntityImpl)
            {
                EntityImpl eiListener = (EntityImpl)listener;
                eiListener.setPostedToDB(false);
            }
            setInvalid();
        }
    }

    //---------------------------------------------------------------------
    void removeFromValidationListeners(ValidationListener listener)
    {
        // Only valid listeners are removed; removeFromValidationManager sets the child's
        // mValidated to 0 before calling here for that reason.
        if (mValidationListeners != null && mValidationListeners.contains(listener) && listener.isValid())
            mValidationListeners.remove(listener);
    }

    //---------------------------------------------------------------------
    protected void setInvalid()
    {
        setValidated(false);
    }

    /**
     * With no container cached, the first association in which this entity has a container is
     * searched; rows with a null key first try their retained accessor result, because the
     * association lookup needs the foreign key. Returns null when nothing is found or when the
     * cached container is the transaction.
     */
    protected EntityImpl getContainerEntity()
    {
        if (mContainer == null)
        {
            Object container = null;
            Key eKey = getKey();
            AssociationDefImpl[] ads =
                getEntityDef().getAssociationDefImpls();

            boolean isKeyNull = (eKey == null || eKey.isNull());

            // For a row with a null key, a retained association accessor
            // result is used as the parent if present. Otherwise, the
            // association accessor is used to get the parent row
            if (ads != null)
            {
                for (int i=0; i<ads.length; i++)
                {
                    if (ads[i].hasContainer())
                    {
                        // Locate the container if it was retained
                        if (isKeyNull &&
                            isAssocAccessorResultSaved(ads[i].getIndex()))
                        {
                            container =
                                getRetainedAssocAccessorResult(ads[i].getIndex());
                        }

                        if ((container == null) ||
                            !(container instanceof EntityImpl))
                        {
                            container = ads[i].getContainer(this);
                        }

                        if ((container != null) &&
                            (container instanceof EntityImpl))
                        {
                            return (EntityImpl)container;
                        }
                    }
                }
            }
        }
        else
        {
            if (mContainer instanceof EntityImpl)
                return (EntityImpl)mContainer;
        }
        return null;
    }

    //---------------------------------------------------------------------
    Object getContainer()
    {
        if (mContainer == null)
        {
            mContainer = getContainerEntity();
            if (mContainer == null)
                mContainer = getDBTransaction();
        }
        return mContainer;
    }

    /**
     * returns the entity to lock. It traverses the top container till it finds the first
     * entity association whose container must be locked, and returns that container object for locking.
     */
    EntityImpl getContainerToLock()
    {
        Object container = null;
        AssociationDefImpl[] ads =
            getEntityDef().getAssociationDefImpls();
        if (ads != null)
        {
            for (int i=0; i<ads.length; i++)
            {
                if (ads[i].hasContainer())
                {
                    EntityAssociation eoAssoc =
                        ads[i].getEntityAssociation();
                    if (eoAssoc != null)
                    {
                        AssociationEnd end = eoAssoc.getSourceEnd();
                        // here we have to ESCALATE the lock:
                        if (end.isLockTopContainer())
                        {
                            EntityImpl containerToLock = null;
                            EntityImpl ent = this;
                            // Climbs while each entity requires container locking, remembering the
                            // last container reached. Example: A and B lock their containers and C
                            // does not; from A this yields B, then C, and stops at C. Outside 903
                            // compatibility the climb stops at the first entity that does not
                            // require locking; in that mode it keeps climbing through all parents.
                            while (ent != null)
                            {
                                if (ent.isContainerToBeLocked())
                                {
                                    containerToLock = ent.getContainerEntity();
                                    ent = containerToLock;

                                }
                                // 903 compatability, must search all the way
                                // up the container chain, not just the first parent.
                                else
                                {
                                    if (!MetaObjectManager.getSingleton().is903Compatible())
                                        return containerToLock;
                                    ent = ent.getContainerEntity();
                                }
                            }

                            return containerToLock;
                        }
                        else if (end.isLockContainer())
                        {
                            return (EntityImpl)getContainer();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * True as soon as any containing association's source end asks to lock either the top
     * container or the direct container.
     */
    boolean isContainerToBeLocked()
    {
        Object container = null;
        AssociationDefImpl[] ads =
            getEntityDef().getAssociationDefImpls();
        if (ads != null)
        {
            for (int i=0; i<ads.length; i++)
            {
                if (ads[i].hasContainer())
                {
                    EntityAssociation eoAssoc =
                        ads[i].getEntityAssociation();
                    if (eoAssoc != null)
                    {
                        AssociationEnd end = eoAssoc.getSourceEnd();
                        if (end.isLockTopContainer() || end.isLockContainer())
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    //---------------------------------------------------------------------
    // internal
    void setValidated(boolean bValid )
    {
        // An entity that is not yet marked invalid registers with its container
        // when invalidated, or with the transaction once validation succeeds.
        if(mValidated != 2)
        {
            if (!bValid)
            {
                ((ValidationManager)getContainer()).addToValidationListeners(this);
                validateHistoryColumns();
            }
            else if(mValidated == 1)
                addToTransactionManager();
        }

        if (bValid)
        {
            mValidated = 0;
            mAttrsToValidate.clear();
            mIsTransLevelValPending = 0;
        }
        else
        {
            mValidated = 2;
        }
    }

    //---------------------------------------------------------------------
    // Getter for the mIsTransLevelValPending member, which checks whether
    // this eo has been marked for transaction level validation.
    boolean isTransLevelValPending()
    {
        return mIsTransLevelValPending == 1;
    }

    //---------------------------------------------------------------------
    // Set the mIsTransLevelValPending member, which indicates that
    // this eo has been marked for transaction level validation.
    void setTransLevelValPending()
    {
        mIsTransLevelValPending = 1;
    }

    //---------------------------------------------------------------------
    public boolean isValid()
    {
        return (mValidated == 0);
    }

    //---------------------------------------------------------------------
    public boolean isInvalid()
    {
        return (mValidated == 2);
    }

    //---------------------------------------------------------------------
    protected int getDynamicAttributeCount()
    {
        return getEntityCache().getDynamicAttributeCount();
    }

    /**
     * Indexes are relative to the first dynamic attribute, so callers subtract the base attribute
     * count first.
     */
    protected Object getDynamicAttributeValue(int dynAttrIndex)
    {
        // An index beyond the dynamic data array reads as null; a write to it, or to a negative index,
        // is ignored.
        if (mDynAttrData != null && dynAttrIndex < mDynAttrData.length)
        {
            return mDynAttrData[dynAttrIndex];
        }
        return null;
    }

    protected void setDynamicAttributeValue(int dynAttrIndex, Object value)
    {
        if (mDynAttrData != null && dynAttrIndex >= 0 && dynAttrIndex < mDynAttrData.length)
        {
            mDynAttrData[dynAttrIndex] = value;
        }
    }


    //---------------------------------------------------------------------
    protected final Object getAttributeValue(AttributeDefImpl attr)
    {
        if (attr == null)
            return null;
        int index = attr.getIndex();
        int baseAttrCount = getBaseAttributeCount();
        if (index >= baseAttrCount)
        {
            return getDynamicAttributeValue(index - baseAttrCount);
        }
        else
        {
            if (isAttributePopulated(index))
                return mData.get(index);
            else
                return null;
        }
    }

    //---------------------------------------------------------------------
    final Object getROWID()
    {
        return getAttributeValue(getEntityDef().getAttributeDefImplByColumnName(ORACLE_ROWID_COLUMN));
    }

    //---------------------------------------------------------------------
    protected final Object getChangeIndicator()
    {
        return getAttributeValue(getEntityDef().getChangeIndicatorColumn());
    }

    //---------------------------------------------------------------------
    Key retrieveAltKey(int keyIndex, boolean orig, boolean retNullForNullKey)
    {
        EntityDefImpl entityDef = getEntityDef();
        AttributeDef[] keyCols = entityDef.getAltKeyAttrDefs(keyIndex);
        Object[] keyVal = new Object[keyCols.length];
        Object keyDat = null;
        boolean nullKeys = true;
        for (int i=0; i< keyVal.length; i++)
        {
          int keyColIndx = keyCols[i].getIndex();
          if (orig && mOrigData.isPopulated(keyColIndx))
            keyDat = mOrigData.get(keyColIndx);
          else
          keyDat = mData.get(keyColIndx);
          keyVal[i] = keyDat;
          if(keyVal[i] != null)
          nullKeys = false;
        }
        if(nullKeys && retNullForNullKey)
          return null;
        return new Key(keyVal);
    }

    //---------------------------------------------------------------------
    /**
     * Returns the original alternate key associated with index keyIndex.
     * @param keyIndex index of alternative key.
     * @return The original associated key, as opposed to the current one, in case
     * it is changed.
     */
    Key getOrigAltKey(int keyIndex)
    {
      return retrieveAltKey(keyIndex, true, false);
    }

    //---------------------------------------------------------------------
    // Retrieve the PK values freshly
    public Key getPrimaryKey()
    {
      return retrieveAltKey(0, false, true); // Flag that null keys should return a null Key
    }

    //---------------------------------------------------------------------
    // Retrieve the AK values freshly
    public Key getAltKey(int keyIndex)
    {
        return retrieveAltKey(keyIndex, false, true);
    }

    //---------------------------------------------------------------------
    @Override
    public final int getAttributeCount() {
        return getEntityCache().getAttributeCount();
    }

    //---------------------------------------------------------------------
    public final int getBaseAttributeCount() {
        return getEntityCache().getBaseAttributeCount();
    }
    //---------------------------------------------------------------------
    protected Object getPKBasedRef(AttributeDefImpl attr)
    {
        // A PK-based object reference is generated on first use and stored, so later reads return
        // the same reference until resetPKBasedRef clears it after a key change.
        Object pkBasedRef = mData.get(attr.mIndex);
        if (pkBasedRef == null)
        {
            pkBasedRef = getSQLBuilder().generatePKBasedRef(this);
            populateAttribute(attr.mIndex, pkBasedRef);
        }
        return pkBasedRef;
    }

    //---------------------------------------------------------------------
    protected void resetPKBasedRef()
    {
        // A negative index means the definition has no REF attribute.
        int index = getEntityDef().getRefAttrIndex();
        if (index >= 0)
        {
            populateAttribute(index, null);
            mData.clear(index);
        }
    }


    //---------------------------------------------------------------------
    @Override
    protected Object getAttributeInternal(int index)
    {
      getEntityDef();
      EntityCache entityCache = getEntityCache();
      int baseAttrCount = entityCache.getBaseAttributeCount();
      if (index >= baseAttrCount)
      {
          return getDynamicAttributeValue(index - baseAttrCount);
      }
      AttributeDefImpl attr = (AttributeDefImpl)entityCache.getAttributeDef(index);
      byte kind = attr.getAttributeKind();
      // association accessor attributes
      if (kind == 2 ||
          kind == 6)
      {
          // When the cache does not keep a saved slot for this accessor, assocAccRsltIndex stays
          // -1, the computed dynamic index is negative, and setDynamicAttributeValue below ignores
          // the write.
          boolean isAssocAccessorRetained = entityCache.isAssociationAccessorRetained();

          int assocAccRsltIndex = -1;
          Object retVal = null;
          if (isAssocAccessorResultSaved(index))
          {
              AssociationDefImpl assocDef = (AssociationDefImpl)attr;
              assocAccRsltIndex = getAssocDynAttrIndex(index, false);
              if (assocAccRsltIndex >= 0)
              {
                  retVal = getDynamicAttributeValue(assocAccRsltIndex - baseAttrCount);
              }
              // A saved result may be a row handle string or a pair of
              // view object and row set names, resolved here and stored back.
              if (retVal != null)
              {
                  // Activation stores a row handle string for entity references and a view object
                  // and row set name pair for row sets; both are resolved to live objects once and
                  // written back into the slot.
                  if (retVal instanceof String && kind == 2)
                  {
                      EntityDefImpl edef = (EntityDefImpl)assocDef.getOtherAssociationEnd().getOwner();
                      EntityCache assocEntityCache = getDBTransactionImpl().findEntityCache(edef);
                      retVal = assocEntityCache.getWithHandle(new Key(null, -1,Integer.valueOf((String)retVal)));
                      setDynamicAttributeValue(assocAccRsltIndex - baseAttrCount, retVal);
                  }
                  else if (retVal instanceof String[] && kind == 6)
                  {
                      String[] voAndRSName = (String []) retVal;
                      if (voAndRSName.length == 2)
                      {
                          ViewObjectImpl vo = findAssociationAccessorVO( assocDef,
                                                                         voAndRSName[0],
                                                                         assocDef.getEntityAssociation());
                          retVal = vo.getRowSetImpl(voAndRSName[1]);
                          setDynamicAttributeValue(assocAccRsltIndex - baseAttrCount, retVal);
                      }
                  }
                  // Once the association attributes are not null, the saved
                  // result is dropped and the accessor is evaluated again.
                  if (!isAssocAccessorRetained && mInitState != 3 &&
                      !assocDef.isAssocAttrNull(this))
                  {
                      removeRetainedAssocAccessorResult(index);
                      retVal = null;
                  }

                  if (retVal != null)
                  {
                      return retVal;
                  }
              }
          }
          // This is either an entity object or view row (linked or dependant)
          retVal = attr.get(this);
          if (isAssocAccessorRetained)
          {
              setDynamicAttributeValue(assocAccRsltIndex - baseAttrCount, retVal);
          }

          return retVal;
      }
      // A view accessor attribute with no row set yet gets one created lazily before the value is
      // read.
      if ((attr.isViewAccessorAttribute()) && (mData.get(index) == null))
          createViewAccessorRS(attr.getName());

      if (!isAttributePopulated(index))
      {
          // object table refs are populated with a PK based ref
          if (attr.mObjectTableRef && mEbi.isRefPKBased()) {
              return getPKBasedRef(attr);
          }

          switch (kind)
          {
          // Kinds 0 and 1 are fetched with a select by primary key; doSelect skips initialized and
          // dead rows.
          case 0:
          case 1:
              populate(0);
              break;
          }
      }

      switch (kind)
      {
      // Transient expressions are evaluated on every read when shouldEvaluateTransientExpression
      // allows it. Otherwise they are evaluated once while the stored value is null, for new or
      // initialized rows or for unpopulated attributes. A null result for a new row is not stored,
      // so the next read tries again.
      case -1:
      case 3:
      case 4:
          String transientExpr = attr.getTransientExpression();
          if (transientExpr != null)
          {
              if ( attr.shouldEvaluateTransientExpression( this ) )
              {
                populateAttribute(index, attr.evaluateTransientExpression(this));
              }
              else
              {
                  byte ps = getPostState();
                  boolean oldrow = !(ps == 0 || ps == -1);
                  if (!oldrow || !isAttributePopulated(index))
                  {
                      if (!(mData.get(index) != null)) {
                          Object val = attr.evaluateTransientExpression(this);
                          if(!(oldrow == false && val == null))
                              populateAttribute(index, val);
                      }
                  }
              }
          }
      }

      Object val = mData.get(index);
      return val;
    }

    //---------------------------------------------------------------------
    @Override
    void setAttributeValue(int index, Object value)
    {
        Object origValue = mData.get(index);

        setAttributeValueInternal(index, value);
        try
        {
            notifyAttributesChanged(new int[]{index}, new Object[]{origValue});
        }
        catch (RuntimeException ex)
        {
            populateAttribute(index, origValue);
            AttributeDefImpl attr = getAttributeDefImpl(index);
            if(attr.isPrimaryKey() &&
               getPrimaryKey() == null)
                removeFromValidationManager();
            throw ex;
        }
    }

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

    // Dynamic attributes change no state, keys or original values.
    if (attr >= baseAttrCount)
    {
      setDynamicAttributeValue(attr - baseAttrCount, value);
      return;
    }

    final AttributeDefImpl attrDefObj = getAttributeDefImpl(attr);
    boolean bPkChanged = false;
    final boolean isPKAttr = attrDefObj.isPrimaryKey();
    if( isPKAttr )
    {
      bPkChanged = true;
    }

    // Captured before the change so the cache entry keyed by the old value can be found and
    // replaced.
    Key oldKey = bPkChanged ? getPrimaryKey() : null;
    final boolean isCascadeUpdateParticipant = attrDefObj.isCascadeUpdateParticipant();

    // Locking mode 1 is pessimistic
    final boolean isPessimisticLock = getDBTransaction().
                                            getLockingMode() == 1;

    final boolean isStateInitialized = (currentState == STATUS_INITIALIZED);

    // The first set on an initialized row makes it new, which registers it with the cache and
    // transaction through setState.
    if (isStateInitialized)
    {
      setState(STATUS_NEW);
      currentState = STATUS_NEW;
    }

    // For a persistent attribute of a row that already exists and is unlocked: if a primary key is
    // being set where there was none, the row is treated as new; under pessimistic locking the row
    // is locked first; otherwise it is faulted in so the saved original is the database value.
    if ((currentState != 0) &&
        (attrDefObj.mKind == 0) &&
          !isLocked())
    {
      if ((bPkChanged) && (oldKey == null))
      {
        setState(STATUS_NEW);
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
    // Collected before the new value is stored so the cascade map reflects the old key values the
    // children still carry.
    if (isCascadeUpdateParticipant)
    {
      cascadeUpdateList = new HashMap(10);
      ebi.collectCascadeUpdateMap(this, attr, cascadeUpdateList);
    }
    if (mValidated != 2)
    {
      setInvalid();
    }

    final Object prevValue = mData.get(attr);
    boolean removePrevValue = false;

    // Only clean and dirty rows save originals, and only on the first change of each attribute, so
    // mOrigData keeps the value from the last fetch or post.
    if( ((currentState == 1) || (currentState == 2)) &&
        !mOrigData.isPopulated(attr))
    {
      mOrigData.set(attr,prevValue);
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

    // A primary key change on a clean row that takes part in cascade update sets mInitState to 3,
    // which makes postChanges post the row as an insert of the new key followed by a delete of the
    // old one.
    if( isCascadeUpdateParticipant && isPKAttr &&
        (currentState == 1) &&
         ( (oldKey==null) || !oldKey.equals(getPrimaryKey())) )
    {
      mInitState=3;
    }

    try
    {
      // Changing a foreign key may move the entity to another container; if the new key finds no
      // container entity, the old container is put back and InvalidOwnerException is thrown, which
      // the catch below turns into a full rollback of the set.
      if (mContainer instanceof EntityImpl || mContainer == null)
      {
        final AttributeDefImpl[] fkattrs = ebi.getForeignKeyAttrs();
        for (int i = 0; i < fkattrs.length; i++)
        {
          if (fkattrs[i].equals(attrDefObj))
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
                                    ebi.getName(), getPrimaryKey());
            }
            break;
          }
        }
      }

      // Under pessimistic locking, lock() has already registered the row, so only other modes
      // register it here.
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
      // keyIndex walks key definitions from 0, skipping the primary key when this attribute is not
      // part of it, while j counts the keys handled until the attribute's alternate key count is
      // reached.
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
            // For alternate keys the value from just before this set is placed in mOrigData so
            // getOrigAltKey builds the key the cache still holds, and the previous mOrigData
            // content is restored afterwards. Example: an original of 5, a previous value of 7 and
            // a new value of 9 make the cache entry for 7 get replaced.
            boolean savedIsPopulated = mOrigData.isPopulated(attr);
            Object savedValue = null;
            try
            {
              if( !removePrevValue )
              {
                savedValue = mOrigData.get(attr);
                mOrigData.set(attr,prevValue);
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
          // A key that became null is dropped from the alternate key map; for the primary key,
          // listeners hear of the change first.
          if (newAltKey == null)
          {
            if (oldAltKey != null)
            {
              if (keyIndex == 0)
              {
                notifyBeforePKChange(new int[]{attr}, new Object[]{value},
                                                                1, newAltKey);
              }
              getEntityCache().removeRowForAltKey(keyIndex, this);
            }
          }
          else if (oldAltKey == null || !newAltKey.equals(oldAltKey))
          {
            // A new key is added, a changed key replaces the cache entry under the old one and
            // marks the key changed for isAltKeyChanged.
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

      // Outside a multi-attribute set, view accessors and list bindings that depend on this
      // attribute are refreshed; view accessor attributes themselves are excluded.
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
      // Undoes the cascade-update marker and the cache state: a new key entry is dropped with the
      // validation registration, an old key is re-added, and a row that was initialized before
      // this set leaves the transaction manager.
      mInitState = 0;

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
    // More than one fetched row means several matches; anything else, including a null iterator,
    // is reported as no match.
    if (Diagnostic.isOn())
    {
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
    boolean unpopulated = true;
    final AttributeDefImpl[] attrDefsObj = new AttributeDefImpl[count];

    // collect old values
    int attr;
    // Collects old values and definitions first and faults the row in once at the first
    // unpopulated attribute, so the saved originals are database values; mAttrAccessors is assumed
    // to be in attribute index order.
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

    boolean bInsert = currentState == STATUS_INITIALIZED;
    if (bInsert)
    {
      setState(STATUS_NEW);
      currentState = STATUS_NEW;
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
        setState(STATUS_NEW);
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

      // The read-only check runs per attribute inside the write loop, so attributes earlier in the
      // array may already hold new values when it throws; restoreAttrValues passes false to skip
      // it.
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
        // Stops at the first of the given attributes that is a foreign key, since one container
        // recomputation covers all of them.
        loop:
        {
          for (int i = 0; i < fkattrs.length; i++)
          {
            for (int j = 0; j < count; j++)
            {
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

      // Only the primary key map is rekeyed here; alternate keys are not updated by this setter.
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

      // The values array here holds the previous values, indexed like columns.
      notifyAttributesChanged(columns, prevValues);
    }
    catch (RuntimeException re)
    {
      // Restore previous values
      mInitState = 0;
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
    // The named iterator is created on the accessor row set when absent; without a name the row
    // set itself is used as the iterator.
    final ViewAccessorDef va = getEntityDef().findViewAccessorByName(def.getListVOName());
    final RowSet rs = this.findOrCreateViewAccessorRS(va);
    RowSetIterator rsi = rs;

    final String rsiName = def.getListRSIName();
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
    // The row set is stored in the attribute at the accessor's result index, so a second call
    // returns the same row set.
    final RowSet rs = (RowSet)getAttribute(va.getResultIndex());
    if (rs != null)
    {
      return rs;
    }
    return createViewAccessorRS(va);
  }

  /**
   * An accessor with an application module usage takes the view instance from that module under
   * the root module; otherwise a local view object of the entity cache is found or created.
   */
  protected RowSet createViewAccessorRS(final ViewAccessorDef va)
  {
    RowSet rs = null;
    ViewObject vo = null;
    final String amUsageName = va.getAMUsageName();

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
    // Looked up once through the transaction and kept; almost every state change here goes through
    // the cache, so the entity must be initialized before this is called.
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
        mPKChanged = 1;
      }
    }
    else
    {
      if (mChanged.get(index))
      {
        mChanged.clear(index);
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
    // After a post mChanged is cleared, so an attribute posted earlier in this transaction is
    // still found by comparing the current value with the transaction original by reference.
    return isAttributeChanged(attr) ||
      (mTransOrigData != null && mData.get(attr) != mTransOrigData.get(attr));
  }

  /**
   * Get the value of a given attribute for this entity i.e., the posted value
   */
  protected Object getPostedAttribute(int index)
  {
    // The posted value is the saved original when the attribute changed after the last post;
    // otherwise the current value, which is then what the database holds.
    if (isAttributeChanged(index) && mOrigData.isPopulated(index))
    {
      return mOrigData.get(index);
    }
    else
    {
      return getAttributeInternal(index);
    }
  }

  /**
   * A dynamic attribute counts as populated when its value is non-null.
   */
  protected boolean isAttributePopulated(final int index)
  {
    int count = getBaseAttributeCount();

    if (index < count)
    {
      return mData.isPopulated(index);
    }
    else
    {
      return mDynAttrData[index - count] != null;
    }
  }

  /**
   * Sets the locked state of this entity
   */
  protected void setLocked(boolean lockedState)
  {
    // Only entities whose container is the transaction register when locked, since contained
    // entities post through their container.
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
      // present.
      return origKey != null;
    }
    else
    {
      return !curKey.equals(origKey);
    }
  }


  /**
   * Transaction-level state, which differs from the post state after a post: a new row posted to
   * the database is clean by post state but stays new here until commit.
   */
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

    if(oldState == state)
    {
      return;
    }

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
        // Going back to initialized from a created or never-created new row leaves the modified
        // list and every manager, so the row is no longer posted.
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
        // Only an entity that finished creation runs the new-row setup; during create, create()
        // itself adds the entity to the cache.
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
        // A new row deleted before commit keeps new as its effective state, so afterRollback
        // treats it as new and makes it dead.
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

    mState = state;
    entityCache.notifyStateChange(this, oldState);
  }
  
  /**
   * An uncached entity has its state set to new before being added so the cache sees a new row; a
   * cached one is only registered with the transaction. When a container exists, an initialized
   * container entity becomes new and invalid and this entity registers with it for validation.
   */
  void setStateToNew() {
    if (!isInCache()) {
      mState = 0;
      getEntityCache().add(this);
    } else {
      addToTransactionManager();
    }
    
    if (mContainer != null) { // separation case
      // a container still in initialized state becomes new and invalid
      if (mContainer instanceof EntityImpl) {
        EntityImpl container = (EntityImpl)mContainer;
        if (container.getPostState() == STATUS_INITIALIZED) {
          container.setState(STATUS_NEW);
          container.setInvalid();
        }
        ((ValidationManager)getContainer()).addToValidationListeners(this);
      }
      ((ValidationManager)mContainer).addToValidationListeners(this);
      setInvalid();
    }
  }
  
  /**
   * Sets the raw post state with no cache or manager side effects, for reading passivated rows.
   */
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
   * Restores the state saved by afterPost after a later post step failed. Originals come back from
   * the snapshot only when the transaction has a rollback savepoint; otherwise they are cleared.
   * The post state and change bits are restored, a row that was clean goes back into the modified
   * list, a row that was dead goes back into the cache, and every child entity is restored in
   * turn.
   */
  protected void handlePostChangesError() {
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
      if (oldState == 1 && mState != 2)
        getEntityCache().addModifiedRow(this);
      for (int i=0; i < mErrChanged.size(); i++)
        if (mErrChanged.get(i))
          setAttributeChanged(i, true);
      entityCache.notifyStateChange(this, oldState);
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
    // Includes dynamic attributes, since the count comes from the cache.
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
    // Mode 0 carries no containee, remove or forget flags, so new rows are reset to their defaults
    // and other rows are refetched and lose their changes.
    refresh(0);
  }

  /**
   * Restores the attribute values that are populated in the given SparseArray.
   */
  private void restoreAttrValues(SparseArray origData) {
    // Goes through setAttributeValues without the read-only check, so restored values run the same
    // key, state and listener handling as user changes.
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
        // Children are refreshed from the end of the list towards the start.
        for( size--;size > -1;size-- )
        {
          ((EntityImpl)(al.get(size))).refresh(orgRefMode);
        }
      }
    }  
    // Mode 1 only continues for clean rows.
    if (refMode == 1) {
      if (state != 1 || (
                               !isRefreshForgetNewRows  &&
                               !isRefreshRemoveNewRows  && 
                               (state == 0 || state == -1)))
        return;
    }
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
        setState(STATUS_DEAD);
      }
      else if (isRefreshRemoveNewRows)
        remove();
      else {   // remove all initialized attributes
        // Resets to a fresh created entity: the creation state is cleared first so
        // initActivatedEntity runs the association setup again.
        mInitState = 0;
        init(getDBTransaction(), getEntityDef());
        initDefaults();
        initActivatedEntity(null);
      }
    } else { // remove all changed attributes
      int baseAttrCount = getBaseAttributeCount();
      // Mode 10 on a row already posted in this transaction skips the refetch and restores the
      // transaction originals instead.
      if (transState == 1 ||
          mTransOrigData == null ||
          refMode != 10) { // refresh needed
        EntityDefImpl def = this.getEntityDef();
        Key pk = this.getPrimaryKey();
        if (pk != null && !pk.isNull()) {  // don't requery if the key is null
          try {
            doSelect(false);
          } catch (RowInconsistentException rie) { // do nothing
          } catch (RowAlreadyDeletedException e) {
            if (mTransOrigData != null && transState != 1 && 
                state == 1) {
              EntityDefImpl entityDef = getEntityDef();
              Object[] keyAttrs = new Object[entityDef.getPrimaryKeys().length];
              int idx = 0;
              // If the row is gone under its current key, the key from the transaction originals
              // is rebuilt in attribute order and the select repeated; without a full key the
              // exception is rethrown. Example: a two-part key needs both parts populated in
              // mTransOrigData.
              for (int j = 0; j < baseAttrCount; j++) {
                if (entityDef.getAttributeDef(j).isPrimaryKey() &&
                    mTransOrigData.isPopulated(j)) {
                  keyAttrs[idx++] = mTransOrigData.get(j);
                  if (idx == keyAttrs.length)
                    break;
                }
              } // end of for loop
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
        restoreAttrValues(mOrigData); // go back to all attributes that are changed for forget changes.
        mOrigData = new SparseArray(baseAttrCount);
        mTempOrigData = null;
        mChanged = new BitSet(baseAttrCount);
        mAttrsToValidate = new BitSet(baseAttrCount);
        mChangedCount = 0;
        setState(STATUS_UNMODIFIED);
        // An entity with no children is also taken out of the managers; mode 10 without
        // transaction originals removes it from transaction events as well as posting.
        if (this.getTransactionListenersList().size() == 0) {   // Reset movement to transaction level.
          this.removeFromValidationManager();
          if (refMode != 10 && mTransOrigData != null)
            this.removeFromTransactionPostManager();
          else // remove from posting and transaction
            this.removeFromTransactionManager();
        }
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
    if (state != -1 && 
        state != 0 && 
        !isLocked() && 
        getDBTransaction().getLockingMode() != 0 && 
        (ky = getPrimaryKey()) != null && 
        !ky.isNull()) {
      if (state == 4)
        throw new DeadEntityAccessException(getEntityDef().getName(), getPrimaryKey());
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
    // With check set, a listener already present is not added again; the NoCheck variant skips
    // that search. Adding an entity child also registers this entity for posting when it is a
    // top-level entity.
    if (mTransactionListeners == null)
      mTransactionListeners = new ArrayList();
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

  /**
   * After this entity's key is refreshed from the database, each child in its post list whose
   * definition is the contained end of an association gets its foreign key attributes set from
   * this entity's key values. Example: a parent key refreshed to 42 sets 42 into each such child's
   * foreign key attribute as a changed value.
   */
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
            if (childDef == assoc.getOtherAssociationEnd().getOwner()) {
              AttributeDefImpl[] myAttrs = (AttributeDefImpl[])myAttrsVec.get(i); // get the parent attributes
              AttributeDefImpl[] chAttrs = (AttributeDefImpl[])chAttrsVec.get(i); // get the children attributes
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

  /**
   * The container may be an entity or the transaction, and only a transaction receives
   * transaction-event registration.
   */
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
            if (fkattrs[j].equals(attr)) { // identifying relation; change the container !
              TransactionManager tm = (TransactionManager)getContainer(); // original container
              mContainer = null;
              TransactionManager newTm = (TransactionManager)getContainer(); // new container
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
  
  /**
   * For an invalid or new entity moving between containers, registration with the old container is
   * undone while the child list and validation flag are kept. The entity is then attached to the
   * new container, which is locked if required and made its validation parent. The root entity of
   * the old container chain is then re-registered with the transaction.
   */
  void adjustContainership(TransactionManager tm, TransactionManager newTm, boolean newrow) {
    if ((mValidated != 0 || newrow) && tm != newTm) {
      mContainer = tm;
      ArrayList storeListeners = mTransactionListeners;
      removeFromTransactionManager();
      mTransactionListeners = storeListeners;
      byte storeValid = mValidated;
      // removeFromValidationListeners only removes valid listeners, so mValidated is forced to 0
      // for the removal and restored afterwards.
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
  
  /**
   * Transient post listeners are also removed from the transaction; a listener not found is only
   * reported in diagnostics.
   */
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
   * A clean row does not compute its container, which could trigger association lookups; it uses
   * the cached one or the transaction.
   */
  Object internalGetContainer() {
    return (getPostState() != STATUS_UNMODIFIED) ?
             getContainer() :
             (mContainer != null) ?
               mContainer :
                getDBTransaction();
  }
  
  /**
   * Sets mValidated to 0 before calling the container, because the container only removes
   * listeners that are valid.
   */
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
    // Effective-date handling runs first because it may change attributes; dirty and deleted rows
    // are then locked when the transaction's locking mode is 2 and the row is not yet locked.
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
   * Queues events while the effective state still tells create, update or delete, then moves new
   * and dirty rows to clean and deleted rows to dead. Change bits are moved to mErrChanged and
   * originals are copied into the transaction and temporary snapshots, so a later failure or a
   * refresh can still reach them.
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
      setState(STATUS_UNMODIFIED);
      break;
    case 1:
      break;
    case 2:
      setState(STATUS_UNMODIFIED);
      break;
    case 4:
      break;
    case 3:
      setState(STATUS_DEAD);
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
      // A primary key change on a cascade-updated row is posted by doDMLForCascadeUpdate, which
      // also posts the children.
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
      if (tpl.size() == 0 && thisEntityEx != null) { 
        throw thisEntityEx; //abort
      } else if (thisEntityEx == null && !mEntityCache.isBatchable(operation)) {
        afterPost(e);
      }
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
      // Marks every populated attribute as changed so the insert writes the whole row under the
      // new key.
      int attrCount = getBaseAttributeCount();
      for (int j=0; j < attrCount; j++) {
        if (mData.isPopulated(j))
          populateAttributeAsChanged(j, mData.get(j));
      }
      if (!mEntityCache.mBatchMode) prepareForDML(DML_INSERT, e);
      doDML(DML_INSERT, e);
      getDBTransactionImpl().doPostTransactionListeners(e, tpl, null, ecList, 
                                                 startingEntity, false);
      
      if (!mEntityCache.mBatchMode) prepareForDML(DML_DELETE, e);
      
      doDML(DML_DELETE, e);
  }

  // key index 0 selects by primary key, any other by an alternate key
  final void populate(int keyIndex) {
    // Key index 0 selects by the primary key, any other by that alternate key.
    if (keyIndex == 0)
      doSelect(false);
    else
      doSelectForAltKey(keyIndex);
  }

    /**
     * Populate an attribute in the SparseArray of attributes.
     * @param i the attribute index
     * @param v the new attribute value
     */
    @Override
    protected void populateAttribute(int i, Object v) {
       int baseAttrCount = getBaseAttributeCount();
       if (i >= baseAttrCount) {
           setDynamicAttributeValue(i - baseAttrCount, v);
           return;
       }

        AttributeDefImpl attrDef = getAttributeDefImpl(i);
        attrDef.setValueInSparseArray(v, mData, this,getDBTransaction());
        if (attrDef.isSessionScope()) {
            getEntityCache().pin(this);
        }
    }

    protected void populateAttribute(int i, Object v, boolean save,
                                     boolean changed) {
        populateAttribute(i, v, save, changed, false);
    }

    /**
     * Populate an attribute in the SparseArray of attributes.
     */
    public void populateAttribute(int i, Object v, boolean save,
                                  boolean changed, boolean validate) {
        Object old = mData.get(i);
        try {
            // keep the original value if none has been saved yet
            if (validate && !mOrigData.isPopulated(i)) {
                if (mData.isPopulated(i))
                    mOrigData.set(i, old);
                else
                    mOrigData.set(i, getAttributeInternal(i));
            }

            if (changed)
                populateAttributeAsChanged(i, v);
            else
                populateAttribute(i, v);

            if (save) // notify listeners with the old value
                notifyAttributesChanged(new int[] { i }, new Object[] { old });
        } catch (RuntimeException re) {
            populateAttribute(i,old);
            AttributeDefImpl attr = getAttributeDefImpl(i);
            if (attr.isPrimaryKey() && getPrimaryKey() == null) {
                // This is a failed entity creation due to PK problems
                removeFromValidationManager();
            }
            throw re;
        }
    }

    /**
     * Marks the attribute changed without the state handling of setAttributeValueInternal; a
     * change to a transient attribute registers the entity for posting.
     */
    protected void populateAttributeAsChanged(int i, Object v) {
        populateAttribute(i, v);
        setAttributeChanged(i, true);
        // a change to a non-persistent attribute registers the entity
        // with the transaction manager
        if (!getAttributeDefImpl(i).isPersistent())
            addToTransactionManager();
    }

    /**
     * This method is used for detecting inconsistencies between the state of the
     * Entity and the underlying database. It merely compares the Entity against
     * the passed in attribute values, and indicates whether they both have the same
     * attribute values.
     * @return true if the entity is consistent with the database.
     */
    protected boolean checkConsistency(SparseArray be, boolean doLock) {
        // doLock is not used here; the result is that of compare.
        return compare(be);
    }

    /**
     * Compare the persistent attributes of this entity with the given values.
     * It uses the change indicator column, if any, as an optimization:
     * if both indicator values are present, only they are compared.
     * Otherwise the persistent attributes are individually compared.
     * @return true if both have the same persistent attributes
     */
    protected boolean compare(SparseArray composite) {
        // Example: a change indicator saved as 3 and fetched as 4 returns false without comparing
        // any other attribute. Attributes unpopulated on either side are skipped, and values are
        // compared through the SQL builder.
        int i;
        boolean result = true;
        SparseArrayInterface base = mData;
        AttributeDefImpl chgAttr = mEbi.getChangeIndicatorColumn();
        if (chgAttr != null) {
            i = chgAttr.getIndex();
            Object attr1 = mOrigData.isPopulated(i) ? mOrigData.get(i)
                    : base.get(i); // original version
            Object attr2 = composite.get(i); // current version
            if ((attr1 == null) || (attr2 == null))
                // one indicator is missing, fall back to the normal compare
                ;
            else
                return attr1.equals(attr2);
        }
        /*
         * Do a member to member comparison in the absense of the change
         * indicator column
         */
        ArrayList attrs = mEbi.mAttrAccessors;
        SQLBuilder sqlbuilder = getSQLBuilder();
        AttributeDefImpl ad;

        for (i = 0; i < attrs.size(); i++) {
            if (!(ad = (AttributeDefImpl) attrs.get(i)).isPersistent())
                continue;
            if (!base.isPopulated(i) || !composite.isPopulated(i))
                continue;
            
            Object attr1 = mOrigData.isPopulated(i) ? mOrigData.get(i)
                    : base.get(i);
            Object attr2 = composite.get(i);

            if (!sqlbuilder.compareFetchedValue(this,ad,attr1,attr2)) {
                if (Diagnostic.isOn()) {
                    Diagnostic.println("Entity compare failed for attribute "
                            + ad.getName());
                    if (attr1 instanceof LobInterface
                            || attr2 instanceof LobInterface) {
                        Diagnostic
                                .println("Difference in lob values for attribute at index:"
                                        + i);
                    } else {
                        Diagnostic.println("Original value :" + attr1);
                        Diagnostic.println("Target value :" + attr2);
                    }
                }
                return false;
            }
        }
        return result;
    }

    /**
     * This method merges the base entity object with the given 'target' entity
     * object. If the target is not consistent with the base object, the entity
     * is refetched. If an attribute has not been changed locally, the target
     * value is accepted; otherwise the target value becomes the original value.
     * @param target the target object
     */
    void merge(EntityImpl target) {
        // First, make sure that we are trying to merge apples to apples.
        if (!compare(target.mData.toSparseArray())) {
            populate(0);
            return;
        }

        int l = 0, count = getBaseAttributeCount();
        int[] changeColumns = new int[count];
        Object[] originalValues = new Object[count];
        Object newVal, oldVal;
        for (int i = 0; i < count; i++) {
            if (target.isAttributePopulated(i)) {
                newVal = target.getAttributeInternal(i);
                oldVal = mData.get(i);
                // If this attribute hasn't been changed locally, then go ahead
                // and accept
                // the target value.
                if (!isAttributeChanged(i)) {
                    if (isAttributePopulated(i)) {
                        if (!JboEnvUtil.compareAttrVals(oldVal, newVal)) {
                            changeColumns[l] = i;
                            originalValues[l++] = oldVal;
                        }
                    }
                    populateAttribute(i, newVal);
                }
                else {
                    mOrigData.set(i, newVal);
                }
            }
        }

        if (l > 0) {

            // When every attribute changed, the full arrays are passed as they are instead of
            // being copied down to the used length.
            if (l == count) {
                notifyAttributesChanged(changeColumns, originalValues);
            } else {
                int[] tmpChanged = new int[l];
                Object[] tmpOrig = new Object[l];
                System.arraycopy(changeColumns, 0, tmpChanged, 0, l);
                System.arraycopy(originalValues, 0, tmpOrig, 0, l);
                notifyAttributesChanged(tmpChanged, tmpOrig);
            }
        }
    }

    protected void notifyAttributesChanged(int[] indexes, Object[] values) {
        notifyAttributesChanged(indexes, values, true);
    }

    protected void notifyAttributesChanged(int[] indexes, Object[] values,
            boolean isRefAffected) {
        Diagnostic.ASSERT(indexes.length == values.length);
        getEntityCache().notifyColumnChange(this, indexes, values,
                isRefAffected);
    }

    // only the first n entries of the arrays are passed on;
    // newKey is the key after the update
    final void notifyBeforePKChange(int[] pks, Object[] oldPks, int n,
            Key newKey) {
        // Nothing is sent when n is 0; arrays longer than n are trimmed to their first n entries.
        if (n > 0)
            if ((n == pks.length) && (n == oldPks.length)) {
                getEntityCache().notifyBeforePKChange(this, pks, oldPks,
                        newKey);
            } else {
                int[] tmpPks = new int[n];
                Object[] tmpOldPks = new Object[n];
                System.arraycopy(pks, 0, tmpPks, 0, n);
                System.arraycopy(oldPks, 0, tmpOldPks, 0, n);
                getEntityCache().notifyBeforePKChange(this, tmpPks, tmpOldPks,
                        newKey);
            }
    }

    /**
     * Notify listeners that an entity has been successfully posted to the
     * database. This method resets the entity state and the change count.
     */
    public void afterCommit(TransactionEvent e) {
        int count = getBaseAttributeCount();

        raiseEvents();

        mTransOrigData = null;
        mOrigData = new SparseArray(count);
        mTempOrigData = null;
        switch (getPostState()) {
        /*
         * The following STATUS_X states should never occur in an afterCommit It
         * means an invalid state transition occurred
         */
        case STATUS_INITIALIZED:
            throw new JboException(
                    "Internal error:Entity.afterCommit.status_initialized");

        case STATUS_NEW:
            throw new JboException(
                    "Internal error:Entity.afterCommit.status_new");

        case STATUS_UNMODIFIED:
            mEffectiveState = STATUS_UNMODIFIED;
            break;

        case STATUS_MODIFIED:
            throw new JboException(
                    "Internal error:Entity.afterCommit.status_modified");

        // a deleted entity becomes dead
        case STATUS_DELETED:
            // The deleted case falls through so the effective state is also set to dead.
            setState(STATUS_DEAD) ;  

        case STATUS_DEAD:
            mEffectiveState = STATUS_DEAD ;
            break;

        default:
            throw new JboException(
                    "Internal error:Entity.afterCommit.status_default");
        }

        if (this.mTransactionListeners != null) {
            int size = this.mTransactionListeners.size();
            for (int j = 0; j < size; j++) {
                // Index 0 is read on every pass and each child is detached from its managers
                // before committing it.
                EntityImpl tl = (EntityImpl) this.mTransactionListeners.get(0);
                tl.doRemoveFromTransactionManager();
                tl.afterCommit(e);
                tl.afterRemove(e);
                tl.mTransactionListeners = null;
            }
        }

        mContainer = null;

        mChanged = new BitSet(count);
        mChangedCount = 0;
        setLocked(false);
    }

    /**
     * For a plain attribute the old value is the posted value when the attribute changed in this
     * transaction, else the current value. For a dotted path the values saved in the parent
     * attribute maps are used, and the result is flagged as coming from a parent.
     */
    EventAttrVals getEventAttrVals(String name) {
        EntityImpl ent = this;
        String attrName = name;
        boolean parentChanged = false;
        Object oldVal = null;
        Object newVal = null;
        String origName = name;

        // dot notation walks through the associated entities
        while (attrName.contains(".")) {
            String newName = attrName.substring(0, attrName.indexOf("."));
            ent = (EntityImpl) ent.getAttribute(newName);
            attrName = attrName.substring(attrName.indexOf(".") + 1);

            parentChanged = true;
        }

        int index = ent.getAttributeIndexOf(attrName);
        if (!parentChanged) {
            oldVal = (ent.isAttributeChangedInTransaction(index)) ? ent
                    .getPostedAttribute(index) : ent.getAttribute(index);
        }
        else {
            oldVal = (mEventOrigParentAttrVals != null) ? mEventOrigParentAttrVals
                    .get(origName)
                    : null;
        }
        
        if (!parentChanged) {
            newVal = ent.getAttribute(index);
        }
        else {
            newVal = (mEventParentAttrVals != null) ? mEventParentAttrVals
                    .get(origName) : null;
        }

        return new EventAttrVals(attrName, oldVal, newVal, parentChanged);
    }

    /**
     * Queue an event invocation for this entity, unless one with the same
     * name is already queued. A dotted name queues the event on the entity
     * reached through the named associations.
     */
    private void queueEvent(String name, byte type) {
        // A dotted name such as "Dept.Dname" queues the event on the entity reached through the
        // accessors, always with type 2.
        if (name.indexOf(".") > 0) {
            EntityImpl ent = this;
            // parent name
            while (name.indexOf(".") > 0) {
                String parentEntityName = name.substring(0, name.indexOf("."));
                ent = (EntityImpl) ent.getAttribute(parentEntityName);
                name = name.substring(name.indexOf(".") + 1);
            }
            
            ent.queueEvent(name, (byte) 2);
            return;
        }

        if (mTrxEvents == null)
            mTrxEvents = new HashMap();
        EventInvocation currentEvent = (EventInvocation) mTrxEvents.get(name);
        // defer to current events
        if (currentEvent == null) {
            mTrxEvents.put(name, new EventInvocation(name, this, type));
        }
    }

    /*
     * Queues the create, update or delete events of the entity definition
     * whose raise conditions are satisfied.
     */
    private void queueEvents() {

        // Chooses create, update or delete events from the effective state; an event with raise
        // conditions is queued only when one of them holds, an event without conditions is always
        // queued.
        EntityDefImpl def = getEntityDef();
        Iterator it = null;

        // ie. only check for events on modified entities
        byte entityState = getEntityState();
        switch (entityState) {
        case STATUS_NEW:
            it = def.getCreateEvents();
            break;
        case STATUS_MODIFIED:
            it = def.getUpdateEvents();
            break;
        case STATUS_DELETED:
            it = def.getDeleteEvents();
            break;
        }

        if (it != null)
            while (it.hasNext()) {
                // keep evaluating conditions until one is true, else
                // go to next event

                EventMapping mapping = (EventMapping) it.next();
                // iterator for all conditions
                Iterator conds = mapping.getRaiseConditions();
                boolean success = false;
                if (conds != null) {
                    RaiseCondition cond = null;
                    while (conds.hasNext() && !success) {
                        cond = (RaiseCondition) conds.next();
                        success = cond.isConditionSatisfied(this);
                    }

                    if (!success)
                        continue;
                }
                queueEvent(mapping.getEventName(), entityState);
            }
    }

    /**
     * Each queued event is raised unless eventsDebugOnly returns true, and is written to
     * diagnostics either way; the queue and saved parent values are then cleared.
     */
    private void raiseEvents() {
        // no events table, no need to post
        if (mTrxEvents == null)
            return;
        Iterator eventRow = mTrxEvents.values().iterator();
        EventInvocation event;
        while (eventRow.hasNext()) {
            event = (EventInvocation) eventRow.next();
            if (!eventsDebugOnly())
                event.raiseEvent();

            outputEventString(event);
        }

        cleanupEvents();
    }

    // diagnostics output of an event
    public void outputEventString(EventInvocation invoc) {
        if (Diagnostic.isOn()) {
            Diagnostic.println(invoc.getDebugStr());
        }
    }

    public boolean eventsDebugOnly() {
        return false;
    }

    /**
     * Clears queued events and the saved parent attribute values.
     */
    private void cleanupEvents() {
        if (mTrxEvents != null)
            mTrxEvents.clear();
        if (mEventOrigParentAttrVals != null)
            mEventOrigParentAttrVals.clear();
        if (mEventParentAttrVals != null)
            mEventParentAttrVals.clear();
    }

    /**
     * Populates the primary key attributes from the given key.
     */
    void resetKey(Key k) {
        // Writes key values in primary key order without marking them changed; a null key leaves
        // the row unchanged.
        if (k == null) {
            return;
        }

        AttributeDefImpl[] keys = getEntityDef().getPrimaryKeys();
        Object[] vals = k.getKeyValues();
        for (int i = 0; i < vals.length; i++) {
            populateAttribute(keys[i].getIndex(), vals[i]);
        }
    }

    /**
     * Notify listeners that the transaction has been rolled back. This method
     * resets the entity state, in particular the state vectors: mOrigData,
     * mTransOrigData, mTempOrigData, mChanged and mAttrsToValidate.
     */
    public void afterRollback(TransactionEvent e) {
        int count = getBaseAttributeCount();

        if (mEffectiveState == STATUS_NEW) {
            // a new entity does not survive the rollback
            mEffectiveState = STATUS_DEAD;  
        }
        else if (mEffectiveState == STATUS_MODIFIED ||
                  mEffectiveState == STATUS_DELETED) {
            // take the original key, clear the storage and restore the key
            Key origKey = getOrigAltKey(0);
            cleanStorage();
            resetKey(origKey);
            mEffectiveState = STATUS_UNMODIFIED;
        }
        else {
            for (int i = 0; i < count; i++) {
                if (mOrigData.isPopulated(i)) {
                    populateAttribute(i, mOrigData.get(i));
                }
            }
        }

        ArrayList vec = getTransactionListenersList();
        for (int lIdx = 0; lIdx < vec.size(); lIdx++) {
            TransactionListener tl = (TransactionListener) vec.get(lIdx);
            tl.afterRollback(e);
            if (tl instanceof EntityImpl) {
                ((EntityImpl) tl).removeFromValidationManager();
                ((EntityImpl) tl).removeFromTransactionManager();
            }
        }

        if (mEffectiveState == STATUS_UNMODIFIED || mEffectiveState == STATUS_DEAD) {
            removeFromValidationManager();
            removeFromTransactionManager();
        }

        setState(mEffectiveState);

        mValidationListeners = null;
        mTransOrigData = null;
        mOrigData = new SparseArray(count);
        mTempOrigData = null;
        mChanged = new BitSet(count);
        mAttrsToValidate = new BitSet(count);
        mChangedCount = 0;
        mContainer = null;
        setLocked(false);
        cleanupEvents();
    }

    /**
     * Clears the flag marking this entity as registered with the
     * transaction manager.
     */
    public void afterRemove(TransactionEvent tevent) {
        // Only the transaction-listener bit is cleared; the post-listener bit is left as it was.
        mInListenerList = (byte) (mInListenerList & (~2));
    }

    /**
     * Entity instances are the transaction listener.
     * @return true
     */
    public boolean isTransientTransactionListener() {
        return true;
    }

    /**
     * Passes beforeCommit on to this entity's transaction listeners.
     * @param e The transaction event.
     */
    public void beforeCommit(TransactionEvent e) {
        if (mTransactionListeners != null) {
            for (int j = 0; j < mTransactionListeners.size(); j++) {
                ((TransactionListener) mTransactionListeners.get(j))
                        .beforeCommit(e);
            }
        }
    }

    public boolean isPostedToDB() {
        return mPostedToDB;
    }

    public void setPostedToDB(boolean isPosted) {
        mPostedToDB = isPosted;
    }

    public int getTransPostHandle() {
        return mTransPostHdl;
    }

    public void setTransPostHandle(int hdl) {
        mTransPostHdl = hdl;
    }

    /**
     * @return true
     */
    public boolean isTransientTransactionPostListener() {
        return true;
    }

    /**
     * Passes beforeRollback on to this entity's validation and
     * transaction listeners.
     * @param e The transaction event.
     */
    public void beforeRollback(TransactionEvent e) {
        if (mValidationListeners != null)
            for (int j = 0; j < mValidationListeners.size(); j++) {
                ((TransactionListener) mValidationListeners.get(j))
                        .beforeRollback(e);
            }

        if (mTransactionListeners != null)
            for (int j = 0; j < mTransactionListeners.size(); j++) {
                ((TransactionListener) mTransactionListeners.get(j))
                        .beforeRollback(e);
            }
    }

    /**
     * Retrieve the entry for this entity from the database, unless the
     * entity is initialized or dead.
     */
    protected void doSelect(boolean sfs) {
        // Initialized rows have no database row to read, and dead rows are skipped with a
        // diagnostic.
        switch (getPostState()) {
        case STATUS_INITIALIZED:
            break;
        case STATUS_DEAD:
            if (Diagnostic.isOn()) {
                Diagnostic
                        .println("Warning: Ignoring fault-in for STATUS_DEAD entity");
            }
            break;
        default:
            getSQLBuilder().doEntitySelect(this, sfs);
            break;
        }
    }

    /**
     * Retrieve a row from the database using a specified key field.
     * @param key the index of the key.
     */
    protected void doSelectForAltKey(int key) {
        switch (getPostState()) {
        case STATUS_INITIALIZED:
            break;
        case STATUS_DEAD:
            if (Diagnostic.isOn()) {
                Diagnostic
                        .println("Warning: Ignoring fault-in for STATUS_DEAD entity");
            }
            break;
        default:
            getSQLBuilder().doEntitySelectForAltKey(this, key, false);
            break;
        }
    }

    /**
     * Prepare this entity for DML; updates history columns on insert and update.
     * @param i DML operation
     * @param e TransactionEvent
     */
    protected void prepareForDML(int i, TransactionEvent e) {
        // 1 = insert, 2 = update
        if ((i == 1) || (i == 2))
            updateHistoryColumns();
    }

    /**
     * Put this entity in the batch list of its entity cache
     * @param i DML operation
     * @param e TransactionEvent
     */
    protected void prepareForBatchDML(int i, TransactionEvent e) {
        // Counts per operation are kept on the cache along with its batch list; each case first
        // runs prepareForDML with the same operation code.
        EntityCache cache = mEntityCache;
        switch (i) {
        case 1: // insert
            prepareForDML(1, e);
            cache.addToBatchList(1, this);
            cache.mInsertCount++;
            break;
        case 2: // update
            prepareForDML(2, e);
            cache.addToBatchList(2, this);
            cache.mUpdateCount++;
            break;
        case 3: // delete
            prepareForDML(3, e);
            cache.addToBatchList(3, this);
            cache.mDeleteCount++;
            break;
        }
    }

    /**
     * Entities with LOB attributes take the longer path so changed LOB contents can be written
     * after the row DML.
     */
    protected void doDML(int i, TransactionEvent e) {
       if (!getEntityDef().hasLOBAttrs())
         getSQLBuilder().doEntityDML(this, i, e);
        else
           doDMLWithLOBs(i, e);
    }

    /* 
     * Sequence for insert and update:
     *   1) call prepareForDML on those lob objects which are changed and are not null
     *   2) do dml for the row 
     *   3) refetch the row
     *   4) save the changed lob objects to the database
     *   5) restore the original data array
     */
    protected void doDMLWithLOBs(int i, TransactionEvent e) {     
      // nAttributes holds -1 for LOB attributes that are unchanged or null, so later steps only
      // touch changed ones; changed LOBs lose their changed bit after the row DML.
      if (i == 1 || i == 2)
      {
        int nLOBCount = 0, nIdx = 0;
        ArrayList lobAttrsVec = getEntityDef().getLOBAttrs() ;
        nLOBCount = lobAttrsVec.size();
        int[] nAttributes = new int[nLOBCount];
        AttributeDefImpl[] lobAttrs = (AttributeDefImpl[])
            lobAttrsVec.toArray(new AttributeDefImpl[nLOBCount]) ;
        Object[] curValues = new Object[nLOBCount] ;

        // get jdbc connection
        Connection conn = ((DBTransactionImpl)mDBTransaction).getJdbcConnection();

        boolean lobAttrChanged = false ;

        // setup parameters and save current values
        for (nIdx = 0; nIdx < nLOBCount; nIdx ++) {
          nAttributes[nIdx] = lobAttrs[nIdx].getIndex();
          curValues[nIdx] = mData.get(nAttributes[nIdx]);

          // if the attribute is changed, get current value and initialize the domain
          if ((mChanged.get(nAttributes[nIdx]) == true) && (curValues[nIdx] != null)) {
            lobAttrChanged = true ;
            ((BlobDomainInterface)curValues[nIdx]).prepareForDML(conn);
          } else
            nAttributes[nIdx] = -1 ;
        }

        // call the SQLBuilder to do Insert/Update
        getSQLBuilder().doEntityDML(this, i, e);

        if (lobAttrChanged == true) {
          for (nIdx = 0; nIdx < nLOBCount; nIdx ++) {
            if (nAttributes[nIdx] > -1) {
              setAttributeChanged(nAttributes[nIdx],false);
            }
          }
          // The refetch compares against mOrigData, which is set to the current values so that new
          // LOB locators are read in; the previous originals are put back at the end.
          SparseArray temp = mOrigData;
          mOrigData = mData.toSparseArray();
          try {
            doSelect(false);
          } catch (RowInconsistentException e1) {
            //Changed values of lob columns is not a reason to throw this exception
          }          
          boolean zeroLengthLOBAttrFound = false;
          for (nIdx = 0; nIdx < nLOBCount; nIdx ++) {
            Object lobObj = null;
            if (nAttributes[nIdx] > -1) {
              lobObj = mData.get(nAttributes[nIdx]) ;
              try {
                ((BlobDomainInterface)curValues[nIdx]).saveToDatabase (getDBTransaction(), lobObj) ;
                int sqlType = lobAttrs[nIdx].getSQLType();
                // Once a STRUCT typed LOB attribute is met, later attributes are not repopulated
                // locally and the row is refetched on each remaining pass.
                if(sqlType == Types.STRUCT) {
                  zeroLengthLOBAttrFound = true;
                }
                if (!zeroLengthLOBAttrFound) {
                  populateAttribute(nAttributes[nIdx],curValues[nIdx]);
                }
              } catch (Exception sqlex) {
                if (Diagnostic.isOn())
                {
                  Diagnostic.println("EntityImpl.doDMLWithBlob failed...") ;
                  Diagnostic.printStackTrace(sqlex);
                }
                throw new DMLException(i, this, getTransPostHandle(),
                                       sqlex.getMessage(), sqlex);
              }
            }
            if(zeroLengthLOBAttrFound){
              // refetch the row from the database
              doSelect(false);
            }
          }
          mOrigData = temp;         
        }
      } else
        // call the SQLBuilder to do delete
        getSQLBuilder().doEntityDML(this, i, e);
   }

    /**
     * Checks validity of deleting this entity in consideration of any cascade
     * delete related issues that would arise. Details are removed when cascade
     * delete applies; otherwise existing details veto the remove.
     * @param associationAttrDef
     */
    protected void vetoRemoveWithDetails(AttributeDef associationAttrDef) {
        // Once any association end asks for cascade delete, the flag is set on the entity
        // definition, so it then applies to every instance of that definition.
        AssociationDefImpl ad = (AssociationDefImpl) associationAttrDef;
        AssociationEnd assocEnd = ad.getAssociationEnd();
        Object value = ad.get(this);

        if (value != null) {
            if (!mEbi.mCascadeDelete && assocEnd.isCascadeDelete()) {
                mEbi.mCascadeDelete = true;
            }

            if (mEbi.mCascadeDelete || assocEnd.isDeleteContainee()) {
                if (value instanceof RowIterator) {
                    final RowIterator iter = (RowIterator) value;
                    // Fetched details, or an end that deletes its containees, make every detail in
                    // the iterator get removed.
                    if ((iter.getFetchedRowCount() > 0)
                            || assocEnd.isDeleteContainee()) {
                        Row child;
                        while (iter.hasNext()) {
                            child = (Row) iter.next();
                            child.remove();
                        }
                    }
                    else if (iter instanceof RowSet
                            && ((RowSet) iter).getEstimatedRowCount() > 0) {
                        // remove the first child that is not yet deleted
                        EntityImpl child = null;
                        iter.reset();
                        while (iter.hasNext()) {
                            child = (EntityImpl) iter.next();
                            // only process the first entity
                            if (child.getPostState() < Entity.STATUS_DELETED) {
                                child.remove();
                                break;
                            }
                        }
                        
                        if (child != null) {
                            // with glue code the row class's superclass holds the remove method
                            EntityDefImpl def = child.getEntityDef();
                            Class clazz = def.getRowClass();
                            
                            if (def.isUseGlueCode())
                                clazz = clazz.getSuperclass();                            
                                              
                            if (JboNameUtil.findMethod(clazz,"remove",new Class[]{},clazz.getSuperclass()) != null) {
                                while (iter.hasNext()) {
                                    ((Row) iter.next()).remove();
                                }
                                if (iter.getRowCount() > 0) {
                                    throw new RemoveWithDetailsException();
                                }
                            }
                            
                            if (child.getPostState() < Entity.STATUS_DELETED)
                                // the child was not removed
                                throw new RemoveWithDetailsException();
                        }
                    }
                    // else: has no rows so, just exit

                }
                else if (value instanceof Row) {
                    ((Row) value).remove();
                }
            }
            else {
                // Without cascade delete, a present detail blocks the delete: any cardinality
                // other than -1 throws, and cardinality -1 throws when the row set has rows.
                int card = ad.getOtherAssociationEnd().getCardinality();
                if (card != -1
                        || ((RowIterator) value).getRowCount() != 0
                        || (card == 1 && value != null)) {
                    throw new RemoveWithDetailsException();
                }
            }
        }
    }

    // marks an entity that no longer exists in the database as dead
    void removedByAnotherTrans()
    {
        setValidated(true);
        removeFromValidationManager();
        removeFromTransactionManager();
        setState(STATUS_DEAD);
        mEffectiveState = STATUS_DEAD;
    }


    public void removeFromCollection() {
        // entities cannot be removed from a collection
        throw new InvalidOperException(CSMessageBundle.class, "25056",new Object[] { getEntityDef().getName() });
    }

    public void removeAndRetain() {
        throw new InvalidOperException(CSMessageBundle.class, "25056",new Object[] { getEntityDef().getName() });
    }

    @Override
    public void remove() {
        if (!hasDeletePrivilege()) {
            throw new RemoveRowPrivilegeException(getEntityDef().getFullName());
        }
        AssociationDefImpl[] ads = getEntityDef().getAssociationDefImpls();
        if (ads != null) {
            for (int i=0;i<ads.length;i++) {
                AssociationEnd assoc = ads[i].getOtherAssociationEnd();
                // Only ends where the other side is contained are vetted, so loading a master that
                // is missing is never triggered.
                if (assoc != null && assoc.hasContainer()) {  // do not trigger any loading of missing objects
                    vetoRemoveWithDetails(ads[i]);
                }
            }

            // remove the children when mCascadeDelete is true
            if (mEbi.mCascadeDelete) {
                ArrayList tl = getTransactionListenersList();
                if (tl.size() > 0) {
                    for (int i=0;i<tl.size();i++) {
                        EntityImpl child = (EntityImpl)tl.get(i);
                        // cascade removal to children that are neither deleted nor dead
                        if (child.getPostState() < ((byte)3)) {
                            child.remove();
                        }
                    }
                }
            }
        }
        byte currentState = getPostState();
        // Notify the entityCache of removal
        switch (currentState) {
            case -1:
            case 0:
            case 1:
            case 2:
                getEntityCache().notifyBeforeRemove(this, mState);
                break;
            case 3: // already deleted
            case 4: // dead
            default:
        }
                
        switch (currentState) {
            case -1:
            case 0:
                // new or initialized entity becomes dead
                setValidated(true);
                removeFromValidationManager();
                removeFromTransactionManager();
                setState(STATUS_DEAD);
                break;
            case 1:
            case 2:
                {
                    // unmodified/modified entity becomes deleted
                    setState(STATUS_DELETED);
                    addToTransactionManager();

                    removeFromValidationManager();
                    mValidationListeners = null;

                    Object container = getContainer();
                    if (container instanceof EntityImpl) {
                        ((EntityImpl) container).setInvalid();
                    }
                    break;
                }
            case 3:
                // Already deleted
                break;
            case 4:
                // Exception: Already dead

                throw new DeadEntityAccessException(getEntityDef().getName(),getPrimaryKey());
            default:
                throw new JboException("Internal error:Entity.remove.default");
        }
        saveEventParentAttrVals();
    }

    Object findAssociatedObjects(int assocIndex) {
        AssociationDefImpl ad = getEntityDef().getAssociationDefImpl(assocIndex);
        return ad.get(this);
    }


    /** Gets the primary key associated with this Entity.
     *  @return key the key for this entity instance.
     *  @see oracle.jbo.Key
     */
    @Override
    public Key getKey() {
        return getPrimaryKey();
    }

    @Override
    public boolean isAttributeUpdateable(int index) {
        // Updateable flag 0 is never updateable, flag 1 only while the row is new at transaction
        // level, and any other value always; the privilege check comes first.
        if (!hasUpdatePrivilege(index)) {
            return false;
        }
        AttributeDefImpl attrDef = getAttributeDefImpl(index);
        switch (attrDef.getUpdateableFlag()) {
            case 0: // never updateable
                return false;
            case 1: // updateable only while new
                return mEffectiveState==0;
            default:
             return true;
        }
    }

    @Override
    public boolean isDead() {
        return false;
    }


     /**
      * ROWID keyed entities always get their key back from the insert; otherwise any key column
      * marked retrieved on insert counts.
      */
     final boolean isPrimaryKeyRetrievedOnInsert() {
        EntityDefImpl ebi = mEbi;
        if (ebi.isRowIDPrimaryKey()) {
            // ROWID keys are retrieved on insert
            return true;
        }
        AttributeDefImpl[] keyCols = ebi.mPrimaryKeys;
        for (int i = 0; i < keyCols.length; i++) {
            if (keyCols[i].mRetrievedOnInsert) {
                return true;
            }
        }
        return false;
    }


    boolean isPrimaryKeyRetrievedOnUpdate() {
          AttributeDefImpl[] keyCols = mEbi.mPrimaryKeys;
          // go through each of the key columns to find a potential "RetrievedOnUpdate" column
          for (int i = 0; i < keyCols.length; i++) {
              if (keyCols[i].mRetrievedOnUpdate) {
                  return true;
              }
        }
        return false;
    }

    /**
     * Generates ROWID values until one is not already cached, up to 100 tries, then throws
     * TooManyObjectsException with the last key tried.
     */
    private final void initialRowID() {
        AttributeDef[] keyCols = getEntityDef().getPrimaryKeys();
        AttributeDefImpl aRowID = (AttributeDefImpl)keyCols[0];
        Key key = null;
        // retry until a row id not yet in the entity cache is generated
        for (int j = 0; j < 100; j++) {
            Object rowId = aRowID.convertToJava(getSQLBuilder().generateRowID(this));
            key = new Key(new Object[] { rowId });
            if (getEntityCache().get(key) == null) {
                populateAttribute(aRowID.getIndex(), rowId);
                return;
            }
        }
        throw new TooManyObjectsException(getEntityDef().getFullName(),key);
    }

    /**
     * The generator returns the reference first and the OID second; only the OID is marked
     * changed.
     */
    private final void initialRefAndOID() {

        AttributeDefImpl refAttr = getEntityDef().getPrimaryKeys()[0];
        AttributeDefImpl oidAttr = getEntityDef().getOIDAttribute();

        Object[] arr = getSQLBuilder().generateRefAndOID(this);
        // ref
        populateAttribute(refAttr.getIndex(), arr[0]);
        // oid
        populateAttribute(oidAttr.getIndex(), arr[1]);
        setAttributeChanged(oidAttr.getIndex(), true);
    }

    // internal method to set up clean attribute storage
    void cleanStorage() {
        int count = getBaseAttributeCount();
        mData = initData(count);
        mTransOrigData = null;
        mOrigData = new SparseArray(count);
        mTempOrigData = null;
        mChanged = new BitSet(count);
        mChangedCount = 0;
        mState = 1;
        mEffectiveState = 1;
    }


     boolean isNotCreated(){
        return mInitState == 0;
     }

    void dump(Writer out, int maxAttributes) {
        PrintWriter pw = new PrintWriter(out, true);
        pw.println(" State: " + getStateAsString(getPostState()));
        pw.println("   Current Data: " + mData.toString(maxAttributes));
        pw.println("  Original Data: " + mOrigData.toString(maxAttributes));
    }

    void dump(Writer out) {
         dump(out,0);
    }

    @Override
    public String toString() {
        Key key= getPrimaryKey();
        return "Entity ["+((key == null) ? "null" : key.toString())+"]";
    }

    /**
     * A mutable domain about to change locks its owning row first.
     */
    public void domainToBeModified(DomainInterface d){
          lock();
    }

    @Override
    AttributeDefImpl[] getAttributeDefImpls() {
        return mEbi.getAttributeDefImpls();
    }

    @Override
    String getXMLElementTag() {
        // The XML_ROW_ELEMENT property overrides the default tag of the definition name followed
        // by "Row".
        String theName = (String)mEbi.getProperty("XML_ROW_ELEMENT");
        return theName != null ? theName : mEbi.getName() + "Row";
    }

    public static String XML_CI_CHANGED = "CI";
    public static String XML_PK_CHANGED = "PK";
    public static String XML_PK_CHANGED_YES = "Y";
    @Override
    protected void appendXMLElementNodes(Document xmlDoc, Node node,int nContainees,
                                         long options,  AttributeDefImpl[] attrs)   {
        // Attributes are written first, then each child entity is passivated under a single "CEO"
        // element.
        appendXMLElementNodesForAttrs(xmlDoc,node,options,attrs);
        /*[BEGIN XML-Containment]============================================*/
        // Child Entities on this Entity (i.e. containees)
        ArrayList vec = getTransactionListenersList();
        Node e = null;
        if (vec.size() > 0) {
            e = xmlDoc.createElement("CEO");
            node.appendChild(e);
        }
        for (int lIdx=0;lIdx < vec.size();lIdx++) {
            Object obj =  vec.get(lIdx);
            if (obj instanceof EntityImpl) {
                try {
                    Serializer.passivateEntity((XMLDocument)xmlDoc, (XMLElement)e, (EntityImpl)obj, options);
                } catch (Exception ex) {
                    throw new JboException(ex);
                }
            }
        }
        /*[END XML-Containment]==============================================*/
    }

    /**
     * Writes the effective state, row handle and effective date mode on the row element, then, for
     * rows not deleted, one element per attribute. Entity references are written as the target's
     * row handle, retained row sets as view object and row set names, and other attributes
     * according to options. Primary key and change indicator changes are flagged on the row
     * element.
     */
    protected void appendXMLElementNodesForAttrs(Document xmlDoc, Node node,
                                                 long options, AttributeDefImpl[] attrs) {
        Node e = null;
        ((XMLElement)node).setAttribute("PS", ((new Byte(mEffectiveState)).toString()));
        Object rowHandle = getRowHandle();
        if (rowHandle != null) {
          ((XMLElement)node).setAttribute("Hdl", rowHandle.toString());
        }
        int effDtMode = getEffectiveDateMode();
        if (effDtMode != -1) {
          ((XMLElement)node).setAttribute("Effm", Integer.toString(effDtMode));
        }
        // if the Entity is deleted, no need to get any more details
        int pState = ((int)mEffectiveState);
        if (pState != 3) {
            boolean rowIDPK = ((pState == 0) ? mEbi.isRowIDPrimaryKey() : false);
            boolean isPKChanged      = false;
            boolean isChangeIndicatorChanged = false;
            Object obj = null;
            AttributeDefImpl changeIndicatorAttr = mEbi.getChangeIndicatorColumn();
            for (int i = 0; i < attrs.length; i++) {
                e = null;
                AttributeDefImpl ad = attrs[i];
                int attrIndex = ad.getIndex();

                switch (ad.mKind) {
                case 2: // entity reference
                    if (getEntityCache().isAssociationAccessorRetained()) {
                        Row row = (Row)getAttributeInternal(attrIndex);
                        if (row != null && row instanceof EntityImpl) {
                            EntityImpl eRow = (EntityImpl)row;
                            if (eRow.getRowHandle() != null) {
                                e = xmlDoc.createElement(ad.getName());
                                Node content = xmlDoc.createTextNode(eRow.getRowHandle().toString());
                                if (e != null && content != null) {
                                    e.appendChild(content);
                                }
                            }
                        }
                    }
                    break;
                case 6: // association
                    if (getEntityCache().isAssociationAccessorRetained() &&
                        ad instanceof AssociationDefImpl) {
                        RowSet rs = null;
                        // Unsaved accessor results give a negative index and are skipped.
                        int dynAttrIndex = getAssocDynAttrIndex(attrIndex, false);
                        if (dynAttrIndex >= 0) {
                            rs = (RowSet)getDynamicAttributeValue(dynAttrIndex -
                                                                  getBaseAttributeCount());
                        }

                        if (rs != null && rs instanceof ViewRowSetImpl) {
                            ViewRowSetImpl vrs = (ViewRowSetImpl)rs;
                            RowSetIterator rsi = vrs.createRowSetIterator(null);
                            try {
                                if (rsi != null && rsi.hasNext()) {
                                    e = xmlDoc.createElement(ad.getName());
                                    Node voNameNode = xmlDoc.createElement("AssocVOName");
                                    Node rsNameNode = xmlDoc.createElement("AssocRSName");
                                    Node voNameValNode = xmlDoc.createTextNode(vrs.getViewObject().getName());
                                    Node rsNameValNode = xmlDoc.createTextNode(vrs.getName());
                                    if (e != null && voNameNode != null && rsNameNode != null && voNameValNode != null && rsNameValNode != null) {
                                        e.appendChild(voNameNode);
                                        voNameNode.appendChild(voNameValNode);
                                        e.appendChild(rsNameNode);
                                        rsNameNode.appendChild(rsNameValNode);
                                    }
                                    // append new or initialized rows to the vo's new row tracking list
                                    if (vrs.getQueryCollection().mNewRowTracker == null) {
                                        while (rsi.hasNext()) {
                                            Row r = rsi.next();
                                            if (r instanceof EntityImpl) {
                                                EntityImpl associatedEntity = (EntityImpl)r;
                                                if (associatedEntity.getPostState() == STATUS_NEW ||
                                                    associatedEntity.getPostState() == STATUS_INITIALIZED) {
                                                    ViewRowImpl viewRow = (ViewRowImpl)((EntityRowSetIteratorImpl)rsi).getViewRow(r);
                                                    ((ViewObjectImpl)vrs.getViewObject()).addNewRowTracker(vrs.getQueryCollection(),viewRow, rsi.getCurrentRowIndex(),false);
                                                }
                                            }
                                        }
                                    }
                                }
                            } finally {
                                if (rsi != null) {
                                    rsi.closeRowSetIterator();
                                }
                            }
                        }
                    }
                    break;
                default:
                    {
                      obj = null;
                      // Options 0 writes every attribute; the 0x10000000 option writes only
                      // changed attributes, attributes with deferred errors, the change indicator,
                      // and the ROWID of a new ROWID keyed row.
                      boolean writeAttr = (options == 0);
                      boolean hasExceptions = false;
                      // with this option only changed attributes, attributes with
                      // exceptions and a few special attributes are written
                      if ((options & 0x10000000L) != 0) {
                          // this attr is changed in the transaction and is hence written
                          if(isAttributeChangedInTransaction(attrIndex)) {
                              if (ad.mPrimaryKey == true) {
                                  isPKChanged = true;
                              }
                              writeAttr = true;
                              if(ad == changeIndicatorAttr) {
                                  isChangeIndicatorChanged = true;
                              }
                          }
                          // this attr has an exception; its value is written and marked
                          else if (hasAttributeException(ad.mName)) {
                              hasExceptions = true;
                              writeAttr = true;
                          }
                          // the change indicator attr and ROWID on ROWID based pk entities are always written
                          else {
                              writeAttr = (ad == changeIndicatorAttr) || (rowIDPK && (ad.mColumnName == ORACLE_ROWID_COLUMN));
                          }
                      }
                      if (writeAttr) {
                          if (!hasExceptions) {
                              obj = mData.get(attrIndex);
                          } else {
                              // write the value recorded with the deferred attribute exception
                              obj =
                                      ((AttrValException)mDeferredExceptions.get(ad.mName)).getAttrValue();
                          }

                          if (obj != null) {
                              boolean isCDATA = ad.getProperty("XML_CDATA") != null;
                              e = DomainAttributeDef.getXMLContentNode(xmlDoc, obj, isCDATA, true);
                              if (e != null) {
                                  Node content = e;
                                  e =  xmlDoc.createElement(ad.getName());
                                  e.appendChild(content);
                              }
                          } else {
                              // A null value becomes an empty element flagged with the null
                              // attribute, so activation can tell null from absent.
                              e = xmlDoc.createElement(ad.getName());
                              ((XMLElement)e).setAttribute(AttributeDefImpl.XML_NULL_ATTR_TAG, "true");
                          }
                          if (hasExceptions && e != null) {
                              // mark that this attribute has a saved exception
                              ((XMLElement)e).setAttribute("ex", "1");
                          }
                      }
                      break;
                  }
                } // end switch
                if (e != null) {
                    node.appendChild(e);

                    // mark the row element when a primary key attribute was changed
                    if (isPKChanged) {
                        ((XMLElement)node).setAttribute(XML_PK_CHANGED,XML_PK_CHANGED_YES);
                    }

                    // mark the row element when the change indicator attr was changed
                    if (isChangeIndicatorChanged) {
                        ((XMLElement)node).setAttribute(XML_CI_CHANGED,XML_PK_CHANGED_YES);
                    }
                }
            }
        }
    }

    void activateChildEOs(NodeList nl, boolean bChangeState) {
        for (int i=0;i<nl.getLength();i++) {
            try {
                Serializer.activateEntity((XMLElement)nl.item(i), getDBTransactionImpl(),this, bChangeState);
            } catch (JboException jex) {
                throw jex;
            } catch (Exception ex) {
                throw new JboException(ex);
            }
        }

    }

    /**
     * Called after activation; a row that needs posting is posted as the first entity of a new
     * post.
     */
    protected void notifyEntityActivated(boolean bPostRequired) {
        if (bPostRequired)
        {
            postChanges(null);
        }
    }

    // whether an activated entity missing from the cache is added back to it
    protected boolean handleActivatedRowNotFound() {
        return true;
    }

    // this is only called from the activation code path
    EntityImpl activateMissingEntity(Key key) {
        // Used when an activated row is not found: the row is rebuilt as a clean row with the
        // given key and returns whatever the cache add returns when handleActivatedRowNotFound
        // allows it.
        resetKey(key);       // we set the correct key
        setState(((byte)1));
        if (handleActivatedRowNotFound()) {
            return getEntityCache().add(this);
          } else {
            return this;
          }
    }


    @Override
    protected boolean readAttrsFromXML(Element rowElt,AttributeDefImpl[] attrs, int ChangeState) {
      String str = ((XMLElement)rowElt).getAttribute(XML_CI_CHANGED);
      // the absence of the CI_CHANGED flag means that the change indicator is not changed
      boolean ciNotChanged = ((str == null) || (str.length() == 0));
      str = rowElt.getAttribute("Effm");
      if (str != null && str.length() != 0) {
        setEffectiveDateMode(Integer.parseInt(str));
      }
      byte statusVal = (Byte.valueOf(rowElt.getAttribute("PS"))).byteValue();
      NodeList anl;
      if (statusVal == 3) {
        // deleted entity: activate its children, then remove it
        anl = ((XMLElement)rowElt).getChildrenByTagName("CEO");
        if (anl.getLength() == 1) {
            activateChildEOs(anl.item(0).getChildNodes(), ChangeState > 0);
        } 
        remove();
        return false;
      }
      str = rowElt.getAttribute("Hdl");
      if (str != null && str.length()!=0) {
        mRowHandle = Integer.valueOf(str);
      }
      /*[BEGIN XML-Plain]==================================================*/
      AttributeDefImpl ciAttr = mEbi.getChangeIndicatorColumn();
      boolean isTxnNotInDefMode = !mDBTransaction.isBundledExceptionMode();
      boolean rowIDPK = ((statusVal == 0) ? mEbi.isRowIDPrimaryKey() : false);
      for (int i = 0; i < attrs.length; i++) {
        // Process each attribute
        AttributeDefImpl attr = attrs[i];
        NodeList nl;
        if (attr.mKind == 2)  { // entity reference
          nl = ((XMLElement)rowElt).getChildrenByTagName(attr.getName());
          if (nl.getLength() > 0) {
            String rowHandle = null;
            Node handleNode = JboXMLUtil.getFirstChildByType((XMLElement)nl.item(0), Node.TEXT_NODE);
            if (handleNode!=null) {
              rowHandle = handleNode.getNodeValue();
            }
            if (rowHandle != null) {
                // The handle string is stored in the retained accessor slot when the cache retains
                // accessors, and resolved into an entity by getAttributeInternal on first read.
                if (attr instanceof AssociationDefImpl && getEntityCache().isAssociationAccessorRetained()) {
                    int dynAttrAccIndex = getAssocDynAttrIndex(attr.getIndex(), false);
                    if (dynAttrAccIndex >= 0) {
                        setAttributeValueInternal(dynAttrAccIndex, rowHandle);
                    }
                } else {
                    setAttributeValueInternal(attr.getIndex(), rowHandle);
                }
            }
          }
        } else if (attr.mKind == 6)  { // association
            nl = ((XMLElement)rowElt).getChildrenByTagName(attr.getName());
            if (nl.getLength() > 0) {
                if (attr instanceof AssociationDefImpl &&
                    getEntityCache().isAssociationAccessorRetained()) {

                    NodeList voNameNodeList    = ((XMLElement)nl.item(0)).getChildrenByTagName("AssocVOName");
                    NodeList rsNameNodeList  =  ((XMLElement)nl.item(0)).getChildrenByTagName("AssocRSName");
                    if (voNameNodeList.getLength() > 0 && rsNameNodeList.getLength() > 0) {
                        String voAndRSName[] = new String[2];
                        Node voNameNode = JboXMLUtil.getFirstChildByType((XMLElement)voNameNodeList.item(0), Node.TEXT_NODE);
                        Node rsNameNode = JboXMLUtil.getFirstChildByType((XMLElement)rsNameNodeList.item(0), Node.TEXT_NODE);
                        if (voNameNode != null && rsNameNode != null) {
                            voAndRSName[0] = voNameNode.getNodeValue();
                            voAndRSName[1] = rsNameNode.getNodeValue();
                        }
                        int dynAttrAccIndex = getAssocDynAttrIndex(attr.getIndex(), false);
                        if (dynAttrAccIndex >= 0) {
                            setAttributeValueInternal(dynAttrAccIndex, voAndRSName);
                        }
                    }
                }
            }
        } else {
          nl = ((XMLElement)rowElt).getChildrenByTagName(attr.getName());
          if (nl.getLength() > 0) {
            if (ChangeState > 0) {
                // the ROWID of a new ROWID keyed entity is always restored
                boolean isRowId = (rowIDPK && (attr.mColumnName == ORACLE_ROWID_COLUMN));
                if (isAttributeUpdateable(i)|| isRowId) {
                  XMLElement xmlElem = (XMLElement)nl.item(0);
                  Object xmlvalue = attr.getXMLContentValue(xmlElem, true);
                  // In bundled mode, an attribute written with a deferred error goes back through
                  // setAttribute, so its validation runs again and the error is recorded again.
                  if (!isTxnNotInDefMode && xmlElem.getAttributeNode("ex") != null) {
                    // change indicator or rowid: populate as in refresh,
                    // otherwise set the attribute and record any exception
                    if ( (attr == ciAttr && ciNotChanged) || isRowId) {
                      populateAttribute(i, xmlvalue);
                    } else {
                      try {
                        setAttribute(i, xmlvalue);
                      } catch (DataCreationException dce) {
                        dce.setAttrInfo(121,
                                        getEntityDef().getFullName(),
                                        attr.getName(), xmlvalue);
                        processAttributeException(attr,xmlvalue, dce);
                      }
                    }
                  } else {
                    // distinguish between real change and refresh
                    if ((attr == ciAttr && ciNotChanged) || isRowId) {
                      populateAttribute(i, xmlvalue);
                    } else {
                      setAttributeValueInternal(i, xmlvalue);
                    }
                  }
                }
            } else {
                populateAttribute(i, attr.getXMLContentValue((Element)nl.item(0), true));
            }
          }
        }
      }
      // add new ROWID keyed entities to the cache with their restored key
      if (rowIDPK) {
          getEntityCache().add(this);
      }
      /*[END XML-Plain]====================================================*/
      /*[BEGIN XML-Containment]============================================*/
      // Child Entities on this Entity (i.e. containees)
      anl = ((XMLElement)rowElt).getChildrenByTagName("CEO");
      if (anl.getLength() == 1) {
          activateChildEOs(anl.item(0).getChildNodes(), ChangeState > 0);
      }
      /*[END XML-Containment]==============================================*/
      return true;
    }


    @Override
    public final void readXML(Element elem, int changeState) {
      readAttrsFromXML(elem, mEbi.getAttributeDefImpls(), changeState);
    }


    /**
     * In batch mode, attributes and keys the database returns on insert or update are read back.
     * Children are refreshed only when their own cache is not in batch mode, and afterPost runs
     * here for batchable operations, since postChanges skipped it for them.
     */
    void doRefreshAfterBatch(TransactionEvent ev) {
        int dml = 0;
        if (mEntityCache.mBatchMode) {
            // refresh retrieved attributes after a batched insert or update
            boolean refresh = false;
            AttributeDefImpl[] retCols = null;
            AttributeDefImpl[] retKeys = null;
            switch (mState) {
            case 0:
                // For inserts, a refresh is triggered only by retrieved-on-insert attributes,
                // while for updates either retrieved keys or retrieved attributes trigger it.
                refresh = mEbi.getRetrievedOnInsertAttributes().length > 0;
                dml = 1;
                retCols = mEbi.getRetrievedOnInsertAttributes();
                retKeys = mEbi.getRetrievedOnInsertPrimaryKeys();
                break;
            case 2:
                refresh = mEbi.getRetrievedOnUpdatePrimaryKeys().length > 0 || 
                        mEbi.getRetrievedOnUpdateAttributes().length > 0;
                dml = 2;
                retCols = mEbi.getRetrievedOnUpdateAttributes();
                retKeys = mEbi.getRetrievedOnUpdatePrimaryKeys();
                break;
            default:
            }
            if (refresh) {
                internalRefreshSQL(dml, getPrimaryKey(), retKeys, retCols);
            }
        }

        ArrayList tl = getTransactionListenersList();
        if (tl.size() > 0) {
            // refresh the children only if their cache is not in batch mode
            EntityImpl child = (EntityImpl)tl.get(0);
            if (!child.getEntityCache().mBatchMode) {
                for (int i=0;i<tl.size();i++) {
                    ((EntityImpl)tl.get(i)).doRefreshAfterBatch(ev);
                }
            }
        }
        if ((dml != 0) && mEntityCache.isBatchable(dml)) {
           afterPost(ev);
        }
    }
 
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
    if (ec.mBatchMode) {
      String defName = mEbi.getName();
      if (collectECs && batchChildCaches.get(defName) == null) {
        batchChildCaches.put(defName, defName);
        al.add(ec);
      }
      int defAttrCount = mEbi.mAttrAccessors.size();
      if (ec.mBatchUpdateBits == null) {
        ec.mBatchUpdateBits = new BitSet(defAttrCount);
        ec.mBatchInsertBits = new BitSet(defAttrCount);
      }
      // Deleted rows keep operation 3 with no bit set; other states add nothing to the batch.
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
      if (bits != null) {
        for (int i = 0; i < defAttrCount; i++) {
          if (isAttributeChanged(i)) {
            bits.set(i);
          } 
        }
      }
    }
    for (int lIdx = 0; lIdx < listeners.size(); lIdx++) {
      EntityImpl child = (EntityImpl)listeners.get(lIdx);
      ArrayList childArr = child.prepareForBatch(batchChildCaches, 
                                                 child.getTransactionListenersList(),
                                                 te);
      if (collectECs && childArr.size() > 0) {
        al.addAll(childArr);
      }
    }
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
      if (attr.getUpdateableFlag() == 2 &&
          !attr.isRetrievedOnUpdate() &&
          (
           (attr.getHistoryKind() == AttributeDefImpl.HISTORY_MODIFY_USER) ||
           (attr.getHistoryKind() == AttributeDefImpl.HISTORY_MODIFY_DATE) ||
           (attr.getHistoryKind() == AttributeDefImpl.HISTORY_MODIFY_VERSION) ||
           (attr.getHistoryKind() > 10)
          ) &&
          !((attr.getHistoryKind() == AttributeDefImpl.HISTORY_MODIFY_VERSION) &&
            isAttributeChanged(attr.getIndex()))) {
        Object data = getHistoryContextForAttribute(attr);
        populateAttribute(attr.getIndex(), data, true, true, true);
      }
    }
  }

  /** 
   *  Brings a removed entity that has not been posted back into its entity cache.
   */ 
  void resurrect() {
    if (!isPostedToDB()) {
      byte postState = getPostState();
      byte newState;
      if (postState == 3) {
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
    if (refreshAttrs != null) {
      getSQLBuilder().doRefreshSQL(this, operation,
                                   (AttributeDefImpl[])refreshAttrs.toArray(new AttributeDefImpl[refreshAttrs.size()]),
                                   new AttributeDefImpl[0]);
    }
  }
  /**
   * When the database returns no key column for this operation, the current primary key still
   * finds the row; otherwise unique keys are used, falling back to the primary key with a warning
   * when none is defined. Operations other than insert and update use unique keys.
   */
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

    if (noRefreshPK) { 
      keyCols = mEbi.getPrimaryKeys();
    } else { 
      keyCols = mEbi.getUniqueKeys();
      if (keyCols.length < 1) { // No attribute is marked as the unique key.
        Diagnostic.println("Warning: Attempting to use current primary key attributes for refresh SQL.");
        Diagnostic.println("*******  Found no UniqueKey attribute when a PK attribute is marked for refresh on Entity:"+mEbi.getName());
        keyCols = mEbi.getPrimaryKeys();
      }
    }
    return keyCols;
  }

  /**
   * Key columns to be returned come before the other returned columns in the select list, so
   * readers of the result must use the same order.
   */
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

  /**
   * Collects the returned keys and attributes, saves current values as originals for those not
   * already saved and not retrieved for this operation, reads them from the database, and rekeys
   * the cache when the key changed or there was none. After an insert the new key is pushed into
   * new children.
   */
  void internalRefreshSQL(int operation,
			  Key okey, 
                          AttributeDefImpl[] retKeys,
                          AttributeDefImpl[] retAttrs) {

    //Iterates the attrs again to determine if they are already marked for
    //Refresh and if not, initialize the mOrigData with current value. 
    ArrayList al = new ArrayList();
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
      if (!mOrigData.isPopulated(attrIndex) && 
	  !((operation == DML_INSERT && 
	     attr.isRetrievedOnInsert()) ||
	    (operation == DML_UPDATE && 
	     attr.isRetrievedOnUpdate()))) {
	mOrigData.set(attrIndex, mData.get(attrIndex));
      }
    }

    switch (operation) {
    case DML_INSERT: 
      Diagnostic.println("Fetch RefreshOnInsert attributes");
      break;
    case DML_UPDATE: 
      Diagnostic.println("Fetch RefreshOnUpdate attributes");
      break;
    }

    doRefreshSQL(operation, al);
    // Key attributes could be refreshed from db, so rekey the cache entry.
    if (okey == null ||
        (okey != null && !okey.equals(getPrimaryKey()))) {
      getEntityCache().replace(this, okey);
      if (operation == DML_INSERT) {
	refreshFKInNewContainees();
      }
    }
  }

  /**
   * Dispatches on the operation code to the matching SQL builder method; an unknown code returns
   * -1.
   */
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
    if (postState != -1 && postState != 0) {
      Diagnostic.println("Warning:Ignoring setNewRowState on an existing/old entity of state:" +
                                              state);
      return;
    }
    switch (state) {
    case -1:
      if (getPostState() == STATUS_NEW) {
        // Remove the row from the cache
        if( isInCache() ){
          AttributeDefImpl[] keys = mEbi.getPrimaryKeys();
          Object[] keyVal = null; 
          int     count   = 0;  
          for (int i = 0; i < keys.length; i++) {
            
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
        setState(STATUS_INITIALIZED);
      }
      break;
    case 0:
      setState(state);
      break;
    default:
      Diagnostic.println("Warning:Ignoring setNewRowState to an illegal value:" + state);
    }
  }

  /**
   * Status 0 reads the current value; any other status reads the posted value.
   */
  Object getAttribute(int i, byte status) {
    if (status == 0)
      return getAttribute(i);
    else
      return getPostedAttribute(i);
  }

  /**
   * In XS mode the decision comes from the row's ACL attribute and the attribute's permission
   * definition, and a missing definition, ACL attribute or value allows the update. Otherwise,
   * with permission checking on in the session, the per-attribute permission of the root
   * application module decides.
   */
  protected boolean hasUpdatePrivilege(int index) {
    EntityDefImpl ebi = getEntityDef();
    ADFContext adfContext = ADFContext.getCurrent();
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

  /**
   * An attribute inherited unchanged from a base definition is checked under the base definition's
   * name, repeatedly up the chain. Permission 2 allows always, permission 1 only while the row is
   * new at transaction level.
   */
  boolean hasUpdatePrivilege(ApplicationModuleImpl am, EntityDefImpl ebi, AttributeDefImpl attrDef) {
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
    if (permission == 2 ||
	(permission == 1 && 
	 mEffectiveState == 0)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only XS mode can deny deletion; a missing permission definition, ACL attribute or ACL value
   * allows it.
   */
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
  
  /**
   * When a clean row is invalidated and an association whose other end is marked to update history
   * columns exists, the row becomes dirty and registered, so its history columns are written when
   * the child changes are posted.
   */
  void validateHistoryColumns() {
    byte ps = getPostState();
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
            setState(STATUS_MODIFIED);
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
     // The association and accessor arguments are not used; the view object is looked up by name
     // on the root module.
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
    // Without a view definition on the other end, the view object is built from the association's
    // select and from clauses.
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
            qc = rs.getQueryCollection();
            accessorVO.removeQueryCollectionFromCache(qc, 
                                                      accessorVO.getQCRowFilter(qc));
          }
          // Binding style 2 wraps the collection in a name and value pair, while other styles key
          // the filter on the collection object directly.
          Object kyVal = (accessorVO.getBindingStyle() != 2)?qc:(new Object[]{"qc", qc});
          RowFilter newFilter = new RowFilterKey(accessorVO, new Object[] {kyVal});
          qc.setRowFilter(newFilter, 0);
          accessorVO.updateQueryCollectionCache(qc, newFilter, false);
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

  /**
   * The row set is created once, stored in the "__unqualifiedRowset" variable of this entity and
   * executed; later calls reuse it and reset it before returning.
   */
  public RowSet createUnqualifiedRowSet() {
    RowSet rs = null;
    VariableValueManager varMgr = ensureVariableManager();
    Variable varEntry = varMgr.lookupVariable("__unqualifiedRowset");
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
    if (!isAssocAccessorResultSaved(attrIndex))
      return;
    EntityDefImpl entDef = getEntityDef();
    AttributeDefImpl attr = (AttributeDefImpl)entDef.getAttributeDef(attrIndex);
    int assocAccRsltIndex = getAssocDynAttrIndex(attrIndex, true);
    if (assocAccRsltIndex >= 0) {
      int baseAttrCount = getBaseAttributeCount();
      final byte kind = attr.getAttributeKind();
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

  /**
   * Clears a saved entity reference or removes the entity's view row from a saved row set; a row
   * set left empty is closed and its slot cleared.
   */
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


    private boolean isAssocAccessorResultSaved(int attrIndex)
    {
        EntityCache entityCache = getEntityCache();
        // If the cache retains association accessors, every accessor result is saved.
        if (entityCache.isAssociationAccessorRetained())
          return true;

        EntityDefImpl entDef = getEntityDef();
        AttributeDefImpl attr = (AttributeDefImpl)entDef.getAttributeDef(attrIndex);
        if (attr instanceof AssociationDefImpl)
        {
            AssociationDefImpl assocDef = (AssociationDefImpl)attr;
            AssociationEnd assocEnd = assocDef.getAssociationEnd();
            AssociationEnd otherAssocEnd = assocDef.getOtherAssociationEnd();
            if ((assocEnd != null) && (otherAssocEnd != null))
            {
                // Accessor should be retained 
                //   if other end is container 
                //   or Accessor End has Cascade update = 'true'
                return (otherAssocEnd.hasContainer() ||  assocEnd.isCascadeUpdate());
            }
        }
        return false;
    }

    /*
     * Utility to get the accessor dynamic attribute index for a specific attribute
     * in an entity def. If asked, it creates a dynamic attribute for the particular
     * accessor attribute when none exists yet.
     * @return int - arrayindex of position to be used for this attribute, or -1
     */
    private int getAssocDynAttrIndex(int attrIndex, boolean create)
    {
        AttributeDef assocAccResultAttr = null;
        EntityCache  entityCache = getEntityCache();

        AttributeDefImpl attr = (AttributeDefImpl)getEntityDef().getAttributeDef(attrIndex);            
        int assocAccRsltIndex = -1;

        String dynAttrName = EntityCache.assocAccResultAttrName(attr);
        try
        { 
          assocAccResultAttr = entityCache.findAttributeDef(dynAttrName);
        }
        catch(NoDefException nfe)
        { // not found, create it, if asked.
          if(create)
          {
            assocAccResultAttr = entityCache.addDynamicAttribute(dynAttrName);
            if(mDynAttrData == null) initDynamicAttrArray();
          }
        }
        if(assocAccResultAttr != null)
          assocAccRsltIndex = assocAccResultAttr.getIndex();
        return assocAccRsltIndex;
    }

    /**
     * A saved entity that has since been deleted or is dead is dropped from the slot and null is
     * returned.
     */
    Object getRetainedAssocAccessorResult(int attrIndex)
    {
        if( isAssocAccessorResultSaved(attrIndex)) // the accessor is retained.
        { 
          int baseAttrCount = getBaseAttributeCount();
          int assocAccRsltIndex = getAssocDynAttrIndex(attrIndex, false);
          if(assocAccRsltIndex >= 0)
          {
            int dynAttrIndex = assocAccRsltIndex - baseAttrCount;
            Object accResult = getDynamicAttributeValue(dynAttrIndex);
            if(accResult != null && accResult instanceof EntityImpl)
            {
              // The saved Entity may have been deleted. If so, clear the
              // dynamic attribute and return null.
              if (((EntityImpl)accResult).getPostState() < Row.STATUS_DELETED)
              {
                  // just return the accessor result like normal.
                  return accResult;
              }
              else 
              {
                  // Entity has been deleted so make sure we remove the accessor ref.
                  setDynamicAttributeValue(dynAttrIndex, null);
                  return null;
              }
            }
            return accResult;
          }
        }
        return null;
    }

    /**
     * Clears the slot; a view row set held there is also taken off the root module's passivation
     * list and closed.
     */
    void removeRetainedAssocAccessorResult(int attrIndex)
    {
        int baseAttrCount = getBaseAttributeCount();
        int assocAccRsltIndex = getAssocDynAttrIndex(attrIndex, false);
        if(assocAccRsltIndex >= 0)
        {
          int dynAttrIndex = assocAccRsltIndex - baseAttrCount;
          Object accResult = getDynamicAttributeValue(dynAttrIndex);
          setDynamicAttributeValue(dynAttrIndex, null);
          // if it is a view row set, we have to close it explicitly to clean up resources
          if (accResult instanceof ViewRowSetImpl)
          {
            ViewRowSetImpl rs = (ViewRowSetImpl)accResult;
            // remove the RS from the root Application Module's passivatable row sets
            ((ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule()).removePassivatableRowSet(rs);
            rs.closeRowSet();
          }
        }
    }

    /**
     * Handles are only allocated when first needed, for example when the row is written to XML.
     */
    Object getRowHandle()
    {
        if (null == mRowHandle)
        {
            // create new handle only when required.
            mRowHandle = getDBTransactionImpl().getNewHandle();
        }
        return mRowHandle;
    }
  

    /**
     * helper method to handle effective dated data operations
     */
    protected void handleEffectiveDateOperations()
    {
      // Mode 0 means no effective-date handling; new and initialized rows, deleted rows and
      // modified rows each go to their own handler.
      byte ps = getPostState();

      if (getEntityDef().isEffectiveDated() &&
          (getEffectiveDateMode() != 0))
      {
        if (ps == STATUS_NEW || ps == STATUS_INITIALIZED)
        {
          handleEffectiveDateRowCreate();
        }
        else if (ps == STATUS_DELETED)
        {
          handleEffectiveDateRowDelete();
        }
        else if (ps == STATUS_MODIFIED)
        {
          handleEffectiveDateRowUpdate();
        }
      }
    }


    /**
     * Validates the effective dated rows of this entity when an effective date mode is set.
     */
    public void validateDateEffectivity()
    {
      // Neighbouring rows are locked during the check unless the validation threshold applies.
      if (getEffectiveDateMode() != 0)
      {
        boolean lock = false;

        // lock the neighbouring rows unless the validation threshold applies
        if (!getDBTransactionImpl().applyValidationThreshold())
          lock = true;
        
        switch (getPostState())
        {
          case STATUS_INITIALIZED:
          case STATUS_NEW:
            validateDateEffectivityRowCreate(lock);
            break;
          case STATUS_MODIFIED:
            validateDateEffectivityRowUpdate(lock);
            break;
          case STATUS_DELETED:
          default:
            break;
        }
      } 
    }

    /**
     * Only when an effective date is set and the start or end date is missing does the row start
     * on the effective date and end on the initial end date.
     */
    protected void handleEffectiveDateRowCreate()
    {
      EntityDefImpl eoDef = getEntityDef();
      AttributeDefImpl effectiveStartDateAttr = eoDef.getEffectiveStartDateAttr();
      AttributeDefImpl effectiveEndDateAttr = eoDef.getEffectiveEndDateAttr();
      AttributeDefImpl effectiveDateTransAttr =
        eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName());


      Object effectiveDate = getAttributeValue(effectiveDateTransAttr);
      Object effectiveStartDate = getAttributeValue(effectiveStartDateAttr);
      Object effectiveEndDate = getAttributeValue(effectiveEndDateAttr);

      // set the effective date start and end date attributes.
      if (
           effectiveDate != null &&
           (effectiveStartDate == null || effectiveEndDate == null) &&
           (getPostState() == STATUS_NEW || getPostState() == STATUS_INITIALIZED)
         )
      {

        setAttributeValue(effectiveStartDateAttr.getIndex(), effectiveDate);
        setAttributeValue(effectiveEndDateAttr.getIndex(), getEffDtInitEndDateValue());
      }
    }

    /**
     * Mode 5 removes all later rows and ends this one on the effective date; mode 6 removes the
     * next row and extends this one to that row's end date; mode 7 removes later rows and extends
     * this one to the initial end date; mode 8 removes earlier and later rows. Other modes do
     * nothing.
     */
    protected void handleEffectiveDateRowDelete()
    {
      EntityDefImpl eoDef = getEntityDef();
      AttributeDefImpl effectiveEndDateAttr = eoDef.getEffectiveEndDateAttr();
      AttributeDefImpl effectiveDateTransAttr =
        eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName());
      Object effectiveDate = getAttributeValue(effectiveDateTransAttr);
      ViewObject nextRowsVO = null;
      ViewObject prevRowsVO = null;
      EntityImpl deletedNextEntity = null;
      Row row = null;     

      switch(getEffectiveDateMode())
      {
        case 5 :
          // Step 1: DELETE ENTIRE BRANCH
          nextRowsVO = prepareVOToFetchNextEffDtRows(-1);
          nextRowsVO.executeQuery();
          while (nextRowsVO.hasNext())
          {
            nextRowsVO.next().remove();
          }
          // Step 2: Change Post Status of this entity to STATUS_MODIFIED
          // Make the effectiveEndDate of this entity the same as effective date.
          setState(STATUS_MODIFIED);
          setAttributeValue(effectiveEndDateAttr.getIndex(), effectiveDate);
          break;
        case 6 :
          // Step 1: Delete Next Row
          nextRowsVO = prepareVOToFetchNextEffDtRows(1);
          nextRowsVO.executeQuery();
          if (nextRowsVO.hasNext())
          {
            row = nextRowsVO.next();
            deletedNextEntity = ((ViewRowImpl)row).getEntities()[0];
            setState(STATUS_MODIFIED);
            setAttributeValue(effectiveEndDateAttr.getIndex(), deletedNextEntity.getAttributeValue(effectiveEndDateAttr));
            row.remove();
          }
          break;
        case 7 :
          // Step 1: Delete Next Rows
          nextRowsVO = prepareVOToFetchNextEffDtRows(-1);
          nextRowsVO.executeQuery();
          while (nextRowsVO.hasNext())
          {
            nextRowsVO.next().remove();
          }
          // Step 2: Change Post Status of this entity to STATUS_MODIFIED
          // Reset the effectiveEndDate of this entity to the initial end date.
          setState(STATUS_MODIFIED);
          setAttributeValue(effectiveEndDateAttr.getIndex(), getEffDtInitEndDateValue());
          break;
        case 8 :
          // Step 1: Delete Previous Rows
          prevRowsVO = prepareVOToFetchPrevEffDtRows(-1);
          prevRowsVO.executeQuery();
          while (prevRowsVO.hasNext())
          {
            prevRowsVO.next().remove();
          }
          // Step 2: Delete Next Rows
          nextRowsVO = prepareVOToFetchNextEffDtRows(-1);
          nextRowsVO.executeQuery();
          while (nextRowsVO.hasNext())
          {
            nextRowsVO.next().remove();
          }
          break;
      }
    }

    /**
     * Modes 2 to 4 keep this row's old values and let it end the day before the effective date. A
     * copy carrying the changes starts on the effective date, ending at the initial end date
     * (modes 2 and 3) or at this row's end date (mode 4). Mode 3 instead moves the next row's
     * start date and copies the changes into it when a next row exists. Example: effective date D
     * ends this row on D minus one day.
     */
    protected void handleEffectiveDateRowUpdate()
    {
      EntityDefImpl eoDef = getEntityDef();
      AttributeDefImpl effectiveStartDateAttr = eoDef.getEffectiveStartDateAttr();
      AttributeDefImpl effectiveEndDateAttr = eoDef.getEffectiveEndDateAttr();
      AttributeDefImpl effectiveDateTransAttr =
        eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName());
      Object effectiveDate = getAttributeValue(effectiveDateTransAttr);
      ViewObject nextRowsVO = null;
      ViewObject prevRowsVO = null;
      ViewRowImpl row = null;
      EntityImpl newCopiedRow = null;
      EntityImpl nextEntity = null;

      switch(getEffectiveDateMode())
      {
        case 2:
            newCopiedRow = copyEffDtEntity();
            newCopiedRow.populateAttributeAsChanged(effectiveStartDateAttr.getIndex(), effectiveDate);
            newCopiedRow.populateAttributeAsChanged(effectiveEndDateAttr.getIndex(), getEffDtInitEndDateValue());
            getEntityCache().add(newCopiedRow);
            newCopiedRow.addToTransactionManager();
            newCopiedRow.setValidated(true);
            revertChangesToEffDtEntity();
            setAttributeValue(effectiveEndDateAttr.getIndex(), computeEffDtDayAdd(effectiveDate, -1));
            break;

        case 3 :
            // Step 1: Prepare to fetch the next row
            nextRowsVO = prepareVOToFetchNextEffDtRows(1);
            // Step 2: Execute the query to fetch the next row
            nextRowsVO.executeQuery();
            // Step 3: If there is a next row, get the row and modify the effective start date.
            if (nextRowsVO.hasNext())
            {
              row = (ViewRowImpl)nextRowsVO.next();
              nextEntity = row.getEntities()[0];
              nextEntity.setAttributeValue(effectiveStartDateAttr.getIndex(), effectiveDate);
              copyChangedNonKeyAttributes(nextEntity);
            }
            // Step 4: If there is no next row, then
            else
            {
              // Step 4.1: make a copy
              newCopiedRow = copyEffDtEntity();
              newCopiedRow.populateAttributeAsChanged(effectiveStartDateAttr.getIndex(), effectiveDate);
              newCopiedRow.populateAttributeAsChanged(effectiveEndDateAttr.getIndex(), getEffDtInitEndDateValue());
              // Step 4.2: Add this new copied entity to the entitycache
              getEntityCache().add(newCopiedRow);
              newCopiedRow.addToTransactionManager();
              newCopiedRow.setValidated(true);
            }
            // Step 5: Revert changes.
            revertChangesToEffDtEntity();
            setAttributeValue(effectiveEndDateAttr.getIndex(), computeEffDtDayAdd(effectiveDate, -1));
            break;
        case 4 :
            // Step 1: Make a copy
            newCopiedRow = copyEffDtEntity();
            newCopiedRow.populateAttributeAsChanged(effectiveStartDateAttr.getIndex(), effectiveDate);
            newCopiedRow.populateAttributeAsChanged(effectiveEndDateAttr.getIndex(), getAttributeValue(effectiveEndDateAttr));
            // Step 2: Add this new copied entity to the entitycache
            getEntityCache().add(newCopiedRow);
            newCopiedRow.addToTransactionManager();
            newCopiedRow.setValidated(true);
            // Step 3: Revert changes.
            revertChangesToEffDtEntity();
            setAttributeValue(effectiveEndDateAttr.getIndex(), computeEffDtDayAdd(effectiveDate, -1));
            break;
      }
    }

    /**
     * The nearest previous and next rows for the same key must each report 0 in their transient
     * count attribute, otherwise the new row overlaps and error 27127 is thrown.
     */
    private void validateDateEffectivityRowCreate(boolean lock)
    {
      // Check the previous effective dated row for the same primary key, if any.
      ViewObject vo = prepareVOToFetchPrevEffDtRows(1);
      vo.executeQuery();
      if (vo.hasNext())
      {
        ViewRowImpl row = (ViewRowImpl)vo.next();
        if (lock)
          row.getEntity(0).lock();
        Object transAttrValue = row.getAttribute(getEntityDef().getEffDtPreviousRowsTransientAttrName());
        if (transAttrValue == null || !transAttrValue.equals(new Long(0)))
        {
          throw new JboException(CSMessageBundle.class,"27127", new Object[] {getEntityDef().getName()});
        }
      }

      // Now check the next effective dated row, if any.
      vo = prepareVOToFetchNextEffDtRows(1);
      vo.executeQuery();
      if (vo.hasNext())
      {
        ViewRowImpl row = (ViewRowImpl)vo.next();
        if (lock)
          row.getEntity(0).lock();

        // Retrieve the future effective rows transient attribute and verify its value.
        Object transAttrValue = row.getAttribute(getEntityDef().getEffDtNextRowsTransientAttrName());

        if (transAttrValue == null || !transAttrValue.equals(new Long(0)))
          throw new JboException(CSMessageBundle.class,"27127", new Object[] {getEntityDef().getName()});
      }
    }

    /**
     * Modes 2 to 4 reject an update whose effective date equals the row's start date; mode 2 also
     * rejects an update when a later row exists.
     */
    private void validateDateEffectivityRowUpdate(boolean lock)
    {
      int mode = getEffectiveDateMode();

      if (mode == 2 ||
          mode == 4 ||
          mode == 3)
      {
        EntityDefImpl eoDef = getEntityDef();
        AttributeDefImpl effectiveStartDateAttr = eoDef.getEffectiveStartDateAttr();
        AttributeDefImpl effectiveDateTransAttr =
          eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName());
        Object effectiveDate = getAttributeValue(effectiveDateTransAttr);
        Object effectiveStartDate = getAttributeValue(effectiveStartDateAttr);

        if (effectiveDate != null && effectiveStartDate != null &&
            effectiveDate.equals(effectiveStartDate))
        {
          throw new JboException(CSMessageBundle.class,"27128", new Object[] {getEntityDef().getName()});
        }
      }

      if (mode == 2)
      {
        ViewObject vo = prepareVOToFetchNextEffDtRows(1);
        vo.executeQuery();
        if (vo.hasNext())
        {
          throw new JboException(CSMessageBundle.class,"27127", new Object[] {getEntityDef().getName()});
        }
      }
    }

    /**
     * This sets the bind variables in the correct sequence in the view object
     * and prepares the view object to fetch all the previous rows for this
     * effective dated multi row.
     * @param count max number of rows to be fetched by this view object.
     */
    private ViewObject prepareVOToFetchPrevEffDtRows(int count)
    {
      // Binds the start date twice and then the key attributes that are not effective dates, in
      // primary key order; the order must match the where clause built by the SQL builder. count
      // goes to setMaxFetchSize, and callers pass 1 for a single neighbour and -1 otherwise.
      int bindIndex = 0;
      EntityDefImpl eDef = getEntityDef();
      ViewObject vo = getEffDtPreviousRowsVO();

      vo.setWhereClauseParam(bindIndex++,
              getAttributeValue(eDef.getEffectiveStartDateAttr()));

      vo.setWhereClauseParam(bindIndex++,
              getAttributeValue(eDef.getEffectiveStartDateAttr()));

      AttributeDefImpl[] keys = eDef.getPrimaryKeys();
      for (int i = 0; i < keys.length; i++)
      {
        // The clause already includes system atributes in it. So we should not bind
        // the system attributes with regular ones.
        if (! (keys[i].isEffectiveStartDate() || keys[i].isEffectiveEndDate()))
          vo.setWhereClauseParam(bindIndex++, getAttributeInternal(keys[i].getIndex()));
      }
      vo.setMaxFetchSize(count);
      return vo;
    }

    /**
     * This sets the bind variables in the correct sequence in the view object
     * and prepares the view object to fetch all the next rows for this
     * effective dated multi row.
     * @param count max number of rows to be fetched by this view object.
     */
    private ViewObject prepareVOToFetchNextEffDtRows(int count)
    {
      // Same binding scheme as for previous rows, but with the end date bound twice.
      int bindIndex = 0;
      EntityDefImpl eDef = getEntityDef();
      ViewObject vo = getEffDtNextRowsVO();

      vo.setWhereClauseParam(bindIndex++,
              getAttributeValue(eDef.getEffectiveEndDateAttr()));

      vo.setWhereClauseParam(bindIndex++,
              getAttributeValue(eDef.getEffectiveEndDateAttr()));

      AttributeDefImpl[] keys = eDef.getPrimaryKeys();
      for (int i = 0; i < keys.length; i++)
      {
        // The clause already includes system atributes in it. So we should not bind
        // the system attributes with regular ones.
        if (! (keys[i].isEffectiveStartDate() || keys[i].isEffectiveEndDate()))
          vo.setWhereClauseParam(bindIndex++, getAttributeInternal(keys[i].getIndex()));
      }

      vo.setMaxFetchSize(count);
      return vo;
    }

    /**
     * @return view object fetches all the previous effective dated rows for this entity
     * in appl mod.
     */
    private ViewObject getEffDtPreviousRowsVO()
    {
      // Created once on the root application module under the definition's name and found again on
      // later calls; it keeps no association consistency and is not passivated.
      EntityDefImpl eDef = getEntityDef();
      ApplicationModuleImpl am = (ApplicationModuleImpl)
        getDBTransactionImpl().getRootApplicationModule();
      ViewObjectImpl vo = (ViewObjectImpl)am.findViewObject(eDef.getEffDtPreviousRowsVOName());
      if (vo == null)
      {
        StringBuffer selectClause = new StringBuffer(100);
        StringBuffer fromClause = new StringBuffer(50);
        StringBuffer whereClause = new StringBuffer(100);
        StringBuffer orderByClause = new StringBuffer(50);

        getSQLBuilder().getEffDtPreviousRowsClauses(eDef, selectClause,
                                                    fromClause, whereClause,
                                                    orderByClause);
        vo = (ViewObjectImpl)am.createViewObjectFromQueryClauses(
          eDef.getEffDtPreviousRowsVOName(),
          eDef.getFullName(),
          selectClause.toString(),
          fromClause.toString(),
          whereClause.toString(),
          orderByClause.toString());

            // no need for association consistency in these VOs.
            vo.setAssociationConsistent(false);

            // these VOs are not passivated
            vo.setPassivationEnabled(false);
      }
      return vo;
    }

    /**
     * @return view object fetches all the future effective dated rows for this entity.
     */
    private ViewObject getEffDtNextRowsVO()
    {
      // Created once like the previous-rows view object, from the SQL builder's next-rows clauses.
      EntityDefImpl eDef = getEntityDef();
      ApplicationModuleImpl am = (ApplicationModuleImpl)
        getDBTransactionImpl().getRootApplicationModule();
      ViewObjectImpl vo = (ViewObjectImpl)am.findViewObject(eDef.getEffDtNextRowsVOName());
      if (vo == null)
      {
        StringBuffer selectClause = new StringBuffer(100);
        StringBuffer fromClause = new StringBuffer(50);
        StringBuffer whereClause = new StringBuffer(100);
        StringBuffer orderByClause = new StringBuffer(50);

        getSQLBuilder().getEffDtNextRowsClauses(eDef, selectClause,
                                                fromClause, whereClause,
                                                orderByClause);
        vo = (ViewObjectImpl)am.createViewObjectFromQueryClauses(
          eDef.getEffDtNextRowsVOName(),
          eDef.getFullName(),
          selectClause.toString(),
          fromClause.toString(),
          whereClause.toString(),
          orderByClause.toString());

            // no need for association consistency in these VOs.
            vo.setAssociationConsistent(false);

            // these VOs are not passivated
            vo.setPassivationEnabled(false);
      }

      return vo;
    }

    /**
     * Copies every populated attribute except the effective dates into a new instance, then fills
     * any value the new instance left null straight into its storage as a changed value, and
     * finally makes the copy new.
     */
    private EntityImpl copyEffDtEntity()
    {
      EntityDefImpl eDef = getEntityDef();
      int attrCount = eDef.getAttributeCount();
      AttributeListImpl al = new AttributeListImpl();
      for (int i = 0; i < attrCount; i++)
      {
        AttributeDefImpl attrDef = eDef.getAttributeDefImpl(i);
        // don't copy effective start dates and effective end dates
        if (!(attrDef.isEffectiveStartDate() || attrDef.isEffectiveEndDate()) &&
            mData.isPopulated(i))
        {
          al.setAttribute(attrDef.getName(), mData.get(i));
        }
      }
      EntityImpl copy = eDef.createInstance2(getDBTransaction(), al);

      // copy the values that the new instance left empty
      for (int i = 0; i < attrCount; i++)
      {
        AttributeDefImpl attrDef = eDef.getAttributeDefImpl(i);
        if (!(attrDef.isEffectiveStartDate() ||
              attrDef.isEffectiveEndDate()) &&
            copy.mData.get(i) == null &&
            mData.isPopulated(i))
        {
          copy.mData.set(i, mData.get(i));
          copy.setAttributeChanged(i, true);
        }
      }
      // always set status to new
      copy.setState(STATUS_NEW);
      return copy;
    }

    /**
     * Date arithmetic is done in the database through the cache's prepared statement; the date is
     * converted to storage form for binding and the result converted back with the end date
     * attribute. Example: days -1 returns the previous day.
     */
    private Object computeEffDtDayAdd(Object date, int days)
    {
      ResultSet rs = null;
      Object offsetDate = null;
      AttributeDefImpl effectiveStartDateAttr = getEntityDef().getEffectiveEndDateAttr();
      Object dateForBind =
        effectiveStartDateAttr.convertToStorage(date, getDBTransactionImpl());

      try
      {
        PreparedStatement stmt = getEntityCache().getEffDtDateDayAddStatement();

        getSQLBuilder().bindEffDtDateDayAddStatement(
          stmt,
          dateForBind,
          days
          );
        rs = stmt.executeQuery();
        rs.next();
        offsetDate = effectiveStartDateAttr.convertToJava(rs.getObject(1));
      }
      catch (SQLException sqlEx)
      {
        throw new JboException(sqlEx);
      }
      try
      {
        rs.close();
      }
      catch (SQLException sqlEx)
      {
      } // Do nothing
      return offsetDate;
    }

    /**
     * Every changed attribute gets its saved original back, or becomes unpopulated when none was
     * saved, and its changed bit is cleared.
     */
    private void revertChangesToEffDtEntity()
    {
      int attrCount = getBaseAttributeCount();
      // reset data pointers to point to original data
      for (int i = 0 ; i < attrCount; i++)
      {
        if (isAttributeChanged(i))
        {
          if (mOrigData.isPopulated(i))
          {
            mData.set(i, mOrigData.get(i));
          }
          else
          {
            mData.clear(i);
          }
          setAttributeChanged(i, false);
        }
      }
    }

    /**
     * Non-key attributes changed here are set on the target as changed values.
     */
    private void copyChangedNonKeyAttributes(EntityImpl targetRow)
    {
      EntityDefImpl eDef = getEntityDef();
      int attrCount = eDef.getAttributeCount();
      for (int i = 0; i < attrCount; i++)
      {
        AttributeDefImpl attrDef = eDef.getAttributeDefImpl(i);
        if (!attrDef.isPrimaryKey() && isAttributeChanged(i))
        {
          targetRow.populateAttributeAsChanged(i, mData.get(i));
        }
      }
    }

    /** Returns
     * December 31, 4712, converted to the effective end date attribute's type.
     */
    protected Object getEffDtInitEndDateValue()
    {
      // The calendar is cleared before the fields are set, so time fields are zero and the value
      // is a date at midnight in the session locale's calendar.
      ApplicationModuleImpl am = (ApplicationModuleImpl)
        getDBTransactionImpl().getRootApplicationModule();
      AttributeDefImpl effectiveEndDateAttr = getEntityDef().getEffectiveEndDateAttr();

      Calendar cal = Calendar.getInstance(am.getSession().getLocale());
      cal.clear();
      cal.set(Calendar.DAY_OF_MONTH, 31);
      cal.set(Calendar.MONTH, 11);
      cal.set(Calendar.YEAR, 4712);

      return effectiveEndDateAttr.convertToJava(new Date(cal.getTimeInMillis()));
    }

    protected boolean isViewAccessorAttribute(int indexAttribute)
    {
      if (getAttributeDefImpl(indexAttribute) != null)
      {
        return getAttributeDefImpl(indexAttribute).isViewAccessorAttribute();
      }
      return false;
    }
}

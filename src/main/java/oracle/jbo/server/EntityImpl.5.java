package oracle.jbo.server;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import oracle.jbo.AttributeDef;
import oracle.jbo.DMLException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.RemoveWithDetailsException;
import oracle.jbo.Row;
import oracle.jbo.RowInconsistentException;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.domain.BlobDomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.domain.LobInterface;

public class EntityImpl extends RowImpl implements DomainOwnerInterface, Entity 
{

    /*
     * Whether this entity has been posted to the database
     */
    private boolean mPostedToDB = false;

    // state the entity takes once the transaction commits or rolls back
    private byte mEffectiveState;

    // bit flags telling which managers this entity is registered with
    private byte mInListenerList ;

    EntityDefImpl mEbi;

    private HashMap mTrxEvents;
    
    private DBTransaction mDBTransaction;

    private EntityCache mEntityCache;

    /*
     * Parent attribute values looked up by dotted attribute names when
     * building event attribute values.
     */
    private HashMap mEventOrigParentAttrVals;

    private HashMap mEventParentAttrVals;

    private ArrayList mValidationListeners;

    private ArrayList mTransactionListeners;

    /**
     * A handle for identifying this row during a transaction.
     */
    private int mTransPostHdl;

    /**
     * Original data of this entity for the current transaction.
     * It is cleared when the transaction commits or rolls back.
     */
    SparseArray mTransOrigData;

    /**
     * An array containing the original attribute values for the entity
     * before any modifications were made. The attribute values in this
     * array are indexed by their attribute index.
     */
    SparseArray mOrigData;

    /**
     * Temporary copy of prior attribute values.
     */
    SparseArray mTempOrigData;

    private Object mContainer;

    SparseArrayInterface mData;

    /**
     * A bitset where each bit is associated with an attribute in the
     * entity. It indicates whether an attribute has been changed.
     */
    private BitSet mChanged;

    private BitSet mAttrsToValidate;
    
    private int mChangedCount;

    /**
     * Populate an attribute in the SparseArray of attributes.
     * @param i the attribute index
     * @param v the new attribute value
     */
    @Override
    protected void populateAttribute(int i, Object v) {
       // Indexes at or past the base attribute count belong to dynamic attributes. For example,
       // with 10 base attributes, index 12 stores dynamic attribute 2.
       int baseAttrCount = getBaseAttributeCount();
       if (i >= baseAttrCount) {
           setDynamicAttributeValue(i - baseAttrCount, v);
           return;
       }

        AttributeDefImpl attrDef = getAttributeDefImpl(i);
        attrDef.setValueInSparseArray(v, mData, this,getDBTransaction());
        if (attrDef.isSessionScope()) {
            // A session-scope attribute pins the entity in its cache.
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
            // The old value is put back before rethrowing, so a failed populate leaves mData as it
            // was before the call.
            populateAttribute(i,old);
            AttributeDefImpl attr = getAttributeDefImpl(i);
            // A primary key attribute that fails while the entity still has no key means the
            // creation itself failed, so the entity must not stay in the validation manager.
            if (attr.isPrimaryKey() && getPrimaryKey() == null) {
                // This is a failed entity creation due to PK problems
                removeFromValidationManager();
            }
            throw re;
        }
    }

    protected void populateAttributeAsChanged(int i, Object v) {
        populateAttribute(i, v);
        setAttributeChanged(i, true);
        // a change to a non-persistent attribute registers the entity
        // with the transaction manager
        if (!((AttributeDefImpl)mEbi.mAttrAccessors.get(i)).isPersistent())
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
        // The doLock flag is not used here; only the values are compared.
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
        int i;
        boolean result = true;
        SparseArrayInterface base = mData;
        AttributeDefImpl chgAttr = mEbi.getChangeIndicatorColumn();
        if (chgAttr != null) {
            i = chgAttr.getIndex();
            Object attr1 = mOrigData.isPopulated(i) ? mOrigData.get(i)
                    : base.get(i); // original version
            Object attr2 = composite.get(i); // current version
            // A missing indicator on either side falls through to the attribute-by-attribute
            // compare below, not to a result of false.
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
            // Attributes not populated on both sides are skipped, so an unfetched value never
            // causes a mismatch.
            if (!base.isPopulated(i) || !composite.isPopulated(i))
                continue;
            
            // An original value, when present, is used so that local edits are not counted as
            // database changes.
            Object attr1 = mOrigData.isPopulated(i) ? mOrigData.get(i)
                    : base.get(i);
            Object attr2 = composite.get(i);

            if (!sqlbuilder.compareFetchedValue(this,ad,attr1,attr2)) {
                if (Diagnostic.isOn()) {
                    Diagnostic.println("Entity compare failed for attribute "
                            + ad.getName());
                    // LOB values are not printed, only the index where they differ.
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
            // When the target differs from the database state this entity was built from, the data
            // is refetched instead of merged.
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
                    // Only attributes that were already populated and whose value really changed
                    // are reported to listeners; a newly populated attribute is filled in
                    // silently.
                    if (isAttributePopulated(i)) {
                        if (!JboEnvUtil.compareAttrVals(oldVal, newVal)) {
                            changeColumns[l] = i;
                            originalValues[l++] = oldVal;
                        }
                    }
                    populateAttribute(i, newVal);
                }
                else {
                    // For a locally changed attribute the local value is kept, and the target
                    // value becomes the original used by later consistency checks.
                    mOrigData.set(i, newVal);
                }
            }
        }

        if (l > 0) {

            // The arrays hold count slots but only the first l are filled. They are passed on
            // directly only when every slot is used; otherwise they are trimmed to l. For example,
            // with 5 attributes and 2 changes, two-element arrays are sent.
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
        // Each changed index must come with exactly one old value.
        Diagnostic.ASSERT(indexes.length == values.length);
        getEntityCache().notifyColumnChange(this, indexes, values,
                isRefAffected);
    }

    // only the first n entries of the arrays are passed on;
    // newKey is the key after the update
    final void notifyBeforePKChange(int[] pks, Object[] oldPks, int n,
            Key newKey) {
        // Nothing is sent when n is 0. The arrays are copied only when they are longer than n.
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

        // Queued events are raised before the original data and state are reset, because event
        // conditions and values may still read them.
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
            // There is no break here on purpose: a deleted entity is set to STATUS_DEAD and then
            // falls through so the effective state also becomes STATUS_DEAD.
            setState((byte) STATUS_DEAD) ;  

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
                // The loop always reads index 0 and runs a count fixed before it starts, so it
                // relies on doRemoveFromTransactionManager taking the listener out of this list;
                // otherwise the same listener would be committed again on every pass.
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

    EventAttrVals getEventAttrVals(String name) {
        EntityImpl ent = this;
        String attrName = name;
        boolean parentChanged = false;
        Object oldVal = null;
        Object newVal = null;
        String origName = name;

        // dot notation walks through the associated entities
        while (attrName.contains(".")) {
            // Each dotted segment names an attribute that holds an associated entity. For example,
            // "Dept.Name" reads Name from the entity held in the Dept attribute.
            String newName = attrName.substring(0, attrName.indexOf("."));
            ent = (EntityImpl) ent.getAttribute(newName);
            attrName = attrName.substring(attrName.indexOf(".") + 1);

            parentChanged = true;
        }

        int index = ent.getAttributeIndexOf(attrName);
        if (!parentChanged) {
            // An attribute changed in this transaction reports its posted value as the old value.
            oldVal = (ent.isAttributeChangedInTransaction(index)) ? ent
                    .getPostedAttribute(index) : ent.getAttribute(index);
        }
        else {
            // For dotted names, the old and new values come from the maps of parent values saved
            // earlier, keyed by the full dotted name. When a map is absent the value is null.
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
        if (name.indexOf(".") > 0) {
            EntityImpl ent = this;
            // parent name
            while (name.indexOf(".") > 0) {
                String parentEntityName = name.substring(0, name.indexOf("."));
                ent = (EntityImpl) ent.getAttribute(parentEntityName);
                name = name.substring(name.indexOf(".") + 1);
            }
            
            // An event on a parent entity is queued with type 2.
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
                // A mapping with no conditions is always queued. A mapping with conditions is
                // queued only when at least one is satisfied, and checking stops at the first that
                // is.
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

        // Events are cleared after raising, so each queued event is raised at most once per
        // commit.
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
        if (k == null) {
            return;
        }

        AttributeDefImpl[] keys = getEntityDef().getPrimaryKeys();
        Object[] vals = k.getKeyValues();
        // Key values are matched to the primary key attributes by position, so the key must have
        // the same order and count as getPrimaryKeys.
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
            // An unmodified entity has its saved original values written back over any changes.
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

        // Only entities that survive as unmodified or dead leave the managers here.
        if (mEffectiveState == STATUS_UNMODIFIED || mEffectiveState == STATUS_DEAD) {
            removeFromValidationManager();
            removeFromTransactionManager();
        }

        // The state is set after the listeners are called, so listeners still see the state from
        // before the rollback.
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
        // Bit 2 of mInListenerList marks registration with the transaction manager.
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
        switch (getPostState()) {
        // An initialized entity has no database row, and a dead one no longer exists, so neither
        // is fetched.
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
        EntityCache cache = mEntityCache;
        switch (i) {
        // The operation codes are 1 for insert, 2 for update and 3 for delete. Each one also
        // increments the matching counter in the cache.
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

    protected void doDML(int i, TransactionEvent e) {
       // Entities without LOB attributes skip the LOB handling below.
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
              // The change flags are cleared before the refetch, so doSelect can fill these
              // attributes with the LOB values from the database.
              setAttributeChanged(nAttributes[nIdx],false);
            }
          }
          SparseArray temp = mOrigData;
          // mOrigData is swapped for a snapshot of the current data during the refetch and
          // restored at the end.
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
                // Once a STRUCT-typed attribute is found, the flag stays set for the rest of the
                // loop: the local value is not put back, and the row is refetched after each later
                // LOB.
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
                // Any failure while saving a LOB is turned into a DMLException for this operation
                // and post handle.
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
        AssociationDefImpl ad = (AssociationDefImpl) associationAttrDef;
        AssociationEnd assocEnd = ad.getAssociationEnd();
        Object value = ad.get(this);

        if (value != null) {
            // Once any association end asks for cascade delete, the flag is set on the entity
            // definition and stays set for later calls.
            if (!mEbi.mCascadeDelete && assocEnd.isCascadeDelete()) {
                mEbi.mCascadeDelete = true;
            }

            if (mEbi.mCascadeDelete || assocEnd.isDeleteContainee()) {
                if (value instanceof RowIterator) {
                    final RowIterator iter = (RowIterator) value;
                    // Fetched details, or details of a composition, are all removed one by one.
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
                            
                            // With glue code, the generated row class sits one level below the
                            // class that holds remove, so the search starts one class higher.
                            if (def.isUseGlueCode())
                                clazz = clazz.getSuperclass();                            
                                              
                            // When a subclass overrides remove, the other children are removed as
                            // well, and any rows still left veto the delete.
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
                // Without cascade delete, any cardinality other than -1, or any remaining detail
                // row, vetoes the remove.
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
        // The entity is marked validated and taken out of both managers so that neither validation
        // nor posting is attempted on a row that no longer exists.
        setValidated(true);
        removeFromValidationManager();
        removeFromTransactionManager();
        setState((byte) STATUS_DEAD);
        mEffectiveState = STATUS_DEAD;
    }

}

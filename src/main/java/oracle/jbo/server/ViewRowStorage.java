/*
 * Stores the data behind a view row: the entity rows it maps onto, the values of attributes that
 * no entity backs, dynamic attribute values and a status byte. Reads and writes are routed by the
 * view object's MapInfo array. An entry whose source index is set points at an entity slot in
 * mRows; an entry with source index -1 points at a slot in mCalcs; indices past the end of the
 * array fall into the dynamic attribute list. The custom writeObject/readObject pair works only
 * with PColl streams. Writing saves the entity keys out of band and detaches every ViewRowImpl
 * wrapper; reading finds the entities again by primary key and rebuilds a wrapper lazily on
 * demand. A use count decides whether the row may be persisted, and mPCollChanged is raised by
 * most mutations.
 */
package oracle.jbo.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.HiddenDefException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.PCollException;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.Row;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowCreateException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.WeakVector;
import oracle.jbo.pcoll.PCollInputStream;
import oracle.jbo.pcoll.PCollKeyInfo;
import oracle.jbo.pcoll.PCollOutputStream;
import oracle.jbo.pcoll.PCollPersistable;

/**
 * Both serialization hooks cast their stream to the PColl stream types, so a plain Java object
 * stream cannot carry this class. Because readObject never calls defaultReadObject, every field
 * that it does not read back keeps its Java default after activation: mOuter and mSecViewRows are
 * null and the counters are zero.
 */
class ViewRowStorage implements Serializable, PCollPersistable {
    static final long serialVersionUID = 1153742097612164205L;

    /**
     * Status of a new row when the transaction tracks only new and modified rows;
     * setAttributeInternal moves it to STATUS_NEW on the first attribute set.
     */
    static final byte STATUS_INITIALIZED = -1;
    static final byte STATUS_NEW         = 0;
    static final byte STATUS_UNMODIFIED  = 1;
    static final byte STATUS_MODIFIED    = 2;
    static final byte STATUS_DELETED     = 3;
    static final byte STATUS_DEAD        = 4;

    /**
     * Primary ViewRowImpl wrapper. It is rebuilt by getRowImpl from mViewRowClass when it is null,
     * which is the case after activation.
     */
    private ViewRowImpl                              mOuter = null;
    /**
     * Set only by readObject, from the class name that writeObject recorded, so that getRowImpl
     * can recreate a wrapper of the same subclass.
     */
    private java.lang.Class                          mViewRowClass = null;
    /**
     * Extra wrappers that share this storage, registered by setRowImpl. Entries can come back null
     * and every loop skips them; persistent id, query collection and detach are pushed to them
     * along with mOuter.
     */
    private WeakVector                               mSecViewRows = null;
    /**
     * Values of the attributes whose MapInfo source index is -1, indexed by MapInfo.getIndex(). It
     * is sized by init from the calculated attribute count and is null when that count is zero.
     */
    private Object[]                                 mCalcs;
    /**
     * Marks which mCalcs slots have been assigned, so that a stored null can be told apart from a
     * value never computed; getAttributeInternal relies on it to reuse transient expression
     * results.
     */
    private BitSet                                   mCalcsBitSet;
    /**
     * Values of attributes at indices beyond the MapInfo array, addressed through
     * getDynamicAttributeIndex. The list is created lazily and grown by setDynamicAttribute.
     */
    private ArrayList                                    mDynAttrs;   //added for Dynamic attributes
    /**
     * Holds one of the STATUS_* codes; readObject restores it from the stream.
     */
    private byte                                     mState = STATUS_UNMODIFIED;
    private Object                                   mHandle = null;
    /**
     * Entity rows in entity reference order index. Slots may be null, for example after
     * removeReference or a failed cache add on an optional reference.
     */
    EntityImpl[]                                 mRows;
    ViewObjectImpl                               mVO;
    /**
     * Null when the row uses its view object's own view def (see init); getViewDef then falls back
     * to mVO.
     */
    ViewDefImpl                                  mViewDef;
    ViewAttributeDefImpl[]                       mAttrs;
    private QueryCollection                          mQC;
    /**
     * Raised by addUse and lowered by releaseUse; canBePersisted refuses while it is non-zero.
     */
    private int                                      mUseCount = 0;

    // PCollection related fields.
    private long                           mPersistId = 0;
    private long                           mPCollParentId = 0;
    private boolean                        mHasBeenPersisted = false;
    /**
     * Raised by constructors, init and most mutators; the PColl layer reads and resets it through
     * the accessors.
     */
    private boolean                        mPCollChanged = false;
    /**
     * Replacement primary keys per entity slot, recorded by setChangedPK. getPCollKeys prefers
     * them over the current keys, and writeObject clears them once they have been written.
     */
    private ArrayList                      mChangedPK = null;
    /**
     * One bit per entity index, set once the effective date has been pushed to that entity.
     * Nothing in this class clears it.
     */
    private BitSet                         mEffDtPropagate = null;

    /**
     * Resets identity and persistence bookkeeping only; mRows, mCalcs, mDynAttrs and the
     * definitions are left for init, setEntities and readObject to assign.
     */
    private void initFields() {
        mOuter = null;
        mViewRowClass = null;
        mSecViewRows = null;
        mState = STATUS_UNMODIFIED;
        mHandle = null;
        mUseCount = 0;

        mPersistId = 0;
        mPCollParentId = 0;
        mHasBeenPersisted = false;
        mPCollChanged = false;
        mChangedPK = null;
        mEffDtPropagate = null;
    }

    ViewRowStorage(ViewRowImpl outer) {
        initFields();
        mOuter = outer;
        // A fresh storage is marked changed so that its first passivation writes it out.
        mPCollChanged = true;
    }

    /**
     * Must be paired with releaseUse; while the count is above zero, canBePersisted returns false.
     */
    final synchronized void addUse() {
        mUseCount++;
    }

    final synchronized void releaseUse() {
        mUseCount--;
        // The decrement always happens; a negative count is only reported, and only when
        // diagnostics or stop-on-assert are enabled.
        if (mUseCount < 0 &&
            (Diagnostic.isOn() || Diagnostic.isStopOnAssert())) {
            String voName = (mVO == null) ? "null" : mVO.getName();
            Diagnostic.ASSERT(false, "Object use count is negative on VR of VO " + voName);
        }
    }

    final MapInfo[] getMapInfo() {
        return mVO.getMapInfo();
    }

    final ViewDefImpl getViewDefInternal() {
        return mViewDef;
    }
    /**
     * Falls back to the view object's def when mViewDef is null, which init arranges for rows of
     * the default def.
     */
    final ViewDefImpl getViewDef() {
        if (mViewDef == null) {
            return mVO.getViewDef();
        }
        else {
            return mViewDef;
        }
    }

    /**
     * Returns true only when the use count is zero, the view def has mHasAllEOPKs set and every
     * non-null entity slot is still in its row list. Null slots do not block persisting.
     */
    public boolean canBePersisted() {
        if (mUseCount == 0 && getViewDef().mHasAllEOPKs) {
            int eRowCount = getEntityCount();

            for (int j=0; j < eRowCount; j++) {
                EntityImpl ent = getEntity(j);
                if (ent != null && !ent.isInRowList()) {
                    return false;
                }
            }
        }
        else {
            return false;
        }

        return true;
    }

    public boolean getHasBeenPersisted() {
        return mHasBeenPersisted;
    }

    public void setHasBeenPersisted(boolean b) {
        mHasBeenPersisted = b;
    }

    public boolean getPCollChanged() {
        return mPCollChanged;
    }

    public void setPCollChanged(boolean b) {
        mPCollChanged = b;
    }

    /**
     * Zero means unassigned; the first call takes the next object id from the query collection, so
     * mQC must be set by then.
     */
    public long getPersistentId() {
        if (mPersistId == 0) {
            mPersistId = mQC.getNextObjId();
        }
        return mPersistId;
    }

    /**
     * Records the id with the PColl manager through useObjIdUpto, then stamps it on this storage
     * and on every live secondary wrapper. mOuter is not stamped here.
     */
    void usePersistentId(long id) {
        mQC.getPCollManager().useObjIdUpto(id);
        mPersistId = id;
        if (mSecViewRows != null) {
            for (int j=0; j < mSecViewRows.size(); j++) {
                ViewRowImpl vr = (ViewRowImpl) mSecViewRows.elementAt(j);
                if (vr != null) {
                    vr.setPersistentId(id);
                }
            }
        }
    }

    public void setPersistentId(long id) {
        mPersistId = id;
    }

    public long getPCollParentId() {
        return mPCollParentId;
    }

    public void setPCollParentId(long parentId) {
        mPCollParentId = parentId;
    }

    private class PersKeyInfo {
        int mKeyId;
        Key mKey;

        PersKeyInfo(int kyId, Key ky) {
            mKeyId = kyId;
            mKey = ky;
        }
    }
    // The incoming flag indicates whether the view row
    // cache is to be updated with the keys or not.
    private PCollKeyInfo[] getPCollKeys(boolean updateVRCache) {
        // Builds one PCollKeyInfo per entity slot, holding the entity def id and the key. An empty
        // slot gives (-1, null), which readObject turns back into a null entity. For example, two
        // slots with the second one empty yield [(defId, pk), (-1, null)]. A row without entities
        // falls back to its own view row key, or to a null array when that key has no attributes.
        int eRowCount = getEntityCount();
        PCollKeyInfo[] keys = null;

        if (eRowCount != 0) {
            keys = new PCollKeyInfo[eRowCount];

            for (int j=0; j < eRowCount; j++) {
                EntityImpl eRow = getEntity(j);
                if (eRow != null) {
                    Key eRowKey = null;
                    // The size check guards against the entity array having grown since mChangedPK
                    // was sized to the old entity count.
                    if (mChangedPK != null && j < mChangedPK.size()) {
                        eRowKey = (Key) mChangedPK.get(j);
                    }

                    if (eRowKey == null) {
                        eRowKey = eRow.getPrimaryKey();
                    }

                    keys[j] = new PCollKeyInfo(eRow.getEntityDef().getEntityDefId(), eRowKey);

                    // During writeObject the query collection is told about each passivated entity
                    // and key, so that its view row cache matches what is saved.
                    if (updateVRCache) {
                        mQC.viewRowPassivated(this, eRow, eRowKey);
                    }
                }
                else {
                    keys[j] = new PCollKeyInfo(-1, null);
                }
            }
        }
        else {
            // A view row without entities: use the view row key itself.
            Key ky = getRowImpl().getKey();
            // An empty key cannot identify the row, so no key array is produced at all.
            if (ky != null && ky.getAttributeCount() != 0) {
                keys = new PCollKeyInfo[1];
                keys[0] = new PCollKeyInfo(-1, ky);
            }
            else {
                keys = null;
            }
        }
        return keys;
    }

    /**
     * Finds the slot by identity and records the key there, at the first match only. A null key,
     * or an entity not found in mRows, changes nothing.
     */
    void setChangedPK(Row entityRow, Key newKey) {
        if (newKey == null) {
            return;
        }
        int eRowCount = getEntityCount();
        for (int j=0; j < eRowCount; j++) {
            if (getEntity(j) == entityRow) {
                if (mChangedPK == null) {
                    mChangedPK = new ArrayList(4);
                    // The list is padded to the entity count with nulls, so slots without a
                    // replacement key fall back to getPrimaryKey in getPCollKeys.
                    JboEnvUtil.setSizeInArrayList(mChangedPK, eRowCount);
                }
                mChangedPK.set(j, newKey);
                break;
            }
        }
    }

    private static void readArray(Object[] arr,
                                    ObjectInputStream in)
                                    throws IOException,
                                           ClassNotFoundException {
        for (int j=0; j < arr.length; j++) {
            arr[j] = in.readObject();
        }
    }

    /**
     * Reads fields in exactly the order writeObject writes them: view def flag and name, entity
     * count, the list of differing entity defs, wrapper class name, persistent id, calc array with
     * its bit set, dynamic attribute flag and list, state. The entity keys do not come from this
     * stream but from the stream's key array.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        if (!(in instanceof PCollInputStream)) {
            Diagnostic.ASSERT(false, "ObjectInputStream " + in +
                                     " is not a PCollInputStream");
        }

        PCollInputStream pIn = (PCollInputStream) in;
        // The query collection must be bound first: getViewDef may fall back to mVO, and
        // findByPrimaryKey below uses mVO's transaction.
        setQueryCollection((QueryCollection)pIn.getListener());

        // True means the default view def was in use, so mViewDef stays null; false is followed by
        // the def's full name.
        if (!in.readBoolean()) {
            String viewDefName = in.readUTF();
            mViewDef = ViewDefImpl.findDefObjectNoSub(viewDefName);
        }

        PCollKeyInfo[] keyArr = (PCollKeyInfo[]) pIn.getKeyArr();
        mAttrs = null;

        int eRowCount = in.readInt();
        if (eRowCount > 0) {
            // Just read the EOs but we should have the EO Accessors also here
            // so that we can directly get the rows from the EO cache.
            EntityReference[] eoRefs = getViewDef().getEntityReferences();
            // The list of differing defs is read only when entity references exist, which matches
            // writeObject, where it is written under the same condition.
            if (eoRefs != null) {
                // Sized from the view def's entity references rather than from the stored count,
                // so the array has one slot per reference.
                EntityImpl[] eRows = new EntityImpl[eoRefs.length];
                ArrayList diffEntDefs = (ArrayList) in.readObject();
                for (int j=0; j < eRowCount; j++) {
                    EntityImpl eRow = null;
                    Key eRowKey = (Key) keyArr[j].mKey;

                    // A null key stands for a slot that was empty when written, so the slot stays
                    // null.
                    if (eRowKey != null) {
                        EntityDefImpl eDef = null;

                        // A recorded name gives the entity def that differed from the reference's
                        // def at write time; otherwise the reference's own def is used.
                        if (diffEntDefs != null) {
                            eDef = EntityDefImpl.findDefObjectNoSub((String)diffEntDefs.get(j));
                        }

                        if (eDef == null) {
                            eDef = eoRefs[j].getEntityDef();
                        }

                        eRow = eDef.findByPrimaryKey(mVO.getDBTransactionImpl(), eRowKey);

                        // An entity that can no longer be found by its key fails activation
                        // instead of leaving a null slot that the row would silently treat as
                        // empty.
                        if (eRow == null) {
                            throw new RowAlreadyDeletedException(true, eDef.getName(), eRowKey);
                        }
                        mQC.viewRowActivated(this, pIn.getCollection(), eRow, eRowKey);
                    }
                    eRows[j] = eRow;
                }
                setEntities(eRows);
            }
        }

        mViewRowClass = JBOClass.forName(in.readUTF());
        mPersistId = in.readLong();
        // Minus one is the marker writeArray writes for a null array, so both the values and the
        // bit set stay null.
        int arrSize = in.readInt();
        if (arrSize < 0) {
            mCalcs = null;
            mCalcsBitSet = null;
        }
        else {
            mCalcs = new Object[arrSize];
            readArray(mCalcs, in);
            mCalcsBitSet = (BitSet) in.readObject();
        }

        // The flag is true when the list was null, matching the way writeObject writes it.
        boolean isNull = in.readBoolean();
        mDynAttrs = (isNull)?null:(ArrayList)in.readObject();
        mState = in.readByte();
    }

    /**
     * Writes a length prefix followed by each element, or -1 alone for null, which readObject
     * takes to mean no array.
     */
    private static void writeArray(Object[] arr,
                                ObjectOutputStream out) throws IOException {
        if (arr != null) {
            out.writeInt(arr.length);
            for (int j=0; j < arr.length; j++) {
                out.writeObject(arr[j]);
            }
        }
        else {
            out.writeInt(-1);
        }
    }

    /**
     * After writing, calls setInner(null) on mOuter and on every live secondary wrapper and stamps
     * each with the persistent id, so the wrappers no longer hold this storage.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (!(out instanceof PCollOutputStream)) {
            Diagnostic.ASSERT(false, "ObjectInputStream " + out +
                                     " is not a PCollOutputStream");
        }

        PCollOutputStream pOut = (PCollOutputStream) out;
        // Just save the view entity interface keys and try to get the
        // EOs from EO cache on demand.

        // Set the keys as an argument to QC listener
        pOut.setKeyArr(getPCollKeys(true));

        // Matches the flag read in readObject: true when the default view def is in use.
        if (mViewDef == null) {
            out.writeBoolean(true);
        }
        else {
            out.writeBoolean(false);
            out.writeUTF(getViewDef().getFullName());
        }

        int eRowCount = getEntityCount();
        out.writeInt(eRowCount);

        if (eRowCount > 0) {
            EntityReference[] eoRefs = getViewDef().getEntityReferences();

            ArrayList diffEntDefs = null;
            if (eoRefs != null) {
                for (int j=0; j < eRowCount; j++) {
                    EntityImpl eRow = getEntity(j);
                    // Records a full def name only where the entity's def is not the same object
                    // as the reference's def. When every def matches, the list stays null and a
                    // null object is written.
                    if (eRow != null && eRow.getEntityDef() != eoRefs[j].getEntityDef()) {
                        if (diffEntDefs == null) {
                            diffEntDefs = new ArrayList(eRowCount);
                            for (int j2 = 0; j2 < eRowCount; j2++) {
                                diffEntDefs.add(null);
                            }
                        }
                        diffEntDefs.set(j, eRow.getEntityDef().getFullName());
                    }
                }
                out.writeObject(diffEntDefs);
            }
        }

        // getPCollKeys has already consumed the replacement keys, so clearing them here makes the
        // next passivation use the entities' current keys.
        mChangedPK = null;

        //write view rows
        out.writeUTF(mOuter.getClass().getName());
        out.writeLong(mPersistId);
        writeArray(mCalcs, out);
        if (mCalcs != null) {
            out.writeObject(mCalcsBitSet);
        }
        out.writeBoolean ((mDynAttrs == null)?true:false);
        if (mDynAttrs!=null) {
            out.writeObject(mDynAttrs);
        }
        out.writeByte(mState);

        // getPersistentId may allocate the id at this point if the row never had one.
        mOuter.setPersistentId(getPersistentId());
        mOuter.setInner(null);

        if (mSecViewRows != null) {
            for (int j=0; j < mSecViewRows.size(); j++) {
                ViewRowImpl vr = (ViewRowImpl) mSecViewRows.elementAt(j);
                if (vr != null) {
                    vr.setPersistentId(getPersistentId());
                    vr.setInner(null);
                }
            }
        }
    }

    /**
     * Rebuilds the wrapper after activation through its no-argument constructor. A failure is
     * reported through PCollException, with the query collection name and the persistent id. The
     * new wrapper is bound to this storage and to mQC before it is returned.
     */
    final ViewRowImpl getRowImpl() {
        if (mOuter == null) {
            try {
                mOuter= (ViewRowImpl) mViewRowClass.newInstance();
            }
            catch (Exception ex) {
                PCollException.throwException(
                    CSMessageBundle.class, "28021",
                    new Object [] {mQC.getName(), new Long(getPersistentId())}, null);
            }

            mOuter.setPersistentId(getPersistentId());
            mOuter.setInner(this);
            mOuter.initQueryCollection(mQC);
        }
        return mOuter;
    }

    /**
     * Never replaces mOuter. Any other non-null wrapper is added once to the secondary list, which
     * is created with room for two.
     */
    final void setRowImpl(ViewRowImpl vr) {
        if (mOuter == vr) {
            return;
        }
        if (vr != null) {
            if (mSecViewRows == null) {
                mSecViewRows = new WeakVector(2);
            }
            if (!mSecViewRows.contains(vr)) {
                mSecViewRows.addElement(vr);
            }
        }
    }

    /**
     * Binds the storage to a query collection and sizes its local attribute storage. Dynamic
     * values are always reset, but mState changes only for new rows, so an existing row keeps its
     * status.
     */
    final void init(ViewDefImpl viewDef, QueryCollection qc, boolean newRow) {
        // It is possible to have multiple view defs on the same view object.
        // We set to NULL if it is the default view def.
        if (viewDef != qc.getViewObjectImpl().getViewDef()) {
            mViewDef = viewDef;
        }

        mQC = qc;
        mVO = mQC.getViewObjectImpl();

        mAttrs = null;
        mPCollChanged = true;

        // For a default-def row the count comes from the view object; otherwise it comes from the
        // row's own def.
        int noCalcAttrs = (mViewDef == null) ?
                                    mVO.getCalculatedAttributeCount() :
                                    getViewDef().getCalculatedAttributeCount();
        if (noCalcAttrs > 0) {
            mCalcs = new Object[noCalcAttrs];
            mCalcsBitSet = new BitSet(noCalcAttrs);
        }
        else {
            mCalcs = null;
            mCalcsBitSet = null;
        }
        mDynAttrs = null;
        if (newRow) {
            // Whether a new row starts as initialized or as new depends on the transaction's
            // isTrackNewAndModifiedRowsOnly setting.
            mState = (mVO.getDBTransactionImpl().isTrackNewAndModifiedRowsOnly())?STATUS_INITIALIZED:STATUS_NEW;
        }
    }
    /**
        Method to initialize the attributes that have a default value
    */
     protected void initDefaults()
     {
         // Applies a non-null default value to each attribute that is currently null, marking it
         // as changed. The kind check comes before getAttributeInternal, so attributes of kind 99,
         // which getViewAttributeDef rejects, are never read.
         AttributeDefImpl []attrDefs = getViewAttributeDefs();
         for(int i = 0;i<attrDefs.length;i++)
         {
             AttributeDefImpl attrDef = attrDefs[i];
             Object dfltVal = attrDef.getDefaultValue();
             if(dfltVal != null && attrDef.getAttributeKind() != 99 &&
                getAttributeInternal(i) == null)
                 populateAttributeAsChanged(i, dfltVal);
         }
     }

     /**
        Method to initialize the attributes that have a transient expression,
        skipping those given in the name/value list
        @param nameValuePair - attributes passed on creation, may be null
    */
     protected void initDefaultExpressionAttributes(AttributeList nameValuePair)
     {
          AttributeDefImpl []attrs = getViewAttributeDefs();
          Object val;
          for(int i = 0;i<attrs.length;i++)
          {
              AttributeDefImpl attr = attrs[i];
              // An attribute is filled only if it was not passed in the name/value list, has kind
              // 0 and is currently null. A null expression result leaves it untouched.
              if ((nameValuePair == null ||
                   (nameValuePair != null && nameValuePair.getAttributeIndexOf(attr.getName()) < 0)) &&
                  attr.getAttributeKind() == 0 &&
                  getAttributeInternal(i) == null &&
                  (val = ((ViewAttributeDefImpl)attrs[i]).evaluateTransientExpression(getRowImpl())) != null
                 ) {
                  populateAttributeAsChanged(i, val);
              }
          }
     }
    void create(AttributeList voNvp) {
        // Creates each new entity behind the row and passes it its values. It builds a list from
        // the master entities of its associations and from the view object values that map onto
        // it, then calls callCreate and applies the default expressions. On any failure the entity
        // is taken out of the validation, post and transaction managers. JboExceptions are
        // rethrown as they are; other exceptions are wrapped in RowCreateException.
        mState = (mVO.getDBTransactionImpl().isTrackNewAndModifiedRowsOnly())?STATUS_INITIALIZED:STATUS_NEW;
        int nvpSize = (voNvp != null) ? voNvp.getAttributeCount() : 0;

        int count = getEntityCount();
        // With no values to pass and no entities, there is nothing to create or initialize.
        if (nvpSize == 0 && count == 0) {
            return;
        }

        String[] names = (nvpSize > 0)?voNvp.getAttributeNames():null;
        MapInfo[] maps = getMapInfo();
        // The list is preallocated only in 903-compatible mode; otherwise it is created the first
        // time a value has to be passed.
        AttributeListImpl nvp = (MetaObjectManager.getSingleton().is903Compatible())?
                              new AttributeListImpl(nvpSize):null;
        ViewDefImpl def = getViewDef();
        // Association references must be enumerated before getAssociationReferences is read below.
        def.processEntityAssociations();
        for (int i = 0; i < count; i++) {
            EntityImpl entity = (EntityImpl)getEntity(i);
            // Clear the nvp of the previous EO created after passing the
            // EO associations.
            if (i > 0 && nvp!=null) {
                // The same list is reused, so it is cleared for every entity after the first, to
                // keep the previous entity's values from leaking into the next callCreate.
                nvp.clear();
            }

            // Only entities that are new or initialized and not yet created are handled; the
            // others are left alone.
            if (entity != null &&
                (entity.getPostState() == ViewRowStorage.STATUS_NEW ||
                 entity.getPostState() == ViewRowStorage.STATUS_INITIALIZED) &&
                entity.isNotCreated()) {

                try {
                    EntityReference eref = def.getEntityReference(i);
                    EntityAssociationReference[] assocRefs = eref.getAssociationReferences();
                    for (int ai = 0; ai < assocRefs.length; ai++) {
                        // Only associations in which this entity is the other end, that is the
                        // detail, contribute. The master is passed under the key association name
                        // + '.' + end name; for example, association "DeptEmp" with end "Dept"
                        // gives "DeptEmp.Dept".
                        if (assocRefs[ai].getOtherEntityReference() == eref) {
                            String assocEndName = new StringBuffer(
                                    assocRefs[ai].getEntityAssociation().getName()).
                                    append('.').
                                    append(assocRefs[ai].getEndName()).toString();
                            EntityImpl master = (EntityImpl) getEntity(def.
                                    getEntityIndex(assocRefs[ai].getEntityReference()));
                            if (master != null) {
                                // If there isn't any incoming attr list then we create
                                // a local AttributeListImpl
                                if (Diagnostic.isOn()) {
                                    Diagnostic.println("Passing to detail entity.create:+" +
                                            assocEndName + " = " +
                                            master.getAttribute(0));
                                }
                                if (nvp == null) {
                                    nvp = new AttributeListImpl(nvpSize);
                                }
                                nvp.setAttribute(assocEndName, master);
                            }
                        }
                    }

                    // If the VO creation nvp has any attribute that is part of this EO,
                    // update this attribute.
                    if (nvpSize > 0) {
                        for (int j=0; j < nvpSize; j++) {
                            ViewAttributeDefImpl vAttr =
                                (ViewAttributeDefImpl) mVO.lookupAttributeDef(names[j]);
                            Object attrValue = voNvp.getAttribute(j);

                            // Query collection values are never forwarded to the entity.
                            if (attrValue instanceof QueryCollection) {
                                // Query collections are not passed on to the entity.
                                continue;
                            }

                            // A value belongs to this entity when its MapInfo source index equals
                            // i. It is passed in the list under the entity attribute's name and
                            // also populated on the entity as changed, after convertToJava.
                            if (vAttr != null && vAttr.getIndex() < maps.length &&
                                maps[vAttr.getIndex()].getSourceIndex() == i) {
                                AttributeDefImpl entAttrImpl = vAttr.getAttributeDefImpl();
                                if (nvp == null) {
                                    nvp = new AttributeListImpl(nvpSize);
                                }
                                nvp.setAttribute(entAttrImpl.getName(), attrValue);
                                entity.populateAttributeAsChanged(
                                    maps[vAttr.getIndex()].getIndex(),entAttrImpl.convertToJava(attrValue));
                            }
                            else {
                                // Non persistent attr values are passed on as well
                                if (nvp == null) {
                                    // Values mapped elsewhere, or not mapped at all, are passed
                                    // under the view attribute name. This happens for each created
                                    // entity, not just one.
                                    nvp = new AttributeListImpl(nvpSize);
                                }
                                nvp.setAttribute(names[j], voNvp.getAttribute(j));
                            }
                        }
                    }

                    // Default expressions run after each creation but skip attributes that already
                    // hold a value or appear in the list.
                    entity.callCreate(nvp);
                    initDefaultExpressionAttributes(nvp);
                } catch (Exception ex) {
                    entity.removeFromValidationManager();
                    entity.removeFromTransactionPostManager();
                    entity.removeFromTransactionManager();

                    // All JboExceptions are handled as such
                    if (ex instanceof JboException) {
                        throw (JboException) ex;
                    }

                    throw new RowCreateException(true, entity.getEntityDef().getName(), ex);
                }
            }
        }
        // Transient and dynamic values from the original list are applied once, after all entities
        // have been created.
        initNonPersistentRowAttributes(voNvp);
    }


    final QueryCollection getQueryCollection() {
        return mQC;
    }

    /**
     * Rebinds the storage and pushes the new query collection to mOuter, when it differs, and to
     * every live secondary wrapper. Setting null also clears mVO.
     */
    final void setQueryCollection(QueryCollection qc) {
        if (qc == mQC) {
            return;
        }
        else {
            mQC = qc;
            mVO = (qc != null) ? mQC.getViewObjectImpl() : null;

            if (mOuter != null &&
                mOuter.getQueryCollection() != qc) {
                mOuter.initQueryCollection(qc);
            }

            if (mSecViewRows != null) {
                for (int j = 0; j < mSecViewRows.size(); j++) {
                    ViewRowImpl vr = (ViewRowImpl) mSecViewRows.elementAt(j);
                    if (vr != null) {
                        vr.initQueryCollection(qc);
                    }
                }
            }
        }
    }
    /**
     * With the default def, the index goes straight to the view object. With a custom def, indices
     * below its attribute count use its own array, and higher indices are shifted into the view
     * object's dynamic range: attrCount 10, offset 15 and index 12 give 15 + (12 - 10) = 17. A
     * definition of kind 99 always throws HiddenDefException.
     */
    final ViewAttributeDefImpl getViewAttributeDef(int index) {
        ViewAttributeDefImpl attrDef;
        if (mViewDef == null) {
            attrDef = (ViewAttributeDefImpl)mVO.getAttributeDef(index);
        }
        else {
            int attrCount = mViewDef.getAttributeCount();
            if (index < attrCount) {
                attrDef = (ViewAttributeDefImpl) mViewDef.getAttributeDefs()[index];
            } else {
                index = mVO.getDynamicAttributeOffset() + (index - attrCount);
                attrDef = (ViewAttributeDefImpl)mVO.getAttributeDef(index);
            }
        }
        if (attrDef != null && attrDef.getAttributeKind() == 99) {
            throw new HiddenDefException(131, attrDef.getName(), mVO.getName());
        }
        return attrDef;
    }
    final ViewAttributeDefImpl[] getViewAttributeDefs() {
        return mVO.getViewAttributeDefImpls();
    }

    //return the value or an existing ViewLinkAccessor retained instance
    Object getViewLinkAccessorResult(ViewAttributeDefImpl attrDef) {
        Object retVal = null;
        int vlAccRsltIndex=-1,dynAccRsltindex=-1;
        if (mVO.isViewLinkAccessorRetained()) {
                vlAccRsltIndex = getViewLinkAttrRetainedIndex(attrDef);
                dynAccRsltindex = getDynamicAttributeIndex(vlAccRsltIndex);
                RetainAccessorDomain dynAttr = (RetainAccessorDomain) getDynamicAttribute(dynAccRsltindex);
                if (dynAttr != null) {
                    if (dynAttr.getAccessorType() == 6) {
                        retVal = dynAttr.getRowSet();
                        if (retVal == null) {
                            ViewDefImpl vdef = attrDef.getOtherViewDef();
                            String voName = attrDef.getViewLinkAccessorVOName(vdef);
                            ApplicationModuleImpl am = getDBTransactionImpl().getTxnApplicationModuleImpl();
                            ViewObjectImpl vo = (ViewObjectImpl) am.findViewObject(voName);
                            if (vo == null) {
                                vo = (ViewObjectImpl) am.createViewObject(voName, vdef);
                            }
                            retVal = dynAttr.getRowSet(vo);
                        }
                     } else {
                         retVal = dynAttr.getRow();
                     }
                }
        }
        //call accessor method if cached value not yet available
        if (retVal == null) {
            // No cached value, so the accessor is called on mOuter. When retention is on, the
            // result is cached in the dynamic slot, and a row set result is also registered as
            // passivatable with the application module.
            retVal = (attrDef.get(mOuter));
            if (mVO.isViewLinkAccessorRetained() && vlAccRsltIndex>=0) {
                //cache the accessor resultset if ViewLinkAccessorRetained==True
                if (retVal instanceof ViewRowSetImpl) {
                    ApplicationModuleImpl am =
                        getDBTransactionImpl().getTxnApplicationModuleImpl();
                    am.addPassivatableRowSet((ViewRowSetImpl)retVal);
                    setDynamicAttribute(dynAccRsltindex, new RetainAccessorDomain((ViewRowSetImpl)retVal));
                } else {
                    setDynamicAttribute(dynAccRsltindex, new RetainAccessorDomain((ViewRowImpl)retVal));
                }
                ViewAttributeDefImpl ad = (ViewAttributeDefImpl) mVO.getAttributeDef(vlAccRsltIndex);
                // The result attribute's Java type is switched to RetainAccessorDomain and marked
                // as a passivatable transient attribute, but only while its type still differs.
                if (ad.mJavaType != RetainAccessorDomain.class) {
                    ad.mJavaType = RetainAccessorDomain.class;
                    mVO.setPassivatableTransientAttribute(ad, true);
                }
            }
        }
        return retVal;
    }

    /**
    Find the index of the attribute that retains the view link accessor result
    @param attrDef
    @return index of the retained result attribute, or -1 if accessors are not retained
    @see ViewObjectImpl#vlAccResultAttrName(AttributeDefImpl attrDef)
    */
    int getViewLinkAttrRetainedIndex( AttributeDefImpl attrDef) {
        // Stays -1 when retention is off. When it is on, the companion attribute's name comes from
        // vlAccResultAttrName and that attribute is looked up on mVO.
        int vlAccRsltIndex=-1;
        if (mVO.isViewLinkAccessorRetained()) {
            String dynAttrName = ViewObjectImpl.vlAccResultAttrName(attrDef);
            AttributeDef vlAccResultAttr = (AttributeDef) mVO.findAttributeDef(dynAttrName);
            vlAccRsltIndex = vlAccResultAttr.getIndex();
        }
        return vlAccRsltIndex;
    }

    /**
     * Index -1 yields null. Mapped attributes are read from their entity slot or computed locally,
     * attributes past the map come from the dynamic list or the entity reference, and any
     * EntityRowSetImpl result is replaced by a view row set before returning.
     */
    Object getAttributeInternal(int index) {
        if(index == -1)
          return null;
        Object retVal = null;
        MapInfo[] maps = getMapInfo();
        if (index < maps.length) {
            MapInfo mi = maps[index];
            int srcIndx = mi.getSourceIndex();
            int indx = mi.getIndex();
            // Fetched even for entity-backed attributes, so that hidden definitions throw here.
            ViewAttributeDefImpl attrDef = getViewAttributeDef(index);
            if (srcIndx != -1) {
                // A null entity array or an empty slot gives null rather than an exception.
                if (mRows != null) {
                    EntityImpl entity = mRows[srcIndx];
                    retVal = (entity == null)?null:entity.getAttribute(indx);
                }
            }
            else {
                int attrKind = attrDef.getAttributeKind();
                // Kinds 2 and 6 go to the view link accessor path; all other unmapped kinds are
                // served from mCalcs.
                if (attrKind != 2 &&
                    attrKind != 6)
                {
                    if (attrDef.isViewAccessorAttribute()) {
                        retVal = mCalcs[indx];
                        // A missing view accessor row set is created through mOuter; it is not
                        // stored in mCalcs here.
                        if (retVal == null) {
                          retVal = mOuter.createViewAccessorRS(attrDef.getName());
                        }
                    }
                    else if (attrDef.getTransientExpression() != null)
                    {
                        // The cached result is reused only when the slot was filled and
                        // shouldEvaluateTransientExpression says no. Otherwise the expression is
                        // evaluated again, and the result is stored and marked.
                        if (mCalcsBitSet.get(indx) && !attrDef.shouldEvaluateTransientExpression(getRowImpl())) {
                            retVal = mCalcs[indx];
                        }
                        else {
                            retVal = mCalcs[indx] = attrDef.evaluateTransientExpression(getRowImpl());
                            mCalcsBitSet.set(indx);
                        }
                    }
                    else if (attrDef.isSecurityHints() && mCalcs[indx] == null)
                    {
                        // Security hints are computed once and kept while the slot holds a
                        // non-null value.
                        retVal = mCalcs[indx] = attrDef.evaluateSecurityHints(getRowImpl()) ;
                        mCalcsBitSet.set(indx);
                    }
                    else {
                        retVal = mCalcs[indx];
                        // The effective date transient attribute, when unset, falls back to the
                        // effective date of the row set that owns the row.
                        if (retVal == null && mVO.getViewDef().isEffectiveDated() &&
                            attrDef == mVO.getViewDef().getEffectiveDateTransientAttr()) {
                            ViewRowSetImpl vrs = (ViewRowSetImpl) mOuter.getRowSet();
                            if (vrs != null) {
                                retVal = vrs.getEffectiveDateValue(null);
                            }
                        }
                    }
                } else {
                  retVal = getViewLinkAccessorResult(attrDef);
                }
            }
        } else {
            ViewAttributeDefImpl attrDef = getViewAttributeDef(index);
            int attrKind = attrDef.getAttributeKind();
            if (attrKind != 2 &&
                attrKind != 6)
            {
                // Kind 4 values live in the dynamic list. When the attribute has a transient
                // expression that asks to be re-evaluated, the fresh result is written back to the
                // list.
                if(attrKind==4){
                    if (attrDef.getTransientExpression()!=null){
                        if(attrDef.shouldEvaluateTransientExpression(getRowImpl())){
                            retVal = attrDef.evaluateTransientExpression(getRowImpl());
                            setDynamicAttribute(getDynamicAttributeIndex(index),retVal);
                        }
                        else{
                            retVal = getDynamicAttribute(getDynamicAttributeIndex(index));
                        }
                    }
                    else{
                        retVal = getDynamicAttribute(getDynamicAttributeIndex(index));
                    }
                }
                else if (attrKind == 0 ||
                    attrKind == 5) {
                    // Kinds 0 and 5 past the map are read straight from the entity at the
                    // reference's order index.
                    retVal = getEntity(attrDef.getEntityReference().getOrderIndex()).
                    getAttribute(attrDef.getAttributeDefImpl().getIndex());
                }
            }
            else {
              retVal = getViewLinkAccessorResult(attrDef);
            }

        }
        // An entity row set is replaced by the view row set already tied to the same query
        // collection; if there is none, a new one is created from that collection.
        if (retVal instanceof EntityRowSetImpl) {
            EntityRowSetImpl entRowSet = (EntityRowSetImpl) retVal;
            QueryCollection qc = entRowSet.getQueryCollection();
            ViewRowSetImpl vrs = (ViewRowSetImpl) entRowSet.getViewObjectImpl().findRowSetForQueryCollection(qc, true);
            if (vrs != null) {
                retVal = vrs;
            } else {
                retVal = qc.createViewRowSet();
            }
        }
        return retVal;
    }

    /** convert the value if required (if view row was created but should now be insert pending) and set the
     *  attribute on the thing being referenced
     *  @param index   the view row attribute index
     *  @param val     the value to set on the view row
     */
    void setAttributeInternal(int index, Object val) {
        // An initialized row becomes new once an attribute is set
        if (mState == STATUS_INITIALIZED)
            mOuter.setNewRowState(STATUS_NEW);
        // In deferred mode the value is not applied here at all; only the change flag is raised.
        if(!((ApplicationModuleImpl)mVO.getApplicationModule()).isDeferredMode())
        {
            setAttributeValue(index,val);
        }
        else
        {
            mPCollChanged = true; //Only need to set this if we are in deferred mode
        }
        // Without a query collection, the status bookkeeping below is skipped.
        if (mQC == null)
            return;
        // A new row that is not yet in the query collection has its reference entities refreshed
        // when a join foreign key attribute changes. Every status other than new becomes modified.
        if (mState == ViewRowStorage.STATUS_NEW) {
            ViewAttributeDefImpl viewAttr = getViewAttributeDef(index);
            if (viewAttr.isJoinFK() &&
                mQC.indexOf(mOuter) == -1) {
                EntityImpl entity = (EntityImpl) getEntity(viewAttr.getEntityReference());
                // The array is sized to the attribute count but holds only this attribute,
                // matching the count of 1 passed along.
                ViewAttributeDefImpl []attrArr = new ViewAttributeDefImpl[mVO.getAttributeCount()];
                attrArr[0] = viewAttr;
                mVO.updateReferenceEntities(mQC, entity,
                                        1,
                                        null, attrArr, new Row[] {mOuter}, true);
            }
        }
        else {
            mState = ViewRowStorage.STATUS_MODIFIED;
        }

    }
    /**
     * Only entity-less rows whose view object manages rows by key, and only key attributes, are
     * affected. setAttributeValue removes the row before the write and adds it afterwards, so the
     * cache is keyed by the new value.
     */
    void addToViewRowCache(ViewAttributeDefImpl attrDef) {
      // check the first condition first to avoid the expensive isManageRowsByKey()
      if (getEntityCount()==0 && mVO.isManageRowsByKey() &&
            mVO.isAttributeKey(attrDef)) {
          mQC.getViewRowCache().add(getRowImpl());
        }
    }
    void removeFromViewRowCache(ViewAttributeDefImpl attrDef) {
      // check the first condition first to avoid the expensive isManageRowsByKey()
      if (getEntityCount() == 0 &&
          mVO.isManageRowsByKey() &&
          mVO.isAttributeKey(attrDef)) {
          mQC.getViewRowCache().removeReference(getRowImpl());
      }
    }
    /** set the attribute on the view row or the entity row
     *  any subclasses can override to perform any validation
     */
    void setAttributeValue(int index, Object val) {
        // Checks updatability first. Entity-mapped values are written to the entity and the method
        // returns early, without calling notifyRowUpdated itself. Unmapped values are validated
        // and stored in mCalcs or, for accessor kinds, as RetainAccessorDomain. Values past the
        // map go to the dynamic list or the entity. The common tail then refreshes view accessors
        // and list bindings, pushes the effective date, resets forward dependencies and notifies
        // the view object.
        MapInfo[] maps = getMapInfo();
        ViewDefImpl viewDef = getViewDef();
        if (!isAttributeUpdateable(index)) {

            throw new ReadOnlyAttrException(
                111,
                CSMessageBundle.class, "27008",
                mVO.getName(),
                getViewAttributeDef(index).getName());
        }
        ViewAttributeDefImpl attrDef = getViewAttributeDef(index);
        if (attrDef != null) {
            EntityReference eref = attrDef.getEntityReference();

            // isAttributeUpdateable answers true for LOV attributes, so an LOV on a
            // non-lock-participant or read-only entity ends up here. Its value is only fed to the
            // accessor and list binding refresh and is never stored.
            if (attrDef.mKind == 0 &&
                eref != null && (!eref.isLockParticipant() || eref.isReadOnly()) &&
                attrDef.getLOVName() != null)
            {
                // An LOV attribute of a read-only entity: only refresh accessors and list bindings
                if (mOuter.isNotInMultiSetter() && !mOuter.isViewAccessorAttribute(index)) {
                    mOuter.checkAndRefreshViewAccessor(new String[] {attrDef.getName()}, new Object[] {val});
                    mOuter.checkAndApplyListBindings(new String[] {attrDef.getName()}, new Object[] {val});
                }
                return;
            }
        }

        if (index < maps.length) {
            MapInfo mi = maps[index];
            if (mi.getSourceIndex() != -1) {
                Row eRow = getEntity(mi.getSourceIndex());
                // An empty entity slot means the referenced row is gone, so the write fails
                // instead of being lost.
                if(eRow == null)
                  throw new RowAlreadyDeletedException(mVO.getName(),
                                                       attrDef.getEntityReference().getName());
                eRow.setAttribute(mi.getIndex(), val);
                // A dead row skips the refresh and the effective date propagation but still resets
                // forward dependencies.
                if (!mOuter.isDead()) {
                  if (mOuter.isNotInMultiSetter() && !mOuter.isViewAccessorAttribute(index)) {
                    mOuter.checkAndRefreshViewAccessor( new String[] {attrDef.getName()});
                    mOuter.checkAndApplyListBindings( new String[] {attrDef.getName()});
                  }
                  if (viewDef.isEffectiveDated()) {
                      setEffectiveDateOnEntities(attrDef);
                  }
                }
                resetVOForwardAttributes(attrDef);
                return; // done
            } else {
              attrDef.validateAttrValue(mOuter, index, val);
              mPCollChanged = true;
              removeFromViewRowCache(attrDef);
              // check if this is view link accessor result attribute
              // in case of viewlink accessor attribute, try to cache it in QM
              int attrKind = attrDef.getAttributeKind();
              if ((attrKind == 2 ||
                   attrKind == 6) &&
                    mVO.isViewLinkAccessorRetained()){
                int vlAccRsltIndex = getDynamicAttributeIndex(getViewLinkAttrRetainedIndex(attrDef));
                // The value is cast to ViewRowImpl, so only a row or null can be assigned to an
                // accessor attribute here; kind 2 also records the row as the accessor row.
                setDynamicAttribute(vlAccRsltIndex,new RetainAccessorDomain((ViewRowImpl)val));
                if (attrKind == 2) {
                  attrDef.setAccessorRow(getRowImpl(), (Row)val);
                }
              } else {
                // Both the value and its bit are set, so a later read treats the slot as assigned
                // even when val is null.
                mCalcs[mi.getIndex()] = val;
                mCalcsBitSet.set(mi.getIndex());
              }
              addToViewRowCache(attrDef);
            }
        }
        else {
            attrDef = getViewAttributeDef(index);
            // Values past the map are validated against the attribute before storing, just as
            // unmapped values are.
            attrDef.validateAttrValue(mOuter, index, val); // for dynamic attributes, check against the type if set
            int attrKind = attrDef.getAttributeKind();
            if (attrKind == 4)
            {
                removeFromViewRowCache(attrDef);
                setDynamicAttribute(getDynamicAttributeIndex(index),val);
                addToViewRowCache(attrDef);
            }
            else if (attrKind == 0 ||
                     attrKind == 5) {
                getEntity(attrDef.getEntityReference().getOrderIndex()).
                    setAttribute(attrDef.getAttributeDefImpl().getIndex(), val);
            }
        }
        if (mOuter.isNotInMultiSetter() && !mOuter.isViewAccessorAttribute(index)) {
          mOuter.checkAndRefreshViewAccessor(new String[] {attrDef.getName()});
          mOuter.checkAndApplyListBindings(new String[] {attrDef.getName()});
        }

        if (viewDef.isEffectiveDated()) {
            setEffectiveDateOnEntities(attrDef);
        }
        resetVOForwardAttributes(attrDef);

        mVO.notifyRowUpdated(mQC, mOuter, new int[]{index}, true);
    }

    /**
     * Propagate the changes in forward reference attributes
     * @param attrDef
     */
    private void resetVOForwardAttributes(ViewAttributeDefImpl attrDef){
      // For each forward dependency name, clears that attribute with populateAttribute(null),
      // notifies the view object and recurses into that attribute's own dependencies. If A depends
      // forward on B and B on C, setting A clears B and then C. Nothing is done when the entity
      // attribute carries its own forward dependencies.
      if (attrDef==null || attrDef.mForwardDep==null)
        return;
        ViewDefImpl viewDef = getViewDef();
        for (int i=0; i<attrDef.mForwardDep.size();i++){

        if (attrDef.getEntityAttributeDef() == null ||
            (attrDef.getEntityAttributeDef() != null &&
             attrDef.getEntityAttributeDef().mForwardDep == null))
          {
            // Names that the view def does not know resolve to -1 and are skipped.
            int idx = viewDef.getAttributeIndexOf(attrDef.mForwardDep.get(i).toString());
            if (idx>-1) {
                ViewAttributeDefImpl updateAttr = getViewAttributeDef(idx);
                if(updateAttr != null)
                {
                  populateAttribute(idx, null);
                  mVO.notifyRowUpdated(mQC, mOuter, new int[]{idx}, true);
                  resetVOForwardAttributes(updateAttr);
                }
            }
        }
    }
    }
    Row getEntity(EntityReference entityRef) {
        int entityIndex;
        // A row with its own view def re-resolves the reference by name in that def, so the order
        // index used is the one of this row's def.
        if (mViewDef != null) {
            entityRef =  getViewDef().getEntityReference(entityRef.getName());
        }
        // A reference that cannot be resolved gives index -1, and thus no entity.
        entityIndex = entityRef != null ? entityRef.getOrderIndex():-1;
        return (entityIndex >= 0) ? getEntity(entityIndex) : null;

    }
    /**
     * Compares by identity, scanning from the last slot, and returns -1 when the row is not one of
     * this storage's entities.
     */
    int getEntityIndex(Row srow) {
        int count = getEntityCount();
        for (int i = count-1; i >= 0; i--) {
            if (getEntity(i) == srow) {
                return i;
            }
        }
        return -1;
      }

    int getEntityCount() {
        return (mRows == null) ? 0 : mRows.length;
    }
    /**
     * Performs no bounds or null check, so mRows must be set and the index in range.
     */
    final EntityImpl getEntity(int index) {
        return mRows[index];
    }
    final EntityImpl getEntity(String sourceName) {
        int index = getViewDef().getEntityIndex(getViewDef().getEntityReference(sourceName));
        if (index == -1)
            return null;
        return getEntity(index);
    }
    /**
     * Returns a new array with the same entity references, so reordering it does not touch mRows.
     */
    EntityImpl[] getEntities() {
        if (mRows == null) return null;
        EntityImpl[] rows = new EntityImpl[mRows.length];
        System.arraycopy(mRows, 0, rows, 0, mRows.length);
        return rows;
    }
    /**
     * Keeps the caller's array itself, not a copy.
     */
    final void setEntities(EntityImpl[] rows) {
        mPCollChanged = true;
        mRows = rows;
    }
    /**
     * Routes through the query collection when there is one, so it can update its own references;
     * otherwise the slot is written directly.
     */
    void setEntity(int index, EntityImpl entityImpl) {
        if (mQC != null)
            mQC.updateReference(getRowImpl(), entityImpl, index);
        else
            updateReference( index, entityImpl); //lets try to set even though there is no query collection
    }

    /**
     * Checks run in this order: an LOV attribute is always updateable; a missing def never is; an
     * entity attribute (mKind 0) of a non-lock-participant or read-only reference never is; an
     * entity lacking update privilege on the attribute blocks it. After that, mUpdateable decides:
     * 0 never; 1 only while new; 2 defers to the entity when the attribute is mapped to one; any
     * other value allows it.
     */
    boolean isAttributeUpdateable(int index) {

        ViewAttributeDefImpl attr = getViewAttributeDef(index);
        //SELECT_LOV
        if(attr!=null && attr.getLOVName()!=null){
            return true;
        }
        if (attr == null) {
            return false;
        }
        EntityReference eref = attr.getEntityReference();
        if (attr.mKind == 0 &&
            eref != null && (!eref.isLockParticipant() || eref.isReadOnly()))
        {
            return false;
        }
        if (eref != null) {
            // Index of the backing entity attribute, used for the privilege check.
            int eIx = getViewAttributeDef(index).getAttributeDefImpl().getIndex();
            EntityImpl eRow = (EntityImpl) getEntity(eref);
            if (eRow != null && !eRow.hasUpdatePrivilege(eIx)) {
                return false;
            }
        }
        boolean updateable = true;
        switch (attr.mUpdateable) {
        case 0:
            updateable = false;
            break;
        case 1:
            {
                MapInfo[] maps = getMapInfo();
                if (index < maps.length && maps[index].getSourceIndex() != -1) {
                    EntityImpl eRow = mRows[maps[index].getSourceIndex()];
                    if (eRow == null) {
                        updateable = false;
                        break;
                    }
                    // For a mapped attribute in the "while new" case, the entity must itself be in
                    // STATUS_NEW and must also allow the attribute.
                    updateable
                        = (eRow.getEntityState() == Row.STATUS_NEW) ? eRow.isAttributeUpdateable(
                              attr.getAttributeDefImpl().getIndex()) : false;
                } else {
                    // An unmapped attribute in that case follows the row's own status, new or
                    // initialized.
                    updateable
                        = getPostState() == ViewRowStorage.STATUS_NEW || getPostState() == ViewRowStorage.STATUS_INITIALIZED;
                }
                break;
            }
        case 2:
            {
                MapInfo[] maps = getMapInfo();
                if (index < maps.length && maps[index].getSourceIndex() != -1) {
                    EntityImpl eRow = mRows[maps[index].getSourceIndex()];
                    if (eRow == null) {
                        updateable = false;
                        break;
                    }
                    // An unmapped attribute in this case falls through and stays updateable.
                    return eRow.isAttributeUpdateable(attr.getAttributeDefImpl().getIndex());
                }
                break;
            }
        default:
            break;
        }
        return updateable;
    }


    /**
     * Adds each non-null entity that is not in the initialized state to its entity cache and keeps
     * the instance the cache returns in the slot. The query collection is told which entity is
     * being added, and the finally block resets that marker even on failure. A dead entity empties
     * the slot only for reference entities and is rethrown otherwise.
     */
    void entityCacheAdd() {
        if (mRows == null)
            return;
        getViewDef().getEntityReferences();

        for (int i = 0; i < mRows.length; i++) {
            EntityImpl eRow = (EntityImpl) mRows[i];
            if (eRow != null) {
                try {
                    mPCollChanged = true;
                    if (eRow.getPostState() != Row.STATUS_INITIALIZED) {
                        mQC.setEntityCacheAdd(eRow);
                        mRows[i] = (EntityImpl) eRow.getEntityCache().add(eRow);
                    }
                } catch (DeadEntityAccessException ex) {
                    // Non optional reference cannot have null rows.
                    if (!getViewDef().getEntityReference(i).isReference()) {
                        throw ex;
                    }

                    mPCollChanged = true;
                    mRows[i] = null;
                } finally {
                    mQC.setEntityCacheAdd(null);
                }
            }
        }
    }


    // This should set the underlying entity if there is one and
    // otherwise remember the value.
    //  It is called by ViewRowImpl.populateAttribute() when populated values come from the
    //  database and we do not want to mark attributes "changed" just for potentially transient
    //  coercion or type conversion processing from artifacts of loading the values from JDBC
    protected void populateAttribute(int index, Object value) {
        // Unlike the AsChanged variant, entity values go through the entity's populateAttribute,
        // and past the map only kind 4 values are stored; any other kind there is silently
        // ignored.
        MapInfo[] maps = getMapInfo();
        if (index < maps.length) {
            MapInfo mapInfo =  maps[index];
            if (mapInfo.getSourceIndex() == -1) {
                mPCollChanged = true;
                // Local values set both the slot and its bit, so a populated null counts as
                // assigned.
                mCalcs[mapInfo.getIndex()] = value;
                mCalcsBitSet.set(mapInfo.getIndex());
            }
            else {
                getEntity(mapInfo.getSourceIndex())
                    .populateAttribute(mapInfo.getIndex(), value);
            }
        } else {
            ViewAttributeDefImpl attrDef = (ViewAttributeDefImpl) mVO.getAttributeDef(index);

            byte kind = attrDef.getAttributeKind();

            // Only dynamic attributes are stored beyond the mapped attributes
            if (kind == 4 ) {
                setDynamicAttribute(getDynamicAttributeIndex(index),value);
            }

        }
    }

    //  This is like populateAttribute except it also uses populateAttributeAsChanged() on the
    //  underlying entity. This is used when processing nvp values
    //  passed into create()/insert or during cloning.
    protected void populateAttributeAsChanged(int index, Object value) {
        // Entity values are marked as changed on the entity. Past the map the value always goes to
        // the dynamic list, with no kind check.
        MapInfo[] maps = getMapInfo();
        if (index < maps.length) {
            MapInfo mapInfo =  maps[index];
            if (mapInfo.getSourceIndex() == -1) {
                mPCollChanged = true;
                mCalcs[mapInfo.getIndex()] = value;
                mCalcsBitSet.set(mapInfo.getIndex());
            }else {
                getEntity(mapInfo.getSourceIndex())
                    .populateAttributeAsChanged(mapInfo.getIndex(), value);
            }
        } else {
            setDynamicAttribute(getDynamicAttributeIndex(index),value);
        }
    }
    /**
     * With the default def, the view object's dynamic offset is subtracted: offset 12 and index 14
     * give slot 2. With a custom def, that def's attribute count is subtracted instead.
     */
    private int getDynamicAttributeIndex(int index){
        if (mViewDef == null) {
            return index - mVO.getDynamicAttributeOffset();
        } else {
            return index - mViewDef.getAttributeCount();
        }
    }
    /**
     * Returns null when the list was never created or the slot lies past its end.
     */
    Object getDynamicAttribute(int index){
        return (mDynAttrs != null && index < mDynAttrs.size()) ? mDynAttrs.get(index) : null;
    }
    /**
     * Grows the list to the view object's current dynamic attribute count before setting the
     * value, so attributes added after the list was first created still get a slot.
     */
    void setDynamicAttribute(int index,Object value){
        int dynAttrCount = mVO.getDynamicAttributeCount();
        mPCollChanged = true;
        if (mDynAttrs == null){
            mDynAttrs = new ArrayList();
            JboEnvUtil.setSizeInArrayList(mDynAttrs, dynAttrCount);
        }
        else if (dynAttrCount >= mDynAttrs.size()){
            JboEnvUtil.setSizeInArrayList(mDynAttrs, dynAttrCount);
        }
        mDynAttrs.set(index,value);
    }

    /**
     * A new row asked to become modified stays new; any other request is applied as given.
     */
    void setPostState(byte state) {
        mPCollChanged = true;
        // if New and setting Modified, stay New
        if (mState == STATUS_NEW && state == STATUS_MODIFIED) {
            mState = STATUS_NEW;
        } else {
            mState = state;
        }
    }
    /**
     * Returns the status only when it is initialized or new; any other status gives 127 as the
     * "not applicable" marker.
     */
    byte getNewRowState() {
        if (mState == STATUS_INITIALIZED) {
            return mState;
        } else if (mState == STATUS_NEW) {
            return mState;
        } else {
            return 127; // N/A
        }
    }
    byte getPostState() {
        return mState;
    }

    /**
     * Compares by identity and empties every slot holding the entity; mRows must not be null.
     */
    void removeReference(EntityImpl entity) {
        for (int i = 0; i < mRows.length ;i++) {
            if (mRows[i] == entity) {
                mPCollChanged = true;
                mRows[i] = null;
            }
        }
    }
    /**
     * Writes the slot directly with no bounds check and marks the storage changed.
     */
    void updateReference(int entityIndex, EntityImpl entity) {
        mPCollChanged = true;
        mRows[entityIndex] = entity;
    }

    Object[] getCalcAttrs() {
        return mCalcs;
    }

    /**
     * Keeps the caller's array and sets the bit of each non-null entry. Bits of entries that are
     * now null are left as they were, and mCalcsBitSet must exist when the array is not null.
     */
    void setCalcAttrs(Object[] calcAttrs) {
        mCalcs = calcAttrs;
        if (calcAttrs != null) {
            for (int i=0; i < calcAttrs.length; i++) {
                if (calcAttrs[i] != null) {
                    mCalcsBitSet.set(i);
                }
            }
        }
    }

    final DBTransactionImpl getDBTransactionImpl() {
        return mVO.getDBTransactionImpl();
    }
    /**
     * Version 0 is an ordinary read. Any other version is served only for mapped, entity-backed
     * attributes, through the entity's versioned getAttribute; every other attribute throws
     * UnsupportedOperationException.
     */
    Object getAttributeInternal(int index,byte version){
        if (version == 0) {
            return getAttributeInternal(index);
        }
        if(index == -1)
          return null;
        Object retVal = null;
        MapInfo[] maps = getMapInfo();
        if (index < maps.length) {
            MapInfo mi = maps[index];
            int srcIndx = mi.getSourceIndex();
            int indx = mi.getIndex();
            if (srcIndx != -1) {
                EntityImpl entity = mRows[srcIndx];
                retVal =  (entity == null)?null:entity.getAttribute(indx,version);
                return retVal;
            }
        }
        throw new UnsupportedOperationException("Non-entity/Non-scalar attributes are not versioned");
    }
    /**
     * Requires a single update participant. With no insert participants it reports 1, the
     * STATUS_UNMODIFIED value; otherwise it reports the post state of the first insert
     * participant's entity.
     */
    byte getViewRowState() {
        // The row state can only be determined when a single entity
        // participates in updates.
        if (!mVO.hasSingleUpdateParticipant()) {
            throw new JboException("Can't determine view row state with multiple entities");
        }

        int[] entityIndices = mVO.getInsertParticipants();

        if (entityIndices.length == 0) {
          return 1;
        }
        else {
          return getEntity(entityIndices[0]).getPostState();
        }
    }

    // Links the entities of a new row to their master entities through the entity associations.
    void createNewRowEntityAssociations() {
        // With at most one entity there are no associations to pass.
        int count = getEntityCount();
        if (count <= 1) {
            return;
        }

        // Association references must be enumerated before any getAssociationReferences call
        // below.
        ViewDefImpl def = getViewDef();

        // Enumerate all associations if not done already
        def.processEntityAssociations();
        for (int i = 0; i < count; i++) {
            EntityImpl entity = (EntityImpl) getEntity(i);
            if (entity != null) {
                EntityReference eref = def.getEntityReference(i);
                EntityAssociationReference[] assocRefs = eref.getAssociationReferences();
                for (int ai = 0; ai < assocRefs.length; ai++) {
                    // For each detail-side reference with a master present, the master is linked
                    // to this entity at the child accessor's index. This happens only when both
                    // accessors and both ends resolve, the master end cascades updates or the
                    // child end has a container, and the child's association attributes are still
                    // null, so an existing link is never overwritten.
                    if (assocRefs[ai].getOtherEntityReference() == eref) {
                        EntityImpl master =
                            (EntityImpl) getEntity(def.getEntityIndex(assocRefs[ai].getEntityReference()));
                        if (master != null) {
                            AssociationDefImpl masterAssocDef = null;
                            AssociationEnd masterAssocEnd = null;
                            AssociationDefImpl childAssocDef = null;
                            AssociationEnd childAssocEnd = null;
                            masterAssocDef = assocRefs[ai].getOtherAccessor();
                            if (masterAssocDef != null) {
                              masterAssocEnd = masterAssocDef.getOtherAssociationEnd();
                            }
                            childAssocDef = assocRefs[ai].getAccessor();
                            if(childAssocDef != null) {
                              childAssocEnd = childAssocDef.getOtherAssociationEnd();
                            }
                            // Set the association only if it cascades updates or has a container
                            if ( childAssocEnd != null &&  masterAssocEnd != null &&
                                 masterAssocDef != null &&  childAssocDef != null &&
                                 (masterAssocEnd.isCascadeUpdate() || childAssocEnd.hasContainer()) &&
                                 childAssocDef.isAssocAttrNull(entity))
                            {
                              master.setAssociatedEntity(childAssocDef.getIndex(), entity);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * When the changed attribute is null or is the effective date transient attribute, the row's
     * effective date is copied into effective-dated entities: all of them for null, only new or
     * initialized ones otherwise. For any other attribute, only the entity behind it is updated,
     * once, and only if the entity attribute is persistent and the date is not null. The row's
     * effective date mode, when not -1, is copied as well.
     */
    void setEffectiveDateOnEntities(AttributeDef changedAttr) {
        ViewDefImpl voDef = mOuter.getViewDef();
        AttributeDef transEffDtAttr = voDef.getEffectiveDateTransientAttr();
        int eRowCount = getEntityCount();
        // The bit set is created once and keeps its bits across calls, which is what limits the
        // per-attribute path to one push per entity.
        if (mEffDtPropagate == null) { //This check is necessary to avoid multiple propagation
            mEffDtPropagate = new BitSet(eRowCount);
        }

        if (transEffDtAttr != null) {
            //Always set effective date on all data bound EOs before first insert
            if (changedAttr == transEffDtAttr || changedAttr == null) {
               for (int j=0; j < eRowCount; j++) {
                    EntityImpl ent = getEntity(j);
                    if (ent != null && ent.getEntityDef().isEffectiveDated() &&
                       (changedAttr == null ||
                        changedAttr == transEffDtAttr &&
                            (ent.getPostState() == ViewRowStorage.STATUS_NEW
                             || ent.getPostState() == ViewRowStorage.STATUS_INITIALIZED)
                       )) {
                        ent.setAttributeInternal(ent.getEntityDef().getEffectiveDateTransientAttrName(),
                                       getAttributeInternal(transEffDtAttr.getIndex()));
                        if (mOuter.getEffectiveDateMode() != -1) {
                          ent.setEffectiveDateMode(mOuter.getEffectiveDateMode());
                        }
                        mEffDtPropagate.set(j);
                    }
                }
            }
            else {
                //If changedAttr is not effective date then set it on the given entity if not already done in previous iteration
                MapInfo[] maps = getMapInfo();
                // The entity that needs the date is found through the changed attribute's MapInfo;
                // an unmapped attribute (source index -1) updates nothing.
                MapInfo mi = maps[changedAttr.getIndex()];
                int entityIndex = mi.getSourceIndex();
                if (entityIndex != -1) {
                    EntityImpl ent = getEntity(entityIndex);
                    if (ent != null && !mEffDtPropagate.get(entityIndex) && ent.getEntityDef().isEffectiveDated()) {
                      AttributeDefImpl entityAttr = ent.getAttributeDefImpl(mi.getIndex());
                      AttributeDefImpl entTransEffDtAttr = ent.getAttributeDefImpl(ent.getEntityDef().getEffectiveDateTransientAttrName());
                      Object newEffDt = getAttributeInternal(transEffDtAttr.getIndex());
                      if (entityAttr.isPersistent() && newEffDt != null) { //Otherwise if EO Attr not persistent then we will always be setting it unnecessarily
                        ent.setAttributeInternal(entTransEffDtAttr.getIndex(), newEffDt);
                          if (mOuter.getEffectiveDateMode() != -1) {
                          ent.setEffectiveDateMode(mOuter.getEffectiveDateMode());
                        }
                        mEffDtPropagate.set(entityIndex);
                      }
                    }
                }
            }
        }
    }

  /*
  * This method initializes the transient and dynamic attributes with the nvp passed in the vo.create() method.
  * @param AttributeList nvp: Name value list used on create to initialize transient attribute values
  */
  protected void initNonPersistentRowAttributes(AttributeList nvp) {
    // Applies only the non-entity parts of the create list. Names the view object does not know
    // are logged under diagnostics and skipped; kind 3 values go to mCalcs through their MapInfo
    // index, kind 4 values to the dynamic list, and any other kind is left to create.
    String[] names = (nvp!=null)?nvp.getAttributeNames():null;
    if (names!=null) {
      for (int i=0; i<names.length; i++) {
        AttributeDef attrDef = null;
        try {
          attrDef = (AttributeDef)mVO.findAttributeDef(names[i]);
        } catch (JboException ex) {
          if (Diagnostic.isOn()) {
            Diagnostic.println("View Attribute definition not found for attribute name " + names[i]);
          }
        }
        if (attrDef!=null) {
          if (attrDef.getAttributeKind() == 3)
          {
           // transient attributes values are going into the Calculated attribute bucket
           int calcIndex = getMapInfo()[attrDef.getIndex()].getIndex();
           // The MapInfo index gives the mCalcs slot, and the bit is set so that a null value
           // still counts as assigned.
           mCalcs[calcIndex] = nvp.getAttribute(names[i]);
           mCalcsBitSet.set(calcIndex);
          }
          else if (attrDef.getAttributeKind() == 4)
          {
            //Dynamic Attributes are not stored in the Calculated attribute bucket
            int dynAttrIndex = getDynamicAttributeIndex(attrDef.getIndex());
            setDynamicAttribute(dynAttrIndex,nvp.getAttribute(names[i]));
          }
        }
      }
    }
  }

}

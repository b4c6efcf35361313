/*
 * Implements a view row as a thin handle over a ViewRowStorage, which holds the row's values,
 * entity references and post state. Nearly every method brackets its work with useInner and
 * releaseInner, so the storage is resolved and the storage's use count stays balanced; the storage
 * is either looked up by persistent id in the query collection or created fresh. A row counts as
 * alive while it has a query collection, and useInner throws DeadViewRowAccessException otherwise.
 * Attribute reads and writes go through accessor methods when present and turn failures into
 * framework exceptions, registering attribute errors on the source entity. The row also writes
 * itself to XML and reads XML back, creating, updating, replacing or removing rows, and serves
 * list bindings and view accessor row sets.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttrSetValException;
import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.AttributeReadXMLException;
import oracle.jbo.DeadViewRowAccessException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.ReadOnlyViewObjectException;
import oracle.jbo.ReadXMLException;
import oracle.jbo.Row;
import oracle.jbo.RowCreateException;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowReadXMLException;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowValException;
import oracle.jbo.StructureDef;
import oracle.jbo.ValidationException;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.common.XmlInterfaceCriteria;
import oracle.jbo.common.xml.Criteria;
import oracle.jbo.common.xml.XmlOutput;
import oracle.jbo.common.xml.XmlSerializable;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.MutableDomainInterface;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewRowImpl extends RowImpl implements XmlSerializable, Row {
    /**
     * Storage for this row's values and entities. It may be null until useInner resolves it,
     * either by creating new storage or by looking it up by persistent id in the query collection.
     */
    private ViewRowStorage mInner;

    /**
     * Query collection the row belongs to. Null marks the row dead, as isDead reports, and
     * useInner refuses to run without it.
     */
    private QueryCollection mQC;

    /**
     * Id of the row's storage within the query collection. Zero means not yet known, so
     * getPersistentId asks the storage and caches the answer. The id also drives hashCode, equals
     * and getHandle.
     */
    long mPersistentId;

    /**
     * Post states kept by ViewRowStorage. doRemove sets STATUS_DELETED, and useInner rejects a
     * storage in that state whenever it has to resolve the storage again.
     */
    final static byte STATUS_NEW = 0;

    final static byte STATUS_UNMODIFIED = 1;

    final static byte STATUS_MODIFIED = 2;

    final static byte STATUS_DELETED = 3;

    final static byte STATUS_DEAD = 4;

    /**
     * Version selectors passed to getAttributeInternal(int, byte) and the XML writers. Only
     * CURRENT_VERSION reads through getAttribute and follows view link attributes when writing
     * XML.
     */
    final static byte CURRENT_VERSION = 0;

    final static byte ORIGINAL_VERSION = 1;

    /**
     * XML attribute name and value that mark a row element for removal. readAttrsFromXML and
     * updateRowFromXML test the same literal strings rather than these constants.
     */
    public final static String XML_POSTSTATE_TAG = "bc4j-action";

    public final static String XML_POSTSTATE_REMOVE = "remove";

    /**
     * Remove modes for doRemove. Only REMOVE_FROM_TABLE deletes the participating entities; the
     * other modes take the row out of its query collection and pass the mode on to removeRow.
     */
    final static int REMOVE_FROM_TABLE = 0;

    final static int REMOVE_FROM_COLLECTION = 1;

    final static int REMOVE_AND_RETAIN = 2;

    final static int REMOVE_UNQUALIFIED = 3;

    /**
     * Message bundle class, loaded by name on first need and cached here. Every error path in this
     * class repeats the same check, load and store sequence before building its exception.
     */
    private static Class csMessageBundleClass;

    // -------------------------------------------------------------------------------
    // ********* Constructors
    // -------------------------------------------------------------------------------

    private void initFields() {
        // With no query collection and id 0, the row counts as dead until init or
        // initQueryCollection gives it a collection.
        mQC = null;
        mPersistentId = 0;
    }

    public ViewRowImpl() {
        initFields();
    }

    // -------------------------------------------------------------------------------
    // ********* Package Level Methods
    // -------------------------------------------------------------------------------

    long getPersistentId() {
        // A cached nonzero id short-circuits. Otherwise the id is read from the storage, which
        // useInner creates new when the id is 0. For a dead row useInner throws instead.
        if (mPersistentId != 0) return mPersistentId;

        try {
            useInner();
            mPersistentId = mInner.getPersistentId();
        } finally {
            releaseInner();
        }

        return mPersistentId;
    }

    /**
     * Sets only the cached id, unlike usePersistentId, which also pushes the id into the storage.
     */
    void setPersistentId(long id) {
        mPersistentId = id;
    }

    /**
     * The field is set before useInner runs, so when no storage is attached yet and the id is
     * nonzero, the storage is looked up in the query collection under the new id before the id is
     * passed to it.
     */
    void usePersistentId(long id) {
        mPersistentId = id;
        try {
            useInner();
            mInner.usePersistentId(id);
        } finally {
            releaseInner();
        }
    }

    /**
     * Attaches a storage directly, bypassing the lookup, the deleted check and the use counting
     * done in useInner.
     */
    void setInner(ViewRowStorage inner) {
        this.mInner = inner;
    }

    /**
     * Resolves and pins the storage. With no query collection the row is dead. With no storage
     * yet, id 0 creates new storage for this row; any other id is looked up in the query
     * collection, and a missing or deleted storage also means dead. Each call raises the storage
     * use count, so each call must be paired with releaseInner in a finally block, as every caller
     * here does.
     */
    final void useInner() {
        if (mQC == null) throw new DeadViewRowAccessException(new Integer((int) mPersistentId));

        if (mInner == null) {
            if (mPersistentId == 0)
                mInner = new ViewRowStorage(this);
            else {
                mInner = mQC.getRowStorageFromId(mPersistentId);
                if (mInner == null) throw new DeadViewRowAccessException(new Integer((int) mPersistentId));
            }
            if (mInner.getPostState() == STATUS_DELETED) {
                throw new DeadViewRowAccessException(new Integer((int) mPersistentId));
            }

            mInner.addUse();
            // A storage found by id may still be bound to another ViewRowImpl object for the same
            // id; rebinding makes the storage's getRowImpl return this instance.
            if (mInner.getRowImpl() != this) {
                mInner.setRowImpl(this);
            }
        } else {
            mInner.addUse();
        }
    }

    /**
     * Lowers the use count raised by useInner. A dead row releases nothing, so a release after the
     * row has lost its collection does nothing.
     */
    final void releaseInner() {
        // Only release the storage while the row is still alive
        if (mQC != null) {
            if (mInner != null) {
                mInner.releaseUse();
            }
        }
    }

    /**
     * Sets up a row fetched from a query. It binds the query collection, initialises the storage
     * with the view definition, then fills the entity array from the given entities plus ones it
     * creates. It returns null when discriminator values could not resolve an entity definition,
     * telling the caller the row is not complete; otherwise it returns this.
     */
    final ViewRowImpl init(int[] mapIndices, // Mapping of resultset index to entity index
            EntityImpl[] entities, // Results from query
            ViewDefImpl viewDef, QueryCollection qc, ResultSet rs, // Results
                                                                   // from
                                                                   // query
            AttributeList attrs, // Input params
            boolean doLocate) {
        try {
            // The collection must be set before useInner, since useInner throws for a row without
            // one.
            initQueryCollection(qc);
            useInner();
            mInner.init(viewDef, qc, doLocate); // Must set viewdef before
                                                       // creating entities
            if (mInner.mRows == null) {
                entities = createMissingEntities(mapIndices, entities, rs, attrs, doLocate);
                // With no entity references createMissingEntities returns null and
                // setEntities(null) is still applied; a null while references exist means a
                // discriminator could not be resolved.
                if (entities != null || mInner.getViewDef().getEntityReferences() == null) setEntities(entities);
                else
                        // We couldn't create all entities during init, so we're
                        // not done.
                        // NOTE: By definition, there must be entityrefs if
                        // createMissingEntities returned a null
                        return null;
            }
        } finally {
            releaseInner();
        }

        return this;
    }

    // -------------------------------------------------------------------------------
    // ********* Public Methods
    // -------------------------------------------------------------------------------

    protected void initDefaults() {
        // Default values are applied by the storage while it is pinned.
        try {
            useInner();
            mInner.initDefaults();
        } finally {
            releaseInner();
        }
    }

    /**
     * The use and release pair only forces the storage to be resolved, or throws for a dead row.
     * The count is lowered again before the storage is returned, so the caller holds it unpinned.
     */
    ViewRowStorage getRowStorage() {
        try {
            useInner();
        } finally {
            releaseInner();
        }
        // call to useInner (above) ensures that inner is set, so return it
        return mInner;
    }

    /**
     * Initializes a newly created row from the given attribute list.
     */
    protected void create(AttributeList params) {
        try {
            useInner();
            mInner.create(params);
        } finally {
            releaseInner();
        }
    }

    /**
     * Calls create while the view object's mCreatingEntities flag is set.
     */
    void callCreate(AttributeList params) {
        // Flag with context that entities are being created by the framework
        ViewObjectImpl viewObject = (ViewObjectImpl)getViewObject();
        try {
            viewObject.mCreatingEntities = true;
            create(params);
        } finally {
            // Adjust the temporary context flag
            viewObject.mCreatingEntities = false;
        }
    }

    QueryCollection getQueryCollection() {
        return mQC;
    }

    /**
     * The context argument is not used; the row's single query collection is returned.
     */
    public QueryCollection getQueryCollection(Object ctx) {
        return getQueryCollection();
    }

    /**
     * Row set of the row's query collection cast to ViewRowSetImpl; null for a dead row.
     */
    public ViewRowSetImpl findRowSetForRow(Object ctx) {
        QueryCollection qc = getQueryCollection(ctx);
        if (qc != null) return (ViewRowSetImpl) qc.getRowSetImpl();
        return null;
    }

    /**
     * Sets only this field, unlike setQueryCollection, which also updates the storage. init uses
     * this form because useInner cannot run before a collection exists.
     */
    void initQueryCollection(QueryCollection qc) {
        mQC = qc;
    }

    void setQueryCollection(QueryCollection qc) {
        // The row must already be alive, since useInner runs before the new collection is set. The
        // storage is updated first and the field afterwards.
        try {
            useInner();
            mInner.setQueryCollection(qc);
            initQueryCollection(qc);
        } finally {
            releaseInner();
        }
    }

    public Object getHandle() {
        Object handle = null;
        // The handle is the persistent id narrowed to int; getKey embeds it in the Key it builds.
        return new Integer((int) getPersistentId());
    }

    public Key getKey() {
        // Builds a Key from the view object's key attributes, each read in key order through
        // getAttributeInternal so that accessor methods are bypassed, plus the view object's
        // signature and the row handle. With no key attributes the Key holds an empty value array.
        try {
            AttributeDef[] keys;
            useInner();
            Object[] keyVals = null;

            keys = mInner.mVO.getKeyAttributeDefs();
            keyVals = new Object[keys.length];
            for (int i = 0; i < keys.length; i++)
                keyVals[i] = getAttributeInternal(keys[i].getIndex());
            return new Key(keyVals, mInner.mVO.getSignature(), getHandle());
        } finally {
            releaseInner();
        }
    }

    /**
     * Validate this row. Each invalid entity of the row is validated; in bundled exception mode the failures are
     * collected and thrown together.
     */
    public void validate() {
        try {
            ArrayList bundledValExceptions = null;
            useInner();
            int entityCount = getEntityCount();
            // With no entities there is nothing to validate; this path returns without clearing
            // mDeferredExceptions.
            if (entityCount == 0) return;

            // Bundled mode decides whether a JboException from one entity stops the loop at once
            // or is collected for a combined throw after all entities are checked.
            boolean bundledExceptionMode = getDBTransactionImpl().isBundledExceptionMode();

            for (int i = 0; i < entityCount; i++) {
                try {
                    EntityImpl e = (EntityImpl) getEntity(i);

                    // Validate the entity if it is invalid
                    if (e != null && e.isInvalid()) {
                        e.validate();
                        // An entity that reports valid after validation leaves the validation
                        // manager.
                        if (e.isValid()) e.removeFromValidationManager();
                    }
                } catch (JboException ex) {
                    if (bundledExceptionMode) {
                        // put on collection
                        if (bundledValExceptions == null) {
                            bundledValExceptions = new ArrayList(5);
                        }
                        bundledValExceptions.add(ex);
                    } else { // immediate mode
                        throw ex;
                    }
                } catch (Exception generalE) {
                    // Exceptions that are not JboExceptions are collected in either mode, so in
                    // immediate mode they surface only through ValidationException.raise after the
                    // loop.
                    if (bundledValExceptions == null) {
                        bundledValExceptions = new ArrayList(5);
                    }
                    bundledValExceptions.add(generalE);
                }
            }
            if (bundledValExceptions != null) {
                // throw exception
                if (bundledExceptionMode) {
                    // check for possibility of just one exception.
                    if (bundledValExceptions.size() == 1 &&
                        bundledValExceptions.get(0) instanceof 
                                                RowValException) {
                        throw (RowValException)bundledValExceptions.get(0);
                    } else {
                        Class messageClass = csMessageBundleClass;
                        if (messageClass == null) {
                            messageClass = loadClass("oracle.jbo.CSMessageBundle");
                            csMessageBundleClass = messageClass;
                        }
                        RowValException anException =
                         new RowValException(messageClass,
                                             "27024", getViewObject()
                                      .getFullName(), getKey(), null, true);
                        anException.setNeedsEntityToVOMapping(false);
                        anException.setDetails(bundledValExceptions.toArray());
                        throw anException;
                    }
                } else { // immediate exceptions
                    // Immediate mode reaches here only with non-framework failures collected; they
                    // are raised together under the view object's name.
                    Class messageClass = csMessageBundleClass;
                    if (messageClass == null) {
                        messageClass = loadClass("oracle.jbo.CSMessageBundle");
                        csMessageBundleClass = messageClass;
                    }
                    ValidationException.raise(messageClass, "27007",
                                              new Object[] { getViewObject().getName() },
                                              bundledValExceptions, false, false);
                }
            }
            // Delete any deferred exceptions once validation has been done
            mDeferredExceptions = null;
        } finally {
            releaseInner();
        }
    }

    protected Object getAttributeInternal(int index) {
        // Reads the raw stored value, bypassing any accessor method; getAttrInvokeAccessor falls
        // back to this when no read method exists.
        Object result = null;
        try {
            useInner();
            return mInner.getAttributeInternal(index);
        } finally {
            releaseInner();
        }
    }

    public Object getAttribute(int index) {
        // Reads through the attribute's accessor when one exists. A JboException is kept and
        // rethrown after releaseInner. An InvocationTargetException wrapping a JboException is
        // unwrapped and thrown directly. Any other failure becomes an AttrValException carrying
        // the row key and the cause as detail.
        JboException exception;
        try {
            useInner();
            ViewAttributeDefImpl attrDef = mInner.getViewAttributeDef(index);
            try {
                return getAttrInvokeAccessor(index, attrDef);
            } catch (JboException je) {
                exception = je;
            } catch (Exception inner) {
                Throwable cause = inner;
                // Reflective calls wrap the accessor's own exception, so the target is unwrapped
                // before deciding whether to wrap it.
                if (inner instanceof InvocationTargetException) {
                    InvocationTargetException invEx = (InvocationTargetException) inner;
                    cause = invEx.getTargetException();
                    if (cause instanceof JboException) throw (JboException) cause;
                }
                Class messageClass = csMessageBundleClass;
                if (messageClass == null) {
                    messageClass = loadClass("oracle.jbo.CSMessageBundle");
                    csMessageBundleClass = messageClass;
                }
                AttrValException attrEx =
                        new AttrValException( (byte) 111,
                                              messageClass, "27019",
                                              getViewObject().getName(),
                                              attrDef.getName());
                attrEx.setRowKey((byte) 111,getKey());
                 attrEx.setNeedsEntityToVOMapping(false);
                attrEx.addToDetails(cause);
                exception = attrEx;
            }
        } finally {
                releaseInner();
        }
        // Reached only when the accessor call did not return; both catch paths set exception
        // before it is thrown here.
        throw exception;
    }

    protected Object getAttrInvokeAccessor(int index, AttributeDefImpl attrDef) throws Exception {
        // Accessor methods are resolved for this row class on first use, flagged by
        // mResolveAccessors. The read method is invoked reflectively with no arguments; without
        // one, the stored value is returned. Reflection errors propagate to getAttribute, which
        // wraps them.
        if (!attrDef.mResolveAccessors) attrDef.initAccessors(getClass());
        if (attrDef.mReadMethod != null) return attrDef.mReadMethod.invoke((Object) this, null);
        return getAttributeInternal(index); // No read method, get the value
                                                   // directly.
    }

    public Object getAttribute(String name) {
        // NOTE: The 'int' version of getAttribute sets inner, so it is not
        // necessary to
        // set inner here.
        return getAttribute(findAttrAndGetIndex(name));
    }

    public void setAttribute(String name, Object value) {
        // Takes the view object's lock; the int version takes the same lock again, which Java
        // monitors allow since they are reentrant.
        synchronized (getSyncLock()) {
            setAttribute(findAttrAndGetIndex(name), value);
        }
    }

    public void setAttribute(int index, Object attrValue) {
        // Under the view object's lock, this rejects attributes that are not updatable with
        // ReadOnlyAttrException, converts the value to the attribute's Java type, then writes
        // through the accessor or directly. Conversion failures are tagged with the source entity
        // attribute and, in bundled mode, registered instead of thrown. Other JboExceptions pass
        // through; remaining exceptions are unwrapped or wrapped in AttrSetValException.
        synchronized (getSyncLock()) {
            try {
                // Must call useInner before calling any getInnerSOmething()
                // methods
                useInner();
                Object nVal = attrValue; // may be adjusted in
                                                // try block
                ViewAttributeDefImpl attrDef =
                    mInner.getViewAttributeDef(index);

                try {
                    // Check if it is updatable.
                    if (!isAttributeUpdateable(index)) {
                        Class messageClass = csMessageBundleClass;
                        if (messageClass == null) {
                            messageClass = loadClass("oracle.jbo.CSMessageBundle");
                            csMessageBundleClass = messageClass;
                        }
                        throw
                          new ReadOnlyAttrException((byte) 111, messageClass,
                                                    "27008",
                              getViewObject().getName(), attrDef.getName());
                    }
                    // After conversion nVal holds the typed value; when conversion fails it still
                    // holds the raw input, which the exceptions below then report.
                    nVal = attrDef.convertToJava(attrValue);

                    // Use the Accessor if available...otherwise setAttribute
                    // directly
                    setAttrInvokeAccessor(index, nVal, attrDef);
                } catch (DataCreationException dce) {
                    int sourceIndex;
                    AttributeDef sourceAttrDef;
                    DBTransactionImpl t = (DBTransactionImpl)
                                    mInner.mVO.getDBTransaction();
                    // Find offending attribute in source entity.
                    MapInfo[] mapInfos = mInner.getMapInfo();
                    // Only attributes within the map range that map to an entity, with a source
                    // index above -1, get entity details. For example, a view attribute mapped to
                    // entity 0, attribute 3, reports that entity definition's full name and
                    // attribute 3's name.
                    if ((index < mapInfos.length) &&
                        ((sourceIndex = mapInfos[index].getSourceIndex()) >
                         -1)) {
                        EntityImpl ent = (EntityImpl)getEntity(sourceIndex);
                        sourceAttrDef =
                                ent.getAttributeDefImpl(mapInfos[index].getIndex());
                        dce.setAttrInfo((byte) 121,
                                        ent.getEntityDef().getFullName(),
                                        sourceAttrDef.getName(), nVal);
                    }
                    // In bundled mode register the exception instead of
                    // throwing it
                    if (t.isBundledExceptionMode()) {
                        // Any earlier exception for this attribute is cleared first, so the new
                        // failure replaces it.
                        clearAttributeException(attrDef.getIndex());
                        registerAttributeException(attrDef, nVal, dce);
                    } else {
                        throw dce;
                    }
                } catch (JboException rveE) {
                    // Caught before the general handler so framework exceptions, including the
                    // ReadOnlyAttrException thrown above, leave unwrapped.
                    throw rveE;
                } catch (Exception generalE) {
                    Throwable cause = generalE;
                    if (Diagnostic.isOn()) {
                        Diagnostic.println("ViewRowImpl.setAttribute failed...");
                        Diagnostic.printStackTrace(generalE);
                    }

                    if (generalE instanceof InvocationTargetException) {
                        InvocationTargetException invEx =
                            (InvocationTargetException)generalE;
                        cause = invEx.getTargetException();
                        if (Diagnostic.isOn()) {
                            Diagnostic.println("*** InvocationTargetException inner exception");
                            Diagnostic.printStackTrace(generalE);
                        }
                        if (cause instanceof JboException) {
                            throw (JboException)cause;
                        }
                    }

                    Class messageClass = csMessageBundleClass;
                    if (messageClass == null) {
                        messageClass = loadClass("oracle.jbo.CSMessageBundle");
                        csMessageBundleClass = messageClass;
                    }
                    AttrSetValException given =
                      new AttrSetValException((byte) 111, messageClass, "27020", 
                                              getViewObject().getName(),
                                              attrDef.getName(),
                                              nVal);
                    given.setRowKey((byte) 111,getKey());
                    given.setNeedsEntityToVOMapping(false);
                    given.addToDetails(cause);
                    throw given;
                }
            } finally {
                // Must call releaseInner anytime a useInner was called, to
                // properly adjust ref count
                releaseInner();
            }
        }
    } // setAttribute

    protected boolean hasAttributeException(int index) {
        // For an attribute mapped to an entity, the entity is asked using the mapped entity
        // attribute index; attributes without a source entity fall back to the superclass record
        // for the row itself.
        try {
            useInner();
            MapInfo[] mapInfos = mInner.getMapInfo();
            if ((index < mapInfos.length) &&
                (mapInfos[index].getSourceIndex() > -1)) {
                EntityImpl entity =
                    (EntityImpl)getEntity(mapInfos[index].getSourceIndex());
                // The entity attribute index comes from getIndex.
                int sourceAttrIndex = mapInfos[index].getIndex();
                return entity.hasAttributeException(sourceAttrIndex);
            } 
            return super.hasAttributeException(index);
        } finally {
            releaseInner();
        }
    }

    public boolean hasDeferredExceptions() {
        // True if any entity of the row has deferred exceptions, otherwise whatever the superclass
        // reports for the row. Null entity slots are skipped.
        int entCount = getEntityCount();

        for (int i = 0; i < entCount; i++) {
            EntityImpl impl = (EntityImpl)getEntity(i);
            if (impl!=null && impl.hasDeferredExceptions()) {
                return true;
            }
        }
        return super.hasDeferredExceptions();
    }
    
    protected void clearAttributeException(String attrName) {
        // The name is looked up on the view object. For an attribute mapped to an entity, the
        // exception is cleared on that entity and the method returns. Otherwise, including names
        // the view object does not know, the superclass clears its own record.
        ViewAttributeDefImpl attrDef =
        (ViewAttributeDefImpl)mInner.mVO.findAttributeDef(attrName);
        if (attrDef != null) {
            try {
                useInner();
                MapInfo[] mapInfos = mInner.getMapInfo();
                int index = attrDef.getIndex();
                if ((index < mapInfos.length) &&
                    (mapInfos[index].getSourceIndex() > -1)) {
                    EntityImpl entity =
                    (EntityImpl)getEntity(mapInfos[index].getSourceIndex());
                    entity.clearAttributeException(attrName);
                    return;
                }
            } finally {
                releaseInner();
            }
        }
        // do not put this in the finally, or it will come undone if
        // the exception goes out. 
        super.clearAttributeException(attrName);
    }

    protected void clearAttributeException(int attrIndex) {
        // Index-based counterpart: attributes mapped to an entity are cleared on it by entity
        // attribute index, all others on the row.
        try {
            useInner();
            MapInfo[] mapInfos = mInner.getMapInfo();
            if ((attrIndex < mapInfos.length)) {
                if (mapInfos[attrIndex].getSourceIndex() > -1) {
                    ((EntityImpl)getEntity(mapInfos[attrIndex].getSourceIndex())).clearAttributeException(mapInfos[attrIndex].getIndex());
                    return;
                }
            }
            super.clearAttributeException(attrIndex);
        } finally {
            releaseInner();
        }
    }

    protected void registerAttributeException(AttributeDef vattr, 
                                              Object nVal, JboException e) {
        // Stores the exception on the source entity against the entity's own attribute definition.
        // An attribute with no source entity cannot be registered there, so the exception is
        // thrown instead. The map info is read from mInner directly, so the caller must hold the
        // storage pinned, as setAttribute does.
        int sourceIndex;
        AttributeDef sourceAttrDef;
        // Register attribute exceptions in the source entity.
        MapInfo[] mapInfos = mInner.getMapInfo();
        int index = vattr.getIndex();
        if ((index < mapInfos.length) &&
            ((sourceIndex = mapInfos[index].getSourceIndex()) > -1)) {
            EntityImpl ent = (EntityImpl)getEntity(sourceIndex);
            sourceAttrDef = ent.getAttributeDefImpl(mapInfos[index].getIndex());
            ent.registerAttributeException(sourceAttrDef, nVal, e);
        } else {
            throw e;
        }
    }

    protected void setAttrInvokeAccessor(int index, Object attrValue,
                                         AttributeDefImpl attrDef) throws
                                                                   Exception {
        // Mirror of getAttrInvokeAccessor: invokes the write method with the value as its only
        // argument, or else writes the value directly through setAttributeInternal.
        if (!attrDef.mResolveAccessors) attrDef.initAccessors(getClass());
        if (attrDef.mWriteMethod != null) {
            Object[] arglist = new Object[1];
            arglist[0] = attrValue;
            attrDef.mWriteMethod.invoke((Object) this, arglist);
        } else setAttributeInternal(index, attrValue);
    }

    /**
     * Sets the attribute value directly in the row storage and marks the query collection dirty.
     */
    protected void setAttributeInternal(int index, Object attrValue) {
        synchronized (getSyncLock()) {
            try {
                useInner();
                mInner.setAttributeInternal(index,attrValue);
                if (mQC != null) {
                    mQC.setDirty(true);
                }
            } finally {
                releaseInner();
            }
        }
    }

    /**
     * Replaces the attribute value through the row storage.
     */
    void setAttributeValue(int index, Object attrValue) {
        try {
            useInner();
            mInner.setAttributeValue(index, attrValue);
        } finally {
            releaseInner();
        }
    }

    /**
     * Message hook; does nothing here.
     */
    void OnMessage(String msg, JboMessageObject info) {
    }

    final Object getSyncLock() {
        // The row lock is the view object's lock. A row whose view object cannot be found is
        // treated as dead. getViewObject itself calls useInner when the collection supplies no
        // view object, and that call may throw first.
        ViewObjectImpl vo = (ViewObjectImpl) getViewObject();
        if (vo == null) throw new DeadViewRowAccessException(new Integer((int) mPersistentId));
        return vo.getSyncLock();
    }

    // -------------------------------------------------------------------------------
    // ********* Implementation of Row Interface
    // -------------------------------------------------------------------------------

    /**
     * Returns the row set of this row's query collection, or null if there is none.
     */
    public final RowSet getRowSet() {
        return (mQC != null ? mQC.getRowSetImpl() : null);
    }

    public final ViewObject getViewObject() {
        // Prefers the collection's view object, which needs no storage, and falls back to the
        // storage's view object through useInner, which throws for a dead row.
        ViewObjectImpl vo = null;
        // If the query collection gives no vo, use inner to find vo
        if (mQC == null || (vo = (ViewObjectImpl) mQC.getViewObjectImpl()) == null) {
            try {
                useInner();
                vo = mInner.mVO;
            } finally {
                releaseInner();
            }
        }

        return vo;
    }

    public final ApplicationModule getApplicationModule() {
        // Application module of the storage's view object.
        try {
            useInner();
            return mInner.mVO.getApplicationModule();
        } finally {
            releaseInner();
        }
    }

    // -------------------------------------------------------------------------------
    // ********* Non Interface Methods needed to support ViewObjectImpl
    // -------------------------------------------------------------------------------

    Row getEntity(EntityReference ref) {
        // Entity for a given reference, resolved by the storage while it is pinned.
        Row p = null;
        try {
            useInner();
            p = mInner.getEntity(ref);
        } finally {
            releaseInner();
        }
        return p;
    }

    int getEntityIndex(Row e) {
        int n = -1;
        try {
            useInner();
            n = mInner.getEntityIndex(e);
        } finally {
            releaseInner();
        }
        return n;
    }

    public final ViewDefImpl getViewDef() {
        // The storage supplies the view definition; hasExtendedViewDef reports whether the storage
        // holds its own mViewDef field.
        ViewDefImpl viewDefImpl = null;

        try {
            useInner();
            viewDefImpl = mInner.getViewDef();
        } finally {
            releaseInner();
        }

        return viewDefImpl;
    }

    public final boolean hasExtendedViewDef() {
        // True when the storage carries its own view definition field.
        try {
            useInner();
            return (mInner.mViewDef != null);
        } finally {
            releaseInner();
        }
    }

    public int getAttributeIndexOf(String name) {
        // Without a row-specific definition the view object's index is used. With one, the
        // definition's own attributes keep their index and the view object's dynamic attributes
        // follow them: index = definition count + (view object index − dynamic offset). For
        // example, 5 definition attributes, offset 7 and a dynamic attribute at view object index
        // 8 give 5 + 1 = 6. Unknown names give -1.
        int n = -1;

        try {
            useInner();
            if (mInner.mViewDef == null) {
                n = mInner.mVO.getAttributeIndexOf(name);
            } else {
                ViewDefImpl viewDef = mInner.getViewDef();
                AttributeDef attr = viewDef.lookupAttributeDef(name);
                if (attr == null) {
                    attr = mInner.mVO.lookupAttributeDef(name);
                    if (attr != null) n =
                            viewDef.getAttributeCount() + (attr.getIndex() - mInner.mVO.getDynamicAttributeOffset());
                } else {
                    n = attr.getIndex();
                }
            }
        } finally {
            releaseInner();
        }
        return n;
    }

    public String[] getAttributeNames() {
        // Uses the same layout as getAttributeIndexOf: definition attribute names first, then the
        // view object's attributes from the dynamic attribute offset on. A negative offset skips
        // the second loop. The array is sized by getAttributeCount, the definition count plus the
        // dynamic count.
        int k = 0;
        String[] attrNames = new String[getAttributeCount()];

        try {
            useInner();
            AttributeDef[] atts = mInner.getViewDef().getAttributeDefs();
            for (int i = 0; i < atts.length; i++) {
                attrNames[k] = atts[i].getName();
                k++;
            }

            atts = mInner.mVO.getAttributeDefs();
            for (int i = mInner.mVO.getDynamicAttributeOffset(); i >= 0 && i < atts.length; i++) {
                attrNames[k] = atts[i].getName();
                k++;
            }
        } finally {
            releaseInner();
        }

        return attrNames;
    }

    public Object[] getAttributeValues() {
        // Values are read through getAttribute, so accessors run and a failing attribute throws.
        Object[] attrValues = new Object[getAttributeCount()];
        for (int i = 0; i < attrValues.length; i++)
            attrValues[i] = getAttribute(i);

        return attrValues;
    }

    protected EntityImpl[] createEntities() {
        // With no result set or attribute list, discriminators are not read, so each reference
        // gets a blank instance of its base entity definition.
        return createMissingEntities(null, null, null, null, true);
    }

    /**
     * Merges the entity indices and entities we are initialized with (if any) with entities we create and returns a
     * correctly indexed array. Returns null if an entity definition cannot be resolved from the discriminator values.
     */
    EntityImpl[] createMissingEntities(int[] mapIndices, EntityImpl[] entities, 
                                       ResultSet rs, AttributeList attrs,
                                       boolean doLocate) {
        // Determine join columns and instantiate entities
        try {
            useInner();
            EntityReference[] entityRefs = mInner.getViewDef().getEntityReferences();
            // No entity references gives null, which init treats as complete by setting a null
            // entity array.
            if (entityRefs == null) return null;
            EntityImpl[] par = new EntityImpl[entityRefs.length];
            // Given entities go to their reference slots, in order when mapIndices is null and
            // otherwise entities[i] to slot mapIndices[i]. For example, mapIndices {2, 0} puts
            // entities[0] in slot 2 and entities[1] in slot 0.
            if (entities != null) {
                for (int i = 0; i < entities.length; i++)
                    if (mapIndices == null) par[i] = entities[i];
                    else par[mapIndices[i]] = entities[i];
            }

            for (int i = 0; i < entityRefs.length; i++) {
                if (par[i] == null) {
                    EntityReference ref = entityRefs[i];
                    AttributeDefImpl[] discrAttrs = ref.getDiscrColumns();
                    int[] discrResultIndices = ref.getDiscrColLoadIndices();
                    EntityDefImpl entityDef = ref.getEntityDef();
                    // resolve any discriminator by using the
                    // ViewAttribute(s) to determine child EntityDef
                    if (discrAttrs != null) {
                        // The discriminator values are read from the result
                        // set or the attribute list, and findDefForDiscrValues
                        // on the root entitydef finds the matching child
                        // definition.
                        if (rs != null || attrs != null) {
                            Object[] discrValues = new Object[discrAttrs.length];
                            DBTransactionImpl txn = (DBTransactionImpl) mInner.mVO.getDBTransaction();
                            boolean nullDiscriminator = true;

                            for (int j = 0; j < discrAttrs.length; j++) {
                                ViewAttributeDefImpl attrDefImpl =
                                    (ViewAttributeDefImpl)discrAttrs[j];
                                if (rs != null) {
                                    // we have resultset
                                    int discrResultIndex = discrResultIndices[j];
                                    // Load indices are zero-based and JDBC columns one-based,
                                    // hence the +1. A negative index means the column was not
                                    // loaded, so that discriminator value stays null.
                                    if (discrResultIndex >= 0) {
                                        discrValues[j] = attrDefImpl.loadFromResultSet(rs, discrResultIndex + 1,
                                                                                       txn);
                                    }
                                } else {
                                    // there is no resultset, take the value
                                    // from the attribute list.
                                    Object attributeVal;
                                    if ((attributeVal =
                                        attrs.getAttribute(attrDefImpl.getName())) != null) {
                                        discrValues[j] = attributeVal;
                                    }
                                }
                                if (discrValues[j] != null) {
                                    nullDiscriminator = false;
                                }
                            }
                            EntityDefImpl childDefImpl =
                            (EntityDefImpl)entityDef.findDefForDiscrValues(discrValues, true);
                            // When no definition matches: without a result set and with every
                            // discriminator null, the base definition is used. Otherwise doLocate
                            // throws RowCreateException and the lookup-free path returns null.
                            if (childDefImpl == null) {
                                if (rs == null && nullDiscriminator) {
                                    // none of the discriminators were
                                    // initialized, so just create the base
                                    // entity.
                                    childDefImpl = entityDef;
                                } else {
                                    String discStr = null;
                                    // The text is built only when it will be thrown or logged; for
                                    // example, values A and 1 give "Discr values: A,1".
                                    if (doLocate || Diagnostic.isOn()) {
                                        discStr = "Discr values: ";
                                        for (int discr = 0; discr < discrValues.length;
                                             discr++) {
                                            if (discr > 0)
                                                discStr+= ",";
                                            discStr+= discrValues[discr];
                                        }
                                    }
                                    if (Diagnostic.isOn()) {
                                        Diagnostic.println("ViewRowImpl.createMissingEntities: returning null"
                                                           +
                                                           ", no matching discrVals for " +
                                                           ref.getName() +
                                                           " in " +
                                                           mInner.mVO.getName());
                                        Diagnostic.println("  " + discStr);
                                    }

                                    if (doLocate) {
                                        Class messageClass = csMessageBundleClass;
                                        if (messageClass == null) {
                                            messageClass = loadClass("oracle.jbo.CSMessageBundle");
                                            csMessageBundleClass = messageClass;
                                        }
                                        throw
                                          new RowCreateException(messageClass,"26037",
                                                                 new Object[] { mInner.mVO.getName(),
                                                                        entityDef.getName(),

                                                                        discStr });
                                    } else {
                                        // If we cannot resolve the definition,
                                        // we cannot do the instantiation.
                                        return null;
                                    }
                                }
                            } // if no child def found
                            entityDef = childDefImpl;
                        } // we have a resultset or attrlist
                    } // Is there a discrColumn? If so map it
                    // Each empty slot gets a blank instance of the resolved definition, possibly a
                    // child definition, in the view object's transaction.
                    par[i] = entityDef.createBlankInstance2(mInner.mVO.getDBTransactionImpl());
                } // entity was not already instantiated
            } // for i = 0 to entityrefs.size-1
            return par;
        } finally {
            releaseInner();
        }
    }

    private ArrayList lockEntities(boolean failImmediately, boolean markRemoved) {
        // Locks each lock participant entity the row holds; with locking mode 0 nothing is locked
        // and null is returned. On RowNotFoundException with failImmediately false, the error is
        // rethrown after marking the entity removed by another transaction if markRemoved is set.
        // With failImmediately true, the entity is collected and locking continues. Returns the
        // collected entities or null.
        ArrayList failedLocks = null;
        try {
            useInner();
            if (mInner.mVO.getDBTransactionImpl().getLockingMode() == 0) return null;
            int[] lockParticipants = mInner.mVO.getLockParticipants();

            for (int i = 0; i < lockParticipants.length; i++) {
                EntityImpl e = (EntityImpl) mInner.getEntity(lockParticipants[i]);
                // Skip participants that have no entity in this row
                if (null != e) {
                    try {
                        e.lock();
                    } catch (RowNotFoundException err) {
                        if (!failImmediately) {
                            if (markRemoved) e.removedByAnotherTrans();
                            throw err;
                        } else {
                            if (failedLocks == null) failedLocks = new ArrayList();
                            failedLocks.add(e);
                        }
                    }
                }
            }
            return failedLocks;
        } finally {
            releaseInner();
        }
    }

    public void lock() {
        // Throws on the first entity not found, without marking it removed.
        lockEntities(false, false);
    }

    public void revert() {
        // Refresh with type 0 passed to each entity.
        refresh(0);
    }

    public void refresh(int refreshType) {
        // The refresh type is handed to each non-null entity of the row.
        try {
            useInner();
            EntityImpl[] entities = getEntities();
            if (entities != null) {
                for (int i = 0; i < entities.length; i++) {
                    if (entities[i] != null) entities[i].refresh(refreshType);
                }
            }
        } finally {
            releaseInner();
        }
    }

    void doRemove(int removeMode) {
        // Read-only view objects refuse removal. In REMOVE_FROM_TABLE mode with delete
        // participants, entities are optionally locked and then removed; in other modes, or with
        // no participants, the row is taken out of its query collection at its current index.
        // Either way the storage is then marked STATUS_DELETED.
        ArrayList failedLocks = null;
        try {
            useInner();
            if (mInner.mVO.isReadOnly()) throw new ReadOnlyViewObjectException(mInner.mVO.getName());

            int[] deleteParts = null;
            if (removeMode == REMOVE_FROM_TABLE)  {
                // Call overridable to get the participating entities.
              deleteParts = mInner.mVO.getDeleteParticipants();
            }
            if (removeMode == REMOVE_FROM_TABLE && deleteParts.length > 0) {
                // Locking happens only in locking mode 1. With the compatibility flag on, failed
                // locks are collected and their entities marked removed by another transaction
                // below; with it off, the first failure marks its entity and is thrown.
                if (mInner.mVO.getDBTransactionImpl().getLockingMode() == 1) {
                    // In 3.2.3 compatible mode failed locks are collected
                    // instead of thrown
                    boolean is323Compatible = MetaObjectManager.getSingleton().is323Compatible();
                    failedLocks = lockEntities(is323Compatible, !is323Compatible);
                }
                for (int i = 0; i < deleteParts.length; i++) {
                    EntityImpl thisPartEntityImpl = (EntityImpl)mInner.getEntity(deleteParts[i]);
                    // no remove participants in failedLocks or are already deleted.
                    if (failedLocks != null &&
                        failedLocks.contains(thisPartEntityImpl))
                        thisPartEntityImpl.removedByAnotherTrans();
                    else if (thisPartEntityImpl.getPostState() !=
                             STATUS_DELETED)
                        thisPartEntityImpl.remove();
                }
            } else {
                QueryCollection qc = mInner.getQueryCollection();
                // Remove from Query Collection
                if (qc != null) {
                    // indexOf gives -1 when the row is no longer in the collection; nothing is
                    // removed then, but the row is still marked deleted.
                    int i = qc.indexOf(this);
                    if( i > -1 ) {
                        qc.removeRow(this ,i , true /* activeJUORemove */, 
                                     removeMode );
                    }
                }

            }
            mInner.setPostState(STATUS_DELETED);
        } finally {
            releaseInner();
        }
    }

    public void remove() {
        // Deletes the row's participating entities.
        doRemove(REMOVE_FROM_TABLE);
    }

    public void removeFromCollection() {
        // Takes the row out of its collection without deleting entities.
        doRemove(REMOVE_FROM_COLLECTION);
    }

    public void removeAndRetain() {
        // Takes the row out of its collection in retain mode, which removeRow interprets.
        doRemove(REMOVE_AND_RETAIN);
    }

    public int getEntityCount() {
        try {
            useInner();
            return mInner.getEntityCount();
        } finally {
            releaseInner();
        }
    }

    public final EntityImpl getEntity(int i) {
        EntityImpl p = null;
        try {
            useInner();
            p = mInner.getEntity(i);
        } finally {
            releaseInner();
        }
        return p;
    }

    final EntityImpl getEntity(String entityMixinName) {
        EntityImpl p = null;
        try {
            useInner();
            p = mInner.getEntity(entityMixinName);
        } finally {
            releaseInner();
        }
        return p;
    }
    
    public final Entity getEntityForAttribute (String pAttrName) {
      // The attribute is found on the row's view definition and asked for its entity instance in
      // this row; the lookup result is cast and used directly, so the name must exist.
      EntityImpl efa = null;
      try {
          useInner();
          efa = ((ViewAttributeDefImpl) getViewDef().
                 findAttributeDef(pAttrName)).getEntityInstance(this);        
        } finally {
            releaseInner();
        } 
        return efa;
    }
    
    public final AttributeDefImpl getEntityAttrForAttribute (String pAttrName) {
      // Entity attribute definition behind the named view attribute; the name must exist on the
      // view definition.
      AttributeDefImpl ea = null;
      try {
        useInner();
        ea =((ViewAttributeDefImpl) getViewDef().
              findAttributeDef(pAttrName)).getAttributeDefImpl();
      }finally {
            releaseInner();
        }
      return ea;
    }

    public EntityImpl[] getEntities() {
        EntityImpl[] p = null;
        try {
            useInner();
            p = mInner.getEntities();
        } finally {
            releaseInner();
        }
        return p;
    }

    protected final void setEntities(EntityImpl[] entities) {
        // Replaces the whole entity array; init passes the merged array from
        // createMissingEntities.
        try {
            useInner();
            mInner.setEntities(entities);
        } finally {
            releaseInner();
        }
    }

    protected final void setEntity(int i, EntityImpl e) {
        try {
            useInner();
            mInner.setEntity(i,e);
        } finally {
            releaseInner();
        }
    }

    public final int getAttributeCount() {
        // Definition attributes plus the view object's dynamic attributes, the same count that
        // sizes getAttributeNames.
        int n = -1;

        try {
            useInner();
            n = mInner.getViewDef().getAttributeCount();
            return n + mInner.mVO.getDynamicAttributeCount();
        } finally {
            releaseInner();
        }
    }

    public boolean isAttributeUpdateable(int i) {
        // Decided by the storage; setAttribute and readAttributeFromXMLElement consult it before
        // writing.
        boolean updateable = false;

        try {
            useInner();
            updateable = mInner.isAttributeUpdateable(i);
        } finally {
            releaseInner();
        }

        return updateable;
    }

    public boolean isDead() {
        // Dead exactly when no query collection is set; the storage state is not consulted.
        return mQC == null;
    }

    public StructureDef getStructureDef() {
        StructureDef def = null;
        // The view object's structure for the storage's internal view definition, so a row with
        // its own definition reports that subclass definition.
        try {
            useInner();
            ViewObjectImpl vo = (ViewObjectImpl) getViewObject();
            def = vo.getSubclassDef(mInner.getViewDefInternal());
        } finally {
            releaseInner();
        }
        return def;
    }

    /**
     * Adds this row's entities to the entity cache through the row storage.
     */
    public void entityCacheAdd() {
        try {
            useInner();
            mInner.entityCacheAdd();
        } finally {
            releaseInner();
        }
    }

    protected void populate(ResultSet rs) {
        // Copies selected columns at the result set's current position into storage. Only
        // attributes of kind 0 or 1 that are selected consume a column, at increasing JDBC
        // positions from 1. For example, kinds 0, 2, 1, all selected, read columns 1 and 2, and
        // the kind 2 attribute reads nothing. A bulk-load attribute reads one column whose result
        // is an array spread over it and the skip-load attributes after it.
        try {
            useInner();
            int bindi = 1;
            ViewAttributeDefImpl attr = null;
            ViewAttributeDefImpl[] attrs = mInner.getViewAttributeDefs();
            int len = attrs.length;
            DBTransactionImpl t = (DBTransactionImpl) mInner.mVO.getDBTransaction();
            Object[] domainValHolder = null;

            for (int i = 0; i < len; i++) {
                attr = attrs[i];
                Object value = null;
                byte kind = attr.getAttributeKind();
                if ((kind == 0 || kind == 1)
                    && attr.isSelected()) {
                    if (attr.getAttrLoad() == AttributeDefImpl.ATTR_LOAD_BULK) {
                        // Bulk load returns the values for this attribute and
                        // the following array-loaded attributes.
                        value = mInner.mVO.getSQLBuilder().doLoadBulkFromResultSet(attrs, i, rs, bindi++, t);
                    } else {
                        value = attr.loadFromResultSet(rs, bindi++, t);
                        populateAttribute(i, value);
                    }
                }
                if (attr.getAttrLoad() == AttributeDefImpl.ATTR_LOAD_BULK) {
                    domainValHolder = (Object[]) value;
                    // Array values go to consecutive attributes, domain values being processed
                    // first. The walk stops before the first following attribute not marked
                    // skip-load.
                    for (int j = 0; i < len; j++) {
                        value = domainValHolder[j];
                        if (value instanceof DomainInterface) {
                            attrs[i].processDomainValue((DomainInterface) value, null, t);
                        }
                        populateAttribute(i,value);
                        // Stop at the last attribute that belongs to this
                        // bulk load.
                        if (i + 1 < len && attrs[i + 1].getAttrLoad() != AttributeDefImpl.ATTR_LOAD_SKIP) break;
                        i++;
                    }
                }
            }
        } finally {
            releaseInner();
        }
    }
    
    protected void populateAttribute(int i, Object value) {
        // Stores a value through the storage's populate path rather than through setAttribute.
        try {
            useInner();
            mInner.populateAttribute(i, value);
        } finally {
            releaseInner();
        }
    }

    protected void populateAttributeAsChanged(int i, Object value) {
        // updateRowFromXML uses this form to carry an old row's values into its replacement row.
        try {
            useInner();
            mInner.populateAttributeAsChanged(i, value);
        } finally {
            releaseInner();
        }
    }

    Object getDynamicAttribute(int i) {
        // Dynamic attribute access by the storage's own index.
        Object p = null;
        try {
            useInner();
            p = mInner.getDynamicAttribute(i);
        } finally {
            releaseInner();
        }
        return p;
    }

    void setDynamicAttribute(int i, Object value) {
        try {
            useInner();
            mInner.setDynamicAttribute(i, value);
        } finally {
            releaseInner();
        }
    }

    void setPostState(byte state) {
        try {
            useInner();
            mInner.setPostState(state);
        } finally {
            releaseInner();
        }

    }

    public byte getNewRowState() {
        byte status = 127;

        try {
            useInner();
            status = mInner.getNewRowState();
        } finally {
            releaseInner();
        }

        return status;
    }

    byte getPostState() {
        byte b = STATUS_UNMODIFIED;
        try {
            useInner();
            b = mInner.getPostState();
        } finally {
            releaseInner();
        }
        return b;
    }

    protected RowSet findAssociatedObjects(String pViewLinkTransAttr) {
        // The view link attribute is looked up by name on the view object and its value for this
        // row is returned as a RowSet; the name must exist.
        RowSet rs = null;
        try {
            useInner();
            ViewAttributeDefImpl vad = (ViewAttributeDefImpl) mInner.mVO.findAttributeDef(pViewLinkTransAttr);
            rs = (RowSet) vad.get(this);
        } finally {
            releaseInner();
        }
        return rs;
    }

    void removeReference(EntityImpl entity) {
        // Entity reference bookkeeping is kept by the storage.
        try {
            useInner();
            mInner.removeReference(entity);
        } finally {
            releaseInner();
        }
    }

    void updateReference(int i, EntityImpl e) {
        try {
            useInner();
            mInner.updateReference(i, e);
        } finally {
            releaseInner();
        }
    }

    Object[] getCalcAttrs() {
        Object[] p = null;
        try {
            useInner();
            p = mInner.getCalcAttrs();
        } finally {
            releaseInner();
        }
        return p;
    }

    void setCalcAttrs(Object[] calcAttrs) {
        try {
            useInner();
            mInner.setCalcAttrs(calcAttrs);
        } finally {
            releaseInner();
        }
    }

    final DBTransactionImpl getDBTransactionImpl() {
        DBTransactionImpl t = null;
        try {
            useInner();
            t = mInner.getDBTransactionImpl();
        } finally {
            releaseInner();
        }
        return t;
    }

    /**
     * Builds the primary key (keyName null) or the alternate key of that name of the referenced entity from a view
     * row key. Returns null if all entity key values are null, or if the entity has no key of that name.
     */
    static Key getEntityKeyFromViewRowKey(String keyName, Key viewRowKey, int refIndex, ViewObjectImpl vo) {
        // Fills entity key values by matching view key attributes that map to this reference's
        // key attributes; unmatched positions stay null.
        AttributeDef[] viewKeys = vo.getAltKeyAttrDefs(keyName);
        // For an alternate key, the entity key definition for this reference comes from the view
        // key definition; when it is missing the method returns null.
        EntityReference ref = vo.getViewDef().getEntityReferences()[refIndex];
        EntityDefImpl refEntityDef = ref.getEntityDef();
        KeyDef eoKeyDef = (keyName == null) ? null : ((ViewKeyDef)vo.findAltKeyDef(keyName)).getEntityKeyDefs()[refIndex];
        if (keyName != null && eoKeyDef == null) return null;
        AttributeDefImpl[] entKeys = (keyName == null) ? refEntityDef.getPrimaryKeys() : refEntityDef.getAltKeyAttrDefs(eoKeyDef.getKeyIndex());
        Object[] viewKeyVals = viewRowKey.getKeyValues();
        ArrayList entKeyVals = new ArrayList(entKeys.length);
        boolean nullKey = true;
        // The list is padded to the entity key length so values can be placed by position.
        JboEnvUtil.setSizeInArrayList(entKeyVals, entKeys.length);

        for (int i = 0; i < viewKeys.length; i++) {
            ViewAttributeDefImpl vattr = (ViewAttributeDefImpl) viewKeys[i];
            AttributeDefImpl attr = vattr.getAttributeDefImpl();
            // Only view key attributes from this reference count, and for the primary key they
            // must also be entity primary key attributes. For example, view key (A from reference
            // 0, B from reference 1) with refIndex 1 and entity key [B] yields a Key holding B's
            // value.
            if (vattr.getEntityReference() == ref && (keyName != null || attr.isPrimaryKey())) {
                // A view key with fewer values than key attributes stops matching at the first
                // missing position.
                if (i >= viewKeyVals.length) break;
                int j;
                for (j = 0; j < entKeys.length; j++) {
                    if (attr == entKeys[j]) {
                        entKeyVals.set(j, viewKeyVals[i]);
                        break;
                    }             
                }
                // Only a value actually placed in the entity key clears nullKey.
                if (j < entKeys.length) {
                    if (viewKeyVals[i] != null) nullKey = false;
                }
            }
        }
      if (nullKey)
          return null;
        return new Key(entKeyVals.toArray());
    }

    public int hashCode() {
        // Hash and equality both use the persistent id, so two row objects over the same storage
        // id are equal. getPersistentId may need the storage, so a dead row whose id is still 0
        // throws here.
        return (int) getPersistentId();
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ViewRowImpl) {
            ViewRowImpl obj2 = (ViewRowImpl) obj;
            return obj2.getPersistentId() == getPersistentId();
        }
        return false;
    }

    AttributeDefImpl[] getAttributeDefImpls() {
        // Returns null for a dead row instead of throwing, unlike most accessors in this class.
        if (mQC == null) return null;
        AttributeDefImpl[] defs = null;
        try {
            useInner();
            defs = mInner.getViewAttributeDefs();
        } finally {
            releaseInner();
        }
        return (AttributeDefImpl[]) defs;
    }

    public String getXMLElementTag() {
        // Element tag comes from the row's view definition.
        return getViewDef().getXMLRowElementTag();
    }

    static HashMap validateVOAttrXMLRules(String mainVOKey, HashMap attributeMap) {
        // Ensures the map exists and has an entry for the main view definition, adding a null
        // entry when absent and keeping existing entries. The writers then pass that entry's names
        // to getViewAttrDefsFromNames.
        if (attributeMap == null) {
            attributeMap = new HashMap();
        }
        if (!attributeMap.containsKey(mainVOKey)) {
            attributeMap.put(mainVOKey, null);
        }
        return attributeMap;
    }

    public final Node writeXML(long flags, HashMap attributeMap) {
        // Builds a new document and renders this row into an element named by getXMLElementTag at
        // depth -2. Only positive depths are reduced, so -2 never reaches 0 and nested links keep
        // being followed, while at -2 nested view definitions missing from attributeMap are
        // skipped.
        ViewObjectImpl viewObj = (ViewObjectImpl) getViewObject();
        String mainVOKey = getViewDef().getFullName();
        attributeMap = validateVOAttrXMLRules(mainVOKey, attributeMap);

        XMLDocument mDoc = new XMLDocument();
        // Create the top-level element
        Element elem = mDoc.createElement(getXMLElementTag());
        appendXMLElementNodes(
            mDoc, 
            elem, 
            -2, // DEPTH 
            flags,
            attributeMap, 
            viewObj.getViewAttrDefsFromNames(
                (String[]) attributeMap.get(mainVOKey)));
        // Appending and then removing from the parent returns the element detached from the
        // document while still owned by mDoc.
        mDoc.appendChild(elem);
        Node node = mDoc.getDocumentElement();
        Node parentNode = node.getParentNode();
        parentNode.removeChild(node);
        return node;
    }

    protected void appendXMLElementNodes(Document mDoc, Node anElementNode,
                                         int depth, long flags, 
                                         HashMap attributeMap,
                                         AttributeDef[] attributes) {
        // Writes the current version with no XmlOutput, so nested objects are built directly in
        // mDoc.
        writeToXmlDocument(null ,mDoc, anElementNode,depth,flags,attributeMap,
                           attributes, CURRENT_VERSION);
    }

    protected void appendXMLElementNodes(Document mDoc, Node anElementNode,
                                         int depth, long flags, AttributeDefImpl[] attributes) {
          // Variant without a map; where the writer does not filter by map, nested rows use their
          // own attribute definitions.
          appendXMLElementNodes(mDoc, anElementNode,depth, flags, null /* attributeMap */, attributes);
    }

    protected Element renderAttributeInXMLElement(Document mDoc,
                                                  AttributeDefImpl attr,
                                                  boolean explicitNull) {
        return renderAttributeInXMLElement( mDoc, attr,explicitNull, CURRENT_VERSION);
    }

    protected Element renderAttributeInXMLElement(Document mDoc,
                                                  AttributeDefImpl attr,
                                                  boolean explicitNull,
                                                  byte version) {
        // Current version reads through getAttribute, so accessors apply; other versions read the
        // stored value of that version. A content node becomes the child of an element named by
        // the attribute tag, as CDATA when the attribute has XML_CDATA. With no content, an
        // element with null="true" is made only when explicit nulls are requested by argument or
        // attribute property; otherwise null is returned and nothing is written.
        Element attrNode = null;
        Object attrVal = null;
        
        if( version == CURRENT_VERSION ) {
          attrVal = getAttribute(attr.mIndex);
        } else {
          attrVal = getAttributeInternal(attr.mIndex, version);
        }
        Node node = DomainAttributeDef.getXMLContentNode(mDoc, attrVal,
                                                         attr.getProperty("XML_CDATA") !=
                                                         null);
        if (node != null) {
            attrNode = mDoc.createElement(attr.getXMLElementTag());
            attrNode.appendChild(node);
        } else if (explicitNull || attr.getProperty("XML_EXPLICIT_NULL") !=
                                                     null) {
            attrNode = mDoc.createElement(attr.getXMLElementTag());
            attrNode.setAttribute("null", "true");
        }
        return attrNode;
    }

    void readAttributeFromXMLElement(Node anElementNode, AttributeDefImpl attr, boolean skipInitialization) {
        // Reads the first child element with the attribute's tag into an updatable attribute;
        // attributes that are not updatable and missing elements are ignored. skipInitialization
        // selects populateAttribute instead of setAttribute for the write.
        int numAttr = attr.mIndex;
        if (isAttributeUpdateable(numAttr)) { // Only set values on attributes
            // that can be updated
            XMLElement xmlElem = (XMLElement) anElementNode;
            NodeList nl = xmlElem.getChildrenByTagName(attr.getXMLElementTag());

            if (nl.getLength() > 0) { // We found the Attribute child node, get
                // it
                Element eleAttr = (Element) nl.item(0);

                Object valAttr = attr.getXMLContentValue(eleAttr, skipInitialization);
                // If the attribute value is different than the current
                // attribute value, set the new attribute value
                if (valAttr != null) {
                        // mutable objects should be populated
                    if (valAttr instanceof MutableDomainInterface || !valAttr.equals(getAttribute(numAttr)))
                        if (skipInitialization == true) // if population only,
                            populateAttribute(numAttr, valAttr);
                        else setAttribute(numAttr, valAttr);
                } else if (getAttribute(numAttr) != null) {
                    // For example, an element that parses to null while the row holds 5 sets the
                    // attribute to null; if the row already holds null, nothing is written.
                    if (skipInitialization == true) // if population only,
                        populateAttribute(numAttr, valAttr);
                    else setAttribute(numAttr, valAttr);
                }
           } // found attr node, continue parsing value
        } // if isUpdateable
    }

    protected void readAttributeFromXMLElement(Node anElementNode, AttributeDefImpl attr) {
        readAttributeFromXMLElement(anElementNode, attr, false);
    }

    boolean readAssocAttrsFromXML(Element anElementNode, AttributeDefImpl[] attrs, int depth, XmlDocumentReader reader) {
        // Handles only view link attributes of kind 2 or 6, walking attributes in reverse order
        // and only at nonzero depth. Each link's row set is executed, then updated from the
        // matching child element, or through the reader's row iterator, whose returned errors
        // become a ReadXMLException. Failures are wrapped per attribute and thrown together as a
        // RowReadXMLException; when it returns, it returns true.
        boolean doUserHook = true;
        // Loop through all attributes
        // reduce the depth
        int adjDepth = (depth > 0 ? depth - 1 : depth);
        ArrayList exceptions = new ArrayList(attrs.length);
        for (int i = attrs.length - 1; i >= 0; i--) {
            try {
                switch (attrs[i].mKind) {
                case 2:
                case 6: {
                    if (depth != 0) {
                        RowSetImpl rsi = (RowSetImpl) attrs[i].get(this);
                        rsi.executeQuery();
                        ViewObjectImpl vo = (ViewObjectImpl) rsi.getViewObject();
                        if (reader == null) {
                            NodeList nl = ((XMLElement) anElementNode).getChildrenByTagName(attrs[i].getXMLElementTag());
                            if (nl.getLength() > 0) { // We found the Attribute
                                // child node, get it
                                Element eleAttr = (Element) nl.item(0);
                                vo.updateRowSetFromXML(eleAttr, adjDepth, rsi);
                            }
                        } else {
                            ArrayList errs = vo.updateRowSetFromXML(anElementNode, adjDepth, rsi, reader,
                                                   reader.createRowNodeIterator(vo, anElementNode), false);
                            if (errs.size() > 0) throw new ReadXMLException(anElementNode.getTagName(), errs);
                        }
                    }
                    break;
                }
                } // switch
            } catch (JboException e) {
                AttributeReadXMLException wrapper =
                    new AttributeReadXMLException(attrs[i].getName(), i,
                                                  attrs[i].getXMLElementTag(),
                                                  e);
                exceptions.add(wrapper);
            } catch (Exception eE) {
                AttributeReadXMLException wrapper =
                    new AttributeReadXMLException(attrs[i].getName(), i,
                                                  attrs[i].getXMLElementTag(),
                                                  eE);
                exceptions.add(wrapper);
            }
        } // Outer for loop
        if (exceptions.size() > 0)
            throw new RowReadXMLException(getKey(), anElementNode.getTagName(), exceptions);
        return doUserHook;

    }

    boolean readAttrsFromXML(Element anElementNode, AttributeDefImpl[] attrs, int depth) {
        // Reads with no reader and through setAttribute.
        return readAttrsFromXML(anElementNode, attrs, depth, null, false);
    }
    
    /**
     * With populateOnly (a row set copy read back), values are populated into the row rather than
     * set as changes.
     */
    boolean readAttrsFromXML(Element anElementNode, AttributeDefImpl[] attrs, int depth, XmlDocumentReader reader,
                             boolean populateOnly) {
        boolean doUserHook = true;

        // A row element marked for removal still reads its nested links but skips plain
        // attributes, and the row is removed after the loop.
        boolean removeNode = "remove".equals(anElementNode.getAttribute("bc4j-action"));
        // Loop through all attributes
        // reduce the depth
        int adjDepth = (depth > 0 ? depth - 1 : depth);
        ArrayList exceptions = new ArrayList(attrs.length);

        for (int i = 0; i < attrs.length; i++) {
            try {
                switch (attrs[i].mKind) {
                case 2: {
                    if (depth != 0) {
                        // Kind 2 holds a single linked row; the first element inside its tagged
                        // child is read into that row one level deeper.
                        ViewRowImpl vRow = (ViewRowImpl) attrs[i].get(this);
                        ViewObjectImpl vRowObj = (ViewObjectImpl) vRow.getViewObject();
                        NodeList nl = ((XMLElement) anElementNode).getChildrenByTagName(attrs[i].getXMLElementTag());
                        if (nl.getLength() > 0) { // We found the Attribute child
                            // node, get it
                            Element eleAttr = (Element) nl.item(0);
                            vRow.readXML((Element) eleAttr.getFirstChild(), adjDepth);
                        }
                    }
                    break;
                }
                case 6: {
                    if (depth != 0) {
                        // Kind 6 holds a row set, which is executed and then updated from the
                        // tagged child element, or read through the reader from the first child
                        // with that tag.
                        RowSetImpl rsi = (RowSetImpl) attrs[i].get(this);
                        rsi.executeQuery();
                        ViewObjectImpl vo = (ViewObjectImpl) rsi.getViewObject();
                        if (reader == null) {
                            NodeList nl = ((XMLElement) anElementNode).getChildrenByTagName(attrs[i].getXMLElementTag());
                            if (nl.getLength() > 0) { // We found the Attribute
                                // child node, get it
                                Element eleAttr = (Element) nl.item(0) ;
                                vo.updateRowSetFromXML(eleAttr, adjDepth, rsi);
                            }        
                        } else {
                            Element iteratorAttr = reader.getChildElement(anElementNode,attrs[i].getXMLElementTag(),0);
                            if( iteratorAttr != null) {
                              vo.readFromXml(reader,iteratorAttr);
                            }
                        }                       
                    }                                       
                    break;
                }
                default: {
                    if (removeNode) continue;
                    readAttributeFromXMLElement(anElementNode, attrs[i], populateOnly);
                    break; // default
                }
                } // switch
            } catch (JboException e) {
                {
                    AttributeReadXMLException wrapper =
                        new AttributeReadXMLException(attrs[i].getName(), i,
                                                      attrs[i].getXMLElementTag(),
                                                      e);
                    exceptions.add(wrapper);
                }
            } catch (Exception eE) {
                {
                    AttributeReadXMLException wrapper =
                        new AttributeReadXMLException(attrs[i].getName(), i,
                                                      attrs[i].getXMLElementTag(),
                                                      eE);
                    exceptions.add(wrapper);
                }
            }
        } // Outer for loop
        // Removal returns false, so updateRowFromXML skips validation; errors collected on this
        // path are not thrown.
        if (removeNode) {
            remove();
            return false;
        } else {
            if (exceptions.size() > 0)
                throw new RowReadXMLException(getKey(), anElementNode.getTagName(), exceptions);
        }
        return doUserHook;
    }

    public final void readXML(Element anElementNode, int depth) {
        // If any key attribute has a companion element whose tag is the key tag plus "-Old", the
        // key is being changed and updateRowFromXML replaces this row with a new one. A failure
        // comes back as a returned exception and is thrown here.
        ViewObjectImpl vo = (ViewObjectImpl) getViewObject();

        AttributeDefImpl[] keys = (AttributeDefImpl[]) vo.getKeyAttributeDefs();
        boolean containsOldKey = false;
        for (int k = 0; k < keys.length; k++) {
            NodeList oldKeyNodes =
                ((XMLElement) anElementNode).getChildrenByTagName(keys[k].getXMLElementTag() + "-Old");
            if (oldKeyNodes.getLength() > 0) {
                containsOldKey = true;
                break;
            }
        }
        Object result =
            updateRowFromXML(vo.mViewRowSet, depth, anElementNode, getAttributeDefImpls(), containsOldKey, this,
                             false, null, false);
        if (result instanceof JboException) throw ((JboException) result);
    }

    static Object updateRowFromXML(RowSetImpl vRowSet, 
                                   int tempDepth, Element anElementNode, 
                                   AttributeDefImpl[] attrs, 
                                   boolean containsOldKey, ViewRowImpl vRow, 
                                   boolean doValidate, 
                                   XmlDocumentReader reader, boolean bIsCopy) {
        // Returns its failure instead of throwing it, or null on success. With no row, a new row
        // is created, inserted and read. With an old key, a new row gets entities marked new for
        // XML read, the old row's plain values as changed values, and the plain XML attributes;
        // view links are read into the old row, which is then removed, and the new row's entities
        // are cached. On failure a row created here is removed again.
        ViewRowImpl newRow = null;
        boolean created = false;
        Object result = null;
        JboException exceptionToReturn = null;

        try {
            if (vRow == null || containsOldKey) {
                newRow = (ViewRowImpl) vRowSet.createRow();
                vRowSet.insertRow(newRow);

                created = true;

                if (containsOldKey && vRow != null) {
                    // A key change on a row marked for removal is rejected.
                    boolean removeNode =
                        "remove".equals(anElementNode.getAttribute("bc4j-action"));

                    if (removeNode)
                        throw new JboException("Row to be deleted has modified key attributes!");
                    EntityImpl[] vrEntities = newRow.getEntities();
                    for (int i = 0; i < vrEntities.length; i++)
                        vrEntities[i].markEntityNewForXMLRead();
                    for (int i = 0; i < attrs.length; i++)
                        if (attrs[i].mKind != 2 &&
                            attrs[i].mKind != 6) {
                            newRow.populateAttributeAsChanged(i,
                                                              vRow.getAttribute(i));
                        }

                    // Read Simple Attributes in anElementNode into newRow
                    newRow.readAttrsFromXML(anElementNode, attrs, 0, reader, bIsCopy);

                    // Read Composite Attributes in anElementNode into old row
                    vRow.readAssocAttrsFromXML(anElementNode, attrs, tempDepth, reader);

                    // Emptying attrs leaves the final read below with nothing but the removal
                    // check.
                    attrs = new ViewAttributeDefImpl[0]; // nothing left to read
                    // below
                    vRow.remove();
                    newRow.entityCacheAdd();
                }
                vRow = newRow;
            }

            // Now, do the real xml read thing
            if (vRow.readAttrsFromXML(anElementNode, attrs, tempDepth, reader, bIsCopy) && doValidate) vRow.validate();
        } catch (ReadXMLException rXMLE) {
            // A ReadXMLException already carries row detail and is returned as it is; other
            // JboExceptions are wrapped with the row key, anything else in a plain JboException.
            exceptionToReturn = rXMLE;
        } catch (JboException e) { // in case the entity fails
            ArrayList exceptions = new ArrayList(1);
            exceptions.add(e);
            exceptionToReturn =
                    new RowReadXMLException(vRow.getKey(), anElementNode.getTagName(), exceptions);
        } catch (Exception ex) {
            exceptionToReturn = new JboException(ex);

        } finally {
            // Only a row created by this call is undone, and errors from that removal are ignored
            // so the first failure is returned; an existing row keeps whatever was already
            // applied.
            if (created && exceptionToReturn != null)  // Something has gone wrong
                try {
                    newRow.remove();
                } catch (Exception remEx) { // filter remove exceptions so
                    // original exception is returned
                };
        }
        return exceptionToReturn;
    }

    public void setNewRowState(byte newState) {
        // Applies the new-row state to entities whose post state is -1 or 0 and to the storage in
        // those same states. When the storage goes from 0 to -1, the row is registered with the
        // view object's new-row tracker at its collection index, or at Integer.MIN_VALUE when it
        // is not in the collection; in that case the collection is also marked dirty if it is not
        // already.
        int count = getEntityCount();
        for (int i = 0; i < count; i++) {
            EntityImpl e = getEntity(i);
            if (e != null) {
                switch (e.getPostState()) {
                case -1:
                case 0:
                    e.setNewRowState(newState);
                }
            }
        }
        try {
            useInner();
            switch (mInner.getPostState()) {
                case -1:
                    mInner.setPostState(newState);
                    break;
                case 0:
                    mInner.setPostState(newState);
                    if (newState == -1) {
                        int i = mQC.indexOf(this);
                        if (i > -1) {
                            mQC.getViewObjectImpl().addNewRowTracker(mQC,this,i,true);
                        } else { 
                            mQC.getViewObjectImpl().addNewRowTracker(mQC,this,Integer.MIN_VALUE,true);
                            if( !mQC.isDirty() ) {
                               mQC.getViewObjectImpl().markQueryCollectionDirty(mQC,true);
                            }
                        }
                    }
                    break;

                default:
            }
        } finally {
            releaseInner();
        }
        
    }

    // -------------------------------------------------------------------------------
    // ********* Implementation of XMLSerializable Interface
    // -------------------------------------------------------------------------------
    public String getElementTagName() {
        // Same tag as getXMLElementTag.
        return getViewDef().getXMLRowElementTag();
    }

    public void writeAsXml(XmlOutput output,Node anXmlNode, Criteria criteria) {
        // Writes the current version.
        writeAsXml(output,anXmlNode,  criteria, CURRENT_VERSION);
    }

    private void writeToXmlDocument(XmlOutput output, Document doc, Node anElementNode, 
                                    int depth,
                                    long flags, HashMap attributeMap,
                                    AttributeDef[] attributes, byte version) {
        // Positive depths drop by one per level; 0 stops nesting and negative depths stay as they
        // are.
        int adjDepth = (depth > 0 ? depth - 1 : depth);
        // The view object's XML_EXPLICIT_NULL property forces null elements for every attribute;
        // single attributes can also opt in through their own property.
        boolean explicitNull =
            mInner.mVO.getProperty("XML_EXPLICIT_NULL") != null;

        for (int i = 0; i < attributes.length; i++) {
            Element attr = null;
            AttributeDefImpl curAttr = (AttributeDefImpl) attributes[i];
            String tag = curAttr.getXMLElementTag();
            // Appends one child element per attribute, skipping the "#hide" tag. Kind 2 (one
            // linked row) and kind 6 (a linked row set) are written only at nonzero depth and the
            // current version; with output given, nested objects come from output.writeObject,
            // otherwise they are built in doc. Other kinds render through
            // renderAttributeInXMLElement.
            if (!tag.equals("#hide")) {
                switch (curAttr.mKind) {

                case 2: {
                    if (depth != 0 && version == CURRENT_VERSION ) {
                        // follow the link from the current ValueContainer
                        ViewRowImpl assocRow =
                            (ViewRowImpl) getAttribute(curAttr.mIndex);

                        if (assocRow != null) {
                            ViewObjectImpl assVO =
                                (ViewObjectImpl) assocRow.getViewObject();
                            String fullName = assocRow.getViewDef().getFullName();
                            // If we are at first level filter out 
                            // anything that doesn't match.
                            if( depth == -2 )  {
                              if (!attributeMap.containsKey(fullName)) {
                                  continue;
                              }
                            }
                            
                            Node createdAssResult = null;
                            if( output == null ) {
                              // create the XML element at default location
                              attr = doc.createElement(tag);

                              createdAssResult =
                                doc.createElement(assocRow.getXMLElementTag());
                              assocRow.appendXMLElementNodes(doc,
                                                             createdAssResult,
                                                             adjDepth, 
                                                             flags,
                                                             attributeMap,
                                                             ((attributeMap != null) ?
                                                              assVO.getViewAttrDefsFromNames
                                                                ((String[])attributeMap.get(fullName))
                                                              :
                                                              assocRow.getAttributeDefImpls()));
                            } else {
                               attr = doc.createElement(tag);
                               createdAssResult = output.writeObject(assocRow,new XmlInterfaceCriteria(adjDepth,flags,attributeMap));
                               
                            } 
                            // The nested result is kept only when it has children.
                            if (!createdAssResult.hasChildNodes()) {
                               attr = null;
                            } else {
                              attr.appendChild(createdAssResult);
                             
                            }

                        } else { // The associated object is null, check whether
                            // explicit null has to be maintained
                            if (explicitNull ||
                                curAttr.getProperty("XML_EXPLICIT_NULL") != null) {
                                attr = doc.createElement(tag);
                                attr.setAttribute("null", "true");
                            }
                        } // else
                    }
                    break;
                } // case

                case 6: {
                    if (depth != 0  && version == CURRENT_VERSION) {
                        ViewRowSetImpl assocRowSet =
                            (ViewRowSetImpl) getAttribute(curAttr.mIndex);
                        ViewObjectImpl assVO =
                            (ViewObjectImpl) assocRowSet.getViewObject();
                        if (depth == -2 && !attributeMap.containsKey(assVO.getViewDef().getFullName())) continue;
                        // Without flag bit 2 the row set is read forward only; with it, the set is
                        // kept association consistent. For example, flags 3 has bit 2 set and
                        // takes the second branch.
                        if ((flags & 2) ==
                            0) {
                            assocRowSet.setForwardOnly(true);
                        } else {
                            assocRowSet.setAssociationConsistent(true);
                        }
                        // An empty row set is treated like a null link and is written only as an
                        // explicit null element.
                        if (assocRowSet.hasNext()) {
                            if( output == null ) {
                                // create the XML element at default location
                                attr = doc.createElement(tag);
                                assVO.appendXMLElementNodes((RowSetImpl) assocRowSet, doc,
                                    attr, adjDepth,
                                    flags, attributeMap);                           
                            } else {
                                attr = (Element)output.writeObject((XmlSerializable) assocRowSet,new XmlInterfaceCriteria(adjDepth, flags,attributeMap));
                            } 
                            // A nested result with no child nodes is dropped.
                            if (!attr.hasChildNodes()) {
                                attr = null;
                            }
                        }  else {
                            // The associated object is null, check whether
                            // explicit null has to be maintained
                            if ( explicitNull ||
                                curAttr.getProperty("XML_EXPLICIT_NULL") != null) {
                                attr = doc.createElement(tag);
                                attr.setAttribute("null", "true");
                            }
                        }                // else
                        // The row set is closed after writing, whether it had rows or not.
                        assocRowSet.close();
                    }
                    break;
                }

                default: {
                    attr = renderAttributeInXMLElement(doc, curAttr,explicitNull, version);
                    break; // default
                }
                } // switch
            } // "#hide" tests

            // Add the element to root if not null
            if (attr != null) anElementNode.appendChild(attr);
        } // Outer for loop

    }

    Object getAttributeInternal(int index,byte version) {
        // Stored value of the given version, bypassing accessors.
        Object result = null;
        try {
            useInner();
            result = mInner.getAttributeInternal(index,version);
        } finally {
            releaseInner();
        }
        return result;
    }
    byte getViewRowState(){
        byte result = 0;
        try {
            useInner();
            result = mInner.getViewRowState();
        } finally {
            releaseInner();
        }
        return result; 
    }

    public void writeAsXml(XmlOutput output, Node anXmlNode, Criteria criteria, byte version) {

        // XmlInterfaceCriteria supplies depth, row option flags and attribute map; other criteria
        // leave depth -2, flags 0 and no map. The attributes are appended into anXmlNode itself,
        // using its owner document.
        ViewObjectImpl viewObj =  (ViewObjectImpl)getViewObject();
        String mainVOKey = getViewDef().getFullName();
        int maxDepth = -2;
        long flag = 0L;
        HashMap attributeMap = null;
        if (criteria instanceof XmlInterfaceCriteria) {
            XmlInterfaceCriteria xmlCriteria = (XmlInterfaceCriteria) criteria;
            maxDepth = xmlCriteria.getDepthCount();
            flag = xmlCriteria.getRowOptions();
            attributeMap = xmlCriteria.getAttributeMap();
        }
        attributeMap = validateVOAttrXMLRules(mainVOKey, attributeMap);

        writeToXmlDocument(output, anXmlNode.getOwnerDocument(),anXmlNode, maxDepth, flag,
                           attributeMap, 
                           viewObj.getViewAttrDefsFromNames((String[])attributeMap.get(mainVOKey)),
                           version);
    }

    static Class loadClass( String name) {
        Class msgBundleClass = null;
        try { 
          // A ClassNotFoundException is rethrown as NoClassDefFoundError with the same message, an
          // unchecked error, so callers need not declare it.
          msgBundleClass = Class.forName( name);
        } catch( ClassNotFoundException e) {
          throw new NoClassDefFoundError( e.getMessage());
        }
        return msgBundleClass;
    }

    /**
     * Row variables are held by the view object's variable manager.
     */
    protected VariableValueManager getParentVariableManager() {
        return ((ViewObjectImpl) getViewObject()).ensureVariableManager();
    }

    /**
     * Finishes a copy made by ViewRowSetImpl.makeRowCopy, which has already taken the source row's
     * entities, and its dynamic and calculated values when both rows share one view definition.
     * For a row of another view definition, the values this row keeps outside its entities
     * (transient and calculated attributes) are taken from the source attributes of the same
     * names. Subclasses may extend this to copy their own state.
     */
    protected void copyFrom(ViewRowImpl row) {
        // With the same definition there is nothing left to copy.
        if (row.getViewDef() == getViewDef()) return;
        AttributeDefImpl[] attrs = getAttributeDefImpls();
        for (int i = 0; attrs != null && i < attrs.length; i++) {
            ViewAttributeDefImpl attr = (ViewAttributeDefImpl) attrs[i];
            int kind = attr.getAttributeKind();
            // Entity-backed attributes, view links of kind 2 or 6 and view accessors are not
            // copied; the rest are matched by name and populated, not set.
            if (attr.getEntityReference() != null || kind == 2 || kind == 6 || attr.isViewAccessorAttribute()) continue;
            int srcIndex = row.getAttributeIndexOf(attr.getName());
            // Names the source row lacks give index -1 and are skipped.
            if (srcIndex >= 0) populateAttribute(attr.getIndex(), row.getAttribute(srcIndex));
        }
    }

    protected boolean isViewAccessorAttribute(int index) {
        try {
            useInner();
            // False when the storage gives no definition for the index.
            ViewAttributeDefImpl attr = mInner.getViewAttributeDef(index);
            return attr != null && attr.isViewAccessorAttribute();
        } finally {
            releaseInner();
        }
    }

    /**
     * Creates the row set of the view accessor of that name for this row and keeps it in the
     * accessor's attribute; null when the view definition has no such accessor. The rows come from
     * the view instance of the accessor's application module usage, or else from a view object
     * that the root application module holds for this view definition's accessor.
     */
    protected RowSet createViewAccessorRS(String vaName) {
        ViewAccessorDef va = getViewDef().findViewAccessorByName(vaName);
        if (va == null) return null;
        ViewObject vo;
        if (va.getAMUsageName() != null) {
            ApplicationModule am = MetaObjectManager.findApplicationModule(va.getAMUsageName(),
                (ApplicationModuleImpl) getDBTransactionImpl().getRootApplicationModule());
            vo = am.findViewObject(va.getViewInstanceName());
        } else {
            vo = ((ViewObjectImpl) getViewObject()).findOrCreateLocalViewObject(va.getName());
        }
        // The chosen view object makes the accessor row set for this row.
        return ((ViewObjectImpl) vo).createViewAccessorRS(va, this, null, true);
    }

    /**
     * The list bindings of this row, made on first use from the view definition's list binding
     * definitions.
     */
    protected List getListBindings() {
        if (mListBindings == null) {
            ArrayList defs = getViewDef().getListBindingDefs();
            ArrayList al = new ArrayList(defs != null ? defs.size() : 0);
            for (int i = 0; defs != null && i < defs.size(); i++) {
                ListBindingDef lbDef = (ListBindingDef) defs.get(i);
                // Each binding's iterator is resolved when the binding is built, so the list row
                // sets are created on first use of any binding.
                al.add(new ListBinding(lbDef, getViewObject(), getListBindingRSI(lbDef)));
            }
            mListBindings = al;
        }
        return mListBindings;
    }

    /**
     * Cached bindings; null until getListBindings builds them, and not rebuilt afterwards.
     */
    private ArrayList mListBindings;

    protected boolean hasListBindings() {
        // Builds the bindings if they are not built yet.
        return getListBindings().size() > 0;
    }

    /**
     * The iterator over the rows of the binding's list: a view accessor of this row's view
     * definition, or, for a list name "EntityUsage.Accessor", a view accessor of that entity.
     * A named iterator of the list's row set is found or created.
     */
    protected RowSetIterator getListBindingRSI(ListBindingDef def) {
        String listName = def.getListVOName();
        int dot = listName.indexOf('.');
        RowSet rs;
        // dot > 0, so a leading dot is not taken as an entity prefix. For example, "Dept.DeptList"
        // uses accessor DeptList of entity usage Dept.
        if (dot > 0) {
            rs = getEntity(listName.substring(0, dot)).findOrCreateViewAccessorRS(listName.substring(dot + 1));
        } else {
            // A plain name reads the accessor row set from this row's attribute at the accessor's
            // result index, bypassing accessor methods.
            rs = (RowSet) getAttributeInternal(getViewDef().findViewAccessorByName(listName).getResultIndex());
        }
        RowSetIterator rsi = rs;
        String rsiName = def.getListRSIName();
        // Without an iterator name the row set itself serves as the iterator; with one, an
        // existing named iterator is reused before a new one is created.
        if (rsiName != null) {
            rsi = rs.findRowSetIterator(rsiName);
            if (rsi == null) rsi = rs.createRowSetIterator(rsiName);
        }
        return rsi;
    }

    /**
     * The iterator of the list binding lbName, or, when lbName is null, of the list binding
     * named by attribute attrName's LOV name; null when there is no such binding.
     */
    public RowSetIterator findListBindingRSI(String attrName, String lbName) {
        if (lbName == null) {
            ViewAttributeDefImpl attr = (ViewAttributeDefImpl) getViewObject().findAttributeDef(attrName);
            lbName = (attr != null) ? attr.getLOVName() : null;
        }
        List lbs = getListBindings();
        // Built bindings are searched first; a name not among them falls back to the view object's
        // definitions and a new iterator, which is not cached.
        for (int i = 0; lbName != null && i < lbs.size(); i++) {
            ListBinding lb = (ListBinding) lbs.get(i);
            if (lbName.equals(lb.getDef().getName())) return lb.getListRSI();
        }
        ListBindingDef def = (lbName != null) ? ((ViewObjectImpl) getViewObject()).findListBindingDef(lbName) : null;
        return (def != null) ? getListBindingRSI(def) : null;
    }

    /**
     * A view definition does not ask for an error when a list binding finds no list row, or
     * several, for the driving values; the mismatch is reported to the diagnostics.
     */
    protected void handleListBindingMismatch(ListBinding lb, Map valuesMap, RowIterator listRSI) {
        if (Diagnostic.isOn()) {
            // More than one fetched row reports multiple matches; otherwise, including a null
            // iterator, no match is reported.
            Diagnostic.println(((listRSI != null && listRSI.getFetchedRowCount() > 1) ? "Multiple matching rows"
                                : "No matching row") + " found for list binding " + lb.getDef().getName()
                               + " for view row:" + getKey());
        }
    }

}

package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.BitSet;
import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.RemoveRowPrivilegeException;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** <p> EntityImpl represents a business persistent object that knows how to save itself.</p>
 *     <p>The EntityImpl class has methods which allow access to the underlying entity definition and a transaction object.</p>
 *
 * @see EntityDef
 * @see RowImpl
 * @see Key
 * @see TransactionImpl
*/
public class EntityImpl extends RowImpl implements Entity,DomainOwnerInterface {
    /*---------------------------------------------------------------
    // 			Internal Class Variables                           |
    *---------------------------------------------------------------*/
    // Special column names



    protected static final String ORACLE_ROWID_COLUMN = "ROWID".intern();

    /*---------------------------------------------------------------
    // 			Internal Instance Variables                        |
    *---------------------------------------------------------------*/

    /** The list of validation listeners, dropped when the Entity is removed. */
    private java.util.ArrayList mValidationListeners;
    /** Current attribute data. */
    SparseArrayInterface mData;
    /** Attribute data at the beginning of the currently running transaction. */
    SparseArray mTransOrigData;
    /** Original attribute data. */
    SparseArray mOrigData;

    /** Temporary copy of original attribute data. */
    SparseArray mTempOrigData;

    private BitSet mChanged;
    private int mChangedCount;

    /** Persistent state of the Entity. */
    private byte mState;
    /** Effective state of the Entity; used for updateability checks and passivation. */
    private byte mEffectiveState;

    /** Initialization state of the Entity. */
    private byte mInitState;

    private DBTransaction mDBTransaction;
    private EntityCache mEntityCache;

    private Object mRowHandle; // used during XML activation

    EntityDefImpl mEbi;


    /**
     * Entities belong to their cache, not to row collections, so both removal-from-collection
     * forms always throw.
     */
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
                // Only associations whose other end is already loaded are vetoed. This avoids
                // faulting in details just to check them.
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
                // The cache is told before the state changes, with the state as it was before
                // removal.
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
                setState((byte) 4);
                break;
            case 1:
            case 2:
                {
                    // unmodified/modified entity becomes deleted
                    setState((byte) 3);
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
            // Removing a dead entity is an error. Removing a deleted one is a no-op.
            case 4:
                // Exception: Already dead

                throw new DeadEntityAccessException(getEntityDef().getName(),getPrimaryKey());
            default:
                throw new JboException("Internal error:Entity.remove.default");
        }
        // Runs for every state that did not throw, including already-deleted entities.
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
        if (!hasUpdatePrivilege(index)) {
            return false;
        }
        AttributeDefImpl attrDef = getAttributeDefImpl(index);
        switch (attrDef.getUpdateableFlag()) {
            // Flag 0 is never updateable, and flag 1 is updateable only while the effective state
            // is 0 (new). Any other flag is updateable when privileges allow.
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


     final boolean isPrimaryKeyRetrievedOnInsert() {
        EntityDefImpl ebi = mEbi;
        // ROWID primary keys always count as retrieved on insert. Otherwise any key column with
        // mRetrievedOnInsert is enough.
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

    private final void initialRefAndOID() {

        AttributeDefImpl refAttr = getEntityDef().getPrimaryKeys()[0];
        AttributeDefImpl oidAttr = getEntityDef().getOIDAttribute();

        Object[] arr = getSQLBuilder().generateRefAndOID(this);
        // ref
        populateAttribute(refAttr.getIndex(), arr[0]);
        // oid
        populateAttribute(oidAttr.getIndex(), arr[1]);
        // The OID is marked changed so it is included in the insert.
        setAttributeChanged(oidAttr.getIndex(), true);
    }

    // internal method to set up clean attribute storage
    void cleanStorage() {
        // Resets the entity to unmodified state 1 with empty original data and no changed bits.
        // Transaction-original and temporary copies are dropped.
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
        // mInitState 0 marks an entity that has not been created yet.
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

    public void domainToBeModified(DomainInterface d){
          // Any in-place change to an owned domain value locks the row first.
          lock();
    }

    @Override
    AttributeDefImpl[] getAttributeDefImpls() {
        return mEbi.getAttributeDefImpls();
    }

    @Override
    String getXMLElementTag() {
        String theName = (String)mEbi.getProperty("XML_ROW_ELEMENT");
        // The XML_ROW_ELEMENT property overrides the default tag, which is the entity name plus
        // "Row".
        return theName != null ? theName : mEbi.getName() + "Row";
    }

    public static String XML_CI_CHANGED = "CI";
    public static String XML_PK_CHANGED = "PK";
    public static String XML_PK_CHANGED_YES = "Y";
    @Override
    protected void appendXMLElementNodes(Document xmlDoc, Node node,int nContainees,
                                         long options,  AttributeDefImpl[] attrs)   {
        appendXMLElementNodesForAttrs(xmlDoc,node,options,attrs);
        /*[BEGIN XML-Containment]============================================*/
        // Child Entities on this Entity (i.e. containees)
        ArrayList vec = getTransactionListenersList();
        Node e = null;
        if (vec.size() > 0) {
            // The CEO wrapper is only created when there are children. Activation looks for
            // exactly one such element.
            e = xmlDoc.createElement("CEO");
            node.appendChild(e);
        }
        for (int lIdx=0;lIdx < vec.size();lIdx++) {
            Object obj =  vec.get(lIdx);
            if (obj instanceof EntityImpl) {
                try {
                    // The casts assume the document is an Oracle XMLDocument.
                    Serializer.passivateEntity((XMLDocument)xmlDoc, (XMLElement)e, (EntityImpl)obj, options);
                } catch (Exception ex) {
                    throw new JboException(ex);
                }
            }
        }
        /*[END XML-Containment]==============================================*/
    }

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
        // Deleted entities are written with their state and handle only. On activation they are
        // removed again.
        if (pState != 3) {
            // ROWID force-writing only applies to new entities (state 0), because they hold a
            // ROWID generated on the client.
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
                        int dynAttrIndex = getAssocDynAttrIndex(attrIndex, false);
                        if (dynAttrIndex >= 0) {
                            rs = (RowSet)getDynamicAttributeValue(dynAttrIndex -
                                                                  getBaseAttributeCount());
                        }

                        if (rs != null && rs instanceof ViewRowSetImpl) {
                            ViewRowSetImpl vrs = (ViewRowSetImpl)rs;
                            // This iterator is private to passivation and is always closed in
                            // finally, so the row set's own iterators are not moved.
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
                                                if (associatedEntity.getPostState() == 0 ||
                                                    associatedEntity.getPostState() == -1) {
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
                      // With options 0, every attribute is written. Flag 0x10000000 narrows this
                      // to changed attributes, attributes with exceptions, the change indicator,
                      // and a new entity's ROWID.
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
                              // The column name is compared by identity. This only matches because
                              // ORACLE_ROWID_COLUMN is interned and the column names are expected
                              // to be interned too.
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
                              // A null value is still written, with a null marker, so that
                              // activation sets null instead of skipping the attribute.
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
        // The key is reset before the entity is cached, so the cache entry is made under the
        // activated key.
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
      // PS always holds the effective state written during passivation. A missing or non-numeric
      // value throws NumberFormatException.
      byte statusVal = (Byte.valueOf(rowElt.getAttribute("PS"))).byteValue();
      NodeList anl;
      // A passivated deleted entity carries no attribute values, only its children. The children
      // are activated first, then this entity is removed, and false tells the caller no attribute
      // data was read.
      if (statusVal == 3) {
        // deleted entity: activate its children, then remove it
        anl = ((XMLElement)rowElt).getChildrenByTagName("CEO");
        // Exactly one CEO wrapper is expected. Zero or several are ignored and no children are
        // activated.
        if (anl.getLength() == 1) {
            activateChildEOs(anl.item(0).getChildNodes(), ChangeState > 0);
        } 
        remove();
        return false;
      }
      str = rowElt.getAttribute("Hdl");
      if (str != null && str.length()!=0) {
        // The handle lets other passivated rows refer to this one by a number.
        mRowHandle = Integer.valueOf(str);
      }
      /*[BEGIN XML-Plain]==================================================*/
      AttributeDefImpl ciAttr = mEbi.getChangeIndicatorColumn();
      // In bundled exception mode, values saved with a deferred exception ("ex") are set through
      // setAttribute, so validation runs again and any conversion failure is recorded instead of
      // thrown.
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
                if (attr instanceof AssociationDefImpl && getEntityCache().isAssociationAccessorRetained()) {
                    int dynAttrAccIndex = getAssocDynAttrIndex(attr.getIndex(), false);
                    if (dynAttrAccIndex >= 0) {
                        // With retained accessors the handle goes into the dynamic accessor slot.
                        // It is a string that stands in for the row until it is resolved.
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
                            // Both names stay null if either text node is missing. The array is
                            // still stored.
                            setAttributeValueInternal(dynAttrAccIndex, voAndRSName);
                        }
                    }
                }
            }
        } else {
          nl = ((XMLElement)rowElt).getChildrenByTagName(attr.getName());
          if (nl.getLength() > 0) {
            // A ChangeState of 0 or less restores every value as original data, with no change
            // tracking.
            if (ChangeState > 0) {
                // the ROWID of a new ROWID keyed entity is always restored
                boolean isRowId = (rowIDPK && (attr.mColumnName == ORACLE_ROWID_COLUMN));
                // ROWID is written by the engine, not the user, so it is restored even when not
                // updateable.
                if (isAttributeUpdateable(i)|| isRowId) {
                  XMLElement xmlElem = (XMLElement)nl.item(0);
                  Object xmlvalue = attr.getXMLContentValue(xmlElem, true);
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
                // Non-changing activation path: each value is populated as fetched data.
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
      // Children are activated after this entity's attributes, so they find a fully restored
      // parent.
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


    void doRefreshAfterBatch(TransactionEvent ev) {
        int dml = 0;
        // Retrieved-on-insert or retrieved-on-update values are not fetched per row in batch mode,
        // so they are re-read here once the batch has run. Outside batch mode dml stays 0, which
        // also suppresses afterPost below.
        if (mEntityCache.mBatchMode) {
            // refresh retrieved attributes after a batched insert or update
            boolean refresh = false;
            AttributeDefImpl[] retCols = null;
            AttributeDefImpl[] retKeys = null;
            // State 0 marks a pending insert and state 2 a pending update. Any other state needs
            // no refresh.
            switch (mState) {
            case 0:
                refresh = mEbi.getRetrievedOnInsertAttributes().length > 0;
                dml = 1;
                retCols = mEbi.getRetrievedOnUpdateAttributes();
                retKeys = mEbi.getRetrievedOnUpdatePrimaryKeys();
                break;
            case 2:
                refresh = mEbi.getRetrievedOnUpdatePrimaryKeys().length > 0 || 
                        mEbi.getRetrievedOnUpdateAttributes().length > 0;
                dml = 2;
                retCols = mEbi.getRetrievedOnInsertAttributes();
                retKeys = mEbi.getRetrievedOnInsertPrimaryKeys();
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
            // Only the first child's cache is checked, on the assumption that all children in the
            // listener list share one cache mode. If that cache is in batch mode, its own refresh
            // pass handles the children, so they are not refreshed here.
            if (!child.getEntityCache().mBatchMode) {
                for (int i=0;i<tl.size();i++) {
                    ((EntityImpl)tl.get(i)).doRefreshAfterBatch(ev);
                }
            }
        }
        // afterPost runs only when this entity was a pending insert (dml 1) or update (dml 2) and
        // the cache reports that kind of DML as batchable. Other states leave dml at 0 and skip
        // it.
        if ((dml != 0) && mEntityCache.isBatchable(dml)) {
           afterPost(ev);
        }
    }
}

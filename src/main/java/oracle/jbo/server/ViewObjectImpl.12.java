package oracle.jbo.server;
import java.util.ArrayList;
import java.util.Enumeration;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/****************************************************************************
 ViewObject is a "collection" of ViewRowImpl's sharing common column definitions
    (ViewDefImpl) and where clauses, etc.
 ***************************************************************************/
public class ViewObjectImpl
    extends ComponentObjectImpl
    implements ViewCriteriaClauseBuilder, RowMatchBindValueSupplier,
               ViewCriteriaManager, ViewObjectDynAttr, 
               WSRowSetIteratorMarshaller,
               WSRowSetMarshaller,
               TransactionPostListener, 
               TransactionListener,
               EntityListener, ViewObject
{
    protected ViewDefImpl mViewDef;
    /* User defined query.  supercedes mViewDef.mSelect, etc.
     */
    protected String mUserDefinedQuery;
    /* User defined orderBy.  supercedes mViewDef.mOrderBy.
     */
    protected String mOrderBy;
    /* User defined where clause.
     */
    protected String mWhere;
    protected ViewRowSetImpl mViewRowSet;

    /*
    * Cached view attribute definitions.
    */
    protected ViewAttributeDefImpl[] mAttrDefs; 
    protected ViewAttributeDefImpl[] mKeyAttrRefs;
    boolean mKeyModified; // true if primary key is modified
    private int mMaxFetchSize;
    private WeakHashlist mQCs;
    private int mQueryChanged;
    /* Keeps a tab of the rowsets of this VO
     */
    private WeakVector mRowSets;
    private byte mFetchMode;
    short mFetchSize;
    private long mSignature;
    private boolean mManageRowsByKey;
    ArrayList mTransActivatedNewRows;

    /**
     * Remembers an activated new row whose new row state is reset later.
     */
    void addActivatedRowToInitialize(Row r)
    {
        // The list is created only when the first row is remembered.
        if (mTransActivatedNewRows == null) {
            mTransActivatedNewRows = new ArrayList(5);
        }
        mTransActivatedNewRows.add(r);
    }

    /**
     * Resets the new row state of the remembered activated rows and forgets them.
     */
    void initializeActivatedNewRows()
    {
        if (mTransActivatedNewRows != null) {
            for (int i = 0; i < mTransActivatedNewRows.size(); i++) {
                ((Row)mTransActivatedNewRows.get(i)).setNewRowState((byte)-1);
            }
        }
        // The list is released even when no rows were remembered, so the next activation starts
        // empty.
        mTransActivatedNewRows = null;
    }

    /**
     * Called while activating transient attributes when no row is found
     * for a passivated key. Returns the row to use, or null to skip it.
     */
    protected ViewRowImpl handleActivatedRowNotFound(Key k)
    {
        if (Diagnostic.isOn()) {
            Diagnostic.println("Row "+k+" - could not activated");
        }
        // By default the key is only logged and null is returned, so activation skips that row.
        return null;
    }

    /**
     * Reads one transient attribute value of a row from its passivated node.
     */
    protected void activateTransientAttribute(ViewRowImpl row, 
                                              Node transRow, 
                                              AttributeDefImpl ad)
    {
        row.readAttributeFromXMLElement(transRow, ad, true);
    }

    /**
     * Activates transient attributes of the default row set.
     */
    protected void activateTransients(AttributeDefImpl[] attrs, Element parent)    {
        activateTransients(getDefaultRowSet(), attrs, parent);
    }

    /**
     * Activates transient attributes of the rows of the given row set.
     */
    protected void activateTransients(ViewRowSetImpl vrs,
                                      AttributeDefImpl[] attrs, 
                                      Element parent)
    {
        if (parent != null)
        {
            try{
                NodeList nl = parent.getElementsByTagName("Tr");
                int attrCount = attrs.length;
                // The same index array serves every row, because all rows get the same set of
                // transient attributes.
                int[] attrIndices = new int[attrCount];
                // Construct the attribute indices [] to pass in notifyRowUpdated later
                for (int i=0; i<attrCount; i++) {
                  attrIndices[i]  = attrs[i].getIndex(); 
                }
                Key k;
                AttributeDef[] keyAttrs = getKeyAttributeDefs();
                for (int i=0; i<nl.getLength(); i++) {
                    Node transRow = nl.item(i);

                    // Use fact that schema show first element will be primary key
                    k = new Key(
                                transRow.getFirstChild().getFirstChild().getNodeValue(),
                                keyAttrs);

                    ViewRowImpl row = (ViewRowImpl)vrs.getRow(k);
                    // The hook decides whether a key with no row in the set is skipped (null) or
                    // given a substitute row.
                    if (row == null)
                        row = handleActivatedRowNotFound(k);
                    if (row != null)
                    {
                        for (int j = 0; j < attrCount; j++) {
                            activateTransientAttribute(row, transRow, attrs[j]);
                        }
                        // Restore the effective date mode, if it was passivated
                      if (getViewDef().isEffectiveDated()) {    
                        // "Effm" is read only for effective-dated definitions, and only its first
                        // element and text node are used.
                        NodeList effDtNl = ((XMLElement)transRow).getChildrenByTagName("Effm");
                        if ((effDtNl != null) && (effDtNl.getLength() > 0)) {
                          XMLElement effDtElem = (XMLElement)effDtNl.item(0);
                          Node effDtNode = 
                                        JboXMLUtil.getFirstChildByType(effDtElem,
                                                                       Node.TEXT_NODE);
                          if (effDtNode != null) {
                            row.setEffectiveDateMode(Integer.parseInt(effDtNode.getNodeValue()));
                          }
                        }
                      }
                      // Listeners are told only about the transient attributes that were just
                      // restored.
                      notifyRowUpdated(row.getQueryCollection(), 
                                       row, attrIndices, false);
                    }
                }
            }
            catch(JboException je) {
                // A JboException is rethrown as is, so it is not wrapped twice. Anything else,
                // such as a NumberFormatException from parseInt or a DOM node missing from the
                // expected layout, is wrapped in a JboException.
                throw je;
            }
            catch(Exception e) {
                throw new JboException(e);
            }
        }
    }

    /**
     * Developer activation hook. For overriding.
     */
    protected void activateState(Element parent) {
    }

    /**
     * Activates the state of the default row set.
     */
    protected void activateState(ViewRowImpl currentRow, Element parent)   {
        activateState(getDefaultRowSet(), currentRow, parent);
    }

    /**
     * Re-creates the dynamic attributes listed in the passivated "Dyn" node.
     */
    protected void activateDynamicAttributeDefs(Node dyns)
    {
        NodeList nl = dyns.getChildNodes();
        for (int i=0; i<nl.getLength(); i++)
        {
            Node dyn = nl.item(i);
            NamedNodeMap amap = dyn.getAttributes();
            // str is null when the node has no child, so addDynamicAttributeWithType may receive
            // null.
            String str = (dyn.getFirstChild() != null ? dyn.getFirstChild().getTextContent() : null);
            String name = amap.getNamedItem("n").getTextContent();
            /*
             * The dynamic attribute may already exist; do not add it again.
             */
            int attrIdx = getAttributeIndexOf(name);
            // An attribute that already exists is reused, so activating twice does not add it a
            // second time.
            if (attrIdx > 0) {
              if (Diagnostic.isOn())
                Diagnostic.println("Using existing dynamic attribute:"+name+" after activation.");
            } else {
              addDynamicAttributeWithType(name, amap.getNamedItem("t").getTextContent(), str);
            }
        }
    }

    /**
     * Sets up dynamic and transient attributes
     */
    protected void activateState(ViewRowSetImpl vrs,
                                 ViewRowImpl currentRow, Element parent)
    {
        int i;
        // Lazy Init of the attribute definitions
        if (mAttrDefs == null)
        {
            // mAttrDefs must be loaded before it is read below.
            initViewAttributeDefImpls();
        }
        if (parent != null)
        {
            NodeList dynsList = ((XMLElement)parent).getChildrenByTagName("Dyn");
            // Only the first "Dyn" element is used.
            if (dynsList.getLength() > 0) {
             activateDynamicAttributeDefs(dynsList.item(0));
         }
        }
        // Transients are looked for only when there are calculated attributes or view link
        // accessors are retained.
        if ((getCalculatedAttributeCount() > 0) ||
            isViewLinkAccessorRetained())
        {
            // Fetch transient attributes
            ViewAttributeDefImpl[] attrs = mAttrDefs;
            int size = attrs.length;
            ArrayList al = new ArrayList(size);
            for (i = 0; i < size; i++)
            {
                // Collect the passivatable attributes of the kinds 1, 3 and 4
                switch (attrs[i].getAttributeKind()) {
                    case 1:
                    case 3:
                      case 4:
                        if (isPassivatableTransientAttribute(attrs[i]))
                            al.add(attrs[i]);
                  // Kinds other than 1, 3 and 4, and attributes of those kinds that are not
                  // passivatable, are not collected.
                  default:
                    break;
                }
            }
            if ((size=al.size()) > 0) {
                // A null mKeyAttrRefs passes this check. Only an empty key array raises error
                // 25052, since passivated transient rows are matched to live rows by key.
                if ((mKeyAttrRefs != null) && (mKeyAttrRefs.length == 0)) {
                    // the key attributes are needed to find the rows of the passivated transients
                    if (Diagnostic.isOn())
                      Diagnostic.println("*** ViewObject:"+getName()+" with no Key Attribute found on activation! ***" );
                    throw new JboException(CSMessageBundle.class,
                                           "25052",
                                           new Object[] { getName() });
                }
                // The default row set goes through the two-argument overload, so an override of
                // that overload also takes effect during activation.
                if (vrs.isDefaultRS()) {
                  activateTransients((ViewAttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[size]),
                                     parent);
                } else  {
                  activateTransients(vrs,
                                     (ViewAttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[size]),
                                     parent);
                }
            }
        }
    }

    /**
     * Updates the row identified by the key values in the given XML element.
     */
    public void readRowXML(Element rowElt, int depthCount) {
        boolean oldKey = false;
        final ViewObjectImpl vo = (ViewObjectImpl)getViewObject();
        AttributeDefImpl[] keyAttrs = (AttributeDefImpl[])vo.getKeyAttributeDefs();
        Object[] values = new Object[keyAttrs.length];
        for (int i = 0; i < keyAttrs.length; i++) {
            Object val = null;
            NodeList nl =
                ((XMLElement)rowElt).getChildrenByTagName(keyAttrs[i].getXMLElementTag() +
                                              "-Old");
            // An "-Old" element wins over the plain element and marks the whole key as old for
            // updateRowFromXML. If neither element is present, that key part stays null.
            if (nl.getLength() > 0) {
                oldKey = true;
                val =
                        keyAttrs[i].getXMLContentValue((Element)nl.item(0),
                                                       false);
            } else {
                nl =
                        ((XMLElement)rowElt).getChildrenByTagName(keyAttrs[i].getXMLElementTag());
                if (nl.getLength() > 0) {
                    val =
                            keyAttrs[i].getXMLContentValue((Element)nl.item(0),
                                                           false);
                }
            }
            values[i] = val;
        }
        // At most one row is looked up. When none matches, updateRowFromXML gets a null row.
        Row[] rows = findByKey(new Key(values), 1);
        Object ex =
            ViewRowImpl.updateRowFromXML(mViewRowSet, depthCount,
                                           rowElt,
                                           (AttributeDefImpl[])mAttrDefs,
                                           oldKey,
                                           (ViewRowImpl)((rows.length > 0) ?
                                               rows[0] : null),
                                           false, null, false);
        // updateRowFromXML reports a failure by returning it, not by throwing. Only a returned
        // JboException is raised here, and any other returned value is ignored.
        if (ex instanceof JboException)
            throw (JboException)ex;
    }

    /**
     * Reads a row from an element, first transforming it with the given
     * stylesheet, if any.
     */
    public void readRowXML(Element elem, int depthCount,
                           XSLStylesheet xslt) {
        if (xslt != null) {
            XMLDocument doc = new XMLDocument();
            // The element is detached from its own tree for good before the transform. appendChild
            // can refuse a node owned by another document, so adoptNode is the fallback.
            elem.getParentNode().removeChild(elem);
            try {
                doc.appendChild(elem);
            } catch (Exception ex) {
                doc.appendChild(doc.adoptNode(elem));
            }
            doc = JboXMLUtil.processXSL(doc, xslt);
            elem = doc.getDocumentElement();
        }
        readRowXML(elem, depthCount);
    }

    public void setQueryOptimizerHint(String hintText) {
        setQueryHint(hintText);
    }
   
    public String getQueryOptimizerHint() {
        return getQueryHint();
    }

    public void dumpQCs()
    {
      System.out.println("!!! ViewObject "+getName());
      // Prints the row filter of every cached QueryCollection to standard output.
      Enumeration elms = mQCs.elements();
      for (  ; elms.hasMoreElements();)
      {
          QueryCollection qc = (QueryCollection)elms.nextElement();
          RowFilter rowFilter = qc.getRowFilter();
          System.out.println("%%%%%%% qc.rowFilter "+rowFilter);
      }
    }

    /**
     * Finds a row in the cached QueryCollection for the given row filter values,
     * falling back to a key lookup in the row set.
     * 
     * @param rowFilterValues values identifying the QueryCollection to find it in.
     * @param key The key of the record to find in the QueryCollection.
     * @param rowHandle the row handle, used when the key is null.
     * @return the row found, or null
     */
    public Row findRowInQCs(Object[] rowFilterValues,
                                     Key key, Object rowHandle) {
        RowFilter rowFilter = buildRowFilter(rowFilterValues);
        QueryCollection qc = getCachedQueryCollection(rowFilter);
        ArrayList rowArr = null;
        Row r = null;
        if (qc != null) 
        {
          // A null key means the row is found by rowHandle, which must be an Integer. If no
          // storage matches, the method falls through to the key lookup below.
          if (key.isNull()) {
            ViewRowStorage rowStorage = qc.getRowStorageFromId(((Integer)rowHandle).intValue());
            if (rowStorage != null) 
                return rowStorage.getRowImpl();
          } else {
            rowArr = qc.findByKey(null, key, 1);
            if (((rowArr == null) || (rowArr.size() == 0)) && 
                (qc != null))
              {
              // Rows recorded in the new-row tracker are searched when the normal key lookup finds
              // nothing.
              r = NewRowTracker_findRow(qc, key);
              if (r != null)
                return r;
              }
          }
        }
        if ((rowArr != null) && (rowArr.size() != 0)) {
            r = (Row)rowArr.get(0);
        } else {
            // Without a cached QueryCollection, the key is retrieved from the default row set.
            ViewRowSetImpl vrs =
                qc == null ? getDefaultRowSet() : qc.getRowSetImpl();
            Row[] rows = retrieveByKey(vrs, key, 1, true);
            if ((rows != null) && (rows.length > 0))
                r = rows[0];
        }
        return r;
    }

    /*
     * Returns the attribute definitions with the given names, or all of
     * them if names is null.
     */
    ViewAttributeDefImpl[] getViewAttrDefsFromNames(String[] names)
    {
        ViewAttributeDefImpl[] allAttrs = getViewAttributeDefImpls();
        if (names == null) return allAttrs;
        ArrayList al = new ArrayList(names.length);
        for (int i=0; i<names.length; i++)
        {
            // Names with no matching attribute are dropped, so the result can be shorter than
            // names. Its order follows names, and a repeated name repeats the attribute.
            String name = names[i].intern();
            for (int j=0; j<allAttrs.length; j++)
            {
                if (allAttrs[j].getName().equals(name))
                {
                    al.add(allAttrs[j]);
                    break;
                }
            }

        }
        return (ViewAttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[al.size()]);
    }

    /**
     * Activates the iterator state of the default row set.
     */
    public void activateIteratorState(Element node,
                                      boolean clearIteratorState) {
        getDefaultRowSet().activateIteratorState(node, clearIteratorState);
    }

    protected ViewRowImpl activateCurrentRow(
                                             ViewRowSetIteratorImpl vrsi,
                                             ViewRowSetImpl vrs, Key key) {
        ViewRowImpl r = null;
        // The row set's own lookup is tried first, then findByKey. Anything other than exactly one
        // match, or an exception, leaves the result null.
        r = (ViewRowImpl)vrs.getRow(key);
        if (r == null) {
            try {
                Row[] rows = vrs.findByKey(null, key, 1, true, false);
                if (rows.length == 1)
                    r = (ViewRowImpl)rows[0];
                else {
                    if (Diagnostic.isOn())            
                        Diagnostic.println("Activation Warning: Failed to reset currency to row with key:"+key);            
                    }            
            } catch (JboException e) {
                if (Diagnostic.isOn())            
                    Diagnostic.println("Activation Warning: Ignoring exception from findByKey during activateCurrentRow");            
            }            
        }
        return r;
    }

    private IteratorStateHolder getIteratorState(ViewRowSetImpl vrs)
    {
      IteratorStateHolder iteratorState=null;
      if (vrs!=null)
        iteratorState = vrs.getIteratorState();
      return iteratorState;
    }

    // This is used to keep track of the QC index in the mNewRowTracker
    class NewRowTracker {
        // index of the row in the QC
        int mIndex;
        ViewRowImpl mRow;

        NewRowTracker(int index, ViewRowImpl row) {
            mIndex = index;
            mRow = row;
        }
    }

    /**
     * Keeps each tracker's mIndex in step with the QueryCollection after a row leaves it. The list
     * is walked from the end. Entries after the removed row's entry, with mIndex at or above
     * index, move down by one, but never below 0. Entries before it are left alone. Example:
     * [(2,A),(5,B),(7,C)] with A removed at 2 gives [(4,B),(6,C)]. If the row is not tracked,
     * every entry with mIndex >= index moves down.
     */
    void NewRowTracker_removeAndAdjust(QueryCollection qc,
                                                ViewRowImpl row, int index) {
        ArrayList al = qc.mNewRowTracker;
        int size = al.size();
        boolean notFound = true;
        for (int i = size - 1; i >= 0; i--) {
            ViewObjectImpl.NewRowTracker newRowTracker =
                (ViewObjectImpl.NewRowTracker)al.get(i);
            if (newRowTracker.mRow == row) {
                notFound = false;
                al.remove(i);
                // The list is dropped once it is empty, so the null checks in
                // NewRowTracker_findRow and doPassivateSettings skip this QueryCollection.
                if (al.size() == 0)
                    qc.mNewRowTracker = null;
            } else if ((index <= newRowTracker.mIndex) && (notFound)) {
                if (newRowTracker.mIndex > 0) {
                    newRowTracker.mIndex--;
                }
            }
        }
    }

    // Look for a row in the List of rows being tracked; return the row if found
    ViewRowImpl NewRowTracker_findRow(QueryCollection qc, Key key) {
        ArrayList al = qc.mNewRowTracker;
        if ((al != null) && (al.size() != 0)) {
            int size = al.size();
            boolean notFound = true;
            for (int i = size - 1; i >= 0; i--) {
                ViewObjectImpl.NewRowTracker newRowTracker =
                    (ViewObjectImpl.NewRowTracker)al.get(i);
                if (newRowTracker.mRow.getKey().equals(key))
                    return newRowTracker.mRow;
            }
            return null;
        }
        return null;
    }


    /**
     * Writes the query definition of this view object into a "Dyn" element.
     */
    XMLElement passivateDynamicInfo(XMLDocument doc)    {
        XMLElement node;
        node = (XMLElement)doc.createElement("Dyn");
        Node pNode;
        Node qNode;

        // For a full SQL definition, only the query text is stored. Otherwise the entity name and
        // the select, from, where and order by clauses are stored separately.
        if (mViewDef.isFullSql()) {
            pNode = doc.createElement("Se");
            qNode = doc.createCDATASection("Se");
            String s = getUserDefinedQuery();
            // A user-defined query takes precedence over the definition's query.
            if (s == null)
                s = mViewDef.getQuery();
            qNode.setNodeValue(s);
            pNode.appendChild(qNode);
            node.appendChild(pNode);
        }
        else {
            final ViewDefImpl vd = mViewDef;
            EntityReference er;
            pNode = doc.createElement("EO");
            qNode = doc.createCDATASection("EO");
            // When there is no first entity reference, the "EO" section stays empty.
            if ((er = vd.getEntityReference(0)) != null)
                qNode.setNodeValue(er.getEntityDef().getFullName());
            pNode.appendChild(qNode);
            node.appendChild(pNode);

            pNode = doc.createElement("Se");
            qNode = doc.createCDATASection("Se");
            qNode.setNodeValue(vd.mSelect);
            pNode.appendChild(qNode);
            node.appendChild(pNode);

            pNode = doc.createElement("Fr");
            qNode = doc.createCDATASection("Fr");
            qNode.setNodeValue(vd.mFrom);
            pNode.appendChild(qNode);
            node.appendChild(pNode);

            pNode = doc.createElement("Wh");
            qNode = doc.createCDATASection("Wh");
            qNode.setNodeValue
              (vd.mWhere!=null ? vd.mWhere : "%null%");
            pNode.appendChild(qNode);
            node.appendChild(pNode);

            pNode = doc.createElement("Or");
            qNode = doc.createCDATASection("Or");
            qNode.setNodeValue
                (vd.getOrderByClause()!=null ? vd.getOrderByClause() : "%null%");
            pNode.appendChild(qNode);
            node.appendChild(pNode);
        }
        return node;
    }

    /**
     * hook method for developers to use
     */
    protected void prepareForActivation(Element amNode)
    {
    }

    /**
     * hook method for developers to use
     */
    protected void prepareForPassivation(Document out,
                                         Element parent)
    {
    }

    /**
     * Writes the settings of this view object and of its row sets for passivation.
     */
    void doPassivateSettings(XMLDocument doc, XMLElement node)  {
        prepareForPassivation(doc, node);
        XMLElement el;
        // Key attribute indexes are written only when the primary key attributes were changed.
        if (mKeyModified)
        {
            el = (XMLElement)doc.createElement("Attrs");
            ViewAttributeDefImpl[] ads = mKeyAttrRefs;
            int count = ads.length;
            for (int i = 0; i < count; i++) {
                XMLElement e =
                    (XMLElement)doc.createElement("a");
                e.appendChild(doc.createTextNode(new Integer(ads[i].mIndex)
                                                   .toString()));
                el.appendChild(e);
            }
            node.appendChild(el);
        }
        // "sig" and "qf" are always written. "acr", "ms", "fm", "fs" and "mk" are written only
        // when they differ from the view definition.
        node.setAttribute("sig", new Long(mSignature).toString());
        node.setAttribute("qf", new Integer(mQueryChanged).toString());
        // only store the accessor retention flag when it differs from the definition
        if (mViewDef.isViewLinkAccessorRetained() !=
            isViewLinkAccessorRetained()) {
            node.setAttribute("acr",
                                new Boolean(isViewLinkAccessorRetained()).toString());
        }
        ViewCriteria[] vcs = getAllViewCriterias();
        if (((vcs != null) && (vcs.length > 0))) {
            for (int i = 0; i < vcs.length; i++) {
                ViewCriteria vc = vcs[i];
                // Only view criteria marked dirty are passivated.
                if (vc.isDirty())
                    vc.passivate(doc, node);
            }
        }
        String str =
                JboXMLUtil.serializeStrings(getApplyViewCriteriaNames());
        if ((str != null) && (str.length() > 0))
            node.setAttribute("avcs", str);
        Node vnode;
        if ((str = mWhere) != null && (str.length() > 0)) {
            vnode = doc.createElement("Wh");
            Node cdata = doc.createCDATASection("Wh");
            cdata.setNodeValue(str);
            vnode.appendChild(cdata);
            node.appendChild(vnode);
        }
        if ((str = mOrderBy) != null && (str.length() > 0)) {
            vnode = doc.createElement("Or");
            Node cdata = doc.createCDATASection("Or");
            cdata.setNodeValue(str);
            vnode.appendChild(cdata);
            node.appendChild(vnode);
        }
        if (mUserDefinedQuery != null) {
            vnode = doc.createElement("uq");
            Node cdata = doc.createCDATASection("uq");
            cdata.setNodeValue(mUserDefinedQuery);
            vnode.appendChild(cdata);
            node.appendChild(vnode);
        }
        VariableValueManager vmgr = getVariableManager();
        if (vmgr != null) {
            str = vmgr.getPassivatableVariables();
            if (str != null && str.length() > 0) {
                vnode = doc.createElement("vars");
                Node cdata = doc.createCDATASection("vars");
                cdata.setNodeValue(str);
                vnode.appendChild(cdata);
                node.appendChild(vnode);
            }
        }
        // The default row set is written into this node itself. The current row it returns is
        // needed further down for the "cd" custom state, so this call must come first.
        ViewRowImpl currentRow =
            doPassivateSettings(null, mViewRowSet, doc, node, true);
        ViewDefImpl vdef = mViewDef;
        if (mMaxFetchSize != vdef.getMaxFetchSize())
            node.setAttribute("ms", new Integer(mMaxFetchSize).toString());
        if (mFetchMode != vdef.getFetchMode())
            node.setAttribute("fm", new Byte(mFetchMode).toString());
        if (mFetchSize != vdef.getFetchSize())
            node.setAttribute("fs", new Short(mFetchSize).toString());
        if (mManageRowsByKey != vdef.isManageRowsByKey()) {
            node.setAttribute("mk",
                                new Boolean(mManageRowsByKey).toString());
        }
        for (int i = 0; i < mRowSets.size(); i++) {
            ViewRowSetImpl vrs =
                (ViewRowSetImpl)mRowSets.elementAt(i);
            // Row sets that were collected away (null), have passivation disabled, or are the
            // default set are skipped. The default set is already written above.
            if (vrs != null && vrs.isPassivationEnabled() &&
                !vrs.isDefaultRS()) {
                XMLElement el2 =
                    (XMLElement)doc.createElement("RS");
                el2.setAttribute("Name", vrs.getName());
                doPassivateSettings(null, vrs, doc, el2, false);
                node.appendChild(el2);
            }
        }
        XMLElement customNode = (XMLElement)doc.createElement("cud");
        // Custom state
        passivateState(doc, customNode);
        // The "cud" node is kept only if passivateState added something to it.
        if (customNode.getChildNodes().getLength() > 0)
            node.appendChild(customNode);
        customNode = (XMLElement)doc.createElement("cd");
        // Custom state for the current row
        passivateState(currentRow, doc, customNode);

        // handle new row tracker
        if (mQCs != null) {
            // Only QueryCollections keyed by a RowFilterKey and still holding tracked new rows are
            // written. They go into the same "cd" node as the current-row state.
            for (Enumeration it = mQCs.keys(); it.hasMoreElements(); ) {
                RowFilter rf = (RowFilter)it.nextElement();
                QueryCollection qc = (QueryCollection)mQCs.get(rf);
                if ((qc.mNewRowTracker != null) &&
                    (rf instanceof RowFilterKey)) {
                    passivateNewRowTracker(qc, (RowFilterKey)rf, doc,
                                           customNode);
                }
            }
        }

        // "cd" is appended if either the current-row hook or the tracker entries put anything into
        // it.
        if (customNode.getChildNodes().getLength() > 0)
            node.appendChild(customNode);
    }

}

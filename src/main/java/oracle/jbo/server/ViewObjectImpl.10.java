package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidParamException;
import oracle.jbo.Key;
import oracle.jbo.ReadXMLException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.RowReadXMLException;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.jbo.domain.NullValue;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class ViewObjectImpl
        extends ComponentObjectImpl
        implements ViewCriteriaClauseBuilder, RowMatchBindValueSupplier,
                   ViewCriteriaManager, ViewObjectDynAttr, WSRowSetIteratorMarshaller, WSRowSetMarshaller,
                   TransactionPostListener, TransactionListener, EntityListener, ViewObject {
    protected ViewDefImpl mViewDef;

    protected String mUserDefinedQuery;

    protected ViewAttributeDefImpl[] mAttrDefs;

    protected ViewAttributeDefImpl[] mKeyAttrRefs;

    private HashSet mNewSelectAttrNameSet;

    boolean bPassivate;
  
    private int mDynAttrCount;

    private int mDynAttrOffset;

    private ViewRowSetImpl mByKeyFinderRS;

    private boolean mAllWhereFragments;

    class RowNodeFilter implements NodeFilter {
        private Node mVoNode;

        private String mRowNodeName;

        RowNodeFilter(Node voNode, String rowNodeName) {
            mVoNode = voNode;
            mRowNodeName = rowNodeName;
        }

        public short acceptNode(Node candidateNode) {
            short action = FILTER_SKIP;
            String name = candidateNode.getNodeName();

            // Only direct element children of the view object node with the row tag name are
            // accepted. Row elements nested deeper, such as detail rows, are skipped.
            if ((candidateNode.getNodeType() == Node.ELEMENT_NODE) &&
                    mVoNode.equals(candidateNode.getParentNode()) &&
                    name.equals(mRowNodeName)) {
                action = FILTER_ACCEPT;
            }
            return action;
        }
    }

    /**
     * Adds a view link accessor attribute to this view object.
     */
    protected void createViewLinkAccessor(String accrName, String voName,
                                          ViewLink vl,
                                          ViewObject master,
                                          ViewObject detail) {

        initViewAttributeDefImpls();
        // Returns without adding anything when the view object has no attribute definitions.
        if (mAttrDefs == null) {
            return; // no view defs in VO
        }
        ViewLinkImpl vlImpl = (ViewLinkImpl)vl;
        ViewLinkDefImpl vlDef = vlImpl.getViewLinkDef();
        AssociationDefImpl assocDesc = null;

        // 1. create the AssociationDefImpl
        assocDesc = new AssociationDefImpl(accrName, null, RowIterator.class);
        assocDesc.setAssociation(vlDef);
        assocDesc.setEndName(((ViewObjectImpl)master).getViewDef().getName());
        assocDesc.setOtherEndName(((ViewObjectImpl)detail).getViewDef().getName());
        assocDesc.setAssociationVOName(voName);
        // 2. create the ViewAttributeDefImpl object for this accessor
        ViewAttributeDefImpl accrRef =
            new ViewAttributeDefImpl(accrName, null,
                                     assocDesc,
                                     master.getAttributeCount(),
                                     assocDesc.getAttributeKind(), null, false,
                                     null, null, null, null, this);
        // 3. set the accessor reference in the view link object
        vlImpl.setSourceAccessor(accrRef);
        addAttrDef(accrRef);
        // This is read after addAttrDef, so length - 1 comes from the updated array. The offset is
        // recorded once, for the first accessor added, and the count grows with each one.
        if (mDynAttrOffset == -1)
            mDynAttrOffset = mAttrDefs.length - 1;
        ++mDynAttrCount;
    }

    public AttributeDef findViewLinkAccessor(ViewLink vl) {
        initViewAttributeDefImpls();
        if (mAttrDefs == null) {
            return null; // no view defs in VO
        }
        ViewLinkImpl vlImpl = (ViewLinkImpl)vl;
        ViewLinkDefImpl vlDef = vlImpl.getViewLinkDef();
        if (vlDef == null) {
            Diagnostic.ASSERT(false,
                              new StringBuffer("View link definition is null for view link: ").append(vlImpl.getName()).toString());
        }

        for (int i = 0; i < mAttrDefs.length; i++) {
            ViewAttributeDefImpl vad = mAttrDefs[i];
            boolean isVLReversed = vlImpl.isReversedUsage();
            boolean isAccReversed = vad.isReverseAccessor();
            // Matching rule: when this VO is the link's source, the accessor's reversed flag must
            // equal the link's reversed usage. When it is the destination, the two flags must
            // differ.
            if (vad.findViewLinkDefImpl() == vlDef) {
                if (vlImpl.getSource() == this) {
                    if (!isVLReversed && !isAccReversed ||
                        isVLReversed && isAccReversed) {
                        return vad;
                    }
                } else if (vlImpl.getDestination() == this) {
                    if (!isVLReversed && isAccReversed ||
                        isVLReversed && !isAccReversed) {
                        return vad;
                    }
                }
            }

        }
        return null;
    }

    boolean hasQuery() {
        // With runtime SQL generation there is always a query. Otherwise one is needed from the
        // definition or from a user-defined query.
        if (isRuntimeSQLGeneration()) {
            return true;
        }
        if (!mViewDef.hasQuery() && mUserDefinedQuery == null) {
            return false;
        }

        return true;
    }

    public ViewRowSetImpl getByKeyFinderRS() {
        return mByKeyFinderRS;
    }
    
    private void setUseOnlyUsageWhere(boolean flag) {
      // mAllWhereFragments always holds the inverse of flag. The query is marked changed only when
      // the stored value actually flips, so repeated calls with the same flag do not force a
      // re-query.
      if (flag == mAllWhereFragments) {
      mAllWhereFragments = !flag;
      setQueryAsChanged(true);  
      }
    }

    void removeFinderRowSet() {
        // The reference is cleared so the next retrieveByKey builds a fresh finder VO.
        if (mByKeyFinderRS != null) {
            ViewObject byKeyFinderVO = mByKeyFinderRS.getViewObject();
            if (byKeyFinderVO != null) {
                byKeyFinderVO.remove();
            }
            mByKeyFinderRS = null;
        }
    }

    /**
     * create a new VO with the same def as this VO
     */
    protected ViewObjectImpl createFinderVO(String suffix) {
        String findKeyVOName = ((JboNameUtil.getInstNameFromDefName(getViewDef().getName())) + suffix);

        // create a new instance of my VO
        ViewObjectImpl finderVO = (ViewObjectImpl)((ApplicationModuleImpl)getApplicationModule()).createViewObject(findKeyVOName,
                                                                                                                  getViewDef());
        // The finder is internal and excluded from passivation.
        finderVO.setInternal(true);
        finderVO.bPassivate = false;
        initViewAttributeDefImpls();
        // in case that there is runtime SQL generation, make sure we copy over
        // the attributes selected from the original view definition.       
        if (isRuntimeSQLGeneration()) {
            // The finder selects the same attributes as this VO. It uses the explicit selection
            // set when there is one, otherwise the attributes marked selected. An empty list
            // leaves the finder's selection untouched.
            String[] attrNames = null;
            if (mNewSelectAttrNameSet == null) {
                ArrayList selectList = new ArrayList();
                for (ViewAttributeDefImpl attrDef : mAttrDefs) {
                    if(attrDef.isSelected()) {
                        selectList.add(attrDef.getName());
                    }
                }
                attrNames = (String[])selectList.toArray(new String[selectList.size()]);
            } else {
                attrNames = (String[])(mNewSelectAttrNameSet.toArray(new String[mNewSelectAttrNameSet.size()]));
            }
            if (attrNames != null && attrNames.length > 0) {
                finderVO.resetSelectedAttributeDefs();
                finderVO.selectAttributeDefs(attrNames);
            }
        }
        return finderVO;
    }

    protected Row[] retrieveByKey(ViewRowSetImpl rs, Key key, int maxNumOfRows) {
        return retrieveByKey(rs, key, maxNumOfRows, false);
    }

    protected Row[] retrieveByKey(ViewRowSetImpl rs, Key key, int maxNumOfRows, boolean skipWhere) {
        return retrieveByKey(rs, null, key, maxNumOfRows, skipWhere);
    }
    
    // internal use this method
    protected Row[] retrieveByKey(ViewRowSetImpl rs, String keyName, Key key, int maxNumOfRows, boolean skipWhere) {
        int bindingStyle = getBindingStyle();

        ViewObjectImpl byKeyFinderVO;

        // The finder VO is created once and reused until removeFinderRowSet clears it. Where
        // variables are copied only at creation, with their default values.
        if (mByKeyFinderRS == null) {
            byKeyFinderVO = createFinderVO("_findByKey_");
            byKeyFinderVO.getAttributeCount();

            byKeyFinderVO.mKeyAttrRefs = mKeyAttrRefs;
            if (bindingStyle == 2) {
                VariableValueManager varMgr = getVariableManager();
                if (varMgr != null) {
                    // get all the user defined variables
                    Variable[] vars = varMgr.getVariablesOfKind("where");
                    if(vars!=null){
                      for (int j = 0; j < vars.length; j++) {
                          Variable variable = vars[j];
                          byKeyFinderVO.defineNamedWhereClauseParam(variable.getName(), variable.getDefaultValue(),
                                                                    (int[])variable.getExtendedData());
                      }
                    }
                }
            }
        } else {
            byKeyFinderVO = (ViewObjectImpl)mByKeyFinderRS.getViewObject();
        }
        // Applied on every lookup, because the finder VO is reused across calls with different
        // skipWhere values.
        byKeyFinderVO.setUseOnlyUsageWhere(skipWhere);
        
        // entity references of the view definition
        EntityReference[] eRefs = getViewDef().getEntityReferences();
        StringBuffer buf = new StringBuffer(100);
        // add the where clause stuff
        rs.setExecuteMaster(true);
        boolean appendAND = false;
        Object[] oParams = null;
        int noBindVars = 0;
        // The source's where clause, view criteria and association clause are copied only when
        // they are not skipped, or when the query is full SQL.
        if (!skipWhere || isFullSql()) {
          oParams = rs.getParameters(false);
          String userWhere = getWhereClause();
          if (userWhere != null && userWhere.length() > 0) {
              buf.append(userWhere);
              appendAND = true;
          }

          String clause = getViewCriteriaClause();
          if (clause != null && clause.length() > 0) {
              buf.append(appendAND ? " AND " : "").append(clause);
              appendAND = true;
          }

          // Association clause bind numbering starts after the row set's existing where-clause
          // parameters.
          noBindVars = rs.getWhereClauseParams().length;
          clause = getAssociationClause(noBindVars);
          if (clause != null && clause.length() > 0) {
              buf.append(appendAND ? " AND " : "").append(clause);
              appendAND = true;
          }
        }
        // now append in the values into the byKeyFinder VO:
        Object[] keyValues = key.getKeyValues();
        // use the key attribute defs instead of the
        // LinkedViewObject attribute defs
        AttributeDefImpl[] keyAttrs = (AttributeDefImpl[])getAltKeyAttrDefs(keyName);

        // Eliminate null key values
        ArrayList eKeyValues = new ArrayList(keyValues.length);
        boolean isNullIncluded = false;
        // Key placeholders are numbered after every current row set parameter, not just the
        // where-clause ones. With 2 parameters, the first key column binds as :3 and the next as
        // :4, matching the order the values are set below.
        if (oParams != null) {
            noBindVars = oParams.length;
        }
        // A null key value adds no condition and no bind value. It only sets isNullIncluded. A
        // NullValue adds "IS NULL" with no bind value. Only other values are collected into
        // eKeyValues.
        for (int j = 0; j < keyValues.length; j++) {
            if (keyValues[j] != null) {
                if (j < keyAttrs.length) {
                    String colName = ((ViewAttributeDefImpl)keyAttrs[j]).getColumnNameForQuery();

                    // Qualified column names, and under full SQL a column name equal to its alias,
                    // are written as they are. Every other column name is wrapped in double
                    // quotes.
                    if (colName.indexOf('.') > 0 ||
                        (isFullSql() &&
                         colName.equals(((ViewAttributeDefImpl)keyAttrs[j]).getAliasName()))) {
                        buf.append((appendAND ? " AND " : ""))
                           .append(colName);
                    } else {
                        buf.append((appendAND ? " AND " : ""))
                           .append("\"")
                           .append(colName)
                           .append("\"");
                    }
                    appendAND = true;

                    if (keyValues[j] instanceof NullValue) {
                        buf.append(" IS NULL");
                        isNullIncluded = true;
                    } else {
                        if (bindingStyle == 1 ||
                            bindingStyle == 2) {
                            buf.append(" = :")
                               .append(++noBindVars);
                        } else
                            buf.append(" = ?");
                        eKeyValues.add(keyValues[j]);
                    }
                } else {
                    // Only a non-null key value beyond the alternate key's attribute count is
                    // rejected. Extra null values are silently skipped.
                    throw new InvalidParamException(CSMessageBundle.class,
                                                    "25043",
                                                    new Object[] { keyValues[j],
                                                                   new Integer(j),
                                                                   getName() });
                }
            } else {
                isNullIncluded = true;
            }
        }
        byKeyFinderVO.setWhereClause(buf.toString());
        // The first lookup uses the finder's default row set. Each later lookup creates a new row
        // set and replaces the reference.
        if (mByKeyFinderRS == null)
            mByKeyFinderRS = byKeyFinderVO.getDefaultRowSet();
        else
            mByKeyFinderRS =
                    byKeyFinderVO.createViewRowSet(null, false);

        mByKeyFinderRS.setAssociationConsistent(false);
        // Clear existing params.
        mByKeyFinderRS.setWhereClauseParams(null);
        // Get current params if it has set params
        if (oParams != null || eKeyValues.size() > 0) {
            int paramIndex = 0;
            // Parameters are set in the same order the placeholders were written: the source row
            // set's parameters first, then the non-null key values. Changing either order
            // misaligns values with placeholders.
            for (int j = 0; oParams != null && j < oParams.length; j++) {
                if (bindingStyle != 2) {
                    mByKeyFinderRS.setWhereClauseParam(paramIndex++,
                                                       oParams[j]);
                } else {
                    // Under binding style 2 each parameter is a two-element array holding the
                    // variable name and then its value.
                    String varName = (String)((Object[])oParams[j])[0];
                    Object varValue = ((Object[])oParams[j])[1];
                    VariableValueManager varMgr =
                        mByKeyFinderRS.getVariableManager();
                    // if the key structure already defines a variable with the
                    // given name, then reuse it, else create the new variable
                    if (varMgr == null ||
                        varMgr.lookupVariable(varName) == null)
                        mByKeyFinderRS.defineNamedWhereClauseParam(varName,
                                                                   null, null);
                    mByKeyFinderRS.setNamedWhereClauseParam((String)((Object[])oParams[j])[0],
                                                            ((Object[])oParams[j])[1]);
                    ++paramIndex;
                }
            }
            // Merge in the key params.
            for (int j = 0; j < eKeyValues.size(); j++) {
                mByKeyFinderRS.setWhereClauseParam(paramIndex++,
                                                   eKeyValues.get(j));
            }
        }

        byKeyFinderVO.setOrderByClause(getOrderByClause());
        mByKeyFinderRS.setRangeSize(maxNumOfRows);
        byKeyFinderVO.setMaxFetchSize(-1);
        mByKeyFinderRS.executeQuery();
        Row[] foundRows = mByKeyFinderRS.getAllRowsInRange();
        // When the key had a null part, or the definition has no entity references, the rows in
        // range are returned as fetched. Otherwise they are matched again through findByKey on the
        // finder row set.
        return (isNullIncluded || eRefs == null) ? foundRows : mByKeyFinderRS.findByKey(keyName, key, maxNumOfRows, skipWhere, true);
    }
    
    /**
     * A view object or row set is reduced to its default iterator. Any other argument is cast
     * directly, so null returns null and other types fail the cast.
     */
    public static ViewRowSetIteratorImpl getImplObject(Object rsi) {
        ViewRowSetIteratorImpl rvrsi = null;
        if (rsi instanceof ViewObjectImpl) {
            rvrsi = ((ViewObjectImpl)rsi).getDefaultRowSet().getDefaultRowSetIterator();
        } else if (rsi instanceof ViewRowSetImpl) {
            rvrsi = ((ViewRowSetImpl)rsi).getDefaultRowSetIterator();
        } else {
            rvrsi = (ViewRowSetIteratorImpl)rsi;
        }
        return rvrsi;
    }

    public final String createXMLDefinition(int depthCount) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter p = new PrintWriter(stringWriter);
        // This produces "<!ELEMENT tag (...+)>" from a new row set. The definitions table is sized
        // to the attribute count plus two.
        StringBuffer dtdStr = new StringBuffer("<!ELEMENT ").append(getXMLElementTag()).append(" (").append(printXMLDefinition((RowSetImpl)createViewRowSet(null,
                                                                                                                                                              false),
                                                                                                                                new Hashtable(getAttributeDefs().length +
                                                                                                                                              2),
                                                                                                                                p,
                                                                                                                                depthCount)).append("+)>");
        p.println(dtdStr);
        stringWriter.flush();
        return stringWriter.toString();
    }
    
    ViewRowSetImpl createSecondaryRowSetForWriteXML(ViewRowSetImpl vrs) {
        ViewRowSetImpl newRs = createViewRowSet(null, false);
        QueryCollection qc = vrs.mQC;
        // Rows are captured before executeQuery because the new row set may share the same query
        // collection. When it is shared, copies are inserted; when it is separate, the original
        // rows are inserted.
        ArrayList vec = new ArrayList(5);
        if (qc != null && qc.getRowCount() > 0) {
            for (int i = 0; i < qc.getRowCount(); i++) {
                vec.add(qc.get(i));
            }
        }
        // Do a no arg executeQuery to get everything as well as avoid
        // changing the unexecuted state or an RS that has a user defined query.
        newRs.executeQuery();
        boolean notSharedColl = ((newRs.mQC) != (vrs.mQC));
        for (int i = 0; i < vec.size(); i++) {
            newRs.insertRow(notSharedColl ? (Row)vec.get(i) : newRs.makeRowCopy((ViewRowImpl)vec.get(i)));
        }
        newRs.setForwardOnly(true);
        return newRs;
    }

    public Node writeXML(long options, HashMap voAttrRules) {
        XMLDocument xmlDoc = new XMLDocument();
        voAttrRules =
ViewRowImpl.validateVOAttrXMLRules(getViewDef().getFullName(), voAttrRules);
        ViewRowSetImpl vrs = getDefaultRowSet();
        Node voNode = xmlDoc.createElement(getXMLElementTag());

        xmlDoc.appendChild(voNode);
        appendXMLElementNodes(vrs, xmlDoc, voNode, -2, options, voAttrRules);
        // The root element is removed from its document so the caller receives it without a
        // parent.
        Node retNode  = xmlDoc.getDocumentElement();
        retNode.getParentNode().removeChild(retNode);
        return retNode;
    }


    public Node writeXML(int depthCount, long options, XSLStylesheet xslt) {
        return JboXMLUtil.writeAndProcessXML(this, depthCount, options, xslt);
    }
    
    public Node writeXML(long options, HashMap voAttrMap, XSLStylesheet xslt) {
        return JboXMLUtil.writeAndProcessXML(this, options, voAttrMap, xslt);
    }

    public final Node writeXML(int depthCount, long options) {
        XMLDocument xmlDoc = new XMLDocument();
        ViewRowSetImpl vrs = getDefaultRowSet();
        Node voNode = xmlDoc.createElement(getXMLElementTag());

        xmlDoc.appendChild(voNode);
        appendXMLElementNodes(vrs, xmlDoc, voNode, depthCount, options);
        Node retNode  = xmlDoc.getDocumentElement();
        retNode.getParentNode().removeChild(retNode);
        return retNode;
    }

    protected String printXMLDefinition(RowSetImpl rs,
                                        Hashtable allDefs,
                                        PrintWriter pw, int depthCount) {
        return rs.printXMLDefinition(allDefs, pw,  depthCount);
    }

    protected void appendXMLElementNodes(RowSetImpl rs, Document xmlDoc,
                                         Node voNode, int depthCount, long options, HashMap voAttrMap) {
        rs.getXMLElementNode(xmlDoc, voNode, depthCount, options, voAttrMap);
    }

    protected void appendXMLElementNodes(RowSetImpl rs, Document xmlDoc,
                                         Node voNode, int depthCount, long options) {
        rs.getXMLElementNode(xmlDoc, voNode, depthCount, options, null);
    }

    public final void readXML(Element elem, int depthCount, XSLStylesheet xslt){
        JboXMLUtil.processAndReadXML(this,elem,depthCount,xslt);
    }

    public final void readXML(Element elem, int depthCount) {
        ViewRowSetImpl vrs = getDefaultRowSet();
        // The row set is executed first so key lookups during the update can find existing rows.
        if (!vrs.isExecuted()) {
            vrs.executeQuery();
        }
        updateRowSetFromXML(elem, depthCount, vrs);
    }


    public void readFromXml(XmlDocumentReader reader, Element el) {

        ViewRowSetImpl vrs = getDefaultRowSet();
        if (!vrs.isExecuted()) {
            vrs.executeQuery();
        }

        NodeIterator rowNodeIterator = reader.createRowNodeIterator(this, el);
        // First pass: rows to insert or update. Exceptions from both passes are gathered and
        // thrown together as one ReadXMLException.
        ArrayList exceptions =
            updateRowSetFromXML(el, -2,
                                vrs, reader, rowNodeIterator, false);

        // mark the rows given as deleted with the remove action
        NodeIterator deletedRowIter = reader.createDeletedRowNodeIterator(this,el);
        Element element ;
        while ((element = (Element)deletedRowIter.nextNode())!=null) {
            element.setAttribute("bc4j-action", "remove");
        }
        // rewind iterator
        while (deletedRowIter.previousNode()!= null) {}
        ArrayList deleteExceptions =
            updateRowSetFromXML(el, -2,
                                vrs, reader, deletedRowIter, false);

        if (deleteExceptions.size() > 0 ) {
            exceptions.addAll(deleteExceptions);
        }

        if (exceptions.size() > 0) {
            throw new ReadXMLException(el.getTagName(), exceptions);
        }
    }

    public String getXMLElementTag() {
        // An XML_ELEMENT property on this instance overrides the definition's tag.
        String theName = (String)getProperty("XML_ELEMENT");
        return theName != null ? theName : mViewDef.getXMLElementTag();
    }

    public String getXMLRowElementTag() {
        return mViewDef.getXMLRowElementTag();
    }

    protected void updateRowSetFromXML(Element node, int depthCount,
                                       RowSetImpl rs) {
        updateRowSetFromXML(node, depthCount, rs, false);
    }

    void updateRowSetFromXML(Element node, int depthCount, RowSetImpl rs, boolean bIsCopy) {
        DocumentTraversal doc = (DocumentTraversal)node.getOwnerDocument();
        RowNodeFilter filter =
            new RowNodeFilter(node, getViewDef().getXMLRowElementTag());
        NodeIterator rowNodes =
            doc.createNodeIterator(node, NodeFilter.SHOW_ELEMENT, filter,
                                   false);

        ArrayList jboExceptions =
            updateRowSetFromXML(node, depthCount, rs, null, rowNodes, bIsCopy);


        if (jboExceptions.size() > 0) {
            throw new ReadXMLException(node.getTagName(), jboExceptions);
        }
    }


    ArrayList updateRowSetFromXML(Element node, int depthCount,
                                    RowSetImpl rs,
                                    XmlDocumentReader documentReader,
                                    NodeIterator rowNodes, boolean bIsCopy) {

        AttributeDefImpl[] keyAttrDefs =
            (AttributeDefImpl[])getKeyAttributeDefs();
        Object[] defKeyVals = null;
        // In copy mode every key starts as null. Otherwise defaults come from the row set.
        if (bIsCopy) {
            defKeyVals = new Object[keyAttrDefs.length];
        } else {
            defKeyVals = getDefaultKeyValues(rs);
        }

        Element rowElt = (Element)rowNodes.nextNode();
        AttributeDefImpl[] keyAttrs = new AttributeDefImpl[keyAttrDefs.length];
        System.arraycopy(keyAttrDefs, 0, keyAttrs, 0, keyAttrs.length);
        AttributeDefImpl[] allAttrs = getViewAttributeDefImpls();
        Object[] defKeyValsCopy = new Object[defKeyVals.length];
        ArrayList jboExceptions = new ArrayList(1);
        Key k = null;
        while (rowElt != null) {
            Row[] rows = null;
            boolean oldKey;
            // The defaults are restored for each row so key values read for one row do not carry
            // into the next.
            System.arraycopy(defKeyVals, 0, defKeyValsCopy, 0,
                             defKeyVals.length);
            oldKey =
                    readKeyAttributes(documentReader, rowElt, keyAttrs, defKeyValsCopy);
            k = new Key(defKeyValsCopy);
            if (!k.isNull()) {
                // Asking for at most two rows is enough to tell a unique match from a duplicate.
                rows = rs.findByKey(k, 2);
            }
            // A duplicate key records a TooManyObjectsException for that row and skips it.
            // Processing continues with the next row.
            if (rows != null && rows.length > 1) {
                ArrayList vec = new ArrayList(1);
                vec.add(new TooManyObjectsException(getViewDef().getFullName(),
                                                    k));
                jboExceptions.add(new RowReadXMLException(k, rowElt.getTagName(),
                                                          vec));
            } else {
                // A null key or no match passes a null row to updateRowFromXML.
                Object ret =
                    ViewRowImpl.updateRowFromXML(rs, depthCount, rowElt, allAttrs,
                                                 oldKey,
                                                 (ViewRowImpl)(rows != null &&
                                                               rows.length >
                                                               0 ? rows[0] :
                                                               null),
                                                 true, documentReader, bIsCopy);
                if (ret != null) {
                    RowReadXMLException rex = (RowReadXMLException)ret;
                    // The exception gets its own Key built from the values read for this row.
                    rex.setRowKey(new Key(k.getKeyValues()));
                    jboExceptions.add(ret);
                }
            }

            rowElt = (Element)rowNodes.nextNode();
        }
        // The iterator is detached once all rows are read.
        rowNodes.detach();
        return jboExceptions;
    }



}

package oracle.jbo.server;
import java.util.ArrayList;
import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;

public class ViewObjectImpl extends ComponentObjectImpl implements ViewObject, ViewCriteriaClauseBuilder,
                                                                   RowMatchBindValueSupplier, ViewCriteriaManager,
                                                                   ViewObjectDynAttr, WSRowSetIteratorMarshaller,
                                                                   WSRowSetMarshaller, TransactionPostListener,
                                                                   TransactionListener, EntityListener {
    protected ViewDefImpl mViewDef;
    boolean bPassivate;
    private int mQueryChanged;
    private byte mFetchMode;
    short mFetchSize;
    private long mSignature;
    private boolean mManageRowsByKey;


    /**
     * Writes elemName with "ct" holding the array length and one "arg" child per entry, in order.
     * A null entry, or a pair with a null value, is stored as CDATA "%null%". A null or empty
     * array writes nothing and returns null.
     */
    XMLElement passivateParamArray(XMLDocument doc, XMLElement node, String elemName, Object[] objs) {
        XMLElement paramElt = null;
        if (objs != null && objs.length > 0) {
            ApplicationModuleImpl am = (ApplicationModuleImpl)getApplicationModule();

            paramElt = (XMLElement)doc.createElement(elemName);
            paramElt.setAttribute("ct", "" + objs.length);
            node.appendChild(paramElt);

            XMLElement paramNode = null;
            org.w3c.dom.Node textNode = null;
            Class namedPairClass = new Object[2].getClass();
            for (int i = 0; i < objs.length; i++) {
                paramNode = (XMLElement)doc.createElement("arg");

                if (objs[i] == null) {
                    textNode = doc.createCDATASection("%null%");
                } else {

                    textNode = null;
                    Object objName = null;
                    Object objValue = null;
                    // The class test matches only a plain Object[] (a String[] has a different
                    // class), and any such array is read as a name/value pair through its first
                    // two elements. Other values are written as a bare value.
                    if (namedPairClass != objs[i].getClass()) {
                        objValue = objs[i];
                    } else {
                        // a two element Object array is stored as a name value pair
                        Object[] obj = (Object[])objs[i];
                        objName = obj[0];
                        objValue = obj[1];
                        if (obj[1] == null)
                            textNode = doc.createCDATASection("%null%");
                    }
                    
                    // A pair whose name is null or empty gets no "n" attribute, so activateParams
                    // restores it as a bare value, not a pair.
                    if (objName != null) {
                        String oName = objName.toString();
                        if (oName.length() > 0) {
                            paramNode.setAttribute("n", objName.toString());
                        }
                    }
                    
                    if (textNode == null) {
                        // String values get no "t" attribute because activateParams treats a
                        // missing type as java.lang.String.
                        if (objValue.getClass() != "QC".getClass())
                            paramNode.setAttribute("t", objValue.getClass().getName());
                            
                        textNode = DomainAttributeDef.getXMLContentNode(doc, objValue, true, true);
                    }                    
                  }
                paramNode.appendChild(textNode);
                paramElt.appendChild(paramNode);
            }
            return paramElt;
        }
        return paramElt;
    }

    ViewRowImpl doPassivateSettings(RowSetStateHolder rsh, ViewRowSetImpl rs, XMLDocument doc, XMLElement node,
                                            boolean defRS) {
        ViewRowImpl currentRow = null;
        
        if (rs == null && rsh == null) {
            node.setAttribute("RS", "0");
            return currentRow;
        }
        
        // favor the IteratorStateHolder over the state of the ViewRowSetImpl
        IteratorStateHolder iteratorState = rsh != null ? rsh : getIteratorState(rs);

        if (rs != null) {
            // set new iterator params for execute
            passivateParamArray(doc, node, "exFK", rs.mExecuteParamValues);
            passivateParamArray(doc, node, "exArgs", rs.mExecuteUserParams!=null? rs.mExecuteUserParams.toArray() : null );

            // When params are unchanged, only da="1" is written. On activation, a missing "da"
            // combined with non-empty execute key params marks the params as different.
            if (rs.hasParamsChanged()) {
                if (Diagnostic.isOn())
                    Diagnostic.println(rs.getName()+" passivating with paramsChanged");
                passivateParamArray(doc, node, "fk", rs.mParamValues);
                passivateParamArray(doc, node, "args", rs.getWhereClauseParams());
            } else
                // marks that the params did not change
                node.setAttribute("da", "1");

        } else {
            if (Diagnostic.isOn())
                Diagnostic.println(rsh.mRSName+" passivating with null ViewRowSetImpl (no user params)");
            
            passivateParamArray(doc, node, "exFK", rsh.mExecuteKeyParams);
            passivateParamArray(doc, node, "exArgs", rsh.mExecuteWhereParams);
        
            passivateParamArray(doc, node, "fk", rsh.mKeyParams);
            passivateParamArray(doc, node, "args", rsh.mWhereParams);
        }
        String keyValue = null;
        if (iteratorState != null) {
            node.setAttribute("It", "1");
            if (iteratorState.mCurrentRowKeyStr != null)
                keyValue = iteratorState.mCurrentRowKeyStr;
            // Range size 1 and view link mode 2 are left out, and St is written only for a start
            // of 0 or more. Activation therefore leaves the holder's own values in place for these
            // cases.
            if (iteratorState.mRangeSize != 1)
                node.setAttribute("Sz", Integer.toString(iteratorState.mRangeSize));

            if (iteratorState.mRangeStart > -1)
                node.setAttribute("St", Integer.toString(iteratorState.mRangeStart));

            node.setAttribute("im", Integer.toString(iteratorState.mIterMode));
        } else if (rs != null && rs.getDefaultRowSetIteratorInternal() != null) {
            node.setAttribute("It", "1");
            if (rs instanceof EntityRowSetImpl) {
              EntityRowSetImpl ers = (EntityRowSetImpl)rs;
              EntityRowSetIteratorImpl eri = (EntityRowSetIteratorImpl)ers.getDefaultRowSetIterator();
              currentRow = (ViewRowImpl)eri.getViewRow(ers.getCurrentRow());
            } else
              currentRow = (ViewRowImpl)rs.getCurrentRow();
            if (currentRow != null) {
              Key k = currentRow.getKey();
              if (k != null) {
                keyValue = k.toStringFormat(k.isNull());
              }
            }
            int val = rs.getRangeSize();
            if (val != 1)
                node.setAttribute("Sz", Integer.toString(val));

            val = rs.getRangeStart();
            if (val > -1)
                node.setAttribute("St", Integer.toString(val));

            val = rs.getIterMode();
            node.setAttribute("im", Integer.toString(val));
        }
        
        if (keyValue != null) {
            org.w3c.dom.Node attrElem = doc.createElement("Key");
            org.w3c.dom.Node dataNode = doc.createCDATASection("Key");
            dataNode.setNodeValue(keyValue);
            attrElem.appendChild(dataNode);
            node.appendChild(attrElem);
        }
        
        if (rsh != null) {
            if (rsh.mForwardOnly)
                node.setAttribute("fo", "1");
            
            if (rsh.mViewLinkMode != 2) {
                node.setAttribute("ac", new Byte(rsh.mViewLinkMode).toString());
            }
            if (rsh.mExecuted)
                node.setAttribute("Ex", "1");
            
        } else {
            // rs is non-null here, because the early return covers rs and rsh both being null and
            // this branch runs only when rsh is null.
            if (rs.isForwardOnly())
                node.setAttribute("fo", "1");
            
            if (rs.getViewLinkMode() != 2) {
                node.setAttribute("ac", new Byte(rs.getViewLinkMode()).toString());
            }
            
            // mutually exclusive rowset state holder or rowset passed in to doPassivate
            RowSetStateHolder rsHolder = iteratorState instanceof RowSetStateHolder ? (RowSetStateHolder)iteratorState : null;
            QueryCollection qc = rs.getQueryCollection();
            // In this branch rsh is null, so iteratorState comes from getIteratorState(rs).
            // rsHolder is set only when that result is a RowSetStateHolder.
            boolean isQueryExecuted = iteratorState == null && rs.isExecuted() && qc != null && qc.isExecuted();

            if (rsHolder != null && rsHolder.mExecuted || (isQueryExecuted)) {
                isQueryExecuted = true; // could be from the rsholder 
                // With a working set marshaller, a null row filter and master iterators present,
                // "Ex" is not written even if the query ran.
                if (((ApplicationModuleImpl)getApplicationModule()).getWorkingSetMarshaller() != null &&
                    qc != null && qc.getRowFilter() != null && qc.getRowFilter().isNull()) {
                    ArrayList al = rs.getMasterViewRowSetIteratorsList();
                    if (al != null && al.size() > 0)
                        isQueryExecuted = false; // set false if WS and Cursor initiated.
                }
                if (isQueryExecuted)
                    node.setAttribute("Ex", "1");
            }
        }
        return currentRow;
    }


    void doActivateSettings(XMLElement node, NodeList nl, int index, String masterViewName) {
        // Cached state is cleared first so that attributes missing from the node activate with
        // their default values.
        clearCache(); // set streams etc. to uncreated so have default values activate.
        prepareForActivation(node);
        // Children are consumed strictly in this order: Attrs, VC elements, Wh, Or, uq, vars, the
        // default row set settings, RS elements, then cud. Each element that is absent is skipped.
        // Passivation must emit them in the same order, because a later element is never looked
        // for before an earlier one.
        Node child = nl.item(index);
        if (child != null && child.getNodeName() == "Attrs") {
            index++;
            NodeList keyList = child.getChildNodes();
            int count = keyList.getLength();
            // Fills idx from the last entry backwards, so idx[n] still holds the n-th Attrs child
            // and key attribute order is kept.
            int[] idx = new int[count];
            try {
                while (count > 0) {
                    count--;
                    idx[count] = Integer.valueOf(keyList.item(count).getFirstChild().getNodeValue()).intValue();
                }
                innerSetKeyAttributeDefs(idx);
            } catch (NumberFormatException e) {
                throw new JboException(e); // corrupt passivation data
            }
            child = nl.item(index);
        }

        while (child != null && child.getNodeName() == "VC") {
            index++;
            ViewCriteria vc = createViewCriteria();
            vc.activate((XMLElement)child);
            if (Diagnostic.isOn())
                Diagnostic.println(this.getName() + " activated view criteria " + vc.getName());

            putViewCriteria(vc.getName(), vc);
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "Wh") {
            if (Diagnostic.isOn())
                Diagnostic.println(this.getName() + " activating where clause");

            index++;
            setWhereClause(child.getFirstChild().getNodeValue());
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "Or") {
            index++;
            setOrderByClause(child.getFirstChild().getNodeValue());
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "uq") {
            index++;
            setQuery(child.getFirstChild().getNodeValue());
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "vars") {
            if (Diagnostic.isOn())
                Diagnostic.println((this).getName() + " activating variables");
            index++;
            VariableValueManager vmgr = ensureVariableManager();
            vmgr.activatePassivatedVariables(child.getFirstChild().getNodeValue());
            child = nl.item(index);
        }

        // attributes on the ViewObject node

        String attr = node.getAttribute("fo");
        if (attr.length() > 0) {
            setForwardOnly("1".equals(attr));
        }
        
        // this is the set of view criteria to be initially applied.
        attr = node.getAttribute("avcs");
        if (attr != null && attr.length() > 0) {
            String[] appVCNames = JboXMLUtil.deserializeStrings(attr);
            setApplyViewCriteriaNames(appVCNames);
        }

        try {
            attr = node.getAttribute("sig");
            if (attr.length() > 0) {
                mSignature = Long.valueOf(attr).longValue();
            }
            
            attr = node.getAttribute("qf");
            if (attr.length() > 0) {
                int flag = Integer.valueOf(attr).intValue();
                // The passivated query flags are OR-ed into the current flags rather than
                // replacing them.
                mQueryChanged |= flag;
            }

            attr = node.getAttribute("ms");
            if (attr != null && attr.length() > 0) {
                setMaxFetchSize(Integer.valueOf(attr).intValue());
            }

            attr = node.getAttribute("acr");
            if (attr.length() > 0) {
                setViewLinkAccessorRetained(Boolean.valueOf(attr).booleanValue());
            }

            attr = node.getAttribute("fm");  
            if (attr.length() > 0) {
                mFetchMode = Byte.valueOf(attr).byteValue();
            }
            
            attr = node.getAttribute("fs");  
            if (attr.length() > 0) {
                mFetchSize = Short.valueOf(attr).shortValue();
            }
            
            attr = node.getAttribute("mk");  
            if (attr.length() > 0) {
                mManageRowsByKey = Boolean.valueOf(attr).booleanValue();
            }
        } catch (NumberFormatException nfe) {
          throw new JboException(nfe);
        }

        if (Diagnostic.isOn())
            Diagnostic.println(this.getName() + " activating RowSetStateHolders");

        RowSetStateHolder rsHolder = null;
        
        // The default row set is restored only when the node has no "RS" attribute.
        // doPassivateSettings writes RS="0" when there was neither a row set nor a holder. The
        // returned index points past every child the holder consumed.
        if ((attr = node.getAttribute("RS")).length() == 0) {
            rsHolder = new RowSetStateHolder(getDefaultRowSet());
            index = doActivateSettings(rsHolder, node, nl, child, index, masterViewName);  // use default rowset state holder 
        }
        
        // Re-reads child because the holder call may have advanced index. When index is still 0,
        // the current child is kept.
        if (index > 0)
            child = nl.item(index);

        while (child != null && child.getNodeName() == "RS") {
            
            String name = ((XMLElement)child).getAttribute("Name");
            ViewRowSetImpl rs = (ViewRowSetImpl)findRowSet(name);
            if (rs == null)
                rs = (ViewRowSetImpl)createRowSet(name);
            NodeList rsNodes = child.getChildNodes();
            // the created RowSetStateHolder is qualified with its own rowset
            doActivateSettings(new RowSetStateHolder(rs), node, rsNodes, rsNodes.item(0), 0, null);
            index++;
            child = nl.item(index);
        }
         
        // Without a cud element the state is still activated, with null.
        if (child != null && child.getNodeName() == "cud") {
            
            // concludes ViewObjectImpl node
            activateState((Element)child);
            index++;
            child = nl.item(index);
        } else
          // activates empty state
          activateState(null);
    }                                      

    /**
     * "ct" must be present and numeric, or construction of the Integer throws
     * NumberFormatException. The first ct children are cast to XMLElement, so the element must
     * hold only its arg elements, in order.
     */
    static Object[] activateParams(XMLElement child) {
        int count = new Integer(child.getAttribute("ct")).intValue();
        Object[] objs = new Object[count];
        NodeList params = child.getChildNodes();
        String name = "";
        for (int i = 0; i < count; i++) {
            XMLElement paramNode = (XMLElement)params.item(i);
            Node textNode = paramNode.getFirstChild();
            name = paramNode.getAttribute("n");
            String type = paramNode.getAttribute("t");
            if (type.length() == 0) {
                type = "java.lang.String";
            }
            // A named arg is always rebuilt as a two-element name/value pair, and a "%null%" value
            // becomes null.
            if (name != null && name.length() > 0) {
                // named parameter, restored as a name value pair
                Object[] tmp = new Object[2];
                tmp[0] = name;
                if (textNode != null) {
                    tmp[1] = AttributeDefImpl.getXMLContentValue(type, paramNode, true);
                }
                if ("%null%".equals(tmp[1])) {
                    tmp[1] = null;
                }
                objs[i] = tmp;
            } else if (textNode != null) {
                objs[i] = AttributeDefImpl.getXMLContentValue(type, paramNode, true);
            } else {
                objs[i] = "";
                if ("%null%".equals(objs[i])) {
                    objs[i] = null;
                }
            }
        }
        return objs;
    }

    /**
     * Reads the fo, ac and Ex attributes from node, then the optional child elements exFK, exArgs,
     * fk, args and, when "It" is set, Key, in that order. Returns the index of the first child it
     * did not consume.
     */
    static int doActivateSettings(RowSetStateHolder rsHolder, XMLElement node, NodeList nl, Node child, int index, String masterViewName) {
        String attr = node.getAttribute("fo");
        if (attr.length() > 0) {
            rsHolder.mForwardOnly = "1".equals(attr);
        }
        
        attr = node.getAttribute("ac");
        if (attr.length() > 0) {
            rsHolder.mViewLinkMode = new Byte(attr).byteValue();
        }
        
        attr = node.getAttribute("Ex");
        if (attr.length() > 0) {
            rsHolder.mExecuted = true;
        }

        // param arrays

        if (child != null && child.getNodeName() == "exFK") {

            index++;
            Object[] objs = activateParams((XMLElement)child);
            rsHolder.mExecuteKeyParams = objs;
            child = nl.item(index);
        }

        if (child != null && child.getNodeName() == "exArgs") {

            index++;
            Object[] objs = activateParams((XMLElement)child);
            rsHolder.mExecuteWhereParams = objs;
            child = nl.item(index);
        }

        // Explicit fk or args elements always mark the params as different.
        if (child != null && child.getNodeName() == "fk") {

            index++;
            Object[] objs = activateParams((XMLElement)child);
            rsHolder.mKeyParams = objs;
            rsHolder.mDiffParams = true;
            child = nl.item(index);
        } else {
            attr = node.getAttribute("da");
            if (attr.length() == 0 && rsHolder.mExecuteKeyParams != null && rsHolder.mExecuteKeyParams.length > 0) {
                rsHolder.mDiffParams = true;
            }
        }

        if (child != null && child.getNodeName() == "args") {

            index++;
            Object[] objs = activateParams((XMLElement)child);
            rsHolder.mWhereParams = objs;
            rsHolder.mDiffParams = true;
            child = nl.item(index);
        } else {
            attr = node.getAttribute("da");
            if (attr.length() == 0 && rsHolder.mExecuteKeyParams != null && rsHolder.mExecuteKeyParams.length > 0) {
                rsHolder.mDiffParams = true;
            }
        }
        
        // Key, Sz, St, im and the master view name are applied only when the iterator flag "It"
        // was passivated.
        attr = node.getAttribute("It");
        if (attr.length() > 0) {
            ViewRowImpl r = null;
            String keyStr = null;
            
            if (child != null && child.getNodeName() == "Key") {
                index++;
                rsHolder.mCurrentRowKeyStr = child.getFirstChild().getNodeValue();
                child = nl.item(index);
            }

            attr = node.getAttribute("Sz");
            if (attr.length() > 0) {
                rsHolder.mRangeSize = new Integer(attr).intValue();
            }

            attr = node.getAttribute("St");
            if (attr.length() > 0) {
                rsHolder.mRangeStart = new Integer(attr).intValue();
            }

            
            attr = node.getAttribute("im");
            if (attr.length() > 0) {
                rsHolder.mIterMode = Integer.valueOf(attr).intValue();
            }

            rsHolder.mMasterViewName = masterViewName;
        }
        if (rsHolder.mRowSet != null)
          rsHolder.activateRowSet(rsHolder.mRowSet);

        return index;
    }

    protected void resetSession() {
    }

    public void setPassivationEnabled(boolean enabled) {
        bPassivate = enabled;
    }

    public boolean isPassivationEnabled() {
        return bPassivate;
    }
    
    Key getKeyFromEntityKey(String entityDefName, Key entityKey) {

        if (entityKey == null)
            return null;
        // map the entity key attributes to the VO key attributes
        AttributeDef[] voKeys = (AttributeDef[])getKeyAttributeDefs();
        int voKeyCount = voKeys.length;
        Object[] voKeyVals = new Object[voKeyCount];
        EntityDefImpl eDef = EntityDefImpl.findDefObject(entityDefName);
        AttributeDefImpl[] eDefKeys = (AttributeDefImpl[])eDef.getPrimaryKeys();
        int eDefKeyCount = eDefKeys.length;

        // VO key attributes are matched to entity primary keys by identity of their reference
        // attribute, and the value is taken from entity key position j. A VO key attribute with no
        // matching entity key stays null.
        for (int i = 0; i < voKeyCount; i++) {
            voKeyVals[i] = null;
            ViewAttributeDefImpl voAttr = (ViewAttributeDefImpl)voKeys[i];
            for (int j = 0 ; j < eDefKeyCount; j++) 
                if (voAttr.getReferenceAttribute() == eDefKeys[j]) {
                    voKeyVals[i] = entityKey.getAttribute(j);
                }
        }
        return new Key(voKeyVals);
    }

    boolean hasSingleUpdateParticipant() {
        // true unless more than one entity reference is an insert participant
        boolean retval = true;
        EntityReference refs[] = mViewDef.getEntityReferences();
        if (refs != null && refs.length > 1) {
            int size = 0;
            // Counting stops at two insert participants. For example, three references with two
            // insert participants give false. A null array, or one reference, gives true.
            for (int i = 0; i < refs.length && size < 2; i++) {
                if (refs[i].isInsertParticipant())
                    size++;
            }
            retval = size < 2;
        }
        return retval;
    }

    //
    // Filtered Rows Convenience Methods
    //

    public Row[] getFilteredRows(RowQualifier qualifier) {
        return getDefaultRowSet().getFilteredRows(qualifier);
    }


    public Row[] getFilteredRowsInRange(RowQualifier qualifier) {
        return getDefaultRowSet().getFilteredRowsInRange(qualifier);
    }


    public Row[] getFilteredRows(String attrName, Object attrValue) {
        return getDefaultRowSet().getFilteredRows(attrName, attrValue);
    }


    public Row[] getFilteredRowsInRange(String attrName, Object attrValue) {
        return getDefaultRowSet().getFilteredRowsInRange(attrName, attrValue);
    }

    //////////////////////////////////////////////////
    // Internal helper classes.
    //////////////////////////////////////////////////

    class RowNodeFilter implements NodeFilter {
        private Node mVoNode;
        private String mRowNodeName;

        RowNodeFilter(Node voNode, String rowNodeName) {
            mVoNode = voNode;
            mRowNodeName = rowNodeName;
        }

        /**
         * Accepts only element children of the VO node that have the row node name. Everything
         * else is skipped, not rejected, so a TreeWalker still descends into skipped nodes.
         */
        public short acceptNode(Node candidateNode) {

            short action = NodeFilter.FILTER_SKIP;
            String name = candidateNode.getNodeName();
            if (candidateNode.getNodeType() == Node.ELEMENT_NODE) {
                if (mVoNode.equals(candidateNode.getParentNode()) && name.equals(mRowNodeName))
                    action = NodeFilter.FILTER_ACCEPT;
            }
            return action;
        }
    }

    /**
     * Creates and then removes a row in rs only to read its key values. If row creation throws
     * TooManyObjectsException, an all-null array with one slot per key attribute is returned.
     * Other exceptions propagate.
     */
    private Object[] getDefaultKeyValues(RowSetImpl rs) {
        AttributeDefImpl[] keyAttrDefs = (AttributeDefImpl[])getKeyAttributeDefs();
        Object[] defKeyVals = null;
        try {
            // create a temporary row to obtain the default key values
            Row initRow = rs.createRow();
            defKeyVals = initRow.getKey().getKeyValues();
            initRow.remove();
        } catch (TooManyObjectsException je) {
            Diagnostic.println("ViewObject.updateRowSetFromXML - temp. row create failed!");
        }

        // last chance is to set key value to null!
        if (defKeyVals == null) {            
            defKeyVals = new Object[keyAttrDefs.length];
        }

        return defKeyVals;
    }

    /**
     * keyAttrValues must have at least as many slots as keyAttrs. Returns true if any key
     * attribute was taken from an old value.
     */
    private boolean readKeyAttributes(XmlDocumentReader documentReader, Element rowElt, 
                                     AttributeDefImpl[] keyAttrs, Object[] keyAttrValues) {
      boolean oldKey = false;
      for ( int i=0; i<keyAttrs.length; i++ ) {      
          Object oldKeyContent = null;
          Object keyContent = null;
          // With a reader, occurrence 0 of the tag is the current value and occurrence 1 is the
          // old value. The old value replaces the current one only when both are non-null and
          // differ. A missing element stores null.
          if (documentReader != null) {
              Element el = documentReader.getChildElement(rowElt, 
                                                          keyAttrs[i].getXMLElementTag(), 0); 
              if (el != null) {
                 keyContent = keyAttrs[i].getXMLContentValue(el,false);
              }
              Element oldKeyElement = documentReader.getChildElement(rowElt, 
                                                          keyAttrs[i].getXMLElementTag(), 1);

              if (oldKeyElement != null) {
                 oldKeyContent = keyAttrs[i].getXMLContentValue(oldKeyElement,false);
                 if (oldKeyContent != null && keyContent != null && !keyContent.equals(oldKeyContent)) {
                   oldKey = true;
                   keyContent = oldKeyContent;  // set key as old key (matches existing attribute)
                 }
              }
              keyAttrValues[i] = keyContent; 
          } else {
               // Without a reader, a "-Old" element always wins and marks an old key, even if its
               // value is unchanged. When neither element exists, the slot keeps whatever the
               // caller put there.
               NodeList nl = ((XMLElement)rowElt).getChildrenByTagName(keyAttrs[i].getXMLElementTag()+"-Old"); 
                  if (nl.getLength() == 0) {
                      nl = ((XMLElement)rowElt).getChildrenByTagName(keyAttrs[i].getXMLElementTag());
                      if (nl.getLength() > 0) {
                        keyContent = keyAttrs[i].getXMLContentValue((Element)nl.item(0),false);                  
                        keyAttrValues[i] = keyContent; 
                      }
                  } else {
                     // presence of an old key sticks, even if key
                     // wasn't changed on client
                     keyContent = keyAttrs[i].getXMLContentValue((Element)nl.item(0),false);                  
                     keyAttrValues[i] = keyContent; 
                     oldKey = true;
                   }     
          }    
      }
      
      return oldKey;
    }
}

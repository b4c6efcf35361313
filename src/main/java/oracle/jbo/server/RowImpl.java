package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import oracle.jbo.AttributeDef;
import oracle.jbo.ExprEval;
import oracle.jbo.ExprValueSupplier;
import oracle.jbo.JboException;
import oracle.jbo.JboReservedVarNames;
import oracle.jbo.Key;
import oracle.jbo.NoDefException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.StructureDef;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwnerBase;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.AttributeHintsMap;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboAbstractMap;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.common.VariableValueManagerImpl;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  Base implementation shared by entity rows and view rows. It keeps the
 *  deferred exceptions of the row, applies list bindings, refreshes view
 *  accessors with row level binds, and provides XML and variable support.
 */
public abstract class RowImpl implements JboReservedVarNames, ExprValueSupplier, VariableManagerOwnerBase, Row {

  /**
   * Deferred exceptions keyed by attribute name; the key EX_ROW_ID_STR holds an ArrayList of row
   * level exceptions instead. Null whenever nothing is registered, so every reader checks for null
   * first.
   */
  HashMap mDeferredExceptions;

  /**
   * Names of the attributes being set by a multi-attribute setter. Null means no multi-set is in
   * progress; list bindings for names in this list are skipped by checkAndApplyListBindings.
   */
  List mInMultiSetter;
  private VariableValueManager mVariableManager;
    
  /**
   * -1 until setEffectiveDateMode is called.
   */
  private int mEffectiveDateMode;

  /**
   * Map key for row level exceptions. It is not an attribute name, so getAllExceptions reads it
   * separately after the attribute entries.
   */
  private static final String EX_ROW_ID_STR = "$$ROWEX$$";

  private void initFields() {

    mDeferredExceptions = null;
    mInMultiSetter  = null;    
    mVariableManager = null;
    
    mEffectiveDateMode = -1;    
  }

  /**
   *  Returns the value of the specified attribute index.
   *  Override this method to provide attribute value.
   *  @param index The zero based index of the attribute
   *  @return Object Value of the attribute
   */
  protected abstract Object getAttributeInternal(int index);

  /**
   * Resolves a name to its index, throwing NoDefException (naming the attribute and the structure)
   * instead of returning -1, so callers never index with a negative value.
   */
  protected int findAttrAndGetIndex(String attr) {
    int index = getAttributeIndexOf(attr);
    
    if (index < 0) {
      throw new NoDefException(131,
                                     attr,((oracle.jbo.common.NamedObjectImpl)this.getStructureDef()).getName());
    } 
    
    return index;
  }

  /**
   *  Returns the value of the specified attribute.
   *  @param attr attribute name
   *  @return Object Value of the attribute
   *  @throws NoDefException if the attribute does not exist
   */
  protected final Object getAttributeInternal(String attr) {
    return getAttributeInternal(findAttrAndGetIndex(attr));
  }// end method getAttributeInternal


  /**
   *  Sets the value of the specified attribute index.
   *  @param index The zero based index of the attribute
   *  @param value The value to be set
   */
  abstract void setAttributeValue(int index, Object value);
  
  final void setAttributeValue(String attr, Object value) {
    setAttributeValue(findAttrAndGetIndex(attr), value);
  }

  /**
   * Sets the values for the provided attribute name and values.
   * Rolls up the list binding refresh activity to one time
   * when the entire set is done.
   * @param attrNames - List of attribute names to be set
   * @param attrValues - List of attribute values
   */
  public void setAttributeValues(List attrNames, List attrValues) {
    // The outer catch only rethrows, so errors reach the caller unchanged after the finally below
    // has cleared the multi-setter state.
    try {    // try-1
      try {    // try-2
        // Registers the names first, so each setAttribute call below sees them as in progress and
        // defers its list binding work to the single pass after the loop.
        setInMultiSetter(attrNames);
        if (attrNames != null && attrValues != null) {
          boolean hasListBinds = hasListBindings();
          ArrayList listBindsForMultiSet = new ArrayList(((hasListBinds ? 5 : 1)));
          // Only the pairs present in both lists are set. With 3 names and 2 values, the third
          // name is ignored.
          int size = (attrNames.size() <= attrValues.size()) ? attrNames.size() : attrValues.size();
          List lBindings = getListBindings();
          for (int i = 0; i < size; i++) {
            String attrName = (String)attrNames.get(i);
            setAttribute(attrName, attrValues.get(i));
             
            // Collect the bindings now and apply them once after every value is set, so each
            // binding filters against the final values.
            if (hasListBinds) { //just mark them and move on
              addListBindingsForAttribute(lBindings, attrName, listBindsForMultiSet);
            }
          }
          // This runs while the names are still registered, so hasNoCurrentListBindingsFor returns
          // false for each of them and this call adds no bindings.
          checkAndApplyListBindings(attrNames != null ? (String[])attrNames.toArray(new String[attrNames.size()]) : null);
          //now apply the list bindings
          if (hasListBinds) {
            applyListBindings(listBindsForMultiSet);
          }
        }        
      } finally { //try-2 finally
        // Always cleared, even on failure, so later single attribute sets are not treated as part
        // of this multi-set.
        setInMultiSetter(null);
      }                    
    } catch (Throwable th) {
        throw th;
    }    
  }
  
  /**
   * attrNames is not used; every view accessor of the entity or view definition is checked. Rows
   * that are neither entity nor view rows have no accessors and do nothing here.
   */
  void checkAndRefreshViewAccessor(String[] attrNames) {
    //refresh if view parameters have changed
    //for now we only support binds from current row.
    ViewAccessorDef va;
    ArrayList vAccDefs = null;
    if (this instanceof EntityImpl) {
      vAccDefs = ((EntityImpl)this).getEntityDef().getViewAccessors();      
    } else if (this instanceof ViewRowImpl) {
      vAccDefs = ((ViewRowImpl)this).getViewDef().getViewAccessors();      
    }
    for (int i=0; vAccDefs != null && i<vAccDefs.size(); i++) {
      va = (ViewAccessorDef)vAccDefs.get(i);
      if (isRefreshRequired(va, null)) {
        refreshViewAccessor(va);
      }
    }    
  }
  
  /**
   * Neither attrNames nor attrValues is used; the check uses the row's current values, and the
   * refresh passes a null override map.
   */
  void checkAndRefreshViewAccessor(String[] attrNames, Object[] attrValues) {
    //refresh if view parameters have changed
    //for now we only support binds from current row.
    ViewAccessorDef va;
    ArrayList vAccDefs = null;
    if (this instanceof EntityImpl) {
      vAccDefs = ((EntityImpl)this).getEntityDef().getViewAccessors();      
    } else if (this instanceof ViewRowImpl) {
      vAccDefs = ((ViewRowImpl)this).getViewDef().getViewAccessors();      
    }
    for (int i=0; vAccDefs != null && i<vAccDefs.size(); i++) {
      va = (ViewAccessorDef)vAccDefs.get(i);
      if (isRefreshRequired(va, null)) {
        refreshViewAccessor(va, null);
      }
    }    
   }

  /**
   * Only view rows are handled. Finds the first list binding definition whose list VO name equals
   * the accessor name, then the row's binding built from it, and closes that binding's iterator
   * and its row set.
   */
  void closeListBindingRSI(ViewAccessorDef va) {
    if (this instanceof ViewRowImpl) {
      ArrayList listDefs =  ((ViewRowImpl)this).getViewDef().getListBindingDefs();
      ListBindingDef lDef = null;
      for (int i=0; listDefs != null && i<listDefs.size(); i++) {
        ListBindingDef def = (ListBindingDef)listDefs.get(i);
        if (def.getListVOName().equals(va.getName())) {
          lDef = def;
          break;
        }
      }
      if (lDef != null) {
        List listBinds =  getListBindings();
        ListBinding listBind = null;
        for (int i=0; listBinds != null && i<listBinds.size(); i++) {
          ListBinding lb = (ListBinding)listBinds.get(i);
          if (lDef.getName().equals(lb.getDef().getName())) {
            listBind = lb;
            break;
          }
        }
        if (listBind != null) {
          listBind.getListRSI().closeRowSetIterator();
          listBind.getListRSI().getRowSet().closeRowSet();
        }
      }
    }
  }
  
  
  /**
   * Returns true when the accessor's row set has not been created yet, when a bound variable is
   * already dirty, or when a bind value evaluated for this row differs from the one held by the
   * row set. Accessors without row level binds never need a refresh here. attrNameVals is not
   * read.
   */
  protected boolean isRefreshRequired(ViewAccessorDef va, Map attrNameVals) {  
    if (!va.getRowLevelBinds()) {
      return false;
    }
    RowSet rs = (RowSet)getAttribute(va.getResultIndex());
    ArrayList varvals = va.getBoundBindVariables();
    
    if (rs == null) {
      return true;
    }
    boolean bChanged = false;
    VariableImpl var;
    for (int i=0; varvals != null && i<varvals.size(); i++) {
      var = (VariableImpl)varvals.get(i);      
      if (var.isDirty()) { 
        return true;
      }
      // The comparison is done after converting the evaluated value to the variable's Java type,
      // so equal values of different raw types do not count as a change.
      Object oldValue = rs.ensureVariableManager().getVariableValue(var.getName());
      Object newValue = rs.ensureVariableManager().findVariable(var.getName()).convertToJava( var.getExprEval().evaluateForRow(this));      
      if (oldValue == null) {
        if (newValue != null) {
          // Marking the variable dirty keeps it recognised as changed until refreshViewAccessor
          // clears the flag, even if this method is called again first.
          var.setDirty(true); //safe to mark
          return true;
        }
      }
      else if (!oldValue.equals(newValue)) {
        var.setDirty(true); //safe to mark
        //something has changed
          return true;
      }
    }
    return false;
  }

  /**
   * Pushes every bound variable value, evaluated against this row, into the accessor's row set and
   * re-executes it. The dirty flags are cleared here, which pairs with isRefreshRequired setting
   * them.
   */
  protected void refreshViewAccessor(ViewAccessorDef va) {
    //set variable values for binds
    //and then call execute
    //assume that the query is correctly set
    ArrayList varvals = va.getBoundBindVariables();
    RowSet rs = (RowSet)getAttribute(va.getResultIndex());
    VariableImpl var;
    for (int i=0; varvals != null && i<varvals.size(); i++) {
      var = (VariableImpl)varvals.get(i);
        var.setDirty(false); //resetting the flag
        rs.ensureVariableManager().setVariableValue(var.getName(),var.getExprEval().evaluateForRow(this));
    }
    rs.executeQuery();
  }
   
  /**
   * Same as the one-argument form, except bind expressions are evaluated with attrNameVals
   * supplying values in place of the row's current ones.
   */
  protected void refreshViewAccessor(ViewAccessorDef va, Map attrNameVals) {
    //set variable values for binds
    //and then call execute
    //assume that the query is correctly set
    ArrayList varvals = va.getBoundBindVariables();
    RowSet rs = (RowSet)getAttribute(va.getResultIndex());
    VariableImpl var;
    for (int i=0; varvals != null && i<varvals.size(); i++) {
      var = (VariableImpl)varvals.get(i);
        var.setDirty(false); //resetting the flag
        rs.ensureVariableManager().setVariableValue(var.getName(),var.getExprEval().evaluateForRow(this, attrNameVals));
    }
    rs.executeQuery();
  }
  
   
  /**
   * Applies only the bindings for names not already being handled by an active multi-set, and
   * registers those names for the duration. The state is reset afterwards only if no multi-set was
   * active on entry; an outer setter keeps its list, which now also contains these names. A null
   * attrNames array throws when list bindings exist.
   */
  void checkAndApplyListBindings(String[] attrNames) {
    if (hasListBindings()) {
      ArrayList listBindings = new ArrayList(4);
      ArrayList attrNamesList = new ArrayList(4);
      List allListBinds = getListBindings();
      String attrName;
      for (int i=0; i<attrNames.length; i++) {
        attrName = attrNames[i];       
        if (hasNoCurrentListBindingsFor(attrName)) {
          attrNamesList.add(attrName);
          addListBindingsForAttribute(allListBinds,  attrName,  listBindings);
        }
      }
      if (listBindings.size() > 0) {
        // This holds the outer list, which setInMultiSetter appends to, so the outer setter still
        // owns the state.
        List curLBList = mInMultiSetter;
        try {
          setInMultiSetter(attrNamesList);
          applyListBindings(listBindings);
        } finally {
          if (curLBList == null) {
            setInMultiSetter(null);
          }
        }
      }
    }
  }

  /**
   * Same as the one-argument form, but the bindings are applied using attrValues in place of the
   * row's current values for the given names.
   */
  void checkAndApplyListBindings(String[] attrNames, Object[] attrValues) {
    if (hasListBindings()) {
      ArrayList listBindings = new ArrayList(4);
      ArrayList attrNamesList = new ArrayList(4);
      List allListBinds = getListBindings();
      String attrName;
      for (int i=0; i<attrNames.length; i++) {
        attrName = attrNames[i];       
        if (hasNoCurrentListBindingsFor(attrName)) {
          attrNamesList.add(attrName);
          addListBindingsForAttribute(allListBinds,  attrName,  listBindings);
        }
      }
      if (listBindings.size() > 0) {
        List curLBList = mInMultiSetter;
        try {
          setInMultiSetter(attrNamesList);
          applyListBindings(listBindings, attrNames, attrValues);
        } finally {
          if (curLBList ==null) {
            setInMultiSetter(null);
          }
        }
      }
    }
  }

  /**
   * True unless a multi-set is active and its name list contains attrName.
   */
  final boolean hasNoCurrentListBindingsFor(String attrName) {
    if (mInMultiSetter != null) {
      for (int i=0; i<mInMultiSetter.size(); i++) {
        if (mInMultiSetter.get(i).equals(attrName)) {
          return false;
        }
      }
      return true;
    }
    return true;    
  }
    
  final boolean isNotInMultiSetter() {
    return (mInMultiSetter == null);
  }
  
  
  /**
   * A non-null list is appended to an active one rather than replacing it, so nested registrations
   * accumulate. Null, or a first list, replaces the field; the list passed in is kept and may
   * later be added to.
   */
  protected final void setInMultiSetter(List al) {
    if (al != null && mInMultiSetter != null) {
      if (al != null) {
        mInMultiSetter.addAll(al);
      }
    } else {
      mInMultiSetter = al;
    }
  }
  
  
  abstract protected List getListBindings();

  /**
   * Gets the list rowset iterator for the given list binding definition.
   * @return the list rowset iterator
   */
  protected abstract RowSetIterator getListBindingRSI(ListBindingDef listBindingDef);

  protected abstract boolean hasListBindings();
  

  /**
   * Called when list binding detects a mis-match between the control value
   * of the binding and the state of the list rows.
   */
  protected abstract void handleListBindingMismatch(ListBinding driverLBinding, Map oldDriverValMap, RowIterator listMgrRIter);
  
  /**
   * Adds to al at most one binding: the first in lbs that has attrName among its driving attribute
   * names, and only if al does not already hold it. A second binding driven by the same attribute
   * is not added.
   */
  static void addListBindingsForAttribute(List lbs, String attrName, ArrayList al) { 
    int lbIndex = -1;
    ListBinding lb;
    for (int i=0; i<lbs.size(); i++) { //lookup lbs to find out if any of them depend on this attribute
      lb = (ListBinding)lbs.get(i);
      String [] attrNames = lb.getDef().getAttrNames();
      for (int j=0; j<attrNames.length; j++) {
        if (attrName.equals(attrNames[j])) {
          lbIndex = i;
          break;
        }
      }
      if (lbIndex > -1) {
        break;
      }
    }
    if (lbIndex > -1) {
      lb = (ListBinding) lbs.get(lbIndex);
      //this is a source of performance degradation for multi-set mechanism
      //but ok for now
      if (!al.contains(lb)) { 
        al.add(lb);
      }
    }    
  }

  
     /**
      * Reads the driving values from the row, so the new values must already be set. For each
      * binding, the current values are keyed by the list attribute names in matching order, the
      * accessor is refreshed if its binds changed, and the list is filtered. A view row looks up
      * an "EO.VA" name on that entity and a plain name on its own view definition.
      */
     void applyListBindings(ArrayList al) { //assumes that the 
        //values in the entity are the new values
        HashMap map = new HashMap(5);
        for (int i = 0; i < al.size(); i++) {
          ListBinding lb = (ListBinding) al.get(i);
          //different list bindings would use different data sources
          //and would thus require different filtering fields.
          //need currently set values of listattrs from the driving attrs
          Object[] currentVals = lb.getDrivingValues(this);
          String[] listAttrNames = lb.getDef().getListAttrNames();
          for (int j = 0; j < currentVals.length; j++) {
            map.put(listAttrNames[j], currentVals[j]);
          }
          ViewAccessorDef va =  null;
          if (this instanceof ViewRowImpl) {
            //a list VO name of the form <EO>.<VA> names a view accessor of that entity
            if (lb.getDef().getListVOName().indexOf('.') > 0) {
              String name = lb.getDef().getListVOName();
              String eoName = name.substring(0, name.indexOf('.'));
              String vaName = name.substring(name.indexOf('.')+1);
              va =  ((ViewRowImpl)this).getEntity(eoName).getEntityDef().findViewAccessorByName(vaName);             
            } else {
              va =  ((ViewRowImpl)this).getViewDef().findViewAccessorByName(lb.getDef().getListVOName());
            }
          } else if (this instanceof EntityImpl) {
            va =  ((EntityImpl)this).getEntityDef().findViewAccessorByName(lb.getDef().getListVOName());
          }
          if (isRefreshRequired(va, null)) {
            refreshViewAccessor(va); //(where clause is already there) -- just execute
          }
          ArrayList varvals = va.getBoundBindVariables();
          lb.filterList(map, this, null, varvals, true);
          // The map is reused for the next binding, so it is cleared to stop keys from one binding
          // leaking into the next.
          map.clear();
        } //end for all list bindings map that depend on the attribute
    }

     /**
      * When names are given, the driving values, bind evaluation and filtering all use
      * attrNameValues in place of the row's current values. Names and values are paired by index,
      * so attrValues must be at least as long as attrNames. A null or empty names array falls back
      * to the current values.
      */
     void applyListBindings(ArrayList al, String[] attrNames, Object[] attrValues) {
        if (attrNames != null && attrNames.length != 0) {
          HashMap map = new HashMap(5);
          //the values to be used in place of the row's current ones
          HashMap attrNameValues = new HashMap(5);
          for (int i = 0; i < attrNames.length; i++) {
            attrNameValues.put(attrNames[i], attrValues[i]);
          }
          for (int i = 0; i < al.size(); i++) {
            ListBinding lb = (ListBinding) al.get(i);
            Object[] currentVals = lb.getDrivingValues(this, attrNameValues);
            String[] listAttrNames = lb.getDef().getListAttrNames();
            for (int j = 0; j < currentVals.length; j++) {
              map.put(listAttrNames[j], currentVals[j]);
            }
            ViewAccessorDef va =  null;
            if (this instanceof ViewRowImpl) {
              //a list VO name of the form <EO>.<VA> names a view accessor of that entity
              if (lb.getDef().getListVOName().indexOf('.') > 0) {
                String name = lb.getDef().getListVOName();
                String eoName = name.substring(0, name.indexOf('.'));
                String vaName = name.substring(name.indexOf('.')+1);
                va =  ((ViewRowImpl)this).getEntity(eoName).getEntityDef().findViewAccessorByName(vaName);
              } else {
                va =  ((ViewRowImpl)this).getViewDef().findViewAccessorByName(lb.getDef().getListVOName());
              }
            } else if (this instanceof EntityImpl) {
              va =  ((EntityImpl)this).getEntityDef().findViewAccessorByName(lb.getDef().getListVOName());
            }
            if (isRefreshRequired(va, attrNameValues)) {
              refreshViewAccessor(va, attrNameValues);
            }
            ArrayList varvals = va.getBoundBindVariables();
            lb.filterList(map, this, null, varvals, attrNameValues, true);
            map.clear();
          }
          return;
        }
        applyListBindings(al);
    }

    protected abstract void setAttributeInternal(int index, Object value);
    
    protected final void setAttributeInternal(String attr, Object value) {
      setAttributeInternal(findAttrAndGetIndex(attr), value);
    }

  public abstract void lock();
    
  /**
   *  Returns the number of attributes for this row.
   *  @return int The number of attributes
   */
  public abstract int getAttributeCount();

  /**
   *  Returns the attribute index for the specified attribute,
   *  or -1 if the attribute does not exist.
   *  @return int The index of the attribute
   *  @param attr String name of the attribute
   */
  public abstract int getAttributeIndexOf(String attr);

  /**
   * Sets the value for the attribute identified by the index passed without
   * triggering any logic.
   * @param index - idx of attribute
   * @param value - value to be set
   */
  protected abstract void populateAttribute(int index, Object value);
  
  /**
   *  Is the specified attribute index updateable.
   *  @param index The zero based index of the attribute
   *  @return boolean true=updateable, or false otherwise
   */
  public abstract boolean isAttributeUpdateable(int index);

  /**
   *  Returns the unique key of this Row instance.
   *  @return Key Unique identifier for this row.
   */
  public abstract Key getKey();

  /**
   *  Validates the row data.
   */
  public abstract void validate();


  /**
   *  Removes this row instance.
   */
  public abstract void remove();

  abstract DBTransactionImpl getDBTransactionImpl();
  abstract AttributeDefImpl[] getAttributeDefImpls();
  abstract String getXMLElementTag();

    /**
     * Builds the DTD text for this row and, recursively, for its attributes. allDefs records the
     * tags already printed, so each element is emitted once.
     */
    public final String createXMLDefinition(int depthCount) {
        //create a xml definition that recursively unwinds all the part of the object
        StringWriter s = new StringWriter();
        PrintWriter p = new PrintWriter(s);
        //print the attrs 
        AttributeDefImpl[] attrs = getAttributeDefImpls();
        Hashtable allDefs = new Hashtable((attrs.length+2)); 
        printXMLDefinition(allDefs, p, depthCount);
        s.flush();
        return s.toString();
    }

  // XML generation and processing methods
  public Node writeXML(long optType, HashMap addOnAttrs) {
    return writeXML(0, optType);
  }
  
  // XML generation and processing methods
  public Node writeXML(long optType, HashMap addOnAttrs, XSLStylesheet xslStyle) {
    return JboXMLUtil.writeAndProcessXML(this, optType, addOnAttrs, xslStyle);
  }
  
  // XML generation and processing methods
  public Node writeXML(int nvt, long optType, XSLStylesheet xslStyle) {
    return JboXMLUtil.writeAndProcessXML(this, nvt,optType, xslStyle);
  }

  /**
   * The element is built in a new document, then detached from it, so the returned node has no
   * parent; the node keeps its owner document.
   */
  public final Node writeXML(int nvt, long optType) {
    XMLDocument xmlDoc = new XMLDocument();
    Node rowNode = xmlDoc.createElement(getXMLElementTag());
    appendXMLElementNodes(xmlDoc, rowNode, nvt, optType, getAttributeDefImpls());
    xmlDoc.appendChild(rowNode);
    Node retNode =  xmlDoc.getDocumentElement();
    retNode.getParentNode().removeChild(retNode);
    return retNode;
  }

  public void readXML(Element obj,  int nvt, XSLStylesheet xslStyle) {
      JboXMLUtil.processAndReadXML(this, obj ,  nvt, xslStyle);
  }
  
  public abstract void readXML(Element obj, int nvt);

  abstract void appendXMLElementNodes(Document xmlDoc, 
                                      Node currNode, 
                                      int nvt, 
                                      long xmlOptions, 
                                      AttributeDefImpl[] attrDefs);
           
  void appendXMLElementNodes(Document xmlDoc, 
                                      Node currNode, 
                                      int nvt, 
                                      long xmlOptions, 
                                      HashMap addOnAttrs, 
                                      AttributeDef[] attrs) {
//    NOT IMPLEMENTED YET
    return;
  }

  //implemented by entity and view rows to read their attributes from the given XML element
  abstract boolean readAttrsFromXML(Element currAttrNode, AttributeDefImpl[] attrDefs, int nvt);

  /**
   * Prints an element declaration once per tag and returns the tag. Attributes that return null
   * are left out. A comma is written before every printed item except the first one.
   */
  protected String printXMLDefinition(Hashtable allDefs, PrintWriter p, int nvt) {
    String xmlTag = getXMLElementTag();
    if (allDefs.get(xmlTag) == null) {    //only if it has not already been done
        AttributeDefImpl[] attrs = getAttributeDefImpls();
        String elem;
        StringBuffer dtdStr = new StringBuffer("<!ELEMENT ");
        dtdStr.append(xmlTag).append(" (");
        int startLen = dtdStr.length();
        for (int i=0; i<attrs.length; i++) {
            elem = attrs[i].printXMLDefinition(this, allDefs, p, nvt);
            if (elem != null) {
                if (dtdStr.length() != startLen) {
                  dtdStr.append(", ");
                }
                dtdStr.append(elem);
            }
        }
        dtdStr.append(")>");
        
        allDefs.put(xmlTag, dtdStr);
        p.println(allDefs.get(xmlTag));
    }
    return xmlTag;
  }
  
  /**
   *  Clears an exception at an attribute level. Will not harm if the same does not exist.
   *  @param attr Name of the attribute
   */
  protected void clearAttributeException(String attr) {
    if (mDeferredExceptions != null) {
      mDeferredExceptions.remove(attr);
      if (mDeferredExceptions.size() == 0)     // we can't let it stick around
        mDeferredExceptions = null;
    }
  }

  /**
   *  Clears the exception at the specified attribute index. Will have no effect if the index is not valid
   *  or the exception does not exist
   *  @param index Index of the attribute
   */
  protected void clearAttributeException(int index) {
    if (mDeferredExceptions != null) {
      AttributeDefImpl[] ads = getAttributeDefImpls();
      // Negative indexes are not checked. Unlike the name form, this leaves an empty map in place
      // rather than setting it to null.
      if (index < ads.length) {
        mDeferredExceptions.remove(ads[index].getName());
      }
    }
  }

  /**
   *  Returns if this row has an exception at the attribute level.
   *  @param attr Name of the attribute
   *  @return boolean  True if there is an exception at the attribute level
   */
  protected boolean hasAttributeException(String attr) {
    if (mDeferredExceptions != null) {
      return mDeferredExceptions.containsKey(attr);
    }
    else
      return false;
  }

  
  /**
   *  Returns if this row has an exception at the attribute index (position) specified.
   *  @param index Index of the attribute
   *  @return boolean  True if there is an exception at the attribute level
   */
  protected boolean hasAttributeException(int index) {
    if (mDeferredExceptions != null) {
      AttributeDefImpl[] ads = getAttributeDefImpls();
      // Only indexes below the attribute count are looked up; a negative index would throw.
      if (index < ads.length)
        return mDeferredExceptions.containsKey(ads[index].getName());
    }
    return false;
  }

  public boolean hasDeferredExceptions() {
    if (mDeferredExceptions != null)
      return (mDeferredExceptions.size() > 0);
    else
      return false;
  }

  public abstract  boolean isDead();

  
  /**
   *  Returns an array list of all exceptions of a deferred nature.
   *  The array list is a new list, not the internal one. If there
   *  are no exceptions the method returns null.
   *  @return Array List of all the deferred exceptions. If none then
   *  returns null
   */
  protected ArrayList getAllExceptions() {
    // Attribute exceptions come first, in attribute definition order, followed by the row
    // exceptions. The result may be empty when the only entry is an empty row exception list.
    HashMap defMap = mDeferredExceptions;
    if (defMap != null && defMap.size() > 0) {
      ArrayList al = new ArrayList(defMap.size());      
      AttributeDefImpl[] ads = getAttributeDefImpls();
      Object ex;
      for(int i=0, size = ads.length; i < size; i++) {
        ex = defMap.get(ads[i].getName());
        if (ex != null) {
          al.add(ex);
        }
      }
      ArrayList rowArr = (ArrayList)defMap.get(EX_ROW_ID_STR);
      if (rowArr != null)    // IT COULD BE NULL 
        al.addAll(rowArr);
      return al;
    } else {
      return null;
    }
  }

  /**
   *  Clears all exceptions
   */
  protected void clearAllExceptions() {
    if (Diagnostic.isOn()) {
        Diagnostic.println("clearAllExceptions - removing all exceptions for Row :"+this.getKey());
    }
    mDeferredExceptions = null;    // Release everything pointed by this since we are done with these
  }

  /**
   *  Registers a JboException at the attribute level. This is an exception that is deferred and reported
   *  when validate or commit is initiated.
   *  @param attrDef AttributeDef of the attribute
   *  @param newValue New value attempted
   *  @param e The deferred exception
   */
  protected abstract void registerAttributeException(AttributeDef attrDef, Object newValue, JboException e);

  /**
   *  Registers a row exception. There is no associated attribute with this exception and it
   *  can be associated with any attribute for UI reporting purpose
   *  @param e JboException to register
   */
  protected void registerRowException(JboException e) {
    // The map is created lazily, so an empty row pays no cost.
    if (mDeferredExceptions == null)
      mDeferredExceptions = new HashMap(10);
    ArrayList al = (ArrayList)mDeferredExceptions.get(EX_ROW_ID_STR);
    if (al == null) {
      al = new ArrayList(5);
      mDeferredExceptions.put(EX_ROW_ID_STR, al);
    }
    al.add(e);
  }

  /**
   *  Clears the row exceptions
   */
  protected void clearRowExceptions() {
    // Leaves the map non-null even if it becomes empty.
    if (mDeferredExceptions != null)
      mDeferredExceptions.remove(EX_ROW_ID_STR);
  }

  /**
   *  Returns the deferred exceptions not associated with any attribute
   *  @return The list of row exceptions
   */
  protected ArrayList getRowExceptions() {
    if (mDeferredExceptions != null) {
      ArrayList al = (ArrayList)mDeferredExceptions.get(EX_ROW_ID_STR);
      if (al != null)
        return (ArrayList)al.clone();
    }
    return null;
  }

  public abstract StructureDef getStructureDef();

  public abstract void setNewRowState(byte newRowState);
  

  //variable manager methods
  
  public boolean hasVariables() {
    if (mVariableManager != null) {
      return true;
    } else {
      StructureDef strDef = getStructureDef();
      if (strDef instanceof VariableManagerOwnerBase) {
        return ((VariableManagerOwnerBase)strDef).hasVariables();
      } 
      return false;
    }
    
  }

  
  public VariableValueManager getVariableManager() {
    return mVariableManager;
  }

  //used to setup parents
  protected abstract VariableValueManager getParentVariableManager();
  
  public VariableValueManager ensureVariableManager() {
    if (mVariableManager == null) {
      // Variable additions and value changes are forwarded to the parent manager, so values are
      // stored once per parent rather than per row. The parent is looked up on every call, not
      // only when the manager is created.
      mVariableManager = new VariableValueManagerImpl(this, new VariableValueManager[] {getParentVariableManager()}) {
        public void addVariable(Variable var) {
          //the variable will actually be added to the parent manager and not the one that we are currently holding
          RowImpl.this.getParentVariableManager().addVariable(var);
        }
       
        public void setVariableValue(Variable var, Object value) {
          //the variable value will actually be set to the parent manager and not the one that we are currently holding
          ((VariableValueManagerImpl)RowImpl.this.getParentVariableManager()).setVariableValue(var, value);
        }

        public void setVariableValue(String varName, Object value) {
          //the variable value will actually be set to the parent manager and not the one that we are currently holding
          ((VariableValueManagerImpl)RowImpl.this.getParentVariableManager()).setVariableValue(varName, value);
        }
        
        public void mergeVariableValues(Variable[] vars, Object[] varVals) {
          ((VariableValueManagerImpl)RowImpl.this.getParentVariableManager()).mergeVariableValues(vars, varVals);
        }
      };
    }
    return mVariableManager;
  }
  
  public Class getMessageBundleClass() {
    StructureDef strDef = getStructureDef();
    if (strDef instanceof VariableManagerOwnerBase) {
      return ((VariableManagerOwnerBase)strDef).getMessageBundleClass();
    } 
    return null;
  }
  
  public ResourceBundleDef getResourceBundleDef() {
    StructureDef strDef = getStructureDef();
    if (strDef instanceof VariableManagerOwnerBase) {
      return ((VariableManagerOwnerBase)strDef).getResourceBundleDef();
    } 
    return null;
  }
  
  public Map getHints() {
    // Returns a new lazy map whose key is an attribute name and whose value is a hints map for
    // that attribute.
    return new RowAttributeHintsMap();
  }
  
  public Object getExprVarVal(String varName) {
    //check for the predefined variables here and else call eval
    if ("struct".equals(varName)) {
      return getStructureDef();
    }
    return ExprEval.getRowVal(this, varName);
  }

  public void setExprVarVal(String varName, Object val) {
    ExprEval.setRowVal(this, varName, val);
  }

  public int getMethodKind(String methodName) {
    return ExprEval.getMethodKind(this, methodName);
  }

  public Object getExprMethodVal(String methodName, Object[] params) {
    return ExprEval.getExprMethodVal(this, methodName, params);
  }
  
  class RowAttributeHintsMap extends JboAbstractMap {
    protected Object internalGet(String key) {
      // An unknown key passes a null definition to AttributeHintsMap.
      AttributeDefImpl attrDef = (AttributeDefImpl)RowImpl.this.getStructureDef().findAttributeDef(key);
      return new AttributeHintsMap(attrDef, RowImpl.this, null);
    }    
  }

  public void setEffectiveDateMode(int mode){
    mEffectiveDateMode = mode;
  }

  public int getEffectiveDateMode(){
    return mEffectiveDateMode;
  }
    
  public RowImpl() {
    initFields();
  }
}

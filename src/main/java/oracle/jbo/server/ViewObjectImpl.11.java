package oracle.jbo.server;
import java.util.ArrayList;
import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.RowSetIterator;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewObjectImpl  extends ComponentObjectImpl implements ViewCriteriaClauseBuilder, RowMatchBindValueSupplier, ViewCriteriaManager,ViewObjectDynAttr,                                                      
                                                                   WSRowSetIteratorMarshaller, WSRowSetMarshaller, TransactionPostListener,
                                                                     TransactionListener, EntityListener,ViewObject
{
    protected ViewRowSetImpl mViewRowSet;
    protected ViewAttributeDefImpl[]                                  mAttrDefs;           
    protected ViewAttributeDefImpl[]                                  mKeyAttrRefs; 
    private WeakHashlist                                                 mQCs;                
    
    /**
     * Pairs a new row with the collection index it was tracked at. passivateNewRowTracker writes
     * that index as Idx.
     */
    class NewRowTracker
    {
        int mIndex;
        ViewRowImpl mRow;
        NewRowTracker(int index, ViewRowImpl row)
        {
            mIndex = index;
            mRow = row;
        }
    }
    
    protected boolean  checkPassivateViewAttributes()
    {
        return  getViewDef().isPassivateTransients();
    }
    
    protected final boolean isPassivatableTransientAttribute(ViewAttributeDefImpl voAttr)
    {
        return voAttr.isPassivatableTransientAttribute(this);
    }
    protected final void setPassivatableTransientAttribute(ViewAttributeDefImpl voAttr, boolean flag)
    {
        // The flag is set only when this view object resolves the same definition by that name. A
        // null definition or one from another view is ignored.
        if ( voAttr != null && findAttributeDef(voAttr.getName())==voAttr )
          voAttr.mPassivate = flag;
    }
    
    /**
     * Writes one Dyn element with a da child per dynamic attribute. Each child holds its name in
     * n, its Java class name in t, and its transient expression as CDATA when there is one.
     */
    protected void passivateDynamicAttributeDef(ArrayList dal, Document doc, 
                                                Element parent)
    {
      XMLElement dynElement = (XMLElement)doc.createElement("Dyn");
      
      for (int i = 0; i < dal.size(); i++)
      {        
        ViewAttributeDefImpl ad = (ViewAttributeDefImpl)dal.get(i);
        XMLElement dynAttrElement = (XMLElement)doc.createElement("da");
        dynAttrElement.setAttribute("n", ad.getName());
        dynAttrElement.setAttribute("t", ad.getJavaType().getName());
    
        String str = ad.getTransientExpression();
        if(str != null)
          dynAttrElement.appendChild(doc.createCDATASection(str));
        
        dynElement.appendChild(dynAttrElement);
      }
      parent.appendChild(dynElement);
    }
    
    protected void passivateState(Document doc, Element parent)
    {      
    }
    protected void passivateState(ViewRowImpl currentRow, Document doc, Element parent)
    {   
        if (mViewRowSet != null)
         passivateState(getDefaultRowSet(), currentRow, doc, parent);
    }
    
    protected void passivateState(ViewRowSetImpl vrs,  
                                  ViewRowImpl currentRow, Document doc, Element parent)
    {   
      // Nothing is passivated unless the view has calculated or dynamic attributes or retains
      // view-link accessors.
      if (getCalculatedAttributeCount() > 0 || getDynamicAttributeCount() > 0 || 
          isViewLinkAccessorRetained() )
      {
        ViewAttributeDefImpl[] attrs = mAttrDefs;
        if ( attrs != null )
        {
          // find all the transient attributes 
          int size = attrs.length;
          ArrayList al = new ArrayList(size);
          ArrayList dal = new ArrayList(size); // for dynamic attrs
          
          for (int i=0; i < size; i++)
          {
            if (isPassivatableTransientAttribute(attrs[i]))
            {
                // dynamic attributes (kind 4) are collected in both lists
                switch (attrs[i].getAttributeKind())
                {
                   case 4: dal.add(attrs[i]);
                   case 1:
                   case 3:  al.add(attrs[i]);  break;
                }
            }
          }
          
          // The Dyn element, when there is one, is written before the Tr rows.
          size = dal.size();
          if (size > 0)
          {
            passivateDynamicAttributeDef(dal, doc, parent);
          }
          
          size = al.size();
          if (size > 0)
          {     
            // A null key array does not warn. Only an empty one does, and only with diagnostics
            // on.
            if ( mKeyAttrRefs != null && mKeyAttrRefs.length == 0
                 && Diagnostic.isOn())
            {
              Diagnostic.println("*** ViewObject:"+getName()+" with no Key Attribute will fail on activation! ***");
            }
            
            // Both branches pass a null current row, so every fetched row of vrs is written.
            if(vrs.isDefaultRS())
            {                    
               passivateTransients(null, (AttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[size]), doc, parent);
            }
            else
            {
              passivateTransients(vrs,null, (AttributeDefImpl[])al.toArray(new ViewAttributeDefImpl[size]), doc, parent);
            }
          }
        }
      }
      
    }
    
    /**
     * Collects attributes of kinds 1, 3 and 4 in definition order. It returns a new array on every
     * call, and an empty one when none match.
     */
    AttributeDefImpl[] getVOManagedAttributes()
    {
        AttributeDefImpl[] allAttrs = getViewAttributeDefImpls();
        ArrayList al = new ArrayList();
        for (int i = 0; i < allAttrs.length; i++)
        {
            switch (allAttrs[i].getAttributeKind())
            {
                case 1:
                case 3:
                case 4:  
                    al.add(allAttrs[i]);
                    break;
            }
        }
        
        return (AttributeDefImpl[])al.toArray(new AttributeDefImpl[al.size()]);
    }

    /**
     * Writes one QC element whose first child Ke holds the row filter key, followed by one NR
     * element per tracked row.
     */
    protected void passivateNewRowTracker(QueryCollection qc, RowFilterKey rf, Document doc, 
                          Element parent)
    {
      XMLElement qcTag = (XMLElement)doc.createElement("QC");      
      Element keyElt = doc.createElement("Ke");
      keyElt.appendChild(doc.createTextNode(rf.streamToString()));
      qcTag.appendChild(keyElt);

      ArrayList al = qc.mNewRowTracker;
      int size = al != null ? al.size() : 0;
      AttributeDefImpl[] voAttrs = getVOManagedAttributes();      
      for (int i = 0; i < size; i++)
      {
          NewRowTracker newRowTracker = (NewRowTracker)al.get(i);
          ViewRowImpl vr = newRowTracker.mRow;

          EntityImpl[] ents = vr.getEntities();
          if (ents != null && ents.length > 0)
          {
              boolean hasNewEO = false;
              for (int j = 0; j < ents.length; j++)
              {
                  if (ents[j] != null)
                  {
                      byte eoState = ents[j].getEntityState();
                      if (eoState == 0 ||
                          eoState == -1)
                      {
                          hasNewEO = true;
                          break;
                      }
                  }
              }
              // Tracked rows whose entities all have states other than 0 and -1 are pruned from
              // qc.mNewRowTracker itself, not only left out of the XML. Rows with no entities are
              // never pruned.
              if (!hasNewEO)
              {
                  //remove this rows from newtracker 
                  al.remove(i);
                  // Stepping i and size back keeps the loop on the element that shifted into slot
                  // i after the removal.
                  i--;
                  size--;
                  continue;
              }
          }

          XMLElement transRowElt = (XMLElement)doc.createElement("NR");
          
          keyElt = doc.createElement("Ke");
          keyElt.appendChild(doc.createTextNode(newRowTracker.mRow.
                                                getKey().toStringFormat(false)));
          
          transRowElt.appendChild(keyElt);
          if (ents != null && ents.length > 0)
          {
              for (int j = 0; j < ents.length; j++)
              {                  
                  // Only entities without a key get an Ent handle. Idx records their slot in the
                  // row's entity array so activation can put the handle back in the same slot.
                  if (ents[j] != null && ents[j].getKey() == null)
                  {
                      XMLElement entHandleElt = 
                          (XMLElement)doc.createElement("Ent");
                      entHandleElt.appendChild(doc.createTextNode(ents[j].
                                                 getRowHandle().toString()));
                      entHandleElt.setAttribute("Idx", Integer.toString(j));
                      transRowElt.appendChild(entHandleElt);
                  }
              }
          }
          // Only rows with post state -1 carry full attribute content and the New marker.
          if (vr.getPostState() == -1)
          {
            XMLElement rowElt = (XMLElement)doc.createElement("Row");
            int[] insertIdxs = getInsertParticipants();
            
            // One EO element is written per insert participant, named by its position 0, 1, and so
            // on, under a single Row element.
            for (int eIdx = 0; eIdx < insertIdxs.length; eIdx++)
            {
              XMLElement eNode = (XMLElement)doc.createElement("EO");
              eNode.setAttribute("Name", new Integer(eIdx).toString());
              
              ents[eIdx].appendXMLElementNodes(doc, eNode, 0,
                                               268435456L,
                                               ents[eIdx].getAttributeDefImpls());
                rowElt.appendChild(eNode);
            }
            
            // Attrs comes after all EO elements. Activation relies on finding it at position
            // insertIdxs.length.
            if (voAttrs.length > 0)// must passivate normal VOAttribute
            {
              XMLElement eNode = (XMLElement)doc.createElement("Attrs");
              vr.appendXMLElementNodes(doc, eNode, 0,
                                       0L,
                                       voAttrs);  
                // do nothing if this VO has no passivatable attributes
                if (eNode.getChildNodes().getLength()>0)
                  rowElt.appendChild(eNode);
              
            }

            transRowElt.appendChild(rowElt);
            transRowElt.setAttribute("New", "1");
          }
          // Hdl is restored on activation through usePersistentId, and Idx drives where the row is
          // reinserted.
          transRowElt.setAttribute("Hdl", vr.getHandle().toString());
          transRowElt.setAttribute("Idx", new Integer(newRowTracker.mIndex).toString());

          qcTag.appendChild(transRowElt);
      }
      // size counts down with pruning, so a QC whose tracked rows were all pruned writes nothing.
      if (size > 0)
        parent.appendChild(qcTag);

    }

    protected void passivateTransients(ViewRowImpl currentRow, AttributeDefImpl[] attrs, Document doc, Element parent)
    {
        if (mViewRowSet != null)
          passivateTransients(getDefaultRowSet(),currentRow, attrs, doc, parent);
    }
    
    protected void passivateTransients(ViewRowSetImpl vrs, 
                                       ViewRowImpl currentRow, 
                                       AttributeDefImpl[] attrs, 
                                       Document doc, Element parent)
    {
        RowSetIterator rs = null;
        boolean bAllFetchedRows = false; 
        
        // Nothing is written when no rows have been fetched, even if a current row was passed in.
        int fc = vrs.getFetchedRowCount();
        if ( fc > 0 )
        {
          int rowIndex = 0;
          ViewRowImpl vr;
                  
          // A null currentRow means every fetched row from 0 to fc-1 is written. Otherwise only
          // currentRow is written, once.
          if(currentRow == null)
          {
            bAllFetchedRows = true;
            vr = (ViewRowImpl)vrs.getRow(rowIndex++);
          }
          else vr = currentRow;
         
          if(vr == null) return;
         
         do 
         {
              Element transRowElt = null;
               
              transRowElt = doc.createElement("Tr");
              Element keyElt = doc.createElement("Ke");
              keyElt.appendChild(doc.createTextNode(vr.getKey().toStringFormat(false)));
               
              /*
               * A transient row is identified by its key only.
               */
              transRowElt.appendChild(keyElt);
                          
              for (int i = 0; i < attrs.length; i++)
              {
                  Node content = vr.
                              renderAttributeInXMLElement(doc,attrs[i],false);
                  // Attributes whose rendering returns null are left out of the Tr element.
                  if(content != null) transRowElt.appendChild(content);
              }
              // Effm is written only for effective-dated views and only when the row's mode is not
              // -1.
              if ( getViewDef().isEffectiveDated() &&
                   vr.getEffectiveDateMode() != -1 )
              {
                Element effDtMode = doc.createElement("Effm");
                effDtMode.appendChild(doc.createTextNode(Integer.toString(vr.getEffectiveDateMode())));
                transRowElt.appendChild(effDtMode);

              }

              // If we actually tag anything to transRowElt other than TransRow KeyElt
              // only then append the trans row to the parent of this transiet row

              if (!transRowElt.getFirstChild().equals(transRowElt.getLastChild()))
              {
                parent.appendChild(transRowElt);
              }
              // In case of all rows only and if there are more rows bring vr to next row
              if(bAllFetchedRows && rowIndex < fc )
                vr = (ViewRowImpl)vrs.getRow(rowIndex++);
              else break;
         }while(vr !=null);       
       }
     } 
     
     protected void activateNewRowTracker(Element parent)
     {
        activateNewRowTracker(getDefaultRowSet(), parent);
     }
     /**
      * Restores what passivateNewRowTracker wrote. It returns at once when parent has no QC
      * element.
      */
     protected void activateNewRowTracker(ViewRowSetImpl vrs, Element parent)
     {
          try
          {
              ArrayList usedNullEOs = null;
              NodeList qcNodes = parent.getElementsByTagName("QC");
              int qcCount = qcNodes.getLength();
              if (qcCount == 0)
                  return;
              AttributeDef[] keyAttrs = getKeyAttributeDefs();
              int keyAttrLength = keyAttrs.length;
              ViewDefImpl def = getViewDef();
              EntityReference[] eRefs = def.getEntityReferences();
              int eRefSize = eRefs != null ? eRefs.length : 0;
              int[] eoIndices = new int[eRefSize];
              EntityImpl[] eos = new EntityImpl[eRefSize];

              // Stays null when every key attribute has an attribute descriptor.
              boolean[] unMappedKeyAttrs = null;

              int i = 0;
              for (i = 0; i < keyAttrLength; i++)
              {
                      if (((ViewAttributeDefImpl)keyAttrs[i]).mAttrDesc == null)
                      {
                              if (unMappedKeyAttrs == null)
                                      unMappedKeyAttrs =
                                              new boolean[keyAttrLength];
                              unMappedKeyAttrs[i] = true;
                      }
              }

              int noUserParams = vrs.getWhereClauseParams().length;

              String attr = parent.getAttribute("Ex");
              byte oldAssocConsistent;

              // The row set is re-executed when Ex is present or it was already executed. View
              // link mode is forced to 0 for the call and restored in finally.
              if (attr.length() > 0 || vrs.isExecuted())
              {
                      oldAssocConsistent = vrs.getViewLinkMode();
                      try
                      {
                              vrs.setViewLinkMode((byte) 0);
                              vrs.execute(true, true, true, false, false, null);
                      }
                      finally
                      {
                              vrs.setViewLinkMode(oldAssocConsistent);
                              try
                              {
                                      // Every live query collection then takes the row set's
                                      // association-consistent flag. doneList in finally pairs
                                      // with getList even when that loop throws.
                                      WeakVector qcList = mQCs.getList();
                                      for (int j = 0; j < qcList.size(); j++)
                                      {
                                              QueryCollection qc =
                                                      (QueryCollection)qcList.elementAt(j);
                                              if (qc != null)
                                                      qc.setAssociationConsistent(vrs
                                                              .isAssociationConsistent());
                                      }
                              }
                              finally
                              {
                                      mQCs.doneList();
                              }
                      }
              }
              else
              {
                      // Otherwise storage is only prepared and no query runs.
                      vrs.ensureStorage();
              }


              Object[] defParams = vrs.mParamValues;
              QueryCollection defQC = vrs.getQueryCollection();

              ArrayList[] modTxnEOs = new ArrayList[eRefSize];
              DBTransactionImpl dbTxn = getDBTransactionImpl();
              for (int j = 0; j < eRefSize; j++)
              {
                      EntityDefImpl eDef =
                              eRefs[j].getEntityDef();
                      EntityCache cache = dbTxn.getEntityCache(eDef);
                      // The modified-row lists are cloned, so removing candidates during matching
                      // leaves the entity cache lists unchanged.
                      ArrayList al = cache.getModifiedRows();
                      if (al != null)
                              modTxnEOs[j] = (ArrayList)al.clone();
                      // Entity slots map one to one, so slot j is reference j.
                      eoIndices[j] = j;
              }
              ArrayList viewLinkDstAttrs = null;
              boolean isDefVRS = vrs.isDefaultRS();
              for (int qcIdx = 0; qcIdx < qcCount; qcIdx++)
              {
                      QueryCollection qc;
                      Object[] params;
                      Element qcParent = (Element)qcNodes.item(qcIdx);
                      // For the default row set, each QC node's key decodes to its own parameters
                      // and collection. The row set is pointed at them while this node's rows are
                      // added.
                      if (isDefVRS)
                      {
                              Node keyNode = qcParent.getFirstChild();
                              params =
                                      RowFilterKey
                                              .streamStringToValues(keyNode.
                                                      getFirstChild().getNodeValue());

                              RowFilter rowFilter = buildRowFilter(params);
                              // A null filter uses the default collection. Otherwise a cached one
                              // is used, and a new one is built when none is cached.
                              if (rowFilter.isNull())
                                      qc = defQC;
                              else
                                      qc = getCachedQueryCollection(rowFilter);
                              if (qc == null)
                              {
                                      qc =
                                              getCachedQueryCollection(buildNewCollection(params));
                                      qc.setAssociationConsistent(vrs
                                              .isAssociationConsistent());
                              }
                              vrs.setParamValues(params);
                              vrs.setQueryCollection(qc);
                              oldAssocConsistent = qc.getViewLinkMode();
                              try
                              {
                                      qc.setViewLinkMode((byte) 0);
                                      // The query runs with view link mode 0, and the previous
                                      // mode is restored in finally.
                                      qc.executeQuery(params, noUserParams);
                              }
                              finally
                              {
                                      qc.setViewLinkMode(oldAssocConsistent);
                              }
                      }
                      else
                      {
                              // A non-default row set uses its own collection and parameters for
                              // every QC node.
                              qc = vrs.getQueryCollection();
                              params = defParams;
                      }
                      NodeList nl = qcParent.getElementsByTagName("NR");
                      int size = nl.getLength();
                      AttributeDefImpl[] voAttrs = getVOManagedAttributes();
                      for (i = 0; i < size; i++)
                      {
                              Element transRow = (Element)nl.item(i);

                              // The key is read from the first child of NR, which relies on Ke
                              // being written first, as passivation does.
                              Key keyObj =
                                      new Key(transRow.getFirstChild().getFirstChild()
                                              .getNodeValue(), keyAttrs);
                              ArrayList al;
                              NodeList entHdlList =
                                      transRow.getElementsByTagName("Ent");
                              Object[] entHdlRefs = null;
                              if (entHdlList.getLength() > 0) //Entities not part of 
                              //key
                              {
                                      // Handles are placed at their saved Idx slot. An Idx outside
                                      // 0 to eRefSize-1 throws and surfaces as JboException.
                                      entHdlRefs = new Object[eRefSize];
                                      for (int k = 0;
                                              k < entHdlList.getLength(); k++)
                                      {
                                              Object handleValue =
                                                      new Integer(entHdlList.
                                                              item(k).
                                                                      getFirstChild()
                                                              .getNodeValue());
                                              attr =
                                                      ((XMLElement)entHdlList.
                                                              item(k)).getAttribute("Idx");
                                              if (attr != null &&
                                                      attr.length() > 0)
                                              {
                                                      int entIndex =
                                                              Integer.parseInt(attr);
                                                      entHdlRefs[entIndex] =
                                                              handleValue;
                                              }
                                      }
                              }
                              boolean entityNotInCache = true;
                              for (int j = 0; j < eRefSize; j++)
                              {
                                      //find entity from DB transaction
                                      Key keyPartForEntity =
                                              ViewRowImpl.
                                                      getEntityKeyFromViewRowKey(null,
                                              keyObj, j, this);
                                      try
                                      {
                                              // When the row key yields no key part for this
                                              // entity, a match is sought among the cloned
                                              // modified entities. With a saved handle, the match
                                              // is the entity whose row handle equals it. Without
                                              // one, it is the first keyless entity that no
                                              // earlier row has already taken.
                                              if (keyPartForEntity == null)
                                              {
                                                      //this is where it mostly gets trickey 
                                                      //first see if we are 
                                                      //iterating modified enitites
                                                      al = modTxnEOs[j];
                                                      eos[j] = null;
                                                      if (al != null)
                                                      {
                                                              for (int x = 0;
                                                                      x <
                                                                              al.
                                                                              size();
                                                                      x++)
                                                              {
                                                                      // In the no-handle branch every scanned entity is
                                                                      // removed from the candidate list, even keyed or
                                                                      // already used ones it skips. Later rows therefore
                                                                      // never rescan them. In the handle branch only the
                                                                      // matched entity is removed.
                                                                      EntityImpl eo =
                                                                              (EntityImpl)al.
                                                                              get(x);
                                                                      //see if you have a eo provided based on context
                                                                      //entity handle!
                                                                      if (entHdlRefs ==
                                                                              null ||
                                                                              (entHdlRefs[j] ==
                                                                      null))
                                                                      { //this piece is in case for some reason the handle based reference wasnt picked
                                                                              //pick over the first NULL EO available
                                                                              al.
                                                                                      remove(x);
                                                                              x--;
                                                                              if (eo.
                                                                                      getKey() !=
                                                                                      null)
                                                                                      continue;
                                                                              // usedNullEOs spans all rows and all QC nodes, so
                                                                              // one keyless entity is attached to at most one
                                                                              // restored row.
                                                                              if (usedNullEOs !=
                                                                                      null &&
                                                                                      usedNullEOs.
                                                                                      contains(eo))
                                                                                      continue;
                                                                              //picked atleast one!
                                                                              eos[j] =
                                                                                      eo;
                                                                              //remember what you used so that if one more such occurance happens 
                                                                              //it doesnt reuse that
                                                                              if (usedNullEOs ==
                                                                                      null)
                                                                                      usedNullEOs =
                                                                                              new ArrayList();
                                                                              usedNullEOs.
                                                                                      add(eo);
                                                                              break;
                                                                      }
                                                                      else
                                                                      {
                                                                              // The handle was stored as an Integer parsed from
                                                                              // text, so the match depends on equals between that
                                                                              // Integer and the row handle object.
                                                                              if (entHdlRefs[j].
                                                                                      equals(eo.
                                                                                              getRowHandle()))
                                                                              {
                                                                                      //found matching
                                                                                      eos[j] =
                                                                                              eo;
                                                                                      //removing the one used so that it will not come up again.
                                                                                      al.
                                                                                              remove(x);
                                                                                      break;
                                                                              }
                                                                      }
                                                              } //iteration of modified TXN loop ends
                                                              // An emptied candidate list is dropped, so later
                                                              // rows skip the scan for this entity slot.
                                                              if (al.
                                                                      size() ==
                                                                      0)
                                                                      modTxnEOs[j] =
                                                                              null;
                                                      }
                                              }
                                              else
                                                      eos[j] =
                                                              eRefs[j].
                                                                      getEntityDef()
                                                              .findByPrimaryKey(dbTxn,
                                                                      keyPartForEntity);
                                      }
                                      catch (Exception e)
                                      {
                                              if (Diagnostic.isOn())
                                                      Diagnostic
                                                              .printStackTrace(e);
                                              eos[j] =
                                                      null; //invalid reference
                                      }
                                      // Only insert participants affect this flag. It turns false
                                      // as soon as one of them resolves to an entity and then
                                      // stays false. With no insert participants it stays true.
                                      if (entityNotInCache &&
                                              eRefs[j].isInsertParticipant())
                                              entityNotInCache = eos[j] == null;
                              }
                              ViewRowImpl row =
                                      def.newInstance(eoIndices,
                                      eos, this, vrs,
                                      null);

                              // The row takes the persistent handle saved in Hdl.
                              row.usePersistentId(
                                      new Long(transRow.getAttribute("Hdl")));

                              int[] insertIdxs = getInsertParticipants();
                              if (row != null)
                              {
                                      // There are three restore paths. Unmapped key attributes are
                                      // set directly. If no insert-participant entity was found,
                                      // the row is rebuilt with fresh entities. Otherwise the
                                      // found entities are attached to the empty slots.
                                      if (unMappedKeyAttrs != null)
                                      {
                                              Object[] keyValues =
                                                      keyObj.getKeyValues();
                                              for (int index = 0;
                                                      index < keyAttrs.length;
                                                      index++)
                                              {
                                                      if (unMappedKeyAttrs[index])
                                                      {
                                                              row
                                                                      .setAttribute(keyAttrs[index]
                                                                      .getIndex(),
                                                                      keyValues[index]);
                                                      }
                                              }
                                      }
                                      else if (entityNotInCache)
                                      {
                                              Object[] keyValues =
                                                      keyObj.getKeyValues();
                                              MapInfo[] maps =
                                                      getMapInfo();
                                              for (int index = 0;
                                                      index < keyAttrs.length;
                                                      index++)
                                              {
                                                      boolean populate = true;
                                                      //a key attribute mapped to an entity is
                                                      //set as changed only when the row holds that entity
                                                      MapInfo mapInfo = maps[keyAttrs[index].getIndex()];
                                                      // A key attribute taken from an entity slot above 0
                                                      // is populated only when the row holds that entity.
                                                      // Source index 0 or lower always populates.
                                                      if (mapInfo.getSourceIndex() > 0) {
                                                        populate = row.getEntity(mapInfo.getSourceIndex())!=null;
                                                      }
                                                      
                                                      if (populate)
                                                        row.populateAttributeAsChanged(keyAttrs[index].getIndex(),
                                                                                       keyValues[index]);
                                                     
                                              }
                                              EntityImpl[] ents =
                                                      row.getEntities();
                                              for (int eIdx = 0;
                                                      eIdx < insertIdxs.length;
                                                      eIdx++)
                                              {
                                                      //register new entities
                                                      ents[eIdx]
                                                              .addInitializedEntityToCache();
                                                      // Each new entity is registered in the cache first
                                                      // and then marked invalid.
                                                      ents[eIdx].setInvalid();
                                              }
                                              //set view link accessors
                                              AttributeListImpl atlist =
                                                      new AttributeListImpl();
                                              //remember the query bind params until the user params
                                              // if bind by position mode then create an AL of Attr->value mapping
                                              int bindingStyle =
                                                      getBindingStyle();
                                              // Parameters from noUserParams onward are the
                                              // view-link bind values, named by position. With 2
                                              // user parameters and 4 in total, atlist gets
                                              // attributes "2" and "3". Binding style 2 stores
                                              // each parameter as a pair and takes element [1].
                                              for (int j = noUserParams;
                                                      j < params.length; j++)
                                              {
                                                      Object paramVal;
                                                      if (bindingStyle ==
                                                              2)
                                                              paramVal =
                                                                      ((Object[])params[j])[1];
                                                      else
                                                              paramVal =
                                                                      params[j];
                                                      atlist.setAttribute(new
                                                              Integer(j).toString(),
                                                              paramVal);
                                              }
                                              // Destination attributes are looked up once and
                                              // reused for every later row and QC node.
                                              if (viewLinkDstAttrs == null)
                                                      viewLinkDstAttrs =
                                                              getViewLinkDestinationAttributes();
                                              if (viewLinkDstAttrs != null)
                                              {
                                                      vrs.initForeignKeyValues(row,
                                                              viewLinkDstAttrs,
                                                              atlist);
                                              }
                                      }
                                      else
                                      { //EO is in cache now we have to siimply do put back reference need to update 
                                              //entity details if they had to be initialized !
                                              EntityImpl[] ents =
                                                      row.getEntities();
                                              for (int eIdx = 0;
                                                      eIdx < ents.length;
                                                      eIdx++)
                                              {
                                                      if (ents[eIdx] == null &&
                                                              (eos[eIdx] !=
                                                              null))
                                                              row.setEntity(eIdx,
                                                                      eos[eIdx]);
                                              }
                                              // Referenced entities are updated only when the view
                                              // manages rows by key.
                                              if (getViewDef().isManageRowsByKey())
                                                      row
                                                          .getQueryCollection()
                                                          .updateReferencedEntities(row,
                                                                                    true);
                                      }
                                      // An index of Integer.MIN_VALUE appends through addNewRow.
                                      // Any other value inserts at that position.
                                      int index =
                                              new Integer(transRow.getAttribute("Idx")).
                                              intValue();
                                      if (index == Integer.MIN_VALUE)
                                      {
                                              qc.addNewRow(row);
                                      }
                                      else
                                      {
                                              // A row already holding this key is taken out of the
                                              // collection first, so the restored row does not
                                              // appear twice.
                                              ArrayList found =
                                                      qc.findByKey(null,
                                                              keyObj, 1);
                                              if (found.size() > 0)
                                              {
                                                      Row rowFound =
                                                              (Row)found.get(0);
                                                      rowFound
                                                              .removeFromCollection();
                                              }
                                              int j = qc.getFetchedRowCount();
                                              // The collection is advanced until it reaches the
                                              // saved index or runs out. With Idx 10 and 4 rows
                                              // fetched, where hasMoreRow is true twice and then
                                              // false, the row goes in at 6.
                                              if (index > j)
                                              {
                                                      for (; j < index;
                                                              j++)
                                                      {
                                                              //still not found row!
                                                              if (qc.hasMoreRow() ==
                                                                      false)
                                                                      break;
                                                      }
                                                      index = j; //calculate blank space
                                              }
                                              qc.add(index, row, true, true);
                                      }
                                      //if row is new then set the row state to new
                                      attr = transRow.getAttribute("New");
                                      if (attr != null && attr.length() > 0)
                                      {
                                              // If there a Row child do this else nedn't bother
                                              NodeList rowList =
                                                      ((XMLElement)transRow).getChildrenByTagName("Row");

                                              EntityImpl[] ents =
                                                      row.getEntities();
                                              NodeList enl =
                                                      rowList.item(0).getChildNodes();

                                              for (int eIdx = 0;
                                                      eIdx < insertIdxs.length;
                                                      eIdx++)
                                              {
                                                      int entIdx =
                                                              insertIdxs[eIdx];
                                                      ents[entIdx]
                                                              .readAttrsFromXML((Element)enl
                                                              .item(entIdx),
                                                              ents[entIdx]
                                                              .getAttributeDefImpls(),
                                                              1);
                                              }

                                              // Attrs is optional on passivation, so it is read
                                              // only when Row has more children than there are
                                              // insert participants. It is taken from position
                                              // insertIdxs.length.
                                              if (voAttrs.length > 0 &&
                                                      (enl.getLength() >
                                                      insertIdxs.length))
                                              {
                                                      row.readAttrsFromXML((Element)enl
                                                              .item(insertIdxs.length),
                                                              voAttrs,
                                                              0,
                                                              null, false);
                                              }

                                              //reset container for Row parts
                                              for (int eIdx = 0;
                                                      eIdx < insertIdxs.length;
                                                      eIdx++)
                                              {
                                                      ents[insertIdxs[eIdx]]
                                                              .adjustContainershipForActivate();
                                              }
                                              addActivatedRowToInitialize(row);
                                      }
                              }
                      }

                      // Unposted rows are pulled in only when the row set is executed and this
                      // collection is association consistent.
                      if ((vrs.isExecuted() &&
                              qc.
                                      isAssociationConsistent()))
                      {
                              qc.findUnpostedRows(false, true);
                              qc.fetchUnpostedRows();
                      }
                      // The defaults are restored so the next QC node starts from them.
                      if (isDefVRS)
                      {
                              // set back the defaults              
                              vrs.setParamValues(defParams);
                              vrs.setQueryCollection(defQC);
                      }
              } // end of ForLoop of QCNodes
            }
            catch (JboException je)
            {
                    // JboException is rethrown unchanged, so only other exceptions get wrapped.
                    throw je;
            }
            catch (Exception e)
            {
                    throw new JboException(e);
            }
    }

}

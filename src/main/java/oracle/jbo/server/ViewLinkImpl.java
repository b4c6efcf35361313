/*
 * Connects a master (source) view object to a detail (destination) view object under an
 * application module, using a ViewLinkDefImpl for its definition. setSource and setDestination
 * check each end against the definition's source and destination owners. They may flip the link
 * into reversed usage, and they reject cycles of links before registering the link on the view
 * object. passivateSettings writes a dynamic link as a "VL" element, and activateSettings rebuilds
 * it from that element through the application module. The detail's iterator position is kept
 * across the rebuild.
 */
package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ViewLinkImpl extends ComponentObjectImpl
            implements ViewLink
{
  /**
   * Definition this instance is based on; setDef keeps it in step with the base class definition.
   */
  protected ViewLinkDefImpl qoAssoc;
  protected ViewObjectImpl source;
  protected ViewObjectImpl destination;
  /**
   * True when the ends are attached against the definition's owners the other way round: the
   * source matches the destination owner, or the reverse.
   */
  protected boolean mReversedUsage;
  /**
   * Starts true; when false, passivateSettings writes nothing for this link.
   */
  boolean mIsDynamic;
  private AttributeDef mSourceAccessor;

  /**
   * Short attribute names used in the passivated "VL" element; activateSettings reads MASTER,
   * DETAIL and ASSOC back.
   */
  static final String FULLNAME = "fn";
  static final String MASTER = "ma";
  static final String DETAIL = "dt";
  static final String ASSOC = "as";
  
  private void initFields()
  {
    mReversedUsage = false;
    mIsDynamic = true;
    mSourceAccessor = null;
  }

  public ViewLinkImpl()
  {
    initFields();
  }
  
  public String getImageLoc(boolean bOpen)
  {
    return "viewLinkInstance.png";
  }
  
  public DefObject getDef()
  {
    return qoAssoc;
  }
      
  void setDef(DefObject defObj)
  {
    // Setting the same definition again is a no-op, so the view objects are not detached and
    // re-registered needlessly.
    if (qoAssoc == defObj)
    {
      return;
    }
    // if we're disconnecting from the AM, unhook the ViewObjects
    if (defObj == null)
    {
      // Detaching from both view objects before dropping the definition leaves neither view object
      // holding a link without a definition.
      if (destination != null)
      {
        destination.removeViewLink(this,true);
        destination = null;
      }
      if ( source != null)
      {
        source.removeViewLink(this,true);
        source = null;
      }
    }
    super.setDef(defObj);
    qoAssoc =  (ViewLinkDefImpl)defObj;
  }

  /**
   * Return the true name of the component that this component represents.
   */
  public String getDefName()
  {
    ViewLinkDefImpl def = getViewLinkDef();
    // Without a definition the name falls back to the last part of the ViewLinkDefImpl class name.
    return def == null
           ? JboNameUtil.getLastPartOfName(ViewLinkDefImpl.class.getName()) 
           : def.getName();
  }

  /**
   * Return the fully qualified name of the component that this
   * component represents.
   */
  public String getDefFullName()
  {
    ViewLinkDefImpl def = getViewLinkDef(); 
    return def == null ? ViewLinkDefImpl.class.getName() : def.getFullName();
  }

  public ViewLinkDefImpl getViewLinkDef()
  {
    return qoAssoc;
  }
  
  public ViewObject getSource()
  {
    return source;
  }
  
  /**
   * Walks up the chain of masters from this link's source and throws if it reaches voToCheck.
   * voChain holds the path walked so far. Example: for a new link A->B with an existing link B->A,
   * the chain starts [B], gains A, then the recursion into B->A adds B, which equals voToCheck,
   * and the exception lists "B A B".
   */
  void checkForRecursiveViewLinks(ViewObject voToCheck, ArrayList voChain)
  {
    if (voToCheck == null)
    {
      return;
    }
    if ( voChain == null )
    {
      voChain = new ArrayList(2);
      voChain.add(voToCheck);
    }
    // Remembers where this level's entry goes so it can be removed on the way back, leaving
    // voChain as the caller passed it for sibling branches.
    int srcVOIndx =  voChain.size();

    voChain.add ( source );
    
    if ( source == voToCheck )
    {
      StringBuffer chainStr = new StringBuffer();
      boolean firstTime=true;;
      for (int j=voChain.size()-1; j>=0; j--)
      {
        String voName = ((ViewObject) voChain.get(j)).getName();
        if (!firstTime) chainStr.append(" ");
        chainStr.append(voName);
        firstTime = false;
      }
      
      throw new InvalidOperException( CSMessageBundle.class, 
                                         "25227",
                                         new Object[] {chainStr.toString() } );
    }
            
                     
  
    ViewLink[] vls = source.getViewLinks();
    for (int j = 0; j < vls.length; j++)
    {

      // Only links where this source is the detail are followed, which moves one step up to their
      // masters.
      if ( vls[j].getDestination() == source )
      {
        ((ViewLinkImpl)vls[j]).checkForRecursiveViewLinks(voToCheck, voChain);
      }
    }
    voChain.remove(srcVOIndx);
  }
  
  static final String MTH_setSource = "ViewLinkImpl.setSource";
  public void setSource(ViewObject source)
  {
    // Rejects linking a view object to itself.
    if (destination != null && destination == source)
    {
      throw new InvalidParamException(MTH_setSource, "source", source.getName(), "source same as destination");
    }
    
    ViewDefImpl vdef = ((ViewObjectImpl)source).getViewDef();
    // A source whose view definition matches only the definition's destination owner is accepted
    // only as reversed usage. That is allowed only if no destination is set yet or the link is
    // already reversed; otherwise the two ends would disagree.
    if (vdef != qoAssoc.getSourceOwner())
    {
      if (vdef != qoAssoc.getDestinationOwner())
      {
        throw new InvalidParamException(MTH_setSource, "source", source.getName(), "view def mismatch");
      }
      else if (destination != null && !mReversedUsage)
      {
        throw new InvalidParamException(MTH_setSource, "source", source.getName(), "view def mismatch");
      }
      else
      {
        mReversedUsage = true;
      }
    }
    if (this.source != null) 
    {
      // Unregisters from the old source before switching, so the old view object no longer lists
      // this link.
      this.source.removeViewLink(this,true);
    }
    this.source = (ViewObjectImpl)source;
    // Make sure no recursive view links are created, which would
    // otherwise loop endlessly later on
    checkForRecursiveViewLinks(this.destination, null);
    // Registration comes after the cycle check, so a rejected source is never added to the new
    // view object.
    this.source.addViewLink(this, mReversedUsage);
  }
  
  public ViewObject getDestination()
  {
    return destination;
  }
  
  static final String MTH_setDestination = "ViewLinkImpl.setDestination";
  public void setDestination(ViewObject destination)
  {
    if (source != null && source == destination)
    {
      throw new InvalidParamException(MTH_setDestination, "destination", destination.getName(), "destination same as source");
    }
    
    ViewDefImpl vdef = ((ViewObjectImpl)destination).getViewDef();
    // Mirror of the check in setSource: a destination matching only the source owner forces
    // reversed usage, unless a source is already set the normal way round.
    if (vdef != qoAssoc.getDestinationOwner())
    {
      if (vdef != qoAssoc.getSourceOwner())
      {
        throw new InvalidParamException(MTH_setDestination, "destination", destination.getName(), "view def mismatch");
      }
      else if (source != null && !mReversedUsage)
      {
        throw new InvalidParamException(MTH_setDestination, "destination", destination.getName(), "view def mismatch");
      }
      else
      {
        mReversedUsage = true;
      }
    }
    if (this.destination != null) 
    {
      this.destination.removeViewLink(this,true);
    }
    this.destination = (ViewObjectImpl)destination;
    // The cycle check needs both ends, so it runs only once a source is present.
    if (this.source != null)
    {
      checkForRecursiveViewLinks(this.destination, null);
    }
    this.destination.addViewLink(this, mReversedUsage);
  }
  
  public boolean isReversedUsage()
  {
    return mReversedUsage;
  }
     
  void setReversedUsage(boolean b)
  {
    mReversedUsage = b;
  }

  public AttributeDef getSourceAccessor()
  {
    if (mSourceAccessor == null)
    {
      return null;
    }
    // The accessor is valid only while its parent is the current source; after the source is
    // replaced or disconnected, null is returned instead of a stale definition.
    if (source == null || source != ((AttributeDefImpl)mSourceAccessor).getParent())
    {
      // The source is a ViewObject which has been disconnected, 
      // which indicates that the AttributeDef corresponding 
      // to mSourceAccessor is no longer valid.
      return null;
    }
    return mSourceAccessor;
  }
  
  void setSourceAccessor(AttributeDef acc)
  {
    mSourceAccessor = acc;
  }
  
  /**
   * Writes an "Attrs" element with one "a" child per attribute, holding its index.
   * activateAttributeArray reads it back by index.
   */
  XMLElement passivateAttributeArray(XMLDocument doc, AttributeDefImpl[] ads)
  {
    XMLElement attrElem = (XMLElement)doc.createElement("Attrs");
    XMLElement idxElem;
    int count = ads.length;
    for (int i = 0; i < count; i++)
    {
      idxElem = (XMLElement)doc.createElement("a");
      idxElem.appendChild(doc.createTextNode(new Integer(ads[i].mIndex).toString()));
      attrElem.appendChild(idxElem);
    }
    return attrElem;
  }
  
  
  /**
   * @return the DOM node representing the current settings of this ViewLink,
   * or null if the ViewLink is not dynamic.
   */
  XMLElement passivateSettings(XMLDocument doc)
  {
    if (!mIsDynamic)
    {
      return null;
    }
    XMLElement node = (XMLElement)doc.createElement("VL");
    
    node.setAttribute("Name",getName());
    
    Object parent = getParent(); // the AM
        
    // A master owned by this link's parent is stored by short name; otherwise its full name is
    // stored and the FULLNAME flag is set.
    if (source.getParent() == parent)
    {
      node.setAttribute(MASTER,source.getName());
    }
    else
    {
      node.setAttribute(MASTER,source.getFullName());
      node.setAttribute(FULLNAME,FULLNAME);
    }
    if (destination.getParent() == parent)
    {
      node.setAttribute(DETAIL,destination.getName());
    }
    else
    {
      node.setAttribute(DETAIL,destination.getFullName());
      node.setAttribute(FULLNAME,FULLNAME);
    }

    // Three shapes result: a "Def" attribute for a link from a static definition, an ASSOC
    // attribute naming an entity association, or child elements for a link built from attributes
    // and a clause.
    if (qoAssoc.isDynamic())
    {
      //if this dynamically generated viewlink is referencing an associationreference, then let
      //us capture the entity association def fullname that it is based on and recreate the
      // accessor with the same association reference and not generate SQL linking it again.
      if ( qoAssoc.mAssocRef == null )
      {
        // The child order here is as, source Attrs, destination Attrs, Wh; activateSettings reads
        // children 0 to 3 by position, so the order must not change.
        XMLElement accNode = (XMLElement)doc.createElement(ASSOC); 
        AttributeDefImpl adi = ((ViewAttributeDefImpl)mSourceAccessor).getAttributeDefImpl();
        String accName = mSourceAccessor.getName();
        String voName = ((AssociationDefImpl)adi).mAssociationVOName;
        if ( voName != null )
        {
          // An association view object name, when present, is joined as "voName:accessor".
          accName = (new StringBuffer(voName)).append(":").append(accName).toString();
        }
        accNode.appendChild(doc.createTextNode(accName));
        node.appendChild(accNode);
        node.appendChild(passivateAttributeArray(doc, qoAssoc.getAttributeDefImpls()));
        node.appendChild(passivateAttributeArray(doc, qoAssoc.getOtherAttributeDefImpls()));
        accNode = (XMLElement)doc.createElement("Wh"); 
        accNode.appendChild(doc.createTextNode(qoAssoc.mAssocClause));
        node.appendChild(accNode);
      }
      else
      {
        node.setAttribute(ASSOC,qoAssoc.getEntityAssociationReference().getDef().getFullName());
      }

    }
    else
    {
      node.setAttribute("Def",qoAssoc.getFullName());
    }
    return node;
  }
 
  
  /**
   * Restore the settings of a ViewLink from the node.
   *  
   */
  static void activateSettings(Element node,
                               ApplicationModuleImpl am)
  {
    String name = node.getAttribute("Name");
    // A link already registered under this name is left as is, so activating twice does not create
    // a duplicate.
    if (am.findViewLink(name) != null)
    {
      return;
    }
    
    ViewObjectImpl master = (ViewObjectImpl)am.findViewObject(node.getAttribute(MASTER));
    ViewObjectImpl detail = (ViewObjectImpl)am.findViewObject(node.getAttribute(DETAIL));
    
    // If either end cannot be found, only a diagnostic is printed and nothing is created.
    if (master == null || detail == null)
    {
      Diagnostic.println("Cannot activate ViewLink :"+name);
      return;
    }
    
    Key k = null;
    Object iterState = null;
    ViewRowSetIteratorImpl detailIter = detail.mViewRowSet != null ? detail.mViewRowSet.mDefaultView : null;
    
    // Remember the detail iterator's state, or else its current row key,
    // so it can be restored once the view link has been created.
    
    if ( detailIter != null )
    {
      // A saved iterator state takes priority; the current row key is kept only when there is no
      // such state.
      if ( detailIter.mIteratorState != null )
      {
        iterState = detailIter.mIteratorState;
      }
      else
      {
        Row r = detail.getCurrentRow();
        if (r != null)
        {
           k = r.getKey();
        }
      }   
    }
    
    
    ViewLink vl = null;
    String other = node.getAttribute("Def");
    // DOM getAttribute returns an empty string for a missing attribute, so a length test picks the
    // creation path: "Def", then ASSOC, otherwise the four child elements.
    if(other.length()>0)
    {
      vl = am.createViewLink(name, other, master, detail);
    }
    else
    {
      other = node.getAttribute(ASSOC);
      if ( other.length() > 0 )
      {
        vl = am.createViewLinkFromEntityAssocName(name, other, master, detail);
      }
      else
      {
        NodeList nl = node.getChildNodes();
        vl = am.createViewLinkBetweenViewObjects(name, 
           nl.item(0).getFirstChild().getNodeValue(),
           master, activateAttributeArray(master, (Element)nl.item(1)), 
           detail, activateAttributeArray(detail, (Element)nl.item(2)),
           nl.item(3).getFirstChild().getNodeValue()
         );
       }
    }
    
    if ( iterState != null )
    {
      detailIter.restoreIteratorState(iterState);
    }
    else if (k != null)
    {
      // The row is looked up by key again, and it becomes current only if it is still found.
      Row[] rows = detail.findByKey(k, 1);
      if ( rows != null && rows.length > 0 )
      {
        detail.setCurrentRow(rows[0]);
      }
    }   
  }

  /**
   * Builds an array the same length as the "Attrs" element's children, resolving each index text
   * to the view object's attribute at that index. Filling runs from the last child down but keeps
   * document order. A non-numeric index is rethrown as JboException.
   */
  static AttributeDef[] activateAttributeArray(ViewObject vo, Element node)
  {
    NodeList keyList = node.getChildNodes();
    int count = keyList.getLength();
    AttributeDef[] ads = new AttributeDef[count];
    try
    {
      while (count > 0)
      {
        --count;
        ads[count] = vo.getAttributeDef(Integer.valueOf(keyList.item(count).getFirstChild().getNodeValue()));
      }
      return  ads;
    }
    catch (NumberFormatException e)
    {
      throw new JboException(e);
    }
  }


}

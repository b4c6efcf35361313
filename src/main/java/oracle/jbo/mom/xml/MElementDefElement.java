package oracle.jbo.mom.xml;

import java.util.ArrayList;

import java.util.Iterator;

import oracle.mds.melement.MAttribute;
import oracle.mds.melement.MElement;
import oracle.mds.melement.MNode;
import oracle.mds.melement.MNodeList;
import oracle.mds.melement.MText;

/**
 * Implementation of DefElement based on MDS MElements.  It contains references to a
 * MElement being wrapped.
 */
public class MElementDefElement extends WrapperDefElement
{
  private MElement  mMElement;  // Implementing MElement

  /**
   * Only constructor, builds a DefNode type structure from an MElement.
   * @param mrootelement MElement to wrap.
   */  
  public MElementDefElement(MElement mrootelement)
  {
    mMElement = mrootelement;
  }

  /**
   * Returns the local name of the wrapped element.
   */
  public String getLocalName()
  {
    return mMElement.getLocalName();
  }
  
  /**
   * Returns the namespace URI of the wrapped element.
   */
  public String getNamespaceURI()
  {
    return mMElement.getNamespaceURI();
  }

  /**
   * Returns the tag name associated with this node.
   * For MElementDefElements this is the Qname
   */
  public String getNodeName()
  {
    return mMElement.getQName();
  }
  
  /**
   * Every class wrapping an implmentation of DefNode must respond to this method
   * with the proper array of children.
   */
  public ArrayList getChildrenList(short[] types,String tagName)
  {
    ArrayList list = new ArrayList();
    MNode mnode;
    MNodeList mNodeList = mMElement.getChildren(); // MDS Node List
    if (mNodeList == null) return list; // Current Element Has no children
    
    // The bitmask is inverted, so a node passes the test below only when its type bit is set in
    // the requested types. Example: types {1,3} give bits 0b1010, and a type-4 node, with bit
    // 0b10000, is dropped.
    int mask = ~ WrapperDefElement.getBitmaskOfNodeTypes(types);
    int length = mNodeList.length();
    for (int i=0; i < length; ++i)// run through each node in the list
    {
      mnode = mNodeList.item(i);
      short nodetype = mnode.getNodeType();  // get a node type for type switch
      // Get the appropriate type and add to list to return.  Only element
      // and text types are supported
      if (((1 << nodetype) & mask) == 0)
      {
        MText mtext;
        switch (nodetype)
        {
        case 1: // element node
        {
          MElement childele = (MElement)mnode; // convert to MElement type
          // Matching ignores case. The full QName is tried first; if it differs, the local name is
          // tried, but only when tagName has no prefix.
          if((tagName != null) && (!tagName.equalsIgnoreCase(childele.getQName())))
          { 
            // Compare using name without the prefix and add to list
            if((tagName.indexOf(':') == -1 )&& (tagName.equalsIgnoreCase(childele.getLocalName())))            
            {
              list.add(new MElementDefElement(childele)); // correct element, add to list
            }  // no more checking
          } // add all elements if tagname is null
          else
          {
           list.add(new MElementDefElement(childele)); // correct element, add to list
          }          
          break;
        }
        case 3: // text node
        {
          // With a null tagName every text node is returned; otherwise only the DOM name "#text"
          // selects text nodes.
          if((tagName == null) || (tagName.equalsIgnoreCase("#text")))
          {
            mtext = (MText)mnode; // convert to MText type
            list.add(new MTextDefNode(mtext));  // add to list to return            
          }
          break;
        }
        case 4: // CDATA section node
        {
          // CDATA sections are wrapped as MText too; MTextDefNode tells them apart by node type.
          if((tagName == null) || (tagName.equalsIgnoreCase("#cdata-section")))
          {
            mtext = (MText)mnode; // convert to MText type
            list.add(new MTextDefNode(mtext));  // add to list to return            
          }
          break;
        }
        default: break;
      } // end type switch
      } // end if node type mask test
    } // end for loop
    return list;    
  }
    
  /**
   * Adds every Element Node which has a QName with <code>tagName</code>
   * contained within the element represented by this DefElement to
   * the returned ArrayList.
   */
  public ArrayList getSimilarChildrenList(String tagName)
  {
    ArrayList list = new ArrayList();
    MNodeList mNodeList = mMElement.getChildren(); // MDS Node List
    if (mNodeList == null) return list; // Current Element Has no children
    MElement childele;
    
    int length = mNodeList.length();
    for (int i=0; i < length; ++i)// run through each node in the list
    {
      MNode mnode = mNodeList.item(i);
      if (mnode.getNodeType() == 1) // element node
      {
        childele = (MElement)mnode; // convert to MElement type
        // This is a substring test, not equality. Example: "Item" matches both "ItemList" and
        // "ns:Item". Only direct element children are checked.
        if (childele.getQName().indexOf(tagName) > -1)
        {
          // qualified name contains tagName
          list.add(new MElementDefElement(childele)); // correct element, add to list
        }
      }
    }
    return list;
  }  
  
  /**
   * Returns an array list of DefNode. Each DefNode in the list corresponds to an
   * attribute of this DefElement.
   */
  public ArrayList getAttrsList()
  {
    ArrayList list = new ArrayList();
    MAttribute mattr;
    Iterator itr = mMElement.getAttributeList(); // attribute list from Mds
    
    while (itr.hasNext())
    {
      mattr = (MAttribute)itr.next(); // attribute we're adding to the list
      list.add(new MAttributeDefNode(mattr));// add to list to return
    }
    return list;
  }
  
  /**
   * Returns an the string value of the attribute with the given "attr" name
   */
  public String getAttribute(String attr)
  {
    Object value = mMElement.getAttributeValue(attr);
    // A missing attribute reads as an empty string, so callers cannot tell it apart from an
    // attribute set to "".
    return (value == null)?"":value.toString();
    
  }
  
  /**
   * Returns the MElementDefElement which is the first child of this element whose
   * tag name matches <br> tagName<br>. This method will only search children
   * in the first level of the heirarchy.
   * @param tagName  tag name to match for the requested child element.
   */
  protected DefElement getFirstChildByTagName(String tagName)
  {
    MNodeList mNodeList = mMElement.getChildren(); // MDS  node list
    if (mNodeList == null) return null; // Current Element Has no children
    MNode mnode;
    MElement childele;
    // "*" returns the first element child whatever its name. Other names need an exact,
    // case-sensitive QName match. A null tagName throws here.
    boolean matchall = tagName.equals("*");
        
    int length = mNodeList.length();
    for (int i=0; i < length; ++i) // run through each node in the list
    {
      mnode = mNodeList.item(i);
      if (mnode.getNodeType() == 1) // element node
      {
        childele = (MElement)mnode; // convert to MElement type
        if (matchall || childele.getQName().equals(tagName))
        {
          return new MElementDefElement(childele); // correct element, return it
        }
      }
    }
    return null;
  }

  /**
   * Returns the first instance of element in the graph rooted by this element node,
   * whose tag name is <br> tagName <br>. It doesn't check the current element for the name.
   * @param tagName  tag name to match for the requested element.
   * @returns  the element if found or null if <tagName> element not found
   */
  protected DefElement getFirstElementByTagName(String tagName)
  {
    // The search is depth-first in document order and never tests this element itself.
    MElement element = getFirstMElementByName(mMElement, tagName);
    return (element == null)?null:new MElementDefElement(element);
  }

  
  /**
   * Private recursive helper method to search the MDS element tree rooted at
   * the passed in element for the passed in QName.
   */
  private static MElement getFirstMElementByName(MElement element, String tagName)
  {
    MNodeList nodeList = element.getChildren(); // MDS Node list
    if (nodeList == null) return null; // Current Element Has no children

    MElement  childElement;
    MElement  retElement;
    int       length = nodeList.length();
    
    for (int i=0; i < length; i++) 
    {
      MNode childNode = nodeList.item(i);
      if (childNode.getNodeType() == 1) // element node
      {        
        childElement = (MElement)childNode;
        if (childElement.getQName().equals(tagName))
        {
          return childElement;
        }
        
        // A child's whole subtree is searched before its next sibling, so a deeper match in an
        // earlier branch wins over a later direct child.
        retElement = getFirstMElementByName(childElement, tagName);
        if (retElement != null) return retElement;
      }      
    }
    return null;
  }

}

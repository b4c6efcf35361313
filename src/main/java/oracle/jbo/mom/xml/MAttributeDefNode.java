package oracle.jbo.mom.xml;

import oracle.mds.melement.MAttribute;

/**
 * Implementation of DefNode based on MDS MAttribute.
 */
public class MAttributeDefNode implements DefNode
{
  private MAttribute mMAttribute;  // wrapped MDS attribute
  
  /**
   * Only constructor, used by MElementDefElement.getAttrsList to create the
   * list of DefNodes from the list of MAttributes in its wrapped MElement
   * @param mattribute - MAttribute to wrap.
   */  
  public MAttributeDefNode(MAttribute mattribute)
  {
    mMAttribute = mattribute;
  }
  
  /**
   * Returns the localName of this node.
   */
  public String getLocalName()
  {
    return mMAttribute.getLocalName();
  }

  /**
   * Returns the namespaceURI of this node.
   */
  public String getNamespaceURI()
  {
    return mMAttribute.getNamespaceURI();
  }

  /**
   * Returns the nodeName of this node.
   */
  public String getNodeName()
  {
    return mMAttribute.getQName();
  }

  /**
   * Returns the nodeType of this node (attribute node).
   */
  public short getNodeType()
  {
    // 2 is the DOM node type code for an attribute, the same numbering MElementDefElement uses for
    // elements (1) and text (3).
    return 2;
  }

  /**
   * Returns the nodeValue of this node.
   */
  public String getNodeValue()
  {
    Object value = mMAttribute.getValue();
    // A missing value stays null rather than becoming an empty string, unlike
    // MElementDefElement.getAttribute, which returns "".
    return (value == null)?null:value.toString();
  }
}

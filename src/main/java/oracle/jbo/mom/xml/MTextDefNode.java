package oracle.jbo.mom.xml;

import oracle.mds.melement.MText;

/**
 * Implementation of DefNode based on MDS MText.  MText objects can be
 * both Text and CDATA-Section type MNodes.
 */
public class MTextDefNode implements DefNode
{
  private MText mMText;  // wrapped MDS text node
  
  /**
   * Only constructor, used by MElementDefElement.getChildrenList to create the
   * list of DefNodes from the MText nodes in the child nodes of its wrapped MElement
   * @param mtext  MText to wrap to a MTextDefNode type
   */  
  public MTextDefNode(MText mtext)
  {
    mMText = mtext;
  }

  /**
   * Returns the localName of this node.
   */
  public String getLocalName()
  {
    // Text nodes have no local name of their own, so the DOM name "#text" or "#cdata-section" is
    // used.
    return getNodeName();
  }

  /**
   * Returns the namespaceURI of this node.
   */
  public String getNamespaceURI()
  {
    return null;
  }

  /**
   * Returns the nodeName of this node.
   */
  public String getNodeName()
  {
    // Any node type other than 3 is reported as "#cdata-section"; getChildrenList creates these
    // nodes only for types 3 and 4.
    return (getNodeType() == 3)?"#text":"#cdata-section"; // 3 is the text node type
  }

  /**
   * Returns the nodeType of this node.
   */
  public short getNodeType()
  {
    return mMText.getNodeType();
  }

  /**
   * Returns the nodeValue of this node.
   */
  public String getNodeValue()
  {
    return mMText.getData();
  }

}

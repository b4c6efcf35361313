/*
 * A DOM traversal filter that accepts elements whose diffgram id starts with the view object's row
 * element tag. Other nodes get FILTER_SKIP, which under DOM traversal still lets their children be
 * visited, so nested row elements are found.
 */
package oracle.jbo.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

class ViewObjectRowNodeFilter implements NodeFilter 
{
  private String mTagName;
  private Node lastProcessedNode = null;
      
  ViewObjectRowNodeFilter(ViewObjectImpl vo)
  {
    mTagName = vo.getViewDef().getXMLRowElementTag();
  }
  
  public short acceptNode(Node candidateNode) 
  {
    short action = NodeFilter.FILTER_SKIP;
    if (candidateNode instanceof Element)
    {
      // accept only the nodes whose diffgram id starts with the row tag;
      // skip all other nodes
      Element currNode = (Element)candidateNode;
      // The id is read in the diffgram namespace, so a plain "id" attribute does not match.
      String nodeId = 
          currNode.getAttributeNS("urn:schemas-microsoft-com:xml-diffgram-v1",
                                  "id");
      if (nodeId != null && nodeId.startsWith(mTagName))
      {
        action = NodeFilter.FILTER_ACCEPT;
      }
    }
    return action;
  }

}

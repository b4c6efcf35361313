/*
 * A DOM traversal filter that accepts row elements whose diffgram id has no matching current node
 * in the reader's document. The row tag comes from the view object's definition. Every other node
 * is skipped rather than rejected, so traversal still descends into its children.
 */
package oracle.jbo.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

class ViewObjectDeletedRowNodeFilter implements NodeFilter 
{
  private String mTagName;
  private DotNetXmlDocumentReader mDoc;
      
  ViewObjectDeletedRowNodeFilter(ViewObjectImpl vo, DotNetXmlDocumentReader doc)
  {
    mTagName = vo.getViewDef().getXMLRowElementTag();
    mDoc = doc;
  }
  
  public short acceptNode(Node candidateNode) 
  {
    short action = NodeFilter.FILTER_SKIP;
    if (candidateNode instanceof Element)
    {
      // accept only row nodes whose diffgram id has no current node
      // in the document; skip all other nodes
      Element currNode = (Element)candidateNode;
      String nodeId = 
          currNode.getAttributeNS("urn:schemas-microsoft-com:xml-diffgram-v1",
                                  "id");
      // Only ids beginning with the row tag are looked up in the document.
      if (nodeId != null && nodeId.startsWith(mTagName))
      {
        if (mDoc.findCurrentNodeById(mTagName,nodeId) == null)
        {
          action = NodeFilter.FILTER_ACCEPT;
        }
      }
    }
    return action;
  }

}

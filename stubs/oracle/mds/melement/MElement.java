// Stand-in for the metadata service's oracle.mds.melement.MElement: an element of a metadata document with its attributes and children.
package oracle.mds.melement;

import java.util.Iterator;

public interface MElement extends MNode
{
  String getLocalName();

  String getNamespaceURI();

  String getQName();

  /** The element's attributes, as MAttribute. */
  Iterator getAttributeList();

  /** The value of the attribute with this qualified name, or null when there is none. */
  Object getAttributeValue(String qname);

  /** Element, text and CDATA children in document order; null when there are none. */
  MNodeList getChildren();
}

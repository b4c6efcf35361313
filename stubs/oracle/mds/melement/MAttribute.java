// Stand-in for the metadata service's oracle.mds.melement.MAttribute: one attribute of a metadata element.
package oracle.mds.melement;

public interface MAttribute
{
  String getLocalName();

  String getNamespaceURI();

  String getQName();

  Object getValue();
}

// Stand-in for the metadata service's oracle.mds.melement.MNode: a node of a metadata document, typed with the DOM node-type numbers.
package oracle.mds.melement;

public interface MNode
{
  short getNodeType();
}

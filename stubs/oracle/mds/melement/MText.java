// Stand-in for the metadata service's oracle.mds.melement.MText: a text or CDATA node (node type 3 or 4).
package oracle.mds.melement;

public interface MText extends MNode
{
  String getData();
}

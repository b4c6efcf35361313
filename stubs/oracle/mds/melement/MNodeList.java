// Stand-in for the metadata service's oracle.mds.melement.MNodeList: an ordered list of child nodes.
package oracle.mds.melement;

public interface MNodeList
{
  int length();

  MNode item(int index);
}

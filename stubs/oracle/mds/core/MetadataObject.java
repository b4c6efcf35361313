// Stand-in for the metadata service's oracle.mds.core.MetadataObject: a metadata document, seen through its root MElement.
package oracle.mds.core;

import oracle.mds.melement.MElement;

public interface MetadataObject
{
  MElement getMElement();
}

// Stand-in for the security provider's oracle.security.jazn.util.NVPair: a named entry of a permission class description.
package oracle.security.jazn.util;

public interface NVPair
{
  String getName();
}

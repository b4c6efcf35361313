// Stand-in for the security provider's oracle.security.jazn.policy.JAZNPolicy: a policy of grants to principals.
package oracle.security.jazn.policy;

import java.security.Permission;

public interface JAZNPolicy
{
  boolean hasPermission(Grantee grantee, Permission permission);
}

// Stand-in for the security provider's policy: grants kept in memory, checked through java.security.Permissions.
package oracle.security.jazn.policy;

import java.security.Permission;
import java.security.Permissions;
import java.util.HashMap;
import java.util.Map;

public class MemoryPolicy implements JAZNPolicy
{
  private final Map mGrants = new HashMap(); // Grantee -> Permissions

  public synchronized void grant(Grantee grantee, Permission permission)
  {
    Permissions perms = (Permissions) mGrants.get(grantee);
    if (perms == null)
    {
      perms = new Permissions();
      mGrants.put(grantee, perms);
    }
    perms.add(permission);
  }

  /**
   * True when a permission granted to this grantee implies the given one.
   */
  public synchronized boolean hasPermission(Grantee grantee, Permission permission)
  {
    Permissions perms = (Permissions) mGrants.get(grantee);
    return perms != null && perms.implies(permission);
  }
}

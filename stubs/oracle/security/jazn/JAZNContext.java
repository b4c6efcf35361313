// Stand-in for the security provider's oracle.security.jazn.JAZNContext: static access to the process-wide realms and permission classes.
package oracle.security.jazn;

import oracle.security.jazn.policy.PermissionClassManager;
import oracle.security.jazn.realm.RealmManager;

public class JAZNContext
{
  private JAZNContext()
  {
  }

  public static RealmManager getRealmManager()
  {
    return JAZNConfig.getOC4JInstanceConfig().getRealmManager();
  }

  public static PermissionClassManager getPermissionClassManager()
  {
    return JAZNConfig.getOC4JInstanceConfig().getPermissionClassManager();
  }
}

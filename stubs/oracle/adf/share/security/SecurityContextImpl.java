// Stand-in for the framework's security context implementation: authorization and XS mode are off until a caller turns them on; checks go against permissions granted through java.security.
package oracle.adf.share.security;

import java.security.Permission;
import java.security.Permissions;
import java.sql.Connection;
import java.util.Hashtable;

public class SecurityContextImpl implements SecurityContext
{
  private volatile boolean mAuthorizationEnabled = false;
  private volatile boolean mXSMode = false;
  private final Permissions mGranted = new Permissions();
  /** The connection each thread's security session is attached to. */
  private final ThreadLocal mAttached = new ThreadLocal();

  public boolean isAuthorizationEnabled()
  {
    return mAuthorizationEnabled;
  }

  public void setAuthorizationEnabled(boolean enabled)
  {
    mAuthorizationEnabled = enabled;
  }

  public boolean isXSMode()
  {
    return mXSMode;
  }

  public void setXSMode(boolean xsMode)
  {
    mXSMode = xsMode;
  }

  /**
   * Adds a permission that later checks are granted against.
   */
  public void grant(Permission permission)
  {
    mGranted.add(permission);
  }

  /**
   * With authorization off every permission is held; otherwise only those implied by a grant.
   */
  public boolean hasPermission(Permission permission)
  {
    if (!mAuthorizationEnabled)
      return true;
    return mGranted.implies(permission);
  }

  /**
   * "DataPermission" properties name the target under "target" and the privilege under
   * "privilege"; they give a DataPermission. Anything else gives null.
   */
  public Permission createPermissionInstance(Hashtable properties)
  {
    if (properties == null)
      return null;
    Object type = properties.get("oracle.adf.security.permission.type");
    Object target = properties.get("target");
    Object privilege = properties.get("privilege");
    if (!"DataPermission".equals(type) || target == null || privilege == null)
      return null;
    return new DataPermission(target.toString(), privilege.toString());
  }

  public void attachToLightWeightSession(Connection connection)
  {
    mAttached.set(connection);
  }

  public void detachFromLightWeightSession()
  {
    mAttached.remove();
  }
}

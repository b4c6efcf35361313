// Stand-in for the framework's oracle.adf.share.security.SecurityContext: authorization switches, permission checks and the binding of the security session to a JDBC connection.
package oracle.adf.share.security;

import java.security.Permission;
import java.sql.Connection;
import java.util.Hashtable;

public interface SecurityContext
{
  boolean isAuthorizationEnabled();

  boolean isXSMode();

  boolean hasPermission(Permission permission);

  /**
   * Builds the permission that the given properties describe, or null when they describe none.
   */
  Permission createPermissionInstance(Hashtable properties);

  void attachToLightWeightSession(Connection connection);

  void detachFromLightWeightSession();
}

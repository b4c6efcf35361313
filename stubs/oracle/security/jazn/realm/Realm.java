// Stand-in for the security provider's oracle.security.jazn.realm.Realm: a realm of users and roles.
package oracle.security.jazn.realm;

public interface Realm
{
  RoleManager getRoleManager();

  java.util.Set getUserRoles(String user);
}

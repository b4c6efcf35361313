// Stand-in for the security provider's oracle.security.jazn.realm.RoleManager: finds a realm's roles by name.
package oracle.security.jazn.realm;

public interface RoleManager
{
  /** The role with this name, or null when the realm has none. */
  RealmRole getRole(String name);
}

// Stand-in for the security provider's oracle.security.jazn.realm.RealmManager: finds realms by name.
package oracle.security.jazn.realm;

public interface RealmManager
{
  /** The realm with this name, or null when there is none. */
  Realm getRealm(String name);
}

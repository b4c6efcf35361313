// Stand-in for the security provider's oracle.security.jazn.realm.RealmRole: a role of a realm.
package oracle.security.jazn.realm;

public interface RealmRole extends RealmPrincipal
{
  Realm getRealm();
}
